package com.minevel.PushNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;

import appserver.AppServer;

import com.google.android.gcm.GCMRegistrar;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.Main.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

/**
 * Push notifications as the program runs them: the prompt registers the device and its push id
 * reaches the server; a message that comes while the app is in front shows its dialog, whose Ok
 * runs the message's action and tells the server.
 */
@RunWith(RobolectricTestRunner.class)
public class APCPushNotificationsTest {

	@Test
	public void registeredDeviceShowsAMessageAndRunsItsAction() throws Exception {
		AppServer server = AppServer.start();
		try {
			AppHost host = new AppHost();
			Activity activity = host.launch();
			assertTrue(host.text(), host.tap("Yes"));
			Thread.sleep(500);
			Map<String, String> saved = server.received("savepid").get(0);
			assertEquals("standin-" + activity.getPackageName(), saved.get("pushid"));
			assertEquals("demo", saved.get("appId"));

			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = activity.getComponentName();
			shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
			Bundle message = new Bundle();
			message.putString("payload", "Your order is ready");
			message.putString("apnid", "7");
			message.putString("sa", "<as><a>pidsaved</a></as>");
			GCMRegistrar.deliver(activity, message);
			host.settle();
			assertTrue(host.text(), host.find(host.screen(), "Your order is ready") != null);

			assertTrue(host.tap("Ok"));
			assertEquals("true", ACoreServices.getFromSharedPreferences("pushNotificationsActivated", ""));
			Thread.sleep(500);
			assertEquals("7", server.received("pnexecuted").get(0).get("apnid"));
		} finally {
			server.stop();
		}
	}
}

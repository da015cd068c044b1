package com.minevel.Main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import appserver.AppServer;

import com.minevel.CoreServices.ACoreServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * The "rpars" refresh: RParsService fetches the resource from the server and keeps its "cfg" as
 * the params of the next launch.
 */
@RunWith(RobolectricTestRunner.class)
public class RParsServiceTest {

	@Test
	public void storesTheFetchedParamsForTheNextLaunch() throws Exception {
		AppServer server = AppServer.start();
		try {
			GlobalSettings.connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
			GlobalSettings.dispatchUrl = "http://127.0.0.1:8089/d/";
			Robolectric.buildService(RParsService.class, new Intent().putExtra("rpars", "pars.xml")).create().startCommand(0, 1);
			long end = System.currentTimeMillis() + 20000;
			// Polls for up to 20 seconds and idles the main looper each round so posted work runs;
			// it stops as soon as the params are stored.
			while (ACoreServices.getFromSharedPreferences("appc_params", null) == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			assertEquals("0", ((HashMap<?, ?>) ACoreServices.getFromSharedPreferences("appc_params", null)).get("fid"));
		} finally {
			server.stop();
		}
	}
}

package com.minevel.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import appserver.AppServer;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.AppHost;
import com.minevel.Main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * A page's toolbar buttons as the program shows them: each becomes a toolbar item whose tap runs
 * its own action, a disabled item ignores taps, a swap shows the other caption, and the push that
 * a tap starts animates with the animation it names (5: pop).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomMenuTest {

	@Test
	public void toolbarItemsRunTheirButtonsActions() throws Exception {
		AppHost host = new AppHost();
		AppServer server = host.start("src/test/resources/screenframe");
		try {
			ArrayList<GenericViewController> stack = ((MainActivity) host.current()).viewStack;
			GenericViewController home = stack.get(0);
			View toolbar = home.findViewById(R.id.toolbar_layout);
			// The page's "ad" puts the banner container above the toolbar.
			assertNotNull(home.findViewById(R.id.adwhirl_layout));
			assertNotNull(host.text(), host.find(toolbar, "Pop"));

			assertTrue(host.tap("Alert"));
			assertNotNull(host.find(host.screen(), "Hello from the toolbar"));
			host.back();

			home.addDisable("p_");
			assertTrue(host.tap("Pop"));
			assertEquals(1, stack.size());
			home.removeDisable("p_");

			home.toggleSwap("p_");
			assertNotNull(host.text(), host.find(toolbar, "Swapped"));
			assertNull(host.find(toolbar, "Pop"));
			home.toggleSwap("p_");

			host.frames = false;
			assertTrue(host.tap("Pop"));
			assertEquals(2, stack.size());
			GenericViewController next = stack.get(1);
			assertEquals("5", next.lastAnimation);
			assertTrue(home.getAnimation() instanceof AlphaAnimation);
			assertTrue(next.getAnimation() instanceof AnimationSet);
			assertTrue(((AnimationSet) next.getAnimation()).getAnimations().get(0) instanceof ScaleAnimation);
		} finally {
			server.stop();
		}
	}
}

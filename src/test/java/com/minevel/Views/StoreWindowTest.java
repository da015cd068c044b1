package com.minevel.Views;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.minevel.CoreServices.SecuredStorage;
import com.minevel.Main.AppHost;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ActionManager;

import appserver.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * The store as the program runs it: an action of a product not bought waits, and the store's
 * purchase, answered unpaid by the billing stand-in, drops it.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreWindowTest {

	@Test
	public void purchaseAnsweredUnpaidLeavesTheProductUnbought() throws Exception {
		AppHost host = new AppHost();
		AppServer server = host.start("src/test/resources/externals");
		try {
			assertTrue(GlobalSettings.billingEnabled);

			// The action of product "gold" waits for the purchase.
			HashMap<String, Object> gold = new HashMap<String, Object>();
			gold.put("a", "alert_");
			gold.put("pr", "Gold content");
			gold.put("prod", "gold");
			GlobalSettings.storeAction = new ActionManager().actionFromDictionary(gold);
			GlobalSettings.storeAction.target = ((MainActivity) host.current()).viewStack.get(0);

			assertTrue(host.tap("Store"));
			assertTrue(host.text(), host.find(host.screen(), "Buy gold") != null);
			assertTrue(host.tap("Buy"));

			assertNull(GlobalSettings.storeAction);
			assertFalse(SecuredStorage.bundleExists("gold"));
			assertFalse(host.text(), host.find(host.screen(), "Gold content") != null);
			// with no action waiting, Buy requests nothing
			assertTrue(host.tap("Store") && host.tap("Buy"));
			assertNull(host.dialog());
		} finally {
			server.stop();
		}
	}
}

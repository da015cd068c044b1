package com.minevel.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.minevel.DataSources.DataSource;
import com.minevel.GenericViews.ListViewController;
import com.minevel.Main.GlobalSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The action map rules, run through ActionManager on list views: rpa_ (index::value::key…) writes
 * the values into the view's first element, so the element shows what the method received.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionManagerTest {

	private final ActionManager manager = new ActionManager();
	private final boolean testMode = GlobalSettings.testMode;
	private final String xUrl = GlobalSettings.xUrl;

	@After
	public void restore() {
		GlobalSettings.testMode = testMode;
		GlobalSettings.xUrl = xUrl;
	}

	@Before
	public void reset() {
		GlobalSettings.activeViews = new HashMap<String, com.minevel.GenericViews.GenericViewController>();
		GlobalSettings.queuedActions = new HashMap<String, ArrayList<Action>>();
		GlobalSettings.testMode = true;
	}

	private static ListViewController view(String avi) {
		ListViewController view = new ListViewController(RuntimeEnvironment.getApplication());
		view.avi = avi;
		view.elements = new ArrayList<HashMap<String, Object>>();
		view.elements.add(new HashMap<String, Object>());
		return view;
	}

	private static HashMap<String, Object> map(String... keysAndValues) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	private static Object value(ListViewController view, String key) {
		return view.elements.get(0).get(key);
	}

	@Test
	public void runsTheNamedMethodWithTheParametersSplitOnDoubleColons() {
		ListViewController view = view("v");
		manager.performAction(manager.actionFromDictionary(map("a", "rpa_", "pr", "0::Hello::t::::e")), view);
		assertEquals("Hello", value(view, "t"));
		assertEquals("", value(view, "e"));
		// the colon form of a method name, as getfiles_ and rpa_ store it
		manager.performAction(manager.actionFromDictionary(map("a", "rpa:", "pr", "0::colon::c")), view);
		assertEquals("colon", value(view, "c"));
		// an element without an action runs the page's generic action
		manager.performAction(null, view, manager.actionFromDictionary(map("a", "rpa_", "pr", "0::generic::g")));
		assertEquals("generic", value(view, "g"));
		// a method the view lacks and a map without an action do nothing
		manager.performAction(manager.actionFromDictionary(map("a", "nosuchmethod_", "pr", "x")), view);
		assertNull(manager.actionFromDictionary(null));
		assertNull(manager.actionFromDictionary(map("pr", "0::x::t")));
	}

	@Test
	public void alternativeActionReadsThePrefixedKeys() {
		ListViewController view = view("v");
		HashMap<String, Object> button = map("a", "rpa_", "pr", "0::first::k", "aa", "rpa_", "apr", "0::second::k");
		manager.performAction(manager.alternativeActionFromDictionaryWithPrefix(button, "a"), view);
		assertEquals("second", value(view, "k"));
		manager.performAction(manager.actionFromDictionary(button), view);
		assertEquals("first", value(view, "k"));
		assertNull(manager.alternativeActionFromDictionaryWithPrefix(button, "port"));
	}

	@Test
	public void actionForAViewNotOpenYetWaitsUntilItOpens() {
		ListViewController sender = view("sender"), later = view("later");
		manager.performAction(manager.actionFromDictionary(map("a", "rpa_", "pr", "0::queued::k", "tavi", "later")), sender);
		assertNull(value(sender, "k"));
		assertEquals(1, GlobalSettings.queuedActions.get("later").size());

		// a blank page (paramXml "") registers itself and runs what waited for it
		later.paramXml = "";
		later.initialize();
		assertEquals("queued", value(later, "k"));
		assertTrue(GlobalSettings.queuedActions.isEmpty());

		// once open, an action for it runs there at once
		manager.performAction(manager.actionFromDictionary(map("a", "rpa_", "pr", "0::direct::k", "tavi", "later")), sender);
		assertEquals("direct", value(later, "k"));
		assertNull(value(sender, "k"));
	}

	@Test
	public void queuedXActionRunsItsReplyOnItsOwnCaller() {
		GlobalSettings.xUrl = null; // nothing is sent: the replies are handed in below
		xActionManager xactions = new xActionManager();
		ListViewController first = view("first"), second = view("second");
		xactions.postXActionWithData(map("act", "one"), first, DataSource.APSHudType.kAPSHudTypeNone);
		xactions.postXActionWithData(map("act", "two"), second, DataSource.APSHudType.kAPSHudTypeNone);
		xactions.dataLoaded("<xml><as><a>rpa_</a><pr>0::1::k</pr></as></xml>");
		xactions.dataLoaded("<xml><as><a>rpa_</a><pr>0::2::k</pr></as></xml>");
		assertEquals("1", value(first, "k"));
		assertEquals("2", value(second, "k"));
	}
}

package com.minevel.Utilities;

import com.minevel.CoreServices.SecuredStorage;
import com.minevel.DataSources.DataSourceDelegate;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.UserManager.UserManagerAdapter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Reads actions from action maps and runs them: the named method of the target view is called
 * with the parameter list.
 */
public class ActionManager {

	/**
	 * Reads the action of a map: "a" the method, "pr" the parameters, "tavi" the target view's
	 * avi, "lp" the login provider (empty: any) and "prod" the product.
	 * @return the action, or null when the map is null or names no method
	 */
	public Action actionFromDictionary(HashMap<String, Object> dictionary) {
		return alternativeActionFromDictionaryWithPrefix(dictionary, "");
	}

	/**
	 * Reads the action whose keys start with prefix, e.g. "aa" and "apr" for prefix "a".
	 * @return the action, or null when the map is null or has no prefix + "a"
	 */
	public Action alternativeActionFromDictionaryWithPrefix(HashMap<String, Object> dictionary, String prefix) {
		if (dictionary == null || dictionary.get(prefix + "a") == null)
			return null;
		Action action = new Action();
		action.action = dictionary.get(prefix + "a").toString();
		action.params = value(dictionary, prefix + "pr");
		action.targetAvi = value(dictionary, prefix + "tavi");
		action.loginProvider = value(dictionary, prefix + "lp");
		action.product = value(dictionary, prefix + "prod");
		return action;
	}

	private static String value(HashMap<String, Object> dictionary, String key) {
		return dictionary.get(key) != null ? dictionary.get(key).toString() : null;
	}

	/**
	 * Runs the action on its target (or on the view of its targetAvi).
	 */
	public void performAction(Action action) {
		if (action != null)
			performAction(action, action.target, null);
	}

	/**
	 * Runs the action on target, or on the view of its targetAvi.
	 */
	public void performAction(Action action, DataSourceDelegate target) {
		performAction(action, target, null);
	}

	/**
	 * Runs the action (genericAction when action is null) on target, or on the open view of its
	 * targetAvi. When that view is not open yet, the action waits in GlobalSettings.queuedActions
	 * under its avi.
	 */
	public void performAction(Action action, DataSourceDelegate target, Action genericAction) {
		if (action == null)
			action = genericAction;
		if (action == null)
			return;
		if (action.targetAvi != null && action.targetAvi.length() > 0) {
			target = GlobalSettings.activeViews.get(action.targetAvi);
			if (target == null) {
				DebugClass.Log("Queued action " + action.action + " for " + action.targetAvi);
				if (GlobalSettings.queuedActions.get(action.targetAvi) == null)
					GlobalSettings.queuedActions.put(action.targetAvi, new ArrayList<Action>());
				GlobalSettings.queuedActions.get(action.targetAvi).add(action);
				return;
			}
		}
		run(action, target);
	}

	/**
	 * Runs the actions that waited for view, on that view.
	 */
	public void performActions(ArrayList<Action> actions, GenericViewController view) {
		for (Action action : actions)
			run(action, view);
	}

	private void run(Action action, Object target) {
		if (target instanceof GenericViewController)
			action.target = (GenericViewController) target;
		// A login provider that is not logged in logs in first; UserManager runs the action then.
		// An empty provider means any: UserManager's login dialog asks which one.
		if (action.loginProvider != null && GlobalSettings.userManager != null && !isLogged(action.loginProvider)) {
			if (action.loginProvider.length() == 0)
				action.loginProvider = null;
			GlobalSettings.userManager.loginAndExecuteAction(action);
			return;
		}
		// An action of a product not bought yet waits for the purchase (activateProduct_uses_until_receipt_).
		if (action.product != null && !SecuredStorage.bundleExists(action.product)) {
			DebugClass.Log("Product " + action.product + " not bought, action " + action.action + " waits");
			GlobalSettings.storeAction = action;
			return;
		}
		if (target == null) {
			DebugClass.Log("No target for action " + action.action);
			return;
		}
		String name = action.action.replace(":", "_");
		ArrayList<String> params = action.params != null
				? new ArrayList<String>(Arrays.asList(action.params.split("::", -1))) : new ArrayList<String>();
		try {
			target.getClass().getMethod(name, ArrayList.class).invoke(target, params);
		} catch (NoSuchMethodException e) {
			DebugClass.Log("Action " + name + " not found on " + target.getClass().getSimpleName());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			if (e.getCause() instanceof Error)
				throw (Error) e.getCause();
			throw new RuntimeException(e.getCause());
		}
	}

	private static boolean isLogged(String provider) {
		if (provider.length() == 0)
			return GlobalSettings.userManager.isLogged();
		for (UserManagerAdapter adapter : GlobalSettings.userManager.adapters)
			if (provider.equals(adapter.uidName()))
				return adapter.isLogged;
		return false;
	}
}

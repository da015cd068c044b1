package com.minevel.Utilities;

import com.minevel.GenericViews.GenericViewController;

/**
 * One action read from an action map: the view method to run, its parameters and where it runs.
 */
public class Action {

	/** The method name, as "name_" or in the colon form "name:". */
	public String action;
	/** The parameters, separated by "::"; null for none. */
	public String params;
	/** The avi of the view the action runs on; null for the target. */
	public String targetAvi;
	/** The product that must be bought before the action runs; null for none. */
	public String product;
	/** The uidName of the login adapter that must be logged in before the action runs; null for none. */
	public String loginProvider;
	/** The view the action runs on. */
	public GenericViewController target;
}

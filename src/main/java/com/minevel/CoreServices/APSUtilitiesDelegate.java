/*
 * Gives empty implementations of both API callbacks, so a subclass overrides only the ones it
 * needs.
 */
package com.minevel.CoreServices;

import java.util.ArrayList;

public class APSUtilitiesDelegate implements APSUtilitiesDelegateFunctions {
	public void apiFunctionDidReturn(ArrayList<String> args) {}
	public void apiFunctionDidFailWithError(String error) {}
}

/*
 * Declares the two API callbacks: success with a list of string arguments, or failure with an
 * error message.
 */
package com.minevel.CoreServices;

import java.util.ArrayList;

public interface APSUtilitiesDelegateFunctions {

	public abstract void apiFunctionDidReturn(ArrayList<String> args);

	public abstract void apiFunctionDidFailWithError(String error);

}

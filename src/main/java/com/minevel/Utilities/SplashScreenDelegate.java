/*
 * Declares a single no-argument callback, doneLoading, for implementers.
 */
package com.minevel.Utilities;

public interface SplashScreenDelegate {
	public void doneLoading();
}

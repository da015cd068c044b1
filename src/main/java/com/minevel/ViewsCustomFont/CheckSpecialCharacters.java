package com.minevel.ViewsCustomFont;

/**
 * The special-character setting for the custom-font views. Main turns it on only for Arabic below
 * SDK level 11, which the app's minSdkVersion (14) excludes, so no view reads it.
 */
public class CheckSpecialCharacters {

	private static CheckSpecialCharacters instance = null;
	private boolean checkSpecialCharacters = false;

	/**
	 * The shared setting.
	 */
	public static synchronized CheckSpecialCharacters getInstance() {
		if (instance == null) instance = new CheckSpecialCharacters();
		return instance;
	}

	/**
	 * Turns the special-character handling on or off.
	 */
	public void setCheckSpecialCharacters(boolean check) {
		checkSpecialCharacters = check;
	}
}

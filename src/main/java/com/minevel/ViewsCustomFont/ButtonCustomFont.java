package com.minevel.ViewsCustomFont;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.minevel.Utilities.UtilitiesClass;

/**
 * A Button in the app's font: the bold face when its style is bold, else the regular one.
 */
public class ButtonCustomFont extends Button {

	public ButtonCustomFont(Context context) {
		super(context);
		applyFont();
	}

	public ButtonCustomFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont();
	}

	private void applyFont() {
		if (!isInEditMode()) setTypeface(UtilitiesClass.fontNamed(getTypeface() != null && getTypeface().isBold() ? "bold" : "default"));
	}

	/**
	 * Shows this text; null clears the button.
	 */
	public void setCustomText(String text) {
		setText(text);
	}
}

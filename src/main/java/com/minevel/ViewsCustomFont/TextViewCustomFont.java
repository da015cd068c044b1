package com.minevel.ViewsCustomFont;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.minevel.Utilities.UtilitiesClass;

/**
 * A TextView in the app's font: the bold face when its style is bold, else the regular one.
 */
public class TextViewCustomFont extends TextView {

	public TextViewCustomFont(Context context) {
		super(context);
		applyFont();
	}

	public TextViewCustomFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont();
	}

	private void applyFont() {
		if (!isInEditMode()) setTypeface(getTypeface() != null && getTypeface().isBold() ? "bold" : "default");
	}

	/**
	 * Shows this text; null clears the view.
	 */
	public void setCustomText(String text) {
		setText(text);
	}

	/**
	 * Uses the app font of that name (UtilitiesClass.fontNamed: names with "bold" get the bold face).
	 */
	public void setTypeface(String fontName) {
		setTypeface(UtilitiesClass.fontNamed(fontName));
	}
}

package com.minevel.Views;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;

/**
 * Background that fades from the first colour to the second.
 */
public class BGColorTransitionDrawable extends TransitionDrawable {

	private final int duration;

	/**
	 * @param colors the old colour and the new one
	 * @param duration the fade length in ms
	 */
	public BGColorTransitionDrawable(ColorDrawable[] colors, int duration) {
		super(colors);
		this.duration = duration;
	}

	/**
	 * Starts the fade to the second colour.
	 */
	public void changeColor() {
		startTransition(duration);
	}
}

package com.minevel.Views;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * MainActivity's holder of the screens. While the keyboard is open (movement enabled) it scrolls
 * its content up, by at most the keyboard's height, so that the focused field stays above the
 * keyboard.
 */
public class CustomMainView extends RelativeLayout {

	private boolean movementEnabled = false;
	private int keyboardHeight = 0;

	public CustomMainView(Context context) {
		super(context);
	}

	/**
	 * Turns the lifting of the focused field on or off.
	 */
	public void enableMovement(boolean enable) {
		movementEnabled = enable;
	}

	/**
	 * Sets the keyboard's height in pixels, the most the content is lifted.
	 */
	public void setKeyboardHeight(int height) {
		keyboardHeight = height;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		liftFocused();
	}

	@Override
	public void requestChildFocus(View child, View focused) {
		super.requestChildFocus(child, focused);
		liftFocused();
	}

	private void liftFocused() {
		View focused = findFocus();
		if (!movementEnabled || focused == null) return;
		Rect visible = new Rect();
		getWindowVisibleDisplayFrame(visible);
		int[] location = new int[2];
		focused.getLocationOnScreen(location);
		// The field's bottom on screen as it would be without the current lift.
		int bottom = location[1] + focused.getHeight() + getScrollY();
		scrollTo(0, Math.max(0, Math.min(keyboardHeight, bottom - visible.bottom)));
	}
}

package com.minevel.Views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports flings as swipes in four directions. Touches that are not swipes
 * are left to the view, so its taps still work.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;
	private final GestureDetector gestureDetector;

	public OnSwipeTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
				if (start == null) return false;
				float dx = end.getX() - start.getX();
				float dy = end.getY() - start.getY();
				if (Math.abs(dx) > Math.abs(dy)) {
					if (Math.abs(dx) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) return dx > 0 ? onSwipeRight() : onSwipeLeft();
				} else if (Math.abs(dy) > SWIPE_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY) {
					return dy > 0 ? onSwipeBottom() : onSwipeTop();
				}
				return false;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Called on a swipe to the left; returns whether it was handled.
	 */
	public boolean onSwipeLeft() {
		return false;
	}

	/**
	 * Called on a swipe to the right; returns whether it was handled.
	 */
	public boolean onSwipeRight() {
		return false;
	}

	/**
	 * Called on an upward swipe; returns whether it was handled.
	 */
	public boolean onSwipeTop() {
		return false;
	}

	/**
	 * Called on a downward swipe; returns whether it was handled.
	 */
	public boolean onSwipeBottom() {
		return false;
	}
}

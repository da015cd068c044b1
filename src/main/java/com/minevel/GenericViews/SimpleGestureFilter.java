package com.minevel.GenericViews;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.minevel.Main.MainActivity;

/**
 * Turns horizontal flings into swipes for a listener: 1 for a swipe to the left (next page), 2 for
 * a swipe to the right (previous page). The activity feeds it every touch event.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MIN_VELOCITY = 100;

	private GestureDetector detector;
	private SimpleGestureListener listener;

	/**
	 * Receives the direction of each swipe.
	 */
	public interface SimpleGestureListener {
		void onSwipe(int direction);
	}

	public SimpleGestureFilter(MainActivity activity, SimpleGestureListener listener) {
		this.detector = new GestureDetector(activity, this);
		this.listener = listener;
	}

	/**
	 * Passes a touch event to the gesture detector.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null)
			return false;

		float dx = e2.getX() - e1.getX();

		// Only mostly horizontal flings that are long and fast enough count.
		if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_MIN_VELOCITY || Math.abs(dx) < Math.abs(e2.getY() - e1.getY()))
			return false;

		listener.onSwipe(dx < 0 ? 1 : 2);
		return true;
	}
}

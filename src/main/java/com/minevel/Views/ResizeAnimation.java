package com.minevel.Views;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view by animating its left and top margins and, with the longer constructor, resizes it
 * by animating its layout width and height. All values are in pixels.
 */
public class ResizeAnimation extends Animation {

	private final View view;
	private final boolean resize;
	private final int fromWidth, fromHeight, toWidth, toHeight;
	private final int fromLeft, fromTop, toLeft, toTop;

	/**
	 * Moves the view from one position to another, keeping its size.
	 */
	public ResizeAnimation(View v, int fromLeft, int fromTop, int toLeft, int toTop) {
		this(v, false, 0, 0, 0, 0, fromLeft, fromTop, toLeft, toTop);
	}

	/**
	 * Resizes and moves the view.
	 */
	public ResizeAnimation(View v, int fromWidth, int fromHeight, int toWidth, int toHeight, int fromLeft, int fromTop, int toLeft, int toTop) {
		this(v, true, fromWidth, fromHeight, toWidth, toHeight, fromLeft, fromTop, toLeft, toTop);
	}

	private ResizeAnimation(View v, boolean resize, int fromWidth, int fromHeight, int toWidth, int toHeight, int fromLeft, int fromTop, int toLeft, int toTop) {
		this.view = v;
		this.resize = resize;
		this.fromWidth = fromWidth;
		this.fromHeight = fromHeight;
		this.toWidth = toWidth;
		this.toHeight = toHeight;
		this.fromLeft = fromLeft;
		this.fromTop = fromTop;
		this.toLeft = toLeft;
		this.toTop = toTop;
	}

	@Override
	protected void applyTransformation(float t, Transformation transformation) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		if (resize) {
			params.width = (int) (fromWidth + (toWidth - fromWidth) * t);
			params.height = (int) (fromHeight + (toHeight - fromHeight) * t);
		}
		params.leftMargin = (int) (fromLeft + (toLeft - fromLeft) * t);
		params.topMargin = (int) (fromTop + (toTop - fromTop) * t);
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}

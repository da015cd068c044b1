package com.minevel.Views;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Scroller;

/**
 * Paged grid: every adapter cell is a child (child i is cell i), laid out rows x cols a page, pages
 * side by side. A horizontal drag moves between pages and the page control follows.
 */
public class PhotoGalleryView extends ViewGroup {

	private BaseAdapter adapter;
	private int rows, cols;
	private int page = 0;
	private float downX;
	private int downScroll;
	private int touchSlop;
	private Scroller scroller;
	private PageControl pageControl;

	public PhotoGalleryView(Context context, int rows, int cols, PageControl pageControl) {
		super(context);
		this.rows = rows;
		this.cols = cols;
		this.pageControl = pageControl;
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Builds one child per cell and rebuilds them when the adapter's data changes.
	 */
	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				populate();
			}
		});
		populate();
	}

	private void populate() {
		removeAllViews();
		// Each cell is added before the next is bound, because binding cell 1 reaches child 0.
		for (int i = 0; i < adapter.getCount(); i++)
			addView(adapter.getView(i, null, this));

		int pages = (adapter.getCount() + rows * cols - 1) / (rows * cols);
		page = Math.min(page, Math.max(pages - 1, 0));
		scrollTo(page * getWidth(), 0);
		// The dot moves first, while the old dots still exist; addPages keeps the selection.
		pageControl.changePage(page);
		pageControl.addPages(pages);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);

		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width / cols, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height / rows, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l, cellWidth = width / cols, cellHeight = (b - t) / rows;

		for (int i = 0; i < getChildCount(); i++) {
			int inPage = i % (rows * cols);
			int left = i / (rows * cols) * width + inPage % cols * cellWidth;
			int top = inPage / cols * cellHeight;
			getChildAt(i).layout(left, top, left + cellWidth, top + cellHeight);
		}
		if (scroller.isFinished())
			scrollTo(page * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downScroll = getScrollX();
		}
		// A drag wider than the touch slop belongs to the pager, not to the cell under it.
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int width = getWidth();
		int lastPage = Math.max(getChildCount() - 1, 0) / (rows * cols);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downScroll = getScrollX();
			break;
		case MotionEvent.ACTION_MOVE:
			scrollTo(Math.max(0, Math.min(lastPage * width, (int) (downScroll + downX - ev.getX()))), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A drag over a quarter of the width turns the page.
			float dx = downX - ev.getX();
			page = Math.max(0, Math.min(lastPage, downScroll / Math.max(width, 1) + (dx > width / 4 ? 1 : (dx < -width / 4 ? -1 : 0))));
			scroller.startScroll(getScrollX(), 0, page * width - getScrollX(), 0);
			pageControl.changePage(page);
			invalidate();
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}
}

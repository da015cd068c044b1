package com.minevel.GenericViews;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.minevel.Main.MainActivity;
import com.minevel.Views.PageControl;
import com.minevel.Views.PhotoGalleryView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Photo gallery (view type "p"): the elements as a grid of cells, cols wide. With "rows" set the
 * grid is cut into pages of rows x cols, swiped sideways, with page dots below. Tapping a cell runs
 * its element's action.
 */
public class PhotoGalleryViewController extends GenericViewController {

	/**
	 * Rows a page (0 = one scrolling grid) and columns.
	 */
	public int rows, cols;
	/**
	 * Image size in pixels.
	 */
	public int ish, isw;
	/**
	 * One image a page: every cell loads its own image.
	 */
	public boolean slideshowMode;
	/**
	 * Show the element names ("n") under the images.
	 */
	public boolean sl;

	private PhotoGalleryViewCustomAdapter adapter = null;
	private PhotoGalleryView galleryView = null;
	private GridView gridView = null;

	public PhotoGalleryViewController(MainActivity mainAct, Intent paramsIntent) {
		super(mainAct, paramsIntent);
	}

	@Override
	public View initializeChild() {
		rows = getVarValueIntegerLandscape(configs, configs, "rows", 0);
		cols = getVarValueIntegerLandscape(configs, configs, "cols", 4);
		isw = getVarValueIntegerRatioLandscape(configs, configs, "isw", 75);
		ish = getVarValueIntegerRatioLandscape(configs, configs, "ish", 75);
		sl = getVarValueString(configs, configs, "sl", "no").equals("yes");
		slideshowMode = rows == 1 && cols == 1;

		if (rows == 0) {
			gridView = new GridView(parentActivity);
			gridView.setNumColumns(cols);
			gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			return gridView;
		}

		// The dots take a strip at the bottom; the pages fill the rest.
		RelativeLayout pagedLayout = new RelativeLayout(parentActivity);
		PageControl pageControl = new PageControl(parentActivity, null, null);
		RelativeLayout.LayoutParams dotsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getIntegerRatio(20));
		dotsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		pageControl.setLayoutParams(dotsParams);

		galleryView = new PhotoGalleryView(parentActivity, rows, cols, pageControl);
		RelativeLayout.LayoutParams pagesParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		pagesParams.bottomMargin = getIntegerRatio(20);

		pagedLayout.addView(galleryView, pagesParams);
		pagedLayout.addView(pageControl);
		return pagedLayout;
	}

	@Override
	public void configureChild() {
		if (elements == null)
			elements = new ArrayList<HashMap<String, Object>>();

		// The adapter is created once; later loads only swap its data.
		if (adapter == null) {
			if (galleryView != null) {
				adapter = new PhotoGalleryViewCustomAdapter(this, elements, configs, galleryView);
				galleryView.setAdapter(adapter);
			} else {
				adapter = new PhotoGalleryViewCustomAdapter(this, elements, configs);
				gridView.setAdapter(adapter);
			}
		} else {
			adapter.updateAdapter(elements, configs);
			adapter.notifyDataSetChanged();
		}
	}
}

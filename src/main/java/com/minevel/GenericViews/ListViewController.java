/*
 * Shows elements in a ListViewWidget through an adapter that recycles row views and retags each
 * with its element. A tap reads the element from the tapped row, sets selectedItem from
 * "listPosition" or the element's index, and runs its action with genericAction. configureChild
 * creates the adapter once and only notifies it on later calls. Inside a widget, it measures the
 * whole list after layout and reports that height, plus a visible navigation bar's, through
 * listSizeChanged.
 */
package com.minevel.GenericViews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.minevel.Dolphin.R;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.ListViewWidget;
import com.minevel.ViewsCustomFont.TextViewCustomFont;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List of the page's elements (or of a local content source's, cfg "lcst"), one row each with
 * image "i", name "n" and detail "d"; a tap on a row selects it and performs its action.
 */
public class ListViewController extends GenericViewController {
	/**
	 * Created in initializeChild, which must run before configureChild uses it.
	 */
	private ListViewWidget listView = null;
	/**
	 * Made by the first configureChild call; null until then.
	 */
	private ListViewCustomAdapter listAdapter = null;

	public ListViewController(Context context) {
		super(context);
	}
	public ListViewController(Activity activity) {
		super(activity);
	}
	public ListViewController(MainActivity mainAct, Intent paramsIntent) {
		super(mainAct, paramsIntent);
	}

	public View initializeChild() {
		listView = new ListViewWidget(parentActivity, widgetParent);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				// The element comes from the row's tag, set in getView, not from the position.
				HashMap<String, Object> item = (HashMap<String, Object>) row.getTag(R.id.listItem);
				// "listPosition" is used when set. Otherwise indexOf is used, which compares by
				// equals, so of two equal elements the first one's index is taken.
				selectedItem = GenericViewController.getVarValueInteger(item, item, "listPosition", elements.indexOf(item));
				ActionManager newAction = new ActionManager();
				newAction.performAction(newAction.actionFromDictionary(item), ListViewController.this, genericAction);
			}
		});
		return listView;
	}

	/**
	 * Shows the current elements; later calls refresh the rows. In a widget the list's full
	 * height at its own width, with the navigation bar's, is reported to the widget once laid out.
	 */
	public void configureChild() {
		if (elements == null) elements = new ArrayList<HashMap<String, Object>>();
		if (listAdapter == null) {
			listAdapter = new ListViewCustomAdapter();
			// The cache colour hint follows the background "bc", default white, so the list paints
			// that colour behind rows while scrolling.
			listView.setCacheColorHint(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "bc", "ffffff")));
			listView.setAdapter(listAdapter);
		} else {
			listAdapter.notifyDataSetChanged();
		}
		// Posted so it runs after the list is laid out. widgetParent is checked again because it
		// may have been cleared by then.
		if (widgetParent != null) listView.post(new Runnable() {
			public void run() {
				if (widgetParent != null) {
					DisplayMetrics displayMetrics = new DisplayMetrics();
					parentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
					// The width is fixed to the controller's width converted by iPhoneXToAndroid,
					// and the height is capped at the screen's. For example, rows measuring 880
					// with a visible navigation bar 96 high report 976.
					listView.measure(View.MeasureSpec.makeMeasureSpec(UtilitiesClass.iPhoneXToAndroid(width), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST));
					listSizeChanged(listView.getMeasuredHeight() + (navigationBarLayout != null && navigationBarLayout.getVisibility() == View.VISIBLE ? navigationBarLayout.getLayoutParams().height : 0));
				}
			}
		});
	}

	/**
	 * Answers with the controller's height field, not the list's measured height.
	 */
	public int contentHeight() {
		return height;
	}

	/**
	 * Rows built like the gallery's cells: cell image "ci" and colour "cc", image "i" ("isw"/"ish"
	 * size, default 44, "icm", "icr"), name "n" ("nl", "nf", "ns", "nc") and detail "d" ("dl", "df",
	 * "ds", "dc"). The element is the row's R.id.listItem tag.
	 */
	private class ListViewCustomAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return elements.size();
		}

		@Override
		public Object getItem(int position) {
			return elements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when the list has none to recycle, and every part below is
			// reset for the new element.
			if (convertView == null) {
				convertView = LayoutInflater.from(parentActivity).inflate(R.layout.listitem, parent, false);
			}
			HashMap<String, Object> item = elements.get(position);
			// Retagged on every call because a recycled row now belongs to another element.
			convertView.setTag(R.id.listItem, item);

			ImageView cellImage = (ImageView) convertView.findViewById(R.id.cellImage);
			// Cleared first so a recycled row does not show its old image while the new one loads.
			cellImage.setImageResource(android.R.color.transparent);
			// The cell image request carries no size and uses neither fade-in nor the activity
			// indicator.
			if (GenericViewController.getVarValueString(item, configs, "ci", null) != null) {
				ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
				imgreq.aviOfView = avi;
				imgreq.url = GenericViewController.getVarValueString(item, configs, "ci", "");
				imgreq.activity = false;
				imgreq.fadein = false;
				imgreq.contentMode = GenericViewController.getVarValueString(item, configs, "cicm", "stf");
				imgreq.imageView = cellImage;
				imgsToLoad.put(imgreq.imageView, imgreq);
				ImageManager.getInstance().getImage(imgreq);
			}
			// "cc" colours the whole row, defaulting to transparent.
			convertView.findViewById(R.id.mainRelativeLayout).setBackgroundColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(item, configs, "cc", "transparent")));

			ImageView image = (ImageView) convertView.findViewById(R.id.image);
			image.setImageResource(android.R.color.transparent);
			String imageUrl = GenericViewController.stringForKeyWithFavoriteAlternative(item, item, "i", null);
			// Without an image, the view collapses to 0 by 0 and the text takes its place.
			// Otherwise "isw" and "ish", default 44, size both the view and the request.
			image.getLayoutParams().width = imageUrl == null ? 0 : GenericViewController.getVarValueIntegerRatio(item, configs, "isw", 44);
			image.getLayoutParams().height = imageUrl == null ? 0 : GenericViewController.getVarValueIntegerRatio(item, configs, "ish", 44);
			if (imageUrl != null) {
				ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
				imgreq.aviOfView = avi;
				imgreq.url = imageUrl;
				imgreq.width = image.getLayoutParams().width;
				imgreq.height = image.getLayoutParams().height;
				imgreq.activity = imageShowActivity;
				imgreq.fadein = imageFadeIn;
				imgreq.contentMode = GenericViewController.getVarValueString(item, configs, "icm", imageContentMode);
				// "icr" is the image's corner radius, default 0.
				imgreq.radius = GenericViewController.getVarValueInteger(item, configs, "icr", 0);
				imgreq.imageView = image;
				imgsToLoad.put(imgreq.imageView, imgreq);
				ImageManager.getInstance().getImage(imgreq);
			}

			// Name defaults are bold, 16 sp and black; detail defaults are regular, 13 sp and grey
			// 666666.
			setLabel((TextViewCustomFont) convertView.findViewById(R.id.text), item, "n", "defaultBold", 16, "000000");
			setLabel((TextViewCustomFont) convertView.findViewById(R.id.snippet), item, "d", "default", 13, "666666");
			return convertView;
		}

		/**
		 * Shows the element's text under key, styled by key+"l" lines, key+"f" font, key+"s" size
		 * and key+"c" colour; hidden when the element has none.
		 */
		private void setLabel(TextViewCustomFont label, HashMap<String, Object> item, String key, String font, int size, String colour) {
			String text = GenericViewController.stringForKeyWithFavoriteAlternative(item, item, key, null);
			// A label with no text is GONE, so it takes no space in the row.
			label.setVisibility(text == null ? View.GONE : View.VISIBLE);
			if (text == null) return;
			label.setCustomText(text);
			// The line limit defaults to 1 for the name and 2 for any other key.
			label.setMaxLines(GenericViewController.getVarValueInteger(item, configs, key + "l", key.equals("n") ? 1 : 2));
			label.setTypeface(GenericViewController.getVarValueString(item, configs, key + "f", font));
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, GenericViewController.getVarValueInteger(item, configs, key + "s", size));
			label.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(item, configs, key + "c", colour)));
		}
	}
}

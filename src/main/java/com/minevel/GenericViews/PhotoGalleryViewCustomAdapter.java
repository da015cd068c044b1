/*
 * Supplies the cells of a photo grid from a list of item maps and a shared configs map, with
 * values read through GenericViewController helpers. Each cell is inflated from the griditem
 * layout once, its child views are cached in a ViewHolder, and the cell is rebound on every
 * getView call. Binding sets margins, an optional cell background image, the main image and an
 * optional caption. Image loads go to the ImageManager singleton after each request is stored in
 * controller.imgsToLoad, keyed by its ImageView. When controller.rows is nonzero and slideshowMode
 * is off, position 0 is skipped on its own bind and its image is loaded while position 1 is bound,
 * through the gallery view's child at index 0.
 */
package com.minevel.GenericViews;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.minevel.Dolphin.R;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.PhotoGalleryView;
import com.minevel.ViewsCustomFont.TextViewCustomFont;

import java.util.HashMap;
import java.util.List;

public class PhotoGalleryViewCustomAdapter extends BaseAdapter{

	private Activity activity;
	private LayoutInflater inflater;
	private List<HashMap<String, Object>> itemGrid;
	private HashMap<String, Object> configs;
	/**
	 * Shared state read and written during binding: rows, cols, ish, isw, avi, sl, slideshowMode,
	 * imgsToLoad, selectedItem and genericAction.
	 */
	private PhotoGalleryViewController controller;
	/**
	 * Set only by the four-argument constructor, and read only when position 1 is bound with rows
	 * nonzero and slideshowMode off.
	 */
	private PhotoGalleryView galleryView;
	
	public PhotoGalleryViewCustomAdapter(PhotoGalleryViewController controller, List<HashMap<String, Object>> itemGrid, HashMap<String, Object> configs) {
		this.controller = controller;
		activity = controller.parentActivity;
		this.itemGrid = itemGrid;
		this.configs = configs;
		inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
	}
	
	public PhotoGalleryViewCustomAdapter(PhotoGalleryViewController controller, List<HashMap<String, Object>> itemGrid, HashMap<String, Object> configs, PhotoGalleryView galleryView) {
		this.controller = controller;
		activity = controller.parentActivity;
		this.itemGrid = itemGrid;
		this.configs = configs;
		inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
		this.galleryView = galleryView;
	}

	/**
	 * Only swaps the references, so the grid shows the new data only after the caller notifies the
	 * adapter of the change.
	 */
	public void updateAdapter(List<HashMap<String, Object>> itemGrid, HashMap<String, Object> configs) {
		this.itemGrid = itemGrid;
		this.configs = configs;
	}
	@Override
	public int getCount() {
		return itemGrid.size();
	}

	@Override
	public Object getItem(int position) {
		return itemGrid.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids are not tied to the item maps.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ViewHolder holder;
		
		// A new cell gets its views looked up once, both images marked with imageProcessed "0",
		// the holder stored as the view's plain tag, and a click listener that stays with the view
		// through recycling.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.griditem, null);
			
			holder.cellLayout = (RelativeLayout) convertView.findViewById(R.id.cellLayout);
			holder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.mainRelativeLayout);
			holder.cellImage = (ImageView) convertView.findViewById(R.id.cellImage);
			holder.cellImage.setTag(R.id.imageProcessed, "0");
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.image.setTag(R.id.imageProcessed, "0");
			holder.text = (TextViewCustomFont) convertView.findViewById(R.id.text);
			holder.newAction = new ActionManager();
						
			convertView.setTag(holder);
						
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {								
										
					// The listener reads the item from the view's listItem tag rather than a
					// captured position, because a recycled view is rebound to other positions;
					// "listPosition" comes from that item map.
					controller.selectedItem = GenericViewController.getInteger((HashMap<String, Object>)v.getTag(R.id.listItem), "listPosition");					
					
					holder.newAction.performAction(holder.newAction.actionFromDictionary(((HashMap<String, Object>)v.getTag(R.id.listItem))), controller, controller.genericAction);
					
				}
			});
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		HashMap<String, Object> listItem = itemGrid.get(position);
		
		// Re-tagged on every bind so a later click acts on the item now shown, not the one the
		// view was first made for.
		convertView.setTag(R.id.listItem, listItem);

		
		// Position 0 is left as it is when propertyHasChanged reports the "i" value unchanged,
		// which skips every step below.
		if ( position == 0 && !propertyHasChanged(holder.image, listItem, "i") ) return convertView;
		
	
		// This test is false only for position 0 when rows is nonzero and slideshowMode is off; in
		// every other case both images are marked unprocessed before reloading.
		if (controller.rows == 0 || (controller.rows != 0 && position != 0) || controller.slideshowMode) {
			holder.cellImage.setTag(R.id.imageProcessed, "0");						
			holder.image.setTag(R.id.imageProcessed, "0");						
			
			// Position 0's image is loaded during this bind, so the image in the gallery's child
			// at index 0 is marked unprocessed as well.
			if ( position == 1 && controller.rows != 0 && !controller.slideshowMode) {
				View view = galleryView.getChildAt(0);
				ImageView i = (ImageView) view.findViewById(R.id.image);
				i.setTag(R.id.imageProcessed, "0");			
			}
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// With one column, position 0 gets top "tp" and bottom "vp", later positions get top "vp",
		// and the last position gets no margins. With cols = 3, positions 0 to 2 form the first
		// row and take top "tp" when configs has it, otherwise "vp". All other positions take "vp"
		// top and bottom.
		if (controller.cols == 1) {
			
			if ( position == 0) params.setMargins(0, GenericViewController.getVarValueIntegerRatioLandscape(configs, configs, "tp", 0), 0, GenericViewController.getVarValueIntegerRatioLandscape(listItem, configs, "vp", 0));
			else if (position != itemGrid.size() - 1) {
				params.setMargins(0, GenericViewController.getVarValueIntegerRatioLandscape(listItem, configs, "vp", 0), 0, 0);
			}
			
		} else if ( position < controller.cols) params.setMargins(0, configs.get("tp") != null ? GenericViewController.getVarValueIntegerRatioLandscape(configs, configs, "tp", 0) :  GenericViewController.getVarValueIntegerRatioLandscape(configs, configs, "vp", 0), 0, GenericViewController.getVarValueIntegerRatioLandscape(listItem, configs, "vp", 0));
		else params.setMargins(0, GenericViewController.getVarValueIntegerRatioLandscape(listItem, configs, "vp", 0), 0, GenericViewController.getVarValueIntegerRatioLandscape(listItem, configs, "vp", 0));
		
		holder.mainLayout.setLayoutParams(params);							

		// Cleared first so a recycled cell does not show its previous background while the new one
		// loads.
		holder.cellImage.setImageResource(android.R.color.transparent);
		// Both branches remove a TableLayout found at index 0 of cellLayout. The nine-patch caps
		// are used only when "cilcw" and "citcw" are both nonzero; otherwise the content mode
		// "cicm" applies, with a default of "stf".
		if (GenericViewController.getVarValueStringLandscape(listItem, configs, "ci", null) != null) {
			if (holder.cellLayout.getChildAt(0) instanceof TableLayout) holder.cellLayout.removeViewAt(0);
			ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
			imgreq.aviOfView = controller.avi;
			imgreq.url = GenericViewController.getVarValueStringLandscape(listItem, configs, "ci", "empty");
			imgreq.activity = false;								
			imgreq.fadein = false;
			imgreq.imageView = holder.cellImage;
			imgreq.height = controller.ish;
			imgreq.width = controller.isw;
			
			if (GenericViewController.getVarValueInteger(listItem, configs, "cilcw", 0) != 0 && GenericViewController.getVarValueInteger(listItem, configs, "citcw", 0) != 0) {
				imgreq.leftCap = GenericViewController.getVarValueInteger(listItem, configs, "cilcw", 0);
				imgreq.topCap = GenericViewController.getVarValueInteger(listItem, configs, "citcw", 0);
			} else imgreq.contentMode = GenericViewController.getVarValueString(listItem, configs, "cicm", "stf");
			
			// Keyed by ImageView, so a recycled view replaces its own pending entry rather than
			// adding another.
			controller.imgsToLoad.put(imgreq.imageView, imgreq);
			ImageManager.getInstance().getImage(imgreq);
		} else {		
			if (holder.cellLayout.getChildAt(0) instanceof TableLayout) holder.cellLayout.removeViewAt(0);
		}
		holder.mainLayout.setBackgroundColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "cc", "transparent")));
		
		holder.image.setImageResource(android.R.color.transparent);
		
		if (listItem.get("i") != null) {
					
			// The image view is sized to isw by ish before any load, so cells keep one size
			// whether or not a caption is shown.
			holder.image.getLayoutParams().height = controller.ish;
			holder.image.getLayoutParams().width = controller.isw;
			
			// The caption appears only when controller.sl is set and the item has "n"; otherwise
			// it is cleared and set to GONE.
			if (controller.sl && listItem.get("n") != null) {
				holder.text.setVisibility(View.VISIBLE);
				holder.text.setCustomText(listItem.get("n").toString());
				// Defaults: 2 lines, 10sp text size, colour "000000", transparent background, and
				// centre alignment "c".
				holder.text.setMaxLines(GenericViewController.getVarValueInteger(listItem, configs, "nl", 2));
								
				holder.text.setTypeface(GenericViewController.getVarValueString(listItem, configs, "nf", "default"));
				holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, GenericViewController.getVarValueInteger(listItem, configs, "ns", 10));							
				holder.text.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nc", "000000")));
				holder.text.setBackgroundColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nbc", "transparent")));
				// Shadow radius 1.5 and offset 1,1 are fixed; only the colour "nsh" comes from the
				// data.
				holder.text.setShadowLayer(1.5f, 1.0f, 1.0f, UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nsh", "transparent")));
									
				holder.text.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(listItem, configs, "na", "c")));					
				holder.text.setPadding(GenericViewController.getVarValueIntegerRatio(listItem, configs, "nlp", 0), 0, 0, 0);
								
				// Aligning the caption's left and right edges to R.id.image limits its width to
				// the image's width.
				RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				relativeLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.image);
				relativeLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.image);
	
				// "no" places the caption below the image with a top margin of ish plus "np"
				// (default 10), "yes" aligns its bottom with the image's bottom, and any other
				// value is turned into a layout rule by getAlignmentList.
				String npo = GenericViewController.getVarValueString(listItem, configs, "npo", "no");
				if (npo.equals("no")) {
					relativeLayoutParams.setMargins(0, controller.ish + GenericViewController.getVarValueIntegerRatio(listItem, configs, "np", 10), 0, 0);
				} else if (npo.equals("yes"))  relativeLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
				else {
					relativeLayoutParams.addRule(UtilitiesClass.getAlignmentList(npo));
				}
	
				holder.text.setLayoutParams(relativeLayoutParams);										
			} else {
				holder.text.setCustomText("");
				holder.text.setVisibility(View.GONE);
			}
			
			// Same test as above: the main image load is skipped only for position 0 in rows mode
			// without slideshow.
			if (controller.rows == 0 || (controller.rows != 0 && position != 0) || controller.slideshowMode) {					
				ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
				imgreq.aviOfView = controller.avi;
				imgreq.height = controller.ish;
				imgreq.width = controller.isw;										
				// The URL is read with listItem passed as both maps, so "i" comes only from the
				// item and never from configs.
				imgreq.url = GenericViewController.getVarValueString(listItem, listItem, "i", "");
				imgreq.activity = controller.imageShowActivity;
				imgreq.fadein = controller.imageFadeIn;
				imgreq.contentMode = GenericViewController.getVarValueString(listItem, configs, "icm", controller.imageContentMode);
				imgreq.radius = GenericViewController.getVarValueInteger(listItem, configs, "icr", 0);
				imgreq.backgroundLayout = holder.mainLayout;
				imgreq.imageView = holder.image;
				controller.imgsToLoad.put(imgreq.imageView, imgreq);
				ImageManager.getInstance().getImage(imgreq);
	
				// The URL stored here is what propertyHasChanged compares against on later binds.
				holder.image.setTag(R.id.imageUrl, imgreq.url);
				
				// Loads item 0 into the views of the gallery's child at index 0, because position
				// 0 skipped its own load above.
				if ( position == 1 && controller.rows != 0 && !controller.slideshowMode) {
					View v = galleryView.getChildAt(0);
					HashMap<String, Object> map = itemGrid.get(0);
					imgreq = new ImageManager.ImageRequest();
					imgreq.aviOfView = controller.avi;
					imgreq.height = controller.ish;
					imgreq.width = controller.isw;
					imgreq.url = GenericViewController.getVarValueString(map, map, "i", "");
					imgreq.activity = controller.imageShowActivity;
					imgreq.fadein = controller.imageFadeIn;
					imgreq.contentMode = GenericViewController.getVarValueString(map, configs, "icm", controller.imageContentMode);
					imgreq.radius = GenericViewController.getVarValueInteger(map, configs, "icr", 0);
					imgreq.backgroundLayout = (RelativeLayout) v.findViewById(R.id.mainRelativeLayout);
					imgreq.imageView = (ImageView) v.findViewById(R.id.image);
					controller.imgsToLoad.put(imgreq.imageView, imgreq);
					ImageManager.getInstance().getImage(imgreq);	
				}
			}
		} else {
			// An item without "i" still gets a hidden caption and the same image size, so a reused
			// cell keeps no leftover text.
			holder.text.setCustomText("");
			holder.text.setVisibility(View.GONE);
			holder.image.getLayoutParams().height = controller.ish;
			holder.image.getLayoutParams().width = controller.isw;						
		}								
		
		return convertView;
	}
	
	/**
	 * Returns true when the ImageView has no plain tag, or when its stored imageUrl tag differs
	 * from the key's value. The key's value is read from the item and configs, with "empty" as its
	 * default.
	 */
	public boolean propertyHasChanged(ImageView img, HashMap<String, Object> listItem, String key) {
		if (img.getTag() == null || (img.getTag() != null && img.getTag(R.id.imageUrl) != null && !((String)img.getTag(R.id.imageUrl)).equals(GenericViewController.getVarValueString(listItem, configs, key, "empty")))) return true;
		return false;
	}

	/**
	 * Holds the child views looked up once per inflated cell, plus one ActionManager per cell used
	 * by its click listener.
	 */
	public static class ViewHolder {
		
		RelativeLayout cellLayout = null;
		RelativeLayout mainLayout = null;
		ImageView cellImage = null;
		ImageView image = null;
		TextViewCustomFont text = null;
		ActionManager newAction = null;
		
	}
}

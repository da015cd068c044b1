/*
 * Builds one view per form row and keeps it, looked up by the row map's identity, so focus and
 * typed text survive list relayouts. Text rows write every change straight into the form's gid
 * data. Image rows hand the row to ImagePickerDialog through imagePickerSettings and
 * GlobalSettings.imagePickerAdapter, then decode the stored jpg on a later getView. Map rows push
 * a MapViewController and show the stored or geocoded location each time they are drawn.
 * getFiltersImagePicker and performActionImagePicker answer the picker about the image row last
 * tapped.
 */
package com.minevel.GenericViews;

import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.ImagePickerDialog;
import com.minevel.ViewsCustomFont.TextViewCustomFont;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * Rows of a form, one per element "type": "g" group header/footer ("title" text or a gap), "tf"
 * text field and "ta" text area ("tah" high) that store what is typed under the form's gid and
 * the row's "key", "i" an image picked through ImagePickerDialog (stored by MainActivity as
 * form-gid/key.jpg) and "m" a location picked on a map. Each row is built once and kept, so a
 * field keeps its focus and text when the list lays out again.
 */
public class FormViewCustomAdapter extends BaseAdapter {

	/** The image row being picked for, with its "gid"; MainActivity reads and clears it. */
	public HashMap<String, Object> imagePickerSettings = null;
	/**
	 * The image row last tapped. It is read by getFiltersImagePicker and performActionImagePicker
	 * and is never cleared in this class.
	 */
	private HashMap<String, Object> pickedElement = null;
	private FormViewController formView;
	private ArrayList<HashMap<String, Object>> rows;
	private HashMap<String, Object> configs;
	/**
	 * Keyed by identity, not equals. Tapping an image row puts "gid" into its map, which would
	 * change its HashMap hash and lose the entry. Identity also gives two rows with equal contents
	 * a view each.
	 */
	private IdentityHashMap<HashMap<String, Object>, View> rowViews = new IdentityHashMap<HashMap<String, Object>, View>();

	public FormViewCustomAdapter(FormViewController formView, ArrayList<HashMap<String, Object>> rows, HashMap<String, Object> configs) {
		this.formView = formView;
		this.rows = rows;
		this.configs = configs;
	}

	/**
	 * rowViews is left as it is, so rows that are the same map objects keep their built views. The
	 * list is not notified here.
	 */
	public void updateAdapter(ArrayList<HashMap<String, Object>> rows, HashMap<String, Object> configs) {
		this.rows = rows;
		this.configs = configs;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows are kept by this adapter, so the list must not hand them to other positions.
	 */
	@Override
	public int getItemViewType(int position) {
		return AdapterView.ITEM_VIEW_TYPE_IGNORE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> row = rows.get(position);
		// A row's view is built on its first call and reused on every later one, whatever
		// convertView holds.
		View cell = rowViews.get(row);
		if (cell == null) {
			cell = buildRow(row);
			cell.setTag(R.id.listItem, row);
			rowViews.put(row, cell);
		}
		// Type and key are read on every call because image and map rows refresh from stored data
		// each time. A map row shows key + "_geoencoded", falling back to the raw key value, then
		// to empty text.
		String type = GenericViewController.getVarValueString(row, row, "type", "empty");
		String key = GenericViewController.getVarValueString(row, row, "key", "");
		// The picked file is decoded only while the image is not marked processed, and a tap
		// resets the mark. For example, gid 7 and key "photo" read intFilesDir +
		// "form-7/photo.jpg", so intFilesDir must end with a separator.
		if (type.equals("i") && !formView.checkImageProcessed(cell, R.id.image)) {
			File picked = new File(GlobalSettings.intFilesDir + "form-" + formView.gid + "/" + key + ".jpg");
			if (picked.exists()) {
				ImageView image = (ImageView) cell.findViewById(R.id.image);
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// The first pass reads only the bounds, so inSampleSize can scale the real decode
				// down toward the image's 60-unit box.
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(picked.getAbsolutePath(), opt);
				opt.inSampleSize = ImageUtilities.calculateInSampleSize(opt, image.getLayoutParams().width, image.getLayoutParams().height);
				opt.inJustDecodeBounds = false;
				image.setImageBitmap(BitmapFactory.decodeFile(picked.getAbsolutePath(), opt));
				// Marked so that later getView calls skip decoding until the row is tapped again.
				image.setTag(R.id.imageProcessed, "1");
			}
		} else if (type.equals("m")) {
			((TextViewCustomFont) cell.findViewById(R.id.text)).setCustomText(UtilitiesClass.getDataFromGID(formView.gid, key + "_geoencoded", UtilitiesClass.getDataFromGID(formView.gid, key, "")));
		}
		return cell;
	}

	/**
	 * A row's views, on a white background rounded by its "groupedType".
	 */
	private View buildRow(final HashMap<String, Object> row) {
		String type = GenericViewController.getVarValueString(row, row, "type", "empty");
		final String key = GenericViewController.getVarValueString(row, row, "key", "");
		// One padding unit sets the outer side gaps, the cell's insets (half of it on top and
		// bottom) and a group row's minimum height.
		int pad = GenericViewController.getIntegerRatio(10);
		LinearLayout outer = new LinearLayout(formView.parentActivity);
		outer.setPadding(pad, 0, pad, 0);
		LinearLayout cell = new LinearLayout(formView.parentActivity);
		cell.setOrientation(LinearLayout.VERTICAL);
		cell.setPadding(pad, pad / 2, pad, pad / 2);
		outer.addView(cell, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Any row type can carry a small grey localized "title" label above its content.
		String title = GenericViewController.getVarValueLocalizedString(row, row, "title", null);
		if (title != null) {
			TextViewCustomFont label = new TextViewCustomFont(formView.parentActivity);
			label.setCustomText(title);
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			label.setTextColor(UtilitiesClass.getColorFromString("666666"));
			cell.addView(label);
		}
		// Group rows end here without the white background, leaving a plain gap or header between
		// groups.
		if (type.equals("g")) {
			cell.setMinimumHeight(pad);
			return outer;
		}

		if (type.equals("tf") || type.equals("ta")) {
			EditText field = new EditText(formView.parentActivity);
			field.setId(R.id.text);
			field.setHint(GenericViewController.getVarValueLocalizedString(row, row, "plh", ""));
			// Filled before the watcher is added, so loading the stored text does not write it
			// back.
			field.setText(UtilitiesClass.getDataFromGID(formView.gid, key, ""));
			if (type.equals("tf")) {
				field.setSingleLine();
			} else {
				field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				field.setGravity(Gravity.TOP);
				// "tah" sets the text area's minimum height, defaulting to 100 before the helper's
				// scaling.
				field.setMinHeight(GenericViewController.getVarValueIntegerRatio(row, row, "tah", 100));
			}
			field.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void afterTextChanged(Editable s) {
					// Every edit is stored at once under the form's gid and this row's key.
					UtilitiesClass.putDataToGID(formView.gid, key, s.toString());
				}
			});
			cell.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		} else if (type.equals("i")) {
			final ImageView image = new ImageView(formView.parentActivity);
			image.setId(R.id.image);
			image.setTag(R.id.imageProcessed, "0");
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// A 60-by-60 box. Its layout size is what getView samples the picked file down to.
			cell.addView(image, new LinearLayout.LayoutParams(GenericViewController.getIntegerRatio(60), GenericViewController.getIntegerRatio(60)));
			cell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The row carries its gid so the stored file can be named form-gid/key.jpg.
					// The same row goes into pickedElement, and this adapter is registered
					// globally for the picker to call back.
					row.put("gid", formView.gid);
					imagePickerSettings = row;
					pickedElement = row;
					// Reset so that the next getView decodes the newly stored file instead of
					// keeping the old image.
					image.setTag(R.id.imageProcessed, "0");
					GlobalSettings.imagePickerAdapter = FormViewCustomAdapter.this;
					// Shown through the fragment manager kept in GlobalSettings.
					ImagePickerDialog.getInstance(formView.parentActivity).show(GlobalSettings.fragmentManager, "imagepickerdialog");
				}
			});
		} else if (type.equals("m")) {
			TextViewCustomFont location = new TextViewCustomFont(formView.parentActivity);
			// Shares R.id.text with the text fields; getView finds the label by this id to show
			// the location.
			location.setId(R.id.text);
			cell.addView(location);
			cell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The map picker gets the form's gid and the row, and its title is the row's
					// localized "title".
					MapViewController map = new MapViewController(formView.parentActivity, formView.gid, row);
					map.configs = new HashMap<String, Object>();
					map.configs.put("title", GenericViewController.getVarValueLocalizedString(row, row, "title", ""));
					// Inside a widget, the map is pushed through the widget together with the
					// form's avi. Otherwise it goes onto the activity with lastAnimation "0".
					if (formView.widgetParent != null) {
						formView.widgetParent.push(map, formView.avi, formView);
					} else {
						map.lastAnimation = "0";
						formView.parentActivity.push(map);
					}
				}
			});
		}

		// White fill with a one-pixel light grey border.
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xFFFFFFFF);
		background.setStroke(1, 0xFFCCCCCC);
		String groupedType = GenericViewController.getVarValueString(row, row, "groupedType", "single");
		float r = GenericViewController.getIntegerRatio(8);
		// Radii go top-left, top-right, bottom-right, bottom-left, each as an x and y pair.
		// "first" rounds the top two corners, "last" the bottom two and "single" all four. Any
		// other value keeps square corners.
		if (groupedType.equals("single"))
			background.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});
		else if (groupedType.equals("first"))
			background.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
		else if (groupedType.equals("last"))
			background.setCornerRadii(new float[]{0, 0, 0, 0, r, r, r, r});
		// Applied to the inner cell, so the outer side padding stays outside the white box.
		cell.setBackgroundDrawable(background);
		return outer;
	}

	/**
	 * The image editor's tools for the picked image: the row's "tools", "::"-separated, or null
	 * for all of them.
	 */
	public String[] getFiltersImagePicker() {
		// For example, "a::b" gives {"a", "b"}. A row without "tools", or no tapped row, gives
		// null.
		return pickedElement == null || pickedElement.get("tools") == null ? null : GenericViewController.getString(pickedElement, "tools").split("::");
	}

	/**
	 * Runs the picked image row's action ("a"), if it has one, once its image is stored.
	 */
	public void performActionImagePicker() {
		DebugClass.Log("Image picked for: " + pickedElement);
		// Nothing runs when no row was tapped or the row has no "a" entry.
		if (pickedElement != null && pickedElement.get("a") != null) {
			ActionManager newAction = new ActionManager();
			// Called without genericAction, unlike the list and cover-flow taps.
			newAction.performAction(newAction.actionFromDictionary(pickedElement), formView);
		}
	}
}

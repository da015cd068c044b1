/*
 * Lays out the elements' images in a horizontal Gallery. Each cover is turned about its vertical
 * axis by how far its centre lies from the gallery's centre, pushed back in depth as it turns, and
 * held at MAX_ROTATION. configureChild makes the adapter once and only refreshes it on later
 * calls. CoverAdapter sizes each cover with room for its reflection and queues the image through
 * ImageManager, recording the request in imgsToLoad under the cover view. A tap acts only on the
 * selected item, setting selectedItem before the element's action runs.
 */
package com.minevel.GenericViews;

import android.content.Intent;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.ImageViewWithText;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Cover flow (view type "c"): the elements' images ("i") side by side with their reflections, the
 * centred one facing the viewer and the others turned away. Tapping a side image centres it;
 * tapping the centred one runs its element's action. The element's name ("n") is written over
 * the reflection.
 */
@SuppressWarnings("deprecation")
public class CoverFlowController extends GenericViewController {

	/**
	 * Largest turn in degrees. A cover a full cover width or more from the centre stays at this
	 * angle.
	 */
	private static final int MAX_ROTATION = 60;

	private Gallery coverFlow;
	private CoverAdapter adapter;
	/**
	 * Cover image width and height, from configs "isw" and "ish", each defaulting to 150 before
	 * the helper's scaling.
	 */
	private int isw, ish;

	public CoverFlowController(MainActivity mainAct, Intent paramsIntent) {
		super(mainAct, paramsIntent);
	}

	@Override
	public View initializeChild() {
		isw = getVarValueIntegerRatioLandscape(configs, configs, "isw", 150);
		ish = getVarValueIntegerRatioLandscape(configs, configs, "ish", 150);

		coverFlow = new Gallery(parentActivity) {
			private Camera camera = new Camera();

			{
				// Without this the Gallery never calls getChildStaticTransformation, so no cover
				// would turn.
				setStaticTransformationsEnabled(true);
			}

			// Turns each cover about its vertical axis by its distance from the centre.
			@Override
			protected boolean getChildStaticTransformation(View child, Transformation t) {
				// The offset is the distance from the gallery's centre, measured in cover widths.
				// For example, a gallery 600 wide with a cover 150 wide at left 375 gives (375 +
				// 75 - 300) / 150 = 1.0, so the angle is -60, while the centred cover gets 0. The
				// max with 1 keeps a zero width from dividing by zero.
				float offset = (child.getLeft() + child.getWidth() / 2f - getWidth() / 2f) / Math.max(child.getWidth(), 1);
				float angle = -Math.max(-MAX_ROTATION, Math.min(MAX_ROTATION, offset * MAX_ROTATION));

				t.clear();
				t.setTransformationType(Transformation.TYPE_MATRIX);
				Matrix matrix = t.getMatrix();
				camera.save();
				// Moving the camera away by twice the angle shrinks turned covers, by up to 120
				// units at 60 degrees.
				camera.translate(0, 0, Math.abs(angle) * 2);
				camera.rotateY(angle);
				camera.getMatrix(matrix);
				camera.restore();
				// Shifting by half the cover's size before and after makes the turn happen about
				// the cover's centre, not its top-left corner.
				matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
				matrix.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
				return true;
			}
		};

		coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps on any item other than the selected one do nothing here.
				if (position != coverFlow.getSelectedItemPosition())
					return;

				// Set before the action runs, so the action can see which element was chosen.
				selectedItem = position;
				ActionManager newAction = new ActionManager();
				newAction.performAction(newAction.actionFromDictionary(elements.get(position)), CoverFlowController.this, genericAction);
			}
		});

		return coverFlow;
	}

	@Override
	public void configureChild() {
		// An empty list keeps getCount working when the page has no elements.
		if (elements == null)
			elements = new ArrayList<HashMap<String, Object>>();

		if (adapter == null) {
			adapter = new CoverAdapter();
			coverFlow.setAdapter(adapter);
		} else
			adapter.notifyDataSetChanged();
	}

	private class CoverAdapter extends BaseAdapter {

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
			HashMap<String, Object> element = elements.get(position);
			// A recycled cover is used as it is, and each setting below is applied again for the
			// new element.
			ImageViewWithText cover = convertView != null ? (ImageViewWithText) convertView : new ImageViewWithText(parentActivity);

			// The reflection adds half the image's height below it.
			cover.setLayoutParams(new Gallery.LayoutParams(isw, ish + ish / 2));
			cover.textView.setCustomText(getVarValueString(element, element, "n", ""));
			cover.textView.getPaint().setColor(UtilitiesClass.getColorFromString(getVarValueString(element, configs, "nc", "000000")));
			cover.setup("c", "no", 0, ish, 2);

			ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
			imgreq.aviOfView = avi;
			imgreq.url = getVarValueString(element, element, "i", "");
			imgreq.width = isw;
			imgreq.height = ish;
			imgreq.reflection = true;
			imgreq.activity = imageShowActivity;
			imgreq.fadein = imageFadeIn;
			imgreq.contentMode = getVarValueString(element, configs, "icm", imageContentMode);
			imgreq.imageView = cover;
			// Recorded under the cover view before the load starts.
			imgsToLoad.put(cover, imgreq);
			ImageManager.getInstance().getImage(imgreq);

			return cover;
		}
	}
}

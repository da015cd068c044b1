package com.minevel.GenericViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.UtilitiesClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Widget screen (view type "wd"). Each page element becomes a child placed at its frame (x, y, w, h
 * in iPhone units, with the l… landscape and pad… tablet variants and "N%" sizes): a page of its own
 * when it names "px", else an image tile. Children with "nav" yes are navigation panes, each with
 * its own view stack. The children sit in a vertical scroll view, or a horizontal one when "scrolld"
 * is "x"; any other "scrolld" lays them out without scrolling.
 */
public class WidgetViewController extends GenericViewController {

	/** Height in iPhone units that percentage heights refer to; 0 until configureView. */
	public int heightAvailable = 0;
	/** Set while a snap started with {@link #snap(ArrayList)} waits for its camera. */
	public boolean snapStarted = false;
	/** The vertical scroll view holding the children, or null. */
	public WidgetScrollView scrollView = null;
	/** The horizontal scroll view holding the children, or null. */
	public WidgetHorizontalScrollView hScrollView = null;
	/** One view stack per navigation pane; the pane's own child is first. Null without panes. */
	public ArrayList<ArrayList<GenericViewController>> backstackViews = null;

	private RelativeLayout container;
	private final ArrayList<View> children = new ArrayList<View>();
	private BroadcastReceiver touchEnabler;

	/**
	 * Vertical scroll view whose touches children can take: shouldDispatch (set during a drag by a
	 * list that can still scroll) and the "touchEnablerWidget" broadcast stop it intercepting.
	 */
	public static class WidgetScrollView extends ScrollView {
		/** When true, the current drag goes to the child instead of scrolling. */
		public boolean shouldDispatch = false;
		boolean touchEnabled = true;

		public WidgetScrollView(Context context) {
			super(context);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) shouldDispatch = false;
			return super.onInterceptTouchEvent(ev) && touchEnabled && !shouldDispatch;
		}
	}

	/**
	 * Horizontal counterpart of {@link WidgetScrollView}.
	 */
	public static class WidgetHorizontalScrollView extends HorizontalScrollView {
		/** When true, the current drag goes to the child instead of scrolling. */
		public boolean shouldDispatch = false;
		boolean touchEnabled = true;

		public WidgetHorizontalScrollView(Context context) {
			super(context);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) shouldDispatch = false;
			return super.onInterceptTouchEvent(ev) && touchEnabled && !shouldDispatch;
		}
	}

	public WidgetViewController(Context context) {
		super(context);
	}

	public WidgetViewController(MainActivity activity, Intent intent) {
		super(activity, intent);
	}

	/**
	 * Unless a subclass has set heightAvailable, it becomes the parent widget's frame height, or the
	 * screen height below the status bar minus the tab bar and this view's navigation bar.
	 */
	@Override
	public void configureView() {
		if (heightAvailable == 0) {
			heightAvailable = widgetParent != null ? height : UtilitiesClass.androidYToiPhone(UtilitiesClass.androidStatusBar(UtilitiesClass.getHeight()) - (GlobalSettings.tabBarView != null ? GlobalSettings.tabBarView.imgTabHeight : 0), scaleVertically) - (getVarValueString(configs, configs, "nbv", "yes").equals("yes") ? 44 : 0);
		}
		super.configureView();
	}

	/**
	 * Builds the scroll view and one child per element, each placed at its frame.
	 */
	@Override
	public View initializeChild() {
		container = new RelativeLayout(parentActivity);
		View root = container;
		boolean hideIndicators = getVarValueString(configs, configs, "dhs", "no").equals("yes");
		String scrolld = getVarValueString(configs, configs, "scrolld", "y");
		if (scrolld.equals("x")) {
			hScrollView = new WidgetHorizontalScrollView(parentActivity);
			hScrollView.setHorizontalScrollBarEnabled(!hideIndicators);
			hScrollView.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			root = hScrollView;
		} else if (scrolld.equals("y")) {
			scrollView = new WidgetScrollView(parentActivity);
			scrollView.setVerticalScrollBarEnabled(!hideIndicators);
			scrollView.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			root = scrollView;
		}

		if (elements != null) {
			for (HashMap<String, Object> element : elements) {
				children.add(addChild(element));
			}
		}

		touchEnabler = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A nested widget announces its own touches to the widgets around it, not to itself.
				if (avi != null && avi.equals(intent.getStringExtra("avi"))) return;
				boolean enabled = intent.getBooleanExtra("touchState", true);
				if (scrollView != null) scrollView.touchEnabled = enabled;
				if (hScrollView != null) hScrollView.touchEnabled = enabled;
			}
		};
		LocalBroadcastManager.getInstance(parentActivity).registerReceiver(touchEnabler, new IntentFilter("touchEnablerWidget"));
		return root;
	}

	/**
	 * The children are built in {@link #initializeChild()}.
	 */
	@Override
	public void configureChild() {
	}

	private View addChild(HashMap<String, Object> element) {
		int[] frame = frameOf(element);
		if (element.get("px") != null) {
			Intent intent = new Intent();
			intent.putExtra("paramXml", getString(element, "px"));
			if (element.get("data") != null) intent.putExtra("attachedRequestData", (Serializable) element.get("data"));
			GenericViewController view = UtilitiesClass.getViewControllerOfType(parentActivity, getVarValueString(element, element, "vt", null), intent);
			view.widgetParent = this;
			// A blank page (px "") only hosts navigation and has no settings of its own.
			if (getString(element, "px").length() == 0) view.configs = new HashMap<String, Object>();
			if (element.get("avi") != null) view.avi = getString(element, "avi");
			view.navz = getVarValueString(element, element, "navz", "");
			view.isSplitMaster = getVarValueString(element, element, "master", "no").equals("yes");
			view.ah = getVarValueString(element, element, "ah", "no").equals("yes");
			boolean nav = getVarValueString(element, element, "nav", "no").equals("yes");
			// Only navigation panes show their bars and keep their own navigation.
			view.ignoreNavigationConfigs = !nav;
			view.drag = getVarValueString(element, element, "drag", "no").equals("yes");
			view.dragx = view.drag && !getVarValueString(element, element, "dragx", "yes").equals("no");
			view.dragy = view.drag && !getVarValueString(element, element, "dragy", "yes").equals("no");
			view.minx = getVarValueInteger(element, element, "minx", 0);
			view.maxx = getVarValueInteger(element, element, "maxx", -1);
			view.miny = getVarValueInteger(element, element, "miny", 0);
			view.maxy = getVarValueInteger(element, element, "maxy", -1);
			view.snapd = getVarValueInteger(element, element, "snapd", 300);
			setFrame(view, frame);
			if (nav) {
				if (backstackViews == null) backstackViews = new ArrayList<ArrayList<GenericViewController>>();
				ArrayList<GenericViewController> stack = new ArrayList<GenericViewController>();
				stack.add(view);
				backstackViews.add(stack);
			}
			container.addView(view);
			view.initialize();
			return view;
		}

		ImagePrimitive tile = new ImagePrimitive(element, this);
		tile.drag = getVarValueString(element, element, "drag", "no").equals("yes");
		tile.dragx = tile.drag && !getVarValueString(element, element, "dragx", "yes").equals("no");
		tile.dragy = tile.drag && !getVarValueString(element, element, "dragy", "yes").equals("no");
		tile.minx = getVarValueInteger(element, element, "minx", 0);
		tile.maxx = getVarValueInteger(element, element, "maxx", -1);
		tile.miny = getVarValueInteger(element, element, "miny", 0);
		tile.maxy = getVarValueInteger(element, element, "maxy", -1);
		tile.snapd = getVarValueInteger(element, element, "snapd", 300);
		tile.x = frame[0];
		tile.y = frame[1];
		tile.width = frame[2];
		tile.height = frame[3];
		container.addView(tile, new RelativeLayout.LayoutParams(0, 0));
		tile.initialize(doNotInitialize);
		tile.relayoutView(0);
		return tile;
	}

	/**
	 * x, y, w, h of an element in iPhone units; w and h default to the whole widget.
	 */
	private int[] frameOf(HashMap<String, Object> element) {
		int wholeWidth = widgetParent != null ? width : UtilitiesClass.androidXToiPhone(UtilitiesClass.getWidth());
		return new int[] { frameValue(element, "x", wholeWidth, 0), frameValue(element, "y", heightAvailable, 0),
				frameValue(element, "w", wholeWidth, wholeWidth), frameValue(element, "h", heightAvailable, heightAvailable) };
	}

	private static int frameValue(HashMap<String, Object> element, String key, int whole, int defaultValue) {
		String value = null;
		if (GlobalSettings.deviceIsTablet) {
			if (GlobalSettings.currentOrientationIsLandscape && element.get("padl" + key) != null) value = getString(element, "padl" + key);
			else if (element.get("pad" + key) != null) value = getString(element, "pad" + key);
		}
		if (value == null) value = getVarValueStringLandscape(element, element, key, null);
		if (value == null || value.trim().length() == 0) return defaultValue;
		value = value.trim();
		if (value.endsWith("%")) return Math.round(Float.parseFloat(value.substring(0, value.length() - 1)) * whole / 100f);
		return Math.round(Float.parseFloat(value));
	}

	private static void setFrame(GenericViewController view, int[] frame) {
		view.x = frame[0];
		view.y = frame[1];
		view.width = frame[2];
		view.height = frame[3];
	}

	/** The navigation stack holding the view, else the one holding a view with that avi. */
	private ArrayList<GenericViewController> stackOf(GenericViewController view, String viewAvi) {
		if (backstackViews == null) return null;
		for (ArrayList<GenericViewController> stack : backstackViews) {
			if (stack.contains(view)) return stack;
		}
		for (ArrayList<GenericViewController> stack : backstackViews) {
			for (GenericViewController candidate : stack) {
				if (candidate.avi != null && candidate.avi.equals(viewAvi)) return stack;
			}
		}
		return null;
	}

	/** Page children as shown now: the top of each pane's stack, and the other page children. */
	private ArrayList<GenericViewController> shownViews() {
		ArrayList<GenericViewController> shown = new ArrayList<GenericViewController>();
		for (View child : children) {
			if (child instanceof GenericViewController) {
				ArrayList<GenericViewController> stack = stackOf((GenericViewController) child, null);
				shown.add(stack != null ? stack.get(stack.size() - 1) : (GenericViewController) child);
			}
		}
		return shown;
	}

	/**
	 * Called by a child whose height changed: it is laid out at its new size.
	 */
	public void widgetSizeChanged(GenericViewController child) {
		child.relayoutView(0);
	}

	/**
	 * Starts a snap: the cameras among the shown children clear their last picture and take a new
	 * one, which they show because snapStarted is set.
	 */
	public void snap(ArrayList<String> args) {
		for (GenericViewController view : shownViews()) {
			if (view instanceof CameraViewController) {
				((CameraViewController) view).clearSnap();
				snapStarted = true;
				((CameraViewController) view).snap(args);
			}
		}
	}

	/**
	 * Called by a camera once it shows the picture of the snap; the snap is over.
	 */
	public void continueSnap(GenericViewController camera) {
		DebugClass.Log("Snap shown by " + camera.avi);
		snapStarted = false;
	}

	/**
	 * Shows a view in the navigation pane of the sender (or of the view with that avi), at the pane's
	 * frame and on top of its stack. Without such a pane the view is pushed on the activity.
	 */
	public void push(GenericViewController view, String avi, GenericViewController sender) {
		ArrayList<GenericViewController> stack = stackOf(sender, avi);
		if (stack == null) {
			if (view.lastAnimation == null) view.lastAnimation = "0";
			parentActivity.push(view);
			return;
		}
		GenericViewController top = stack.get(stack.size() - 1);
		view.widgetParent = this;
		view.x = top.x;
		view.y = top.y;
		view.width = top.width;
		view.height = top.height;
		top.onPause(false);
		top.setVisibility(View.GONE);
		stack.add(view);
		container.addView(view);
		view.initialize();
	}

	/**
	 * Removes the view from its pane and shows the one beneath it. The first view of a pane pops the
	 * widget itself.
	 */
	public void pop(GenericViewController view) {
		ArrayList<GenericViewController> stack = stackOf(view, view.avi);
		int index = stack == null ? 0 : stack.indexOf(view);
		if (index == 0 || stack.size() < 2) {
			super.pop((ArrayList<String>) null);
			return;
		}
		popTo(stack, index > 0 ? index - 1 : stack.size() - 2);
	}

	/**
	 * Pops the pane holding the view with that avi to its first view.
	 */
	public void poptr(String avi) {
		ArrayList<GenericViewController> stack = stackOf(null, avi);
		if (stack != null) popTo(stack, 0);
	}

	/**
	 * Pops the pane holding the view with that avi to the lowest view whose avi is target.
	 */
	public void popt_(String avi, String target) {
		ArrayList<GenericViewController> stack = stackOf(null, avi);
		if (stack == null) return;
		for (int i = 0; i < stack.size(); i++) {
			if (target.equals(stack.get(i).avi)) {
				popTo(stack, i);
				return;
			}
		}
	}

	private void popTo(ArrayList<GenericViewController> stack, int index) {
		if (index >= stack.size() - 1) return;
		while (stack.size() > index + 1) {
			GenericViewController gone = stack.remove(stack.size() - 1);
			if (gone.avi != null) GlobalSettings.activeViews.remove(gone.avi);
			gone.onStop();
			container.removeView(gone);
		}
		GenericViewController shown = stack.get(index);
		shown.relayoutView(0);
		shown.onResume();
	}

	/**
	 * Index in elements of the child (or of the pane showing it), or -1.
	 */
	public int indexOfView(GenericViewController child) {
		int index = children.indexOf(child);
		if (index >= 0) return index;
		ArrayList<GenericViewController> stack = stackOf(child, null);
		return stack != null ? children.indexOf(stack.get(0)) : -1;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		for (int i = 0; i < children.size() && elements != null && i < elements.size(); i++) {
			int[] frame = frameOf(elements.get(i));
			View child = children.get(i);
			if (child instanceof ImagePrimitive) {
				ImagePrimitive tile = (ImagePrimitive) child;
				tile.x = frame[0];
				tile.y = frame[1];
				tile.width = frame[2];
				tile.height = frame[3];
				tile.relayoutView(0);
			}
		}
		for (GenericViewController view : shownViews()) {
			int index = indexOfView(view);
			if (index < 0 || index >= elements.size()) continue;
			setFrame(view, frameOf(elements.get(index)));
			view.relayoutView(0);
		}
	}

	@Override
	public void onPause(boolean modal) {
		super.onPause(modal);
		for (GenericViewController view : shownViews()) view.onPause(modal);
	}

	@Override
	public void onResume() {
		for (GenericViewController view : shownViews()) view.onResume();
		super.onResume();
	}

	@Override
	public void recycleImages() {
		super.recycleImages();
		for (View child : children) {
			if (child instanceof ImagePrimitive) ((ImagePrimitive) child).recycleImages();
		}
		for (GenericViewController view : shownViews()) view.recycleImages();
	}

	@Override
	public void restoreImages() {
		super.restoreImages();
		for (GenericViewController view : shownViews()) view.restoreImages();
	}

	@Override
	public void onStop() {
		if (touchEnabler != null) LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(touchEnabler);
		touchEnabler = null;
		for (View child : children) {
			if (child instanceof ImagePrimitive) {
				((ImagePrimitive) child).onDestroy();
			} else {
				ArrayList<GenericViewController> stack = stackOf((GenericViewController) child, null);
				if (stack == null) ((GenericViewController) child).onStop();
				else for (GenericViewController view : stack) view.onStop();
			}
		}
		children.clear();
		backstackViews = null;
		super.onStop();
	}
}

package com.minevel.AdManager;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.DebugClass;

/**
 * A screen's ad banner: a container (id adwhirl_layout) at the top of the view, below the title
 * bar, or at its bottom, above the toolbar or tab bar, asking for a new banner every refresh
 * period while the screen is in front. The ad network is outside code: the banner is a plain
 * placeholder of the banner's size.
 */
public class AdManager {

	private final RelativeLayout container;
	private final String network, key, space;
	private final int refreshSeconds;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running = true;
	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			requestBanner();
		}
	};

	/**
	 * Places the banner container in the view and asks for the first banner.
	 *
	 * @param size 1 for the 320x50 banner, else the 728x90 leaderboard
	 * @param refreshSeconds seconds between banners
	 * @param toolbarVisible the view shows its toolbar
	 * @param tabBarVisible the view shows the tab bar
	 */
	public AdManager(MainActivity activity, GenericViewController view, String network, String key, String space, String position, int size, int refreshSeconds, boolean toolbarVisible, boolean tabBarVisible) {
		this.network = network;
		this.key = key;
		this.space = space;
		this.refreshSeconds = refreshSeconds;

		container = new RelativeLayout(activity);
		container.setId(R.id.adwhirl_layout);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (position.equals("top")) params.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);
		else if (toolbarVisible) params.addRule(RelativeLayout.ABOVE, R.id.toolbar_layout);
		else if (tabBarVisible) params.addRule(RelativeLayout.ABOVE, R.id.tabbar_layout);
		else params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		view.addView(container, params);

		View banner = new View(activity);
		banner.setBackgroundColor(Color.LTGRAY);
		RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(dip(activity, size == 1 ? 320 : 728), dip(activity, size == 1 ? 50 : 90));
		bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		container.addView(banner, bannerParams);
		requestBanner();
	}

	private static int dip(MainActivity activity, int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
	}

	private void requestBanner() {
		DebugClass.Log("Ad banner request: " + network + " " + key + " " + space);
		handler.postDelayed(refresh, refreshSeconds * 1000L);
	}

	/**
	 * Stops asking for banners while the screen is in the background.
	 */
	public void pauseAds() {
		running = false;
		handler.removeCallbacks(refresh);
	}

	/**
	 * Asks for banners again when the screen comes back.
	 */
	public void resumeAds() {
		if (!running && container.getParent() != null) {
			running = true;
			requestBanner();
		}
	}

	/**
	 * Stops the banners for good and takes the container out of the view.
	 */
	public void stop() {
		pauseAds();
		if (container.getParent() != null) ((ViewGroup) container.getParent()).removeView(container);
	}
}

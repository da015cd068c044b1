package com.minevel.Views;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;

import java.util.HashSet;

/**
 * The app's loading indicators: the modal LoadingHud, a progress dialog for downloads, and a small
 * spinner in the corner of the current screen while spinner requests run. Callable from any
 * thread: the work is posted to the UI thread, in call order.
 */
public class HudManager {

	private static HudManager instance = null;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private boolean hudShown = false;
	private ProgressDialog progressHud = null;
	private final HashSet<Integer> spinnerIds = new HashSet<Integer>();
	private ProgressBar spinner = null;

	/**
	 * The shared manager.
	 */
	public static synchronized HudManager getInstance() {
		if (instance == null) instance = new HudManager();
		return instance;
	}

	/**
	 * Shows the LoadingHud with the default text.
	 */
	public void showHud() {
		showHud(null);
	}

	/**
	 * Shows the LoadingHud with this (localized) text, unless a hud is already up.
	 */
	public void showHud(final String text) {
		uiHandler.post(new Runnable() {
			public void run() {
				if (hudShown || progressHud != null || GlobalSettings.fragmentManager == null) return;
				hudShown = true;
				LoadingHud.getInstance(text).show(GlobalSettings.fragmentManager, "loadinghud");
			}
		});
	}

	/**
	 * Hides the LoadingHud or the progress dialog, whichever is up.
	 */
	public void hideHud() {
		uiHandler.post(new Runnable() {
			public void run() {
				if (hudShown) {
					hudShown = false;
					LoadingHud.getInstance().dismiss(); GlobalSettings.fragmentManager.executePendingTransactions();
				}
				if (progressHud != null) {
					progressHud.dismiss();
					progressHud = null;
				}
			}
		});
	}

	/**
	 * Shows a progress dialog (0 to 100) over this activity; updateProgress moves it, hideHud closes it.
	 */
	public void showProgressHud(final MainActivity activity) {
		uiHandler.post(new Runnable() {
			public void run() {
				if (progressHud != null) return;
				progressHud = new ProgressDialog(activity);
				progressHud.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressHud.setMax(100);
				progressHud.setCancelable(false);
				progressHud.show();
			}
		});
	}

	/**
	 * Sets the progress dialog to this percentage.
	 */
	public void updateProgress(final int percent) {
		uiHandler.post(new Runnable() {
			public void run() {
				if (progressHud != null) progressHud.setProgress(percent);
			}
		});
	}

	/**
	 * Starts the spinner for this request id; it shows while any id is running.
	 */
	public void showSpinner(final int id) {
		uiHandler.post(new Runnable() {
			public void run() {
				spinnerIds.add(id);
				if (spinner != null || GlobalSettings.currentView == null) return;
				MainActivity activity = GlobalSettings.currentView.parentActivity;
				spinner = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
				((FrameLayout) activity.findViewById(android.R.id.content)).addView(spinner,
						new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
			}
		});
	}

	/**
	 * Ends the spinner for this request id; the spinner goes once no id is left.
	 */
	public void hideSpinner(final int id) {
		uiHandler.post(new Runnable() {
			public void run() {
				spinnerIds.remove(id);
				if (spinnerIds.isEmpty() && spinner != null) {
					((ViewGroup) spinner.getParent()).removeView(spinner);
					spinner = null;
				}
			}
		});
	}
}

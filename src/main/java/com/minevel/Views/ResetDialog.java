/*
 * Wraps the reset question in a shared dialog fragment; only its Yes button acts, clearing stored
 * settings, starting the launcher activity and then finishing the current activity and calling its
 * clearStack.
 */
package com.minevel.Views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.BaseActivity;
import com.minevel.Utilities.DebugClass;

/**
 * Test mode's menu-key dialog: resets the app, clearing its stored settings and starting it again
 * from its launcher.
 */
public class ResetDialog extends DialogFragment {

	/**
	 * Created by the first getInstance call and reused by every later one.
	 */
	private static ResetDialog instance = null;

	/**
	 * The shared dialog.
	 */
	public static ResetDialog getInstance() {
		if (instance == null) instance = new ResetDialog();
		return instance;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(GenericViewController.localizedString("Reset the application?"))
				.setPositiveButton(GenericViewController.localizedString("Yes"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DebugClass.Log("Resetting the application");
						// Cleared before the relaunch, so the freshly started activity finds none
						// of the old settings.
						ACoreServices.clearSharedPreferences();
						BaseActivity activity = (BaseActivity) getActivity();
						Intent start = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
						// CLEAR_TOP removes any activities above an existing launcher activity
						// instead of stacking a second copy on top.
						start.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(start);
						activity.finish();
						activity.clearStack();
					}
				})
				.setNegativeButton(GenericViewController.localizedString("No"), null)
				.create();
	}
}

package com.minevel.Views;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.MapViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.xActionManager;

import java.util.HashMap;

/**
 * Shared dialog asking for a search text. For a map it searches that place on the map; otherwise
 * it posts the given xAction with the text under "q", and the reply's actions run on the view
 * named by the xAction's "avi".
 */
public class SearchDialog extends DialogFragment {

	private static SearchDialog instance = null;
	private static MapViewController mapVC;
	private static HashMap<String, Object> xAction;

	/**
	 * Retrieves the dialog for a place search on a map
	 *
	 * @param mMapVC the map that shows the place found
	 */
	public static SearchDialog getInstance(MapViewController mMapVC) {
		if (instance == null) instance = new SearchDialog();
		mapVC = mMapVC;
		xAction = null;
		return instance;
	}

	/**
	 * Retrieves the dialog for a server search
	 *
	 * @param mXAction the xAction ("act" search or advsearch, "avi", "xmlname") to post with the text
	 */
	public static SearchDialog getInstance(HashMap<String, Object> mXAction) {
		if (instance == null) instance = new SearchDialog();
		xAction = mXAction;
		mapVC = null;
		return instance;
	}

	/**
	 * Overridden method from dialogfragment
	 */
	@TargetApi(11)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT < 11)
			builder = new AlertDialog.Builder(getActivity());
		else
			builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);

		final EditText input = new EditText(getActivity());
		input.setSingleLine();
		builder.setTitle(GenericViewController.localizedString("Search"));
		builder.setView(input);
		builder.setNegativeButton(GenericViewController.localizedString("Cancel"), null);
		builder.setPositiveButton(GenericViewController.localizedString("Search"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				search(input.getText().toString());
			}
		});
		return builder.create();
	}

	private static void search(String text) {
		DebugClass.Log("Search for: " + text);
		if (mapVC != null) {
			mapVC.locsearch(text);
		} else if (xAction != null) {
			xAction.put("q", text);
			GenericViewController target = GlobalSettings.activeViews.get(String.valueOf(xAction.get("avi")));
			xActionManager.getInstance().postXActionWithData(xAction, target != null ? target : GlobalSettings.currentView);
		}
	}
}

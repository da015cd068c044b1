/*
 * Shows one shared spinner dialog with a localized message that the user cannot dismiss.
 * getInstance(String) creates the fragment once and replaces its arguments on every call, so the
 * text has to be passed before show. onCreateDialog reads the text back from those arguments. The
 * no-argument getInstance returns the same fragment, or null if none was ever created.
 */
package com.minevel.Views;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.Utilities.UtilitiesClass;

public class LoadingHud extends DialogFragment{

	private static LoadingHud instance = null; 
	
	/**
	 * Retrieves an instance of the common dialog for Loading Huds
	 *
	 * @param loadingText the text displayed while the Loading Hud is present
	 */
	public static LoadingHud getInstance(String loadingText) 
	{
		if (instance == null)
		{
			instance = new LoadingHud();
		}
		
	    Bundle bundle = new Bundle();
			
		// A null text falls back to the Loading key, and either way the string goes through
		// localization.
		bundle.putString("loadingText", GenericViewController.localizedString(loadingText == null ? "Loading" : loadingText));
			
		instance.setArguments(bundle);
		
		return instance;
	}
	
	public static LoadingHud getInstance() 
	{
		return instance;
	}
	

	/**
	 * Overridden method from dialogfragment
	 */
	@TargetApi(11)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		ProgressDialog progress;
		
		if (Build.VERSION.SDK_INT < 11)
			progress = new ProgressDialog(getActivity());
		else
			progress = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_DARK); 
		
		progress.setTitle("");
		progress.setMessage(getArguments().getString("loadingText"));
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
		progress.setOnKeyListener(new DialogInterface.OnKeyListener() { 

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true for the back key consumes it. Together with setCancelable(false),
				// this leaves only code able to dismiss the dialog.
				return keyCode == KeyEvent.KEYCODE_BACK;
			} 
		});

	    
		return progress;

	}
	
	/**
	 * Shows a LoadingHud
	 *
	 * @param manager the FragmentManager
	 * @param tag the fragment tag
	 *
	 */
	@Override
	public void show(FragmentManager manager, String tag) 
	{
		super.show(manager, tag);
		
		// The dialog may not exist yet right after show, because the fragment transaction runs
		// later; in that case the font is left unchanged.
		if (this.getDialog () != null)
		{
			TextView textView = (TextView) this.getDialog ().findViewById(android.R.id.message);
			textView.setTypeface (UtilitiesClass.fontNamed("default"));
		}
	}
}

/*
 * Shows one shared dialog that lists menu options as buttons. getInstance stores the options and
 * the current view in static fields. onCreateDialog hands the options to the adapter, and the
 * adapter's click handler reads the current view when it performs an action, so the values from
 * the last call are the ones used.
 */
package com.minevel.Views;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuDialog extends DialogFragment{
	
	private static MenuDialog instance = null; 
	/**
	 * Package-visible so that the adapter's click handler can pass it to the action manager.
	 */
	static GenericViewController currentView;
	static ArrayList<HashMap<String,Object>> menuOptions;
	
	/**
	 * Retrieves an instance of the common dialog for Menu
	 *
	 * @param mMenuOptions the list of options present in the menu
	 * @param mCurrentView the currentView
	 */
	public static MenuDialog getInstance(ArrayList<HashMap<String,Object>> mMenuOptions, GenericViewController mCurrentView) 
	{
		if (instance == null)
		{
			instance = new MenuDialog();
		}
		
		menuOptions = mMenuOptions;
		currentView = mCurrentView;
		
		return instance;
	}
		
	/**
	 * Overridden method from dialogfragment
	 */
	@TargetApi(11)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		android.app.AlertDialog.Builder builder;
		
		if (Build.VERSION.SDK_INT < 11)
			builder = new AlertDialog.Builder(getActivity());
		else
			builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK); 
 
	    
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    
	    View alertView;
	    
	    alertView = inflater.inflate(R.layout.menudialog, null);
	    	
	    ListView listView = (ListView)alertView.findViewById(R.id.listView);
	    // Sets the spacing between option buttons, in pixels.
	    listView.setDividerHeight(10);
	    
	    // The adapter receives this fragment so that a click can dismiss the dialog before the
	    // action runs.
	    MenuDialogAdapter adaptor = new MenuDialogAdapter(getActivity(), this, menuOptions);
	    listView.setAdapter(adaptor);
	    
	    builder.setView(alertView);
	    return builder.create();
	}
}

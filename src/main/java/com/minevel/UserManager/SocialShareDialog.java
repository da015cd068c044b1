/*
 * Shows a dialog listing one share button per registered adapter, plus a close button. getInstance
 * keeps one fragment and stores the item to share in a static field, and onCreateDialog hands that
 * item to the list adapter. The item must therefore be set through getInstance before the dialog
 * is shown.
 */
package com.minevel.UserManager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import com.minevel.Dolphin.R;
import com.minevel.ViewsCustomFont.ButtonCustomFont;

import java.util.HashMap;

public class SocialShareDialog extends DialogFragment {

	// ------------- singleton stuff -----------------------------------------
	private static SocialShareDialog instance = null;

	public static SocialShareDialog getInstance(HashMap<String, Object> mShareItem)
	{
		if (SocialShareDialog.instance == null)
		{
			SocialShareDialog.instance = new SocialShareDialog();
		}
		
		SocialShareDialog.shareItem = mShareItem;

		return SocialShareDialog.instance;
	}
	
	
	/**
	 * Because this field is static, the item from the most recent getInstance call is the one
	 * every later dialog creation uses.
	 */
	static HashMap<String, Object> shareItem ; 
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		

		AlertDialog.Builder builder;
		
		 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		 {
			 builder = new AlertDialog.Builder(getActivity());
		 }
		 else
		 {

			 builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_DARK);
		 }
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View alertView = inflater.inflate(R.layout.socialsharedialog, null);

		ListView listView = (ListView) alertView.findViewById(R.id.listView);
		listView.setDividerHeight(10);
		// The list adapter receives this fragment so a button can dismiss it, and the share item
		// so the chosen provider can be written into it.
		SocialShareDialogAdapter adaptor = new SocialShareDialogAdapter(getActivity(),this,shareItem);
		listView.setAdapter(adaptor);

		ButtonCustomFont closeButton = (ButtonCustomFont) alertView.findViewById(R.id.CloseButton);
		closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Closing without a choice leaves the share unsent, and any error from dismiss is
				// ignored.
				try {
					SocialShareDialog.this.dismiss();
				} catch (Exception e) {
				}
				
			}
		});
		builder.setView(alertView);

		return builder.create();

	}


}

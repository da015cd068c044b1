/*
 * Shows one shared dialog with three buttons: one launches a system image picker, one launches the
 * camera, and one just closes. getInstance keeps a single fragment and stores the Activity it was
 * last called with in a static field. The click handlers read that field later, so results go to
 * the Activity passed most recently, which need not be the one hosting the dialog. Each handler
 * dismisses the dialog before starting its activity.
 */
package com.minevel.Views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.minevel.Dolphin.R;
import com.minevel.ViewsCustomFont.ButtonCustomFont;

public class ImagePickerDialog extends DialogFragment{

	/**
	 * Created once and then reused, so every caller shares the same fragment object.
	 */
	private static ImagePickerDialog instance = null; 
	private static Activity activity;
	
	/**
	 * Retrieves an instance of the common dialog for picking an image
	 *
	 * @param mActivity the Activity for references
	 */
	public static ImagePickerDialog getInstance(Activity mActivity) 
	{
		if (instance == null)
		{
			instance = new ImagePickerDialog();
		}
		
		activity = mActivity;
		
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
		
		// API levels below 11 get the plain builder; 11 and up get the dark Holo theme.
		if (Build.VERSION.SDK_INT < 11)
			builder = new AlertDialog.Builder(getActivity());
		else
			builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK); 
 
	    
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	      
	    View alertView = inflater.inflate(R.layout.imagepickerdialog, null);
	    
	    ButtonCustomFont loadImage = (ButtonCustomFont)alertView.findViewById(R.id.loadImage);
	    ButtonCustomFont takeImage = (ButtonCustomFont)alertView.findViewById(R.id.takeImage);
	    ButtonCustomFont closeButton = (ButtonCustomFont)alertView.findViewById(R.id.CloseButton);
	    
	    loadImage.setOnClickListener(new View.OnClickListener() {   
   	       	@Override
			public void onClick(View v) {
   	       		// An exception from dismiss is ignored so that the intent below is still sent.
   	       		try
   	       		{
   	       			dismiss();
   	       		}
   	       		catch (Exception e) {}
   	       		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
   	       		photoPickerIntent.setType("image/*");
   	       		photoPickerIntent.putExtra("return-data", true);
   	       		// The Activity's onActivityResult receives 2 for a picked image and 3 for the
   	       		// camera, so it can tell the two results apart.
   	       		activity.startActivityForResult(photoPickerIntent, 2);
   	       	} 
   	    });
	    
	    takeImage.setOnClickListener(new View.OnClickListener() {   
  	       	@Override
			public void onClick(View v) {
  	       		try
  	       		{
  	       			dismiss();
  	       		}
  	       		catch (Exception e) {}
  	       		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
  	       		cameraIntent.putExtra("return-data", true);
  	       		activity.startActivityForResult(cameraIntent, 3);
  	       	} 
  	    });
	    
	    closeButton.setOnClickListener(new View.OnClickListener() {   
    	       	@Override
				public void onClick(View v) {
    	       		try
    	       		{
    	       			dismiss();
    	       		}
    	       		catch (Exception e) {}
    	       	} 
    	    });
	    
    	    builder.setView(alertView);
	    return builder.create();

	}
	
}

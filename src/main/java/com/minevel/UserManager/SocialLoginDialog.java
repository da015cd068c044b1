/*
 * Builds a dark, translucent login dialog with one tappable row per registered login adapter, each
 * row showing that adapter's image and login text. getInstance hands out one shared fragment.
 * onCreateDialog reads the adapter list from the global user manager each time the dialog is
 * created, so the rows follow whatever adapters are registered at that moment. Releasing a touch
 * on a row starts that adapter's login and closes the dialog, while the close button only closes
 * it.
 */
package com.minevel.UserManager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Typeface;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ImageManager;
import com.minevel.ViewsCustomFont.TextViewCustomFont;

public class SocialLoginDialog extends DialogFragment
{
	
	// ------------- singleton stuff -----------------------------------------
	private static SocialLoginDialog instance = null; 
	/**
	 * The fragment is created lazily on first use, and every later caller gets that same object
	 * back.
	 */
	public static SocialLoginDialog getInstance()
	{
		if (SocialLoginDialog.instance == null)
		{
			SocialLoginDialog.instance = new SocialLoginDialog();
		}
		
		return SocialLoginDialog.instance;
	}
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	 {
		 
		 AlertDialog.Builder builder;
		 // On API 11 and later the builder takes the dark Holo theme; older versions lack the
		 // themed builder constructor and use the default theme.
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

	     View alertView = inflater.inflate(R.layout.sociallogindialog, null);
	     RelativeLayout mainLayout = (RelativeLayout) alertView.findViewById(R.id.mainLayout);
	     
	     // layout background stuff
			ShapeDrawable primaryBackground = new ShapeDrawable(new RectShape());
			// An alpha of 240 out of 255 leaves the panel slightly see-through. The corner path
			// effect rounds the rectangle with a radius of 10, and the inset keeps a 10 px
			// transparent margin around it.
			primaryBackground.setAlpha(240);
			primaryBackground.getPaint().setColor(GlobalSettings.mpc);
			primaryBackground.getPaint().setPathEffect(new CornerPathEffect(10));
			InsetDrawable inset_background = new InsetDrawable(primaryBackground,10);
			mainLayout.setBackgroundDrawable(inset_background);
		
		
			LinearLayout buttonsLayout = (LinearLayout) alertView.findViewById(R.id.buttonsLayout);
	     
	     // One row is added per adapter, in list order; an empty list leaves only the close button
	     // inside the panel.
	     int i=0;
	     while (i < GlobalSettings.userManager.adapters.size())
	     {
	     	 final UserManagerAdapter adp = GlobalSettings.userManager.adapters.get(i);
	     	 
	     	 RelativeLayout adaptorLayout = new RelativeLayout(getActivity());
	     	 LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	     	 params.setMargins(10, 10, 10, 10);
	     	 adaptorLayout.setLayoutParams(params);
	     	 
	     	 // Only the last row gets 10 px of bottom padding, which leaves a little space below
	     	 // the final entry. For three adapters, only the row at index 2 matches this test.
	     	 if (GlobalSettings.userManager.adapters.indexOf(adp) == (GlobalSettings.userManager.adapters.size()-1))
	     	 {
	     		 adaptorLayout.setPadding(0,0,0,10);
	     	 }
	     	 
	 		ImageView adaptorImage = new ImageView(getActivity());
	 		// The fixed id lets the text view below use RIGHT_OF to sit after the image. Each row
	 		// is its own RelativeLayout, so the id is resolved within that row only.
	 		adaptorImage.setId(R.id.image);
	 		LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	 		params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	 		adaptorImage.setLayoutParams(params1);
	 		
			// The request passes the adapter's image name, the row and the image view to the image
			// manager.
			ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
			imgreq.url = adp.descriptiveImage();
			imgreq.activity = false;
			imgreq.fadein = false;
			imgreq.contentMode = "aft";
			imgreq.backgroundLayout = adaptorLayout;
			imgreq.imageView = adaptorImage;
			ImageManager.getInstance().getImage(imgreq);
			// The size is set after the request, on the same LayoutParams object. Phones get 60
			// and tablets 90, each scaled by ratioForImages, so a ratio of 1.5 gives 90 px on a
			// phone and 135 px on a tablet.
			if (!GlobalSettings.deviceIsTablet)
			{
				adaptorImage.getLayoutParams().width = (int) (60*GlobalSettings.ratioForImages);
				adaptorImage.getLayoutParams().height = (int) (60*GlobalSettings.ratioForImages);
			}
			else
			{
				adaptorImage.getLayoutParams().width = (int) (90*GlobalSettings.ratioForImages);
				adaptorImage.getLayoutParams().height = (int) (90*GlobalSettings.ratioForImages);
			}
	 		
	 		TextViewCustomFont adaptorText = new TextViewCustomFont(getActivity());
	 		LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	 		params2.addRule(RelativeLayout.CENTER_VERTICAL);
	 		params2.addRule(RelativeLayout.RIGHT_OF,R.id.image);
	 		params2.setMargins(5, 0, 0, 0);
	 		adaptorText.setLayoutParams(params2);
	 		adaptorText.setTextColor(Color.WHITE);
	 		adaptorText.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
	 		adaptorText.setTypeface(Typeface.DEFAULT_BOLD);
	 		// Each row stays on a single line, and long login texts are cut with a trailing
	 		// ellipsis.
	 		adaptorText.setLines(1);
	 		adaptorText.setEllipsize(TextUtils.TruncateAt.END);
	 		adaptorText.setCustomText(adp.loginText());
	     	
	     	adaptorLayout.addView(adaptorImage);
	     	adaptorLayout.addView(adaptorText);

	     	// save text view for later use
	     	adaptorLayout.setTag(adaptorText);
	 		
	     	// The listener returns true for every event, so the row consumes the whole gesture.
	     	// Only the release triggers login, so pressing and holding does nothing until the
	     	// finger lifts. Login starts before dismiss, and adp is the final copy captured for
	     	// this row.
	     	adaptorLayout.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						adp.login();
						// An exception while closing is swallowed, and by then the adapter's login
						// has already been started.
						try {
							SocialLoginDialog.this.dismiss();
						} catch (Exception e) {

						}
						
						break;

					default:
						break;
					}
					return true;
				}
			});
	 		buttonsLayout.addView(adaptorLayout);
	     	i++;
	     }
	     
			final ImageView closeButton = (ImageView) alertView.findViewById(R.id.CloseButton);
			closeButton.setOnTouchListener( new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					
					switch (event.getAction()) {
					// Pressing swaps in the touched image, and releasing restores the normal image
					// before closing. All other events are consumed and ignored.
					case MotionEvent.ACTION_DOWN:
						closeButton.setImageResource(R.drawable.close_touch);
						break;
					case MotionEvent.ACTION_UP:

						closeButton.setImageResource(R.drawable.close_button);
						
						try {
							SocialLoginDialog.this.dismiss();
						} catch (Exception e) {

						}
					default:
						break;
					}
					
					return true;
				}
			});
		     
	     // The inflated view replaces the builder's default content, and no title or buttons are
	     // set on the builder itself.
	     builder.setView(alertView);

	     return builder.create();
	 }
	
}

/*
 * Full-screen activity that plays the video whose address arrives in the "videoLink" intent extra
 * and shows an animated loading image until playback is prepared. All setup happens in onCreate:
 * it inflates the layout, starts the animation, sets the video URI, registers error and prepared
 * listeners, attaches a media controller and starts playback. If setting the URI throws, or the
 * player reports an error, the loading image is hidden and a localized alert appears whose Ok
 * button finishes the activity.
 */
package com.minevel.Utilities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;

public class VideoPlayer extends FragmentActivity{
	
	private VideoView myVideoView;
	private ImageView progressVideo;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      
        // Window features must be requested before setContentView further down, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.videoplayer);


       myVideoView = (VideoView)findViewById(R.id.videoPlayer);
       progressVideo = (ImageView) findViewById(R.id.progressVideo);
       
       progressVideo.setScaleType(ScaleType.CENTER);
       progressVideo.setImageResource(R.drawable.loading);
       // Posting delays the animation start until the view is attached; the instanceof check skips
       // the start when the drawable is not animated.
       progressVideo.post(new Runnable() {
          public void run() {
           if (progressVideo.getDrawable() instanceof AnimationDrawable) {
        	   ((AnimationDrawable) progressVideo.getDrawable()).start();
           }
          }
       });


        try {
            
            // A missing extra yields null, which Uri.parse rejects with an exception, so control
            // reaches the catch block below.
            String videoLink = getIntent().getStringExtra("videoLink");
            myVideoView.setVideoURI(Uri.parse(videoLink));
            
        } catch (Exception e) {
        	
        	progressVideo.setVisibility(View.GONE);
        	AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(this);
        	alertDialog.setTitle(GenericViewController.localizedString("Video Error"));
            alertDialog.setMessage(GenericViewController.localizedString("Could not play video"));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,GenericViewController.localizedString("Ok"), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	  finish();
		        }
            });
   
            alertDialog.show();
            
            // These views are looked up after show(), once the dialog has built them;
            // android.R.id.button1 is the positive Ok button.
            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
            Typeface face = UtilitiesClass.fontNamed("default");
            textView.setTypeface(face);
            
            textView = (TextView) alertDialog.findViewById(android.R.id.button1);
            face = UtilitiesClass.fontNamed("default");
            textView.setTypeface(face);

        }
        
        // Execution continues here after the catch block too, so the listeners and start() below
        // run on both paths.
        myVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

	        	progressVideo.setVisibility(View.GONE);
	            DebugClass.Log("VIDEO ERROR");
	            AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(VideoPlayer.this);
	            alertDialog.setTitle(GenericViewController.localizedString("Video Error"));
	            alertDialog.setMessage(GenericViewController.localizedString("Could not play video"));
	            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,GenericViewController.localizedString("Ok"), new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {
			    	  finish();
			        }
	            });
			
	            alertDialog.show();
	            
	            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
	            Typeface face = UtilitiesClass.fontNamed("default");
	            textView.setTypeface(face);
	            
	            textView = (TextView) alertDialog.findViewById(android.R.id.button1);
	            face = UtilitiesClass.fontNamed("default");
	            textView.setTypeface(face);

				
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own.
				return true;
			}
		});

        myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Once the media is prepared, playback can begin, so the loading image is removed.
				progressVideo.setVisibility(View.GONE);
			}
		});
        
        
        myVideoView.setMediaController(new MediaController(this));
        myVideoView.requestFocus();
        // VideoView defers actual playback until preparation finishes, so start() is safe to call
        // right after setting the URI.
        myVideoView.start();
		
		
	}
}

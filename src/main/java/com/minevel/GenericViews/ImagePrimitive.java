/*
 * Shows an image described by a string-keyed map, with optional background, rounded border,
 * fading, click and swipe actions, a toggled state and finger dragging with snapping. After the
 * map constructor, initialize reads flags from the map, attaches listeners, sets toggled from
 * stored favourites and usually calls replaceImage. replaceImage picks colours and an image URL
 * (alternates while toggled) and queues an ImageManager request. relayoutView turns the width,
 * height, x, y and alpha fields into RelativeLayout margins and size, either at once or animated.
 * Dragging writes the view's position back into the map under x/lx (padx/padlx on tablets) and the
 * y keys.
 */
package com.minevel.GenericViews;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.OnSwipeTouchListener;
import com.minevel.Views.ResizeAnimation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ImagePrimitive extends ImageView{
	/**
	 * Supplies the parent activity, avi and the imgsToLoad map; onDestroy sets it to null, so no
	 * other method should run after that.
	 */
	private WidgetViewController wvc;
	/**
	 * Held in the units that UtilitiesClass.iPhoneXToAndroid and iPhoneYToAndroid convert to
	 * pixels; relayoutView adds twice borders to each before converting.
	 */
	int height, width;
	int x;
	int y;
	String avi;
	/**
	 * Drag limits in the same units; a maxx or maxy of -1 means UtilitiesClass.getWidth() or
	 * getHeight(); snapd is passed to setDuration of the snap animation.
	 */
	int minx, miny, maxx, maxy, snapd;
	/**
	 * drag decides whether initialize attaches the drag listener, and dragx and dragy choose which
	 * axes follow the finger; initialize reads drag but does not set it.
	 */
	boolean drag, dragx, dragy;
	/**
	 * While true, clicks use the "aa" action, the background uses "abc" and the image uses "ai";
	 * each click flips it.
	 */
	private boolean toggled = false;
	private Paint paintCorner, paintBackground;
	private boolean border = false;
	private int borders = 0;
	private float cr = 0;
	/**
	 * Reused on every draw so onDraw allocates no new rectangle per frame.
	 */
	private RectF rectCorner = null;
	/**
	 * alpha is the target opacity for onDraw and relayoutView; oldalpha is where relayoutView's
	 * fade starts; an alpha of 0 makes the view GONE.
	 */
	float alpha = 1f;
	float oldalpha = 1f;
	/**
	 * Orientation seen at the last image load, so relayoutView reloads only after a change.
	 */
	private boolean currentOrientationIsLandscape;
	
	private HashMap<String, Object> element;
	/**
	 * Raw screen coordinates, which do not shift when the margins move the view, unlike
	 * view-relative getX/getY.
	 */
	private float mLastTouchX;
	private float mLastTouchY;
	boolean scaleVertically=true;

	/**
	 * Only the map constructor sets element, wvc and the paints, which initialize, replaceImage
	 * and onDraw dereference.
	 */
	public ImagePrimitive(Context context){
		super(context);
	}
	
	/**
	 * Only the paint styles are set here; replaceImage fills in the colours.
	 */
	public ImagePrimitive(HashMap<String, Object> element, WidgetViewController wvc){
		super(wvc.parentActivity);
		this.element=element;
		this.avi=GenericViewController.getVarValueString(element, element, "avi",  "");
		this.wvc = wvc;
		this.currentOrientationIsLandscape = GlobalSettings.currentOrientationIsLandscape;
		 paintCorner = new Paint();
		 paintCorner.setStyle(Paint.Style.STROKE);
		 paintCorner.setAntiAlias(true);
		
		 paintBackground = new Paint();
		 paintBackground.setStyle(Paint.Style.FILL);
		 paintBackground.setAntiAlias(true);

	}
	
	@Override
    protected void onDraw(final Canvas canvas)
    {
        // After the first draw only right and bottom change, so the rectangle follows the measured
        // size.
        if (rectCorner == null)
            rectCorner = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
        else{
            rectCorner.right = getMeasuredWidth();
            rectCorner.bottom = getMeasuredHeight();
        }
        // Draws background, image and border in one layer so they fade together; alpha 0.5 gives
        // Math.round(127.5) = 128.
        canvas.saveLayerAlpha(rectCorner, Math.round(alpha * 255f), Canvas.ALL_SAVE_FLAG);
        // A colour of 0 is fully transparent, so the fill is skipped; it is drawn before
        // super.onDraw so the image sits on top.
        if (paintBackground.getColor() != 0) canvas.drawRoundRect(rectCorner, cr,cr, paintBackground);
    	super.onDraw(canvas);
        // The stroke is drawn last so it covers the image edges.
        if (border && paintCorner.getColor() != 0) canvas.drawRoundRect(rectCorner, cr,cr, paintCorner);
    }   
	
	/**
	 * Passing true skips the first replaceImage, leaving the image unloaded until something else
	 * calls it.
	 */
	public void initialize(boolean doNotInitialize){
		// Only the exact string "yes" turns the border on; otherwise borders stays 0.
		border = GenericViewController.getVarValueString(element, element, "border", "no").equals("yes");
		if (border){
	    	borders=GenericViewController.getVarValueInteger(element, element, "borders", 1);
		}    	
    	cr = GenericViewController.getVarValueInteger(element, element, "cr", 0);

		// This if governs only setOnClickListener; the drag and swipe setup below runs whether or
		// not "a" exists.
		if (GenericViewController.getVarValueString(element, element, "a", null)!=null)
			this.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The action runs before toggle, so the next click takes the other branch;
					// toggle runs even when neither action exists.
					if (toggled && element.get("aa") != null) {
						Action touchAction = new ActionManager().alternativeActionFromDictionaryWithPrefix(element, "a");
						new ActionManager().performAction(touchAction, wvc);
					} else if(element.get("a") != null) {
						Action touchAction = new ActionManager().actionFromDictionary(element);
						new ActionManager().performAction(touchAction, wvc);
					}
					toggle();
				}
			});

		    // The listener below returns true for every event, so for a draggable view the click
		    // listener above never fires.
		    if (drag) {
		    	this.setOnTouchListener(new OnTouchListener() { 

		            public boolean onTouch(View view, MotionEvent event) {
		                // The cast needs a RelativeLayout parent, since the margins position the
		                // view.
		                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();                 
		                // ACTION_MASK removes the pointer index bits so multi-touch codes match
		                // these cases.
		                switch(event.getAction() & MotionEvent.ACTION_MASK){
             
		                case MotionEvent.ACTION_DOWN: {
		                	// Sends touchState false when a drag starts; ACTION_UP (or
		                	// ACTION_CANCEL) sends true again.
		                	LocalBroadcastManager.getInstance(wvc.parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false));
		                	// Remember where we started
		                	mLastTouchX = event.getRawX();
		                	mLastTouchY = event.getRawY();		                	
		                    break;
		                    
		                }                   
		                
		                case MotionEvent.ACTION_CANCEL:
		                case MotionEvent.ACTION_UP: {
		                	LocalBroadcastManager.getInstance(wvc.parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true));
		                	// Landscape uses snaplx and snaply; both lists are sorted ascending
		                	// before the search for the nearest value.
		                	final ArrayList <Integer> snapx=GenericViewController.getVarArrayInteger(element, element, GlobalSettings.currentOrientationIsLandscape ? "snaplx" : "snapx", null);
		                	if (snapx!=null) Collections.sort(snapx);
		                    final ArrayList <Integer> snapy=GenericViewController.getVarArrayInteger(element, element, GlobalSettings.currentOrientationIsLandscape ? "snaply" : "snapy", null);
		                    if (snapy!=null) Collections.sort(snapy);
		                    
		                    if (snapx!=null) {
		                    	// With several values the strict > keeps the earlier value on a
		                    	// tie: x = 55 over [0, 50, 100] gives 50, but x = 50 over [0, 100]
		                    	// stays at 0.
		                    	if (snapx.size()!=1){
		                    		int closest=snapx.get(0);
		                    		// The pixel margin is turned back into element units before
		                    		// comparing with the snap values.
		                    		x = UtilitiesClass.androidXToiPhone(params.leftMargin);
		                    		for(int value:snapx) {
		                    			if (Math.abs(x-closest)>Math.abs(value-x))
		                    				closest=value;
		                    		}
		                    		x=closest;
		                    		// The same value goes under both the portrait and the
		                    		// landscape key.
		                    		element.put(GlobalSettings.deviceIsTablet?"padx":"x", x);
		                        	element.put(GlobalSettings.deviceIsTablet?"padlx":"lx", x);
		                    	} else {
		                    		// A single value is used directly, wherever the view was
		                    		// dropped.
		                    		x=snapx.get(0);
		                    		element.put(GlobalSettings.deviceIsTablet?"padx":"x", x);
		                        	element.put(GlobalSettings.deviceIsTablet?"padlx":"lx", x);
		                    	}
		                    }
		                    
		                    if (snapy!=null) {
		                    	if (snapy.size()!=1){
		                    		int closest=snapy.get(0);
		                    		y = UtilitiesClass.androidYToiPhone(params.topMargin, scaleVertically);
		                    		for(int value:snapy) {
		                    			if (Math.abs(y-closest)>Math.abs(value-y))
		                    				closest=value;
		                    		}
		                    		y=closest;
		                    		element.put(GlobalSettings.deviceIsTablet?"pady":"y", y);
		                        	element.put(GlobalSettings.deviceIsTablet?"padly":"ly", y);
		                    	} else {
		                    		y=snapy.get(0);
		                    		element.put(GlobalSettings.deviceIsTablet?"pady":"y", y);
		                        	element.put(GlobalSettings.deviceIsTablet?"padly":"ly", y);
		                    	}
		                    }
		                    
		                    // Animates the margins from where the finger left them to the snapped
		                    // x and y over snapd.
		                    if (snapx!=null || snapy!=null) {	/* animate to the snapped position */
		                    ResizeAnimation ra = new ResizeAnimation(ImagePrimitive.this,  params.leftMargin, params.topMargin, UtilitiesClass.iPhoneXToAndroid(x), UtilitiesClass.iPhoneYToAndroid(y,scaleVertically));
		                    ra.setDuration(snapd);
		                    startAnimation(ra);
		                   }
		                	// Remember where we ended
		                	mLastTouchX = event.getRawX();
		                	mLastTouchY = event.getRawY();		                	
		                    break;
		                }                   

		                
		                // These locals hide the x and y fields, which ACTION_MOVE leaves alone.
		                case MotionEvent.ACTION_MOVE: {

		                    final float x = event.getRawX();
		                    final float y = event.getRawY();

		                    final int dx = (int) (x - mLastTouchX);
		                    final int dy = (int) (y - mLastTouchY);

		                    if (dragx==true) {
		                    	params.leftMargin +=dx;
		                    	// A step that leaves the bounds is undone, not clamped: with a
		                    	// lower bound of 0, margin 3 and dx -5 the result -2 is rejected
		                    	// and the margin stays 3.
		                    	if (params.leftMargin < UtilitiesClass.iPhoneXToAndroid(minx) || params.leftMargin > UtilitiesClass.iPhoneXToAndroid(maxx!=-1?maxx:UtilitiesClass.getWidth())) params.leftMargin -=dx;
		                    	// Keeps the map in step with the view so a later relayout or snap
		                    	// starts from here.
		                    	element.put(GlobalSettings.deviceIsTablet?"padx":"x", UtilitiesClass.androidXToiPhone(params.leftMargin));
			                	element.put(GlobalSettings.deviceIsTablet?"padlx":"lx", UtilitiesClass.androidXToiPhone(params.leftMargin));
		                    }
		                    if (dragy==true) {
		                    	params.topMargin +=dy;
		                    	if (params.topMargin < UtilitiesClass.iPhoneYToAndroid(miny,scaleVertically) || params.topMargin > UtilitiesClass.iPhoneYToAndroid(maxy!=-1?maxy:UtilitiesClass.getHeight(),scaleVertically)) params.topMargin -=dy;
		                    	element.put(GlobalSettings.deviceIsTablet?"pady":"y", UtilitiesClass.androidYToiPhone(params.topMargin, scaleVertically));
			                	element.put(GlobalSettings.deviceIsTablet?"padly":"ly", UtilitiesClass.androidYToiPhone(params.topMargin, scaleVertically));
		                    }
		                    
		                	// Remember where we are (for dragging)
		                    setLayoutParams(params);
		                    mLastTouchX = x;
		                    mLastTouchY = y;
		                    break;
		                } 
		                }                       

		            return true; 
		            }
		    	});
		    } else {
		    	// Swiping is offered only to views that cannot be dragged; each direction runs the
		    	// action built from its own prefix.
		    	if (GenericViewController.getVarValueString(element, element, "swipe", "no").equals("yes")) {
		    		this.setOnTouchListener(new OnSwipeTouchListener(wvc.parentActivity) {
		    			public boolean onSwipeLeft() {
		    				Action swipeAction = new ActionManager().alternativeActionFromDictionaryWithPrefix(element, "swl");
		    				new ActionManager().performAction(swipeAction, wvc);
		    				return true;
		    			}
		    			public boolean onSwipeRight() {
		    				Action swipeAction = new ActionManager().alternativeActionFromDictionaryWithPrefix(element, "swr");
		    				new ActionManager().performAction(swipeAction, wvc);
		    				return true;
		    			}
		    			public boolean onSwipeTop() {
		    				Action swipeAction = new ActionManager().alternativeActionFromDictionaryWithPrefix(element, "swt");
		    				new ActionManager().performAction(swipeAction, wvc);
		    				return true;
		    			}
		    			public boolean onSwipeBottom() {
		    				Action swipeAction = new ActionManager().alternativeActionFromDictionaryWithPrefix(element, "swb");
		    				new ActionManager().performAction(swipeAction, wvc);
		    				return true;
		    			}

		    		});
		    	}
		    }
		// Favourites are read from the shared-preferences list "appc_favs" plus afavcat. A match
		// on "itm" sets toggled when the "appc_favs_key" values match or the stored entry has no
		// key; nothing here sets it back to false.
		if (element.get("afavcat")!=null) {
			String listName="appc_favs"+GenericViewController.getString(element,"afavcat");
			ArrayList<HashMap<String,Object>> favs=(ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(listName, new ArrayList<HashMap<String, Object>>());
			for (int i=0; i<favs.size();i++){
				HashMap<String, Object> fv=favs.get(i);
				if (fv.get("itm")!=null && element.get("afavitm")!=null && GenericViewController.getString(fv, "itm").equals(GenericViewController.getString(element,"afavitm"))) {
					if ((fv.get("appc_favs_key")!=null && element.get("afavkey")!=null && GenericViewController.getString(fv, "appc_favs_key").equals(GenericViewController.getString(element,"afavkey"))) || fv.get("appc_favs_key")==null)
						toggled=true;
				}

			}
		}
		
		
		if (!doNotInitialize) {
			replaceImage();
		}
	}

	/**
	 * Runs on the UI thread because it changes layout params and starts animations, so any thread
	 * may call it.
	 */
	@TargetApi(11)
	public void relayoutView(final int duration){wvc.parentActivity.runOnUiThread(new Runnable(){
		public void run(){
    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
    		width += borders * 2;
    		height += borders * 2;
    		// replaceImage reads the image through getVarValueStringLandscape, so a new
    		// orientation may need a different image.
    		if (currentOrientationIsLandscape != GlobalSettings.currentOrientationIsLandscape) {
    			currentOrientationIsLandscape = GlobalSettings.currentOrientationIsLandscape;
	    		replaceImage();
    		}
    		// A duration of 0 sets size and margins at once, with a zero-length alpha animation
    		// from oldalpha to alpha.
    		if (duration==0) {
    			params.width = UtilitiesClass.iPhoneXToAndroid(width);
    			params.height = UtilitiesClass.iPhoneYToAndroid(height, scaleVertically);
    			params.leftMargin = UtilitiesClass.iPhoneXToAndroid(x);
    			params.topMargin = UtilitiesClass.iPhoneYToAndroid(y, scaleVertically);

    			setLayoutParams(params);
    			final AlphaAnimation aa=new AlphaAnimation(oldalpha, alpha);
    			aa.setDuration(0);
    			startAnimation(aa);
    		} else {
    			// Otherwise size, margins and opacity change together at a linear rate over the
    			// given duration.
    			AnimationSet anims=new AnimationSet(true);
    			anims.setInterpolator(new LinearInterpolator());
    			final ResizeAnimation ra = new ResizeAnimation(ImagePrimitive.this,  params.width, params.height, UtilitiesClass.iPhoneXToAndroid(width), UtilitiesClass.iPhoneYToAndroid(height, scaleVertically),  params.leftMargin, params.topMargin, UtilitiesClass.iPhoneXToAndroid(x), UtilitiesClass.iPhoneYToAndroid(y, scaleVertically));
    			final AlphaAnimation aa=new AlphaAnimation(oldalpha, alpha);
    			anims.addAnimation(ra);
    			anims.addAnimation(aa);
        		anims.setDuration(duration);
        		startAnimation(anims);
    		}
    		
          // A GONE view is neither drawn nor touched; any other alpha makes it visible again and
          // clickable only while "td" is "no".
          if (alpha==0) setVisibility(View.GONE);   				// ensure that we don't try to draw / respond to events for invisible controller
          else {
        	  setVisibility(View.VISIBLE);
        	  if (GenericViewController.getVarValueString(element, element, "td", "no").equals("no")) setClickable(true);
        	  else setClickable(false);
          }
         
    		
		}
});
	}

	
	
	public void replaceImage() {
		// Falls back to "transparent" when "bc" is missing; "abc" wins only while toggled and
		// present.
		String bc=toggled && element.get("abc")!=null ? GenericViewController.getString(element, "abc"):GenericViewController.getVarValueString(element, element, "bc", "transparent");
		// Without a border the stroke takes the background colour, though onDraw then draws no
		// stroke.
		if (border) {
			paintCorner.setStrokeWidth(borders);
			paintCorner.setColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(element, element, "borderc", "000000")));
		} else {
			paintCorner.setColor(UtilitiesClass.getColorFromString(bc));
		}
		
		paintBackground.setColor(UtilitiesClass.getColorFromString(bc));
		// When toggled, a missing "ai" falls back to "i".
		String selectedImage = toggled ?
				GenericViewController.getVarValueStringLandscape(element, element, "ai", GenericViewController.getVarValueStringLandscape(element, element, "i", null)):
					GenericViewController.getVarValueStringLandscape(element, element, "i", null);
		ImageManager.ImageRequest imgreq;
		if (selectedImage != null) {
			// The tag holds the URL of the last requested image, so repeat calls with the same URL
			// start no new load.
			if (getTag()==null || (getTag() != null && !((String)getTag()).equals(selectedImage))) {
				imgreq = new ImageManager.ImageRequest();
				imgreq.aviOfView=wvc.avi;
				// A size is sent only when both width and height are known; otherwise the request
				// carries none.
				if(width != 0 && height != 0){
					imgreq.width=UtilitiesClass.iPhoneXToAndroid(width);
					imgreq.height=UtilitiesClass.iPhoneYToAndroid(height, scaleVertically);
				}
				imgreq.url = selectedImage;
				imgreq.radius = GenericViewController.getVarValueInteger(element, element, "cr", 0);
				imgreq.imageView=this;
				// Cap values are used only when both ilc and itc are nonzero; otherwise the
				// content mode "icm" applies, with "stf" as the default.
				if (GenericViewController.getVarValueInteger(element, element, "ilc", 0)!=0 && GenericViewController.getVarValueInteger(element, element, "itc", 0)!=0) {
					imgreq.leftCap=GenericViewController.getVarValueInteger(element, element, "ilc", 0);
					imgreq.topCap=GenericViewController.getVarValueInteger(element, element, "itc", 0);			
				}
				else imgreq.contentMode=GenericViewController.getVarValueString(element, element, "icm", "stf");
				
				// Recorded in the controller's imgsToLoad, keyed by this view, before the load
				// starts.
				wvc.imgsToLoad.put(imgreq.imageView, imgreq);
				ImageManager.getInstance().getImage(imgreq);
	
				// Set as soon as the load is requested, before the image arrives.
				setTag(selectedImage);
			}			
		} else {
			// With no URL, background, bitmap and tag are all cleared, so the next URL loads
			// afresh.
			if (getBackground()!=null) {
				getBackground().setCallback(null);
				setBackgroundDrawable(null);
			}
			setImageBitmap(null);
			setTag(null);    	
		}
    	// clickable only while visible and "td" is "no"
    	if (alpha!=0 && GenericViewController.getVarValueString(element, element, "td", "no").equals("no")) setClickable(true);
    	else setClickable(false);

    	// postInvalidate works from any thread and redraws with the new paint colours.
    	this.postInvalidate();
	}
	
	/**
	 * @return int - height of content
	 */
	public int contentHeight(){
		return height;
	}
		
	/**
	 * Colours and image are refreshed only when both "i" and "ai" exist; otherwise only the flag
	 * changes until the next replaceImage.
	 */
	public void toggle(){
		toggled=!toggled;
		if (element.get("i")!=null && element.get("ai")!=null) {
			replaceImage();
		}
	}
	
	/**
	 * Clearing the tag makes the next replaceImage request the image again, even if the URL is the
	 * same.
	 */
	public void recycleImages() {

		if (getBackground()!=null) {
			getBackground().setCallback(null);
			setBackgroundDrawable(null);
		}
		setImageBitmap(null);
		setTag(null);    	
	}
	
	/**
	 * Unlike recycleImages, this keeps the tag and drops the controller reference.
	 */
	public void onDestroy(){
		if(getBackground()!=null){
			getBackground().setCallback(null);
			setBackgroundDrawable(null);
		}

		setImageBitmap(null);
		wvc = null;
	}
}

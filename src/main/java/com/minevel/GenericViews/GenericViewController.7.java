package com.minevel.GenericViews;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.SecuredStorage;
import com.minevel.DataSources.DataSource;
import com.minevel.DataSources.DataSourceDelegate;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.InternalFileProvider;
import com.minevel.Utilities.MusicService;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.CustomMenu;
import com.minevel.Views.CustomMenuItem;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract public class GenericViewController extends RelativeLayout implements CustomMenu.OnMenuItemSelectedListener, DataSourceDelegate{
		
	public HashMap<String, Object> configs = null;
	public ArrayList<HashMap<String, Object>> elements;
	
	HashMap<String, Object> attachedRequestData = null;

	public boolean isModal = false;
	
	public String navz = "";
	
	public String paramXml;

	public WidgetViewController widgetParent = null;
	public GenericViewController parent;

	public MainActivity parentActivity;

	public int width, height;

	public String avi;

	public int selectedItem = -1;

	boolean ignoreNavigationConfigs = false;

	ArrayList<HashMap<String, Object>> toolBarButtons = null;
	ArrayList<HashMap<String, Object>> navBarButtons = null;
	ArrayList<CustomMenuItem> toolBarMenuItems = null;
	
	public void toggleSwap(String buttonName){
		
			// toolBarMenuItems is indexed in step with toolBarButtons: item i must be the menu
			// entry built from button i.
			if (toolBarButtons != null && toolBarMenuItems != null) {
				for (int i = 0; i < toolBarButtons.size(); i++) {

					HashMap<String, Object> tempButton = toolBarButtons.get(i);
					CustomMenuItem cmi = toolBarMenuItems.get(i);

					if (getVarValueString(tempButton, tempButton, "a", "").equals(buttonName)) {
						
						// Toolbar swap state lives on the menu item. "t2"/"i2" are shown while
						// swapped, and "t"/"i" restore the original.
						if (cmi.getSwapState()) {

							cmi.setCaption(getVarValueLocalizedString(tempButton, tempButton, "t", ""));

							cmi.setImageLink(getVarValueString(tempButton, tempButton, "i", null));

							cmi.removeSwap();

						} else {

							cmi.setCaption(getVarValueLocalizedString(tempButton, tempButton, "t2", ""));

							cmi.setImageLink(getVarValueString(tempButton, tempButton, "i2", null));

							cmi.addSwap();

						}
						
					}
				}
			}
			
			//other buttons types here (right/left/center)
			for (int i = 0; i < navBarButtons.size(); i++) {		
					
					HashMap<String, Object> tempButton = navBarButtons.get(i);
					
					if (getVarValueString(tempButton, tempButton, "a", "").equals(buttonName)) {
					
					// The nav button view is found by its tag, searching the left, then the
					// centre, then the right container.
					int buttonID = getInteger(tempButton, "buttonID");
					
					RelativeLayout button;
					
					if (leftNavigation.findViewWithTag(buttonID) != null) {
						button = (RelativeLayout) leftNavigation.findViewWithTag(buttonID);
					} else if (centerInCenterNavigation.findViewWithTag(buttonID) != null) {
						button = (RelativeLayout) centerInCenterNavigation.findViewWithTag(buttonID);
					} else {
						button = (RelativeLayout) rightNavigation.findViewWithTag(buttonID);
					}

					// Nav bar swap state is kept as the string "swapped" inside the button map
					// itself, so it persists across toggleEQWButton rebuilds.
					if (getVarValueString(tempButton, tempButton, "swapped", "false").equals("false")) {			
						
						if (button.findViewById(android.R.id.icon) != null && tempButton.get("i2") != null) {
							ImageManager.getInstance().getImage(
									new ImageManager.ImageRequest(
											tempButton.get("i2").toString(), 
											 (ImageView) button.findViewById(android.R.id.icon), true));
						}

						if (button.findViewById(android.R.id.text1) != null && tempButton.get("t2") != null) {
							((TextViewCustomFont) button.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("t2").toString()));
						}
						
						tempButton.put("swapped", "true");
						
					} else {

						if (button.findViewById(android.R.id.icon) != null && tempButton.get("i") != null) {
							ImageManager.getInstance().getImage(
									new ImageManager.ImageRequest(
											tempButton.get("i").toString(), 
											(ImageView) button.findViewById(android.R.id.icon), true));
						}

						if (button.findViewById(android.R.id.text1) != null && tempButton.get("t") != null) {
							((TextViewCustomFont) button.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("t").toString()));
						}
						
						tempButton.put("swapped", "false");
					
					}
				}
			}
		
	}
	
	/**
	 * Returns null for any index outside 0..size-1 instead of throwing.
	 */
	public HashMap<String, Object> getElement(int index){
		
		HashMap<String, Object> selectedRow = null;
		
		if (index >= 0 && index <= elements.size()-1){
			selectedRow = elements.get(index);
		}
		return selectedRow;
	}
	
	//subclasses may override this to veto navigation
	public boolean shouldStartNavigation(){
		return true;
	}
	
	public HashMap<String, Object> passData(){
		return null;
	}
	
	boolean locationRequestData = false;
	int locationRequestAccuracy = 2;
	
	RelativeLayout navigationBarLayout;
	LinearLayout leftNavigation;
	LinearLayout rightNavigation;
	LinearLayout centerInCenterNavigation;
	
	TextViewCustomFont navigationBarTitle;
	
	public void setNavigationBarTitle (String navigationBarTitle)
	{
		
		if (this.navigationBarTitle!=null)
			this.navigationBarTitle.setCustomText(navigationBarTitle);
	}
	
	/**
	 * Parameter slots: 0 is the resource, 1 raw "data", 2 a form id, 3 the animation, 4 the
	 * location accuracy (defaults to "1"), and 6 the HUD text, used only when exactly seven
	 * entries are given. navigationType 1 pushes, 2 opens modally, 3 replaces and 4 replaces all;
	 * any other value builds the request but never navigates.
	 */
	public void navigateWithArguments (ArrayList<String> parameters, boolean location, boolean sendSecureKeys, int navigationType)
	{
		//views that require validation may veto the navigation
		if (getVarValueString(configs, configs, "validate", "no").equals("yes")){
			
			if (shouldStartNavigation() == false){return;};
		}
		
		if(parameters.size() == 0)
        {
            DebugClass.Log("No navigation URL given!");
            return;
        }
        else {
            String paramsXml = parameters.get(0);
            
            HashMap<String, Object> data = new HashMap<String, Object>();
            
            if (parameters.size() > 1 && parameters.get(1) != null){
            	data.put("data", parameters.get(1));
            }
            
            // A null or absent form id falls back to the view's own "gid", so the form data of
            // this view is sent unless the caller names another form.
            if (parameters.size() > 2 && parameters.get(2) != null) {
            	data.putAll(UtilitiesClass.dataForForm(parameters.get(2)));
            } else {
                if (configs.get("gid") != null) {
                	data.putAll(UtilitiesClass.dataForForm(getString(configs, "gid")));
                }
            }
            
            //for IML
            if (GlobalSettings.isIML) {
            	data.put("view-width", width);
            	data.put("view-height", height);
            	if (avi != null) {
            		data.put("referrer", avi);
            	}
            }
            
            // The secure bundle is merged last, so its keys overwrite any form field or IML value
            // with the same name.
            if (sendSecureKeys){
            	HashMap<String, Object> secureStorage = SecuredStorage.getSecuredBundle("datastore");
				if  (secureStorage != null) {
					data.putAll(secureStorage);
				}    	
            }
            
            // An empty map becomes null so the request carries no data block at all.
            if (data.size() == 0){
            	data = null;
            }
            
            final NavigatorController nav = new NavigatorController(parentActivity);

			DataSource.DataRequest request = new DataSource.DataRequest();
			request.resource = paramsXml;
			request.data = data;
			request.sendLocation = location;
			request.accuracy = UtilitiesClass.getAccuracy(parameters.size() > 4 && parameters.get(4) != null ? parameters.get(4) : "1");
			request.hudText = parameters.size() == 7 ? parameters.get(6) : "Loading";
			
			nav.animation  = parameters.size() > 3 ? parameters.get(3) : null;
			
            nav.request = request;
            nav.delegate = this;
            
            //without a navigation name of our own, delegate to the nearest ancestor that has one
            if (this.navz.equals(""))
            {
            	// If no ancestor has a navigation name, the delegate stays this view.
            	GenericViewController navzParent = ((GenericViewController)nav.delegate).parent;
	            while (navzParent!=null) {
	            	if (!navzParent.navz.equals("")){
	            		nav.delegate = navzParent;
	            		break;
	            	} else {
	            		navzParent = navzParent.parent;
	            	}
	            }
            }
            
            nav.isModal = isModal;
            
            switch (navigationType) {
				case 1:
					nav.navigate();
					break;
				case 2:
					nav.modal();
					break;
				case 3:
					nav.replace();
					break;
				case 4:
					nav.replaceAll();
					break;
			}

        }
		
	}
	
	public void closeModal(final ArrayList<String> args){ 
		parentActivity.closeModal();
	}
	
	public void alert_(final ArrayList<String> args){
		
		// The dialog is built on the UI thread, so this command can be invoked from any thread.
		GenericViewController.this.parentActivity.runOnUiThread(new Runnable() { 
            
            public void run() {            	

        		AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(GenericViewController.this.parentActivity);
        		
        		alertDialog.setMessage(localizedString(args.get(0)));
        		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, localizedString("Ok"),
        			new DialogInterface.OnClickListener() {
        				
        				public void onClick(DialogInterface dialog, int which) {
        					
        				}
        			});

        		// The message and button views exist only once the dialog is shown, so the
        		// typefaces are set after show().
        		alertDialog.show();
        		
        		((TextView) alertDialog.findViewById(android.R.id.message)).setTypeface(UtilitiesClass.fontNamed("default"));
        		
        		((TextView) alertDialog.findViewById(android.R.id.button1)).setTypeface(UtilitiesClass.fontNamed("default"));
            }
            
		});
	}
	
	public void alertdebug_(final ArrayList<String> args){
		alert_(args);
	}
	
	public void note_(final ArrayList<String> args){
		 // The toast is posted to the UI thread like the alert, and its text is not localized.
		 GenericViewController.this.parentActivity.runOnUiThread(new Runnable() { 
	            
			 	public void run() {            	
		 		 Toast toast = Toast.makeText(GenericViewController.this.parentActivity, args.get(0), Toast.LENGTH_SHORT);
		 		 toast.show();
			 	}
		 });
	}
	
	public void s_d_(final ArrayList<String> args) {
		// Only navigates when a row is selected; selectedItem is -1 when none is.
		if (selectedItem >= 0) {
			p_(args);
		}
	}
	
	public void s_(final ArrayList<String> args) {
		s_d_(args);
	}

	// navigation: push (xml url, animation)
	public void p_(ArrayList<String> args)
	{
		navigateWithArguments(args, false, false, 1);
	}
	public void pl_(ArrayList<String> args)
	{
		navigateWithArguments(args, true, false, 1);
	}
	public void pk_ (ArrayList<String> args)
	{
		navigateWithArguments(args, false, true, 1);
	}
	public void p_a_(ArrayList<String> args)
	{
		// Only the URL is passed on. Slots 1 and 2 are null, so no raw data is sent and the form
		// falls back to the view's "gid". A null fourth slot is added when args has more than one
		// entry, which leaves the animation null.
		ArrayList<String> params = new ArrayList<String>();
		params.add(args.get(0));
		params.add(null);
		params.add(null); 
		if (args.size() > 1)
			params.add(null); 
		navigateWithArguments(params, false, false, 1);
	}
	
	
	public void r_ (final ArrayList<String> args)
	{
		navigateWithArguments(args, false, false, 3);
	}
	public void rl_ (final ArrayList<String> args)
	{
		navigateWithArguments(args, true, false, 3);
	}
	public void rk_ (final ArrayList<String> args)
	{
		navigateWithArguments(args, false, true, 3);
	}
	
	public void ra_ (final ArrayList<String> args)
	{
		navigateWithArguments(args, false, false, 4);
	}
	
	public void ral_ (final ArrayList<String> args)
	{
		navigateWithArguments(args, true, false, 4);
	}
	
	public void m_ (final ArrayList<String> args)
	{
		navigateWithArguments(args, false, false, 2);
	}
	public void ml_ (final ArrayList<String> args)
	{
		navigateWithArguments(args, true, false, 2);
	}
	
	/**
	 * If nothing is loading or playing, the music service is stopped and the process is killed.
	 * While audio is active, only test mode kills the process; otherwise only the notification is
	 * refreshed and playback continues.
	 */
	public void crash (final ArrayList<String> args)
	{		
		
		if (GlobalSettings.mediaController != null && 
			GlobalSettings.mediaController.mState != MusicService.State.Loading && 
			GlobalSettings.mediaController.mState != MusicService.State.Playing) {

			if (GlobalSettings.musicServiceIntent != null) {
				parentActivity.stopService(GlobalSettings.musicServiceIntent);
			}
			android.os.Process.killProcess(android.os.Process.myPid());

		} else if (GlobalSettings.mediaController.mState == MusicService.State.Loading || GlobalSettings.mediaController.mState == MusicService.State.Playing) {
			
			if (GlobalSettings.testMode){
				
				if (GlobalSettings.musicServiceIntent != null) {
					parentActivity.stopService(GlobalSettings.musicServiceIntent);
				}
				android.os.Process.killProcess(android.os.Process.myPid());
				
			} else {
				GlobalSettings.mediaController.updateNotification(GlobalSettings.mediaController.artist, GlobalSettings.mediaController.song,  
						GlobalSettings.mediaController.mState.name());
			}
		}
		
	}
			
	public void refreshWithHud(DataSource.APSHudType hud){
		
		DataSource.DataRequest dataRequest = new DataSource.DataRequest();
		dataRequest.hud = hud;
		dataRequest.resource = paramXml;
		// forceRefresh makes the reload fetch again rather than reuse earlier data.
		dataRequest.forceRefresh = true;
		
		// Attached request data is used as-is. The IML size and referrer keys are added only when
		// none is attached.
		if (attachedRequestData != null) {
			dataRequest.data = attachedRequestData;
		} else if (GlobalSettings.isIML) {
			dataRequest.data = new HashMap<String, Object>();
			dataRequest.data.put("view-width", width);
			dataRequest.data.put("view-height", height);
			
			if (parent != null) {
				// The referrer here is the parent's avi, while navigateWithArguments sends this
				// view's own avi.
				dataRequest.data.put("referrer", parent.avi);
			}
		}  
		
		dataRequest.sendLocation = locationRequestData;
		dataRequest.accuracy = locationRequestAccuracy;
		dataRequest.delegate = this;
		DataSource.getInstance().GetData(dataRequest);
	}
	
	public void refresh (final ArrayList<String> args){
		refreshWithHud(DataSource.APSHudType.kAPSHudTypeRegular);
	}
	
	public void qrefresh (final ArrayList<String> args){
		refreshWithHud(DataSource.APSHudType.kAPSHudTypeNone);
	}
	
	public void pidsaved (final ArrayList<String> args){
		ACoreServices.addToSharedPreferences("pushNotificationsActivated", "true");
	}
	
	public void installsaved (final ArrayList<String> args){
		ACoreServices.addToSharedPreferences("installsaved", "true");
	}
	
	public void url_(final ArrayList<String> args){
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(args.get(0)));
		// Activities started with this flag are cleared when the task is reset, so relaunching the
		// app returns to this app rather than the browser.
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		parentActivity.startActivity(browserIntent);
		
	}
	
	public void surl_(final ArrayList<String> args){
		HashMap<String, Object> viewConfigs = new HashMap<String, Object>();
		viewConfigs.put("title","Profile");
		viewConfigs.put("rtitle","yes");
		viewConfigs.put("show","url");
		// The view's configs are merged after the defaults, so they override title, rtitle and
		// show. "tlv" is set afterwards and is always "yes".
		viewConfigs.putAll(configs);
		viewConfigs.put("tlv","yes");
		
		ArrayList<HashMap<String, Object>> viewElements = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> temp = new HashMap<String, Object>();
		temp.put("url",args.get(0));
		viewElements.add(temp);
		
		ArrayList<HashMap<String, Object>> viewButtons = new ArrayList<HashMap<String, Object>>();
		
		HashMap<String, Object> btn = new HashMap<String, Object>();
		btn.put("a","b");
		btn.put("p","t");
		btn.put("t", localizedString("Back"));
		btn.put("br","yes");
		viewButtons.add(btn);
		

		HashMap<String, Object> btn1 = new HashMap<String, Object>();
		btn1.put("a","f");
		btn1.put("p","t");
		btn1.put("t",localizedString("Forward"));
		btn1.put("br","yes");
		viewButtons.add(btn1);
		

		HashMap<String, Object> btn2 = new HashMap<String, Object>();
		btn2.put("a","r");
		btn2.put("p","t");
		btn2.put("t",localizedString("Reload"));
		btn2.put("br","yes");
		viewButtons.add(btn2);
		
		WebViewController profileView = new WebViewController(parentActivity);
		profileView.configs = viewConfigs;
		profileView.elements = viewElements;
		profileView.buttons = viewButtons;

		// Inside a widget the new view goes onto the widget's own stack. Otherwise it is pushed on
		// the activity with animation "0".
		if (widgetParent != null) {
			widgetParent.push(profileView, avi, this);
		} else {
			profileView.lastAnimation = "0";
			parentActivity.push(profileView);
		}
		
	}
	
	 public void sms_b_ (final ArrayList<String> args)
	 {
		    //number|body
		    String body = args.get(1);
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", args.get(0) != null ? args.get(0) : "", null));
		    if (body != null && body.length() > 0)
		        intent.putExtra("sms_body", body);
		    intent.putExtra("compose_mode", true);
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET); 
		    parentActivity.startActivity(intent);
	 }
	
	    public void sms_ (final ArrayList<String> args)
	    {
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", args.get(0) != null ? args.get(0) : "", null));
	        intent.putExtra("compose_mode", true);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	        parentActivity.startActivity(intent);
	        
	    }
	   
	    public void e_t_b_gid_ (final ArrayList<String> args)
	    {
	        // SEND_MULTIPLE is used because EXTRA_STREAM carries a list of URIs.
	        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
	        intent.setType("text/html");
	        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{args.get(0)});
	        
	        if (args.size() > 1 && args.get(1) != null)
	            intent.putExtra(Intent.EXTRA_SUBJECT, args.get(1));
	        
	        if (args.size() > 2 && args.get(2) != null)
	        	intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(args.get(2)));
	        
	        if (args.size() > 3 && args.get(3) != null)
	        {
	        	//attach the form's images (values marked &A-IMG&)
	        	InternalFileProvider.imgsLocation = GlobalSettings.intFilesDir+"form-"+args.get(3)+"/";
	        	
        		HashMap<String, Object> imgs = UtilitiesClass.dataForFormOriginal(args.get(3));
        		
        		ArrayList<Uri> uris = new ArrayList<Uri>();
        		
        		Iterator<Map.Entry<String, Object>> it = imgs.entrySet().iterator();
        	     while (it.hasNext()) {
        	            Map.Entry<String, Object> pairs = it.next();
        	            
        	            String key = pairs.getKey();
        	            String value = (String)pairs.getValue();
        	            
        	            if (value.equals("&A-IMG&"))
        	            {
        	            	Uri currentUri = Uri.withAppendedPath(Uri.parse("content://"+ InternalFileProvider.AUTHORITY), key+".jpg");
        	                uris.add(currentUri);
        	            }
        	            
        	     }
        	      
        	     intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
	        }
	        
	        try
	        {
	        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	            parentActivity.startActivity(Intent.createChooser(intent,"Send mail..."));
	        }
	        catch(android.content.ActivityNotFoundException ex)
	        {
	            Toast.makeText(parentActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
	        }

	    }
	    
	    public void e_t_b_ (final ArrayList<String> args)
	    {
	    	
	        Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/html");
	        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{args.get(0)});

	        if (args.size() > 1 && args.get(1) != null)
	            intent.putExtra(Intent.EXTRA_SUBJECT, args.get(1));
	        
	        if (args.size() > 2 && args.get(2) != null)
	        	intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(args.get(2)));
	        
	        try {
	        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	            parentActivity.startActivity(Intent.createChooser(intent, "Send mail..."));
	        } catch(android.content.ActivityNotFoundException ex) {
	            Toast.makeText(parentActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
	        }

	    }
	    
	    public void e_t_ (final ArrayList<String> args)
	    {
	        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
	        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{args.get(0)});
	        intent.putExtra(Intent.EXTRA_SUBJECT, args.get(1));
	        
	        try
	        {
	        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	            parentActivity.startActivity(Intent.createChooser(intent,"Send mail..."));
	        }
	        catch(android.content.ActivityNotFoundException ex)
	        {
	        	   Toast.makeText(parentActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
	        }
	        
	    }

	    public void e_ (final ArrayList<String> args)
	    {
	        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
	        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{args.get(0)});
	        
	        try
	        {
	        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	            parentActivity.startActivity(Intent.createChooser(intent,"Send mail..."));
	        }
	        catch(android.content.ActivityNotFoundException ex)
	        {
	        	   Toast.makeText(parentActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
	        }
	        
	    }
	    
	    public void call_ (final ArrayList<String> args)
	    {
	        try
	        {	 
	            Intent callIntent = new Intent(Intent.ACTION_CALL);
	            // Spaces are stripped, e.g. "12 34 56" dials "123456".
	            callIntent.setData(Uri.parse("tel:"+ args.get(0).replace(" ","") ));
	            callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	            parentActivity.startActivity(callIntent);
	        }
	        catch (Exception e) {
	            //do nothing
	        }
	   }
	   
	    
	   public void pop(final ArrayList<String> args){
		   // A widget handles the pop unless ignoreNavigationConfigs is set. Otherwise the
		   // activity goes back only while its view stack is non-empty.
		   if (widgetParent != null && !ignoreNavigationConfigs) {
			   widgetParent.pop(this);
		   } else {
			    if (parentActivity.viewStack != null && parentActivity.viewStack.size() > 0)
			 	   parentActivity.onBackPressed();
		   }
	   }
	   
	   public void poptr(final ArrayList<String> args) {
		   if (widgetParent != null && !ignoreNavigationConfigs) {
			   widgetParent.poptr(avi);
		   } else {
			    if (parentActivity.viewStack != null && parentActivity.viewStack.size() > 0)
			    	parentActivity.poptr();
		   }
	   }
	   
	   public void popt_(final ArrayList<String> args) {
		   if (widgetParent != null && !ignoreNavigationConfigs) {
			   widgetParent.popt_(avi, args.get(0));
		   } else {
			    if (parentActivity.viewStack != null && parentActivity.viewStack.size() > 0)
			    	parentActivity.popt_(args.get(0));
		   }
	   }
	   
	   public void toggleEQWButton()
	   {
		   if (navigationBarLayout!=null)
		   {
			   // All three containers are cleared before rebuilding so buttons are not added
			   // twice.
			   if (leftNavigation!=null) leftNavigation.removeAllViews(); 
			   if (centerInCenterNavigation!=null) centerInCenterNavigation.removeAllViews();
			   if (rightNavigation!=null) rightNavigation.removeAllViews(); 

			   addNavigationbarButtons();
	           // postInvalidate lets this run off the UI thread.
	           navigationBarLayout.postInvalidate();
		   }
		   
	   }
	  
	   // Media 
	   	public void mpaaq(final ArrayList<String> args) 
	  	{
		   		// mpaaq and mpraq differ only in the flag passed to addSongs; both queue every
		   		// element of this view.
		   		GlobalSettings.mediaController.addSongs(elements, false);
		}
	   	
	   	public void mpraq(final ArrayList<String> args) 
	   	{
	   		GlobalSettings.mediaController.addSongs(elements, true);
	   	}
	   	
	  	public void mpaa(final ArrayList<String> args) 
	  	{
	  		mpaaq(args);
	  		tmp(null);
	  	}
	  	
	  	public void mpra(final ArrayList<String> args) 
	   	{
	   		mpraq(args);
	   		tmp(null);
	   	}
	  	
	  	public void mprpq(final ArrayList<String> args) 
	   	{
	  		mpraq(args);
	   		// Plays the queue position equal to the selected row, which assumes the rows were
	   		// queued in order.
	   		if (selectedItem >= 0) GlobalSettings.mediaController.playSong((int) selectedItem);
	   	}
	  	
	  	public void mprp(final ArrayList<String> args) 
	   	{
	  		mpra(args);
	   		if (selectedItem >= 0) GlobalSettings.mediaController.playSong((int) selectedItem);
	   	}
	  	
	  	public void apq(final ArrayList<String> args) 
	  	{
	  		if (selectedItem >= 0) GlobalSettings.mediaController.addSong(elements.get((int)selectedItem));
	  	}
	  	
	  	public void ap(final ArrayList<String> args) 
	  	{
	  		apq(args);
	  		tmp(null);
	  	}
	  	
	  	public void anp(final ArrayList<String> args) 
	  	{
	  		ap(args);
	  		// Queues the selected row, then plays the last queue entry, which is the song just
	  		// added.
	  		GlobalSettings.mediaController.playLast();
	  	}
	  	
	  	public void anpq(final ArrayList<String> args) 
	  	{
	  		apq(args);
	  		GlobalSettings.mediaController.playLast();
	  	}
	  	
	  	public void apq_(final ArrayList<String> args) 
	  	{
	  		// The index comes as text; a non-numeric value throws NumberFormatException, and an
	  		// index past the end is ignored.
	  		int index = Integer.parseInt(args.get(0));
	  		
	  		if (elements.size() > index) GlobalSettings.mediaController.addSong(elements.get((int)index));
	  	}
	  	
	  	public void ap_(final ArrayList<String> args) 
	  	{
	  		apq_(args);
	  		tmp(null);
	  	}
	  	
	  	public void anp_(final ArrayList<String> args) 
	  	{
	  		ap_(args);
	  		GlobalSettings.mediaController.playLast();
	  	}
	  	
	  	public void anpq_(final ArrayList<String> args) 
	  	{
	  		apq_(args);
	  		GlobalSettings.mediaController.playLast();
	  	}

	
}

/*
 * Start-up activity that shows a splash image on first launch, fetches the tab definition named by
 * the "paramXml" extra, and reports back through dataLoaded or failed. dataLoaded builds the
 * global TabBarView from the "cfg" and "tab" entries, starts MainActivity for the first tab, and
 * finishes this activity. failed replaces the screen with a network-unavailable message.
 */
package com.minevel.GenericViews;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.minevel.DataSources.DataSource;
import com.minevel.DataSources.DataSourceDelegate;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.XMLGetter;
import com.minevel.Views.TabBarView;
import com.minevel.ViewsCustomFont.TextViewCustomFont;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class TabBarViewController extends FragmentActivity implements DataSourceDelegate {
	
	private ImageView splashScreen;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Android requires window features to be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		
		
		super.onCreate(savedInstanceState);		
		
		// Stored globally so other screens can reach this activity's fragment manager.
		GlobalSettings.fragmentManager = getSupportFragmentManager();
		
		if (GlobalSettings.startApp) {
			UtilitiesClass.statusBar(this, false); // we will use the splash screen here as the layout
			splashScreen = new ImageView(this);
			splashScreen.setClickable(false);
			splashScreen.setBackgroundColor(Color.BLACK);
			splashScreen.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
			try {
				// execute().get() blocks onCreate until the splash bitmap has been decoded; on
				// interruption or failure the trace is printed and the splash stays black.
				splashScreen.setImageBitmap(new ImageUtilities().new imageNamed().execute(new ImageManager.ImageRequest(GlobalSettings.spli)).get());
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			setContentView(splashScreen);
		} else {
			UtilitiesClass.statusBar(this, GlobalSettings.statusBar);
		}
		
		// getExtras returns null when the intent carries no extras, so launching without
		// "paramXml" throws here.
		String paramXml = getIntent().getExtras().getString("paramXml");
		
		DataSource.DataRequest dataRequest = new DataSource.DataRequest();
		dataRequest.resource = paramXml;
		dataRequest.hud = DataSource.APSHudType.kAPSHudTypeNone;
		dataRequest.delegate = this;
				
		DataSource.getInstance().GetData(dataRequest);
		
	}

	@Override
	public void dataLoaded(String XMLContents) {
		
		XMLGetter xmlGetter = new XMLGetter();
		// Only "cfg" and "tab" entries are parsed out of the response.
		HashMap<String, Object> content = xmlGetter.XMLParse(getIntent().getExtras().getString("paramXml"), XMLContents, new ArrayList<String>(Arrays.asList("cfg", "tab")));
		
		if (content != null) {
			
			ArrayList<HashMap<String, Object>> elements = UtilitiesClass.getWrapper(content, "tab");
			HashMap<String, Object> configs = UtilitiesClass.getWrapper(content, "cfg").get(0);
			
			configs.put("tlv", "no");
			configs.put("nbv", "yes");
			
			if (configs.get("mtitle") != null) configs.put("title", configs.get("mtitle"));
			
			
			// On tablets, each of "nbi", "nbil" and "bi" takes its "pad"-prefixed value when one
			// exists, and is removed otherwise. For example, with "padbi" set and no "padnbi",
			// "bi" becomes the padbi value and "nbi" is dropped.
			if (GlobalSettings.deviceIsTablet && configs != null) {
				
				String tabletKeys[] = {"nbi", "nbil", "bi"};
				
				for (int i = 0; i < tabletKeys.length; i++) {
					String key = tabletKeys[i];
					
					if (configs.get("pad" + key) != null) configs.put(key, configs.get("pad" + key));
					else configs.remove(key);
				}	
				
				
			}	
			
			// Assumes at least one tab; the first tab is marked selected and is the one opened.
			HashMap<String, Object> currentTab = elements.get(0);
			
			currentTab.put("selected", "true");
			
			GlobalSettings.tabBarView = new TabBarView(this, configs, elements);
			
			String viewType;
			
			// On tablets "padvt" takes precedence over "vt" when present.
			if (GlobalSettings.deviceIsTablet && currentTab.get("padvt") != null)  viewType = UtilitiesClass.grabValue(currentTab, "padvt");
			else viewType = UtilitiesClass.grabValue(currentTab, "vt");
			
			String paramXml = UtilitiesClass.grabValue(currentTab, "px");
	
			Intent intent = new Intent(this, MainActivity.class);
			// The launch flag and overridePendingTransition(0, 0) remove both animations, and
			// finish takes this activity off the back stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("viewType", viewType);
			intent.putExtra("paramXml", paramXml);	
			if (currentTab.get("data") != null) intent.putExtra("attachedRequestData", UtilitiesClass.grabValue(currentTab, "data"));
			
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();				
			
			
		}
	}

	@Override
	public void failed() {
		
		ScrollView sv = new ScrollView(this);
		sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The ScrollView gets the tabcontent id, and fillViewport stretches the short message
		// layout to the full screen height.
		sv.setId(android.R.id.tabcontent);
		sv.setFillViewport(true);
		
		LinearLayout ll = new LinearLayout(this);
		ll.setBackgroundColor(Color.WHITE);
		
		ll.setOrientation(LinearLayout.VERTICAL);
		
		
		ImageView iv = new ImageView(this);
		
		iv.setImageBitmap(ImageUtilities.getBitmapFromAssets(new ImageManager.ImageRequest("clock.png")));
		
		TextViewCustomFont tv1 = new TextViewCustomFont(this);
		tv1.setCustomText("Network unavailable");
		tv1.setGravity(Gravity.CENTER_HORIZONTAL);
		tv1.setTypeface(Typeface.DEFAULT_BOLD);
		tv1.setTextColor(Color.BLACK);
		
		TextViewCustomFont tv2 = new TextViewCustomFont(this);
		tv2.setCustomText("Please connect to the internet");
		tv2.setGravity(Gravity.CENTER_HORIZONTAL);
		tv2.setTextColor(Color.BLACK);
		
		
		ll.addView(iv);
		ll.addView(tv1);
		ll.addView(tv2);
		
		sv.addView(ll);
		
		setContentView(sv);
		
		
	}
	
	@Override
	public void finish() {
		super.finish();
		
		// One second after finishing, the splash background callback, background drawable and
		// bitmap are released so the view stops holding them.
		if (splashScreen != null) splashScreen.postDelayed(new Runnable() {
				
			@SuppressWarnings("deprecation")
			@Override
			public void run() {            	  
				if (splashScreen.getBackground() != null) {
					splashScreen.getBackground().setCallback(null);
					splashScreen.setBackgroundDrawable(null);
				}
				splashScreen.setImageBitmap(null);
			}
		}, 1000);        
	}
	
	@Override
	public void onBackPressed() {
		
		// Back kills the whole process instead of finishing the activity.
		android.os.Process.killProcess(android.os.Process.myPid());
		
	}	
}

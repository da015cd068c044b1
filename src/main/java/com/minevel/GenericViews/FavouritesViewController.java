/*
 * Configures a favourites list and, when it has no entries, shows a centred placeholder of an
 * image above one line of text in place of the list. When no parameter XML was supplied,
 * configureChild builds its own configuration. It then forces two list settings and builds the
 * placeholder from optional style keys in configs. Finally it hands off to the parent list's own
 * configureChild. The placeholder is built only when elements is empty and the "star" key is
 * absent or "yes".
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.ViewsCustomFont.TextViewCustomFont;

import java.util.ArrayList;
import java.util.HashMap;

public class FavouritesViewController extends ListViewController {
	
	
	public FavouritesViewController(Context context) {
		super(context);		
		
	}	
	public FavouritesViewController(MainActivity mainAct, Intent paramsIntent) {
		super(mainAct,paramsIntent);
		
	}
	public void configureChild(){
		// With no paramXml, configs is replaced by a fresh map holding only the title and the
		// "lcst" value, so any earlier entries are dropped.
		if(paramXml==null) {  //direct configuration
			configs=new HashMap<String,Object>();
			configs.put("title", "Favorites");
			configs.put("lcst", "favs");		
		}
		if(GlobalSettings.deviceIsTablet) {
			replacePadSettings();
		}
		// These two puts come after replacePadSettings and any parsed configuration, so they
		// overwrite whatever values those set for "roa" and "ct".
		configs.put("roa", "yes");
		configs.put("ct", "0");

		
		// A null list is treated as empty, which leads into the placeholder branch below.
		if(elements==null) elements=new ArrayList<HashMap<String,Object>>();
			
		if(elements.size()==0) {
			//we show empty view.
			childView.setVisibility(View.INVISIBLE);
			if(GenericViewController.getVarValueString(configs, configs,"star", "yes").equals("yes")) {
				
				RelativeLayout cont=new RelativeLayout(parentActivity);
		
				
				ImageView noFavsImg=new ImageView(parentActivity);
				// The id lets the text below anchor itself under this image through the BELOW
				// rule.
				noFavsImg.setId(R.id.ImageView);
				// The image is a square of 200 scaled by ratioForImages; for example, a ratio of
				// 1.5 gives 300 by 300 pixels.
				RelativeLayout.LayoutParams imgParams=new RelativeLayout.LayoutParams(((int)(200f*GlobalSettings.ratioForImages)),((int)(200f*GlobalSettings.ratioForImages)));
				imgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				noFavsImg.setLayoutParams(imgParams);
				// The lighting filter keeps the image's colours (multiplied by white) and adds
				// 0x666666 to each channel, which lightens it.
				noFavsImg.setColorFilter(new LightingColorFilter(Color.WHITE, 0x666666));
				
				ImageManager.ImageRequest imgreq=new ImageManager.ImageRequest();
				imgreq.aviOfView=avi;
				imgreq.url=GenericViewController.getVarValueString(configs, configs,"favi","star.png");
				imgreq.contentMode="aft";
				imgreq.imageView=noFavsImg;
				// The image is loaded through ImageManager from the "favi" value, which defaults
				// to star.png, and placed into noFavsImg.
				ImageManager.getInstance().getImageAndPlace(imgreq);
				
				TextViewCustomFont noFavsTxt=new TextViewCustomFont(parentActivity);
				RelativeLayout.LayoutParams favParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				favParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				favParams.addRule(RelativeLayout.BELOW,R.id.ImageView);
				noFavsTxt.setLayoutParams(favParams);
				noFavsTxt.setMaxLines(1);						
				noFavsTxt.setTypeface(GenericViewController.getVarValueString(configs, configs,"favf","default"));
				noFavsTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, GenericViewController.getVarValueInteger(configs, configs, "favs", 13));	noFavsTxt.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs,"favc","666666")));
				noFavsTxt.setBackgroundColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs,"favbc", "FFFFFF00")));
				noFavsTxt.setCustomText(GenericViewController.getVarValueLocalizedString(configs, configs,"nofav","No favourites yet"));
				
				
				cont.addView(noFavsImg);
				cont.addView(noFavsTxt);
				
				
				if(GenericViewController.getVarValueString(configs, configs, "nbtl", "no").equals("yes")) {
					//children are up, so views were transparent
					RelativeLayout.LayoutParams contParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
					cont.setLayoutParams(contParams);
	
					// The container covers the whole view, so the navigation bar is raised
					// afterwards to stay drawn above it.
					this.addView(cont);
					navigationBarLayout.bringToFront();
	
				} else {
					//children are down, so views were fully visible
					RelativeLayout.LayoutParams contParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
					// In this case the container starts below the title bar layout instead of
					// under it.
					contParams.addRule(RelativeLayout.BELOW,R.id.myTitleBarLayout);
					cont.setLayoutParams(contParams);
	
					this.addView(cont);
				}
			}
	
		}
		// The parent's configuration runs in both the empty and non-empty cases, after any
		// placeholder is in place.
		super.configureChild();
		
	}

}

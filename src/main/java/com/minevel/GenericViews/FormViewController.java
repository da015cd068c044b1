/*
 * Builds a form as a list: each entry of elements becomes a row, and rows between 'g' entries form
 * a group. Field values live in a store keyed by the form's gid. configureChild wraps elements
 * with 'g' markers, clears unsaved results, seeds default values, and tags each row with its list
 * position and its place in its group. It then optionally adds a header and creates or refreshes
 * the adapter. When embedded in a widget, it measures the list after layout and reports the height
 * to that widget. The navigation methods run only when every required field has a stored value, so
 * configureChild must set gid first.
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.ListViewWidget;
import com.minevel.ViewsCustomFont.TextViewCustomFont;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FormViewController extends GenericViewController {
	/**
	 * Store id for this form; it is read from "gid" in configureChild and used for every value
	 * read, value write and cached image path.
	 */
	String gid;
	private ListViewWidget formView=null;
	private FormViewCustomAdapter formViewCustomAdapter=null;
	private RelativeLayout headerContainer=null;
	/**
	 * Rows handed to the adapter, rebuilt from elements on each configureChild.
	 */
	private ArrayList<HashMap<String,Object>> elementsSections=null;
	/**
	 * Grouping state while walking elements: -1 between groups, 0 at the start of a group, 1 once
	 * a "first" row has been emitted.
	 */
	private int groupedType=-1;
	boolean shouldInvalidate=false;
	public FormViewController(Context context) {
		super(context);		
		
	}
	public FormViewController(MainActivity mainAct) {
		super(mainAct);
	}
	public FormViewController(MainActivity mainAct, Intent paramsIntent) {
		super(mainAct,paramsIntent);
		
	}
	
	/**
	 * Creates the list widget that configureChild fills later; configureChild depends on formView
	 * being set here.
	 */
	public View initializeChild(){	
		
		formView=new ListViewWidget(parentActivity,widgetParent);

		// The list is disabled when "lsd" is "yes"; when "lsd" is absent the "dvs" value decides,
		// and both default to "no".
		if(GenericViewController.getVarValueString(configs, configs, "lsd",GenericViewController.getVarValueString(configs, configs, "dvs","no")).equals("yes")) formView.setEnabled(false);

		formView.setFocusable(true);
		formView.setChoiceMode(ListView.CHOICE_MODE_SINGLE );

		
		return formView;
		
	 }
	public void configureChild(){
		gid=GenericViewController.getVarValueString(configs, configs, "gid", "");	

		if(elements==null) elements=new ArrayList<HashMap<String,Object>>();
				
		//check if first and last object is not grouping header/footer, add missing header / footer as 'g'
		
		if (elements.size()>0 && elements.size()!=1) { //if elements.size()==1 it will be inserted as 'single' - and no need to add g
			HashMap<String,Object> first=elements.get(0);
			HashMap<String,Object> last=elements.get(elements.size()-1);
			if(!GenericViewController.getVarValueString(first, first, "type","empty").equals("g")) {
				//add 'g' at beginning
				HashMap<String,Object> groupRow=new HashMap<String,Object>();
				groupRow.put("type", "g");
				elements.add(0, groupRow);
			} 
			if(!GenericViewController.getVarValueString(last, last, "type","empty").equals("g")) {
				//add 'g' at end
				HashMap<String,Object> groupRow=new HashMap<String,Object>();
				groupRow.put("type", "g");
				elements.add(groupRow);
			} 
		}
		
		// A lone element stays unwrapped and is marked single; the loop below never runs, so it is
		// the only row.
		if (elements.size()==1) {//if single data is input use single sections
			elements.get(0).put("groupedType", "single");

		}
		
		//prepare data for adapter
		elementsSections=new ArrayList<HashMap<String,Object>>();
		HashMap<String,Object> element;
		

		// Index 0 is handled outside the loop, where it is reset and positioned but not checked
		// for defaults or grouping. With more than one element it is always a 'g' row after the
		// wrapping above.
		if(elements.size()>0){
			element=elements.get(0);
			resetValues(element,GenericViewController.getVarValueString(element, element, "key",""),GenericViewController.getVarValueString(element, element, "key2",""));
			element.put("listPosition", 0);
			elementsSections.add(element);
		}
		for(int i=1;i<elements.size();i++){
			element=elements.get(i);

			element.put("listPosition", i);
			
			
			
			// A -1 means the previous row closed a group, so this row starts a new one.
			if(groupedType==-1) groupedType=0;
			

			String key=GenericViewController.getVarValueString(element, element, "key", "");
			String key2=GenericViewController.getVarValueString(element, element, "key2", "");
			
			// The reset runs before seeding, so an unsaved result form has its stored values
			// cleared and then refilled with the "dv"/"dv2" defaults below.
			resetValues(element,key,key2);
			
			// A default is written only when the stored value is empty, so a value already entered
			// for this key is kept.
			if (element.get("dv")!=null){
				String storedValue=UtilitiesClass.getDataFromGID(gid,key, "");
				if (storedValue.equals("")) {
					//no data in cache
					UtilitiesClass.putDataToGID(gid, key, element.get("dv").toString());
				}		
			}
			
			// The second default is seeded only when the element declares a "key2".
			if (!key2.equals("") && element.get("dv2")!=null){
				String storedValue=UtilitiesClass.getDataFromGID(gid,key2, "");
				if (storedValue.equals("")) {
					//no data in cache
					UtilitiesClass.putDataToGID(gid, key2, element.get("dv2").toString());
				}		
			}
			
			/*
			 * check if this is a grouping item or not
			 */
			if(!GenericViewController.getVarValueString(element, element, "type","empty").equals("g")){
				// Trace for [g, A, B, C, g, D, g]: A is first (state 0 to 1), B is middle, and C
				// is last because a 'g' follows it, which returns the state to -1. D has a 'g' on
				// both sides and so is single.
				if(i+1 < elements.size()){
					if(GenericViewController.getVarValueString(elements.get(i+1),elements.get(i+1),"type","empty").equals("g")){ //check if next is 'g'

						// i starts at 1, so this check always holds and i-1 is a valid index.
						if(i-1 >= 0){
							if(GenericViewController.getVarValueString(elements.get(i-1),elements.get(i-1),"type","empty").equals("g")){//check if prev is 'g'
								//no groups before or after, single group						
								element.put("groupedType", "single");
								elementsSections.add(element);
								groupedType=-1;
							} else { //group end
								element.put("groupedType", "last");
								elementsSections.add(element);
								groupedType=-1;
							}
						}
					} else { //group continues
						// State 0 marks the row that opens a group; each later row before the
						// closing 'g' is a middle row.
						if(groupedType==0){
							element.put("groupedType", "first");
							elementsSections.add(element);
							groupedType=1;
						} else if(groupedType==1){
							element.put("groupedType", "middle");
							elementsSections.add(element);
						}
						
					}
				} else if(GenericViewController.getVarValueString(element, element, "type","empty").equals("g")){
					element.put("groupedType", "single");
					elementsSections.add(element);
					groupedType=-1;
				}
			} else { //this is headerfooter
					// 'g' rows are passed on without a groupedType and serve as the group headers
					// and footers.
					elementsSections.add(element);
				
			}
				
		}
		// The list's own dividers are switched off, so no divider line is drawn between rows.
		formView.setDivider(null); 
		formView.setDividerHeight(0);
		// At most one header is built, chosen in this order: image ("thi"), text ("tht"), then an
		// empty spacer sized by "thh". An earlier header is removed only when one of these three
		// keys is present; otherwise it stays attached.
		if(configs.get("thi")!=null) {
			
			if(headerContainer!=null) formView.removeHeaderView(headerContainer);
			headerContainer=new RelativeLayout(parentActivity); 		
			headerContainer.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,ListView.LayoutParams.MATCH_PARENT));

		

		
			if(configs.get("thh")!=null){
				if(!GlobalSettings.deviceIsTablet){
					// On phones "thh" is scaled by ratioForImages, so 100 with a ratio of 1.5
					// gives 150 pixels; tablets use the value as is.
					headerContainer.getLayoutParams().height=((int)((GenericViewController.getInteger(configs, "thh"))* GlobalSettings.ratioForImages)); 
				} else {
					headerContainer.getLayoutParams().height=(GenericViewController.getInteger(configs, "thh")); 
				}
			} 
			
			if(configs.get("thbc")!=null){
				headerContainer.setBackgroundColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs,"thbc","000000")));
			}

	

			ImageView headImage=new ImageView(parentActivity); //placeholder for image
			RelativeLayout.LayoutParams rParamsImg=new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams)new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
			rParamsImg.addRule(RelativeLayout.CENTER_IN_PARENT);
			

			headImage.setLayoutParams(rParamsImg);
					
			ImageManager.ImageRequest imgreq=new ImageManager.ImageRequest();
			imgreq.aviOfView=avi;
			imgreq.url=configs.get("thi").toString();
			imgreq.contentMode=GenericViewController.getVarValueString(configs, configs, "thicm", "aft");
			imgreq.backgroundLayout=headerContainer;
			imgreq.imageView=headImage;
			ImageManager.getInstance().getImage(imgreq);
	
			//add image
			headerContainer.addView(headImage);

							
			formView.addHeaderView(headerContainer);
		} else if(configs.get("tht")!=null) {

			if(headerContainer!=null) formView.removeHeaderView(headerContainer);
			headerContainer=new RelativeLayout(parentActivity); 		
			headerContainer.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,ListView.LayoutParams.MATCH_PARENT));

		
			if(configs.get("thh")!=null){
				if(!GlobalSettings.deviceIsTablet){
					headerContainer.getLayoutParams().height=((int)((GenericViewController.getInteger(configs, "thh"))* GlobalSettings.ratioForImages)); 
				} else {
					headerContainer.getLayoutParams().height=(GenericViewController.getInteger(configs, "thh")); 
				}
			}
			
			// Without "thbc", the text header's background falls back to "transparent", while the
			// image header leaves its background unset.
			headerContainer.setBackgroundColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs,"thbc","transparent")));
			
			TextViewCustomFont header=new TextViewCustomFont(parentActivity);
			header.setMaxLines(GenericViewController.getVarValueInteger(configs, configs, "thnl", 1));
			header.setCustomText(configs.get("tht").toString());
			if(configs.get("thc")!=null){
				header.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs,"thc","000000")));
			}

			RelativeLayout.LayoutParams rParamsText=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

			// Horizontal placement comes from "tha" through getAlignmentList and defaults to "c".
			rParamsText.addRule(UtilitiesClass.getAlignmentList(GenericViewController.getVarValueString(configs, configs, "tha", "c")));
			if(configs.get("thva")!=null){

				// "thva" maps "t" to top, "b" to bottom and any other value to vertical centre.
				headerContainer.setGravity(configs.get("thva").toString().equals("t")?Gravity.TOP:(configs.get("thva").toString().equals("b")?Gravity.BOTTOM:Gravity.CENTER_VERTICAL));
			}


			
			header.setLayoutParams(rParamsText);
			//add label
			headerContainer.addView(header);
			
			formView.addHeaderView(headerContainer);
			
			
			
		} else if(configs.get("thh")!=null){

			if(headerContainer!=null) formView.removeHeaderView(headerContainer);
			headerContainer=new RelativeLayout(parentActivity); 		
			headerContainer.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,ListView.LayoutParams.MATCH_PARENT));

			
			if(configs.get("thh")!=null){
				if(!GlobalSettings.deviceIsTablet){
					headerContainer.getLayoutParams().height=((int)((GenericViewController.getInteger(configs, "thh"))* GlobalSettings.ratioForImages)); 
				} else {
					headerContainer.getLayoutParams().height=(GenericViewController.getInteger(configs, "thh")); 
				}
			} 
		
			// Only "thh" is set, so the header is an empty block of that height, scaled as above.
			formView.addHeaderView(headerContainer); 
		}
		// The adapter is made once; later calls hand it the new rows and configs and ask the list
		// to redraw. The cache colour hint is set only at that first creation.
		if(formViewCustomAdapter==null){
			formViewCustomAdapter=new FormViewCustomAdapter(this,elementsSections,configs);
			formView.setCacheColorHint(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs,"bc","ffffff")));
			formView.setAdapter(formViewCustomAdapter);	
		} else {
			formViewCustomAdapter.updateAdapter(elementsSections, configs);
			formViewCustomAdapter.notifyDataSetChanged();
		}
			
		
		DebugClass.Log("elementsSections: "+elementsSections);


		

		// Measurement is posted so it runs after the current pass, and widgetParent is checked
		// again when the runnable runs.
		if(widgetParent!=null) formView.post(new Runnable(){ 
			public void run(){ 
				if(widgetParent!=null) {
					//measure list:
	
					DisplayMetrics displayMetrics = new DisplayMetrics(); 
					parentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
					// The list is measured at exactly the display width and at most the display
					// height, so the measured height is the content height capped by the screen.
					int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.EXACTLY); 
					int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST); 
					formView.measure(widthMeasureSpec, heightMeasureSpec);
					
					// The measured pixel height is converted with androidYToiPhone and
					// scaleVertically, stored in height for contentHeight, then reported to the
					// parent widget.
					height=UtilitiesClass.androidYToiPhone(formView.getMeasuredHeight(),scaleVertically);
					if(widgetParent!=null) widgetParent.widgetSizeChanged(FormViewController.this);
				} 
			} 
		});

		
	 }
	
	
	
	/**
	 * Returns the height field, which the posted measurement in configureChild sets.
	 */
	public int contentHeight(){
		return height;
		
	}
	
	
	
	/**
	 * Each of these actions forwards to the matching inherited action only when
	 * shouldStartNavigation finds every required field filled; otherwise only the alert is shown.
	 */
	@Override
	public  void pv_(ArrayList<String> spacedParamsList){
		if(shouldStartNavigation())p_(spacedParamsList);
	}
	public  void plv_(ArrayList<String> spacedParamsList){
		if(shouldStartNavigation())pl_(spacedParamsList);
	}
	public  void rv_(ArrayList<String> spacedParamsList){
		if(shouldStartNavigation())r_(spacedParamsList);
	}
	public  void rlv_(ArrayList<String> spacedParamsList){
		if(shouldStartNavigation())rl_(spacedParamsList);
	}
	public  void rav_(ArrayList<String> spacedParamsList){
		if(shouldStartNavigation())ra_(spacedParamsList);
	}
	public  void ralv_(ArrayList<String> spacedParamsList){
		if(shouldStartNavigation())ral_(spacedParamsList);
	}
	public  void mv_(ArrayList<String> spacedParamsList){
		if(shouldStartNavigation())m_(spacedParamsList);
	}
	public  void mlv_(ArrayList<String> spacedParamsList){
		if(shouldStartNavigation())ml_(spacedParamsList);
	}
	
	/**
	 * True only when the view with this id inside the cell carries the string "1" under the
	 * imageProcessed tag; a missing tag gives false.
	 */
	public boolean  checkImageProcessed(View cell,int resourceId){
		return ((ImageView)cell.findViewById(resourceId)).getTag(R.id.imageProcessed)!=null?((String)((ImageView)cell.findViewById(resourceId)).getTag(R.id.imageProcessed)).equals("1"):false;
	}
	

	
	/**
	 * The same test as checkImageProcessed, applied to a layout instead of an image view.
	 */
	public boolean  checkLayoutPatchProcessed(View cell,int resourceId){
		return ((ViewGroup)cell.findViewById(resourceId)).getTag(R.id.imageProcessed)!=null?((String)((ViewGroup)cell.findViewById(resourceId)).getTag(R.id.imageProcessed)).equals("1"):false;
	}
	
	 /**
	  * Walks elements in order and stops at the first one marked "req" "yes" whose "key" has an
	  * empty stored value under gid. Only that element's "reqt" message, or the default text, is
	  * shown.
	  */
	 public boolean shouldStartNavigation(){
		 for(int i=0;i<elements.size();i++){
			 HashMap<String,Object> element=elements.get(i);
			if(GenericViewController.getVarValueString(element, element, "req", "no").equals("yes")) //check if form element is req, i.e. cannot be skipped/empty/NULL
				if(UtilitiesClass.getDataFromGID(gid,GenericViewController.getVarValueString(element, element, "key", ""), "").equals("")){ //check if data exists for this elements
					//if data does not exist then show alert and return
					ArrayList<String> alertParams=new ArrayList<String>();
					alertParams.add(GenericViewController.getVarValueString(element, element, "reqt", "Please enter all required data!"));
					alert_(alertParams);
					return false;
				}
			} //for
		 return true;
	 }
	 
	 /**
	  * Applies only when "res" is yes and "saved" is no. It clears both keys, the "_geoencoded"
	  * entry for type 'm', and the picked image form-gid/key.jpg. For type 'i' it also deletes
	  * key.jpg-original. A missing file is just not deleted.
	  */
	 public void resetValues(HashMap<String,Object>element,String key,String key2){
		 
		if(GenericViewController.getVarValueString(element, element, "res", "no").equals("yes")&&GenericViewController.getVarValueString(element, element, "saved", "no").equals("no")){
			//form has results in it and its not saved, so we reset the values
		
			UtilitiesClass.putDataToGID(gid, key, "");
			UtilitiesClass.putDataToGID(gid, key2, "");
		
			if(GenericViewController.getVarValueString(element, element, "type", "empty").equals("m")) UtilitiesClass.putDataToGID(gid, key+"_geoencoded", "");
			File oldCachedFile=new File(GlobalSettings.intFilesDir+ "form-"+gid+"/"+key+".jpg");
			oldCachedFile.delete();
			if(GenericViewController.getVarValueString(element, element, "type", "empty").equals("i")) {
				File oldPreviewCachedFile=new File(GlobalSettings.intFilesDir+ "form-"+gid+"/"+key+".jpg-original");
				oldPreviewCachedFile.delete();
			}
		}
	 }
	
	
	 
	 /**
	  * Hides the soft keyboard for the form's window; nothing happens when childView is null.
	  */
	 public void unsel_(ArrayList<String> spacedParamsList){

		if (childView!=null){
				InputMethodManager mgr = (InputMethodManager) childView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(childView.getWindowToken(), 0);
		}
	
	}
	
	 
	 
}

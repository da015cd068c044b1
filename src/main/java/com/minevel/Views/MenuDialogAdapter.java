/*
 * Turns each option map into a full-width button whose label is the localized value found under
 * key t. A click dismisses the owning dialog, then builds an action from the option map stored in
 * the button's tag. The action is performed against the dialog's current view.
 */
package com.minevel.Views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.UserManager.UserManagerAdapter;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.ViewsCustomFont.ButtonCustomFont;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuDialogAdapter extends BaseAdapter {

	Context context;
	ArrayList<HashMap<String,Object>> menuOptions;
	ArrayList<UserManagerAdapter> adapters;
	MenuDialog md;
	Action newAction;
	ActionManager actionManager;
	
	public MenuDialogAdapter(Context context, MenuDialog md, ArrayList<HashMap<String,Object>> menuOptions) {
		this.context = context;
		this.md = md;
		this.menuOptions = menuOptions;
	}
	
	@Override
	public Object getItem(int position) {
		return menuOptions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public int getCount() {
		return menuOptions.size();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		
		ButtonCustomFont listViewItem;
		
		if (convertView == null)
		{
			listViewItem = new ButtonCustomFont(context);
			listViewItem.setBackgroundResource(R.drawable.close_button_selector);

			listViewItem.setTextColor(Color.WHITE);
			
			listViewItem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));
			
			// On phones the 40-pixel height is scaled by the image ratio; tablets use a fixed 70.
			if (!GlobalSettings.deviceIsTablet)
				listViewItem.getLayoutParams().height =  (int) (40 * GlobalSettings.ratioForImages);
			else
				listViewItem.getLayoutParams().height =  70;
			
			// A new manager is made each time a button is created. The listeners read the field,
			// so every click uses the one made most recently.
			actionManager = new ActionManager();
			
			listViewItem.setOnClickListener(new View.OnClickListener() {   
		       	@Override
				public void onClick(View v) {
		       		try
		       		{
		       			md.dismiss();
		       		}
		       		catch (Exception e) {}

		       		// The option is read from the tag at click time rather than captured, so a
		       		// recycled button acts on the item it was last bound to.
		       		newAction = actionManager.actionFromDictionary((HashMap<String,Object>)v.getTag(R.id.listItem));
		        	
		        	if (newAction != null)
		        	{
		        		actionManager.performAction(newAction, MenuDialog.currentView);
		        		
		        		newAction = null;
		        	}
		       	} 
		    });
	
			}
		else
		{
			listViewItem = (ButtonCustomFont)convertView;
		}
		
		//get the item in your ArrayList using the position that is return to you in params
		HashMap<String,Object> listItem = menuOptions.get(position);
	

		//save the current value in the button tag so that later you can get this info and do what you want with it
		listViewItem.setTag(R.id.listItem, listItem);
	
		
		listViewItem.setCustomText(GenericViewController.getVarValueLocalizedString(listItem,listItem,"t",""));
			
		return listViewItem;
	    }
}

/*
 * Supplies the share dialog's list with one white button per registered user-manager adapter, each
 * labelled with that adapter's share text. Tapping a button closes the dialog, records the
 * button's label as the share item's provider, and passes the item back to the user manager. The
 * user manager then finds the adapter by that same share text.
 */
package com.minevel.UserManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.ViewsCustomFont.ButtonCustomFont;

import java.util.HashMap;

public class SocialShareDialogAdapter extends BaseAdapter {

	private Context context;
	private SocialShareDialog ssd ;
	private HashMap<String, Object> shareItem ; 
	public SocialShareDialogAdapter(Context context, SocialShareDialog ssd,HashMap<String, Object> shareItem ) {
		this.context = context;
		this.ssd = ssd;
		this.shareItem = shareItem;
	}
	
	@Override
	public Object getItem(int position) {

		// Items come straight from the global adapter list, so each position maps one to one onto
		// a registered adapter and the count matches the list size.
		return GlobalSettings.userManager.adapters.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are not used; every row returns 0.
		return 0;
	}

	@Override
	public int getCount() {
		return GlobalSettings.userManager.adapters.size();
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ButtonCustomFont button ; 
		// A new button and its click listener are made only when no recycled view is given. A
		// recycled button keeps its listener, which reads the button's current text at click time,
		// so it still reports the right provider after being relabelled.
		if (convertView == null)
		{
			button = new ButtonCustomFont(context);
			button.setBackgroundResource(R.drawable.close_button_selector);
			button.setTextColor(Color.WHITE);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			button.setLayoutParams(params);
			
			if (!GlobalSettings.deviceIsTablet)
			{
				// On phones the height is 40 scaled by ratioForImages; tablets use a fixed 70 px.
				button.getLayoutParams().height = (int) (40*GlobalSettings.ratioForImages);
			}
			else
			{
				button.getLayoutParams().height = 70;
			}


			button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					try {
						ssd.dismiss();
					} catch (Exception e) {
					}
					// The label is the adapter's shareText, for example "Twitter", and
					// loginAndExecuteShare compares it with each adapter's shareText to find the
					// match.
					shareItem.put("provider", button.getText());
					GlobalSettings.userManager.loginAndExecuteShare(shareItem);
				}
			});
	     	
		}
		else
		{
			button = (ButtonCustomFont) convertView;
		}

		
		final UserManagerAdapter adp = GlobalSettings.userManager.adapters.get(position);
		button.setCustomText(adp.shareText());

		return button;
	}

}

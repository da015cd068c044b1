/*
 * List view controller that refreshes itself through qrefresh(null) whenever a local "userLogged"
 * broadcast arrives. Only the MainActivity and Intent constructor registers the receiver. onStop
 * unregisters it and then clears the field.
 */
package com.minevel.GenericViews;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.minevel.Main.MainActivity;

public class UserProfileViewController extends ListViewController {
	
	public UserProfileViewController(Context context) {
		super(context);
	}

	public UserProfileViewController(Activity activity) {
		super(activity);
	}
	
	public UserProfileViewController(MainActivity activity, Intent intent) {
		super(activity,intent);
		
		LocalBroadcastManager.getInstance(parentActivity).registerReceiver(userLogged, new IntentFilter("userLogged"));					
		
	}
	
	@Override
	public void onStop() {
		super.onStop();				
		LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(userLogged);
		userLogged = null;		
	}
	
	private BroadcastReceiver userLogged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {			
			qrefresh(null); 
		}
	};
}

/*
 * Pairs a state code with the top activity found for it; checkAppState builds one, passing a null
 * top activity when the state is CLOSED. Both fields are set only in the constructor.
 */
package com.minevel.CoreServices;

import android.content.ComponentName;

import java.io.Serializable;

public class AppState implements Serializable 
{
	public static final int ACTIVE        = 0;
	public static final int BACKGROUNDED  = 1;
	public static final int CLOSED        = 2;
	private ComponentName topActivity = null;
	private int state;
	
	public AppState(int newState, ComponentName newTopActivity) 
	{
		state = newState;
		topActivity = newTopActivity;
	}
	
	public int getState() 
	{
		return state;
	}
	
	public ComponentName getTopActivity()
	{
		return topActivity;
	}
}

/*
 * Serialises xaction posts to the global xUrl so only one is in flight at a time.
 * postXActionWithData either starts a DataSource request with this manager as its delegate or
 * queues it. dataLoaded and failed hide that request's HUD and then call processPending, which
 * clears the current state and starts the oldest queued request. On success, the response is
 * parsed for "as" elements, and each one becomes an action run by a fresh ActionManager against
 * the caller's delegate.
 */
package com.minevel.Utilities;

import com.minevel.DataSources.DataSource;
import com.minevel.DataSources.DataSource.APSHudType;
import com.minevel.DataSources.DataSource.DataRequest;
import com.minevel.DataSources.DataSourceDelegate;
import com.minevel.Main.GlobalSettings;
import com.minevel.Views.HudManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class xActionManager implements DataSourceDelegate
{
    /**
     * Created on the first getInstance call; the public constructor can still build separate
     * managers with queues of their own.
     */
    private static xActionManager instance = null;
	/**
	 * True from the start of a request until processPending runs; while set, new posts are queued
	 * instead of sent.
	 */
	private boolean            connectionStarted = false;
    private ArrayList<DataRequest> pendingRequests = null;
    private DataSourceDelegate currentDelegate = null;
    /**
     * dataLoaded reads its hud without a null check, so that callback must only arrive while a
     * request is current.
     */
    private DataRequest currentRequest;
    private ActionManager actionManager = null;
    
    public xActionManager()
    {
    	pendingRequests = new ArrayList<DataRequest>();
    }
    
    public static xActionManager getInstance()
    {
    	if (xActionManager.instance == null)
    	{
    		xActionManager.instance = new xActionManager();
    	}
    	
    	return xActionManager.instance;
    }
    
    public void postXActionWithData(HashMap<String, Object> data, DataSourceDelegate delegate)
    {
        this.postXActionWithData(data, delegate, APSHudType.kAPSHudTypeRegular);
    }
    
    public void postXActionWithData(HashMap<String, Object> data, DataSourceDelegate delegate, APSHudType hud)
    {
    	DataRequest dataRequest = new DataRequest();
        dataRequest.resource = GlobalSettings.xUrl;
        // The caller's map is changed in place, gaining the type key before it is attached to the
        // request.
        data.put("type", "xaction");

    	dataRequest.data = data;
    	dataRequest.forceRefresh = true;
    	dataRequest.hud = hud;
    	// a queued request keeps the caller's delegate, which processPending posts it with
    	dataRequest.delegate = connectionStarted ? delegate : this;

    	if (connectionStarted == true) //A connection is already running
    	{
            requestMustBeQueued(dataRequest); //Add connection to pending
        } else {
			connectionStarted = true;
        	currentDelegate = delegate;
        	currentRequest = dataRequest;
        	// Callbacks for this request come back to this manager, which forwards the parsed
        	// actions to currentDelegate.
        	DataSource.getInstance().GetData(dataRequest);
        }
    }
    
    public void processPending()
    {
    	connectionStarted = false;
    	currentDelegate = null;
    	currentRequest = null;
        if(pendingRequests.size() > 0) {
            // The oldest request goes first.
            DataRequest newDataRequest = pendingRequests.get(0);

            // Removing the head before reposting keeps the queue first in, first out; the reposted
            // request starts at once because connectionStarted was just cleared.
            pendingRequests.remove(newDataRequest);

            currentDelegate = newDataRequest.delegate;
            postXActionWithData(newDataRequest.data, newDataRequest.delegate, newDataRequest.hud);
        }
    }
    
    public void requestMustBeQueued(DataRequest dataRequest)
    {
        pendingRequests.add(dataRequest);
    }
    
	public void dataLoaded(String data) 
	{
    	if (currentRequest.hud == APSHudType.kAPSHudTypeRegular)
    	{
			HudManager.getInstance().hideHud();
    	} else if (currentRequest.hud == APSHudType.kAPSHudTypeSpinner)
    	{
			HudManager.getInstance().hideSpinner(currentRequest.hudID);
    	}
		
		if (data != null && data.length() != 0)
		{
			XMLGetter xmlGetter = new XMLGetter();
			// Only "as" elements are collected from the response.
			ArrayList<String> awantedElements = new ArrayList<String>(Arrays.asList(new String[] { "as" } ));
			HashMap<String, Object> xmlResults = xmlGetter.XMLParse("xAction", data, awantedElements);
			
			if (xmlResults != null)
			{
				ArrayList<HashMap<String, Object>> actionsArray = UtilitiesClass.getWrapper(xmlResults, "as");
				
				if (actionsArray != null)
				{
					for (int i = 0; i < actionsArray.size(); i++) 
					{
						HashMap<String, Object> actionXMLDictionary = actionsArray.get(i);
						
			        	// With no current delegate the actions are parsed but not performed.
			        	if (this.currentDelegate != null)
			        	{
			        		actionManager = new ActionManager();
				        	actionManager.performAction(actionManager.actionFromDictionary(actionXMLDictionary), this.currentDelegate);
				        	actionManager = null;
			        	}
					}
				}
			}
		}
        // Runs even when the body is empty or cannot be parsed, so the queue always moves on.
        processPending();
	}

	@Override
	public void failed() 
	{
		if (currentRequest != null)
		{
	    	if (currentRequest.hud == APSHudType.kAPSHudTypeRegular)
	    	{
				HudManager.getInstance().hideHud();
	    	} else if (currentRequest.hud == APSHudType.kAPSHudTypeSpinner)
	    	{
				HudManager.getInstance().hideSpinner(currentRequest.hudID);
	    	}
		}
						   
        processPending();
	}
}

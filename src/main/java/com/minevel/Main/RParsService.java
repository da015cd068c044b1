package com.minevel.Main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.DataSources.DataSource;
import com.minevel.DataSources.DataSourceDelegate;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.XMLGetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Refreshes the shared params in the background: fetches the resource in the "rpars" extra,
 * and stores its first "cfg" under "appc_params", where the next launch (Main) finds it.
 */
public class RParsService extends Service implements DataSourceDelegate
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		DataSource.DataRequest dataRequest = new DataSource.DataRequest(intent.getStringExtra("rpars"));
		dataRequest.hud = DataSource.APSHudType.kAPSHudTypeNone;
		dataRequest.forceRefresh = true;
		dataRequest.delegate = this;
		DataSource.getInstance().GetData(dataRequest);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Stores the fetched "cfg" as Main.dataLoaded does; a reply without one changes nothing.
	 */
	public void dataLoaded(String XMLContents)
	{
		HashMap<String, Object> map = new XMLGetter().XMLParse("pars.xml", XMLContents,
				new ArrayList<String>(Arrays.asList(new String[]{"cfg"})));
		ArrayList<HashMap<String, Object>> cfg = map == null ? null : UtilitiesClass.getWrapper(map, "cfg");
		if (cfg != null && cfg.size() > 0)
			ACoreServices.addToSharedPreferences("appc_params", cfg.get(0));
		stopSelf();
	}

	public void failed()
	{
		stopSelf();
	}
}

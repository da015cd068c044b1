package com.minevel.DataBackupEngine;

import android.app.IntentService;
import android.content.Intent;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.ObjectSerializer;
import com.minevel.DataSources.DataSource;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.XMLGetter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the app's stored preferences on the app's server, under the backup app id and the
 * device: "requestType" 0 backs them up, 1 restores them (the first launch). Either way it
 * then broadcasts "com.minevel.DataBackup.receiver", whether the server answered or not.
 */
public class DataBackupService extends IntentService
{
	public DataBackupService()
	{
		super("DataBackupService");
	}

	protected void onHandleIntent(Intent intent)
	{
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("type", "xaction");
		data.put("appid", ACoreServices.getDataBackupAppId(this, ""));
		try
		{
			if (intent.getIntExtra("requestType", 0) == 1)
			{
				data.put("act", "restore");
				byte[] reply = post(data);
				Map<String, Object> prefs = (reply == null || reply.length == 0) ? null
						: (Map<String, Object>) ObjectSerializer.deserialize(new String(reply, "UTF-8"));
				if (prefs != null)
					for (Map.Entry<String, Object> pref : prefs.entrySet())
						ACoreServices.addToSharedPreferences(pref.getKey(), (Serializable) pref.getValue());
			}
			else
			{
				// The device id and the restore flag belong to this installation.
				HashMap<String, Object> prefs = new HashMap<String, Object>();
				for (String key : ACoreServices.getKeysSharedPreferences())
				{
					Object value = ACoreServices.getFromSharedPreferences(key, null);
					if (value != null && !key.equals("audid") && !key.equals("datarestored"))
						prefs.put(key, value);
				}
				data.put("act", "backup");
				data.put("data", ObjectSerializer.serialize(prefs));
				post(data);
			}
		}
		catch (Exception e)
		{
			DebugClass.Log("DataBackupService failed: " + e);
		}
		sendBroadcast(new Intent("com.minevel.DataBackup.receiver").setPackage(getPackageName()));
	}

	// Posts the fields as an xAction; the server's reply, or null when it could not be reached.
	private byte[] post(HashMap<String, Object> data)
	{
		ArrayList parts = ACoreServices.postBuilder(data);
		return parts == null ? null : new XMLGetter().executePost(new DataSource.DataRequest(GlobalSettings.xUrl), null, parts);
	}
}

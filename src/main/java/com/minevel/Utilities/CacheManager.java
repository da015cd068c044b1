package com.minevel.Utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.Main.GlobalSettings;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Keeps the server's responses in an SQLite table, keyed by the resource and its request data, with
 * the time each was stored.
 */
public class CacheManager extends SQLiteOpenHelper {

	private static CacheManager instance = null;
	private final Context context = ACoreServices.getContext();
	private SQLiteDatabase db = null;

	private CacheManager() {
		super(ACoreServices.getContext(), "cache.db", null, 1);
		try {
			db = getWritableDatabase();
		} catch (Exception e) {
			DebugClass.Log("Cache database unavailable: " + Log.getStackTraceString(e));
		}
	}

	/**
	 * The cache of the current app context, opened on first use.
	 */
	public static synchronized CacheManager getInstace() {
		if (instance == null || instance.context != ACoreServices.getContext()) instance = new CacheManager();
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE cache (resource TEXT NOT NULL, data TEXT NOT NULL, body TEXT, stored INTEGER, PRIMARY KEY (resource, data))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL("DROP TABLE IF EXISTS cache");
		onCreate(database);
	}

	/**
	 * True when the database could not be opened.
	 */
	public boolean dbNotConnected() {
		return db == null;
	}

	/**
	 * Stores (or replaces) the body for this resource and data, stamped with the current time.
	 */
	public synchronized void updateFromCache(String resource, HashMap<String, Object> data, String body) {
		if (db == null) return;
		ContentValues values = new ContentValues();
		values.put("resource", resource);
		values.put("data", key(data));
		values.put("body", body);
		values.put("stored", System.currentTimeMillis());
		db.insertWithOnConflict("cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The stored body when it is younger than GlobalSettings.cacheTimeout minutes, else null.
	 */
	public String hasCacheFor(String resource, HashMap<String, Object> data) {
		return read(resource, data, System.currentTimeMillis() - GlobalSettings.cacheTimeout * 60000L);
	}

	/**
	 * The stored body however old (the offline fallback), or null.
	 */
	public String getFromCache(String resource, HashMap<String, Object> data) {
		return read(resource, data, Long.MIN_VALUE);
	}

	private synchronized String read(String resource, HashMap<String, Object> data, long storedAfter) {
		if (db == null || resource == null) return null;
		Cursor c = db.rawQuery("SELECT body FROM cache WHERE resource = ? AND data = ? AND stored > ?",
				new String[] { resource, key(data), String.valueOf(storedAfter) });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** The request data as text with sorted keys, so equal maps give equal keys. */
	private static String key(HashMap<String, Object> data) {
		return data == null ? "" : new TreeMap<String, Object>(data).toString();
	}
}

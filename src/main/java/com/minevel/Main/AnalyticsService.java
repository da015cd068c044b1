/*
 * Sends one session's analytics as a multipart form POST in the background and starts itself again
 * until the reply confirms receipt. onHandleIntent copies the session extras into a map,
 * postBuilder adds device fields and encodes every entry as byte chunks, and executePost checks
 * the network, writes the chunks and reads the reply, gunzipping it when the header or URL calls
 * for it. deviceIdentifier supplies the udid field and keeps it in shared preferences;
 * isHostReachable and checkForGzip serve executePost.
 */
package com.minevel.Main;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.Dolphin.R;
import com.minevel.Utilities.DebugClass;
import android.util.Log;
import com.minevel.Utilities.UtilitiesClass;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

public class AnalyticsService extends IntentService
{
	public AnalyticsService()
	{
		super("AnalyticsService");
	}

	protected void onHandleIntent(Intent intent)
	{
		// A missing extra is stored as a null value; postBuilder then fails on it and returns
		// null, so nothing is sent and no retry starts.
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("appId", intent.getStringExtra("appId"));
		data.put("pages", intent.getStringExtra("pages"));
		data.put("page_count", intent.getStringExtra("page_count"));
		data.put("session_start", intent.getStringExtra("session_start"));
		data.put("session_end", intent.getStringExtra("session_end"));
		data.put("type", "xaction");
		data.put("act", "analytics");

		String xurl = intent.getStringExtra("xurl");

		// postBuilder also puts udid, timestamp and the device fields into data, but the retry
		// below copies only the original extras and xurl, so each attempt recomputes them, for
		// example with a fresh timestamp.
		ArrayList<byte[]> urlParameters = postBuilder(getApplicationContext(), data);

		if(urlParameters != null)
		{
			byte[] beRawData = executePost(getApplicationContext(), xurl, urlParameters);
			// A null reply, as when no network is connected or the request fails, becomes "",
			// which lacks the marker and so triggers a retry.
			String beData = (beRawData == null)?"":new String(beRawData);

			DebugClass.Log("Finished loading, data received: "+ beData);
			
			// Retry until the server confirms the analytics were received.
			if(!beData.contains("analyticsReceived"))
			{
				// The retry is a fresh start of this service, issued right away.
				Intent analyticsServiceIntent = new Intent(this, AnalyticsService.class);
				analyticsServiceIntent.putExtra("appId", data.get("appId"));
				analyticsServiceIntent.putExtra("pages", data.get("pages"));
				analyticsServiceIntent.putExtra("page_count", data.get("page_count"));
				analyticsServiceIntent.putExtra("session_start", data.get("session_start"));
				analyticsServiceIntent.putExtra("session_end", data.get("session_end"));
				analyticsServiceIntent.putExtra("xurl", xurl);
				startService(analyticsServiceIntent);
			}
		}
	}

	/**
	 * Builds the body as byte chunks: an opening boundary, then per key a header, the value and
	 * the next boundary, the last one closing the body. The boundary must match the Content-Type
	 * set in executePost. Adds fields to the caller's map; returns null on any exception or a null
	 * request.
	 */
	public static ArrayList<byte[]> postBuilder(Context context, HashMap<String, String> request)
	{
		DebugClass.Log("Full URL request, processing from web: ");

		ArrayList<byte[]> data = new ArrayList<byte[]>();
		byte[] keyNtrnNvalue;

		if(request != null)
		{
			try
			{
				// The opening boundary is the first chunk; each field then adds a header, a value
				// and a boundary, so n fields give 1 + 3n chunks.
				keyNtrnNvalue = "--0xKhTmLbOuNdArY\r\n".getBytes("UTF-8");
				data.add(keyNtrnNvalue);

				Iterator<?> keys;

				request.put("udid", deviceIdentifier(context));
				// Seconds since the epoch: 1700000000123 ms becomes "1700000000".
				request.put("timestamp", System.currentTimeMillis()/1000+"");
				request.put("timezone", UtilitiesClass.getTimezone());

				boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
				// Platform code comes from the isTablet boolean resource: "4" on tablets, "3"
				// otherwise.
				String platform = isTablet?"4":"3";
				request.put("platform", platform);

				String device = Build.MODEL;

				// The manufacturer is prefixed only when the model lacks it: manufacturer "M" with
				// model "M X1" stays "M X1", while model "X1" becomes "M X1".
				if(!Build.MODEL.contains(Build.MANUFACTURER)) {
					device = Build.MANUFACTURER + " " + Build.MODEL;
				}

				request.put("device", device);
				request.put("os", Build.VERSION.RELEASE);


				TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String carrier = telMgr.getNetworkOperatorName();

				// The carrier field is sent only when the operator name is non-empty.
				if(carrier != null && carrier.length() > 0)
					request.put("carrier", carrier);

				// Fields are written in the map's iteration order, which HashMap does not fix.
				for(keys = request.keySet().iterator();keys.hasNext();)
				{
					String key = (String)keys.next();
					String value = request.get(key);

					// Write the current name=value combo we were sent.
					String keyName = "Content-Disposition: form-data; name=\""+key+"\"\r\n\r\n";
					keyNtrnNvalue = keyName.getBytes("UTF-8");
					data.add(keyNtrnNvalue);
					// A null value throws here, and the catch returns null for the whole body.
					keyNtrnNvalue = value.getBytes("UTF-8");
					data.add(keyNtrnNvalue);
					keyNtrnNvalue = "\r\n--0xKhTmLbOuNdArY\r\n".getBytes("UTF-8");
					data.add(keyNtrnNvalue);

					DebugClass.Log("Appended POST data: key = " + key + " |  value = " + value);

				}
				// The last boundary closes the body.
				data.set(data.size() - 1, "\r\n--0xKhTmLbOuNdArY--\r\n".getBytes("UTF-8"));

			}
			catch(Exception e)
			{
				e.printStackTrace();

				return null;
			}
		}

		// Only a null request leaves data empty, since otherwise the opening boundary is always
		// added.
		if(data.size() == 0) {
			data = null;
		}

		return data;
	}

	/**
	 * Returns the ID stored under "audid", as ACoreServices.init read it. Without one it uses
	 * ANDROID_ID, falling back to 64 random bits in hex when that is null, the listed value, or
	 * shorter than 15 characters. It is stored so later calls return the same ID.
	 */
	public static String deviceIdentifier(Context context)
	{
		String aoidString = ACoreServices.getUDID();

		if(aoidString == null)
		{
			String OpenUDID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if(OpenUDID == null || OpenUDID.equals("9774d56d682e549c") || OpenUDID.length() < 15)
			{
				final SecureRandom random = new SecureRandom();
				// Hex drops leading zeros, so this ID can be shorter than 16 characters.
				OpenUDID = new BigInteger(64, random).toString(16);
			}
			aoidString = OpenUDID;

			context.getSharedPreferences("GlobalSettings", Context.MODE_PRIVATE).edit().putString("audid", aoidString).commit();
		}

		return aoidString;
	}

	public byte[] executePost(Context context, String targetURL, ArrayList<byte[]> urlParameters)
	{
		HttpURLConnection connection = null;

		// Without a connected network it returns null before opening a connection, and
		// onHandleIntent then retries.
		if(!isHostReachable(context, targetURL)) {
			return null;
		}

		// Create connection.
		try
		{
			// Only spaces are escaped; "a b" becomes "a%20b".
			URL url = new URL(targetURL.replace(" ", "%20"));
			connection = (HttpURLConnection)url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			// The boundary here must match the one written by postBuilder.
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=0xKhTmLbOuNdArY");
		}
		catch (Exception e)
		{
			DebugClass.Log("executePost send exception: " + Log.getStackTraceString(e));

			return null;
		}

		try
		{
			// A failed write is ignored, and the method still tries to read a reply.
			DataOutputStream os = new DataOutputStream(connection.getOutputStream());

			for(int i = 0; i < urlParameters.size(); i++)
			{
				os.write(urlParameters.get(i));
			}

			os.flush();
			os.close();
		}
		catch(Exception e)
		{
			// Ignore.
		}

		// Get Response
		InputStream is = null;
		GZIPInputStream gzip = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream bufferOutputStream = null;

		try
		{
			is = connection.getInputStream();
			bufferOutputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];

			int readCount;

			// If needs gzip.
			if(checkForGzip(connection) || targetURL.endsWith(".gz") || targetURL.endsWith(".gzip"))
			{
				gzip = new GZIPInputStream(new BufferedInputStream(is));
				while((readCount = gzip.read(buffer)) != -1)
				{
					bufferOutputStream.write(buffer, 0, readCount);
				}
			}
			else // Normal
			{
				bis = new BufferedInputStream(is);
				while ((readCount = bis.read(buffer)) != -1) {
					bufferOutputStream.write(buffer, 0, readCount);
				}
			}

			// The raw stream is closed here on success; the wrapping stream and the connection are
			// closed in finally.
			if(is != null)
			{
				is.close();
			}
		}
		catch(Exception e)
		{
			// When reading fails, as when an HTTP error status makes getInputStream throw, the
			// streams and connection are closed here and again in finally.
			DebugClass.Log("executePost get response exception: " + Log.getStackTraceString(e));

			try
			{
				if(gzip != null)
				{
					gzip.close();
				}
				else if(bis != null)
				{
					bis.close();
				}

				if(connection != null)
				{
					connection.disconnect();
				}
			}
			catch (IOException e2)
			{
				DebugClass.Log("executePost get response close connection exception: " + Log.getStackTraceString(e2));
				return null;
			}
		}
		finally
		{
			try
			{
				if(gzip != null)
				{
					gzip.close();
				}
				else if(bis != null)
				{
					bis.close();
				}

				if(connection != null)
				{
					connection.disconnect();
				}
			}
			catch (IOException e)
			{
				DebugClass.Log("executePost get response connection finally exception: " + Log.getStackTraceString(e));
				return null;
			}

		}

		// A body is returned only if a reading stream was created; if getInputStream or the
		// GZIPInputStream constructor throws, both stay null and the result is null.
		return (gzip != null || bis != null)?bufferOutputStream.toByteArray():null;
	}

	public boolean checkForGzip(HttpURLConnection connection)
	{
		ArrayList<String> validGzip = new ArrayList<String>( Arrays.asList(new String[] {
				"application/gzip", "application/x-gzip", "application/x-gunzip", "application/gzipped", "application/gzip-compressed",
				"application/x-compressed", "application/x-compress", "gzip/document", "application/octet-stream"} ));

		String contentType = connection.getHeaderField("Content-Type");
		boolean needsGunzip = (contentType != null && validGzip.contains(contentType));

		needsGunzip = false;

		String contentEncoding = connection.getHeaderField("Content-Encoding");

		// Only a Content-Encoding of exactly "gzip" returns true; "x-gzip" or any Content-Type
		// gives false.
		if(contentEncoding != null && contentEncoding.equals("gzip"))
		{
			needsGunzip = true;
		}

		return needsGunzip;
	}

	public static boolean isHostReachable(Context context, String linkToCheck)
	{
		boolean connected = true;

		// Only links starting with "http", https included, are checked, and others count as
		// reachable; the check looks for a connected active network and does not contact the host.
		if(linkToCheck.startsWith("http"))
		{
			ConnectivityManager mConnectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = mConnectivity.getActiveNetworkInfo();

			if( netInfo == null
					|| !netInfo.isConnected() )
			{
				//Not connected to a network
				connected = false;
			}
		}

		return connected;
	}
}

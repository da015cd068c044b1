/*
 * Fetches remote or bundled resources as bytes or files, posts raw request bodies, shortens links
 * through a web service, and parses XML text into maps. FileGrab and executePost share the same
 * read loop. They open the source, let checkForSkipCache mark the DataRequest uncacheable from
 * response headers, choose gzip or plain decoding via checkForGzip or the file suffix, and collect
 * the body in memory. FileGrab keeps its streams in instance fields for cleanup to release, while
 * executePost uses locals. XMLParse normalises text and runs a SAX parse through
 * XMLContentHandler, and failures everywhere are logged and reported as null or false.
 */
package com.minevel.Utilities;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.DataSources.DataSource.APSCachePolicy;
import com.minevel.DataSources.DataSource.DataRequest;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.GlobalSettings.DebugType;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XMLGetter {

	/**
	 * Chunk size for every copy loop; each read fills at most this many bytes before they are
	 * appended to the output buffer.
	 */
	private static final int BUFFER_SIZE            = 8192;
	/**
	 * Streams used by FileGrab stay set after it returns, until cleanup closes and clears them;
	 * being shared instance state, one XMLGetter should run one grab at a time.
	 */
	private BufferedInputStream bis                 = null;
	private java.util.zip.GZIPInputStream zis       = null;
	private ByteArrayOutputStream out               = null;
	
	/**
	 * Returns the map built by XMLContentHandler for the requested element names, or null when the
	 * text is an empty par body or parsing fails; exceptions and OutOfMemoryError are caught and
	 * logged, never thrown.
	 */
	public HashMap<String, Object> XMLParse(String fileName, String XMLContents, ArrayList<String> elements) 
	{
		HashMap<String, Object> retVal = null;
		
		try {
			String xmlfile = XMLContents;
			// Trimming first lets the empty-body and length checks below see the text without
			// surrounding whitespace.
			xmlfile = xmlfile.trim();
			
			//see if we have a BOM in the file.
			int xmlpos = xmlfile.indexOf("<?xml");
			if (xmlpos != -1)
			{
				// Anything before the XML declaration is dropped; for example "xx<?xml
				// version=\"1.0\"?><a/>" gives xmlpos 2 and becomes "<?xml version=\"1.0\"?><a/>".
				// Text with no declaration is kept whole.
				xmlfile = xmlfile.substring(xmlpos);
			}
			
			//fix the body if you're missing the termination
			if (xmlfile.contains("<par>") == true)
			{
				// Only the first par tag receives the doctype in front of it; later par tags are
				// left as they are.
				xmlfile = xmlfile.replaceFirst("<par>", "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><par>");
				
				// Text after the last '>' is cut in both branches. With a closing tag,
				// "<par>a</par> junk" ends at "</par>"; without one, "<par><b>a</b>tail" is cut to
				// end at "</b>" and "\n</par>" is appended.
				if (xmlfile.lastIndexOf("</par>") != -1)
				{
					//body has a terminator, be sure it's at the end
					xmlfile = xmlfile.substring(0, xmlfile.lastIndexOf(">") + 1);
				} else {
					//body is lacking a terminator, add it
					xmlfile = xmlfile.substring(0, xmlfile.lastIndexOf(">") + 1) + "\n</par>";
				}
			}
			

			// A par body holding nothing but one line break (CRLF, LF or CR) also counts as empty,
			// and retVal then stays null without running the parser.
			if (xmlfile.contains("<par></par>") || 
					xmlfile.contains("<par>\r\n</par>") || 
					xmlfile.contains("<par>\n</par>") || 
					xmlfile.contains("<par>\r</par>") ||
					xmlfile.length() == 0 || 
					xmlfile == null) 
			{
				//if you find an empty body, return nulls
			} else {
				

				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// Every external entity, the doctype's DTD included, resolves to an empty source,
				// so the parse never fetches that DTD over the network.
				xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
	
				// The handler collects only the listed element names, and its map is read once
				// parse has returned.
				XMLContentHandler contentHandler = new XMLContentHandler(elements);
				xr.setContentHandler(contentHandler);
	
				StringReader sr = new StringReader(xmlfile);
				InputSource is = new InputSource(sr);
				
				xr.parse(is);
	
				retVal = contentHandler.getContents();
			}
		} catch (Exception e) {
			// A toast is shown only in Catalyst debug mode with a GenericViewController on screen;
			// the log line below is written in every case.
			if (GlobalSettings.DEBUG == DebugType.Catalyst)
			{
				if (GlobalSettings.currentView instanceof GenericViewController)
				{
					Toast.makeText(GlobalSettings.currentView.parentActivity,
							"Error parsing file " + fileName + " with error: " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			DebugClass.Log("Error parsing file " + fileName + " with error: " + e.getMessage());
		} catch (OutOfMemoryError err) {
			// Very large input can exhaust memory while building the string or the result; that is
			// logged too and null is returned.
			DebugClass.Log("Error parsing file " + fileName + " with error: " + err.toString());
		}
		
		return retVal;
	}

	// Method     : FileGrabTempFile
	// Parameters : host - the address to download, location - the local file path
	// Returns    : true (if successful), false otherwise
	// Description: http connection call that downloads a file and stores it locally

	public boolean FileGrabTempFile(String host, String location, Context parentActivity) 
	{
		// Stays false unless both the download and the file write finish without an exception; an
		// unreachable host skips the attempt entirely.
		boolean retVal = false;
        
		if (UtilitiesClass.isHostReachable(host))
		{
			try 
			{
				// Only spaces are escaped, so every other character must already be valid in a
				// URL.
				URL urlObj = new URL(host.replace(" ", "%20"));
	
	
		        HttpURLConnection connection = null;
		        connection = (HttpURLConnection) urlObj.openConnection();
		        connection.setDoInput(true);
		        // Connect and read each time out after 30 seconds, and the resulting exception is
		        // turned into a false result by the catch.
		        connection.setConnectTimeout(30000);
		        connection.setReadTimeout(30000);
		        connection.connect();
		        
		        // Commons IO writes the whole response to the path, replacing any existing file
		        // there, and closes the input stream.
		        FileUtils.copyInputStreamToFile(connection.getInputStream(), new File(location));
	
	        	if(connection != null) 
	        	{
	        		connection.disconnect();
	        	}
	        	
	        	retVal = true;
			} catch (Exception ex) 
			{
				DebugClass.Log("FileGrabTempFile exception: " + Log.getStackTraceString(ex));
			}
		}

        return retVal;
	}

	
	// Method     : FileGrab
	// Parameters : dataRequest - the request, alternateUrl - used instead of the
	//              request's resource when not null
	// Returns    : byte[] (if successful), null otherwise
	// Description: downloads a file over http, or reads it from the assets when
	//              the address is not an http one
	// NOTE       : Same method used to grab NonXML Resources, so be aware of
	//              that
	public byte[] FileGrab(DataRequest dataRequest, String alternateUrl) 
	{
		// Stays null when the host check fails; every failure inside returns null directly.
		byte[] retVal = null;
		
        String host = "";
        // alternateUrl overrides the request's resource, but the request is still used for its
        // cache policy.
        if (alternateUrl != null)
        {
        	host = alternateUrl;
        } else {
        	host = dataRequest.resource;
        }
        

		if (UtilitiesClass.isHostReachable(host))
		{
			// Any host string containing "http", so both http and https addresses, is fetched over
			// the network; anything else is treated as a path inside the app's assets.
			if (host.contains("http"))
			{
		        InputStream is = null;
		        HttpURLConnection connection = null;
		
		        try 
		        {
					URL urlObj = new URL(host.replace(" ", "%20"));
		
			        connection = (HttpURLConnection) urlObj.openConnection();
			        connection.setDoInput(true);
			        connection.setConnectTimeout(30000);
			        connection.setReadTimeout(30000);
			        connection.connect();
			
			        is = connection.getInputStream();
			        
			        // Headers are read before the body, so the cache policy can already be
			        // switched to skip even if reading the body later fails.
			        checkForSkipCache(connection, dataRequest);
	
					out = new ByteArrayOutputStream();
					int current = 0;
					byte[] data = new byte[BUFFER_SIZE];
	
					// Decompression follows the Content-Encoding header or a .gz/.gzip suffix; for
					// example "data.xml.gz" served without that header is still gunzipped.
					if(checkForGzip(connection) || host.endsWith(".gz") || host.endsWith(".gzip")) 
					{
						// Set our gzip input stream
						zis = new java.util.zip.GZIPInputStream(new BufferedInputStream(is));
						
						while ((current = zis.read(data)) != -1) 
						{
							out.write(data, 0, current);
						}
					} else {
						// Set our normal stream
						bis = new BufferedInputStream(is);
		
						while ((current = bis.read(data)) != -1) 
						{
							out.write(data, 0, current);
						}
					}
		
					// Guess were done here;
					if(is != null) {
						is.close();
					}
				} catch (Exception ex)
				{
					DebugClass.Log("FileGrab http connection exception: " + Log.getStackTraceString(ex));
					return null;
				} finally {
					// Closing the outer gzip or buffered stream also closes the connection stream
					// beneath it; a failure while closing discards the body and returns null.
					try 
					{
						if(zis != null) 
						{
							zis.close();
						} else if(bis != null) 
						{
							bis.close();
						}
		
						if(connection != null) 
						{
							connection.disconnect();
						}
					} catch (IOException ex) 
					{
						DebugClass.Log("FileGrab http connection finally exception: " + Log.getStackTraceString(ex));
						return null;
					}
				}
		
				// out is a field, so the collected bytes also stay reachable through it until
				// cleanup closes it.
				if(zis != null || bis != null) 
				{
					retVal = out.toByteArray();
				} else 
				{
					return null;
				}
			} else {
		        // Assets are opened from the core services context, so a non-http host must be a
		        // path relative to the assets folder.
		        java.io.InputStream is = null;
		
		        try
		        {
		        	is = ACoreServices.getContext().getAssets().open(host);
		
		        	byte[] data = new byte[BUFFER_SIZE];
					int current;
		
					out = new ByteArrayOutputStream();
		
					// With no response headers here, only the suffix decides whether the asset is
					// gunzipped.
					if (host.endsWith(".gz") || host.endsWith(".gzip"))
					{
						// Set our gzip input stream
						this.zis = new java.util.zip.GZIPInputStream(new BufferedInputStream(is));
		
						while ((current = this.zis.read(data)) != -1) 
						{
							this.out.write(data, 0, current);
						}
		
					} else {
						// Set our normal stream
						this.bis = new BufferedInputStream(is);
		
						while ((current = this.bis.read(data)) != -1) 
						{
							this.out.write(data, 0, current);
						}
					}
		
					// Guess were done here;
					if(is != null) 
					{
						is.close();
					}
				} catch (Exception ex)
				{
					DebugClass.Log("FileGrab assets connection exception: " + Log.getStackTraceString(ex));
					return null;
				} finally
				{
					try 
					{
						if(zis != null) {
							zis.close();
						} else if(bis != null) 
						{
							bis.close();
						}
					} catch (IOException ex)
					{
						DebugClass.Log("FileGrab assets connection finally exception: " + Log.getStackTraceString(ex));
						return null;
					}
				}
		
				if(zis != null || bis != null) 
				{
					retVal = out.toByteArray();
				} else 
				{
					return null;
				}
			}
		}
        
		return retVal;
	}
	
	
	/**
	 * Sends params as the raw POST body and returns the response bytes, or null on any failure in
	 * setup, sending or reading; its streams are locals, so cleanup has nothing to release
	 * afterwards.
	 */
	public byte[] executePost(DataRequest dataRequest, String alternateUrl, ArrayList<byte[]> params) 
	{
		byte[] retVal = null;
		
        String targetURL = "";
        if (alternateUrl != null)
        {
        	targetURL = alternateUrl;
        } else {
        	targetURL = dataRequest.resource;
        }
        
        if (UtilitiesClass.isHostReachable(targetURL))
        {
			URL url;
	        HttpURLConnection connection;
			try 
			{
				url = new URL(targetURL.replace(" ", "%20"));
		        connection = (HttpURLConnection)url.openConnection();
		        connection.setDoInput(true);
		        connection.setDoOutput(true);
		        connection.setUseCaches(false);
		        connection.setConnectTimeout(30000);
		        connection.setReadTimeout(30000);
		        
		        connection.setRequestMethod("POST");
		        connection.setRequestProperty("Connection", "Keep-Alive");
		        // Each params entry is written unchanged, so callers must supply parts already
		        // framed with this boundary string.
		        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=0xKhTmLbOuNdArY");
			} catch (Exception ex)
			{
				DebugClass.Log("executePost send exception: " + Log.getStackTraceString(ex));
				return null;
			}        
	        
			try 
			{
		        //Send request
		        DataOutputStream wr = new DataOutputStream(connection.getOutputStream ());
		 
		        // Entries go out in list order and an empty list sends an empty body; params
		        // itself must not be null.
		        for (int i = 0; i < params.size(); i++)
		        {
		        	wr.write(params.get(i));
		        }
		        
		        wr.flush();
		        wr.close();
			} catch (Exception ex)
			{
				DebugClass.Log("executePost send exception: " + Log.getStackTraceString(ex));
				return null;
			}

	        java.io.InputStream is = null;
	        BufferedInputStream bis = null;
	        java.util.zip.GZIPInputStream zis = null;
	        ByteArrayOutputStream out = null;
	
	        try 
	        {
	        	is = connection.getInputStream();
	        	
	        	// As in FileGrab, a no-store or no-cache response switches the request's cache
	        	// policy to skip.
	        	checkForSkipCache(connection, dataRequest);
	        	
	        	out = new ByteArrayOutputStream();

	        	byte[] data = new byte[BUFFER_SIZE];
	        	int current;
	
	        	if (checkForGzip(connection) || targetURL.endsWith(".gz") || targetURL.endsWith(".gzip")) 
	        	{
	        		// Set our gzip input stream
	        		zis = new java.util.zip.GZIPInputStream(new BufferedInputStream(is));
	
	        		while ((current = zis.read(data)) != -1) 
	        		{
	        			out.write(data, 0, current);
	        		}
	
	        	} else {
	        		// Set our normal stream
	        		bis = new BufferedInputStream(is);
	
	        		while ((current = bis.read(data)) != -1) 
	        		{
	        			out.write(data, 0, current);
	        		}
	        	}
	
	        	// Guess were done here;
	        	if(is != null) {
	        		is.close();
	        	}
	        	
	        } catch (Exception ex) 
	        {
	        	DebugClass.Log("executePost get response exception: " + Log.getStackTraceString(ex));
	        	try 
	        	{
	        		if(zis != null) {
	        			zis.close();
	        		} else if(bis != null) {
	        			bis.close();
	        		}
	        		if(connection != null) 
	        		{
	        			connection.disconnect();
	        		}
	        	} catch (IOException closeEx) 
	        	{
	        		DebugClass.Log("executePost get response close connection exception: " + Log.getStackTraceString(closeEx));
	        		return null;
	        	}
	        	// What was read before the error is only part of the response.
	        	return null;
	        } finally {
	        	// After a read error the catch has already closed and disconnected; this block
	        	// does the same on every exit path.
	        	try 
	        	{
	        		if(zis != null) {
	        			zis.close();
	        		} else if(bis != null) {
	        			bis.close();
	        		}
	        		if(connection != null) 
	        		{
	        			connection.disconnect();
	        		}
	        	} catch (IOException ex) 
	        	{
	        		DebugClass.Log("executePost get response connection finally exception: " + Log.getStackTraceString(ex));
	        		return null;
	        	}
	        }

	        // if gzip stream is not null or bis is not null 
	        if(zis != null || bis != null) 
	        {
	        	retVal = out.toByteArray();
	        	
	        } else 
	        {
	        	return null;
	        }
        }
        
		return retVal;
        
	}
	
	
	// Method     : GetData
	// Parameters : URL - the address to shorten
	// Returns    : String from tinyurl (if successful), the encoded URL otherwise
	// Description: Makes a Web Service call to tinyurl to get a response
	//              string
	//
    public String GetData(String URL) 
    {
    	// This fallback escapes only spaces, and it is what the caller receives when the service
    	// cannot be reached or the call throws.
    	String encodedURL = URL.replace(" ", "%20");

    	String retVal = encodedURL;

    	HttpClient httpclient = new DefaultHttpClient();
    	// The whole URL, its own query and fragment included, is one parameter of the request.
    	HttpPost httppost = new HttpPost("http://tinyurl.com/api-create.php?url=" + Uri.encode(URL));

    	// Make sure we can reach tinyurl, if not, don't crash just return the encoded URL
    	if(UtilitiesClass.isHostReachable("http://tinyurl.com/api-create.php?url=" + Uri.encode(URL))) {
	    	try {
	    		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	    		HttpResponse response = httpclient.execute(httppost);
	    		// The response body is the shortened link as plain text, decoded by toString with
	    		// the platform default charset.
	    		response.getEntity().writeTo(outStream);
	    		retVal = outStream.toString();
	    	} catch (ClientProtocolException e) {
    		} catch (IOException e) {
    		}
    	}
    	return retVal;
    }

	/**
	 * Closes and clears the stream fields left by FileGrab so the object can be dropped or reused;
	 * an exception is only logged.
	 */
	public void cleanup() 
	{
		try 
		{
			if (this.bis != null)
			{
				this.bis.close();
				this.bis = null;
			}
			
			if (this.zis != null)
			{
				this.zis.close();
				this.zis = null;
			}
			
			if (this.out != null)
			{
				this.out.close();
				this.out = null;
			}
		} catch (Exception ex)
		{
			DebugClass.Log("Cannot cleanup XMLGetter: " + ex.toString());
		}
	}
	
	/**
	 * Can only lower the request's cache policy to skip; it never turns caching back on.
	 */
	public void checkForSkipCache(HttpURLConnection connection, DataRequest dataRequest) 
	{
		String cacheControlValue = connection.getHeaderField("Cache-Control");
		if(cacheControlValue != null) 
		{
			// The header may list several directives, e.g. "private, no-store".
			if(cacheControlValue.contains("no-store")) 
			{
				dataRequest.cache = APSCachePolicy.kAPSCachePolicySkip;
			}
		}

		String pragmaValue = connection.getHeaderField("Pragma");
		if(pragmaValue != null) 
		{
			if(pragmaValue.equals("no-cache")) 
			{
				dataRequest.cache = APSCachePolicy.kAPSCachePolicySkip;
			}
		}
	}
	
	/**
	 * Returns true only when Content-Encoding is exactly "gzip"; "x-gzip" or "gzip, br" give
	 * false, leaving callers to rely on the file suffix.
	 */
	public boolean checkForGzip(HttpURLConnection connection) 
	{
		String[] knownGzipTypes = new String[] {
				"application/gzip", "application/x-gzip", "application/x-gunzip", "application/gzipped", "application/gzip-compressed",
				"application/x-compressed", "application/x-compress", "gzip/document", "application/octet-stream"
		};

		ArrayList<String> knownGzipTypesList = new ArrayList<String>(Arrays.asList(knownGzipTypes));

		// Only the Content-Encoding header decides whether the response is gzip
		boolean gzipEnabled = false;

		String contentType = connection.getHeaderField("Content-Type"); 

		if(contentType != null) 
		{
			if(knownGzipTypesList.contains(contentType)) 
			{
			}
		}

		String contentEncoding = connection.getHeaderField("Content-Encoding");
		if(contentEncoding != null) 
		{
			if(contentEncoding.equals("gzip")) 
			{
				gzipEnabled = true;
			}
		}

		return gzipEnabled;
	}

}

// Stand-in for the Bing Maps Android SDK's org.bingmaps.sdk.BingMapsView (a map renderer): a
// WebView that loads the map page the app gives it and keeps the centre, zoom and style. It tells
// the map loaded listener once the page has loaded, and hands the map's state to the page through
// these functions when the page defines them: setCenterAndZoom(lat, lon, zoom),
// setMapStyle(style), addLayer(name) and updateLayer(name, pins) (pins: a JSON array of
// {lat, lon, icon, width, height, meta}, in the order they were added).
package org.bingmaps.sdk;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * A Bing map in a WebView.
 */
public class BingMapsView extends WebView
{
	/** Keeps the layers of a BingMapsView. */
	public class LayerManager
	{
		/** Shows layer on the map. */
		public void addLayer(EntityLayer layer)
		{
			callScript("addLayer", JSONObject.quote(layer.name));
		}
	}

	private final LayerManager layerManager = new LayerManager();
	private String contents;
	private Coordinate center = new Coordinate(0, 0);
	private double zoom;
	private MapLoadedListener mapLoadedListener;
	private boolean loaded = false;

	/** A map view. */
	public BingMapsView(Context context)
	{
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				if (progress == 100 && !BingMapsView.this.loaded)
				{
					BingMapsView.this.loaded = true;
					if (BingMapsView.this.mapLoadedListener != null)
					{
						BingMapsView.this.mapLoadedListener.onAvailableChecked();
					}
				}
			}
		});
	}

	/** Sets the HTML of the map page. */
	public void setMapViewContents(String html)
	{
		this.contents = html;
	}

	/** Loads the map page (with the app's assets as its base) centred on center at zoom. */
	public void loadMap(String key, Coordinate center, double zoom)
	{
		if (center != null)
		{
			this.center = center;
		}
		this.zoom = zoom;
		loadDataWithBaseURL("file:///android_asset/", this.contents, "text/html", "utf-8", null);
	}

	/** Sets who is told when the map page has loaded. */
	public void setMapLoadedListener(MapLoadedListener listener)
	{
		this.mapLoadedListener = listener;
	}

	/** The map's layers. */
	public LayerManager getLayerManager()
	{
		return this.layerManager;
	}

	/** Centres the map on center at zoom. */
	public void setCenterAndZoom(Coordinate center, double zoom)
	{
		this.center = center;
		this.zoom = zoom;
		callScript("setCenterAndZoom", center.Latitude + "," + center.Longitude + "," + zoom);
	}

	/** The centre. */
	public Coordinate getCenter()
	{
		return this.center;
	}

	/** The zoom level. */
	public double getZoomLevel()
	{
		return this.zoom;
	}

	/** Sets the map style ("Microsoft.Maps.MapTypeId.road", ".aerial"). */
	public void setMapStyle(String style)
	{
		callScript("setMapStyle", JSONObject.quote(style));
	}

	/** Calls function with args in the map page when the page defines it. */
	void callScript(String function, String args)
	{
		loadUrl("javascript:if(window." + function + ")" + function + "(" + args + ");");
	}
}

// Stand-in for the Bing Maps Android SDK's org.bingmaps.sdk.EntityLayer: a named list of pins
// that updateLayer hands to the map page.
package org.bingmaps.sdk;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * A layer of pins on a BingMapsView.
 */
public class EntityLayer
{
	final String name;
	private final ArrayList<Pushpin> pins = new ArrayList<Pushpin>();
	private BingMapsView view;

	/** A layer called name. */
	public EntityLayer(String name)
	{
		this.name = name;
	}

	/** Sets the map the layer shows on. */
	public void setBingMapsView(BingMapsView view)
	{
		this.view = view;
	}

	/** Adds pin (shown at the next updateLayer). */
	public void add(Pushpin pin)
	{
		this.pins.add(pin);
	}

	/** Removes every pin (gone at the next updateLayer). */
	public void clear()
	{
		this.pins.clear();
	}

	/** Shows the layer's pins on the map. */
	public void updateLayer()
	{
		JSONArray array = new JSONArray();
		try
		{
			for (Pushpin pin : this.pins)
			{
				array.put(pin.toJSON());
			}
		}
		catch (JSONException e)
		{
			return;
		}
		this.view.callScript("updateLayer", org.json.JSONObject.quote(this.name) + "," + array);
	}
}

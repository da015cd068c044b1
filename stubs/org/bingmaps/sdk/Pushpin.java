// Stand-in for the Bing Maps Android SDK's org.bingmaps.sdk.Pushpin.
package org.bingmaps.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pin at a coordinate, with optional metadata (a JSON text) for the page.
 */
public class Pushpin
{
	private final Coordinate location;
	private final PushpinOptions options;
	private final String metadata;

	/** A pin at location looking as options say. */
	public Pushpin(Coordinate location, PushpinOptions options)
	{
		this(location, options, null);
	}

	/** A pin at location looking as options say, carrying metadata (JSON). */
	public Pushpin(Coordinate location, PushpinOptions options, String metadata)
	{
		this.location = location;
		this.options = options;
		this.metadata = metadata;
	}

	/** The pin as the page's updateLayer gets it. */
	JSONObject toJSON() throws JSONException
	{
		return new JSONObject().put("lat", this.location.Latitude).put("lon", this.location.Longitude)
				.put("icon", this.options.Icon).put("width", this.options.Width).put("height", this.options.Height)
				.put("meta", this.metadata == null ? null : new JSONObject(this.metadata));
	}
}

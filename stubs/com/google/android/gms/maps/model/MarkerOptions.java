// Stand-in for Google Maps' com.google.android.gms.maps.model.MarkerOptions: what a new marker
// shows.
package com.google.android.gms.maps.model;

/**
 * Options for a new marker.
 */
public final class MarkerOptions
{
	LatLng position;
	String title, snippet;
	boolean draggable;

	/** Sets the marker's position. */
	public MarkerOptions position(LatLng position)
	{
		this.position = position;
		return this;
	}

	/** Sets the info window's title. */
	public MarkerOptions title(String title)
	{
		this.title = title;
		return this;
	}

	/** Sets the info window's text. */
	public MarkerOptions snippet(String snippet)
	{
		this.snippet = snippet;
		return this;
	}

	/** Lets the user drag the marker. */
	public MarkerOptions draggable(boolean draggable)
	{
		this.draggable = draggable;
		return this;
	}

	/** Sets the marker's image (the stand-in draws a plain shape). */
	public MarkerOptions icon(BitmapDescriptor icon)
	{
		return this;
	}
}

// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker: a pin on the stand-in map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker on a GoogleMap; equal only to itself.
 */
public final class Marker
{
	private final GoogleMap map;
	private LatLng position;
	private final String title;
	private String snippet;
	private final boolean draggable;

	/** The marker that map adds for options. */
	public Marker(GoogleMap map, MarkerOptions options)
	{
		this.map = map;
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
		this.draggable = options.draggable;
	}

	/** Where the marker stands. */
	public LatLng getPosition()
	{
		return this.position;
	}

	/** Moves the marker. */
	public void setPosition(LatLng position)
	{
		this.position = position;
		this.map.refresh();
	}

	/** The info window's title. */
	public String getTitle()
	{
		return this.title;
	}

	/** The info window's text. */
	public String getSnippet()
	{
		return this.snippet;
	}

	/** Sets the info window's text. */
	public void setSnippet(String snippet)
	{
		this.snippet = snippet;
	}

	/** True when the user may drag the marker. */
	public boolean isDraggable()
	{
		return this.draggable;
	}

	/** Opens this marker's info window. */
	public void showInfoWindow()
	{
		this.map.showInfoWindow(this);
	}

	/** Closes this marker's info window. */
	public void hideInfoWindow()
	{
		this.map.hideInfoWindow(this);
	}

	/** Takes the marker off the map. */
	public void remove()
	{
		this.map.removeMarker(this);
	}
}

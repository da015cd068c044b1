// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap: the state of a stand-in map
// (markers, camera, map type, listeners and the open info window), drawn by its MapView. A
// camera move tells the camera listener; a tap on an info window tells the info window listener;
// dragging a draggable marker tells the drag listener. While my-location is enabled, the device's
// location fixes (LocationManager's updates from its enabled providers) go to the my-location
// listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;

/**
 * A map: markers over a region of the earth.
 */
public class GoogleMap
{
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_HYBRID = 4;

	/** Supplies the view of a marker's info window. */
	public interface InfoWindowAdapter
	{
		/** The whole info window, or null for the default frame around getInfoContents. */
		View getInfoWindow(Marker marker);

		/** The info window's contents, or null for the default. */
		View getInfoContents(Marker marker);
	}

	/** Told of a tap on an info window. */
	public interface OnInfoWindowClickListener
	{
		/** The info window of marker was tapped. */
		void onInfoWindowClick(Marker marker);
	}

	/** Told when the camera moved. */
	public interface OnCameraChangeListener
	{
		/** The camera is now at position. */
		void onCameraChange(CameraPosition position);
	}

	/** Told while a marker is dragged. */
	public interface OnMarkerDragListener
	{
		/** The drag of marker began. */
		void onMarkerDragStart(Marker marker);

		/** marker moved under the finger. */
		void onMarkerDrag(Marker marker);

		/** The drag of marker ended. */
		void onMarkerDragEnd(Marker marker);
	}

	/** Told of the user's location. */
	public interface OnMyLocationChangeListener
	{
		/** The user is at location. */
		void onMyLocationChange(Location location);
	}

	private final MapView view;
	final ArrayList<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
	int mapType = MAP_TYPE_NORMAL;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnCameraChangeListener cameraChangeListener;
	OnMarkerDragListener markerDragListener;
	private OnMyLocationChangeListener myLocationChangeListener;
	private LocationListener locationListener;
	Marker infoWindowMarker;
	View infoWindow;

	GoogleMap(MapView view)
	{
		this.view = view;
	}

	/** Sets what supplies info windows; null for the default (the title). */
	public void setInfoWindowAdapter(InfoWindowAdapter adapter)
	{
		this.infoWindowAdapter = adapter;
	}

	/** The controls and gestures. */
	public UiSettings getUiSettings()
	{
		return this.uiSettings;
	}

	/** Sets who is told of info window taps. */
	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
	{
		this.infoWindowClickListener = listener;
	}

	/** Sets the map type (MAP_TYPE_...), which picks the background colour. */
	public void setMapType(int type)
	{
		this.mapType = type;
		this.view.invalidate();
	}

	/** Sets who is told of camera moves. */
	public void setOnCameraChangeListener(OnCameraChangeListener listener)
	{
		this.cameraChangeListener = listener;
	}

	/** Sets who is told of marker drags. */
	public void setOnMarkerDragListener(OnMarkerDragListener listener)
	{
		this.markerDragListener = listener;
	}

	/** Sets who is told of the user's location while my-location is enabled. */
	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener)
	{
		this.myLocationChangeListener = listener;
	}

	/** Starts or stops handing the device's location fixes to the my-location listener. */
	public void setMyLocationEnabled(boolean enabled)
	{
		LocationManager manager = (LocationManager) this.view.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (this.locationListener != null)
		{
			manager.removeUpdates(this.locationListener);
			this.locationListener = null;
		}
		if (!enabled)
		{
			return;
		}
		this.locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location)
			{
				if (GoogleMap.this.myLocationChangeListener != null)
				{
					GoogleMap.this.myLocationChangeListener.onMyLocationChange(location);
				}
			}
		};
		for (String provider : manager.getProviders(true))
		{
			// The passive provider repeats the other providers' fixes.
			if (!provider.equals(LocationManager.PASSIVE_PROVIDER))
			{
				manager.requestLocationUpdates(provider, 0, 0, this.locationListener, Looper.getMainLooper());
			}
		}
	}

	/** Adds a marker for options. */
	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(this, options);
		this.markers.add(marker);
		this.view.invalidate();
		return marker;
	}

	/** Moves the camera at once and tells the camera listener. */
	public void moveCamera(CameraUpdate update)
	{
		this.camera = update.position;
		this.refresh();
		if (this.cameraChangeListener != null)
		{
			this.cameraChangeListener.onCameraChange(this.camera);
		}
	}

	/** Moves the camera (the stand-in does not animate). */
	public void animateCamera(CameraUpdate update)
	{
		this.moveCamera(update);
	}

	/** Where the camera looks. */
	public CameraPosition getCameraPosition()
	{
		return this.camera;
	}

	/** The shown region, from the camera and the view's size. */
	public Projection getProjection()
	{
		float w = this.view.mapWidth() / 2f, h = this.view.mapHeight() / 2f;
		return new Projection(new VisibleRegion(new LatLngBounds(this.toLatLng(-w, h), this.toLatLng(w, -h))));
	}

	/** Removes every marker and the info window. */
	public void clear()
	{
		if (this.infoWindowMarker != null)
		{
			this.hideInfoWindow(this.infoWindowMarker);
		}
		this.markers.clear();
		this.view.invalidate();
	}

	/**
	 * Opens the info window of marker (for Marker): the adapter's view, else the title; a tap on it
	 * tells the info window listener.
	 */
	public void showInfoWindow(final Marker marker)
	{
		if (this.infoWindowMarker != null)
		{
			this.hideInfoWindow(this.infoWindowMarker);
		}
		View window = null;
		if (this.infoWindowAdapter != null)
		{
			window = this.infoWindowAdapter.getInfoWindow(marker);
			if (window == null)
			{
				window = this.infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (window == null)
		{
			if (marker.getTitle() == null)
			{
				return;
			}
			TextView text = new TextView(this.view.getContext());
			text.setText(marker.getTitle());
			text.setTextColor(Color.BLACK);
			text.setBackgroundColor(Color.WHITE);
			window = text;
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (GoogleMap.this.infoWindowClickListener != null)
				{
					GoogleMap.this.infoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		this.infoWindowMarker = marker;
		this.infoWindow = window;
		this.view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** Closes the info window if marker's is open (for Marker). */
	public void hideInfoWindow(Marker marker)
	{
		if (this.infoWindowMarker == marker)
		{
			this.view.removeView(this.infoWindow);
			this.infoWindowMarker = null;
			this.infoWindow = null;
		}
	}

	/** Takes marker off the map (for Marker). */
	public void removeMarker(Marker marker)
	{
		this.hideInfoWindow(marker);
		this.markers.remove(marker);
		this.view.invalidate();
	}

	/** Redraws the map after a change of the camera or of a marker (for Marker). */
	public void refresh()
	{
		this.view.requestLayout();
		this.view.invalidate();
	}

	/** Degrees of longitude per pixel: the world is 256 * 2^zoom pixels wide. */
	private double degreesPerPixel()
	{
		return 360.0 / (256.0 * Math.pow(2, this.camera.zoom));
	}

	/** The point at x, y pixels from the view's centre (y downwards). */
	LatLng toLatLng(float x, float y)
	{
		return new LatLng(this.camera.target.latitude - y * this.degreesPerPixel(), this.camera.target.longitude + x * this.degreesPerPixel());
	}

	/** The x and y pixels of point from the view's centre (y downwards). */
	float[] toPixels(LatLng point)
	{
		return new float[] { (float) ((point.longitude - this.camera.target.longitude) / this.degreesPerPixel()),
				(float) ((this.camera.target.latitude - point.latitude) / this.degreesPerPixel()) };
	}
}

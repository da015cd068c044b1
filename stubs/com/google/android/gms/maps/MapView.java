// Stand-in for Google Maps' com.google.android.gms.maps.MapView (a map renderer): a FrameLayout
// that draws a plain background in the map type's colour and a pin shape per marker, shows the
// open info window above its marker, opens a marker's info window when the marker is tapped and
// lets the user drag a draggable marker.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

/**
 * A view showing a GoogleMap.
 */
public class MapView extends FrameLayout
{
	private final GoogleMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float pin;
	private Marker dragged;

	/** A map view with options. */
	public MapView(Context context, GoogleMapOptions options)
	{
		super(context);
		this.map = new GoogleMap(this);
		this.pin = 12 * context.getResources().getDisplayMetrics().density;
		setWillNotDraw(false);
	}

	/** The map shown. */
	public GoogleMap getMap()
	{
		return this.map;
	}

	/** Lifecycle call of the hosting screen; the stand-in keeps nothing to restore. */
	public void onCreate(Bundle savedInstanceState)
	{
	}

	/** Lifecycle call of the hosting screen; nothing to resume. */
	public void onResume()
	{
	}

	/** Lifecycle call of the hosting screen; nothing to pause. */
	public void onPause()
	{
	}

	/** Lifecycle call of the hosting screen; nothing to free. */
	public void onDestroy()
	{
	}

	/** Lifecycle call of the hosting screen; nothing to free. */
	public void onLowMemory()
	{
	}

	/** The width the map covers: the view's, or the screen's before layout. */
	int mapWidth()
	{
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	/** The height the map covers: the view's, or the screen's before layout. */
	int mapHeight()
	{
		return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(this.map.mapType == GoogleMap.MAP_TYPE_NORMAL ? Color.rgb(233, 229, 220) : this.map.mapType == GoogleMap.MAP_TYPE_SATELLITE ? Color.rgb(46, 74, 46) : Color.rgb(70, 96, 70));
		for (Marker marker : this.map.markers)
		{
			float[] p = this.map.toPixels(marker.getPosition());
			float x = getWidth() / 2f + p[0], y = getHeight() / 2f + p[1];
			Path shape = new Path();
			shape.moveTo(x, y);
			shape.lineTo(x - this.pin * 0.6f, y - this.pin * 1.4f);
			shape.lineTo(x + this.pin * 0.6f, y - this.pin * 1.4f);
			shape.close();
			this.paint.setColor(marker.isDraggable() ? Color.rgb(30, 120, 230) : Color.rgb(220, 40, 40));
			canvas.drawPath(shape, this.paint);
			canvas.drawCircle(x, y - this.pin * 1.6f, this.pin * 0.8f, this.paint);
		}
	}

	/** Takes all the room it is given, as the map fills its frame. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		View window = this.map.infoWindow;
		if (window != null)
		{
			float[] p = this.map.toPixels(this.map.infoWindowMarker.getPosition());
			int x = (int) (getWidth() / 2f + p[0]) - window.getMeasuredWidth() / 2;
			int y = (int) (getHeight() / 2f + p[1] - this.pin * 2.6f) - window.getMeasuredHeight();
			window.layout(x, y, x + window.getMeasuredWidth(), y + window.getMeasuredHeight());
		}
	}

	/** The topmost marker whose pin is under x, y, or null. */
	private Marker markerAt(float x, float y)
	{
		for (int i = this.map.markers.size() - 1; i >= 0; i--)
		{
			Marker marker = this.map.markers.get(i);
			float[] p = this.map.toPixels(marker.getPosition());
			float dx = x - (getWidth() / 2f + p[0]), dy = y - (getHeight() / 2f + p[1] - this.pin * 1.2f);
			if (dx * dx + dy * dy <= 4 * this.pin * this.pin)
			{
				return marker;
			}
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		Marker marker = markerAt(event.getX(), event.getY());
		GoogleMap.OnMarkerDragListener drag = this.map.markerDragListener;
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			if (marker != null && marker.isDraggable())
			{
				this.dragged = marker;
				if (drag != null)
				{
					drag.onMarkerDragStart(marker);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (this.dragged != null)
			{
				this.dragged.setPosition(this.map.toLatLng(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f));
				if (drag != null)
				{
					drag.onMarkerDrag(this.dragged);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (this.dragged != null)
			{
				if (drag != null)
				{
					drag.onMarkerDragEnd(this.dragged);
				}
				this.dragged = null;
			}
			else if (marker != null)
			{
				marker.showInfoWindow();
			}
			else if (this.map.infoWindowMarker != null)
			{
				this.map.infoWindowMarker.hideInfoWindow();
			}
			break;
		default:
			break;
		}
		return true;
	}
}

// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate: the camera position a move
// goes to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move.
 */
public final class CameraUpdate
{
	final CameraPosition position;

	CameraUpdate(CameraPosition position)
	{
		this.position = position;
	}
}

package com.minevel.Views;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Surface that shows CameraViewController's camera preview.
 */
public class CameraPreview extends SurfaceView {

	public CameraPreview(Context context) {
		super(context);
	}
}

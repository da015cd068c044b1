package com.minevel.Utilities;

import android.graphics.Bitmap;

/**
 * Receives a loaded image instead of its ImageView (ImageManager.ImageRequest.imageReceivedInterface).
 */
public interface ImageReceivedInterface {

	/**
	 * Called on the UI thread with the image and its overlay (null when the request has none).
	 */
	void result(ImageManager.ImageRequest request, Bitmap image, Bitmap overlay);
}

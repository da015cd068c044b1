package com.minevel.Utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.DataSources.DataSource;
import com.minevel.DiskCache.DiskLruImageCache;
import com.minevel.Main.GlobalSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Finds images by name: the memory cache, then the assets (the device's variant, e.g. name@2x.png,
 * before the plain name), then the disk cache, else the network for "http" names. Loaded images
 * are kept in both caches.
 */
public class ImageUtilities {

	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	/**
	 * Loads one image off the calling thread: execute(request).get() gives the bitmap or null.
	 */
	public class imageNamed extends AsyncTask<ImageManager.ImageRequest, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(ImageManager.ImageRequest... requests) {
			return ImageUtilities.imageNamed(requests[0]);
		}
	}

	/**
	 * The image from any source (see the class comment), or null. Blocks while downloading.
	 */
	public static Bitmap imageNamed(ImageManager.ImageRequest request) {
		Bitmap bitmap = getLocal(request);
		return bitmap != null ? bitmap : download(request);
	}

	/**
	 * As imageNamed, but goes only where ImageManager found the image: checkLocation 1 looks in the
	 * caches and assets, 2 downloads it.
	 */
	public static Bitmap imageNamedWithCheck(ImageManager.ImageRequest request) {
		return request.checkLocation == 1 ? getLocal(request) : download(request);
	}

	/**
	 * Blocking load from any source, run on a worker thread (safe to call from the UI thread).
	 */
	public static Bitmap getBitmap(ImageManager.ImageRequest request) {
		try {
			return new ImageUtilities().new imageNamed().execute(request).get();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The image from the memory cache, the assets or the disk cache, or null.
	 */
	public static Bitmap getLocal(ImageManager.ImageRequest request) {
		if (request.url == null || request.url.length() == 0) return null;
		Bitmap bitmap = memoryCache.get(request.url);
		if (bitmap == null) bitmap = getBitmapFromAssets(request);
		if (bitmap == null) bitmap = DiskLruImageCache.getInstance().getBitmap(DiskLruImageCache.convertToSHA(request.url));
		if (bitmap != null) memoryCache.put(request.url, bitmap);
		return bitmap;
	}

	/**
	 * The asset of that name (its device variant first), or null.
	 */
	public static Bitmap getBitmapFromAssets(ImageManager.ImageRequest request) {
		String name = assetName(request.url);
		if (name == null) return null;
		try {
			InputStream in = ACoreServices.getContext().getAssets().open(name);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Puts an image into the memory and disk caches under this key.
	 */
	public static void insertImage(String key, Bitmap bitmap) {
		memoryCache.put(key, bitmap);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		DiskLruImageCache.getInstance().put(DiskLruImageCache.convertToSHA(key), png.toByteArray());
	}

	/**
	 * The image cached under this key (memory, then disk), or null.
	 */
	public static Bitmap getCache(String key) {
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap == null) {
			bitmap = DiskLruImageCache.getInstance().getBitmap(DiskLruImageCache.convertToSHA(key));
			if (bitmap != null) memoryCache.put(key, bitmap);
		}
		return bitmap;
	}

	/**
	 * True when the image can be had without the network: cached or in the assets.
	 */
	public static boolean checkIfImageLocalOrCache(String url) {
		return memoryCache.get(url) != null || assetName(url) != null
				|| DiskLruImageCache.getInstance().containsKey(DiskLruImageCache.convertToSHA(url));
	}

	/**
	 * True on screens of at least twice the base density, which get the "@2x" images.
	 */
	public static boolean hasRetina() {
		return ACoreServices.getContext().getResources().getDisplayMetrics().density >= 2;
	}

	/**
	 * The whole bitmap with its corners rounded by this radius (ImageManager draws it).
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return ImageManager.getRoundedCornerBitmap(bitmap, radius, rect, rect, bitmap.getWidth(), bitmap.getHeight());
	}

	/**
	 * The bitmap scaled to width x height.
	 */
	public static Bitmap scaledBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * The largest power of two that keeps the decoded image at least reqWidth x reqHeight.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Applies a content mode: "aft" aspect fit (the default), "afl" aspect fill, "stf" stretch to
	 * fill, "c" centre; a mode of t, b, l, r or a pair such as "tl" pins the unscaled image to those
	 * sides of the view.
	 */
	public static void setContentMode(final String mode, final ImageView imageView, final int bmpWidth, final int bmpHeight) {
		if (mode == null || mode.equals("aft")) {
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else if (mode.equals("afl")) {
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else if (mode.equals("stf")) {
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		} else if (mode.equals("c")) {
			imageView.setScaleType(ImageView.ScaleType.CENTER);
		} else {
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			imageView.post(new Runnable() {
				public void run() {
					int freeX = imageView.getWidth() - bmpWidth;
					int freeY = imageView.getHeight() - bmpHeight;
					Matrix matrix = new Matrix();
					matrix.setTranslate(mode.contains("l") ? 0 : mode.contains("r") ? freeX : freeX / 2,
							mode.contains("t") ? 0 : mode.contains("b") ? freeY : freeY / 2);
					imageView.setImageMatrix(matrix);
				}
			});
		}
	}

	/** Downloads an "http" image and keeps it in both caches; null when that fails. */
	private static Bitmap download(ImageManager.ImageRequest request) {
		if (request.url == null || !request.url.startsWith("http")) return null;
		XMLGetter getter = new XMLGetter();
		byte[] data = getter.FileGrab(new DataSource.DataRequest(request.url), null);
		getter.cleanup();
		Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap != null) {
			DiskLruImageCache.getInstance().put(DiskLruImageCache.convertToSHA(request.url), data);
			memoryCache.put(request.url, bitmap);
		}
		return bitmap;
	}

	/** The asset that holds this image: the device's variant (GlobalSettings.urlSuffix), else the name itself; null if neither exists. */
	private static String assetName(String url) {
		if (url == null || url.length() == 0 || url.startsWith("http")) return null;
		String suffix = GlobalSettings.urlSuffix;
		int dot = url.lastIndexOf('.');
		if (suffix != null && suffix.length() > 0 && dot > 0) {
			String variant = url.substring(0, dot) + suffix + url.substring(dot);
			if (assetExists(variant)) return variant;
		}
		return assetExists(url) ? url : null;
	}

	private static boolean assetExists(String name) {
		try {
			ACoreServices.getContext().getAssets().open(name).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}

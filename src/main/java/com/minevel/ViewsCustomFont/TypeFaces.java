package com.minevel.ViewsCustomFont;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads each font asset once and hands out the same Typeface afterwards.
 */
public class TypeFaces {

	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	/**
	 * The font in the asset at assetPath (e.g. "fonts/Ubuntu-R.ttf").
	 */
	public static Typeface get(Context context, String assetPath) {
		synchronized (cache) {
			Typeface typeface = cache.get(assetPath);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
				cache.put(assetPath, typeface);
			}
			return typeface;
		}
	}
}

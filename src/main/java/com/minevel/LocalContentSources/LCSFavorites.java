package com.minevel.LocalContentSources;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.Utilities.DebugClass;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The favourites that the fav actions store under "appc_favs" + category; the category is the
 * source ("lcs"), empty for the plain list.
 */
public class LCSFavorites extends LocalContentSource {

	@SuppressWarnings("unchecked")
	@Override
	public void retrieve() {
		ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences("appc_favs" + (source == null ? "" : source), new ArrayList<HashMap<String, Object>>());
		elements = new ArrayList<HashMap<String, Object>>();
		for (HashMap<String, Object> fav : favs) {
			HashMap<String, Object> element = newElement();
			element.putAll(fav);
			elements.add(element);
		}
		DebugClass.Log("Favorites retrieved: " + elements.size());
		finished();
	}
}

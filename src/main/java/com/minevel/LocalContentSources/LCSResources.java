package com.minevel.LocalContentSources;

import com.minevel.Utilities.DebugClass;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The files that getfiles_ downloaded (MultiFileDataSource) into the folder named by the source
 * ("lcs") under the external files folder: one element each, "n" the file name, "path" its full
 * path, "i" its thumbnail when one was stored; a tap opens the file (vdoc_t_) unless the
 * template gives another action.
 */
public class LCSResources extends LocalContentSource {

	@Override
	public void retrieve() {
		elements = new ArrayList<HashMap<String, Object>>();
		File base = delegate.parentActivity.getExternalFilesDir(null);
		File folder = new File(base, source == null ? "" : source);
		String[] names = base == null ? null : folder.list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names) {
				if (name.endsWith("_THUMB")) continue;
				File file = new File(folder, name);
				HashMap<String, Object> element = newElement();
				element.put("n", name);
				element.put("path", file.getAbsolutePath());
				if (new File(file.getAbsolutePath() + "_THUMB").exists()) element.put("i", file.getAbsolutePath() + "_THUMB");
				if (element.get("a") == null) {
					element.put("a", "vdoc_t_");
					element.put("pr", file.getAbsolutePath() + "::" + (name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : ""));
				}
				elements.add(element);
			}
		}
		DebugClass.Log("Resources retrieved: " + elements.size());
		finished();
	}
}

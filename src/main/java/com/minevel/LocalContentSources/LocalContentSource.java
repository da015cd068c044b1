package com.minevel.LocalContentSources;

import com.minevel.GenericViews.GenericViewController;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A source of list elements kept on the device instead of in the page XML (cfg "lcst"). The view
 * sets the fields below and calls retrieve(), which fills elements and hands them to the view.
 */
public abstract class LocalContentSource {
	/** The view that shows the retrieved elements. */
	public GenericViewController delegate;
	/** cfg "lcs": what to read, e.g. the favourites category or the resources folder. */
	public String source;
	/** cfg "lcspr": extra parameters of the source. */
	public String params;
	/** The page's element templates ("et"); the first one gives every element its defaults. */
	public ArrayList<HashMap<String, Object>> templ;
	public HashMap<String, Object> configs;
	public ArrayList<HashMap<String, Object>> elements;

	/**
	 * Reads the source into elements and hands them to the delegate.
	 */
	public abstract void retrieve();

	/**
	 * A new element holding the first template's keys, to which the source adds its own values.
	 */
	HashMap<String, Object> newElement() {
		return (templ != null && templ.size() > 0) ? new HashMap<String, Object>(templ.get(0)) : new HashMap<String, Object>();
	}

	/**
	 * Hands the retrieved elements to the view, which then shows them.
	 */
	void finished() {
		delegate.setElementsAndContinue(elements, null);
	}
}

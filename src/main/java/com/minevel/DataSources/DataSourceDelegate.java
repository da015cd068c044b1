/*
 * Callbacks through which DataSource delivers loaded XML text or reports failure.
 */
package com.minevel.DataSources;

public interface DataSourceDelegate {
	
	public void dataLoaded(String xmlData);
	
	public void failed();
}

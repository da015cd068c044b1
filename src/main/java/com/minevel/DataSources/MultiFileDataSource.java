/*
 * Downloads a list of files, each with an optional thumbnail, into folder/title paths under the
 * app's external files directory, one at a time. downloadResources starts the run and calls
 * getNextResource. Each step pops a request, checks the target path, and runs a processUrl
 * AsyncTask. Its result goes to dataLoaded or failed, both of which lead back to getNextResource
 * until the queue is empty. The queue, current request and reused DataRequest are shared state
 * across these calls. At the end, the selector string picks which method on the
 * GenericViewController is called.
 */
package com.minevel.DataSources;

import android.os.AsyncTask;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.NavigatorController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.XMLGetter;
import com.minevel.Views.HudManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class MultiFileDataSource {
	
	public MultiFileDataSource(){}
	/**
	 * The selector is compared with "resourcesDownloaded" and "presentDocumentPreviewWithUrl" when
	 * the queue empties; any other value calls nothing.
	 */
	public MultiFileDataSource(GenericViewController delegate, String selector){
		this.delegate = delegate;
		this.selector = selector;
	}
	
	public static class DataRequest{
		public String urlLocation;
		public String storeLocation;
	}
	
	public static class FileRequest{
		public String url;
		public String title;
		public String thumb;
		public String folder;
	}
	
	private String selector = "";
	private GenericViewController delegate;
	private ArrayList<FileRequest> resourcesQueue;
	/**
	 * One object reused for every main file, so after the last one it holds that file's
	 * storeLocation; thumbnails use their own request object.
	 */
	private DataRequest currentDataRequest;
	private FileRequest currentRequest;
	/**
	 * Set once per run and used as the denominator for progress.
	 */
	private int totalResourceCount;
	
	/**
	 * Takes the caller's list itself, not a copy, and removes from it as downloads proceed.
	 */
	public void downloadResources(ArrayList<FileRequest> resources){
		resourcesQueue = resources;
		
		if (resourcesQueue.size() == 0){
    		resourcesQueue = null;
    		DebugClass.Log("Empty resource list! Specify at least one resource URL to download");
    	}else{
    		totalResourceCount = resourcesQueue.size();
    		
    		if (delegate != null){
    			HudManager.getInstance().showProgressHud(delegate.parentActivity);
    		}
    		
    		currentDataRequest = new DataRequest();
    		getNextResource();
    	}    	
	}
	
	public void getNextResource(){
		
		// Computed before the pop: with 4 resources and 3 left it shows (1 − 3/4) × 100 = 25, and
		// with none left it shows 100.
		HudManager.getInstance().updateProgress((int) ((1 - (float)resourcesQueue.size() / (float)totalResourceCount)*100));
		
		if (resourcesQueue.size() == 0){
			HudManager.getInstance().hideHud();
			if (delegate != null){
				if (selector.equals("resourcesDownloaded")){
					delegate.resourcesDownloaded();
				}else if (selector.equals("presentDocumentPreviewWithUrl") && currentDataRequest.storeLocation != null){
					// The last resource's own file; its thumbnail, if any, is stored beside it.
					delegate.presentDocumentPreviewWithUrl(currentDataRequest.storeLocation);
				}
			}
			resourcesQueue = null;
			currentDataRequest = null;
			currentRequest = null;
			return;
		}
		
		if (currentRequest != null){
			currentRequest = null;
		}
		// Taking from the end processes the list in reverse order.
		currentRequest = resourcesQueue.remove(resourcesQueue.size()-1);
				
		currentDataRequest.urlLocation = currentRequest.url;

		if (!UtilitiesClass.getExternalStorageIfAvailable()){
			if (delegate != null){
				delegate.alert_(new ArrayList<String>(Arrays.asList("Couldn't mount your external storage!")));
			}
			// Nothing can be stored, so the rest of the queue is dropped and the download ends.
			resourcesQueue.clear();
			failed();
			return;
		}else{
			// Example: folder "docs" and title "a.pdf" store to <files dir>/docs/a.pdf.
			File baseDir = ACoreServices.getContext().getExternalFilesDir(null);
			String storeLocation = baseDir.getAbsolutePath() + "/" + currentRequest.folder + "/" + currentRequest.title;
			// A title such as "../x" resolves outside the files directory, so that resource is
			// skipped and the run continues with the next one.
			if (!isInsideFolder(baseDir, new File(storeLocation))){
				DebugClass.Log("Skipping resource stored outside the files folder: " + storeLocation);
				failed();
				return;
			}
			currentDataRequest.storeLocation = storeLocation;
		}
		
		// Each download runs in its own AsyncTask, and the next step only starts from its
		// onPostExecute, so downloads never overlap.
		new processUrl().execute(currentDataRequest);
	}
	
	private static boolean isInsideFolder(File baseDir, File target){
		try {
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// The trailing separator prevents a sibling such as "<base>2/file" from matching the
			// prefix "<base>"; if canonicalization fails, the path is treated as outside.
			return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	public void dataLoaded(){
		DebugClass.Log("Writing file in: " + currentDataRequest.storeLocation);
		if (currentRequest.thumb == null){
			getNextResource();
		}else{		
			DataRequest thumbRequest = new DataRequest();
			thumbRequest.urlLocation = currentRequest.thumb;
			// The thumbnail is saved next to the file with a "_THUMB" suffix; currentDataRequest
			// keeps the file's own path.
			thumbRequest.storeLocation = currentDataRequest.storeLocation + "_THUMB";
			new processUrl().execute(thumbRequest);
			// Clearing thumb means that when the thumbnail task reports success, dataLoaded goes
			// straight on to the next resource instead of fetching it again.
			currentRequest.thumb = null;
		}
	}
	
	public void failed(){
		DebugClass.Log("Failed to get MultiFileDataSource");
		// A failure only logs and moves on, so one bad file does not stop the others.
		getNextResource();
	}
	
	private class processUrl extends AsyncTask<DataRequest, Void, Boolean>{
		@Override
		protected Boolean doInBackground(DataRequest...dataRequest){
			// Walks from the current view up to its parent activity, which is cast to MainActivity
			// for the download.
			Object c = GlobalSettings.currentView;
			
			if (c instanceof GenericViewController){
				c = ((GenericViewController) c).grabParent();
			}
			if (c instanceof NavigatorController){
				c = ((NavigatorController) c).parentActivity;
			}
			XMLGetter getter = new XMLGetter();
			return getter.FileGrabTempFile(dataRequest[0].urlLocation, dataRequest[0].storeLocation, (MainActivity)c);			
		}
		
		@Override
	    protected void onPostExecute(Boolean result) 
	    {
			// Runs on the UI thread, so the queue and HUD are only touched there after each
			// download.
			if (result){
				dataLoaded();
			}else{
				failed();
			}
		}
	}
}

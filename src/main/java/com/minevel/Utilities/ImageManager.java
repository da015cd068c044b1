/*
 * Loads bitmaps for ImageViews on two background thread pools and applies them on the UI thread
 * through a Handler built in queueJob. getImage picks the route: nine-slice pieces already cached
 * are drawn at once by processImageRequest; images that are local or cached go to the low-priority
 * cache pool; the rest go to the network pool, or wait in pendingTasks while their aviOfView group
 * is paused until startProcessingQueue releases them. processingTasks maps each view to its newest
 * request so late results are dropped, and each view's tag holds its Future so a newer request can
 * cancel it. Static helpers round corners and add a mirrored reflection.
 */
package com.minevel.Utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.Dolphin.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Used through getInstance; the two executors are static fields, and ClearPending replaces both.
 */
public class ImageManager {

	/**
	 * Mutable option set for one load, read by both the worker and the UI handler. Requests are
	 * compared by identity in processingTasks, so each call to getImage should pass its own
	 * instance.
	 */
	public static class ImageRequest {
		public String url = null;
		public String overlayurl = null;
		/**
		 * Passed unchanged to ImageUtilities.setContentMode together with the bitmap size.
		 */
		public String contentMode = "aft";
		/**
		 * When true, a loading animation is shown in the view until the result arrives; getImage
		 * clears it for images found locally.
		 */
		public boolean activity = true;
		public boolean fadein = true;
		public boolean reflection = false;
		public boolean panzoom = false;
		public int radius = 0;
		public int width = -1;
		public int height = -1;
		/**
		 * A nonzero leftCap switches the request into nine-slice mode: the image is cut into nine
		 * cached pieces and laid into backgroundLayout instead of the ImageView.
		 */
		public int leftCap = 0;
		public int topCap = 0;
		public ImageView imageView = null;
		public ImageReceivedInterface imageReceivedInterface = null;
		/**
		 * Left at -1, downloadImage uses imageNamed; any other value uses imageNamedWithCheck.
		 * getImage sets 1 for local or cached images and 2 for network loads.
		 */
		public int checkLocation = -1;
		public ViewGroup backgroundLayout = null;
		public boolean labelPrimitive = false;
		public boolean screenRatio = false;
		/**
		 * Group name checked against pausedTasks; requests in a paused group are parked in
		 * pendingTasks.
		 */
		public String aviOfView = "";
		public boolean eraseable = false;
		
		public ImageRequest() {	}
		
		public ImageRequest(String turl) {
			url = turl;
		}

		public ImageRequest(String turl, ImageView timageView) {
			url = turl;
			imageView = timageView;
		}
		
		/**
		 * Also turns off the spinner and fade-in.
		 */
		public ImageRequest(String turl, ImageView timageView, boolean screenRatioSent) {
			url = turl;
			imageView = timageView;
			screenRatio = screenRatioSent;
			activity = false;
			fadein = false;
		}
		
		public ImageRequest(String turl, int isw, int ish) {
			url = turl;
			width = isw;
			height = ish;
		}

	}

	private static ImageManager instance = null;
	/**
	 * Network threads run at priority 3; cache threads run at Thread.MIN_PRIORITY, so local reads
	 * get the lowest scheduling priority.
	 */
	private static ExecutorService mThreadPoolNetwork;
	private static ExecutorService mThreadPoolCache;
	
	/**
	 * Holds the in-flight request for each view. Keys are weak, so entries for views that are
	 * garbage collected disappear. The UI handler applies a result only if this map still holds
	 * that exact request.
	 */
	private final Map<ImageView, ImageRequest> processingTasks = Collections.synchronizedMap(new WeakHashMap<ImageView, ImageRequest>());
	/**
	 * Requests parked while their group is paused, at most one per view, because a later getImage
	 * replaces or removes it.
	 */
	private final Map<ImageView, ImageRequest> pendingTasks = Collections.synchronizedMap(new WeakHashMap<ImageView, ImageRequest>());
	/**
	 * ArrayList.remove drops one occurrence, so a group stopped twice stays listed after one
	 * startProcessingQueue call, and later requests for it are still parked.
	 */
	private final ArrayList<String> pausedTasks = new ArrayList<String>();
	
	public static ImageManager getInstance() {
		if (instance == null) {
			instance = new ImageManager();
			mThreadPoolNetwork = Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(final Runnable r) {
					Thread thread = new Thread(r);
					thread.setPriority(3);
					return thread;
				}
			});
			mThreadPoolCache = Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(final Runnable r) {
					Thread thread = new Thread(r);
					thread.setPriority(Thread.MIN_PRIORITY);
					return thread;
				}
			});
		}
		return instance;
	}
	
	/**
	 * Swaps in fresh pools and shuts down the old ones. shutdown does not interrupt running loads;
	 * they finish, but their handlers find processingTasks cleared and throw the result away.
	 */
	public void ClearPending() {
		ExecutorService oldThreadPool;
		oldThreadPool = mThreadPoolNetwork;
		mThreadPoolNetwork = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(final Runnable r) {
				Thread thread = new Thread(r);
				thread.setPriority(3);
				return thread;
			}
		});
		oldThreadPool.shutdown();
		oldThreadPool = mThreadPoolCache;
		mThreadPoolCache = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(final Runnable r) {
				Thread thread = new Thread(r);
				thread.setPriority(Thread.MIN_PRIORITY);
				return thread;
			}
		});
		oldThreadPool.shutdown();
			
		processingTasks.clear();
		pendingTasks.clear();
	}
	
	/**
	 * Moves every parked request of the given group onto the network pool with the same
	 * bookkeeping getImage uses for network loads. Parked requests were not found locally, so the
	 * cache pool is never used here.
	 */
	public void startProcessingQueue(String avi) {
		pausedTasks.remove(avi);
		
		Iterator<Map.Entry<ImageView, ImageRequest>> it = pendingTasks.entrySet().iterator();
		
		while (it.hasNext()) {
			
			Map.Entry<ImageView, ImageRequest> pairs = it.next();
			if (pairs.getValue().aviOfView.equals(avi)) {
				ImageRequest imageRequest = pairs.getValue();
				if (imageRequest.activity != false) {
					addProgressBar(imageRequest);
				}
				imageRequest.checkLocation = 2;
				processingTasks.put(pairs.getKey(), imageRequest);
				imageRequest.imageView.setTag(queueJob(pairs.getValue(), false));
				// Removing through the iterator is the only way to drop the entry while iterating
				// without a ConcurrentModificationException.
				it.remove();	
			}
		}
	}
	
	public void stopProcessingQueue(String avi) {
		pausedTasks.add(avi);
	}

	/**
	 * Starts or skips a load for imageRequest.imageView, which must be non-null because its tag is
	 * read first. If the view's in-flight request has the same url, the call does nothing, so
	 * repeated binds of one url are not loaded twice. A null or empty url cancels any load and
	 * blanks the view.
	 */
	public void getImage(final ImageRequest imageRequest) {
		Future<?> currentTask = null;
		if (imageRequest.imageView.getTag() != null) {
			if (imageRequest.imageView.getTag() instanceof Future){
				currentTask = (Future<?>) imageRequest.imageView.getTag();
			}
		}

		// Any parked request for this view is dropped first, so only the newest request for a view
		// survives.
		pendingTasks.remove(imageRequest.imageView);
        ImageRequest currentRequest = processingTasks.get(imageRequest.imageView);
        String recycledImageUrl = null;
        if (currentRequest != null) recycledImageUrl = processingTasks.get(imageRequest.imageView).url;
        if (imageRequest.url == null || !imageRequest.url.equals(recycledImageUrl)) {
        	if (currentTask != null) {
        		// Cancels the earlier load with interruption; even if it completes, the handler
        		// later sees a different request in processingTasks and drops it.
        		currentTask.cancel(true);
        		imageRequest.imageView.setTag(null);
        	}
        	if (imageRequest.url != null && !imageRequest.url.equals("")) {
        		// Nine-slice pieces are cached under the url plus a suffix; if the top-left piece
        		// exists, the table is built at once on this thread with no bitmap. If it does not
        		// exist, control falls through to the whole-image checks and downloadImage slices
        		// it.
        		if (imageRequest.leftCap != 0 && ImageUtilities.checkIfImageLocalOrCache(imageRequest.url + "_slice_tl")) {
    				processImageRequest(imageRequest, null);
        		} else if (ImageUtilities.checkIfImageLocalOrCache(imageRequest.url)) {
        			// Local images arrive quickly, so the spinner and fade-in are switched off.
        			imageRequest.activity = false;
        			imageRequest.fadein = false;
        			imageRequest.checkLocation = 1;
        			processingTasks.put(imageRequest.imageView, imageRequest);
        			imageRequest.imageView.setTag(queueJob(imageRequest, true));
        		}
        		else
        		{
        			// Paused group: the request waits without a spinner until startProcessingQueue
        			// names this group.
        			if (pausedTasks.contains(imageRequest.aviOfView)) {
            			pendingTasks.put(imageRequest.imageView, imageRequest);
        			} else {
            			if (imageRequest.activity != false) {
            				addProgressBar(imageRequest);
            			}
		                imageRequest.checkLocation = 2;
		                processingTasks.put(imageRequest.imageView, imageRequest);
		                imageRequest.imageView.setTag(queueJob(imageRequest, false));
        			}
        		}
        	} else {
	        	if (imageRequest.imageView != null) {
	        		if (imageRequest.imageView.getBackground() != null) {
	        			imageRequest.imageView.getBackground().setCallback(null);
		        		imageRequest.imageView.setBackgroundDrawable(null);
	        		}
	        		imageRequest.imageView.setImageBitmap(null);
	        		imageRequest.imageView.setTag(null);
	        	}	
        	}
        }

	}
	
	/**
	 * The Handler is created without a Looper argument, so it binds to the calling thread's
	 * Looper; queueJob must therefore be called on the UI thread, where the results are applied.
	 * Returns the Future that the caller stores as the view's tag.
	 */
	@SuppressLint("HandlerLeak")
	private Future<?> queueJob(final ImageRequest imageRequest, boolean cache) {

		/* Create handler in UI thread. */
        final Handler handler = new Handler () {
            public void handleMessage(Message msg) {
				// Clearing the tag first stops a later getImage from cancelling a task that has
				// already finished.
				imageRequest.imageView.setTag(null);
                ImageRequest imgreq = processingTasks.get(imageRequest.imageView);
                // Identity check: a newer getImage for this view, or ClearPending, replaces or
                // removes the entry, and this result is then ignored.
                if (imgreq == imageRequest) {
                	Bitmap bitmap = (Bitmap) msg.obj;
                	// In nine-slice mode downloadImage returns null and stores the pieces in the
                	// cache, so the pieces are read from the cache here.
                	if (imageRequest.leftCap != 0) {
                		if (imageRequest.backgroundLayout != null) {
                        	LayoutInflater inflater = (LayoutInflater) ACoreServices.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
        					final View convertView = inflater.inflate(R.layout.tablelayout, null);
                  			((ImageView) convertView.findViewById(R.id.tlimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_tl"));
                			((ImageView) convertView.findViewById(R.id.tcimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_tc"));
                			((ImageView) convertView.findViewById(R.id.trimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_tr"));
                			((ImageView) convertView.findViewById(R.id.climg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_cl"));
                			((ImageView) convertView.findViewById(R.id.ccimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_cc"));
                			((ImageView) convertView.findViewById(R.id.crimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_cr"));
                			((ImageView) convertView.findViewById(R.id.blimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_bl"));
                			((ImageView) convertView.findViewById(R.id.bcimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_bc"));
                			((ImageView) convertView.findViewById(R.id.brimg)).setImageBitmap(ImageUtilities.getCache(imageRequest.url + "_slice_br"));
                			// The center-row heights are computed from
                			// backgroundLayout.getHeight() when this runs, one second after
                			// posting, not at post time.
                			imageRequest.backgroundLayout.postDelayed(new Runnable() {
                				@Override
                				public void run() {
                					// Removes a table added by an earlier load at index 0, so
                					// reloading replaces the table instead of stacking another
                					// under it.
                					if (imageRequest.backgroundLayout.getChildAt(0) instanceof TableLayout) {
                						imageRequest.backgroundLayout.removeViewAt(0);
                					}
                					// The center row takes the layout height minus both caps; e.g.
                					// height 100 and topCap 10 give 80. For labelPrimitive with
                					// fade-in off on a retina device it subtracts four caps (60),
                					// in line with downloadImage doubling the caps on retina.
                					if (imageRequest.labelPrimitive) {
	                					if (!imageRequest.fadein && ImageUtilities.hasRetina()) {
		            						((ImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight()-imageRequest.topCap*4;
					            			((ImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight()-imageRequest.topCap*4;
		            						((ImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight()-imageRequest.topCap*4;			                				
					            		} else {
					            			((ImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight()-imageRequest.topCap*2;
					            			((ImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight()-imageRequest.topCap*2;
					            			((ImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight()-imageRequest.topCap*2;
					            		}
                					} else {
                						((ImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight()-imageRequest.topCap*2;
				            			((ImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight()-imageRequest.topCap*2;
				            			((ImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = imageRequest.backgroundLayout.getHeight()-imageRequest.topCap*2;

                					}
                					convertView.invalidate();
                					imageRequest.backgroundLayout.addView(convertView, 0);
                        			imageRequest.backgroundLayout.setTag(R.id.imageProcessed, "1");
                				}
                			}, 1000);
                				
                		}
                	} else {
	        			// Rounding runs before setContentMode, so roundCorners sees the view's
	        			// current scale type, which is CENTER if addProgressBar showed the
	        			// spinner.
	        			if (imageRequest.radius != 0 && bitmap != null) {
	        				if (imageRequest.imageView != null) {
	        					bitmap = roundCorners(bitmap, imageRequest.imageView, imageRequest.radius);
	        				} else {
	        					bitmap = ImageUtilities.getRoundedCornerBitmap(bitmap, imageRequest.radius);
	        				}
	        			}
	                	
	            		// Drops the old background and image, detaching the drawable callback,
	            		// before anything new is set.
	            		if (imageRequest.imageView != null) {
	                		if (imageRequest.imageView.getBackground() != null) {
	                			imageRequest.imageView.getBackground().setCallback(null);
	                			imageRequest.imageView.setBackgroundDrawable(null);
	                		}
	            			imageRequest.imageView.setImageBitmap(null);
	            		}

	                	// A failed load marks the view with imageProcessed "0"; the
	                	// processingTasks entry is still removed below.
	                	if (bitmap == null) {
	                		imageRequest.imageView.setTag(R.id.imageProcessed, "0");
	                	} else {
		        			// With a callback, the view is only cleared; the caller receives the
		        			// bitmap (reflected if requested) and the overlay, and no content
		        			// mode, tag or animation is applied.
		        			if (imageRequest.imageReceivedInterface != null) {
		        				if (imageRequest.overlayurl != null) {
		                			imageRequest.imageReceivedInterface.result(imageRequest, imageRequest.reflection?getRefelection(bitmap):bitmap, ImageUtilities.imageNamed(new ImageRequest(imageRequest.overlayurl)));
		                		} else {
		                			imageRequest.imageReceivedInterface.result(imageRequest, imageRequest.reflection?getRefelection(bitmap):bitmap, null);
		                		}
		        			} else {
		        				// With an overlay, the loaded image becomes the background and the
		        				// overlay image is drawn on top as the foreground.
		        				if (imageRequest.overlayurl != null) {
		        					if (imageRequest.reflection) {
		        						imageRequest.imageView.setBackgroundDrawable(new BitmapDrawable(ACoreServices.getContext().getResources(), getRefelection(bitmap)));
		        					} else {
		        						imageRequest.imageView.setBackgroundDrawable(new BitmapDrawable(ACoreServices.getContext().getResources(), bitmap));
		        					}
		                			imageRequest.imageView.setImageBitmap(ImageUtilities.imageNamed(new ImageRequest(imageRequest.overlayurl)));
		                		} else {
		                			imageRequest.imageView.setImageBitmap(imageRequest.reflection?getRefelection(bitmap):bitmap);
		                		}
		                		
		           		    	// Uses the size of the rounded but unreflected bitmap, even when
		           		    	// the reflected, taller bitmap is displayed.
		           		    	ImageUtilities.setContentMode(imageRequest.contentMode, imageRequest.imageView, bitmap.getWidth(), bitmap.getHeight());
		                		imageRequest.imageView.setTag(R.id.imageProcessed, "1");
		
		                		 Animation animation;
		                		// Fade-in plus pan-zoom uses one combined animation resource
		                		// instead of starting two animations.
		                		if (imageRequest.fadein && imageRequest.panzoom) {
		                			 animation = AnimationUtils.loadAnimation(ACoreServices.getContext(),
		                                     R.anim.fadeinpanzoom);
		                			 imageRequest.imageView.startAnimation(animation);
		                		}
		                		else if (imageRequest.fadein) {
		                	        animation = AnimationUtils.loadAnimation(ACoreServices.getContext(),
		                	                R.anim.fadeinanimation);
		                	        imageRequest.imageView.startAnimation(animation);
		                	    } else if (imageRequest.panzoom) {
		                			 animation = AnimationUtils.loadAnimation(ACoreServices.getContext(),
		                                     R.anim.panzoom);
		                			 imageRequest.imageView.startAnimation(animation);
		                		}
		        			}
	                	}
                	}

	                // Removed only when this request was current, so a newer request's entry is
	                // never removed by an old result.
	                processingTasks.remove(imageRequest.imageView);
                }

            }
         };
      
          // Both branches run the same job; the flag only picks the pool and so the thread
          // priority.
          if (cache) {
        	  return mThreadPoolCache.submit(new Runnable() {
        		  public void run() {
                	  Bitmap bitmap = downloadImage(imageRequest);
                	  
                	  // Message.obtain reuses pooled messages; sendMessage moves the bitmap to the
                	  // handler's thread.
                	  Message message = Message.obtain();
                      message.obj = bitmap;
                      handler.sendMessage(message);
        		  }
        	  });
          } else {
         	 return mThreadPoolNetwork.submit(new Runnable() {
        		  public void run() {
                	  Bitmap bitmap = downloadImage(imageRequest);
                	  
                	  Message message = Message.obtain();
                      message.obj = bitmap;
                      handler.sendMessage(message);
        		  }
        	  	});
          }
	}
	
	/**
	 * Runs on a worker thread. In nine-slice mode it stores the pieces in the cache and always
	 * returns null; otherwise it returns the loaded bitmap, or null on failure.
	 */
	private Bitmap downloadImage(final ImageRequest currentRequest) {
		Bitmap bitmap = null;
		if (currentRequest.leftCap != 0) { 
    		if (!ImageUtilities.checkIfImageLocalOrCache(currentRequest.url + "_slice_tl")) {
        		Bitmap temp = ImageUtilities.imageNamed(currentRequest);
        		if (temp != null) {
	        		int tleft = currentRequest.leftCap;
	        		int ttop = currentRequest.topCap;
	        		// On retina the caps are doubled; e.g. caps 10 and 8 on a 60x40 image become
	        		// 20 and 16, leaving a 20x8 center.
	        		if (ImageUtilities.hasRetina()) {
	        			currentRequest.leftCap = 2*currentRequest.leftCap;
	        			currentRequest.topCap = 2*currentRequest.topCap;
	        		}
	
	        		int widthOfCenter = temp.getWidth() - currentRequest.leftCap*2; 
	        		int heightOfCenter = temp.getHeight() - currentRequest.topCap*2;
	        		
	        		// A negative center is fixed by halving the cap once; e.g. width 30 with cap
	        		// 20 gives 30-40=-10, so the cap becomes 10 and the center width 10.
	        		if (widthOfCenter < 0) {
	        			currentRequest.leftCap = currentRequest.leftCap / 2;
	        			widthOfCenter = temp.getWidth() - currentRequest.leftCap*2; 
	        		}
	        		if (heightOfCenter < 0) {
	        			currentRequest.topCap = currentRequest.topCap / 2;
	        			heightOfCenter = temp.getHeight() - currentRequest.topCap*2;
	        		}
	
	        		// Edge and corner pieces are cut only when topCap is positive; the middle row
	        		// only when heightOfCenter is positive, so missing pieces read as null in the
	        		// table.
	        		if (currentRequest.topCap > 0) ImageUtilities.insertImage(currentRequest.url + "_slice_tl", Bitmap.createBitmap(temp, 0, 0, currentRequest.leftCap, currentRequest.topCap));
	        		if (currentRequest.topCap > 0) ImageUtilities.insertImage(currentRequest.url + "_slice_tc", Bitmap.createBitmap(temp, currentRequest.leftCap, 0, widthOfCenter, currentRequest.topCap));
	        		if (currentRequest.topCap > 0) ImageUtilities.insertImage(currentRequest.url + "_slice_tr", Bitmap.createBitmap(temp, temp.getWidth()-currentRequest.leftCap, 0, currentRequest.leftCap, currentRequest.topCap));
	        		if (heightOfCenter > 0) ImageUtilities.insertImage(currentRequest.url + "_slice_cl", Bitmap.createBitmap(temp, 0, currentRequest.topCap, currentRequest.leftCap, heightOfCenter));
	        		if (heightOfCenter > 0) ImageUtilities.insertImage(currentRequest.url + "_slice_cc", Bitmap.createBitmap(temp, currentRequest.leftCap, currentRequest.topCap, widthOfCenter, heightOfCenter));
	        		if (heightOfCenter > 0) ImageUtilities.insertImage(currentRequest.url + "_slice_cr", Bitmap.createBitmap(temp, temp.getWidth()-currentRequest.leftCap, currentRequest.topCap, currentRequest.leftCap, heightOfCenter));
	        		if (currentRequest.topCap > 0) ImageUtilities.insertImage(currentRequest.url + "_slice_bl", Bitmap.createBitmap(temp, 0, currentRequest.topCap+heightOfCenter, currentRequest.leftCap, currentRequest.topCap));
	        		if (currentRequest.topCap > 0) ImageUtilities.insertImage(currentRequest.url + "_slice_bc", Bitmap.createBitmap(temp, currentRequest.leftCap, currentRequest.topCap+heightOfCenter, widthOfCenter, currentRequest.topCap));
	        		if (currentRequest.topCap > 0) ImageUtilities.insertImage(currentRequest.url + "_slice_br", Bitmap.createBitmap(temp, temp.getWidth()-currentRequest.leftCap, currentRequest.topCap+heightOfCenter, currentRequest.leftCap, currentRequest.topCap));
	
	        		// Restores the caps because the handler reads topCap from this same request
	        		// object to size the rows.
	        		currentRequest.leftCap = tleft;
	        		currentRequest.topCap = ttop;
        		}
    		}
		} else {
			// Nine-slice requests skip this, so their bitmap stays null.
			if (currentRequest.checkLocation != -1) {
				bitmap = ImageUtilities.imageNamedWithCheck(currentRequest);
			} else {
				bitmap = ImageUtilities.imageNamed(currentRequest);
			}
		}
		return bitmap;
	}
	
	/**
	 * Does the same display work as queueJob's handler, synchronously on the calling thread, but
	 * without the callback interface or processingTasks bookkeeping. getImage calls it with a null
	 * bitmap for cached nine-slice images.
	 */
	public void processImageRequest(final ImageRequest currentRequest, Bitmap bitmap) {
		if (currentRequest.imageView != null) {
        	if (currentRequest.leftCap != 0) {
                if (currentRequest.backgroundLayout != null) {
        			LayoutInflater inflater = (LayoutInflater) ACoreServices.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
        			final View convertView = inflater.inflate(R.layout.tablelayout, null);
	      			((ImageView) convertView.findViewById(R.id.tlimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url + "_slice_tl"));
        			((ImageView) convertView.findViewById(R.id.tcimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url + "_slice_tc"));
        			((ImageView) convertView.findViewById(R.id.trimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url + "_slice_tr"));
        			((ImageView) convertView.findViewById(R.id.climg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url + "_slice_cl"));
        			((ImageView) convertView.findViewById(R.id.ccimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url + "_slice_cc"));
        			((ImageView) convertView.findViewById(R.id.crimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url + "_slice_cr"));
        			((ImageView) convertView.findViewById(R.id.blimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url + "_slice_bl"));
        			((ImageView) convertView.findViewById(R.id.bcimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url + "_slice_bc"));
        			((ImageView) convertView.findViewById(R.id.brimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url + "_slice_br"));
        			// Same delayed table insertion and row sizing as in queueJob's handler; keep
        			// the two in step when changing either.
        			currentRequest.backgroundLayout.postDelayed(new Runnable() {
        				@Override
        				public void run() {
        					if (currentRequest.backgroundLayout.getChildAt(0) instanceof TableLayout) {
        						currentRequest.backgroundLayout.removeViewAt(0);
        					}
        					if (currentRequest.labelPrimitive) {
	        					if (!currentRequest.fadein && ImageUtilities.hasRetina()) {
            						((ImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = currentRequest.backgroundLayout.getHeight()-currentRequest.topCap*4;
			            			((ImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = currentRequest.backgroundLayout.getHeight()-currentRequest.topCap*4;
            						((ImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = currentRequest.backgroundLayout.getHeight()-currentRequest.topCap*4;			                				
			            		} else {
			            			((ImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = currentRequest.backgroundLayout.getHeight()-currentRequest.topCap*2;
			            			((ImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = currentRequest.backgroundLayout.getHeight()-currentRequest.topCap*2;
			            			((ImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = currentRequest.backgroundLayout.getHeight()-currentRequest.topCap*2;
			            		}
        					} else {
        						((ImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = currentRequest.backgroundLayout.getHeight()-currentRequest.topCap*2;
		            			((ImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = currentRequest.backgroundLayout.getHeight()-currentRequest.topCap*2;
		            			((ImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = currentRequest.backgroundLayout.getHeight()-currentRequest.topCap*2;
        					}
        					convertView.invalidate();
        					currentRequest.backgroundLayout.addView(convertView, 0);
        					currentRequest.backgroundLayout.setTag(R.id.imageProcessed, "1");
        				}
        			}, 1000);
        				
        		}
        	} else {
    			if (currentRequest.radius != 0 && bitmap != null) {
    				if (currentRequest.imageView != null) {
    					bitmap = roundCorners(bitmap, currentRequest.imageView, currentRequest.radius);
    				} else {
    					bitmap = ImageUtilities.getRoundedCornerBitmap(bitmap, currentRequest.radius);
    				}
    			}
            	
        		if (currentRequest.imageView != null) {
            		if (currentRequest.imageView.getBackground() != null) {
            			currentRequest.imageView.getBackground().setCallback(null);
            			currentRequest.imageView.setBackgroundDrawable(null);
            		}
        			currentRequest.imageView.setImageBitmap(null);
        		}

            	if (bitmap == null) {
            		currentRequest.imageView.setTag(R.id.imageProcessed, "0");
            	} else {
            		// With an overlay, the loaded image goes to the background and the overlay to
            		// the foreground image.
            		if (currentRequest.overlayurl != null) {
            			if (currentRequest.reflection) {
            				currentRequest.imageView.setBackgroundDrawable(new BitmapDrawable(ACoreServices.getContext().getResources(), getRefelection(bitmap)));
            			} else {
            				currentRequest.imageView.setBackgroundDrawable(new BitmapDrawable(ACoreServices.getContext().getResources(), bitmap));
            			}
            			currentRequest.imageView.setImageBitmap(ImageUtilities.imageNamed(new ImageRequest(currentRequest.overlayurl)));
            		} else {
            			if (currentRequest.reflection) {
            				currentRequest.imageView.setImageBitmap(getRefelection(bitmap));
            			} else {
            				currentRequest.imageView.setImageBitmap(bitmap);
            			}
            		}
            		
       		    	ImageUtilities.setContentMode(currentRequest.contentMode, currentRequest.imageView, bitmap.getWidth(), bitmap.getHeight());
            		currentRequest.imageView.setTag(R.id.imageProcessed, "1");
            	}

        		 // Unlike the handler, the animation here runs even when bitmap is null.
        		 Animation animation;
        		if (currentRequest.fadein && currentRequest.panzoom) {
        			 animation = AnimationUtils.loadAnimation(ACoreServices.getContext(),
                             R.anim.fadeinpanzoom);
        			 currentRequest.imageView.startAnimation(animation);
        		}
        		else if (currentRequest.fadein) {
        	        animation = AnimationUtils.loadAnimation(ACoreServices.getContext(),
        	                R.anim.fadeinanimation);
        	        currentRequest.imageView.startAnimation(animation);
        	    } else if (currentRequest.panzoom) {
        			 animation = AnimationUtils.loadAnimation(ACoreServices.getContext(),
                             R.anim.panzoom);
        			 currentRequest.imageView.startAnimation(animation);
        		}
        	}
		}

	}
	
	/**
	 * Loads on the calling thread's behalf and blocks in get() until the load finishes. Only the
	 * url is passed on, so size, checkLocation and other options are not used for the load. Any
	 * error leaves bmp null, and the view is then cleared.
	 */
	public void getImageAndPlace(final ImageRequest currentRequest) {
    	Bitmap bmp = null;
        boolean OOM = false;
        try {
            bmp = new ImageUtilities().new imageNamed().execute(new ImageRequest(currentRequest.url)).get();
        } catch (OutOfMemoryError e) {
            if (OOM) {
                bmp.recycle();
                bmp = null;
            }
        } catch (Exception e) {

        }

        if (currentRequest.radius != 0 && bmp != null) {
        	if (currentRequest.imageView != null) {
        		bmp = roundCorners(bmp, currentRequest.imageView, currentRequest.radius);
       		} else {
       			bmp = ImageUtilities.getRoundedCornerBitmap(bmp, currentRequest.radius);
       		}
        }
        
        currentRequest.imageView.setImageBitmap(bmp);
        if (bmp != null) {
	        ImageUtilities.setContentMode(currentRequest.contentMode, currentRequest.imageView, bmp.getWidth(), bmp.getHeight()); 	
        }

	}

	/**
	 * Builds a rounded copy that matches how the view's scale type would show the bitmap: srcRect
	 * picks the part of the bitmap, destRect where it lands, and tempwidth and tempheight give the
	 * output size. An unmeasured view (width or height of 0 or less) falls back to the bitmap's
	 * size.
	 */
	public static Bitmap roundCorners(Bitmap bitmap,
			ImageView imageView, int roundPixels) {
		boolean OOM = false;
		Bitmap roundBitmap = null;

		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		int vw = imageView.getWidth();
		int vh = imageView.getHeight();
		if (vw <= 0)
			vw = bw;
		if (vh <= 0)
			vh = bh;

		Rect srcRect;
		Rect destRect;
		int tempwidth,tempheight;
		switch (imageView.getScaleType()) {
		// Crops to the view's aspect ratio; e.g. a 100x50 view and a 200x200 bitmap give src
		// (0,50,200,150) and dest (0,0,100,50).
		case CENTER_CROP:
	      
	        float vRation = (float) vw / vh;
	        float bRation = (float) bw / bh;
	        
	        int srcWidth, srcHeight;
	        int x, y;
	        if (vRation > bRation) {
	            srcWidth = bw;
	            srcHeight = (int) (vh * ((float) bw / vw));
	            x = 0;
	            y = (bh - srcHeight) / 2;
	        } else {
	            srcWidth = (int) (vw * ((float) bh / vh));
	            srcHeight = bh;
	            x = (bw - srcWidth) / 2;
	            y = 0;
	        }

			tempwidth = Math.min(vw, bw);
			tempheight = Math.min(vh, bh);
			srcRect = new Rect(x, y, x + srcWidth, y + srcHeight);
			destRect = new Rect(0, 0, tempwidth, tempheight);
			break;
		// CENTER falls through to MATRIX: a centered crop copied without scaling; e.g. a 100x100
		// view over a 300x200 bitmap gives src (100,50,200,150).
		case CENTER:
	        /*
	         * Center croping. Copy the center part from the original bitmap
	         */
		case MATRIX:
			tempwidth = Math.min(vw, bw);
			tempheight = Math.min(vh, bh);
			x = (bw - tempwidth)/2;
			y = (bh - tempheight)/2;
			srcRect = new Rect(x,y,x+tempwidth,y+tempheight);
			destRect = new Rect(0, 0, tempwidth, tempheight);
			break;
		// Only scales down and centers in a canvas the size of the view; e.g. a 200x100 view and a
		// 100x100 bitmap give dest (50,0,150,100) in a 200x100 output.
		case CENTER_INSIDE:
			//original image is resized to fit
			vRation = (float) vw / vh;
	        bRation = (float) bw / bh;

	        float ration;
	        if (vRation > bRation) {
	            tempheight = Math.min(vh, bh);
	            ration = (float) bh / tempheight;
	            tempwidth = (int) (bw / ration);
	        } else {
	            tempwidth = Math.min(vw, bw);
	            ration = (float) bw / tempwidth;
	            tempheight = (int) (bh / ration);
	        }
	        
	        //center
	        x = (vw - tempwidth) / 2;
            y = (vh - tempheight) / 2;
            
	        srcRect = new Rect(0, 0, bw, bh);
	        destRect = new Rect(x, y, x + tempwidth, y + tempheight);

			tempwidth = vw;
			tempheight = vh;
			break;

		// Stretches the whole bitmap to the view size, ignoring aspect ratio.
		case FIT_XY:
			tempwidth = vw;
			tempheight = vh;
			srcRect = new Rect(0, 0, bw, bh);
			destRect = new Rect(0, 0, tempwidth, tempheight);
			break;
			
		case FIT_CENTER:
		case FIT_END:
		case FIT_START:
		// Fits the whole bitmap in the view, scaling up or down and anchored top-left for all
		// three FIT modes; e.g. a 100x100 view and a 200x100 bitmap give a 100x50 output.
		default:
	        vRation = (float) vw / vh;
	        bRation = (float) bw / bh;

	        if (vRation > bRation) {
	            int temp = (int) (bw / ((float) bh / vh));
	            tempwidth = temp;
	            tempheight = vh;
	        } else {
	            int temp = (int) (bh / ((float) bw / vw));
	            tempwidth = vw;
	            tempheight = temp;
	        }
			srcRect = new Rect(0, 0, bw, bh);
			destRect = new Rect(0, 0, tempwidth, tempheight);
			break;
		}

		// If memory runs out, the original unrounded bitmap is returned instead.
		try {
			roundBitmap = getRoundedCornerBitmap(bitmap, roundPixels, srcRect,
					destRect, tempwidth, tempheight);
		} catch (OutOfMemoryError e) {
			if (OOM) {
				roundBitmap.recycle();
			}
			roundBitmap = bitmap;
		}
		return roundBitmap;
	}

	/**
	 * Paints an opaque rounded rectangle as a mask and then draws the bitmap with SRC_IN, so only
	 * pixels inside the rounded rect survive and the rest of the width by height output stays
	 * transparent.
	 */
	static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int roundPixels,
			Rect srcRect, Rect destRect, int width, int height) {
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
        final RectF destRectF = new RectF(destRect);

		paint.setAntiAlias(true);

		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(destRectF, roundPixels, roundPixels, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, srcRect, destRectF, paint);

		return output;
	}
	
	/**
	 * Appends a faded mirror of the bitmap's lower half; e.g. a 100x80 image yields 100x120, with
	 * rows 40 to 79 flipped below the original. Odd heights truncate: 81 gives a 40-row reflection
	 * and 121 rows.
	 */
	public static Bitmap getRefelection(Bitmap originalImage) {
	    final int reflectionGap = 0;
	    int width = originalImage.getWidth();
	    int height = originalImage.getHeight();

	    Matrix matrix = new Matrix();
	    matrix.preScale(1, -1);

	    Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0,
	    		height/2, width, height/2, matrix, false);

	    Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height/2), Bitmap.Config.ARGB_8888);

	    Canvas canvas = new Canvas(bitmapWithReflection);
	    canvas.drawBitmap(originalImage, 0, 0, null);
	    canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

	    Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    // The gradient alpha runs from 0x70 at the original's bottom edge to 0 at the end; DST_IN
	    // applies that alpha to the reflected pixels only, inside the drawn rectangle.
	    LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0,
	    		bitmapWithReflection.getHeight() + reflectionGap, 0x70ffffff,
	    		0x00ffffff, Shader.TileMode.CLAMP);
	    paint.setShader(shader);
	    
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	    canvas.drawRect(0, height, width, bitmapWithReflection.getHeight()
	    + reflectionGap, paint);

	    return bitmapWithReflection;
	}
	
	/**
	 * Shows the loading drawable centered in the view. Starting the animation is posted so it runs
	 * after the drawable is set and the current UI message is done. Running out of memory here
	 * just leaves no spinner.
	 */
	public void addProgressBar(final ImageRequest currentRequest) {

        // Create an animation drawable attached to the imageview
		if (currentRequest.activity != false) {
			try {
				currentRequest.imageView.setScaleType(ImageView.ScaleType.CENTER);
				currentRequest.imageView.setImageResource(R.drawable.loading);
				currentRequest.imageView.post(new Runnable() {

					@Override
					public void run() {
						if (currentRequest.imageView.getDrawable() instanceof AnimationDrawable) {
							((AnimationDrawable)currentRequest.imageView.getDrawable()).start();
						}
					} });
			} catch (OutOfMemoryError e) {
			}
		}
	}

}

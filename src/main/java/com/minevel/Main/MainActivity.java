package com.minevel.Main;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.DataBackupEngine.DataBackupService;
import com.minevel.DataSources.DataSource;
import com.minevel.DiskCache.DiskLruImageCache;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.WebViewController;
import com.minevel.PushNotifications.APCPNObject;
import com.minevel.PushNotifications.APCPushNotifications;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.xActionManager;
import com.minevel.Views.CustomMainView;
import com.minevel.Views.HudManager;
import com.minevel.Views.ResetDialog;
import com.aviary.android.feather.FeatherActivity;
import com.facebook.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;

/**
 * The only activity that sets up the holder view, billing and push notifications; most of what it
 * reads and writes lives in static GlobalSettings fields shared with the view controllers.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainActivity extends BaseActivity implements APCPushNotifications.OnPushNotificationReceivedListener {
	
    /**
     * Created only when the view stack holds a view at creation, and unregistered and dropped in
     * onDestroy.
     */
    private AbstractBillingObserver mBillingObserver;
    /**
     * Non-null only while the splash is on screen; it is set back to null when the fade-out
     * animation ends.
     */
    private ImageView splashScreen = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	// Window features have to be requested before any content is set, so this call comes ahead
    	// of super.onCreate and setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
    	// A null view map sends startup back through the package's launch activity, and this
    	// instance finishes without building any views.
    	if(GlobalSettings.activeViews == null){

            Intent startIntent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
            startActivity(startIntent);
            finish();

    	}
    	else{

            // Stored globally so that onKeyUp and other code can show ResetDialog through it.
            GlobalSettings.fragmentManager = getSupportFragmentManager();
            registerPushNotification();

            // The codes match those in hideSplashScreen, where 1 is used when only landscape is
            // allowed and 2 when only portrait is allowed. A splash path ending in the landscape
            // iPad name, or a tablet that allows landscape only, locks to 1; every other case
            // locks to 2.
            if(!catalystMode){
                if(( GlobalSettings.spli != null && GlobalSettings.spli.endsWith("Default-Landscape~ipad.png") ) || (GlobalSettings.deviceIsTablet && GlobalSettings.landscapeAllowed && !GlobalSettings.portraitAllowed)){
                    UtilitiesClass.setOrientation(this, 1);
                }
                else{
                    UtilitiesClass.setOrientation(this, 2);
                }
            }


            // A new stack is made on each creation; its first element is the view initialized at
            // the end of onCreate.
            viewStack = new ArrayList<GenericViewController>();
            holder = new CustomMainView(this);
            holder.setBackgroundColor(Color.WHITE);
            holder.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));


            // The listener fires on every layout pass, and checkHeightDifference only acts when
            // the measured difference has changed.
            holder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 


                @Override
                public void onGlobalLayout () {
                    checkHeightDifference();
                }
            });

            Intent intent = getIntent();
            // Only an intent that carries a "viewType" extra gets a view; without one the stack
            // stays empty and the billing setup below is skipped.
            if(intent.getStringExtra("viewType") != null){
                GenericViewController newView = UtilitiesClass.getViewControllerOfType(this, intent.getStringExtra("viewType"), intent);
                viewStack.add(newView);
                holder.addView(newView);
            }

            // While the splash shows, the status bar is hidden; the configured status bar setting
            // is applied at once when there is no splash, or after the fade when there is one.
            if(GlobalSettings.startApp){

                UtilitiesClass.statusBar(this, false);
                splashScreen = new ImageView(this);
                splashScreen.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
                splashScreen.setClickable(false);
                splashScreen.setBackgroundColor(Color.BLACK);
                try
                {
                    ImageUtilities iu = new ImageUtilities();
                    // get() waits for the splash bitmap before the view is built; if it is
                    // interrupted or fails, the exceptions are only printed and the splash stays a
                    // plain black view.
                    Bitmap bmp = iu.new imageNamed().execute(new ImageManager.ImageRequest(GlobalSettings.spli)).get();
                    splashScreen.setImageBitmap(bmp);

                    if(GlobalSettings.splicm != null){
                        // Only runs when a content mode is configured; the bitmap's own width and
                        // height are passed so the mode can be fitted to it.
                        ImageUtilities.setContentMode(GlobalSettings.splicm, splashScreen, bmp.getWidth(), bmp.getHeight());
                    }
                } catch ( InterruptedException e ) {
                    e.printStackTrace();
                } catch ( ExecutionException e ) {
                    e.printStackTrace();
                }

                // The splash is added after the first view, so it sits above it in the
                // RelativeLayout until it is removed.
                holder.addView(splashScreen);
            }
            else{
                UtilitiesClass.statusBar(this, GlobalSettings.statusBar);
            }

            setContentView(holder);

            //Checks if in app billing is supported on the market the user is having
            if(viewStack.size() > 0){
                // The observer writes its findings into GlobalSettings: billingEnabled and
                // subscriptionBillingEnabled are only ever set to true here, never back to false.
                mBillingObserver = new AbstractBillingObserver(this) {
                    @Override
                    public void onBillingChecked(boolean supported) {
                        if ( supported ) {
                            GlobalSettings.billingEnabled = true;
                        }
                    }

                    @Override
                    public void onSubscriptionChecked(boolean supported) {
                        if ( supported ) {
                            GlobalSettings.subscriptionBillingEnabled = true;
                        }
                    }

                    @Override
                    public void onPurchaseStateChangedCustom(String itemId, String signature, String signedData) {

                        // A purchase change is not trusted locally; the item, signature and signed
                        // data are posted as a "checkreceipt" xAction for the current view to
                        // verify.
                        HashMap<String,Object> xAction = new HashMap<String,Object>();
                        xAction.put("act", "checkreceipt");
                        xAction.put("appId", ACoreServices.getAppID());
                        xAction.put("product", itemId);
                        xAction.put("signature", signature);
                        xAction.put("signedData", signedData);

                        xActionManager.getInstance().postXActionWithData(xAction,(GenericViewController)GlobalSettings.currentView, DataSource.APSHudType.kAPSHudTypeRegular);
                    }

                    @Override
                    public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
                        // Any response other than RESULT_OK clears the pending
                        // GlobalSettings.storeAction, so the purchase it described is not carried
                        // further.
                        switch ( response ) {
                            case RESULT_OK:
                                break;
                            default:
                                GlobalSettings.storeAction = null;
                                break;
                        }
                    }

                    @Override
                    public void onTransactionsRestored() {
                        // The super call runs first, then the progress HUD is hidden and a
                        // localized confirmation is shown on the current view.
                        super.onTransactionsRestored();
                        HudManager.getInstance().hideHud();
                        ((GenericViewController)GlobalSettings.currentView).alert_(new ArrayList<String>(Arrays.asList(new String[]{GenericViewController.localizedString("All products have been restored!")})));
                    }

                    @Override
                    public void onFailedTransactionsRestored() {
                        // The same HUD and alert path as a successful restore, but with the
                        // failure message.
                        HudManager.getInstance().hideHud();
                        ((GenericViewController)GlobalSettings.currentView).alert_(new ArrayList<String>(Arrays.asList(new String[]{GenericViewController.localizedString("Unable to restore your products at this time, please try again later!")})));
                    }
                };
                // Registration comes before the two checks so the observer receives their
                // callbacks.
                BillingController.registerObserver(mBillingObserver);
                BillingController.checkBillingSupported(this);
                BillingController.checkSubscriptionSupported(this);
                // The first view is initialized only after setContentView and the billing checks
                // have been started.
                viewStack.get(0).initialize();
            }

        }
    }
                
                
    @Override 
    public boolean dispatchTouchEvent(MotionEvent me){
    	// Touches are copied to a WebViewController's gesture detector when it has one, and are
    	// then still dispatched normally through super.
    	if(GlobalSettings.currentView instanceof WebViewController){
        	WebViewController wvc = (WebViewController)GlobalSettings.currentView;
        	if(wvc.detector != null)
        		wvc.detector.onTouchEvent(me);
    	}
  		return super.dispatchTouchEvent(me);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key is always consumed, so the system menu never opens; only in test mode does
        // it also show the reset dialog.
        if ((keyCode == KeyEvent.KEYCODE_MENU)) {
            if(GlobalSettings.testMode){
                try{
                    // Failures while showing the dialog are printed and do not end the key
                    // handling.
                    ResetDialog.getInstance().show(GlobalSettings.fragmentManager, "resetdialog");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
             return true; // Always return true for handled
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches the Facebook Session first, whatever the request code, and then the
        // code-specific branches below.
        DebugClass.Log("requestCode MainActivity: " + requestCode);
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

		// Request 0 is handed whole to the global code scanner activity.
		if(requestCode == 0){
			GlobalSettings.codeScanActivity.processResult(resultCode, data);
		}
		else if (requestCode == 2){//Image Picker
			
			if(data != null){

	            Uri selectedImage = data.getData();

	            if(selectedImage != null){
	                // The MediaStore DATA column gives a file path, which is needed for the
	                // FileInputStream copy and for BitmapFactory.decodeFile below.
	                String[] filePathColumn = {MediaStore.Images.Media.DATA};

	                // Get the cursor; a provider may give none, or no row or file path, and then no image is taken
	                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	                String imgDecodableString = null;
	                if(cursor != null){
	                    // Move to first row
	                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	                    // getColumnIndex returns -1 when the provider lacks the column; that case
	                    // and an empty cursor both leave the path null, and no image is saved.
	                    if(cursor.moveToFirst() && columnIndex != -1)
	                        imgDecodableString = cursor.getString(columnIndex);
	                    cursor.close();
	                }

            		if(imgDecodableString != null){
            			
	            		HashMap<String,Object> imagePickerSettings = GlobalSettings.imagePickerAdapter.imagePickerSettings;
	
						// Example: with intFilesDir "files/", gid "7" and key "avatar", the
						// directory is "files/form-7/" and the file is "files/form-7/avatar.jpg";
						// the key falls back to "default" when unset.
						String destination = GlobalSettings.intFilesDir+"form-"+GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings, "gid")+"/";
						//Create if there is no directory
						File dest = new File(destination);
						// mkdirs creates any missing parent folders and does nothing when the
						// folder already exists.
						dest.mkdirs();
						destination += GenericViewController.getVarValueString(imagePickerSettings, imagePickerSettings, "key", "default") + ".jpg";
	    				
	            		
	            		// With "ie" set to "yes" the picked image goes to the editor; otherwise it
	            		// is decoded, optionally scaled and saved here.
	            		if(GenericViewController.getVarValueString(GlobalSettings.imagePickerAdapter.imagePickerSettings, GlobalSettings.imagePickerAdapter.imagePickerSettings, "ie", "no").equals("yes")){
	            			
	            			// With "soi" also "yes", the untouched original is copied byte for
	            			// byte to "<key>.jpg-original" and registered under the key
	            			// "<key>-original".
	            			if(GenericViewController.getVarValueString(GlobalSettings.imagePickerAdapter.imagePickerSettings, GlobalSettings.imagePickerAdapter.imagePickerSettings, "soi", "no").equals("yes")){
	            				try{
	        	                    FileInputStream in = new FileInputStream(imgDecodableString);
	        	                    FileOutputStream out = new FileOutputStream(destination+"-original");
	        	 
	        	                    // Bytes are copied 1024 at a time until read returns -1 at end
	        	                    // of file.
	        	                    byte[] buf = new byte[1024];
	        	                    int len;
	        	                    while((len=in.read(buf)) != -1){
	        	                        out.write(buf, 0, len);
	        	                    }
	        	                    in.close();
	        	                    out.flush();
	        	                    out.close();
	        	                    // Only a copied original is registered.
	        	                    UtilitiesClass.putDataToGID(GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings, "gid"),GenericViewController.getVarValueString(imagePickerSettings, imagePickerSettings, "key", "default")+"-original", "&A-IMG&");
	        	                }catch(Exception e){
                                    DebugClass.Log( "SOI error: "+e);
	        	                }
	            			}
	            			
	            			// The editor writes its result straight to destination and reports
	            			// back as request 4; returning here skips the reset of
	            			// imagePickerAdapter, which that request still needs.
	            			Intent aviaryIntent4 = new Intent(this, FeatherActivity.class);
	        				aviaryIntent4.setData(selectedImage);
	        				aviaryIntent4.putExtra("output", Uri.parse(destination));
	        				aviaryIntent4.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
	        				aviaryIntent4.putExtra("output-quality", 100);
	        				aviaryIntent4.putExtra("effect-enable-fast-preview", true);
	        				if(GlobalSettings.imagePickerAdapter.getFiltersImagePicker() != null)
	        					aviaryIntent4.putExtra("tools-list", GlobalSettings.imagePickerAdapter.getFiltersImagePicker());
	        				startActivityForResult(aviaryIntent4, 4);
	        				return;
	            		}
	        			else{
	        				//No editor involved
	        				BitmapFactory.Options opt = new BitmapFactory.Options();
	        				// The same decode options are used in the gallery, editor and share
	        				// branches: dithering off, with purgeable and shareable input set.
	        				opt.inDither = false;
	        				opt.inPurgeable = true;
	        				opt.inInputShareable = true;
	        				opt.inTempStorage = new byte[1024];
	        				Bitmap photo = BitmapFactory.decodeFile(imgDecodableString.trim(), opt);

	        				// Scaling happens only when both "irw" and "irh" are set; a missing
	        				// one reads as -1 and leaves the decoded size unchanged.
	        				if(photo != null && GenericViewController.getVarValueInteger(imagePickerSettings, imagePickerSettings, "irw", -1) != -1 && GenericViewController.getVarValueInteger(imagePickerSettings, imagePickerSettings, "irh", -1) != -1){
	        					photo = Bitmap.createScaledBitmap(photo, GenericViewController.getInteger(imagePickerSettings, "irw"), GenericViewController.getInteger(imagePickerSettings, "irh"), true);
	        				}
	        				try {
	        					FileOutputStream out = new FileOutputStream(destination);
	        					// Saved at JPEG quality 80, while the editor and the camera
	        					// original use quality 100.
	        					photo.compress(Bitmap.CompressFormat.JPEG, 80, out);
	        					out.close();
	        					// Only a saved image is registered: a file that is no picture saves none.
	        					UtilitiesClass.putDataToGID(GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings, "gid"), GenericViewController.getVarValueString(imagePickerSettings, imagePickerSettings, "key", "default"), "&A-IMG&");
	        				} catch (Exception e) {
	        					DebugClass.Log("Saved picked image error: "+e);
	        				}

	        				// The settings are marked saved and the adapter is refreshed before
	        				// the settings are detached and its follow-up action is run.
	        				imagePickerSettings.put("saved","yes");
	        				GlobalSettings.imagePickerAdapter.notifyDataSetChanged();

	        				// The settings are detached before performActionImagePicker runs, so
	        				// that action works without them.
	        				GlobalSettings.imagePickerAdapter.imagePickerSettings = null;
	        				GlobalSettings.imagePickerAdapter.performActionImagePicker();
	        			}
	            		
            		}
	            }
            }
			// Reached for every request-2 result that did not go to the editor, including a
			// cancelled pick or one with no usable path.
			GlobalSettings.imagePickerAdapter = null;
		}
		else if (requestCode == 3) { //camera
		
			 if (data != null && data.getExtras() != null) {		            
				 	// The camera result carries its picture as a Bitmap in the "data" extra rather
				 	// than as a file path.
				 	Bitmap photo = (Bitmap) data.getExtras().get("data"); 

					HashMap<String,Object> imagePickerSettings = GlobalSettings.imagePickerAdapter.imagePickerSettings;
					
					String destination = GlobalSettings.intFilesDir+"form-"+GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings, "gid")+"/";

					File dest = new File(destination);
					dest.mkdirs();
					destination += GenericViewController.getVarValueString(imagePickerSettings, imagePickerSettings, "key", "default") + ".jpg";
					
					// Read once, because it decides both whether the original is registered and,
					// together with "ie", whether the editor is used.
					boolean soi = GenericViewController.getVarValueString(GlobalSettings.imagePickerAdapter.imagePickerSettings, GlobalSettings.imagePickerAdapter.imagePickerSettings, "soi", "no").equals("yes");
					
						// Either flag makes the camera path write the original at quality 100 and
						// open the editor. Unlike the gallery path, "soi" alone is enough to
						// launch the editor.
						if(GenericViewController.getVarValueString(GlobalSettings.imagePickerAdapter.imagePickerSettings, GlobalSettings.imagePickerAdapter.imagePickerSettings, "ie", "no").equals("yes") || soi){
							
							try {
								FileOutputStream out = new FileOutputStream(destination+"-original");
								photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
								out.close();

							} catch (Exception e) {
                                DebugClass.Log("SOI error: "+e);
							}
							
							if(soi)
								UtilitiesClass.putDataToGID(GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings, "gid"), GenericViewController.getVarValueString(imagePickerSettings, imagePickerSettings, "key", "default")+"-original", "&A-IMG&");
							
							Intent aviaryIntent4 = new Intent(this, FeatherActivity.class);
							// The camera gives no content URI, so the editor is pointed at the
							// "-original" file just written.
							aviaryIntent4.setData(Uri.parse(destination+"-original"));
							aviaryIntent4.putExtra("output", Uri.parse(destination));
							aviaryIntent4.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
							aviaryIntent4.putExtra("output-quality", 100);
							aviaryIntent4.putExtra("effect-enable-fast-preview", true);
							if(GlobalSettings.imagePickerAdapter.getFiltersImagePicker() != null)
								aviaryIntent4.putExtra("tools-list", GlobalSettings.imagePickerAdapter.getFiltersImagePicker());
							// As in the gallery branch, the early return keeps imagePickerAdapter
							// set for the request-4 result.
							startActivityForResult(aviaryIntent4, 4);
							return;
						}
							else{
								//No editor involved
								if(GenericViewController.getVarValueInteger(imagePickerSettings, imagePickerSettings, "irw", -1) != -1 && GenericViewController.getVarValueInteger(imagePickerSettings, imagePickerSettings, "irh", -1) != -1){
									photo = Bitmap.createScaledBitmap(photo, GenericViewController.getInteger(imagePickerSettings, "irw"), GenericViewController.getInteger(imagePickerSettings, "irh"), true);
								}
								try {
					                FileOutputStream out = new FileOutputStream(destination);
					                photo.compress(Bitmap.CompressFormat.JPEG, 80, out);
					                out.close();
					            } catch (Exception e) {
                                    DebugClass.Log("Saved picked image error: "+e);
					            }

								// In this branch the image is registered after the try block, so
								// registration happens even when the write failed.
								UtilitiesClass.putDataToGID(GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings, "gid"), GenericViewController.getVarValueString(imagePickerSettings, imagePickerSettings, "key", "default"), "&A-IMG&");

								imagePickerSettings.put("saved","yes");
								GlobalSettings.imagePickerAdapter.notifyDataSetChanged();
							}
					
						// Only reached when the editor was not launched, because that branch
						// returns early.
						GlobalSettings.imagePickerAdapter.imagePickerSettings = null;
						GlobalSettings.imagePickerAdapter.performActionImagePicker();
					}
			GlobalSettings.imagePickerAdapter = null;
		}
		
		else if (requestCode == 4){ //Aviary Edit Image
			
			// Request 4 returns from the editor; imagePickerAdapter and its settings were kept
			// from request 2 or 3.
			if(data != null){

           		Uri selectedImage = data.getData();


                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inDither = false;
                opt.inPurgeable = true;
                opt.inInputShareable = true;
                opt.inTempStorage = new byte[1024];
                // The edited file is decoded into memory before destination is deleted below, so
                // an editor output written to that same path has already been read when it is
                // replaced.
                Bitmap photo = BitmapFactory.decodeFile(selectedImage.getPath().trim(), opt);
					
				HashMap<String,Object> imagePickerSettings = GlobalSettings.imagePickerAdapter.imagePickerSettings;
				
				String destination = GlobalSettings.intFilesDir+"form-"+GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings, "gid")+"/";
				//Create if there is no directory
				File dest = new File(destination);
				dest.mkdirs();
				destination += GenericViewController.getVarValueString(imagePickerSettings, imagePickerSettings, "key", "default") + ".jpg";
				File f = new File(destination);
				// The old file is removed first, so what remains is the rewritten image, or
				// nothing if the write fails.
				f.delete();

					// The edited image is scaled to "irw" by "irh" only when both are set, as in
					// the other branches.
					if(photo != null && GenericViewController.getVarValueInteger(imagePickerSettings, imagePickerSettings, "irw", -1) != -1 && GenericViewController.getVarValueInteger(imagePickerSettings, imagePickerSettings, "irh", -1) != -1){
						photo = Bitmap.createScaledBitmap(photo, GenericViewController.getInteger(imagePickerSettings, "irw"), GenericViewController.getInteger(imagePickerSettings, "irh"), true);
					}
					
					try {
		                FileOutputStream out = new FileOutputStream(destination);
		                photo.compress(Bitmap.CompressFormat.JPEG, 80, out);
		                out.close();
		                // Only a saved image is registered.
		                UtilitiesClass.putDataToGID(GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings, "gid"), GenericViewController.getVarValueString(imagePickerSettings, imagePickerSettings, "key", "default"), "&A-IMG&");
		            } catch (Exception e) {
                        DebugClass.Log("Saved picked image error: "+e);
		            }

				// After saving, the flow is the same as in the no-editor branches: mark saved,
				// refresh, detach settings, then run the adapter's action.
				imagePickerSettings.put("saved","yes");
				GlobalSettings.imagePickerAdapter.notifyDataSetChanged();
				
				GlobalSettings.imagePickerAdapter.imagePickerSettings = null;
				GlobalSettings.imagePickerAdapter.performActionImagePicker();

			}
			// Cleared whether or not any data came back, which ends this picking flow.
			GlobalSettings.imagePickerAdapter = null;
		}
		else if (requestCode == 5){ //Aviary Edit Send

			// Request 5 loads the whole edited file into a byte array, attaches it as "image" to
			// the pending request's data, and navigates.
			if(data != null){
				try{
                    Uri selectedImage = data.getData();
                    DebugClass.Log("photouri: "+selectedImage.getPath());

                    HashMap<String,Object> data_out = new HashMap<String,Object>();

                    File file = new File(selectedImage.getPath());
                    // The buffer is sized from file.length(), cast to int, so its size is the
                    // file's size in bytes.
                    byte[] mybytearray = new byte[(int) file.length()];
                    FileInputStream fis = new FileInputStream(file);
                    fis.read(mybytearray);
                    fis.close();
                    data_out.put("image",mybytearray);

                    GlobalSettings.aviaryEditSend.request.data = data_out;
                    GlobalSettings.aviaryEditSend.navigate();
                    // aviaryEditSend is cleared on success here and again below, so it is also
                    // cleared on failure or when no data came back.
                    GlobalSettings.aviaryEditSend = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			GlobalSettings.aviaryEditSend = null;
			// deleteFile removes "aviarytemp.tmp" from the app's private files folder whichever
			// way the branch went.
			deleteFile("aviarytemp.tmp");
		}
		else if (requestCode == 6){ //Aviary SWShare Send

			// Request 6 stores the edited image in the disk cache as "aviarytemp.tmp" and passes
			// that name to the user manager's share flow.
			if(data != null){

                Uri selectedImage = data.getData();

                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inDither = false;
                opt.inPurgeable = true;
                opt.inInputShareable = true;
                opt.inTempStorage = new byte[1024];
                Bitmap photo = BitmapFactory.decodeFile(selectedImage.getPath().trim(), opt);

				try{
					// Any earlier cache entry, keyed by the SHA of the name, is removed first so
					// the new image takes its place; a failure here is ignored.
					DiskLruImageCache.getInstance().removeFile(DiskLruImageCache.convertToSHA("aviarytemp.tmp"));
				}
				catch (Exception e) {
				}
					
				ImageUtilities.insertImage("aviarytemp.tmp", photo);
	    							
				// Social Sharing
                HashMap<String,Object> shareItem = new HashMap<String,Object>();
                shareItem.put("itemimage", "aviarytemp.tmp");
                // The provider is editshareService as it stands, null included; it is cleared once
                // the share has been started.
                shareItem.put("provider",(GlobalSettings.editshareService != null)?GlobalSettings.editshareService:null);
                shareItem.put("itemType", "image");
                GlobalSettings.userManager.loginAndExecuteShare(shareItem);
				GlobalSettings.editshareService = null;
			}
			// Only the private file of that name is deleted; the disk cache entry stays for the
			// share.
			deleteFile("aviarytemp.tmp");
		}
	}


    @Override
	protected void onDestroy() {
        // A backup request with requestType 0 is started as the activity is destroyed.
        Intent msgIntent = new Intent(this, DataBackupService.class);
        msgIntent.putExtra("requestType",0);
        startService(msgIntent);
    	// The observer is unregistered before the reference is dropped.
    	BillingController.unregisterObserver(mBillingObserver);
    	mBillingObserver = null;


        try{
            // Dismissing a dialog that was never shown can throw, and that exception is ignored.
            ResetDialog.getInstance().dismiss();
        }
        catch (Exception e)
        {
        }
    
    	super.onDestroy();
	}


    /**
     * Does nothing once the splash is gone. Otherwise it clears startApp so a later onCreate shows
     * no splash, waits splashTimeout seconds, then fades out, unlocks the orientation and removes
     * the view.
     */
    public void hideSplashScreen(){
        if(splashScreen != null){
            GlobalSettings.startApp = false;
            // The same animation object is started in the delayed runnable, and its end callback
            // does the removal.
            final Animation myFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeoutanimation);
            myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removal, status bar restore and clearing the field all happen only after the
                    // fade has finished.
                    holder.removeView(splashScreen);
                    UtilitiesClass.statusBar(MainActivity.this, GlobalSettings.statusBar);
                    splashScreen = null;
                }
            });

            // The delay is given in seconds and converted here: a splashTimeout of 3 gives 3000
            // ms.
            splashScreen.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // fade out animation
                    splashScreen.startAnimation(myFadeOutAnimation);

                    // Orientation codes: 0 when both are allowed, 2 for portrait only, 1 for
                    // landscape only; with neither allowed the earlier lock stays.
                    if(GlobalSettings.portraitAllowed && GlobalSettings.landscapeAllowed)
                        UtilitiesClass.setOrientation(MainActivity.this, 0);
                    else if(GlobalSettings.portraitAllowed)
                        UtilitiesClass.setOrientation(MainActivity.this, 2);
                    else if(GlobalSettings.landscapeAllowed)
                        UtilitiesClass.setOrientation(MainActivity.this, 1);
                }
            }, GlobalSettings.splashTimeout * 1000);

            // "launchdone" is posted at once, without a HUD, while the fade still waits out its
            // delay.
            HashMap<String,Object> xAction = new HashMap<String,Object>();
            xAction.put("act", "launchdone");
            xActionManager.getInstance().postXActionWithData(xAction,GlobalSettings.currentView,DataSource.APSHudType.kAPSHudTypeNone);
        }
    }


    /**
     * The last measured height difference, starting at 0, so repeated layout passes with the same
     * value change nothing.
     */
    private int mLastHeightDifferece;

    private void checkHeightDifference(){

            Rect r = new Rect();
            // The visible display frame shrinks while the soft keyboard is shown, so its height
            // measures how much of the screen is left.
            holder.getWindowVisibleDisplayFrame(r);

            int screenHeight = holder.getRootView().getHeight();

            // Example: a root height of 1920 and a visible frame from 72 to 1100 give 1920 - 1028
            // = 892. Since 892 > 640, a third of 1920, that counts as a keyboard; with a frame
            // from 72 to 1920 the difference is only 72.
            int heightDifferece = screenHeight - (r.bottom - r.top);

            if (heightDifferece > screenHeight/3 && heightDifferece != mLastHeightDifferece) {

                // The holder is made taller by the keyboard height, for example 1920 + 892 = 2812,
                // and movement is enabled with that keyboard height so its content can shift above
                // the keyboard.
                holder.getLayoutParams().height = screenHeight + heightDifferece;

                holder.enableMovement(true);
                holder.setKeyboardHeight(heightDifferece);

                mLastHeightDifferece = heightDifferece;

                // The status bar is shown while the keyboard is up, and the configured setting is
                // restored in the else branch.
                UtilitiesClass.statusBar(this,true);

            }
            else if (heightDifferece != mLastHeightDifferece) {
                // MATCH_PARENT returns the holder to the screen size, and its scroll is
                // reset.
                holder.getLayoutParams().height = LayoutParams.MATCH_PARENT;

                // Movement is turned off and the scroll is reset to the top, so no offset from the
                // keyboard state is kept.
                holder.enableMovement(false);
                holder.scrollTo(0, 0);

                mLastHeightDifferece = heightDifferece;

                UtilitiesClass.statusBar(this, GlobalSettings.statusBar);
            }
    }


    private void registerPushNotification(){
    	
    	// Only runs when push notifications are enabled or the app is in test mode, and the device
    	// reports it is ready for them.
    	if((GlobalSettings.apn || GlobalSettings.testMode) && APCPushNotifications.checkDeviceReadyForPN()){
    		// pushRequested is a static flag, so the prompt is offered at most once until
    		// something else resets it.
    		if(!GlobalSettings.pushRequested)
    		{
    			GlobalSettings.pushRequested = true;
    			
    			// The prompt appears only if neither preference has been set to "true"; a missing
    			// preference reads as "false".
    			if(ACoreServices.getFromSharedPreferences("pushNotificationsActivated", "false").equals("false") && ACoreServices.getFromSharedPreferences("pushNotificationsDisabled", "false").equals("false")){
    				
    				AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(this);
    				alertDialog.setCanceledOnTouchOutside(false);
    				try{
    					PackageManager pm = getApplicationContext().getPackageManager();
                		ApplicationInfo ai = pm.getApplicationInfo(this.getPackageName(), 0);
                		// Test mode names the app by its installed label; otherwise it uses
                		// GlobalSettings.appName followed by " ?". If the label lookup throws, the
                		// package name stands in.
                		alertDialog.setMessage(GenericViewController.localizedString("Receive Push Notifications from")+" "+(GlobalSettings.testMode ? ai.loadLabel(pm).toString()	: GlobalSettings.appName+" ?"));
    				}
    				catch (Exception e) {
                		alertDialog.setMessage(GenericViewController.localizedString("Receive Push Notifications from")+" "+(GlobalSettings.testMode ? this.getPackageName() : GlobalSettings.appName+" ?"));
    				}
    				
    				// Yes registers for push; no preference is written here.
    				alertDialog.setButton(alertDialog.BUTTON_POSITIVE, GenericViewController.localizedString("Yes"), new DialogInterface.OnClickListener() 
    				{
    					public void onClick(DialogInterface dialog,int which) 
    					{
    						APCPushNotifications.register();
    					}
    				});
    				alertDialog.setButton(alertDialog.BUTTON_NEGATIVE, GenericViewController.localizedString("No"), new DialogInterface.OnClickListener() 
    				{
    				    public void onClick(DialogInterface dialog,int which) 
    				    {	    				    	
    				    	APCPushNotifications.unregisterAPN();
    				    	// No and cancelling do the same thing: unregister and store
    				    	// "pushNotificationsDisabled", so the prompt is not shown again.
    				    	ACoreServices.addToSharedPreferences("pushNotificationsDisabled", "true");
    				    }
    				});
    				
    				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
    				{
    				    public void onCancel(DialogInterface dialog) 
    				    {    				    	
    				    	APCPushNotifications.unregisterAPN();
    				    	ACoreServices.addToSharedPreferences("pushNotificationsDisabled", "true");
    				    }
    				});
    				
    				// The dialog's message and button views exist only after show, so the typeface
    				// is set after this call.
    				alertDialog.show();
    				
    				((TextView)alertDialog.findViewById(android.R.id.message)).setTypeface(UtilitiesClass.fontNamed("default"));
                    ((TextView)alertDialog.findViewById(android.R.id.button1)).setTypeface(UtilitiesClass.fontNamed("default"));
                    ((TextView)alertDialog.findViewById(android.R.id.button2)).setTypeface(UtilitiesClass.fontNamed("default"));
    			}
    		}
    		
    		// The listener is set whenever the outer check passes, even when the prompt was not
    		// shown this time.
    		APCPushNotifications.setOnPushNotificationReceivedListener(this);
    	}
    }
    
    @Override
    public void pushNotificationReceived(APCPNObject pn) {
    	
    	String pnPayload = pn.getPayload();
    	
    	final HashMap<String, Object> pnSmartAction = pn.getSmartAction();
        final String pnId = pn.getApnid();
        final int dismissId = pn.getDimissId();
        
        // State 0 shows a dialog for a payload and runs auto actions; any other state runs the
        // smart action at once without a dialog.
        int pnState = pn.getState();
        
        final boolean isAutoAction;
        
        // A smart action counts as automatic only when its "auto" value is "yes"; a missing action
        // or value means not automatic.
        if(pnSmartAction != null){
        	String auto = GenericViewController.getVarValueString(pnSmartAction, pnSmartAction, "auto", "no");
    		if(auto.equals("yes"))
    			isAutoAction = true;
    		else
    			isAutoAction = false;
        }
        else
        	isAutoAction = false;
    	
    	
		if(pnState == 0){
	    	if(pnPayload != null){
	    		
	    		APCPushNotifications.vibrateNotification();
	    		
	        	AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(this);
	            // The dialog cannot be dismissed by back or by an outside touch; it closes only
	            // through its buttons.
	            alertDialog.setCancelable(false);
	    		alertDialog.setCanceledOnTouchOutside(false);
	    		alertDialog.setMessage(pnPayload);
	    		alertDialog.setTitle(GenericViewController.localizedString("Notification"));
	    		
	    		// An Ok button is added only for a smart action that is not automatic; Ok runs it
	    		// on the first active view, reports it as executed while active, and dismisses the
	    		// notification.
	    		if(pnSmartAction != null && !isAutoAction){

		    		alertDialog.setButton(alertDialog.BUTTON_POSITIVE, GenericViewController.localizedString("Ok"), new DialogInterface.OnClickListener() 
		    		{
		    		    public void onClick(DialogInterface dialog,int which) 
		    		    {	    		           
        	            	ActionManager am = new ActionManager();
		    				am.performAction(am.actionFromDictionary(pnSmartAction), firstVisibleView());
		    				APCPushNotifications.pnExecutedWhileActive(pnId);
		    				APCPushNotifications.dismissNotification(dismissId);
		    		    }
		    		});
		    		
		    		alertDialog.setButton(alertDialog.BUTTON_NEGATIVE, GenericViewController.localizedString("Dismiss"), new DialogInterface.OnClickListener() 
		    		{
		    		    public void onClick(DialogInterface dialog,int which) 
		    		    {
		                	APCPushNotifications.dismissNotification(dismissId);
		    		    }
		    		});
		    		
		    		
	    		}
	    		else{
	    			// Without a manual action, the dialog offers Dismiss only.
	    			alertDialog.setButton(alertDialog.BUTTON_NEGATIVE, GenericViewController.localizedString("Dismiss"), new DialogInterface.OnClickListener() 
		    		{
		    		    public void onClick(DialogInterface dialog,int which) 
		    		    {
		                	APCPushNotifications.dismissNotification(dismissId);
		    		    }
		    		});
	    		}
	    		
	    		alertDialog.show();
	    		
	    		((TextView)alertDialog.findViewById(android.R.id.message)).setTypeface(UtilitiesClass.fontNamed("default"));
	            ((TextView)alertDialog.findViewById(android.R.id.button1)).setTypeface(UtilitiesClass.fontNamed("default"));
	            ((TextView)alertDialog.findViewById(android.R.id.button2)).setTypeface(UtilitiesClass.fontNamed("default"));
	    	}
	    	
	    	// An automatic action runs right away, after any payload dialog has been shown and
	    	// while it may still be open.
	    	if(isAutoAction){

	        	ActionManager am = new ActionManager();
				am.performAction(am.actionFromDictionary(pnSmartAction), firstVisibleView());
				APCPushNotifications.pnExecutedWhileActive(pnId);
	    	}
		}
		else{

        	// For states other than 0 the smart action is run directly, with no dialog or
        	// executed-while-active report.
        	ActionManager am = new ActionManager();
			am.performAction(am.actionFromDictionary(pnSmartAction), firstVisibleView());
		}
	}
	
	
    /**
     * Returns the first view in GlobalSettings.activeViews whose activeView flag is set, or null
     * when none is; the map's iteration order decides which one when several are active.
     */
    private GenericViewController firstVisibleView(){

      for(GenericViewController anView: GlobalSettings.activeViews.values())
          if(anView.activeView)
            return anView;
      return null;
    }


}

/*
 * Shows a live camera preview under an ImageView that holds the last captured still, and handles
 * commands that swap cameras and take a picture. initializeChild builds the two stacked views, and
 * configureChild reads the "ff" setting and opens a camera. Once surfaceCreated stores the holder,
 * startCameraPreview sets orientation and sizes and starts the preview. Pause, stop, configuration
 * changes and swaps stop, release and reopen the camera. The rotation field set during orientation
 * setup is reused by snap to turn the decoded picture before it is shown and handed to
 * widgetParent.
 */
package com.minevel.GenericViews;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.CameraPreview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@TargetApi(9)
/**
 * Special controller for Camera Preview.
 */
public class CameraViewController extends GenericViewController implements SurfaceHolder.Callback {

    /**
     * Width limit for preview and picture sizes: inside a widget it is the widget's longer side
     * after conversion, otherwise the screen's width in landscape or its height in portrait. Java
     * runs this initializer after the superclass constructor, so it sees the values that
     * constructor left.
     */
    private final int PICTURE_SIZE_MAX_WIDTH = widgetParent != null ? width > height ? UtilitiesClass.iPhoneXToAndroid(width) : UtilitiesClass.iPhoneYToAndroid(height, scaleVertically) : GlobalSettings.currentOrientationIsLandscape ? UtilitiesClass.getWidth() : UtilitiesClass.getHeight();
    private Camera camera;
    private ImageView imageView;
    private SurfaceHolder surfaceHolder;
    private boolean frontCameraOn;
    /**
     * Stays -1 until a camera of the wanted facing is opened by index, and orientation math is
     * skipped while it is -1.
     */
    private int cameraId = -1;
    /**
     * Degrees applied to captured pictures in snap. It keeps its last value when
     * determineDisplayOrientation skips the camera branch, and starts at 0.
     */
    private int rotation;

    public CameraViewController(Context context) {
        super(context);
    }

    public CameraViewController(MainActivity parentActivity) {
        super(parentActivity);
    }

    public CameraViewController(MainActivity parentActivity, Intent intent) {
        super(parentActivity, intent);
    }

    @Override
    public View initializeChild() {
        RelativeLayout cameraLayout = new RelativeLayout(parentActivity);
        CameraPreview cameraPreview = new CameraPreview(parentActivity);
        // Older Android versions need push buffers for a surface fed by the camera.
        cameraPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The preview can only start after surfaceCreated hands over the holder.
        cameraPreview.getHolder().addCallback(this);

        imageView = new ImageView(parentActivity);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        cameraLayout.addView(cameraPreview);
        // Added after the preview so a captured image draws on top of it.
        cameraLayout.addView(imageView);
        return cameraLayout;
    }

    @Override
    public void configureChild() {
        // checking for a camera
        if (!parentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            alert_(new ArrayList<>(Arrays.asList("No camera on this device")));
        } else {
            // "ff" selects the front-facing camera
            frontCameraOn = getVarValueString(configs, configs, "ff", "no").equals("yes");

            openCamera();
        }
    }

    public void openCamera() {
        try {
            // Opening by index and counting cameras need API 9, so older devices get the default
            // camera.
            if (Build.VERSION.SDK_INT > 8) {
                int cameraId = findFrontFacingCamera(frontCameraOn);
                if (cameraId < 0) {
                    camera = Camera.open();
                } else {
                    camera = Camera.open(cameraId);
                    this.cameraId = cameraId;
                }
            } else {
                camera = Camera.open();
            }
        }
        catch (Exception e) {
            // A camera that cannot be opened leaves none, rather than the one released before.
            DebugClass.Log("Could not open the camera: " + e);
            camera = null;
        }
    }

    /**
     * Returns the index of the first camera with the requested facing and sets frontCameraOn to
     * match it, or returns -1 and leaves the flag unchanged. For cameras [back, front] and isFront
     * true, the result is 1.
     */
    private int findFrontFacingCamera(boolean isFront) {
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo caminfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, caminfo);
            if (!isFront && caminfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                frontCameraOn = false;
                cameraId = i;
                break;
            }
            else if (isFront && caminfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontCameraOn = true;
                cameraId = i;
                break;
            }
        }

        return cameraId;
    }

    @Override
    public void onResume() {
        super.onResume();
        startCameraPreview();
    }
    @Override
    public void onPause(boolean modal) {
        super.onPause(modal);
        stopCameraPreview();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Exceptions are swallowed, including the one thrown when no camera was opened.
        try {
            camera.release();
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Orientation and parameters must be set before the preview starts. Any failure, such as no
     * surface yet or no camera, just leaves the preview off. Synchronized so surface callbacks and
     * lifecycle calls cannot interleave start and stop.
     */
    private synchronized void startCameraPreview() {
        try {
            determineDisplayOrientation();
            setupCamera();
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        }
        catch (Exception ignored) {
        }
    }
    private synchronized void stopCameraPreview() {
        try {
            camera.stopPreview();
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Turns the display rotation into preview degrees and stores the picture rotation. For a front
     * camera with sensor orientation 270 and display rotation 90, (270+90)%360 is 0, and mirroring
     * gives (360-0)%360 = 0.
     */
    public void determineDisplayOrientation() {
        Display display = parentActivity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        if (Build.VERSION.SDK_INT > 8) {
            if (cameraId != -1) {
                Camera.CameraInfo camInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, camInfo);

                if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // In this case the stored picture rotation is fixed at 270 while the preview
                    // still uses the computed degrees. With sensor 270, the preview gets
                    // (360-270)%360 = 90.
                    if (degrees == 0 && GlobalSettings.originalOrientation == 90) {
                        this.rotation = 270;
                        degrees = (camInfo.orientation + degrees) % 360;
                        degrees = (360 - degrees) % 360; // compensate the mirror
                    } else {
                        degrees = (camInfo.orientation + degrees) % 360;
                        degrees = (360 - degrees) % 360; // compensate the mirror
                        this.rotation = degrees;
                    }
                }
                else {
                    // A back camera is measured against the app's original orientation rather than
                    // the sensor. With originalOrientation 90 and display rotation 0, the result
                    // is (90-0+360)%360 = 90.
                    degrees = (GlobalSettings.originalOrientation - degrees + 360) % 360;
                    this.rotation = degrees;
                }
            }
        }

        // When cameraId is -1, the raw display rotation is applied unchanged.
        camera.setDisplayOrientation(degrees);
    }

    public void setupCamera() {
        Camera.Parameters camParams = camera.getParameters();

        // Preview and picture sizes both use the same width limit.
        Camera.Size cameraPreviewSize = determineBestPreviewSize(camParams);
        Camera.Size bestPictureSize = determineBestPictureSize(camParams);

        camParams.setPreviewSize(cameraPreviewSize.width, cameraPreviewSize.height);
        camParams.setPictureSize(bestPictureSize.width, bestPictureSize.height);
        camera.setParameters(camParams);
    }

    private Camera.Size determineBestPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        return determineBestSize(sizes, PICTURE_SIZE_MAX_WIDTH);
    }

    private Camera.Size determineBestPictureSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        return determineBestSize(sizes, PICTURE_SIZE_MAX_WIDTH);
    }

    /**
     * Picks the widest size that is 4:3 by integer division and no wider than
     * PICTURE_SIZE_MAX_WIDTH. With a limit of 1300 and sizes 1280x960, 1920x1080 and 640x480,
     * 1920x1080 fails the ratio (480 vs 360). Both others pass, so 1280x960 wins as the wider one.
     * If none qualify, the first listed size is returned.
     */
    protected Camera.Size determineBestSize(List<Camera.Size> sizes, int widthThreshold) {
        Camera.Size bestSize = null;
        for (Camera.Size currentSize : sizes) {
            boolean isDesiredRatio = (currentSize.width / 4) == (currentSize.height / 3);
            boolean isBetterSize = (bestSize == null || currentSize.width > bestSize.width);
            boolean isInBounds = currentSize.width <= PICTURE_SIZE_MAX_WIDTH;
            if (isDesiredRatio && isInBounds && isBetterSize) {
                bestSize = currentSize;
            }
        }

        if (bestSize == null) {
            return sizes.get(0);
        }

        return bestSize;
    }

    // CALLBACKS {
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The holder is stored before restarting so setPreviewDisplay has a surface to draw on.
        this.surfaceHolder = surfaceHolder;
        stopCameraPreview();
        startCameraPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        stopCameraPreview();
        // If release fails, the method returns without reopening, so the preview stays stopped.
        try {
            if (camera != null) camera.release();
        }
        catch (Exception ignored) {
            return;
        }

        // Reopening recomputes orientation and sizes for the new configuration.
        openCamera();
        startCameraPreview();
    }

    // SPECIFIC {
    public void swap(ArrayList<String> args) {
        // openCamera reads the toggled flag. If no camera has that facing, the default camera is
        // opened instead.
        frontCameraOn = !frontCameraOn;

        stopCameraPreview();
        try {
            if (camera != null) camera.release();
        }
        catch (Exception ignored) {
            return;
        }

        openCamera();
        startCameraPreview();
    }

    public void snap(ArrayList<String> args) {
        // No camera is open when the device has none or opening it failed.
        if (camera == null) return;
        // The platform stops the preview while taking a picture, so the callback restarts it.
        camera.takePicture(null, null, new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // Without a widget parent or a started snap, the picture is dropped and only the
                // preview restarts.
                if (widgetParent != null && widgetParent.snapStarted) {
                    Matrix rotMat = new Matrix();

                    // Mirror the front camera image before rotating it
                    if (Build.VERSION.SDK_INT > 8 && frontCameraOn && GlobalSettings.originalOrientation == 90) {
                        Matrix mirrorYMat = new Matrix();
                        // Negating x flips the image horizontally. preRotate makes the rotation
                        // happen before the flip.
                        mirrorYMat.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 });
                        rotMat.postConcat(mirrorYMat);
                        rotMat.preRotate(GlobalSettings.originalOrientation == 0 ? 270 : rotation);
                    }
                    else {
                        rotMat.preRotate(rotation);
                    }
                    // Decoding twice keeps memory low. The first pass reads only the bounds to
                    // find a sample size for the widget's converted size, and the second decodes
                    // at that reduced scale in RGB_565, which uses two bytes per pixel.
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                    opt.inSampleSize = ImageUtilities.calculateInSampleSize(opt, UtilitiesClass.iPhoneXToAndroid(width), UtilitiesClass.iPhoneYToAndroid(height, scaleVertically));
                    opt.inJustDecodeBounds = false;
                    opt.inDither = false;
                    opt.inPurgeable = true;
                    opt.inInputShareable = true;
                    opt.inTempStorage = new byte[32 * 1024];
                    opt.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap img = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                    Bitmap rImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), rotMat, true);
                    // With no rotation, createBitmap can return the source bitmap itself, so
                    // recycling it could free the image being shown.
                    if (rotation != 0) {
                        img.recycle();
                    }

                    imageView.setImageBitmap(rImg);

                    // Control passes back to the widget only after the image is shown.
                    widgetParent.continueSnap(CameraViewController.this);
                }

                // Start next frame
                startCameraPreview();
            }
        });
    }

    public void clearSnap() {
        if (imageView.getBackground() != null) {
            // The callback is detached first so the old drawable no longer holds the view.
            imageView.getBackground().setCallback(null);
            imageView.setBackgroundDrawable(null);
        }

        imageView.setImageBitmap(null);
    }
    // } SPECIFIC
}

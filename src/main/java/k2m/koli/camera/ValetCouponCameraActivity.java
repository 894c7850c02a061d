/*
 * Runs a full-screen photo capture screen: it opens a camera, shows its preview, takes a JPEG when
 * a shutter view is tapped and passes the saved file to ChoosePaymentPhotoDialog, returning the
 * accepted file path to its own caller. onResume opens and configures the camera, the surface
 * callbacks start the preview, and onPause or surfaceDestroyed release it. The focusing and
 * pictureTaken flags are shared by tap-to-focus, the shutter listener and both autofocus
 * callbacks, so a shot waits for any focus already running. Each capture is saved in app-private
 * storage and turned upright from its EXIF tag before the dialog opens; the dialog's result either
 * finishes this activity or restarts the preview. Orientation callbacks rotate and reposition the
 * on-screen buttons.
 */
package k2m.koli.camera;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import k2m.koli.BaseFragmentActivity;
import k2m.koli.R;
import k2m.koli.camera.ValetOrientationEventListener.Position;
import k2m.koli.dialog.ChoosePaymentPhotoDialog;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.Utils;

/**
 * Acts as its own surface callback for the preview, its own orientation callback for button
 * layout, and its own global-layout listener, which turns on orientation tracking once views have
 * been measured.
 */
public class ValetCouponCameraActivity extends BaseFragmentActivity implements
        SurfaceHolder.Callback, ValetOrientationEventListener.ValetOrientationEventListenerCallback,
        ViewTreeObserver.OnGlobalLayoutListener {

    public static final String TAG = ValetCouponCameraActivity.class.getSimpleName();
    /**
     * SimpleDateFormat pattern for capture file names, which come out as IMG_ followed by date and
     * time digits and .jpg.
     */
    private static final String FILE_NAME_FORMAT = "yyyyMMdd_HHmmss";

    private ImageButton btnFlash;
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private FrameLayout cameraPreview;
    private ValetCamera valetCamera;
    /**
     * Starts true and is cleared in setUpButtonFlash when the device reports no flash; changeFlash
     * and animate then leave the hidden flash button alone.
     */
    private boolean supportsFlash = true;
    /**
     * Set by getCamera when it falls back to a front-facing camera; the orientation listener reads
     * it through isFrontCameraUsed.
     */
    private boolean frontCamera = false;
    /**
     * Keeps startCameraPreview from running twice on the same open camera; releaseCamera and
     * resetCamera clear it so the next call restarts the preview.
     */
    private boolean previewStarted = false;
    private ValetOrientationEventListener orientationEventListener;
    /**
     * Read from a boolean resource; on tablets onOrientationChange skips several visibility
     * changes of the side shutter strips.
     */
    private boolean tablet;

    private View progressBar;

    /**
     * Two shutter views plus the two side strips below all share btTakePictureOnClickListener, so
     * any of them starts the same capture.
     */
    private View btTakePicture;
    private View btTakePicture1;

    private View rlTakePictureLeft;
    private View rlTakePictureRight;
    private View btClose;

    //Auto-Focus by Touching
    private View.OnClickListener cameraPreviewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tap focus runs only while no focus is in flight. If the shutter is pressed before it
            // ends, autoFocusCallback2 sees pictureTaken and takes the picture itself.
            if (camera != null && hasFeatureAutoFocus() && !focusing) {
                focusing = true;
                camera.autoFocus(autoFocusCallback2);
                Log.v(TAG, "cameraPreviewOnClickListener !focusing");
            } else {
                Log.v(TAG, "ELSE cameraPreviewOnClickListener !focusing");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.valet_coupon_camera);

        cameraPreview = (FrameLayout) findViewById(R.id.camera_preview);
        // Tapping anywhere on the preview frame triggers a manual autofocus.
        cameraPreview.setOnClickListener(cameraPreviewOnClickListener);

        setUpButtonFlash();

        progressBar = findViewById(R.id.progressBar);
        btTakePicture = findViewById(R.id.btTakePicture);
        btTakePicture1 = findViewById(R.id.btTakePicture1);

        rlTakePictureLeft = findViewById(R.id.rlTakePictureLeft);
        rlTakePictureRight = findViewById(R.id.rlTakePictureRight);

        btTakePicture.setOnClickListener(btTakePictureOnClickListener);
        btTakePicture1.setOnClickListener(btTakePictureOnClickListener);

        rlTakePictureLeft.setOnClickListener(btTakePictureOnClickListener);
        rlTakePictureRight.setOnClickListener(btTakePictureOnClickListener);

        btClose = findViewById(R.id.btDone);
        btClose.setOnClickListener(btCloseListener);

        // The orientation listener is built here but not enabled; onGlobalLayout enables it after
        // layout so the button animations see real view sizes.
        tablet = getResources().getBoolean(R.bool.isTablet);
        orientationEventListener = new ValetOrientationEventListener(this, this);
    }

    /**
     * Called after the photo dialog returns without an accepted file. The flags stay set after a
     * shot, so they are cleared here, and clearing previewStarted makes startCameraPreview restart
     * the preview that stopped when the picture was taken.
     */
    public void resetCamera(){
        pictureTaken = false;
        previewStarted = false;
        focusing = false;
        startCameraPreview();
        hideProgressbar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 69 matches the request code used when pictureCallback starts ChoosePaymentPhotoDialog.
        if (requestCode == 69) {
            if (resultCode == RESULT_OK) {
                // With OK and a result Intent, the path under KEY_FILE_PATH is passed to this
                // activity's caller under RESULT_INTENT_FILEPATH and the screen closes; OK with no
                // Intent is treated like a retake.
                if (data != null) {
                    String fileName = data.getStringExtra("KEY_FILE_PATH");
                    Intent intent = new Intent();
                    intent.putExtra("RESULT_INTENT_FILEPATH", fileName);

                    setResult(RESULT_OK, intent);
                    finish();

                } else {
                    resetCamera();
                }
            } else {
                // On any other result the photo is rejected, so the file the dialog names, if any,
                // is deleted before the camera is reset for another shot.
                if (data != null) {
                    String fileName = data.getStringExtra("KEY_FILE_PATH");
                    if(fileName != null){
                        Utils.deleteFile(fileName);
                    }
                }
                resetCamera();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * These two flags are the capture state. focusing means an autoFocus call is in flight.
     * pictureTaken means the shutter was pressed and no result has come back yet. Neither is
     * cleared after a shot. resetCamera resets them once the photo dialog returns, and
     * releaseCamera when the camera is released.
     */
    private boolean focusing = false;
    private boolean pictureTaken = false;

    /**
     * bringToFront keeps the indicator above the preview and buttons while a capture is in
     * progress.
     */
    private void showProgressbar() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.bringToFront();
        progressBar.requestFocus();
    }

    private void hideProgressbar() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Autofocus callback used for tap-to-focus. It ignores success: if the shutter was pressed
     * during the focus, it shows progress and captures now; otherwise it only clears focusing so
     * the next tap can focus again.
     */
    private Camera.AutoFocusCallback autoFocusCallback2 = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if(pictureTaken) {
                showProgressbar();
                takePicture();
                Log.v(TAG, "autoFocusCallback2 focusing:" + focusing);
            }else{
                focusing = false;
                Log.v(TAG, "ELSE autoFocusCallback2 focusing:" + focusing);
            }
        }
    };

    /**
     * Needs an open camera. The current device rotation in degrees from the orientation listener
     * goes to Parameters.setRotation, which makes the camera rotate the JPEG or write a matching
     * EXIF orientation tag; rotateImage later handles the tag case.
     */
    private void takePicture() {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setRotation(orientationEventListener.getDegrees());
        camera.setParameters(parameters);
        // Only the JPEG callback is given, so pictureCallback receives the compressed bytes and no
        // shutter or raw callback runs.
        camera.takePicture(null, null, pictureCallback);
    }

    /**
     * Autofocus callback used by the shutter: it captures whether or not focus succeeded, so a
     * failed focus never blocks the shot.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Log.v(TAG, "autoFocusCallback");
            takePicture();
        }
    };

    /**
     * Cycles the stored flash mode AUTO to ON to OFF and back to AUTO, shows the icon of the new
     * mode, applies it to the camera and saves it so changeFlash can restore it on the next open.
     * A stored value outside these three is passed to setFlash and saved unchanged.
     */
    private View.OnClickListener btnFlashOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (camera != null) {
                String flashMode = SharedPreferencesUtils.readFlashMode(ValetCouponCameraActivity.this);

                if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode)) {
                    btnFlash.setImageDrawable(getResources().getDrawable(R.drawable.flash_on));
                    flashMode = Camera.Parameters.FLASH_MODE_ON;
                } else if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
                    btnFlash.setImageDrawable(getResources().getDrawable(R.drawable.flash_off));
                    flashMode = Camera.Parameters.FLASH_MODE_OFF;
                } else if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
                    btnFlash.setImageDrawable(getResources().getDrawable(R.drawable.flash_auto));
                    flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                }

                setFlash(flashMode);
                SharedPreferencesUtils.writeFlashMode(ValetCouponCameraActivity.this, flashMode);
            }
        }
    };

    private View.OnClickListener btTakePictureOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // pictureTaken blocks repeated shots until resetCamera or releaseCamera clears it. If a
            // tap focus is still running, only the flag is set and autoFocusCallback2 takes the
            // picture when that focus ends.
            if (camera != null && !pictureTaken) {
                Log.v(TAG, "btTakePictureOnClickListener focusing=" + focusing);
                pictureTaken = true;
                if (!focusing) {
                    showProgressbar();
                    // Without autofocus the picture is taken at once; with it, focusing is set so
                    // a tap on the preview cannot start a second focus before autoFocusCallback
                    // captures.
                    if (hasFeatureAutoFocus()) {
                        focusing = true;
                        camera.autoFocus(autoFocusCallback);
                        Log.v(TAG, "btTakePictureOnClickListener hasFeatureAutoFocus");
                    } else {
                        Log.v(TAG, "btTakePictureOnClickListener !hasFeatureAutoFocus");
                        takePicture();
                    }
                }
            } else {
                Log.v(TAG, "ELSE btTakePictureOnClickListener  focusing=" + focusing);
            }
        }
    };

    /**
     * Finishes without calling setResult, so the caller gets the default canceled result with no
     * file path.
     */
    private View.OnClickListener btCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };



    /**
     * Receives the JPEG bytes, writes them to app storage, fixes their orientation and opens
     * ChoosePaymentPhotoDialog with the absolute path; onActivityResult handles the answer. Any
     * exception while saving or rotating is logged and shown as a toast, and the dialog is not
     * opened.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                // The time comes from DateUtils.getCurrentLocationTimeMillis and is formatted with
                // FILE_NAME_FORMAT, so the name has second resolution.
                String fileName = "IMG_" + DateUtils.getSimpleDateFormat(FILE_NAME_FORMAT).format(new Date(DateUtils.getCurrentLocationTimeMillis())) + ".jpg";
                Utils.saveFile(ValetCouponCameraActivity.this, data, fileName);
                // rotateImage reads the file back by the same bare name, so it has to run after
                // saveFile has written it.
                rotateImage(fileName);
                Intent intent = new Intent(ValetCouponCameraActivity.this, ChoosePaymentPhotoDialog.class);
                // getFileStreamPath resolves the bare name inside the app's files directory, the
                // same directory rotateImage opens through getFilesDir.
                intent.putExtra("KEY_FILE_PATH", getFileStreamPath(fileName).getAbsolutePath());
                startActivityForResult(intent, 69);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                Toast.makeText(ValetCouponCameraActivity.this, R.string.camera_picture_save_failed, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Rewrites the saved JPEG upright when its EXIF orientation is a plain 90, 180 or 270 degree
     * rotation, then marks the tag as normal so viewers do not rotate it again. For example a
     * 4000x3000 image tagged ROTATE_90 is decoded, rotated 90 degrees into 3000x4000 and saved
     * over the same file. Mirrored or missing tags leave the file untouched; if the files
     * directory is null only an error is logged.
     */
    private void rotateImage(String fileName) throws IOException {
        File filesDir = getFilesDir();
        if (filesDir != null) {
            String filePath = filesDir.getPath() + "/" + fileName;

            ExifInterface exifInterface = new ExifInterface(filePath);
            // A missing tag yields the default 1, the value of ORIENTATION_NORMAL, so such files
            // skip all rotation.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

            if(orientation != ExifInterface.ORIENTATION_NORMAL) {

                int angel = 0;
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        angel = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        angel = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        angel = 270;
                        break;
                }

                // angel stays 0 for orientations other than the three plain rotations, such as
                // mirrored ones, and then the file is not rewritten.
                if (angel != 0) {

                    Bitmap b = BitmapFactory.decodeStream(openFileInput(fileName));
                    Matrix m = new Matrix();

                    m.postRotate(angel);

                    // Filtering is on, and the matrix swaps width and height for 90 and 270
                    // degrees, so the new bitmap already has the upright dimensions.
                    Bitmap newBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Quality 100 re-encodes the rotated image with as little extra loss as JPEG
                    // allows, on top of the quality 50 set in changePictureSize for the capture.
                    newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                    Utils.saveFile(this, stream.toByteArray(), fileName);

                    // The ExifInterface is opened again because saveFile replaced the file; the
                    // compressed bitmap carries no EXIF data, so only the orientation tag written
                    // here is present afterwards.
                    exifInterface = new ExifInterface(filePath);
                    exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                    exifInterface.saveAttributes();
                }
            }
        } else {
            Log.e(TAG, "rotateImage: filesDir == null!");
        }
    }

    /**
     * Enables orientation tracking on the first layout pass after the listener is registered;
     * later passes find it already enabled and do nothing.
     */
    @Override
    public void onGlobalLayout() {
        if (!orientationEventListener.isEnabled()) {
            orientationEventListener.enable();
        }
    }

    /**
     * Each resume opens a new camera because onPause released the previous one, then registers for
     * layout so orientation tracking is turned back on.
     */
    @Override
    protected void onResume() {
        initializeCamera();
        setUpGlobalLayoutListener();
        super.onResume();
    }

    /**
     * Releasing the camera here frees it for other apps while this screen is hidden, and disabling
     * the orientation listener stops sensor callbacks until onGlobalLayout enables it again.
     */
    @Override
    protected void onPause() {
        releaseCamera();

        if (orientationEventListener.isEnabled()) {
            orientationEventListener.disable();
        }
        super.onPause();
    }

    /**
     * Without the flash feature the button is made invisible but still takes layout space, and
     * supportsFlash turns off later flash handling.
     */
    private void setUpButtonFlash() {
        btnFlash = (ImageButton) findViewById(R.id.btnFlash);
        PackageManager pm = getPackageManager();
        if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            btnFlash.setOnClickListener(btnFlashOnClickListener);
        } else {
            btnFlash.setVisibility(View.INVISIBLE);
            supportsFlash = false;
        }
    }

    /**
     * Finishes the activity with a toast when the device has no camera or none could be opened.
     * The preview view is created and added only on the first resume; on later resumes it already
     * exists, so the preview is started directly, which works only if the surface holder from
     * surfaceCreated is still set.
     */
    private void initializeCamera() {
        if (hasCamera()) {
            camera = getCamera();
            if (camera != null) {
                // The saved flash mode is applied before the preview starts so the first shot uses
                // it.
                changeFlash();
                if (valetCamera == null) {
                    valetCamera = new ValetCamera(this, this);
                    cameraPreview.addView(valetCamera);
                } else {
                    startCameraPreview();
                }
            } else {
                Toast.makeText(this, R.string.camera_cant_connect, Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            Toast.makeText(this, R.string.camera_unavailable, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Opens the default camera and, when that returns null, the first front-facing one, marking
     * frontCamera. The opened camera then gets a picture size closest to the width from the
     * launching Intent and a preview size fitted to the display. Any exception is logged and gives
     * null, which initializeCamera treats as a failure to connect.
     */
    private Camera getCamera() {
        Camera camera = null;

        try {
            camera = Camera.open();
            if (camera == null) {
                int numberOfCameras = Camera.getNumberOfCameras();
                // jak nie ma tylnego to zwraca null
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                for (int i = 0; i < numberOfCameras; i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        camera = Camera.open(i);
                        frontCamera = true;
                        break;
                    }
                }
            }

            if (camera != null) {
                changePictureSize(camera, ValetCameraActivityIntent.getImageWidth(getIntent()));
                changePreviewSize(camera);
            }
            return camera;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Picks the preview size whose aspect ratio is within 0.1 of w/h and whose height is closest
     * to h; if none matches the ratio, falls back to the closest height alone. For w=1280, h=720
     * (ratio 1.78) and sizes 1920x1080, 1280x720 and 640x480, the 4:3 size is skipped for ratio
     * and 1280x720 wins with a height gap of 0 against 360.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = h;

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            // Strict less-than keeps the first size of equal distance, so list order breaks ties.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
            Log.i(TAG, "Momentum optimal preview matching picture size, width: " + size.width + " height: " + size.height);
        }

        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        Log.i(TAG, "Optimal size picture size, width: " + optimalSize.width + " height: " + optimalSize.height);
        return optimalSize;
    }

    /**
     * Sets the camera's preview size from the display size, then sizes the preview frame. When the
     * preview is smaller than the display in both directions, the frame is scaled up to fill the
     * longer side: a 960x540 preview on a 1280x720 display uses scale 1280/960 = 1.33 and becomes
     * 1280x720. Otherwise the frame takes the preview's own pixel size.
     */
    private void changePreviewSize(Camera camera) {

    	WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
    	int deviceWidth = w.getDefaultDisplay().getWidth();
    	int deviceHeight = w.getDefaultDisplay().getHeight();
        
    	Camera.Parameters parameters = camera.getParameters();
    	
        Camera.Size size = getOptimalPreviewSize(parameters.getSupportedPreviewSizes()
        		, deviceWidth
        		, deviceHeight);
        parameters.setPreviewSize(size.width, size.height);
        camera.setParameters(parameters);
        
        RelativeLayout.LayoutParams params;
	        if (size.width < deviceWidth && size.height < deviceHeight) {
	        	if (deviceWidth > deviceHeight) {
	        		float scale = (float) deviceWidth / size.width;
	        		params = new RelativeLayout.LayoutParams(deviceWidth, (int) (size.height * scale));
	        	} else {
	        		float scale = (float) deviceHeight / size.height;
	        		params = new RelativeLayout.LayoutParams((int) (size.width * scale), deviceHeight);
	        	}
	        } else {
	        	params = new RelativeLayout.LayoutParams(size.width, size.height);
	        }
	        // Centering keeps a frame that differs in size from the display in the middle of the
	        // screen.
	        params.addRule(RelativeLayout.CENTER_IN_PARENT);
	        cameraPreview.setLayoutParams(params);
    }

    /**
     * Stores the holder so startCameraPreview, here and on later resumes or resets, has a surface
     * to draw into.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceHolder = holder;
        startCameraPreview();
    }

    /**
     * Needs both the surface holder and an open camera; if either is missing it only logs, and a
     * later surfaceCreated or resume starts the preview instead. previewStarted is set only after
     * startPreview succeeds, so a failed attempt can be retried.
     */
    private void startCameraPreview() {
        if (!previewStarted) {
            if (surfaceHolder != null && camera != null) {
                try {
                    camera.setPreviewDisplay(surfaceHolder);
                    camera.startPreview();
                    previewStarted = true;
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            } else {
                Log.i(TAG, "surfaceHolder or camera is null!");
            }
        }
    }

    /**
     * Preview size is fixed when the camera is opened, so surface size changes are ignored.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }


    /**
     * The camera cannot keep drawing to a destroyed surface, so it is released; clearing the
     * holder makes startCameraPreview wait for the next surfaceCreated.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
        surfaceHolder = null;
    }

    /**
     * Applies the stored flash mode and matching icon when the camera opens. If the stored value
     * is none of the three known modes, nothing is applied and the button keeps its layout icon.
     */
    private void changeFlash() {
        if (supportsFlash) {
            String flashMode = SharedPreferencesUtils.readFlashMode(this);
            if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode)) {
                btnFlash.setImageDrawable(getResources().getDrawable(R.drawable.flash_auto));
                setFlash(flashMode);
            } else if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
                btnFlash.setImageDrawable(getResources().getDrawable(R.drawable.flash_on));
                setFlash(flashMode);
            } else if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
                btnFlash.setImageDrawable(getResources().getDrawable(R.drawable.flash_off));
                setFlash(flashMode);
            }
        }
    }

    /**
     * Parameters.setFlashMode and setParameters can throw RuntimeException for a mode the hardware
     * rejects, so failures are only printed and the camera keeps its previous mode.
     */
    private void setFlash(String flashMode) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers on the window's root view so onGlobalLayout fires once the layout has been
     * measured.
     */
    private void setUpGlobalLayoutListener() {
        View rootView = findViewById(android.R.id.content).getRootView();
        if (rootView != null) {
            ViewTreeObserver vto = rootView.getViewTreeObserver();
            if (vto != null) {
                vto.addOnGlobalLayoutListener(this);
            } else {
                Log.e(TAG, "setUpGlobalLayoutListener: viewTreeObserver == null!");
            }
        } else {
            Log.e(TAG, "setUpGlobalLayoutListener: rootView == null!");
        }
    }

    /**
     * Safe to call more than once: it does nothing when no camera is open. It also clears every
     * capture flag and hides progress, so a capture interrupted by pause or surface loss does not
     * leave the shutter locked.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            // The preview callback is cleared before release so no preview frame is delivered to a
            // released camera.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            previewStarted = false;
            focusing = false;
            pictureTaken = false;
            hideProgressbar();
        }
    }

    /**
     * Checks the device feature only, not the open camera's focus modes; a null package manager
     * counts as no autofocus.
     */
    private boolean hasFeatureAutoFocus() {
        PackageManager pm = getPackageManager();
        if (pm != null) {
            return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        }
        return false;
    }

    /**
     * Chooses the supported picture size whose width is closest to the requested width, skipping
     * 1600 px widths on one named device, and sets JPEG quality 50. For a request of 1600 and
     * widths 2048, 1600, 1280 the differences are 448, 0, 320 and 1600 is kept; on the named
     * device 1600 is skipped and 1280 replaces 2048 because 320 is at most 448.
     */
    private void changePictureSize(Camera camera, int width) {
        Camera.Parameters parameters = camera.getParameters();

        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        if (sizes != null && !sizes.isEmpty()) {
            Camera.Size bestSize = sizes.get(0);
            // The first tolerance equals the requested width, so only sizes whose gap is at most
            // that width can replace the first list entry; with width 0 only an exact 0 px width
            // could.
            int bestWidth = width;

            for (Camera.Size size : sizes) {
                int diffWidth = Math.abs(width - size.width);
                // Less-or-equal lets a later size with the same gap replace an earlier one.
                if (diffWidth <= bestWidth) {
                    // Nexus 7 skips the 1600 px width
                    if (!Utils.getDeviceName().equals("Nexus 7") || size.width != 1600) {
                        bestSize = size;
                        bestWidth = diffWidth;
                    }
                }

                Log.i(TAG, "Momentum best matching picture size, width: " + size.width + " height: " + size.height + " devName: " + Utils.getDeviceName());
            }

            Camera.Size actualSize = parameters.getPictureSize();
            Log.i(TAG, "Best matching picture size, width: " + bestSize.width + " height: " + bestSize.height + " actual size, width: " + actualSize.width + " height: " + actualSize.height);

            parameters.setPictureSize(bestSize.width, bestSize.height);
            parameters.setJpegQuality(50);
            camera.setParameters(parameters);

        } else {
            Log.e(TAG, "kamera nie wspiera \u017cadnych rozdzielczo\u015bci");
        }
    }

    /**
     * True when either a back or a front camera feature exists, matching getCamera, which can fall
     * back to a front camera.
     */
    private boolean hasCamera() {
        PackageManager pm = getPackageManager();
        if (pm != null) {
            return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        } else {
            return false;
        }
    }

    /**
     * Rotates a view about its centre over 300 ms and keeps the end angle through fill-after, so
     * each orientation change starts from the angle where the last one left the buttons. A view
     * with zero width or height has not been laid out yet and is not animated.
     */
    private void animate(View view, float fromDegrees, float toDegrees) {
        if (view == btnFlash && !supportsFlash) {
            return;
        }

        if (view.getWidth() != 0 && view.getHeight() != 0) {
            RotateAnimation rotateAnimation = new RotateAnimation(
                    fromDegrees,
                    toDegrees,
                    view.getWidth() / 2,
                    view.getHeight() / 2);
            rotateAnimation.setDuration(300);
            rotateAnimation.setFillAfter(true);
            view.startAnimation(rotateAnimation);
        } else {
            Log.e(TAG, "animate: i shouldn't be here");
        }

    }

    /**
     * Rotates the shutter and flash buttons and moves the close and flash buttons to corners for
     * the new device position. Angles are measured from LANDSCAPE at 0: REVERSE_PORTRAIT is 90,
     * REVERSE_LANDSCAPE is 180 and PORTRAIT is 270 or -90, so going from PORTRAIT to
     * REVERSE_PORTRAIT animates from 270 to 90. The side shutter strips are shown or hidden,
     * mostly only on phones.
     */
    @Override
    public void onOrientationChange(ValetOrientationEventListener.Position fromPosition, ValetOrientationEventListener.Position toPosition) {
        int buttonsMargin = getResources().getDimensionPixelSize(R.dimen.buttonsMargin);
        // Before any position is known the buttons sit at their landscape angle 0, so UNSPECIFIED
        // is handled as LANDSCAPE.
        Position tempFromPosition = fromPosition == Position.UNSPECIFIED ? Position.LANDSCAPE : fromPosition;
        // Equal positions need no animation; an UNSPECIFIED target matches no branch and leaves
        // the buttons as they are.
        if (tempFromPosition != toPosition) {
            if (tempFromPosition == Position.LANDSCAPE) {
                if (toPosition == Position.REVERSE_PORTRAIT) {
                    animate(btTakePicture, 0, 90);
                    animate(btTakePicture1, 0, 90);

                    rlTakePictureRight.setVisibility(View.INVISIBLE);
                    moveButtonDoneToBottomRight(buttonsMargin);
                    moveButtonFlashToBottomLeft(buttonsMargin);
                    animate(btnFlash, 0, 90);

                    if (!tablet) {
                        rlTakePictureLeft.setVisibility(View.VISIBLE);
                    }
                } else if (toPosition == Position.PORTRAIT) {
                    rlTakePictureLeft.setVisibility(View.INVISIBLE);
                    animate(btTakePicture, 0, -90);
                    animate(btTakePicture1, 0, -90);
                    animate(btnFlash, 0, -90);
                    moveButtonDoneToTopLeft(buttonsMargin);
                    moveButtonFlashToTopRight(buttonsMargin);

                } else if (toPosition == Position.REVERSE_LANDSCAPE) {
                    animate(btTakePicture, 0, 180);
                    animate(btTakePicture1, 0, 180);
                    moveButtonDoneToBottomLeft(buttonsMargin);
                    moveButtonFlashToTopLeft(buttonsMargin);
                    animate(btnFlash, 0, 180);
                    if (!tablet) {
                        rlTakePictureLeft.setVisibility(View.VISIBLE);
                        rlTakePictureRight.setVisibility(View.INVISIBLE);
                    }
                }
            } else if (tempFromPosition == Position.REVERSE_PORTRAIT) {
                if (toPosition == Position.LANDSCAPE) {
                    animate(btTakePicture, 90, 0);
                    animate(btTakePicture1, 90, 0);
                    rlTakePictureRight.setVisibility(View.VISIBLE);
                    moveButtonDoneToTopRight(buttonsMargin);
                    moveButtonFlashToBottomRight(buttonsMargin);
                    animate(btnFlash, 90, 0);

                    if (!tablet) {
                        rlTakePictureLeft.setVisibility(View.INVISIBLE);
                    }
                } else if (toPosition == Position.PORTRAIT) {
                    rlTakePictureRight.setVisibility(View.VISIBLE);
                    rlTakePictureLeft.setVisibility(View.INVISIBLE);
                    moveButtonDoneToTopLeft(buttonsMargin);
                    animate(btTakePicture, 90, 270);
                    animate(btTakePicture1, 90, 270);
                    moveButtonFlashToBottomRight(buttonsMargin);
                    animate(btnFlash, 90, 270);

                } else if (toPosition == Position.REVERSE_LANDSCAPE) {
                    rlTakePictureRight.setVisibility(View.VISIBLE);
                    animate(btTakePicture, 90, 180);
                    animate(btTakePicture1, 90, 180);
                    animate(btnFlash, 90, 180);
                    moveButtonDoneToBottomLeft(buttonsMargin);
                    moveButtonFlashToTopLeft(buttonsMargin);

                    if (!tablet) {
                        rlTakePictureRight.setVisibility(View.INVISIBLE);
                    }
                }
            } else if (tempFromPosition == Position.PORTRAIT) {
                if (toPosition == Position.LANDSCAPE) {
                    rlTakePictureLeft.setVisibility(View.VISIBLE);
                    animate(btTakePicture, 270, 360);
                    animate(btTakePicture1, 270, 360);
                    animate(btnFlash, 270, 360);
                    moveButtonDoneToTopRight(buttonsMargin);
                    moveButtonFlashToBottomRight(buttonsMargin);

                    if (!tablet) {
                        rlTakePictureLeft.setVisibility(View.INVISIBLE);
                    }
                } else if (toPosition == Position.REVERSE_PORTRAIT) {
                    rlTakePictureLeft.setVisibility(View.VISIBLE);
                    rlTakePictureRight.setVisibility(View.INVISIBLE);
                    animate(btnFlash, 270, 90);
                    animate(btTakePicture, 270, 90);
                    animate(btTakePicture1, 270, 90);
                    moveButtonDoneToBottomRight(buttonsMargin);
                    moveButtonFlashToBottomLeft(buttonsMargin);


                } else if (toPosition == Position.REVERSE_LANDSCAPE) {
                    animate(btnFlash, 270, 180);
                    animate(btTakePicture, 270, 180);
                    animate(btTakePicture1, 270, 180);
                    rlTakePictureLeft.setVisibility(View.VISIBLE);
                    moveButtonDoneToBottomLeft(buttonsMargin);
                    moveButtonFlashToTopLeft(buttonsMargin);

                    if (!tablet) {
                        rlTakePictureRight.setVisibility(View.INVISIBLE);
                    }
                }
            } else if (tempFromPosition == Position.REVERSE_LANDSCAPE) {
                if (toPosition == Position.LANDSCAPE) {
                    animate(btTakePicture, 180, 0);
                    animate(btTakePicture1, 180, 0);
                    moveButtonDoneToTopRight(buttonsMargin);
                    moveButtonFlashToBottomRight(buttonsMargin);
                    animate(btnFlash, 180, 0);

                    if (!tablet) {
                        rlTakePictureLeft.setVisibility(View.INVISIBLE);
                        rlTakePictureRight.setVisibility(View.VISIBLE);
                    }
                } else if (toPosition == Position.REVERSE_PORTRAIT) {
                    animate(btnFlash, 180, 90);
                    animate(btTakePicture, 180, 90);
                    animate(btTakePicture1, 180, 90);
                    rlTakePictureRight.setVisibility(View.INVISIBLE);
                    moveButtonDoneToBottomRight(buttonsMargin);
                    moveButtonFlashToBottomLeft(buttonsMargin);

                    if (!tablet) {
                        rlTakePictureLeft.setVisibility(View.VISIBLE);
                    }
                } else if (toPosition == Position.PORTRAIT) {
                    animate(btnFlash, 180, 270);
                    animate(btTakePicture, 180, 270);
                    animate(btTakePicture1, 180, 270);
                    moveButtonDoneToTopLeft(buttonsMargin);
                    moveButtonFlashToTopRight(buttonsMargin);
                    rlTakePictureLeft.setVisibility(View.INVISIBLE);
                    if (!tablet) {
                        rlTakePictureRight.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Returns the default display's current rotation constant, as reported at the time of the
     * call.
     */
    @Override
    public int getNaturalOrientation() {
        return ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
    }

    /**
     * Lets the orientation listener know whether the front-facing fallback from getCamera is in
     * use.
     */
    @Override
    public boolean isFrontCameraUsed() {
        return frontCamera;
    }

    /**
     * Each move method replaces the button's layout params with fresh WRAP_CONTENT params, so
     * earlier corner rules do not carry over; aligning one edge with a side shutter strip keeps
     * the button in line with that strip.
     */
    private void moveButtonDoneToTopLeft(int margin) {
            // cancelButton
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = margin;
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.rlTakePictureLeft);

            btClose.setLayoutParams(params);
    }

    /**
     * Pins the close button to the bottom-right corner, its left edge aligned with the right
     * shutter strip.
     */
    private void moveButtonDoneToBottomRight(int margin) {
            // cancelButton
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = margin;
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.rlTakePictureRight);
            btClose.setLayoutParams(params);
    }


    /**
     * Pins the close button to the top-right corner, its left edge aligned with the right shutter
     * strip.
     */
    private void moveButtonDoneToTopRight(int margin) {
            // cancelButton
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = margin;
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.rlTakePictureRight);
            btClose.setLayoutParams(params);
    }

    /**
     * Pins the flash button to the bottom-left corner, its right edge aligned with the left
     * shutter strip.
     */
    private void moveButtonFlashToBottomLeft(int margin) {
            // flashButton
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = margin;
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.rlTakePictureLeft);
            btnFlash.setLayoutParams(params);
    }


    /**
     * Pins the flash button to the top-right corner, its left edge aligned with the right shutter
     * strip.
     */
    private void moveButtonFlashToTopRight(int margin) {
            // flashButton
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = margin;
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.rlTakePictureRight);
            btnFlash.setLayoutParams(params);
    }


    /**
     * Pins the flash button to the top-left corner, its right edge aligned with the left shutter
     * strip.
     */
    private void moveButtonFlashToTopLeft(int margin) {
            // flashButton
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = margin;
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.rlTakePictureLeft);
            btnFlash.setLayoutParams(params);
    }

    /**
     * Pins the close button to the bottom-left corner, its right edge aligned with the left
     * shutter strip.
     */
    private void moveButtonDoneToBottomLeft(int margin) {
            // cancelButton
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = margin;
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.rlTakePictureLeft);
            btClose.setLayoutParams(params);

    }

    /**
     * Pins the flash button to the bottom-right corner, its left edge aligned with the right
     * shutter strip.
     */
    private void moveButtonFlashToBottomRight(int margin) {
            // flashButton
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = margin;
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.rlTakePictureRight);
            btnFlash.setLayoutParams(params);
    }
}

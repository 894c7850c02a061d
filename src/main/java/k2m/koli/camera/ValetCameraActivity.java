/*
 * Captures one photo with the legacy android.hardware.Camera API, saves it as a JPEG in the app's
 * files directory, and returns its absolute path through the activity result, with a flag for
 * whether a date stamp was drawn into it. onResume opens and configures a camera, and the
 * ValetCamera surface's surfaceCreated starts the preview; onPause or surfaceDestroyed releases
 * it. A shutter tap autofocuses, then takes the picture, and pictureCallback saves, rotates,
 * optionally stamps and finishes. Orientation events rotate the on-screen controls and record the
 * orientation that rotateImage uses. The flags focusing, pictureTaken and previewStarted
 * coordinate these callbacks and are reset only by releaseCamera.
 */
package k2m.koli.camera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import k2m.koli.BaseFragmentActivity;
import k2m.koli.R;
import k2m.koli.camera.ValetOrientationEventListener.Position;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.Utils;

public class ValetCameraActivity extends BaseFragmentActivity implements SurfaceHolder.Callback, ValetOrientationEventListener.ValetOrientationEventListenerCallback, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Boolean intent extra, default true, that controls both the on-screen date labels and the
     * date drawn onto the saved photo.
     */
    public static final String PARAMETER_INTENT_SHOW_TIMESTAMP = "PARAMETER_INTENT_SHOW_TIMESTAMP";
    /**
     * Result extra with the absolute path of the saved JPEG, resolved through getFileStreamPath.
     */
    public static final String RESULT_INTENT_FILEPATH = "RESULT_INTENT_FILEPATH";
    /**
     * Result extra that is true only when addTimestamp returned a non-empty byte array.
     */
    public static final String RESULT_INTENT_TIMESTAMP_ADDED = "RESULT_INTENT_TIMESTAMP_ADDED";
    /**
     * Int intent extra giving the preferred CameraInfo.facing value (0 back, 1 front); the default
     * -1 makes getCamera try facing 0 first and then fall back to facing 1.
     */
    public static final String PARAMETER_INTENT_CAMERA_TYPE = "PARAMETER_INTENT_CAMERA_TYPE";

    private static final String NEW_LINE = "\n";

    /**
     * Inside getOptimalPreviewSize a local constant with the same name and value shadows this
     * field.
     */
    protected static final double ASPECT_TOLERANCE = 0.1;
    private static final String TAG = ValetCameraActivity.class.getSimpleName();
    protected static final int ANIMATION_DURATION_MILIS = 300;
    /**
     * Shared by the four preview labels and addTimestamp, with a 12-hour clock and an AM/PM
     * marker.
     */
    SimpleDateFormat sdf = DateUtils.getSimpleDateFormat("MM/dd/yyyy hh:mm aaa");
    private View btClose;
    private ImageButton btnFlash;
    private ImageButton btnChangeCamera;
    /**
     * btTakePicture, btTakePicture1 and the two side panels below all get the same shutter
     * listener in onCreate.
     */
    private View btTakePicture;
    private View btTakePicture1;
    private View rlTakePictureLeft;
    private View rlTakePictureRight;

    /**
     * Used by the shutter path. It ignores the success flag, so the picture is taken even when
     * focusing fails. It leaves focusing true, and only releaseCamera clears it.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Log.v(TAG, "autoFocusCallback");
            takePicture();
        }
    };

    private OnClickListener btTakePictureOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // pictureTaken is set before the focusing check and is cleared only when the camera is
            // released, so each opened camera takes at most one picture. A shutter tap during a
            // tap-to-focus is still recorded, and autoFocusCallback2 takes the picture when that
            // focus finishes.
            if (camera != null && !pictureTaken) {
                Log.v(TAG, "btTakePictureOnClickListener focusing=" + focusing);
                pictureTaken = true;
                if (focusing)
                    return;
                // The progress bar is shown before autofocus starts, so it covers the whole
                // focus-and-capture wait.
                showProgressbar();
                if (hasFeatureAutoFocus()) {
                    // Setting focusing before autoFocus makes a preview tap during this focus fall
                    // into the else branch of cameraPreviewOnClickListener instead of starting a
                    // second autoFocus.
                    focusing = true;
                    camera.autoFocus(autoFocusCallback);
                    Log.v(TAG, "btTakePictureOnClickListener hasFeatureAutoFocus");
                } else {
                    Log.v(TAG, "btTakePictureOnClickListener !hasFeatureAutoFocus");
                    takePicture();
                }
            } else {
                Log.v(TAG, "ELSE btTakePictureOnClickListener  focusing=" + focusing);
            }
        }
    };

    private View progressBar;
    private SurfaceHolder surfaceHolder;
    private OnClickListener btCloseListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };
    private TextView tvTimestampBottomRight;
    private TextView tvTimestampBottomLeft;
    private TextView tvTimestampTopLeft;
    private TextView tvTimestampTopRight;
    /**
     * Runs once the camera delivers JPEG bytes. The order matters: save, then rotate, which reads
     * and rewrites the same file, and only then stamp, so the text lands in the bottom-right
     * corner of the upright image. When a step other than stamping throws, a toast is shown and
     * the activity stays open. pictureTaken stays true, so the shutter does nothing more until the
     * camera is released and reopened.
     */
    private PictureCallback pictureCallback = new PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                // The name comes from the current time in FILE_NAME_FORMAT, which has one-second
                // resolution.
                String fileName = "IMG_" + DateUtils.getSimpleDateFormat(FILE_NAME_FORMAT).format(
                        new Date(DateUtils.getCurrentLocationTimeMillis())) + ".jpg";

                Utils.saveFile(ValetCameraActivity.this, data, fileName);
                rotateImage(fileName);

                boolean timestampAdded = false;

                // A failed stamp is only printed, so the photo is still returned, just with
                // timestampAdded false.
                if(showTimestamp) {
                    try {
                        byte[] dataTimeStamp = addTimestamp(fileName);
                        if (dataTimeStamp != null && dataTimeStamp.length > 0) {
                             timestampAdded = true;
                        }
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }

                Intent intent = new Intent();

                // getFileStreamPath resolves the name in the same files directory that
                // openFileInput reads from in rotateImage and addTimestamp.
                intent.putExtra(RESULT_INTENT_FILEPATH, getFileStreamPath(fileName).getAbsolutePath());
                intent.putExtra(RESULT_INTENT_TIMESTAMP_ADDED, timestampAdded);

                setResult(RESULT_OK, intent);
                ValetCameraActivity.this.finish();

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);

                Toast.makeText(ValetCameraActivity.this, R.string.camera_picture_save_failed, Toast.LENGTH_LONG).show();
            }
        }
    };


    /**
     * The single open camera; it is null before initializeCamera succeeds and after releaseCamera,
     * and each listener checks it first.
     */
    private Camera camera;
    /**
     * Created on the first successful initializeCamera and kept for the life of the activity;
     * later reopenings only restart the preview on its surface.
     */
    private ValetCamera valetCamera;
    private FrameLayout cameraPreview;

    /**
     * Keeps startCameraPreview from starting twice; releaseCamera resets it to false.
     */
    private boolean previewStarted = false;
    private boolean showTimestamp = true;
    /**
     * Requested facing; onCreate loads it from the intent, getCamera replaces -1 with the facing
     * it actually opened, and the switch button toggles it.
     */
    private int cameraType = -1;
    /**
     * Cycles the stored flash mode auto to on, off, then auto again, showing the icon of the new
     * mode. Any other stored value matches no branch, so it is applied and written back unchanged.
     */
    private OnClickListener btnFlashOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (camera != null) {
                String flashMode = SharedPreferencesUtils.readFlashMode(ValetCameraActivity.this);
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
                SharedPreferencesUtils.writeFlashMode(ValetCameraActivity.this, flashMode);
            }
        }
    };

    private ValetOrientationEventListener orientationEventListener;

    /**
     * Cleared by setUpButtonFlash when the device lacks FEATURE_CAMERA_FLASH; changeFlash, animate
     * and animateQuick then leave the flash button alone.
     */
    private boolean supportsFlash = true;
    private static final String FILE_NAME_FORMAT = "yyyyMMdd_HHmmss";
    /**
     * Index of the camera opened last; the switch button reads its facing when cameraType is still
     * -1.
     */
    private int cameraId;
    /**
     * Set by getCamera(int) for each camera it opens, and reported to the orientation listener
     * through isFrontCameraUsed.
     */
    private boolean frontCamera = false;
    /**
     * Last orientation accepted by onOrientationChange; rotateImage falls back on it when the EXIF
     * tag gives no angle.
     */
    private ValetOrientationEventListener.Position takePictureScreenOrientation;
    /**
     * True while a camera autofocus is running; only autoFocusCallback2 (when no picture is
     * pending) and releaseCamera clear it.
     */
    private boolean focusing = false;
    /**
     * True from the first shutter tap until releaseCamera, which limits each opened camera to one
     * picture.
     */
    private boolean pictureTaken = false;

    /**
     * Used by tap-to-focus on the preview. If the shutter was pressed during this focus, it takes
     * the picture now and leaves focusing set; otherwise it clears focusing so another tap can
     * focus again.
     */
    private Camera.AutoFocusCallback autoFocusCallback2 = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (pictureTaken) {
                showProgressbar();
                takePicture();
                Log.v(TAG, "autoFocusCallback2 focusing:" + focusing);
            } else {
                focusing = false;
                Log.v(TAG, "ELSE autoFocusCallback2 focusing:" + focusing);
            }
        }
    };

    /**
     * Read from R.bool.isTablet; on tablets onOrientationChange skips several of the side-panel
     * visibility changes.
     */
    private boolean tablet;

    /**
     * bringToFront raises the bar above its siblings, so it sits over the shutter controls while a
     * capture is running.
     */
    private void showProgressbar() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.bringToFront();
        progressBar.requestFocus();
    }

    /**
     * Decodes the saved file, draws the current time into it, overwrites the same file at JPEG
     * quality 100, and returns the encoded bytes; the caller counts a non-empty result as success.
     * The time is read again here, so it can differ slightly from the time in the file name.
     */
    private byte[] addTimestamp(String fileName) throws FileNotFoundException, IOException {
        FileInputStream fis = openFileInput(fileName);
        Bitmap bitmap = BitmapFactory.decodeStream(fis);

        // Decoded bitmaps are immutable, and Canvas needs a mutable one, so a mutable ARGB_8888
        // copy is drawn on.
        Bitmap bmpWithTimestamp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bmpWithTimestamp);
        // The text size is 20dp converted with the screen density, so its size relative to the
        // photo varies from device to device.
        float dp20 = Utils.convertDpToPixel(20f, this);
        // The text is drawn twice at the same spot: first with a black 8px stroke, then filled
        // white on top, which gives it a dark outline that stays readable on any background.
        Paint paintStroke = new Paint();
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setStrokeWidth(8f);
        paintStroke.setTextSize(dp20);
        paintStroke.setFakeBoldText(true);
        paintStroke.setColor(Color.BLACK);

        Paint paintText = new Paint();
        paintText.setColor(Color.WHITE);
        paintText.setTextSize(dp20);
        paintText.setFakeBoldText(true);
        String dateTime = sdf.format(new Date(DateUtils.getCurrentLocationTimeMillis()));

        Rect bounds = new Rect();
        paintText.getTextBounds(dateTime, 0, dateTime.length(), bounds);
        int w = bounds.width();
        int h = bounds.height();

        // x = bitmap width - text width - 20 and baseline y = bitmap height - text height - 10.
        // For a 1600x1200 image and 300x40 text bounds, x = 1280 and y = 1150.
        canvas.drawText(dateTime, bmpWithTimestamp.getWidth() - w - 20, bmpWithTimestamp.getHeight() - h - 10,
                paintStroke);

        canvas.drawText(dateTime, bmpWithTimestamp.getWidth() - w - 20, bmpWithTimestamp.getHeight() - h - 10,
                paintText);

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        bmpWithTimestamp.compress(CompressFormat.JPEG, 100, outStream);

        Utils.saveFile(this, outStream.toByteArray(), fileName);

        return outStream.toByteArray();
    }

    /**
     * setRotation tells the camera how to orient the JPEG. The camera either rotates the data or
     * sets the EXIF orientation tag, and rotateImage handles the second case.
     */
    private void takePicture() {
        Camera.Parameters params = camera.getParameters();
        params.setRotation(orientationEventListener.getDegrees());

        camera.setParameters(params);

        camera.takePicture(null, null, pictureCallback);
    }

    /**
     * Checks the device-wide autofocus feature flag, not the capabilities of the camera that is
     * open.
     */
    private boolean hasFeatureAutoFocus() {
        PackageManager pm = getPackageManager();
        if (pm != null) {
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the saved JPEG upright. EXIF ROTATE_90, ROTATE_180 and ROTATE_270 map straight to an
     * angle. When the tag is absent, the default NORMAL leaves the file untouched. After a
     * rotation the file is re-encoded at quality 100, and the tag is reset to NORMAL so viewers
     * don't rotate it a second time. For example, a 1600x1200 file tagged ROTATE_90 becomes
     * 1200x1600.
     */
    private void rotateImage(String fileName) throws IOException {
        File filesDir = getFilesDir();
        if (filesDir != null) {
            String path = filesDir.getPath() + "/" + fileName;

            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int angle = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;

                default:
                    break;
            }

            // Any other non-normal tag value leaves angle at 0 and falls through to the
            // screen-orientation guess below.
            if (orientation != ExifInterface.ORIENTATION_NORMAL) {

                // With no angle from EXIF, the orientation at capture time decides. LANDSCAPE
                // keeps the file. A wider-than-tall bitmap is turned 90 degrees for PORTRAIT or
                // 270 degrees for REVERSE_PORTRAIT. Every other case, including REVERSE_LANDSCAPE,
                // returns unchanged.
                if (angle == 0) {
                    if (takePictureScreenOrientation == Position.LANDSCAPE) {
                        return;
                    }
                    FileInputStream fis = openFileInput(fileName);
                    Bitmap bitmap = BitmapFactory.decodeStream(fis);
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();

                    if (width > height && takePictureScreenOrientation == Position.PORTRAIT) {
                        angle = 90;
                    } else if (width > height && takePictureScreenOrientation == Position.REVERSE_PORTRAIT) {
                        angle = 270;
                    }
                    if (angle == 0) {
                        return;
                    }
                }

                // The file is decoded again here because the branch above decodes only on the
                // fallback path.
                FileInputStream fis = openFileInput(fileName);
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        matrix, true);

                ByteArrayOutputStream outStream = new ByteArrayOutputStream();

                bitmap.compress(CompressFormat.JPEG, 100, outStream);

                Utils.saveFile(this, outStream.toByteArray(), fileName);

                exif = new ExifInterface(path);
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                exif.saveAttributes();
            }
        } else {
            Log.e(TAG, "rotateImage: filesDir == null!");
        }
    }

    /**
     * Chooses the supported picture size whose width is closest to imageWidth. Because the
     * comparison is <=, a later size at the same distance wins. Because lastDiff starts at
     * imageWidth, a size further away than imageWidth is never picked, and the first list entry is
     * kept. For example, imageWidth 1280 with widths 2048, 1600, 1280 and 640 gives distances 768,
     * 320, 0 and 640, so 1280 wins. With imageWidth 800 and widths 2048 and 1920, neither
     * qualifies, so 2048 stays.
     */
    private void changePictureSize(Camera camera, int imageWidth) {
        Parameters cameraParameters = camera.getParameters();
        List<Size> supportedSizes = cameraParameters.getSupportedPictureSizes();
        if (supportedSizes == null || supportedSizes.isEmpty()) {
            Log.e(TAG, "kamera nie wspiera żadnych rozdzielczości");
            return;
        }
        int lastDiff = imageWidth;
        Size lastSize = supportedSizes.get(0);
        Size tmpSize;
        int tmpDiff;
        for (Iterator<Size> iterator = supportedSizes.iterator(); iterator.hasNext(); ) {
            tmpSize = iterator.next();
            tmpDiff = Math.abs(imageWidth - tmpSize.width);
            // Skip the 1600px wide picture size on Nexus 7.

            if (tmpDiff <= lastDiff && !(Utils.getDeviceName().equals("Nexus 7") && tmpSize.width == 1600)) {
                lastSize = tmpSize;
                lastDiff = tmpDiff;
            }
            Log.i(TAG,
                    "Momentum best matching picture size, width: " + tmpSize.width + " height: " + tmpSize.height
                            + " devName: " + Utils.getDeviceName());
        }

        Size actualPictureSize = cameraParameters.getPictureSize();

        Log.i(TAG,
                "Best matching picture size, width: " + lastSize.width + " height: " + lastSize.height
                        + " actual size, width: " + actualPictureSize.width + " height: " + actualPictureSize.height);

        cameraParameters.setPictureSize(lastSize.width, lastSize.height);
        // The capture is encoded at quality 50, though rotateImage and addTimestamp re-encode at
        // 100 whenever they rewrite the file.
        cameraParameters.setJpegQuality(50);
        camera.setParameters(cameraParameters);
    }

    /**
     * Opens the requested facing, or facing 0 when none is set, and falls back to facing 1. It
     * stores the facing it opened in cameraType so the switch button toggles from a known value.
     * Any exception from opening or configuring is logged and turned into null, which
     * initializeCamera reports as failing to connect.
     */
    private Camera getCamera() {
        try {
            Camera camera = null;
            int localCameraType = cameraType == -1 ? 0 : cameraType;

            camera = getCamera(localCameraType);
            if (camera != null) {
                cameraType = localCameraType;
            } else {
                camera = getCamera(1);
                if (camera != null) {
                    cameraType = 1;
                }
            }

            if (camera != null) {
                changePictureSize(camera, ValetCameraActivityIntent.getImageWidth(getIntent()));
                changePreviewSize(camera);
            }

            return camera;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * Opens the first camera whose CameraInfo.facing equals cameraType; -1 matches any.
     * frontCamera is set here to match the facing of the camera being opened.
     */
    private Camera getCamera(int cameraType) {
        int camId;
        int numberOfCameras = Camera.getNumberOfCameras();
        CameraInfo cameraInfo = new CameraInfo();
        Camera camera = null;
        for (camId = 0; camId < numberOfCameras; camId++) {
            Camera.getCameraInfo(camId, cameraInfo);
            if (cameraInfo.facing == cameraType || cameraType == -1) {
                // Camera.open throws when the camera is busy, which the caller getCamera()
                // catches. frontCamera is set before the null check, so it reflects the facing of
                // the last camera tried.
                camera = Camera.open(camId);
                frontCamera = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                if (camera != null) {
                    cameraId = camId;
                    return camera;
                }
            }
        }

        return camera;
    }

    /**
     * Picks a preview size for the current display size and sizes the preview frame from it. When
     * the preview is smaller than the display on both axes, it is scaled to fill the display's
     * longer side while keeping its aspect ratio. For a 1280x800 display and a 960x540 preview,
     * scale = 1280/960 ≈ 1.333, which gives 1280x720. Otherwise the preview size is used as it is.
     * In both cases the frame is centered, and the RelativeLayout params mean its parent must be a
     * RelativeLayout.
     */
    private void changePreviewSize(Camera camera) {
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int cameraPreviewWidth = disp.getWidth();
        int cameraPreviewHeight = disp.getHeight();

        Parameters cameraParam = camera.getParameters();
        List<Size> sizes = cameraParam.getSupportedPreviewSizes();
        Size previewSize = getOptimalPreviewSize(sizes, cameraPreviewWidth, cameraPreviewHeight);
        cameraParam.setPreviewSize(previewSize.width, previewSize.height);
        camera.setParameters(cameraParam);
        LayoutParams layoutParams;
        if (previewSize.width < cameraPreviewWidth && previewSize.height < cameraPreviewHeight) {
            if (cameraPreviewWidth > cameraPreviewHeight) {
                float scale = (float) cameraPreviewWidth / previewSize.width;

                int width = cameraPreviewWidth;
                int height = (int) (previewSize.height * scale);
                layoutParams = new LayoutParams(width, height);
            } else {
                float scale = (float) cameraPreviewHeight / previewSize.height;

                int width = (int) (previewSize.width * scale);
                int height = cameraPreviewHeight;
                layoutParams = new LayoutParams(width, height);
            }
        } else {
            layoutParams = new LayoutParams(previewSize.width, previewSize.height);
        }

        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        cameraPreview.setLayoutParams(layoutParams);
    }

    /**
     * The first pass keeps sizes whose width/height ratio is within 0.1 of the display's and takes
     * the one whose height is nearest the display height; the strict < keeps the earliest one on a
     * tie. For a 1280x800 target (ratio 1.6), 1280x768 (1.667, diff 0.067) qualifies, but 1280x720
     * (1.778, diff 0.178) doesn't.
     */
    private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null)
            return null;

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        double lastHeightDiff = Double.MAX_VALUE;

        for (Size size : sizes) {
            double newRatio = (double) size.width / size.height;
            double ratioDiff = Math.abs(newRatio - targetRatio);
            if (ratioDiff <= ASPECT_TOLERANCE) {
                if (Math.abs(size.height - h) < lastHeightDiff) {
                    optimalSize = size;
                    lastHeightDiff = Math.abs(size.height - h);
                }
                Log.i(TAG, "Momentum optimal preview matching picture size, width: " + size.width + " height: "
                        + size.height);
            }
        }

        // fall back to the preview size whose height is closest to the display height
        if (optimalSize == null) {
            for (Size size : sizes) {
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }

        Log.i(TAG, "Optimal size picture size, width: " + optimalSize.width + " height: " + optimalSize.height);

        return optimalSize;
    }

    /**
     * True if the device declares either a back or a front camera.
     */
    private boolean hasCamera() {
        PackageManager pm = getPackageManager();
        if (pm != null) {
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Applies a flash mode without checking the camera's supported modes. A RuntimeException from
     * setParameters is only printed, so the flash listener still saves the new mode as the
     * preference.
     */
    private void setFlash(String flashMode) {
        try {
            Camera.Parameters params = camera.getParameters();

            params.setFlashMode(flashMode);

            camera.setParameters(params);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens and configures a camera, then applies the stored flash mode. The first success adds
     * the ValetCamera surface, and its surfaceCreated later starts the preview. Later calls, from
     * onResume or the switch button, start the preview directly. If the surface is gone at that
     * point, startCameraPreview waits for the next surfaceCreated. On failure a toast is shown and
     * the activity finishes without setting a result.
     */
    private void initializeCamera() {
        if (hasCamera()) {
            camera = getCamera();

            if (camera != null) {
                changeFlash();

                if (valetCamera == null) {

                    valetCamera = new ValetCamera(this, this);
                    cameraPreview.addView(valetCamera);
                } else {
                    startCameraPreview();
                }

            } else {
                Toast.makeText(ValetCameraActivity.this, R.string.camera_cant_connect, Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            Toast.makeText(ValetCameraActivity.this, R.string.camera_unavailable, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Restores the stored flash mode and its icon; a stored value that matches none of the three
     * modes leaves both the camera and the icon as they are.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.valet_camera);

        showTimestamp = getIntent().getBooleanExtra(PARAMETER_INTENT_SHOW_TIMESTAMP, true);
        cameraType = getIntent().getIntExtra(PARAMETER_INTENT_CAMERA_TYPE, -1);

        cameraPreview = (FrameLayout) findViewById(R.id.camera_preview);
        cameraPreview.setOnClickListener(cameraPreviewOnClickListener);


        setUpButtonFlash();

        tvTimestampBottomRight = (TextView) findViewById(R.id.tvTimestampBottomRight);
        tvTimestampBottomLeft = (TextView) findViewById(R.id.tvTimestampBottomLeft);
        tvTimestampTopLeft = (TextView) findViewById(R.id.tvTimestampTopLeft);
        tvTimestampTopRight = (TextView) findViewById(R.id.tvTimestampTopRight);

        // All four labels get the same text, fixed at creation and never refreshed. Only the
        // bottom-right one starts visible, and showTimestamp later chooses which one to show.
        if (showTimestamp) {
            Date date = new Date(DateUtils.getCurrentLocationTimeMillis());
            tvTimestampBottomRight.setText(sdf.format(date));
            tvTimestampBottomLeft.setText(sdf.format(date));
            tvTimestampTopRight.setText(sdf.format(date));
            tvTimestampTopLeft.setText(sdf.format(date));

            tvTimestampTopLeft.setVisibility(View.INVISIBLE);
            tvTimestampBottomLeft.setVisibility(View.INVISIBLE);
            tvTimestampTopRight.setVisibility(View.INVISIBLE);
        } else {
            tvTimestampBottomLeft.setVisibility(View.GONE);
            tvTimestampBottomRight.setVisibility(View.GONE);
            tvTimestampTopLeft.setVisibility(View.GONE);
            tvTimestampTopRight.setVisibility(View.GONE);
        }

        progressBar = findViewById(R.id.progressBar);

        btTakePicture = findViewById(R.id.btTakePicture);
        btTakePicture1 = findViewById(R.id.btTakePicture1);
        rlTakePictureLeft = findViewById(R.id.rlTakePictureLeft);
        rlTakePictureRight = findViewById(R.id.rlTakePictureRight);

        btTakePicture.setOnClickListener(btTakePictureOnClickListener);
        btTakePicture1.setOnClickListener(btTakePictureOnClickListener);
        rlTakePictureLeft.setOnClickListener(btTakePictureOnClickListener);
        rlTakePictureRight.setOnClickListener(btTakePictureOnClickListener);

        // Starts as LANDSCAPE, matching onOrientationChange, which treats an UNSPECIFIED official
        // orientation as landscape.
        takePictureScreenOrientation = Position.LANDSCAPE;

        btClose = findViewById(R.id.btClose);
        btClose.setOnClickListener(btCloseListener);

        TextView tvInfo = (TextView) findViewById(R.id.tvInfo);

        if (tvInfo != null) {

            CarDamageInfo carDamageInfo = ValetCameraActivityIntent.getCarDamageInfo(getIntent());

            if (carDamageInfo != null) {
                setDamageInfoText(tvInfo, carDamageInfo);
            }
        }

        tablet = getResources().getBoolean(R.bool.isTablet);

        // The listener is created here but enabled only in onGlobalLayout, once the views have
        // been measured. animate skips views whose size is still zero.
        orientationEventListener = new ValetOrientationEventListener(this, this);

        setUpCameraChangeButton();
    }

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
     * The camera toggles between facings 0 and 1. When cameraType is still -1, the next facing
     * comes from frontCamera or from the facing of cameraId. The old camera must be released
     * before initializeCamera opens the new one.
     */
    private void setUpCameraChangeButton() {
        btnChangeCamera = (ImageButton) findViewById(R.id.btnSwitchCamera);

        int numberOfCameras = Camera.getNumberOfCameras();

        if (numberOfCameras <= 1) {//Brak możliwości zmiany kamerki
            btnChangeCamera.setVisibility(View.GONE);
        } else { //Więcej niż jedna kamerka - można zmieniać
            btnChangeCamera.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (cameraType == 0) {
                        cameraType = 1;
                    } else if (cameraType == 1) {
                        cameraType = 0;
                    } else {
                        if (frontCamera) {
                            frontCamera = false;
                            cameraType = 0;
                        } else {
                            CameraInfo cameraInfo = new CameraInfo();

                            Camera.getCameraInfo(cameraId, cameraInfo);
                            cameraType = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 1 : 0;
                        }

                    }

                    releaseCamera();
                    initializeCamera();
                }
            });
        }
    }

    /**
     * Builds the multi-line info text: an optional ticket line, a phone line that shows a
     * placeholder string when the number is empty, a complimentary yes/no line, and an optional
     * description line. Labels come from resources and values are appended right after them.
     */
    private void setDamageInfoText(TextView tvInfo, CarDamageInfo carDamageInfo) {
        StringBuilder stringBuilder = new StringBuilder();
        String ticketNr = carDamageInfo.getTicketNr();

        if (!TextUtils.isEmpty(ticketNr)) {
            stringBuilder.append(getResources().getString(R.string.ticket));
            stringBuilder.append(ticketNr.trim()).append(NEW_LINE);
        }

        stringBuilder.append(getResources().getString(R.string.phoneno));

        String phoneNr = carDamageInfo.getPhoneNr();

        if (TextUtils.isEmpty(phoneNr)) {
            stringBuilder.append(getResources().getString(R.string.paper_upper_case));
        } else {
            stringBuilder.append(phoneNr.trim());
        }

        stringBuilder.append(NEW_LINE);
        stringBuilder.append(getResources().getString(R.string.complimentary));

        if (carDamageInfo.isComplimentary()) {

            stringBuilder.append(getResources().getString(R.string.yes));
        } else {
            stringBuilder.append(getResources().getString(R.string.no));

        }

        String description = carDamageInfo.getDescription();

        if (!TextUtils.isEmpty(description)) {
            stringBuilder.append(NEW_LINE).append(getResources().getString(R.string.desc)).append(description);
        }

        tvInfo.setText(stringBuilder.toString());
    }

    /**
     * Registers onGlobalLayout on the root view's tree observer, which turns on the orientation
     * listener once a layout pass happens.
     */
    private void setUpGlobalLayoutListener() {
        View rootView = findViewById(android.R.id.content).getRootView();

        if (rootView != null) {
            ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
            if (viewTreeObserver != null) {
                viewTreeObserver.addOnGlobalLayoutListener(this);
            } else {
                Log.e(TAG, "setUpGlobalLayoutListener: viewTreeObserver == null!");
            }
        } else {
            Log.e(TAG, "setUpGlobalLayoutListener: rootView == null!");
        }
    }

    /**
     * Stops the preview, releases the camera and resets the per-camera flags, so that the next
     * opened camera accepts a new shutter tap and a new focus. A second call does nothing because
     * of the null check.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            previewStarted = false;
            focusing = false;
            pictureTaken = false;
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Needs both a surface and a camera, so whichever of surfaceCreated and initializeCamera comes
     * last starts the preview. After an IOException, previewStarted stays false, so a later call
     * tries again.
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

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceHolder = holder;
        startCameraPreview();
    }

    /**
     * The preview size is set once in changePreviewSize and isn't adjusted when the surface
     * changes.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * The camera is released together with the surface. onResume reopens the camera, but the
     * preview waits for the next surfaceCreated.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
        this.surfaceHolder = null;
    }

    /**
     * Rotates a view about its center over ANIMATION_DURATION_MILIS. fillAfter keeps the end
     * angle, because the view's real layout is never rotated. A view that hasn't been measured yet
     * is only logged.
     */
    private void animate(View view, float fromDegrees, float toDegrees) {
        if (view == btnFlash && !supportsFlash) {
            return;
        }
        if (view.getWidth() != 0 && view.getHeight() != 0) {
            RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees, view.getWidth() / 2,
                    view.getHeight() / 2);
            animation.setDuration(ANIMATION_DURATION_MILIS);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        } else {
            Log.e(TAG, "animate: i shouldn't be here");
        }
    }

    /**
     * A zero-duration rotation about the given pivot, so the view jumps straight to the end angle
     * and stays there because of fillAfter.
     */
    private void animateQuick(View view, float fromDegrees, float toDegrees, float width, float height,
                              Animation.AnimationListener animationListener) {
        if (view == btnFlash && !supportsFlash) {
            return;
        }
        if (view.getWidth() != 0 && view.getHeight() != 0) {
            RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees, width, height);
            animation.setAnimationListener(animationListener);
            animation.setDuration(0);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        } else {
            Log.e(TAG, "animate: i shouldn't be here");
        }
    }

    /**
     * Applies a rotation and a translation together. The set shares one interpolator, and its
     * fillAfter holds the combined end transform.
     */
    private void animateRotateAndTranslate(View view, float fromDegrees, float toDegrees, float width, float height,
                                           float fromX, float fromY, float toX, float toY) {
        AnimationSet as = new AnimationSet(true);

        RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees, width, height);
        animation.setDuration(0);
        animation.setFillAfter(true);

        TranslateAnimation animation2 = new TranslateAnimation(fromX, toX, fromY, toY);
        animation.setDuration(0);
        animation.setFillAfter(true);

        // Now add both animations
        as.addAnimation(animation);
        as.addAnimation(animation2);

        // Prevents going back to original state after the animation is completed
        as.setFillAfter(true);
        view.startAnimation(as);
    }

    /**
     * Clears earlier transforms, hides all four labels, and shows only the one that reads upright
     * for the orientation. REVERSE_PORTRAIT turns the bottom-left label +90 degrees and shifts it
     * by (height, -width). PORTRAIT turns the top-right label -90 degrees about its bottom-right
     * corner. REVERSE_LANDSCAPE turns the top-left label 180 degrees about its center. Every other
     * orientation shows the bottom-right label unrotated.
     */
    public void showTimestamp(Position screenPosition) {
        tvTimestampBottomLeft.clearAnimation();
        tvTimestampBottomRight.clearAnimation();
        tvTimestampTopLeft.clearAnimation();
        tvTimestampTopRight.clearAnimation();
        tvTimestampBottomLeft.setVisibility(View.INVISIBLE);
        tvTimestampTopRight.setVisibility(View.INVISIBLE);
        tvTimestampBottomRight.setVisibility(View.INVISIBLE);
        tvTimestampTopLeft.setVisibility(View.INVISIBLE);

        if (screenPosition == Position.REVERSE_PORTRAIT) {
            tvTimestampBottomLeft.setVisibility(View.VISIBLE);
            animateRotateAndTranslate(tvTimestampBottomLeft, 0f, 90f, 0, 0, 0, 0, tvTimestampBottomLeft.getHeight(),
                    tvTimestampBottomLeft.getWidth() * -1);
        } else if (screenPosition == Position.PORTRAIT) {
            tvTimestampTopRight.setVisibility(View.VISIBLE);
            animateQuick(tvTimestampTopRight, 0f, -90f, tvTimestampTopRight.getWidth(), tvTimestampTopRight.getHeight(),
                    null);
        } else if (screenPosition == Position.REVERSE_LANDSCAPE) {
            tvTimestampTopLeft.setVisibility(View.VISIBLE);
            animateQuick(tvTimestampTopLeft, 0f, 180f, tvTimestampTopLeft.getWidth() / 2,
                    tvTimestampTopLeft.getHeight() / 2, null);
        } else {
            tvTimestampBottomRight.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Called with the display orientation and the sensor orientation. When the two are equal it
     * returns before changing anything, including takePictureScreenOrientation.
     */
    @Override
    public void onOrientationChange(Position officialOrientation, Position orientationEventListenerOrientation) {
        final int margin = getResources().getDimensionPixelSize(R.dimen.buttonsMargin);
        if (officialOrientation == Position.UNSPECIFIED) {
            officialOrientation = Position.LANDSCAPE;
        }

        if (officialOrientation == orientationEventListenerOrientation) {
            return;
        }

        // The close, flash and switch buttons take one placement for LANDSCAPE and PORTRAIT and
        // the mirrored placement for both reverse positions.
        switch (orientationEventListenerOrientation) {
            case LANDSCAPE:// landscape
                moveView(btClose, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT, margin, false);
                moveView(btnFlash, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT, margin, false);
                moveView(btnChangeCamera, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT, margin, false);
                break;
            case PORTRAIT:
                moveView(btClose, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT, margin, false);
                moveView(btnFlash, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT, margin, false);
                moveView(btnChangeCamera, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT, margin, false);
                break;
            case REVERSE_LANDSCAPE:// landscape inverted
                moveView(btClose, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT, margin, false);
                moveView(btnFlash, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT, margin, false);
                moveView(btnChangeCamera, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT, margin, false);
                break;
            case REVERSE_PORTRAIT:// portrait inverted
                moveView(btClose, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT, margin, false);
                moveView(btnFlash, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT, margin, false);
                moveView(btnChangeCamera, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT, margin, false);
                break;
            default:
                break;
        }

        // from is set by the official orientation (LANDSCAPE 0, REVERSE_PORTRAIT 90, PORTRAIT 270,
        // REVERSE_LANDSCAPE 180) and to by the sensor orientation. For example, official LANDSCAPE
        // with sensor PORTRAIT animates 0 to -90. Combinations not listed give 0 to 0, which is no
        // rotation. The branches also show one side shutter panel and hide the other, and tablets
        // skip some of these changes.
        int from;
        int to;

        if (officialOrientation == Position.LANDSCAPE) {
            if (orientationEventListenerOrientation == Position.REVERSE_PORTRAIT) {
                rlTakePictureRight.setVisibility(View.INVISIBLE);
                if(!tablet) {
                    rlTakePictureLeft.setVisibility(View.VISIBLE);
                }
                from = 0;
                to = 90;
            } else if (orientationEventListenerOrientation == Position.PORTRAIT) {
                rlTakePictureLeft.setVisibility(View.INVISIBLE);
                from = 0;
                to = -90;
            } else if (orientationEventListenerOrientation == Position.REVERSE_LANDSCAPE) {
                if(!tablet) {
                    rlTakePictureLeft.setVisibility(View.VISIBLE);
                    rlTakePictureRight.setVisibility(View.INVISIBLE);
                }
                from = 0;
                to = 180;
            } else {
                from = 0;
                to = 0;
            }
        } else if (officialOrientation == Position.REVERSE_PORTRAIT) {
            if (orientationEventListenerOrientation == Position.LANDSCAPE) {
                rlTakePictureRight.setVisibility(View.VISIBLE);
                if(!tablet) {
                    rlTakePictureLeft.setVisibility(View.INVISIBLE);
                }
                from = 90;
                to = 0;
            } else if (orientationEventListenerOrientation == Position.PORTRAIT) {
                rlTakePictureRight.setVisibility(View.VISIBLE);
                rlTakePictureLeft.setVisibility(View.INVISIBLE);
                from = 90;
                to = 270;
            } else if (orientationEventListenerOrientation == Position.REVERSE_LANDSCAPE) {
                rlTakePictureRight.setVisibility(View.VISIBLE);
                if(!tablet) {
                    rlTakePictureRight.setVisibility(View.INVISIBLE);
                }
                from = 90;
                to = 180;
            } else {
                from = 0;
                to = 0;
            }
        } else if (officialOrientation == Position.PORTRAIT) {
            if (orientationEventListenerOrientation == Position.LANDSCAPE) {
                rlTakePictureLeft.setVisibility(View.VISIBLE);
                if(!tablet) {
                    rlTakePictureLeft.setVisibility(View.INVISIBLE);
                }
                from = 270;
                to = 360;
            } else if (orientationEventListenerOrientation == Position.REVERSE_PORTRAIT) {
                rlTakePictureLeft.setVisibility(View.VISIBLE);
                rlTakePictureRight.setVisibility(View.INVISIBLE);
                from = 270;
                to = 90;
            } else if (orientationEventListenerOrientation == Position.REVERSE_LANDSCAPE) {
                rlTakePictureLeft.setVisibility(View.VISIBLE);
                if(!tablet) {
                    rlTakePictureRight.setVisibility(View.INVISIBLE);
                }
                from = 270;
                to = 180;
            } else {
                from = 0;
                to = 0;
            }
        } else if (officialOrientation == Position.REVERSE_LANDSCAPE) {
            if (orientationEventListenerOrientation == Position.LANDSCAPE) {
                if(!tablet) {
                    rlTakePictureLeft.setVisibility(View.INVISIBLE);
                    rlTakePictureRight.setVisibility(View.VISIBLE);
                }
                from = 180;
                to = 0;
            } else if (orientationEventListenerOrientation == Position.REVERSE_PORTRAIT) {
                rlTakePictureRight.setVisibility(View.INVISIBLE);
                if(!tablet) {
                    rlTakePictureLeft.setVisibility(View.VISIBLE);
                }
                from = 180;
                to = 90;
            } else if (orientationEventListenerOrientation == Position.PORTRAIT) {
                rlTakePictureLeft.setVisibility(View.INVISIBLE);
                if(!tablet) {
                    rlTakePictureRight.setVisibility(View.VISIBLE);
                }
                from = 180;
                to = 270;
            } else {
                from = 0;
                to = 0;
            }
        } else {
            from = 0;
            to = 0;
        }
        // Each animation starts from the fixed from angle, not from the view's current rotation.
        animate(btTakePicture, from, to);
        animate(btTakePicture1, from, to);
        animate(btnFlash, from, to);
        animate(btnChangeCamera, from, to);
        if (showTimestamp) {
            showTimestamp(orientationEventListenerOrientation);
        }

        // Recorded last, so rotateImage uses the orientation whose controls were just laid out.
        takePictureScreenOrientation = orientationEventListenerOrientation;

    }

    /**
     * Returns the display's current rotation constant through the deprecated getOrientation.
     */
    @Override
    public int getNaturalOrientation() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        return display.getOrientation();
    }

    /**
     * Reports the facing of the camera getCamera(int) opened last.
     */
    @Override
    public boolean isFrontCameraUsed() {
        return frontCamera;
    }


    /**
     * Re-anchors the view to the given parent edges with equal margins; when {@code right} is set it is
     * additionally aligned to one of the take-picture panels.
     */
    private void moveView(View view, int layoutPanelRule, int layoutAlignRule, int margin, boolean right) {
        // New params replace the old ones entirely, so edge rules from a previous orientation,
        // such as ALIGN_PARENT_TOP, don't linger.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, margin, margin, margin);
        layoutParams.addRule(layoutPanelRule);
        layoutParams.addRule(layoutAlignRule);

        // Every call in this class passes false, so this alignment branch isn't taken here.
        if (right) {
            int rule = 0;
            int resId = R.id.rlTakePictureRight;

            if (layoutPanelRule == RelativeLayout.ALIGN_PARENT_LEFT) {
                rule = RelativeLayout.ALIGN_RIGHT;
                resId = R.id.rlTakePictureLeft;
            } else if (layoutPanelRule == RelativeLayout.ALIGN_PARENT_RIGHT) {
                rule = RelativeLayout.ALIGN_LEFT;
            }

            layoutParams.addRule(rule, resId);
        }

        view.setLayoutParams(layoutParams);
    }

    /**
     * Runs on every layout pass; the isEnabled check makes only the first one enable the listener,
     * after views have real sizes.
     */
    @Override
    public void onGlobalLayout() {
        if (!orientationEventListener.isEnabled()) {
            orientationEventListener.enable();
        }
    }

    @Override
    protected void onResume() {
        // The camera is opened before super.onResume, and the layout listener is registered again
        // on every resume.
        initializeCamera();
        setUpGlobalLayoutListener();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Releasing the camera on pause frees it for other apps, and disabling the listener stops
        // sensor events while the activity is in the background.
        releaseCamera();
        if (orientationEventListener.isEnabled()) {
            orientationEventListener.disable();
        }
        super.onPause();
    }

    /**
     * Tap-to-focus starts only when no focus is running; autoFocusCallback2 then either takes a
     * pending picture or clears focusing.
     */
    private OnClickListener cameraPreviewOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if (camera != null && hasFeatureAutoFocus() && !focusing) {
                focusing = true;
                camera.autoFocus(autoFocusCallback2);
                Log.v(TAG, "cameraPreviewOnClickListener !focusing");
            } else {
                Log.v(TAG, "ELSE cameraPreviewOnClickListener !focusing");
            }
        }
    };

}

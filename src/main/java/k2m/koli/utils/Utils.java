/*
 * Static helpers for an Android app: styling header text for the dark theme, writing downloaded
 * images and bytes to app-private storage, parceling booleans, screen size and density
 * conversions, building version strings, and managing one progress dialog fragment found by tag.
 * They also cover text wrapping, MD5 checksums, APK file bookkeeping in internal storage, QR code
 * bitmaps and device queries. The class keeps mutable static state: progressDialog is reassigned
 * by every get, show and hide call, and each hide variant sets
 * MainScreenActivity.closeProgressDialog so that a hide requested without an activity is recorded.
 * Most methods stand alone; setHeader calls textViewGradient, storeImage calls getOutputMediaFile,
 * deleteFile calls deleteFileFromPath, and md5 reads the hexDigits table.
 */
package k2m.koli.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.Shader;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.androidquery.AQuery;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.model.ModelEmployee;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

public class Utils {
    /**
     * Default fragment tag used by showProgressDialog and all hideProgressDialog variants;
     * getProgressDialog uses it only when its key argument is null.
     */
    public final static String progressDialogTAG = "Utils.progressDialog";
    public static final String ASSIGN_RUNNER_KEY = "ASSIGN_RUNNER_KEY";
    public static final String ASSIGN_RUNNER_CAR_ID_KEY = "ASSIGN_RUNNER_CAR_ID_KEY";

    private static final String FILE_NAME_FORMAT = "yyyyMMdd_HHmmssSSS";
    private static final String SUFFIX = ".apk";
    public static CustomDialogFragment assignDialog;
    /**
     * Last progress dialog found or created, shared by every get, show and hide call; each hide
     * overwrites it with the tag lookup result, so it is null after a hide that found nothing.
     */
    static CustomDialogFragment progressDialog;
    public static boolean arrivalBlock;

    /**
     * In the dark theme the text is painted with a vertical three-stop gradient spanning one line
     * height from the top, the last 30% darkening; CLAMP keeps the bottom colour for anything
     * below the first line. Other themes get a flat dark grey.
     */
    public static void textViewGradient(TextView tv) {

        if (Config.THEME == R.style.Theme_Dark) {
            int color1 = 0xffffd34e;
            int color2 = 0xffffbd01;
            int color3 = 0xff826001;
            int[] colors = {color1, color2, color3};
            float[] positions = {0f, 0.7f, 1f};

            LinearGradient textShader = new LinearGradient(0, 0, 0, tv.getLineHeight(), colors, positions,
                    Shader.TileMode.CLAMP);
            tv.getPaint().setShader(textShader);
        } else {
            tv.setTextColor(0xff393939);
        }
    }

    /**
     * Same colours as textViewGradient but with REPEAT, so the gradient restarts every line height
     * down the view instead of holding the bottom colour after the first line.
     */
    public static void setTvGradient(TextView tv) {

        if (Config.THEME == R.style.Theme_Dark) {
            int color1 = 0xffffd34e;
            int color2 = 0xffffbd01;
            int color3 = 0xff826001;
            int[] colors = {color1, color2, color3};
            float[] positions = {0f, 0.7f, 1f};

            LinearGradient textShader = new LinearGradient(0, 0, 0, tv.getLineHeight(), colors, positions,
                    Shader.TileMode.REPEAT);
            tv.getPaint().setShader(textShader);
        } else {
            tv.setTextColor(0xff393939);
        }
    }

    /**
     * A resid of 0 or below leaves the header icon as it is; the title is always set and styled.
     * The view must contain both header_ico and header_title.
     */
    public static void setHeader(View view, int resid, String title) {

        if (resid > 0)
            ((ImageView) view.findViewById(R.id.header_ico)).setImageResource(resid);
        TextView headerTitle = (TextView) view.findViewById(R.id.header_title);
        headerTitle.setText(title);
        textViewGradient(headerTitle);
    }

    /**
     * MODE_PRIVATE replaces any existing internal file of the same name; write and close errors
     * propagate to the caller as IOException.
     */
    public static void saveFile(Context contextWrapper, byte[] bytesData, String fileName) throws IOException {


        FileOutputStream fos;

        fos = contextWrapper.openFileOutput(fileName, Activity.MODE_PRIVATE);
        fos.write(bytesData);

        fos.flush();
        fos.close();
    }


    /**
     * Saves the response body as an image file in the app's private storage.
     *
     * @return absolute path of the saved file, or null on error
     */
    public static String writeResponseBodyToDisk(Context contextWrapper, ResponseBody body, long timestamp) {

        try {
            // A timestamp of 0 or below falls back to the current time from DateUtils. The name
            // has the form IMG_<yyyyMMdd_HHmmssSSS>.jpg, so two calls with the same millisecond
            // value write the same file and the later one replaces it.
            String timeStamp = DateUtils.getSimpleDateFormat(FILE_NAME_FORMAT).format(
                    new Date(timestamp <= 0 ? DateUtils.getCurrentLocationTimeMillis() : timestamp));
            String imageFileName = "IMG_" + timeStamp + ".jpg";

            InputStream inputStream = null;
            OutputStream outputStream = null;

            String path = "";


            try {
                // Copies in 4096-byte chunks and writes only the count actually read, so the last
                // partial chunk is not padded with stale buffer bytes.
                byte[] fileReader = new byte[4096];

                inputStream = body.byteStream();
                outputStream = contextWrapper.openFileOutput(imageFileName, Activity.MODE_PRIVATE);

                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);
                }

                outputStream.flush();

                // getFileStreamPath resolves the same internal files directory that openFileOutput
                // wrote to.
                path = contextWrapper.getFileStreamPath(imageFileName).getAbsolutePath();


                return path;
            } catch (IOException e) {
                // A read or write failure returns null; the finally block still closes both
                // streams.
                return null;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            // Catches IOException thrown while closing the streams in the finally block, which
            // also yields null.
            return null;
        }
    }

    public static boolean readBoolean(Parcel in) {
        // Any stored value other than 1 reads as false. Pairs with writeBoolean, and calls must
        // come in the same order as the writes.
        int x = in.readInt();
        if (x == 1) return true;
        else return false;
    }

    public static void writeBoolean(boolean value, Parcel out) {
        if (value) out.writeInt(1);
        else out.writeInt(0);
    }

    /**
     * Calculate a fine sampleSize value to call for decodeStream()
     *
     * @param options   the options obtained from decodeStream(flag decode bounds only)
     * @param reqWidth  the require width of the final thumbnail image
     * @param reqHeight the require height of the final thumbnail image
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Takes the smaller of the two rounded size ratios so that at least one side stays near
        // the requested size. Example: a 4000x3000 bounds decode with a 1000x1000 request gives
        // width ratio 4 and height ratio round(3.0)=3, so 3. If neither side exceeds the request
        // the result stays 1; for 1400 against 1000, round(1.4) also gives 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = Math.round((float) height / reqHeight);
            final int halfWidth = Math.round((float) width / reqWidth);

            inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
        }

        return inSampleSize;
    }

    /**
     * Get screen height
     *
     * @return Screen height in pixels
     */
    public static int getScreenHeightInPixels(Context context) {

        // Get height screen
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Display.getSize reports the area available to the app, which can be smaller than the
        // physical panel when system bars are excluded.
        Display display = wm.getDefaultDisplay();

        // Calculate value for screen size
        Point size = new Point();
        display.getSize(size);
        int displayHeight = size.y;

        return displayHeight;
    }

    /**
     * Get screen width
     *
     * @return Screen width in pixels
     */
    public static int getScreenWidthInPixels(Context context) {

        // Get width screen
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Calculate value for screen size
        Point size = new Point();
        display.getSize(size);
        // x is the width in the current orientation, so it swaps with the height after rotation.
        int displayWidth = size.x;

        return displayWidth;
    }

    /**
     * The method to convert from dp to px
     */
    public static int convertDpToPixel(float dp, Context c) {
        // Computes px = dp * densityDpi / 160, truncated toward zero. Example: 10dp at 480dpi
        // gives 30px, and 1.5dp at 240dpi gives 2.25, so 2. A null context or resources is caught
        // and gives 0.
        int logDPI;
        try {
            logDPI = c.getResources().getDisplayMetrics().densityDpi;
        } catch (NullPointerException n) {
            Log.e("Utils", "Convert dp to px error");
            return 0;
        }
        return (int) (dp * ((float) logDPI / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * The method to convert from px to dp
     */
    public static int convertPixelsToDp(float px, Context c) {
        // Inverse of convertDpToPixel: dp = px / (densityDpi / 160), truncated. Example: 30px at
        // 480dpi gives 10dp. A null context or resources gives 0.
        int logDPI;
        try {
            logDPI = c.getResources().getDisplayMetrics().densityDpi;
        } catch (NullPointerException n) {
            Log.e("Utils", "Convert dp to px error");
            return 0;
        }
        return (int) (px / ((float) logDPI / (float) DisplayMetrics.DENSITY_DEFAULT));
    }


    @SuppressWarnings("deprecation")
    public static String getVersion(Context c) {
        String version = "";
        String pin = SharedPreferencesUtils.readHostPin(c);
        String bType = "Staging";

        // The build label comes from the stored host pin. A pin equal to HOST_PINS[0][0] gives
        // Alpha, one equal to HOST_PINS[0][2] gives Staging, and any other non-null pin gives an
        // empty label. With no pin stored, the label depends on Config.HOST_URL.
        if (pin != null && pin.equals(Config.HOST_PINS[0][0])) bType = "Alpha";
        else if (pin != null && pin.equals(Config.HOST_PINS[0][2])) bType = "Staging";
        else if (pin == null) {
            if (Config.HOST_URL == "http://mobilews.test1.parkdesk.example") bType = "Alpha";
            else if (Config.HOST_URL != "https://mobilews2.parkdesk.example") bType = "";
        } else bType = "";

        String part = "";
        // The host part is appended directly after the version code inside the parentheses, with
        // no separator; it stays empty when HOST_URL is null.
        if (Config.HOST_URL != null) part = Config.getHostPartByHostUrl(Config.HOST_URL);
        try {
            //get the package info
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);

            version += "ParkDesk, ver:";
            version += " " + pInfo.versionName;
            version += " (" + pInfo.versionCode + part + ")";
            version += " " + bType;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context c) {
        // Returns 0 if the package lookup fails. versionCode is deprecated on newer platform
        // levels, which is why the warning is suppressed.
        int version = 0;
        try {
            //get the package info
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);

            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    @SuppressWarnings("deprecation")
    public static String getVersionName(Context c) {
        // Returns an empty string if the package lookup fails.
        String version = "";
        try {
            //get the package info
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);

            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }


    public static CustomDialogFragment getProgressDialog(FragmentActivity activity, String title, String message, String key) {
        // An existing fragment under the tag has its title and message updated in place and is
        // returned. Otherwise a new dialog is built with the same arguments showProgressDialog
        // uses but is not shown, so the caller must show it under the same tag for later lookups
        // to find it. A null activity returns whatever progressDialog last held.
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            String tagKey = (key == null) ? progressDialogTAG : key;

            Fragment fragment = fm.findFragmentByTag(tagKey);
            if (fragment != null) {
                progressDialog = (CustomDialogFragment) fragment;
                try {
                    Log.v("Utils", "showProgressDialog dialog already opened with message:" + progressDialog.getMessage());

                    progressDialog.setTitle(title);
                    progressDialog.setMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (fragment == null) {
                try {
                    progressDialog = new CustomDialogFragment(4, title, message);
                    Log.v("Utils", "showProgressDialog new dialog open with message:" + message);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.v("Utils", "showProgressDialog");
                }
            }
        }
        return progressDialog;
    }

    public static void showProgressDialog(FragmentActivity activity, String title, String message) {
        showProgressDialog(activity, title, message, true);
    }

    public static void showProgressDialog(FragmentActivity activity, String title, String message, Boolean cancelable) {
        // Reuses a dialog already under progressDialogTAG, changing its text and cancelability
        // instead of opening a second one. If none exists, it creates one and shows it. Exceptions
        // are logged, not thrown, and a null activity does nothing.
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(progressDialogTAG);
            if (fragment != null) {
                progressDialog = (CustomDialogFragment) fragment;
                try {
                    Log.v("Utils", "showProgressDialog dialog already opened with message:" + progressDialog.getMessage());

                    progressDialog.setTitle(title);
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(cancelable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (fragment == null) {
                try {
                    progressDialog = new CustomDialogFragment(4, title, message);
                    progressDialog.setCancelable(cancelable);
                    // Showing under progressDialogTAG is what lets every hideProgressDialog
                    // variant find this dialog.
                    progressDialog.show(activity.getSupportFragmentManager(), progressDialogTAG);
                    Log.v("Utils", "showProgressDialog new dialog open with message:" + message);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.v("Utils", "showProgressDialog");
                }
            }
        }
    }

    public static void hideProgressDialog(FragmentActivity activity) {
        // dismissAllowingStateLoss lets the dismissal go through even after the activity has saved
        // its state. A null activity only sets MainScreenActivity.closeProgressDialog to true so
        // the close can be acted on later; a real activity clears that flag whether or not a
        // dialog was found.
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(progressDialogTAG);
            progressDialog = (CustomDialogFragment) fragment;
            if (fragment != null) {
                Log.v("Utils", "hideProgressDialog any dialog opened with message:" + progressDialog.getMessage());
                progressDialog.dismissAllowingStateLoss();
            }
            MainScreenActivity.closeProgressDialog = false;
        } else {
            MainScreenActivity.closeProgressDialog = true;
        }
    }

    /**
     * message and useMessagePart only add to the log line; dismissal and flag handling match the
     * one-argument variant.
     */
    public static void hideProgressDialog(FragmentActivity activity, String message, boolean useMessagePart) {
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(progressDialogTAG);
            progressDialog = (CustomDialogFragment) fragment;
            if (fragment != null) {
                Log.v("Utils", "hideProgressDialog any dialog opened with message:" + progressDialog.getMessage() + " --- " + message);
                progressDialog.dismissAllowingStateLoss();
            }
            MainScreenActivity.closeProgressDialog = false;
        } else {
            MainScreenActivity.closeProgressDialog = true;
        }
    }

    public static void hideProgressDialog(FragmentActivity activity, String startsWithMessage) {
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(progressDialogTAG);
            progressDialog = (CustomDialogFragment) fragment;
            if (fragment != null) {
                Log.v("Utils", "hideProgressDialog started with \"" + startsWithMessage + "\" dialog opened with message:" + progressDialog.getMessage());

                // Dismisses only when the showing dialog's message or title begins with the
                // prefix, leaving a dialog with other text open. Example: the prefix "Loading"
                // closes "Loading tickets" but not "Saving". The closeProgressDialog flag is
                // cleared either way.
                if (progressDialog.getMessage().startsWith(startsWithMessage)
                        || progressDialog.getTitle().startsWith(startsWithMessage))
                    progressDialog.dismissAllowingStateLoss();
            }
            MainScreenActivity.closeProgressDialog = false;
        } else {
            MainScreenActivity.closeProgressDialog = true;
        }
    }

    public static void getCompanyLogo(Activity activity) {
        Log.v("LogoCallback", "CompanyData.getPrinterLogo(): " + CompanyData.getPrinterLogo());
        // Nothing is requested when no printer logo URL is set. Otherwise AQuery fetches a Bitmap
        // asynchronously and, when it finishes, calls the method named getLogoCallback on the
        // activity by reflection, so the passed activity must declare that method.
        if (CompanyData.getPrinterLogo() != null) {
            new AQuery(activity).ajax(CompanyData.getPrinterLogo(), Bitmap.class, 0L, activity, "getLogoCallback");
            Log.v("LogoCallback", "generateTicket CompanyData.getPrinterLogo() != null");
        }
    }

    public static long parseToTimestamp(String dateTimeString) {
        // Expects yyyy-mm-dd'T'hh:mm:ss with optional fractional seconds. Replacing T with a space
        // gives the form Timestamp.valueOf accepts, and the value is read in the default time
        // zone. Input with no T, or that fails to parse (such as a trailing zone offset), returns
        // 0.
        String[] dateTimeArray = dateTimeString.split("T");
        long timestamp = 0;

        if (dateTimeArray.length > 0) {
            String[] dateArray = dateTimeArray[0].split("-");

            if (dateTimeArray.length > 1) {
                String[] timeArray = dateTimeArray[1].split(":");

                try {
                    timestamp = Timestamp.valueOf(dateTimeString.replace("T", " ")).getTime();
                } catch (java.lang.Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return timestamp;
    }


    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static boolean isPhonePluggedIn(Context c) {
        boolean isPlugged = false;
        try {
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without subscribing. A null intent raises the caught
            // NullPointerException and gives false.
            Intent intent = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            boolean on = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING;
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean usbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC;
            // True if the status is charging or the plug type is AC or USB; other plug types count
            // only while the status reports charging.
            isPlugged = acCharge || usbCharge || on;
        } catch (NullPointerException n) {
            n.printStackTrace();
        }
        return isPlugged;
    }


    public static String millisToTime(long millies) {

        // Values are truncated, not rounded. Under one minute gives "0 mins", under 60 minutes
        // gives whole minutes, and anything longer gives whole hours. Example: 150,000 ms gives "2
        // mins", and 5,400,000 ms (90 minutes) gives "1 hrs".
        long millis = millies / 1000;
        if (millis == 0) {
            return "0 mins";
        }

        long mins = millies / (60 * 1000);
        if (mins == 0) {
            return "0 mins";
        }
        if (mins < 60) {
            return mins + " mins";
        }

        long hrs = millies / (60 * 60 * 1000);
        return hrs + " hrs";
    }

    public static String randomGUID() {
        return UUID.randomUUID().toString();
    }

    public static String getNewerApkFileName(Context context) {

        String[] fileList = context.fileList();

        // Returns the first internal file whose name ends in .apk, ignoring case, in the order
        // fileList lists them; no file dates are compared. Returns null when there is none.
        if (fileList != null && fileList.length > 0) {
            for (int i = 0; i < fileList.length; i++) {
                String name = fileList[i];
                Log.v("FILE_NAME", "*" + name);
                if (StringUtils.endsWithIgnoreCase(name, SUFFIX))
                    return name;
            }
        }

        return null;
    }

    public static boolean existsApkWithName(Context context, String filename) {

        String[] fileList = context.fileList();

        // Checks every internal file, not only APKs, for a case-insensitive exact name match.
        if (fileList != null && fileList.length > 0) {
            for (int i = 0; i < fileList.length; i++) {
                String name = fileList[i];
                Log.v("FILE_NAME", "exists apk? *" + name + "; saved file name " + filename + "; the same? " +
                        StringUtils.equalsIgnoreCase(name, filename));
                if (StringUtils.equalsIgnoreCase(name, filename)) {
                    Log.v("FILE_NAME", "returning true");
                    return true;
                }
            }
        }

        return false;
    }

    public static void deleteAllApks(Context context) {

        String[] fileList = context.fileList();

        // Deletes every internal file ending in .apk regardless of case; other files are only
        // logged.
        if (fileList != null && fileList.length > 0) {
            for (int i = 0; i < fileList.length; i++) {
                String name = fileList[i];
                Log.v("FILE_NAME", "deleting *" + name);
                if (StringUtils.endsWithIgnoreCase(name, SUFFIX))
                    context.deleteFile(name);
            }
        }
    }

    public static String getFilePathByFileName(Context context, String filename) {

        // Only builds the path in the internal files directory; the file need not exist.
        String path = context.getFileStreamPath(filename).getAbsolutePath();
        return path;
    }

    /**
     * Computes the MD5 checksum of the stream as a lowercase hex string; returns "" on error.
     */
    public static String md5(InputStream is) throws IOException {
        try {
            byte[] buffer = new byte[4096];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            int read;
            // Reads the stream to its end without closing it, so the caller keeps ownership of it.
            while ((read = is.read(buffer)) != -1) {
                md5.update(buffer, 0, read);
            }
            byte[] md5sum = md5.digest();
            StringBuilder sb = new StringBuilder(2 * md5sum.length);
            for (byte b : md5sum) {
                // Each digest byte becomes two lowercase hex digits, high nibble first. Masking
                // with 0xf0 drops sign extension, so byte -1 (0xff) yields "ff". A successful
                // digest always gives 32 characters; any exception gives an empty string.
                sb.append(hexDigits[(b & 0xf0) >> 4]);
                sb.append(hexDigits[b & 0x0f]);
            }

            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Indexed by nibble value 0 to 15.
     */
    private static char[] hexDigits = "0123456789abcdef".toCharArray();

    public static String[] wrapText(final String text, final int maxLineLength) {
        // A null text gives an empty array. A non-positive limit or text already within the limit
        // comes back unchanged as a single line.
        if (null == text) {
            return new String[0];
        }

        if (maxLineLength <= 0) {
            String[] nl = new String[1];
            nl[0] = text;
            return nl;
        }

        if (text.length() <= maxLineLength) {
            String[] nl = new String[1];
            nl[0] = text;
            return nl;
        }

        char[] chars = text.toCharArray();
        Vector<String> lines = new Vector<>();
        StringBuffer line = new StringBuffer();
        StringBuffer word = new StringBuffer();

        // Greedy wrap on spaces: each space stays at the end of its word, so lines keep trailing
        // spaces and those spaces count toward the limit. A word longer than the limit is never
        // split.
        for (int i = 0; i < chars.length; i++) {
            word.append(chars[i]);

            if (chars[i] == ' ') {
                if ((line.length() + word.length()) > maxLineLength) {
                    lines.add(line.toString());
                    line.delete(0, line.length());
                }

                line.append(word);
                word.delete(0, word.length());
            }
        }

        // handle any extra chars in current word
        if (word.length() > 0) {
            // The last word has no trailing space and is handled here. Example: "aa bb cc" with
            // limit 5 emits "aa " when "bb " would make 6, then "cc" fits at exactly 5, giving
            // ["aa ", "bb cc"].
            if ((line.length() + word.length()) > maxLineLength) {
                lines.add(line.toString());
                line.delete(0, line.length());
            }
            line.append(word);
        }

        // handle extra line
        if (line.length() > 0) {
            lines.add(line.toString());
        }

        // Copies the collected lines into an array in the order they were added.
        String[] ret = new String[lines.size()];
        int c = 0; // counter
        for (Enumeration<String> e = lines.elements(); e.hasMoreElements(); c++) {
            ret[c] = e.nextElement();
        }

        return ret;
    }

    /**
     * Delegates to WordUtils.wrap with long-word wrapping on, so words longer than length are cut
     * across lines. The result is then split on the newline delimiter it inserted.
     */
    public static String[] wrapText(String text, int length, boolean spaceBreaking) {
        // delimiter for splitting
        String DELIMITER = "\n";
        // use apache util method to get the wrapped text with the delimiter we will use
        // with long words broken
        String wrappedText = WordUtils.wrap(text, length, DELIMITER, true);
        // return split
        return wrappedText.split(DELIMITER);
    }

    public static String getDevicesImei(Context context) {

        TelephonyManager TelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Returns the device ID only when READ_PHONE_STATE is granted and the telephony service
        // exists; otherwise null.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && TelephonyMgr != null) {
            try {
                return TelephonyMgr.getDeviceId();
            } catch (NullPointerException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Create a File for saving an image or video
     */
    private static File getOutputMediaFile(Context contextWrapper) {

        // Uses an Android/data/<package>/Files directory on external storage and creates it if
        // missing; returns null if it cannot be created.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                + "/Android/data/"
                + contextWrapper.getPackageName()
                + "/Files");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // The name has minute resolution (MI_<ddMMyyyy_HHmm>.jpg), so two saves in the same minute
        // get the same file and the later one overwrites it.
        String timeStamp = DateUtils.getSimpleDateFormat("ddMMyyyy_HHmm").format(new Date(DateUtils.getCurrentLocationTimeMillis()));
        String imageFileName = "MI_" + timeStamp + ".jpg";

        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + imageFileName);
        return mediaFile;
    }

    public static File storeImage(Bitmap imageData, Context contextWrapper) {
        File pictureFile = getOutputMediaFile(contextWrapper);
        if (pictureFile == null) {
            Log.d("UTILS", "Error creating media file, check storage permissions: ");
            // null is returned only when the directory could not be created.
            return pictureFile;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            // JPEG at quality 100. Write errors are only logged, so a returned File does not prove
            // it holds the image.
            imageData.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d("UTILS", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d("UTILS", "Error accessing file: " + e.getMessage());
        }
        return pictureFile;
    }

    public static boolean deleteFileFromPath(String path) {
        File file = new File(path);
        // Returns false when the file is missing or cannot be deleted.
        return file.delete();
    }

    public static boolean deleteFile(String path) {
        // A null path returns false without building a File.
        return path != null && deleteFileFromPath(path);
    }

    public static void hideKeyboard(View view, Context context) {

        // A null view is ignored; the keyboard is hidden by using that view's window token.
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view, Context context) {

        // A null view is ignored.
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    public static boolean containsCaseInsensitive(String s, List<String> l) {
        // Linear scan with case-insensitive comparison; a null s never matches and gives false.
        for (String string : l) {
            if (string.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    public static Bitmap generateQRCode(String text) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        Bitmap bitmap = null;
        try {
            // Encodes a 400x400 pixel QR code; a WriterException is logged and null is returned.
            BitMatrix bitMatrix = multiFormatWriter.encode(text, BarcodeFormat.QR_CODE, 400, 400);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            bitmap = barcodeEncoder.createBitmap(bitMatrix);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static boolean isPrinterPresent(Context context) {
        // True only when a Bluetooth adapter exists, it is powered on, and the stored
        // printer-enabled setting equals 1.
        return BluetoothAdapter.getDefaultAdapter() != null
                && BluetoothAdapter.getDefaultAdapter().getState() ==
                BluetoothAdapter.STATE_ON
                && SharedPreferencesUtils.readPrinterEnabled(context) == 1;
    }

    public static void copyArray(long[][] source, long[][] destination) {

        // Each row is replaced by a fresh copy of the source row. destination must have at least
        // source.length rows, rows beyond that are left untouched, and a null source row gives a
        // null row.
        for (int i = 0; i < source.length; i++) {
            destination[i] = ArrayUtils.clone(source[i]);
        }
    }

    public static Long getUserOrNull() {

        ArrayList<ModelEmployee> activeEmployees = CompanyData.getActiveEmployees();
        // Returns null when shared mode is on and more than one employee is active, meaning no
        // single user applies. Otherwise it returns the id of the employee matching the stored
        // pin.
        Long userId = (CompanyData.getIsSharedMode() && activeEmployees.size() > 1) ? null : CompanyData.getEmployeeByPin(CompanyData.getPin()).id;
        return userId;
    }

}

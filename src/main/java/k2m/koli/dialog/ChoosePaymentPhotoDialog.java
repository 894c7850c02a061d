/*
 * Shows a photo, given by a file path in the starting intent, scaled to fit the screen, and lets
 * the user accept or dismiss it. Every button returns the same path in KEY_FILE_PATH. Yes reports
 * RESULT_OK; close and No report RESULT_CANCELED.
 */
package k2m.koli.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import k2m.koli.BaseFragmentActivity;
import k2m.koli.R;
import k2m.koli.utils.Config;
import k2m.koli.utils.OnOneClickListener;
import k2m.koli.utils.Utils;

public class ChoosePaymentPhotoDialog extends BaseFragmentActivity {
    public static final String TAG = ChoosePaymentPhotoDialog.class.getSimpleName();
    public static final String KEY_FILE_PATH = "KEY_FILE_PATH";

    private String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the inflated layout uses the configured
        // theme.
        setTheme(Config.getTheme());
        setContentView(R.layout.choose_payment_photo_dialog);
        Utils.setHeader(findViewById(R.id.llHeader), 0, getString(R.string.coupon_camera_dialog_title));

        final ImageView ivPreview = findViewById(R.id.ivPreview);

        // Close and No report the same result, so the caller cannot tell them apart. The path is
        // still returned, so the caller knows which file the cancelled photo was.
        findViewById(R.id.btClose).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                // Nezadal fotku nic neukladam
                Intent intent = new Intent();
                intent.putExtra(KEY_FILE_PATH, filePath);
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
        findViewById(R.id.btYes).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                Intent intent = new Intent();
                intent.putExtra(KEY_FILE_PATH, filePath);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        findViewById(R.id.btNo).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                // Nezadal fotku nic neukladam
                Intent intent = new Intent();
                intent.putExtra(KEY_FILE_PATH, filePath);
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        // This runs after the listeners are attached. Clicks cannot be delivered until onCreate
        // returns, so each listener sees the path read here. A missing extra leaves filePath null,
        // shows no preview, and returns null on every button.
        filePath = getIntent().getStringExtra(KEY_FILE_PATH);
        if (filePath != null) {
            File file = new File(filePath);
            // A path that no longer points to a file leaves the preview empty, but the buttons
            // still return the path.
            if (file.exists()) {
                ivPreview.setImageBitmap(decodeScaled(file.getAbsolutePath()));
            }
        }
    }

    /**
     * Decodes the file in two passes: one reads only the image size, the next decodes at a reduced
     * power-of-two scale so the bitmap is no larger than the screen in either dimension.
     */
    private Bitmap decodeScaled(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills outWidth and outHeight but returns no
        // bitmap, so nothing large is allocated yet.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int reqWidth = getResources().getDisplayMetrics().widthPixels;
        int reqHeight = getResources().getDisplayMetrics().heightPixels;
        int sampleSize = 1;
        // Doubles the sample size until both scaled sides fit the screen. For example, a 4000x3000
        // photo on a 1080x1920 screen goes 1 to 2 to 4: 2000 is still above 1080, but 1000 and 750
        // fit, so it decodes at about 1000x750.
        while (options.outWidth / sampleSize > reqWidth || options.outHeight / sampleSize > reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // The second decode must clear inJustDecodeBounds, or it would again return no bitmap.
        return BitmapFactory.decodeFile(path, options);
    }
}

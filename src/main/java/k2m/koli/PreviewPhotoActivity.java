/*
 * Shows one photo full screen with a header title; the image source is either an http(s) URL or a
 * local path, loaded through ImageUtils with a Picasso callback. A CarDataUpdateReceiver is
 * registered for the whole lifetime of the activity. If a car update brings a different customer
 * photo path before any image has loaded, the preview switches to that path. The path, the title
 * and the loaded flag are saved across recreation.
 */
package k2m.koli;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import k2m.koli.broadcast.CarDataUpdateReceiver;
import k2m.koli.utils.Config;
import k2m.koli.utils.ImageUtils;
import k2m.koli.utils.Utils;

public class PreviewPhotoActivity extends MainFragmentActivity {

    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_FILE_PATH = "KEY_FILE_PATH";
    /**
     * Set to true by imageCallback after a successful load. From then on, car updates no longer
     * replace the shown image.
     */
    private static final String KEY_DOWNLOADED_PHOTO = "KEY_DOWNLOADED_PHOTO";

    private ImageView ivPhoto;

    private String filePath;
    private String title;
    private boolean downloadedPhoto = false;

    private CarDataUpdateReceiver receiver = new CarDataUpdateReceiver() {

        @Override
        public void onCarDataUpdateSuccess(String carGuid) {
            CarData carData = CompanyData.getCarById(carGuid);
            if (carData != null && carData.getCustomerPhotoPath() != null) {
                if (!carData.getCustomerPhotoPath().equals(filePath) && !downloadedPhoto) {
                    filePath = carData.getCustomerPhotoPath();
                    showPicture();
                }
            }
        }

        @Override
        public void onCarDataUpdatePreExecute(String carGuid) {

        }

    };

    /**
     * The extras are read in onCreate only on first creation; later instances rely on the saved
     * bundle instead.
     */
    public static Intent getIntent(Context context, String filePath, String titleString) {
        Intent intent = new Intent(context, PreviewPhotoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(KEY_FILE_PATH, filePath);
        bundle.putString(KEY_TITLE, titleString);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (getIntent() != null && savedInstanceState == null) {
            filePath = getIntent().getStringExtra(KEY_FILE_PATH);
            title = getIntent().getStringExtra(KEY_TITLE);
        } else if (savedInstanceState != null) {
            filePath = savedInstanceState.getString(KEY_FILE_PATH);
            title = savedInstanceState.getString(KEY_TITLE);
            downloadedPhoto = savedInstanceState.getBoolean(KEY_DOWNLOADED_PHOTO);
        }

        // Registered before showPicture so updates that arrive during the first load are not
        // missed; onDestroy unregisters it.
        receiver.register(this);
        // The theme is set before the layout is inflated so that the views pick it up.
        setTheme(Config.getTheme());
        setContentView(R.layout.dialog_preview_photo);
        // Phones are locked to portrait.
        if (MainScreenActivity.smartphone) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        View view = findViewById(R.id.header);
        Utils.setHeader(view, 0, title);

        ((ImageView)findViewById(R.id.ivClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ivPhoto = (ImageView) findViewById(R.id.ivPhoto);

        showPicture();
    }

    @Override
    public void onDestroy() {
        receiver.unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_FILE_PATH, filePath);
        outState.putString(KEY_TITLE, title);
        outState.putBoolean(KEY_DOWNLOADED_PHOTO, downloadedPhoto);
        super.onSaveInstanceState(outState);
    }

    private void showPicture() {
        String url = "";
        url += filePath;
        if (filePath != null && !filePath.startsWith("http")) {
            url = "file://" + filePath;
        }
        if (filePath != null) {
            ImageUtils.INSTANCE.loadImageToImageViewCenterCrop(url, ivPhoto, imageCallback);
        }
    }

    private com.squareup.picasso.Callback imageCallback = new com.squareup.picasso.Callback() {

        @Override
        public void onSuccess() {
            downloadedPhoto = true;
        }

        @Override
        public void onError(Exception e) {

        }

    };

}

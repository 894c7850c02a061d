/*
 * A dialog-themed screen where the user picks a size, type and color for one baggage item, named
 * by its tag, and attaches up to three photos, then hands everything back to the caller as an
 * activity result. A caller builds the start intent with one of the newInstance factories.
 * onCreate reads it through parseIntent, lets saved state override selections and photo paths on
 * recreation, then prepareView builds the pickers from the company dictionaries. Each picker group
 * keeps a single selection through its SimpleObservable: a click notifies the group so every
 * registered view clears itself, then the clicked view marks itself again. Camera results fill the
 * first empty photo slot, and both the close and save buttons return through setResultAndFinish.
 */
package k2m.koli;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Observable;
import java.util.Observer;

import k2m.koli.camera.ValetCameraActivity;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelDictionary;
import k2m.koli.model.ModelDictionaryItem;
import k2m.koli.model.enums.BaggageType;
import k2m.koli.utils.Config;
import k2m.koli.utils.ImageUtils;
import k2m.koli.utils.Utils;

public class BaggageDetailsActivity extends MainFragmentActivity {

    /**
     * These keys name extras in both the start intent and the result intent, so a caller reads the
     * result with the same constants it launched with; the size, type, color and photo keys also
     * name entries in the saved-instance bundle.
     */
    public static final String KEY_BAGGAGE_TAG = "KeyBaggageTag$BaggageDetailsActivity";
    public static final String KEY_BAGGAGE_SIZE = "KeyBaggageSize$BaggageDetailsActivity";
    public static final String KEY_BAGGAGE_TYPE = "KeyBaggageType$BaggageDetailsActivity";
    public static final String KEY_BAGGAGE_COLOR = "KeyBaggageColor$BaggageDetailsActivity";
    public static final String KEY_FIRST_PHOTO_PATH = "KeyFirstPhotoPath$BaggageDetailsActivity";
    public static final String KEY_SECOND_PHOTO_PATH = "KeySecondPhotoPath$BaggageDetailsActivity";
    public static final String KEY_THIRD_PHOTO_PATH = "KeyThirdPhotoPath$BaggageDetailsActivity";
    /**
     * Only the ModelBaggage factory sets this to true, and setResultAndFinish passes the value
     * back unchanged.
     */
    public static final String KEY_IS_EDIT = "KeyIsEdit$BaggageDetailsActivity";

    private static final String TAG = BaggageDetailsActivity.class.getSimpleName();

    private ImageView btClose;
    private Button btSaveChanges;
    private LinearLayout llBaggageSizeRow;
    private LinearLayout llBaggageTypeContainer;
    private LinearLayout llBaggageColorContainer;
    private LinearLayout llBaggagePhotosContainer;
    private ImageView ivBaggagePhotoDivider;
    private ImageView ivBaggageTypeDivider;
    private ImageView ivBaggageColorDivider;
    private Button btAddPhoto;
    private ImageView ivFirstPhoto;
    private ImageView ivSecondPhoto;
    private ImageView ivThirdPhoto;

    /**
     * Current picks, null while nothing is chosen. They are matched to dictionary entries by
     * getItemId, never by reference, so an item restored from an intent or bundle still finds its
     * entry.
     */
    private ModelDictionaryItem baggageSize;
    private ModelDictionaryItem baggageType;
    private ModelDictionaryItem baggageColor;

    /**
     * Assigned in onCreate by dictionary type. Each stays null when CompanyData has no dictionary
     * of that type, and prepareView then builds no picker for it; if several share a type, the
     * last one in the list wins.
     */
    private ModelDictionary baggageSizeDictionary;
    private ModelDictionary baggageTypeDictionary;
    private ModelDictionary baggageColorDictionary;

    /**
     * One per picker group; every item view of that group registers an observer that resets its
     * own look.
     */
    private SimpleObservable baggageSizeObservable = new SimpleObservable();
    private SimpleObservable baggageTypeObservable = new SimpleObservable();
    private SimpleObservable baggageColorObservable = new SimpleObservable();

    /**
     * An empty string marks an empty photo slot. Checks go through TextUtils.isEmpty, so a null
     * restored from the bundle counts as empty too.
     */
    private String baggageTag = "";
    private String firstPhotoPath = "";
    private String secondPhotoPath = "";
    private String thirdPhotoPath = "";
    private boolean edit = false;

    /**
     * Factory for a new baggage: only the tag is set, so the selections start null, the photo
     * slots start empty and edit stays false.
     */
    public static Intent newInstance(Context context, String baggageTag) {
        Intent intent = new Intent(context, BaggageDetailsActivity.class);
        intent.putExtra(KEY_BAGGAGE_TAG, baggageTag);
        return intent;
    }

    /**
     * Factory for editing an existing baggage: copies its tag, selections and photo paths and sets
     * edit to true. A null baggage yields an intent with no extras, so the screen opens with an
     * empty tag and nothing selected.
     */
    public static Intent newInstance(Context context, ModelBaggage baggage) {
        Intent intent = new Intent(context, BaggageDetailsActivity.class);
        if (baggage == null) {
            return intent;
        }
        intent.putExtra(KEY_BAGGAGE_TAG, baggage.getTag());
        intent.putExtra(KEY_BAGGAGE_SIZE, baggage.getSize());
        intent.putExtra(KEY_BAGGAGE_TYPE, baggage.getType());
        intent.putExtra(KEY_BAGGAGE_COLOR, baggage.getColor());
        intent.putExtra(KEY_FIRST_PHOTO_PATH, baggage.getFirstPhotoPath());
        intent.putExtra(KEY_SECOND_PHOTO_PATH, baggage.getSecondPhotoPath());
        intent.putExtra(KEY_THIRD_PHOTO_PATH, baggage.getThirdPhotoPath());
        intent.putExtra(KEY_IS_EDIT, true);

        return intent;
    }

    /**
     * Each field is overwritten only when its extra is present, so a missing extra leaves the
     * field default in place.
     */
    private void parseIntent(Intent intent) {
        if (intent.hasExtra(KEY_BAGGAGE_TAG)) {
            baggageTag = intent.getStringExtra(KEY_BAGGAGE_TAG);
        }
        if (intent.hasExtra(KEY_BAGGAGE_SIZE)) {
            baggageSize = intent.getParcelableExtra(KEY_BAGGAGE_SIZE);
        }
        if (intent.hasExtra(KEY_BAGGAGE_TYPE)) {
            baggageType = intent.getParcelableExtra(KEY_BAGGAGE_TYPE);
        }
        if (intent.hasExtra(KEY_BAGGAGE_COLOR)) {
            baggageColor = intent.getParcelableExtra(KEY_BAGGAGE_COLOR);
        }
        if (intent.hasExtra(KEY_IS_EDIT)) {
            edit = intent.getBooleanExtra(KEY_IS_EDIT, false);
        }
        if (intent.hasExtra(KEY_FIRST_PHOTO_PATH)) {
            firstPhotoPath = intent.getStringExtra(KEY_FIRST_PHOTO_PATH);
        }
        if (intent.hasExtra(KEY_SECOND_PHOTO_PATH)) {
            secondPhotoPath = intent.getStringExtra(KEY_SECOND_PHOTO_PATH);
        }
        if (intent.hasExtra(KEY_THIRD_PHOTO_PATH)) {
            thirdPhotoPath = intent.getStringExtra(KEY_THIRD_PHOTO_PATH);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the dialog theme applies to the views that
        // layout inflates.
        setTheme(Config.getThemeDialog());
        setContentView(R.layout.activity_baggage_details);

        // Portrait is forced on smartphones at every API level except O, where no orientation is
        // requested.
        if (MainScreenActivity.smartphone && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // parseIntent must run first because the header text is formatted with baggageTag.
        parseIntent(getIntent());
        Utils.setHeader(findViewById(R.id.dialog_header), 0,
                String.format(getString(R.string.baggage_details), baggageTag));

        // Picks out the size, type and color dictionaries; any other dictionary type matches no
        // case and is ignored.
        for (ModelDictionary dictionary : CompanyData.getDictionaries()) {
            switch (dictionary.getType()) {
                case BAG_SIZE:
                    baggageSizeDictionary = dictionary;
                    break;
                case BAG_TYPE:
                    baggageTypeDictionary = dictionary;
                    break;
                case BAG_COLOR:
                    baggageColorDictionary = dictionary;
                    break;
            }
        }

        btClose = findViewById(R.id.bt_close);
        btSaveChanges = findViewById(R.id.save_changes);
        llBaggageSizeRow = findViewById(R.id.baggage_size_row);
        llBaggageTypeContainer = findViewById(R.id.baggage_type_container);
        llBaggageColorContainer = findViewById(R.id.baggage_color_container);
        llBaggagePhotosContainer = findViewById(R.id.baggage_photo_container);
        ivBaggagePhotoDivider = findViewById(R.id.baggage_photo_divider);
        ivBaggageTypeDivider = findViewById(R.id.baggage_type_divider);
        ivBaggageColorDivider = findViewById(R.id.baggage_color_divider);

        // This runs after parseIntent, so on recreation the saved selections and paths replace the
        // intent values. The tag and edit flag are not saved and come from the intent again.
        if (savedInstanceState != null) {
            baggageSize = savedInstanceState.getParcelable(KEY_BAGGAGE_SIZE);
            baggageType = savedInstanceState.getParcelable(KEY_BAGGAGE_TYPE);
            baggageColor = savedInstanceState.getParcelable(KEY_BAGGAGE_COLOR);
            firstPhotoPath = savedInstanceState.getString(KEY_FIRST_PHOTO_PATH);
            secondPhotoPath = savedInstanceState.getString(KEY_SECOND_PHOTO_PATH);
            thirdPhotoPath = savedInstanceState.getString(KEY_THIRD_PHOTO_PATH);
        }

        // prepareView must see the final selections and paths, since it marks selected items and
        // loads photos while building views. setAddPhotoButtonEnabled comes after it because
        // btAddPhoto is only assigned inside prepareView.
        prepareView();
        setAddPhotoButtonEnabled();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Holds the in-progress picks across recreation; onCreate reads them back under the same
        // keys.
        outState.putParcelable(KEY_BAGGAGE_SIZE, baggageSize);
        outState.putParcelable(KEY_BAGGAGE_TYPE, baggageType);
        outState.putParcelable(KEY_BAGGAGE_COLOR, baggageColor);
        outState.putString(KEY_FIRST_PHOTO_PATH, firstPhotoPath);
        outState.putString(KEY_SECOND_PHOTO_PATH, secondPhotoPath);
        outState.putString(KEY_THIRD_PHOTO_PATH, thirdPhotoPath);
        super.onSaveInstanceState(outState);
    }

    private void prepareView() {
        // Close and save share one handler, so dismissing with the close icon still returns
        // RESULT_OK with whatever was picked.
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultAndFinish();
            }
        });

        btSaveChanges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultAndFinish();
            }
        });

        // Usable width is the screen width minus the dialog's side paddings and 20dp. Example: a
        // 1080px screen, 48px paddings and density 3 give 1080 - 96 - 60 = 924px.
        int width;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        width = metrics.widthPixels;
        width -= getResources().getDimensionPixelSize(R.dimen.dialog_padding_left)
                + getResources().getDimensionPixelSize(R.dimen.dialog_padding_right);   // margins from dialog
        width -= Utils.convertDpToPixel(20, this);                                      // margins for button checked

        // Size tiles grow linearly from left to right: the first is two thirds of itemWidth and
        // each next one adds iterator. Example with 924px, 4 items and density 3: itemWidth 231
        // (below the 270px cap), start 154, iterator 38.5, margin 12px, so sizes are 130, 169, 207
        // and 246px.
        if (baggageSizeDictionary != null && !baggageSizeDictionary.getItems().isEmpty()) {
            int maxSize = Utils.convertDpToPixel(90, this);
            int itemsCount = baggageSizeDictionary.getItems().size();
            // width / itemsCount is integer division, so the remainder is dropped before the float
            // conversion.
            float itemWidth = width / itemsCount;
            itemWidth = itemWidth > maxSize ? maxSize : itemWidth;
            float startItemWidth = itemWidth * (2 / 3f);
            // With one item the start width equals itemWidth, so iterator is 0 and the single tile
            // is itemWidth minus both margins.
            startItemWidth = itemsCount == 1 ? itemWidth : startItemWidth;
            float iterator = (itemWidth - startItemWidth) / (itemsCount / 2f);
            // The margin is 2dp above six items and 4dp otherwise; twice the margin is taken off
            // each tile so tile plus margins still occupy the computed step.
            int margin = Utils.convertDpToPixel(itemsCount > 6 ? 2 : 4, this);
            for (int i = 0; i < itemsCount; i++) {
                final ModelDictionaryItem baggageSizeItem = baggageSizeDictionary.getItems().get(i);
                final FrameLayout baggageSizeItemView = (FrameLayout) getLayoutInflater().inflate(
                        R.layout.view_baggage_size_item, llBaggageSizeRow, false);
                int size = Math.round(startItemWidth + iterator * i - 2 * margin);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        size, size);
                params.setMargins(margin, margin, margin, margin);
                baggageSizeItemView.setLayoutParams(params);
                // Restores the highlight for the selection that came from the intent or saved
                // state.
                if (baggageSize != null && baggageSize.getItemId() != null
                        && baggageSize.getItemId().equals(baggageSizeItem.getItemId())) {
                    baggageSizeItemView.setSelected(true);
                }

                // Clicking a different item stores it, notifies the group, which clears every tile
                // including this one, and only then selects this tile; selecting before notifying
                // would be undone. Clicking the selected tile does nothing, so the user cannot
                // clear a choice.
                baggageSizeItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (baggageSize == null
                                || baggageSize.getItemId() == null
                                || !baggageSize.getItemId().equals(baggageSizeItem.getItemId())) {
                            baggageSize = baggageSizeItem;
                            baggageSizeObservable.notifyObservers();
                            baggageSizeItemView.setSelected(true);
                        }
                    }
                });

                llBaggageSizeRow.addView(baggageSizeItemView);

                // Each tile registers its own observer, so one notification resets the whole row.
                baggageSizeObservable.addObserver(new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        baggageSizeItemView.setSelected(false);
                    }
                });
            }
        }

        // Type grid: 4 columns on smartphones and 6 otherwise, capped at the item count, with rows
        // rounded up. Example: 7 items on a phone gives 4 columns and 1 + 1 = 2 rows; indices 4 to
        // 6 fill the second row and index 7 fails the index check.
        if (baggageTypeDictionary != null && !baggageTypeDictionary.getItems().isEmpty()) {
            int maxSize = Utils.convertDpToPixel(90, this);
            int itemsCount = baggageTypeDictionary.getItems().size();
            int columns = MainScreenActivity.smartphone ? 4 : 6;
            columns = columns > itemsCount ? itemsCount : columns;
            // All cells share one square size: width over columns, again integer division, capped
            // at 90dp, minus both horizontal margins.
            float itemWidth = width / columns;
            itemWidth = itemWidth > maxSize ? maxSize : itemWidth;
            int rows = itemsCount / columns + (itemsCount % columns == 0 ? 0 : 1);
            int margin = Utils.convertDpToPixel(4, this);
            int marginVertical = Utils.convertDpToPixel(2, this);
            for (int r = 0; r < rows; r++) {
                LinearLayout rowLayout = (LinearLayout) getLayoutInflater().inflate(
                        R.layout.view_baggage_type_row, llBaggageTypeContainer, false);
                for (int c = 0; c < columns; c++) {
                    int index = r * columns + c;
                    if (index < itemsCount) {
                        final ModelDictionaryItem baggageTypeItem = baggageTypeDictionary.getItems().get(index);
                        final FrameLayout baggageTypeItemView = (FrameLayout) getLayoutInflater().inflate(
                                R.layout.view_baggage_type_item, rowLayout, false);
                        int size = Math.round(itemWidth - 2 * margin);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                size, size);
                        params.setMargins(margin, marginVertical, margin, marginVertical);
                        baggageTypeItemView.setLayoutParams(params);
                        ImageView imageView = baggageTypeItemView.findViewById(R.id.item_image);
                        // The icon comes from BaggageType, looked up by the item's additional
                        // value.
                        imageView.setImageDrawable(
                                BaggageType.Companion.getByValue(baggageTypeItem.getAdditionalValue()).getImage(this));

                        if (baggageType != null && baggageType.getItemId() != null
                                && baggageType.getItemId().equals(baggageTypeItem.getItemId())) {
                            baggageTypeItemView.setSelected(true);
                        }

                        // Same selection order as the size tiles: store, notify the group, then
                        // select this tile.
                        baggageTypeItemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (baggageType == null
                                        || baggageType.getItemId() == null
                                        || !baggageType.getItemId().equals(baggageTypeItem.getItemId())) {
                                    baggageType = baggageTypeItem;
                                    baggageTypeObservable.notifyObservers();
                                    baggageTypeItemView.setSelected(true);
                                }
                            }
                        });

                        rowLayout.addView(baggageTypeItemView);

                        baggageTypeObservable.addObserver(new Observer() {
                            @Override
                            public void update(Observable o, Object arg) {
                                baggageTypeItemView.setSelected(false);
                            }
                        });
                    }
                }

                // Each row is added to the container only after its cells are filled.
                llBaggageTypeContainer.addView(rowLayout);
            }

            // The type divider appears only when the type picker was built.
            ivBaggageTypeDivider.setVisibility(View.VISIBLE);
        }

        // Color grid: 10 columns on smartphones and 15 otherwise, capped at the item count and at
        // 50dp per cell, with each swatch 1.5 times as tall as it is wide. Example: 924px, 12
        // colors, phone, density 3 gives 10 columns, itemWidth 92, margin 6px, swatches 80 by
        // 126px, and 2 rows.
        if (baggageColorDictionary != null && !baggageColorDictionary.getItems().isEmpty()) {
            int maxSize = Utils.convertDpToPixel(50, this);
            int itemsCount = baggageColorDictionary.getItems().size();
            int columns = MainScreenActivity.smartphone ? 10 : 15;
            columns = columns > itemsCount ? itemsCount : columns;
            float itemWidth = width / columns;
            itemWidth = itemWidth > maxSize ? maxSize : itemWidth;
            int rows = itemsCount / columns + (itemsCount % columns == 0 ? 0 : 1);
            int marginHorizontal = Utils.convertDpToPixel(2, this);      // 2dp margin
            for (int r = 0; r < rows; r++) {
                LinearLayout rowLayout = (LinearLayout) getLayoutInflater().inflate(
                        R.layout.view_baggage_color_row, llBaggageColorContainer, false);
                for (int c = 0; c < columns; c++) {
                    int index = r * columns + c;
                    if (index < itemsCount) {
                        final ModelDictionaryItem baggageColorItem = baggageColorDictionary.getItems().get(index);
                        final FrameLayout baggageColorItemView = (FrameLayout) getLayoutInflater().inflate(
                                R.layout.view_baggage_color_item, rowLayout, false);
                        int width2 = Math.round(itemWidth - 2 * marginHorizontal);
                        int height2 = Math.round(itemWidth * 1.5f - 2 * marginHorizontal);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                width2, height2);
                        params.setMargins(marginHorizontal, marginHorizontal, marginHorizontal, marginHorizontal);
                        baggageColorItemView.setLayoutParams(params);
                        View view = baggageColorItemView.findViewById(R.id.item_color);
                        // An item whose additional value is null, or that Color.parseColor
                        // rejects, gets no listener or observer and is not added. Its grid
                        // position is still used, so that row shows one swatch fewer.
                        if (baggageColorItem.getAdditionalValue() != null) {
                            try {
                                view.setBackgroundColor(
                                        Color.parseColor(baggageColorItem.getAdditionalValue()));
                            } catch (IllegalArgumentException e) {
                                Log.d(TAG, "Could not parse dictionary color: " + baggageColorItem.toString());
                                continue;
                            }
                            // Color selection is shown by swapping the border drawable instead of
                            // the selected state, so every path sets one of the two borders
                            // explicitly.
                            if (baggageColor != null && baggageColor.getItemId() != null
                                    && baggageColor.getItemId().equals(baggageColorItem.getItemId())) {
                                baggageColorItemView.setBackgroundResource(R.drawable.item_border_selected);
                            } else {
                                baggageColorItemView.setBackgroundResource(R.drawable.item_border_normal);
                            }

                            // Same order as the other pickers: store, notify so every swatch gets
                            // the normal border, then give this one the selected border.
                            baggageColorItemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (baggageColor == null
                                            || baggageColor.getItemId() == null
                                            || !baggageColor.getItemId().equals(baggageColorItem.getItemId())) {
                                        baggageColor = baggageColorItem;
                                        baggageColorObservable.notifyObservers();
                                        baggageColorItemView.setBackgroundResource(R.drawable.item_border_selected);
                                    }
                                }
                            });

                            rowLayout.addView(baggageColorItemView);

                            baggageColorObservable.addObserver(new Observer() {
                                @Override
                                public void update(Observable o, Object arg) {
                                    baggageColorItemView.setBackgroundResource(R.drawable.item_border_normal);
                                }
                            });
                        }
                    }
                }

                llBaggageColorContainer.addView(rowLayout);
            }

            ivBaggageColorDivider.setVisibility(View.VISIBLE);
        }

        // The photo section is built only when the device reports at least one camera. Otherwise
        // btAddPhoto and the photo views stay null, which setAddPhotoButtonEnabled checks for.
        if (Camera.getNumberOfCameras() > 0) {
            LinearLayout rowLayout = (LinearLayout) getLayoutInflater().inflate(
                    R.layout.view_baggage_photo_row, llBaggagePhotosContainer, true);
            btAddPhoto = findViewById(R.id.add_photo);
            ivFirstPhoto = rowLayout.findViewById(R.id.first_photo);
            ivSecondPhoto = rowLayout.findViewById(R.id.second_photo);
            ivThirdPhoto = rowLayout.findViewById(R.id.third_photo);

            // Fills the slots that already hold a path from the intent or saved state.
            if (!TextUtils.isEmpty(firstPhotoPath)) {
                ImageUtils.INSTANCE.loadImageToImageViewCenterCrop(getPhotoPath(firstPhotoPath), ivFirstPhoto);
            }
            if (!TextUtils.isEmpty(secondPhotoPath)) {
                ImageUtils.INSTANCE.loadImageToImageViewCenterCrop(getPhotoPath(secondPhotoPath), ivSecondPhoto);
            }
            if (!TextUtils.isEmpty(thirdPhotoPath)) {
                ImageUtils.INSTANCE.loadImageToImageViewCenterCrop(getPhotoPath(thirdPhotoPath), ivThirdPhoto);
            }

            // Tapping a filled slot opens its preview with the tag; taps on empty slots are
            // ignored.
            ivFirstPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(firstPhotoPath)) {
                        startActivity(PreviewPhotoActivity.getIntent(BaggageDetailsActivity.this,
                                getPhotoPath(firstPhotoPath), baggageTag));
                    }
                }
            });

            ivSecondPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(secondPhotoPath)) {
                        startActivity(PreviewPhotoActivity.getIntent(BaggageDetailsActivity.this,
                                getPhotoPath(secondPhotoPath), baggageTag));
                    }
                }
            });

            ivThirdPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(thirdPhotoPath)) {
                        startActivity(PreviewPhotoActivity.getIntent(BaggageDetailsActivity.this,
                                getPhotoPath(thirdPhotoPath), baggageTag));
                    }
                }
            });

            ivBaggagePhotoDivider.setVisibility(View.VISIBLE);

            // Opens the camera screen under request code 46, which onActivityResult matches, with
            // the timestamp extra set to false and the camera type set to 0.
            btAddPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BaggageDetailsActivity.this, ValetCameraActivity.class);
                    intent.putExtra("PARAMETER_INTENT_SHOW_TIMESTAMP", false);
                    intent.putExtra("PARAMETER_INTENT_CAMERA_TYPE", 0);
                    startActivityForResult(intent, 46);
                }
            });
        }
    }

    private String getPhotoPath(String photoPath) {
        if (photoPath.startsWith("http")) {
            return photoPath;
        } else {
            return "file://" + photoPath;
        }
    }

    /**
     * Index 1 to 3 picks the slot to reload. onActivityResult passes 0 when all slots are full,
     * and 0 matches no case, so nothing changes.
     */
    private void updatePhotoViews(int index) {
        switch (index) {
            case 1:
                if (!TextUtils.isEmpty(firstPhotoPath)) {
                    ImageUtils.INSTANCE.loadImageToImageViewCenterCrop(getPhotoPath(firstPhotoPath), ivFirstPhoto);
                }
                break;
            case 2:
                if (!TextUtils.isEmpty(secondPhotoPath)) {
                    ImageUtils.INSTANCE.loadImageToImageViewCenterCrop(getPhotoPath(secondPhotoPath), ivSecondPhoto);
                }
                break;
            case 3:
                if (!TextUtils.isEmpty(thirdPhotoPath)) {
                    ImageUtils.INSTANCE.loadImageToImageViewCenterCrop(getPhotoPath(thirdPhotoPath), ivThirdPhoto);
                }
                break;
        }
    }

    /**
     * Packs the tag, all three selections (null when unpicked), the three photo paths and the edit
     * flag; the result code is RESULT_OK even if nothing was chosen.
     */
    private void setResultAndFinish() {
        Intent intent = new Intent();
        intent.putExtra(KEY_BAGGAGE_TAG, baggageTag);
        intent.putExtra(KEY_BAGGAGE_SIZE, baggageSize);
        intent.putExtra(KEY_BAGGAGE_TYPE, baggageType);
        intent.putExtra(KEY_BAGGAGE_COLOR, baggageColor);
        intent.putExtra(KEY_FIRST_PHOTO_PATH, firstPhotoPath);
        intent.putExtra(KEY_SECOND_PHOTO_PATH, secondPhotoPath);
        intent.putExtra(KEY_THIRD_PHOTO_PATH, thirdPhotoPath);
        intent.putExtra(KEY_IS_EDIT, edit);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only camera results under request 46 that carry data are handled. The new path goes into
        // the first empty slot in order 1, 2, 3; when all three are full the photo is dropped and
        // index stays 0.
        if (resultCode == RESULT_OK && requestCode == 46 && data != null) {
            String photoPath = data.getStringExtra("RESULT_INTENT_FILEPATH");
            int index = 0;
            if (TextUtils.isEmpty(firstPhotoPath)) {
                index = 1;
                firstPhotoPath = photoPath;
            } else if (TextUtils.isEmpty(secondPhotoPath)) {
                index = 2;
                secondPhotoPath = photoPath;
            } else if (TextUtils.isEmpty(thirdPhotoPath)) {
                index = 3;
                thirdPhotoPath = photoPath;
            }
            updatePhotoViews(index);

            // Refreshed after every added photo so the button turns off once the third slot is
            // filled.
            setAddPhotoButtonEnabled();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setAddPhotoButtonEnabled() {
        // The button only exists when the device has a camera
        if (btAddPhoto == null) {
            return;
        }
        // Only the third slot is checked. Photos added here fill the slots in order, so a filled
        // third slot means all three are in use.
        if (TextUtils.isEmpty(thirdPhotoPath)) {
            btAddPhoto.setEnabled(true);
        } else {
            btAddPhoto.setEnabled(false);
        }
    }

    /**
     * java.util.Observable only delivers notifyObservers() when its changed flag is set, and
     * setChanged() is protected and cleared after each delivery. Setting the flag inside
     * notifyObservers() lets the click handlers call a bare notifyObservers(), and every call
     * reaches all registered observers.
     */
    private class SimpleObservable extends Observable {
        /**
         * Any caller of hasChanged gets true, independent of the flag that setChanged manages.
         */
        @Override
        public boolean hasChanged() {
            return true;
        }

        @Override
        public void notifyObservers() {
            // Each observer only resets its own view, so the order in which Observable calls them
            // does not affect the result.
            setChanged();
            super.notifyObservers();
        }
    }
}

/*
 * Callers build a ServiceChoosePriceIntent carrying a list of price items. onCreate reads that
 * list back and adds one horizontal row per non-null item, made of a fixed-width price button and,
 * only when some item has a name, a name label. Tapping a button passes that item's raw value to
 * setResultAndFinish. The close icon finishes without setting a result, so the caller receives the
 * default cancelled result.
 */
package k2m.koli.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import k2m.koli.MainFragmentActivity;
import k2m.koli.R;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.utils.Config;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.Utils;

/**
 * Dialog Activity, which shows up list of buttons with prices, containing in Intent
 * Activity finishes with code RESULT_OK and Intent with one extra: KEY_EXTRA_PRICE
 */
public class ServiceChoosePrice extends MainFragmentActivity {

    private static final String TAG = ServiceChoosePrice.class.getSimpleName();
    /**
     * Holds the chosen price as an Integer, the unformatted value of the tapped item.
     */
    public static final String KEY_EXTRA_PRICE = "KEY_EXTRA_PRICE";
    public ImageView btClose;

    /**
     * An Intent that fixes the target activity and defines the extras; its static getters read
     * from any Intent, including the one received in onCreate.
     */
    public static class ServiceChoosePriceIntent extends Intent {
        private static final String KEY_EXTRA_LIST_PRICES = "KEY_EXTRA_LIST_PRICES";
        private static final String KEY_EXTRA_CAR_ID = "KEY_EXTRA_CAR_ID";

        /**
         * A null list produces a dialog with no price rows.
         */
        public ServiceChoosePriceIntent(Context context, @Nullable ArrayList<ModelAdditionalService.PriceItem> listPrices){
            super(context, ServiceChoosePrice.class);
            putExtra(KEY_EXTRA_LIST_PRICES, listPrices);
        }
        /**
         * Returns null when the intent carries no car id extra.
         */
        public static String getCarId(Intent intent){
            return intent.getStringExtra(KEY_EXTRA_CAR_ID);
        }
        @Nullable
        public static ArrayList<ModelAdditionalService.PriceItem> getListPrices(Intent intent){
            return intent.getParcelableArrayListExtra(KEY_EXTRA_LIST_PRICES);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated layout uses the dialog theme.
        setTheme(Config.getThemeDialog());
        // Window features have to be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.service_choose_price);

        LinearLayout llPrices = findViewById(R.id.llPrices);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        Utils.textViewGradient(tvTitle);
        ArrayList<ModelAdditionalService.PriceItem> prices = ServiceChoosePriceIntent.getListPrices(getIntent());
        if(prices != null) {
            // Name column is shown only when at least one price has a name
            boolean hasNames = false;
            // Stops at the first non-empty name; e.g. names [null, "Small"] give true, while all
            // null or "" give false.
            for(ModelAdditionalService.PriceItem item: prices){
                if(!TextUtils.isEmpty(item.getName())) {
                    hasNames = true;
                    break;
                }
            }
            for (final ModelAdditionalService.PriceItem price : prices) {
                if (price != null) {
                    LinearLayout ll = new LinearLayout(this);
                    ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    TextView tvName = new TextView(this);
                    Button btn = new Button(this, null, R.attr.Button_Custom);
                    btn.setTextSize(17);
                    // One params object is shared by the label and the button: 100dp wide with a
                    // 10-pixel top margin.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            Utils.convertDpToPixel(100, this),
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    layoutParams.setMargins(0, 10, 0, 0);
                    tvName.setLayoutParams(layoutParams);
                    btn.setLayoutParams(layoutParams);
                    // When names are shown, an unnamed item still gets a blank label of the same
                    // width, so its button lines up with the others.
                    if(price.getName() != null){
                        tvName.setText(price.getName());
                    }
                    tvName.setGravity(Gravity.LEFT);
                    // The button shows the formatted price, but a tap returns the raw value.
                    btn.setText(PriceUtils.INSTANCE.priceToDisplay(price.getValue()));
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setResultAndFinish(price.getValue());
                        }
                    });
                    if(hasNames)
                    ll.addView(tvName);
                    ll.addView(btn);
                    llPrices.addView(ll);
                }
            }
        }

        btClose = (ImageView) findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Packs the price into a fresh result Intent and closes the activity with RESULT_OK.
     */
    private void setResultAndFinish(Integer price){
        Intent returnIntent = new Intent();
        returnIntent.putExtra(KEY_EXTRA_PRICE, price);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}

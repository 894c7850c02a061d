/*
 * Search screen for finding list entries and selecting them for one combined payment. A shared
 * adapter holds the rows, their selection state and the payment total, while the activity wires up
 * the search box, two sort buttons and a select-all checkbox. After each search, sort, selection
 * or select-all change, it rewrites the count and total labels from the adapter. The flag
 * listenerActive separates user taps on the checkbox from changes the code makes to it.
 */
package k2m.koli;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import k2m.koli.utils.BulkPaymentSearchAdapter;
import k2m.koli.utils.Config;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.Utils;

public class BulkPaymentSearchActivity extends MainFragmentActivity
        implements BulkPaymentSearchAdapter.OnCarSelectedCallback {
    /**
     * Static so that search results and selections survive when the activity is recreated. It is
     * cleared on a fresh launch in onCreate and in close.
     */
    private static BulkPaymentSearchAdapter adapter;
    /**
     * Holds the hashCode of the key last passed to adapter.sort. It starts at 0, so the first
     * press of either sort button sorts ascending.
     */
    private int activeSortHash;

    private Button btLastNameSort;
    private Button btRoomSort;
    private ListView lvSearch;
    private EditText etSearch;
    private ImageButton btSearch;
    private TextView tvTotalCars;
    private TextView tvTotalPayment;
    private CheckBox cbSelectAll;
    /**
     * Set to false while the code itself checks or unchecks cbSelectAll, so the listener skips
     * setAllSelected and leaves individual row choices alone.
     */
    private boolean listenerActive = true;

    private String blockCharacterSet = "_,;~#^|$%&*!";
    private InputFilter filter = new InputFilter() {
        // Drops inserted text only when the whole of it occurs within blockCharacterSet, as a
        // typed "#" does, by returning "". Returning null accepts the input unchanged.
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source != null && blockCharacterSet.contains("" + source)) {
                return "";
            }
            return null;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Config.getTheme());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bulk_payment_search);

        // Portrait is locked only on smartphones, and not on API level O.
        if (MainScreenActivity.smartphone) {
            if (android.os.Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // A fresh launch discards any adapter left from an earlier session. On recreation the
        // saved adapter is kept.
        if (savedInstanceState == null) adapter = null;

        if (Config.getTheme() == R.style.Theme_Dark) {
            Utils.textViewGradient((TextView) findViewById(R.id.tvSearch));
        }


        // Find views
        btLastNameSort = (Button) findViewById(R.id.btSortLastName);
        btRoomSort = (Button) findViewById(R.id.btSortRoom);
        lvSearch = (ListView) findViewById(R.id.lvSearch);
        etSearch = (EditText) findViewById(R.id.etSearch);
        btSearch = (ImageButton) findViewById(R.id.btSearch);
        tvTotalCars = (TextView) findViewById(R.id.tvTotalCars);
        tvTotalPayment = (TextView) findViewById(R.id.tvTotalPayment);
        cbSelectAll = (CheckBox) findViewById(R.id.cbSelectAll);

        // Adapter to show data in the List View.
        if (adapter == null) {
            adapter = new BulkPaymentSearchAdapter(this, this);
            etSearch.requestFocus();
        } else {
            // A reused adapter still holds the previous instance as its callback, so it is rebound
            // here to reach this activity's views.
            adapter.setCallback(this);
        }

        // Listener for the search button.
        btSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty query does nothing and keeps the current results.
                if (etSearch.getText().length() == 0) return;
                // Gets rid of the keyboard for the search
                View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }

                // Applies search filters
                listenerActive = false;
                cbSelectAll.setChecked(false);
                listenerActive = true;
                adapter.setApplySearch(etSearch.getText().toString());

                // Shown as selected over listed, for example "2/5".
                tvTotalCars.setText(adapter.getSelectedCount() + "/" + adapter.getCount());
                tvTotalPayment.setText(PriceUtils.INSTANCE.priceToDisplay(adapter.getTotalPayment()));

                etSearch.clearFocus();
            }
        });

        // Adds the adapter to the list view.
        lvSearch.setAdapter(adapter);
        // AllCaps runs first, so the block filter sees the uppercased text.
        etSearch.setFilters(new InputFilter[]{new InputFilter.AllCaps(), filter});

        // On recreation these labels show the restored adapter's state, not zeros.
        tvTotalCars.setText(adapter.getSelectedCount() + "/" + adapter.getCount());
        tvTotalPayment.setText(PriceUtils.INSTANCE.priceToDisplay(adapter.getTotalPayment()));

        cbSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only a user tap gets here with the flag set, and it selects or deselects every
                // row.
                if (listenerActive) {
                    adapter.setAllSelected(b);
                    tvTotalCars.setText(adapter.getSelectedCount() + "/" + adapter.getCount());
                    tvTotalPayment.setText(PriceUtils.INSTANCE.priceToDisplay(adapter.getTotalPayment()));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted to the view's queue so it runs after resume, hiding any keyboard that the focus
        // request in onCreate may have opened.
        etSearch.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                etSearch.clearFocus();
            }
        });
    }


    /**
     * Click handler named in the layout; the button's tag picks the key. Both labels are reset,
     * then only the pressed one gets a direction. Pressing the same button toggles between
     * ascending and descending: last name three times gives ASC, DES, ASC. Switching keys always
     * starts ascending.
     */
    public void sort(View view) {
        btLastNameSort.setText(getString(R.string.sort_last_name));
        btRoomSort.setText(getString(R.string.sort_room_number));

        String tag = ((Button) view).getTag().toString();
        if (tag.equals("LAST_NAME")) {
            if (activeSortHash == BulkPaymentSearchAdapter.SORT_LAST_NAME_ASC.hashCode()) {
                adapter.sort(BulkPaymentSearchAdapter.SORT_LAST_NAME_DES);
                activeSortHash = BulkPaymentSearchAdapter.SORT_LAST_NAME_DES.hashCode();
                btLastNameSort.setText(getString(R.string.sort_last_name_des));
            } else {
                adapter.sort(BulkPaymentSearchAdapter.SORT_LAST_NAME_ASC);
                activeSortHash = BulkPaymentSearchAdapter.SORT_LAST_NAME_ASC.hashCode();
                btLastNameSort.setText(getString(R.string.sort_last_name_asc));
            }
        } else if (tag.equals("ROOM_NUMBER")) {
            if (activeSortHash == BulkPaymentSearchAdapter.SORT_ROOM_NUMBER_ASC.hashCode()) {
                adapter.sort(BulkPaymentSearchAdapter.SORT_ROOM_NUMBER_DES);
                activeSortHash = BulkPaymentSearchAdapter.SORT_ROOM_NUMBER_DES.hashCode();
                btRoomSort.setText(getString(R.string.sort_room_number_des));
            } else {
                adapter.sort(BulkPaymentSearchAdapter.SORT_ROOM_NUMBER_ASC);
                activeSortHash = BulkPaymentSearchAdapter.SORT_ROOM_NUMBER_ASC.hashCode();
                btRoomSort.setText(getString(R.string.sort_room_number_asc));
            }
        }
        // Redraws the visible rows in their new order.
        lvSearch.invalidateViews();
    }

    /**
     * Dropping the static adapter means the next launch builds a fresh one with no leftover search
     * or selections.
     */
    public void close(View view) {
        adapter = null;
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        finish();
    }

    @Override
    public void onCarSelected(boolean allSelected) {
        int selectedCount = adapter.getSelectedCount();
        int totalCount =  adapter.getCount();
        tvTotalCars.setText(selectedCount+ "/" + totalCount );
        tvTotalPayment.setText(PriceUtils.INSTANCE.priceToDisplay(adapter.getTotalPayment()));

        listenerActive = false;
        if(selectedCount == totalCount){
            cbSelectAll.setChecked(true);
        } else {
            cbSelectAll.setChecked(false);
        }
        listenerActive = true;
    }
}

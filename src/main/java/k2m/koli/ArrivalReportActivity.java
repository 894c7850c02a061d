/*
 * Shows the car arrival report as a list in a dialog-themed screen. onCreate applies the theme and
 * window settings, locks orientation where needed and restores any saved selected date.
 * prepareView then loads the cars from CompanyData and builds the adapter with that date. Tapping
 * a row opens a car detail dialog for that car's id. On save, the adapter's current selected date
 * is written back, so it survives the activity being recreated.
 */
package k2m.koli;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import k2m.koli.dialog.CarInfoDialogFragment;
import k2m.koli.utils.ArrivalReportAdapter;
import k2m.koli.utils.Config;
import k2m.koli.utils.OnItemClickListener;
import k2m.koli.utils.Utils;

/**
 * Class for showing the car arrival report
 *
 */
public class ArrivalReportActivity extends MainFragmentActivity {

    private static final String TAG = ArrivalReportActivity.class.getSimpleName();
    /**
     * Bundle key for the adapter's selected date; it is only written when a date exists, so a
     * missing key restores selectedDate as null.
     */
    private static final String KEY_SELECTED_DATE = "KeySelectedDate$ArrivalReportActivity";

    private ImageView btClose;
    private RecyclerView rvArrivalReport;
    private String selectedDate;
    /**
     * Replaced in prepareView by the CompanyData list, so this initial empty list is never the one
     * shown.
     */
    private ArrayList<CarData> cars = new ArrayList<>();
    private ArrivalReportAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView, so the inflated layout picks up the dialog
        // theme.
        this.setTheme(Config.getThemeDialog());
        // Android requires requestWindowFeature before content is added, so this must stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_arrival_report);

        // lock orientation to portrait on smartphones, but don't lock it on android 8
        if (MainScreenActivity.smartphone && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // set gradient texts if need
        if (Config.getTheme() == R.style.Theme_Dark) {
            Utils.textViewGradient((TextView) this.findViewById(R.id.arrival_report_title));
        }

        // get params
        selectedDate = savedInstanceState != null && savedInstanceState.containsKey(KEY_SELECTED_DATE) ? savedInstanceState.getString(KEY_SELECTED_DATE) : null;

        // set UI references
        btClose = (ImageView) findViewById(R.id.bt_close);
        rvArrivalReport = (RecyclerView) findViewById(R.id.arrival_report_recycler_view);

        // prepare Activity view
        prepareView();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Reads from the adapter rather than the field, because the field only holds the value
        // restored at creation; adapter is non-null here since onCreate always builds it.
        String selectedDate = adapter.getSelectedDate();
        // A null date is skipped, so after recreation containsKey fails and the adapter starts
        // with no selected date.
        if (selectedDate != null) {
            outState.putString(KEY_SELECTED_DATE, selectedDate);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Prepare Activity view
     */
    private void prepareView() {

        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // get cars
        cars = CompanyData.getCarsForArrivalReport();

        prepareAdapterView();
    }

    /**
     * Prepare adapter for RecyclerView
     */
    private void prepareAdapterView() {
        // The adapter gets the cars list and the restored date, which may be null; row clicks come
        // back through notifyItemClicked.
        adapter = new ArrivalReportAdapter(cars, selectedDate, new OnItemClickListener<CarData>() {
            @Override
            public void notifyItemClicked(CarData selectedItem) {
                // show car details
                Bundle bundle = new Bundle();
                bundle.putString("INTENT_EXTRA_CAR_ID", selectedItem.getId());
                CarInfoDialogFragment carInfoFragment = new CarInfoDialogFragment();
                carInfoFragment.setArguments(bundle);
                // Shown with the dialog's TAG so the fragment manager can find it by that tag.
                carInfoFragment.show(getSupportFragmentManager(), CarInfoDialogFragment.TAG);
            }
        });
        rvArrivalReport.setAdapter(adapter);
        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // A RecyclerView displays nothing until it has both an adapter and a layout manager.
        rvArrivalReport.setLayoutManager(layoutManager);
    }

}

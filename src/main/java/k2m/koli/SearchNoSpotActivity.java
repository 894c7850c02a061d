/*
 * Lists the cars that CompanyData reports as missing a parking spot, optionally with a plate
 * column, and lets the user edit, sort and save them. onCreate builds the field list, loads or
 * keeps the static car list, resets the adapter's static focus state only on reload, and opens
 * sorted by ticket ascending. Sort buttons toggle direction through activeSortHash. On leaving,
 * changed cars trigger a confirmation dialog. Saving writes a field record and an offline
 * SAVE_CAR_FIELDS request for each changed car.
 */
package k2m.koli;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.ModelOfflineRequest;
import k2m.koli.model.ModelSaveCarFields;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.model.enums.MissingInfoType;
import k2m.koli.utils.Config;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.SearchNoSpotAdapter;
import k2m.koli.utils.Utils;

public class SearchNoSpotActivity extends MainFragmentActivity implements CustomDialogFragment.CustomDialogFragmentCallback {
    public static final String TAG = SearchNoSpotActivity.class.getSimpleName();

    private Button btSortTicket;
    private Button btSortPlate;
    private Button btSortSpot;

    private ListView lvCarList;

    private SearchNoSpotAdapter searchNoSpotAdapter;

    /**
     * Static, so edits survive activity recreation. It is refilled on a fresh start or when it
     * was lost with the process.
     */
    private static ArrayList<CarData> carList;

    /**
     * Hash of the last applied sort key. It is compared with a column's ASC key to decide whether
     * the next tap on that column sorts descending.
     */
    private int activeSortHash;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Config.getTheme());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_no_spot_activity);

        if (MainScreenActivity.smartphone) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        if (Config.getTheme() == R.style.Theme_Dark) {
        	Utils.textViewGradient((TextView)findViewById(R.id.tvSearchCaption));
        }

        btSortTicket = (Button) findViewById(R.id.btSortTicket);
        btSortPlate = (Button) findViewById(R.id.btSortCarPlate);
        btSortSpot = (Button) findViewById(R.id.btSortSpot);

        lvCarList = (ListView) findViewById(R.id.lvSearch);

        ArrayList<MissingInfoType> visibleFields = new ArrayList<MissingInfoType>();

        // A configured plate item both shows the plate sort button and adds the plate column
        // below.
        ArrivalOrderItem plateItem = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.PLATE);
        visibleFields.add(MissingInfoType.SPOT);
        // At this point visibleFields holds only SPOT. The car query therefore looks at a missing
        // spot alone, while CAR_PLATE, added afterwards, reaches only the adapter.
        boolean reload = savedInstanceState == null || carList == null;
        if (reload) {
        	 carList = CompanyData.getCarsWithMissingInfo(visibleFields);
        }
        // Without a configured plate the plate sort button is hidden, so sort() never gets the
        // CAR_PLATE tag.
        if (plateItem != null) {
        } else {
            btSortPlate.setVisibility(View.GONE);
        }

        if (plateItem != null) {
            visibleFields.add(MissingInfoType.CAR_PLATE);
        }

        searchNoSpotAdapter = new SearchNoSpotAdapter(SearchNoSpotActivity.this, carList, visibleFields);
        // Resets the static focus state whenever the list is reloaded.
        if (reload) {
            SearchNoSpotAdapter.focusedPosition = -1;
            SearchNoSpotAdapter.focusedType = null;
            searchNoSpotAdapter.clearPositionsChanged();
        }

        lvCarList.setAdapter(searchNoSpotAdapter);

        // The descending seed makes the sort() call below sort ticket ascending.
        activeSortHash = SearchNoSpotAdapter.SORT_TICKET_NO_DES.hashCode();
        sort(btSortTicket);

        Button btAccept = (Button) findViewById(R.id.btAccept);
        btAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAndSend();
            }
        });
    }


    /**
     * Every label is reset before the tapped column gets its direction text. Repeated taps on one
     * column alternate ascending and descending, starting with descending after the opening ticket
     * sort.
     */
    public void sort(View v) {
        btSortTicket.setText(getString(R.string.sort_ticket));
        btSortPlate.setText(getString(R.string.sort_car_plate));
        btSortSpot.setText(getString(R.string.sort_spot));

        String tag = ((Button) v).getTag().toString();

        if (tag.equals("TICKET")) {
            if (activeSortHash == SearchNoSpotAdapter.SORT_TICKET_NO_ASC.hashCode()) {
                searchNoSpotAdapter.sort(SearchNoSpotAdapter.SORT_TICKET_NO_DES);
                activeSortHash = SearchNoSpotAdapter.SORT_TICKET_NO_DES.hashCode();
                btSortTicket.setText(getString(R.string.sort_ticket_des));
            } else {
                searchNoSpotAdapter.sort(SearchNoSpotAdapter.SORT_TICKET_NO_ASC);
                activeSortHash = SearchNoSpotAdapter.SORT_TICKET_NO_ASC.hashCode();
                btSortTicket.setText(getString(R.string.sort_ticket_asc));
            }
        } else if (tag.equals("CAR_PLATE")) {
            if (activeSortHash == SearchNoSpotAdapter.SORT_CAR_PLATE_ASC.hashCode()) {
                searchNoSpotAdapter.sort(SearchNoSpotAdapter.SORT_CAR_PLATE_DES);
                activeSortHash = SearchNoSpotAdapter.SORT_CAR_PLATE_DES.hashCode();
                btSortPlate.setText(getString(R.string.sort_car_plate_des));
            } else {
                searchNoSpotAdapter.sort(SearchNoSpotAdapter.SORT_CAR_PLATE_ASC);
                activeSortHash = SearchNoSpotAdapter.SORT_CAR_PLATE_ASC.hashCode();
                btSortPlate.setText(getString(R.string.sort_car_plate_asc));
            }
        } else if (tag.equals("SPOT")) {
            if (activeSortHash == SearchNoSpotAdapter.SORT_SPOT_ASC.hashCode()) {
                searchNoSpotAdapter.sort(SearchNoSpotAdapter.SORT_SPOT_DES);
                activeSortHash = SearchNoSpotAdapter.SORT_SPOT_DES.hashCode();
                btSortSpot.setText(getString(R.string.sort_spot_des));
            } else {
                searchNoSpotAdapter.sort(SearchNoSpotAdapter.SORT_SPOT_ASC);
                activeSortHash = SearchNoSpotAdapter.SORT_SPOT_ASC.hashCode();
                btSortSpot.setText(getString(R.string.sort_spot_asc));
            }
        }
        lvCarList.invalidateViews();
    }


    /**
     * The view argument is unused, so onBackPressed passes null. With no changed cars the changes
     * are cleared and the screen closes; otherwise the dialog decides.
     */
    public void close(View v) {
        ArrayList<CarData> changedCarsData = searchNoSpotAdapter.getCarsToSend();

        boolean withoutUpdateChanged = true;
        if (changedCarsData == null || changedCarsData.size() == 0) {
            withoutUpdateChanged = false;
        }

        if (!withoutUpdateChanged) {
            searchNoSpotAdapter.clearCarsChangedData();
            close();
            return;
        }

        // This activity is the dialog callback, so the answer comes back in onYesClicked or
        // onNoClicked.
        CustomDialogFragment customDialogFragment = new CustomDialogFragment(3, getString(R.string.search_incomplete),
                getString(R.string.search_incomplete_popup_message), getString(R.string.yes), getString(R.string.no), SearchNoSpotActivity.this, 0);
        customDialogFragment.show(getSupportFragmentManager(), "ARE_YOU_SURE");
    }


    private void close() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        SearchNoSpotActivity.this.finish();
    }

    /**
     * Unlike the incomplete-data screen, each changed car gets its own field record and its own
     * offline request. An empty change list writes nothing and only closes.
     */
    public void closeAndSend() {
        ArrayList<CarData> cList = searchNoSpotAdapter.getCarsToSend();
        if (cList.size() > 0) {
            for (CarData carData : cList) {
                // Only non-empty values are added, so a null or empty plate or spot is left out.
                // Example: plate "" and spot "B12" save just the spot field.
                ModelSaveCarFields modelSave = new ModelSaveCarFields(carData.getId());
                if (!TextUtils.isEmpty(carData.getPlate())) modelSave.addField("plate", carData.getPlate());
                if (!TextUtils.isEmpty(carData.getSpot()))  modelSave.addField("spot", carData.getSpot());

                DatabaseHelper.getInstance(this).saveModelSaveCarFields(modelSave);
                // The id is read from the model after the save call and links the offline request
                // to the saved fields.
                int dbId = modelSave.getDbId();

                ModelOfflineRequest modelOfflineRequest = new ModelOfflineRequest();
                modelOfflineRequest.setRequestId(dbId);
                // The car id must parse as a long, or Long.parseLong throws NumberFormatException
                // and later cars are not saved.
                modelOfflineRequest.setCarId(Long.parseLong(carData.getId()));
                modelOfflineRequest.setCarGuid(carData.getGuid());
                modelOfflineRequest.setRequestType(ModelOfflineRequest.RequestType.SAVE_CAR_FIELDS);
                DatabaseHelper.getInstance(this).saveOfflineRequest(modelOfflineRequest);
            }
        }


        close();
    }


    /**
     * Confirming saves and closes.
     */
    @Override
    public void onYesClicked() {
        closeAndSend();
    }

    /**
     * No action for the dialog's third button.
     */
    @Override
    public void on3rdClicked() {
    }

    /**
     * Declining clears the adapter's change record so nothing is queued, then closes.
     */
    @Override
    public void onNoClicked() {
        searchNoSpotAdapter.clearCarsChangedData();
        SearchNoSpotActivity.this.close();
    }
    
    /**
     * Back takes the same confirmation path as the close button.
     */
    @Override
    public void onBackPressed() {
    	close(null);
    }

    @Override
    public void onClose() {
    }
}

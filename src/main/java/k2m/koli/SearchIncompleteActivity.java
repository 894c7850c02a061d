/*
 * Lists the cars that CompanyData reports as missing a last name or room number, lets the user
 * fill them in and sort the list, and writes the edits to the local database under a single queued
 * offline request. onCreate picks the visible fields from the company's arrival-order items, loads
 * or keeps the static car list, resets the adapter's static focus state only on reload, and sorts
 * by ticket. Sort buttons flip between ascending and descending through activeSortHash. Back and
 * close ask for confirmation when the adapter has changed cars; Yes and the accept button go
 * through closeAndSend, No drops the changes.
 */
package k2m.koli;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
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
import k2m.koli.model.ModelSaveNonFunctionalCarFields;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.model.enums.MissingInfoType;
import k2m.koli.utils.Config;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.SearchIncompleteAdapter;
import k2m.koli.utils.Utils;

public class SearchIncompleteActivity extends MainFragmentActivity implements CustomDialogFragment.CustomDialogFragmentCallback {
    public static final String TAG = SearchIncompleteActivity.class.getSimpleName();


    private Button btSortTicket;
    private Button btSortLastName;
    private Button btSortRoomNumber;

    private ListView lvCarList;

    private SearchIncompleteAdapter searchIncompleteAdapter;

    /**
     * Static, so the list and any edits in it outlive activity recreation. It is reloaded on
     * a fresh start (savedInstanceState == null) or when it was lost with the process.
     */
    private static ArrayList<CarData> carList;

    /**
     * Hash of the sort key last applied. sort() compares it with the column's ASC key to decide
     * whether a tap flips to descending, so any other value makes the next tap sort ascending.
     */
    private int activeSortHash;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Config.getTheme());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_incomplete_activity);

        if (MainScreenActivity.smartphone) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        if (Config.getTheme() == R.style.Theme_Dark) {
        	Utils.textViewGradient((TextView)findViewById(R.id.tvSearchCaption));
        }

        btSortTicket = (Button) findViewById(R.id.btSortTicket);
        btSortLastName = (Button) findViewById(R.id.btSortLastName);
        btSortRoomNumber = (Button) findViewById(R.id.btSortRoom);


        lvCarList = (ListView) findViewById(R.id.lvSearch);

        // Only field types whose arrival-order item is configured are added. The same list drives
        // the car query, the adapter's columns and, through the null checks below, the sort
        // buttons.
        ArrayList<MissingInfoType> visibleFields = new ArrayList<MissingInfoType>();

        ArrivalOrderItem lastNameItem = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.LAST_NAME);
        if (lastNameItem != null) {
            visibleFields.add(MissingInfoType.LAST_NAME);
        }

        ArrivalOrderItem roomNumberItem = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.ROOM_NUMBER);
        if (roomNumberItem != null) {
            visibleFields.add(MissingInfoType.ROOM_NUMBER);
        }


        // pobieramy liste z companydata
        boolean reload = savedInstanceState == null || carList == null;
        if(reload){
        	carList = CompanyData.getCarsWithMissingInfoFoHotelCars(visibleFields);
        }




        // An unconfigured last name hides its sort button, so sort() only gets the LAST_NAME tag
        // when that column exists.
        if (lastNameItem != null) {
        } else {
            btSortLastName.setVisibility(View.GONE);
        }


        if (roomNumberItem != null) {
        } else {
            btSortRoomNumber.setVisibility(View.GONE);
        }

        searchIncompleteAdapter = new SearchIncompleteAdapter(SearchIncompleteActivity.this, carList, visibleFields);
        // The focus state is static on the adapter. It is reset whenever the list is reloaded, so
        // after recreation with the list kept the focused row and changed positions are kept.
        if (reload) {
            SearchIncompleteAdapter.focusedPosition = -1;
            SearchIncompleteAdapter.focusedType = null;
            searchIncompleteAdapter.clearPositionsChanged();
        }

        lvCarList.setAdapter(searchIncompleteAdapter);

        // Seeding with the descending ticket key makes the sort() call below take its else branch.
        // The screen therefore opens sorted by ticket ascending, and this also happens after
        // recreation, whatever order was shown before.
        activeSortHash = SearchIncompleteAdapter.SORT_TICKET_NO_DES.hashCode();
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
     * Handles the sort buttons and the initial sort from onCreate. All three labels are reset
     * first, so only the tapped button shows a direction. Example: fresh screen is ticket
     * ascending; one tap on ticket gives descending, a second gives ascending again. A tap on last
     * name while ticket is active sorts last name ascending.
     */
    public void sort(View v) {
        btSortTicket.setText(getString(R.string.sort_ticket));
        btSortLastName.setText(getString(R.string.sort_last_name));
        btSortRoomNumber.setText(getString(R.string.sort_room_number));

        String tag = ((Button) v).getTag().toString();

        if (tag.equals("TICKET")) {
            if (activeSortHash == SearchIncompleteAdapter.SORT_TICKET_NO_ASC.hashCode()) {
                searchIncompleteAdapter.sort(SearchIncompleteAdapter.SORT_TICKET_NO_DES);
                activeSortHash = SearchIncompleteAdapter.SORT_TICKET_NO_DES.hashCode();
                btSortTicket.setText(getString(R.string.sort_ticket_des));
            } else {
                searchIncompleteAdapter.sort(SearchIncompleteAdapter.SORT_TICKET_NO_ASC);
                activeSortHash = SearchIncompleteAdapter.SORT_TICKET_NO_ASC.hashCode();
                btSortTicket.setText(getString(R.string.sort_ticket_asc));
            }
        } else if (tag.equals("LAST_NAME")) {
            if (activeSortHash == SearchIncompleteAdapter.SORT_LAST_NAME_ASC.hashCode()) {
                searchIncompleteAdapter.sort(SearchIncompleteAdapter.SORT_LAST_NAME_DES);
                activeSortHash = SearchIncompleteAdapter.SORT_LAST_NAME_DES.hashCode();
                btSortLastName.setText(getString(R.string.sort_last_name_des));
            } else {
                searchIncompleteAdapter.sort(SearchIncompleteAdapter.SORT_LAST_NAME_ASC);
                activeSortHash = SearchIncompleteAdapter.SORT_LAST_NAME_ASC.hashCode();
                btSortLastName.setText(getString(R.string.sort_last_name_asc));
            }
        } else if (tag.equals("ROOM_NUMBER")) {
            if (activeSortHash == SearchIncompleteAdapter.SORT_ROOM_NUMBER_ASC.hashCode()) {
                searchIncompleteAdapter.sort(SearchIncompleteAdapter.SORT_ROOM_NUMBER_DES);
                activeSortHash = SearchIncompleteAdapter.SORT_ROOM_NUMBER_DES.hashCode();
                btSortRoomNumber.setText(getString(R.string.sort_room_number_des));
            } else {
                searchIncompleteAdapter.sort(SearchIncompleteAdapter.SORT_ROOM_NUMBER_ASC);
                activeSortHash = SearchIncompleteAdapter.SORT_ROOM_NUMBER_ASC.hashCode();
                btSortRoomNumber.setText(getString(R.string.sort_room_number_asc));
            }
        }

        // Redraws the visible rows so they show the new order at once.
        lvCarList.invalidateViews();
    }


    /**
     * The view argument is not read, so onBackPressed can pass null. Without changed cars the
     * adapter's change record is cleared and the screen closes. Otherwise the decision is left to
     * the confirmation dialog.
     */
    public void close(View v) {
        ArrayList<CarData> changedCarsData = searchIncompleteAdapter.getCarsToSend();

        // True when the adapter returns at least one changed car, false for null or an empty list.
        boolean withoutUpdateChanged = true;
        if (changedCarsData == null || changedCarsData.size() == 0) {
            withoutUpdateChanged = false;
        }

        if (!withoutUpdateChanged) {
            searchIncompleteAdapter.clearCarsChangedData();
            close();
            return;
        }

        // This activity is passed as the dialog callback, so the answer arrives in onYesClicked or
        // onNoClicked and the screen stays open until then.
        CustomDialogFragment customDialogFragment = new CustomDialogFragment(3, getString(R.string.search_incomplete),
                getString(R.string.search_incomplete_popup_message), getString(R.string.yes), getString(R.string.no), SearchIncompleteActivity.this, 0);
        customDialogFragment.show(getSupportFragmentManager(), "ARE_YOU_SURE");
    }


    /**
     * Hides the soft keyboard from whichever view holds focus, such as a row's edit field, before
     * finishing. With no focused view the keyboard step is skipped.
     */
    private void close() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        SearchIncompleteActivity.this.finish();
    }

    /**
     * Saves one database record per changed car, then queues at most one offline request of type
     * CAR_UPDATE_NONFUNCTIONAL_FIELDS for all of them. With no changed cars nothing is written and
     * the screen just closes.
     */
    public void closeAndSend() {
        ArrayList<CarData> cList = searchIncompleteAdapter.getCarsToSend();
        int dbId = -1;
        if (cList.size() > 0) {
            for (CarData carData : cList) {
                ModelSaveNonFunctionalCarFields modelSave = new ModelSaveNonFunctionalCarFields(carData);
                int dbIdTemp = DatabaseHelper.getInstance(this).saveNunFunctionalFieldsForCar(modelSave);

                // Keeps the first non-negative id the saves return. Example: saves returning 7, 8
                // and 9 give dbId 7, which becomes the request id below.
                if (dbId < 0) {
                    dbId = dbIdTemp;
                }
            }


            // If a request of this type is already queued, no second one is added. The records
            // saved above are still written.
            if (!DatabaseHelper.getInstance(this).existsModelOfflieRequestForCarNonFunctionalUpdate()) {
                ModelOfflineRequest modelOfflineRequest = new ModelOfflineRequest();
                modelOfflineRequest.setRequestId(dbId);
                modelOfflineRequest.setRequestType(ModelOfflineRequest.RequestType.CAR_UPDATE_NONFUNCTIONAL_FIELDS);
                DatabaseHelper.getInstance(this).saveOfflineRequest(modelOfflineRequest);
            }
        }


        close();
    }


    /**
     * Confirming in the dialog saves the changes and closes.
     */
    @Override
    public void onYesClicked() {
        closeAndSend();
    }

    /**
     * The dialog's third button has no action on this screen.
     */
    @Override
    public void on3rdClicked() {
    }

    /**
     * Declining discards the adapter's change record before closing, so nothing is queued.
     */
    @Override
    public void onNoClicked() {
        searchIncompleteAdapter.clearCarsChangedData();
        SearchIncompleteActivity.this.close();
    }
    
    /**
     * Back goes through the same confirmation path as the close button instead of finishing
     * directly.
     */
    @Override
    public void onBackPressed() {
    	close(null);
    }

    @Override
    public void onClose() {
    }
}

/*
 * Shows the cars returned by a server search for one of two search types taken from the launch
 * intent, and runs the actions offered on each row. onCreate binds a SearchAdapter to the static
 * carList and starts GetSearchList; its success callback fills the list and applies a default
 * date-out sort, while a recreated instance keeps the list and only reapplies the saved sort. Row
 * actions either open dialogs and activities or start background tasks (return, repark, payment
 * lookup), whose callbacks edit carList and refresh the adapter. Receipts print over Bluetooth
 * through the shared CompanyData printer, and printerHandler copies connection messages into that
 * printer's status field, which connectPrinter and connectToAnyPrinter read before connecting.
 * Actions that need a PIN keep the chosen car in static fields and continue in onActivityResult or
 * onResume.
 */
package k2m.koli;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.NewArrivalDialogFragment;
import k2m.koli.dialog.PageCarFragment;
import k2m.koli.dialog.PrintOrSendReceiptDialogFragment;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.task.CarRepark;
import k2m.koli.task.CarsReturnAsCarStatusReport;
import k2m.koli.task.GetCarPayment;
import k2m.koli.task.GetSearchList;
import k2m.koli.task.SendSMS;
import k2m.koli.utils.Config;
import k2m.koli.utils.RequestCodes;
import k2m.koli.utils.SearchAdapter;
import k2m.koli.utils.Utils;

import pl.selvario.model.ModelCarDamage;

/**
 * Acts as the callback target for every task, adapter and printer interface listed here, so
 * results from GetSearchList, CarRepark, CarsReturnAsCarStatusReport, GetCarPayment and the
 * printer all come back to this instance.
 */
public class SearchServerActivity extends MainFragmentActivity implements GetCarPayment.GetCarPaymentCallback, GetSearchList.GetSearchListCallback, SearchAdapter.SearchCallback, CarRepark.CarReparkCallback, Printer.PrintCallback, Printer.PrinterCallback, PrintOrSendReceiptDialogFragment.PrintOrSendReceiptListener, CarsReturnAsCarStatusReport.CarsReturnAsCarStatusReportCallback {

    private static final String TAG = SearchServerActivity.class.getSimpleName();

    /**
     * Bundle key under which onSaveInstanceState stores activeSortHash and onCreate reads it back
     * after recreation.
     */
    private static final String KEY_EXTRA_SORT = "KEY_EXTRA_SORT";

    /**
     * getType falls back to SEARCH_TYPE_CHECKOUTED when the intent has no type extra. WCB also
     * changes the header text and makes the default date-out sort ascending instead of descending.
     */
    public static final int SEARCH_TYPE_CHECKOUTED = 1;
    public static final int SEARCH_TYPE_WCB = 2;

    /**
     * Static, so it outlives activity recreation: a restored instance reuses it and skips the
     * reload in onCreate. SearchServerActivityIntent creates it for each launch; onCreate creates
     * and reloads it when it is missing.
     */
    private static ArrayList<CarData> carList;

    private LinearLayout llSort;
    private Button btSortTicket, btSortPhone, btSortDateIn, btSortDateOut;
    /**
     * Holds the hashCode of the current sort key, not the key itself, so it fits in the saved
     * Bundle as an int. sort() switches a column to descending only when this equals that column's
     * ascending hash, and switches to ascending in every other case.
     */
    private int activeSortHash;

    private ListView carsListView;
    private LayoutInflater layoutInflater;
    /**
     * Static, so it holds the most recent PageCarFragment from onTextCar beyond the life of this
     * instance.
     */
    private static DialogFragment moreDialog;

    private SearchAdapter searchAdapter;

    private TextView tvHeader;

    private CustomDialogFragment printerError;
    private CustomDialogFragment printingFailed;

    /**
     * Kept in a field so onCreate can reattach it to a "printerError" dialog restored by the
     * fragment manager. Retry and Cancel both remove that dialog; only Cancel also hides the
     * progress dialog and closes the printer connection.
     */
    CustomDialogFragment.CustomDialogFragmentCallback printerErrorCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {//Retry
            // Retry here only removes the dialog and does not start a new print.
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("printerError");
            if (prev != null) ft.remove(prev);
            // commitAllowingStateLoss does not throw when state has already been saved, but a
            // removal made that late can be lost if the activity is restored.
            ft.commitAllowingStateLoss();
        }

        @Override
        public void onNoClicked() {
            Utils.hideProgressDialog(SearchServerActivity.this, TAG + " printerErrorCallback onNoClicked", true);
            if (CompanyData.getPrinter() != null) {
                // Closing the connection returns the printer to a closed status through
                // printerHandler, so a later print request reconnects.
                CompanyData.getPrinter().closeConnection();
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("printerError");
            if (prev != null) ft.remove(prev);
            ft.commitAllowingStateLoss();
        }

        @Override
        public void on3rdClicked() {

        }

        @Override
        public void onClose() {
        }
    };

    /**
     * Handles the retry/cancel dialog that onPrintFailure shows under the tag "dialogPrint".
     */
    CustomDialogFragment.CustomDialogFragmentCallback printingFailedCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
            Log.v("onPrintFailure", "dialogPrint onYesClicked");
            // Reprints from the receipt field, which always holds the car of the most recent print
            // request.
            onPrintReceipt(receipt);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialogPrint");
            if (prev != null) ft.remove(prev);
            ft.commitAllowingStateLoss();
        }

        @Override
        public void onNoClicked() {
            // Cancel ends the print attempt by hiding progress and dropping the printer connection
            // before removing the dialog.
            Utils.hideProgressDialog(SearchServerActivity.this, TAG + " printingFailedCallback onNoClicked", true);
            if (CompanyData.getPrinter() != null) {
                CompanyData.getPrinter().closeConnection();
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialogPrint");
            if (prev != null) ft.remove(prev);
            ft.commitAllowingStateLoss();
        }

        @Override
        public void on3rdClicked() {

        }

        @Override
        public void onClose() {
        }
    };

    /**
     * Car whose receipt is being printed. onReceipt and onPrintReceipt set it, and onPrintFailure
     * reads its ticket number for the error text.
     */
    CarData receipt;
    boolean showPrintFailed = false;

    BluetoothAdapter bluetoothAdapter;
    /**
     * Listens for Bluetooth adapter state changes so an open print-or-send dialog can update its
     * print button.
     */
    private BroadcastReceiver mReceiverBluetooth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated layout uses it.
        setTheme(Config.getTheme());

        // requestWindowFeature must run before setContentView; Android throws if the content view
        // already exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_server);

        // Smartphones are fixed to portrait; other devices keep the default orientation.
        if (MainScreenActivity.smartphone) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A restored dialog still holds the callback of the destroyed instance, so the callback
        // from this instance replaces it.
        CustomDialogFragment printerReportFragment = (CustomDialogFragment) getSupportFragmentManager().findFragmentByTag("printerError");
        if (printerReportFragment != null)
            printerReportFragment.updateCallback(printerErrorCallback);

        llSort = (LinearLayout) findViewById(R.id.llSort);
        btSortTicket = (Button) findViewById(R.id.btSortTicket);
        btSortPhone = (Button) findViewById(R.id.btSortPhone);
        btSortDateIn = (Button) findViewById(R.id.btSortDateIn);
        btSortDateOut = (Button) findViewById(R.id.btSortDateOut);

        carsListView = (ListView) findViewById(R.id.lvSearch);

        layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Evaluated before carList is replaced on the next line, so a lost static list forces a
        // reload even when a saved state exists.
        boolean reload = savedInstanceState == null || carList == null;
        if (carList == null) carList = new ArrayList<>();
        // The adapter wraps the same list object. That is why the callbacks below use clear,
        // addAll and remove on carList and then call notifyDataSetChanged instead of assigning a
        // new list.
        searchAdapter = new SearchAdapter(this, carList, this, SearchServerActivityIntent.getType(getIntent()));
        carsListView.setAdapter(searchAdapter);

        tvHeader = (TextView) findViewById(R.id.tvHeader);
        // Any other type value leaves the header with its layout text; gradient styling applies in
        // every case.
        if (SearchServerActivityIntent.getType(getIntent()) == SEARCH_TYPE_CHECKOUTED) {
            tvHeader.setText(getString(R.string.search_server));
        } else if (SearchServerActivityIntent.getType(getIntent()) == SEARCH_TYPE_WCB) {
            if (MainScreenActivity.smartphone) {
                tvHeader.setText(getString(R.string.come_back_cars));
            } else {
                tvHeader.setText(getString(R.string.will_come_back_search));
            }
        }
        Utils.textViewGradient(tvHeader);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A tap toggles the row's isOpen flag and animates its toolbar in either direction.
        carsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {

                View toolbar = view.findViewById(R.id.toolbar);

                if (searchAdapter.getItem(position).isOpen) {
                    searchAdapter.getItem(position).isOpen = false;
                    // Closing only redraws the list; nothing is fetched.
                    searchAdapter.notifyDataSetChanged();
                } else {
                    searchAdapter.getItem(position).isOpen = true;

                    // Payment history is requested only when a row opens and only when the company
                    // is park-to-pay; the answer arrives in onGetCarPaymentSuccess.
                    if (CompanyData.isParkToPay()) {
                        new GetCarPayment(searchAdapter.getItem(position).getId(), SearchServerActivity.this, CompanyData.getPin(), searchAdapter.getItem(position)).execute();
                    }
                }
                // Animates the toolbar for 300 ms. The third argument is true when the row height,
                // after Utils.convertPixelsToDp, is above 70.
                ExpandAnimation expandAnimation = new ExpandAnimation(toolbar, 300, Utils.convertPixelsToDp(view.getHeight(), SearchServerActivity.this) > 70);
                toolbar.startAnimation(expandAnimation);
            }
        });
        // Load on a fresh start or when the static list was lost. Otherwise, after recreation the
        // static list still holds the results and only the saved sort is reapplied.
        if (reload) {

            // Search text is "" when the intent has none. Progress and the result come back
            // through onGetSearchListPreExecute, onGetSearchListSuccess and onGetSearchListError.
            new GetSearchList(this, SearchServerActivityIntent.getSearch(getIntent()), SearchServerActivityIntent.getType(getIntent())).execute();
        } else {

            // A saved value that matches no sort key, such as 0 when no sort was ever applied,
            // runs none of the branches below, and the list keeps its stored order.
            activeSortHash = savedInstanceState.getInt(KEY_EXTRA_SORT);

            // sort() toggles the direction, so calling it twice restores the saved order
            if (activeSortHash == SearchAdapter.Companion.getSORT_DATE_IN_ASC().hashCode() || activeSortHash == SearchAdapter.Companion.getSORT_DATE_IN_DES().hashCode()) {
                // Example: a saved DATE_IN_DES first becomes ascending, then descending again.
                // Each call also sets the button label for that direction.
                sort(btSortDateIn);
                sort(btSortDateIn);

            } else if (activeSortHash == SearchAdapter.Companion.getSORT_DATE_OUT_ASC().hashCode() || activeSortHash == SearchAdapter.Companion.getSORT_DATE_OUT_DES().hashCode()) {
                sort(btSortDateOut);
                sort(btSortDateOut);
            } else if (activeSortHash == SearchAdapter.Companion.getSORT_TICKET_NO_ASC().hashCode() || activeSortHash == SearchAdapter.Companion.getSORT_TICKET_NO_DES().hashCode()) {
                sort(btSortTicket);
                sort(btSortTicket);
            } else if (activeSortHash == SearchAdapter.Companion.getSORT_PHONE_ASC().hashCode() || activeSortHash == SearchAdapter.Companion.getSORT_PHONE_DES().hashCode()) {
                sort(btSortPhone);
                sort(btSortPhone);
            }

        }

        // Runs on each adapter state change and only touches the dialog when one is showing; any
        // exception is printed and ignored.
        mReceiverBluetooth = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    PrintOrSendReceiptDialogFragment printOrSendReceiptDialogFragment = (PrintOrSendReceiptDialogFragment) getSupportFragmentManager().findFragmentByTag(PrintOrSendReceiptDialogFragment.TAG);
                    if (printOrSendReceiptDialogFragment != null)
                        printOrSendReceiptDialogFragment.setBtPrintVisibility();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        IntentFilter bluetoothState = new IntentFilter();
        bluetoothState.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        try {
            // Unregistering a receiver that is not registered throws, which is swallowed here, so
            // registration below starts from a clean state.
            unregisterReceiver(mReceiverBluetooth);
        } catch (Exception e1) {
        }
        try {
            // Registered for the whole life of the activity and released in onDestroy.
            registerReceiver(mReceiverBluetooth, bluetoothState);
        } catch (Exception e) {
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG, "RequestCodes.REVERSE_PAYMENT_REQUEST_CODE: " + (requestCode == RequestCodes.REVERSE_PAYMENT_REQUEST_CODE));
        // resultCode is not checked here, so any return from the reverse-payment PIN screen that
        // carries data stores its PIN. The request and PIN are only recorded; onResume uses them.
        if (requestCode == RequestCodes.REVERSE_PAYMENT_REQUEST_CODE && data != null) {
            request = requestCode;
            pin = data.getStringExtra("INTENT_EXTRA_PIN_STRING");
        }

        // Request code 47 comes from the return confirmation in onRemoveCar. The car is returned
        // only on RESULT_OK and only if clickedCar survived.
        if(resultCode == Activity.RESULT_OK && requestCode == 47) {
            if(clickedCar != null) {
                // This local pin shadows the field and is passed straight to returnCar.
                String pin = data.getStringExtra("INTENT_EXTRA_PIN_STRING");
                returnCar(clickedCar, pin);
            }
        }

    }
    /**
     * Values handed from onActivityResult to onResume for the reverse-payment flow.
     */
    private int request;
    private String pin = null;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onActivityResult and uses the PIN validated for a reverse payment.
        if (!TextUtils.isEmpty(pin) && request == RequestCodes.REVERSE_PAYMENT_REQUEST_CODE) {

            CarData carData = null;
            // Looks up the car by the static carId set in onReverseCarPayment. There is no break,
            // so if several entries share the id, the last one is used.
            for (CarData car : carList) {
                if (car.getId().equals(carId)) carData = car;
            }

            Log.v(TAG, "RequestCodes.REVERSE_PAYMENT_REQUEST_CODE: " + (request == RequestCodes.REVERSE_PAYMENT_REQUEST_CODE) + " carId: " + carId +" carData?null:"+(carData == null));
            if (carData != null) {

                Intent reversePaymentIntent = new ReversePaymentAfterCheckoutActivity.ReversePaymentAfterCheckoutActivityIntent(this, carData, pin);
                startActivity(reversePaymentIntent);
                // Clearing the PIN to "" makes TextUtils.isEmpty stop the next onResume from
                // launching again. If no car matched, the PIN stays set and the lookup repeats on
                // every resume.
                pin = "";
            }
        }
        // Points a restored print-or-send dialog back at this instance.
        PrintOrSendReceiptDialogFragment printOrSendReceiptDialogFragment = (PrintOrSendReceiptDialogFragment) getSupportFragmentManager().findFragmentByTag(PrintOrSendReceiptDialogFragment.TAG);
        if (printOrSendReceiptDialogFragment != null)
            printOrSendReceiptDialogFragment.setCallback(this);

    }

    @Override
    protected void onDestroy() {
        try {
            // Matches the registration in onCreate; a receiver that is already gone is ignored.
            unregisterReceiver(mReceiverBluetooth);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onGetSearchListPreExecute() {

        Utils.showProgressDialog(this, getString(R.string.searching), getString(R.string.please_wait));
    }

    @Override
    public void onGetSearchListSuccess(ArrayList<CarData> results) {

        // The list is refilled in place because the adapter holds this exact object.
        carList.clear();
        carList.addAll(results);
        // Default order is newest date-out first for most searches and oldest first for WCB. The
        // matching hash is stored so the sort() calls below know the current direction.
        if (SearchServerActivityIntent.getType(getIntent()) != SEARCH_TYPE_WCB) {
            searchAdapter.sort(SearchAdapter.Companion.getSORT_DATE_OUT_DES());
            activeSortHash = SearchAdapter.Companion.getSORT_DATE_OUT_DES().hashCode();
        } else {
            searchAdapter.sort(SearchAdapter.Companion.getSORT_DATE_OUT_ASC());
            activeSortHash = SearchAdapter.Companion.getSORT_DATE_OUT_ASC().hashCode();
        }

        // Two calls leave the order unchanged but update the date-out button label. Example: DES
        // turns into ASC and then back into DES.
        sort(btSortDateOut);
        sort(btSortDateOut);

        searchAdapter.notifyDataSetChanged();
        // invalidateViews redraws rows already on screen after the data change.
        carsListView.invalidateViews();
        Utils.hideProgressDialog(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Only the sort survives recreation through the Bundle; the results survive in the static
        // carList.
        outState.putInt(KEY_EXTRA_SORT, activeSortHash);
    }

    @Override
    public void onGetSearchListError() {

        // On failure, only progress is hidden; the list keeps its previous contents.
        Utils.hideProgressDialog(this);
    }

    /**
     * Sorts by the column stored in the button's tag, toggling direction when that column is
     * already ascending. Example: tapping DATE_IN once gives ascending, again gives descending,
     * and a third time gives ascending. Switching from another column always starts ascending.
     */
    public void sort(View button) {

        // All labels are reset first, so only the column just sorted shows a direction label.
        btSortTicket.setText(getString(R.string.sort_ticket));
        btSortPhone.setText(getString(R.string.sort_phone));
        btSortDateIn.setText(getString(R.string.sort_date_in));
        btSortDateOut.setText(getString(R.string.sort_date_out));

        // A tag other than the four names below only resets the labels and redraws.
        String tag = ((Button) button).getTag().toString();
        if (tag.equals("TICKET")) {
            if (activeSortHash == SearchAdapter.Companion.getSORT_TICKET_NO_ASC().hashCode()) {
                searchAdapter.sort(SearchAdapter.Companion.getSORT_TICKET_NO_DES());
                activeSortHash = SearchAdapter.Companion.getSORT_TICKET_NO_DES().hashCode();
                btSortTicket.setText(getString(R.string.sort_ticket_des));
            } else {
                searchAdapter.sort(SearchAdapter.Companion.getSORT_TICKET_NO_ASC());
                activeSortHash = SearchAdapter.Companion.getSORT_TICKET_NO_ASC().hashCode();
                btSortTicket.setText(getString(R.string.sort_ticket_asc));
            }
        } else if (tag.equals("PHONE")) {
            if (activeSortHash == SearchAdapter.Companion.getSORT_PHONE_ASC().hashCode()) {
                searchAdapter.sort(SearchAdapter.Companion.getSORT_PHONE_DES());
                activeSortHash = SearchAdapter.Companion.getSORT_PHONE_DES().hashCode();
                btSortPhone.setText(getString(R.string.sort_phone_des));
            } else {
                searchAdapter.sort(SearchAdapter.Companion.getSORT_PHONE_ASC());
                activeSortHash = SearchAdapter.Companion.getSORT_PHONE_ASC().hashCode();
                btSortPhone.setText(getString(R.string.sort_phone_asc));
            }
        } else if (tag.equals("DATE_IN")) {
            if (activeSortHash == SearchAdapter.Companion.getSORT_DATE_IN_ASC().hashCode()) {
                searchAdapter.sort(SearchAdapter.Companion.getSORT_DATE_IN_DES());
                activeSortHash = SearchAdapter.Companion.getSORT_DATE_IN_DES().hashCode();
                btSortDateIn.setText(getString(R.string.sort_date_in_des));
            } else {
                searchAdapter.sort(SearchAdapter.Companion.getSORT_DATE_IN_ASC());
                activeSortHash = SearchAdapter.Companion.getSORT_DATE_IN_ASC().hashCode();
                btSortDateIn.setText(getString(R.string.sort_date_in_asc));
            }
        } else if (tag.equals("DATE_OUT")) {
            if (activeSortHash == SearchAdapter.Companion.getSORT_DATE_OUT_ASC().hashCode()) {
                searchAdapter.sort(SearchAdapter.Companion.getSORT_DATE_OUT_DES());
                activeSortHash = SearchAdapter.Companion.getSORT_DATE_OUT_DES().hashCode();
                btSortDateOut.setText(getString(R.string.sort_date_out_des));
            } else {
                searchAdapter.sort(SearchAdapter.Companion.getSORT_DATE_OUT_ASC());
                activeSortHash = SearchAdapter.Companion.getSORT_DATE_OUT_ASC().hashCode();
                btSortDateOut.setText(getString(R.string.sort_date_out_asc));
            }
        }
        // Redraws the visible rows so they show the new order.
        carsListView.invalidateViews();
    }

    public void close(View view) {

        finish();
    }

    /**
     * Static fields outlive this instance, so they are still set if the activity is recreated
     * while the PIN screen is open. clickedCar waits for request 47, and carId waits for the
     * reverse-payment result.
     */
    private static CarData clickedCar;
    private static String carId;

    /**
     * Sends a one-car list; onCarsReturnAsCarStatusReportSuccess therefore only looks at the first
     * returned car.
     */
    private void returnCar(CarData carData, String pin) {
        ArrayList<CarData> carDataArray = new ArrayList<>();
        carDataArray.add(carData);
        new CarsReturnAsCarStatusReport(carDataArray, pin, this).execute();
    }

    @Override
    public void onRemoveCar(final CarData carData) {

        // Asks for confirmation before returning the car; No and close do nothing.
        CustomDialogFragment dialog = new CustomDialogFragment(3, getString(R.string.car_inventory_return_one_car_title), String.format(getString(R.string.car_inventory_return_one_car_message), carData.getTicketToDisplay()), getString(R.string.yes), getString(R.string.no), new CustomDialogFragment.CustomDialogFragmentCallback() {
            @Override
            public void onYesClicked() {
                // In shared mode with more than one active employee, the car waits in clickedCar
                // until onActivityResult delivers the validated PIN. Otherwise the car is returned
                // at once with the company PIN.
                if (CompanyData.getIsSharedMode() && CompanyData.getActiveEmployees().size() > 1) {
                    clickedCar = carData;
                    Intent validatePINIntent = new Intent(SearchServerActivity.this, ValidatePINActivity.class);
                    validatePINIntent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
                    startActivityForResult(validatePINIntent, 47);
                } else {
                    returnCar(carData, CompanyData.getPin());
                }
            }

            @Override
            public void onNoClicked() {
            }

            @Override
            public void on3rdClicked() {
            }

            @Override
            public void onClose() {
            }
        }, 0);
        dialog.show(getSupportFragmentManager(), "CustomDialogFragment");
    }

    @Override
    public void onTextCar(CarData carData) {
        // The SMS callbacks are empty, so this screen does not react to the paging outcome.
        moreDialog = new PageCarFragment(new SendSMS.SendSMSCallback() {
            @Override
            public void onSendSMSPreExecute() {

            }

            @Override
            public void onSendSMSSuccess() {

            }

            @Override
            public void onSendSMSServerError(int responseCode) {

            }
        }, carData.getId());
        moreDialog.show(getSupportFragmentManager(), "pageCar");
    }

    @Override
    public void onDamages(CarData carData) {
        String carId = carData.getId();
        // The car id must parse as a long, otherwise Long.parseLong throws NumberFormatException.
        // Request code 44 is not handled in onActivityResult.
        startActivityForResult(new DamagesActivity.DamagesActivityIntent(SearchServerActivity.this, Long.parseLong(carId), null, ModelCarDamage.DamageType.CHECKED_OUT), 44);
    }

    @Override
    public void onRecheck(CarData carData) {

        // The dialog is kept in a static field of MainScreenActivity. Its repark callback points
        // here until onCarReparkSuccess clears it.
        MainScreenActivity.newArrivalDialogFragment = new NewArrivalDialogFragment(carData.getTicketNo(), true);
        MainScreenActivity.newArrivalDialogFragment.setCarReparkCallback(this);
        // show can throw once state has been saved; the exception is printed and no dialog
        // appears.
        try {
            MainScreenActivity.newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceipt(CarData carData) {
        // Stores the car so later print calls from the dialog, and retries, use it.
        receipt = carData;
        PrintOrSendReceiptDialogFragment printOrSendReceiptDialogFragment = new PrintOrSendReceiptDialogFragment(this, receipt);
        printOrSendReceiptDialogFragment.show(getSupportFragmentManager(), PrintOrSendReceiptDialogFragment.TAG);
    }

    @Override
    public void onPrintReceipt(CarData carData) {

        receipt = carData;
        Log.v("Printing", "onPrintReceipt Printing ticket no# " + receipt.getTicketNo() + " isReceipt:" + receipt.isReceipt());
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter, or with Bluetooth not on, the method returns before any progress
        // dialog or print callback, so nothing visible happens.
        if (bluetoothAdapter == null || bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            Log.v("onPrintTicket", "CompanyData.getPrinter() == null || CompanyData.getPrinter().bluetoothPrinter == null");
            return;
        }

        Utils.showProgressDialog(this, getString(R.string.printing), getString(R.string.printing_receipt_for_ticket) + " " + receipt.ticketNo);
        // getCashierAvailable can be null; null counts as not available.
        if (CompanyData.getCashierAvailable() != null && CompanyData.getCashierAvailable()) {
            connectToAnyPrinter(this, new Printer.PrinterConnectionCallback() {
                @Override
                public void onPrinterConnected() {
                    // Printing starts only from the connection callback, so no print task runs
                    // when the connection fails.
                    CompanyData.getPrinter().printCheckoutReceiptTask(receipt, SearchServerActivity.this, SearchServerActivity.this, true);
                }

                @Override
                public void onPrinterNotConnected() {
                }
            });
        } else {
            // The return value of connectPrinter is not checked. The print task starts whenever a
            // printer object exists, and a null printer just hides the progress dialog.
            connectPrinter();
            if (CompanyData.getPrinter() != null) {
                CompanyData.getPrinter().printCheckoutReceiptTask(receipt, this, this, true);
            } else {
                Utils.hideProgressDialog(this);
            }
        }
    }


    @Override
    public void onReverseCarPayment(final CarData car) {
        // Shared mode with more than one active employee requires a PIN first; the car id is kept
        // in the static carId for onResume.
        ArrayList<ModelEmployee> activeEmployees = CompanyData.getActiveEmployees();
        if (CompanyData.getIsSharedMode() && activeEmployees.size() > 1) {
            Intent intent = new Intent(this, ValidatePINActivity.class);
            intent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
            carId = car.getId();
            startActivityForResult(intent, RequestCodes.REVERSE_PAYMENT_REQUEST_CODE);
        } else {
            String userPin = CompanyData.getPin();
            // Otherwise the PIN defaults to the company PIN and is replaced by the employee's PIN
            // when exactly one employee is active. Example: with 0 or 2 active employees outside
            // shared mode, CompanyData.getPin() is used.
            if (activeEmployees.size() == 1) {
                userPin = activeEmployees.get(0).pin;
            }
            Intent goToReversePayment = new ReversePaymentAfterCheckoutActivity.ReversePaymentAfterCheckoutActivityIntent(SearchServerActivity.this, car, userPin);
            startActivity(goToReversePayment);
        }
    }

    /**
     * Starts a connection only when the printer status is closed or failed, and returns true only
     * in that case. Results arrive in printerHandler, which updates the status.
     */
    public boolean connectPrinter() {
        // 103 = connection closed, 102 = connection failed
        if (CompanyData.getPrinter() != null && (CompanyData.getPrinter().status == 103 || CompanyData.getPrinter().status == 102)) {
            CompanyData.getPrinter().connect(printerHandler, this);
            return true;
        }
        return false;
    }

    /**
     * For a closed or failed printer, starts connectAnyPrinter and returns true. For status 101 it
     * calls the callback at once and returns false. Any other status, or a null printer, returns
     * false without calling the callback.
     */
    public boolean connectToAnyPrinter(Activity context, Printer.PrinterConnectionCallback callback) {

        if (CompanyData.getPrinter() != null && (CompanyData.getPrinter().status == 103 || CompanyData.getPrinter().status == 102)) {
            CompanyData.getPrinter().connectAnyPrinter(printerHandler, this, context, callback);
            return true;
        } else if (CompanyData.getPrinter() != null && CompanyData.getPrinter().status == 101) {
            // already connected
            if (callback != null) {
                callback.onPrinterConnected();
            }
        }
        return false;
    }

    @Override
    public void onPrintPreExecute(String message, boolean showProgress) {
    }

    /**
     * Shows a retry/cancel dialog whose Retry reprints receipt through printingFailedCallback.
     */
    @Override
    public void onPrintFailure(String message, String shortMessage, int status) {
        try {
            getSupportFragmentManager().beginTransaction().addToBackStack(null);
            Log.v("onPrintFailure", "show dialogPrint");
            // The printer's message is appended after the formatted ticket text; receipt must be
            // set, as it is by every path into printing here.
            printingFailed = new CustomDialogFragment(3, getString(R.string.printing_error), String.format(getString(R.string.printing_receipt_failed), receipt.getTicketNo()) + message, getString(R.string.retry), getString(R.string.cancel), printingFailedCallback, -1);
            printingFailed.show(getSupportFragmentManager(), "dialogPrint");
            Utils.hideProgressDialog(this, TAG + " onPrintFailure", true);
        } catch (IllegalStateException e) {
            this.showPrintFailed = true;
            Log.v("Printer", "IllegalStateException");
        }
    }

    @Override
    public void onPrintSuccess() {

        // The connection stays open when a cashier is available or the area is key-controlled, and
        // is closed in every other case. Example: cashier null and not key-controlled closes it.
        if (CompanyData.getPrinter() != null && (CompanyData.getCashierAvailable() == null || !CompanyData.getCashierAvailable()) && !CompanyData.isAreaKeyControlled()) {
            CompanyData.getPrinter().closeConnection();
        }

        Utils.hideProgressDialog(this);

        // Success returns RESULT_OK with an empty search extra to the caller and closes this
        // screen; onCarReparkSuccess ends the same way.
        Intent resultIntent = new Intent();
        resultIntent.putExtra(SearchServerActivityIntent.KEY_EXTRA_SEARCH, "");
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Created on the thread that builds the activity, so messages run on that thread's looper.
     * Case numbers 100 to 103 mirror the connection state into CompanyData's printer status, which
     * connectPrinter and connectToAnyPrinter read.
     */
    private Handler printerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Realtime status cases read only the first byte of a byte[] payload; other payload
            // types leave readBuff null.
            byte[] readBuff = null;
            if (msg.obj instanceof byte[]) {
                readBuff = (byte[]) msg.obj;
            }
            // -1 marks an empty or missing payload. A first byte of 0xFF also reads as -1 as a
            // signed byte and is skipped the same way.
            byte readByte = -1;
            if (readBuff != null && readBuff.length >= 1) {
                readByte = readBuff[0];
            }

            switch (msg.what) {
                case 100: { //BluetoothPrinter.Handler_Connect_Connecting
                    Log.v("BluetoothPrinter", "Main BluetoothPrinter.Handler_Connect_Connecting device " + Printer.lastPrinterMac);
                    if (CompanyData.getPrinter() != null) {
                        CompanyData.getPrinter().status = 100;
                    }
                    break;
                }
                case 101: { //BluetoothPrinter.Handler_Connect_Success
                    Utils.hideProgressDialog(SearchServerActivity.this, getString(R.string.markaspaid_connecting));
                    Log.v("BluetoothPrinter", "Main BluetoothPrinter.Handler_Connect_Success");
                    if (CompanyData.getPrinter() != null) {
                        CompanyData.getPrinter().status = 101;
                    }
                    break;
                }
                case 102: { //BluetoothPrinter.Handler_Connect_Failed
                    Log.v("BluetoothPrinter", "Main BluetoothPrinter.Handler_Connect_Failed");
                    Utils.hideProgressDialog(SearchServerActivity.this, getString(R.string.markaspaid_connecting));
                    if (CompanyData.getPrinter() != null) {
                        CompanyData.getPrinter().status = 102;
                    }
                    break;
                }
                case 103: { //BluetoothPrinter.Handler_Connect_Closed
                    Utils.hideProgressDialog(SearchServerActivity.this, getString(R.string.markaspaid_connecting));
                    Log.v("BluetoothPrinter", "Main BluetoothPrinter.Handler_Connect_Closed");
                    if (CompanyData.getPrinter() != null) {
                        // A closed connection also clears isPrinting, so the printer is not left
                        // marked as busy.
                        CompanyData.getPrinter().isPrinting = false;
                        CompanyData.getPrinter().status = 103;
                    }
                    break;
                }
                // The error bits are only logged; no state or dialog changes.
                case 203: { //BluetoothPrinter.Handler_Realtime_TransmitErrorStatus
                    if (readByte != -1) {

                        if ((readByte & 4) != 0) {
                            Log.v("PrinterState", "Handler_Realtime_TransmitErrorStatus undefined error");
                        }
                        if ((readByte & 8) != 0) {
                            Log.v("PrinterState", "Handler_Realtime_TransmitErrorStatus cutter error");
                        }
                        if ((readByte & 0x20) != 0) {
                            Log.v("PrinterState", "Handler_Realtime_TransmitErrorStatus have unrecoverable error");
                        }
                        if ((readByte & 0x40) != 0) {
                            Log.v("PrinterState", "Handler_Realtime_TransmitErrorStatus have auto recoverable error");
                        }
                    }
                    break;
                }
                case 201: { //BluetoothPrinter.Handler_Realtime_PrinterStatus
                    if (readByte != -1) {
                        if ((readByte & 4) == 0) { //bit2 = 0  Drawer is low
                            Log.v("PrinterState", "Handler_Realtime_PrinterStatus Printer signal is low");
                        } else if ((readByte & 4) == 4) { //bit2 = 1  Drawer is high
                            Log.v("PrinterState", "Handler_Realtime_PrinterStatus Printer signal is high");
                        }

                        if ((readByte & 8) == 0) { //bit3 = 0  Printer is online
                            Log.v("PrinterState", "Handler_Realtime_PrinterStatus Printer is online");
                        } else if ((readByte & 8) == 8) { //bit3 = 1  Printer is offline
                            Log.v("PrinterState", "Handler_Realtime_PrinterStatus Printer is offline");
                        }
                    }
                    break;
                }
                // This is the only realtime case that changes state: bit 2 of the byte sets
                // isPrinting. The feed-button, paper and error bits are only logged.
                case 202: { //BluetoothPrinter.Handler_Realtime_OfflineStatus
                    if (readByte != -1) {
                        if ((readByte & 4) == 0) { //bit2 = 0  Closed the top cover
                            if (CompanyData.getPrinter() != null) {
                                CompanyData.getPrinter().isPrinting = false;
                            }
                            Log.v("PrinterState", "Handler_Realtime_OfflineStatus Closed the top cover");
                        } else if ((readByte & 4) == 4) { //bit2 = 1  Opened the top cover
                            if (CompanyData.getPrinter() !=  null) {
                                CompanyData.getPrinter().isPrinting = true;
                            }
                            Log.v("PrinterState", "Handler_Realtime_OfflineStatus Opened the top cover");
                        }

                        if ((readByte & 8) == 0) { //bit3 = 0  Not holding down the feed button
                            Log.v("PrinterState", "Handler_Realtime_OfflineStatus Not holding down the feed button");
                            if ((readByte & 0x20) == 0) { //bit5 = 0  not out of paper
                                Log.v("PrinterState", "Handler_Realtime_OfflineStatus not out of paper");
                            } else if ((readByte & 0x20) == 0x20) { //bit5 = 1  out of paper
                                Log.v("PrinterState", "Handler_Realtime_OfflineStatus out of paper");
                            }

                            if ((readByte & 0x40) == 0) { //bit6= 0  no error state
                                Log.v("PrinterState", "Handler_Realtime_OfflineStatus no error state");
                            } else if ((readByte & 0x40) == 0x40) { //bit6 = 1  error state
                                Log.v("PrinterState", "Handler_Realtime_OfflineStatus error state");
                            }
                        } else if ((readByte & 8) == 8) { //bit3 = 1  holding down the feed button
                            Log.v("PrinterState", "Handler_Realtime_OfflineStatus holding down the feed button");
                        }
                    }
                    break;
                }
                case 204: { //BluetoothPrinter.Handler_Realtime_PaperRollStatus
                    if (readByte != -1) {

                        // 0xc tests bits 2 and 3 together, so either bit alone triggers the log
                        // line; 0x60 below does the same for bits 5 and 6.
                        if ((readByte & 0xc) != 0) { //bit3,bit2 ,the paper is going out
                            Log.v("PrinterState", "Handler_Realtime_PaperRollStatus the paper is going out");
                        }

                        if ((readByte & 0x60) != 0) { //bit6,bit5 ,lack of paper sensor: noun paper
                            Log.v("PrinterState", "Handler_Realtime_PaperRollStatus lack of paper sensor: noun paper");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };


    @Override
    public void onPrinterError(final String error) {
        // Posting through handler runs the dialog code on the handler's looper thread, whichever
        // thread reported the error.
        handler.post(new Runnable() {
            @Override
            public void run() {
                printerError = new CustomDialogFragment(3, getString(R.string.printing_error), error, getString(R.string.retry), getString(R.string.cancel), printerErrorCallback, -1);
                printerError.show(getSupportFragmentManager(), "printerError");
            }
        });
    }

    @Override
    public void onPrinterSuccess() {

    }

    @Override
    public void onPrinterTimeout() {
    }

    /**
     * Used by onPrinterError to move dialog work onto the thread that created the activity.
     */
    private Handler handler = new Handler();

    @Override
    public void print(CarData car) {
        // Printing requested through PrintOrSendReceiptListener takes the same path as
        // onPrintReceipt, including the Bluetooth check.
        onPrintReceipt(car);
    }

    @Override
    public void onGetCarPaymentPreExecute() {

    }

    /**
     * The transactions are not stored here; the list is refreshed only when the car is still in
     * the adapter, so the opened row is redrawn.
     */
    @Override
    public void onGetCarPaymentSuccess(ArrayList<ModelPaymentTransaction> transactions, String carId) {
        CarData carData = null;
        for (int i = 0; i < searchAdapter.getCount(); i++) {
            if (searchAdapter.getItem(i).getId().equals(carId)) {
                carData = searchAdapter.getItem(i);
                break;
            }
        }

        if (carData == null)
            return;
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    public void onGetCarPaymentFailure(Exception e) {
    }

    @Override
    public void onCarReparkPreExecute() {

        Utils.showProgressDialog(this, getString(R.string.header_recheck), getString(R.string.please_wait));
    }

    @Override
    public void onCarReparkSuccess(long carId) {
        // Stops right after the removal, because continuing to iterate a list changed by remove
        // would throw ConcurrentModificationException.
        for (CarData carData : carList) {
            if (carData.getId().equals(String.valueOf(carId))) {
                carList.remove(carData);
                searchAdapter.notifyDataSetChanged();
                break;
            }
        }
        Utils.hideProgressDialog(this);
        // Clears the static dialog's callback so it no longer refers to this finishing activity.
        MainScreenActivity.newArrivalDialogFragment.setCarReparkCallback(null);
        Intent resultIntent = new Intent();
        resultIntent.putExtra(SearchServerActivityIntent.KEY_EXTRA_SEARCH, "");
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onCarReparkServerError(long carId, int responseCode) {

        // Server errors and a missing ticket only hide progress; no message is shown here.
        Utils.hideProgressDialog(this);
    }

    @Override
    public void onTicketNotFound(long id) {

        Utils.hideProgressDialog(this);
    }

    /**
     * Builds the launch intent for this activity and reads its extras back with getSearch and
     * getType.
     */
    public static class SearchServerActivityIntent extends Intent {

        private static final String KEY_EXTRA_SEARCH = "KEY_EXTRA_SEARCH";
        private static final String KEY_EXTRA_SEARCH_TYPE = "KEY_EXTRA_SEARCH_TYPE";

        public SearchServerActivityIntent(Context context, String search, int searchType) {

            super(context, SearchServerActivity.class);

            putExtra(KEY_EXTRA_SEARCH, search);
            putExtra(KEY_EXTRA_SEARCH_TYPE, searchType);
            // Each new launch intent resets the static list, so results from an earlier launch are
            // not shown.
            carList = new ArrayList<>();
        }

        public static String getSearch(Intent intent) {

            String search = intent.getStringExtra(KEY_EXTRA_SEARCH);
            // A missing search extra becomes "", so GetSearchList never receives null.
            if (search == null) {
                search = "";
            }
            return search;
        }

        public static int getType(Intent intent) {

            // Intents without a type extra are treated as SEARCH_TYPE_CHECKOUTED.
            return intent.getIntExtra(KEY_EXTRA_SEARCH_TYPE, SEARCH_TYPE_CHECKOUTED);
        }
    }

    @Override
    public void onCarsReturnAsCarStatusReportPreExecute() {
        Utils.showProgressDialog(this, getString(R.string.car_inventory_return_cars_returning_title), getString(R.string.please_wait));
    }

    @Override
    public void onCarsReturnAsCarStatusReportSuccess(List<CarData> cars) {
        // Clearing clickedCar after the task ends, on both success and error, stops a later
        // request-47 result from returning the same car again.
        clickedCar = null;
        Utils.hideProgressDialog(this);
        // List.remove(Object) matches by equals, so the first returned car must equal its entry in
        // carList for the row to disappear.
        carList.remove(cars.get(0));
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCarsReturnAsCarStatusReportError(ModelError error) {
        clickedCar = null;
        Utils.hideProgressDialog(this);
        // A null error is shown as a connection error; type 1 dialogs display only the error code.
        if(error == null) error = ModelError.CONNECTION_ERROR;
        new CustomDialogFragment(1, error.getCode()).show(getSupportFragmentManager(), "CustomDialogFragment");
    }
}

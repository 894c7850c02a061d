/*
 * Dialog screen that checks a hotel guest's room number and last name for the car record passed in
 * by VerifyRoomIntent, which puts that record in a static field before the activity starts.
 * Tapping the button starts a CheckIntegrationGuest task with this activity as its callback, and
 * the callbacks move the button between the waiting, verified and not-verified states. On success,
 * or when charging is reported disabled, the typed values are written into the car record and the
 * result is set to RESULT_OK. close() passes the record to TicketInfoFragment and then clears the
 * static field.
 */
package k2m.koli;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import k2m.koli.components.VerifyRoomTextView;
import k2m.koli.model.BillToRoomOperaClient;
import k2m.koli.model.ModelError;
import k2m.koli.task.CheckIntegrationGuest;
import k2m.koli.utils.Config;
import k2m.koli.utils.Utils;

/**
 * VerifyRoomActivity for Opera integration
 */
public class VerifyRoomActivity extends MainFragmentActivity implements CheckIntegrationGuest.CheckIntegrationGuestCallback {

    public static final String KEY_SIS_VERIFY_ROOM_STATE = "KEY_SIS_VERIFY_ROOM_STATE";
    /**
     * The VerifyRoomIntent constructor sets this instead of adding an intent extra, so it outlives
     * the activity start; close() hands it on and sets it back to null.
     */
    private static CarData carData;

    private VerifyRoomTextView btVerifyRoom;
    private EditText etRoomNumber;
    private EditText etGuestName;

    private String blockCharacterSet = "_,;~#^|$%&*!+()/':?!@";
    /**
     * Returning an empty string drops the inserted text, and returning null keeps it. For example,
     * typing '#' alone is found in blockCharacterSet and is discarded, while 'A' is kept.
     */
    private InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source != null && blockCharacterSet.contains(("" + source))) {
                return "";
            }
            return null;
        }
    };



    public static class VerifyRoomIntent extends Intent {

        public VerifyRoomIntent(Context packageContext, CarData data) {
            super(packageContext, VerifyRoomActivity.class);
            carData = data;
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Config.getThemeDialog());
        // This must run before setContentView, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (MainScreenActivity.smartphone)
            if(Build.VERSION.SDK_INT != 26)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_verify_room);

        // Data can reach the screen only through the static field; if it is null, as after
        // close(), the screen finishes before any listener is set.
        if (carData == null) {
            close();
            return;
        }

        findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        Utils.setHeader(findViewById(R.id.controlBarInclude), 0, getString(R.string.will_come_back) + "    " + carData.getTicketToDisplay());

        btVerifyRoom = findViewById(R.id.btVerifyRoom);
        etRoomNumber = findViewById(R.id.etRoomNumber);
        etGuestName = findViewById(R.id.etGuestName);

        // Filters run in array order: upper-casing first, then a 20-character cap, then the
        // blocked-character filter.
        InputFilter[] FilterArray = new InputFilter[3];
        FilterArray[0] = new InputFilter.AllCaps();
        FilterArray[1] = new InputFilter.LengthFilter(20);
        FilterArray[2] = filter;
        etGuestName.setFilters(FilterArray);
        // The view keeps the array it is given, so the room number field needs its own
        FilterArray = new InputFilter[3];
        FilterArray[0] = new InputFilter.AllCaps();
        FilterArray[1] = new InputFilter.LengthFilter(8);
        FilterArray[2] = filter;
        etRoomNumber.setFilters(FilterArray);
        // Restores the button state saved in onSaveInstanceState, so a recreated screen shows the
        // same waiting or verified state.
        if (savedInstanceState!= null) {
            btVerifyRoom.setStatus((VerifyRoomTextView.VERIFY_ROOM_STATUS) savedInstanceState.getSerializable(KEY_SIS_VERIFY_ROOM_STATE));
        }

        btVerifyRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getCurrentFocus(), VerifyRoomActivity.this);
                String roomNumber = etRoomNumber.getText().toString().trim();
                String guestName = etGuestName.getText().toString().trim();
                // Both trimmed fields must be non-empty; otherwise the tap only hides the keyboard
                // and leaves the status unchanged.
                if (!TextUtils.isEmpty(roomNumber) && !TextUtils.isEmpty(guestName)) {
                    new CheckIntegrationGuest(VerifyRoomActivity.this, roomNumber, guestName, carData.getGuid(), carData.getId(), true)
                            .execute();
                }
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_SIS_VERIFY_ROOM_STATE, btVerifyRoom.getStatus());
    }

    private void close() {
        Utils.hideKeyboard(etRoomNumber, this);
        // The record is handed over before the field is cleared, so TicketInfoFragment sees any
        // room data written in onCheckIntegrationGuestSuccess.
        TicketInfoFragment.carData = carData;
        carData = null;
        finish();
    }

    @Override
    public void onCheckIntegrationGuestPreExecute() {
        btVerifyRoom.setStatus(VerifyRoomTextView.VERIFY_ROOM_STATUS.WAITING);
    }

    @Override
    public void onCheckIntegrationGuestErrorWait() {
        btVerifyRoom.setStatus(VerifyRoomTextView.VERIFY_ROOM_STATUS.NOT_VERIFIED);
    }

    @Override
    public void onCheckIntegrationGuestError(ModelError error) {
        // Disabled charging counts as a pass: auto payment is turned off and the typed name and
        // room go down the success path as if they had been confirmed.
        if (error != null && error == ModelError.DISABLED_OPERA_CHARGING) {
            carData.setDisableAutoPayment(true);
            BillToRoomOperaClient client;
            client = new BillToRoomOperaClient();
            client.setCustomerLastName(etGuestName.getText().toString().trim());
            client.setRoomNumber(etRoomNumber.getText().toString().trim());
            onCheckIntegrationGuestSuccess(client);
        } else {
            // Any other error, including null, keeps the screen open in the not-verified state so
            // the user can try again.
            btVerifyRoom.setStatus(VerifyRoomTextView.VERIFY_ROOM_STATUS.NOT_VERIFIED);
        }
    }

    @Override
    public void onCheckIntegrationGuestSuccess(BillToRoomOperaClient client) {
        btVerifyRoom.setStatus(VerifyRoomTextView.VERIFY_ROOM_STATUS.VERIFIED);
        // The room goes into both room fields and the matched flag is set to 1.
        carData.setHotelGuestName(client.getCustomerLastName());
        carData.setHotelGuestRoomNumber(client.getRoomNumber());
        carData.setRoomNumber(client.getRoomNumber());
        carData.setRoomNumberMatched(1);
        setResult(Activity.RESULT_OK);
        // close() has to come last because it clears carData.
        close();
    }
}

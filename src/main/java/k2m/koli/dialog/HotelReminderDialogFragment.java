/*
 * Shows a dialog that asks for a car's room number, last name and first name before a checkout,
 * will-come-back or recheck action. A row appears only when the company's arrival order includes
 * that item and the car has no value for it yet. Update writes the visible rows into the car,
 * stores them locally, queues at most one offline update request, then reports to the callback.
 * The back icon reports a close instead. The car lives in a static field set by the constructor,
 * the action type is saved in instance state, and the instance is retained across configuration
 * changes.
 */
package k2m.koli.dialog;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.model.ModelOfflineRequest;
import k2m.koli.model.ModelSaveNonFunctionalCarFields;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.Utils;

/**
 * Display hotel reminder dialog with room number and name
 *
 */
public class HotelReminderDialogFragment extends DialogFragment {

    public static final String TAG = HotelReminderDialogFragment.class.getSimpleName();

    public static final String KEY_SIS_CAR_ACTION_TYPE = "KEY_SIS_CAR_ACTION_TYPE";

    //Fields
    private LinearLayout llLastName;
    private LinearLayout llRoomNumber;
    private LinearLayout llFirstName;
    private EditText etRoomNumber;
    private EditText etLastName;
    private EditText etFirstName;
    /**
     * Static, so the framework's no-argument re-creation still finds the car; every instance
     * shares it, and the most recently constructed dialog's car wins.
     */
    private static CarData carData;
    private CAR_ACTION_TYPE carActionType;


    public interface HotelReminderDialogCallback {
        void onHotelReminderDialogOkClicked(CAR_ACTION_TYPE carActionType, CarData carData);

        void onHotelReminderDialogClose(CAR_ACTION_TYPE carActionType, CarData carData);

    }

    /**
     * The numeric codes 1 to 3 are what onSaveInstanceState puts in the bundle.
     */
    public enum CAR_ACTION_TYPE {
        CHECKOUT(1),
        WILL_COME_BACK(2),
        RECHECK(3);

        int value;

        CAR_ACTION_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the three constants; any other code returns null. For example, a
         * bundle without the key gives getInt's default of 0, which maps to null.
         */
        public static CAR_ACTION_TYPE getCarActionTypeByCode(int value) {
            for (CAR_ACTION_TYPE carActionType : CAR_ACTION_TYPE.values()) {
                if (carActionType.value == value) {
                    return carActionType;
                }
            }
            return null;
        }
    }

    private HotelReminderDialogCallback callback;

    /**
     * Characters rejected by the input filter below.
     */
    private String blockCharacterSet = "_,;~#^|$%&*!";

    private InputFilter filter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // The whole inserted text is tested as a substring of the set, so typing "#" is
            // dropped but pasting "A#" is kept, because "A#" does not occur in the set. A deletion
            // passes an empty source, which is contained in any string, so "" is returned and the
            // deletion still happens.
            if (source != null && blockCharacterSet.contains(("" + source))) {
                return "";
            }
            // Null tells the framework to accept the input unchanged.
            return null;
        }
    };

    /**
     * Used when the framework re-creates the fragment; the callback is then null until
     * updateCallback supplies one.
     */
    public HotelReminderDialogFragment() {
    }

    public HotelReminderDialogFragment(CarData carData, CAR_ACTION_TYPE carActionType, HotelReminderDialogCallback callback) {
        this.callback = callback;
        HotelReminderDialogFragment.carData = carData;
        this.carActionType = carActionType;
    }

    public void updateCallback(HotelReminderDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retaining the instance keeps callback and carActionType across configuration changes,
        // which the bundle alone would not restore for the callback.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.hotel_reminder_dialog, container, false);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        if (savedInstanceState != null) {
            carActionType = CAR_ACTION_TYPE.getCarActionTypeByCode(savedInstanceState.getInt(KEY_SIS_CAR_ACTION_TYPE));
        }
        Utils.setHeader(view.findViewById(R.id.header), 0,
                getString(R.string.hotel_reminder_header));

        view.findViewById(R.id.ivHeaderBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // The callback gets the action type and car before the dialog is dismissed.
                    callback.onHotelReminderDialogClose(carActionType, carData);
                }
                dismiss();
            }
        });

        view.findViewById(R.id.btUpdateCar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The car is updated first so the callback receives the already-edited car.
                updateCar();
                if (callback != null) {
                    callback.onHotelReminderDialogOkClicked(carActionType, carData);
                }
                dismiss();
            }
        });

        llLastName = (LinearLayout) view.findViewById(R.id.llLastName);
        llRoomNumber = (LinearLayout) view.findViewById(R.id.llRoomNumber);
        llFirstName = (LinearLayout) view.findViewById(R.id.llFirstName);
        etRoomNumber = (EditText) view.findViewById(R.id.etRoomNumber);
        etLastName = (EditText) view.findViewById(R.id.etLastName);
        etFirstName = (EditText) view.findViewById(R.id.etFirstName);
        // Input is upper-cased, then capped at 8 characters for the room and 20 for each name,
        // then checked against the blocked set.
        etRoomNumber.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(8), filter});
        etLastName.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(20), filter});
        etFirstName.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(20), filter});

        // The room row is hidden when the arrival order has no ROOM_NUMBER item or the car already
        // has a room number.
        if (CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.ROOM_NUMBER) == null
                || !TextUtils.isEmpty(carData.getRoomNumber())) {
            llRoomNumber.setVisibility(View.GONE);
        }

        // A missing LAST_NAME item or an existing customer name hides both name rows. The
        // first-name row is also hidden on its own when FIRST_NAME is absent.
        if (CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.LAST_NAME) == null
                || !TextUtils.isEmpty(carData.getCustomerName())) {
            llLastName.setVisibility(View.GONE);
            llFirstName.setVisibility(View.GONE);
        }

        if (CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.FIRST_NAME) == null) {
            llFirstName.setVisibility(View.GONE);
        }

        // Pre-fills an existing first name, even when its row is shown only because the last name
        // is missing.
        if (!TextUtils.isEmpty(carData.getCustomerFirstName())) {
            etFirstName.setText(carData.getCustomerFirstName());
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Without an action type nothing is stored, and restoring then yields null through code 0.
        if (carActionType != null) {
            outState.putInt(KEY_SIS_CAR_ACTION_TYPE, carActionType.getValue());
        }
        super.onSaveInstanceState(outState);
    }

    public void updateCar() {

        // Only visible rows are written, so values the dialog hid keep what the car already had.
        if (llRoomNumber.getVisibility() == View.VISIBLE) {
            carData.setRoomNumber(etRoomNumber.getText().toString());
        }
        if (llLastName.getVisibility() == View.VISIBLE) {
            carData.setCustomerName(etLastName.getText().toString());
        }

        if (llFirstName.getVisibility() == View.VISIBLE) {
            carData.setCustomerFirstName(etFirstName.getText().toString());
        }

        ModelSaveNonFunctionalCarFields carA = new ModelSaveNonFunctionalCarFields(carData);
        // The returned id links the stored fields to the offline request created below.
        int requestId = DatabaseHelper.getInstance(getActivity()).saveNunFunctionalFieldsForCar(carA);

        // A new offline request is added only when none exists yet, so repeated updates leave a
        // single queued request of this type.
        boolean exists = DatabaseHelper.getInstance(getActivity()).existsModelOfflieRequestForCarNonFunctionalUpdate();
        if (!exists) {
            ModelOfflineRequest request = new ModelOfflineRequest();
            request.setRequestId(requestId);
            request.setRequestType(ModelOfflineRequest.RequestType.CAR_UPDATE_NONFUNCTIONAL_FIELDS);
            DatabaseHelper.getInstance(getActivity()).saveOfflineRequest(request);
        }
    }

    @Override
    public void onDestroyView() {
        // Keeps the retained dialog from being dismissed when its view is destroyed
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}

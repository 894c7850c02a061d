package k2m.koli.dialog;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;
import java.util.ArrayList;
import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.KeyboardNumpad;
import k2m.koli.KeyboardQwerty;
import k2m.koli.R;
import k2m.koli.components.AdditionalFieldsFieldsHelper;
import k2m.koli.components.AdditionalServicesFieldsHelper;
import k2m.koli.components.AirportFieldsHelper;
import k2m.koli.components.HotelFieldsHelper;
import k2m.koli.components.ListButton;
import k2m.koli.components.NoSelectionAutoCompleteEditText;
import k2m.koli.components.PaymentsArrivalHelper;
import k2m.koli.components.UniversalFieldsHelper;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelReservation;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.model.enums.VirtualCarMode;
import k2m.koli.task.AddCarDamage;
import k2m.koli.task.CarRepark;
import k2m.koli.task.GetCarDamage;
import k2m.koli.utils.Utils;

import org.apache.commons.lang3.text.WordUtils;

import pl.selvario.model.ModelNfcCar;
import pl.selvario.model.ModelPendingBags;

/**
 * Arrival dialog that registers, edits or rechecks a car. It switches its own on-screen keyboards
 * as fields gain focus and acts as the callback for the tasks and sub-dialogs listed here.
 */
public class NewArrivalDialogFragment extends DialogFragment implements CountryCodeDialogFragment.CountryCodeCallback,
        KeyboardQwerty.KeyboardQwertyCallback, KeyboardNumpad.KeyboardNumpadCallback, CarRepark.CarReparkCallback,
        AddCarDamage.AddCarDamageCallback, GetCarDamage.GetCarDamageCallback,
        MissingVipStickerInfoDialog.MissingVipStickerInfoDialogCallback, UniversalFieldsHelper.PhoneValidCallback,
        HotelReminderDialogFragment.HotelReminderDialogCallback, UniversalFieldsHelper.PricingSelectedCallback,
        UniversalFieldsHelper.PlateSearchCallback {

    public static final String TAG = NewArrivalDialogFragment.class.getSimpleName();
    private static final String TAG_RESERVATION_REQUEST = "TagReservationRequest$NewArrivalDialogFragment";
    private static CustomDialogFragment ticketAlreadyCheckedInDialog;
    /**
     * Start modes kept in type and startType: REGISTER is 0, EDIT is 1, RECHECK is 2. Both fields
     * default to REGISTER, while the static MODE defaults to EDIT.
     */
    public static final int EDIT = 1;
    public static final int REGISTER = 0;
    public static final int RECHECK = 2;
    public static final String KEY_SIS_VIP_ID = "KEY_SIS_VIP_ID";
    public static final String KEY_SIS_FAST_CHECK_IN = "KEY_SIS_FAST_CHECK_IN";
    public static final String KEY_SIS_FAST_CHECK_IN_COMPLETED = "KEY_SIS_FAST_CHECK_IN_COMPLETED";
    public static final String KEY_SIS_ANDROID_GUID = "KEY_SIS_ANDROID_GUID";
    private static final String KEY_SIS_TICKET_NO = "KEY_SIS_TICKET_NO";
    public static final String KEY_SIS_FIRST_NAME = "KEY_SIS_FIRST_NAME";
    public static final String KEY_SIS_DAMAGES = "KEY_SIS_DAMAGES";
    private static final String KEY_SIS_SPEED_CHECK_ID = "KEY_SIS_SPEED_CHECK_ID";
    private static final String KEY_SIS_SPEED_CHECK_DAMAGES = "KEY_SIS_SPEED_CHECK_DAMAGES";
    private static final String KEY_SIS_DONT_PRINT = "KEY_SIS_DONT_PRINT";
    public static final String KEY_SIS_ADD_TO_PROFILE = "KEY_SIS_ADD_TO_PROFILE";
    private static final String KEY_SIS_CHECKING_BAG = "KEY_SIS_CHECKING_BAG";
    private static final String KEY_SIS_IS_VTICKET = "KEY_SIS_IS_VTICKET";
    public static final String KEY_SIS_NO_DAMAGES_CHECKED = "KEY_SIS_NO_DAMAGES_CHECKED";
    public static final String KEY_SIS_NFC_TAG = "KEY_SIS_NFC_TAG";
    public static final String KEY_SIS_NFC_CAR = "KEY_SIS_NFC_CAR";
    public static final String KEY_SIS_NFC_CAR_SERVER = "KEY_SIS_NFC_CAR_SERVER";
    public static final String KEY_SIS_SHOW_NFC_TAG = "KEY_SIS_SHOW_NFC_TAG";
    private static final String KEY_SIS_CHECK_IN_DRIVER_CHANGED = "KEY_SIS_CHECK_IN_DRIVER_CHANGED";
    private static final String KEY_SIS_BAGGAGE_LIST = "KEY_SIS_BAGGAGE_LIST";
    private static final String KEY_SIS_IS_ADDING_BAGGAGE_ENABLED = "KEY_SIS_IS_ADDING_BAGGAGE_ENABLED";
    private static final String KEY_SIS_XPRESS_VISIBILITY = "KEY_SIS_XPRESS_VISIBILITY";
    private static final String KEY_SIS_VIRTUAL_CAR_MODE = "KEY_SIS_VIRTUAL_CAR_MODE";
    private static final String KEY_SIS_TYPE = "KEY_SIS_TYPE";
    public static final String KEY_SIS_DAMAGES_HISTORY = "KEY_SIS_DAMAGES_HISTORY";
    private static final String KEY_SIS_VIP_CARD_NUMBER = "KEY_SIS_VIP_CARD_NUMBER";
    private static final String KEY_SIS_IS_DAMAGES_CONFIRMED = "KEY_SIS_IS_DAMAGES_CONFIRMED";
    private static final String KEY_SIS_LAST_NAME = "KEY_SIS_LAST_NAME";
    private static final String KEY_SIS_EMP_ID = "KEY_SIS_EMP_ID";
    private static final String KEY_SIS_PHOTO_PATH = "KEY_SIS_PHOTO_PATH";
    private static final String KEY_SIS_SIGNATURE_PATH = "KEY_SIS_SIGNATURE_PATH";
    private static final String KEY_SIS_RESERVATION_ID = "KEY_SIS_RESERVATION_ID";
    private static final String KEY_SIS_FLIGHT_NUMBER = "KEY_SIS_FLIGHT_NUMBER";
    private static final String KEY_SIS_TAIL_NUMBER = "KEY_SIS_TAIL_NUMBER";
    public static final String KEY_SIS_ROOM_NUMBER = "KEY_SIS_ROOM_NUMBER";
    private static final String KEY_SIS_HOTEL_TICKET_NUMBER = "KEY_SIS_HOTEL_TICKET_NUMBER";
    private static final String KEY_SIS_TEZ_CODE = "KEY_SIS_TEZ_CODE";
    private static final String KEY_SIS_PREVIOUS_LAST_NAME = "KEY_SIS_PREVIOUS_LAST_NAME";
    private static final String KEY_SIS_IN_NAME_CHANGED = "KEY_SIS_IN_NAME_CHANGED";
    private static final String KEY_SIS_IN_NAME_TEMPORARY = "KEY_SIS_IN_NAME_TEMPORARY";
    private static final String KEY_SIS_KEY_CHAIN = "KEY_SIS_KEY_CHAIN";
    private static final String KEY_SIS_GUEST_NAME = "KEY_SIS_GUEST_NAME";
    private static final String KEY_SIS_CURRENT_RESERVATION = "KEY_SIS_CURRENT_RESERVATION";
    private static final String KEY_SIS_PRICING_ID = "KEY_SIS_PRICING_ID";
    private static final String KEY_SIS_SET_SEND_SMS_VISIBILITY = "KEY_SIS_SET_SEND_SMS_VISIBILITY";
    private static final String KEY_SIS_CHECKIN_DRIVER = "KEY_SIS_CHECKIN_DRIVER";
    private static final String KEY_SIS_START_TYPE = "KEY_SIS_START_TYPE";
    private static final String KEY_SIS_CAR_ID = "KEY_SIS_CAR_ID";
    private static final String KEY_SIS_VERIFY_ROOM_STATE = "KEY_SIS_VERIFY_ROOM_STATE";
    private static final String KEY_SIS_ROOM_NOT_VERIFIED = "KEY_SIS_ROOM_NOT_VERIFIED";
    private static final String KEY_SIS_PIN = "KEY_SIS_PIN";
    private static final String KEY_SIS_CAR_PLATE = "KEY_SIS_CAR_PLATE";
    private static final String KEY_SIS_SPOT = "KEY_SIS_SPOT";
    private static final String KEY_SIS_RETURN_DATE = "KEY_SIS_RETURN_DATE";
    private static final String KEY_SIS_RETURN_TIME = "KEY_SIS_RETURN_TIME";
    private static final String KEY_SIS_CHECKOUT_DATE = "KEY_SIS_CHECKOUT_DATE";
    private static final String KEY_SIS_ADDITIONAL_FIELDS = "KEY_SIS_ADDITIONAL_FIELDS";
    private static final String KEY_SIS_ADDITIONAL_SERVICES = "KEY_SIS_ADDITIONAL_SERVICES";
    private static final String KEY_SIS_NEW_VIP_CHECKED = "KEY_SIS_NEW_VIP_CHECKED";
    private static final String KEY_SIS_PHONE_TO_SEND = "KEY_SIS_PHONE_TO_SEND";
    private static final String KEY_SIS_VIP_CHANGED = "KEY_SIS_VIP_CHANGED";
    private static final String KEY_SIS_EMAIL = "KEY_SIS_EMAIL";
    private static final String KEY_SIS_BACK_FROM_STICKER_UPDATE = "KEY_SIS_BACK_FROM_STICKER_UPDATE";
    private static final String KEY_SIS_CHECKIN_FROM_STICKER = "KEY_SIS_CHECKIN_FROM_STICKER";
    private static final String KEY_SIS_CHECKIN_FROM_KEYCHAIN = "KEY_SIS_CHECKIN_FROM_KEYCHAIN";
    /**
     * The static fields below are shared by every instance of this dialog and outlive any single
     * instance while the process runs.
     */
    private static ModelPayment payment;
    private static boolean isFromKeyChain = false;
    private static boolean sendTezTicketViolationEmail = false;
    public static int MODE = EDIT;
    public static int swipedAmount = 0;
    public static ArrayList<ModelPaymentParameter> carPaymentList = new ArrayList<>();
    public static CarData carData;
    public static ListButton activeCustomList;
    public static View focusEditText;
    public static Object focusTag;
    public static ModelPendingBags pendingBags;
    private static KeyboardNumpad keyboardNumpad;
    private static CustomDialogFragment progressDialog;
    private static CustomDialogFragment phoneNumberDialog;
    private static CustomDialogFragment noDamagesDialog;
    private static CarRepark.CarReparkCallback carReparkCallback;
    private static ArrayList<Long> paymentPhotosAdded = new ArrayList<>();
    private static ArrayList<pl.selvario.model.ModelCarDamage> helpListDamages = new ArrayList<>();
    private static CustomDialogFragment recheckDialog;
    private static CustomDialogFragment rechecked_dialog;
    private static CustomDialogFragment errorDialog;
    private static CustomDialogFragment testDialog;
    private UniversalFieldsHelper universalFieldsHelper;
    private AirportFieldsHelper airportFieldsHelper;
    private PaymentsArrivalHelper paymentsArrivalHelper;
    private AdditionalFieldsFieldsHelper additionalFieldsFieldsHelper;
    private AdditionalServicesFieldsHelper additionalServicesFieldsHelper;
    HotelFieldsHelper hotelFieldsHelper;
    /**
     * A Handler built with no Looper binds to the Looper of the thread that creates the fragment.
     */
    private Handler sendTezTicketViolationEmailHandler = new Handler();
    private long end;
    private String email, photoFilePath, signatureFilePath, pin, reservationId, status, customerPhone;
    private View view;
    private ScrollView scrollView;
    private LinearLayout llContainer;
    private NfcAdapter nfcAdapter;
    private ModelNfcCar nfcCarServer;
    private Button btDone;
    private ImageView btVirtualCarOff;
    private ImageView btVirtualCarOn;
    private boolean reparkCheck, openBaggageActivity = false;
    public ArrayList<ModelBaggage> baggageList = new ArrayList<>();
    private boolean nfcStickerSynced = true;
    private int nfcMode;
    private Boolean isNameTemporary;
    private String previousLastName;
    private boolean isNameChanged = false;
    private boolean showedDialog = false;
    private boolean backFromUpdatingVip = false;
    private boolean checkInFromKeyChain = false;
    private boolean prePaymentSendText = false;
    private boolean setSendSMSInvisible = false;
    private boolean isAddingBaggageEnabled = false;
    public VirtualCarMode virtualCarMode = null;
    private boolean wasCheckInDriverChanged = false;
    private boolean setFirstFocus = false;
    private ModelReservation currentReservation = null;
    /**
     * The filter below drops input made only of these characters.
     */
    private String blockCharacterSet = "_,;~#^|$%&*!";
    private InputFilter filter = (source, start, end, dest, dstart, dend) -> {
        // The whole inserted text must occur inside blockCharacterSet. A single typed blocked
        // character is dropped, but pasted text such as "a_" is not found there and passes
        // unchanged. Returning "" discards the insert, and null keeps it.
        if (source != null && blockCharacterSet.contains("" + String.valueOf(source))) {
            return "";
        }
        return null;
    };
    /**
     * Focus listener for numeric fields. It records the focused view, runs the ticket checks on
     * leaving the ticket field and shows the numeric keyboard.
     */
    View.OnFocusChangeListener numbericField = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.v("ArrivalDialog", "focused et tag: " + v.getTag() + (" hasFocus:" + hasFocus));
            if (hasFocus) {
                focusEditText = v;
                focusTag = focusEditText.getTag();
            }

            // Leaving the ticket field triggers the repark and test ticket checks
            if (ticketNoCheck && v == universalFieldsHelper.getEtTicket() && !hasFocus) {
                String value;
                // For a virtual ticket the typed text is ignored and the fixed value below goes to
                // the repark check.
                if (universalFieldsHelper.isVTicket()) {
                    value = "-10";
                } else {
                    value = universalFieldsHelper.getTicketFieldValue();
                }
                // The test-ticket check runs only when the repark check returns false. A null
                // field value skips both checks.
                if (value != null && !reparkCheck(value)) {
                    checkIsTestTicket();
                }
            }

            if (v == universalFieldsHelper.getEtPhone() && hasFocus) {
                universalFieldsHelper.getEtPhone().setHint("");
            } else if (v == universalFieldsHelper.getEtPhone() && !hasFocus) {
                universalFieldsHelper.getEtPhone().setHint(getString(R.string.paper_upper_case));
            }

            if ((keyboardQwerty != null) && (keyboardNumeric != null)) {
                if (keyboardQwerty.isShown()) {
                    keyboardQwerty.setVisibility(View.GONE);
                }
                if (!keyboardNumeric.isShown()) {
                    keyboardNumeric.setVisibility(View.VISIBLE);
                }
                // focusEditText changes only on focus gain, so on a focus loss this reads the last
                // focused field. Its tag must be an Integer for this cast. A tag of 100 or more
                // selects numpad layout 3, and any other tag selects layout 2.
                if (keyboardNumeric.isShown() && focusEditText.getTag() != null
                        && ((Integer) focusEditText.getTag()) >= 100) {
                    keyboardNumpad.setKeyboardLayout(3);
                } else {
                    keyboardNumpad.setKeyboardLayout(2);
                }
            }
        }
    };
    /**
     * Focus listener for free-text fields. It always hides the numeric keyboard and shows the
     * qwerty one.
     */
    View.OnFocusChangeListener alphanumericField = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.v("ArrivalDialog", "focused et tag: " + v.getTag() + (" hasFocus:" + hasFocus));
            if (hasFocus) {
                focusEditText = v;
                focusTag = focusEditText.getTag();
                // This applies only when the dialog was started in EDIT mode. An empty room guest
                // name is filled from the last name on focus, and a name already entered is left
                // alone.
                if (startType == EDIT && focusEditText != null && focusEditText == hotelFieldsHelper.getEtRoomGuestName()
                        && TextUtils.isEmpty(hotelFieldsHelper.getRoomGuestName()) && !TextUtils.isEmpty(universalFieldsHelper.getLastNameFieldValue())) {
                    hotelFieldsHelper.setRoomGuestNameValue(universalFieldsHelper.getLastNameFieldValue());
                }
            }

            if ((keyboardQwerty != null) && (keyboardNumeric != null)) {
                keyboardNumeric.setVisibility(View.GONE);
                keyboardQwerty.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Focus listener for look-up fields. When focus leaves, the text is matched against the
     * field's custom list.
     */
    private View.OnFocusChangeListener lookUpAndNarrowField = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.v("ArrivalDialog", "focused et tag: " + v.getTag() + (" hasFocus:" + hasFocus));
            if (hasFocus) {
                focusEditText = v;
                focusTag = focusEditText.getTag();
            }

            if ((keyboardQwerty != null) && (keyboardNumeric != null)) {
                if (keyboardNumeric.isShown()) {
                    keyboardNumeric.setVisibility(View.GONE);
                }
                if (!keyboardQwerty.isShown()) {
                    keyboardQwerty.setVisibility(View.VISIBLE);
                }

            }

            if (!hasFocus) {
                String value = ((AutoCompleteTextView) v).getText().toString();
                NoSelectionAutoCompleteEditText autoview = ((NoSelectionAutoCompleteEditText) v);
                // -1 means the view is not tied to an additional car field, so no list check is
                // made.
                if (autoview.getAdditionalFieldId() != -1) {
                    ModelCarField carField = CompanyData.getCarFieldById(autoview.getAdditionalFieldId());
                    if (carField != null) {
                        if (carField.getStringCustomList() != null) {
                            // An exact list entry is kept. A case-insensitive match is rewritten
                            // with capitalizeFully, so "RED CAR" becomes "Red Car". Any other
                            // text, including a partial entry, is cleared.
                            if (!carField.getStringCustomList().contains(value)) {
                                if (Utils.containsCaseInsensitive(value, carField.getStringCustomList())) {
                                    autoview.setText(WordUtils.capitalizeFully(value));
                                } else {
                                    autoview.setText("");
                                }
                            }
                        }
                    }
                }
            }
        }
    };
    private boolean fastCheckIn = false;
    private boolean fastCheckInCompleted = false;
    private boolean vipChanged = false;
    /**
     * Receives the value picked in a ListDialog for whichever ListButton is stored in
     * activeCustomList.
     */
    ListDialog.ListDialogCallback listDialogCallback = new ListDialog.ListDialogCallback() {
        @Override
        public void setValue(String value) {
            if (activeCustomList != null) {
                activeCustomList.setSelectedValue(value);

                // The employee source depends on company flags: all logged-in employees or only
                // active ones.
                ArrayList<ModelEmployee> employees = (CompanyData.isShowAllEmployees() || CompanyData.isAreaKeyControlled()) ? CompanyData.getAllLoggedEmployees() : CompanyData.getActiveEmployees();
                // The loop does not stop at the first match, so with duplicate names the last
                // matching employee's id wins. The driver is flagged as changed even if the same
                // id is picked again.
                for (ModelEmployee emp : employees) {
                    if (emp.name.equals(value)) {
                        empId = emp.id;
                        wasCheckInDriverChanged = true;
                    }
                }
                // This runs after every pick, whether or not the value matched an employee.
                isNfcCardSynced();


                if (activeCustomList.getTag() != null && activeCustomList.getTag() instanceof ArrivalOrderItem) {
                    ArrivalOrderItem tag = (ArrivalOrderItem) activeCustomList.getTag();
                    if (tag.getTypeId() == ArrivalOrderViewItemType.MAKE || tag.getTypeId() == ArrivalOrderViewItemType.COLOR) {
                        // Long make or colour names get a smaller font. "Burgundy" has 8
                        // characters and stays at 16dip, while "Turquoise" has 9 and drops to
                        // 13dip.
                        if (value.length() > 8) {
                            activeCustomList.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                        } else {
                            activeCustomList.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        }
                    }
                }

            }


            // The list is cleared after each pick, so a later setValue with no newly stored list
            // does nothing.
            activeCustomList = null;

        }

        @Override
        public void onListDialogClose() {

        }
    };
    public int type = REGISTER;
    public int startType = REGISTER;
    private long vipId;
    /**
     * Stays -1 until a value picked from a list matches an employee name.
     */
    private long empId = -1;
    private String speedCheckId;
    private TextWatcher ticketNumberTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // This runs on every edit of the ticket field.
        @Override
        public void afterTextChanged(Editable s) {

            // Colour pricing follows the typed ticket number, so it is skipped for a virtual
            // ticket.
            if (CompanyData.isAnyPricingOfColor() && !universalFieldsHelper.isVTicket()) {
                setPricingOfColor(universalFieldsHelper.getTicketFieldValue());
            }
            // Focus moves on whenever the text is exactly 4 characters long. That also happens
            // when a deletion shortens 5 characters to 4.
            if (universalFieldsHelper.getTicketFieldValue().length() == 4) {
                setNextFocus(ArrivalOrderViewItemType.TICKET);
            }

            // The form is revalidated after every change, even when focus has not moved.
            validateForm();
        }
    };
    private boolean dontPrint = false;
    private boolean ticketNoCheck = false;
    private boolean checkInFromSticker = false;
    private boolean alreadyAddedToDB = false;
    private View keyboardQwerty = null;
    private View keyboardNumeric = null;
    private boolean noDamagesChecked;
    private boolean  roomNotVerified;
    private SpeedCheckDamagesDialogFragment speedCheckDamagesDialog;

}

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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import java.util.List;
import k2m.koli.model.CustomList;
import k2m.koli.model.ModelTEZTicketInventory;
import k2m.koli.utils.CarRegistrationHelper;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.SpeedCheckManager;
import pl.selvario.speedcheck.model.ModelCarDamage;
import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;
import java.util.Iterator;
import k2m.koli.BagInventoryActivity;
import k2m.koli.CarInventoryActivity;
import k2m.koli.MainScreenActivity;
import k2m.koli.NfcKeyboard;
import k2m.koli.model.ModelCarReturn;
import k2m.koli.utils.events.AddBaggagesToInventoryEvent;
import k2m.koli.utils.events.AddCarToInventoryEvent;
import org.greenrobot.eventbus.EventBus;
import pl.selvario.model.ModelVip;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import k2m.koli.SearchByPhoneActivity;
import k2m.koli.SearchByPlateActivity;
import k2m.koli.model.ModelKeyChain;
import k2m.koli.utils.Config;
import k2m.koli.utils.DamageUtils;
import k2m.koli.utils.SharedPreferencesUtils;
import pl.selvario.speedcheck.methods.SearchByPhoneResponse;
import pl.selvario.speedcheck.methods.SearchByPlateResponse;
import pl.selvario.speedcheck.model.ModelPhone;
import pl.selvario.speedcheck.model.ModelPhoneCar;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.HashMap;
import k2m.koli.model.ModelOfflinePhoto;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.utils.events.SendTezTicketViolationEmailEvent;
import android.content.Context;
import androidx.fragment.app.FragmentActivity;
import k2m.koli.components.NoSelectionEditText;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View.OnClickListener;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;
import k2m.koli.ReservationActivity;
import k2m.koli.components.PaymentButton;
import k2m.koli.task.CheckIntegrationGuest;
import k2m.koli.utils.OnBarcodeScannerClickListener;
import android.util.Pair;
import android.widget.EditText;
import java.util.Objects;
import k2m.koli.DamagesActivity;
import k2m.koli.NfcAddPhone;
import k2m.koli.model.ModelCoupon;
import k2m.koli.model.ModelVTicket;
import k2m.koli.utils.PriceUtils;
import pl.selvario.model.ModelVipData;
import pl.selvario.speedcheck.model.ModelCar;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import k2m.koli.model.ModelCarDamageDB;
import k2m.koli.model.enums.ReservationType;
import pl.selvario.speedcheck.model.ModelCarPhone;
import k2m.koli.BillToRoomOperaActivity;
import k2m.koli.MarkAsPaidActivity;
import k2m.koli.ValidatePINActivity;
import k2m.koli.model.ModelDictionaryItem;
import pl.selvario.model.ModelVipCarValue;
import android.graphics.Point;
import k2m.koli.ConfirmDamagesActivity;
import k2m.koli.NfcServer;
import k2m.koli.camera.CarDamageInfo;
import pl.selvario.model.PhotoData;
import pl.selvario.speedcheck.model.ModelCarPhoto;
import k2m.koli.model.enums.PricingColor;
import k2m.koli.ChangeTEZCodeActivity;
import k2m.koli.VipCardActivity;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelArea;
import k2m.koli.model.ModelError;
import k2m.koli.task.TransferWithCarRepark;
import k2m.koli.utils.ValetToast;
import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import androidx.fragment.app.FragmentManager;
import k2m.koli.CustomerArrivalScreenActivity;
import k2m.koli.model.ModelPhotoHistory;
import k2m.koli.task.putcarphoto.AsyncSendPicture;
import k2m.koli.task.putcarphoto.AsyncSendPictureCallback;
import k2m.koli.task.putcarphoto.PutCarPhotoResultCode;
import k2m.koli.utils.events.LogoutEvent;
import java.util.Date;
import java.util.Map;
import k2m.koli.PhoneCarActivity;
import k2m.koli.utils.PricingCalculations;
import k2m.koli.utils.cardswiper.CardSwiper;
import k2m.koli.utils.cardswiper.CardSwiperType;
import k2m.koli.BaggageActivity;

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
    private String carID;

    private ArrayList<ModelCarDamage> speedCheckDamages = null;

    private ArrayList<pl.selvario.model.ModelCarDamage> listDamages = new ArrayList<>();
    private ArrayList<pl.selvario.model.ModelCarDamage> listDamagesHistory = new ArrayList<>();
    private long vipCardNumber = 0;
    private long nfcTag = -1;
    private boolean addToProfile = false;

    public long androidGUID = -1;
    private boolean isDamagesConfirmed = false;
    private final CustomDialogFragment.CustomDialogFragmentCallback recheckDialogCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {

        @Override
        public void onYesClicked() {
        }

        @Override
        public void onNoClicked() {
        }

        @Override
        public void on3rdClicked() {
        }

        // Closing the recheck dialog switches this form to RECHECK, clears the pin, refills the
        // fields and reloads damages. carData must be non-null with a numeric id here, or
        // parseLong throws.
        @Override
        public void onClose() {

            ticketNoCheck = true;

            if (ticketNoCheck) {
                type = RECHECK;
                startType = RECHECK;
                setHeaderText();

                pin = null;
                fillCarData();
            }

            enableFieldsByType();

            additionalFieldsFieldsHelper.setType(type);

            validateForm();

            new GetCarDamage(Long.parseLong(carData.getId()), NewArrivalDialogFragment.this).execute();

            // Removal is tried through the fragment's own manager, then the activity's support
            // manager, and finally by dismissing the static recheckDialog. Each step commits
            // allowing state loss, so it still works after the state has been saved.
            try {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                Fragment frag = getFragmentManager().findFragmentByTag("recheckDialog");

                if (frag != null) {
                    transaction.remove(frag);
                }

                transaction.commitAllowingStateLoss();
            } catch (Exception ex) {

                try {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                    Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag("recheckDialog");

                    if (frag != null) {
                        transaction.remove(frag);
                    }

                    transaction.commitAllowingStateLoss();
                } catch (Exception e2) {
                    if (recheckDialog != null) {
                        recheckDialog.dismissAllowingStateLoss();
                    }
                }

            }

            if (CompanyData.getLocationType() == CompanyData.LOCATION_TYPE.HOTEL) {

                // The hotel reminder is shown only without Opera, with overnight pricing, and when
                // room number or last name is part of the arrival order but empty on the car.
                if (!CompanyData.isOperaEnabled() &&
                        ((CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.ROOM_NUMBER) != null && TextUtils.isEmpty(carData.getRoomNumber())) ||
                                (CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.LAST_NAME) != null && TextUtils.isEmpty(carData.getCustomerName()))) &&
                        CompanyData.isPricingOvernightPricing(carData.getPricingId())) {
                    try {
                        new HotelReminderDialogFragment(carData, HotelReminderDialogFragment.CAR_ACTION_TYPE.RECHECK, NewArrivalDialogFragment.this).show(getFragmentManager(), HotelReminderDialogFragment.TAG);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        }
    };

    private final CustomDialogFragment.CustomDialogFragmentCallback ticketAlreadyCheckedInDialogCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {

        @Override
        public void onYesClicked() {
        }

        @Override
        public void onNoClicked() {
        }

        @Override
        public void on3rdClicked() {
        }

        @Override
        public void onClose() {

            if (NewArrivalDialogFragment.this.isVisible()) {
                Log.v("CarRegistration", "ArrivalDialogFragment.this.isVisible(): " + NewArrivalDialogFragment.this.isVisible());
            }

            try {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                Fragment frag = getFragmentManager().findFragmentByTag("ticketAlreadyCheckedInDialog");

                if (frag != null) {
                    transaction.remove(frag);
                }

                transaction.commitAllowingStateLoss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * "Yes" records that no damages were confirmed and clicks Done again so check-in can continue.
     * "No" opens the damages screen instead.
     */
    private CustomDialogFragment.CustomDialogFragmentCallback noDamagesDialogCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
            noDamagesChecked = true;
            btDone.performClick();
        }

        @Override
        public void onNoClicked() {
            // click on damages instead of done
            universalFieldsHelper.getBtDamages().performClick();
        }

        @Override
        public void on3rdClicked() {
        }

        @Override
        public void onClose() {
        }
    };

    private final CustomDialogFragment.CustomDialogFragmentCallback testDialogCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {

        @Override
        public void onYesClicked() {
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
    };


    /**
     * Check-in runs its checks in a fixed order, and any that fails returns before anything is
     * built or saved. Only when all pass is a new CarData assembled and handed to
     * CarRegistrationHelper.
     */
    private View.OnClickListener buttonCheckInOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Exactly one of these holds the field value. With a virtual ticket ticketNo is "" and
            // vTicket is set; otherwise vTicket is null. Both can be null only when the field
            // value is null.
            String ticketNo = !universalFieldsHelper.isVTicket() ? universalFieldsHelper.getTicketFieldValue() : "";
            String vTicket = universalFieldsHelper.isVTicket() ? universalFieldsHelper.getTicketFieldValue() : null;

            // nothing to register without a ticket
            if ((ticketNo == null) && (vTicket == null)) {
                return;
            }

            // A missing ticket number is sent as "-10" before going through substringFirst0s.
            if (ticketNo == null || ticketNo.length() == 0) {
                ticketNo = "-10";
            }

            ticketNo = substringFirst0s(ticketNo);

            if (vTicket == null) {
                vTicket = null;
            }

            boolean isAutoCheckout = false;
            if (CompanyData.getLocationType() == CompanyData.LOCATION_TYPE.HOTEL) {
                isAutoCheckout = CompanyData.isAutomaticCheckout();
            }

            if (!validatePendingBagsFields()) {
                return;
            }

            if (!validateAirportFields()) {
                return;
            }

            if (!validateBagCheckLastNameField()) {
                return;
            }

            if (!reparkCheck(ticketNo) && checkPhoneNumber()) {

                CustomDialogFragment phoneDialog = null;

                if (!(additionalFieldsFieldsHelper.checkAdditionalFields(getFragmentManager()))) {
                    return;
                }

                if (!checkIsPricingSelected()) {
                    return;
                }
                if (!checkPlate()) {
                    return;
                }

                if (!checkCheckInDriver()) {
                    return;
                }

                if (!lastNameHotelCheck()) {
                    return;
                }


                if (hotelFieldsHelper != null) {
                    // Auto-checkout is validated only for startType 0 or 1. A returned dialog is
                    // shown and stops the check-in.
                    if (hotelFieldsHelper.isCheckOutDate() && (startType == 0 || startType == 1)) {
                        phoneDialog = hotelFieldsHelper.validateAutoCheckout();
                        if (phoneDialog != null) {
                            phoneDialog.show(getFragmentManager(), "CustomDialogFragment");
                            return;
                        }
                    }
                }

                if (CompanyData.isParkToPay()) {
                    // The required checkout date applies only to park-to-pay with overnight
                    // pricing, outside virtual car mode ENABLED_ON, and only for startType 0.
                    if ((hotelFieldsHelper != null) && hotelFieldsHelper.isCheckOutDate()
                            && CompanyData.isCheckoutDateRequired()
                            && (universalFieldsHelper.getPricingSelectedPosition() != null)
                            && (universalFieldsHelper
                            .getPricingSelectedPosition().getIsOvernightPricing() == 1
                            && virtualCarMode != VirtualCarMode.ENABLED_ON)
                            && startType == 0) {
                        phoneDialog = hotelFieldsHelper.validateRequiredCheckoutDate();
                        if (phoneDialog != null) {
                            phoneDialog.show(getFragmentManager(), "CustomDialogFragment");
                            return;
                        }
                    }

                    if (!validateMandatoryPrepay()) {
                        new CustomDialogFragment(
                                5,
                                getString(R.string.required_field),
                                getString(R.string.mandatory_pre_pay_validation_message)).show(getFragmentManager(), "CustomDialogFragment");
                        return;
                    }
                }

                if (!roomVerifiedCheck()) {
                    return;
                }

                // The button enters its registering state only after every check has passed.
                // Earlier returns leave it enabled.
                universalFieldsHelper.setCheckInButtonRegistrating(true);

                String[] additionalFields = additionalFieldsFieldsHelper.getAdditionalFieldsToSend(carData);

                long[][] servicesDB = additionalServicesFieldsHelper.getResultAdditionalServices(carData);

                String phoneNumber = universalFieldsHelper.getPhoneString();

                fastCheckIn = true;

                CarData tempCar = new CarData();

                if (carID != null) {
                    tempCar.setId(carID);
                }

                if (type == 1) {
                    tempCar.setLastEditTime(DateUtils.getCurrentServerTimeMillis());
                }


                tempCar.setTicketNo(ticketNo);
                tempCar.setTezCardAlphaCode(universalFieldsHelper.getTezCodeValue());
                tempCar.setCellPhoneNo(phoneNumber);
                // With no pricing selected, -1 is stored as the pricing id.
                tempCar.setPricingId(universalFieldsHelper.getPricingSelectedPosition() == null ? -1 : universalFieldsHelper.getPricingSelectedPosition().getId());
                tempCar.carAdditionalFields = additionalFields;
                tempCar.setGuid(androidGUID);
                tempCar.setPlate(universalFieldsHelper.getCarPlateValue());
                tempCar.setSignaturePhotoPath(signatureFilePath);
                tempCar.setCustomerPhotoPath(photoFilePath);
                tempCar.setDisableAutoPayment(universalFieldsHelper.isDisableBillToRoom());
                tempCar.additionalServices_db = servicesDB;
                tempCar.additionalServices = additionalServicesFieldsHelper.getResultAdditionalServicesModel(carData);
                tempCar.servicesByte = tempCar.getServiceByte();
                tempCar.carPaymentList = (carPaymentList != null) ? carPaymentList : new ArrayList<ModelPaymentParameter>();

                // The company pin is a fallback, used only when a check-in driver is asked for and
                // no pin was entered.
                if (CompanyData.isAskForCheckInDriver() && (pin == null)) {
                    pin = CompanyData.getPin();
                }

                tempCar.user_pin = pin;

                // The virtual ticket, NFC tag and profile names are copied only when the sticker
                // is synced or a tag was read; nfcTag -1 means no tag.
                if (nfcStickerSynced || (nfcTag != -1)) {
                    tempCar.setVTicket(vTicket);
                    tempCar.setPlate(universalFieldsHelper.getCarPlateValue());
                    tempCar.setNfcTag(nfcTag);
                    tempCar.setAddToProfile(true);
                    tempCar.setName(universalFieldsHelper.getLastNameFieldValue());
                    tempCar.setFirstName(universalFieldsHelper.getFirstNameFieldValue());
                }

                // Customer names are set whether or not the profile fields above were.
                tempCar.setCustomerName(universalFieldsHelper.getLastNameFieldValue());
                tempCar.setCustomerFirstName(universalFieldsHelper.getFirstNameFieldValue());

                if (CompanyData.isBumpTheLine() && CompanyData.isEnableValetToOrderXpress()) {
                    // getVipServiceIndex returns -1 when the service is absent. The flag is set
                    // only when that service's status is 2.
                    if (additionalServicesFieldsHelper.getVipServiceIndex() > -1) {
                        tempCar.setBumpTheLineService(tempCar.additionalServices.get(additionalServicesFieldsHelper.getVipServiceIndex()).getStatus() == 2);
                    }
                }
                tempCar.setSpot(universalFieldsHelper.getSpotValue());

                if (speedCheckId != null && !speedCheckId.equals("-100") && !speedCheckId.equals("-2"))
                    SpeedCheckManager.Companion.getInstance().cancelAutoRemovingOfDamagesPhotos();

                tempCar.setCarDamages(listDamages, getActivity());

                Log.v("Damages", "send text " + listDamages);

                List<CustomList> activeEmployees = (virtualCarMode == VirtualCarMode.ENABLED_ON) ? CompanyData.getActiveEmployeesForBellmanAsCustomList() : CompanyData.getActiveEmployeesAsCustomList();

                // Choosing the employee: a check-in driver the user changed wins. Otherwise the
                // current car's employee is kept. Otherwise, if exactly one employee is active,
                // that one is used, else -1. The pool is the bellman list when virtualCarMode is
                // ENABLED_ON.
                if (empId != -1 && wasCheckInDriverChanged)
                    tempCar.employeeId = empId;
                else if ((NewArrivalDialogFragment.carData != null && NewArrivalDialogFragment.carData.employeeId != null) || activeEmployees.size() != 1)
                    tempCar.employeeId = (NewArrivalDialogFragment.carData != null && NewArrivalDialogFragment.carData.employeeId != null) ? NewArrivalDialogFragment.carData.employeeId : -1;
                else
                    tempCar.employeeId = activeEmployees.get(0).getLocalizedDictItemId();


                checkFullPayments(tempCar);

                tempCar.setLocationGuid(CompanyData.getlocGUID());
                tempCar.setAreaId(CompanyData.getAreaId());

                tempCar = setLocationTypeData(tempCar);

                // The helper is stored under androidGUID before registerCar runs, so it can be
                // looked up by the car's GUID while registration is in progress.
                CarRegistrationHelper registrationHelper = new CarRegistrationHelper(tempCar, getActivity(), carPaymentList, carData, pin, type);

                CompanyData.putCarRegistrationHelper(String.valueOf(androidGUID), registrationHelper);

                registrationHelper.registerCar();

                // link the TEZ ticket to this car and release the one it had before
                if (!TextUtils.isEmpty(tempCar.getTezCardAlphaCode()) && !tempCar.getId().startsWith("-")) {
                    ModelTEZTicketInventory ticket = DatabaseHelper.getInstance(getActivity()).getTEZTicketData(tempCar.getTezCardAlphaCode());
                    ModelTEZTicketInventory oldTicket = DatabaseHelper.getInstance(getActivity()).getTEZTicketDataForCarId(tempCar.getId());
                    if (ticket != null && ticket.getCarId() == null) {
                        ticket.setCarId(Long.parseLong(tempCar.getId()));
                        DatabaseHelper.getInstance(getActivity()).updateTEZTicketData(ticket.getTezTicket(), ticket.getCarId());
                    }
                    if (oldTicket != null && !oldTicket.getTezTicket().equals(tempCar.getTezCardAlphaCode())) {
                        oldTicket.setCarId(null);
                        DatabaseHelper.getInstance(getActivity()).updateTEZTicketData(oldTicket.getTezTicket(), oldTicket.getCarId());
                    }
                }

                // The car is added to the local lists only when no car with this GUID exists yet.
                // Repeated clicks therefore do not add duplicates.
                CarData temp = CompanyData.getCarByGuid(tempCar.getGuid());
                Log.v("id_test", "temp " + temp);
                if (temp == null) {

                    CompanyData.getInstance().cars.add(tempCar);
                    CompanyData.getInstance().carsRequestedArray.add(tempCar);
                }
                Log.v("OFFLINE_TEST_CAR", "carDataToSend " + tempCar.getId()
                        + ", guid " + tempCar.getGuid() + ", ticketNo " + tempCar.getTicketNo()
                        + ", cellphoneNO " + tempCar.getCellPhoneNo());

                // Once the car has a positive id, later clicks go through the type 1 path, which
                // stamps the last edit time.
                if (tempCar.getIdAsInt() > 0) {
                    type = 1;
                }

                // The static carData is replaced by the stored car for carID. It falls back to the
                // car just built only if still null.
                CarData toFindCar = CompanyData.getCarById(carID);
                if (toFindCar != null)
                    carData = toFindCar;

                if (carID == null) {
                    tempCar.getId();
                }

                if (carData == null) {
                    carData = tempCar;
                }

                onCarRegistrationSuccess(tempCar.getTicketNo(), tempCar.getCellPhoneNo(), tempCar.getId(), tempCar.getDb_id(), false, -1);
            }
        }
    };

    private View.OnClickListener baggageStatusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openBaggageActivity(null, false);
        }
    };

    private View.OnClickListener addNewBaggageStatusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            openBaggageActivity(null, true);
        }
    };
	private ModelNfcCar nfcCar;

    /**
     * Validates the arrival form, handles VIP name changes and NFC stickers,
     * then registers the car or reparks it.
     */
    View.OnClickListener savePaperFunction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String ticket = universalFieldsHelper.isVTicket() ? "" : universalFieldsHelper.getTicketFieldValue();
            ticket = substringFirst0s(ticket);
            // An all-zero ticket longer than one character collapses to a single zero, so "000" is
            // sent as "0".
            if (ticket != null && ticket.replace("0", "").length() == 0 && ticket.length() > 1) {
                ticket = "0";
            }
	        if (reparkCheck(ticket)) {
		        return;
	        }
            // Checks run in this order, and the first one that fails ends the save with no data
            // built.
            if (!checkPhoneNumber() || !additionalFieldsFieldsHelper.checkAdditionalFields(getFragmentManager()) || !checkIsPricingSelected()) {
                return;
            }

            if (!checkPlate()) {
                return;
            }

            if(!checkCheckInDriver()){
                return;
            }

            if(!validatePendingBagsFields()){
                return;
            }

            if(!validateAirportFields()){
                return;
            }
			if(!lastNameHotelCheck()){
				return;
			}

			if(!validateBagCheckLastNameField()) {
			    return;
            }

            if (hotelFieldsHelper != null && hotelFieldsHelper.isCheckOutDate()) {
                CustomDialogFragment dialog = hotelFieldsHelper.validateAutoCheckout();
                // On a repark (type 2) the auto-checkout warning is not shown and the save goes
                // on.
                if (dialog != null && type != 2) {
                    dialog.show(getFragmentManager(), "CustomDialogFragment");
                    return;
                }
            }
            // The checkout date is enforced only for park-to-pay with overnight pricing. It is
            // skipped for virtual cars, reparks and startType 1.
            if (CompanyData.isParkToPay() && hotelFieldsHelper != null && hotelFieldsHelper.isCheckOutDate()
                    && CompanyData.isCheckoutDateRequired() && universalFieldsHelper.getPricingSelectedPosition() != null &&
                    universalFieldsHelper.getPricingSelectedPosition().getIsOvernightPricing() == 1 && virtualCarMode != VirtualCarMode.ENABLED_ON &&
                    type != 2 && startType != 1) {
                CustomDialogFragment dialog = hotelFieldsHelper.validateRequiredCheckoutDate();
                if (dialog != null) {
                    dialog.show(getFragmentManager(), "CustomDialogFragment");
                    return;
                }
            }
            if(!roomVerifiedCheck()){
                return;
            }

            // The mandatory prepay check is skipped for reparks and startType 1.
            if (CompanyData.isParkToPay() && type != 2 && startType != 1 && !validateMandatoryPrepay()) {
                new CustomDialogFragment(5, getString(R.string.required_field), getString(R.string.mandatory_pre_pay_validation_message))
                        .show(getFragmentManager(), "CustomDialogFragment");
                return;
            }

            if (type == 1 && checkIsTestTicket()) {
                return;
            }
            if (checkForNoDamages()){
				return;
			}
            if (nfcCar != null || (carData != null && carData.getNfcTag() > 0) || (nfcCar != null && carData == null)) {
                // The name comparison runs only on the first pass. The VIP dialog callbacks set
                // isNameTemporary and click Done again, so the second pass skips straight to the
                // sticker logic.
                if(isNameTemporary == null && !showedDialog && !backFromUpdatingVip) {
	                isNfcCardSynced();
	                if (nfcStickerSynced) {
		                ArrivalOrderItem lastNameItem = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.LAST_NAME);
		                ArrivalOrderItem firstNameItem = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.FIRST_NAME);
		                if (carData != null) {
			                if (lastNameItem != null && firstNameItem != null) {
				                String name = carData.getName();
				                if (name == null) {
					                name = "";
				                }
				                String firstName = carData.getFirstName();
				                if (firstName == null) {
					                firstName = "";
				                }
				                // A space is added only when both parts are present. For example,
				                // "Ann" and "Lee" give "Ann Lee", while "" and "Lee" give "Lee". A
				                // 20-character result is cut to its first 15 at the next step.
				                String fullName = (name.length() > 0 && firstName.length() > 0 ? firstName + " " : firstName) + name;
				                // the short name stored for a VIP holds at most 15 characters
				                String storedShortName = fullName.substring(0, fullName.length() < 15 ? fullName.length() : 15);
				                // A differing name is not treated as a change when the entered
				                // short name still equals the stored 15-character prefix.
				                if (!name.equalsIgnoreCase(universalFieldsHelper.getLastNameFieldValue())
						                || !firstName.equalsIgnoreCase(universalFieldsHelper.getFirstNameFieldValue())) {
					                String shortName = getShortName();
					                if (shortName == null || storedShortName == null || !storedShortName.equalsIgnoreCase(shortName)) {
						                isNameChanged = true;
						                Log.v(TAG, "name changed2!");
					                }
				                }
			                } else if (firstNameItem != null) {
				                if (carData.getFirstName() != null && !carData.getFirstName().equalsIgnoreCase(universalFieldsHelper.getFirstNameFieldValue())
						                || carData.getFirstName() == null && universalFieldsHelper.getFirstNameFieldValue().length() > 0) {
					                Log.v(TAG, "first name changed1!");
					                isNameChanged = true;
				                }
			                } else if (lastNameItem != null && (carData.getName() != null && !carData.getName().equalsIgnoreCase(universalFieldsHelper.getLastNameFieldValue())
					                || carData.getName() == null && universalFieldsHelper.getLastNameFieldValue().length() > 0)) {
				                // Only in the last-name-only case is the sticker marked out of
				                // sync right away.
				                nfcStickerSynced = false;
				                Log.v(TAG, "name changed1!");
				                isNameChanged = true;
			                }
		                } else {
			                String phoneString = universalFieldsHelper.getPhoneString();
			                Log.v(TAG, "phone " + phoneString);
			                String vipName = "";
			                String vipFirstName = "";
			                String vipShortName = "";
			                // Here carData is null, so the outer condition guarantees nfcCar is
			                // non-null. If no VIP phone matches, the names stay empty and any
			                // non-empty entered name counts as a change.
			                for (ModelVip vip : nfcCar.getVips()) {
				                Log.v(TAG, "vip phone " + vip.getPhone());
				                if (vip.getPhone().equals(phoneString)) {
					                vipName = vip.getName();
					                vipFirstName = vip.getFirstName();
					                vipShortName = nfcCar.getShortNameForVip(vip);
					                break;
				                }
			                }
			                if (!vipName.equalsIgnoreCase(universalFieldsHelper.getLastNameFieldValue())
					                || !vipFirstName.equalsIgnoreCase(universalFieldsHelper.getFirstNameFieldValue())) {
				                String shortName = getShortName();
				                if (shortName == null || vipShortName == null || !vipShortName.equalsIgnoreCase(shortName)) {
					                isNameChanged = true;
					                Log.v(TAG, "name changed2!");
				                }
			                }
		                }
	                }
                }

                if (!showedDialog && isNameChanged) {
                    CustomDialogFragment dialog = new CustomDialogFragment(3, getString(R.string.vips_name),
                            getString(R.string.vips_name_changed_info), getString(R.string.yes), getString(R.string.no), new CustomDialogFragment.CustomDialogFragmentCallback() {
                        @Override
                        public void onYesClicked() {
                            isNameTemporary = false;
                            btDone.performClick();
                        }

                        @Override
                        public void onNoClicked() {
                            isNameTemporary = true;
                            btDone.performClick();
                        }

                        @Override
                        public void onClose() {
                            showedDialog = false;
                        }

                        @Override
                        public void on3rdClicked() {

                        }
                    }, 0);
                    dialog.show(getActivity().getSupportFragmentManager(), "vipsname");
                    // This stays true while the callbacks re-run the click, so the dialog is not
                    // shown a second time on that pass.
                    showedDialog = true;
                    return;
                }
            }
	        Log.v(TAG, "nfcStickerSynced " + nfcStickerSynced);
            if(type == 1 && isNameChanged) {
                Log.v(TAG, "vip name changed, nfcStickerSynced " + nfcStickerSynced);
                // With no scanned sticker, the existing car's tag is used. This line reads
                // carData, so it must be non-null whenever the name changed on an edit.
                if(nfcTag == -1 && carData.getNfcTag() != -1){
                    nfcTag = carData.getNfcTag();
                }
	            if (nfcTag != -1) {
		            // A temporary name only rechecks the sticker. A permanent one always forces a
		            // sticker rewrite.
		            if (isNameChanged && isNameTemporary) {
			            isNfcCardSynced();
		            } else {
			            nfcStickerSynced = false;
		            }
		            Log.v(TAG, "setting nfcStickerSynced "+nfcStickerSynced);
                }
            }
            // A name made permanent, or a sticker out of sync, sends the user to rewrite the
            // sticker (mode 4, request 62). A newly ticked VIP goes to mode 5, request 63. Both
            // paths stop the save here, and isFromKeyChain skips both.
            if(!isFromKeyChain && (!nfcStickerSynced || (nfcStickerSynced && isNameChanged && !isNameTemporary))){
                vipChanged = true;
	            Log.v(TAG, "updating vip "+nfcStickerSynced);
                Intent i = new Intent(getActivity(), NfcKeyboard.class);
                i.putExtra(NfcKeyboard.KEY_EXTRA_MODE_NFC, 4);
	            nfcCar = createNfcToWrite();
	            i.putExtra("KEY_EXTRA_CAR_NFC", nfcCar);
                i.putExtra(NfcKeyboard.KEY_EXTRA_STICKER_NFC, Long.toString(nfcTag));
                startActivityForResult(i, 62);
                return;
            } else if (!isFromKeyChain && universalFieldsHelper.getNewVipChecked()) {
                vipChanged = true;
                Intent i = new Intent(getActivity(), NfcKeyboard.class);
                i.putExtra(NfcKeyboard.KEY_EXTRA_MODE_NFC, 5);
				nfcCar = createNfcToWrite();
                i.putExtra("KEY_EXTRA_CAR_NFC", nfcCar);
                startActivityForResult(i, 63);
                return;
            }


            String[] additionalFields = additionalFieldsFieldsHelper.getAdditionalFieldsToSend(carData);
            long[][] resultAdditionalServices = additionalServicesFieldsHelper.getResultAdditionalServices(carData);
            String phone = universalFieldsHelper.getPhoneString();

            CarData carDataToSend = new CarData();
            carDataToSend.setVipChanged(vipChanged);
            if (carData != null) {
                carDataToSend.setId(carData.getId());
                // queueId must be non-null here. A car whose queueId is "-1" first receives this
                // device GUID, so the GUID copied next matches the one the new car would get.
                if(carData.queueId.equals("-1")){
                    carData.setGuid(androidGUID);
                }
				carDataToSend.setGuid(carData.getGuid());
            } else if(carID != null) {
                carDataToSend.setId(carID);
            }

			// An empty ticket is replaced by "-11" for a new virtual car, or "-10" when virtual
			// mode is off. An edited virtual car keeps its stored ticket.
			if (ticket != null && ticket.length() > 0) {
				carDataToSend.setTicketNo(ticket);
			} else {
                if (virtualCarMode == VirtualCarMode.ENABLED_ON) {
                    if (type == 1 && carData != null) {
                        carDataToSend.setTicketNo(carData.getTicketNo());
                    } else {
                        carDataToSend.setTicketNo("-11");
                    }
                } else {
                    carDataToSend.setTicketNo("-10");
                }
            }
            if (type == 1 && carData != null) {
                carDataToSend.setVirtualCar(carData.isVirtualCar());
            } else {
                carDataToSend.setVirtualCar(virtualCarMode == VirtualCarMode.ENABLED_ON);
            }
            if (type == 1) {
                carDataToSend.setLastEditTime(DateUtils.getCurrentServerTimeMillis());
            }
            carDataToSend.setTezCardAlphaCode(universalFieldsHelper.getTezCodeValue());

            carDataToSend.setCellPhoneNo(phone);
            carDataToSend.setSignaturePhotoPath(signatureFilePath);
            carDataToSend.setCustomerPhotoPath(photoFilePath);
            if (virtualCarMode == VirtualCarMode.ENABLED_ON) {
                if (type == 1 && carData != null) {
                    carDataToSend.setPricingId(carData.getPricingId());
                } else {
                    carDataToSend.setPricingId(-1);
	                // A new virtual car has no pricing, so the shared payment list is replaced
	                // with an empty one.
	                carPaymentList = new ArrayList<>();
                }
            } else {
	            carDataToSend.setPricingId(universalFieldsHelper.getPricingSelectedPosition() == null ? -1 : universalFieldsHelper.getPricingSelectedPosition().getId());
	            // Damage photo auto-removal is cancelled only for a real speed-check id, not
	            // "-100" or "-2".
	            if (speedCheckId != null && !speedCheckId.equals("-100") && !speedCheckId.equals("-2")) {
		            SpeedCheckManager.Companion.getInstance().cancelAutoRemovingOfDamagesPhotos();
	            }
	            carDataToSend.setCarDamages(listDamages, getActivity());
	            Log.v("Damages", "done/save "+String.valueOf(listDamages));
            }
            carDataToSend.carAdditionalFields = additionalFields;
            carDataToSend.setDisableSendSms(setSendSMSInvisible);
            carDataToSend.setPlate(universalFieldsHelper.getCarPlateValue());
            carDataToSend.setNfcTag(nfcTag);
            carDataToSend.setCustomerName(universalFieldsHelper.getLastNameFieldValue());
            carDataToSend.setCustomerFirstName(universalFieldsHelper.getFirstNameFieldValue());
			if(carData == null){
				carDataToSend.setGuid(androidGUID);
			}
            // Without a server NFC car, the record is always added to the profile. With one, it is
            // added when the matched VIP's stored name differs. The flag is a field, so a true
            // value carries over to later clicks.
            if (nfcCarServer != null) {
                carDataToSend.setVipCarId(nfcCarServer.getId());
                for (ModelVip vip : nfcCarServer.getVips()) {
                    Log.v(TAG, "vip check name:" + vip.getPhone() + "," + universalFieldsHelper.getPhoneString() + "," + vip.getName() + "," + universalFieldsHelper.getLastNameFieldValue());
                    if (vip.getPhone().equals(universalFieldsHelper.getPhoneString())) {
                        carDataToSend.setVipId(vip.getVipId());
                        if (!vip.getName().equals(universalFieldsHelper.getLastNameFieldValue())
                                || !vip.getFirstName().equals(universalFieldsHelper.getFirstNameFieldValue())) {
                            addToProfile = true;
                        }
                        break;
                    }
                }
                carDataToSend.setAddToProfile(addToProfile);
            }else {
                carDataToSend.setAddToProfile(true);
            }
            // Unboxing a null Boolean would throw at the checks below, so a save that never
            // reached the VIP dialog counts as a permanent name.
            if(isNameTemporary == null){
	            isNameTemporary = false;
            }
            carDataToSend.setVTicket(universalFieldsHelper.isVTicket() ? universalFieldsHelper.getTicketFieldValue() : "");

            // Name precedence: a permanent name takes the typed fields. A temporary name takes the
            // matching VIP's stored names from the NFC car; with no match, the names are left
            // unset. Otherwise it takes the existing car's names.
            if (nfcCar != null && !isNameTemporary) {
	            carDataToSend.setName(universalFieldsHelper.getLastNameFieldValue());
	            carDataToSend.setFirstName(universalFieldsHelper.getFirstNameFieldValue());
            } else if(nfcCar == null && !isNameTemporary){
	            carDataToSend.setName(universalFieldsHelper.getLastNameFieldValue());
	            carDataToSend.setFirstName(universalFieldsHelper.getFirstNameFieldValue());
            } else if (nfcCar != null) {
	            ModelVip modelVip = null;
                for (ModelVip vip : nfcCar.getVips()) {
                    if (vip.getPhone().equals(universalFieldsHelper.getPhoneString())) {
	                    modelVip = vip;
	                    break;
                    }
                }
                if(modelVip != null) {
	                carDataToSend.setName(modelVip.getName());
	                carDataToSend.setFirstName(modelVip.getFirstName());
                }

            } else if(carData != null){
	            carDataToSend.setName(carData.getName());
	            carDataToSend.setFirstName(carData.getFirstName());
            }

            carDataToSend.additionalServices_db = resultAdditionalServices;
            carDataToSend.additionalServices = additionalServicesFieldsHelper.getResultAdditionalServicesModel(carData);
            // The services byte is derived from additionalServices, so it must be computed after
            // that list is set.
            carDataToSend.servicesByte = carDataToSend.getServiceByte();

            if (CompanyData.isBumpTheLine() && CompanyData.isEnableValetToOrderXpress()
                    && additionalServicesFieldsHelper.getVipServiceIndex() > -1) {
                carDataToSend.setBumpTheLineService(carDataToSend.additionalServices
                        .get(additionalServicesFieldsHelper.getVipServiceIndex()).getStatus() == 2);
            }
            carDataToSend.carPaymentList = carPaymentList != null ? carPaymentList : new ArrayList<>();
            // Without a driver PIN entered, the company PIN is used when a check-in driver is
            // required.
            if(CompanyData.isAskForCheckInDriver() && pin == null){
                pin = CompanyData.getPin();
            }
            carDataToSend.user_pin = pin;
            // Only a new arrival (type 0) gets a check-in date, while an edit (type 1) gets a
            // last-edit time instead.
            if(type == 0){
                carDataToSend.initializeDateIn();
            }
            carDataToSend.setSpot(universalFieldsHelper.getSpotValue());
            carDataToSend.setDisableAutoPayment(universalFieldsHelper.isDisableBillToRoom());
            List<CustomList> customLists = virtualCarMode == VirtualCarMode.ENABLED_ON ? CompanyData.getActiveEmployeesForBellmanAsCustomList() : CompanyData.getActiveEmployeesAsCustomList();
            // Employee precedence: a driver explicitly changed by the user, then the only active
            // employee for a new or unassigned car, then -1 when nothing is known, else the car's
            // current employee.
            if(empId != -1 && wasCheckInDriverChanged){
                carDataToSend.employeeId = empId;
            }else if((carData == null || carData.employeeId == null) && customLists.size() == 1) {
                carDataToSend.employeeId = customLists.get(0).getLocalizedDictItemId();
            }
            else if(carData == null || carData.employeeId == null){
                carDataToSend.employeeId = -1L;
            }
            else{
                carDataToSend.employeeId = carData.employeeId;
            }

       		carDataToSend = setLocationTypeData(carDataToSend);
          	Log.v("OFFLINE_TEST_CAR", "carDataToSend "+carDataToSend.getId()+", guid "+carDataToSend.getGuid()+", ticketNo "+carDataToSend.getTicketNo());

            if (type == 2) {
                // The check-in driver is resolved by exact name match against the active or all
                // logged-in employee list.
                if (empId == -1) {
	                List<ModelEmployee> employees = !CompanyData.isShowAllEmployees() && !CompanyData.isAreaKeyControlled() ? CompanyData.getActiveEmployees() : CompanyData.getAllLoggedEmployees();
                    for (ModelEmployee employee : employees) {
                        if (employee.name.equals(universalFieldsHelper.getCheckInDriverFieldValue())) {
                            empId = employee.id;
                            break;
                        }
                    }
                }

                // The chosen driver re-runs the click. Closing the list sets empId to 0, which is
                // not -1, so the next pass goes on to repark without prompting again.
                if (CompanyData.isAskForCheckInDriver() && empId == -1) {
				    ModelCarField modelCarField = new ModelCarField();
                    modelCarField.setFieldName(getString(R.string.header_assign_employee_for_checkin));
                    modelCarField.setCustomList(CompanyData.getActiveEmployeesAsCustomList());
                    ListDialog listDialog = new ListDialog(modelCarField, new ListDialog.ListDialogCallback() {
                        @Override
                        public void setValue(String value) {
                            universalFieldsHelper.setCheckInDriverFieldValue(value);
                            btDone.performClick();
                        }

                        @Override
                        public void onListDialogClose() {
                            empId = 0;
                            btDone.performClick();
                        }
                    });
                    // Showing the dialog can throw. The dialog is then handed to whichever
                    // inventory or main activity instance exists.
                    try {
                        listDialog.show(getChildFragmentManager(), ListDialog.class.getSimpleName());
                    }catch (Exception e ){
                        e.printStackTrace();
                        if (CarInventoryActivity._instance != null) {
                            CarInventoryActivity._instance.handleDialog(listDialog, true);
                        } else if(BagInventoryActivity.Companion.get_instance() != null) {
                            BagInventoryActivity.Companion.get_instance().handleDialog(listDialog, true);
                        } else {
                            MainScreenActivity._instance.handleDialog(listDialog, true);
                        }
                    }
                    return;
                }

				// A repark needs an existing car with a numeric id.
				new CarRepark(Long.parseLong(carData.getId()), NewArrivalDialogFragment.this, empId).execute();
			} else {

                checkFullPayments(carDataToSend);

                Log.v(TAG, "sending car data; nfc " + carDataToSend.getNfcTag());

                // One registration helper exists per device GUID. If one is already running, the
                // car is queued to it instead of starting another registration.
                CarRegistrationHelper carRegistrationHelper = CompanyData.getCarRegistrationHelper(String.valueOf(androidGUID));
                if (carRegistrationHelper == null) {
                    carRegistrationHelper = new CarRegistrationHelper(carDataToSend, getActivity(), carPaymentList, carData, pin, type);
                    carRegistrationHelper.registerCar();
                } else {
                    carRegistrationHelper.addCarToSend(carDataToSend);
                }
                // A virtual car edited with no baggage also stores a zero-amount car return
                // offline.
                if (type == 1 && isBaggageListEmpty() && carDataToSend.isVirtualCar()) {
                    ModelCarReturn carReturn = new ModelCarReturn();
                    CompanyData.updateCar(carData);
                    carReturn.setCarId(Long.parseLong(carData.getId()));
                    carReturn.setAndroidCarAmount(0);
                    carReturn.saveOffline(getActivity());
                }

                else if (!TextUtils.isEmpty(carDataToSend.getTezCardAlphaCode()) && !carDataToSend.getId().startsWith("-")) {
                    ModelTEZTicketInventory ticketInventory = DatabaseHelper.getInstance(getActivity()).getTEZTicketData(carDataToSend.getTezCardAlphaCode());
                    ModelTEZTicketInventory ticketInventoryByCar = DatabaseHelper.getInstance(getActivity()).getTEZTicketDataForCarId(carDataToSend.getId());

                    if (ticketInventory != null && ticketInventory.getCarId() == null) {
                        ticketInventory.setCarId(Long.parseLong(carDataToSend.getId()));
                        DatabaseHelper.getInstance(getActivity()).updateTEZTicketData(ticketInventory.getTezTicket(), ticketInventory.getCarId());
                    }

                    if (ticketInventoryByCar != null && !ticketInventoryByCar.getTezTicket().equals(carDataToSend.getTezCardAlphaCode())) {
                        ticketInventoryByCar.setCarId(null);
                        DatabaseHelper.getInstance(getActivity()).updateTEZTicketData(ticketInventoryByCar.getTezTicket(), ticketInventoryByCar.getCarId());
                    }
                }
                // The car is added to the in-memory lists only when no car with the same GUID is
                // there, so repeated saves don't duplicate it.
                CarData temp = CompanyData.getCarByGuid(carDataToSend.getGuid());
                Log.v("id_test", "temp " + temp);
                if (temp == null) {
                    CompanyData.getInstance().cars.add(carDataToSend);
                    CompanyData.getInstance().carsRequestedArray.add(carDataToSend);
                }
                if(MainScreenActivity._instance!=null && MainScreenActivity._instance.ticketsFragment!=null){
                    MainScreenActivity._instance.ticketsFragment.redrawList();
                }
                if(!universalFieldsHelper.isFastCheckIn() && CarInventoryActivity._instance != null) {
                    EventBus.getDefault().post(new AddCarToInventoryEvent(carDataToSend));
                } else if(BagInventoryActivity.Companion.get_instance() != null) {
                    EventBus.getDefault().post(new AddBaggagesToInventoryEvent(baggageList));
                }
                closeArrivalDialogFragment();
            }
            if(MainScreenActivity.smartphone && getActivity() != null){
                InputMethodManager inputMethodManager =  (InputMethodManager) getActivity().getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(universalFieldsHelper.getEtTicket().getWindowToken(), 0);

            }

            // This is reached only when the click is not ended by an earlier return, which leaves
            // the flag as it was.
            isFromKeyChain = false;
        }
    };

    private ModelKeyChain keyChain;
    private String keyTag;
    private String tezCard;

    private long start;

    private final CustomDialogFragment.CustomDialogFragmentCallback phoneNumberDialogCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {

        @Override
        public void onNoClicked() {

        }

        @Override
        public void onYesClicked() {

        }

        @Override
        public void onClose() {

        }

        @Override
        public void on3rdClicked() {

        }

    };

    private SpeedCheckManager.SearchCallback<SearchByPhoneResponse> searchByPhoneCallback = new SpeedCheckManager.SearchCallback<SearchByPhoneResponse>() {
        @Override
        public boolean onSearchSuccess(SearchByPhoneResponse response) {
            // A null or empty result opens nothing; failures are also ignored.
            if (response.getPhones() != null && !response.getPhones().isEmpty()) {
                ArrayList<ModelPhone> phones = new ArrayList<ModelPhone>();
                for (ModelPhone phone : response.getPhones()) {
                    // Each phone is cloned, so clearing cars below does not change the objects in
                    // the response.
                    ModelPhone p = phone.clone();
                    // With ENABLED_ON the cars are dropped, so only entries with a first or last
                    // name survive the filter below.
                    if (virtualCarMode == VirtualCarMode.ENABLED_ON) {
                        p.setCars(null);
                    }
                    boolean carCompliant = false;
                    if (p.getCars() != null) {
                        for (ModelPhoneCar c : p.getCars()) {
                            if (c.getPlate() != null && !c.getPlate().trim().isEmpty()) {
                                carCompliant = true;
                            }
                        }
                    }
                    // A phone is listed only with a non-blank first name, last name or at least
                    // one car with a non-blank plate; the filtered list may still be empty when
                    // the activity opens.
                    if ((p.getFirstName() != null && !p.getFirstName().trim().isEmpty()) || (p.getLastName() != null && !p.getLastName().trim().isEmpty()) || carCompliant) {
                        phones.add(p);
                    }
                }

                Intent intent = SearchByPhoneActivity.Companion.newInstance(getActivity(), phones);
                startActivityForResult(intent, 85);
            }
            return true;
        }

        @Override
        public boolean onSearchFailed(Throwable error) {
            return true;
        }
    };

    private SpeedCheckManager.SearchCallback<SearchByPlateResponse> searchByPlateCallback = new SpeedCheckManager.SearchCallback<SearchByPlateResponse>() {
        @Override
        public boolean onSearchSuccess(SearchByPlateResponse response) {
            Intent intent = SearchByPlateActivity.Companion.newInstance(getActivity(), response.getCars());
            startActivityForResult(intent, 86);
            // Called on success and on failure alike, so the helper always leaves its searching
            // state.
            universalFieldsHelper.notifyPlateSearchFinished();
            return true;
        }

        @Override
        public boolean onSearchFailed(Throwable error) {
            new CustomDialogFragment(5, getString(R.string.problem_occurred), getString(R.string.server_connection_problem)).show(getFragmentManager(), "CustomDialogFragment");
            universalFieldsHelper.notifyPlateSearchFinished();
            return true;
        }
    };

    private SpeedCheckManager.DamagesCallback damagesCallback = new SpeedCheckManager.DamagesCallback() {
        @Override
        public boolean onDamagesLoaded(String speedCheckId, List<ModelCarDamage> damages, boolean photosLoaded) {
            // Previous speed-check damages are cleared before the new result is taken.
            clearSpeedCheckDamages(true);
            // Only a result for the id currently held in speedCheckId is stored, so a late reply
            // for an earlier search leaves speedCheckDamages empty after the clear above.
            if (NewArrivalDialogFragment.this.speedCheckId != null && NewArrivalDialogFragment.this.speedCheckId.equals(speedCheckId)) {
                NewArrivalDialogFragment.this.speedCheckDamages = new ArrayList<ModelCarDamage>();
                NewArrivalDialogFragment.this.speedCheckDamages.addAll(damages);
            }
            // When photos are not loaded, the photos callback is invoked directly so the damages
            // are still converted and merged.
            if (!photosLoaded) {
                NewArrivalDialogFragment.this.damagesPhotosCallback.onDamagesPhotosLoaded();
            }
            return true;
        }

        @Override
        public boolean onDamagesLoadingFailed(Throwable error) {
            clearSpeedCheckDamages();
            if (speedCheckDamagesDialog != null && speedCheckDamagesDialog.isVisible()) {
                speedCheckDamagesDialog.setDamagesLoadingFailed();
            }
            return true;
        }
    };

    private SpeedCheckManager.DamagesPhotosCallback damagesPhotosCallback = new SpeedCheckManager.DamagesPhotosCallback() {
        @Override
        public boolean onDamagesPhotosLoaded() {
            // Recreated if null so the merge below always has a target list.
            if (listDamages == null) {
                listDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
            }
            // Speed-check damages are merged only when the server NFC car brings no damages of its
            // own, so server damages always take precedence.
            if (NewArrivalDialogFragment.this.nfcCarServer == null || NewArrivalDialogFragment.this.nfcCarServer.getDamages() == null || NewArrivalDialogFragment.this.nfcCarServer.getDamages().isEmpty()) {
                final ArrayList<pl.selvario.model.ModelCarDamage> adapted = convertSpeedCheckDamages();
                listDamages.addAll(DamageUtils.INSTANCE.merge(adapted));
                setDamagesCount();
                // New damages reset the confirmation, so the user has to confirm the list again.
                if (!adapted.isEmpty()) {
                    isDamagesConfirmed = false;
                }
            }
            if (speedCheckDamagesDialog != null) {
                speedCheckDamagesDialog.dismiss();
                // The dialog's own callback decides the next step, showing the damages screen or
                // clicking btDone again; with no callback the reference is just dropped.
                if (speedCheckDamagesDialog.getSpeedCheckDamagesCallback() != null) {
                    speedCheckDamagesDialog.getSpeedCheckDamagesCallback().onDamagesLoaded();
                } else {
                    speedCheckDamagesDialog = null;
                }
            }
            return true;
        }
    };

    private SpeedCheckDamagesDialogFragment.SpeedCheckDamagesCallback speedCheckDamagesLoadingDialogCallback = new SpeedCheckDamagesDialogFragment.SpeedCheckDamagesCallback() {
        @Override
        public void onDamagesReload() {
            // The loading state is shown only while the dialog is visible; the reload is requested
            // regardless.
            if (speedCheckDamagesDialog != null && speedCheckDamagesDialog.isVisible()) {
                speedCheckDamagesDialog.setDamagesLoading();
            }
            SpeedCheckManager.Companion.getInstance().getDamages(speedCheckId);
        }

        @Override
        public void onDamagesLoaded() {
            speedCheckDamagesDialog = null;
            showDamagesActivity();
        }

        @Override
        public void onDamagesLoadingCancel() {
            speedCheckDamagesDialog = null;
            showDamagesActivity();
        }

        @Override
        public void onDismissed() {
            speedCheckDamagesDialog = null;
        }
    };

    /**
     * Same as the callback above, but a finished load repeats the btDone click so the interrupted
     * step continues; a cancel still opens the damages screen.
     */
    private SpeedCheckDamagesDialogFragment.SpeedCheckDamagesCallback checkoutDamagesLoadingDialogCallback = new SpeedCheckDamagesDialogFragment.SpeedCheckDamagesCallback() {
        @Override
        public void onDamagesReload() {
            if (speedCheckDamagesDialog != null && speedCheckDamagesDialog.isVisible()) {
                speedCheckDamagesDialog.setDamagesLoading();
            }
            SpeedCheckManager.Companion.getInstance().getDamages(speedCheckId);
        }

        @Override
        public void onDamagesLoaded() {
            speedCheckDamagesDialog = null;
            btDone.performClick();
        }

        @Override
        public void onDamagesLoadingCancel() {
            speedCheckDamagesDialog = null;
            showDamagesActivity();
        }

        @Override
        public void onDismissed() {
            speedCheckDamagesDialog = null;
        }
    };

    /**
     * Used by the framework to re-create the fragment; only default field values apply then.
     */
    public NewArrivalDialogFragment() {
    }

    public NewArrivalDialogFragment(int pUnused) {
        type = 0;
        startType = 0;
        // Prefixing "0" leaves the digits unchanged, e.g. "123" becomes "0123" and parses to 123;
        // a non-numeric id throws NumberFormatException.
        if (!CompanyData.isAskForCheckInDriver()) empId = Long.parseLong("0" + CompanyData.getEmployeeId());

        MODE = 1;

        helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
        carPaymentList = new ArrayList<ModelPaymentParameter>();

        isFromKeyChain = false;

        carData = null;
        pendingBags = null;

        swipedAmount = 0;

        start = DateUtils.getCurrentServerTimeMillis();
    }

    public NewArrivalDialogFragment(long pVipCardNumber) {
        type = 0;
        carData = null;
        pendingBags = null;
        startType = 0;
        if (!CompanyData.isAskForCheckInDriver()) empId = Long.parseLong("0" + CompanyData.getEmployeeId());

        vipCardNumber = pVipCardNumber;
        MODE = 1;

        helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
        carPaymentList = new ArrayList<ModelPaymentParameter>();

        swipedAmount = 0;

        isFromKeyChain = false;
    }

    public NewArrivalDialogFragment(CarData pCarData, ModelPendingBags pPendingBags, long pEmpId) {
        // type and startType always get the same value at construction.
        type = 1;
        startType = 1;
        carData = pCarData;
        pendingBags = pPendingBags;
        carID = pCarData.getId();
        empId = pEmpId;

        MODE = 1;
        // An NFC tag wins over a tezCard code; a car with both gets MODE 3.
        if (pCarData.getNfcTag() > 0) {
            MODE = 3;
        } else {
            if (pCarData.getTezCardAlphaCode() != null && pCarData.getTezCardAlphaCode().length() > 0) {
                MODE = 2; //tezCard
            }
        }

        helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
        carPaymentList = new ArrayList<ModelPaymentParameter>();
        swipedAmount = 0;

        isFromKeyChain = false;

        start = DateUtils.getCurrentServerTimeMillis();
    }

    public NewArrivalDialogFragment(CarData pCarData, int pType) {
        type = pType;
        startType = pType;
        carData = pCarData;
        pendingBags = null;
        carID = pCarData.getId();
        if (!CompanyData.isAskForCheckInDriver()) empId = Long.parseLong("0" + CompanyData.getEmployeeId());

        MODE = 1;
        if (pCarData.getNfcTag() > 0) {
            MODE = 3;
        } else {
            if (pCarData.getTezCardAlphaCode() != null && pCarData.getTezCardAlphaCode().length() > 0) {
                MODE = 2; //tezCard
            }
        }

        helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
        carPaymentList = new ArrayList<ModelPaymentParameter>();

        isFromKeyChain = false;

        swipedAmount = 0;

        start = DateUtils.getCurrentServerTimeMillis();
    }

    public NewArrivalDialogFragment(String tezCardAlphaCode) {
        type = 0;
        carData = null;
        pendingBags = null;
        startType = 0;
        if (!CompanyData.isAskForCheckInDriver()) empId = Long.parseLong("0" + CompanyData.getEmployeeId());

        tezCard = tezCardAlphaCode;
        MODE = 2;

        helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
        carPaymentList = new ArrayList<ModelPaymentParameter>();

        swipedAmount = 0;

        isFromKeyChain = false;
    }

    public NewArrivalDialogFragment(ModelPendingBags pPendingBags, long pEmpId) {
        int pType = 0;
        type = pType;
        startType = pType;
        carData = null;
        pendingBags = pPendingBags;
        empId = pEmpId;
        int pMode = 1;
        MODE = pMode;

        helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
        carPaymentList = new ArrayList<ModelPaymentParameter>();

        swipedAmount = 0;

        isFromKeyChain = false;

        virtualCarMode = VirtualCarMode.ENABLED_ON;
    }

    public NewArrivalDialogFragment(ModelKeyChain pKeyChain, int pType) {
        // kontruktor z klucza
        type = pType;
        carData = null;
        pendingBags = null;
        startType = pType;
        keyChain = pKeyChain;
        if (!CompanyData.isAskForCheckInDriver()) {
            empId = Long.parseLong("0" + CompanyData.getEmployeeId());
        }
        checkInFromKeyChain = true;

        isFromKeyChain = true;

        MODE = 3;

        helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
        carPaymentList = new ArrayList<ModelPaymentParameter>();

        swipedAmount = 0;
    }

    public NewArrivalDialogFragment(ModelNfcCar pNfcCar) {
        // kontruktor z karty
        nfcCar = pNfcCar;
        carData = null;
        pendingBags = null;
        type = 0;
        startType = 0;
        checkInFromSticker = true;
        if (!CompanyData.isAskForCheckInDriver()) {
            empId = Long.parseLong("0" + CompanyData.getEmployeeId());
        }

        MODE = 3;

        helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
        carPaymentList = new ArrayList<ModelPaymentParameter>();

        swipedAmount = 0;

        isFromKeyChain = false;
    }

    public NewArrivalDialogFragment(String pKeyTag, boolean pReparkCheck) {
        // konstruktor z klucza
        type = 0;
        carData = null;
        pendingBags = null;
        startType = 0;
        if (!CompanyData.isAskForCheckInDriver()) empId = Long.parseLong("0" + CompanyData.getEmployeeId());

        keyTag = pKeyTag;
        reparkCheck = pReparkCheck;
        MODE = 1;

        helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
        carPaymentList = new ArrayList<ModelPaymentParameter>();

        swipedAmount = 0;

        isFromKeyChain = false;
    }

    public NewArrivalDialogFragment(String pNfcTag, VirtualCarMode pVirtualPlate) {
        int pType = 0;
        type = pType;
        carData = null;
        pendingBags = null;
        startType = pType;
        if (!CompanyData.isAskForCheckInDriver()) empId = Long.parseLong("0" + CompanyData.getEmployeeId());

        MODE = 1;

        helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
        carPaymentList = new ArrayList<ModelPaymentParameter>();

        swipedAmount = 0;

        isFromKeyChain = false;

        // Set before addBaggageByNfcTag runs, so that call already sees the virtual car mode.
        virtualCarMode = pVirtualPlate;

        addBaggageByNfcTag(pNfcTag, true);

        openBaggageActivity = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CompanyData.setDoNotLogout(true);

        // The theme is set before super.onCreate so it applies to the views created afterwards.
        getActivity().setTheme(Config.getTheme());
        super.onCreate(savedInstanceState);

        nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());

        if (CompanyData.isSwiperNeeded() && SharedPreferencesUtils.readSwiperTypeEnabled(getActivity()) != null) {
            connectToSwiper();
        }

        // A fresh dialog takes a new GUID from server time, unless it edits an existing car whose
        // GUID is not -1; a re-created dialog reads the GUID back from the bundle so it stays the
        // same.
        if (savedInstanceState == null) {
            if (type == 0 || carData == null) {
                androidGUID = DateUtils.getCurrentServerTimeMillis();
            } else {
                androidGUID = carData.getGuid();
                if (androidGUID == -1) {
                    androidGUID = DateUtils.getCurrentServerTimeMillis();
                }
            }
        } else {
            androidGUID = savedInstanceState.getLong("KEY_SIS_ANDROID_GUID");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Must be requested before the dialog's content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // attachToRoot is false because the dialog framework adds the returned view itself.
        view = inflater.inflate(R.layout.new_arrival_dialog, group, false);
        setHeaderText();
        if (Config.getTheme() == R.style.Theme_Dark) {
            Utils.textViewGradient((TextView) view.findViewById(2131231874));
        }
        // Back press and outside touches do nothing, so the close button below is the only way out
        // and its checks always apply.
        setCancelable(false);
        this.keyboardNumeric = view.findViewById(R.id.keyboardNumeric);
        this.keyboardQwerty = view.findViewById(R.id.keyboardQwerty);
        View keyboardQwerty = this.keyboardQwerty;
        if (keyboardQwerty != null) {
            new KeyboardQwerty(keyboardQwerty, this);
        }
        View keyboardNumeric = this.keyboardNumeric;
        if (keyboardNumeric != null) {
            // Static, so it always holds the numpad of the most recently created dialog.
            keyboardNumpad = new KeyboardNumpad(keyboardNumeric, this, 2);
        }
        llContainer = (LinearLayout) view.findViewById(R.id.llContainer);
        btDone = (Button) view.findViewById(R.id.savePaperButton);
        btDone.setOnClickListener(savePaperFunction);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView1);
        universalFieldsHelper = new UniversalFieldsHelper(getActivity(), llContainer, this, this);
        additionalFieldsFieldsHelper = new AdditionalFieldsFieldsHelper(getActivity(), getFragmentManager(),
                llContainer, listDialogCallback, this.keyboardQwerty, this.keyboardNumeric, numbericField,
                alphanumericField, filter, lookUpAndNarrowField);
        additionalServicesFieldsHelper = new AdditionalServicesFieldsHelper(getActivity(), getActivity(), llContainer,
                scrollView);
        additionalFieldsFieldsHelper.setType(this.type);
        this.hotelFieldsHelper = new HotelFieldsHelper(getActivity(), llContainer);
        airportFieldsHelper = new AirportFieldsHelper(getActivity(), llContainer);
        // Initial focus is placed only on first creation, not after a restore.
        if (bundle == null) {
            setFirstFocus = true;
        }
        // Runs before the restore branch, so the saved values below are written after the form has
        // been generated.
        generateLayout();

        // Close button: the dialog stays open while a money payment has already been registered
        ((ImageView) view.findViewById(2131230876)).setOnClickListener(v -> {
            if (!fastCheckIn && !fastCheckInCompleted) {
                ArrayList<ModelPaymentParameter> carPaymentList = NewArrivalDialogFragment.carPaymentList;
                // && binds tighter than ||, so this reads as (list non-empty) || (swipedAmount >
                // 0). A swipe with an empty list finds no money payment, and closing goes on.
                if (carPaymentList != null && carPaymentList.size() > 0 || swipedAmount > 0) {
                    boolean hasMoneyPayment = false;
                    // Null entries and entries without a payment definition never block closing.
                    for (ModelPaymentParameter parameter : NewArrivalDialogFragment.carPaymentList) {
                        if (parameter != null && parameter.getPaymentDefinition() != null
                                && parameter.getPaymentDefinition().isMoneyPayment()) {
                            hasMoneyPayment = true;
                            break;
                        }
                    }
                    if (hasMoneyPayment) {
                        return;
                    }
                }
                // Signature and photo files are deleted only on the normal path. After a fast
                // check-in they are kept.
                if (!TextUtils.isEmpty(signatureFilePath)) {
                    Utils.deleteFileFromPath(signatureFilePath);
                }
                if (!TextUtils.isEmpty(photoFilePath)) {
                    Utils.deleteFileFromPath(photoFilePath);
                }
            } else {
                // In park-to-pay mode after a fast check-in, close acts as Done in two cases: the
                // mandatory prepay is not valid, or the mandatory payment is already done. Type 2
                // and start type 1 are exempt and close normally.
                if (CompanyData.isParkToPay() && !validateMandatoryPrepay() && this.type != 2 && this.startType != 1) {
                    btDone.performClick();
                    return;
                }
                if (CompanyData.isParkToPay() && isMandatoryPaymentDone() && this.type != 2 && this.startType != 1) {
                    btDone.performClick();
                    return;
                }
            }
            // The flag is static, so a value set by an earlier dialog still applies here. Nothing
            // is posted without a TEZ code.
            if (sendTezTicketViolationEmail && !TextUtils.isEmpty(universalFieldsHelper.getTezCodeValue())) {
                SendTezTicketViolationEmailEvent event = new SendTezTicketViolationEmailEvent(universalFieldsHelper.getTezCodeValue());
                EventBus.getDefault().post(event);
            }
            for (Long androidGuid : paymentPhotosAdded) {
                ModelOfflinePhoto paymentPhoto = DatabaseHelper.getInstance(getActivity())
                        .getPaymentPhotoByAndroidGuid(androidGuid);
                if (paymentPhoto != null) {
                    DatabaseHelper.getInstance(getActivity()).deleteOfflinePhotoRequest(paymentPhoto);
                    Utils.deleteFile(paymentPhoto.getFilePath());
                }
            }
            closeArrivalDialogFragment();
            // The main screen search is refreshed only if that activity instance exists and the
            // company has search enabled.
            if (MainScreenActivity._instance != null && CompanyData.isSearch()) {
                MainScreenActivity._instance.executeSearch();
            }
        });

        // Restore after recreation. Each key must match the one used when the state was saved.
        // Absent keys yield false, 0 or null.
        if (bundle != null) {
            roomNotVerified = bundle.getBoolean("KEY_SIS_ROOM_NOT_VERIFIED");
            signatureFilePath = bundle.getString("KEY_SIS_SIGNATURE_PATH");
            photoFilePath = bundle.getString("KEY_SIS_PHOTO_PATH");
            setSendSMSInvisible = bundle.getBoolean("KEY_SIS_SET_SEND_SMS_VISIBILITY");
            this.type = bundle.getInt("KEY_SIS_TYPE");
            universalFieldsHelper.setTicketFieldValue(bundle.getString("KEY_SIS_TICKET_NO"));
            universalFieldsHelper.setIsVTicket(bundle.getBoolean("KEY_SIS_IS_VTICKET"),
                    bundle.getString("KEY_SIS_TICKET_NO"));
            // An absent pricing id reads as 0. A lock value of 1 makes the pricing field
            // read-only.
            ModelPrice pricingById = CompanyData.getPricingById(bundle.getLong("KEY_SIS_PRICING_ID"));
            if (pricingById != null && pricingById.getLockPricing() == 1) {
                universalFieldsHelper.setPricingEnabled(false);
            } else {
                universalFieldsHelper.setPricingEnabled(true);
            }
            universalFieldsHelper.setPricingValue(pricingById);
            universalFieldsHelper.setSpotValue(bundle.getString("KEY_SIS_SPOT"));
            universalFieldsHelper.setCarPlateValue(bundle.getString("KEY_SIS_CAR_PLATE"));
            universalFieldsHelper.setLastNameFieldValue(bundle.getString("KEY_SIS_LAST_NAME"));
            universalFieldsHelper.setFirstNameFieldValue(bundle.getString("KEY_SIS_FIRST_NAME"));
            universalFieldsHelper.setPhoneValue(bundle.getString("KEY_SIS_PHONE_TO_SEND"), this.startType != 0);
            universalFieldsHelper.setTezCodeValue(bundle.getString("KEY_SIS_TEZ_CODE"));
            additionalFieldsFieldsHelper.setAdditionalFieldValues((HashMap) bundle.getSerializable("KEY_SIS_ADDITIONAL_FIELDS"));
            additionalServicesFieldsHelper.setAdditionalServicesValues(bundle.getStringArrayList("KEY_SIS_ADDITIONAL_SERVICES"),
                    NewArrivalDialogFragment.carData);
            noDamagesChecked = bundle.getBoolean("KEY_SIS_NO_DAMAGES_CHECKED");
            isDamagesConfirmed = bundle.getBoolean("KEY_SIS_IS_DAMAGES_CONFIRMED");
            listDamages = bundle.getParcelableArrayList("KEY_SIS_DAMAGES");
            listDamagesHistory = bundle.getParcelableArrayList("KEY_SIS_DAMAGES_HISTORY");
            setDamagesCount();
            carID = bundle.getString("KEY_SIS_CAR_ID");
            fastCheckIn = bundle.getBoolean("KEY_SIS_FAST_CHECK_IN");
            pin = bundle.getString("KEY_SIS_PIN");
            empId = bundle.getLong("KEY_SIS_EMP_ID");
            fastCheckInCompleted = bundle.getBoolean("KEY_SIS_FAST_CHECK_IN_COMPLETED");
            this.startType = bundle.getInt("KEY_SIS_START_TYPE");
            dontPrint = bundle.getBoolean("KEY_SIS_DONT_PRINT");
            nfcTag = bundle.getLong("KEY_SIS_NFC_TAG");
            this.nfcCar = (ModelNfcCar) bundle.getParcelable("KEY_SIS_NFC_CAR");
            this.nfcCarServer = (ModelNfcCar) bundle.getParcelable("KEY_SIS_NFC_CAR_SERVER");
            addToProfile = bundle.getBoolean("KEY_SIS_ADD_TO_PROFILE");
            vipId = bundle.getLong("KEY_SIS_VIP_ID");
            isNameChanged = bundle.getBoolean("KEY_SIS_IN_NAME_CHANGED");
            // Left null when the key is absent, so this Boolean has three states: unknown, true
            // and false.
            if (bundle.containsKey("KEY_SIS_IN_NAME_TEMPORARY")) {
                isNameTemporary = bundle.getBoolean("KEY_SIS_IN_NAME_TEMPORARY");
            }
            checkInFromKeyChain = bundle.getBoolean("KEY_SIS_CHECKIN_FROM_KEYCHAIN");
            checkInFromSticker = bundle.getBoolean("KEY_SIS_CHECKIN_FROM_STICKER");
            this.keyChain = (ModelKeyChain) bundle.getParcelable("KEY_SIS_KEY_CHAIN");
            universalFieldsHelper.setNewVipChecked(bundle.getBoolean("KEY_SIS_NEW_VIP_CHECKED"));
            universalFieldsHelper.setBtXPRESSStickerVisibility(bundle.getInt("KEY_SIS_XPRESS_VISIBILITY"));
            backFromUpdatingVip = bundle.getBoolean("KEY_SIS_BACK_FROM_STICKER_UPDATE");
            universalFieldsHelper.setCheckInDriverFieldValue(bundle.getString("KEY_SIS_CHECKIN_DRIVER"));
            wasCheckInDriverChanged = bundle.getBoolean("KEY_SIS_CHECK_IN_DRIVER_CHANGED");
            vipChanged = bundle.getBoolean("KEY_SIS_VIP_CHANGED");
            String flightNumber = bundle.getString("KEY_SIS_FLIGHT_NUMBER");
            if (flightNumber != null && !flightNumber.isEmpty()) {
                airportFieldsHelper.setFlightNumberFieldValue(flightNumber);
            }
            String tailNumber = bundle.getString("KEY_SIS_TAIL_NUMBER");
            if (tailNumber != null && !tailNumber.isEmpty()) {
                airportFieldsHelper.setTailNumberFieldValue(tailNumber);
            }
            airportFieldsHelper.setReturnDateFieldValue(bundle.getString("KEY_SIS_RETURN_DATE"));
            airportFieldsHelper.setReturnTimeFieldValue(bundle.getString("KEY_SIS_RETURN_TIME"));
            airportFieldsHelper.setCheckingBagFieldValue(bundle.getBoolean("KEY_SIS_CHECKING_BAG"));
            reservationId = bundle.getString("KEY_SIS_RESERVATION_ID");
            currentReservation = (ModelReservation) bundle.getParcelable("KEY_SIS_CURRENT_RESERVATION");
            speedCheckId = bundle.getString("KEY_SIS_SPEED_CHECK_ID");
            speedCheckDamages = bundle.getParcelableArrayList("KEY_SIS_SPEED_CHECK_DAMAGES");
            this.vipCardNumber = bundle.getLong("KEY_SIS_VIP_CARD_NUMBER");
            email = bundle.getString("KEY_SIS_EMAIL");
            this.baggageList = bundle.getParcelableArrayList("KEY_SIS_BAGGAGE_LIST");
            // Only a non-empty list is handed to the helper.
            if (!this.baggageList.isEmpty()) {
                universalFieldsHelper.setBaggageList(this.baggageList);
            }
            isAddingBaggageEnabled = bundle.getBoolean("KEY_SIS_IS_ADDING_BAGGAGE_ENABLED");
            // A restore without a saved mode falls back to DISABLED. The role-based choice further
            // down runs only on first creation.
            if (bundle.containsKey("KEY_SIS_VIRTUAL_CAR_MODE")) {
                virtualCarMode = (VirtualCarMode) bundle.getSerializable("KEY_SIS_VIRTUAL_CAR_MODE");
            } else {
                virtualCarMode = VirtualCarMode.DISABLED;
            }
            if (bundle.containsKey("KEY_SIS_CHECKOUT_DATE")) {
                // stored as date and time separated by "T"
                String[] checkoutDate = bundle.getString("KEY_SIS_CHECKOUT_DATE").split("T");
                this.hotelFieldsHelper.setAutoCheckoutFieldValue(checkoutDate[0], checkoutDate[1]);
            }
            if (bundle.containsKey("KEY_SIS_ROOM_NUMBER")) {
                this.hotelFieldsHelper.setRoomNumberValue(bundle.getString("KEY_SIS_ROOM_NUMBER"));
            }
            // After a completed fast check-in, the check-in button stays in fast mode and
            // disabled.
            if (fastCheckInCompleted) {
                universalFieldsHelper.setCheckInButtonFastCheckIn(true);
                universalFieldsHelper.setCheckInButtonEnabled(false);
            }
            // A non-empty TEZ code hides both the phone and paper options. Paper is offered only
            // when the phone text is "PAPER" and the start type is 1 or 2.
            if (universalFieldsHelper.getTezCodeValue() != null && universalFieldsHelper.getTezCodeValue().length() > 0) {
                universalFieldsHelper.setTezCodeVisibility(View.VISIBLE);
                universalFieldsHelper.setPhoneContainerVisibility(View.GONE);
                universalFieldsHelper.setPaperVisibility(View.GONE);
            } else {
                universalFieldsHelper.setTezCodeVisibility(View.GONE);
                if (universalFieldsHelper.getPhoneString().equalsIgnoreCase("PAPER")) {
                    int startType = this.startType;
                    if (startType == 1 || startType == 2) {
                        universalFieldsHelper.setPaperVisibility(View.VISIBLE);
                        universalFieldsHelper.setPhoneContainerVisibility(View.GONE);
                        universalFieldsHelper.setPaperChecked(true);
                    } else {
                        universalFieldsHelper.setPhoneContainerVisibility(View.VISIBLE);
                        universalFieldsHelper.setPaperVisibility(View.GONE);
                    }
                } else {
                    universalFieldsHelper.setPhoneContainerVisibility(View.VISIBLE);
                    universalFieldsHelper.setPaperVisibility(View.GONE);
                }
            }
            ModelNfcCar nfcCar = this.nfcCar;
            // The damages field turns yellow when either the local NFC car or its server copy
            // lists at least one damage.
            if (nfcCar == null || nfcCar.getDamages() == null || this.nfcCar.getDamages().size() <= 0) {
                ModelNfcCar nfcCarServer = this.nfcCarServer;
                if (nfcCarServer != null && nfcCarServer.getDamages() != null
                        && this.nfcCarServer.getDamages().size() > 0) {
                    universalFieldsHelper.setDamagesBackgroundYellow();
                }
            } else {
                universalFieldsHelper.setDamagesBackgroundYellow();
            }
            // The tag is pushed only when it is positive and the XPRESS sticker button is visible.
            if (nfcTag > 0L && universalFieldsHelper.getXPRESSVisibility() == View.VISIBLE) {
                universalFieldsHelper.setNfcTag(nfcTag);
            }
            HotelFieldsHelper hotelFieldsHelper = this.hotelFieldsHelper;
            if (hotelFieldsHelper != null) {
                hotelFieldsHelper.setRoomGuestNameValue(bundle.getString("KEY_SIS_GUEST_NAME"));
                this.hotelFieldsHelper.setHotelTicketNumber(bundle.getString("KEY_SIS_HOTEL_TICKET_NUMBER"));
            }
            previousLastName = bundle.getString("KEY_SIS_PREVIOUS_LAST_NAME");
            this.hotelFieldsHelper.setVerifyRoomState(bundle.getInt("KEY_SIS_VERIFY_ROOM_STATE"));
            // A non-zero VIP card number locks the first name, last name and phone fields.
            if (this.vipCardNumber != 0L) {
                universalFieldsHelper.setFirstNameEnabled(false);
                universalFieldsHelper.setLastNameEnabled(false);
                universalFieldsHelper.setPhoneFieldsEnabled(false);
            }
        } else {
            if (MODE == 2) {
                universalFieldsHelper.setTezCodeVisibility(View.VISIBLE);
                universalFieldsHelper.setPhoneContainerVisibility(View.GONE);
            } else {
                universalFieldsHelper.setTezCodeVisibility(View.GONE);
                universalFieldsHelper.setPhoneContainerVisibility(View.VISIBLE);
            }
            universalFieldsHelper.setSpotVisibility(View.GONE);
            universalFieldsHelper.setPaperVisibility(View.GONE);
            int type = this.type;
            // Type 1 requires the static carData to be set and its id to be numeric, because
            // Long.parseLong throws otherwise. Type 2 checks for null first.
            if (type == 1) {
                universalFieldsHelper.setSpotVisibility(View.VISIBLE);
                // Damages load asynchronously and return through the GetCarDamage callback, so
                // fillCarData runs before they arrive.
                new GetCarDamage(Long.parseLong(NewArrivalDialogFragment.carData.getId()), this).execute(new Void[0]);
                fillCarData();
            } else {
                CarData carData;
                if (type == 2 && (carData = NewArrivalDialogFragment.carData) != null) {
                    new GetCarDamage(Long.parseLong(carData.getId()), this).execute(new Void[0]);
                    fillCarData();
                } else if (this.type == 0) {
                    // a single active employee is preselected as the check-in driver
                    ArrayList<CustomList> activeEmployeesAsCustomList = CompanyData.getActiveEmployeesAsCustomList();
                    if (activeEmployeesAsCustomList != null && activeEmployeesAsCustomList.size() == 1
                            && activeEmployeesAsCustomList.get(0) != null) {
                        universalFieldsHelper.setCheckInDriverFieldValue(activeEmployeesAsCustomList.get(0).getValue());
                    }
                }
            }
            // The prefills run in this order: key tag (plus repark check), TEZ card, VIP card, key
            // chain, sticker, phone. A later prefill can overwrite fields set by an earlier one.
            String keyTag = this.keyTag;
            if (keyTag != null && keyTag.length() > 0) {
                fillNfcTicket(this.keyTag);
                if (this.reparkCheck) {
                    reparkCheck(this.keyTag);
                }
            }
            String tezCard = this.tezCard;
            if (tezCard != null && tezCard.length() > 0) {
                fillTezCard(this.tezCard);
            }
            long vipCardNumber = this.vipCardNumber;
            // A VIP card fills the form only when no existing car is loaded.
            if (vipCardNumber != 0L && NewArrivalDialogFragment.carData == null) {
                fillVipCardNumber(vipCardNumber);
            }
            ModelKeyChain keyChain = this.keyChain;
            if (keyChain != null && checkInFromKeyChain) {
                setKeyChain(keyChain);
                // The flag is cleared so the key chain is applied once.
                checkInFromKeyChain = false;
            }
            ModelNfcCar nfcCar = this.nfcCar;
            if (nfcCar != null && checkInFromSticker) {
                openNfcDialog(nfcCar.getNfcTag(), this.nfcCar);
                // Cleared so the sticker dialog opens only once.
                checkInFromSticker = false;
            }
            String customerPhone = this.customerPhone;
            if (customerPhone != null && customerPhone.length() > 0) {
                universalFieldsHelper.setPhoneValue(this.customerPhone, true);
                // Phone validation runs only when the helper already reports the number as valid.
                if (universalFieldsHelper.isPhoneValid()) {
                    validatePhone(true);
                }
            }
            // Derived only when not preset. The bellman role gets ENABLED_ON, other roles with
            // valet-with-bellman get ENABLED_OFF, and everything else gets DISABLED.
            if (virtualCarMode == null) {
                if (CompanyData.isBellmanModuleEnabled()) {
                    if (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
                        virtualCarMode = VirtualCarMode.ENABLED_ON;
                    } else if (CompanyData.isValetWithBellmanRoleEnabled()) {
                        virtualCarMode = VirtualCarMode.ENABLED_OFF;
                    } else {
                        virtualCarMode = VirtualCarMode.DISABLED;
                    }
                } else {
                    virtualCarMode = VirtualCarMode.DISABLED;
                }
            }
        }
        // The baggage screen opens automatically only for start type 0, with exactly one bag and
        // the open flag set.
        if (this.startType == 0) {
            ArrayList<ModelBaggage> baggageList = this.baggageList;
            if (baggageList != null && baggageList.size() == 1 && openBaggageActivity) {
                openBaggageActivity(this.baggageList.get(0), false);
            }
        }
        // A TEZ-card-only company overrides every visibility choice above, restored or fresh, and
        // also hides check-in.
        if (CompanyData.isTezCardOnly()) {
            universalFieldsHelper.setTezCodeVisibility(View.VISIBLE);
            universalFieldsHelper.setPhoneContainerVisibility(View.GONE);
            universalFieldsHelper.setCheckInVisibility(View.GONE);
        }
        // For start type 1 with the TEZ field shown, the scan button is hidden.
        if (this.startType == 1 && universalFieldsHelper.getTezCodeVisibility() == View.VISIBLE) {
            universalFieldsHelper.setScanButtonVisibility(false);
        }
        // Fields are enabled by type before validation and focus, so validation sees the final
        // enabled state.
        enableFieldsByType();
        validateForm();
        universalFieldsHelper.setFocus();
        additionalFieldsFieldsHelper.setFocus();

        // hide the keyboard that does not belong to the focused field
        View focusEditText = NewArrivalDialogFragment.focusEditText;
        if (focusEditText != null) {
            View numericKeyboard;
            // The focused field's listener identity tells which keyboard it uses. Alphanumeric and
            // look-up fields hide the numpad, and numeric fields hide the QWERTY keyboard.
            if (focusEditText.getOnFocusChangeListener() == alphanumericField
                    && (numericKeyboard = this.keyboardNumeric) != null) {
                numericKeyboard.setVisibility(View.GONE);
            } else {
                View textKeyboard;
                if (NewArrivalDialogFragment.focusEditText.getOnFocusChangeListener() == numbericField
                        && (textKeyboard = this.keyboardQwerty) != null) {
                    textKeyboard.setVisibility(View.GONE);
                } else if (NewArrivalDialogFragment.focusEditText.getOnFocusChangeListener() == lookUpAndNarrowField) {
                    View lookUpNumericKeyboard = this.keyboardNumeric;
                    if (lookUpNumericKeyboard != null) {
                        lookUpNumericKeyboard.setVisibility(View.GONE);
                    }
                }
            }
        }
        btVirtualCarOn = (ImageView) view.findViewById(R.id.btVirtualCarOn);
        btVirtualCarOff = (ImageView) view.findViewById(R.id.btVirtualCarOff);
        // DISABLED hides both virtual car buttons and the baggage field. For type 1 the state
        // follows the loaded car, and no toggle listener is attached.
        if (virtualCarMode == VirtualCarMode.DISABLED) {
            btVirtualCarOn.setVisibility(View.GONE);
            btVirtualCarOff.setVisibility(View.GONE);
            universalFieldsHelper.setBaggageFieldVisibility(false);
        } else if (this.type == 1) {
            if (NewArrivalDialogFragment.carData.isVirtualCar()) {
                btVirtualCarOn.setEnabled(false);
                enableVirtualCarMode();
            } else {
                btVirtualCarOn.setVisibility(View.GONE);
                btVirtualCarOff.setVisibility(View.VISIBLE);
                btVirtualCarOff.setEnabled(false);
                validateForm();
            }
            // Bellmen are always put in virtual car mode with both buttons hidden.
            if (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
                enableVirtualCarMode();
                btVirtualCarOn.setVisibility(View.GONE);
                btVirtualCarOff.setVisibility(View.GONE);
            }
            universalFieldsHelper.setBaggageFieldVisibility(true);
        } else {
            if (virtualCarMode == VirtualCarMode.ENABLED_ON) {
                enableVirtualCarMode();
            } else {
                disableVirtualCarMode();
            }
            // A single listener on both buttons flips the mode based on its current value.
            View.OnClickListener listener = v -> {
                if (virtualCarMode == VirtualCarMode.ENABLED_ON) {
                    disableVirtualCarMode();
                } else {
                    enableVirtualCarMode();
                }
            };
            btVirtualCarOn.setOnClickListener(listener);
            btVirtualCarOff.setOnClickListener(listener);
            if (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
                enableVirtualCarMode();
                btVirtualCarOn.setVisibility(View.GONE);
                btVirtualCarOff.setVisibility(View.GONE);
            }
            universalFieldsHelper.setBaggageFieldVisibility(true);
        }
        // This runs last and overrides every earlier setEnabled on the two buttons. They are
        // clickable only under valet-with-bellman for non-bellman roles.
        if (CompanyData.isValetWithBellmanRoleEnabled()
                && CompanyData.getEmployeeRoleId() != EmployeeRole.BELLMAN.getId()) {
            btVirtualCarOff.setEnabled(true);
            btVirtualCarOn.setEnabled(true);
        } else {
            btVirtualCarOff.setEnabled(false);
            btVirtualCarOn.setEnabled(false);
        }
        // Applied after the layout and restore, so the restored flag decides whether the send-SMS
        // option is shown.
        setSendSMSInvisible(setSendSMSInvisible);
        fillPendingBagsData();
        return view;
    }


    public void fillPendingBagsData() {
        if (pendingBags == null)
            return;
        // Only a new arrival copies the client contact fields. Edit and recheck keep their values.
        if (type == 0) {
            universalFieldsHelper.setPhoneValue(pendingBags.getClientPhoneNumber(), true);
            universalFieldsHelper.setLastNameFieldValue(pendingBags.getClientLastName());
            universalFieldsHelper.setFirstNameFieldValue(pendingBags.getClientFirstName());
        }
        ModelEmployee employee = CompanyData.getEmployeeById(empId);
        // Passes null when no employee is found for empId.
        universalFieldsHelper.setCheckInDriverFieldValue(employee != null ? employee.name : null);
    }


    public void enableVirtualCarMode() {
        // The mode is set before the shared update because setHeaderText reads it.
        virtualCarMode = VirtualCarMode.ENABLED_ON;
        btVirtualCarOn.setVisibility(View.VISIBLE);
        btVirtualCarOff.setVisibility(View.GONE);
        setVirtualCarModeEnabled(true);
    }

    public void disableVirtualCarMode() {
        virtualCarMode = VirtualCarMode.ENABLED_OFF;
        btVirtualCarOn.setVisibility(View.GONE);
        btVirtualCarOff.setVisibility(View.VISIBLE);
        setVirtualCarModeEnabled(false);
    }

    private void setVirtualCarModeEnabled(boolean value) {
        universalFieldsHelper.enableVirtualCarMode(value);
        additionalFieldsFieldsHelper.setAdditionalFieldsVisible(!value);
        // Only this helper may be absent. The others are used unchecked.
        if (additionalServicesFieldsHelper != null)
            additionalServicesFieldsHelper.setAdditionalServicesVisible(!value);
        paymentsArrivalHelper.setPaymentsVisibility(value ? View.GONE : View.VISIBLE);
        validateForm();
        setHeaderText();
    }


    /**
     * Walks the configured field order, finds the entry for the given type, then focuses the first
     * later entry that resolves. Entries with a null type are skipped. If the type is absent or is
     * last, nothing changes.
     */
    public void setNextFocus(ArrivalOrderViewItemType type) {
        boolean foundCurrentField = false;

        for (ArrivalOrderItem arrivalOrderItem : CompanyData.getArrivalFieldsOrder()) {
            if (foundCurrentField && arrivalOrderItem.getTypeId() != null) {
                switch (arrivalOrderItem.getTypeId()) {
                    case SPOT -> {
                        focusEditText = universalFieldsHelper.isSpotVisible() ? universalFieldsHelper.getEtSpot() : null;
                        // A hidden spot field is skipped, as continue moves on to the next entry.
                        if (focusEditText == null)
                            continue;
                    }
                    case TICKET -> focusEditText = universalFieldsHelper.getEtTicket();
                    case PHONE -> focusEditText = universalFieldsHelper.getEtPhone();
                    case LAST_NAME -> focusEditText = universalFieldsHelper.getEtLastName();
                    case FIRST_NAME -> focusEditText = universalFieldsHelper.getEtFirstName();
                    case HOTEL_TICKET_NUMBER -> {
                        if (hotelFieldsHelper != null)
                            hotelFieldsHelper.setHotelTicketFocus();
                    }
                    // A missing hotel helper or room field gives a null target, so nothing gets
                    // focus.
                    case ROOM_NUMBER -> focusEditText = hotelFieldsHelper == null || hotelFieldsHelper.getEtRoomNumber() == null ? null : hotelFieldsHelper.getEtRoomNumber();
                    case PLATE -> focusEditText = universalFieldsHelper.getEtCarPlate();
                    case MODEL, MAKE, COLOR, FLIGHT_NUMBER, AIRLINE, TOWER, PROMO_CODE, REGULAR_ADDITIONAL_FIELD -> {
                        // This continue advances the outer loop, so an additional field that
                        // cannot take focus passes on to the next entry.
                        if (additionalFieldsFieldsHelper == null || arrivalOrderItem.getCarField() == null || !additionalFieldsFieldsHelper.setFocus(arrivalOrderItem.getCarField()))
                            continue; // Kontynuuj, jeśli focus nie został ustawiony na żadnym polu tego typu
                    }
                    // Other types leave the current focus target unchanged; it may be null
                }

                if (focusEditText != null) {
                    focusEditText.requestFocus();
                    if (MainScreenActivity.smartphone) {
                        // Posting runs the keyboard request after the focus change. The fragment
                        // may be detached by then, so getActivity() is checked again.
                        focusEditText.post(() -> {
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                Object inputMethodManagerService = activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (inputMethodManagerService != null)
                                    ((InputMethodManager) inputMethodManagerService).showSoftInput(focusEditText, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                }
                // Any other resolved entry ends the search here, even when it left no focus
                // target.
                return;
            }
            // The flag is set after the check, so the matching entry itself is never a target.
            // Only its first occurrence counts.
            if (arrivalOrderItem.getTypeId() == type)
                foundCurrentField = true;
        }
    }


    public void setHeaderText() {
        String text;
        // Virtual car mode overrides the header for every type.
        if (virtualCarMode == VirtualCarMode.ENABLED_ON) {
            text = getString(R.string.baggage_check);
        } else {
            text = getString(R.string.header_arrival);
            // Any type other than 0, 1 or 2 keeps the arrival header assigned just above.
            text = switch (type) {
                case 0 -> getString(R.string.header_arrival);
                case 1 -> getString(R.string.edit);
                case 2 -> getString(R.string.recheck);
                default -> text;
            };
        }
        ((TextView) view.findViewById(R.id.tvHeader)).setText(text);
    }

	/**
	 * This function builds a layout of dialog
	 */
	public void generateLayout() {

		OnClickListener phoneFunction = v -> {
            // Added to the back stack so that Back closes the country code picker and returns to
            // this dialog.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            CountryCodeDialogFragment countryCodeDialogFragment = CountryCodeDialogFragment
                    .newInstance(this);
            countryCodeDialogFragment.show(ft, "country_code");
        };

		OnClickListener phoneBarcodeFunction = v -> {
            Intent intent1 = new Intent(getActivity(), NfcKeyboard.class);
            intent1.putExtra(NfcKeyboard.KEY_EXTRA_MODE_NFC, 1);
            intent1.putExtra("KEY_EXTRA_WITH_PHONE", true);
            // The scan result comes back through onActivityResult under request code 59.
            startActivityForResult(intent1, 59);
        };

		OnClickListener showCarDamages = view -> {
            // Shows the loading dialog first only when damages are not fully loaded and nothing is
            // cached locally. Otherwise the list opens directly.
            if (!isSpeedCheckDamagesFullyLoaded() && (listDamages == null || listDamages.isEmpty())) {
                showSpeedCheckDamagesLoadingDialog(SpeedCheckDamagesDialogFragment.DialogMode.SHOW_DAMAGES, speedCheckDamagesLoadingDialogCallback);
            } else {
                showDamagesActivity();
            }
        };

		OnClickListener editTezCode = view -> {
            // The TEZ code can be edited only when startType is 1. Otherwise the click does
            // nothing.
            if (startType == 1) {
                startEditingTezCode(null);
            }
        };

		OnClickListener verifyRoom = v -> new CheckIntegrationGuest(
                new RoomCheckCallback(this), hotelFieldsHelper.getRoomNumberValue(), hotelFieldsHelper.getRoomGuestName(),
                DateUtils.getCurrentServerTimeMillis()).execute();

		OnCheckedChangeListener sendPaperListener = (buttonView, isChecked) -> {
            // Paper and phone are exclusive: one container is visible and the other is hidden.
            if(isChecked) {
                universalFieldsHelper.setPhoneContainerVisibility(View.GONE);
                universalFieldsHelper.setPaperVisibility(View.VISIBLE);
            } else {
                universalFieldsHelper.setPaperVisibility(View.GONE);
                universalFieldsHelper.setPhoneContainerVisibility(View.VISIBLE);
            }
        };

		OnClickListener checkAdditionalFields = v -> {

            ModelPrice pricingForArrival = universalFieldsHelper.getPricingSelectedPosition();
            // Park-to-pay companies must pick a pricing before any payment button does anything.
            if (pricingForArrival == null && CompanyData.isParkToPay()) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.addToBackStack(null);

                String valueExt = String.format(getString(R.string.provide_value),
                        getString(R.string.pricing_field));
                CustomDialogFragment checkAdditionalFields1 = new CustomDialogFragment(
                        5,
                        getString(R.string.required_field),
                        valueExt, null);

                checkAdditionalFields1.setRetainInstance(true);
                // Any exception from show is swallowed, so the warning is simply not shown.
                try {
                    checkAdditionalFields1.show(ft, "checkAdditionalFields");
                } catch (Exception ignored) {
                }

            } else if (v.getTag() instanceof ModelPayment) {
                ModelPayment payment = (ModelPayment) v.getTag();
                String tempToken;
                // A virtual ticket uses the token "-10" for the repark check instead of the typed
                // ticket number.
                if (universalFieldsHelper.isVTicket()) {
                    tempToken = "-10";
                } else {
                    tempToken = universalFieldsHelper.getTicketFieldValue();
                }
                // Swipe payments require the ticket field to be non-empty.
                if (payment.isSwipeEnable() && TextUtils.isEmpty(universalFieldsHelper.getTicketFieldValue())) {

                    FragmentTransaction ft = getFragmentManager()
                            .beginTransaction();
                    ft.addToBackStack(null);

                    CustomDialogFragment checkTicketEmpty = new CustomDialogFragment(
                            5,
                            getString(R.string.required_field),
                            getString(R.string.ticket_number_required));
                    checkTicketEmpty.setRetainInstance(true);
                    try {
                        checkTicketEmpty.show(ft, "checkTicketEmpty");
                    } catch (Exception ignored) {
                    }
                } else if (!payment.isSwipeEnable() || !reparkCheck(tempToken)){
                    PaymentButton paymentButton = (PaymentButton)v;
                    // A non-swipe arrival payment outside fast check-in removes its stored
                    // parameter and redraws the buttons instead of opening a dialog.
                    if (paymentButton.isArrivalPayment() && !universalFieldsHelper.isFastCheckIn() && !payment.isSwipeEnable()) {
                        if (carPaymentList != null) {
                            ModelPaymentParameter modelToDelete = null;
                            for (ModelPaymentParameter paymentParameter : carPaymentList) {
                                if (paymentParameter.getPaymentDefId() == payment.getId()) {
                                    modelToDelete = paymentParameter;
                                    break;
                                }
                            }
                            // When nothing matches, remove(null) leaves the list unchanged unless
                            // it holds a null element.
                            carPaymentList.remove(modelToDelete);

                            boolean isPricingHourlyAndMandatoryPrepay = universalFieldsHelper.getPricingSelectedPosition() != null &&
                                    universalFieldsHelper.getPricingSelectedPosition().isMandatoryPrepay();
                            // -1 stands for no pricing selected, the same value used by
                            // defaultPricingId.
                            long pricingId = universalFieldsHelper.getPricingSelectedPosition() == null ? -1 : universalFieldsHelper.getPricingSelectedPosition().getId();
                            paymentsArrivalHelper.generatePaymentButtons(pricingId, isPricingHourlyAndMandatoryPrepay);
                        }
                    } else if (!paymentButton.isArrivalPayment() || !universalFieldsHelper.isFastCheckIn()) {
                        openPaymentDialog((ModelPayment) v.getTag());
                    }
                }
            }
        };

		// Default pricing priority: the car's own pricing, then the spinner selection, then the
		// first active price, then the first price of the full list. If all are missing, it stays
		// -1.
		long defaultPricingId = -1;
		if (carData != null && carData.getPricingId() != -1) {
			defaultPricingId = carData.getPricingId();
		} else if (universalFieldsHelper.getPricingSpinner() != null && universalFieldsHelper.getPricingSelectedPosition() != null) {
			defaultPricingId = universalFieldsHelper.getPricingSelectedPosition().getId();
		} else if (CompanyData.getActivePriceList() != null && CompanyData.getActivePriceList().size() > 0) {
			defaultPricingId = CompanyData.getActivePriceList().get(0).getId();
		} else if (CompanyData.getPriceList() != null && CompanyData.getPriceList().size() > 0) {
			defaultPricingId = CompanyData.getPriceList().get(0).getId();
		}
		// Must exist before the loop because case 7 uses it. Each payment button click goes
		// through checkAdditionalFields.
		paymentsArrivalHelper = new PaymentsArrivalHelper(getActivity(), llContainer, checkAdditionalFields);

		HashMap<Object, Boolean> displayedFieldMap = new HashMap<>();

		for (ArrivalOrderItem arrivalOrderItem : CompanyData.getArrivalFieldsOrder()) {

			if (arrivalOrderItem.getGroupId() != null) {
				switch (arrivalOrderItem.getGroupId()) {
					case LastFirstName:
						// The key is the group's value, so a group listed several times is built
						// only once.
						if (!displayedFieldMap.containsKey(arrivalOrderItem.getGroupId().getValue())) {
							universalFieldsHelper.generateLastAndFirstName(filter, alphanumericField);
							displayedFieldMap.put(arrivalOrderItem.getGroupId().getValue(), true);
							if (setFirstFocus) {
								// Last name takes focus if enabled, otherwise first name. If
								// neither is enabled, setFirstFocus stays true for the next field.
								if (universalFieldsHelper.isLastNameEnabled()) {
									universalFieldsHelper.getEtLastName().requestFocus();
									setFirstFocus = false;
								} else if(universalFieldsHelper.isFirstNameEnabled()) {
									universalFieldsHelper.getEtFirstName().requestFocus();
									setFirstFocus = false;
								}
							}
						}
						break;
					case DamageXpress:
						if (!displayedFieldMap.containsKey(arrivalOrderItem.getGroupId().getValue())) {
							universalFieldsHelper.generateDamagesAndXPRESS(phoneBarcodeFunction, showCarDamages);
							displayedFieldMap.put(arrivalOrderItem.getGroupId().getValue(), true);
						}
						break;
					case PlateMakeColor:
						if (!displayedFieldMap.containsKey(arrivalOrderItem.getGroupId().getValue())) {
							universalFieldsHelper.generateCarInfoLine(filter, alphanumericField, additionalFieldsFieldsHelper);
							displayedFieldMap.put(arrivalOrderItem.getGroupId().getValue(), true);
							if (setFirstFocus) {
								universalFieldsHelper.getEtCarPlate().requestFocus();
								setFirstFocus = false;
							}
						}
						break;
					case SpotDriverIn:
						if (!displayedFieldMap.containsKey(arrivalOrderItem.getGroupId().getValue())) {
							universalFieldsHelper.generateSpotAndDriver(filter, alphanumericField, CompanyData.getActiveEmployeesAsCustomList(), listDialogCallback);
							displayedFieldMap.put(arrivalOrderItem.getGroupId().getValue(), true);
							// The spot takes focus only if it is visible. A hidden spot passes
							// focus on to a later field.
							if (setFirstFocus && universalFieldsHelper.isSpotVisible()) {
								universalFieldsHelper.getEtSpot().requestFocus();
								setFirstFocus = false;
							}
							// When type is not 0 and the car already has an employee id above 0, a
							// spot change blocks the driver. A null spot is passed as "".
							if(type != 0 && universalFieldsHelper.isSpotVisible()) {
								if (carData != null && carData.employeeId != null && carData.employeeId > 0) {
									String spot = carData.getSpot();
									if (spot == null) {
										spot = "";
									}
									universalFieldsHelper.setupCheckInDriverBlockingOnSpotChange(spot);
								}
							}
						}
						break;
					case PricingPromoCode:
						if (!displayedFieldMap.containsKey(arrivalOrderItem.getGroupId().getValue())) {
							universalFieldsHelper.generatePricingAndDiscountField(CompanyData.getActivePriceList(), additionalFieldsFieldsHelper, this);
							displayedFieldMap.put(arrivalOrderItem.getGroupId().getValue(), true);
						}
						break;
					case CheckOutDateRoom:
						if (!displayedFieldMap.containsKey(arrivalOrderItem.getGroupId().getValue())) {

							hotelFieldsHelper.generateCheckOutDateAndRoomNumber(filter, alphanumericField);

							// The default checkout date and time are set, and the picker buttons
							// wired, only when the checkout date field is shown.
							if(hotelFieldsHelper.isCheckOutDate()) {
								hotelFieldsHelper.setDefaultCheckoutDateTime();
							}
							TimePickerDialog.TimePickerListener timePickerListener = (hourOfDay, minute) -> {
                                hotelFieldsHelper.setAutoCheckoutTimeValue(hourOfDay, minute);
                                // After picking, the form scrolls to the bottom, where the
                                // checkout controls end up.
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            };
							DatePickerDialog.DatePickerListener datePickerListener = (year, monthOfYear, dayOfMonth) -> {
                                hotelFieldsHelper.setAutoCheckoutDateValue(year, monthOfYear, dayOfMonth);
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            };

							if(hotelFieldsHelper.isCheckOutDate()) {
								hotelFieldsHelper.setBtAutoCheckoutDateTimeOnClickListeners(timePickerListener, datePickerListener, getFragmentManager());
							}


							displayedFieldMap.put(arrivalOrderItem.getGroupId().getValue(), true);

                            // The verify-room control is added only when Opera integration is
                            // enabled.
                            if (CompanyData.isOperaEnabled()) {
                                hotelFieldsHelper.generateVerifyRoom(verifyRoom);
                            }
                        }
						break;
					case AirlineFlightNumberCheckingBag:
						if (!displayedFieldMap.containsKey(arrivalOrderItem.getGroupId().getValue())) {
							airportFieldsHelper.generateAirlineFlightNumberCheckingBagLine(additionalFieldsFieldsHelper);
							displayedFieldMap.put(arrivalOrderItem.getGroupId().getValue(), true);
						}
						break;
					case ReturnDateTime:
						if (!displayedFieldMap.containsKey(arrivalOrderItem.getGroupId().getValue())) {
							airportFieldsHelper.generateReturnDateTimeLine(additionalFieldsFieldsHelper);
							displayedFieldMap.put(arrivalOrderItem.getGroupId().getValue(), true);
						}
						break;
				}
			} else if (arrivalOrderItem.getTypeId() != null) {
				// field types are matched by their position in the type enum
				switch (arrivalOrderItem.getTypeId().ordinal()) {
					case 0:
						// The reservation button opens ReservationActivity with the current
						// reservation. Its result returns under request code 80.
						universalFieldsHelper.generateTicketField(type, filter, numbericField, v -> startActivityForResult(ReservationActivity.getIntent(getActivity(), currentReservation), 80),
								savePaperFunction, buttonCheckInOnClickListener, ticketNumberTextWatcher);
						// The ticket field takes focus whenever no earlier field has taken it.
						if (setFirstFocus) {
							universalFieldsHelper.getEtTicket().requestFocus();
							setFirstFocus = false;
						}
						break;
					case 1:
						// The phone group is built only when enabled, so a disabled item adds
						// neither phone, TEZ nor paper fields.
						if (arrivalOrderItem.isEnabled()) {
							if(CompanyData.isTEZTicketBarcodeReaderEnabled()) {
								// With TEZ card only, just the TEZ code field with a scan button
								// is built and no phone field. Scans return under request code 97.
								if(CompanyData.isTezCardOnly()){
									universalFieldsHelper.generateTezCodeFieldWithScanBtn(filter, alphanumericField, editTezCode, new OnBarcodeScannerClickListener(requireActivity(), 97));
								} else {
									universalFieldsHelper.generatePhoneFieldWithScanBtn(filter, numbericField, phoneFunction, new OnBarcodeScannerClickListener(requireActivity(), 97));
									universalFieldsHelper.generateTezCodeField(filter, alphanumericField, editTezCode);
								}
							} else {
								universalFieldsHelper.generatePhoneField(filter, numbericField, phoneFunction);
								universalFieldsHelper.generateTezCodeField(filter, alphanumericField, editTezCode);
							}
                            // The paper field is added in every branch, so sendPaperListener
                            // always has both containers to switch.
                            universalFieldsHelper.generatePaperField(sendPaperListener);
							// The phone gets focus only when its field is visible.
							if (setFirstFocus && universalFieldsHelper.getEtPhone().getVisibility() == View.VISIBLE) {
								universalFieldsHelper.getEtPhone().requestFocus();
								setFirstFocus = false;
							}
						}
						break;
					// Type positions 12, 17 and 18 are all rendered as generic additional fields.
					case 12:
					case 17:
					case 18:
						additionalFieldsFieldsHelper.showAdditionalFieldNew(arrivalOrderItem, null);
						break;
					case 26:
						// Hotel ticket scans return under request code 96.
						hotelFieldsHelper.generateHotelTicketNumber(filter, numbericField, llContainer, new OnBarcodeScannerClickListener(getActivity(), 96));
						break;
					case 7:
						paymentsArrivalHelper.generatePaymentField(defaultPricingId);
						break;
					case 14:
						additionalServicesFieldsHelper.showAdditionalServices(keyboardQwerty, keyboardNumeric, keyboardNumpad);
						break;
					case 28:
						if (arrivalOrderItem.isEnabled()) {
							universalFieldsHelper.generateBaggageField(baggageStatusListener, addNewBaggageStatusListener);
							universalFieldsHelper.setBaggageList(baggageList);
						}
						// Set even when the item is disabled, so the last baggage entry in the
						// order decides whether baggage can be added.
						isAddingBaggageEnabled = arrivalOrderItem.isEnabled();
						break;
					default:
						break;
				}
			}
		}
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putBoolean("KEY_SIS_ROOM_NOT_VERIFIED", roomNotVerified);
        savedInstanceState.putBoolean("KEY_SIS_SET_SEND_SMS_VISIBILITY", setSendSMSInvisible);
        savedInstanceState.putLong("KEY_SIS_ANDROID_GUID", androidGUID);
        savedInstanceState.putString("KEY_SIS_TICKET_NO", universalFieldsHelper.getTicketFieldValue());
        savedInstanceState.putBoolean("KEY_SIS_IS_VTICKET", universalFieldsHelper.isVTicket());
        // -1 is stored when no pricing is selected, so the restore side must treat -1 as "none".
        savedInstanceState.putLong("KEY_SIS_PRICING_ID", universalFieldsHelper.getPricingSelectedPosition() == null ? -1 : universalFieldsHelper.getPricingSelectedPosition().getId());
        savedInstanceState.putString("KEY_SIS_LAST_NAME", universalFieldsHelper.getLastNameFieldValue());
        savedInstanceState.putString("KEY_SIS_FIRST_NAME", universalFieldsHelper.getFirstNameFieldValue());
        savedInstanceState.putString("KEY_SIS_PHONE_TO_SEND", universalFieldsHelper.getPhoneString());
        savedInstanceState.putString("KEY_SIS_TEZ_CODE", universalFieldsHelper.getTezCodeValue());
        savedInstanceState.putSerializable("KEY_SIS_ADDITIONAL_FIELDS", additionalFieldsFieldsHelper.getAdditionalFieldsValues());
        savedInstanceState.putStringArrayList("KEY_SIS_ADDITIONAL_SERVICES", additionalServicesFieldsHelper.getAdditionalServicesValuesAsList());
        savedInstanceState.putBoolean("KEY_SIS_NO_DAMAGES_CHECKED", noDamagesChecked);
        savedInstanceState.putBoolean("KEY_SIS_IS_DAMAGES_CONFIRMED", isDamagesConfirmed);
        // Copying into a new ArrayList snapshots the list, so later edits to the field do not
        // change what was saved.
        savedInstanceState.putParcelableArrayList("KEY_SIS_DAMAGES", new ArrayList<>(listDamages));
        savedInstanceState.putParcelableArrayList("KEY_SIS_DAMAGES_HISTORY", new ArrayList<>(listDamagesHistory));
        savedInstanceState.putInt("KEY_SIS_TYPE", type);
        savedInstanceState.putString("KEY_SIS_CAR_ID", carID);
        savedInstanceState.putBoolean("KEY_SIS_FAST_CHECK_IN", fastCheckIn);
        savedInstanceState.putString("KEY_SIS_PIN", pin);
        savedInstanceState.putLong("KEY_SIS_EMP_ID", empId);
        savedInstanceState.putBoolean("KEY_SIS_FAST_CHECK_IN_COMPLETED", fastCheckInCompleted);
        savedInstanceState.putInt("KEY_SIS_START_TYPE", startType);
        savedInstanceState.putBoolean("KEY_SIS_DONT_PRINT", dontPrint);
        savedInstanceState.putString("KEY_SIS_CAR_PLATE", universalFieldsHelper.getCarPlateValue());
        savedInstanceState.putString("KEY_SIS_SPOT", universalFieldsHelper.getSpotValue());
        savedInstanceState.putLong("KEY_SIS_NFC_TAG", nfcTag);
        savedInstanceState.putParcelable("KEY_SIS_NFC_CAR", nfcCar);
        savedInstanceState.putParcelable("KEY_SIS_NFC_CAR_SERVER", nfcCarServer);
        savedInstanceState.putBoolean("KEY_SIS_ADD_TO_PROFILE", addToProfile);
        savedInstanceState.putLong("KEY_SIS_VIP_ID", vipId);
        savedInstanceState.putBoolean("KEY_SIS_IN_NAME_CHANGED", isNameChanged);
        // Written only when known. A missing key means the value was never set, so the restore
        // side should use containsKey rather than the default false.
        if (isNameTemporary != null) savedInstanceState.putBoolean("KEY_SIS_IN_NAME_TEMPORARY", isNameTemporary);
        savedInstanceState.putBoolean("KEY_SIS_CHECKIN_FROM_STICKER", checkInFromSticker);
        savedInstanceState.putBoolean("KEY_SIS_CHECKIN_FROM_KEYCHAIN", checkInFromKeyChain);
        savedInstanceState.putParcelable("KEY_SIS_KEY_CHAIN", keyChain);
        savedInstanceState.putBoolean("KEY_SIS_NEW_VIP_CHECKED", universalFieldsHelper.getNewVipChecked());
        savedInstanceState.putInt("KEY_SIS_XPRESS_VISIBILITY", universalFieldsHelper.getXPRESSVisibility());
        savedInstanceState.putBoolean("KEY_SIS_BACK_FROM_STICKER_UPDATE", backFromUpdatingVip);
        savedInstanceState.putString("KEY_SIS_CHECKIN_DRIVER", universalFieldsHelper.getCheckInDriverFieldValue());
        savedInstanceState.putBoolean("KEY_SIS_CHECK_IN_DRIVER_CHANGED", wasCheckInDriverChanged);
        savedInstanceState.putBoolean("KEY_SIS_VIP_CHANGED", vipChanged);
        savedInstanceState.putString("KEY_SIS_FLIGHT_NUMBER", airportFieldsHelper.getFlightNumberFieldValue());
        savedInstanceState.putString("KEY_SIS_TAIL_NUMBER", airportFieldsHelper.getTailNumberFieldValue());
        savedInstanceState.putString("KEY_SIS_RETURN_DATE", airportFieldsHelper.getReturnDateFieldValue());
        savedInstanceState.putString("KEY_SIS_RETURN_TIME", airportFieldsHelper.getReturnTimeFieldValue());
        // The checking-bag answer is stored only when the helper holds one, so an absent key keeps
        // the "unanswered" state apart from false.
        if (airportFieldsHelper.getCheckingBagFieldValue() != null) {
            savedInstanceState.putBoolean("KEY_SIS_CHECKING_BAG", airportFieldsHelper.getCheckingBagFieldValue());
        }
        savedInstanceState.putString("KEY_SIS_RESERVATION_ID", reservationId);
        savedInstanceState.putParcelable("KEY_SIS_CURRENT_RESERVATION", currentReservation);
        savedInstanceState.putString("KEY_SIS_SPEED_CHECK_ID", speedCheckId);
        // Stored as is and may be null, unlike the damage lists above, which always start as empty
        // lists.
        savedInstanceState.putParcelableArrayList("KEY_SIS_SPEED_CHECK_DAMAGES", speedCheckDamages);
        savedInstanceState.putLong("KEY_SIS_VIP_CARD_NUMBER", vipCardNumber);
        savedInstanceState.putString("KEY_SIS_EMAIL", email);
        // Saved only when the checkout date field is in use, as the date value and the time value
        // joined with "T". For example, a date value D and a time value H give "DTH".
        if (hotelFieldsHelper.isCheckOutDate()) {
            savedInstanceState.putString("KEY_SIS_CHECKOUT_DATE", hotelFieldsHelper.getAutoCheckoutDateValue() + "T" + hotelFieldsHelper.getAutoCheckoutTimeValue());
        }
        // Room number is saved only when the hotel form includes that field.
        if (hotelFieldsHelper.isRoomNumber()) {
            savedInstanceState.putString("KEY_SIS_ROOM_NUMBER", hotelFieldsHelper.getRoomNumberValue());
        }
        if (hotelFieldsHelper != null) {
            savedInstanceState.putString("KEY_SIS_GUEST_NAME", hotelFieldsHelper.getRoomGuestName());
            savedInstanceState.putString("KEY_SIS_HOTEL_TICKET_NUMBER", hotelFieldsHelper.getHotelTicketNumber());
        }
        savedInstanceState.putString("KEY_SIS_PREVIOUS_LAST_NAME", previousLastName);
        savedInstanceState.putInt("KEY_SIS_VERIFY_ROOM_STATE", hotelFieldsHelper.getVerifyRoomState());
        savedInstanceState.putParcelableArrayList("KEY_SIS_BAGGAGE_LIST", new ArrayList<>(baggageList));
        savedInstanceState.putBoolean("KEY_SIS_IS_ADDING_BAGGAGE_ENABLED", isAddingBaggageEnabled);
        // The enum is written as Serializable, and null is stored when no virtual car mode is set.
        savedInstanceState.putSerializable("KEY_SIS_VIRTUAL_CAR_MODE", virtualCarMode);
        savedInstanceState.putString("KEY_SIS_SIGNATURE_PATH", signatureFilePath);
        savedInstanceState.putString("KEY_SIS_PHOTO_PATH", photoFilePath);
        // Remember which field had focus so it can be restored later
        if (focusEditText != null) {
            // The tag goes into a static field rather than the Bundle. It survives only while the
            // process lives, and only when some field had focus.
            focusTag = focusEditText.getTag();
        }
        // Called last so the superclass saves its own state after the fields above are written.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK is dropped for every request code, so a cancelled screen leaves
        // the form as it was.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 59:
                if (data != null) {
                    long nfcCardNumber = data.getLongExtra(NfcKeyboard.KEY_EXTRA_STICKER, -1);
                    String phone = data.getStringExtra(NfcKeyboard.KEY_EXTRA_PHONE);
                    if (nfcCardNumber != -1) {
                        openNfcDialog(nfcCardNumber, data.getParcelableExtra("KEY_EXTRA_CAR_NFC"));
                    } else if (!phone.isEmpty()) {
                        startPhoneCarActivity(phone);
                    }
                }
                break;
            case 44:
                listDamages = DamagesActivity.DamagesActivityIntent.getDamages(data);
                // This static copy is taken now, so later edits to listDamages do not reach it;
                // every instance of the dialog shares it.
                helpListDamages = new ArrayList<>(listDamages);
                Log.v("DamagesActivityArrival", "damages: " + listDamages);
                noDamagesChecked = DamagesActivity.DamagesActivityIntent.isNoDamagesChecked(data);
                isDamagesConfirmed = true;
                listDamagesHistory = DamagesActivity.DamagesActivityIntent.getDamagesHistory(data);
                Log.v("CarRegistration", "addedDamages list size: " + listDamages.size());
                // carData's damages are cleared and refilled so they match the returned list
                // exactly; an empty list leaves the car with none.
                if (carData != null) {
                    carData.getCarDamages().clear();
                    for (int i = 0; i < listDamages.size(); i++) {
                        carData.addModelCarDamage(listDamages.get(i));
                    }
                }
                setDamagesCount();
                Utils.hideProgressDialog(getActivity(), TAG, true);
                break;
            case 92:
                if (data != null) {
                    boolean addDamages = data.getBooleanExtra("KeyAddRemoveDamages$ConfirmDamagesActivity", false);
                    if (addDamages)
                        showDamagesActivity();
                    else {
                        // The flag is set before the simulated click, so the done handler runs
                        // with damages already confirmed.
                        isDamagesConfirmed = true;
                        btDone.performClick();
                    }
                }
                break;
            case 66:
                if (data != null) {
                    fillTezCard(data.getStringExtra("KEY_NEW_CODE"));
                }
                break;
            case 55:
                if (data != null) {
                    // A missing price becomes 0. focusEditText is static and must hold an EditText
                    // here, or the cast throws.
                    int price = data.getIntExtra("KEY_EXTRA_PRICE", 0);
                    ((EditText) focusEditText).setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(price));

                    // The soft keyboard is hidden only on the smartphone layout.
                    if (MainScreenActivity.smartphone) {
                        ((InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(focusEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                break;
            case 60:
                if (data != null) {
                    nfcCar = data.getParcelableExtra("KEY_EXTRA_NFC_TAG");
                    nfcCarServer = data.getParcelableExtra(" KEY_EXTRA_NFC_SERVER");
                    vipId = data.getLongExtra("KEY_EXTRA_VIP_ID", 0);
                    Log.v(TAG, "test vipid:" + vipId);
                    String phone = data.getStringExtra("KEY_EXTRA_PHONE");
                    String lastName = data.getStringExtra("KEY_EXTRA_NAME");
                    String firstName = data.getStringExtra("KEY_EXTRA_FIRST_NAME");
                    addToProfile = data.getBooleanExtra(NfcAddPhone.KEY_EXTRA_PHONE_SAVE, false);
                    // Only this sticker path sets nfcMode to 1.
                    nfcMode = 1;
                    universalFieldsHelper.setBtXPRESSStickerVisibility(View.GONE);

                    // The server copy wins over the tag copy. If both are null, nfcTag keeps its
                    // earlier value (-1 until a sticker is read) and the lookups below use it.
                    if (nfcCarServer != null) {
                        nfcTag = nfcCarServer.getNfcTag();
                        setNfcCar(nfcCarServer, phone, lastName, firstName);
                    } else if (nfcCar != null) {
                        nfcTag = nfcCar.getNfcTag();
                        setNfcCar(nfcCar, phone, lastName, firstName);
                    }

                    // The ticket field gets focus before a sticker ticket is filled into it.
                    universalFieldsHelper.getEtTicket().requestFocus();
                    if (data.hasExtra("TEZKT")) {
                        fillNfcTicket(data.getStringExtra("TEZKT"));
                    }

                    // The lookup runs if either feature is on, but each result is applied only
                    // under its own flag.
                    if (CompanyData.getIsVTicketEnabled() == 1 || CompanyData.getIsDedicatedSpotEnabled() == 1) {
                        ModelVTicket modelVTicket = DatabaseHelper.getInstance(getActivity()).getVTicketByNFC(String.valueOf(nfcTag));
                        Log.v(TAG, "modelVTicket " + modelVTicket);
                        if (modelVTicket != null) {
                            if (modelVTicket.getVTicket() != null) {
                                String ticketNumber = modelVTicket.getVTicket();
                                Log.v(TAG, "vTicket " + ticketNumber);
                                if (CompanyData.getIsVTicketEnabled() == 1) {
                                    universalFieldsHelper.setIsVTicket(true, ticketNumber);
                                }
                            }
                            if (CompanyData.getIsDedicatedSpotEnabled() == 1 && modelVTicket.getDedicatedSpot() != null) {
                                universalFieldsHelper.setSpotValue(modelVTicket.getDedicatedSpot());
                                universalFieldsHelper.setSpotVisibility(View.VISIBLE);
                            }
                        } else {
                            Log.v(TAG, "vTicket null " + nfcTag);
                        }
                    }

                    // This lookup runs whatever the feature flags say, so the room number is
                    // filled even when both v-ticket and dedicated spot are off.
                    ModelVTicket modelVTicket = DatabaseHelper.getInstance(getActivity()).getVTicketByNFC(String.valueOf(nfcTag));
                    if (modelVTicket != null && modelVTicket.getRoomNumber() != null) {
                        if (hotelFieldsHelper != null)
                            hotelFieldsHelper.setRoomNumberValue(modelVTicket.getRoomNumber());
                    }

                    validateForm();
                    isNewVip();
                    // The sticker dialog appears at most once. It opens when an enabled name field
                    // got no value: the first name is checked before the last name. Disabled
                    // fields never require a value, and nothing opens when both names arrived.
                    if (firstName != null && firstName.length() > 0 && lastName != null && lastName.length() > 0) {
                        //do nothing
                    } else {
                        if (!universalFieldsHelper.isFirstNameEnabled() || (firstName != null && firstName.length() != 0)) {
                            if (!universalFieldsHelper.isLastNameEnabled() || (lastName != null && lastName.length() != 0)) {
                                //all ok
                            } else {
                                new MissingVipStickerInfoDialog(lastName, firstName, this).show(getFragmentManager(), MissingVipStickerInfoDialog.TAG);
                            }
                        } else {
                            new MissingVipStickerInfoDialog(lastName, firstName, this).show(getFragmentManager(), MissingVipStickerInfoDialog.TAG);
                        }
                    }
                }
                break;
            case 94:
                if (data != null) {
                    nfcCarServer = data.getParcelableExtra("KEY_EXTRA_CAR");
                    // A missing VIP id becomes -1 here, while the sticker path above uses 0.
                    vipId = data.getLongExtra("KEY_EXTRA_VIP_ID", -1);
                    String phone = data.getStringExtra("KEY_EXTRA_PHONE");
                    String lastName = data.getStringExtra("KEY_EXTRA_NAME");
                    String firstName = data.getStringExtra("KEY_EXTRA_FIRST_NAME");
                    // The pricing id is read as an int and widened. -1 when absent finds no
                    // pricing, and the selection stays unchanged.
                    long pricingId = data.getIntExtra("KEY_EXTRA_PRICING", -1);
                    universalFieldsHelper.setBtXPRESSStickerVisibility(View.GONE);
                    // Only the server car is used here. With none, nfcTag keeps its earlier value.
                    if (nfcCarServer != null) {
                        nfcTag = nfcCarServer.getNfcTag();
                        setNfcCar(nfcCarServer, phone, lastName, firstName);
                    }
                    ModelPrice modelPrice = CompanyData.getPricingById(pricingId);
                    if (modelPrice != null) {
                        universalFieldsHelper.setPricingValue(modelPrice);
                    }

                    if (CompanyData.getIsVTicketEnabled() == 1 || CompanyData.getIsDedicatedSpotEnabled() == 1) {
                        ModelVTicket modelVTicket = DatabaseHelper.getInstance(getActivity()).getVTicketByNFC(String.valueOf(nfcTag));
                        Log.v(TAG, "modelVTicket " + modelVTicket);
                        if (modelVTicket != null) {
                            if (modelVTicket.getVTicket() != null) {
                                String ticketNumber = modelVTicket.getVTicket();
                                Log.v(TAG, "vTicket " + ticketNumber);
                                if (CompanyData.getIsVTicketEnabled() == 1) {
                                    universalFieldsHelper.setIsVTicket(true, ticketNumber);
                                }
                            }
                            if (CompanyData.getIsDedicatedSpotEnabled() == 1 && modelVTicket.getDedicatedSpot() != null) {
                                universalFieldsHelper.setSpotValue(modelVTicket.getDedicatedSpot());
                                universalFieldsHelper.setSpotVisibility(View.VISIBLE);
                            }
                        } else {
                            Log.v(TAG, "vTicket null " + nfcTag);
                        }
                    }

                    ModelVTicket modelVTicket = DatabaseHelper.getInstance(getActivity()).getVTicketByNFC(String.valueOf(nfcTag));
                    if (modelVTicket != null && modelVTicket.getRoomNumber() != null) {
                        if (hotelFieldsHelper != null)
                            hotelFieldsHelper.setRoomNumberValue(modelVTicket.getRoomNumber());
                    }

                    validateForm();
                    isNewVip();
                    if (firstName != null && firstName.length() > 0 && lastName != null && lastName.length() > 0) {
                        //do nothing
                    } else {
                        if (!universalFieldsHelper.isFirstNameEnabled() || (firstName != null && firstName.length() != 0)) {
                            if (!universalFieldsHelper.isLastNameEnabled() || (lastName != null && lastName.length() != 0)) {
                                //all ok
                            } else {
                                new MissingVipStickerInfoDialog(lastName, firstName, this).show(getFragmentManager(), MissingVipStickerInfoDialog.TAG);
                            }
                        } else {
                            new MissingVipStickerInfoDialog(lastName, firstName, this).show(getFragmentManager(), MissingVipStickerInfoDialog.TAG);
                        }
                    }

                }
                break;
            case 67:
                validateForm();
                nfcStickerSynced = true;
                isNewVip();
                break;
            case 62:
                Log.v(TAG, "back from updating vip");
                backFromUpdatingVip = true;
                nfcStickerSynced = true;
                if (carData != null) {
                    carData.setCustomerName(universalFieldsHelper.getLastNameFieldValue());
                    carData.setCustomerFirstName(universalFieldsHelper.getFirstNameFieldValue());
                    // isNameTemporary is a Boolean. Null and true both leave the car's own name
                    // untouched; only an explicit false copies the form names into it.
                    if (isNameTemporary != null && !isNameTemporary) {
                        carData.setName(universalFieldsHelper.getLastNameFieldValue());
                        carData.setFirstName(universalFieldsHelper.getFirstNameFieldValue());
                    }
                }
                // The name flag is cleared before done runs again, so the next pass starts with
                // the names counted as unchanged.
                isNameChanged = false;
                btDone.performClick();
                break;
            case 63:
                if (data != null) {
                    // nfcTag becomes -1 when the result carries no sticker.
                    nfcTag = data.getLongExtra(NfcKeyboard.KEY_EXTRA_STICKER, -1);
                    universalFieldsHelper.setNewVipChecked(false);
                    nfcStickerSynced = true;
                    btDone.performClick();
                }
                break;
            case 47:
                String newPin = data.getStringExtra("INTENT_EXTRA_PIN_STRING");
                // A null or empty PIN keeps the previous one.
                if (!TextUtils.isEmpty(newPin)) {
                    pin = newPin;
                }
                break;
            case 50:
                if (data != null) {
                    ModelPaymentParameter paymentParameter = data.getParcelableExtra("KEY_INTENT_EXTRA_PAYMENT_PARAMETER");

                    // Photo and pricing handling apply only to results with a coupon id above
                    // zero.
                    if (paymentParameter != null && paymentParameter.getCouponId() > 0) {
                        if (paymentParameter.getPaymentPhoto() != null) {
                            paymentParameter.getPaymentPhoto().setAndroidGuid(paymentParameter.getGuid());
                            // The guid goes into a static list shared by all instances, and the
                            // photo is stored offline under that same guid.
                            paymentPhotosAdded.add(paymentParameter.getGuid());
                            DatabaseHelper.getInstance(getActivity()).saveOfflinePhoto(paymentParameter.getPaymentPhoto());
                        }
                        ModelCoupon coupon = CompanyData.getCouponById(paymentParameter.getCouponId());
                        // Coupon pricing replaces the selection only when nothing is selected or
                        // the selected pricing has lockPricing 0, and the coupon names a pricing
                        // id above zero.
                        if ((universalFieldsHelper.getPricingSelectedPosition() == null || universalFieldsHelper.getPricingSelectedPosition().getLockPricing() == 0) && coupon != null && (coupon.getPricingId() > 0)) {
                            ModelPrice modelPrice = CompanyData.getPricingById(coupon.getPricingId());
                            if (modelPrice != null) {
                                universalFieldsHelper.setPricingValue(modelPrice);
                            }
                        }
                    }
                    Log.v(TAG, "onActivityResult " + paymentParameter.realChargedAmount + " name:" + paymentParameter.paymentTypeName);
                    // Both the extra's presence and a true value are needed. swipedAmount is
                    // static and is overwritten only on a swipe, so otherwise it keeps the amount
                    // from an earlier payment.
                    boolean swiped = data.hasExtra("SWIPE") && data.getBooleanExtra("SWIPE", false);
                    if (swiped) {
                        swipedAmount = paymentParameter.getRealChargedAmount();
                    }
                    onMarkedCarAsPaidDialogBeforeCheckinSuccess(paymentParameter, swiped);
                } else {
                    boolean mandatoryPrepay = universalFieldsHelper.getPricingSelectedPosition() != null && universalFieldsHelper.getPricingSelectedPosition().isMandatoryPrepay();
                    paymentsArrivalHelper.generatePaymentButtons(universalFieldsHelper.getPricingSelectedPosition() != null ? universalFieldsHelper.getPricingSelectedPosition().getId() : -1L, mandatoryPrepay);
                }
                break;
            case 78:
                if (data != null) {
                    baggageList = data.getParcelableArrayListExtra("KeyBaggage$BaggageActivity");
                    // A missing list becomes empty, so the helper never receives null.
                    if (baggageList == null) {
                        baggageList = new ArrayList<>();
                    }
                    universalFieldsHelper.setBaggageList(baggageList);
                    validateForm();
                }
                break;
            case 80:
                if (data != null) {
                    ModelReservation reservation = data.getParcelableExtra("KeyReservation$ReservationActivity");
                    if (reservation != null) {
                        applyReservation(reservation);
                    } else {
                        // The old reservation is passed for clearing before the field is nulled;
                        // swapping the two lines would pass null.
                        clearReservation(currentReservation);
                        currentReservation = null;
                        SpeedCheckManager.Companion.getInstance().setSearchByPhoneResultPassed();
                        validatePhone(false);
                    }
                }
                break;
            case 85:
                if (data != null) {
                    ModelPhone modelPhone = data.getParcelableExtra("KeyPhone$SearchByPhoneActivity");
                    if (modelPhone != null) {
                        // Null and "-2" skip all clearing. "-100" clears names and email but keeps
                        // the plate, make and color. Any other id also resets the plate and marks
                        // make and color with a "-- name --" placeholder.
                        if (speedCheckId != null && !speedCheckId.equals("-2")) {
                            universalFieldsHelper.setFirstNameFieldValue("");
                            universalFieldsHelper.setLastNameFieldValue("");
                            email = null;
                            if (!speedCheckId.equals("-100")) {
                                universalFieldsHelper.setCarPlateValue("");
                                List<Pair<ArrivalOrderItem, String>> additionalFieldsData = new ArrayList<>();
                                ArrivalOrderItem output = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.MAKE);
                                if (output != null) {
                                    String incorrectValueWarning = "-- " + output.getNameFromEnum(getContext()) + " --";
                                    additionalFieldsData.add(new Pair<>(output, incorrectValueWarning));
                                }
                                ArrivalOrderItem second = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.COLOR);
                                if (second != null) {
                                    String incorrectValueWarning = "-- " + second.getNameFromEnum(getContext()) + " --";
                                    additionalFieldsData.add(new Pair<>(second, incorrectValueWarning));
                                }
                                if (!additionalFieldsData.isEmpty())
                                    additionalFieldsFieldsHelper.updateAdditionalFieldsValues(additionalFieldsData);
                            }
                        }

                        // The speed check id is reset and its damages cleared before the new
                        // result is applied, so the result lands on a cleared form.
                        speedCheckId = null;
                        clearSpeedCheckDamages();
                        applySearchByPhoneResult(modelPhone);
                    }
                }
                break;
            case 86:
                if (data != null) {
                    ModelCar modelCar = data.getParcelableExtra("KeyCar$SearchByPlateActivity");
                    if (modelCar != null) {
                        if (speedCheckId != null && !speedCheckId.equals("-2")) {
                            // The plate search clears the phone instead of the plate, because the
                            // plate comes from the result.
                            universalFieldsHelper.setPhoneValue("", false);
                            universalFieldsHelper.setFirstNameFieldValue("");
                            universalFieldsHelper.setLastNameFieldValue("");
                            email = null;

                            if (!speedCheckId.equals("-100")) {
                                List<Pair<ArrivalOrderItem, String>> additionalFieldsData = new ArrayList<>();
                                ArrivalOrderItem output = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.MAKE);
                                if (output != null) {
                                    String incorrectValueWarning = "-- " + output.getNameFromEnum(getContext()) + " --";
                                    additionalFieldsData.add(new Pair<>(output, incorrectValueWarning));
                                }
                                ArrivalOrderItem second = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.COLOR);
                                if (second != null) {
                                    String incorrectValueWarning = "-- " + second.getNameFromEnum(getContext()) + " --";
                                    additionalFieldsData.add(new Pair<>(second, incorrectValueWarning));
                                }
                                if (!additionalFieldsData.isEmpty())
                                    additionalFieldsFieldsHelper.updateAdditionalFieldsValues(additionalFieldsData);
                            }
                        }

                        speedCheckId = null;
                        clearSpeedCheckDamages();
                        applySearchByPlateResult(modelCar);
                    }
                }
                break;
            case 89:
                if (data != null) {
                    long modelVipCardNumber = data.getLongExtra("KeyVipCardNumber$VipCardActivity", 0);
                    ModelVipData modelVipData = data.getParcelableExtra("KeyVipData$VipCardActivity");
                    if (modelVipData != null) {
                        applyVipCardData(modelVipCardNumber, modelVipData);
                    } else if (vipCardNumber == modelVipCardNumber) {
                        vipCardNumber = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    // RESERVATION

    private void applyReservation(ModelReservation reservation) {
        if (CompanyData.getIsReservationEnabled()) {
            // The phone search is marked as passed for every reservation type except HOTEL; hotel
            // reservations validate the phone again further below.
            if (reservation.getReservationType() != ReservationType.HOTEL) {
                SpeedCheckManager.Companion.getInstance().setSearchByPhoneResultPassed();
            }

            // The previous reservation is cleared before the new one is stored. clearReservation
            // resets only fields that still hold the old values, so any text the user typed is
            // kept.
            if (currentReservation != null) {
                clearReservation(currentReservation);
            }

            currentReservation = reservation;
            reservationId = reservation.getId();
            // Apply reservation to fields
            // Phone
            universalFieldsHelper.removePhoneTextObserver();
            String phoneNo = reservation.getPhoneNo();
            // Falls back to the escaped customer number without a country code when the full phone
            // number is blank.
            if (phoneNo != null && !phoneNo.trim().isEmpty()) {
                universalFieldsHelper.setPhoneValue(phoneNo, false);
            } else {
                String phoneNoEscaped = reservation.getCustomerPhoneNoEscaped();
                universalFieldsHelper.setPhoneWithoutCountryCode(phoneNoEscaped, false);
            }
            universalFieldsHelper.addPhoneTextObserver();
            // Email
            if (reservation.getEmail() != null && !reservation.getEmail().trim().isEmpty()) {
                email = reservation.getEmail();
            }
            // First name field
            if (reservation.getFirstName() != null && !reservation.getFirstName().trim().isEmpty()) {
                universalFieldsHelper.setFirstNameFieldValue(reservation.getFirstName());
            }
            // Last name field
            if (reservation.getLastName() != null && !reservation.getLastName().trim().isEmpty()) {
                universalFieldsHelper.setLastNameFieldValue(reservation.getLastName());
            }
            // Car plate
            if (reservation.getPlate() != null && !reservation.getPlate().trim().isEmpty()) {
                universalFieldsHelper.setCarPlateValue(reservation.getPlate());
            }
            // Additional fields
            List<Pair<ArrivalOrderItem, String>> additionalFieldsItemValues = new ArrayList<>();
            if (reservation.getMake() != null && !reservation.getMake().trim().isEmpty()) {
                additionalFieldsItemValues.add(
                        new Pair<>(
                                CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.MAKE),
                                reservation.getMake()
                        )
                );
            }
            if (reservation.getModel() != null && !reservation.getModel().trim().isEmpty()) {
                additionalFieldsItemValues.add(
                        new Pair<>(
                                CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.MODEL),
                                reservation.getModel()
                        )
                );
            }
            if (reservation.getColor() != null && !reservation.getColor().trim().isEmpty()) {
                additionalFieldsItemValues.add(
                        new Pair<>(
                                CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.COLOR),
                                reservation.getColor()
                        )
                );
            }

            switch (reservation.getReservationType()) {
                case AIRPORT:
                    // Flight number
                    if (((reservation.getFlightNumberPrefix() != null && !reservation.getFlightNumberPrefix().trim().isEmpty())
                            || (reservation.getFlightNumber() != null && !reservation.getFlightNumber().trim().isEmpty()))) {
                        // Prefix and number are joined without a space, so "LH" and "123" give
                        // "LH123". clearReservation strips spaces before it compares this value.
                        String flightNo = reservation.getFlightNumberPrefix() + reservation.getFlightNumber();
                        airportFieldsHelper.setFlightNumberFieldValue(flightNo);
                    }
                    // Return date
                    if (reservation.getReturnDate() != null && !reservation.getReturnDate().trim().isEmpty()) {
                        airportFieldsHelper.setReturnDateFieldValue(reservation.getReturnDate());
                    }
                    // Return time
                    if (reservation.getReturnTime() != null && !reservation.getReturnTime().trim().isEmpty()) {
                        airportFieldsHelper.setReturnTimeFieldValue(reservation.getReturnTime());
                    }
                    // Checking bag
                    if (reservation.getCheckingBag() != null) {
                        airportFieldsHelper.setCheckingBagFieldValue(reservation.getCheckingBag());
                    }
                    // Additional fields
                    if (reservation.getAirline() != null && !reservation.getAirline().trim().isEmpty()) {
                        additionalFieldsItemValues.add(
                                new Pair<>(
                                        CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.AIRLINE),
                                        reservation.getAirline()
                                )
                        );
                    }
                    break;
                case HOTEL:
                    // Checkout date
                    if (hotelFieldsHelper.isCheckOutDate() && reservation.getHotelCheckoutDateTime() != null
                            && !reservation.getHotelCheckoutDateTime().trim().isEmpty()) {
                        // A timestamp of zero or less counts as unparseable, and the checkout
                        // field is then left alone.
                        long timestamp = DateUtils.getNoZoneTimestamp(reservation.getHotelCheckoutDateTime(), true);
                        if (timestamp > 0) {
                            hotelFieldsHelper.setAutoCheckoutDateAndTime(timestamp);
                        }
                    }
                    // Room/guest
                    if (hotelFieldsHelper.isRoomGuestName() && reservation.getLastName() != null
                            && !reservation.getLastName().trim().isEmpty()) {
                        // For hotels, the room/guest field is filled with the reservation's last
                        // name.
                        hotelFieldsHelper.setRoomGuestNameValue(reservation.getLastName());
                    }
                    break;
            }
            // The additional-fields helper is called only when at least one value was collected.
            if (!additionalFieldsItemValues.isEmpty()) {
                additionalFieldsFieldsHelper.updateAdditionalFieldsValues(additionalFieldsItemValues);
            }
            universalFieldsHelper.setReservationChosen();

            // A hotel reservation with a valid phone drops the current Speed Check id and its
            // damages before validating the phone again. Clearing must come first, or damages from
            // the previous lookup would stay in the list alongside the new ones.
            if (reservation.getReservationType() == ReservationType.HOTEL && universalFieldsHelper.isPhoneValid()) {
                speedCheckId = null;
                clearSpeedCheckDamages();
                validatePhone(false);
            }
        }
    }

    /**
     * Resets only fields whose current value still equals, ignoring case, what the reservation put
     * there. reservationId is always reset.
     */
    private void clearReservation(ModelReservation oldReservation) {
        // Clear only fields that still hold the reservation's values
        reservationId = "";
        // Email
        if (email != null && email.equalsIgnoreCase(oldReservation.getEmail())) {
            email = "";
        }
        // Phone
        String phoneNumber;
        String reservationPhoneNo = oldReservation.getPhoneNo();
        if (reservationPhoneNo == null || reservationPhoneNo.trim().isEmpty()) {
            reservationPhoneNo = oldReservation.getCustomerPhoneNoEscaped();
            if (!reservationPhoneNo.isEmpty()) {
                // Build full phone
                phoneNumber = "+" + universalFieldsHelper.getCountryCode() + "." + reservationPhoneNo;
            } else {
                phoneNumber = reservationPhoneNo;
            }
        } else {
            phoneNumber = reservationPhoneNo;
        }
        if (universalFieldsHelper.getPhoneString().equalsIgnoreCase(phoneNumber)) {
            universalFieldsHelper.setPhoneValue("", false);
        }
        // First name field
        if (universalFieldsHelper.getFirstNameFieldValue().equalsIgnoreCase(oldReservation.getFirstName())) {
            universalFieldsHelper.setFirstNameFieldValue("");
        }
        // Last name field
        if (universalFieldsHelper.getLastNameFieldValue().equalsIgnoreCase(oldReservation.getLastName())) {
            universalFieldsHelper.setLastNameFieldValue("");
        }
        // Car plate
        if (universalFieldsHelper.getCarPlateValue().equalsIgnoreCase(oldReservation.getPlate())) {
            universalFieldsHelper.setCarPlateValue("");
        }
        // Additional fields
        List<Pair<ArrivalOrderItem, String>> additionalFieldsItemValues = new ArrayList<>();
        HashMap<Long, String> additionalFieldValues = additionalFieldsFieldsHelper.getAdditionalFieldsValues();
        ArrivalOrderItem item;
        String value;
        item = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.MAKE);
        if (item != null) {
            value = additionalFieldValues.get(item.getAdditionalFieldId());
            if (value != null && value.equalsIgnoreCase(oldReservation.getMake())) {
                // Make and color go back to their "-- Name --" placeholder label, while model and
                // airline are emptied.
                String itemValue = "-- " + item.getNameFromEnum(getContext()) + " --";
                additionalFieldsItemValues.add(
                        new Pair<>(
                                item,
                                itemValue
                        )
                );
            }
        }
        item = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.MODEL);
        if (item != null) {
            value = additionalFieldValues.get(item.getAdditionalFieldId());
            if (value != null && value.equalsIgnoreCase(oldReservation.getModel())) {
                additionalFieldsItemValues.add(
                        new Pair<>(
                                item,
                                ""
                        )
                );
            }
        }
        item = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.COLOR);
        if (item != null) {
            value = additionalFieldValues.get(item.getAdditionalFieldId());
            if (value != null && value.equalsIgnoreCase(oldReservation.getColor())) {
                String itemValue = "-- " + item.getNameFromEnum(getContext()) + " --";
                additionalFieldsItemValues.add(
                        new Pair<>(
                                item,
                                itemValue
                        )
                );
            }
        }
        switch (oldReservation.getReservationType()) {
            case AIRPORT:
                // Flight number
                if (airportFieldsHelper.getFlightNumberFieldValue().replace(" ", "")
                        .equalsIgnoreCase((oldReservation.getFlightNumberPrefix()
                                + oldReservation.getFlightNumber()).replace(" ", ""))) {
                    airportFieldsHelper.setFlightNumberFieldValue("");
                }
                // Return date
                if (airportFieldsHelper.getReturnDateFieldValue().equalsIgnoreCase(oldReservation.getReturnDate())) {
                    airportFieldsHelper.setReturnDateFieldValue("");
                }
                // Return time
                if (airportFieldsHelper.getReturnTimeFieldValue().equalsIgnoreCase(oldReservation.getReturnTime())) {
                    airportFieldsHelper.setReturnTimeFieldValue("");
                }
                // Checking bag
                if (airportFieldsHelper.getCheckingBagFieldValue() != null
                        && airportFieldsHelper.getCheckingBagFieldValue().equals(oldReservation.getCheckingBag())) {
                    // The checking bag flag is reset to false only when it is set and equals the
                    // reservation's value.
                    airportFieldsHelper.setCheckingBagFieldValue(false);
                }
                // Additional fields
                item = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.AIRLINE);
                if (item != null) {
                    value = additionalFieldValues.get(item.getAdditionalFieldId());
                    if (value != null && value.equalsIgnoreCase(oldReservation.getAirline())) {
                        additionalFieldsItemValues.add(
                                new Pair<>(
                                        item,
                                        ""
                                )
                        );
                    }
                }
                break;
            case HOTEL:
                // Checkout date
                if (hotelFieldsHelper.isCheckOutDate()) {
                    String autoCheckoutDate = hotelFieldsHelper.getAutoCheckoutValueUTC();
                    String reservationCheckoutDate = oldReservation.getHotelCheckoutDateTime();
                    if (reservationCheckoutDate != null) {
                        try {
                            // The reservation time is reformatted into the same form as the auto
                            // checkout value before the comparison. It is read in UTC, shifted
                            // with toServerTimeMillis, and has its seconds zeroed, so
                            // "...T12:00:30" compares as "...T12:00:00".
                            SimpleDateFormat simpleDateFormat = DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            calendar.setTime(simpleDateFormat.parse(reservationCheckoutDate));
                            calendar.setTimeInMillis(DateUtils.toServerTimeMillis(calendar.getTimeInMillis()));
                            calendar.set(Calendar.SECOND, 0);
                            reservationCheckoutDate = simpleDateFormat.format(calendar.getTime());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // The checkout goes back to the default only while it still equals the
                    // reservation's checkout time.
                    if (autoCheckoutDate != null && autoCheckoutDate.equalsIgnoreCase(reservationCheckoutDate)) {
                        hotelFieldsHelper.setDefaultCheckoutDateTime();
                    }
                }
                // Room/guest
                if (hotelFieldsHelper.isRoomGuestName() && hotelFieldsHelper.getRoomGuestName().equalsIgnoreCase(oldReservation.getLastName())) {
                    hotelFieldsHelper.setRoomGuestNameValue("");
                }
                break;
        }
        if (!additionalFieldsItemValues.isEmpty()) {
            additionalFieldsFieldsHelper.updateAdditionalFieldsValues(additionalFieldsItemValues);
        }
        universalFieldsHelper.setReservationCleared();
    }

    // SPEED CHECK

    private void applySearchByPhoneResult(ModelPhone modelPhone) {
        // Unlike a reservation, a phone search result overwrites email and names even when they
        // are null or blank.
        email = modelPhone.getEmail();
        universalFieldsHelper.setFirstNameFieldValue(modelPhone.getFirstName());
        universalFieldsHelper.setLastNameFieldValue(modelPhone.getLastName());

        // "-100" marks a phone match that has no car; loadSpeedCheckDamages skips this value and
        // "-2", so no damages request is sent unless a car id replaces it below.
        speedCheckId = "-100";
        if (modelPhone.getCars() != null && !modelPhone.getCars().isEmpty()) {
            // Only the first car of the result is used, and its id replaces the "-100" marker.
            ModelPhoneCar car = modelPhone.getCars().get(0);
            speedCheckId = car.getId();
            universalFieldsHelper.setCarPlateValue(car.getPlate());
            // Additional fields
            List<Pair<ArrivalOrderItem, String>> additionalFieldsItemValues = new ArrayList<>();
            ArrivalOrderItem item;
            String itemValue;
            item = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.MAKE);
            if (item != null) {
                // A missing make id shows the placeholder label instead of an empty value.
                if (car.getMakeId() != null) {
                    itemValue = item.getCarField().getLocalizedDictItemValueById(car.getMakeId());
                } else {
                    itemValue = "-- " + item.getNameFromEnum(getContext()) + " --";
                }
                additionalFieldsItemValues.add(
                        new Pair<>(
                                item,
                                itemValue
                        )
                );
            }
            item = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.COLOR);
            if (item != null) {
                if (car.getColorId() != null) {
                    itemValue = item.getCarField().getLocalizedDictItemValueById(car.getColorId());
                } else {
                    itemValue = "-- " + item.getNameFromEnum(getContext()) + " --";
                }
                additionalFieldsItemValues.add(
                        new Pair<>(
                                item,
                                itemValue
                        )
                );
            }
            if (!additionalFieldsItemValues.isEmpty()) {
                additionalFieldsFieldsHelper.updateAdditionalFieldsValues(additionalFieldsItemValues);
            }
            loadSpeedCheckDamages();
        }
    }

    private void applySearchByPlateResult(ModelCar modelCar) {
        if (modelCar.getPhones() != null && !modelCar.getPhones().isEmpty()) {
            // Only the first phone linked to the plate is used.
            ModelCarPhone phone = modelCar.getPhones().get(0);
            speedCheckId = phone.getId();
            email = phone.getEmail();
            // A phone entry with id "-2" still sets speedCheckId and email, but name, phone and
            // car fields are left as they are.
            if (!phone.getId().equals("-2")) {
                universalFieldsHelper.setFirstNameFieldValue(phone.getFirstName());
                universalFieldsHelper.setLastNameFieldValue(phone.getLastName());
                if ((phone.getCountryCode() != null && !phone.getCountryCode().isEmpty())
                        || (phone.getPhone() != null && !phone.getPhone().isEmpty())) {
                    // Country code and number are joined with a dot, and "+" is added only if it
                    // appears nowhere in the result: "48" and "600100200" give "+48.600100200".
                    String phoneNumber = phone.getCountryCode() + "." + phone.getPhone();
                    if (!phoneNumber.contains("+")) {
                        phoneNumber = "+" + phoneNumber;
                    }
                    universalFieldsHelper.removePhoneTextObserver();
                    universalFieldsHelper.setPhoneValue(phoneNumber, true);
                    universalFieldsHelper.addPhoneTextObserver();
                }
                // Additional fields
                List<Pair<ArrivalOrderItem, String>> additionalFieldsItemValues = new ArrayList<>();
                ArrivalOrderItem item;
                String itemValue;
                item = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.MAKE);
                if (item != null) {
                    if (modelCar.getMakeId() != null) {
                        itemValue = item.getCarField().getLocalizedDictItemValueById(modelCar.getMakeId());
                    } else {
                        itemValue = "-- " + item.getNameFromEnum(getContext()) + " --";
                    }
                    additionalFieldsItemValues.add(
                            new Pair<>(
                                    item,
                                    itemValue
                            )
                    );
                }
                item = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.COLOR);
                if (item != null) {
                    if (modelCar.getColorId() != null) {
                        itemValue = item.getCarField().getLocalizedDictItemValueById(modelCar.getColorId());
                    } else {
                        itemValue = "-- " + item.getNameFromEnum(getContext()) + " --";
                    }
                    additionalFieldsItemValues.add(
                            new Pair<>(
                                    item,
                                    itemValue
                            )
                    );
                }
                if (!additionalFieldsItemValues.isEmpty()) {
                    additionalFieldsFieldsHelper.updateAdditionalFieldsValues(additionalFieldsItemValues);
                }
            }
            loadSpeedCheckDamages();
        }
    }

    private void clearSpeedCheckDamages() {
        clearSpeedCheckDamages(false);
    }

    /**
     * Only damages with a non-empty Speed Check damage id are removed, so damages added by hand
     * survive. The same entries also go from the static helpListDamages and from carData. Removing
     * any of them resets isDamagesConfirmed, so the user must confirm again.
     */
    private void clearSpeedCheckDamages(boolean showProgress) {
        ArrayList<pl.selvario.model.ModelCarDamage> damagesToRemove = new ArrayList<>();
        // Remove damages that came from Speed Check
        for (pl.selvario.model.ModelCarDamage damage : listDamages) {
            if (damage.getSpeedCheckDamageId() != null && !damage.getSpeedCheckDamageId().isEmpty()) {
                damagesToRemove.add(damage);
            }
        }
        listDamages.removeAll(damagesToRemove);
        helpListDamages.removeAll(damagesToRemove);
        if (!damagesToRemove.isEmpty()) {
            isDamagesConfirmed = false;
        }

        // Remove Speed Check damages from car data
        if (carData != null && carData.getCarDamages() != null) {
            ArrayList<ModelCarDamageDB> dbDamagesToRemove = new ArrayList<>();
            for (ModelCarDamageDB damage : carData.getCarDamages()) {
                if (damage.getSpeedCheckDamageId() != null && !damage.getSpeedCheckDamageId().isEmpty()) {
                    dbDamagesToRemove.add(damage);
                }
            }
            carData.getCarDamages().removeAll(dbDamagesToRemove);
        }

        // Null means Speed Check damages are not loaded, while an empty list means they are known
        // to be empty.
        speedCheckDamages = null;
        // With showProgress the damage counter shows a progress indicator instead of a count, so
        // the caller is expected to load damages next.
        if (showProgress) {
            universalFieldsHelper.showDamagesCountProgress();
        } else {
            setDamagesCount();
        }
    }

    private void loadSpeedCheckDamages() {
        // The count is refreshed first so it reflects the list without Speed Check damages while a
        // request is pending.
        setDamagesCount();
        // If from NFC check if damages exist
        // Only if from Speed Check load them
        if (nfcCarServer != null && nfcCarServer.getDamages() != null && !nfcCarServer.getDamages().isEmpty()) {
            // An NFC car that already carries damages gets an empty, non-null list, and no Speed
            // Check request is made for it.
            speedCheckDamages = new ArrayList<>();
        } else {
            // SpeedCheckId may be null
            if (speedCheckId != null && !speedCheckId.equals("-100") && !speedCheckId.equals("-2")) {
                universalFieldsHelper.showDamagesCountProgress();
                SpeedCheckManager.Companion.getInstance().getDamages(speedCheckId);
            }
        }
    }

    // VIP

    private void applyVipCardData(long vipCard, ModelVipData vipData) {
        vipCardNumber = vipCard;
        // A null VIP id keeps the previous vipId.
        if (vipData.getVipId() != null) {
            vipId = vipData.getVipId();
        }
        email = vipData.getEmail();
        universalFieldsHelper.setFirstNameFieldValue(vipData.getFirstName());
        // Name and phone fields are locked after they are filled from VIP data.
        universalFieldsHelper.setFirstNameEnabled(false);
        universalFieldsHelper.setLastNameFieldValue(vipData.getLastName());
        universalFieldsHelper.setLastNameEnabled(false);
        universalFieldsHelper.setPhoneValue(vipData.getPhoneNumber(), true);
        universalFieldsHelper.setPhoneFieldsEnabled(false);
    }

    // NFC CHAIN

    private void setKeyChain(ModelKeyChain keyChain) {
        nfcTag = keyChain.getNfcTag();
        // The last-name label includes the NFC tag number.
        universalFieldsHelper.setLastNameLabel(String.format(getString(R.string.name_with_nfc), nfcTag));
        universalFieldsHelper.setNfcTag(nfcTag);
        universalFieldsHelper.setLastNameFieldValue(keyChain.getName());
        universalFieldsHelper.setFirstNameFieldValue(keyChain.getFirstName());
        status = "PHONE";
        universalFieldsHelper.removePhoneTextObserver();
        universalFieldsHelper.setPhoneValue(keyChain.getPhone(), true);
        universalFieldsHelper.addPhoneTextObserver();
        universalFieldsHelper.setBtXPRESSStickerVisibility(View.GONE);
        // A null plate leaves the current plate text unchanged.
        if (keyChain.getPlate() != null) {
            universalFieldsHelper.setCarPlateValue(keyChain.getPlate());
        }

        additionalFieldsFieldsHelper.setVipData(keyChain.getVipCarValues());

        universalFieldsHelper.setSpotVisibility(View.VISIBLE);
        // The NFC dialog opens only after all fields from the key chain are filled.
        openNfcDialog(keyChain.getNfcTag(), null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // ticketNoCheck is true only between onResume and onPause.
        ticketNoCheck = true;
        final Fragment missingStickerDialog = getFragmentManager().findFragmentByTag(MissingVipStickerInfoDialog.TAG);
        if (missingStickerDialog != null) {
            ((MissingVipStickerInfoDialog)missingStickerDialog).updateCallback(this);
        }
	if (NewArrivalDialogFragment.focusEditText != null) {
            if (MainScreenActivity.smartphone) {
                // On smartphones the soft keyboard is shown unless the tag is a CustomList, a
                // ModelDictionaryItem or an Integer from 200 to 299. Any other non-null tag must
                // be an Integer, or the cast throws ClassCastException.
                if ((NewArrivalDialogFragment.focusEditText.getTag() != null
                        && !(NewArrivalDialogFragment.focusEditText.getTag() instanceof CustomList)
                        && !(NewArrivalDialogFragment.focusEditText.getTag() instanceof ModelDictionaryItem)
                        && ((Integer) NewArrivalDialogFragment.focusEditText.getTag() < 200
                        || (Integer) NewArrivalDialogFragment.focusEditText.getTag() >= 300))
                        || NewArrivalDialogFragment.focusEditText.getTag() == null) {
                    // Posting delays the keyboard call until the view is attached. The fragment
                    // may be detached by then, hence the activity check.
                    NewArrivalDialogFragment.focusEditText.post(new Runnable() {
                        @Override
                        public void run() {
                            FragmentActivity fa = getActivity();
                            if (fa == null)
                                return;

                            final Object imm = fa.getSystemService(Activity.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                ((InputMethodManager) imm).showSoftInput(
                                        NewArrivalDialogFragment.focusEditText,
                                        InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    });
                }
            } else {
                NewArrivalDialogFragment.focusEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        FragmentActivity fa = getActivity();
                        if (fa == null)
                            return;

                        final Object imm = fa.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            ((InputMethodManager) imm).hideSoftInputFromWindow(
                                    NewArrivalDialogFragment.focusEditText.getWindowToken(),
                                    0);
                        }
                    }
                });
            }
        }

        // helpListDamages is static, so it outlives this instance. It replaces the local list only
        // when it holds more entries.
        if (helpListDamages.size() > listDamages.size()) {
            listDamages = new ArrayList<pl.selvario.model.ModelCarDamage>(helpListDamages);
        }

        setDamagesCount();
        end = DateUtils.getCurrentServerTimeMillis();
        // Logs the milliseconds elapsed between start and this resume.
        Log.v("wydajnosc", "time " + (end- start));

        // A payment stored by openPaymentDialog, together with a PIN, resumes the payment flow
        // when the fragment comes back to the foreground.
        if (!TextUtils.isEmpty(pin) && payment != null) {
            if (payment != null) {
                // A full payment with no cash, tip, coupons or extra fields, and not of PROMPT
                // type, needs no payment screen. It is recorded directly.
                if(payment.getPaidInFull() == 1
                        && payment.getCashEnabled() == 0 && payment.getTipEnabled() == 0 && payment.getListCoupons().size() == 0 && payment.getAddFields().size() == 0 && payment.getFullPaymentType() != ModelPayment.FullPaymentType.PROMPT){

                    final ModelPaymentParameter paymentParameter = new ModelPaymentParameter();
                    paymentParameter.setPaymentDefinition(payment);
                    paymentParameter.setPaymentDefId(payment.getId());
                    paymentParameter.setPaymentType(payment.getPaymentType());
                    paymentParameter.setFullPayment(1);
                    paymentParameter.paymentTypeName = payment.getName();
                    paymentParameter.setEmpPin(pin);

                    final ModelPrice modelPrice = universalFieldsHelper.getPricingSelectedPosition();
                    final boolean mandatoryPrepay = modelPrice != null && modelPrice.isMandatoryPrepay();
                    if (mandatoryPrepay) {
                        paymentParameter.setRealChargedAmount(getValueForMandatory(payment.isMoneyPayment()));
                    }

                    onMarkedCarAsPaidDialogBeforeCheckinSuccess(paymentParameter);
                    // The PIN is cleared so the next onResume does not record the same payment
                    // again.
                    pin = null;
                    return;
                }

                final Intent intent;
                final ModelEmployee employee = ModelEmployee.findEmpByPin(pin);
                final CarData temp = dataToPayBeforeCheckin();
                Log.v(TAG, "otwarcie okna płatności po podaniu prawidłowego pinu temp.getAdditionalServices: " + temp.getAdditionalServices().size());
                final ModelPrice modelPrice = universalFieldsHelper.getPricingSelectedPosition();
                // Here a missing pricing is passed as 0; openPaymentDialog passes -1.
                final long pricingId = modelPrice == null ? 0 : modelPrice.getId();
                boolean isHotel = false;
                if (payment.isAllowPreAuthTransactions() &&
                        universalFieldsHelper.getPricingSelectedPosition() != null &&
                        universalFieldsHelper.getPricingSelectedPosition().getIsOvernightPricing() == 1 && hotelFieldsHelper != null && hotelFieldsHelper.isCheckOutDate()) {
                    final CustomDialogFragment dialog = hotelFieldsHelper.validateRequiredCheckoutDate();
                    if (dialog != null) {
                        dialog.show(getFragmentManager(), "CustomDialogFragment");
                        return;
                    }

                    isHotel = true;
                }

                // A swipe-enabled payment outside fast check-in first triggers the check-in
                // button, so the car exists before it is paid for. prePaymentSendText is true only
                // for the duration of that click. If carData is still null afterwards, the payment
                // screen is not opened.
                if (payment.isSwipeEnable() && (!fastCheckIn && !fastCheckInCompleted)) {
                    this.prePaymentSendText = true;
                    universalFieldsHelper.getCheckInButton().performClick();
                    this.prePaymentSendText = false;
                    if (carData == null) {
                        return;
                    }

                    temp.setId(carData.getId());
                }
		// Mandatory prepay does not apply to the hotel pre-auth path, so the amount is 0 there.
		final boolean mandatoryPrepay = universalFieldsHelper.getPricingSelectedPosition() != null &&
                        universalFieldsHelper.getPricingSelectedPosition().isMandatoryPrepay() && !isHotel;
                final int amount = mandatoryPrepay ? getValueForMandatory(payment.isMoneyPayment()) : 0;
                if (payment.getPaymentType() == 16) {
                    intent = new BillToRoomOperaActivity.BillToRoomOperaIntent(getActivity(), payment, temp, this.pin, false, true);
                    startActivityForResult(intent, 50);
                    this.pin = null;
                } else {
                    intent = new MarkAsPaidActivity.MarkAsPaidActivityIntent(getActivity(), payment, amount, this.pin, employee, temp, true, -1, pricingId, 0, false, isHotel, false);
                    startActivityForResult(intent, 50);
                    this.pin = null;
                }

            }

        }
	// Removing first keeps a single phone observer across repeated resumes.
	universalFieldsHelper.removePhoneTextObserver();
	universalFieldsHelper.addPhoneTextObserver();
        // SpeedCheck callbacks live only while resumed; onPause detaches them all.
        if (CompanyData.isSpeedCheckEnabled()) {
            SpeedCheckManager.Companion.getInstance().setSearchByPhoneCallback(searchByPhoneCallback, universalFieldsHelper.getPhoneString(), universalFieldsHelper.isPhoneValid());
            SpeedCheckManager.Companion.getInstance().setSearchByPlateCallback(searchByPlateCallback);
            SpeedCheckManager.Companion.getInstance().setDamagesCallback(damagesCallback);
            SpeedCheckManager.Companion.getInstance().setDamagesPhotosCallback(damagesPhotosCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // progressDialog is static and can belong to an earlier instance. It is dismissed only if
        // still visible.
        if (NewArrivalDialogFragment.progressDialog != null && NewArrivalDialogFragment.progressDialog.isVisible()) {
            NewArrivalDialogFragment.progressDialog.dismiss();
        }
        ticketNoCheck = false;
        if (CompanyData.isSpeedCheckEnabled()) {
            SpeedCheckManager.Companion.getInstance().detachAllCallbacks();
        }
    }

    /**
     * Records a completed pre-check-in payment and rebuilds the payment buttons for the selected
     * pricing, or -1 when none is selected.
     */
    private void onMarkedCarAsPaidDialogBeforeCheckinSuccess(ModelPaymentParameter data) {

        Log.v(TAG, "REAL CHARGE: getRealChargedAmountDB" + data.getRealChargedAmountDB());
        Log.v(TAG, "REAL CHARGE: getRealChargedAmount" + data.getRealChargedAmount());

        carPaymentList.add(data);

        final boolean mandatoryPrepay = universalFieldsHelper.getPricingSelectedPosition() != null &&
                universalFieldsHelper.getPricingSelectedPosition().isMandatoryPrepay();
        paymentsArrivalHelper.generatePaymentButtons(universalFieldsHelper.getPricingSelectedPosition() == null ?
                        -1 : universalFieldsHelper.getPricingSelectedPosition().getId(),
                        mandatoryPrepay);
    }


    /**
     * Same as the single-argument version, but doNotAdd skips adding to carPaymentList, for a
     * payment the list already holds.
     */
    private void onMarkedCarAsPaidDialogBeforeCheckinSuccess(ModelPaymentParameter data, boolean doNotAdd) {

        Log.v(TAG, "REAL CHARGE: getRealChargedAmountDB" + data.getRealChargedAmountDB());
        Log.v(TAG, "REAL CHARGE: getRealChargedAmount" + data.getRealChargedAmount());

        if(!doNotAdd) {
            carPaymentList.add(data);
        }

        final boolean mandatoryPrepay = universalFieldsHelper.getPricingSelectedPosition() != null &&
                universalFieldsHelper.getPricingSelectedPosition().isMandatoryPrepay();
        paymentsArrivalHelper.generatePaymentButtons(universalFieldsHelper.getPricingSelectedPosition() == null ? -1
                : universalFieldsHelper.getPricingSelectedPosition().getId(),
                mandatoryPrepay);
    }

    /**
     * Opens the payment screen for the chosen payment type. For overnight pricing with pre-auth, a
     * missing required checkout date shows a dialog and stops here.
     */
    private void openPaymentDialog(final ModelPayment selectedPayment) {

        boolean isHotel = false;
        if (selectedPayment.isAllowPreAuthTransactions() &&
                universalFieldsHelper.getPricingSelectedPosition() != null &&
                universalFieldsHelper.getPricingSelectedPosition().getIsOvernightPricing() == 1 && hotelFieldsHelper != null && hotelFieldsHelper.isCheckOutDate()) {
            final CustomDialogFragment dialog = hotelFieldsHelper.validateRequiredCheckoutDate();
            if (dialog != null) {
                dialog.show(getFragmentManager(), "CustomDialogFragment");
                return;
            }

            isHotel = true;
        }

        // Kept in the static field so onResume can continue this payment once a PIN is available.
        payment = selectedPayment;
        final ArrayList<ModelEmployee> emps = CompanyData.getActiveEmployees();

        // in shared mode the employee PIN is validated first when the payment requires an employee
        if (CompanyData.getIsSharedMode() && emps.size() > 1 && !CompanyData.getCashierAvailable()
                && selectedPayment.getRequireEmployee() > 0) {

            // Result code 47 is for PIN validation. The payment screen itself uses 50.
            final Intent intent = new Intent(getActivity(), ValidatePINActivity.class);
            intent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
            startActivityForResult(intent, 47);
            //other mode open mark as paid window send with pin from useers
        } else {
            final Intent intent;
            String pin = null;
            ModelEmployee employee = null;
            // A single active employee supplies both the employee and the PIN. For a cashier, only
            // the PIN is set: the logged-in employee's, or CompanyData.getPin() when that employee
            // is not found. Otherwise both stay null.
            if (emps.size() == 1) {
                employee = emps.get(0);
                pin = employee.pin;
            } else if (CompanyData.getCashierAvailable()
                    || CompanyData.getEmployeeRoleId() == EmployeeRole.CASHIER.getId()) {
                // getEmployeeId() must hold a numeric string, or parseLong throws
                // NumberFormatException.
                final ModelEmployee employeeById = CompanyData.getEmployeeById(Long.parseLong(CompanyData.getEmployeeId()));
                if (employeeById != null) {
                    pin = employeeById.pin;
                } else {
                    pin = CompanyData.getPin();
                }
            }
            final CarData temp = dataToPayBeforeCheckin();
            Log.v("MarkAs", "arrival payment click car in " + temp.getDateInString());
            try {
                temp.getAmountLeft();
                carData.getAmountLeft();
            } catch (Exception e){}

            if (selectedPayment.isSwipeEnable() && (!fastCheckIn && !fastCheckInCompleted)) {
                this.prePaymentSendText = true;
                universalFieldsHelper.getCheckInButton().performClick();
                this.prePaymentSendText = false;
                if (carData == null) {
                    return;
                }
                temp.setId(carData.getId());
            }
            final ModelPrice modelPrice = universalFieldsHelper.getPricingSelectedPosition();
            final boolean mandatoryPrepay = modelPrice != null && modelPrice.isMandatoryPrepay() && !isHotel;
            final int amount = mandatoryPrepay ? getValueForMandatory(selectedPayment.isMoneyPayment()) : 0;

            if (selectedPayment.getPaymentType() == 16) {
                // This intent takes the field this.pin, not the local pin chosen above.
                intent = new BillToRoomOperaActivity.BillToRoomOperaIntent(
                        getActivity(), selectedPayment, temp, this.pin, false, true);
            } else {
                final long pricingId = (universalFieldsHelper.getPricingSelectedPosition() == null ?
                    -1 : universalFieldsHelper.getPricingSelectedPosition().getId());
                intent = new MarkAsPaidActivity.MarkAsPaidActivityIntent(getActivity(),
                        selectedPayment, amount, pin, employee, temp, true, -1, pricingId, 0, false, isHotel, false);
            }
            startActivityForResult(intent, 50);
        }
    }


    /**
     * Builds an unsaved CarData from the current form fields, for paying before check-in
     * completes. Ids and guid come from carData when present. Otherwise carID and androidGUID are
     * used.
     */
    CarData dataToPayBeforeCheckin() {
        final String[] additionalFieldsToSend = additionalFieldsFieldsHelper.getAdditionalFieldsToSend(carData);
        final long[][] additionalServices = additionalServicesFieldsHelper.getResultAdditionalServices(carData);
        final String tempPhone = universalFieldsHelper.getPhoneString();

        final CarData tempCar = new CarData();
        tempCar.setGuid(androidGUID);

        if (carData != null ) {
            tempCar.setId(carData.getId());
            tempCar.setGuid(carData.getGuid());
        } else {
            if (carID != null) {
                tempCar.setId(carID);
            }
        }

        // A virtual ticket is sent with an empty ticket number.
        tempCar.setTicketNo(universalFieldsHelper.isVTicket() ? "" : universalFieldsHelper.getTicketFieldValue());
        tempCar.setCellPhoneNo(tempPhone);

        tempCar.setPricingId(universalFieldsHelper.getPricingSelectedPosition() == null ?
            -1 : universalFieldsHelper.getPricingSelectedPosition().getId());

        tempCar.carAdditionalFields = additionalFieldsToSend;
        tempCar.setPlate(universalFieldsHelper.getCarPlateValue());
        tempCar.additionalServices_db = additionalServices;
        tempCar.additionalServices = additionalServicesFieldsHelper.getResultAdditionalServicesModel(carData);
        tempCar.servicesByte = tempCar.getServiceByte();
        // The static list itself is assigned, not a copy. Payments added later also appear on this
        // car.
        tempCar.carPaymentList = carPaymentList == null ? new ArrayList<ModelPaymentParameter>() : carPaymentList;
        tempCar.user_pin = pin;
        // Any non-null speedCheckId other than "-100" and "-2" cancels auto-removal of damage
        // photos.
        if (speedCheckId != null && !speedCheckId.equals("-100") && !speedCheckId.equals("-2")) {
            SpeedCheckManager.Companion.getInstance().cancelAutoRemovingOfDamagesPhotos();
        }

        tempCar.setCarDamages(listDamages, getActivity());

        // Type 0 stamps a fresh date-in. Other types keep the existing date-in only when it is
        // non-zero.
        if (type == 0) {
            tempCar.initializeDateIn();
        } else {
            if (carData != null && carData.dateIn != 0) {
                tempCar.dateIn = carData.dateIn;
                tempCar.dateInUtcTimestamp = carData.dateInUtcTimestamp;
            }
        }

        tempCar.setSpot(universalFieldsHelper.getSpotValue());

        List<?> driverList;
        if (virtualCarMode == VirtualCarMode.ENABLED_ON) {
            driverList = CompanyData.getActiveEmployeesForBellmanAsCustomList();
        } else {
            driverList = CompanyData.getActiveEmployeesAsCustomList();
        }

            // Employee choice, in order: a driver changed by hand, then the employee already on
            // carData. If there is none, -1 applies unless exactly one driver is available, in
            // which case that driver is taken.
            if (empId != -1 && wasCheckInDriverChanged) {
            tempCar.employeeId = empId;
        } else if (carData != null && carData.employeeId != null || driverList.size() != 1) {
            if (carData != null && carData.employeeId != null) {
                tempCar.employeeId = carData.employeeId;

            } else {
                tempCar.employeeId = -1L;
            }
        } else {
            // Exactly one driver here, so the list element must be a CustomList.
            final CustomList empCustom = (CustomList) driverList.get(0);
            tempCar.employeeId = empCustom.getLocalizedDictItemId();
        }
        setLocationTypeData(tempCar);

        return tempCar;
    }


    public void fillCarData() {
        if (carData == null)
            return;

        universalFieldsHelper.setCheckInVisibility(View.GONE);
        // For a virtual car with baggage, the ticket field shows the baggage tag. The length
        // filter is cleared before the value is set so it does not apply to the tag.
        if (carData.isVirtualCar() && !carData.getBaggageAsList().isEmpty()) {
            universalFieldsHelper.clearTicketLengthFilter();
            universalFieldsHelper.setTicketFieldValue(carData.getBaggageTagAsTicketNo());
        } else if (carData.getVTicket() != null && carData.getVTicket().length() > 0 && CompanyData.getIsVTicketEnabled() == 1) {
            universalFieldsHelper.setIsVTicket(true, carData.getVTicket());
        } else {
            universalFieldsHelper.setTicketFieldValue(carData.getTicketNo());
        }

        // fill phone or paper
        universalFieldsHelper.removePhoneTextObserver();
        universalFieldsHelper.setPhoneValue(carData.getCellPhoneNo(), true);
        universalFieldsHelper.addPhoneTextObserver();
        universalFieldsHelper.setTezCodeValue(carData.getTezCardAlphaCode());

        // A Tez code takes precedence and hides the phone. Otherwise a phone of "PAPER" (any case)
        // shows the checked paper option in place of the phone field.
        if (carData.getTezCardAlphaCode() != null && carData.getTezCardAlphaCode().length() > 0) {
            universalFieldsHelper.setTezCodeVisibility(View.VISIBLE);
            universalFieldsHelper.setPhoneContainerVisibility(View.GONE);
        } else {
            universalFieldsHelper.setTezCodeVisibility(View.GONE);

            if (carData.getCellPhoneNo().equalsIgnoreCase("PAPER")) {
                universalFieldsHelper.setPaperVisibility(View.VISIBLE);
                universalFieldsHelper.setPhoneContainerVisibility(View.GONE);
                universalFieldsHelper.setPaperChecked(true);
            } else {
                universalFieldsHelper.setPhoneContainerVisibility(View.VISIBLE);
                universalFieldsHelper.setPaperVisibility(View.GONE);
            }
        }

        universalFieldsHelper.setDisableBillToRoom(carData.isDisableAutoPayment());
        universalFieldsHelper.setLastNameFieldValue(carData.getCustomerName());
        universalFieldsHelper.setFirstNameFieldValue(carData.getCustomerFirstName());
        email = carData.getEmail();
        universalFieldsHelper.setPricingValue(CompanyData.getPricingById(carData.getPricingId()));
        universalFieldsHelper.setCarPlateValue(carData.getPlate());
        universalFieldsHelper.setSpotValue(carData.getSpot());

        // For type 2 the car's own driver is ignored. A driver is preselected only when exactly
        // one employee is active.
        if (type != 2) {
            universalFieldsHelper.setCheckInDriverFieldValue(carData.employeeId != null && CompanyData.getEmployeeById(carData.employeeId) != null ? CompanyData.getEmployeeById(carData.employeeId).name : null);
        } else {
            if (CompanyData.getActiveEmployees() != null && CompanyData.getActiveEmployees().size() == 1) {
                universalFieldsHelper.setCheckInDriverFieldValue(CompanyData.getActiveEmployees().get(0).name);
            } else {
                universalFieldsHelper.setCheckInDriverFieldValue(null);
            }
        }

        additionalFieldsFieldsHelper.fillCarData(carData.carAdditionalFields);

        additionalServicesFieldsHelper.setAdditionalServicesValues(carData);

        if (hotelFieldsHelper.isRoomNumber())
            hotelFieldsHelper.setRoomNumberValue(carData.getRoomNumber());

        if (hotelFieldsHelper.isCheckOutDate() && carData.hotelCheckoutTime > 0)
            hotelFieldsHelper.setAutoCheckoutDateAndTime(carData.hotelCheckoutTime);

        if (hotelFieldsHelper != null) {
            hotelFieldsHelper.setRoomGuestNameValue(carData.getHotelGuestName());
            hotelFieldsHelper.setHotelTicketNumber(carData.getHotelTicketNumber());
        }

        if (carData.getFlightNumber() != null && !carData.getFlightNumber().isEmpty())
            airportFieldsHelper.setFlightNumberFieldValue(carData.getFlightNumber());

        if (carData.getTailNumber() != null && !carData.getTailNumber().isEmpty())
            airportFieldsHelper.setTailNumberFieldValue(carData.getTailNumber());

        airportFieldsHelper.setCheckingBagFieldValue(carData.getCheckingBag());
        airportFieldsHelper.setReturnDateFieldValue(carData.getReturnDate());

        if (carData.isReturnTimeSet())
            airportFieldsHelper.setReturnTimeFieldValue(carData.getReturnTime());

        reservationId = carData.getReservationId();
        // The reservation is rebuilt only for a non-blank id. Otherwise currentReservation keeps
        // whatever it held before.
        if (reservationId != null && !reservationId.trim().isEmpty()) {
            currentReservation = new ModelReservation();
            currentReservation.setId(reservationId);
            currentReservation.setReservationNumber(carData.getReservationNumber());
            currentReservation.setReservationType(carData.getReservationType());
        }

        email = carData.getEmail();
        vipCardNumber = carData.getVipCardNumber();

        // A non-zero VIP card number locks name and phone editing.
        if (vipCardNumber != 0) {
            universalFieldsHelper.setFirstNameEnabled(false);
            universalFieldsHelper.setLastNameEnabled(false);
            universalFieldsHelper.setPhoneFieldsEnabled(false);
        }

        // The list is reset even when the car has no baggage. Each entry is stored as
        // baggage.copy() marked SYNCED_SENT.
        baggageList = new ArrayList<>();
        if (carData.baggageList != null && !carData.baggageList.isEmpty()) {
            for (ModelBaggage baggage : carData.baggageList) {
                ModelBaggage modelBaggage = baggage.copy();
                modelBaggage.setSyncStatus(ModelBaggage.SyncStatus.SYNCED_SENT);
                baggageList.add(modelBaggage);
            }
        }

        universalFieldsHelper.setBaggageList(baggageList);
    }

    /**
     * Fills the form from an NFC car and sets status to "PHONE". A null name or first name leaves
     * that field as it was.
     */
    private void setNfcCar(ModelNfcCar car, String phone, String name, String firstname) {
        // The label and tag use the nfcTag field, so it must be set before this call.
        this.universalFieldsHelper.setLastNameLabel(String.format(MainScreenActivity.getResString(R.string.name_with_nfc), nfcTag));
        this.universalFieldsHelper.setNfcTag(nfcTag);

        Log.v(TAG, "phone " + phone);

        universalFieldsHelper.removePhoneTextObserver();
        universalFieldsHelper.setPhoneValue(phone, true);
        universalFieldsHelper.addPhoneTextObserver();
        status = "PHONE";

        if (car.getPlate() != null)
            universalFieldsHelper.setCarPlateValue(car.getPlate());

        if (name != null)
            universalFieldsHelper.setLastNameFieldValue(name);

        if (firstname != null)
            universalFieldsHelper.setFirstNameFieldValue(firstname);

        additionalFieldsFieldsHelper.setVipData(car.getVipCarValues());

        // Damages are replaced only when the car brings some, and confirmation is then reset.
        // History is appended on every call without clearing.
        if (car.getDamages() != null && !car.getDamages().isEmpty()) {
            clearSpeedCheckDamages();
            listDamages.addAll(car.getDamages());
            isDamagesConfirmed = false;
        }
        listDamagesHistory.addAll(car.getDamagesHistoric());


        if (listDamages.size() > 0) {
            setDamagesCount();
            universalFieldsHelper.setDamagesBackgroundYellow();
        }

        // An assigned pricing replaces the current one only when nothing is selected or the
        // selection has lockPricing 0. pricingId is an index into the active list, not a price id.
        // The full price list is searched only when the active list has no match.
        if (car.getAssignedPricingId() != -1 && (universalFieldsHelper.getPricingSelectedPosition() == null || universalFieldsHelper.getPricingSelectedPosition().getLockPricing() == 0)) {
            int pricingId = -1;
            for (int i = 0; i < CompanyData.getActivePriceList().size(); i++) {
                if (CompanyData.getActivePriceList().get(i).getId() == car.getAssignedPricingId()) {
                    pricingId = i;
                    break;
                }
            }

            ModelPrice pricing = null;
            if (pricingId == -1) {
                for (int i = 0; i < CompanyData.getPriceList().size(); i++) {
                    if (CompanyData.getPriceList().get(i).getId() == car.getAssignedPricingId()) {
                        pricing = CompanyData.getPriceList().get(i);
                        break;
                    }
                }
            }

            if (pricingId >= 0) {
                ModelPrice modelPrice = CompanyData.getActivePriceList().get(pricingId);
                universalFieldsHelper.setPricingValue(modelPrice);
            } else if (pricing != null) {
                universalFieldsHelper.setPricingValue(pricing);
            }

            ModelPrice pricingSelectedPosition = universalFieldsHelper.getPricingSelectedPosition();

            Log.v(TAG, "assigned pricing " + pricingSelectedPosition);
        }

        applyAccessRightsByNfcTag(nfcTag);
        isNfcCardSynced();
    }

    /**
     * A tag of 0 or less (the field defaults to -1) changes nothing. Without the xpress sticker
     * right, identity, plate and spot are locked, and the room too when a VTicket exists for the
     * tag. With that right, but without term tenants and with a VTicket, only name and phone are
     * locked.
     */
    private void applyAccessRightsByNfcTag(long nfcTag) {
        if (nfcTag <= 0) return;

        ModelVTicket vTicket = DatabaseHelper.getInstance(getActivity()).getVTicketByNFC(String.valueOf(nfcTag));

        if (!CompanyData.getAccessRights().isXpressStickerEnabled()) {
            universalFieldsHelper.setPhoneFieldsEnabled(false);
            universalFieldsHelper.setLastNameEnabled(false);
            universalFieldsHelper.setFirstNameEnabled(false);
            universalFieldsHelper.setCarPlateEnabled(false);
            universalFieldsHelper.setSpotEnabled(false);

            if (vTicket != null && hotelFieldsHelper != null) {
                hotelFieldsHelper.setRoomNumberEnabled(false);
            }
        } else if (!CompanyData.getAccessRights().isTermTenantsEnabled() && vTicket != null) {
            universalFieldsHelper.setPhoneFieldsEnabled(false);
            universalFieldsHelper.setLastNameEnabled(false);
            universalFieldsHelper.setFirstNameEnabled(false);
        }
    }

    /**
     * Builds the record to write to the NFC tag from the current form values. A null
     * isNameTemporary counts as false.
     */
    private ModelNfcCar createNfcToWrite() {
        if (isNameTemporary == null)
            isNameTemporary = false;

        ModelNfcCar nfCar = new ModelNfcCar();
        nfCar.setNfcTag(nfcTag);
        nfCar.setPlate(universalFieldsHelper.getCarPlateValue());

        ArrayList<ModelVipCarValue> vipCarValues = new ArrayList<>();
        String[] valueToSend = additionalFieldsFieldsHelper.getAdditionalFieldsToSend(carData);
        // values either follow the car field order or come as "<prefix>_<addFieldsId>_<value>"
        boolean isDefaultFormat = !(valueToSend.length > 0 && valueToSend[0].contains("_"));
        if (isDefaultFormat) {
            for (int i = 0; i < CompanyData.getCarFields().size(); i++) {
                String value = valueToSend[i];
                if (CompanyData.getCarFields().get(i).getLocalizedDictId() != -1 && value.length() > 0) {

                    ModelVipCarValue v = new ModelVipCarValue();
                    v.setLocalizedDictId(CompanyData.getCarFields().get(i).getLocalizedDictId());
                    v.setLocalizedDictItemId(CompanyData.getCarFields().get(i).getLocalizedDictItemIdByValue(value));
                    vipCarValues.add(v);

                }
            }
        } else {

            for (int i = 0; i < valueToSend.length; i++) {
                // Example: "x_12_red" gives addFielsId 12 and value "red". Only the third part is
                // used, so "x_12_dark_red" yields "dark". With fewer than three parts the value
                // stays empty and nothing is added; with fewer than two the id stays -1. A
                // non-numeric id makes Long.parseLong throw NumberFormatException.
                String array[] = valueToSend[i].split("_");
                String value = "";
                if (array.length > 2)
                    value = array[2];

                long addFielsId = -1;
                if (array.length > 1)
                    addFielsId = Long.parseLong(array[1]);

                for (int j = 0; j < CompanyData.getCarFields().size(); j++) {
                    if (CompanyData.getCarFields().get(j).getLocalizedDictId() != -1 && value.length() > 0
                            && CompanyData.getCarFields().get(j).getAddFieldsId() == addFielsId) {
                        ModelVipCarValue v = new ModelVipCarValue();
                        v.setLocalizedDictId(CompanyData.getCarFields().get(j).getLocalizedDictId());
                        v.setLocalizedDictItemId(CompanyData.getCarFields().get(j).getLocalizedDictItemIdByValue(value));
                        vipCarValues.add(v);
                    }
                }

            }

        }

        nfCar.setVipCarValues(vipCarValues);

        // There are three sources for the VIP list. With no server record and no local NFC car, a
        // single VIP is built from the form. With a local NFC car, its VIPs are reused and
        // renamed. With a server record, the list is rebuilt from the server entries.
        if (nfcCarServer == null) {
            if (nfcCar == null) {
                ModelVip v = new ModelVip();
                v.setName(universalFieldsHelper.getLastNameFieldValue());
                v.setFirstName(universalFieldsHelper.getFirstNameFieldValue());
                v.setPhone(universalFieldsHelper.getPhoneString());

                ArrayList<ModelVip> vipList = new ArrayList<>();
                vipList.add(v);
                nfCar.setVips(vipList);
            } else {
                nfCar.setVips(nfcCar.getVips());

                for (ModelVip vip1 : nfCar.getVips()) {
                    if (vip1.getPhone().equals(universalFieldsHelper.getPhoneString())) {
                        Log.v(TAG, "isNameTemporary " + isNameTemporary);
                        if (!isNameTemporary) {
                            vip1.setName(universalFieldsHelper.getLastNameFieldValue());
                            vip1.setFirstName(universalFieldsHelper.getFirstNameFieldValue());
                        }
                    }
                }
            }
        } else {
            ArrayList<ModelVip> vipArrayList = new ArrayList<>();
            String name = "";
            String firstname = "";
            // Every server VIP is turned into a new ModelVip. name and firstname keep the server's
            // names for the entry whose phone matches the form, and stay "" when none matches.
            for (ModelVip vip1 : nfcCarServer.getVips()) {
                ModelVip v = new ModelVip();

                if (vip1.getPhone().equals(universalFieldsHelper.getPhoneString())) {
                    Log.v(TAG, "isNameTemporary " + isNameTemporary);
                    v.setName(vip1.getName());
                    name = vip1.getName();
                    v.setFirstName(vip1.getFirstName());
                    firstname = vip1.getFirstName();
                } else {
                    v.setName(vip1.getName());
                    v.setFirstName(vip1.getFirstName());
                }
                v.setPhone(vip1.getPhone());

                vipArrayList.add(v);
            }

            nfCar.setVips(vipArrayList);

            // For the VIP with the form's phone, the typed names win unless the name is temporary.
            // In that case the server names are kept, falling back to the entry's own name when
            // the server's is empty.
            for (ModelVip vip1 : nfCar.getVips()) {
                if (vip1.getPhone().equals(universalFieldsHelper.getPhoneString())) {
                    if (!isNameTemporary) {
                        vip1.setName(universalFieldsHelper.getLastNameFieldValue());
                        vip1.setFirstName(universalFieldsHelper.getFirstNameFieldValue());
                    } else {
                        vip1.setName(name != null && name.length() != 0 ? name : vip1.getName());
                        vip1.setFirstName(firstname != null && firstname.length() != 0 ? firstname : vip1.getFirstName());
                    }
                }
            }

            // With addToProfile set, a VIP with the form's phone, names and phone is appended when
            // no entry has that phone yet.
            if (addToProfile) {
                boolean exists = false;
                for (ModelVip vip1 : nfCar.getVips()) {
                    if (vip1.getPhone().equals(universalFieldsHelper.getPhoneString())) {
                        if (!isNameTemporary) {
                            vip1.setName(universalFieldsHelper.getLastNameFieldValue());
                            vip1.setFirstName(universalFieldsHelper.getFirstNameFieldValue());
                        } else {
                            vip1.setName(name != null && name.length() != 0 ? name : vip1.getName());
                            vip1.setFirstName(firstname != null && firstname.length() != 0 ? firstname : vip1.getFirstName());
                        }
                        exists = true;
                    }
                }

                if (!exists) {
                    ModelVip v = new ModelVip();
                    v.setName(universalFieldsHelper.getLastNameFieldValue());
                    v.setFirstName(universalFieldsHelper.getFirstNameFieldValue());
                    v.setPhone(universalFieldsHelper.getPhoneString());
                    nfCar.getVips().add(v);
                }
            }
        }

        for (ModelVip vip1 : nfCar.getVips()) {
            Log.v(TAG, "check vip1 " + vip1.getName() + "/" + vip1.getPhone());
        }

        return nfCar;
    }

    /**
     * Joins the first name and last name with a space and cuts the result to 15 characters.
     * Example: a 9-letter first name and a 7-letter last name give 17 characters, trimmed to 15.
     * Returns "" when both names are empty.
     */
    public String getShortName() {
        String name = "";

        if (universalFieldsHelper.getFirstNameFieldValue() != null && universalFieldsHelper.getFirstNameFieldValue().length() > 0)
            name = universalFieldsHelper.getFirstNameFieldValue();

        if (universalFieldsHelper.getLastNameFieldValue() != null && universalFieldsHelper.getLastNameFieldValue().length() > 0) {
            if (name.length() > 0) name += " ";
            name += universalFieldsHelper.getLastNameFieldValue();
        }

        return name.substring(0, name.length() < 15 ? name.length() : 15);
    }

    /**
     * Returns true only when the scanned sticker (nfcCar) agrees with the form and with the server
     * copy (nfcCarServer). As a side effect it sets nfcStickerSynced and, on some paths,
     * isNameChanged.
     */
    private boolean isNfcCardSynced() {
        Log.v(TAG, "isNFCCardSynced");
        // With no NFC adapter, or NFC turned off, the sticker always counts as synced.
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            // This path returns false but leaves nfcStickerSynced true.
            if (nfcCar == null && nfcCarServer != null) {
                nfcStickerSynced = true;

                Log.v(TAG, "vip synced1");

                return false;
            }
            // With no sticker and no server copy, the flag is set only for a temporary name;
            // otherwise it keeps its previous value and the method returns true.
            if (nfcCar == null && nfcCarServer == null) {

                if (isNameTemporary != null && isNameTemporary) {
                    nfcStickerSynced = true;
                }
            }

            if (nfcCar != null) {
                // A plate mismatch means the sticker belongs to another car, so a sync is
                // required.
                if (!nfcCar.getPlate().equals(universalFieldsHelper.getCarPlateValue())) {
                    //sticker jest przypisany do wypoz.ogolnej. WYMAGANA SYNCHRONIZACJA
                    nfcStickerSynced = false;

                    Log.v(TAG, "vip synced2");

                    return false;
                } else {
                    List<ModelVip> vipList = nfcCar.getVips();
                    // When adding to a profile, the form's phone must already be on the sticker. A
                    // name mismatch here only marks isNameChanged and does not fail by itself.
                    if (addToProfile) {
                        boolean found = false;
                        //czy jest klient z numerem kontaktowym wypozyczenia
                        for (ModelVip modelVip : vipList) {
                            Log.v(TAG, "check:" + modelVip.getPhone() + ","
                                    + universalFieldsHelper.getPhoneString());

                            if (modelVip.getPhone()
                                    .equals(universalFieldsHelper.getPhoneString())) {
                                if (!modelVip.getName().equalsIgnoreCase(
                                        universalFieldsHelper.getLastNameFieldValue()) || !modelVip
                                        .getFirstName().equalsIgnoreCase(
                                                universalFieldsHelper.getFirstNameFieldValue())) {
                                    Log.v(TAG, "isNameChanged");
                                    isNameChanged = true;
                                }
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            nfcStickerSynced = false;
                            Log.v(TAG, "vip synced3");

                            return false;
                        }
                    }//if(addToProfile)
                    // A name mismatch for the matching phone is accepted when both short names
                    // agree ignoring case; otherwise the sticker needs a sync.
                    for (ModelVip modelVip : vipList) {
                        Log.v(TAG, "check1:" + modelVip.getPhone() + ","
                                + universalFieldsHelper.getPhoneString());
                        Log.v(TAG, "check2:" + modelVip.getName() + ","
                                + universalFieldsHelper.getLastNameFieldValue()
                        );
                        if (modelVip.getPhone().equals(universalFieldsHelper.getPhoneString())) {
                            //sticker dla wypozyczajacego - jest gab=DOBRZE
                            nfcStickerSynced = true;
                            if (!modelVip.getName().equalsIgnoreCase(
                                    universalFieldsHelper.getLastNameFieldValue()) || !modelVip
                                    .getFirstName().equalsIgnoreCase(
                                            universalFieldsHelper.getFirstNameFieldValue())) {
                                String shortNameForVip = nfcCar.getShortNameForVip(modelVip);
                                String shortName = getShortName();
                                if (shortNameForVip == null || shortName == null || !shortNameForVip
                                        .equalsIgnoreCase(shortName)) {
                                    isNameChanged = true;
                                    Log.v(TAG, "isNameChanged");
                                    Log.v(TAG, "vip synced4");
                                    return false;
                                }
                            }
                        }
                    }
                    //sprawdzanie dodatkowych pol
                    String[] additionalFieldsToSend = additionalFieldsFieldsHelper
                            .getAdditionalFieldsToSend(carData);
                    // The format is chosen from the first entry only. Without "_" the array is
                    // positional: entry i belongs to CompanyData.getCarFields().get(i).
                    boolean isAddFieldsId =
                            additionalFieldsToSend.length > 0 && additionalFieldsToSend[0]
                                .contains("_");
                    if (!isAddFieldsId) {
                        // Only dictionary-backed fields (localizedDictId != -1) with a non-empty
                        // value are compared. Fields past the end of the array are not checked.
                        for (int i = 0; i < CompanyData.getCarFields().size(); i++) {
                            String value = "";
                            if (i < additionalFieldsToSend.length) {
                                value = additionalFieldsToSend[i];
                                if ((CompanyData.getCarFields().get(i).getLocalizedDictId() != -1)
                                        && value.length() > 0) {
                                    long localizedDictId =
                                            CompanyData.getCarFields().get(i).getLocalizedDictId();
                                    long localizedDictItemId = CompanyData.getCarFields().get(i)
                                            .getLocalizedDictItemIdByValue(value);

                                    boolean found = false;
                                    // The sticker must hold a value with the same dictionary id
                                    // and item id, otherwise it needs a sync.
                                    for (ModelVipCarValue modelVipCarValue : nfcCar
                                            .getVipCarValues()) {
                                        if (modelVipCarValue.getLocalizedDictId() == localizedDictId
                                                && modelVipCarValue
                                                .getLocalizedDictItemId() == localizedDictItemId) {
                                            found = true;
                                        }
                                    }
                                    if (!found) {
                                        nfcStickerSynced = false;
                                        Log.v(TAG, "vip synced5");
                                        return false;
                                    }
                                }
                            }
                        }
                    } else {
                        // Each entry here has the form "<prefix>_<addFieldsId>_<value>"; for
                        // "x_12_3" the field with getAddFieldsId() == 12 is checked against value
                        // "3". An entry without "_" gets id -1 and an empty value, so it is
                        // skipped. A non-numeric middle part makes Long.parseLong throw
                        // NumberFormatException.
                        for (int i = 0; i < additionalFieldsToSend.length; i++) {
                            String addFieldPosition = "";
                            long addFieldId = -1;
                            String[] split = additionalFieldsToSend[i].split("_");
                            if (split.length > 2) {
                                addFieldPosition = split[2];
                            }
                            if (split.length > 1) {
                                addFieldId = Long.parseLong(split[1]);
                            }
                            for (int j = 0; j < CompanyData.getCarFields().size(); j++) {
                                String value = "";
                                if ((CompanyData.getCarFields().get(j).getLocalizedDictId() != -1)
                                        && addFieldPosition.length() > 0
                                        && CompanyData.getCarFields().get(j).getAddFieldsId()
                                        == addFieldId) {
                                    value = addFieldPosition;
                                    long localizedDictId =
                                            CompanyData.getCarFields().get(j).getLocalizedDictId();
                                    long localizedDictItemId = CompanyData.getCarFields().get(j)
                                            .getLocalizedDictItemIdByValue(value);

                                    boolean found = false;
                                    for (ModelVipCarValue modelVipCarValue : nfcCar
                                            .getVipCarValues()) {
                                        if (modelVipCarValue.getLocalizedDictId() == localizedDictId
                                                && modelVipCarValue
                                                .getLocalizedDictItemId() == localizedDictItemId) {
                                            found = true;
                                        }
                                    }
                                    if (!found) {
                                        nfcStickerSynced = false;
                                        Log.v(TAG, "vip synced5");
                                        return false;
                                    }
                                }
                            }
                        }
                    }

                    // The sticker and the server copy must list the same number of VIPs before
                    // they are matched one by one.
                    if (nfcCarServer != null && nfcCarServer.getVips().size() != nfcCar.getVips()
                            .size()) {
                        nfcStickerSynced = false;
                        Log.v(TAG, "vip synced6");

                        return false;
                    }
                    if (nfcCarServer != null) {
                        // A server VIP counts as present when the phone matches and either both
                        // names match ignoring case or both short names match ignoring case.
                        for (ModelVip serverVip : nfcCarServer.getVips()) {
                            String shortNameForVip = nfcCarServer.getShortNameForVip(serverVip);
                            boolean found = false;
                            for (ModelVip carVip : nfcCar.getVips()) {
                                String carShortNameForVip = nfcCar.getShortNameForVip(carVip);
                                if ((carVip.getPhone().equals(serverVip.getPhone())
                                        && carVip.getName().equalsIgnoreCase(serverVip.getName())
                                        && carVip.getFirstName()
                                        .equalsIgnoreCase(serverVip.getFirstName())) || (
                                        carVip.getPhone().equals(serverVip.getPhone())
                                                && shortNameForVip != null
                                                && carShortNameForVip != null
                                                && shortNameForVip
                                                .equalsIgnoreCase(carShortNameForVip))) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                nfcStickerSynced = false;
                                Log.v(TAG, "vip synced7");
                                return false;
                            }
                        }
                    }

                }//else
                nfcStickerSynced = true;
            }
        } else {
            nfcStickerSynced = true;
        }
        // isNameChanged is cleared only when the check passes.
        isNameChanged = false;
        return true;
    }

    private CarDamageInfo createCarDamageInfo() {
        CarDamageInfo carDamageInfo = new CarDamageInfo();

        carDamageInfo.setTicketNr(universalFieldsHelper.getTicketFieldValue());
        carDamageInfo.setPhoneNr(universalFieldsHelper.getOnlyPhoneString());
        return carDamageInfo;
    }

    private void setDamagesCount() {

        try {
            int damagesCount =
                    DamageUtils.INSTANCE.getDamagesCount(listDamages);

            // The "no damages" flag is shown only when type is not 1. Any exception is printed and
            // the count is left unchanged.
            if (noDamagesChecked && type != 1)
                universalFieldsHelper.setDamagesCount(damagesCount, true);
            else
                universalFieldsHelper.setDamagesCount(damagesCount, false);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Converts the loaded speed-check damages into arrival damages. Returns an empty list while
     * they are null.
     */
    private ArrayList<pl.selvario.model.ModelCarDamage> convertSpeedCheckDamages() {
        ArrayList<pl.selvario.model.ModelCarDamage> modelCarDamages = new ArrayList<>();
        if (speedCheckDamages != null) {
            for (pl.selvario.speedcheck.model.ModelCarDamage scCardamage : speedCheckDamages) {
                pl.selvario.model.ModelCarDamage modelCarDamage = new pl.selvario.model.ModelCarDamage();
                modelCarDamage.setSpeedCheckDamageId(scCardamage.getId());
                modelCarDamage.setDamageDescription(scCardamage.getDescription());

                // A missing coordinate becomes 0; intValue() drops the fraction, so 12.9 becomes
                // 12.
                int x = 0;
                int y = 0;
                if (scCardamage.getX() != null) {
                    x = scCardamage.getX().intValue();
                }
                if (scCardamage.getY() != null) {
                    y = scCardamage.getY().intValue();
                }
                modelCarDamage.setCarPlace(new Point(x, y));

                modelCarDamage.setDamageType(pl.selvario.model.ModelCarDamage.DamageType.ARRIVAL);

                // Photo URLs are copied only when the photo list is non-null.
                if (scCardamage.getPhotos() != null) {
                    for (ModelCarPhoto scCarPhoto : scCardamage.getPhotos()) {
                        PhotoData photoData = new PhotoData();
                        photoData.setCreationDate(scCarPhoto.getCreationDate());
                        photoData.setFilePath(scCarPhoto.getFilePath());
                        photoData.setTimestampAdded(true);
                        modelCarDamage.addPhotoToList(photoData);
                    }
                    modelCarDamage.setPhotoUrls(scCardamage.getPhotoUrls());
                }

                modelCarDamages.add(modelCarDamage);
            }
        }
        return modelCarDamages;
    }

    private void showDamagesActivity() {
        String ticket = universalFieldsHelper.isVTicket() ?
                "" : universalFieldsHelper.getTicketFieldValue();
        // The damages screen opens only when reparkCheck returns false. A virtual ticket is sent
        // as an empty string.
        if (ticket != null && !reparkCheck(ticket)) {

            DamagesActivity.DamagesActivityIntent damagesActivityIntent =
                    new DamagesActivity.DamagesActivityIntent(
                    (getActivity() == null) ? MainScreenActivity._instance : getActivity(),
                    listDamages,
                    listDamagesHistory,
                    createCarDamageInfo(),
                    pl.selvario.model.ModelCarDamage.DamageType.ARRIVAL,
                    type == 0 ? noDamagesChecked : true);

            // Request code 44 marks the damages screen result.
            startActivityForResult(damagesActivityIntent, 44);
        }
    }

    private void validateForm() {
        if (universalFieldsHelper != null && btDone != null) {
            // Done, check-in and save stay in step. They are enabled by a non-empty ticket, or, in
            // virtual-car mode, by type 1 or by type 0 with a non-empty baggage list.
            if ((universalFieldsHelper.getTicketFieldValue() != null &&
                    universalFieldsHelper.getTicketFieldValue().length() > 0) ||
                (virtualCarMode == VirtualCarMode.ENABLED_ON && ((type == 0 &&
                    !isBaggageListEmpty()) || type == 1))) {
                universalFieldsHelper.setCheckInButtonEnabled(true);
                btDone.setEnabled(true);
                universalFieldsHelper.setBtSaveEnabled(true);
            } else {
                universalFieldsHelper.setCheckInButtonEnabled(false);
                btDone.setEnabled(false);
                universalFieldsHelper.setBtSaveEnabled(false);
            }
        }
    }

    public void openNfcDialog(long nfcTag, ModelNfcCar nfcCar) {
        Intent intent = new Intent(
                getActivity(), NfcServer.class);
        intent.putExtra("KEY_EXTRA_NFC_TAG", nfcTag);
        // The car extra is omitted when nfcCar is null.
        if (nfcCar != null) {
            intent.putExtra("KEY_EXTRA_CAR_NFC", nfcCar);
        }
        // Request code 60 marks the NFC screen result.
        startActivityForResult(intent, 60);
    }

    @Override
    public void onCountryCodeSuccess(int phoneIndex) {
        universalFieldsHelper.setCountryCode(phoneIndex);

        focusEditText = universalFieldsHelper.getEtPhone();
        if (focusEditText != null) {
            // Runs after the current layout pass. The lambda reads the static field when it runs,
            // not when it was posted.
            focusEditText.post(() -> {
                focusEditText.requestFocus();
                //Open keyboard for smartphones
                if (MainScreenActivity.smartphone) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        InputMethodManager imm =
                                (InputMethodManager) activity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.toggleSoftInput(0, 0);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void keyboardNumpadAddChar(String c) {
        if (focusEditText != null && !focusEditText.isEnabled()) {
            return;
        }

        if (focusEditText == null) {
            return;
        }

        // Views tagged 200–299 take no numpad input. The tag must be an Integer, or the cast
        // throws ClassCastException.
        if (focusEditText.getTag() != null &&
                (int) focusEditText.getTag() >= 200 &&
                (int) focusEditText.getTag() < 300) {
            return;
        }

        EditText editText = (EditText) focusEditText;
        Editable editable = editText.getText();
        if (editable != null) {
            String text = editable.toString();
            // Text is always appended at the end, whatever the cursor position.
            editText.getText().insert(text.length(), c);

        }
        if (focusEditText == universalFieldsHelper.getEtTicket()) {
            if (CompanyData.isAnyPricingOfColor()) {
                setPricingOfColor(universalFieldsHelper.isVTicket() ? "" : universalFieldsHelper.getTicketFieldValue());
            }
            // A four-character ticket moves focus to the next field.
            if (universalFieldsHelper.getTicketFieldValue().length() == 4) {
                setNextFocus(ArrivalOrderViewItemType.TICKET);
            }
        }

        validateForm();
    }

    @Override
    public void keyboardNumpadDeleteChar() {
        if (focusEditText != null && !focusEditText.isEnabled()) {
            return;
        }

        if (focusEditText != null && (focusEditText.getTag() != null &&
                (int) focusEditText.getTag() >= 200 &&
                (int) focusEditText.getTag() < 300)) {
            return;
        }

        if (focusEditText != null) {
            EditText editText = (EditText) focusEditText;
            Editable editable = editText.getText();
            if (editable != null) {
                String text = editable.toString();
                if (text.length() > 0) {
                    text = text.substring(0, text.length() - 1);
                    editText.setText(text);
                }
            }
            if (focusEditText == universalFieldsHelper.getEtTicket()) {
                if (CompanyData.isAnyPricingOfColor()) {
                    setPricingOfColor(universalFieldsHelper.isVTicket() ? "" : universalFieldsHelper.getTicketFieldValue());
                }
                // This also runs after a delete, so removing the fifth character of a ticket moves
                // focus on.
                if (universalFieldsHelper.getTicketFieldValue().length() == 4) {
                    setNextFocus(ArrivalOrderViewItemType.TICKET);
                }
            }
        }

        validateForm();
    }

    @Override
    public void keyboardQwertyAddChar(String c) {
        if (focusEditText != null && !focusEditText.isEnabled()) {
            return;
        }

        if (focusEditText == null) {
            return;
        }

        // Unlike the numpad, the QWERTY keyboard has no tag filter, so it can type into fields
        // tagged 200–299.
        EditText editText = (EditText) focusEditText;
        Editable editable = editText.getText();
        if (editable != null) {
            String text = editable.toString();
            editText.getText().insert(text.length(), c);
        }

        validateForm();
    }

    @Override
    public void keyboardQwertDeleteChar() {
        if (focusEditText != null && !focusEditText.isEnabled()) {
            return;
        }

        // Delete is ignored for type 2, but the form is still validated.
        if (type != 2) {
            if (focusEditText != null) {
                EditText editText = (EditText) focusEditText;
                Editable editable = editText.getText();
                if (editable != null) {
                    String text = editable.toString();
                    if (text.length() > 0) {
                        text = text.substring(0, text.length() - 1);
                        editText.setText(text);
                    }
                }
            }
        }

        validateForm();
    }

    private boolean checkForNoDamages() {

        // Virtual-car mode skips every damage check.
        if (virtualCarMode == VirtualCarMode.ENABLED_ON) {
            return false;
        }

        // Checks run in order: confirm the listed damages (request 92), then wait for speed-check
        // damages, then ask about "no damages". Each returns true so the caller stops and waits
        // for the result.
        if (startType != 1 && !isDamagesConfirmed) {
            if (listDamages != null && !listDamages.isEmpty()) {
                startActivityForResult(ConfirmDamagesActivity.Companion.newInstance(getActivity(), listDamages), 92);
                return true;
            } else if (!isSpeedCheckDamagesFullyLoaded()) {
                showSpeedCheckDamagesLoadingDialog(SpeedCheckDamagesDialogFragment.DialogMode.CHECKOUT_DAMAGES, checkoutDamagesLoadingDialogCallback);
                return true;
            }
        }
        // The prompt appears when damage checks are enabled, "no damages" is not yet ticked, and
        // either the list is empty outside startType 1 or type is 2.
        if (CompanyData.isCheckDamageEnable() && !noDamagesChecked && ((listDamages.size() == 0 && startType != 1) || type == 2)) {
            noDamagesDialog =
                    new CustomDialogFragment(3, getString(R.string.damages),
                            getString(R.string.confirm_damages), getString(R.string.no_damages),
                            getString(R.string.damages), noDamagesDialogCallback, -1);

            // The dialog is not retained across configuration changes. It is held in a static
            // field shared by all instances.
            noDamagesDialog.setRetainInstance(false);
            noDamagesDialog.show(getFragmentManager(), "noDamagesDialog");
            return true;
        }
        return false;
    }


    /**
     * Returns true when saving may go on. Returns false after showing the verify-room dialog,
     * whose buttons decide whether the save is retried.
     */
    public boolean roomVerifiedCheck() {

        if (type == 2) {
            return true;
        }
        if (roomNotVerified) {
            return true;
        }

        if (!CompanyData.isOperaEnabled()) {
            return true;
        }

        // A verify-room state of 1 passes without comparing against carData.
        if (hotelFieldsHelper.getVerifyRoomState() == 1) {
            return true;
        }
        // With both guest name and room empty there is nothing to verify.
        if (TextUtils.isEmpty(hotelFieldsHelper.getRoomGuestName()) && TextUtils.isEmpty(hotelFieldsHelper.getRoomNumberValue())) {
            return true;
        }


        // Values are compared case-insensitively with those stored on carData, and both sides
        // empty counts as a match. For example, "smith"/"Smith" with room "12"/"12" passes without
        // the dialog.
        if (carData != null) {
            boolean verifyGuestNameOk = (!TextUtils.isEmpty(hotelFieldsHelper.getRoomGuestName()) && hotelFieldsHelper.getRoomGuestName().equalsIgnoreCase(carData.getHotelGuestName()))
                    || (TextUtils.isEmpty(hotelFieldsHelper.getRoomGuestName()) && TextUtils.isEmpty(carData.getHotelGuestName()));
            boolean verifyRoomOk = (!TextUtils.isEmpty(hotelFieldsHelper.getRoomNumberValue()) && hotelFieldsHelper.getRoomNumberValue().equalsIgnoreCase(carData.getHotelGuestRoomNumber()))
                    || (TextUtils.isEmpty(hotelFieldsHelper.getRoomNumberValue()) && TextUtils.isEmpty(carData.getHotelGuestRoomNumber()));
            if (verifyGuestNameOk && verifyRoomOk) {
                return true;
            }
        }


        CustomDialogFragment dialogVerifyRoom = new CustomDialogFragment(
                3,
                getString(R.string.verify_room),
                getString(R.string.opera_verify_room_error_message_changes),
                getString(R.string.retry),
                getString(R.string.opera_verify_room_save_other_changes),
                new CustomDialogFragment.CustomDialogFragmentCallback() {
            // Retry and close both clear the flag, so the next save checks the room again.
            @Override
            public void onYesClicked() {
                // retry
                roomNotVerified = false;
            }
            @Override
            public void onNoClicked() {
                // save
                roomNotVerified = true;
                // roomNotVerified is set before the click because the click runs this check again.
                // With the flag true, the check returns at the early exit instead of showing this
                // dialog a second time.
                btDone.performClick();
            }
            @Override
            public void on3rdClicked() {

            }

            @Override
            public void onClose() {
                // cancel
                roomNotVerified = false;
            }
        },
                 0);

        dialogVerifyRoom.setSmallMessage(getString(R.string.opera_verify_room_small_message));
        dialogVerifyRoom.show(getChildFragmentManager(), "CustomDialogFragment");

        return false;
    }



    /**
     * Enforced only when startType is 0, type is not 2, the location is a hotel, a LAST_NAME field
     * is configured and virtual mode is not ENABLED_ON. Under those conditions an overnight
     * pricing requires a non-empty last name.
     */
    public boolean lastNameHotelCheck() {
        if (startType != 0) {
            return true;
        }

        if (type == 2) {
            return true;
        }
        if (CompanyData.getLocationType() != CompanyData.LOCATION_TYPE.HOTEL) {
            return true;
        }
        if (CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.LAST_NAME) == null) {
            return true;
        }

        if (virtualCarMode == VirtualCarMode.ENABLED_ON) {
            return true;
        }

        if (universalFieldsHelper.getPricingSelectedPosition() != null) {
            if (CompanyData.isPricingOvernightPricing(universalFieldsHelper.getPricingSelectedPosition().getId())) {
                boolean lastNameFine = true;
                if (universalFieldsHelper.getLastNameFieldValue() == null || universalFieldsHelper.getLastNameFieldValue().length() == 0) {
                    lastNameFine = false;
                }
                if (!lastNameFine) {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.addToBackStack(null);
                    CustomDialogFragment lastNameIncorrectDialog = new CustomDialogFragment(
                            5,
                            getString(R.string.required_field),
                            getString(R.string.arrival_no_last_name_hotel),
                            null);
                    // The dialog is kept as a retained-instance fragment across configuration
                    // changes.
                    lastNameIncorrectDialog.setRetainInstance(true);
                    // If showing fails, false is still returned, so the save stays blocked without
                    // a visible message.
                    try {
                        lastNameIncorrectDialog.show(fragmentTransaction, "checkAdditionalFields");
                    } catch (Exception e) {
                        // showing the dialog failed; ignored
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true when a matching car blocks the save, whether or not a dialog was actually
     * shown. False lets the caller continue. Both lookups run before the queued-ticket and "-11"
     * exits.
     */
    public boolean reparkCheck(String ticketNo) {
        // Every lookup and the "-11" and "-10" comparisons below use the value returned by
        // substringFirst0s, not the ticketNo passed in.
        ticketNo = substringFirst0s(ticketNo);
        CarData carDataOld = CompanyData.getCarByTicket(ticketNo);
        // The VTicket lookup uses the raw ticket field, not the normalized ticketNo, and only when
        // the field is a VTicket. Otherwise it looks up an empty string.
        CarData carDataOldVTicket = CompanyData.getCarByVTicket((universalFieldsHelper.isVTicket()) ? universalFieldsHelper.getTicketFieldValue() : "");

        boolean ticketNoInTransit = false;
        if (CompanyData.getQueuedCarByTicket(ticketNo) != null) {
            ticketNoInTransit = true;
        }
        if (ticketNoInTransit) {
            return false;
        }
        if (ticketNo.equals("-11")) {
            return false;
        }


        // Within type 0 the order is fixed: a ticket match with status "32", then any ticket
        // match, then a VTicket match with status "32", then any VTicket match. "-10" excludes
        // only the two ticket branches.
        if (type == 0) {

            if (carDataOld != null && carDataOld.getvALDictCarStatusId().equals("32") && CompanyData.isShowWillComeBack() && !ticketNo.equals("-10")) {
                // The old car's data, status and id are taken over so the save that follows works
                // on that car. carData is static, so every instance sees this change.
                carData = carDataOld;
                status = carDataOld.getStatusString(MainScreenActivity._instance);
                carID = carDataOld.getId();
                Log.v("RECHECK DIALOG", "register visible? " + ((recheckDialog != null) ? recheckDialog.isVisible() : "null"));

                // recheckDialog is static. A new one is made only when none exists or the last one
                // is not visible, so repeated checks do not stack dialogs.
                if (recheckDialog == null || (recheckDialog != null && !recheckDialog.isVisible())) {
                    recheckDialog = new CustomDialogFragment(5, getString(R.string.car_recheck), String.format(getString(R.string.recheck_info_ticketno), carDataOld.getTicketNo()), recheckDialogCallback);
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.addToBackStack(null);
                    recheckDialog.show(fragmentTransaction, "recheckDialog");
                }
                return true;
            } else if (carDataOld != null && !ticketNo.equals("-10")) {
                String carIdNew = carDataOld.getId();
                Log.v("CarRegistration", "REGISTER reparkCheck carId old: " + carID + " new: " + carIdNew);
                // A match on the car already loaded is its own ticket, not a conflict.
                if (carID != null && carID.equals(carIdNew)) {
                    return false;
                }
                Log.v("CarRegistration", "REGISTER ticketAlreadyCheckedInDialog: " + carDataOld.getId());

                // If a dialog with this tag already exists, no new one is made, but true is still
                // returned.
                if (MainScreenActivity._instance.getSupportFragmentManager().findFragmentByTag("ticketAlreadyCheckedInDialog") == null) {
                    ticketAlreadyCheckedInDialog = new CustomDialogFragment(5, getResources().getText(R.string.ticket_exists).toString(), getResources().getText(R.string.ticketis).toString() + " " + carDataOld.getTicketNo() + " " + getResources().getText(R.string.already).toString(), ticketAlreadyCheckedInDialogCallback);
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.addToBackStack(null);

                    try {
                        ticketAlreadyCheckedInDialog.show(fragmentTransaction, "ticketAlreadyCheckedInDialog");
                    } catch (Exception e) {
                        // showing the dialog failed; ignored
                    }

                }
                return true;
            } else if (carDataOldVTicket != null && carDataOldVTicket.getvALDictCarStatusId().equals("32") && CompanyData.isShowWillComeBack()){
                carData = carDataOldVTicket;
                status = carDataOldVTicket.getStatusString(MainScreenActivity._instance);
                carID = carDataOldVTicket.getId();
                if (recheckDialog == null || (recheckDialog != null && !recheckDialog.isVisible())) {
                    recheckDialog = new CustomDialogFragment(5, getString(R.string.car_recheck), String.format(getString(R.string.recheck_info_ticketno), carDataOldVTicket.getVTicket()), recheckDialogCallback);
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.addToBackStack(null);
                    recheckDialog.show(fragmentTransaction, "recheckDialog");
                }
                return true;
            } else if (carDataOldVTicket != null) {
                    String carIdNew = carDataOldVTicket.getId();
                    Log.v("CarRegistration", "REGISTER reparkCheck carId old: " + carID + " new: " + carIdNew);
                    if (carID != null && carID.equals(carIdNew)) {
                        return false;
                    }
                    Log.v("CarRegistration", "REGISTER ticketAlreadyCheckedInDialog: " + carDataOldVTicket.getId());

                    if (MainScreenActivity._instance.getSupportFragmentManager().findFragmentByTag("ticketAlreadyCheckedInDialog") == null) {
                        ticketAlreadyCheckedInDialog = new CustomDialogFragment(5, getResources().getText(R.string.ticket_exists).toString(), getResources().getText(R.string.ticketis).toString() + " " + carDataOldVTicket.getVTicket() + " " + getResources().getText(R.string.already).toString(), ticketAlreadyCheckedInDialogCallback);
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.addToBackStack(null);

                        try {
                            ticketAlreadyCheckedInDialog.show(fragmentTransaction, "ticketAlreadyCheckedInDialog");
                        } catch (Exception e) {
                            // showing the dialog failed; ignored
                        }

                }
                return true;
            }
        } else if (type == 1) {

            if (carDataOld != null && !ticketNo.equals("-10")) {
                String carIdNew = carDataOld.getId();
                Log.v("CarRegistration", "EDIT reparkCheck carId old: " + carID + " new: " + carIdNew);
                if (carID != null && carID.equals(carIdNew)) {
                    return false;
                }
                Log.v("CarRegistration", "EDIT ticketAlreadyCheckedInDialog: " + carDataOld.getId());

                // Besides carID, type 1 also counts a match on carData's id or guid as the same
                // car.
                if (carData != null && carDataOld.getId().equals(carData.getId())) {
                    return false;
                }

                if (carData != null && (carDataOld.getGuid() == carData.getGuid())) {
                    return false;
                }

                if (getFragmentManager().findFragmentByTag("ticketAlreadyCheckedInDialog") == null) {
                    ticketAlreadyCheckedInDialog = new CustomDialogFragment(5, getResources().getText(R.string.ticket_exists).toString(), getResources().getText(R.string.ticketis).toString() + " " + carDataOld.getTicketNo() + " " + getResources().getText(R.string.already).toString(), ticketAlreadyCheckedInDialogCallback);
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.addToBackStack(null);
                    ticketAlreadyCheckedInDialog.show(fragmentTransaction, "ticketAlreadyCheckedInDialog");
                }
                return true;
            } else if (carDataOldVTicket != null) {
                    String carIdNew = carDataOldVTicket.getId();
                    Log.v("CarRegistration", "EDIT reparkCheck carId old: " + carID + " new: " + carIdNew);
                    if (carID != null && carID.equals(carIdNew)) {
                        return false;
                    }
                    Log.v("CarRegistration", "EDIT ticketAlreadyCheckedInDialog: " + carDataOldVTicket.getId());

                    if (carData != null && carDataOldVTicket.getId().equals(carData.getId())) {
                        return false;
                    }

                    if (carData != null && (carDataOldVTicket.getGuid() == carData.getGuid())) {
                        return false;
                    }

                    if (getFragmentManager().findFragmentByTag("ticketAlreadyCheckedInDialog") == null) {
                        ticketAlreadyCheckedInDialog = new CustomDialogFragment(5, getResources().getText(R.string.ticket_exists).toString(), getResources().getText(R.string.ticketis).toString() + " " + carDataOldVTicket.getVTicket() + " " + getResources().getText(R.string.already).toString(), ticketAlreadyCheckedInDialogCallback);
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.addToBackStack(null);
                        ticketAlreadyCheckedInDialog.show(fragmentTransaction, "ticketAlreadyCheckedInDialog");
                    }
                    return true;
            } else {
                // Only type 1 falls back to the local database when no live car matches, so a
                // ticket held by an archived car also blocks the save.
                final CarData archivedCarData = DatabaseHelper.getInstance(getActivity()).getCarDataByTicketNo(ticketNo);
                if (archivedCarData != null) {
                    Log.v("CarRegistration", "EDIT ticketAlreadyCheckedInDialog: " + archivedCarData.getId());

                    if (getFragmentManager().findFragmentByTag("ticketAlreadyCheckedInDialog") == null) {
                        ticketAlreadyCheckedInDialog = new CustomDialogFragment(5, getResources().getText(R.string.ticket_exists).toString(), getResources().getText(R.string.ticketis).toString() + " " + archivedCarData.getTicketNo() + " " + getResources().getText(R.string.already).toString(), ticketAlreadyCheckedInDialogCallback);
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.addToBackStack(null);
                        ticketAlreadyCheckedInDialog.show(fragmentTransaction, "ticketAlreadyCheckedInDialog");
                    }
                    return true;
                }
            }
        } else if (type == 2) {
            boolean recheckPossible = false;
            // A null view also opens the recheck path, even without a matching car.
            if ((carDataOld != null && carDataOld.getvALDictCarStatusId().equals("32")) || view == null) {
                recheckPossible = true;
            }
            if (recheckPossible) {
                // The switch happens only when the old car is a different car with status "32".
                // Otherwise nothing changes and false is returned.
                if (carDataOld != null && !carDataOld.getId().equals(carData.getId()) && !ticketNo.equals("-10") && carDataOld.getvALDictCarStatusId().equals("32")) {
                    Log.v("RECHECK DIALOG", "recheck visible? " + ((recheckDialog != null) ? recheckDialog.isVisible() : "null"));

                    carData = carDataOld;
                    status = carDataOld.getStatusString(MainScreenActivity._instance);
                    carID = carDataOld.getId();
                    if (recheckDialog == null || (recheckDialog != null && !recheckDialog.isVisible())) {
                        recheckDialog = new CustomDialogFragment(5, getString(R.string.car_recheck), String.format(getString(R.string.recheck_info_ticketno), carDataOld.getTicketNo()), recheckDialogCallback);
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.addToBackStack(null);
                        recheckDialog.show(fragmentTransaction, "recheckDialog");
                    }
                }
            } else {
                // When no recheck is possible, the fragment drops to type 0 and the button becomes
                // Save. The tick icon is set only when not on a smartphone.
                type = 0;
                btDone.setText(R.string.save);
                if (!MainScreenActivity.smartphone) {
                    btDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_tick, 0, 0, 0);
                }
            }
        }
        return false;
    }

    /**
     * Pricing is required only under park-to-pay, and never in virtual ENABLED_ON mode.
     */
    private boolean checkIsPricingSelected() {
        if (virtualCarMode == VirtualCarMode.ENABLED_ON) {
            return true;
        }
        if (universalFieldsHelper.getPricingSelectedPosition() == null && CompanyData.isParkToPay()) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.addToBackStack(null);
            CustomDialogFragment fillAdditionalFieldsDialog = new CustomDialogFragment(5, getString(R.string.required_field), String.format(getString(R.string.provide_value), getString(R.string.pricing_field)), null);
            fillAdditionalFieldsDialog.setRetainInstance(true);
            try {
                fillAdditionalFieldsDialog.show(fragmentTransaction, "checkAdditionalFields");
            } catch (Exception e) {
                // showing the dialog failed; ignored
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checked only when the PHONE field is configured and enabled; otherwise any value passes.
     */
    private boolean checkPhoneNumber() {

        ArrivalOrderItem item = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.PHONE);
        if (item != null && item.isEnabled()) {

            boolean phoneNumberCorrect = universalFieldsHelper.isPhoneValid();

            // The Tez checks run before the phone validity check, so a missing Tez code is
            // reported first. "PAPER" counts the same as an empty phone.
            if (CompanyData.isTezCardRequired() && !CompanyData.isTezCardOnly() && (universalFieldsHelper.getPhoneString().equals("PAPER") || universalFieldsHelper.getPhoneString().length() == 0) && universalFieldsHelper.getTezCodeValue().length() == 0) {
                // These dialogs go on the activity's fragment manager without a back stack entry.
                phoneNumberDialog = new CustomDialogFragment(5, getString(R.string.incorrect_phone_number_required_header), getString(R.string.incorrect_phone_number_required), phoneNumberDialogCallback);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                phoneNumberDialog.show(fragmentTransaction, "phoneNumberDialog");
                return false;
            } else if (CompanyData.isTezCardRequired() && CompanyData.isTezCardOnly() && (universalFieldsHelper.getPhoneString().equals("PAPER") || universalFieldsHelper.getPhoneString().length() == 0) && universalFieldsHelper.getTezCodeValue().length() == 0) {
                phoneNumberDialog = new CustomDialogFragment(5, getString(R.string.incorrect_phone_number_required_header), getString(R.string.incorrect_phone_number_required_tez), phoneNumberDialogCallback);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                phoneNumberDialog.show(fragmentTransaction, "phoneNumberDialog");
                return false;
            } else if (CompanyData.isTezCardOnly() && (universalFieldsHelper.getTezCodeValue() == null || universalFieldsHelper.getTezCodeValue().length() == 0)) {
                phoneNumberDialog = new CustomDialogFragment(5, getString(R.string.incorrect_tez_card_required_header), getString(R.string.incorrect_tez_card_required), phoneNumberDialogCallback);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                phoneNumberDialog.show(fragmentTransaction, "phoneNumberDialog");
                return false;
            }

            // The leading-zero flag only picks which message is shown.
            boolean italianPhoneNumber = universalFieldsHelper.hasItalianLeadingZero();
            if (!phoneNumberCorrect) {
                phoneNumberDialog = new CustomDialogFragment(5, getString(R.string.tooshort), getString((italianPhoneNumber) ? R.string.incorrect_phone_number_leading_zero : R.string.incorrect_phone_number), phoneNumberDialogCallback);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                phoneNumberDialog.show(fragmentTransaction, "phoneNumberDialog");
                return false;
            }
        }

        return true;
    }

    public void setPricingOfColor(String barcode) {

        try {
            // Barcodes shorter than 3 characters clear any pricing. For example, "12" clears the
            // selection while "123" is parsed.
            if (barcode.length() < 3) {
                if (universalFieldsHelper.getPricingSelectedPosition() != null) {
                    universalFieldsHelper.setPricingValue(null);
                }
                return;
            } else {
                // A barcode that is not an integer throws here, and the catch leaves the current
                // pricing unchanged. For example, "12A" keeps the previous choice. The lock step
                // below still runs.
                PricingColor pricingColor = PricingColor.Companion.getPricingColorBtTicketNo((Integer.parseInt(barcode)));
                if (pricingColor != null) {
                    ModelPrice modelPrice = CompanyData.getPricingByColor(pricingColor);
                    if (modelPrice != null) {
                        // A price found by color is applied only if it is in the active price
                        // list. In every other outcome an existing selection is cleared.
                        if (CompanyData.getActivePriceList().contains(modelPrice)) {
                            // The reference comparison avoids setting the same price object again.
                            if (universalFieldsHelper.getPricingSelectedPosition() != modelPrice) {
                                universalFieldsHelper.setPricingValue(modelPrice);
                            }
                        } else if (universalFieldsHelper.getPricingSelectedPosition() != null) {
                            universalFieldsHelper.setPricingValue(null);
                        }
                    } else if (universalFieldsHelper.getPricingSelectedPosition() != null) {
                        universalFieldsHelper.setPricingValue(null);
                    }
                } else if (universalFieldsHelper.getPricingSelectedPosition() != null) {
                    universalFieldsHelper.setPricingValue(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the try, even when it failed. A lockPricing of 1 disables the pricing picker;
        // any other value, or no pricing at all, enables it.
        if (universalFieldsHelper.getPricingSelectedPosition() != null && universalFieldsHelper.getPricingSelectedPosition().getLockPricing() == 1) {
            universalFieldsHelper.setPricingEnabled(false);
        } else {
            universalFieldsHelper.setPricingEnabled(true);
        }

    }

    public void fillTezCard(final String tezCode) {
        CarData car = CompanyData.getCarByTezCard(tezCode);
        // A card on a car whose status is not "32" is refused as in use unless that car is the one
        // already loaded here.
        if (car != null && !car.getvALDictCarStatusId().equals("32")) {
            if (carData == null || !car.getId().equals(carData.getId())) {
                CustomDialogFragment dialog = new CustomDialogFragment(5, MainScreenActivity.getResString(R.string.card_in_use), MainScreenActivity.getResString(R.string.card_in_use_desc));
                dialog.show(getFragmentManager(), "CustomDialogFragment");
                return;
            }
        } else {
            // A card on a status "32" car with nothing loaded starts the repark check instead of
            // filling the field.
            if ((car != null) && carData == null) {
                // The V-ticket is carried over only when the car has a non-empty one and V-tickets
                // are enabled for the company.
                if (car.getVTicket() != null && car.getVTicket().length() > 0 && CompanyData.getIsVTicketEnabled() == 1)
                    universalFieldsHelper.setIsVTicket(true, car.getVTicket());
                reparkCheck(car.getTicketNo());
                return;
            } else if (car == null) {
                // the TEZ ticket is still assigned to a car in the inventory: offer to transfer it
                ModelTEZTicketInventory modelTEZTicketInventory = DatabaseHelper.getInstance(getActivity()).getTEZTicketData(tezCode);
                // An unassigned card can still be held by a car in the TEZ inventory. The user is
                // asked to transfer it from that car's area to the current area before it can be
                // used.
                if ((modelTEZTicketInventory != null) && (modelTEZTicketInventory.getCarId() != null) && (modelTEZTicketInventory.getCarId() > 0)) {

                    ModelArea modelArea = CompanyData.getAreaById(modelTEZTicketInventory.getAreaId());

                    CustomDialogFragment dialog = new CustomDialogFragment(3, getString(R.string.xfer_tickets),
                            String.format(getString(R.string.warning_transfer_tez_ticket_car), tezCode, modelArea.getName()), getString(R.string.yes), getString(R.string.no),
                            new CustomDialogFragment.CustomDialogFragmentCallback() {
                                @Override
                                public void onYesClicked() {
                                    TransferWithCarRepark transferWithCarRepark = new TransferWithCarRepark(String.valueOf(modelTEZTicketInventory.getCarId()), 0,
                                            modelTEZTicketInventory.getAreaId(), CompanyData.getAreaId(), new TransferWithCarRepark.TransferWithCarReparkCallback() {
                                        @Override
                                        public void onTransferWithCarReparkPreExecute() {
                                            Utils.showProgressDialog(getActivity(), getString(R.string.transfer_ticket), getString(R.string.please_wait));
                                        }

                                        @Override
                                        public void onTransferWithCarReparkSuccess() {
                                            Utils.hideProgressDialog(getActivity());
                                            CustomDialogFragment dialog = new CustomDialogFragment(2, getString(R.string.tez_ticket),
                                                    getString(R.string.tezticket_inventory_ticket_transfered));
                                            dialog.show(getFragmentManager(), "CustomDialogFragment");
                                            // After a successful transfer the arrival dialog
                                            // closes; the card must be scanned again to fill it.
                                            closeArrivalDialogFragment();
                                        }

                                        @Override
                                        public void onTransferWithCarReparkError(ModelError error) {
                                            Utils.hideProgressDialog(getActivity());
                                            CustomDialogFragment dialog = new CustomDialogFragment(1, error.getCode());
                                            dialog.show(getFragmentManager(), "CustomDialogFragment");
                                        }
                                    });
                                    transferWithCarRepark.execute();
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
                            }, R.drawable.header_ico_refresh);
                    dialog.show(getFragmentManager(), "CustomDialogFragment");
                    return;
                }
            }
        }

        if (!CompanyData.getLostTezCards().contains(tezCode)) {
            // startType 0 always accepts the card. startType 1 accepts it only within 300000 ms (5
            // minutes) of carData.dateInUtcTimestamp; a scan at 299999 ms is taken, one at 300001
            // ms is silently ignored.
            if (startType == 0 || (startType == 1 && DateUtils.getCurrentServerTimeMillis() - carData.dateInUtcTimestamp <= 300000)) {
                sendTezTicketViolationEmail = true;
                // The flag stays true for 5000 ms after a card is filled, then the posted runnable
                // clears it.
                sendTezTicketViolationEmailHandler.postDelayed(() -> sendTezTicketViolationEmail = false, 5000);

                universalFieldsHelper.setTezCodeValue(tezCode);
                universalFieldsHelper.setTezCodeVisibility(View.VISIBLE);
                // A TEZ card replaces the phone entry, so the phone is cleared and hidden along
                // with the check-in field.
                universalFieldsHelper.setPhoneValue("", false);
                universalFieldsHelper.setPhoneContainerVisibility(View.GONE);
                universalFieldsHelper.setCheckInVisibility(View.GONE);

                setNextFocus(ArrivalOrderViewItemType.PHONE);
            }
        } else {
            CustomDialogFragment dialog = new CustomDialogFragment(5, MainScreenActivity.getResString(R.string.lost_card), MainScreenActivity.getResString(R.string.tez_card_cannot_be_used));
            dialog.show(getFragmentManager(), "CustomDialogFragment");
        }
    }

    public void fillVipCardNumber(long keyId) {
        CarData car = CompanyData.getCarByVipCardNumber(keyId);
        if (car != null && !car.getvALDictCarStatusId().equals("32")) {
            if (carData == null || !car.getId().equals(carData.getId())) {
                CustomDialogFragment dialog = new CustomDialogFragment(5, MainScreenActivity.getResString(R.string.card_in_use), MainScreenActivity.getResString(R.string.card_in_use_desc));
                dialog.show(getFragmentManager(), "CustomDialogFragment");
                return;
            }
        } else {
            if ((car != null) && carData == null) {

                reparkCheck(car.getTicketNo());
                return;
            } else if (car == null) {        // unknown card: open VipCardActivity
                startActivityForResult(VipCardActivity.Companion.newInstance(getActivity(), keyId, false), 89);
            }
        }
    }

    public void startEditingTezCode(String str) {
        // Re-entering the current code does nothing. A null code skips the inventory lookup.
        if ((str != null) && str.equals(universalFieldsHelper.getTezCodeValue())) {
            return;
        }


        CarData car = CompanyData.getCarByTezCard(str);
        if (car != null && !car.getvALDictCarStatusId().equals("32")) {
            if (carData == null || !car.getId().equals(carData.getId())) {
                CustomDialogFragment dialog = new CustomDialogFragment(5, MainScreenActivity.getResString(R.string.card_in_use), MainScreenActivity.getResString(R.string.card_in_use_desc));
                dialog.show(getFragmentManager(), "CustomDialogFragment");
                return;
            }
        } else if ((car == null) && (str != null)) {
            // the TEZ ticket is still assigned to a car in the inventory
            ModelTEZTicketInventory modelTEZTicketInventory = DatabaseHelper.getInstance(getActivity()).getTEZTicketData(str);
            if ((modelTEZTicketInventory != null) && (modelTEZTicketInventory.getCarId() != null) && (modelTEZTicketInventory.getCarId() > 0)) {
                CustomDialogFragment dialog = new CustomDialogFragment(5, MainScreenActivity.getResString(R.string.card_in_use), MainScreenActivity.getResString(R.string.card_in_use_desc));
                dialog.show(getFragmentManager(), "CustomDialogFragment");
                return;
            }
        }
        if (!CompanyData.getLostTezCards().contains(str)) {
            if (startType == 0 || (startType == 1 && DateUtils.getCurrentServerTimeMillis() - carData.dateInUtcTimestamp <= 300000)) {
                Intent intent = new Intent(getActivity(), ChangeTEZCodeActivity.class);
                intent.putExtra("KEY_OLD_CODE", universalFieldsHelper.getTezCodeValue());
                intent.putExtra("KEY_NEW_CODE", str);
                intent.putExtra("KEY_CAR_ID", carID);
                intent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
                startActivityForResult(intent, 66);
                // On smartphones the soft keyboard is hidden so it does not remain over the
                // launched activity.
                if (MainScreenActivity.smartphone && getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(universalFieldsHelper.getEtTicket().getWindowToken(), 0);
                }
            }
        } else {
            CustomDialogFragment dialog = new CustomDialogFragment(5, MainScreenActivity.getResString(R.string.lost_card), MainScreenActivity.getResString(R.string.tez_card_cannot_be_used));
            dialog.show(getFragmentManager(), "CustomDialogFragment");

        }

    }

    public void checkFullPayments(CarData car) {
        // The charged amount is recomputed for each payment parameter of the car.
        for (ModelPaymentParameter paymentParameter : car.carPaymentList) {
            ModelPayment payment = ModelPayment.getPaymentById(paymentParameter.getPaymentDefId());
            if (payment != null) {
                // A PROMPT payment type defers to this parameter's own amount-diff value, so
                // PROMPT with an ONLY_ADD_SERVICES diff charges like ONLY_ADD_SERVICES. Every
                // branch also requires paid-in-full to be 1.
                if ((payment.getPaidInFull() == 1) && (payment.getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES
                        || payment.getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && paymentParameter.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)) {
                    paymentParameter.setRealChargedAmount(calculatePriceForAdditionalServices(car));
                } else if ((payment.getPaidInFull() == 1) && (payment.getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_PARKING
                        || payment.getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && paymentParameter.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING)) {
                    if (car.getPricing() != null) {
                        try {
                            paymentParameter.setRealChargedAmount(car.getArrivalCouponFullValue());
                        } catch (Exception e) {
                            paymentParameter.setRealChargedAmount(0);
                        }
                    }
                } else if ((payment.getPaidInFull() == 1) && (payment.getFullPaymentType() == ModelPayment.FullPaymentType.ALL
                        || payment.getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && paymentParameter.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL)) {
                    if (car.getPricing() != null) {
                        try {
                            paymentParameter.setRealChargedAmount(car.getArrivalCouponFullValue() +
                                    calculatePriceForAdditionalServices(car));
                        } catch (Exception e) {
                            paymentParameter.setRealChargedAmount(0 + calculatePriceForAdditionalServices(car));
                        }
                    }
                }
            }
            // The coupon step runs after the payment step, so a coupon's amount overrides whatever
            // the payment branch set on the same parameter.
            if (paymentParameter.getCouponId() != 0) {
                ModelCoupon coupon = CompanyData.getCouponById(paymentParameter.getCouponId());
                if (coupon != null) {
                    if (coupon.isPaidInFull() != 0) {
                        if (coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) {
                            paymentParameter.setRealChargedAmount(car.getArrivalCouponFullValue() + calculatePriceForAdditionalServices(car));
                        } else if (coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING) {
                            paymentParameter.setRealChargedAmount(car.getArrivalCouponFullValue());
                        } else if (coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) {
                            // A coupon naming one service charges only that service's price, and
                            // only when the service is found with a positive price and a positive
                            // status; otherwise the amount is left as it was.
                            if (coupon.getAddServiceId() != 0) {
                                ModelAdditionalService service = ModelAdditionalService.Companion.getById(car.additionalServices, coupon.getAddServiceId());
                                if (service != null && service.getPrice() > 0 && service.getStatus() > 0) {
                                    paymentParameter.setRealChargedAmount(service.getPrice());
                                }
                            } else {
                                paymentParameter.setRealChargedAmount(calculatePriceForAdditionalServices(car));

                            }
                        }
                    } else {
                        // A coupon that is not paid in full charges its discount value.
                        paymentParameter.setRealChargedAmount(coupon.getDiscountValue());
                    }
                }
            }
        }
    }

    /**
     * Sums the prices of services with status 1 or 2 and a positive price. Returns 0 when none
     * qualify.
     */
    private int calculatePriceForAdditionalServices(CarData car) {
        Log.v(TAG, "additional services size:" + car.additionalServices.size());
        int price = 0;
        for (int i = 0; i < CompanyData.getAdditionalServiceList().size(); i++) {
            if ((car.additionalServices.get(i).getStatus() == 1 || car.additionalServices.get(i).getStatus() == 2) && car.additionalServices.get(i).getPrice() > 0) {
                Log.v(TAG, "price service" + car.additionalServices.get(i).getPrice());
                price += car.additionalServices.get(i).getPrice();
            }

        }
        return price;
    }

    /**
     * Strips leading zeros, e.g. "00123" becomes "123". The strings "0" through "0000" are
     * returned unchanged so they do not become empty.
     */
    public String substringFirst0s(String s) {
        if (s.equals("0") || s.equals("00") || s.equals("000") || s.equals("0000"))
            return s;

        if (s.startsWith("0")) {
            int n = 0;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) != '0')
                    break;
                n++;
            }
            if (n > 0) {
                s = s.substring(n);
            }
        }
        return s;
    }



    public void fillNfcTicket(String str) {
        if (startType == 0 || (startType == 1 && DateUtils.getCurrentServerTimeMillis() - carData.dateInUtcTimestamp <= 300000)) {
            // Leading zeros are removed before the ticket is stored and used for pricing by color.
            str = substringFirst0s(str);
            universalFieldsHelper.setIsVTicket(false, str);
            if (CompanyData.isAnyPricingOfColor()) setPricingOfColor(str);
            setNextFocus(ArrivalOrderViewItemType.TICKET);
            validateForm();
        }
    }

    public void vipCardRead(long keyId) {
        if (startType == 0 || (startType == 1 && DateUtils.getCurrentServerTimeMillis() - carData.dateInUtcTimestamp <= 300000)) {
            // The time window is checked here; fillVipCardNumber itself does not check it.
            fillVipCardNumber(keyId);
        }
    }

    public void addBaggageByNfcTag(String tag) {
        // Adds the tag first, so the lookup below finds the entry when the add succeeded. When the
        // add fails the lookup may return null.
        addBaggageByNfcTag(tag, false);
        openBaggageActivity(getBaggageByTag(tag), false);
    }

    public void addBaggageByNfcTag(String tag, boolean onlySetFromParkingsFragment) {
        // Tags are taken only while adding is enabled, unless the call comes from the parkings
        // fragment.
        if (isAddingBaggageEnabled || onlySetFromParkingsFragment) {
            ModelBaggage clickedBaggage = CompanyData.getBaggageByTag(tag);

            // baggage already added to this dialog
            ModelBaggage existingBaggage = getBaggageByTag(tag);

            // A tag known neither to the company nor to this dialog becomes a new entry.
            if (clickedBaggage == null && existingBaggage == null) {
                ModelBaggage baggage = new ModelBaggage();
                baggage.setTag(tag);
                baggage.updateLastActionTime();

                baggageList.add(baggage);

                if (universalFieldsHelper != null) {
                    universalFieldsHelper.setBaggageList(baggageList);
                }
            } else if (existingBaggage != null) {
                if (existingBaggage.isRemoved()) {
                    existingBaggage.setRemoved(false);
                    existingBaggage.updateLastActionTime();
                    if (universalFieldsHelper != null) {
                        universalFieldsHelper.setBaggageList(baggageList);
                    }
                }
            } else {
                // The tag belongs to baggage already known to the company and not to this dialog.
                Toast valetToast = ValetToast.Companion.makeText(getActivity() != null ? getActivity() : MainScreenActivity._instance, MainScreenActivity.getResString(R.string.baggage_already_assigned), 0);
                valetToast.show();
            }
        }
        // The form is revalidated even when adding is disabled.
        validateForm();
    }


    public boolean isBaggageListEmpty() {
        // Removed entries stay in the list, so emptiness is judged by visible entries only.
        for (ModelBaggage baggage : baggageList) {
            if (baggage.isVisible())
                return false;
        }
        return true;
    }

    private ModelBaggage getBaggageByTag(String tag) {
        // Returns the first entry with this tag, or null.
        for (ModelBaggage b : baggageList) {
            if (b.getTag().equals(tag))
                return b;
        }
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        // Dialogs restored by tag after recreation keep callbacks bound to an earlier instance.
        // Each one is re-pointed to this instance's callbacks.
        super.onAttach(activity);
        // testDialog and phoneNumberDialog are looked up in the activity's support manager; the
        // others are looked up in getFragmentManager().
        testDialog = (CustomDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("testDialog");
        if (testDialog != null) {
            testDialog.updateCallback(testDialogCallback);
        }

        phoneNumberDialog = (CustomDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("phoneNumberDialog");
        if (phoneNumberDialog != null) {
            phoneNumberDialog.updateCallback(phoneNumberDialogCallback);
        }

        recheckDialog = (CustomDialogFragment) getFragmentManager().findFragmentByTag("recheckDialog");
        if (recheckDialog != null) {
            recheckDialog.updateCallback(recheckDialogCallback);
        }

        ticketAlreadyCheckedInDialog = (CustomDialogFragment) getFragmentManager().findFragmentByTag("ticketAlreadyCheckedInDialog");
        if (ticketAlreadyCheckedInDialog != null) {
            ticketAlreadyCheckedInDialog.updateCallback(ticketAlreadyCheckedInDialogCallback);
        }


        noDamagesDialog = (CustomDialogFragment) getFragmentManager().findFragmentByTag("noDamagesDialog");
        if (noDamagesDialog != null) {
            noDamagesDialog.updateCallback(noDamagesDialogCallback);
        }


        // The speed-check damages dialog is dismissed rather than reattached.
        speedCheckDamagesDialog = (SpeedCheckDamagesDialogFragment) getFragmentManager().findFragmentByTag(SpeedCheckDamagesDialogFragment.Companion.getTAG());
        if (speedCheckDamagesDialog != null) {
            speedCheckDamagesDialog.dismiss();
            speedCheckDamagesDialog = null;
        }

    }
	/**
	 * Only an existing car with the same positive id whose status is not "64" is updated in place.
	 * A car with pricing set and an empty or negative id is added locally. Any exception is
	 * swallowed and the argument is still returned.
	 */
	private CarData addOffline(CarData carDataToSend){
		carDataToSend.setOfflineCarData();
		try {
			CarData currCar = CompanyData.getCarByTicket(carDataToSend.getTicketNo());
			if (currCar == null)
				currCar = CompanyData.getCarById(carDataToSend.getId());
			if(currCar != null && carDataToSend.getId() == null && currCar.getStatusInt() != 1 && carDataToSend.getIdAsInt() > 0) {
				Log.v("CarRegistration", "carData TICKET_EXIST");
			}
			else if(currCar != null && carDataToSend.getId().equals(currCar.getId()) && carDataToSend.getIdAsInt() > 0 && !currCar.getvALDictCarStatusId().equals("64")){//offline car
				currCar.updateOfflineData(carDataToSend);
			}
			else if(carDataToSend.getPricingId() != -1 && (carDataToSend.getId() == null || carDataToSend.getId().length() == 0 || carDataToSend.getIdAsInt() < 0)) {
				if (currCar == null) {
					carDataToSend.setOfflineCarData();
					//Check if processed by queue
					if (CompanyData.getAreaById(CompanyData.getAreaId()).isPGA()) {
						// In PGA areas a car already queued under the same ticket is reused. The
						// new data takes the queued car's id as queueId and keeps its guid, and
						// the queued entry leaves queuedCars before being saved.
						CarData carQueued = CompanyData.getQueuedCarByTicket(carDataToSend.getTicketNo());
						Log.v("id_test","queued " + carQueued);
						if(carQueued != null) {
							carDataToSend.queueId = carQueued.getId();
							carDataToSend.setGuid(carQueued.getGuid());

							CompanyData.getInstance().queuedCars.remove(carQueued);
							carQueued.updateData(carDataToSend);
							carQueued.setOfflineCarData();
							Log.v("id_test","queued iid " + carQueued.getId());
							DatabaseHelper.getInstance(getActivity()).newSaveCarData(carDataToSend);
							Log.v("id_test","queued iid " + carQueued.getId());
							// The id is copied only after the save, so the queued object ends up
							// with whatever id carDataToSend holds after saving.
							carQueued.setId(carDataToSend.getId());
							Log.v("id_test","queued iid " + carQueued.getId());
							alreadyAddedToDB = true;
							Log.v("OFFLINE_PPP", "queued guid " + carDataToSend.getGuid());
						}
						else{
							CompanyData.getInstance().cars.add(carDataToSend);
							CompanyData.getInstance().carsRequestedArray.add(carDataToSend);
						}
					}
					else {
						CompanyData.getInstance().cars.add(carDataToSend);
						CompanyData.getInstance().carsRequestedArray.add(carDataToSend);
					}
				}
				else if(currCar != null && currCar.getIdAsInt() < 0) {
					currCar.updateOfflineData(carDataToSend);
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		Log.v("CarRegistration", "carData onCarRegistrationPreExecute finish");
		return carDataToSend;
	}

	public void onCarRegistrationSuccess(String ticketNum, String cellPhone, final String carId, final int queueNum, boolean isVip, final long dateCreatedMillis) {

		// Cleared so the next registration falls back to the company pin in addOfflineData.
		pin = null;
		universalFieldsHelper.setCheckInButtonRegistrating(false);
		if(!fastCheckIn) {
			Log.v("CarRegistration","onCarRegistrationSuccess !this.fastCheckIn");
			if(focusEditText != null && focusEditText == universalFieldsHelper.getEtTicket()) {
				checkIsTestTicket();
			}
			if(getActivity() != null)
				getActivity().runOnUiThread(() -> {
					// Skips printing when this dialog is already editing the car with this same
					// ticket.
					if (type != 1 || carData == null || !ticketNum.equals(carData.ticketNo)) {
						if ((cellPhone.equals("PAPER") || cellPhone.equals(MainScreenActivity.getResString(R.string.paper_upper_case))) && CompanyData.getPrinterTicketText() != null) {
							if (TextUtils.isEmpty(carData.getTezCardAlphaCode()))
								((MainScreenActivity) getActivity()).onPrintTicket(carData, ticketNum, true);
						}
					}
				});
		}
		else
			Log.v("CarRegistration","onCarRegistrationSuccess this.fastCheckIn");
		if(carId != null) {
			Log.v("CarRegistration","carId old: " + this.carID + " new: " + carId);
			this.carID = carId;
			if (fastCheckIn){
				fastCheckIn(carId, ticketNum);
				carData = CompanyData.getCarById(carId);
				if ((cellPhone.equals("PAPER") || cellPhone.equals(MainScreenActivity.getResString(R.string.paper_upper_case))))
					if (CompanyData.getPrinterTicketText() != null) {
						int printSetting = SharedPreferencesUtils.readPrinterEnabled(MainScreenActivity._instance);
						if (printSetting != 0)
							if (TextUtils.isEmpty(carData.getTezCardAlphaCode()))
								((MainScreenActivity) getActivity()).onArrivalSuccess(carData, ticketNum, false);
					}
			}
			else {
				closeArrivalDialogFragment();
				if(MainScreenActivity._instance != null && CompanyData.isSearch())
					MainScreenActivity._instance.closeSearch();
			}
		} else
			carData = CompanyData.getCarById(this.carID);
		// This runs on every success, not only fast check-in, so type is always 1 afterwards and
		// the check-in button stays disabled.
		fastCheckIn(carId, ticketNum);
		ticketNoCheck = false;
		dontPrint = false;
	}

	/**
	 * Switches the dialog into edit mode after a successful check-in and consumes the one-shot
	 * fastCheckIn flag.
	 */
	private void fastCheckIn(String carId, String ticketNum){
		type = 1;
		Utils.hideProgressDialog(getActivity(), TAG, true);
		universalFieldsHelper.setCheckInButtonFastCheckIn(true);
		universalFieldsHelper.setCheckInButtonEnabled(false);
		fastCheckIn =false;
		fastCheckInCompleted = true;

	}

	public CarData setLocationTypeData(CarData carDataToSend) {


		if (hotelFieldsHelper.isCheckOutDate()) {//Check if checkout timestamp
            carDataToSend.setAutoCheckoutSendValue(hotelFieldsHelper.getAutoCheckoutValueUTC());
            // If parsing fails, hotelTime stays 0, so both checkout fields end up 0 and only
            // positive values are converted to location time.
            long hotelTime = 0;
            try {
                hotelTime = DateUtils.getNoZoneTimestamp(carDataToSend.getAutoCheckoutSendValue(), true);
            } catch (Exception e) {
                e.printStackTrace();
                carDataToSend.hotelCheckoutTime  = 0;
				carDataToSend.hotelCheckoutTimeUtcTimestamp = 0;
                carDataToSend.setAutoCheckoutSendValue(null);
            }
            carDataToSend.hotelCheckoutTimeUtcTimestamp  = hotelTime;
            carDataToSend.hotelCheckoutTime = hotelTime > 0 ? DateUtils.toLocationTimeMillis(hotelTime) : hotelTime;
        }

		if (CompanyData.isOperaEnabled()) {
			// With Opera enabled, an unverified room (state other than 1) is not sent, except when
			// type is 2.
			if( hotelFieldsHelper.getVerifyRoomState() != 1 && type != 2) {
				hotelFieldsHelper.setRoomGuestNameValue("");
				hotelFieldsHelper.setRoomNumberValue("");
			}
        }

		if(hotelFieldsHelper.isRoomNumber()){
			carDataToSend.setRoomNumber(hotelFieldsHelper.getRoomNumberValue());
		}
		carDataToSend.setHotelTicketNumber(hotelFieldsHelper.getHotelTicketNumber());
		hotelFieldsHelper.requestFocusRoomGuestNameField();
		carDataToSend.setHotelGuestName(hotelFieldsHelper.getRoomGuestName());
		int verifyRoomState = hotelFieldsHelper.getVerifyRoomState();
		// Only 0 and 1 pass through; every other verify state is sent as -1.
		if(verifyRoomState == 1 || verifyRoomState == 0)
			carDataToSend.setRoomNumberMatched(verifyRoomState);
		else
			carDataToSend.setRoomNumberMatched(-1);

		carDataToSend.setFlightNumber(airportFieldsHelper.getFlightNumberFieldValue());
		carDataToSend.setTailNumber(airportFieldsHelper.getTailNumberFieldValue());
		carDataToSend.setReturnDate(airportFieldsHelper.getReturnDateFieldValue());
		carDataToSend.setReturnTime(airportFieldsHelper.getReturnTimeFieldValue());
		if (!TextUtils.isEmpty(carDataToSend.getReturnTime()))
			carDataToSend.setReturnTimeSet(true);
		else
			carDataToSend.setReturnTimeSet(false);

		carDataToSend.setCheckingBag(airportFieldsHelper.getCheckingBagFieldValue());
		carDataToSend.setReservationId(reservationId);
		if (currentReservation != null) {
			carDataToSend.setReservationNumber(currentReservation.getReservationNumber());
			carDataToSend.setReservationType(currentReservation.getReservationType());
		}
		// "-100" is sent as no speed check id.
		carDataToSend.setSpeedCheckId(speedCheckId != null && speedCheckId.equals("-100") ?  null : speedCheckId);
		// The link is kept on the car while the stored pending entry is deleted in the background;
		// the static pendingBags field itself is not cleared here.
		if(pendingBags != null){
			carDataToSend.setCarBaggageQueueId(pendingBags.getId());
			removePendingBagsById(pendingBags.getId());
		}
		carDataToSend.setEmail(email);
		// VIP data is sent only for a positive card number.
		if (vipCardNumber > 0) {
			carDataToSend.setVipCardNumber(vipCardNumber);
			carDataToSend.setVipId(vipId);
		}
        if(!baggageList.isEmpty()) {
            // Bags identical to those already stored on this car (same tag, same removed flag,
            // unchanged) are marked sent so they are not advanced again.
            CarData carData = CompanyData.getCarByGuid(carDataToSend.getGuid());
            if(carData != null) {
                for (ModelBaggage currBaggage : baggageList) {
                    if (currBaggage.getSyncStatus() == ModelBaggage.SyncStatus.SYNCED_SENT)
                        continue;
                    for (ModelBaggage baggage : carData.getBaggageAsList()) {
                        if (currBaggage.getTag().equals(baggage.getTag()) && currBaggage.isRemoved() == baggage.isRemoved() && !currBaggage.isBaggageChanged(baggage)) {
                            currBaggage.setSyncStatus(ModelBaggage.SyncStatus.SYNCED_SENT);
                        }
                    }
                }
            }
            // Each bag not yet sent moves one step per save. A new bag becomes SYNCED on its first
            // save and SYNCED_SENT on the next.
            for(ModelBaggage baggage : baggageList) {
                switch (baggage.getSyncStatus()) {
                    case SYNCED_SENT:
                        continue;
                    case SYNCED:
                        baggage.setSyncStatus(ModelBaggage.SyncStatus.SYNCED_SENT);
                        break;
                    default:
                        baggage.setSyncStatus(ModelBaggage.SyncStatus.SYNCED);
                }
            }
            carDataToSend.setBaggage(baggageList);
            // A baggage request stays only while some visible bag has a request date. Otherwise
            // the assignee becomes -1, the flag and status are removed and the ticket state is
            // recomputed.
            if(carDataToSend.isBaggageRequested()){
                boolean visible = false;
                for(ModelBaggage baggage : baggageList){
                    if(baggage.isVisible() && baggage.getRequestDate() != null && !baggage.getRequestDate().isEmpty())
                        visible = true;
                }
                if(!visible){
                    carDataToSend.setAssignedBaggageEmployeeId(-1);
                    carDataToSend.setBaggageRequested(visible);
                    carDataToSend.removeStatus(CarData.CAR_STATUSES.BAGGAGE_REQUESTED);
                    carDataToSend.updateTicketState();
                }
            }
        }
		return carDataToSend;
	}

	private void removePendingBagsById(String id){
		// Schedulers.single() runs these deletions one after another off the UI thread; failures
		// are only logged.
		Completable.create(new CompletableOnSubscribe() {
			@Override
			public void subscribe(CompletableEmitter emitter) throws Exception {
				DatabaseHelper.getInstance((getActivity())).removePendingBagById(id);
				emitter.onComplete();
			}
		}).subscribeOn(Schedulers.single())
				.subscribe(new CompletableObserver() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onComplete() {
						Log.d(TAG,"Pending bags with id: " + id + " removed");
					}

					@Override
					public void onError(Throwable e) {
						Log.d(TAG,Log.getStackTraceString(e));
					}
				});
	}

	private void addOfflineData(CarData carDataToSend){
		carDataToSend.setLocationGuid(CompanyData.getlocGUID());
		carDataToSend.setAreaId(CompanyData.getAreaId());
		// A dialog pin wins only when non-empty; null or "" falls back to the company pin.
		if(pin != null && pin.length() > 0)
			carDataToSend.setUser_pin(pin);
		else
			carDataToSend.setUser_pin(CompanyData.getPin());
		CarData offlineCarData = null;
		// Set when a car matched from the queue has already been saved
		boolean savedFromQueue = false;

		Log.v("id_test","addOfflineData");
		// When editing a car, its previous id and payments carry over to the data being sent.
		if(carData != null){
			carDataToSend.setPreviousCarId(carData.getPreviousCarId());
			carDataToSend.setPaymentList(carData.getPaymentList());
			if(carPaymentList != null) {
				for (ModelPaymentParameter carPayment : carPaymentList) {
					if (!carDataToSend.getPaymentList().contains(carPayment))
						carDataToSend.addToPaymentList(carPayment);
				}
			}
		}
		try{
			offlineCarData = CompanyData.getCarByTicket(carDataToSend.getTicketNo());
			// A match whose ticket is "-10" is redone by vticket when one is present.
			if(offlineCarData != null && offlineCarData.getTicketNo().equals("-10") && carDataToSend.getVTicket() != null && carDataToSend.getVTicket().length() > 0){
				offlineCarData = CompanyData.getCarByVTicket(carDataToSend.getVTicket());
			}
			if(offlineCarData == null)
				offlineCarData = CompanyData.getCarById(carDataToSend.getId());
			if(offlineCarData != null && carDataToSend.getId().equals(offlineCarData.getId()) && carDataToSend.getIdAsInt() > 0 && !offlineCarData.getvALDictCarStatusId().equals("64")){//offline car
				Log.v("Offline_test", "updating offline car, car found");
				offlineCarData.updateOfflineData(carDataToSend);
			}
			else {
				Log.v("id_test","carDataToSend id " + carDataToSend.getId() + " carData " + offlineCarData);
				// Only cars without a positive id (null, empty or negative) are added or merged
				// here.
				if(carDataToSend.getId() == null || carDataToSend.getId().length() == 0 || carDataToSend.getIdAsInt() < 0) {
					if (offlineCarData == null) {
						Log.v("Offline_test", "setting offline car, car not found");
						carDataToSend.setOfflineCarData();
						if (carData != null) {
							carDataToSend.setPaymentList(carData.getPaymentList());
							if(carPaymentList != null) {
								for (ModelPaymentParameter carPayment : carPaymentList) {
									if (!carDataToSend.getPaymentList().contains(carPayment))
										carDataToSend.addToPaymentList(carPayment);
								}
							}
						}
						//Check if processed by queue
						if (CompanyData.getAreaById(CompanyData.getAreaId()).isPGA()) {
							CarData carQueued = CompanyData.getQueuedCarByTicket(carDataToSend.getTicketNo());
							Log.v("id_test","queued " + carQueued);
							if(carQueued != null) {
								carDataToSend.queueId = carQueued.getId();
								carDataToSend.setGuid(carQueued.getGuid());

								CompanyData.getInstance().queuedCars.remove(carQueued);
								carQueued.updateData(carDataToSend);
								carQueued.setOfflineCarData();
								Log.v("id_test","queued iid " + carQueued.getId());
								DatabaseHelper.getInstance(getActivity()).newSaveCarData(carDataToSend);
								Log.v("id_test","queued iid " + carQueued.getId());
								carQueued.setId(carDataToSend.getId());
								Log.v("id_test","queued iid " + carQueued.getId());
								savedFromQueue = true;
								Log.v("OFFLINE_PPP", "queued guid " + carDataToSend.getGuid());
							}
							else{
								CompanyData.getInstance().cars.add(carDataToSend);
								CompanyData.getInstance().carsRequestedArray.add(carDataToSend);
							}
						}
						else {
							Log.v("id_test","adding car " + carDataToSend);
							// This path guards against adding the same car twice; the PGA path
							// without a queue match does not.
							if(!CompanyData.getInstance().cars.contains(carDataToSend))
								CompanyData.getInstance().cars.add(carDataToSend);
							if(!CompanyData.getInstance().carsRequestedArray.contains(carDataToSend))
								CompanyData.getInstance().carsRequestedArray.add(carDataToSend);
						}
					} else if (offlineCarData != null && offlineCarData.getIdAsInt() < 0) {
						Log.v("Offline_test", "updating offline car, car found id<0");
						offlineCarData.updateOfflineData(carDataToSend);
					}
					else if(offlineCarData.getvALDictCarStatusId().equals("64")){
						CarData carData = CompanyData.getQueuedCarByTicket(carDataToSend.getTicketNo());
						Log.v("id_test","queued found by id " + carData);
						if(carData != null) {
							carDataToSend.queueId = carData.getId();
							carDataToSend.setGuid(carData.getGuid());

							CompanyData.getInstance().queuedCars.remove(carData);
							carData.updateData(carDataToSend);
							carData.setOfflineCarData();
							Log.v("id_test","queued iid " + carData.getId());
							DatabaseHelper.getInstance(getActivity()).newSaveCarData(carDataToSend);
							Log.v("id_test","queued iid " + carData.getId());
							carData.setId(carDataToSend.getId());
							Log.v("id_test","queued iid " + carData.getId());
							savedFromQueue = true;
							Log.v("OFFLINE_PPP", "queued guid " + carDataToSend.getGuid());
						}
						else{
							CompanyData.getInstance().cars.add(carDataToSend);
							CompanyData.getInstance().carsRequestedArray.add(carDataToSend);
						}
					}
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		//Save in DB
		if(!savedFromQueue)
			DatabaseHelper.getInstance(getActivity()).newSaveCarData(carDataToSend);
		//Print ticket

		if((offlineCarData == null) || (type == 1 && carData != null && !(carDataToSend.ticketNo.equals(carData.ticketNo)))) {
			String cellPhone = carDataToSend.getCellPhoneNo();
			if ((cellPhone.equals("PAPER") || cellPhone.equals(MainScreenActivity.getResString(R.string.paper_upper_case)))) {
				if (CompanyData.getPrinterTicketText() != null) {
					if (TextUtils.isEmpty(carDataToSend.getTezCardAlphaCode()))
						((MainScreenActivity) getActivity()).onArrivalSuccess(offlineCarData, carDataToSend.ticketNo, false);
				}
			}
		}
		// Later edits and prints in this dialog refer to the car just sent.
		carData = carDataToSend;
		if(MainScreenActivity._instance.ticketsFragment != null)
			MainScreenActivity._instance.ticketsFragment.updateTickets();
		closeArrivalDialogFragment();
		if(MainScreenActivity._instance != null && CompanyData.isSearch())
			MainScreenActivity._instance.closeSearch();
	}

    /**
     * Builds a VIP list from the server VIPs, then adds each local tag VIP whose phone matches
     * none of them. Phones are compared with equals, so a server VIP with a null phone throws
     * NullPointerException.
     */
    private void isNewVip() {
        if (nfcCarServer != null) {
            if (nfcCar != null) {
                ModelNfcCar nfc = new ModelNfcCar();
                nfc.setVips(new ArrayList<>());
                for (ModelVip newVip : nfcCarServer.getVips()) {
                    ModelVip mvip = new ModelVip();
                    mvip.setName(newVip.getName());
                    mvip.setFirstName(newVip.getFirstName());
                    mvip.setPhone(newVip.getPhone());
                    nfc.getVips().add(mvip);
                }
                for (ModelVip oldVip : nfcCar.getVips()) {
                    boolean viewInVipToConfirm = false;
                    for (ModelVip newVip : nfcCarServer.getVips()) {
                        if (newVip.getPhone().equals(oldVip.getPhone())) {
                            viewInVipToConfirm = true;
                        }
                    }
                    if (!viewInVipToConfirm) {
                        ModelVip mvip = new ModelVip();
                        mvip.setName(oldVip.getName());
                        mvip.setFirstName(oldVip.getFirstName());
                        mvip.setPhone(oldVip.getPhone());
                        nfc.getVips().add(mvip);
                    }
                }
            }
        }
        // Server data takes precedence over the locally read tag; if neither is present, nothing
        // is checked.
        ModelNfcCar nfcCarToCheck = null;
        if (nfcCarServer != null) {
            nfcCarToCheck = nfcCarServer;
        } else {
            if (nfcCar != null) {
                nfcCarToCheck = nfcCar;
            }
        }
        if (nfcCarToCheck != null) {
            for (ModelVip newVip : nfcCarToCheck.getVips()) {
                // A VIP with a null phone throws NullPointerException here.
                if (newVip.getPhone().equals(universalFieldsHelper.getPhoneString())) {
                    newVip.getName();
                    newVip.getFirstName();
                }
            }
        }
    }

    /**
     * Tears down the arrival and resets all static state so the next dialog starts clean. The
     * keyboard must be hidden before focusEditText is cleared below, because its window token is
     * needed for that.
     */
    private void closeArrivalDialogFragment() {
        cancelSwiper();

        sendTezTicketViolationEmail = false;
        // The helper is keyed by androidGUID as a string, so the default of -1 looks up "-1".
        CarRegistrationHelper arrivalHelper = CompanyData.getCarRegistrationHelper(String.valueOf(androidGUID));
        if (arrivalHelper != null) {
            arrivalHelper.setArrivalClosed(true);
        }
        swipedAmount = 0;
        MODE = 1;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) {
                if (focusEditText != null) {
                    im.hideSoftInputFromWindow(focusEditText.getWindowToken(), 0);
                }
            }
        }
        if (activity != null) {
            if (activity instanceof CustomerArrivalScreenActivity) {
                ((CustomerArrivalScreenActivity) activity).close();
            }
        }
        carData = null;
        focusEditText = null;
        focusTag = null;
        Utils.arrivalBlock = false;
        carPaymentList = new ArrayList<>();
        helpListDamages = new ArrayList<>();
        paymentPhotosAdded = new ArrayList<>();
        payment = null;
        carData = null;
        isFromKeyChain = false;
        // Removal failures are only printed, so the reset above and the logout check below still
        // run.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            try {
                fragmentManager.popBackStack();
                fragmentManager.beginTransaction().remove(this).commit();
                fragmentManager.executePendingTransactions();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        // Clears the logout hold before checking, so a logout that was deferred during the arrival
        // is posted now.
        CompanyData.setDoNotLogout(false);
        if (CompanyData.isLogout()) {
            EventBus.getDefault().post(new LogoutEvent());
        }
        SpeedCheckManager.Companion.destroyInstance();
    }

    public void setCarReparkCallback(CarRepark.CarReparkCallback carReparkCallback) {
        NewArrivalDialogFragment.carReparkCallback = carReparkCallback;
    }

    // ----------------------- CarRepark interface -----------------------

    @Override
    public void onCarReparkPreExecute() {
        progressDialog = new CustomDialogFragment(4, getString(R.string.header_recheck),
                getString(R.string.recheck_progress));
        progressDialog.show(getActivity().getSupportFragmentManager(), "progressDialog");
    }

    @Override
    public void onCarReparkSuccess(long carId) {
        // Reloads the car when the server returned a different id, or when the cached car is
        // missing or belongs to another car.
        if (!carID.equals(String.valueOf(carId)) || carData == null || !carData.getId().equals(carID)) {
            carData = CompanyData.getCarById(String.valueOf(carId));
        }
        // Updates only a car whose id matches the one the server returned; otherwise the car is
        // left untouched.
        if (carData != null && carData.getId().equals(String.valueOf(carId))) {
            carData.setKeyTagActionDone(false);
            carData.setMarkedAsImportant(false);
            carData.setLastCarAction(1);
            carData.employeeId = this.empId;
            carData.setSpot(null);
            // The UTC server time is stored first, and the location-local time is then derived
            // from it.
            carData.keyInStartDateUtcTimestamp = DateUtils.getCurrentServerTimeMillis();
            carData.keyInStartDate = DateUtils.toLocationTimeMillis(carData.keyInStartDateUtcTimestamp);
        }
        // Damages are forwarded only when carID does not start with "-". Long.parseLong throws
        // NumberFormatException if carID is not numeric.
        if (listDamages != null && !listDamages.isEmpty() && !carID.startsWith("-")) {
            Log.v("CarRegistration", "carId old: " + carID + " new: " + carId + " listDamages size: " + listDamages.size());
            for (int i = 0; i < listDamages.size(); i++) {
                listDamages.get(i).setCarId((Long.parseLong(carID)));
            }
            new AddCarDamage(listDamages, String.valueOf(carId), this, null, carData.getTicketNo()).execute();
        }
        if (progressDialog != null && progressDialog.isVisible()) {
            progressDialog.dismiss();
        }
        Utils.hideProgressDialog(getActivity());
        Utils.arrivalBlock = false;
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
            getFragmentManager().beginTransaction().remove(this).commit();
        }

        // The external callback runs after this fragment has been removed.
        if (carReparkCallback != null) {
            carReparkCallback.onCarReparkSuccess(carId);
        }

        // Events are posted only while the matching inventory screen exists.
        if (CarInventoryActivity._instance != null) {
            EventBus.getDefault().post(new AddCarToInventoryEvent(carData));
        }
        if (BagInventoryActivity.Companion.get_instance() != null) {
            EventBus.getDefault().post(new AddBaggagesToInventoryEvent(baggageList));
        }
    }

    @Override
    public void onCarReparkServerError(long carId, int errorCode) {
        if (progressDialog != null && progressDialog.isVisible()) {
            progressDialog.dismiss();
        }
        Utils.hideProgressDialog(getActivity());

        if (carReparkCallback != null) {
            carReparkCallback.onCarReparkServerError(carId, errorCode);
        }

        // The dialog is added to the back stack, so Back dismisses it.
        errorDialog = new CustomDialogFragment(1, errorCode);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        errorDialog.show(ft, "errorDialog");
    }

    @Override
    public void onTicketNotFound(long carId) {

        if (progressDialog != null && progressDialog.isVisible()) {
            progressDialog.dismiss();
        }
        Utils.hideProgressDialog(getActivity());

        rechecked_dialog = new CustomDialogFragment(5, getString(R.string.car_recheck), getString(R.string.ticket_not_found), null);
        // Retained so the dialog survives configuration changes.
        rechecked_dialog.setRetainInstance(true);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        rechecked_dialog.show(ft, "rechecked_dialog");
    }

    /**
     * check if this arrival was done with test ticket, and show appropriate message
     */
    private boolean checkIsTestTicket() {
        String ticket = universalFieldsHelper.getTicketFieldValue();
        if (ticket != null) {
            String ticketTemp = ticket.replace("0", "");
            if (ticketTemp.length() == 0 && ticket.length() > 0) {
                String message;
                // For arrival-only edits, no dialog is shown when the stored ticket was already
                // all zeros, so an existing test arrival is not flagged again.
                if (type == 1) {
                    if (carData == null || carData.getTicketNo().replace("0", "").length() != 0) {
                        Log.v("TestTicket", "carData == null || carData.getTicketNo().replace(\"0\", \"\").length() != 0");
                        message = String.format(getString(R.string.test_ticket_only), ticket);
                    } else {
                        Log.v("TestTicket", "carData != null && carData.getTicketNo().replace(\"0\", \"\").length() == 0");
                        return false;
                    }
                } else {

                    message = getString(R.string.data_not_included_in_reports);
                }

                testDialog = new CustomDialogFragment(5, getString(R.string.test_only), message, testDialogCallback);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                testDialog.show(ft, "testDialog");
                return true;
            }
        }
        return false;
    }

    /**
     * Sets field visibility and editability by type: 0 is arrival plus departure, 1 is arrival
     * only, 2 is departure only. For type 1, carData and hotelFieldsHelper must be set, because
     * both are dereferenced without null checks.
     */
    public void enableFieldsByType() {
        if (type == 0) {
            if (!CompanyData.isEnableSpotOnArrival()) {
                universalFieldsHelper.setSpotVisibility(View.GONE);
            } else {
                universalFieldsHelper.setSpotVisibility(View.VISIBLE);

            }
        } else if (type == 2) {
            // Departure only: fields become read-only and the done button turns into a recheck
            // action.
            paymentsArrivalHelper.setPaymentsVisibility(View.GONE);
            universalFieldsHelper.enableAllFields(false, true);
            universalFieldsHelper.setCheckInVisibility(View.GONE);
            if (NewArrivalDialogFragment.focusEditText != null) {
                NewArrivalDialogFragment.focusEditText.clearFocus();
            }
            additionalFieldsFieldsHelper.setEnabled(false);
            additionalServicesFieldsHelper.setEnabled(false);
            btDone.setText(R.string.recheck);
            if (!MainScreenActivity.smartphone) {
                btDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_refresh, 0, 0, 0);
            }
            universalFieldsHelper.setSpotVisibility(View.GONE);
            if (CompanyData.isAskForCheckInDriver()) {
                universalFieldsHelper.setCheckInDriverFieldVisibility(View.VISIBLE);
            }
            if (hotelFieldsHelper != null) {
                hotelFieldsHelper.setCheckoutDateTimeEnabled(false);
                hotelFieldsHelper.setRoomNumberEnabled(false);
                hotelFieldsHelper.setRoomGuestNameEnabled(false);
                hotelFieldsHelper.setVerifyRoomVisibility(false);
            }
        } else if (type == 1) {
            universalFieldsHelper.calculateDisableBillToRoomEnable(carData);
            long currentTime = DateUtils.getCurrentServerTimeMillis();
            long diff = currentTime - carData.dateInUtcTimestamp;
            // editing of these fields is locked five minutes after arrival
            if (diff > 300000L) {
                universalFieldsHelper.getEtTicket().setEnabled(false);
                universalFieldsHelper.setPhoneFieldsEnabled(false);
                universalFieldsHelper.setPaperEnabled(false);
            }
            // Each helper receives the elapsed milliseconds and applies its own locking
            // thresholds.
            additionalFieldsFieldsHelper.setDisableFieldsAfterArrival(diff);
            universalFieldsHelper.setDisableFieldsAfterArrival(diff);
            hotelFieldsHelper.setDisableFieldsAfterArrival(diff);
            airportFieldsHelper.setDisableFieldsAfterArrival(diff);
        }

        // Applied after the type-specific rules, so startType 1 hides these views whatever the
        // type is.
        if (startType == 1) {
            paymentsArrivalHelper.setPaymentsVisibility(View.GONE);
            universalFieldsHelper.setBtXPRESSStickerVisibility(View.GONE);
            universalFieldsHelper.setCheckInVisibility(View.GONE);
        }
        // NFC access rights are applied last, so they act on the state set above.
        if (carData != null) {
            applyAccessRightsByNfcTag(carData.getNfcTag());
        }
    }

    // ------------------------CallBack -------------------
    @Override
    public void onAddCarDamageSuccess(List<pl.selvario.model.ModelCarDamage> listDamages, List<ModelCarDamageDB> listDamageDB,
                                      String carId, String ticketNumber) {
        // Returned damages are matched to local ones by their car-place coordinates and receive
        // the server id. Unmatched returned damages are ignored.
        for (pl.selvario.model.ModelCarDamage damage : listDamages) {
            pl.selvario.model.ModelCarDamage carDamage = pl.selvario.model.ModelCarDamage.findDamage(this.listDamages, damage.getCarPlace().x, damage.getCarPlace().y);
            if (carDamage != null) {
                carDamage.setId(damage.getId());
                carDamage.setCarId(Long.parseLong(carId));
                if (fastCheckIn) {
                    carDamage.setDamageDescriptionId(damage.getId());
                }
            }
        }
        // Photos are uploaded only after ids are assigned, because each upload is tied to
        // damage.getId(). Damages with no photos are skipped, and the photos sent come from
        // getPhotosToSend().
        for (pl.selvario.model.ModelCarDamage damage : NewArrivalDialogFragment.this.listDamages) {
            if (damage.getPhotos().size() > 0) {
                for (PhotoData _photo : damage.getPhotosToSend()) {
                    AsyncSendPicture task = new AsyncSendPicture(_photo.getFilePath(), damage.getId(), 0, damage.getIsVip(), new AsyncSendPictureCallback() {
                        @Override
                        public void onAsyncSendPicturePreExecute() {
                        }

                        @Override
                        public void onAsyncSendPictureError(Exception e) {
                            Log.e(TAG, "Send Picture error" + e.getMessage());
                        }

                        @Override
                        public void onAsyncSendPictureSuccess(PutCarPhotoResultCode statusCode) {
                            Log.v(TAG, "Send Picture" + statusCode.toString());
                        }

                        @Override
                        public void onAsyncSendPictureCallbackCancelled() {
                        }
                    }, _photo.isTimestampAdded());
                    task.execute();
                }
            }
        }
        // Fast check-in continues the flow instead of closing the dialog.
        if (fastCheckIn) {
            fastCheckIn(carId, ticketNumber);
        } else {
            closeArrivalDialogFragment();

            if (MainScreenActivity._instance != null) {
                if (CompanyData.isSearch()) {
                    MainScreenActivity._instance.closeSearch();
                }
            }
        }
    }

    @Override
    public void onGetCarDamageSuccess(ArrayList<pl.selvario.model.ModelCarDamage> listDamages, ArrayList<pl.selvario.model.ModelCarDamage> listDamagesHistory, ArrayList<ModelPhotoHistory> photoHistory) {
        this.listDamages = listDamages;
        // Copies the list, so later additions to or removals from listDamages do not change
        // helpListDamages. The damage objects themselves are shared.
        NewArrivalDialogFragment.helpListDamages = new ArrayList<>(this.listDamages);
        this.listDamagesHistory = listDamagesHistory;
        setDamagesCount();
    }

    @Override
    public void onUpdateSticker(String firstNameVip, String nameVip) {
        universalFieldsHelper.setLastNameFieldValue(firstNameVip);
        universalFieldsHelper.setFirstNameFieldValue(nameVip);
        Intent intent = new Intent(getActivity(), NfcKeyboard.class);
        intent.putExtra(NfcKeyboard.KEY_EXTRA_MODE_NFC, 4);
        // The tag payload is rebuilt from the current fields before it is passed to the NFC
        // writer.
        nfcCar = createNfcToWrite();
        intent.putExtra("KEY_EXTRA_CAR_NFC", nfcCar);
        intent.putExtra(NfcKeyboard.KEY_EXTRA_STICKER_NFC, Long.toString(nfcTag));
        // The result comes back through onActivityResult with request code 67.
        startActivityForResult(intent, 67);
    }

    @Override
    public void onPhoneValid() {
        validatePhone(true);
    }

    /**
     * A number starting with "+1.310" and shorter than 11 characters, such as "+1.3105" at 7
     * characters, counts as incomplete: nothing happens and focus stays put.
     */
    private void validatePhone(boolean validateReservations) {
        String phone = universalFieldsHelper.getPhoneString();
        if (phone.startsWith("+1.310") && phone.length() < 11) {
            return;
        }
        setNextFocus(ArrivalOrderViewItemType.PHONE);
        // The speed-check phone search runs when reservations are not being validated or none are
        // available.
        if (!validateReservations || !isReservationsAvailable()) {
            getSpeedCheckSearchByPhoneResults(phone);
        }
    }

    @Override
    public void onPhonePreValid() {
        String phone = universalFieldsHelper.getPhoneString();
        // The early search runs only when speed check is enabled for the company.
        if (CompanyData.isSpeedCheckEnabled()) {
            SpeedCheckManager.Companion.getInstance().searchByPhone(phone, false);
        }
    }

    @Override
    public void onPlateSearchStart(String plate) {
        SpeedCheckManager.Companion.getInstance().searchByPlate(plate);
    }

    /**
     * Tells the fields helper first, then stops the manager's plate search.
     */
    @Override
    public void onPlateSearchStop() {
        universalFieldsHelper.notifyPlateSearchFinished();
        SpeedCheckManager.Companion.getInstance().stopSearchByPlate();
    }

    /**
     * Damages count as loaded when there is no speed-check id, when the id is "-100" or "-2", or
     * when the damage list exists and no download is still running.
     */
    private boolean isSpeedCheckDamagesFullyLoaded() {
        return speedCheckId == null || speedCheckId.equals("-100") || speedCheckId.equals("-2") || (speedCheckDamages != null && !SpeedCheckManager.Companion.getInstance().isDownloadingDamagesInProgress());
    }

    private void showSpeedCheckDamagesLoadingDialog(SpeedCheckDamagesDialogFragment.DialogMode mode, SpeedCheckDamagesDialogFragment.SpeedCheckDamagesCallback callback) {
        // A dialog already on screen is updated rather than a second one being stacked. It shows
        // loading while the download runs, and failure when nothing was loaded and the download
        // has stopped. If damages were loaded, nothing changes.
        if (speedCheckDamagesDialog != null && speedCheckDamagesDialog.isVisible()) {
            if (SpeedCheckManager.Companion.getInstance().isDownloadingDamagesInProgress()) {
                speedCheckDamagesDialog.setDamagesLoading();
            } else if (speedCheckDamages == null) {
                speedCheckDamagesDialog.setDamagesLoadingFailed();
            }
        } else {
            speedCheckDamagesDialog = new SpeedCheckDamagesDialogFragment(
                    callback,
                    SpeedCheckManager.Companion.getInstance().isDownloadingDamagesInProgress(),
                    mode
            );
            // The user cannot dismiss it with back or an outside tap; it closes only through the
            // callback.
            speedCheckDamagesDialog.setCancelable(false);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.addToBackStack(null);
            speedCheckDamagesDialog.show(transaction, SpeedCheckDamagesDialogFragment.Companion.getTAG());
        }

    }



    private void startPhoneCarActivity(String phone) {
        Intent intent = new Intent(getActivity(), PhoneCarActivity.class);
        intent.putExtra("KEY_EXTRA_PHONE", phone);
        // The result of PhoneCarActivity returns to this fragment with request code 94.
        startActivityForResult(intent, 94);
    }

    /**
     * Callback when OK is clicked in the hotel reminder dialog
     */
    @Override
    public void onHotelReminderDialogOkClicked(HotelReminderDialogFragment.CAR_ACTION_TYPE type, CarData carData) {
        // Only RECHECK replaces the shared car and refills the form; other action types are
        // ignored.
        if (type == HotelReminderDialogFragment.CAR_ACTION_TYPE.RECHECK) {
            NewArrivalDialogFragment.carData = carData;
            fillCarData();
        }

    }

    @Override
    public void onPricingSelectedCallback(ModelPrice modelPrice) {
        // A missing pricing maps to id -1 and non-mandatory.
        boolean isMandatory = universalFieldsHelper.getPricingSelectedPosition() != null && universalFieldsHelper.getPricingSelectedPosition().isMandatoryPrepay();
        paymentsArrivalHelper.generatePaymentButtons(universalFieldsHelper.getPricingSelectedPosition() == null ? -1L : universalFieldsHelper.getPricingSelectedPosition().getId(), isMandatory);
        // handleHotelPricings uses hotelFieldsHelper without a null check, so it is only called
        // when the helper exists.
        if (hotelFieldsHelper != null) {
            handleHotelPricings(modelPrice);
        }

        boolean isOvernight = universalFieldsHelper.getPricingSelectedPosition() != null && universalFieldsHelper.getPricingSelectedPosition().getIsOvernightPricing() == 1;
        universalFieldsHelper.setDisableBillToRoomVisibility(isOvernight);
    }

    /**
     * hideCheckoutAndRoomNumber gets true only in two cases. With no selection, it is true when
     * both an overnight and a non-overnight pricing are active. With a non-overnight selection, it
     * is true when any overnight pricing is active. An overnight selection always passes false.
     */
    public void handleHotelPricings(ModelPrice modelPrice) {
        if (modelPrice == null) {
            boolean isAnyNonOvernightActive = false;
            for (ModelPrice active : CompanyData.getPriceList()) {
                if (active.isActive() && active.getIsOvernightPricing() == 0) {
                    isAnyNonOvernightActive = true;
                    break;
                }
            }
            boolean isAnyOvernightActive = false;
            for (ModelPrice active : CompanyData.getPriceList()) {
                if (active.isActive() && active.getIsOvernightPricing() == 1) {
                    isAnyOvernightActive = true;
                    break;
                }
            }
            if (!isAnyOvernightActive) {
                hotelFieldsHelper.hideCheckoutAndRoomNumber(false);
            } else {
                hotelFieldsHelper.hideCheckoutAndRoomNumber(isAnyNonOvernightActive);
            }
        } else {
            if (modelPrice.getIsOvernightPricing() == 1) {
                hotelFieldsHelper.hideCheckoutAndRoomNumber(false);
                return;
            }
            boolean isAnyOvernightActive = false;
            for (ModelPrice active : CompanyData.getPriceList()) {
                if (active.isActive() && active.getIsOvernightPricing() == 1) {
                    isAnyOvernightActive = true;
                    break;
                }
            }
            hotelFieldsHelper.hideCheckoutAndRoomNumber(isAnyOvernightActive);
        }
    }


    /**
     * Returns true whenever no prepay is demanded: text-only prepayment, no pricing, or a
     * non-mandatory pricing. Otherwise it passes only when the amount up to the end of the window
     * is covered.
     */
    public boolean validateMandatoryPrepay() {
        if (prePaymentSendText) return true;
        ModelPrice selectedPrice = universalFieldsHelper.getPricingSelectedPosition();
        if (selectedPrice == null) return true;
        if (!selectedPrice.isMandatoryPrepay()) return true;
        CarData carDataSnapshot = dataToPayBeforeCheckin();
        long endOfDayTime;
        // Without a hotel checkout time, the prepay window ends one minute short of a full day
        // after check-in, counted in the location's time zone. For example, a check-in at 10:00
        // gives 09:59 the next day, and calendar days across a clock change still line up.
        if (carDataSnapshot.hotelCheckoutTimeUtcTimestamp <= 0) {
            Calendar targetCal = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
            Date checkIn = new Date(carDataSnapshot.dateInUtcTimestamp);
            targetCal.setTime(checkIn);
            targetCal.add(Calendar.MINUTE, -1);
            targetCal.add(Calendar.DAY_OF_MONTH, 1);
            endOfDayTime = targetCal.getTimeInMillis();
        } else {
            endOfDayTime = carDataSnapshot.hotelCheckoutTimeUtcTimestamp;
        }

        // From here on the code works on a copy. The overridden dates and the payments below go
        // onto the copy, not onto the object returned by dataToPayBeforeCheckin.
        carDataSnapshot = carDataSnapshot.copy();
        carDataSnapshot.dateOutUtcTimestamp = endOfDayTime;
        carDataSnapshot.dateOut = DateUtils.toLocationTimeMillis(endOfDayTime);

        // Payments collected in this dialog but not yet saved are counted, so the amount left
        // reflects them.
        if (carPaymentList != null) {
            for (ModelPaymentParameter payment : carPaymentList) {
                carDataSnapshot.addToPaymentList(payment);
            }
        }
        int parking = PricingCalculations.getAmountLeftParking(carDataSnapshot, carDataSnapshot.dateInUtcTimestamp, endOfDayTime);
        int services = PricingCalculations.getAmountLeftServices(carDataSnapshot, carDataSnapshot.dateInUtcTimestamp, endOfDayTime);
        int amountLeft = parking + services;
        Log.v("TAXES", "isMandatoryPaymentDone() amountLeft " + amountLeft);

        // A swiped amount is subtracted only when positive. For example, 5000 left with 3000
        // swiped gives 2000, which fails. Any result of zero or less passes.
        int diff = amountLeft;
        if (swipedAmount > 0) diff -= swipedAmount;
        return diff <= 0;
    }

    /**
     * Same calculation as validateMandatoryPrepay, but it returns false when no mandatory pricing
     * is selected.
     */
    private boolean isMandatoryPaymentDone() {
        ModelPrice selectedPrice = universalFieldsHelper.getPricingSelectedPosition();
        if (selectedPrice == null) return false;
        if (!selectedPrice.isMandatoryPrepay()) return false;
        CarData carDataSnapshot = dataToPayBeforeCheckin();
        long endOfDayTime;
        if (carDataSnapshot.hotelCheckoutTimeUtcTimestamp <= 0) {
            Calendar targetCal = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
            Date checkIn = new Date(carDataSnapshot.dateInUtcTimestamp);
            targetCal.setTime(checkIn);
            targetCal.add(Calendar.MINUTE, -1);
            targetCal.add(Calendar.DAY_OF_MONTH, 1);
            endOfDayTime = targetCal.getTimeInMillis();
        } else {
            endOfDayTime = carDataSnapshot.hotelCheckoutTimeUtcTimestamp;
        }

        carDataSnapshot = carDataSnapshot.copy();
        carDataSnapshot.dateOutUtcTimestamp = endOfDayTime;
        carDataSnapshot.dateOut = DateUtils.toLocationTimeMillis(endOfDayTime);

        if (carPaymentList != null) {
            for (ModelPaymentParameter payment : carPaymentList) {
                carDataSnapshot.addToPaymentList(payment);
            }
        }
        int parking = PricingCalculations.getAmountLeftParking(carDataSnapshot, carDataSnapshot.dateInUtcTimestamp, endOfDayTime);
        int services = PricingCalculations.getAmountLeftServices(carDataSnapshot, carDataSnapshot.dateInUtcTimestamp, endOfDayTime);
        int amountLeft = parking + services;
        Log.v("TAXES", "isMandatoryPaymentDone() amountLeft " + amountLeft);

        int diff = amountLeft;
        if (swipedAmount > 0) diff -= swipedAmount;
        return diff <= 0;
    }


    /**
     * Outstanding amount before discounts up to the end of the window, never below zero. Here
     * dateOut is not overridden and no copy is made. For example, a total of 8000 with payments of
     * 3000 and 2000 swiped returns 3000.
     */
    public int getValueForMandatory(boolean isCalculated) {
        CarData carDataSnapshot = dataToPayBeforeCheckin();
        long endOfDayTime;
        if (carDataSnapshot.hotelCheckoutTimeUtcTimestamp <= 0) {
            Calendar targetCal = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
            Date checkIn = new Date(carDataSnapshot.dateInUtcTimestamp);
            targetCal.setTime(checkIn);
            targetCal.add(Calendar.MINUTE, -1);
            targetCal.add(Calendar.DAY_OF_MONTH, 1);
            endOfDayTime = targetCal.getTimeInMillis();
        } else {
            endOfDayTime = carDataSnapshot.hotelCheckoutTimeUtcTimestamp;
        }

        int finalParkingAmount = PricingCalculations.getTotalAmountWODiscounts(carDataSnapshot, carDataSnapshot.dateInUtcTimestamp, endOfDayTime, isCalculated);

        if (carPaymentList != null && carPaymentList.size() != 0) {
            for (ModelPaymentParameter paymentParam : carPaymentList) {
                finalParkingAmount -= paymentParam.getAmount();
            }
            if (swipedAmount > 0) {
                finalParkingAmount -= swipedAmount;
            }

            if (finalParkingAmount <= 0) finalParkingAmount = 0;

            return finalParkingAmount;
        } else {
            // With no payments and nothing swiped, the full positive total is due.
            if(swipedAmount <= 0 && finalParkingAmount > 0) return finalParkingAmount;
            if (finalParkingAmount - swipedAmount <= 0) {
                return 0;
            } else {
                return finalParkingAmount - swipedAmount;
            }
        }
    }


    public boolean checkPlate() {
        // The plate is never demanded in virtual car mode.
        if (virtualCarMode == VirtualCarMode.ENABLED_ON) {
            return true;
        }
        boolean result;
        ArrivalOrderItem plateField = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.PLATE);
        // The plate blocks only when the company requires it, the field is configured and enabled,
        // and the value is empty.
        if (CompanyData.isPlateRequired() && plateField != null && plateField.isEnabled()
                && TextUtils.isEmpty(universalFieldsHelper.getCarPlateValue())) {


            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.addToBackStack(null);


            CustomDialogFragment dlg = new CustomDialogFragment(5, getString(R.string.required_field), String.format(getString(R.string.provide_value), getString(R.string.car_plate1)),
                    null);
            dlg.setRetainInstance(true);
            dlg.show(transaction, "checkAdditionalFields");

            result = false;
        } else {
            result = true;
        }

        return result;
    }

    public boolean checkCheckInDriver() {
        boolean result;
        ArrivalOrderItem driverField = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.CHECKIN_DRIVER);
        if (driverField != null && driverField.isEnabled()) {
            result = true;
            if (CompanyData.isCheckInDriverRequired()) {

                List<?> driverList = virtualCarMode == VirtualCarMode.ENABLED_ON ?
                        CompanyData.getActiveEmployeesForBellmanAsCustomList() :
                        CompanyData.getActiveEmployeesAsCustomList();
                // With one driver or none, there is nothing to choose, so the field cannot block
                // saving.
                if (driverList.size() <= 1) {
                    // at most one driver to choose from
                    result = true;
                } else {
                    // && binds tighter than ||, so !wasCheckInDriverChanged only qualifies the
                    // spot-changed condition. An empty value or a placeholder value always
                    // qualifies.
                    if (TextUtils.isEmpty(universalFieldsHelper.getCheckInDriverFieldValue())
                            || universalFieldsHelper.getCheckInDriverFieldValue().equals(getString(R.string.select_driver))
                            || universalFieldsHelper.getCheckInDriverFieldValue()
                            .equals(getString(R.string.select_bellman))
                            || (!universalFieldsHelper.getSpotValue().isEmpty()
                            && carData != null
                            && !universalFieldsHelper.getSpotValue().equals(carData.getSpot()))
                            && !wasCheckInDriverChanged
                    ) {
                        // ask the user to pick the check-in driver
                        if ((startType == 0 || startType == 1) && CompanyData.isCheckInDriverOnArrival()
                                || type == RECHECK && CompanyData.isCheckInDriverOnRecheck()) {
                            // The picker opens only for start types 0 or 1 with the arrival flag,
                            // or for a recheck with the recheck flag. Otherwise validation passes
                            // even though no driver is chosen.
                            universalFieldsHelper.onCheckInDriverClickListener.onClick(null);
                            return false;
                        }
                    }
                }
            }
            // Rejects a driver change on a non-new entry when the driver field is not editable and
            // the chosen employee differs from the car's. An empId of -1 means none was picked.
            if (type != 0
                    && universalFieldsHelper.isSpotVisible()
                    && !universalFieldsHelper.isCheckInDriverEnabled()
                    && carData != null
                    && carData.employeeId != null
                    && empId != -1
                    && wasCheckInDriverChanged
                    && carData.employeeId.longValue() != empId) {
                String err;
                if (virtualCarMode == VirtualCarMode.ENABLED_ON) {
                    err = getString(R.string.check_in_bellman_changed_error);
                } else {
                    err = getString(R.string.check_in_driver_changed_error);
                }
                CustomDialogFragment dlg = new CustomDialogFragment(5, getString(R.string.required_field), err);
                dlg.show(getFragmentManager(), "CustomDialogFragment");
                result = false;
            }
        } else {
            result = true;
        }

        return result;
    }

    public boolean validateBagCheckLastNameField() {
        // Applies only in virtual car mode. A null last name passes, and only a blank one fails.
        if (virtualCarMode == VirtualCarMode.ENABLED_ON
                && universalFieldsHelper.getLastNameFieldValue() != null
                && universalFieldsHelper.getLastNameFieldValue().trim().isEmpty()) {
            new CustomDialogFragment(
                    5,
                    getString(R.string.required_field),
                    getString(R.string.arrival_no_last_name_hotel)).show(getFragmentManager(), "CustomDialogFragment");
            return false;
        }
        return true;
    }

    public boolean validatePendingBagsFields() {
        if (pendingBags != null) {
            // The count is the visible bags in the form minus the visible bags already on the car,
            // so only newly added bags count. For example, 5 in the form with 3 on the car is 2;
            // with 3 pending this fails. More than the pending count passes.
            int bags = 0;
            for (ModelBaggage baggage : baggageList) {
                if (baggage.isVisible()) {
                    bags++;
                }
            }
            if (carData != null) {
                for (ModelBaggage bag : carData.getBaggage()) {
                    if (bag.isVisible()) {
                        bags--;
                    }
                }
            }
            CustomDialogFragment fragment = null;

            if (bags < pendingBags.getBagsCount()) {
                fragment = new CustomDialogFragment(
                        5,
                        getString(R.string.action_required),
                        getString(R.string.pending_bags_count_incorrect,
                                pendingBags.getBagsCount(),
                                bags)
                );
            }

            if (fragment != null) {
                fragment.show(getFragmentManager(), "CustomDialogFragment");
                return false;
            }
        }

        return true;
    }

    public boolean validateAirportFields() {
        // Reads the airline from the additional field whose id matches the AIRLINE order item.
        Map<Long, String> values = additionalFieldsFieldsHelper.getAdditionalFieldsValues();
        ArrivalOrderItem airline = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.AIRLINE);
        String airlineName = null;
        if (airline != null && airline.getAdditionalFieldId() != null) {
            for (Map.Entry<Long, String> entry : values.entrySet()) {
                if (entry.getKey().equals(airline.getAdditionalFieldId())) {
                    airlineName = entry.getValue();
                }
            }
        }
        // The "Private Plane" airline, compared ignoring case, switches to tail-number rules
        // instead of airline and flight-number rules.
        boolean isPrivatePlane = airlineName != null && airlineName.compareToIgnoreCase("Private Plane") == 0;

        CustomDialogFragment fragment = null;

        if (isPrivatePlane) {
            // Only the first failing check produces a dialog. A tail number must be either a
            // letter, a space, then letters and digits (as in "N 12345"), or up to 19 letters and
            // digits plus up to two letters (as in "N12345"). matches() already requires the whole
            // string, so the ungrouped ^ and $ change nothing.
            if (airportFieldsHelper.getTailNumberFieldValue().isEmpty() && airportFieldsHelper.isTailNumberEnabled()) {
                fragment = new CustomDialogFragment(
                        5,
                        getString(R.string.required_field),
                        getString(R.string.airport_tail_number_required)
                );
            } else if (!airportFieldsHelper.getTailNumberFieldValue().isEmpty()
                    && airportFieldsHelper.isTailNumberEnabled()
                    && !airportFieldsHelper.getTailNumberFieldValue()
                    .matches("^[a-zA-Z]{1}[\\s][a-zA-Z0-9]{0,19}[a-zA-Z]{0,2}|[a-zA-Z0-9]{0,19}[a-zA-Z]{0,2}$")) {
                fragment = new CustomDialogFragment(
                        5,
                        getString(R.string.required_field),
                        getString(R.string.airport_tail_number_wrong_format)
                );

            } else if (airportFieldsHelper.getReturnDateFieldValue().isEmpty() && airportFieldsHelper.isReturnDateEnabled()) {
                fragment = new CustomDialogFragment(
                        5,
                        getString(R.string.required_field),
                        getString(R.string.airport_return_date_required)
                );
            }
        } else {
            // Airline rules apply only once an airline or a flight number is entered.
            if ((airlineName != null && !airlineName.isEmpty()) || !airportFieldsHelper.getFlightNumberFieldValue().isEmpty()) {
                if (airlineName == null || airlineName.isEmpty()) {
                    // Checks run in order: airline present, airline known, flight number format,
                    // return date. Only the first failure is shown.
                    fragment = new CustomDialogFragment(
                            5,
                            getString(R.string.required_field),
                            getString(R.string.airport_airline_required)
                    );
                } else if (!airportFieldsHelper.isAirlineAvailable(airlineName)) {
                    fragment = new CustomDialogFragment(
                            5,
                            getString(R.string.required_field),
                            getString(R.string.airport_airline_not_found)
                    );
                } else if (!airportFieldsHelper.getFlightNumberFieldValue().isEmpty()
                        && airportFieldsHelper.isFlightNumberEnabled()
                        && !airportFieldsHelper.getFlightNumberFieldValue().matches("^[a-zA-Z0-9]{2} [0-9]{1,6}$")
                        && !airportFieldsHelper.getFlightNumberFieldValue().matches("^[a-zA-Z0-9]{2}$")) {
                    // A flight number is two letters or digits, optionally followed by a space and
                    // 1 to 6 digits, as in "AB" or "AB 1234".
                    fragment = new CustomDialogFragment(
                            5,
                            getString(R.string.required_field),
                            getString(R.string.airport_flight_number_wrong_format)
                    );
                } else if (airportFieldsHelper.getReturnDateFieldValue().isEmpty() && airportFieldsHelper.isReturnDateEnabled()) {
                    fragment = new CustomDialogFragment(
                            5,
                            getString(R.string.required_field),
                            getString(R.string.airport_return_date_required)
                    );
                }
            } else {
                // With neither airline nor flight number, a return date is demanded only if a
                // return time was entered.
                if (!airportFieldsHelper.getReturnTimeFieldValue().isEmpty() && airportFieldsHelper.isReturnTimeEnabled()) {
                    if (airportFieldsHelper.getReturnDateFieldValue().isEmpty() && airportFieldsHelper.isReturnDateEnabled()) {
                        fragment = new CustomDialogFragment(
                                5,
                                getString(R.string.required_field),
                                getString(R.string.airport_return_date_required)
                        );
                    }
                }
            }
        }

        if (fragment != null) {
            fragment.show(getFragmentManager(), "CustomDialogFragment");
            return false;
        }

        return true;
    }

    /**
     * Set Doorman Register ticket number
     */
    public void setDoormanTicket(String hotelTicketNumber) {
        // The ticket number is dropped when the hotel fields are not shown.
        if (hotelFieldsHelper != null) {
            hotelFieldsHelper.setHotelTicketNumber(hotelTicketNumber);
            setNextFocus(ArrivalOrderViewItemType.HOTEL_TICKET_NUMBER);
        }
    }

    public void setSendSMSInvisible(boolean disable) {
        // The flag is stored even when the helper does not exist yet.
        setSendSMSInvisible = disable;
        if (universalFieldsHelper != null) {
            universalFieldsHelper.setCheckInVisibility(
                    disable
                            ? View.GONE
                            : View.VISIBLE
            );
        }
    }

    private void connectToSwiper() {
        // Initialised once. The third argument is true when a cashier is available (null counts as
        // false) or the area is key controlled.
        if (!CardSwiper.isInitiated()) {
            CardSwiper.init(CardSwiperType.getTypeByTypeName(SharedPreferencesUtils
                            .readSwiperTypeEnabled(getActivity())),
                    getActivity(), CompanyData.getCashierAvailable() != null && CompanyData.getCashierAvailable() || CompanyData.isAreaKeyControlled());
        }

        // Skips connect while a connection attempt is already under way.
        if (!CardSwiper.isConnecting()) {
            CardSwiper.connect();
        }
    }

    public String getKeyTag() {
        return keyTag;
    }

    public void setKeyTag(String keyTag) {
        this.keyTag = keyTag;
    }

    public String getTezCard() {
        return tezCard;
    }

    public void setTezCard(String tezCard) {
        this.tezCard = tezCard;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }


    private void cancelSwiper() {
        Log.v("Swiper", "cancelSwiper start");
        if (CardSwiper.isConnected() || CardSwiper.isConnecting()) {
            // The callback is cleared even when the connection is kept, so this dialog stops
            // receiving swiper events either way.
            CardSwiper.setCallback(null);
            // && binds tighter than ||, so other swiper types always disconnect, while BTMAG and
            // AC_BT disconnect only when no cashier is available (null counts as none) and the
            // area is not key-controlled.
            if ((CardSwiper.getSwiperType() != CardSwiperType.BTMAG &&
                    CardSwiper.getSwiperType() != CardSwiperType.AC_BT)
                    || (CompanyData.getCashierAvailable() == null || !CompanyData.getCashierAvailable())
                    && !CompanyData.isAreaKeyControlled()) {
                CardSwiper.disconnect();
            }
        }
        Log.v("Swiper", "cancelSwiper stop");
    }

    public void setSignatureFilePath(String filePath) {
        signatureFilePath = filePath;
    }

    public void setPhotoFilePath(String filePath) {
        this.photoFilePath = filePath;
    }

    /**
     * Opens baggage activity
     */
    public void openBaggageActivity(final ModelBaggage currentBaggage, boolean newBaggage) {
        Intent intent;
        if (newBaggage) {
            // For new baggage, currentBaggage is ignored; otherwise it is the entry opened for
            // editing.
            intent = BaggageActivity.newInstance(getActivity(), baggageList, true);
        } else {
            intent = BaggageActivity.newInstance(getActivity(), baggageList, currentBaggage);
        }

        // Request code 78 marks the baggage result and must stay distinct from 80, used for the
        // reservation picker.
        startActivityForResult(intent, 78);
    }

    private boolean isReservationsAvailable() {
        // Only checked while no reservation is applied and Bluetooth reservations are enabled;
        // otherwise this returns false at once.
        if ((reservationId == null || reservationId.isEmpty()) && universalFieldsHelper.isBtReservationEnabled()) {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity());
            final ArrayList<ModelReservation> reservations = databaseHelper.getReservations(universalFieldsHelper.getPhoneString());
            if (!reservations.isEmpty()) {
                CustomDialogFragment customDialogFragment = new CustomDialogFragment(
                        3,
                        getString(R.string.reservation),
                        getString(R.string.reservation_phone_used),
                        getString(R.string.yes),
                        getString(R.string.no),
                        new CustomDialogFragment.CustomDialogFragmentCallback() {
                            @Override
                            public void onYesClicked() {
                                SpeedCheckManager.Companion.getInstance().setSearchByPhoneResultPassed(false);
                                // A single match is applied directly; two or more open the picker,
                                // which returns with request code 80.
                                if (reservations.size() == 1) {
                                    applyReservation(reservations.get(0));
                                } else {
                                    final Intent intent = ReservationActivity.getIntent(getActivity(), reservations, currentReservation);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startActivityForResult(intent, 80);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onNoClicked() {
                                // Every answer except yes continues with validatePhone(false), so
                                // declining never blocks the arrival.
                                validatePhone(false);
                            }

                            @Override
                            public void onClose() {
                                validatePhone(false);
                            }

                            @Override
                            public void on3rdClicked() {
                                validatePhone(false);
                            }
                        },
                        0);
                // Not cancelable, so the flow only continues through one of the callbacks below.
                customDialogFragment.setCancelable(false);
                customDialogFragment.show(getActivity().getSupportFragmentManager(), "TagReservationRequest$NewArrivalDialogFragment");
                // True means the prompt is showing and phone validation continues from its
                // callbacks, so the caller must not go on validating.
                return true;
            }
        }
        return false;
    }

    private void getSpeedCheckSearchByPhoneResults(String phone) {
        // With SpeedCheck disabled, nothing is cleared and no search is sent.
        if (!CompanyData.isSpeedCheckEnabled()) {
            return;
        }

        // "-2" keeps every field; "-100" clears name and email but keeps the plate, make and
        // color.
        if (speedCheckId != null && !speedCheckId.equals("-2")) {
            universalFieldsHelper.setFirstNameFieldValue("");
            universalFieldsHelper.setLastNameFieldValue("");
            email = null;
            if (!speedCheckId.equals("-100")) {
                universalFieldsHelper.setCarPlateValue("");
                List<Pair<ArrivalOrderItem, String>> values = new ArrayList<>();
                ArrivalOrderItem item = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.MAKE);
                if (item != null) {
                    // The placeholder wraps the item's name, e.g. "-- " + name + " --".
                    String text = "-- " + item.getNameFromEnum(getContext()) + " --";
                    values.add(new Pair<>(item, text));
                }
                item = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.COLOR);
                if (item != null) {
                    String text = "-- " + item.getNameFromEnum(getContext()) + " --";
                    values.add(new Pair<>(item, text));
                }
                // Skipped when neither a MAKE nor a COLOR item is configured.
                if (!values.isEmpty()) {
                    additionalFieldsFieldsHelper.updateAdditionalFieldsValues(values);
                }
            }
        }
        // Reset before the new search so the previous result's id and damages don't carry over to
        // this phone.
        speedCheckId = null;
        clearSpeedCheckDamages();

        // Sent even when speedCheckId was already null.
        SpeedCheckManager.Companion.getInstance().searchByPhone(phone, true);
    }

    @Override
    public void onAddCarDamageServerError(int requestCode) {
    }

    @Override
    public void onGetCarDamagePreExecute() {
    }

    @Override
    public void keyboardNumpadDeleteCharLongPress() {
    }

    @Override
    public void onAddCarDamagePreExecute() {

    }

    @Override
    public void keyboardNumpadOK() {
    }


    @Override
    public void onGetCarDamageServerError(int requestCode) {
    }

    @Override
    public void onCountryCodeClose() {
    }

    @Override
    public void onCountryCodeFailure() {
    }

    @Override
    public void onHotelReminderDialogClose(HotelReminderDialogFragment.CAR_ACTION_TYPE type, CarData carData) {
    }

}

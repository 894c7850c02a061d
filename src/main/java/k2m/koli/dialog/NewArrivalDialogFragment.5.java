package k2m.koli.dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import java.util.ArrayList;
import java.util.HashMap;
import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.KeyboardNumpad;
import k2m.koli.KeyboardQwerty;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.components.AdditionalFieldsFieldsHelper;
import k2m.koli.components.AdditionalServicesFieldsHelper;
import k2m.koli.components.AirportFieldsHelper;
import k2m.koli.components.HotelFieldsHelper;
import k2m.koli.components.UniversalFieldsHelper;
import k2m.koli.model.CustomList;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelKeyChain;
import k2m.koli.model.ModelOfflinePhoto;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.ModelReservation;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.model.enums.VirtualCarMode;
import k2m.koli.task.AddCarDamage;
import k2m.koli.task.CarRepark;
import k2m.koli.task.GetCarDamage;
import k2m.koli.utils.Config;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.Utils;
import k2m.koli.utils.events.SendTezTicketViolationEmailEvent;
import org.greenrobot.eventbus.EventBus;

import pl.selvario.model.ModelNfcCar;
import pl.selvario.speedcheck.model.ModelCarDamage;

/**
 * Dialog that builds the new-arrival form from several field helpers, all of which add their views
 * to one container. The static fields below are shared by every instance and survive this dialog
 * being closed. Code that reads them must expect values left over from an earlier arrival.
 */
public class NewArrivalDialogFragment extends DialogFragment implements CountryCodeDialogFragment.CountryCodeCallback,
        KeyboardQwerty.KeyboardQwertyCallback, KeyboardNumpad.KeyboardNumpadCallback,
        CarRepark.CarReparkCallback, AddCarDamage.AddCarDamageCallback, GetCarDamage.GetCarDamageCallback,
        MissingVipStickerInfoDialog.MissingVipStickerInfoDialogCallback, UniversalFieldsHelper.PhoneValidCallback,
        HotelReminderDialogFragment.HotelReminderDialogCallback, UniversalFieldsHelper.PricingSelectedCallback,
        UniversalFieldsHelper.PlateSearchCallback {

    private View view;
    public static CarData carData;
    public static View focusEditText;
    private String signatureFilePath;
    private String photoFilePath;
    private boolean roomNotVerified;

    private AdditionalFieldsFieldsHelper additionalFieldsFieldsHelper;
    private LinearLayout llContainer;
    private UniversalFieldsHelper universalFieldsHelper;
    private ScrollView scrollView;
    private AirportFieldsHelper airportFieldsHelper;
    private boolean openBaggageActivity = false;
    private Button btDone;
    /**
     * Read by the close button. Any entry whose payment definition is a money payment blocks
     * closing during a normal check-in.
     */
    public static ArrayList<ModelPaymentParameter> carPaymentList = new ArrayList<>();
    public static int swipedAmount = 0;
    /**
     * Android GUIDs of payment photos taken in this dialog. On close, each one is dropped from the
     * offline photo queue and deleted from disk.
     */
    private static ArrayList<Long> paymentPhotosAdded = new ArrayList<>();
    private AdditionalServicesFieldsHelper additionalServicesFieldsHelper;
    public ArrayList<ModelBaggage> baggageList = new ArrayList<>();
    private boolean isNameChanged = false;
    private boolean backFromUpdatingVip = false;
    private boolean checkInFromKeyChain = false;
    private boolean setSendSMSInvisible = false;
    private boolean isAddingBaggageEnabled = false;
    private ImageView btVirtualCarOn;
    private ImageView btVirtualCarOff;
    public VirtualCarMode virtualCarMode = null;
    private boolean wasCheckInDriverChanged = false;

    HotelFieldsHelper hotelFieldsHelper;
    private String previousLastName;
    private String reservationId;
    private ModelReservation currentReservation = null;
    private String speedCheckId;

    private String pin;
    private Boolean isNameTemporary;
    private ModelNfcCar nfcCar;
    private ModelNfcCar nfcCarServer;
    private String tezCard;
    private long vipCardNumber = 0L;
    private String keyTag;
    private boolean reparkCheck;
    private String carID;
    private String email;
    private ModelKeyChain keyChain;
    private String customerPhone;
    private boolean setFirstFocus = false;

    private static KeyboardNumpad keyboardNumpad;
    /**
     * Returning "" rejects the inserted text and returning null keeps it as typed. The check is a
     * substring test on the whole inserted text, so a single blocked character is dropped. A
     * pasted run that appears verbatim inside the block set is dropped as well.
     */
    private InputFilter filter = (source, start, end, dest, dstart, dend) -> {
        if (source != null && blockCharacterSet.contains(("" + source))) {
            return "";
        }
        return null;
    };

    private View keyboardQwerty = null;
    private View keyboardNumeric = null;

    /**
     * When MODE is 2, a freshly created dialog shows the TEZ code field instead of the phone
     * container.
     */
    public static int MODE = 1;
    private boolean fastCheckIn = false;
    private boolean fastCheckInCompleted = false;
    private boolean dontPrint = false;
    private boolean checkInFromSticker = false;
    private boolean vipChanged = false;


    public int type = 0;
    public int startType = 0;

    private ArrayList<pl.selvario.model.ModelCarDamage> listDamages = new ArrayList<>();
    private ArrayList<ModelCarDamage> speedCheckDamages = null;
    private ArrayList<pl.selvario.model.ModelCarDamage> listDamagesHistory = new ArrayList<>();
    private boolean noDamagesChecked;
    private boolean isDamagesConfirmed = false;

    /**
     * -1 marks "not set". A restored nfcTag reads as 0 when the key is absent, and the check below
     * uses > 0, so both cases are treated as no tag.
     */
    private long empId = -1;

    private long vipId;
    private long nfcTag = -1;
    private boolean addToProfile = false;
    private static boolean sendTezTicketViolationEmail = false;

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
}

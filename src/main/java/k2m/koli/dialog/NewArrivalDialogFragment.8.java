package k2m.koli.dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import java.util.ArrayList;
import k2m.koli.KeyboardNumpad;
import k2m.koli.KeyboardQwerty;
import k2m.koli.components.AdditionalFieldsFieldsHelper;
import k2m.koli.components.AdditionalServicesFieldsHelper;
import k2m.koli.components.AirportFieldsHelper;
import k2m.koli.components.HotelFieldsHelper;
import k2m.koli.components.UniversalFieldsHelper;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelKeyChain;
import k2m.koli.model.ModelReservation;
import k2m.koli.model.enums.VirtualCarMode;
import k2m.koli.task.AddCarDamage;
import k2m.koli.task.CarRepark;
import k2m.koli.task.GetCarDamage;

import pl.selvario.model.ModelNfcCar;
import pl.selvario.speedcheck.model.ModelCarDamage;

/**
 * Check-in dialog that collects ticket, guest, car, damage, baggage and hotel data, and implements
 * the callbacks of the keyboards, car tasks and field helpers it uses.
 */
public class NewArrivalDialogFragment extends DialogFragment implements CountryCodeDialogFragment.CountryCodeCallback,
        KeyboardQwerty.KeyboardQwertyCallback, KeyboardNumpad.KeyboardNumpadCallback, CarRepark.CarReparkCallback,
        AddCarDamage.AddCarDamageCallback, GetCarDamage.GetCarDamageCallback,MissingVipStickerInfoDialog.MissingVipStickerInfoDialogCallback,
        UniversalFieldsHelper.PhoneValidCallback, HotelReminderDialogFragment.HotelReminderDialogCallback, UniversalFieldsHelper.PricingSelectedCallback,
        UniversalFieldsHelper.PlateSearchCallback {

    public ArrayList<ModelBaggage> baggageList = new ArrayList<>();

    private boolean isNameChanged = false;
    private long vipId;

    private boolean backFromUpdatingVip = false;
    private boolean checkInFromKeyChain = false;
    private boolean setSendSMSInvisible = false;
    private boolean isAddingBaggageEnabled = false;
    public VirtualCarMode virtualCarMode = null;
    private boolean wasCheckInDriverChanged = false;
    private ModelReservation currentReservation = null;
    private boolean fastCheckIn = false;
    private boolean fastCheckInCompleted = false;
    private boolean dontPrint = false;
    private boolean checkInFromSticker = false;
    private boolean vipChanged = false;
    public int type = 0;
    public int startType = 0;
    private Boolean isNameTemporary;
    private String email;

    private UniversalFieldsHelper universalFieldsHelper;
    private AdditionalFieldsFieldsHelper additionalFieldsFieldsHelper;
    private AdditionalServicesFieldsHelper additionalServicesFieldsHelper;
    private AirportFieldsHelper airportFieldsHelper;
    private ArrayList<pl.selvario.model.ModelCarDamage> listDamages = new ArrayList<>();
    private ArrayList<ModelCarDamage> speedCheckDamages = null;
    private ArrayList<pl.selvario.model.ModelCarDamage> listDamagesHistory = new ArrayList<>();
    /**
     * Starts at -1, as do nfcTag and androidGUID, until a real value is assigned; the -1 is saved
     * and restored like any other value.
     */
    private long empId = -1;
    private long vipCardNumber = 0;
    private String speedCheckId;
    private long nfcTag = -1;
    private ModelNfcCar nfcCar;
    private String photoFilePath;
    private String signatureFilePath;
    private String previousLastName;

    private ModelNfcCar nfcCarServer;

    private boolean addToProfile = false;
    public long androidGUID = -1;
    private boolean isDamagesConfirmed = false;
    private boolean noDamagesChecked;
    private ModelKeyChain keyChain;
    private boolean roomNotVerified;
    HotelFieldsHelper hotelFieldsHelper;

    private String reservationId;
    private String pin;
    private String carID;

    /**
     * Static, so these are shared by every instance and outlive a recreated fragment; they are not
     * stored in the Bundle.
     */
    public static Object focusTag;
    public static View focusEditText;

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

}

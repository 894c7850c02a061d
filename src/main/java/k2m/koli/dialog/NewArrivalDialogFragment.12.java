package k2m.koli.dialog;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import java.util.ArrayList;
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
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.ModelReservation;
import k2m.koli.model.ModelVTicket;
import k2m.koli.task.AddCarDamage;
import k2m.koli.task.CarRepark;
import k2m.koli.task.GetCarDamage;
import k2m.koli.utils.DatabaseHelper;

import pl.selvario.model.ModelNfcCar;
import pl.selvario.model.ModelVip;
import pl.selvario.model.ModelVipCarValue;
import pl.selvario.speedcheck.model.ModelCarDamage;

public class NewArrivalDialogFragment extends DialogFragment implements CountryCodeDialogFragment.CountryCodeCallback, KeyboardQwerty.KeyboardQwertyCallback, KeyboardNumpad.KeyboardNumpadCallback, CarRepark.CarReparkCallback, AddCarDamage.AddCarDamageCallback, GetCarDamage.GetCarDamageCallback, MissingVipStickerInfoDialog.MissingVipStickerInfoDialogCallback, UniversalFieldsHelper.PhoneValidCallback, HotelReminderDialogFragment.HotelReminderDialogCallback, UniversalFieldsHelper.PricingSelectedCallback, UniversalFieldsHelper.PlateSearchCallback {
    /**
     * Static, so it is shared by every instance. fillCarData does nothing while it is null.
     */
    public static CarData carData;
    public static final String TAG = NewArrivalDialogFragment.class.getSimpleName();
    private String email;
    private String reservationId;
    private String status;
    private UniversalFieldsHelper universalFieldsHelper;

    HotelFieldsHelper hotelFieldsHelper;
    private AirportFieldsHelper airportFieldsHelper;
    private AdditionalFieldsFieldsHelper additionalFieldsFieldsHelper;
    private AdditionalServicesFieldsHelper additionalServicesFieldsHelper;
    public ArrayList<ModelBaggage> baggageList = new ArrayList<>();
    private ModelReservation currentReservation = null;
    public int type = 0;
    private Boolean isNameTemporary;
    private ArrayList<pl.selvario.model.ModelCarDamage> listDamages = new ArrayList<>();
    private ArrayList<pl.selvario.model.ModelCarDamage> listDamagesHistory = new ArrayList<>();
    /**
     * 0 means no VIP card.
     */
    private long vipCardNumber = 0;
    /**
     * -1 means no tag has been read.
     */
    private long nfcTag = -1;
    private ModelNfcCar nfcCar;
    private ModelNfcCar nfcCarServer;
    private boolean addToProfile = false;
    private boolean isDamagesConfirmed = false;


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
            universalFieldsHelper.setCheckInDriverFieldValue(CompanyData.getEmployeeById(carData.employeeId) != null ? CompanyData.getEmployeeById(carData.employeeId).name : null);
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
}

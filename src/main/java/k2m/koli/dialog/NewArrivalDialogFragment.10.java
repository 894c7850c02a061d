package k2m.koli.dialog;
import android.util.Pair;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.KeyboardNumpad;
import k2m.koli.KeyboardQwerty;
import k2m.koli.R;
import k2m.koli.components.AdditionalFieldsFieldsHelper;
import k2m.koli.components.AirportFieldsHelper;
import k2m.koli.components.HotelFieldsHelper;
import k2m.koli.components.UniversalFieldsHelper;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.ModelCarDamageDB;
import k2m.koli.model.ModelKeyChain;
import k2m.koli.model.ModelReservation;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.model.enums.ReservationType;
import k2m.koli.task.AddCarDamage;
import k2m.koli.task.CarRepark;
import k2m.koli.task.GetCarDamage;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.SpeedCheckManager;

import pl.selvario.model.ModelNfcCar;
import pl.selvario.model.ModelVipData;
import pl.selvario.speedcheck.model.ModelCar;
import pl.selvario.speedcheck.model.ModelCarDamage;
import pl.selvario.speedcheck.model.ModelCarPhone;
import pl.selvario.speedcheck.model.ModelPhone;
import pl.selvario.speedcheck.model.ModelPhoneCar;

public class NewArrivalDialogFragment extends DialogFragment implements CountryCodeDialogFragment.CountryCodeCallback,
        KeyboardQwerty.KeyboardQwertyCallback, KeyboardNumpad.KeyboardNumpadCallback,
        CarRepark.CarReparkCallback, AddCarDamage.AddCarDamageCallback, GetCarDamage.GetCarDamageCallback,
        MissingVipStickerInfoDialog.MissingVipStickerInfoDialogCallback, UniversalFieldsHelper.PhoneValidCallback,
        HotelReminderDialogFragment.HotelReminderDialogCallback, UniversalFieldsHelper.PricingSelectedCallback,
        UniversalFieldsHelper.PlateSearchCallback {

    /**
     * Static and shared by every instance of this dialog; it may be null, which
     * clearSpeedCheckDamages checks for.
     */
    public static CarData carData;


    private ModelReservation currentReservation = null;
    /**
     * Static, so this list outlives a single dialog instance; Speed Check damages are removed from
     * it together with listDamages.
     */
    private static ArrayList<pl.selvario.model.ModelCarDamage> helpListDamages = new ArrayList<>();
    private ArrayList<pl.selvario.model.ModelCarDamage> listDamages = new ArrayList<>();
    private ArrayList<ModelCarDamage> speedCheckDamages = null;

    private String reservationId;
    private String speedCheckId;
    private String email;
    private long vipId;

    private UniversalFieldsHelper universalFieldsHelper;
    HotelFieldsHelper hotelFieldsHelper;
    private AirportFieldsHelper airportFieldsHelper;
    private AdditionalFieldsFieldsHelper additionalFieldsFieldsHelper;

    /**
     * Zero means no VIP card, and nfcTag -1 means no key chain tag.
     */
    private long vipCardNumber = 0;
    private String status;
    private long nfcTag = -1;
    private ModelNfcCar nfcCarServer;

    private boolean isDamagesConfirmed = false;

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
}

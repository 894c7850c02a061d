package k2m.koli.dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.KeyboardNumpad;
import k2m.koli.KeyboardQwerty;
import k2m.koli.PhoneCarActivity;
import k2m.koli.R;
import k2m.koli.components.AdditionalFieldsFieldsHelper;
import k2m.koli.components.AirportFieldsHelper;
import k2m.koli.components.HotelFieldsHelper;
import k2m.koli.components.PaymentsArrivalHelper;
import k2m.koli.components.UniversalFieldsHelper;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.model.enums.VirtualCarMode;
import k2m.koli.task.AddCarDamage;
import k2m.koli.task.CarRepark;
import k2m.koli.task.GetCarDamage;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.PricingCalculations;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.SpeedCheckManager;
import k2m.koli.utils.cardswiper.CardSwiper;
import k2m.koli.utils.cardswiper.CardSwiperType;
import pl.selvario.model.ModelPendingBags;
import pl.selvario.speedcheck.model.ModelCarDamage;

public class NewArrivalDialogFragment extends DialogFragment implements
        CountryCodeDialogFragment.CountryCodeCallback, KeyboardQwerty.KeyboardQwertyCallback,
        KeyboardNumpad.KeyboardNumpadCallback, CarRepark.CarReparkCallback, AddCarDamage.AddCarDamageCallback,
        GetCarDamage.GetCarDamageCallback, MissingVipStickerInfoDialog.MissingVipStickerInfoDialogCallback,
        UniversalFieldsHelper.PhoneValidCallback, HotelReminderDialogFragment.HotelReminderDialogCallback,
        UniversalFieldsHelper.PricingSelectedCallback, UniversalFieldsHelper.PlateSearchCallback {
    /**
     * Compared against type to detect a recheck.
     */
    public static final int RECHECK = 2;

    /**
     * Static fields are shared by every instance and outlive this fragment, so stale values remain
     * until they are overwritten.
     */
    public static CarData carData;
    public ArrayList<ModelBaggage> baggageList = new ArrayList<>();
    public static ModelPendingBags pendingBags;
    private AdditionalFieldsFieldsHelper additionalFieldsFieldsHelper;
    private AirportFieldsHelper airportFieldsHelper;
    HotelFieldsHelper hotelFieldsHelper;
    private PaymentsArrivalHelper paymentsArrivalHelper;
    private UniversalFieldsHelper universalFieldsHelper;
    private boolean prePaymentSendText = false;
    private boolean setSendSMSInvisible = false;
    public VirtualCarMode virtualCarMode = null;
    private boolean wasCheckInDriverChanged = false;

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

    private SpeedCheckDamagesDialogFragment speedCheckDamagesDialog;
    /**
     * null means the damages have not been loaded.
     */
    private ArrayList<ModelCarDamage> speedCheckDamages = null;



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
     * Static, so swiped totals and pending payments carry over between dialogs until reset.
     */
    public static int swipedAmount = 0;
    public static ArrayList<ModelPaymentParameter> carPaymentList = new ArrayList<>();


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
                            && !carData.getSpot().equals(universalFieldsHelper.getSpotValue()))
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

    public int type = 0;
    public int startType = 0;
    /**
     * -1 means no check-in employee was picked in this dialog.
     */
    private long empId = -1;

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
}

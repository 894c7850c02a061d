package k2m.koli.dialog;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.List;
import k2m.koli.BillToRoomOperaActivity;
import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.KeyboardNumpad;
import k2m.koli.KeyboardQwerty;
import k2m.koli.MainScreenActivity;
import k2m.koli.MarkAsPaidActivity;
import k2m.koli.ValidatePINActivity;
import k2m.koli.components.AdditionalFieldsFieldsHelper;
import k2m.koli.components.AdditionalServicesFieldsHelper;
import k2m.koli.components.HotelFieldsHelper;
import k2m.koli.components.PaymentsArrivalHelper;
import k2m.koli.components.UniversalFieldsHelper;
import k2m.koli.model.CustomList;
import k2m.koli.model.ModelDictionaryItem;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.model.enums.VirtualCarMode;
import k2m.koli.task.AddCarDamage;
import k2m.koli.task.CarRepark;
import k2m.koli.task.GetCarDamage;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.SpeedCheckManager;

public class NewArrivalDialogFragment extends DialogFragment implements
        CountryCodeDialogFragment.CountryCodeCallback, KeyboardQwerty.KeyboardQwertyCallback, 
        KeyboardNumpad.KeyboardNumpadCallback, CarRepark.CarReparkCallback, AddCarDamage.AddCarDamageCallback,
        GetCarDamage.GetCarDamageCallback, MissingVipStickerInfoDialog.MissingVipStickerInfoDialogCallback,
        UniversalFieldsHelper.PhoneValidCallback, HotelReminderDialogFragment.HotelReminderDialogCallback,
        UniversalFieldsHelper.PricingSelectedCallback, UniversalFieldsHelper.PlateSearchCallback {

    public static final String TAG = NewArrivalDialogFragment.class.getSimpleName();

    public static CarData carData;
    public static ArrayList<ModelPaymentParameter> carPaymentList = new ArrayList<ModelPaymentParameter>();
    public static View focusEditText;
    private static ArrayList<pl.selvario.model.ModelCarDamage> helpListDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
    private static ModelPayment payment;

    private static CustomDialogFragment progressDialog;

    private UniversalFieldsHelper universalFieldsHelper;
    private AdditionalServicesFieldsHelper additionalServicesFieldsHelper;
    private AdditionalFieldsFieldsHelper additionalFieldsFieldsHelper;
    private PaymentsArrivalHelper paymentsArrivalHelper;
    HotelFieldsHelper hotelFieldsHelper;

    private boolean wasCheckInDriverChanged = false;
    private String pin;
    private String speedCheckId;
    private boolean prePaymentSendText = false;
    public VirtualCarMode virtualCarMode = null;
    private boolean fastCheckIn = false;
    private boolean fastCheckInCompleted = false;
    private boolean ticketNoCheck = false;

    public int type = 0;
    private String carID;

    private ArrayList<pl.selvario.model.ModelCarDamage> listDamages = new ArrayList<pl.selvario.model.ModelCarDamage>();
    private long empId = -1;
    public long androidGUID = -1;

    private long start;
    private long end;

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



}

package k2m.koli.dialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import java.util.ArrayList;
import java.util.List;
import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.KeyboardNumpad;
import k2m.koli.KeyboardQwerty;
import k2m.koli.R;
import k2m.koli.components.AdditionalFieldsFieldsHelper;
import k2m.koli.components.AdditionalServicesFieldsHelper;
import k2m.koli.components.HotelFieldsHelper;
import k2m.koli.components.UniversalFieldsHelper;
import k2m.koli.model.CustomList;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelTEZTicketInventory;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.model.enums.VirtualCarMode;
import k2m.koli.task.AddCarDamage;
import k2m.koli.task.CarRepark;
import k2m.koli.task.GetCarDamage;
import k2m.koli.utils.CarRegistrationHelper;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.SpeedCheckManager;
import pl.selvario.speedcheck.model.ModelCarDamage;

public class NewArrivalDialogFragment extends DialogFragment implements
        CountryCodeDialogFragment.CountryCodeCallback, KeyboardQwerty.KeyboardQwertyCallback,
        KeyboardNumpad.KeyboardNumpadCallback, CarRepark.CarReparkCallback, AddCarDamage.AddCarDamageCallback,
        GetCarDamage.GetCarDamageCallback, MissingVipStickerInfoDialog.MissingVipStickerInfoDialogCallback,
        UniversalFieldsHelper.PhoneValidCallback, HotelReminderDialogFragment.HotelReminderDialogCallback,
        UniversalFieldsHelper.PricingSelectedCallback, UniversalFieldsHelper.PlateSearchCallback {

    public static final String TAG = NewArrivalDialogFragment.class.getSimpleName();
    private boolean openBaggageActivity = false;

    private static CustomDialogFragment recheckDialog;

    /**
     * Static, so this car is shared by every instance of the dialog and outlives it.
     */
    public static CarData carData;
    private String speedCheckId;
    private String carID;

    private ArrayList<ModelCarDamage> speedCheckDamages = null;

    private ArrayList<pl.selvario.model.ModelCarDamage> listDamages = new ArrayList<>();
    private ArrayList<pl.selvario.model.ModelCarDamage> listDamagesHistory = new ArrayList<>();

    /**
     * -1 means no employee picked. nfcTag uses -1 in the same way for no tag.
     */
    private long empId = -1;
    private long vipCardNumber = 0;
    private long nfcTag = -1;
    private boolean addToProfile = false;
    private boolean nfcStickerSynced = true;
    public VirtualCarMode virtualCarMode = null;
    private boolean reparkCheck;
    private boolean wasCheckInDriverChanged = false;
    private boolean fastCheckIn = false;
    private boolean ticketNoCheck = false;
    public int type = 0;

    public long androidGUID = -1;

    private boolean noDamagesChecked;
    private boolean isDamagesConfirmed = false;
    private Button btDone;
    private View view;

    HotelFieldsHelper hotelFieldsHelper;
    private UniversalFieldsHelper universalFieldsHelper;
    private AdditionalFieldsFieldsHelper additionalFieldsFieldsHelper;
    private AdditionalServicesFieldsHelper additionalServicesFieldsHelper;

    /**
     * Static payment list, shared across instances. Registration receives it directly.
     */
    public static ArrayList<ModelPaymentParameter> carPaymentList = new ArrayList<>();
    /**
     * Value for type and startType in recheck mode.
     */
    public static final int RECHECK = 2;
    public int startType = 0;

    private String signatureFilePath;
    private String photoFilePath;

    private String pin;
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

}

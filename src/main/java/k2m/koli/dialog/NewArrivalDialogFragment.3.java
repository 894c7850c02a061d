package k2m.koli.dialog;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import k2m.koli.BagInventoryActivity;
import k2m.koli.CarData;
import k2m.koli.CarInventoryActivity;
import k2m.koli.CompanyData;
import k2m.koli.KeyboardNumpad;
import k2m.koli.KeyboardQwerty;
import k2m.koli.MainScreenActivity;
import k2m.koli.NfcKeyboard;
import k2m.koli.R;
import k2m.koli.components.AdditionalFieldsFieldsHelper;
import k2m.koli.components.AdditionalServicesFieldsHelper;
import k2m.koli.components.HotelFieldsHelper;
import k2m.koli.components.UniversalFieldsHelper;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.CustomList;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.ModelCarReturn;
import k2m.koli.model.ModelEmployee;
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
import k2m.koli.utils.events.AddBaggagesToInventoryEvent;
import k2m.koli.utils.events.AddCarToInventoryEvent;
import org.greenrobot.eventbus.EventBus;

import pl.selvario.model.ModelNfcCar;
import pl.selvario.model.ModelVip;
import pl.selvario.speedcheck.model.ModelCarDamage;

public class NewArrivalDialogFragment extends DialogFragment implements CountryCodeDialogFragment.CountryCodeCallback,
		KeyboardQwerty.KeyboardQwertyCallback, KeyboardNumpad.KeyboardNumpadCallback, CarRepark.CarReparkCallback,
        AddCarDamage.AddCarDamageCallback, GetCarDamage.GetCarDamageCallback,
		MissingVipStickerInfoDialog.MissingVipStickerInfoDialogCallback, UniversalFieldsHelper.PhoneValidCallback,
        HotelReminderDialogFragment.HotelReminderDialogCallback, UniversalFieldsHelper.PricingSelectedCallback,
		UniversalFieldsHelper.PlateSearchCallback{

	/**
	 * Static, so every instance of this dialog reads and replaces the same car.
	 */
	public static CarData carData;
	
	public static final String TAG = NewArrivalDialogFragment.class.getSimpleName();
	private static boolean isFromKeyChain = false;
	/**
	 * Static, so it outlives the fragment and is shared by every instance. A new virtual car
	 * replaces it with an empty list.
	 */
	public static ArrayList<ModelPaymentParameter> carPaymentList = new ArrayList<>();
	private AdditionalFieldsFieldsHelper additionalFieldsFieldsHelper;
	private AdditionalServicesFieldsHelper additionalServicesFieldsHelper;
	private Button btDone;
	HotelFieldsHelper hotelFieldsHelper;
	private Boolean isNameTemporary;
	private ModelNfcCar nfcCarServer;
	private String photoFilePath;
	private String pin;
	private String signatureFilePath;
	private String speedCheckId;
	private UniversalFieldsHelper universalFieldsHelper;
	public ArrayList<ModelBaggage> baggageList = new ArrayList<>();
	private boolean nfcStickerSynced = true;
	private boolean isNameChanged = false;
	private boolean showedDialog = false;
	private boolean backFromUpdatingVip = false;
	public VirtualCarMode virtualCarMode = null;
	public int type = 0;
	/**
	 * -1 means no driver chosen yet. 0 means the driver list was closed without a choice.
	 */
	private long empId = -1L;
	public long androidGUID = -1L;
	private boolean reparkCheck;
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
	public int startType = 0;

	private boolean setSendSMSInvisible = false;
	private ArrayList<pl.selvario.model.ModelCarDamage> listDamages = new ArrayList<>();
	private boolean wasCheckInDriverChanged = false;
	private boolean vipChanged = false;
    /**
     * -1 means no sticker. An edit falls back to the car's stored tag.
     */
    private long nfcTag = -1;
    private boolean addToProfile = false;
	private String carID;
}

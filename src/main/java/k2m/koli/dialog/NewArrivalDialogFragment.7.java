package k2m.koli.dialog;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import java.util.ArrayList;
import java.util.HashMap;
import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.KeyboardNumpad;
import k2m.koli.KeyboardQwerty;
import k2m.koli.NfcKeyboard;
import k2m.koli.R;
import k2m.koli.ReservationActivity;
import k2m.koli.components.AdditionalFieldsFieldsHelper;
import k2m.koli.components.AdditionalServicesFieldsHelper;
import k2m.koli.components.AirportFieldsHelper;
import k2m.koli.components.HotelFieldsHelper;
import k2m.koli.components.PaymentButton;
import k2m.koli.components.PaymentsArrivalHelper;
import k2m.koli.components.UniversalFieldsHelper;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.ModelReservation;
import k2m.koli.task.AddCarDamage;
import k2m.koli.task.CarRepark;
import k2m.koli.task.CheckIntegrationGuest;
import k2m.koli.task.GetCarDamage;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.OnBarcodeScannerClickListener;

public class NewArrivalDialogFragment extends DialogFragment implements
		CountryCodeDialogFragment.CountryCodeCallback, KeyboardQwerty.KeyboardQwertyCallback, KeyboardNumpad.KeyboardNumpadCallback,
		CarRepark.CarReparkCallback, AddCarDamage.AddCarDamageCallback, GetCarDamage.GetCarDamageCallback,
		MissingVipStickerInfoDialog.MissingVipStickerInfoDialogCallback, UniversalFieldsHelper.PhoneValidCallback,
		HotelReminderDialogFragment.HotelReminderDialogCallback, UniversalFieldsHelper.PricingSelectedCallback,
		UniversalFieldsHelper.PlateSearchCallback {

	/**
	 * These two fields are static, so every instance shares them and they outlive the fragment.
	 */
	public static ArrayList<ModelPaymentParameter> carPaymentList = new ArrayList<>();
	public static CarData carData;
	public ArrayList<ModelBaggage> baggageList = new ArrayList<>();

	private PaymentsArrivalHelper paymentsArrivalHelper;
	private AirportFieldsHelper airportFieldsHelper;
	private UniversalFieldsHelper universalFieldsHelper;
	private AdditionalFieldsFieldsHelper additionalFieldsFieldsHelper;
	private AdditionalServicesFieldsHelper additionalServicesFieldsHelper;
	HotelFieldsHelper hotelFieldsHelper;

	private LinearLayout llContainer;

	private boolean isAddingBaggageEnabled = false;

	private boolean setFirstFocus = false;

	private ModelReservation currentReservation = null;

	/**
	 * Drops the inserted text when the whole of it is found in blockCharacterSet by returning an
	 * empty string. Returning null keeps the input unchanged.
	 */
	private InputFilter filter = (source, start, end, dest, dstart, dend)
			-> {
				String newStr = "";
				if (source != null && blockCharacterSet.contains(("" + source))) {
					return newStr;
				}
				return null;
			};

	private ScrollView scrollView;

	private View keyboardQwerty = null;
	private View keyboardNumeric = null;

	private static KeyboardNumpad keyboardNumpad;

	public int type = 0;
	public int startType = 0;

    private ArrayList<pl.selvario.model.ModelCarDamage> listDamages = new ArrayList<>();

    private View.OnClickListener baggageStatusListener = view -> openBaggageActivity(null, false);
    private View.OnClickListener addNewBaggageStatusListener = view -> openBaggageActivity(null, true);

    private boolean reparkCheck;

    private View view;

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
                new CheckIntegrationGuest.CheckIntegrationGuestResultInterface() {
                    @Override
                    public void onSuccess(boolean isCheckedOut, ArrayList<String> infoMessage, ArrayList<String> guestInfos) {
                        // A message list is shown unless it is empty or its first entry contains
                        // "<br/>". In those cases the checked-out and non-numeric room checks run
                        // instead.
                        if (infoMessage != null && !(infoMessage.isEmpty() ||
                                infoMessage.get(0).contains("<br/>"))) {
                            CustomListDialog customListDialog = CustomListDialog
                                    .newInstance(infoMessage, getString(
                                            R.string.room_info),
                                            CustomListDialog.ADD_NOTIFICATION, false, false, null, null);
                            customListDialog.setRetainInstance(true);
                            customListDialog.show(getFragmentManager(), "CheckIntegrationGuest.ADD_NOTIFICATION");
                        } else if (isCheckedOut) {
                            Toast.makeText(getActivity(),
                                    R.string.unable_to_verify_room, Toast.LENGTH_LONG).show();
                            // A checked-out guest cannot be verified, so the room number is
                            // cleared.
                            hotelFieldsHelper.setRoomNumberValue("");
                        } else if (hotelFieldsHelper.getRoomNumberValue() != null &&
                                !hotelFieldsHelper.getRoomNumberValue().matches("\\d+")) {
                            AlertDialog alertDialog = new AlertDialog.Builder(
                                    getActivity()).create();
                            alertDialog.setTitle(R.string.warning);
                            alertDialog.setMessage(getString(
                                    R.string.operaHSV_error_room_notFound));
                            alertDialog.setButton(
                                    DialogInterface.BUTTON_POSITIVE,
                                    getString(R.string.OK),
                                    (dialog, which) -> dialog.dismiss());
                            alertDialog.show();
                            hotelFieldsHelper.setRoomNumberValue("");
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        Toast.makeText(getActivity(), errorMessage,
                                Toast.LENGTH_LONG).show();
                    }
                }, hotelFieldsHelper.getRoomNumberValue(), hotelFieldsHelper.getRoomGuestName(),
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
	

}

package k2m.koli.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import java.util.ArrayList;
import k2m.koli.CarData;
import k2m.koli.ChangeTEZCodeActivity;
import k2m.koli.CompanyData;
import k2m.koli.KeyboardNumpad;
import k2m.koli.KeyboardQwerty;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.VipCardActivity;
import k2m.koli.components.UniversalFieldsHelper;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelArea;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelCoupon;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelTEZTicketInventory;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.task.AddCarDamage;
import k2m.koli.task.CarRepark;
import k2m.koli.task.GetCarDamage;
import k2m.koli.task.TransferWithCarRepark;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

/**
 * Arrival dialog. It fills TEZ cards, VIP cards, NFC tickets and baggage, and receives callbacks
 * from the keyboards, car tasks and child dialogs.
 */
public class NewArrivalDialogFragment extends DialogFragment implements CountryCodeDialogFragment.CountryCodeCallback, KeyboardQwerty.KeyboardQwertyCallback, KeyboardNumpad.KeyboardNumpadCallback, CarRepark.CarReparkCallback, AddCarDamage.AddCarDamageCallback, GetCarDamage.GetCarDamageCallback, MissingVipStickerInfoDialog.MissingVipStickerInfoDialogCallback, UniversalFieldsHelper.PhoneValidCallback, HotelReminderDialogFragment.HotelReminderDialogCallback, UniversalFieldsHelper.PricingSelectedCallback, UniversalFieldsHelper.PlateSearchCallback {
    private UniversalFieldsHelper universalFieldsHelper;

    public int startType = 0;

    /**
     * Static, so the loaded car is shared by all instances. Null means no car is loaded and
     * changes how card scans are handled.
     */
    public static CarData carData;
    private String carID;

    /**
     * Static, so it is shared by all instances and outlives a single dialog.
     */
    private static boolean sendTezTicketViolationEmail;
    private Handler sendTezTicketViolationEmailHandler = new Handler();

    public static final String TAG = NewArrivalDialogFragment.class.getSimpleName();

    private static CustomDialogFragment recheckDialog;

    private static CustomDialogFragment ticketAlreadyCheckedInDialog;

    private static CustomDialogFragment noDamagesDialog;

    private static CustomDialogFragment testDialog;

    private static CustomDialogFragment phoneNumberDialog;

    private SpeedCheckDamagesDialogFragment speedCheckDamagesDialog;

    private boolean reparkCheck = false;
    private boolean openBaggageActivity = false;
    public ArrayList<ModelBaggage> baggageList = new ArrayList<ModelBaggage>();
    private boolean isAddingBaggageEnabled = false;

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

    private final CustomDialogFragment.CustomDialogFragmentCallback phoneNumberDialogCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {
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
                ValetToast valetToast = ValetToast.Companion.makeText(getActivity(), getString(R.string.baggage_already_assigned), 0);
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
}

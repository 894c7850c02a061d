package k2m.koli.dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import java.util.ArrayList;
import java.util.List;

import k2m.koli.BagInventoryActivity;
import k2m.koli.CarData;
import k2m.koli.CarInventoryActivity;
import k2m.koli.CompanyData;
import k2m.koli.CustomerArrivalScreenActivity;
import k2m.koli.KeyboardNumpad;
import k2m.koli.KeyboardQwerty;
import k2m.koli.MainScreenActivity;
import k2m.koli.NfcKeyboard;
import k2m.koli.R;
import k2m.koli.components.AdditionalFieldsFieldsHelper;
import k2m.koli.components.AdditionalServicesFieldsHelper;
import k2m.koli.components.AirportFieldsHelper;
import k2m.koli.components.HotelFieldsHelper;
import k2m.koli.components.PaymentsArrivalHelper;
import k2m.koli.components.UniversalFieldsHelper;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelCarDamageDB;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelPhotoHistory;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.task.AddCarDamage;
import k2m.koli.task.CarRepark;
import k2m.koli.task.GetCarDamage;
import k2m.koli.task.putcarphoto.AsyncSendPicture;
import k2m.koli.task.putcarphoto.AsyncSendPictureCallback;
import k2m.koli.task.putcarphoto.PutCarPhotoResultCode;
import k2m.koli.utils.CarRegistrationHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.SpeedCheckManager;
import k2m.koli.utils.Utils;
import k2m.koli.utils.events.AddBaggagesToInventoryEvent;
import k2m.koli.utils.events.AddCarToInventoryEvent;
import k2m.koli.utils.events.LogoutEvent;
import org.greenrobot.eventbus.EventBus;

import pl.selvario.model.ModelNfcCar;
import pl.selvario.model.ModelVip;
import pl.selvario.model.PhotoData;
import pl.selvario.speedcheck.model.ModelCarDamage;

/**
 * Dialog fragment for creating or editing a car arrival. Much of its state is static, so it is
 * shared by every instance and outlives any one dialog; closeArrivalDialogFragment resets that
 * state, and any new static field needs resetting there too.
 */
public class NewArrivalDialogFragment extends DialogFragment implements CountryCodeDialogFragment.CountryCodeCallback, KeyboardQwerty.KeyboardQwertyCallback,
        KeyboardNumpad.KeyboardNumpadCallback, CarRepark.CarReparkCallback, AddCarDamage.AddCarDamageCallback, GetCarDamage.GetCarDamageCallback,
        MissingVipStickerInfoDialog.MissingVipStickerInfoDialogCallback, UniversalFieldsHelper.PhoneValidCallback, HotelReminderDialogFragment.HotelReminderDialogCallback,
        UniversalFieldsHelper.PricingSelectedCallback, UniversalFieldsHelper.PlateSearchCallback {

    public static final String TAG = NewArrivalDialogFragment.class.getSimpleName();
    /**
     * Reset to 1 in closeArrivalDialogFragment.
     */
    public static int MODE = 1;
    /**
     * Reset to 0 in closeArrivalDialogFragment.
     */
    public static int swipedAmount = 0;

    public static View focusEditText;
    public static Object focusTag;
    private String carID;
    public static CarData carData;
    private static CarRepark.CarReparkCallback carReparkCallback;
    private static CustomDialogFragment progressDialog;
    private static CustomDialogFragment errorDialog;
    private static CustomDialogFragment rechecked_dialog;
    private static CustomDialogFragment testDialog;

    private static boolean sendTezTicketViolationEmail;

    public ArrayList<ModelBaggage> baggageList = new ArrayList<>();

    private boolean fastCheckIn = false;

    private static boolean isFromKeyChain = false;


    // 0 arrival + departure
    // 1 arrival only
    // 2 departure only
    public int type = 0;

    public int startType = 0;

    public static ArrayList<ModelPaymentParameter> carPaymentList = new ArrayList<>();
    private static ArrayList<Long> paymentPhotosAdded = new ArrayList<>();
    private static ArrayList<pl.selvario.model.ModelCarDamage> helpListDamages = new ArrayList<>();
    private ArrayList<pl.selvario.model.ModelCarDamage> listDamages = new ArrayList<>();
    private ArrayList<ModelCarDamage> speedCheckDamages = null;
    private ArrayList<pl.selvario.model.ModelCarDamage> listDamagesHistory = new ArrayList<>();

    private static ModelPayment payment;

    HotelFieldsHelper hotelFieldsHelper;

    private AdditionalServicesFieldsHelper additionalServicesFieldsHelper;
    private UniversalFieldsHelper universalFieldsHelper;
    private PaymentsArrivalHelper paymentsArrivalHelper;
    private AdditionalFieldsFieldsHelper additionalFieldsFieldsHelper;
    private AirportFieldsHelper airportFieldsHelper;

    private Button btDone;

    private long empId = -1;

    private ModelNfcCar nfcCar;
    private ModelNfcCar nfcCarServer;
    public long androidGUID = -1;
    private long nfcTag = -1;
    private String speedCheckId;

    // the test ticket dialog only informs, so no button does anything
    private final CustomDialogFragment.CustomDialogFragmentCallback testDialogCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {
        @Override
        public void on3rdClicked() {
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onNoClicked() {
        }

        @Override
        public void onYesClicked() {
        }
    };

    /**
     * Builds a VIP list from the server VIPs, then adds each local tag VIP whose phone matches
     * none of them. Phones are compared with equals, so a server VIP with a null phone throws
     * NullPointerException.
     */
    private void isNewVip() {
        if (nfcCarServer != null) {
            if (nfcCar != null) {
                ModelNfcCar nfc = new ModelNfcCar();
                nfc.setVips(new ArrayList<>());
                for (ModelVip newVip : nfcCarServer.getVips()) {
                    ModelVip mvip = new ModelVip();
                    mvip.setName(newVip.getName());
                    mvip.setFirstName(newVip.getFirstName());
                    mvip.setPhone(newVip.getPhone());
                    nfc.getVips().add(mvip);
                }
                for (ModelVip oldVip : nfcCar.getVips()) {
                    boolean viewInVipToConfirm = false;
                    for (ModelVip newVip : nfcCarServer.getVips()) {
                        if (newVip.getPhone().equals(oldVip.getPhone())) {
                            viewInVipToConfirm = true;
                        }
                    }
                    if (!viewInVipToConfirm) {
                        ModelVip mvip = new ModelVip();
                        mvip.setName(oldVip.getName());
                        mvip.setFirstName(oldVip.getFirstName());
                        mvip.setPhone(oldVip.getPhone());
                        nfc.getVips().add(mvip);
                    }
                }
            }
        }
        // Server data takes precedence over the locally read tag; if neither is present, nothing
        // is checked.
        ModelNfcCar nfcCarToCheck = null;
        if (nfcCarServer != null) {
            nfcCarToCheck = nfcCarServer;
        } else {
            if (nfcCar != null) {
                nfcCarToCheck = nfcCar;
            }
        }
        if (nfcCarToCheck != null) {
            for (ModelVip newVip : nfcCarToCheck.getVips()) {
                // A VIP with a null phone throws NullPointerException here.
                if (newVip.getPhone().equals(universalFieldsHelper.getPhoneString())) {
                    newVip.getName();
                    newVip.getFirstName();
                }
            }
        }
    }

    /**
     * Tears down the arrival and resets all static state so the next dialog starts clean. The
     * keyboard must be hidden before focusEditText is cleared below, because its window token is
     * needed for that.
     */
    private void closeArrivalDialogFragment() {
        cancelSwiper();

        sendTezTicketViolationEmail = false;
        // The helper is keyed by androidGUID as a string, so the default of -1 looks up "-1".
        CarRegistrationHelper arrivalHelper = CompanyData.getCarRegistrationHelper(String.valueOf(androidGUID));
        if (arrivalHelper != null) {
            arrivalHelper.setArrivalClosed(true);
        }
        swipedAmount = 0;
        MODE = 1;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) {
                if (focusEditText != null) {
                    im.hideSoftInputFromWindow(focusEditText.getWindowToken(), 0);
                }
            }
        }
        if (activity != null) {
            if (activity instanceof CustomerArrivalScreenActivity) {
                ((CustomerArrivalScreenActivity) activity).close();
            }
        }
        carData = null;
        focusEditText = null;
        focusTag = null;
        Utils.arrivalBlock = false;
        carPaymentList = new ArrayList<>();
        helpListDamages = new ArrayList<>();
        paymentPhotosAdded = new ArrayList<>();
        payment = null;
        carData = null;
        isFromKeyChain = false;
        // Removal failures are only printed, so the reset above and the logout check below still
        // run.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            try {
                fragmentManager.popBackStack();
                fragmentManager.beginTransaction().remove(this).commit();
                fragmentManager.executePendingTransactions();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        // Clears the logout hold before checking, so a logout that was deferred during the arrival
        // is posted now.
        CompanyData.setDoNotLogout(false);
        if (CompanyData.isLogout()) {
            EventBus.getDefault().post(new LogoutEvent());
        }
        SpeedCheckManager.Companion.destroyInstance();
    }

    public void setCarReparkCallback(CarRepark.CarReparkCallback carReparkCallback) {
        NewArrivalDialogFragment.carReparkCallback = carReparkCallback;
    }

    // ----------------------- CarRepark interface -----------------------

    @Override
    public void onCarReparkPreExecute() {
        progressDialog = new CustomDialogFragment(4, getString(R.string.header_recheck),
                getString(R.string.recheck_progress));
        progressDialog.show(getActivity().getSupportFragmentManager(), "progressDialog");
    }

    @Override
    public void onCarReparkSuccess(long carId) {
        // Reloads the car when the server returned a different id, or when the cached car is
        // missing or belongs to another car.
        if (!carID.equals(String.valueOf(carId)) || carData == null || !carData.getId().equals(carID)) {
            carData = CompanyData.getCarById(String.valueOf(carId));
        }
        // Updates only a car whose id matches the one the server returned; otherwise the car is
        // left untouched.
        if (carData != null && carData.getId().equals(String.valueOf(carId))) {
            carData.setKeyTagActionDone(false);
            carData.setMarkedAsImportant(false);
            carData.setLastCarAction(1);
            carData.employeeId = this.empId;
            carData.setSpot(null);
            // The UTC server time is stored first, and the location-local time is then derived
            // from it.
            carData.keyInStartDateUtcTimestamp = DateUtils.getCurrentServerTimeMillis();
            carData.keyInStartDate = DateUtils.toLocationTimeMillis(carData.keyInStartDateUtcTimestamp);
        }
        // Damages are forwarded only when carID does not start with "-". Long.parseLong throws
        // NumberFormatException if carID is not numeric.
        if (listDamages != null && !listDamages.isEmpty() && !carID.startsWith("-")) {
            Log.v("CarRegistration", "carId old: " + carID + " new: " + carId + " listDamages size: " + listDamages.size());
            for (int i = 0; i < listDamages.size(); i++) {
                listDamages.get(i).setCarId((Long.parseLong(carID)));
            }
            new AddCarDamage(listDamages, String.valueOf(carId), this, null, carData.getTicketNo()).execute();
        }
        if (progressDialog != null && progressDialog.isVisible()) {
            progressDialog.dismiss();
        }
        Utils.hideProgressDialog(getActivity());
        Utils.arrivalBlock = false;
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
            getFragmentManager().beginTransaction().remove(this).commit();
        }

        // The external callback runs after this fragment has been removed.
        if (carReparkCallback != null) {
            carReparkCallback.onCarReparkSuccess(carId);
        }

        // Events are posted only while the matching inventory screen exists.
        if (CarInventoryActivity._instance != null) {
            EventBus.getDefault().post(new AddCarToInventoryEvent(carData));
        }
        if (BagInventoryActivity.Companion.get_instance() != null) {
            EventBus.getDefault().post(new AddBaggagesToInventoryEvent(baggageList));
        }
    }

    @Override
    public void onCarReparkServerError(long carId, int errorCode) {
        if (progressDialog != null && progressDialog.isVisible()) {
            progressDialog.dismiss();
        }
        Utils.hideProgressDialog(getActivity());

        if (carReparkCallback != null) {
            carReparkCallback.onCarReparkServerError(carId, errorCode);
        }

        // The dialog is added to the back stack, so Back dismisses it.
        errorDialog = new CustomDialogFragment(1, errorCode);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        errorDialog.show(ft, "errorDialog");
    }

    @Override
    public void onTicketNotFound(long carId) {

        if (progressDialog != null && progressDialog.isVisible()) {
            progressDialog.dismiss();
        }
        Utils.hideProgressDialog(getActivity());

        rechecked_dialog = new CustomDialogFragment(5, getString(R.string.car_recheck), getString(R.string.ticket_not_found), null);
        // Retained so the dialog survives configuration changes.
        rechecked_dialog.setRetainInstance(true);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        rechecked_dialog.show(ft, "rechecked_dialog");
    }

    /**
     * check if this arrival was done with test ticket, and show appropriate message
     */
    private boolean checkIsTestTicket() {
        String ticket = universalFieldsHelper.getTicketFieldValue();
        if (ticket != null) {
            String ticketTemp = ticket.replace("0", "");
            if (ticketTemp.length() == 0 && ticket.length() > 0) {
                String message;
                // For arrival-only edits, no dialog is shown when the stored ticket was already
                // all zeros, so an existing test arrival is not flagged again.
                if (type == 1) {
                    if (carData == null || carData.getTicketNo().replace("0", "").length() != 0) {
                        Log.v("TestTicket", "carData == null || carData.getTicketNo().replace(\"0\", \"\").length() != 0");
                        message = String.format(getString(R.string.test_ticket_only), ticket);
                    } else {
                        Log.v("TestTicket", "carData != null && carData.getTicketNo().replace(\"0\", \"\").length() == 0");
                        return false;
                    }
                } else {

                    message = getString(R.string.data_not_included_in_reports);
                }

                testDialog = new CustomDialogFragment(5, getString(R.string.test_only), message, testDialogCallback);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                testDialog.show(ft, "testDialog");
                return true;
            }
        }
        return false;
    }

    /**
     * Sets field visibility and editability by type: 0 is arrival plus departure, 1 is arrival
     * only, 2 is departure only. For type 1, carData and hotelFieldsHelper must be set, because
     * both are dereferenced without null checks.
     */
    public void enableFieldsByType() {
        if (type == 0) {
            if (!CompanyData.isEnableSpotOnArrival()) {
                universalFieldsHelper.setSpotVisibility(View.GONE);
            } else {
                universalFieldsHelper.setSpotVisibility(View.VISIBLE);

            }
        } else if (type == 2) {
            // Departure only: fields become read-only and the done button turns into a recheck
            // action.
            paymentsArrivalHelper.setPaymentsVisibility(View.GONE);
            universalFieldsHelper.enableAllFields(false, true);
            universalFieldsHelper.setCheckInVisibility(View.GONE);
            if (NewArrivalDialogFragment.focusEditText != null) {
                NewArrivalDialogFragment.focusEditText.clearFocus();
            }
            additionalFieldsFieldsHelper.setEnabled(false);
            additionalServicesFieldsHelper.setEnabled(false);
            btDone.setText(R.string.recheck);
            if (!MainScreenActivity.smartphone) {
                btDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_refresh, 0, 0, 0);
            }
            universalFieldsHelper.setSpotVisibility(View.GONE);
            if (CompanyData.isAskForCheckInDriver()) {
                universalFieldsHelper.setCheckInDriverFieldVisibility(View.VISIBLE);
            }
            if (hotelFieldsHelper != null) {
                hotelFieldsHelper.setCheckoutDateTimeEnabled(false);
                hotelFieldsHelper.setRoomNumberEnabled(false);
                hotelFieldsHelper.setRoomGuestNameEnabled(false);
                hotelFieldsHelper.setVerifyRoomVisibility(false);
            }
        } else if (type == 1) {
            universalFieldsHelper.calculateDisableBillToRoomEnable(carData);
            long currentTime = DateUtils.getCurrentServerTimeMillis();
            long diff = currentTime - carData.dateInUtcTimestamp;
            // editing of these fields is locked five minutes after arrival
            if (diff > 300000L) {
                universalFieldsHelper.getEtTicket().setEnabled(false);
                universalFieldsHelper.setPhoneFieldsEnabled(false);
                universalFieldsHelper.setPaperEnabled(false);
            }
            // Each helper receives the elapsed milliseconds and applies its own locking
            // thresholds.
            additionalFieldsFieldsHelper.setDisableFieldsAfterArrival(diff);
            universalFieldsHelper.setDisableFieldsAfterArrival(diff);
            hotelFieldsHelper.setDisableFieldsAfterArrival(diff);
            airportFieldsHelper.setDisableFieldsAfterArrival(diff);
        }

        // Applied after the type-specific rules, so startType 1 hides these views whatever the
        // type is.
        if (startType == 1) {
            paymentsArrivalHelper.setPaymentsVisibility(View.GONE);
            universalFieldsHelper.setBtXPRESSStickerVisibility(View.GONE);
            universalFieldsHelper.setCheckInVisibility(View.GONE);
        }
        // NFC access rights are applied last, so they act on the state set above.
        if (carData != null) {
            applyAccessRightsByNfcTag(carData.getNfcTag());
        }
    }

    // ------------------------CallBack -------------------
    @Override
    public void onAddCarDamageSuccess(List<pl.selvario.model.ModelCarDamage> listDamages, List<ModelCarDamageDB> listDamageDB,
                                      String carId, String ticketNumber) {
        // Returned damages are matched to local ones by their car-place coordinates and receive
        // the server id. Unmatched returned damages are ignored.
        for (pl.selvario.model.ModelCarDamage damage : listDamages) {
            pl.selvario.model.ModelCarDamage carDamage = pl.selvario.model.ModelCarDamage.findDamage(this.listDamages, damage.getCarPlace().x, damage.getCarPlace().y);
            if (carDamage != null) {
                carDamage.setId(damage.getId());
                carDamage.setCarId(Long.parseLong(carId));
                if (fastCheckIn) {
                    carDamage.setDamageDescriptionId(damage.getId());
                }
            }
        }
        // Photos are uploaded only after ids are assigned, because each upload is tied to
        // damage.getId(). Damages with no photos are skipped, and the photos sent come from
        // getPhotosToSend().
        for (pl.selvario.model.ModelCarDamage damage : NewArrivalDialogFragment.this.listDamages) {
            if (damage.getPhotos().size() > 0) {
                for (PhotoData _photo : damage.getPhotosToSend()) {
                    AsyncSendPicture task = new AsyncSendPicture(_photo.getFilePath(), damage.getId(), 0, damage.getIsVip(), new AsyncSendPictureCallback() {
                        @Override
                        public void onAsyncSendPicturePreExecute() {
                        }

                        @Override
                        public void onAsyncSendPictureError(Exception e) {
                            Log.e(TAG, "Send Picture error" + e.getMessage());
                        }

                        @Override
                        public void onAsyncSendPictureSuccess(PutCarPhotoResultCode statusCode) {
                            Log.v(TAG, "Send Picture" + statusCode.toString());
                        }

                        @Override
                        public void onAsyncSendPictureCallbackCancelled() {
                        }
                    }, _photo.isTimestampAdded());
                    task.execute();
                }
            }
        }
        // Fast check-in continues the flow instead of closing the dialog.
        if (fastCheckIn) {
            fastCheckIn(carId, ticketNumber);
        } else {
            closeArrivalDialogFragment();

            if (MainScreenActivity._instance != null) {
                if (CompanyData.isSearch()) {
                    MainScreenActivity._instance.closeSearch();
                }
            }
        }
    }

    @Override
    public void onGetCarDamageSuccess(ArrayList<pl.selvario.model.ModelCarDamage> listDamages, ArrayList<pl.selvario.model.ModelCarDamage> listDamagesHistory, ArrayList<ModelPhotoHistory> photoHistory) {
        this.listDamages = listDamages;
        // Copies the list, so later additions to or removals from listDamages do not change
        // helpListDamages. The damage objects themselves are shared.
        NewArrivalDialogFragment.helpListDamages = new ArrayList<>(this.listDamages);
        this.listDamagesHistory = listDamagesHistory;
        setDamagesCount();
    }

    @Override
    public void onUpdateSticker(String firstNameVip, String nameVip) {
        universalFieldsHelper.setLastNameFieldValue(firstNameVip);
        universalFieldsHelper.setFirstNameFieldValue(nameVip);
        Intent intent = new Intent(getActivity(), NfcKeyboard.class);
        intent.putExtra(NfcKeyboard.KEY_EXTRA_MODE_NFC, 4);
        // The tag payload is rebuilt from the current fields before it is passed to the NFC
        // writer.
        nfcCar = createNfcToWrite();
        intent.putExtra("KEY_EXTRA_CAR_NFC", nfcCar);
        intent.putExtra(NfcKeyboard.KEY_EXTRA_STICKER_NFC, Long.toString(nfcTag));
        // The result comes back through onActivityResult with request code 67.
        startActivityForResult(intent, 67);
    }

    @Override
    public void onPhoneValid() {
        validatePhone(true);
    }

    /**
     * A number starting with "+1.310" and shorter than 11 characters, such as "+1.3105" at 7
     * characters, counts as incomplete: nothing happens and focus stays put.
     */
    private void validatePhone(boolean validateReservations) {
        String phone = universalFieldsHelper.getPhoneString();
        if (phone.startsWith("+1.310") && phone.length() < 11) {
            return;
        }
        setNextFocus(ArrivalOrderViewItemType.PHONE);
        // The speed-check phone search runs when reservations are not being validated or none are
        // available.
        if (!validateReservations || !isReservationsAvailable()) {
            getSpeedCheckSearchByPhoneResults(phone);
        }
    }

    @Override
    public void onPhonePreValid() {
        String phone = universalFieldsHelper.getPhoneString();
        // The early search runs only when speed check is enabled for the company.
        if (CompanyData.isSpeedCheckEnabled()) {
            SpeedCheckManager.Companion.getInstance().searchByPhone(phone, false);
        }
    }

    @Override
    public void onPlateSearchStart(String plate) {
        SpeedCheckManager.Companion.getInstance().searchByPlate(plate);
    }

    /**
     * Tells the fields helper first, then stops the manager's plate search.
     */
    @Override
    public void onPlateSearchStop() {
        universalFieldsHelper.notifyPlateSearchFinished();
        SpeedCheckManager.Companion.getInstance().stopSearchByPlate();
    }

    /**
     * Damages count as loaded when there is no speed-check id, when the id is "-100" or "-2", or
     * when the damage list exists and no download is still running.
     */
    private boolean isSpeedCheckDamagesFullyLoaded() {
        return speedCheckId == null || speedCheckId.equals("-100") || speedCheckId.equals("-2") || (speedCheckDamages != null && !SpeedCheckManager.Companion.getInstance().isDownloadingDamagesInProgress());
    }

}

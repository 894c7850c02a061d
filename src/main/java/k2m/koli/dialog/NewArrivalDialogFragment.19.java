package k2m.koli.dialog;

import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import androidx.fragment.app.DialogFragment;
import java.util.ArrayList;
import java.util.List;
import k2m.koli.BaggageActivity;
import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.KeyboardNumpad;
import k2m.koli.KeyboardQwerty;
import k2m.koli.R;
import k2m.koli.ReservationActivity;
import k2m.koli.components.AdditionalFieldsFieldsHelper;
import k2m.koli.components.UniversalFieldsHelper;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelReservation;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.task.AddCarDamage;
import k2m.koli.task.CarRepark;
import k2m.koli.task.GetCarDamage;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.SpeedCheckManager;
import k2m.koli.utils.cardswiper.CardSwiper;
import k2m.koli.utils.cardswiper.CardSwiperType;

public class NewArrivalDialogFragment extends DialogFragment implements CountryCodeDialogFragment.CountryCodeCallback,
        KeyboardQwerty.KeyboardQwertyCallback,
        KeyboardNumpad.KeyboardNumpadCallback, CarRepark.CarReparkCallback,
        AddCarDamage.AddCarDamageCallback, GetCarDamage.GetCarDamageCallback, MissingVipStickerInfoDialog.MissingVipStickerInfoDialogCallback,
        UniversalFieldsHelper.PhoneValidCallback, HotelReminderDialogFragment.HotelReminderDialogCallback, UniversalFieldsHelper.PricingSelectedCallback, UniversalFieldsHelper.PlateSearchCallback {

    private UniversalFieldsHelper universalFieldsHelper;
    private AdditionalFieldsFieldsHelper additionalFieldsFieldsHelper;

    public ArrayList<ModelBaggage> baggageList = new ArrayList<>();

    private String reservationId;
    private String speedCheckId;

    private String customerPhone;
    private String tezCard;
    private String keyTag;
    private String email;

    private ModelReservation currentReservation = null;

    private String signatureFilePath;
    private String photoFilePath;

    public String getKeyTag() {
        return keyTag;
    }

    public void setKeyTag(String keyTag) {
        this.keyTag = keyTag;
    }

    public String getTezCard() {
        return tezCard;
    }

    public void setTezCard(String tezCard) {
        this.tezCard = tezCard;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }


    private void cancelSwiper() {
        Log.v("Swiper", "cancelSwiper start");
        if (CardSwiper.isConnected() || CardSwiper.isConnecting()) {
            // The callback is cleared even when the connection is kept, so this dialog stops
            // receiving swiper events either way.
            CardSwiper.setCallback(null);
            // && binds tighter than ||, so other swiper types always disconnect, while BTMAG and
            // AC_BT disconnect only when no cashier is available (null counts as none) and the
            // area is not key-controlled.
            if ((CardSwiper.getSwiperType() != CardSwiperType.BTMAG &&
                    CardSwiper.getSwiperType() != CardSwiperType.AC_BT)
                    || (CompanyData.getCashierAvailable() == null || !CompanyData.getCashierAvailable())
                    && !CompanyData.isAreaKeyControlled()) {
                CardSwiper.disconnect();
            }
        }
        Log.v("Swiper", "cancelSwiper stop");
    }

    public void setSignatureFilePath(String filePath) {
        signatureFilePath = filePath;
    }

    public void setPhotoFilePath(String filePath) {
        this.photoFilePath = filePath;
    }

    private boolean openBaggageActivity = false;

    /**
     * Opens baggage activity
     */
    public void openBaggageActivity(final ModelBaggage currentBaggage, boolean newBaggage) {
        Intent intent;
        if (newBaggage) {
            // For new baggage, currentBaggage is ignored; otherwise it is the entry opened for
            // editing.
            intent = BaggageActivity.newInstance(getActivity(), baggageList, true);
        } else {
            intent = BaggageActivity.newInstance(getActivity(), baggageList, currentBaggage);
        }

        // Request code 78 marks the baggage result and must stay distinct from 80, used for the
        // reservation picker.
        startActivityForResult(intent, 78);
    }

    private boolean isReservationsAvailable() {
        // Only checked while no reservation is applied and Bluetooth reservations are enabled;
        // otherwise this returns false at once.
        if ((reservationId == null || reservationId.isEmpty()) && universalFieldsHelper.isBtReservationEnabled()) {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity());
            final ArrayList<ModelReservation> reservations = databaseHelper.getReservations(universalFieldsHelper.getPhoneString());
            if (!reservations.isEmpty()) {
                CustomDialogFragment customDialogFragment = new CustomDialogFragment(
                        3,
                        getString(R.string.reservation),
                        getString(R.string.reservation_phone_used),
                        getString(R.string.yes),
                        getString(R.string.no),
                        new CustomDialogFragment.CustomDialogFragmentCallback() {
                            @Override
                            public void onYesClicked() {
                                SpeedCheckManager.Companion.getInstance().setSearchByPhoneResultPassed(false);
                                // A single match is applied directly; two or more open the picker,
                                // which returns with request code 80.
                                if (reservations.size() == 1) {
                                    applyReservation(reservations.get(0));
                                } else {
                                    final Intent intent = ReservationActivity.getIntent(getActivity(), reservations, currentReservation);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startActivityForResult(intent, 80);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onNoClicked() {
                                // Every answer except yes continues with validatePhone(false), so
                                // declining never blocks the arrival.
                                validatePhone(false);
                            }

                            @Override
                            public void onClose() {
                                validatePhone(false);
                            }

                            @Override
                            public void on3rdClicked() {
                                validatePhone(false);
                            }
                        },
                        0);
                // Not cancelable, so the flow only continues through one of the callbacks below.
                customDialogFragment.setCancelable(false);
                customDialogFragment.show(getActivity().getSupportFragmentManager(), "TagReservationRequest$NewArrivalDialogFragment");
                // True means the prompt is showing and phone validation continues from its
                // callbacks, so the caller must not go on validating.
                return true;
            }
        }
        return false;
    }

    private void getSpeedCheckSearchByPhoneResults(String phone) {
        // With SpeedCheck disabled, nothing is cleared and no search is sent.
        if (!CompanyData.isSpeedCheckEnabled()) {
            return;
        }

        // "-2" keeps every field; "-100" clears name and email but keeps the plate, make and
        // color.
        if (speedCheckId != null && !speedCheckId.equals("-2")) {
            universalFieldsHelper.setFirstNameFieldValue("");
            universalFieldsHelper.setLastNameFieldValue("");
            email = null;
            if (!speedCheckId.equals("-100")) {
                universalFieldsHelper.setCarPlateValue("");
                List<Pair<ArrivalOrderItem, String>> values = new ArrayList<>();
                ArrivalOrderItem item = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.MAKE);
                if (item != null) {
                    // The placeholder wraps the item's name, e.g. "-- " + name + " --".
                    String text = "-- " + item.getNameFromEnum(getContext()) + " --";
                    values.add(new Pair<>(item, text));
                }
                item = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.COLOR);
                if (item != null) {
                    String text = "-- " + item.getNameFromEnum(getContext()) + " --";
                    values.add(new Pair<>(item, text));
                }
                // Skipped when neither a MAKE nor a COLOR item is configured.
                if (!values.isEmpty()) {
                    additionalFieldsFieldsHelper.updateAdditionalFieldsValues(values);
                }
            }
        }
        // Reset before the new search so the previous result's id and damages don't carry over to
        // this phone.
        speedCheckId = null;
        clearSpeedCheckDamages();

        // Sent even when speedCheckId was already null.
        SpeedCheckManager.Companion.getInstance().searchByPhone(phone, true);
    }

    @Override
    public void onAddCarDamageServerError(int requestCode) {
    }

    @Override
    public void onGetCarDamagePreExecute() {
    }

    @Override
    public void keyboardNumpadDeleteCharLongPress() {
    }

    @Override
    public void onAddCarDamagePreExecute() {

    }

    @Override
    public void keyboardNumpadOK() {
    }


    @Override
    public void onGetCarDamageServerError(int requestCode) {
    }

    @Override
    public void onCountryCodeClose() {
    }

    @Override
    public void onCountryCodeFailure() {
    }

    @Override
    public void onHotelReminderDialogClose(HotelReminderDialogFragment.CAR_ACTION_TYPE type, CarData carData) {
    }
}

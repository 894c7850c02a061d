package k2m.koli.dialog;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.DamagesActivity;
import k2m.koli.KeyboardNumpad;
import k2m.koli.KeyboardQwerty;
import k2m.koli.MainScreenActivity;
import k2m.koli.NfcAddPhone;
import k2m.koli.NfcKeyboard;
import k2m.koli.components.AdditionalFieldsFieldsHelper;
import k2m.koli.components.HotelFieldsHelper;
import k2m.koli.components.PaymentsArrivalHelper;
import k2m.koli.components.UniversalFieldsHelper;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelCoupon;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.ModelReservation;
import k2m.koli.model.ModelVTicket;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.task.AddCarDamage;
import k2m.koli.task.CarRepark;
import k2m.koli.task.GetCarDamage;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.SpeedCheckManager;
import k2m.koli.utils.Utils;

import pl.selvario.model.ModelNfcCar;
import pl.selvario.model.ModelVipData;
import pl.selvario.speedcheck.model.ModelCar;
import pl.selvario.speedcheck.model.ModelCarDamage;
import pl.selvario.speedcheck.model.ModelPhone;

/**
 * Arrival form dialog. onActivityResult sends each child screen's result to a branch by request
 * code, and several branches end by clicking done again to resume checkout.
 */
public class NewArrivalDialogFragment extends DialogFragment
        implements CountryCodeDialogFragment.CountryCodeCallback
        , KeyboardQwerty.KeyboardQwertyCallback
        , KeyboardNumpad.KeyboardNumpadCallback
        , CarRepark.CarReparkCallback
        , AddCarDamage.AddCarDamageCallback
        , GetCarDamage.GetCarDamageCallback
        , MissingVipStickerInfoDialog.MissingVipStickerInfoDialogCallback
        , UniversalFieldsHelper.PhoneValidCallback
        , HotelReminderDialogFragment.HotelReminderDialogCallback
        , UniversalFieldsHelper.PricingSelectedCallback
        , UniversalFieldsHelper.PlateSearchCallback {
    public static final String TAG = NewArrivalDialogFragment.class.getSimpleName();
    /**
     * These statics are shared by every instance of the dialog and survive after it is dismissed.
     */
    public static int swipedAmount = 0;
    public static CarData carData;
    public static View focusEditText;

    private static ArrayList<Long> paymentPhotosAdded = new ArrayList<>();

    private Button btDone;

    public ArrayList<ModelBaggage> baggageList = new ArrayList<>();

    private boolean nfcStickerSynced = true;
    private boolean isNameChanged = false;
    private boolean backFromUpdatingVip = false;
    private Boolean isNameTemporary;

    private ModelReservation currentReservation = null;

    private ArrayList<pl.selvario.model.ModelCarDamage> listDamages = new ArrayList<>();
    private static ArrayList<pl.selvario.model.ModelCarDamage> helpListDamages = new ArrayList<>();
    private ArrayList<pl.selvario.model.ModelCarDamage> listDamagesHistory = new ArrayList<>();
    private boolean noDamagesChecked;
    private long vipCardNumber = 0;
    private long vipId;
    private ModelNfcCar nfcCar;
    private ModelNfcCar nfcCarServer;
    /**
     * -1 until a sticker number is read.
     */
    private long nfcTag = -1;
    private String pin;
    private int nfcMode;


    HotelFieldsHelper hotelFieldsHelper;
    private AdditionalFieldsFieldsHelper additionalFieldsFieldsHelper;
    private String email;
    private boolean addToProfile = false;
    private boolean isDamagesConfirmed = false;

    private String speedCheckId;

    private UniversalFieldsHelper universalFieldsHelper;
    private PaymentsArrivalHelper paymentsArrivalHelper;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK is dropped for every request code, so a cancelled screen leaves
        // the form as it was.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 59:
                if (data != null) {
                    long nfcCardNumber = data.getLongExtra(NfcKeyboard.KEY_EXTRA_STICKER, -1);
                    String phone = data.getStringExtra(NfcKeyboard.KEY_EXTRA_PHONE);
                    if (nfcCardNumber != -1) {
                        openNfcDialog(nfcCardNumber, data.getParcelableExtra("KEY_EXTRA_CAR_NFC"));
                    } else if (!phone.isEmpty()) {
                        startPhoneCarActivity(phone);
                    }
                }
                break;
            case 44:
                listDamages = DamagesActivity.DamagesActivityIntent.getDamages(data);
                // This static copy is taken now, so later edits to listDamages do not reach it;
                // every instance of the dialog shares it.
                helpListDamages = new ArrayList<>(listDamages);
                Log.v("DamagesActivityArrival", "damages: " + listDamages);
                noDamagesChecked = DamagesActivity.DamagesActivityIntent.isNoDamagesChecked(data);
                isDamagesConfirmed = true;
                listDamagesHistory = DamagesActivity.DamagesActivityIntent.getDamagesHistory(data);
                Log.v("CarRegistration", "addedDamages list size: " + listDamages.size());
                // carData's damages are cleared and refilled so they match the returned list
                // exactly; an empty list leaves the car with none.
                if (carData != null) {
                    carData.getCarDamages().clear();
                    for (int i = 0; i < listDamages.size(); i++) {
                        carData.addModelCarDamage(listDamages.get(i));
                    }
                }
                setDamagesCount();
                Utils.hideProgressDialog(getActivity(), TAG, true);
                break;
            case 92:
                if (data != null) {
                    boolean addDamages = data.getBooleanExtra("KeyAddRemoveDamages$ConfirmDamagesActivity", false);
                    if (addDamages)
                        showDamagesActivity();
                    else {
                        // The flag is set before the simulated click, so the done handler runs
                        // with damages already confirmed.
                        isDamagesConfirmed = true;
                        btDone.performClick();
                    }
                }
                break;
            case 66:
                if (data != null) {
                    fillTezCard(data.getStringExtra("KEY_NEW_CODE"));
                }
                break;
            case 55:
                if (data != null) {
                    // A missing price becomes 0. focusEditText is static and must hold an EditText
                    // here, or the cast throws.
                    int price = data.getIntExtra("KEY_EXTRA_PRICE", 0);
                    ((EditText) focusEditText).setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(price));

                    // The soft keyboard is hidden only on the smartphone layout.
                    if (MainScreenActivity.smartphone) {
                        ((InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(focusEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                break;
            case 60:
                if (data != null) {
                    nfcCar = data.getParcelableExtra("KEY_EXTRA_NFC_TAG");
                    nfcCarServer = data.getParcelableExtra(" KEY_EXTRA_NFC_SERVER");
                    vipId = data.getLongExtra("KEY_EXTRA_VIP_ID", 0);
                    Log.v(TAG, "test vipid:" + vipId);
                    String phone = data.getStringExtra("KEY_EXTRA_PHONE");
                    String lastName = data.getStringExtra("KEY_EXTRA_NAME");
                    String firstName = data.getStringExtra("KEY_EXTRA_FIRST_NAME");
                    addToProfile = data.getBooleanExtra(NfcAddPhone.KEY_EXTRA_PHONE_SAVE, false);
                    // Only this sticker path sets nfcMode to 1.
                    nfcMode = 1;
                    universalFieldsHelper.setBtXPRESSStickerVisibility(View.GONE);

                    // The server copy wins over the tag copy. If both are null, nfcTag keeps its
                    // earlier value (-1 until a sticker is read) and the lookups below use it.
                    if (nfcCarServer != null) {
                        nfcTag = nfcCarServer.getNfcTag();
                        setNfcCar(nfcCarServer, phone, lastName, firstName);
                    } else if (nfcCar != null) {
                        nfcTag = nfcCar.getNfcTag();
                        setNfcCar(nfcCar, phone, lastName, firstName);
                    }

                    // The ticket field gets focus before a sticker ticket is filled into it.
                    universalFieldsHelper.getEtTicket().requestFocus();
                    if (data.hasExtra("TEZKT")) {
                        fillNfcTicket(data.getStringExtra("TEZKT"));
                    }

                    // The lookup runs if either feature is on, but each result is applied only
                    // under its own flag.
                    if (CompanyData.getIsVTicketEnabled() == 1 || CompanyData.getIsDedicatedSpotEnabled() == 1) {
                        ModelVTicket modelVTicket = DatabaseHelper.getInstance(getActivity()).getVTicketByNFC(String.valueOf(nfcTag));
                        Log.v(TAG, "modelVTicket " + modelVTicket);
                        if (modelVTicket != null) {
                            if (modelVTicket.getVTicket() != null) {
                                String ticketNumber = modelVTicket.getVTicket();
                                Log.v(TAG, "vTicket " + ticketNumber);
                                if (CompanyData.getIsVTicketEnabled() == 1) {
                                    universalFieldsHelper.setIsVTicket(true, ticketNumber);
                                }
                            }
                            if (CompanyData.getIsDedicatedSpotEnabled() == 1 && modelVTicket.getDedicatedSpot() != null) {
                                universalFieldsHelper.setSpotValue(modelVTicket.getDedicatedSpot());
                                universalFieldsHelper.setSpotVisibility(View.VISIBLE);
                            }
                        } else {
                            Log.v(TAG, "vTicket null " + nfcTag);
                        }
                    }

                    // This lookup runs whatever the feature flags say, so the room number is
                    // filled even when both v-ticket and dedicated spot are off.
                    ModelVTicket modelVTicket = DatabaseHelper.getInstance(getActivity()).getVTicketByNFC(String.valueOf(nfcTag));
                    if (modelVTicket != null && modelVTicket.getRoomNumber() != null) {
                        if (hotelFieldsHelper != null)
                            hotelFieldsHelper.setRoomNumberValue(modelVTicket.getRoomNumber());
                    }

                    validateForm();
                    isNewVip();
                    // The sticker dialog appears at most once. It opens when an enabled name field
                    // got no value: the first name is checked before the last name. Disabled
                    // fields never require a value, and nothing opens when both names arrived.
                    if (firstName != null && firstName.length() > 0 && lastName != null && lastName.length() > 0) {
                        //do nothing
                    } else {
                        if (!universalFieldsHelper.isFirstNameEnabled() || (firstName != null && firstName.length() != 0)) {
                            if (!universalFieldsHelper.isLastNameEnabled() || (lastName != null && lastName.length() != 0)) {
                                //all ok
                            } else {
                                new MissingVipStickerInfoDialog(lastName, firstName, this).show(getFragmentManager(), MissingVipStickerInfoDialog.TAG);
                            }
                        } else {
                            new MissingVipStickerInfoDialog(lastName, firstName, this).show(getFragmentManager(), MissingVipStickerInfoDialog.TAG);
                        }
                    }
                }
                break;
            case 94:
                if (data != null) {
                    nfcCarServer = data.getParcelableExtra("KEY_EXTRA_CAR");
                    // A missing VIP id becomes -1 here, while the sticker path above uses 0.
                    vipId = data.getLongExtra("KEY_EXTRA_VIP_ID", -1);
                    String phone = data.getStringExtra("KEY_EXTRA_PHONE");
                    String lastName = data.getStringExtra("KEY_EXTRA_NAME");
                    String firstName = data.getStringExtra("KEY_EXTRA_FIRST_NAME");
                    // The pricing id is read as an int and widened. -1 when absent finds no
                    // pricing, and the selection stays unchanged.
                    long pricingId = data.getIntExtra("KEY_EXTRA_PRICING", -1);
                    universalFieldsHelper.setBtXPRESSStickerVisibility(View.GONE);
                    // Only the server car is used here. With none, nfcTag keeps its earlier value.
                    if (nfcCarServer != null) {
                        nfcTag = nfcCarServer.getNfcTag();
                        setNfcCar(nfcCarServer, phone, lastName, firstName);
                    }
                    ModelPrice modelPrice = CompanyData.getPricingById(pricingId);
                    if (modelPrice != null) {
                        universalFieldsHelper.setPricingValue(modelPrice);
                    }

                    if (CompanyData.getIsVTicketEnabled() == 1 || CompanyData.getIsDedicatedSpotEnabled() == 1) {
                        ModelVTicket modelVTicket = DatabaseHelper.getInstance(getActivity()).getVTicketByNFC(String.valueOf(nfcTag));
                        Log.v(TAG, "modelVTicket " + modelVTicket);
                        if (modelVTicket != null) {
                            if (modelVTicket.getVTicket() != null) {
                                String ticketNumber = modelVTicket.getVTicket();
                                Log.v(TAG, "vTicket " + ticketNumber);
                                if (CompanyData.getIsVTicketEnabled() == 1) {
                                    universalFieldsHelper.setIsVTicket(true, ticketNumber);
                                }
                            }
                            if (CompanyData.getIsDedicatedSpotEnabled() == 1 && modelVTicket.getDedicatedSpot() != null) {
                                universalFieldsHelper.setSpotValue(modelVTicket.getDedicatedSpot());
                                universalFieldsHelper.setSpotVisibility(View.VISIBLE);
                            }
                        } else {
                            Log.v(TAG, "vTicket null " + nfcTag);
                        }
                    }

                    ModelVTicket modelVTicket = DatabaseHelper.getInstance(getActivity()).getVTicketByNFC(String.valueOf(nfcTag));
                    if (modelVTicket != null && modelVTicket.getRoomNumber() != null) {
                        if (hotelFieldsHelper != null)
                            hotelFieldsHelper.setRoomNumberValue(modelVTicket.getRoomNumber());
                    }

                    validateForm();
                    isNewVip();
                    if (firstName != null && firstName.length() > 0 && lastName != null && lastName.length() > 0) {
                        //do nothing
                    } else {
                        if (!universalFieldsHelper.isFirstNameEnabled() || (firstName != null && firstName.length() != 0)) {
                            if (!universalFieldsHelper.isLastNameEnabled() || (lastName != null && lastName.length() != 0)) {
                                //all ok
                            } else {
                                new MissingVipStickerInfoDialog(lastName, firstName, this).show(getFragmentManager(), MissingVipStickerInfoDialog.TAG);
                            }
                        } else {
                            new MissingVipStickerInfoDialog(lastName, firstName, this).show(getFragmentManager(), MissingVipStickerInfoDialog.TAG);
                        }
                    }

                }
                break;
            case 67:
                validateForm();
                nfcStickerSynced = true;
                isNewVip();
                break;
            case 62:
                Log.v(TAG, "back from updating vip");
                backFromUpdatingVip = true;
                nfcStickerSynced = true;
                if (carData != null) {
                    carData.setCustomerName(universalFieldsHelper.getLastNameFieldValue());
                    carData.setCustomerFirstName(universalFieldsHelper.getFirstNameFieldValue());
                    // isNameTemporary is a Boolean. Null and true both leave the car's own name
                    // untouched; only an explicit false copies the form names into it.
                    if (isNameTemporary != null && !isNameTemporary) {
                        carData.setName(universalFieldsHelper.getLastNameFieldValue());
                        carData.setFirstName(universalFieldsHelper.getFirstNameFieldValue());
                    }
                }
                // The name flag is cleared before done runs again, so the next pass starts with
                // the names counted as unchanged.
                isNameChanged = false;
                btDone.performClick();
                break;
            case 63:
                if (data != null) {
                    // nfcTag becomes -1 when the result carries no sticker.
                    nfcTag = data.getLongExtra(NfcKeyboard.KEY_EXTRA_STICKER, -1);
                    universalFieldsHelper.setNewVipChecked(false);
                    nfcStickerSynced = true;
                    btDone.performClick();
                }
                break;
            case 47:
                String newPin = data.getStringExtra("INTENT_EXTRA_PIN_STRING");
                // A null or empty PIN keeps the previous one.
                if (!TextUtils.isEmpty(newPin)) {
                    pin = newPin;
                }
                break;
            case 50:
                if (data != null) {
                    ModelPaymentParameter paymentParameter = data.getParcelableExtra("KEY_INTENT_EXTRA_PAYMENT_PARAMETER");

                    // Photo and pricing handling apply only to results with a coupon id above
                    // zero.
                    if (paymentParameter != null && paymentParameter.getCouponId() > 0) {
                        if (paymentParameter.getPaymentPhoto() != null) {
                            paymentParameter.getPaymentPhoto().setAndroidGuid(paymentParameter.getGuid());
                            // The guid goes into a static list shared by all instances, and the
                            // photo is stored offline under that same guid.
                            paymentPhotosAdded.add(paymentParameter.getGuid());
                            DatabaseHelper.getInstance(getActivity()).saveOfflinePhoto(paymentParameter.getPaymentPhoto());
                        }
                        ModelCoupon coupon = CompanyData.getCouponById(paymentParameter.getCouponId());
                        // Coupon pricing replaces the selection only when nothing is selected or
                        // the selected pricing has lockPricing 0, and the coupon names a pricing
                        // id above zero.
                        if ((universalFieldsHelper.getPricingSelectedPosition() == null || universalFieldsHelper.getPricingSelectedPosition().getLockPricing() == 0) && coupon != null && (coupon.getPricingId() > 0)) {
                            ModelPrice modelPrice = CompanyData.getPricingById(coupon.getPricingId());
                            if (modelPrice != null) {
                                universalFieldsHelper.setPricingValue(modelPrice);
                            }
                        }
                    }
                    Log.v(TAG, "onActivityResult " + paymentParameter.realChargedAmount + " name:" + paymentParameter.paymentTypeName);
                    // Both the extra's presence and a true value are needed. swipedAmount is
                    // static and is overwritten only on a swipe, so otherwise it keeps the amount
                    // from an earlier payment.
                    boolean swiped = data.hasExtra("SWIPE") && data.getBooleanExtra("SWIPE", false);
                    if (swiped) {
                        swipedAmount = paymentParameter.getRealChargedAmount();
                    }
                    onMarkedCarAsPaidDialogBeforeCheckinSuccess(paymentParameter, swiped);
                } else {
                    boolean mandatoryPrepay = universalFieldsHelper.getPricingSelectedPosition() != null && universalFieldsHelper.getPricingSelectedPosition().isMandatoryPrepay();
                    paymentsArrivalHelper.generatePaymentButtons(universalFieldsHelper.getPricingSelectedPosition() != null ? universalFieldsHelper.getPricingSelectedPosition().getId() : -1L, mandatoryPrepay);
                }
                break;
            case 78:
                if (data != null) {
                    baggageList = data.getParcelableArrayListExtra("KeyBaggage$BaggageActivity");
                    // A missing list becomes empty, so the helper never receives null.
                    if (baggageList == null) {
                        baggageList = new ArrayList<>();
                    }
                    universalFieldsHelper.setBaggageList(baggageList);
                    validateForm();
                }
                break;
            case 80:
                if (data != null) {
                    ModelReservation reservation = data.getParcelableExtra("KeyReservation$ReservationActivity");
                    if (reservation != null) {
                        applyReservation(reservation);
                    } else {
                        // The old reservation is passed for clearing before the field is nulled;
                        // swapping the two lines would pass null.
                        clearReservation(currentReservation);
                        currentReservation = null;
                        SpeedCheckManager.Companion.getInstance().setSearchByPhoneResultPassed();
                        validatePhone(false);
                    }
                }
                break;
            case 85:
                if (data != null) {
                    ModelPhone modelPhone = data.getParcelableExtra("KeyPhone$SearchByPhoneActivity");
                    if (modelPhone != null) {
                        // Null and "-2" skip all clearing. "-100" clears names and email but keeps
                        // the plate, make and color. Any other id also resets the plate and marks
                        // make and color with a "-- name --" placeholder.
                        if (speedCheckId != null && !speedCheckId.equals("-2")) {
                            universalFieldsHelper.setFirstNameFieldValue("");
                            universalFieldsHelper.setLastNameFieldValue("");
                            email = null;
                            if (!speedCheckId.equals("-100")) {
                                universalFieldsHelper.setCarPlateValue("");
                                List<Pair<ArrivalOrderItem, String>> additionalFieldsData = new ArrayList<>();
                                ArrivalOrderItem output = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.MAKE);
                                if (output != null) {
                                    String incorrectValueWarning = "-- " + output.getNameFromEnum(getContext()) + " --";
                                    additionalFieldsData.add(new Pair<>(output, incorrectValueWarning));
                                }
                                ArrivalOrderItem second = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.COLOR);
                                if (second != null) {
                                    String incorrectValueWarning = "-- " + second.getNameFromEnum(getContext()) + " --";
                                    additionalFieldsData.add(new Pair<>(second, incorrectValueWarning));
                                }
                                if (!additionalFieldsData.isEmpty())
                                    additionalFieldsFieldsHelper.updateAdditionalFieldsValues(additionalFieldsData);
                            }
                        }

                        // The speed check id is reset and its damages cleared before the new
                        // result is applied, so the result lands on a cleared form.
                        speedCheckId = null;
                        clearSpeedCheckDamages();
                        applySearchByPhoneResult(modelPhone);
                    }
                }
                break;
            case 86:
                if (data != null) {
                    ModelCar modelCar = data.getParcelableExtra("KeyCar$SearchByPlateActivity");
                    if (modelCar != null) {
                        if (speedCheckId != null && !speedCheckId.equals("-2")) {
                            // The plate search clears the phone instead of the plate, because the
                            // plate comes from the result.
                            universalFieldsHelper.setPhoneValue("", false);
                            universalFieldsHelper.setFirstNameFieldValue("");
                            universalFieldsHelper.setLastNameFieldValue("");
                            email = null;

                            if (!speedCheckId.equals("-100")) {
                                List<Pair<ArrivalOrderItem, String>> additionalFieldsData = new ArrayList<>();
                                ArrivalOrderItem output = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.MAKE);
                                if (output != null) {
                                    String incorrectValueWarning = "-- " + output.getNameFromEnum(getContext()) + " --";
                                    additionalFieldsData.add(new Pair<>(output, incorrectValueWarning));
                                }
                                ArrivalOrderItem second = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.COLOR);
                                if (second != null) {
                                    String incorrectValueWarning = "-- " + second.getNameFromEnum(getContext()) + " --";
                                    additionalFieldsData.add(new Pair<>(second, incorrectValueWarning));
                                }
                                if (!additionalFieldsData.isEmpty())
                                    additionalFieldsFieldsHelper.updateAdditionalFieldsValues(additionalFieldsData);
                            }
                        }

                        speedCheckId = null;
                        clearSpeedCheckDamages();
                        applySearchByPlateResult(modelCar);
                    }
                }
                break;
            case 89:
                if (data != null) {
                    long modelVipCardNumber = data.getLongExtra("KeyVipCardNumber$VipCardActivity", 0);
                    ModelVipData modelVipData = data.getParcelableExtra("KeyVipData$VipCardActivity");
                    if (modelVipData != null) {
                        applyVipCardData(modelVipCardNumber, modelVipData);
                    } else if (vipCardNumber == modelVipCardNumber) {
                        vipCardNumber = 0;
                    }
                }
                break;
            default:
                break;
        }
    }
}

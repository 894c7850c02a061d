/*
 * Runs the checkout screen for one car as a dialog. It lists the payments, lets staff edit
 * optional additional services, take or reverse payments and view damages, and then checks the car
 * out, optionally printing or emailing a receipt. The dialog works on a copy of the car kept in
 * the static carData. The static paymentsHelper draws the payment buttons and the payments table
 * and holds the queue of pending reversals; both static fields survive recreation of the fragment
 * within the process. checkoutStatus bits and the remaining balance decide whether the two
 * checkout buttons are enabled. Payment, PIN, price and damage steps run through
 * startActivityForResult, and onActivityResult sends each request code to the next step.
 * checkoutCar ends with carReturn, which saves the return offline, and closeCheckout, which
 * releases the swiper and the logout hold.
 */
package k2m.koli.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import k2m.koli.BillToRoomOperaActivity;
import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.DamagesActivity;
import k2m.koli.MainScreenActivity;
import k2m.koli.MarkAsPaidActivity;
import k2m.koli.R;
import k2m.koli.TicketInfoFragment;
import k2m.koli.ValidatePINActivity;
import k2m.koli.broadcast.CarDataUpdateReceiver;
import k2m.koli.components.NoSelectionEditText;
import k2m.koli.components.SeekBarAsSwitch;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelCarReturn;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.model.ModelPhotoHistory;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.task.CarRegistration;
import k2m.koli.task.CarReturn;
import k2m.koli.task.GetCarDamage;
import k2m.koli.task.GetCarPayment;
import k2m.koli.task.ReversePaymentTransactions;
import k2m.koli.utils.Config;
import k2m.koli.utils.DamageUtils;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.PaymentsHelper;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.PricingCalculations;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.Utils;
import k2m.koli.utils.cardswiper.CardSwiper;
import k2m.koli.utils.cardswiper.CardSwiperType;
import k2m.koli.utils.events.LogoutEvent;
import k2m.koli.utils.filter.PriceInputFilter;

import org.greenrobot.eventbus.EventBus;

import pl.selvario.model.ModelCarDamage;

public class CheckoutDamageDialogFragment extends DialogFragment implements GetCarPayment.GetCarPaymentCallback, GetCarDamage.GetCarDamageCallback, CarRegistration.CarRegistrationCallback, PaymentsHelper.PaymentsHelperCallback, ReversePaymentDialog.ReversePaymentDialogCallback, ReversePaymentTransactions.ReversePaymentTransactionsCallback {
    private static final String TAG = CheckoutDamageDialogFragment.class.getSimpleName();
    /**
     * Tag of the dialog that offers to check out anyway when the damage screen reports that it
     * could not load or save damages.
     */
    private static final String CHECKOUT_ERROR_DIALOG_TAG = "CheckoutErrorDialogTag$CheckoutDamageDialogFragment";

    /**
     * Bundle keys for saved state. The email keys are written and read as string literals with the
     * same values.
     */
    public static final String KEY_TIMESTAMP = "KEY_TIMESTAMP";
    public static final String KEY_PRICING_ID = "KEY_PRICING_ID";
    public static final String KEY_EXTRA_CAR_ID = "KEY_EXTRA_CAR_ID";
    public static final String KEY_EMAIL = "KEY_EMAIL";
    public static final String KEY_EMAIL_RECEIPT = "KEY_EMAIL_RECEIPT";

    /**
     * Root of the inflated layout. showEmailBox looks up the email section through it, so it must
     * not be called before onCreateView has run.
     */
    public View view;
    /**
     * Static, so a fragment rebuilt through the no-argument constructor still sees the callback
     * given to the two-argument constructor. updateCallback replaces it only with a non-null
     * value.
     */
    public static CarReturn.CarReturnCallback callback;
    /**
     * Static working copy of the car being checked out. onCreate and checkoutCar reload it from
     * CompanyData by carId when it is null, and carReturn sets it to null when the car was also
     * selected on the main screen or in the ticket info.
     */
    public static CarData carData = null;
    /**
     * Static damage count. It is reset to 0 on a fresh open, restored from the bundle on
     * recreation and changed only through updateDamagesCount. carReturn reads it to mark the car
     * as damaged.
     */
    private static int numberDamages = 0;
    /**
     * Static helper that draws the payment buttons and table and holds the reversal queue. It is
     * replaced whenever the screen enters or leaves reverse mode, or after payments are fetched
     * again.
     */
    private static PaymentsHelper paymentsHelper;

    /**
     * Id of the car, kept as a string so the car can be reloaded from CompanyData after the static
     * copy is lost.
     */
    private String carId;
    /**
     * Pricing id captured when the dialog opens. The update receiver compares it with the car's
     * current pricing to detect a pricing change.
     */
    public long pricingId;
    /**
     * Bit set of reasons that block checkout. STATUS_SERVICE_1 means a switched-on service has no
     * price, and STATUS_PAYMENTS means a balance is still due. Any non-zero value keeps both
     * checkout buttons disabled wherever it is tested.
     */
    byte checkoutStatus = 0;
    /**
     * Distinct powers of two, so they can be OR-ed together. For example, a missing service price
     * plus a balance due gives 1 | 8 = 9. Each bit is cleared by subtraction only after a test
     * shows it is set, so the subtraction never borrows from another bit.
     */
    public final static byte STATUS_SERVICE_1 = 1;
    public final static byte STATUS_SERVICE_2 = 2;
    public final static byte STATUS_SERVICE_3 = 4;
    public final static byte STATUS_PAYMENTS = 8;
    /**
     * One bit per service position, set on a fresh open for every service that is switched on but
     * has price -1. For example, pending services at positions 0 and 2 give 1 | 4 = 5.
     * showAdditionalServices shows only the rows whose bit is set.
     */
    public static byte serviceToView = 0;

    /**
     * Callback of the "accept_changes" dialog that openPaymentDialog shows while reversals are
     * queued. Yes submits the queue by clicking the reverse button; yes and no both remove the
     * dialog by its tag. onCreateView rebinds this callback to a restored dialog.
     */
    final CustomDialogFragment.CustomDialogFragmentCallback accept_changesCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
            // performClick runs the reverse button's listener. While reverse mode is on and the
            // queue is not empty, that listener sends the queued reversals.
            btReverseTransaction.performClick();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("accept_changes");
            if (prev != null) {
                ft.remove(prev);
            }
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state, instead of throwing.
            ft.commitAllowingStateLoss();
        }

        @Override
        public void on3rdClicked() {
        }

        @Override
        public void onNoClicked() {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("accept_changes");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.commitAllowingStateLoss();
        }

        @Override
        public void onClose() {

        }
    };

    // UI components
    Button btDamages;
    Button btReverseTransaction;
    LinearLayout llPricing;
    LinearLayout llServices;
    LinearLayout llPlaceForServices;
    private LinearLayout llBlackList;
    Button btCheckoutAndPrint;
    Button checkoutDamagedButton;
    private Button btEmailReceipt;
    /**
     * Pending damage fetch, kept so onDestroy can cancel it. Both damage callbacks set it back to
     * null.
     */
    private GetCarDamage getCarDamage = null;
    /**
     * Set when the screen reaches a state with nothing left to pay, then saved and restored with
     * the bundle.
     */
    private boolean showBox = false;
    private String email;
    private boolean emailReceipt;
    LinearLayout llReceipt;
    LinearLayout llButtons;
    /**
     * CHOOSE_PRICE field that is waiting for the price picker (request 55). onActivityResult
     * writes the picked price into it and then clears this reference.
     */
    NoSelectionEditText focusEditText;

    /**
     * True only while a checkout started by the checkout-and-print button is running. checkoutCar
     * clears it after reading it, and a failed email check or a disabled printer also clears it.
     */
    private boolean printReceipt = false;
    /**
     * Request code of the last successful activity result. onResume acts on it once and then
     * resets it to -1.
     */
    private int requestCode = -1;
    TableLayout tlPayments;
    private ModelPayment payment;
    AnimationDrawable frameAnimation;
    private String pin;
    /**
     * PIN sent with reversal requests. It is taken from the PIN activity (request 57), or from the
     * only active employee or the company PIN.
     */
    private String rev_trans_pin = null;
    /**
     * Payment list used by the service watchers and the switch; recalculation runs only while it
     * is non-null. It is replaced from the car or from a payment fetch.
     */
    private List<ModelPaymentTransaction> carPaymentList = new ArrayList<>();

    /**
     * One entry per service row, in the same order as additionalServicesSort.
     * getResultAdditionalServices looks up the row for service i by that position.
     */
    ArrayList<FieldsToSend> additionalServicesFields;
    /**
     * Points at carData.additionalServices itself, so service edits made through it change the
     * car.
     */
    ArrayList<ModelAdditionalService> additionalServicesSort;

    /**
     * Checkout time taken on a fresh open and saved in the bundle, so a car reloaded after
     * recreation gets the same dateOut.
     */
    private long timestamp;


    /**
     * Receives car data updates while in park-to-pay mode. onCreate registers it and onDestroy
     * unregisters it. The registered flag makes repeated register and unregister calls harmless.
     */
    public CarDataUpdateReceiver carDataUpdateReceiver = new CarDataUpdateReceiver() {
        boolean registered = false;

        @Override
        public synchronized void onCarDataUpdateSuccess(String carId) {

            // Ignores updates once the fragment is detached, before a car is loaded, or for any
            // other car id.
            if (getActivity() == null || carData == null || !carData.getId().equals(carId))
                return;

            // Merges stored transactions into the screen's list, matched by androidGuid. A server
            // id is copied only when the stored one has an id and the screen's one does not yet;
            // for example, stored 512 and screen 0 gives 512. Card type, number and auth code are
            // always copied on a match.
            CarData update = CompanyData.getCarByIdAllCars(carId);
            if (update != null) {
                for (ModelPaymentTransaction database : update.getPaymentList()) {

                    for (ModelPaymentTransaction view : carData.getPaymentList()) {
                        boolean found = false;
                        if (view.getAndroidGuid() == database.getAndroidGuid() && (database.getId() > 0 && view.getId() <= 0)) {
                            view.setId(database.getId());
                            found = true;
                        }
                        if (view.getAndroidGuid() == database.getAndroidGuid()) {
                            view.setCreditCardAuthCode(database.getCreditCardAuthCode());
                            view.setCreditCardNumber(database.getCreditCardNumber());
                            view.setCreditCardType(database.getCreditCardType());
                            found = true;
                        }
                        if (found)
                            break;
                    }
                }
            }
            carData.updatePayments();
            // From here on, carPaymentList points at the car's own payment list.
            carPaymentList = carData.getPaymentList();

            for ( ModelPaymentTransaction n : carData.getPaymentList())  {
                Log.v("REVTRAN", "update.getPaymentDef " + n.getPaymentDefinition());
            }


            int currentBalance = 0;
            if (carPaymentList != null) {
                // When the pricing changed since the dialog opened, the checkout amounts and the
                // charge are reset from the car's current amounts, and the new pricing id is
                // adopted so the reset happens once per change.
                if (pricingId != 0 && pricingId != carData.getPricingId()) {
                    carData.setCheckoutAmountLeft(carData.getAmountLeft());
                    pricingId = carData.getPricingId();
                    carData.setCharge(carData.getAmountLeft());
                    carData.setCheckoutAmountTotal(carData.getAmountTotal());
                }
                Log.v("REVTRAN", "carData checkoutAmount " + carData.getCheckoutAmountLeft());
                // A negative checkout amount means it is not set, so the car's own amount left is
                // used. For example, checkout left -1 and amount left 500 gives a balance of 500.
                currentBalance = carData.getCheckoutAmountLeft() < 0 ? carData.getAmountLeft() : carData.getCheckoutAmountLeft();

                updatePayments();

                if (currentBalance > 0) {
                    checkoutStatus |= STATUS_PAYMENTS;
                } else {
                    if ((checkoutStatus & STATUS_PAYMENTS) == STATUS_PAYMENTS)
                        checkoutStatus -= STATUS_PAYMENTS;
                }
            }
            // Rebuilds the service rows, then hides the services section when no switched-on
            // service lacks a price and none was flagged when the dialog opened.
            showAdditionalServices();
            if (!undefinedServicePayment() && serviceToView <= 0)
                llServices.setVisibility(View.GONE);


            // The print button is shown only when a Bluetooth adapter exists and is on, the
            // printer preference is 1 and the car shows receipts. Both other branches hide it.
            if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON && SharedPreferencesUtils.readPrinterEnabled(getActivity()) == 1 && carData.shouldShowReceipt()) {
                btCheckoutAndPrint.setVisibility(View.VISIBLE);
            } else if (MainScreenActivity.smartphone)
                btCheckoutAndPrint.setVisibility(View.GONE);
            else
                btCheckoutAndPrint.setVisibility(View.GONE);

            Log.v(TAG, "checkoutStatus:" + checkoutStatus + " currentBalance:" + currentBalance);
            // Runs after updatePayments, which also sets the enabled state, so this stricter test
            // of checkoutStatus and balance has the final say.
            if (checkoutStatus > 0 || currentBalance > 0) {
                btCheckoutAndPrint.setEnabled(false);
                checkoutDamagedButton.setEnabled(false);
            } else {
                btCheckoutAndPrint.setEnabled(true);
                checkoutDamagedButton.setEnabled(true);

            }

            Log.v(TAG, "carData.getPaymentTransactionCanReverse().size():" + carData.getPaymentTransactionCanReverse().size());
            // The reverse button is enabled only when the car has at least one reversible
            // transaction.
            if (carData.getPaymentTransactionCanReverse().size() == 0) {
                btReverseTransaction.setEnabled(false);
            } else {
                btReverseTransaction.setEnabled(true);
            }
        }

        @Override
        public void register(Context context) {
            // Guard flag, so a second register call does not register the receiver twice.
            if (!registered) {
                registered = true;
                super.register(context);
            }
        }

        @Override
        public void unregister(Context context) {
            if (registered) {
                registered = false;
                super.unregister(context);
            }
        }

        @Override
        public void onCarDataUpdatePreExecute(String carId) {

        }

    };
    private List<ModelPaymentParameter> carPayments = new ArrayList<>();


    /**
     * Constructor the framework uses when it recreates the fragment. The state it needs comes from
     * the static fields and the bundle.
     */
    public CheckoutDamageDialogFragment() {
        super();
    }

    /**
     * Works on the result of car.copy() with isPaid reset to 0, not on the object passed in. The
     * callback is stored statically.
     */
    public CheckoutDamageDialogFragment(CarData car, CarReturn.CarReturnCallback cb) {
        super();
        callback = cb;
        carData = car.copy();
        carData.isPaid = 0;
        carId = carData.getId();
    }


    public static int getNumberDamages() {
        return numberDamages;
    }


    /**
     * Clears STATUS_SERVICE_1, then sets it again and returns true at the first service whose
     * price is -1 and whose status is above 0. An empty service list gives false with the bit
     * cleared.
     */
    private boolean undefinedServicePayment() {
        if ((checkoutStatus & STATUS_SERVICE_1) == STATUS_SERVICE_1)
            checkoutStatus -= STATUS_SERVICE_1;
        for (ModelAdditionalService n : carData.additionalServices) {
            if (n.getPrice() == -1 && n.getStatus() > 0) {  // price not defined yet and service marked to send
                checkoutStatus |= STATUS_SERVICE_1;
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the static callback only when the new one is not null.
     */
    public void updateCallback(CarReturn.CarReturnCallback cb) {
        if (cb != null) {
            CheckoutDamageDialogFragment.callback = cb;
        }
    }

    EditText etEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Holds off logout while checkout is open. closeCheckout releases the hold and posts any
        // logout that was requested in the meantime.
        CompanyData.setDoNotLogout(true);

        // Connects a card swiper only when the company needs one and a swiper type is stored in
        // the preferences.
        if (CompanyData.isSwiperNeeded() && SharedPreferencesUtils.readSwiperTypeEnabled(getActivity()) != null) {
            connectToSwiper();
        }


        // Recreation: the saved fields come back from the bundle. If the static car copy is gone,
        // the car is reloaded by id and gets the saved timestamp as dateOut, so the checkout time
        // does not move.
        if (savedInstanceState != null) {
            numberDamages = savedInstanceState.getInt("numberDamages");
            carId = savedInstanceState.getString("carId");
            showBox = savedInstanceState.getBoolean("showBox");
            timestamp = savedInstanceState.getLong(KEY_TIMESTAMP);
            pricingId = savedInstanceState.getLong(KEY_PRICING_ID);
            payment = savedInstanceState.getParcelable("payment");

            if (carId != null && carData == null) {
                Log.v(TAG, "CARDATA NULL");

                carData = CompanyData.getCarByIdAllCars(carId).copy();

                carData.dateOut = timestamp;
                carData.dateOutUtcTimestamp = DateUtils.toServerTimeMillis(carData.dateOut);

            }
        } else {
            // Fresh open: the checkout time is now, and serviceToView is rebuilt from scratch
            // because the static field may hold bits from an earlier dialog.
            timestamp = DateUtils.getCurrentLocationTimeMillis();

            CheckoutDamageDialogFragment.serviceToView = 0;
            if (carData.additionalServices != null) {
                for (int i = 0; i < carData.additionalServices.size(); i++) {
                    ModelAdditionalService n = carData.additionalServices.get(i);
                    if (n.getPrice() == -1 && n.getStatus() > 0) {
                        // Sets the bit for position i; for example, i = 3 adds 8.
                        CheckoutDamageDialogFragment.serviceToView |= 1 << i;
                        Log.v(TAG, "additionalService to view " + n.getServiceName() + " price: " + n.getPrice() + "  serviceToView+ " + CheckoutDamageDialogFragment.serviceToView);
                    } else {
                        Log.v(TAG, "additionalService to hide " + n.getServiceName() + " price: " + n.getPrice());
                    }
                }
            }

            // Reset on a fresh open because the static count may hold the value of an earlier
            // checkout.
            numberDamages = 0;
            if (carData != null) {
                // Keeps a dateOut already on the car. Otherwise it stamps the open time and
                // derives the server-side timestamp from it with DateUtils.toServerTimeMillis.
                if (carData.dateOut <= 0) {
                    carData.dateOut = timestamp;
                    carData.dateOutUtcTimestamp = DateUtils.toServerTimeMillis(carData.dateOut);
                }
                carId = carData.getId();
            } else if (carId != null) {
                Log.v(TAG, "CARDATA NULL 2");
                carData = CompanyData.getCarByIdAllCars(carId).copy();
                carData.dateOut = timestamp;
                carData.dateOutUtcTimestamp = DateUtils.toServerTimeMillis(carData.dateOut);
            }
            // The pricing at open time, used later by the update receiver to notice a pricing
            // change.
            pricingId = carData.getPricingId();
        }

        // The update receiver matters only in park-to-pay mode; onDestroy unregisters it under the
        // same condition.
        if (CompanyData.isParkToPay()) {
            carDataUpdateReceiver.register(getActivity());
        }

        // A charge of -1 means not set, so it is filled with the amount left. checkoutCar and the
        // back button set it back to -1.
        if (carData.getCharge() == -1) {
            carData.setCharge(carData.getAmountLeft());
        }
    }

    /**
     * Shows the email section with the soft keyboard kept hidden. Clearing focus stops the email
     * field from opening the keyboard by itself.
     */
    private void showEmailBox() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        LinearLayout llEmail = (LinearLayout) view.findViewById(R.id.llEmail);
        llEmail.setVisibility(View.VISIBLE);
        etEmail.clearFocus();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back key is consumed for every key event, so the dialog closes only through the back
        // image, which also deletes local payments and releases the logout hold.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Consume the back key
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.v("Checkout", "back");
                    return true; // Consumed
                } else {
                    return false; // Not consumed
                }
            }
        });

        // The keyboard starts hidden, and the window resizes when the keyboard appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    private void performCheckout() {
        // Nothing happens when validation fails; isCheckoutValid has already shown why.
        if (isCheckoutValid()) {
            // When checkout damages are enabled, the damages button is hidden and the damage
            // screen becomes a required step. It opens with request 95, and onActivityResult calls
            // checkoutCar when it returns.
            if (btDamages.getVisibility() == View.GONE && isDisplayDamages()) {
                // Show damages if damages button not displayed
                displayDamages(true);
            } else {
                // Damages button is shown, check out directly
                checkoutCar();
            }
        }
    }


    private boolean isDisplayDamages() {
        if (carData != null) {
            return true;
        } else {
            Log.e(TAG, "carData == null!");
            return false;
        }
    }

    /**
     * The car id must parse as a long, or Long.parseLong throws.
     */
    private void displayDamages(boolean isCheckout) {
        // Display damages
        final DamagesActivity.DamagesActivityIntent intent = new DamagesActivity.DamagesActivityIntent(getActivity(),
                Long.parseLong(carData.getId()), // Car id
                null, // No pre-initialized damages
                ModelCarDamage.DamageType.CHECKED_OUT);
        // Request 95 continues the checkout when the damage screen returns; request 44 only
        // refreshes the damage count.
        this.startActivityForResult(intent, isCheckout ? 95 : 44);
    }

    private boolean isCheckoutValid() {
        // Email receipt requested but address invalid
        if (emailReceipt && !validateEmail()) {
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            final CustomDialogFragment newFragment = new CustomDialogFragment(2, getString(R.string.email),
                    getString(R.string.invalid_email), getString(R.string.ok), null, null, 0);
            newFragment.show(ft, "WrongEmailDialog");
            // A failed email check also cancels any pending print request, so the next attempt
            // starts without it.
            printReceipt = false;
            return false;
        }

        // Hides the keyboard before checkout goes on, when the activity and the email field are
        // available.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            final Object inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null && etEmail != null) {
                ((InputMethodManager) inputMethodManager).hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
            }
        }
        return true;
    }

    private void checkoutCar() {

        // Reloads the car when the static copy has been lost. A missing car makes the lookup throw
        // NullPointerException, which is caught here.
        if (carData == null && carId != null) {
            try {
                carData = (CompanyData.getCarByIdAllCars(carId).copy());
            } catch (NullPointerException e) {

            }
        }
        // Marks the charge as not set again, so the next checkout of this car starts fresh in
        // onCreate.
        carData.setCharge(-1);

        // Stores the service matrix read from the screen on the car before it is saved.
        if (CompanyData.isParkToPay()) carData.additionalServices_db = getResultAdditionalServices();

        // A receipt is printed only in park-to-pay mode with at least one payment. The payment
        // list is first pushed to the car CompanyData holds, so the printing code sees the same
        // payments.
        if (printReceipt) {
            if (CompanyData.isParkToPay() && carData.getPaymentList().size() > 0) {
                try {
                    CompanyData.getCarById(carData.getId()).setPaymentList(carData.getPaymentList());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ((MainScreenActivity) getActivity()).onPrintCheckoutReceipt(carData.getId(), carData);
            }
        }

        // Cleared whether or not a receipt was printed, so a later plain checkout does not print.
        printReceipt = false;


        // While a switched-on service still lacks a price and compareAdditionalServices reports a
        // difference, the car is saved before the dialog closes. A car with a non-positive id is
        // updated in the local database and closed at once. Otherwise CarRegistration sends it,
        // and onCarRegistrationSuccess does the closing.
        if (CompanyData.isParkToPay() && undefinedServicePayment()) {
            if (!carData.compareAdditionalServices(additionalServicesSort)) {

                if (carData.getIdAsInt() <= 0) {
                    carData.additionalServices_db = getResultAdditionalServices();
                    DatabaseHelper.getInstance(getActivity()).getCarDataDao().update(carData);
                    getFragmentManager().popBackStack();
                    getFragmentManager().beginTransaction().remove(this).commit();
                    carReturn();
                    closeCheckout();
                } else
                    new CarRegistration(carData, getActivity(), this).execute();

                // Returns here so the normal close below does not run a second time.
                return;
            }
        }
        // Removal may fail once the fragment is detached. The exception is ignored so that
        // carReturn and closeCheckout still run.
        try {
            getFragmentManager().popBackStack();
            getFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception e) {

        }
        // carReturn must run before closeCheckout, because closeCheckout may post a logout event.
        carReturn();
        closeCheckout();
    }

    private void updateDamagesCount(final Integer count) {
        // Null keeps the current count; this is how onCreateView refreshes the label.
        if (count != null) {
            numberDamages = count;
        }
        // The label changes only while the button is visible. For example, a count of 3 reads as
        // the damages text followed by " (3)".
        if (btDamages.getVisibility() == View.VISIBLE) {
            if (numberDamages > 0) {
                btDamages.setText(getString(R.string.damages) + " (" + numberDamages + ")");
            } else {
                btDamages.setText(getString(R.string.damages));
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The rest of this method expects the static carData to be loaded, which onCreate does
        // first.
        view = inflater.inflate(R.layout.checkoutdamage, container, false);
        etEmail = (EditText) view.findViewById(R.id.etEmail);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        Utils.textViewGradient((TextView) view.findViewById(R.id.header_payment));
        Utils.textViewGradient((TextView) view.findViewById(R.id.header_services));
        Utils.textViewGradient((TextView) view.findViewById(R.id.header_receipt));
        llPlaceForServices = (LinearLayout) view.findViewById(R.id.llPlaceForServices);
        llBlackList = (LinearLayout) view.findViewById(R.id.llBlackList);
        btCheckoutAndPrint = (Button) view.findViewById(R.id.checkoutAndPrint);
        llReceipt = (LinearLayout) view.findViewById(R.id.llReceipt);
        llServices = (LinearLayout) view.findViewById(R.id.llServices);
        llPricing = (LinearLayout) view.findViewById(R.id.llPricing);
        llButtons = (LinearLayout) view.findViewById(R.id.llButtons);

        tlPayments = (TableLayout) view.findViewById(R.id.payments);

        btDamages = (Button) view.findViewById(R.id.btDamages);
        btReverseTransaction = (Button) view.findViewById(R.id.btReverseTransaction);
        checkoutDamagedButton = (Button) view.findViewById(R.id.checkout);

        btEmailReceipt = (Button) view.findViewById(R.id.btEmailReceipt);


        // Toggles whether a receipt is emailed. On shows a green background; off shows the theme's
        // default button. isCheckoutValid checks the address only while this is on.
        btEmailReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etEmail.requestFocus();
                emailReceipt = !emailReceipt;
                if (emailReceipt) {
                    btEmailReceipt.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blank_green));
                } else {
                    if (Config.getTheme() == R.style.Theme_Dark) {
                        btEmailReceipt.setBackgroundDrawable(getResources().getDrawable(R.drawable.blank_btn));
                    } else {
                        btEmailReceipt.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_button_custom));
                    }
                }

            }
        });
        // The header shows the ticket number, or the VTicket value when the ticket number is
        // "-10". Only the dark theme adds the gradient.
        if (Config.getTheme() == R.style.Theme_Dark) {
            ((TextView) view.findViewById(R.id.header_ticket)).setText(((TextView) view.findViewById(R.id.header_ticket)).getText() + "    " + (carData.getTicketNo().equals("-10") ? carData.getVTicket() : carData.getTicketNo()));
            Utils.textViewGradient((TextView) view.findViewById(R.id.header_ticket));
        } else {
            ((TextView) view.findViewById(R.id.header_ticket)).setText(((TextView) view.findViewById(R.id.header_ticket)).getText() + "    " + (carData.getTicketNo().equals("-10") ? carData.getVTicket() : carData.getTicketNo()));
        }

        ((ImageView) view.findViewById(R.id.btBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Leaving without checking out: the charge goes back to not set, and local
                // payments and checkout amounts are dropped.
                if(carData != null){
                    carData.setCharge(-1);
                }
                deleteLocalPayments();

                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    final Object inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null && etEmail != null) {
                        ((InputMethodManager) inputMethodManager).hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
                    }
                }

                // Pops and removes the dialog, re-runs an active search on the main screen, and
                // then releases the logout hold.
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(CheckoutDamageDialogFragment.this).commit();

                if (MainScreenActivity._instance != null && CompanyData.isSearch()) {
                    MainScreenActivity._instance.executeSearch();
                }

                closeCheckout();
            }
        });
        // With checkout damages enabled, the damages button is hidden and performCheckout opens
        // the damage screen. Otherwise the button shows the count and opens the damages for
        // viewing only.
        if (CompanyData.isCheckoutDamageEnable()) {
            btDamages.setVisibility(View.GONE);
        } else {
            btDamages.setVisibility(View.VISIBLE);
            updateDamagesCount(null);
            btDamages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isDisplayDamages()) {
                        // Display damages
                        displayDamages(false);
                    }
                }
            });
        }
        // Plain checkout; printReceipt is cleared in case an earlier print attempt left it set.
        checkoutDamagedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printReceipt = false;
                performCheckout();
            }
        });

        // Same path as plain checkout; only the print flag differs, and checkoutCar reads it.
        btCheckoutAndPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printReceipt = true;
                performCheckout();
            }
        });

        // The reverse button has three states. Outside reverse mode (hasAdditionalCell false) it
        // gets a PIN and enters reverse mode. In reverse mode with queued reversals it submits
        // them. In reverse mode with an empty queue it leaves reverse mode and enables checkout
        // again.
        btReverseTransaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "zmianiamy na ok? " + (payment != null) + " : " + (!paymentsHelper.hasAdditionalCell()));
                // The code treats hasAdditionalCell() as "reverse mode is on". In shared mode with
                // more than one active employee, the PIN comes from the PIN activity (request 57),
                // which finishes the switch in onActivityResult.
                if (paymentsHelper != null && !paymentsHelper.hasAdditionalCell()) {
                    ArrayList<ModelEmployee> employees = CompanyData.getActiveEmployees();
                    if (CompanyData.getIsSharedMode() && employees.size() > 1) {
                        Intent intent = new Intent(getActivity(), ValidatePINActivity.class);
                        intent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
                        startActivityForResult(intent, 57);
                    } else {
                        String pin = CompanyData.getPin();
                        // Without a PIN prompt, the only active employee's PIN is used, or the
                        // company PIN otherwise.
                        if (employees.size() == 1) {
                            pin = employees.get(0).pin;
                        }
                        rev_trans_pin = pin;
                        // A new helper built with the reverse flag set draws the reverse cells.
                        // Checkout stays disabled until reverse mode ends.
                        paymentsHelper = new PaymentsHelper(getActivity(), carData, true, CheckoutDamageDialogFragment.this, true);
                        updatePayments();
                        btReverseTransaction.setText(getString(R.string.done));

                        btCheckoutAndPrint.setEnabled(false);
                        checkoutDamagedButton.setEnabled(false);
                    }
                } else if (paymentsHelper.getRevTransaction() != null && paymentsHelper.getRevTransaction().size() != 0) {
                    // Splits the queue: reversals of payments taken during this checkout
                    // (isCheckout) need no server call, while the others are sent with
                    // rev_trans_pin.
                    Log.v("RevTrans", "onclick reverse payment");
                    ArrayList<ModelPaymentTransaction> toReverse = new ArrayList<>();
                    ArrayList<ModelPaymentTransaction> toDeleteLocal = new ArrayList<>();
                    for (ModelPaymentTransaction revTransaction : paymentsHelper.getRevTransaction()) {
                        Log.v("RevTrans", "transaction " + revTransaction.isCheckout() + " ; " + revTransaction.getAmount());
                        if (revTransaction.isCheckout()) toDeleteLocal.add(revTransaction); else toReverse.add(revTransaction);
                    }
                    // Server reversals finish in onReversePaymentTransactionsSuccess or
                    // onReversePaymentTransactionsError.
                    if (toReverse.size() > 0) {
                        new ReversePaymentTransactions(carData.getId(), toReverse, null, rev_trans_pin, CheckoutDamageDialogFragment.this).execute();
                    }
                    // With only local payments queued, the success handler is called directly with
                    // null. It removes every queued transaction by androidGuid and deletes the
                    // checkout-made ones from the local database.
                    if (toReverse.size() == 0) {
                        onReversePaymentTransactionsSuccess(null);
                    }

                } else {
                    // Empty queue: leaves reverse mode by rebuilding the helper in normal mode.
                    btReverseTransaction.setText(getString(R.string.rev_trans));
                    btReverseTransaction.setEnabled(true);
                    paymentsHelper = new PaymentsHelper(getActivity(), carData, false, CheckoutDamageDialogFragment.this, true);

                    btCheckoutAndPrint.setEnabled(true);
                    checkoutDamagedButton.setEnabled(true);

                    updatePayments();
                }
            }
        });
        etEmail.setClickable(true);

        etEmail.setFocusableInTouchMode(true);
        // Touching a masked address (one containing '*') clears the field and the stored email, so
        // the user types the whole address again. Returning false lets the normal touch handling
        // go on.
        etEmail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN && etEmail.getText().toString().contains("*")) {
                    etEmail.setText("");
                    email = "";
                }

                return false;
            }
        });
        // paymentsHelper is static. A fresh open creates it; recreation keeps it (or creates it
        // again when it is gone), rebinds the callback, and restores the reverse-mode label and
        // disabled buttons.
        if (savedInstanceState == null) {
            // Fresh open: a new helper is built, and any email on the car is shown masked.
            paymentsHelper = new PaymentsHelper(getActivity(), carData, this, true);
            if (carData.getEmail() != null) {
                email = carData.getEmail();
                setEmailAddress(carData.getEmail(), true);
            }
        } else {
            // Recreation: the static helper is reused, or rebuilt if it is gone, and pointed at
            // this new fragment instance.
            if (paymentsHelper == null) {
                paymentsHelper = new PaymentsHelper(getActivity(), carData, this, true);
            }
            paymentsHelper.updateCallback(this);
            // Restores the reverse-mode label and the disabled checkout buttons when the helper is
            // still in reverse mode.
            if (paymentsHelper.hasAdditionalCell()) {
                btReverseTransaction.setText(getString(R.string.done));
                btCheckoutAndPrint.setEnabled(false);
                checkoutDamagedButton.setEnabled(false);
            }
            // Restores the email toggle and its matching button background.
            email = savedInstanceState.getString("KEY_EMAIL");
            emailReceipt = savedInstanceState.getBoolean("KEY_EMAIL_RECEIPT");
            if (emailReceipt) {
                btEmailReceipt.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blank_green));
            } else {
                if (Config.getTheme() == R.style.Theme_Dark) {
                    btEmailReceipt.setBackgroundDrawable(getResources().getDrawable(R.drawable.blank_btn));
                } else {
                    btEmailReceipt.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_button_custom));
                }
            }
        }


        etEmail.clearFocus();
        // Shows the credit card blacklist notice and its explanation button only for a blacklisted
        // car.
        if (carData.isOnCreditCardBlackList()) {
            llBlackList.setVisibility(View.VISIBLE);
            Button btLearnWhyCCBlack = (Button) llBlackList.findViewById(R.id.btWhyBlacklist);
            if (btLearnWhyCCBlack != null) {
                btLearnWhyCCBlack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final CustomDialogFragment newFragment = new CustomDialogFragment(5,
                                getString(R.string.credit_card_black_list),
                                getString(R.string.transaction_blacklisted));
                        newFragment.show(getChildFragmentManager(), "CustomDialogFragment");
                    }
                });
            }
        } else {
            llBlackList.setVisibility(View.GONE);
        }
        // A ReversePaymentDialog restored by the framework still points at the old fragment, so
        // its callback is moved to this one.
        ReversePaymentDialog fragment = (ReversePaymentDialog) getFragmentManager().findFragmentByTag("ReversePaymentDialog");
        if (fragment != null) {
            fragment.updateCallback(this);
        }


        // Damages are fetched only on a fresh open and only for a positive car id. The result
        // updates the count and reveals the receipt section.
        if (Long.parseLong(carData.getId()) > 0 && savedInstanceState == null) {
            getCarDamage = new GetCarDamage(Long.parseLong(carData.getId()), this);
            getCarDamage.execute();
        }
        // Park-to-pay: services, payments, balance and button state are built here; other modes
        // hide these sections in the else branch.
        if (CompanyData.isParkToPay()) {
            showAdditionalServices();
            if (!undefinedServicePayment() && serviceToView <= 0)
                llServices.setVisibility(View.GONE);

            int currentBalance = 0;

            // Aliases the car's list so the service watchers can test whether payments are loaded.
            carPaymentList = carData.getPaymentList();

            // Checkout amounts are set once, while the total is still -1 (not set). Amount left
            // comes from the value without pre-authorisation. deleteLocalPayments sets them back
            // to -1.
            if (carData.getCheckoutAmountTotal() == -1) {
                Log.v(TAG, "SETTING CHECKOUT AMOUNTS");
                carData.setCheckoutAmountLeft(carData.getAmountLeftWithoutPreAuth());
                carData.setCheckoutAmountTotal(carData.getAmountTotal());
                carData.setCheckoutAmountServicesLeft(carData.getAmountLeftServices());
                carData.setCheckoutAmountParkingLeft(carData.getAmountLeftParking());
            }

            // Same balance rule and STATUS_PAYMENTS handling as in the update receiver.
            if (carPaymentList != null) {
                currentBalance = carData.getCheckoutAmountLeft() < 0 ? carData.getAmountLeft() : carData.getCheckoutAmountLeft();

                updatePayments();

                if (currentBalance > 0) {
                    checkoutStatus |= STATUS_PAYMENTS;
                } else {
                    if ((checkoutStatus & STATUS_PAYMENTS) == STATUS_PAYMENTS)
                        checkoutStatus -= STATUS_PAYMENTS;
                }
            }

            if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON && SharedPreferencesUtils.readPrinterEnabled(getActivity()) == 1 && carData.shouldShowReceipt()) {
                btCheckoutAndPrint.setVisibility(View.VISIBLE);
            } else if (MainScreenActivity.smartphone)
                btCheckoutAndPrint.setVisibility(View.GONE);
            else
                btCheckoutAndPrint.setVisibility(View.GONE);

            Log.v(TAG, "checkoutStatus:" + checkoutStatus);
            // Checkout stays blocked while any status bit is set or money is due. When it is free,
            // the email box is shown if the car shows receipts.
            if (checkoutStatus > 0 || currentBalance > 0) {
                btCheckoutAndPrint.setEnabled(false);
                checkoutDamagedButton.setEnabled(false);
            } else {
                btCheckoutAndPrint.setEnabled(true);
                checkoutDamagedButton.setEnabled(true);
                // showBox is saved in the bundle, so the value reached here survives recreation.
                showBox = true;
                if (showBox && carData.shouldShowReceipt()) {
                    showEmailBox();
                }

            }

        } else {
            // Outside park-to-pay there is no print button, service list, pricing block or
            // divider; both branches hide the print button.
            if (MainScreenActivity.smartphone)
                btCheckoutAndPrint.setVisibility(View.GONE);
            else
                btCheckoutAndPrint.setVisibility(View.GONE);
            llServices.setVisibility(View.GONE);

            llPricing.setVisibility(View.GONE);

            // The divider may be missing from the layout, hence the null check.
            if (view.findViewById(R.id.hrhr) != null) view.findViewById(R.id.hrhr).setVisibility(View.GONE);
        }

        // The reverse button starts disabled when there is nothing to reverse.
        if (carData.getPaymentTransactionCanReverse().size() == 0) btReverseTransaction.setEnabled(false);

        // Rebinds a restored "accept_changes" dialog to this instance's callback, so that Yes
        // still submits reversals.
        CustomDialogFragment dialogFragment = (CustomDialogFragment) getFragmentManager().findFragmentByTag("accept_changes");
        if (dialogFragment != null) {
            dialogFragment.updateCallback(accept_changesCallback);
        }

        // A printer preference of 0 hides the print button and cancels printing on both phones and
        // other devices.
        if (!MainScreenActivity.smartphone && SharedPreferencesUtils.readPrinterEnabled(getActivity()) == 0) {
            btCheckoutAndPrint.setVisibility(View.GONE);
            printReceipt = false;
        } else if (SharedPreferencesUtils.readPrinterEnabled(getActivity()) == 0) {
            btCheckoutAndPrint.setVisibility(View.GONE);
            printReceipt = false;
        }

        etEmail.clearFocus();
        return view;
    }


    /**
     * Builds the return record from carData and saves it offline. All reads of carData happen
     * before it can be set to null below.
     */
    private void carReturn() {

        ModelCarReturn car = new ModelCarReturn();
        // CompanyData's copy of the car is updated before the return is recorded.
        CompanyData.updateCar(carData);
        car.setChargeCalculationsToSend(carData);
        car.setCarId(Long.parseLong(carData.getId()));
        car.setAndroidCarAmount(carData.getCheckoutAmountTotal());
        // A non-empty TEZ card code has its stored ticket data cleared.
        if (!TextUtils.isEmpty(carData.getTezCardAlphaCode())) {
            DatabaseHelper.getInstance(getActivity()).updateTEZTicketData(carData.getTezCardAlphaCode(), null);
        }


        // The email goes into the record only when email receipt is on; otherwise an empty string
        // is sent.
        if (emailReceipt) {
            car.setEmailForReceipt(email);
        } else car.setEmailForReceipt("");

        // When this car is also selected on the main screen or in the ticket info, all those
        // references are cleared, including the static carData. Code after this block must not
        // read carData.
        if ((MainScreenActivity.selectedCar != null && MainScreenActivity.selectedCar.getId().equals(carData.getId())) || (TicketInfoFragment.carData != null && TicketInfoFragment.carData.getId().equals(carData.getId()))) {
            MainScreenActivity.selectedCar = null;
            TicketInfoFragment.setCarData(null);
            // closeCheckout does not read carData, so it can run after this.
            carData = null;
            try {
                MainScreenActivity._instance.carInfoFragment.noCarSelected();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Any damage count of 1 or more marks the car as "damage"; 0 leaves the condition null.
        if (getNumberDamages() < 1) {
            car.setCarCondition(null);
        } else {
            car.setCarCondition("damage");
        }

        // The return is stored through saveOffline with the activity as context.
        car.saveOffline(getActivity());

        // Closes an open search on the main screen after checkout.
        if (MainScreenActivity._instance != null && CompanyData.isSearch()) {
            MainScreenActivity._instance.closeSearch();
        }
    }

    /**
     * Returns true only for a non-empty address that Patterns.EMAIL_ADDRESS accepts.
     */
    private boolean validateEmail() {

        // Masked text (it contains '*') is not read back. The unmasked address already in email is
        // checked instead.
        if (!etEmail.getText().toString().contains("*")) {
            email = etEmail.getText().toString();
        }
        if (email != null && email.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Releases the swiper and the logout hold. A logout requested while the dialog was open is
     * posted now as a LogoutEvent.
     */
    public void closeCheckout() {
        cancelSwiper();
        CompanyData.setDoNotLogout(false);
        if (CompanyData.isLogout()) {
            EventBus.getDefault().post(new LogoutEvent());
        }
    }

    /**
     * Routes every activity result. Successful PIN results (47, 57) and price results (55) are
     * handled first. Results 44, 95 and 50 are handled for any result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            // Request 47: the PIN needed before payment. This repeats the payment start in
            // openPaymentDialog, with the PIN taken from the result.
            if (requestCode == 47) {
                Log.v("onActivityResult", "requestCode:" + requestCode);
                pin = data.getStringExtra("INTENT_EXTRA_PIN_STRING");
                // 1 when the stored car's services match the screen, 2 when
                // compareAdditionalServices reports a difference. The value is passed on to the
                // mark-as-paid screen.
                int carDataInDatabaseHasDifferentServices = 1;
                CarData carById = CompanyData.getCarById(carData.getId());

                if (carById != null && !carData.compareAdditionalServices(carById.additionalServices))
                    carDataInDatabaseHasDifferentServices = 2;

                Log.v(TAG, "Test checkout:" + carDataInDatabaseHasDifferentServices);
                // Writes the service matrix read from the screen onto the car before it is copied.
                if (CompanyData.isParkToPay()) {
                        carData.additionalServices_db = getResultAdditionalServices();
                }
                // The amounts below are worked out on a copy, so removing queued reversals does
                // not touch carData.
                CarData copyCar = carData.copy();
                int additionalServicesSumChargePlan = 0;
                // Sum of all payment amounts on the car.
                for (ModelPaymentTransaction n : copyCar.getPaymentList()) {
                    additionalServicesSumChargePlan += n.getAmount();
                }


                int revTrans = 0;
                int deducted;
                // Amount paid above the car total. For example, payments of 1500 on a total of
                // 1000 give 500.
                if (additionalServicesSumChargePlan > copyCar.getAmountTotal()) {
                    deducted = additionalServicesSumChargePlan - copyCar.getAmountTotal();
                } else deducted = 0;
                copyCar.isPaid = 0;
                if (paymentsHelper != null) {
                    if (paymentsHelper.getRevTransaction() != null) {
                        if (paymentsHelper.getRevTransaction() != null) {
                            // Drops each queued reversal from the copy, matched by id, removing at
                            // most one entry per reversal.
                            for (ModelPaymentTransaction to_delete : paymentsHelper.getRevTransaction()) {
                                for (ModelPaymentTransaction n : copyCar.getPaymentList()) {
                                    if (n.getId() == to_delete.getId()) {
                                        copyCar.getPaymentList().remove(n);
                                        break;
                                    }
                                }

                            }
                        }

                        // Queued reversal total minus the overpayment. For example, 800 queued
                        // with 500 overpaid gives 300.
                        if (paymentsHelper.getRevTransaction() != null && paymentsHelper.getRevTransaction().size() > 0) {
                            for (ModelPaymentTransaction n : paymentsHelper.getRevTransaction()) {
                                revTrans += n.getAmount();
                            }
                            revTrans = revTrans - deducted;
                        }
                    }
                }


                Log.v(TAG, "checkOutAmountLeft=" + copyCar.getCheckoutAmountLeft());
                // Payment type 16 goes to the bill-to-room activity and every other type to
                // mark-as-paid. Both return through request 50.
                if (payment.getPaymentType() == 16) {
                    startActivityForResult(new BillToRoomOperaActivity.BillToRoomOperaIntent(getActivity(), payment,
                            carData, pin, true, false), 50);
                } else {

                    // Uses the car's amount left when the checkout amount is not set (negative).
                    // For example, -1 and 700 gives 700.
                    int charge = copyCar.getCheckoutAmountLeft() < 0 ? copyCar.getAmountLeft() : copyCar.getCheckoutAmountLeft();

                    startActivityForResult(new MarkAsPaidActivity.MarkAsPaidActivityIntent(getActivity(), payment, payment.isMoneyPayment() ? charge : PricingCalculations.getNetAmountLeft(copyCar),
                            pin, null, carData, true, carDataInDatabaseHasDifferentServices, carData.getPricingId(), revTrans, true, false, false), 50);
                }
                // The stored payment is used once. It was saved in the bundle so that it survives
                // recreation while the PIN screen is open.
                payment = null;
            } else if (requestCode == 55) {
                if (data != null) {
                    // Request 55: the chosen price is written as text into the waiting field,
                    // which triggers that field's watcher and recalculates.
                    int amountRes = data.getIntExtra("KEY_EXTRA_PRICE", 0);
                    if (focusEditText != null)
                        focusEditText.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(amountRes));
                    focusEditText = null;
                }

            } else if (requestCode == 57) {
                // Request 57: PIN for reversal. It is kept as rev_trans_pin, the plain pin is
                // cleared, and the helper switches to reverse mode.
                pin = data.getStringExtra("INTENT_EXTRA_PIN_STRING");
                Log.v("RevTrans", "onActivity reverse payment");
                rev_trans_pin = pin;
                pin = null;
                paymentsHelper = new PaymentsHelper(getActivity(), carData, true, this, true);
                updatePayments();
                btReverseTransaction.setText(getString(R.string.done));
            }
            // Saved for onResume, which acts on a successful payment result once.
            this.requestCode = requestCode;
        }

        // Request 44 came from viewing damages. A result code of 2 reports an error loading or
        // saving damages; OK with data updates the count.
        if (requestCode == 44) {
            if (resultCode == 2) {
                final CustomDialogFragment newFragment = new CustomDialogFragment(5, getString(R.string.problem_occurred),
                        getString(R.string.error_loading_or_saving_damages));
                newFragment.show(getFragmentManager(), "CustomDialogFragment");
            } else if (resultCode == Activity.RESULT_OK && data != null) {
                // Update number of damages
                updateDamagesCount(DamagesActivity.DamagesActivityIntent.getDamages(data).size());
            }
        } else if (requestCode == 95) {
            // Continue with checkout unless damages need reloading
            if (resultCode != 2) {
                // Update number of damages when returned
                if (data != null) {
                    updateDamagesCount(DamagesActivity.DamagesActivityIntent.getDamages(data).size());
                }
                // Request 95 is part of checkout. Any result other than 2 updates the count when
                // data came back and then checks out.
                checkoutCar();
            } else {
                // Damages could not be loaded or saved, offer to check out anyway
                final CustomDialogFragment dialog = new CustomDialogFragment(3, getString(R.string.problem_occurred),
                        getString(R.string.checkout_error_loading_or_saving_damages), printReceipt ? getString(R.string.checkout_and_print) : getString(R.string.checkout), getString(R.string.cancel), new CustomDialogFragment.CustomDialogFragmentCallback() {

                    @Override
                    public void onYesClicked() {
                        // The error dialog's Yes checks out without a damage update. The button
                        // label follows printReceipt.
                        checkoutCar();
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

                }, -1);
                dialog.show(getFragmentManager(), CHECKOUT_ERROR_DIALOG_TAG);
            }
        } else if (requestCode == 50) {
            // Request 50, after a payment: shows the car's email masked, re-reads its payments and
            // resets the checkout amounts from the car's current amounts.
            email = carData.getEmail();
            setEmailAddress(email, true);
            carPaymentList = carData.getPaymentList();
            carData.setCheckoutAmountTotal(carData.getAmountTotal());
            carData.setCheckoutAmountLeft(carData.getAmountLeft());
            updatePayments();
        }

        Log.v(TAG, "resultCode:" + resultCode + " requestCode:" + requestCode);
        // Passing the result on lets child fragments get their own results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Acts once on the last successful result. After a payment (50) that left nothing to pay, the
     * email box is shown if the car shows receipts.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "cardata " + (carData == null ? "null" : carData.getTicketNo()));
        if (requestCode != -1) {
            if (requestCode == 50) {
                if (carData.getAmountLeft() <= 0) {
                    showBox = true;
                    if (carData.shouldShowReceipt()) {
                        showEmailBox();
                    }
                }
            }
        }


        // Reset so the same result does not trigger again on a later resume.
        requestCode = -1;
    }


    private void showProgressDialog() {
        Utils.showProgressDialog(getActivity(), getString(R.string.please_wait), getString(R.string.loading));
    }

    private void dismissProgressDialog() {
        Utils.hideProgressDialog(getActivity());
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "ON DESTROY");
        // Unregistering is guarded by the receiver's own flag, so it is harmless if register never
        // ran.
        if (CompanyData.isParkToPay()) carDataUpdateReceiver.unregister(getActivity());

        // Cancels a damage fetch that is still running, so its callback does not reach a destroyed
        // fragment.
        if (getCarDamage != null) {
            getCarDamage.cancel(true);
            getCarDamage = null;
        }
        super.onDestroy();
    }


    @Override
    public void onGetCarDamageSuccess(ArrayList<ModelCarDamage> damageRepair, ArrayList<ModelCarDamage> damageNoRepair,
                                      ArrayList<ModelPhotoHistory> photoHistory) {
        // The damage count comes from the repair list through DamageUtils, and the receipt section
        // is revealed. Failures are only logged, because the view may be gone.
        getCarDamage = null;
        // Get number of damages and display receipt section
        try {

            updateDamagesCount(DamageUtils.INSTANCE.getDamagesCount(damageRepair));

            if (llReceipt.getVisibility() == View.GONE) llReceipt.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * On a server error the fetch is only forgotten; the count keeps its last value.
     */
    @Override
    public void onGetCarDamageServerError(int errorCode) {
        getCarDamage = null;
    }


    /**
     * Saves the fields onCreate and onCreateView read back. The car itself is not saved; it is
     * reloaded by carId when the static copy is lost.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("numberDamages", numberDamages);
        outState.putString("carId", carId);
        outState.putBoolean("showBox", showBox);
        outState.putLong(KEY_PRICING_ID, pricingId);
        outState.putString("KEY_EMAIL", email);
        outState.putBoolean("KEY_EMAIL_RECEIPT", emailReceipt);
        outState.putLong(KEY_TIMESTAMP, timestamp);
        // The chosen payment is saved so that request 47 can use it after recreation.
        outState.putParcelable("payment", payment);
        super.onSaveInstanceState(outState);
    }


    /**
     * Starts a payment. Pending reversals must be settled first. A PIN prompt (request 47) is used
     * when the payment requires an employee in shared mode without a cashier; otherwise the
     * payment activity opens straight away with request 50.
     */
    private void openPaymentDialog(ModelPayment payment) {
        this.payment = payment;
        // Reverse mode with queued reversals: the user must accept them first. The payment stays
        // stored, but this click goes no further.
        if (paymentsHelper.hasAdditionalCell() && paymentsHelper.getRevTransaction() != null && paymentsHelper.getRevTransaction().size() > 0) {

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack(null);

            final CustomDialogFragment newFragment = new CustomDialogFragment(3, getString(R.string.accept_changes),
                    getString(R.string.accept_changes_info), getString(R.string.accept), getString(R.string.back), accept_changesCallback, -1);
            newFragment.show(getFragmentManager(), "accept_changes");

            return;

        } else if (paymentsHelper.hasAdditionalCell()) {
            // Reverse mode with an empty queue: leaves reverse mode and continues with the
            // payment.
            btReverseTransaction.setText(getString(R.string.rev_trans));
            btReverseTransaction.setEnabled(true);
            paymentsHelper = new PaymentsHelper(getActivity(), carData, false, this, true);
            btCheckoutAndPrint.setEnabled(true);
            checkoutDamagedButton.setEnabled(true);
            updatePayments();
        }


        ArrayList<ModelEmployee> employees = CompanyData.getActiveEmployees();

        // The PIN prompt needs all four conditions: shared mode, more than one active employee, no
        // cashier available, and a payment that requires an employee.
        if (CompanyData.getIsSharedMode() && employees.size() > 1 && !CompanyData.getCashierAvailable() && (payment.getRequireEmployee() > 0)) {
            Intent intent = new Intent(getActivity(), ValidatePINActivity.class);
            intent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
            startActivityForResult(intent, 47);
        } else {

            String pin = null;
            ModelEmployee modelEmployee = null;
            // Otherwise the PIN is the only active employee's PIN, or the logged-in employee's PIN
            // (falling back to the company PIN) when a cashier is available or the role is
            // cashier. It stays null in other cases.
            if (employees.size() == 1) { // only one active employee, use his PIN
                modelEmployee = employees.get(0);
                pin = modelEmployee.pin;
            } else if (CompanyData.getCashierAvailable() ||
                    CompanyData.getEmployeeRoleId() == EmployeeRole.CASHIER.getId()) {
                ModelEmployee employee = CompanyData.getEmployeeById(Long.parseLong(CompanyData.getEmployeeId()));
                if (employee != null)
                    pin = employee.pin;
                else pin = CompanyData.getPin();
            }


            // Same 1-or-2 service comparison as for request 47.
            int carDataInDatabaseHasDifferentServices = 1;
            CarData carById = CompanyData.getCarById(carData.getId());

            if (carById != null && !carData.compareAdditionalServices(carById.additionalServices))
                carDataInDatabaseHasDifferentServices = 2;

            Log.v(TAG, "Test checkout:" + carDataInDatabaseHasDifferentServices);
            if (CompanyData.isParkToPay()) {
                carData.additionalServices_db = getResultAdditionalServices();
            }

            // A car with a non-positive id has its services stored in the local database before
            // payment.
            if (carData.getIdAsInt() <= 0) {
                carData.additionalServices_db = getResultAdditionalServices();
                DatabaseHelper.getInstance(getActivity()).getCarDataDao().update(carData);
            }

            // Same overpayment and reversal arithmetic as for request 47, worked out on a copy of
            // the car.
            CarData copyCar = carData.copy();
            copyCar.isPaid = 0;
            int additionalServicesSumChargePlan = 0;
            for (ModelPaymentTransaction n : copyCar.getPaymentList()) {
                additionalServicesSumChargePlan += n.getAmount();

            }

            int revTrans = 0;
            int deducted;
            if (additionalServicesSumChargePlan > copyCar.getAmountTotal()) {
                deducted = additionalServicesSumChargePlan - copyCar.getAmountTotal();
            } else deducted = 0;

            if (paymentsHelper != null) {
                if (paymentsHelper.getRevTransaction() != null) {
                    if (paymentsHelper.getRevTransaction() != null) {
                        for (ModelPaymentTransaction to_delete : paymentsHelper.getRevTransaction()) {
                            for (ModelPaymentTransaction n : copyCar.getPaymentList()) {
                                if (n.getId() == to_delete.getId()) {
                                    copyCar.getPaymentList().remove(n);
                                    break;
                                }
                            }

                        }
                    }

                    if (paymentsHelper.getRevTransaction() != null && paymentsHelper.getRevTransaction().size() > 0) {
                        for (ModelPaymentTransaction n : paymentsHelper.getRevTransaction()) {
                            revTrans += n.getAmount();
                        }
                        revTrans = revTrans - deducted;
                    }
                }
            }
            Log.v(TAG, "checkOutAmountLeft=" + copyCar.getCheckoutAmountLeft());
            // Type 16 goes to the bill-to-room activity with the stored PIN field; other types go
            // to mark-as-paid with the PIN worked out above and the single employee, if any.
            if (payment.getPaymentType() == 16) {
                startActivityForResult(new BillToRoomOperaActivity.BillToRoomOperaIntent(getActivity(), payment,
                        carData, this.pin, true, false), 50);
            } else {

                // Money payments get the balance (falling back to amount left when the checkout
                // amount is not set); other payments get PricingCalculations.getNetAmountLeft of
                // the copy.
                int charge = copyCar.getCheckoutAmountLeft() < 0 ? copyCar.getAmountLeft() : copyCar.getCheckoutAmountLeft();

                startActivityForResult(new MarkAsPaidActivity.MarkAsPaidActivityIntent(getActivity(), payment, payment.isMoneyPayment() ? charge : PricingCalculations.getNetAmountLeft(copyCar),
                        pin, modelEmployee, carData, true, carDataInDatabaseHasDifferentServices, carData.getPricingId(), revTrans, true, false, false), 50);

            }
        }


    }

    /**
     * Rebuilds every service row from carData.additionalServices. Each row nests the name and a
     * box holding the switch and the price field. getResultAdditionalServices reads the switch and
     * the field back by child position, so the nesting order must stay as built here.
     */
    public void showAdditionalServices() {
        // Old rows and their field records are discarded before the rebuild.
        llPlaceForServices.removeAllViews();
        additionalServicesFields = new ArrayList<FieldsToSend>();

        // The alias means any price or status set through a row changes carData.additionalServices
        // directly.
        additionalServicesSort = carData.additionalServices;


        for (int i = 0; i < additionalServicesSort.size(); i++) {

            final ModelAdditionalService n = additionalServicesSort.get(i);
            // Type and price list are taken from CompanyData's service list at the same index, so
            // both lists must have the same order and at least as many entries.
            n.setType(CompanyData.getAdditionalServiceList().get(i).getType());
            n.setListPrices((CompanyData.getAdditionalServiceList().get(i).getListPrices()));
            LinearLayout llEntry = new LinearLayout(getActivity());
            llEntry.setOrientation(LinearLayout.VERTICAL);
            LinearLayout llEntryBoth = new LinearLayout(getActivity());
            llEntryBoth.setOrientation(LinearLayout.HORIZONTAL);

            // The price field is 94 dp wide, with margins converted from dp as well.
            final NoSelectionEditText etService = new NoSelectionEditText(getActivity());
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(Utils.convertDpToPixel(94, getActivity()), ViewGroup.LayoutParams.WRAP_CONTENT);  // 94 dp
            lp2.setMargins(Utils.convertDpToPixel(10, getActivity()), Utils.convertDpToPixel(3, getActivity()), 0, Utils.convertDpToPixel(5, getActivity()));
            etService.setLayoutParams(lp2);
            etService.setGravity(Gravity.CENTER);
            // Tags are offset by 100 from the position; for example, position 2 gets tag 102.
            etService.setTag(i+100);
            etService.setBackgroundResource(R.drawable.selector_edittext);


            // A fixed price is only shown; no watcher is attached.
            if (n.getType() == ModelAdditionalService.AdditionalServiceType.FIXED_PRICE) {

                etService.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(n.getPrice()));

            } else if (n.getType() == ModelAdditionalService.AdditionalServiceType.CHOOSE_PRICE) {
                Log.v(TAG, "AdditionalServiceType.CHOOSE_PRICE");
                etService.setHintTextColor(Color.BLACK);
                etService.setActivated(true);
                // No typing: tapping opens the price picker (request 55), and focusEditText
                // records which field gets the result.
                etService.setInputType(EditorInfo.TYPE_NULL);
                etService.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        focusEditText = etService;
                        startActivityForResult(new ServiceChoosePrice.ServiceChoosePriceIntent(getActivity(), n.getListPrices()), 55);
                    }
                });


                // A negative price (not set) leaves the field empty.
                if(n.getPrice() >= 0)
                etService.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(n.getPrice()));


                // Recomputes after each edit. The new text is parsed into cents and stored as the
                // service price, then the status bits, payments and button state are refreshed.
                etService.addTextChangedListener(new TextWatcher() {
                    int additionalServicesLeft = 0;
                    int currentBalance = 0;
                    int allAmountCar = 0;
                    int prev = 0;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Takes the amounts before the edit and the old text's value in cents,
                        // which afterTextChanged subtracts.
                        additionalServicesLeft = carData.getAmountLeftServices();
                        allAmountCar = carData.getAmountTotal();

                        currentBalance = carData.getAmountLeft();
                        prev = 0;
                        if (s.length() > 0) {
                            String server_amount = s.toString().replaceAll("[^0-9^.]", "");
                            // Strips the characters the regex excludes, such as a currency sign,
                            // and multiplies by 100. "12.50" gives 1250. A trailing dot has its
                            // dots removed and a "0" added in front, so "5." gives 500.
                            prev = (int) (Float.parseFloat(server_amount.charAt(server_amount.length() - 1) == '.' ? "0" + server_amount.replace(".", "") : server_amount) * 100.0f);
                        }

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Local running totals: the old value comes out and the new value goes in.
                        additionalServicesLeft = additionalServicesLeft - prev;
                        allAmountCar = allAmountCar - prev;
                        currentBalance = currentBalance - prev;

                        int convertedS = 0;
                        // An empty field counts as price 0, not -1, so a cleared switched-on
                        // service counts as priced.
                        if (etService.getText().toString().length() == 0){
                            convertedS = 0;
                        }else{
                            String server_amount = s.toString().replaceAll("[^0-9^.]", "");
                            convertedS = (int) (Float.parseFloat(server_amount.charAt(server_amount.length() - 1) == '.' ? "0" + server_amount.replace(".", "") : server_amount) * 100.0f);
                        }
                        additionalServicesLeft = additionalServicesLeft + convertedS;
                        allAmountCar = allAmountCar + convertedS;
                        currentBalance = currentBalance + convertedS;
                        // Writes into the car's own service object through the alias.
                        n.setPrice(convertedS);
                        Log.v(TAG, "Choose price service price: " + n.getPrice());

                        // Recalculation runs only once payments are loaded. The balance is then
                        // taken again from the checkout amount, replacing the local running total.
                        if (carPaymentList != null) {

                            // Sets or clears STATUS_SERVICE_1 from the current field values.
                            validateServicesToSend();

                            int additionalServicesSumChargePlan = ModelPaymentTransaction.getAmountSum(carPaymentList);

                            currentBalance = carData.getCheckoutAmountLeft() < 0 ? carData.getAmountLeft() : carData.getCheckoutAmountLeft();

                            updatePayments();
                            Log.v(TAG, "Choose price service price carData.Total " + carData.getAmountTotal());
                        }

                        // Runs after updatePayments, so this test of the status bits and balance
                        // decides the final button state.
                        if (checkoutStatus > 0 || currentBalance > 0) {
                            btCheckoutAndPrint.setEnabled(false);
                            checkoutDamagedButton.setEnabled(false);
                        } else {
                            btCheckoutAndPrint.setEnabled(true);
                            checkoutDamagedButton.setEnabled(true);

                        }
                    }
                });
            } else if (n.getType() == ModelAdditionalService.AdditionalServiceType.ENTER_PRICE) {
                // Typed prices use a phone-style keypad, the price input filter and the soft
                // keyboard.
                Log.v(TAG, "AdditionalServiceType.ENTER_PRICE");
                etService.setRawInputType(InputType.TYPE_CLASS_PHONE);
                etService.setTextIsSelectable(true);
                etService.setFilters(PriceInputFilter.Companion.get());
                etService.setAllowSoftKeyboard(true);

                // Shows an existing price; a negative one leaves the field empty.
                if(n.getPrice() >= 0)
                etService.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(n.getPrice()));


                // Same recalculation as the CHOOSE_PRICE watcher, for typed prices.
                etService.addTextChangedListener(new TextWatcher() {
                    int additionalServicesLeft = 0;
                    int currentBalance = 0;
                    int allAmountCar = 0;
                    int prev = 0;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Same parsing of the old text into cents as above.
                        additionalServicesLeft = carData.getAmountLeftServices();
                        allAmountCar = carData.getAmountTotal();

                        currentBalance = carData.getAmountLeft();
                        prev = 0;
                        if (s.length() > 0) {
                            String server_amount = s.toString().replaceAll("[^0-9^.]", "");
                            prev = (int) (Float.parseFloat(server_amount.charAt(server_amount.length() - 1) == '.' ? "0" + server_amount.replace(".", "") : server_amount) * 100.0f);
                        }
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Same running-total, price and recalculation steps as the CHOOSE_PRICE
                        // watcher.
                        additionalServicesLeft = additionalServicesLeft - prev;
                        allAmountCar = allAmountCar - prev;
                        currentBalance = currentBalance - prev;

                        int convertedS = 0;
                        if (etService.getText().toString().length() == 0){
                            convertedS = 0;
                        }else{
                            String server_amount = s.toString().replaceAll("[^0-9^.]", "");
                            convertedS = (int) (Float.parseFloat(server_amount.charAt(server_amount.length() - 1) == '.' ? "0" + server_amount.replace(".", "") : server_amount) * 100.0f);
                        }
                        additionalServicesLeft = additionalServicesLeft + convertedS;
                        allAmountCar = allAmountCar + convertedS;
                        currentBalance = currentBalance + convertedS;
                        n.setPrice(convertedS);
                        Log.v(TAG, "Enter price service price: " + n.getPrice());

                        // Recalculates only once payments are loaded.
                        if (carPaymentList != null) {

                            validateServicesToSend();

                            int additionalServicesSumChargePlan = ModelPaymentTransaction.getAmountSum(carPaymentList);

                            currentBalance = carData.getCheckoutAmountLeft() < 0 ? carData.getAmountLeft() : carData.getCheckoutAmountLeft();

                            updatePayments();
                            Log.v(TAG, "Enter price service price carData.Total " + carData.getAmountTotal());
                        }

                        // Final button state from the status bits and the balance.
                        if (checkoutStatus > 0 || currentBalance > 0) {
                            btCheckoutAndPrint.setEnabled(false);
                            checkoutDamagedButton.setEnabled(false);
                        } else {
                            btCheckoutAndPrint.setEnabled(true);
                            checkoutDamagedButton.setEnabled(true);

                        }
                    }
                });
            } else {
                Log.v(TAG, "AdditionalServiceType: " + n.getType());
            }

            // The service name sits right-aligned in a fixed-width column.
            TextView serviceName = new TextView(getActivity());
            serviceName.setText(additionalServicesSort.get(i).getServiceName() + ":");

            serviceName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.convertDpToPixel(145, getActivity()), ViewGroup.LayoutParams.WRAP_CONTENT); // DIP
            // The name column is 145 dp wide, or 100 dp on smartphones.
            if(MainScreenActivity.smartphone) lp.width = Utils.convertDpToPixel(100, getActivity());
            serviceName.setLayoutParams(lp);
            serviceName.setGravity(Gravity.RIGHT);

            llEntryBoth.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            llEntryBoth.addView(serviceName);

            LinearLayout.LayoutParams lpSwitchParent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams lpSwitch = new LinearLayout.LayoutParams(Utils.convertDpToPixel(108, getActivity()), Utils.convertDpToPixel(38, getActivity()));
            lpSwitch.setMargins(Utils.convertDpToPixel(5, getActivity()), 0, 0, 0);
            LinearLayout.LayoutParams lpEtService = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpEtService.setMargins(5, 0, 0, 0);
            // Holds the switch and then the price field. getResultAdditionalServices expects the
            // switch at child 0 and the field at child 1.
            LinearLayout llSwitchAndEt = new LinearLayout(getActivity());
            llSwitchAndEt.setLayoutParams(lpSwitchParent);
            llSwitchAndEt.setOrientation(LinearLayout.HORIZONTAL);
            llSwitchAndEt.setGravity(Gravity.CENTER_VERTICAL);
            // Switch for the service. Its state decides whether the price field shows and what
            // status is stored.
            final SeekBarAsSwitch sbss = new SeekBarAsSwitch(getActivity());
            sbss.setLayoutParams(lpSwitch);
            sbss.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Released at half or more counts as on; for example, with a maximum of 100,
                    // progress 50 is on. On sets status 1 and shows an empty field.
                    if (seekBar.getProgress() >= seekBar.getMax() / 2) {

                        etService.setText("");
                        n.setStatus((byte) 1);

                        etService.setVisibility(View.VISIBLE);
                    } else {

                        // Off marks the price as not set (-1), status 0, hides the field and
                        // recalculates.
                        n.setPrice(-1);
                        etService.setText("");
                        n.setStatus((byte) 0);
                        etService.setVisibility(View.GONE);

                        int additionalServicesSumChargePlan = 0;
                        int currentBalance = 0;
                        int allAmountCar = 0;

                        // Recalculates only when payments are loaded; otherwise the balance stays
                        // 0 for the test below.
                        if (carPaymentList != null) {
                            validateServicesToSend();

                            additionalServicesSumChargePlan = ModelPaymentTransaction.getAmountSum(carPaymentList);

                            // Same balance rule as elsewhere: the checkout amount, or the amount
                            // left when it is negative.
                            currentBalance = carData.getCheckoutAmountLeft() < 0 ? carData.getAmountLeft() : carData.getCheckoutAmountLeft();


                            updatePayments();
                        }


                        // Runs after updatePayments, so this test decides the final button state.
                        if (checkoutStatus > 0 || currentBalance > 0) {

                            btCheckoutAndPrint.setEnabled(false);
                            checkoutDamagedButton.setEnabled(false);
                        } else {

                            btCheckoutAndPrint.setEnabled(true);
                            checkoutDamagedButton.setEnabled(true);

                        }

                    }

                    // Snaps the switch to its on or off position after release.
                    sbss.updateSwitch();
                }
            });
            // The initial switch position and field visibility follow the stored status.
            if (n.getStatus() > 0) {
                sbss.setChecked(true);
                etService.setVisibility(View.VISIBLE);
            } else {
                sbss.setChecked(false);
                etService.setVisibility(View.GONE);

            }

            // Order matters: the switch is child 0 and the field child 1, as the readers expect.
            llSwitchAndEt.addView(sbss);
            llSwitchAndEt.addView(etService);
            llEntryBoth.addView(llSwitchAndEt);


            // Row tree: llEntry, then llEntryBoth, whose child 1 is the switch box.
            llEntry.addView(llEntryBoth);
            llPlaceForServices.addView(llEntry);

            // A row is shown only when its bit is set in serviceToView.
            if ((serviceToView & (1 << i)) == 0)
                llEntry.setVisibility(View.GONE);
            else llEntry.setVisibility(View.VISIBLE);

            // Records the row with its position, so readers can find service i's views.
            additionalServicesFields.add(new FieldsToSend(llEntry, i));
        }
    }


    /**
     * Redraws the payment area and sets the checkout buttons from the checkout amount alone.
     * Callers that must also respect the status bits set the buttons again afterwards.
     */
    public void updatePayments() {
        // Payment buttons are drawn only when mark-as-paid is shown; otherwise the reverse button
        // is hidden.
        if (CompanyData.isShowMarkAsPaid())
            paymentsHelper.generatePaymentButtons(llButtons);
        if (!CompanyData.isShowMarkAsPaid())
            btReverseTransaction.setVisibility(View.GONE);

        // Renders the car's transactions into the payments table.
        paymentsHelper.setPaymentResult(carData, tlPayments, true);

        // The reverse button is enabled exactly when some transaction can be reversed.
        if (carData.getPaymentTransactionCanReverse().size() == 0) btReverseTransaction.setEnabled(false);
        else btReverseTransaction.setEnabled(true);

        Log.v(TAG, "checkoutAmount = " + carData.getCheckoutAmountLeft() + " ; amount = " + carData.getAmountLeft());
        // Checkout is allowed when the checkout amount is 0, or when it is not set (negative) and
        // the car's amount left is 0. For example, -1 with 0 enables; 300 disables.
        if ((carData.getCheckoutAmountLeft() < 0 && carData.getAmountLeft() == 0) || carData.getCheckoutAmountLeft() == 0) {
            btCheckoutAndPrint.setEnabled(true);
            checkoutDamagedButton.setEnabled(true);
        } else {
            btCheckoutAndPrint.setEnabled(false);
            checkoutDamagedButton.setEnabled(false);
        }

        // Redraws the dialog's view, if it still has one.
        if (getView() != null) getView().invalidate();
    }


    /**
     * Sets STATUS_SERVICE_1 and returns false when a switched-on service still has price -1 in the
     * matrix read from the screen; otherwise it clears the bit and returns true.
     */
    private boolean validateServicesToSend() {

        // Matrix rows: 0 holds service ids, 1 holds statuses, 2 holds prices in cents, one column
        // per service.
        long[][] additionalServices = getResultAdditionalServices();

        if ((checkoutStatus & STATUS_SERVICE_1) == STATUS_SERVICE_1)
            checkoutStatus -= STATUS_SERVICE_1;

        for (int i = 0; i < additionalServices[0].length; i++) {
            // Stops at the first column with a status above 0 and price -1.
            if ((additionalServices[1][i] > 0) && (additionalServices[2][i] == -1)) {
                checkoutStatus |= STATUS_SERVICE_1;
                return false;
            }

        }
        return true;
    }


    /**
     * Builds the service matrix from the screen. It starts from the car's own values and
     * overwrites id, status and price for each row that is not hidden. showAdditionalServices must
     * have run, so the field list matches the service list.
     */
    private long[][] getResultAdditionalServices() {

        // Reloads a lost car copy; a failed lookup is ignored through the caught
        // NullPointerException.
        if (carData == null && carId != null) {
            try {
                carData = (CompanyData.getCarByIdAllCars(carId).copy());
            } catch (NullPointerException e) {

            }
        }
        // Hidden rows keep the car's own values.
        long[][] services = carData.getAdditionalServicesAsLong();

        for (int i = 0; i < additionalServicesSort.size(); i++) {
            // Visibility is tested on the row container, which serviceToView controls.
            if (additionalServicesFields.get(i).field.getVisibility() != View.GONE) {
                services[0][i] = additionalServicesSort.get(i).getServiceId();

                // Walks llEntry, llEntryBoth and the switch box to reach the switch and the price
                // field.
                LinearLayout l = (LinearLayout) additionalServicesFields.get(i).field;
                l = (LinearLayout) l.getChildAt(0);
                l = (LinearLayout) l.getChildAt(1);

                EditText etService = (EditText) l.getChildAt(1);
                // Status is 0 unless the switch is on, in which case the service's stored status
                // is used.
                services[1][i] = 0;
                SeekBarAsSwitch sbss = (SeekBarAsSwitch) l.getChildAt(0);
                if (sbss != null) {
                    if (sbss.isChecked())
                        services[1][i] = additionalServicesSort.get(i).getStatus();

                    // The price is read from the field text as shown.
                    int aux = PriceUtils.INSTANCE.priceFromInputViewNoCurrency(etService.getText().toString());

                    services[2][i] = aux;
                }
            }
        }

        return services;
    }

    /**
     * Builds a cloned service list with status 0 and the price read from each row. -2 marks a row
     * without a switch and becomes a null price.
     */
    private ArrayList<ModelAdditionalService> getResultAdditionalServicesModel() {

        // Works on a clone, so carData's services are not changed here.
        ArrayList<ModelAdditionalService> services = ModelAdditionalService.Companion.clone(carData.additionalServices);


        for (int i = 0; i < services.size(); i++) {

                LinearLayout ll = (LinearLayout) additionalServicesFields.get(i).field;
                ll = (LinearLayout) ll.getChildAt(0);
                ll = (LinearLayout) ll.getChildAt(1);

                EditText etService = (EditText) ll.getChildAt(1);
                int price = -2;
                SeekBarAsSwitch sbss = (SeekBarAsSwitch) ll.getChildAt(0);

                if (sbss != null) {
                    sbss.isChecked();

                    int aux = PriceUtils.INSTANCE.priceFromInputViewNoCurrency(etService.getText().toString());

                    price =  aux;
                }
                services.get(i).update(services.get(i).getServiceId(),(byte)0,price != -2 ? price : null);

        }

        return services;
    }

    /**
     * Sets all four checkout amounts back to -1 (not set), so the next open fills them again. It
     * also deletes the car's local payments from the database and logs what the helper returns.
     */
    public void deleteLocalPayments() {
        if (carData != null) {
            carData.setCheckoutAmountLeft(-1);
            carData.setCheckoutAmountTotal(-1);
            carData.setCheckoutAmountServicesLeft(-1);
            carData.setCheckoutAmountParkingLeft(-1);
            Log.v("UPDATE", "deleted = " + DatabaseHelper.getInstance(getActivity()).deleteLocalPayments(carData.getId(), true));
        }
    }


    @Override
    public void onGetCarDamagePreExecute() {

    }

    @Override
    public void onGetCarPaymentFailure(Exception e) {

    }

    @Override
    public void onGetCarPaymentPreExecute() {

    }

    /**
     * Shows progress while the car is sent from checkoutCar. Every outcome below hides it.
     */
    @Override
    public void onCarRegistrationPreExecute() {
        Utils.showProgressDialog(getActivity(), getString(R.string.update_car_data), getString(R.string.please_wait));
    }

    /**
     * An existing ticket only hides the progress; the dialog stays open.
     */
    @Override
    public void onCarRegistrationTicketExist(String message) {
        Utils.hideProgressDialog(getActivity());
    }

    /**
     * Finishes the checkout that checkoutCar left waiting: removes the dialog, records the return
     * and releases the logout hold.
     */
    @Override
    public void onCarRegistrationSuccess(String carId, String licensePlateNo, String ticketNo, int price, boolean isPaid, long timestamp) {
        Utils.hideProgressDialog(getActivity());
        getFragmentManager().popBackStack();
        getFragmentManager().beginTransaction().remove(this).commit();
        carReturn();
        closeCheckout();
    }

    /**
     * Failure and timeout only hide the progress, so the user can retry checkout.
     */
    @Override
    public void onCarRegistrationFailure(int errorCode, String message, String extendedMessage) {
        Utils.hideProgressDialog(getActivity());

    }

    @Override
    public void onCarRegistrationTimeout(String carId, String licensePlateNo, String ticketNo) {
        Utils.hideProgressDialog(getActivity());
    }

    /**
     * A swipe payment is refused with an info dialog when the stored swiper status in "SMSValet"
     * is 0 and manual card entry is off. Otherwise the payment proceeds.
     */
    @Override
    public void onClickPaymentButton(ModelPayment payment) {


        SharedPreferences settings = getActivity().getSharedPreferences("SMSValet", 0);
        if (payment.isSwipeEnable() && settings.getInt("KEY_SWIPER_STATUS", 0) == 0 && !CompanyData.isEnableManualCC()) {
            new CustomDialogFragment(2, getString(R.string.swipe)

                    , getString(R.string.swiper_disabled_info), null).show(getFragmentManager(), "DialogSwipeDisabled");
        } else {
            openPaymentDialog(payment);
        }
    }

    /**
     * Builds the extra cell for one transaction row. It is a delete icon that queues a reversal, a
     * revert icon that unqueues one, or an invisible placeholder.
     */
    @Override
    public View generateAdditionalCell(final ModelPaymentTransaction data, PaymentsHelper.AdditionalCellType additionalCellType) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int margin = Utils.convertDpToPixel(10, getActivity());
        params.setMargins(margin, 0, margin, 0);

        ImageView imageView = new ImageView(getActivity());
        // A transaction that cannot be reversed gets a hidden image.
        if (!data.isCanReverse()) {
            imageView.setVisibility(View.GONE);
            return imageView;
        }


        switch (additionalCellType) {


            case REV_TRANSACTION:
                // Only transactions with a server id, or those made during this checkout, get the
                // delete action. Others get a blank image without an icon.
                if(!(data.getId() > 0 || data.isCheckout())) {
                    return imageView;
                }

                imageView.setImageResource(android.R.drawable.ic_menu_delete);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DateFormat df = DateUtils.getDateFormat(getActivity());
                        DateFormat tf = DateUtils.getTimeFormat(getActivity());



                        // Label of date and time, empty when the transaction has no date.
                        String toDisplayCardHolder = data.getDate() != null ? df.format(data.getDate()) + " " + tf.format(data.getDate()) : "";

                        Log.v("RevTrans", "on bin click transaction isCheckout "+ data.isCheckout());
                        // Asks for confirmation. A confirmed reversal arrives in
                        // onReversePaymentSuccess, which queues it.
                        new ReversePaymentDialog(data, toDisplayCardHolder, PriceUtils.INSTANCE.priceToDisplay(data.amount), CheckoutDamageDialogFragment.this).show(getFragmentManager(), "ReversePaymentDialog");
                    }
                });
                break;


            // Revert icon for a transaction already in the reversal queue.
            case CANCEL_REV_TRANSACTION:


                imageView.setImageResource(android.R.drawable.ic_menu_revert);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Undoing a queued reversal recomputes the checkout amounts from a copy
                        // without the reversals still queued.
                        paymentsHelper.getRevTransaction().remove(data);
                        CarData carDataCheckout = carData.copy();
                        carDataCheckout.getPaymentList().removeAll(paymentsHelper.getRevTransaction());
                        carData.setCheckoutAmountLeft(carDataCheckout.getAmountLeft());
                        carData.setCheckoutAmountTotal(carDataCheckout.getAmountTotal());
                        updatePayments();
                    }
                });
                break;


            // An invisible icon keeps the cell's width, so the table columns line up.
            case NONE:

                imageView.setImageResource(android.R.drawable.ic_menu_revert);
                imageView.setVisibility(View.INVISIBLE);
                break;

            // Any other cell type gets no view.
            default:
                return null;
        }

        return imageView;
    }


    /**
     * Queues the reversal and recomputes the checkout amounts from a copy without the queued
     * payments; removeAll relies on the transaction's equals.
     */
    @Override
    public void onReversePaymentSuccess(ModelPaymentTransaction data) {


        // The queue is created on the first reversal.
        if (paymentsHelper.getRevTransaction() == null) {
            paymentsHelper.setRevTransaction(new ArrayList<ModelPaymentTransaction>());
        }

        // The same transaction is added again if it is confirmed twice.
        paymentsHelper.getRevTransaction().add(data);


        // The amounts are worked out on a copy, so carData keeps its full payment list until the
        // reversals are submitted.
        CarData carDataCheckout = carData.copy();
        carDataCheckout.getPaymentList().removeAll(paymentsHelper.getRevTransaction());

        carData.setCheckoutAmountLeft(carDataCheckout.getAmountLeft());
        carData.setCheckoutAmountTotal(carDataCheckout.getAmountTotal());

        // Redraws the table so the queued row shows its revert icon.
        updatePayments();
    }

    /**
     * Disabled while the request runs, to prevent a second submission.
     */
    @Override
    public void onReversePaymentTransactionsPreExecute() {
        btReverseTransaction.setEnabled(false);
    }

    /**
     * Called after server reversals, or directly with null when only local payments were queued.
     * Every queued transaction is removed from the car and reverse mode ends.
     */
    @Override
    public void onReversePaymentTransactionsSuccess(String data) {
        // Non-empty data holds per-transaction messages separated by ';'. They are shown one per
        // line, and the payments are fetched again from the server.
        if (data != null && data.length() > 0) {
            data = data.replaceAll(";", "\n");
            CustomDialogFragment customDialogFragment = new CustomDialogFragment(2, getString(R.string.error),
                    data);
            customDialogFragment.show(getFragmentManager(), "errorDialog");

            if (carData != null) {
                // When the fetch succeeds, onGetCarPaymentSuccess replaces the list and the
                // helper.
                new GetCarPayment(carData.getId(), this, CompanyData.getPin(), carData).execute();
            }
        }
        // Removes each queued transaction from the car by androidGuid, at most one entry per
        // transaction.
        if (carData != null && carData.getPaymentList() != null && paymentsHelper.getRevTransaction() != null) {
            for (ModelPaymentTransaction to_delete : paymentsHelper.getRevTransaction()) {
                for (ModelPaymentTransaction n : carData.getPaymentList()) {
                    if (n.getAndroidGuid() == to_delete.getAndroidGuid()) {
                        carData.getPaymentList().remove(n);
                        // Payments taken during this checkout also exist in the local database and
                        // are deleted there.
                        if (n.isCheckout()) {
                            DatabaseHelper.getInstance(getActivity()).deleteLocalPayment(carData.getId(), n.getAndroidGuid());
                        }
                        break;
                    }
                }

            }
        }
        // Clears the queue and returns to normal mode with a fresh helper.
        paymentsHelper.setRevTransaction(null);
        btReverseTransaction.setText(getString(R.string.rev_trans));
        btReverseTransaction.setEnabled(true);
        paymentsHelper = new PaymentsHelper(getActivity(), carData, false, this, true);
        updatePayments();
    }

    /**
     * The queue is kept, so the user can submit again or undo single reversals.
     */
    @Override
    public void onReversePaymentTransactionsError(ModelError modelError, String data) {
        btReverseTransaction.setEnabled(true);
        if (data != null && data.length() > 0) {
            data = data.replaceAll(";", "\n");
            CustomDialogFragment customDialogFragment = new CustomDialogFragment(2, getString(R.string.error),
                    data);
            customDialogFragment.show(getFragmentManager(), "errorDialog");
        }
    }

    /**
     * Replaces the car's payments with the fetched list and rebuilds the helper in normal mode.
     */
    @Override
    public void onGetCarPaymentSuccess(ArrayList<ModelPaymentTransaction> paymentTransactions, String passCode) {
        carPaymentList = paymentTransactions;
        carData.setPaymentList(carPaymentList);
        paymentsHelper = new PaymentsHelper(getActivity(), carData, false, this, true);
        updatePayments();
    }

    public void setEmailAddress(String email, boolean canEdit) {
        // Null shows an empty field.
        if (email == null)
            email = "";
        if (canEdit) {
            StringBuilder sb = new StringBuilder(email);
            for (int j = 1; j < email.length(); j++) {
                if (sb.charAt(j) == '@') {
                    break;
                } else {
                    sb.setCharAt(j, '*');
                }
            }
            etEmail.setText(sb.toString());
        } else {
            etEmail.setText(email);
        }
    }

    /**
     * Pairs a service row with its position in the service list.
     */
    public class FieldsToSend {

        public View field;
        public int order;


        public FieldsToSend(View field, int order) {
            this.order = order;
            this.field = field;

        }
    }

    public interface CheckoutDamageDialogFragmentCallback {
        void onUndefinedServicePayment();
    }


    /**
     * Initialises the swiper once with the stored type. The flag passed is (cashier available and
     * true) or area key controlled, because && binds tighter than ||. A connect starts only when
     * one is not already in progress.
     */
    private void connectToSwiper() {
        if (!CardSwiper.isInitiated()) {
            CardSwiper.init(
                    CardSwiperType.getTypeByTypeName(SharedPreferencesUtils.readSwiperTypeEnabled(getActivity())),
                    getActivity(),
                    CompanyData.getCashierAvailable() != null &&
                            CompanyData.getCashierAvailable() ||
                            CompanyData.isAreaKeyControlled()
            );
        }
        if (!CardSwiper.isConnecting()) {
            CardSwiper.connect();
        }
    }

    /**
     * Detaches the callback from a connected or connecting swiper. It then disconnects, except for
     * a BTMAG or AC_BT swiper while a cashier is available or the area is key controlled, which
     * stays connected.
     */
    private void cancelSwiper() {

        Log.v("Swiper", "cancelSwiper start");

        if (CardSwiper.isConnected() || CardSwiper.isConnecting()) {
            CardSwiper.setCallback(null);
            if ((CardSwiper.getSwiperType() != CardSwiperType.BTMAG && CardSwiper.getSwiperType() != CardSwiperType.AC_BT) ||
                    ((CompanyData.getCashierAvailable() == null || !CompanyData.getCashierAvailable()) && !CompanyData.isAreaKeyControlled())) {
                CardSwiper.disconnect();
            }
        }
        Log.v("Swiper", "cancelSwiper stop");
    }


}

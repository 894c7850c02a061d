/*
 * Shows the payments and payment buttons for one car ticket, starts a payment screen for the
 * chosen payment, and lets the user reverse earlier transactions. A payment either starts the
 * payment screen at once or first asks for a PIN, and in that case onResume continues the flow
 * once onActivityResult has stored the PIN and the request code. Reversal has two steps: the
 * reverse button switches the PaymentsHelper into reversal mode, confirmed transactions collect in
 * its pending list, and the next press submits that list with ReversePaymentTransactions. The car
 * copy, car id, chosen payment and helper are static, so they outlive a recreated instance. Each
 * close path resets them and calls closeMarkAsPaid.
 */
package k2m.koli;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import k2m.koli.broadcast.CarDataUpdateReceiver;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.ReversePaymentDialog;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.task.GetCarPayment;
import k2m.koli.task.ReversePaymentTransactions;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.FragmentUtils;
import k2m.koli.utils.PaymentsHelper;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.PricingCalculations;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.Utils;
import k2m.koli.utils.cardswiper.CardSwiper;
import k2m.koli.utils.cardswiper.CardSwiperType;
import k2m.koli.utils.events.LogoutEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as the callback target for four collaborators: the payment-list fetch task, the
 * PaymentsHelper that draws buttons and rows, the per-transaction reverse dialog, and the reversal
 * submit task.
 */
public class MarkAsPaidWithPaymentActivity extends MainFragmentActivity implements GetCarPayment.GetCarPaymentCallback,
        PaymentsHelper.PaymentsHelperCallback, ReversePaymentDialog.ReversePaymentDialogCallback,
        ReversePaymentTransactions.ReversePaymentTransactionsCallback {

    private static final String TAG = "MarkAsPaidWithPayment";

    private LinearLayout llButtons;
    private LinearLayout llBlackList;
    private Button btReverseTransaction;
    /**
     * Static so a recreated instance can reuse it, and onCreate then only repoints its callback.
     * It is replaced by a new helper each time reversal mode is entered or left, and
     * updatePayments needs it to be non-null.
     */
    private static PaymentsHelper paymentsHelper;
    private TableLayout tlPayments;

    public static final String KEY_EXTRA_CAR_ID = "KEY_EXTRA_CAR_ID";
    public static final String KEY_EXTRA_FULL_PAYMENT = "KEY_EXTRA_FULL_PAYMENT";

    /**
     * Bundle key for the car id written in onSaveInstanceState. The payment list and the chosen
     * payment use the two keys that follow.
     */
    private static final String KEY_SIS_CAR_ID = "KEY_SIS_CAR_ID";
    private static final String KEY_SIS_CAR_PAYMENTS = "KEY_SIS_CAR_PAYMENTS";
    private static final String KEY_SIS_PAYMENT = "KEY_SIS_PAYMENT";
    private static final String KEY_SIS_CLOSE_AFTER_GET_PAYMENT = "KEY_SIS_CLOSE_AFTER_GET_PAYMENT";


    /**
     * Static and shared by every instance. onCreate only loads a fresh copy when this is null, so
     * each close path sets it back to null and carId back to "".
     */
    public static CarData carData;
    public static String carId;

    private List<ModelPaymentParameter> carPayments = new ArrayList<ModelPaymentParameter>();

    /**
     * Set by openPaymentDialog and read again in onResume after PIN validation returns, so it has
     * to outlive the validation activity.
     */
    private static ModelPayment payment;

    /**
     * Filled by onActivityResult for PIN requests 47 and 57, and consumed and reset to null in
     * onResume.
     */
    private String pin = null;
    /**
     * PIN sent with the reversal request. It is set when reversal mode is entered.
     */
    private String rev_trans_pin = null;
    /**
     * Last request code that returned RESULT_OK. It tells onResume which flow the stored PIN
     * belongs to.
     */
    private int request;

    /**
     * Only RESULT_OK results are handled. Requests 47 and 57 come back from PIN validation, and 50
     * comes back from the payment screens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            // check what request we're responding to
            if (requestCode == 47) {
                // The PIN is only stored here. onResume runs after this callback and starts the
                // payment screen with it.
                pin = data.getStringExtra("INTENT_EXTRA_PIN_STRING");
            } else if (requestCode == 50) {
                // coming from MarkAsPaidActivity
                if (data != null && data.hasExtra("ASSIGN_RUNNER_KEY") && data.getBooleanExtra("ASSIGN_RUNNER_KEY", false)) {
                    // The result asked for a runner assignment, so the car id and print flag are
                    // forwarded to the main screen.
                    String carId = data.getStringExtra("ASSIGN_RUNNER_CAR_ID_KEY");
                    MainScreenActivity._instance.onAssignedCarRequest(carId, data.getBooleanExtra("print", false), false);
                }

                // This is the exact negation of the condition above, so exactly one of the two
                // main-screen updates runs. This one refreshes Customer Here from the company's
                // car, not from the local copy.
                if (data == null || !data.hasExtra("ASSIGN_RUNNER_KEY") || !data.getBooleanExtra("ASSIGN_RUNNER_KEY", false)) {
                    // Also update Customer Here view
                    CarData tmpCarData = CompanyData.getCarById(carData.getId());
                    MainScreenActivity._instance.showCustomerHere(tmpCarData, false);
                }
                Log.v(TAG, "return from mark as paid");
                // A swipe result closes the screen at once, with the static state reset, unless
                // the helper is in reversal mode.
                if (data != null && data.getBooleanExtra("SWIPE", false)) {
                    if (MainScreenActivity._instance != null) {
                        MainScreenActivity._instance.updateUITickets();
                    }
                    // hasAdditionalCell is the test this class uses for reversal mode. The helpers
                    // built for reversal are the ones after which the button reads done.
                    if (paymentsHelper == null || (paymentsHelper != null && !paymentsHelper.hasAdditionalCell())) {
                        carId = "";
                        carData = null;
                        finish();
                        closeMarkAsPaid();
                        if (MainScreenActivity._instance != null && CompanyData.isSearch()) {
                            MainScreenActivity._instance.executeSearch();
                        }
                        return;
                    }
                }

                // The returned payment is added to the local list only when no transaction with
                // the same guid is already there, so it is not shown twice.
                ModelPaymentParameter mPayment = data.getParcelableExtra("KEY_INTENT_EXTRA_PAYMENT_PARAMETER");
                boolean added = false;
                if (mPayment != null) {
                    for (ModelPaymentTransaction payment : carData.getPaymentList()) {
                        if (payment.getAndroidGuid() == mPayment.getGuid()) {
                            added = true;
                            break;
                        }
                    }
                    if (!added) {
                        carData.addToPaymentList(mPayment);
                    }
                }
                // The screen closes when nothing is owed and reversal mode is off. For example,
                // amount left 0 closes it, and checkout left exactly 0 also closes it even if
                // amount left is 500. A checkout left of -1 (unset) does not count.
                boolean nothingToPay = (carData.getAmountLeft() <= 0 || carData.getCheckoutAmountLeft() == 0)
                        && (paymentsHelper == null || (paymentsHelper != null && !paymentsHelper.hasAdditionalCell()));
                if (nothingToPay) {
                    Log.v(TAG, "return from mark as paid nothing to pay");
                    Log.v(TAG, "finish()");
                    if (MainScreenActivity._instance != null) {
                        MainScreenActivity._instance.updateUITickets();
                    }
                    // These fields are static, so this clears the shared state for the next
                    // opening. This path closes the main-screen search, while cancel reruns it.
                    MarkAsPaidWithPaymentActivity.this.carId = "";
                    MarkAsPaidWithPaymentActivity.this.carData = null;
                    finish();
                    closeMarkAsPaid();
                    if (MainScreenActivity._instance != null && CompanyData.isSearch()) {
                        MainScreenActivity._instance.closeSearch();
                    }
                } else {
                    carData.getPaymentList();
                    Log.v("AsMark", "payments " + MarkAsPaidWithPaymentActivity.carData.getPaymentList());
                    Log.v("AsMark", "discount " + MarkAsPaidWithPaymentActivity.carData.getCheckoutAmountLeft() + " " + carData.getAmountLeft());
                    // Something is still owed, so the checkout amounts are re-synced with the
                    // car's current amounts before the buttons and table are redrawn.
                    MarkAsPaidWithPaymentActivity.carData.setCheckoutAmountLeft(carData.getAmountLeft());
                    MarkAsPaidWithPaymentActivity.carData.setCheckoutAmountTotal(carData.getAmountTotal());

                    updatePayments();
                }
            } else if (requestCode == 57) {
                pin = data.getStringExtra("INTENT_EXTRA_PIN_STRING");
            }
            // After request 50 the PIN is already null, because onResume cleared it once the
            // payment screen was started, so onResume does nothing.
            request = requestCode;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The arrival dialog fragment is hidden while this screen is visible and shown again when it
     * stops.
     */
    @Override
    public void onStart() {
        super.onStart();
        FragmentUtils.INSTANCE.hideArrivalDialogFragment(getSupportFragmentManager());
    }

    @Override
    public void onStop() {
        super.onStop();
        FragmentUtils.INSTANCE.showArrivalDialogFragment(getSupportFragmentManager());
    }

    /**
     * Continues a flow that paused for PIN validation. Request 47 repeats openPaymentDialog's
     * computation with the validated employee, and request 57 enters reversal mode with the
     * validated PIN.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(pin)) {
            if (request == 47) {

                // The employee found by the PIN is passed on to the payment screen.
                ModelEmployee emp = ModelEmployee.findEmpByPin(pin);
                CarData c = carData;

                if (c != null) {
                    // A copy is used so that resetting isPaid and removing pending reversals never
                    // touch the shared carData.
                    c = c.copy();
                    int totalPayed = 0;
                    List<ModelPaymentTransaction> allPayments = c.getPaymentList();
                    for (ModelPaymentTransaction transaction : allPayments) {
                        totalPayed += transaction.getAmount();
                    }
                    // The discount is the overpayment. For example, payments of 1200 against a
                    // total of 1000 give 200.
                    int discount = 0;
                    if (totalPayed > c.getAmountTotal()) {
                        discount = totalPayed - c.getAmountTotal();
                    }
                    c.isPaid = 0;
                    // Each pending reversal is removed from the copy by id, at most once. The
                    // break stops the loop right after the removal, so iteration never goes on
                    // over a list that has just changed.
                    if (paymentsHelper != null && paymentsHelper.getRevTransaction() != null && paymentsHelper.getRevTransaction() != null) {
                        for (ModelPaymentTransaction transaction : paymentsHelper.getRevTransaction()) {
                            for (ModelPaymentTransaction tmpTrans : c.getPaymentList()) {
                                if (tmpTrans.getId() == transaction.getId()) {
                                    c.getPaymentList().remove(tmpTrans);
                                    break;
                                }
                            }
                        }
                    }


                    // The reversed balance is the pending reversals minus the discount. For
                    // example, pending 700 with a discount of 200 gives 500. It stays 0 when
                    // nothing is pending.
                    int reverseTransBalance = 0;
                    if (paymentsHelper.getRevTransaction() != null && paymentsHelper.getRevTransaction().size() > 0) {
                        for (ModelPaymentTransaction transaction : paymentsHelper.getRevTransaction()) {
                            reverseTransBalance += transaction.getAmount();
                        }
                        reverseTransBalance -= discount;
                    }

                    Log.v(TAG, "reversedAmount = " + reverseTransBalance);
                    Intent i;
                    // payment type 16: bill to room
                    if (payment.getPaymentType() == 16) {
                        i = new BillToRoomOperaActivity.BillToRoomOperaIntent(this, payment, c, pin, false, false);
                        startActivityForResult(i, 50);
                    } else {

                        // A checkout amount below zero means it is unset, so the amount left
                        // without pre-authorization is used instead.
                        int checkoutAmount = c.getCheckoutAmountLeft();
                        if (checkoutAmount < 0) {
                            checkoutAmount = c.getAmountLeftWithoutPreAuth();
                        }

                        // Payments that are not money payments are charged the net amount left,
                        // which PricingCalculations takes from the copy.
                        int realAmount = checkoutAmount;
                        if (!payment.isMoneyPayment()) {
                            realAmount = PricingCalculations.getNetAmountLeft(c);
                        }

                        // The amount and the pricing id come from the copy, while the intent
                        // carries the shared carData.
                        MarkAsPaidActivity.MarkAsPaidActivityIntent intent = new MarkAsPaidActivity.MarkAsPaidActivityIntent(this,
                                payment, realAmount, pin, emp, carData,
                                true, 0, c.getPricingId(), reverseTransBalance, false, false, false);
                        startActivityForResult(intent, 50);

                    }
                }
                // Clearing the PIN keeps a later resume from starting the payment screen again.
                pin = null;
            } else if (request == 57) {

                // The validated PIN is kept for the submit, and a helper is built in reversal
                // mode. The done label means the next press of the button submits or leaves.
                rev_trans_pin = pin;
                pin = null;

                paymentsHelper = new PaymentsHelper(this, carData, true, this, true);

                updatePayments();
                btReverseTransaction.setText(getString(R.string.done));

            }
        }
    }

    /**
     * The registered flag makes register and unregister safe to call repeatedly. onDestroy can
     * then unregister even when onCreate returned before registering.
     */
    private CarDataUpdateReceiver carDataUpdateReceiver = new CarDataUpdateReceiver() {

        boolean registered = false;

        @Override
        public void register(Context context) {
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

        // Reacts only to updates for the car shown here, matched against the static carId. The car
        // is looked up among all cars, its payment list is copied into the local copy, and the
        // checkout amounts are reset to the fresh amounts.
        @Override
        public void onCarDataUpdateSuccess(String carId) {
            if (MarkAsPaidWithPaymentActivity.carId != null && MarkAsPaidWithPaymentActivity.carId.equals(carId)) {
                CarData tmpCarData = CompanyData.getCarByIdAllCars(carId);

                if (MarkAsPaidWithPaymentActivity.carData != null && tmpCarData != null) {
                    MarkAsPaidWithPaymentActivity.carData.setPaymentList(tmpCarData.getPaymentList());
                    MarkAsPaidWithPaymentActivity.carData.updatePayments();
                    MarkAsPaidWithPaymentActivity.carData.getPaymentList();
                    MarkAsPaidWithPaymentActivity.carData.setCheckoutAmountLeft(MarkAsPaidWithPaymentActivity.carData.getAmountLeft());
                    MarkAsPaidWithPaymentActivity.carData.setCheckoutAmountTotal(MarkAsPaidWithPaymentActivity.carData.getAmountTotal());

                }
                // The view is redrawn only when the fresh car had a payment list.
                if (tmpCarData != null && tmpCarData.getPaymentList() != null) {
                    MarkAsPaidWithPaymentActivity.this.updatePayments();
                }
            }
        }

    };

    @Override
    protected void onDestroy() {
        carDataUpdateReceiver.unregister(this);
        super.onDestroy();
    }


    /**
     * Back resets the state the same way cancel does, while the default handling in super finishes
     * the screen. The -1 values mark the checkout amounts as unset, which onCreate and the
     * payment-start code test for.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeMarkAsPaid();
            if (carData != null) {
                carData.setCheckoutAmountLeft(-1);
                carData.setCheckoutAmountTotal(-1);
                carData.setCheckoutAmountServicesLeft(-1);
                carData.setCheckoutAmountParkingLeft(-1);
            }
            carId = "";
            carData = null;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Cleanup run on every close path. It releases the swiper, undoes onCreate's
     * setDoNotLogout(true), and posts the logout that was held back while the screen was open.
     */
    public void closeMarkAsPaid() {
        cancelSwiper();
        CompanyData.setDoNotLogout(false);
        if (CompanyData.isLogout()) {
            EventBus.getDefault().post(new LogoutEvent());
        }

    }

    /**
     * Launch intent carrying the car id and a checkout mode. The static getters read them back,
     * and getCheckout falls back to NO_CHECKOUT when the extra is missing.
     */
    public static class MarkAsPaidWithPaymentActivityIntent extends Intent {
        private static final String KEY_CAR_ID = "KEY_CAR_ID";

        private static final String KEY_CHECKOUT = "KEY_CHECKOUT";
        public static int NO_CHECKOUT = 0;
        public static int CHECKOUT = 1;
        public static int CHECKOUT_WITH_UPDATE = 2;

        public MarkAsPaidWithPaymentActivityIntent(Context context, String carId, int checkout) {
            super(context, MarkAsPaidWithPaymentActivity.class);
            putExtra(KEY_CAR_ID, carId).putExtra(KEY_CHECKOUT, checkout);
        }

        public static String getCarId(Intent intent) {
            return intent.getStringExtra(KEY_CAR_ID);
        }

        public static int getCheckout(Intent intent) {
            return intent.getIntExtra(KEY_CHECKOUT, NO_CHECKOUT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logout is suppressed while the screen is open. closeMarkAsPaid lifts this again.
        CompanyData.setDoNotLogout(true);

        setTheme(Config.getThemeDialog());

        // Window features have to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_markaspaid_payment);

        if (MainScreenActivity.smartphone && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The swiper is set up only when the company needs one and a swiper type is saved. The
        // Bluetooth receiver reconnects it when the adapter turns on.
        if (CompanyData.isSwiperNeeded() && SharedPreferencesUtils.readSwiperTypeEnabled(this) != null) {
            registerBluetoothReceiver();

            connectToSwiper();
        }
        if (Config.getTheme() == R.style.Theme_Dark) {

            TextView textView = findViewById(R.id.txtTitle);
            Utils.textViewGradient(textView);
        }


        llButtons = (LinearLayout) findViewById(R.id.llButtons);
        llBlackList = (LinearLayout) findViewById(R.id.llBlackList);
        tlPayments = (TableLayout) findViewById(R.id.payments);
        btReverseTransaction = (Button) findViewById(R.id.btReverseTransaction);
        // The car id always comes from the intent, but a static carData that is still set, for
        // example after a recreation, is kept.
        carId = MarkAsPaidWithPaymentActivityIntent.getCarId(getIntent());

        if (carData == null) {
            // Any exception, such as calling copy on a failed lookup, leaves carData null, and the
            // screen then closes at once.
            try {
                carData = CompanyData.getCarById(carId).copy();
            } catch (Exception e) {
            }
        }
        if (carData == null) {
            finish();
            closeMarkAsPaid();
            return;
        }

        TextView tvTitle = findViewById(R.id.txtTitle);
        // The title gets the ticket number, or the VTicket when the ticket number is "-10".
        tvTitle.setText(tvTitle.getText() + "    " + (carData.getTicketNo().equals("-10") ? carData.getVTicket() : carData.getTicketNo()));

        // Checkout amounts are initialized only while unset, so amounts changed by reversals
        // survive a recreation.
        if (carData.getCheckoutAmountTotal() == -1) {
            Log.v(TAG, "SETTING CHECKOUT AMOUNTS");
            carData.setCheckoutAmountLeft(carData.getAmountLeftWithoutPreAuth());
            carData.setCheckoutAmountTotal(carData.getAmountTotal());
            carData.setCheckoutAmountServicesLeft(carData.getAmountLeftServices());
            carData.setCheckoutAmountParkingLeft(carData.getAmountLeftParking());
        }

        // A fresh start builds a normal-mode helper. A recreation reuses the static helper, points
        // its callback at this instance, and restores the done label if reversal mode is on.
        if (savedInstanceState == null) {
            paymentsHelper = new PaymentsHelper(this, carData, this, true);
        } else {
            paymentsHelper.updateCallback(this);
            if (paymentsHelper.hasAdditionalCell()) {
                btReverseTransaction.setText(getString(R.string.done));
            }
        }
        // Blacklisted cards show a banner whose button opens an explanation dialog.
        if (carData.isOnCreditCardBlackList()) {

            llBlackList.setVisibility(View.VISIBLE);
            Button btWhyBlacklist = (Button) llBlackList.findViewById(R.id.btWhyBlacklist);
            if (btWhyBlacklist != null) {
                btWhyBlacklist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CustomDialogFragment customDialogFragment = new CustomDialogFragment(5, getString(R.string.credit_card_black_list), getString(R.string.transaction_blacklisted));
                        customDialogFragment.show(getSupportFragmentManager(), "CustomDialogFragment");
                    }
                });
            }
        } else {

            llBlackList.setVisibility(View.GONE);
        }

        updatePayments();

        ImageView ivCancel = (ImageView) findViewById(R.id.ivCancel);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            // Cancel resets the checkout amounts and static state, closes the screen, and reruns
            // the main-screen search if one is active.
            @Override
            public void onClick(View v) {
                if (carData != null) {
                    carData.setCheckoutAmountLeft(-1);
                    carData.setCheckoutAmountTotal(-1);
                    carData.setCheckoutAmountServicesLeft(-1);
                    carData.setCheckoutAmountParkingLeft(-1);
                }
                carId = "";
                carData = null;
                finish();
                closeMarkAsPaid();
                if (MainScreenActivity._instance != null && CompanyData.isSearch()) {
                    MainScreenActivity._instance.executeSearch();
                }
            }
        });

        // A reverse dialog restored by the fragment manager still points at the old instance, so
        // its callback is reattached here.
        final ReversePaymentDialog dialogFragment = (ReversePaymentDialog) getSupportFragmentManager().findFragmentByTag("ReversePaymentDialog");
        if (dialogFragment != null) {
            dialogFragment.updateCallback(this);
        }

        // Registered last, so an early finish above never leaves the receiver registered.
        carDataUpdateReceiver.register(this);
    }

    // /////////////////////////////
    // Payment //
    // /////////////////////////////

    private void openPaymentDialog(ModelPayment p) {
        // Starts a payment with p. It either defers to PIN validation (request 47, continued in
        // onResume) or picks a PIN and employee and starts the payment screen directly. The amount
        // computation below mirrors onResume, so a change has to be made in both places.
        payment = p;

        String pin = null;
        ModelEmployee emp = null;

        ArrayList<ModelEmployee> activeEmps = CompanyData.getActiveEmployees();

        // In shared mode with several active employees and no cashier, a payment that requires an
        // employee first needs a validated PIN.
        if (CompanyData.getIsSharedMode() && activeEmps.size() > 1 && !CompanyData.getCashierAvailable() && payment.getRequireEmployee() > 0) {
            Intent i = new Intent(this, ValidatePINActivity.class);
            i.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
            startActivityForResult(i, 47);
            return;
        } else {
            // A single active employee supplies both the employee and the PIN. In the cashier case
            // only the PIN is set, and otherwise both stay null.
            if (activeEmps.size() == 1) {
                emp = activeEmps.get(0);
                pin = emp.pin;
            } else if (CompanyData.getCashierAvailable() || CompanyData.getEmployeeRoleId() == EmployeeRole.CASHIER.getId()) {
                // only the pin is taken from the logged-in employee, no employee is passed on
                ModelEmployee currentEmp = CompanyData.getEmployeeById(Long.parseLong(CompanyData.getEmployeeId()));
                // If the logged-in employee is not found, the company PIN is used.
                if (currentEmp != null) {
                    pin = currentEmp.pin;
                } else {
                    pin = CompanyData.getPin();
                }
            }
        }

        // Same steps as in onResume: isPaid is reset on a copy, pending reversals are removed by
        // id, and the overpayment is computed as the discount.
        CarData c = carData.copy();

        int totalPayed = 0;
        List<ModelPaymentTransaction> allPayments = c.getPaymentList();
        for (ModelPaymentTransaction transaction : allPayments) {
            totalPayed += transaction.getAmount();
        }

        int discount = 0;
        if (totalPayed > c.getAmountTotal()) {
            discount = totalPayed - c.getAmountTotal();
        }
        c.isPaid = 0;
        if (paymentsHelper != null && paymentsHelper.getRevTransaction() != null && paymentsHelper.getRevTransaction() != null) {
            for (ModelPaymentTransaction transaction : paymentsHelper.getRevTransaction()) {
                for (ModelPaymentTransaction tmpTrans : c.getPaymentList()) {
                    if (tmpTrans.getId() == transaction.getId()) {
                        c.getPaymentList().remove(tmpTrans);
                        break;
                    }
                }
            }
        }


        // Pending reversals minus the discount. For example, 700 pending and 200 overpaid gives
        // 500.
        int reverseTransBalance = 0;
        if (paymentsHelper.getRevTransaction() != null && paymentsHelper.getRevTransaction().size() > 0) {
            for (ModelPaymentTransaction transaction : paymentsHelper.getRevTransaction()) {
                reverseTransBalance += transaction.getAmount();
            }
            reverseTransBalance -= discount;
        }

        Log.v(TAG, "reversedAmount = " + reverseTransBalance);

        Intent i;
        // payment type 16: bill to room
        if (payment.getPaymentType() == 16) {
            i = new BillToRoomOperaActivity.BillToRoomOperaIntent(this, payment, c, pin, false, false);
            startActivityForResult(i, 50);
        } else {

            // An unset (negative) checkout amount falls back to the amount left without
            // pre-authorization.
            int checkoutAmount = c.getCheckoutAmountLeft();
            if (checkoutAmount < 0) {
                checkoutAmount = c.getAmountLeftWithoutPreAuth();
            }

            int realAmount = checkoutAmount;
            if (!payment.isMoneyPayment()) {
                realAmount = PricingCalculations.getNetAmountLeft(c);
            }

            // Non-money payments get the net amount from PricingCalculations. The result returns
            // through onActivityResult with request 50.
            MarkAsPaidActivity.MarkAsPaidActivityIntent intent = new MarkAsPaidActivity.MarkAsPaidActivityIntent(this, payment, realAmount, pin, emp, carData, true, 0, c.getPricingId(),
                    reverseTransBalance, false, false, false);
            startActivityForResult(intent, 50);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the car id, the payment parameter list as a Parcelable array, and the chosen
        // payment.
        outState.putString(KEY_SIS_CAR_ID, MarkAsPaidWithPaymentActivity.carId);
        outState.putParcelableArray(KEY_SIS_CAR_PAYMENTS, carPayments.toArray(new Parcelable[carPayments.size()]));
        outState.putParcelable(KEY_SIS_PAYMENT, payment);
        super.onSaveInstanceState(outState);
    }

    // /////////////////////////////
    // GetCarPayment.GetCarPaymentCallback
    // /////////////////////////////

    @Override
    public void onGetCarPaymentPreExecute() {

    }

    /**
     * Runs after a reversal error triggered a refetch. The server's list replaces the local one,
     * and a normal-mode helper redraws it.
     */
    @Override
    public void onGetCarPaymentSuccess(ArrayList<ModelPaymentTransaction> paymentTransactions, String carId) {
        carData.setPaymentList(paymentTransactions);
        paymentsHelper = new PaymentsHelper(this, carData, false, this, true);
        updatePayments();
    }

    @Override
    public void onGetCarPaymentFailure(Exception exception) {
    }

    /**
     * Redraws the buttons and payment table from the current helper and car. The reverse button is
     * hidden when the car has no reversible transactions, and the helper must be non-null.
     */
    public void updatePayments() {
        Log.v(TAG, "onGetCarPaymentSuccess");
        paymentsHelper.generatePaymentButtons(llButtons);
        paymentsHelper.setPaymentResult(carData, tlPayments, false);
        if (carData != null && carData.getPaymentTransactionCanReverse().size() == 0) {
            btReverseTransaction.setVisibility(View.GONE);
        } else {
            btReverseTransaction.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Two-state handler for the reverse button. Outside reversal mode a press enters it, possibly
     * after a PIN check (request 57). In reversal mode a press submits the pending reversals, or
     * leaves the mode when none are pending.
     */
    public void openReverseTransaction(View v) {
        if (paymentsHelper != null && (paymentsHelper == null || !paymentsHelper.hasAdditionalCell())) {
            ArrayList<ModelEmployee> activeEmps = CompanyData.getActiveEmployees();

            // In shared mode with several active employees the PIN is validated first, and
            // onResume finishes entering the mode.
            if (CompanyData.getIsSharedMode() && activeEmps.size() > 1) {
                Intent i = new Intent(this, ValidatePINActivity.class);
                i.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
                startActivityForResult(i, 57);
                return;
            } else {


                paymentsHelper = new PaymentsHelper(this, carData, true, this, true);

                updatePayments();
                btReverseTransaction.setText(getString(R.string.done));

                // The company PIN is the default, and it is replaced by the PIN of a sole active
                // employee.
                rev_trans_pin = CompanyData.getPin();

                if (activeEmps.size() == 1) {
                    rev_trans_pin = activeEmps.get(0).pin;
                }
            }
        } else {


            if (paymentsHelper.getRevTransaction() == null || paymentsHelper.getRevTransaction().size() == 0) {
                // nothing selected for reversal: leave reverse mode

                paymentsHelper.setRevTransaction(null);
                btReverseTransaction.setText(getString(R.string.reverse_transaction));
                btReverseTransaction.setEnabled(true);
                paymentsHelper = new PaymentsHelper(this, carData,
                        false, this, true);
                updatePayments();
            } else {

                // Submits every pending reversal together with the PIN taken when the mode was
                // entered. The outcome arrives in the ReversePaymentTransactions callbacks.
                ReversePaymentTransactions reversePaymentTransactions = new ReversePaymentTransactions(
                        carData.getId(), paymentsHelper.getRevTransaction(), null, rev_trans_pin, this);

                reversePaymentTransactions.execute();
            }
        }
    }

    //paymentCellsHelper
    @Override
    public void onClickPaymentButton(ModelPayment p) {

        // A swipe payment is refused with a dialog when the saved swiper status is 0 and manual
        // card entry is off. Any other payment starts at once.
        SharedPreferences spref = getSharedPreferences("SMSValet", MODE_PRIVATE);

        if (p.isSwipeEnable() && spref.getInt("KEY_SWIPER_STATUS", 0) == 0 && !CompanyData.isEnableManualCC()) {
            CustomDialogFragment swipeDisabledDialog = new CustomDialogFragment(2, getString(R.string.swipe), getString(R.string.swiper_disabled_info), null);
            swipeDisabledDialog.show(getSupportFragmentManager(), "DialogSwipeDisabled");
        } else {
            openPaymentDialog(p);
        }
    }

    // ////////////////////////////////////////////////////////////////
    // PaymentsHelper.PaymentsHelperCallback
    // ////////////////////////////////////////////////////////////////

    @Override
    public View generateAdditionalCell(final ModelPaymentTransaction transaction, final PaymentsHelper.AdditionalCellType type) {

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = Utils.convertDpToPixel(10, this);
        lp.setMargins(margin, 0, margin, 0);

        ImageView imgView = new ImageView(this);

        // Transactions that cannot be reversed get a GONE view, so their rows show no icon.
        if (!transaction.isCanReverse()) {
            imgView.setVisibility(View.GONE);
            return imgView;
        }
        switch (type) {
            case REV_TRANSACTION: {
                // Only transactions with a positive id get the delete icon and its click handler.
                if (transaction.getId() > 0) {
                    imgView.setImageResource(android.R.drawable.ic_menu_delete);
                    imgView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            DateFormat dateFormat = DateUtils.getDateFormat(MarkAsPaidWithPaymentActivity.this);
                            DateFormat timeFormat = DateUtils.getTimeFormat(MarkAsPaidWithPaymentActivity.this);

                            // The checkout amounts are recomputed once the reversal is confirmed.
                            String date = "";
                            // The date stays empty when the transaction has none.
                            if (transaction.getDate() != null) {
                                date = dateFormat.format(transaction.getDate()) + " " + timeFormat.format(transaction.getDate());
                            }

                            Log.v(TAG, "transaction type " + transaction.paymentTypeName);

                            final ReversePaymentDialog reversePaymentDialog = new ReversePaymentDialog(transaction, date, PriceUtils.INSTANCE.priceToDisplay(transaction.getAmount()), MarkAsPaidWithPaymentActivity.this);
                            Handler handler = new Handler();
                            // Showing the dialog is posted to the looper of the current thread, so
                            // it runs after this click handler returns.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    reversePaymentDialog.show(getSupportFragmentManager(), "ReversePaymentDialog");
                                }
                            });

                        }
                    });
                }

                return imgView;
            }
            // Takes a pending reversal back out of the list. The checkout amounts are then
            // recomputed without the reversals still pending.
            case CANCEL_REV_TRANSACTION:
                imgView.setImageResource(android.R.drawable.ic_menu_revert);
                imgView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // This takes the transaction out of the pending reversals and recomputes
                        // the checkout amounts from a copy without the reversals still pending.
                        paymentsHelper.getRevTransaction().remove(transaction);
                        // Removal uses List.remove, which matches by equals. If A and B are
                        // pending and B is cancelled, the copy drops only A.
                        CarData c = carData.copy();
                        for (ModelPaymentTransaction pending : paymentsHelper.getRevTransaction()) {
                            c.getPaymentList().remove(pending);
                        }
                        carData.setCheckoutAmountTotal(c.getAmountTotal());
                        carData.setCheckoutAmountLeft(c.getAmountLeft());
                        updatePayments();
                    }
                });

                return imgView;
            // INVISIBLE, unlike GONE, keeps the icon's layout space.
            case NONE:
                imgView.setImageResource(android.R.drawable.ic_menu_revert);
                imgView.setVisibility(View.INVISIBLE);
                return imgView;
            default:
                break;
        }
        // Any other cell type gets no view.
        return null;
    }

    // ////////////////////////////////////////////////////////////////
    // ReversePaymentDialog.ReversePaymentDialogCallback
    // ////////////////////////////////////////////////////////////////

    @Override
    public void onReversePaymentSuccess(ModelPaymentTransaction transaction) {

        // Called when a reversal is confirmed in the dialog. Nothing is sent yet, and the
        // transaction only joins the pending list, which is created on first use.
        if (paymentsHelper.getRevTransaction() == null) {
            paymentsHelper.setRevTransaction(new ArrayList<ModelPaymentTransaction>());
        }

        paymentsHelper.getRevTransaction().add(transaction);

        // The amounts are recomputed from a copy without the pending transactions, so the totals
        // reflect every pending reversal.
        CarData c = carData.copy();
        for (ModelPaymentTransaction pending : paymentsHelper.getRevTransaction()) {
            c.getPaymentList().remove(pending);
        }

        carData.setCheckoutAmountTotal(c.getAmountTotal());
        carData.setCheckoutAmountLeft(c.getAmountLeft());

        updatePayments();

    }

    // ////////////////////////////////////////////////////////////////
    // ReversePaymentTransactions.ReversePaymentTransactionsCallback
    // ////////////////////////////////////////////////////////////////

    @Override
    public void onReversePaymentTransactionsPreExecute() {
        // The button stays disabled while the request runs, so the same list cannot be submitted
        // twice.
        btReverseTransaction.setEnabled(false);

    }

    @Override
    public void onReversePaymentTransactionsSuccess(String errorMessage) {
        // A non-empty message is shown with each semicolon turned into a line break. The car's
        // payments are then fetched again, and onGetCarPaymentSuccess rebuilds the view from them.
        if (errorMessage != null && errorMessage.length() > 0) {
            errorMessage = errorMessage.replaceAll(";", "\n");
            new CustomDialogFragment(2, getString(R.string.error), errorMessage).show(getSupportFragmentManager(), "errorDialog");

            if (carData != null) {
                GetCarPayment gcp = new GetCarPayment(carData.getId(), this, CompanyData.getPin(), carData);
                gcp.execute();
            }
        }
        // Transactions that were reversed are removed from the local list by id, one match each.
        if (carData != null && carData.getPaymentList() != null && paymentsHelper.getRevTransaction() != null) {
            for (ModelPaymentTransaction transaction : paymentsHelper.getRevTransaction()) {
                for (ModelPaymentTransaction tmpTrans : carData.getPaymentList()) {
                    if (tmpTrans.getId() == transaction.getId()) {
                        carData.getPaymentList().remove(tmpTrans);
                        break;
                    }
                }
            }
        }
        // Leaves reversal mode: the pending list is dropped, the label and button are restored,
        // and a normal-mode helper redraws.
        paymentsHelper.setRevTransaction(null);
        btReverseTransaction.setText(getString(R.string.reverse_transaction));
        btReverseTransaction.setEnabled(true);
        paymentsHelper = new PaymentsHelper(this, carData, false, this, true);
        updatePayments();
    }

    @Override
    public void onReversePaymentTransactionsError(ModelError error,
                                                  String errorMessage) {
        // The error is shown and the button enabled again. Reversal mode and the pending list
        // stay, so a further press submits the same list.
        if (errorMessage != null && errorMessage.length() > 0) {
            errorMessage = errorMessage.replaceAll(";", "\n");
            new CustomDialogFragment(2, getString(R.string.error), errorMessage).show(getSupportFragmentManager(), "errorDialog");
        }
        btReverseTransaction.setEnabled(true);
    }


    // ///////////////////////////////////
    // BT Swiper
    // ///////////////////////////////////

    private BroadcastReceiver mReceiverBluetooth;


    /**
     * Reconnects the swiper each time Bluetooth turns on. cancelSwiper unregisters this receiver.
     */
    private void registerBluetoothReceiver() {
        mReceiverBluetooth = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing state extra yields -1, which never equals STATE_ON.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                    if (state == BluetoothAdapter.STATE_ON) {
                        CardSwiper.connect();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        registerReceiver(mReceiverBluetooth, filter);
    }

    private void connectToSwiper() {
        if (!CardSwiper.isInitiated()) {

            // The swiper is initialized once with the saved type. The last flag parses as (cashier
            // available and not null) or area key controlled.
            CardSwiper
                    .init(CardSwiperType.getTypeByTypeName(SharedPreferencesUtils.readSwiperTypeEnabled(this)), this, CompanyData.getCashierAvailable() != null &&
                            CompanyData.getCashierAvailable() || CompanyData.isAreaKeyControlled());
        }
        // connect is skipped while a connection is already in progress.
        if (!CardSwiper.isConnecting()) {
            CardSwiper.connect();
        }
    }

    private void cancelSwiper() {
        Log.v("Swiper", "cancelSwiper start");
        // Unregistering a receiver that is not registered throws. The field is not reset, so a
        // repeated call lands in this catch.
        try {
            if (mReceiverBluetooth != null) {
                unregisterReceiver(mReceiverBluetooth);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The callback is cleared even when the connection is kept. Only the Bluetooth types BTMAG
        // and AC_BT can stay connected.
        if (CardSwiper.isConnected() || CardSwiper.isConnecting()) {
            CardSwiper.setCallback(null);
            // keep Bluetooth swipers connected when a cashier is available or the area is key controlled
            if (!((CardSwiper.getSwiperType() == CardSwiperType.BTMAG || CardSwiper.getSwiperType() == CardSwiperType.AC_BT)
                    && ((CompanyData.getCashierAvailable() != null && CompanyData.getCashierAvailable()) || CompanyData.isAreaKeyControlled()))) {
                CardSwiper.disconnect();
            }
        }
        Log.v("Swiper", "cancelSwiper stop");
    }
}

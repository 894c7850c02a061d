/*
 * Activity shown as a dialog for changing a car's payments after checkout: it loads the car's
 * payment transactions, lets the user queue reversals of existing transactions and add new
 * payments, and sends both queues when Confirm is pressed. The static lists carPayments,
 * carPaymentsToShow and revTransaction, together with the static payment and getCarPayment,
 * outlive the instance so a recreated activity resumes the same work. Loading runs through
 * GetCarPayment into onGetCarPaymentSuccess and updatePayments, which redraws through
 * PaymentsHelper. A payment button leads to openPaymentDialog, then optionally a PIN screen
 * (request 47, resumed in onResume), then MarkAsPaidActivity (request 50, handled in
 * onActivityResult). The reverse icon leads to ReversePaymentDialog and onReversePaymentSuccess,
 * and Confirm leads to ReversePaymentTransactions, whose success triggers a reload.
 */
package k2m.koli;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

import k2m.koli.broadcast.CarDataUpdateReceiver;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.ReversePaymentDialog;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.task.GetCarPayment;
import k2m.koli.task.ReversePaymentTransactions;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.FragmentUtils;
import k2m.koli.utils.PaymentsHelper;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.Utils;

public class ReversePaymentAfterCheckoutActivity extends MainFragmentActivity
        implements PaymentsHelper.PaymentsHelperCallback, ReversePaymentTransactions.ReversePaymentTransactionsCallback, GetCarPayment.GetCarPaymentCallback, ReversePaymentDialog.ReversePaymentDialogCallback {

    public static final String KEY_EXTRA_CAR_ID = "KEY_EXTRA_CAR_ID";
    public static final String KEY_EXTRA_FULL_PAYMENT = "KEY_EXTRA_FULL_PAYMENT";

    private static final String TAG = "ReversePaymentAfterCheckoutActivity";

    private static final String KEY_SIS_CAR_PAYMENTS = "KEY_SIS_CAR_PAYMENTS";
    private static final String KEY_SIS_CAR_PAYMENTS_TO_SHOW = "KEY_SIS_CAR_PAYMENTS_TO_SHOW";
    private static final String KEY_SIS_ERROR_OCCURED = "KEY_SIS_ERROR_OCCURED";
    private static final String KEY_SIS_CAR_ID = "KEY_SIS_CAR_ID";
    private static final String KEY_SIS_PAYMENT = "KEY_SIS_PAYMENT";
    private static final String KEY_SIS_CLOSE_AFTER_GET_PAYMENT = "KEY_SIS_CLOSE_AFTER_GET_PAYMENT";

    /**
     * Taken from the car data in onCreate; the update receiver compares incoming car ids against
     * it.
     */
    public String carId;
    /**
     * Payment method last chosen in openPaymentDialog; kept static so onResume can still pass it
     * to MarkAsPaidActivity after the PIN screen returns.
     */
    private static ModelPayment payment;
    /**
     * New payments returned by MarkAsPaidActivity, sent on Confirm. Like carPaymentsToShow and
     * revTransaction, this list is reset in onCreate only on a fresh start and after a successful
     * Confirm.
     */
    private static ArrayList<ModelPaymentParameter> carPayments = new ArrayList<>();
    /**
     * Same new payments as carPayments; this list is handed to PaymentsHelper for display and
     * merged into car copies.
     */
    private static ArrayList<ModelPaymentParameter> carPaymentsToShow = new ArrayList<>();
    /**
     * Existing transactions the user confirmed for reversal in ReversePaymentDialog; sent together
     * with carPayments on Confirm.
     */
    private static ArrayList<ModelPaymentTransaction> revTransaction = new ArrayList<>();

    private LinearLayout llButtons;
    private TableLayout llTransaction;
    private LinearLayout llLoading;
    private LinearLayout llPricing;
    private LinearLayout llError;
    private Button buttonConfirm;
    /**
     * pin and request are filled in onActivityResult and consumed in onResume, which runs after
     * it; pin is reset to null after use so a later resume does not launch the same screen again.
     */
    private String pin = null;
    private int request;
    private PaymentsHelper paymentsHelper;
    private CarData carData;
    private TextView tvHint;

    /**
     * Redraws the table when an update for this car arrives; the registered flag makes register
     * and unregister safe to call more than once, since onCreate registers and onDestroy
     * unregisters.
     */
    private CarDataUpdateReceiver carDataUpdateReceiver = new CarDataUpdateReceiver() {

        boolean registered = false;

        @Override
        public void onCarDataUpdateSuccess(String carId) {
            // Updates for other cars are ignored; for this car the redraw uses this activity's
            // carData, and the fetched update is only checked to be present with a payment list.
            if (ReversePaymentAfterCheckoutActivity.this.carId.equals(carId)) {
                CarData update = CompanyData.getCarByIdAllCars(carId);
                if (update != null && update.getPaymentList() != null) {
                    updatePayments();
                }
            }
        }

        @Override
        public void onCarDataUpdatePreExecute(String carId) {

        }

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

    };

    /**
     * Running payment fetch, static so a fetch started before recreation can deliver to the new
     * instance; it is null when no fetch is running, because the success and failure callbacks
     * clear it.
     */
    private static GetCarPayment getCarPayment = null;

    /**
     * Only RESULT_OK is handled: requests 47 and 57 return a PIN, and request 50 returns the new
     * payment parameter from MarkAsPaidActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            if (requestCode == 47) {
                pin = data.getStringExtra("INTENT_EXTRA_PIN_STRING");
            } else if (requestCode == 50) {
                ModelPaymentParameter parameter;
                if (data != null) {
                    parameter = data.getParcelableExtra("KEY_INTENT_EXTRA_PAYMENT_PARAMETER");
                    carPaymentsToShow.add(parameter);
                    carPayments.add(parameter);
                    // Subtracts what was really charged from the checkout amount left, clamped at
                    // zero; for example left 30 and charged 50 gives -20, which becomes 0.
                    carData.setCheckoutAmountLeft(carData.getCheckoutAmountLeft() - parameter.getRealChargedAmount());
                    if (carData.getCheckoutAmountLeft() < 0) {
                        carData.setCheckoutAmountLeft(0);
                    }
                }
                // Redraws the table and recomputes the Confirm button with the new payment
                // included.
                updatePayments();
                carData.getAmountLeft();
            } else if (requestCode == 57) {
                pin = data.getStringExtra("INTENT_EXTRA_PIN_STRING");
            }
            // Remembered so onResume knows which flow produced the PIN.
            request = requestCode;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The arrival dialog stays hidden while this activity is visible; onStop shows it again.
        FragmentUtils.INSTANCE.hideArrivalDialogFragment(getSupportFragmentManager());
    }

    @Override
    public void onStop() {
        super.onStop();

        FragmentUtils.INSTANCE.showArrivalDialogFragment(getSupportFragmentManager());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Points a fetch that outlived the previous instance at this one, so its result is not
        // delivered to a destroyed activity.
        if (getCarPayment != null) {
            getCarPayment.updateCallback(this);
        }
        if (!TextUtils.isEmpty(pin)) {

            // Request 47 is the login step from openPaymentDialog; this branch repeats its launch
            // of MarkAsPaidActivity, with the employee found by the returned PIN.
            if (request == 47) {

                ModelEmployee emp = ModelEmployee.findEmpByPin(pin);
                CarData copyCar = carData.copy();

                int sumPayAmount = 0;
                for (ModelPaymentTransaction mPT : copyCar.getPaymentList()) {
                    sumPayAmount += mPT.getAmount();
                }
                // Overpayment beyond the car's total; for example transactions summing to 120
                // against a total of 100 give a delta of 20, and anything not above the total
                // gives 0.
                int delta = sumPayAmount > copyCar.getAmountTotal() ? sumPayAmount - copyCar.getAmountTotal() : 0;

                copyCar.isPaid = 0;
                // Removes from the copy each transaction queued for reversal, matched by id; the
                // break stops iterating a list that was just modified.
                if (revTransaction != null) {
                    for (ModelPaymentTransaction MPT_old : revTransaction) {
                        for (ModelPaymentTransaction MPT : copyCar.getPaymentList()) {
                            if (MPT.getId() == MPT_old.getId()) {
                                copyCar.getPaymentList().remove(MPT);
                                break;
                            }
                        }
                    }
                }
                if (carPayments != null) {
                    copyCar.getPaymentList().addAll(carPaymentsToShow);
                }

                // Amount being reversed, less the overpayment; for example reversals of 50 with a
                // delta of 20 give 30.
                int revAmount = 0;
                if (revTransaction != null && revTransaction.size() > 0) {
                    for (ModelPaymentTransaction revT : revTransaction) {
                        revAmount += revT.getAmount();
                    }
                    revAmount = revAmount - delta;
                }

                // Passes the checkout amount left, or the car's amount left when that is negative;
                // request code 50 routes the result back to onActivityResult.
                Intent intent = new MarkAsPaidActivity.MarkAsPaidActivityIntent(this, payment,
                        copyCar.getCheckoutAmountLeft() < 0 ? copyCar.getAmountLeft() : copyCar.getCheckoutAmountLeft(), pin, emp, copyCar, true,
                        0, -1, revAmount, true, false, false
                );

                startActivityForResult(intent, 50);
                pin = null;

            } else if (request == 57) {
                // Request 57 opens ReverseCarPaymentActivity with the PIN that was just entered.
                startActivity(new ReverseCarPaymentActivity.ReverseCarPaymentActivityIntent(this, carId, pin));
                pin = null;
            }
        }

    }

    @Override
    protected void onDestroy() {
        carDataUpdateReceiver.unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme and window feature are set before setContentView, since the title feature must
        // be requested before the content is added.
        setTheme(Config.getThemeDialog());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_reverse_payment_after_checkout);

        // lock smartphones to portrait
        if (MainScreenActivity.smartphone && Build.VERSION.SDK_INT != 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // If in dark theme, use gradient on title
        if (Config.getTheme() == R.style.Theme_Dark) {
            TextView dialogTitleTextView = (TextView) findViewById(R.id.dialog_title_textview);
            Utils.textViewGradient(dialogTitleTextView);
        }

        llButtons = (LinearLayout) findViewById(R.id.llButtons);
        llTransaction = (TableLayout) findViewById(R.id.payments);
        llLoading = (LinearLayout) findViewById(R.id.llLoading);
        llPricing = (LinearLayout) findViewById(R.id.llPricing);
        llError = (LinearLayout) findViewById(R.id.llError);
        buttonConfirm = (Button) findViewById(R.id.buttonConfirm);
        tvHint = (TextView) findViewById(R.id.tvHint);

        // The hint text is formatted with a zero price, so it refers to an amount of 0.
        String hintStr = String.format(getString(R.string.reverse_hint), PriceUtils.INSTANCE.priceToDisplay(0));
        tvHint.setText(hintStr);

        // Reads the static field set by the last ReversePaymentAfterCheckoutActivityIntent;
        // nothing is read from the intent's extras here.
        carData = ReversePaymentAfterCheckoutActivityIntent.getCarData(getIntent());
        carId = carData.getId();
        carData.setCheckoutAmountTotal(carData.getCharge());

        // Fresh start begins with nothing left to pay. After recreation, what is left is total
        // minus (existing + new payments − reversals): total 100, existing 80, new 30, reversed 20
        // gives 90 paid, so 10 is left, clamped at 0. This reads the static lists before the reset
        // below, which runs only on a fresh start anyway.
        if (savedInstanceState == null) {
            carData.setCheckoutAmountLeft(0);
        } else {
            int amount = 0;
            for (ModelPaymentTransaction PT : carData.getPaymentList()) {
                amount += PT.getAmount();
            }
            for (ModelPaymentParameter PT : carPayments) {
                amount += PT.getAmount();
            }
            for (ModelPaymentTransaction PT : revTransaction) {
                amount -= PT.getAmount();
            }
            Log.v(TAG, "amount = " + amount);
            carData.setCheckoutAmountLeft(carData.getCheckoutAmountTotal() - amount);
            if (carData.getCheckoutAmountLeft() < 0) {
                carData.setCheckoutAmountLeft(0);
            }
        }

        // The helper receives this activity as its callback, which is how onClickPaymentButton and
        // generateAdditionalCell are reached.
        paymentsHelper = new PaymentsHelper(this, carData, true, this, true);

        // Fresh start: clear the static queues and load payments. With no fetch running after
        // recreation, show the queues kept. With a fetch running, keep the spinner up until its
        // callback arrives.
        if (savedInstanceState == null) {
            carPayments = new ArrayList<>();
            carPaymentsToShow = new ArrayList<>();
            revTransaction = new ArrayList<>();
            llPricing.setVisibility(View.GONE);
            llLoading.setVisibility(View.VISIBLE);
            getCarPayment = new GetCarPayment(carId, this, ReversePaymentAfterCheckoutActivityIntent.getEmpPin(getIntent()), carData);
            getCarPayment.execute();
        } else if (getCarPayment == null) {
            // With no fetch running after recreation, the pricing panel is shown at once from the
            // kept queues.
            llPricing.setVisibility(View.VISIBLE);
            llLoading.setVisibility(View.GONE);
            updatePayments();
        } else if (getCarPayment != null) {
            llPricing.setVisibility(View.GONE);
            llLoading.setVisibility(View.VISIBLE);
        }

        // Tapping the error panel retries the fetch with the same employee PIN and shows the
        // spinner meanwhile.
        llError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llError.setVisibility(View.GONE);
                llPricing.setVisibility(View.GONE);
                llLoading.setVisibility(View.VISIBLE);

                getCarPayment = new GetCarPayment(carId, ReversePaymentAfterCheckoutActivity.this, ReversePaymentAfterCheckoutActivityIntent.getEmpPin(getIntent()), carData);
                getCarPayment.execute();
            }
        });

        // Runs after the visibility branch above, so an error saved in onSaveInstanceState
        // overrides the panel chosen there.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(KEY_SIS_ERROR_OCCURED, false)) {
                llLoading.setVisibility(View.GONE);
                llPricing.setVisibility(View.GONE);
                llError.setVisibility(View.VISIBLE);
            }
        }

        //close button
        ImageView imageViewClose = (ImageView) findViewById(R.id.imageViewClose);
        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing queued, Confirm acts as Close, matching the label set in
                // updatePayments.
                if (revTransaction.size() == 0 && carPayments.size() == 0) {
                    finish();
                    return;
                }
                // Sends the reversals and new payments with the employee PIN; the result arrives
                // in the onReversePaymentTransactions callbacks.
                new ReversePaymentTransactions(carData.getId(), revTransaction, carPayments, ReversePaymentAfterCheckoutActivityIntent.getEmpPin(getIntent()), ReversePaymentAfterCheckoutActivity.this).execute();
            }
        });

        // A ReversePaymentDialog that survived recreation is found by the tag used when it was
        // shown and rebound to this instance.
        ReversePaymentDialog reversePaymentDialog = (ReversePaymentDialog) getSupportFragmentManager().findFragmentByTag("ReversePaymentDialog");
        if (reversePaymentDialog != null) {
            reversePaymentDialog.updateCallback(this);
        }
        carDataUpdateReceiver.register(this);
    }

    /**
     * Carries the employee PIN as an extra; getCarData ignores its argument and returns whatever
     * car the most recent constructor call stored.
     */
    public static class ReversePaymentAfterCheckoutActivityIntent extends Intent {

        private static final String KEY_CAR_ID = "KEY_CAR_ID";
        private static final String KEY_EMP_PIN = "KEY_EMP_PIN";

        // the car data is handed over through this static field, not as an extra
        static CarData carData;

        public ReversePaymentAfterCheckoutActivityIntent(Context packageContext, CarData carData, String pin) {
            super(packageContext, ReversePaymentAfterCheckoutActivity.class);
            this.putExtra(KEY_EMP_PIN, pin);
            this.carData = carData;
        }

        public static String getEmpPin(Intent intent) {
            return intent.getStringExtra(KEY_EMP_PIN);
        }

        public static CarData getCarData(Intent intent) {
            return carData;
        }

    }

    /**
     * Builds the action icon for each table row. Rows that cannot be reversed get a hidden icon.
     * REV_TRANSACTION opens the reversal dialog, CANCEL_REV_TRANSACTION takes a queued reversal
     * back, and REMOVE_NEW_PAYMENT drops a new payment.
     */
    @Override
    public View generateAdditionalCell(final ModelPaymentTransaction payment, PaymentsHelper.AdditionalCellType additionalCellType) {
        TableRow.LayoutParams buttonParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        Utils.convertDpToPixel(10, this);
        // The margins are given in raw pixels.
        buttonParams.setMargins(10, 0, 10, 0);

        final ImageView button = new ImageView(this);
        if (!payment.isCanReverse()) {
            button.setVisibility(View.GONE);
            return button;
        }
        button.setLayoutParams(buttonParams);
        switch (additionalCellType) {
            case REV_TRANSACTION:
                button.setImageResource(android.R.drawable.ic_menu_delete);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.v(TAG, "on click refund");
                        DateFormat df = DateUtils.getDateFormat(ReversePaymentAfterCheckoutActivity.this);
                        DateFormat tf = DateUtils.getTimeFormat(ReversePaymentAfterCheckoutActivity.this);

                        // The amount is added back to what is left, and the transaction joins
                        // revTransaction, only in onReversePaymentSuccess.
                        String date = df.format(payment.getDate()) + " " + tf.format(payment.getDate());
                        String amount = PriceUtils.INSTANCE.priceToDisplay(payment.amount);

                        // The dialog reports a confirmed reversal through onReversePaymentSuccess,
                        // since this activity is passed as its callback.
                        ReversePaymentDialog dialog = new ReversePaymentDialog(payment, date, amount, ReversePaymentAfterCheckoutActivity.this);
                        dialog.show(ReversePaymentAfterCheckoutActivity.this.getSupportFragmentManager(), "ReversePaymentDialog");
                    }
                });
                break;
            case CANCEL_REV_TRANSACTION:
                button.setImageResource(android.R.drawable.ic_menu_revert);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.v(TAG, "on click reverse");
                        revTransaction.remove(payment);

                        // Undoes what onReversePaymentSuccess added, clamped at zero; for example
                        // left 50 and an amount of 50 gives 0.
                        int left = carData.getCheckoutAmountLeft() - payment.getAmount();
                        carData.setCheckoutAmountLeft(left);
                        if (carData.getCheckoutAmountLeft() < 0) {
                            carData.setCheckoutAmountLeft(0);
                        }
                        updatePayments();
                    }
                });
                break;
            case REMOVE_NEW_PAYMENT:
                button.setImageResource(android.R.drawable.ic_menu_revert);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.v(TAG, "on click reverse new");
                        carPayments.remove(payment);
                        carPaymentsToShow.remove(payment);

                        // Recomputes what is left from scratch, the same way as onCreate after
                        // recreation, instead of adjusting by the removed amount.
                        int pay = 0;
                        for (ModelPaymentTransaction PT : carData.getPaymentList()) {
                            pay += PT.getAmount();
                        }
                        for (ModelPaymentParameter PT : carPayments) {
                            pay += PT.getAmount();
                        }
                        for (ModelPaymentTransaction PT : revTransaction) {
                            pay -= PT.getAmount();
                        }
                        Log.v(TAG, "amount = " + pay);
                        carData.setCheckoutAmountLeft(carData.getCheckoutAmountTotal() - pay);
                        if (carData.getCheckoutAmountLeft() < 0) {
                            carData.setCheckoutAmountLeft(0);
                        }
                        updatePayments();
                    }
                });

                break;
        }
        return button;
    }

    /**
     * Adding a payment is allowed only after at least one reversal is queued; otherwise an
     * explanatory dialog is shown. A login is required in shared mode with more than one active
     * employee, no cashier available and a payment that requires an employee; the flow then
     * continues in onResume with request 47.
     */
    private void openPaymentDialog(final ModelPayment payment) {
        if (revTransaction != null && revTransaction.size() != 0) {
            // Stored in the static field so onResume can use it once the PIN screen returns.
            this.payment = payment;

            // Get all active employees
            ArrayList<ModelEmployee> employees = CompanyData.getActiveEmployees();

            boolean loginRequired = false;
            loginRequired = CompanyData.getIsSharedMode() && employees.size() > 1 && !CompanyData.getCashierAvailable() && payment.getRequireEmployee() > 0;

            if (loginRequired) {
                // Get user loggin

                Intent intent = new Intent(this, ValidatePINActivity.class);
                intent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);

                startActivityForResult(intent, 47);
            } else {
                String pin = null;
                ModelEmployee emp = null;

                // With exactly one active employee, that employee and their PIN are used without
                // asking; otherwise both stay null.
                if (employees.size() == 1) {
                    emp = employees.get(0);
                    pin = emp.pin;
                } else {
                    pin = null;
                }

                // launch the markaspaid activity
                CarData copyCar = carData.copy();

                int sumPayAmount = 0;
                for (ModelPaymentTransaction mPT : copyCar.getPaymentList()) {
                    sumPayAmount += mPT.getAmount();
                }
                int delta = sumPayAmount > copyCar.getAmountTotal() ? sumPayAmount - copyCar.getAmountTotal() : 0;

                copyCar.isPaid = 0;
                if (revTransaction != null) {
                    for (ModelPaymentTransaction MPT_old : revTransaction) {
                        for (ModelPaymentTransaction MPT : copyCar.getPaymentList()) {
                            if (MPT.getId() == MPT_old.getId()) {
                                copyCar.getPaymentList().remove(MPT);
                                break;
                            }
                        }
                    }
                }
                if (carPayments != null) {
                    copyCar.getPaymentList().addAll(carPaymentsToShow);
                }

                int revAmount = 0;
                if (revTransaction != null && revTransaction.size() > 0) {
                    for (ModelPaymentTransaction revT : revTransaction) {
                        revAmount += revT.getAmount();
                    }
                    revAmount = revAmount - delta;
                }

                Intent intent = new MarkAsPaidActivity.MarkAsPaidActivityIntent(this, payment,
                        copyCar.getCheckoutAmountLeft() < 0 ? copyCar.getAmountLeft() : copyCar.getCheckoutAmountLeft(), pin, emp, copyCar, true,
                        0, -1, revAmount, true, false, false
                );

                startActivityForResult(intent, 50);
            }
        } else {
            CustomDialogFragment customDialog = new CustomDialogFragment(2, getString(R.string.reverse_transaction), getString(R.string.reverse_transaction_message));
            customDialog.show(getSupportFragmentManager(), "CustomDialogFragment");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_SIS_CAR_ID, carId);
        outState.putBoolean(KEY_SIS_ERROR_OCCURED, llError.getVisibility() == View.VISIBLE ? true : false); // If some error occured, we need to save so we can display the error again if needed
        outState.putParcelableArray(KEY_SIS_CAR_PAYMENTS, carPayments.toArray(new Parcelable[carPayments.size()]));
        outState.putParcelableArray(KEY_SIS_CAR_PAYMENTS_TO_SHOW, carPaymentsToShow.toArray(new Parcelable[carPaymentsToShow.size()]));
        outState.putParcelable(ReversePaymentAfterCheckoutActivity.KEY_SIS_PAYMENT, payment);
        super.onSaveInstanceState(outState);
    }

    /**
     * Pushes both queues into the helper, redraws the payment buttons and the table, then sets up
     * Confirm. With something queued, Confirm is enabled only when nothing is left to pay, and the
     * hint shows while it is disabled; for example a checkout amount left of 10 disables it, and 0
     * enables it. A negative checkout amount falls back to the car's amount left.
     */
    public void updatePayments() {
        Log.v(TAG, "onGetCarPaymentSuccess");
        paymentsHelper.setCarPayments(carPaymentsToShow);
        paymentsHelper.setRevTransaction(revTransaction);
        paymentsHelper.generatePaymentButtons(llButtons);
        paymentsHelper.setPaymentResult(carData, llTransaction, false);


        CarData copyCar = carData.copy();

        copyCar.isPaid = 0;
        for (ModelPaymentTransaction MPT_old : revTransaction) {
            for (ModelPaymentTransaction MPT : copyCar.getPaymentList()) {
                if (MPT.getId() == MPT_old.getId()) {
                    copyCar.getPaymentList().remove(MPT);
                    break;
                }
            }
        }
        copyCar.getPaymentList().addAll(carPaymentsToShow);

        // Nothing queued means nothing to send, so the button becomes Close and stays enabled.
        if (revTransaction.size() == 0 && carPayments.size() == 0) {

            buttonConfirm.setText(getString(R.string.close));
            buttonConfirm.setEnabled(true);
            tvHint.setVisibility(View.GONE);
        } else if (revTransaction.size() > 0 || carPayments.size() > 0) {

            buttonConfirm.setText(getString(R.string.confirm));
            buttonConfirm.setEnabled((copyCar.getCheckoutAmountLeft() < 0 ? copyCar.getAmountLeft() > 0 : copyCar.getCheckoutAmountLeft() > 0) ? false : true);

            if (buttonConfirm.isEnabled()) {
                tvHint.setVisibility(View.GONE);
            } else {
                tvHint.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the reverse screen with the PIN from the launching intent rather than one entered
     * here.
     */
    public void openReverseTransaction(View view) {
        startActivity(new ReverseCarPaymentActivity.ReverseCarPaymentActivityIntent(this, carId, ReversePaymentAfterCheckoutActivityIntent.getEmpPin(getIntent())));
    }

    @Override
    public void onClickPaymentButton(ModelPayment payment) {
        openPaymentDialog(payment);
    }

    @Override
    public void onReversePaymentTransactionsPreExecute() {
        // Disabled while the request runs so Confirm cannot send the same queues twice; the error
        // callback enables it again, and after success the reload's updatePayments decides.
        buttonConfirm.setEnabled(false);
    }

    @Override
    public void onReversePaymentTransactionsSuccess(String errors) {
        // Server errors come separated by semicolons and are shown one per line.
        if (errors != null && errors.length() > 0) {
            String message = errors.replaceAll(";", "\n");
            CustomDialogFragment errorDialog = new CustomDialogFragment(2, getString(R.string.error), message);
            errorDialog.show(getSupportFragmentManager(), "errorDialog");
        }
        // Reloads the payments with the company PIN; onGetCarPaymentSuccess then redraws and
        // recomputes the button.
        new GetCarPayment(carData.getId(), this, CompanyData.getPin(), carData).execute();

        // The queues were sent, so they are emptied; this happens before the asynchronous reload
        // returns.
        revTransaction = new ArrayList<>();
        carPayments = new ArrayList<>();
        carPaymentsToShow = new ArrayList<>();

        buttonConfirm.setEnabled(false);


    }

    @Override
    public void onReversePaymentTransactionsError(ModelError error, String errors) {

        if (errors != null && errors.length() > 0) {
            String message = errors.replaceAll(";", "\n");
            CustomDialogFragment errorDialog = new CustomDialogFragment(2, getString(R.string.error), message);
            errorDialog.show(getSupportFragmentManager(), "errorDialog");
        } else {
            // Without server error text, the model error's text is shown, or a connection message
            // when there is no model error.
            CustomDialogFragment errorDialog = new CustomDialogFragment(2, getString(R.string.error), error == null ? getString(R.string.cantconnect) : error.getText(this));
            errorDialog.show(getSupportFragmentManager(), "errorDialog");
        }

        buttonConfirm.setEnabled(true);
    }

    @Override
    public void onGetCarPaymentPreExecute() {
    }

    @Override
    public void onGetCarPaymentSuccess(ArrayList<ModelPaymentTransaction> paymentList, String currentDate) {
        // Clearing the static task tells a later recreation to show the lists instead of the
        // spinner.
        getCarPayment = null;
        llPricing.setVisibility(View.VISIBLE);
        llLoading.setVisibility(View.GONE);
        // The received list is copied into a new list before being set on the car.
        ArrayList<ModelPaymentTransaction> payments = new ArrayList<>();
        for (ModelPaymentTransaction pay : paymentList) {
            payments.add(pay);
        }
        carData.setPaymentList(payments);
        updatePayments();
    }

    @Override
    public void onGetCarPaymentFailure(Exception exception) {
        // Shows the error panel, whose click handler retries the fetch.
        getCarPayment = null;
        llLoading.setVisibility(View.GONE);
        llError.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReversePaymentSuccess(ModelPaymentTransaction paymentTransaction) {
        // The reversal the dialog confirmed is queued here, its amount is added back to what is
        // left, and it is sent only when Confirm is pressed.
        revTransaction.add(paymentTransaction);
        // For example 0 left and a reversal of 40 gives 40 left, which disables Confirm until new
        // payments cover it.
        carData.setCheckoutAmountLeft(carData.getCheckoutAmountLeft() + paymentTransaction.getAmount());
        updatePayments();
    }
}

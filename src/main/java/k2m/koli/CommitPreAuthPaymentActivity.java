/*
 * Shows what a car still owes and completes the charge on that car's pre-authorized card
 * transaction. The rows cover parking, tip, convenience fee, subtotal, ordered services and
 * earlier payments. The car reaches the activity through a static field that the
 * CommitPreAuthPaymentIntent constructor sets, so that intent must be built before the activity
 * starts. The card button runs CommitCreditCardTransactionPreAuth, which calls back into the
 * preexecute, success and error methods here. A TRANSACTION_NOT_CHANGE error switches to a partial
 * charge that recalculateValues caps at the pre-authorized amount. A car-data broadcast receiver
 * recomputes the totals while the screen is open.
 */
package k2m.koli;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;

import k2m.koli.broadcast.CarDataUpdateReceiver;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.task.CommitCreditCardTransactionPreAuth;
import k2m.koli.utils.Config;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.PricingCalculations;
import k2m.koli.utils.Utils;

public class CommitPreAuthPaymentActivity extends MainFragmentActivity implements CommitCreditCardTransactionPreAuth.CommitCreditCardTransactionPreAuthCallback {

    /**
     * The first four keys serve both as intent extras written by CommitPreAuthPaymentIntent and as
     * saved-state keys. The rest are only written in onSaveInstanceState and read back in
     * onCreate.
     */
    public static final String KEY_PARKING = "KEY_PARKING";
    public static final String KEY_TIP = "KEY_TIP";
    public static final String KEY_CONVENIENCE_FEE = "KEY_CONVENIENCE_FEE";
    public static final String KEY_SUB_TOTAL = "KEY_SUB_TOTAL";
    public static final String KEY_ERROR_VISIBILITY = "KEY_ERROR_VISIBILITY";
    public static final String KEY_MAKE_TRANSACTION_TEXT = "KEY_MAKE_TRANSACTION_TEXT";
    public static final String KEY_NOTE_VISIBILITY = "KEY_NOTE_VISIBILITY";
    public static final String KEY_CHANGED_TOTAL = "KEY_CHANGED_TOTAL";
    public static final String KEY_CHANGED_TOTAL_VALUE = "KEY_CHANGED_TOTAL_VALUE";

    private TextView tvParking;
    private TextView tvTip;
    private TextView tvTotal;
    private TextView tvSubTotal;
    private TextView tvConvenienceFee;
    private TextView tvError;
    private TextView tvNote;
    private Button btUserCreditCard;
    private LinearLayout llAdditionalServices;

    /**
     * Amounts are plain ints in the unit that PriceUtils.priceToDisplay formats. subTotal excludes
     * tip and convenience fee.
     */
    private int parking;
    private int tip;
    private int convenienceFee;
    private int subTotal;
    private ModelPayment payment;

    /**
     * Set once a TRANSACTION_NOT_CHANGE error arrives. From then on the commit charges
     * changedTotalValue instead of subTotal, and the flag is returned to the caller as the
     * "openMAP" extra on success.
     */
    private boolean changedTotal = false;
    private int changedTotalValue;

    /**
     * Static, so it is shared by every instance and outlives recreation of the activity. It is
     * written by the CommitPreAuthPaymentIntent constructor and cleared by the close icon.
     */
    private static CarData carData;

    /**
     * The first transaction in carData's payment list that is flagged as pre-auth, picked in
     * onCreate. Its id and GUID identify the commit, and its amount caps a partial charge.
     */
    private ModelPaymentTransaction preAuthTransaction;
    private CustomDialogFragment preAuthDialogFailed;
    private CustomDialogFragment preAuthDialogSuccess;
    /**
     * Yes dismisses the failure dialog and starts a new commit for subTotal with the same
     * transaction id, GUID, tip and fee. No and close dismiss it and finish without setting a
     * result. Exceptions from popping or removing the dialog are swallowed, so the retry or finish
     * still runs.
     */
    private CustomDialogFragment.CustomDialogFragmentCallback preAuthDialogFailedCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {

        @Override
        public void onYesClicked() {

            try {
                getSupportFragmentManager().popBackStack();

                getSupportFragmentManager().beginTransaction()
                        .remove(preAuthDialogFailed)
                        .commitAllowingStateLoss();

            } catch (Exception e) {

            }

            new CommitCreditCardTransactionPreAuth(carData, preAuthTransaction.getId(), null, CommitPreAuthPaymentActivity.this, subTotal, preAuthTransaction.getAndroidGuid(), tip, convenienceFee).execute();
        }

        @Override
        public void onNoClicked() {

            try {
                getSupportFragmentManager().popBackStack();

                getSupportFragmentManager().beginTransaction()
                        .remove(preAuthDialogFailed)
                        .commitAllowingStateLoss();

            } catch (Exception e) {

            }

            finish();
        }

        @Override
        public void on3rdClicked() {

        }

        @Override
        public void onClose() {

            try {
                getSupportFragmentManager().popBackStack();

                getSupportFragmentManager().beginTransaction()
                        .remove(preAuthDialogFailed)
                        .commitAllowingStateLoss();

            } catch (Exception e) {

            }

            finish();
        }
    };

    /**
     * Every choice drops the rejected transaction from both the local and the CompanyData payment
     * lists. It then returns RESULT_OK with no data.
     */
    private CustomDialogFragment.CustomDialogFragmentCallback preAuthDialogRejectedCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {

        @Override
        public void onYesClicked() {

            removeTransaction(preAuthTransaction);

            setResult(RESULT_OK);

            finish();
        }

        @Override
        public void onNoClicked() {

            removeTransaction(preAuthTransaction);

            setResult(RESULT_OK);

            finish();
        }

        @Override
        public void on3rdClicked() {

        }

        @Override
        public void onClose() {

            removeTransaction(preAuthTransaction);

            setResult(RESULT_OK);

            finish();
        }
    };

    /**
     * Every choice returns RESULT_OK with the launching intent, which now carries "openMAP" set to
     * changedTotal.
     */
    private CustomDialogFragment.CustomDialogFragmentCallback preAuthDialogSuccessCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {

        @Override
        public void onYesClicked() {

            // pass result back
            getIntent().putExtra("openMAP", changedTotal);
            setResult(RESULT_OK, getIntent());
            finish();
        }

        @Override
        public void onNoClicked() {

            getIntent().putExtra("openMAP", changedTotal);
            setResult(RESULT_OK, getIntent());
            finish();
        }

        @Override
        public void on3rdClicked() {

        }

        @Override
        public void onClose() {

            getIntent().putExtra("openMAP", changedTotal);
            setResult(RESULT_OK, getIntent());
            finish();
        }
    };

    /**
     * The registered flag makes register and unregister idempotent. onDestroy therefore
     * unregisters without effect when onCreate returned early before registering.
     */
    private CarDataUpdateReceiver carDataUpdateReceiver = new CarDataUpdateReceiver() {

        boolean registered = false;

        @Override
        public void onCarDataUpdateSuccess(String carId) {
            // Only updates for the car shown here are acted on. Others are ignored.
            if (carData != null && carData.getId().equals(carId)) {
                //data updated for this car
                //car data was async updated -> update screen

                CarData carDataAll = CompanyData.getCarByIdAllCars(carId);

                // The freshly loaded car may be a different instance, so its payment list is
                // copied into the static carData before the totals are rebuilt.
                if (carDataAll != null) {
                    //update payment list
                    carData.setPaymentList(carDataAll.getPaymentList());
                    carData.updatePayments();
                    carData.getPaymentList();
                }

                // subTotal is the car's total minus every payment that is not a pre-auth. For
                // example, a total of 5000 with payments of 1000 and 500 plus a pre-auth of 3500
                // gives 5000 - 1000 - 500 = 3500.
                if (carDataAll != null && carDataAll.getPaymentList() != null) {
                    parking = PricingCalculations.getGrossAmountForParking(carData.getAllAmountParking(), carData, carData.getPricingForPayments());
                    subTotal = carData.getAmountTotal();
                    for (ModelPaymentTransaction transaction : carData.getPaymentList()) {
                        if (!transaction.isPreAuthPayment()) {
                            subTotal -= transaction.getAmount();
                        }
                    }
                    // In partial mode the capped amount and fee are recomputed and the button
                    // label is refreshed. Otherwise the fee is computed on subTotal + tip, or is 0
                    // when the customer does not pay one.
                    if (changedTotal) {
                        recalculateValues();
                        btUserCreditCard.setText(String.format(getString(R.string.commit_preauth_partial_charge), PriceUtils.INSTANCE.priceToDisplay(changedTotalValue + convenienceFee)));
                    } else if (payment.isConveniencePaidByCustomer() && payment.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE)
                        convenienceFee = payment.getConvenienceFee(subTotal + tip);
                    else
                        convenienceFee = 0;
                    prepareView();
                }
            }
        }

        @Override
        public void onCarDataUpdatePreExecute(String carId) {
        }

        @Override
        public void register(Context context) {
            // Guards against double registration when register is called again on the same
            // instance.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The dialog theme is applied before super.onCreate so that it takes effect.
        // requestWindowFeature must also run before setContentView, as Android requires.
        setTheme(Config.getThemeDialog());

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.commit_preauth_payment);
        // Portrait is locked only on smartphones, and never when running on API level O.
        if (MainScreenActivity.smartphone) {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // set title color
        Utils.textViewGradient((TextView) findViewById(R.id.header));

        // carData is null when no CommitPreAuthPaymentIntent was built in this process, or after
        // the close icon cleared it. The screen then closes at once with no result.
        if (carData == null) {

            finish();
            return;
        }

        // Only the first pre-auth transaction is used; any later ones are ignored.
        for (ModelPaymentTransaction t : carData.getPaymentList()) {
            if (t.isPreAuthPayment()) {
                preAuthTransaction = t;
                break;
            }
        }

        btUserCreditCard = findViewById(R.id.btUseCard);
        tvError = findViewById(R.id.tvError);
        tvNote = findViewById(R.id.tvNote);

        // On recreation the amounts, partial-mode state, button label and error/note visibility
        // come from the saved bundle, because the error handling changes them after launch. On a
        // fresh start they come from the intent extras.
        if (savedInstanceState != null) {
            parking = savedInstanceState.getInt(KEY_PARKING);
            tip = savedInstanceState.getInt(KEY_TIP);
            convenienceFee = savedInstanceState.getInt(KEY_CONVENIENCE_FEE);
            subTotal = savedInstanceState.getInt(KEY_SUB_TOTAL);
            changedTotal = savedInstanceState.getBoolean(KEY_CHANGED_TOTAL);
            changedTotalValue = savedInstanceState.getInt(KEY_CHANGED_TOTAL_VALUE);
            btUserCreditCard.setText(savedInstanceState.getString(KEY_MAKE_TRANSACTION_TEXT));
            tvError.setVisibility(savedInstanceState.getInt(KEY_ERROR_VISIBILITY));
            tvNote.setVisibility(savedInstanceState.getInt(KEY_NOTE_VISIBILITY));
        } else {
            parking = CommitPreAuthPaymentIntent.getParking(getIntent());
            tip = CommitPreAuthPaymentIntent.getTip(getIntent());
            convenienceFee = CommitPreAuthPaymentIntent.getConvenienceFee(getIntent());
            subTotal = CommitPreAuthPaymentIntent.getSubTotal(getIntent());
        }
        // The payment definition controls whether tip and convenience-fee rows show and how
        // recalculateValues computes the fee.
        payment = CompanyData.getPaymentById(preAuthTransaction.getPaymentDefId());
        tvTip = findViewById(R.id.etTip);
        tvTotal = findViewById(R.id.tvTotal);
        tvSubTotal = findViewById(R.id.tvSubTotal);
        tvParking = findViewById(R.id.tvParking);
        tvConvenienceFee = findViewById(R.id.tvConvenienceFeeValue);

        llAdditionalServices = findViewById(R.id.llAdditionalServices);

        ImageView ivClose = findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) CommitPreAuthPaymentActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                // The flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 2);

                // Clearing the static car means a later launch without a new intent finishes
                // immediately. No result is set, so the caller sees RESULT_CANCELED.
                carData = null;
                finish();
            }
        });

        ((TextView) findViewById(R.id.tvConvenienceFee)).setText(TextUtils.isEmpty(CompanyData.getConvenienceFeeText()) ? getString(R.string.convenience_fee) : CompanyData.getConvenienceFeeText());

        // This must run after every view above has been looked up, since it writes to all of them.
        prepareView();

        btUserCreditCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A full commit charges subTotal and a partial one charges changedTotalValue. Tip
                // and convenience fee are passed separately in both cases.
                if (!changedTotal) {
                    new CommitCreditCardTransactionPreAuth(carData, preAuthTransaction.getId(), null, CommitPreAuthPaymentActivity.this, subTotal, preAuthTransaction.getAndroidGuid(), tip, convenienceFee).execute();
                } else {
                    new CommitCreditCardTransactionPreAuth(carData, preAuthTransaction.getId(), null, CommitPreAuthPaymentActivity.this, changedTotalValue, preAuthTransaction.getAndroidGuid(), tip, convenienceFee).execute();
                }
            }
        });

        Button btDifferentPayment = findViewById(R.id.btDifferentPayment);
        btDifferentPayment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns RESULT_OK with no data, the same outcome as the rejected-transaction
                // dialog.
                setResult(RESULT_OK);
                finish();
            }
        });

        // Registered last so that an update only arrives once the views and payment are in place.
        carDataUpdateReceiver.register(this);
    }

    @Override
    protected void onDestroy() {
        carDataUpdateReceiver.unregister(this);
        super.onDestroy();
    }

    /**
     * Refills every value row and rebuilds the service/payment list. It is called from onCreate
     * and again from the receiver. The total row is subTotal + tip + convenienceFee, so 2000, 300
     * and 100 show 2400, even in partial mode.
     */
    private void prepareView() {
        tvParking.setText(PriceUtils.INSTANCE.priceToDisplay(parking));
        tvTip.setText(PriceUtils.INSTANCE.priceToDisplay(tip));
        tvSubTotal.setText(PriceUtils.INSTANCE.priceToDisplay(subTotal));
        tvTotal.setText(PriceUtils.INSTANCE.priceToDisplay(subTotal + tip + convenienceFee));
        tvConvenienceFee.setText(PriceUtils.INSTANCE.priceToDisplay(convenienceFee));
        // The order matters: setAdditionalServices clears the list and setPayments then appends to
        // it, giving services first and payments after.
        setAdditionalServices();
        setPayments();
        setAdditionalCharges();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putInt(KEY_PARKING, parking);
        outState.putInt(KEY_TIP, tip);
        outState.putInt(KEY_CONVENIENCE_FEE, convenienceFee);
        outState.putInt(KEY_SUB_TOTAL, subTotal);
        outState.putBoolean(KEY_CHANGED_TOTAL, changedTotal);
        outState.putInt(KEY_CHANGED_TOTAL_VALUE, changedTotalValue);
        outState.putString(KEY_MAKE_TRANSACTION_TEXT, btUserCreditCard.getText().toString());
        outState.putInt(KEY_ERROR_VISIBILITY, tvError.getVisibility());
        outState.putInt(KEY_NOTE_VISIBILITY, tvNote.getVisibility());

        // The custom keys are written before the superclass saves its own state.
        super.onSaveInstanceState(outState);
    }

    private void setAdditionalCharges() {
        // A tipEnabled value of 0 hides both the tip row and its divider.
        if (payment.getTipEnabled() == 0) {
            findViewById(R.id.tip_line).setVisibility(View.GONE);
            findViewById(R.id.llTip).setVisibility(View.GONE);
        }
        // This uses the same condition that decides whether a convenience fee is charged, so the
        // row is hidden exactly when the fee is 0 in full mode.
        if (!payment.isConveniencePaidByCustomer() || payment.getConvenienceType() == ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE) {
            findViewById(R.id.fee_line).setVisibility(View.GONE);
            findViewById(R.id.rlConvenienceFee).setVisibility(View.GONE);
        }
    }

    private void setAdditionalServices() {

        // The list width is the screen width minus the dialog's left and right padding and two
        // 10-dip margins. For example, 1080 - 40 - 40 - 2*30 gives 940 pixels.
        int w = Utils.getScreenWidthInPixels(this) - getResources().getDimensionPixelSize(R.dimen.dialog_padding_left) - getResources().getDimensionPixelSize(R.dimen.dialog_padding_right) - getResources().getDimensionPixelSize(R.dimen.standard_10_dip) * 2;
        ScrollView scrollView = findViewById(R.id.scroll_container);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        params.width = w;
        scrollView.setLayoutParams(params);

        // Cleared first because prepareView runs again on each car-data update. Without this, rows
        // would repeat.
        llAdditionalServices.removeAllViews();
        for (ModelAdditionalService as : carData.getAdditionalServices()) {

            // Services whose status string is "NOT ORDERED" are not listed.
            if (!as.getStatusAsString().equals("NOT ORDERED")) {
                View view = getLayoutInflater().inflate(R.layout.additional_service_item, llAdditionalServices, false);
                TextView tvAmountOwed = (TextView) view.findViewById(R.id.tvAmountOwed);
                TextView tvAmountLeft = (TextView) view.findViewById(R.id.tvAmountLeft);

                tvAmountOwed.setText(as.getServiceName() + ": ");
                tvAmountLeft.setText(PriceUtils.INSTANCE.priceToDisplay(as.getPrice()));

                llAdditionalServices.addView(view);
            }
        }


        // An extra row appears only when the company enables the excessive limit and the car's WCB
        // exceed count is above zero. Money payments show the gross amount and others show the net
        // amount.
        if (CompanyData.isExcessiveLimitEnabled() && carData.getWcbExceedCountAll() > 0) {
            View view = getLayoutInflater().inflate(R.layout.additional_service_item, llAdditionalServices, false);
            TextView tvAmountOwed = (TextView) view.findViewById(R.id.tvAmountOwed);
            TextView tvAmountLeft = (TextView) view.findViewById(R.id.tvAmountLeft);

            tvAmountOwed.setText(getString(R.string.excessive_wcb_print_label) + " :");
            tvAmountLeft.setText(PriceUtils.INSTANCE.priceToDisplay(payment.isMoneyPayment() ? PricingCalculations.getExcessiveWCBGrossAmount(carData, carData.getPricing()) : PricingCalculations.getExcessiveWCBNetAmount(carData, carData.getPricing())));

            llAdditionalServices.addView(view);
        }

    }

    private void setPayments() {
        // Each payment that is not a pre-auth is listed as a deduction beneath the services.
        for (ModelPaymentTransaction mpt : carData.getPaymentList()) {
            if (!mpt.isPreAuthPayment()) {

                View view = getLayoutInflater().inflate(R.layout.additional_service_item, llAdditionalServices, false);
                TextView tvAmountOwed = (TextView) view.findViewById(R.id.tvAmountOwed);
                TextView tvAmountLeft = (TextView) view.findViewById(R.id.tvAmountLeft);

                tvAmountOwed.setText(mpt.paymentTypeName + ": ");
                // && binds tighter than ||, so dashes show when either the payment definition or
                // the coupon is marked paid in full (value 1). Otherwise, a coupon with a nonzero
                // discount time shows that duration, and anything else shows the negated amount.
                if (mpt.getPaymentDefinition() != null && mpt.getPaymentDefinition().getPaidInFull() == 1 || mpt.getCoupon() != null && mpt.getCoupon().isPaidInFull() == 1) {

                    tvAmountLeft.setText("----    ");

                } else if (mpt.getCoupon() != null && mpt.getCoupon().getDiscountTime() != 0L) {

                    String display = Utils.millisToTime(mpt.getCoupon().getDiscountTime());
                    tvAmountLeft.setText(display);

                } else {
                    tvAmountLeft.setText("-" + PriceUtils.INSTANCE.priceToDisplay(mpt.amount));
                }
                // A positive server tip adds a "(tip amount)" note to the same row.
                if (mpt.getServerTip() > 0) {
                    TextView tvTip = (TextView) view.findViewById(R.id.tvTip);
                    tvTip.setVisibility(View.VISIBLE);

                    tvTip.setText("(" + getString(R.string.tip_upper) + " " + PriceUtils.INSTANCE.priceToDisplay(mpt.getServerTip()) + ")");
                }
                llAdditionalServices.addView(view);
            }
        }
    }

    @Override
    public void onCommitCreditCardTransactionPreAuthPreexecute() {

        Utils.showProgressDialog(this, "Credit Card", "Authorizing...");

    }

    @Override
    public void onCommitCreditCardTransactionPreAuthSuccess(int amount) {

        // The local pre-auth transaction becomes an ordinary payment for the amount the task
        // reports. updateTransaction then mirrors that into the car held by CompanyData.
        preAuthTransaction.setPreAuthPayment(false);
        preAuthTransaction.setAmount(amount);

        updateTransaction(preAuthTransaction);

        Utils.hideProgressDialog(this);

        // The dialog's callback decides what result is returned, as preAuthDialogSuccessCallback
        // describes.
        preAuthDialogSuccess = new CustomDialogFragment(2, getString(R.string.success), getString(R.string.transaction_approved), preAuthDialogSuccessCallback);
        preAuthDialogSuccess.show(getSupportFragmentManager(), "CustomDialogFragment");
    }

    @Override
    public void onCommitCreditCardTransactionPreAuthError(ModelError error) {

        Utils.hideProgressDialog(this);

        // Three outcomes are handled: not-changed switches to a partial charge, rejected drops the
        // transaction, and any other error offers a retry on the same screen.
        if (error == ModelError.TRANSACTION_REJECTED ||
                error == ModelError.TRANSACTION_NOT_CHANGE) {

            if (error == ModelError.TRANSACTION_NOT_CHANGE) {

                tvError.setVisibility(View.INVISIBLE);

                // Only the first not-changed error enters partial mode. The tip is zeroed there,
                // and recalculateValues sets the capped amount and fee that the button label then
                // shows. Later not-changed errors only show the dialog.
                if (!changedTotal) {
                    tip = 0;
                    changedTotal = true;
                    recalculateValues();
                    btUserCreditCard.setText(String.format(getString(R.string.commit_preauth_partial_charge), PriceUtils.INSTANCE.priceToDisplay(changedTotalValue + convenienceFee)));
                    tvNote.setVisibility(View.VISIBLE);
                }
                // No callback is passed, so this activity runs no code of its own when the dialog
                // closes. The screen stays open for a partial charge.
                preAuthDialogFailed = new CustomDialogFragment(2, getString(R.string.failure), getString(R.string.transaction_failed), getString(R.string.ok), null, null, 0);
                preAuthDialogFailed.show(getSupportFragmentManager(), "CustomDialogFragment");

            } else {
                tvError.setVisibility(View.INVISIBLE);

                // This dialog uses the rejected callback, so closing it always removes the
                // transaction and finishes.
                preAuthDialogFailed = new CustomDialogFragment(2, getString(R.string.failure), getString(R.string.transaction_failed), getString(R.string.ok), null, preAuthDialogRejectedCallback, 0);
                preAuthDialogFailed.show(getSupportFragmentManager(), "CustomDialogFragment");

            }
        } else {

            // The values are left unchanged, so pressing the button again repeats the same commit.
            btUserCreditCard.setText(getString(R.string.commit_preauth_retry));
            tvError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the transaction from carData by instance, then from CompanyData's copy of the car.
     * In that copy it first tries the same instance and otherwise falls back to the first entry
     * with a matching id. A car missing from CompanyData is skipped.
     */
    private void removeTransaction(ModelPaymentTransaction transaction) {

        carData.getPaymentList().remove(transaction);

        // update car too

        CarData car = CompanyData.getCarById(carData.getId());

        if (car != null) {

            if (car.getPaymentList().contains(transaction)) {

                car.getPaymentList().remove(transaction);

            } else {
                // not the same instance: look the payment up by id
                ModelPaymentTransaction transactionToRemove = null;
                for (ModelPaymentTransaction modelPaymentTransaction : car.getPaymentList()) {
                    if (modelPaymentTransaction.getId() == transaction.getId()) {
                        transactionToRemove = modelPaymentTransaction;
                        break;
                    }
                }

                if (transactionToRemove != null) {
                    car.getPaymentList().remove(transactionToRemove);
                }
            }
        }
    }

    /**
     * Copies only the amount and the pre-auth flag onto the first CompanyData transaction with the
     * same id. It does nothing when the car is not found there.
     */
    public void updateTransaction(ModelPaymentTransaction updatedTransaction) {

        CarData car = CompanyData.getCarById(carData.getId());

        if (car == null) {
            return;
        }

        for (ModelPaymentTransaction transaction : car.getPaymentList()) {
            if (transaction.getId() == updatedTransaction.getId()) {
                transaction.setAmount(updatedTransaction.getAmount());
                transaction.setPreAuthPayment(updatedTransaction.isPreAuthPayment());
                break;
            }
        }
    }

    /**
     * Sets changedTotalValue, the amount charged before the fee, and convenienceFee. While
     * subTotal plus its fee stays below the pre-authorized amount, it charges subTotal. Otherwise
     * it splits the pre-authorized amount so the charge and fee add up to it.
     */
    private void recalculateValues() {
        if (payment.isConveniencePaidByCustomer() && payment.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE) {
            if (payment.getConvenienceType() == ModelPayment.CONVENIENCE_FEE_TYPE.FLAT) {
                // FLAT example: subTotal 3000, flat fee 200 and pre-auth 2500 give 3200, which is
                // not below 2500. The charge is then 2500 - 200 = 2300 and the fee 200.
                if (subTotal + payment.getFlatFeeConvenience() < preAuthTransaction.getAmount()) {
                    changedTotalValue = subTotal;
                } else {
                    changedTotalValue = preAuthTransaction.getAmount() - payment.getFlatFeeConvenience();
                }
                convenienceFee = payment.getFlatFeeConvenience();
            } else if (payment.getConvenienceType() == ModelPayment.CONVENIENCE_FEE_TYPE.PERCENT) {
                if (payment.getConvenienceFee(subTotal) + subTotal < preAuthTransaction.getAmount()) {
                    changedTotalValue = subTotal;
                    convenienceFee = payment.getConvenienceFee(subTotal);
                } else {
                    // Dividing the stored percentage by 10000.0 gives the fraction, so 300 becomes
                    // 0.03. With a pre-auth of 2000, 2000 / 1.03 = 1941.7 rounds up to 1942,
                    // leaving a fee of 58.
                    double percentValue = payment.getConveniencePercentage() / 10000.0;
                    changedTotalValue = (int) Math.ceil(preAuthTransaction.getAmount() / (percentValue + 1));
                    convenienceFee = preAuthTransaction.getAmount() - changedTotalValue;
                }

            } else if (payment.getConvenienceType() == ModelPayment.CONVENIENCE_FEE_TYPE.FLAT_PERCENT) {
                if (payment.getConvenienceFee(subTotal) + subTotal < preAuthTransaction.getAmount()) {
                    changedTotalValue = subTotal;
                    convenienceFee = payment.getConvenienceFee(subTotal);
                } else {
                    double percentValue = payment.getConveniencePercentage() / 10000.0;
                    changedTotalValue = (int) Math.ceil(preAuthTransaction.getAmount() / (percentValue + 1));
                    int percentageValue = preAuthTransaction.getAmount() - changedTotalValue;
                    // If the percentage fee falls below the minimum, say 58 against a minimum of
                    // 100, the fee becomes 100 and the charge becomes 2000 - 100 = 1900.
                    if (percentageValue < payment.getPercentageConvenienceNotLess()) {
                        convenienceFee = payment.getPercentageConvenienceNotLess();
                        changedTotalValue = preAuthTransaction.getAmount() - convenienceFee;
                    } else {
                        convenienceFee = percentageValue;
                    }
                }
            }
        } else {
            // Without a customer-paid fee the charge is the smaller of subTotal and the
            // pre-authorized amount. For example, 3000 against 2500 charges 2500.
            changedTotalValue = subTotal < preAuthTransaction.getAmount() ? subTotal : preAuthTransaction.getAmount();
            convenienceFee = 0;
        }
    }

    /**
     * Launch intent that carries the amounts as extras and hands the car over through the
     * activity's static field.
     */
    public static class CommitPreAuthPaymentIntent extends Intent {

        public CommitPreAuthPaymentIntent(Context context, CarData carData, int parking, int tip, int convenienceFee, int subTotal) {

            super(context, CommitPreAuthPaymentActivity.class);

            // A side effect of construction: this assignment is what makes the car visible to
            // onCreate.
            CommitPreAuthPaymentActivity.carData = carData;

            putExtra(KEY_PARKING, parking);
            putExtra(KEY_TIP, tip);
            putExtra(KEY_CONVENIENCE_FEE, convenienceFee);
            putExtra(KEY_SUB_TOTAL, subTotal);
        }

        /**
         * Each getter returns 0 when its extra is absent.
         */
        public static int getParking(Intent intent) {
            return intent.getIntExtra(KEY_PARKING, 0);
        }

        public static int getTip(Intent intent) {
            return intent.getIntExtra(KEY_TIP, 0);
        }

        public static int getConvenienceFee(Intent intent) {
            return intent.getIntExtra(KEY_CONVENIENCE_FEE, 0);
        }

        public static int getSubTotal(Intent intent) {
            return intent.getIntExtra(KEY_SUB_TOTAL, 0);
        }
    }
}

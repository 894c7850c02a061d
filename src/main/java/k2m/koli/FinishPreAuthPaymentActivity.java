/*
 * Shows a dialog-style screen that finishes a car's pending pre-authorized card payment: it works
 * out what is still owed, lets the user pick or type a tip, and shows the convenience fee and the
 * total. The car is passed in through a static field that the nested intent class sets before
 * launch. onCreate picks the first pre-auth transaction from the car's payment list and looks up
 * that transaction's payment definition. prepareView builds every amount and row, and runs again
 * whenever a car-data broadcast for the same car arrives. The tip buttons and the text watcher
 * share the tip, fee and subtotal fields and keep the total in step, while the commit callbacks
 * show success, retry or rejection dialogs and copy the transaction change into CompanyData.
 */
package k2m.koli;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.regex.Pattern;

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

/**
 * Implements the commit task's callback; in this class the task itself is only started from the
 * retry button of the failure dialog.
 */
public class FinishPreAuthPaymentActivity extends MainFragmentActivity implements CommitCreditCardTransactionPreAuth.CommitCreditCardTransactionPreAuthCallback{

    private TextView tvTotal , tvParking, tvSubTotal,tvConvenienceFee;
    private EditText etTip;
    /**
     * Gross parking amount still owed, shown on its own row and passed to the commit activity.
     */
    private int parkingLeft;
    /**
     * Recomputed from subtotal plus tip whenever the tip changes, and zero when the customer
     * doesn't pay the fee, except in the clear-tip handler, which asks the payment for it
     * directly.
     */
    private int convenienceFee;
    private int tip;
    /**
     * Car total minus every non-pre-auth payment already made, i.e. what the pre-auth must still
     * cover before tip and fee.
     */
    private int subTotal;
    /**
     * Subtotal plus tip without the convenience fee; the fee is only added when the total is
     * displayed.
     */
    private int total;
    private LinearLayout llSuggestedTipsButtons;
    private LinearLayout llAdditionalServices;
    /**
     * Static so the intent constructor can set it before the activity exists; it outlives the
     * activity and is cleared only by the close button.
     */
    private static CarData carData;
    private ModelPayment payment;
    private CustomDialogFragment preAuthDialogFailed;
    private CustomDialogFragment preAuthDialogSuccess;
    /**
     * First pre-auth transaction in the car's payments; the commit callbacks update or remove this
     * instance.
     */
    private ModelPaymentTransaction preAuthTransaction;
    private static final String KEY_DONT_CHANGE_TIP = "KEY_DONT_CHANGE_TIP";
    private static final String KEY_TIP = "KEY_TIP";
    /**
     * Set from saved state so a recreated screen keeps the restored tip instead of the payment's
     * default suggestion.
     */
    private boolean dontChangeTip = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate so the window and views are built with
        // it.
        setTheme(Config.getThemeDialog());
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features can't be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.finish_preauth_payment);

        if (MainScreenActivity.smartphone) {
            // Portrait is locked on smartphones on every API level except 26.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        Utils.textViewGradient((TextView) findViewById(R.id.header));

        // no car data to show
        if(carData == null) {
            finish();
            return;
        }

        // Takes the first transaction flagged as pre-auth; the view and the commit callbacks work
        // on that one.
        for (ModelPaymentTransaction transaction : carData.getPaymentList()) {
            if (transaction.isPreAuthPayment()) {
                preAuthTransaction = transaction;
                break;
            }
        }


        // This payment definition supplies the tip settings, suggested tips and convenience fee
        // rules used across the whole screen.
        payment = CompanyData.getPaymentById(preAuthTransaction.getPaymentDefId());

        etTip = (EditText) findViewById(R.id.etTip);
        tvTotal = (TextView) findViewById(R.id.tvTotal);
        tvSubTotal = (TextView) findViewById(R.id.tvSubTotal);
        tvParking = (TextView) findViewById(R.id.tvParking);
        llSuggestedTipsButtons = (LinearLayout) findViewById(R.id.llSuggestedTips);
        tvConvenienceFee = (TextView) findViewById(R.id.tvConvenienceFeeValue);
        llAdditionalServices = (LinearLayout) findViewById(R.id.llAdditionalServices);
        ((TextView) this.findViewById(R.id.tvConvenienceFee))
                .setText(TextUtils.isEmpty(CompanyData.getConvenienceFeeText()) ? getString(R.string.convenience_fee) : CompanyData.getConvenienceFeeText());

        // A recreated activity restores the tip the user had, plus the flag that stops
        // setSuggestedButtons from replacing it with the default.
        if (savedInstanceState != null) {
            dontChangeTip = savedInstanceState.getBoolean(KEY_DONT_CHANGE_TIP);
            tip = savedInstanceState.getInt(KEY_TIP);
        }


        ImageView close = (ImageView) findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before leaving, then clears the static car so a later launch
                // without a new intent finishes at once.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(FinishPreAuthPaymentActivity.this.getWindow().getDecorView().getRootView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                //finish this Activity back to previous
                carData = null;
                finish();
            }
        });

        Button finishPreAuth = (Button) findViewById(R.id.btnPay);
        finishPreAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current amounts; the fee is whatever the last tip change computed.
                // Request code 73 is matched in onActivityResult.
                startActivityForResult(new CommitPreAuthPaymentActivity.CommitPreAuthPaymentIntent(FinishPreAuthPaymentActivity.this, carData, parkingLeft, tip, convenienceFee, subTotal), 73);
            }
        });


        final Button clearTip = (Button) findViewById(R.id.btClearTip);
        // The clear button may be absent from the layout, so its listener is set only if it is
        // found.
        if (clearTip != null) {
            clearTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The watcher is detached while the text is reset so its digit-shifting logic
                    // doesn't run on this programmatic change.
                    etTip.removeTextChangedListener(tipTextWatcher);
                    etTip.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(0));
                    tip = 0;
                    convenienceFee = payment.getConvenienceFee(subTotal + tip);
                    tvTotal.setText(PriceUtils.INSTANCE.priceToDisplay(subTotal + convenienceFee + tip));
                    tvConvenienceFee.setText(PriceUtils.INSTANCE.priceToDisplay(convenienceFee));
                    etTip.addTextChangedListener(tipTextWatcher);
                }
            });
        }

        // add text change listener
        prepareView();
        // Registered last, after the early-finish path; when that path is taken, onDestroy's
        // unregister is a no-op thanks to the receiver's own flag.
        carDataUpdateReceiver.register(this);
    }

    /**
     * Recomputes all amounts from carData and rebuilds every row; it runs in onCreate and again on
     * each matching car-data broadcast. The watcher is detached for the whole rebuild so text set
     * here and in setSuggestedButtons isn't treated as typing, and it is attached again at the
     * end.
     */
    private void prepareView(){
        etTip.removeTextChangedListener(tipTextWatcher);
        int allAmountParking = carData.getAllAmountParking();
        // Converts the car's parking amount to a gross amount using the pricing for payments.
        parkingLeft = PricingCalculations.getGrossAmountForParking(allAmountParking, carData, carData.getPricingForPayments());
        subTotal = carData.getAmountTotal();

        // Subtracts every payment that isn't a pre-auth, e.g. a total of 5000 with a 1500 cash
        // payment leaves 3500 for the pre-auth to cover.
        for (ModelPaymentTransaction mt : carData.getPaymentList()) {
                if (!mt.isPreAuthPayment()) {
                    subTotal -= mt.getAmount();
                }
        }

        // tip is 0 on a fresh start or the restored value; setSuggestedButtons may still replace
        // it with a default suggestion.
        total = subTotal + tip;

        tvParking.setText(PriceUtils.INSTANCE.priceToDisplay(parkingLeft));
        tvSubTotal.setText(PriceUtils.INSTANCE.priceToDisplay(subTotal));
        tvTotal.setText(PriceUtils.INSTANCE.priceToDisplay(total));

        etTip.setInputType(InputType.TYPE_CLASS_NUMBER);
        etTip.setText(PriceUtils.INSTANCE.priceToDisplay(tip));
        // Cursor at the end so typed digits append, matching the watcher's digit shifting.
        etTip.setSelection(etTip.getText().length());

        // Order matters: setAdditionalServices clears the shared row container before setPayments
        // appends payment rows to it.
        setSuggestedButtons(payment);
        setAdditionalServices();
        setPayments();
        etTip.addTextChangedListener(tipTextWatcher);
    }

    /**
     * Fixes the scroll area's width to the screen width less the dialog's left and right padding
     * and two 10dip margins, then lists each ordered additional service and, if enabled, the
     * excessive-limit charge.
     */
    private void setAdditionalServices(){
        int dialogWidth = Utils.getScreenWidthInPixels(this)
                - getResources().getDimensionPixelSize(R.dimen.dialog_padding_left)
                - getResources().getDimensionPixelSize(R.dimen.dialog_padding_right)
                - getResources().getDimensionPixelSize(R.dimen.standard_10_dip) * 2;

        ScrollView sv = (ScrollView) findViewById(R.id.scroll_container);
        LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) sv.getLayoutParams();
        llParams.width = dialogWidth;
        sv.setLayoutParams(llParams);

        // Clearing here also drops the payment rows, since setPayments adds to the same container;
        // without it each rebuild would duplicate rows.
        llAdditionalServices.removeAllViews();

        for(ModelAdditionalService mas : carData.getAdditionalServices())
        {
            // Services whose status is NOT ORDERED are not owed and get no row.
            if(mas.getStatusAsString().equals("NOT ORDERED"))
            {
                continue;
            }
            View view = this.getLayoutInflater().inflate(R.layout.additional_service_item, llAdditionalServices, false);
            TextView tvOwed = (TextView) view.findViewById(R.id.tvAmountOwed);
            TextView tvLeft = (TextView) view.findViewById(R.id.tvAmountLeft);
            tvOwed.setText(mas.getServiceName()+": ");
            tvLeft.setText(PriceUtils.INSTANCE.priceToDisplay(mas.getPrice()));
            llAdditionalServices.addView(view);
        }

        // Shown only when the company enables the excessive limit and the car has exceeded it at
        // least once; money payments show the gross amount, others the net amount.
        if(CompanyData.isExcessiveLimitEnabled() && carData.getWcbExceedCountAll() > 0){
            View view = this.getLayoutInflater().inflate(R.layout.additional_service_item, llAdditionalServices, false);
            TextView tvOwed = (TextView) view.findViewById(R.id.tvAmountOwed);
            TextView tvLeft = (TextView) view.findViewById(R.id.tvAmountLeft);
            tvOwed.setText(this.getString(R.string.excessive_wcb_print_label)+": ");
            tvLeft.setText(PriceUtils.INSTANCE.priceToDisplay(payment.isMoneyPayment() ? PricingCalculations.getExcessiveWCBGrossAmount(carData, carData.getPricing()) : PricingCalculations.getExcessiveWCBNetAmount(carData, carData.getPricing())));
            llAdditionalServices.addView(view);
        }
    }
    /**
     * Adds one row per non-pre-auth payment to the container shared with the services. A payment
     * or coupon marked paid in full shows dashes, a time-based coupon shows its discount as a
     * duration, and anything else shows the amount as a negative figure; a server tip above zero
     * is added in brackets.
     */
    private void setPayments()
    {
        for (ModelPaymentTransaction pt: carData.getPaymentList())
        {
            if(pt.isPreAuthPayment()) {
                continue;
            }
            View view = this.getLayoutInflater().inflate(R.layout.additional_service_item, llAdditionalServices, false);
            TextView tvOwed = (TextView) view.findViewById(R.id.tvAmountOwed);
            TextView tvLeft = (TextView) view.findViewById(R.id.tvAmountLeft);
            tvOwed.setText(pt.paymentTypeName+": ");
            if((pt.getPaymentDefinition() != null && pt.getPaymentDefinition().getPaidInFull() == 1)||(pt.getCoupon() != null && pt.getCoupon().isPaidInFull() == 1))
            {
                tvLeft.setText("----    ");
            }
            else if(pt.getCoupon()!=null && pt.getCoupon().getDiscountTime() != 0)
            {
                tvLeft.setText(Utils.millisToTime(pt.getCoupon().getDiscountTime()));
            }
            else
            {
                tvLeft.setText("-"+ PriceUtils.INSTANCE.priceToDisplay(pt.amount));
            }

            if(pt.getServerTip() > 0)
            {
                TextView tvTip = (TextView) view.findViewById(R.id.tvTip);
                tvTip.setVisibility(View.VISIBLE);
                tvTip.setText("("+this.getString(R.string.tip_upper)+" "+PriceUtils.INSTANCE.priceToDisplay(pt.getServerTip())+")");
            }
            llAdditionalServices.addView(view);
        }
    }

    /**
     * Sets tip buttons, default tip, fee and total from the payment definition in four cases: tips
     * disabled, no suggestions, percent suggestions, or fixed-amount suggestions. The fee counts
     * only when the customer pays it and its type isn't NO_FEE. The tips-disabled case returns
     * early, so the fee-row hiding and the final tip reset below are skipped for it.
     */
    private void setSuggestedButtons(ModelPayment p)
    {
        if(p.getTipEnabled() == 0)
        {
            // Tips disabled forces the tip to zero, even if one was restored from saved state.
            tip = 0;
            ((TextView)findViewById(R.id.tvSuggestedTipHint)).setVisibility(View.GONE);
            llSuggestedTipsButtons.setVisibility(View.GONE);
            convenienceFee = (p.isConveniencePaidByCustomer() && p.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE ?
                    p.getConvenienceFee(subTotal+tip) : 0);
            tvConvenienceFee.setText(PriceUtils.INSTANCE.priceToDisplay(convenienceFee));
            tvTotal.setText(PriceUtils.INSTANCE.priceToDisplay(subTotal+tip+convenienceFee));
            return;
        }
        else if(p.getSuggestedTipType() == ModelPayment.SUGGESTED_TIP_TYPE.OFF || (p.getSuggestedTips()[0]==null && p.getSuggestedTips()[1]==null && p.getSuggestedTips()[2]==null))
        {
            ((TextView)findViewById(R.id.tvSuggestedTipHint)).setVisibility(View.GONE);
            // Reached when suggestions are off or all three slots are null; the restored tip, if
            // any, is kept.
            llSuggestedTipsButtons.setVisibility(View.GONE);
            convenienceFee = (p.isConveniencePaidByCustomer() && p.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE ?
                    p.getConvenienceFee(subTotal+tip) : 0);
            tvConvenienceFee.setText(PriceUtils.INSTANCE.priceToDisplay(convenienceFee));
            tvTotal.setText(PriceUtils.INSTANCE.priceToDisplay(subTotal + tip + convenienceFee));
        }
        else if(p.getSuggestedTipType() == ModelPayment.SUGGESTED_TIP_TYPE.PERCENT)
        {
            Button tipOne = (Button) findViewById(R.id.tipOne);
            Button tipTwo = (Button) findViewById(R.id.tipTwo);
            Button tipThree = (Button) findViewById(R.id.tipThree);
            if(p.getSuggestedTips()[0]==null)
                tipOne.setVisibility(View.GONE);
            else {
                // Percent tips are truncated to int, e.g. a subtotal of 1999 at 15% gives 299.85
                // and shows 299.
                int amount = (int)(subTotal*((double)p.getSuggestedTips()[0]/100));
                tipOne.setText(p.getSuggestedTips()[0] + "%\n" + PriceUtils.INSTANCE.priceToDisplay(amount));
                setOnClickForTips(tipOne, amount);
            }
            if(p.getSuggestedTips()[1]==null)
                tipTwo.setVisibility(View.GONE);
            else {
                int amount = (int)(subTotal*((double)p.getSuggestedTips()[1]/100));
                tipTwo.setText(p.getSuggestedTips()[1]+"%\n"+PriceUtils.INSTANCE.priceToDisplay(amount));
                setOnClickForTips(tipTwo,amount);
            }
            if(p.getSuggestedTips()[2]==null)
                tipThree.setVisibility(View.GONE);
            else {
                int amount = (int)(subTotal*((double)p.getSuggestedTips()[2]/100));
                tipThree.setText(p.getSuggestedTips()[2]+"%\n"+ PriceUtils.INSTANCE.priceToDisplay(amount));
                setOnClickForTips(tipThree,amount);
            }

            convenienceFee = (p.isConveniencePaidByCustomer() && p.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE ?
                    p.getConvenienceFee(subTotal+tip) : 0);
            tvConvenienceFee.setText(PriceUtils.INSTANCE.priceToDisplay(convenienceFee));

            // getDefaultSuggestedTip is a 1-based slot index with 0 meaning none, e.g. 2 picks
            // getSuggestedTips()[1] if that slot is set. The field shows the default, but tip only
            // takes it when no saved state set dontChangeTip.
            if(p.getDefaultSuggestedTip() > 0 && p.getSuggestedTips()[p.getDefaultSuggestedTip()-1]!=null) {
                int amount =  (int)(subTotal*((double)p.getSuggestedTips()[p.getDefaultSuggestedTip()-1]/100));
                // The watcher is detached during prepareView, so this setText doesn't go through
                // the digit logic.
                etTip.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(amount));
                if (!dontChangeTip) {
                    tip = amount;
                }
            }

            tvTotal.setText(PriceUtils.INSTANCE.priceToDisplay(subTotal + tip + convenienceFee));
        }
        else
        {
            Button tipOne = (Button) findViewById(R.id.tipOne);
            Button tipTwo = (Button) findViewById(R.id.tipTwo);
            Button tipThree = (Button) findViewById(R.id.tipThree);
            if(p.getSuggestedTips()[0]==null)
                tipOne.setVisibility(View.GONE);
            else {
                // In this branch the suggestions are absolute amounts and are used as the tip
                // unchanged.
                tipOne.setText(PriceUtils.INSTANCE.priceToDisplay(p.getSuggestedTips()[0]));
                setOnClickForTips(tipOne, p.getSuggestedTips()[0]);
            }
            if(p.getSuggestedTips()[1]==null)
                tipTwo.setVisibility(View.GONE);
            else {
                tipTwo.setText(PriceUtils.INSTANCE.priceToDisplay(p.getSuggestedTips()[1]));
                setOnClickForTips(tipTwo,p.getSuggestedTips()[1]);
            }
            if(p.getSuggestedTips()[2]==null)
                tipThree.setVisibility(View.GONE);
            else {
                tipThree.setText(PriceUtils.INSTANCE.priceToDisplay(p.getSuggestedTips()[2]));
                setOnClickForTips(tipThree, p.getSuggestedTips()[2]);
            }

            convenienceFee = (p.isConveniencePaidByCustomer() && p.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE ?
                    p.getConvenienceFee(subTotal+tip) : 0);
            tvConvenienceFee.setText(PriceUtils.INSTANCE.priceToDisplay(convenienceFee));

            if(p.getDefaultSuggestedTip() > 0 && p.getSuggestedTips()[p.getDefaultSuggestedTip()-1]!=null) {
                int amount = p.getSuggestedTips()[p.getDefaultSuggestedTip() - 1];
                etTip.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(amount));
                if (!dontChangeTip) {
                    tip = amount;
                }
            }

            tvTotal.setText(PriceUtils.INSTANCE.priceToDisplay(subTotal + tip + convenienceFee));
        }
        // The fee row is kept only when the customer pays a fee; otherwise the fee row and its
        // divider line are hidden.
        if(p.isConveniencePaidByCustomer() && p.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE)
        {
            if(p.isConveniencePaidByCustomer() && p.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE) {
                tvConvenienceFee.setText(PriceUtils.INSTANCE.priceToDisplay(convenienceFee));
            }
        }
        else
        {
            findViewById(R.id.rlConvenienceFee).setVisibility(View.GONE);
            findViewById(R.id.fee_line).setVisibility(View.GONE);
        }
        // Fresh screens with no tip show an explicit zero in the field; restored screens keep
        // whatever text was set above.
        if(!dontChangeTip) {
            if(tip == 0) {
                etTip.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(0));
            }
        }
    }

    /**
     * Each suggestion button sets the tip to an amount fixed when the buttons were built, so
     * percent buttons keep the subtotal from the last prepareView. It then recomputes the fee and
     * total.
     */
    private void setOnClickForTips(Button button, final int tipAmount)
    {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // set tip amount to editText field
                etTip.removeTextChangedListener(tipTextWatcher);
                // Detached so the watcher doesn't treat the new text as keystrokes and shift the
                // digits.
                etTip.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(tipAmount));
                etTip.addTextChangedListener(tipTextWatcher);
                tip = tipAmount;
                convenienceFee = (payment.isConveniencePaidByCustomer() && payment.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE ?
                        payment.getConvenienceFee(subTotal+tip) : 0);

                tvTotal.setText(PriceUtils.INSTANCE.priceToDisplay(subTotal+tip+convenienceFee));

                if(payment.isConveniencePaidByCustomer() && payment.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE)
                {
                    if(payment.isConveniencePaidByCustomer() && payment.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE) {
                        tvConvenienceFee.setText(PriceUtils.INSTANCE.priceToDisplay(convenienceFee));
                    }
                }
                else
                {
                    findViewById(R.id.rlConvenienceFee).setVisibility(View.GONE);
                    findViewById(R.id.fee_line).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Treats the tip field as a number typed from the right: each typed digit is appended to the
     * integer value, each deletion drops the last digit, and the field is rewritten from that
     * value after every change. For example, with a value of 123, typing 4 gives 1234 and deleting
     * gives 12.
     */
    TextWatcher tipTextWatcher = new TextWatcher(){
        // Numeric value of the field just before the change, captured in beforeTextChanged for
        // onTextChanged to build on.
        int currentTip = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            String t = s.toString();
            currentTip = PriceUtils.INSTANCE.priceFromInputViewNoCurrency(t);
            // A negative reading is clamped to zero before digits are appended to it.
            if(currentTip < 0)
                currentTip = 0;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count){
            // Last added character in char representation
            String sub = s.subSequence(start, count+start).toString().replace(".", "").replace(",", "");
            // Stays -1 when the inserted text isn't a number, which sends the change down the
            // deletion branch.
            int lastAddedInt = -1;
            try {
                lastAddedInt = Integer.parseInt(sub);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if(!sub.isEmpty() && lastAddedInt >= 0) {// user added some digits to EditText field
                // combine last added digit with existing text in integer format
                int newText = currentTip*10 + lastAddedInt;
                String numberToDisplay = PriceUtils.INSTANCE.priceToInputViewNoCurrency(newText);
                // The formatted result may have at most five integer digits with an optional point
                // and up to two decimals; anything else is rejected and the field goes back to the
                // value before the keystroke.
                if(!Pattern.matches("[0-9]{1,5}([.]{1}||[.]{1}[0-9]{1,2})?", numberToDisplay)) {
                    // Every rewrite detaches this watcher first, because setText would otherwise
                    // call it again and re-run the shifting on its own output.
                    etTip.removeTextChangedListener(this);
                    etTip.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(currentTip));
                    etTip.addTextChangedListener(this);
                }
                else {
                    etTip.removeTextChangedListener(this);
                    etTip.setText(numberToDisplay);
                    etTip.addTextChangedListener(this);
                }
            } else {  // user deleted a digit or entered something else
                // drop the last digit in integer format
                int newText = currentTip/10;
                // display new text to EditText field
                etTip.removeTextChangedListener(this);
                // Non-digit input also lands here, so typing a letter removes the last digit as
                // well.
                etTip.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(newText));
                etTip.addTextChangedListener(this);
            }

            // The tip is read back from the rewritten field so it matches what is shown; an empty
            // field counts as zero.
            tip = (etTip.getText().toString().isEmpty() ? 0 : PriceUtils.INSTANCE.priceFromInputViewNoCurrency(etTip.getText().toString()));

            convenienceFee = (payment.isConveniencePaidByCustomer() && payment.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE ?
                    payment.getConvenienceFee(subTotal+tip) : 0);
            tvConvenienceFee.setText(PriceUtils.INSTANCE.priceToDisplay(convenienceFee));

            // total is kept as subTotal plus tip, without the fee. The fee is added only for
            // display.
            total = subTotal + tip;
            tvTotal.setText(PriceUtils.INSTANCE.priceToDisplay(total + convenienceFee)); // set total when tip amount is changed

        }

        @Override
        public void afterTextChanged(Editable s) {
            etTip.setSelection(etTip.getText().length()); // move cursor to end of text
        }
    };

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The receiver's own flag makes this a no-op when onCreate finished before registering.
        carDataUpdateReceiver.unregister(this);
        super.onDestroy();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always true, so the recreated screen keeps the saved tip rather than reapplying the
        // default suggestion.
        savedInstanceState.putBoolean(KEY_DONT_CHANGE_TIP, true);
        savedInstanceState.putInt(KEY_TIP, tip);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCommitCreditCardTransactionPreAuthPreexecute() {
        Utils.showProgressDialog(this, this.getString(R.string.FPAPA_PROGRESS_TITLE), this.getString(R.string.FPAPA_PROGRESS_MESSAGE));
    }

    @Override
    public void onCommitCreditCardTransactionPreAuthSuccess(int grossAmount) {
        // The approved pre-auth becomes a normal payment of the approved gross amount, and the
        // same change is copied to CompanyData's version of the car.
        preAuthTransaction.setPreAuthPayment(false);
        preAuthTransaction.setAmount(grossAmount);
        updateTransaction(preAuthTransaction);
        Utils.hideProgressDialog(this);
        preAuthDialogSuccess = new CustomDialogFragment(2, getString(R.string.success), getString(R.string.transaction_approved), preAuthDialogSuccessCallback);
        preAuthDialogSuccess.show(getSupportFragmentManager(), "CustomDialogFragment");
    }

    @Override
    public void onCommitCreditCardTransactionPreAuthError(ModelError error) {
        Utils.hideProgressDialog(this);
        // A rejected transaction gets a dialog with a single OK button; any other error offers
        // retry or cancel.
        if(error != ModelError.TRANSACTION_REJECTED) {
            preAuthDialogFailed = new CustomDialogFragment(3, getString(R.string.failure), getString(R.string.transaction_failed), getString(R.string.retry), getString(R.string.cancel), preAuthDialogFailedCallback, 0);
            preAuthDialogFailed.show(getSupportFragmentManager(), "CustomDialogFragment");
        }
        else {
            preAuthDialogFailed = new CustomDialogFragment(2, getString(R.string.failure), getString(R.string.transaction_failed), getString(R.string.ok), null, preAuthDialogRejectedCallback, 0);
            preAuthDialogFailed.show(getSupportFragmentManager(), "CustomDialogFragment");

        }
    }
    /**
     * Retry and cancel handlers for a failed commit; each first dismisses the dialog and ignores
     * any exception from the fragment calls.
     */
    private CustomDialogFragment.CustomDialogFragmentCallback preAuthDialogFailedCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
            try {
                getSupportFragmentManager().popBackStack();
                getSupportFragmentManager().beginTransaction().remove(preAuthDialogFailed).commitAllowingStateLoss();
            } catch (Exception e) {
            }
            // Looks the pre-auth transaction up again in the current list, which a car-data
            // broadcast may have replaced since onCreate.
            ModelPaymentTransaction mpt = null;
            for (ModelPaymentTransaction m : carData.getPaymentList()) {
                if (m.isPreAuthPayment()) {
                    mpt = m;
                    break;
                }
            }
            ModelPayment payment = CompanyData.getPaymentById(mpt.getPaymentDefId());
            // Retries with the current subtotal and tip; the fee is recomputed from the payment
            // definition, or 0 if it can't be found.
            new CommitCreditCardTransactionPreAuth(carData, mpt.getId(), null, FinishPreAuthPaymentActivity.this, subTotal, mpt.getAndroidGuid(), tip, payment == null ? 0 : payment.getConvenienceFee(subTotal + tip)).execute();
        }

        @Override
        public void on3rdClicked() {

        }

        @Override
        public void onClose() {
            try {
                getSupportFragmentManager().popBackStack();
                getSupportFragmentManager().beginTransaction().remove(preAuthDialogFailed).commitAllowingStateLoss();
            } catch (Exception e) {
            }
            // Cancel and close leave without setting a result.
            finish();
        }

        @Override
        public void onNoClicked() {
            try {
                getSupportFragmentManager().popBackStack();
                getSupportFragmentManager().beginTransaction().remove(preAuthDialogFailed).commitAllowingStateLoss();
            } catch (Exception e) {
            }
            finish();
        }
    };

    /**
     * Every way of closing the rejection dialog removes the rejected pre-auth from the car and
     * from CompanyData, then returns OK.
     */
    private CustomDialogFragment.CustomDialogFragmentCallback preAuthDialogRejectedCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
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

        @Override
        public void onNoClicked() {
            removeTransaction(preAuthTransaction);
            setResult(RESULT_OK);
            finish();
        }
    };
    /**
     * Success closes with OK however the dialog is dismissed.
     */
    private CustomDialogFragment.CustomDialogFragmentCallback preAuthDialogSuccessCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void on3rdClicked() {

        }

        @Override
        public void onClose() {
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onNoClicked() {
            setResult(RESULT_OK);
            finish();
        }
    };

    /**
     * Refreshes the screen when a car-data update names the car being shown: the payment list is
     * taken from CompanyData's copy and prepareView rebuilds amounts and rows. The registered flag
     * keeps repeated register or unregister calls from reaching the base class twice.
     */
    private CarDataUpdateReceiver carDataUpdateReceiver = new CarDataUpdateReceiver()
    {
        boolean registered = false;
        @Override
        public void onCarDataUpdateSuccess(String carId) {
            // The static car may have been cleared by the close button.
            if(carData == null) {
                return;
            }
            if(carData.getId().equals(carId)) {
                CarData carQuery = CompanyData.getCarByIdAllCars(carId);
                if(carQuery != null) {
                    carData.setPaymentList(carQuery.getPaymentList());
                    carData.updatePayments();
                }
                // Rebuilds only when the fresh car has a payment list, since prepareView iterates
                // it.
                if(carQuery != null && carQuery.getPaymentList() != null) {
                    prepareView();
                }
            }
        }

        @Override
        public void onCarDataUpdatePreExecute(String carId) {
        }

        @Override
        public void register(Context context)
        {
            if(!registered) {
                registered = true;
                super.register(context);
            }
        }

        @Override
        public void unregister(Context context) {
            if(registered) {
                registered = false;
                super.unregister(context);
            }
        }
    };

    /**
     * Removes the transaction from this screen's car and from CompanyData's car, matching there by
     * the same instance first and by id otherwise, so a separate copy with the same id is removed
     * too.
     */
    private void removeTransaction(ModelPaymentTransaction pt){
        //first remove preAuthTransaction from main list of transactions
        carData.getPaymentList().remove(pt);
        //Then update data in CompanyData as well
        CarData car = CompanyData.getCarById(carData.getId());
        if(car != null) {
            if (car.getPaymentList().contains(pt)) {
                car.getPaymentList().remove(pt);
            } else {
                ModelPaymentTransaction foundPt = null;
                for (ModelPaymentTransaction mt : car.getPaymentList()) {
                    if (mt.getId() == pt.getId()) {
                        foundPt = mt;
                        break;
                    }
                }
                if (foundPt != null) {
                    car.getPaymentList().remove(foundPt);
                }
            }
        }
    }

    /**
     * Copies the amount and pre-auth flag onto CompanyData's transaction with the same id; the
     * local instance is expected to have been changed by the caller already.
     */
    public void updateTransaction(ModelPaymentTransaction pt)
    {
        //Update data in CompanyData
        CarData car = CompanyData.getCarById(carData.getId());
        if(car != null)
        {
            ModelPaymentTransaction foundPt = null;
            for (ModelPaymentTransaction  mt : car.getPaymentList()) {
                if(mt.getId() == pt.getId()){
                    foundPt = mt;
                    break;
                }
            }
            if(foundPt != null) {
                foundPt.setAmount(pt.getAmount());
                foundPt.setPreAuthPayment(pt.isPreAuthPayment());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent)
    {
        // Only an OK result for request 73 is forwarded with its intent and closes this screen;
        // anything else leaves it open.
        if (resultCode == RESULT_OK) {
            if(requestCode == 73) // result from CommitPreAuthPaymentActivity
            {
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    /**
     * Building this intent stores the car in the static field as a side effect, so it must be
     * built before the activity starts, and the intent built most recently decides which car an
     * instance created afterwards shows.
     */
    public static class FinishPreAuthPaymentIntent extends Intent
    {
        public FinishPreAuthPaymentIntent(Context packageContext, CarData car_data) {
            super(packageContext,FinishPreAuthPaymentActivity.class);
            carData = car_data;
        }
    }
}

/*
 * Builds the payment screen for one car: rows of payment buttons, filtered by pricing rules,
 * visibility and the remaining balance, and a table that lists the total, transactions, taxes,
 * subtotal and balance. Pending edits are kept in newPayments (payments to add) and revTransaction
 * (transactions to reverse). Both the button code and the table code apply these to a copy of the
 * car data, so the amounts and enable states they show include those edits. isCheckOut switches
 * every amount read to the checkout getters. The callback receives button clicks and, when
 * hasAdditionalCell is set or on smartphones, supplies an extra view for each transaction row.
 */
package k2m.koli.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.components.PaymentButton;
import k2m.koli.model.ModelCoupon;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.model.ModelTax;

public class PaymentsHelper {
    private Context context;
    private CarData carData;
    /**
     * Payments waiting to be added, or null when there are none. They are appended to the copied
     * transaction list with addAll, which compiles only because ModelPaymentParameter is
     * assignable to ModelPaymentTransaction.
     */
    private ArrayList<ModelPaymentParameter> newPayments = null;
    /**
     * Transactions marked for reversal, or null. They are matched by getId(): a match is removed
     * from the copied list before amounts are read, and in the table its row is drawn in red with
     * the amount struck through.
     */
    private ArrayList<ModelPaymentTransaction> revTransaction = null;
    /**
     * Both flags are fixed by the constructor. isCheckOut picks the checkout amount getters, and
     * hasAdditionalCell makes every transaction row ask the callback for a reversal cell.
     */
    private final boolean hasAdditionalCell, isCheckOut;
    /**
     * Not final, so updateCallback can replace it. The click listeners read this field when the
     * click happens, not when the button is built.
     */
    private PaymentsHelperCallback callback;

    public interface PaymentsHelperCallback {
        void onClickPaymentButton(ModelPayment payment);

        /**
         * The returned view becomes a fourth cell in a transaction row, so it must not be null and
         * must not already have a parent.
         */
        View generateAdditionalCell(final ModelPaymentTransaction mpt, AdditionalCellType type);
    }

    /**
     * This class passes only NONE, REV_TRANSACTION and CANCEL_REV_TRANSACTION to
     * generateAdditionalCell.
     */
    public enum AdditionalCellType {
        NONE, DEFAULT, REV_TRANSACTION, CANCEL_REV_TRANSACTION, NEW_PAYMENT, REMOVE_NEW_PAYMENT
    }


    private static final String TAG = PaymentsHelper.class.getSimpleName();


    /**
     * The four constructors differ only in which flags they take; any flag not given is false. For
     * example, new PaymentsHelper(ctx, car, cb, true) gives isCheckOut true and hasAdditionalCell
     * false.
     */
    public PaymentsHelper(Context context, CarData carData, PaymentsHelperCallback callback) {
        this.carData = carData;
        this.context = context;
        this.callback = callback;
        isCheckOut = false;
        hasAdditionalCell = false;
    }

    public PaymentsHelper(Context context, CarData carData, PaymentsHelperCallback callback, boolean isCheckOut) {
        this.carData = carData;
        this.context = context;
        this.callback = callback;
        this.isCheckOut = isCheckOut;
        hasAdditionalCell = false;
    }

    public PaymentsHelper(Context context, CarData carData, boolean hasAdditionalCell, PaymentsHelperCallback callback) {
        this.carData = carData;
        this.context = context;
        this.callback = callback;
        isCheckOut = false;
        this.hasAdditionalCell = hasAdditionalCell;
    }

    public PaymentsHelper(Context context, CarData carData, boolean hasAdditionalCell, PaymentsHelperCallback callback, boolean isCheckOut) {
        this.carData = carData;
        this.context = context;
        this.callback = callback;
        this.hasAdditionalCell = hasAdditionalCell;
        this.isCheckOut = isCheckOut;
    }

    /**
     * Buttons already on screen switch to the new callback, because their listeners read the field
     * at click time. Reversal cells that are already built keep the views the earlier callback
     * returned.
     */
    public void updateCallback(PaymentsHelperCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns false only when paymentDef appears in the not-allowed list. A null pricing or a null
     * list allows every payment. Comparing the Long payId with the long paymentDef unboxes it, so
     * the match is by value, and a null element in the list would throw.
     */
    private boolean isPaymentAllowed(long paymentDef) {
        if (carData.getPricing() == null) return true;
        if (carData.getPricing().getNotAllowedPaymentsIds(carData.isDisableAutoPayment()) == null) return true;

        for (Long payId : carData.getPricing().getNotAllowedPaymentsIds(carData.isDisableAutoPayment())) {
            if (payId == paymentDef) return false;
        }

        return true;
    }

    /**
     * Clears the container and rebuilds it. Each active payment that passes the filters becomes a
     * button, and buttons are packed into rows of two on smartphones or three otherwise. For
     * example, five buttons on a tablet give one row of three and one row of two.
     */
    public void generatePaymentButtons(LinearLayout paymentButtonsLayout) {
        paymentButtonsLayout.removeAllViews();

        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lParams.setMargins(0, Utils.convertPixelsToDp(3, context), 0, Utils.convertPixelsToDp(3, context));

        LinearLayout linearLayout = null;

        for (final ModelPayment payment : CompanyData.getPaymentsActive()) {
            //filter payments
            if (!isPaymentAllowed(payment.getAccountPaymentDefId()))
                continue;

            // Payment type 16 is dropped only when CompanyData.isOperaEnabled() is false and the
            // car has auto payment disabled; both conditions must hold.
            if (!CompanyData.isOperaEnabled() && carData.isDisableAutoPayment()
                    && payment.getPaymentType() == 16)
                continue;

            // Only payments whose visibility is AFTER_ARRIVAL or ALWAYS get a button; any other
            // visibility skips the payment.
            if (payment.getPaymentVisibility() != ModelPayment.PaymentVisibility.AFTER_ARRIVAL
                    && payment.getPaymentVisibility() != ModelPayment.PaymentVisibility.ALWAYS)
                continue;

            // A row is started when there is none yet or the current one is full. This happens
            // before the coupon and balance checks below, so a new row can stay empty if no button
            // is added to it afterward. Skipped payments take no slot, because the count uses the
            // row's actual children.
            if (linearLayout == null || linearLayout.getChildCount() >= (MainScreenActivity.smartphone ? 2 : 3)) {
                linearLayout = new LinearLayout(context);
                linearLayout.setLayoutParams(lParams);
                linearLayout.setGravity(Gravity.CENTER);
                paymentButtonsLayout.addView(linearLayout);
            }

            if (carData == null) {
                Log.v(TAG, "carData = null");
            }
            if (payment == null) {
                Log.v(TAG, "payment = null");
            }
            ModelPayment copypayment = null;
            // Applies only to overnight pricing (getIsOvernightPricing() == 1) when the payment
            // has coupons. The loop iterates the original's coupon list and removes matches from
            // the copy's list. If at least one coupon is excluded for hotel guests, the copy's
            // partner list is cleared and rebuilt from the remaining coupons; otherwise the copy
            // is dropped and the original is used. Example: three coupons with one excluded gives
            // a copy with two.
            if (payment.getListCoupons() != null && payment.getListCoupons().size() > 0) {
                if (carData != null && carData.getPricing() != null && carData.getPricing().getIsOvernightPricing() == 1) {
                    copypayment = payment.copy();
                    boolean isOverNight = false;
                    for (final ModelCoupon coupon : payment.getListCoupons()) {
                        if (coupon.isExcludeHotelGuests()) {
                            copypayment.getListCoupons().remove(coupon);
                            isOverNight = true;
                        }
                    }
                    if (isOverNight) {
                        copypayment.getListCouponsPartners().clear();
                        copypayment.generatePartnersList();
                    } else {
                        copypayment = null;
                    }
                }
            }

            // A filtered copy with no coupons left skips the payment entirely. For example, when
            // every coupon excludes hotel guests, no button is shown.
            if (copypayment != null && (copypayment == null || copypayment.getListCoupons() == null || copypayment.getListCoupons().size() <= 0))
                continue;

            // A button appears when something is still owed or the payment asks to be shown at
            // zero balance. Example: amount left 0 with showWhenBalanceIsZero 0 adds no button.
            // Checkout mode runs the same test on the checkout amount, and the filtered copy is
            // preferred when one exists.
            if (!isCheckOut) {
                if (carData.getAmountLeft() > 0 || payment.getShowWhenBalanceIsZero() > 0) {
                    if (copypayment != null) {
                        addPaymentButton(linearLayout, copypayment);
                    } else {
                        addPaymentButton(linearLayout, payment);
                    }
                }
            } else {
                if (carData.getCheckoutAmountLeft() > 0 || payment.getShowWhenBalanceIsZero() > 0) {
                    if (copypayment != null) {
                        addPaymentButton(linearLayout, copypayment);
                    } else {
                        addPaymentButton(linearLayout, payment);
                    }
                }
            }
        }
        // No row exists when no payment got past the filters before row creation. A detached
        // layout is made only so the check below has a non-null row; it is never added to the
        // container.
        if (linearLayout == null) {
            linearLayout = new LinearLayout(context);
            linearLayout.setLayoutParams(lParams);
            linearLayout.setGravity(Gravity.CENTER);
        }

        // On a smartphone, a last row holding a single button gets an empty weight-1 spacer. Both
        // children then have weight 1, so the button takes half the row instead of all of it.
        if (MainScreenActivity.smartphone && linearLayout.getChildCount() == 1) {
            LinearLayout linearLayout1 = new LinearLayout(context);
            lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lParams.weight = 1;
            linearLayout1.setLayoutParams(lParams);
            linearLayout.addView(linearLayout1);
        }
    }

    /**
     * Gives the same look as addPaymentButton (text size, width, 3dp margins, icon) but applies no
     * enable rules and attaches no click listener, so the caller must wire the click itself.
     */
    public static Button generatePaymentButton(ModelPayment payment, Context context) {
        LinearLayout.LayoutParams lParams;
        PaymentButton paymentButton = new PaymentButton(context, null, R.attr.Button_Custom);
        paymentButton.setText(payment.getName());
        if (!MainScreenActivity.smartphone) {
            paymentButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        } else {
            paymentButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
        if (MainScreenActivity.smartphone) {
            lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lParams.weight = 1;
        } else {
            lParams = new LinearLayout.LayoutParams(Utils.convertDpToPixel(150, context), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        lParams.setMargins(Utils.convertDpToPixel(3, context), Utils.convertDpToPixel(3, context), Utils.convertDpToPixel(3, context), Utils.convertDpToPixel(3, context));
        paymentButton.setLayoutParams(lParams);

        // An icon value of -1 means no icon; any other value is used as a drawable resource id
        // placed left of the text.
        if (payment.getIcon() != -1) {
            paymentButton.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(payment.getIcon()), null, null, null);
        }

        return paymentButton;
    }

    /**
     * Builds one button and decides whether it is enabled. The rules are checked against a preview
     * copy of the car in which isPaid is 0, reversed transactions are removed and pending payments
     * are appended, so the button reflects the edits not yet saved.
     */
    private void addPaymentButton(LinearLayout paymentButtonsLayout, final ModelPayment payment) {
        CarData carDataTmp = carData.copy();
        carDataTmp.isPaid = 0;

        // For each reversed transaction, only the first entry with the same id is removed. The
        // break ends the inner loop right after the remove, so iteration does not continue over a
        // list that was just changed.
        if (revTransaction != null) {
            for (ModelPaymentTransaction rt : revTransaction) {
                for (ModelPaymentTransaction ml : carDataTmp.getPaymentList()) {
                    if (ml.getId() == rt.getId()) {
                        carDataTmp.getPaymentList().remove(ml);
                        break;
                    }
                }
            }
        }
        if (newPayments != null) {
            carDataTmp.getPaymentList().addAll(newPayments);
        }

        PaymentButton paymentButton = new PaymentButton(context, null, R.attr.Button_Custom);
        paymentButton.setText(payment.getName());
        if (!MainScreenActivity.smartphone) {
            paymentButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        } else {
            paymentButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
        // A paid-in-full payment limited to parking is disabled when no parking amount is left,
        // and one limited to additional services is disabled when no service amount is left.
        // Example: parking left 0, paidInFull 1, type ONLY_PARKING gives a disabled button. In
        // checkout mode the checkout parking and services amounts are used instead.
        if (!isCheckOut) {
            if ((carDataTmp.getAmountLeftParking() == 0) && (payment.getPaidInFull() == 1) && (payment.getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_PARKING)) {
                paymentButton.setEnabled(false);
            } else if ((carDataTmp.getAmountLeftServices() == 0) && (payment.getPaidInFull() == 1) && (payment.getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)) {
                paymentButton.setEnabled(false);
            }
        } else {
            if ((carDataTmp.getCheckoutAmountParkingLeft() == 0) && (payment.getPaidInFull() == 1) && (payment.getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_PARKING)) {
                paymentButton.setEnabled(false);
            } else if ((carDataTmp.getCheckoutAmountServicesLeft() == 0) && (payment.getPaidInFull() == 1) && (payment.getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)) {
                paymentButton.setEnabled(false);
            }
        }

        // A paid-in-full payment that already has a transaction in the preview list, including a
        // pending new one, is disabled and marked as fully paid. The first match ends the search.
        // The log line runs for every transaction checked before that.
        for (ModelPaymentTransaction mpt : carDataTmp.getPaymentList()) {
            Log.v("PaymentHelper", mpt.getPaymentDefinition() == null ? "paymentDefinition NULL" : "paymentDefinition " + mpt.getPaymentDefinition().getName());
            if (mpt.getPaymentDefId() == payment.getId() && payment.getPaidInFull() == 1) {
                paymentButton.setEnabled(false);
                paymentButton.setFullPaid(true);
                break;
            }
        }

        // A swipe-enabled payment is disabled when the car's card is on the blacklist, whatever
        // the earlier rules decided.
        if (carDataTmp.isOnCreditCardBlackList() && payment.isSwipeEnable()) {
            paymentButton.setEnabled(false);
        }
        // The click passes the payment given to this method, which is the coupon-filtered copy
        // when one was made, to the callback that is current at click time.
        paymentButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                callback.onClickPaymentButton(payment);
            }
        });
        LinearLayout.LayoutParams lParams;
        // On a smartphone the button fills its share of the row with weight 1; otherwise it has a
        // fixed width of 150dp. Either way it has a 3dp margin on every side.
        if (MainScreenActivity.smartphone) {
            lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lParams.weight = 1;
        } else {
            lParams = new LinearLayout.LayoutParams(Utils.convertDpToPixel(150, context), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        lParams.setMargins(Utils.convertDpToPixel(3, context), Utils.convertDpToPixel(3, context), Utils.convertDpToPixel(3, context), Utils.convertDpToPixel(3, context));
        paymentButton.setLayoutParams(lParams);

        if (payment.getIcon() != -1) {
            paymentButton.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(payment.getIcon()), null, null, null);
        }

        paymentButtonsLayout.addView(paymentButton);
    }


    /**
     * Rebuilds the summary table from the carData argument, which shadows the field. Rows are
     * added in this order: total, non-money transactions, taxes, subtotal, money transactions,
     * then balance, with dividers between groups. A null carData leaves the table untouched, not
     * even cleared.
     */
    public void setPaymentResult(final CarData carData, TableLayout paymentResultLayout, boolean smallScreenFix) {
        if (carData != null) {
            TableRow tableRow;
            TextView textView;
            View divider;
            paymentResultLayout.removeAllViews();
            LinearLayout.LayoutParams lParams;
            TableRow.LayoutParams lParamsTb;
            TableRow.LayoutParams lParamsRow;
            TableRow.LayoutParams lParamsView;
            // Summary rows use 20 on tablets and 17 on smartphones; transaction cells use one size
            // smaller.
            final int textSize = !MainScreenActivity.smartphone ? 20 : 17;
            String dateBefore = "";

            // Builds the same preview copy as addPaymentButton, here from the argument: isPaid is
            // 0, reversed transactions are removed by id and pending payments are appended.
            CarData carDataTmp = carData.copy();
            carDataTmp.isPaid = 0;

            if (revTransaction != null) {
                for (ModelPaymentTransaction rt : revTransaction) {
                    for (ModelPaymentTransaction ml : carDataTmp.getPaymentList()) {
                        if (ml.getId() == rt.getId()) {
                            carDataTmp.getPaymentList().remove(ml);
                            break;
                        }
                    }
                }
            }
            if (newPayments != null) {
                carDataTmp.getPaymentList().addAll(newPayments);
            }

            List<ModelPaymentTransaction> otherPayments = new ArrayList<ModelPaymentTransaction>();
            List<ModelPaymentTransaction> moneyPayments = new ArrayList<ModelPaymentTransaction>();

            // Every transaction must have a payment definition, because it is dereferenced here.
            // Money payments go to the lower section and all others to the upper one.
            for (ModelPaymentTransaction mpt : carDataTmp.getPaymentList()) {
                if (mpt.getPaymentDefinition().isMoneyPayment())
                    moneyPayments.add(mpt);
                else
                    otherPayments.add(mpt);
            }
            // Column 1 holds the payment names and may shrink, so a long name wraps instead of
            // pushing the amount column out of the table.
            paymentResultLayout.setColumnShrinkable(1, true);


            lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The divider is 3px tall and spans four columns, so it also covers the optional
            // fourth cell of the transaction rows.
            lParamsView = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 3);
            lParamsView.span = 4;
            lParamsTb = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            lParamsTb.setMargins(0, 0, 3, 0);
            lParamsRow = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

            tableRow = new TableRow(context);
            tableRow.setLayoutParams(lParams);

            // An empty first cell keeps the label in column 1, in line with the payment names
            // below it.
            textView = new TextView(context);
            tableRow.addView(textView);

            textView = new TextView(context);
            textView.setText(context.getString(R.string.total_upper));
            textView.setTextSize(textSize);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setLayoutParams(lParamsRow);
            tableRow.addView(textView);

            textView = new TextView(context);
            // With no pending edits the total comes from the original car data; otherwise it comes
            // from the preview copy. isCheckOut picks the checkout total in both cases.
            if ((revTransaction == null) && (newPayments == null)) {
                textView.setText(PriceUtils.INSTANCE.priceToDisplay(isCheckOut ? carData.getCheckoutAmountTotal() : carData.getAmountTotal()));
            } else {
                textView.setText(PriceUtils.INSTANCE.priceToDisplay(isCheckOut ? carDataTmp.getCheckoutAmountTotal() : carDataTmp.getAmountTotal()));
            }
            textView.setTextSize(textSize);
            textView.setGravity(Gravity.RIGHT);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setLayoutParams(lParamsRow);
            tableRow.addView(textView);

            paymentResultLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));

            if (otherPayments.size() > 0) {
                tableRow = new TableRow(context);
                tableRow.setLayoutParams(lParams);
                divider = new View(context);
                divider.setBackgroundColor(context.getResources().getColor(R.color.car_info));
                divider.setPadding(0, 10, 0, 10);
                divider.setLayoutParams(lParamsView);
                tableRow.addView(divider);
                paymentResultLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
            }

            // dateBefore carries the last displayed date from row to row, so a row on the same day
            // as the previous one shows only its time.
            for (int i = 0; i < otherPayments.size(); i++) {
                dateBefore = generatePaymentCell(otherPayments.get(i), true, paymentResultLayout, textSize, dateBefore);
            }

            // dividerSize starts at 30dp in pixels, and the branches below set the same value
            // again, so at the minimum-height step it is always 30dp.
            int dividerSize = Utils.convertDpToPixel(30, context);
            // Additional-charge taxes are taken from the original car data, not the preview copy.
            // The row appears only when at least one tax exists.
            HashMap<Long, Long> taxMap = carData.getCalculatedTaxes(ModelTax.TAX_TYPE.ADDITIONAL_CHARGE);
            if (taxMap.size() > 0) {
                tableRow = new TableRow(context);
                tableRow.setLayoutParams(lParams);
                textView = new TextView(context);
                tableRow.addView(textView);

                textView = new TextView(context);
                textView.setText(context.getString(R.string.taxes_upper));
                textView.setTextSize(textSize);
                textView.setTypeface(null, Typeface.BOLD);
                textView.setLayoutParams(lParamsRow);
                tableRow.addView(textView);

                textView = new TextView(context);
                textView.setTextSize(textSize);
                textView.setGravity(Gravity.RIGHT);
                textView.setTypeface(null, Typeface.BOLD);
                textView.setLayoutParams(lParamsRow);

                int taxValue = 0;
                for (Map.Entry<Long, Long> tax : taxMap.entrySet()) {
                    // The compound assignment adds each Long value and narrows the result back to
                    // int.
                    taxValue += tax.getValue();
                }
                textView.setText(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(taxValue)));
                tableRow.addView(textView);

                paymentResultLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
                dividerSize = Utils.convertDpToPixel(30, context);
            }

            // The subtotal row, with its divider, appears only when there are non-money
            // transactions. The value comes from the original car data's getSubtotal.
            if (otherPayments.size() > 0) {
                tableRow = new TableRow(context);
                tableRow.setLayoutParams(lParams);
                divider = new View(context);
                divider.setBackgroundColor(context.getResources().getColor(R.color.car_info));
                divider.setPadding(0, 10, 0, 10);
                divider.setLayoutParams(lParamsView);
                tableRow.addView(divider);
                paymentResultLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));

                tableRow = new TableRow(context);
                tableRow.setLayoutParams(lParams);
                textView = new TextView(context);
                tableRow.addView(textView);

                textView = new TextView(context);
                textView.setText(context.getString(R.string.subtotal_label));
                textView.setTextSize(textSize);
                textView.setTypeface(null, Typeface.BOLD);
                textView.setLayoutParams(lParamsRow);
                tableRow.addView(textView);

                textView = new TextView(context);
                textView.setTextSize(textSize);
                textView.setGravity(Gravity.RIGHT);
                textView.setTypeface(null, Typeface.BOLD);
                textView.setLayoutParams(lParamsRow);
                int subtotal = carData.getSubtotal();
                textView.setText(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(subtotal)));
                tableRow.addView(textView);

                paymentResultLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
                dividerSize = Utils.convertDpToPixel(30, context);
            }

            // Resetting the date chain makes the first money transaction show its full date even
            // if it falls on the same day as the last row above.
            dateBefore = "";
            if (moneyPayments.size() > 0) {
                tableRow = new TableRow(context);
                tableRow.setLayoutParams(lParams);
                divider = new View(context);
                divider.setBackgroundColor(context.getResources().getColor(R.color.car_info));
                divider.setPadding(0, 10, 0, 10);
                divider.setLayoutParams(lParamsView);
                tableRow.addView(divider);
                paymentResultLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
            }


            for (int i = 0; i < moneyPayments.size(); i++) {
                dateBefore = generatePaymentCell(moneyPayments.get(i), false, paymentResultLayout, textSize, dateBefore);
            }

            // This divider before the balance is drawn every time, even when both transaction
            // lists are empty.
            tableRow = new TableRow(context);
            tableRow.setLayoutParams(lParams);
            divider = new View(context);
            divider.setBackgroundColor(context.getResources().getColor(R.color.car_info));
            divider.setPadding(0, 10, 0, 10);
            divider.setLayoutParams(lParamsView);
            tableRow.addView(divider);
            paymentResultLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));


            tableRow = new TableRow(context);
            tableRow.setLayoutParams(lParams);
            textView = new TextView(context);
            tableRow.addView(textView);

            textView = new TextView(context);
            if (MainScreenActivity.smartphone) {
                textView.setText(context.getString(R.string.balance));
            } else {
                textView.setText(context.getString(R.string.current_balance));
            }
            textView.setTextSize(textSize);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setLayoutParams(lParamsRow);
            tableRow.addView(textView);

            textView = new TextView(context);
            // With no pending edits, a negative remaining amount is shown as 0. Example: amount
            // left -500 shows 0. Outside checkout, the sign is tested with getAmountLeft but the
            // value shown is getAmountLeftWithoutPreAuth.
            if ((revTransaction == null) && (newPayments == null)) {
                if (!isCheckOut) {
                    if (carData.getAmountLeft() < 0) {
                        textView.setText(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(0)));
                    } else {
                        textView.setText(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(carData.getAmountLeftWithoutPreAuth())));
                    }
                } else {
                    if (carData.getCheckoutAmountLeft() < 0) {
                        textView.setText(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(0)));
                    } else {
                        textView.setText(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(carData.getCheckoutAmountLeft())));
                    }
                }
            } else {
                // With pending edits the preview balance is shown without clamping to 0. It turns
                // red when the matching remaining amount is still above zero.
                textView.setText(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(isCheckOut ? carDataTmp.getCheckoutAmountLeft() : carDataTmp.getAmountLeftWithoutPreAuth())));
                if (!isCheckOut && carDataTmp.getAmountLeft() > 0) {
                    textView.setTextColor(Color.RED);
                } else if (isCheckOut && carDataTmp.getCheckoutAmountLeft() > 0) {
                    textView.setTextColor(Color.RED);
                }
            }
            textView.setTextSize(textSize);
            textView.setGravity(Gravity.RIGHT);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setLayoutParams(lParamsRow);
            tableRow.addView(textView);

            paymentResultLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
            // Only tablets with smallScreenFix get a minimum height: 60dp plus three times
            // dividerSize, which is 150dp in pixels.
            if (!MainScreenActivity.smartphone && dividerSize > 0 && smallScreenFix)
                paymentResultLayout.setMinimumHeight(Utils.convertDpToPixel(60, context) + (dividerSize * 3));
        }
    }

    /**
     * Adds one transaction row and returns the date it printed, or an empty string when the
     * transaction has no date. That empty string makes the next row print its full date again.
     */
    private String generatePaymentCell(final ModelPaymentTransaction mlDetails, boolean otherPayment, TableLayout tableLayout, int textSize, String dateBeforeCell) {
        LinearLayout.LayoutParams lParams;
        TableRow.LayoutParams lParamsTb;
        TableRow.LayoutParams lParamsRow;
        String dateDisplayed = "";

        lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lParams.setMargins(0, 0, 0, 0);
        lParamsTb = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        lParamsTb.setMargins(0, 0, 3, 0);
        lParamsRow = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        lParamsRow.setMargins(0, 0, 0, 0);
        TextView textView;
        TableRow tableRow;


        java.text.DateFormat dateFormat = DateUtils.getDateFormat(context);
        java.text.DateFormat timeFormat = DateUtils.getTimeFormat(context);

        boolean transactionCancelled = false;

        // A row counts as cancelled when its id matches any transaction marked for reversal; that
        // turns its cells red and strikes through its amount.
        if (revTransaction != null) {
            for (ModelPaymentTransaction rt : revTransaction) {
                if (mlDetails.getId() == rt.getId()) {
                    transactionCancelled = true;
                    break;
                }
            }
        }

        tableRow = new TableRow(context);
        tableRow.setPadding(0, 0, 0, 0);
        tableRow.setLayoutParams(lParams);
        tableRow.setGravity(Gravity.CENTER_VERTICAL);

        textView = new TextView(context);
        if (mlDetails.getDate() != null) {
            // Prints the date and time when there is no previous date or the day differs, and only
            // the time when it matches. Example: two transactions on the same day show the date
            // once, followed by two times.
            if (dateBeforeCell.length() == 0 || !dateBeforeCell.equals(dateFormat.format(mlDetails.getDate()))) {
                textView.setText(dateFormat.format(mlDetails.getDate()) + " " + timeFormat.format(mlDetails.getDate()) + " ");
            } else {
                textView.setText(timeFormat.format(mlDetails.getDate()) + " ");
            }
            dateDisplayed = dateFormat.format(mlDetails.getDate());
        }
        textView.setTextSize(textSize - 1);
        textView.setLayoutParams(lParamsTb);
        textView.setGravity(Gravity.RIGHT);
        if (transactionCancelled) {
            textView.setTextColor(Color.RED);
        }
        tableRow.addView(textView);

        textView = new TextView(context);
        textView.setText(mlDetails.paymentTypeName);
        if (MainScreenActivity.smartphone) {
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setMaxLines(2);
        }
        textView.setTextSize(textSize - 1);
        textView.setLayoutParams(lParamsRow);
        if (transactionCancelled) {
            textView.setTextColor(Color.RED);
        }
        tableRow.addView(textView);

        textView = new TextView(context);
        // Non-money transactions are shown negated. Example: an amount of 1500 in the upper
        // section is passed to priceToDisplay as -1500.
        textView.setText(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(mlDetails.amount * (otherPayment ? -1 : 1))));
        if (transactionCancelled) {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        textView.setTextSize(textSize - 1);
        textView.setGravity(Gravity.RIGHT);
        textView.setLayoutParams(lParamsRow);
        if (transactionCancelled) {
            textView.setTextColor(Color.RED);
        }
        tableRow.addView(textView);

        // With hasAdditionalCell, the callback builds a cell that either cancels or restores the
        // reversal, depending on the row's state. Without it, only smartphones get an extra cell,
        // requested with NONE.
        if (hasAdditionalCell) {
            View view = callback.generateAdditionalCell(mlDetails, transactionCancelled ? AdditionalCellType.CANCEL_REV_TRANSACTION : AdditionalCellType.REV_TRANSACTION);
            tableRow.addView(view);
        } else if (MainScreenActivity.smartphone) {
            View view = callback.generateAdditionalCell(mlDetails, AdditionalCellType.NONE);
            tableRow.addView(view);
        }

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        return dateDisplayed;
    }

    /**
     * Returns the stored list itself, not a copy, and may return null.
     */
    public ArrayList<ModelPaymentParameter> getCarPayments() {
        return newPayments;
    }

    /**
     * Stores the caller's list reference. Changes made to it later show up the next time the
     * buttons or the table are rebuilt, and null clears the pending payments.
     */
    public void setCarPayments(ArrayList<ModelPaymentParameter> carPayments) {
        this.newPayments = carPayments;
    }

    public ArrayList<ModelPaymentTransaction> getRevTransaction() {
        return revTransaction;
    }

    /**
     * Stores the caller's list reference; null means no reversals, which also lets the total and
     * balance come from the original car data.
     */
    public void setRevTransaction(ArrayList<ModelPaymentTransaction> revTransaction) {
        this.revTransaction = revTransaction;
    }

    public boolean hasAdditionalCell() {
        return hasAdditionalCell;
    }
}

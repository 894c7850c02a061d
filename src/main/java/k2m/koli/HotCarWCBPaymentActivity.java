/*
 * Shows a dialog-styled list of payment buttons for one car ticket and takes the chosen payment
 * through an optional PIN check to either a bill-to-room screen or a mark-as-paid screen. The car
 * is handed over through the static carData field, which HotCarWCBPaymentIntent sets, so the
 * intent must be built before the activity starts; onCreate finishes at once when it is null.
 * generatePaymentsButtons filters the active company payments, and each button click goes through
 * onPaymentButtonClick and then openPaymentDialog. Results return to onActivityResult: request 47
 * carries the validated PIN and restarts the payment flow, and request 50 records the payment and
 * closes the screen once nothing is left to pay.
 */
package k2m.koli;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.PaymentsHelper;
import k2m.koli.utils.PricingCalculations;
import k2m.koli.utils.Utils;

public class HotCarWCBPaymentActivity extends MainFragmentActivity {
    private LinearLayout llPayments;

    /**
     * Static and shared by every instance: it is filled by HotCarWCBPaymentIntent rather than by
     * intent extras, and onActivityResult appends new payments to it.
     */
    public static CarData carData;

    /**
     * Null until ValidatePINActivity returns a PIN for request 47; once it is set,
     * openPaymentDialog skips the PIN prompt and uses this value for later payments on the same
     * screen.
     */
    private String pin;
    /**
     * The payment last passed to openPaymentDialog, kept so the same payment can be resumed after
     * the PIN screen returns.
     */
    private ModelPayment payment;

    public static class HotCarWCBPaymentIntent extends Intent {
        public static final String CAR_DATA_KEY = "CAR_DATA_KEY";

        public HotCarWCBPaymentIntent(Context context, CarData carData) {
            super(context, HotCarWCBPaymentActivity.class);
            // The car travels in a static field, not in the intent, so it survives only as long as
            // this process keeps the class loaded.
            HotCarWCBPaymentActivity.carData = carData;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Config.getThemeDialog());
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hot_car_wcb_payment_activity);

        // Guards against a start without HotCarWCBPaymentIntent, since every later step reads
        // carData.
        if (carData == null) {
            finish();
            return;
        }

        TextView txtHeader = (TextView) findViewById(R.id.header);
        txtHeader.setText(getString(R.string.will_come_back) + "    " + carData.getTicketToDisplay());
        Utils.textViewGradient(txtHeader);

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        llPayments = (LinearLayout) findViewById(R.id.llPaymentButtons);

        generatePaymentsButtons();
    }

    /**
     * Returns true when the car has no pricing or the pricing gives no list, and false only when
     * paymentId appears in the pricing's not-allowed list. That list is asked for with the car's
     * disable-auto-payment flag, so the same pricing can block different payments per car.
     */
    private boolean isPaymentAllowed(long paymentId) {
        boolean ret = true;

        if (carData.getPricing() == null) {
            return true;
        }

        List<Long> notAllowedPaymentsIds = carData.getPricing().getNotAllowedPaymentsIds(carData.isDisableAutoPayment());

        if (notAllowedPaymentsIds == null) {
            return true;
        }

        for (Long id : notAllowedPaymentsIds) {
            // The Long is unboxed here, so ids are compared by value.
            if (id == paymentId) {
                ret = false;
                break;
            }
        }

        return ret;
    }

    /**
     * Builds one button per visible payment. NEVER and ON_ARRIVAL payments are hidden, and type 16
     * is hidden when Opera is off and the car has auto payment disabled. Among visible payments,
     * only the last type-16 and the last swipe-enabled payment are kept, because later matches
     * overwrite earlier ones. Every cash-enabled payment is kept in list order. A swipe payment on
     * a blacklisted car is treated as cash if cash is enabled; a payment matching none of these
     * cases gets no button.
     */
    private void generatePaymentsButtons() {

        List<ModelPayment> allPayments = CompanyData.getPaymentsActive();

        ModelPayment paymentSwipe = null;
        ModelPayment paymentBillToRoom = null;
        List<ModelPayment> paymentCash = new ArrayList<ModelPayment>();

        for (ModelPayment payment : allPayments) {
            boolean showPayment = true;

            if (payment.getPaymentVisibility() == ModelPayment.PaymentVisibility.NEVER) {
                showPayment = false;
            }

            if (payment.getPaymentVisibility() == ModelPayment.PaymentVisibility.ON_ARRIVAL) {
                showPayment = false;
            }

            // payment type 16 is bill to room
            if (!CompanyData.isOperaEnabled() && carData.isDisableAutoPayment() && payment.getPaymentType() == 16) {
                showPayment = false;
            }

            if (!isPaymentAllowed(payment.getAccountPaymentDefId())) {
                showPayment = false;
            }

            if (showPayment) {

                if (payment.getPaymentType() == 16) {
                    paymentBillToRoom = payment;
                } else if (payment.isSwipeEnable() && !carData.isOnCreditCardBlackList()) {
                    paymentSwipe = payment;
                } else if (payment.getCashEnabled() == 1) {
                    paymentCash.add(payment);
                }
            }
        }

        //we have to show bill to room first
        if (paymentBillToRoom != null) {
            Button b = PaymentsHelper.generatePaymentButton(paymentBillToRoom, this);
            b.setOnClickListener(new OnPaymentClickListener(paymentBillToRoom));
            llPayments.addView(b);
        }

        if (paymentSwipe != null) {
            Button b = PaymentsHelper.generatePaymentButton(paymentSwipe, this);
            b.setOnClickListener(new OnPaymentClickListener(paymentSwipe));
            llPayments.addView(b);
        }

        for (ModelPayment payment : paymentCash) {
            Button b = PaymentsHelper.generatePaymentButton(payment, this);
            b.setOnClickListener(new OnPaymentClickListener(payment));
            llPayments.addView(b);
        }
    }

    private class OnPaymentClickListener implements View.OnClickListener {
        private ModelPayment payment;

        public OnPaymentClickListener(ModelPayment payment) {
            this.payment = payment;
        }

        @Override
        public void onClick(View v) {
            onPaymentButtonClick(payment);
        }
    }

    /**
     * KEY_SWIPER_STATUS reads as 0 when it was never stored. A swipe-enabled payment with status 0
     * and manual card entry disabled stops at an information dialog and never reaches
     * openPaymentDialog.
     */
    public void onPaymentButtonClick(ModelPayment payment) {
        SharedPreferences prefs = getSharedPreferences("SMSValet", Context.MODE_PRIVATE);

        int swiperStatus = prefs.getInt("KEY_SWIPER_STATUS", 0);

        if (payment.isSwipeEnable() && swiperStatus == 0 && !CompanyData.isEnableManualCC()) {
            CustomDialogFragment dialog = new CustomDialogFragment(2, getString(R.string.swipe), getString(R.string.swiper_disabled_info), null);
            dialog.show(getSupportFragmentManager(), "DialogSwipeDisabled");
        } else {
            openPaymentDialog(payment);
        }
    }

    /**
     * isUserLogged is false only in shared mode with more than one active employee and no cashier
     * available. In that case, a payment that requires an employee and has no remembered PIN is
     * sent to ValidatePINActivity, and the flow resumes from onActivityResult.
     */
    private void openPaymentDialog(ModelPayment payment) {
        this.payment = payment;

        ArrayList<ModelEmployee> employees = CompanyData.getActiveEmployees();

        boolean isUserLogged = false;
        if (CompanyData.getIsSharedMode() && employees.size() > 1 && !CompanyData.getCashierAvailable()) {
            isUserLogged = false;
        } else {
            isUserLogged = true;
        }

        if (!isUserLogged && payment.getRequireEmployee() > 0 && TextUtils.isEmpty(pin)) {
            Intent intent = new Intent(this, ValidatePINActivity.class);
            intent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
            startActivityForResult(intent, 47);
        } else {

            // This local pin shadows the field. A remembered PIN is used as is, with its employee
            // looked up. Otherwise, a single active employee supplies both pin and logged.
            // Otherwise, a cashier uses the PIN of the employee with the stored id, or the company
            // PIN when no such employee exists. In any other case pin and logged stay null.
            String pin = null;
            ModelEmployee logged = null;
            if (TextUtils.isEmpty(this.pin)) {
                if (employees.size() == 1) {
                    logged = employees.get(0);
                    pin = logged.pin;
                } else if (CompanyData.getCashierAvailable() || CompanyData.getEmployeeRoleId() == EmployeeRole.CASHIER.getId()) {
                    // Long.parseLong throws NumberFormatException if the stored employee id is not
                    // a decimal number.
                    ModelEmployee employeeById = CompanyData.getEmployeeById(Long.parseLong(CompanyData.getEmployeeId()));
                    if (employeeById != null) {
                        pin = employeeById.pin;
                    } else {
                        pin = CompanyData.getPin();
                    }
                }
            } else {
                pin = this.pin;
                logged = CompanyData.getEmployeeByPin(pin);
            }

            // work on a copy so the paid value of the original car data stays unchanged
            CarData carDataTemp = carData.copy();
            // Marking the copy unpaid makes the amount calculation treat the whole stay as still
            // owed, without touching the shared carData.
            carDataTemp.isPaid = 0;
            // calculate amount without discounts
            long dateOut = DateUtils.getCurrentServerTimeMillis() + (24 * 60 * 60 * 1000);
            int amountWithoutDiscounts = PricingCalculations.getAmountLeftWODiscounts(carDataTemp, carDataTemp.dateInUtcTimestamp, dateOut);

            // Bill to room receives the modified copy, while MarkAsPaid receives the original
            // carData. Both return under request code 50.
            if (payment.getPaymentType() == 16) {
                Intent intent = new BillToRoomOperaActivity.BillToRoomOperaIntent(this, payment, carDataTemp, pin, false, false, true, amountWithoutDiscounts);
                startActivityForResult(intent, 50);
            } else {
                Intent intent = new MarkAsPaidActivity.MarkAsPaidActivityIntent(this, payment, amountWithoutDiscounts, pin, logged, carData, true, 0, carData.getPricingId(), 0, false, false, true);
                startActivityForResult(intent, 50);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled here; any other result goes straight to super.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 47) {

                //remember pin to not being asked again and avoid one click
                pin = data.getStringExtra("INTENT_EXTRA_PIN_STRING");
                openPaymentDialog(payment);
            } else if (requestCode == 50) {

                // A SWIPE result skips recording a payment: it refreshes the main screen's
                // tickets, returns OK, closes, and leaves search if it is active.
                if (data != null && data.getBooleanExtra("SWIPE", false)) {
                    if (MainScreenActivity._instance != null) {
                        MainScreenActivity._instance.updateUITickets();
                    }

                    setResult(Activity.RESULT_OK);

                    finish();
                    if ((MainScreenActivity._instance != null) && (CompanyData.isSearch())) {
                        MainScreenActivity._instance.closeSearch();
                    }

                    return;
                }


                ModelPaymentParameter parameter = data.getParcelableExtra("KEY_INTENT_EXTRA_PAYMENT_PARAMETER");

                if (parameter != null) {
                    boolean paymentIsOnTheList = false;

                    //check if payment guid already exists on the list
                    for (ModelPaymentTransaction modelTransactionItem : carData.getPaymentList()) {
                        if (modelTransactionItem.getAndroidGuid() == parameter.getGuid()) {
                            paymentIsOnTheList = true;
                            break;
                        }
                    }

                    if (!paymentIsOnTheList) {
                        carData.addToPaymentList(parameter);
                    }
                }

                // if there is nothing to pay close activity
                if (carData.getAmountLeft() <= 0) {
                    if (MainScreenActivity._instance != null) {
                        MainScreenActivity._instance.updateUITickets();
                    }

                    setResult(Activity.RESULT_OK);

                    finish();

                    if ((MainScreenActivity._instance != null) && (CompanyData.isSearch())) {
                        MainScreenActivity._instance.closeSearch();
                    }
                }
            }
        }

        // super receives every result, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }
}

package k2m.koli;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import k2m.koli.broadcast.CarDataUpdateReceiver;
import k2m.koli.camera.ValetCouponCameraActivity;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.ModelCoupon;
import k2m.koli.model.ModelCouponPartner;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelOfflinePhoto;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.utils.Config;
import k2m.koli.utils.CouponAdapter;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.MarkAsPaidAction;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.RequestCodes;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.Utils;
import k2m.koli.utils.cardswiper.CardSwiper;
import k2m.koli.utils.cardswiper.CardSwiperCallback;
import k2m.koli.utils.cardswiper.CardSwiperType;
import k2m.koli.utils.cardswiper.CreditCardTrackDataModel;

/**
 * Takes one payment of one payment type for a car: the amount (or a coupon, or the part of the
 * bill a full payment covers), tip, cash received, the payment's additional fields and a coupon
 * photo when the coupon asks for one. Card payments are swiped here, or keyed in
 * CardPaymentActivity, and charged in CustomerTipActivity.
 * <p>
 * What happens to the payment depends on where it is taken:
 * <ul>
 * <li>arrival (checkout -1) and payments taken after a checkout (checkoutPayment with checkout 0):
 * only returned, the caller sends them with the registration or the reversal;</li>
 * <li>checkout (checkoutPayment with checkout 1 or 2): queued as a checkout payment and added to
 * the car, like BillToRoomOperaActivity does;</li>
 * <li>otherwise queued for MarkCarAsPaidWithPayment and recorded on the car at once
 * (ModelPaymentParameter.saveOffline), like BillToRoomOperaActivity does.</li>
 * </ul>
 * The result (RESULT_OK) carries the payment in KEY_INTENT_EXTRA_PAYMENT_PARAMETER, SWIPE for a
 * card charged online, and ASSIGN_RUNNER_KEY / ASSIGN_RUNNER_CAR_ID_KEY (with the card screens'
 * "print" choice) when the cashier chose to request the car with the payment
 * (MarkAsPaidAction.REQUEST_CAR).
 */
public class MarkAsPaidActivity extends MainFragmentActivity implements CardSwiperCallback,
        CouponAdapter.CouponAdapterCallback {

    /**
     * The car being paid, set by MarkAsPaidActivityIntent. OfflineRequest and CarRegistration2
     * update its id when the server registers a car that was still offline.
     */
    public static CarData carData;
    /**
     * True while the screen is open, so the main screen does not open a second one.
     */
    public static boolean showing = false;

    private ModelPayment payment;
    private int amount;
    private String pin;
    private ModelEmployee employee;
    private int checkout;
    private long pricingId;
    private int reversedAmount;
    private boolean checkoutPayment;
    private boolean isHotel;

    private ModelCoupon selectedCoupon;
    private ModelOfflinePhoto couponPhoto;
    private boolean requestCar;
    private boolean print;

    private TextView tvMessage;
    private RadioGroup rgFullPayment;
    private ListView lvCoupons;
    private CouponAdapter couponAdapter;
    private Button btCouponPhoto;
    private EditText etAmount;
    private EditText etTip;
    private EditText etCashReceived;
    private TextView tvChange;
    private LinearLayout llAddFields;
    private LinearLayout llCouponAddFields;
    private final ArrayList<EditText> addFieldInputs = new ArrayList<>();
    private final ArrayList<EditText> couponAddFieldInputs = new ArrayList<>();

    public static class MarkAsPaidActivityIntent extends Intent {
        private static final String KEY_PAYMENT = "KEY_PAYMENT";
        private static final String KEY_AMOUNT = "KEY_AMOUNT";
        private static final String KEY_PIN = "KEY_PIN";
        private static final String KEY_EMPLOYEE = "KEY_EMPLOYEE";
        private static final String KEY_CHECKOUT = "KEY_CHECKOUT";
        private static final String KEY_PRICING_ID = "KEY_PRICING_ID";
        private static final String KEY_REVERSED_AMOUNT = "KEY_REVERSED_AMOUNT";
        private static final String KEY_CHECKOUT_PAYMENT = "KEY_CHECKOUT_PAYMENT";
        private static final String KEY_HOTEL = "KEY_HOTEL";
        private static final String KEY_FROM_WCB = "KEY_FROM_WCB";

        /**
         * @param amount          what is left to pay with this payment type
         * @param pin             PIN of the employee taking the payment, or null
         * @param employee        that employee, or null
         * @param carIsCopy       true when the caller hands over its own working copy of the car;
         *                        false for the car on the board, which is then copied
         * @param checkout        -1 arrival (the car is not registered yet), 0 no checkout, 1
         *                        checkout, 2 checkout with changed services
         * @param pricingId       pricing of the car when the payment is taken
         * @param reversedAmount  amount of reversals pending with this payment
         * @param checkoutPayment payment belongs to a checkout (held back and sent with it)
         * @param isHotel         hotel guest with overnight pricing: the card is pre-authorised
         * @param fromWcb         charge for an excessive will-come-back (amount is for 24 hours)
         */
        public MarkAsPaidActivityIntent(Context context, ModelPayment payment, int amount, String pin, ModelEmployee employee,
                                        CarData carData, boolean carIsCopy, int checkout, long pricingId, int reversedAmount,
                                        boolean checkoutPayment, boolean isHotel, boolean fromWcb) {
            super(context, MarkAsPaidActivity.class);
            putExtra(KEY_PAYMENT, payment);
            putExtra(KEY_AMOUNT, amount);
            putExtra(KEY_PIN, pin);
            putExtra(KEY_EMPLOYEE, employee);
            putExtra(KEY_CHECKOUT, checkout);
            putExtra(KEY_PRICING_ID, pricingId);
            putExtra(KEY_REVERSED_AMOUNT, reversedAmount);
            putExtra(KEY_CHECKOUT_PAYMENT, checkoutPayment);
            putExtra(KEY_HOTEL, isHotel);
            putExtra(KEY_FROM_WCB, fromWcb);
            MarkAsPaidActivity.carData = carIsCopy || carData == null ? carData : carData.copy();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Config.getThemeDialog());
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mark_as_paid);

        if (MainScreenActivity.smartphone && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = getIntent();
        payment = intent.getParcelableExtra(MarkAsPaidActivityIntent.KEY_PAYMENT);
        amount = intent.getIntExtra(MarkAsPaidActivityIntent.KEY_AMOUNT, 0);
        pin = intent.getStringExtra(MarkAsPaidActivityIntent.KEY_PIN);
        employee = intent.getParcelableExtra(MarkAsPaidActivityIntent.KEY_EMPLOYEE);
        checkout = intent.getIntExtra(MarkAsPaidActivityIntent.KEY_CHECKOUT, 0);
        pricingId = intent.getLongExtra(MarkAsPaidActivityIntent.KEY_PRICING_ID, -1);
        reversedAmount = intent.getIntExtra(MarkAsPaidActivityIntent.KEY_REVERSED_AMOUNT, 0);
        checkoutPayment = intent.getBooleanExtra(MarkAsPaidActivityIntent.KEY_CHECKOUT_PAYMENT, false);
        isHotel = intent.getBooleanExtra(MarkAsPaidActivityIntent.KEY_HOTEL, false);

        // Without the car (process restarted) there is nothing to pay.
        if (carData == null || payment == null) {
            finish();
            return;
        }
        showing = true;

        TextView tvHeader = findViewById(R.id.tvMarkAsPaidHeader);
        tvHeader.setText(payment.getName() + "    " + carData.getTicketToDisplay());
        Utils.textViewGradient(tvHeader);
        ((TextView) findViewById(R.id.tvMarkAsPaidAmountLabel)).setText(intent.getBooleanExtra(MarkAsPaidActivityIntent.KEY_FROM_WCB, false)
                ? R.string.hot_car_wcb_payment_amount_for_24h : R.string.markaspaid_amount_owed);
        ((TextView) findViewById(R.id.tvMarkAsPaidAmountDue)).setText(PriceUtils.INSTANCE.priceToDisplay(amount));
        if (reversedAmount > 0) {
            TextView tvReversed = findViewById(R.id.tvMarkAsPaidReversed);
            tvReversed.setText(getString(R.string.mark_as_paid_reversed, PriceUtils.INSTANCE.priceToDisplay(reversedAmount)));
            tvReversed.setVisibility(View.VISIBLE);
        }

        tvMessage = findViewById(R.id.tvMarkAsPaidMessage);
        etAmount = findViewById(R.id.etMarkAsPaidAmount);
        etTip = findViewById(R.id.etMarkAsPaidTip);
        etCashReceived = findViewById(R.id.etMarkAsPaidCashReceived);
        tvChange = findViewById(R.id.tvMarkAsPaidChange);
        llAddFields = findViewById(R.id.llMarkAsPaidAddFields);
        llCouponAddFields = findViewById(R.id.llMarkAsPaidCouponAddFields);
        btCouponPhoto = findViewById(R.id.btMarkAsPaidCouponPhoto);
        rgFullPayment = findViewById(R.id.rgMarkAsPaidFullPayment);
        lvCoupons = findViewById(R.id.lvMarkAsPaidCoupons);

        etAmount.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(amount));
        if (payment.getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT) {
            rgFullPayment.setVisibility(View.VISIBLE);
            rgFullPayment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    updateAmount();
                }
            });
        }
        if (payment.getListCoupons() != null && payment.getListCoupons().size() > 0) {
            if (payment.getListCouponsPartners().isEmpty()) {
                payment.generatePartnersList();
            }
            lvCoupons.setVisibility(View.VISIBLE);
            showPartners();
        }
        updateAmount();

        for (ModelCarField field : payment.getAddFields()) {
            addFieldInputs.add(addFieldInput(llAddFields, field));
        }

        boolean card = payment.isSwipeEnable();
        findViewById(R.id.llMarkAsPaidTip).setVisibility(payment.getTipEnabled() == 1 && !card ? View.VISIBLE : View.GONE);
        if (payment.getCashEnabled() == 1 && !card) {
            findViewById(R.id.llMarkAsPaidCash).setVisibility(View.VISIBLE);
            TextWatcher changeWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateChange();
                }
            };
            etCashReceived.addTextChangedListener(changeWatcher);
            etAmount.addTextChangedListener(changeWatcher);
            etTip.addTextChangedListener(changeWatcher);
        }

        Button btDone = findViewById(R.id.btMarkAsPaidDone);
        Button btDoneRequest = findViewById(R.id.btMarkAsPaidDoneRequest);
        if (card) {
            // A card is charged by swiping it (CardSwiperCallback) or keying it in; there is no
            // plain "done".
            findViewById(R.id.llMarkAsPaidCard).setVisibility(View.VISIBLE);
            findViewById(R.id.btMarkAsPaidManualCard).setVisibility(CompanyData.isEnableManualCC() ? View.VISIBLE : View.GONE);
            findViewById(R.id.btMarkAsPaidManualCard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ModelPaymentParameter parameter = buildParameter();
                    if (parameter != null) {
                        startActivityForResult(new CardPaymentActivity.CardPaymentIntent(MarkAsPaidActivity.this, payment, employeePin(),
                                        parameter, carData, payment.getConvenienceFee(parameter.getAmount()), canRequestCar(), isPreAuth(), checkout == -1),
                                RequestCodes.SWIPE_TRANSACTION_END);
                    }
                }
            });
            btDone.setVisibility(View.GONE);
            connectToSwiper();
        } else {
            btDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pay(false);
                }
            });
            if (canRequestCar() && CompanyData.getMarkAsPaidAction() == MarkAsPaidAction.REQUEST_CAR) {
                btDoneRequest.setVisibility(View.VISIBLE);
                btDoneRequest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pay(true);
                    }
                });
            }
        }

        btCouponPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MarkAsPaidActivity.this, ValetCouponCameraActivity.class),
                        RequestCodes.VALET_COUPON_CAMERA_REQUEST_CODE);
            }
        });
        findViewById(R.id.btMarkAsPaidCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (payment != null && payment.isSwipeEnable()) {
            CardSwiper.setCallback(null);
        }
        showing = false;
        super.onDestroy();
    }

    /**
     * Requesting the car together with the payment only makes sense for a parked car that is not
     * being checked in or out.
     */
    private boolean canRequestCar() {
        return checkout == 0 && !checkoutPayment;
    }

    private boolean isPreAuth() {
        return isHotel && payment.isAllowPreAuthTransactions();
    }

    private String employeePin() {
        return employee != null ? employee.pin : pin;
    }

    // ////////////////////////////////////////////////////////////////
    // Amount
    // ////////////////////////////////////////////////////////////////

    /**
     * The part of the bill a full payment covers: the payment's own type, the one chosen for a
     * PROMPT payment, or null for an open amount.
     */
    private ModelPayment.FullPaymentType fullPaymentType() {
        if (payment.getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT) {
            int checked = rgFullPayment.getCheckedRadioButtonId();
            if (checked == R.id.rbMarkAsPaidFullParking) return ModelPayment.FullPaymentType.ONLY_PARKING;
            if (checked == R.id.rbMarkAsPaidFullServices) return ModelPayment.FullPaymentType.ONLY_ADD_SERVICES;
            if (checked == R.id.rbMarkAsPaidFullAll) return ModelPayment.FullPaymentType.ALL;
            return null;
        }
        return payment.getPaidInFull() == 1 ? payment.getFullPaymentType() : null;
    }

    private int amountFor(ModelPayment.FullPaymentType type) {
        switch (type) {
            case ONLY_PARKING:
                return carData.getCheckoutAmountParkingLeft() >= 0 ? carData.getCheckoutAmountParkingLeft() : carData.getAmountLeftParking();
            case ONLY_ADD_SERVICES:
                return carData.getCheckoutAmountServicesLeft() >= 0 ? carData.getCheckoutAmountServicesLeft() : carData.getAmountLeftServices();
            default:
                return amount;
        }
    }

    /**
     * A coupon paid in full covers its part of the bill (or its one service); any other coupon is
     * worth its discount value.
     */
    private int couponAmount(ModelCoupon coupon) {
        if (coupon.isPaidInFull() == 0 || coupon.getDictPaymentAmountDiff() == null) {
            return coupon.getDiscountValue();
        }
        if (coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES && coupon.getAddServiceId() != 0) {
            ModelAdditionalService service = ModelAdditionalService.Companion.getById(carData.getAdditionalServices(), coupon.getAddServiceId());
            if (service != null && service.getPrice() > 0 && service.getStatus() > 0) {
                return service.getPrice();
            }
        }
        return amountFor(coupon.getDictPaymentAmountDiff());
    }

    /**
     * A coupon or a full payment fixes the amount; otherwise it is typed (prefilled with what is
     * left).
     */
    private void updateAmount() {
        ModelPayment.FullPaymentType type = fullPaymentType();
        if (selectedCoupon != null) {
            etAmount.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(couponAmount(selectedCoupon)));
            etAmount.setEnabled(false);
        } else if (type != null) {
            etAmount.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(amountFor(type)));
            etAmount.setEnabled(false);
        } else {
            etAmount.setEnabled(payment.getListCoupons() == null || payment.getListCoupons().isEmpty());
        }
        btCouponPhoto.setVisibility(selectedCoupon != null && selectedCoupon.isPhotoRequired() ? View.VISIBLE : View.GONE);
    }

    private void updateChange() {
        int received = PriceUtils.INSTANCE.priceFromInputViewNoCurrency(etCashReceived.getText().toString());
        int charged = Math.max(0, PriceUtils.INSTANCE.priceFromInputViewNoCurrency(etAmount.getText().toString()))
                + Math.max(0, PriceUtils.INSTANCE.priceFromInputViewNoCurrency(etTip.getText().toString()));
        tvChange.setText(received > charged ? getString(R.string.mark_as_paid_change, PriceUtils.INSTANCE.priceToDisplay(received - charged)) : "");
    }

    // ////////////////////////////////////////////////////////////////
    // Coupons (CouponAdapter: partners first, then the coupons of one partner)
    // ////////////////////////////////////////////////////////////////

    private void showPartners() {
        couponAdapter = new CouponAdapter(this, payment.getListCouponsPartners(), this);
        couponAdapter.validateCoupons(carData, null);
        couponAdapter.setSelectedCoupon(selectedCoupon);
        lvCoupons.setAdapter(couponAdapter);
    }

    @Override
    public void onSelectCouponPartnerCallback(ModelCouponPartner partner) {
        // A partner with a single coupon (after the "back" entry) is that coupon.
        if (partner.getCoupons().size() == 2) {
            onSelectCouponCallback(partner.getCoupons().get(1));
            return;
        }
        couponAdapter = new CouponAdapter(this, partner.getCoupons(), this, carData, null);
        couponAdapter.setSelectedCoupon(selectedCoupon);
        lvCoupons.setAdapter(couponAdapter);
    }

    @Override
    public void onSelectCouponCallback(ModelCoupon coupon) {
        if (coupon.getId() == -1L) {
            showPartners();
            return;
        }
        if (!coupon.isEnabled()) {
            return;
        }
        selectedCoupon = coupon;
        couponPhoto = null;
        couponAdapter.setSelectedCoupon(coupon);
        couponAdapter.notifyDataSetChanged();
        llCouponAddFields.removeAllViews();
        couponAddFieldInputs.clear();
        for (ModelCarField field : coupon.getAddFields()) {
            couponAddFieldInputs.add(addFieldInput(llCouponAddFields, field));
        }
        updateAmount();
    }

    // ////////////////////////////////////////////////////////////////
    // Additional fields
    // ////////////////////////////////////////////////////////////////

    private EditText addFieldInput(LinearLayout parent, ModelCarField field) {
        EditText input = new EditText(this);
        input.setHint(field.getFieldName());
        input.setTag(field);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        parent.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return input;
    }

    /**
     * The values in field order, or null (with the message shown) when a required one is empty.
     */
    private ArrayList<String> fieldValues(ArrayList<EditText> inputs) {
        ArrayList<String> values = new ArrayList<>();
        for (EditText input : inputs) {
            ModelCarField field = (ModelCarField) input.getTag();
            String value = input.getText().toString().trim();
            if (field.isRequired() && value.isEmpty()) {
                tvMessage.setText(getString(R.string.provide_value, field.getFieldName()));
                return null;
            }
            values.add(value);
        }
        return values;
    }

    // ////////////////////////////////////////////////////////////////
    // Payment
    // ////////////////////////////////////////////////////////////////

    /**
     * The payment as entered, or null (with the reason shown) when something is missing.
     */
    private ModelPaymentParameter buildParameter() {
        tvMessage.setText("");
        if (payment.getListCoupons() != null && !payment.getListCoupons().isEmpty() && selectedCoupon == null) {
            tvMessage.setText(R.string.mark_as_paid_select_coupon);
            return null;
        }
        if (payment.getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && fullPaymentType() == null) {
            tvMessage.setText(R.string.mark_as_paid_select_part);
            return null;
        }
        if (selectedCoupon != null && selectedCoupon.isPhotoRequired() && couponPhoto == null) {
            tvMessage.setText(R.string.mark_as_paid_photo_required);
            return null;
        }
        int charged = PriceUtils.INSTANCE.priceFromInputViewNoCurrency(etAmount.getText().toString());
        if (charged < 0) {
            tvMessage.setText(getString(R.string.provide_value, getString(R.string.mark_as_paid_amount)));
            return null;
        }
        ArrayList<String> addFields = fieldValues(addFieldInputs);
        ArrayList<String> couponAddFields = fieldValues(couponAddFieldInputs);
        if (addFields == null || couponAddFields == null) {
            return null;
        }

        ModelPaymentParameter parameter = new ModelPaymentParameter();
        parameter.setPaymentType(payment.getPaymentType());
        parameter.setPaymentDefId(payment.getId());
        parameter.setPaymentDefinition(payment);
        parameter.paymentTypeName = payment.getName();
        parameter.setEmpPin(employeePin());
        if (checkout != -1) {
            parameter.setCarId(carData.getIdAsInt());
        }
        parameter.setRealChargedAmount(charged);
        parameter.setTip(Math.max(0, PriceUtils.INSTANCE.priceFromInputViewNoCurrency(etTip.getText().toString())));
        ModelPayment.FullPaymentType type = selectedCoupon != null ? null : fullPaymentType();
        parameter.setFullPayment(type != null || (selectedCoupon != null && selectedCoupon.isPaidInFull() == 1) ? 1 : 0);
        if (payment.getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT) {
            parameter.setPaymentAmountDiff(type);
        }
        if (selectedCoupon != null) {
            parameter.setCouponId(selectedCoupon.getId());
            parameter.setCoupon(selectedCoupon);
            parameter.setCouponAddFields(couponAddFields);
        }
        parameter.setAddFields(addFields);
        parameter.setPaymentPhoto(couponPhoto);
        parameter.setTempPreviousPricingId(pricingId);
        parameter.timestampUTC = DateUtils.getCurrentServerTimeMillis();
        parameter.timestamp = DateUtils.toLocationTimeMillis(parameter.timestampUTC);
        return parameter;
    }

    private void pay(boolean requestCar) {
        ModelPaymentParameter parameter = buildParameter();
        if (parameter == null) {
            return;
        }
        this.requestCar = requestCar;
        if (checkout == -1 || (checkoutPayment && checkout == 0)) {
            finishWithPayment(parameter, false);
        } else if (checkoutPayment) {
            parameter.setCheckoutPayment(true);
            parameter.saveOfflineCheckout(this);
            carData.getPaymentList().add(parameter);
            carData.setCheckoutAmountLeft(carData.getCheckoutAmountLeft() - parameter.getAmount());
            CarDataUpdateReceiver.sendCarDataUpdatedBroadcast(this, carData.getId());
            finishWithPayment(parameter, false);
        } else {
            // The car's transaction keeps the payment's guid as androidGuid, by which the callers
            // tell it from the returned payment.
            parameter.saveOffline(this);
            finishWithPayment(parameter, false);
        }
    }

    private void finishWithPayment(ModelPaymentParameter parameter, boolean swiped) {
        Intent result = new Intent();
        result.putExtra("KEY_INTENT_EXTRA_PAYMENT_PARAMETER", parameter);
        if (swiped) {
            result.putExtra("SWIPE", true);
        }
        if (requestCar) {
            result.putExtra("ASSIGN_RUNNER_KEY", true);
            result.putExtra("ASSIGN_RUNNER_CAR_ID_KEY", carData.getId());
            result.putExtra("print", print);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == RequestCodes.VALET_COUPON_CAMERA_REQUEST_CODE) {
            couponPhoto = new ModelOfflinePhoto();
            couponPhoto.setFilePath(data.getStringExtra("RESULT_INTENT_FILEPATH"));
            couponPhoto.setCreationDate(new Date(DateUtils.getCurrentServerTimeMillis()));
            couponPhoto.setPhotoType(ModelOfflinePhoto.PHOTO_TYPE_PAYMENT);
            couponPhoto.setCarId(carData.getId());
            btCouponPhoto.setText(R.string.mark_as_paid_photo_taken);
        } else if (requestCode == RequestCodes.SWIPE_TRANSACTION_END) {
            // The card screens answer OK without "parameter" when the charge failed or was
            // cancelled; the cashier can swipe again.
            ModelPaymentParameter parameter = data.getParcelableExtra("parameter");
            if (parameter == null) {
                return;
            }
            if (checkoutPayment && checkout > 0) {
                carData.addToPaymentList(parameter);
            }
            requestCar = data.getBooleanExtra("request", false);
            print = data.getBooleanExtra("print", false);
            finishWithPayment(parameter, true);
        }
    }

    // ////////////////////////////////////////////////////////////////
    // Card swiper
    // ////////////////////////////////////////////////////////////////

    private void connectToSwiper() {
        String swiperType = SharedPreferencesUtils.readSwiperTypeEnabled(this);
        if (!CompanyData.isSwiperNeeded() || swiperType == null) {
            return;
        }
        if (!CardSwiper.isInitiated()) {
            CardSwiper.init(CardSwiperType.getTypeByTypeName(swiperType), this,
                    Boolean.TRUE.equals(CompanyData.getCashierAvailable()) || CompanyData.isAreaKeyControlled());
        }
        CardSwiper.setCallback(this);
        if (!CardSwiper.isConnected() && !CardSwiper.isConnecting()) {
            CardSwiper.connect();
        }
    }

    @Override
    public void onSwiperConnected() {
    }

    @Override
    public void onSwiperDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvMessage.setText(R.string.markaspaid_connecting);
            }
        });
    }

    @Override
    public void onReadyToSwipe() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvMessage.setText("");
            }
        });
    }

    /**
     * A swiped card goes to CustomerTipActivity, which takes the tip and signature and charges it.
     */
    @Override
    public void onReceivedData(final Object dataReceived) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ModelPaymentParameter parameter = buildParameter();
                if (parameter == null) {
                    return;
                }
                byte[] cardBytes = dataReceived instanceof byte[] ? (byte[]) dataReceived : null;
                CreditCardTrackDataModel trackData = dataReceived instanceof CreditCardTrackDataModel ? (CreditCardTrackDataModel) dataReceived : null;
                startActivityForResult(new CustomerTipActivity.CustomerTipIntent(MarkAsPaidActivity.this, payment, employeePin(), parameter,
                                cardBytes, carData.getAdditionalServices(), carData, null, canRequestCar(), isPreAuth(), checkout == -1, trackData),
                        RequestCodes.SWIPE_TRANSACTION_END);
            }
        });
    }

    @Override
    public void onFailedSwipe() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvMessage.setText(R.string.mark_as_paid_swipe_again);
            }
        });
    }
}

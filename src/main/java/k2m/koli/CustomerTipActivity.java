package k2m.koli;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.idtech.bluetooth.IDTechUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import k2m.koli.components.NoSelectionEditText;
import k2m.koli.dialog.CheckoutDamageDialogFragment;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.PaymentTermsDialogFragment;
import k2m.koli.dialog.ZipCodeDialogFragment;
import k2m.koli.model.CreditCardModel;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.task.MakeAuthorizeSwipeTransaction;
import k2m.koli.task.MakeCreditCardTransaction;
import k2m.koli.task.MakeCreditCardTransactionPreAuth;
import k2m.koli.task.MarkedCarAsPaidWithPayment;
import k2m.koli.task.putcarphoto.PutCarPaymentFileSignature;
import k2m.koli.utils.Config;
import k2m.koli.utils.MarkAsPaidAction;
import k2m.koli.utils.PauseHandler;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.Utils;
import k2m.koli.utils.cardswiper.CreditCardTrackDataModel;

/**
 * Implements the zip-code dialog callback, so onGetZipCodeSuccess is where a confirmed payment
 * actually starts; onResume re-registers this activity with a dialog that survived recreation.
 */
public class CustomerTipActivity extends MainFragmentActivity implements ZipCodeDialogFragment.ZipCodeDialogCallback {

    /* ---- constants ---- */
    public static final String TAG = CustomerTipActivity.class.getSimpleName();

    /**
     * Keys for onSaveInstanceState. Several share their string values with the extra keys in
     * CustomerTipIntent, but the two sets live in different bundles.
     */
    private static final String KEY_SIGNED = "KEY_SIGNED";
    private static final String KEY_MODEL_PAYMENT = "KEY_SIS_MODEL_PAYMENT";
    private static final String KEY_PIN = "KEY_PIN";
    private static final String KEY_MODEL_PAYMENT_PARAMETER = "KEY_MODEL_PAYMENT_PARAMETER";
    private static final String KEY_CARD_BYTES = "KEY_CARD_BYTES";
    private static final String KEY_TIP = "KEY_TIP";
    private static final String KEY_DONT_CHANGE_TIP = "KEY_DONT_CHANGE_TIP";
    private static final String KEY_ADDITIONAL_SERVICES = "KEY_ADDITIONAL_SERVICES";
    private static final String KEY_CREDIT_CARD_MODEL = "KEY_CREDIT_CARD_MODEL";
    private static final String KEY_ZIP_CODE = "KEY_ZIP_CODE";
    private static final String KEY_FROM_MARK_AS_PAID = "KEY_FROM_MARK_AS_PAID";
    private static final String KEY_EMAIL = "KEY_EMAIL";
    private static final String KEY_SIGNATURE = "KEY_SIGNATURE";
    private static final String KEY_SIGNATURE_FILE_PATH = "KEY_SIGNATURE_FILE_PATH";
    private static final String KEY_LAST_CARD_REQUEST_ERROR = "KEY_LAST_CARD_REQUEST_ERROR";
    private static final String KEY_LAST_SIGNATURE_REQUEST_ERROR = "KEY_LAST_SIGNATURE_REQUEST_ERROR";
    private static final String KEY_IS_PRE_AUTH = "KEY_IS_PRE_AUTH";
    private static final String KEY_DONT_SHOW_TIP = "KEY_DONT_SHOW_TIP";

    /**
     * Pixel size of the signature image written to disk and uploaded; the pad's bitmap is scaled
     * to exactly 570 by 300 whatever size the pad was drawn at.
     */
    public static final int SIGNATURE_HEIGHT = 300;
    public static final int SIGNATURE_WIDTH = 570;
    /**
     * 570 / 300 = 1.9. calculateSignatureViewSize divides the pad width by this to keep the
     * on-screen pad in the same shape as the uploaded image.
     */
    public static final double SIGNATURE_RATIO = (double)SIGNATURE_WIDTH/(double)SIGNATURE_HEIGHT;

    /* ---- production members ---- */
    public static PauseHandler pauseHandler;

    /**
     * Static, so it is set when a CustomerTipIntent is built, not when the activity starts, and it
     * is not written to the saved-state bundle; after recreation it holds whatever value the
     * process still has.
     */
    public static CarData carData;
    /**
     * False on a fresh start; a restored instance always reads true, so setSuggestedButtons shows
     * the default suggestion without overwriting the tip the user had restored.
     */
    private boolean dontChangeTip = false;

    /**
     * Set by the pad's onSigned callback and cleared by the clear button; the done button refuses
     * to proceed while this is false unless signatures are disabled.
     */
    private boolean signed = false;

    /**
     * Tallies for one payment attempt: requestCount counts the charge and upload callbacks that
     * have reported, successCount those that succeeded. A result dialog appears when requestCount
     * reaches 2, or after the charge alone when signatures are disabled.
     */
    private int successCount = 0;
    private int requestCount = 0;

    /**
     * -1 means no error recorded in the current attempt. The signature callbacks read
     * lastCardRequestError to show the blacklisted message even when the charge finished first.
     */
    private int lastCardRequestError = -1;
    private int lastSignatureRequestError = -1;

    private boolean isPreAuth = false;
    /**
     * Filled from the intent's pay-before-check-in flag; when true the whole tip section is hidden
     * and tip stays 0.
     */
    private boolean dontShowTip;


    /* ---- declarations ---- */
    private ModelPayment payment;
    private String pin;
    private ModelPaymentParameter paymentParameter;
    /**
     * Raw swiped card data. Arrays longer than five bytes count as a swipe in the done handler and
     * in the retry path; the swipe and pre-auth tasks get them as a space-free hex string.
     */
    private byte[] cardBytes;
    /**
     * Tip in the same integer units as paymentParameter.getAmount(); it is added to the amount and
     * passed to payment.getConvenienceFee.
     */
    private int tip;
    private ArrayList<ModelAdditionalService> additionalServices;
    private CreditCardModel cardModel;
    /**
     * Filled by the zip-code dialog, or null when settings require neither value; cvvCode is not
     * written to the saved-state bundle.
     */
    private String zipCode, cvvCode;
    private boolean fromMarkAsPaid;
    private String email;
    /**
     * Path of the scaled signature image written by onGetZipCodeSuccess; each transaction method
     * uploads this file, so it must be set before any of them runs with signatures enabled.
     */
    private String signatureFilePath;
    /**
     * Fee charged on amount plus tip, or 0 when the customer does not pay it; copied into
     * paymentParameter when done is pressed and passed to the swipe and card tasks.
     */
    private int convenienceFee;

    private CreditCardTrackDataModel creditCardTrackDataModel;

    /* ---- views ---- */

    private SignaturePad signaturePad;
    private RelativeLayout llTip;
    private LinearLayout llToPay;
    private EditText nsetEmail;
    private Button btDone;
    private LinearLayout llKeyboardHolder;
    private TextView tvTotal;
    private NoSelectionEditText nsetTip;
    private TextView tvConvenienceFee;

    /**
     * Whichever field last gained focus; the on-screen number and clear keys act only while this
     * is the tip field.
     */
    private EditText activeEditText;

    private LinearLayout llSuggestedTipsButtons;

    /**
     * Kept in fields so the dialog callbacks can remove the same instance from the fragment
     * manager before finishing.
     */
    private CustomDialogFragment dialogTransactionFailed;
    private CustomDialogFragment dialogTransactionSucceeded;
    private Button btPaymentTerms;

    // callback for alert

    private CustomDialogFragment.CustomDialogFragmentCallback dialogPrintCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {
        // The receipt prompt's yes button adds the "print" extra so the caller knows to print;
        // every other button returns the same intent without it.
        @Override
        public void onYesClicked() {
            getIntent().putExtra("print", true);
            setResult(RESULT_OK, getIntent());
            finish();
        }

        @Override
        public void onNoClicked() {
            setResult(RESULT_OK, getIntent());
            finish();
        }

        @Override
        public void onClose() {
            setResult(RESULT_OK, getIntent());
            finish();
        }

        @Override
        public void on3rdClicked() {
            setResult(RESULT_OK, getIntent());
            finish();
        }
    };

    /**
     * Used by the success dialog variants that do not offer printing directly; every button path
     * saves the email to the car, removes the dialog and puts the payment parameter in the result.
     */
    private final CustomDialogFragment.CustomDialogFragmentCallback dialogTransactionSucceededCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
            updateCarEmail();
            try {
                // Removal failures are swallowed so a fragment-state exception cannot stop the
                // activity from returning its result.
                getSupportFragmentManager().popBackStack();
                getSupportFragmentManager().beginTransaction().remove(dialogTransactionSucceeded).commitAllowingStateLoss();
            } catch (Exception e) {
            }
            getIntent().putExtra("parameter", paymentParameter);
            // Only the yes button adds "request", and only when the screen was opened from
            // mark-as-paid; the no and close paths leave it out.
            if (fromMarkAsPaid) {
                getIntent().putExtra("request", true);
            }
            // With a printer attached and receipts enabled, the activity stays open and asks
            // whether to print; dialogPrintCallback then finishes it.
            if (Utils.isPrinterPresent(CustomerTipActivity.this) && payment.isReceipt() == 1) {
                new CustomDialogFragment(3, getString(R.string.print), getString(R.string.print_payment_receipt), getString(R.string.print), getString(R.string.no), dialogPrintCallback, 0).show(getSupportFragmentManager(), "CustomDialogFragment");
                return;
            }
            setResult(RESULT_OK, getIntent());
            finish();
        }

        // Same as onYesClicked except that the "request" extra is never added.
        @Override
        public void onNoClicked() {
            updateCarEmail();
            try {
                getSupportFragmentManager().popBackStack();
                getSupportFragmentManager().beginTransaction().remove(dialogTransactionSucceeded).commitAllowingStateLoss();
            } catch (Exception e) {
            }
            getIntent().putExtra("parameter", paymentParameter);
            if (Utils.isPrinterPresent(CustomerTipActivity.this) && payment.isReceipt() == 1) {
                new CustomDialogFragment(3, getString(R.string.print), getString(R.string.print_payment_receipt), getString(R.string.print), getString(R.string.no), dialogPrintCallback, 0).show(getSupportFragmentManager(), "CustomDialogFragment");
                return;
            }
            setResult(RESULT_OK, getIntent());
            finish();
        }

        @Override
        public void onClose() {
            updateCarEmail();
            try {
                getSupportFragmentManager().popBackStack();
                getSupportFragmentManager().beginTransaction().remove(dialogTransactionSucceeded).commitAllowingStateLoss();
            } catch (Exception e) {
            }
            getIntent().putExtra("parameter", paymentParameter);
            if (Utils.isPrinterPresent(CustomerTipActivity.this) && payment.isReceipt() == 1) {
                new CustomDialogFragment(3, getString(R.string.print), getString(R.string.print_payment_receipt), getString(R.string.print), getString(R.string.no), dialogPrintCallback, 0).show(getSupportFragmentManager(), "CustomDialogFragment");
                return;
            }
            setResult(RESULT_OK, getIntent());
            finish();
        }

        @Override
        public void on3rdClicked() {
        }
    };

    /**
     * Used by the success dialog whose first button prints; yes adds both the payment parameter
     * and "print", the other buttons add only the parameter.
     */
    private final CustomDialogFragment.CustomDialogFragmentCallback dialogTransactionSucceededWithPrintCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
            updateCarEmail();
            try {
                getSupportFragmentManager().popBackStack();
                getSupportFragmentManager().beginTransaction().remove(dialogTransactionSucceeded).commitAllowingStateLoss();
            } catch (Exception e) {
            }
            getIntent().putExtra("parameter", paymentParameter);
            getIntent().putExtra("print", true);
            setResult(RESULT_OK, getIntent());
            finish();
        }

        @Override
        public void onNoClicked() {
            updateCarEmail();
            try {
                getSupportFragmentManager().popBackStack();
                getSupportFragmentManager().beginTransaction().remove(dialogTransactionSucceeded).commitAllowingStateLoss();
            } catch (Exception e) {
            }
            getIntent().putExtra("parameter", paymentParameter);
            setResult(RESULT_OK, getIntent());
            finish();
        }

        @Override
        public void onClose() {
            updateCarEmail();
            try {
                getSupportFragmentManager().popBackStack();
                getSupportFragmentManager().beginTransaction().remove(dialogTransactionSucceeded).commitAllowingStateLoss();
            } catch (Exception e) {
            }
            getIntent().putExtra("parameter", paymentParameter);
            setResult(RESULT_OK, getIntent());
            finish();
        }

        @Override
        public void on3rdClicked() {
        }
    };

    /**
     * Failure dialog handler: retry re-runs the matching transaction method, which resets its own
     * counters; no and close finish without any extras.
     */
    private final CustomDialogFragment.CustomDialogFragmentCallback dialogTransactionFailedCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
            // An upload that went through deleted the signature file; the retry sends the pad's signature again.
            if (!payment.isSignatureDisabled() && !new File(signatureFilePath).exists()) signatureFilePath = Utils.storeImage(Bitmap.createScaledBitmap(signaturePad.getSignatureBitmap(), SIGNATURE_WIDTH, SIGNATURE_HEIGHT, false), getApplicationContext()).getPath();
            // retry with the same payment source
            if (isPreAuth) {
                // Pre-auth is checked first, so a pre-auth started with swiped bytes retries as a
                // pre-auth; a swipe retry needs more than five card bytes; otherwise a typed card
                // is retried, and if none of these holds nothing is started.
                doPreAuthTransaction();
            } else if (paymentParameter != null && cardBytes != null && cardBytes.length > 5) {
                doSwipeTransaction();
            } else if (cardModel != null) {
                doCardTransaction();
            }
        }

        @Override
        public void onNoClicked() {
            // Cancelling after a failure still reports RESULT_OK, but without the payment
            // parameter, so the caller can tell it apart from a success by the missing extras.
            try {
                getSupportFragmentManager().popBackStack();
                getSupportFragmentManager().beginTransaction().remove(dialogTransactionFailed).commit();
            } catch (Exception e) {
            }
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onClose() {
            try {
                getSupportFragmentManager().popBackStack();
                getSupportFragmentManager().beginTransaction().remove(dialogTransactionFailed).commit();
            } catch (Exception e) {
            }
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void on3rdClicked() {
        }
    };

    /* ---- callbacks ---- */

    public boolean checkIfPhoneIsAmerican() {
        // Treats a phone number as a US number unless it has a dot-separated prefix other than "1"
        // or "+1"; a missing number, an empty one or the word PAPER in any case also count as US.
        String numberToUse = carData.getCellPhoneNo();
        if ((numberToUse == null) || (numberToUse.length() == 0)) {
            return true;
        } else
        if (numberToUse != null && numberToUse.equalsIgnoreCase("PAPER")) {
            return true;
        } else {
            // The dot is escaped because split takes a regular expression; a string made only of
            // dots splits into zero parts and returns true.
            String[] dotSeparatedPhone = numberToUse.split("\\.");
            if (dotSeparatedPhone.length == 0) {
                return true;
            } else
            if (dotSeparatedPhone.length == 1) {
                return true;
            } else {
                // Only the part before the first dot is compared: "1.234" and "+1.234" give true,
                // "44.234" gives false, and "234" with no dot gives true through the single-part
                // branch.
                return (dotSeparatedPhone[0].equals("+1")) || (dotSeparatedPhone[0].equals("1"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the dialog theme applies to the window being
        // created.
        setTheme(Config.getThemeDialog());
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, which Android requires
        // for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.customer_tip);

        // The handler is static and shared by every instance; setActivity points it at this
        // instance so posted dialog messages reach the live activity after recreation.
        if (pauseHandler == null) {
            pauseHandler = new PauseHandler();
        }
        pauseHandler.setActivity(this);

        // Phones are locked to portrait except on API level 26, where the orientation request is
        // skipped.
        if (MainScreenActivity.smartphone && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        TextView tvHeader = (TextView)findViewById(R.id.header);
        Utils.textViewGradient(tvHeader);

        btPaymentTerms = (Button)findViewById(R.id.btPaymentTerms);
        // Html.fromHtml turns the string resource's markup into styled text; tapping the button
        // opens the payment terms dialog.
        btPaymentTerms.setText(Html.fromHtml(getString(R.string.payment_terms_link)));
        btPaymentTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentTermsDialogFragment paymentTermsDialogFragment = new PaymentTermsDialogFragment();
                paymentTermsDialogFragment.show(getSupportFragmentManager(), PaymentTermsDialogFragment.TAG);
            }
        });
        // The button background follows the dark or light theme so it matches the dialog behind
        // it.
        if (Config.getTheme() == R.style.Theme_Dark) {
            btPaymentTerms.setBackgroundColor(Color.parseColor("#2b2b2b"));
        } else {
            btPaymentTerms.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        signaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        // Only onSigned changes state; start and clear events are just logged, so clearing through
        // the pad itself does not reset signed, while the clear button below does.
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
                Log.v(TAG, "onStartSigning");
            }

            @Override
            public void onSigned() {
                signed = true;
                Log.v(TAG, "onSigned");
            }

            @Override
            public void onClear() {
                Log.v(TAG, "onClear");
            }
        });

        // The clear button is looked up with a null check because the layout in use may not
        // contain it.
        Button clearSignaturePad = (Button) findViewById(R.id.btClear);
        if (clearSignaturePad != null) {
            clearSignaturePad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signaturePad.clear();
                    signed = false;
                }
            });
        }

        Button clearTip = (Button) findViewById(R.id.btClearTip);
        if (clearTip != null) {
            clearTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The watcher is detached while the text is reset, otherwise it would treat
                    // the change as a keystroke and rewrite the value.
                    nsetTip.removeTextChangedListener(tipTextWatcher);
                    nsetTip.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(0));
                    tip = 0;
                    // The fee is recomputed on the amount alone since the tip is now 0, and the
                    // total and fee views are refreshed from it.
                    convenienceFee = payment.getConvenienceFee(paymentParameter.getAmount() + tip);
                    tvTotal.setText(PriceUtils.INSTANCE.priceToDisplay(paymentParameter.getAmount() + convenienceFee + tip));
                    tvConvenienceFee.setText(PriceUtils.INSTANCE.priceToDisplay(convenienceFee));
                    nsetTip.addTextChangedListener(tipTextWatcher);
                }
            });
        }

        nsetEmail = (EditText) findViewById(R.id.etEmail);
        nsetEmail.setClickable(true);
        nsetEmail.setFocusableInTouchMode(true);
        // When the field shows a masked address (it contains '*'), a touch clears both the text
        // and the stored email so the customer types a fresh one rather than editing the
        // asterisks.
        nsetEmail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (nsetEmail.getText().toString().contains("*")) {
                        nsetEmail.setText("");
                        email = "";
                    }

                }
                // Returning false lets the EditText handle the touch normally, so focus and the
                // cursor still move into it.
                return false;
            }
        });

        // A null bundle means a fresh start and everything comes from the intent; otherwise the
        // activity is being recreated and the values saved in onSaveInstanceState are used
        // instead.
        if (savedInstanceState == null) {

            Intent extractedIntent = getIntent();
            payment = CustomerTipIntent.getModelPayment(extractedIntent);
            pin = CustomerTipIntent.getPin(extractedIntent);
            paymentParameter = CustomerTipIntent.getModelPaymentParameter(extractedIntent);
            cardBytes = CustomerTipIntent.getCardBytes(extractedIntent);
            // The tip starts at 0 here; setSuggestedButtons may later replace it with the default
            // suggested tip.
            tip = 0;
            additionalServices = CustomerTipIntent.getAdditionalServices(extractedIntent);
            cardModel = CustomerTipIntent.getCreditCardModel(extractedIntent);
            zipCode = CustomerTipIntent.getZipCode(extractedIntent);
            fromMarkAsPaid = CustomerTipIntent.getFromMarkAsPaid(extractedIntent);
            // A known email is shown masked (see setEmailAddress) while the real address stays in
            // the email field for later use by updateCarEmail.
            if (carData != null && carData.getEmail() != null) {
                email = carData.getEmail();
                setEmailAddress(email, true);
            }
            isPreAuth = CustomerTipIntent.isPreAuth(extractedIntent);
            dontShowTip = CustomerTipIntent.isPayBeforeCheckIn(extractedIntent);
            creditCardTrackDataModel = CustomerTipIntent.getCreditCardTrackData(extractedIntent);

        } else {
            // Restores the signature flag, card data, counters of the last errors and the tip as
            // it was typed; dontChangeTip is restored as true.
            signed = savedInstanceState.getBoolean(KEY_SIGNED);
            payment = savedInstanceState.getParcelable(KEY_MODEL_PAYMENT);
            pin = savedInstanceState.getString(KEY_PIN);
            paymentParameter = savedInstanceState.getParcelable(KEY_MODEL_PAYMENT_PARAMETER);
            cardBytes = savedInstanceState.getByteArray(KEY_CARD_BYTES);
            tip = savedInstanceState.getInt(KEY_TIP);
            dontChangeTip = savedInstanceState.getBoolean(KEY_DONT_CHANGE_TIP);
            additionalServices = (ArrayList<ModelAdditionalService>) savedInstanceState.getSerializable(KEY_ADDITIONAL_SERVICES);
            cardModel = savedInstanceState.getParcelable(KEY_CREDIT_CARD_MODEL);
            zipCode = savedInstanceState.getString(KEY_ZIP_CODE);
            fromMarkAsPaid = savedInstanceState.getBoolean(KEY_FROM_MARK_AS_PAID);
            email = savedInstanceState.getString(KEY_EMAIL);
            // The signature drawing is restored only when signatures are enabled, matching the
            // condition under which it was saved.
            if (!payment.isSignatureDisabled()) {
                signaturePad.setSignatureBitmap((Bitmap) savedInstanceState.getParcelable(KEY_SIGNATURE));
            }
            signatureFilePath = savedInstanceState.getString(KEY_SIGNATURE_FILE_PATH);
            lastCardRequestError = savedInstanceState.getInt(KEY_LAST_CARD_REQUEST_ERROR);
            lastSignatureRequestError = savedInstanceState.getInt(KEY_LAST_SIGNATURE_REQUEST_ERROR);
            isPreAuth = savedInstanceState.getBoolean(KEY_IS_PRE_AUTH);
            dontShowTip = savedInstanceState.getBoolean(KEY_DONT_SHOW_TIP);
            creditCardTrackDataModel = savedInstanceState.getParcelable(CustomerTipIntent.KEY_CREDIT_CARD_TRACK_DATA);

        }

        // Without a signature the pad and its clear button are hidden and the info text switches
        // to a terms-only message, so the done handler's signature check is also skipped.
        if (payment.isSignatureDisabled()) {
            signaturePad.setVisibility(View.GONE);
            clearSignaturePad.setVisibility(View.GONE);
            TextView tvSignature = (TextView) findViewById(R.id.tvInfo);
            tvSignature.setText(getString(R.string.customer_tip_agree_to_terms_no_signature));
        }

        Log.v(TAG, "additionalServices " + (additionalServices == null ? "null" : additionalServices.size()));

        // setViews must run before any fee or total is shown, and the pad is resized only when it
        // is visible.
        setViews();
        if (!payment.isSignatureDisabled()) {
            calculateSignatureViewSize();
        }
    }

    public void calculateSignatureViewSize () {
        // Sizes the signature pad: a 380 by 200 dp minimum, shrunk to the free screen width when
        // that is narrower. Both sizes keep the 1.9 width-to-height ratio of the uploaded image.
        int minWidth = Utils.convertDpToPixel(380,this);
        int minHeight = Utils.convertDpToPixel(200,this);
        int margin = Utils.convertDpToPixel(15,this);
        int dialogPadding = Utils.convertDpToPixel(getResources().getDimension(R.dimen.dialog_padding_left),this);
        // Free width is the screen width minus dialog padding and margin on both sides. For
        // example 600 px free gives a pad of 600 by floor(600 / 1.9) = 315 px.
        if ((Utils.getScreenWidthInPixels(this) - dialogPadding*2 - margin*2) < minWidth) {
                int signaturePadWidth = Utils.getScreenWidthInPixels(this) - dialogPadding*2 - margin*2;
                int signaturePadHeight = (int)Math.floor(signaturePadWidth / SIGNATURE_RATIO);
                Log.v(TAG, "signaturePad calculated width " + signaturePadWidth + "; height " + signaturePadHeight);
                RelativeLayout.LayoutParams sigParams = new RelativeLayout.LayoutParams(signaturePadWidth, signaturePadHeight);
                // The pad is placed below the payment terms block and centered, matching its
                // position in the layout.
                sigParams.addRule(RelativeLayout.BELOW, R.id.rlPaymentTerms);
                sigParams.addRule(RelativeLayout.CENTER_HORIZONTAL,1);
                signaturePad.setLayoutParams(sigParams);
        } else {
            Log.v(TAG, "signaturePad width " + minWidth + "; height " + minHeight);
            RelativeLayout.LayoutParams sigParams = new RelativeLayout.LayoutParams(minWidth, minHeight);
            sigParams.addRule(RelativeLayout.BELOW, R.id.rlPaymentTerms);
            sigParams.addRule(RelativeLayout.CENTER_HORIZONTAL,1);
            signaturePad.setLayoutParams(sigParams);
        }
    }

    @Override
    public void onDestroy() {

        // Hides the soft keyboard before the window goes away so it does not stay on screen over
        // the calling activity.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // find the view and hide
        View rootView = this.getWindow().getDecorView().getRootView();
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (pauseHandler != null) {
            pauseHandler.resume();
        }

        // A zip-code dialog that survived recreation still refers to the old activity; pointing it
        // at this instance makes its result reach onGetZipCodeSuccess here.
        Fragment f = getSupportFragmentManager().findFragmentByTag(ZipCodeDialogFragment.TAG);
        if (f != null) {
            ((ZipCodeDialogFragment) f).updateCallback(this);
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // find the view and hide
        View rootView = this.getWindow().getDecorView().getRootView();
        // The keyboard is hidden on every resume; fields show it again when they gain focus.
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    //region do transaction
    private void doSwipeTransaction() {
        // Resets the tallies and errors so a retry does not count callbacks from an earlier
        // attempt.
        lastSignatureRequestError = -1;
        lastCardRequestError = -1;
        successCount = 0;
        requestCount = 0;

        Utils.showProgressDialog(this, getString(R.string.swipe), getString(R.string.authorizing));

        // The tip is copied into the parameter before the task is built, so the charge includes
        // the value showing now.
        paymentParameter.setTip(tip);
        // The swipe bytes are sent as hex with spaces removed, or null when there are none; email,
        // zip, CVV, car and track data go along too.
        MakeAuthorizeSwipeTransaction task = new MakeAuthorizeSwipeTransaction(convenienceFee, this.paymentParameter, cardBytes != null ? IDTechUtils.byteToHexString(this.cardBytes).replace(" ", "") : null, new MarkedCarAsPaidWithPayment.MarkedCarAsPaidWithPaymentCallback() {
            @Override
            public void onMarkedCarAsPaidWithPaymentPreExecute() {

            }

            @Override
            public void onMarkedCarAsPaidWithPaymentSuccess(String result, long id) {
                successCount++;
                requestCount++;
                // Success needs both the charge and the upload: with signatures enabled, a charge
                // success arriving after an upload success gives 2 and 2 and the success dialog;
                // after an upload failure it gives successCount 1 and requestCount 2 and falls to
                // the failure branch.
                if ((requestCount >= 2 && successCount >= 2) || payment.isSignatureDisabled()) {
                    Utils.hideProgressDialog(CustomerTipActivity.this);
                    // The returned id is kept on the parameter; the check after the task is built
                    // treats a non-zero id as a charge already made on the next attempt.
                    paymentParameter.setId(id);

                    // With a printer, receipts enabled and no mark-as-paid action or the
                    // take-payment one, the dialog offers printing straight away; otherwise the
                    // plain dialog is used, or, from mark-as-paid with another action, one with a
                    // request button.
                    if (Utils.isPrinterPresent(CustomerTipActivity.this) && payment.isReceipt() == 1 && (CompanyData.getMarkAsPaidAction() == null || (CompanyData.getMarkAsPaidAction() != null && CompanyData.getMarkAsPaidAction() == MarkAsPaidAction.TAKE_PAYMENT))) {
                        dialogTransactionSucceeded = new CustomDialogFragment(3, getString(R.string.success), getString(R.string.transaction_approved), getString(R.string.done_print), getString(R.string.ok), dialogTransactionSucceededWithPrintCallback, 0);
                    } else {
                        if (!fromMarkAsPaid) {
                            dialogTransactionSucceeded = new CustomDialogFragment(2, getString(R.string.success), getString(R.string.transaction_approved), dialogTransactionSucceededCallback);
                        } else {
                            if (CompanyData.getMarkAsPaidAction() != null && CompanyData.getMarkAsPaidAction() != MarkAsPaidAction.TAKE_PAYMENT) {
                                dialogTransactionSucceeded = new CustomDialogFragment(3, getString(R.string.success), getString(R.string.transaction_approved), getString(R.string.done_request), getString(R.string.ok), dialogTransactionSucceededCallback, 0);
                            } else {
                                dialogTransactionSucceeded = new CustomDialogFragment(2, getString(R.string.success), getString(R.string.transaction_approved), dialogTransactionSucceededCallback);
                            }
                        }
                    }
                    handleDialog(dialogTransactionSucceeded, true);
                } else {
                    // Reached when the charge succeeded but the upload had already failed, so the
                    // customer still sees a failure and can retry.
                    if ((requestCount >= 2) || payment.isSignatureDisabled()) {
                        Utils.hideProgressDialog(CustomerTipActivity.this);

                        final String errorMsg = getString(R.string.transaction_failed);

                        dialogTransactionFailed = new CustomDialogFragment(3, getString(R.string.failure), errorMsg, getString(R.string.retry), getString(R.string.cancel), dialogTransactionFailedCallback, 0);

                        handleDialog(dialogTransactionFailed, true);
                    }
                }
            }

            @Override
            public void onMarkedCarAsPaidWithPaymentFailure(Exception exception) {
                if (exception != null && exception.getMessage() != null) {
                    // The exception text is mapped back to an error code so the upload callback,
                    // if it reports last, can still pick the blacklisted message.
                    lastCardRequestError = ModelError.getCodeByText(CustomerTipActivity.this, exception.getMessage());
                }
                requestCount++;
                if ((requestCount >= 2) || payment.isSignatureDisabled()) {
                    Utils.hideProgressDialog(CustomerTipActivity.this);

                    String errorMsg = getString(R.string.transaction_failed);

                    // Only the blacklisted error gets its own text; any other failure shows the
                    // generic transaction-failed message.
                    if (exception != null && exception.getMessage() != null && exception.getMessage().equals(ModelError.TRANSACTION_BLACKLISTED.getText(CustomerTipActivity.this))) {
                        errorMsg = ModelError.TRANSACTION_BLACKLISTED.getText(CustomerTipActivity.this);
                    }

                    dialogTransactionFailed = new CustomDialogFragment(3, getString(R.string.failure), errorMsg, getString(R.string.retry), getString(R.string.cancel), dialogTransactionFailedCallback, 0);

                    handleDialog(dialogTransactionFailed, true);
                }
            }
        },email, zipCode, cvvCode, carData, this, creditCardTrackDataModel);

        // A charge that went through in an earlier attempt (the task then set the payment's id)
        // counts as this attempt's success and is not made again; only the upload is retried.
        if (paymentParameter.getId() != 0) {
            // The earlier charge is counted as this attempt's first success, so the upload alone
            // decides the outcome.
            successCount++;
            requestCount++;
        } else {
            task.execute();
        }

        // Without signatures nothing is uploaded and the charge callback alone shows the result.
        if (payment.isSignatureDisabled()) {
            return;
        }

        // Uploads the stored signature file against the payment guid in parallel with the charge;
        // its callback uses the same tallies.
        new PutCarPaymentFileSignature(new File(signatureFilePath), paymentParameter.getGuid(), 0, new PutCarPaymentFileSignature.PutCarPaymentFileSignatureCallback() {
            @Override
            public void onSignatureSentSuccess() {
                successCount++;
                requestCount++;
                // Two successes mean the charge also succeeded, so the same success dialog as in
                // the charge callback is chosen.
                if (successCount >= 2 && requestCount >= 2 ) {
                    Utils.hideProgressDialog(CustomerTipActivity.this);

                    if (Utils.isPrinterPresent(CustomerTipActivity.this) && payment.isReceipt() == 1 && (CompanyData.getMarkAsPaidAction() == null || (CompanyData.getMarkAsPaidAction() != null && CompanyData.getMarkAsPaidAction() == MarkAsPaidAction.TAKE_PAYMENT))) {
                        dialogTransactionSucceeded = new CustomDialogFragment(3, getString(R.string.success), getString(R.string.transaction_approved), getString(R.string.done_print), getString(R.string.ok), dialogTransactionSucceededWithPrintCallback, 0);
                    } else {
                        if (!fromMarkAsPaid) {
                            dialogTransactionSucceeded = new CustomDialogFragment(2, getString(R.string.success), getString(R.string.transaction_approved), dialogTransactionSucceededCallback);
                        } else {
                            if (CompanyData.getMarkAsPaidAction() != null && CompanyData.getMarkAsPaidAction() != MarkAsPaidAction.TAKE_PAYMENT) {
                                dialogTransactionSucceeded = new CustomDialogFragment(3, getString(R.string.success), getString(R.string.transaction_approved), getString(R.string.done_request), getString(R.string.ok), dialogTransactionSucceededCallback, 0);
                            } else {
                                dialogTransactionSucceeded = new CustomDialogFragment(2, getString(R.string.success), getString(R.string.transaction_approved), dialogTransactionSucceededCallback);
                            }
                        }
                    }
                    handleDialog(dialogTransactionSucceeded, true);
                } else if (requestCount >= 2 ) {
                    String errorMsg = getString(R.string.transaction_failed);
                    if (lastCardRequestError == ModelError.TRANSACTION_BLACKLISTED.getCode()){
                        errorMsg = getString(R.string.transaction_blacklisted);
                    }

                    Utils.hideProgressDialog(CustomerTipActivity.this);

                    dialogTransactionFailed = new CustomDialogFragment(3, getString(R.string.failure), errorMsg, getString(R.string.retry), getString(R.string.cancel), dialogTransactionFailedCallback, 0);

                    handleDialog(dialogTransactionFailed, true);
                }
            }

            @Override
            public void onSignatureSentFail() {
                // Any upload failure is recorded as a connection error; the dialog waits until the
                // charge has also reported.
                lastSignatureRequestError = ModelError.CONNECTION_ERROR.getCode();
                requestCount++;

                if (requestCount >= 2) {
                    String errorMsg = getString(R.string.transaction_failed);
                    if (lastCardRequestError == ModelError.TRANSACTION_BLACKLISTED.getCode()){
                        errorMsg = getString(R.string.transaction_blacklisted);
                    }

                    Utils.hideProgressDialog(CustomerTipActivity.this);

                    dialogTransactionFailed = new CustomDialogFragment(3, getString(R.string.failure), errorMsg, getString(R.string.retry), getString(R.string.cancel), dialogTransactionFailedCallback, 0);

                    handleDialog(dialogTransactionFailed, true);
                }
            }
        }).execute();
    }

    /**
     * Charges a typed card; same two-request flow and tallies as doSwipeTransaction, but errors
     * arrive as numeric codes rather than exceptions.
     */
    public void doCardTransaction () {
        lastSignatureRequestError = -1;
        lastCardRequestError = -1;
        successCount = 0;
        requestCount = 0;

        Utils.showProgressDialog(this, getString(R.string.credit_card), getString(R.string.authorizing));
        paymentParameter.setTip(tip);
        // Fee, parameter (with the tip just set), card, email and car are handed to the task; the
        // result comes back through the callback below.
        MakeCreditCardTransaction task = new MakeCreditCardTransaction(convenienceFee, paymentParameter, cardModel, email, new MakeCreditCardTransaction.MakeCreditCardTransactionCallback() {
            @Override
            public void onMakeCreditCardTransactionPreExecute() {

            }

            @Override
            public void onMakeCreditCardTransactionSuccess(long id) {
                successCount++;
                requestCount++;
                if ((requestCount >= 2 && successCount >= 2) || payment.isSignatureDisabled()) {
                    Utils.hideProgressDialog(CustomerTipActivity.this);
                    paymentParameter.setId(id);

                    if (Utils.isPrinterPresent(CustomerTipActivity.this) && payment.isReceipt() == 1 && (CompanyData.getMarkAsPaidAction() == null || (CompanyData.getMarkAsPaidAction() != null && CompanyData.getMarkAsPaidAction() == MarkAsPaidAction.TAKE_PAYMENT))) {
                        dialogTransactionSucceeded = new CustomDialogFragment(3, getString(R.string.success), getString(R.string.transaction_approved), getString(R.string.done_print), getString(R.string.ok), dialogTransactionSucceededWithPrintCallback, 0);
                    } else {
                        if (!fromMarkAsPaid) {
                            dialogTransactionSucceeded = new CustomDialogFragment(2, getString(R.string.success), getString(R.string.transaction_approved), dialogTransactionSucceededCallback);
                        } else {
                            if (CompanyData.getMarkAsPaidAction() != null && CompanyData.getMarkAsPaidAction() != MarkAsPaidAction.TAKE_PAYMENT) {
                                dialogTransactionSucceeded = new CustomDialogFragment(3, getString(R.string.success), getString(R.string.transaction_approved), getString(R.string.done_request), getString(R.string.ok), dialogTransactionSucceededCallback, 0);
                            } else {
                                dialogTransactionSucceeded = new CustomDialogFragment(2, getString(R.string.success), getString(R.string.transaction_approved), dialogTransactionSucceededCallback);
                            }
                        }
                    }
                    handleDialog(dialogTransactionSucceeded, true);
                } else {
                    if (requestCount >= 2) {
                        Utils.hideProgressDialog(CustomerTipActivity.this);

                        final String errorMsg = getString(R.string.transaction_failed);

                        dialogTransactionFailed = new CustomDialogFragment(3, getString(R.string.failure), errorMsg, getString(R.string.retry), getString(R.string.cancel), dialogTransactionFailedCallback, 0);

                        handleDialog(dialogTransactionFailed, true);
                    }
                }
            }

            @Override
            public void onMakeCreditCardTransactionError(int errorCode) {
                // The code is stored so the upload callback can show the blacklisted text if it
                // reports after this one.
                lastCardRequestError = errorCode;
                requestCount++;

                if ((requestCount >= 2) || payment.isSignatureDisabled()) {
                    Utils.hideProgressDialog(CustomerTipActivity.this);

                    // Known codes show their own message; an unknown code falls back to the
                    // generic failure text.
                    String errorMsg = ModelError.getErrorByCode(errorCode) != null ? ModelError.getTextByCode(CustomerTipActivity.this, errorCode) : getString(R.string.transaction_failed);

                    dialogTransactionFailed = new CustomDialogFragment(3, getString(R.string.failure), errorMsg, getString(R.string.retry), getString(R.string.cancel), dialogTransactionFailedCallback, 0);

                    handleDialog(dialogTransactionFailed, true);
                }
            }
        }, carData);
        // As in doSwipeTransaction, a charge that already went through is not made again.
        if (paymentParameter.getId() != 0) {
            successCount++;
            requestCount++;
        } else {
            task.execute();
        }

        if (payment.isSignatureDisabled()) {
            return;
        }


        // Same upload and tallying as in doSwipeTransaction.
        new PutCarPaymentFileSignature(new File(signatureFilePath), paymentParameter.getGuid(), 0, new PutCarPaymentFileSignature.PutCarPaymentFileSignatureCallback() {

            @Override
            public void onSignatureSentSuccess() {
                successCount++;
                requestCount++;
                if (successCount >= 2 && requestCount >= 2) {
                    Utils.hideProgressDialog(CustomerTipActivity.this);

                    if (Utils.isPrinterPresent(CustomerTipActivity.this) && payment.isReceipt() == 1 && (CompanyData.getMarkAsPaidAction() == null || (CompanyData.getMarkAsPaidAction() != null && CompanyData.getMarkAsPaidAction() == MarkAsPaidAction.TAKE_PAYMENT))) {
                        dialogTransactionSucceeded = new CustomDialogFragment(3, getString(R.string.success), getString(R.string.transaction_approved), getString(R.string.done_print), getString(R.string.ok), dialogTransactionSucceededWithPrintCallback, 0);
                    } else {
                        if (!fromMarkAsPaid) {
                            dialogTransactionSucceeded = new CustomDialogFragment(2, getString(R.string.success), getString(R.string.transaction_approved), dialogTransactionSucceededCallback);
                        } else {
                            if (CompanyData.getMarkAsPaidAction() != null && CompanyData.getMarkAsPaidAction() != MarkAsPaidAction.TAKE_PAYMENT) {
                                dialogTransactionSucceeded = new CustomDialogFragment(3, getString(R.string.success), getString(R.string.transaction_approved), getString(R.string.done_request), getString(R.string.ok), dialogTransactionSucceededCallback, 0);
                            } else {
                                dialogTransactionSucceeded = new CustomDialogFragment(2, getString(R.string.success), getString(R.string.transaction_approved), dialogTransactionSucceededCallback);
                            }
                        }
                    }
                    handleDialog(dialogTransactionSucceeded, true);
                } else if (requestCount >= 2) {
                    String errorMsg = getString(R.string.transaction_failed);
                    if (lastCardRequestError == ModelError.TRANSACTION_BLACKLISTED.getCode()){
                        errorMsg = getString(R.string.transaction_blacklisted);
                    }

                    Utils.hideProgressDialog(CustomerTipActivity.this);

                    dialogTransactionFailed = new CustomDialogFragment(3, getString(R.string.failure), errorMsg, getString(R.string.retry), getString(R.string.cancel), dialogTransactionFailedCallback, 0);

                    handleDialog(dialogTransactionFailed, true);
                }
            }

            @Override
            public void onSignatureSentFail() {
                // Unlike the swipe path, the message is chosen before the count is updated; the
                // result is the same because lastCardRequestError does not change in between.
                lastSignatureRequestError = ModelError.CONNECTION_ERROR.getCode();
                String errorMsg = getString(R.string.transaction_failed);
                if (lastCardRequestError == ModelError.TRANSACTION_BLACKLISTED.getCode()){
                    errorMsg = getString(R.string.transaction_blacklisted);
                }
                requestCount++;

                if (requestCount >= 2) {
                    Utils.hideProgressDialog(CustomerTipActivity.this);

                    dialogTransactionFailed = new CustomDialogFragment(3, getString(R.string.failure), errorMsg, getString(R.string.retry), getString(R.string.cancel), dialogTransactionFailedCallback, 0);

                    handleDialog(dialogTransactionFailed, true);
                }
            }
        }).execute();
    }

    /**
     * Places a pre-authorization instead of a charge; unlike the other two methods it does not
     * copy the tip into the parameter, and the pre-auth amount was set in onGetZipCodeSuccess.
     */
    public void doPreAuthTransaction () {
        lastSignatureRequestError = -1;
        lastCardRequestError = -1;
        successCount = 0;
        requestCount = 0;

        Utils.showProgressDialog(this, getString(R.string.credit_card), getString(R.string.authorizing));
        // The task gets the typed card model (which may hold only zip and CVV), the swipe bytes as
        // hex when present, an empty string and the track data.
        MakeCreditCardTransactionPreAuth task = new MakeCreditCardTransactionPreAuth(carData, paymentParameter, cardModel, cardBytes != null ? IDTechUtils.byteToHexString(cardBytes).replace(" ", "") : null, "", new MakeCreditCardTransactionPreAuth.MakeCreditCardTransactionPreAuthCallback() {
            @Override
            public void onMakeCreditCardTransactionPreAuthPreExecute() {

            }

            @Override
            public void onMakeCreditCardTransactionPreAuthSuccess(long id) {
                successCount++;
                requestCount++;
                // The pre-auth flag is set as soon as the pre-auth itself succeeds, before it is
                // known whether the signature upload worked.
                paymentParameter.setPreAuthPayment(true);
                if ((requestCount >= 2 && successCount >= 2) || payment.isSignatureDisabled()) {
                    Utils.hideProgressDialog(CustomerTipActivity.this);
                    paymentParameter.setId(id);
                    if (Utils.isPrinterPresent(CustomerTipActivity.this) && payment.isReceipt() == 1 && (CompanyData.getMarkAsPaidAction() == null || (CompanyData.getMarkAsPaidAction() != null && CompanyData.getMarkAsPaidAction() == MarkAsPaidAction.TAKE_PAYMENT))) {
                        dialogTransactionSucceeded = new CustomDialogFragment(3, getString(R.string.success), getString(R.string.transaction_approved), getString(R.string.done_print), getString(R.string.ok), dialogTransactionSucceededWithPrintCallback, 0);
                    } else {
                        if (!fromMarkAsPaid) {
                            dialogTransactionSucceeded = new CustomDialogFragment(2, getString(R.string.success), getString(R.string.transaction_approved), dialogTransactionSucceededCallback);
                        } else {
                            if (CompanyData.getMarkAsPaidAction() != null && CompanyData.getMarkAsPaidAction() != MarkAsPaidAction.TAKE_PAYMENT) {
                                dialogTransactionSucceeded = new CustomDialogFragment(3, getString(R.string.success), getString(R.string.transaction_approved), getString(R.string.done_request), getString(R.string.ok), dialogTransactionSucceededCallback, 0);
                            } else {
                                dialogTransactionSucceeded = new CustomDialogFragment(2, getString(R.string.success), getString(R.string.transaction_approved), dialogTransactionSucceededCallback);
                            }
                        }
                    }
                    handleDialog(dialogTransactionSucceeded, true);
                } else {
                    if (requestCount >= 2) {
                        Utils.hideProgressDialog(CustomerTipActivity.this);

                        final String errorMsg = getString(R.string.transaction_failed);

                        dialogTransactionFailed = new CustomDialogFragment(3, getString(R.string.failure), errorMsg, getString(R.string.retry), getString(R.string.cancel), dialogTransactionFailedCallback, 0);

                        handleDialog(dialogTransactionFailed, true);
                    }
                }
            }

            @Override
            public void onMakeCreditCardTransactionPreAuthError(int errorCode) {
                lastCardRequestError = errorCode;
                requestCount++;
                if ((requestCount >= 2) || payment.isSignatureDisabled()) {
                    Utils.hideProgressDialog(CustomerTipActivity.this);

                    // Known codes show their own message; other codes show the generic failure
                    // text.
                    String errorMsg = ModelError.getErrorByCode(errorCode) != null ? ModelError.getTextByCode(CustomerTipActivity.this, errorCode) : getString(R.string.transaction_failed);

                    dialogTransactionFailed = new CustomDialogFragment(3, getString(R.string.failure), errorMsg, getString(R.string.retry), getString(R.string.cancel), dialogTransactionFailedCallback, 0);

                    handleDialog(dialogTransactionFailed, true);
                }
            }
        }, creditCardTrackDataModel);
        // As in doSwipeTransaction, a pre-authorization that already went through is not made again.
        if (paymentParameter.getId() != 0) {
            successCount++;
            requestCount++;
        } else {
            task.execute();
        }

        if (payment.isSignatureDisabled()) {
            return;
        }


        new PutCarPaymentFileSignature(new File(signatureFilePath), paymentParameter.getGuid(), 0, new PutCarPaymentFileSignature.PutCarPaymentFileSignatureCallback() {

            @Override
            public void onSignatureSentSuccess() {
                successCount++;
                requestCount++;
                if (successCount >= 2 && requestCount >= 2) {
                    Utils.hideProgressDialog(CustomerTipActivity.this);

                    if (Utils.isPrinterPresent(CustomerTipActivity.this) && payment.isReceipt() == 1 && (CompanyData.getMarkAsPaidAction() == null || (CompanyData.getMarkAsPaidAction() != null && CompanyData.getMarkAsPaidAction() == MarkAsPaidAction.TAKE_PAYMENT))) {
                        dialogTransactionSucceeded = new CustomDialogFragment(3, getString(R.string.success), getString(R.string.transaction_approved), getString(R.string.done_print), getString(R.string.ok), dialogTransactionSucceededWithPrintCallback, 0);
                    } else {
                        if (!fromMarkAsPaid) {
                            dialogTransactionSucceeded = new CustomDialogFragment(2, getString(R.string.success), getString(R.string.transaction_approved), dialogTransactionSucceededCallback);
                        } else {
                            if (CompanyData.getMarkAsPaidAction() != null && CompanyData.getMarkAsPaidAction() != MarkAsPaidAction.TAKE_PAYMENT) {
                                dialogTransactionSucceeded = new CustomDialogFragment(3, getString(R.string.success), getString(R.string.transaction_approved), getString(R.string.done_request), getString(R.string.ok), dialogTransactionSucceededCallback, 0);
                            } else {
                                dialogTransactionSucceeded = new CustomDialogFragment(2, getString(R.string.success), getString(R.string.transaction_approved), dialogTransactionSucceededCallback);
                            }
                        }
                    }
                    handleDialog(dialogTransactionSucceeded, true);
                } else if (requestCount >= 2) {
                    String errorMsg = getString(R.string.transaction_failed);
                    if (lastCardRequestError == ModelError.TRANSACTION_BLACKLISTED.getCode()){
                        errorMsg = getString(R.string.transaction_blacklisted);
                    }

                    Utils.hideProgressDialog(CustomerTipActivity.this);

                    dialogTransactionFailed = new CustomDialogFragment(3, getString(R.string.failure), errorMsg, getString(R.string.retry), getString(R.string.cancel), dialogTransactionFailedCallback, 0);

                    handleDialog(dialogTransactionFailed, true);
                }
            }

            @Override
            public void onSignatureSentFail() {
                lastSignatureRequestError = ModelError.CONNECTION_ERROR.getCode();
                String errorMsg = getString(R.string.transaction_failed);
                if (lastCardRequestError == ModelError.TRANSACTION_BLACKLISTED.getCode()){
                    errorMsg = getString(R.string.transaction_blacklisted);
                }
                requestCount++;

                if (requestCount >= 2) {
                    Utils.hideProgressDialog(CustomerTipActivity.this);

                    dialogTransactionFailed = new CustomDialogFragment(3, getString(R.string.failure), errorMsg, getString(R.string.retry), getString(R.string.cancel), dialogTransactionFailedCallback, 0);

                    handleDialog(dialogTransactionFailed, true);
                }
            }
        }).execute();
    }
    //endregion

    //region set views
    private void setViews () {
        // The soft keyboard stays hidden when the window opens; focus listeners below decide when
        // to show it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        llToPay = (LinearLayout) findViewById(R.id.llToPay);
        llTip = (RelativeLayout) findViewById(R.id.llTip);

        tvTotal = (TextView) findViewById(R.id.tvTotalValue);
        nsetTip = (NoSelectionEditText) findViewById(R.id.etTip);
        tvConvenienceFee = (TextView) findViewById(R.id.tvConvenienceFeeValue);
        TextView tvConvenienceFeeCaption = (TextView) findViewById(R.id.tvConvenienceFee);

        String convText = CompanyData.getConvenienceFeeText();
        tvConvenienceFeeCaption.setText(TextUtils.isEmpty(convText) ? getString(R.string.convenience_fee) : convText);

        llKeyboardHolder = (LinearLayout) findViewById(R.id.keyboard_holder);

        llSuggestedTipsButtons = (LinearLayout) findViewById(R.id.llSuggestedTips);
        btDone = (Button) findViewById(R.id.btDone);
        btDone.setOnClickListener(doneOnClickListener);

        ImageView ivClose = (ImageView) findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // find the view and hide
                View rootView = CustomerTipActivity.this.getWindow().getDecorView().getRootView();
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                CustomerTipActivity.this.finish();
            }
        });

        TextView tvCurrency  = (TextView) findViewById(R.id.tvCurrency);
        tvCurrency.setText(PriceUtils.INSTANCE.currencySymbol());

        // A normal payment shows amount plus fee plus tip; a pre-auth shows the pre-auth value
        // computed from the amount and relabels the caption.
        if (!isPreAuth) {
            tvTotal.setText(PriceUtils.INSTANCE.priceToDisplay(paymentParameter.getAmount() + convenienceFee + tip));
        } else {
            tvTotal.setText(PriceUtils.INSTANCE.priceToDisplay(payment.getPreAuthValue(paymentParameter.getAmount())));
            TextView tvAmountOwedTitle = (TextView) findViewById(R.id.tvTotal);
            tvAmountOwedTitle.setText("Amount Pre-Authorize:");
        }

        // The email field always uses the system keyboard, so the on-screen number keypad is
        // hidden when it gains focus.
        View.OnFocusChangeListener emailOnFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    activeEditText = (EditText) v;
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    llKeyboardHolder.setVisibility(View.GONE);
                }
            }
        };

        // On tablets the tip field uses the on-screen keypad and the system keyboard is hidden; on
        // phones, and whenever focus is lost, the system keyboard is toggled and the keypad
        // hidden.
        View.OnFocusChangeListener tipOnFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !MainScreenActivity.smartphone) {
                    activeEditText = (NoSelectionEditText) v;
                    Handler handler = new Handler();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // find the view and hide
                    View rootView = CustomerTipActivity.this.getWindow().getDecorView().getRootView();
                    imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    llKeyboardHolder.setVisibility(View.VISIBLE);
                } else {
                    activeEditText = (EditText) v;
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    llKeyboardHolder.setVisibility(View.GONE);
                }
            }
        };

        nsetTip.setOnFocusChangeListener(tipOnFocusChangeListener);
        nsetEmail.setOnFocusChangeListener(emailOnFocusChangeListener);

        // Phones type the tip on the system number keyboard, so the watcher handles each
        // keystroke; tablets use the on-screen buttons, which edit the field directly.
        if (MainScreenActivity.smartphone) {
            nsetTip.setInputType(InputType.TYPE_CLASS_NUMBER);
            nsetTip.addTextChangedListener(tipTextWatcher);
            llKeyboardHolder.setVisibility(View.GONE);
        }

        Button clearButton = (Button) findViewById(R.id.buttonClear);

        // The OK key shares the digit handler; a label that does not parse as an integer is
        // ignored by it.
        Button[] numberButtons = new Button[] {
                (Button) findViewById(R.id.button0), (Button) findViewById(R.id.button1), (Button) findViewById(R.id.button2),
                (Button) findViewById(R.id.button3), (Button) findViewById(R.id.button4), (Button) findViewById(R.id.button5),
                (Button) findViewById(R.id.button6), (Button) findViewById(R.id.button7), (Button) findViewById(R.id.button8),
                (Button) findViewById(R.id.button9), (Button) findViewById(R.id.buttonOK)
        };

        for (int i = 0; i < numberButtons.length; i ++) {
            numberButtons[i].setOnClickListener(buttonFunction);
        }

        clearButton.setOnClickListener(buttonClearFunction);
        // The amount-owed row is added before the tip setup so it appears first in the list.
        setPayments();

        if (!isPreAuth) {
            setSuggestedButtons(payment);
        } else {
            // A pre-auth has no convenience fee row and no suggested tips.
            findViewById(R.id.rlConvenienceFee).setVisibility(View.GONE);
            findViewById(R.id.fee_line).setVisibility(View.GONE);
        }

        // Tips switched off, a pre-auth or the pay-before-check-in flag hide every tip control and
        // force the tip back to 0, even if setSuggestedButtons set a default.
        if (payment.getTipEnabled() == 0 || isPreAuth || dontShowTip) {
            llSuggestedTipsButtons.setVisibility(View.GONE);
            findViewById(R.id.tvSuggestedTipHint).setVisibility(View.GONE);
            llTip.setVisibility(View.GONE);
            this.tip = 0;
            findViewById(R.id.ivSeparator).setVisibility(View.GONE);
            llKeyboardHolder.setVisibility(View.GONE);
        }
    }

    private void recalculatePayments () {
        // Reads the tip back from the field (empty means 0), recomputes the fee on amount plus tip
        // when the customer pays it, and refreshes the fee and total views.
        tip = nsetTip.getText().toString().isEmpty() ? 0 : PriceUtils.INSTANCE.priceFromInputViewNoCurrency(nsetTip.getText().toString());

        if (payment.isConveniencePaidByCustomer() && payment.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE) {
            convenienceFee = payment.getConvenienceFee(paymentParameter.getAmount() + tip);
        } else {
            convenienceFee = 0;
        }

        tvConvenienceFee.setText(PriceUtils.INSTANCE.priceToDisplay(convenienceFee));
        tvTotal.setText(PriceUtils.INSTANCE.priceToDisplay(paymentParameter.getAmount() + tip + convenienceFee));
    }

    private void setPayments () {
        // Inflates one row showing the amount owed (or the estimated charges for a pre-auth) and
        // adds it to the summary list.
        View convenienceFeeCell = getLayoutInflater().inflate(R.layout.cell_swipe_fee, null);

        TextView tvAmountOwed = (TextView) convenienceFeeCell.findViewById(R.id.tvAmountOwed);
        TextView tvAmountLeft = (TextView) convenienceFeeCell.findViewById(R.id.tvAmountLeft);

        if (!isPreAuth) {
            tvAmountOwed.setText(getString(R.string.markaspaid_amount_owed));
        } else {
            tvAmountOwed.setText(getString(R.string.preauth_estimate_charges));
        }

        tvAmountLeft.setText(PriceUtils.INSTANCE.priceToDisplay(paymentParameter.getAmount()));

        llToPay.addView(convenienceFeeCell);
    }

    private void setSuggestedButtons(final ModelPayment payment) {
        // Sets up the three suggested-tip buttons, the default tip and the fee; with tips off or
        // hidden it only computes the fee and total from a zero tip.
        if ((payment.getTipEnabled() == 0) || (dontShowTip)) {
            this.tip = 0;

            TextView tvSuggestedTipHint = (TextView) findViewById(R.id.tvSuggestedTipHint);
            tvSuggestedTipHint.setVisibility(View.GONE);
            llSuggestedTipsButtons.setVisibility(View.GONE);

            if (payment.isConveniencePaidByCustomer() && payment.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE) {
                convenienceFee = payment.getConvenienceFee(paymentParameter.getAmount() + tip);
            } else {
                convenienceFee = 0;
            }

            tvConvenienceFee.setText(PriceUtils.INSTANCE.priceToDisplay(convenienceFee));
            tvTotal.setText(PriceUtils.INSTANCE.priceToDisplay(paymentParameter.getAmount() + tip + convenienceFee));
            return;

        } else if ((payment.getSuggestedTipType() != ModelPayment.SUGGESTED_TIP_TYPE.OFF) && ((payment.getSuggestedTips()[0] != null || payment.getSuggestedTips()[1] != null || payment.getSuggestedTips()[2] != null))) {

            // Percent suggestions are turned into amounts from the base amount; fixed suggestions
            // are used as they are. A null entry hides its button.
            if (payment.getSuggestedTipType() == ModelPayment.SUGGESTED_TIP_TYPE.PERCENT) {
                int tempTip;

                Button suggestedTipButton1 = (Button) findViewById(R.id.tipOne);
                Button suggestedTipButton2 = (Button) findViewById(R.id.tipTwo);
                Button suggestedTipButton3 = (Button) findViewById(R.id.tipThree);

                if (payment.getSuggestedTips()[0] == null) {
                    suggestedTipButton1.setVisibility(View.GONE);
                } else {
                    // The cast truncates: an amount of 2550 with a 15 percent suggestion gives
                    // 382.5, shown and applied as 382.
                    tempTip = (int)(paymentParameter.getAmount() * ((double) payment.getSuggestedTips()[0] / 100));
                    suggestedTipButton1.setText(payment.getSuggestedTips()[0] + "%\n" + PriceUtils.INSTANCE.priceToDisplay(tempTip));
                    setOnClickForTips(suggestedTipButton1, tempTip);
                }

                if (payment.getSuggestedTips()[1] == null) {
                    suggestedTipButton2.setVisibility(View.GONE);
                } else {
                    tempTip = (int)(paymentParameter.getAmount() * ((double) payment.getSuggestedTips()[1] / 100));
                    suggestedTipButton2.setText(payment.getSuggestedTips()[1] + "%\n" + PriceUtils.INSTANCE.priceToDisplay(tempTip));
                    setOnClickForTips(suggestedTipButton2, tempTip);
                }

                if (payment.getSuggestedTips()[2] == null) {
                    suggestedTipButton3.setVisibility(View.GONE);
                } else {
                    tempTip = (int)(paymentParameter.getAmount() * ((double) payment.getSuggestedTips()[2] / 100));
                    suggestedTipButton3.setText(payment.getSuggestedTips()[2] + "%\n" + PriceUtils.INSTANCE.priceToDisplay(tempTip));
                    setOnClickForTips(suggestedTipButton3, tempTip);
                }

                if (payment.isConveniencePaidByCustomer() && payment.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE) {
                    // The fee is computed from the tip as it stands before the default suggestion
                    // below is applied.
                    convenienceFee = payment.getConvenienceFee(paymentParameter.getAmount() + tip);
                } else {
                    convenienceFee = 0;
                }

                tvConvenienceFee.setText(PriceUtils.INSTANCE.priceToDisplay(convenienceFee));

                // The default suggestion is a 1-based position in the three-entry array, so 2
                // selects index 1; 0 means no default.
                if ((payment.getDefaultSuggestedTip() > 0) && ( payment.getSuggestedTips()[payment.getDefaultSuggestedTip()-1] != null)) {
                    tempTip = (int)(paymentParameter.getAmount() * ((double) payment.getSuggestedTips()[payment.getDefaultSuggestedTip()-1] / 100));
                    nsetTip.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(tempTip));
                    // On a restored instance the field shows the default but the tip keeps its
                    // restored value.
                    if (!dontChangeTip) {
                        this.tip = tempTip;
                    }
                }

                tvTotal.setText(PriceUtils.INSTANCE.priceToDisplay(paymentParameter.getAmount() + tip + convenienceFee));

            } else {
                // Fixed-amount suggestions: each button shows and applies its configured value
                // directly.
                Button suggestedTipButton1 = (Button) findViewById(R.id.tipOne);
                Button suggestedTipButton2 = (Button) findViewById(R.id.tipTwo);
                Button suggestedTipButton3 = (Button) findViewById(R.id.tipThree);

                if (payment.getSuggestedTips()[0] == null) {
                    suggestedTipButton1.setVisibility(View.GONE);
                } else {
                    suggestedTipButton1.setText(PriceUtils.INSTANCE.priceToDisplay(payment.getSuggestedTips()[0]));
                    setOnClickForTips(suggestedTipButton1, payment.getSuggestedTips()[0]);
                }

                if (payment.getSuggestedTips()[1] == null) {
                    suggestedTipButton2.setVisibility(View.GONE);
                } else {
                    suggestedTipButton2.setText(PriceUtils.INSTANCE.priceToDisplay(payment.getSuggestedTips()[1]));
                    setOnClickForTips(suggestedTipButton2, payment.getSuggestedTips()[1]);
                }

                if (payment.getSuggestedTips()[2] == null) {
                    suggestedTipButton3.setVisibility(View.GONE);
                } else {
                    suggestedTipButton3.setText(PriceUtils.INSTANCE.priceToDisplay(payment.getSuggestedTips()[2]));
                    setOnClickForTips(suggestedTipButton3, payment.getSuggestedTips()[2]);
                }

                if (payment.isConveniencePaidByCustomer() && payment.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE) {
                    convenienceFee = payment.getConvenienceFee(paymentParameter.getAmount() + tip);
                } else {
                    convenienceFee = 0;
                }

                tvConvenienceFee.setText(PriceUtils.INSTANCE.priceToDisplay(convenienceFee));

                if ((payment.getDefaultSuggestedTip() > 0) && ( payment.getSuggestedTips()[payment.getDefaultSuggestedTip()-1] != null)) {
                    int temp = payment.getSuggestedTips()[payment.getDefaultSuggestedTip()-1];
                    nsetTip.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(temp));
                    if (!dontChangeTip) {
                        this.tip = temp;
                    }
                }

                tvTotal.setText(PriceUtils.INSTANCE.priceToDisplay(paymentParameter.getAmount() + tip + convenienceFee));
            }
        } else {
            // Suggestions are off or all three are null, so only the fee and total are set.
            TextView tvSuggestedTipHint = (TextView) findViewById(R.id.tvSuggestedTipHint);
            tvSuggestedTipHint.setVisibility(View.GONE);
            llSuggestedTipsButtons.setVisibility(View.GONE);

            if (payment.isConveniencePaidByCustomer() && payment.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE) {
                convenienceFee = payment.getConvenienceFee(paymentParameter.getAmount() + tip);
            } else {
                convenienceFee = 0;
            }

            tvConvenienceFee.setText(PriceUtils.INSTANCE.priceToDisplay(convenienceFee));
            tvTotal.setText(PriceUtils.INSTANCE.priceToDisplay(paymentParameter.getAmount() + tip + convenienceFee));
        }

        // When the customer does not pay a fee the fee row and its separator are hidden.
        if (payment.isConveniencePaidByCustomer() && payment.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE) {
            if (payment.isConveniencePaidByCustomer() && payment.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE) {
                tvConvenienceFee.setText(PriceUtils.INSTANCE.priceToDisplay(convenienceFee));
            }
        } else {
            findViewById(R.id.rlConvenienceFee).setVisibility(View.GONE);
            findViewById(R.id.fee_line).setVisibility(View.GONE);
        }

        // With no tip chosen on a fresh screen, the field shows 0.00 rather than being blank.
        if (!dontChangeTip && tip == 0) {
            nsetTip.setText("0.00");
        }
    }

    /**
     * The tip value is captured when the button is set up, so a tap always applies that value
     * whatever is in the field.
     */
    private void setOnClickForTips (Button b, final int tipValue) {
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The watcher is detached while the field is set so the change is not reprocessed
                // as typing.
                nsetTip.removeTextChangedListener(tipTextWatcher);
                nsetTip.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(tipValue));
                nsetTip.addTextChangedListener(tipTextWatcher);
                tip = tipValue;
                if (payment.isConveniencePaidByCustomer() && payment.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE) {
                    convenienceFee = payment.getConvenienceFee(paymentParameter.getAmount() + tip);
                } else {
                    convenienceFee = 0;
                }
                tvTotal.setText(PriceUtils.INSTANCE.priceToDisplay(paymentParameter.getAmount() + tip + convenienceFee));

                if (payment.isConveniencePaidByCustomer() && payment.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE) {
                    if (payment.isConveniencePaidByCustomer() && payment.getConvenienceType() != ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE) {
                        tvConvenienceFee.setText(PriceUtils.INSTANCE.priceToDisplay(convenienceFee));
                    }
                } else {
                    findViewById(R.id.rlConvenienceFee).setVisibility(View.GONE);
                    findViewById(R.id.fee_line).setVisibility(View.GONE);
                }
            }
        });
    }
    //endregion

    /* ---- callbacks ---- */

    private View.OnClickListener buttonFunction = new View.OnClickListener() {
        // Handles the on-screen digit keys. Each digit is appended as the new last place of the
        // integer tip value, cash-register style, so the decimal point never has to be typed.
        @Override
        public void onClick(View v) {
            if (activeEditText == nsetTip) {
                String sequence = ((Button) v).getText().toString();

                // A decimal point key is ignored because the point position is fixed by the
                // formatting.
                if (sequence.equals(".")) {
                    return;
                }

                int digit;

                try {
                    digit = Integer.parseInt(sequence);
                    if (digit < 0) return;
                } catch (NumberFormatException e) {
                    return;
                }
                int temporaryTip = PriceUtils.INSTANCE.priceFromInputViewNoCurrency(nsetTip.getText().toString());

                // For example a value of 123 and the digit 4 give 1234, which is formatted back
                // into the field.
                String newText = PriceUtils.INSTANCE.priceToInputViewNoCurrency(temporaryTip * 10 + digit);
                // Accepts up to five digits before the point and an optional point with up to two
                // digits after it; a digit that would push the text past this is dropped.
                if (Pattern.matches("[0-9]{1,5}([.]{1}||[.]{1}[0-9]{1,2})?", newText)) {
                    nsetTip.removeTextChangedListener(tipTextWatcher);
                    nsetTip.setText(newText);
                    nsetTip.addTextChangedListener(tipTextWatcher);
                    recalculatePayments();

                }

            }
        }
    };

    /**
     * Drops the last digit of the tip value by integer division, for example 1234 becomes 123; at
     * 0 nothing changes.
     */
    private View.OnClickListener buttonClearFunction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (activeEditText == nsetTip) {
                int total = PriceUtils.INSTANCE.priceFromInputViewNoCurrency(nsetTip.getText().toString());
                if (total > 0) {
                    int newTotal = total / 10;
                    nsetTip.removeTextChangedListener(tipTextWatcher);
                    nsetTip.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(newTotal));
                    nsetTip.addTextChangedListener(tipTextWatcher);
                    recalculatePayments();
                }
            }
        }

    };


    /**
     * Handles typing on the system keyboard. It rebuilds the field from the value before the edit,
     * so a deletion drops the last digit and a digit is appended, regardless of where the cursor
     * was.
     */
    private TextWatcher tipTextWatcher = new TextWatcher() {
        int previousTotal = 0;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The value before the edit is kept for onTextChanged, with negative results clamped
            // to 0.
            previousTotal = PriceUtils.INSTANCE.priceFromInputViewNoCurrency(s.toString());
            if (previousTotal < 0) {
                previousTotal = 0;
            }
        }
        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Only the inserted characters are examined; separators are stripped so a typed point
            // or comma is not a digit.
            String sequence = s.subSequence(start, start+count).toString();
            sequence = sequence.replace(".", "").replace(",", "");
            int digit;

            try {
                digit = Integer.parseInt(sequence);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                digit = -1;
            }

            // A deletion (nothing inserted) or a non-digit both divide the old value by 10, for
            // example 1234 becomes 123.
            if (sequence.isEmpty() || digit < 0) {
                int temporaryTip = previousTotal / 10;
                nsetTip.removeTextChangedListener(tipTextWatcher);
                nsetTip.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(temporaryTip));
                nsetTip.addTextChangedListener(tipTextWatcher);
                recalculatePayments();
                return;
            } else {
                // A digit is appended to the old value, for example 123 with 4 typed becomes 1234,
                // subject to the same five-digit limit as the keypad.
                String newText = PriceUtils.INSTANCE.priceToInputViewNoCurrency(previousTotal * 10 + digit);
                if (Pattern.matches("[0-9]{1,5}([.]{1}||[.]{1}[0-9]{1,2})?", newText)) {
                    nsetTip.removeTextChangedListener(tipTextWatcher);
                    nsetTip.setText(newText);
                    nsetTip.addTextChangedListener(tipTextWatcher);
                } else {
                    // Text that breaks the limit is replaced with the previous value and the
                    // totals are left as they were.
                    nsetTip.removeTextChangedListener(tipTextWatcher);
                    nsetTip.setText(PriceUtils.INSTANCE.priceToInputViewNoCurrency(previousTotal));
                    nsetTip.addTextChangedListener(tipTextWatcher);
                    return;
                }
            }

            recalculatePayments();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * The done button: requires a signature when signatures are enabled, then asks for zip code
     * and CVV when card settings demand either, and otherwise proceeds straight to
     * onGetZipCodeSuccess with nulls.
     */
    private View.OnClickListener doneOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean emailCorrect = validateEmail();
            if (emailCorrect) {
                // get zip code
                paymentParameter.setConvenienceFee(convenienceFee);
                // The signature check runs before any card handling, so nothing is charged until
                // the customer has signed.
                if (!signed && !payment.isSignatureDisabled()) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    new CustomDialogFragment(2,
                            getString(R.string.customer_tip_signature),
                            getString(R.string.customer_tip_signature_validation),
                            getString(R.string.ok), null, null, 0
                    ).show(ft, "WrongEmailDialog");
                    return;
                }
                // Swipe bytes longer than five or track data select the swipe path; otherwise a
                // typed card is used. With neither present the button does nothing.
                if (cardBytes != null && cardBytes.length > 5 ||
                        (creditCardTrackDataModel != null)) {

                    if (CompanyData.getCreditCardSettings() != null &&
                            ((CompanyData.getCreditCardSettings().getSwipeRequireZipCode() == 1) ||
                                    (CompanyData.getCreditCardSettings().getSwipeRequireCVV() == 1))) {

                        // The amount shown in the zip dialog is the pre-auth value or the base
                        // amount, plus tip and fee.
                        int amount;
                        if (isPreAuth) {
                            amount = payment.getPreAuthValue(paymentParameter.getAmount()) +
                                    tip + convenienceFee;
                        } else {
                            amount = paymentParameter.getAmount() + tip + convenienceFee;
                        }
                        ZipCodeDialogFragment dialog = new ZipCodeDialogFragment(
                                CustomerTipActivity.this,
                                carData.getTicketToDisplay(), null, amount
                        );
                        dialog.show(getSupportFragmentManager(), ZipCodeDialogFragment.TAG);
                    } else {
                        onGetZipCodeSuccess(null, null);
                    }
                } else if (cardModel != null) {
                    if (CompanyData.getCreditCardSettings() != null &&
                            ((CompanyData.getCreditCardSettings().getSwipeRequireZipCode() == 1) ||
                                    (CompanyData.getCreditCardSettings().getSwipeRequireCVV() == 1))) {

                        // Only the last four digits of the typed card, with spaces removed, are
                        // passed to the dialog for display.
                        String cardNumber = cardModel.getCardNumber().replaceAll(" ", "");
                        cardNumber =  cardNumber.substring(cardNumber.length()-4, cardNumber.length());

                        int amount;
                        if (isPreAuth) {
                            amount = payment.getPreAuthValue(paymentParameter.getAmount()) +
                                    tip + convenienceFee;
                        } else {
                            amount = paymentParameter.getAmount() + tip + convenienceFee;
                        }
                        ZipCodeDialogFragment dialog = new ZipCodeDialogFragment(
                                CustomerTipActivity.this,
                                carData.getTicketToDisplay(), cardNumber, amount
                        );
                        dialog.show(getSupportFragmentManager(), ZipCodeDialogFragment.TAG);
                    } else {
                        onGetZipCodeSuccess(null, null);
                    }
                }
            } else {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.addToBackStack(null);
                new CustomDialogFragment(2,
                        getString(R.string.email),
                        getString(R.string.invalid_email),
                        getString(R.string.ok), null, null, 0
                ).show(ft, "WrongEmailDialog");
            }
        }
    };

    /**
     * Saving additional values
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves everything needed to rebuild the screen after recreation; the static car is not
        // part of it.
        outState.putParcelable(KEY_MODEL_PAYMENT, payment);
        outState.putString(KEY_PIN, pin);
        outState.putParcelable(KEY_MODEL_PAYMENT_PARAMETER, paymentParameter);
        outState.putByteArray(KEY_CARD_BYTES, cardBytes);
        // the tip is taken from the EditText, which holds the latest value the user typed
        outState.putInt(KEY_TIP, nsetTip.getText() != null && !nsetTip.getText().toString().isEmpty() ? PriceUtils.INSTANCE.priceFromInputViewNoCurrency(nsetTip.getText().toString()) : 0);
        outState.putSerializable(KEY_ADDITIONAL_SERVICES, additionalServices);

        // Always true, so after recreation setSuggestedButtons does not replace the restored tip
        // with the default.
        outState.putBoolean(KEY_DONT_CHANGE_TIP, true);
        outState.putParcelable(KEY_CREDIT_CARD_MODEL, cardModel);
        outState.putString(KEY_ZIP_CODE, zipCode);
        outState.putBoolean(KEY_FROM_MARK_AS_PAID, fromMarkAsPaid);
        outState.putString(KEY_EMAIL, email);
        outState.putBoolean(KEY_SIGNED, signed);
        // The signature bitmap is saved only when the pad is in use; onCreate restores it under
        // the same condition.
        if (!payment.isSignatureDisabled()) {
            outState.putParcelable(KEY_SIGNATURE, signaturePad.getSignatureBitmap());
        }
        outState.putString(KEY_SIGNATURE_FILE_PATH, signatureFilePath);
        outState.putInt(KEY_LAST_CARD_REQUEST_ERROR, lastCardRequestError);
        outState.putInt(KEY_LAST_SIGNATURE_REQUEST_ERROR, lastSignatureRequestError);
        outState.putBoolean(KEY_IS_PRE_AUTH, isPreAuth);
        outState.putBoolean(KEY_DONT_SHOW_TIP, dontShowTip);
        outState.putParcelable(CustomerTipIntent.KEY_CREDIT_CARD_TRACK_DATA, creditCardTrackDataModel);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onGetZipCodeSuccess(String zipCode, String cvv) {
        // Writes the current drawing, scaled to 570 by 300, to a file and stores its path for the
        // upload; this happens before any transaction starts.
        if (!payment.isSignatureDisabled()) {
            int mSaveHeightTempBitmap = signaturePad.getSignatureBitmap().getHeight();
            int mSaveWidthTempBitmap = signaturePad.getSignatureBitmap().getWidth();

            Bitmap tempBitmap = Bitmap.createScaledBitmap(signaturePad.getSignatureBitmap(), SIGNATURE_WIDTH,SIGNATURE_HEIGHT,false);
            File signatureFile = Utils.storeImage(tempBitmap, getApplicationContext());
            Log.v(TAG, "bitmap height " + mSaveHeightTempBitmap + "; width " + mSaveWidthTempBitmap);
            signatureFilePath = signatureFile.getPath();
        }

        // The dialog's values replace any zip code taken from the intent; both are null when the
        // settings require neither.
        this.zipCode = zipCode;
        this.cvvCode = cvv;

        // A typed card gets the zip and CVV attached and is charged or pre-authorized; for a
        // pre-auth the real charged amount is set to the pre-auth value first.
        if (cardModel != null) {
            cardModel.setZipCode(this.zipCode);
            cardModel.setCvvCode(cvv);
            if (isPreAuth) {
                paymentParameter.setRealChargedAmount(payment.getPreAuthValue(paymentParameter.getAmount()));
                doPreAuthTransaction();
            } else {
                doCardTransaction();
            }
        } else {
            if (isPreAuth) {
                // A pre-auth started from a swipe still needs a card model to carry zip and CVV,
                // so an empty one is created for it.
                cardModel = new CreditCardModel();
                cardModel.setZipCode(this.zipCode);
                cardModel.setCvvCode(cvv);
                paymentParameter.setRealChargedAmount(payment.getPreAuthValue(paymentParameter.getAmount()));

                doPreAuthTransaction();
            } else {
                // A plain swipe uses the zipCode and cvvCode fields directly.
                doSwipeTransaction();
            }
        }
    }

    /**
     * A cancelled or failed zip entry does nothing, leaving the screen as it was so done can be
     * pressed again.
     */
    @Override
    public void onGetZipCodeFail() {
    }

    /**
     * Tells the shared handler the activity is paused; onResume resumes it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (pauseHandler != null) {
            pauseHandler.pause();
        }
    }

    /**
     * Posts a show or hide message for the dialog through the pause handler.
     * @param handledDialog dialog to show or hide
     * @param show true to show the dialog, false to hide it
     */
    public void handleDialog(DialogFragment handledDialog, boolean show) {
        // The handler is rebound to this instance before posting, and the message is delayed by
        // 100 ms rather than acting on the dialog directly.
        pauseHandler.setActivity(this);
        if (show) {
            pauseHandler.sendMessageDelayed(pauseHandler.createShowDialogMessage(handledDialog), 100);
        } else {
            pauseHandler.sendMessageDelayed(pauseHandler.createHideDialogMessage(handledDialog), 100);
        }
    }

    public void setEmailAddress (String email, boolean needToChange) {
        if (email == null) {
            email = "";
        }
        if (needToChange) {
            StringBuilder builder = new StringBuilder(email);

            // Starting at 1 keeps the first character visible; the loop also stops at the end of
            // the string.
            int atIndex = 1;
            while (atIndex < email.length() && builder.charAt(atIndex) != '@') {
                builder.setCharAt(atIndex, '*');
                atIndex++;
            }
            nsetEmail.setText(builder.toString());
        } else {
            nsetEmail.setText(email);
        }
    }

    /**
     * Copies a non-empty email to the static car, to the car cached in CompanyData under the same
     * id, and to the damage dialog's car when one is set; an empty or null email leaves them
     * unchanged.
     */
    public void updateCarEmail () {
        if (email != null && email.length() > 0) {
            carData.setEmail(email);
            CarData dbCar = CompanyData.getCarById(carData.getId());
            if (dbCar != null) {
                dbCar.setEmail(email);
            }
            if (CheckoutDamageDialogFragment.carData != null) {
                CheckoutDamageDialogFragment.carData.setEmail(email);
            }
        }
    }

    private boolean validateEmail () {
        return true;
    }

    /**
     * Intent that starts this activity; its static getters are how onCreate reads the extras back
     * on a fresh start.
     */
    public static class CustomerTipIntent extends Intent {
        private static final String KEY_MODEL_PAYMENT = "KEY_SIS_MODEL_PAYMENT";
        private static final String KEY_PIN = "KEY_PIN";
        private static final String KEY_MODEL_PAYMENT_PARAMETER = "KEY_MODEL_PAYMENT_PARAMETER";
        private static final String KEY_CARD_BYTES = "KEY_CARD_BYTES";
        private static final String KEY_ADDITIONAL_SERVICES = "KEY_ADDITIONAL_SERVICES";
        private static final String KEY_CREDIT_CARD_MODEL = "KEY_CREDIT_CARD_MODEL";
        private static final String KEY_ZIP_CODE = "KEY_ZIP_CODE";
        private static final String KEY_FROM_MARK_AS_PAID = "KEY_FROM_MARK_AS_PAID";
        private static final String KEY_IS_PRE_AUTH = "KEY_IS_PRE_AUTH";
        private static final String KEY_DONT_SHOW_TIP = "KEY_DONT_SHOW_TIP";
        private static final String KEY_CREDIT_CARD_TRACK_DATA = "KEY_CREDIT_CARD_TRACK_DATA";

        /**
         * Constructor for swiped or track-data payments; it carries card bytes, zip code and track
         * data but no card model.
         */
        public CustomerTipIntent(Context context, ModelPayment payment, String pin, ModelPaymentParameter paymentParameter, byte[] cardBytes, ArrayList<ModelAdditionalService> additionalServices, CarData carData, String zipCode, boolean fromMarkAsPaid, boolean isPreAuth, boolean dontShowTip, CreditCardTrackDataModel creditCardTrackDataModel) {
            super(context, CustomerTipActivity.class);

            putExtra(KEY_MODEL_PAYMENT, payment);
            putExtra(KEY_PIN, pin);
            putExtra(KEY_MODEL_PAYMENT_PARAMETER, paymentParameter);
            putExtra(KEY_CARD_BYTES, cardBytes);
            putExtra(KEY_ADDITIONAL_SERVICES, additionalServices);
            putExtra(KEY_ZIP_CODE, zipCode);
            putExtra(KEY_FROM_MARK_AS_PAID, fromMarkAsPaid);
            putExtra(KEY_IS_PRE_AUTH, isPreAuth);
            putExtra(KEY_DONT_SHOW_TIP, dontShowTip);
            putExtra(KEY_CREDIT_CARD_TRACK_DATA, creditCardTrackDataModel);

            // Building the intent sets the activity's static car at once, before the activity is
            // started.
            CustomerTipActivity.carData = carData;

        }

        /**
         * Constructor for a typed card; zip code, card bytes and track data are not put, so their
         * getters return null.
         */
        public CustomerTipIntent(Context context, ModelPayment payment, String pin, ModelPaymentParameter paymentParameter, CreditCardModel cardModel, ArrayList<ModelAdditionalService> additionalServices, CarData carData, boolean fromMarkAsPaid, boolean isPreAuth, boolean dontShowTip) {
            super(context, CustomerTipActivity.class);

            putExtra(KEY_MODEL_PAYMENT, payment);
            putExtra(KEY_PIN, pin);
            putExtra(KEY_MODEL_PAYMENT_PARAMETER, paymentParameter);
            putExtra(KEY_CREDIT_CARD_MODEL, cardModel);
            putExtra(KEY_ADDITIONAL_SERVICES, additionalServices);
            putExtra(KEY_FROM_MARK_AS_PAID, fromMarkAsPaid);
            putExtra(KEY_IS_PRE_AUTH, isPreAuth);
            putExtra(KEY_DONT_SHOW_TIP, dontShowTip);

            CustomerTipActivity.carData = carData;

        }

        /**
         * The getters return null for a missing object extra and false for a missing boolean.
         */
        public static ModelPayment getModelPayment(Intent intent) {
            return intent.getParcelableExtra(KEY_MODEL_PAYMENT);
        }

        public static String getPin(Intent intent) {
            return intent.getStringExtra(KEY_PIN);
        }

        public static ModelPaymentParameter getModelPaymentParameter(Intent intent) {
            return intent.getParcelableExtra(KEY_MODEL_PAYMENT_PARAMETER);
        }

        public static byte[] getCardBytes(Intent intent) {
            return intent.getByteArrayExtra(KEY_CARD_BYTES);
        }

        /**
         * The services list is read back as a parcelable array list from the extra put by the
         * constructors.
         */
        public static ArrayList<ModelAdditionalService> getAdditionalServices(Intent intent) {
            return intent.getParcelableArrayListExtra(KEY_ADDITIONAL_SERVICES);
        }

        public static CreditCardModel getCreditCardModel(Intent intent) {
            return intent.getParcelableExtra(KEY_CREDIT_CARD_MODEL);
        }

        public static String getZipCode(Intent intent) {
            return intent.getStringExtra(KEY_ZIP_CODE);
        }

        public static boolean getFromMarkAsPaid(Intent intent) {
            return intent.getBooleanExtra(KEY_FROM_MARK_AS_PAID, false);
        }

        public static boolean isPreAuth(Intent intent) {
            return intent.getBooleanExtra(KEY_IS_PRE_AUTH, false);
        }

        /**
         * Reads the don't-show-tip extra; onCreate stores it in dontShowTip, which hides the tip
         * section.
         */
        public static boolean isPayBeforeCheckIn(Intent intent) {
            return intent.getBooleanExtra(KEY_DONT_SHOW_TIP, false);
        }

        public static CreditCardTrackDataModel getCreditCardTrackData(Intent intent) {
            return intent.getParcelableExtra(KEY_CREDIT_CARD_TRACK_DATA);
        }

    }

}

/*
 * Runs the card-entry screen: the user types a card number and an expiry month and year, each
 * field is checked and corrected as it changes, and the icon of the card brand detected from the
 * number is highlighted. Done is enabled only while isFormValid passes; pressing it builds a
 * CreditCardModel and opens CustomerTipActivity, whose result is copied back to this screen's
 * caller. The class also receives the MakeCreditCardTransaction and zip-code callbacks: a zip-code
 * success starts the task, and its result opens a success or failure dialog that sets this
 * activity's result and finishes it. Form values are saved to the Bundle across recreation.
 * carData, the running task and pauseHandler are static and shared across instances.
 */
package k2m.koli;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Calendar;

import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.ZipCodeDialogFragment;
import k2m.koli.model.CreditCardModel;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.task.MakeCreditCardTransaction;
import k2m.koli.utils.Config;
import k2m.koli.utils.CreditCardType;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.MarkAsPaidAction;
import k2m.koli.utils.PauseHandler;
import k2m.koli.utils.Utils;

public class CardPaymentActivity extends MainFragmentActivity implements
		MakeCreditCardTransaction.MakeCreditCardTransactionCallback, ZipCodeDialogFragment.ZipCodeDialogCallback {
	public static final String TAG = CardPaymentActivity.class.getSimpleName();
	/**
	 * Each way of closing the success dialog (Yes, No, Close) pops the back stack, removes the
	 * dialog and returns RESULT_OK with paymentParameter under "parameter". By then the success
	 * handler has set the transaction id on paymentParameter. Exceptions from the fragment calls
	 * are swallowed, so setResult and finish still run.
	 */
	private final CustomDialogFragment.CustomDialogFragmentCallback dialogTransactionSucceededCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {

		@Override
		public void onYesClicked() {
            try {
                getSupportFragmentManager().popBackStack();
                getSupportFragmentManager().beginTransaction().remove(dialogTransactionSucceeded).commitAllowingStateLoss();

            } catch (Exception e) {

            }

			Intent intent = getIntent();
			intent.putExtra("parameter", paymentParameter);
			
			if(fromMarkAsPaid){
				// getIntent() returns the same object as intent, so this flag ends up in the
				// result. Only the Yes path adds it.
				getIntent().putExtra("request", true);
			}
						
			setResult(RESULT_OK, intent);
			finish();
		}

		@Override
		public void onNoClicked() {
			try {
				getSupportFragmentManager().popBackStack();
				getSupportFragmentManager().beginTransaction().remove(dialogTransactionSucceeded).commitAllowingStateLoss();
			} catch (Exception e) {
				
			}
			
			Intent intent = getIntent();
			intent.putExtra("parameter", paymentParameter);
			setResult(RESULT_OK, intent);
			finish();
		}

		@Override
		public void on3rdClicked() {
						
		}

		@Override
		public void onClose() {
			try {
				getSupportFragmentManager().popBackStack();
				getSupportFragmentManager().beginTransaction().remove(dialogTransactionSucceeded).commitAllowingStateLoss();
			} catch (Exception e) {
				
			}
			
			Intent intent = getIntent();
			intent.putExtra("parameter", paymentParameter);
			setResult(RESULT_OK, intent);
			finish();			
		}		
	};

	/**
	 * On the failure dialog, Retry starts the transaction again with the same fee, parameter, card
	 * model and carData. No and Close finish with RESULT_OK but no data, so the caller receives no
	 * "parameter" extra.
	 */
	private final CustomDialogFragment.CustomDialogFragmentCallback dialogTransactionFailedCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {

		@Override
		public void onYesClicked() {
			// An AsyncTask instance can be executed only once, so each retry needs a new
			// MakeCreditCardTransaction.
			makeCreditCardTransaction = new MakeCreditCardTransaction(convenienceFee, paymentParameter, creditCardModel, "", CardPaymentActivity.this, carData);
			makeCreditCardTransaction.execute();
		}

		@Override
		public void onNoClicked() {
			try {
				getSupportFragmentManager().popBackStack();
				getSupportFragmentManager().beginTransaction().remove(dialogTransactionFailed).commitAllowingStateLoss();
			} catch (Exception e) {
				
			}
			
			setResult(RESULT_OK);
			finish();
		}

		@Override
		public void on3rdClicked() {
			
		}

		@Override
		public void onClose() {
			try {
				getSupportFragmentManager().popBackStack();
				getSupportFragmentManager().beginTransaction().remove(dialogTransactionFailed).commitAllowingStateLoss();
			} catch (Exception e) {
				
			}
			
			setResult(RESULT_OK);
			finish();			
		}
	};

    Button btDone;
	/**
	 * Being static, this reference outlives a recreated instance; onResume reads its status to
	 * decide whether the progress dialog is stale.
	 */
	private static MakeCreditCardTransaction makeCreditCardTransaction;

	/**
	 * Keys for the saved-instance Bundle; CardPaymentIntent also reads KEY_DONT_SHOW_TIP from here
	 * when it writes its extras.
	 */
	private static final String KEY_MODEL_PAYMENT = "KEY_SIS_MODEL_PAYMENT";
	private static final String KEY_PIN = "KEY_PIN";
	private static final String KEY_MODEL_PAYMENT_PARAMETER = "KEY_MODEL_PAYMENT_PARAMETER";
	private static final String KEY_CONVENIENCE_FEE = "KEY_CONVENIENCE_FEE";
	private static final String KEY_FROM_MARK_AS_PAID = "KEY_FROM_MARK_AS_PAID";
	private static final String KEY_CREDIT_CARD_MODEL = "KEY_CREDIT_CARD_MODEL";
	private static final String KEY_IS_PREAUTH = "KEY_IS_PREAUTH";
	private static final String KEY_DONT_SHOW_TIP = "KEY_DONT_SHOW_TIP";
	

	ImageView ivAmericanExpress;
	ImageView ivDinersClub;
	ImageView ivDiscover;
	ImageView ivJCB;
	ImageView ivMasterCard;
	ImageView ivVisa;
	
	EditText etMonth;
	EditText etYear;	
	EditText etCardNumber;

	private ModelPayment payment;
	private String pin;
	private ModelPaymentParameter paymentParameter;
	private int convenienceFee;
	private boolean fromMarkAsPaid;
	private CustomDialogFragment dialogTransactionFailed;
	private CustomDialogFragment dialogTransactionSucceeded;
	private CreditCardModel creditCardModel;
	/**
	 * Written as a side effect of every isFormValid call, so it follows the digits last validated.
	 */
	private CreditCardType cardType;
	private boolean isPreAuth;
	private boolean dontShowTip;
	
    /**
     * Created anew in each onCreate for the current activity; dialogs that cannot be shown right
     * away are posted to it, and it is paused and resumed with the activity.
     */
    private static PauseHandler pauseHandler;

    /**
     * Not carried in the intent extras or the saved Bundle; the CardPaymentIntent constructor
     * assigns it, and the Done handler and each transaction read the value last assigned.
     */
    public static CarData carData;
    
	public CardPaymentActivity() {
		super();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // views use it.
        setTheme(Config.getThemeDialog());

        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.card_payment_activity);
		Utils.textViewGradient((TextView) findViewById(R.id.header));

        pauseHandler = new PauseHandler();
        pauseHandler.setActivity(this);

		// A fresh launch reads the intent extras; a recreation reads the Bundle. creditCardModel
		// is restored only here and stays null on a fresh launch until Done is pressed.
		if (savedInstanceState == null) {
            Intent intent = getIntent();
			payment = CardPaymentIntent.getModelPayment(intent);
			pin = CardPaymentIntent.getPin(intent);
			paymentParameter = CardPaymentIntent.getModelPaymentParameter(intent);
			convenienceFee = CardPaymentIntent.getConvenienceFee(intent);
			fromMarkAsPaid = CardPaymentIntent.getFromMarkAsPaid(intent);
			isPreAuth = CardPaymentIntent.isPreAuth(intent);
			dontShowTip = CardPaymentIntent.getDontShowTip(intent);
		} else {
			payment = savedInstanceState.getParcelable(KEY_MODEL_PAYMENT);
			pin = savedInstanceState.getString(KEY_PIN);
			paymentParameter = savedInstanceState
					.getParcelable(KEY_MODEL_PAYMENT_PARAMETER);
			convenienceFee = savedInstanceState.getInt(KEY_CONVENIENCE_FEE);
			fromMarkAsPaid = savedInstanceState.getBoolean(KEY_FROM_MARK_AS_PAID);
			creditCardModel = savedInstanceState.getParcelable(KEY_CREDIT_CARD_MODEL);
			isPreAuth = savedInstanceState.getBoolean(KEY_IS_PREAUTH);
			dontShowTip = savedInstanceState.getBoolean(KEY_DONT_SHOW_TIP);
		}

		etCardNumber = (EditText) findViewById(R.id.etCardNumber);		
		btDone = (Button) findViewById(R.id.btDone);		
		
		ivAmericanExpress = (ImageView) findViewById(R.id.ivAE);		
		ivDinersClub = (ImageView) findViewById(R.id.ivDC);		
		ivDiscover = (ImageView) findViewById(R.id.ivD);		
		ivJCB = (ImageView) findViewById(R.id.ivJCB);		
		ivMasterCard = (ImageView) findViewById(R.id.ivMC);		
		ivVisa = (ImageView) findViewById(R.id.ivV);
		
		etMonth = (EditText) findViewById(R.id.etMonth);
		etYear = (EditText) findViewById(R.id.etYear);

		((ImageView) findViewById(R.id.ivBack)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Hides the soft keyboard of the focused view before closing, so it does
						// not stay on screen over the previous activity.
						View view = getCurrentFocus();
	                    if (view != null) {
	                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	                    }

						finish();
					}
				});
				
		etMonth.addTextChangedListener(monthTextWatcher);
		etYear.addTextChangedListener(yearTextWatcher);
		etCardNumber.addTextChangedListener(cardNumberTextWatcher);		
				
		// All fields start empty, so isFormValid fails and Done starts disabled.
		setButtonDoneState();
		
		btDone.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						View view = getCurrentFocus();
	                    if (view != null) {
	                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	                    }
	                    
						Log.v(TAG, "form valid " + isFormValid());
						
						if (isFormValid()) {							
							// Safe to parse here only because isFormValid has just passed;
							// getCreditCardModel relies on the month and year fields being filled.
							creditCardModel = getCreditCardModel();

							// Request code 65 is matched in onActivityResult, which passes the tip
							// screen's result on to this screen's caller.
							Intent intent = new CustomerTipActivity.CustomerTipIntent(CardPaymentActivity.this, payment, pin, paymentParameter, creditCardModel, carData.getAdditionalServices(), carData, fromMarkAsPaid, isPreAuth, dontShowTip);
                            startActivityForResult(intent, 65);
						} else {
							new CustomDialogFragment(2, getString(R.string.credit_card), getString(R.string.credit_card_form_invalid), null).show(getSupportFragmentManager(), "CustomDialogFragment");
						}
					}
				});
		
		// On recreation the icons are left alone; restoring the card-number text runs
		// cardNumberTextWatcher, which sets them from the restored digits.
		if(savedInstanceState == null){
			setCardTypeIcons(CreditCardType.UNKNOWN);
		}		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// A zip-code dialog that survived recreation still refers to the old activity, so its
		// callback is pointed at this instance.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(ZipCodeDialogFragment.TAG);
		if(fragment != null){
			((ZipCodeDialogFragment)fragment).updateCallback(this);
		}
		
		// If the task finished while the activity was away, the progress dialog it opened is
		// hidden here.
		if (makeCreditCardTransaction != null
				&& makeCreditCardTransaction.getStatus() != AsyncTask.Status.RUNNING) {
			Utils.hideProgressDialog(this);
		}

        pauseHandler.resume();
	}

    @Override
    public void onPause() {
        super.onPause();

        pauseHandler.pause();
    }

	/**
	 * carData is not saved, since it is static and lives outside the Bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(KEY_MODEL_PAYMENT, payment);
		outState.putString(KEY_PIN, pin);
		outState.putParcelable(KEY_MODEL_PAYMENT_PARAMETER, paymentParameter);
		outState.putInt(KEY_CONVENIENCE_FEE, convenienceFee);
		outState.putBoolean(KEY_FROM_MARK_AS_PAID, fromMarkAsPaid);
		outState.putParcelable(KEY_CREDIT_CARD_MODEL, creditCardModel);
		outState.putBoolean(KEY_IS_PREAUTH, isPreAuth);
		outState.putBoolean(KEY_DONT_SHOW_TIP, dontShowTip);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Builds the model from the form: spaces are stripped from the number ("4111 1111" becomes
	 * "41111111") and the expiry fields are parsed as ints. Empty month or year text would make
	 * parseInt throw, so callers check isFormValid first.
	 */
	public CreditCardModel getCreditCardModel(){
		CreditCardModel creditCardModel = new CreditCardModel();
		creditCardModel.setCardNumber(etCardNumber.getText().toString().replaceAll(" ", ""));
		creditCardModel.setExpiryMonth(Integer.parseInt(etMonth.getText().toString()));
		creditCardModel.setExpiryYear(Integer.parseInt(etYear.getText().toString()));
		
		return creditCardModel;
	}
	
	/**
	 * Requires a non-empty number, exactly 2 month characters and exactly 4 year characters. It
	 * then detects the card type from the digits and compares the digit count with the length
	 * CreditCardType gives for that type and number.
	 */
	public boolean isFormValid(){
		if(etCardNumber.getText().length() == 0){
			return false;
		}		
		
		if(etMonth.getText().length() != 2){
			return false;
		}
		
		if(etYear.getText().length() != 4){
			return false;
		}

		// The type and its length are checked on the digits, without the separators the field shows.
		String number = etCardNumber.getText().toString().replaceAll(" ", "");
		cardType = CreditCardType.getCreditCardType(number);
				
		switch (cardType) {
			case AMERICAN_EXPRESS:
				// Card types that fall to the default branch skip the length check entirely.
				if(number.length() != CreditCardType.getCreditCardLength(CreditCardType.AMERICAN_EXPRESS,number)){
					return false;
				}
				break;
			case DINERS_CLUB:
				if(number.length() != CreditCardType.getCreditCardLength(CreditCardType.DINERS_CLUB,number)){
					return false;
				}
				break;
			case DISCOVER:
				if(number.length() != CreditCardType.getCreditCardLength(CreditCardType.DISCOVER,number)){
					return false;
				}
				break;
			case JCB:
				if(number.length() != CreditCardType.getCreditCardLength(CreditCardType.JCB,number)){
					return false;
				}
				break;
			case MASTER_CARD:
				if(number.length() != CreditCardType.getCreditCardLength(CreditCardType.MASTER_CARD,number)){
					return false;
				}
				break;
			case VISA:
				if(number.length() != CreditCardType.getCreditCardLength(CreditCardType.VISA,number)){
					return false;
				}
				break;

			default:
				break;
		}
				
		return true;
	}
	
	/**
	 * Called by every watcher after each edit, so the button follows the form as it is typed.
	 */
	public void setButtonDoneState(){
		if(isFormValid()){
			btDone.setEnabled(true);
		}else{
			btDone.setEnabled(false);
		}
	}
	
	/**
	 * Rejects month input by restoring the previous text. beforeTextChanged keeps the old text,
	 * onTextChanged decides, and afterTextChanged reverts. The only partial entries kept are "0"
	 * and "1"; a two-digit value must be 01 to 12. For example, typing "1" then "3" gives 13,
	 * which reverts to "1"; typing "5" first reverts to empty; "00" parses to 0 and is rejected.
	 */
	TextWatcher monthTextWatcher = new TextWatcher() {
		boolean changeText = false;
		CharSequence before;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			Log.v(TAG, "s " + s + "; start " + start + "; before " + before + "; count " + count + "; after " + after);
			before = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Log.v(TAG, "s " + s + "; start " + start + "; before " + before + "; count " + count);
			
			if (s.length() > 0) {
				int month = Integer.parseInt(s.toString());

				if (s.toString().length() == 1 && (s.toString().equals("0") || s.toString().equals("1"))) {
					changeText = false;
					
				} else if(s.toString().length() == 2 && month >= 1 && month <= 12){
					changeText = false;
					
				}else {
					changeText = true;
				}
				
			} else {
				changeText = false;
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (changeText) {
				Log.v(TAG, "changing text " + before);

				// The watcher detaches itself while restoring the text; otherwise setText would
				// call it again. The cursor is then moved to the end.
				etMonth.removeTextChangedListener(this);
				
				etMonth.setText(before);
				etMonth.setSelection(etMonth.getText().length());

				etMonth.addTextChangedListener(this);
			}
		
			setButtonDoneState();
			
			// Once two month digits are in, focus moves to the year field automatically.
			if(etMonth.getText().length() == 2){
				etYear.requestFocus();
			}
		}
	};

	/**
	 * year is cached on the first beforeTextChanged, from the server time in the location time
	 * zone, and then kept for the life of this watcher.
	 */
	TextWatcher yearTextWatcher = new TextWatcher() {
		boolean changeText = false;
		CharSequence before;
		int year;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			Log.v(TAG, "s " + s + "; start " + start + "; before " + before + "; count " + count + "; after " + after);
			before = s.toString();
			
			if(year == 0){
				Calendar cal = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
				cal.setTimeInMillis(DateUtils.getCurrentServerTimeMillis());
				year = (cal.get(Calendar.YEAR));
			}
		}

		// Only accepts years from the current one up to ten years ahead
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Log.v(TAG, "s " + s + "; start " + start + "; before " + before + "; count " + count);
			
			if (s.length() > 0) {
				Integer.parseInt(s.toString());

				// Each prefix is checked against the cached year. "2" and "20" are accepted as
				// partial input. With three digits, year/10 gives a three-digit prefix D, and only
				// D or D+1 is kept. With four digits the value must be from year to year+10.
				// Anything longer is reverted.
				if (s.toString().length() == 1 && s.toString().equals("2")) {
					changeText = false;
				
				} else if(s.toString().length() == 2 && s.toString().equals("20")){
					changeText = false;
				
				}  else if(s.toString().length() == 3){
					int tempYear = year/10;
					String decade = String.valueOf(tempYear);
					String nextDecade = String.valueOf((tempYear + 1));
					
					if(s.toString().equals(decade) || s.toString().equals(nextDecade)){
						changeText = false;
					}else{
						changeText = true;
					}
					
				}else if(s.toString().length() == 4){
					int year_ = Integer.parseInt(s.toString());
					if(year_ >= year && year_ <= year + 10){
						changeText = false;
					}else{
						changeText = true;
					}
					
				}else {
					changeText = true;
				}
				
			} else {
				changeText = false;
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Same revert pattern as the month watcher: detach, restore the previous text, move
			// the cursor to the end, reattach.
			if (changeText) {
				Log.v(TAG, "changing text " + before);

				etYear.removeTextChangedListener(this);
				
				etYear.setText(before);
				etYear.setSelection(etYear.getText().length());

				etYear.addTextChangedListener(this);
			}
		
			setButtonDoneState();
		}
	};

	/**
	 * Formats the number as groups of four digits separated by spaces. It also uses the digits to
	 * highlight the card brand and move focus on.
	 */
	TextWatcher cardNumberTextWatcher = new TextWatcher() {

		private static final char space = ' ';
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Lengths 5, 10, 15 and so on are separator positions. If a deletion leaves a space at
			// the end, that space is removed; for example "1234 5" loses its "5", and "1234 "
			// becomes "1234".
			if (s.length() > 0 && (s.length() % 5) == 0) {
                final char c = s.charAt(s.length() - 1);
                if (space == c) {
                    s.delete(s.length() - 1, s.length());
                }
            }
            // When a digit lands on a separator position, a space is inserted before it: "12345"
            // becomes "1234 5". Once four groups exist (split gives 4 parts), no more spaces are
            // added, so this watcher inserts at most three.
            if (s.length() > 0 && (s.length() % 5) == 0) {
                char c = s.charAt(s.length() - 1);
                // Only if its a digit where there should be a space we insert a space
                if (Character.isDigit(c) && TextUtils.split(s.toString(), String.valueOf(space)).length <= 3) {
                    s.insert(s.length() - 1, String.valueOf(space));
                }
            }
            
            CreditCardType creditCardType = CreditCardType.getCreditCardType(s.toString().replaceAll(" ", ""));
            
            setCardTypeIcons(creditCardType);
            setButtonDoneState();
           
            // When the digit count matches the expected length for the detected type, focus moves
            // to the month field.
            if(s.toString().replaceAll(" ", "").length() == CreditCardType.getCreditCardLength(creditCardType,s.toString().replaceAll(" ", ""))){
            	etMonth.requestFocus();
            }
		}
		
	};	
	
	/**
	 * Does nothing but refresh the Done button after each change.
	 */
	TextWatcher cvvTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			setButtonDoneState();
		}
	};
	
	/**
	 * Does nothing but refresh the Done button after each change.
	 */
	TextWatcher restTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			setButtonDoneState();
		}
	};

    /**
     * Handles the tip screen's result. On RESULT_OK with a non-null "parameter", it copies that
     * value and any "request" or "print" flags into this activity's intent and finishes with
     * RESULT_OK. Otherwise this screen stays open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 65 && resultCode == RESULT_OK && data != null) {
            ModelPaymentParameter parameter = data.getParcelableExtra("parameter");

            if (parameter != null) {
                Intent intent = getIntent();
                intent.putExtra("parameter", parameter);

                if(data.hasExtra("request")) {
                    intent.putExtra("request", data.getBooleanExtra("request", false));
                }

                if(data.hasExtra("print")) {
                    intent.putExtra("print", data.getBooleanExtra("print", false));
                }

                setResult(RESULT_OK, intent);
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the progress dialog that the success and error callbacks and onResume later hide.
     */
    @Override
	public void onMakeCreditCardTransactionPreExecute() {
		Utils.showProgressDialog(this, "Credit Card","Authorizing...");
	}

	/**
	 * Stores the transaction id returned by the task on paymentParameter and marks it as a
	 * pre-auth payment. The success dialog is built with three buttons only when fromMarkAsPaid is
	 * set and CompanyData reports a mark-as-paid action other than TAKE_PAYMENT. In every other
	 * case it is the two-button variant.
	 */
	@Override
	public void onMakeCreditCardTransactionSuccess(long id) {
		Utils.hideProgressDialog(this);

        paymentParameter.setId(id);
        paymentParameter.setPreAuthPayment(true);

		if (!fromMarkAsPaid) {
			dialogTransactionSucceeded = new CustomDialogFragment(2, getString(R.string.success), getString(R.string.transaction_approved), dialogTransactionSucceededCallback);
		} else {
			if(CompanyData.getMarkAsPaidAction() != null && CompanyData.getMarkAsPaidAction() != MarkAsPaidAction.TAKE_PAYMENT){
				dialogTransactionSucceeded = new CustomDialogFragment(3, getString(R.string.success), getString(R.string.transaction_approved), getString(R.string.done_request),
						getString(R.string.ok), dialogTransactionSucceededCallback, 0);
			}else{
				dialogTransactionSucceeded = new CustomDialogFragment(2, getString(R.string.success), getString(R.string.transaction_approved), dialogTransactionSucceededCallback);	
			}
			
		}

		// show() throws if the activity state has already been saved. In that case the dialog is
		// posted to pauseHandler with a 100 ms delay, and this activity pauses and resumes that
		// handler along with itself.
		try {
			dialogTransactionSucceeded.show(getSupportFragmentManager(), "DialogTransactionSucceeded");
		} catch (Exception e) {
			e.printStackTrace();
			pauseHandler.sendMessageDelayed(pauseHandler.createShowDialogMessage(dialogTransactionSucceeded), 100);
		}
	}

	/**
	 * Whatever errorCode is reported, the same failure dialog appears with Retry and Cancel, wired
	 * to dialogTransactionFailedCallback.
	 */
	@Override
	public void onMakeCreditCardTransactionError(int errorCode) {
		Utils.hideProgressDialog(this);

		dialogTransactionFailed = new CustomDialogFragment(3,
				getString(R.string.failure), getString(R.string.transaction_failed),
				getString(R.string.retry), getString(R.string.cancel), dialogTransactionFailedCallback, 0);

		// Same fallback as the success path when the dialog cannot be shown right now.
		try {
			dialogTransactionFailed.show(getSupportFragmentManager(), "DialogTransactionFailed");
		} catch (Exception e) {
			e.printStackTrace();
			pauseHandler.sendMessageDelayed(pauseHandler.createShowDialogMessage(dialogTransactionFailed), 100);
		}
	}

	/**
	 * Adds the zip and CVV typed into the dialog to creditCardModel, which must already have been
	 * set by Done or restored from the Bundle. It then starts a new transaction task.
	 */
	@Override
	public void onGetZipCodeSuccess(String zipCode, String typedCvvCode) {
		creditCardModel.setZipCode(zipCode);
		creditCardModel.setCvvCode(typedCvvCode);

		makeCreditCardTransaction = new MakeCreditCardTransaction(convenienceFee, paymentParameter, creditCardModel, "", CardPaymentActivity.this, carData);
		makeCreditCardTransaction.execute();
	}
	
	@Override
	public void onGetZipCodeFail() {

	}
	
	/**
	 * Greys out each brand icon that does not match, with saturation 0 and a white background, and
	 * shows the matching one in full colour with the selected background. Saturation 1 leaves the
	 * colours unchanged. UNKNOWN matches no icon, so all six are greyed out.
	 */
	public void setCardTypeIcons(CreditCardType creditCardType){
		
		ColorMatrix matrixA= new ColorMatrix();
		matrixA.setSaturation(0);
		
		ColorMatrixColorFilter filterA = new ColorMatrixColorFilter(matrixA);	
		
		ColorMatrix matrixB= new ColorMatrix();
		matrixB.setSaturation(1);
		ColorMatrixColorFilter filterB = new ColorMatrixColorFilter(matrixB);
		
		if(creditCardType != CreditCardType.AMERICAN_EXPRESS){
			ivAmericanExpress.setColorFilter(filterA);
			ivAmericanExpress.setBackgroundColor(Color.WHITE);
		}else{
			ivAmericanExpress.setColorFilter(filterB);
			ivAmericanExpress.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_credit_card_type));
		}
		
		if(creditCardType != CreditCardType.DINERS_CLUB){
			ivDinersClub.setColorFilter(filterA);
			ivDinersClub.setBackgroundColor(Color.WHITE);
		}else{
			ivDinersClub.setColorFilter(filterB);
			ivDinersClub.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_credit_card_type));
		}
		
		if(creditCardType != CreditCardType.DISCOVER){
			ivDiscover.setColorFilter(filterA);
			ivDiscover.setBackgroundColor(Color.WHITE);
		}else{
			ivDiscover.setColorFilter(filterB);
			ivDiscover.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_credit_card_type));
		}
		
		if(creditCardType != CreditCardType.JCB){
			ivJCB.setColorFilter(filterA);
			ivJCB.setBackgroundColor(Color.WHITE);
		}else{
			ivJCB.setColorFilter(filterB);
			ivJCB.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_credit_card_type));
		}
		
		if(creditCardType != CreditCardType.MASTER_CARD){
			ivMasterCard.setColorFilter(filterA);
			ivMasterCard.setBackgroundColor(Color.WHITE);
		}else{
			ivMasterCard.setColorFilter(filterB);
			ivMasterCard.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_credit_card_type));
		}
		
		if(creditCardType != CreditCardType.VISA){
			ivVisa.setColorFilter(filterA);
			ivVisa.setBackgroundColor(Color.WHITE);
		}else{
			ivVisa.setColorFilter(filterB);
			ivVisa.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_credit_card_type));
		}
	}

    /**
     * Builds the launch intent for this activity, and its static getters read the values back,
     * falling back to 0 or false when an extra is missing. Building one also assigns the static
     * carData, even if the intent is never started.
     */
    public static class CardPaymentIntent extends Intent {
        private static final String KEY_MODEL_PAYMENT = "KEY_SIS_MODEL_PAYMENT";
        private static final String KEY_PIN = "KEY_PIN";
        private static final String KEY_MODEL_PAYMENT_PARAMETER = "KEY_MODEL_PAYMENT_PARAMETER";
        private static final String KEY_CONVENIENCE_FEE = "KEY_CONVENIENCE_FEE";
        private static final String KEY_FROM_MARK_AS_PAID = "KEY_FROM_MARK_AS_PAID";
        private static final String KEY_IS_PREAUTH = "KEY_IS_PREAUTH";

        public CardPaymentIntent(Context context, ModelPayment payment, String pin, ModelPaymentParameter parameter, CarData carData, int convenienceFee, boolean fromMarkAsPaid, boolean isPreauth, boolean dontShowTip) {
            super(context, CardPaymentActivity.class);

            putExtra(KEY_MODEL_PAYMENT, payment);
            putExtra(KEY_PIN, pin);
            putExtra(KEY_MODEL_PAYMENT_PARAMETER, parameter);
            putExtra(KEY_CONVENIENCE_FEE, convenienceFee);
            putExtra(KEY_FROM_MARK_AS_PAID, fromMarkAsPaid);
            putExtra(KEY_IS_PREAUTH, isPreauth);
            putExtra(KEY_DONT_SHOW_TIP, dontShowTip);
            CardPaymentActivity.carData = carData;
        }

        public static ModelPayment getModelPayment(Intent intent) {
            return (ModelPayment) intent.getParcelableExtra(KEY_MODEL_PAYMENT);
        }

        public static String getPin(Intent intent) {
            return intent.getStringExtra(KEY_PIN);
        }

        public static ModelPaymentParameter getModelPaymentParameter(Intent intent) {
            return (ModelPaymentParameter) intent.getParcelableExtra(KEY_MODEL_PAYMENT_PARAMETER);
        }

        public static int getConvenienceFee(Intent intent) {
            return intent.getIntExtra(KEY_CONVENIENCE_FEE, 0);
        }

        public static boolean getFromMarkAsPaid(Intent intent) {
            return intent.getBooleanExtra(KEY_FROM_MARK_AS_PAID, false);
        }

        public static boolean isPreAuth(Intent intent) {
            return intent.getBooleanExtra(KEY_IS_PREAUTH, false);
        }

        public static boolean getDontShowTip(Intent intent) {
            return intent.getBooleanExtra(KEY_DONT_SHOW_TIP, false);
        }
    }

}

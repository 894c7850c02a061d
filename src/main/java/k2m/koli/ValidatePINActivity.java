/*
 * Shows a dialog-style PIN prompt fed by a KeyboardNumpad. The numpad callbacks build the PIN one
 * digit at a time in pinString, while the visible field shows one asterisk per digit. When the PIN
 * reaches CompanyData.getPinLength, it is checked according to the intent flags. A valid PIN
 * returns RESULT_OK with the PIN, the checkout flag and CAR_ID. An invalid one shows a toast and
 * clears the entry. The OK icon closes the screen without setting a result.
 */
package k2m.koli;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import k2m.koli.model.ModelEmployee;
import k2m.koli.utils.Config;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

public class ValidatePINActivity extends MainFragmentActivity implements
		KeyboardNumpad.KeyboardNumpadCallback {
	public static final String TAG = "ValidatePINActivity";
	public static final String INTENT_EXTRA_PIN_STRING = "INTENT_EXTRA_PIN_STRING";
	public static final String INTENT_EXTRA_CHECK_IS_USER_LOGGED = "INTENT_EXTRA_CHECK_IS_USER_LOGGED";
	public static final String INTENT_EXTRA_CHECK_IS_USER_SUPERVISOR = "INTENT_EXTRA_CHECK_IS_USER_SUPERVISOR";
	public static final String INTENT_EXTRA_CHECKOUT = "INTENT_EXTRA_CHECKOUT";
	/**
	 * Shows only asterisks; the real digits are kept in pinString.
	 */
	private TextView pinEditText;
	private String pinString = "";
	private boolean checkIsUserLogged, checkIsSupervisor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Config.getThemeDialog());

		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.validate_pin_dialog);
		
		if(!getResources().getBoolean(R.bool.isTablet) && Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
		{
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		
		Utils.setHeader(findViewById(R.id.header), 0, getString(R.string.header_enterpin));
		
		Intent intent = getIntent();
		if (intent != null) {
			checkIsUserLogged = intent.getBooleanExtra(
					INTENT_EXTRA_CHECK_IS_USER_LOGGED, false);
			checkIsSupervisor = intent.getBooleanExtra(
					INTENT_EXTRA_CHECK_IS_USER_SUPERVISOR, false);
		}

		pinEditText = (EditText) findViewById(R.id.pinEditText);
		pinEditText
				.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
		pinEditText.setText("");
		pinString = "";
		// Both the digits and the mask are restored, so they stay the same length.
		if (savedInstanceState != null) {
			pinString = savedInstanceState.getString("pinString");
			pinEditText
					.setText(savedInstanceState.getString("pinEdittext"));
		}
		// TYPE_NULL keeps the system keyboard away, so input comes only from the numpad callbacks.
		pinEditText.setInputType(InputType.TYPE_NULL);
		pinEditText.setInputType(InputType.TYPE_NULL);

		new KeyboardNumpad(findViewById(R.id.keyboardNumeric), this, 2);

		ImageView ivOK = (ImageView) findViewById(R.id.ivOK);
		ivOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult gives the caller RESULT_CANCELED.
				ValidatePINActivity.this.finish();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("pinString", pinString);
		CharSequence pinEdittext = pinEditText.getText();
		if (pinEdittext != null) {
			outState.putString("pinEdittext", pinEdittext.toString());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void keyboardNumpadAddChar(String number) {
		// add char to pin edittext
		if (pinString.length() >= CompanyData.getPinLength())
			return;
		// Adds one asterisk per digit, e.g. "**" becomes "***" after the third digit.
		CharSequence pinEdittext = pinEditText.getText();
		if (pinEdittext != null) {
			String toPrint = pinEdittext.toString();
			toPrint += "*";
			pinEditText.setText(toPrint);
		}
		pinString += number;
		
		boolean pinOK;

		// check if pin in database
		if (pinString.length() == CompanyData.getPinLength()) {
			// In a special event, when both a logged user and a supervisor are required, the PIN
			// is judged only by the scheduled role of the matching active employee.
			if (CompanyData.isSpecialEvent() && checkIsUserLogged && checkIsSupervisor) {
				long empId = ModelEmployee.getActiveEmpFromPin(pinString);
				// role 2 is required when a supervisor is asked for
				pinOK = CompanyData.getSpecialEventInfo().getScheduledEmployeeRoleByEmpId(empId) == 2;
			} else {
				// The logged flag selects the stricter check that also requires the employee to be
				// active.
				pinOK = checkIsUserLogged ? ModelEmployee
						.isPinCorrectAndEmpIsActive(pinString) : ModelEmployee
						.isPinCorrect(pinString);
			}
		} else
			pinOK = false;

		// The caller's checkout flag and CAR_ID are passed straight back along with the PIN.
		if (pinOK) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra(INTENT_EXTRA_PIN_STRING, pinString);
			resultIntent.putExtra(INTENT_EXTRA_CHECKOUT,
					getIntent().getBooleanExtra(INTENT_EXTRA_CHECKOUT, false));
			resultIntent.putExtra("CAR_ID",
					getIntent().getStringExtra("CAR_ID"));
			setResult(RESULT_OK, resultIntent);
			ValidatePINActivity.this.finish();
		} else if (pinString.length() >= CompanyData.getPinLength()) {
			String errorMsg;
			if (checkIsSupervisor)
				errorMsg = getString(R.string.incorrectpin_or_emp_is_not_logged_in_or_not_supervisor);
			else {
				errorMsg = getString(R.string.incorrectpin_or_emp_is_not_logged_in);
			}
			ValetToast.Companion.makeText(ValidatePINActivity.this, errorMsg, Toast.LENGTH_LONG).show();
			// Reuses the OK callback to clear both the mask and the digits.
			keyboardNumpadOK();
		}
	}

	@Override
	public void keyboardNumpadDeleteChar() {
		CharSequence pinEdittext = pinEditText.getText();
		if (pinEdittext != null && pinEdittext.toString().length() > 0) {
			String toPrint = pinEdittext.toString();
			toPrint = toPrint.substring(0, toPrint.length() - 1);
			pinEditText.setText(toPrint);
			if (pinString.length() > 0) {
				// The digits are cut to the mask's new length to keep both in step: "**" with "12"
				// becomes "*" with "1".
				pinString = pinString.substring(0, toPrint.length());
			}
		}
	}

	/**
	 * A long press on delete does nothing.
	 */
	@Override
	public void keyboardNumpadDeleteCharLongPress() {
	}

	@Override
	public void keyboardNumpadOK() {
		pinEditText.setText("");
		pinString = "";
	}
}

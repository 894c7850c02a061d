/*
 * Runs a dialog-themed screen for replacing a car's ticket code: it shows the current code, takes
 * a new one from an NFC text tag or a barcode scan, and needs a numpad PIN before the Done button
 * can return it. Both input paths pass the scanned text to isStickerTypeCorrect. That method
 * rejects numeric codes and the old code, shows a dialog for cards already on another car or
 * reported lost, and otherwise stores newCode. The fields newCode, pinString and pinValidated are
 * shared state; setScanningMode and setValidateForm redraw the UI from them after each change. The
 * code pressing Done reaches the caller as a RESULT_OK extra under KEY_NEW_CODE.
 */
package k2m.koli;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.model.ModelEmployee;
import k2m.koli.nfc.NfcReaderWriterActivity;
import k2m.koli.utils.Config;
import k2m.koli.utils.OnBarcodeScannerClickListener;
import k2m.koli.utils.TezTicketFormatter;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * sticker is invalid, empty -> toast
 */
public class ChangeTEZCodeActivity extends NfcReaderWriterActivity implements KeyboardNumpad.KeyboardNumpadCallback {

    public static final String TAG = ChangeTEZCodeActivity.class.getSimpleName();

    /**
     * These keys are used both for launch intent extras and for the saved-instance bundle, so one
     * name maps each value in both places.
     */
    public static final String KEY_PIN_VALIDATED = "KEY_PIN_VALIDATED";
    public static final String KEY_PIN_STRING = "KEY_PIN_STRING";
    public static final String KEY_OLD_CODE = "KEY_OLD_CODE";
    public static final String KEY_NEW_CODE = "KEY_NEW_CODE";
    public static final String KEY_CAR_ID = "KEY_CAR_ID";
    public static final String KEY_CHECK_IS_USER_SUPERVISOR = "INTENT_EXTRA_CHECK_IS_USER_SUPERVISOR";
    public static final String KEY_CHECK_IS_USER_LOGGED = "INTENT_EXTRA_CHECK_IS_USER_LOGGED";

    // request code used for the barcode scanner
    private static final int REQUEST_SCAN_TICKET = 97;

    private EditText etPin;
    /**
     * Set only after a full-length PIN passes the check in keyboardNumpadAddChar, and cleared by
     * any delete or reset; setValidateForm needs it true to enable Done.
     */
    private boolean pinValidated = false;
    /**
     * Holds the real PIN digits, while etPin shows one asterisk per digit.
     */
    private String pinString;
    private String oldCode;
    /**
     * Empty or null means no acceptable sticker has been read yet, which keeps the scan prompt
     * visible and Done disabled.
     */
    private String newCode;
    private boolean checkIsUserLogged;
    private boolean checkIsSupervisor;
    /**
     * Id of the car being edited; a card already linked to this same car is not reported as in
     * use.
     */
    private String carId;

    private LinearLayout llNewCode;
    private LinearLayout llScanTicket;
    private TextView tvNewCode;
    private Button btDone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that views inflated afterwards use the dialog
        // styling.
        setTheme(Config.getThemeDialog());
        super.onCreate(savedInstanceState);

        // Android needs window features requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_change_tezcode);

        pinString = "";

        TextView tvCurrentCode = (TextView)findViewById(R.id.tvCurrentCode);
        llNewCode = (LinearLayout)findViewById(R.id.llNewCode);
        llScanTicket = (LinearLayout)findViewById(R.id.llScanTicket);
        tvNewCode = (TextView)findViewById(R.id.tvNewCode);
        btDone = (Button)findViewById(R.id.btOK);
        
        etPin = (EditText)findViewById(R.id.pinEditText);

        if (CompanyData.isTEZTicketBarcodeReaderEnabled()) {
            ImageView ivScan = (ImageView) findViewById(R.id.ivScan);
            ivScan.setVisibility(View.VISIBLE);

            ivScan.setOnClickListener(new OnBarcodeScannerClickListener(this, REQUEST_SCAN_TICKET));
        }
        else {
            findViewById(R.id.ivScan).setVisibility(View.GONE);
        }

        TextView tvHeader = findViewById(R.id.tvTitle);
        tvHeader.setText(getString(R.string.change_tez_code_header));
        if (Config.getTheme() == R.style.Theme_Dark) {
            Utils.textViewGradient(findViewById(R.id.tvTitle));
        }

        View btnBack = findViewById(R.id.ivBack);

        btnBack.setOnClickListener(view -> finish());

        // On first launch, values come from the intent extras. After recreation, they come from
        // the bundle written in onSaveInstanceState, which also restores the partly typed PIN and
        // its validation flag.
        if (savedInstanceState == null && getIntent() != null) {
            oldCode = getIntent().getStringExtra(KEY_OLD_CODE);
            newCode = getIntent().getStringExtra(KEY_NEW_CODE);
            checkIsUserLogged = getIntent().getBooleanExtra(KEY_CHECK_IS_USER_LOGGED, false);
            checkIsSupervisor = getIntent().getBooleanExtra(KEY_CHECK_IS_USER_SUPERVISOR, false);
            carId = getIntent().getStringExtra(KEY_CAR_ID);
        }
        else if (savedInstanceState != null) {
            oldCode = savedInstanceState.getString(KEY_OLD_CODE);
            newCode = savedInstanceState.getString(KEY_NEW_CODE);
            checkIsUserLogged = savedInstanceState.getBoolean(KEY_CHECK_IS_USER_LOGGED);
            checkIsSupervisor = savedInstanceState.getBoolean(KEY_CHECK_IS_USER_SUPERVISOR);
            pinString = savedInstanceState.getString(KEY_PIN_STRING);
            pinValidated = savedInstanceState.getBoolean(KEY_PIN_VALIDATED);
            carId = savedInstanceState.getString(KEY_CAR_ID);
        }

        if (newCode != null && newCode.length() != 0) {
            llNewCode.setVisibility(View.VISIBLE);
            llScanTicket.setVisibility(View.GONE);
            tvNewCode.setText(newCode);
        }
        else {
            llNewCode.setVisibility(View.GONE);
            llScanTicket.setVisibility(View.VISIBLE);
        }

        tvCurrentCode.setText(oldCode);

        // A PIN shorter than the configured length cannot have been validated, so Done starts
        // disabled.
        if (pinString.length() != CompanyData.getPinLength())
            btDone.setEnabled(false);

        new KeyboardNumpad(findViewById(R.id.keyboardNumeric), this, 2);

        // With no input type the system keyboard stays hidden, so digits arrive only through the
        // numpad callbacks below.
        etPin.setInputType(InputType.TYPE_NULL);

        setScanningMode();

        // The click is ignored while no new code exists, even if the button was somehow enabled.
        btDone.setOnClickListener(v -> {
            if (newCode != null && newCode.length() > 0) {
                Intent intent = new Intent();
                intent.putExtra(KEY_NEW_CODE, newCode);

                setResult(RESULT_OK, intent);

                finish();
            }
        });

        setDetecting(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves every field restored in onCreate's bundle branch, under the same keys.
        outState.putString(KEY_PIN_STRING, pinString);
        outState.putString(KEY_OLD_CODE, oldCode);
        outState.putString(KEY_NEW_CODE, newCode);
        outState.putBoolean(KEY_CHECK_IS_USER_SUPERVISOR, checkIsSupervisor);
        outState.putBoolean(KEY_CHECK_IS_USER_LOGGED, checkIsUserLogged);
        outState.putBoolean(KEY_PIN_VALIDATED, pinValidated);
        outState.putString(KEY_CAR_ID, carId);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (RESULT_OK == resultCode && requestCode == REQUEST_SCAN_TICKET) {

            // The real request code is already checked above, so the integrator's own code is
            // passed to make parseActivityResult accept the data. The alpha part of the scanned
            // contents then goes through the same check as NFC tags.
            IntentResult result = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data);

            if (result != null) {
                String code = new TezTicketFormatter().extractAlphaCode(result.getContents());

                if (!isStickerTypeCorrect(code, oldCode)) {
                    ValetToast.Companion.makeText(this, getString(R.string.incorrect_sticker_type), 0).show();
                }
            }
        }
    }

    /**
     * Switches between the scan prompt and the new-code panel. Called again from
     * isStickerTypeCorrect once newCode is set.
     */
    public void setScanningMode() {
        if (newCode == null || newCode.length() == 0) {
            llNewCode.setVisibility(View.GONE);
            llScanTicket.setVisibility(View.VISIBLE);
        }
        else {
            llNewCode.setVisibility(View.VISIBLE);
            llScanTicket.setVisibility(View.GONE);
            tvNewCode.setText(newCode);
        }
    }

    public void setValidateForm() {
        // Done is enabled only when both a new code and a validated PIN are present. Example: PIN
        // validated but nothing scanned gives false.
        btDone.setEnabled(newCode != null && newCode.length() > 0 && pinValidated);
    }

    @Override
    protected void readRawNdefMessages(NdefMessage[] ndefMessages) {
        // nalepka zbliży się

        if (ndefMessages.length > 0 && ndefMessages[0] != null && ndefMessages[0].getRecords().length > 0 && ndefMessages[0].getRecords()[0] != null) {
            // Only the first record of the first message is examined; the guard above ensures both
            // exist and are non-null.
            NdefRecord record = ndefMessages[0].getRecords()[0];
            byte[] payload = record.getPayload();

            try {
                // The first byte of the record ID is read only for logging. An empty ID throws,
                // and the catch logs the last index of Config.vipKey instead; neither value is
                // used further.
                ByteBuffer buf = ByteBuffer.wrap(record.getId());

                byte keyId = buf.get();

                Log.v(TAG, "KeyId:" + keyId);
            }
            catch (Exception e) {
                e.printStackTrace();

                int keyId = Config.vipKey.length - 1;

                Log.v(TAG, "Caught KeyId:" + keyId);
            }

            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                // In a text record the status byte's top bit (octal 0200) picks UTF-16 over UTF-8,
                // and its low six bits (octal 0077) give the language-code length. Example: status
                // 0x02 means UTF-8 with a two-byte language code, so the text starts at index 3
                // and is payload.length - 3 bytes long.
                String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
                int languageCodeLength = payload[0] & 0077;

                try {
                    String text = new String(payload, languageCodeLength + 1,
                            payload.length - languageCodeLength - 1, textEncoding);

                    if (text.startsWith("TEZTICKET")) {

                        Log.v(TAG, "TEZ TICKET: " + text);

                        // Returning here skips the final toast; every other path reaches it,
                        // including non-text records, text without the prefix, and codes rejected
                        // below.
                        if (isStickerTypeCorrect(text, oldCode))
                            return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        ValetToast.Companion.makeText(this, getString(R.string.incorrect_sticker_type), 0).show();
    }

    /**
     * Returns false only for a numeric code or one equal to the current code; callers show the
     * incorrect-sticker toast then. True means the code was handled, either by storing it or by
     * showing a dialog. Example: "TEZTICKETAB12" becomes "AB12"; "TEZTICKET123" becomes "123",
     * which is numeric, so it returns false.
     */
    private boolean isStickerTypeCorrect(String result, String oldCode) {
        String code = result.replace("TEZTICKET", "");

        if (NumberUtils.isNumber(code) || code.equals(oldCode)) {
            return false;
        }
        else {
            CarData carData = CompanyData.getCarByTezCard(code);
            if (carData != null) {
                // A card found on a different car whose status id is not "32" shows the in-use
                // dialog and leaves newCode unchanged.
                if (!carData.getvALDictCarStatusId().equals("32") && !carData.getId().equals(carId)) {
                    CustomDialogFragment customDialogFragment = new CustomDialogFragment(5, MainScreenActivity.getResString(R.string.card_in_use), MainScreenActivity.getResString(R.string.card_in_use_desc));
                    customDialogFragment.show(getSupportFragmentManager(), "CustomDialogFragment");

                    return true;
                }
            }

            // Only codes absent from the lost-card list are accepted. Accepting one refreshes both
            // the visible panel and the Done button state.
            if (!CompanyData.getLostTezCards().contains(code)) {
                newCode = code;

                setScanningMode();
                setValidateForm();
            }
            else {
                CustomDialogFragment customDialogFragment = new CustomDialogFragment(5,  MainScreenActivity.getResString(R.string.lost_card), MainScreenActivity.getResString(R.string.tez_card_cannot_be_used));
                customDialogFragment.show(getSupportFragmentManager(), "CustomDialogFragment");
            }

            return true;
        }
    }

    @Override
    protected void readEmptyNdefMessage() {
        // Empty tags and tags without NDEF data get the same incorrect-sticker toast as rejected
        // codes.
        ValetToast.Companion.makeText(this, getString(R.string.incorrect_sticker_type), 0).show();
    }

    @Override
    protected void readNonNdefMessage() {
        // coś co nie jest nalepką TEZ Ticket
        ValetToast.Companion.makeText(this, getString(R.string.incorrect_sticker_type), 0).show();
    }

    // w tej akcji nie potrzebujemy tych metod więc stub
    @Override
    protected NdefMessage createNdefMessage() {
        // This screen only reads tags and never writes one, so no message is supplied.
        return null;
    }

    @Override
    protected void onNfcStateChange(boolean enabled) {

    }

    @Override
    protected void onNfcStateEnabled() {

    }

    @Override
    protected void onNfcStateDisabled() {

    }

    @Override
    protected void writeNdefSuccess() {

    }

    @Override
    protected void writeNdefFailed(Exception e) {

    }

    @Override
    protected void writeNdefCannotWriteTech() {

    }

    @Override
    protected void writeNdefNotWritable() {

    }

    @Override
    protected void writeNdefTooSmall(int required, int size) {

    }

    @Override
    protected void onNfcFeatureNotFound() {

    }

    @Override
    public void keyboardNumpadAddChar(String ch) {
        // Extra digits are dropped once the PIN reaches the configured length.
        if (pinString.length() >= CompanyData.getPinLength())
            return;

        if (etPin.getText() != null) {
            String editText = etPin.getText().toString();

            editText += "*";

            etPin.setText(editText);
        }

        pinString += ch;

        // Validation runs exactly when the last digit arrives. During a special event, when the
        // user must be logged in and a supervisor, the employee found from the PIN must have
        // scheduled role 2. Otherwise a logged-in requirement adds an active-employee check to the
        // plain PIN check.
        if (pinString.length() == CompanyData.getPinLength()) {

            boolean pinCorrect;

            if (CompanyData.isSpecialEvent() && checkIsUserLogged && checkIsSupervisor) {
                long empId = ModelEmployee.getActiveEmpFromPin(pinString);

                pinCorrect = CompanyData.getSpecialEventInfo().getScheduledEmployeeRoleByEmpId(empId) == 2;
            }
            else {
                pinCorrect = checkIsUserLogged ? ModelEmployee.isPinCorrectAndEmpIsActive(pinString) : ModelEmployee.isPinCorrect(pinString);
            }

            if (pinCorrect) {
                pinValidated = true;
                setValidateForm();
            } else {
                if (checkIsSupervisor)
                    ValetToast.Companion.makeText(this, getString(R.string.incorrectpin_or_emp_is_not_logged_in_or_not_supervisor), Toast.LENGTH_LONG).show();
                else
                    ValetToast.Companion.makeText(this, getString(R.string.incorrectpin_or_emp_is_not_logged_in_short), Toast.LENGTH_LONG).show();

                // A wrong PIN clears the field and the digits, so the user starts over.
                keyboardNumpadOK();
            }

            // After a full PIN, the scan prompt is shown whether or not the PIN passed, as long as
            // no new code exists yet.
            if (newCode == null || newCode.length() == 0)
                ValetToast.Companion.makeText(this, getString(R.string.change_tez_code_please_scan), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void keyboardNumpadDeleteChar() {
        if (etPin.getText() != null) {
            String editText = etPin.getText().toString();

            if (editText.length() > 0) {
                editText = editText.substring(0, editText.length() - 1);

                etPin.setText(editText);

                if (pinString.length() > 0) {
                    // pinString is cut to the shortened mask's length, so the digits stay in step
                    // with the asterisks shown.
                    pinString = pinString.substring(0, editText.length());
                }
            }
        }

        // Any deletion drops validation, so a changed PIN must be completed and checked again.
        pinValidated = false;
        setValidateForm();
    }

    @Override
    public void keyboardNumpadDeleteCharLongPress() {

    }

    @Override
    public void keyboardNumpadOK() {
        // Clears the mask, the digits and the validation flag together, which disables Done.
        etPin.setText("");
        pinString = "";
        pinValidated = false;

        setValidateForm();
    }

}

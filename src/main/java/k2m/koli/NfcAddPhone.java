/*
 * Lets the user enter a phone number on an on-screen numpad, formatting and validating it through
 * PhoneFormatterNew. A country code can be picked from a dialog. Each key press or country change
 * rewrites the text field from the formatter's output. The info text and yes/no buttons are shown
 * only while the number validates. The yes/no handler finishes the activity with the number and a
 * save flag as result extras. Screen dimming is inherited from MainFragmentActivity.
 */
package k2m.koli;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import k2m.koli.components.NoSelectionEditText;
import k2m.koli.dialog.CountryCodeDialogFragment;
import k2m.koli.utils.Config;
import k2m.koli.utils.CountryCode;
import k2m.koli.utils.PhoneFormatterNew;
import k2m.koli.utils.Utils;

public class NfcAddPhone extends MainFragmentActivity implements KeyboardNumpad.KeyboardNumpadCallback, CountryCodeDialogFragment.CountryCodeCallback {
    /**
     * The tag takes NfcServer's class name, not this class's.
     */
    public static String TAG = NfcServer.class.getSimpleName();
    public static String KEY_EXTRA_PHONE = "KEY_EXTRA_PHONE";
    public static String KEY_EXTRA_PHONE_SAVE = "KEY_EXTRA_PHONE_SAVE";

    private Button btCountry;
    private LinearLayout llButtons;
    private Button btNo;
    private Button btYes;
    private NoSelectionEditText etPhone;
    private ImageView ivCheckPhone;
    private TextView tvInfo;

    /**
     * Holds the number being typed. etPhone only displays this formatter's output, and
     * onCountryCodeSuccess replaces the formatter, dropping any digits typed so far.
     */
    private PhoneFormatterNew phoneFormatter = new PhoneFormatterNew(1, CompanyData.getAndroidCultureName());


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView, so the layout inflates with the dialog theme.
        this.setTheme(Config.getThemeDialog());
        setContentView(R.layout.nfc_add_phone);
        if (Config.getTheme() == R.style.Theme_Dark) {
            TextView tvGradient = findViewById(R.id.tvCheckInSignature);
            Utils.textViewGradient(tvGradient);
        }
        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NfcAddPhone.this.finish();
            }
        });
        llButtons = findViewById(R.id.llButtons);
        llButtons.requestFocus();

        tvInfo = findViewById(R.id.tvInfo);
        etPhone = findViewById(R.id.etPhone);

        ivCheckPhone = findViewById(R.id.ivCheckPhone);
        btYes = findViewById(R.id.btYes);
        btNo = findViewById(R.id.btNo);
        btCountry = findViewById(R.id.btCountry);
        btCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.addToBackStack(null);
                CountryCodeDialogFragment dialogFragment = CountryCodeDialogFragment.newInstance(NfcAddPhone.this);
                dialogFragment.show(ft, "country_code");
            }
        });
        // The button label is the country list entry at the formatter's current country index.
        btCountry.setText(CountryCode.getCountryCodes().get(phoneFormatter.currentCountry).toString());
        // The numpad reports its keys to this activity through the KeyboardNumpadCallback methods
        // below.
        new KeyboardNumpad(findViewById(R.id.keyboardNumeric), this, 2);
    }

    private void checkPhoneLength() {
        Editable ed = etPhone.getText();
        if (ed != null) {
            if (ed.length() != 0) {
                String phone = ed.toString();
                String pattern = phoneFormatter.getPattern();
                if (pattern != null) {
                    int pl = phone.length();
                    int ml = pattern.length();
                }
            }
        }
    }

    @Override
    public void keyboardNumpadAddChar(String character) {
        // Only the first character of the key's string reaches the formatter; the field then shows
        // the formatter's full formatted text.
        etPhone.setText(phoneFormatter.addChar(character.charAt(0)));
        boolean findPhone = phoneFormatter.validateNumber();
        ivCheckPhone.setEnabled(findPhone);
        if (findPhone) {
            tvInfo.setVisibility(View.VISIBLE);
            llButtons.setVisibility(View.VISIBLE);
        } else {
            tvInfo.setVisibility(View.GONE);
            llButtons.setVisibility(View.GONE);
        }
        // The check icon appears after any key press; its enabled state tells whether the number
        // currently validates.
        ivCheckPhone.setVisibility(View.VISIBLE);
        checkPhoneLength();

    }

    @Override
    public void keyboardNumpadDeleteChar() {
        etPhone.setText(phoneFormatter.delChar());
        boolean findPhone = phoneFormatter.validateNumber();
        ivCheckPhone.setEnabled(findPhone);
        if (findPhone) {
            tvInfo.setVisibility(View.VISIBLE);
            llButtons.setVisibility(View.VISIBLE);
        } else {
            tvInfo.setVisibility(View.GONE);
            llButtons.setVisibility(View.GONE);
        }
        // Once the last digit is deleted, the icon is hidden and disabled regardless of the
        // validation result above.
        if (etPhone.length() == 0) {
            ivCheckPhone.setEnabled(false);
            ivCheckPhone.setVisibility(View.GONE);
        }
    }

    @Override
    public void keyboardNumpadDeleteCharLongPress() {
    }

    @Override
    public void keyboardNumpadOK() {
        // OK clears the number in the formatter and hides the icon, info text and buttons,
        // returning the screen to its empty state.
        etPhone.setText(phoneFormatter.clrPhoneNo());
        ivCheckPhone.setEnabled(false);
        ivCheckPhone.setEnabled(false);
        ivCheckPhone.setVisibility(View.GONE);
        tvInfo.setVisibility(View.GONE);
        llButtons.setVisibility(View.GONE);
    }

    @Override
    public void onCountryCodeClose() {

    }

    @Override
    public void onCountryCodeSuccess(int position) {
        // The new formatter is built for the chosen list position with an empty culture name.
        this.phoneFormatter = new PhoneFormatterNew(1, "", position);
        String code = ((CountryCode) CountryCode.getCountryCodes().get(phoneFormatter.currentCountry)).country_code;
        // For codes starting with '1', the digits after the '1' are typed into the new formatter,
        // then its number moves to a US formatter. For example, code "1876" types 8, 7 and 6, and
        // the button then shows the US entry.
        if (code.charAt(0) == '1') {
            String phone = code.substring(1);
            for (int i = 0; i < phone.length(); i++) {
                etPhone.setText(phoneFormatter.addChar(phone.charAt(i)));
            }
            String phoneWithZero = phoneFormatter.getPhone();
            phoneFormatter = new PhoneFormatterNew(1, "", CountryCode.getCodePosition("US"));
            phoneFormatter.setPhone(phoneWithZero);

            btCountry.setText(CountryCode.getCountryCodes().get(phoneFormatter.currentCountry).toString());
        } else if (code.charAt(0) == '7' && code.length() > 1 && (code.charAt(1) == '7' || code.charAt(1) == '6')) {
            etPhone.setText(phoneFormatter.addChar(code.charAt(1)));
            String phoneWithZero = phoneFormatter.getPhone();
            phoneFormatter = new PhoneFormatterNew(1, "", CountryCode.getCodePosition("RU"));
            phoneFormatter.setPhone(phoneWithZero);
            btCountry.setText(CountryCode.getCountryCodes().get(phoneFormatter.currentCountry).toString());
        } else {
            btCountry.setText(CountryCode.getCountryCodes().get(phoneFormatter.currentCountry).toString());
        }
        // The field is rewritten from whichever formatter is now current, so it shows any
        // carried-over prefix digits.
        etPhone.setText(phoneFormatter.getPhoneNumber());
        boolean findPhone = phoneFormatter.validateNumber();
        ivCheckPhone.setEnabled(findPhone);
        tvInfo.setVisibility(findPhone ? View.VISIBLE : View.GONE);
        llButtons.setVisibility(findPhone ? View.VISIBLE : View.GONE);
        // The icon is hidden when the field is empty, matching the behaviour of the delete key.
        ivCheckPhone.setVisibility(etPhone.length() == 0 ? View.GONE : View.VISIBLE);
        etPhone.requestFocus();
    }

    @Override
    public void onCountryCodeFailure() {

    }

    /**
     * Returns RESULT_OK with the formatter's number to send. The save flag is true for btYes and
     * false for btNo; any other view leaves that extra absent.
     */
    public void addPhone(View view) {
        Intent data = new Intent();
        data.putExtra(KEY_EXTRA_PHONE, this.phoneFormatter.getPhoneToSend());
        switch (view.getId()) {
            case R.id.btYes:
                data.putExtra(KEY_EXTRA_PHONE_SAVE, true);
                break;
            case R.id.btNo:
                data.putExtra(KEY_EXTRA_PHONE_SAVE, false);
                break;
        }
        setResult(RESULT_OK, data);
        finish();
    }
}

/*
 * Renders one editable VIP row with two name fields, a phone field with a country prefix button, a
 * delete button and a check icon that shows whether the number validates. setVip loads a model
 * into the fields. Typed phone text goes through onTextChanged, which re-parses it in a shared
 * PhoneFormatterNew and rewrites the field when the formatted length differs. getVip writes the
 * fields back into the held model. Every programmatic phone setText that must not count as input
 * detaches this watcher first. The hosting context must be a VipActivity and a FragmentActivity,
 * because both are cast.
 */
package k2m.koli.components;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.VipActivity;
import k2m.koli.dialog.CountryCodeDialogFragment;
import k2m.koli.utils.Config;
import k2m.koli.utils.CountryCode;
import k2m.koli.utils.PhoneFormatterNew;
import k2m.koli.utils.UserInteraction;

import pl.selvario.model.ModelVip;

public class ComponentSingleVip extends LinearLayout implements CountryCodeDialogFragment.CountryCodeCallback, TextWatcher {
    private static final String TAG = ComponentSingleVip.class.getSimpleName();

    /**
     * Model last loaded by setVip or created lazily by getVip or deleteVip; getVip mutates and
     * returns this same instance.
     */
    private ModelVip vip;

    private EditText etName;
    private EditText etFirstName;
    private EditText etPhone;

    Button btDelete;
    Button btPrefix;
    ImageView check_ph_no;

    /**
     * Holds the parsed phone number and selected country index shared by setVip, onTextChanged,
     * getVip and the country callback; a country pick replaces the whole object.
     */
    private PhoneFormatterNew phoneFormatter;

    public ComponentSingleVip(Context context) {
        super(context);

        inflateLayout(context);
    }

    public ComponentSingleVip(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateLayout(context);
    }

    public ComponentSingleVip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflateLayout(context);
    }

    /**
     * Clearing the formatter before parsing keeps the previous row's digits out of the new number;
     * the field then shows the obscured form rather than the raw phone.
     */
    public void setVip(ModelVip vip) {
        this.vip = vip;
        etName.setText(vip.getName());
        etFirstName.setText(vip.getFirstName());
        phoneFormatter.clrPhoneNo();
        phoneFormatter.setPhoneWithCountryCode(vip.getPhone());

        Log.v(TAG, "set phone:" + phoneFormatter.getPhone());

        // Without detaching, setText would run onTextChanged, which compares the shown text to the
        // formatter's phone and re-parses it.
        etPhone.removeTextChangedListener(this);
        etPhone.setText(phoneFormatter.getObscuredPhone());
        etPhone.addTextChangedListener(this);

        // The icon is only shown when there is text, and its enabled state carries validity; with
        // empty text its visibility is left as it was.
        if (etPhone.getText().length() > 0) {
            check_ph_no.setVisibility(View.VISIBLE);
            check_ph_no.setEnabled(phoneFormatter.validateNumber());
        }
        // A currentCountry of -1 means no entry in the country code list, so the generic "other"
        // label is shown instead of indexing the list.
        if (phoneFormatter.currentCountry != -1) {
            btPrefix.setText(CountryCode.getCountryCodes().get(phoneFormatter.currentCountry).toString());
        } else {
            btPrefix.setText(getContext().getString(R.string.other));
        }

        Log.v(TAG, "vip name:" + etName.getText().toString());
    }

    /**
     * The phone comes from the formatter's send form, not from the shown (possibly obscured) field
     * text.
     */
    public ModelVip getVip() {
        if (vip == null)
            vip = new ModelVip();

        vip.setPhone(phoneFormatter.getPhoneToSend());
        vip.setName(etName.getText().toString());
        vip.setFirstName(etFirstName.getText().toString());
        return vip;
    }

    public String getEditTextPhone() {
        return etPhone.getText().toString();
    }

    /**
     * The watcher is detached so clearing the phone does not also run onTextChanged's empty-text
     * branch, which would queue a deletion of its own.
     */
    public void deleteVip() {
        etName.setText("");
        etFirstName.setText("");
        etPhone.removeTextChangedListener(this);
        etPhone.setText("");
        etPhone.addTextChangedListener(this);
        phoneFormatter.clrPhoneNo();
        // Only a model with a non-zero id is queued; the copy is made after the name fields were
        // cleared, so it keeps the id but carries empty names.
        if (vip != null && vip.getVipId() != 0)
            ((VipActivity) getContext()).addVipToDelete(getVip().copy());

        // A fresh model ensures a later getVip does not reuse the deleted id.
        vip = new ModelVip();

    }

    /**
     * Inflates single_vip directly into this LinearLayout and wires views, theme colours,
     * listeners and the default formatter; all constructors call it, so the fields are set
     * afterwards.
     */
    private void inflateLayout(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.single_vip, this);
        etName = view.findViewById(R.id.etName);
        etFirstName = view.findViewById(R.id.etFirstName);
        etPhone = view.findViewById(R.id.etPhone);
        btPrefix = view.findViewById(R.id.btPrefix);
        btDelete = view.findViewById(R.id.btDelete);
        check_ph_no = view.findViewById(R.id.check_phNo);
        // The light theme gets black text with light backgrounds; any other theme gets white text
        // with dark ones.
        if (Config.getTheme() == R.style.Theme_Light) {
            etName.setTextColor(Color.BLACK);
            etFirstName.setTextColor(Color.BLACK);
            etPhone.setTextColor(Color.BLACK);
            btPrefix.setTextColor(Color.BLACK);
            etName.setBackgroundResource(R.drawable.edit_text_holo_light);
            etFirstName.setBackgroundResource(R.drawable.edit_text_holo_light);
            etPhone.setBackgroundResource(R.drawable.edit_text_holo_light);
            btPrefix.setBackgroundResource(R.drawable.edit_text_holo_light);
        } else {
            etName.setTextColor(Color.WHITE);
            etFirstName.setTextColor(Color.WHITE);
            etPhone.setTextColor(Color.WHITE);
            btPrefix.setTextColor(Color.WHITE);
            etName.setBackgroundResource(R.drawable.edit_text_holo_dark);
            etFirstName.setBackgroundResource(R.drawable.edit_text_holo_dark);
            etPhone.setBackgroundResource(R.drawable.edit_text_holo_dark);
            btPrefix.setBackgroundResource(R.drawable.edit_text_holo_dark);
        }

        btDelete.setOnClickListener(v -> deleteVip());

        // Opens the country dialog with this view as callback; the back-stack entry lets the back
        // key dismiss it.
        btPrefix.setOnClickListener(v -> {
            FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.addToBackStack(null);
            CountryCodeDialogFragment country_frg = CountryCodeDialogFragment.newInstance(ComponentSingleVip.this);
            country_frg.show(ft, "CountryCodeDialogFragment");
        });

        phoneFormatter = new PhoneFormatterNew(1, CompanyData.getAndroidCultureName());
        btPrefix.setText(CountryCode.getCountryCodes().get(phoneFormatter.currentCountry).toString());
        // The watcher is attached only after the formatter exists, because onTextChanged uses it.
        etPhone.addTextChangedListener(this);
        etName.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        etFirstName.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        // każde naciśnięcie klawisza resetuje stan interakcji użytkownika
        etName.setOnKeyListener((v, keyCode, event) -> {
            // Returning false leaves the key to normal handling, so typing still works after the
            // reset.
            UserInteraction.Companion.reset(((VipActivity)context).getWindow(), null);

            return false;
        });
    }


    @Override
    public void onCountryCodeClose() {

    }

    /**
     * The new formatter starts from the chosen country without the old number, and this setText
     * runs with the watcher attached, so onTextChanged handles the new text like typed input.
     */
    @Override
    public void onCountryCodeSuccess(int country_id) {
        phoneFormatter = new PhoneFormatterNew(1, "", country_id);
        btPrefix.setText(CountryCode.getCountryCodes().get(phoneFormatter.currentCountry).toString());
        etPhone.setText(phoneFormatter.getPhoneNumber());
    }

    @Override
    public void onCountryCodeFailure() {

    }

    /**
     * For non-empty text different from the formatter's phone, re-parses it with the previous
     * value as context and writes it back only when the length changed. It keeps the obscured form
     * if the text contains '*'.
     */
    @Override
    public void onTextChanged(CharSequence phone_no, int start, int before, int count) {
        boolean no_ok = false;
        if (phone_no.toString().length() != 0) {
            if (!(phone_no.toString()).equals(phoneFormatter.getPhone())) {
                String temp_last = phoneFormatter.getPhone();
                phoneFormatter.clrPhoneNo();
                phoneFormatter.setPhone(phone_no.toString(), temp_last);

                if (phone_no.length() != phoneFormatter.getPhone().length()) {
                    etPhone.removeTextChangedListener(this);
                    if (phone_no.toString().contains("*"))
                        etPhone.setText(phoneFormatter.getObscuredPhone());
                    else
                        etPhone.setText(phoneFormatter.getPhone());

                    etPhone.addTextChangedListener(this);
                }
            }
            no_ok = phoneFormatter.validateNumber();
            check_ph_no.setEnabled(no_ok);
            check_ph_no.setVisibility(View.VISIBLE);

            // The cursor goes to the end because a rewrite would otherwise leave it mid-number.
            etPhone.setSelection(etPhone.length());
        } else {
            // Emptying the field clears the number, hides the icon, queues a copy of the current
            // model for deletion and starts a fresh model.
            phoneFormatter.clrPhoneNo();
            check_ph_no.setVisibility(View.GONE);
            ((VipActivity) getContext()).addVipToDelete(getVip().copy());

            vip = new ModelVip();

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * All four must hold: formatter present, field non-empty, parsed phone non-empty and
     * validation passing.
     */
    public boolean isPhoneNumerValid() {
        return phoneFormatter != null && etPhone.length() > 0 && phoneFormatter.getPhone().length() > 0 && phoneFormatter.validateNumber();
    }

    /**
     * In read-only mode the delete button is removed from layout (GONE), not merely disabled.
     */
    public void setEditable(boolean editable) {
        etFirstName.setEnabled(editable);
        etName.setEnabled(editable);
        btPrefix.setEnabled(editable);
        etPhone.setEnabled(editable);
        btDelete.setVisibility(editable ? View.VISIBLE : View.GONE);
    }
}

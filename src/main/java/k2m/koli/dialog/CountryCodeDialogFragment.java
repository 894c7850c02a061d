/*
 * Lets the user enter a numeric country dialling code on an on-screen numpad and pick the matching
 * country. Each key press goes to keyboardNumpadAddChar, which matches the typed text against
 * CountryCode.getCountryCodes(). An exact match selects a country and enables OK. Prefix matches
 * collect the digits that could come next, and the numpad gets that list, so only those keys can
 * extend a known code. OK reports the chosen code's list index to the callback and removes the
 * fragment; onDestroy then reports a close. A language taken from arguments or saved state
 * relabels the header and the hint.
 */
package k2m.koli.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import k2m.koli.KeyboardNumpad;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.utils.Config;
import k2m.koli.utils.CountryCode;
import k2m.koli.utils.LocaleHelper;
import k2m.koli.utils.UserInteraction;
import k2m.koli.utils.Utils;

public class CountryCodeDialogFragment extends DialogFragment implements KeyboardNumpad.KeyboardNumpadCallback {
    public final static String TAG = "CountryCodeDialogFragment";
    private String pinString = "";
    public View view;
    private TextView pinEditText;
    private KeyboardNumpad numpad;
    private Button ok;
    private TextView country;
    private CountryCode countryCode;

    private TextView header;

    /**
     * Static, so every instance shares it: the callback constructor writes it, and a fragment
     * recreated through the no-argument constructor still sees the callback stored last.
     */
    private static CountryCodeCallback callback = null;
    /**
     * Codes equal to or starting with the current input; rebuilt on every keyboardNumpadAddChar
     * call.
     */
    private ArrayList<CountryCode> suggestions;
    private ImageView btClose;
    private String language;

    public CountryCodeDialogFragment(CountryCodeCallback callback) {
        this.callback = callback;
    }

    public CountryCodeDialogFragment() {
        super();
    }

    public static CountryCodeDialogFragment newInstance(CountryCodeCallback callback) {
        CountryCodeDialogFragment mpf = new CountryCodeDialogFragment(callback);
        return mpf;
    }

    /**
     * The language goes into the arguments so that onCreate can read it back after the framework
     * recreates the fragment.
     */
    public static CountryCodeDialogFragment newInstance(CountryCodeCallback callback, String language) {
        CountryCodeDialogFragment frag = new CountryCodeDialogFragment(callback);
        Bundle args = new Bundle();
        args.putString("language", language);
        frag.setArguments(args);
        return frag;
    }

    public interface CountryCodeCallback {
        /**
         * Called after a valid country code has been confirmed.
         *
         * @param code index of the country in the country code list
         */
        void onCountryCodeSuccess(int code);

        void onCountryCodeFailure();

        void onCountryCodeClose();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            this.language = getArguments().getString("language");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.country_code_dialog, container, false);

        // getDialog() is null when the fragment is not shown as a dialog, so window setup is
        // skipped in that case.
        if (getDialog() != null) {
            if (MainScreenActivity.smartphone)
                UserInteraction.Companion.setWindow(getDialog().getWindow());
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        pinEditText = (EditText) view.findViewById(R.id.pinEditText);

        // Masks the shown digits like a password field.
        pinEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        pinEditText.setText("");
        pinString = "";
        country = view.findViewById(R.id.tvCountry);
        country.setText("");
        if (Config.getTheme() == R.style.Theme_Dark) {
            Utils.textViewGradient(view.findViewById(R.id.tvHeader));
        }
        ok = view.findViewById(R.id.button_ok);
        ok.setEnabled(false);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countryCode != null && callback != null) {
                    // The callback receives a position in the list, found through indexOf and
                    // equals, rather than the CountryCode object.
                    callback.onCountryCodeSuccess(CountryCode.getCountryCodes().indexOf(countryCode));
                }
                // Pops the back stack and also removes this fragment directly, so it goes away
                // even when it was never added to the back stack.
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(CountryCodeDialogFragment.this).commit();
            }
        });
        // Saved state takes precedence, including over the language read from the arguments in
        // onCreate.
        if (savedInstanceState != null) {
            pinString = savedInstanceState.getString("pinString");
            pinEditText.setText(savedInstanceState.getString("pinEdittext"));
            language = savedInstanceState.getString("language");
        }
        // TYPE_NULL keeps the soft keyboard away, so text reaches the field only through the
        // numpad callbacks.
        pinEditText.setInputType(InputType.TYPE_NULL);

        numpad = new KeyboardNumpad(view.findViewById(R.id.keyboardNumeric),  this, 2);

        btClose = view.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(CountryCodeDialogFragment.this).commit();
            }
        });
        // An empty character re-runs the matching on the current text, which sets the numpad's
        // enabled digits and the OK state before the first key press.
        keyboardNumpadAddChar("");
        setFormLanguage(language);
        return view;
    }


    /**
     * Does nothing for a null or empty code. Otherwise it reads the two strings from a context
     * updated to that locale, leaving the activity's texts unchanged.
     */
    private void setFormLanguage(String languageCode) {
        if (TextUtils.isEmpty(languageCode) == true) {
            return;
        }
        Context context = LocaleHelper.INSTANCE.updateLocale(getActivity(), languageCode);
        TextView header = view.findViewById(R.id.tvHeader);
        header.setText(context.getString(R.string.header_country_code));

        TextView tvHint = view.findViewById(R.id.textView2);
        tvHint.setText(context.getString(R.string.enter_country_code));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putString("pinString", pinString);
        outState.putString("pinEdittext", pinEditText.getText().toString());
        outState.putString("language", language);
        super.onSaveInstanceState(outState);
    }

    /**
     * Example with the codes "1", "44" and "420": typing "4" finds no exact match, and the next
     * digits 4 and 2 are enabled. A second "4" matches "44" exactly, so OK is enabled and no
     * further digit is offered.
     */
    @Override
    public void keyboardNumpadAddChar(final String s) {
        String newInput = pinEditText.getText().toString() + s;
        ArrayList<Integer> nums = new ArrayList<>();
        // Cleared on every call, so OK only stays enabled while the full input equals a code.
        this.countryCode = null;
        if (suggestions == null) {
            suggestions = new ArrayList<>();
        }
        if (newInput != null) {
            suggestions.clear();
            for (CountryCode code : CountryCode.getCountryCodes()) {
                if (code.country_code.equals(newInput)) {
                    suggestions.add(code);

                    this.countryCode = code;
                    continue;
                }
                if (code.country_code.startsWith(newInput)) {
                    suggestions.add(code);
                    if (code.country_code.length() > newInput.length()) {
                        // Reads the digit that follows the typed prefix in this code, so the
                        // numpad can offer it.
                        int digit = Integer.parseInt("" + code.country_code.charAt(newInput.length()));
                        if (nums.indexOf(digit) == -1) {
                            nums.add(digit);

                        }
                    }
                }
            }
        }
        if (this.countryCode != null) {
            pinString = newInput;
            country.setText(this.countryCode.country);
            ok.setEnabled(true);
        } else {
            country.setText("");
            ok.setEnabled(false);
        }
        if (suggestions.size() > 0) {
            pinString = newInput;
        } else {
            nums = new ArrayList<>();
        }
        pinEditText.setText(pinString);
        if (numpad != null)
            numpad.enableButtons(nums);
    }

    @Override
    public void keyboardNumpadDeleteChar() {
        // Removes the last character, then lets keyboardNumpadAddChar recompute the matched
        // country, the OK button and the enabled digits.
        String input = pinEditText.getText().toString();
        if (input.length() > 0) {
            pinEditText.setText(input.substring(0, input.length() - 1));
            if (pinString.length() > 0)
                pinString = pinString.substring(0, input.length() - 1);
        }
        if (pinEditText.length() == 0) {
            ok.setEnabled(false);
        }
        country.setText("");
        keyboardNumpadAddChar("");
    }

    @Override
    public void keyboardNumpadOK() {
        pinEditText.setText("");
        pinString = "";
        country.setText("");
        ok.setEnabled(false);
        keyboardNumpadAddChar("");
    }


    @Override
    public void keyboardNumpadDeleteCharLongPress() {

    }

    @Override
    public void onDestroy() {

        if (MainScreenActivity.smartphone)
            UserInteraction.Companion.setWindow(null);
        // Runs on every destruction, including after a confirmed code, so a success is followed by
        // a close.
        if (callback != null)
            callback.onCountryCodeClose();
        super.onDestroy();
    }

}

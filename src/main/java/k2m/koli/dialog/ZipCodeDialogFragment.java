/*
 * Shows a dialog that asks for a ZIP code and a card CVV before a credit card charge on a ticket,
 * then reports the outcome through a callback. The constructor stores the callback, ticket number,
 * card ending and amount, and onCreateView builds the form from them. The company's card settings
 * can hide the ZIP or CVV row, and the OK button stays enabled only while every visible field has
 * text. OK checks that a visible ZIP has exactly five characters and then passes both values to
 * onGetZipCodeSuccess. The cancel icon and the back key report onGetZipCodeFail instead.
 */
package k2m.koli.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.Utils;

public class ZipCodeDialogFragment extends DialogFragment {

    /**
     * Tag derived from the class name, for use when showing the fragment through a fragment
     * manager.
     */
    public static final String TAG = ZipCodeDialogFragment.class.getSimpleName();

    EditText etZipCode;
    EditText etCvvCode;
    LinearLayout llCvvContainer;
    LinearLayout llZipContainer;
    /**
     * Shown in the dialog header after the credit card label; null shows nothing after the label.
     */
    String ticketNo;
    /**
     * Raw amount that PriceUtils formats for the billing text.
     */
    int amount;
    /**
     * Null selects the swipe card settings and the billing text without a card; non-null selects
     * the manual settings and is inserted into the billing text.
     */
    String cardEnding;
    ZipCodeDialogCallback callback;

    /**
     * State lives only in fields; setRetainInstance in onCreateView keeps this same instance, and
     * so these values, across configuration changes.
     */
    public ZipCodeDialogFragment(ZipCodeDialogCallback _callback, String _ticketNo, String _cardEnding, int _amount) {
        callback = _callback;
        ticketNo = _ticketNo;
        cardEnding = _cardEnding;
        amount = _amount;
    }

    /**
     * Lets a recreated host attach itself as the listener of the retained fragment.
     */
    public void updateCallback(ZipCodeDialogCallback _callback) {
        this.callback = _callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        View v = inflater.inflate(R.layout.zip_code_dialog, container, false);

        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        View header = v.findViewById(R.id.header);
        // Header text is the credit card label, three spaces, then the ticket number or an empty
        // string.
        Utils.setHeader(header, 0, getString(R.string.credit_card) + "   " + (ticketNo != null ? ticketNo : ""));

        etZipCode = (EditText) v.findViewById(R.id.etZipCode);
        etCvvCode = (EditText) v.findViewById(R.id.etCvvCode);
        llCvvContainer = (LinearLayout) v.findViewById(R.id.llCvvContainer);
        llZipContainer = (LinearLayout) v.findViewById(R.id.llZipContainer);
        // Typing stops at 10 characters, but OK still requires exactly 5 while the ZIP row is
        // visible.
        etZipCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

        final Button btDone = (Button) v.findViewById(R.id.btOK);
        // First evaluation, before the card settings run; it is repeated after
        // applyCreditCardSettings because hiding a row changes the result.
        btDone.setEnabled(validateForm());

        btDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "12345" passes; "1234" or "123456" opens an error dialog, and this dialog stays
                // open for correction. A hidden ZIP row skips the length check.
                if( llZipContainer.getVisibility() == View.VISIBLE &&
                        (etZipCode.getText().length() < 5 || etZipCode.getText().length() > 5)) {

                    CustomDialogFragment dialog = new CustomDialogFragment(2, getString(R.string.error), getString(R.string.invalid_zip_code_length));
                    dialog.show(getFragmentManager(), "CustomDialogFragment");
                } else {
                    // Empty fields arrive as null, so a hidden row always yields null for its
                    // value.
                    callback.onGetZipCodeSuccess(getZipCode(), getCvvCode());

                    // Any exception from dismiss is printed and otherwise ignored, after the
                    // callback has already run.
                    try {
                        ZipCodeDialogFragment.this.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        ImageView ivCancel = (ImageView) v.findViewById(R.id.ivCancel);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback != null) {
                    callback.onGetZipCodeFail();
                }

                // Hides the soft keyboard using the ZIP field's window token before the dialog
                // closes.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etZipCode.getWindowToken(), 0);

                ZipCodeDialogFragment.this.dismiss();
            }
        });

        TextView tvBillingInfo = (TextView) v.findViewById(R.id.tvBillingInfo);

        // Without a card the text is formatted with the amount only; with a card, the card ending
        // comes first and the amount second.
        if(cardEnding == null) {
            tvBillingInfo.setText(String.format(getString(R.string.credit_card_billing_info_wo_card), PriceUtils.INSTANCE.priceToDisplay(amount)));
        } else {
            tvBillingInfo.setText(String.format(getString(R.string.credit_card_billing_info_with_card), cardEnding, PriceUtils.INSTANCE.priceToDisplay(amount)));
        }

        etZipCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(cardEnding == null) {
                    // Re-checks the form after each ZIP edit, so the button follows the field
                    // contents.
                    btDone.setEnabled(validateForm());
                } else {
                    btDone.setEnabled(validateForm());
                }
            }
        });

        etCvvCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same re-check for CVV edits.
                btDone.setEnabled(validateForm());
            }
        });

        // Rows must be hidden before the next line reads their visibility; otherwise an empty
        // hidden row would keep OK disabled.
        applyCreditCardSettings();
        btDone.setEnabled(validateForm());

        return v;
    }
    private String getZipCode() {
        // Returns null rather than an empty string when nothing was typed.
        return TextUtils.isEmpty(etZipCode.getText().toString()) ? null : etZipCode.getText().toString();
    }

    private String getCvvCode() {
        return TextUtils.isEmpty(etCvvCode.getText().toString()) ? null : etCvvCode.getText().toString();
    }

    /**
     * Fields in hidden rows are ignored. For example, with the CVV row hidden and the ZIP empty,
     * the result is false; with both rows hidden, it is true.
     */
    private boolean validateForm() {
        if(llZipContainer.getVisibility() == View.VISIBLE && TextUtils.isEmpty(etZipCode.getText().toString())) {
            return false;
        }

        if(llCvvContainer.getVisibility() == View.VISIBLE && TextUtils.isEmpty(etCvvCode.getText().toString())) {
            return false;
        }

        return true;
    }

    /**
     * Missing settings leave both rows visible. A setting of 0 hides its row, and any other value
     * leaves it shown; this method never makes a row visible again.
     */
    private void applyCreditCardSettings() {
        if(CompanyData.getCreditCardSettings() == null) {
            return;
        }

        if(cardEnding == null) {
            if(CompanyData.getCreditCardSettings().getSwipeRequireCVV() == 0) {
                llCvvContainer.setVisibility(View.GONE);
            }

            if(CompanyData.getCreditCardSettings().getSwipeRequireZipCode() == 0) {
                llZipContainer.setVisibility(View.GONE);
            }
        } else {
            if(CompanyData.getCreditCardSettings().getManualRequireCVV() == 0) {
                llCvvContainer.setVisibility(View.GONE);
            }

            if(CompanyData.getCreditCardSettings().getManualRequireZipCode() == 0) {
                llZipContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message keeps the view teardown on a
        // configuration change from closing the dialog.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Fires only on key-up, so one back press reports failure once. Returning false
                // leaves the default back handling, which cancels the dialog, in place.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && callback != null) {
                            callback.onGetZipCodeFail();
                }

                return false;
            }
        });

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            int width;

            // Portrait fills the screen width; other orientations use 500 dp converted to pixels.
            // The height always wraps the content.
            if (getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT) {
                width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                width = Utils.convertDpToPixel(500, dialog.getContext());
            }

            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * Success receives the ZIP and the CVV, and either may be null when its row was hidden or
     * empty.
     */
    public interface ZipCodeDialogCallback {
        void onGetZipCodeSuccess(String zipCode, String cvvCode);

        void onGetZipCodeFail();
    }
}

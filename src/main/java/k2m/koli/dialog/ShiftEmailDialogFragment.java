/*
 * Asks for an email address for the shift report. OK checks the text against an email pattern; on
 * a match it passes the raw text to the listener, and otherwise it opens a separate dialog with an
 * invalid-email message. The dialog does not close itself after a valid address; only the close
 * button dismisses it.
 */
package k2m.koli.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import k2m.koli.R;
import k2m.koli.utils.Utils;

public class ShiftEmailDialogFragment extends DialogFragment {

    public static final String TAG = ShiftEmailDialogFragment.class.getSimpleName();

    public interface EmailDialogListener {
        void onEmailDialogPassed(String email);
    }

    /**
     * Set through setCallback; it has to be set before OK is pressed with a valid address.
     */
    private EmailDialogListener callback;

    private View view;

    private EditText etEmail;

    public void setCallback(EmailDialogListener dialogListener) {
        callback = dialogListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated without a parent, so the layout's root parameters are not applied from a
        // container.
        view = inflater.inflate(R.layout.shift_email_dialog, null);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.email_shift_report));
        Utils.textViewGradient(tvTitle);

        view.findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        etEmail = view.findViewById(R.id.etEmail);
        Button btOk = view.findViewById(R.id.btOk);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateEmail()) {
                    callback.onEmailDialogPassed(etEmail.getText().toString());
                } else {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // The error dialog is shown over this one, which stays open for another try.
                    new CustomDialogFragment(2, getString(R.string.email), getString(R.string.invalid_email), getString(R.string.ok), null, null, 0).show(ft, "WrongEmailDialog");
                }
            }
        });
        return view;
    }

    private boolean validateEmail() {
        return etEmail.getText() != null && etEmail.getText().length() > 0 && etEmail.getText().toString().matches("^[_A-Za-z0-9+-]+(\\.[_A-Za-z0-9+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
    }
}

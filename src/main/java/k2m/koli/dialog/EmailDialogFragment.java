/*
 * Asks the user for an email address and sends the overnight report to it through
 * SendOvernightReport, which reports back through the three callback methods below. The send
 * button starts the task only when the trimmed text matches Android's email address pattern;
 * otherwise it shows the validation message. The pre-execute callback shows a progress dialog that
 * both the success and error callbacks hide. Success then shows a confirmation dialog in which
 * every button closes this one, and an error shows a dialog built from the error's code.
 */
package k2m.koli.dialog;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import k2m.koli.R;
import k2m.koli.model.ModelError;
import k2m.koli.task.SendOvernightReport;
import k2m.koli.utils.Utils;

public class EmailDialogFragment extends DialogFragment implements SendOvernightReport.SendOvernightReportCallback{
    public static final String TAG = EmailDialogFragment.class.getSimpleName();
    private EditText etEmail;
    private TextView tvEmailValidation;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this fragment instance across activity re-creation such as rotation, so a send
        // started before rotation reports back to the same object the task was given.
        setRetainInstance(true);
        View layout = inflater.inflate(R.layout.email_dialog, container, false);

        if (getDialog() != null) {
            // remove title bar
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        Utils.setHeader(layout.findViewById(R.id.header), 0, getString(R.string.email_report_hint));
        etEmail = (EditText) layout.findViewById(R.id.etEmail);
        tvEmailValidation = (TextView) layout.findViewById(R.id.tvInvalidEmail);
        layout.findViewById(R.id.closeButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                }
        );
        layout.findViewById(R.id.btEmail).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The text is trimmed both for the check and for the send, so leading or
                        // trailing spaces neither fail validation nor reach the task.
                        if (Patterns.EMAIL_ADDRESS.matcher(etEmail.getText().toString().trim()).matches()) {
                            new SendOvernightReport(etEmail.getText().toString().trim(), EmailDialogFragment.this).execute();
                        } else {
                            tvEmailValidation.setVisibility(View.VISIBLE);
                        }
                    }
                }
        );

        return layout;
    }

    @Override
    public void onSendOvernightReportPreExecute() {
        Utils.showProgressDialog(getActivity(), getString(R.string.email_report_hint), getString(R.string.please_wait));
    }

    @Override
    public void onSendOvernightReportSuccess() {
        Utils.hideProgressDialog(getActivity());
        new CustomDialogFragment(2, getString(R.string.email_report_hint),
                getString(R.string.overnight_report_report_sent), new CustomDialogFragment.CustomDialogFragmentCallback() {
            @Override
            public void onYesClicked() {
                dismiss();
            }

            @Override
            public void onNoClicked() {
                dismiss();
            }

            @Override
            public void onClose() {
                dismiss();
            }

            @Override
            public void on3rdClicked() {
                dismiss();
            }
        }).show(getFragmentManager(), "CustomDialogFragment");
    }

    @Override
    public void onSendOvernightReportError(ModelError error) {
        Utils.hideProgressDialog(getActivity());
        // A null error only hides the progress dialog and leaves this dialog open with no message.
        if (error != null)
            new CustomDialogFragment(1, error.getCode()).show(getFragmentManager(), "NOT_FOUND");
    }
}

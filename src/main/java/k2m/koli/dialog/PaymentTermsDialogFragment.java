/*
 * Shows the payment terms as a title-less dialog. onCreateView builds a header, renders the HTML
 * terms text and wires the OK and close controls to dismiss, while onStart sizes the window by
 * orientation. The fragment is retained across configuration changes, and onDestroyView clears the
 * dismiss message so the retained dialog is not closed when its view is torn down.
 */
package k2m.koli.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import k2m.koli.R;
import k2m.koli.utils.OnOneClickListener;
import k2m.koli.utils.Utils;

public class PaymentTermsDialogFragment extends DialogFragment {

    public static final String TAG = PaymentTermsDialogFragment.class.getSimpleName();

    TextView tvTerms;

    Button btOk;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Retained so the same instance, and its shown dialog, survives a configuration change;
        // the check in onDestroyView depends on this flag.
        setRetainInstance(true);

        View v = inflater.inflate(R.layout.payment_terms_dialog, container, false);

        if (getDialog() != null) {
            // Must be requested before the dialog's content is set, which happens after
            // onCreateView returns.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }


        Utils.setHeader(v.findViewById(R.id.header), 0, getString(R.string.payment_terms_header));

        tvTerms = v.findViewById(R.id.tvTerms);
        // Html.fromHtml turns the markup in the string resource into styled text.
        tvTerms.setText(Html.fromHtml(getString(R.string.payment_terms)));

        btOk = v.findViewById(R.id.btOk);
        btOk.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                dismiss();
            }
        });

        ImageView close = v.findViewById(R.id.btClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }


    @Override
    public void onDestroyView() {
        // Without clearing the dismiss message, destroying the view during a rotation would
        // dismiss the retained dialog.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Portrait fills the screen width; landscape uses a fixed 500dp width converted to
            // pixels for the current density, so the dialog does not stretch across a wide screen.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                dialog.getWindow().setLayout(Utils.convertDpToPixel(500, dialog.getContext()), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }
}

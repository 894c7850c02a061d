/*
 * Dialog offering a long-term or a short-term tenant choice. Either button starts TenantActivity
 * with the boolean extra KEY_EXTRA_SHORT_TERM, then dismisses itself. The close button removes the
 * fragment through the fragment manager.
 */
package k2m.koli.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.TenantActivity;
import k2m.koli.utils.Config;
import k2m.koli.utils.Utils;

/**
 * Lets the user choose between a long-term and a short-term tenant.
 */
public class ChooseTenantTermDialogFragment extends DialogFragment {
    public static final String TAG = ChooseTenantTermDialogFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.choose_tenant_term_dialog, container, false);

        final TextView tvTitle = view.findViewById(R.id.header);
        tvTitle.setText(R.string.header_tenant);

        // The header gets the gradient text only under the dark theme; other themes keep the plain
        // style.
        if (Config.getTheme() == R.style.Theme_Dark) {
            Utils.textViewGradient((TextView) view.findViewById(R.id.header));
        }

        ((Button) view.findViewById(R.id.btLongTerm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is started from the static MainScreenActivity._instance, not from
                // this fragment. Its result therefore arrives in that activity's onActivityResult
                // under request code 93, and the dialog can be dismissed right away.
                Intent intent = new Intent(MainScreenActivity._instance, TenantActivity.class);
                intent.putExtra("KEY_EXTRA_SHORT_TERM", false);
                MainScreenActivity._instance.startActivityForResult(intent, 93);
                dismiss();
            }
        });

        ((Button) view.findViewById(R.id.btShortTerm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainScreenActivity._instance, TenantActivity.class);
                // Both buttons differ only in this flag: true here, false for the long-term
                // button.
                intent.putExtra("KEY_EXTRA_SHORT_TERM", true);
                MainScreenActivity._instance.startActivityForResult(intent, 93);
                dismiss();
            }
        });

        ImageView bt = view.findViewById(R.id.btClose);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close first pops the back stack, then removes this fragment and runs the pending
                // transactions at once. If any step throws, it falls back to dismiss. With no
                // fragment manager, nothing happens.
                final FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    try {
                        fragmentManager.popBackStack();
                        fragmentManager.beginTransaction().remove(ChooseTenantTermDialogFragment.this).commit();
                        fragmentManager.executePendingTransactions();
                    } catch (Exception e) {
                        dismiss();
                    }
                }
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

}

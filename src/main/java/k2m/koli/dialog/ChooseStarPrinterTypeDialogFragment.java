/*
 * Dialog that offers two printer types and reports the chosen one to a ChooseStarPrinterCallback
 * as the number 3 or 2. The close button calls onCancel instead. Every button dismisses the dialog
 * afterwards, and onDestroy is forwarded to the callback whenever the fragment is destroyed,
 * whether after a choice or a cancel.
 */
package k2m.koli.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import k2m.koli.R;
import k2m.koli.utils.Utils;

public class ChooseStarPrinterTypeDialogFragment extends DialogFragment {
    public static final String TAG = ChooseStarPrinterTypeDialogFragment.class.getSimpleName();

    private ChooseStarPrinterCallback callback;

    LinearLayout llSmallStar;
    LinearLayout llBigStar;

    /**
     * The callback is stored in a field rather than in the fragment arguments. A fragment
     * recreated by the framework therefore has a null callback, which every call site checks.
     */
    public static ChooseStarPrinterTypeDialogFragment getInstance(ChooseStarPrinterCallback callback) {
        final ChooseStarPrinterTypeDialogFragment fragment = new ChooseStarPrinterTypeDialogFragment();
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Removes the dialog's title bar before the content view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        final View view = layoutInflater.inflate(R.layout.dialog_choose_star_printer_type, viewGroup, false);

        Utils.textViewGradient((TextView) view.findViewById(R.id.header));

        llSmallStar = view.findViewById(R.id.llSmallStar);
        llBigStar = view.findViewById(R.id.llBigStar);

        llSmallStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    // Reports 3 for the small layout and 2 for the big one; the callback must
                    // interpret these numbers.
                    callback.onPrinterClick(3);
                }
                dismiss();
            }
        });

        llBigStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onPrinterClick(2);
                }
                dismiss();
            }
        });

        // Closing calls onCancel and then dismisses. onDestroy follows later, as it does for the
        // other buttons.
        ImageView close = (ImageView) view.findViewById(R.id.btClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onCancel();
                }
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        if (callback != null) {
            callback.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Receives one of onPrinterClick or onCancel per button press, and onDestroy when the fragment
     * is destroyed.
     */
    public interface ChooseStarPrinterCallback {
        void onPrinterClick(int type);

        void onCancel();

        void onDestroy();
    }

}

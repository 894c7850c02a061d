/*
 * Asks the user to confirm or edit a last name and first name, then passes both to a callback when
 * the update button is pressed; close and cancel only hide the keyboard and dismiss. Typed text is
 * upper-cased and capped at 20 characters for the last name and 10 for the first. The instance is
 * retained across configuration changes, so the names and callback given to the only constructor
 * stay available. onDestroyView clears the dismiss message so that tearing down the view of that
 * retained dialog is not sent as a dismissal.
 */
package k2m.koli.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import k2m.koli.R;
import k2m.koli.utils.Utils;

public class MissingVipStickerInfoDialog extends DialogFragment {

    public static final String TAG = MissingVipStickerInfoDialog.class.getSimpleName();

    private EditText etLastName;
    private EditText etFirstName;
    private Button btUpdateSticker;
    private String lastName;
    private String firstName;

    private MissingVipStickerInfoDialogCallback callback;

    public MissingVipStickerInfoDialog (String lastName, String firstName, MissingVipStickerInfoDialogCallback callback) {

        this.lastName = lastName;
        this.firstName = firstName;
        this.callback = callback;
    }

    public void updateCallback(MissingVipStickerInfoDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Retention keeps this same object, with its constructor values and callback, when the
        // activity is recreated. Back and outside touches are also disabled, so only the buttons
        // close it.
        setRetainInstance(true);
        setCancelable(false);

        View view = inflater.inflate(R.layout.missing_vip_sticker_info_dialog,
                container, false);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        Utils.setHeader(view.findViewById(R.id.header), 0, getString(R.string.warning).toUpperCase());
        etLastName = (EditText)view.findViewById(R.id.etLastName);
        etFirstName = (EditText)view.findViewById(R.id.etFirstName);
        // Set before setText below, so the constructor names are also upper-cased and cut: a
        // 25-character last name keeps its first 20.
        etLastName.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(20)});
        etFirstName.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(10)});
        // Only on first creation; after recreation the edit texts restore what the user had typed.
        if (savedInstanceState == null) {
            etLastName.setText(lastName);
            etFirstName.setText(firstName);
        }

        view.findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etFirstName.getWindowToken(), 0);

                dismiss();
            }
        });

        view.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etFirstName.getWindowToken(), 0);

                dismiss();
            }
        });

        btUpdateSticker = (Button)view.findViewById(R.id.btUpdateSticker);
        btUpdateSticker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etFirstName.getWindowToken(), 0);

                // The callback gets the text as shown, after the filters. The dialog is dismissed
                // even when no callback is set.
                if (callback != null)
                    callback.onUpdateSticker(etLastName.getText().toString(), etFirstName.getText().toString());

                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {

        // Only a retained dialog needs this: its view is destroyed on a configuration change while
        // the instance lives on.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    public interface MissingVipStickerInfoDialogCallback {

        void onUpdateSticker(String lastName, String firstName);
    }

}

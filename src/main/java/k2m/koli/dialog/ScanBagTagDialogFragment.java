/*
 * Lets the user type a bag tag number on an on-screen numeric pad and submit it with the "BT"
 * prefix added. Each numpad event edits the text field and then recomputes whether OK is enabled
 * through isFormValid. On OK, the callback is first asked whether the prefixed tag is already in
 * use. If it is not, the tag is reported and the dialog closes; otherwise a toast is shown and the
 * dialog stays open.
 */
package k2m.koli.dialog;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import k2m.koli.KeyboardNumpad;
import k2m.koli.R;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

public class ScanBagTagDialogFragment extends DialogFragment implements KeyboardNumpad.KeyboardNumpadCallback {

    public static final String TAG = ScanBagTagDialogFragment.class.getSimpleName();
    public static final String BAGGAGE_TAG_PREFIX = "BT";

    /**
     * isScannedTagInUse always receives the prefixed tag, and onBagTagAdded is called only when it
     * returns false.
     */
    public interface ScanBagTagDialogCallback {
        void onBagTagAdded(String bagTag);
        boolean isScannedTagInUse(String code);
    }

    private EditText etBagTag;
    private Button btOk;
    /**
     * Set only by newInstance and not kept in any bundle; while it is null, OK does nothing.
     */
    private ScanBagTagDialogCallback scanBagTagDialogCallback;

    public static ScanBagTagDialogFragment newInstance(ScanBagTagDialogCallback scanBagTagDialogCallback){
        ScanBagTagDialogFragment fragment = new ScanBagTagDialogFragment();
        fragment.scanBagTagDialogCallback = scanBagTagDialogCallback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_scan_bag_tag, container, false);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        Utils.setHeader(view.findViewById(R.id.header), 0, getString(R.string.baggage_scan_bag_tag));
        etBagTag = view.findViewById(R.id.etBagTag);
        btOk = view.findViewById(R.id.btOk);

        InputFilter[] fArray = new InputFilter[1];
        // Caps the field at six characters, the same upper bound that isFormValid checks.
        fArray[0] = new InputFilter.LengthFilter(6);
        etBagTag.setFilters(fArray);

        // This fragment is passed as the pad's callback, which routes key presses to the
        // keyboardNumpad methods below.
        new KeyboardNumpad(view.findViewById(R.id.keyboardNumeric), this, 2);

        ImageView btClose = view.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(scanBagTagDialogCallback == null) return;
                // Example: the field holds "123456", so the tag checked and reported is
                // "BT123456".
                String bagTag = BAGGAGE_TAG_PREFIX + etBagTag.getText().toString();

                if (!scanBagTagDialogCallback.isScannedTagInUse(bagTag)){
                    scanBagTagDialogCallback.onBagTagAdded(bagTag);
                    dismiss();
                } else ValetToast.Companion.makeText(getActivity(), getString(R.string.baggage_already_assigned), 0).show();
            }
        });

        // The field is empty at this point, so OK starts disabled.
        btOk.setEnabled(isFormValid());
        return view;
    }

    /**
     * Valid when the trimmed text has 1 to 6 characters; e.g. "" is rejected and "42" is accepted.
     */
    private boolean isFormValid(){
        String bagTag = etBagTag.getText().toString().trim();
        return bagTag.length() > 0 && bagTag.length() <= 6;
    }

    @Override
    public void keyboardNumpadAddChar(String character) {
        // Appends at the end of the text, whatever the cursor position.
        etBagTag.getText().append(character);
        btOk.setEnabled(isFormValid());
    }

    @Override
    public void keyboardNumpadDeleteChar() {
        // Removes only the last character; nothing happens on an empty field.
        CharSequence text = etBagTag.getText();
        if(text != null){
            String textStr = text.toString();
            if (textStr.length() > 0) {
                etBagTag.setText(textStr.substring(0, textStr.length() - 1));
            }
        }
        // setText resets the cursor, so it is moved back to the end where appends happen.
        etBagTag.setSelection(etBagTag.getText().length());
        btOk.setEnabled(isFormValid());
    }

    @Override
    public void keyboardNumpadDeleteCharLongPress() {
        // A long press on delete clears the whole entry.
        etBagTag.setText("");
        btOk.setEnabled(isFormValid());
    }

    @Override
    public void keyboardNumpadOK() {
        // The pad's OK clears the field instead of submitting; only btOk submits.
        etBagTag.setText("");
        btOk.setEnabled(isFormValid());
    }
}

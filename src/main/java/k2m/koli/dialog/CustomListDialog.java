package k2m.koli.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import k2m.koli.R;
import k2m.koli.utils.Utils;

/**
 * A titled list of lines with a closing button. Its type tells the callback which list a picked
 * line came from; ADD_NOTIFICATION lists notices to read.
 */
public class CustomListDialog extends DialogFragment {

    public static final int ADD_NOTIFICATION = 1;

    private static final String KEY_ITEMS = "KEY_ITEMS";
    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_TYPE = "KEY_TYPE";
    private static final String KEY_SELECTABLE = "KEY_SELECTABLE";
    private static final String KEY_CANCELABLE = "KEY_CANCELABLE";
    private static final String KEY_BUTTON_TEXT = "KEY_BUTTON_TEXT";

    public interface CustomListDialogCallback {
        void onItemSelected(int type, int position, String item);
    }

    private CustomListDialogCallback callback;

    /**
     * @param selectable  whether a tapped line is passed to the callback (and closes the dialog)
     * @param cancelable  whether Back or a tap outside closes the dialog
     * @param callback    receives picked lines; may be null
     * @param buttonText  text of the closing button; null gives "OK"
     */
    public static CustomListDialog newInstance(ArrayList<String> items, String title, int type,
                                               boolean selectable, boolean cancelable,
                                               CustomListDialogCallback callback, String buttonText) {
        CustomListDialog dialog = new CustomListDialog();
        Bundle args = new Bundle();
        args.putStringArrayList(KEY_ITEMS, items);
        args.putString(KEY_TITLE, title);
        args.putInt(KEY_TYPE, type);
        args.putBoolean(KEY_SELECTABLE, selectable);
        args.putBoolean(KEY_CANCELABLE, cancelable);
        args.putString(KEY_BUTTON_TEXT, buttonText);
        dialog.setArguments(args);
        dialog.callback = callback;
        dialog.setCancelable(cancelable);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null)
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.custom_list_dialog, container, false);
        final Bundle args = requireArguments();

        TextView tvTitle = view.findViewById(R.id.tvCustomListTitle);
        tvTitle.setText(args.getString(KEY_TITLE));
        Utils.textViewGradient(tvTitle);

        final ArrayList<String> items = args.getStringArrayList(KEY_ITEMS);
        ListView lvItems = view.findViewById(R.id.lvCustomListItems);
        lvItems.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1,
                items != null ? items : new ArrayList<String>()));
        if (args.getBoolean(KEY_SELECTABLE)) {
            lvItems.setOnItemClickListener((parent, v, position, id) -> {
                dismiss();
                if (callback != null)
                    callback.onItemSelected(args.getInt(KEY_TYPE), position, items.get(position));
            });
        }

        Button btClose = view.findViewById(R.id.btCustomListClose);
        String buttonText = args.getString(KEY_BUTTON_TEXT);
        btClose.setText(buttonText != null ? buttonText : getString(R.string.OK));
        btClose.setOnClickListener(v -> dismiss());
        return view;
    }
}

/*
 * Shows a title, an HTML message and two icons for internet and database connection status.
 * getInstance packs these values into the fragment arguments and onCreate unpacks them into
 * fields. displayData draws the fields into the view. A static _instance points at the most
 * recently created fragment, so updateDialogData can change the fields of the open dialog and
 * redraw it. _instance is set in onCreate and cleared by both buttons and by the dismiss listener
 * installed in onStart, which also sizes the window by orientation.
 */
package k2m.koli.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import k2m.koli.R;
import k2m.koli.utils.Config;
import k2m.koli.utils.Utils;

/**
 * DialogFragment to show status of connection to DB and Internet.
 */
public class ServerStatusDialogFragment extends DialogFragment {


    /**
     * Last fragment that ran onCreate; null once it is closed or dismissed.
     */
    private static ServerStatusDialogFragment _instance = null;
    public static final String
            KEY_MESSAGE = "KEY_MESSAGE",
            KEY_TITLE = "KEY_TITLE",
            KEY_INTERNET_CONNECTION = "KEY_INTERNET_CONNECTION",
            KEY_DATABASE_CONNECTION = "KEY_DATABASE_CONNECTION";


    String
            message,
            title;
    boolean
            internetConnection = false,
            databaseConnection = false;

    /**
     * The values go into the arguments so they are still there when the framework recreates the
     * fragment.
     */
    public static ServerStatusDialogFragment getInstance(String message, String title, boolean internetConnection, boolean databaseConnection) {
        ServerStatusDialogFragment fragment = new ServerStatusDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_MESSAGE, message);
        bundle.putString(KEY_TITLE, title);
        bundle.putBoolean(KEY_INTERNET_CONNECTION, internetConnection);
        bundle.putBoolean(KEY_DATABASE_CONNECTION, databaseConnection);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each onCreate overwrites this, so the latest created fragment is the one that updates
        // reach.
        _instance = this;
        if(getArguments() != null){
            message = getArguments().getString(KEY_MESSAGE);
            title = getArguments().getString(KEY_TITLE);
            internetConnection = getArguments().getBoolean(KEY_INTERNET_CONNECTION);
            databaseConnection = getArguments().getBoolean(KEY_DATABASE_CONNECTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained fragment is kept across configuration changes, so its fields and the static
        // reference stay valid.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.server_status_dialog, container, false);

        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Dark theme uses the yellow header icon; any other theme uses the black one.
        if(Config.getTheme() == R.style.Theme_Dark){
            ((ImageView) view.findViewById(R.id.header_ico)).setImageDrawable(getResources().getDrawable(R.drawable.system_icon_yellow));
        }
        else{
            ((ImageView) view.findViewById(R.id.header_ico)).setImageDrawable(getResources().getDrawable(R.drawable.system_icon_black));
        }
        // Shared by Close and OK; the static reference is cleared before dismissing.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _instance = null;
                dismiss();
            }
        };
        view.findViewById(R.id.btClose).setOnClickListener(onClickListener);
        view.findViewById(R.id.btOk).setOnClickListener(onClickListener);

        displayData(view);
        return view;
    }

    /**
     * Method updates texts and status of views
     * @param view to append data
     */
    private void displayData(View view){
        // getView() is null before the view is created or after it is destroyed, so updates at
        // those times are skipped.
        if(view == null) return;
        // A null or empty title falls back to the default server status string.
        Utils.setHeader(view.findViewById(R.id.header), 0, TextUtils.isEmpty(title) ? getString(R.string.server_status_title) : title);
        if(!TextUtils.isEmpty(message)){
            // Escaped angle brackets are turned back into tags before parsing; e.g.
            // "&lt;b&gt;Down&lt;/b&gt;" becomes "<b>Down</b>" and shows bold.
            Spanned msgHtml_ =  Html.fromHtml(message
                    .replace("&lt;", "<")
                    .replace("&gt;",">"));
            ((TextView)view.findViewById(R.id.tvMessage)).setText(msgHtml_);
        }
        else
            ((TextView)view.findViewById(R.id.tvMessage)).setText("");

        // Status is shown through the icons' enabled state.
        view.findViewById(R.id.ivInternetConnection).setEnabled(internetConnection);
        view.findViewById(R.id.ivDatabaseConnection).setEnabled(databaseConnection);
    }

    /**
     * Updates the data of the currently shown dialog, if there is one.
     */
    public static void updateDialogData(boolean internetConnection, boolean databaseConnection, String message, String title){
        // Does nothing when no dialog is tracked.
        if(_instance != null){
            _instance.internetConnection = internetConnection;
            _instance.databaseConnection = databaseConnection;
            _instance.message = message;
            _instance.displayData(_instance.getView());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Portrait uses the full screen width; landscape uses a fixed 500dp width, converted
            // to pixels.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            else
                dialog.getWindow().setLayout(Utils.convertDpToPixel(500, dialog.getContext()), ViewGroup.LayoutParams.WRAP_CONTENT);
            // This replaces the dialog's dismiss listener, so the fragment's own onDismiss is
            // forwarded explicitly to keep its dismissal handling.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    _instance = null;
                    ServerStatusDialogFragment.this.onDismiss(dialogInterface);
                }
            });
        }
    }
}

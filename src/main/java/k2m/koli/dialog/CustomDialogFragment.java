/*
 * Shows a dialog whose buttons are chosen by a type constant: error, message, yes/no, three
 * options or progress bar. TYPE_INFO adds no buttons, so only the close icon remains. Texts, type,
 * icon and flags are written to the instance state and read back in onCreateView. Each button
 * listener calls the matching callback method and then dismisses with state loss allowed, except
 * that yes dismisses only while wantToCloseDialog is true. The callback's entry in the static
 * savedCallbacks map is written in onSaveInstanceState, taken back on recreation and deleted in
 * onStart.
 */
package k2m.koli.dialog;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.HashMap;
import java.util.UUID;

import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.model.ModelError;
import k2m.koli.utils.Config;
import k2m.koli.utils.Utils;

/**
 * General dialog whose buttons depend on type. The callback is kept across recreation under a
 * per-dialog key saved with the instance state.
 */
public class CustomDialogFragment extends DialogFragment {
    public final static String TAG = "CustomDialogFragment";

    /**
     * The switch in onCreateView has no case for TYPE_INFO, so that type adds no buttons.
     */
    public final static int TYPE_ERROR = 1;
    public final static int TYPE_MESSAGE = 2;
    public final static int TYPE_YES_NO = 3;
    public final static int TYPE_PROGRESS_BAR = 4;
    public final static int TYPE_INFO = 5;
    public final static int TYPE_3_OPTIONS = 6;
    /**
     * Error code that is turned into text by ModelError when a TYPE_ERROR dialog has no message.
     */
    private int error;
    private int ico = 0;
    private String yesButtonText, noButtonText, rdButtonText;
    private String message, title;
    private int type;
    public View view;
    private View progressBar;
    private ImageView header_ico;
    private TextView tvSmallMessage;
    private LinearLayout llButtons;
    private String smallMessage;

    public interface CustomDialogFragmentCallback {
        void onClose();

        void onYesClicked();

        void onNoClicked();

        void on3rdClicked();
    }

    private CustomDialogFragmentCallback callback;
    /**
     * Static and shared by all dialogs, so it outlives any single fragment; entries are removed on
     * restore or in onStart so they do not pile up.
     */
    private static final HashMap<String, CustomDialogFragmentCallback> savedCallbacks = new HashMap<>();
    /**
     * A fresh random key per instance; a recreated dialog replaces it with the key from its saved
     * state.
     */
    private String callbackKey = UUID.randomUUID().toString();
    /**
     * Only the yes listener checks this flag; every other button always dismisses.
     */
    private boolean wantToCloseDialog = true;

    public CustomDialogFragment(int type, String title, String message, String yesButtonText, String noButtonText, final CustomDialogFragmentCallback callback, int ico) {
        this.type = type;
        this.title = title;
        this.message = message;
        this.callback = callback;
        this.yesButtonText = yesButtonText;
        this.noButtonText = noButtonText;
        this.ico = ico;
    }

    public CustomDialogFragment(int type, String title, String message, String yesButtonText, String noButtonText, String rdButtonText, final CustomDialogFragmentCallback callback, int ico) {
        this.type = type;
        this.title = title;
        this.message = message;
        this.callback = callback;
        this.yesButtonText = yesButtonText;
        this.noButtonText = noButtonText;
        this.rdButtonText = rdButtonText;
        this.ico = ico;
    }

    public CustomDialogFragment(int type, String title, String message, String yesButtonText, final CustomDialogFragmentCallback callback) {
        this.type = type;
        this.title = title;
        this.message = message;
        this.yesButtonText = yesButtonText;
        this.callback = callback;
    }

    public CustomDialogFragment(int type, String title, String message, final CustomDialogFragmentCallback callback) {
        this.type = type;
        this.title = title;
        this.message = message;
        this.callback = callback;
    }

    public void setWantToCloseDialog(boolean wantToCloseDialog) {
        this.wantToCloseDialog = wantToCloseDialog;
    }

    public boolean getWantToCloseDialog() {
        return wantToCloseDialog;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The no-argument form is the one the framework uses on recreation; all fields then come from
     * the saved state in onCreateView.
     */
    public CustomDialogFragment() {
        super();
    }

    public CustomDialogFragment(int type, String title, String message) {
        super();
        this.type = type;
        this.title = title;
        this.message = message;
    }

    /**
     * The message stays null so that onCreateView fills it from the error code.
     */
    public CustomDialogFragment(int type, int error) {
        super();
        this.type = type;
        this.title = "Error";
        this.error = error;
        this.message = null;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // Assumes the fragment is shown as a dialog, since getDialog() is used without a null
        // check.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A callback cannot go into a Bundle. Across recreation it is kept under this dialog's own
        // key and taken back here.
        if (savedInstanceState != null) {
            message = savedInstanceState.getString("message");
            title = savedInstanceState.getString("title");
            error = savedInstanceState.getInt("error");
            type = savedInstanceState.getInt("type");
            yesButtonText = savedInstanceState.getString("yesButtonText");
            noButtonText = savedInstanceState.getString("noButtonText");
            rdButtonText = savedInstanceState.getString("rdButtonText");
            ico = savedInstanceState.getInt("ico");
            wantToCloseDialog = savedInstanceState.getBoolean("wantToCloseDialog");
            smallMessage = savedInstanceState.getString("smallMessage");
            // Falls back to the current key when the bundle has none.
            callbackKey = savedInstanceState.getString("callbackKey", callbackKey);
            // Taking the entry out at once means the map keeps no reference to the callback once
            // it has been restored.
            CustomDialogFragmentCallback kept = savedCallbacks.remove(callbackKey);
            if (kept != null) {
                callback = kept;
            }
        }
        view = inflater.inflate(R.layout.custom_dialog, null);
        llButtons = view.findViewById(R.id.llButtons);
        header_ico = view.findViewById(R.id.header_ico);
        progressBar = view.findViewById(R.id.progressBar);
        tvSmallMessage = view.findViewById(R.id.tvMessage2);
        if (smallMessage != null && smallMessage.length() != 0) {
            tvSmallMessage.setVisibility(View.VISIBLE);
            setSmallMessage(smallMessage);
        } else {
            tvSmallMessage.setVisibility(View.GONE);
        }
        // Back on release calls onClose and consumes the key event, so the dialog's own back
        // handling does not run; closing is left to the callback.
        getDialog().setOnKeyListener((dialog1, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (callback != null)
                    callback.onClose();
                return true;
            }
            return false;
        });
        ImageView close = view.findViewById(R.id.btClose);
        close.setOnClickListener(onBtnClose);
        switch (type) {
            case TYPE_ERROR:
                if (message == null)
                    message = ModelError.getTextByCode(getActivity(), error);
                break;
            case TYPE_3_OPTIONS:
                if (yesButtonText != null) {
                    addButton(yesButtonText, onBtnYesClick);
                }
                if (noButtonText != null) {
                    addButton(noButtonText, onBtnNoClick);
                }
                if (rdButtonText != null) {
                    addButton(rdButtonText, onBtn3rdClick);
                }
                break;
            case TYPE_MESSAGE:
                // A message dialog always gets one button, labelled with the ok string when no
                // text was given.
                addButton((yesButtonText == null ? getString(R.string.ok) : yesButtonText), onBtnYesClick);
                break;
            case TYPE_YES_NO:
                if (yesButtonText != null) {
                    addButton(yesButtonText, onBtnYesClick);
                }
                if (noButtonText != null) {
                    addButton(noButtonText, onBtnNoClick);
                }
                break;
            case TYPE_PROGRESS_BAR:
                progressBar.setVisibility(View.VISIBLE);
                close.setVisibility(View.GONE);
                break;
        }
        // Runs after the switch, so an error message resolved there is the one that is shown.
        Utils.setHeader(view.findViewById(R.id.header), ico, title);
        setMessage(message);
        return view;
    }

    public void setTitle(String title) {
        this.title = title;
        TextView header = view.findViewById(R.id.tvHeader);
        header.setText(title);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        Utils.textViewGradient(header);

    }

    /**
     * Turns escaped angle brackets back into tags and newlines into br before parsing as HTML. For
     * example, "a\n&lt;b&gt;x&lt;/b&gt;" becomes "a<br><b>x</b>", which shows a bold x on a second
     * line. LinkMovementMethod makes any links in it clickable.
     */
    public void setMessage(String mes) {
        this.message = mes;
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        mes = mes.replace("&lt;", "<");
        mes = mes.replace("&gt;", ">");
        mes = mes.replace("\n", "<br>");
        tvMessage.setText(Html.fromHtml(mes));

    }

    public String getSmallMessage() {
        return smallMessage;
    }

    /**
     * Called before the view exists, it only stores the text; onCreateView applies it later.
     */
    public void setSmallMessage(String smallMessage) {
        this.smallMessage = smallMessage;
        if (tvSmallMessage != null) {
            tvSmallMessage.setText(Html.fromHtml(this.smallMessage));
            tvSmallMessage.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Ignores a null label or listener. Smartphones get equal-weight buttons across the width;
     * other devices get fixed 150 dp buttons.
     */
    private void addButton(String name, View.OnClickListener onClick) {
        if (name != null && onClick != null) {
            LinearLayout.LayoutParams params;
            if (MainScreenActivity.smartphone) {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.weight = 1.0f;
                params.setMargins(5, 0, 5, 5);
            } else {
                params = new LinearLayout.LayoutParams(Utils.convertDpToPixel(150, getActivity()), LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(5, 0, 5, 5);
            }
            Button button = new Button(getActivity(), null, R.attr.Button_Custom);
            button.setLayoutParams(params);
            button.setText(name);
            // The icon is picked by comparing the label with the localized yes and no strings, so
            // any other label gets no icon.
            if (name.equals(getString(R.string.yes))) {
                if (Config.getTheme() == R.style.Theme_Dark) {
                    button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_ok), null, null, null);
                } else {
                    button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.light_icon_ok), null, null, null);
                }

            } else if (name.equals(getString(R.string.no))) {
                if (Config.getTheme() == R.style.Theme_Dark) {
                    button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_cancel), null, null, null);
                } else {
                    button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.light_icon_cancel), null, null, null);
                }
            }

            if (!MainScreenActivity.smartphone) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            } else {
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            }
            button.setOnClickListener(onClick);
            llButtons.addView(button);
        }
    }

    private final View.OnClickListener onBtnClose = v -> {
        if (callback != null) {
            callback.onClose();
        }
        dismissAllowingStateLoss();
    };

    private final View.OnClickListener onBtnYesClick = v -> {
        if (callback != null) {
            callback.onYesClicked();
        }
        if (wantToCloseDialog)
            dismissAllowingStateLoss();
    };

    private final View.OnClickListener onBtnNoClick = v -> {
        if (callback != null)
            callback.onNoClicked();
        // Any exception from dismissing is caught and printed instead of escaping the click
        // handler.
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.v(TAG, "onBtnNoCLick callback " + (callback == null ? "null" : callback.toString()));
    };

    private final View.OnClickListener onBtn3rdClick = v -> {
        if (callback != null) {
            callback.on3rdClicked();
        }
        dismissAllowingStateLoss();
    };

    private final View.OnClickListener onClose = v -> {
        if (callback != null)
            callback.onClose();
        dismissAllowingStateLoss();
    };

    /**
     * Looks the icon view up lazily when onCreateView has not set it yet; the view must already
     * exist.
     */
    void setHeaderIco(int iconId) {
        if (header_ico == null) {
            if (view != null)
                header_ico = view.findViewById(R.id.header_ico);
        }
        header_ico.setImageResource(iconId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.v(TAG, "dismiss");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("message", message);
        outState.putString("title", title);
        outState.putString("yesButtonText", yesButtonText);
        outState.putString("noButtonText", noButtonText);
        outState.putString("rdButtonText", rdButtonText);
        outState.putInt("error", error);
        outState.putInt("type", type);
        outState.putInt("ico", ico);
        outState.putBoolean("wantToCloseDialog", wantToCloseDialog);
        outState.putString("smallMessage", smallMessage);
        // The key travels in the bundle while the callback itself goes into the static map, since
        // a callback cannot be put into a Bundle.
        outState.putString("callbackKey", callbackKey);
        if (callback != null)
            savedCallbacks.put(callbackKey, callback);
        super.onSaveInstanceState(outState);
    }

    /**
     * Same as the close button: it tells the callback, then dismisses and swallows any exception
     * from dismissing.
     */
    public void exit() {
        if (callback != null) {
            callback.onClose();
        }
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    /**
     * A null argument is ignored, so the current callback can only be replaced, never cleared.
     */
    public void updateCallback(CustomDialogFragmentCallback callback) {
        if (callback != null)
            this.callback = callback;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removes an entry left by a state save that was not followed by recreation, such as a
        // trip to the background and back.
        savedCallbacks.remove(callbackKey);
        Dialog dialog = getDialog();
        // On smartphones the window fills the screen width and wraps its height.
        if (dialog != null && MainScreenActivity.smartphone) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }


}

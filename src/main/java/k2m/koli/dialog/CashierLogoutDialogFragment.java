/*
 * Asks the user to confirm a cashier logout in a dialog with no title bar and reports the choice
 * to a CustomDialogFragmentCallback. The dialog shows a header title, a centred message built from
 * a CashierTicket and a left-aligned block of ticket data. On first creation the texts are derived
 * from the ticket and the callback is parked in Config.temporaryDialogCallback. After recreation
 * the texts come from the saved Bundle and the callback from that static. Close, Yes, No and the
 * third button each notify the callback and then dismiss, while the back key only notifies.
 */
package k2m.koli.dialog;

import static android.util.TypedValue.COMPLEX_UNIT_DIP;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.model.CashierTicket;
import k2m.koli.utils.Config;
import k2m.koli.utils.Utils;

public class CashierLogoutDialogFragment
        extends DialogFragment
{
    private View view;
    private String title;
    private String message;
    private String messageLeft;
    private String yesButtonText;
    private String noButtonText;
    private String rdButtonText;
    private LinearLayout llButtons;
    private CashierTicket cashierTicket;

    private CustomDialogFragment.CustomDialogFragmentCallback callback;

    /**
     * Used when the system recreates the fragment; its fields are then filled from the saved state
     * in onCreateView.
     */
    public CashierLogoutDialogFragment()
    {
        // Empty
    }

    /**
     * The ticket is held only in memory and read once to build the messages; it is never written
     * to the Bundle.
     */
    public CashierLogoutDialogFragment(String title, CashierTicket cashierTicket, String yesButtonText, String noButtonText, String rdButtonText, CustomDialogFragment.CustomDialogFragmentCallback callback)
    {
        this.title = title;
        this.cashierTicket = cashierTicket;
        this.callback = callback;
        this.yesButtonText = yesButtonText;
        this.noButtonText = noButtonText;
        this.rdButtonText = rdButtonText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // getDialog() is called without a null check, so this fragment must be shown as a dialog.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (savedInstanceState != null)
        {
            message = savedInstanceState.getString("message");
            messageLeft = savedInstanceState.getString("messageLeft");
            title = savedInstanceState.getString("title");
            yesButtonText = savedInstanceState.getString("yesButtonText");
            noButtonText = savedInstanceState.getString("noButtonText");
            rdButtonText = savedInstanceState.getString("rdButtonText");

            // A callback cannot be stored in a Bundle, so the static copy set on first creation is
            // reused. If that copy is null, the callback stays null and button presses only
            // dismiss.
            if (Config.temporaryDialogCallback != null)
                callback = Config.temporaryDialogCallback;
        }
        else
        {
            // Without a ticket, message and messageLeft stay null and both message views show no
            // text.
            if (cashierTicket != null)
            {
                // The ticket's centre data is placed two line breaks below the localized logout
                // text by inserting it into the format string.
                message = String.format(getString(R.string.cashier_logout_message), ("\n\n" + cashierTicket.getCenterData()));
                messageLeft = cashierTicket.getLeftData();
            }

            // Stored even when null, which is why the restore path checks it before use.
            Config.temporaryDialogCallback = callback;
        }

        view = inflater.inflate(R.layout.cashier_logout_dialog, null);
        llButtons = view.findViewById(R.id.llButtons);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
            {
                // Only the key-up of back is handled, so onClose fires once per press. Consuming
                // it stops the dialog's own back handling, so the dialog stays open until the
                // callback acts.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
                {
                    if (callback != null)
                        callback.onClose();
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });

        // Each listener calls its callback method first and then dismisses.
        view.findViewById(R.id.btnClose).setOnClickListener(onBtnClose);
        view.findViewById(R.id.btYes).setOnClickListener(onBtnYesClick);
        view.findViewById(R.id.btNo).setOnClickListener(onBtnNoClick);
        view.findViewById(R.id.btYesPrint).setOnClickListener(onBtn3rdClick);

        Utils.setHeader(view.findViewById(R.id.header), 0, title);

        // setTitle, setMessage and setMessageLeft write into the view just inflated, so they can
        // only be called after onCreateView has run.
        setTitle(title);
        setMessage(message);
        setMessageLeft(messageLeft);

        return view;
    }

    /**
     * Keeps the title for state saving and styles the title view bold with the gradient from
     * Utils.
     */
    public void setTitle(String title)
    {
        this.title = title;
        final TextView tvTitle = view.findViewById(R.id.tvCustomDialogTitle);
        tvTitle.setText(title);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        Utils.textViewGradient(tvTitle);
    }

    /**
     * LinkMovementMethod makes any link spans in the message clickable; the text is also kept for
     * state saving.
     */
    public void setMessage(String message)
    {
        this.message = message;
        TextView messageCenter = view.findViewById(R.id.tvMessageCenter);
        messageCenter.setMovementMethod(LinkMovementMethod.getInstance());
        messageCenter.setText(message);
    }

    public void setMessageLeft(String messageLeft)
    {
        this.messageLeft = messageLeft;
        TextView messageLeftView = view.findViewById(R.id.tvMessageLeft);
        messageLeftView.setMovementMethod(LinkMovementMethod.getInstance());
        messageLeftView.setText(messageLeft);
    }

    /**
     * Builds a styled button and appends it to llButtons, doing nothing when the text or listener
     * is null. Phones get a full-width, equal-weight button at 17 dp text, and other devices a
     * fixed 150 dp width at 20 dp text. The text is compared with the localized yes and no strings
     * to pick a theme-specific icon.
     */
    private void addButton(String text, View.OnClickListener onClickListener)
    {
        if ((text != null) && (onClickListener != null))
        {
            LinearLayout.LayoutParams btnLp;

            if (MainScreenActivity.smartphone)
            {
                btnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                btnLp.weight = 1;
                btnLp.setMargins(5, 0, 5, 5);
            }
            else
            {
                btnLp = new LinearLayout.LayoutParams(Utils.convertDpToPixel(150, getActivity()), ViewGroup.LayoutParams.WRAP_CONTENT);
                btnLp.setMargins(5, 0, 5, 5);
            }

            Button yNBtn = new Button(getActivity(), null, R.attr.Button_Custom);
            yNBtn.setLayoutParams(btnLp);
            yNBtn.setText(text);

            if (text.equals(getString(R.string.yes)))
            {
                if (Config.getTheme() == R.style.Theme_Dark)
                    yNBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_ok), null, null, null);
                else
                    yNBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.light_icon_ok), null, null, null);
            }
            else if (text.equals(getString(R.string.no)))
            {
                if (Config.getTheme() == R.style.Theme_Dark)
                    yNBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_cancel), null, null, null);
                else
                    yNBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.light_icon_cancel), null, null, null);
            }

            if (!MainScreenActivity.smartphone)
                yNBtn.setTextSize(COMPLEX_UNIT_DIP, 20);
            else
                yNBtn.setTextSize(COMPLEX_UNIT_DIP, 17);

            yNBtn.setOnClickListener(onClickListener);
            llButtons.addView(yNBtn);
        }
    }

    /**
     * Only the strings are saved; the callback and ticket are restored as described in
     * onCreateView.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        outState.putString("message", message);
        outState.putString("messageLeft", messageLeft);
        outState.putString("title", title);
        outState.putString("yesButtonText", yesButtonText);
        outState.putString("noButtonText", noButtonText);
        outState.putString("rdButtonText", rdButtonText);

        super.onSaveInstanceState(outState);
    }

    private final View.OnClickListener onBtnClose = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (callback != null)
                callback.onClose();

            // dismissAllowingStateLoss lets the dismiss go through even after state has been
            // saved, accepting that the dismissal may be lost on restore.
            dismissAllowingStateLoss();
        }
    };

    private final View.OnClickListener onBtnYesClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (callback != null)
                callback.onYesClicked();

            dismissAllowingStateLoss();
        }
    };

    private final View.OnClickListener onBtnNoClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (callback != null)
                callback.onNoClicked();

            dismissAllowingStateLoss();
        }
    };

    private final View.OnClickListener onBtn3rdClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (callback != null)
                callback.on3rdClicked();

            dismissAllowingStateLoss();
        }
    };

    /**
     * Lets outside code close the dialog as the close button would. Any exception from dismissing
     * is swallowed, so the callback's onClose still counts as the result.
     */
    public void exit()
    {
        if (callback != null)
            callback.onClose();

        try
        {
            dismissAllowingStateLoss();
        }
        catch (Exception e)
        {
            // Not needed
        }
    }

    /**
     * A null argument is ignored so the existing callback is kept. Only this instance's field
     * changes, not the static copy used after recreation.
     */
    public void updateCallback(CustomDialogFragment.CustomDialogFragmentCallback callback)
    {
        if (callback != null)
            this.callback = callback;
    }
}

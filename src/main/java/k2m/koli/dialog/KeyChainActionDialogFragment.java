/*
 * Shows a dialog where the user chooses which of four program and print options to pass on, with
 * the two print options controlled by a printer status that is fetched asynchronously.
 * onCreateView restores any saved fields, picks the header text and starts a
 * GetNFCProgrammerPrinterStatus query when no status is known yet. It then sets the checkbox
 * defaults from newTenant and shortTerm, and applies any status it already has. A status that
 * arrives later goes through the preexecute, success and error callbacks, which show and dismiss a
 * progress dialog and restyle the print boxes. The read button hands the four checked states and
 * carId to the listener and removes the dialog; close and cancel only remove it and may rerun the
 * main screen search.
 */
package k2m.koli.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.model.ModelError;
import k2m.koli.task.GetNFCProgrammerPrinterStatus;
import k2m.koli.utils.Config;
import k2m.koli.utils.Utils;

public class KeyChainActionDialogFragment extends DialogFragment
implements GetNFCProgrammerPrinterStatus.GetNFCProgrammerPrinterStatusCallback {

    public static final String TAG = KeyChainActionDialogFragment.class.getSimpleName();

    public static final String KEY_SIS_CAR_ID = "KEY_SIS_CAR_ID";
    public static final String KEY_SIS_NEW_TENANT = "KEY_SIS_NEW_TENANT";
    public static final String KEY_SIS_SHORT_TERM = "KEY_SIS_SHORT_TERM";
    public static final String KEY_SIS_PRINTER_STATUS = "KEY_SIS_PRINTER_STATUS";
    public static final String KEY_SIS_MENU_TENANT = "KEY_SIS_MENU_TENANT";
    public static final String KEY_SIS_PROGRESS_DIALOG = "KEY_SIS_PROGRESS_DIALOG";

    /**
     * Static, so every instance in the process shares it and it outlives recreation. Nothing here
     * sets it back to null, so after the first query a new one starts only while printerStatus is
     * still -2.
     */
    private static GetNFCProgrammerPrinterStatus getPrinterStatus = null;

    private String carId;
    private boolean newTenant;
    private boolean shortTerm;
    private boolean menuTenant = false;

    private CheckBox cbProgramXpressSticker;
    private CheckBox cbPrintXpressSticker;
    private CheckBox cbProgramKeyChain;
    private CheckBox cbPrintKeyChain;
    /**
     * -2 means no status known yet and is the value that triggers a query. -1 is what the error
     * callback stores; it unchecks and disables the print boxes. 0 and 1 also colour them red, and
     * 2 colours them green.
     */
    private int printerStatus = -2;

    /**
     * Kept so the success and error callbacks can dismiss it. It is saved and restored so a
     * recreated dialog does not open a second one.
     */
    private CustomDialogFragment progressDialog;
    private OnKeyChainActionListener callback;

    /**
     * Used when the framework recreates the fragment. The fields then come only from saved state,
     * and callback stays null until updateCallback is called, so the read button does nothing
     * until then.
     */
    public KeyChainActionDialogFragment() {
    }

    /**
     * Leaves carId null and menuTenant false; the null carId is passed to the listener as is.
     */
    public KeyChainActionDialogFragment(OnKeyChainActionListener callback, boolean newTenant, boolean shortTerm) {
        this.callback = callback;
        this.newTenant = newTenant;
        this.shortTerm = shortTerm;
    }

    /**
     * carId is not used to build the dialog; it is handed back unchanged in onKeyChainAction.
     */
    public KeyChainActionDialogFragment(OnKeyChainActionListener callback, boolean newTenant, boolean shortTerm, String carId) {
        this.callback = callback;
        this.newTenant = newTenant;
        this.shortTerm = shortTerm;
        this.carId = carId;
    }

    /**
     * menuTenant true selects the update-owner header, whatever newTenant is.
     */
    public KeyChainActionDialogFragment(OnKeyChainActionListener callback, boolean newTenant, boolean shortTerm, boolean menuTenant) {
        this.callback = callback;
        this.newTenant = newTenant;
        this.shortTerm = shortTerm;
        this.menuTenant = menuTenant;
    }

    /**
     * The listener is not part of the saved state, so the host has to call this again after
     * recreation.
     */
    public void updateCallback(OnKeyChainActionListener callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        if (d != null) {
            // Must run before the dialog gets its content, which is why it is done here and not in
            // onCreateView.
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.key_chain_action_dialog, container, false);

        // Saved values replace the ones passed to the constructor. This happens before the header
        // text is chosen from the fields.
        if (savedInstanceState != null) {
            carId = savedInstanceState.getString(KEY_SIS_CAR_ID);
            shortTerm = savedInstanceState.getBoolean(KEY_SIS_SHORT_TERM);
            newTenant = savedInstanceState.getBoolean(KEY_SIS_NEW_TENANT);
            menuTenant = savedInstanceState.getBoolean(KEY_SIS_MENU_TENANT);
            printerStatus = savedInstanceState.getInt(KEY_SIS_PRINTER_STATUS);
            // The progress dialog of a query still running comes back with this dialog; the new
            // query below keeps it up and dismisses it.
            progressDialog = (CustomDialogFragment) getFragmentManager().getFragment(savedInstanceState, KEY_SIS_PROGRESS_DIALOG);
        }

        // The order matters: menuTenant wins over newTenant. At the home location a new tenant
        // gets a header chosen by shortTerm; elsewhere it gets the plain tenant header.
        if (menuTenant) {
            ((TextView)v.findViewById(R.id.header)).setText(getString(R.string.header_update_owner));
        } else if (CompanyData.isHomeLocation() && newTenant) {
            ((TextView)v.findViewById(R.id.header)).setText(getString(shortTerm ? R.string.new_renter_tenant : R.string.new_owner_tenant));
        } else if (newTenant) {
            ((TextView)v.findViewById(R.id.header)).setText(getString(R.string.header_tenant));
        } else {
            ((TextView)v.findViewById(R.id.header)).setText(getString(R.string.program_key_chain));
        }

        if (Config.getTheme() == R.style.Theme_Dark)
            Utils.textViewGradient((TextView)v.findViewById(R.id.header));

        // On first display, or after recreation with status -2, a query starts. A saved status of
        // -1 to 2 with the static task still set skips it; after process death the static is null
        // again, so it queries anyway.
        if (getPrinterStatus == null || printerStatus == -2) {
            getPrinterStatus = new GetNFCProgrammerPrinterStatus(this);
            getPrinterStatus.execute();
        }

        // Back stack pop, remove and executePendingTransactions run in this order so the dialog is
        // gone at once. Any exception falls back to a plain dismiss. The search is rerun whether
        // or not removal succeeded.
        v.findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentManager fm = getFragmentManager();

                if (fm != null) {
                    try {
                        fm.popBackStack();
                        fm.beginTransaction().remove(KeyChainActionDialogFragment.this).commit();
                        fm.executePendingTransactions();
                    } catch (Exception ignored) {
                        dismiss();
                    }

                    if (MainScreenActivity._instance != null && CompanyData.isSearch()) {
                        MainScreenActivity._instance.executeSearch();
                    }
                }
            }
        });
        // Back and outside touches do not close the dialog, so it closes only through the three
        // buttons.
        setCancelable(false);

        cbProgramXpressSticker = (CheckBox) v.findViewById(R.id.cbProgramXpressSticker);
        cbPrintXpressSticker = (CheckBox) v.findViewById(R.id.cbPrintXpressSticker);
        cbProgramKeyChain = (CheckBox) v.findViewById(R.id.cbProgramKeyChain);
        cbPrintKeyChain = (CheckBox) v.findViewById(R.id.cbPrintKeyChain);

        if (Config.getTheme() == R.style.Theme_Light) {
            cbProgramXpressSticker.setTextColor(Color.BLACK);
            cbPrintXpressSticker.setTextColor(Color.BLACK);
            cbProgramKeyChain.setTextColor(Color.BLACK);
            cbPrintKeyChain.setTextColor(Color.BLACK);
        }
        // An existing tenant sees only the key chain boxes, both checked. For a new tenant,
        // program sticker is disabled and is pre-checked only when the term is not short; print
        // sticker starts unchecked.
        if (!newTenant) {
            cbProgramXpressSticker.setVisibility(View.GONE);
            cbPrintXpressSticker.setVisibility(View.GONE);
            cbPrintKeyChain.setChecked(true);
            cbProgramKeyChain.setChecked(true);
        } else {
            if (shortTerm) {
                cbPrintXpressSticker.setChecked(false);
                cbProgramXpressSticker.setEnabled(false);
                cbProgramXpressSticker.setChecked(false);
                cbPrintKeyChain.setChecked(true);
                cbProgramKeyChain.setChecked(true);
            } else {
                cbPrintXpressSticker.setChecked(false);
                cbProgramXpressSticker.setEnabled(false);
                cbProgramXpressSticker.setChecked(true);
                cbPrintKeyChain.setChecked(true);
                cbProgramKeyChain.setChecked(true);
            }
        }

        v.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FragmentManager fm = getFragmentManager();

                if (fm != null) {
                    try {
                        fm.popBackStack();
                        fm.beginTransaction().remove(KeyChainActionDialogFragment.this).commit();
                        fm.executePendingTransactions();
                    } catch (Exception ignored) {
                        dismiss();
                    }

                    if (MainScreenActivity._instance != null && CompanyData.isSearch()) {
                        MainScreenActivity._instance.executeSearch();
                    }
                }
            }
        });
        // Nothing happens, and the dialog stays open, while callback is null. Otherwise the
        // listener gets the states first, and the dialog is removed afterwards.
        v.findViewById(R.id.btReadKeyChain).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (callback != null) {

                    callback.onKeyChainAction(cbProgramXpressSticker.isChecked(),
                            cbPrintXpressSticker.isChecked(),
                            cbProgramKeyChain.isChecked(),
                            cbPrintKeyChain.isChecked(), carId);

                    FragmentManager fm = getFragmentManager();

                    if (fm != null) {
                        try {
                            fm.popBackStack();
                            fm.beginTransaction().remove(KeyChainActionDialogFragment.this).commit();
                            fm.executePendingTransactions();
                        } catch (Exception ignored) {
                            dismiss();
                        }
                    }
                }
            }
        });

        // Colour and enable the print options according to the printer status
        switch (printerStatus) {
            // Applies a restored status. -2 and any value outside -1 to 2 match no case, so the
            // boxes keep their defaults until a query result arrives. Example: restored status 1
            // makes both print boxes red, unchecked and disabled.
            case -1:
                cbPrintKeyChain.setChecked(false);
                cbPrintXpressSticker.setChecked(false);
                cbPrintKeyChain.setEnabled(false);
                cbPrintXpressSticker.setEnabled(false);
                break;
            case 0:
            case 1:
                cbPrintKeyChain.setTextColor(Color.RED);
                cbPrintXpressSticker.setTextColor(Color.RED);
                cbPrintKeyChain.setChecked(false);
                cbPrintXpressSticker.setChecked(false);
                cbPrintKeyChain.setEnabled(false);
                cbPrintXpressSticker.setEnabled(false);
                break;
            case 2:
                cbPrintKeyChain.setTextColor(Color.GREEN);
                cbPrintXpressSticker.setTextColor(Color.GREEN);
                break;
        }

        // Print sticker is hidden in every case, so the user cannot change it, but its checked
        // state set above is still sent to the listener.
        cbPrintXpressSticker.setVisibility(View.GONE);

        return v;
    }
    /**
     * The progress dialog is stored only while it is added, since the fragment manager can only
     * save fragments it holds.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putString(KEY_SIS_CAR_ID, carId);
        outState.putBoolean(KEY_SIS_NEW_TENANT, newTenant);
        outState.putBoolean(KEY_SIS_SHORT_TERM, shortTerm);
        outState.putBoolean(KEY_SIS_MENU_TENANT, menuTenant);
        outState.putInt(KEY_SIS_PRINTER_STATUS, printerStatus);
        if (progressDialog != null && progressDialog.isAdded())
            getFragmentManager().putFragment(outState, KEY_SIS_PROGRESS_DIALOG, progressDialog);
        super.onSaveInstanceState(outState);
    }

    /**
     * When a progress dialog was restored with this dialog, it is reused here.
     */
    @Override
    public void onNFCProgrammerPrinterStatusPreexecute() {
        // This progress dialog stays up while the query runs and is dismissed on either success or
        // error. One restored with this dialog is kept instead of showing a second.
        if (progressDialog == null) {
            progressDialog = new CustomDialogFragment(
                    4,
                    getString(R.string.please_wait),
                    getString(R.string.please_wait));
            progressDialog.show(getFragmentManager(), "CustomDialogFragment");
        }
    }

    /**
     * Can run after the fragment has been detached or its state saved. Hence the isAdded guard and
     * dismissAllowingStateLoss instead of dismiss.
     */
    @Override
    public void onNFCProgrammerPrinterStatusSuccess(int status) {

        // A query started by an instance that has since been destroyed has nothing left to update.
        if (!isAdded()) return;

        if (progressDialog != null)
            progressDialog.dismissAllowingStateLoss();

        // Stored so the value is saved and a recreated dialog can apply it without a new query
        // while the static task reference remains.
        printerStatus = status;

        switch (printerStatus) {
            case -1:
                cbPrintKeyChain.setChecked(false);
                cbPrintXpressSticker.setChecked(false);
                cbPrintKeyChain.setEnabled(false);
                cbPrintXpressSticker.setEnabled(false);
                break;
            case 0:
            case 1:
                cbPrintKeyChain.setTextColor(Color.RED);
                cbPrintXpressSticker.setTextColor(Color.RED);
                cbPrintKeyChain.setChecked(false);
                cbPrintXpressSticker.setChecked(false);
                cbPrintKeyChain.setEnabled(false);
                cbPrintXpressSticker.setEnabled(false);
                break;
            case 2:
                cbPrintKeyChain.setTextColor(Color.GREEN);
                cbPrintXpressSticker.setTextColor(Color.GREEN);
                break;
        }
    }

    @Override
    public void onNFCProgrammerPrinterStatusError(ModelError error) {

        if (!isAdded()) return;

        if (progressDialog != null)
            progressDialog.dismissAllowingStateLoss();

        // Forcing -1 makes the switch below always take its first case. The saved status then also
        // keeps the print boxes disabled after recreation.
        printerStatus = -1;

        switch (printerStatus) {
            case -1:
                cbPrintKeyChain.setChecked(false);
                cbPrintXpressSticker.setChecked(false);
                cbPrintKeyChain.setEnabled(false);
                cbPrintXpressSticker.setEnabled(false);
                break;
            case 0:
            case 1:
                cbPrintKeyChain.setTextColor(Color.RED);
                cbPrintXpressSticker.setTextColor(Color.RED);
                cbPrintKeyChain.setChecked(false);
                cbPrintXpressSticker.setChecked(false);
                cbPrintKeyChain.setEnabled(false);
                cbPrintXpressSticker.setEnabled(false);
                break;
            case 2:
                cbPrintKeyChain.setTextColor(Color.GREEN);
                cbPrintXpressSticker.setTextColor(Color.GREEN);
                break;
        }
    }

    /**
     * Receives the checkbox states in the order program sticker, print sticker, program key chain,
     * print key chain, plus the carId given at construction.
     */
    public interface OnKeyChainActionListener {
        void onKeyChainAction(boolean programXpressSticker, boolean printXpressSticker, boolean programKeyChain, boolean printKeyChain, String carId);
    }
}

package k2m.koli;

import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NdefMessage;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import java.util.List;

import k2m.koli.dialog.AssignEmployeeForCheckInFragment;
import k2m.koli.dialog.CashierLogoutDialogFragment;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.KeyChainActionDialogFragment;
import k2m.koli.dialog.SearchDialogFragment;
import k2m.koli.model.CashierTicket;
import k2m.koli.model.ModelError;
import k2m.koli.nfc.NfcReaderWriterActivity;
import k2m.koli.task.AssignBaggageEmployee;
import k2m.koli.task.AssignEmployeeToCar;
import k2m.koli.task.CarReady;
import k2m.koli.task.CarRegistration;
import k2m.koli.task.CarRepark;
import k2m.koli.task.DismissCarMessage;
import k2m.koli.task.GetEmployeeStatsFromCheckin;
import k2m.koli.task.MarkCarAsWillComeback;
import k2m.koli.task.PrintTenant;
import k2m.koli.utils.RequestCarAction;
import k2m.koli.utils.Utils;
import k2m.koli.utils.events.LogoutEvent;
import k2m.koli.utils.events.SendTezTicketViolationEmailEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main screen of the app, built on the NFC reader/writer base. It switches search between an
 * embedded pane on tablets and a dialog on phones, and routes task and dialog callbacks. Several
 * callbacks are deliberately left empty.
 */
public class MainScreenActivity extends NfcReaderWriterActivity implements TicketsFragment.TicketsFragmentListener,
        TicketInfoFragment.TicketInfoListener, StatisticFragment.StatisticFragmentListener,
        AssignEmployeeToCar.AssignEmployeeToCarCallback, Printer.PrinterCallback, Printer.PrintCallback,
        MarkCarAsWillComeback.MarkCarAsWillComeBackCallback,
        AssignEmployeeForCheckInFragment.AssignEmployeeForCheckInListener, CarReady.CarReadyCallback,
        CarRegistration.CarRegistrationCallback, DismissCarMessage.DismissCarMessagesCallback,
        GetEmployeeStatsFromCheckin.GetEmployeeStatsFromCheckinCallback,
        KeyChainActionDialogFragment.OnKeyChainActionListener, AssignBaggageEmployee.AssignBaggageEmployeeCallback {

    /**
     * The static helpers getResString and getResStringArray read resources through this reference,
     * as do the dialog callbacks below. When it is null, the helpers take their fallback path.
     */
    public static MainScreenActivity _instance = null;

    public TicketsFragment ticketsFragment;
    public TicketInfoFragment carInfoFragment;
    private SearchFragment searchFragment;
    private SearchDialogFragment searchDialogFragment;
    /**
     * Selects the search UI. false uses the embedded SearchFragment and allows landscape weight
     * changes; true uses SearchDialogFragment.
     */
    public static boolean smartphone = false;

    /**
     * Returns the first CustomDialogFragment whose title equals the current offline_mode string.
     * Returns null when the activity is null, there is no fragment list, or nothing matches. The
     * match is by title text, so the dialog must have been created with that same string.
     */
    public static CustomDialogFragment getOpenedOfflineDialogs(FragmentActivity activity) {
        CustomDialogFragment offlineDialogFragment = null;
        if (activity != null) {
            List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof CustomDialogFragment) {
                        if (((CustomDialogFragment) fragment).getTitle().equals(getResString(R.string.offline_mode))) {
                            offlineDialogFragment = (CustomDialogFragment) fragment;
                            break;
                        }
                    }
                }
            }
        }
        return offlineDialogFragment;
    }
    /**
     * Never throws. Exceptions from both lookups are printed, and an empty string is returned if
     * neither lookup succeeds.
     */
    public static String getResString(int resourceID) {
        String result = "";
        try {
            result = _instance.getString(resourceID);
        } catch (Exception e) {
            e.printStackTrace();
            MainScreenActivity mainScreenActivity = new MainScreenActivity();
            try {
                result = mainScreenActivity.getString(resourceID);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }
    /**
     * Same contract as getResString, except the failure value is an empty array.
     */
    public static String[] getResStringArray(int resourceID) {
        String[] result = new String[0];
        try {
            result = _instance.getResources().getStringArray(resourceID);
        } catch (Exception e) {
            e.printStackTrace();
            MainScreenActivity mainScreenActivity = new MainScreenActivity();
            try {
                result = mainScreenActivity.getResources().getStringArray(resourceID);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Static, so the last stats ticket outlives this activity instance. The employee stats
     * callback sets it, and the cashier logout dialog displays it.
     */
    public static CashierTicket cashierTicket;

    /**
     * Applies only in landscape on non-smartphones. It sets the weight of the search pane's
     * parent, whose layout params must be LinearLayout.LayoutParams or the cast fails. For
     * example, toExpand true gives 2.5 or 4, and false restores 1.
     */
    public void changeLandscapeSearchTicketsRatio(boolean toExpand) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !MainScreenActivity.smartphone) {
            if (searchFragment != null && searchFragment.getView() != null && searchFragment.getView().getParent() != null) {
                float smallScreenWeight;
                // When screen_type resolves to "800", the expanded weight is 2.5 instead of 4.
                if (getResString(R.string.screen_type).equals("800")) {
                    smallScreenWeight = 2.5f;
                } else {
                    smallScreenWeight = 4;
                }
                ((LinearLayout.LayoutParams) ((View) searchFragment.getView().getParent()).getLayoutParams()).weight = toExpand ? smallScreenWeight : 1f;
            }
        }
    }

    //Redraws the tickets list
    public void updateUITickets() {
        if (ticketsFragment != null) {
            ticketsFragment.redrawList();
        }
    }

    public void stopGetCarList() {
        Log.v("No_cars_test", "ticketsFragment " + ticketsFragment);
        if (ticketsFragment != null) {
            ticketsFragment.stopUpdateCarList();
        }
    }

    public void showCustomerHere(final CarData carData, final boolean requestAction) {
        // getCashierAvailable() can be null, so it is null-checked before unboxing.
        if (CompanyData.getCashierAvailable() != null && CompanyData.getCashierAvailable() && CompanyData.isPromptCashierForCustomerHere()) {
            // When the car is already marked important, no dialog is shown and
            // doAfterRequestAction is not run, even if requestAction is true.
            if (!carData.isMarkedAsImportant()) {
                handleDialog(new CustomDialogFragment(3, getString(R.string.assign_driver_mark_as_exclamation), getString(R.string.assign_driver_mark_as_exclamation_question), getString(R.string.yes), getString(R.string.no), new CustomDialogFragment.CustomDialogFragmentCallback() {

                    @Override
                    public void onYesClicked() {
                        carData.setCustomerCheckedNotHere(false);
                        carData.sendCustomerHere(_instance, true);
                        if (requestAction) {
                            doAfterRequestAction(carData);
                        }
                    }

                    @Override
                    public void onNoClicked() {
                        carData.setCustomerCheckedNotHere(true);
                        carData.sendCustomerHere(_instance, false);
                        if (requestAction) {
                            doAfterRequestAction(carData);
                        }
                    }

                    @Override
                    public void onClose() {
                        carData.setCustomerCheckedNotHere(true);
                        carData.sendCustomerHere(_instance, false);
                        if (requestAction) {
                            doAfterRequestAction(carData);
                        }
                    }

                    @Override
                    public void on3rdClicked() {
                        carData.setCustomerCheckedNotHere(true);
                        carData.sendCustomerHere(_instance, false);
                        if (requestAction) {
                            doAfterRequestAction(carData);
                        }
                    }
                }, 0), true);
            }
        } else {
            if (requestAction) {
                doAfterRequestAction(carData);
            }
        }
    }

    /**
     * The branches are checked in order. A key-controlled area wins over the configured request
     * action. A null carData does nothing in every branch.
     */
    public void doAfterRequestAction(final CarData carData) {
        if (CompanyData.isAreaKeyControlled() && carData != null) {

            onAssignedCarRequest(carData.getId(), false, false);

        } else if (CompanyData.getRequestCarAction() == RequestCarAction.ASSIGN_RUNNER && carData != null) {

            onAssignedCarRequest(carData.getId(), false, false);

        } else if (CompanyData.getRequestCarAction() == RequestCarAction.BLUE_HONK && carData != null && CompanyData.isPromptForPaymentAfterRequest() && carData.getAmountLeft() > 0) {
            CustomDialogFragment pleasePayForThisCarDialog = new CustomDialogFragment(
                    3,
                    getResString(R.string.header_payment), getResString(R.string.pay_for_this_car),
                    getResString(R.string.yes), getResString(R.string.no),
                    new CustomDialogFragment.CustomDialogFragmentCallback() {

                        @Override
                        public void onYesClicked() {
                            // -- send the mark as paid --
                            onMarkAsPaid(carData.getId(), carInfoFragment, 0);
                        }

                        @Override
                        public void onNoClicked() {

                        }

                        @Override
                        public void onClose() {

                        }

                        @Override
                        public void on3rdClicked() {

                        }

                    }, 0);

            pleasePayForThisCarDialog.show(getSupportFragmentManager(),
                    "PAY_FOR_CAR");

        } else if (CompanyData.getRequestCarAction() == RequestCarAction.TURN_RED_GREEN && carData != null) {
            _instance.onAssignEmployeeToCarAlreadyAssigned(carData.getId(), null, 0);
        }
    }

    CustomDialogFragment logoutDialog;
    CashierLogoutDialogFragment logoutCashierDialog;

    /**
     * Registration in onStart pairs with unregistration in onStop. Events are therefore received
     * only while the activity is visible. EventBus throws if the same subscriber is registered
     * twice, so the pairing must stay symmetric.
     */
    @Override
    public void onStart() {
        super.onStart();
        // register for events:
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // unregister:
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, which onForceLogout needs because it
     * touches dialogs and views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogoutEvent(LogoutEvent event) {
        if (event != null) {
            onForceLogout();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendTezTicketViolationEmailEvent(SendTezTicketViolationEmailEvent event) {
        // Events with a null or empty ticket are ignored.
        if (!TextUtils.isEmpty(event.getTezTicket())) {
            notifyTezCardFraud(event.getTezTicket(), false);
        }
    }

    @Override
    public void onAssignBaggageEmployeePreExecute() {

    }

    @Override
    public void onAssignBaggageEmployeeSuccess(String carId) {

    }

    @Override
    public void onAssignBaggageEmployeeError(String carId, ModelError modelError) {
        // Clear the baggage employee assignment
        CarData carData = CompanyData.getCarById(carId);
        if (carData != null) {
            carData.setAssignedBaggageEmployeeId(-1L);
        }
    }


    /**
     * Either opens the keychain programming screen for carId, or closes an active search. Tenant
     * printing is independent of that choice. It needs a non-empty carId, a known car and a
     * non-zero NFC tag.
     */
    @Override
    public void onKeyChainAction(boolean unassign, boolean printTicket, boolean isShowProgramKeyChainScreen, boolean printTenant, String carId) {
        if (isShowProgramKeyChainScreen) {
            Intent intent = new Intent(this, ProgramKeychainActivity.class);
            intent.putExtra("carId", carId);
            startActivity(intent);
        } else {
            if (CompanyData.isSearch()) {
                closeSearch();
            }
        }

        if (printTenant) {
            if (carId != null && carId.length() > 0) {
                CarData carData = CompanyData.getCarById(carId);
                if (carData != null && carData.getNfcTag() != 0) {
                    new PrintTenant(carData.getNfcTag(), printTenant, printTicket).execute();
                }
            }
        }
    }

    /**
     * On tablets, the info pane is hidden and the search pane shown in two separate transactions.
     * Transaction failures are printed, and open() still runs. On phones, the selected car is
     * cleared before the dialog is shown. Both paths restart the auto-hide timer.
     */
    public void openSearch() {
        stopHideSearch();
        if (smartphone == false) {
            searchFragment = new SearchFragment();
            searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
            try {
                FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
                beginTransaction.hide(carInfoFragment);
                beginTransaction.commit();
                beginTransaction = getSupportFragmentManager().beginTransaction();
                beginTransaction.show(searchFragment);
                beginTransaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            searchFragment.open();
        } else {
            searchDialogFragment = (SearchDialogFragment) SearchDialogFragment.newInstance(null);
            if (!searchDialogFragment.isOpen()) {
                try {
                    if (carInfoFragment != null) {
                        TicketInfoFragment.setCarData(null);
                        carInfoFragment.noCarSelected();
                    }
                    searchDialogFragment.show(getSupportFragmentManager(), SearchDialogFragment.TAG);
                    searchDialogFragment.open();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // 10000 ms, so search auto-hides after 10 seconds unless another call restarts the timer.
        startHideSearch(10000L);
    }

    /**
     * Closes the search UI and resets all filters, then reruns the list so it shows unfiltered
     * tickets. When closePanel is true, the selected car is also cleared.
     */
    public void closeSearch(boolean closePanel) {
        stopHideSearch();
        if (smartphone == false) {
            if (searchFragment == null) {
                searchFragment = new SearchFragment();
                searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
            }
            try {
                FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
                beginTransaction.show(carInfoFragment);
                beginTransaction.commit();

                beginTransaction = getSupportFragmentManager().beginTransaction();
                beginTransaction.hide(searchFragment);
                beginTransaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (searchFragment.isOpen()) {
                searchFragment.close();
            }
        } else {
            if (searchDialogFragment == null) {
                searchDialogFragment = (SearchDialogFragment) SearchDialogFragment.newInstance(null);
            }
            if (searchDialogFragment.isOpen()) {
                searchDialogFragment.close();
            }
        }

        if (closePanel) {
            if (carInfoFragment != null) {
                TicketInfoFragment.setCarData(null);
                carInfoFragment.noCarSelected();
            }
        }

        // The filters must be reset before search(false), or the list would be rebuilt with the
        // old filters.
        CompanyData.setSearchString("");
        CompanyData.setSearchService((byte) 0);
        CompanyData.setSearchOnlyPaid(false);

        // The fallback lookup relies on the fragment having been added with the tag
        // "TicketsFragment".
        if (ticketsFragment == null) {
            ticketsFragment = (TicketsFragment) getSupportFragmentManager().findFragmentByTag("TicketsFragment");
        }
        try {
            ticketsFragment.search(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeSearch() {
        closeSearch(false);
    }

    /**
     * Closes only the search UI. Unlike closeSearch, it keeps the filters, does not rerun the
     * search, and does not stop the auto-hide timer.
     */
    public void closeSearchWindow() {
        if (smartphone == false) {
            if (searchFragment == null) {
                searchFragment = new SearchFragment();
                searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
            }
            try {
                FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
                beginTransaction.show(carInfoFragment);
                beginTransaction.commit();

                beginTransaction = getSupportFragmentManager().beginTransaction();
                beginTransaction.hide(searchFragment);
                beginTransaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (searchFragment.isOpen()) {
                searchFragment.close();
            }

        } else {
            if (searchDialogFragment == null) {
                searchDialogFragment = (SearchDialogFragment) SearchDialogFragment.newInstance(null);
            }
            if (searchDialogFragment.isOpen()) {
                searchDialogFragment.close();
            }
        }
    }

    /**
     * Applies the current filters. On phones the dialog closes first; on tablets the pane stays
     * open. The auto-hide timer restarts afterwards.
     */
    public void executeSearch() {
        stopHideSearch();
        if (smartphone == false) {
            if (searchFragment == null) {
                searchFragment = new SearchFragment();
                searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
            }
        } else {
            if (searchDialogFragment == null) {
                searchDialogFragment = (SearchDialogFragment) SearchDialogFragment.newInstance(null);
            }
            if (searchDialogFragment.isOpen()) {
                searchDialogFragment.close();
            }
        }
        if (ticketsFragment == null) {
            ticketsFragment = (TicketsFragment) getSupportFragmentManager().findFragmentByTag("TicketsFragment");
        }
        try {
            ticketsFragment.search(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startHideSearch(10000L);
    }

    /**
     * Opens only when the search UI is closed and no search is active. An active search filter
     * makes this close even if the UI is already closed, which clears that filter.
     */
    protected void toggleSearch() {
        if (smartphone == false) {
            if (searchFragment == null) {
                searchFragment = new SearchFragment();
                searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
            }
            if (!searchFragment.isOpen() && !CompanyData.isSearch()) {
                openSearch();
            } else {
                closeSearch();
            }
        } else {
            if (searchDialogFragment == null) {
                searchDialogFragment = (SearchDialogFragment) SearchDialogFragment.newInstance(null);
            }
            if (!searchDialogFragment.isOpen() && !CompanyData.isSearch()) {
                openSearch();
            } else {
                closeSearch();
            }
        }
    }

    /**
     * Always hides the progress dialog first. Success with a ticket shows the cashier dialog with
     * stats. Any other result shows the plain logout dialog. Both dialogs share
     * logoutDialogCallback.
     */
    @Override
    public void onGetEmployeeStatsFromCheckinPostExecute(CashierTicket ticket, ModelError modelError) {
        Utils.hideProgressDialog(this);
        if (modelError == ModelError.SUCCESS) {
            if (ticket != null) {
                try {
                    //Prepare ticket info in dialog layout
                    cashierTicket = ticket;
                    // Long.parseLong throws on a non-numeric employee id. That exception, like any
                    // failure while building the cashier dialog, falls through to the plain dialog
                    // below.
                    cashierTicket.setEmployeeName(CompanyData.getEmployeeById(Long.parseLong(CompanyData.getEmployeeId())).name);
                    logoutCashierDialog = new CashierLogoutDialogFragment(
                            getString(R.string.logout),
                            cashierTicket,
                            getString(R.string.yes),
                            getString(R.string.no),
                            getString(R.string.yes_and_print),
                            logoutDialogCallback
                    );
                    handleDialog(logoutCashierDialog, true);
                } catch (Exception e) {
                    getSupportFragmentManager().beginTransaction().addToBackStack(null);
                    logoutDialog = new CustomDialogFragment(
                            3,
                            getString(R.string.logout),
                            getString(R.string.logout_message),
                            getString(R.string.yes),
                            getString(R.string.no),
                            logoutDialogCallback,
                            -1);
                    logoutDialog.show(getSupportFragmentManager(), "logoutDialog");
                }
            } else {
                getSupportFragmentManager().beginTransaction().addToBackStack(null);
                logoutDialog = new CustomDialogFragment(
                        3,
                        getString(R.string.logout),
                        getString(R.string.logout_message),
                        getString(R.string.yes),
                        getString(R.string.no),
                        logoutDialogCallback,
                        -1);
                logoutDialog.show(getSupportFragmentManager(), "logoutDialog");
            }
        } else {
            //Show the plain logout dialog without cashier stats
            getSupportFragmentManager().beginTransaction().addToBackStack(null);
            logoutDialog = new CustomDialogFragment(
                    3,
                    getString(R.string.logout),
                    getString(R.string.logout_message),
                    getString(R.string.yes),
                    getString(R.string.no),
                    logoutDialogCallback,
                    -1
            );
            logoutDialog.show(getSupportFragmentManager(), "logoutDialog");
        }
    }

    @Override
    protected NdefMessage createNdefMessage() {
        return null;
    }

    @Override
    public void onAssignEmployeeToCarPreExecute() {

    }

    @Override
    public void onCarReadyPreExecute(String carId) {

    }

    @Override
    public void onCarReadyServerError(String carId, int errorCode) {

    }

    @Override
    public void onMarkCarAsWillComeBackPreExecute() {

    }

    @Override
    protected void onNfcFeatureNotFound() {

    }

    @Override
    protected void onNfcStateChange(boolean enabled) {

    }

    @Override
    protected void onNfcStateDisabled() {

    }

    @Override
    protected void onNfcStateEnabled() {

    }

    @Override
    public void onPrintPreExecute(String carId, boolean isPrinting) {

    }

    @Override
    public void onPrinterTimeout() {

    }

    @Override
    public void onRepark(CarRepark.CarReparkCallback callback) {

    }

    @Override
    protected void writeNdefCannotWriteTech() {

    }

    @Override
    protected void writeNdefFailed(Exception e) {

    }

    @Override
    protected void writeNdefNotWritable() {

    }

    @Override
    protected void writeNdefSuccess() {

    }

    @Override
    protected void writeNdefTooSmall(int size, int maxSize) {

    }
}

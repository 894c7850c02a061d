/*
 * Drives the main valet screen: it hosts the ticket list, statistics, car info and search
 * fragments, and turns NFC tag reads, barcode scans, activity results, printer events and dialog
 * buttons into background tasks, dialogs and screen changes. Phone and tablet layouts are told
 * apart by whether the layout holds fragment_container; on a phone most popups are pushed into
 * that container with a back-stack entry, on a tablet they show as dialogs through pauseHandler.
 * Much of the state is static and read by callbacks later, above all _instance, selectedCar,
 * assignEmployeeToCar, printReceipt and cashierTicket, so each flow relies on whatever the
 * previous step stored. Printing goes through the Printer kept in CompanyData, whose status codes
 * 100 to 103 are mostly written by printerHandler, and a separate re-honk thread repeats the alert
 * while requests are pending until Logout sets exit.
 */
package k2m.koli;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import java.util.concurrent.ScheduledFuture;

import k2m.koli.dialog.AssignEmployeeForCheckInFragment;
import k2m.koli.dialog.CashierLogoutDialogFragment;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.CustomDialogFragment.CustomDialogFragmentCallback;
import k2m.koli.dialog.DimDialogFragment;
import k2m.koli.dialog.KeyChainActionDialogFragment;
import k2m.koli.dialog.NewArrivalDialogFragment;
import k2m.koli.dialog.SearchDialogFragment;
import k2m.koli.dialog.TransferTicketsFragment;
import k2m.koli.model.CashierTicket;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelPayment;
import k2m.koli.nfc.NfcReaderWriterActivity;
import k2m.koli.printer.model.ReceiptsPrintingQueue;
import k2m.koli.task.AssignBaggageEmployee;
import k2m.koli.task.AssignEmployeeToCar;
import k2m.koli.task.CarReady;
import k2m.koli.task.CarRegistration;
import k2m.koli.task.DismissCarMessage;
import k2m.koli.task.GetEmployeeStatsFromCheckin;
import k2m.koli.task.Logout;
import k2m.koli.task.MarkCarAsWillComeback;
import k2m.koli.task.TransferAllTickets;
import k2m.koli.task.TransferTickets;
import k2m.koli.task.TransferWithCarRepark;
import k2m.koli.utils.PauseHandler;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.PricingCalculations;
import k2m.koli.utils.Utils;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import com.androidquery.AQuery;
import com.selvario.Logger;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import k2m.koli.service.OfflinePhotoQueueSchedulingManager;
import k2m.koli.task.GetTezCardLost;
import k2m.koli.utils.Config;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.UserInteraction;
import k2m.koli.utils.cardswiper.CardSwiper;
import pl.selvario.model.ModelPendingBags;
import android.content.res.Resources;
import android.view.KeyEvent;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import k2m.koli.dialog.CheckoutDamageDialogFragment;
import k2m.koli.model.ModelEmployeeLogin;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.task.CarReturn;
import k2m.koli.utils.DateUtils;
import android.app.Activity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import k2m.koli.dialog.PickDateAndTimeDialogFragment;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.task.MarkedCarAsPaidWithPayment;
import k2m.koli.utils.TezTicketFormatter;
import pl.selvario.model.ModelNfcCar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import k2m.koli.dialog.AssignEmployeeFragment;
import k2m.koli.dialog.ClockFragment;
import k2m.koli.dialog.MoreFragment;
import k2m.koli.dialog.OnDutyFragment;
import k2m.koli.dialog.PageCarFragment;
import k2m.koli.task.SendSMS;
import android.widget.Toast;
import k2m.koli.dialog.ReparkWarningDialogFragment;
import k2m.koli.dialog.ShiftStatusDialogFragment;
import k2m.koli.model.ModelArea;
import k2m.koli.task.CarReparkWarning;
import k2m.koli.utils.ValetToast;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import k2m.koli.model.ModelKeyChain;
import k2m.koli.model.enums.VirtualCarMode;
import k2m.koli.utils.SearchType;
import java.util.List;
import k2m.koli.model.ModelCarMessage;
import k2m.koli.model.ModelOfflineRequest;
import k2m.koli.model.ModelSaveCarFields;
import k2m.koli.model.ModelTEZTicketInventory;
import k2m.koli.model.enums.KeyTagTapAction;
import k2m.koli.utils.DatabaseHelper;
import org.apache.commons.lang3.math.NumberUtils;
import android.content.res.Configuration;
import androidx.fragment.app.FragmentActivity;
import k2m.koli.task.CarRepark;
import k2m.koli.task.PrintTenant;
import k2m.koli.utils.RequestCarAction;
import k2m.koli.utils.events.LogoutEvent;
import k2m.koli.utils.events.SendTezTicketViolationEmailEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the listener and callback interfaces of its fragments and background tasks; those
 * receive this instance and report back through the methods below, so a renamed or removed
 * callback breaks the matching task or fragment.
 */
public class MainScreenActivity extends NfcReaderWriterActivity implements TicketsFragment.TicketsFragmentListener,
        TicketInfoFragment.TicketInfoListener, StatisticFragment.StatisticFragmentListener,
        AssignEmployeeToCar.AssignEmployeeToCarCallback, Printer.PrinterCallback, Printer.PrintCallback,  MarkCarAsWillComeback.MarkCarAsWillComeBackCallback,
        AssignEmployeeForCheckInFragment.AssignEmployeeForCheckInListener, CarReady.CarReadyCallback, CarRegistration.CarRegistrationCallback, DismissCarMessage.DismissCarMessagesCallback,
        GetEmployeeStatsFromCheckin.GetEmployeeStatsFromCheckinCallback, KeyChainActionDialogFragment.OnKeyChainActionListener, AssignBaggageEmployee.AssignBaggageEmployeeCallback {

    private static final String TAG = MainScreenActivity.class.getSimpleName();
    /**
     * Bundle keys for the search auto-hide timer, the pending payment and the chosen pending bags;
     * onSaveInstanceState and onRestoreInstanceState write the same text as literals, so a key
     * change must be made in both places.
     */
    private static final String KEY_SIS_RUN_HIDE_SEARCH_TIME_STARTED = "KEY_SIS_RUN_HIDE_SEARCH_TIME_STARTED";
    private static final String KEY_SIS_RUN_HIDE_SEARCH_TIME_RUN = "KEY_SIS_RUN_HIDE_SEARCH_TIME_RUN";
    private static final String KEY_SIS_RUN_HIDE_SEARCH = "KEY_SIS_RUN_HIDE_SEARCH";
    private static final String KEY_SIS_MODEL_PAYMENT = "KEY_SIS_MODEL_PAYMENT";
    private static final String KEY_SIS_MODEL_PENDING_BAGS = "KEY_SIS_MODEL_PENDING_BAGS";
    /**
     * Shared dim overlay; wakeUp looks it up again by the tag "dimDialog" and dismisses it when a
     * requested ticket exists, and onCreate passes it to UserInteraction.
     */
    public static DimDialogFragment dimDialog;
    /**
     * Last baggage-employee assignment task, created and executed when the assignment mode is not
     * 0.
     */
    public static AssignBaggageEmployee assignBaggageEmployee;
    public static CarAdapterView carView;
    public TicketInfoFragment carInfoFragment;
    /**
     * The car that is currently selected by the cashier.
     */
    public static CarData selectedCar = null;
    /**
     * Set in onCreate and cleared on logout; static helpers such as getResString, sendKeyIn and
     * several print callbacks reach the activity through it, so they throw or fall back while it
     * is null.
     */
    public static MainScreenActivity _instance = null;
    public boolean isDimActive = false;

    /**
     * True when the layout contains fragment_container; it decides whether popups are pushed into
     * that container or shown as dialogs, and onCreate locks the screen to portrait in that case.
     */
    public static boolean smartphone = false;
    /**
     * When set, onResume hides any progress dialog still showing.
     */
    public static boolean closeProgressDialog = false;

    /**
     * Shift summary shown in the cashier logout dialog; onPrintSuccess logs out and clears it
     * while it is still set, which is how the print-and-logout choice ends the session after the
     * ticket prints.
     */
    public static CashierTicket cashierTicket;
    private SearchFragment searchFragment;
    private SearchDialogFragment searchDialogFragment;
    /**
     * Start time and duration of the pending search auto-hide; both are saved and restored with
     * the instance state.
     */
    private long runnableHideSearchStarted;
    private long runnableHideSearchTimeRun;

    /**
     * Read from the assign screen result; the next assignment success or failure prints a receipt
     * for that car and clears the flag. It is cleared early when the assignment is held back for a
     * runner ticket print.
     */
    public static boolean printReceipt;
    /**
     * Set when the print-failure dialog cannot be shown because the state is already saved;
     * onPostResume then retries the ticket print once.
     */
    static boolean showPrintFailed = false;

    /**
     * Carries delayed show and hide dialog messages; onPause and onResume pause and resume it, and
     * handleDialog and the popup openers post through it.
     */
    public static PauseHandler pauseHandler = new PauseHandler();
    /**
     * Assignment task that can be held back while a runner ticket prints; onRunnerPrintSuccess or
     * onStarPrintFailure executes it when the print handler's assignEmployee flag is set.
     */
    public static AssignEmployeeToCar assignEmployeeToCar;
    /**
     * Print handler for a runner ticket reprint; onRunnerPrintSuccess and the final failure in
     * onStarPrintFailure set it back to null.
     */
    public static RunnerTicketPrintHandler _handler;
    public TicketsFragment ticketsFragment;
    public StatisticFragment statisticFragment;

    /**
     * Result intent of the PIN check for a payment; onPostResume clears it once the payment screen
     * is launched.
     */
    private static Intent validatePinForPaymentIntent;

    /**
     * Released in onPause when held.
     */
    private static PowerManager.WakeLock mWakeLock;
    /**
     * Started by onPrinterSuccess when set.
     */
    private Thread threadPrint;

    /**
     * Arrival dialog being built or shown; NFC, scan and result paths look it up by tag and feed
     * the read value into it instead of opening a second one.
     */
    public static NewArrivalDialogFragment newArrivalDialogFragment;

    /**
     * Runs a confirmed ticket transfer from the static fields of TransferTicketsFragment, which
     * the opener fills before the dialog appears. With no car id every ticket moves; with a source
     * area id above zero the car moves with a repark; otherwise the single car is transferred.
     */
    final CustomDialogFragment.CustomDialogFragmentCallback transfer_dialogCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
            if (ticketsFragment != null ){
                Log.v("TRANSFER","transferTickets id "+ TransferTicketsFragment.carId);
                if (TransferTicketsFragment.carId != null) {
                    if (TransferTicketsFragment.fromArea > 0){
                        // An empty employee id is sent as 0 rather than parsed, so Long.parseLong
                        // never sees an empty string here.
                        TransferWithCarRepark transferWithCarRepark = new TransferWithCarRepark(TransferTicketsFragment.carId,
                                !(TextUtils.isEmpty(CompanyData.getEmployeeId())) ? Long.parseLong(CompanyData.getEmployeeId()) : 0,
                                TransferTicketsFragment.fromArea,
                                CompanyData.getAreaId(), new TransferWithCarRepark.TransferWithCarReparkCallback() {
                            @Override
                            public void onTransferWithCarReparkPreExecute() {
                                Utils.showProgressDialog(_instance, getString(R.string.transfer_ticket), getString(R.string.please_wait));
                            }

                            @Override
                            public void onTransferWithCarReparkSuccess() {
                                Utils.hideProgressDialog(_instance);
                                CustomDialogFragment doneBackwardTransfer = new CustomDialogFragment(2, getString(R.string.tez_ticket), getString(R.string.tezticket_inventory_ticket_transfered));
                                doneBackwardTransfer.show(getSupportFragmentManager(), "CustomDialogFragment");
                            }

                            @Override
                            public void onTransferWithCarReparkError(ModelError error) {
                                Utils.hideProgressDialog(_instance);
                                CustomDialogFragment cdf = new CustomDialogFragment(1, error.getCode());
                                cdf.show(getSupportFragmentManager(), "CustomDialogFragment");
                            }
                        });
                        transferWithCarRepark.execute();
                    }
                    else{
                        // The plain transfer task reports back to ticketsFragment, which also
                        // decides whether the block runs at all.
                        new TransferTickets(ticketsFragment, TransferTicketsFragment.comp.getId(), TransferTicketsFragment.message, TransferTicketsFragment.carId,
                                TransferTicketsFragment.empId).execute();
                    }
                } else {
                    new TransferAllTickets(ticketsFragment, TransferTicketsFragment.comp.getId(), TransferTicketsFragment.message, TransferTicketsFragment.empId).execute();
                }
            }
            try {
                // The dialog is removed by its tag; commitAllowingStateLoss lets the removal go
                // through even after the state was saved, and any exception is only printed so the
                // button never crashes the screen.
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag("transfer_dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.commitAllowingStateLoss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onNoClicked() {
            try {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag("transfer_dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.commitAllowingStateLoss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onClose() {

        }

        @Override
        public void on3rdClicked() {

        }
    };
    /**
     * Marks a car as will-come-back, checking the daily limit first. With the limit enabled and,
     * say, a daily limit of 3, a car whose wcbCount is already 3 gets the extra-charge
     * confirmation, while a car at 2 is marked at once; without the car or the limit it is always
     * marked.
     */
    final CustomDialogFragmentCallback willComeBackCallback = new CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
            CarData car = CompanyData.getCarById(MarkCarAsWillComeback.carId);
            if (car != null && CompanyData.isExcessiveLimitEnabled()) {
                if (car.getWcbCount() >= CompanyData.getExcessiveLimitDaily()) {
                    if (getSupportFragmentManager().findFragmentByTag("excessiveWCB") == null) {
                        // The warning text is the company message followed by the extra charge
                        // computed from the car's pricing and formatted for display.
                        String message = CompanyData.getExcessiveMessage() + "<br/><br/>" + String.format(getString(R.string.excessive_wcb_additional_charge_label), PriceUtils.INSTANCE.priceToDisplay(PricingCalculations.getExcessiveWCBGrossAmount(null, car.getPricing())));
                        // A ticket number of "-10" is replaced by the virtual ticket in the title,
                        // the same rule the will-come-back and car-ready dialogs use.
                        CustomDialogFragment dialog = new CustomDialogFragment(3, getString(R.string.excessive_wcb_title)
                                + "    " + ((car.getTicketNo().equals("-10")) ? car.getVTicket() : car.getTicketNo()), message, getString(R.string.yes), getString(R.string.cancel), excessiveCallback, -1);
                        dialog.show(getSupportFragmentManager(), "excessiveWCB");
                    }
                } else {
                    // MarkCarAsWillComeback.carId was stored by onMarkAsWillComeBack before the
                    // dialog was shown; the result arrives in onMarkCarAsWillComeBackSuccess.
                    new MarkCarAsWillComeback(MarkCarAsWillComeback.carId, MainScreenActivity.this).execute();
                    if (CompanyData.isSearch())
                        closeSearch();
                }
            } else {
                new MarkCarAsWillComeback(MarkCarAsWillComeback.carId, MainScreenActivity.this).execute();
                if (CompanyData.isSearch())
                    closeSearch();
            }
        }

        @Override
        public void onNoClicked() {
            // Leaving the dialog without marking reruns the active search so its results and
            // auto-hide timer come back.
            if (CompanyData.isSearch())
                executeSearch();
        }

        @Override
        public void onClose() {
            if (CompanyData.isSearch())
                executeSearch();
        }

        @Override
        public void on3rdClicked() {
            if (CompanyData.isSearch())
                executeSearch();
        }
    };
    /**
     * Runs after the extra-charge warning; Yes marks the car anyway, every other exit only reruns
     * an active search.
     */
    final CustomDialogFragmentCallback excessiveCallback = new CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
            new MarkCarAsWillComeback(MarkCarAsWillComeback.carId, MainScreenActivity.this).execute();
            if (CompanyData.isSearch())
                closeSearch();
        }

        @Override
        public void onNoClicked() {
            if (CompanyData.isSearch())
                executeSearch();
        }

        @Override
        public void onClose() {
            if (CompanyData.isSearch())
                executeSearch();
        }

        @Override
        public void on3rdClicked() {
            if (CompanyData.isSearch())
                executeSearch();
        }
    };
    /**
     * Sends the car-ready message for the static selectedCar, so the selection must not change
     * while the dialog is open.
     */
    final CustomDialogFragmentCallback markAsReadyCallback = new CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
            new CarReady(selectedCar.getId(), MainScreenActivity.this).execute();
            if (CompanyData.isSearch())
                closeSearch();
            try {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // The dialog is removed by tag after the task starts; a failed removal is caught
                // and printed.
                ft.remove(getSupportFragmentManager().findFragmentByTag("dialogMarkAsReady"));
                ft.commitAllowingStateLoss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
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
    };
    /**
     * Yes only removes the printer error dialog; No also hides the progress dialog and closes the
     * printer connection.
     */
    CustomDialogFragmentCallback printerErrorCallback = new CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
            try {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag("printerError");
                if (prev != null)
                    ft.remove(prev);

                ft.commitAllowingStateLoss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onNoClicked() {
            Utils.hideProgressDialog(MainScreenActivity.this, TAG + " printerErrorCallback onNoClicked", true);
            if (CompanyData.getPrinter() != null)
                CompanyData.getPrinter().closeConnection();
            try {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag("printerError");
                if (prev != null)
                    ft.remove(prev);

                ft.commitAllowingStateLoss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onClose() {

        }

        @Override
        public void on3rdClicked() {

        }
    };
    private CustomDialogFragment printerError;
    /**
     * Yes reprints the ticket using the car and ticket number the Printer kept from the failed
     * job; No drops the job, hides progress and closes the connection.
     */
    CustomDialogFragmentCallback printingFailedCallback = new CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
            Log.v("onPrintFailure", "dialogPrint onYesClicked");
            try {

                // Retries through onPrintTicket with progress shown, so a second failure brings up
                // this dialog again.
                onPrintTicket(CompanyData.getPrinter().carData, CompanyData.getPrinter().getTicketNo(), true);
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag("dialogPrint");
                if (prev != null)
                    ft.remove(prev);

                ft.commitAllowingStateLoss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onNoClicked() {
            Utils.hideProgressDialog(MainScreenActivity.this, TAG + " printingFailedCallback onNoClicked", true);
            if (CompanyData.getPrinter() != null)
                CompanyData.getPrinter().closeConnection();
            try {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag("dialogPrint");
                if (prev != null)
                    ft.remove(prev);

                ft.commitAllowingStateLoss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onClose() {

        }

        @Override
        public void on3rdClicked() {

        }
    };
    private CustomDialogFragment printingFailed;

    /**
     * Handles a failed receipt print; Yes retries for the Printer's car, while No and closing drop
     * the receipt from the queue.
     */
    CustomDialogFragmentCallback printingReceiptFailedCallback = new CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
            Log.v("onPrintFailure", "dialogPrint onYesClicked");
            onPrintReceipt(CompanyData.getPrinter().carData.getId(), CompanyData.getPrinter().carData);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialogPrint");
            if (prev != null)
                ft.remove(prev);

            ft.commitAllowingStateLoss();
        }

        @Override
        public void onNoClicked() {
            Utils.hideProgressDialog(MainScreenActivity.this, TAG + " printingFailedCallback onNoClicked", true);
            if (CompanyData.getPrinter() != null)
                CompanyData.getPrinter().closeConnection();
            // Removes the entry getNext returns, the same call the receipt print paths use to pick
            // what to print, so the dropped receipt is not tried again.
            ReceiptsPrintingQueue.getInstance().remove(ReceiptsPrintingQueue.getInstance().getNext());
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialogPrint");
            if (prev != null)
                ft.remove(prev);

            ft.commitAllowingStateLoss();
        }

        @Override
        public void onClose() {
            ReceiptsPrintingQueue.getInstance().remove(ReceiptsPrintingQueue.getInstance().getNext());
        }

        @Override
        public void on3rdClicked() {

        }
    };

    /**
     * Buttons of both the plain and the cashier logout dialog.
     */
    CustomDialogFragment.CustomDialogFragmentCallback logoutDialogCallback = new CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
            cashierTicket = null;
            if (ticketsFragment != null) {
                // The ticket list stops refreshing and the Bluetooth printer connection is closed
                // before Logout runs.
                ticketsFragment.stopUpdateCarList();
            }
            if (CompanyData.getPrinter() != null && CompanyData.getPrinter().bluetoothPrinter != null)
                CompanyData.getPrinter().bluetoothPrinter.closeConnection();
            Log.v("Logout", "logoutDialog yesclick");
            Logout(true);
            Log.v("BluetoothPrinter", "Close connection with printer onKeyDown");
            // _instance is cleared and the activity finished right after Logout, which already
            // started the login screen.
            _instance = null;
            finish();
        }

        @Override
        public void onNoClicked() {
            // Declining closes whichever logout dialog is showing and forgets both references plus
            // the cashier summary.
            cashierTicket = null;
            if (logoutDialog != null) {
                logoutDialog.exit();
            }
            if (logoutCashierDialog != null) {
                logoutCashierDialog.exit();
            }
            logoutCashierDialog = null;
            logoutDialog = null;
        }

        @Override
        public void onClose() {
            cashierTicket = null;
            logoutCashierDialog = null;
            logoutDialog = null;
        }

        // Prints the cashier summary; after a successful print onPrintSuccess sees cashierTicket
        // still set and logs out, so printing comes before logging out.
        @Override
        public void on3rdClicked() {
            try {
                connectToAnyPrinter(MainScreenActivity.this, new Printer.PrinterConnectionCallback() {
                    @Override
                    public void onPrinterConnected() {

                        // cashierTicket is read when the printer connects, so the summary must
                        // still be set at that time.
                        CompanyData.getPrinter().printCashierTask(cashierTicket, MainScreenActivity.this, MainScreenActivity.this, true);

                    }

                    @Override
                    public void onPrinterNotConnected() {

                    }
                });
            }catch (NullPointerException ex){
                ex.printStackTrace();
            }
        }
    };
    /**
     * References to the open logout dialogs, cleared when they are answered or closed.
     */
    CashierLogoutDialogFragment logoutCashierDialog;
    CustomDialogFragment logoutDialog;

    /**
     * Bluetooth receiver built in onCreate and unregistered in Logout and onDestroy.
     */
    private BroadcastReceiver mReceiverBluetooth;

    /**
     * Last popup opened by page car, transfer, clock, on-duty or shift status.
     */
    private static DialogFragment moreDialog;
    /**
     * Payment method chosen for mark-as-paid, kept across the PIN check and saved with the
     * instance state.
     */
    private ModelPayment payment;
    private LinearLayout assignedtomeInfo;
    private LinearLayout requestedInfo;
    private static final String TEZTICKET = "TEZTICKET";
    /*************************************Rehonk*********************************************/
    public static Thread rehonk;
    private MediaPlayer mp;
    private Uri notification;
    private Vibrator v;
    /**
     * Pending search auto-hide; stopHideSearch cancels it.
     */
    private ScheduledFuture<?> schedule;
    /**
     * Stops the re-honk loop; Logout sets it and startHonk clears it.
     */
    private boolean exit = false;
    // Repeats the sound and vibration alert while requests are pending, every re-honk interval.
    private Runnable rehonkR = new Runnable() {
        @Override
        public void run() {
            // The loop ends when no request is pending, when exit is set, when the sound source
            // cannot be set, or after one pass when re-honk is off.
            while (CompanyData.need2request() && !exit) {
                Log.v("rehonkR", "CompanyData.need2request() == true  isHonk? " + CompanyData.isHonk());
                if (CompanyData.isHonk()) {
                    // Playback restarts only after the previous sound finished, so a pass never
                    // cuts a sound short.
                    if (!mp.isPlaying()) {
                        Log.v("rehonkR", "CompanyData.need2request() !mp.isPlaying()");
                        // reset returns the player to the idle state, the only state in which
                        // setDataSource may be called again.
                        mp.reset();
                        try {
                            mp.setDataSource(getApplicationContext(), notification);
                        } catch (Exception e) {
                            Log.v("rehonkR", "CompanyData.need2request() MediaPlayer exception");
                            e.printStackTrace();
                            break;
                        }
                        // prepareAsync returns before the sound is ready; playback starts in
                        // onPrepared.
                        mp.setOnPreparedListener(new OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer player) {
                                player.start();
                            }
                        });
                        try {
                            mp.prepareAsync();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.v("rehonkR", "CompanyData.need2request() mp.isPlaying()");
                    }
                }
                if (CompanyData.isVibration()) {
                    Log.v("rehonkR", "CompanyData.isVibration()? " + CompanyData.isVibration());
                    // Vibrates for 200 ms on each pass when vibration is on.
                    v.vibrate(200);
                }
                // With re-honk off or an interval of 0 the alert plays once and the thread ends;
                // with an interval of 30 it repeats every 30 × 1000 = 30000 ms.
                if (!(CompanyData.isRehonk() && CompanyData.getReHonkInterval() != 0)) {
                    break;
                }
                Log.v("rehonkR", "CompanyData.isRehonk()? " + CompanyData.isRehonk() + " ReHonkInterval:" + CompanyData.getReHonkInterval());
                try {
                    // An interrupt from startHonk or Logout ends the sleep early; the exception is
                    // printed and the loop condition is checked again straight away.
                    Thread.sleep(CompanyData.getReHonkInterval() * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.v("rehonkR", "exit");
        }
    };

    /**
     * Receives printer events by Message.what: 201 to 204 carry a status byte and are logged,
     * apart from the cover bit, while 100 to 103 report connecting, connected, failed and closed.
     * Those four values are copied into Printer.status, which connectPrinter, connectToAnyPrinter
     * and onPrinterConnect test.
     */
    public Handler printerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // The status byte is the first element of a byte array payload; a missing or empty
            // payload gives -1 and is skipped. Because byte is signed, a received 0xFF also equals
            // -1 and is skipped too.
            byte[] readBuf = (msg.obj instanceof byte[]) ? (byte[]) msg.obj
                    : null;
            byte currentStatus = (readBuf != null && readBuf.length >= 1) ? readBuf[0]
                    : -1;

            switch (msg.what) {
                case 201:
                    // Realtime status
                    {

                        if (currentStatus != -1) {
                            // signal strength
                            if ((currentStatus & 4) != 0x00) {
                                Log.v("PrinterState", "Handler_Realtime_PrinterStatus " +
                                        "Printer signal is high");
                            } else {
                                Log.v("PrinterState", "Handler_Realtime_PrinterStatus " +
                                        "Printer signal is low");
                            }

                            if ((currentStatus & 8) != 0x00) {
                                Log.v("PrinterState", "Handler_Realtime_PrinterStatus " +
                                        "Printer is offline");
                            } else {
                                Log.v("PrinterState", "Handler_Realtime_PrinterStatus " +
                                        "Printer is online");
                            }

                        }
                    }
                    break;
                case 202:
                    // Off-line status
                    {

                        if (currentStatus != -1) {
                            // top cover state
                            if ((currentStatus & 4) != 0x00) {
                                if (CompanyData.getPrinter() != null) {
                                    CompanyData.getPrinter().isPrinting = true;
                                }
                                Log.v("PrinterState", "Handler_Realtime_OfflineStatus " +
                                        "Opened the top cover");

                            } else {
                                if (CompanyData.getPrinter() != null) {
                                    CompanyData.getPrinter().isPrinting = false;
                                }
                                Log.v("PrinterState", "Handler_Realtime_OfflineStatus " +
                                        "Closed the top cover");

                            }

                            // feed button state
                            if ((currentStatus & 8) != 0x00) {
                                Log.v("PrinterState", "Handler_Realtime_OfflineStatus " +
                                        "holding down the feed button");
                            } else {
                                Log.v("PrinterState", "Handler_Realtime_OfflineStatus " +
                                        "Not holding down the feed button");

                                // Paper and error bits are only examined when the feed button is
                                // not held.
                                if ((currentStatus & 0x20) != 0x00) {
                                    Log.v("PrinterState", "Handler_Realtime_OfflineStatus " +
                                            "out of paper");
                                } else {
                                    Log.v("PrinterState",
                                            "Handler_Realtime_OfflineStatus " +
                                                    "not out of paper");
                                }

                                if ((currentStatus & 0x40) != 0x00) {
                                    Log.v("PrinterState", "Handler_Realtime_OfflineStatus " +
                                            "error state");

                                } else {

                                    Log.v("PrinterState", "Handler_Realtime_OfflineStatus " +
                                            "no error state");

                                }
                            }

                        }
                    }
                    break;
                case 203:
                    // Error status
                    {
                        if (currentStatus != -1) {
                            if ((currentStatus & 4) != 0x00) {
                                Log.v("PrinterState", "Handler_Realtime_TransmitErrorStatus " +
                                        "undefined error");

                            }

                            // cutter error
                            if ((currentStatus & 8) != 0x00) {
                                Log.v("PrinterState", "Handler_Realtime_TransmitErrorStatus " +
                                        "cutter error");

                            }

                            // unrecoverable error
                            if ((currentStatus & 0x20) != 0x00) {
                                Log.v("PrinterState", "Handler_Realtime_TransmitErrorStatus " +
                                        "have unrecoverable error");

                            }

                            // auto-recoverable error
                            if ((currentStatus & 0x40) != 0x00) {
                                Log.v("PrinterState", "Handler_Realtime_TransmitErrorStatus " +
                                        "have auto recoverable error");

                            }

                        }
                    }
                    break;
                case 204:
                    // Paper roll status
                    {

                        if (currentStatus != -1) {
                            // paper near end
                            if ((currentStatus & 0xc) != 0x00) {
                                Log.v("PrinterState", "Handler_Realtime_PaperRollStatus " +
                                        "the paper is going out");
                            }

                            // no paper
                            if ((currentStatus & 0x60) != 0x00) {
                                Log.v("PrinterState", "Handler_Realtime_PaperRollStatus " +
                                        "lack of paper sensor: noun paper");
                            }
                        }
                    }
                    break;
                case 100:
                    // While connecting, the spinner shows on the tablet statistic fragment or on
                    // the one nested in the ticket list on a phone; status 100 also keeps
                    // onPrinterConnect from starting or closing anything.
                    if (statisticFragment != null)
                        statisticFragment.printerConnecting.setVisibility(View.VISIBLE);
                    else if (ticketsFragment != null && ticketsFragment.statisticFragment != null)
                        ticketsFragment.statisticFragment.printerConnecting.setVisibility(View.VISIBLE);
                    Log.v("BluetoothPrinter", "Main BluetoothPrinter.Handler_Connect_Connecting device " + Printer.lastPrinterMac);
                    if (CompanyData.getPrinter() != null)
                        CompanyData.getPrinter().status = 100;
                    break;
                case 101:
                    // The progress dialog is hidden by matching its connecting message, and
                    // setPrinterName(-1) refreshes the shown printer name.
                    Utils.hideProgressDialog(MainScreenActivity.this, MainScreenActivity.this.getString(R.string.markaspaid_connecting));
                    Log.v("BluetoothPrinter", "Main BluetoothPrinter.Handler_Connect_Success");
                    if (CompanyData.getPrinter() != null)
                        CompanyData.getPrinter().status = 101;
                    if (statisticFragment != null) {
                        statisticFragment.printerImageView.setSelected(true);
                        statisticFragment.printerConnecting.setVisibility(View.GONE);
                        statisticFragment.setPrinterName(-1);
                    } else if (ticketsFragment != null && ticketsFragment.statisticFragment != null) {
                        ticketsFragment.statisticFragment.printerImageView.setSelected(true);
                        ticketsFragment.statisticFragment.printerConnecting.setVisibility(View.GONE);
                        ticketsFragment.statisticFragment.setPrinterName(-1);
                    }
                    break;
                case 102:
                    // A failed connect leaves status 102, which lets connectPrinter and
                    // connectToAnyPrinter try again later.
                    Log.v("BluetoothPrinter", "Main BluetoothPrinter.Handler_Connect_Failed");
                    Utils.hideProgressDialog(MainScreenActivity.this, MainScreenActivity.this.getString(R.string.markaspaid_connecting));
                    if (CompanyData.getPrinter() != null)
                        CompanyData.getPrinter().status = 102;
                    if (statisticFragment != null) {
                        statisticFragment.printerImageView.setSelected(false);
                        statisticFragment.printerConnecting.setVisibility(View.GONE);
                        statisticFragment.setPrinterName(-1);
                    } else if (ticketsFragment != null && ticketsFragment.statisticFragment != null) {
                        ticketsFragment.statisticFragment.printerImageView.setSelected(false);
                        ticketsFragment.statisticFragment.printerConnecting.setVisibility(View.GONE);
                        ticketsFragment.statisticFragment.setPrinterName(-1);
                    }
                    break;
                case 103:
                    Utils.hideProgressDialog(MainScreenActivity.this, MainScreenActivity.this.getString(R.string.markaspaid_connecting));
                    Log.v("BluetoothPrinter", "Main BluetoothPrinter.Handler_Connect_Closed");
                    if (CompanyData.getPrinter() != null) {
                        // A closed connection also clears isPrinting, so a later ticket is not
                        // treated as still printing.
                        CompanyData.getPrinter().isPrinting = false;
                        CompanyData.getPrinter().status = 103;
                    }
                    if (statisticFragment != null) {
                        statisticFragment.printerImageView.setSelected(false);
                        statisticFragment.printerConnecting.setVisibility(View.GONE);
                        statisticFragment.setPrinterName(-1);
                    } else if (ticketsFragment != null && ticketsFragment.statisticFragment != null) {
                        ticketsFragment.statisticFragment.printerImageView.setSelected(false);
                        ticketsFragment.statisticFragment.printerConnecting.setVisibility(View.GONE);
                        ticketsFragment.statisticFragment.setPrinterName(-1);
                    }
                    break;
                default:
                    break;
            }
        }

    };
    /**
     * Print state written into the saved instance state.
     */
    private boolean printing = false;
    private String printingTicket = null;
    private Handler handler = new Handler();
    /**
     * One background thread runs the search auto-hide timer; the runnable switches to the UI
     * thread before touching fragments.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * When the timer fires it closes the search through toggleSearch, which closes whenever the
     * search is open or a search string is active, and shrinks the landscape search column back.
     */
    private Runnable runnableHideSearch = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopHideSearch();
                    toggleSearch();
                    changeLandscapeSearchTicketsRatio(false);
                    runRunnableHideSearchOnResume = false;
                }
            });

        }
    };
    /**
     * True while an auto-hide is scheduled; saved with the instance state.
     */
    private boolean runRunnableHideSearchOnResume = false;
    /**
     * PIN returned by the payment PIN check; onPostResume consumes it and sets it back to null.
     */
    private String pin = null;
    /**
     * Pending bags picked before a shared-mode PIN check, kept until the PIN result arrives and
     * saved with the instance state.
     */
    private ModelPendingBags chosenPendingBags = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Logger and the offline photo queue start here and are stopped in Logout.
        Logger.INSTANCE.start();

        OfflinePhotoQueueSchedulingManager.Companion.start(this);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Without company data the activity is asked to finish, but the rest of onCreate still
        // runs in this call.
        if (!CompanyData.checkInstance())
            finish(); // no company data, restart the program

        // theme
        isDimActive = true;
        // The theme is set before super.onCreate and setContentView so the layout inflates with
        // it.
        setTheme(Config.THEME);

        // _instance must be set before any callback or static helper below can run.
        _instance = this;

        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.main);
        ((SMSValetApplication) getApplicationContext())
                .setMainActivity(this);


        // Alert sound for the re-honk loop, addressed as an android.resource URI built from the
        // package name and a numeric resource id.
        notification = Uri.parse("android.resource://" + getPackageName()
                + "/2131492865");

        // honk
        v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        mp = new MediaPlayer();

        // fetch lost tezcard tickets, only on the first start
        if (savedInstanceState == null) {

            // Fetching lost cards and starting the honk thread happen only on a fresh start, not
            // when the activity is recreated.
            GetTezCardLost getTezcardLostTask = new GetTezCardLost();
            getTezcardLostTask.execute();

            startHonk();
        }

        if (findViewById(R.id.fragment_container) != null) {
            // The phone layout is recognised by fragment_container, and the screen is locked to
            // portrait.
            smartphone = true;

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            if (savedInstanceState != null) {
                // Restore value of members from saved state
                ticketsFragment = new TicketsFragment();
                // On recreation the fragment manager has restored TicketsFragment, so it is found
                // by tag, and the method returns here; the statistic lookup, receiver
                // registration, printer setup and dialog callback rebinding below do not run on
                // this path.
                ticketsFragment = (TicketsFragment) getSupportFragmentManager().findFragmentByTag("TicketsFragment");
                return;
            } else {
                // Create a new Fragment to be placed in the activity layout
                ticketsFragment = new TicketsFragment();

                // In case this activity was started with special instructions from an
                // Intent, pass the Intent's extras to the fragment as arguments
                ticketsFragment.setArguments(getIntent().getExtras());

                // A fresh phone start adds the ticket list to the container, passing the intent
                // extras as its arguments.
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, ticketsFragment, "TicketsFragment").commit();
            }

            statisticFragment = new StatisticFragment();
            statisticFragment = (StatisticFragment) getSupportFragmentManager().findFragmentById(R.id.statistic_fragment);

        } else
            smartphone = false;

        if (!smartphone) {
            // On a tablet all panels are declared in the layout, so each is looked up by id.
            ticketsFragment = new TicketsFragment();
            ticketsFragment = (TicketsFragment) getSupportFragmentManager().findFragmentById(R.id.tickets_fragment);

            statisticFragment = new StatisticFragment();
            statisticFragment = (StatisticFragment) getSupportFragmentManager().findFragmentById(R.id.statistic_fragment);

            searchFragment = new SearchFragment();
            searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);

            if (savedInstanceState != null) {
                // The saved "search" flag restores the search panel: the car info panel is hidden,
                // since both share one area, and the search reopens only if the fragment reports
                // itself open; otherwise the search panel is hidden.
                boolean searchOn = savedInstanceState.getBoolean("search");
                if (searchOn) {
                    carInfoFragment = (TicketInfoFragment) this.getSupportFragmentManager()
                            .findFragmentById(R.id.car_info_fragment);

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                    ft.hide(carInfoFragment);
                    ft.commit();

                    if (searchFragment.isOpen())
                        openSearch();
                } else {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.hide(searchFragment);
                    ft.commit();
                }
            } else {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.hide(searchFragment);
                ft.commit();
            }

        }

        // Resets the user-interaction state with the dim dialog.
        UserInteraction.Companion.reset(getWindow(), dimDialog);

        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Keeps the printer icon in step with Bluetooth: a dropped link disconnects the card
        // swiper and marks the printer closed, and the icon is shown only while the adapter is on
        // and printing is enabled in preferences.
        mReceiverBluetooth = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v("mReceiverBluetooth", intent.getAction());
                if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    CardSwiper.disconnect();
                    if (CompanyData.getPrinter() != null)
                        CompanyData.getPrinter().status = 103;
                    if (statisticFragment != null)
                        statisticFragment.printerImageView.setSelected(false);
                    else if (ticketsFragment != null && ticketsFragment.statisticFragment != null)
                        ticketsFragment.statisticFragment.printerImageView.setSelected(false);
                }

                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                        .getDefaultAdapter();
                // Any broadcast also re-checks adapter state and the printer setting; when either
                // fails, the icon is deselected and hidden.
                if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON &&
                        SharedPreferencesUtils.readPrinterEnabled(MainScreenActivity.this) != 0) {
                    if (statisticFragment != null)
                        statisticFragment.printerImageView.setVisibility(View.VISIBLE);
                    else if (ticketsFragment != null && ticketsFragment.statisticFragment != null)
                        ticketsFragment.statisticFragment.printerImageView.setVisibility(View.VISIBLE);
                } else {
                    if (statisticFragment != null)
                        statisticFragment.printerImageView.setSelected(false);
                    else if (ticketsFragment != null && ticketsFragment.statisticFragment != null)
                        ticketsFragment.statisticFragment.printerImageView.setSelected(false);
                    if (statisticFragment != null)
                        statisticFragment.printerImageView.setVisibility(View.GONE);
                    else if (ticketsFragment != null && ticketsFragment.statisticFragment != null)
                        ticketsFragment.statisticFragment.printerImageView.setVisibility(View.GONE);
                }
            }
        };

        /*
         * watch the bluetooth state so the printer indicator goes off when bluetooth is turned off
         */
        if (CompanyData.getPrinterTicketText() != null && !CompanyData.getCashierAvailable()) {
            // Registered only when printing is configured and no cashier is available;
            // unregistering first keeps the receiver from being registered twice, and the
            // exception for an unknown receiver is caught.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            try {
                unregisterReceiver(mReceiverBluetooth);
            }catch (Exception e){
                e.printStackTrace();
            }
            try {
                registerReceiver(mReceiverBluetooth, intentFilter);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // printer setup
        if (savedInstanceState == null && CompanyData.getPrinterTicketText() != null && mBluetoothAdapter != null) {

            // The company logo is fetched when a logo is configured but AQuery has not cached the
            // image yet.
            AQuery aquery = new AQuery(this);
            if (CompanyData.getPrinterLogo() != null && aquery.getCachedImage(CompanyData.getPrinterLogo()) == null)
                Utils.getCompanyLogo(MainScreenActivity.this);

            // A new Printer is created only on a fresh start, so recreation keeps the existing one
            // and its connection state.
            CompanyData.setPrinter(new Printer());
        }


        //INFO ABOUT CARS REQUESTED AND REQUESTED SINCE FRAMES
        requestedInfo = (LinearLayout) findViewById(R.id.requestedinfo);
        assignedtomeInfo = (LinearLayout) findViewById(R.id.assigntomeinfo);
        // Cashier mode hides both info bars; shared mode hides the assigned-to-me bar but keeps
        // its space with INVISIBLE.
        if (CompanyData.getCashierAvailable()) {
            if (requestedInfo != null)
                requestedInfo.setVisibility(View.GONE);
            if (assignedtomeInfo != null)
                assignedtomeInfo.setVisibility(View.GONE);
        } else if (CompanyData.getIsSharedMode()) {
            if (assignedtomeInfo != null)
                assignedtomeInfo.setVisibility(View.INVISIBLE);
        }

        // Dialogs restored by the fragment manager still hold callbacks of the destroyed activity,
        // so each is found by its tag and given this instance's callback.
        CustomDialogFragment transfer_dialog = (CustomDialogFragment) getSupportFragmentManager().findFragmentByTag("transfer_dialog");
        if (transfer_dialog != null) {
            transfer_dialog.updateCallback(transfer_dialogCallback);
        }

        CustomDialogFragment dialogWillComeBack = (CustomDialogFragment) getSupportFragmentManager().findFragmentByTag("dialogWillComeBack");
        if (dialogWillComeBack != null)
            dialogWillComeBack.updateCallback(willComeBackCallback);

        CustomDialogFragment dialogMarkAsReady = (CustomDialogFragment) getSupportFragmentManager().findFragmentByTag("dialogMarkAsReady");
        if (dialogMarkAsReady != null)
            dialogMarkAsReady.updateCallback(markAsReadyCallback);

        AssignEmployeeForCheckInFragment assignEmployeeForCheckInFragment = (AssignEmployeeForCheckInFragment) getSupportFragmentManager().findFragmentByTag(AssignEmployeeForCheckInFragment.TAG);
        if (assignEmployeeForCheckInFragment != null)
            AssignEmployeeForCheckInFragment.updateCallback(null, this);

        CustomDialogFragment dialogPrint = (CustomDialogFragment) getSupportFragmentManager().findFragmentByTag("dialogPrint");
        if (dialogPrint != null) {
            dialogPrint.updateCallback(printingFailedCallback);
        }

        CustomDialogFragment dialogReceiptPrint = (CustomDialogFragment) getSupportFragmentManager().findFragmentByTag("dialogReceiptPrint");
        if (dialogReceiptPrint != null) {
            dialogReceiptPrint.updateCallback(printingReceiptFailedCallback);
        }

        CustomDialogFragment dialogPrinterError = (CustomDialogFragment) getSupportFragmentManager().findFragmentByTag("printerError");
        if (dialogPrinterError != null) {
            dialogPrinterError.updateCallback(printerErrorCallback);
        }

        // The logout dialog reference is restored here so the logout callback can close it.
        logoutDialog = (CustomDialogFragment) getSupportFragmentManager().findFragmentByTag("logoutDialog");
        if (logoutDialog != null) {
            logoutDialog.updateCallback(logoutDialogCallback);
        }

        SearchFragment search = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        if (search != null) {
            Log.v(TAG, "Update search callback");
            // The restored search fragment replaces the reference set above.
            searchFragment = search;
        }

        if (carInfoFragment != null)
            carInfoFragment.updateCallback(this);

    }

	public void startHonk() {
		Log.v("startHonk", "rehonkR start");
		// A new thread is started when none is alive or exit was set; a live thread is then
		// interrupted so a sleeping loop wakes and plays the alert again at once.
		if (rehonk == null || !rehonk.isAlive() || exit) {
			Log.v("startHonk", "rehonkR create new thread");
			exit = false;
			rehonk = new Thread(rehonkR, "Rehonk");
			rehonk.start();
		}
		if (rehonk != null && rehonk.isAlive()) {
			exit = false;
			rehonk.interrupt();
		}
	}

	public void startHonkIfNotRunning() {
		if (CompanyData.isHonk()) {
			// Only starts a thread when honk and re-honk are on, one of lost keys, the bellman
			// module or pending bags applies, no thread is alive and a request is pending.
			if (CompanyData.isRehonk() && (CompanyData.isLostKeys() || CompanyData.isBellmanModuleEnabled() || CompanyData.hasPendingBags())) {
				if (rehonk == null || !rehonk.isAlive()) {
					if (CompanyData.need2request()) {
						rehonk = new Thread(rehonkR, "Rehonk");
						rehonk.start();
					}
				}
			}
		}
	}

	/**
	 * Same start rule without the module condition, used for requested cars.
	 */
	public void startHonkIfNotRunningForRequested() {
		if (CompanyData.isHonk()) {
			if (CompanyData.isRehonk()) {
				if (rehonk == null || !rehonk.isAlive()) {
					if (CompanyData.need2request()) {
						rehonk = new Thread(rehonkR, "Rehonk");
						rehonk.start();
					}
				}
			}
		}
	}

	public void showNewRequestCarInfo(ArrayList<CarData> carsNeedToRequest) {
		try {

			// An empty list returns at once and does not wake the screen.
			if (carsNeedToRequest.size() < 1) {
				Log.v(TAG, "Need2Request array requested empty");
				return;
			}
			for (CarData car : carsNeedToRequest) {
				// Every car with assignedVALEmployeeId "-1" or a message resets the dim state and
				// calls startHonk; with three cars of which two match, startHonk runs twice.
				if (car.assignedVALEmployeeId.equals("-1") || car.isHasMessage()) {
					UserInteraction.Companion.reset(getWindow(), dimDialog);
					startHonk();
				}
			}
			wakeUp();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void wakeUp() {
		// The dim overlay is dismissed only while a requested ticket exists; a failed dismiss is
		// printed.
		if (CompanyData.isThereRequestedTicket()) {
			// find my fragment
			dimDialog = (DimDialogFragment) getSupportFragmentManager().findFragmentByTag("dimDialog");

			// check if fragment is null
			if (dimDialog != null) {
				try {
					dimDialog.dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The selected car is saved by id and resolved again from CompanyData on restore.
		outState.putBoolean("rotation", true);
		outState.putBoolean("printing", this.printing);
		outState.putString("printingTicket", this.printingTicket);
		outState.putBoolean("search", (searchFragment != null && searchFragment.isOpen()));
		if (selectedCar != null) {
			outState.putString("selected", selectedCar.getId());
		}
		outState.putBoolean("KEY_SIS_RUN_HIDE_SEARCH", runRunnableHideSearchOnResume);
		outState.putLong("KEY_SIS_RUN_HIDE_SEARCH_TIME_STARTED", runnableHideSearchStarted);
		outState.putLong("KEY_SIS_RUN_HIDE_SEARCH_TIME_RUN", runnableHideSearchTimeRun);
		outState.putParcelable("KEY_SIS_MODEL_PAYMENT", payment);
		outState.putParcelable("KEY_SIS_MODEL_PENDING_BAGS", chosenPendingBags);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// An id no longer in CompanyData leaves the static selectedCar unchanged.
		String selected = savedInstanceState.getString("selected");
		try {
			if (selected != null) {
				CarData car = CompanyData.getCarById(selected);
				if (car != null) {
					selectedCar = car;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Restores the search auto-hide state, the pending payment and the chosen pending bags.
		runRunnableHideSearchOnResume = savedInstanceState.getBoolean("KEY_SIS_RUN_HIDE_SEARCH", false);
		runnableHideSearchStarted = savedInstanceState.getLong("KEY_SIS_RUN_HIDE_SEARCH_TIME_STARTED");
		runnableHideSearchTimeRun = savedInstanceState.getLong("KEY_SIS_RUN_HIDE_SEARCH_TIME_RUN");
		payment = (ModelPayment) savedInstanceState.getParcelable("KEY_SIS_MODEL_PAYMENT");
		chosenPendingBags = (ModelPendingBags) savedInstanceState.getParcelable("KEY_SIS_MODEL_PENDING_BAGS");
	}

	@Override
	public void onTicketSelected(final CarData carData) {
		// On a tablet the layout holds car_info_fragment and the car opens in place; on a phone a
		// new TicketInfoFragment is added over the hidden ticket list with a back-stack entry, so
		// Back returns to the list.
		carInfoFragment = new TicketInfoFragment(carData);
		carInfoFragment = (TicketInfoFragment) getSupportFragmentManager().findFragmentById(R.id.car_info_fragment);
		if (carInfoFragment != null) {
			carInfoFragment.openCarData(carData);
		} else {
			carInfoFragment = new TicketInfoFragment(carData);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.hide(ticketsFragment);
			transaction.add(R.id.fragment_container, carInfoFragment, TicketInfoFragment.TAG);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	@Override
	public void onTicketPressed(final CarData carData, boolean ncarpi) {
		Log.v(TAG, "Ticket Pressed");
		if (carData != null) {
			// Tickets in state 0, or in state 2 with no baggage employee (id 0 or less), open the
			// assign screen through onAssignedCarRequest, and Config.scrollBlock keeps the list on
			// that ticket.
			if (carData.ticketState == 0 || (carData.ticketState == 2 && carData.getAssignedBaggageEmployeeId() <= 0)) {
				Config.scrollBlock = carData.getTicketNo();
				onAssignedCarRequest(carData.getId(), false, ncarpi);
			}
		}
		carInfoFragment = new TicketInfoFragment(carData);
		carInfoFragment = (TicketInfoFragment) getSupportFragmentManager().findFragmentById(R.id.car_info_fragment);
		Log.v("CarInfoFragment", "opening carInfoF " + carInfoFragment);
		// pressing the already selected car deselects it
		if (selectedCar != null && (selectedCar == null || carData.getId().equals(selectedCar.getId())) && carData.ticketState != 0 && carData.ticketState != 1) {
			selectedCar = null;
			TicketInfoFragment.setCarData(null);
		} else {
			selectedCar = carData;
		}
		Log.v("CarInfoFragment", "selected car " + selectedCar);
		if (carInfoFragment != null) {
			// The identity check is true only when this press selected the car, so a deselection
			// clears the panel.
			if (selectedCar == carData) {
				carInfoFragment.openCarData(carData);
				carInfoFragment.scrollButtonScrollToLeft();
			} else {
				carInfoFragment.noCarSelected();
			}
		} else if (smartphone && selectedCar == carData && carData != null) {
			onTicketSelected(carData);
		}

		if (selectedCar != null) {
			// A selected car in ticketState 1 also opens the page-car popup.
			if (carData != null && carData.ticketState == 1) {
				onPageCar(carData.getId(), carInfoFragment, null);
			}
		}
	}

	@Override
	public void onCarCheckout() {
		// Clears the panel and refreshes the list after a checkout.
		if (carInfoFragment != null) carInfoFragment.noCarSelected();
		ticketsFragment.updateTickets();
	}

	@Override
	public void onLogout() {
		Logout(true);
	}

	@Override
	public void onForceLogout() {
		Log.v("Logout", "onForceLogout");
		Logout(false);
	}

	/**
	 * Ends the session: it stops logging, the photo queue and the card swiper, optionally tells
	 * the server, records an offline logout, clears auto-login and starts the login screen with a
	 * cleared task. When isDoNotLogout is set only the logout flag is recorded and the screen
	 * stays.
	 */
	public synchronized void Logout(boolean sendLogoutRequestToServer) {
		Logger.INSTANCE.stop();

		OfflinePhotoQueueSchedulingManager.Companion.stop(this);

		if (CardSwiper.isConnected() || CardSwiper.isConnecting()) {
			CardSwiper.setForceReconnect(false);
			CardSwiper.disconnect();
		}
		Log.v("Login", "logout areaid " + CompanyData.getAreaId());

		// The deferred case returns after the logger, photo queue and card swiper were already
		// stopped.
		if (CompanyData.isDoNotLogout()) {
			Log.v("Logout", "isDoNotLogout true");
			CompanyData.setLogout(true);
			return;
		}

		if (carInfoFragment != null) {
			try {
				carInfoFragment.noCarSelected();
			} catch (Exception e) {
			}
		}
		Utils.showProgressDialog(this, getString(R.string.logout), getString(R.string.please_wait));

		// Cashier and shared mode are captured for the login screen extras.
		final Boolean cashier = CompanyData.getCashierAvailable();
		final Boolean shared = CompanyData.getIsSharedMode();

		try {
			unregisterReceiver(mReceiverBluetooth);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (ticketsFragment != null) {
			ticketsFragment.stopUpdateCarList();
		}

		// No logout request in shared mode when no cashier is available
		if (sendLogoutRequestToServer && !(!CompanyData.getCashierAvailable() && CompanyData.getIsSharedMode())) {
			new Logout(CompanyData.getPin(), null).execute();
		}
		Log.v("Logout", "isDoNotLogout false");
		// While the printer is connected (101), its events are routed back to printerHandler and
		// the off-line status 202 is queried.
		if (CompanyData.getPrinter() != null && CompanyData.getPrinter().bluetoothPrinter != null && CompanyData.getPrinter().status == 101) {
			CompanyData.getPrinter().updatePrinterHandler(printerHandler);
			CompanyData.getPrinter().bluetoothPrinter.printerRealtimeStatus(202);
		}

		Utils.hideProgressDialog(this, TAG + " Logout", true);
		Log.v("Logout", "Close connection with printer LOGOUT");

		Log.v("Offline_test", "employees onLogout " + CompanyData.getEmployees());
		// In offline login a logout action of type 2 is saved locally, unless the employee id is
		// "0".
		if (CompanyData.isOfflineLogin() && !CompanyData.getEmployeeId().equals("0")) {
			ModelEmployeeLogin modelEmployeeLogin = new ModelEmployeeLogin();
			modelEmployeeLogin.setActionTime(DateUtils.getCurrentServerTimeMillis());
			modelEmployeeLogin.setActionType(2);
			modelEmployeeLogin.setAreaId(CompanyData.getAreaId());
			modelEmployeeLogin.setRoleId(CompanyData.getEmployeeRoleId());
			modelEmployeeLogin.setEmployeeId(Long.parseLong(CompanyData.getEmployeeId()));
			modelEmployeeLogin.setCashier(CompanyData.getEmployeeRoleId() == EmployeeRole.CASHIER.getId());
			modelEmployeeLogin.saveOffline(this);
		}

		((SMSValetApplication) getApplication()).setLogoutClicked(true);

		// Clearing the auto-login PIN and timestamp keeps the next start from logging in again by
		// itself.
		SharedPreferencesUtils.writeAutologinPin(this, null);
		SharedPreferencesUtils.writeAutologinTimestampMinutes(this, 0L);

		Intent logoutIntent = new Intent(getApplicationContext(), EnterGuidActivity.class);
		// NEW_TASK with CLEAR_TASK removes this task's activities, so Back cannot return to this
		// screen.
		logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		logoutIntent.putExtra("cashier", cashier);
		logoutIntent.putExtra("sharedmode", shared);
		logoutIntent.putExtra("printerTicketText", CompanyData.getPrinterTicketText());
		logoutIntent.putExtra("printerLogo", CompanyData.getPrinterLogo());
		startActivity(logoutIntent);

		_instance = null;
		finish();

		// Setting exit before the interrupt lets the re-honk loop leave at its next check.
		if (rehonk != null) {
			exit = true;
			rehonk.interrupt();
		}
		selectedCar = null;
		TicketInfoFragment.setCarData(null);

		Log.v("Login", "logout areaid " + CompanyData.getAreaId());
	}

	@Override
	protected void onDestroy() {
		UserInteraction.Companion.destroy();
		try {
			unregisterReceiver(mReceiverBluetooth);
		} catch (Exception ex) {
		}

		// The pending auto-hide is cancelled so it cannot run against a destroyed activity.
		stopHideSearch();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and key code 3, the value of KeyEvent.KEYCODE_HOME, both start the logout flow
		// instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == 3) {
			if (!smartphone) {
				getSupportFragmentManager().beginTransaction().addToBackStack(null);
			} else {
				// On a phone an open arrival dialog makes the key return false without any logout
				// prompt.
				if (getSupportFragmentManager().findFragmentByTag(NewArrivalDialogFragment.TAG) != null) {
					return false;
				}
			}

			// Non-cashiers get the plain confirmation; cashiers first fetch their shift stats, and
			// onGetEmployeeStatsFromCheckinPostExecute shows the dialog.
			if (!CompanyData.getCashierAvailable()) {
				getSupportFragmentManager().beginTransaction().addToBackStack(null);
				logoutDialog = new CustomDialogFragment(3, getString(R.string.logout), getString(R.string.logout_message), getString(R.string.yes), getString(R.string.no), logoutDialogCallback, -1);
				logoutDialog.show(getSupportFragmentManager(), "logoutDialog");
			} else {
				GetEmployeeStatsFromCheckin task = new GetEmployeeStatsFromCheckin();
				task.updateCallback(_instance);
				task.execute();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onTicketsUpdate() {
		// A null or empty car list clears the info panel.
		if (CompanyData.getInstance().cars == null || CompanyData.getInstance().cars != null && CompanyData.getInstance().cars.size() == 0) {
			if (carInfoFragment != null) {
				try {
					carInfoFragment.noCarSelected();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void updateStatistics() {
		Log.v(TAG, "GetCarStatistic updateStatistics");
		// On a phone the statistics live inside the ticket list fragment.
		if (statisticFragment != null) {
			statisticFragment.updateStatistics();
		} else if (ticketsFragment != null) {
			if (ticketsFragment.statisticFragment != null) {
				ticketsFragment.statisticFragment.updateStatistics();
			}
		}

	}

	@Override
	public void onMarkedCarAsPaid() {
		ticketsFragment.updateTickets();
	}

	@Override
	public void onCashierCarRequest() {
		ticketsFragment.updateTickets();
	}

	@Override
	public void startHideSearch(long timeRun) {
		Log.v(TAG, "startHideSearch");
		// Schedules the auto-hide and records when and for how long, so the state can be saved.
		schedule = executor.schedule(runnableHideSearch, timeRun, TimeUnit.MILLISECONDS);
		runRunnableHideSearchOnResume = true;
		runnableHideSearchStarted = System.currentTimeMillis();
		runnableHideSearchTimeRun = timeRun;
	}

	@Override
	public void stopHideSearch() {
		if (schedule != null) {
			if (!schedule.isCancelled()) {
				// cancel(true) also interrupts the runnable if it has started.
				schedule.cancel(true);
				runRunnableHideSearchOnResume = false;
			}
		}
	}

	@Override
	public CheckoutDamageDialogFragment onCheckoutDamage(CarData carData, CarReturn.CarReturnCallback callback) {
		// An existing "checkout" fragment is reused, so a second call only closes an active search
		// and returns it.
		CheckoutDamageDialogFragment fragment = (CheckoutDamageDialogFragment) getSupportFragmentManager().findFragmentByTag("checkout");
		// not saved - create new
		if (fragment == null) {
			Log.e(TAG, "CarRegistration: cannot find fragment with TAG: " + " checkout");
			fragment = new CheckoutDamageDialogFragment(carData, callback);
			// On a tablet the damage form is a dialog; on a phone it replaces the ticket list and
			// any open info panel with a back-stack entry.
			if (getSupportFragmentManager().findFragmentById(R.id.car_info_fragment) != null) {
				fragment.show(getSupportFragmentManager(), "checkout");
			} else {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.hide(ticketsFragment);
				Fragment panel = getSupportFragmentManager().findFragmentByTag(TicketInfoFragment.TAG);
				if (panel != null) {
					transaction.hide(panel);
				}
				transaction.add(R.id.fragment_container, fragment, "checkout");
				transaction.addToBackStack(null);
				transaction.commit();
			}
		} else {
			Log.e(TAG, "CarRegistration: finded fragment with TAG: " + " checkout");
			if (CompanyData.isSearch()) {
				closeSearch();
			}
		}
		return fragment;
	}

	public void openArrival() {

		// arrivalBlock ignores further calls for 3000 ms, so a double tap opens one arrival.
		if (!Utils.arrivalBlock) {
			Utils.arrivalBlock = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Utils.arrivalBlock = false;
				}
			}, 3000);
			if (smartphone) {
				if (carInfoFragment != null) {
					carInfoFragment.noCarSelected();
				}
			}
			// The dialog is created here and shown through showArrivalOrCustomerArrivalScreen,
			// which may first open the customer screen.
			newArrivalDialogFragment = new NewArrivalDialogFragment(0);
			showArrivalOrCustomerArrivalScreen(null, null);
		}
	}

	@Override
	public void onArrival(CarRegistration.CarRegistrationCallback callback, String key) {
		if (smartphone && carInfoFragment != null) {
			carInfoFragment.noCarSelected();
		}
		// An arrival dialog already present is left as it is.
		newArrivalDialogFragment = (NewArrivalDialogFragment) getSupportFragmentManager().findFragmentByTag(NewArrivalDialogFragment.TAG);
		if (newArrivalDialogFragment == null) {
			newArrivalDialogFragment = new NewArrivalDialogFragment(0);
			try {
				if (!smartphone) {
					newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
				} else {
					// On a phone the drawer is hidden first so it does not cover the dialog.
					ticketsFragment.hideDrawer();
					newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onTicketEdit(CarRegistration.CarRegistrationCallback callback, CarData carData) {
		showArrivalDialogInEditMode(callback, carData, false);
	}

    public void showArrivalDialogInEditMode(CarRegistration.CarRegistrationCallback callback, CarData selectedCar, boolean skipPhotoFragments) {
        if (smartphone && carInfoFragment != null)
            carInfoFragment.noCarSelected();

        FragmentManager fm = getSupportFragmentManager();
        newArrivalDialogFragment = (NewArrivalDialogFragment) getSupportFragmentManager().findFragmentByTag(NewArrivalDialogFragment.TAG);
        if (newArrivalDialogFragment == null) {
            newArrivalDialogFragment = new NewArrivalDialogFragment(selectedCar, 1);
            // Without the panel, or on a phone, the drawer is hidden before showing; on a tablet a
            // failed show only closes the search.
            if (fm.findFragmentById(R.id.car_info_fragment) == null || fm.findFragmentById(R.id.car_info_fragment) != null && smartphone) {
                ticketsFragment.hideDrawer();
                newArrivalDialogFragment.show(fm, NewArrivalDialogFragment.TAG);
            } else {
                try {
                    newArrivalDialogFragment.show(fm, NewArrivalDialogFragment.TAG);
                } catch (Exception e) {
                    if (CompanyData.isSearch())
                        closeSearch();
                }

            }
        }
    }

    public void showArrivalOrCustomerArrivalScreen(String arrivalId, String arrivalCode) {
        // With a code given, the customer screen is only needed when it collects a photo or a signature
        if (CompanyData.isCustomerArrivalScreenEnabled() && (TextUtils.isEmpty(arrivalCode) || !TextUtils.isEmpty(arrivalCode)
                && (CompanyData.isCustomerArrivalPhotoEnabled() || CompanyData.isCustomerArrivalSignatureEnabled()))) {
            // For example, with the customer screen on, an empty code always opens it, while the
            // code "AB12" opens it only if photo or signature capture is on; otherwise the stored
            // arrival dialog is shown. Result 79 later shows the arrival dialog.
            startActivityForResult(CustomerArrivalScreenActivity.getCustomerArrivalScreenIntent(this, arrivalId, arrivalCode), 79);
        } else if (newArrivalDialogFragment != null) {
            newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
        }
        // The search is always closed so the arrival starts from the full list.
        closeSearch();
    }

    @Override
    public void onMarkAsPaid(String carId, final MarkedCarAsPaidWithPayment.MarkedCarAsPaidWithPaymentCallback callback, int checkout) {
        Log.v("PAIDAS", "MainScreenActivity carid " + carId);
        boolean needFinish = false;
        CarData carData = CompanyData.getCarById(carId);
        // Any pre-authorised payment on the car must be finished first, through request 72.
        if (carData != null && carData.getPaymentList() != null) {
            for (ModelPaymentTransaction pay : carData.getPaymentList()) {
                if (pay.isPreAuthPayment()) {
                    needFinish = true;
                    break;
                }
            }
        }

        if (needFinish) {
            startActivityForResult(new FinishPreAuthPaymentActivity.FinishPreAuthPaymentIntent(this, carData), 72);
        } else {
            // More than one active payment method opens the chooser (51), exactly one goes
            // straight to openPaymentDialog, and none only closes an active search.
            if (CompanyData.getPaymentsActive().size() > 1) {
                Intent markAsPaidWithPaymentIntent = new MarkAsPaidWithPaymentActivity.MarkAsPaidWithPaymentActivityIntent(MainScreenActivity.this, carId, checkout);
                startActivityForResult(markAsPaidWithPaymentIntent, 51);
            } else if (CompanyData.getPaymentsActive().size() > 0) {
                openPaymentDialog((ModelPayment) CompanyData.getPaymentsActive().get(0), checkout);
            } else if (CompanyData.isSearch()) {
                closeSearch();
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            // Result codes match the requests started from this screen and its fragments; only
            // RESULT_OK is handled here, anything else just reruns an active search.
            if (requestCode == 47) {
                validatePinForPaymentIntent = data;
                // The PIN is stored rather than acted on; onPostResume, which runs after this
                // method, starts the payment with it.
                pin = data.getStringExtra("INTENT_EXTRA_PIN_STRING");
            } else if (requestCode == 78) {
                PickDateAndTimeDialogFragment pickDateAndTime = new PickDateAndTimeDialogFragment();
                pickDateAndTime.setArguments(data.getExtras());
                // The date picker goes through handleDialog so it is shown only once the activity
                // has resumed.
                handleDialog(pickDateAndTime, true);
            } else if (requestCode == 76) {
                String pin = data.getStringExtra("INTENT_EXTRA_PIN_STRING");
                // The PIN from the result is mapped to an employee id before the transfer popup
                // opens.
                String empId = CompanyData.getEmployeeIdByPin(pin);
                String carId = data.getStringExtra("CAR_ID");
                onOpenTransferPopup(ticketsFragment, carId, empId);
            } else if (requestCode == 74) {
                String pin = data.getStringExtra("INTENT_EXTRA_PIN_STRING");
                onPageCar(null, carInfoFragment, pin);
            } else if (requestCode == 49) {
                if (carInfoFragment != null) {
                    // After the assign screen the phone info screen closes 500 ms later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            carInfoFragment.closeIfSmartphone();
                        }
                    }, 500);
                }
                String carId = data.getStringExtra("KEY_EXTRA_CAR_ID");
                String empId = data.getStringExtra("KEY_EXTRA_EMP_ID");
                printReceipt = data.getBooleanExtra("KEY_EXTRA_PRINT_RECEIPT", false);
                // The request type becomes the assignment mode: 0 assigns the runner only, 2 the
                // baggage employee only, any other value both. No car id means a new arrival
                // instead.
                int reservationId = data.getIntExtra("KEY_EXTRA_REQUEST_TYPE", 0);
                if (!TextUtils.isEmpty(carId))
                    onAssignEmployeeToCarAlreadyAssigned(carId, empId, reservationId);
                else
                    onArrival(this, empId);

                if (CompanyData.isSearch()) {
                    closeSearch();
                }
            } else if (requestCode == 51 || requestCode == 50) {
                if (data != null) {
                    // After payment the grid is redrawn, and a runner assignment follows when the
                    // result asks for it.
                    if (_instance.ticketsFragment != null)
                        _instance.ticketsFragment.carsGridView.invalidateViews();
                    if (data.hasExtra("ASSIGN_RUNNER_KEY") && data.getBooleanExtra("ASSIGN_RUNNER_KEY", false)) {
                        onAssignedCarRequest(data.getStringExtra("ASSIGN_RUNNER_CAR_ID_KEY"), false, false);
                    }
                    if (CompanyData.isSearch()) {
                        closeSearch();
                    }
                }
            } else if (44 == requestCode) {
                //todo co jak damage sie wysypie
                DamagesActivity.DamagesActivityIntent.getDamages(data);
                // Damage, photo and similar results are forwarded to the open arrival dialog.
                if (newArrivalDialogFragment != null)
                    newArrivalDialogFragment.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == 66) {
                //todo co jak damage sie wysypie
                if (newArrivalDialogFragment != null)
                    newArrivalDialogFragment.onActivityResult(requestCode, resultCode, data);
            } else if (55 == requestCode) {
                if (newArrivalDialogFragment != null)
                    newArrivalDialogFragment.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == 72) {
                // A null result or an openMAP of true continues to payment, the same choice
                // onMarkAsPaid makes, using the car of TicketInfoFragment; openMAP false ends
                // here.
                if (data == null || data.hasExtra("openMAP") && data.getBooleanExtra("openMAP", true)) {
                    if (CompanyData.getPaymentsActive().size() > 1) {
                        Intent markAsPaidWithPaymentIntent = new MarkAsPaidWithPaymentActivity.MarkAsPaidWithPaymentActivityIntent(MainScreenActivity.this, TicketInfoFragment.carData.getId(), 0);
                        startActivityForResult(markAsPaidWithPaymentIntent, 51);
                    } else if (CompanyData.getPaymentsActive().size() > 0) {
                        openPaymentDialog((ModelPayment) CompanyData.getPaymentsActive().get(0), 0);
                    } else if (CompanyData.isSearch()) {
                        closeSearch();
                    }
                }
            } else if (requestCode == 79) {
                if (newArrivalDialogFragment != null) {
                    // After the customer screen the prepared arrival dialog is shown.
                    handleDialog(newArrivalDialogFragment, true);
                }
            } else if (requestCode == 87) {
                if (data != null) {
                    ModelPendingBags pendingBags = data.getParcelableExtra("KeyPendingBags$PendingBagsActivity");
                    // In shared mode the bags are kept and a PIN is requested (88); otherwise the
                    // logged-in PIN is used at once. A null result clears the choice and stops.
                    chosenPendingBags = null;
                    if (pendingBags == null)
                        return;
                    if (CompanyData.getIsSharedMode()) {
                        chosenPendingBags = pendingBags;
                        Intent intent = new Intent(this, ValidatePINActivity.class);
                        intent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
                        startActivityForResult(intent, 88);
                    } else {
                        onPendingBagsChosen(pendingBags, CompanyData.getPin());
                    }
                }
            } else if (requestCode == 88) {
                if (data != null) {
                    // Pairs the bags kept before the PIN check with the PIN just entered.
                    onPendingBagsChosen(chosenPendingBags, data.getStringExtra("INTENT_EXTRA_PIN_STRING"));
                }
            } else if (requestCode == 93) {
                if (data != null) {
                    checkInTenant((ModelNfcCar) data.getParcelableExtra("KEY_INTENT_NFC_CAR"));
                }
            } else if (requestCode == 96) {
                // IntentIntegrator.parseActivityResult only parses when the request code equals
                // its REQUEST_CODE, so that constant is passed instead of 96 or 97.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data);
                if (scanResult != null) {
                    newArrivalDialogFragment = (NewArrivalDialogFragment) getSupportFragmentManager().findFragmentByTag(NewArrivalDialogFragment.TAG);
                    if (newArrivalDialogFragment != null) {
                        newArrivalDialogFragment.setDoormanTicket(scanResult.getContents());
                    }
                }
            } else if (requestCode == 97) {
                IntentResult scanResult = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data);
                if (scanResult != null) {
                    newArrivalDialogFragment = (NewArrivalDialogFragment) getSupportFragmentManager().findFragmentByTag(NewArrivalDialogFragment.TAG);
                    if (newArrivalDialogFragment != null) {
                        TezTicketFormatter tezTicketFormatter = new TezTicketFormatter();

                        // The alphanumeric code is cut out of the scan and handled like a tag
                        // read.
                        PGATezTicketFlow(tezTicketFormatter.extractAlphaCode(scanResult.getContents()));
                    }
                }
            }
        } else {
            if (CompanyData.isSearch()) {
                executeSearch();
            }
        }
    }

    private void openPaymentDialog(ModelPayment payment, int checkout) {
        Log.v("openPaymentDialog", "onActivityResult checkout: " + checkout);

        this.payment = payment;
        ArrayList<ModelEmployee> employeeArrayList = CompanyData.getActiveEmployees();
        String currentUserPin = null;
        ModelEmployee currentUser = null;
        // A PIN is asked first only in shared mode with more than one active employee, no cashier
        // and a payment that requires an employee; the result comes back as request 47.
        if (CompanyData.getIsSharedMode() && employeeArrayList.size() > 1 && !CompanyData.getCashierAvailable() && payment.getRequireEmployee() > 0) {
            Intent intent = new Intent(this, ValidatePINActivity.class);
            intent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
            intent.putExtra("INTENT_EXTRA_CHECKOUT", checkout);
            startActivityForResult(intent, 47);
        } else {
            // With exactly one active employee that employee and PIN are passed along, so no PIN
            // is asked.
            if (employeeArrayList.size() == 1) {
                currentUser = employeeArrayList.get(0);
                currentUserPin = currentUser.pin;
            }
            // MarkAsPaidActivity.showing keeps a second payment screen from opening; cash payments
            // use the gross amount left, others the net amount.
            if (!MarkAsPaidActivity.showing) {
                Intent intent = new MarkAsPaidActivity.MarkAsPaidActivityIntent(this, payment,
                        payment.isMoneyPayment() ? MainScreenActivity.selectedCar.getAmountLeft() : PricingCalculations.getNetAmountLeft(MainScreenActivity.selectedCar), currentUserPin,
                        currentUser, MainScreenActivity.selectedCar, false,
                        checkout, MainScreenActivity.selectedCar.getPricingId(), 0, false, false, false);
                startActivityForResult(intent, 50);
            } else if (CompanyData.isSearch()) {
                executeSearch();
            }
        }
    }

    @Override
    public synchronized void onPrinterConnect() {
        // Acts as a toggle: status 102 or 103 starts a connect, status 101 closes the connection,
        // status 100 does nothing.
        if (CompanyData.getPrinter() != null && CompanyData.getPrinter().status != 101 && CompanyData.getPrinter().status != 100) {
            Utils.showProgressDialog(this, getString(R.string.printer), getString(R.string.connecting));
            // Cashier mode and key-controlled areas may use any printer; otherwise the configured
            // printer is used.
            if (CompanyData.getCashierAvailable() != null && CompanyData.getCashierAvailable() || CompanyData.isAreaKeyControlled())
                connectToAnyPrinter(this, null);
            else
                connectPrinter();
        } else if (CompanyData.getPrinter() != null && CompanyData.getPrinter().status != 100 && CompanyData.getPrinter() != null) {
            CompanyData.getPrinter().closeConnection();
        }
    }

    public boolean connectPrinter() {
        // Returns true only when a connect was started, that is from status 103 or 102.
        if (CompanyData.getPrinter() != null && (CompanyData.getPrinter().status == 103 || CompanyData.getPrinter().status == 102)) {
            CompanyData.getPrinter().connect(printerHandler, this);
            return true;
        }
        return false;
    }

    @Override
    public void onStatisticClick() {
        if (ticketsFragment != null)
            ticketsFragment.openOrHideDrawer();
    }

    @Override
    protected void onPause() {
        // Pausing the handler holds queued dialog messages until onResume.
        if (pauseHandler != null)
            pauseHandler.pause();

        // NFC detection stops only when none of the listed activities is using NFC.
        checkAndStopDetecting();

        if (mWakeLock != null) {
            // A one-second full wake lock is taken before the held lock is released.
            PowerManager manager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = manager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "wakeLock");
            wl.acquire(1000);

            if (mWakeLock.isHeld())
                mWakeLock.release();
        }
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // A PIN set by onActivityResult launches the payment screen with the stored payment; both
        // are cleared so it happens once.
        if (!TextUtils.isEmpty(pin)) {
            if (validatePinForPaymentIntent != null) {
                validatePinForPaymentIntent = null;
            }
            Intent intent = new MarkAsPaidActivity.MarkAsPaidActivityIntent(this, payment,
                    payment.isMoneyPayment() ? MainScreenActivity.selectedCar.getAmountLeft() : PricingCalculations.getNetAmountLeft(MainScreenActivity.selectedCar), pin,
                    null, MainScreenActivity.selectedCar, false, 0, MainScreenActivity.selectedCar.getPricingId(), 0, false, false, false);
            startActivityForResult(intent, 50);
            pin = null;
            payment = null;
        }

        if (CompanyData.getPrinter() != null) {
            // A ticket still printing reports back to this instance from now on.
            if (CompanyData.getPrinter().printingTicket()) {
                CompanyData.getPrinter().updateCallback(this);
                Log.v("onActivityResult", "printingTicket");
            }

            // A print failure that could not be shown earlier is retried here.
            if (showPrintFailed && printingFailed != null) {
                showPrintFailed = false;
                onPrintTicket(CompanyData.getPrinter().carData, CompanyData.getPrinter().getTicketNo(), true);
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        try {
            // On a tablet the panel reference is taken from the layout; on a phone it stays null
            // when no panel exists.
            if (carInfoFragment == null) {
                this.carInfoFragment = new TicketInfoFragment(TicketInfoFragment.getCarData());
                carInfoFragment = (TicketInfoFragment) getSupportFragmentManager().findFragmentById(R.id.car_info_fragment);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (getSupportFragmentManager() != null) {
            // A restored key chain dialog is given this instance as its callback.
            if (getSupportFragmentManager().findFragmentByTag(KeyChainActionDialogFragment.TAG) != null) {
                ((KeyChainActionDialogFragment) getSupportFragmentManager().findFragmentByTag(KeyChainActionDialogFragment.TAG)).updateCallback(this);
            }
        }

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onResume() {
        if (pauseHandler != null)
            pauseHandler.resume();

        // NFC detection resumes unless another listed activity is using it.
        checkAndStartDetecting();

        if (closeProgressDialog)
            Utils.hideProgressDialog(this, TAG + " onResume", true);
        super.onResume();
    }

    public void onArrivalSuccess(final CarData carData, final String ticketNo, final boolean showProgress) {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A ticket is printed after an arrival only when Bluetooth is on and the printer is
        // enabled in preferences.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && SharedPreferencesUtils.readPrinterEnabled(this) != 0) {
            onPrintTicket(carData, ticketNo, showProgress);
        }
    }

    public StatisticFragment getStatisticFragment() {
        // On a phone the statistics fragment is the one inside the ticket list.
        if (statisticFragment != null)
            return statisticFragment;
        else
            return ticketsFragment.statisticFragment;
    }

    public TicketInfoFragment getCarInfoFragment() {
        return carInfoFragment;
    }

    @Override
    public void onPrintTicket(final CarData carData, final String ticketNo, final boolean showProgress) {
        Log.v("Printing", "onPrintTicket Printing ticket no# " + ticketNo);
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Requires Bluetooth on; connectPrinter starts a connect only when closed or failed, and a
        // missing Printer gives a NullPointerException that is caught.
        if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            if (showProgress)
                Utils.showProgressDialog(this, getString(R.string.printing), getString(R.string.printing_ticket_no) + " " + ticketNo);
            connectPrinter();
            try {
                CompanyData.getPrinter().printTicketTask(carData, ticketNo, this, this, showProgress);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            Log.v("onPrintTicket", "CompanyData.getPrinter() == null || CompanyData.getPrinter().bluetoothPrinter == null");
        }
    }


















  /**
   * Opens the page car popup
   */
  @Override
  public void onPageCar(String id, SendSMS.SendSMSCallback callback, String content) {
    // On a tablet the popup is shown as a dialog through handleDialog; on a phone it replaces the
    // ticket list with a back-stack entry.
    moreDialog = new PageCarFragment(callback, id, content);
    if (getSupportFragmentManager().findFragmentById(R.id.car_info_fragment) != null) {
      try {
        handleDialog(moreDialog, true);
      } catch (Exception e) {
        if (CompanyData.isSearch()) executeSearch();
      }
    } else {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.hide(ticketsFragment);
      transaction.add(R.id.fragment_container, moreDialog, "pageCar");
      transaction.addToBackStack(null);
      transaction.commit();
    }
  }



  public void onPendingBagsChosen(ModelPendingBags chosenPendingBags, String employeePin) {
    // The PIN selects the employee, and the client's phone number links the bags to an existing
    // car when one matches; otherwise a new arrival is made for the bags.
    ModelEmployee employee = CompanyData.getEmployeeByPin(employeePin);

    CarData clientCar = CompanyData.getCarByPhoneNo(chosenPendingBags.getClientPhoneNumber());
    if (clientCar != null) {
      newArrivalDialogFragment = new NewArrivalDialogFragment(clientCar, chosenPendingBags, employee.id);

    } else {
      newArrivalDialogFragment = new NewArrivalDialogFragment(chosenPendingBags, employee.id);
    }

    try {

      closeSearch();

      if (smartphone && carInfoFragment != null) {
        carInfoFragment.noCarSelected();
        ticketsFragment.hideDrawer();
      }
      newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  public void closeWindow() {

    // Dismisses the arrival dialog only while it is visible.
    newArrivalDialogFragment = (NewArrivalDialogFragment) getSupportFragmentManager().findFragmentByTag(
        NewArrivalDialogFragment.TAG);
    if (newArrivalDialogFragment != null && newArrivalDialogFragment.isVisible()) {
      newArrivalDialogFragment.dismiss();
    }
  }

  @Override
  public void editTicket(CarData carData) {
    showArrivalDialogInEditMode(null, carData, false);

  }



  /**
   * Displays dialog asking if driver should be overwritten when already assigned
   *
   * @param id of the car
   */
  @Override
  public void onAssignEmployeeToCarAlreadyAssigned(final String id) {
    // The assign progress dialog is hidden 500 ms later through pauseHandler.
    Utils.hideProgressDialog(this, TAG + " onAssignEmployeeToCarAlreadyAssigned", true);
    try {
  
      _instance.pauseHandler.setActivity(_instance);
      _instance.pauseHandler.sendMessageDelayed(_instance.pauseHandler.createHideDialogMessage(Utils.assignDialog), 500);
    } catch (Exception e) {
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    String assignedEmployee = "";
    try {
      // Lookup failures leave the name empty and only shorten the message.
      assignedEmployee = ModelEmployee.findNameById(Long.parseLong(CompanyData.getCarById(id).assignedVALEmployeeId));
      assignedEmployee = assignedEmployee != null ? " to " + assignedEmployee : "";
    } catch (NumberFormatException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    builder.setMessage(String.format(getResources().getString(R.string.alreadyassigned), assignedEmployee));
    builder.setNegativeButton(getString(R.string.no), null);
    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Yes re-sends the assignment with its force flag set.
        new AssignEmployeeToCar(id, true,
                MainScreenActivity.this, SharedPreferencesUtils.readDeviceId(MainScreenActivity.this)).execute();
      }
    });
    AlertDialog aD = builder.create();
    aD.show();
  }

  /**
   * When driver already assigned to the car, but new driver is assigned
   *
   * @param id         Car ID
   * @param assignedTo Id of new driver
   */
  @Override
  public void onAssignEmployeeToCarAlreadyAssigned(String id, String assignedTo, int mode) {
    // Assigns an employee to a car, asking before replacing someone. Mode 0 assigns the runner
    // only, 2 the baggage employee only, any other value both.
    Utils.hideProgressDialog(this, TAG + " onAssignEmployeeToCarAlreadyAssigned", true);
    CustomDialogFragment newFragment;
    if (!CompanyData.getIsSharedMode()) {
      // get previously assigned employee
      CarData carData = null;
      String assignedEmployee = "";
      String assignedTo2 = "";
      try {
        carData = CompanyData.getCarById(id);

        String oldSurnameString = ModelEmployee.findNameById(Long.parseLong(CompanyData.getCarById(id).assignedVALEmployeeId));
        if (oldSurnameString != null) {
          assignedEmployee = " to " + oldSurnameString;
        } else {
          assignedEmployee = "";
        }
        String newSurnameString = ModelEmployee.findNameById(Long.parseLong(assignedTo));
        if (newSurnameString != null) {
          assignedTo2 = " to " + newSurnameString;
        }
      } catch (NumberFormatException e) {
        Log.e(TAG, e.getMessage(), e);
      } catch (Exception e) {
        Log.e(TAG, e.getMessage(), e);
      }

      // A car with assignedVALEmployeeId "-1" is assigned without asking.
      if (carData != null && carData.assignedVALEmployeeId.equals("-1")) {
        if (mode != 2) {
          assignEmployeeToCar = new AssignEmployeeToCar(id, assignedTo, false,
                  this, SharedPreferencesUtils.readDeviceId(this));

          // With printing enabled and the area key-controlled or PGA, the task is only stored in
          // assignEmployeeToCar; it runs after the runner ticket prints, through
          // onRunnerPrintSuccess or onStarPrintFailure.
          if (SharedPreferencesUtils.readPrinterEnabled(this) != 0 && CompanyData.getPrinterTicketText() != null &&
              (CompanyData.isAreaKeyControlled() || CompanyData.getAreaById(CompanyData.getAreaId()).isPGA())) {
            printReceipt = false;
          } else {
            assignEmployeeToCar.execute();
          }
        }
        if (mode != 0) {
          try {
            long empId = Long.parseLong(assignedTo);
            assignBaggageEmployee = new AssignBaggageEmployee(id, empId, this);
            assignBaggageEmployee.execute();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        return;
      } else if (assignedEmployee != null && !assignedEmployee.equals(assignedTo2)) {
        CustomDialogFragment.CustomDialogFragmentCallback callback = new CustomDialogFragment.CustomDialogFragmentCallback() {

          @Override
          public void onClose() {

          }

          @Override
          public void onYesClicked() {
            new AssignEmployeeToCar(id, assignedTo, true,
                MainScreenActivity.this, SharedPreferencesUtils.readDeviceId(MainScreenActivity.this)).execute();

            FragmentTransaction ft = MainScreenActivity.this.getSupportFragmentManager().beginTransaction();
            Fragment alreadyassigned = MainScreenActivity.this.getSupportFragmentManager().findFragmentByTag("alreadyassigned");
            if (alreadyassigned != null)
              ft.remove(alreadyassigned);
            ft.commitAllowingStateLoss();
          }

          @Override
          public void onNoClicked() {
            FragmentTransaction ft = MainScreenActivity.this.getSupportFragmentManager().beginTransaction();
            Fragment alreadyassigned = MainScreenActivity.this.getSupportFragmentManager().findFragmentByTag("alreadyassigned");
            if (alreadyassigned != null)
              ft.remove(alreadyassigned);
            ft.commitAllowingStateLoss();
          }

          @Override
          public void on3rdClicked() {

          }
        };
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        newFragment = new CustomDialogFragment(3, "",
            String.format(getResources().getString(R.string.alreadyassignedto), assignedEmployee, assignedTo2),
            getString(R.string.yes), getString(R.string.no), callback, -1);
        // setRetainInstance keeps the dialog across a configuration change.
        newFragment.setRetainInstance(true);
        newFragment.show(getSupportFragmentManager(), "alreadyassigned");
        printReceipt = false;
      } else if (assignedEmployee != null && assignedEmployee.equals(assignedTo2)) {
        newFragment = new CustomDialogFragment(2, getString(R.string.info), String.format(
            getString(R.string.this_car_already_assigned) + assignedEmployee), null);
        newFragment.setRetainInstance(true);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        newFragment.show(ft, "alreadyassigned");
      }
    } else {
      if (mode != 2) {
        // Shared mode always sends a forced assignment without asking.
        assignEmployeeToCar = new AssignEmployeeToCar(id, assignedTo, true, this, SharedPreferencesUtils.readDeviceId(this));
        if (SharedPreferencesUtils.readPrinterEnabled(this) != 0 && CompanyData.getPrinterTicketText() != null &&
            (CompanyData.isAreaKeyControlled() || CompanyData.getAreaById(CompanyData.getAreaId()).isPGA())) {
          printReceipt = false;
        } else {
          assignEmployeeToCar.execute();
        }
      }
      if (mode != 0) {
        try {
          assignBaggageEmployee = new AssignBaggageEmployee(id, Long.parseLong(assignedTo), this);
          assignBaggageEmployee.execute();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Method called when AssignEmployeeToCar suceeds
   *
   * @param carsServerId   ID of Car
   * @param assignedToName ID of the assigned employee
   */
  @Override
  public void onAssignEmployeeToCarSuccess(String carsServerId, String assignedToName) {
    Utils.hideProgressDialog(this, TAG + " onAssignEmployeeToCarSuccess", true);
    Utils.hideProgressDialog(this, "Assigning driver", true);
    // A receipt flagged by the assign screen is printed once, whether the assignment succeeded or
    // not.
    if (printReceipt) {
      onPrintReceipt(carsServerId);
      printReceipt = false;
    }
    try {
      
      _instance.pauseHandler.setActivity(_instance);
      _instance.pauseHandler.sendMessageDelayed(_instance.pauseHandler.createHideDialogMessage(Utils.assignDialog), 500);
    } catch (Exception e) {
    }
    CarData carData = CompanyData.getCarById(carsServerId);
    // A payment prompt follows when enabled, the car still owes money, its status is not "1" and a
    // panel exists.
    if (CompanyData.isPromptForPaymentAfterRequest() && carData != null && carData.getAmountLeft() > 0
        && !carData.getvALDictCarStatusId().equals("1") && carInfoFragment != null) {

      new CustomDialogFragment(3, MainScreenActivity.getResString(R.string.header_payment),
          MainScreenActivity.getResString(R.string.pay_for_this_car), MainScreenActivity.getResString(R.string.yes),
          MainScreenActivity.getResString(R.string.no), new CustomDialogFragment.CustomDialogFragmentCallback() {

        @Override
        public void onYesClicked() {
          MainScreenActivity.this.onMarkAsPaid(carsServerId, carInfoFragment, 0);
        }

        @Override
        public void onClose() {

        }

        @Override
        public void onNoClicked() {

        }

        @Override
        public void on3rdClicked() {

        }
      }, 0).show(getSupportFragmentManager(), "PAY_FOR_CAR");
    }
    if (ticketsFragment != null) {
      ticketsFragment.updateTicketsAndCloseWaitDialog();
    }

    // The selection follows the car just assigned, looked up in all cars.
    if (selectedCar == null) {
      selectedCar = CompanyData.getCarByIdAllCars(carsServerId);
    } else if (!selectedCar.getId().equals(carsServerId)) {
      selectedCar = CompanyData.getCarByIdAllCars(carsServerId);
    }

    if (selectedCar != null) {
      selectedCar.assignedVALEmployeeId = assignedToName;
      // A car bound for another area (destination not -1 and not the current area) is removed from
      // both lists and deselected.
      if (selectedCar.getDestinationAreaId() != -1
          && selectedCar.getDestinationAreaId() != CompanyData.getAreaId()) {
        CompanyData.getInstance().cars.remove(selectedCar);
        CompanyData.getInstance().carsRequestedArray.remove(selectedCar);
        selectedCar = null;
        try {
          carInfoFragment.noCarSelected();
        } catch (NullPointerException npe) {
          npe.printStackTrace();
        }
      }
    }
    try {
      // A null selection or panel gives a NullPointerException that is caught.
      carInfoFragment.openCarData(selectedCar);
    } catch (NullPointerException npe) {
      npe.printStackTrace();
    }

    if (_instance.ticketsFragment != null) {
      _instance.ticketsFragment.carsGridView.invalidateViews();
    }
  }

  /**
   * Handle AssignEmployeeToCar callback when failed
   *
   * @param errorCode error code
   */
  @Override
  public void onAssignEmployeeToCarFailure(String carsServerId, Integer errorCode) {
    Utils.hideProgressDialog(this, TAG + " onAssignEmployeeToCarFailure", true);
    Utils.hideProgressDialog(this, "Assigning driver", true);
    if (printReceipt) {
      onPrintReceipt(carsServerId);
      printReceipt = false;
    }
    try {
      
      _instance.pauseHandler.setActivity(_instance);
      _instance.pauseHandler.sendMessageDelayed(_instance.pauseHandler.createHideDialogMessage(Utils.assignDialog), 500);
    } catch (Exception e) {
    }
    try {
      
      _instance.pauseHandler.setActivity(_instance);
      // The error dialog is queued 250 ms later; if that throws, onCreateDialog shows it directly.
      _instance.pauseHandler.sendMessageDelayed(_instance.pauseHandler.createShowDialogMessage(
          new CustomDialogFragment(1, errorCode.intValue())), 250);
    } catch (Exception e) {
      onCreateDialog(errorCode);
    }
  }

  @Override
  public void onAssignedCarRequest(String carId, boolean remoteView, boolean onlyNewTickets) {
    Log.v("blue ticket", "starting activity");
    // The assign screen returns as request 49.
    startActivityForResult(new AssignEmployeeFragment.AssignEmployeeFragmentIntent(this, carId, remoteView),
            49);

  }

  @Override
  protected Dialog onCreateDialog(int errorCode) {
    // An unknown code produces empty text, replaced by the generic problem message; the dialog is
    // a fragment, and the platform default is returned.
    String errorText = ModelError.getTextByCode(getApplicationContext(), errorCode);
    if (errorText.length() == 0) {
      errorText = getString(R.string.problem_occurred);
    }
    Log.v("OnCreateDialog", errorText);

    try {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.addToBackStack(null);
      CustomDialogFragment fragment = new CustomDialogFragment(1, getString(R.string.error), errorText);
      fragment.setRetainInstance(true);
      fragment.show(transaction, "dialog");
    } catch (IllegalStateException ise) {
      ise.printStackTrace();
    }

    return super.onCreateDialog(errorCode);
  }

  @Override
  public void onMore(final TicketsFragment listener) {
    // An open "more" popup is not duplicated.
    final MoreFragment moreFragment = (MoreFragment) getSupportFragmentManager().
        findFragmentByTag("more");

    if (moreFragment == null) {
      final MoreFragment newFragment = new MoreFragment(
        listener
      );
      // Tablets get a dialog after 100 ms through pauseHandler; phones add the fragment over the
      // hidden list with a back-stack entry.
      if (getSupportFragmentManager().findFragmentById(R.id.car_info_fragment) != null) {

        
        _instance.pauseHandler.setActivity(_instance);
        _instance.pauseHandler.sendMessageDelayed(_instance.pauseHandler.createShowDialogMessage(newFragment), 100);
      } else {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(ticketsFragment);
        transaction.add(R.id.fragment_container, newFragment, "more");
        transaction.addToBackStack(null);
        transaction.commit();
      }
    }
  }

  /**
   * Opens the ticket transfer popup
   */
  @Override
  public void onOpenTransferPopup(TransferTicketsFragment.TransferCallback parentFragment, String aDriverId, String aDriverName) {
    // Same tablet and phone split as the more popup; on a phone an open info panel is hidden as
    // well.
    moreDialog = new TransferTicketsFragment(parentFragment, aDriverId, aDriverName);

    if (getSupportFragmentManager().findFragmentById(R.id.car_info_fragment) != null) {
      _instance.pauseHandler.setActivity(_instance);
      _instance.pauseHandler.sendMessageDelayed(_instance.pauseHandler.createShowDialogMessage(moreDialog), 100);
    } else {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.hide(ticketsFragment);
      Fragment panel = getSupportFragmentManager().findFragmentByTag(TicketInfoFragment.TAG);
      if (panel != null) {
        transaction.hide(panel);
      }
      transaction.add(R.id.fragment_container, moreDialog, "transferFragment");
      transaction.addToBackStack(null);
      transaction.commit();
    }
  }

  /**
   * Opens the clock popup
   */
  @Override
  public void onOpenClockPopup(TicketsFragment fragment) {
    // Same tablet and phone split for the clock popup.
    moreDialog = new ClockFragment(fragment);

    if (getSupportFragmentManager().findFragmentById(R.id.car_info_fragment) != null) {

      
      _instance.pauseHandler.setActivity(_instance);
      _instance.pauseHandler.sendMessageDelayed(_instance.pauseHandler.createShowDialogMessage(moreDialog), 100);
    } else {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.hide(ticketsFragment);
      transaction.add(R.id.fragment_container, moreDialog, "clockFramgent");
      transaction.addToBackStack(null);
      transaction.commit();
    }
  }


  /**
   * Open Change status
   */

  @Override
  public void onOpenOnDutyPopup() {
    // Same tablet and phone split for the on-duty popup.
    moreDialog = new OnDutyFragment();

    if (getSupportFragmentManager().findFragmentById(R.id.car_info_fragment) != null) {

      
      _instance.pauseHandler.setActivity(_instance);
      _instance.pauseHandler.sendMessageDelayed(_instance.pauseHandler.createShowDialogMessage(moreDialog), 100);
    } else {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.hide(ticketsFragment);
      transaction.add(R.id.fragment_container, moreDialog, "OnDutyFragment");
      transaction.addToBackStack(null);
      transaction.commit();
    }
  }


    @Override
    public void onTransferTicket(ModelArea fromArea, String area, String car, String amount) {
        getSupportFragmentManager().beginTransaction().addToBackStack(null);


        CustomDialogFragment cdf;
        // No car means every car from the area; otherwise the label is the virtual ticket when
        // non-empty, else the ticket number. The answer goes to transfer_dialogCallback.
        if (car == null) {

            cdf = new CustomDialogFragment(
                    3,
                    getString(R.string.xfer_tickets),
                    String.format(getString(R.string.warning_transfer_all_cars), fromArea.getName()),
                    getString(R.string.yes),
                    getString(R.string.no),
                    transfer_dialogCallback,
                    R.drawable.header_ico_refresh);
        } else {
            CarData carById = CompanyData.getCarById(car);
            cdf = new CustomDialogFragment(
                    3,
                    getString(R.string.xfer_tickets),
                    String.format(getString(R.string.warning_transfer_car), carById.getVTicket()!=null && carById.getVTicket().length()>0?carById.getVTicket():carById.getTicketNo(), fromArea.getName()),
                    getString(R.string.yes),
                    getString(R.string.no),
                    transfer_dialogCallback,
                    R.drawable.header_ico_refresh);
        }
        pauseHandler.setActivity(_instance);
        pauseHandler.sendMessageDelayed(pauseHandler.createShowDialogMessage(cdf), 100);
    }

    public void onTransferTezTicketCar(ModelArea area, String car, String vTicketNumber) {
        getSupportFragmentManager().beginTransaction().addToBackStack(null);

        // The static fields are filled before the dialog, so transfer_dialogCallback takes the
        // repark route whenever the area id is above zero.
        TransferTicketsFragment.comp = CompanyData.getAreaById(CompanyData.getAreaId());
        TransferTicketsFragment.carId = car;
        TransferTicketsFragment.fromArea = area.getId();

        CustomDialogFragment cdf = new CustomDialogFragment(
                3,
                getString(R.string.xfer_tickets),
                String.format(getString(R.string.warning_transfer_tez_ticket_car), vTicketNumber, area.getName()),
                getString(R.string.yes),
                getString(R.string.no),
                transfer_dialogCallback,
                R.drawable.header_ico_refresh);
        pauseHandler.setActivity(_instance);
        pauseHandler.sendMessageDelayed(pauseHandler.createShowDialogMessage(cdf), 100);
    }

    @Override
    public void createDialog(final int errorCode) {
        onCreateDialog(errorCode);
    }

    @Override
    public void onPrinterSuccess() {
        if (threadPrint != null) {
            threadPrint.start();
        }
    }

    @Override
    public void onPrinterError(final String msg) {
        // The dialog is built on the handler's thread, created with the activity, and shown
        // through handleDialog.
        handler.post(new Runnable() {

            @Override
            public void run() {

                getSupportFragmentManager().beginTransaction().addToBackStack(null);
                getSupportFragmentManager().beginTransaction().addToBackStack(null);
                printerError = new CustomDialogFragment(
                        3,
                        getString(R.string.printing_error),
                        msg,
                        getString(R.string.retry),
                        getString(R.string.cancel),
                        printerErrorCallback, -1);

                handleDialog(printerError, true);

            }
        });
    }

    public void onStarPrintFailure(RunnerTicketPrintHandler handler) {
        Log.v("Print", " trying on HHW");
        // Retry once on the HHW printer before giving up
        if (handler.tryingOnStar == true) {
            handler.tryingOnStar = false;
            AssignEmployeeFragment.onPrintRunnerTicket("HHW", handler);
        } else {
            Log.v("Print", " FAIL");
            try {
                if (assignEmployeeToCar != null && handler.assignEmployee) {
                    assignEmployeeToCar.execute();
                } else {

                    CustomDialogFragment cf = Utils.getProgressDialog(_instance, getString(R.string.printing),
                            getString(R.string.please_wait), null);
                    pauseHandler.setActivity(_instance);

                    pauseHandler.sendMessageDelayed(pauseHandler.createHideDialogMessage(cf), 500);
                }
            } catch (Exception e) {
            }

            AssignEmployeeFragment.handler = null;
            _handler = null;
        }
    }
    @Override
    public void onPrintFailure(String message, String car, int requestType) {
        try {
            getSupportFragmentManager().beginTransaction().addToBackStack(null);
            Log.v("onPrintFailure", "show dialogPrint");
            // Type 1 is a ticket failure retried by printingFailedCallback; type 3 is a receipt
            // failure under the tag "dialogReceiptPrint", which onCreate rebinds.
            if (requestType == 1) {
                printingFailed = new CustomDialogFragment(3,
                        getString(R.string.printing_error),
                        String.format(getString(R.string.printing_ticket_no_failed), car) + message,
                        getString(R.string.retry),
                        getString(R.string.cancel), printingFailedCallback, -1);
                handleDialog(printingFailed, true);
            } else if (requestType == 3) {
                CustomDialogFragment pdf = new CustomDialogFragment(3,
                        getString(R.string.printing_error),
                        String.format(getString(R.string.printing_receipt_failed), car) + message,
                        getString(R.string.retry),
                        getString(R.string.cancel), printingReceiptFailedCallback, -1);
                pdf.show(getSupportFragmentManager(), "dialogReceiptPrint");
            }
            Utils.hideProgressDialog(MainScreenActivity.this, TAG + " onPrintFailure",
                    true);
        } catch (IllegalStateException e) {
            // When the state is already saved, the failure is remembered and replayed in
            // onPostResume.
            showPrintFailed = true;
            Log.v("Printer", "IllegalStateException");
        }
    }
    public void onRunnerPrintSuccess() {
        // The key fob setup (a printer, no cashier, area not key-controlled) closes the connection
        // after each print.
        boolean keyFobPrinterEnabled = CompanyData.getPrinter() != null && (CompanyData.getCashierAvailable() == null || !CompanyData.getCashierAvailable()) && !CompanyData.isAreaKeyControlled();
        if (keyFobPrinterEnabled) {
            CompanyData.getPrinter().closeConnection();
        }
        // The assign screen's handler takes precedence; _handler serves reprints, and either can
        // release the held-back assignment.
        if (AssignEmployeeFragment.handler != null) {
            if (assignEmployeeToCar != null && AssignEmployeeFragment.handler.assignEmployee) {
                try {
                    assignEmployeeToCar.execute();
                } catch (Exception e) {
                }
            }
        } else if (_handler != null) {
            if (assignEmployeeToCar != null && _handler.assignEmployee) {
                try {
                    assignEmployeeToCar.execute();
                } catch (Exception e) {
                }
            }

            try {
                CustomDialogFragment cf = Utils.getProgressDialog(_instance, getString(R.string.printing),
                        getString(R.string.please_wait), null);
                pauseHandler.setActivity(_instance);

                pauseHandler.sendMessageDelayed(pauseHandler.createHideDialogMessage(cf), 500);
                Utils.hideProgressDialog(_instance);
            } catch (Exception e) {

            }
        }
        AssignEmployeeFragment.handler = null;
        _handler = null;
    }

    @Override
    public void onPrintSuccess() {
        // Same key fob closing rule; a set cashierTicket means this print was the logout summary,
        // so the session ends here.
        boolean keyFobPrinterEnabled = CompanyData.getPrinter() != null && (CompanyData.getCashierAvailable() == null || !CompanyData.getCashierAvailable()) && !CompanyData.isAreaKeyControlled();
        if (keyFobPrinterEnabled) {
            CompanyData.getPrinter().closeConnection();
        }
        Utils.hideProgressDialog(MainScreenActivity.this, TAG + " onPrintSuccess", true);
        Utils.hideProgressDialog(MainScreenActivity.this);
        if (cashierTicket != null) {
            Logout(true);
            cashierTicket = null;
        }
    }
    @Override
    public void onReparkWarning(String carId, CarReparkWarning.CarReparkWarningCallback carRepackWarningCallback) {
        // Both layouts show the repark warning as a dialog.
        DialogFragment rd = new ReparkWarningDialogFragment(carId, carRepackWarningCallback);
        if (getSupportFragmentManager().findFragmentById(R.id.car_info_fragment) != null) {
            rd.show(getSupportFragmentManager(), "reparkWarningFramgent");

        } else {
            rd.show(getSupportFragmentManager(), "reparkWarningFramgent");
        }
    }



    public void onPrintCheckoutReceipt(final String carId, CarData carDataRoll) {
        // Returns silently when Bluetooth is off; cashier mode prints once any printer connects,
        // otherwise the configured printer is connected and printed to, or the progress is hidden
        // when there is no Printer.
        final CarData car = carDataRoll == null ? CompanyData.getCarByIdAllCars(carId) : carDataRoll;
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null || mAdapter.getState() != BluetoothAdapter.STATE_ON) {
            return;
        }
        Utils.showProgressDialog(this, getString(R.string.printing),
                getString(R.string.printing_receipt_for_ticket) + " " + car.ticketNo);
        if (CompanyData.getCashierAvailable() != null && CompanyData.getCashierAvailable()) {
            connectToAnyPrinter(this, new Printer.PrinterConnectionCallback() {
                @Override
                public void onPrinterConnected() {
                    CompanyData.getPrinter().printCheckoutReceiptTask(car, MainScreenActivity.this, MainScreenActivity.this, true);
                }

                @Override
                public void onPrinterNotConnected() {
                }
            });
        } else {
            connectPrinter();
            if (CompanyData.getPrinter() != null) {
                CompanyData.getPrinter().printCheckoutReceiptTask(car, this, this, true);
            } else {
                Utils.hideProgressDialog(this);
            }
        }
    }

    @Override
    public void onPrintReceipt(final String carId, CarData carDataRoll) {
        // Same flow as the checkout receipt, but prints the next entry of ReceiptsPrintingQueue.
        final CarData car = carDataRoll == null ? CompanyData.getCarByIdAllCars(carId) : carDataRoll;
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null || mAdapter.getState() != BluetoothAdapter.STATE_ON) {
            return;
        }
        Utils.showProgressDialog(this, getString(R.string.printing),
                getString(R.string.printing_receipt_for_ticket) + " " + car.ticketNo);
        if (CompanyData.getCashierAvailable() != null && CompanyData.getCashierAvailable()) {
            connectToAnyPrinter(this, new Printer.PrinterConnectionCallback() {
                @Override
                public void onPrinterConnected() {
                    CompanyData.getPrinter().printReceiptTask(MainScreenActivity.this, MainScreenActivity.this, true,
                            ReceiptsPrintingQueue.getInstance().getNext());
                }

                @Override
                public void onPrinterNotConnected() {
                }
            });
        } else {
            connectPrinter();
            if (CompanyData.getPrinter() != null) {
                CompanyData.getPrinter().printReceiptTask(MainScreenActivity.this, MainScreenActivity.this, true,
                        ReceiptsPrintingQueue.getInstance().getNext());
            } else {
                Utils.hideProgressDialog(this);
            }
        }
    }

    @Override
    public void onPrintReceipt(final String car) {
        // Always uses the configured printer; a missing car only breaks the progress text, and
        // that is caught.
        final CarData carData = CompanyData.getCarByIdAllCars(car);
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null || mAdapter.getState() != BluetoothAdapter.STATE_ON) {
            return;
        }
        try {
            Utils.showProgressDialog(this,
                    getString(R.string.printing),
                    getString(R.string.printing_receipt_for_ticket) + " "
                            + carData.ticketNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        connectPrinter();
        if (CompanyData.getPrinter() != null) {
            CompanyData.getPrinter().printReceiptTask(MainScreenActivity.this, MainScreenActivity.this, true,
                    ReceiptsPrintingQueue.getInstance().getNext());
        } else {
            Utils.hideProgressDialog(this);
        }
    }
    @Override
    public void onMarkAsWillComeBack(CarData car) {
        // The auto-hide is stopped while asking; the car id goes into a static field read by the
        // callbacks, and an open dialog is not duplicated.
        stopHideSearch();
        getSupportFragmentManager().beginTransaction().addToBackStack(null);
        CustomDialogFragment willComeBackDialog = (CustomDialogFragment)
                getSupportFragmentManager().findFragmentByTag("dialogWillComeBack");
        if (willComeBackDialog == null) {
            MarkCarAsWillComeback.carId = car.getId();
            CustomDialogFragment cdf = new CustomDialogFragment(3,
                    getString(R.string.will_come_back) + "    "
                            + ((car.getTicketNo().equals("-10")) ? car.getVTicket() : car.getTicketNo()),
                    getString(R.string.will_come_back_message), getString(R.string.yes), null, willComeBackCallback, -1);
            cdf.setSmallMessage(getString(R.string.will_come_back_small_message));
            cdf.show(getSupportFragmentManager(), "dialogWillComeBack");
        }
    }

    @Override
    public void onShiftStatus(TicketsFragment fragment) {
        // Cached shift data is cleared so the report loads fresh.
        moreDialog = new ShiftStatusDialogFragment((TicketsFragment) fragment);
        ShiftStatusDialogFragment.lastShifts = null;
        ShiftStatusDialogFragment.shiftReport = null;
        if (getSupportFragmentManager().findFragmentById(R.id.car_info_fragment) != null) {
            handleDialog(moreDialog, true);
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(ticketsFragment);
            ft.add(R.id.fragment_container, moreDialog, "shift_status");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    public void onShiftNotes(TicketsFragment fragment) {
        Intent shiftNotesIntent = new Intent(MainScreenActivity.this, ShiftNotesActivity.class);
        startActivity(shiftNotesIntent);
    }


    @Override
    public void onMarkAsReady(CarData car) {
        getSupportFragmentManager().beginTransaction().addToBackStack(null);
        CustomDialogFragment markAsReadyDialog = (CustomDialogFragment)
                getSupportFragmentManager().findFragmentByTag("dialogMarkAsReady");
        // An open ready dialog, or one that fails to show, only reruns an active search.
        if (markAsReadyDialog == null) {
            CustomDialogFragment cdf = new CustomDialogFragment(3,
                    getString(R.string.car_ready) + "    "
                            + ((car.getTicketNo().equals("-10")) ? car.getVTicket() : car.getTicketNo()),
                    String.format(getString(R.string.car_ready_message), CompanyData.getCarReadyMsg())
                    , getString(R.string.send), null, markAsReadyCallback, -1);
            try {
                cdf.show(getSupportFragmentManager(), "dialogMarkAsReady");
            } catch (Exception e) {
                // Dialog could not be shown; rerun the active search
                if (CompanyData.isSearch()) {
                    executeSearch();
                }
            }
        } else {
            if (CompanyData.isSearch()) {
                executeSearch();
            }
        }
    }
    @Override
    public void onCarReadySuccess(String carId) {
        CarData car = CompanyData.getCarById(carId);
        if (car != null) {
            // A timeout also marks the car ready locally.
            car.setReady(true);
        }
    }

    @Override
    public void onCarReadyTimeout(String carId) {
        CarData car = CompanyData.getCarById(carId);
        if (car != null) {
            car.setReady(true);
        }
    }

    @Override
    public void onMarkCarAsWillComeBackSuccess(String carId) {
        // A missing panel reference is taken from the layout.
        if (carInfoFragment == null) {
            carInfoFragment = new TicketInfoFragment(TicketInfoFragment.getCarData());
            carInfoFragment = (TicketInfoFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.car_info_fragment);
        }

        try {
            CarData car = CompanyData.getCarById(carId);
            // The car gets status "32"; with the limit on, for a limit of 3 a count going from 3
            // to 4 also adds one to the exceed total.
            car.setvALDictCarStatusId("32");

            if (CompanyData.isExcessiveLimitEnabled()) {
                car.setWcbCount(car.getWcbCount() + 1);
                if (car.getWcbCount() > CompanyData.getExcessiveLimitDaily()) {
                    car.setWcbExceedCountAll((car.getWcbExceedCountAll() + 1));
                }
            }
            ticketsFragment.updateTickets();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The panel is cleared only if it shows the car just marked.
        if ((carInfoFragment != null && selectedCar != null)
                && selectedCar.getId().equals(carId))
            carInfoFragment.noCarSelected();
    }

    @Override
    public void onMarkCarAsWillComeBackServerError(int errorType) {
        ValetToast.Companion.makeText(this, getString(R.string.server_connection_problem), Toast.LENGTH_SHORT).show();
    }

    @Override
    public Context getContext() {
        // Returns the application context, not the activity.
        return this.getApplicationContext();
    }
    public void updateView() {
        // Rebuilds the phone layout by removing the statistics and the list, then adding a fresh
        // list with the intent extras.
        getSupportFragmentManager().beginTransaction().remove(
                getSupportFragmentManager().findFragmentById(
                        R.id.statistic_fragment)).commit();
        getSupportFragmentManager().beginTransaction().remove(ticketsFragment).commit();
        ticketsFragment = new TicketsFragment();
        ticketsFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(
                R.id.fragment_container,
                ticketsFragment, "TicketsFragment")
                .commit();
    }

    @Override
    public void onCarRegistrationPreExecute() {
        ticketsFragment.updateTickets();
    }

    @Override
    public void onCarRegistrationTicketExist(String vTicket) {
        // An open ticket-exists dialog is not repeated.
        if (getSupportFragmentManager().findFragmentByTag("CarRegistrationTicketExist_dialog") == null) {
            CustomDialogFragment dF = new CustomDialogFragment(
                    2,
                    getResources().getString(R.string.ticket_exists),
                    getResources().getString(R.string.ticketis)
                            + " "
                            + vTicket
                            + " "
                            + getResources().getString(R.string.already),
                    null);
            handleDialog(dF, true);
        }
    }

    @Override
    public void onCarRegistrationSuccess(String ticketNo,
                                         String frontMirrorId, String vehicleInfoId, int freeTicketCount, boolean checkinTicket,
                                         long checkinId) {

        ticketsFragment.updateTickets();
    }

    @Override
    public void onCarRegistrationTimeout(String ticketNo, String printType, String carId) {
        // On a PAPER timeout the ticket prints when ticket text, Bluetooth and the printer setting
        // allow it.
        if (printType.equals("PAPER")) {
            if (CompanyData.getPrinterTicketText() != null) {
                CarData car = CompanyData.getCarById(carId);
                BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mAdapter != null && mAdapter.isEnabled()) {
                    int printerEnabled = SharedPreferencesUtils.readPrinterEnabled(this);
                    if (printerEnabled != 0)
                        onPrintTicket(car, ticketNo, true);
                }
            }
        }
        ticketsFragment.updateTickets();
    }

    @Override
    public void onCarRegistrationFailure(int returnCode, String errorMessage,
                                         String extraParameter) {
        // Code -1 shows no dialog.
        if (returnCode != -1)
            createDialog(returnCode);
    }


	@Override
	protected void readRawNdefMessages(NdefMessage[] ndefMessages) {

		NdefRecord[] records;
		// Only the first record of the first message is read.
		newArrivalDialogFragment = (NewArrivalDialogFragment) getSupportFragmentManager()
				.findFragmentByTag(NewArrivalDialogFragment.TAG);

		if (ndefMessages.length > 0 && ndefMessages[0] != null && ndefMessages[0].getRecords().length > 0 && ndefMessages[0].getRecords()[0] != null) {
			records = ndefMessages[0].getRecords();
			if (records.length > 0) {
				byte[] payload = records[0].getPayload();

				int keyId = -1;//prevent error here
				try {
					// The first byte of the record id selects the decryption key; an id with no
					// bytes throws and falls back to the last key.
					keyId = ByteBuffer.wrap(records[0].getId()).get();
					Log.v(TAG, "KeyId:" + keyId);
				} catch (Exception e3) {
					e3.printStackTrace();
					// If keyId is incorrect then default to the last vipKey.
					keyId = Config.vipKey.length - 1;
					Log.v(TAG, "Caught KeyId:" + keyId);
				}
				

				// Only well-known, unknown and empty record types are handled.
				if (records[0].getTnf() != NdefRecord.TNF_WELL_KNOWN
						&& records[0].getTnf() != NdefRecord.TNF_UNKNOWN
						&& records[0].getTnf() != NdefRecord.TNF_EMPTY) {
					// Unsupported record type.
					ValetToast.Companion.makeText(this, getString(R.string.incorrect_sticker), 0).show();
					return;
				}

				Long nfcTag = new Long(0);
				ModelNfcCar modelNfcCar = null;

				// Text records are matched by prefix: TEZKT ticket, TEZKC key chain, TEZTICKET,
				// TEZ plus nine digits, TEZBT baggage and TEZVIP3 cards.
				if (records[0].getTnf() == NdefRecord.TNF_WELL_KNOWN
						&& Arrays.equals(records[0].getType(), NdefRecord.RTD_TEXT)) {

					/*
					 * payload[0] contains the "Status Byte Encodings" field, per the NFC Forum "Text Record Type Definition" section 3.2.1. bit7 is the Text encoding field. if (Bit_7 == 0): The text is encoded in UTF-8 if (Bit_7 == 1): The text is encoded in UTF16 Bit_6 is reserved for future use and must be set to zero. Bits 5 to 0 are the length of the IANA language code.
					 */
					String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
					// For example, a first byte of 0x02 means UTF-8 with a two-byte language code,
					// so the text starts at index 3.
					int languageCodeLength = payload[0] & 0077;
					try {
						String text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
						if ((text.startsWith("TEZKT")) && (CompanyData.getEmployeeRoleId() != EmployeeRole.BELLMAN.getId())) {

							String ticketId = text.replace("TEZKT", "");

							CarData car = CompanyData.getCarByTicket(ticketId);

							if (newArrivalDialogFragment != null) {

								closeSearch();

								// Integer.valueOf drops leading zeros, so "TEZKT000123" fills
								// "123"; a non-numeric rest throws and is caught at the end.
								text = Integer.valueOf(text.replace("TEZKT", "")).toString();

								// With virtual mode on, only an arrival of type 0 takes the
								// ticket, after leaving virtual mode.
								if (newArrivalDialogFragment.virtualCarMode == VirtualCarMode.ENABLED_ON && newArrivalDialogFragment.type == 0) {
									newArrivalDialogFragment.disableVirtualCarMode();
									newArrivalDialogFragment.fillNfcTicket(text);
									newArrivalDialogFragment.reparkCheck(ticketId);
								} else {
									if (newArrivalDialogFragment.virtualCarMode != VirtualCarMode.ENABLED_ON) {
										newArrivalDialogFragment.fillNfcTicket(text);
										newArrivalDialogFragment.reparkCheck(ticketId);
									}
								}

							} else if (car != null && !car.getvALDictCarStatusId().equals("32")) {

								
								// For a known car not in status "32", the ticket is searched and
								// selected; state 0 goes to assignment, otherwise the key tag
								// actions run once.
								ticketId = String.valueOf(Integer.parseInt(ticketId)); //cutting 0 from the start

								car.setLastActionTime(DateUtils.getCurrentServerTimeMillis());
								Config.fromTezCardScan = true;
								CompanyData.setSearchString(ticketId);
								CompanyData.setSearchType(SearchType.PHONE_TICKET);
								CompanyData.setSearchService((byte) 0);
								CompanyData.setSearchOnlyPaid(false);
								executeSearch();

								selectedCar = car;
								if (selectedCar.ticketState == 0) {
									onTicketPressed(selectedCar, false);
								} else if (!car.isKeyTagActionDone()) {
									processNFCTagConfig(car);
								}


								if (carInfoFragment == null) {
									carInfoFragment = (TicketInfoFragment) getSupportFragmentManager().findFragmentById(R.id.car_info_fragment);
								}
								if (carInfoFragment != null) {
									carInfoFragment.openCarData(car);
								} else {
									try {
										carInfoFragment = new TicketInfoFragment(car);
										FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

										transaction.hide(ticketsFragment);

										// Add this fragment to the 'fragment_container'
										transaction.add(R.id.fragment_container, carInfoFragment, TicketInfoFragment.TAG);

										transaction.addToBackStack(null);
										// Commit the transaction
										transaction.commit();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

							} else {
								// A status "32" car opens the arrival dialog in repark mode; an
								// unknown ticket goes through the customer arrival check.
								boolean bellmanVirtualCar;
								if (car != null && car.getvALDictCarStatusId().equals("32")) {
									bellmanVirtualCar = true;
								} else {
									bellmanVirtualCar = false;
								}
								newArrivalDialogFragment = new NewArrivalDialogFragment(text.replace("TEZKT", ""), bellmanVirtualCar);
								if (bellmanVirtualCar == true) {
									try {
										closeSearch();
										if(!smartphone) {
											newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
										} else {
											if (smartphone && carInfoFragment != null) {
												carInfoFragment.noCarSelected();
												ticketsFragment.hideDrawer();
											}
											newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
										}

									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									showArrivalOrCustomerArrivalScreen(text.replace("TEZKT", ""), null);
								}
							}
							return;
						} else {
							if ((text.startsWith("TEZKT")) && (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId())) {
								showNotForBellmanPopup();
								return;
							} else {
								if ((text.startsWith("TEZKC"))) { //Key chain RTD
									Log.v(TAG, "KEY CHAIN");

									String keyChainId = text.replace("TEZKC", "");

									// Key chain ids of one to five characters are passed on;
									// longer or empty ones are ignored.
									if (keyChainId.length() <= 5 && keyChainId.length() > 0) {
										PGATezTicketFlow(text);
									}
									return;
								} else {
									if ((text.startsWith("TEZTICKET"))) { //Car ticket RTD
										Log.v(TAG, "TEZ TICKET: " + text);
										PGATezTicketFlow(text);

										return;
									} else {
										// "TEZ" plus nine digits makes 12 characters;
										// "TEZ123456789" gives the tag 123456789, handled by the
										// numeric check at the end.
										if (text.length() == 12 && text.startsWith("TEZ")) {
											String tagDigits = text.replace("TEZ", "");
											if (TextUtils.isDigitsOnly(tagDigits)) {
												nfcTag = Long.parseLong(tagDigits);
											}
										} else {
											if ((text.startsWith("TEZBT"))) {//Baggage tag

												// Baggage tags are accepted only with the bellman
												// module and a bellman or valet-with-bellman role.
												if(!(CompanyData.isBellmanModuleEnabled() && (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId() || CompanyData.isValetWithBellmanRoleEnabled()))) {
													return;
												}
												// Only "TEZ" is removed, so "TEZBT0042" becomes the
												// tag "BT0042".
												String baggageTag = text.replace("TEZ", "");
												if (newArrivalDialogFragment != null) {
													closeSearch();
													newArrivalDialogFragment.addBaggageByNfcTag(baggageTag);
												} else {
													CarData car = CompanyData.getCarByBaggageTag(baggageTag);

													if (car != null) {
														CompanyData.setSearchString(baggageTag);
														CompanyData.setSearchType(SearchType.BAGGAGE_TAG);
														CompanyData.setSearchService((byte) 0);
														CompanyData.setSearchOnlyPaid(false);
														executeSearch();

														selectedCar = car;


														if (carInfoFragment == null) {
															carInfoFragment = (TicketInfoFragment) getSupportFragmentManager().findFragmentById(R.id.car_info_fragment);
														}
														if (carInfoFragment != null) {
															carInfoFragment.openCarData(car);
														} else {
															try {
																carInfoFragment = new TicketInfoFragment(car);
																FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

																transaction.hide(ticketsFragment);

																// Add this fragment to the 'fragment_container'
																transaction.add(R.id.fragment_container, carInfoFragment, TicketInfoFragment.TAG);

																transaction.addToBackStack(null);
																// Commit the transaction
																transaction.commit();
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													} else {
														if (CompanyData.isBellmanModuleEnabled()) {
															// Bellmen and valets with the bellman role open the
															// arrival in virtual car mode.
															newArrivalDialogFragment = new NewArrivalDialogFragment(baggageTag, CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId() ? VirtualCarMode.ENABLED_ON : (CompanyData.isValetWithBellmanRoleEnabled() ? VirtualCarMode.ENABLED_ON : VirtualCarMode.DISABLED));
															try {
																closeSearch();
																if (!smartphone) {
																	newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
																} else {
																	if (smartphone && carInfoFragment != null) {
																		carInfoFragment.noCarSelected();
																		ticketsFragment.hideDrawer();
																	}
																	newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
																}
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													}
												}
											} else {
												// "TEZVIP312345678" has 15 characters; removing
												// "TEZVIP" leaves 312345678 as the card number.
												if (text.startsWith("TEZVIP3") && text.length() == 15) {
													String vip = text.replace("TEZVIP", "");
													long vipId = 0;

													if (TextUtils.isDigitsOnly(vip) ) {
														vipId = Long.valueOf(vip);

														Log.v(TAG, "VIP CARD: " + vipId);

														if (newArrivalDialogFragment != null) {

															closeSearch();
															newArrivalDialogFragment.vipCardRead(vipId);

														} else {

															CarData car = CompanyData.getCarByVipCardNumber(vipId);

															if (car != null) {
																CompanyData.setSearchString(vip);
																CompanyData.setSearchType(SearchType.VIP_CARD_NUMBER);
																CompanyData.setSearchService((byte) 0);
																CompanyData.setSearchOnlyPaid(false);
																executeSearch();

																selectedCar = car;

																if (carInfoFragment == null) {
																	carInfoFragment = (TicketInfoFragment) getSupportFragmentManager().findFragmentById(R.id.car_info_fragment);
																}
																if (carInfoFragment != null) {
																	carInfoFragment.openCarData(car);
																} else {
																	try {
																		carInfoFragment = new TicketInfoFragment(car);
																		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

																		transaction.hide(ticketsFragment);

																		// Add this fragment to the 'fragment_container'
																		transaction.add(R.id.fragment_container, carInfoFragment, TicketInfoFragment.TAG);

																		transaction.addToBackStack(null);
																		// Commit the transaction
																		transaction.commit();
																	} catch (Exception e) {
																		e.printStackTrace();
																	}
																}
															} else {
																newArrivalDialogFragment = new NewArrivalDialogFragment(vipId);
																try {
																	closeSearch();
																	if (!smartphone) {
																		newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
																	} else {
																		if (smartphone && carInfoFragment != null) {
																			carInfoFragment.noCarSelected();
																			ticketsFragment.hideDrawer();
																		}
																		newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
																	}
																} catch (Exception e) {
																	e.printStackTrace();
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					} catch (UnsupportedEncodingException | NumberFormatException e2) {
						e2.printStackTrace();
					}
				} else if (records[0].getTnf() == NdefRecord.TNF_UNKNOWN) {
					try {
						// Unknown-type payloads are decoded from offset 3 with the key chosen
						// above; a failure leaves nfcTag at 0.
						modelNfcCar = ModelNfcCar.parseEncodedBytes(Arrays.copyOfRange(payload, 3, payload.length), Config.vipKey[keyId]);
						nfcTag = modelNfcCar.getNfcTag();
						Log.v(TAG, "nfctag tnf_unknown:" + modelNfcCar.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (records[0].getTnf() == NdefRecord.TNF_WELL_KNOWN) {
					String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
					int languageCodeLength = payload[0] & 0077;
					try {
						String text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
						if (text.startsWith("TEZKC")) { //KEYCHAIN or TICKET RTD

							// Texts of 9 or 10 characters go to the ticket flow with their prefix.
							if(text.length() == 9 || text.length() == 10){

								text.replace("TEZKC", "");
								PGATezTicketFlow(text);

								return;
							} else if (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
								showNotForBellmanPopup();
								return;
							} else {

								//This is key chain
								final byte[] payloadNew = Arrays.copyOfRange(payload, 8, payload.length);
								final ModelKeyChain keyChain = ModelKeyChain.parseEncodedBytes(payloadNew, keyId);

								Log.v(TAG, "KEY CHAIN " + keyChain.toString());
								Log.v(TAG, "KEY " + text);

								CarData car = CompanyData.getCarByNfcTag(new Long(keyChain.getNfcTag()));

								if (car != null) {

									// With an arrival dialog present a known key chain is ignored.
									if (newArrivalDialogFragment != null) return;

									car.setLastActionTime(DateUtils.getCurrentServerTimeMillis());
									Config.fromTezCardScan = true;
									CompanyData.setSearchString(car.getCellPhoneNo());
									CompanyData.setSearchType(SearchType.PHONE_TICKET);
									CompanyData.setSearchService((byte) 0);
									CompanyData.setSearchOnlyPaid(false);
									executeSearch();

									selectedCar = car;
									if (selectedCar.ticketState == 0) {
										onTicketPressed(selectedCar, false);
									} else if (!car.isKeyTagActionDone()) {
										processNFCTagConfig(car);
									}


									if (carInfoFragment == null) {
										carInfoFragment = (TicketInfoFragment) getSupportFragmentManager().findFragmentById(R.id.car_info_fragment);
									}
									if (carInfoFragment != null) {
										carInfoFragment.openCarData(car);
									} else {
										try {
											carInfoFragment = new TicketInfoFragment(car);
											FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

											transaction.hide(ticketsFragment);

											// Add this fragment to the 'fragment_container'
											transaction.add(R.id.fragment_container, carInfoFragment, TicketInfoFragment.TAG);

											transaction.addToBackStack(null);
											// Commit the transaction
											transaction.commit();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}

								} else {

									// An unknown key chain opens a new arrival when none exists or
									// the present one is not visible.
									if (newArrivalDialogFragment == null) {
										newArrivalDialogFragment = new NewArrivalDialogFragment(keyChain, 0);
										Log.v(TAG, "show arrival dialog " + newArrivalDialogFragment);
										try {
											closeSearch();
											if (!smartphone) {
												Log.v(TAG, "show arrival dialog " + newArrivalDialogFragment);
												newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
											} else {
												if (smartphone && carInfoFragment != null) {
													carInfoFragment.noCarSelected();
													ticketsFragment.hideDrawer();
												}
												newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else if (!newArrivalDialogFragment.isVisible()) {
										newArrivalDialogFragment = new NewArrivalDialogFragment(keyChain, 0);
										try {
											closeSearch();
											if (!smartphone) {
												newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
											} else {
												if (smartphone && carInfoFragment != null) {
													carInfoFragment.noCarSelected();
													ticketsFragment.hideDrawer();
												}
												newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
								return;
							}
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}


				// Only tags of nine or more digits are handled here, so a failed decode (0) does
				// nothing.
				if (nfcTag >= 100000000) {
					if (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
						showNotForBellmanPopup();
						return;
					}

					// An open arrival of type 0 takes the tag and switches to MODE 3.
					if (newArrivalDialogFragment != null && newArrivalDialogFragment.type == 0) {
						closeSearch();
						newArrivalDialogFragment.openNfcDialog(nfcTag, modelNfcCar);
						NewArrivalDialogFragment.MODE = 3;
					} else {

						if (newArrivalDialogFragment == null || newArrivalDialogFragment.type == 0) {

							if (newArrivalDialogFragment != null && newArrivalDialogFragment.type != 0) return;

							CarData car = CompanyData.getCarByNfcTag(nfcTag);

							if (car != null) {
								Config.fromTezCardScan = true;
								CompanyData.setSearchString(car.getCellPhoneNo());
								CompanyData.setSearchType(SearchType.PHONE_TICKET);
								CompanyData.setSearchService((byte) 0);
								CompanyData.setSearchOnlyPaid(false);
								executeSearch();


								car.setLastActionTime(DateUtils.getCurrentServerTimeMillis());


								selectedCar = car;


								if (carInfoFragment == null) {
									carInfoFragment = (TicketInfoFragment) getSupportFragmentManager().findFragmentById(R.id.car_info_fragment);
								}
								if (carInfoFragment != null) {
									carInfoFragment.openCarData(car);
								} else {
									try {
										carInfoFragment = new TicketInfoFragment(car);
										FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

										transaction.hide(ticketsFragment);

										// Add this fragment to the 'fragment_container'
										transaction.add(R.id.fragment_container, carInfoFragment, TicketInfoFragment.TAG);

										transaction.addToBackStack(null);
										// Commit the transaction
										transaction.commit();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} else {
								// An unknown tag opens an arrival only when tenant data was
								// decoded and no arrival exists.
								if (modelNfcCar != null && newArrivalDialogFragment == null) {
									newArrivalDialogFragment = new NewArrivalDialogFragment(modelNfcCar);
									try {
										closeSearch();
										if (!smartphone) {
											newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
										} else {
											if (smartphone && carInfoFragment != null) {
												carInfoFragment.noCarSelected();
												ticketsFragment.hideDrawer();
											}
											newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								
							}
						}

					}
				}
			}
		}

	}

    /**
     * Tenant check-in fills an open type 0 arrival, or opens a new one when none exists.
     */
    private void checkInTenant(ModelNfcCar car) {
        if (car != null) {
            newArrivalDialogFragment = (NewArrivalDialogFragment) getSupportFragmentManager()
                    .findFragmentByTag(NewArrivalDialogFragment.TAG);
            if (newArrivalDialogFragment != null && newArrivalDialogFragment.type == 0) {
                closeSearch();
                newArrivalDialogFragment.openNfcDialog(car.getNfcTag(), car);
                NewArrivalDialogFragment.MODE = 3;
            } else if (newArrivalDialogFragment == null) {
                newArrivalDialogFragment = new NewArrivalDialogFragment(car);
                try {
                    closeSearch();
                    if (!smartphone) {
                        newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
                    } else {
                        if (smartphone && carInfoFragment != null) {
                            carInfoFragment.noCarSelected();
                            ticketsFragment.hideDrawer();
                        }
                        newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void PGATezTicketFlow(String tag) {
        Log.v("FOUND CAR", "PGATezTicketFlow " + tag);
        // The formatter's result decides the route; non-numeric results are TEZ cards.
        String ticketNo = new TezTicketFormatter().processTag(tag);
        // Non numeric tags are TEZ cards
        if (!NumberUtils.isNumber(ticketNo)) {
            Log.v("FOUND CAR", "TEZTICKETFlow " + tag);
            tezCardDetected(ticketNo);
            return;
        }
        // Bellmen cannot use numeric tickets.
        if (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
            showNotForBellmanPopup();
            return;
        }
        Log.v("FOUND CAR", "PGAFlow " + tag);
        // One leading zero is stripped: "0123" becomes "123", but "00123" becomes "0123".
        if (ticketNo.startsWith("0")) {
            ticketNo = ticketNo.substring(1, ticketNo.length());
        }
        CarData car = CompanyData.getCarByTicketAllCarsAndQueue(ticketNo);
        if (car != null) {
            car.setLastActionTime(DateUtils.getCurrentServerTimeMillis());
            Config.fromTezCardScan = true;
            CompanyData.setSearchString(ticketNo);
            CompanyData.setSearchType(SearchType.PHONE_TICKET);
            CompanyData.setSearchService((byte) 0);
            CompanyData.setSearchOnlyPaid(false);
            executeSearch();
            selectedCar = car;
            if (selectedCar.ticketState == 0) {
                onTicketPressed(selectedCar, false);
            } else if (!car.isKeyTagActionDone()) {
                processNFCTagConfig(car);
            }
            if (carInfoFragment == null) {
                carInfoFragment = (TicketInfoFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.car_info_fragment);
            }
            if (carInfoFragment != null) {
                carInfoFragment.openCarData(car);
            } else {
                try {
                    carInfoFragment = new TicketInfoFragment(car);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.hide(ticketsFragment);
                    transaction.add(R.id.fragment_container, carInfoFragment, TicketInfoFragment.TAG);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (CompanyData.getAreaById(CompanyData.getAreaId()).isPGA()) {
            // Unknown ticket in a PGA area is queued offline
            CarData queuedCar = new CarData();
            // The queued car gets its guid from server time, status "64", is saved with
            // ADD_TO_QUEUE and confirmed by a 500 ms vibration.
            queuedCar.setGuid(DateUtils.getCurrentServerTimeMillis());
            queuedCar.setLocationGuid(CompanyData.getlocGUID());
            queuedCar.setAreaId(CompanyData.getAreaId());
            queuedCar.setUser_pin(CompanyData.getPin());
            queuedCar.setTicketNo(ticketNo);
            queuedCar.setvALDictCarStatusId("64");
            queuedCar.updateTicketState();
            queuedCar.setOfflineCarData();
            CompanyData.getInstance().queuedCars.add(queuedCar);
            CompanyData.getInstance().carsRequestedArray.add(queuedCar);
            DatabaseHelper.getInstance(_instance).saveQueueCarData(queuedCar, ModelOfflineRequest.RequestType.ADD_TO_QUEUE);
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(500L);
        } else {
            CarData carByTicket = CompanyData.getCarByTicket(ticketNo);
            if (newArrivalDialogFragment != null) {
                closeSearch();
                newArrivalDialogFragment.fillNfcTicket(ticketNo);
                newArrivalDialogFragment.reparkCheck(ticketNo);
            } else {
                // A status "32" ticket opens a repark arrival; others go through the customer
                // arrival check.
                boolean repark = carByTicket != null && carByTicket.getvALDictCarStatusId().equals("32");
                newArrivalDialogFragment = new NewArrivalDialogFragment(ticketNo, repark);
                if (repark) {
                    try {
                        closeSearch();
                        if (!smartphone) {
                            newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
                        } else {
                            if (smartphone && carInfoFragment != null) {
                                carInfoFragment.noCarSelected();
                                ticketsFragment.hideDrawer();
                            }
                            newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showArrivalOrCustomerArrivalScreen(ticketNo, null);
                }
            }
        }
    }

    private void tezCardDetected(String tezCode) {
        Log.v("FOUND CAR", "arrival: " + newArrivalDialogFragment + "; mode " + NewArrivalDialogFragment.MODE);
        if (newArrivalDialogFragment != null) {
            closeSearch();
            // An open arrival takes the code, or starts editing it when started in edit mode; MODE
            // becomes 2.
            if (newArrivalDialogFragment.startType != 1) {
                newArrivalDialogFragment.fillTezCard(tezCode);
            } else {
                newArrivalDialogFragment.startEditingTezCode(tezCode);
            }
            NewArrivalDialogFragment.MODE = 2;
        } else if (newArrivalDialogFragment == null) {
            CarData car = CompanyData.getCarByTezCard(tezCode);
            if (carInfoFragment != null) {
                carInfoFragment.closeIfSmartphone();
            }
            Log.v("FOUND CAR", "car: " + car);
            // A known active car is searched and selected; lost cards are refused; unknown codes
            // check the inventory for a transfer; a status "32" car reopens in mode 2.
            if (car != null && !car.getvALDictCarStatusId().equals("32")) {
                Config.fromTezCardScan = true;
                CompanyData.setSearchString(tezCode);
                CompanyData.setSearchType(SearchType.PHONE_TICKET);
                CompanyData.setSearchService((byte) 0);
                CompanyData.setSearchOnlyPaid(false);
                executeSearch();
                selectedCar = car;
                TicketInfoFragment.setCarData(car);
                if (carInfoFragment == null) {
                    carInfoFragment = (TicketInfoFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.car_info_fragment);
                }
                if (carInfoFragment != null) {
                    carInfoFragment.openCarData(car);
                } else {
                    onTicketSelected(car);
                }
            } else if (CompanyData.getLostTezCards().contains(tezCode)) {
                try {
                    new CustomDialogFragment(5, getResString(R.string.lost_card),
                                             getResString(R.string.tez_card_cannot_be_used))
                            .show(getSupportFragmentManager(), "CustomDialogFragment");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (car == null) {
                ModelTEZTicketInventory tezTicketData = DatabaseHelper.getInstance(this).getTEZTicketData(tezCode);
                if (tezTicketData != null && tezTicketData.getCarId() != null && tezTicketData.getCarId() > 0L) {
                    onTransferTezTicketCar(CompanyData.getAreaById(tezTicketData.getAreaId()),
                                           String.valueOf(tezTicketData.getCarId()), tezCode);
                } else {
                    newArrivalDialogFragment = new NewArrivalDialogFragment(tezCode);
                    showArrivalOrCustomerArrivalScreen(null, tezCode);
                }
            } else {
                newArrivalDialogFragment = new NewArrivalDialogFragment(car, 2);
                closeSearch();
                newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
            }
        }
    }

    public static void checkAndNotifyKeyIn(CarData data) {
        if (CompanyData.isLostKeys()) {
            // Key-in is sent only with lost keys on and when the car says it should be.
            if (data.notifyAboutKeyInCalculate(false))
                sendKeyIn(data);
        }
    }

    public static void sendKeyIn(CarData car) {
        // The key-in is queued as an offline request, then the car is updated locally.
        ModelOfflineRequest request = new ModelOfflineRequest();
        request.setRequestType(ModelOfflineRequest.RequestType.KEY_IN);
        request.setCarId(Long.parseLong(car.getId()));
        request.setCarGuid(car.getGuid());
        request.setAndroidGUID(car.getGuid());
        request.setRequestId(0);
        DatabaseHelper.getInstance(_instance).saveOfflineRequest(request);
        car.setKeysIn(true);
        car.removeStatus(CarData.CAR_STATUSES.KEYS_NOT_IN);
    }

    public void notifyTezCardFraud(String tezCode, boolean body) {
        if (body) {
            int lines = 5;
            CustomDialogFragment dialogFragment =
                    new CustomDialogFragment(lines, getString(R.string.tezticket_inventory_ticket_violation_header),
                                             String.format(getString(R.string.tezticket_inventory_ticket_violation_message), tezCode));
            // The dialog appears only when body is true; the violation email request is always
            // queued.
            handleDialog(dialogFragment, true);
        }

        ModelOfflineRequest request = new ModelOfflineRequest();

        request.setAreaId(CompanyData.getAreaId());
        request.setRequestType(ModelOfflineRequest.RequestType.SEND_VIOLATION_EMAIL);
        request.setRequestId(0);
        request.setTezTicket(tezCode);
        DatabaseHelper.getInstance(this).saveOfflineRequest(request);
    }

    // Override Methods
    //NFC READ
    @Override
    protected void readEmptyNdefMessage() {
        ValetToast.Companion.makeText(this, getString(R.string.vip_sticker_empty), 0).show();
    }

    @Override
    protected void readNonNdefMessage() {
        Log.v(TAG, "readNonNdefMessage");
        ValetToast.Companion.makeText(this, getString(R.string.error_read_vip_sticker), 0).show();
    }

    private void checkAndStartDetecting() {
        if (nfcAdapter != null) {
            // Detection starts only when no listed NFC activity is active.
            if (!(NfcKeyboard.active || VipActivity.active || NfcServer.active || TenantDetailsActivity.Companion.getActive() ||
                  TenantActivity.active || ProgramKeychainActivity.active || ProgramKeyTagActivity.active ||
                  TEZTicketInventoryActivity.active || CarInventoryActivity.active || CustomerArrivalScreenActivity.active ||
                  BaggageActivity.active || BagInventoryActivity.Companion.getActive())) {
                startDetecting();
            }
        }
    }

    private void checkAndStopDetecting() {
        if (nfcAdapter != null) {
            if (!(NfcKeyboard.active || VipActivity.active || NfcServer.active || TenantDetailsActivity.Companion.getActive() ||
                  TenantActivity.active || ProgramKeychainActivity.active || ProgramKeyTagActivity.active ||
                  TEZTicketInventoryActivity.active || CarInventoryActivity.active || CustomerArrivalScreenActivity.active ||
                  BaggageActivity.active || BagInventoryActivity.Companion.getActive())) {
                stopDetecting();
            }
        }
    }

    /*
        NFC WRITE
     */
    @Override
    public void onProgramKeychain(String tagToProgram) {
        // Opens the key chain action dialog for the tag.
        KeyChainActionDialogFragment dialog = new KeyChainActionDialogFragment(this, false, false, tagToProgram);
        dialog.show(getSupportFragmentManager(), KeyChainActionDialogFragment.TAG);
    }

    private void showNotForBellmanPopup() {
        CustomDialogFragment fragment =
                new CustomDialogFragment(2, getString(R.string.error), getString(R.string.tag_not_for_bellman));
        handleDialog(fragment, true);
    }

    /**
     * Runs the key tag tap actions configured for the employee's role.
     */
    private void processNFCTagConfig(CarData car) {
        List<KeyTagTapAction> keyTagTapActions;
        // Cashiers and role 4 use their own actions; every other role uses the list stored under
        // 0.
        if (CompanyData.getEmployeeRoleId() == EmployeeRole.CASHIER.getId() ||
            CompanyData.getEmployeeRoleId() == 4) {
            keyTagTapActions = CompanyData.getKeyTagTapActionsForRoles().get(CompanyData.getEmployeeRoleId());
        } else {
            keyTagTapActions = CompanyData.getKeyTagTapActionsForRoles().get(0);
        }
        Log.v("KeyTag", " "+keyTagTapActions);
        boolean actionToTakeIsKeyIn = false;
        if (keyTagTapActions != null && (keyTagTapActions.contains(KeyTagTapAction.CLEAR_KEYS_IN))) {
            checkAndNotifyKeyIn(car);
            actionToTakeIsKeyIn = true;
        }
        boolean actionToTakeIsPromptForDriver = keyTagTapActions != null && keyTagTapActions.contains(KeyTagTapAction.PROMPT_FOR_CHECKIN_DRIVER);
        boolean actionToTakeIsPromptForSpot = keyTagTapActions != null && keyTagTapActions.contains(KeyTagTapAction.PROMPT_FOR_SPOT);

        // For example, CLEAR_KEYS_IN with PROMPT_FOR_SPOT sends key-in and opens the spot prompt,
        // without saving keyTagTapped.
        if (actionToTakeIsPromptForDriver || actionToTakeIsPromptForSpot) {
            Config.fromTezCardScan = true;
            CompanyData.setSearchString("");
            CompanyData.setSearchType(SearchType.PHONE_TICKET);
            CompanyData.setSearchService((byte) 0);
            CompanyData.setSearchOnlyPaid(false);
            closeSearch();
            UpdateCarSpotAndDriverActivity.carData = car;
            startActivity(new UpdateCarSpotAndDriverActivity.UpdateCarSpotAndDriverIntent(this, actionToTakeIsPromptForDriver,
                                                                                          actionToTakeIsPromptForSpot));
        } else if (actionToTakeIsKeyIn) {
            sendKeyTagTapped(car);
        }
    }

    private void sendKeyTagTapped(CarData car) {
        // The fields row is saved before its id is read and linked to the offline request.
        car.setKeyTagActionDone(true);
        ModelSaveCarFields saveCarFields = new ModelSaveCarFields(car.getId());
        saveCarFields.addField("keyTagTapped", "1");
        DatabaseHelper.getInstance(this).saveModelSaveCarFields(saveCarFields);
        int saveCarFieldsID = saveCarFields.getDbId();
        ModelOfflineRequest request = new ModelOfflineRequest();
        request.setRequestId(saveCarFieldsID);
        request.setCarId(Long.parseLong(car.getId()));
        request.setCarGuid(car.getGuid());
        request.setRequestType(ModelOfflineRequest.RequestType.SAVE_CAR_FIELDS);
        DatabaseHelper.getInstance(this).saveOfflineRequest(request);
    }

    @Override
    public void onReprintRunnerTicket(final CarData carToPrint) {
        try {
            Utils.showProgressDialog(_instance, getString(R.string.printing), getString(R.string.please_wait));
        } catch (Exception e) {
        }
        // Reprints only with the printer setting exactly 1; assignEmployee false keeps it from
        // releasing an assignment.
        if (SharedPreferencesUtils.readPrinterEnabled(this) == 1 && CompanyData.getPrinterTicketText() != null) {
            CarData car = carToPrint.copy();
            _handler = new RunnerTicketPrintHandler();
            _handler.assignEmployee = false;
            if (car != null && CompanyData.getPrinter() != null) {
                CompanyData.getPrinter().updatePrinterHandler(_handler);
                onPrintRunnerTicket("Star", _handler, car);
            }
        }
    }

    public void onPrintRunnerTicket(String printer, Handler handler, final CarData car) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            connectToAnyPrinter(this, new Printer.PrinterConnectionCallback() {
                @Override
                public void onPrinterConnected() {
                    CompanyData.getPrinter().printRunnerTicketTask(car, car.getTicketNo(), _instance, _instance, false);
                }

                @Override
                public void onPrinterNotConnected() {

                }
            });
        } else {
            Log.v("onPrintTicket", "CompanyData.getPrinter() == null || CompanyData.getPrinter().bluetoothPrinter == null");
        }
    }

    public boolean connectToAnyPrinter(Activity activity, Printer.PrinterConnectionCallback callback) {
        // Statuses 102 and 103 start a connect and return true; 101 calls back at once and returns
        // false; 100 or no Printer returns false without a callback.
        if (CompanyData.getPrinter() != null && (CompanyData.getPrinter().status == 103 ||
                                                 CompanyData.getPrinter().status == 102)) {
            CompanyData.getPrinter().connectAnyPrinter(printerHandler, this, activity, callback);
            return true;
        } else if (CompanyData.getPrinter() != null && CompanyData.getPrinter().status == 101) {
            if (callback != null)
                callback.onPrinterConnected();
            return false;
        } else {
            return false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Window focus is copied into Config.IsDimActive.
        Config.IsDimActive = hasFocus;
        Log.v("IsDimActive", "is active? " + Config.IsDimActive);
    }

    public void handleDialog(DialogFragment dialog, boolean show) {
        // Dialogs go through pauseHandler 100 ms later, so they wait while paused.
        pauseHandler.setActivity(_instance);
        if (show) {
            pauseHandler.sendMessageDelayed(pauseHandler.createShowDialogMessage(dialog), 100);
        } else {
            pauseHandler.sendMessageDelayed(pauseHandler.createHideDialogMessage(dialog), 100);
        }
    }

    @Override
    public void onDismissCarMessagesPreExecute() {
        Utils.showProgressDialog(this, getString(R.string.dismissing_message), getString(R.string.please_wait));
    }

    @Override
    public void onDismissCarMessagesSuccess(ArrayList<ModelCarMessage> returnedMessages) {
        Utils.hideProgressDialog(this);
    }

    @Override
    public void onDismissCarMessagesError(ModelError error) {
        Utils.hideProgressDialog(this);
        ValetToast.Companion.makeText(this, getString(R.string.error), 0).show();
    }

    @Override
    public void onGetEmployeeStatsFromCheckinPreExecute() {
        Utils.showProgressDialog(this, getString(R.string.logout), getString(R.string.please_wait));
    }

    public static CustomDialogFragment getOpenedOfflineDialogs(FragmentActivity activity) {
        CustomDialogFragment offlineDialogFragment = null;
        if (activity != null) {
            List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof CustomDialogFragment) {
                        // Finds the first dialog titled with the offline mode text, or null.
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
    public static String getResString(int resourceID) {
        String result = "";
        try {
            // Falls back to a new instance when _instance fails; if both fail the result stays
            // empty.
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
    public static String[] getResStringArray(int resourceID) {
        String[] result = new String[0];
        try {
            // Same fallback, ending with an empty array.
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

    public void changeLandscapeSearchTicketsRatio(boolean toExpand) {
        // Landscape tablets only; the search column weight is 2.5 for screen type "800", else 4,
        // and 1 when collapsed.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !MainScreenActivity.smartphone) {
            if (searchFragment != null && searchFragment.getView() != null && searchFragment.getView().getParent() != null) {
                float smallScreenWeight;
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
        // With a cashier and the prompt on, an unmarked car asks whether the customer is here; any
        // answer sends it and runs the follow-up action.
        if (CompanyData.getCashierAvailable() != null && CompanyData.getCashierAvailable() && CompanyData.isPromptCashierForCustomerHere()) {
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

    public void doAfterRequestAction(final CarData carData) {
        // Key-controlled areas and ASSIGN_RUNNER open the assign screen; BLUE_HONK prompts payment
        // when money is owed; TURN_RED_GREEN assigns with mode 0.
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

    @Override
    public void onStart() {
        // EventBus registration lasts from onStart to onStop, so events are only received while
        // started.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogoutEvent(LogoutEvent event) {
        if (event != null) {
            onForceLogout();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendTezTicketViolationEmailEvent(SendTezTicketViolationEmailEvent event) {
        // Events queue the violation request without a dialog.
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
            // A failed baggage assignment resets the car's baggage employee to -1.
            carData.setAssignedBaggageEmployeeId(-1L);
        }
    }


    @Override
    public void onKeyChainAction(boolean unassign, boolean printTicket, boolean isShowProgramKeyChainScreen, boolean printTenant, String carId) {
        // Opens key chain programming when asked, otherwise closes an active search.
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
            // Tenant printing needs a car with a non-zero NFC tag.
            if (carId != null && carId.length() > 0) {
                CarData carData = CompanyData.getCarById(carId);
                if (carData != null && carData.getNfcTag() != 0) {
                    new PrintTenant(carData.getNfcTag(), printTenant, printTicket).execute();
                }
            }
        }
    }

    public void openSearch() {
        stopHideSearch();
        if (smartphone == false) {
            searchFragment = new SearchFragment();
            searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
            try {
                FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
                // On a tablet the info panel is hidden before the search is shown.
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
            // Phones use the search dialog, clearing the panel first.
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
        // Every open restarts the 10000 ms auto-hide.
        startHideSearch(10000L);
    }

    public void closeSearch(boolean closePanel) {
        stopHideSearch();
        if (smartphone == false) {
            if (searchFragment == null) {
                searchFragment = new SearchFragment();
                searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
            }
            try {
                FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
                // The info panel is shown again and the search hidden.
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

        // closePanel also clears the selected car.
        if (closePanel) {
            if (carInfoFragment != null) {
                TicketInfoFragment.setCarData(null);
                carInfoFragment.noCarSelected();
            }
        }

        // The search criteria are cleared and the list searched again.
        CompanyData.setSearchString("");
        CompanyData.setSearchService((byte) 0);
        CompanyData.setSearchOnlyPaid(false);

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
     * Hides the search without clearing criteria or searching.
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
     * Reruns the current search and restarts the 10 s auto-hide.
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

    protected void toggleSearch() {
        if (smartphone == false) {
            if (searchFragment == null) {
                searchFragment = new SearchFragment();
                searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
            }
            // Opens only when closed and no search is active; otherwise closes.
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

    @Override
    public void onGetEmployeeStatsFromCheckinPostExecute(CashierTicket ticket, ModelError modelError) {
        Utils.hideProgressDialog(this);
        // A successful stats fetch shows the cashier logout dialog; a missing ticket, a failed
        // lookup or an error falls back to the plain logout dialog.
        if (modelError == ModelError.SUCCESS) {
            if (ticket != null) {
                try {
                    //Prepare ticket info in dialog layout
                    cashierTicket = ticket;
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
        // No NDEF message is written from this screen.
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
    /**************************************End*Rehonk**********************************************/

}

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

/**
 * Main cashier screen. It handles the callbacks from the ticket list, ticket info, statistics,
 * printer and car-action tasks. Several fields are static so that tasks and dialogs can reach this
 * screen and its state without holding a reference to it.
 */
public class MainScreenActivity extends NfcReaderWriterActivity implements TicketsFragment.TicketsFragmentListener,
        TicketInfoFragment.TicketInfoListener, StatisticFragment.StatisticFragmentListener,
        AssignEmployeeToCar.AssignEmployeeToCarCallback, Printer.PrinterCallback, Printer.PrintCallback,  MarkCarAsWillComeback.MarkCarAsWillComeBackCallback,
        AssignEmployeeForCheckInFragment.AssignEmployeeForCheckInListener, CarReady.CarReadyCallback, CarRegistration.CarRegistrationCallback, DismissCarMessage.DismissCarMessagesCallback,
        GetEmployeeStatsFromCheckin.GetEmployeeStatsFromCheckinCallback, KeyChainActionDialogFragment.OnKeyChainActionListener, AssignBaggageEmployee.AssignBaggageEmployeeCallback {

    private static final String TAG = MainScreenActivity.class.getSimpleName();
    private static final String KEY_SIS_RUN_HIDE_SEARCH_TIME_STARTED = "KEY_SIS_RUN_HIDE_SEARCH_TIME_STARTED";
    private static final String KEY_SIS_RUN_HIDE_SEARCH_TIME_RUN = "KEY_SIS_RUN_HIDE_SEARCH_TIME_RUN";
    private static final String KEY_SIS_RUN_HIDE_SEARCH = "KEY_SIS_RUN_HIDE_SEARCH";
    private static final String KEY_SIS_MODEL_PAYMENT = "KEY_SIS_MODEL_PAYMENT";
    private static final String KEY_SIS_MODEL_PENDING_BAGS = "KEY_SIS_MODEL_PENDING_BAGS";
    public static DimDialogFragment dimDialog;
    public static AssignBaggageEmployee assignBaggageEmployee;
    public static CarAdapterView carView;
    public TicketInfoFragment carInfoFragment;
    /**
     * The car that is currently selected by the cashier.
     */
    public static CarData selectedCar = null;
    public static MainScreenActivity _instance = null;
    public boolean isDimActive = false;

    public static boolean smartphone = false;
    public static boolean closeProgressDialog = false;

    public static CashierTicket cashierTicket;
    private SearchFragment searchFragment;
    private SearchDialogFragment searchDialogFragment;
    private long runnableHideSearchStarted;
    private long runnableHideSearchTimeRun;

    public static boolean printReceipt;
    static boolean showPrintFailed = false;

    public static PauseHandler pauseHandler = new PauseHandler();
    public static AssignEmployeeToCar assignEmployeeToCar;
    public static RunnerTicketPrintHandler _handler;
    public TicketsFragment ticketsFragment;
    public StatisticFragment statisticFragment;

    private static Intent validatePinForPaymentIntent;

    private static PowerManager.WakeLock mWakeLock;
    private Thread threadPrint;

    public static NewArrivalDialogFragment newArrivalDialogFragment;

    /**
     * Handles the transfer confirmation. A positive fromArea moves one car with a re-park. A
     * non-null carId without an area moves that car's tickets. A null carId moves all tickets.
     * Nothing is transferred when ticketsFragment is null, but the dialog is still removed.
     */
    final CustomDialogFragment.CustomDialogFragmentCallback transfer_dialogCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
            if (ticketsFragment != null ){
                Log.v("TRANSFER","transferTickets id "+ TransferTicketsFragment.carId);
                if (TransferTicketsFragment.carId != null) {
                    if (TransferTicketsFragment.fromArea > 0){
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
                        new TransferTickets(ticketsFragment, TransferTicketsFragment.comp.getId(), TransferTicketsFragment.message, TransferTicketsFragment.carId,
                                TransferTicketsFragment.empId).execute();
                    }
                } else {
                    new TransferAllTickets(ticketsFragment, TransferTicketsFragment.comp.getId(), TransferTicketsFragment.message, TransferTicketsFragment.empId).execute();
                }
            }
            try {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag("transfer_dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                // commitAllowingStateLoss lets the removal go through after onSaveInstanceState,
                // where commit() would throw IllegalStateException. The removal may then be lost
                // if the activity is restored.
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
     * Confirms will-come-back for MarkCarAsWillComeback.carId. If the excessive limit is enabled
     * and the car's will-come-back count has reached the daily limit, a second dialog with the
     * extra charge is shown first. If the car is not found or the limit is off, the car is marked
     * directly.
     */
    final CustomDialogFragmentCallback willComeBackCallback = new CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
            CarData car = CompanyData.getCarById(MarkCarAsWillComeback.carId);
            if (car != null && CompanyData.isExcessiveLimitEnabled()) {
                // Uses >=, so with a daily limit of 3 the charge dialog appears from the fourth
                // request, when the count is already 3.
                if (car.getWcbCount() >= CompanyData.getExcessiveLimitDaily()) {
                    // The tag check stops a second charge dialog from stacking on top of one
                    // already showing; the tag matches the one used in show() below.
                    if (getSupportFragmentManager().findFragmentByTag("excessiveWCB") == null) {
                        String message = CompanyData.getExcessiveMessage() + "<br/><br/>" + String.format(getString(R.string.excessive_wcb_additional_charge_label), PriceUtils.INSTANCE.priceToDisplay(PricingCalculations.getExcessiveWCBGrossAmount(null, car.getPricing())));
                        // A ticket number of "-10" means the title shows the virtual ticket
                        // instead.
                        CustomDialogFragment dialog = new CustomDialogFragment(3, getString(R.string.excessive_wcb_title)
                                + "    " + ((car.getTicketNo().equals("-10")) ? car.getVTicket() : car.getTicketNo()), message, getString(R.string.yes), getString(R.string.cancel), excessiveCallback, -1);
                        dialog.show(getSupportFragmentManager(), "excessiveWCB");
                    }
                } else {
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
            // Declining keeps search mode going by running the search again; only a confirmed
            // action closes it.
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
     * Reached only after the cashier accepts the extra charge. It then marks the car just as the
     * within-limit path does.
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
     * Marks the car selected at click time as ready, not the car that opened the dialog, then
     * removes the dialog by its tag.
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
     * Yes only dismisses the printer error. No also hides the progress dialog and closes the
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
     * Yes retries the ticket print using the car and ticket number the printer still holds from
     * the failed attempt, then dismisses the dialog. Any exception on the way is logged and the
     * dialog stays.
     */
    CustomDialogFragmentCallback printingFailedCallback = new CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
            Log.v("onPrintFailure", "dialogPrint onYesClicked");
            try {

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
     * Retry or discard for a failed receipt. Yes reprints the receipt for the printer's current
     * car. No and close both remove the head of the receipts queue, so the next queued receipt
     * becomes the one printed.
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
            // getNext() is the receipt that just failed, so removing it stops the same receipt
            // from being retried.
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
     * Yes logs out. It stops car list updates and closes the Bluetooth printer before
     * Logout(true), then clears the static instance and finishes. The third button prints the
     * cashier task and keeps the screen open.
     */
    CustomDialogFragment.CustomDialogFragmentCallback logoutDialogCallback = new CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
            cashierTicket = null;
            if (ticketsFragment != null) {
                ticketsFragment.stopUpdateCarList();
            }
            if (CompanyData.getPrinter() != null && CompanyData.getPrinter().bluetoothPrinter != null)
                CompanyData.getPrinter().bluetoothPrinter.closeConnection();
            Log.v("Logout", "logoutDialog yesclick");
            Logout(true);
            Log.v("BluetoothPrinter", "Close connection with printer onKeyDown");
            // Cleared before finish() so static users of _instance stop reaching a finishing
            // activity.
            _instance = null;
            finish();
        }

        @Override
        public void onNoClicked() {
            // Declining clears the cashier ticket and drops both logout dialogs, so the next
            // logout builds fresh ones.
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

        @Override
        public void on3rdClicked() {
            try {
                // A NullPointerException here is logged and swallowed, leaving the logout dialog
                // open.
                connectToAnyPrinter(MainScreenActivity.this, new Printer.PrinterConnectionCallback() {
                    @Override
                    public void onPrinterConnected() {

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
    CashierLogoutDialogFragment logoutCashierDialog;
    CustomDialogFragment logoutDialog;

    private BroadcastReceiver mReceiverBluetooth;

    private static DialogFragment moreDialog;
    private ModelPayment payment;
    private LinearLayout assignedtomeInfo;
    private LinearLayout requestedInfo;
    private static final String TEZTICKET = "TEZTICKET";
    /*************************************Rehonk*********************************************/
    public static Thread rehonk;
    private MediaPlayer mp;
    private Uri notification;
    private Vibrator v;
    private ScheduledFuture<?> schedule;
    private boolean exit = false;
    // Repeats the sound and vibration alert while requests are pending, every re-honk interval.
    private Runnable rehonkR = new Runnable() {
        @Override
        public void run() {
            while (CompanyData.need2request() && !exit) {
                Log.v("rehonkR", "CompanyData.need2request() == true  isHonk? " + CompanyData.isHonk());
                if (CompanyData.isHonk()) {
                    // The sound is never restarted while still playing, so a long sound with a
                    // short interval plays through.
                    if (!mp.isPlaying()) {
                        Log.v("rehonkR", "CompanyData.need2request() !mp.isPlaying()");
                        // reset() returns the player to its idle state. setDataSource is only
                        // legal there, so reusing the player without it would throw
                        // IllegalStateException.
                        mp.reset();
                        try {
                            mp.setDataSource(getApplicationContext(), notification);
                        } catch (Exception e) {
                            Log.v("rehonkR", "CompanyData.need2request() MediaPlayer exception");
                            e.printStackTrace();
                            // A data source failure ends the whole loop, not only this pass, so
                            // vibration stops too.
                            break;
                        }
                        mp.setOnPreparedListener(new OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer player) {
                                player.start();
                            }
                        });
                        try {
                            // prepareAsync returns at once and playback starts in onPrepared. The
                            // loop does not wait for the sound to begin.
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
                    // Vibrates for 200 ms on each pass, independent of the sound setting.
                    v.vibrate(200);
                }
                if (!(CompanyData.isRehonk() && CompanyData.getReHonkInterval() != 0)) {
                    break;
                }
                Log.v("rehonkR", "CompanyData.isRehonk()? " + CompanyData.isRehonk() + " ReHonkInterval:" + CompanyData.getReHonkInterval());
                try {
                    // The interval is in seconds: 30 sleeps 30 000 ms. An interrupt is logged and
                    // the loop goes on to check its conditions again.
                    Thread.sleep(CompanyData.getReHonkInterval() * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.v("rehonkR", "exit");
        }
    };
    /**************************************End*Rehonk**********************************************/

}

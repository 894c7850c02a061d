package k2m.koli;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import k2m.koli.dialog.AssignEmployeeForCheckInFragment;
import k2m.koli.dialog.AssignEmployeeFragment;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.KeyChainActionDialogFragment;
import k2m.koli.dialog.ReparkWarningDialogFragment;
import k2m.koli.dialog.ShiftStatusDialogFragment;
import k2m.koli.dialog.TransferTicketsFragment;
import k2m.koli.model.CashierTicket;
import k2m.koli.model.ModelArea;
import k2m.koli.nfc.NfcReaderWriterActivity;
import k2m.koli.printer.model.ReceiptsPrintingQueue;
import k2m.koli.task.AssignBaggageEmployee;
import k2m.koli.task.AssignEmployeeToCar;
import k2m.koli.task.CarReady;
import k2m.koli.task.CarRegistration;
import k2m.koli.task.CarReparkWarning;
import k2m.koli.task.DismissCarMessage;
import k2m.koli.task.GetEmployeeStatsFromCheckin;
import k2m.koli.task.Logout;
import k2m.koli.task.MarkCarAsWillComeback;
import k2m.koli.utils.PauseHandler;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

/**
 * Host screen for the ticket list and car details. It receives callbacks from its fragments,
 * background tasks and printers, and keeps cross-screen state in static fields. _instance is what
 * the delayed dialog messages are bound to.
 */
public class MainScreenActivity extends NfcReaderWriterActivity implements TicketsFragment.TicketsFragmentListener,
        TicketInfoFragment.TicketInfoListener, StatisticFragment.StatisticFragmentListener,
        AssignEmployeeToCar.AssignEmployeeToCarCallback, Printer.PrinterCallback,
        Printer.PrintCallback, MarkCarAsWillComeback.MarkCarAsWillComeBackCallback,
        AssignEmployeeForCheckInFragment.AssignEmployeeForCheckInListener, CarReady.CarReadyCallback,
        CarRegistration.CarRegistrationCallback, DismissCarMessage.DismissCarMessagesCallback,
        GetEmployeeStatsFromCheckin.GetEmployeeStatsFromCheckinCallback,
        KeyChainActionDialogFragment.OnKeyChainActionListener,
        AssignBaggageEmployee.AssignBaggageEmployeeCallback {

    private static final String TAG = MainScreenActivity.class.getSimpleName();

    public static CarData selectedCar = null;
    public TicketsFragment ticketsFragment;
    public TicketInfoFragment carInfoFragment;
    public static AssignEmployeeToCar assignEmployeeToCar;

    public static RunnerTicketPrintHandler _handler;
    public static MainScreenActivity _instance = null;
    private boolean printing = false;
    private Vibrator v;

    private static DialogFragment moreDialog;

    private CustomDialogFragment printerError;
    private CustomDialogFragment printingFailed;

    private Thread threadPrint;
    public static CashierTicket cashierTicket;
    static boolean showPrintFailed = false;

    private Handler handler = new Handler();

    public static PauseHandler pauseHandler = new PauseHandler();


    @Override
    public void onTransferTicket(ModelArea fromArea, String area, String car, String amount) {
        getSupportFragmentManager().beginTransaction().addToBackStack(null);


        CustomDialogFragment cdf;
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
        // Dialogs are shown through pauseHandler with a 100 ms delay instead of directly.
        // setActivity must come before sendMessageDelayed so the message has an activity to show
        // on.
        pauseHandler.setActivity(_instance);
        pauseHandler.sendMessageDelayed(pauseHandler.createShowDialogMessage(cdf), 100);
    }

    public void onTransferTezTicketCar(ModelArea area, String car, String vTicketNumber) {
        getSupportFragmentManager().beginTransaction().addToBackStack(null);

        // These static fields are set before the dialog is queued because the confirmation dialog
        // carries only its strings and callback, not the area or car.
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
        // Thread.start may be called only once per Thread. A second success callback with the same
        // threadPrint throws IllegalThreadStateException.
        if (threadPrint != null) {
            threadPrint.start();
        }
    }

    @Override
    public void onPrinterError(final String msg) {
        // Posted to the handler created with the activity, so the dialog is built on that thread
        // whichever thread reports the error.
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
            // The flag is cleared before the retry. If the HHW attempt also fails, the next call
            // takes the else branch instead of retrying forever.
            handler.tryingOnStar = false;
            AssignEmployeeFragment.onPrintRunnerTicket("HHW", handler);
        } else {
            Log.v("Print", " FAIL");
            try {
                // Employee assignment still runs after a print failure when the handler asked for
                // it. Otherwise only the progress dialog is hidden, 500 ms later. Exceptions are
                // ignored so the handler references below are always cleared.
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

            // Both handler references are dropped only on the final failure. The HHW retry reuses
            // the same handler.
            AssignEmployeeFragment.handler = null;
            _handler = null;
        }
    }
    @Override
    public void onPrintFailure(String message, String car, int requestType) {
        try {
            getSupportFragmentManager().beginTransaction().addToBackStack(null);
            Log.v("onPrintFailure", "show dialogPrint");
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
            // When the dialog cannot be shown, the failure is recorded in showPrintFailed instead
            // of being dropped.
            showPrintFailed = true;
            Log.v("Printer", "IllegalStateException");
        }
    }
    public void onRunnerPrintSuccess() {
        // A null cashier flag counts as no cashier. In that case, with a printer present and no
        // key-controlled area, the connection is closed after every print.
        boolean keyFobPrinterEnabled = CompanyData.getPrinter() != null && (CompanyData.getCashierAvailable() == null || !CompanyData.getCashierAvailable()) && !CompanyData.isAreaKeyControlled();
        if (keyFobPrinterEnabled) {
            CompanyData.getPrinter().closeConnection();
        }
        // AssignEmployeeFragment.handler takes precedence over _handler. Both are cleared at the
        // end whichever one was used.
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

                // The dialog is hidden both after 500 ms and immediately.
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
        boolean keyFobPrinterEnabled = CompanyData.getPrinter() != null && (CompanyData.getCashierAvailable() == null || !CompanyData.getCashierAvailable()) && !CompanyData.isAreaKeyControlled();
        if (keyFobPrinterEnabled) {
            CompanyData.getPrinter().closeConnection();
        }
        Utils.hideProgressDialog(MainScreenActivity.this, TAG + " onPrintSuccess", true);
        Utils.hideProgressDialog(MainScreenActivity.this);
        // A successful print while cashierTicket is set ends the session with a logout, then
        // clears the ticket.
        if (cashierTicket != null) {
            Logout(true);
            cashierTicket = null;
        }
    }
    @Override
    public void onReparkWarning(String carId, CarReparkWarning.CarReparkWarningCallback carRepackWarningCallback) {
        DialogFragment rd = new ReparkWarningDialogFragment(carId, carRepackWarningCallback);
        if (getSupportFragmentManager().findFragmentById(R.id.car_info_fragment) != null) {
            rd.show(getSupportFragmentManager(), "reparkWarningFramgent");

        } else {
            rd.show(getSupportFragmentManager(), "reparkWarningFramgent");
        }
    }



    public void onPrintCheckoutReceipt(final String carId, CarData carDataRoll) {
        final CarData car = carDataRoll == null ? CompanyData.getCarByIdAllCars(carId) : carDataRoll;
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter that is switched on, nothing is printed and no progress
        // dialog appears.
        if (mAdapter == null || mAdapter.getState() != BluetoothAdapter.STATE_ON) {
            return;
        }
        Utils.showProgressDialog(this, getString(R.string.printing),
                getString(R.string.printing_receipt_for_ticket) + " " + car.ticketNo);
        // With a cashier, printing waits for the asynchronous connection callback. Otherwise
        // connectPrinter is called and printing starts right away.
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
            CompanyData.getPrinter().printCheckoutReceiptTask(car, this, this, true);
        }
    }

    @Override
    public void onPrintReceipt(final String carId, CarData carDataRoll) {
        // The car is used only for the progress text. The receipt printed is the next entry in
        // ReceiptsPrintingQueue.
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
            CompanyData.getPrinter().printReceiptTask(MainScreenActivity.this, MainScreenActivity.this, true,
                    ReceiptsPrintingQueue.getInstance().getNext());
        }
    }

    @Override
    public void onPrintReceipt(final String car) {
        final CarData carData = CompanyData.getCarByIdAllCars(car);
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null || mAdapter.getState() != BluetoothAdapter.STATE_ON) {
            return;
        }
        // If carData is null, building the progress text throws here and is caught, and printing
        // still goes ahead.
        try {
            Utils.showProgressDialog(this,
                    getString(R.string.printing),
                    getString(R.string.printing_receipt_for_ticket) + " "
                            + carData.ticketNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This variant always uses connectPrinter, whatever the cashier setting.
        connectPrinter();
        CompanyData.getPrinter().printReceiptTask(MainScreenActivity.this, MainScreenActivity.this, true,
                ReceiptsPrintingQueue.getInstance().getNext());
    }
    @Override
    public void onMarkAsWillComeBack(CarData car) {
        stopHideSearch();
        getSupportFragmentManager().beginTransaction().addToBackStack(null);
        CustomDialogFragment willComeBackDialog = (CustomDialogFragment)
                getSupportFragmentManager().findFragmentByTag("dialogWillComeBack");
        // The tag lookup allows only one will-come-back dialog at a time. The static carId is set
        // only when a new dialog is opened.
        if (willComeBackDialog == null) {
            MarkCarAsWillComeback.carId = car.getId();
            // A ticket number of "-10" shows getVTicket() in the title instead.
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
        moreDialog = new ShiftStatusDialogFragment((TicketsFragment) fragment);
        // These static values are cleared each time, so data from an earlier opening is not
        // reused.
        ShiftStatusDialogFragment.lastShifts = null;
        ShiftStatusDialogFragment.shiftReport = null;
        // When the details pane is present the screen is shown as a dialog. Otherwise it replaces
        // the hidden list in the container, and popping the back stack undoes the hide.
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
            // A mark-as-ready dialog is already open, so only the active search is rerun.
            if (CompanyData.isSearch()) {
                executeSearch();
            }
        }
    }
    @Override
    public void onCarReadySuccess(String carId) {
        CarData car = CompanyData.getCarById(carId);
        if (car != null) {
            car.setReady(true);
        }
    }

    @Override
    public void onCarReadyTimeout(String carId) {
        // A timeout is handled like success: the car is marked ready locally.
        CarData car = CompanyData.getCarById(carId);
        if (car != null) {
            car.setReady(true);
        }
    }

    @Override
    public void onMarkCarAsWillComeBackSuccess(String carId) {
        if (carInfoFragment == null) {
            carInfoFragment = new TicketInfoFragment(TicketInfoFragment.getCarData());
            carInfoFragment = (TicketInfoFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.car_info_fragment);
        }

        try {
            CarData car = CompanyData.getCarById(carId);
            car.setvALDictCarStatusId("32");

            // Each mark increments wcbCount. Every mark past the daily limit adds one to the
            // overall exceed count. With a limit of 2, the third and fourth marks each add one.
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
        // The details pane is cleared only when the marked car is the one currently selected.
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
        return this.getApplicationContext();
    }
    public void updateView() {
        // These are separate transactions, each committed asynchronously. The new TicketsFragment
        // gets the intent extras as arguments.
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
        // Shown only when no fragment with this tag already exists.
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
        // After a registration timeout, a paper ticket is printed locally only when printer ticket
        // text is set, Bluetooth is enabled and the printer preference is non-zero. The list is
        // refreshed in every case.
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
        // A return code of -1 produces no dialog.
        if (returnCode != -1)
            createDialog(returnCode);
    }
}

package k2m.koli;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import androidx.fragment.app.FragmentManager;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import java.util.ArrayList;

import k2m.koli.dialog.AssignEmployeeForCheckInFragment;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.KeyChainActionDialogFragment;
import k2m.koli.dialog.NewArrivalDialogFragment;
import k2m.koli.dialog.PickDateAndTimeDialogFragment;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.nfc.NfcReaderWriterActivity;
import k2m.koli.task.AssignBaggageEmployee;
import k2m.koli.task.AssignEmployeeToCar;
import k2m.koli.task.CarReady;
import k2m.koli.task.CarRegistration;
import k2m.koli.task.DismissCarMessage;
import k2m.koli.task.GetEmployeeStatsFromCheckin;
import k2m.koli.task.MarkCarAsWillComeback;
import k2m.koli.task.MarkedCarAsPaidWithPayment;
import k2m.koli.utils.PauseHandler;
import k2m.koli.utils.PricingCalculations;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.TezTicketFormatter;
import k2m.koli.utils.Utils;

import pl.selvario.model.ModelNfcCar;
import pl.selvario.model.ModelPendingBags;

public class MainScreenActivity extends NfcReaderWriterActivity implements TicketsFragment.TicketsFragmentListener, TicketInfoFragment.TicketInfoListener,
        StatisticFragment.StatisticFragmentListener, AssignEmployeeToCar.AssignEmployeeToCarCallback,
        Printer.PrinterCallback, Printer.PrintCallback, MarkCarAsWillComeback.MarkCarAsWillComeBackCallback,
        AssignEmployeeForCheckInFragment.AssignEmployeeForCheckInListener, CarReady.CarReadyCallback,
        CarRegistration.CarRegistrationCallback, DismissCarMessage.DismissCarMessagesCallback, GetEmployeeStatsFromCheckin.GetEmployeeStatsFromCheckinCallback, KeyChainActionDialogFragment.OnKeyChainActionListener,
        AssignBaggageEmployee.AssignBaggageEmployeeCallback {

    private Vibrator v;
    private static final String TAG = MainScreenActivity.class.getSimpleName();
    public static CarData selectedCar = null;

    public static MainScreenActivity _instance = null;
    public static boolean smartphone = false;
    private String printingTicket = null;

    public static boolean closeProgressDialog = false;

    static boolean showPrintFailed = false;
    private static Intent validatePinForPaymentIntent;
    private String pin = null;

    public static PauseHandler pauseHandler = new PauseHandler();

    public StatisticFragment statisticFragment;
    public TicketInfoFragment carInfoFragment;
    public TicketsFragment ticketsFragment;
    public static NewArrivalDialogFragment newArrivalDialogFragment;
    public static boolean printReceipt;
    private ModelPayment payment;
    private CustomDialogFragment printingFailed;
    private ModelPendingBags chosenPendingBags = null;
    private static PowerManager.WakeLock mWakeLock;

    public void showArrivalDialogInEditMode(CarRegistration.CarRegistrationCallback callback, CarData selectedCar, boolean skipPhotoFragments) {
        if (smartphone && carInfoFragment != null)
            carInfoFragment.noCarSelected();

        FragmentManager fm = getSupportFragmentManager();
        newArrivalDialogFragment = (NewArrivalDialogFragment) getSupportFragmentManager().findFragmentByTag(NewArrivalDialogFragment.TAG);
        // The dialog already shown under this tag is reused, so a second call does not add a copy.
        if (newArrivalDialogFragment == null) {
            newArrivalDialogFragment = new NewArrivalDialogFragment(selectedCar, 1);
            // Without a detail pane, or on a smartphone, the drawer is hidden before the dialog
            // opens.
            if (fm.findFragmentById(R.id.car_info_fragment) == null || fm.findFragmentById(R.id.car_info_fragment) != null && smartphone) {
                ticketsFragment.hideDrawer();
                newArrivalDialogFragment.show(fm, NewArrivalDialogFragment.TAG);
            } else {
                try {
                    newArrivalDialogFragment.show(fm, NewArrivalDialogFragment.TAG);
                } catch (Exception e) {
                    // If showing the dialog throws, only an open search is closed.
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
            // Request code 79 comes back in onActivityResult, which then shows the arrival dialog.
            startActivityForResult(CustomerArrivalScreenActivity.getCustomerArrivalScreenIntent(this, arrivalId, arrivalCode), 79);
        } else if (newArrivalDialogFragment != null) {
            newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
        }
        // The search is closed in every branch, including when neither screen opens.
        closeSearch();
    }

    @Override
    public void onMarkAsPaid(String carId, final MarkedCarAsPaidWithPayment.MarkedCarAsPaidWithPaymentCallback callback, int checkout) {
        Log.v("PAIDAS", "MainScreenActivity carid " + carId);
        boolean needFinish = false;
        CarData carData = CompanyData.getCarById(carId);
        if (carData != null && carData.getPaymentList() != null) {
            for (ModelPaymentTransaction pay : carData.getPaymentList()) {
                if (pay.isPreAuthPayment()) {
                    needFinish = true;
                    break;
                }
            }
        }

        // A car with any pre-authorised payment goes through FinishPreAuthPaymentActivity first.
        // Its result (code 72) leads back into the same payment choice below.
        if (needFinish) {
            startActivityForResult(new FinishPreAuthPaymentActivity.FinishPreAuthPaymentIntent(this, carData), 72);
        } else {
            // With several active payments the user picks one. With exactly one it opens directly.
            // With none there is nothing to pay, so only the search is closed.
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
            if (requestCode == 47) {
                // The PIN is only stored here. onPostResume opens MarkAsPaidActivity with it once
                // this activity has resumed, then clears it.
                validatePinForPaymentIntent = data;
                pin = data.getStringExtra("INTENT_EXTRA_PIN_STRING");
            } else if (requestCode == 78) {
                PickDateAndTimeDialogFragment pickDateAndTime = new PickDateAndTimeDialogFragment();
                // The returned extras become the date and time picker's arguments.
                pickDateAndTime.setArguments(data.getExtras());
                handleDialog(pickDateAndTime, true);
            } else if (requestCode == 76) {
                String pin = data.getStringExtra("INTENT_EXTRA_PIN_STRING");
                // The PIN identifies the employee who takes over the car in the transfer popup.
                String empId = CompanyData.getEmployeeIdByPin(pin);
                String carId = data.getStringExtra("CAR_ID");
                onOpenTransferPopup(ticketsFragment, carId, empId);
            } else if (requestCode == 74) {
                String pin = data.getStringExtra("INTENT_EXTRA_PIN_STRING");
                onPageCar(null, carInfoFragment, pin);
            } else if (requestCode == 49) {
                if (carInfoFragment != null) {
                    // The 500 ms delay lets the returning activity finish before the smartphone
                    // detail pane closes.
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
                int reservationId = data.getIntExtra("KEY_EXTRA_REQUEST_TYPE", 0);
                // A car id means an existing car gets the employee. Without one, a new arrival is
                // started for that employee.
                if (!TextUtils.isEmpty(carId))
                    onAssignEmployeeToCarAlreadyAssigned(carId, empId, reservationId);
                else
                    onArrival(this, empId);

                if (CompanyData.isSearch()) {
                    closeSearch();
                }
            } else if (requestCode == 51 || requestCode == 50) {
                if (data != null) {
                    if (_instance.ticketsFragment != null)
                        _instance.ticketsFragment.carsGridView.invalidateViews();
                    // Only an explicit true in ASSIGN_RUNNER_KEY assigns a runner to the returned
                    // car.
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
                // A null result, or an openMAP extra that is true, continues to payment. A result
                // that lacks openMAP stops here. Checkout is always 0 on this path, and the car
                // comes from TicketInfoFragment.carData.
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
                    handleDialog(newArrivalDialogFragment, true);
                }
            } else if (requestCode == 87) {
                if (data != null) {
                    ModelPendingBags pendingBags = data.getParcelableExtra("KeyPendingBags$PendingBagsActivity");
                    // Cleared first so that an earlier choice is never reused. When shared mode
                    // needs a PIN, the choice is kept until code 88 returns.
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
                    // chosenPendingBags was set under code 87 before the PIN screen was started.
                    onPendingBagsChosen(chosenPendingBags, data.getStringExtra("INTENT_EXTRA_PIN_STRING"));
                }
            } else if (requestCode == 93) {
                if (data != null) {
                    checkInTenant((ModelNfcCar) data.getParcelableExtra("KEY_INTENT_NFC_CAR"));
                }
            } else if (requestCode == 96) {
                // parseActivityResult only parses results carrying its own request code, so
                // IntentIntegrator.REQUEST_CODE is passed in place of 96; the scanned text then
                // goes to the arrival dialog found by its tag.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data);
                if (scanResult != null) {
                    newArrivalDialogFragment = (NewArrivalDialogFragment) getSupportFragmentManager().findFragmentByTag(NewArrivalDialogFragment.TAG);
                    if (newArrivalDialogFragment != null) {
                        newArrivalDialogFragment.setDoormanTicket(scanResult.getContents());
                    }
                }
            } else if (requestCode == 97) {
                // Same parsing as code 96. The alpha code extracted from the scan starts the
                // ticket flow, and only while the arrival dialog is present.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data);
                if (scanResult != null) {
                    newArrivalDialogFragment = (NewArrivalDialogFragment) getSupportFragmentManager().findFragmentByTag(NewArrivalDialogFragment.TAG);
                    if (newArrivalDialogFragment != null) {
                        TezTicketFormatter tezTicketFormatter = new TezTicketFormatter();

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
        // In shared mode with more than one active employee, no cashier, and a payment that
        // requires an employee, a PIN is asked for first. The payment screen then opens from
        // onPostResume rather than here.
        if (CompanyData.getIsSharedMode() && employeeArrayList.size() > 1 && !CompanyData.getCashierAvailable() && payment.getRequireEmployee() > 0) {
            Intent intent = new Intent(this, ValidatePINActivity.class);
            intent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
            intent.putExtra("INTENT_EXTRA_CHECKOUT", checkout);
            startActivityForResult(intent, 47);
        } else {
            // With exactly one active employee, that employee and their PIN are used without
            // asking.
            if (employeeArrayList.size() == 1) {
                currentUser = employeeArrayList.get(0);
                currentUserPin = currentUser.pin;
            }
            // The showing flag prevents a second MarkAsPaidActivity from stacking on one already
            // open. In that case only the search is refreshed.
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
        // Any status other than 100 or 101 starts a connection behind a progress dialog. Status
        // 101 closes the connection, and status 100 leaves it alone.
        if (CompanyData.getPrinter() != null && CompanyData.getPrinter().status != 101 && CompanyData.getPrinter().status != 100) {
            Utils.showProgressDialog(this, getString(R.string.printer), getString(R.string.connecting));
            // With a cashier available, or a key-controlled area, any printer may be used;
            // otherwise only the configured one.
            if (CompanyData.getCashierAvailable() != null && CompanyData.getCashierAvailable() || CompanyData.isAreaKeyControlled())
                connectToAnyPrinter(this, null);
            else
                connectPrinter();
        } else if (CompanyData.getPrinter() != null && CompanyData.getPrinter().status != 100 && CompanyData.getPrinter() != null) {
            CompanyData.getPrinter().closeConnection();
        }
    }

    public boolean connectPrinter() {
        // Only status 102 or 103 starts a connection. The return value tells whether one was
        // started.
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
        if (pauseHandler != null)
            pauseHandler.pause();

        checkAndStopDetecting();

        if (mWakeLock != null) {
            // The new lock is timed at 1000 ms and lets itself go, so the screen stays on for
            // about a second after the long-lived lock is released below.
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
        // This continues the PIN check that openPaymentDialog started with request code 47.
        // Clearing pin and payment afterwards makes the screen open once per validated PIN.
        // Payment and selectedCar must still be set at this point.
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
            // A print job can outlive the activity that started it, so its callbacks are pointed
            // at this instance to deliver the result here.
            if (CompanyData.getPrinter().printingTicket()) {
                CompanyData.getPrinter().updateCallback(this);
                Log.v("onActivityResult", "printingTicket");
            }

            if (showPrintFailed && printingFailed != null) {
                // The flag is reset before reprinting so the failed ticket is retried once per
                // resume.
                showPrintFailed = false;
                onPrintTicket(CompanyData.getPrinter().carData, CompanyData.getPrinter().getTicketNo(), true);
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        try {
            if (carInfoFragment == null) {
                this.carInfoFragment = new TicketInfoFragment(TicketInfoFragment.getCarData());
                carInfoFragment = (TicketInfoFragment) getSupportFragmentManager().findFragmentById(R.id.car_info_fragment);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (getSupportFragmentManager() != null) {
            // A restored KeyChainActionDialogFragment still holds the listener it had before, so
            // it is handed this activity again.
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

        checkAndStartDetecting();

        // The flag lets work finished while paused close the progress dialog on return.
        if (closeProgressDialog)
            Utils.hideProgressDialog(this, TAG + " onResume", true);
        super.onResume();
    }

    public void onArrivalSuccess(final CarData carData, final String ticketNo, final boolean showProgress) {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A ticket is printed only when Bluetooth is on and the stored printer setting is
        // non-zero.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && SharedPreferencesUtils.readPrinterEnabled(this) != 0) {
            onPrintTicket(carData, ticketNo, showProgress);
        }
    }

    public StatisticFragment getStatisticFragment() {
        // Without its own statistics fragment, the one held by ticketsFragment is used;
        // ticketsFragment must then be non-null.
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

}

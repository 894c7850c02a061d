package k2m.koli;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import java.util.ArrayList;
import java.util.List;

import k2m.koli.dialog.AssignEmployeeForCheckInFragment;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.KeyChainActionDialogFragment;
import k2m.koli.dialog.NewArrivalDialogFragment;
import k2m.koli.model.ModelCarMessage;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelOfflineRequest;
import k2m.koli.model.ModelSaveCarFields;
import k2m.koli.model.ModelTEZTicketInventory;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.model.enums.KeyTagTapAction;
import k2m.koli.nfc.NfcReaderWriterActivity;
import k2m.koli.task.AssignBaggageEmployee;
import k2m.koli.task.AssignEmployeeToCar;
import k2m.koli.task.CarReady;
import k2m.koli.task.CarRegistration;
import k2m.koli.task.DismissCarMessage;
import k2m.koli.task.GetEmployeeStatsFromCheckin;
import k2m.koli.task.MarkCarAsWillComeback;
import k2m.koli.utils.Config;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.PauseHandler;
import k2m.koli.utils.SearchType;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.TezTicketFormatter;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

import org.apache.commons.lang3.math.NumberUtils;

import pl.selvario.model.ModelNfcCar;

/**
 * Main screen that routes NFC tag scans to ticket, TEZ card, queue and arrival flows, and receives
 * callbacks from the printer, dialogs and background tasks listed here.
 */
public class MainScreenActivity extends NfcReaderWriterActivity
        implements TicketsFragment.TicketsFragmentListener, TicketInfoFragment.TicketInfoListener,
                   StatisticFragment.StatisticFragmentListener,
                   AssignEmployeeToCar.AssignEmployeeToCarCallback, Printer.PrinterCallback,
                   Printer.PrintCallback, MarkCarAsWillComeback.MarkCarAsWillComeBackCallback,
                   AssignEmployeeForCheckInFragment.AssignEmployeeForCheckInListener,
                   CarReady.CarReadyCallback, CarRegistration.CarRegistrationCallback,
                   DismissCarMessage.DismissCarMessagesCallback,
                   GetEmployeeStatsFromCheckin.GetEmployeeStatsFromCheckinCallback,
                   KeyChainActionDialogFragment.OnKeyChainActionListener,
                   AssignBaggageEmployee.AssignBaggageEmployeeCallback {
    private static final String TAG = MainScreenActivity.class.getSimpleName();
    /**
     * Static, so it is shared across instances. A non-null value means scans fill this arrival
     * dialog instead of opening a new one.
     */
    public static NewArrivalDialogFragment newArrivalDialogFragment;
    public static CarData selectedCar = null;
    public TicketsFragment ticketsFragment;
    public TicketInfoFragment carInfoFragment;
    public static RunnerTicketPrintHandler _handler;
    public static MainScreenActivity _instance = null;
    private Vibrator v;
    public static boolean smartphone = false;
    public static PauseHandler pauseHandler = new PauseHandler();

    /**
     * A tenant scan reuses an open arrival dialog only when its type is 0. If a dialog of another
     * type is open, the scan does nothing.
     */
    private void checkInTenant(ModelNfcCar car) {
        if (car != null) {
            newArrivalDialogFragment = (NewArrivalDialogFragment) getSupportFragmentManager()
                    .findFragmentByTag(NewArrivalDialogFragment.TAG);
            if (newArrivalDialogFragment != null && newArrivalDialogFragment.type == 0) {
                closeSearch();
                newArrivalDialogFragment.openNfcDialog(car.getNfcTag(), car);
                // MODE is set only after the dialog has taken the tag and car.
                NewArrivalDialogFragment.MODE = 3;
            } else if (newArrivalDialogFragment == null) {
                newArrivalDialogFragment = new NewArrivalDialogFragment(car);
                try {
                    closeSearch();
                    if (!smartphone) {
                        newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
                    } else {
                        // On smartphones the car details are cleared and the drawer hidden before
                        // the dialog shows. This assumes ticketsFragment is set whenever
                        // carInfoFragment is.
                        if (smartphone && carInfoFragment != null) {
                            carInfoFragment.noCarSelected();
                            ticketsFragment.hideDrawer();
                        }
                        newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
                    }
                } catch (Exception e) {
                    // A failed show is only printed, and newArrivalDialogFragment stays assigned.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Routes a scanned tag. Non-numeric values go to the TEZ card flow. Numeric values open a
     * known car, queue an unknown ticket in a PGA area, or start an arrival.
     */
    private void PGATezTicketFlow(String tag) {
        Log.v("FOUND CAR", "PGATezTicketFlow " + tag);
        String ticketNo = new TezTicketFormatter().processTag(tag);
        // Non numeric tags are TEZ cards
        if (!NumberUtils.isNumber(ticketNo)) {
            Log.v("FOUND CAR", "TEZTICKETFlow " + tag);
            tezCardDetected(ticketNo);
            return;
        }
        // The bellman block applies only to numeric tickets, because TEZ cards have already
        // returned above.
        if (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
            showNotForBellmanPopup();
            return;
        }
        Log.v("FOUND CAR", "PGAFlow " + tag);
        // Only one leading zero is dropped. For example, "0042" becomes "042" and "7" stays "7".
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
            // A car in ticketState 0 is opened as a pressed ticket. Otherwise the role's key tag
            // actions run, but only once per car: sendKeyTagTapped sets the done flag.
            if (selectedCar.ticketState == 0) {
                onTicketPressed(selectedCar, false);
            } else if (!car.isKeyTagActionDone()) {
                processNFCTagConfig(car);
            }
            // The info pane is looked up by id first. Layouts without that pane get a new fragment
            // stacked over the list, and back returns to the list.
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
            // The guid is the server time in milliseconds when the tag was read.
            queuedCar.setGuid(DateUtils.getCurrentServerTimeMillis());
            queuedCar.setLocationGuid(CompanyData.getlocGUID());
            queuedCar.setAreaId(CompanyData.getAreaId());
            queuedCar.setUser_pin(CompanyData.getPin());
            queuedCar.setTicketNo(ticketNo);
            queuedCar.setvALDictCarStatusId("64");
            // The ticket state is updated only after the status id has been set.
            queuedCar.updateTicketState();
            queuedCar.setOfflineCarData();
            // The car is added to both in-memory lists and saved as an ADD_TO_QUEUE request. The
            // 500 ms vibration is the only feedback on this path.
            CompanyData.getInstance().queuedCars.add(queuedCar);
            CompanyData.getInstance().carsRequestedArray.add(queuedCar);
            DatabaseHelper.getInstance(_instance).saveQueueCarData(queuedCar, ModelOfflineRequest.RequestType.ADD_TO_QUEUE);
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(500L);
        } else {
            CarData carByTicket = CompanyData.getCarByTicket(ticketNo);
            // An open arrival dialog takes the ticket and runs its own repark check instead of
            // opening a new screen.
            if (newArrivalDialogFragment != null) {
                closeSearch();
                newArrivalDialogFragment.fillNfcTicket(ticketNo);
                newArrivalDialogFragment.reparkCheck(ticketNo);
            } else {
                // Repark only when an existing car has status id "32". A repark opens the arrival
                // dialog, and anything else opens the arrival or customer arrival screen.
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

    /**
     * Handles a TEZ card. An open arrival dialog is filled in, or edited when its startType is 1.
     * Otherwise the card is matched against cars, lost cards and the inventory.
     */
    private void tezCardDetected(String tezCode) {
        Log.v("FOUND CAR", "arrival: " + newArrivalDialogFragment + "; mode " + NewArrivalDialogFragment.MODE);
        if (newArrivalDialogFragment != null) {
            closeSearch();
            if (newArrivalDialogFragment.startType != 1) {
                newArrivalDialogFragment.fillTezCard(tezCode);
            } else {
                newArrivalDialogFragment.startEditingTezCode(tezCode);
            }
            // MODE is set to 2 whenever an open dialog takes the card.
            NewArrivalDialogFragment.MODE = 2;
        } else if (newArrivalDialogFragment == null) {
            CarData car = CompanyData.getCarByTezCard(tezCode);
            if (carInfoFragment != null) {
                carInfoFragment.closeIfSmartphone();
            }
            Log.v("FOUND CAR", "car: " + car);
            // A matched car with status id "32" is not opened here. If its card is not lost, it
            // reaches the last branch and opens an arrival dialog in type 2.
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
                carInfoFragment.openCarData(car);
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
                // An inventory record with a carId above 0 means the card belongs to a car to
                // transfer. A null or 0 carId starts a new arrival.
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

    /**
     * Key-in is sent only when lost keys is enabled and the car's calculation returns true.
     */
    public static void checkAndNotifyKeyIn(CarData data) {
        if (CompanyData.isLostKeys()) {
            if (data.notifyAboutKeyInCalculate(false))
                sendKeyIn(data);
        }
    }

    /**
     * The car id must be a numeric string, or Long.parseLong throws before anything is saved. The
     * KEY_IN request is stored before the in-memory car is marked keys-in.
     */
    public static void sendKeyIn(CarData car) {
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

    /**
     * With body false, no dialog is shown, but the violation email request is always queued.
     */
    public void notifyTezCardFraud(String tezCode, boolean body) {
        if (body) {
            int lines = 5;
            CustomDialogFragment dialogFragment =
                    new CustomDialogFragment(lines, getString(R.string.tezticket_inventory_ticket_violation_header),
                                             String.format(getString(R.string.tezticket_inventory_ticket_violation_message), tezCode));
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

    /**
     * Detection starts only when none of these activities is active, so an open one keeps control
     * of NFC.
     */
    private void checkAndStartDetecting() {
        if (nfcAdapter != null) {
            if (!(NfcKeyboard.active || VipActivity.active || NfcServer.active || TenantDetailsActivity.Companion.getActive() ||
                  TenantActivity.active || ProgramKeychainActivity.active || ProgramKeyTagActivity.active ||
                  TEZTicketInventoryActivity.active || CarInventoryActivity.active || CustomerArrivalScreenActivity.active ||
                  BaggageActivity.active || BagInventoryActivity.Companion.getActive())) {
                startDetecting();
            }
        }
    }

    /**
     * Uses the same activity list as checkAndStartDetecting, so both always make the same
     * decision.
     */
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
        // Cashiers and role id 4 use the action list under their own id. Every other role uses the
        // list under key 0. A missing list means no action.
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

        // A spot or driver prompt takes precedence. The key tag tapped request is sent only when
        // key-in is the only action, although key-in was already checked above in either case.
        if (actionToTakeIsPromptForDriver || actionToTakeIsPromptForSpot) {
            Config.fromTezCardScan = true;
            CompanyData.setSearchString("");
            CompanyData.setSearchType(SearchType.PHONE_TICKET);
            CompanyData.setSearchService((byte) 0);
            CompanyData.setSearchOnlyPaid(false);
            closeSearch();
            // The car is passed through a static field before the activity starts.
            UpdateCarSpotAndDriverActivity.carData = car;
            startActivity(new UpdateCarSpotAndDriverActivity.UpdateCarSpotAndDriverIntent(this, actionToTakeIsPromptForDriver,
                                                                                          actionToTakeIsPromptForSpot));
        } else if (actionToTakeIsKeyIn) {
            sendKeyTagTapped(car);
        }
    }

    /**
     * Marks the car done first, so a later scan of the same car skips the tag actions.
     */
    private void sendKeyTagTapped(CarData car) {
        car.setKeyTagActionDone(true);
        ModelSaveCarFields saveCarFields = new ModelSaveCarFields(car.getId());
        saveCarFields.addField("keyTagTapped", "1");
        DatabaseHelper.getInstance(this).saveModelSaveCarFields(saveCarFields);
        // The fields row must be saved before this line, because its database id becomes the
        // offline request id that links the two.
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
        // Prints only when the stored printer setting is 1 and ticket text exists. The progress
        // dialog is already shown at this point.
        if (SharedPreferencesUtils.readPrinterEnabled(this) == 1 && CompanyData.getPrinterTicketText() != null) {
            // The copy gives the print a snapshot of the car as it is now.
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
        // Bluetooth must be on. Otherwise the print is only logged.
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

    /**
     * Returns true only when a connection attempt starts, for status 102 or 103. Status 101 calls
     * onPrinterConnected right away and returns false. Any other status returns false without
     * calling the callback.
     */
    public boolean connectToAnyPrinter(Activity activity, Printer.PrinterConnectionCallback callback) {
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
        // Config.IsDimActive mirrors whether this window has focus.
        Config.IsDimActive = hasFocus;
        Log.v("IsDimActive", "is active? " + Config.IsDimActive);
    }

    /**
     * Dialog show and hide always go through pauseHandler with a 100 ms delay, bound to the static
     * instance rather than to this.
     */
    public void handleDialog(DialogFragment dialog, boolean show) {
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

}

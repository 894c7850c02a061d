package k2m.koli;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import k2m.koli.dialog.AssignEmployeeForCheckInFragment;
import k2m.koli.dialog.AssignEmployeeFragment;
import k2m.koli.dialog.ClockFragment;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.KeyChainActionDialogFragment;
import k2m.koli.dialog.MoreFragment;
import k2m.koli.dialog.NewArrivalDialogFragment;
import k2m.koli.dialog.OnDutyFragment;
import k2m.koli.dialog.PageCarFragment;
import k2m.koli.dialog.TransferTicketsFragment;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelError;
import k2m.koli.nfc.NfcReaderWriterActivity;
import k2m.koli.task.AssignBaggageEmployee;
import k2m.koli.task.AssignEmployeeToCar;
import k2m.koli.task.CarReady;
import k2m.koli.task.CarRegistration;
import k2m.koli.task.DismissCarMessage;
import k2m.koli.task.GetEmployeeStatsFromCheckin;
import k2m.koli.task.MarkCarAsWillComeback;
import k2m.koli.task.SendSMS;
import k2m.koli.utils.PauseHandler;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.Utils;
import pl.selvario.model.ModelPendingBags;

/**
 * Central activity for the ticket screens. It receives the callbacks of the tasks and dialogs it
 * implements. Much of its state is static and reached through _instance, so that state belongs to
 * the current activity object rather than to any one instance.
 */
public class MainScreenActivity extends NfcReaderWriterActivity
    implements
    TicketsFragment.TicketsFragmentListener,
    TicketInfoFragment.TicketInfoListener,
    StatisticFragment.StatisticFragmentListener,
    AssignEmployeeToCar.AssignEmployeeToCarCallback,
    Printer.PrinterCallback,
    Printer.PrintCallback,
    MarkCarAsWillComeback.MarkCarAsWillComeBackCallback,
    AssignEmployeeForCheckInFragment.AssignEmployeeForCheckInListener,
    CarReady.CarReadyCallback,
    CarRegistration.CarRegistrationCallback,
    DismissCarMessage.DismissCarMessagesCallback,
    GetEmployeeStatsFromCheckin.GetEmployeeStatsFromCheckinCallback,
    KeyChainActionDialogFragment.OnKeyChainActionListener,
    AssignBaggageEmployee.AssignBaggageEmployeeCallback {

  private static final String TAG = MainScreenActivity.class.getSimpleName();



  private static DialogFragment moreDialog;




  public static CarData selectedCar = null;

  /**
   * Fragment listing tickets
   */
  public TicketsFragment ticketsFragment;

  /**
   * Fragment displaying ticket data
   */
  public TicketInfoFragment carInfoFragment;


  public static AssignEmployeeToCar assignEmployeeToCar;
  public static AssignBaggageEmployee assignBaggageEmployee;

  /**
   * Indicator whether receipt should be printed
   */
  public static boolean printReceipt;






  public static NewArrivalDialogFragment newArrivalDialogFragment;
  public static MainScreenActivity _instance = null;
  public static boolean smartphone = false;
  public static PauseHandler pauseHandler = new PauseHandler();


















  /**
   * Opens the page car popup
   */
  @Override
  public void onPageCar(String id, SendSMS.SendSMSCallback callback, String content) {
    // moreDialog is static and overwritten by every popup, so it only refers to the latest one
    // opened.
    moreDialog = new PageCarFragment(callback, id, content);
    // A car_info_fragment means the two-pane layout, where the popup is shown as a dialog.
    // Otherwise it replaces the hidden ticket list in fragment_container, and Back brings the list
    // back.
    if (getSupportFragmentManager().findFragmentById(R.id.car_info_fragment) != null) {
      try {
        handleDialog(moreDialog, true);
      } catch (Exception e) {
        // If showing the dialog fails, the search is run again when search mode is on. Nothing
        // else is done.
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
    // The PIN must match an employee, because employee.id is read without a null check and outside
    // the try.
    ModelEmployee employee = CompanyData.getEmployeeByPin(employeePin);

    // A car with the client's phone number prefills the arrival dialog. Without one, the dialog is
    // built from the pending bags alone.
    CarData clientCar = CompanyData.getCarByPhoneNo(chosenPendingBags.getClientPhoneNumber());
    if (clientCar != null) {
      newArrivalDialogFragment = new NewArrivalDialogFragment(clientCar, chosenPendingBags, employee.id);

    } else {
      newArrivalDialogFragment = new NewArrivalDialogFragment(chosenPendingBags, employee.id);
    }

    try {

      closeSearch();

      // On a smartphone, the car selection is cleared and the drawer hidden before the dialog
      // opens. Any failure while showing is logged and not rethrown.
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

    // The static reference is refreshed by tag from the fragment manager. Only a visible instance
    // is dismissed, and if none is found the field ends up null.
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
    Utils.hideProgressDialog(this, TAG + " onAssignEmployeeToCarAlreadyAssigned", true);
    try {
  
      // Utils.assignDialog is hidden 500 ms later through pauseHandler, which is bound to the
      // current instance first. Failures are ignored.
      _instance.pauseHandler.setActivity(_instance);
      _instance.pauseHandler.sendMessageDelayed(_instance.pauseHandler.createHideDialogMessage(Utils.assignDialog), 500);
    } catch (Exception e) {
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Stays empty when the car, its employee id or the name lookup fails, so the message then
    // carries no name. Otherwise it reads " to " plus the name.
    String assignedEmployee = "";
    try {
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
        // Confirming repeats the assignment with the flag true. The unassigned path below passes
        // false.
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
    // Meaning of mode: 0 assigns the car only, 2 assigns baggage only, any other value does both.
    // For example, mode 1 runs both tasks.
    Utils.hideProgressDialog(this, TAG + " onAssignEmployeeToCarAlreadyAssigned", true);
    CustomDialogFragment newFragment;
    // In shared mode there is no already-assigned check: the assignment always runs with the flag
    // true.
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

      // An employee id of "-1" means no driver. In that case the car is assigned without a prompt
      // and the method returns. If the car lookup threw, carData is null and the name comparison
      // below decides.
      if (carData != null && carData.assignedVALEmployeeId.equals("-1")) {
        if (mode != 2) {
          assignEmployeeToCar = new AssignEmployeeToCar(id, assignedTo, false,
                  this, SharedPreferencesUtils.readDeviceId(this));

          // With a printer enabled, ticket text set, and a key-controlled or PGA area, the task is
          // only stored in assignEmployeeToCar and not executed here.
          if (SharedPreferencesUtils.readPrinterEnabled(this) != 0 && CompanyData.getPrinterTicketText() != null &&
              (CompanyData.isAreaKeyControlled() || CompanyData.getAreaById(CompanyData.getAreaId()).isPGA())) {
            printReceipt = false;
          } else {
            assignEmployeeToCar.execute();
          }
        }
        if (mode != 0) {
          try {
            // The baggage task needs a numeric employee id. A non-numeric one is logged and the
            // baggage step is skipped.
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
            // The tag must match the one used to show the dialog. commitAllowingStateLoss lets the
            // removal run even after the state was saved.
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
        // Retaining the instance keeps the dialog and its callback across configuration changes.
        newFragment.setRetainInstance(true);
        newFragment.show(getSupportFragmentManager(), "alreadyassigned");
        // Cleared so that the later assignment callback does not print a receipt.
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
    // The receipt prints at most once per request because the flag is reset right after.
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
    // The payment prompt needs the option on, an amount left above 0, a status id other than "1",
    // and the car info pane present.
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

    // selectedCar is reloaded from all cars when none is selected or a different car was assigned.
    if (selectedCar == null) {
      selectedCar = CompanyData.getCarByIdAllCars(carsServerId);
    } else if (!selectedCar.getId().equals(carsServerId)) {
      selectedCar = CompanyData.getCarByIdAllCars(carsServerId);
    }

    if (selectedCar != null) {
      selectedCar.assignedVALEmployeeId = assignedToName;
      // A destination area of -1 means none. A car bound for another area is removed from the
      // local car and requested lists and deselected, so openCarData then receives null.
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
    // carInfoFragment can be null in the single-pane layout, so the NullPointerException is
    // caught.
    try {
      carInfoFragment.openCarData(selectedCar);
    } catch (NullPointerException npe) {
      npe.printStackTrace();
    }

    // Redraws the grid so that the tiles show the new assignment.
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
    // On failure, the receipt is still printed when the flag was set.
    if (printReceipt) {
      onPrintReceipt(carsServerId);
      printReceipt = false;
    }
    try {
      
      _instance.pauseHandler.setActivity(_instance);
      _instance.pauseHandler.sendMessageDelayed(_instance.pauseHandler.createHideDialogMessage(Utils.assignDialog), 500);
    } catch (Exception e) {
    }
    // The error dialog is posted at 250 ms, before the 500 ms hide of Utils.assignDialog. If
    // posting throws, the error dialog is shown directly instead.
    try {
      
      _instance.pauseHandler.setActivity(_instance);
      _instance.pauseHandler.sendMessageDelayed(_instance.pauseHandler.createShowDialogMessage(
          new CustomDialogFragment(1, errorCode.intValue())), 250);
    } catch (Exception e) {
      onCreateDialog(errorCode);
    }
  }

  @Override
  public void onAssignedCarRequest(String carId, boolean remoteView, boolean onlyNewTickets) {
    Log.v("blue ticket", "starting activity");
    startActivityForResult(new AssignEmployeeFragment.AssignEmployeeFragmentIntent(this, carId, remoteView),
            49);

  }

  @Override
  protected Dialog onCreateDialog(int errorCode) {
    String errorText = ModelError.getTextByCode(getApplicationContext(), errorCode);
    // An unknown error code gives empty text, which is replaced by the generic problem message.
    if (errorText.length() == 0) {
      errorText = getString(R.string.problem_occurred);
    }
    Log.v("OnCreateDialog", errorText);

    // The dialog is shown as a fragment. Showing after the state was saved throws
    // IllegalStateException, which is only logged. The Dialog returned comes from super.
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
    final MoreFragment moreFragment = (MoreFragment) getSupportFragmentManager().
        findFragmentByTag("more");

    // Nothing happens while a fragment tagged "more" exists. In the two-pane layout it is shown
    // through pauseHandler after 100 ms.
    if (moreFragment == null) {
      final MoreFragment newFragment = new MoreFragment(
        listener
      );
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
    moreDialog = new TransferTicketsFragment(parentFragment, aDriverId, aDriverName);

    // Same layout rule as the other popups: delayed dialog in two panes, otherwise it replaces the
    // ticket list with a back stack entry.
    if (getSupportFragmentManager().findFragmentById(R.id.car_info_fragment) != null) {
      _instance.pauseHandler.setActivity(_instance);
      _instance.pauseHandler.sendMessageDelayed(_instance.pauseHandler.createShowDialogMessage(moreDialog), 100);
    } else {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.hide(ticketsFragment);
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
    moreDialog = new ClockFragment(fragment);

    if (getSupportFragmentManager().findFragmentById(R.id.car_info_fragment) != null) {

      
      _instance.pauseHandler.setActivity(_instance);
      _instance.pauseHandler.sendMessageDelayed(_instance.pauseHandler.createShowDialogMessage(moreDialog), 100);
    } else {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.hide(ticketsFragment);
      // Lookups by tag must use this exact spelling.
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

}

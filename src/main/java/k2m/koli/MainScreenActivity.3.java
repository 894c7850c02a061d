package k2m.koli;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import androidx.fragment.app.FragmentTransaction;
import com.selvario.Logger;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import k2m.koli.dialog.AssignEmployeeForCheckInFragment;
import k2m.koli.dialog.CheckoutDamageDialogFragment;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.DimDialogFragment;
import k2m.koli.dialog.KeyChainActionDialogFragment;
import k2m.koli.dialog.NewArrivalDialogFragment;
import k2m.koli.model.ModelEmployeeLogin;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.nfc.NfcReaderWriterActivity;
import k2m.koli.service.OfflinePhotoQueueSchedulingManager;
import k2m.koli.task.AssignBaggageEmployee;
import k2m.koli.task.AssignEmployeeToCar;
import k2m.koli.task.CarReady;
import k2m.koli.task.CarRegistration;
import k2m.koli.task.CarReturn;
import k2m.koli.task.DismissCarMessage;
import k2m.koli.task.GetEmployeeStatsFromCheckin;
import k2m.koli.task.Logout;
import k2m.koli.task.MarkCarAsWillComeback;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.UserInteraction;
import k2m.koli.utils.Utils;
import k2m.koli.utils.cardswiper.CardSwiper;
import pl.selvario.model.ModelPendingBags;

public class MainScreenActivity extends NfcReaderWriterActivity
		implements TicketsFragment.TicketsFragmentListener, TicketInfoFragment.TicketInfoListener,
		StatisticFragment.StatisticFragmentListener,
		AssignEmployeeToCar.AssignEmployeeToCarCallback,
		Printer.PrinterCallback, Printer.PrintCallback, MarkCarAsWillComeback.MarkCarAsWillComeBackCallback,
		AssignEmployeeForCheckInFragment.AssignEmployeeForCheckInListener, CarReady.CarReadyCallback,
		CarRegistration.CarRegistrationCallback, DismissCarMessage.DismissCarMessagesCallback,
		GetEmployeeStatsFromCheckin.GetEmployeeStatsFromCheckinCallback,
		KeyChainActionDialogFragment.OnKeyChainActionListener, AssignBaggageEmployee.AssignBaggageEmployeeCallback {

	private final static String TAG = MainScreenActivity.class.getSimpleName();
	public static CarData selectedCar = null;
	public static MainScreenActivity _instance = null;
	private Vibrator v;
	private boolean exit = false;
	private boolean printing = false;
	private String printingTicket = null;
	private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> schedule;
	private boolean runRunnableHideSearchOnResume = false;
	private SearchFragment searchFragment;
	private long runnableHideSearchStarted,
			runnableHideSearchTimeRun;
	private BroadcastReceiver mReceiverBluetooth;
	private ModelPayment payment;
	private ModelPendingBags chosenPendingBags = null;
	public static Thread rehonk;
	public TicketsFragment ticketsFragment;
	public StatisticFragment statisticFragment;
	public static boolean smartphone = false;
	public TicketInfoFragment carInfoFragment;
	public static NewArrivalDialogFragment newArrivalDialogFragment;
	public static DimDialogFragment dimDialog;
	CustomDialogFragment logoutDialog;

	/**
	 * The exit flag is cleared before the interrupt, so a live thread receives a different signal
	 * from the one Logout sends, where exit is set to true first.
	 */
	public void startHonk() {
		Log.v("startHonk", "rehonkR start");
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

	/**
	 * Starts a thread only if honking, rehonk and at least one of lost keys, bellman module or
	 * pending bags is enabled, and a request is pending. Unlike startHonk, it never interrupts a
	 * running thread.
	 */
	public void startHonkIfNotRunning() {
		if (CompanyData.isHonk()) {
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
	 * Same as startHonkIfNotRunning, but without the lost keys, bellman or pending bags condition.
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

			// An empty list returns before wakeUp. Only Resources.NotFoundException is caught
			// here; other exceptions propagate.
			if (carsNeedToRequest.size() < 1) {
				Log.v(TAG, "Need2Request array requested empty");
				return;
			}
			for (CarData car : carsNeedToRequest) {
				// startHonk runs once for every matching car, so a list of several unassigned cars
				// interrupts the honk thread several times.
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
		outState.putBoolean("rotation", true);
		outState.putBoolean("printing", this.printing);
		outState.putString("printingTicket", this.printingTicket);
		outState.putBoolean("search", (searchFragment != null && searchFragment.isOpen()));
		// Only the car id is saved. On restore the car is looked up again, and if it is gone the
		// static selectedCar keeps its current value.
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
		// Missing keys restore as false and 0.
		runRunnableHideSearchOnResume = savedInstanceState.getBoolean("KEY_SIS_RUN_HIDE_SEARCH", false);
		runnableHideSearchStarted = savedInstanceState.getLong("KEY_SIS_RUN_HIDE_SEARCH_TIME_STARTED");
		runnableHideSearchTimeRun = savedInstanceState.getLong("KEY_SIS_RUN_HIDE_SEARCH_TIME_RUN");
		payment = (ModelPayment) savedInstanceState.getParcelable("KEY_SIS_MODEL_PAYMENT");
		chosenPendingBags = (ModelPendingBags) savedInstanceState.getParcelable("KEY_SIS_MODEL_PENDING_BAGS");
	}

	@Override
	public void onTicketSelected(final CarData carData) {
		carInfoFragment = new TicketInfoFragment(carData);
		// When the layout holds R.id.car_info_fragment, the details are updated in place.
		// Otherwise a new fragment covers the hidden ticket list and is put on the back stack, so
		// Back shows the list again.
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
			// A ticket in state 0, or in state 2 with no baggage employee (id <= 0), triggers an
			// assignment request. Config.scrollBlock is set to its ticket number first.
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
			if (selectedCar == carData) {
				carInfoFragment.openCarData(carData);
				carInfoFragment.scrollButtonScrollToLeft();
			} else {
				carInfoFragment.noCarSelected();
			}
		}

		if (selectedCar != null) {
			// Selecting a ticket in state 1 also pages that car.
			if (carData != null && carData.ticketState == 1) {
				onPageCar(carData.getId(), carInfoFragment, null);
			}
		}
	}

	@Override
	public void onCarCheckout() {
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
	 * The order matters: the logger, photo queue and card reader are stopped before the
	 * isDoNotLogout check, so they stop even when the logout is only deferred.
	 */
	public synchronized void Logout(boolean sendLogoutRequestToServer) {
		Logger.INSTANCE.stop();

		OfflinePhotoQueueSchedulingManager.Companion.stop(this);

		if (CardSwiper.isConnected() || CardSwiper.isConnecting()) {
			CardSwiper.setForceReconnect(false);
			CardSwiper.disconnect();
		}
		Log.v("Login", "logout areaid " + CompanyData.getAreaId());

		// A deferred logout only sets the logout flag and returns, leaving this activity open and
		// the session state intact.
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

		// Captured before logout proceeds so both flags can be handed to EnterGuidActivity.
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
		// The printer is only given a status request when its status is 101.
		if (CompanyData.getPrinter() != null && CompanyData.getPrinter().bluetoothPrinter != null && CompanyData.getPrinter().status == 101) {
			CompanyData.getPrinter().updatePrinterHandler(printerHandler);
			CompanyData.getPrinter().bluetoothPrinter.printerRealtimeStatus(202);
		}

		Utils.hideProgressDialog(this, TAG + " Logout", true);
		Log.v("Logout", "Close connection with printer LOGOUT");

		Log.v("Offline_test", "employees onLogout " + CompanyData.getEmployees());
		// An offline logout is recorded as action type 2 unless the employee id is "0".
		// Long.parseLong throws NumberFormatException if the id is not numeric.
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

		SharedPreferencesUtils.writeAutologinPin(this, null);
		SharedPreferencesUtils.writeAutologinTimestampMinutes(this, 0L);

		Intent logoutIntent = new Intent(getApplicationContext(), EnterGuidActivity.class);
		// CLEAR_TASK drops this activity's task, so Back from EnterGuidActivity cannot return
		// here.
		logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		logoutIntent.putExtra("cashier", cashier);
		logoutIntent.putExtra("sharedmode", shared);
		logoutIntent.putExtra("printerTicketText", CompanyData.getPrinterTicketText());
		logoutIntent.putExtra("printerLogo", CompanyData.getPrinterLogo());
		startActivity(logoutIntent);

		// The static instance is cleared before finish() so other code stops reaching this
		// activity through _instance.
		_instance = null;
		finish();

		// Setting exit before the interrupt lets the honk thread tell this stop apart from
		// startHonk's interrupt.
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
			// Logout already unregisters this receiver. The second call throws
			// IllegalArgumentException, which is swallowed here.
			unregisterReceiver(mReceiverBluetooth);
		} catch (Exception ex) {
		}

		stopHideSearch();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 3 is KEYCODE_HOME. Both keys are consumed with false, without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == 3) {
			if (!smartphone) {
				getSupportFragmentManager().beginTransaction().addToBackStack(null);
			} else {
				// On a smartphone, Back does nothing while the arrival dialog is showing.
				if (getSupportFragmentManager().findFragmentByTag(NewArrivalDialogFragment.TAG) != null) {
					return false;
				}
			}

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
		// The details pane is cleared only when the car list is null or empty.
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
		// The activity's own statistics fragment takes precedence over the one held by the tickets
		// fragment.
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
		// Runs on the executor thread, not the main thread. A second call replaces the stored
		// future, and stopHideSearch cancels only the latest one.
		schedule = executor.schedule(runnableHideSearch, timeRun, TimeUnit.MILLISECONDS);
		runRunnableHideSearchOnResume = true;
		runnableHideSearchStarted = System.currentTimeMillis();
		runnableHideSearchTimeRun = timeRun;
	}

	@Override
	public void stopHideSearch() {
		if (schedule != null) {
			if (!schedule.isCancelled()) {
				// cancel(true) also interrupts the runnable if it is running. The flag stays
				// unchanged when the future was already cancelled.
				schedule.cancel(true);
				runRunnableHideSearchOnResume = false;
			}
		}
	}

	@Override
	public CheckoutDamageDialogFragment onCheckoutDamage(CarData carData, CarReturn.CarReturnCallback callback) {
		// An existing "checkout" fragment is reused instead of creating a second one, and search
		// is closed if it is open.
		CheckoutDamageDialogFragment fragment = (CheckoutDamageDialogFragment) getSupportFragmentManager().findFragmentByTag("checkout");
		// not saved - create new
		if (fragment == null) {
			Log.e(TAG, "CarRegistration: cannot find fragment with TAG: " + " checkout");
			fragment = new CheckoutDamageDialogFragment(carData, callback);
			// Shown as a dialog when the details pane exists, otherwise as a full pane over the
			// hidden ticket list.
			if (getSupportFragmentManager().findFragmentById(R.id.car_info_fragment) != null) {
				fragment.show(getSupportFragmentManager(), "checkout");
			} else {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.hide(ticketsFragment);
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

		// Debounce: further calls within 3000 ms are ignored. new Handler() binds to the calling
		// thread's Looper, so this must run on a thread that has one.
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
			newArrivalDialogFragment = new NewArrivalDialogFragment(0);
			showArrivalOrCustomerArrivalScreen(null, null);
		}
	}

	@Override
	public void onArrival(CarRegistration.CarRegistrationCallback callback, String key) {
		if (smartphone && carInfoFragment != null) {
			carInfoFragment.noCarSelected();
		}
		newArrivalDialogFragment = (NewArrivalDialogFragment) getSupportFragmentManager().findFragmentByTag(NewArrivalDialogFragment.TAG);
		// The tag lookup prevents a second arrival dialog while one is already showing.
		if (newArrivalDialogFragment == null) {
			newArrivalDialogFragment = new NewArrivalDialogFragment(0);
			try {
				if (!smartphone) {
					newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
				} else {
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
}

/*
 * Shows a statistics panel with car counts, check-ins, check-outs, revenue and area, together with
 * an online/offline indicator, an offline-request badge, a printer icon and logout or clock-out
 * controls. onCreateView inflates the layout and picks which views are visible from cashier,
 * shared-mode and device flags held in CompanyData. onActivityCreated then either starts the
 * CarsStatistic task, whose results come back through the onCarsStatistic* methods, or restores
 * the texts from the saved Bundle, and after that wires the click listeners. Two broadcast
 * receivers live from onCreate to onDestroy and refresh the indicator and the badge. Both end in
 * setServerCrashMessage, which keeps ServerStatusDialogFragment's data and the indicator's click
 * behaviour in step with CompanyData's current server crash message.
 */
package k2m.koli;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import k2m.koli.broadcast.DatabaseUpdateReceiver;
import k2m.koli.broadcast.StatisticsReceiver;
import k2m.koli.broadcast.ToggleModeReceiver;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.ServerStatusDialogFragment;
import k2m.koli.model.ModelArea;
import k2m.koli.model.ModelCarsStatistic;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.task.CarsStatistic;
import k2m.koli.task.GetEmployeeStatsFromCheckin;
import k2m.koli.task.Logout;
import k2m.koli.utils.Config;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.Utils;
import k2m.koli.utils.events.OnlineStateEvent;

import org.greenrobot.eventbus.EventBus;

public class StatisticFragment extends Fragment implements Logout.LogoutCallback, CarsStatistic.CarsStatisticCallback {
	public final static String TAG = StatisticFragment.class.getSimpleName();

	/**
	 * Implemented by the hosting activity. onAttach casts the activity to this type and throws if
	 * it does not implement it, so every callback below can reach the host.
	 */
	public interface StatisticFragmentListener {
		void onLogout();

		void onStatisticClick();

		void onPrinterConnect();
	}

	/**
	 * Set in onAttach. Only the smartphone panel click checks it for null before use.
	 */
	private StatisticFragmentListener callback;

	/**
	 * The logout confirmation currently shown, or null. Every exit path of logoutDialogCallback
	 * resets it, so the next tap on logoutListener builds a new dialog.
	 */
	private CustomDialogFragment logoutDialog;
	private TextView printerName;
	private ImageView logoutButton;
	/**
	 * Public, like printerConnecting, so code outside this class can change the printer icon
	 * state; updatePrinterIcon hides both when printing is off.
	 */
	public ImageView printerImageView;
	public ProgressBar printerConnecting;
	private ImageButton contactHotelButton;
	private Button clockOutButton;
	private ImageView requestCarEnable;
	private View top_layout;
	private TextView carsOnBoardTextView;
	private TextView carsrequestedTextView;
	private TextView checkinsTextView;
	private TextView checkoutsTextView;
	private TextView revenueTextView;
	private TextView paperRatioTextView;
	private TextView wcbTextView;
	private TextView areaTextView;
	private ImageView online_state;
	private TextView offline_count;

	private TextView carsrequestedInfoTextView;

	private TextView checkinsInfoTextView;
	private TextView checkoutsInfoTextView;
	private TextView revenueInfoTextView;
	private TextView wcbInfoTextView;
	private TextView paperRatioInfoTextView;
	private TextView areaInfoTextView;

	/**
	 * Set to "small" when offline requests are pending and "big" otherwise, by
	 * databaseUpdateReceiver; onSaveInstanceState writes it under "wifi".
	 */
	private String wifiImage = "big";

	/**
	 * Handles the logout confirmation buttons. Only Yes starts a logout; No and a close just drop
	 * the reference.
	 */
	CustomDialogFragment.CustomDialogFragmentCallback logoutDialogCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {
		public void onNoClicked() {
			if (logoutDialog != null) {
				logoutDialog.exit();
			}
			logoutDialog = null;
		}

		public void onYesClicked() {
			// Cleared before callback.onLogout runs, so the host already sees the cleared flag
			// while it handles the logout.
			CompanyData.setDoNotLogout(false);

			Log.v("Logout", "logoutButton onClick");
			callback.onLogout();
			// The button stays disabled until onLogoutSuccess, onLogoutFailure or
			// onLogoutInvalidPin enables it again.
			logoutButton.setEnabled(false);
			logoutDialog = null;
		}

		@Override
		public void on3rdClicked() {

		}

		@Override
		public void onClose() {
			logoutDialog = null;
		}
	};

	/**
	 * A selected indicator goes with the offline message: selected gives the offline text with
	 * both flags false, unselected gives an empty message with both flags true.
	 */
	private View.OnClickListener onOnlineStateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ServerStatusDialogFragment dialogFragment = ServerStatusDialogFragment.getInstance(online_state.isSelected() ? MainScreenActivity.getResString(R.string.offline_message) : "", null, !online_state.isSelected(), !online_state.isSelected());
			MainScreenActivity._instance.handleDialog(dialogFragment, true);
		}
	};

	/**
	 * Shared by logoutButton and clockOutButton. Non-cashier devices get a confirmation dialog,
	 * while cashier devices skip it and run GetEmployeeStatsFromCheckin with the main activity as
	 * its callback.
	 */
	View.OnClickListener logoutListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			if (!CompanyData.getCashierAvailable()) {
				getFragmentManager().beginTransaction().addToBackStack(null);
				logoutDialog = new CustomDialogFragment(3, getString(R.string.logout), getString(R.string.logout_message), getString(R.string.yes), getString(R.string.no), logoutDialogCallback, -1);
				logoutDialog.show(getFragmentManager(), "logoutDialog");
			} else {
				GetEmployeeStatsFromCheckin getEmployeeStatsFromCheckin = new GetEmployeeStatsFromCheckin();
				getEmployeeStatsFromCheckin.updateCallback(MainScreenActivity._instance);
				getEmployeeStatsFromCheckin.execute();
			}
		}
	};

	/**
	 * Registered in onCreate, so a broadcast can arrive before onCreateView has set online_state;
	 * the null check covers that.
	 */
	ToggleModeReceiver onlineStateReceiver = new ToggleModeReceiver() {

		@Override
		public void onModeChanged(boolean fresher) {
			if (online_state != null) {
				if (fresher) {
					ServerStatusDialogFragment.updateDialogData(false, false, null, null);
					// An OnlineStateEvent is posted only when the selection actually flips, so
					// repeated broadcasts of the same mode do not post duplicate events.
					if (!online_state.isSelected())
						EventBus.getDefault().post(new OnlineStateEvent(!fresher));
					online_state.setSelected(true);
				} else {
					ServerStatusDialogFragment.updateDialogData(true, true, null, null);
					if (online_state.isSelected())
						EventBus.getDefault().post(new OnlineStateEvent(!fresher));
					online_state.setSelected(false);
				}
				// Runs last so an active crash message overrides the dialog data that was just
				// set.
				setServerCrashMessage();
			}
		}
	};

	/**
	 * Recounts offline requests on every database update.
	 */
	DatabaseUpdateReceiver databaseUpdateReceiver = new DatabaseUpdateReceiver() {

		@Override
		public void onDatabaseUpdated() {
			if (offline_count != null) {
				int count = DatabaseHelper.getInstance(getActivity()).offlineRequestCountByCarId();

				// The badge is capped: 12 pending shows "9+", 4 shows "4". Zero hides the badge
				// with INVISIBLE, which keeps its layout space.
				if (count > 9) {
					offline_count.setText("9+");
				} else {
					offline_count.setText("" + count);
				}

				if (count > 0) {
					online_state.setBackgroundResource(R.drawable.light_image_wifi_small);
					wifiImage = "small";
					offline_count.setVisibility(View.VISIBLE);
				} else {
					online_state.setBackgroundResource(R.drawable.light_image_wifi);
					wifiImage = "big";
					offline_count.setVisibility(View.INVISIBLE);
				}
				// Runs again so that an active crash message replaces the wifi drawable chosen
				// above with the red info icon.
				setServerCrashMessage();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The receivers are registered before super.onCreate and stay registered until onDestroy,
		// which outlives the views; this is why the handlers null-check their view fields.
		onlineStateReceiver.register(getActivity());
		databaseUpdateReceiver.register(getActivity());
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		onlineStateReceiver.unregister(getActivity());
		databaseUpdateReceiver.unregister(getActivity());
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is rethrown with a message naming the activity, so a host without the
			// listener fails at attach time.
			callback = (StatisticFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement StatisticFragmentListener");
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The area row is hidden only for at most one area when the location is not a special
		// event. With three areas, for example, it shows the name of the area matching
		// CompanyData.getAreaId(), or an empty string if no area matches.
		if (CompanyData.getAreaList().size() <= 1 && areaTextView != null && !CompanyData.isSpecialEvent()) {
			areaTextView.setVisibility(View.GONE);
			areaInfoTextView.setVisibility(View.GONE);
		} else {
			if (areaTextView != null) {
				areaTextView.setText(ModelArea.Companion.getAreaById(CompanyData.getAreaId()) != null ? ModelArea.Companion.getAreaById(CompanyData.getAreaId()).getName() : "");
			}
		}
		// Refreshes the printer label each time the fragment starts.
		setPrinterName(-1);
	}

	/**
	 * A value of 0 hides the icon, the spinner and the label. Any other value shows the icon and
	 * the label, leaves the spinner as it is, and refreshes the label.
	 */
	public void updatePrinterIcon(int isPrinterEnable) {
		Log.v("PRINTER", "setting printer enable " + isPrinterEnable);
		if (isPrinterEnable == 0) {
			printerImageView.setVisibility(View.GONE);
			printerConnecting.setVisibility(View.GONE);
			printerName.setVisibility(View.GONE);
		} else {
			printerImageView.setVisibility(View.VISIBLE);
			printerName.setVisibility(View.VISIBLE);
			setPrinterName(-1);
		}
	}

	/**
	 * Needs online_state to be set, so it may run only after onCreateView. First it pushes data to
	 * ServerStatusDialogFragment, then it picks the indicator drawable and click listener.
	 */
	public void setServerCrashMessage() {
		if (CompanyData.getCurrentServerCrashMessage() == null) {

			String message = null;
			// Without a crash message, a selected indicator means the offline text, and the two
			// flags are the inverse of the selection.
			if (online_state.isSelected()) {
				message = MainScreenActivity.getResString(R.string.offline_message);
			}

			ServerStatusDialogFragment.updateDialogData(!online_state.isSelected(), !online_state.isSelected(), message, null);

		} else {
			// With a crash message, the dialog gets the flags true and false along with the crash
			// message and title.
			ServerStatusDialogFragment.updateDialogData(true, false, CompanyData.getCurrentServerCrashMessage().getMessage(), CompanyData.getCurrentServerCrashMessage().getTitle());
		}

		if (CompanyData.getCurrentServerCrashMessage() == null) {
			online_state.setOnClickListener(onOnlineStateClickListener);
			int presentOfflineTasksCount = DatabaseHelper.getInstance(getActivity()).offlineRequestCountByCarId();
			if (presentOfflineTasksCount > 0) {
				online_state.setBackgroundResource(R.drawable.light_image_wifi_small);
			} else {
				online_state.setBackgroundResource(R.drawable.light_image_wifi);
			}
		} else {
			// The red icon opens the crash dialog instead of the status dialog.
			online_state.setBackgroundResource(R.drawable.info1_red);
			online_state.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						ServerStatusDialogFragment dialogFragment = ServerStatusDialogFragment.getInstance(CompanyData.getCurrentServerCrashMessage().getMessage(), CompanyData.getCurrentServerCrashMessage().getTitle(), true, false);
						MainScreenActivity._instance.handleDialog(dialogFragment, true);
					} catch (Exception e) {
						online_state.setOnClickListener(onOnlineStateClickListener);
						online_state.performClick();
					}
				}
			});
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A null Bundle means a fresh start: the statistics are fetched and the badge is counted
		// from the database. Otherwise the texts come from the keys written in
		// onSaveInstanceState.
		if (savedInstanceState == null) {
			updateStatistics();

			int presentOfflineTasksCount = DatabaseHelper.getInstance(getActivity()).offlineRequestCountByCarId();
			if (presentOfflineTasksCount > 0) {
				// initialize
				if (savedInstanceState == null) {
					int count = DatabaseHelper.getInstance(getActivity()).offlineRequestCountByCarId();
					if (count > 9) {
						offline_count.setText("9+");
					} else {
						offline_count.setText("" + count);
					}
					offline_count.setVisibility(View.VISIBLE);
				}
				online_state.setBackgroundResource(R.drawable.light_image_wifi_small);
			} else {
				online_state.setBackgroundResource(R.drawable.light_image_wifi);
			}
		} else {
			carsOnBoardTextView.setText(savedInstanceState.getString("carsonboard"));
			carsrequestedTextView.setText(savedInstanceState.getString("carsrequested"));
			checkinsTextView.setText(savedInstanceState.getString("checkins"));
			checkoutsTextView.setText(savedInstanceState.getString("checkouts"));
			// The "latereturns" key holds the revenue text, matching what onSaveInstanceState
			// writes.
			revenueTextView.setText(savedInstanceState.getString("latereturns"));

			if (wcbTextView != null) {
				wcbTextView.setText(savedInstanceState.getString("wcb"));
			}

			// The key is present only if the badge was shown when state was saved.
			if (savedInstanceState.getString("offlinecount") != null) {
				offline_count.setText(savedInstanceState.getString("offlinecount"));
				offline_count.setVisibility(View.VISIBLE);
			}
			int presentOfflineTasksCount = DatabaseHelper.getInstance(getActivity()).offlineRequestCountByCarId();
			if (presentOfflineTasksCount > 0) {
				online_state.setBackgroundResource(R.drawable.light_image_wifi_small);
			} else {
				online_state.setBackgroundResource(R.drawable.light_image_wifi);
			}
			if (paperRatioTextView != null) {
				paperRatioTextView.setText(savedInstanceState.getString("paperRatio"));
			}
		}
		// Runs on both paths, after the background has been set, so a crash message can replace
		// that drawable.
		setServerCrashMessage();

		logoutButton.setOnClickListener(logoutListener);
		clockOutButton.setOnClickListener(logoutListener);

		// A dialog restored by the FragmentManager still holds the previous fragment's callback,
		// so it is found by tag and pointed at this instance's callback.
		logoutDialog = (CustomDialogFragment) getFragmentManager().findFragmentByTag("logoutDialog");
		if (logoutDialog != null) {
			logoutDialog.updateCallback(logoutDialogCallback);
		}

		printerImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				callback.onPrinterConnect();
			}
		});
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

		// The printer icon is made visible only when ticket text is configured, a Bluetooth
		// adapter exists and is on, and the printer-enabled preference is non-zero.
		if (CompanyData.getPrinterTicketText() != null && bluetooth != null && bluetooth.getState() == BluetoothAdapter.STATE_ON && SharedPreferencesUtils.readPrinterEnabled(getActivity()) != 0) {
			printerImageView.setVisibility(View.VISIBLE);
			if (CompanyData.getPrinter() != null && CompanyData.getPrinter().status == 101) {
				printerImageView.setImageResource(R.drawable.printer_green);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_statistic, container, false);
		logoutButton = (ImageView) result.findViewById(R.id.logoutButton);
		clockOutButton = (Button) result.findViewById(R.id.clockOutButton);
		requestCarEnable = (ImageView) result.findViewById(R.id.ivCarRequest);
		
		top_layout = result.findViewById(R.id.topLayout);

		contactHotelButton = (ImageButton) result.findViewById(R.id.contactHotelButton);
		// The contact button is wired only for hotel locations and is visible only while a new
		// hotel message is flagged. setNewHotelMessage toggles it later.
		if (contactHotelButton != null && CompanyData.getLocationType() == CompanyData.LOCATION_TYPE.HOTEL) {
			contactHotelButton.setVisibility(CompanyData.isNewHotelMessage() ? View.VISIBLE : View.GONE);
			contactHotelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(MainScreenActivity._instance, HotelChatActivity.class));
				}
			});
		}

		// non-cashier devices in shared mode get the logout button, all others the clock out button
		if (!CompanyData.getCashierAvailable() && CompanyData.getIsSharedMode()) {
			logoutButton.setVisibility(View.VISIBLE);
			clockOutButton.setVisibility(View.GONE);
		} else {
			logoutButton.setVisibility(View.GONE);
			clockOutButton.setVisibility(View.VISIBLE);
		}

		// Under the dark theme, the top background depends on cashier mode.
		if (Config.getTheme() == R.style.Theme_Dark) {
			if (CompanyData.getCashierAvailable()) {
				top_layout.setBackgroundResource(R.drawable.bg_cashier);
			} else {
				top_layout.setBackgroundResource(R.drawable.bg);
			}
		}
		// On smartphones the whole panel is tappable and forwards the tap to the host.
		if (MainScreenActivity.smartphone) {
			result.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (callback != null) {
						callback.onStatisticClick();
					}
				}
			});
		}

		carsrequestedInfoTextView = (TextView) result.findViewById(R.id.carsrequestedInfoTextView);
		checkinsInfoTextView = (TextView) result.findViewById(R.id.checkinsInfoTextView);
		checkoutsInfoTextView = (TextView) result.findViewById(R.id.checkoutsInfoTextView);
		revenueInfoTextView = (TextView) result.findViewById(R.id.revenueInfoTextView);
		areaInfoTextView = (TextView) result.findViewById(R.id.areaInfoTextView);

		wcbTextView = (TextView) result.findViewById(R.id.wcbTextView);
		wcbInfoTextView = (TextView) result.findViewById(R.id.wcbInfoTextView);
		// The will-come-back views are hidden when that count is not shown. Each view is touched
		// only if the layout contains it.
		if (!CompanyData.isShowWillComeBack()) {
			if (wcbTextView != null)
				wcbTextView.setVisibility(View.GONE);
			if (wcbInfoTextView != null)
				wcbInfoTextView.setVisibility(View.GONE);
		}

		carsOnBoardTextView = (TextView) result.findViewById(R.id.carsOnBoardTextView);
		carsrequestedTextView = (TextView) result.findViewById(R.id.carsrequestedTextView);
		checkinsTextView = (TextView) result.findViewById(R.id.checkinsTextView);
		checkoutsTextView = (TextView) result.findViewById(R.id.checkoutsTextView);
		revenueTextView = (TextView) result.findViewById(R.id.revenueTextView);
		areaTextView = (TextView) result.findViewById(R.id.areaTextView);
		online_state = (ImageView) result.findViewById(R.id.online_state_ico);

		offline_count = (TextView) result.findViewById(R.id.offline_count);

		// Cashier devices show only the cars-requested pair. Tablets use INVISIBLE so the other
		// columns keep their space, and smartphones use GONE so they collapse. Non-cashier devices
		// get the opposite set.
		if (CompanyData.getCashierAvailable()) {
			carsrequestedInfoTextView.setVisibility(View.VISIBLE);

			if (!MainScreenActivity.smartphone) {
				checkinsInfoTextView.setVisibility(View.INVISIBLE);
				checkoutsInfoTextView.setVisibility(View.INVISIBLE);
				revenueInfoTextView.setVisibility(View.INVISIBLE);
				carsrequestedTextView.setVisibility(View.VISIBLE);
				checkinsTextView.setVisibility(View.INVISIBLE);
				checkoutsTextView.setVisibility(View.INVISIBLE);
				revenueTextView.setVisibility(View.INVISIBLE);
			} else {
				checkinsInfoTextView.setVisibility(View.GONE);
				checkoutsInfoTextView.setVisibility(View.GONE);
				revenueInfoTextView.setVisibility(View.GONE);
				carsrequestedTextView.setVisibility(View.VISIBLE);
				checkinsTextView.setVisibility(View.GONE);
				checkoutsTextView.setVisibility(View.GONE);
				revenueTextView.setVisibility(View.GONE);
			}

		} else {
			carsrequestedInfoTextView.setVisibility(View.GONE);
			checkinsInfoTextView.setVisibility(View.VISIBLE);
			checkoutsInfoTextView.setVisibility(View.VISIBLE);
			revenueInfoTextView.setVisibility(View.VISIBLE);
			carsrequestedTextView.setVisibility(View.GONE);
			checkinsTextView.setVisibility(View.VISIBLE);
			checkoutsTextView.setVisibility(View.VISIBLE);
			revenueTextView.setVisibility(View.VISIBLE);
		}

		// The same area row is labelled as an event for special events.
		if (CompanyData.isSpecialEvent()) {
			areaInfoTextView.setText(getString(R.string.event) + ":");
		} else
			areaInfoTextView.setText(getString(R.string.area) + ":");

		printerImageView = (ImageView) result.findViewById(R.id.printerImageView);
		printerConnecting = (ProgressBar) result.findViewById(R.id.printerConnecting);
		printerName = (TextView) result.findViewById(R.id.tvPrinterName);

		// Needs requestCarEnable, which was looked up above.
		setCarRequest();

		return result;
	}

	/**
	 * A label is shown only when the connected printer's name starts with "TEZ", and it holds the
	 * last three characters: "TEZ12345" gives "345". In every other case, including no printer,
	 * the label is cleared.
	 */
	public void setPrinterName(int status) {
		if (CompanyData.getPrinter() == null || CompanyData.getPrinter().bluetoothPrinter == null || CompanyData.getPrinter().bluetoothPrinter.getPrinterName() == null || !CompanyData.getPrinter().bluetoothPrinter.getPrinterName().startsWith("TEZ")) {
			printerName.setText("");

		} else {
			String name = CompanyData.getPrinter().bluetoothPrinter.getPrinterName().substring(CompanyData.getPrinter().bluetoothPrinter.getPrinterName().length() - 3, CompanyData.getPrinter().bluetoothPrinter.getPrinterName().length());
			printerName.setText(name);
			// The text colour matches the theme, white on dark and black otherwise.
			if (Config.getTheme() == R.style.Theme_Dark) {
				printerName.setTextColor(Color.WHITE);
			} else {
				printerName.setTextColor(Color.BLACK);
			}
		}
	}

	public void setCarRequest() {
		// The button is shown only when car requests are enabled. A green hand means requests are
		// currently on and a red hand means they are off.
		if (CompanyData.isEnableCarRequest()) {
			// shows button
			requestCarEnable.setVisibility(View.VISIBLE);
			//set state
			if (CompanyData.isCurrentEnableCarRequest()) {
				requestCarEnable.setImageDrawable(getResources().getDrawable(R.drawable.hand_green));
			} else {
				requestCarEnable.setImageDrawable(getResources().getDrawable(R.drawable.hand_red));
			}
		} else {
			//hide button
			requestCarEnable.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read back in onActivityCreated.
		outState.putString("carsonboard", carsOnBoardTextView.getText().toString());
		outState.putString("carsrequested", carsrequestedTextView.getText().toString());
		outState.putString("checkins", checkinsTextView.getText().toString());
		outState.putString("checkouts", checkoutsTextView.getText().toString());
		outState.putString("latereturns", revenueTextView.getText().toString());
		if (wcbTextView != null) {
			outState.putString("wcb", wcbTextView.getText().toString());
		}
		// isShown also needs every ancestor to be visible, so a hidden badge saves no count and
		// stays hidden after restore.
		if (offline_count.isShown()) {
			outState.putString("offlinecount", offline_count.getText().toString());
		}

		outState.putString("wifi", wifiImage);
		if (paperRatioTextView != null) {
			outState.putString("paperratio", paperRatioTextView.getText().toString());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Starts the statistics request with this fragment as its callback. A failure to start it is
	 * only printed, not rethrown.
	 */
	public void updateStatistics() {
		try {
			new CarsStatistic(StatisticFragment.this).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLogoutPreExecute() {
	}

	@Override
	public void onLogoutSuccess() {
		// The host is told first, then the logout button is enabled again.
		callback.onLogout();
		logoutButton.setEnabled(true);
	}

	public void onLogoutInvalidPin() {
		logoutButton.setEnabled(true);
	}

	@Override
	public void onLogoutFailure(int statusCode) {
		logoutButton.setEnabled(true);
	}

	@Override
	public void onCarsStatisticPreExecute() {
		// Makes sure a device id exists before the request runs. It uses CompanyData's value
		// first, then the stored preference. If neither exists it builds "I" plus the IMEI, or "T"
		// plus the server time in milliseconds when there is no IMEI, and stores that id.
		if (CompanyData.getDeviceId() == null || CompanyData.getDeviceId().length() == 0) {
			String device_id = SharedPreferencesUtils.readDeviceId(getActivity());
			if ( device_id.length() == 0) {
				String imei = Utils.getDevicesImei(getActivity());
				if (imei == null) {
					device_id = "T" + DateUtils.getCurrentServerTimeMillis();
				} else {
					device_id = "I" + imei;
				}
				SharedPreferencesUtils.writeDeviceId(getActivity(), device_id);
			}
			CompanyData.setDeviceId( device_id);
		}
	}

	@Override
	public void onCarsStatisticSuccess(ModelCarsStatistic carsStatistic) {
		// The task can finish after the fragment is detached, and then getActivity and the views
		// are not usable.
		if (!isAdded()) return;
		// && binds tighter than ||, so the result is true for a bellman with show-all-bags set to
		// 1, or for any other role with show-all-cars set to 1. A non-bellman with show-all-cars 0
		// sees the PGA count.
		boolean seeAll = CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId() &&
				SharedPreferencesUtils.readShowAllBags(getActivity()) == 1 ||
				CompanyData.getEmployeeRoleId() != EmployeeRole.BELLMAN.getId() &&
				SharedPreferencesUtils.readShowAllCars(getActivity()) == 1;

		if (!seeAll) {
			carsOnBoardTextView.setText(Integer.toString(CompanyData.getPGACarsOnBoard()));
		} else {
			carsOnBoardTextView.setText(Integer.toString(CompanyData.getCarsOnBoard()));
		}
		carsrequestedTextView.setText(CompanyData.getRequestedCars() + "");
		checkinsTextView.setText(carsStatistic.getCheckIn());
		checkoutsTextView.setText(carsStatistic.getCheckOut());
		revenueTextView.setText(carsStatistic.getRevenue());
		if (wcbTextView != null) {
			wcbTextView.setText(Integer.toString(CompanyData.getWillComeBackCount()));
		}
		if (paperRatioTextView != null) {
			paperRatioTextView.setText(carsStatistic.getPaperRation());
		}

		// Broadcasts the refreshed statistics after the views are updated.
		StatisticsReceiver.updateStatistics(getActivity());
	}

	@Override
	public void onCarsStatisticEmployeeNotFound() {
		// not applicable
	}

	@Override
	public void onCarsStatisticServerError(int statusCode) {
		if (!isAdded()) return;

		// On a server error the statistics request is retried on a background thread after 1 s.
		// Each further failure schedules another retry, so retries keep running while the errors
		// last and the fragment is attached.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				new CarsStatistic(StatisticFragment.this).execute();
			}
		}).start();

		// During an offline login the cached statistics are shown at once while the retry is
		// pending.
		if (CompanyData.isOfflineLogin() && CompanyData.getCarsStatistic() != null) {
			onCarsStatisticSuccess(CompanyData.getCarsStatistic());
		}
	}

	/**
	 * Called from outside to show or hide the hotel-message button. It does nothing when the
	 * layout has no such button or the hotel branch never looked it up.
	 */
	public void setNewHotelMessage(boolean showAlert) {
		if (contactHotelButton != null) {
			contactHotelButton.setVisibility(showAlert ? View.VISIBLE : View.GONE);
		}
	}
}

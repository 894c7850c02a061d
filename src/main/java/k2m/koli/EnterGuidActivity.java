/*
 * Handles the company-code entry screen. The user types a 9-digit code on an on-screen numpad, and
 * a text watcher formats it as 123-456-789. A complete code can go straight to the PIN screen
 * through auto login. Otherwise four LocationGUID lookups run in parallel, one per server index 0
 * to 3, and report back through the callbacks below. Their outcomes are gathered in the static
 * arrays and in taskResultCount. The first success stores the company data and opens
 * EnterPinActivity. When every server fails, the activity may fall back to an offline login from
 * cached data. onCreate also prepares the theme, databases, preferences and permissions, and the
 * logo switches the host PIN in service mode.
 */
package k2m.koli;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.selvario.Logger;

import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelHost;
import k2m.koli.service.OfflinePhotoQueueSchedulingManager;
import k2m.koli.task.GetLocationTermsAndConditionsAndSaveToFile;
import k2m.koli.task.GetVTicketList;
import k2m.koli.task.LocationGUID;
import k2m.koli.utils.Config;
import k2m.koli.utils.ConfigDatabaseHelper;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.LocaleHelper;
import k2m.koli.utils.PermissionUtils;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.UserInteraction;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;
import k2m.koli.version_update.AsyncGetNewestAppVersion;

/**
 * Serves as the callback target for both the numpad keys and the four server lookups, so all
 * lookup results arrive as calls on this activity.
 */
public class EnterGuidActivity extends FragmentActivity implements KeyboardNumpad.KeyboardNumpadCallback, LocationGUID.LocationGUIDCallback {
	
	/**
	 * Holds one lookup task per server index. The array is static and refilled each time a lookup
	 * round starts, and the callbacks cancel tasks through it by index.
	 */
	private static LocationGUID[] locationTasks = new LocationGUID[4];
	/**
	 * Counts the callbacks received in the current round. Post-execute, cancel,
	 * destination-server, failure and invalid-GUID callbacks all increment it, so one task can add
	 * more than one. It is set to 0 before tasks start and after some failure outcomes.
	 */
	private static int taskResultCount = 0;
	
	/**
	 * When true, the text watcher starts a lookup or auto login as soon as nine digits are
	 * present. When false, only the OK key starts one.
	 */
	boolean autoLocGUID;
	private static final String TAG = EnterGuidActivity.class.getSimpleName();

	private static final String EXTRA_CASHIER = "cashier";
	private static final String EXTRA_SHARED_MODE = "sharedmode";
	private static final String EXTRA_FORCE_OFFLINE = "force_offline";

	/**
	 * Set just before the first success is handled, so a later post-execute in the same round does
	 * not run the success path again. onLocationGUIDSuccess sets it back to false.
	 */
	private static boolean successBlock = false;

	/**
	 * Matches any non-digit, and is used to strip the dashes and stray characters from the code.
	 */
	private static final String UID_REGEX = "[^0-9]";
	/**
	 * Stores the result code per task index, with -1 meaning no result. Each evaluated round
	 * resets the entries to -1.
	 */
	private static int[] tasksResults = {-1, -1, -1, -1};
	/**
	 * Stores the destination-server letter that each task reported with its result, and is cleared
	 * with tasksResults.
	 */
	private static String[] tasksDestServers = {null, null, null, null};
	/**
	 * Stores the company data returned by each task. onLocationGUIDSuccess reads the winner's
	 * entry, and the offline-login paths set every entry to null.
	 */
	private static CompanyData.TemporaryCompanyData[] datas = {null, null, null, null};

	private String locGUID;
	private EditText companyUIDEditText;
	private TextView tvVersion;
	private Button buttonOk;
	private boolean serviceMode = false;

	private String[] permissionsToAsk;
	private CustomDialogFragment permissionWarningDialog;
	private boolean isPermissionDialogShown = false;

	public static final String EXTRA_CHANGE = "change";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Logging, the photo queue and the locale are set up before anything reads CompanyData or
		// inflates views.
		Logger.INSTANCE.initLogger(this, false, true);
		Logger.INSTANCE.stop();
		OfflinePhotoQueueSchedulingManager.Companion.stop(this);
		LocaleHelper.INSTANCE.updateLocale(this, SharedPreferencesUtils.readCultureName(this));
		Log.v("Offline_test", "employees onLogout " + (CompanyData.getInstance() != null ? CompanyData.getEmployees(): "company data null"));
		// The theme is applied before super.onCreate and setContentView, so the window is created
		// with the chosen style.
		setupAppTheme();
		initDatabase();
		initSwiper();
		// Converts the old boolean show-all-cars preference to the int form (1 or 0). It then
		// clears the old key, so the conversion happens only once.
		if (SharedPreferencesUtils.hasOldShowAllCars(this)) {
			boolean oldShowAllCars = SharedPreferencesUtils.readOldShowAllCars(this);
			SharedPreferencesUtils.writeShowAllCars(this, oldShowAllCars ? 1 : 0);
			SharedPreferencesUtils.clearOldShowAllCars(this);
		}
		DatabaseHelper.getInstance(this);
		super.onCreate(savedInstanceState);

		permissionsToAsk = PermissionUtils.INSTANCE.getPermissions(this);
		// Setting flag if allowed to start with auto login
		try{
			// Auto lookup is off only when the screen was opened with the "change" extra or
			// restored from state, and any restored code is complete (11 characters). It also
			// needs every permission granted. Examples: a fresh launch with no extra gives true; a
			// restore with "123-45" gives true; a restore with "123-456-789" gives false.
			autoLocGUID = !((getIntent().hasExtra(EXTRA_CHANGE) || savedInstanceState != null)
					&& (savedInstanceState == null || savedInstanceState.getString("KEY_COMPANY_GUID", "").length() >= 11))
					&& PermissionUtils.INSTANCE.getNotGrantedPermissions(this, permissionsToAsk).length == 0;
			// The extra is removed so that a later check in this instance does not see it. The
			// delete keys add it back.
			getIntent().removeExtra(EXTRA_CHANGE);
		} catch (NoSuchMethodError e){
			e.printStackTrace();
		}

		// initView runs after autoLocGUID is set because filling the field from preferences can
		// trigger the watcher, which reads that flag.
		setupScreenMeasurementsConfig();
		initView(savedInstanceState);
		checkIfUpdateSuccessful();
		setupScreenBrightnessAndOrientation();
		getSoundEffectSettings();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so permissions denied in system settings are asked for again when
		// the user returns. When all are granted, it also turns auto lookup on.
		super.onResume();
		// checks for the permissions, if not granted then asks permissions when activity starts.
		requestPermissions();
	}


	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// The typed code is saved so that initView can restore it and onCreate can judge from its
		// length whether auto lookup should stay off.
		outState.putString("KEY_COMPANY_GUID", companyUIDEditText.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// display warning dialog and redirects to Settings of APP if permission has been denied
		if(requestCode == 83) {
			for (int g: grantResults) {
				if (g == PackageManager.PERMISSION_DENIED) {
					displayWarningDialog();
					isPermissionDialogShown = true;
					return;
				}
			}
			saveDeviceId();
		}
	}

	/**
	 * Inflates the layout and connects the numpad, the code field and the logo. Filling the field
	 * here runs the formatting watcher, which can start a lookup at once.
	 */
	private void initView(Bundle savedInstanceState) {
		setContentView(R.layout.main_keys);
		tvVersion = findViewById(R.id.tvVersion);

		TextView tvOffline = findViewById(R.id.tvoffline);
		tvOffline.setVisibility(CompanyData.isOfflineLogin()?View.VISIBLE:View.GONE);

		new KeyboardNumpad(findViewById(R.id.keyboardNumeric), this, 1);

				// buttonOk is looked up before the watcher is attached, because the watcher
				// enables and disables it on every change.
				buttonOk = findViewById(R.id.buttonOK);

		companyUIDEditText = findViewById(R.id.companyUIDEditText);
		// TYPE_NULL keeps the system keyboard from opening, so input comes only from the on-screen
		// numpad.
		companyUIDEditText.setInputType(InputType.TYPE_NULL);
		companyUIDEditText.addTextChangedListener(companyUidTextWatcher);
		ImageView img = findViewById(R.id.imageLogo);
		// The logo can be absent from some layouts, so the service-mode listener is attached only
		// when the logo exists.
		if (img != null) {
			img.setOnClickListener(onLogoClickListener);
		}

		// On a fresh start, a stored company code pre-fills the field. The watcher then formats it
		// and, if auto lookup is on, proceeds without a key press.
		if (checkSaveGuidPref() && savedInstanceState == null) {
			companyUIDEditText.setText(CompanyData.getlocGUID());
		}

		if (savedInstanceState != null) { // restore saved category data
			try {
				companyUIDEditText.setText(savedInstanceState.getString("KEY_COMPANY_GUID", ""));
			} catch (NoSuchMethodError e) {
				e.printStackTrace();
			}
		}

		hideKeyboard();
		tvVersion.setText(Utils.getVersion(this) + (serviceMode ? "*" : ""));

		// The permission dialog is built once and reused. It is not cancellable, so it can only be
		// left through its callbacks, which open the app settings.
		permissionWarningDialog = new CustomDialogFragment(2, getString(R.string.permission_denied),
				getString(R.string.permission_denied_desc), getString(R.string.settings_btn_name), permissionDialogCallback);
		permissionWarningDialog.setCancelable(false);
	}

	/**
	 * Requests the permissions that are not granted yet; if all are granted, saves the device id and enables auto login
	 */
	private void requestPermissions() {
		String[] notGrantedPermissions = PermissionUtils.INSTANCE.getNotGrantedPermissions(this, permissionsToAsk);

		// The request is skipped while the warning dialog is up, which prevents a request, deny
		// and dialog loop. With nothing left to grant, the device id is stored and auto lookup is
		// enabled.
		if(notGrantedPermissions.length > 0 && !isPermissionDialogShown) {
			ActivityCompat.requestPermissions(this, notGrantedPermissions, 83);
		} else if (notGrantedPermissions.length == 0) {
			saveDeviceId();
			autoLocGUID = true;
		}
	}

	private void displayWarningDialog() {
		// The isVisible check keeps the dialog from being added twice. commitAllowingStateLoss
		// does not throw when the state was already saved, which can happen when this runs from a
		// permission result.
		if (!permissionWarningDialog.isVisible()) {
			getSupportFragmentManager().beginTransaction()
					.add(permissionWarningDialog, "CustomDialogFragment")
					.commitAllowingStateLoss();
		}
	}

	/**
	 * Copies the system sound-effects setting (1 on, 0 off) into the app's private preferences. If
	 * the setting is missing, 0 is stored.
	 */
	private void getSoundEffectSettings() {
		SharedPreferences sharedPref = getSharedPreferences("k2m.koli.smsvalet", Context.MODE_PRIVATE);

		int soundEffectsEnabled = 0;

		try {
			// Return 1 if enabled 0 if else
			soundEffectsEnabled = Settings.System.getInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		sharedPref.edit().putInt("sound_effects_enabled", soundEffectsEnabled).apply();
	}

	/**
	 * When a swiper is enabled but no type is stored, "BT MAG" is written as the default type.
	 */
	private void initSwiper() {
		int swiperStatus = SharedPreferencesUtils.readSwiperStatus(this);
		String type = SharedPreferencesUtils.readSwiperTypeEnabled(this);
		if (swiperStatus == 1 && type == null) {
			SharedPreferencesUtils.writeSwiperTypeEnabled(this, "BT MAG");
		}
	}

	/**
	 * Scales system brightness from 0 to 255 into a fraction, so 128 becomes about 0.502.
	 * Non-tablet devices are also locked to portrait and flagged as smartphones.
	 */
	private void setupScreenBrightnessAndOrientation() {
		try {
			int curBrightnessValue = Settings.System.getInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);
			UserInteraction.Companion.setStartBrightness((float) curBrightnessValue / 255);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		if (!getResources().getBoolean(R.bool.isTablet)) {
			MainScreenActivity.smartphone = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Screen size is measured only while the static Config values are still unset (0 or less), so
	 * later launches reuse the first measurement.
	 */
	private void setupScreenMeasurementsConfig() {
		if (Config.screenHeight <= 0) {
			Config.screenHeight = Utils.getScreenHeightInPixels(this);
		}
		if (Config.screenWidth <= 0) {
			Config.screenWidth = Utils.getScreenWidthInPixels(this);
		}
	}

	/**
	 * Ensures that the CompanyData database and both helpers exist. On every launch it also
	 * deletes the temporary cars marked for deletion.
	 */
	private void initDatabase() {
		if (CompanyData.getDatabaseInstance() == null) {
			CompanyData.setDatabaseInstance(this);
		}
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
		dbHelper.deleteAllTempCarsForDeleting();
		ConfigDatabaseHelper.getInstance(this);
	}

	/**
	 * Chooses the dark theme when the stored value equals the night-mode string or the first entry
	 * of theme_values, and the light theme otherwise. readTheme must not return null, because
	 * equals is called on it.
	 */
	private void setupAppTheme(){
		// Setting correct theme
		if (SharedPreferencesUtils.readTheme(this).equals(getString(R.string.night_mode))) {
			Config.THEME = R.style.Theme_Dark;
			setTheme(R.style.Activity_EnterGUID_Dark);
		} else if(SharedPreferencesUtils.readTheme(this).equals(getResources().getStringArray(R.array.theme_values)[0])){
			Config.THEME = R.style.Theme_Dark;
			setTheme(R.style.Activity_EnterGUID_Dark);
		}
		else {
			Config.THEME = R.style.Theme_Light;
			setTheme(Config.getTheme());
		}
	}

	/**
	 * Runs only when no device id is stored yet. On API 29 and above it uses the Firebase instance
	 * id prefixed with "F". Below that it uses the IMEI prefixed with "I". If neither gives a
	 * value, it uses "T" followed by the current server time in milliseconds.
	 */
	private void saveDeviceId() {
		if (SharedPreferencesUtils.readDeviceId(this).length() == 0) {
			String id;
			if (Build.VERSION.SDK_INT >= 29) {
				id = FirebaseInstanceId.getInstance().getId();
				if (!id.isEmpty()) {
					id = "F" + id;
				}
			} else {
				id = Utils.getDevicesImei(this);
				if (id != null && !id.isEmpty()) {
					id = "I" + id;
				}
			}
			if (id == null || id.isEmpty()) {
				id = "T" + DateUtils.getCurrentServerTimeMillis();
			}
			SharedPreferencesUtils.writeDeviceId(this, id);
		}
	}

	/**
	 * Skips the server lookup when a code and PIN are stored and the last PIN entry is recent.
	 * Recent means 0 to 15 whole minutes ago: for example, lastPassAt 1000 with a current minute
	 * of 1012 gives 12, which passes. A negative gap is refused. Cached employees must also exist,
	 * with the first one having a positive id.
	 */
	public boolean autoLogin() {
		String pin = SharedPreferencesUtils.readAutologinPin(this);
		String guid = SharedPreferencesUtils.readCompanyGUID(this);
		long lastPassAt = SharedPreferencesUtils.readAutologinTimestampMinutes(this);
		long cMin = (DateUtils.getCurrentServerTimeMillis()/1000/60);
		long mmPassed = cMin-lastPassAt;
		if (guid!=null && guid.length()>0&&pin!=null&&pin.length()>0&&lastPassAt>0&&mmPassed<=15 && mmPassed>=0 && CompanyData.getEmployees() != null && CompanyData.getEmployees().size() > 0 && CompanyData.getEmployees().get(0) != null && CompanyData.getEmployees().get(0).id > 0) {
			// Auto type work
			startEnterPinActivity();
			return true;
		}
		return false;
	}

	/**
	 * Reached by entering 000-000-000. It clears the field, resets the state, replaces the
	 * CompanyData singleton, wipes the preferences and the database, and turns auto lookup off.
	 */
	public void resetAllData() {
		companyUIDEditText.getText().clear();
		locGUID = "";
		serviceMode = false;
		autoLocGUID = false;
		CompanyData._instance = null;
		CompanyData.getInstance();
		SharedPreferencesUtils.clear(this);
		tvVersion.setText(Utils.getVersion(this) + (serviceMode ? "*" : ""));
		// Called after the preference wipe, so that a device id is written again if none remains
		// stored.
		saveDeviceId();
		DatabaseHelper.getInstance(this).clearDatabase();
		Log.v("IMEI", "imei: " + SharedPreferencesUtils.readDeviceId(this));
		ValetToast.Companion.makeText(EnterGuidActivity.this, EnterGuidActivity.this.getString(R.string.guid_clear_message), Toast.LENGTH_SHORT).show();
	}

	/**
	 * When a company code is stored, this loads it and the company name into CompanyData and
	 * returns true. The stored value must not be null.
	 */
	private boolean checkSaveGuidPref() {
		String guid = SharedPreferencesUtils.readCompanyGUID(this);

		if(guid.length()>0) {
			CompanyData.setlocGUID(guid);
			CompanyData.setName(SharedPreferencesUtils.readCompanyName(this));
			return true;
		}
		return false;
	}

	protected void hideKeyboard() {
		((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(companyUIDEditText.getWindowToken(), 0);
	}

	@Override
	public void keyboardNumpadAddChar(String c) {
		// Only appends the character. The watcher then trims, strips and regroups the text, so
		// digits beyond nine are dropped.
		String str = companyUIDEditText.getText().toString() + c;
		companyUIDEditText.setText(str);
	}

	@Override
	public void keyboardNumpadDeleteChar() {
		//re-enable automatic lookup once the GUID is edited
		if(!autoLocGUID){
			autoLocGUID = true;
			getIntent().putExtra(EXTRA_CHANGE, false);
		}

		String s = companyUIDEditText.getText().toString();
		if (s.length() > 0) {
			companyUIDEditText.setText(s.substring(0, s.length() - 1));
		}
	}

	@Override
	public void keyboardNumpadDeleteCharLongPress() {
		//re-enable automatic lookup once the GUID is edited
		if(!autoLocGUID){
			autoLocGUID = true;
			getIntent().putExtra(EXTRA_CHANGE, false);
		}
		companyUIDEditText.setText("");
	}

	@Override
	public void keyboardNumpadOK() {
		// Length 11 means nine digits plus two dashes. This path ignores autoLocGUID. The all-zero
		// code resets the data; any other code tries auto login first. Without auto login, one
		// lookup per server index starts, each aimed at the host that the host PIN maps to for
		// that index.
		if(companyUIDEditText.length() == 11) {
			if(companyUIDEditText.getText().toString().equals("000-000-000")) {
				resetAllData();
			} else {
				if(!autoLogin()) {
					for (int i = 0; i < locationTasks.length; i++) {
						// The count is cleared before the round's callbacks arrive, since
						// AsyncTask delivers them later on the main thread.
						taskResultCount = 0;
						locationTasks[i] = new LocationGUID(companyUIDEditText.getText().toString(), this, Utils.getVersionName(getApplicationContext()), Utils.getVersionCode(getApplicationContext()), this);
						locationTasks[i].setTaskNumber(i);
						locationTasks[i].execute(Config.getHostByPINAndServer(SharedPreferencesUtils.readHostPin(this), i).getHost());
					}
				}
			}
		}
	}


	@Override
	public void onLocationGUIDPreExecute(int taskNumber) {
		Log.v("Offline_test", "locationPre " + CompanyData.getEmployees());
		// Only task 0 opens the progress dialog, so one dialog covers all four parallel lookups.
		if(taskNumber == 0) {
			if (getResources().getBoolean(R.bool.isTablet)) {
				Utils.showProgressDialog(this, getString(R.string.connecting_to_server), getString(R.string.please_wait), false);
			} else {
				Utils.showProgressDialog(this, getString(R.string.markaspaid_connecting), getString(R.string.please_wait), false);
			}
			Log.v(TAG, TAG + "Connecting");
		}
	}

	@Override
	public void onLocationGUIDSuccess(int i) {
		// cancels other running tasks
		for (int j = 0; j < locationTasks.length; j++) {
			if (j != i) {
				locationTasks[j].cancel(true);
			}

		}
		// The counter is incremented here as well, which keeps the totals consistent for any late
		// callbacks.
		taskResultCount++;
		Log.v("Login", "areaId guid = " + CompanyData.getAreaId() );
		Log.v("Offline_test", "locationSuccess old " + CompanyData.getEmployees());
		if (datas[i] != null) {
			if(CompanyData.getlocGUID() == null || !CompanyData.getlocGUID().equals(datas[i].GUID)) {
				CompanyData.setOfflineData(datas[i]);
				CompanyData.setEmployees(datas[i].employees);
			} else {
				CompanyData.setOfflineData(datas[i]);
			}
		}

		Log.v("Login", "areaId guid = " + CompanyData.getAreaId() );
		CompanyData.setOfflineLogin(false);
		String pin = SharedPreferencesUtils.readHostPin(this);
		// The stored server index is what the offline-login paths use later to restore the host.
		SharedPreferencesUtils.writeLastHostServer(this, i);
		Config.setHostByPINAndServer(pin, i);
		checkAppUpdate();

		successBlock = false;
		startEnterPinActivity();

		Log.v(TAG, "server timestamp: " + CompanyData.getLastVipCarModification() + "; saved timestamp: " + SharedPreferencesUtils.readVTicketTimestamp(this));
		// The ticket list is fetched only when the server's modification stamp differs from the
		// saved one. The new stamp is saved right after the fetch starts.
		if (!CompanyData.getLastVipCarModification().equals(SharedPreferencesUtils.readVTicketTimestamp(this))) {
			(new GetVTicketList(this)).execute();
			SharedPreferencesUtils.writeVTicketTimestamp(this, CompanyData.getLastVipCarModification());
		}

		// The terms are downloaded only when the date changed and is not empty. The date is saved
		// even when empty, so the same value is not checked again.
		if (!CompanyData.getLastTermsAndConditionsDate().equals(SharedPreferencesUtils.readLastTermsAndConditionsDate(this))) {
			if (!TextUtils.isEmpty(CompanyData.getLastTermsAndConditionsDate())) {
				(new GetLocationTermsAndConditionsAndSaveToFile(getApplicationContext())).execute();
			}
			SharedPreferencesUtils.writeLastTermsAndConditionsDate(this, CompanyData.getLastTermsAndConditionsDate());
		}
	}

	/**
	 * Passes the cashier and shared-mode flags from CompanyData. finish removes this screen, so
	 * back from the PIN screen does not return to it.
	 */
	private void startEnterPinActivity() {
		final Intent pinEnterIntent = new Intent(getApplicationContext(), EnterPinActivity.class);
		pinEnterIntent.putExtra(EXTRA_CASHIER, CompanyData.getCashierAvailable());
		pinEnterIntent.putExtra(EXTRA_SHARED_MODE, CompanyData.getIsSharedMode());
		startActivity(pinEnterIntent);
		finish();
	}

	/**
	 * Acts only when the server reported a newest version. It stores the checksum, then starts a
	 * download if none is running and the expected APK file is not already present.
	 */
	private void checkAppUpdate() {
		if(CompanyData.getNewestAppVersion() != null) {
			SharedPreferencesUtils.writeVersionCheckSum(this, CompanyData.getCurrentAppCheckSum());
			if((((SMSValetApplication)getApplication()).getDownloadAppVersionTask() == null || ((SMSValetApplication)getApplication()).getDownloadAppVersionTask(EnterGuidActivity.this, null).getStatus() != AsyncTask.Status.RUNNING)
					&& !Utils.existsApkWithName(this, SharedPreferencesUtils.readNewApkFileName(this))) {
				Log.v("NewApp", "executing download task");
				SharedPreferencesUtils.writeVersionCodeBeforeUpdate(this, Utils.getVersionCode(this));
				Config.APK_SERVER_URL = CompanyData.getCurrentAppUrl();
				Log.v("NewApp", "apk url " + Config.APK_SERVER_URL);

				// An AsyncTask can run only once, so execute on a finished task throws
				// IllegalStateException. In that case a new task is created, stored and run.
				try{
					((SMSValetApplication)getApplication()).getDownloadAppVersionTask(EnterGuidActivity.this, null).execute();
				} catch (IllegalStateException e) {
					((SMSValetApplication)getApplication()).setDownloadAppVersionTask(new AsyncGetNewestAppVersion(EnterGuidActivity.this, null));
					((SMSValetApplication)getApplication()).getDownloadAppVersionTask(EnterGuidActivity.this, null).execute();
				}
			}
		}
	}

	@Override
	public void onLocationGUIDInvalidGUID(int i) {
		// The message appears only once four or more callbacks have been counted. It names
		// locGUID, which the watcher sets when nine digits are present.
		taskResultCount++;
		if (taskResultCount >= 4) {
			Utils.hideProgressDialog(this);
			String errorMessage = getResources().getText(R.string.provideduid).toString() + " " + locGUID + " " + getResources().getText(R.string.cantbefound).toString();
			ValetToast.Companion.makeText(EnterGuidActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onLocationGUIDFailure(int i) {
		// Acts once the round has at least four callbacks. An expired service shows its message
		// and resets the count. Otherwise it tries an offline login from cached company data.
		taskResultCount++;
		if (taskResultCount >= 4) {
			Utils.hideProgressDialog(this);
			Log.v("Offline_test", "employees onLocationGUIDFailure " + CompanyData.getEmployees());
			if (tasksResults[i] == ModelError.SERVICE_EXPIRED.getCode()) {
				ValetToast.Companion.makeText(getApplicationContext(), ModelError.SERVICE_EXPIRED.getText(this), Toast.LENGTH_LONG).show();
				taskResultCount = 0;
			} else {
				long lastOnlineTimestamp = SharedPreferencesUtils.readLastOnlineTimestamp(this);
				// 14400000 ms is four hours. Three hours since the last online contact (10800000
				// ms) loads the stored company data. Anything older asks the user first. A
				// timestamp of 0 skips both branches and uses the CompanyData already in memory.
				if (lastOnlineTimestamp > 0 && DateUtils.getCurrentServerTimeMillis() - lastOnlineTimestamp < 14400000L){
					CompanyData.setInstance(ConfigDatabaseHelper.getInstance(this).getFirstCompanyData(this));
				} else if (lastOnlineTimestamp > 0) {
					showWarningDialog();
					return;
				}
				// Offline login requires that the cached code match the typed one and that the
				// first cached employee have a positive id. The last successful server's host is
				// restored, and the per-task data is dropped.
				if (CompanyData.getlocGUID().equals(companyUIDEditText.getText().toString()) && CompanyData.getEmployees() != null && CompanyData.getEmployees().size() > 0 && CompanyData.getEmployees().get(0) != null && CompanyData.getEmployees().get(0).id > 0) {
					String pin = SharedPreferencesUtils.readHostPin(this);
					Config.setHostByPINAndServer(pin, SharedPreferencesUtils.readLastHostServer(this));
					CompanyData.setOfflineLogin(true);
					startEnterPinActivity();
					for (int i1 = 0; i1 < datas.length; i1++) {
						datas[i1] = null;
					}
				} else {
					ValetToast.Companion.makeText(getApplicationContext(), EnterGuidActivity.this.getString(R.string.server_connection_problem), Toast.LENGTH_SHORT).show();
					taskResultCount = 0;
				}
			}
		}
	}

	/**
	 * Asks whether to continue offline after more than four hours without a connection. Yes loads
	 * the stored company data regardless of age and, if the code and employees match, opens the
	 * PIN screen with the force-offline extra. No and close leave the screen unchanged.
	 */
	private void showWarningDialog() {
		CustomDialogFragment warningDialog = new CustomDialogFragment(
				3, getString(R.string.offline),
				getString(R.string.offline_more_than_message),
				getString(R.string.yes), getString(R.string.no),
				new CustomDialogFragment.CustomDialogFragmentCallback() {

					@Override
					public void onYesClicked() {
						CompanyData.setInstance(ConfigDatabaseHelper.getInstance(EnterGuidActivity.this).getFirstCompanyData(EnterGuidActivity.this));
						if (CompanyData.getlocGUID().equals(companyUIDEditText.getText().toString()) && CompanyData.getEmployees() != null && CompanyData.getEmployees().size() > 0 && CompanyData.getEmployees().get(0) != null && CompanyData.getEmployees().get(0).id > 0) {
							String pin = SharedPreferencesUtils.readHostPin(EnterGuidActivity.this);
							Config.setHostByPINAndServer(pin, SharedPreferencesUtils.readLastHostServer(EnterGuidActivity.this));
							CompanyData.setOfflineLogin(true);
							final Intent pinEnterIntent = new Intent(getApplicationContext(), EnterPinActivity.class);
							pinEnterIntent.putExtra(EXTRA_CASHIER, CompanyData.getCashierAvailable());
							pinEnterIntent.putExtra(EXTRA_SHARED_MODE, CompanyData.getIsSharedMode());
							pinEnterIntent.putExtra(EXTRA_FORCE_OFFLINE, true);
							startActivity(pinEnterIntent);
							finish();
							for (int i = 0; i < datas.length; i++) {
								datas[i] = null;
							}
						} else {
							ValetToast.Companion.makeText(getApplicationContext(), EnterGuidActivity.this.getString(R.string.server_connection_problem), Toast.LENGTH_SHORT).show();
							taskResultCount = 0;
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
				}, 0);
		warningDialog.show(getSupportFragmentManager(),
						"CustomDialogFragment");
	}
	
	/**
	 * A tap with an empty field enters service mode, shown by "*" after the version. The next tap
	 * strips the field to digits. With exactly four digits that Config maps to a host, it stores
	 * them as the host PIN and shows the host message. Either way, service mode ends.
	 */
	private View.OnClickListener onLogoClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (EnterGuidActivity.this.serviceMode) {//service mode: switch host by PIN
				
				final String pin = EnterGuidActivity.this.companyUIDEditText.getText().toString().replaceAll(UID_REGEX, "");
				if (pin.length() == 4) {
					final ModelHost host = Config.setHostByPIN(pin);
					if (host != null) {
						SharedPreferencesUtils.writeHostPin(EnterGuidActivity.this, pin);
						ValetToast.Companion.makeText(EnterGuidActivity.this, host.getMessage(), Toast.LENGTH_LONG).show();
						EnterGuidActivity.this.companyUIDEditText.setText("");
						EnterGuidActivity.this.tvVersion.setText(Utils.getVersion(EnterGuidActivity.this));
					}
				}
				EnterGuidActivity.this.serviceMode = false;
				EnterGuidActivity.this.tvVersion.setText(Utils.getVersion(EnterGuidActivity.this));
			} else {
				if (EnterGuidActivity.this.companyUIDEditText.length() == 0) {
					EnterGuidActivity.this.serviceMode = true;
					EnterGuidActivity.this.tvVersion.setText(Utils.getVersion(EnterGuidActivity.this) + "*");
				}
			}
		}
	};

	@Override
	public void onLocationGUIDDestinationServer(int i, String destinationServer) {
		if (destinationServer != null) {
			if (destinationServer.equalsIgnoreCase("a")) {
				if (i != 0) {
					for (int j = 0; j < locationTasks.length; j++) {
						if (j != 0) {
							locationTasks[j].cancel(true);
						}
						
					}
				}
			} else if (destinationServer.equalsIgnoreCase("b")) {
				if (i != 1) {
					for (int j = 0; j < locationTasks.length; j++) {
						if (j != 1) {
							locationTasks[j].cancel(true);
						}
						
					}
				}
			} else if (destinationServer.equalsIgnoreCase("c")) {
				if (i != 2) {
					for (int j = 0; j < locationTasks.length; j++) {
						if (j != 2) {
							locationTasks[j].cancel(true);
						}
						
					}
				}
			} else if (destinationServer.equalsIgnoreCase("d")) {
				if (i != 3) {
					for (int j = 0; j < locationTasks.length; j++) {
						if (j != 3) {
							locationTasks[j].cancel(true);
						}
						
					}
				}
			}
		}
		taskResultCount++;
		if (taskResultCount == 4) {// все результаты получены и в DestinationServer выбрали  
			onLocationGUIDFailure(i);
		}
	}

	@Override
	public void onLocationGUIDCancelled(int i) {
		taskResultCount++;
	}

	@Override
	public synchronized void onLocationGUIDPostExecute(int i, int result, String destServer, CompanyData.TemporaryCompanyData companyData) {
		taskResultCount++;
		tasksResults[i] = result;
		datas[i] = companyData;
		tasksDestServers[i] = destServer;
		if(!successBlock) {
			if (result == LocationGUID.RESPONSE_SUCCESS) {
				successBlock = true;
				for (LocationGUID t: locationTasks) {
					t.cancel(true);
				}
				onLocationGUIDSuccess(i);
			} else if (taskResultCount == 4) {
				Config.successBlock = false;
				// A success can already be stored when its earlier callback arrived while
				// successBlock was set, so the table is scanned before any failure is reported.
				for (int j = 0; j < tasksResults.length; j++) {
					if (tasksResults[j] == LocationGUID.RESPONSE_SUCCESS) {
						onLocationGUIDSuccess(j);
						for (int k = 0; k < tasksResults.length; k++) {
							tasksResults[k] = -1;
							tasksDestServers[k] = null;
						}
						return;
					}
				}
				// A redirect is decided by the named server's own result. For example, [invalid,
				// redirect "A", fail, fail] finds "A", sees that task 0 was invalid and reports an
				// invalid code.
				for (int j = 0; j < tasksResults.length; j++) {
					if (tasksResults[j] == LocationGUID.RESPONSE_DESTINATION_SERVER) {
						final String str = tasksDestServers[j];
						if (str != null) {
							if (str.equalsIgnoreCase("A")) {
								if (tasksResults[0] == LocationGUID.RESPONSE_INVALID_GUID) {
									onLocationGUIDInvalidGUID(0);
									for (int k = 0; k < tasksResults.length; k++) {
										tasksResults[k] = -1;
										tasksDestServers[k] = null;
									}
									return;
								}
								onLocationGUIDFailure(0);
								for (int k = 0; k < tasksResults.length; k++) {
									tasksResults[k] = -1;
									tasksDestServers[k] = null;
								}
								return;
							} else if (str.equalsIgnoreCase("B")) {
								if (tasksResults[1] == LocationGUID.RESPONSE_INVALID_GUID) {
									onLocationGUIDInvalidGUID(1);
									for (int k = 0; k < tasksResults.length; k++) {
										tasksResults[k] = -1;
										tasksDestServers[k] = null;
									}
									return;
								}
								onLocationGUIDFailure(1);
								for (int k = 0; k < tasksResults.length; k++) {
									tasksResults[k] = -1;
									tasksDestServers[k] = null;
								}
								return;
							} else if (str.equalsIgnoreCase("C")) {
								if (tasksResults[2] == LocationGUID.RESPONSE_INVALID_GUID) {
									onLocationGUIDInvalidGUID(2);
									for (int k = 0; k < tasksResults.length; k++) {
										tasksResults[k] = -1;
										tasksDestServers[k] = null;
									}
									return;
								}
								onLocationGUIDFailure(2);
								for (int k = 0; k < tasksResults.length; k++) {
									tasksResults[k] = -1;
									tasksDestServers[k] = null;
								}
								return;
							} else if (str.equalsIgnoreCase("D")) {
								if (tasksResults[3] == LocationGUID.RESPONSE_INVALID_GUID) {
									onLocationGUIDInvalidGUID(3);
									for (int k = 0; k < tasksResults.length; k++) {
										tasksResults[k] = -1;
										tasksDestServers[k] = null;
										datas[k] = null;
									}
									return;
								}
								onLocationGUIDFailure(3);
								for (int k = 0; k < tasksResults.length; k++) {
									tasksResults[k] = -1;
									tasksDestServers[k] = null;
								}
								return;
							}
						}
					}
				}	
				// Without a redirect, the first invalid-code or expired-service entry by index
				// decides. An invalid code shows the "can't be found" message, and an expired
				// service goes to the failure handler.
				for (int j = 0; j < tasksResults.length; j++) {
					if (tasksResults[j] == LocationGUID.RESPONSE_INVALID_GUID) {
						onLocationGUIDInvalidGUID(j);
						for (int k = 0; k < tasksResults.length; k++) {
							tasksResults[k] = -1;
							tasksDestServers[k] = null;
						}
						return;
					} else if (tasksResults[j] == ModelError.SERVICE_EXPIRED.getCode()) {
						onLocationGUIDFailure(j);
						for (int k = 0; k < tasksResults.length; k++) {
							tasksResults[k] = -1;
							tasksDestServers[k] = null;
						}
						return;
					}
				}
				// None of the specific cases matched, so the failure path, including a possible
				// offline login, runs for the task that arrived last.
				onLocationGUIDFailure(i);
				for (int k = 0; k < tasksResults.length; k++) {
					tasksResults[k] = -1;
					tasksDestServers[k] = null;
				}
			}
		}
	}
	
	private TextWatcher companyUidTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Autoformat 123-456-789 from 123456789
			String data = s.length()>11?s.toString().substring(0, 11):s.toString();
			data = data.replaceAll(UID_REGEX, "");
			String formatedData="";
			String temp;
			final int len = data.length();
			temp = data.substring(0,len>3?3:len);
			formatedData+=temp;
			if (len>3) {
				temp = data.substring(3,len>6?6:len);
				formatedData+="-"+temp;
			}
			if (len>6) {
				temp = data.substring(6,len>9?9:len);
				formatedData+="-"+temp;
			}
			// Nine digits enable OK. Auto lookup also needs the raw text to be at most 11
			// characters and no permission dialog to be open.
			if (len == 9) {
				buttonOk.setEnabled(true);
				if (autoLocGUID && s.length() <= 11) {
					if (s.toString().equals("000-000-000")) {
						resetAllData();
					} else {
						if (!isPermissionDialogShown) {
							if (!autoLogin()) {
								for (int i = 0; i < locationTasks.length; i++) {
									taskResultCount = 0;
									locationTasks[i] = new LocationGUID(formatedData, EnterGuidActivity.this, Utils.getVersionName(getApplicationContext()), Utils.getVersionCode(getApplicationContext()), EnterGuidActivity.this);
									locationTasks[i].setTaskNumber(i);
									locationTasks[i].execute(Config.getHostByPINAndServer(SharedPreferencesUtils.readHostPin(EnterGuidActivity.this), i).getHost());
								}
							}
						}
					}
				}
				locGUID = formatedData;
			} else {
				buttonOk.setEnabled(false);
			}
			// The watcher is detached while the formatted text is written back, because setText
			// would otherwise call it again. The cursor is then placed at the end.
			companyUIDEditText.removeTextChangedListener(this);
			companyUIDEditText.setText(formatedData);
			companyUIDEditText.setSelection(formatedData.length());
			companyUIDEditText.addTextChangedListener(this);
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is ignored during an offline login and otherwise closes the screen. The method
		// always returns false and does not call super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (CompanyData.isOfflineLogin()) {
				return false;
			}
			finish();
		}
		return false;
	}

	public void checkIfUpdateSuccessful() {
		// A stored pre-update version code lower than the running one means an update was
		// installed. The current code is stored and the saved APK file name is cleared.
		if (SharedPreferencesUtils.readVersionCodeBeforeUpdate(this) < Utils.getVersionCode(this)) {
			SharedPreferencesUtils.writeVersionCodeBeforeUpdate(this, Utils.getVersionCode(this));
			SharedPreferencesUtils.writeNewApkFileName(this, "");
		}
	}

	/**
	 * Yes and close both open the app settings and clear the dialog flag, so the next onResume can
	 * request the permissions again.
	 */
	private CustomDialogFragment.CustomDialogFragmentCallback permissionDialogCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {
		@Override
		public void onYesClicked() {
			onClose();
		}

		@Override
		public void onClose() {
			openAppSettings();
			EnterGuidActivity.this.isPermissionDialogShown = false;
		}

		@Override
		public void on3rdClicked() {

		}

		@Override
		public void onNoClicked() {

		}
	};

	/**
	 * Opens the system details page for this package, where the user can grant the denied
	 * permissions.
	 */
	private void openAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivity(intent);
	}
}

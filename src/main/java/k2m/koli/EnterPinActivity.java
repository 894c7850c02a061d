/*
 * Collects an employee PIN from an on-screen numpad and turns it into a login for one work area,
 * with offline fallbacks and an in-app update prompt. Digits build up pinString, and once it
 * reaches CompanyData.getPinLength() the employee is looked up locally, after a server refresh
 * through LocationGUID if needed. Login() then picks the area, either directly or through the
 * AreaFragment picker, whose result is launched from onPostResume. LoginData reports back through
 * the onLoginData callbacks, which open MainScreenActivity or fall back to goOfflineToDashboard.
 * The static areaId and loginData outlive a recreated activity, and pin text and download state
 * are carried through the saved-instance Bundle.
 */
package k2m.koli;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;

import k2m.koli.dialog.AreaFragment;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.model.ModelArea;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelEmployeeLogin;
import k2m.koli.model.ModelEmployeeRole;
import k2m.koli.model.ModelError;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.task.LocationGUID;
import k2m.koli.task.LoginData;
import k2m.koli.utils.Config;
import k2m.koli.utils.ConfigDatabaseHelper;
import k2m.koli.utils.CrashUtils;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.LocaleHelper;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;
import k2m.koli.version_update.AsyncGetNewestAppVersion;

/**
 * Acts as the callback target for the numpad, the LoginData task and the application's APK
 * download task, so all of their results arrive on this instance.
 */
public class EnterPinActivity extends FragmentActivity implements TextWatcher, KeyboardNumpad.KeyboardNumpadCallback, LoginData.LoginDataCallback, AsyncGetNewestAppVersion.GetNewestAppVersionCallback {
    private static final String TAG = "EnterPinKeyActivity";

    private EditText pinEditText;
    private LinearLayout llDownloading;
    private ProgressBar pbDownloading;
    private TextView tvDownloading;
    private Button btUpdateNow;
    private String pinString = "";
    /**
     * Static so a chosen area outlives recreation; -1 means no area is chosen yet, and
     * onPostResume and onLoginDataSuccess both test or reset it against that value.
     */
    private static long areaId = -1;
    /**
     * Static so a running login task outlives recreation; it is nulled after every terminal login
     * outcome, so a non-null value means a login is still pending.
     */
    private static LoginData loginData;
    /**
     * Restored from the saved Bundle so the "download finished" panel and the update button
     * reappear after recreation.
     */
    private boolean downloadFinished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView so that the
        // inflated views use it; the dark app theme is swapped for a PIN-screen variant.
        if (Config.getTheme() == R.style.Theme_Dark) {
            setTheme(R.style.Activity_EnterPIN_Dark);
        } else {
            setTheme(Config.getTheme());
        }

        CompanyData.setDeviceId(SharedPreferencesUtils.readDeviceId(this));

        // Re-attaches the shared download task to this instance before anything else, so progress
        // and success callbacks reach the views created below rather than a destroyed activity.
        SMSValetApplication application = (SMSValetApplication) getApplication();
        application.getDownloadAppVersionTask(this, this).setCallback(this);

        // A login started by a previous instance keeps running; redirecting its callback makes its
        // result land here.
        if (loginData != null)
            loginData.updateCallback(this);


        super.onCreate(savedInstanceState);

        setContentView(R.layout.pinenter_new);


        Log.v("Offline_", "EnterPIn on Create employees " + CompanyData.getEmployees());


        if (CompanyData.isOfflineLogin()) {
            ((TextView) findViewById(R.id.tvoffline)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.tvoffline)).setVisibility(View.GONE);
        }
        // Clears the company timestamp on every entry to this screen; openMainScreenView clears it
        // again before leaving.
        CompanyData.setTimestamp(null);

        // Stops the main screen's car-list refresh and closes it, so that screen is not left
        // running behind the PIN screen.
        if (MainScreenActivity._instance != null) {
            MainScreenActivity._instance.stopGetCarList();
            MainScreenActivity._instance.finish();
        } else {
            Log.v("No_cars_test", "MainScreenActivity instance null");
        }

        Printer.lastPrinterMac = SharedPreferencesUtils.readLastPrinterMac(this);
        Button changeCUIDButton = (Button) findViewById(R.id.changeCUIDButton);
        TextView companyNameTextView = (TextView) findViewById(R.id.companyNameTextView);
        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        tvVersion.setText(Utils.getVersion(this));

        llDownloading = findViewById(R.id.llDownload);
        pbDownloading = findViewById(R.id.pbDownloadingProgress);
        tvDownloading = findViewById(R.id.tvDownloading);
        btUpdateNow = findViewById(R.id.btUpdateNow);
        // The update button stays hidden until a download is known to have finished, either
        // through onGetNewestAppVersionSuccess or the restored downloadFinished flag.
        btUpdateNow.setVisibility(View.GONE);
        btUpdateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From Android O an app needs the user's permission to install packages; without
                // it the settings page opens with request code 84, and onActivityResult clicks
                // this button again when that returns RESULT_OK.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean hasPermission = getPackageManager().canRequestPackageInstalls();
                    if (!hasPermission) {
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", getPackageName()))), 84);
                        return;
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String apkFileName = SharedPreferencesUtils.readNewApkFileName(EnterPinActivity.this);


                    File fileApk = getFileStreamPath(apkFileName);
                    Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    Uri apkUri =
                            FileProvider.getUriForFile(EnterPinActivity.this, "k2m.koli", fileApk);
                    install.setData(apkUri);
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(install);
                } else {
                    String apkFileName = SharedPreferencesUtils.readNewApkFileName(EnterPinActivity.this);

                    File file = getFileStreamPath(apkFileName);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });

        // Extras are optional; without them the cashier and shared-mode flags keep whatever
        // CompanyData already holds.
        if(getIntent().getExtras() != null) {
            CompanyData.setCashierAvailable(getIntent().getExtras().getBoolean("cashier", false));
            CompanyData.setIsSharedMode(getIntent().getExtras().getBoolean("sharedmode", false));
        }
        // Phones are locked to portrait, and the static smartphone flag tells MainScreenActivity
        // which layout mode applies.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            MainScreenActivity.smartphone = true;
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }



        pinEditText = (EditText) findViewById(R.id.pinEditText);
        pinEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pinEditText.setText("");
        // TYPE_NULL stops the system keyboard from opening for this field, so the numpad is the
        // only way to enter digits.
        pinEditText.setInputType(InputType.TYPE_NULL);


        // The watcher's afterTextChanged clears the field and pinString when the text grows past
        // the PIN length.
        pinEditText.addTextChangedListener(this);
        pinEditText.setInputType(InputType.TYPE_NULL);


        // Attaches the numpad to its layout with this activity as KeyboardNumpadCallback, so each
        // key press lands in the keyboardNumpad methods below.
        new KeyboardNumpad(findViewById(R.id.keyboardNumeric), this, 2);

        // Switches to GUID entry with "change" set and closes this screen, so Back does not return
        // to the old company's PIN screen.
        changeCUIDButton.setOnClickListener(v -> {
            Intent i = new Intent(this, EnterGuidActivity.class);
            i.putExtra("change", true);
            startActivity(i);
            finish();
        });

        companyNameTextView.setText(CompanyData.getName());

        // Persists the company GUID and name every time the screen opens; autologin reads the GUID
        // back from the same preferences.
        saveCompanyDataPref();

        hideKeyboard();

        // Restores the masked text, the real digits and the download state saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            pinEditText.setText(savedInstanceState.getString("pinEditText"));
            pinString = savedInstanceState.getString("pinString");
            downloadFinished = savedInstanceState.getBoolean("downloadFinished");
        }

        Log.v(TAG, "CompanyData.getAreaList().size:" + CompanyData.getAreaList().size());
        Log.v(TAG, "is task running? " + ((SMSValetApplication)getApplication()).getDownloadAppVersionTask(this, this).isRunning());
        // When no download is running, a finished APK on disk offers an install dialog; whether
        // the download panel shows a finished state or is hidden depends on downloadFinished.
        if (((SMSValetApplication)getApplication()).getDownloadAppVersionTask(this, this).getStatus() != AsyncTask.Status.RUNNING) {
            Log.v(TAG, "apkFileName " + SharedPreferencesUtils.readNewApkFileName(this));
            if (Utils.existsApkWithName(this, SharedPreferencesUtils.readNewApkFileName(this))) {
                // The dialog's "update now" path repeats the update button's logic: the O
                // install-permission check with request code 84, then a FileProvider or file URI
                // depending on the Android version.
                CustomDialogFragment customDialogFragment = new CustomDialogFragment(3, getString(R.string.new_version), getString(R.string.new_version_downloaded), getString(R.string.update_now), getString(R.string.update_later), new CustomDialogFragment.CustomDialogFragmentCallback() {

                    @Override
                    public void onYesClicked() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            boolean hasPermission = getPackageManager().canRequestPackageInstalls();
                            if (!hasPermission) {
                                startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", getPackageName()))), 84);
                                return;
                            }
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            String apkFileName = SharedPreferencesUtils.readNewApkFileName(EnterPinActivity.this);


                            File fileApk = getFileStreamPath(apkFileName);
                            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                            Uri apkUri =
                                    FileProvider.getUriForFile(EnterPinActivity.this, "k2m.koli", fileApk);
                            install.setData(apkUri);
                            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(install);
                        } else {
                            String apkFileName = SharedPreferencesUtils.readNewApkFileName(EnterPinActivity.this);

                            File file = getFileStreamPath(apkFileName);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onNoClicked() {

                    }

                    @Override
                    public void on3rdClicked() {

                    }

                    @Override
                    public void onClose() {

                    }
                }, 0);
                customDialogFragment.show(getSupportFragmentManager(), "updateDialog");

                // With a downloaded APK present, the panel switches to its finished state only if
                // this instance or its saved state saw the download complete; otherwise it is
                // hidden.
                if (downloadFinished) {
                    btUpdateNow.setVisibility(View.VISIBLE);
                    pbDownloading.setVisibility(View.GONE);
                    tvDownloading.setText(getString(R.string.download_finished));
                } else {
                    llDownloading.setVisibility(View.GONE);
                }
            } else {
                if (downloadFinished) {
                    btUpdateNow.setVisibility(View.VISIBLE);
                    pbDownloading.setVisibility(View.GONE);
                    tvDownloading.setText(getString(R.string.download_finished));
                } else {
                    llDownloading.setVisibility(View.GONE);
                }
            }
        } else if (((SMSValetApplication)getApplication()).getDownloadAppVersionTask(this, this).getStatus() == AsyncTask.Status.RUNNING) {
            // A download still in progress keeps the panel visible so that
            // onAsyncGetNewestAppVersionProgressUpdate can move the progress bar.
            llDownloading.setVisibility(View.VISIBLE);
        } else
            llDownloading.setVisibility(View.GONE);

        // Runs last so that every view and the download state are set up first; a successful
        // autologin finishes this activity immediately.
        autologin();

    }



    /**
     * Stores the current company's GUID and name in preferences so later launches and autologin
     * can find the company.
     */
    private void saveCompanyDataPref() {
        SharedPreferencesUtils.writeCompanyGUID(EnterPinActivity.this, CompanyData.getlocGUID());
        SharedPreferencesUtils.writeCompanyName(EnterPinActivity.this, CompanyData.getName());

        Log.v(TAG, "CompanyData.getlocGUID(): " + CompanyData.getlocGUID() + " CompanyData.getName(): " + CompanyData.getName());
    }

    /**
     * - autologin po zamknięciu sms valeta (pin, company guid, timestamp)
     * - user z automatu OFFLINE
     */
    public boolean autologin() {
        // Both the stored timestamp and now are in minutes; for example, a stored 1000 with now
        // 1010 gives 10 and passes, while now 1020 gives 20 and a clock behind the stored value
        // gives a negative difference, and both of those fail.
        String pin = SharedPreferencesUtils.readAutologinPin(this);
        String companyGuid = SharedPreferencesUtils.readCompanyGUID(this);
        long timestamp = SharedPreferencesUtils.readAutologinTimestampMinutes(this);
        long now = DateUtils.getCurrentServerTimeMillis() / 60000;

        // Every part of the stored state has to be present: a non-empty GUID, a non-empty PIN and
        // a positive timestamp within the last 15 minutes.
        if (companyGuid != null && companyGuid.length() > 0 && pin != null && pin.length() > 0 && timestamp > 0 && (now - timestamp) <= 15 && (now - timestamp) >= 0) {
            // Also needs a loaded employee list whose first entry has a positive id; otherwise the
            // method falls through and returns false.
            if (CompanyData.getEmployees() != null && CompanyData.getEmployees().size() > 0 && CompanyData.getEmployees().get(0) != null && CompanyData.getEmployees().get(0).id > 0) {
                CompanyData.setAfterLogin(true);
                CompanyData.setOfflineLogin(true);
                // The stored PIN and timestamp are cleared before navigation, so a given set of
                // stored autologin data can succeed only once.
                SharedPreferencesUtils.writeAutologinPin(this, null);
                SharedPreferencesUtils.writeAutologinTimestampMinutes(this, 0);
                openMainScreenView();

                return true;
            }
        }

        return false;
    }

    /**
     * Resets per-session state and starts MainScreenActivity as a new task clearing anything above
     * it, then finishes this screen.
     */
    public void openMainScreenView() {
        CompanyData.setTimestamp(null);
        CompanyData.setLogout(false);

        // Caches the result of calculateAnyPricingOfColor for the new session.
        CompanyData.setAnyPricingOfColor(CompanyData.calculateAnyPricingOfColor());

        Intent intent = new Intent(getApplicationContext(), MainScreenActivity.class);

        // Clears the static car selections so the main screen does not show a car from a previous
        // employee's session.
        MainScreenActivity.selectedCar = null;
        TicketInfoFragment.carData = null;

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);


        Log.v("Offline_test", "CASHIER AVAILABLE " + CompanyData.getCashierAvailable());
       // Resets the stored request wait times in the local database before the main screen starts.
       DatabaseHelper.getInstance(this).resetRequestsWaitTime();
        startActivity(intent);
        finish();


    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Hides the soft keyboard on every resume; any exception from that is printed and ignored so
     * that super.onResume still runs.
     */
    @Override
    protected void onResume() {
        try {
            hideKeyboard();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        super.onResume();
    }

    /**
     * Starts the login once an area has been picked and the PIN is complete, which is the case
     * after AreaFragment returns because onActivityResult runs before the activity resumes.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.v(TAG, "onPostResume areaId:" + areaId + " pinString:" + pinString);

        if (areaId != -1 && pinString != null && pinString.length() == CompanyData.getPinLength()) {
            // The null check keeps a login that is already pending, for example one carried over a
            // recreation, from being started a second time.
            if (loginData == null) {
                loginData = new LoginData(pinString,
                        this, areaId, SharedPreferencesUtils.readDeviceId(this));
                loginData.execute();
            }
        }
    }

    /**
     * Text longer than the PIN length resets both the masked field and pinString; the nested
     * setText("") fires this watcher again but with empty text, so it does not loop.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s.toString().length() > CompanyData.getPinLength()) {
            pinEditText.setText("");
            pinString = "";
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Needs pinEditText to be assigned, since its window token identifies the window whose
     * keyboard is hidden.
     */
    protected void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(pinEditText.getWindowToken(), 0);
    }

    /**
     * pinString holds the real digits while the field shows one "*" per digit; for example, with a
     * PIN length of 4, the fourth digit makes pinString "1234", the field shows "****", and the
     * lookup below runs.
     */
    @Override
    public void keyboardNumpadAddChar(String character) {
        String s = pinEditText.getText().toString();
        // Once the PIN is complete, further digits are ignored, so a duplicate press cannot start
        // a second lookup.
        if (pinString.length() < CompanyData.getPinLength()) {
            pinString += character;
            pinEditText.setText(s + "*");
        } else if (pinString.length() == CompanyData.getPinLength()) {
            return;
        }
        if(pinString.length() == CompanyData.getPinLength()) {

            // An unknown PIN may belong to an employee added since the company data was last
            // loaded, so the data is refreshed from the server before the PIN is rejected.
            if(ModelEmployee.findEmpByPin(pinString) == null) {

                // Every outcome hides the progress dialog; only success stays on this screen, and
                // every other result finishes it and returns to GUID entry.
                LocationGUID locationGUID = new LocationGUID(CompanyData.getlocGUID(), new LocationGUID.LocationGUIDCallback() {
                    @Override
                    public void onLocationGUIDPreExecute(int loginCallId) {
                        Utils.showProgressDialog(EnterPinActivity.this, getString(R.string.loading_2), getString(R.string.please_wait), false);
                    }

                    @Override
                    public void onLocationGUIDSuccess(int loginCallId) {
                        Utils.hideProgressDialog(EnterPinActivity.this);
                        // Checks the refreshed employee list; a PIN that is still unknown shows an
                        // error dialog and clears the entry so the user can retry.
                        if (ModelEmployee.findEmpByPin(pinString) == null) {
                            new CustomDialogFragment(5, getString(R.string.error),
                                    getString(R.string.employee_not_found)).show(getSupportFragmentManager(), "CustomDialogFragment");
                            pinEditText.getText().clear();
                            pinString = "";
                        } else {
                            Login();
                        }
                    }

                    @Override
                    public void onLocationGUIDInvalidGUID(int loginCallId) {
                        Utils.hideProgressDialog(EnterPinActivity.this);
                        finish();
                        startActivity(new Intent(EnterPinActivity.this, EnterGuidActivity.class));
                    }

                    @Override
                    public void onLocationGUIDFailure(int loginCallId) {
                        Utils.hideProgressDialog(EnterPinActivity.this);
                        finish();
                        startActivity(new Intent(EnterPinActivity.this, EnterGuidActivity.class));
                    }

                    @Override
                    public void onLocationGUIDDestinationServer(int loginCallId, String destinationServer) {
                        Utils.hideProgressDialog(EnterPinActivity.this);
                        finish();
                        startActivity(new Intent(EnterPinActivity.this, EnterGuidActivity.class));
                    }

                    @Override
                    public void onLocationGUIDCancelled(int loginCallId) {
                        Utils.hideProgressDialog(EnterPinActivity.this);
                        finish();
                        startActivity(new Intent(EnterPinActivity.this, EnterGuidActivity.class));
                    }

                    @Override
                    public void onLocationGUIDPostExecute(int loginCallId, int responseCode, String destinationServer, CompanyData.TemporaryCompanyData temporaryCompanyData) {
                        Utils.hideProgressDialog(EnterPinActivity.this);
                        finish();
                        startActivity(new Intent(EnterPinActivity.this, EnterGuidActivity.class));
                    }
                }, Utils.getVersionName(getApplicationContext()), Utils.getVersionCode(getApplicationContext()), this);
                // Runs the refresh against the configured host, and the callbacks above take over
                // from here.
                locationGUID.execute(Config.HOST_URL);

            }
            else
                Login();
        }
    }

    /**
     * Removes the last masked character and keeps pinString the same length as the field.
     */
    @Override
    public void keyboardNumpadDeleteChar() {
        String s = pinEditText.getText().toString();
        if (s.length() > 0) {
            pinEditText.setText(s.substring(0, s.length() - 1));

            if (pinString.length() > 0)
                pinString = pinString.substring(0, s.length() - 1);

        }
    }

    /**
     * Discards everything entered so far.
     */
    @Override
    public void keyboardNumpadOK() {
        pinEditText.setText("");
        pinString = "";
    }

    @Override
    public void keyboardNumpadDeleteCharLongPress() {
    }

    /**
     * Shows a modal progress dialog while LoginData runs; every onLoginData outcome except
     * onLoginDataSuccess hides it, and success ends by finishing this screen.
     */
    @Override
    public void onLoginDataPreExecute() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);


        Log.v("Offline_", "Login pre employees " + CompanyData.getEmployees());
        Utils.showProgressDialog(this, getString(R.string.logging_in), getString(R.string.please_wait), false);
    }

    /**
     * Called when LoginData succeeds; it copies the session into CompanyData, sets the locale and
     * opens the main screen.
     */
    @Override
    public void onLoginDataSuccess() {

        // Blocks an employee whose role id matches EmployeeRole.BELLMAN when the company has the
        // bellman module off, clearing the entry and the pending task.
        if (!CompanyData.isBellmanModuleEnabled() && CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
            Utils.hideProgressDialog(this);
            pinString = "";
            pinEditText.setText("");
            new CustomDialogFragment(1, ModelError.BELLMAN_NOT_ENABLED.getCode())
                    .show(getSupportFragmentManager(), "CustomDialogFragment");
            loginData = null;
            return;
        }

        // An Arabic locale is replaced with English before it is saved and applied; any other
        // language is kept as it is.
        String language = CompanyData.getLocale().toString();

        if (language.startsWith("ar")) {
            language = "en";
        }

        SharedPreferencesUtils.writeCultureName(this, language);
        LocaleHelper.INSTANCE.updateLocale(this, language);

        ModelEmployee employee = null;
        // Fills the session PIN and employee id from the employee list only if no PIN is set yet;
        // an employee with id 0 is not used.
        if (CompanyData.getPin() == null || CompanyData.getPin().length() == 0) {
            for (ModelEmployee emp : CompanyData.getEmployees()) {
                if (emp.pin.equals(pinString)) {
                    employee = emp;
                    break;
                }
            }
            if (employee != null && employee.id != 0) {
                CompanyData.setPin(employee.pin);
                CompanyData.setEmployeeId(String.valueOf(employee.id));
            }
        }
        // Switching to a different valid area drops the cached car list so that the main screen
        // loads the new area's cars.
        if (CompanyData.getAreaId() != areaId && areaId > 0) {
            CompanyData.setAreaId(areaId);
            CompanyData.getInstance().cars = null;
        }

        // An area id with no matching area turns key control off instead of failing.
        ModelArea area = CompanyData.getAreaById(CompanyData.getAreaId());
        CompanyData.setAreaKeyController(area != null ? area.isKeyControl() : false);
        CompanyData.setAreaKCData();

        Log.v("Offline_", "Login pre success " + CompanyData.getEmployees());

        // Resetting to -1 stops onPostResume from starting another login for this PIN.
        areaId = -1;
        CompanyData.setTicketsSort(SharedPreferencesUtils.readTicketsSortType(this));

        CrashUtils.INSTANCE.saveCrashData();

        // The flags are set around openMainScreenView in this order, so the offline flag is
        // cleared only after the main screen has been started.
        CompanyData.setAfterLogin(true);
        openMainScreenView();
        CompanyData.setOfflineLogin(false);
        loginData = null;

    }

    /**
     * Called for a rejected PIN; the entry is cleared for a new attempt and the task reference is
     * dropped so that a new login can start.
     */
    @Override
    public void onLoginDataInvalidPin() {
        Utils.hideProgressDialog(this);
        pinString = "";
        pinEditText.setText("");
        ValetToast.Companion.makeText(getApplicationContext(), getResources().getText(R.string.incorrectpin).toString(), Toast.LENGTH_SHORT).show();
        loginData = null;

        Log.v(TAG, "EnterPinKeyActivity Finish InvalidPin");
    }


    /**
     * Called when the server login fails; expired service ends the attempt, and any other error
     * may lead to an offline login depending on how long ago the device was last online.
     */
    @Override
    public void onLoginDataServerError(int errorCode) {

        String language = CompanyData.getLocale().getLanguage();

        if (language.startsWith("ar")) {
            language = "en";
        }

        SharedPreferencesUtils.writeCultureName(this, language);
        LocaleHelper.INSTANCE.updateLocale(this, language);

        Log.v("Login", "errorCode: " + errorCode);
        Utils.hideProgressDialog(this);

        // Expired service is never allowed to fall back to offline login.
        if (errorCode == ModelError.SERVICE_EXPIRED.getCode()) {
            ValetToast.Companion.makeText(getApplicationContext(), ModelError.SERVICE_EXPIRED.getText(this), Toast.LENGTH_SHORT).show();
            pinString = "";
            pinEditText.setText("");
            loginData = null;
            return;
        }
        // A last-online time within 4 hours, which is 14,400,000 ms, reloads the company data from
        // the local config database and goes offline straight away; for example, a timestamp 3
        // hours old qualifies.
        long timestamp = SharedPreferencesUtils.readLastOnlineTimestamp(this);

        // Cztery godziny w milisekundach
        long FOUR_HOURS = 60 /*M*/ * 60 /*S*/ * 1000 /*M*/ * 4 /*H*/;

        // An older timestamp asks the user first, unless the intent carries force_offline set to
        // true; a timestamp of 0 skips both branches and goes offline directly with the server's
        // error code.
        if (timestamp > 0 && (DateUtils.getCurrentServerTimeMillis() - timestamp < FOUR_HOURS)) {
            CompanyData.setAreaId(areaId);
            CompanyData.updateCompanyData(0, ConfigDatabaseHelper.getInstance(this).getFirstCompanyData(this));
        }
        else if (timestamp > 0 && (!getIntent().hasExtra("force_offline") || !getIntent().getBooleanExtra("force_offline", false))) {
            new CustomDialogFragment(3, getString(R.string.offline),
                    getString(R.string.offline_more_than_message), getString(R.string.yes), getString(R.string.no), new CustomDialogFragment.CustomDialogFragmentCallback() {
                @Override
                public void onYesClicked() {
                    // The company data is reloaded only if no CompanyData instance exists, then
                    // the offline attempt runs with the fixed error code 2999 to show if it fails.
                    if (CompanyData._instance == null) {
                        CompanyData.setAreaId(areaId);
                        CompanyData.updateCompanyData(0, ConfigDatabaseHelper.getInstance(EnterPinActivity.this).getFirstCompanyData(EnterPinActivity.this));
                    }
                    goOfflineToDashboard(2999);
                }

                @Override
                public void onNoClicked() {
                    pinString = "";
                    pinEditText.setText("");
                }

                @Override
                public void on3rdClicked() {

                }

                @Override
                public void onClose() {
                    pinString = "";
                    pinEditText.setText("");
                }
            }, 0).show(getSupportFragmentManager(), "CustomDialogFragment");
            // Returns without waiting for the dialog; the user's choice carries on in the
            // callbacks above.
            loginData = null;
            return;
        }

        goOfflineToDashboard(errorCode);
        loginData = null;

    }

    /**
     * Completes a login without the server using the cached employee list, and shows errorCode in
     * an error dialog if the PIN cannot be matched.
     */
    private void goOfflineToDashboard(int errorCode) {
        ModelEmployee employee;
        Log.v("Offline_","enterPIN loginFail " + CompanyData.getEmployees());
        Log.v("Login", "areaId " + CompanyData.getAreaId() + " : " + areaId);



        // Counts as a manual offline login only when offline mode is switched on here, which needs
        // a loaded employee list and a session area equal to the picked areaId; only that case
        // records a login entry below.
        boolean manualOfflineLogin = false;
      if (CompanyData.getEmployees() != null && CompanyData.getAreaId() == areaId) {
            if (CompanyData.isOfflineLogin() == false) {
                manualOfflineLogin = true;
            }
            CompanyData.setOfflineLogin(true);
        }

        employee = null;
        if (CompanyData.getEmployees() != null) {
            if (CompanyData.isOfflineLogin()) {
                for (ModelEmployee emp : CompanyData.getEmployees()) {
                    if (emp.pin.equals(pinString)) {
                        employee = emp;
                        break;
                    }
                }

                // An employee with id 0 is treated as not found.
                if (employee != null && employee.id != 0) {
                    // here, logged offline
                    CompanyData.setTicketsSort(SharedPreferencesUtils.readTicketsSortType(this));

                    CompanyData.setPin(employee.pin);
                    CompanyData.setEmployeeId(String.valueOf(employee.id));

                    CrashUtils.INSTANCE.saveCrashData();

                    CompanyData.setAfterLogin(true);



                    // The cashier flag follows the role chosen during area selection, not the
                    // employee's full list of roles.
                    if (CompanyData.getEmployeeRoleId() == EmployeeRole.CASHIER.getId())
                        CompanyData.setCashierAvailable(true);
                    else
                        CompanyData.setCashierAvailable(false);

                    // The login is saved locally, presumably to be sent later, with action type 1,
                    // the area and the role; employee id "0" is skipped.
                    if (manualOfflineLogin && !CompanyData.getEmployeeId().equals("0")) {
                        ModelEmployeeLogin employeeLogin = new ModelEmployeeLogin();
                        employeeLogin.setActionTime(DateUtils.getCurrentServerTimeMillis());
                        employeeLogin.setActionType(1);
                        employeeLogin.setAreaId(CompanyData.getAreaId());
                        employeeLogin.setRoleId(CompanyData.getEmployeeRoleId());
                        employeeLogin.setEmployeeId(Long.parseLong(CompanyData.getEmployeeId()));
                        employeeLogin.setCashier(CompanyData.getEmployeeRoleId() == EmployeeRole.CASHIER.getId());
                        employeeLogin.saveOffline(this);
                    }

                    openMainScreenView();
                    return;
                } else {
                    // The three error branches do the same thing: show errorCode in a dialog,
                    // ignore any failure to show it, and clear the entry.
                    if (getSupportFragmentManager() != null) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        CustomDialogFragment fragment = new CustomDialogFragment(1,
                                errorCode);
                        try {
                            fragment.show(ft, "dialog");
                        } catch (Exception e) {

                        }
                    }

                    pinString = "";
                    pinEditText.setText("");
                    return;
                }
            } else {
                if (getSupportFragmentManager() != null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    CustomDialogFragment fragment = new CustomDialogFragment(1,
                            errorCode);
                    try {
                        fragment.show(ft, "dialog");
                    } catch (Exception e) {

                    }
                }

                pinString = "";
                pinEditText.setText("");
            }
        } else {
            if (getSupportFragmentManager() != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                CustomDialogFragment fragment = new CustomDialogFragment(1,
                        errorCode);
                try {
                    fragment.show(ft, "dialog");
                } catch (Exception e) {

                }
            }

            pinString = "";
            pinEditText.setText("");
        }

        Log.v(TAG, "EnterPinKeyActivity Finish ServerError");

    }

    /**
     * Saves both the masked text and the real digits, because the field alone only holds
     * asterisks.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("pinEditText", pinEditText.getText().toString());
        savedInstanceState.putString("pinString", pinString);
        savedInstanceState.putBoolean("downloadFinished", downloadFinished);

        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Request code 84 returns from the install-permission settings, and 52 returns from the
     * AreaFragment picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 84) {
                // Retries the update with the same button logic, which now passes the permission
                // check if it was granted.
                btUpdateNow.performClick();
            } else if (requestCode == 52) {
                // Stores the picked area in the static areaId and the role in CompanyData;
                // onPostResume then starts LoginData. A result without an area clears the entry.
                areaId = data.getLongExtra("KEY_EXTRA_AREA_ID", -1);
                CompanyData.setEmployeeRoleId(data.getIntExtra("KEY_EXTRA_ROLE_ID", -1));
                if (areaId == -1) {
                    pinString = "";
                    pinEditText.setText("");
                }
            }
        } else {
            // A cancelled area pick clears the entry so that the PIN has to be typed again.
            if (requestCode == 52) {
                pinString = "";
                pinEditText.setText("");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Needs pinString to match a local employee, because findEmp is used without a null check; it
     * works out the areas the employee may use and either logs in at once or opens the picker.
     */
    private void Login() {
        ModelEmployee findEmp = ModelEmployee.findEmpByPin(pinString);
        ArrayList<ModelEmployeeRole> rolesList = findEmp.getModelEmployeeRoles();

        boolean keyControl = false;
        ArrayList<ModelArea> areas = null;
        ModelEmployeeRole modelrole1 = null;
        // A role with id 4 sets keyControl; the last such role is kept so that it can be removed
        // below.
        for (ModelEmployeeRole modelEmployeeRole : rolesList) {
            if (modelEmployeeRole.getId() == 4) {
                keyControl = true;
                modelrole1 = modelEmployeeRole;
            }
        }
        // Employees with the id 4 role start with every area, and others start with the list
        // getAreaListKeyController(false) returns.
        if (keyControl && rolesList.size() > 1) {
            areas = new ArrayList<>(CompanyData.getAreaList());
        } else if (!keyControl) {
            areas = new ArrayList<>(CompanyData.getAreaListKeyController(keyControl));
        } else if (keyControl && rolesList.size() == 1) {
            areas = new ArrayList<>(CompanyData.getAreaList());
        } else {
            areas = new ArrayList<>(CompanyData.getAreaListKeyController(keyControl));

        }

        // The employee id is set before any area is chosen, so the picker and LoginData can use
        // it.
        CompanyData.setEmployeeId(String.valueOf(findEmp.id));
        ArrayList<ModelArea> tempAreas = areas;
        boolean isAreasListWithoutKeyControl = false;
        int keyAreas = 0;
        // Despite its name, isAreasListWithoutKeyControl becomes true when at least one area has
        // key control, and keyAreas counts those areas.
        for (ModelArea area : CompanyData.getAreaList()) {
            if (area.isKeyControl()) {
                isAreasListWithoutKeyControl = true;
                keyAreas += 1;
            }
        }

        // If no area has key control, the id 4 role is removed from the employee's role list.
        if (!isAreasListWithoutKeyControl && modelrole1 != null) {
            findEmp.getModelEmployeeRoles().remove(modelrole1);
        } else if (isAreasListWithoutKeyControl && keyAreas == 1 && keyControl && rolesList.size() == 1) {
            // With exactly one key-control area and the id 4 role as the only role, every other
            // area is removed, so only the key-control area is left and the direct login below can
            // apply.
            ArrayList<ModelArea> tempAreaList = new ArrayList<>();
            for (ModelArea area : tempAreas) {
                if (!area.isKeyControl()) {
                    tempAreaList.add(area);
                }
            }
            areas.removeAll(tempAreaList);
        } else if (rolesList.size() == 1 && rolesList.get(0).getId() == 8) {
            // A sole role with id 8 limits the areas to the employee's bellmanAreaIds; ids with no
            // matching area are skipped, so the list may be empty and lead to the picker.
            ModelEmployee modelEmployee = ModelEmployee.findEmpByPin(pinString);
            areas = new ArrayList<>();
            if (modelEmployee != null && modelEmployee.bellmanAreaIds.size() > 0) {
                for (Long bellmanAreaId : modelEmployee.bellmanAreaIds) {
                    ModelArea bellmanArea = CompanyData.getAreaById(bellmanAreaId);
                    if (bellmanArea != null) {
                        areas.add(bellmanArea);
                    }
                }
            }
        }

        // Logs in without the picker only when exactly one area is left and the employee has one
        // role, or the company is in special-event mode; the first role becomes the session role.
        if (areas.size() == 1
                && (ModelEmployee.findEmpByPin(pinString).getModelEmployeeRoles().size() == 1 || CompanyData.isSpecialEvent())) {

            areaId = areas.get(0).getId();
            CompanyData.setAreaId(areas.get(0).getId());
            CompanyData.setAreaKeyController(CompanyData.getAreaById(CompanyData.getAreaId()).isKeyControl());
            CompanyData.setAreaKCData();
            CompanyData.setEmployeeRoleId(ModelEmployee.findEmpByPin(pinString)
                    .getModelEmployeeRoles()
                    .get(0)
                    .getId());
            // Cancels any login still pending, so only the newest task can deliver callbacks.
            if (loginData != null) {
                loginData.cancel(true);
            }
            loginData = new LoginData(pinString, EnterPinActivity.this, CompanyData.getAreaId(), SharedPreferencesUtils.readDeviceId(this));
            loginData.execute();

            // In offline mode, the login at this area is also saved locally with action type 1, as
            // goOfflineToDashboard does.
            if (CompanyData.isOfflineLogin()
                    && ModelEmployee.findEmpByPin(pinString).id != 0) {
                ModelEmployeeLogin employeeLogin = new ModelEmployeeLogin();
                employeeLogin.setActionTime(DateUtils.getCurrentServerTimeMillis());
                employeeLogin.setActionType(1);
                employeeLogin.setAreaId(CompanyData.getAreaId());
                employeeLogin.setRoleId(CompanyData.getEmployeeRoleId());
                employeeLogin.setEmployeeId(ModelEmployee.findEmpByPin(pinString).id);
                employeeLogin.setCashier(CompanyData.getEmployeeRoleId() == EmployeeRole.CASHIER.getId());
                employeeLogin.saveOffline(this);
            }

        } else {
            // Any other case, such as several areas, several roles or no areas, opens AreaFragment
            // with request code 52, and onActivityResult handles the result.
            Log.v(TAG, "EnterPinKeyActivity AreaFragment");
            AreaFragment.AreaFragmentIntent intent = new AreaFragment.AreaFragmentIntent(this, pinString);

            startActivityForResult(intent, 52);
        }

    }

    /**
     * While an offline login is active, Back returns false without calling the superclass, so the
     * default back handling does not run from this key press.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (CompanyData.isOfflineLogin()) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Cancelling and starting the download need no screen changes.
     */
    @Override
    public void onGetNewestAppVersionCancelled() {

    }

    @Override
    public void onGetNewestAppVersionPreExecute() {
        Log.v(TAG, "getApk preexecute");


    }

    /**
     * A null exception is logged as an md5 error; the download panel is left as it is.
     */
    @Override
    public void onGetNewestAppVersionError(Exception e) {
        Log.v(TAG, "getApk error " + (e == null ? "error with md5" : e.getMessage()));
    }

    /**
     * Switches the panel to its finished state and records downloadFinished so that it survives
     * recreation.
     */
    @Override
    public void onGetNewestAppVersionSuccess(String apkVersion) {
        Log.v(TAG, "getApk success " + apkVersion);
        // Exceptions from the view calls are ignored, and in that case downloadFinished is not
        // set.
        try {
            btUpdateNow.setVisibility(View.VISIBLE);
            pbDownloading.setVisibility(View.GONE);
            tvDownloading.setText(getString(R.string.download_finished));

            downloadFinished = true;
        } catch (Exception e) {}

    }

    /**
     * Moves the progress bar as the shared download task reports progress.
     */
    @Override
    public void onAsyncGetNewestAppVersionProgressUpdate(int progress) {
        Log.v(TAG, "getApk progress " + progress);
        pbDownloading.setProgress(progress);
    }


}

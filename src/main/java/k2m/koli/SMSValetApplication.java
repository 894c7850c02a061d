/*
 * Application object that keeps a reference to the main screen, detects moves to the background
 * and caches one app-version task. startActivityTransitionTimer arms a 2000 ms timer and
 * stopActivityTransitionTimer cancels it. If the timer fires first, the app counts as backgrounded
 * and the PIN and current server minute are saved for auto-login, unless a logout was flagged.
 * onCreate sets up Stetho, an RxJava error handler and time preferences.
 */
package k2m.koli;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.Timer;
import java.util.TimerTask;

import k2m.koli.manager.TimePreferencesManager;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.StethoUtils;
import k2m.koli.version_update.AsyncGetNewestAppVersion;

public class SMSValetApplication extends Application {

    public static final String TAG = SMSValetApplication.class.getSimpleName();
    private MainScreenActivity mainActivity;

    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

	private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    public boolean  wasInBackground;

	public MainScreenActivity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(MainScreenActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	/**
	 * Each call makes a new Timer. The pending save is undone only by stopActivityTransitionTimer
	 * within 2000 ms.
	 */
	public void startActivityTransitionTimer() {
		mActivityTransitionTimer = new Timer();
        mActivityTransitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread. A flagged logout skips the save once, and the
                // flag is reset either way so the next move to the background saves again. The
                // timestamp is in whole minutes: 125000 ms becomes 2.
                if (!logoutClicked){
	                wasInBackground = true;
	                Log.v("SMSVALET_APPLICATION", "application in background");
	                SharedPreferencesUtils.writeAutologinPin(getApplicationContext(),
			                CompanyData.getPin());
	                SharedPreferencesUtils.writeAutologinTimestampMinutes(getApplicationContext(),
			                DateUtils.getCurrentServerTimeMillis() / 60000);
                }
                logoutClicked = false;
            }
        };

        mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
	    if (this.mActivityTransitionTimerTask != null) {
		    this.mActivityTransitionTimerTask.cancel();
	    }

	    if (this.mActivityTransitionTimer != null) {
		    this.mActivityTransitionTimer.cancel();
	    }
	    wasInBackground = false;
    }

    @Override
    public void onCreate() {
	    StethoUtils.initialize(this);
	    // Replaces RxJava's default, which hands undeliverable errors to the thread's
	    // uncaught-exception handler, with a debug log of the stack trace.
	    RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
		    @Override
		    public void accept(Throwable throwable) {
			    Log.d(TAG, Log.getStackTraceString(throwable));
		    }
	    });
	    TimePreferencesManager manager = new TimePreferencesManager(this);
	    manager.updatePreferences();
        super.onCreate();
    }

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	private AsyncGetNewestAppVersion asyncGetNewestAppVersion;

	/**
	 * Creates the task only on the first call. Later calls return it and ignore their context and
	 * callback until the setter replaces or clears it.
	 */
	public AsyncGetNewestAppVersion getDownloadAppVersionTask(Context context, AsyncGetNewestAppVersion.GetNewestAppVersionCallback callback) {
		if (asyncGetNewestAppVersion == null) {
			asyncGetNewestAppVersion = new AsyncGetNewestAppVersion(context, callback);
		}

		return asyncGetNewestAppVersion;
	}

	public AsyncGetNewestAppVersion getDownloadAppVersionTask() {
		return asyncGetNewestAppVersion;
	}

	public void setDownloadAppVersionTask(AsyncGetNewestAppVersion downloadAppVersionTask) {
		this.asyncGetNewestAppVersion = downloadAppVersionTask;
	}

	private boolean logoutClicked = false;

	public boolean isLogoutClicked() {
		return logoutClicked;
	}

	public void setLogoutClicked(boolean logoutClicked) {
		this.logoutClicked = logoutClicked;
	}
}

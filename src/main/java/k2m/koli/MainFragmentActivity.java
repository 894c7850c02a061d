/*
 * Dims the screen after 30 seconds without interaction while the activity is resumed. On resume, a
 * Timer task checks the last interaction time from UserInteraction once a second. When dimming is
 * due, it posts to a main-thread Handler, which shows a DimDialogFragment and sets window
 * brightness to 0.01. Touches and resume reset that interaction state. Pause cancels the timer,
 * dismisses the dialog and releases the full wake lock taken on resume. The dialog and handler are
 * static, so every instance of a subclass shares them, and the dialog reference is cleared when
 * the fragment reports it was destroyed.
 */
package k2m.koli;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

import k2m.koli.dialog.DimDialogFragment;
import k2m.koli.utils.Config;
import k2m.koli.utils.UserInteraction;
import k2m.koli.utils.Utils;

public class MainFragmentActivity extends BaseFragmentActivity implements DimDialogFragment.DestroyDimDialogFragmentCallback {

    private static DimDialogFragment dimDialog;
    private static Handler dimHandler;
    public final static int DIALOG_DELAY = 250;
    private Timer timer = null;
    private TimerTask timerTask;
    private static PowerManager.WakeLock mWakeLock;

    @SuppressLint("Wakelock")
    @Override
    protected void onResume() {
        super.onResume();
        // Resetting here restarts the idle clock, so the 30 seconds count from this resume rather
        // than from before the pause.
        UserInteraction.Companion.reset(this.getWindow(), dimDialog);
        // Cancels any earlier timer so only one dim task runs at a time.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (dimDialog != null && dimDialog.isVisible()) {
            try {
                dimDialog.dismissAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dimDialog = null;
        }
        if (getSupportFragmentManager() != null) {
            // Picks up a dialog the fragment manager still holds under the "dimDialog" tag, such
            // as one kept after recreation. This way the handler checks that instance instead of
            // adding another.
            dimDialog = (DimDialogFragment) getSupportFragmentManager().findFragmentByTag("dimDialog");
        }
        final MainFragmentActivity callback = this;
        // Created in onResume on the main thread, so handleMessage runs there. That lets the timer
        // thread trigger the dialog and brightness changes, which must happen on the UI thread.
        dimHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (dimDialog == null || !dimDialog.isVisible()) {
                    // Makes a new dialog only when none is visible, so an open dialog is reused.
                    dimDialog = new DimDialogFragment(MainFragmentActivity.this.getWindow(), callback);
                }

                if (UserInteraction.Companion.getWindow() != null) {
                    if (!dimDialog.isVisible()) {
                        try {
                            dimDialog.show(MainFragmentActivity.this.getSupportFragmentManager(), "dimDialog");
                        } catch (IllegalStateException ex) {
                        }
                    }
                    WindowManager.LayoutParams l = UserInteraction.Companion.getWindow().getAttributes();
                    // Only rewrites the window attributes when brightness is not already 0.01,
                    // which avoids resetting them on every message.
                    if (l.screenBrightness != 0.01f) {
                        l.screenBrightness = 0.01f;
                        UserInteraction.Companion.getWindow().setAttributes(l);
                    }
                } else {
                    if (!dimDialog.isVisible()) {
                        try {
                            dimDialog.show(MainFragmentActivity.this.getSupportFragmentManager(), "dimDialog");
                        } catch (IllegalStateException ex) {
                        }
                    }
                    WindowManager.LayoutParams l = MainFragmentActivity.this.getWindow().getAttributes();
                    // If UserInteraction has no window yet, this activity's window is stored
                    // first, so the brightness change and later resets act on it.
                    UserInteraction.Companion.setWindow(MainFragmentActivity.this.getWindow());
                    if (l.screenBrightness != 0.01f) {
                        l.screenBrightness = 0.01f;
                        UserInteraction.Companion.getWindow().setAttributes(l);
                    }

                }
            }
        };
        timer = new Timer();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                Thread.currentThread().setName("DimTimer");
                try {
                    // Idle time is now minus the last reset time; for example, a reset 31000 ms
                    // ago exceeds the 30000 ms limit.
                    if (System.currentTimeMillis() - UserInteraction.Companion.getDate() > 30000) {
                        // While a requested ticket exists and the tickets screen is online, the
                        // idle clock is reset instead, so the screen does not dim.
                        if (CompanyData.isThereRequestedTicket()
                                && !TicketsFragment.offline) {
                            UserInteraction.Companion.reset(MainFragmentActivity.this.getWindow(), dimDialog);
                        } else {
                            if (dimDialog == null || !dimDialog.isVisible()) {
                                // Dims only when dimming is enabled in Config and the phone is not
                                // plugged in.
                                if (Config.IsDimActive &&
                                        !Utils.isPhonePluggedIn(MainFragmentActivity.this)) {
                                    dimHandler.sendEmptyMessage(0);
                                }
                            }
                        }
                    }
                    // Each run takes at least a second because of this sleep. With the 1000 ms
                    // fixed rate, the next run starts about as soon as this one ends.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        };
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
        PowerManager wm = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock =
                wm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");
        // Keeps the screen fully on while resumed, so dimming is done by brightness and the
        // dialog, not by the system.
        mWakeLock.acquire();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (dimDialog != null && dimDialog.isVisible()) {
            try {
                dimDialog.dismissAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dimDialog = null;
        }
        if (mWakeLock != null) {
            PowerManager mgr = (PowerManager) this.getSystemService(POWER_SERVICE);
            PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.FULL_WAKE_LOCK, "wakeLock");
            // A second lock held for 1000 ms keeps the screen on for a moment after the main lock
            // is released below.
            wakeLock.acquire(1000);
            if (mWakeLock.isHeld() == true) {
                mWakeLock.release();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Every touch dispatched to this activity counts as interaction and restarts the idle
        // clock before the touch is handled.
        UserInteraction.Companion.reset(this.getWindow(), dimDialog);
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public void onDestroyDimDialogFragment() {
        // Clearing the shared reference makes the handler build a new dialog the next time dimming
        // is due.
        dimDialog = null;
    }
}

package k2m.koli.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import k2m.koli.R;
import server.valet.StubServer;

/**
 * The host's part of a run under Robolectric, as a device and its user would do it: start the
 * stand-in backend, grant the permissions the app asks for, launch activities from the app's own
 * manifest, let the main looper and background tasks run, tap keys, and save the screen.
 */
public final class Host {

    /** The main screens started since the last boot. */
    private static final java.util.List<k2m.koli.MainScreenActivity> boards = new java.util.ArrayList<>();

    private Host() {
    }

    public static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    /**
     * A fresh start of the app's process: Robolectric gives each test a new application, but the
     * app's process-wide singletons live in static fields of one class loader; they are cleared
     * here as a process restart would. Then starts the stand-in backend (once per JVM) and grants
     * the manifest's permissions.
     */
    public static void boot() {
        stopTimers();
        // a search an earlier test opened hides itself 10 s later, on that test's board
        for (k2m.koli.MainScreenActivity board : boards) {
            board.stopHideSearch();
        }
        boards.clear();
        // what an earlier test left running ends now, and a screen it would open is not this run's
        backgroundDone();
        idle();
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // dropped
        }
        clearStatic(k2m.koli.utils.SharedPreferencesUtils.class, "sharedPreferences");
        clearStatic(k2m.koli.utils.DatabaseHelper.class, "instance");
        clearStatic(k2m.koli.utils.ConfigDatabaseHelper.class, "instance");
        k2m.koli.CompanyData._instance = null;
        // a payment fetch an earlier test left running would keep the board from fetching again
        setStatic(k2m.koli.CompanyData.class, "updatePaymentsInProgress", false);
        k2m.koli.CompanyData.semafor = false;
        k2m.koli.TicketsFragment.offline = false;
        // offline requests an earlier test left unfinished would keep this run's queue from sending
        clearStatic(k2m.koli.TicketsFragment.class, "tasks");
        // it keeps the last SpeedCheck damages request, whose answer an earlier test may have missed
        clearStatic(k2m.koli.utils.SpeedCheckManager.class, "instance");
        k2m.koli.MainScreenActivity._instance = null;
        k2m.koli.MainScreenActivity.smartphone = false;
        // the payment screens hand their car over in static fields
        k2m.koli.MarkAsPaidWithPaymentActivity.carData = null;
        k2m.koli.MarkAsPaidActivity.carData = null;
        k2m.koli.MarkAsPaidActivity.showing = false;
        // screens of earlier tests stay registered with these process-wide buses
        clearStatic(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance");
        clearStatic(org.greenrobot.eventbus.EventBus.class, "defaultInstance");
        com.selvario.Logger.INSTANCE.setDatabase(null);
        k2m.koli.utils.Utils.arrivalBlock = false;
        StubServer.ensureStarted();
        // a device creates the manifest's content providers at process start (Picasso's gives
        // Picasso.get() its context); Robolectric makes them when first asked
        app().getContentResolver().acquireContentProviderClient("k2m.koli.com.squareup.picasso").close();
        try {
            PackageInfo info = app().getPackageManager()
                    .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                shadowOf(app()).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The board's static timers (car-list poll, offline queue, company-data save, WCB check) run
     * on their own threads and would go on polling into the next test; a process restart ends
     * them. A poll already under way is given a moment to deliver to the test that started it.
     */
    private static void stopTimers() {
        boolean stopped = false;
        for (String name : new String[]{"timer", "timerOfflineRequest", "timerExcessiveWCB", "saveConfigTimer"}) {
            try {
                java.lang.reflect.Field f = k2m.koli.TicketsFragment.class.getDeclaredField(name);
                f.setAccessible(true);
                java.util.Timer timer = (java.util.Timer) f.get(null);
                if (timer != null) {
                    timer.cancel();
                    f.set(null, null);
                    stopped = true;
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (stopped) {
            waitFor(() -> false, 500);
        }
    }

    private static void clearStatic(Class<?> type, String field) {
        setStatic(type, field, null);
    }

    private static void setStatic(Class<?> type, String field, Object value) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The launcher activity the manifest names, started as the launcher would. */
    public static Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (intent == null) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        return start(intent);
    }

    /** Creates, starts and resumes the activity an intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            controller.setup();
            if (controller.get() instanceof k2m.koli.MainScreenActivity) {
                boards.add((k2m.koli.MainScreenActivity) controller.get());
            }
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits (10 s at most) until the app's background tasks queued so far, and those they queue, have run. */
    public static void backgroundDone() {
        for (int i = 0; i < 2; i++) {
            java.util.concurrent.CountDownLatch ran = new java.util.concurrent.CountDownLatch(1);
            android.os.AsyncTask.SERIAL_EXECUTOR.execute(ran::countDown);
            waitFor(() -> ran.getCount() == 0, 5_000);
        }
    }

    /** Holds the app's background tasks, from the next one queued on, until the latch is counted down. */
    public static java.util.concurrent.CountDownLatch holdBackground() {
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return held;
    }

    /** Runs what is queued on the main looper now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and background tasks run until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        idle();
        return condition.getAsBoolean();
    }

    /** The activity goes to the background (another screen in front). */
    public static void pause(Activity activity) {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().runOnMainSync(
                () -> androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity));
    }

    /** The activity comes back to the front; its fragments resume in onPostResume, as the system calls it. */
    public static void resume(Activity activity) {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
            try {
                java.lang.reflect.Method postResume = Activity.class.getDeclaredMethod("onPostResume");
                postResume.setAccessible(true);
                postResume.invoke(activity);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        idle();
    }

    /** Waits for the next activity the app starts and starts it as the system would. */
    public static Activity next(long millis) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null, millis);
        return started[0] == null ? null : start(started[0]);
    }

    /** Hands the result a finished activity set to the activity that started it for a result. */
    public static void returnResult(Activity finished, Activity caller) {
        org.robolectric.shadows.ShadowActivity result = shadowOf(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), result.getResultCode(), result.getResultIntent());
        idle();
    }

    /** Taps the keys of the app's numeric keypad (include_numpad) for each digit of the text. */
    public static void typeOnNumpad(Activity activity, String digits) {
        typeOnNumpad(activity.getWindow().getDecorView(), digits);
    }

    /** Taps the keys of the app's numeric keypad (include_numpad) inside the view (a dialog's, say). */
    public static void typeOnNumpad(View root, String digits) {
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char c : digits.toCharArray()) {
            if (Character.isDigit(c)) {
                View key = root.findViewById(keys[c - '0']);
                if (key == null) {
                    throw new IllegalStateException("no keypad key " + c);
                }
                key.performClick();
                idle();
            }
        }
    }

    /** Taps the ticket's tile on the main screen's board (its ticket grid) once the board shows it. */
    public static void tapTicket(Activity main, String ticket) {
        android.widget.GridView grid = main.findViewById(R.id.carGridView);
        int[] i = {-1};
        if (!waitFor(() -> (i[0] = position(grid, ticket)) >= 0, 15_000)) {
            throw new IllegalStateException("no ticket " + ticket + " on the board");
        }
        grid.performItemClick(grid.getChildAt(i[0] - grid.getFirstVisiblePosition()), i[0], grid.getItemIdAtPosition(i[0]));
        idle();
    }

    private static int position(android.widget.GridView grid, String ticket) {
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            if (ticket.equals(((k2m.koli.CarData) grid.getAdapter().getItem(i)).getTicketNo())) {
                return i;
            }
        }
        return -1;
    }

    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new IllegalStateException("no view " + activity.getResources().getResourceEntryName(id)
                    + " on " + activity.getClass().getSimpleName());
        }
        view.performClick();
        idle();
    }

    /** The first view under root (depth first) that shows the text, or null. */
    public static android.widget.TextView findText(View root, String text) {
        if (root instanceof android.widget.TextView
                && text.contentEquals(((android.widget.TextView) root).getText())) {
            return (android.widget.TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the button showing the text in the dialog fragment with the tag. */
    public static void tapInDialog(androidx.fragment.app.FragmentActivity activity, String tag, String text) {
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog == null || dialog.getDialog() == null) {
            throw new IllegalStateException("no dialog " + tag);
        }
        View button = findText(dialog.getDialog().getWindow().getDecorView(), text);
        if (button == null) {
            throw new IllegalStateException("no \"" + text + "\" in dialog " + tag);
        }
        button.performClick();
        idle();
    }

    /**
     * The showing dialog fragment (tagged or not, as the app's pause handler shows some) with a
     * view showing the text, once one shows (dialogs may be posted with a delay), or null.
     */
    public static androidx.fragment.app.DialogFragment dialogWith(Activity main, String text) {
        androidx.fragment.app.DialogFragment[] found = new androidx.fragment.app.DialogFragment[1];
        waitFor(() -> {
            for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) main).getSupportFragmentManager().getFragments()) {
                if (f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null
                        && ((androidx.fragment.app.DialogFragment) f).getDialog().isShowing()
                        && findText(((androidx.fragment.app.DialogFragment) f).getDialog().getWindow().getDecorView(), text) != null) {
                    found[0] = (androidx.fragment.app.DialogFragment) f;
                    return true;
                }
            }
            return false;
        }, 3000);
        return found[0];
    }

    /** The text of the last toast the app showed (the app's toasts carry their own view). */
    public static String lastToast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (toast.getView() != null) {
            View text = toast.getView().findViewById(R.id.text);
            if (text instanceof android.widget.TextView) {
                return ((android.widget.TextView) text).getText().toString();
            }
        }
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView().getRootView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}

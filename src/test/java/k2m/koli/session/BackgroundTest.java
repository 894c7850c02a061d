package k2m.koli.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import com.selvario.Logger;
import com.selvario.domain.db.LogEntity;
import com.selvario.service.SendingService;

import k2m.koli.service.OfflinePhotoQueueService;
import k2m.koli.support.Host;
import k2m.koli.utils.Config;
import server.valet.StubServer;

/**
 * The background parts: the offline-photo queue's telemetry, the upload of the app's log
 * (both started by alarms the main screen sets), the server-time offset kept across clock
 * changes (the manifest's receiver of TIME_SET and BOOT_COMPLETED).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private static final long MINUTE = 60_000;

    /** The main screen's alarm (5 min) runs the photo-queue service, which logs the queue and comes again in 20 min. */
    @Test
    public void photoQueueAlarmLogsQueueAndComesBack() {
        Lot.login(Lot.SHARED, Lot.VALET_PIN);
        ScheduledAlarm first = alarm(OfflinePhotoQueueService.class);
        assertNear(System.currentTimeMillis() + 5 * MINUTE, first.getTriggerAtMs());

        run(OfflinePhotoQueueService.class, first);
        assertTrue(Host.waitFor(() -> alarm(OfflinePhotoQueueService.class).getTriggerAtMs()
                > System.currentTimeMillis() + 10 * MINUTE, 10_000));
        assertTrue(logged("Offline photos in database: 0"));
        assertNear(System.currentTimeMillis() + 20 * MINUTE, alarm(OfflinePhotoQueueService.class).getTriggerAtMs());
    }

    /**
     * The logger's alarm sends the stored log to the logger server, which then holds none;
     * while the server refuses them the entries stay for the next run, 10 min later.
     */
    @Test
    public void storedLogIsUploadedAndKeptWhileRefused() {
        Lot.login(Lot.SHARED, Lot.VALET_PIN);
        run(OfflinePhotoQueueService.class, alarm(OfflinePhotoQueueService.class));
        assertTrue(Host.waitFor(() -> logs().size() > 0, 10_000));
        int stored = logs().size();

        StubServer.startOutage(null, null);
        try {
            run(SendingService.class, alarm(SendingService.class));
            assertTrue(Host.waitFor(() -> alarm(SendingService.class).getTriggerAtMs()
                    > System.currentTimeMillis() + 5 * MINUTE, 20_000));
            assertEquals(stored, logs().size());
            assertNear(System.currentTimeMillis() + 10 * MINUTE, alarm(SendingService.class).getTriggerAtMs());
        } finally {
            StubServer.endOutage();
        }

        run(SendingService.class, alarm(SendingService.class));
        assertTrue(Host.waitFor(() -> logs().isEmpty(), 20_000));
    }

    /**
     * After boot the receiver keeps the wall clock's distance to the boot clock; when the
     * wall clock is set back an hour (TIME_SET) the server offset grows by that hour and is
     * stored, so server time does not move with the device clock; shifts of a second or less are
     * ignored.
     */
    @Test
    public void serverOffsetFollowsClockChanges() {
        Host.boot();
        Context app = Host.app();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        long offset = Config.SERVER_TIME_DIFFERENCE;

        // the boot clock runs on an hour while the wall clock stays: the wall clock was set back
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Host.idle();
        assertNear(offset + 60 * MINUTE, Config.SERVER_TIME_DIFFERENCE);
        long stored = app.getSharedPreferences("k2m.koli.prefs", Context.MODE_PRIVATE)
                .getLong("KEY_SERVER_TIME_DIFFERENCE", 0);
        assertEquals(Config.SERVER_TIME_DIFFERENCE, stored);

        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Host.idle();
        assertEquals(stored, Config.SERVER_TIME_DIFFERENCE);
    }

    /** The alarm set for the service (the last one when several). */
    private static ScheduledAlarm alarm(Class<? extends Service> service) {
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm found = null;
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(service.getName())) {
                found = a;
            }
        }
        assertNotNull("no alarm for " + service.getSimpleName(), found);
        return found;
    }

    /** What the system does when the alarm goes off: it starts the service with the alarm's intent. */
    private static void run(Class<? extends Service> service, ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        Host.idle();
    }

    private static List<LogEntity> logs() {
        return Logger.INSTANCE.getDatabase().logDao().getAllLogs();
    }

    private static boolean logged(String text) {
        for (LogEntity log : logs()) {
            if (log.getMessage().contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void assertNear(long expected, long actual) {
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) < 5_000);
    }
}

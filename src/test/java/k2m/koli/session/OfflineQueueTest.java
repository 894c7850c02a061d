package k2m.koli.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.OfflineRequestTest;
import k2m.koli.R;
import k2m.koli.model.ModelOfflinePhoto;
import k2m.koli.model.ModelOfflineRequest;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.support.Host;
import k2m.koli.task.OfflineRequest;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.DateUtils;
import server.valet.StubServer;

/**
 * Offline queue (the board's 6-s timer sends each stored request, here REGISTRATION, and each
 * queued photo), fed by the debug screen that makes offline test cars (no screen starts it:
 * it is started here).
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest {
    /** Paid Queue Lot: a location of its own for the test car paid for while offline. */
    private static final String PAID_QUEUE = "575757525";

    /**
     * Test cars made on the debug screen while the server is down stay queued; once it
     * is back the queue registers them, and a customer photo queued with one of them (as a
     * check-in with a photo queues it) is uploaded under the car's new id.
     */
    @Test
    public void offlineTestCarsAreRegisteredWithTheirPhotoWhenServerIsBack() throws Exception {
        FragmentActivity main = Lot.login(Lot.SHARED, Lot.VALET_PIN);
        StubServer.startOutage(null, null);
        try {
            makeTestCars(main, "2");
            List<ModelOfflineRequest> queued = db(main).getAllOfflineRequest();
            assertEquals(2, queued.size());
            assertEquals(ModelOfflineRequest.RequestType.REGISTRATION, queued.get(0).getRequestType());
            queueCustomerPhoto(main, queued.get(0).getAndroidGUID());
            assertTrue(Host.waitFor(() -> first(main).getCount() >= 1, 20_000));
        } finally {
            StubServer.endOutage();
        }

        assertTrue(Host.waitFor(() -> db(main).getAllOfflineRequest().isEmpty(), 40_000));
        assertTrue(Host.waitFor(() -> db(main).getAllOfflinePhotos().isEmpty(), 20_000));
        // the car list then brings them back from the server under the ids it gave them
        assertTrue(Host.waitFor(() -> registered("1") && registered("2"), 15_000));
    }

    /** What a check-in with a customer photo leaves in the photo queue (CarRegistrationHelper). */
    private static void queueCustomerPhoto(Activity main, long androidGuid) throws Exception {
        File file = new File(main.getFilesDir(), "customer.jpg");
        Files.write(file.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        ModelOfflinePhoto photo = new ModelOfflinePhoto();
        photo.setCreationDate(new Date(DateUtils.getCurrentServerTimeMillis()));
        photo.setFilePath(file.getPath());
        photo.setAndroidGuid(androidGuid);
        photo.setPhotoType(2);
        db(main).saveOfflinePhoto(photo);
    }

    /**
     * A registration the server refuses (its ticket is taken) is neither dropped nor sent
     * again at once: it stays queued, counted, and waits longer after each refusal (10 s, 15 s).
     */
    @Test
    public void refusedRequestStaysQueuedWithGrowingWait() {
        FragmentActivity main = Lot.login(Lot.QUEUE, Lot.VALET_PIN);
        makeTestCars(main, "1");
        makeTestCars(main, "1");
        assertTrue(Host.waitFor(() -> db(main).getAllOfflineRequest().size() == 1 && first(main).getCount() >= 2, 40_000));
        ModelOfflineRequest refused = first(main);
        assertEquals((long) (OfflineRequest.minTime * 1.5), refused.getWaitTime());
        assertTrue(refused.getCarId() < 0);
    }

    /**
     * A payment taken while the server is down (MarkAsPaidActivity queues each one that is not
     * part of a checkout) is counted among the waiting requests, next to its car's registration.
     */
    @Test
    public void queuedPaymentIsCountedAmongWaitingRequests() {
        FragmentActivity main = Lot.login(PAID_QUEUE, Lot.VALET_PIN);
        StubServer.startOutage(null, null);
        try {
            makeTestCars(main, "1");
            ModelPaymentParameter cash = new ModelPaymentParameter();
            cash.setCarId(first(main).getCarId());
            cash.setPaymentDefId(31);
            cash.saveOffline(main);
            assertEquals(2, db(main).offlineRequestCountByCarId());
        } finally {
            StubServer.endOutage();
        }
    }

    private static void makeTestCars(FragmentActivity main, String count) {
        Activity debug = Host.start(new Intent(main, OfflineRequestTest.class));
        ((EditText) debug.findViewById(R.id.etLastNameParker)).setText(count);
        Host.tap(debug, R.id.buttonRight);
    }

    private static DatabaseHelper db(Activity main) {
        return DatabaseHelper.getInstance(main);
    }

    private static ModelOfflineRequest first(Activity main) {
        List<ModelOfflineRequest> all = db(main).getAllOfflineRequest();
        return all == null || all.isEmpty() ? null : all.get(0);
    }

    private static boolean registered(String ticket) {
        CarData car = CompanyData.getCarByTicketAllCars(ticket);
        return car != null && Long.parseLong(car.getId()) > 0;
    }
}

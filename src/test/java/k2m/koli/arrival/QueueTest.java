package k2m.koli.arrival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.TicketInfoFragment;
import k2m.koli.support.Host;
import k2m.koli.support.Session;

/** Adding a car to the PGA queue by tapping its ticket, at "Queue Lane" (its area keeps a car queue; ticket 2401 parked). */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {

    static final String QUEUE_LANE = "222222224";

    /** The key chain of a ticket the lot does not have puts it in the queue at once; the offline queue sends it and the server's queue id replaces the local one. */
    @Test
    public void tappedTicketJoinsTheQueue() throws Exception {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(QUEUE_LANE, Session.VALET_PIN);
        assertTrue(Host.waitFor(() -> CompanyData.getCarByTicket("2401") != null, 15_000));

        TagTest.tap(main, "TEZKC277");
        CarData queued = CompanyData.getCarByTicketAllCarsAndQueue("277");
        assertNotNull(queued);
        assertEquals("64", queued.getvALDictCarStatusId());
        assertTrue(CompanyData.getInstance().carsRequestedArray.contains(queued));
        assertNull(Arrival.form(main));

        // sent by the offline queue (every 6 s): the car now has the queue id the server gave it
        assertTrue(Host.waitFor(() -> {
            CarData car = CompanyData.getCarByTicketAllCarsAndQueue("277");
            return car != null && car.getIdAsInt() > 0;
        }, 30_000));
        // the board shows it once, under the tapped ticket and the server's id
        String id = CompanyData.getCarByTicketAllCarsAndQueue("277").getId();
        int shown = 0;
        for (CarData c : CompanyData.getInstance().carsRequestedArray) {
            if (c.getId().equals(id) || "277".equals(c.getTicketNo())) {
                assertEquals("277", c.getTicketNo());
                assertEquals(id, c.getId());
                shown++;
            }
        }
        assertEquals(1, shown);
    }

    /** The ticket of a car parked here opens that car instead of queueing it. */
    @Test
    public void parkedTicketOpensTheCar() throws Exception {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(QUEUE_LANE, Session.VALET_PIN);
        assertTrue(Host.waitFor(() -> CompanyData.getCarByTicket("2401") != null, 15_000));
        int queued = CompanyData.getInstance().queuedCars == null ? 0 : CompanyData.getInstance().queuedCars.size();

        TagTest.tap(main, "TEZKC2401");
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(TicketInfoFragment.TAG) != null, 5_000));
        TicketInfoFragment panel = (TicketInfoFragment) main.getSupportFragmentManager().findFragmentByTag(TicketInfoFragment.TAG);
        assertNotNull(Host.findText(panel.getView(), main.getString(R.string.car_info_ticket, "2401")));
        assertEquals(queued, CompanyData.getInstance().queuedCars == null ? 0 : CompanyData.getInstance().queuedCars.size());
        assertEquals("2", CompanyData.getCarByTicket("2401").getvALDictCarStatusId());
    }
}

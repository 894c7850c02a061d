package k2m.koli.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.model.ModelPrice;
import k2m.koli.support.Host;

/**
 * The ticket record the board and the car panel rest on: the tile state and marks CarAdapter draws
 * from, the status text of the car panel, and the hot-car rule.
 */
@RunWith(RobolectricTestRunner.class)
public class CarDataRulesTest {

    @Before
    public void boot() {
        Host.boot();
    }

    /**
     * The tile colour (ticketState) by status, payment, driver and cashier; the marks it cycles
     * through; the status line of the car panel.
     */
    @Test
    public void ticketStateMarksAndStatusText() {
        CompanyData.setCashierAvailable(false);
        assertState(0, "status=16;paid=0");
        assertState(3, "status=16;paid=0;assignedEmployeeId=501");
        assertState(4, "status=16;paid=1;assignedEmployeeId=501");
        assertState(6, "status=64;message=1");
        assertState(1, "status=2;message=1;baggageRequested=1");
        assertState(2, "status=2;baggageRequested=1");
        assertState(5, "status=1;message=1;baggageRequested=1");
        assertState(5, "status=32;baggageRequested=1");
        assertState(5, "status=2");
        CompanyData.setCashierAvailable(true);
        assertState(3, "status=16;paid=0");
        assertState(4, "status=16;paid=1");

        // a payment as MarkedCarAsPaid records it; the board redraws the tile from the rule
        CarData paid = new CarData("id=60201;status=16;paid=0;assignedEmployeeId=501");
        paid.isPaid = 1;
        paid.updateTicketState();
        assertEquals(4, paid.ticketState);

        assertEquals(Arrays.asList(CarData.CAR_STATUSES.BAGGAGE_REQUESTED),
                new CarData("id=60202;status=2;baggageRequested=1;keysIn=0").getStatuses());
        CompanyData.setLostKeys(true);
        assertEquals(Arrays.asList(CarData.CAR_STATUSES.KEYS_NOT_IN, CarData.CAR_STATUSES.BAGGAGE_REQUESTED),
                new CarData("id=60202;status=2;baggageRequested=1;keysIn=0").getStatuses());
        assertTrue(new CarData("id=60203;status=2;keysIn=1").getStatuses().isEmpty());
        assertTrue(new CarData("id=60204;status=1;keysIn=0").getStatuses().isEmpty());

        assertEquals(Host.app().getString(R.string.recently_returned), new CarData("id=1;status=1").getStatusString(Host.app()));
        assertEquals(Host.app().getString(R.string.currently_parked), new CarData("id=1;status=2").getStatusString(Host.app()));
        assertEquals(Host.app().getString(R.string.currently_requested), new CarData("id=1;status=16").getStatusString(Host.app()));
        assertEquals(Host.app().getString(R.string.will_come_back), new CarData("id=1;status=32").getStatusString(Host.app()));
    }

    /** A hot car is a hotel's car on an overnight (room-charged) pricing; elsewhere no car is. */
    @Test
    public void hotCarIsAHotelCarOnOvernightPricing() {
        ModelPrice overnight = new ModelPrice();
        overnight.id = 31;
        overnight.setIsOvernightPricing(1);
        ModelPrice hourly = new ModelPrice();
        hourly.id = 32;
        CompanyData.setPriceLists(new ArrayList<>(Arrays.asList(overnight, hourly)));
        CarData onOvernight = new CarData("id=60301;status=2;pricingId=31");
        CarData onHourly = new CarData("id=60302;status=2;pricingId=32");

        CompanyData.setLocationType(CompanyData.LOCATION_TYPE.HOTEL);
        assertEquals(CarData.HOT_CAR_STATUS.HOT_CAR, onOvernight.isHotCar());
        assertEquals(CarData.HOT_CAR_STATUS.NON_HOT_CAR, onHourly.isHotCar());
        CompanyData.setLocationType(CompanyData.LOCATION_TYPE.STANDARD);
        assertEquals(CarData.HOT_CAR_STATUS.NORMAL, onOvernight.isHotCar());
    }

    private static void assertState(int expected, String record) {
        assertEquals(record, expected, new CarData("id=60200;" + record).ticketState);
    }

}

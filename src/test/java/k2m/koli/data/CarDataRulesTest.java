package k2m.koli.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.model.ModelOfflineRequest;
import k2m.koli.model.ModelPrice;
import k2m.koli.support.Host;
import k2m.koli.utils.DateUtils;

/**
 * The ticket record the board, the car panel and the registration rest on: a car-list record as
 * GetCarList hands each '#'-field to CarData, the tile state and marks CarAdapter draws from, the
 * status text of the car panel, the hot-car rule, and the CarRegistration2 request.
 */
@RunWith(RobolectricTestRunner.class)
public class CarDataRulesTest {

    @Before
    public void boot() {
        Host.boot();
    }

    /** Values are percent-encoded, list items one by one; missing keys keep their defaults. */
    @Test
    public void feedRecordIsReadWithItsEncodingAndDefaults() {
        CarData car = new CarData("id=60101;ticket=2101;status=2;plate=KR%3B1%232;phone=555%20123;spot=A%3D1;"
                + "pricingId=21;dateIn=2024-05-01T10%3A00%3A00;customerName=O%27Neil%2C%20Ann;"
                + "services=61_1_1500,62_0_800;addFields=1_41_Ford%2C%20Focus_1,2_42_Black_2");
        assertEquals("60101", car.getId());
        assertEquals("2101", car.getTicketNo());
        assertEquals("KR;1#2", car.getPlate());
        assertEquals("555 123", car.getCellPhoneNo());
        assertEquals("A=1", car.getSpot());
        assertEquals("O'Neil, Ann", car.getCustomerName());
        assertEquals(21, car.getPricingId());
        assertEquals(1714557600000L, car.dateInUtcTimestamp);
        assertEquals(car.dateInUtcTimestamp, car.keyInStartDateUtcTimestamp);
        assertArrayEquals(new String[]{"1_41_Ford, Focus_1", "2_42_Black_2"}, car.carAdditionalFields);
        assertArrayEquals(new long[]{61, 62}, car.additionalServices_db[0]);
        assertArrayEquals(new long[]{1, 0}, car.additionalServices_db[1]);
        assertArrayEquals(new long[]{1500, 800}, car.additionalServices_db[2]);
        assertEquals(1, car.getOrderedAdditionalServices().size());
        assertEquals(0, car.getNfcTag());
        assertEquals("-1", car.queueId);
        assertFalse(car.isAssigned());

        assertTrue(new CarData("ticket=2102;status=2;assignedEmployeeId=501").isAssigned());
        // GetCarList drops a record without a car id, and queues returned cars with a queue status
        assertEquals("0", new CarData("ticket=2102;status=2").getId());
        assertEquals(2, new CarData("id=60102;status=1;queueStatus=2").queueStatus);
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

    /**
     * CarRegistration2's body (server notes 1.5.1): a new car as the arrival form fills it, then
     * an edited car of the list with phone, V-ticket, driver and NFC tag.
     */
    @Test
    public void registrationRequestCarriesTheCarAsTheServerReadsIt() {
        CompanyData.setlocGUID("123-456-789");
        CompanyData.setPin("1234");
        CompanyData.setAreaId(11);
        CompanyData.setDeviceId("T1");

        CarData car = new CarData();
        car.setTicketNo("2201");
        car.setPlate("KR 22");
        car.setCellPhoneNo("12345");
        car.setPricingId(21);
        car.carAdditionalFields = new String[]{"Ford", "Black"};
        car.additionalServices_db = new long[][]{{61}, {1}, {1500}};
        car.employeeId = 501L;
        car.setOfflineCarData();
        SoapObject request = car.getSoapObject(registration(car), Host.app());
        assertEquals("CarRegistration2", request.getName());
        assertEquals("http://tempuri.org/", request.getNamespace());
        assertEquals("123-456-789", request.getProperty("locationGuid"));
        assertEquals("1234", request.getProperty("pin"));
        assertEquals(11L, request.getProperty("areaId"));
        assertEquals(car.getGuid(), request.getProperty("androidGuid"));
        assertEquals("2201", request.getProperty("ticket"));
        assertEquals("KR 22", request.getProperty("plate"));
        assertFalse("a phone number under 6 digits is not sent", request.hasProperty("phoneNo"));
        assertEquals(21L, request.getProperty("priceListId"));
        assertEquals(0, request.getProperty("isVTag"));
        assertEquals(501L, request.getProperty("employeeId"));
        assertTrue(request.hasProperty("assignedEmployeeId"));
        assertNull(request.getProperty("assignedEmployeeId"));
        assertNull(request.getPropertySafely("valCarId"));
        assertFalse(request.hasProperty("car"));
        KvmSerializable addFields = (KvmSerializable) request.getProperty("addFields");
        assertEquals(2, addFields.getPropertyCount());
        assertEquals("Black", addFields.getProperty(1));
        SoapObject services = (SoapObject) request.getProperty("addServices");
        assertEquals(1, services.getPropertyCount());
        SoapObject service = (SoapObject) services.getProperty(0);
        assertEquals(61L, service.getProperty("ItemKey"));
        assertEquals(1, service.getProperty("ItemValue"));
        assertEquals(1500, service.getProperty("ItemPrice"));
        assertEquals(false, request.getProperty("addServicesChanged"));

        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateIn = utc.format(new Date(DateUtils.getCurrentServerTimeMillis() - 95 * 60_000L));
        CompanyData.setIsSharedMode(true);
        CompanyData.setAskForCheckInDriver(false);
        CarData edited = new CarData("id=60001;ticket=1001;status=2;plate=KL%204521;phone=555123456;vTicket=V7;"
                + "employeeId=501;assignedEmployeeId=502;nfcTag=77;dateIn=" + dateIn);
        request = edited.getSoapObject(registration(edited), Host.app());
        assertEquals("60001", request.getProperty("valCarId"));
        assertEquals("555123456", request.getProperty("phoneNo"));
        assertEquals(1, request.getProperty("isVTag"));
        assertEquals("V7", request.getProperty("vTicket"));
        assertNull("shared mode without a check-in driver sends no employee", request.getProperty("employeeId"));
        assertEquals("502", request.getProperty("assignedEmployeeId"));
        long seconds = (Long) request.getProperty("diffSecondsFromCheckIn");
        assertTrue(String.valueOf(seconds), seconds >= 95 * 60 && seconds < 96 * 60);
        SoapObject tagged = (SoapObject) request.getProperty("car");
        assertEquals(77L, tagged.getProperty("NFCTag"));
        assertEquals("KL 4521", tagged.getProperty("Plate"));
        assertTrue(request.hasProperty("forcePricing"));
    }

    private static void assertState(int expected, String record) {
        assertEquals(record, expected, new CarData("id=60200;" + record).ticketState);
    }

    /** The queue row CarRegistration2 makes before it builds the body. */
    private static ModelOfflineRequest registration(CarData car) {
        ModelOfflineRequest request = new ModelOfflineRequest();
        request.setCarId(car.getIdAsInt());
        request.setCarGuid(car.getGuid());
        request.setLocationGIUD(CompanyData.getlocGUID());
        request.setRequestType(ModelOfflineRequest.RequestType.REGISTRATION);
        return request;
    }
}

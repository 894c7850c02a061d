package k2m.koli.payment;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.model.ModelCoupon;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;

/**
 * The amount rules the payments rest on (PricingCalculations and CarData's amounts), with the
 * Pay Lot's price lists and settings as the login loads them: 21 steps (10.00 from 0 min, 15.00
 * from 60, 25.00 from 180), 22 flat 20.00, 25 flat 20.00 plus 10% tax, 26 flat 22.00 with 10% tax
 * included, 27 periods, service Car Wash 15.00, grace period of 15 minutes after a payment.
 */
@RunWith(RobolectricTestRunner.class)
public class PricingRulesTest {

    private long clockShift;

    @Before
    public void logIn() {
        Pay.login();
        clockShift = Config.SERVER_TIME_DIFFERENCE;
    }

    @After
    public void restoreClock() {
        Config.SERVER_TIME_DIFFERENCE = clockShift;
    }

    /** A car as the car list sends it: parked for the minutes, on the pricing, with the services. */
    private static CarData parked(int minutes, long pricingId, String services) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateIn = utc.format(new Date(DateUtils.getCurrentServerTimeMillis() - minutes * 60_000L - 30_000L));
        return new CarData("id=99" + minutes + ";ticket=T" + minutes + ";status=2;dateIn=" + dateIn.replace(":", "%3A")
                + ";pricingId=" + pricingId + ";services=" + services);
    }

    /** A payment of the location's payment type as the payment screen returns it. */
    private static ModelPaymentParameter paid(CarData car, String paymentName, int amount) {
        ModelPayment definition = null;
        for (ModelPayment p : CompanyData.getPaymentsActive()) {
            if (p.getName().equals(paymentName)) {
                definition = p;
            }
        }
        ModelPaymentParameter payment = new ModelPaymentParameter();
        payment.setPaymentType(definition.getPaymentType());
        payment.setPaymentDefId(definition.getId());
        payment.setPaymentDefinition(definition);
        payment.setRealChargedAmount(amount);
        car.addToPaymentList(payment);
        return payment;
    }

    /** A validation coupon (not money) given on the car. */
    private static ModelCoupon validated(CarData car, int paidInFull, ModelPayment.FullPaymentType part, int discount) {
        ModelPayment validation = new ModelPayment();
        validation.setName("Validation");
        validation.setPaymentType(5);
        validation.setValidation(1);
        validation.setMoneyPayment(false);
        ModelCoupon coupon = new ModelCoupon();
        coupon.setId(77);
        coupon.setPaidInFull(paidInFull);
        coupon.setDictPaymentAmountDiff(part);
        coupon.setDiscountValue(discount);
        ModelPaymentParameter payment = new ModelPaymentParameter();
        payment.setPaymentType(5);
        payment.setPaymentDefinition(validation);
        payment.setCoupon(coupon);
        payment.setCouponId(77);
        car.addToPaymentList(payment);
        return coupon;
    }

    /** Step pricing takes the last step reached; each full day costs the last step, a flat price too. */
    @Test
    public void stepAndFlatPrices() {
        assertEquals(1000, parked(0, 21, "").getAmountLeft());
        assertEquals(1000, parked(59, 21, "").getAmountLeft());
        assertEquals(1500, parked(60, 21, "").getAmountLeft());
        assertEquals(1500, parked(179, 21, "").getAmountLeft());
        assertEquals(2500, parked(180, 21, "").getAmountLeft());
        assertEquals(2500 + 1500, parked(25 * 60, 21, "").getAmountLeft());
        assertEquals(2000, parked(5, 22, "").getAmountLeft());
        assertEquals(2000, parked(23 * 60, 22, "").getAmountLeft());
        assertEquals(2000 + 2000, parked(30 * 60, 22, "").getAmountLeft());
    }

    /**
     * Period pricing charges every period the stay touches (27: day 06-18 8.00, night 18-06 12.00),
     * counted on the location's clock.
     */
    @Test
    public void periodPrices() {
        Config.SERVER_TIME_DIFFERENCE = wednesdayUtc(17) - System.currentTimeMillis();
        assertEquals(800, parked(7 * 60, 27, "").getAmountLeft());
        Config.SERVER_TIME_DIFFERENCE = wednesdayUtc(20) - System.currentTimeMillis();
        assertEquals(800 + 1200, parked(10 * 60, 27, "").getAmountLeft());
        Config.SERVER_TIME_DIFFERENCE = wednesdayUtc(24 + 8) - System.currentTimeMillis();
        assertEquals(800 + 1200 + 800, parked(22 * 60, 27, "").getAmountLeft());
    }

    /** Wednesday 1 May 2030 at the hour (a later hour runs into the next days), UTC milliseconds. */
    private static long wednesdayUtc(int hour) {
        java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(2030, java.util.Calendar.MAY, 1, 0, 0, 0);
        return c.getTimeInMillis() + hour * 3_600_000L;
    }

    /** Part payments lower what is left, services first; the total stays; nothing goes below 0. */
    @Test
    public void paymentsLowerTheAmountLeft() {
        CarData car = parked(30, 22, "61_1_1500");
        assertEquals(3500, car.getAmountTotal());
        assertEquals(3500, car.getAmountLeft());
        paid(car, "Cash", 1000);
        assertEquals(2500, car.getAmountLeft());
        assertEquals(500, car.getAmountLeftServices());
        assertEquals(2000, car.getAmountLeftParking());
        paid(car, "Cash", 3000);
        assertEquals(0, car.getAmountLeft());
        assertEquals(3500, car.getAmountTotal());

        CarData card = parked(30, 21, "");
        paid(card, "Credit Card", 1000);
        assertEquals(0, card.getAmountLeft());
    }

    /** After a payment the time stops for the grace period, then the price runs on from check-in. */
    @Test
    public void gracePeriodAfterPayment() {
        CarData car = parked(59, 21, "");
        paid(car, "Cash", 1000);
        assertEquals(0, car.getAmountLeft());
        car.setGracePeriodTo();

        Config.SERVER_TIME_DIFFERENCE = clockShift + 14 * 60_000L;
        assertEquals(0, car.getAmountLeft());

        Config.SERVER_TIME_DIFFERENCE = clockShift + 16 * 60_000L;
        assertEquals(500, car.getAmountLeft());
    }

    /**
     * A tax added on top is added once (and is what the net amount leaves out); a tax included in
     * the price is not added again.
     */
    @Test
    public void taxesAddedOnceOrIncluded() {
        CarData added = parked(30, 25, "");
        assertEquals(2200, added.getAmountTotal());
        assertEquals(2200, added.getAmountLeft());
        assertEquals(2000, added.getNetAmountLeft());
        paid(added, "Cash", 1100);
        assertEquals(1100, added.getAmountLeft());
        paid(added, "Cash", 1100);
        assertEquals(0, added.getAmountLeft());
        assertEquals(2200, added.getAmountTotal());

        CarData included = parked(30, 26, "");
        assertEquals(2200, included.getAmountTotal());
        assertEquals(2200, included.getAmountLeft());
        assertEquals(2200, included.getNetAmountLeft());
    }

    /** Validations: a part coupon takes its value off parking, a full one clears the bill. */
    @Test
    public void validationsLowerThePrice() {
        CarData part = parked(30, 22, "");
        validated(part, 0, ModelPayment.FullPaymentType.ONLY_PARKING, 500);
        assertEquals(1500, part.getAmountLeft());
        paid(part, "Cash", 1500);
        assertEquals(0, part.getAmountLeft());

        CarData full = parked(30, 22, "61_1_1500");
        validated(full, 1, ModelPayment.FullPaymentType.ALL, 0);
        assertEquals(0, full.getAmountLeft());

        CarData parkingOnly = parked(30, 22, "61_1_1500");
        validated(parkingOnly, 1, ModelPayment.FullPaymentType.ONLY_PARKING, 0);
        assertEquals(1500, parkingOnly.getAmountLeft());

        // With a tax added on top, a validation takes its value off the price, then the tax is added.
        CarData taxed = parked(30, 25, "");
        validated(taxed, 0, ModelPayment.FullPaymentType.ONLY_PARKING, 500);
        assertEquals(1650, taxed.getAmountLeft());
        CarData taxedFull = parked(30, 25, "");
        validated(taxedFull, 1, ModelPayment.FullPaymentType.ALL, 0);
        assertEquals(0, taxedFull.getAmountLeft());
    }

    /** Part validations given on one daily service take off no more than the service costs. */
    @Test
    public void validationsOnADailyServiceCoverItOnce() {
        CarData car = parked(30, 22, "61_1_1500");
        car.getAdditionalServices().get(0).setRecuring((byte) 1);
        validated(car, 0, ModelPayment.FullPaymentType.ONLY_ADD_SERVICES, 1000).setAddServiceId(61);
        validated(car, 0, ModelPayment.FullPaymentType.ONLY_ADD_SERVICES, 1000).setAddServiceId(61);
        assertEquals(0, car.getAmountLeftServices());
        assertEquals(2000, car.getAmountLeft());
    }
}

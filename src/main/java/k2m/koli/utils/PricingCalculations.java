/*
 * Computes what a parking ticket (CarData) costs and still owes: parking before discounts,
 * additional services, overnight and excess charges, the amount left after payments and coupons,
 * the tax inside each part, and the amount each validation transaction covers. Parking totals
 * branch on the pricing type into period, daily step, fixed, checkout-period or step algorithms,
 * which resolve the effective check-out from CompanyData's after-mark-as-paid action. Amount-left
 * and tax methods walk the payment list, return zero once a paid-in-full payment or coupon covers
 * the target, and otherwise let partial payments cover services first and parking with the
 * surplus. Validation methods group transactions, apply each group to running amounts and write
 * the results back into the transactions.
 */
package k2m.koli.utils;

import android.text.TextUtils;
import android.util.Log;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelCoupon;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.model.ModelPrice;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import k2m.koli.model.DateTime;
import k2m.koli.model.ModelStepPricingNew;
import k2m.koli.model.PeriodPricing2;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelTax;
import java.util.Map;
import k2m.koli.model.ModelPayment.FullPaymentType;

/**
 * Utility class containing pricing calculation based on given CarData and it's ModelPrice
 *
 */
public class PricingCalculations
{

    public final static String TAG = PricingCalculations.class.getSimpleName();
    /**
     * Orders partial coupons before calculateValidations and calculateValidationsWithNewTaxes
     * apply them one by one against running amounts, so this order decides which coupon gets
     * capped when the amounts run out. Transactions without a coupon sort first, then coupons with
     * no amount-diff type, then higher type codes before lower ones, and equal codes by ascending
     * getDateUTC. For example, coupons with codes 1 and 3 sort as 3 then 1.
     */
    private static Comparator<ModelPaymentTransaction> PARTIAL_COUPON_PAYMENT_COMPARATOR = new Comparator<ModelPaymentTransaction>()
    {
        @Override
        public int compare(final ModelPaymentTransaction paymentTransactionA, final ModelPaymentTransaction paymentTransactionB)
        {
            if (paymentTransactionB.getCoupon() == null && paymentTransactionA.getCoupon() == null)
            {
                return 0;
            }
            else if (paymentTransactionA.getCoupon() == null)
            {
                return -1;
            }
            else if (paymentTransactionB.getCoupon() == null)
            {
                return 1;
            }
            else if (paymentTransactionA.getCoupon().getDictPaymentAmountDiff() == null && paymentTransactionB.getCoupon().getDictPaymentAmountDiff() == null)
            {
                return 0;
            }
            else if (paymentTransactionA.getCoupon().getDictPaymentAmountDiff() == null)
            {
                return -1;
            }
            else if (paymentTransactionB.getCoupon().getDictPaymentAmountDiff() == null)
            {
                return 1;
            }
            else if (paymentTransactionB.getCoupon().getDictPaymentAmountDiff().getCode() - paymentTransactionA.getCoupon().getDictPaymentAmountDiff().getCode() == 0)
            {
                // Among coupons of one kind, the one with the earlier getDateUTC is applied first,
                // so later ones absorb any cap.
                return paymentTransactionA.getDateUTC().compareTo(paymentTransactionB.getDateUTC());
            }
            else
            {
                // The subtraction is B minus A, which gives descending order by code.
                return paymentTransactionB.getCoupon().getDictPaymentAmountDiff().getCode() - paymentTransactionA.getCoupon().getDictPaymentAmountDiff().getCode();
            }
        }
    };

    /**
     * Returns parking plus service charges with no discount applied, for the check-out dateOutUTC.
     * It works on a copy of the ticket whose check-out fields are set to that time, so this method
     * assigns nothing on the caller's object. With isGrossAmount only the parking part goes
     * through getGrossAmountForParking; the services are added as getAllAmountServices returns
     * them.
     */
    public static int getTotalAmountWODiscounts(CarData carData, long dateIn, long dateOutUTC, boolean isGrossAmount)
    {
        if (dateOutUTC == 0)
        {
            // A zero check-out means the stay has not ended, so the current server time is used.
            dateOutUTC = DateUtils.getCurrentServerTimeMillis();
        }
        CarData carDataClone = carData.copy();
        carDataClone.dateOutUtcTimestamp = dateOutUTC;
        // The location-time check-out is derived from the UTC one, so both fields on the copy
        // describe the same moment whichever of them the pricing code reads.
        carDataClone.dateOut = DateUtils.toLocationTimeMillis(carDataClone.dateOutUtcTimestamp);
        if (isGrossAmount)
        {
            // Parking is grossed up with the copy's payments and pricing; services keep the amount
            // getAllAmountServices gives, which already holds the excess charge in gross.
            return getGrossAmountForParking(getTotalAmountParkingWODiscounts(carDataClone, dateIn, dateOutUTC), carDataClone, carDataClone.getPricing()) + (int) getAllAmountServices(carDataClone, dateIn, dateOutUTC);
        }
        else
        {
            // The net form adds parking and services before any tax is considered.
            return getTotalAmountParkingWODiscounts(carDataClone, dateIn, dateOutUTC) + (int) getAllAmountServices(carDataClone, dateIn, dateOutUTC);
        }
    }

    /**
     * Sums what is left for parking and for services, each computed on its own from the same
     * payment list, and floors the total at 0.
     */
    public static int getAmountLeftWODiscounts(CarData carData, long dateIn, long dateOutUTC)
    {
        int amountLeft;

        amountLeft = getAmountLeftParking(carData, dateIn, dateOutUTC)
                + getAmountLeftServices(carData, dateIn, dateOutUTC);

        if (amountLeft < 0)
        {
            amountLeft = 0;
        }
        return amountLeft;
    }

    /**
     * Returns how much of the additional services is still unpaid. A paid-in-full payment or
     * coupon that covers services, or everything, ends the scan with 0; otherwise partial payments
     * and service coupons are subtracted from the service total. Unlike getAmountLeftParking, one
     * transaction without a payment definition makes the result 0 instead of being skipped.
     */
    public static int getAmountLeftServices(CarData carData, long dateIn, long dateOutUTC)
    {
        int tmpAmountLeft = 0;
        for (ModelPaymentTransaction paymentTransaction : carData.getPaymentList())
        {
            if (paymentTransaction.getPaymentDefinition() == null)
            {
                Log.e(TAG, "Payment definition null");
                return 0;
            }
            // A PROMPT definition leaves the covered part to the transaction itself: the
            // transaction's getPaymentAmountDiff decides whether this full payment counts for
            // everything.
            if (paymentTransaction.getPaymentDefinition().getPaidInFull() == 1 && (paymentTransaction.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ALL || (paymentTransaction.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT
                    && paymentTransaction.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL)))
            {
                return 0;
            }
            else if (paymentTransaction.getPaymentDefinition().getPaidInFull() == 1 && (paymentTransaction.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES || (paymentTransaction.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT
                    && paymentTransaction.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)))
            {
                return 0;
            }
            else
            {
                ModelCoupon coupon = paymentTransaction.getCoupon();
                if (coupon != null)
                {
                    // A full coupon typed ALL covers services as well as parking.
                    if (coupon.isPaidInFull() == 1 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL)
                    {
                        return 0;
                    }
                    else if (coupon.isPaidInFull() == 1 && coupon.getAddServiceId() == 0 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)
                    {
                        return 0;
                    }
                }
            }

        }
        // Partial payments are counted against services first. Example: services 500, partial
        // payments 300 and service coupons 100 leave 100; payments of 700 give -300, floored to 0
        // below, while getAmountLeftParking uses that surplus against parking.
        tmpAmountLeft = (int) getAllAmountServices(carData, dateIn, dateOutUTC) - getAllAmountTransactionNotFullPayment(carData) - getAllAmountOfValidationDiscount(ModelPayment.FullPaymentType.ONLY_ADD_SERVICES, carData);

        if (tmpAmountLeft < 0)
        {
            return 0;
        }
        else
        {
            return tmpAmountLeft;
        }
    }

    /**
     * Calculates amount left to pay for parking
     *
     * @param carData carData object to calculate from
     * @return amount left for parking, never below 0
     */
    public static int getAmountLeftParking(CarData carData, long dateIn, long dateOutUTC)
    {
        int tmpAmountLeft = 0;
        // Set when a full payment or an unbound full coupon covers the services, so that partial
        // payments need not cover services before parking.
        boolean isServicesPaid = false;

        for (ModelPaymentTransaction paymentTransaction : carData.getPaymentList())
        {
            if (paymentTransaction.getPaymentDefinition() == null)
            {
                Log.e(TAG, "Payment definition null");
                // A transaction without a payment definition is skipped here, so it neither ends
                // the scan nor sets the services flag.
                continue;
            }
            // Full payments for everything, or for parking alone, leave nothing for parking;
            // PROMPT definitions take the covered part from the transaction's amount diff.
            if (paymentTransaction.getPaymentDefinition().getPaidInFull() == 1 && (paymentTransaction.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ALL || (paymentTransaction.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT
                    && paymentTransaction.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL)))
            {
                return 0;
            }
            else if (paymentTransaction.getPaymentDefinition().getPaidInFull() == 1 && (paymentTransaction.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_PARKING || (paymentTransaction.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT
                    && paymentTransaction.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING)))
            {
                return 0;
            }
            else
            {

                if (paymentTransaction.getPaymentDefinition().getPaidInFull() == 1 && (paymentTransaction.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES || (paymentTransaction.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT
                        && paymentTransaction.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)))
                {
                    isServicesPaid = true;
                }

                // Coupons are checked after the definition, so a transaction can end the scan
                // through either one.
                ModelCoupon coupon = paymentTransaction.getCoupon();
                if (coupon != null)
                {
                    // Full coupons typed ALL or ONLY_PARKING leave no parking to pay; an unbound
                    // full services coupon only marks the services as paid.
                    if (coupon.isPaidInFull() == 1 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL)
                    {
                        return 0;
                    }
                    else if (coupon.isPaidInFull() == 1 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING)
                    {
                        return 0;
                    }
                    else if (coupon.isPaidInFull() == 1 && coupon.getAddServiceId() == 0 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)
                    {
                        isServicesPaid = true;
                    }
                }
            }

        }

        // Services already count as paid, so every partial payment reduces parking. Example:
        // parking 800 and partial payments 300 give 500. Service validation coupons are not
        // subtracted on this path.
        if (isServicesPaid)
        {
            //if services are paid
            tmpAmountLeft = getTotalAmountParkingWODiscounts(carData, dateIn, dateOutUTC) - (int) getAllAmountTransactionNotFullPayment(carData);
        }
        else
        {
            // payments first cover services, only the surplus reduces parking
            int tmpAmountLeftParked = (int) getAllAmountServices(carData, dateIn, dateOutUTC) - getAllAmountTransactionNotFullPayment(carData) - getAllAmountOfValidationDiscount(ModelPayment.FullPaymentType.ONLY_ADD_SERVICES, carData);
            // A negative service balance is the surplus of payments over services. Example:
            // services 200 and payments 500 give -300, so parking 800 drops to 500. A balance of
            // zero or more means payments did not reach parking, and the whole parking amount
            // stays.
            if (tmpAmountLeftParked < 0)
            {
                tmpAmountLeft = getTotalAmountParkingWODiscounts(carData, dateIn, dateOutUTC) - Math.abs(tmpAmountLeftParked);
            }
            else
            {
                tmpAmountLeft = getTotalAmountParkingWODiscounts(carData, dateIn, dateOutUTC);
            }
        }

        // Unbound partial parking coupons come off last; their sum is not capped, which is why the
        // result is floored at 0 below.
        tmpAmountLeft -= getAllAmountOfValidationDiscount(ModelPayment.FullPaymentType.ONLY_PARKING, carData);

        if (tmpAmountLeft < 0)
        {
            return 0;
        }
        else
        {
            return tmpAmountLeft;
        }
    }

    /**
     * Returns sum of payment transactions not full so far
     */
    private static int getAllAmountTransactionNotFullPayment(CarData carData)
    {
        int sum = 0;
        for (ModelPaymentTransaction paymentTransaction : carData.getPaymentList())
        {
            ModelCoupon coupon = paymentTransaction.getCoupon();
            // A transaction without a payment definition is skipped, as in the parking
            // calculation. A cash-enabled transaction counts its amount even if it carries a
            // coupon.
            if (paymentTransaction.getPaymentDefinition() == null)
            {
                continue;
            }
            if (paymentTransaction.getPaymentDefinition().getCashEnabled() == 1)
            {
                //payment
                sum = sum + paymentTransaction.getAmount();
            }
            else if (coupon != null && coupon.isPaidInFull() == 0 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL)
            {
                //coupon
                sum = sum + coupon.getDiscountValue();
            }
            else if (coupon == null && paymentTransaction.getPaymentDefinition().getCashEnabled() == 0 && paymentTransaction.getAmount() > 0)
            {
                //custom payment
                sum = sum + paymentTransaction.getAmount();
            }
        }
        return sum;
    }

    /**
     * Calculates discount amount of validation coupons for the given payment type
     */
    private static int getAllAmountOfValidationDiscount(ModelPayment.FullPaymentType fullPaymentType, CarData carData)
    {
        // Sums validation coupon discounts of one type. For ONLY_ADD_SERVICES, coupons bound to a
        // service are applied first, each capped by what is left of its service, and unbound
        // partial coupons then share what is left of all services. For ONLY_PARKING, the unbound
        // partial parking coupons are summed with no cap. Any other type gives 0.
        int sum = 0;
        if (fullPaymentType == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)
        {

            // Coupons lower service prices with setPrice on the list from
            // ModelAdditionalService.Companion.clone, and the priceSum after the first loop reads
            // that same list.
            ArrayList<ModelAdditionalService> servicesListClone = ModelAdditionalService.Companion.clone(carData.getAdditionalServices());
            // For recurring services, maps the service id to how much of the whole-stay price
            // earlier coupons have covered, because after each coupon the service's price is set
            // back to its daily price.
            Map<Long, Integer> recurringConsumed = new HashMap<>();
            //first handle all coupons bound to a service
            for (ModelPaymentTransaction paymentTransaction : carData.getPaymentList())
            {
                ModelCoupon coupon = paymentTransaction.getCoupon();
                // Only coupons of the requested type that are bound to a service are handled in
                // this first pass.
                if (coupon != null && coupon.getDictPaymentAmountDiff() == fullPaymentType && coupon.getAddServiceId() != 0)
                {
                    ModelAdditionalService recurringService = ModelAdditionalService.Companion.getById(servicesListClone,coupon.getAddServiceId());
                    // Inactive services and services with a zero price take no discount.
                    if (recurringService != null && recurringService.getStatus() > 0 && recurringService.getPrice() > 0)
                    {
                        int tmpServicePrice = recurringService.getPrice();
                        if (recurringService.isRecuring() == 1)
                        {
                            Integer consumed = recurringConsumed.get(Long.valueOf(coupon.getAddServiceId()));
                            // A recurring service is charged per day, so its cap becomes
                            // (staysForDays + 1) times the daily price minus what earlier coupons
                            // covered. Example: daily 50 and 2 full days give 150; after an
                            // earlier coupon took 40, the cap is 110.
                            recurringService.setPrice((carData.staysForDays() + 1) * tmpServicePrice - (consumed == null ? 0 : consumed));
                        }
                        // A paid-in-full coupon takes the whole remaining price of its service.
                        if (coupon.isPaidInFull() == 1)
                        {
                            sum += recurringService.getPrice();
                            recurringService.setPrice(0);
                        }
                        else
                        {
                            // A partial coupon is capped at the remaining price. Example: with 110
                            // remaining, a coupon of 80 adds 80 and leaves 30; a coupon of 200
                            // adds only 110 and leaves 0.
                            if (recurringService.getPrice() >= coupon.getDiscountValue())
                            {
                                recurringService.setPrice(recurringService.getPrice() - coupon.getDiscountValue());
                                sum += coupon.getDiscountValue();
                            }
                            else
                            {
                                sum += recurringService.getPrice();
                                recurringService.setPrice(0);
                            }
                        }
                        // For a recurring service the amount covered so far, the whole-stay price
                        // minus what is left, is stored, and the daily price is set back, so the
                        // next coupon for the same service starts from the daily price again and
                        // subtracts the stored amount. Example: 150 whole-stay with 30 left stores
                        // 120.
                        if (recurringService.isRecuring() == 1)
                        {
                            //set old value
                            recurringConsumed.put(Long.valueOf(coupon.getAddServiceId()), (carData.staysForDays() + 1) * tmpServicePrice - recurringService.getPrice());
                            recurringService.setPrice(tmpServicePrice);
                        }
                    }
                }
            }

            // After the bound coupons, what is left of all services is shared by the unbound
            // partial service coupons in payment-list order. Example: 300 left with coupons of 200
            // and 150 adds 200, then 100, and leaves 0.
            int amountLeft = ModelAdditionalService.Companion.priceSum(servicesListClone);

            for (ModelPaymentTransaction paymentTransaction : carData.getPaymentList())
            {
                ModelCoupon coupon = paymentTransaction.getCoupon();
                if (coupon != null && coupon.getDictPaymentAmountDiff() == fullPaymentType && coupon.isPaidInFull() == 0 && coupon.getAddServiceId() == 0)
                {
                    if (amountLeft >= coupon.getDiscountValue())
                    {
                        amountLeft = amountLeft - coupon.getDiscountValue();
                        sum = sum + coupon.getDiscountValue();
                    }
                    else
                    {
                        // A coupon larger than what is left takes only the rest, and later coupons
                        // add nothing.
                        sum = sum + amountLeft;
                        amountLeft = 0;
                    }
                }
            }
        }
        else if (fullPaymentType == ModelPayment.FullPaymentType.ONLY_PARKING)
        {
            for (ModelPaymentTransaction paymentTransaction : carData.getPaymentList())
            {
                ModelCoupon coupon = paymentTransaction.getCoupon();
                // Parking coupons bound to a service id and full parking coupons are not counted
                // here.
                if (coupon != null && coupon.isPaidInFull() == 0 && coupon.getAddServiceId() == 0 && coupon.getDictPaymentAmountDiff() == fullPaymentType)
                {
                    sum += coupon.getDiscountValue();
                }
            }
        }
        return sum;
    }

    /**
     * Returns days stayed
     *
     * @param dateIn  in UTC timestamp
     * @param dateOut out UTC timestamp, if 0 then current time
     * @return stays for days
     */
    public static int staysForDays(long dateIn, long dateOut)
    {
        if (dateOut <= 0)
        {
            dateOut = DateUtils.getCurrentServerTimeMillis();
        }
        // Whole days come from integer division of seconds by 86400. Example: 36 hours give 1 and
        // 23 hours give 0; a check-out before check-in gives 0.
        long delta = (dateOut - dateIn) / 1000;
        if (delta < 0)
            return 0;
        else
            return (int) (delta / 86400);
    }

    /**
     * Sums the active services with a positive price: a one-time service adds its price, and a
     * recurring one adds (staysForDays + 1) times the price of the matching service from
     * CompanyData, so a stay under one day still pays one day. Example: a recurring price of 20
     * with 2 full days adds 60. A recurring service not found in CompanyData adds nothing.
     */
    public static int getAllAmountServices(CarData carData, long dateIn, long dateOut)
    {
        int sum = 0;
        for (ModelAdditionalService tmpService : carData.getAdditionalServices())
        {
            // Status and price are checked on the ticket's own service entry, while a recurring
            // amount uses the catalogue price from CompanyData.
            if (tmpService.getStatus() > 0 && tmpService.getPrice() > 0 && tmpService.isRecuring() == 0)
            {
                //one time
                sum = sum + tmpService.getPrice();
            }
            else if (tmpService.getStatus() > 0 && tmpService.getPrice() > 0)
            {
                //recurring service
                ModelAdditionalService service = CompanyData.getAdditionalServiceById(tmpService.getServiceId());
                if (service != null)
                {
                    sum = sum + ((carData.staysForDays() + 1) * service.getPrice());
                }
            }
        }
        if (CompanyData.isExcessiveLimitEnabled() && carData.getWcbExceedCountAll() > 0)
        {
            carData.getWcbExceedCountAll();
            // The excess charge is taken in gross, using the pricing from getPricingForPayments.
            sum = sum + PricingCalculations.getExcessiveWCBGrossAmount(carData, carData.getPricingForPayments());
        }

        return sum;

    }

    /**
     * Calculates parking amount without discounts according to the pricing type
     *
     * @param dateInUTC  in UTC timestamp
     * @param dateOutUTC out UTC timestamp, if 0 or less then resolved from the ticket state
     */
    public static int getTotalAmountParkingWODiscounts(CarData carData, long dateInUTC, long dateOutUTC)
    {
        int sum = 0;
        // Without a pricing nothing can be charged; the error is logged with the ticket number and
        // pricing id and 0 is returned.
        if (carData.getPricing() == null)
        {
            Log.e(TAG, "Can't find pricing for ticket: " + carData.ticketNo + " Pricing id:" + carData.getPricingId());
            return 0;
        }
        else if (carData.getPricing().getPricingType() == 2)
        {
            // Period pricing
            long minutes = staysForMinutesForPayments(carData, dateInUTC, dateOutUTC, false);
            // Stays shorter than the free-parking minutes cost nothing when free parking is
            // enabled; a negative minute count (check-out before check-in, -1 for under a minute)
            // also costs nothing, and sum stays 0.
            if (carData.getPricing().getIsFreeParkingEnabled() && minutes < carData.getPricing().getFreeParking())
            {
                // Free parking
            }
            else if (minutes < 0)
            {
            }
            else
            {
                // The stay is split into the weekly periods it crosses and one amount per period
                // is summed. The check-in is used as given, while the check-out is resolved by
                // getDateOutForPeriodParking when it is not positive.
                List<Integer> resList = getAmountForPeriodParking(new Date(dateInUTC), new Date(getDateOutForPeriodParking(carData, dateOutUTC)), carData.getPricing().getPeriodPricing2Items());
                for (Integer amount : resList)
                {
                    sum = sum + amount;
                }
            }
        }
        else if (carData.getPricing().getPricingType() == 3 && ModelPrice.getPriceListById(carData.getPricingId()) != null)
        {
            //daily step
            sum = getAllAmountDailyStepParking(ModelPrice.getPriceListById(carData.getPricingId()), false, carData, dateInUTC, dateOutUTC);
        }
        else if (carData.getPricing().getPricingType() == 4)
        {
            // fixed pricing
            sum = getAllAmountFixedWOAlgorithm(carData.getPricing(), new Date(dateInUTC), new Date(getDateOutForPeriodParking(carData, dateOutUTC)), carData, false);
        }
        else if (carData.getPricing().getPricingType() == 5)
        {
            // checkout period pricing plus overnight charges
            long minutes = staysForMinutesForPayments(carData, dateInUTC, dateOutUTC, false);
            if (carData.getPricing().getIsFreeParkingEnabled() && minutes < carData.getPricing().getFreeParking())
            {
                // Free parking
            }
            else if (minutes < 0)
            {
            }
            else
            {
                // Both dates passed are the resolved check-out, so only the period containing the
                // check-out minute is charged, at most once; the overnight charges for the whole
                // stay are added on top.
                List<Integer> resList = getAllAmountCheckoutPeriodParking(new Date(getDateOutForPeriodParking(carData, dateOutUTC)), new Date(getDateOutForPeriodParking(carData, dateOutUTC)), carData.getPricing().getPeriodPricing2Items());
                if (resList.size() > 0)
                {
                    sum = sum + resList.get(0);
                }
                sum = sum + getAllAmountOvernightCharges(carData, dateInUTC, dateOutUTC, false);
            }
        }
        else
        {
            // Step pricing: the stay is split into whole 24-hour blocks and the minutes of the
            // last partial block.
            int minutes = staysForMinutesForPayments(carData, dateInUTC, dateOutUTC, false);
            // Example: 1500 minutes are one whole day and 60 minutes of the current day.
            int minutesToday = minutes % (24 * 60);
            // Here free parking depends only on a non-zero free-parking value, not on the enable
            // flag that the other pricing types check.
            if (carData.getPricing().getFreeParking() != 0 && minutes < carData.getPricing().getFreeParking())
            {
                {
                    //free parking period
                    return 0;
                }
            }

            // When a day start time is set, days are counted from that clock time instead of in
            // 24-hour blocks from check-in; that method adds the one-time and overnight charges
            // itself, so this returns its result at once.
            if (!TextUtils.isEmpty(carData.getPricing().getDayStartsTime()))
            {
                return calculateStepPricingEndOfDay(dateInUTC, getDateOutForPeriodParking(carData, dateOutUTC), carData.getPricing(), carData,false);
            }

            if (minutes >= 24 * 60)
            {
                // Each whole day is charged at the value of the last step. Example: 1500 minutes
                // with a last step of 300 add 300.
                sum = sum + (minutes / (24 * 60) * carData.getPricing().getPriceSteps().get(carData.getPricing().getPriceSteps().size() - 1).getValue());
            }

            // The scan from the end picks the last step in list order whose minTime is at most
            // minutesToday. Example: steps (0: 100), (60: 200), (180: 300) and 90 minutes give
            // 200; with 1500 minutes, the 60 remaining minutes give 200 on top of the daily 300.
            for (int i = carData.getPricing().getPriceSteps().size() - 1; i >= 0; --i)
            {
                if (carData.getPricing().getPriceSteps().get(i).getMinTime() <= minutesToday)
                {
                    sum = sum + carData.getPricing().getPriceSteps().get(i).getValue();
                    break;
                }
            }
            // The one-time charge and the overnight charges come on top of the step amounts.
            sum+= carData.getPricing().getOneTimeCharge();
            sum = sum + getAllAmountOvernightCharges(carData, dateInUTC, dateOutUTC, false);
        }

        return sum;
    }

    /**
     * Resolves the effective check-out when none is given (0 or less): the stop time when the
     * company stops the timer after mark-as-paid and a stop time exists, the grace period start
     * while a grace period is running, otherwise the current server time. A positive value is
     * returned unchanged.
     */
    public static long getDateOutForPeriodParking(CarData carData, long dateOutUTC){
        if (dateOutUTC <= 0)
        {
            if (CompanyData.getAfterMarkAsPaidAction() == CompanyData.AFTER_MARK_AS_PAID_ACTION.STOP_TIMER && carData.getStopTime() != 0)
            {
                dateOutUTC = carData.getStopTime();
            }
            else if (CompanyData.getAfterMarkAsPaidAction() == CompanyData.AFTER_MARK_AS_PAID_ACTION.GRACE_PERIOD && carData.getGracePeriodTo() != 0 && DateUtils.getCurrentServerTimeMillis() < carData.getGracePeriodTo() && carData.getGracePeriodStart() != 0)
            {
                dateOutUTC = carData.getGracePeriodStart();
            }
            else
            {
                dateOutUTC = DateUtils.getCurrentServerTimeMillis();
            }
        }
        return dateOutUTC;
    }

    /**
     * @param dateInUTC  in UTC timestamp
     * @param dateOutUTC out UTC timestamp, if 0 or less then current time
     * @return in minutes. 0 for no stays.
     */
    public static int staysForMinutes(long dateInUTC, long dateOutUTC)
    {
        if (dateOutUTC <= 0)
        {
            dateOutUTC = DateUtils.getCurrentServerTimeMillis();
        }
        // Seconds first, then whole minutes at the return. Example: 150 seconds give 2; a
        // check-out before check-in gives 0.
        long delta = (dateOutUTC - dateInUTC) / 1000;
        if (delta < 0)
            return 0;
        else
            return (int) delta / 60;
    }

    /**
     * @param dateInUTC  in UTC timestamp
     * @param dateOutUTC out UTC timestamp, if 0 or less then current time
     * @return in minutes. -1 for second bellow minute, 0 for no stays.
     */
    public static int staysForMinutesForPayments(CarData carData, long dateInUTC, long dateOutUTC, boolean isGracePeriodIncluded)
    {
        long deltaFinal = 0;
        // The effective check-out follows the after-mark-as-paid action: with NOTHING the given
        // check-out or now; with STOP_TIMER and a stop time the stop time, even over a given
        // check-out; outside a running grace period the given check-out or now; while a grace
        // period runs, the grace start, again over a given check-out. With isGracePeriodIncluded
        // every branch moves the check-in later by the ticket's discount time.
        if (CompanyData.getAfterMarkAsPaidAction() == CompanyData.AFTER_MARK_AS_PAID_ACTION.NOTHING)
        {
            if (dateOutUTC <= 0)
            {
                dateOutUTC = DateUtils.getCurrentServerTimeMillis();
            }
            if (isGracePeriodIncluded)
            {
                dateInUTC = dateInUTC + carData.getDiscountTime();
                //consider discount time
            }

            deltaFinal = (dateOutUTC - dateInUTC) / 1000;
        }
        else if (CompanyData.getAfterMarkAsPaidAction() == CompanyData.AFTER_MARK_AS_PAID_ACTION.STOP_TIMER && carData.getStopTime() != 0)
        {
            dateOutUTC = carData.getStopTime();
            if (isGracePeriodIncluded)
            {
                dateInUTC = dateInUTC + carData.getDiscountTime();
            }
            deltaFinal = (dateOutUTC - dateInUTC) / 1000;
        }
        else if (carData.getGracePeriodTo() == 0 || DateUtils.getCurrentServerTimeMillis() >= carData.getGracePeriodTo() || carData.getGracePeriodStart() == 0)
        {
            //NOT IN GRACE PERIOD
            if (dateOutUTC <= 0)
            {
                dateOutUTC = DateUtils.getCurrentServerTimeMillis();
            }
            if (isGracePeriodIncluded)
            {
                dateInUTC = dateInUTC + carData.getDiscountTime();

            }
            deltaFinal = (dateOutUTC - dateInUTC) / 1000;
        }
        else
        {
            // Reached when the action is neither NOTHING nor STOP_TIMER with a stop time, and the
            // grace period has a start and has not ended: the stay is measured up to the grace
            // start.
            dateOutUTC = carData.getGracePeriodStart();
            if (isGracePeriodIncluded)
            {
                dateInUTC = dateInUTC + carData.getDiscountTime();
            }
            deltaFinal = (dateOutUTC - dateInUTC) / 1000;
        }

        // Integer division rounds negative stays toward zero, so a negative stay under a minute
        // would read 0; it is turned into -1 so callers checking minutes < 0 can tell it from a
        // stay of zero whole minutes. Example: -30 s and -90 s give -1, -150 s gives -2.
        if (deltaFinal < 0)
        {
            int amount = (int) deltaFinal / 60;
            if (amount == 0)
            {
                return -1;
            }
            else
            {
                return (int) deltaFinal / 60;
            }

        }
        else
        {
            return (int) deltaFinal / 60;
        }
    }

    /**
     * Returns one amount per pricing period the stay touches. Time is counted in minutes of the
     * week, where 0 is Sunday midnight in the location time zone (Calendar.DAY_OF_WEEK 1 is
     * Sunday), and period start and end minutes are compared on that scale. Each pass charges the
     * period covering the next minute and jumps to that period's end, until the end minute is
     * passed, no period is found, or 100 passes were made.
     */
    public static List<Integer> getAmountForPeriodParking(Date startParkingInLocationTimeZone, Date stopParkingInLocationTimeZone, List<PeriodPricing2> myDayPeriods) {
        List<Integer> list = new ArrayList<>();

        // Midnight of the check-in day in the location time zone, used only to get the minutes
        // since midnight.
        Calendar startDate = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
        startDate.setTime(startParkingInLocationTimeZone);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);

        Calendar startParking = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
        startParking.setTime(startParkingInLocationTimeZone);

        Calendar endParking = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
        endParking.setTime(stopParkingInLocationTimeZone);

        int startGeneralMinutes = (int) ((startParking.getTimeInMillis() - startDate.getTimeInMillis()) / (60 * 1000));
        // Example: a Monday 08:30 check-in gives (2 - 1) * 1440 + 510 = 1950.
        int generalMinutes = (startParking.get(Calendar.DAY_OF_WEEK) - 1) * 24 * 60 + startGeneralMinutes;
        // The end is the start plus the stay length in minutes, so it can run past 10080 into
        // following weeks.
        int endGeneralMinutes = (int) ((endParking.getTimeInMillis() - startParking.getTimeInMillis()) / (60 * 1000)) + generalMinutes;

        int repeat = 0;

        while (generalMinutes <= endGeneralMinutes) {
            int nextMinute = generalMinutes + 1;
            // The next minute, reduced to one week, picks the period, so each charged period is
            // looked up one minute after the previous period's end.
            int generalMinutesFrom0 = nextMinute % (24 * 60 * 7);

            // A week minute with no covering period ends the walk and keeps the amounts gathered
            // so far.
            PeriodPricing2 closestPeriod = getClosestPeriodMin(generalMinutesFrom0, myDayPeriods);
            if (closestPeriod == null)
                break;
            // Each period is charged its full amount once, however much of it the stay uses.
            list.add(closestPeriod.getAmount());

            if (generalMinutesFrom0 == 0) {
                // At an exact week boundary the period's end is placed in the week of nextMinute.
                // Example: nextMinute 10080 lies in week 1, so an end of 480 becomes 10560.
                int minutes = closestPeriod.getEndMinute() + 24 * 60 * 7 * (nextMinute / (24 * 60 * 7));
                generalMinutes = minutes;
            } else {
                int currentWeekDay = generalMinutes / (24 * 60) + 1;
                // A Saturday period whose start lies after the current minute while the current
                // day is Sunday has its end minute moved back one week (10080 minutes) instead of
                // forward.
                if(closestPeriod.getStartMinute() > generalMinutes && closestPeriod.getDictUSWeekDay() == Calendar.SATURDAY && currentWeekDay == Calendar.SUNDAY) {
                    int minutes = closestPeriod.getEndMinute() - 24 * 60 * 7;
                    generalMinutes = minutes;
                } else {
                    // Otherwise the end minute is shifted by the whole weeks already in
                    // generalMinutes. Example: generalMinutes 11000 lies in week 1, so an end of
                    // 2520 becomes 12600.
                    int minutes = closestPeriod.getEndMinute() + 24 * 60 * 7 * (generalMinutes / (24 * 60 * 7));
                    generalMinutes = minutes;
                }
            }

            repeat++;
            // The cap of 100 passes ends the loop even when period ends stop moving generalMinutes
            // forward.
            if (repeat > 100)
                break;
        }

        return list;
    }

    /**
     * Returns the latest-starting period that covers the given week minute: periods starting at or
     * before it, or all periods when none do, are kept if they end at or after it, and the last
     * one by start is chosen. Example: periods 0-1440 and 480-1080 at minute 600 give 480-1080.
     * Returns null when none covers the minute.
     */
    private static PeriodPricing2 getClosestPeriodMin(int generalMinutes, List<PeriodPricing2> myDayPeriods) {

        List<PeriodPricing2> filteredList = new ArrayList<>();
        for (PeriodPricing2 period : myDayPeriods) {
            // The start bound uses the minute already reduced to one week by the caller.
            if (period.getStartMinute() <= generalMinutes) {
                filteredList.add(period);
            }
        }

        //if none found, fall back to all periods
        if (filteredList.size() == 0) {
            filteredList = myDayPeriods;
        }

        List<PeriodPricing2> filteredList2 = new ArrayList<>();
        for (PeriodPricing2 period : filteredList) {
            if (period.getEndMinute() >= generalMinutes) {
                filteredList2.add(period);
            }
        }

        // The sort works on the new list only, so the caller's period list keeps its order.
        Collections.sort(filteredList2, new Comparator<PeriodPricing2>() {
            @Override
            public int compare(PeriodPricing2 period1, PeriodPricing2 period2) {
                return period1.getStartMinute() - period2.getStartMinute();
            }
        });

        if (filteredList2.size() == 0) {
            return null;
        }

        // After the ascending sort the last entry has the latest start.
        return filteredList2.get(filteredList2.size() - 1);
    }

    /**
     * Daily step pricing: steps are taken in order, each charging its value and lasting until the
     * next step's minTime, the last one for 1440 minus its own minTime, and the walk repeats until
     * it reaches the check-out. Steps come from the day of week of the current position, and the
     * do-while charges at least one step for any non-free stay. Example: steps (0: 100), (120:
     * 50), check-in 10:00, check-out 13:00: 100 moves to 12:00, 50 moves 1320 minutes on, past the
     * check-out, total 150.
     */
    public static int getAllAmountDailyStepParking(ModelPrice price, boolean freePaymentAndTimer, CarData carData, long checkinServerTime, long checkoutServerTime) {
        long minutesLongWithFreeParking = staysForMinutesForPayments(carData, checkinServerTime, checkoutServerTime, freePaymentAndTimer);

        // The free-parking test uses the stay from staysForMinutesForPayments, with the check-in
        // moved by the discount time when freePaymentAndTimer is set.
        if (price.getIsFreeParkingEnabled() && minutesLongWithFreeParking < price.getFreeParking()) {
            return 0;
        }

        if (minutesLongWithFreeParking < 0)
            return 0;

        //check in
        Calendar check_inLocation = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
        // The walk starts at the check-in in location time, moved later by the discount time when
        // freePaymentAndTimer is set.
        check_inLocation.setTimeInMillis(checkinServerTime + (freePaymentAndTimer ? carData.getDiscountTime() : 0));

        DateTime start = new DateTime(check_inLocation.get(Calendar.YEAR), check_inLocation.get(Calendar.MONTH), check_inLocation.get(Calendar.DATE), check_inLocation.get(Calendar.HOUR_OF_DAY), check_inLocation.get(Calendar.MINUTE), check_inLocation.get(Calendar.SECOND), check_inLocation.get(Calendar.DAY_OF_WEEK));
        DateTime current = new DateTime(start);
        //check out
        Calendar checkoutLocation = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
        // A positive check-out is taken as given; otherwise the rules of
        // getDateOutForPeriodParking apply, written out here.
        if (checkoutServerTime > 0) {
            checkoutLocation.setTimeInMillis(checkoutServerTime);
        }
        //if checkout time is 0 check the mark as paid settings, the grace period and the current time
        //if after mark as paid for this car action is stop timer, set checkoutLocation to stop time
        else if (CompanyData.getAfterMarkAsPaidAction() == CompanyData.AFTER_MARK_AS_PAID_ACTION.STOP_TIMER && carData.getStopTime() != 0) {
            checkoutLocation.setTimeInMillis(carData.getStopTime());
        }
        //if after mark as paid for this car action is grace period, set checkoutLocation to the grace period start
        // while the grace period is still running
        else if (CompanyData.getAfterMarkAsPaidAction() == CompanyData.AFTER_MARK_AS_PAID_ACTION.GRACE_PERIOD && carData.getGracePeriodTo() != 0 && DateUtils.getCurrentServerTimeMillis() < carData.getGracePeriodTo() && carData.getGracePeriodStart() != 0) {
            checkoutLocation.setTimeInMillis(carData.getGracePeriodStart());
        } else {
            checkoutLocation.setTimeInMillis(DateUtils.getCurrentServerTimeMillis());
        }

        // The finish is built the same way as the start, from location-time fields, so both
        // positions compare on the same clock.
        DateTime finish = new DateTime(checkoutLocation.get(Calendar.YEAR), checkoutLocation.get(Calendar.MONTH), checkoutLocation.get(Calendar.DATE), checkoutLocation.get(Calendar.HOUR_OF_DAY), checkoutLocation.get(Calendar.MINUTE), checkoutLocation.get(Calendar.SECOND), checkoutLocation.get(Calendar.DAY_OF_WEEK));

        check_inLocation.get(Calendar.DAY_OF_WEEK);

        int amount = 0;
        int index = 0;

        do {

            ModelStepPricingNew itemStep = price.getPriceStepsForDayOfWeek(current.getDayOfWeek());

            // A day with no step list ends the walk and returns what was summed so far.
            if (itemStep == null) {
                return amount;
            }
            // The index carries over from the previous day, so it is reset when the new day's step
            // list is shorter.
            if (index >= itemStep.getPriceSteps().size()) {
                index = 0;
            }
            // Steps are charged from the index reached, so a new day does not restart at the first
            // step unless the previous day's list wrapped.
            amount += itemStep.getPriceSteps().get(index).getValue();
            //the last step lasts until the end of the day
            int minutesToAdd = ((index + 1) == itemStep.getPriceSteps().size() ? 24 * 60 : itemStep.getPriceSteps().get(index + 1).getMinTime()) - itemStep.getPriceSteps().get(index).getMinTime();
            current.addMinutes(minutesToAdd);

            //increase by one, but when this is last element, set as 0 again
            index = (index + 1) % itemStep.getPriceSteps().size();

        } while (current.compare(current, finish) < 0);


        return amount;
    }

    /**
     * Fixed pricing: each stretch outside the overnight window is charged the constant price once,
     * and each overnight window reached adds the overnight amount. Minutes count from midnight of
     * the check-in day. The free-parking test uses carData.staysForMinutesForPayments with
     * freePaymentAndTimer, not the dates passed in.
     */
    private static int getAllAmountFixedWOAlgorithm(ModelPrice price, Date originFromDate, Date originEndDate, CarData carData, boolean freePaymentAndTimer) {
        long minutesLongWithFreeParking = carData.staysForMinutesForPayments(freePaymentAndTimer);
        if (price.getIsFreeParkingEnabled() && minutesLongWithFreeParking < price.getFreeParking()) {
            return 0;
        }

        List<Integer> list = new ArrayList<>();

        Calendar startDate = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
        startDate.setTime(originFromDate);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);

        Calendar startParking = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
        startParking.setTime(originFromDate);

        Calendar endParking = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
        endParking.setTime(originEndDate);

        // Minutes since midnight of the check-in day; the end adds the stay length, so values
        // above 1440 lie on following days.
        int startGeneralMinutes = (int) ((startParking.getTimeInMillis() - startDate.getTimeInMillis()) / (60 * 1000));
        int generalMinutes = startGeneralMinutes;
        int endGeneralMinutes = (int) ((endParking.getTimeInMillis() - startParking.getTimeInMillis()) / (60 * 1000)) + generalMinutes;

        boolean addAmount = true;

        // The overnight window's start and end are read as times of day in UTC and turned into
        // minutes after UTC midnight.
        Calendar startOfOvernightCharges = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        startOfOvernightCharges.setTimeInMillis(price.getOvernightChargesFrom().getTime());

        Calendar startZeroCarpaus = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        startZeroCarpaus.setTimeInMillis(startOfOvernightCharges.getTimeInMillis());
        startZeroCarpaus.set(Calendar.HOUR_OF_DAY, 0);
        startZeroCarpaus.set(Calendar.MINUTE, 0);
        startZeroCarpaus.set(Calendar.SECOND, 0);
        startZeroCarpaus.set(Calendar.MILLISECOND, 0);

        Calendar endOfOvernightCharges = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        endOfOvernightCharges.setTimeInMillis(price.getOvernightChargesTo().getTime());

        Calendar endZeroCarpaus = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        endZeroCarpaus.setTimeInMillis(endOfOvernightCharges.getTimeInMillis());
        endZeroCarpaus.set(Calendar.HOUR_OF_DAY, 0);
        endZeroCarpaus.set(Calendar.MINUTE, 0);
        endZeroCarpaus.set(Calendar.SECOND, 0);
        endZeroCarpaus.set(Calendar.MILLISECOND, 0);


        int startOfOvernightChargesInt = (int) ((startOfOvernightCharges.getTimeInMillis() - startZeroCarpaus.getTimeInMillis()) / (60 * 1000));
        int endOfOvernightChargesInt = (int) ((endOfOvernightCharges.getTimeInMillis() - endZeroCarpaus.getTimeInMillis()) / (60 * 1000));

        // A window that crosses midnight gets its end moved to the next day. Example: 22:00 to
        // 06:00 give 1320 and 360, so the end becomes 1800.
        if (startOfOvernightChargesInt > endOfOvernightChargesInt)
            endOfOvernightChargesInt += 24 * 60;

        int repeat = 0;
        // Trace: check-in 10:00 (600), check-out next day 09:00 (end 1980), window 1320 to 1800.
        // Pass 1 adds the constant price and jumps to 1320 with addAmount false; pass 2 adds the
        // overnight amount and jumps to 2760, past the end. Total: one constant price plus one
        // overnight amount.
        while (generalMinutes <= endGeneralMinutes) {
            if (addAmount)
                list.add(price.getConstantPrice());

            // The position reduced to a minute of its own day, compared with the window.
            int generalMinutesFrom0 = generalMinutes % (24 * 60);

            // Inside the window the overnight amount is added and the position jumps to the next
            // day's window start, with addAmount set so the next stretch is charged the constant
            // price again.
            if (generalMinutesFrom0 >= startOfOvernightChargesInt && generalMinutesFrom0 <= endOfOvernightChargesInt) {
                list.add(price.getOvernightChargesAmount());
                generalMinutes += startOfOvernightChargesInt + 24 * 60 - generalMinutesFrom0;
                addAmount = true;
            } else {
                // Outside the window the position jumps to the next window start, today's if it is
                // still ahead or else tomorrow's, and addAmount is cleared so the same stretch is
                // not charged the constant price twice.
                generalMinutes += generalMinutesFrom0 > startOfOvernightChargesInt ? (24 * 60 - generalMinutesFrom0 + startOfOvernightChargesInt) : (startOfOvernightChargesInt - generalMinutesFrom0);
                addAmount = false;
            }

            repeat++;
            // At most 100 passes are made.
            if (repeat > 100)
                break;

        }

        int amount = 0;
        for (Integer amount_ : list) {
            amount += amount_;
        }
        return amount;
    }


    /**
     * Returns at most one amount: that of the period containing the start minute of the week, or
     * an empty list when none contains it. Uses the same week-minute scale as
     * getAmountForPeriodParking.
     */
    public static List<Integer> getAllAmountCheckoutPeriodParking(Date originFromDate, Date originEndDate, List<PeriodPricing2> myDayPeriods) {
        List<Integer> list = new ArrayList<>();
        Calendar startDate = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
        startDate.setTime(originFromDate);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);

        Calendar startParking = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
        startParking.setTime(originFromDate);

        Calendar endParking = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
        endParking.setTime(originEndDate);

        int startGeneralMinutes = (int) ((startParking.getTimeInMillis() - startDate.getTimeInMillis()) / (60 * 1000));
        // Example: Friday 18:00 gives (6 - 1) * 1440 + 1080 = 8280.
        int generalMinutes = (startParking.get(Calendar.DAY_OF_WEEK) - 1) * 24 * 60 + startGeneralMinutes;
        long parkingMinutes = (endParking.getTimeInMillis() - startParking.getTimeInMillis()) / (60 * 1000);

        // The containing period is looked up for the week minute reduced to one week.
        PeriodPricing2 period = getContainingPeriod(generalMinutes % (24 * 60 * 7), myDayPeriods);

        if (period == null)
            return list;

        list.add(period.getAmount());

        int nextMinute = generalMinutes + 1;

        if (nextMinute % (24 * 60 * 7) == 0) {
            int weekCount = nextMinute / (24 * 60 * 7);
            period.getEndMinute();
        } else {
            int currentWeekDay = (generalMinutes / (24 * 60)) + 1;
            if (period.getStartMinute() > generalMinutes && period.getDictUSWeekDay() == Calendar.SATURDAY && currentWeekDay == Calendar.SUNDAY) {
                period.getEndMinute();
            } else {
                int weekCount = generalMinutes / (24 * 60 * 7);
                period.getEndMinute();
            }
        }

        return list;
    }

    /**
     * Returns the first period in list order whose start and end enclose the week minute. Failing
     * that, it takes the first Saturday period whose end, reduced to one week, is below its start
     * (it wraps past the week's end) and is not before the minute. Example: Saturday 22:00 to
     * Sunday 06:00 stored as 9960 to 10440 has 10440 % 10080 = 360, so it contains Sunday 03:20,
     * minute 200.
     */
    private static PeriodPricing2 getContainingPeriod(int generalMinutes, List<PeriodPricing2> myDayPeriods) {
        List<PeriodPricing2> filteredList = new ArrayList<>();
        // A null or empty period list gives null, so the caller returns an empty list.
        if (myDayPeriods == null || myDayPeriods.size() == 0)
            return null;

        for (PeriodPricing2 period : myDayPeriods) {
            if (period.getStartMinute() <= generalMinutes && generalMinutes <= period.getEndMinute()) {
                filteredList.add(period);
                break;
            }
        }

        //if none found, look for a Saturday period wrapping into the next week
        if (filteredList.size() == 0) {
            for (PeriodPricing2 period : myDayPeriods) {
                // Calendar.SATURDAY is 7, matched against each period's US week day.
                if (period.getStartMinute() > period.getEndMinute() % (24 * 60 * 7) && period.getEndMinute() % (24 * 60 * 7) >= generalMinutes && period.getDictUSWeekDay() == Calendar.SATURDAY) {
                    filteredList.add(period);
                    break;
                }
            }
            if (filteredList.size() == 0)
                return null;
        }

        return filteredList.get(0);
    }

    /**
     * Counts the overnight windows between the check-in and the effective check-out and multiplies
     * the count by the pricing's overnight amount; 0 when the pricing is missing or overnight
     * charges are off. Each whole 24 hours adds one, and the remaining part of a day is matched
     * against the window by comparing minutes of the day, with separate rules for a normal window,
     * a single-point window and a window that crosses midnight.
     */
    public static int getAllAmountOvernightCharges(CarData carData, long manualCheckinServerTime, long manualCheckoutServerTime, boolean freePaymentAndTimer) {
        if (carData.getPricing() == null || !carData.getPricing().isEnableOvernightCharges())
            return 0;
        Calendar calUTC = GregorianCalendar.getInstance();
        calUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar checkIn = GregorianCalendar.getInstance(DateUtils.getCurrentLocationTimeZone());
        long manualCheckinServerTimeAdjusted = manualCheckinServerTime + (freePaymentAndTimer ? carData.getDiscountTime() : 0);
        // The adjusted check-in is taken as its absolute value before it is set on the calendar.
        checkIn.setTimeInMillis(manualCheckinServerTimeAdjusted < 0 ? manualCheckinServerTimeAdjusted * -1 : manualCheckinServerTimeAdjusted);

        // now holds the effective check-out and starts as the current server time in the location
        // time zone.
        Calendar now = GregorianCalendar.getInstance();
        now.setTimeZone(DateUtils.getCurrentLocationTimeZone());
        now.setTimeInMillis(DateUtils.getCurrentServerTimeMillis());

        // A positive check-out is still overridden by the stop time under STOP_TIMER, or by the
        // grace period start when the check-out falls before the grace period end.
        if (manualCheckoutServerTime > 0) {
            Log.v("overnight", "setting dateOut");
            //if after mark as paid for this car action is stop timer, use the stop time
            if (CompanyData.getAfterMarkAsPaidAction() == CompanyData.AFTER_MARK_AS_PAID_ACTION.STOP_TIMER && carData.getStopTime() != 0) {
                now.setTimeInMillis(carData.getStopTime());
            }
            //if after mark as paid for this car action is grace period, use the grace period start
            // while check out is before the grace period end
            else if (CompanyData.getAfterMarkAsPaidAction() == CompanyData.AFTER_MARK_AS_PAID_ACTION.GRACE_PERIOD && carData.getGracePeriodTo() != 0 && carData.getGracePeriodStart() != 0 && manualCheckoutServerTime < carData.getGracePeriodTo()) {
                now.setTimeInMillis(carData.getGracePeriodStart());
            } else {
                now.setTimeInMillis(manualCheckoutServerTime);
            }
        } else {
            //if after mark as paid for this car action is stop timer, use the stop time
            if (CompanyData.getAfterMarkAsPaidAction() == CompanyData.AFTER_MARK_AS_PAID_ACTION.STOP_TIMER && carData.getStopTime() != 0) {
                now.setTimeInMillis(carData.getStopTime());
            }
            //if after mark as paid for this car action is grace period, use the grace period start
            // while the grace period is still running
            else if (CompanyData.getAfterMarkAsPaidAction() == CompanyData.AFTER_MARK_AS_PAID_ACTION.GRACE_PERIOD && carData.getGracePeriodTo() != 0 && carData.getGracePeriodStart() != 0 && DateUtils.getCurrentServerTimeMillis() < carData.getGracePeriodTo()) {
                now.setTimeInMillis(carData.getGracePeriodStart());
            }
        }

        // A check-in after the effective check-out means no overnight window was crossed.
        if (checkIn.after(now))
            return 0;

        Log.v("overnight", carData.getTicketNo() + ": Check date checkin: " + checkIn.getTime().toString());
        Log.v("overnight", carData.getTicketNo() + ": Check date now: " + now.getTime().toString());

        // Each whole day of stay contains one full window, so it counts one charge before the
        // partial day is examined. Example: 50 hours give 2.
        int fullDays = staysForDays(manualCheckinServerTime + (freePaymentAndTimer ? carData.getDiscountTime() : 0), now.getTimeInMillis());

        Log.v("overnight", carData.getTicketNo() + ": Check date full days: " + fullDays);

        calUTC.setTime(carData.getPricing().getOvernightChargesFrom());
        // Window edges as minutes after midnight, read in UTC; the check-in and check-out minutes
        // below are read in the location time zone.
        int minutesOvernightChargesStart = 60 * calUTC.get(Calendar.HOUR_OF_DAY) + calUTC.get(Calendar.MINUTE);

        Log.v("overnight", carData.getTicketNo() + ": Minutes overnightcharges start: " + minutesOvernightChargesStart);

        calUTC.setTime(carData.getPricing().getOvernightChargesTo());

        int minutesOvernightChargesEnd = 60 * calUTC.get(Calendar.HOUR_OF_DAY) + calUTC.get(Calendar.MINUTE);
        // An end at midnight is read as 1440, so a window such as 20:00 to 00:00 stays a normal
        // window; only a window from midnight to midnight keeps both ends 0.
        if (minutesOvernightChargesEnd == 0 && minutesOvernightChargesStart != minutesOvernightChargesEnd)
            minutesOvernightChargesEnd = 24 * 60;

        Log.v("overnight", carData.getTicketNo() + ": Minutes overnightcharges end: " + minutesOvernightChargesEnd);

        // Only the clock time of the check-in and check-out is compared from here on; whole days
        // were counted above.
        int minutesCheckIn = 60 * checkIn.get(Calendar.HOUR_OF_DAY) + checkIn.get(Calendar.MINUTE);

        Log.v("overnight", carData.getTicketNo() + ": Minutes checkIn: " + minutesCheckIn);

        int minutesNow = 60 * now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE);

        Log.v("overnight", carData.getTicketNo() + ": Minutes now: " + minutesNow);

        long totalOvernightCharges = fullDays > 0 ? fullDays : 0;

        // Normal window (start before end). Example: window 01:00 to 05:00 (60 to 300), check-in
        // 00:30 (30), check-out 06:00 (360) on the same day: the check-in is not after the
        // check-out, it is before the start and the check-out after it, so one charge is added.
        if (minutesOvernightChargesStart < minutesOvernightChargesEnd) {

            // Without whole days the partial day is the whole stay.
            if (fullDays == 0) {

                // A check-in clock time later than the check-out's means the partial day crosses
                // midnight, so the window can be reached on both sides of it and up to two charges
                // are added.
                if (minutesCheckIn > minutesNow) {
                    if (minutesOvernightChargesStart >= minutesCheckIn && minutesOvernightChargesStart <= 24 * 60) {
                        totalOvernightCharges++;
                    } else if (minutesOvernightChargesEnd >= minutesCheckIn && minutesOvernightChargesStart <= minutesNow) {
                        Log.v("overnight", "" + carData.getTicketNo() + ": " + minutesOvernightChargesEnd + " >= " + minutesCheckIn + " overnight charges ++");
                        totalOvernightCharges++;
                    }

                    // The second charge is for the part after midnight: the check-out reached or
                    // passed the window, or the check-in started inside it.
                    if ((minutesOvernightChargesEnd >= 0 && minutesOvernightChargesEnd <= minutesNow) || (minutesOvernightChargesStart <= minutesNow && minutesOvernightChargesEnd >= minutesNow) || (minutesCheckIn >= minutesOvernightChargesStart && minutesCheckIn <= minutesOvernightChargesEnd)) {
                        totalOvernightCharges++;
                    }

                } else if (minutesCheckIn <= minutesOvernightChargesStart && minutesNow >= minutesOvernightChargesStart) {
                    // Within one calendar day, one charge when the window's start or end lies
                    // between check-in and check-out, or the whole stay lies inside the window.
                    totalOvernightCharges++;
                } else if (minutesCheckIn <= minutesOvernightChargesEnd && minutesNow >= minutesOvernightChargesEnd) {
                    totalOvernightCharges++;
                } else if (minutesCheckIn >= minutesOvernightChargesStart && minutesNow <= minutesOvernightChargesEnd) {
                    totalOvernightCharges++;
                }
            } else {
                // With whole days the same tests run again; the last extra test also charges a
                // check-in that falls inside the window.
                if (minutesCheckIn > minutesNow) {
                    if (minutesOvernightChargesStart >= minutesCheckIn && minutesOvernightChargesStart <= 24 * 60) {
                        totalOvernightCharges++;
                    } else if (minutesOvernightChargesEnd >= minutesCheckIn && minutesOvernightChargesStart <= minutesNow) {
                        Log.v("overnight", "" + carData.getTicketNo() + ": " + minutesOvernightChargesEnd + " >= " + minutesCheckIn + " overnight charges ++");
                        totalOvernightCharges++;
                    }

                    if ((minutesOvernightChargesEnd >= 0 && minutesOvernightChargesEnd <= minutesNow) || (minutesOvernightChargesStart <= minutesNow && minutesOvernightChargesEnd >= minutesNow) || (minutesCheckIn >= minutesOvernightChargesStart && minutesCheckIn <= minutesOvernightChargesEnd)) {
                        totalOvernightCharges++;
                    }

                } else if (minutesCheckIn <= minutesOvernightChargesStart && minutesNow >= minutesOvernightChargesStart) {
                    Log.v("overnight", "" + carData.getTicketNo() + ": " + minutesCheckIn + " <= " + minutesOvernightChargesStart + " && " + minutesNow + " >= " + minutesOvernightChargesStart + " overnight charges ++");
                    totalOvernightCharges++;
                } else if (minutesCheckIn <= minutesOvernightChargesEnd && minutesNow >= minutesOvernightChargesEnd) {
                    Log.v("overnight", "" + carData.getTicketNo() + ": " + minutesCheckIn + " <= " + minutesOvernightChargesEnd + " && " + minutesNow + " >= " + minutesOvernightChargesEnd + " overnight charges ++");
                    totalOvernightCharges++;
                } else if (minutesCheckIn >= minutesOvernightChargesStart && minutesNow <= minutesOvernightChargesEnd) {
                    Log.v("overnight", "" + carData.getTicketNo() + ": " + minutesCheckIn + " >= " + minutesOvernightChargesStart + " && " + minutesNow + " <= " + minutesOvernightChargesEnd + " overnight charges the same");
                    totalOvernightCharges++;
                } else if (minutesCheckIn >= minutesOvernightChargesStart && minutesCheckIn <= minutesOvernightChargesEnd) {
                    Log.v("overnight", "" + carData.getTicketNo() + ": " + minutesCheckIn + " >= " + minutesOvernightChargesStart + " && " + minutesCheckIn + " <= " + minutesOvernightChargesEnd + " overnight charges ++");
                    totalOvernightCharges++;
                }
            }
        } else if (minutesOvernightChargesStart == minutesOvernightChargesEnd) {
            // Single-point window: one charge when the partial day passes that clock time.
            // Example: window at 00:00 (both 0), check-in 23:00 (1380), check-out 01:00 (60): the
            // day crosses midnight and 60 is at or after 0, so one charge.
            if (minutesCheckIn > minutesNow) {
                if (minutesCheckIn <= minutesOvernightChargesStart || minutesNow >= minutesOvernightChargesStart) {
                    totalOvernightCharges++;
                }
            } else
            if (minutesCheckIn <= minutesOvernightChargesStart && minutesNow >= minutesOvernightChargesStart) {
                totalOvernightCharges++;
            }
        } else {
            //overnight charges range wraps past midnight
            if (minutesCheckIn > minutesNow) {
                // Window crossing midnight. When the partial day also crosses midnight it passes
                // midnight, which lies inside the window, so one charge is certain and the test
                // below may add a second.
                totalOvernightCharges++;

                if ((minutesCheckIn >= minutesOvernightChargesStart && minutesCheckIn > minutesOvernightChargesEnd
                        && minutesNow >= minutesOvernightChargesStart && minutesNow > minutesOvernightChargesEnd)
                        ||
                        ((minutesCheckIn < minutesOvernightChargesStart || minutesCheckIn > 24 * 60 || minutesNow < 0 || minutesNow > minutesOvernightChargesEnd)
                                && (minutesCheckIn >= minutesOvernightChargesStart || minutesNow < 0 || minutesNow > minutesOvernightChargesEnd)
                                && (minutesCheckIn < minutesOvernightChargesStart || minutesCheckIn > 24 * 60 || minutesNow <= minutesOvernightChargesEnd)
                                && (minutesCheckIn >= minutesOvernightChargesStart && minutesCheckIn <= 24 * 60 || minutesCheckIn >= 0 && minutesCheckIn <= minutesOvernightChargesEnd
                                || minutesNow >= minutesOvernightChargesStart && minutesNow <= 24 * 60 || minutesNow >= 0 && minutesNow <= minutesOvernightChargesEnd))
                        ) {
                    totalOvernightCharges++;
                }

            } else if (minutesCheckIn >= 0 && minutesCheckIn <= minutesOvernightChargesEnd && minutesNow >= minutesOvernightChargesStart && minutesNow <= 24 * 60) {
                // Check-in in the morning part of the window and check-out in the evening part
                // means both parts were reached on one day, so two charges. Example: window 22:00
                // to 06:00 (1320 to 360), check-in 02:00 (120), check-out 23:00 (1380) add 2.
                totalOvernightCharges += 2;
            } else
            if (minutesCheckIn >= minutesOvernightChargesStart && minutesCheckIn <= 24 * 60 || minutesCheckIn >= 0 && minutesCheckIn <= minutesOvernightChargesEnd
                    ||
                    minutesNow >= minutesOvernightChargesStart && minutesNow <= 24 * 60 || minutesNow >= 0 && minutesNow <= minutesOvernightChargesEnd) {
                // Otherwise one charge when either end falls inside the window.
                totalOvernightCharges++;
            }
        }

        // Example: 3 windows at an overnight amount of 500 give 1500.
        return (int) (totalOvernightCharges * carData.getPricing().getOvernightChargesAmount());
    }

    /**
     * Step pricing with a day start time: the first stretch runs from check-in to the next day
     * start and is charged by its own length, each following whole day is charged at the last
     * step's value, and the rest by its length. One-time and overnight charges are added. With
     * ifDiscountTime the check-in is moved later by the ticket's discount time.
     */
    public static int calculateStepPricingEndOfDay(long dateIn, long dateOut, ModelPrice modelPrice, CarData carData, boolean ifDiscountTime) {
        if (ifDiscountTime) {
            dateIn += carData.getDiscountTime();
        }
        dateOut = getDateOutForPeriodParking(carData, dateOut);
        // Parking time in whole minutes, truncated toward zero.
        long parkingTime = (int) ((double)(dateOut - dateIn) / (double)(1000 * 60));
        Calendar c = GregorianCalendar.getInstance(DateUtils.getCurrentLocationTimeZone());
        c.setTimeInMillis(dateIn);

        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(c.getTimeZone());
        // Only the hour and minute of the parsed time are used below; the date part is the current
        // server date in the location time zone.
        String date = f.format(new Date(DateUtils.getCurrentServerTimeMillis())) + " " + modelPrice.getDayStartsTime();

        long dateNewTime;
        try {
            SimpleDateFormat f2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            f2.setTimeZone(c.getTimeZone());
            dateNewTime = f2.parse(date).getTime();
        } catch (Exception e) {
            e.printStackTrace();
            // A day start time that does not parse as HH:mm makes the parking amount 0.
            return 0;
        }
        Calendar c0 = GregorianCalendar.getInstance(c.getTimeZone());
        c0.setTimeInMillis(dateNewTime);

        int minutes;
        // Minutes from the check-in clock time to the day start time, going through midnight when
        // the start is earlier in the day. Example: check-in 20:30 and day start 06:00 give 1440 -
        // (14 * 60 + 30) = 570.
        if (c0.get(Calendar.HOUR_OF_DAY) - c.get(Calendar.HOUR_OF_DAY) < 0) {
            minutes = (24*60 - ((c.get(Calendar.HOUR_OF_DAY) - c0.get(Calendar.HOUR_OF_DAY))*60 + (c.get(Calendar.MINUTE) - c0.get(Calendar.MINUTE))));
        } else {
            minutes = ((c0.get(Calendar.HOUR_OF_DAY) - c.get(Calendar.HOUR_OF_DAY))*60 + (c0.get(Calendar.MINUTE) - c.get(Calendar.MINUTE)));
        }
        if (minutes < 0) {
            // The same hour with an earlier minute gives a negative value, which wraps to the next
            // day. Example: check-in 06:30 and start 06:00 give -30, then 1410.
            minutes += 24 * 60;
        }

        int result = 0;
        int max = 0;
        // Only a stay reaching the first day start is split. Example: steps (0: 100), (60: 300),
        // (240: 500), check-in 20:30, stay 800 minutes: the first 570 minutes cost 500, no whole
        // day follows, and the remaining 230 minutes cost 300, total 800 before one-time and
        // overnight charges.
        if (parkingTime >= minutes) {
            for (int i = modelPrice.getPriceSteps().size() - 1; i >= 0; i--) {
                if (modelPrice.getPriceSteps().get(i).getMinTime() <= minutes) {
                    result = modelPrice.getPriceSteps().get(i).getValue();
                    break;
                }
            }

            if (parkingTime >= 24*60) {
                // Whole days after the first stretch, each at the last step's value.
                max = modelPrice.getPriceSteps().get(modelPrice.getPriceSteps().size() - 1).getValue() * (int)((parkingTime - minutes) / (double)(24*60));
            }
            // What follows the first stretch, reduced to the part of its last day.
            parkingTime = (parkingTime - minutes) % (24*60);
        }

        int stepValue = 0;
        // The rest, or the whole stay if it never reached the day start, is charged by the last
        // step whose minTime it reaches.
        for (int i = modelPrice.getPriceSteps().size() - 1; i >= 0; i--) {
            if (modelPrice.getPriceSteps().get(i).getMinTime() <= parkingTime) {
                stepValue = modelPrice.getPriceSteps().get(i).getValue();
                break;
            }
        }
        // The overnight part is carData.getAllAmountOvernightCharges(true, modelPrice), called
        // with true whatever ifDiscountTime is.
        return stepValue + result + max + modelPrice.getOneTimeCharge() + carData.getAllAmountOvernightCharges(true, modelPrice);
    }

    /**
     * Turns an amount into gross while leaving tax off what non-money payments and coupons
     * covered. One of grossAmount and netAmount is known; a negative value marks the other, which
     * is derived from the pricing's taxes. With no such payments the gross is returned, with a
     * full payment for parking or everything the net, and otherwise the net plus tax on the part
     * not covered.
     */
    public static int getNewGrossTotalWithTransactions(int grossAmount, int netAmount, CarData data, ModelPrice pricing) {
        if (grossAmount < 0 && netAmount < 0) {
            return 0;
        }
        double sunTaxValue = 0L;
        int taxTotal = 0;
        // Tax ids that are null or not found in CompanyData are skipped in every loop of this
        // method.
        for (Long taxId : pricing.getTaxIds()) {
            if (taxId == null) {
                continue;
            }
            ModelTax tax = CompanyData.getTaxById(taxId);
            if (tax == null) {
                continue;
            }
            sunTaxValue += tax.getTaxValue();
        }
        // 1 plus the summed rates divides a gross amount back to net. Example: a rate of 0.23
        // gives 1.23.
        double newSumTaxValue = sunTaxValue + 1;
        if (grossAmount < 0) {
            grossAmount = netAmount;
            for (Long taxId : pricing.getTaxIds()) {
                if (taxId == null) {
                    continue;
                }
                ModelTax tax = CompanyData.getTaxById(taxId);
                if (tax == null) {
                    continue;
                }
                // Net to gross: each tax adds round(net * rate). Example: 1000 at 0.23 gives 1230.
                grossAmount += (int)Math.round(netAmount * tax.getTaxValue());
            }
        } else if (netAmount < 0) {
            netAmount = grossAmount;
            for (Long taxId : pricing.getTaxIds()) {
                if (taxId == null) {
                    continue;
                }
                ModelTax tax = CompanyData.getTaxById(taxId);
                if (tax == null) {
                    continue;
                }
                // Gross to net: each tax removes round(gross / (1 + rates) * rate). Example: 1230
                // at 0.23 removes 230, giving 1000.
                netAmount -= (int)Math.round(grossAmount / newSumTaxValue * tax.getTaxValue());
            }
        }
        ArrayList<ModelPaymentTransaction> transactions = new ArrayList<>();
        boolean isNeedPaidAll = false;
        int amount = 0;
        if (data != null) {
            for (ModelPaymentTransaction transaction : data.getPaymentList()) {
                // Money payments are left out; only non-money payments and coupons change how much
                // is taxed.
                if (transaction.getPaymentDefinition() == null ||
                        transaction.getPaymentDefinition().isMoneyPayment()) {
                    continue;
                }
                transactions.add(transaction);
                // && binds before ||: the test is a full payment definition whose type and amount
                // diff are both not services-only, or a full coupon not typed services-only.
                if (transaction.getPaymentDefinition().getPaidInFull() == 1 &&
                        transaction.getPaymentDefinition().getFullPaymentType() != ModelPayment.FullPaymentType.ONLY_ADD_SERVICES &&
                        transaction.getPaymentAmountDiff() != ModelPayment.FullPaymentType.ONLY_ADD_SERVICES ||
                        (transaction.getCoupon() != null && transaction.getCoupon().isPaidInFull() == 1 &&
                                transaction.getCoupon().getDictPaymentAmountDiff() != ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)) {
                    isNeedPaidAll = true;
                } else if (transaction.getPaymentDefinition().getCashEnabled() == 1) {
                    // Partial amounts are summed as in getAllAmountTransactionNotFullPayment.
                    amount += transaction.getAmount();
                } else if (transaction.getCoupon() != null && transaction.getCoupon().isPaidInFull() == 0 &&
                        transaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) {
                    amount += transaction.getCoupon().getDiscountValue();
                } else if (transaction.getCoupon() == null && transaction.getPaymentDefinition().getCashEnabled() == 0 && transaction.getAmount() > 0) {
                    amount += transaction.getAmount();
                }
            }
        }
        // Without non-money transactions nothing reduces the taxed part, so the gross comes back.
        if (transactions.size() == 0) {
            return grossAmount;
        } else if (isNeedPaidAll) {
            return netAmount;
        }
        amount = netAmount - amount;
        // Payments above the net leave no taxable part, so the net is returned.
        if (amount < 0) {
            return netAmount;
        }
        for (Long taxId : pricing.getTaxIds()) {
            if (taxId == null) {
                continue;
            }
            ModelTax tax = CompanyData.getTaxById(taxId);
            if (tax == null) {
                continue;
            }
            // Tax only on the uncovered net. Example: net 1000, payments 400 and rate 0.23 give
            // 1000 + 138 = 1138.
            taxTotal += (int)Math.round(amount * tax.getTaxValue());
        }
        return netAmount + taxTotal;
    }

    /**
     * Without pricing or taxes the amount is returned as is. Tax type 1 treats the amount as gross
     * and returns it unchanged when the ticket has no payments; every other type treats it as net.
     * getNewGrossTotalWithTransactions then removes tax from the covered part.
     */
    public static int getGrossAmountForParking(int amount, CarData data, ModelPrice pricing) {
        if (pricing == null) {
            return amount;
        }
        if (pricing.getTaxIds() == null || pricing.getTaxIds().size() == 0) {
            return amount;
        }
        //todo refactor method getNewGrossTotalWithTransactions
        if (pricing.getTaxType() == 1) {
            return data == null || data.getPaymentList() == null || data.getPaymentList().size() == 0 ? amount :
                    getNewGrossTotalWithTransactions(amount, -1, data, pricing);
        }
        return getNewGrossTotalWithTransactions(-1, amount, data, pricing);
    }

    /**
     * Tax type 0 already counts as net; any other type has each tax extracted with round(amount /
     * (1 + rates) * rate). Example: 1230 at 0.23 gives 1000.
     */
    public static int getNetAmountForParking(int amount, CarData data, ModelPrice pricing) {
        if (pricing == null) {
            return amount;
        }
        if (pricing.getTaxIds() == null || pricing.getTaxIds().size() == 0) {
            return amount;
        }
        if (pricing.getTaxType() == 0) {
            return amount;
        } else {
            int taxTotal = 0;
            double sumTaxValue = getTaxSum(pricing.getTaxIds());
            for (Long taxId : pricing.getTaxIds()) {
                if (taxId == null) {
                    continue;
                }
                ModelTax tax1 = CompanyData.getTaxById(taxId);
                if (tax1 == null) {
                    continue;
                }
                taxTotal += (int)Math.round(amount / sumTaxValue * tax1.getTaxValue());
            }
            return amount - taxTotal;
        }
    }

    public static int getNetAmountLeft(CarData data, ModelPrice modelPrice) {
        return data.getNetAmountLeft();
    }

    public static int getNetAmountLeft(CarData data) {
        return getNetAmountLeft(data, data.getPricing());
    }

    /**
     * Sums the net amount of each active service, as ModelAdditionalService.getNetAmount computes
     * it, plus the net excess charge.
     */
    public static int getNetAdditionalServicesAmount(CarData carData) {
        int amount = 0;
        for (ModelAdditionalService service : carData.getAdditionalServices()) {
            if (service.getStatus() == 0) {
                continue;
            }
            amount += service.getNetAmount(carData);
        }
        amount += getExcessiveWCBNetAmount(carData, carData.getPricing());
        return amount;
    }

    /**
     * Returns the tax still owed on additional services and the excess charge. It is 0 unless an
     * active service has taxes or excess charges apply, and 0 when a full payment or coupon covers
     * the services.
     */
    public static int getTaxAmountLeftServices(CarData carData) {
        boolean isServicesTax = false;
        for (ModelAdditionalService service : carData.getAdditionalServices()) {
            if (service.getStatus() == 0) {
                continue;
            }
            if (service.getTaxIds().size() > 0) {
                isServicesTax = true;
                break;
            }
        }
        // && binds before ||, so excess charges alone also lead into the calculation.
        if (isServicesTax || CompanyData.isExcessiveLimitEnabled() && carData.getWcbExceedCountAll() > 0) {
            ArrayList<ModelPaymentTransaction> transactions = new ArrayList<>();
            boolean isNeedPaidAll = false;
            int amount = 0;
            for (ModelPaymentTransaction transaction : carData.getPaymentList()) {
                if (transaction.getPaymentDefinition() == null || transaction.getPaymentDefinition().isMoneyPayment()) {
                    continue;
                }
                transactions.add(transaction);
                // Full-services test: a full definition typed services-only or with a
                // services-only amount diff, or a full coupon typed services-only.
                if (transaction.getPaymentDefinition().getPaidInFull() == 1 && (transaction.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES ||
                        transaction.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) ||
                        transaction.getCoupon() != null && transaction.getCoupon().isPaidInFull() == 1 &&
                                transaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) {
                    isNeedPaidAll = true;
                } else if (transaction.getPaymentDefinition().getCashEnabled() == 1) {
                    amount += transaction.getAmount();
                } else if (transaction.getCoupon() != null && transaction.getCoupon().isPaidInFull() == 0 &&
                        transaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) {
                    amount += transaction.getCoupon().getDiscountValue();
                } else if (transaction.getCoupon() == null && transaction.getPaymentDefinition().getCashEnabled() == 0 && transaction.getAmount() > 0) {
                    amount += transaction.getAmount();
                }
            }
            // With no non-money payments, gross is the part of the service gross no longer left
            // according to carData.getAmountLeftServices(), and services in list order are matched
            // against it.
            if (transactions.size() == 0) {
                int gross = 0;
                for (ModelAdditionalService service : carData.getAdditionalServices()) {
                    if (service.getStatus() == 0) {
                        continue;
                    }
                    gross += service.getGrossAmount(carData);
                }
                gross += getExcessiveWCBGrossAmount(carData, carData.getPricing());
                // A covered part below zero means nothing can be matched, and no tax is returned.
                gross = gross - carData.getAmountLeftServices();
                if (gross < 0) {
                    return 0;
                }
                int taxSum = 0;
                for (ModelAdditionalService service : carData.getAdditionalServices()) {
                    if (service.getStatus() == 0) {
                        continue;
                    }
                    if (gross <= 0) {
                        // Nothing covered any more: the service's full tax is owed.
                        taxSum += service.getTaxAmount(carData);
                    } else {
                        if (gross - service.getGrossAmount(carData) >= 0){
                            gross -= service.getGrossAmount(carData);
                        } else {
                            // Partly covered: the owed tax is the service's tax minus the tax
                            // share of the covered gross. Example: service tax 230 and 615 covered
                            // at 0.23: round(615 / 1.23 * 0.23) = 115, so 115 is owed.
                            double sunTaxValue = getTaxSum(service.getTaxIds());
                            int sum = 0;
                            for (Long taxId : service.getTaxIds()) {
                                if (taxId == null) {
                                    continue;
                                }
                                ModelTax tax1 = CompanyData.getTaxById(taxId);
                                if (tax1 == null) {
                                    continue;
                                }
                                sum += (int)Math.round(gross / sunTaxValue * tax1.getTaxValue());
                            }
                            taxSum += service.getTaxAmount(carData) - sum;
                        }
                    }
                }
                if (CompanyData.isExcessiveLimitEnabled() && carData.getWcbExceedCountAll() > 0) {
                    if (gross <= 0) {
                        taxSum += getExcessiveWCBTaxAmount(carData, carData.getPricing());
                    } else {
                        // The excess charge is matched against what is covered in the same way,
                        // using the pricing's taxes.
                        if (gross - getExcessiveWCBGrossAmount(carData, carData.getPricing()) >= 0){
                            gross -= getExcessiveWCBGrossAmount(carData, carData.getPricing());
                        } else {
                            double sumTax = getTaxSum(carData.getPricing().getTaxIds());
                            int sum = 0;
                            for (Long taxId : carData.getPricing().getTaxIds()) {
                                if (taxId == null) {
                                    continue;
                                }
                                ModelTax tax = CompanyData.getTaxById(taxId);
                                if (tax == null) {
                                    continue;
                                }
                                sum += (int)Math.round(gross / sumTax * tax.getTaxValue());
                            }
                            taxSum += getExcessiveWCBTaxAmount(carData, carData.getPricing()) - sum;
                        }
                    }
                }
                return taxSum;
            } else if (isNeedPaidAll) {
                // A full services payment or coupon leaves no service tax to pay.
                return 0;
            }
            int tax = 0;
            for (ModelAdditionalService service : carData.getAdditionalServices()) {
                if (service.getStatus() == 0) {
                    continue;
                }
                // Partial amounts cover service net amounts in list order; the first service not
                // fully covered adds tax on its uncovered net. Example: an amount of 300 against
                // net 1000 at 0.23 gives round(700 * 0.23) = 161.
                if (amount > 0) {
                    int am = service.getNetAmount(carData);
                    if (amount >= am) {
                        amount -= am;
                    } else {
                        amount = am - amount;
                        int t = 0;
                        for (Long taxId : service.getTaxIds()) {
                            if (taxId == null) {
                                continue;
                            }
                            ModelTax tax1 = CompanyData.getTaxById(taxId);
                            if (tax1 == null) {
                                continue;
                            }
                            t += (int)Math.round(amount * tax1.getTaxValue());
                        }
                        tax += t;
                        amount = 0;
                    }
                } else {
                    break;
                }
            }
            return tax;
        }
        return 0;
    }

    /**
     * Gross total of additional services and the excess charge after payments. Without any taxed
     * active service it is carData.getAllAmountServices(). With no non-money payments every
     * service counts gross, with a full services payment every service counts net, and otherwise
     * covered parts count net and uncovered parts get tax.
     */
    public static int getGrossAdditionalServicesAmount(CarData carData) {
        boolean isServicesTax = false;
        for (ModelAdditionalService service : carData.getAdditionalServices()) {
            if (service.getStatus() == 0) {
                continue;
            }
            if (service.getTaxIds().size() > 0) {
                isServicesTax = true;
                break;
            }
        }
        // No taxed active service: the plain service total is already the gross.
        if (!isServicesTax) {
            return carData.getAllAmountServices();
        }
        ArrayList<ModelPaymentTransaction> transactions = new ArrayList<>();
        boolean isNeedPaidAll = false;
        int amount = 0;
        for (ModelPaymentTransaction transaction : carData.getPaymentList()) {
            if (transaction.getPaymentDefinition() == null || transaction.getPaymentDefinition().isMoneyPayment()) {
                continue;
            }
            transactions.add(transaction);
            // Same full-services test as in getTaxAmountLeftServices.
            if (transaction.getPaymentDefinition().getPaidInFull() == 1 && (transaction.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES ||
                    transaction.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) ||
                    transaction.getCoupon() != null && transaction.getCoupon().isPaidInFull() == 1 &&
                            transaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) {
                isNeedPaidAll = true;
            } else if (transaction.getPaymentDefinition().getCashEnabled() == 1) {
                amount += transaction.getAmount();
            } else if (transaction.getCoupon() != null && transaction.getCoupon().isPaidInFull() == 0 &&
                    transaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) {
                amount += transaction.getCoupon().getDiscountValue();
            } else if (transaction.getCoupon() == null && transaction.getPaymentDefinition().getCashEnabled() == 0 && transaction.getAmount() > 0) {
                // coupons bound to a single service are applied per service below
                amount += transaction.getAmount();
            }
        }
        // No non-money payments: every active service and the excess charge count gross.
        if (transactions.size() == 0) {
            int gross = 0;
            for (ModelAdditionalService service : carData.getAdditionalServices()) {
                if (service.getStatus() == 0) {
                    continue;
                }
                gross += service.getGrossAmount(carData);
            }
            gross += getExcessiveWCBGrossAmount(carData, carData.getPricing());
            return gross;
        } else if (isNeedPaidAll) {
            int gross = 0;
            for (ModelAdditionalService service : carData.getAdditionalServices()) {
                if (service.getStatus() == 0) {
                    continue;
                }
                gross += service.getNetAmount(carData);
            }
            gross += getExcessiveWCBNetAmount(carData, carData.getPricing());
            return gross;
        }
        int gross = 0;
        for (ModelAdditionalService service : carData.getAdditionalServices()) {
            if (service.getStatus() == 0) {
                continue;
            }
            int am = service.getNetAmount(carData);
            boolean isBreak = false;
            int am1 = 0;
            // Coupons bound to this service by id join the amount for this service only and are
            // taken back out after it.
            for (ModelPaymentTransaction transaction : transactions) {
                if (transaction.getCoupon() != null) {
                    if (transaction.getCoupon().getAddServiceId() == service.getServiceId()) {
                        isBreak = true;
                        am1 += transaction.getCoupon().getDiscountValue();
                    }
                }
            }
            if (isBreak) {
                amount += am1;
            }
            if (amount > 0 || isBreak) {
                // Example: an amount of 300 against net 1000 at 0.23 adds 1000 + round(700 * 0.23)
                // = 1161.
                if (amount >= am) {
                    amount -= am;
                    gross += am;
                } else {
                    amount = am - amount;
                    int t = 0;
                    for (Long taxId : service.getTaxIds()) {
                        if (taxId == null) {
                            continue;
                        }
                        ModelTax tax = CompanyData.getTaxById(taxId);
                        if (tax == null) {
                            continue;
                        }
                        t += (int)Math.round(amount * tax.getTaxValue());
                    }
                    amount = 0;
                    gross += am + t;
                }
                // Taking the bound coupons back out keeps them from covering later services; the
                // amount is floored at 0.
                if (isBreak) {
                    amount -= am1;
                    if (amount < 0) {
                        amount = 0;
                    }
                }
            } else {
                // When nothing is left to cover and no coupon targets this service, its gross is
                // added and the loop ends.
                gross += service.getGrossAmount(carData);
                break;
            }
        }
        // Excess charge: gross when nothing is left to cover, net when fully covered, otherwise
        // net plus tax on the uncovered part using the pricing's taxes.
        if (CompanyData.isExcessiveLimitEnabled() && carData.getWcbExceedCountAll() > 0) {
            if (amount <= 0) {
                gross += getExcessiveWCBGrossAmount(carData, carData.getPricing());
            } else {
                int am = getExcessiveWCBNetAmount(carData, carData.getPricing());
                if (amount >= am) {
                    gross += am;
                } else {
                    amount = am - amount;
                    for (Long taxId : carData.getPricing().getTaxIds()) {
                        if (taxId == null) {
                            continue;
                        }
                        ModelTax tax = CompanyData.getTaxById(taxId);
                        if (tax == null) {
                            continue;
                        }
                        gross += (int)Math.round(amount * tax.getTaxValue());
                    }
                    gross += am;
                }
            }
        }
        return gross;
    }

    /**
     * Returns 1 plus the rates of all known taxes, the divisor that turns a gross amount into net.
     * Example: rates 0.23 and 0.05 give 1.28; an empty list gives 1.
     */
    public static double getTaxSum(ArrayList<Long> taxIds) {
        double sunTaxValue = 0L;
        for (Long taxId : taxIds) {
            if (taxId == null) {
                continue;
            }
            ModelTax tax = CompanyData.getTaxById(taxId);
            if (tax == null) {
                continue;
            }
            sunTaxValue += tax.getTaxValue();
        }
        return sunTaxValue + 1;
    }

    /**
     * Splits a gross payment amount into the parking's tax parts and adds each to the parameter's
     * tax map under the tax id, so repeated calls accumulate. Example: 1230 with one tax of 0.23
     * adds round(1000 * 0.23) = 230. The ticket must have a pricing.
     */
    public static void calculateParkingTaxForAmountForPayment(ModelPaymentParameter modelPaymentParameter, int sumForPayment, CarData carData) {
        if (modelPaymentParameter.getTaxes() == null) {
            modelPaymentParameter.setTaxes(new HashMap<>());
        }
        double sumForTax = sumForPayment / getTaxSum(carData.getPricing().getTaxIds());
        for (Long taxId : carData.getPricing().getTaxIds()) {
            ModelTax tax = CompanyData.getTaxById(taxId);
            if (tax == null) {
                continue;
            }
            int amountTax = (int)Math.round(sumForTax * tax.getTaxValue());
            // An existing entry for the same tax is added to, not replaced.
            if (modelPaymentParameter.getTaxes().containsKey(tax.getId()))
                amountTax += modelPaymentParameter.getTaxes().get(tax.getId());
            modelPaymentParameter.getTaxes().put(tax.getId(), amountTax);
        }
    }

    /**
     * Rozdziela kwotę na podatki z listy i dopisuje je do podatków płatności
     */
    public static void calculateAdditionalServiceTaxForAmountForPayment(ModelPaymentParameter set,int amount,ArrayList<Long> taxIds){
        if(taxIds==null||taxIds.size()==0)
            return;
        if(set.getTaxes()==null){
            set.setTaxes(new HashMap<>());
        }
        // Net share of the amount; each tax then gets round(rate * share). Example: 615 with a tax
        // of 0.23 adds 115 to that tax.
        double ratio = amount/getTaxSum(taxIds);
        for(Long tId : taxIds){
            ModelTax tax = CompanyData.getTaxById(tId);
            if(tax==null) continue;
            int value = (int)Math.round(tax.getTaxValue()*ratio);
            if(set.getTaxes().containsKey(tax.getId())){
                value += (Integer) set.getTaxes().get(tax.getId());
            }
            set.getTaxes().put(tax.getId(),value);
        }
    }

    /**
     * Oblicza pełny koszt sesji parkingowej, uwzględnia wszystkie opłaty, zniżki oraz parametry
     * @param cost - parking bez uwzględnienia usług dodatkowych
     */
    public static int calculateGrossParking(int cost,final CarData carData, ModelPrice actualPricing){
        // Returns 0 without pricing or ticket. When neither the pricing nor any active service has
        // taxes, the given cost comes back unchanged; otherwise cost is replaced by the ticket's
        // parking amount, as is for tax type 0 or with tax taken out for other types, and tax is
        // added only on the part that non-money payments do not cover.
        if(actualPricing==null)
            return 0;
        if(carData==null)
            return 0;
        boolean withTax = false;

        if(actualPricing!=null&&actualPricing.getTaxIds()!=null&&actualPricing.getTaxIds().size()>0)
            withTax = true;
        // Taxes on an active service alone are enough to go into the tax calculation.
        if(!withTax){
            for(final ModelAdditionalService as :carData.getAdditionalServices()){
                if(as.getStatus()==0){
                    continue;
                }
                if(as.getTaxIds()!=null&&as.getTaxIds().size()>0){
                    withTax = true;
                    break;
                }
            }
        }
        if(!withTax)
            return cost;

        int allPrice = 0;

        if(actualPricing!=null) {
            int taxPrice = 0;
            double taxSum = 0;
            for (Long tId : actualPricing.getTaxIds()) {
                if (tId == null) continue;
                ModelTax tax = CompanyData.getTaxById(tId);
                if (tax == null) continue;
                taxSum += tax.getTaxValue();
            }
            taxSum += 1;

            // Tax type 0: the parking amount is already net, so cost is that amount.
            if (actualPricing.getTaxType() == 0) {
                cost = carData.getAllAmountParking();
                for (Long tId : actualPricing.getTaxIds()) {
                    if (tId == null) continue;
                    ModelTax tax = CompanyData.getTaxById(tId);
                    if (tax == null) continue;
                    taxPrice += Math.round(cost * tax.getTaxValue());
                }
            } else {
                // the parking amount is gross here, so the net part is taken out of it
                int grossCost = carData.getAllAmountParking();
                cost = grossCost;
                for (Long tId : actualPricing.getTaxIds()) {
                    if (tId == null) continue;
                    ModelTax tax = CompanyData.getTaxById(tId);
                    if (tax == null) continue;
                    cost -= (int) Math.round((grossCost / taxSum) * tax.getTaxValue());
                }
            }
        }
        // couponOk collects transactions already used on the services side, addCard every
        // non-money one, obTrue the pool of partial amounts, and obTrueTrans marks a full payment
        // for services or for everything.
        List<ModelPaymentTransaction> couponOk = new ArrayList<ModelPaymentTransaction>();
        List<ModelPaymentTransaction> addCard = new ArrayList<ModelPaymentTransaction>();
        boolean obTrueTrans = false;
        int obTrue = 0;
        int obTrueCoupon = 0;
        for(ModelPaymentTransaction trans:carData.getPaymentList()){
            if(trans.getPaymentDefinition()!=null){
                if(trans.getPaymentDefinition().isMoneyPayment()){
                    continue;
                }
            } else{
                continue;
            }
            addCard.add(trans);
            if(trans.getPaymentDefinition().getPaidInFull()==1&&(trans.getPaymentDefinition().getFullPaymentType()== ModelPayment.FullPaymentType.ONLY_ADD_SERVICES||trans.getPaymentAmountDiff()== ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)){
                couponOk.add(trans);
                obTrueTrans =true;
                continue;
            }
            if(trans.getCoupon()!=null&&trans.getCoupon().isPaidInFull()==1&&trans.getCoupon().getDictPaymentAmountDiff()== ModelPayment.FullPaymentType.ONLY_ADD_SERVICES){
                couponOk.add(trans);
                obTrueTrans =true;
                continue;
            }
            if(trans.getPaymentDefinition().getCashEnabled()==1){
                couponOk.add(trans);
                obTrue+=trans.getAmount();
                continue;
            }
            if(trans.getCoupon()!=null&&trans.getCoupon().isPaidInFull()==0&&trans.getCoupon().getDictPaymentAmountDiff()== ModelPayment.FullPaymentType.ALL){
                couponOk.add(trans);
                obTrue+=trans.getCoupon().getDiscountValue();
                continue;
            } else{
                // A full payment or full coupon for everything reaching this point marks
                // obTrueTrans but stays out of couponOk, so the loop further down still sees it
                // and returns the cost without tax.
                if((trans.getPaymentDefinition().getPaidInFull()==1&&(trans.getPaymentDefinition().getFullPaymentType()== ModelPayment.FullPaymentType.ALL||trans.getPaymentAmountDiff()== ModelPayment.FullPaymentType.ALL))
                    ||(trans.getCoupon()!=null&&trans.getCoupon().isPaidInFull()==1&&trans.getCoupon().getDictPaymentAmountDiff()== ModelPayment.FullPaymentType.ALL)
                    ){
                    obTrueTrans =true;
                    continue;
                }
            }
            if(trans.getCoupon()!=null&&trans.getCoupon().isPaidInFull()==0&&trans.getCoupon().getDictPaymentAmountDiff()== ModelPayment.FullPaymentType.ONLY_ADD_SERVICES&&trans.getCoupon().getAddServiceId()!=0){
                couponOk.add(trans);
                continue;
            }
            if(trans.getCoupon()==null&&trans.getPaymentDefinition().getCashEnabled()==0){
                if(trans.getAmount()>0){
                    couponOk.add(trans);
                    obTrue+=trans.getAmount();
                    continue;
                }
            }

        }
        int pozT = 0;
        // pozT becomes non-zero when there are no non-money payments or a full payment exists,
        // given the services cost something, and then the per-service distribution below is
        // skipped.
        if(addCard.size()==0){
            int addServTax= 0;
            for(ModelAdditionalService as : carData.getAdditionalServices()){
                if(as.getStatus()==0){
                    continue;
                }
                addServTax += as.getGrossAmount(carData);
            }
            pozT = addServTax+getExcessiveWCBGrossAmount(carData,carData.getPricing());
        }

        if(obTrueTrans) {
            int addServTax=0;
            for(ModelAdditionalService as : carData.getAdditionalServices()){
                if(as.getStatus()==0){
                    continue;
                }
                addServTax += as.getNetAmount(carData);
            }
            pozT=addServTax+getExcessiveWCBNetAmount(carData,carData.getPricing());
        }

        // Partial amounts cover service net amounts in list order, with coupons bound to a service
        // added for that service only; whatever stays in obTrue afterwards reduces the taxed
        // parking amount.
        if(pozT==0){
            for(final ModelAdditionalService as :carData.getAdditionalServices()){
                if(as.getStatus()==0){
                    continue;
                }
                int taxPrice = 0;
                int allPricePrice = as.getNetAmount(carData);
                boolean addCouponPayment =false;
                int cValue = 0;
                for(ModelPaymentTransaction trans:addCard){
                    if(trans.getCoupon()!=null&&trans.getCoupon().getAddServiceId()==as.getServiceId()){
                        cValue+=trans.getCoupon().getDiscountValue();
                        addCouponPayment = true;
                    }
                }

                if(addCouponPayment){
                    obTrue+=cValue;
                }
                // An empty pool with no coupon for this service ends the distribution.
                if(obTrue<=0&&!addCouponPayment) {
                    taxPrice = as.getGrossAmount(carData);
                    break;
                }
                if(obTrue>=allPricePrice){
                    if(addCouponPayment){
                        allPricePrice -= cValue;
                    }
                    obTrue -= allPricePrice;
                } else{
                    allPricePrice -= obTrue;
                    for(Long tId : as.getTaxIds()){
                        if(tId==null) continue;
                        ModelTax tax = CompanyData.getTaxById(tId);
                        if(tax==null) continue;
                        taxPrice+=Math.round(allPricePrice*tax.getTaxValue());
                    }
                    obTrue = 0;
                }
                // Bound coupons are taken back out of the pool after their service, floored at 0.
                if(addCouponPayment){
                    obTrue-=cValue;
                    if(obTrue<0){
                        obTrue = 0;
                    }
                }
            }
            if(CompanyData.isExcessiveLimitEnabled()&&carData.getWcbExceedCountAll()>0){
                if(obTrue<=0)
                    getExcessiveWCBGrossAmount(carData,carData.getPricing());
                else
                {
                    int allPricePrice = getExcessiveWCBNetAmount(carData,carData.getPricing());
                    if(obTrue>=allPricePrice){
                        obTrue -= allPricePrice;
                    } else{
                        int taxPrice = 0;
                        allPricePrice -= obTrue;
                        if(actualPricing!=null) {
                            if (actualPricing.getTaxIds() != null) {
                                for (Long tId : actualPricing.getTaxIds()) {
                                    if (tId == null) continue;
                                    ModelTax tax = CompanyData.getTaxById(tId);
                                    if (tax == null) continue;
                                    taxPrice += Math.round(allPricePrice * tax.getTaxValue());
                                }
                            }
                        }

                        obTrue = 0;
                    }
                }
            }
        }
        // When the remaining pool covers the parking, no tax is added.
        if(obTrue>0&&(cost-obTrue)<=0)
          return cost;

        // Transactions not used on the services side: a full payment or full coupon for parking or
        // everything means the parking carries no tax, and unbound partial parking coupons join
        // the pool.
        for(ModelPaymentTransaction trans:addCard){
           if(!couponOk.contains(trans)) {
               if(trans.getPaymentDefinition().getPaidInFull()==1&&(trans.getPaymentDefinition().getFullPaymentType()== ModelPayment.FullPaymentType.ALL||(trans.getPaymentDefinition().getFullPaymentType()== ModelPayment.FullPaymentType.PROMPT&&(trans.getPaymentAmountDiff()== ModelPayment.FullPaymentType.ALL)))
                        ||trans.getPaymentDefinition().getPaidInFull()==1&&(trans.getPaymentDefinition().getFullPaymentType()== ModelPayment.FullPaymentType.ONLY_PARKING||(trans.getPaymentDefinition().getFullPaymentType()== ModelPayment.FullPaymentType.PROMPT&&(trans.getPaymentAmountDiff()== ModelPayment.FullPaymentType.ONLY_PARKING)))){
                    obTrueCoupon = 1;
               }
               ModelCoupon coupon = trans.getCoupon();
               if(coupon==null)
                   continue;
               if(coupon.isPaidInFull()==1&&coupon.getDictPaymentAmountDiff()== ModelPayment.FullPaymentType.ALL||coupon.isPaidInFull()==1&&coupon.getDictPaymentAmountDiff()== ModelPayment.FullPaymentType.ONLY_PARKING){
                obTrueCoupon = 1;
                    continue;
               } else if(coupon.isPaidInFull()==0&&(coupon.getAddServiceId()==0&&coupon.getDictPaymentAmountDiff()== ModelPayment.FullPaymentType.ONLY_PARKING)){
                   obTrue += coupon.getDiscountValue();
               }
           }
        }
        // A full parking or full-everything payment found above returns the cost without tax.
        if(obTrueCoupon==1) return cost;
        if(obTrue>0&&(cost-obTrue)<=0)
            return cost;
        // Example: parking 1000, pool 300, rate 0.23: tax round(700 * 0.23) = 161, result 1161.
        int taxBase=cost-obTrue;
        for(Long tId:actualPricing.getTaxIds()){
            if(tId==null) continue;
            ModelTax tax=CompanyData.getTaxById(tId);
            if(tax==null) continue;
            allPrice+=(int)Math.round(taxBase*tax.getTaxValue());
        }
        cost+=allPrice;
        return cost;

    }


    /**
     * Zwraca koszt okresów przekraczających limit (gross amount)
     */
    public static int getExcessiveWCBGrossAmount(CarData ad,ModelPrice cd){
        // Excess charge in gross, 0 when the limit is off. Without a ticket or pricing a single
        // excess amount is returned, with tax added only when a tax-type-0 pricing with taxes is
        // given; otherwise the count of exceeded periods times the amount, each grossed up for tax
        // type 0. Example: amount 100, tax 0.23 and count 3 give 3 * 123 = 369. Other tax types
        // treat the amount as gross already.
        if(!CompanyData.isExcessiveLimitEnabled())
            return 0;

        if(ad==null||cd==null){
            if(cd==null)
                return CompanyData.getExcessiveAmount();
            if(cd.getTaxIds()==null||cd.getTaxIds().size()==0){
                return CompanyData.getExcessiveAmount()*1;
            }
            if(cd.getTaxType()==0){
                int allPrice = CompanyData.getExcessiveAmount();
                int r = allPrice;
                for(Long id : cd.getTaxIds()){
                    if(id==null)continue;
                    ModelTax mt = CompanyData.getTaxById(id);
                    if(mt==null) continue;
                    r+=Math.round(allPrice*mt.getTaxValue());
                }
                return r*1;
            } else{
                return CompanyData.getExcessiveAmount()*1;
            }
        }
        // No exceeded period means no excess charge.
        if(ad.getWcbExceedCountAll()<=0)
            return 0;
        if(cd.getTaxIds()==null||cd.getTaxIds().size()==0){
            return ad.getWcbExceedCountAll()*CompanyData.getExcessiveAmount();
        }
        if(cd.getTaxType()==0){
            int allPrice = CompanyData.getExcessiveAmount();
            int r = allPrice;
            for(Long id : cd.getTaxIds()){
                if(id==null)continue;
                ModelTax mt = CompanyData.getTaxById(id);
                if(mt==null) continue;
                r+=Math.round(allPrice*mt.getTaxValue());
            }
            return ad.getWcbExceedCountAll()*r;
        } else{
            return ad.getWcbExceedCountAll()* CompanyData.getExcessiveAmount();
        }
    }
    /**
     * Zwraca koszt okresów przekraczających limit (net amount)
     */
    public static int getExcessiveWCBNetAmount(CarData ad,ModelPrice cd){
        // Excess charge in net: tax type 0 and an untaxed pricing use the amount as net; other tax
        // types remove each tax from it first. Example: an amount of 123 at 0.23 loses 23, so 3
        // periods give 300. Without a ticket or pricing a single amount is returned.
        if(!CompanyData.isExcessiveLimitEnabled())
            return 0;

        if(ad==null||cd==null){
            return CompanyData.getExcessiveAmount();
        }
        if(ad.getWcbExceedCountAll()<=0)
            return 0;
        if(cd.getTaxIds()==null||cd.getTaxIds().size()==0){
            return ad.getWcbExceedCountAll()*CompanyData.getExcessiveAmount();
        }
        if(cd.getTaxType()==0){
            return ad.getWcbExceedCountAll()*CompanyData.getExcessiveAmount();
        } else{
            int allPrice = CompanyData.getExcessiveAmount();
            int r = allPrice;
            double tax = getTaxSum(cd.getTaxIds());
            for(Long id : cd.getTaxIds()){
                if(id==null)continue;
                ModelTax mt = CompanyData.getTaxById(id);
                if(mt==null) continue;
                r-=(int)Math.round((allPrice/tax)*mt.getTaxValue());
            }
            return ad.getWcbExceedCountAll()*r;
        }
    }
    /**
     * podatek
     */
    public static int getExcessiveWCBTaxAmount(CarData ad,ModelPrice cd){
        // Example: gross 369 and net 300 give 69.
        return getExcessiveWCBGrossAmount(ad,cd)-getExcessiveWCBNetAmount(ad,cd);
    }
    /**
     * Excess charge with no tax handling: count times amount, or a single amount without ticket or
     * pricing.
     */
    public static int getExcessiveWCBAmount(CarData ad,ModelPrice cd){
        if(!CompanyData.isExcessiveLimitEnabled())
            return 0;

        if(ad==null||cd==null){
            return CompanyData.getExcessiveAmount();
        }
        if(ad.getWcbExceedCountAll()<=0)
            return 0;

        return ad.getWcbExceedCountAll()*CompanyData.getExcessiveAmount();
    }
    /**
     * Splits a payment's amount into taxes: first the partly unpaid service, then the excess
     * charge, then later services, then parking, adding each part's taxes to the parameter's tax
     * map. The parameter is taken out of the payment list while the amounts left are read, so they
     * are read without it, and appended again on every return, at the end of the list.
     */
    public static void calculateAmountAndTaxesForPayment(ModelPaymentParameter set,int amount,CarData carData){
        boolean oneRemove = false;
        if(carData.getPaymentList().contains(set)){
            carData.getPaymentList().remove(set);
            oneRemove =true;
        }
        int left = carData.getAmountLeftServices();
        // Nothing left on services sends the whole amount to parking taxes.
        if(left==0) {
            if(carData.getPricing()!=null&&carData.getPricing().getTaxIds()!=null&&carData.getPricing().getTaxIds().size()>0){
                calculateParkingTaxForAmountForPayment(set,amount,carData);
            }
        }
        else{
            int i=carData.getAdditionalServices().size()-1;
            int startA=i;
            // Services count as paid from the front of the list, so walking from the end finds the
            // one partly unpaid. Example: A 500 and B 300 with 600 left: B fits (300 left), A does
            // not, so A still owes 300; a payment of 1000 puts 300 on A's taxes and keeps 700.
            for(;i>=0;i--){
                if (carData.getAdditionalServices().get(i).getStatus()==0){
                    continue;
                }
                if(((left-carData.getAdditionalServices().get(i).getGrossAmount(carData))>0)){
                    left-=carData.getAdditionalServices().get(i).getGrossAmount(carData);
                } else{
                    if(amount>=left){
                        calculateAdditionalServiceTaxForAmountForPayment(set,left,carData.getAdditionalServices().get(i).getTaxIds());
                        amount -= left;}
                    else{
                        calculateAdditionalServiceTaxForAmountForPayment(set,amount,carData.getAdditionalServices().get(i).getTaxIds());
                        amount = 0;
                    }
                    break;
                }
            }
            // no service took the remaining amount, so none is handled by the loop below
            if(i<0){
                i=startA;
            }
            // A payment used up by the partly unpaid service needs nothing more.
            if(amount == 0){
                if(oneRemove)carData.getPaymentList().add(set);
                return;
            }
            boolean checkExcessive = false;
            if(CompanyData.isExcessiveLimitEnabled()&&carData.getWcbExceedCountAll()>0){
                // The excess charge takes the next part when what is left does not exceed its
                // gross.
                if((left-getExcessiveWCBGrossAmount(carData,carData.getPricing()))<=0){
                    if(amount>=left){
                        calculateAdditionalServiceTaxForAmountForPayment(set, left,carData.getPricing().getTaxIds());
                        amount -= left;
                        checkExcessive =true;
                    }
                    else{
                        calculateAdditionalServiceTaxForAmountForPayment(set,amount,carData.getPricing().getTaxIds());
                        amount = 0;
                        checkExcessive =true;
                    }
                }
            }
            if(amount == 0){
                if(oneRemove)carData.getPaymentList().add(set); return;
            }

            // Services after the partly unpaid one are taken whole while the amount lasts. In the
            // example B takes 300, leaving 400 for parking.
            for(int z=i+1;z<carData.getAdditionalServices().size();z++){
                if(carData.getAdditionalServices().get(z).getStatus()==0) continue;
                int gr = carData.getAdditionalServices().get(z).getGrossAmount(carData);
                if(amount>=gr){
                    calculateAdditionalServiceTaxForAmountForPayment(set,gr,carData.getAdditionalServices().get(z).getTaxIds());
                    amount -= gr;}
                else{
                    calculateAdditionalServiceTaxForAmountForPayment(set,amount,carData.getAdditionalServices().get(z).getTaxIds());
                    amount = 0;
                }
            }

            if(amount == 0){
                if(oneRemove)carData.getPaymentList().add(set);return;
            }

            // The excess charge, if not handled above, comes before parking.
            if(CompanyData.isExcessiveLimitEnabled()&&carData.getWcbExceedCountAll()>0&&(!checkExcessive)){
                int gr = getExcessiveWCBGrossAmount(carData,carData.getPricing());
                if(amount>=gr){
                    calculateAdditionalServiceTaxForAmountForPayment(set,gr,carData.getPricing().getTaxIds());
                    amount -= gr;}
                else{
                    calculateAdditionalServiceTaxForAmountForPayment(set,amount,carData.getPricing().getTaxIds());
                    amount = 0;
                }
            }
            if(amount == 0){
                if(oneRemove)carData.getPaymentList().add(set);return;
            }
            // What still remains is parking.
            if(carData.getPricing()!=null&&carData.getPricing().getTaxIds()!=null&&carData.getPricing().getTaxIds().size()>0){
                calculateParkingTaxForAmountForPayment(set,amount,carData);
            }

        }
        if(oneRemove)carData.getPaymentList().add(set);
    }

    /**
     * Jeżeli nie ma zdefiniowanych jakichkolwiek podatków, zwraca sumę kwot za parking i usługi dodatkowe.
     */
    public static int calculateGrossTotal(CarData carData) {
        // Gross total of parking and services. Without any taxes it is the plain sum; otherwise
        // tax is added only to the parts non-money payments do not cover, services first and
        // parking with the remainder.
        int ret = 0;
        boolean calculateGross = true;

        ModelPrice price = carData.getPricingForPayments();
        // Taxes on the pricing for payments, or on any active service, switch on the tax
        // calculation.
        if (price == null || price.getTaxIds() == null || price.getTaxIds().size() == 0) {
            calculateGross = false;
        }

        if (!calculateGross) {
            for (ModelAdditionalService service : carData.getAdditionalServices()) {
                if (service.getStatus() == 0)
                    continue;
                if (service.getTaxIds() != null && service.getTaxIds().size() > 0) {
                    calculateGross = true;
                    break;
                }
            }
        }

        if (!calculateGross) {
            ret += carData.getAllAmountParking();
            ret += carData.getAllAmountServices();
            return ret;
        } else {

            double taxValueAll = 0.0;
            int gross = 0;
            int net = 0;

            if (price != null) {
                for (Long tax : price.getTaxIds()) {
                    if (tax == null)
                        continue;
                    ModelTax t = CompanyData.getTaxById(tax);
                    if (t == null)
                        continue;
                    taxValueAll += t.getTaxValue();
                }

                taxValueAll += 1.0;

                // After this block gross holds the parking amount before tax and net the amount
                // with tax: tax type 0 adds tax to the parking amount, other types take it out.
                if (price.getTaxType() == 0) {
                    gross = carData.getAllAmountParking();
                    net = gross;
                    for (Long tax : price.getTaxIds()) {
                        if (tax == null)
                            continue;
                        ModelTax t = CompanyData.getTaxById(tax);
                        if (t == null)
                            continue;
                        net += (int) Math.round(gross * t.getTaxValue());
                    }
                } else {
                    net = carData.getAllAmountParking();
                    gross = net;
                    for (Long tax : price.getTaxIds()) {
                        if (tax == null)
                            continue;
                        ModelTax t = CompanyData.getTaxById(tax);
                        if (t == null)
                            continue;
                        gross -= (int) Math.round((double) net / taxValueAll * t.getTaxValue());
                    }
                }
            }

            Log.v("TAXES", "gross " + net + "; net " + gross);

            int temp;
            int toCalculate;

            List<ModelPaymentTransaction> paymentsAll = new ArrayList<ModelPaymentTransaction>();
            List<ModelPaymentTransaction> paymentsNonCash = new ArrayList<ModelPaymentTransaction>();

            boolean isFullPaymentParking = false;

            int validationDiscountAddServices = 0;

            for (ModelPaymentTransaction t : carData.getPaymentList()) {
                if (t.getPaymentDefinition() == null || t.getPaymentDefinition().isMoneyPayment())
                    continue;
                paymentsNonCash.add(t);

                // Classification as in calculateGrossParking: full services payments and partial
                // amounts go into paymentsAll, full payments for everything only set the flag, and
                // partial services coupons join paymentsAll without adding to the pool.
                if (t.getPaymentDefinition().getPaidInFull() == 1 && (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES || t.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)) {
                    paymentsAll.add(t);
                    isFullPaymentParking = true;
                    continue;
                } else if (t.getCoupon() != null && t.getCoupon().isPaidInFull() == 1 && t.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) {
                    paymentsAll.add(t);
                    isFullPaymentParking = true;
                    continue;
                } else if (t.getPaymentDefinition().getCashEnabled() == 1) {
                    paymentsAll.add(t);
                    validationDiscountAddServices += t.getAmount();
                    continue;
                } else if (t.getCoupon() != null && t.getCoupon().isPaidInFull() == 0 && t.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) {
                    paymentsAll.add(t);
                    validationDiscountAddServices += t.getCoupon().getDiscountValue();
                    continue;
                } else if ((t.getPaymentDefinition().getPaidInFull() == 1 && (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ALL || t.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL)) || (t.getCoupon() != null && t.getCoupon().isPaidInFull() == 1 && t.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL)) {
                    isFullPaymentParking = true;
                    continue;
                } else if (t.getCoupon() != null && t.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES && t.getCoupon().isPaidInFull() == 0) {
                    paymentsAll.add(t);
                    continue;
                } else if (t.getCoupon() == null && t.getPaymentDefinition().getCashEnabled() == 0 && t.getAmount() > 0) {
                    paymentsAll.add(t);
                    validationDiscountAddServices += t.getAmount();
                    continue;
                }
            }

            if (paymentsNonCash.size() == 0) { //NIE MA NIC POZA GOTOWKA
                for (ModelAdditionalService service : carData.getAdditionalServices()) {
                    if (service.getStatus() == 0)
                        continue;

                    ret += service.getGrossAmount(carData);
                }

                // Parking is taken with its tax here, since nothing reduces the taxed part.
                ret += net;
                ret += getExcessiveWCBGrossAmount(carData, carData.getPricingForPayments());
                return ret;
            }

            toCalculate = 0;
            // A full payment for services or for everything makes every service count net.
            if (isFullPaymentParking) {
                for (ModelAdditionalService service : carData.getAdditionalServices()) {
                    if (service.getStatus() == 0) {
                        continue;
                    }

                    toCalculate += (service.getNetAmount(carData));
                }

                toCalculate += getExcessiveWCBNetAmount(carData, carData.getPricingForPayments());
            }

            if (toCalculate != 0) {
                ret += toCalculate;
            } else {
                // Same per-service distribution as in getGrossAdditionalServicesAmount; what the
                // pool keeps afterwards reduces the taxed parking.
                for (ModelAdditionalService service : carData.getAdditionalServices()) {
                    if (service.getStatus() == 0)
                        continue;
                    int curr = service.getNetAmount(carData);
                    temp = 0;

                    boolean foundTransaction = false;
                    boolean foundTransactionWDiscountPerAddService = false;

                    for (ModelPaymentTransaction pt : paymentsAll) {
                        if (pt.getCoupon() != null) {
                            if (pt.getCoupon().getAddServiceId() == service.getServiceId()) {
                                foundTransaction = true;
                                foundTransactionWDiscountPerAddService = true;
                                temp += pt.getCoupon().getDiscountValue();
                            }
                        }

                    }

                    // Coupons bound to this service join the pool for this service only.
                    if (foundTransactionWDiscountPerAddService)
                        validationDiscountAddServices += temp;

                    if (validationDiscountAddServices <= 0 && !foundTransaction) {
                        ret += service.getGrossAmount(carData);
                        break;
                    } //NIE MA JUZ DO ROZDYSPONOWANIA KWOTY I NIE ZNALEZIONO PAYMENTU > ZAKONCZYC

                    // A fully covered service counts net and its net comes off the pool.
                    if (validationDiscountAddServices >= curr) {
                        ret += (curr);
                        validationDiscountAddServices -= curr;
                    } else {
                        int left = curr - validationDiscountAddServices;
                        validationDiscountAddServices = 0;

                        int half = 0;
                        for (Long tax : service.getTaxIds()) {
                            if (tax == null)
                                continue;
                            ModelTax t = CompanyData.getTaxById(tax);
                            if (t == null)
                                continue;
                            half += (int) Math.round((left) * t.getTaxValue());
                        }

                        // Example: net 1000 with 300 covered at 0.23 adds 1000 + 161.
                        ret += (curr + half);
                    }

                    // The bound coupons leave the pool again, floored at 0, so they cover no later
                    // service.
                    if (foundTransactionWDiscountPerAddService) {
                        validationDiscountAddServices -= temp;
                        if (validationDiscountAddServices < 0)
                            validationDiscountAddServices = 0;
                    }

                }

                // The excess charge follows the same rule: gross when nothing is left, net when
                // covered, net plus tax on the uncovered part otherwise.
                if (CompanyData.isExcessiveLimitEnabled() && carData.getWcbExceedCountAll() > 0) {
                    if (validationDiscountAddServices <= 0) {
                        ret += getExcessiveWCBGrossAmount(carData, price);
                    } else {
                        int toCalculateEx = getExcessiveWCBNetAmount(carData, price);

                        if (validationDiscountAddServices < toCalculateEx) {
                            int left = toCalculateEx - validationDiscountAddServices;
                            validationDiscountAddServices = 0;
                            for (Long tax : price.getTaxIds()) {
                                if (tax == null)
                                    continue;
                                ModelTax t = CompanyData.getTaxById(tax);
                                if (t == null)
                                    continue;
                                ret += (int) Math.round(left * t.getTaxValue());
                            }

                            ret += toCalculateEx;
                        } else {
                            validationDiscountAddServices -= toCalculateEx;
                            ret += toCalculateEx;
                        }
                    }
                }
            }

            // A pool covering the parking means no parking tax.
            if (validationDiscountAddServices > 0 && (gross - validationDiscountAddServices) <= 0) {
                ret += gross;
            } else {
                isFullPaymentParking = false;
                for (ModelPaymentTransaction t : paymentsNonCash) {

                    if (paymentsAll.contains(t))
                        continue;

                    // Full payments for parking or everything, including PROMPT ones whose amount
                    // diff says so, make the parking untaxed.
                    if ((t.getPaymentDefinition().getPaidInFull() == 1 && (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ALL || (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && t.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL))) || (t.getPaymentDefinition().getPaidInFull() == 1 && (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_PARKING || (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && t.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING)))) {
                        isFullPaymentParking = true;
                    }

                    ModelCoupon coupon = t.getCoupon();
                    if (coupon != null) {
                        if ((coupon.isPaidInFull() == 1 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) || (coupon.isPaidInFull() == 1 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING)) {
                            isFullPaymentParking = true;
                            continue;
                        } else if (coupon.isPaidInFull() == 0 && coupon.getAddServiceId() == 0 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING) {
                            validationDiscountAddServices += coupon.getDiscountValue();
                        }
                    }
                }

                if (isFullPaymentParking)
                {
                    ret += gross;
                } else if (validationDiscountAddServices > 0 && (gross - validationDiscountAddServices) <= 0) {
                    ret += gross;
                } else {
                    // Tax on uncovered parking. Example: parking 1000 before tax, pool 300 and
                    // rate 0.23 add 161 plus 1000.
                    toCalculate = (gross - validationDiscountAddServices);
                    for (Long tax : price != null ? price.getTaxIds() : new ArrayList<Long>()) {
                        if (tax == null)
                            continue;
                        ModelTax t = CompanyData.getTaxById(tax);
                        if (t == null)
                            continue;
                        ret += (int) Math.round((toCalculate) * t.getTaxValue());
                    }

                    ret += gross;
                }
            }

        }

        return ret;
    }

    /**
     * Zwraca kwote za pozostaly czas do zaplaty bez taxow
     */
    public static int getLeftParkingWOTaxes(CarData carData) {
        // Parking left before taxes: 0 after a full payment or full coupon for parking or
        // everything, or when any transaction lacks a payment definition. Partial payments cover
        // services first unless services are paid in full, and unbound parking coupons come off
        // last. The result is not floored.
        boolean isFullPaymentServices = false;
        for (ModelPaymentTransaction t : carData.getPaymentList()) {
            if (t.getPaymentDefinition() == null)
                return 0;

            if (t.getPaymentDefinition().getPaidInFull() == 1 && (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ALL || (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && t.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL))) {
                return 0;
            } else if (t.getPaymentDefinition().getPaidInFull() == 1 && (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_PARKING || (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && t.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING))) {
                return 0;
            } else if (t.getPaymentDefinition().getPaidInFull() == 1 && (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES || (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && t.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES))) {
                isFullPaymentServices = true;
            }

            ModelCoupon coupon = t.getCoupon();
            if (coupon != null) {
                if (coupon.isPaidInFull() == 1 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) {
                    return 0;
                } else if (coupon.isPaidInFull() == 1 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING) {
                    return 0;
                } else if (coupon.isPaidInFull() == 1 && coupon.getAddServiceId() == 0 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) {
                    isFullPaymentServices = true;
                }
            }
        }

        int toCalculate;

        if (isFullPaymentServices) {
            // The cached parkingTotal is used when not negative; otherwise the ticket recomputes
            // its parking amount for payments.
            toCalculate = !(carData.parkingTotal < 0) ? carData.parkingTotal : carData.getAllAmountParkingForPayments();

            toCalculate -= carData.getAllAmountTransactionNotFullPayment(true);

        } else {
            // A negative diff is the surplus of payments over the service gross. Example: services
            // 200 and payments 500 give -300, which comes off parking.
            int diff = (getGrossAdditionalServicesAmount(carData) - carData.getAllAmountTransactionNotFullPayment(true) - carData.getAllAmountOfValidationDiscount(ModelPayment.FullPaymentType.ONLY_ADD_SERVICES));

            if (diff < 0) {
                toCalculate = !(carData.parkingTotal < 0) ? carData.parkingTotal : carData.getAllAmountParkingForPayments();
                toCalculate -= Math.abs(diff);
            } else
                toCalculate = !(carData.parkingTotal < 0) ? carData.parkingTotal : carData.getAllAmountParkingForPayments();
        }

        // Unbound partial parking coupons come off last.
        toCalculate -= carData.getAllAmountOfValidationDiscount(ModelPayment.FullPaymentType.ONLY_PARKING);
        return toCalculate;
    }

    /**
     * Zwraca taxy za zaplate parkingu
     * Liczone zgodnie z zapłatami
     */
    public static int getParkingTaxLeftValue(CarData carData, ModelPrice price) {
        // Parking tax still owed, computed only when the pricing has taxes. For tax type 0 the
        // parking left before tax plus the parking tax is treated as gross and its tax part
        // extracted; other types extract tax from carData.getAmountLeftParking().
        int ret = 0;

        if (price != null && price.getTaxIds() != null && price.getTaxIds().size() != 0) {
            boolean calculateTaxes = true;

            if (price.getTaxIds() == null || price.getTaxIds().size() == 0) {
                calculateTaxes = false;
            }

            if (!calculateTaxes) {
                for (ModelAdditionalService service : carData.getAdditionalServices()) {
                    if (service.getStatus() == 0)
                        continue;
                    if (service.getTaxIds() != null && service.getTaxIds().size() > 0) {
                        calculateTaxes = true;
                        break;
                    }
                }
            }

            if (!calculateTaxes)
                return 0;

            if (price != null) {
                double taxValueAll = 0.0;

                for (Long tax : price.getTaxIds()) {
                    if (tax == null)
                        continue;
                    ModelTax t = CompanyData.getTaxById(tax);
                    if (t == null)
                        continue;
                    taxValueAll += t.getTaxValue();
                }

                taxValueAll += 1.0;


                if (price.getTaxType() == 0) {
                    //NETTO
                    //WYCIAGNAC OD TOTALA SKLADOWKE VAT, by przeliczyc kwote bez vat-a
                    //wziac to co zostalo juz do zaplaty minus taxy ale 'podbitego' do kwoty netto

                    int toCalculate = getLeftParkingWOTaxes(carData);
                    // Example: 1000 left and a tax of 230 give 1230, whose tax part at 0.23 is
                    // round(1230 / 1.23 * 0.23) = 230.
                    toCalculate += (getParkingTaxValue(carData, price));
                    if (toCalculate < 0)
                        toCalculate = 0;

                    for (Long tax : price.getTaxIds()) {
                        if (tax == null)
                            continue;
                        ModelTax t = CompanyData.getTaxById(tax);
                        if (t == null)
                            continue;
                        ret += (int) Math.round(toCalculate / taxValueAll * t.getTaxValue());

                    }

                } else {
                    //BRUTTO
                    //to co zostalo
                    int toCalculate = carData.getAmountLeftParking();
                    // A negative amount left is treated as nothing left.
                    if (toCalculate < 0)
                        toCalculate = 0;
                    for (Long tax : price.getTaxIds()) {
                        if (tax == null)
                            continue;
                        ModelTax t = CompanyData.getTaxById(tax);
                        if (t == null)
                            continue;
                        ret += (int) Math.round(toCalculate / taxValueAll * t.getTaxValue());
                    }
                }

                return ret;

            } else {
                List<ModelPaymentTransaction> paymentsAll = new ArrayList<ModelPaymentTransaction>();
                List<ModelPaymentTransaction> paymentsNonCash = new ArrayList<ModelPaymentTransaction>();

                boolean isFullPaymentTIFull = false;

                boolean isFullPaymentParking = false;

                int validationDiscountTIFull = 0;

                for (ModelPaymentTransaction t : carData.getPaymentList()) {
                    if (t.getPaymentDefinition() == null || t.getPaymentDefinition().isMoneyPayment())
                        continue;
                    paymentsNonCash.add(t);

                    if (t.getPaymentDefinition().getPaidInFull() == 1 && (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES || t.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)) {
                        paymentsAll.add(t);
                        isFullPaymentTIFull = true;
                        continue;
                    } else if (t.getCoupon() != null && t.getCoupon().isPaidInFull() == 1 && t.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) {
                        paymentsAll.add(t);
                        isFullPaymentTIFull = true;
                        continue;
                    } else if (t.getPaymentDefinition().getCashEnabled() == 1) {
                        paymentsAll.add(t);
                        validationDiscountTIFull += t.getAmount();
                        continue;
                    } else if (t.getCoupon() != null && t.getCoupon().isPaidInFull() == 0 && t.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) {
                        paymentsAll.add(t);
                        validationDiscountTIFull += t.getCoupon().getDiscountValue();
                        continue;
                    } else if (t.getCoupon() == null && t.getPaymentDefinition().getCashEnabled() == 0 && t.getAmount() > 0) {
                        paymentsAll.add(t);
                        validationDiscountTIFull += t.getAmount();
                        continue;
                    }
                }

                if (paymentsNonCash.size() == 0) { //NIE MA NIC POZA GOTOWKA
                    return 0;
                }

                int toCalculateServices = 0;
                if (isFullPaymentTIFull)
                    for (ModelAdditionalService service : carData.getAdditionalServices()) {
                        if (service.getStatus() == 0)
                            continue;
                        toCalculateServices += service.getNetAmount(carData);
                    }

                if (toCalculateServices == 0) {

                    for (ModelAdditionalService service : carData.getAdditionalServices()) {
                        if (service.getStatus() == 0)
                            continue;
                        if (validationDiscountTIFull <= 0)
                            break;

                        int curr = service.getNetAmount(carData);
                        if (validationDiscountTIFull >= curr) {
                            validationDiscountTIFull -= curr;
                        } else {
                            validationDiscountTIFull = 0;
                            break;

                        }
                    }
                }

                if (validationDiscountTIFull > 0 && (0 - validationDiscountTIFull) <= 0) {
                    return 0;
                } else {
                    for (ModelPaymentTransaction t : paymentsNonCash) {
                        if (paymentsAll.contains(t))
                            continue;

                        if ((t.getPaymentDefinition().getPaidInFull() == 1 && (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ALL || (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && t.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL))) || (t.getPaymentDefinition().getPaidInFull() == 1 && (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_PARKING || (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && t.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING)))) {
                            isFullPaymentParking = true;
                        }

                        ModelCoupon coupon = t.getCoupon();
                        if (coupon != null) {
                            if ((coupon.isPaidInFull() == 1 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) || (coupon.isPaidInFull() == 1 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING)) {
                                isFullPaymentParking = true;
                                continue;
                            } else if (coupon.isPaidInFull() == 0 && coupon.getAddServiceId() == 0 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING) {
                                validationDiscountTIFull += coupon.getDiscountValue();
                            }
                        }
                    }

                    if (isFullPaymentParking)
                    {
                        return 0;
                    } else if (validationDiscountTIFull > 0 && (0 - validationDiscountTIFull) <= 0) {
                        return 0;
                    } else {
                        ret = 0;

                        int toCalculate = (0 - validationDiscountTIFull);
                        for (Long tax : price.getTaxIds()) {
                            if (tax == null)
                                continue;
                            ModelTax t = CompanyData.getTaxById(tax);
                            if (t == null)
                                continue;
                            ret += (int) Math.round((toCalculate) * t.getTaxValue());
                        }
                    }
                }
            }
        }

        return ret;
    }

	/**
	 * Tax value of the parking amount, reduced by non-money payments and coupons.
	 * Returns 0 when the parking is paid in full by such a payment.
	 */
	public static int getParkingTaxValue(CarData carData, ModelPrice pricing) {
		int taxValue = 0;
		if (pricing != null && pricing.getTaxIds() != null && pricing.getTaxIds().size() != 0) {
			boolean hasTaxes = pricing.getTaxIds() != null && pricing.getTaxIds().size() > 0;
			if (!hasTaxes) {
				for (ModelAdditionalService service : carData.getAdditionalServices()) {
					if (service.getStatus() == 0 || service.getTaxIds() == null || service.getTaxIds().size() <= 0) {
						continue;
					}
					hasTaxes = true;
					break;
				}
			}
			if (!hasTaxes) {
				return 0;
			}
			int parkingAmount;
			int parkingTax;
			if (pricing != null) {
				double taxSum = 0.0;
				for (Long taxId : pricing.getTaxIds()) {
					if (taxId == null) {
						continue;
					}
					ModelTax tax = CompanyData.getTaxById(taxId);
					if (tax == null) {
						continue;
					}
					taxSum += tax.getTaxValue();
				}
				double divider = taxSum + 1.0;
				// Tax type 0: the parking amount is net and each tax adds round(amount * rate);
				// other types split the gross into net and tax. Example: gross 1230 at 0.23 gives
				// net 1000 and tax 230.
				if (pricing.getTaxType() == 0) {
					parkingAmount = carData.getAllAmountParking();
					parkingTax = 0;
					for (Long taxId : pricing.getTaxIds()) {
						if (taxId == null) {
							continue;
						}
						ModelTax tax = CompanyData.getTaxById(taxId);
						if (tax == null) {
							continue;
						}
						parkingTax += (int) Math.round(parkingAmount * tax.getTaxValue());
					}
				} else {
					// tax is included in the amount
					int grossAmount = carData.getAllAmountParking();
					parkingAmount = grossAmount;
					parkingTax = 0;
					for (Long taxId : pricing.getTaxIds()) {
						if (taxId == null) {
							continue;
						}
						ModelTax tax = CompanyData.getTaxById(taxId);
						if (tax == null) {
							continue;
						}
						int value = (int) Math.round(grossAmount / divider * tax.getTaxValue());
						parkingAmount -= value;
						parkingTax += value;
					}
				}
			} else {
				parkingAmount = 0;
				parkingTax = 0;
			}
			ArrayList<ModelPaymentTransaction> handledPayments = new ArrayList<>();
			ArrayList<ModelPaymentTransaction> nonMoneyPayments = new ArrayList<>();
			boolean servicesPaidInFull = false;
			int discountAmount = 0;
			// Non-money transactions are sorted: full services payments set servicesPaidInFull,
			// cash, ALL partial coupons and positive plain non-cash amounts form discountAmount,
			// and anything else stays unhandled for the parking checks below.
			for (ModelPaymentTransaction transaction : carData.getPaymentList()) {
				if (transaction.getPaymentDefinition() != null && !transaction.getPaymentDefinition().isMoneyPayment()) {
					nonMoneyPayments.add(transaction);
					if (transaction.getPaymentDefinition().getPaidInFull() == 1 && (transaction.getPaymentDefinition()
							.getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES
							|| transaction.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)) {
						handledPayments.add(transaction);
					} else {
						if (transaction.getCoupon() == null || transaction.getCoupon().isPaidInFull() != 1
								|| transaction.getCoupon().getDictPaymentAmountDiff()
								!= ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) {
							int amount;
							if (transaction.getPaymentDefinition().getCashEnabled() == 1) {
								handledPayments.add(transaction);
								amount = transaction.getAmount();
							} else if (transaction.getCoupon() != null && transaction.getCoupon().isPaidInFull() == 0
									&& transaction.getCoupon().getDictPaymentAmountDiff()
									== ModelPayment.FullPaymentType.ALL) {
								handledPayments.add(transaction);
								amount = transaction.getCoupon().getDiscountValue();
							} else {
								if (transaction.getCoupon() != null
										|| transaction.getPaymentDefinition().getCashEnabled() != 0
										|| transaction.getAmount() <= 0) {
									continue;
								}
								handledPayments.add(transaction);
								amount = transaction.getAmount();
							}
							discountAmount += amount;
							continue;
						}
						handledPayments.add(transaction);
					}
					servicesPaidInFull = true;
				}
			}
			// No non-money payments: the whole parking tax is owed.
			if (nonMoneyPayments.size() == 0) {
				return parkingTax;
			}
			int servicesNetAmount = 0;
			if (servicesPaidInFull) {
				for (ModelAdditionalService service : carData.getAdditionalServices()) {
					if (service.getStatus() == 0) {
						continue;
					}
					servicesNetAmount += service.getNetAmount(carData);
				}
			}
			// Unless services are paid in full, the pool first covers service net amounts in list
			// order; only the surplus reaches parking.
			if (servicesNetAmount == 0) {
				// the discount first covers the active services
				for (ModelAdditionalService service : carData.getAdditionalServices()) {
					if (service.getStatus() == 0) {
						continue;
					}
					if (discountAmount <= 0) {
						break;
					}
					int netAmount = service.getNetAmount(carData);
					if (discountAmount >= netAmount) {
						discountAmount -= netAmount;
						continue;
					}
					discountAmount = 0;
				}
			}
			// A pool that covers the parking net leaves no tax.
			if (discountAmount > 0 && parkingAmount - discountAmount <= 0) {
				return 0;
			}
			boolean parkingPaidInFull = false;
			// Unhandled transactions: full payments or coupons for parking or everything clear the
			// parking tax, and unbound partial parking coupons join the pool.
			for (ModelPaymentTransaction transaction : nonMoneyPayments) {
				if (!handledPayments.contains(transaction)) {
					if (transaction.getPaymentDefinition().getPaidInFull() == 1 && (transaction.getPaymentDefinition()
							.getFullPaymentType() == ModelPayment.FullPaymentType.ALL
							|| transaction.getPaymentDefinition().getFullPaymentType()
							== ModelPayment.FullPaymentType.PROMPT
							&& transaction.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL)
							|| transaction.getPaymentDefinition().getPaidInFull() == 1
							&& (transaction.getPaymentDefinition().getFullPaymentType()
							== ModelPayment.FullPaymentType.ONLY_PARKING || transaction.getPaymentDefinition()
							.getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT
							&& transaction.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING)) {
						parkingPaidInFull = true;
					}
					ModelCoupon coupon = transaction.getCoupon();
					if (coupon != null) {
						if (coupon.isPaidInFull() == 1
								&& coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL
								|| coupon.isPaidInFull() == 1
								&& coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING) {
							parkingPaidInFull = true;
							continue;
						}
						if (coupon.isPaidInFull() == 0 && coupon.getAddServiceId() == 0L
								&& coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING) {
							discountAmount += coupon.getDiscountValue();
						}
					}
				}
			}
			if (parkingPaidInFull) {
				return 0;
			}
			if (discountAmount > 0 && parkingAmount - discountAmount <= 0) {
				return 0;
			}
			// Example: net 1000, pool 400 and rate 0.23 give round(600 * 0.23) = 138.
			int taxableAmount = parkingAmount - discountAmount;
			for (Long taxId : pricing.getTaxIds()) {
				if (taxId == null) {
					continue;
				}
				ModelTax tax = CompanyData.getTaxById(taxId);
				if (tax == null) {
					continue;
				}
				taxValue += (int) Math.round(taxableAmount * tax.getTaxValue());
			}
		}
		return taxValue;
	}

	/**
	 * Sets the transaction amount to the parking price under the transaction's previous pricing
	 * minus the price under the coupon's pricing, floored at 0. Example: 900 and 400 give 500.
	 * Both prices are computed on copies of the ticket with the pricing id swapped. The coupon
	 * must be present.
	 */
	public static void calculateChangePriceCoupon(CarData carData, ModelPaymentTransaction paymentTransaction) {
		CarData carDataFinal = carData.copy();
		carDataFinal.setPricingId(paymentTransaction.getPreviousPricingId());
		CarData carDataInitial = carData.copy();
		carDataInitial.setPricingId(paymentTransaction.getCoupon().getPricingId());
		int amountFinal = getTotalAmountParkingWODiscounts(carDataFinal,
				carDataFinal.dateInUtcTimestamp, carDataFinal.dateOutUtcTimestamp);
				
		int amountInitial = getTotalAmountParkingWODiscounts(carDataInitial,
				carDataInitial.dateInUtcTimestamp, carDataInitial.dateOutUtcTimestamp);
		int realAmount = amountFinal - amountInitial;
		// A coupon pricing that costs more than the previous one gives 0, not a negative amount.
		paymentTransaction.setAmount(realAmount < 0 ? 0 : realAmount );
	}

	/**
	 * Sets the transaction amount to the parking price drop caused by moving the check-in later by
	 * the coupon's discount time. The passed ticket is changed (both check-in fields), so repeated
	 * calls on one copy stack: each coupon's amount is the drop from its own shift after the
	 * earlier ones. Example: 1000, then 800 after 60 minutes gives 200; another 60 minutes to 650
	 * gives 150.
	 */
	public static void calculateTimeCoupon(CarData carData, ModelPaymentTransaction paymentTransaction) {
		if(paymentTransaction == null || paymentTransaction.getCoupon() == null || carData == null){
			return;
		}
		int initialAmount = getTotalAmountParkingWODiscounts(carData, carData.dateInUtcTimestamp, carData.dateOutUtcTimestamp);
		// The discount time is added to millisecond timestamps unchanged.
		long discountTime = paymentTransaction.getCoupon().getDiscountTime();
		carData.dateIn += discountTime;
		carData.dateInUtcTimestamp += discountTime;
		int newAmount = getTotalAmountParkingWODiscounts(carData, carData.dateInUtcTimestamp, carData.dateOutUtcTimestamp);
		paymentTransaction.setAmount(initialAmount - newAmount);
	}    

	/**
	 * Applies one partial coupon to running amounts [parking, services], returns the new pair and
	 * sets the transaction amount to what was actually used. Services-only and parking-only
	 * coupons are capped by their own side; ALL coupons take services first and then parking.
	 * Example: parking 500, services 200, ALL coupon 300: services drop to 0, parking to 400,
	 * amount 300. Other types leave everything as it was.
	 */
	public static int[] calculatePartialDiscount(ModelPaymentTransaction paymentTransaction, int parkingAmount, int servicesAmount) {
		int[] ret = new int[2];
		ret[0] = parkingAmount;
		ret[1] = servicesAmount;

		if (paymentTransaction != null && paymentTransaction.getCoupon() != null) {
			if (paymentTransaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) {
				if(ret[1] < paymentTransaction.getCoupon().getDiscountValue()) {
					paymentTransaction.setAmount(ret[1]);
					ret[1] = 0;
				} else {
					paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
					ret[1] =  ret[1] - paymentTransaction.getCoupon().getDiscountValue();
				}				
			}  else if (paymentTransaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING) {
				if (ret[0] < paymentTransaction.getCoupon().getDiscountValue()) {
					paymentTransaction.setAmount(ret[0]);
					ret[0] = 0;
				} else {
					paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
					ret[0] =  ret[0] - paymentTransaction.getCoupon().getDiscountValue();
				}				
			} else if (paymentTransaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) {
				// A coupon larger than both sides together takes everything that is left.
				if (ret[0] + ret[1] < paymentTransaction.getCoupon().getDiscountValue()) {
					paymentTransaction.setAmount(ret[0] + ret[1]);
					ret[0] = 0;
					ret[1] = 0;
				} else {
					// The services side is used up first, and the rest of the coupon comes off
					// parking.
					if (ret[1] < paymentTransaction.getCoupon().getDiscountValue()) {
						int amount = ret[1];
						paymentTransaction.setAmount(ret[1]);
						ret[1] = 0;
						if (ret[0] < paymentTransaction.getCoupon().getDiscountValue() - amount) {
							amount += ret[0];
							ret[0] = 0;
							paymentTransaction.setAmount(amount);
						} else {	
							paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
							ret[0] =  ret[0] - (paymentTransaction.getCoupon().getDiscountValue() - amount);
						}
					} else {
						paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
						ret[1] = ret[1] - paymentTransaction.getCoupon().getDiscountValue();
					}
				}				
			}
		}
		return ret;
	}

	/**
	 * Like the three-argument form, with two additions: a coupon bound to one service is capped by
	 * that service's remaining debt in additionalServiceUpdatedAmount, which is updated, and by
	 * the services total; useServiceFirst picks whether ALL coupons take services or parking
	 * first. Example: debt {7: 150}, coupon for service 7 worth 200, services 300: amount 150,
	 * debt 0, services 150.
	 */
	public static int[] calculatePartialDiscount(
			Map<Long, Integer> additionalServiceUpdatedAmount,
			ModelPaymentTransaction paymentTransaction,
			int parkingAmount, 
			int servicesAmount,
			boolean useServiceFirst) {

		int[] ret = new int[2];
		ret[0] = parkingAmount;
		ret[1] = servicesAmount;

		if (paymentTransaction != null && paymentTransaction.getCoupon() != null) {
			if (paymentTransaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) {
				final long couponAddServiceId = paymentTransaction.getCoupon().getAddServiceId();
				if(couponAddServiceId > 0 && paymentTransaction.getCoupon().getDiscountValue() > 0){
					Integer amountServiceDebt = additionalServiceUpdatedAmount.get(couponAddServiceId);
					if(amountServiceDebt != null){
						if(amountServiceDebt <= paymentTransaction.getCoupon().getDiscountValue()){
							paymentTransaction.setAmount(amountServiceDebt);
							additionalServiceUpdatedAmount.put(couponAddServiceId, 0);
						}else{
							paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
							additionalServiceUpdatedAmount.put(couponAddServiceId, amountServiceDebt - paymentTransaction.getAmount());
						}
						
						// The services total caps the amount as well.
						if(ret[1] < paymentTransaction.getAmount()) {
							paymentTransaction.setAmount(ret[1]);
							ret[1] = 0;
						} else {
							ret[1] =  ret[1] - paymentTransaction.getAmount();
						}
					}else{
						// A bound coupon for a service not in the map covers nothing.
						paymentTransaction.setAmount(0);
					}
				}else{
					if(ret[1] < paymentTransaction.getCoupon().getDiscountValue()) {
						paymentTransaction.setAmount(ret[1]);
						ret[1] = 0;
					} else {
						paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
						ret[1] =  ret[1] - paymentTransaction.getCoupon().getDiscountValue();
					}
				}			
			}  else if (paymentTransaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING) {
				if (ret[0] < paymentTransaction.getCoupon().getDiscountValue()) {
					paymentTransaction.setAmount(ret[0]);
					ret[0] = 0;
				} else {
					paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
					ret[0] =  ret[0] - paymentTransaction.getCoupon().getDiscountValue();
				}				
			} else if (paymentTransaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) {
				if (ret[0] + ret[1] < paymentTransaction.getCoupon().getDiscountValue()) {
					paymentTransaction.setAmount(ret[0] + ret[1]);
					ret[0] = 0;
					ret[1] = 0;
				} else {
					// useServiceFirst true takes services first, as in the three-argument form.
					if (useServiceFirst) {
						if (ret[1] < paymentTransaction.getCoupon().getDiscountValue()) {
							int amount = ret[1];
							paymentTransaction.setAmount(ret[1]);
							ret[1] = 0;
							if (ret[0] < paymentTransaction.getCoupon().getDiscountValue() - amount) {
								amount += ret[0];
								ret[0] = 0;
								paymentTransaction.setAmount(amount);
							} else {	
								paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
								ret[0] =  ret[0] - (paymentTransaction.getCoupon().getDiscountValue() - amount);
							}
						} else {
							paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
							ret[1] = ret[1] - paymentTransaction.getCoupon().getDiscountValue();
						}
					} else {
						// Parking first: the mirror of the branch above.
						if (ret[0] < paymentTransaction.getCoupon().getDiscountValue()) {
							int amount = ret[0];
							paymentTransaction.setAmount(ret[0]);
							ret[0] = 0;
							if (ret[1] < paymentTransaction.getCoupon().getDiscountValue() - amount) {
								amount += ret[1];
								ret[1] = 0;
								paymentTransaction.setAmount(amount);
							} else {	
								paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
								ret[1] =  ret[1] - (paymentTransaction.getCoupon().getDiscountValue() - amount);
							}
						} else {
							paymentTransaction.setAmount(paymentTransaction.getCoupon().getDiscountValue());
							ret[0] = ret[0] - paymentTransaction.getCoupon().getDiscountValue();
						}
					}
				}				
			}
		}
		return ret;
	}

    /**
     * Sets the amount each validation on the ticket covers, with taxes included: transactions are
     * grouped, each group is applied in turn to running parking and service amounts, and full
     * validations share what remains. When money payments exist, the charge and tax tables are
     * used to trim the validation at which money would exceed what is left. The transactions'
     * amounts are overwritten in place.
     */
    public static void calculateValidationsWithNewTaxes(CarData carData) {
        List<ModelPaymentTransaction> paymentList = carData.getPaymentList();
        int amountParkingWithVat = carData.getAllAmountParking();
        int amountAddServicesWithVat = carData.getAllAmountServices();
        List<ModelPaymentTransaction> allValidtions = new ArrayList();
        List<ModelPaymentTransaction> validationsWithWorkingTimeCoupons = new ArrayList();
        List<ModelPaymentTransaction> validationsWithChangeTariffCoupons = new ArrayList();
        List<ModelPaymentTransaction> validationsKindOfCoupons = new ArrayList();
        List<ModelPaymentTransaction> validationsMoney = new ArrayList();
        List<ModelPaymentTransaction> otherValidations = new ArrayList();
        int allValidationsCount = 0;
        int addServicesForAllCount = 0;
        int addServicesForParkingCount = 0;
        int validationMoneyAmount = 0;
        // Grouping takes the first match: time coupons, then price-list coupons (pricingId above
        // 0), then partial coupons, then full coupons and full definitions with a count per
        // covered part, then money payments (summed) and everything else.
        for (ModelPaymentTransaction validation : paymentList) {
            //если это купоны на время работы
            if (validation.getCoupon() != null && validation.getCoupon().getDiscountTime() > 0){
                validationsWithWorkingTimeCoupons.add(validation);
            }
            // если это купоны на смену тарифного плана
            else
            if (validation.getCoupon() != null && validation.getCoupon().getPricingId() > 0){
                validationsWithChangeTariffCoupons.add(validation);
            }
            // купоны с частичным списанием
            else if (validation.getCoupon() != null && validation.getCoupon().isPaidInFull() == 0 && validation.getCoupon().getDiscountTime() <= 0 && validation.getCoupon().getType() != ModelCoupon.COUPON_TYPE.CHANGE_PRICE_LIST) {
                validationsKindOfCoupons.add(validation);
            } else {
                // валидации, где указана процедура списания для всех типов платежей
                if (validation.getCoupon() != null && validation.getCoupon().isPaidInFull() == 1) {
                    allValidtions.add(validation);
                    if (validation.getCoupon().getDictPaymentAmountDiff() != null) {
                        // ONLY_PARKING full validations are counted in addServicesForParkingCount
                        // and ONLY_ADD_SERVICES ones in addServicesForAllCount; these counts are
                        // the divisors of the final split.
                        switch (validation.getCoupon().getDictPaymentAmountDiff()) {
                            case ALL:
                                allValidationsCount++;
                                break;
                            case ONLY_PARKING:
                                addServicesForParkingCount++;
                                break;
                            case ONLY_ADD_SERVICES:
                                addServicesForAllCount++;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // валидации, где все списывается полностью
                else
                if (validation.getCoupon() == null && validation.getPaymentDefinition() != null && validation.getPaymentDefinition().getPaidInFull() == 1) {
                    allValidtions.add(validation);
                    if (validation.getPaymentDefinition().getFullPaymentType() != null) {
                        switch (validation.getPaymentDefinition().getFullPaymentType()) {
                            case ALL:
                                allValidationsCount++;
                                break;
                            case ONLY_PARKING:
                                addServicesForParkingCount++;
                                break;
                            case ONLY_ADD_SERVICES:
                                addServicesForAllCount++;
                                break;
                            case PROMPT:
                                if (validation.getPaymentAmountDiff() != null) {
                                    switch (validation.getPaymentAmountDiff()) {
                                        case ALL:
                                            allValidationsCount++;
                                            break;
                                        case ONLY_PARKING:
                                            addServicesForParkingCount++;
                                            break;
                                        case ONLY_ADD_SERVICES:
                                            addServicesForAllCount++;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // остальные валидации
                else {
                    // валидации с автоматическим списанием суммы денег
                    if (validation.getPaymentDefinition() != null && validation.getPaymentDefinition().isMoneyPayment()) {
                        validationMoneyAmount += validation.getAmount();
                        validationsMoney.add(validation);
                    } else {
                        otherValidations.add(validation);
                    }
                }
            }
        }
        List<ModelPaymentTransaction> addServicesWebList = new ArrayList();
        // Full coupons bound to one service take that service's price, or 0 if it is inactive or
        // another coupon already took it; they leave allValidtions and their count is lowered, so
        // the final split divides only among unbound ones.
        if (addServicesForAllCount > 0) {
            List<Long> addServicesProcessed = new ArrayList();
            for (ModelPaymentTransaction allValidation : allValidtions) {
                if (allValidation.getCoupon() != null
                        && allValidation.getCoupon().getDictPaymentAmountDiff() != null
                        && allValidation.getCoupon().getDictPaymentAmountDiff() == FullPaymentType.ONLY_ADD_SERVICES
                        && allValidation.getCoupon().getAddServiceId() > 0) {
                    // берем первую услугу с указанным в купоне идентификатором
                    for (ModelAdditionalService addService : carData.getAdditionalServices()) {
                        if (addService.getServiceId() == allValidation.getCoupon().getAddServiceId()) {
                            if (addService.getStatus() == 0 || addServicesProcessed.contains(Long.valueOf(allValidation.getCoupon().getAddServiceId()))) {
                                allValidation.setAmount(0);
                            } else {
                                addServicesProcessed.add(Long.valueOf(allValidation.getCoupon().getAddServiceId()));
                                allValidation.setAmount(addService.getPrice());
                            }
                            addServicesForAllCount--;
                            addServicesWebList.add(allValidation);
                            break;
                        }
                    }
                }
                if (addServicesForAllCount <= 0) {
                    break;
                }
            }
            if(addServicesWebList.isEmpty() == false) {
                allValidtions.removeAll(addServicesWebList);
            }
        }

        // Those amounts come off the services total, each capped at what is left.
        for (ModelPaymentTransaction addServicesWebTransaction : addServicesWebList) {
            if(amountAddServicesWithVat < addServicesWebTransaction.amount) {
                addServicesWebTransaction.amount = amountAddServicesWithVat;
            }
            amountAddServicesWithVat -= addServicesWebTransaction.amount;
        }

        // 4. Корректировка для таймкупонов
        if (!validationsWithWorkingTimeCoupons.isEmpty()) {
            // Time coupons are priced on a copy with discount time set to 0; their shifts stack on
            // the copy, and each amount is capped by the parking left.
            final CarData carDataTmp = carData.copy();
            carDataTmp.setDiscountTime(0);
            for (ModelPaymentTransaction couponWithRule2 : validationsWithWorkingTimeCoupons) {
                calculateTimeCoupon(carDataTmp, couponWithRule2);
                if(amountParkingWithVat < couponWithRule2.amount) {
                    couponWithRule2.amount = amountParkingWithVat;
                }
                amountParkingWithVat -= couponWithRule2.amount;

            }
        }
        boolean paidParking;
        // paidParking decides the order: true makes ALL partial coupons and other validations take
        // services first; false, when there are services-only full validations and no parking-only
        // ones, takes parking first.
        if (addServicesForAllCount > 0 && addServicesForParkingCount == 0) {
            paidParking = false;
        } else {
            paidParking = true;
        }

        // 5. Корректировка в зависимости от типа частичного списания
        if (!validationsKindOfCoupons.isEmpty()){
            // The comparator order decides which coupon gets capped when amounts run out.
            Collections.sort(validationsKindOfCoupons,PARTIAL_COUPON_PAYMENT_COMPARATOR);
            // Price of each active service by id; bound partial coupons draw it down.
            Map<Long, Integer> servicePricesAll = new HashMap();
            for (ModelAdditionalService aService : carData.getAdditionalServices()) {
                if (aService.getStatus() != 0){
                    servicePricesAll.put( aService.getServiceId(), aService.getPrice());
                }
            }

            for (final ModelPaymentTransaction coupon: validationsKindOfCoupons) {
                // для доп. услуг сверяется только первая валидация из списка доп. услуг
                if(coupon.getCoupon().getDictPaymentAmountDiff() == FullPaymentType.ONLY_ADD_SERVICES && !addServicesWebList.isEmpty()) {
                    final ModelPaymentTransaction transaction = addServicesWebList.get(0);
                    if(coupon.getCoupon().getAddServiceId() == transaction.getCoupon().getAddServiceId()) {
                        coupon.setAmount(0);
                    }
                } else {
                    // The running amounts are replaced by what this coupon leaves, so the next
                    // coupon sees less.
                    int res[] = calculatePartialDiscount(servicePricesAll, coupon, amountParkingWithVat, amountAddServicesWithVat, paidParking);
                    amountParkingWithVat = res[0];
                    amountAddServicesWithVat = res[1];
                }
            }
        }

        // 6. Корректировка суммы для смены тарифа
        for (ModelPaymentTransaction couponWithRule2 : validationsWithChangeTariffCoupons) {
            calculateChangePriceCoupon(carData, couponWithRule2);
            if(amountParkingWithVat < couponWithRule2.amount) {
                couponWithRule2.amount = amountParkingWithVat;
            }
            amountParkingWithVat -= couponWithRule2.amount;
        }

        //7. Остальные валидации списываем из оставшихся сумм услуг и парковки
        for (final ModelPaymentTransaction validationCard : otherValidations) {
            // Example with paidParking: services 100, parking 300 and a validation of 250 leave
            // services 0 and parking 150; a validation of 500 is cut to 400 and both reach 0.
            if(paidParking){
                if(amountAddServicesWithVat >= validationCard.amount) {
                    amountAddServicesWithVat -= validationCard.amount;
                } else {
                    if(amountParkingWithVat >= (validationCard.amount - amountAddServicesWithVat)){
                        amountParkingWithVat -= (validationCard.amount - amountAddServicesWithVat);
                    } else {
                        validationCard.amount = amountParkingWithVat + amountAddServicesWithVat;
                        amountParkingWithVat = 0;
                    }
                    amountAddServicesWithVat = 0;
                }
            } else {
                // Parking first, the mirror of the branch above.
                if(amountParkingWithVat >= validationCard.amount) {
                    amountParkingWithVat -= validationCard.amount;
                } else {
                    if(amountAddServicesWithVat >= (validationCard.amount - amountParkingWithVat)){
                        amountAddServicesWithVat -= (validationCard.amount - amountParkingWithVat);
                    } else {
                        validationCard.amount = amountParkingWithVat + amountAddServicesWithVat;
                        amountAddServicesWithVat = 0;
                    }
                    amountParkingWithVat = 0;
                }
            }
        }

        //8. Общий пул для всех типов платежей распределим по найденным с вариантом "По списанию всех платежей"
        if (allValidationsCount > 0 || addServicesForParkingCount > 0 || addServicesForAllCount > 0) {
            int addServicesForOtherPayments;
            int amountForAllValidations;
            if (addServicesForParkingCount > 0){
                addServicesForOtherPayments = 0;
            } else {
                addServicesForOtherPayments = 0 + amountParkingWithVat;
            }
            if (addServicesForAllCount > 0){
                amountForAllValidations = addServicesForOtherPayments;
            } else {
                amountForAllValidations = addServicesForOtherPayments + amountAddServicesWithVat;
            }
            for (final ModelPaymentTransaction allValidation : allValidtions) {
                if (allValidation.getCoupon() != null) {
                    if (allValidation.getCoupon().getDictPaymentAmountDiff() != null) {
                        switch (allValidation.getCoupon().getDictPaymentAmountDiff()) {
                            case ALL:
                                allValidation.setAmount(Math.round((float) amountForAllValidations / (float) allValidationsCount));
                                break;
                            case ONLY_PARKING:
                                allValidation.setAmount(Math.round((float) amountParkingWithVat / (float) addServicesForParkingCount));
                                break;
                            case ONLY_ADD_SERVICES:
                                if (allValidation.getCoupon().getAddServiceId() > 0){
                                    allValidation.setAmount(0);
                                } else {
                                    allValidation.setAmount(Math.round((float) amountAddServicesWithVat / (float) addServicesForAllCount));
                                }
                                break;
                            default:
                                allValidation.setAmount(0);
                                break;
                        }
                    } else {
                        allValidation.setAmount(0);
                    }
                } else if (allValidation.getPaymentDefinition().getFullPaymentType() != null) {
                    switch (allValidation.getPaymentDefinition().getFullPaymentType()) {
                        case ALL:
                            allValidation.setAmount(Math.round((float) amountForAllValidations / (float) allValidationsCount));
                            break;
                        case ONLY_PARKING:
                            allValidation.setAmount(Math.round((float) amountParkingWithVat / (float) addServicesForParkingCount));
                            break;
                        case ONLY_ADD_SERVICES:
                            allValidation.setAmount(Math.round((float) amountAddServicesWithVat / (float) addServicesForAllCount));
                            break;
                        case PROMPT:
                            if (allValidation.getPaymentAmountDiff() == null) {
                                allValidation.setAmount(0);
                                break;
                            }
                            switch (allValidation.getPaymentAmountDiff()) {
                                case ALL:
                                    allValidation.setAmount(Math.round((float) amountForAllValidations / (float) allValidationsCount));
                                    break;
                                case ONLY_PARKING:
                                    allValidation.setAmount(Math.round((float) amountParkingWithVat / (float) addServicesForParkingCount));
                                    break;
                                case ONLY_ADD_SERVICES:
                                    allValidation.setAmount(Math.round((float) amountAddServicesWithVat / (float) addServicesForAllCount));
                                    break;
                                default:
                                    allValidation.setAmount(0);
                                    break;
                            }
                            break;
                        default:
                            allValidation.setAmount(0);
                            break;
                    }
                } else {
                    allValidation.setAmount(0);
                }
            }
        }

        // The charge table is built after all amounts are set; the money step below works on
        // copies of its charge and tax tables.
        carData.calculateChargeTable();

            if (validationMoneyAmount > 0) {
                // Working copies: charge rows have five columns and tax rows four.
                long[][] chargeForTaxCalcs = new long[carData.getChargeCalculations().length][5];
                long[][] taxCalcs = new long[carData.getTaxesCalculations().length][4];
                Utils.copyArray(carData.getChargeCalculations(), chargeForTaxCalcs);
                Utils.copyArray(carData.getTaxesCalculations(), taxCalcs);

                List<ModelPaymentTransaction> validationsClone1 = new ArrayList();
                validationsClone1.addAll(allValidtions);
                validationsClone1.addAll(addServicesWebList);
                validationsClone1.addAll(validationsKindOfCoupons);
                validationsClone1.addAll(validationsWithWorkingTimeCoupons);
                validationsClone1.addAll(validationsWithChangeTariffCoupons);
                validationsClone1.addAll(otherValidations);

                List<ModelPaymentTransaction> validationsClone1Calculate = new ArrayList();
                List<ModelPaymentTransaction> validationsClone1NoCalculate = new ArrayList();
                for (ModelPaymentTransaction validationClone : validationsClone1) {
                    // Payment types 12, 13, 14 and 16 go into a separate list, passed apart to
                    // recalculateNotMoneyPaymentsForTable and placed after the sorted others
                    // below.
                    if (validationClone.getPaymentDefinition() != null && (validationClone.getPaymentDefinition().getPaymentType() == 12 || validationClone.getPaymentDefinition().getPaymentType() == 13 || validationClone.getPaymentDefinition().getPaymentType() == 14 || validationClone.getPaymentDefinition().getPaymentType() == 16)) {
                        validationsClone1NoCalculate.add(validationClone);
                    } else {
                        if (validationClone.getCoupon() != null && validationClone.getCoupon().getType() == ModelCoupon.COUPON_TYPE.CHANGE_PRICE_LIST) {
                            // Price-list coupons are retyped as parking-only on the coupon itself,
                            // which stays set after this method.
                            validationClone.getCoupon().setDictPaymentAmountDiff(FullPaymentType.ONLY_PARKING);
                        }
                        validationsClone1Calculate.add(validationClone);
                    }
                }

                carData.recalculateNotMoneyPaymentsForTable(chargeForTaxCalcs, taxCalcs, validationsClone1Calculate, validationsClone1NoCalculate);

                //если денежных валидаций больше, чем остается после остальных валидаций, урезаем валидацию, на которой остаток стал меньше суммы денежных
                if (validationMoneyAmount > getAmountLeftGross(chargeForTaxCalcs)) {
                    Utils.copyArray(carData.getChargeCalculations(), chargeForTaxCalcs);
                    Utils.copyArray(carData.getTaxesCalculations(), taxCalcs);
                    int totalAmount = getAmountLeftGross(chargeForTaxCalcs);
                    ModelPaymentTransaction transaction3 = null;
                    Collections.sort(validationsClone1Calculate, ModelPaymentTransaction.VALIDATION_COMPARATOR);
                    final List<ModelPaymentTransaction> validations2 = new ArrayList();
                    validations2.addAll(validationsClone1Calculate);
                    validations2.addAll(validationsClone1NoCalculate);
                    for (final ModelPaymentTransaction transaction4 : validations2) {
                        if(validationMoneyAmount > totalAmount){
                            break;
                        }
                        recalculateChargesAfterTransaction(transaction4, chargeForTaxCalcs, taxCalcs);
                        totalAmount = getAmountLeftGross(chargeForTaxCalcs);
                        transaction3 = transaction4;
                    }
                    if(transaction3 == null){
                        for (final ModelPaymentTransaction transaction4 : validations2) {
                            transaction4.setAmount(0);
                        }
                    } else {
                        // The trimmed validation is removed and the others are applied again on
                        // fresh copies, then the money is applied to the rows, and transaction3
                        // gets the net still left.
                        int resndex = validations2.indexOf(transaction3);
                        //следующие валидации пометим нулями
                        if (resndex != -1) {
                            int secondRNameindex = resndex + 1;
                            if (secondRNameindex < validations2.size()) {
                                for (int index = secondRNameindex; index < validations2.size(); index++) {
                                    ModelPaymentTransaction validation = (ModelPaymentTransaction) validations2.get(index);
                                    validation.setAmount(0);
                                }
                            }
                            //далее убираем ту карту, которая не все суммы перекрыла
                            validations2.remove(resndex);
                        }
                        Utils.copyArray(carData.getChargeCalculations(), chargeForTaxCalcs);
                        Utils.copyArray(carData.getTaxesCalculations(), taxCalcs);
                        //пересчитаем все прошлые валидации
                        for (final ModelPaymentTransaction transaction4 : validations2) {
                            recalculateChargesAfterTransaction(transaction4, chargeForTaxCalcs, taxCalcs);
                        }

                        // For a bound services validation the money first covers rows of other
                        // services and parking (column 4 not its service id), then the row of its
                        // own service.
                        if (transaction3.getCoupon() != null && transaction3.getCoupon().getDictPaymentAmountDiff() == FullPaymentType.ONLY_ADD_SERVICES && transaction3.getCoupon().getAddServiceId() > 0) {
                            long couponAddServiceId = transaction3.getCoupon().getAddServiceId();
                            for (int index = 0; index < chargeForTaxCalcs.length; index++) {
                                if (validationMoneyAmount <= 0) {
                                    break;
                                }
                                if (chargeForTaxCalcs[index][4] != couponAddServiceId && chargeForTaxCalcs[index][3] > 0) {
                                    if (((long) validationMoneyAmount) >= chargeForTaxCalcs[index][3]) {
                                        validationMoneyAmount = (int) (((long) validationMoneyAmount) - chargeForTaxCalcs[index][3]);
                                        chargeForTaxCalcs[index][3] = 0;
                                        if (chargeForTaxCalcs[index][0] == 0) {
                                            CarData.recalculateTaxesForTable(index, chargeForTaxCalcs, taxCalcs, false);
                                        }
                                    } else {
                                        // Partial cover of a row with taxes: each tax row of this
                                        // row gives a rate of column 2 / 100000, the money's tax
                                        // share is round(money * rate / (1 + rates)), and column 3
                                        // loses the money's net share and the row's current taxes
                                        // before CarData.recalculateTaxesForTable updates the row.
                                        // Example: a column 2 of 23000 gives 0.23, and 123 of
                                        // money has a tax share of 23.
                                        if (chargeForTaxCalcs[index][0] == 0) {
                                            List<Double> coefs = new ArrayList();
                                            double amountDiv = 1;
                                            long taxesTotal = 0;
                                            for (int taxI = 0; taxI < taxCalcs.length; taxI++) {
                                                if (taxCalcs[taxI][0] == index) {
                                                    double taxRate = ((double) taxCalcs[taxI][2]) / 100000;
                                                    coefs.add(Double.valueOf(taxRate));
                                                    amountDiv += taxRate;
                                                    taxesTotal += taxCalcs[taxI][3];
                                                }
                                            }
                                            double sumInTax = 0;
                                            for (Double coef: coefs) {
                                                sumInTax += Math.round(((double) validationMoneyAmount) * coef / amountDiv);
                                            }
                                            chargeForTaxCalcs[index][3] = (chargeForTaxCalcs[index][3] - (((long) ((double) validationMoneyAmount)) - ((long) sumInTax))) - taxesTotal;
                                            CarData.recalculateTaxesForTable(index, chargeForTaxCalcs, taxCalcs, false);
                                        } else {
                                            chargeForTaxCalcs[index][3] = chargeForTaxCalcs[index][3] - ((long) validationMoneyAmount);
                                        }
                                        validationMoneyAmount = 0;
                                    }
                                }
                            }
                            // Money left after the other rows goes to the first row of the
                            // coupon's own service, and the loop stops there.
                            if (validationMoneyAmount > 0){
                                for (int index = 0; index < chargeForTaxCalcs.length; index++) {
                                    if (validationMoneyAmount <= 0) {
                                        break;
                                    }
                                    if (chargeForTaxCalcs[index][4] == couponAddServiceId && chargeForTaxCalcs[index][3] > 0) {
                                        if (((long) validationMoneyAmount) >= chargeForTaxCalcs[index][3]) {
                                            validationMoneyAmount = (int) (((long) validationMoneyAmount) - chargeForTaxCalcs[index][3]);
                                            chargeForTaxCalcs[index][3] = 0;
                                            if (chargeForTaxCalcs[index][0] == 0) {
                                                CarData.recalculateTaxesForTable(index, chargeForTaxCalcs, taxCalcs, false);
                                            }
                                        } else {
                                            if (chargeForTaxCalcs[index][0] == 0) {
                                                List<Double> coefs = new ArrayList();
                                                double amountDiv = 1;
                                                long taxesTotal = 0;
                                                for (int taxI = 0; taxI < taxCalcs.length; taxI++) {
                                                    if (taxCalcs[taxI][0] == index) {
                                                        double taxRate = ((double) taxCalcs[taxI][2]) / 100000;
                                                        coefs.add(Double.valueOf(taxRate));
                                                        amountDiv += taxRate;
                                                        taxesTotal += taxCalcs[taxI][3];
                                                    }
                                                }
                                                double sumInTax = 0;
                                                for (Double coef: coefs) {
                                                    sumInTax += Math.round(((double) validationMoneyAmount) * coef / amountDiv);
                                                }
                                                chargeForTaxCalcs[index][3] = (chargeForTaxCalcs[index][3] - (((long) ((double) validationMoneyAmount)) - ((long) sumInTax))) - taxesTotal;
                                                CarData.recalculateTaxesForTable(index, chargeForTaxCalcs, taxCalcs, false);
                                            } else {
                                                chargeForTaxCalcs[index][3] = chargeForTaxCalcs[index][3] - ((long) validationMoneyAmount);
                                            }
                                            validationMoneyAmount = 0;
                                        }
                                        break;
                                    }
                                }
                            }
                        } else if (transaction3.getCoupon() != null && transaction3.getCoupon().getDiscountTime() > 0
                                || transaction3.getCoupon() != null && transaction3.getCoupon().getPricingId() > 0
                                || transaction3.getCoupon() != null && transaction3.getCoupon().getDictPaymentAmountDiff() == FullPaymentType.ONLY_PARKING
                                || transaction3.getPaymentDefinition().getFullPaymentType() != null && (transaction3.getPaymentDefinition().getFullPaymentType() == FullPaymentType.ONLY_PARKING
                                || transaction3.getPaymentDefinition().getFullPaymentType() == FullPaymentType.PROMPT && transaction3.getPaymentAmountDiff() == FullPaymentType.ONLY_PARKING)) {
                            // сначала строки с признаком в колонке 1, затем остальные
                            for (int index = 0; index < chargeForTaxCalcs.length; index++) {
                                if (validationMoneyAmount <= 0) {
                                    break;
                                }
                                // Column 1 above 0 marks the rows that
                                // recalculateChargesAfterTransaction reduces for ONLY_ADD_SERVICES
                                // transactions; column 1 of 0 marks the ONLY_PARKING rows, covered
                                // in the second pass.
                                if (chargeForTaxCalcs[index][1] > 0 && chargeForTaxCalcs[index][3] > 0) {
                                    if (((long) validationMoneyAmount) >= chargeForTaxCalcs[index][3]) {
                                        validationMoneyAmount = (int) (((long) validationMoneyAmount) - chargeForTaxCalcs[index][3]);
                                        chargeForTaxCalcs[index][3] = 0;
                                        if (chargeForTaxCalcs[index][0] == 0) {
                                            CarData.recalculateTaxesForTable(index, chargeForTaxCalcs, taxCalcs, false);
                                        }
                                    } else {
                                        if (chargeForTaxCalcs[index][0] == 0) {
                                            List<Double> coefs = new ArrayList();
                                            double amountDiv = 1;
                                            long taxesTotal = 0;
                                            for (int taxI = 0; taxI < taxCalcs.length; taxI++) {
                                                if (taxCalcs[taxI][0] == index) {
                                                    double taxRate = ((double) taxCalcs[taxI][2]) / 100000;
                                                    coefs.add(Double.valueOf(taxRate));
                                                    amountDiv += taxRate;
                                                    taxesTotal += taxCalcs[taxI][3];
                                                }
                                            }
                                            double sumInTax = 0;
                                            for (Double coef: coefs) {
                                                sumInTax += Math.round(((double) validationMoneyAmount) * coef / amountDiv);
                                            }
                                            chargeForTaxCalcs[index][3] = (chargeForTaxCalcs[index][3] - (((long) ((double) validationMoneyAmount)) - ((long) sumInTax))) - taxesTotal;
                                            CarData.recalculateTaxesForTable(index, chargeForTaxCalcs, taxCalcs, false);
                                        } else {
                                            chargeForTaxCalcs[index][3] = chargeForTaxCalcs[index][3] - ((long) validationMoneyAmount);
                                        }
                                        validationMoneyAmount = 0;
                                    }
                                }
                            }
                            for (int index = 0; index < chargeForTaxCalcs.length; index++) {
                                if (validationMoneyAmount <= 0) {
                                    break;
                                }
                                if (chargeForTaxCalcs[index][1] == 0 && chargeForTaxCalcs[index][3] > 0) {
                                    if (((long) validationMoneyAmount) >= chargeForTaxCalcs[index][3]) {
                                        validationMoneyAmount = (int) (((long) validationMoneyAmount) - chargeForTaxCalcs[index][3]);
                                        chargeForTaxCalcs[index][3] = 0;
                                        if (chargeForTaxCalcs[index][0] == 0) {
                                            CarData.recalculateTaxesForTable(index, chargeForTaxCalcs, taxCalcs, false);
                                        }
                                    } else {
                                        if (chargeForTaxCalcs[index][0] == 0) {
                                            List<Double> coefs = new ArrayList();
                                            double amountDiv = 1;
                                            long taxesTotal = 0;
                                            for (int taxI = 0; taxI < taxCalcs.length; taxI++) {
                                                if (taxCalcs[taxI][0] == index) {
                                                    double taxRate = ((double) taxCalcs[taxI][2]) / 100000;
                                                    coefs.add(Double.valueOf(taxRate));
                                                    amountDiv += taxRate;
                                                    taxesTotal += taxCalcs[taxI][3];
                                                }
                                            }
                                            double sumInTax = 0;
                                            for (Double coef: coefs) {
                                                sumInTax += Math.round(((double) validationMoneyAmount) * coef / amountDiv);
                                            }
                                            chargeForTaxCalcs[index][3] = (chargeForTaxCalcs[index][3] - (((long) ((double) validationMoneyAmount)) - ((long) sumInTax))) - taxesTotal;
                                            CarData.recalculateTaxesForTable(index, chargeForTaxCalcs, taxCalcs, false);
                                        } else {
                                            chargeForTaxCalcs[index][3] = chargeForTaxCalcs[index][3] - ((long) validationMoneyAmount);
                                        }
                                        validationMoneyAmount = 0;
                                    }
                                }
                            }
                        } else {
                            // Any other validation: money covers rows in table order.
                            for (int index = 0; index < chargeForTaxCalcs.length; index++) {
                                if (validationMoneyAmount <= 0) {
                                    break;
                                }
                                if (chargeForTaxCalcs[index][3] > 0) {
                                    if (((long) validationMoneyAmount) >= chargeForTaxCalcs[index][3]) {
                                        validationMoneyAmount = (int) (((long) validationMoneyAmount) - chargeForTaxCalcs[index][3]);
                                        chargeForTaxCalcs[index][3] = 0;
                                        if (chargeForTaxCalcs[index][0] == 0) {
                                            CarData.recalculateTaxesForTable(index, chargeForTaxCalcs, taxCalcs, false);
                                        }
                                    } else {
                                        if (chargeForTaxCalcs[index][0] == 0) {
                                            List<Double> coefs = new ArrayList();
                                            double amountDiv = 1;
                                            long taxesTotal = 0;
                                            for (int taxI = 0; taxI < taxCalcs.length; taxI++) {
                                                if (taxCalcs[taxI][0] == index) {
                                                    double taxRate = ((double) taxCalcs[taxI][2]) / 100000;
                                                    coefs.add(Double.valueOf(taxRate));
                                                    amountDiv += taxRate;
                                                    taxesTotal += taxCalcs[taxI][3];
                                                }
                                            }
                                            double sumInTax = 0;
                                            for (Double coef: coefs) {
                                                sumInTax += Math.round(((double) validationMoneyAmount) * coef / amountDiv);
                                            }
                                            chargeForTaxCalcs[index][3] = (chargeForTaxCalcs[index][3] - (((long) ((double) validationMoneyAmount)) - ((long) sumInTax))) - taxesTotal;
                                            CarData.recalculateTaxesForTable(index, chargeForTaxCalcs, taxCalcs, false);
                                        } else {
                                            chargeForTaxCalcs[index][3] = chargeForTaxCalcs[index][3] - ((long) validationMoneyAmount);
                                        }
                                        validationMoneyAmount = 0;
                                    }
                                }
                            }
                        }

                        // The trimmed validation covers the net still left after the money.
                        int totalAmountNew = getAmountLeftNet(chargeForTaxCalcs, taxCalcs);
                        transaction3.setAmount(totalAmountNew);
                    }
                }
            }

        // Full validations whose definition is a money payment are fitted last: each gets the drop
        // in gross left it causes, capped by what the money payments leave.
        List<ModelPaymentTransaction> validations3 = new ArrayList();
        for (ModelPaymentTransaction validation: allValidtions) {
            if (validation.getPaymentDefinition() != null && validation.getPaymentDefinition().isMoneyPayment()) {
                validations3.add(validation);
            }
        }

        if (!validations3.isEmpty()) {
            long[][] chargeForTaxCalcs = new long[carData.getChargeCalculations().length][5];
            long[][] taxCalcs = new long[carData.getTaxesCalculations().length][4];
            carData.getChargesAfterValidations(chargeForTaxCalcs, taxCalcs);
            Collections.sort(validations3, ModelPaymentTransaction.VALIDATION_COMPARATOR);
            int paymentsAmount = 0;
            for (ModelPaymentTransaction moneyValidation : validationsMoney) {
                paymentsAmount += moneyValidation.amount;
            }
            // Example: 1000 left and money payments of 600 give restAmount 400, so a validation
            // that would cover 500 gets 400 and later ones 0.
            int restAmount = getAmountLeftGross(chargeForTaxCalcs) - paymentsAmount;
            int totalAmount = getAmountLeftGross(chargeForTaxCalcs);
            for (ModelPaymentTransaction validation : validations3) {
                if (restAmount <= 0) {
                    validation.setAmount(0);
                    continue;
                }
                recalculateChargesAfterTransaction(validation, chargeForTaxCalcs, taxCalcs);
                int totalAmountNew = getAmountLeftGross(chargeForTaxCalcs);
                validation.setAmount(totalAmount - totalAmountNew);
                if (restAmount < validation.getAmount()) {
                    validation.setAmount(restAmount);
                    restAmount = 0;
                } else {
                    restAmount -= validation.getAmount();
                }
                totalAmount = totalAmountNew;
            }
        }
    }

    // Pricing rows keep the amount left in column 3 and the additional service id in column 4;
    // tax rows point to their pricing row in column 0 and keep the tax amount in column 3.
    private static void recalculateChargesAfterTransaction(ModelPaymentTransaction trx, long[][] changePrice, long[][] taxes) {
        int i;
        int index;
        long taxAmount;

        // Payment types 12, 13, 14 and 16 spread their amount over every row from last to first,
        // each row taking at most its gross minus taxes; rows with column 0 of 1 have column 2
        // rebuilt from the net plus the recalculated taxes.
        if (trx.getPaymentDefinition() != null && (trx.getPaymentDefinition().getPaymentType() == 12
                || trx.getPaymentDefinition().getPaymentType() == 13
                || trx.getPaymentDefinition().getPaymentType() == 14
                || trx.getPaymentDefinition().getPaymentType() == 16)) {

            long rowAmountNet;
            long rowAmountGross;
            int amount = trx.getAmount();

            //adjust amounts and taxes
            for (index = (int) changePrice.length - 1; index >= 0; index--) {
                if (changePrice[index][3] == 0) {
                    continue;
                }

                rowAmountNet = changePrice[index][2];
                rowAmountGross = changePrice[index][3];
                taxAmount = 0;
                for (i = 0; i < taxes.length; i++) {
                    if (index == taxes[i][0]) {
                        taxAmount += taxes[i][3];
                    }
                }

                // For rows with column 0 of 1 the net in column 2 holds taxes, so they are taken
                // out before the row is reduced.
                if (changePrice[index][0] == 1) {
                    rowAmountNet = rowAmountNet - taxAmount;
                }

                rowAmountGross = rowAmountGross - taxAmount;


                if (amount <= rowAmountGross) {
                    rowAmountGross = rowAmountGross - amount;
                    amount = 0;
                } else {
                    amount = (int) (amount - rowAmountGross);
                    rowAmountGross = 0;
                }

                changePrice[index][3] = rowAmountGross;
                // The row's taxes are recalculated from the reduced amount with the flag set to
                // true.
                CarData.recalculateTaxesForTable(index, changePrice, taxes, true);

                if (changePrice[index][0] == 1) {
                    taxAmount = 0;

                    for (i = 0; i < taxes.length; i++) {
                        if (index == taxes[i][0]) {
                            taxAmount += taxes[i][3];
                        }
                    }
                    changePrice[index][2] = rowAmountNet + taxAmount;
                }
            }
        } else {
            // Price-list coupons are retyped as parking-only on the coupon itself before the type
            // checks below.
            if (trx.getCoupon() != null && trx.getCoupon().getType() == ModelCoupon.COUPON_TYPE.CHANGE_PRICE_LIST) {
                trx.getCoupon().setDictPaymentAmountDiff(ModelPayment.FullPaymentType.ONLY_PARKING);
            }

            // A bound coupon reduces only the last row in table order with its service id, by its
            // amount plus that row's taxes, floored at 0, and the method ends there.
            if (trx.getCoupon() != null && trx.getCoupon().getAddServiceId() > 0) {
                for (index = (int) changePrice.length - 1; index >= 0; index--) {
                    if (trx.getCoupon().getAddServiceId() != changePrice[index][4]) {
                        continue;
                    }
                    taxAmount = 0;
                    if (changePrice[index][0] == 0) {
                        for (i = 0; i < taxes.length; i++) {
                            if (index == taxes[i][0]) {
                                taxAmount += taxes[i][3];
                            }
                        }
                    }
                    changePrice[index][3] = changePrice[index][3] - (trx.getAmount() + taxAmount);
                    if (changePrice[index][3] < 0) {
                        changePrice[index][3] = 0;
                    }
                    CarData.recalculateTaxesForTable(index, changePrice, taxes, false);

                    break;
                }
                return;
            }


            // Services-only transactions draw on rows with column 1 set, parking-only on rows with
            // column 1 of 0, and ALL on every row, each from the last row back, until the amount
            // is used. Example: an ALL amount of 150 over rows holding 200 and 100 in table order,
            // no taxes: the 100 row goes to 0 leaving 50, then the 200 row drops to 150.
            if (trx.isTransactionOfType(trx, ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)) {
                int amount = trx.getAmount();
                for (index = (int) changePrice.length - 1; index >= 0; index--) {
                    if (changePrice[index][1] == 0) {
                        continue;
                    }
                    taxAmount = 0;
                    if (changePrice[index][0] == 0) {
                        for (i = 0; i < taxes.length; i++) {
                            if (index == taxes[i][0]) {
                                taxAmount += taxes[i][3];
                            }
                        }
                    }

                    // For rows with column 0 of 0, taxes are counted inside column 3, so only
                    // column 3 minus taxes is open to the amount.
                    if (amount > changePrice[index][3] - taxAmount) {
                        amount = (int) (amount - (changePrice[index][3] - taxAmount));
                        changePrice[index][3] = 0;
                    } else {
                        changePrice[index][3] = changePrice[index][3] - (amount + taxAmount);
                        amount = 0;
                    }
                    CarData.recalculateTaxesForTable(index, changePrice, taxes, false);
                    if (amount == 0) {
                        break;
                    }
                }
            } else if (trx.isTransactionOfType(trx, ModelPayment.FullPaymentType.ONLY_PARKING)) {
                int amount = trx.getAmount();
                for (index = (int) changePrice.length - 1; index >= 0; index--) {
                    if (changePrice[index][1] != 0) {
                        continue;
                    }
                    taxAmount = 0;
                    if (changePrice[index][0] == 0) {
                        for (i = 0; i < taxes.length; i++) {
                            if (index == taxes[i][0]) {
                                taxAmount += taxes[i][3];
                            }
                        }
                    }
                    if (amount > changePrice[index][3] - taxAmount) {
                        amount = (int) (amount - (changePrice[index][3] - taxAmount));
                        changePrice[index][3] = 0;
                    } else {
                        changePrice[index][3] = changePrice[index][3] - (amount + taxAmount);
                        amount = 0;
                    }
                    CarData.recalculateTaxesForTable(index, changePrice, taxes, false);
                    if (amount == 0) {
                        break;
                    }
                }
            } else if (trx.isTransactionOfType(trx, ModelPayment.FullPaymentType.ALL)) {
                int amount = trx.getAmount();
                for (index = (int) changePrice.length - 1; index >= 0; index--) {
                    taxAmount = 0;
                    if (changePrice[index][0] == 0) {
                        for (i = 0; i < taxes.length; i++) {
                            if (index == taxes[i][0]) {
                                taxAmount += taxes[i][3];
                            }
                        }
                    }
                    if (amount > changePrice[index][3] - taxAmount) {
                        amount = (int) (amount - (changePrice[index][3] - taxAmount));
                        changePrice[index][3] = 0;
                    } else {
                        changePrice[index][3] = changePrice[index][3] - (amount + taxAmount);
                        amount = 0;
                    }
                    CarData.recalculateTaxesForTable(index, changePrice, taxes, false);
                    if (amount == 0) {
                        break;
                    }
                }
            }
        }

    }

    /**
     * Sums column 3, the amount left, over all charge rows into an int.
     */
    public static int getAmountLeftGross(long[][] changePrice) {
        int amount = 0;

        for (int i = 0; i < changePrice.length; i++) {
            amount += changePrice[i][3];
        }
        return amount;
    }

    /**
     * Sums column 3 over all rows, minus the tax rows' amounts for rows with column 0 of 0; rows
     * with column 0 of 1 count as they are.
     */
    public static int getAmountLeftNet(long[][] changePrice, long[][] taxes) {
        int amount = 0;
        long taxAmount;

        for (int i = 0; i < changePrice.length; i++) {
            taxAmount = 0;
            if (changePrice[i][0] == 0) {
                for (int j = 0; j < taxes.length; j++) {
                    if (i == taxes[j][0]) {
                        taxAmount += taxes[j][3];
                    }
                }
            }
            amount += changePrice[i][3] - taxAmount;
        }
        return amount;
    }

    /**
     * Applies time, partial and price list coupons, then splits the remaining amounts over the full payments.
     */
    public static void calculateValidations(CarData carData, long additionalTime, long manualTariffPrice) {
        long dateFrom;
        long dateTo;

        if (additionalTime == 0) {
            dateFrom = carData.dateInUtcTimestamp;
        }
        if (manualTariffPrice == 0) {
            dateTo = carData.dateOutUtcTimestamp;
        }
        // Running totals for parking, services and both together, taken from the ticket's current
        // amounts.
        List<ModelPaymentTransaction> payments = carData.getPaymentList();

        int amountParking = carData.getAllAmountParking();
        int amountAddServices = carData.getAllAmountServices();
        int amountAll = amountParking + amountAddServices;

        int paymentCountAll = 0;
        int paymentCountParking = 0;
        int paymentCountAddServices = 0;

        boolean removeAddServicesFromFullPayments = false;

        List<ModelPaymentTransaction> timeCoupons = new ArrayList<>();
        List<ModelPaymentTransaction> partialCoupons = new ArrayList<>();
        List<ModelPaymentTransaction> fullPayments = new ArrayList<>();
        List<ModelPaymentTransaction> changePriceCoupons = new ArrayList<>();

        // Grouping takes the first match: time coupon, price-list coupon, partial coupon, then
        // full coupon or full definition with a count for the part it covers. Services-only full
        // payments also set removeAddServicesFromFullPayments.
        for (ModelPaymentTransaction trx : payments) {
            if (trx.getCoupon() != null && trx.getCoupon().getDiscountTime() > 0) {
                timeCoupons.add(trx);
                continue;
            }

            if (trx.getCoupon() != null && trx.getCoupon().getPricingId() > 0) {
                changePriceCoupons.add(trx);
                continue;
            }

            if (trx.getCoupon() != null && trx.getCoupon().isPaidInFull() == 0 && trx.getCoupon().getDiscountTime() <= 0 && trx.getCoupon().getType() != ModelCoupon.COUPON_TYPE.CHANGE_PRICE_LIST) {
                partialCoupons.add(trx);
                continue;
            }

            //transaction paid in full, either by a coupon or by a payment definition
            if (trx.getCoupon() != null && trx.getCoupon().isPaidInFull() == 1) {
                //coupon, for full payment
                fullPayments.add(trx);
                if (trx.getCoupon().getDictPaymentAmountDiff() == null) {
                    continue;
                }
                switch (trx.getCoupon().getDictPaymentAmountDiff()) {
                    case ALL:
                        paymentCountAll++;
                        break;
                    case ONLY_PARKING:
                        paymentCountParking++;
                        break;
                    case ONLY_ADD_SERVICES:
                        paymentCountAddServices++;
                        removeAddServicesFromFullPayments = true;
                        break;
                }
            } else if (trx.getCoupon() == null && trx.getPaymentDefinition() != null && trx.getPaymentDefinition().getPaidInFull() == 1) {
                //payment definition for full payment
                fullPayments.add(trx);
                if (trx.getPaymentDefinition().getFullPaymentType() == null) {
                    continue;
                }
                switch (trx.getPaymentDefinition().getFullPaymentType()) {
                    case PROMPT:
                        if (trx.getPaymentAmountDiff() == null) {
                            break;
                        }
                        switch (trx.getPaymentAmountDiff()) {
                            case ALL:
                                paymentCountAll++;
                                break;
                            case ONLY_PARKING:
                                paymentCountParking++;
                                break;
                            case ONLY_ADD_SERVICES:
                                paymentCountAddServices++;
                                removeAddServicesFromFullPayments = true;
                                break;
                        }//PROMPT
                        break;
                    case ALL:
                        paymentCountAll++;
                        break;
                    case ONLY_PARKING:
                        paymentCountParking++;
                        break;
                    case ONLY_ADD_SERVICES:
                        paymentCountAddServices++;
                        removeAddServicesFromFullPayments = true;
                        break;
                }
            }
        }

        CarData carDataTemp = carData.copy();
        // Time coupons stack on one copy, so each amount is the drop from its own shift after the
        // earlier ones.
        for (ModelPaymentTransaction trxTime : timeCoupons) {
            calculateTimeCoupon(carDataTemp, trxTime);
        }

        if (partialCoupons.size() > 0) {
            // Partial coupons set their own amounts through calculatePartialDiscount, applied to
            // running parking and service amounts in comparator order.
            Collections.sort(partialCoupons, PARTIAL_COUPON_PAYMENT_COMPARATOR);
            int tempAmountParking = amountParking;
            int tempAmountAddServices = amountAddServices;
            for (ModelPaymentTransaction trx : partialCoupons) {
                int[] amounts = calculatePartialDiscount(trx, tempAmountParking, tempAmountAddServices);
                tempAmountParking = amounts[0];
                tempAmountAddServices = amounts[1];
            }
        }

        // Price-list coupons are priced on the real ticket, with no cap.
        for (ModelPaymentTransaction trxTariff : changePriceCoupons) {
            calculateChangePriceCoupon(carData, trxTariff);

        }

        if (fullPayments.size() > 0) {
            // Counts of 0 become 1, so the integer divisions below never divide by zero.
            if (paymentCountAll == 0) {
                paymentCountAll = 1;
            }
            if (paymentCountParking == 0) {
                paymentCountParking = 1;
            }
            if (paymentCountAddServices == 0) {
                paymentCountAddServices = 1;
            }
            int amountTemp = 0;
            for (ModelPaymentTransaction trxTemp : payments) {
                // && binds before ||: a non-full definition without a coupon, or any partial
                // coupon. Their amounts, set above for coupons, come off the totals before full
                // payments share them; money payments are skipped when a services-only full
                // payment exists.
                if (trxTemp.getPaymentDefinition() != null && trxTemp.getPaymentDefinition().getPaidInFull() == 0 && trxTemp.getCoupon() == null || trxTemp.getCoupon() != null && trxTemp.getCoupon().isPaidInFull() == 0) {
                    if (removeAddServicesFromFullPayments && trxTemp.getPaymentDefinition() != null && trxTemp.getPaymentDefinition().isMoneyPayment()) {
                        continue;
                    }
                    amountTemp += trxTemp.getAmount();
                }
            }
            // amountAll only drops when it stays positive.
            if (amountAll > amountTemp) {
                amountAll -= amountTemp;

            }
            // Partial amounts cover services first. Example: parking 800, services 200 and amounts
            // of 300 give services 0, parking 700 and amountAll 700, so two ALL payments get 350
            // each.
            if (amountTemp > amountAddServices) {
                amountParking -= (amountTemp - amountAddServices);
                amountAddServices = 0;
            } else {
                amountAddServices = amountAddServices - amountTemp;
            }

            // Each full payment gets an equal integer share of the part it covers.
            for (ModelPaymentTransaction trxFull : fullPayments) {
                int amount = 0;
                if (trxFull.getCoupon() != null) {
                    if (trxFull.getCoupon().getDictPaymentAmountDiff() != null) {
                        switch (trxFull.getCoupon().getDictPaymentAmountDiff()) {
                            case ALL:
                                amount = (int) (amountAll / paymentCountAll);
                                break;
                            case ONLY_PARKING:
                                amount = (int) (amountParking / paymentCountParking);
                                break;
                            case ONLY_ADD_SERVICES:
                                // An unbound services coupon shares the services left; a bound one
                                // takes the price of the first active service with its id, or 0.
                                if (trxFull.getCoupon().getAddServiceId() <= 0) {
                                    amount = (int) (amountAddServices / paymentCountAddServices);
                                    break;
                                }
                                for (ModelAdditionalService service : carData.getAdditionalServices()) {
                                    if (service.getServiceId() == trxFull.getCoupon().getAddServiceId() && service.getStatus() != 0) {
                                        amount = service.getPrice();
                                        break;
                                    }
                                }
                                break;
                        }
                    }
                } else {
                    if (trxFull.getPaymentDefinition().getFullPaymentType() != null) {
                        switch (trxFull.getPaymentDefinition().getFullPaymentType()) {
                            case PROMPT:
                                if (trxFull.getPaymentAmountDiff() == null) {
                                    break;
                                }
                                switch (trxFull.getPaymentAmountDiff()) {
                                    case ALL:
                                        amount = (int) (amountAll / paymentCountAll);
                                        break;
                                    case ONLY_PARKING:
                                        amount = (int) (amountParking / paymentCountParking);
                                        break;
                                    case ONLY_ADD_SERVICES:
                                        amount = (int) (amountAddServices / paymentCountAddServices);
                                        break;
                                }
                                break;
                            case ALL:
                                amount = (int) (amountAll / paymentCountAll);
                                break;
                            case ONLY_PARKING:
                                amount = (int) (amountParking / paymentCountParking);
                                break;
                            case ONLY_ADD_SERVICES:
                                amount = (int) (amountAddServices / paymentCountAddServices);
                                break;
                        }
                    }
                }
                // A full payment with no type keeps amount 0.
                trxFull.setAmount(amount);
            }
        }
    }

}

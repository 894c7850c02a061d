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

/**
 * Utility class containing pricing calculation based on given CarData and it's ModelPrice
 *
 */
public class PricingCalculations
{

    public final static String TAG = PricingCalculations.class.getSimpleName();
    /**
     * Orders transactions with no coupon first, then coupons with no amount-diff type, then by
     * descending diff code. Equal codes fall back to the earlier dateUTC.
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
                return paymentTransactionA.getDateUTC().compareTo(paymentTransactionB.getDateUTC());
            }
            else
            {
                return paymentTransactionB.getCoupon().getDictPaymentAmountDiff().getCode() - paymentTransactionA.getCoupon().getDictPaymentAmountDiff().getCode();
            }
        }
    };

    public static int getTotalAmountWODiscounts(CarData carData, long dateIn, long dateOutUTC, boolean isGrossAmount)
    {
        // A zero out time means the stay is priced up to the current server time.
        if (dateOutUTC == 0)
        {
            dateOutUTC = DateUtils.getCurrentServerTimeMillis();
        }
        // The out time is written onto the copy, so the passed CarData keeps its own dateOut
        // fields.
        CarData carDataClone = carData.copy();
        carDataClone.dateOutUtcTimestamp = dateOutUTC;
        carDataClone.dateOut = DateUtils.toLocationTimeMillis(carDataClone.dateOutUtcTimestamp);
        if (isGrossAmount)
        {
            return getGrossAmountForParking(getTotalAmountParkingWODiscounts(carDataClone, dateIn, dateOutUTC), carDataClone, carDataClone.getPricing()) + (int) getAllAmountServices(carDataClone, dateIn, dateOutUTC);
        }
        else
        {
            return getTotalAmountParkingWODiscounts(carDataClone, dateIn, dateOutUTC) + (int) getAllAmountServices(carDataClone, dateIn, dateOutUTC);
        }
    }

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

    public static int getAmountLeftServices(CarData carData, long dateIn, long dateOutUTC)
    {
        int tmpAmountLeft = 0;
        for (ModelPaymentTransaction paymentTransaction : carData.getPaymentList())
        {
            // Unlike the parking calculation, which skips such a transaction, a missing payment
            // definition makes the whole services amount 0.
            if (paymentTransaction.getPaymentDefinition() == null)
            {
                Log.e(TAG, "Payment definition null");
                return 0;
            }
            // A PROMPT definition takes its covered part from the transaction's own amount diff.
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
        boolean isServicesPaid = false;

        for (ModelPaymentTransaction paymentTransaction : carData.getPaymentList())
        {
            if (paymentTransaction.getPaymentDefinition() == null)
            {
                Log.e(TAG, "Payment definition null");
                continue;
            }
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

                ModelCoupon coupon = paymentTransaction.getCoupon();
                if (coupon != null)
                {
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

        // When services already count as paid, every partial payment goes to parking. Service
        // validation discounts are not subtracted in this branch.
        if (isServicesPaid)
        {
            //if services are paid
            tmpAmountLeft = getTotalAmountParkingWODiscounts(carData, dateIn, dateOutUTC) - (int) getAllAmountTransactionNotFullPayment(carData);
        }
        else
        {
            // payments first cover services, only the surplus reduces parking
            int tmpAmountLeftParked = (int) getAllAmountServices(carData, dateIn, dateOutUTC) - getAllAmountTransactionNotFullPayment(carData) - getAllAmountOfValidationDiscount(ModelPayment.FullPaymentType.ONLY_ADD_SERVICES, carData);
            // A negative value means payments and service discounts exceeded the services total,
            // and only that surplus reduces parking. For example, services 300, payments 500 and
            // parking 1000 give 1000 - 200 = 800.
            if (tmpAmountLeftParked < 0)
            {
                tmpAmountLeft = getTotalAmountParkingWODiscounts(carData, dateIn, dateOutUTC) - Math.abs(tmpAmountLeftParked);
            }
            else
            {
                tmpAmountLeft = getTotalAmountParkingWODiscounts(carData, dateIn, dateOutUTC);
            }
        }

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
            // getPaymentDefinition() is dereferenced without a null check, so every transaction
            // must have a definition here. A cash-enabled transaction counts its amount even if it
            // carries a coupon.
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
        int sum = 0;
        if (fullPaymentType == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)
        {

            // Prices are reduced on a clone so that consuming coupons never changes the services
            // held by carData.
            ArrayList<ModelAdditionalService> servicesListClone = ModelAdditionalService.Companion.clone(carData.getAdditionalServices());
            //first handle all coupons bound to a service
            for (ModelPaymentTransaction paymentTransaction : carData.getPaymentList())
            {
                ModelCoupon coupon = paymentTransaction.getCoupon();
                if (coupon != null && coupon.getDictPaymentAmountDiff() == fullPaymentType && coupon.getAddServiceId() != 0)
                {
                    ModelAdditionalService recurringService = ModelAdditionalService.Companion.getById(servicesListClone,coupon.getAddServiceId());
                    if (recurringService != null && recurringService.getStatus() > 0 && recurringService.getPrice() > 0)
                    {
                        int tmpServicePrice = recurringService.getPrice();
                        // Recurring services are charged for staysForDays() + 1 days. For example,
                        // a per-day price of 100 over 2 days gives 300, and a partial coupon of
                        // 120 adds 120 to the sum.
                        if (recurringService.isRecuring() == 1)
                        {
                            recurringService.setPrice((carData.staysForDays() + 1) * tmpServicePrice);
                        }
                        if (coupon.isPaidInFull() == 1)
                        {
                            sum += recurringService.getPrice();
                            recurringService.setPrice(0);
                        }
                        else
                        {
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
                        // This puts the per-day price back on the clone, so for recurring services
                        // the reduction made above does not remain in the clone's price.
                        if (recurringService.isRecuring() == 1)
                        {
                            //set old value
                            recurringService.setPrice(tmpServicePrice);
                        }
                    }
                }
            }

            // The remaining clone total caps the unbound partial coupons below. They draw from it
            // in payment list order: with 150 left, coupons of 100 and 100 add 100 and then 50.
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
        // Whole days are truncated: 36 hours gives 1. An out time before the in time gives 0.
        if (dateOut <= 0)
        {
            dateOut = DateUtils.getCurrentServerTimeMillis();
        }
        long delta = (dateOut - dateIn) / 1000;
        if (delta < 0)
            return 0;
        else
            return (int) (delta / 86400);
    }

    public static int getAllAmountServices(CarData carData, long dateIn, long dateOut)
    {
        int sum = 0;
        for (ModelAdditionalService tmpService : carData.getAdditionalServices())
        {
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
        // Excess WCB charges are added only when the company limit is enabled and at least one
        // excess was counted.
        if (CompanyData.isExcessiveLimitEnabled() && carData.getWcbExceedCountAll() > 0)
        {
            carData.getWcbExceedCountAll();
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
        if (carData.getPricing() == null)
        {
            Log.e(TAG, "Can't find pricing for ticket: " + carData.ticketNo + " Pricing id:" + carData.getPricingId());
            return 0;
        }
        else if (carData.getPricing().getPricingType() == 2)
        {
            // Period pricing
            long minutes = staysForMinutesForPayments(carData, dateInUTC, dateOutUTC, false);
            // Minutes of -1 or below, meaning out before in, also leave the amount at 0.
            if (carData.getPricing().getIsFreeParkingEnabled() && minutes < carData.getPricing().getFreeParking())
            {
                // Free parking
            }
            else if (minutes < 0)
            {
            }
            else
            {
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
                // Both dates are the resolved out time, and only the first amount from the list is
                // used.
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
            int minutes = staysForMinutesForPayments(carData, dateInUTC, dateOutUTC, false);
            int minutesToday = minutes % (24 * 60);
            // Here free parking needs only a non-zero freeParking value; the enabled flag is not
            // checked.
            if (carData.getPricing().getFreeParking() != 0 && minutes < carData.getPricing().getFreeParking())
            {
                {
                    //free parking period
                    return 0;
                }
            }

            // With a day start time set, the whole amount comes from calculateStepPricingEndOfDay.
            // The one-time and overnight charges below are not added.
            if (!TextUtils.isEmpty(carData.getPricing().getDayStartsTime()))
            {
                return calculateStepPricingEndOfDay(dateInUTC, getDateOutForPeriodParking(carData, dateOutUTC), carData.getPricing(), carData,false);
            }

            // Each full 24-hour day is charged the last step's value, and the list must not be
            // empty. For example, 1500 minutes is 1 full day plus 60 minutes.
            if (minutes >= 24 * 60)
            {
                sum = sum + (minutes / (24 * 60) * carData.getPricing().getPriceSteps().get(carData.getPricing().getPriceSteps().size() - 1).getValue());
            }

            // Takes the last step in list order whose minTime is at most the minutes left over
            // from full days.
            for (int i = carData.getPricing().getPriceSteps().size() - 1; i >= 0; --i)
            {
                if (carData.getPricing().getPriceSteps().get(i).getMinTime() <= minutesToday)
                {
                    sum = sum + carData.getPricing().getPriceSteps().get(i).getValue();
                    break;
                }
            }
            sum+= carData.getPricing().getOneTimeCharge();
            sum = sum + getAllAmountOvernightCharges(carData, dateInUTC, dateOutUTC, false);
        }

        return sum;
    }

    /**
     * An explicit positive out time is returned unchanged. Otherwise the stop time, an active
     * grace period start or the current server time is used, in that order.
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
        // The seconds are truncated to whole minutes, so 119 s gives 1. An out time before the in
        // time gives 0.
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
        if (CompanyData.getAfterMarkAsPaidAction() == CompanyData.AFTER_MARK_AS_PAID_ACTION.NOTHING)
        {
            if (dateOutUTC <= 0)
            {
                dateOutUTC = DateUtils.getCurrentServerTimeMillis();
            }
            // The discount time moves the start later, so it shortens the billed stay. It applies
            // only when isGracePeriodIncluded is true, and every call in this class passes false.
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
            dateOutUTC = carData.getGracePeriodStart();
            if (isGracePeriodIncluded)
            {
                dateInUTC = dateInUTC + carData.getDiscountTime();
            }
            deltaFinal = (dateOutUTC - dateInUTC) / 1000;
        }

        // A negative delta under one minute truncates to 0, so it is returned as -1 to keep "out
        // before in" apart from a zero stay. For example, -30 s gives -1, -90 s gives -1 and -150
        // s gives -2. A positive delta under 60 s gives 0.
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

}

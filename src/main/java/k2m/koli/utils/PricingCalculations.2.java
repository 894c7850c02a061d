package k2m.koli.utils;
import android.util.Log;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.model.DateTime;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.ModelStepPricingNew;
import k2m.koli.model.PeriodPricing2;

public class PricingCalculations {

    /**
     * Returns the amount of each pricing period the stay touches, in order. Period minutes are
     * week minutes, with 0 meaning Sunday 00:00. The list stops at the first minute no period
     * matches, so it may be empty.
     */
    public static List<Integer> getAmountForPeriodParking(Date startParkingInLocationTimeZone, Date stopParkingInLocationTimeZone, List<PeriodPricing2> myDayPeriods) {
        List<Integer> list = new ArrayList<>();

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
        // Minutes since the start of a Sunday-based week, because DAY_OF_WEEK runs from 1 (Sunday)
        // to 7 (Saturday). Tuesday 10:30 gives 2 * 1440 + 630 = 3510.
        int generalMinutes = (startParking.get(Calendar.DAY_OF_WEEK) - 1) * 24 * 60 + startGeneralMinutes;
        // The end is not folded into one week, so a stay that crosses Saturday midnight still has
        // an end greater than its start.
        int endGeneralMinutes = (int) ((endParking.getTimeInMillis() - startParking.getTimeInMillis()) / (60 * 1000)) + generalMinutes;

        int repeat = 0;

        // The end is inclusive. A stay that ends exactly on a period boundary also charges the
        // period that starts there.
        while (generalMinutes <= endGeneralMinutes) {
            int nextMinute = generalMinutes + 1;
            // Periods are matched on the minute after the current position, folded into one week
            // of 10080 minutes. This keeps the period that ended exactly at generalMinutes from
            // matching again.
            int generalMinutesFrom0 = nextMinute % (24 * 60 * 7);

            PeriodPricing2 closestPeriod = getClosestPeriodMin(generalMinutesFrom0, myDayPeriods);
            if (closestPeriod == null)
                break;
            list.add(closestPeriod.getAmount());

            if (generalMinutesFrom0 == 0) {
                // The next minute fell exactly on a week boundary, so the week offset is taken
                // from nextMinute. Taking it from generalMinutes would put the jump one week too
                // early.
                int minutes = closestPeriod.getEndMinute() + 24 * 60 * 7 * (nextMinute / (24 * 60 * 7));
                generalMinutes = minutes;
            } else {
                int currentWeekDay = generalMinutes / (24 * 60) + 1;
                // A start later than the current minute can only come from the fallback in
                // getClosestPeriodMin. On a Sunday, such a Saturday period runs past the week end,
                // and subtracting one week moves its end onto this Sunday.
                if(closestPeriod.getStartMinute() > generalMinutes && closestPeriod.getDictUSWeekDay() == Calendar.SATURDAY && currentWeekDay == Calendar.SUNDAY) {
                    int minutes = closestPeriod.getEndMinute() - 24 * 60 * 7;
                    generalMinutes = minutes;
                } else {
                    // Jump to the end of the matched period in the current week, so each pass
                    // charges one period rather than one minute.
                    int minutes = closestPeriod.getEndMinute() + 24 * 60 * 7 * (generalMinutes / (24 * 60 * 7));
                    generalMinutes = minutes;
                }
            }

            // Hard cap of about 100 periods. Without it, a period whose end does not move
            // generalMinutes forward would loop forever.
            repeat++;
            if (repeat > 100)
                break;
        }

        return list;
    }

    /**
     * Among the periods containing the minute, picks the one that starts latest. If no period
     * starts at or before the minute, every period is a candidate, so the result may start later
     * than the minute. Returns null when no candidate ends at or after the minute.
     */
    private static PeriodPricing2 getClosestPeriodMin(int generalMinutes, List<PeriodPricing2> myDayPeriods) {

        List<PeriodPricing2> filteredList = new ArrayList<>();
        for (PeriodPricing2 period : myDayPeriods) {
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

        Collections.sort(filteredList2, new Comparator<PeriodPricing2>() {
            @Override
            public int compare(PeriodPricing2 period1, PeriodPricing2 period2) {
                return period1.getStartMinute() - period2.getStartMinute();
            }
        });

        if (filteredList2.size() == 0) {
            return null;
        }

        return filteredList2.get(filteredList2.size() - 1);
    }

    /**
     * Sums day-step prices from check-in to checkout, restarting the step sequence after the last
     * step. Returns 0 inside free parking or when the duration is negative.
     */
    public static int getAllAmountDailyStepParking(ModelPrice price, boolean freePaymentAndTimer, CarData carData, long checkinServerTime, long checkoutServerTime) {
        long minutesLongWithFreeParking = staysForMinutesForPayments(carData, checkinServerTime, checkoutServerTime, freePaymentAndTimer);

        // The free parking limit is strict: a stay of exactly getFreeParking() minutes is charged.
        if (price.getIsFreeParkingEnabled() && minutesLongWithFreeParking < price.getFreeParking()) {
            return 0;
        }

        if (minutesLongWithFreeParking < 0)
            return 0;

        //check in
        Calendar check_inLocation = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
        // Check-in moves forward by the discount time only when freePaymentAndTimer is set.
        check_inLocation.setTimeInMillis(checkinServerTime + (freePaymentAndTimer ? carData.getDiscountTime() : 0));

        DateTime start = new DateTime(check_inLocation.get(Calendar.YEAR), check_inLocation.get(Calendar.MONTH), check_inLocation.get(Calendar.DATE), check_inLocation.get(Calendar.HOUR_OF_DAY), check_inLocation.get(Calendar.MINUTE), check_inLocation.get(Calendar.SECOND), check_inLocation.get(Calendar.DAY_OF_WEEK));
        DateTime current = new DateTime(start);
        //check out
        Calendar checkoutLocation = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
        // Checkout precedence: explicit checkout time, then stop time, then grace start while the
        // grace period is running, otherwise the current server time.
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

        DateTime finish = new DateTime(checkoutLocation.get(Calendar.YEAR), checkoutLocation.get(Calendar.MONTH), checkoutLocation.get(Calendar.DATE), checkoutLocation.get(Calendar.HOUR_OF_DAY), checkoutLocation.get(Calendar.MINUTE), checkoutLocation.get(Calendar.SECOND), checkoutLocation.get(Calendar.DAY_OF_WEEK));

        check_inLocation.get(Calendar.DAY_OF_WEEK);

        int amount = 0;
        int index = 0;

        // do-while, so the first step is charged even when checkout does not come after check-in.
        do {

            ModelStepPricingNew itemStep = price.getPriceStepsForDayOfWeek(current.getDayOfWeek());

            // A weekday without steps ends the sum with what has been charged so far.
            if (itemStep == null) {
                return amount;
            }
            amount += itemStep.getPriceSteps().get(index).getValue();
            //the last step lasts until the end of the day
            int minutesToAdd = ((index + 1) == itemStep.getPriceSteps().size() ? 24 * 60 : itemStep.getPriceSteps().get(index + 1).getMinTime()) - itemStep.getPriceSteps().get(index).getMinTime();
            current.addMinutes(minutesToAdd);

            //increase by one, but when this is last element, set as 0 again
            index = (index + 1) % price.getNewPricingItems().get(0).getPriceSteps().size();

        } while (current.compare(current, finish) < 0);


        return amount;
    }

    /**
     * Charges the constant price once per stretch between overnight windows, plus the overnight
     * amount for each window reached.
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

        int startGeneralMinutes = (int) ((startParking.getTimeInMillis() - startDate.getTimeInMillis()) / (60 * 1000));
        int generalMinutes = startGeneralMinutes;
        int endGeneralMinutes = (int) ((endParking.getTimeInMillis() - startParking.getTimeInMillis()) / (60 * 1000)) + generalMinutes;

        boolean addAmount = true;

        // Overnight from/to are read as time of day in UTC, while parking times use the location
        // time zone.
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

        // A window crossing midnight gets its end moved into the next day: 22:00–06:00 becomes
        // 1320..1800.
        if (startOfOvernightChargesInt > endOfOvernightChargesInt)
            endOfOvernightChargesInt += 24 * 60;

        int repeat = 0;
        while (generalMinutes <= endGeneralMinutes) {
            if (addAmount)
                list.add(price.getConstantPrice());

            int generalMinutesFrom0 = generalMinutes % (24 * 60);

            // Inside the window: add the overnight amount and jump to the next day's window start.
            // addAmount makes the following pass charge the constant price again.
            if (generalMinutesFrom0 >= startOfOvernightChargesInt && generalMinutesFrom0 <= endOfOvernightChargesInt) {
                list.add(price.getOvernightChargesAmount());
                generalMinutes += startOfOvernightChargesInt + 24 * 60 - generalMinutesFrom0;
                addAmount = true;
            } else {
                // Outside the window: jump to the next window start without charging the constant
                // price there. For example, minute 600 with a window at 1320 advances 720.
                generalMinutes += generalMinutesFrom0 > startOfOvernightChargesInt ? (24 * 60 - generalMinutesFrom0 + startOfOvernightChargesInt) : (startOfOvernightChargesInt - generalMinutesFrom0);
                addAmount = false;
            }

            repeat++;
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
     * Returns at most one amount: that of the period containing the start minute. It is empty when
     * no period contains it.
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
        int generalMinutes = (startParking.get(Calendar.DAY_OF_WEEK) - 1) * 24 * 60 + startGeneralMinutes;
        long parkingMinutes = (endParking.getTimeInMillis() - startParking.getTimeInMillis()) / (60 * 1000);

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
     * Unlike getClosestPeriodMin, takes the first containing period in list order, not the one
     * that starts latest. A null or empty list gives null.
     */
    private static PeriodPricing2 getContainingPeriod(int generalMinutes, List<PeriodPricing2> myDayPeriods) {
        List<PeriodPricing2> filteredList = new ArrayList<>();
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
                // Fallback for minutes early in the week: a Saturday period whose end, folded into
                // the week, is below its start runs past Saturday midnight. It matches up to that
                // folded end.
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
     * Counts the overnight windows touched between check-in and the resolved checkout, then
     * multiplies by getOvernightChargesAmount. Returns 0 without pricing, with overnight charges
     * disabled, or when check-in is after checkout.
     */
    public static int getAllAmountOvernightCharges(CarData carData, long manualCheckinServerTime, long manualCheckoutServerTime, boolean freePaymentAndTimer) {
        if (carData.getPricing() == null || !carData.getPricing().isEnableOvernightCharges())
            return 0;
        Calendar calUTC = GregorianCalendar.getInstance();
        calUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar checkIn = GregorianCalendar.getInstance(DateUtils.getCurrentLocationTimeZone());
        long manualCheckinServerTimeAdjusted = manualCheckinServerTime + (freePaymentAndTimer ? carData.getDiscountTime() : 0);
        // A negative adjusted check-in is used by its absolute value.
        checkIn.setTimeInMillis(manualCheckinServerTimeAdjusted < 0 ? manualCheckinServerTimeAdjusted * -1 : manualCheckinServerTimeAdjusted);

        Calendar now = GregorianCalendar.getInstance();
        now.setTimeZone(DateUtils.getCurrentLocationTimeZone());
        now.setTimeInMillis(DateUtils.getCurrentServerTimeMillis());

        // Even with an explicit checkout, a stop time takes precedence over it. Grace start
        // applies only when the checkout is before the grace end.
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

        if (checkIn.after(now))
            return 0;

        Log.v("overnight", carData.getTicketNo() + ": Check date checkin: " + checkIn.getTime().toString());
        Log.v("overnight", carData.getTicketNo() + ": Check date now: " + now.getTime().toString());

        // fullDays is the base count. The branches below add one or two for the windows touched by
        // the times of day of check-in and checkout.
        int fullDays = staysForDays(manualCheckinServerTime + (freePaymentAndTimer ? carData.getDiscountTime() : 0), manualCheckoutServerTime);

        Log.v("overnight", carData.getTicketNo() + ": Check date full days: " + fullDays);

        calUTC.setTime(carData.getPricing().getOvernightChargesFrom());
        int minutesOvernightChargesStart = 60 * calUTC.get(Calendar.HOUR_OF_DAY) + calUTC.get(Calendar.MINUTE);

        Log.v("overnight", carData.getTicketNo() + ": Minutes overnightcharges start: " + minutesOvernightChargesStart);

        calUTC.setTime(carData.getPricing().getOvernightChargesTo());

        int minutesOvernightChargesEnd = 60 * calUTC.get(Calendar.HOUR_OF_DAY) + calUTC.get(Calendar.MINUTE);
        // An end of 00:00 means the end of the day: 22:00–00:00 becomes 1320..1440 and counts as
        // non-wrapping. Equal start and end keep 0.
        if (minutesOvernightChargesEnd == 0 && minutesOvernightChargesStart != minutesOvernightChargesEnd)
            minutesOvernightChargesEnd = 24 * 60;

        Log.v("overnight", carData.getTicketNo() + ": Minutes overnightcharges end: " + minutesOvernightChargesEnd);

        int minutesCheckIn = 60 * checkIn.get(Calendar.HOUR_OF_DAY) + checkIn.get(Calendar.MINUTE);

        Log.v("overnight", carData.getTicketNo() + ": Minutes checkIn: " + minutesCheckIn);

        int minutesNow = 60 * now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE);

        Log.v("overnight", carData.getTicketNo() + ": Minutes now: " + minutesNow);

        long totalOvernightCharges = fullDays > 0 ? fullDays : 0;

        if (minutesOvernightChargesStart < minutesOvernightChargesEnd) {

            if (fullDays == 0) {

                // A check-in time of day later than the checkout time of day means the stay
                // crossed midnight.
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
                    totalOvernightCharges++;
                } else if (minutesCheckIn <= minutesOvernightChargesEnd && minutesNow >= minutesOvernightChargesEnd) {
                    totalOvernightCharges++;
                } else if (minutesCheckIn >= minutesOvernightChargesStart && minutesNow <= minutesOvernightChargesEnd) {
                    totalOvernightCharges++;
                }
            } else {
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
                // Check-in in the morning part of a wrapping window and checkout in its evening
                // part touch two windows. With 22:00–06:00, in at 05:00 and out at 23:00, this
                // adds 2.
                totalOvernightCharges += 2;
            } else
            if (minutesCheckIn >= minutesOvernightChargesStart && minutesCheckIn <= 24 * 60 || minutesCheckIn >= 0 && minutesCheckIn <= minutesOvernightChargesEnd
                    ||
                    minutesNow >= minutesOvernightChargesStart && minutesNow <= 24 * 60 || minutesNow >= 0 && minutesNow <= minutesOvernightChargesEnd) {
                totalOvernightCharges++;
            }
        }

        // The multiplication is done in long, then cast to int.
        return (int) (totalOvernightCharges * carData.getPricing().getOvernightChargesAmount());
    }



}

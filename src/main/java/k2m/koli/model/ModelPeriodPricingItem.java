/*
 * Holds a price for one day of the week over a time-of-day span. PeriodTime is an
 * hours-and-minutes value that ignores the date: it turns timestamps into the current location's
 * time zone, compares times, tests membership in spans that may wrap past midnight, and picks the
 * nearer of two borders. PeriodPricingComparator orders items by day and then by start time.
 */
package k2m.koli.model;

import android.util.Log;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import k2m.koli.utils.DateUtils;

@Deprecated
public class ModelPeriodPricingItem {

    private int dayOfWeek;

    private PeriodTime pricingFrom;
    private PeriodTime pricingTo;

    private int price;

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public PeriodTime getPricingFrom() {
        return pricingFrom;
    }

    public void setPricingFrom(PeriodTime pricingFrom) {
        this.pricingFrom = pricingFrom;
    }

    public PeriodTime getPricingTo() {
        return pricingTo;
    }

    public void setPricingTo(PeriodTime pricingTo) {
        this.pricingTo = pricingTo;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String toString() {
        String str = "";
        str += "dayOfWeek = " + dayOfWeek + " ; ";
        str += "pricingFrom = " + pricingFrom + " ; ";
        str += "pricingTo = " + pricingTo + " ; ";
        str += "price = " + price + " ; ";
        return str;
    }


    public static class PeriodTime {
        int hours;
        int minutes;

        /**
         * Keeps only the hour of day and the minute as seen in the location's time zone; the date
         * part is dropped.
         */
        public PeriodTime(Date date) {
            Calendar calendar = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
            calendar.setTime(date);

            hours = calendar.get(Calendar.HOUR_OF_DAY);
            minutes = calendar.get(Calendar.MINUTE);
        }

        public PeriodTime(int hours, int minutes) {
            this.hours = hours;
            this.minutes = minutes;
        }

        public PeriodTime(long dateMillis) {
            Calendar calendar = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
            calendar.setTimeInMillis(dateMillis);

            hours = calendar.get(Calendar.HOUR_OF_DAY);
            minutes = calendar.get(Calendar.MINUTE);
        }

        public int getHours() {
            return hours;
        }

        public void setHours(int hours) {
            this.hours = hours;
        }

        public int getMinutes() {
            return minutes;
        }

        public void setMinutes(int minutes) {
            this.minutes = minutes;
        }

        public boolean after(PeriodTime when) {
            boolean res;
            if (hours > when.hours) {
                res = true;
            } else if (hours == when.hours) {
                res = minutes > when.minutes;
            } else {
                res = false;
            }

            return res;
        }

        public boolean before(PeriodTime when) {
            boolean res;
            if (hours < when.hours) {
                res = true;
            } else if (hours == when.hours) {
                res = minutes < when.minutes;
            } else {
                res = false;
            }

            return res;
        }

        public boolean equalsTo(PeriodTime when) {
            boolean res = false;
            if (hours == when.hours && minutes == when.minutes) {
                res = true;
            }

            return res;
        }

        /**
         * Returns the hour difference when the hours differ, else the minute difference. So 10:30
         * against 09:45 gives 1, and 10:30 against 10:45 gives -15.
         */
        public int compareTo(PeriodTime when) {
            if (hours != when.hours) {
                return hours - when.hours;
            } else {
                return minutes - when.minutes;
            }
        }

        /**
         * Borders count as inside. When lt is later than rt, a time passes only if it is later
         * than both borders, or equal to one border and later than the other: with 22:00 and
         * 06:00, 23:00 passes and 03:00 does not. Equal borders accept only that exact time.
         */
        public boolean between(PeriodTime lt, PeriodTime rt) {
            Log.v("PeriodTime", "this: " + this + ", lt: " + lt + ", rt: " + rt);

            if (lt.after(rt)) {
                if (this.after(lt) && this.after(rt))  {
                    return true;
                } else if (equalsTo(lt) && after(rt)) {
                    return true;
                } else if (after(lt) && equalsTo(rt)) {
                    return true;
                } else {
                    return false;
                }
            } else if (lt.equalsTo(rt)) {
                if (lt.equalsTo(this)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // Ordinary span: with 09:00 and 17:00, both borders pass and 08:59 does not.
                if (this.after(lt) && this.before(rt)) {
                    return true;
                } else if (equalsTo(lt) && before(rt)) {
                    return true;
                } else if (after(lt) && equalsTo(rt)) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        /**
         * When the span wraps past midnight, only one side of it is checked. That side is lt up to
         * 24:00 if isLtRightBorder is true, otherwise 00:00 up to rt. For example, with 22:00 and
         * 06:00 and false, 03:00 passes. Spans that do not wrap go straight to the two-argument
         * form.
         */
        public boolean between(PeriodTime lt, PeriodTime rt, boolean isLtRightBorder) {
            if (lt.after(rt)) {
                if (isLtRightBorder) {
                    // 24:00 works as an end border because the comparisons look only at the
                    // numbers, so every real time is before it.
                    return between(lt, new PeriodTime(24, 00));
                } else {
                    PeriodTime periodTime = new PeriodTime(0, 00);
                    Log.v("PeriodTime", "this = " + this + " ; lt = "  + lt + " ; rt = "  + rt);
                    return between(periodTime, rt);
                }
            } else {
                return between(lt, rt);
            }
        }

        /**
         * Distances use hours*100+minutes, not real minutes. For 10:00 against 09:30 and 10:45,
         * the gaps are 70 and 45, so rt is returned. A tie returns lt.
         */
        public PeriodTime closestTo(PeriodTime lt, PeriodTime rt) {
            int _this = hours * 100 + minutes;
            int _lt = lt.hours * 100 + lt.minutes;
            int _rt = rt.hours * 100 + rt.minutes;

            Log.v("PeriodTime", "this - lt " + Math.abs(_this -_lt) + " ; this - rt " + Math.abs(_this -_rt));

            if (Math.abs(_this -_lt) <= Math.abs(_this -_rt)) {
                return lt;
            } else {
                return rt;
            }
        }

        @Override
        public String toString() {
            // Pads hours and minutes under 10 with a leading zero, so 9 and 5 give 09:05.
            StringBuilder sb = new StringBuilder();
            sb.append(hours < 10 ? "0" + hours : hours).append(":")
                    .append(minutes < 10 ? "0" + minutes : minutes);

            return sb.toString();
        }
    }

    public static class PeriodPricingComparator implements Comparator<ModelPeriodPricingItem> {

        /**
         * When the days are equal, both items need a non-null pricingFrom.
         */
        @Override
        public int compare(ModelPeriodPricingItem lhs, ModelPeriodPricingItem rhs) {

            if (lhs.getDayOfWeek() != rhs.getDayOfWeek()) {
                return lhs.getDayOfWeek() - rhs.getDayOfWeek();
            } else {
                return lhs.getPricingFrom().compareTo(rhs.getPricingFrom());
            }
        }
    }

}

/*
 * Converts between three clocks: device time, server time (device time plus
 * Config.SERVER_TIME_DIFFERENCE) and location time (server time plus the company's time-zone
 * offset from CompanyData). Location times are kept as shifted millisecond values, and most
 * formatters here are pinned to UTC. Formatting such a value therefore prints the location wall
 * clock without a second shift by the device zone. The class also parses server date strings,
 * builds formatters and renders durations as day, hour and minute text.
 */
package k2m.koli.utils;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import k2m.koli.CompanyData;

public class DateUtils {

    public final static String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public final static String SERVER_HOTEL_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public final static String SERVER_TIME_FORMAT = "HH:mm";

    /********************************************************************************/
    /* Server Time Functions
    /********************************************************************************/
    public static long getCurrentServerTimeMillis() {
        return System.currentTimeMillis() + Config.SERVER_TIME_DIFFERENCE;
    }

    /**
     * Locale.US keeps the digits and format independent of the device locale.
     */
    public static String getCurrentServerTimeUTC() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date(getCurrentServerTimeMillis()));
    }

    /********************************************************************************/
    /*  Location Time Functions
    /********************************************************************************/

    public static long getCurrentLocationTimeMillis() {
        return getCurrentServerTimeMillis() + CompanyData.getOffsetTimeZone();
    }

    public static long toLocationTimeMillis(long timestamp) {
        // Non-positive timestamps map to 0
        if(timestamp > 0)
            return timestamp + CompanyData.getOffsetTimeZone();

        return 0;
    }

    public static long toServerTimeMillis(long timestamp) {
        // Non-positive timestamps map to 0
        if(timestamp > 0)
            return timestamp - CompanyData.getOffsetTimeZone();

        return 0;
    }

    /**
     * Builds a GMT id from the company offset in milliseconds. An offset of 5400000 ms is 90
     * minutes, giving hours 1, minutes 30 and the id GMT+0130; -19800000 ms gives -330 minutes and
     * GMT-0530.
     */
    public static TimeZone getCurrentLocationTimeZone() {
        int offset = (int)CompanyData.getOffsetTimeZone()/60000;
        int hours = Math.abs(offset) / 60;
        int minutes = Math.abs(offset) % 60;

        String timeZone = "GMT";
        timeZone += (offset < 0) ? "-" : "+";
        timeZone += hours < 10 ? "0" : "";
        timeZone += hours;
        timeZone += (minutes >= 10 ? "" : "0");
        timeZone += minutes;

        return TimeZone.getTimeZone(timeZone);
    }

    /**
     * The location millis already carry the offset, so the formatter stays on UTC and does not
     * shift them again.
     */
    public static String getCurrentLocationTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date(getCurrentLocationTimeMillis()));
    }


    public static String getCurrentLocationTime(String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date(getCurrentLocationTimeMillis()));
    }

    /**
     * Elapsed server time since previousTime, clamped to 0 when previousTime lies in the future.
     */
    public static long getServerTimePassedForMillis(long previousTime) {
        long delta = getCurrentServerTimeMillis() - previousTime;
        if(delta > 0) {
            return delta;
        }

        return 0;
    }

    /**
     * Uses the same clamp, but previousTime must be a location-time value, since it is subtracted
     * from location time.
     */
    public static long getLocationTimePassedForMillis(long previousTime) {
        long delta = getCurrentLocationTimeMillis() - previousTime;
        if(delta > 0) {
            return delta;
        }

        return 0;
    }


    public static String toDisplayTime(Context context, long timestamp) {
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Set timestamp as UTC so no conversion will be made in android

        return format.format(new Date(timestamp));
    }


    /**
     * DateFormat.parse(String) need not consume the whole text, so trailing characters after a
     * valid date still give true. A parse failure is printed and gives false.
     */
    public static boolean isFormatValid(String time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);

        try {
            Date d = dateFormat.parse(time);
            return true;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * With UTCTime the string is read as UTC; otherwise the device's default zone applies, so the
     * same string gives different millis on devices in different zones. A parse failure is printed
     * and returns 0.
     */
    public static long getNoZoneTimestamp(String serverTime, boolean UTCTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(SERVER_DATE_FORMAT);
        if (UTCTime) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            Date d = dateFormat.parse(serverTime);
            return d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return 0;
    }


    /**
     * fixedZone selects the company location zone from getCurrentLocationTimeZone; otherwise UTC
     * is used, matching the shifted location millis used elsewhere here.
     */
    public static SimpleDateFormat getSimpleDateFormat(String format, boolean fixedZone) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);

        // Generate fixed server timezone
        if(fixedZone) {
            simpleDateFormat.setTimeZone(getCurrentLocationTimeZone());
        } else {
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return simpleDateFormat;
    }


    public static SimpleDateFormat getSimpleDateFormat(String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return simpleDateFormat;
    }

    public static SimpleDateFormat getSimpleDateFormat() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return simpleDateFormat;
    }

    public static DateFormat getTimeFormat(Context context) {
        DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dateFormat;
    }

    public static DateFormat getDateFormat(Context context) {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dateFormat;
    }


    public static String getHotelFormattedDateUtc() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(SERVER_HOTEL_FORMAT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dateFormat.format(new Date(getCurrentServerTimeMillis()));
    }

    /**
     * The input is divided by 1000, so it is treated as milliseconds, and negative input gives an
     * empty string. Seconds are never printed; with displayMinutes, any leftover seconds round the
     * minute count up.
     */
    public static String timeToDisplay(long timeSeconds, boolean displayMinutes) {
        long totalSeconds = timeSeconds/1000;
        if(totalSeconds < 0)
            return "";

        int seconds = (int) totalSeconds % 60;
        long totalMinutes = totalSeconds / 60;
        int minutes = (int) totalMinutes % 60;
        long totalHours = totalMinutes / 60;
        int hours = (int) totalHours % 24;
        int days = (int) (totalHours / 24);

        if(displayMinutes && seconds > 0) {
            minutes ++;
        }

        // shownLevel limits the output to two units: days and hours, hours and minutes, or minutes
        // alone. For 90061000 the parts are 1 day, 1 hour, 1 minute and 1 second. Days set the
        // level to 1, hours print and raise it to 2, so minutes are dropped and the result is 01d
        // 01h. For 3900000 the result is " 01h 05m", with a leading space.
        int shownLevel = 0;
        String time = "";

        if(days > 0) {
            time += (days < 10 ? "0" : "") + days + "d";
            shownLevel = 1;
        }

        if((hours > 0 && shownLevel == 0) || shownLevel == 1) {
            time += " " + (hours < 10 ? "0" : "") + hours + "h";
            shownLevel ++;
        }

        if((minutes >= 0 && shownLevel == 0) || shownLevel == 1) {
            time += " " + (minutes < 10 ? "0" : "") + minutes + "m";
        }

        return time;
    }
}

package k2m.koli.printer;

import java.util.Locale;

/**
 * Durations as the shift report shows and prints them.
 */
public class Utils {

    /**
     * A duration in days, hours and minutes, e.g. 1 day 2 h 5 min gives "1d 02h 05m" and 75 min
     * gives "01h 15m". Seconds are dropped.
     */
    public static String formatDate(long millis) {
        long minutes = Math.max(millis, 0) / 60000;
        long days = minutes / (24 * 60);
        String hoursAndMinutes = String.format(Locale.US, "%02dh %02dm", minutes / 60 % 24, minutes % 60);
        return days > 0 ? days + "d " + hoursAndMinutes : hoursAndMinutes;
    }

    /**
     * A duration in hours and minutes, the hours not broken into days: 26 h 5 min gives
     * "26h 05m". Seconds are dropped.
     */
    public static String formatDateWithoutDays(long millis) {
        long minutes = Math.max(millis, 0) / 60000;
        return String.format(Locale.US, "%02dh %02dm", minutes / 60, minutes % 60);
    }
}

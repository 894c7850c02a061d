package k2m.koli.model;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A wall-clock date and time of the location (fields as Calendar gives them: month 0-11, day of
 * week Calendar.SUNDAY-SATURDAY). Adding minutes works on the fields alone, so a day always has
 * 24 hours, whatever the location's daylight saving time does.
 */
public class DateTime {

    private final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

    public DateTime(int year, int month, int date, int hourOfDay, int minute, int second, int dayOfWeek) {
        calendar.clear();
        calendar.set(year, month, date, hourOfDay, minute, second);
        // dayOfWeek is not kept: the date fields give the same day.
    }

    public DateTime(DateTime other) {
        calendar.setTimeInMillis(other.calendar.getTimeInMillis());
    }

    public void addMinutes(int minutes) {
        calendar.add(Calendar.MINUTE, minutes);
    }

    public int getDayOfWeek() {
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Negative when a is earlier than b, 0 when both are the same second, positive otherwise.
     */
    public static int compare(DateTime a, DateTime b) {
        return Long.compare(a.calendar.getTimeInMillis(), b.calendar.getTimeInMillis());
    }
}

/*
 * Turns a start Date, an end Date and a 1-based weekday into minute offsets within a week. Only
 * the UTC time of day of each Date is used; the date part is dropped.
 */
package k2m.koli.model

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class PeriodPricing2(startDate: Date, endDate: Date, var dictUSWeekDay: Int, var amount: Int) {
    var startMinute = 0
    var endMinute = 0
    override fun toString(): String {
        return "{" +
                "DayOfWeek:" + dictUSWeekDay +
                "; StartMinutes:" + startMinute +
                "; EndMinutes:" + endMinute +
                "; Amount:" + amount
    }

    init {
        val cal_sd_midnight = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal_sd_midnight.time = startDate
        cal_sd_midnight[Calendar.HOUR_OF_DAY] = 0
        cal_sd_midnight[Calendar.MINUTE] = 0
        cal_sd_midnight[Calendar.SECOND] = 0
        cal_sd_midnight[Calendar.MILLISECOND] = 0
        val cal_sd = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal_sd.time = startDate
        val cal_ed_midnight = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal_ed_midnight.time = endDate
        cal_ed_midnight[Calendar.HOUR_OF_DAY] = 0
        cal_ed_midnight[Calendar.MINUTE] = 0
        cal_ed_midnight[Calendar.SECOND] = 0
        cal_ed_midnight[Calendar.MILLISECOND] = 0
        val cal_ed = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal_ed.time = endDate
        // The offset is (weekday-1)*1440 plus whole minutes since UTC midnight, with seconds
        // truncated. For example, weekday 2 at 08:00 gives 1440+480=1920.
        startMinute = (dictUSWeekDay - 1) * (24 * 60) + ((cal_sd.timeInMillis - cal_sd_midnight.timeInMillis) / 60000).toInt()
        endMinute = (dictUSWeekDay - 1) * (24 * 60) + ((cal_ed.timeInMillis - cal_ed_midnight.timeInMillis) / 60000).toInt()
        // An end at or before the start means the period crosses midnight, so a day is added. For
        // example, an end of 06:00 on weekday 2 gives 1800, which rises to 3240. Equal start and
        // end times span a full day.
        if (startMinute >= endMinute) {
            endMinute += 24 * 60
        }
    }
}

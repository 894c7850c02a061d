/*
 * Keeps a start and end time in two linked forms, a Date and a "yyyy-MM-dd'T'HH:mm:ss" string, so
 * setting either form updates its partner through the setters. Also carries a deleted mark and an
 * event employee time id.
 */
package k2m.koli.model

import java.text.ParseException
import java.util.Date

import k2m.koli.utils.DateUtils

class DateStartEnd {

    var deleted: Boolean = false

    var specialEventEmployeeTimeId: Long = 0

    /**
     * Overload that takes an Int id and widens it to Long.
     */
    fun setSpecialEventEmployeeTimeId(specialEventEmployeeTimeId: Int) {
        this.specialEventEmployeeTimeId = specialEventEmployeeTimeId.toLong()
    }

    var startDate: Date? = null
        set(startDate) {
            // The text is formatted before the compare below so the compare can see the new value;
            // a null Date gives null text.
            val formatted = startDate?.let { DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(it) }
            field = startDate
            // only sync the string when it differs, so the two setters stop calling each other
            if (formatted != start) start = formatted
        }

    var endDate: Date? = null
        set(endDate) {
            val formatted = endDate?.let { DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(it) }
            field = endDate
            if (formatted != end) end = formatted
        }

    var start: String? = null
        set(start) {
            field = start
            // Parses after storing the text. startDate's setter then reformats it, finds the same
            // text and stops, so the pair settles in one round. A ParseException is only logged,
            // which leaves startDate at its previous value while start holds the unparsed text.
            try {
                startDate = start?.let { DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(it) }
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }

    var end: String? = null
        set(end) {
            field = end
            try {
                // Same round trip as start: a null clears endDate, and a bad string leaves endDate
                // unchanged.
                endDate = end?.let { DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(it) }
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
}

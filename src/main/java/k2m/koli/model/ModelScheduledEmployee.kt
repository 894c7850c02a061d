/*
 * Holds one employee's assignment to a special event, identified by employee id, role and
 * special-event employee id, plus a list of start/end time ranges. Ranges are appended through
 * addDateStartEnd and read through the property getter, and both write a verbose log line for each
 * range. copy builds a separate instance with new DateStartEnd objects, so changing the copy's
 * list or its entries' fields does not reach the original. findScheduledEmployee looks up an entry
 * in a list by the same three-part key.
 */
package k2m.koli.model

import android.util.Log

import java.util.ArrayList

class ModelScheduledEmployee {
    var employeeId: Long = 0
    var employeeRole: Int = 0
    var specialEventEmployeeId: Long = 0
    var deleted: Boolean = false
    var dateStartEnds: ArrayList<DateStartEnd> = ArrayList()
        get() {
            // Every read of the list logs each range, including the reads inside addDateStartEnd
            // and copy, so n ranges give n log lines per access.
            for (dateStartEnd in field) {
                Log.v("SpecialEmployee", "get scheduled dateStart:" + dateStartEnd.startDate
                        + " dateEnd:" + dateStartEnd.endDate)
            }
            return field
        }
        /**
         * The list can be replaced only inside the class, as copy does; outside callers change it
         * through addDateStartEnd or by mutating the returned list.
         */
        private set

    fun addDateStartEnd(dateStartEnd: DateStartEnd) {
        Log.v("SpecialEmployee", "add scheduled dateStart:" + dateStartEnd.startDate
                + " dateEnd:" + dateStartEnd.endDate)
        dateStartEnds.add(dateStartEnd)
    }

    fun copy(): ModelScheduledEmployee {
        val modelScheduledEmployee = ModelScheduledEmployee()
        modelScheduledEmployee.specialEventEmployeeId = specialEventEmployeeId
        modelScheduledEmployee.employeeId = employeeId
        modelScheduledEmployee.employeeRole = employeeRole
        modelScheduledEmployee.deleted = deleted
        modelScheduledEmployee.dateStartEnds = ArrayList()
        for (item in dateStartEnds) {
            val modelDateStartEnd = DateStartEnd()
            modelDateStartEnd.specialEventEmployeeTimeId = item.specialEventEmployeeTimeId
            modelDateStartEnd.start = item.start
            modelDateStartEnd.end = item.end
            modelDateStartEnd.startDate = item.startDate
            modelDateStartEnd.endDate = item.endDate
            modelDateStartEnd.deleted = item.deleted
            modelScheduledEmployee.dateStartEnds.add(modelDateStartEnd)
        }
        return modelScheduledEmployee
    }

    companion object {

        /**
         * Returns the first match, or null for an empty list or no match; deleted and the ranges
         * are not compared, so a deleted entry with the same key still matches.
         */
        fun findScheduledEmployee(list: ArrayList<ModelScheduledEmployee>, find: ModelScheduledEmployee): ModelScheduledEmployee? {
            for (item in list) {
                if (item.employeeId == find.employeeId
                        && item.employeeRole == find.employeeRole
                        && item.specialEventEmployeeId == find.specialEventEmployeeId) {
                    return item
                }
            }
            return null
        }
    }
}

/*
 * Renders one arrival-report group: a header showing a return date and car count, and an
 * expandable list of car rows that is rebuilt on every bind. prepareArrivalReportItemView clears
 * earlier rows through onUnbindViewHolder and picks header and row colours from the theme. It also
 * compares the group's date and each car's return time with the current location time to decide
 * which rows are highlighted. It then inflates one column header plus one row per car, sorted by
 * return time. Dates and times are handled as yyyy-MM-dd and HH:mm:ss strings, compared as text
 * and reformatted through the device's localized patterns, and row clicks go to the listener with
 * that row's car.
 */
package k2m.koli.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Observer
import java.util.TimeZone

import k2m.koli.CarData
import k2m.koli.CompanyData
import k2m.koli.R

class ArrivalReportViewHolder(itemView: View, private val listener: OnItemClickListener<CarData>) : RecyclerView.ViewHolder(itemView) {
    private val context: Context
    private var cars: ArrayList<CarData> = ArrayList()
    var itemHeader: LinearLayout
    private val itemReturnDate: TextView
    private val itemCount: TextView
    private val itemCars: LinearLayout
    val divider: View
    private lateinit var item: ArrivalReportAdapter.ArrivalReportItem

    var observer: Observer? = null

    init {
        context = itemView.context
        itemHeader = itemView.findViewById(R.id.item_header)
        itemReturnDate = itemView.findViewById(R.id.item_return_date)
        itemCount = itemView.findViewById(R.id.item_count)
        itemCars = itemView.findViewById(R.id.item_cars)
        divider = itemView.findViewById(R.id.divider)
    }

    /**
     * Call this for each bind; cars refers to item.cars itself, so the sort below reorders the
     * adapter item's own list.
     */
    fun prepareArrivalReportItemView(arrivalReportItem: ArrivalReportAdapter.ArrivalReportItem) {
        item = arrivalReportItem
        cars = item.cars
        // Recycled holders still hold rows from their previous item, and without this clear the
        // new rows would be added after them.
        onUnbindViewHolder()
        val whiteColor = ContextCompat.getColor(context, R.color.white)
        val highlightTextColor = ContextCompat.getColor(context, R.color.light_button_large)

        if (Config.getTheme() == R.style.Theme_Dark) {
            itemReturnDate.setTextColor(whiteColor)
            itemCount.setTextColor(whiteColor)
        }

        // Rows are built even when the group is collapsed; only their visibility follows
        // item.isSelected.
        itemCars.visibility = if (item.isSelected) View.VISIBLE else View.GONE
        itemCount.text = cars.size.toString()
        // Text comparison works because both values are zero-padded yyyy-MM-dd, so a negative
        // result means the group's date is before today. For UNKNOWN_DATE the result is positive
        // because 'U' sorts after every digit, so no car row in that group is highlighted.
        val diff = item.date.compareTo(currentDate)
        val highlightFlag: Boolean
        if (item.date == "UNKNOWN_DATE") {
            itemReturnDate.text = context.getString(R.string.na)
            highlightFlag = false
        } else {
            itemReturnDate.text = getFormattedDate(item.date)
            // Only strictly past dates highlight the header; today's group keeps the normal
            // background even if some of its cars are highlighted.
            highlightFlag = diff < 0
        }
        if(highlightFlag){
            itemHeader.setBackgroundResource(R.drawable.background_report_item_highlighted)
            if (Config.getTheme() == R.style.Theme_Dark) {
                itemReturnDate.setTextColor(highlightTextColor)
                itemCount.setTextColor(highlightTextColor)
            }
        } else {
            if (Config.getTheme() == R.style.Theme_Dark) {
                itemHeader.setBackgroundResource(R.drawable.background_report_item_dark)
            } else {
                itemHeader.setBackgroundResource(R.drawable.background_report_item_light)
            }
        }

        // Zero-padded HH:mm:ss strings sort chronologically, for example 09:05:00 before 13:40:00.
        cars.sortWith(Comparator { a, b -> a.returnTime.compareTo(b.returnTime) })

        // Read once so every row in this bind uses the same cut-off.
        val highlightTime = highlightTime

        // The column header is added first, so car rows start at child index 1.
        val headerView = LayoutInflater.from(context).inflate(R.layout.view_arrival_report_car_header, itemCars as ViewGroup, false)
        itemCars.addView(headerView)

        for (i in 0 until cars.size) {
            val car = cars[i]
            val childView = LayoutInflater.from(context).inflate(R.layout.view_arrival_report_car_item, itemCars as ViewGroup, false) as LinearLayout
            val carReturnTime = childView.findViewById<TextView>(R.id.car_return_time)
            val carTicket = childView.findViewById<TextView>(R.id.car_ticket)
            val carGate = childView.findViewById<TextView>(R.id.car_gate)
            val carDriver = childView.findViewById<TextView>(R.id.car_driver)



            if (Config.getTheme() == R.style.Theme_Dark) {
                carReturnTime.setTextColor(whiteColor)
                carTicket.setTextColor(whiteColor)
                carGate.setTextColor(whiteColor)
                carDriver.setTextColor(whiteColor)
            }

            if (car.returnTime == "UNKNOWN_DATE") {
                carReturnTime.text = context.getString(R.string.na)
                childView.setBackgroundResource(0)
            } else {
                // With diff 0 and a cut-off of 15:20:00, a car due at 15:05:00 is highlighted and
                // one due at 15:30:00 is not; with a negative diff every car with a known time is
                // highlighted.
                val returnTime = car.returnTime
                carReturnTime.text = getFormattedTime(returnTime)
                // Overdue cars: past date, or today and returning before the highlight time
                if (diff < 0 || diff == 0 && car.returnTime.compareTo(highlightTime) < 0) {
                    childView.setBackgroundResource(R.color.light_yellow)
                    if (Config.getTheme() == R.style.Theme_Dark) {
                        carReturnTime.setTextColor(highlightTextColor)
                        carTicket.setTextColor(highlightTextColor)
                        carGate.setTextColor(highlightTextColor)
                        carDriver.setTextColor(highlightTextColor)
                    }
                } else {
                    childView.setBackgroundResource(0)
                }
            }
            carTicket.text = car.ticketToDisplay
            carGate.text = car.gate
            val employee = CompanyData.getEmployeeById(car.employeeId)
            // An unmatched employee id leaves the driver text as inflated.
            if (employee != null) {
                carDriver.text = employee.name
            }
            // Hides the separator under the last car only.
            childView.findViewById<View>(R.id.divider).visibility = if (i == cars.size - 1) View.GONE else View.VISIBLE

            // car is this iteration's value, so each row reports its own car.
            childView.setOnClickListener {
                listener.notifyItemClicked(car)
            }
            itemCars.addView(childView)
        }
    }

    /**
     * Removes the column header and all car rows; it is also called at the start of every bind.
     */
    fun onUnbindViewHolder() {
        itemCars.removeAllViews()
    }

    // Current location time plus one hour, as HH:mm:ss
    private val highlightTime: String
        get() {
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            calendar.timeInMillis = DateUtils.getCurrentLocationTimeMillis()
            // Only the time of day is kept. At 14:20:00 the cut-off is 15:20:00; when the hour
            // crosses midnight, "24:00:00" is returned so every car due today is highlighted.
            val today = DateUtils.getSimpleDateFormat("yyyy-MM-dd").format(calendar.time)
            calendar.add(Calendar.HOUR, 1)
            if (DateUtils.getSimpleDateFormat("yyyy-MM-dd").format(calendar.time) != today) {
                return "24:00:00"
            }
            return DateUtils.getSimpleDateFormat("HH:mm:ss").format(calendar.time)
        }

    /**
     * Converts yyyy-MM-dd into the device's localized date pattern; any parse or cast failure is
     * logged and yields an empty string, so the header shows blank text.
     */
    private fun getFormattedDate(date: String): String {
        return try {
            val parsedDate = DateUtils.getSimpleDateFormat("yyyy-MM-dd").parse(date)
            val dateFormat = DateUtils.getDateFormat(context)
            DateUtils.getSimpleDateFormat((dateFormat as SimpleDateFormat).toLocalizedPattern()).format(parsedDate)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

    }

    /**
     * Same approach for HH:mm:ss times; a failure leaves the return time cell empty.
     */
    private fun getFormattedTime(time: String): String {
        return try {
            val parsedTime = DateUtils.getSimpleDateFormat("HH:mm:ss").parse(time)
            val timeFormat = DateUtils.getTimeFormat(context)
            DateUtils.getSimpleDateFormat((timeFormat as SimpleDateFormat).toLocalizedPattern()).format(parsedTime)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

    }

    companion object {

        /**
         * Recomputed on every access from the location time, in the same yyyy-MM-dd form as
         * item.date so the two can be compared as text.
         */
        val currentDate: String
            get() = DateUtils.getSimpleDateFormat("yyyy-MM-dd").format(Date(DateUtils.getCurrentLocationTimeMillis()))
    }

}

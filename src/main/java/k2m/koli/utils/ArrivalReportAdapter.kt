package k2m.koli.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.util.Observable
import java.util.Observer

import k2m.koli.CarData
import k2m.koli.R

class ArrivalReportAdapter(
    private val cars: ArrayList<CarData>,
    selectedDate: String?,
    private val listener: OnItemClickListener<CarData>
) : RecyclerView.Adapter<ArrivalReportViewHolder>() {

    private val items = ArrayList<ArrivalReportItem>()
    private val observable = SimpleObservable()

    init {

        prepareArrivalReportItems(selectedDate)
    }

    fun getSelectedDate(): String? {

        for (item in items) {

            if (item.isSelected) {

                return item.date
            }
        }

        return null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArrivalReportViewHolder {
        return ArrivalReportViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.view_arrival_report_item, parent, false), listener
        )
    }

    override fun onBindViewHolder(holder: ArrivalReportViewHolder, position: Int) {

        val item = items[position]

        holder.prepareArrivalReportItemView(item)

        // Clicking a selected header leaves nothing selected; clicking any other header selects
        // only this one.
        holder.itemHeader.setOnClickListener {

            var isChecked = item.isSelected

            // Observers clear and redraw whichever bound row was selected before all flags are
            // reset.
            observable.notifyObservers()

            for (arrivalReportItem in items) {

                arrivalReportItem.isSelected = false
            }

            if (!isChecked) {

                item.isSelected = true

                notifyItemChanged(position)
            }
        }

        holder.divider.visibility = if (position == itemCount - 1) View.GONE else View.VISIBLE

        holder.observer = Observer { observable, arg ->

            if (item.isSelected) {

                item.isSelected = false

                notifyItemChanged(position)
            }
        }
        observable.addObserver(holder.observer)
    }

    override fun onViewRecycled(holder: ArrivalReportViewHolder) {
        super.onViewRecycled(holder)
        holder.onUnbindViewHolder()
        // Removed so a recycled holder no longer redraws the item it was last bound to.
        observable.deleteObserver(holder.observer)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun prepareArrivalReportItems(selectedDate: String?) {
        items.clear()

        for (c in cars) {

            val item = getItemByKey(c.returnDate)

            // A missing or empty return time is overwritten as UNKNOWN on the CarData in the
            // shared list.
            if (c.returnTime != null) {

                if (c.returnTime!!.isEmpty()) {
                    c.returnTime = UNKNOWN
                }
            } else {
                c.returnTime = UNKNOWN
            }

            item.cars.add(c)
        }

        // Plain string order, so UNKNOWN sorts by its literal text among the dates.
        items.sortWith { date1, date2 -> date1.date.compareTo(date2.date) }

        val currentDate = selectedDate ?: ArrivalReportViewHolder.currentDate

        for (item in items) {

            // Each date has one group, so at most one item starts selected, and none if no date
            // matches.
            item.isSelected = currentDate.compareTo(item.date) == 0
        }
    }

    /**
     * Null or empty dates share one UNKNOWN group; any other date gets one group per exact string.
     */
    private fun getItemByKey(date: String?): ArrivalReportItem {

        for (item in items) {

            if (date.isNullOrEmpty() && item.date == UNKNOWN) {

                return item
            }

            if (item.date == date) {

                return item
            }
        }

        val newItem = ArrivalReportItem(if (date.isNullOrEmpty()) UNKNOWN else date!!, ArrayList())

        items.add(newItem)

        return newItem
    }

    inner class ArrivalReportItem(var date: String, var cars: ArrayList<CarData>) {
        var isSelected = false
    }

    /**
     * Marks a change before every notification, so notifyObservers reaches the observers without a
     * setChanged call.
     */
    inner class SimpleObservable : Observable() {
        override fun hasChanged(): Boolean {
            return true
        }

        override fun notifyObservers(arg: Any?) {
            setChanged()
            super.notifyObservers(arg)
        }
    }

    companion object {
        const val UNKNOWN = "UNKNOWN_DATE"
    }
}

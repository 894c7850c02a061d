/*
 * Shows a list of cars as centered ticket labels and reports taps through an optional callback.
 * getView inflates a row once, stores a CarInventoryView holder in the row's tag and reuses that
 * holder when Android hands back a recycled row. Each bind points the holder at the current car,
 * so a click always reports the car now shown in that row. The mode picks the row background: mode
 * 0 clears it, mode 1 colors each row by whether its car is in notFoundObjects.
 */
package k2m.koli.utils

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import k2m.koli.CarData
import k2m.koli.CarInventoryActivity
import k2m.koli.R

class CarInventoryAdapter(context: Context, textViewResourceId: Int,
                          private val objects: List<CarData>, @CarInventoryActivity.CarInventoryMode private var mode: Int, private val notFoundObjects: List<CarData>,
                          private val callback: CarInventoryAdapterCallback?) : ArrayAdapter<CarData>(context, textViewResourceId, objects) {

    // View lookup cache
    private inner class CarInventoryView(view: View, internal var carData: CarData) : View.OnClickListener {

        internal var tvTicketNo: TextView?

        init {
            // The listener goes on the whole row, not only the text view, so a tap anywhere in the
            // row counts.
            view.setOnClickListener(this)
            tvTicketNo = view.findViewById<View>(android.R.id.text1) as TextView
        }

        /**
         * With no callback the tap is ignored.
         */
        override fun onClick(v: View) {
            if (callback != null)
                callback.onCarClick(carData)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Get the data item for this position
        val data = objects[position]

        // Check if an existing view is being reused, otherwise inflate the view
        var vi: View? = convertView
        // The holder is created with the first car bound to a fresh row. A recycled row keeps the
        // holder from its earlier car until carData is reassigned below.
        var viewHolder: CarInventoryView? = null

        if (convertView == null) {
            val viewResourceId = R.layout.simple_list_item

            val inflater = context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            vi = inflater.inflate(viewResourceId, parent, false)
            // Cache the viewHolder object inside the fresh view
            viewHolder = CarInventoryView(vi!!, data)
            vi.tag = viewHolder

        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            viewHolder = convertView.tag as CarInventoryView
        }

        // Reassigning here is needed because recycled rows still hold the car they showed before.
        // Without it, clicks would report the wrong car.
        viewHolder.carData = data

        val view = viewHolder.tvTicketNo

        if (view != null) {
            view.gravity = Gravity.CENTER
            view.text = data.ticketToDisplay

            when (mode) {
                0 -> vi!!.setBackgroundColor(Color.TRANSPARENT)
                // contains uses CarData equality, so a car is flagged only if an equal object is
                // in notFoundObjects.
                1 -> if (notFoundObjects.contains(data)) {
                    vi!!.setBackgroundColor(Color.parseColor("#ee0000"))
                } else {
                    vi!!.setBackgroundColor(Color.parseColor("#6db50f"))
                }
            }
        }
        return vi as View
    }

    interface CarInventoryAdapterCallback {
        fun onCarClick(carData: CarData)
    }
}

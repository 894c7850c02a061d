/*
 * Binds a list of CarData into rows of a search list and picks which action buttons each row shows
 * from the type mode and CompanyData flags. getView reuses an inflated row through a ViewHolder
 * kept in the view's tag, fills in the ticket, phone and formatted in/out dates, and sends each
 * button click to the matching SearchCallback method with that row's CarData. The adapter holds
 * the caller's list itself, so sort and any outside change to that list reorder or change the rows
 * directly. The companion object supplies comparators for ticket number, phone, date in and date
 * out, each in both directions.
 */
package k2m.koli.utils

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DateFormat
import java.util.Collections
import java.util.Comparator
import java.util.Date
import k2m.koli.CarData
import k2m.koli.CompanyData
import k2m.koli.R

/**
 * Only type values 1 and 2 set button visibility; any other value leaves each button as the layout
 * inflated it or as the last row bound to a reused view left it.
 */
class SearchAdapter(
    private val context: Context,
    private val carList: ArrayList<CarData>,
    private val callback: SearchCallback,
    private val type: Int
) : BaseAdapter() {

    /**
     * Both formats come from DateUtils once per adapter and are reused for every row, giving a
     * date line and a time line.
     */
    private val df: DateFormat
    private val tf: DateFormat

    init {
        df = DateUtils.getDateFormat(context)
        tf = DateUtils.getTimeFormat(context)
    }

    override fun getCount(): Int {
        return carList.size
    }

    override fun getItem(i: Int): CarData {
        return carList[i]
    }

    override fun getItemId(i: Int): Long {
        // The row id is the car's numeric id widened to Long.
        return carList[i].id.toLong()
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        var view = convertView
        val vi = LayoutInflater.from(context)
        val holder: ViewHolder
        val colorExpire1d = "#ee0000"
        val colorExpire10hr = "#fdbb04"

        // A fresh row does the findViewById lookups once and caches them in the tag; a recycled
        // row gets them back from the tag, so every setting below must be made in both states.
        if (view == null) {
            view = vi.inflate(R.layout.search_item, null)
            holder = ViewHolder()
            holder.ticketNo = view!!.findViewById<View>(R.id.tvTicketNo) as TextView
            holder.phoneNo = view.findViewById<View>(R.id.tvPhoneNo) as TextView
            holder.dateIn = view.findViewById<View>(R.id.tvDateIn) as TextView
            holder.dateOut = view.findViewById<View>(R.id.tvDateOut) as TextView
            holder.btRemove = view.findViewById<View>(R.id.btRemove) as Button
            holder.btDamages = view.findViewById<View>(R.id.btDamages) as Button
            holder.btTextCar = view.findViewById<View>(R.id.btTextCar) as Button
            holder.btRecheck = view.findViewById<View>(R.id.btRecheck) as Button
            holder.btPrintReceipt = view.findViewById<View>(R.id.btPrintReceipt) as Button
            holder.btReverseTransaction = view.findViewById<View>(R.id.btReverseTransaction) as Button
            holder.toolbar = view.findViewById<View>(R.id.toolbar) as LinearLayout
            holder.llInfo = view.findViewById<View>(R.id.llInfo) as LinearLayout
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        when (type) {
            1 -> {
                holder.btRemove!!.visibility = View.GONE
                holder.btDamages!!.visibility = View.VISIBLE
                holder.btTextCar!!.visibility = View.VISIBLE
                if (CompanyData.isShowMarkAsPaid()) {
                    holder.btReverseTransaction!!.visibility = View.VISIBLE
                } else {
                    holder.btReverseTransaction!!.visibility = View.GONE
                }
                holder.btRecheck!!.visibility = View.GONE

                // Park-to-pay is the only route by which the receipt button can stay visible in
                // mode 1.
                if (CompanyData.isParkToPay()) {
                    holder.btPrintReceipt!!.visibility = View.VISIBLE
                    // Only when the screen_type resource is "600" in portrait are the three
                    // buttons given weight 1.0, and they all receive the same LayoutParams object.
                    if (view!!.resources.getString(R.string.screen_type) == "600" && view.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        var params: LinearLayout.LayoutParams =
                            holder.btPrintReceipt!!.layoutParams as LinearLayout.LayoutParams
                        params.weight = 1.0f
                        holder.btPrintReceipt!!.layoutParams = params
                        holder.btDamages!!.layoutParams = params
                        holder.btTextCar!!.layoutParams = params
                    }
                    // The VISIBLE set above holds only if the car has at least one payment and
                    // shouldShowReceipt returns true; otherwise the button is hidden again.
                    if (CompanyData.isParkToPay() && getItem(position).paymentList.size > 0 && getItem(position).shouldShowReceipt()) {
                        holder.btPrintReceipt!!.visibility = View.VISIBLE
                    } else {
                        holder.btPrintReceipt!!.visibility = View.GONE
                    }
                } else {
                    holder.btPrintReceipt!!.visibility = View.GONE
                }

            }
            2 -> {

                // One day is 24 × 3,600,000 = 86,400,000 ms and eight hours is 8 × 3,600,000 =
                // 28,800,000 ms, both measured against server time rather than device time.
                val OneDay = 86400000
                val eightHours = 28800000
                var now = DateUtils.getCurrentServerTimeMillis()

                // Highlight cars that have been out for a day or more (red) or eight hours or more (amber)
                if (now - getItem(position).dateOutUtcTimestamp >= OneDay) {
                    holder.llInfo!!.setBackgroundColor(Color.parseColor(colorExpire1d))
                } else if (now - getItem(position).dateOutUtcTimestamp >= eightHours) {
                    holder.llInfo!!.setBackgroundColor(Color.parseColor(colorExpire10hr))
                } else {
                    holder.llInfo!!.setBackgroundColor(Color.TRANSPARENT)
                }

                holder.btRemove!!.visibility = View.VISIBLE
                holder.btDamages!!.visibility = View.GONE
                holder.btTextCar!!.visibility = View.GONE
                holder.btRecheck!!.visibility = View.VISIBLE
                holder.btPrintReceipt!!.visibility = View.GONE
                holder.btReverseTransaction!!.visibility = View.GONE
            }
        }

        // A non-empty vTicket takes priority; a null or empty one falls back to ticketNo.
        val v = getItem(position).vTicket

        if (v != null && v.isNotEmpty()) {
            holder.ticketNo!!.text = v
        } else {
            holder.ticketNo!!.text = getItem(position).ticketNo
        }

        val pfn = PhoneFormatterNew(
            2, getItem(position).cellPhoneNo
        )

        // A non-empty card code is shown in the phone slot in place of the obscured phone number.
        val id = getItem(position).tezCardAlphaCode

        if (id != null && id.length > 0) {
            holder.phoneNo!!.text = id
        } else {
            holder.phoneNo!!.text = pfn.obscuredPhone
        }

        // Open rows show the toolbar with zero margins, while closed rows hide it and pull the
        // bottom margin up by 50 pixels. Both branches write the margins because a recycled row
        // may carry the other state.
        if (getItem(position).isOpen) {
            var params: LinearLayout.LayoutParams =
                holder.toolbar!!.layoutParams as LinearLayout.LayoutParams
            params.setMargins(0, 0, 0, 0)
            holder.toolbar!!.layoutParams = params
            holder.toolbar!!.visibility = View.VISIBLE
        } else {
            var params = holder.toolbar!!.layoutParams as LinearLayout.LayoutParams
            params.setMargins(0, 0, 0, -50)
            holder.toolbar!!.layoutParams = params
            holder.toolbar!!.visibility = View.GONE
        }

        // The entry time is shown as the date, a newline, then the time.
        holder.dateIn!!.text = df.format(Date(getItem(position).dateIn)) + "\n" + tf.format(
            Date(
                getItem(
                    position
                ).dateIn
            )
        )

        // A dateOut of zero or less shows "-" instead of a time.
        if (getItem(position).dateOut > 0) {
            holder.dateOut!!.text = df.format(Date(getItem(position).dateOut)) + "\n" + tf.format(
                Date(
                    getItem(
                        position
                    ).dateOut
                )
            )
        } else {
            holder.dateOut!!.text = "-"
        }

        // Listeners are set again on each bind so that a reused button reports the row now shown;
        // getItem(position) reads carList when the click happens, not when the row was bound.
        holder.btDamages!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                callback.onDamages(getItem(position))
            }
        });


        holder.btTextCar!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                callback.onTextCar(getItem(position))
            }
        });

        holder.btRecheck!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                callback.onRecheck(getItem(position))
            }
        });


        holder.btPrintReceipt!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                callback.onReceipt(getItem(position))
            }
        });

        holder.btReverseTransaction!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                callback.onReverseCarPayment(getItem(position))
            }
        });

        holder.btRemove!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                callback.onRemoveCar(getItem(position))
            }
        });

        // This runs after the type switch and overrides its btTextCar setting in both modes:
        // texting shows only when the obscured phone is not "PAPER" and no card code is set.
        if (pfn.obscuredPhone != "PAPER" && TextUtils.isEmpty(
                getItem(
                    position
                ).tezCardAlphaCode
            )
        ) {
            holder.btTextCar!!.visibility = View.VISIBLE
        } else {
            holder.btTextCar!!.visibility = View.GONE
        }

        return view
    }

    /**
     * Sorts the shared carList in place; Collections.sort is stable, so cars that compare equal
     * keep their relative order.
     */
    fun sort(comparator: Comparator<CarData>) {
        Collections.sort(carList, comparator)
    }

    /**
     * Fields are filled once when a row is inflated and then read on every later bind of that row.
     */
    inner class ViewHolder {
        var ticketNo: TextView? = null
        var phoneNo: TextView? = null
        var dateIn: TextView? = null
        var dateOut: TextView? = null
        var btDamages: Button? = null
        var btTextCar: Button? = null
        var btRecheck: Button? = null
        var btPrintReceipt: Button? = null
        var btReverseTransaction: Button? = null
        var btRemove: Button? = null
        var toolbar: LinearLayout? = null
        var llInfo: LinearLayout? = null
    }

    /**
     * The receipt button calls onReceipt; the other buttons map one-to-one to the remaining
     * methods, each getting that row's CarData.
     */
    interface SearchCallback {
        fun onReceipt(carData: CarData)

        fun onRecheck(carData: CarData)

        fun onDamages(carData: CarData)

        fun onTextCar(carData: CarData)

        fun onPrintReceipt(carData: CarData)

        fun onReverseCarPayment(carData: CarData)

        fun onRemoveCar(carData: CarData)
    }

    companion object {
        private val TAG = SearchAdapter::class.java.simpleName

        /**
         * Ticket numbers are parsed as integers, so "9" sorts before "12", which plain string
         * order would not do. A non-numeric ticketNo makes parseInt throw NumberFormatException
         * during the sort.
         */
        var SORT_TICKET_NO_ASC: Comparator<CarData> = Comparator { o1, o2 -> Integer.parseInt(o1.ticketNo) - Integer.parseInt(o2.ticketNo) }
        var SORT_TICKET_NO_DES: Comparator<CarData> = Comparator { o1, o2 -> Integer.parseInt(o2.ticketNo) - Integer.parseInt(o1.ticketNo) }
        /**
         * Both phones are formatted afresh on every comparison and compared as obscured strings,
         * so the order matches the text shown in the rows.
         */
        var SORT_PHONE_ASC: Comparator<CarData> = Comparator { o1, o2 ->
            val pfn1 = PhoneFormatterNew(2, o1.cellPhoneNo)
            val pfn2 = PhoneFormatterNew(2, o2.cellPhoneNo)
            pfn1.obscuredPhone.compareTo(pfn2.obscuredPhone)
        }
        var SORT_PHONE_DES: Comparator<CarData> = Comparator { o1, o2 ->
            val pfn1 = PhoneFormatterNew(2, o1.cellPhoneNo)
            val pfn2 = PhoneFormatterNew(2, o2.cellPhoneNo)
            pfn2.obscuredPhone.compareTo(pfn1.obscuredPhone)
        }
        /**
         * Long timestamps are compared directly rather than subtracted, since the comparator must
         * return an Int.
         */
        var SORT_DATE_IN_ASC: Comparator<CarData> = Comparator { o1, o2 ->
            when {
                o2.dateInUtcTimestamp > o1.dateInUtcTimestamp -> -1
                o1.dateInUtcTimestamp > o2.dateInUtcTimestamp -> 1
                else -> 0
            }
        }
        var SORT_DATE_IN_DES: Comparator<CarData> = Comparator { o1, o2 ->
            when {
                o2.dateInUtcTimestamp > o1.dateInUtcTimestamp -> 1
                o1.dateInUtcTimestamp > o2.dateInUtcTimestamp -> -1
                else -> 0
            }
        }
        var SORT_DATE_OUT_ASC: Comparator<CarData> = Comparator { o1, o2 ->
            when {
                o2.dateOutUtcTimestamp > o1.dateOutUtcTimestamp -> -1
                o1.dateOutUtcTimestamp > o2.dateOutUtcTimestamp -> 1
                else -> 0
            }
        }
        var SORT_DATE_OUT_DES: Comparator<CarData> = Comparator { o1, o2 ->
            when {
                o2.dateOutUtcTimestamp > o1.dateOutUtcTimestamp -> 1
                o1.dateOutUtcTimestamp > o2.dateOutUtcTimestamp -> -1
                else -> 0
            }
        }

        /**
         * Read once when the companion loads; getDefaultAdapter returns null on a device without
         * Bluetooth.
         */
        internal var bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    }
}

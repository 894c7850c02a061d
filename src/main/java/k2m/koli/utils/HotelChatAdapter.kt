/*
 * Backs a list view of hotel chat messages with the caller's own mutable list, so changes made
 * here and by the caller share one list. getView inflates chat_item rows only once and reuses them
 * through a ViewHolder kept in the view tag. It then sizes the text by device type and orientation
 * and fills in the text and time. Hotel messages go on the left with the incoming bubble, and all
 * others on the right with the outgoing bubble. Adding messages does not notify observers, so the
 * list redraws only after notifyDataSetChanged is called.
 */
package k2m.koli.utils

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import java.text.DateFormat
import java.util.Calendar
import java.util.TimeZone
import k2m.koli.MainScreenActivity
import k2m.koli.R
import k2m.koli.model.ModelHotelChatMessage

/**
 * Adapter for the hotel chat window.
 */
class HotelChatAdapter
(  private val context: Context, private val messages: MutableList<ModelHotelChatMessage>) : BaseAdapter() {
    private val calendarToday: Calendar
    internal var df: DateFormat
    internal var tf: DateFormat


    // Both last and first index the list directly and throw IndexOutOfBoundsException when it is
    // empty.
    val last: ModelHotelChatMessage
        get() = messages[messages.size - 1]

    val first: ModelHotelChatMessage
        get() = messages[0]

    init {
        calendarToday = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone())
        calendarToday.timeInMillis = DateUtils.getCurrentServerTimeMillis()
        df = DateUtils.getDateFormat(context)
        tf = DateUtils.getTimeFormat(context)
    }

    // Matches by id only, so a different instance with an existing id counts as present; indexOf
    // below uses the list's equals-based lookup instead.
    fun containsMessage(message: ModelHotelChatMessage): Boolean {

        for (m in messages) {
            if (message.id == m.id) {
                return true
            }
        }

        return false
    }

    override fun getCount(): Int {
        return messages.size
    }

    override fun getItem(position: Int): ModelHotelChatMessage {
        return messages[position]
    }

    // Every row reports id 0, so item ids do not tell messages apart.
    override fun getItemId(position: Int): Long {
        return 0
    }

    fun addMessage(message: ModelHotelChatMessage) {
        messages.add(message)
    }

    // index must lie between 0 and the current size inclusive, otherwise the list throws
    // IndexOutOfBoundsException.
    fun addMessage(message: ModelHotelChatMessage, index: Int) {
        messages.add(index, message)
    }

    fun indexOf(message: ModelHotelChatMessage): Int {
        return messages.indexOf(message)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        var view: View? = convertView
        // Inflating only when no recycled view is offered, and caching the child views in the tag,
        // keeps findViewById calls out of scrolling.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.chat_item, null)
            holder = ViewHolder()
            holder.tvName = view!!.findViewById(R.id.tvName)
            holder.tvMessage = view.findViewById(R.id.tvMessage)
            holder.tvDate = view.findViewById(R.id.tvDate)
            holder.llMain = view.findViewById(R.id.llMain)
            holder.llCloud = view.findViewById(R.id.llCloud)
            holder.btDismiss = view.findViewById(R.id.btDismiss)
            holder.llMessage = view.findViewById(R.id.llMessage)
            view.tag = holder
        } else {
            holder = view!!.tag as ViewHolder
        }

        // Widths in dp are max 200 and min 130 on smartphones, and on other devices 220 and 150 in
        // portrait or 240 and 150 in landscape. They are set on every bind, so a reused row always
        // gets the current values.
        if (MainScreenActivity.smartphone) {
            holder.tvMessage!!.maxWidth= Utils.convertDpToPixel(200f, context)
            holder.llMessage!!.minimumWidth= Utils.convertDpToPixel(130f, context).toInt()
        } else {
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                Log.v(TAG, "CarMessageAdapter PORTRAIT")
                holder.tvMessage!!.maxWidth = Utils.convertDpToPixel(220f, context)
                holder.llMessage!!.minimumWidth = Utils.convertDpToPixel(150f, context).toInt()
            } else {
                Log.v(TAG, "CarMessageAdapter LANDSCAPE")
                holder.tvMessage!!.maxWidth = Utils.convertDpToPixel(240f, context)
                holder.llMessage!!.minimumWidth = Utils.convertDpToPixel(150f, context).toInt()
            }
        }


        holder.tvMessage!!.text = getItem(position).message


        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val date = getItem(position).dateCreated
        // dateCreated must not be null, or this throws before the time is shown.
        cal.timeInMillis = date!!.time

        // tf is the context's time format, so only the time of day appears, not the date.
        holder.tvDate!!.text = tf.format(getItem(position).dateCreated)


        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Only the HOTEL type is drawn as incoming on the left; any other type is drawn as
        // outgoing on the right.
        if (getItem(position).type == ModelHotelChatMessage.HOTEL_CHAT_MESSAGE_TYPE.HOTEL) {
            holder.llMain!!.gravity= Gravity.LEFT
            holder.llCloud!!.setBackgroundResource(R.drawable.incoming)
            params.gravity = Gravity.LEFT
            params.setMargins(Utils.convertDpToPixel(110f, context).toInt(), Utils.convertDpToPixel(5f, context).toInt(), 0, 0)
        } else {
            holder.llMain!!.gravity= Gravity.RIGHT
            holder.llCloud!!.setBackgroundResource(R.drawable.outgoing)
            params.gravity = Gravity.RIGHT
            params.setMargins(0, Utils.convertDpToPixel(5f, context).toInt(), Utils.convertDpToPixel(110f, context).toInt(), 0)
        }

        return view
    }

    inner class ViewHolder {

        var llMessage: LinearLayout? = null
        var tvName: TextView? = null
        var tvMessage: TextView? = null
        var tvDate: TextView? = null
        var llMain: LinearLayout? = null
        var llCloud: RelativeLayout? = null
        var btDismiss: Button? = null

    }

    companion object {

        private val TAG = HotelChatAdapter::class.java!!.getSimpleName()
    }
}

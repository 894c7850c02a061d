/*
 * Adapts a list of CustomList items for an AdapterView, inflating list_item rows and caching their
 * text and color views in a ViewHolder stored as each row's tag. Each row shows the item's value.
 * When the item's additionalValue parses as a color, it fills a color swatch; otherwise the swatch
 * and its RelativeLayout parent are hidden. With fixedHeight set, each row's text is held to
 * exactly two lines, ending in an ellipsis.
 */
package k2m.koli.utils

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import k2m.koli.R
import k2m.koli.model.CustomList

public class ListAdapter(
    private val context: Context,
    private val items: List<CustomList>,
    private val fixedHeight: Boolean
) : BaseAdapter() {
    init {
        Log.v("ListAdapter", "isFixedHeight? " + fixedHeight)
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): CustomList {
        return items[position]
    }

    /**
     * Every item reports id 0, so ids cannot tell rows apart.
     */
    override fun getItemId(position: Int): Long {
        return 0L
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView: View? = convertView
        val inflater: LayoutInflater = LayoutInflater.from(this.context)

        var holder: ListAdapter.ViewHolder
        val item: CustomList = items[position]
        // A recycled convertView already carries its holder as tag, so findViewById runs only for
        // freshly inflated rows.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item, null)
            holder = ViewHolder()
            holder.tvItem = convertView!!.findViewById<View>(R.id.tvItem) as TextView
            holder.vColor = convertView.findViewById<View>(R.id.vColor) as View
            convertView.setTag(holder)
        } else {
            holder = convertView.getTag() as ListAdapter.ViewHolder
        }

        // fixedHeight is constant for the adapter's life, so these settings never need undoing on
        // recycled rows.
        if (fixedHeight) {
            holder.tvItem!!.setMaxLines(2)
            holder.tvItem!!.setLines(2)
            holder.tvItem!!.setMinLines(2)
            holder.tvItem!!.setEllipsize(TextUtils.TruncateAt.END)
            holder.tvItem!!.setGravity(Gravity.CENTER_VERTICAL)
        }
        holder.tvItem!!.text = item.value
        // -1 marks "no color", covering both a null additionalValue and a string that
        // Color.parseColor rejects with IllegalArgumentException.
        val parseColor: Int = try {
            if (item.additionalValue != null) Color.parseColor(item.additionalValue) else -1
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            -1
        }
        // Both branches set the swatch and its parent every time, because a recycled row may still
        // carry the other state.
        if (parseColor != -1) {
            holder.vColor!!.visibility = View.VISIBLE
            val parent: RelativeLayout = holder.vColor!!.getParent() as RelativeLayout
            parent.visibility = View.VISIBLE
            holder.vColor!!.setBackgroundColor(parseColor)
        } else {
            holder.vColor!!.visibility = View.GONE
            val parent: RelativeLayout = holder.vColor!!.getParent() as RelativeLayout
            parent.visibility = View.GONE
        }

        return convertView
    }

    /**
     * Fields stay null until getView fills them for a newly inflated row.
     */
    inner class ViewHolder {
        var tvItem: TextView? = null
        var vColor: View? = null
    }
}

/*
 * Drives an autocomplete dropdown of CustomList items, showing each item's value as text and a
 * colour swatch taken from its additionalValue. Filtering always searches originalList, which is
 * the list first passed in. publishResults then reassigns data to the filtered list and notifies
 * the view. getCount, getItem and getView all read data, so they reflect the last filter result
 * rather than the full list.
 */
package k2m.koli.utils

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.RelativeLayout
import android.widget.TextView

import k2m.koli.R
import k2m.koli.model.CustomList

class AdditionalFieldsHintAdapter(
    context: Context,
    private var layoutResourceId: Int,
    var data: ArrayList<CustomList>
) : ArrayAdapter<CustomList>(context, layoutResourceId, data), Filterable {

    /**
     * Keeps the constructor's list reference, so later reassignments of data do not change what
     * filtering searches.
     */
    val originalList = data
    private var mFilter: ArrayFilter? = null

    override fun getCount(): Int {
        return data.size
    }

    /**
     * Positions index into the filtered data, not into the original list.
     */
    override fun getItem(position: Int): CustomList? {
        return data[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = LayoutInflater.from(context)
        var row = convertView
        try {
            var holder: ViewHolder

            if (row == null) {
                row = inflater.inflate(layoutResourceId, parent, false)
                holder = ViewHolder(row)
                row.tag = holder
            } else {
                holder = row.tag as ViewHolder
            }

            val item = data[position]

            holder.tvName.text = item.value

            // A null or unparseable additionalValue falls back to white. For example, "#FF0000"
            // shows a red swatch, "#FFFFFF" parses to white and is hidden like null, and "abc"
            // throws IllegalArgumentException and is hidden too.
            var color: Int = Color.WHITE
            try {
                color = if (item.additionalValue != null) Color.parseColor(item.additionalValue) else Color.WHITE
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                color = Color.WHITE
            }

            // White means "no colour", so the swatch container is removed from layout rather than
            // drawn white.
            if (color != Color.WHITE) {
                holder.rlColorContainer.visibility = View.VISIBLE
                holder.vColor.setBackgroundColor(color)
            } else {
                holder.rlColorContainer.visibility = View.GONE
            }



        } catch (npe: NullPointerException) {
            npe.printStackTrace()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return row!!
    }

    override fun getFilter(): Filter {
        // Returns mFilter when it is set; otherwise a new ArrayFilter is created on each call.
        mFilter?.let { return it }
        return ArrayFilter()
    }

    private inner class ArrayFilter : Filter() {
        override fun performFiltering(prefix: CharSequence?): Filter.FilterResults {
            val result = Filter.FilterResults()
            // An empty or null prefix shows every item, using a copy so later changes to the
            // result do not touch originalList.
            if (prefix == null || prefix.length == 0) {
                val list = ArrayList(originalList)
                result.values = list
                result.count = list.size
            } else {
                val filteredList = ArrayList<CustomList>()
                for (item in originalList) {
                    // Case-insensitive substring match anywhere in the value, so "ed" matches
                    // "Red".
                    if (item.value.contains(prefix.toString(), ignoreCase = true)) {
                        filteredList.add(item)
                    }
                }

                result.values = filteredList
                result.count = filteredList.size
            }

            return result
        }

        override fun publishResults(prefix: CharSequence?, results: Filter.FilterResults?) {

            // Null results leave the list empty rather than restoring the full list.
            if (results?.values != null)
                data = results.values as ArrayList<CustomList>
            else
                data = ArrayList()

            // notify
            notifyDataSetChanged()
        }
    }

    private inner class ViewHolder(row: View) {
        internal var tvName: TextView = row.findViewById(R.id.tvName)
        internal var rlColorContainer: RelativeLayout = row.findViewById(R.id.rlColorContainer)
        internal var vColor: View = row.findViewById(R.id.vColor)
    }

}

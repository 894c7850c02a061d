/*
 * Supplies ModelResendLocker suggestions for a filtered dropdown, showing each entry's ticketId in
 * one TextView. The adapter keeps two references: originalList, fixed to the list given at
 * construction, and data, which starts as that same list and is replaced by each filter result.
 * ResendFilter searches originalList for every constraint, and its publishResults swaps data and
 * refreshes the adapter. getView, getItem and getCount all read data, so the rows follow the
 * latest filter.
 */
package k2m.koli.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import k2m.koli.R
import pl.selvario.model.ModelResendLocker

class ResendHintAdapter(context: Context, private val layoutResourceId: Int, data: MutableList<ModelResendLocker>) : ArrayAdapter<ModelResendLocker>(context, layoutResourceId, data) {
    private var mFilter: ResendFilter =  ResendFilter(this)

    var data: MutableList<ModelResendLocker> = data
    val originalList: MutableList<ModelResendLocker> = data

    /**
     * Reuses the ViewHolder stored in the view tag when a recycled view is passed in. Exceptions
     * during binding are printed, and the view is still returned with whatever text it already
     * held.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val inflater: LayoutInflater = LayoutInflater.from(context)
        try {
            val holder: ViewHolder
            if (view == null) {
                view = inflater.inflate(layoutResourceId, parent, false)
                holder = ViewHolder(view)
                view.tag = holder
            } else {
                holder = view.tag as ViewHolder
            }
            val modelLocker = data[position]
            holder.tvName.text = modelLocker.ticketId
        } catch (e: NullPointerException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return view ?: throw NullPointerException()
    }

    override fun getItem(position: Int): ModelResendLocker {
        return data[position]
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getFilter(): Filter {
        return mFilter
    }

    class ResendFilter(val adapter: ResendHintAdapter) : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val result = FilterResults()
            val results: MutableList<ModelResendLocker>

            when {
                // Null or blank input shows the first 10 entries, and a single character shows at
                // most 10 case-insensitive ticketId matches.
                constraint == null || constraint.isBlank() -> results = adapter.originalList.take(10).toMutableList()
                constraint.length == 1 -> results = adapter.originalList.filter { it.ticketId.contains(constraint.toString(),true) }.take(10).toMutableList()
                else -> {
                    // Two or more characters return every case-insensitive ticketId match, with no
                    // cap on the count.
                    results = adapter.originalList.filter { it.ticketId.contains(constraint.toString(),true) }.toMutableList()
                    val additions = mutableListOf<ModelResendLocker>()
                    for (locker in adapter.originalList) {
                        if (locker.ticketId.contains(constraint.toString(), false)) {
                            if (!results.contains(locker)) {
                                additions.add(locker)
                                if (additions.size  == 10) {
                                    break
                                }
                            }
                        }
                    }
                    results.addAll(additions)
                }
            }
            result.values = results
            result.count = results.size
            return result
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // Null result values leave the list empty rather than restoring originalList.
            adapter.data = if (results?.values != null) results.values as MutableList<ModelResendLocker> else mutableListOf()
            adapter.notifyDataSetChanged()
        }
    }

    private class ViewHolder(view: View) {
        val tvName: TextView = view.findViewById<View>(R.id.tvName) as TextView
    }
}

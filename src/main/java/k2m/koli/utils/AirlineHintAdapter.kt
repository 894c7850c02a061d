/*
 * Drives an autocomplete dropdown of dictionary items, each shown as its name with its code in
 * parentheses. originalList is a copy taken at construction, and every search runs against it. A
 * single AirlineFilter, created once and returned by getFilter, builds the matches. publishResults
 * then swaps them into data, which getCount, getItem and getView read. As with any Android Filter,
 * performFiltering runs off the UI thread and publishResults runs on it, so data changes only on
 * the UI thread.
 */
package k2m.koli.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import k2m.koli.R
import k2m.koli.model.ModelDictionaryItem

class AirlineHintAdapter(
        context: Context,
        private val layoutResourceId: Int,
        private var data: List<ModelDictionaryItem>
) : ArrayAdapter<ModelDictionaryItem>(context, layoutResourceId, data), Filterable {

    private var mFilter: AirlineFilter = AirlineFilter(this)
    /**
     * Copied so that replacing data with filter results never shrinks the pool that later searches
     * scan.
     */
    private val originalList = ArrayList(data)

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

            val name = item.value
            val code = item.additionalValue
            // For example, name "Alpha" with code "AB" shows "Alpha (AB)", while a null or blank
            // code shows just "Alpha".
            val finalValue = if (code == null || code.isBlank()) name
            else "$name (${item.additionalValue})"

            holder.tvName.text = finalValue
        } catch (npe: NullPointerException) {
            npe.printStackTrace()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return row!!
    }

    override fun getItem(position: Int): ModelDictionaryItem? {
        return data[position]
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getFilter(): Filter {
        return mFilter
    }

    private class ViewHolder (row: View) {
        val tvName: TextView = row.findViewById(R.id.tvName)
    }

    class AirlineFilter(val airlineHintAdapter: AirlineHintAdapter) : Filter() {
        override fun performFiltering(prefix: CharSequence?): Filter.FilterResults {
            val result = Filter.FilterResults()

            val filteredList: MutableList<ModelDictionaryItem> =
                if (prefix == null || prefix.isBlank()) {
                    // An empty or whitespace-only prefix shows the first 10 items of the original
                    // list.
                    airlineHintAdapter.originalList.take(10).toMutableList()
                }
                else if (prefix.length == 1) {
                    // A one-character prefix matches names only and keeps at most 10 hits, which
                    // avoids listing most of the dictionary.
                    airlineHintAdapter.originalList
                        .filter { it.value?.contains(prefix, true) ?: false }
                        .take(10)
                        .toMutableList()
                } else {
                    // by code
                    val filteredListByCode = airlineHintAdapter.originalList
                        .filter { it.additionalValue?.contains(prefix, true) ?: false}
                        .toMutableList()

                    // by name, at most 10 items not already matched by code
                    val listByName = ArrayList<ModelDictionaryItem>()
                    // For longer prefixes, every code match is kept without a cap, followed by up
                    // to 10 name matches. For example, with prefix "ab", all items whose code
                    // contains "ab" come first, then the first 10 further items whose name
                    // contains "ab".
                    for (item in airlineHintAdapter.originalList) {
                        val value = item.value
                        // Items already matched by code are skipped, with List.contains deciding
                        // equality, so nothing is listed twice.
                        if (value == null || !value.contains(prefix, ignoreCase = true) || filteredListByCode.contains(item))
                            continue
                        listByName.add(item)
                        if (listByName.size >= 10)
                            break
                    }

                    filteredListByCode.addAll(listByName)

                    filteredListByCode
                }

            result.values = filteredList
            result.count = filteredList.size

            return result
        }

        override fun publishResults(prefix: CharSequence?, results: Filter.FilterResults?) {

            // Null results become an empty list; the cast assumes performFiltering stored a
            // MutableList.
            airlineHintAdapter.data = (results?.values as MutableList<ModelDictionaryItem>?) ?: ArrayList()

            // notify
            airlineHintAdapter.notifyDataSetChanged()
        }

    }
}

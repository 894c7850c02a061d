/*
 * Supplies country codes to an autocomplete view and filters them by prefix. The init block copies
 * the given items into countries, which acts as the unchanging source for matching. publishResults
 * then clears and refills the adapter's own list with the matches. Filtering runs performFiltering
 * first and publishResults after it.
 */
package k2m.koli.utils

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Filter
import java.util.ArrayList

class CountryAdapter(context: Context, viewResourceId: Int, items: ArrayList<CountryCode>) : ArrayAdapter<CountryCode>(context, viewResourceId, items) {
    private val MY_DEBUG_TAG = "CountryAdapter"

    private val countries: ArrayList<CountryCode>
    private val suggestions: ArrayList<CountryCode>

    init {

        // A separate copy is needed because clear() and add() in publishResults rewrite the list
        // that was passed to ArrayAdapter. Without this copy, one filter pass would remove every
        // entry that did not match.
        countries = ArrayList()
        countries.addAll(items)
        suggestions = ArrayList()
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * An entry matches when its name or its code starts with the typed text, ignoring
             * case, so "ab" matches names beginning "AB" or "Ab". A null constraint returns empty
             * results with a count of 0.
             */
            override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
                if (constraint != null) {
                    suggestions.clear()
                    for (country in countries) {
                        if (country.country.startsWith(constraint.toString(), ignoreCase = true) || country.country_code.startsWith(constraint.toString(), ignoreCase = true)) {
                            suggestions.add(country)
                        }
                    }
                    val filterResults = Filter.FilterResults()
                    // Results hold a copy of the suggestions list, so the next filtering pass can
                    // clear it safely.
                    filterResults.values = ArrayList(suggestions)
                    filterResults.count = suggestions.size
                    return filterResults
                } else {
                    return Filter.FilterResults()
                }
            }

            override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults?) {
                val filterList = results?.values as? ArrayList<CountryCode> ?: ArrayList()
                // With a count of zero, for example no match or a null constraint, the adapter
                // keeps showing the list it had before.
                if ((results?.count ?: 0) > 0) {
                    clear()
                    for (c in filterList) {
                        add(c)
                    }
                    notifyDataSetChanged()
                }
            }
        }
    }
}

/*
 * Adapts the shared message list from CompanyData to a list view, showing each message's text in
 * one TextView per row and reusing rows through a ViewHolder stored in the view's tag.
 */
package k2m.koli.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import k2m.koli.CompanyData
import k2m.koli.R
import k2m.koli.model.ModelMessage

class MessageAdapter(private val context: Context) : BaseAdapter() {

    override fun getCount(): Int {
        return CompanyData.getMessages().size
    }

    override fun getItem(i: Int): ModelMessage {
        // The cast throws if an entry is not a ModelMessage.
        return CompanyData.getMessages()[i] as ModelMessage
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        var view = view
        val holder: ViewHolder
        val inflater = LayoutInflater.from(context)
        if (view == null) {
            // Only newly inflated rows get a holder; recycled rows read theirs back from the tag.
            view = inflater.inflate(R.layout.message_item, null)
            holder = ViewHolder()

            holder.textView = view!!.findViewById(R.id.textView) as TextView
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        holder.textView!!.text = getItem(i).message
        return view
    }

    inner class ViewHolder {
        var textView: TextView? = null
    }

}

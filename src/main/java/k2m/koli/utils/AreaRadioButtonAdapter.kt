package k2m.koli.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RadioButton

import k2m.koli.CompanyData
import k2m.koli.R
import k2m.koli.model.ModelArea

class AreaRadioButtonAdapter(
    private val context: Context,
    private val areas: ArrayList<ModelArea>,
    private val callback: AreaAdapterCallback
) :
    BaseAdapter() {

    var selectedArea: ModelArea? = null

    override fun getCount(): Int {
        return areas.size
    }

    override fun getItem(position: Int): ModelArea {
        return areas[position]
    }

    override fun getItemId(position: Int): Long {
        return areas[position].id
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder

        var item: View
        val layoutInflater = LayoutInflater.from(context)
        if (convertView == null) {
            // The theme is read only when a new row is inflated.
            item = if (Config.getTheme() == R.style.Theme_Dark) {
                layoutInflater.inflate(R.layout.area_item, null)
            } else {
                layoutInflater.inflate(R.layout.light_area_item, null)
            }

            holder = ViewHolder()

            holder.rbArea = item.findViewById(R.id.rbArea)

            item.tag = holder

        } else {
            item = convertView
            holder = convertView.tag as ViewHolder
        }

        // Set on every bind because a recycled row keeps the checked state of the row it last
        // showed.
        holder.rbArea!!.isChecked = selectedArea == getItem(position)
        holder.rbArea!!.text = getItem(position).name

        holder.rbArea!!.setOnClickListener {

            // Clicking the current area does nothing. selectedArea is never assigned here, so the
            // callback side must update it.
            if (getItem(position) != selectedArea) {

                callback.onSelectAreaCallback(getItem(position))
            }
        }

        // In offline login, only the row matching the stored area id stays clickable.
        if (CompanyData.isOfflineLogin() && getItem(position).id != CompanyData.getAreaId()) {
            holder.rbArea!!.isEnabled = false
        } else {
            holder.rbArea!!.isEnabled = true
        }

        return item
    }

    inner class ViewHolder {
        var rbArea: RadioButton? = null
    }

    interface AreaAdapterCallback {
        fun onSelectAreaCallback(area: ModelArea)
    }

}

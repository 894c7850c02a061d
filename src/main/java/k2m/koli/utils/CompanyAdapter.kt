/*
 * Binds a list of areas to company tiles in a grid or list. getItemId returns the area's own id
 * instead of its position. getView inflates company_item once per row and caches its text,
 * container and icon in a ViewHolder kept in the view's tag. Each bind restyles the tile from two
 * inputs: whether the parent view is enabled and whether Config.getTheme() is the dark theme. All
 * tiles in one pass share the same look, since the choice depends on the parent and not on the
 * item.
 */
package k2m.koli.utils

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.ArrayList
import k2m.koli.R
import k2m.koli.model.ModelArea

class CompanyAdapter(private val context: Context, private val areas: ArrayList<ModelArea>) : BaseAdapter() {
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
        var convertView = convertView
        val inflater = LayoutInflater.from(context)

        val holder: ViewHolder
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.company_item, null)
            holder = ViewHolder()
            holder.textView = convertView!!.findViewById<View>(R.id.tvCompany) as TextView
            holder.cont = convertView.findViewById<View>(R.id.cont) as LinearLayout
            holder.ico = convertView.findViewById<View>(R.id.ivCompany) as ImageView
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        // Every style property is set on each bind because recycled views still carry the look
        // from their last use.
        if (parent.isEnabled) {
            if (Config.getTheme() == R.style.Theme_Dark) {
                holder.cont!!.setBackgroundResource(R.drawable.gridview_transfer)
                holder.textView!!.setTextColor(context.resources.getColorStateList(R.drawable.transfer_text))
                // The shadow color is written as a negative literal because the ARGB value is
                // larger than Int.MAX_VALUE.
                holder.textView!!.setShadowLayer(3f, 1f, 2f, -0x78000000)
            } else {
                holder.cont!!.setBackgroundResource(R.drawable.light_button_custom)
                holder.textView!!.setTextColor(Color.BLACK)
            }
            holder.ico!!.setImageResource(R.drawable.icon_company)
        } else {
            if (Config.getTheme() == R.style.Theme_Dark) {
                holder.cont!!.setBackgroundResource(R.drawable.gridview_transfer_normal)
            } else {
                holder.cont!!.setBackgroundResource(R.drawable.light_button_custom_disabled)
            }
            // Disabled tiles get one fixed ARGB text color whatever the theme. The icon is not set
            // here, so it keeps its layout default or its last image.
            holder.textView!!.setTextColor(0xaa727272.toInt())
            // The shadow is cleared because a recycled view may still carry the dark theme shadow
            // set for enabled tiles.
            holder.textView!!.setShadowLayer(0f, 0f, 0f, 0)
        }
        holder.textView!!.setText(getItem(position).name)
        return convertView
    }

    inner class ViewHolder {
        var textView: TextView? = null
        var cont: LinearLayout? = null
        var ico: ImageView? = null
    }
}

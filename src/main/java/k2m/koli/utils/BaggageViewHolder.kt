/*
 * Holds the views of one baggage row and fills them from a ModelBaggage when BaggageAdapter binds
 * it. The remove icon is picked once per holder from the current theme, while text, visibility and
 * background are reset on every bind because holders are reused.
 */
package k2m.koli.utils

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import k2m.koli.R
import k2m.koli.model.ModelBaggage

import org.apache.commons.lang3.StringUtils

class BaggageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var baggage: ModelBaggage? = null

    private val baggageTag: TextView = itemView.findViewById(R.id.baggage_tag)
    private val baggageDetails: TextView = itemView.findViewById(R.id.baggage_details)

    val baggageContainer: LinearLayout = itemView.findViewById(R.id.baggage_container)
    val removeBaggage: ImageView = itemView.findViewById(R.id.remove_baggage)
    val divider: View = itemView.findViewById(R.id.divider)

    init {
        if (Config.getTheme() == R.style.Theme_Dark)
            removeBaggage.setImageResource(R.drawable.icon_cancel)
        else
            removeBaggage.setImageResource(R.drawable.light_icon_cancel)
    }

    fun prepareBaggageView(baggage: ModelBaggage?) {
        this.baggage = baggage

        var baggageDetailsStr: String

        // Builds a lower-cased, space-separated description from size, color and type, skipping
        // any that is null or blank; e.g. size "L", color "Red", type "Suitcase" gives "l red
        // suitcase". Without a size the text starts with a space.
        baggageDetailsStr = if (baggage?.size != null && StringUtils.isNotBlank(baggage.size.value)) (baggage.size.value.toLowerCase(Locale.getDefault())) else ""
        baggageDetailsStr += if (baggage?.color != null && StringUtils.isNotBlank(baggage.color.value)) " " + (baggage.color.value.toLowerCase(Locale.getDefault())) else ""
        baggageDetailsStr += if (baggage?.type != null && StringUtils.isNotBlank(baggage.type.value)) " " + (baggage.type.value.toLowerCase(Locale.getDefault())) else ""

        // Hiding the view when nothing is set keeps a reused holder from showing the previous
        // item's details.
        if (StringUtils.isNotBlank(baggageDetailsStr)) {
            baggageDetails.text = baggageDetailsStr
            baggageDetails.visibility = View.VISIBLE
        } else {
            baggageDetails.visibility = View.GONE
        }

        baggageTag.text = baggage?.tag ?: ""

        // Resource 0 removes the background, so an unhighlighted or null item drops any highlight
        // left from a previous bind.
        baggageContainer.setBackgroundResource(if (baggage != null && baggage.isHighlightItem()) R.color.niebieski else 0)
    }
}

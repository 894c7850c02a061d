/*
 * Shows one bag's tag and colours the row by mode: mode 0 clears the background, and mode 1 uses
 * one colour for found bags and another for missing ones. Clicks report the bag from the latest
 * bind to the callback.
 */
package k2m.koli.utils

import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import k2m.koli.R
import k2m.koli.model.ModelBaggage

class BagInventoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var baggage: ModelBaggage? = null

    fun bind(
        baggage: ModelBaggage,
        mode: Int,
        bagFound: Boolean,
        callback: BagInventoryAdapter.BagInventoryAdapterCallback,
    ) {
        this.baggage = baggage

        val bagTag = itemView.findViewById<TextView>(R.id.tvBagTag)
        bagTag.text = baggage.tag

        // Any other mode leaves the background as the recycled view last had it.
        when (mode) {
            0 -> {
                itemView.setBackgroundColor(Color.TRANSPARENT)
            }

            1 -> {
                val colorCode = if (bagFound) {
                    "#6db50f"
                } else {
                    "#ee0000"
                }
                itemView.setBackgroundColor(Color.parseColor(colorCode))
            }
        }

        // Replacing the listener on each bind keeps the click tied to the bag now shown.
        itemView.setOnClickListener {
            callback.onBagClick(baggage)
        }
    }

}

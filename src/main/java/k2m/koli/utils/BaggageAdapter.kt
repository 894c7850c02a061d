/*
 * Shows a list of ModelBaggage entries in a RecyclerView where only items whose isVisible() is
 * true get adapter positions, so every position lookup walks the backing list and counts visible
 * entries. onBindViewHolder resolves a position to an item through getItemByPosition, hands it to
 * BaggageViewHolder and wires the remove and click callbacks. The highlight methods flip each
 * item's highlight flag and call notifyItemChanged with its visible position so the row
 * re-renders. The update methods read itemCount afresh, so they belong after the caller has
 * changed baggageList.
 */
package k2m.koli.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import k2m.koli.R
import k2m.koli.model.ModelBaggage

class BaggageAdapter(private var baggageList: ArrayList<ModelBaggage> = ArrayList(),
                     private val onRemoveBaggageListener: OnItemClickListener<ModelBaggage>,
                     private val onClickBaggageListener: OnItemClickListener<ModelBaggage>
): RecyclerView.Adapter<BaggageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaggageViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.view_baggage, parent, false)

        return BaggageViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: BaggageViewHolder, position: Int) {
        val baggage = getItemByPosition(position)

        holder.prepareBaggageView(baggage)

        // The lambdas capture the item resolved at bind time, so a click reports the item shown
        // when the row was last bound.
        holder.removeBaggage.setOnClickListener { onRemoveBaggageListener.notifyItemClicked(baggage!!) }

        holder.baggageContainer.setOnClickListener { onClickBaggageListener.notifyItemClicked(baggage!!) }

        // Only the last visible row hides its divider, which is why the insert and remove updates
        // also refresh the neighbouring last row.
        holder.divider.visibility = if (position == itemCount - 1) View.GONE else View.VISIBLE
    }

    // Only visible baggage items are counted as adapter positions
    override fun getItemCount(): Int {
        var size = baggageList.size

        for (baggage in baggageList) {
            if (!baggage.isVisible())
                size--
        }

        return size
    }

    /**
     * Counts only visible items; e.g. with [visible A, hidden B, visible C], position 1 returns C.
     * A position at or beyond the visible count returns null.
     */
    fun getItemByPosition(position: Int) : ModelBaggage? {
        var i = -1

        for (baggage in baggageList) {
            if (baggage.isVisible()) {
                i++

                if (i == position)
                    return baggage
            }
        }

        return null
    }

    /**
     * Inverse of getItemByPosition using equals(); returns -1 when the item is hidden or not in
     * the list.
     */
    fun getPositionByItem(positionBaggage: ModelBaggage) : Int {
        var i = -1

        for (baggage in baggageList) {
            if (baggage.isVisible()) {
                i++

                if (positionBaggage == baggage)
                    return i
            }
        }

        return -1
    }

    /**
     * Matches tags case-insensitively, sets the highlight on every matching visible item and
     * clears it on the rest, notifying only rows whose flag changed. Returns the first match's
     * position or -1; hidden items are left untouched.
     */
    fun highlightItem(baggageTag: String) : Int {
        var i = -1
        var firstItemPosition = -1

        for (baggage in baggageList) {
            if (baggage.isVisible()) {
                i++

                if (baggage.tag.equals(baggageTag, true)) {
                    if (!baggage.isHighlightItem()) {
                        baggage.setHighlightItem(true)

                        notifyItemChanged(i)
                    }

                    if (firstItemPosition == -1)
                        firstItemPosition = i
                } else if(baggage.isHighlightItem()) {
                    baggage.setHighlightItem(false)

                    notifyItemChanged(i)
                }
            }
        }

        return firstItemPosition
    }

    /**
     * The flag is cleared even for a hidden item, but a change is notified only when the item has
     * a visible position.
     */
    fun clearItemHighlight(baggage: ModelBaggage) {
        val position = getPositionByItem(baggage)

        if (baggage.isHighlightItem()) {
            baggage.setHighlightItem(false)

            if (position != -1)
                notifyItemChanged(position)
        }
    }

    fun clearAllItemsHighlight() {
        var i = -1

        for (baggage in baggageList) {
            if (baggage.isVisible()) {
                i++

                if (baggage.isHighlightItem()) {
                    baggage.setHighlightItem(false)

                    notifyItemChanged(i)
                }
            } else {
                // Hidden items have no adapter position, so their flag is cleared without a
                // notification.
                if(baggage.isHighlightItem()) {
                    baggage.setHighlightItem(false)
                }
            }
        }
    }

    fun updateViewAfterItemInserted(itemPosition: Int, baggageLayoutManager: LinearLayoutManager?) {
        notifyItemInserted(itemPosition)

        // When the new item lands at the end, the previous last row must rebind so its divider
        // shows again; e.g. inserting at 3 with itemCount 4 refreshes row 2.
        if (itemPosition >= 1 && itemPosition == itemCount - 1)
            notifyItemChanged(itemPosition - 1)

        baggageLayoutManager?.scrollToPosition(itemPosition)
    }

    fun updateViewAfterItemRemoved(itemPosition: Int) {
        if (itemPosition != -1)
            notifyItemRemoved(itemPosition)

        val itemCount = itemCount

        // If the removed row was the last one, the new last row rebinds to hide its divider; e.g.
        // removing 3 of 4 leaves itemCount 3 and refreshes row 2.
        if (itemPosition == itemCount)
            notifyItemChanged(itemCount - 1)
    }
}

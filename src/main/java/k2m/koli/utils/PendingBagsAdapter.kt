/*
 * Lists ModelPendingBags rows in a RecyclerView and keeps the backing list sorted by one of the
 * companion comparators. The constructor sorts the given list in place. updateItems swaps the
 * list's contents and re-sorts, and sort records the comparator in sortMode and redraws every row.
 * Clicking a row passes its item to the optional listener.
 */
package k2m.koli.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.util.Collections
import java.util.Comparator

import k2m.koli.R

import pl.selvario.model.ModelPendingBags

class PendingBagsAdapter(private val pendingBags: MutableList<ModelPendingBags>, private val listener: ((ModelPendingBags) -> Unit)? = null) : RecyclerView.Adapter<PendingBagsViewHolder>() {

	companion object {
		/**
		 * Name comparators ignore case and treat a null field as empty text.
		 */
		val SORT_STORE_NAME_ASC: Comparator<ModelPendingBags> = Comparator { o1, o2 -> (o1.storeName ?: "").compareTo(o2.storeName ?: "", true) }
		val SORT_STORE_NAME_DESC: Comparator<ModelPendingBags> = Comparator { o1, o2 -> (o2.storeName ?: "").compareTo(o1.storeName ?: "", true) }
		val SORT_CLIENT_NAME_ASC: Comparator<ModelPendingBags> = Comparator { o1, o2 -> (o1.clientLastName ?: "").compareTo(o2.clientLastName ?: "", true) }
		val SORT_CLIENT_NAME_DESC: Comparator<ModelPendingBags> = Comparator { o1, o2 -> (o2.clientLastName ?: "").compareTo(o1.clientLastName ?: "", true) }
		val SORT_BAGS_COUNT_ASC: Comparator<ModelPendingBags> = Comparator { o1, o2 -> o1.bagsCount.compareTo(o2.bagsCount) }
		val SORT_BAGS_COUNT_DESC: Comparator<ModelPendingBags> = Comparator { o1, o2 -> o2.bagsCount.compareTo(o1.bagsCount) }
		/**
		 * Creation comparators compare creationDate as text, not as a parsed time.
		 */
		val SORT_CREATION_TIME_ASC: Comparator<ModelPendingBags> = Comparator { o1, o2 -> (o2.creationDate ?: "").compareTo(o1.creationDate ?: "", true) }
		val SORT_CREATION_TIME_DESC: Comparator<ModelPendingBags> = Comparator { o1, o2 -> (o1.creationDate ?: "").compareTo(o2.creationDate ?: "", true) }
	}

	/**
	 * Reused by updateItems so new data keeps the last chosen order; null means the creation-time
	 * default.
	 */
	var sortMode: Comparator<ModelPendingBags>? = null

	init {
		// sortMode is still null here, so the first order is always SORT_CREATION_TIME_DESC.
		Collections.sort(pendingBags, sortMode ?: SORT_CREATION_TIME_DESC)
	}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PendingBagsViewHolder {
        return PendingBagsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_pending_bags, parent, false))
    }

	override fun onBindViewHolder(holder: PendingBagsViewHolder, position: Int) {
		val item = pendingBags[position]
		holder.prepareView(item)
		holder.itemView.setOnClickListener { listener?.invoke(item) }
		holder.itemView.findViewById<View>(R.id.divider)?.apply {
			// Only the last row hides its divider; the full redraw after sort or updateItems shows
			// it again on the former last row.
			visibility = if (position == itemCount - 1) View.GONE else View.VISIBLE
		}
	}

	override fun getItemCount(): Int = pendingBags.count()

	fun updateItems(pendingBags: List<ModelPendingBags>) {
		this.pendingBags.clear()
		this.pendingBags.addAll(pendingBags)
		sort(sortMode ?: SORT_CREATION_TIME_DESC)
	}

	fun sort(comparator: Comparator<ModelPendingBags>) {
		sortMode = comparator
		// Collections.sort is stable, so rows with equal keys keep their earlier order.
		Collections.sort(pendingBags, comparator)
		notifyDataSetChanged()
	}
}

/*
 * Lists a locker's boxes and reports a tapped box to an optional callback.
 */
package k2m.koli.utils

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import k2m.koli.R

class LockerBoxAdapter(private val lockerBoxes: List<LockerBox> = ArrayList(), private val listener: ((LockerBox) -> Unit)? = null) : RecyclerView.Adapter<LockerBoxViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LockerBoxViewHolder = LockerBoxViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_locker_box, parent, false))

    override fun getItemCount(): Int = lockerBoxes.size

    override fun onBindViewHolder(holder: LockerBoxViewHolder, position: Int) {
        val element = lockerBoxes[position]
        holder.prepareView(element)
        // The listener is set on each bind, so a recycled view reports the box it shows now. With
        // no listener, taps do nothing.
        holder.itemView.setOnClickListener { listener?.invoke(element) }
    }

    /**
     * Carries both the locker and box ids and names, so the callback gets each box together with
     * its locker.
     */
    data class LockerBox(var lockerId: Long, var lockerName: String, var boxId: Long, var boxName: String)
}

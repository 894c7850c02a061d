/*
 * Shows one row per locker in a RecyclerView and hands each created holder the shared box-click
 * callback and a view pool.
 */
package k2m.koli.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import k2m.koli.R
import pl.selvario.model.ModelLocker

class LockerAdapter(private val lockers: List<ModelLocker>, private val listener: ((LockerBoxAdapter.LockerBox) -> Unit)? = null) : RecyclerView.Adapter<LockerViewHolder>() {

    /**
     * One pool is passed to every holder this adapter creates, so they can share recycled views.
     */
    private val viewPool = RecyclerView.RecycledViewPool()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LockerViewHolder =
            LockerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_locker, parent, false), viewPool, listener)

    override fun onBindViewHolder(holder: LockerViewHolder, position: Int) {
        holder.prepareView(lockers[position])
        // The divider is hidden only on the last row: with three lockers, position 2 gets GONE.
        holder.itemView.findViewById<View>(R.id.divider)?.visibility = if (position == itemCount - 1) View.GONE else View.VISIBLE
    }

    override fun getItemCount(): Int = lockers.size
}

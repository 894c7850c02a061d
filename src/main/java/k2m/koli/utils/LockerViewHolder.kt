/*
 * Binds one locker row by filling a nested three-column grid with that locker's boxes. All rows
 * share the RecycledViewPool passed in, and box taps go to the listener.
 */
package k2m.koli.utils

import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import k2m.koli.R

import pl.selvario.model.ModelLocker

class LockerViewHolder (view: View, private val viewPool: RecyclerView.RecycledViewPool, private val listener: ((LockerBoxAdapter.LockerBox) -> Unit)? = null): RecyclerView.ViewHolder(view) {
    fun prepareView(locker: ModelLocker) {
        val lockerBoxList = mutableListOf<LockerBoxAdapter.LockerBox>()
        // Each LockerBox carries the parent locker's id and name along with the box's own id and
        // name, so a tap identifies both.
        locker.boxes.map { lockerBoxList.add(LockerBoxAdapter.LockerBox(locker.lockerId, locker.name, it.boxId, it.name)) }

        itemView.findViewById<RecyclerView>(R.id.locker_recycler_view).apply {
            // Each bind creates a new LockerBoxAdapter, so a recycled row never shows the previous
            // locker's boxes.
            adapter = LockerBoxAdapter(lockerBoxList, listener)
            layoutManager = GridLayoutManager(itemView.context, 3)
            setRecycledViewPool(viewPool)
        }
    }
}

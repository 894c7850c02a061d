/*
 * Labels a row view, which must be a Button, with the box's locker and box names as "locker /
 * box".
 */
package k2m.koli.utils

import android.view.View
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

class LockerBoxViewHolder (view: View): RecyclerView.ViewHolder(view) {
    fun prepareView(locker: LockerBoxAdapter.LockerBox) {
        (itemView as Button).text = "${locker.lockerName} / ${locker.boxName}"
    }
}

/*
 * Fills one row of LockerBoxStateAdapter from a LockerBoxState. It shows the car's display text
 * and remaining balance. It then switches between two layouts, depending on whether both a locker
 * and a box are set.
 */
package k2m.koli.utils

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import k2m.koli.R

import pl.selvario.model.ModelBox
import pl.selvario.model.ModelLocker

class LockerBoxStateViewHolder (view: View): RecyclerView.ViewHolder(view) {
    fun prepareView(lockerBox: LockerBoxStateAdapter.LockerBoxState) {
        itemView.findViewById<TextView>(R.id.ticket_no).apply {
            text = lockerBox.carData.getTicketToDisplay()
        }
        itemView.findViewById<TextView>(R.id.balance).apply {
            // The remaining amount is formatted for display by PriceUtils.priceToDisplay.
            text = PriceUtils.priceToDisplay(lockerBox.carData.getAmountLeft())
        }

        // A row counts as assigned only when both locker and box are non-null; a locker with no
        // box shows the add button.
        if (lockerBox.locker != null && lockerBox.box != null) {
            // With a locker named A and a box named 3, the label reads "A / 3".
            itemView.findViewById<TextView>(R.id.locker_box_no).text = "${lockerBox.locker?.name ?: ""} / ${lockerBox.box?.name ?: ""}"
            itemView.findViewById<TextView>(R.id.locker_box_no).visibility = View.VISIBLE
            itemView.findViewById<Button>(R.id.add_locker_box_no).visibility = View.GONE
            itemView.findViewById<Button>(R.id.delete_locker_box_no).visibility = View.VISIBLE
        } else {
            itemView.findViewById<TextView>(R.id.locker_box_no).visibility = View.GONE
            itemView.findViewById<Button>(R.id.add_locker_box_no).visibility = View.VISIBLE
            // The delete button is INVISIBLE rather than GONE, so it still takes its space and the
            // row layout does not shift.
            itemView.findViewById<Button>(R.id.delete_locker_box_no).visibility = View.INVISIBLE
        }
    }
}

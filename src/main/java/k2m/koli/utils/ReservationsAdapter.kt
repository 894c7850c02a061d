/*
 * Binds a list of reservations, kept sorted by reservationDateTime, to ReservationViewHolder rows
 * and tracks selection through each reservation's isSelected flag. Clicking a selected row clears
 * its flag and redraws that row. Clicking an unselected row only notifies the listener, which can
 * then call selectReservation to mark it. updateReservations swaps in a new list, sorts it and
 * redraws all rows.
 */
package k2m.koli.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import k2m.koli.R
import k2m.koli.model.ModelReservation

/**
 * Reservations adapter
 */
class ReservationsAdapter(private var reservations: ArrayList<ModelReservation>, private val onItemClickListener: OnItemClickListener<ModelReservation>) : RecyclerView.Adapter<ReservationViewHolder>() {

    /**
     * Sorting at construction makes positions follow time order from the first bind. The passed
     * list itself is reordered.
     */
    init {
        sort()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReservationViewHolder {
        return ReservationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_reservation, parent, false))
    }

    override fun onBindViewHolder(holder: ReservationViewHolder, position: Int) {
        val reservation = reservations[position]

        // Preparing of single reservation
        holder.prepareReservationView(reservation)

        // Listen click on reservation row
        holder.itemView.setOnClickListener {
            // Deselect reservation if it is selected, otherwise notify listener
            if (reservation.isSelected) {
                reservation.isSelected = false
                // adapterPosition is read when the click happens, so the current position of the
                // row is redrawn.
                notifyItemChanged(holder.adapterPosition)
            } else {
                onItemClickListener.notifyItemClicked(reservation)
            }
        }

        // Handle divider
        holder.divider.visibility = if (position == itemCount - 1) View.GONE else View.VISIBLE
    }

    override fun getItemCount(): Int {
        return reservations.size
    }

    /**
     * Select reservation with the same id
     */
    fun selectReservation(reservation: ModelReservation) {
        // Matching by id lets the caller pass a different instance of the same reservation. Only
        // the first match is flagged, and flags already set on other rows are left as they are.
        reservations.firstOrNull { it.id == reservation.id }?.let {
            it.isSelected = true
            notifyItemChanged(reservations.indexOf(it))
        }
    }

    /**
     * Get selected reservation (can be null)
     */
    fun getSelectedReservation(): ModelReservation? {
        return reservations.firstOrNull { it.isSelected }
    }

    /**
     * Update reservations
     */
    fun updateReservations(reservations: ArrayList<ModelReservation>) {
        this.reservations = reservations
        sort()
        notifyDataSetChanged()
    }

    /**
     * Sort reservations
     */
    private fun sort() {
        // The strings are compared as text. For the yyyy-MM-dd'T'HH:mm:ss form the holder parses,
        // this matches time order.
        reservations.sortBy { it.reservationDateTime }
    }
}

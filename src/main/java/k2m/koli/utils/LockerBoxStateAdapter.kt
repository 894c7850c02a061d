/*
 * Displays a list of cars, each possibly paired with a locker box, and reports taps on its add and
 * delete buttons to an optional listener. The adapter binds each row through
 * LockerBoxStateViewHolder. Clicks pass the row's LockerBoxState and a flag to the listener. After
 * the caller changes a state, it calls updateItemView to redraw that row. LockerBoxState is
 * Parcelable, so a selection can be stored in a Bundle or Intent.
 */
package k2m.koli.utils

import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import k2m.koli.CarData
import k2m.koli.CompanyData
import k2m.koli.R

import pl.selvario.model.ModelBox
import pl.selvario.model.ModelLocker

class LockerBoxStateAdapter(private val lockerBoxStateList: List<LockerBoxState>, val listener: ((LockerBoxState, Boolean) -> Unit)? = null): RecyclerView.Adapter<LockerBoxStateViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LockerBoxStateViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_locker_box_state, parent, false)
        return LockerBoxStateViewHolder(view)
    }

    override fun onBindViewHolder(holder: LockerBoxStateViewHolder, position: Int) {
        val lockerBoxState = lockerBoxStateList[position]

        holder.prepareView(lockerBoxState)
        // The listener's flag tells the two buttons apart: true comes from the add button and
        // false from the delete button.
        holder.itemView.findViewById<Button>(R.id.add_locker_box_no)?.setOnClickListener { listener?.invoke(lockerBoxState, true) }
        holder.itemView.findViewById<Button>(R.id.delete_locker_box_no)?.setOnClickListener { listener?.invoke(lockerBoxState, false) }

        // The last row hides its divider, so a three-item list shows dividers under rows 0 and 1
        // only.
        holder.itemView.findViewById<View>(R.id.divider)?.let { divider ->
            divider.visibility = if(position == itemCount - 1) View.GONE else View.VISIBLE
        }
    }

    override fun getItemCount(): Int = lockerBoxStateList.size

    /**
     * indexOf uses data-class equality over carData, locker and box, so when two rows are equal,
     * only the first one is redrawn.
     */
    fun updateItemView(lockerBoxState: LockerBoxState) {
        notifyItemChanged(lockerBoxStateList.indexOf(lockerBoxState))
    }

    data class LockerBoxState(
        var carData: CarData,
        var locker: ModelLocker? = null,
        var box: ModelBox? = null
    ): Parcelable {

        /**
         * Only the car's id goes into the parcel, so the car comes back from
         * CompanyData.getCarById rather than as a copy. The fields are read in the order
         * writeToParcel writes them: the id, then the locker, then the box.
         */
        constructor(parcel: Parcel) : this(
            CompanyData.getCarById(parcel.readLong().toString()),
            parcel.readParcelable(ModelLocker::class.java.classLoader),
            parcel.readParcelable(ModelBox::class.java.classLoader)
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The id is written as a Long, and the parcel constructor turns it back into a String
            // for the lookup.
            parcel.writeLong(carData.idAsInt.toLong())
            parcel.writeParcelable(locker, flags)
            parcel.writeParcelable(box, flags)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<LockerBoxState> {
            override fun createFromParcel(parcel: Parcel): LockerBoxState {
                return LockerBoxState(parcel)
            }

            override fun newArray(size: Int): Array<LockerBoxState?> {
                return arrayOfNulls(size)
            }
        }
    }
}

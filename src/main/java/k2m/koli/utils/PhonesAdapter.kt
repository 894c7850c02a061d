/*
 * Turns a list of cars into one selectable row per phone for a RecyclerView, with at most one row
 * selected. Each bound row registers an Observer on a shared SimpleObservable. A click on an
 * unselected row notifies those observers so the old selection clears, then marks the new item,
 * redraws all rows and passes the item to the optional listener.
 */
package k2m.koli.utils

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.util.Observable
import java.util.Observer
import k2m.koli.R
import pl.selvario.speedcheck.model.ModelCar

class PhonesAdapter(cars: List<ModelCar>, val listener: ((Item) -> Unit)? = null) : RecyclerView.Adapter<PhoneViewHolder>() {

    /**
     * Flattened rows in display order; the isSelected flags on these items are what selectedItem
     * reads.
     */
    private val items = mutableListOf<Item>()
    private val observable = SimpleObservable()

    init {
        cars.forEach { car ->
            car.phones?.forEach { phone ->
                items.add(Item(
                        phone.id,
                        car.plate,
                        car.makeId,
                        car.colorId,
                        phone.firstName,
                        phone.lastName,
                        phone.countryCode,
                        phone.phone
                ))
            }
        }
        // The cap is checked before the extra row is added, so up to five phones show with it (six
        // rows), and six or more phones leave the list empty. Example: cars with 2 and 1 phones
        // give 3 rows plus the extra one, the first selected.
        if (items.size > MAX_ENTRIES) {
            items.clear()
        } else if (items.isNotEmpty()) {
            items.firstOrNull()?.isSelected = true
            items.add(Item(NONE_OF_THE_ABOVE_ID, null, null, null, null, null, null, null))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhoneViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_phone, parent, false)
        return PhoneViewHolder(view)
    }

    override fun onBindViewHolder(holder: PhoneViewHolder, position: Int) {
        val item = items[position]
        holder.prepareView(item)
        holder.itemView.setOnClickListener {
            // Notify first so the previously selected row clears itself. This row is still
            // unselected here, so its own observer leaves it alone. A row whose holder was
            // recycled has no observer left: every item is cleared and the rows drawn again.
            if (!item.isSelected) {
                observable.notifyObservers()
                items.forEach { it.isSelected = false }
                item.isSelected = true
                holder.itemView.isSelected = item.isSelected
                notifyDataSetChanged()
                listener?.invoke(item)
            }
        }
        holder.observer = object : Observer {
            override fun update(observable: Observable?, arg: Any?) {
                if (item.isSelected) {
                    // For the selected item, also sets item.isSelected to false while the
                    // expression still sees the old true, so the view gets !true, which is false.
                    holder.itemView.isSelected = !item.isSelected.also { item.isSelected = !it }
                }
            }
        }
        observable.addObserver(holder.observer)
    }

    override fun onViewRecycled(holder: PhoneViewHolder) {
        super.onViewRecycled(holder)
        // Drops the observer so a holder reused for another position is not notified for its old
        // item.
        observable.deleteObserver(holder.observer)
    }

    override fun getItemCount() = items.size

    /**
     * The first item flagged as selected, or null when there are no rows or none is flagged.
     */
    val selectedItem: Item? get() = if (items.isNotEmpty()) items.firstOrNull { it.isSelected } else null

    data class Item(
            var id: String,
            var plate: String?,
            var makeId: Long?,
            var colorId: Long?,
            var firstName: String?,
            var lastName: String?,
            var countryCode: String?,
            var phone: String?,
            var lastVisit: String? = null,
            var isSelected: Boolean = false)

    // Marks a change before each notification so every notifyObservers() call reaches the
    // observers.
    class SimpleObservable : Observable() {
        override fun hasChanged() = true

        override fun notifyObservers(arg: Any?) {
            setChanged()
            super.notifyObservers(arg)
        }
    }

    companion object {
        private const val MAX_ENTRIES = 5

        /**
         * Id of the appended extra row, so callers can tell it apart from a real phone in the
         * listener or selectedItem.
         */
        const val NONE_OF_THE_ABOVE_ID = "-2"
    }
}

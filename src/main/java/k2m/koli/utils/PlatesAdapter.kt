/*
 * Shows a list of ModelPhoneCar entries as buttons in a RecyclerView, always followed by one extra
 * entry whose id is OTHER_ID, which PlatesViewHolder labels as the "other" choice. Each bound row
 * sends a click on its whole item view to the optional listener, passing that row's entry.
 */
package k2m.koli.utils

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import k2m.koli.R
import pl.selvario.speedcheck.model.ModelPhoneCar

/**
 * The init block appends to the list passed in, so the caller's list also gains the extra entry,
 * and building two adapters on one list leaves two such entries.
 */
class PlatesAdapter(private val plates: MutableList<ModelPhoneCar> = mutableListOf(), private val listener: ((ModelPhoneCar) -> Unit)? = null) : RecyclerView.Adapter<PlatesViewHolder>() {
    init {
        // Trailing entry shown as the "other" choice
        plates.add(ModelPhoneCar(OTHER_ID, null, null, null))
    }
    companion object {
        const val OTHER_ID = "-2"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlatesViewHolder {
        return PlatesViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_plate, parent, false))
    }

    override fun onBindViewHolder(holder: PlatesViewHolder, position: Int) {
        val plate = plates[position]
        holder.prepareView(plate)
        holder.itemView.setOnClickListener { listener?.invoke(plate) }

    }

    override fun getItemCount(): Int {
        return plates.size
    }
}

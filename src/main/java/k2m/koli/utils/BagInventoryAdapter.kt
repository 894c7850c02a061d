/*
 * Binds a list of bags to BagInventoryViewHolder rows and tells each row which display mode
 * applies and whether its bag counts as found. A bag is found unless notFoundBagList contains an
 * equal element, and clicks pass straight through to the callback.
 */
package k2m.koli.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import k2m.koli.R
import k2m.koli.model.ModelBaggage

class BagInventoryAdapter(
    private val baggageList: ArrayList<ModelBaggage>,
    private val notFoundBagList: ArrayList<ModelBaggage>,
    var mode: Int,
    private val callback: BagInventoryAdapterCallback,
) : RecyclerView.Adapter<BagInventoryViewHolder>() {

    override fun getItemCount(): Int {
        return baggageList.size
    }

    override fun onBindViewHolder(holder: BagInventoryViewHolder, position: Int) {
        val bag = baggageList[position]
        // mode is read at bind time, so changing it affects only rows bound afterwards; contains
        // scans the not-found list on each bind.
        holder.bind(bag, mode, !notFoundBagList.contains(baggageList[position]), callback)
    }

    interface BagInventoryAdapterCallback {
        fun onBagClick(bag: ModelBaggage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BagInventoryViewHolder {
        val view: View =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_bag_inventory, parent, false)
        return BagInventoryViewHolder(view)
    }
}

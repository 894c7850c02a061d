/*
 * Shows a mutable list of tenant records in a RecyclerView, one row per record, and reorders that
 * same list in place when asked. Rows are inflated here and wrapped in TenantViewHolder, which
 * fills them; each bound row passes its record to the listener when clicked. sortBy changes the
 * list object that was passed in, so the caller's list sees the new order too, then asks the
 * RecyclerView to rebind every row.
 */
package k2m.koli.utils

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import k2m.koli.R
import pl.selvario.model.ModelTenantVipCar

class TenantAdapter (
        private val tenantList: MutableList<ModelTenantVipCar>,
        val listener: (item: ModelTenantVipCar) -> Unit) : RecyclerView.Adapter<TenantViewHolder>() {

    override fun getItemCount(): Int {
        return tenantList.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TenantViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.tenant_item, parent, false)
        // Replaces the inflated root's params so every row spans the parent's width and wraps its
        // height, whatever the layout file sets.
        view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                                                      RecyclerView.LayoutParams.WRAP_CONTENT)
        return TenantViewHolder(view)
    }

    override fun onBindViewHolder(holder: TenantViewHolder, position: Int) {
        val item = tenantList[position]

        holder.prepareHolder(item)
        // The lambda captures the record itself, not the position, so a click reports the record
        // that was bound to this row.
        holder.itemView.setOnClickListener { listener(item) }
    }

    enum class SortType {
        LAST_NAME_ASC,
        LAST_NAME_DESC,
        UNIT_ASC,
        UNIT_DESC,
        PLATE_ASC,
        PLATE_DESC
    }

    fun sortBy(type: SortType)
    {
        when (type)
        {
            // Keys can be null when drivers is null or empty; Kotlin orders null first, so those
            // records lead in ascending order and trail in descending order, and records with
            // equal keys keep their current order.
            SortType.LAST_NAME_ASC ->
            {
                if (tenantList.size > 1)
                    tenantList.sortBy { tenantVC -> tenantVC.tenant.drivers?.getOrNull(0)?.lastName }
            }
            SortType.LAST_NAME_DESC ->
            {
                if (tenantList.size > 1)
                    tenantList.sortByDescending { tenantVC -> tenantVC.tenant.drivers?.getOrNull(0)?.lastName }
            }
            SortType.PLATE_ASC -> {
                if (tenantList.size > 1)
                    tenantList.sortBy { tenantVC -> tenantVC.tenant.plate }
            }
            SortType.PLATE_DESC -> {
                if (tenantList.size > 1)
                    tenantList.sortByDescending { tenantVC -> tenantVC.tenant.plate }
            }
            SortType.UNIT_ASC -> {
                if (tenantList.size > 1)
                    tenantList.sortBy { tenantVC -> tenantVC.tenant.unitNumber }
            }
            SortType.UNIT_DESC -> {
                if (tenantList.size > 1)
                    tenantList.sortByDescending { tenantVC -> tenantVC.tenant.unitNumber }
            }
        }

        // Runs even when the list had zero or one entry and nothing moved.
        notifyDataSetChanged()
    }
}

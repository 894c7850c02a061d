/*
 * Shows a mutable list of pending tenants in a RecyclerView, inflating tenant_item rows that
 * PendingTenantViewHolder fills and passing a tapped row's tenant to the listener. sortBy reorders
 * that same list in place and then redraws every row, so the caller's list reference sees the new
 * order too.
 */
package k2m.koli.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import k2m.koli.R
import pl.selvario.model.ModelPendingTenant

class PendingTenantAdapter(
    private val tenantList: MutableList<ModelPendingTenant>,
    val listener: (ModelPendingTenant) -> Unit
) : RecyclerView.Adapter<PendingTenantViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PendingTenantViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.tenant_item, parent, false)
        return PendingTenantViewHolder(view).apply {
            itemView.apply {
                // The row's width is forced to match the RecyclerView and its height to wrap its
                // content, whatever layout params inflate produced.
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
        }
    }

    override fun getItemCount() = tenantList.size

    override fun onBindViewHolder(holder: PendingTenantViewHolder, position: Int) {
        val tenant = tenantList[position]
        holder.prepareHolder(tenant)
        holder.itemView.apply {
            // The click handler captures the tenant bound at this position, so it must be rebound
            // whenever the list order changes.
            setOnClickListener {
                listener.invoke(tenant)
            }
        }

        holder.itemView.apply {
            val divider = this.findViewById<View>(R.id.divider)
            // The divider is hidden only on the last row: with 3 tenants, rows 0 and 1 show it,
            // and row 2 hides it because 2+1 is not below 3.
            divider.visibility = if (position + 1< tenantList.size) View.VISIBLE else View.GONE
        }
    }

    fun sortBy(type: SortType) {
        when (type) {
            // Lists of 0 or 1 items are left unsorted, since there is nothing to reorder.
            SortType.LAST_NAME_ASC -> if (tenantList.size > 1) tenantList.sortWith(compareBy { it.lastName })
            SortType.LAST_NAME_DESC -> if (tenantList.size > 1) tenantList.sortWith(compareByDescending { it.lastName })
            SortType.UNIT_ASC -> if (tenantList.size > 1) tenantList.sortWith(compareBy { it.unitNumber })
            SortType.UNIT_DESC -> if (tenantList.size > 1) tenantList.sortWith(compareByDescending { it.unitNumber })
            SortType.PLATE_ASC -> if (tenantList.size > 1) tenantList.sortWith(compareBy { it.plate })
            SortType.PLATE_DESC -> if (tenantList.size > 1) tenantList.sortWith(compareByDescending { it.plate })
            else -> {}
        }
        // This runs even when no sort happened, and it is needed because dividers and captured
        // click targets depend on position.
        notifyDataSetChanged()
    }

    enum class SortType {
        LAST_NAME_ASC,
        LAST_NAME_DESC,
        UNIT_ASC,
        UNIT_DESC,
        PLATE_ASC,
        PLATE_DESC
    }
}

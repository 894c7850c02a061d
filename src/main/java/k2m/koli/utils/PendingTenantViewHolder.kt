/*
 * Looks up three TextViews of a tenant row once, when the holder is created. Each bind writes the
 * tenant's last name, unit and plate into them, and picks the dark or light row background
 * depending on whether Config reports the dark theme.
 */
package k2m.koli.utils

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import k2m.koli.R
import pl.selvario.model.ModelPendingTenant

class PendingTenantViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val tvLastName: TextView
    private val tvUnit: TextView
    private val tvPlate: TextView

    init {
        tvLastName = view.findViewById(R.id.tvLastName)
        tvUnit = view.findViewById(R.id.tvUnit)
        tvPlate = view.findViewById(R.id.tvPlate)
    }

    fun prepareHolder(item: ModelPendingTenant) {
        tvLastName.text = item.lastName
        tvUnit.text = item.unitNumber
        tvPlate.text = item.plate
        // The background is set on every bind, so a recycled row always matches the current theme.
        if (Config.getTheme() == R.style.Theme_Dark)
            itemView.setBackgroundResource(R.drawable.background_pending_tenant_item_dark)
        else itemView.setBackgroundResource(R.drawable.background_pending_tenant_item_light)
    }
}

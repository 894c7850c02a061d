/*
 * Holds one tenant row's three text views and fills them from a record, with a background picked
 * by the current theme.
 */
package k2m.koli.utils

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import k2m.koli.R
import pl.selvario.model.ModelTenantVipCar

class TenantViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val tvLastName: TextView = view.findViewById(R.id.tvLastName)
    private val tvUnit: TextView = view.findViewById(R.id.tvUnit)
    private val tvPlate: TextView = view.findViewById(R.id.tvPlate)

    fun prepareHolder(item: ModelTenantVipCar)
    {
        // Shows the first driver's last name, or an empty text when there are no drivers.
        tvLastName.text = if (item.tenant.drivers == null || item.tenant.drivers!!.count() == 0) "" else item.tenant.drivers?.get(0)?.lastName
        tvUnit.text = item.tenant.unitNumber
        tvPlate.text = item.tenant.plate
        // Set on every bind because rows are reused; any theme other than Theme_Dark gets the
        // light background.
        if (Config.getTheme() == R.style.Theme_Dark) {
            itemView.setBackgroundResource(R.drawable.background_pending_tenant_item_dark)
        }
        else {
            itemView.setBackgroundResource(R.drawable.background_pending_tenant_item_light)
        }
    }
}

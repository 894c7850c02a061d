/*
 * Enables or disables a set of views depending on whether an arrival order item is still inside
 * its edit window, counted in minutes after arrival.
 */
package k2m.koli.components

import android.view.View
import k2m.koli.model.ArrivalOrderItem

open class BaseFieldsHelper {
    /**
     * timeAfterArrival is in milliseconds; for example, allowEditMinutes 15 gives a limit of
     * 900000, so 900000 stays enabled and 900001 disables. A null item leaves the views as they
     * are.
     */
    fun compareArrivalTime(timeAfterArrival: Long, item: ArrivalOrderItem?, vararg views: View) {
        if (item != null) {
            // no limit when allowEditMinutes is missing, never editable when it is 0
            val isEnabled = if (item.allowEditMinutes == null)
                true
            else if (item.allowEditMinutes == 0)
                false
            else
                timeAfterArrival <= item.allowEditMinutes!! * 60000
            setViewsEnabling(isEnabled, *views)
        }
    }

    private fun setViewsEnabling(isEnabled: Boolean, vararg views: View) {
        for (view in views)
            view.isEnabled = isEnabled
    }
}

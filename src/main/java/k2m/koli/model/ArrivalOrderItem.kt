/*
 * Describes one configurable arrival-order entry, with its enum type and group, enabled state,
 * sort position and optional field links.
 */
package k2m.koli.model

import android.content.Context

import java.util.Comparator

import k2m.koli.model.enums.ArrivalOrderViewGroupType
import k2m.koli.model.enums.ArrivalOrderViewItemType

data class ArrivalOrderItem(
                var typeId: ArrivalOrderViewItemType? = null,
                var groupId: ArrivalOrderViewGroupType? = null,
                var name: String? = null,
                var type: String? = null,
                var isEnabled: Boolean = false,
                var additionalFieldId: Long? = null,
                var order: Int = 0,
                var carField: ModelCarField? = null,
                var allowEditMinutes: Int? = null
    ) {

    companion object{
        /**
         * Sorts in ascending order: items with order 2 and 5 give 2 - 5 = -3, so the 2 comes
         * first.
         */
        var ORDER_SORT = Comparator<ArrivalOrderItem> { e1, e2 ->
            e1.order - e2.order
        }
    }

    fun getNameFromEnum(context: Context): String {
        // Resolves the display name from typeId's resourceId, or passes -1 when typeId is null.
        return context.getString(typeId?.resourceId ?: -1)
    }
}

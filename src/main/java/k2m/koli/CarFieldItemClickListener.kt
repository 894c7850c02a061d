/*
 * Handles a pick from a car field's autocomplete hint list. The picked hint item is stored as the
 * edit text's tag. The dictionary item id matching its value is copied onto the activity's car
 * field entry that shares this field's dictionary id.
 */
package k2m.koli

import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import k2m.koli.components.NoSelectionAutoCompleteEditText
import k2m.koli.model.ModelCarField
import k2m.koli.utils.AdditionalFieldsHintAdapter
import kotlin.jvm.internal.Ref

class CarFieldItemClickListener(private val adapter: AdditionalFieldsHintAdapter,
                                private val customField: NoSelectionAutoCompleteEditText,
                                private val carField: ModelCarField,
                                private val activity: PendingTenantDetailsActivity,
                                private val lp1: LinearLayout.LayoutParams,
                                private val additionalFieldLayoutParams: LinearLayout.LayoutParams,
                                private val carFieldsRealSize: Int,
                                private val row: Ref.ObjectRef<*>) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, i: Int,
                             l: Long) {
        Log.v(PendingTenantDetailsActivity.TAG, "onItemClick " + adapter.getItem(i))
        customField.tag = adapter.getItem(i)
        // Entries with another dictionary id are skipped, and the first match ends the loop, so at
        // most one entry changes per pick.
        for (cValue in activity.carFields) {
            if (!cValue.localizedDictId.equals(carField.localizedDictId))
                continue
            // A null item or null value becomes an empty string before the lookup.
            val value = adapter.getItem(i)?.value.orEmpty()
            cValue.localizedDictItemId = carField.getLocalizedDictItemIdByValue(value)
            Log.v(PendingTenantDetailsActivity.TAG, "cValue.getLocalizedDictItemId() " + cValue.localizedDictItemId)
            break
        }
    }
}

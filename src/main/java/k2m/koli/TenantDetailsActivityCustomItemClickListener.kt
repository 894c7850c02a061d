/*
 * Handles a pick from the autocomplete hint list. It stores the chosen adapter item on the text
 * field's tag, then writes the matching dictionary item id onto the activity's car field that
 * shares this field's localized dictionary id.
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

class TenantDetailsActivityCustomItemClickListener(
    private val adapter: AdditionalFieldsHintAdapter,
    private val customField: NoSelectionAutoCompleteEditText,
    private val carField: ModelCarField,
    private val activity: TenantDetailsActivity,
    private val lp1: LinearLayout.LayoutParams,
    private val additionalFieldLayoutParams: LinearLayout.LayoutParams,
    private val carFieldsRealSize: Int,
    private val row: Ref.ObjectRef<*>
) :
    AdapterView.OnItemClickListener  {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        Log.v(TenantDetailsActivity.TAG, "onItemClick ${adapter.getItem(position)}")
        // The tag holds the whole adapter item, not just its text, so later readers of the field
        // can get the picked entry directly.
        customField.tag = adapter.getItem(position)
        // Only the first entry in activity.carFields with the same localizedDictId is updated, and
        // nothing happens if none matches. A null item is looked up by an empty string value.
        activity.carFields.find { it.localizedDictId == carField.localizedDictId }?.let { cValue ->
            cValue.localizedDictItemId = carField.getLocalizedDictItemIdByValue(adapter.getItem(position)?.value ?: "")
            Log.v(TenantDetailsActivity.TAG, "cValue.getLocalizedDictItemId() ${cValue.localizedDictItemId}")
        }
    }
}

/*
 * Keeps the autocomplete field's tag in step with the highlighted hint list item, so the field
 * carries the chosen adapter item. Clearing the selection leaves the tag as it was.
 */
package k2m.koli

import android.util.Log
import android.view.View
import android.widget.AdapterView
import k2m.koli.components.NoSelectionAutoCompleteEditText
import k2m.koli.utils.AdditionalFieldsHintAdapter

class TenantDetailsActivityFieldSelectionListener(
    private val adapter: AdditionalFieldsHintAdapter,
    private val customField: NoSelectionAutoCompleteEditText
) :
    AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        Log.v(TenantDetailsActivity.TAG, "onItemSelected ${adapter.getItem(position)}")
        customField.tag = adapter.getItem(position)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }
}

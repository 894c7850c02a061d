/*
 * Keeps the autocomplete edit text's tag in step with the highlighted hint, storing the adapter
 * item at the selected position; when nothing is selected, the last tag stays in place.
 */
package k2m.koli

import android.util.Log
import android.view.View
import android.widget.AdapterView
import k2m.koli.components.NoSelectionAutoCompleteEditText
import k2m.koli.utils.AdditionalFieldsHintAdapter

class CarFieldItemSelectedListener(private val adapter: AdditionalFieldsHintAdapter,
                                   private val customField: NoSelectionAutoCompleteEditText) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        Log.v(PendingTenantDetailsActivity.TAG, "onItemSelected " + adapter.getItem(position))
        customField.tag = adapter.getItem(position)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }
}

/*
 * Opens a list dialog when a car field button is tapped. Once the user picks a value, it writes
 * the choice back in two places: the tapped button's shown value, and the dictionary item id. That
 * id goes on the button and on the matching entry of the activity's car field list.
 */
package k2m.koli

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import k2m.koli.components.ListButton
import k2m.koli.dialog.ListDialog
import k2m.koli.model.ModelCarField
import kotlin.jvm.internal.Ref

class CarFieldClickListener(private val carField: ModelCarField, private val customList: ListButton,
                            private val activity: PendingTenantDetailsActivity, private val lp1: LinearLayout.LayoutParams,
                            private val additionalFieldLayoutParams: LinearLayout.LayoutParams, private val carFieldsRealSize: Int,
                            private val row: Ref.ObjectRef<*>) : View.OnClickListener {

    override fun onClick(v: View?) {
        val ld = ListDialog(carField, object : ListDialog.ListDialogCallback {

            override fun setValue(value: String) {
                (v as ListButton).selectedValue = value
                customList.selectedDictionaryItemId = carField.getLocalizedDictItemIdByValue(value)
                // Only the first activity entry whose dictionary id equals this field's is
                // updated, because the loop breaks there; later entries with the same id keep
                // their old item id.
                for (cValue in activity.carFields) {
                    if (cValue.localizedDictId.equals(carField.localizedDictId)) {
                        cValue.localizedDictItemId = carField.getLocalizedDictItemIdByValue(value)
                        Log.v(PendingTenantDetailsActivity.TAG, "cValue.getLocalizedDictItemId() " + cValue.localizedDictItemId)
                        break
                    }
                }
                Log.v(PendingTenantDetailsActivity.TAG, "carField.getLocalizedDictItemIdByValue(value) " + carField.getLocalizedDictItemIdByValue(value))
            }

            override fun onListDialogClose() {

            }
        })
        ld.show(activity.supportFragmentManager, "ListDialog")
    }
}

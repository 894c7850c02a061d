/*
 * Opens a ListDialog for a dictionary car field when its list button is clicked, and applies the
 * picked value through the dialog callback. The clicked button shows the value, customList records
 * its dictionary item id, and the activity's car field with the same localizedDictId gets that id
 * too. Nothing changes until setValue is called, and closing the dialog does nothing.
 */
package k2m.koli

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import k2m.koli.components.ListButton
import k2m.koli.dialog.ListDialog
import k2m.koli.model.ModelCarField
import kotlin.jvm.internal.Ref

class TenantDetailsActivityFieldClickListener(
    private val carField: ModelCarField,
    private val customList: ListButton,
    private val activity: TenantDetailsActivity,
    private val lp1: LinearLayout.LayoutParams,
    private val additionalFieldLayoutParams: LinearLayout.LayoutParams,
    private val carFieldsRealSize: Int,
    private val row: Ref.ObjectRef<*>
) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        val listDialog = ListDialog(
            carField,
            object : ListDialog.ListDialogCallback {
                // The clicked view must be a ListButton, or the cast fails. The id is looked up
                // from carField again for each use, and only the first matching carFields entry is
                // updated.
                override fun setValue(value: String) {
                    (v as ListButton).setSelectedValue(value)
                    customList.setSelectedDictionaryItemId(carField.getLocalizedDictItemIdByValue(value))

                    activity.carFields.find { it.localizedDictId == carField.localizedDictId }?.let { cValue ->
                        cValue.localizedDictItemId = carField.getLocalizedDictItemIdByValue(value)
                        Log.v(TenantDetailsActivity.TAG, "cValue.getLocalizedDictItemId() ${cValue.localizedDictItemId}")
                    }

                    Log.v(TenantDetailsActivity.TAG, "carField.getLocalizedDictItemIdByValue(value) ${carField.getLocalizedDictItemIdByValue(value)}")
                }

                override fun onListDialogClose() {

                }
            }
        )
        // The dialog is attached to the activity's fragment manager under the tag ListDialog.
        listDialog.show(
            activity.supportFragmentManager,
            "ListDialog"
        )
    }
}

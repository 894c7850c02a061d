/*
 * Mirrors text typed into a watched field into secondEditText.
 */
package k2m.koli

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class TenantDetailsActivitySecondFieldTextWatcher(
    private val secondEditText: EditText
) :
    TextWatcher {

    // Copies the edited text into the second field whenever the two differ
    override fun afterTextChanged(editable: Editable?) {
        val newText = editable.toString()
        // Skipping setText when the texts already match avoids replacing the second field's
        // content and firing its own text watchers for no change.
        if (newText != secondEditText.text.toString()) {
            secondEditText.setText(newText)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }
}

/*
 * Copies each finished edit of the watched text into a second edit text.
 */
package k2m.koli

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class MirrorTextWatcher(private val secondEditText: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val text = s.toString()
        // Skipping equal text avoids a needless setText, and it stops an endless echo when both
        // fields watch each other.
        if (text != secondEditText.text.toString()) {
            secondEditText.setText(text)
        }
    }
}

package k2m.koli.utils.filter

import android.text.InputFilter
import android.text.Spanned

/**
 * Lets only digits into the field: other typed or pasted characters are dropped.
 */
class DigitOnlyFilter : InputFilter {

    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
        val input = source?.subSequence(start, end) ?: return null
        // null keeps the input as it is.
        if (input.all { it.isDigit() }) return null
        return input.filter { it.isDigit() }
    }
}

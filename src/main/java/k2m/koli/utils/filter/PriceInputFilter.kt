package k2m.koli.utils.filter

import android.text.InputFilter
import android.text.Spanned
import android.text.method.DigitsKeyListener

import java.util.regex.Pattern

/**
 * Decimal key listener with no minus sign and a decimal point allowed.
 */
class PriceInputFilter : DigitsKeyListener(false, true) {

    companion object {

        fun get(): Array<InputFilter> {
            return arrayOf(PriceInputFilter())
        }

    }

    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {

        // Current text with the new input in place of the replaced range
        val destination = (dest ?: "").replaceRange(dstart, dend, source?.subSequence(start, end) ?: "").toString()

        // This checks the whole string. Returning an empty string drops the typed characters, and
        // a deletion already has an empty source.
        if (Pattern.matches(getPattern(), destination))
            return super.filter(source, start, end, dest, dstart, dend)
        else
            return ""

    }

    // Up to five integer digits, optionally a dot and up to two decimals
    private fun getPattern(): String {
        // For example, "12345.67" and "12." pass, while "123456" and "1.234" fail.
        return "[0-9]{1,5}([.]{1}||[.]{1}[0-9]{1,2})?"
    }

}

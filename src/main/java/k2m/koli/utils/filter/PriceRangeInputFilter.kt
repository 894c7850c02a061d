package k2m.koli.utils.filter

import android.text.InputFilter
import android.text.Spanned
import android.text.method.DigitsKeyListener

import java.util.regex.Pattern

import k2m.koli.utils.PriceUtils

/**
 * The bounds are applied on top of the format check, to the whole text after input. The minimum
 * is applied only once both decimals are typed, as a shorter entry may still grow to reach it.
 */
class PriceRangeInputFilter(private val minPrice: Int, private val maxPrice: Int) : DigitsKeyListener(false, true) {

    companion object {

        fun get(minPrice: Int, maxPrice: Int): Array<InputFilter> {
            return arrayOf(PriceRangeInputFilter(minPrice, maxPrice))
        }

    }

    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {

        // Current text with the new input put in place of the edited range
        val destination = (dest?.toString() ?: "").replaceRange(dstart, dend, source?.subSequence(start, end) ?: "")

        if (Pattern.matches(getPattern(), destination)) {

            val newPrice = PriceUtils.priceFromInputViewNoCurrency(destination)

            // Both ends are inclusive: with limits 0 and 500, "500" is kept and "501" is dropped.
            return if ((minPrice > newPrice && Pattern.matches("[0-9]+[.][0-9]{2}", destination)) || maxPrice < newPrice)
                ""
            else
                super.filter(source, start, end, dest, dstart, dend)

        } else
            return ""

    }

    // Integer digits, optionally a dot and up to two decimals
    private fun getPattern(): String {
        // Unlike PriceInputFilter, the integer part has no length limit, and only the range check
        // bounds it.
        return "[0-9]+([.]{1}||[.]{1}[0-9]{1,2})?"
    }

}

/*
 * Turns prices held as whole hundredths (an Int of 1250 means 12.50) into display and edit
 * strings, and parses edit strings back into hundredths. Each display method reads the locale,
 * symbol and format id from CompanyData on every call. Format id 1 puts the symbol after the
 * number, id 2 puts it before, and any other id uses the locale's own currency format. Where the
 * locale language is "ar", number-only formatting uses English separators.
 * priceToInputViewNoCurrency and priceFromInputViewNoCurrency form the editing pair, both using a
 * dot as the decimal mark.
 */
package k2m.koli.utils

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.ParsePosition
import java.util.Locale
import k2m.koli.CompanyData

object PriceUtils {

    /**
     * Formats 1 and 2 use the symbol stored in CompanyData, while every other id takes the symbol
     * of the currency carried by the locale's currency format.
     */
    fun currencySymbol(): String {
        return when (CompanyData.getCurrencyStringFormatId()) {
            1 -> CompanyData.getCurrencySymbol()
            2 -> CompanyData.getCurrencySymbol()
            else -> {
                val nf: NumberFormat = NumberFormat.getCurrencyInstance(CompanyData.getLocale())
                nf.getCurrency().getSymbol(CompanyData.getLocale())
            }
        }
    }

    fun priceToDisplay(price: Int?): String {
        // A null price yields "0" with no symbol and no fraction digits, unlike the formatted
        // branches.
        if (price == null) {
            return 0.toString()
        }
        // Dividing by 100.0 keeps the cents, so 123456 becomes 1234.56.
        val pricePrepared: Double = price / 100.0
        val currencySymbol: String = CompanyData.getCurrencySymbol()
        return when (CompanyData.getCurrencyStringFormatId()) {
            1 -> {
                var nfCurrency: NumberFormat =  if (CompanyData.getLocale().language == "ar") {
                    NumberFormat.getNumberInstance(Locale.ENGLISH)
                } else {
                    NumberFormat.getNumberInstance(CompanyData.getLocale())
                }
                nfCurrency.maximumFractionDigits = 2
                nfCurrency.minimumFractionDigits = 2
                // With a locale that groups by commas, 123456 gives "1,234.56 " followed by the
                // symbol.
                nfCurrency.format(pricePrepared) + " " + currencySymbol
            }
            2 -> {
                var nfCurrency: NumberFormat =  if (CompanyData.getLocale().language == "ar") {
                    NumberFormat.getNumberInstance(Locale.ENGLISH)
                } else {
                    NumberFormat.getNumberInstance(CompanyData.getLocale())
                }
                nfCurrency.maximumFractionDigits = 2
                nfCurrency.minimumFractionDigits = 2
                // The same 123456 gives the symbol directly followed by "1,234.56".
                currencySymbol + nfCurrency.format(pricePrepared)
            }
            else -> {
                var nfCurrency: NumberFormat =  NumberFormat.getCurrencyInstance(CompanyData.getLocale())
                // English locales show negatives in brackets: -500 becomes "(" plus the locale
                // currency symbol, then "5.00)".
                if (CompanyData.getLocale().getLanguage().startsWith("en")) {
                    (nfCurrency as DecimalFormat).negativePrefix = "(" + currencySymbol()
                    nfCurrency.negativeSuffix = ")"
                }
                nfCurrency.setMaximumFractionDigits(2)
                nfCurrency.setMinimumFractionDigits(2)
                val priceString = nfCurrency.format(pricePrepared)
                // Runs of whitespace in the formatted text collapse to a single space.
                val priceStringOneSpace = priceString.replace("\\s+".toRegex(), " ")
                priceStringOneSpace
            }
        }
    }

    /**
     * Uses the same branches as priceToDisplay but with no fraction digits, and NumberFormat
     * rounds half to even, so 12350 shows as 124 and 12250 as 122.
     */
    fun priceToDisplayNoFractions(price: Int?): String {
        if (price == null) {
            return 0.toString()
        }
        val pricePrepared: Double = price / 100.0
        val currencySymbol: String = CompanyData.getCurrencySymbol()
        return when (CompanyData.getCurrencyStringFormatId()) {
            1 -> {
                var nfCurrency: NumberFormat =  if (CompanyData.getLocale().language == "ar") {
                    NumberFormat.getNumberInstance(Locale.ENGLISH)
                } else {
                    NumberFormat.getNumberInstance(CompanyData.getLocale())
                }
                nfCurrency.maximumFractionDigits = 0
                nfCurrency.minimumFractionDigits = 0
                nfCurrency.format(pricePrepared) + " " + currencySymbol
            }
            2 -> {
                var nfCurrency: NumberFormat =  if (CompanyData.getLocale().language == "ar") {
                    NumberFormat.getNumberInstance(Locale.ENGLISH)
                } else {
                    NumberFormat.getNumberInstance(CompanyData.getLocale())
                }
                nfCurrency.maximumFractionDigits = 0
                nfCurrency.minimumFractionDigits = 0
                currencySymbol + nfCurrency.format(pricePrepared)
            }
            else -> {
                // Unlike priceToDisplay, this branch sets no bracket style for negatives.
                var nfCurrency: NumberFormat =  NumberFormat.getCurrencyInstance(CompanyData.getLocale())
                nfCurrency.setMaximumFractionDigits(0)
                nfCurrency.setMinimumFractionDigits(0)
                val priceString = nfCurrency.format(pricePrepared)
                val priceStringOneSpace = priceString.replace("\\s+".toRegex(), " ")
                priceStringOneSpace
            }
        }
    }

    /**
     * Uses two fixed fraction digits with locale grouping and no symbol, so 123456 gives
     * "1,234.56" where the locale groups with commas.
     */
    fun priceToDisplayNoCurrency(price: Int?): String {
        if (price == null) {
            return 0.toString()
        }
        val pricePrepared: Double = price / 100.0
        var nfCurrency: NumberFormat =  if (CompanyData.getLocale().language == "ar") {
            NumberFormat.getNumberInstance(Locale.ENGLISH)
        } else {
            NumberFormat.getNumberInstance(CompanyData.getLocale())
        }
        nfCurrency.maximumFractionDigits = 2
        nfCurrency.minimumFractionDigits = 2
        val priceString = nfCurrency.format(pricePrepared)
        return priceString
    }

        fun priceToInputViewNoCurrency(price: Int?): String {
            if (price == null) {
                return 0.toString()
            }
            // BigDecimal division by 100 is exact for any Int, so no floating-point rounding
            // enters and 1250 becomes 12.5.
            val pricePrepared = BigDecimal(price.toLong()).divide(BigDecimal(100))
            // The pattern has no grouping, so large values stay unbroken, and the two forced
            // fraction digits make 1250 render as "12.50".
            val nfCurrency = DecimalFormat("######.##")
            nfCurrency.maximumFractionDigits = 2
            nfCurrency.minimumFractionDigits = 2
            val priceString = nfCurrency.format(pricePrepared)
            // The pattern's separators follow the default locale, so a comma decimal mark becomes
            // a dot and any whitespace is removed.
            return priceString.replace(",", ".").replace("\\s+".toRegex(), "")
        }

        fun priceFromInputViewNoCurrency(price: String?): Int {
            // Null or empty input gives -1, as does text that fails to parse.
            if (price.isNullOrEmpty()) {
                return -1
            }
            val nf: DecimalFormat =  if (CompanyData.getLocale().language == "ar") {
                DecimalFormat.getInstance(Locale.ENGLISH) as DecimalFormat
            } else {
                DecimalFormat.getInstance(CompanyData.getLocale()) as DecimalFormat
            }
            nf.maximumFractionDigits = 2
            nf.minimumFractionDigits = 2
            // Dots become the locale's decimal separator before parsing, so "12.5" becomes "12,5"
            // in a comma locale and stays the same where the separator is already a dot.
            val newPrice = price!!.replace("\\.".toRegex(), ""+nf.decimalFormatSymbols.decimalSeparator)
            // The parsed number goes through its string form into BigDecimal before scaling, so
            // "12,5" yields 12.5 and then 1250. Parsing starts at the first character and stops at
            // the first one it cannot use.
            val newPriceParsed = BigDecimal((nf.parse(newPrice, ParsePosition(0)) ?: return -1).toString()).multiply(
                BigDecimal(100)
            )
            // toInt drops any digits beyond hundredths, so "1.239" gives 123.
            return newPriceParsed.toInt()
        }
}

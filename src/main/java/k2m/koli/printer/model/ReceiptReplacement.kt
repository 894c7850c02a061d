package k2m.koli.printer.model

import java.util.Date

import k2m.koli.CarData
import k2m.koli.CompanyData
import k2m.koli.MainScreenActivity
import k2m.koli.MainScreenActivity.getResString
import k2m.koli.R
import k2m.koli.model.ModelPaymentTransaction
import k2m.koli.model.ModelTax
import k2m.koli.utils.DateUtils
import k2m.koli.utils.PhoneFormatterNew
import k2m.koli.utils.PriceUtils
import k2m.koli.utils.PricingCalculations

/**
 * Each constant pairs a placeholder token with its own rendering; value is a var, so
 * getReplacementByValue matches against whatever token a constant holds at the time of the call.
 */
enum class ReceiptReplacement(var value: String) {
    AREA("#AREATEXT#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            // The label gets a colon, then getWhiteSpaces fills the gap so the value ends at
            // column 48; for example "Area:" (5 chars) with "Downtown" (8 chars) gets 35 spaces
            // between them.
            val stringLabel = "$value:"
            val stringValue = CompanyData.getAreaName()
            return "$stringLabel${getWhiteSpaces(stringLabel, stringValue!!)}$stringValue"
        }
    },
    CLIENT_PHONE("#CLIENTPHONETEXT#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            val stringLabel = "$value:"
            // The phone number is printed only in the form returned by getObscuredPhone, never as
            // stored in carData.
            val phoneAccuracy = PhoneFormatterNew(2, carData.cellPhoneNo).getObscuredPhone()
            return "$stringLabel${getWhiteSpaces(stringLabel, phoneAccuracy!!)}$phoneAccuracy"
        }
    },
    TICKET_NO("#TICKETNOTEXT#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            val stringLabel = "$value:"
            val stringValue = carData.ticketToDisplay
            return "$stringLabel${getWhiteSpaces(stringLabel, stringValue!!)}$stringValue"
        }
    },
    PAYMENTS("#PAYMENTS#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            val stringBuilder = StringBuilder()
            var hasPayment = false
            // A null payment list falls back to an empty list here, so no payments means an empty
            // result.
            for (p in carData.paymentList ?: ArrayList()) {
                // Coupon payments are left out of this section; VALIDATION_TEXT prints them
                // instead.
                if (p.coupon != null) {
                    continue
                }
                val pd = p.paymentDefinition
                // A payment is listed only when its definition exists, is not a money payment and
                // has a payment type other than 16; payments without a definition are skipped.
                if (pd != null && !pd.isMoneyPayment && pd.paymentType != 16) {
                    hasPayment = true
                    val stringLabel = "${pd.name}:"
                    // Amounts in this section are wrapped in parentheses, and each entry ends with
                    // its own newline.
                    val stringValue = "(" + PriceUtils.priceToDisplay(p.getAmount()) + ")"
                    stringBuilder.append(stringLabel).append(getWhiteSpaces(stringLabel, stringValue)).append(stringValue).append("\n")
                }
            }
            return if (hasPayment) stringBuilder.toString() else ""
        }
    },
    VALIDATION_TEXT("#VALIDATIONTEXT#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            val stringBuilder = StringBuilder()
            var validation: Boolean? = false
            // Only coupon payments are printed here, one line per coupon, which mirrors the coupon
            // filter in PAYMENTS.
            for (p in carData.paymentList) {
                if (p.coupon == null) continue
                validation = true
                // The coupon's partner name is the label when it is non-blank; otherwise the
                // company name is used, and in both cases surrounding whitespace is trimmed.
                val stringLabel: String = if (p.coupon.partnerName == null || p.coupon.partnerName!!.isBlank()) {
                    "${CompanyData.getName()?.trim()}:"
                } else {
                    "${p.coupon.partnerName!!.trim()}:"
                }
                val stringValue: String = "(" + PriceUtils.priceToDisplay(p.amount) + ")"
                stringBuilder.append(stringLabel).append(getWhiteSpaces(stringLabel, stringValue)).append(stringValue).append("\n")
            }
            return if (validation != null && validation) stringBuilder.toString() else ""
        }
    },
    /**
     * The logo yields no text from this enum, even when a label is supplied for it.
     */
    LOGO("#LOGO#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            return ""
        }
    },
    TOP_SECTION("#TOPSECTION#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            // This constant and several others below return the supplied text unchanged, so the
            // printed content comes entirely from the replacement map.
            return value
        }
    },
    PAYMENT_RECEIPT("#PAYMENTRECEIPT#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            return value
        }
    },
    VALET_SERVICES("#VALETSERVICES#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            return value
        }
    },
    DATE_TEXT("#DATETEXT#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            val stringLabel = "$value:"
            // A dateOut of 0 counts as not yet set, so the receipt shows the current location time
            // instead of a stored exit time.
            val currentTime = if (carData.dateOut == 0L) DateUtils.getCurrentLocationTimeMillis() else carData.dateOut
            // formatDate gives a value such as 2024-03-05, which is 10 characters and leaves
            // plenty of room for the label.
            val stringValue: String = DateUtils.getSimpleDateFormat(formatDate).format(Date(currentTime))
            return "$stringLabel${getWhiteSpaces(stringLabel, stringValue)}$stringValue"
        }
    },
    TIME_TEXT("#TIMETEXT#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            val stringLabel = "$value:"
            val currentTime = if (carData.dateOut == 0L) DateUtils.getCurrentLocationTimeMillis() else carData.dateOut
            val stringValue: String = DateUtils.getSimpleDateFormat(formatTime).format(Date(currentTime))
            return "$stringLabel${getWhiteSpaces(stringLabel, stringValue)}$stringValue"
        }
    },
    PARKING_FEES_TEXT("#PARKINGFEESTEXT#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            var localValue = value
            // When the car's payment pricing includes tax, the tax-included resource text is
            // appended to the label before the colon.
            localValue += if (carData.isPricingForPaymentsHaveTaxIncluded) " " + getResString(R.string.tax_included) else ""
            val stringLabel = "$localValue:"
            val stringValue = PriceUtils.priceToDisplay(carData.parkingAmount)
            return "$stringLabel${getWhiteSpaces(stringLabel, stringValue)}$stringValue"
        }
    },
    TIP_TEXT("#TIPTEXT#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            val stringLabel = "$value:"
            val stringValue = PriceUtils.priceToDisplay(carData.allTip)
            return "$stringLabel${getWhiteSpaces(stringLabel, stringValue!!)}$stringValue"
        }
    },
    CONVENIENCE_FEE_TEXT("#CONVENIENCEFEETEXT#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            val stringLabel = "$value:"
            val stringValue = PriceUtils.priceToDisplay(carData.allConvenienceFee)
            return "$stringLabel${getWhiteSpaces(stringLabel, stringValue!!)}$stringValue"
        }
    },
    ADDITIONAL_SERVICES_TEXT("#ADDITIONALSERVICESTEXT#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            val stringBuilder = StringBuilder()
            // The section starts with a heading line made from the supplied text, followed by one
            // line per ordered service.
            stringBuilder.append(value).append(":").append("\n")
            for (v in carData.orderedAdditionalServices) {
                // Each service label is its name plus either the tax-included text and a colon or
                // just a colon, depending on that service's own flag.
                val stringLabel = StringBuilder().append(v.serviceName).append(
                        if (v.isTaxIncluded) {
                            " ${getResString(R.string.tax_included)}:"
                        } else {
                            ":"
                        }).toString()
                val modelAdditionalService = CompanyData.getAdditionalServiceById(v.serviceId)
                var localValue: Int
                // A service whose catalog entry is recurring is charged once per day including the
                // first; a price of 500 for a car with staysForDays() of 2 prints 500 × 3 = 1500.
                if (modelAdditionalService != null && modelAdditionalService.isRecuring.toInt() == 1) {
                    localValue = v.price * (carData.staysForDays() + 1)
                } else if (modelAdditionalService != null && modelAdditionalService.typeId == 1L) {
                    localValue = CompanyData.getBumpTheLinePrice()
                } else {
                    // Services missing from the company catalog also fall through to the stored
                    // order price.
                    localValue = v.price
                }
                val stringValue = PriceUtils.priceToDisplay(localValue)
                stringBuilder.append(stringLabel).append(getWhiteSpaces(stringLabel, stringValue!!)).append(stringValue).append("\n")
            }
            // The excessive line is added only when the company enables the limit and the car has
            // at least one exceed count; its tax suffix follows the car's payment pricing flag,
            // not a per-service one.
            if (CompanyData.isExcessiveLimitEnabled() && carData.wcbExceedCountAll > 0) {
                val stringValue = MainScreenActivity.getResString(R.string.excessive_wcb_print_label)
                val stringLabel = StringBuilder().append(stringValue).append(
                        if (carData.isPricingForPaymentsHaveTaxIncluded) {
                            " ${getResString(R.string.tax_included)}:"
                        } else {
                            ":"
                        }).toString()
                val excessiveAmount = PricingCalculations.getExcessiveWCBAmount(carData, carData.pricing)
                val stringValue2 = PriceUtils.priceToDisplay(excessiveAmount)
                stringBuilder.append(stringLabel).append(getWhiteSpaces(stringLabel, stringValue2!!)).append(stringValue2).append("\n")
            }
            return stringBuilder.toString()
        }
    },
    /**
     * Additional-charge taxes are printed first, then included taxes marked with an asterisk; the
     * supplied text is appended as a footnote only when included taxes are present.
     */
    INCLUDED_TAXES("#TAXESINCLUDEDINPRICEINFO#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            val stringBuilder = StringBuilder()
            val additionalTaxes = carData.getCalculatedTaxes(ModelTax.TAX_TYPE.ADDITIONAL_CHARGE)
            // Taxes with a null or zero computed amount are dropped before grouping.
            val computedAdditionalTaxes = additionalTaxes.filter { (it.value ?: 0) > 0 }
            if (!computedAdditionalTaxes.isEmpty()) {
                val taxes = HashMap<ModelTax, Long?>()
                computedAdditionalTaxes
                        .forEach { (k, v) ->
                            val key = CompanyData.getTaxById(k)
                            key?.let {
                                // When several IDs resolve to equal ModelTax keys, their amounts
                                // are summed into one line.
                                if (!taxes.containsKey(it)) {
                                    taxes[it] = v
                                } else {
                                    val tmp = taxes[it]
                                    taxes[it] = (tmp ?: 0) + v!!
                                }
                            }
                        }
                // Lines are ordered by taxValue, highest first; toMap keeps that order because
                // Kotlin builds an insertion-ordered map.
                val sortedMaps = taxes.toList().sortedByDescending { it.first.taxValue }.toMap()
                sortedMaps.forEach { (t, u) ->
                    val stringLabel = "${t?.name} ${String.format("%.3f", t?.taxPercentValue)}%:"
                    val stringValue = PriceUtils.priceToDisplay(u!!.toInt())
                    // Each tax line is preceded by a newline, so non-empty output begins with a
                    // line break.
                    stringBuilder.append("\n").append(stringLabel).append(getWhiteSpaces(stringLabel, stringValue)).append(stringValue)
                }
            }

            val includedTaxes = carData.getCalculatedTaxes(ModelTax.TAX_TYPE.INCLUDED)
            val computedIncludedTaxes = includedTaxes.filter { (it.value ?: 0) > 0 }
            if (!computedIncludedTaxes.isEmpty()) {
                val taxes = HashMap<ModelTax, Long?>()
                computedIncludedTaxes
                        .forEach { (k, v) ->
                            val key = CompanyData.getTaxById(k)
                            key?.let {
                                if (!taxes.containsKey(it)) {
                                    taxes[it] = v
                                } else {
                                    val tmp = taxes[it]
                                    taxes[it] = (tmp ?: 0) + v!!
                                }
                            }
                        }
                val sortedMaps = taxes.toList().sortedByDescending { it.first.taxValue }.toMap()
                sortedMaps.forEach { (t, u) ->
                    val stringLabel = "* ${t?.name} ${String.format("%.3f", t?.taxPercentValue)}%:"
                    val stringValue = PriceUtils.priceToDisplay(u!!.toInt())
                    stringBuilder.append("\n").append(stringLabel).append(getWhiteSpaces(stringLabel, stringValue)).append(stringValue)
                }
                // A blank line separates the asterisked entries from the explanatory text they
                // refer to.
                stringBuilder.append("\n\n").append(value)
            }
            return stringBuilder.toString()
        }
    },
    SALES_TAXES("#TAXTEXT#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            val calculatedTaxes = carData.getCalculatedTaxes(ModelTax.TAX_TYPE.ADDITIONAL_CHARGE)
            // All additional-charge tax amounts are summed; when the total is not positive, the
            // line is omitted entirely.
            val total = calculatedTaxes.values.fold(0L) { acc, l -> acc + l!! }
            val stringBuilder = StringBuilder()
            if (total > 0) {
                val stringLabel = "$value:"
                val stringValue = PriceUtils.priceToDisplay(total.toInt())
                stringBuilder.append(stringLabel).append(getWhiteSpaces(stringLabel, stringValue)).append(stringValue)
            }
            return stringBuilder.toString()
        }
    },
    TOTAL_PAID_TEXT("#TOTALPAIDTEXT#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            val total = try {
                // Payments paid in full and coupons add nothing; every other payment adds its
                // amount and server tip, plus its convenience fee when the customer pays it. For
                // example, amount 1000 + fee 50 + tip 200 gives 1250.
                carData.paymentList.fold(0) { acc, mpt ->
                    if (mpt.paymentDefinition != null && mpt.paymentDefinition.paidInFull == 1 || mpt.coupon != null) {
                        return@fold acc
                    }
                    var result = acc + mpt.amount
                    if (mpt.paymentDefinition != null && mpt.paymentDefinition.isConveniencePaidByCustomer()) {
                        result += mpt.convenienceFee
                    }
                    result += mpt.serverTip
                    result
                }
            } catch (e: NullPointerException) {
                0
            }

            val stringBuilder = StringBuilder()
            // The range 0..47 yields 48 underscores, a rule the full width of the line, above the
            // total.
            for (c in 0..47) {
                stringBuilder.append("_")
            }
            stringBuilder.append("\n")
            // This label's tax suffix depends on carData.isTaxIncluded, a different flag from the
            // one used for parking fees.
            val stringLabel = StringBuilder(value).append(
                    if (carData.isTaxIncluded) {
                        " ${getResString(R.string.tax_included)}:"
                    } else {
                        ":"
                    }).toString()
            val stringValue = PriceUtils.priceToDisplay(total)

            return stringBuilder
                    .append(stringLabel)
                    .append(getWhiteSpaces(stringLabel, stringValue)).append(stringValue).toString()

        }
    },
    CC_PREFIX("#CCPREFIX#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            val listCreditCards = ArrayList<ModelPaymentTransaction>()
            val listCashPayments = ArrayList<ModelPaymentTransaction>()
            // Card payments are those with a non-blank card number; cash payments are non-coupon,
            // non-swipe, not paid in full and cash-enabled. A payment matching both rules appears
            // in both lists.
            for (payment in carData.paymentList) {
                if (payment.creditCardNumber != null && !payment.creditCardNumber.isBlank()) {
                    listCreditCards.add(payment)
                }
                val paymentDefinition = payment.paymentDefinition
                if (payment.coupon == null && paymentDefinition != null
                        && !paymentDefinition.isSwipeEnable()
                        && paymentDefinition.paidInFull == 0
                        && paymentDefinition.cashEnabled == 1) {
                    listCashPayments.add(payment)
                }
            }
            // With neither kind of payment present, the whole section is left out.
            if (listCreditCards.isEmpty() && listCashPayments.isEmpty()) return ""

            val stringBuilder = StringBuilder()
            // Cash lines come first and show the amount plus server tip, with no convenience fee.
            for (c in listCashPayments) {
                val stringLabel = "$value ${c.paymentTypeName}:"
                val stringValue = PriceUtils.priceToDisplay(c.amount + c.serverTip)
                stringBuilder.append(stringLabel)
                        .append(getWhiteSpaces(stringLabel, stringValue!!))
                        .append(stringValue).append("\n")
            }
            for (c in listCreditCards) {
                // The card label reads as the supplied text, the card type when non-blank, then
                // two asterisks before the stored card number.
                var stringLabelValue = value + if (c.creditCardType.isNotBlank()) " ${c.creditCardType}" else ""
                stringLabelValue += " **${c.creditCardNumber}"
                val paymentModel = c.paymentDefinition
                val stringLabel = StringBuilder(stringLabelValue).append(
                    when {
                        // The label suffix is a plain colon when there is no payment definition,
                        // swipe text for swipe-enabled definitions, and self-pay text otherwise.
                        paymentModel == null -> {
                            ":"
                        }
                        paymentModel.isSwipeEnable() -> {
                            " ${getResString(R.string.credit_card_swipe)}:"
                        }
                        else -> {
                            " ${getResString(R.string.credit_card_self_pay)}:"
                        }
                    }).toString()
                // Card totals add the convenience fee only when the customer pays it, then the
                // server tip.
                var amount: Int = c.amount
                if (paymentModel != null && paymentModel.isConveniencePaidByCustomer()) {
                    amount += c.convenienceFee
                }
                amount += c.serverTip
                val stringValue = PriceUtils.priceToDisplay(amount)
                stringBuilder.append(stringLabel)
                        .append(getWhiteSpaces(stringLabel, stringValue))
                        .append(stringValue).append("\n")
            }
            return stringBuilder.toString()
        }
    },
    CC_TRANSACTION_ID("#CCTRANSACTIONID#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            val list = carData.paymentList
            val filteredList = ArrayList<ModelPaymentTransaction>()
            for (l in list) {
                // Only payments with a non-blank authorization code get a line.
                if (l.creditCardAuthCode != null && !l.creditCardAuthCode.isBlank()) {
                    filteredList.add(l)
                }
            }
            if (filteredList.isEmpty()) return ""

            val stringBuilder = StringBuilder()
            for (f in filteredList) {
                stringBuilder.append("$value: ${f.creditCardAuthCode}")
                // Entries are separated by newlines with none after the last; the check compares
                // by identity with the list's final element.
                if (filteredList.size > 1 && f !== filteredList[filteredList.size - 1]){
                    stringBuilder.append("\n")
                }
            }
            return stringBuilder.toString()
        }
    },
    CC_NOTE("#CCNOTE#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            return value
        }
    },
    NOTE_SECTION("#NOTESSECTION#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            return value
        }
    },
    BOTTOM_SECTION("#BOTTOMSECTION#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            return value
        }
    },
    URL("#URL#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            return value
        }
    },
    PHONE("#PHONE#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            return value
        }
    },
    PARK_TIME_TEXT("#PARKTIMETEXT#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            val stringLabel = "$value:"
            // Park time runs from the UTC entry time to the UTC exit time, or to the current
            // server time while the exit timestamp is not positive.
            val parkTime = DateUtils.timeToDisplay(
                    (if (carData.dateOutUtcTimestamp > 0) {
                        carData.dateOutUtcTimestamp
                    } else {
                        DateUtils.getCurrentServerTimeMillis()
                    }) - carData.dateInUtcTimestamp, true);
            return "$stringLabel${getWhiteSpaces(stringLabel, parkTime!!)}$parkTime"
        }
    },
    DATE_IN_TEXT("#DATEINTEXT#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            val stringLabel = "$value:"
            // Entry date and time come from dateIn, unlike DATE_TEXT and TIME_TEXT, which use the
            // exit time.
            val stringValue: String = DateUtils.getSimpleDateFormat(formatDate).format(Date(carData.dateIn))
            return "$stringLabel${getWhiteSpaces(stringLabel, stringValue)}$stringValue"
        }
    },
    TIME_IN_TEXT("#TIMEINTEXT#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            val stringLabel = "$value:"
            val stringValue: String = DateUtils.getSimpleDateFormat(formatTime).format(Date(carData.dateIn))
            return "$stringLabel${getWhiteSpaces(stringLabel, stringValue)}$stringValue"
        }
    },
    PLATE("#PLATE#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            val stringLabel = "$value:"
            val stringValue: String? = carData.plate
            val stringBuilder = StringBuilder()
            stringBuilder.append(stringLabel)
            // A null or blank plate prints the label alone, with no padding.
            if (stringValue != null && !stringValue.isBlank()) {
                stringBuilder.append(getWhiteSpaces(stringLabel, stringValue))
                        .append(stringValue)
            }
            return stringBuilder.toString()
        }
    },
    TICKET_ID("#TICKETIDTEXT#") {
        override fun getWholeLine(value: String, carData: CarData): String {
            val ticketPrefix = carData.ticketIDPrefix
            // The ticket number is zero-padded to six digits, so 42 becomes 000042; this line uses
            // a single space instead of right alignment.
            val ticketValue = String.format("%06d", carData.ticketID)
            return "$value: $ticketPrefix$ticketValue"
        }
    };

    /**
     * Implementations receive the label text for their token and return the printable fragment;
     * every constant shown returns a non-null string.
     */
    abstract fun getWholeLine(value: String, carData: CarData): String?
    fun replace(replaceData: Map<ReceiptReplacement, String?>?, carData: CarData): String? {
        // A null map or a missing constant yields an empty string without calling getWholeLine,
        // while a key mapped to null renders with an empty label.
        return if (replaceData != null && replaceData.containsKey(this)) {
            getWholeLine(replaceData[this] ?: "", carData)
        } else ""
    }

    fun replaceTitle(replaceData: Map<ReceiptReplacement, String?>?): String? {
        // Only the label and a colon are produced here, with no value lookup in CarData.
        return if (replaceData != null && replaceData.containsKey(this)) {
            "${replaceData[this]}:"
        } else ""
    }

    companion object {
        /**
         * formatTime uses a 12-hour clock with an AM/PM marker, so 14:05 prints as 02:05 PM.
         */
        const val formatDate = "yyyy-MM-dd"
        const val formatTime = "hh:mm a"
        fun getReplacementByValue(value: String): ReceiptReplacement? {
            // Tokens are matched by exact, case-sensitive string equality in declaration order; an
            // unknown token yields null.
            for (emn in values()) {
                if (emn.value == value) {
                    return emn
                }
            }
            return null
        }

        // Pads label and value to a 48-character line; if they don't fit, the value moves to a new line, right-aligned
        fun getWhiteSpaces(stringLabel: String, stringValue: String): String {
            // For example, a 10-character label and an 8-character value leave 48 - 10 - 8 = 30
            // spaces on a single line.
            var whiteSpaces = 48 - stringLabel.length - stringValue.length
            if (whiteSpaces > 0) {
                val stringBuilder = StringBuilder()
                for (i in 0 until whiteSpaces) {
                    stringBuilder.append(" ")
                }
                return stringBuilder.toString()
            }
            // A gap of exactly zero also takes this branch, so a 28-character label with a
            // 20-character value wraps. When the value is 48 characters or longer, no padding
            // spaces are added.
            whiteSpaces = 48 - stringValue.length
            val stringBuilder = StringBuilder()
            // The leading space ends the label line; the value then starts a new line, padded so
            // that it ends at column 48.
            stringBuilder.append(" \n")
            for (i in 0 until whiteSpaces) {
                stringBuilder.append(" ")
            }
            return stringBuilder.toString()
        }
    }
}

/*
 * Holds a cashier's shift totals and renders them as a printable ticket in two layouts: centerData
 * and leftData give plain-text blocks split by newlines, while toString joins the same header and
 * figures into one string separated by HTML line breaks. Both layouts read the employee and
 * company names from CompanyData, fetch labels through MainScreenActivity.getResString, and format
 * every money field with PriceUtils.priceToDisplay. Reading leftData or calling toString stamps
 * timeOut with the current location time, so fill the fields before rendering. Any change to one
 * layout must also be made to the other to keep them alike.
 */
package k2m.koli.model

import java.util.Date

import k2m.koli.CompanyData
import k2m.koli.MainScreenActivity
import k2m.koli.R
import k2m.koli.utils.DateUtils
import k2m.koli.utils.PriceUtils

class CashierTicket {

    var employeeName: String? = null
    var carsCollected: Int = 0
    var cashCount: Int = 0
    var cashAmount: Int = 0
    var cashTotalAmountExcTips: Int = 0
    var cashTotalAmountIncTips: Int = 0
    var cashTip: Int = 0
    var creditCardCount: Int = 0
    var creditCardAmount: Int = 0
    var creditCardTip: Int = 0
    /**
     * Printed exactly as stored; unlike timeOut, neither renderer overwrites it.
     */
    var timeIn: String? = null
    var timeOut: String? = null
    var date: String? = null
    var revenue: Int = 0
    var takeCCTipsFromCash: Byte = 0
    var validationAmount: Int = 0
    var validationCount: Int = 0
    /**
     * Optional per-validator breakdown. When it is null the ticket ends after the validation total
     * line; otherwise each entry adds one indented line, in list order.
     */
    var validations: List<CashierValidation>? = null

    /**
     * Header block: the current employee's name on one line, then the company name and area name
     * joined by " - ". The employee lookup is asserted non-null, so an id that matches no employee
     * throws here.
     */
    val centerData: String
        get() {
            val sb = StringBuilder()
            val data = CompanyData.getEmployeeById(CompanyData.getEmployeeId().toLong())
            sb.append(data!!.name).append("\n").append(CompanyData.getName())
                    .append(" - ").append(CompanyData.getAreaName())
            return sb.toString()
        }

    val leftData: String
        get() {
            // Overwrites timeOut on every read, so two reads a minute apart print different
            // check-out times; the pattern is a 12-hour clock with an AM/PM marker.
            timeOut = DateUtils.getSimpleDateFormat("hh:mm aa").format(Date(DateUtils.getCurrentLocationTimeMillis()))
            val sb = StringBuilder()

            // Transactions collected adds three counts: 4 card, 6 cash and 2 validations print 10.
            // The cash and card lines show the count, the amount in parentheses, then the tip in
            // parentheses, and a blank line comes before the validation total.
            sb.append(MainScreenActivity.getResString(R.string.time_in))
                    .append(" ").append(timeIn).append("\n")
                    .append(MainScreenActivity.getResString(R.string.time_out))
                    .append(" ").append(timeOut).append("\n")
                    .append(MainScreenActivity.getResString(R.string.cashier_ticket_transactions_collected))
                    .append(" ").append(creditCardCount + cashCount + validationCount).append("\n")
                    .append(MainScreenActivity.getResString(R.string.cashier_ticket_cash))
                    .append(" ").append(cashCount).append(" (").append(PriceUtils.priceToDisplay(cashAmount))
                    .append(") / ").append(MainScreenActivity.getResString(R.string.cashier_ticket_plus_tips))
                    .append(" (").append(PriceUtils.priceToDisplay(cashTip)).append(")").append("\n")
                    .append(MainScreenActivity.getResString(R.string.cashier_ticket_credit_card))
                    .append(" ").append(creditCardCount).append(" (").append(PriceUtils.priceToDisplay(creditCardAmount))
                    .append(") / ").append(MainScreenActivity.getResString(R.string.cashier_ticket_plus_tips))
                    .append(" (").append(PriceUtils.priceToDisplay(creditCardTip)).append(")").append("\n")
                    .append(MainScreenActivity.getResString(R.string.cashier_ticket_total_cash_incl_tips))
                    .append(" ").append(PriceUtils.priceToDisplay(cashTotalAmountIncTips)).append("\n")
                    .append(MainScreenActivity.getResString(R.string.cashier_ticket_total_cash_excl_tips))
                    .append(" ").append(PriceUtils.priceToDisplay(cashTotalAmountExcTips)).append("\n\n")
                    .append(MainScreenActivity.getResString(R.string.cashier_ticket_validation))
                    .append(" ").append(validationCount).append(" (").append(PriceUtils.priceToDisplay(validationAmount)).append(")").append("\n")

            // Without a breakdown the text stops at the validation total; this check is what
            // covers the !! on the next line.
            if (validations == null) return sb.toString()
            for (validation in validations!!) {
                // Each entry prints as " validator/coupon: count (amount)", with a leading space
                // that indents it under the validation total.
                sb.append(" ").append(validation.validator).append("/").append(validation.coupon)
                        .append(": ").append(validation.count).append(" ").append("(").append(PriceUtils.priceToDisplay(validation.amount)).append(")").append("\n")
            }

            return sb.toString()
        }

    /**
     * Gives the same figures as centerData followed by leftData, but joined with <br/> instead of
     * newlines and with a double break before the validation section, so the result is HTML-ready
     * text. It repeats the timeOut stamp and the non-null employee lookup.
     */
    override fun toString(): String {
        timeOut = DateUtils.getSimpleDateFormat("hh:mm aa").format(Date(DateUtils.getCurrentLocationTimeMillis()))
        val sb = StringBuilder()
        val data = CompanyData.getEmployeeById(CompanyData.getEmployeeId().toLong())
        sb.append(data!!.name).append("<br/>").append(CompanyData.getName())
                .append(" - ").append(CompanyData.getAreaName()).append("<br/>")

                .append(MainScreenActivity.getResString(R.string.time_in))
                .append(" ").append(timeIn).append("<br/>")
                .append(MainScreenActivity.getResString(R.string.time_out))
                .append(" ").append(timeOut).append("<br/>")
                .append(MainScreenActivity.getResString(R.string.cashier_ticket_transactions_collected))
                .append(" ").append(creditCardCount + cashCount + validationCount).append("<br/>")
                .append(MainScreenActivity.getResString(R.string.cashier_ticket_cash))
                .append(" ").append(cashCount).append(" (").append(PriceUtils.priceToDisplay(cashAmount))
                .append(") / ").append(MainScreenActivity.getResString(R.string.cashier_ticket_plus_tips))
                .append(" (").append(PriceUtils.priceToDisplay(cashTip)).append(")").append("<br/>")
                .append(MainScreenActivity.getResString(R.string.cashier_ticket_credit_card))
                .append(" ").append(creditCardCount).append(" (").append(PriceUtils.priceToDisplay(creditCardAmount))
                .append(") / ").append(MainScreenActivity.getResString(R.string.cashier_ticket_plus_tips))
                .append(" (").append(PriceUtils.priceToDisplay(creditCardTip)).append(")").append("<br/>")
                .append(MainScreenActivity.getResString(R.string.cashier_ticket_total_cash_incl_tips))
                .append(" ").append(PriceUtils.priceToDisplay(cashTotalAmountIncTips)).append("<br/>")
                .append(MainScreenActivity.getResString(R.string.cashier_ticket_total_cash_excl_tips))
                .append(" ").append(PriceUtils.priceToDisplay(cashTotalAmountExcTips)).append("<br/><br/>")
                .append(MainScreenActivity.getResString(R.string.cashier_ticket_validation))
                .append(" ").append(validationCount).append(" (").append(PriceUtils.priceToDisplay(validationAmount)).append(")").append("<br/>")


        if (validations == null) return sb.toString()
        for (validation in validations!!) {
            sb.append(" ").append(validation.validator).append("/").append(validation.coupon)
                    .append(": ").append(validation.count).append(" ").append("(").append(PriceUtils.priceToDisplay(validation.amount)).append(")").append("<br/>")
        }
        return sb.toString()
    }


    /**
     * One row of the validation breakdown; amount goes through priceToDisplay like the ticket
     * totals.
     */
    class CashierValidation {
        var validator: String? = null
        var coupon: String? = null
        var count: Int = 0
        var amount: Int = 0
    }

    companion object {

        /**
         * A getter, not a stored value: each access builds a new, empty CashierValidation.
         */
        val cashierValidationInstance: CashierValidation
            get() = CashierValidation()
    }
}

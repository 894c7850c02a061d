/*
 * Gathers the data for one shift report: shift info, counters, payments, employee activity,
 * several statistic lists, validation entries, bulk transfer lines, and optional collection split
 * and employee payment sections. Revenue totals are held as Ints and turned into display text only
 * by the getters, through PriceUtils.priceToDisplay. Every list and section starts non-null and
 * empty, except collectionsSplit and employeePayment, which stay null until assigned, so readers
 * must null-check those two.
 */
package k2m.koli.model

import java.util.ArrayList

import k2m.koli.model.ShiftReport.ModelShiftCollectionsSplit
import k2m.koli.model.ShiftReport.ModelShiftEmployeePayments
import k2m.koli.model.ShiftReport.ModelShiftService
import k2m.koli.model.ShiftReport.ModelShiftStatisticField
import k2m.koli.model.ShiftReport.ModelShiftValidation
import k2m.koli.model.ShiftReport.ModelSupplementalShift
import k2m.koli.utils.PriceUtils

class ModelShiftReport {
    var shiftInfo: ModelShiftInfo = ModelShiftInfo()
    var counters: ModelCounters = ModelCounters()
    var shiftPayments: ModelShiftPayments = ModelShiftPayments()
    var employeeActivityList: ArrayList<ModelEmployeeActivity> = ArrayList()

    var statistics: ArrayList<ModelShiftStatisticField> = ArrayList()
    var paymentAndTips: ArrayList<ModelShiftStatisticField> = ArrayList()
    var services: ArrayList<ModelShiftService> = ArrayList()
    var validations: ArrayList<ModelShiftValidation> = ArrayList()
    var validations2: ArrayList<ModelShiftValidation> = ArrayList()
    var bulkTransfer: ArrayList<String> = ArrayList()
    var revenueStats: ArrayList<ModelShiftStatisticField> = ArrayList()
    var vehicleStats: ArrayList<ModelShiftStatisticField> = ArrayList()
    var ticketBreakDown: ArrayList<ModelShiftStatisticField> = ArrayList()
    var parkingStatistics: ArrayList<ModelShiftStatisticField> = ArrayList()
    var additionalServicesStatistics: ArrayList<ModelShiftStatisticField> = ArrayList()
    var supplementalShift: ModelSupplementalShift = ModelSupplementalShift()
    var isUseValidation2: Boolean = false
    var totalRevenue: Int = 0
    var validationTotalRevenue: Int = 0
    var totalValidationCount: Int = 0
    var totalValidationRevenue: Int = 0
    var totalEValidationCount: Int = 0
    var totalEValidationRevenue: Int = 0
    var collectionsSplit: ModelShiftCollectionsSplit? = null
    var employeePayment: ModelShiftEmployeePayments? = null

    fun getTotalRevenueAsString(): String {
        return PriceUtils.priceToDisplay(totalRevenue)
    }

    fun getValidationTotalRevenueAsString(): String {
        return PriceUtils.priceToDisplay(validationTotalRevenue)
    }

    fun getValidationSumAsString(): String {
        // The two revenue fields are added as Ints before formatting, for example 150 and 250 are
        // formatted as 400, and a sum past Int.MAX_VALUE wraps to a negative value.
        return PriceUtils.priceToDisplay(totalValidationRevenue + totalEValidationRevenue)
    }

    /**
     * Joins the lines with a newline between entries and none after the last, so ["A","B","C"]
     * gives "A\nB\nC", a single entry gives just that entry and an empty list gives "".
     */
    fun getBulkTransferToDisplay(): String {
        val sb = StringBuilder()
        var indx = 0
        for (item in bulkTransfer) {
            sb.append(item)
            // The check uses the running index rather than the string's value, so a duplicate of
            // the last line earlier in the list still gets its newline.
            if (indx != bulkTransfer.size - 1) {
                sb.append("\n")
            }

            indx++
        }
        return sb.toString()
    }

}

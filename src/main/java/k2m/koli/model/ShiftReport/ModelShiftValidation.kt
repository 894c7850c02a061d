package k2m.koli.model.ShiftReport

import k2m.koli.utils.PriceUtils

/**
 * One validation partner of the shift report's validation split: paper validations (count,
 * revenue) and electronic ones (eCount, eRevenue); amounts in cents.
 */
class ModelShiftValidation {
    var id: Long = 0
    var name: String? = ""
    var count: Int = 0
    var revenue: Int = 0
    var eCount: Int = 0
    var eRevenue: Int = 0

    fun getRevenueAsString(): String {
        return PriceUtils.priceToDisplay(revenue)
    }

    fun getRevenueAndERevenueAsString(): String {
        return PriceUtils.priceToDisplay(revenue + eRevenue)
    }
}

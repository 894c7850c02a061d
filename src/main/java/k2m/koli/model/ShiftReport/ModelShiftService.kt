package k2m.koli.model.ShiftReport

import k2m.koli.utils.PriceUtils

/**
 * One service of the shift report's service split; revenue in cents.
 */
class ModelShiftService {
    var id: Long = 0
    var name: String? = ""
    var count: Int = 0
    var revenue: Int = 0

    fun getRevenueAsString(): String {
        return PriceUtils.priceToDisplay(revenue)
    }
}

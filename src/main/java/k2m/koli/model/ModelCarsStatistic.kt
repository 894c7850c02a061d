/*
 * Holds car statistics as strings, plus a list of payment statistics.
 */
package k2m.koli.model

class ModelCarsStatistic {
    var requested: String? = null
    var checkIn: String? = null
    var checkOut: String? = null
    var parked: String? = null
    var paperRation: String? = null
    var revenue: String? = null
    var lateReturn: String? = null
    /**
     * Created empty on first read, so callers can add entries without a null check.
     */
    var paymentStatistics: ArrayList<ModelPaymentStatistics>? = null
        get() {
            if (field == null) field = ArrayList()
            return field
        }
}

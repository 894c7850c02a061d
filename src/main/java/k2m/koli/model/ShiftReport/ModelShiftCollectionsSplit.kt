/*
 * Holds shift-wide totals beside an optional per-employee list; nothing here derives the totals
 * from that list.
 */
package k2m.koli.model.ShiftReport

data class ModelShiftCollectionsSplit(
    var totalCash: Int = 0,
    var totalCashTip: Int = 0,
    var totalNonCashTip: Int = 0,
    var totalValidations: Int = 0,
    var totalDuration: Float = 0F,
    var totalCarsIn: Int = 0,
    var totalCarsOut: Int = 0,
    var collectionsEmployeeSplit: List<ModelShiftCollectionsEmployeeSplit>? = null
)

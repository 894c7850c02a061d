/*
 * Holds one employee's shift totals for cash, tips, validations, cars and duration, each starting
 * at zero.
 */
package k2m.koli.model.ShiftReport

data class ModelShiftCollectionsEmployeeSplit(
    var employeeId: Long = 0L,
    var employeeName: String? = null,
    var cash: Int = 0,
    var cashTip: Int = 0,
    var nonCashTip: Int = 0,
    var duration: Float = 0F,
    var validations: Int = 0,
    var carsIn: Int = 0,
    var carsOut: Int = 0
)

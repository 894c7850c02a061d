package k2m.koli.model

class ModelShiftInfo {
    var startTime: Long = 0
    var startTimeUTC: Long = 0
    var endTime: Long = 0
    var endTimeUTC: Long = 0
    var endShiftEmployeeId: Long = 0
    var endShiftEmployeeName: String? = null
    var notes: String? = null
    var depositNumber: String? = null
    var id: Long = 0
    /**
     * Expected to hold one of the SHIFT_TYPE constants below, which are Byte to match.
     */
    var dictShiftType: Byte = 0

    companion object {
        //values of shift type
        const val SHIFT_TYPE_DEFAULT: Byte = 0// 0 means default shift
        const val SHIFT_TYPE_PARKER: Byte = 1 // 1 means 'Parker' shift
        const val SHIFT_TYPE_SUPPLEMENTAL: Byte = 2 // 2 means 'Supplemental' shift
    }
}

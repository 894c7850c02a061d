/*
 * Data holder for an employee's id, name and role, plus clock-in and clock-out times with separate
 * UTC-named fields.
 */
package k2m.koli.model

data class ModelEmployeeActivity(
    var employeeId: Long = 0,
    var name: String? = null,
    var roleId: Int = 0,
    var roleName: String? = null,
    var clockIn: Long = 0,
    var clockInUTC: Long = 0,
    var clockOut: Long = 0,
    var clockOutUTC: Long = 0
)

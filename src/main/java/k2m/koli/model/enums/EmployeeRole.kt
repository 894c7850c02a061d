/*
 * Two employee roles, with numeric ids 3 and 8; no lookup by id is defined.
 */
package k2m.koli.model.enums

enum class EmployeeRole (val id: Int) {
    CASHIER (3),
    BELLMAN (8);
}

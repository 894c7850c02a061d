/*
 * Holds a shift's employees and payments as two independent mutable lists, each appended to and
 * searched by id.
 */
package k2m.koli.model.ShiftReport

import java.util.ArrayList

import k2m.koli.model.ModelPayment

data class ModelShiftEmployeePayments(var employees: ArrayList<ModelShiftEmployee> = ArrayList(),
                                      var payments: ArrayList<ModelPayment> = ArrayList()) {

    fun addEmployee(employee: ModelShiftEmployee){
        this.employees.add(employee)
    }

    fun addPayment(payment: ModelPayment){
        this.payments.add(payment)
    }

    /**
     * First match wins, so a duplicate employee id leaves the later entry unreachable; null if
     * absent.
     */
    fun findEmployee(employeeId: Long): ModelShiftEmployee?{
        for (employee in this.employees) {
            if(employee.id == employeeId){
                return employee
            }
        }
        return null
    }

    /**
     * Searches only this list, not the payments held inside each employee.
     */
    fun findPayment(paymentId: Long): ModelPayment?{
        for (payment in this.payments) {
            if(payment.id == paymentId){
                return payment
            }
        }
        return null
    }
}

/*
 * Keeps one employee's payments in a mutable list, appended in call order and looked up by id.
 */
package k2m.koli.model.ShiftReport

import java.util.ArrayList

import k2m.koli.model.ModelPayment

data class ModelShiftEmployee(var id: Long = 0L,
                              var name: String? = null,
                              var payments: ArrayList<ModelPayment> = ArrayList()) {

    fun addPayment(payment: ModelPayment){
        this.payments.add(payment)
    }

    /**
     * Scans in order and returns the first id match, or null; duplicate ids hide later entries.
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

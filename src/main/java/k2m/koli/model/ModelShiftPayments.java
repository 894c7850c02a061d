/*
 * Holds payment totals for a shift, one per payment kind, next to a list that breaks the amounts
 * down by employee.
 */
package k2m.koli.model;

import java.util.ArrayList;

public class ModelShiftPayments {
    public ArrayList<EmployeeShiftPayment> employeePaymentList = new ArrayList<>();
    public int totalCreditCard, totalComp, totalValidate, totalTip, totalGiftCard, totalCash;


    @Deprecated
    public class EmployeeShiftPayment{
        public long employeeId;
        public String employeeName;
        public int creditCardAmount, compAmount, validateAmount;
        public int tip, giftCardAmount, cashAmount;
    }
}

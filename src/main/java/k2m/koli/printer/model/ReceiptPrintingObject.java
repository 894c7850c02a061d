package k2m.koli.printer.model;

import k2m.koli.CarData;
import k2m.koli.model.ModelPaymentTransaction;

/**
 * Receipt object for printing. Contains full car data and the payment transaction
 * that should be printed
 */

public class ReceiptPrintingObject {

    private CarData carData;
    private ModelPaymentTransaction transaction;

    /**
     * Both references are stored as given, with no copy and no null check.
     */
    public ReceiptPrintingObject(CarData carData, ModelPaymentTransaction transaction) {
        this.carData = carData;
        this.transaction = transaction;
    }

    public CarData getCarData() {
        return carData;
    }

    public ModelPaymentTransaction getTransaction() {
        return transaction;
    }
}

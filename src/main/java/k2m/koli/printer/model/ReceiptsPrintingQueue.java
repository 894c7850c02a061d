/*
 * Keeps ReceiptPrintingObject entries waiting to be printed in one lazily created, process-wide
 * list. getNext only peeks at the head, so an entry stays queued until remove is called with it.
 * hasReceiptForCarId can move a car's receipt to the front.
 */
package k2m.koli.printer.model;

import java.util.ArrayList;
import java.util.List;

public class ReceiptsPrintingQueue {

    private static ReceiptsPrintingQueue _instance;

    private List<ReceiptPrintingObject> queue = new ArrayList<>();

    private ReceiptsPrintingQueue() {}

    public static ReceiptsPrintingQueue getInstance() {
        if (_instance == null) {
            _instance = new ReceiptsPrintingQueue();
        }
        return _instance;
    }

    public void add(ReceiptPrintingObject printingObject) {
        queue.add(printingObject);
    }

    public void remove(ReceiptPrintingObject printingObject) {
        queue.remove(printingObject);
    }

    /**
     * Returns null when the queue is empty, without removing anything.
     */
    public ReceiptPrintingObject getNext() {
        if (queue.size() == 0) {
            return null;
        }
        return queue.get(0);
    }

    public boolean hasNext() {
        return queue.size() > 0;
    }

    /**
     * Finds the first receipt whose car id equals carId. With setToFirst, it moves that receipt to
     * index 0 and keeps the others in their relative order.
     */
    public boolean hasReceiptForCarId(String carId, boolean setToFirst) {
        ReceiptPrintingObject printingObject = null;
        for (ReceiptPrintingObject receipt : queue) {
            if (receipt.getCarData().getId().equals(carId)) {
                printingObject = receipt;
                break;
            }
        }

        if (setToFirst && (printingObject != null)) {
            queue.remove(printingObject);
            queue.add(0, printingObject);
        }


        return printingObject != null;
    }
}

package k2m.koli;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import k2m.koli.model.ModelShiftReport;

public class Printer {

    static int printer_state;
    public static boolean showWaitDialog;
    /**
     * Starts at 103, one of the waiting statuses, so a task polls until something outside this
     * class changes status.
     */
    public int status = 103;
    public boolean retryPrint = false;

    private PrintCallback callback;
    private PrintReportCallback reportCallback;
    public CarData carData;
    private ModelShiftReport shiftReport;
    private String error_msg;
    private Handler mainPrinterHandler;
    String ticketNo;

    /**
     * Inner (non-static) task: it reads the enclosing printer's status, retryPrint, callbacks and
     * handler, and writes the shared error_msg, so two tasks on one Printer overwrite each other's
     * message.
     */
    public class PrintTask extends AsyncTask<Void,Void, Integer>{
        public static final int PRINT_TYPE_TICKET = 1;
        public static final int PRINT_TYPE_SHIFT_REPORT = 2;
        public static final int PRINT_TYPE_RECEIPT = 3;
        public static final int PRINT_TYPE_TICKET_RUNNER = 4;
        public static final int PRINT_TYPE_CASHIER = 5;
        public static final int PRINT_TYPE_CHECKOUT_RECEIPT = 6;

        final int STATUS_PRINTER_SUCCESS = 1;
        final int STATUS_PRINTER_ERROR = 2;
        /**
         * Type 1 (ticket) is only a default; every constructor overwrites it.
         */
        int type = PRINT_TYPE_TICKET;
        private String carId;
        private CarData carData;
        ModelShiftReport shiftReport;

        public PrintTask(int type, ModelShiftReport report)
        {
            this.type = type;
            shiftReport = report;
        }
        public PrintTask(int type, CarData car)
        {
            this.type = type;
            carData = car;
            // car must be non-null; its id is copied for the receipt types.
            carId = carData.getId();
        }

        /**
         * Only the id is kept; carData stays null on this path.
         */
        public PrintTask(int type, String car)
        {
            this.type = type;
            carId = car;
        }
        /**
         * No car id or report is set, so only the types that take neither can succeed.
         */
        public PrintTask(int type)
        {
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            // callback takes precedence: when it is set, reportCallback is never notified, here or
            // in onPostExecute.
            if(callback != null)
            {
                callback.onPrintPreExecute(ticketNo,showWaitDialog);
            }
            else
            {
                if(reportCallback != null)
                {
                    // This is the task's own shiftReport, which shadows the outer field; it is
                    // null unless the report constructor was used.
                    reportCallback.onPrintPreExecute(shiftReport);
                }
            }
            super.onPreExecute();
        }
        @Override
        protected Integer doInBackground(Void... params) {
            error_msg =  "";

            // we need to check printer status: wait while it is 103, 102 or 100.
            int i = 0;
            // At least five one-second polls unless status leaves 103/102/100 or retryPrint is
            // raised; while status stays 100 the loop keeps going past five tries with no upper
            // bound.
            while (i < 5 || status == 100) {

                // Setting retryPrint from outside aborts the wait with an error; the flag is
                // consumed here, so it cancels only one task.
                if(retryPrint){
                    retryPrint = false;
                    error_msg = "";
                    Log.v("Printer"," STATUS_PRINTER_ERROR " + i);
                    return STATUS_PRINTER_ERROR;
                }
                i++;

                Log.v("Printer"," try to connect: " + i);

                if (status == 103
                        || status == 102
                        || status == 100)
                {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Log.v("Printer"," try to connect: " + i + " and break");
                    break;
                }
            }
            // Still in a waiting status after the loop means the printer never became ready, so
            // nothing is printed.
            if (status == 103
                    || status == 102
                    || status == 100) {
                try {
                    error_msg = MainScreenActivity.getResString(R.string.printer_connection_problem);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // If the resource lookup throws, a Looper is prepared on this worker thread
                    // and the lookup runs once more; a second failure propagates out of
                    // doInBackground.
                    Looper.prepare();
                    error_msg = MainScreenActivity.getResString(R.string.printer_connection_problem);
                }
                return STATUS_PRINTER_ERROR;
            }

            if(error_msg.length() == 0)
            {
                switch (type)
                {
                    case PRINT_TYPE_TICKET:
                        if (printTicket())
                        {
                            return STATUS_PRINTER_SUCCESS;
                        }
                        else
                        {
                            error_msg = MainScreenActivity.getResString(R.string.printer_connection_problem);
                            return STATUS_PRINTER_ERROR;
                        }
                    case PRINT_TYPE_TICKET_RUNNER:
                        if (printTicketForRunner()) {
                            return STATUS_PRINTER_SUCCESS;
                        }
                        else
                        {
                            error_msg = MainScreenActivity.getResString(R.string.printer_connection_problem);
                            return STATUS_PRINTER_ERROR;
                        }

                    case PRINT_TYPE_CASHIER:
                        if (printCashier()) {
                            return STATUS_PRINTER_SUCCESS;
                        }
                        else
                        {
                            error_msg = MainScreenActivity.getResString(R.string.printer_connection_problem);
                            return STATUS_PRINTER_ERROR;
                        }
                    case PRINT_TYPE_CHECKOUT_RECEIPT:
                        if (printCheckoutReceipt(carId)) {
                            return STATUS_PRINTER_SUCCESS;
                        }
                        else
                        {
                            error_msg = MainScreenActivity.getResString(R.string.printer_connection_problem);
                            return STATUS_PRINTER_ERROR;
                        }
                    case PRINT_TYPE_RECEIPT:
                        if (printReceipt(carId)) {return STATUS_PRINTER_SUCCESS;}
                        else {
                            error_msg = MainScreenActivity.getResString(R.string.printer_connection_problem);
                            return STATUS_PRINTER_ERROR;
                        }
                    case PRINT_TYPE_SHIFT_REPORT:
                        // A task built without a report fails here with the connection message
                        // rather than a null dereference.
                        if ((shiftReport != null) && printShiftReport(shiftReport))
                        {
                            return STATUS_PRINTER_SUCCESS;
                        }
                        else
                        {
                            error_msg = MainScreenActivity.getResString(R.string.printer_connection_problem);
                            return STATUS_PRINTER_ERROR;
                        }
                    // Unknown type values get their own message, distinct from the connection
                    // problem.
                    default:
                        error_msg = MainScreenActivity.getResString(R.string.printer_default_problem);
                        return STATUS_PRINTER_ERROR;
                }
            }
            else
            {
                return  STATUS_PRINTER_ERROR;

            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Set on success and failure alike.
            printer_state = 1;
            if(result==STATUS_PRINTER_SUCCESS)
            {
                if(callback !=null){
                    // Runner prints from MainScreenActivity go to their own success and failure
                    // hooks and return early, skipping the generic callback and
                    // super.onPostExecute.
                    if (callback instanceof MainScreenActivity && mainPrinterHandler instanceof RunnerTicketPrintHandler){
                        ((MainScreenActivity) callback).onRunnerPrintSuccess();
                        return;
                    }
                    else {
                        callback.onPrintSuccess();
                        Log.v("Printer", "callback != null  callback.onPrintSuccess()");
                    }
                }
                else
                {

                    if(reportCallback !=null)
                    {
                        Log.v("Printer", "reportCallback != null  reportCallback.onPrintSuccess()");
                        reportCallback.onPrintSuccess();
                    }

                }
            }
            else
            {
                if(callback !=null)
                {
                    Log.v("Print",  "handler " + String.valueOf(mainPrinterHandler));
                    if (callback instanceof MainScreenActivity && mainPrinterHandler instanceof RunnerTicketPrintHandler){
                        ((MainScreenActivity) callback).onStarPrintFailure((RunnerTicketPrintHandler) mainPrinterHandler);
                        return;
                    }
                    else {
                        Log.v("Printer", "callback != null  onPrintFailure("+ error_msg + ","+ ticketNo +  ")");
                        callback.onPrintFailure(error_msg, ticketNo, type);
                    }
                }
                else
                {
                    if(reportCallback !=null)
                    {
                        if(reportCallback !=null) {
                            Log.v("Printer", "reportCallback != null  reportCallback.onPrintFailure("+ error_msg +  ")");
                            reportCallback.onPrintFailure(error_msg, shiftReport);
                        }
                    }

                }

                Log.v("Print", "call back " + String.valueOf(callback));
            }
            super.onPostExecute(result);
        }
    }

    public interface PrintCallback
    {
        void onPrintPreExecute(String ticketNo, boolean showWarningDialog);
        void onPrintSuccess();
        void onPrintFailure(String errorMsg, String ticketNo, int type);
    }

    public interface PrintReportCallback
    {
        void onPrintPreExecute(ModelShiftReport report);
        void onPrintSuccess();
        void onPrintFailure(String errorMsg, ModelShiftReport report);
    }

    public interface PrinterCallback
    {
        void onPrinterSuccess();
        void onPrinterError(String errorMsg);
        void onPrinterTimeout();
    }

}

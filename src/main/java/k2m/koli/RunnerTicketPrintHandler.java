/*
 * Handles messages from the printer connection. A message with what 99 names a car to print a
 * runner ticket for. Codes 100 to 103 report connecting, connected, failed and closed states, and
 * codes 201 to 204 carry a status byte that is only logged, apart from one isPrinting update. Each
 * message re-reads MainScreenActivity._instance and is dropped when that is null. Connection codes
 * copy the code into the printer's status field and switch the printer icon and spinner on
 * whichever statistic fragment exists. The task in pt and the remembered carId tie the calls
 * together: a car set before connecting is printed once 101 arrives, and 102 or 103 release the
 * task so the next car can print.
 */
package k2m.koli;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import k2m.koli.printer.model.ReceiptsPrintingQueue;
import k2m.koli.utils.Utils;

public class RunnerTicketPrintHandler extends Handler {
    public static final String TAG = "RunnerTicketPrinter";
    public static final int SET_DATA_TO_PRINT = 99;

    /**
     * Car whose runner ticket is printed; kept across messages so code 101 can print a car that
     * was set before the connection was up.
     */
    public String carId;
    /**
     * Set on 101 and reset once a ticket task has been requested for carId; nothing in this
     * handler reads it.
     */
    public boolean connected = false;
    /**
     * Read only by code 102: while true, a failed connection does not call the activity's
     * onStarPrintFailure.
     */
    public boolean tryingOnStar = false;
    public boolean assignEmployee = true;
    /**
     * The current print task. A new one is created only while this is null, and a failed (102)
     * or closed (103) connection clears it.
     */
    public Printer.PrintTask pt;
    public MainScreenActivity activity;

    @Override
    public void handleMessage(Message msg) {
        byte b;
        activity=MainScreenActivity._instance;

        byte[] result=null;
        // -1 means "no status byte": it stays when obj is not a non-empty byte array. A first byte
        // of -1 is treated the same way, so the 201 to 204 cases log nothing for it.
        b = -1;

        if(msg.obj instanceof byte[]) {
            result = (byte[])msg.obj;
        }

        if(result != null && result.length >= 1) {
            b = result[0];
        }

        if(activity!=null) {
            switch(msg.what) {
                case SET_DATA_TO_PRINT:
                    boolean dontPrint = true;
                    String[] array;

                    if(msg.obj instanceof String[]) {
                        array = (String[])msg.obj;
                        // Array length picks the action. One element is stored as carId and
                        // printed; two elements store the first as carId without printing, so the
                        // ticket waits for 101; any other length keeps the previous carId and
                        // prints it. Example: {"42"} prints car 42 now, {"42","x"} prints it on
                        // the next connect, {} reprints the last car if there is one.
                        if(array.length == 1) {
                            this.carId = array[0];
                            dontPrint = false;
                        } else if (array.length == 2) {
                            this.carId = array[0];
                            dontPrint = true;
                        } else {
                            dontPrint = false;
                        }
                        Log.v("Print", "setting data to print "+carId + " dont print "+dontPrint);
                        if(carId != null && dontPrint==false) {
                            Log.v("PRINT","printing");
                            CarData car = CompanyData.getCarById(carId);
                            try {
                                // A task already in pt blocks a new one until 102 or 103 clears
                                // it, so repeated 99 messages during one connection create one
                                // task. If the car or printer lookup yields null, the
                                // NullPointerException is caught and printed and pt stays null.
                                if(pt == null) {
                                    pt = CompanyData.getPrinter().printRunnerTicketTask(car, car.getTicketNo(), MainScreenActivity._instance, MainScreenActivity._instance, false);
                                }
                            } catch(NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                // Only shows the connecting spinner and records status 100; carId and pt are left
                // alone.
                case 100: // connecting
                    // Falls back to the statistic fragment held by ticketsFragment when the
                    // activity has none of its own; codes 101 to 103 repeat the same fallback.
                    if(activity.statisticFragment != null) {
                        activity.statisticFragment.printerConnecting.setVisibility(View.VISIBLE);
                    } else {
                        activity.ticketsFragment.statisticFragment.printerConnecting.setVisibility(View.VISIBLE);
                    }
                    Log.v(TAG, "Main BluetoothPrinter.Handler_Connect_Connecting device " + Printer.lastPrinterMac);
                    if(CompanyData.getPrinter() != null) {
                        CompanyData.getPrinter().status = 100;
                    }
                    break;
                case 101: // connected
                    connected = true;
                    Utils.hideProgressDialog(activity, "Connecting");
                    Log.v(TAG, "Main BluetoothPrinter.Handler_Connect_Success carID="+carId);
                    if(CompanyData.getPrinter() != null) {
                        CompanyData.getPrinter().status = 101;
                    }
                    if(activity.statisticFragment != null) {
                        activity.statisticFragment.printerImageView.setSelected(true);
                        activity.statisticFragment.printerConnecting.setVisibility(View.GONE);
                        // Only this branch refreshes the printer name; the ticketsFragment branch
                        // updates the icon and spinner only.
                        activity.statisticFragment.setPrinterName(-1);
                    } else {
                        activity.ticketsFragment.statisticFragment.printerImageView.setSelected(true);
                        activity.ticketsFragment.statisticFragment.printerConnecting.setVisibility(View.GONE);
                    }
                    // Prints the car stored by an earlier 99 message now that the link is up.
                    // connected goes back to false once the task was requested, but stays true if
                    // the lookup threw.
                    if(carId != null) {
                        CarData car = CompanyData.getCarById(carId);
                        try {
                            if(pt == null) {
                                pt = CompanyData.getPrinter().printRunnerTicketTask(car, car.getTicketNo(), MainScreenActivity._instance, MainScreenActivity._instance, false);
                            }
                            connected = false;
                        } catch(NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 102: // connection failed
                    // Dropping the task lets the next 99 or 101 start a new one.
                    pt = null;
                    Log.v(TAG, "Main BluetoothPrinter.Handler_Connect_Failed trying on star=" + tryingOnStar + " carId=" + carId);
                    Utils.hideProgressDialog(activity, "Connecting");
                    if(CompanyData.getPrinter() != null) {
                        CompanyData.getPrinter().status = 102;
                    }
                    if(activity.statisticFragment != null) {
                        activity.statisticFragment.printerImageView.setSelected(false);
                        activity.statisticFragment.printerConnecting.setVisibility(View.GONE);
                    } else {
                        activity.ticketsFragment.statisticFragment.printerImageView.setSelected(false);
                        activity.ticketsFragment.statisticFragment.printerConnecting.setVisibility(View.GONE);
                    }
                    // Passes this handler to the activity on failure; skipped while tryingOnStar
                    // is set.
                    if(tryingOnStar == false) activity.onStarPrintFailure(this);
                    break;
                case 103: // connection closed
                    pt = null;
                    Utils.hideProgressDialog(activity, "Connecting");
                    Log.v("RunnerTicketPrinter", "Main BluetoothPrinter.Handler_Connect_Closed");
                    if(CompanyData.getPrinter() != null) {
                        // Clearing isPrinting here, together with pt above, marks the printer free
                        // for the next job.
                        CompanyData.getPrinter().isPrinting = false;
                        CompanyData.getPrinter().status = 103;
                    }
                    if(activity.statisticFragment != null) {
                        activity.statisticFragment.printerImageView.setSelected(false);
                        activity.statisticFragment.printerConnecting.setVisibility(View.GONE);
                    } else {
                        activity.ticketsFragment.statisticFragment.printerImageView.setSelected(false);
                        activity.ticketsFragment.statisticFragment.printerConnecting.setVisibility(View.GONE);
                    }

                    // If the queue reports a receipt for the last carId, the car of the queue's
                    // next entry is passed to onPrintReceipt, and that car need not be carId.
                    if(ReceiptsPrintingQueue.getInstance().hasReceiptForCarId(this.carId, true)) {
                        if (MainScreenActivity._instance != null) {
                            MainScreenActivity._instance.onPrintReceipt(ReceiptsPrintingQueue.getInstance().getNext().getCarData().getId());
                        }
                    }
                    break;
                case 201: // realtime printer status
                    // Masks 4 and 8 of the status byte only choose the logged text; no state
                    // changes.
                    if (b != -1) {
                        if ((b & 4) == 0) {
                            Log.v("PrinterState", "Handler_Realtime_PrinterStatus Printer signal is low");
                        } else {
                            Log.v("PrinterState", "Handler_Realtime_PrinterStatus Printer signal is high");
                        }
                        if ((b & 8) == 0) {
                            Log.v("PrinterState", "Handler_Realtime_PrinterStatus Printer is online");
                        } else {
                            Log.v("PrinterState", "Handler_Realtime_PrinterStatus Printer is offline");
                        }
                        break;
                    }
                    break;
                case 202: // realtime offline status
                    if (b != -1) {
                        // Besides logging, mask 4 drives isPrinting: it is cleared when the bit is
                        // off and set when the bit is on.
                        if ((b & 4) == 0) {
                            if(CompanyData.getPrinter() != null) {
                                CompanyData.getPrinter().isPrinting = false;
                            }
                            Log.v("PrinterState", "Handler_Realtime_OfflineStatus Closed the top cover");
                        } else {
                            if(CompanyData.getPrinter() != null) {
                                CompanyData.getPrinter().isPrinting = true;
                            }
                            Log.v("PrinterState", "Handler_Realtime_OfflineStatus Opened the top cover");
                        }
                        // Masks 32 and 64 are examined only when mask 8 is clear.
                        if ((b & 8) == 0) {
                            Log.v("PrinterState", "Handler_Realtime_OfflineStatus Not holding down the feed button");
                            if ((b & 32) == 0) {
                                Log.v("PrinterState", "Handler_Realtime_OfflineStatus not out of paper");
                            } else {
                                Log.v("PrinterState", "Handler_Realtime_OfflineStatus out of paper");
                            }
                            if ((b & 64) == 0) {
                                Log.v("PrinterState", "Handler_Realtime_OfflineStatus no error state");
                            } else {
                                Log.v("PrinterState", "Handler_Realtime_OfflineStatus error state");
                            }
                        } else {
                            Log.v("PrinterState", "Handler_Realtime_OfflineStatus holding down the feed button");
                        }
                        break;
                    }
                    break;
                case 203: // realtime transmit error status
                    if (b != -1) {
                        // Each set mask among 4, 8, 32 and 64 logs its own line, so one byte can
                        // produce several lines.
                        if ((b & 4) != 0) {
                            Log.v("PrinterState", "Handler_Realtime_TransmitErrorStatus undefined error");
                        }
                        if ((b & 8) != 0) {
                            Log.v("PrinterState", "Handler_Realtime_TransmitErrorStatus cutter error");
                        }
                        if ((b & 32) != 0) {
                            Log.v("PrinterState", "Handler_Realtime_TransmitErrorStatus have unrecoverable error");
                        }
                        if ((b & 64) != 0) {
                            Log.v("PrinterState", "Handler_Realtime_TransmitErrorStatus have auto recoverable error");
                        }
                        break;
                    }
                    break;
                case 204: // realtime paper roll status
                    if (b != -1) {
                        // Masks 12 and 96 cover two bits each, and either bit is enough to log.
                        // Example: b = 32 gives 96 & 32 = 32, so the paper sensor line is logged.
                        if ((b & 12) != 0) {
                            Log.v("PrinterState", "Handler_Realtime_PaperRollStatus the paper is going out");
                        }
                        if ((b & 96) != 0) {
                            Log.v("PrinterState", "Handler_Realtime_PaperRollStatus lack of paper sensor: noun paper");
                        }
                        break;
                    }
                    break;
            }
        }
    }
}

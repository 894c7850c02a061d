package k2m.koli;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.printer.bluetooth.android.PrinterType;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import k2m.koli.dialog.ChooseStarPrinterTypeDialogFragment;
import k2m.koli.model.CashierTicket;
import k2m.koli.model.ModelLineToPrint;
import k2m.koli.printer.BluetoothPrinter;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.Utils;

public class Printer {

    public BluetoothPrinter bluetoothPrinter;
    public CarData carData;
    public int status = 103;
    /**
     * Static, so the last used address is shared by every Printer instance.
     */
    public static String lastPrinterMac = null;
    ArrayList<BluetoothDevice> printers;
    private static Activity activity = null;
    private AQuery aq;
    protected static final String TAG = "Printer";

    private Handler mainPrinterHandler;

    private CashierTicket cashierTicket;

    public interface PrinterConnectionCallback {
        void onPrinterConnected();

        void onPrinterNotConnected();
    }

    /**
     * Picks a device from printers, preferring the saved MAC, and opens it. Returns false with no
     * callback when a Star type dialog is shown; the chosen type then restarts the flow through
     * connectAnyPrinter.
     */
    private boolean openConnection(final boolean requireToChoosePrinterType, final PrinterConnectionCallback printerConnectionCallback) {
        if (printers.size() > 0) {
            BluetoothDevice targetPrinter = null;
            boolean printerSameAsLast = false;
            try {
                targetPrinter = printers.get(0);
                try {
                    lastPrinterMac = SharedPreferencesUtils.readLastPrinterMac(activity);
                } catch (Exception ignored) {
                }
                // When several devices match the saved MAC the last match wins; with no match the
                // first device is used and printerSameAsLast stays false.
                for (BluetoothDevice btDevice : printers) {
                    if (null != lastPrinterMac && btDevice.getAddress().equals(lastPrinterMac)) {
                        targetPrinter = btDevice;
                        printerSameAsLast = true;
                    }
                }
                bluetoothPrinter = new BluetoothPrinter(targetPrinter);
                bluetoothPrinter.setCurrentPrintType(PrinterType.T9);
                // The chosen address is saved so the next connect prefers this device.
                lastPrinterMac = targetPrinter.getAddress();
                try {
                    SharedPreferencesUtils.writeLastPrinterMac(activity, lastPrinterMac);
                } catch (Exception ignored) {
                }
                // Star printers: let the user pick the printer type first, then reconnect
                if (requireToChoosePrinterType && !printerSameAsLast && bluetoothPrinter.getPrinterName().startsWith("Star")) {
                    ChooseStarPrinterTypeDialogFragment.ChooseStarPrinterCallback chooseStarPrinterCallback = new ChooseStarPrinterTypeDialogFragment.ChooseStarPrinterCallback() {
                        @Override
                        public void onPrinterClick(int printerType) {
                            SharedPreferencesUtils.writeLastPrinterType(activity, printerType);
                            connectAnyPrinter(mainPrinterHandler, null, activity, printerConnectionCallback);
                        }

                        @Override
                        public void onCancel() {
                            SharedPreferencesUtils.writeLastPrinterType(activity, 0);
                        }

                        @Override
                        public void onDestroy() {

                        }
                    };
                    ChooseStarPrinterTypeDialogFragment chooseStarPrinterTypeDialogFragment = ChooseStarPrinterTypeDialogFragment.getInstance(chooseStarPrinterCallback);
                    // Type 0 is stored before the dialog opens, so closing it without a choice
                    // leaves the type unset and the next connect asks again.
                    SharedPreferencesUtils.writeLastPrinterType(activity, 0);
                    chooseStarPrinterTypeDialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), ChooseStarPrinterTypeDialogFragment.TAG);
                    return false;
                } else if (requireToChoosePrinterType && printerSameAsLast && bluetoothPrinter.getPrinterName().startsWith("Star") && SharedPreferencesUtils.readLastPrinterType(activity) < 2) {
                    ChooseStarPrinterTypeDialogFragment.ChooseStarPrinterCallback chooseStarPrinterCallback = new ChooseStarPrinterTypeDialogFragment.ChooseStarPrinterCallback() {
                        @Override
                        public void onPrinterClick(int printerType) {
                            SharedPreferencesUtils.writeLastPrinterType(activity, printerType);
                            connectAnyPrinter(mainPrinterHandler, null, activity, printerConnectionCallback);
                        }

                        @Override
                        public void onCancel() {
                            SharedPreferencesUtils.writeLastPrinterType(activity, 0);
                        }

                        @Override
                        public void onDestroy() {

                        }
                    };
                    ChooseStarPrinterTypeDialogFragment chooseStarPrinterTypeDialogFragment = ChooseStarPrinterTypeDialogFragment.getInstance(chooseStarPrinterCallback);
                    SharedPreferencesUtils.writeLastPrinterType(activity, 0);
                    chooseStarPrinterTypeDialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), ChooseStarPrinterTypeDialogFragment.TAG);
                    return false;
                } else {
                    // Non-Star devices always get type 1; Star types come only from the dialog.
                    if (!bluetoothPrinter.getPrinterName().startsWith("Star")) {
                        SharedPreferencesUtils.writeLastPrinterType(activity, 1);
                    }
                }
                // Prefix sets the model: HHW or TEZ gives 2, T9 gives 1, anything else 3. Model 3
                // takes the alternate command paths when printing the cashier ticket.
                if (targetPrinter.getName().startsWith("HHW") || targetPrinter.getName().startsWith("TEZ")) {
                    bluetoothPrinter.setModel(2);
                } else if (targetPrinter.getName().startsWith("T9")) {
                    bluetoothPrinter.setModel(1);
                } else {
                    bluetoothPrinter.setModel(3);
                }
                Log.v(TAG, "printer found! name:" + targetPrinter.getName() + " address" + targetPrinter.getAddress());
                // A RunnerTicketPrintHandler keeps receiving printer events itself; any other
                // handler is replaced by printerHandler.
                if (mainPrinterHandler instanceof RunnerTicketPrintHandler) {
                    bluetoothPrinter.setHandler(mainPrinterHandler);
                } else {
                    bluetoothPrinter.setHandler(printerHandler);
                }
                Log.v(TAG, "bluetoothPrinter.setHandler(handler);");
                bluetoothPrinter.openConnection();
                // A device that opened is removed too, so printers keeps only devices not yet
                // tried.
                printers.remove(targetPrinter);
            } catch (Exception e) {
                Log.v(TAG, "openConnection catch");
                e.printStackTrace();
                if (printers != null && targetPrinter != null) {
                    printers.remove(targetPrinter);
                }
                // Each failure drops that device from the candidate list and tries the next one,
                // so the recursion ends after at most printers.size() attempts and then reports
                // onPrinterNotConnected.
                return openConnection(requireToChoosePrinterType, printerConnectionCallback);
            }
            if (printerConnectionCallback != null) {
                printerConnectionCallback.onPrinterConnected();
            }
            return true;
        } else {
            Log.v(TAG, "printers.size() <= 0");
            if (printerConnectionCallback != null) {
                printerConnectionCallback.onPrinterNotConnected();
            }
        }
        return false;
    }

    /**
     * Connects without ever showing the Star type dialog and without a callback.
     */
    private boolean openConnection() {
        return openConnection(false, null);
    }

    /**
     * Prints the configured ticket lines for ticketNo. Returns false without printing unless a
     * printer exists and the company printer status is 101.
     */
    public Boolean generateTicket(Activity activity, String ticketNo, String value, long price) {
        if (bluetoothPrinter != null && CompanyData.getPrinter().status == 101) {
            aq = new AQuery(activity);
            if (CompanyData.getPrinterLogo() == null) {
                Log.v(TAG, "CompanyData.getPrinterLogo==null");
            } else if (CompanyData.getPrinterLogo() != null && aq.getCachedImage(CompanyData.getPrinterLogo()) == null) {
                Log.v(TAG, "generateTicket");
                Utils.getCompanyLogo(activity);
            }
            Bitmap primtImg = logoTicketToPrint(activity);
            ArrayList<ModelLineToPrint> lines = CompanyData.getTicketLines();

            // A carData set before the call is reused instead of looking the car up by ticketNo.
            if (carData == null)
                carData = CompanyData.getCarByTicket(ticketNo);

            String[] linesToPrint = new String[lines.size()];
            Log.v(TAG, "begin printing");
            for (int i = 0; i < linesToPrint.length; i++) {
                linesToPrint[i] = lines.get(i).getValue();
                if (carData != null) {
                    if (lines.get(i).getType() == ModelLineToPrint.TYPE.LOGO.asInt()) {
                        if (primtImg != null) {
                            bluetoothPrinter.printImage(primtImg);
                        }
                    } else {
                        Log.v(TAG, "carData != null");
                        // Each REPLACEMENT placeholder found in the line is substituted from
                        // carData; without carData lines print with placeholders as written.
                        for (REPLACEMENT rep : REPLACEMENT.values()) {
                            if (linesToPrint[i].contains(rep.getReplace())) {
                                linesToPrint[i] = linesToPrint[i].replace(rep.getReplace(), rep.replace(linesToPrint[i], carData));
                                Log.v(TAG, lines.get(i).getValue() + " f:" + lines.get(i).getFont_size() + " a:" + lines.get(i).getAligment() + " t:" + lines.get(i).getType());
                            }
                        }
                    }
                } else {
                    Log.v(TAG, "carData == null");
                }
                // Barcode lines print only on model 1 and are skipped silently on other models.
                if (lines.get(i).getType() == ModelLineToPrint.TYPE.BARCODE.asInt()) {
                    if (bluetoothPrinter.getModel() == 1) {
                        bluetoothPrinter.setPrinter(13, 49);
                        bluetoothPrinter.setBarCode(3, 0x50, 0x02, (byte) 0x04);
                        bluetoothPrinter.printBarCode("*" + carData.getTicketNo() + "*");
                    }
                } else {
                    bluetoothPrinter.setPrinter(13, lines.get(i).getAligment());
                    bluetoothPrinter.setPrinter(2, lines.get(i).getFont_size());
                    // Lines longer than their configured length are split by Utils.wrapText at
                    // that width, e.g. a 70 character line with length 32 prints as several lines.
                    if (linesToPrint[i].length() > lines.get(i).getLength()) {
                        String[] lineSplited = Utils.wrapText(linesToPrint[i], lines.get(i).getLength(), true);
                        for (String line : lineSplited) {
                            bluetoothPrinter.printText(line + "\n");
                        }
                    } else {
                        bluetoothPrinter.printText(linesToPrint[i] + "\n");
                    }
                }
                Log.v(TAG, "line: " + linesToPrint[i]);
            }
            // Font size goes back to 0 so later output is not printed in this ticket's last size.
            bluetoothPrinter.setPrinter(2, 0);

            // Trailing blank lines feed the paper past the tear edge.
            bluetoothPrinter.printText("\n\n\n\n");
            return true;
        } else {
            Log.v(TAG, "printer status: " + CompanyData.getPrinter().status);
        }
        return false;
    }

    /**
     * Builds and prints the cashier summary. Returns false unless a printer exists and status is
     * 101.
     */
    public boolean generateCashierTicket() {
        if (bluetoothPrinter != null && CompanyData.getPrinter().status == 101) {
            ArrayList<String> lines = new ArrayList<String>();
            lines.add("\n");
            lines.add(cashierTicket.getEmployeeName());
            lines.add(CompanyData.getName());
            lines.add(CompanyData.getAreaName());
            lines.add("\n");
            lines.add(MainScreenActivity.getResString(R.string.date_label) + " " + cashierTicket.getDate());
            lines.add(MainScreenActivity.getResString(R.string.time_in) + " " + cashierTicket.getTimeIn());
            SimpleDateFormat sdf = DateUtils.getSimpleDateFormat("hh:mm aa");
            // Time out is stamped at print time and stored on cashierTicket, in 12 hour form such
            // as "03:05 PM".
            cashierTicket.setTimeOut(sdf.format(new Date(DateUtils.getCurrentLocationTimeMillis())));
            lines.add(MainScreenActivity.getResString(R.string.time_out) + " " + cashierTicket.getTimeOut());

            lines.add("\n");
            // Transactions total is card plus cash plus validation counts, e.g. 3 + 5 + 2 = 10.
            lines.add(MainScreenActivity.getResString(R.string.cashier_ticket_transactions_collected) + " " + (cashierTicket.getCreditCardCount() + cashierTicket.getCashCount() + cashierTicket.getValidationCount()));
            lines.add(MainScreenActivity.getResString(R.string.cashier_ticket_cash) + " " + cashierTicket.getCashCount() + " (" + PriceUtils.INSTANCE.priceToDisplay(cashierTicket.getCashAmount()) + ") " + MainScreenActivity.getResString(R.string.cashier_ticket_plus_tips) + " (" + PriceUtils.INSTANCE.priceToDisplay(cashierTicket.getCashTip()) + ")");
            lines.add(MainScreenActivity.getResString(R.string.cashier_ticket_credit_card) + " " + cashierTicket.getCreditCardCount() + " (" + PriceUtils.INSTANCE.priceToDisplay(cashierTicket.getCreditCardAmount()) + ") " + MainScreenActivity.getResString(R.string.cashier_ticket_plus_tips) + " (" + PriceUtils.INSTANCE.priceToDisplay(cashierTicket.getCreditCardTip()) + ")");
            lines.add(MainScreenActivity.getResString(R.string.cashier_ticket_total_cash_incl_tips) + " " + PriceUtils.INSTANCE.priceToDisplay(cashierTicket.getCashTotalAmountIncTips()));
            lines.add(MainScreenActivity.getResString(R.string.cashier_ticket_total_cash_excl_tips) + " " + PriceUtils.INSTANCE.priceToDisplay(cashierTicket.getCashTotalAmountExcTips()));

            lines.add("\n");
            lines.add(MainScreenActivity.getResString(R.string.cashier_ticket_validation) + " " + cashierTicket.getValidationCount() + " (" + PriceUtils.INSTANCE.priceToDisplay(cashierTicket.getValidationAmount()) + ")");

            // A null or empty validation list adds no per-validator lines.
            if (cashierTicket.getValidations() != null && cashierTicket.getValidations().size() > 0) {
                for (CashierTicket.CashierValidation cashierValidation : cashierTicket.getValidations()) {
                    lines.add(cashierValidation.getValidator() + "/" + cashierValidation.getCoupon() + ": " + cashierValidation.getCount() + " (" + PriceUtils.INSTANCE.priceToDisplay(cashierValidation.getAmount()) + ")");
                }
            }

            String[] linesToPrint = new String[lines.size()];
            if (bluetoothPrinter.getModel() != 3) {
                Log.v(TAG, "begin printing");
                for (int i = 0; i < linesToPrint.length; i++) {
                    linesToPrint[i] = lines.get(i);
                    if (carData == null) {
                        Log.v(TAG, "carData == null");
                    }
                    // Entries 0 to 3 (leading blank, employee, company, area) print as a centered,
                    // enlarged header; the rest print left aligned at normal size.
                    if (i <= 3) {
                        bluetoothPrinter.setPrinter(13, 49);
                        bluetoothPrinter.setPrinter(2, 48);
                    } else {
                        bluetoothPrinter.setPrinter(13, 48);
                        bluetoothPrinter.setPrinter(2, 2);
                    }
                    if (linesToPrint[i].length() > lines.get(i).length()) {
                        String[] lineSplited = Utils.wrapText(linesToPrint[i], lines.get(i).length(), true);
                        for (String line : lineSplited) {
                            bluetoothPrinter.printText(line + "\n");
                        }
                    } else {
                        bluetoothPrinter.printText(linesToPrint[i] + "\n");
                    }
                    Log.v(TAG, "line: " + linesToPrint[i]);
                }
                bluetoothPrinter.setPrinter(2, 0);

                bluetoothPrinter.printText("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
            } else {
                // Model 3 devices with saved type 2 get direct alignment, size and cut commands;
                // other types go through the Star command builder.
                if (SharedPreferencesUtils.readLastPrinterType(activity) == 2) {
                    for (int i = 0; i < linesToPrint.length; i++) {
                        linesToPrint[i] = lines.get(i);
                        if (carData == null) {
                            Log.v(TAG, "carData == null");
                        }
                        if (i <= 3) {
                            bluetoothPrinter.setPositionAlignment((byte) 1);
                            bluetoothPrinter.toggleMultiplyWideHigh((byte) 1, (byte) (0x01));
                        } else {
                            bluetoothPrinter.setPositionAlignment((byte) 0);
                            bluetoothPrinter.toggleMultiplyWideHigh((byte) 0, (byte) (0x00));
                        }
                        if (linesToPrint[i].length() > lines.get(i).length()) {
                            String[] lineSplited = Utils.wrapText(linesToPrint[i], lines.get(i).length(), true);
                            for (String line : lineSplited) {
                                bluetoothPrinter.printText(line + "\n");
                            }
                        } else {
                            bluetoothPrinter.printText(linesToPrint[i] + "\n");
                        }
                    }

                    bluetoothPrinter.printText("\n\n\n\n\n\n\n\n\n\n\n\n\n");
                    bluetoothPrinter.cutPaper((byte) 2);
                } else {
                    // All commands are collected in the builder and sent once through
                    // printByteData after endDocument.
                    ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.EscPosMobile);
                    builder.beginDocument();
                    Log.v(TAG, "begin printing");
                    for (int i = 0; i < linesToPrint.length; i++) {
                        linesToPrint[i] = lines.get(i);
                        if (carData == null) {
                            Log.v(TAG, "carData == null");
                        }
                        if (i <= 3) {
                            builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
                            builder.appendMultiple(2, 2);
                        } else {
                            builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
                            builder.appendMultiple(1, 1);
                        }
                        if (linesToPrint[i].length() > lines.get(i).length()) {
                            String[] lineSplited = Utils.wrapText(linesToPrint[i], lines.get(i).length(), true);
                            for (String line : lineSplited) {
                                // getBytes uses the platform default charset.
                                builder.append((line + "\n").getBytes());
                            }
                        } else {
                            builder.append((linesToPrint[i] + "\n").getBytes());
                        }
                    }

                    builder.append("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n".getBytes());
                    builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
                    builder.endDocument();
                    bluetoothPrinter.printByteData(builder.getCommands());
                }
            }
            return true;
        } else {
            Log.v(TAG, "printer status: " + CompanyData.getPrinter().status);
        }
        return false;
    }
}

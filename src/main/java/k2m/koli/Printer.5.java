package k2m.koli;

import android.app.Activity;
import com.printer.bluetooth.android.PrintGraphics;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import k2m.koli.model.ModelCounters;
import k2m.koli.model.ModelShiftPayments;
import k2m.koli.model.ModelShiftReport;
import k2m.koli.model.ShiftReport.ModelShiftStatisticField;
import k2m.koli.printer.BluetoothPrinter;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.StarBigPrinter;
import k2m.koli.utils.StarSmallPrinter;

public class Printer {

    private static Activity activity;

    public BluetoothPrinter bluetoothPrinter;

    /**
     * Prints the statistics section for the newer report layout. The stored printer type chooses
     * the path: types 2 and 3 hand off to the Star printers. Below 2, model 1 draws each block as
     * an image and any other model uses text commands. It returns false only when an image print
     * reports a non-zero status; the text and Star paths always return true, and types above 3
     * print nothing but still return true.
     */
    private boolean printNewShiftStatistics(ModelShiftReport shiftReport) {
        int lastPrinterType = SharedPreferencesUtils.readLastPrinterType(activity);
        if (lastPrinterType < 2) {// 2 - Star big printer, 3 - Star small printer
            if (bluetoothPrinter.getModel() == 1) {
                PrintGraphics graphics = new PrintGraphics();
                graphics.initPaint();
                graphics.initCanvas(600);
                graphics.setTextSize(30);
                graphics.drawText(20, 70, MainScreenActivity.getResString(R.string.statistics));
                graphics.drawRectangle(20, 74, 600, 76);
                int status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                // Each block is sent as its own image. The first non-zero status aborts the rest,
                // and blocks already sent stay printed.
                if (status != 0)
                    return false;
                //revenue
                graphics = new PrintGraphics();
                graphics.initPaint();
                graphics.initCanvas(600);
                graphics.setTextSize(25);
                graphics.drawText(20, 35, MainScreenActivity.getResString(R.string.revenue));
                status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                if (status != 0)
                    return false;
                graphics = new PrintGraphics();
                graphics.initPaint();
                graphics.initCanvas(600);

                graphics.setTextSize(20);
                // Rows are 40 px apart starting at y = 35, so the third row (i = 2) is drawn at y
                // = 115. Names are at x = 100 and values at x = 350.
                int i = 0;
                for (ModelShiftStatisticField field : shiftReport.getRevenueStats()) {
                    // Deposit rows get the larger 25 size, and every other row resets to 20. The
                    // check compares against localized strings, so it depends on the header text
                    // matching the resource exactly.
                    if (field.getHeader().equalsIgnoreCase(MainScreenActivity.getResString(R.string.cash_deposit)) ||
                            field.getHeader().equalsIgnoreCase(MainScreenActivity.getResString(R.string.cc_deposit))) {
                        graphics.setTextSize(25);
                    } else {
                        graphics.setTextSize(20);
                    }
                    graphics.drawText(100, 35 + i * 40, field.getHeader() + ":");
                    graphics.drawText(350, 35 + i * 40, " " + field.getValueAsString());
                    i++;
                }

                status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                if (status != 0)
                    return false;

                // vehicles
                graphics = new PrintGraphics();
                graphics.initPaint();
                graphics.initCanvas(600);
                graphics.setTextSize(25);
                graphics.drawText(20, 35, MainScreenActivity.getResString(R.string.vehicles));
                status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                if (status != 0)
                    return false;
                graphics = new PrintGraphics();
                graphics.initPaint();
                graphics.initCanvas(600);
                graphics.setTextSize(20);
                i = 0;
                for (ModelShiftStatisticField field : shiftReport.getVehicleStats()) {
                    graphics.drawText(100, 35 + i * 40, field.getHeader() + ":");
                    graphics.drawText(350, 35 + i * 40, " " + field.getValueAsString());
                    i++;
                }
                //add check in information
                graphics.drawText(100, 35 + i * 40, shiftReport.getCounters().getFirstCheckIn().getFieldName() + ":");
                graphics.drawText(350, 35 + i * 40, " " + shiftReport.getCounters().getFirstCheckIn().getFieldValue());
                i++;
                graphics.drawText(100, 35 + i * 40, shiftReport.getCounters().getLastCheckIn().getFieldName() + ":");
                graphics.drawText(350, 35 + i * 40, " " + shiftReport.getCounters().getLastCheckIn().getFieldValue());

                // Only the first tenant value is tested. The last tenant row is printed whenever
                // the first one is present.
                if (shiftReport.getCounters().getFirstCheckInTenant().getFieldValue() != null) {
                    i++;
                    graphics.drawText(100, 35 + i * 40, shiftReport.getCounters().getFirstCheckInTenant().getFieldName() + ":");
                    graphics.drawText(350, 35 + i * 40, " " +shiftReport.getCounters().getFirstCheckInTenant().getFieldValue());
                    i++;
                    graphics.drawText(100, 35 + i * 40, shiftReport.getCounters().getLastCheckInTenant().getFieldName() + ":");
                    graphics.drawText(350, 35 + i * 40, " " + shiftReport.getCounters().getLastCheckInTenant().getFieldValue());
                }

                if (shiftReport.getCounters().getFirstCheckInHotel().getFieldValue() != null) {
                    i++;
                    graphics.drawText(100, 35 + i * 40, shiftReport.getCounters().getFirstCheckInHotel().getFieldName() + ":");
                    graphics.drawText(350, 35 + i * 40, " " +shiftReport.getCounters().getFirstCheckInHotel().getFieldValue());
                    i++;
                    graphics.drawText(100, 35 + i * 40, shiftReport.getCounters().getLastCheckInHotel().getFieldName() + ":");
                    graphics.drawText(350, 35 + i * 40, " " + shiftReport.getCounters().getLastCheckInHotel().getFieldValue());
                }
                status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                if (status != 0)
                    return false;

                // ticket break down stats
                graphics = new PrintGraphics();
                graphics.initPaint();
                graphics.initCanvas(600);
                graphics.setTextSize(25);
                graphics.drawText(20, 35, MainScreenActivity.getResString(R.string.ticket_breakdown));
                status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                if (status != 0)
                    return false;

                // An empty list prints a single "no data" line instead of an empty image.
                if (shiftReport.getTicketBreakDown().size() > 0) {
                    PrintGraphics listGraphics = new PrintGraphics();
                    listGraphics.initPaint();
                    listGraphics.initCanvas(600);
                    listGraphics.setTextSize(20);
                    i = 0;
                    for (ModelShiftStatisticField field : shiftReport.getTicketBreakDown()) {
                        // Only the value string is printed here, with no name column.
                        listGraphics.drawText(100, 35 + i * 40, field.getValueString() + ":");
                        i++;
                    }
                    status = bluetoothPrinter.printImage(listGraphics.getCanvasImage());
                    if (status != 0)
                        return false;
                } else {
                    // printText re-initializes and reuses the same graphics object rather than
                    // allocating a new one.
                    graphics = printText(graphics, MainScreenActivity.getResString(R.string.new_shift_no_data_to_display));
                    status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                    if (status != 0)
                        return false;
                }

                // graphics still holds the previous canvas here, so it is re-initialized before
                // the next section header is drawn.
                graphics.initPaint();
                graphics.initCanvas(600);
                graphics.setTextSize(25);
                graphics.drawText(20, 35, MainScreenActivity.getResString(R.string.parking_statistics));
                status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                if (status != 0)
                    return false;


                if (shiftReport.getParkingStatistics().size() > 0) {
                    PrintGraphics listGraphics = new PrintGraphics();
                    listGraphics.initPaint();
                    listGraphics.initCanvas(600);
                    listGraphics.setTextSize(20);
                    i = 0;
                    for (ModelShiftStatisticField field : shiftReport.getParkingStatistics()) {
                        listGraphics.drawText(100, 35 + i * 40, field.getHeader() + ":");
                        listGraphics.drawText(350, 35 + i * 40, " " + field.getValueAsString());
                        i++;
                    }
                    status = bluetoothPrinter.printImage(listGraphics.getCanvasImage());
                    if (status != 0)
                        return false;
                } else {
                    graphics = printText(graphics, MainScreenActivity.getResString(R.string.new_shift_no_data_to_display));
                    status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                    if (status != 0)
                        return false;
                }

                graphics.initPaint();
                graphics.initCanvas(600);
                graphics.setTextSize(25);
                graphics.drawText(20, 35, MainScreenActivity.getResString(R.string.additional_services_statistics));
                status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                if (status != 0)
                    return false;

                if (shiftReport.getAdditionalServicesStatistics().size() > 0) {
                    PrintGraphics listGraphics = new PrintGraphics();
                    listGraphics.initPaint();
                    listGraphics.initCanvas(600);
                    listGraphics.setTextSize(20);
                    i = 0;
                    for (ModelShiftStatisticField field : shiftReport.getAdditionalServicesStatistics()) {
                        listGraphics.drawText(100, 35 + i * 40, field.getHeader() + ":");
                        listGraphics.drawText(350, 35 + i * 40, " " + field.getValueAsString());
                        i++;
                    }
                    status = bluetoothPrinter.printImage(listGraphics.getCanvasImage());
                    if (status != 0)
                        return false;
                } else {
                    graphics = printText(graphics, MainScreenActivity.getResString(R.string.new_shift_no_data_to_display));
                    status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                    if (status != 0)
                        return false;
                }
            } else {
                // head
                bluetoothPrinter.setPrinter(2, 185);
                bluetoothPrinter.printText("\n" + MainScreenActivity.getResString(R.string.statistics) + "\n");
                bluetoothPrinter.setPrinter(2, 8);
                bluetoothPrinter.printText("------------------------------------------------\n");

                printStatisticsCategory(shiftReport.getRevenueStats(), MainScreenActivity.getResString(R.string.revenue), true, 40, 8, 0);
                // Copies the list so that appending the check-in rows does not change the report's
                // own vehicle statistics.
                List<ModelShiftStatisticField> vehicleStatistics = new ArrayList<>(shiftReport.getVehicleStats());
                // Check-in counters are wrapped as STRING fields so they go through the same
                // padding and value printing as the vehicle rows.
                ModelShiftStatisticField tmpField = new ModelShiftStatisticField();
                tmpField.setValueType(ModelShiftStatisticField.ValueType.STRING);
                tmpField.setHeader(shiftReport.getCounters().getFirstCheckIn().getFieldName());
                tmpField.setValueString(shiftReport.getCounters().getFirstCheckIn().getFieldValue());
                vehicleStatistics.add(tmpField);
                tmpField = new ModelShiftStatisticField();
                tmpField.setValueType(ModelShiftStatisticField.ValueType.STRING);
                tmpField.setHeader(shiftReport.getCounters().getLastCheckIn().getFieldName());
                tmpField.setValueString(shiftReport.getCounters().getLastCheckIn().getFieldValue());
                vehicleStatistics.add(tmpField);

                if (shiftReport.getCounters().getFirstCheckInTenant().getFieldValue() != null) {
                    tmpField = new ModelShiftStatisticField();
                    tmpField.setValueType(ModelShiftStatisticField.ValueType.STRING);
                    tmpField.setHeader(shiftReport.getCounters().getFirstCheckInTenant().getFieldName());
                    tmpField.setValueString(shiftReport.getCounters().getFirstCheckInTenant().getFieldValue());
                    vehicleStatistics.add(tmpField);
                    tmpField = new ModelShiftStatisticField();
                    tmpField.setValueType(ModelShiftStatisticField.ValueType.STRING);
                    tmpField.setHeader(shiftReport.getCounters().getLastCheckInTenant().getFieldName());
                    tmpField.setValueString(shiftReport.getCounters().getLastCheckInTenant().getFieldValue());
                    vehicleStatistics.add(tmpField);
                }

                bluetoothPrinter.setPrinter(2, 40);
                bluetoothPrinter.printText(MainScreenActivity.getResString(R.string.vehicles) + "\n");
                bluetoothPrinter.setPrinter(2, 8);
                // Aligns the value column. maxLength is the longest header plus one, and each row
                // is header + ":" + (maxLength - its length) spaces. With "Cars" and "Trucks",
                // maxLength is 7, so both become 8 characters: "Cars:   " and "Trucks: ". Every
                // header must be non-null, because length() is read on all of them.
                int maxLength = 0;
                for (int i = 0; i < vehicleStatistics.size(); i++) {
                    if (maxLength < vehicleStatistics.get(i).getHeader().length())
                        maxLength = vehicleStatistics.get(i).getHeader().length();
                }
                maxLength++;
                for (int i = 0; i < vehicleStatistics.size(); i++) {
                    char[] spaceFill = new char[maxLength - vehicleStatistics.get(i).getHeader().length()];
                    Arrays.fill(spaceFill, ' ');
                    String nameAndSpaces = vehicleStatistics.get(i).getHeader() + ":" + new String(spaceFill);
                    // The name is printed in mode 8 and the value in mode 0, with the mode set
                    // again before each part of every row.
                    bluetoothPrinter.setPrinter(2, 8);
                    bluetoothPrinter.printText(nameAndSpaces);
                    bluetoothPrinter.setPrinter(2, 0);
                    bluetoothPrinter.printText(vehicleStatistics.get(i).getValueAsString() + "\n");
                }

                // Any exception thrown while printing the ticket breakdown is only logged, so the
                // parking and additional-services categories below still print. No other category
                // has this guard.
                try {
                    printStatisticsCategory(shiftReport.getTicketBreakDown(), MainScreenActivity.getResString(R.string.ticket_breakdown), false, 40, 8, 0);
                }catch (Exception e){e.printStackTrace();}
                printStatisticsCategory(shiftReport.getParkingStatistics(), MainScreenActivity.getResString(R.string.parking_statistics), true, 40, 8, 0);
                printStatisticsCategory(shiftReport.getAdditionalServicesStatistics(), MainScreenActivity.getResString(R.string.additional_services_statistics_for_print), true, 40, 8, 0);
            }
        } else if (lastPrinterType == 2) {
            StarBigPrinter.printNewShiftStatistics(shiftReport, bluetoothPrinter, activity);
        } else if (lastPrinterType == 3) {
            StarSmallPrinter.printNewShiftStatistics(shiftReport, bluetoothPrinter);
        }
        return true;
    }

    /**
     * Resets the given graphics and draws one line of size-20 text at (100, 35). It returns the
     * same object so callers can print it directly.
     */
    private PrintGraphics printText(PrintGraphics graphics, String text) {
        graphics.initPaint();
        graphics.initCanvas(600);
        graphics.setTextSize(20);
        graphics.drawText(100, 35, text);
        return graphics;
    }

    /**
     * Prints one titled list using the text-command mode. The header mode is used for the title,
     * textType for the name column and valueType for the values. When skipValue is true, each row
     * is name + ":" + padding + value; when false, only the value is printed. The padding width is
     * still computed from every header in both cases, so a null header throws here even when
     * headers are not printed.
     */
    private void printStatisticsCategory(List<ModelShiftStatisticField> vehicleStatistics, String listName, boolean skipValue, int headerType, int textType, int valueType) {
        bluetoothPrinter.setPrinter(2, headerType);
        bluetoothPrinter.printText(listName + "\n");

        bluetoothPrinter.setPrinter(2, textType);
        int maxLength = 0;
        for (int i = 0; i < vehicleStatistics.size(); i++) {
            if (maxLength < vehicleStatistics.get(i).getHeader().length())
                maxLength = vehicleStatistics.get(i).getHeader().length();
        }
        maxLength++;
        for (int i = 0; i < vehicleStatistics.size(); i++) {
            if (skipValue) {
                char[] spaceFill = new char[maxLength - vehicleStatistics.get(i).getHeader().length()];
                Arrays.fill(spaceFill, ' ');
                String nameAndSpaces = vehicleStatistics.get(i).getHeader() + ":" + new String(spaceFill);
                // Cash and card deposit names are matched case-insensitively against the localized
                // resource strings, so a header only gets mode 25 if its text equals one of them.
                // The value after it still uses valueType.
                if (vehicleStatistics.get(i).getHeader().equalsIgnoreCase(MainScreenActivity.getResString(R.string.cash_deposit)) ||
                        vehicleStatistics.get(i).getHeader().equalsIgnoreCase(MainScreenActivity.getResString(R.string.cc_deposit))) {
                    bluetoothPrinter.setPrinter(2, 25);
                } else {
                    bluetoothPrinter.setPrinter(2, textType);
                }

                bluetoothPrinter.printText(nameAndSpaces);
            }
            bluetoothPrinter.setPrinter(2, valueType);
            bluetoothPrinter.printText(vehicleStatistics.get(i).getValueAsString() + "\n");
        }
    }

    /**
     * Prints the statistics section for the older report layout. Unlike the newer method, text
     * commands are used only for model exactly 2, and any other model prints nothing. It returns
     * false only on a failed image print.
     */
    private boolean printShiftStatistics(ModelShiftReport shiftReport) {
        int lastPrinterType = SharedPreferencesUtils.readLastPrinterType(activity);
        if (lastPrinterType < 2) {// 2 - Star big printer, 3 - Star small printer
            ModelCounters modelCounters = shiftReport.getCounters();
            if (bluetoothPrinter.getModel() == 1) {
                PrintGraphics graphics = new PrintGraphics();
                graphics.initPaint();
                graphics.initCanvas(600);
                graphics.setTextSize(30);
                graphics.drawText(20, 70, MainScreenActivity.getResString(R.string.statistics));
                graphics.drawRectangle(20, 74, 600, 76);
                int status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                if (status != 0)
                    return false;

                graphics = new PrintGraphics();
                graphics.initPaint();
                graphics.initCanvas(600);

                modelCounters.getList();

                graphics.setTextSize(20);
                for (int i = 0; i < shiftReport.getStatistics().size(); i++) {
                    graphics.drawText(100, 40 + i * 40, shiftReport.getStatistics().get(i).getHeader() + ":");
                    graphics.drawText(350, 40 + i * 40, " " + shiftReport.getStatistics().get(i).getValueAsString());
                }
                // Rows sit at y = 40 + i * 40, so the last of n rows is at n * 40. This 5 px line
                // is drawn 20 px below that: with 3 rows, the last row is at 120 and the line at
                // 140.
                graphics.drawLine(0, (shiftReport.getStatistics().size() * 40) + 20, 5, (shiftReport.getStatistics().size() * 40) + 20);

                status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                if (status != 0)
                    return false;
            } else if (bluetoothPrinter.getModel() == 2) {
                // head
                bluetoothPrinter.setPrinter(2, 185);
                bluetoothPrinter.printText("\n" + MainScreenActivity.getResString(R.string.statistics) + "\n");
                bluetoothPrinter.setPrinter(2, 8);
                bluetoothPrinter.printText("------------------------------------------------\n");
                int maxLength = 0;
                for (int i = 0; i < shiftReport.getStatistics().size(); i++) {
                    if (maxLength < shiftReport.getStatistics().get(i).getHeader().length())
                        maxLength = shiftReport.getStatistics().get(i).getHeader().length();
                }
                maxLength++;
                for (int i = 0; i < shiftReport.getStatistics().size(); i++) {
                    char[] spaceFill = new char[maxLength - shiftReport.getStatistics().get(i).getHeader().length()];
                    Arrays.fill(spaceFill, ' ');
                    String nameAndSpaces = shiftReport.getStatistics().get(i).getHeader() + ":" + new String(spaceFill);
                    bluetoothPrinter.setPrinter(2, 8);
                    bluetoothPrinter.printText(nameAndSpaces);
                    bluetoothPrinter.setPrinter(2, 0);
                    bluetoothPrinter.printText(shiftReport.getStatistics().get(i).getValueAsString() + "\n");
                }
            }
        } else if (lastPrinterType == 2) {
            StarBigPrinter.printOldStatistics(shiftReport, bluetoothPrinter);
        } else if (lastPrinterType == 3) {
            StarSmallPrinter.printOldStatistics(shiftReport, bluetoothPrinter);
        }

        return true;
    }

    /**
     * Draws the collections table as one image: a title image, then six 95 px columns per employee
     * and a bold totals row.
     */
    @Deprecated
    private boolean printShiftPayments(ModelShiftReport modelShiftStatistics) {
        PrintGraphics graphics = new PrintGraphics();
        graphics.initPaint();
        graphics.initCanvas(600);
        graphics.setTextSize(30);
        graphics.drawText(20, 55, MainScreenActivity.getResString(R.string.collections));
        graphics.drawRectangle(20, 59, 600, 61);
        int status = bluetoothPrinter.printImage(graphics.getCanvasImage());
        if (status != 0)
            return false;

        graphics = new PrintGraphics();
        graphics.initPaint();
        graphics.initCanvas(600);

        ArrayList<ModelShiftPayments.EmployeeShiftPayment> payments = modelShiftStatistics.getShiftPayments().employeePaymentList;

        graphics.setTextSize(20);

        // This resource array needs at least six entries, because indexes 0 to 5 are read without
        // a check.
        String[] paymentKeys = MainScreenActivity.getResStringArray(R.array.shift_report_printer_collections);
        int leftIndent = 38;
        int cellWidth = 95;
        int firstIndent = 0;
        int x;
        String text;
        // Per-column nudges to the 38 px indent for the header labels. Column 2, for example,
        // starts at 38 + 15 + 2 * 95 = 243. The last column gets no indent and starts at 5 * 95 =
        // 475.
        for (int i = 0; i < 6; i++) {
            switch (i) {
                case 0:
                    x = leftIndent;
                    break;
                case 1:
                    x = leftIndent - 8;
                    break;
                case 2:
                    x = leftIndent + 15;
                    break;
                case 3:
                    x = leftIndent - 8;
                    break;
                case 4:
                    x = leftIndent - 28;
                    break;
                default:
                    x = 0;
                    break;
            }

            graphics.drawText(x + i * cellWidth, 40, paymentKeys[i]);
        }

        // The loop runs payments.size() + 1 times on purpose. Indexes below size draw employee
        // rows, and the extra final pass draws the totals row.
        for (int i = 0; i <= payments.size(); i++) {
            if (i < payments.size()) {
                // Each employee takes a 60 px band: a 1 px rule at +50, the name at +75 and the
                // amounts at +100.
                graphics.drawRectangle(firstIndent, i * 60 + 50, 600, i * 60 + 51);
                graphics.drawText(firstIndent, i * 60 + 75, payments.get(i).employeeName);

                for (int j = 0; j < 6; j++) {
                    switch (j) {
                        case 0:
                            text = PriceUtils.INSTANCE.priceToDisplay(payments.get(i).cashAmount);
                            break;
                        case 1:
                            text = PriceUtils.INSTANCE.priceToDisplay(payments.get(i).creditCardAmount);
                            break;
                        case 2:
                            text = PriceUtils.INSTANCE.priceToDisplay(payments.get(i).tip);
                            break;
                        case 3:
                            text = PriceUtils.INSTANCE.priceToDisplay(payments.get(i).compAmount);
                            break;
                        case 4:
                            text = PriceUtils.INSTANCE.priceToDisplay(payments.get(i).validateAmount);
                            break;
                        case 5:
                            text = PriceUtils.INSTANCE.priceToDisplay(payments.get(i).giftCardAmount);
                            break;
                        default:
                            text = "";
                            break;
                    }

                    // Left-pads with U+2007 FIGURE SPACE, which is as wide as a digit, so amounts
                    // end at the same x within each 95 px column. For example, "5.00" gets four
                    // figure spaces to reach 8 characters. Longer strings are not truncated and
                    // can run into the next column.
                    while (text.length() < 8) {
                        text = "\u2007" + text;
                    }

                    graphics.drawText(firstIndent + j * cellWidth, i * 60 + 100, text);
                }
            } else {
                //draw last row with totals
                graphics.drawRectangle(firstIndent, i * 60 + 60, 600, i * 61 + 60);
                graphics.drawRectangle(firstIndent, i * 60 + 64, 600, i * 65 + 60);

                for (int j = 0; j < 6; j++) {
                    switch (j) {
                        case 0:
                            text = PriceUtils.INSTANCE.priceToDisplay(modelShiftStatistics.getShiftPayments().totalCash);
                            break;
                        case 1:
                            text = PriceUtils.INSTANCE.priceToDisplay(modelShiftStatistics.getShiftPayments().totalCreditCard);
                            break;
                        case 2:
                            text = PriceUtils.INSTANCE.priceToDisplay(modelShiftStatistics.getShiftPayments().totalTip);
                            break;
                        case 3:
                            text = PriceUtils.INSTANCE.priceToDisplay(modelShiftStatistics.getShiftPayments().totalComp);
                            break;
                        case 4:
                            text = PriceUtils.INSTANCE.priceToDisplay(modelShiftStatistics.getShiftPayments().totalValidate);
                            break;
                        case 5:
                            text = PriceUtils.INSTANCE.priceToDisplay(modelShiftStatistics.getShiftPayments().totalGiftCard);
                            break;
                        default:
                            text = "";
                    }
                    while (text.length() < 8) {
                        text = "\u2007" + text;
                    }

                    // Fake bold is switched on here and never switched off, so it applies to all
                    // text drawn on this canvas afterwards.
                    graphics.setFakeBoldText(true);
                    graphics.drawText(firstIndent + j * cellWidth, i * 60 + 90, text);
                    graphics.drawLine(firstIndent, i * 60 + 100, firstIndent, i * 60 + 102);
                }
            }
        }

        status = bluetoothPrinter.printImage(graphics.getCanvasImage());
        if (status != 0)
            return false;
        return true;
    }

}

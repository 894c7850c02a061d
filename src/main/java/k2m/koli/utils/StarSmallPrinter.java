/*
 * Streams a shift report to a Star printer over Bluetooth, one section at a time. A single static
 * ICommandBuilder collects ESC/POS mobile commands, and each append helper adds to it and then
 * sends only the bytes added since the previous send, tracked by firstCommandLength.
 * printShiftInfo must run first because it stores the printer and starts the document. The section
 * methods then write headings, tables and totals in fixed-width columns, most of which add up to
 * 48 characters. printOtherShiftInformation appends a paper cut, sends what is left and drops the
 * builder.
 */
package k2m.koli.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.Printer;
import k2m.koli.R;
import k2m.koli.model.ModelArea;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelEmployeeActivity;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelShiftInfo;
import k2m.koli.model.ModelShiftReport;
import k2m.koli.model.ShiftReport.ModelShiftCollectionsEmployeeSplit;
import k2m.koli.model.ShiftReport.ModelShiftEmployee;
import k2m.koli.model.ShiftReport.ModelShiftService;
import k2m.koli.model.ShiftReport.ModelShiftStatisticField;
import k2m.koli.model.ShiftReport.ModelShiftValidation;
import k2m.koli.printer.BluetoothPrinter;

/**
 * Every member is static, so all sections write into the same builder and send through the same
 * printer, and only one report document is built at a time.
 */
public class StarSmallPrinter {

    /**
     * Number of characters that fit on one line when text is doubled in width, half of the 48
     * columns that the normal-size tables fill; printShiftLargeLabelsInfo wraps lines around this
     * limit.
     */
    public static final int MAX_LARGE_CHARS = 24;
    /**
     * Set by printShiftInfo and used by every append; the other print methods take a printer
     * parameter but still send through this field.
     */
    public static BluetoothPrinter bluetoothPrinter;
    /**
     * Shared command builder; it is null until startDocument creates it and is set back to null by
     * endDocumentAndGetCommands.
     */
    private static ICommandBuilder builder;
    /**
     * Count of builder bytes already sent to the printer. append and appendMultiple send only the
     * bytes past this offset and then move it to the end, so no byte is sent twice.
     */
    private static int firstCommandLength;

    /**
     * Returns the active builder, which is null before the first startDocument and after
     * endDocumentAndGetCommands.
     */
    public static ICommandBuilder getBuilderInstance() {
        return builder;
    }

    /**
     * Creates the builder on first use with ESC/POS mobile emulation, otherwise reuses the
     * existing one, then begins a document. Resetting the offset to 0 makes the first append send
     * from the start of the command buffer.
     */
    public static ICommandBuilder startDocument() {
        firstCommandLength = 0;

        if (builder == null) {
            builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.EscPosMobile);
        }

        builder.beginDocument();

        return builder;
    }

    /**
     * Ends the document and returns every accumulated command, or a one-element array when no
     * builder exists. The builder is dropped in both cases, so the next startDocument creates a
     * fresh one. The end-document bytes are only returned here and are not sent through
     * bluetoothPrinter.
     */
    public static byte[] endDocumentAndGetCommands() {
        byte[] commands = new byte[1];

        if (builder != null) {
            builder.endDocument();

            commands = builder.getCommands();
        }
        builder = null;
        return commands;
    }

    /**
     * Maps 0 to left, 1 to center and 2 to right; any other value falls through to left.
     */
    public static ICommandBuilder.AlignmentPosition getAlignment(int alignment) {
        switch (alignment) {
            case 0:
            default:
                return ICommandBuilder.AlignmentPosition.Left;
            case 1:
                return ICommandBuilder.AlignmentPosition.Center;
            case 2:
                return ICommandBuilder.AlignmentPosition.Right;
        }
    }

    /**
     * Adds text scaled by the given width and height factors and sends the new bytes at once. It
     * needs startDocument and a non-null bluetoothPrinter first. Example: the buffer holds 100
     * bytes, all already sent, and this call grows it to 130; bytes 100 to 129 are sent and the
     * offset becomes 130.
     */
    private static void appendMultiple(byte[] bytes, int widthMultiplication, int heightMultiplication) {
        builder.appendMultiple(bytes, widthMultiplication, heightMultiplication);
        //start printing section
        byte[] printBytes = new byte[builder.getCommands().length - firstCommandLength];
        System.arraycopy(builder.getCommands(), firstCommandLength, printBytes, 0, printBytes.length);
        bluetoothPrinter.printByteData(printBytes);
        // Moving the offset to the current end stops the next call from resending these bytes.
        firstCommandLength = builder.getCommands().length;
        //end
    }

    /**
     * Same incremental send as appendMultiple, but the text is printed at normal size.
     */
    private static void append(byte[] bytes) {
        builder.append(bytes);
        //start printing section
        byte[] printBytes = new byte[builder.getCommands().length - firstCommandLength];
        System.arraycopy(builder.getCommands(), firstCommandLength, printBytes, 0, printBytes.length);
        bluetoothPrinter.printByteData(printBytes);
        firstCommandLength = builder.getCommands().length;
        //end
    }

    /**
     * Prints a label and value at double width and height. When "label value" is longer than 24
     * characters, the label goes on its own line and the value is padded on the left to 24, so it
     * ends at the right edge. Example: a 5-character label with a 19-character value gives 25,
     * which is over 24, so the value line gets 5 leading spaces. The padded value line has no
     * trailing newline.
     */
    public static void printShiftLargeLabelsInfo(String labelString, String wholeString) {
        if ((labelString + " " + wholeString).length() > MAX_LARGE_CHARS) {
            appendMultiple((labelString + "\n").getBytes(), 2, 2);
            StringBuilder SB = new StringBuilder();
            // The loop starts at the value's length, so it adds 24 minus that length in spaces, or
            // none when the value already has 24 or more characters.
            for (int p = wholeString.length(); p < MAX_LARGE_CHARS; p++) {
                SB.append(" ");
            }
            SB.append(wholeString);
            appendMultiple(SB.toString().getBytes(), 2, 2);
        } else {
            appendMultiple((labelString + " " + wholeString + "\n").getBytes(), 2, 2);
        }
    }

    /**
     * Prints the opening block and starts the document, so it must run before any other print
     * method here; it stores the printer and creates the builder. Each line is a label/value pair
     * printed by printShiftLargeLabelsInfo, and the leading spaces on some labels are part of the
     * printed text. It always returns true.
     */
    public static boolean printShiftInfo(final ModelShiftReport shiftReport, BluetoothPrinter bluetoothPrinter, Activity activity) {

        StarSmallPrinter.bluetoothPrinter = bluetoothPrinter;
        startDocument();

        ModelShiftInfo shiftInfo = shiftReport.getShiftInfo();
        DateFormat dateFormat = DateUtils.getDateFormat(activity);
        DateFormat dateTimeFormat = DateUtils.getTimeFormat(activity);

        // The start time is the localized date followed by the localized time of the same
        // timestamp.
        String startTime = dateFormat.format(new Date(shiftInfo.getStartTime())) + " " + dateTimeFormat.format(new Date(shiftInfo.getStartTime()));
        String endTime = "";
        // An end time of 0 or less leaves the value empty, so the end label prints without a time.
        if (shiftInfo.getEndTime() > 0) {
            endTime = dateFormat.format(new Date(shiftInfo.getEndTime())) + " " + dateTimeFormat.format(new Date(shiftInfo.getEndTime()));
        }

        final String areaName = ModelArea.Companion.getAreaById(CompanyData.getAreaId()).getName();
        // Shift type 2 adds the supplemental label first, with an empty value.
        if (shiftInfo.getDictShiftType() == 2) {
            printShiftLargeLabelsInfo(MainScreenActivity.getResString(R.string.shift_supplemental), "");
        }
        printShiftLargeLabelsInfo(MainScreenActivity.getResString(R.string.shift_start), startTime);
        printShiftLargeLabelsInfo("  " + MainScreenActivity.getResString(R.string.shift_end), endTime);
        // The closed-by line prints only when the end-shift employee id resolves to an employee;
        // the lookup runs a second time to get the name.
        if (ModelEmployee.getEmpById(shiftInfo.getEndShiftEmployeeId()) != null) {
            printShiftLargeLabelsInfo("  " + MainScreenActivity.getResString(R.string.closed_by), ModelEmployee.getEmpById(shiftInfo.getEndShiftEmployeeId()).name);
        }
        printShiftLargeLabelsInfo("   " + MainScreenActivity.getResString(R.string.location), CompanyData.getName());

        // The area line prints only when the area name is non-empty and the company has more than
        // two areas; otherwise a blank double-size line takes its place.
        if (areaName != null && areaName.length() > 0 && CompanyData.getAreaList().size() > 2) {
            printShiftLargeLabelsInfo("       " + MainScreenActivity.getResString(R.string.area_label), areaName);
        } else {
            appendMultiple("\n".getBytes(), 2, 2);
        }
        // An extra blank line separates this block from the next section.
        appendMultiple("\n".getBytes(), 2, 2);

        return true;
    }

    /**
     * Writes the statistics block: revenue, vehicle counts with check-in times, ticket breakdown
     * (values only), parking and additional services. Output goes through the static printer set
     * by printShiftInfo.
     */
    public static boolean printNewShiftStatistics(ModelShiftReport shiftReport, BluetoothPrinter bluetoothPrinter) {

        //print title
        appendMultiple(("\n" + MainScreenActivity.getResString(R.string.statistics) + "\n").getBytes(), 2, 2);
        append(("------------------------------------------------\n").getBytes());

        //print REVENUE
        printStatisticsSubCategory(shiftReport.getRevenueStats(), MainScreenActivity.getResString(R.string.revenue), true);

        //print VEHICLES
        List<ModelShiftStatisticField> items = new ArrayList<>(shiftReport.getVehicleStats());
        //add first and last check in

        ModelShiftStatisticField cell = new ModelShiftStatisticField();
        // The vehicle stats were copied into a new list, so these check-in rows are added without
        // changing the report's own list. The first and last check-in rows are always added, as
        // string values.
        cell.setValueType(ModelShiftStatisticField.ValueType.STRING);
        cell.setHeader(shiftReport.getCounters().getFirstCheckIn().getFieldName());
        cell.setValueString(shiftReport.getCounters().getFirstCheckIn().getFieldValue());
        items.add(cell);

        cell = new ModelShiftStatisticField();
        cell.setValueType(ModelShiftStatisticField.ValueType.STRING);
        cell.setHeader(shiftReport.getCounters().getLastCheckIn().getFieldName());
        cell.setValueString(shiftReport.getCounters().getLastCheckIn().getFieldValue());
        items.add(cell);

        // The tenant pair is added only when the first tenant check-in has a value, and the last
        // one is then added without a check of its own. The hotel pair below follows the same
        // rule.
        if (shiftReport.getCounters().getFirstCheckInTenant().getFieldValue() != null) {
            cell = new ModelShiftStatisticField();
            cell.setValueType(ModelShiftStatisticField.ValueType.STRING);
            cell.setHeader(shiftReport.getCounters().getFirstCheckInTenant().getFieldName());
            cell.setValueString(shiftReport.getCounters().getFirstCheckInTenant().getFieldValue());
            items.add(cell);

            cell = new ModelShiftStatisticField();
            cell.setValueType(ModelShiftStatisticField.ValueType.STRING);
            cell.setHeader(shiftReport.getCounters().getLastCheckInTenant().getFieldName());
            cell.setValueString(shiftReport.getCounters().getLastCheckInTenant().getFieldValue());
            items.add(cell);
        }

        if (shiftReport.getCounters().getFirstCheckInHotel().getFieldValue() != null) {
            cell = new ModelShiftStatisticField();
            cell.setValueType(ModelShiftStatisticField.ValueType.STRING);
            cell.setHeader(shiftReport.getCounters().getFirstCheckInHotel().getFieldName());
            cell.setValueString(shiftReport.getCounters().getFirstCheckInHotel().getFieldValue());
            items.add(cell);

            cell = new ModelShiftStatisticField();
            cell.setValueType(ModelShiftStatisticField.ValueType.STRING);
            cell.setHeader(shiftReport.getCounters().getLastCheckInHotel().getFieldName());
            cell.setValueString(shiftReport.getCounters().getLastCheckInHotel().getFieldValue());
            items.add(cell);
        }

        //MAIN DATA
        appendMultiple((MainScreenActivity.getResString(R.string.vehicles) + "\n").getBytes(), 2, 2);
        // The label column is the longest header plus one, so every value starts at the same
        // column. Example: headers "Cars In" (7) and "First check in" (14) give a width of 15;
        // "Cars In:" gets 8 spaces and "First check in:" gets 1, so both take 16 characters before
        // the value.
        int length = 0;
        for (int row = 0; row < items.size(); row++) {
            if (length < items.get(row).getHeader().length()) {
                length = items.get(row).getHeader().length();
            }
        }
        length += 1;
        for (int row = 0; row < items.size(); row++) {
            int spacers = length - items.get(row).getHeader().length();
            char[] chars = new char[spacers];
            Arrays.fill(chars, ' ');
            String spacersString = new String(chars);
            append((items.get(row).getHeader() + ":" + spacersString).getBytes());
            append((items.get(row).getValueAsString() + "\n").getBytes());
        }
        // An exception while printing the ticket breakdown is logged and skipped, so the parking
        // and service statistics still print; any bytes already sent for the breakdown stay on the
        // paper.
        try {
            printStatisticsSubCategory(shiftReport.getTicketBreakDown(), MainScreenActivity.getResString(R.string.ticket_breakdown), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //print PARKING STATISTICS
        printStatisticsSubCategory(shiftReport.getParkingStatistics(), MainScreenActivity.getResString(R.string.parking_statistics), true);
        //print ADDITIONAL SERVICES
        printStatisticsSubCategory(shiftReport.getAdditionalServicesStatistics(), MainScreenActivity.getResString(R.string.additional_services_statistics_for_print), true);
        return true;
    }

    /**
     * Prints a double-size title, then one line per field with values aligned after the longest
     * header plus one. When printsValue is false, only the values are printed. An empty list
     * prints just the title, and the method always returns true.
     */
    public static boolean printStatisticsSubCategory(final List<ModelShiftStatisticField> fieldList, String subCategoryTitle, boolean printsValue) {
        appendMultiple((subCategoryTitle + "\n").getBytes(), 2, 2);
        int length = 0;
        for (int row = 0; row < fieldList.size(); row++) {
            if (length < fieldList.get(row).getHeader().length()) {
                length = fieldList.get(row).getHeader().length();
            }
        }
        length += 1;
        for (int row = 0; row < fieldList.size(); row++) {
            //MAIN DATA
            //print the header before the value only when requested, else just print the value
            if (printsValue) {
                // Padding is the shared width minus this header's length, which is at least 1
                // because the width is the maximum plus one.
                char[] chars = new char[length - fieldList.get(row).getHeader().length()];
                Arrays.fill(chars, ' ');
                String spacersString = new String(chars);
                String printDataString = "";
                printDataString = fieldList.get(row).getHeader() + ":" + spacersString;
                if (!fieldList.get(row).getHeader().equalsIgnoreCase(MainScreenActivity.getResString(R.string.cash_deposit))) {
                    if (!fieldList.get(row).getHeader().equalsIgnoreCase(MainScreenActivity.getResString(R.string.cc_deposit))) {
                    }
                }
                append(printDataString.getBytes());
            }
            append((fieldList.get(row).getValueAsString() + "\n").getBytes());
        }
        return true;
    }

    /**
     * Prints the collections table as right-aligned 16-character cells, three per line, for 48
     * columns. First comes a header of six labels, then each employee's name with six values, then
     * TOTAL with the report totals in the same layout. Money values are formatted by
     * PriceUtils.priceToDisplay.
     */
    public static boolean printNewCollectionsSplit(final ModelShiftReport shiftReport, BluetoothPrinter bluetoothPrinter, Activity activity) {

        //Print collections title
        appendMultiple(("\n" + MainScreenActivity.getResString(R.string.collections) + "\n").getBytes(), 2, 2);
        append(("------------------------------------------------\n").getBytes());

        //print out the first row

        List<String> rows = new ArrayList<>();
        rows.add(MainScreenActivity.getResString(R.string.new_shift_label_cars_in));
        rows.add(MainScreenActivity.getResString(R.string.new_shift_label_cars_out));
        rows.add(MainScreenActivity.getResString(R.string.new_shift_label_cash));
        rows.add(MainScreenActivity.getResString(R.string.new_shift_label_cash_tips));
        rows.add(MainScreenActivity.getResString(R.string.new_shift_label_non_cash_tips));
        rows.add(MainScreenActivity.getResString(R.string.new_shift_label_val));

        for (int row = 0; row < rows.size(); row++) {
            String value;
            // Labels under 16 characters after trimming are right-aligned in 16 columns; longer
            // ones are cut to their first 14 characters. Example: "Cash" becomes 12 spaces
            // followed by "Cash".
            if (rows.get(row).trim().length() < 16) {
                char[] chars = new char[16 - rows.get(row).length()];
                Arrays.fill(chars, ' ');
                String spacersString = new String(chars);
                value = spacersString + rows.get(row);

            } else {
                value = rows.get(row).trim().substring(0, 14);
            }
            append(value.getBytes());
            // A newline follows every third cell and the last cell, so six cells make two lines:
            // cars in, cars out and cash, then cash tips, non-cash tips and validations.
            if (row % 3 == 2 || row == rows.size() - 1) {
                append("\n".getBytes());
            }
        }
        // When the employee split list is null, the per-employee rows are skipped, but the totals
        // still print.
        if (shiftReport.getCollectionsSplit().getCollectionsEmployeeSplit() != null) {
            for (ModelShiftCollectionsEmployeeSplit employeeSplit : shiftReport.getCollectionsSplit().getCollectionsEmployeeSplit()) {

                //print employee name
                append((employeeSplit.getEmployeeName() + "\n").getBytes());

                // The label list is reused for this employee's values, so the same padding rule
                // puts each value under its label.
                rows.clear();
                rows.add(employeeSplit.getCarsIn() + "");
                rows.add(employeeSplit.getCarsOut() + "");
                rows.add(PriceUtils.INSTANCE.priceToDisplay(employeeSplit.getCash()));
                rows.add(PriceUtils.INSTANCE.priceToDisplay(employeeSplit.getCashTip()));
                rows.add(PriceUtils.INSTANCE.priceToDisplay(employeeSplit.getNonCashTip()));
                rows.add(employeeSplit.getValidations() + "");
                for (int row = 0; row < rows.size(); row++) {
                    String value;
                    if (rows.get(row).length() < 16) {
                        char[] chars = new char[16 - rows.get(row).length()];
                        Arrays.fill(chars, ' ');
                        String spacersString = new String(chars);
                        value = spacersString + rows.get(row);
                    } else {
                        value = rows.get(row).substring(0, 14);
                    }
                    append(value.getBytes());
                    if (row % 3 == 2 || row == rows.size() - 1) {
                        append("\n".getBytes());
                    }
                }
            }
        }
        // The totals use the same six cells as the header, so they line up under it.
        append("        ========================================\n".getBytes());
        append("TOTAL\n".getBytes());

        rows.clear();
        rows.add(shiftReport.getCollectionsSplit().getTotalCarsIn() + "");
        rows.add(shiftReport.getCollectionsSplit().getTotalCarsOut() + "");
        rows.add(PriceUtils.INSTANCE.priceToDisplay(shiftReport.getCollectionsSplit().getTotalCash()));
        rows.add(PriceUtils.INSTANCE.priceToDisplay(shiftReport.getCollectionsSplit().getTotalCashTip()));
        rows.add(PriceUtils.INSTANCE.priceToDisplay(shiftReport.getCollectionsSplit().getTotalNonCashTip()));
        rows.add(shiftReport.getCollectionsSplit().getTotalValidations() + "");
        for (int row = 0; row < rows.size(); row++) {
            String value;
            if (rows.get(row).length() < 16) {
                char[] chars = new char[16 - rows.get(row).length()];
                Arrays.fill(chars, ' ');
                String spacersString = new String(chars);
                value = spacersString + rows.get(row);
            } else {
                value = rows.get(row).substring(0, 14);

            }
            append(value.getBytes());
            if (row % 3 == 2 || row == rows.size() - 1) {
                append("\n".getBytes());
            }
        }
        append("\n".getBytes());
        return true;
    }

    /**
     * Each field takes a 30-column label and an 18-column value, 48 columns together, with no
     * newline between fields. Both the label and the value start with a five-space indent.
     */
    public static boolean printPaymentsAndTips(final ModelShiftReport shiftReport, BluetoothPrinter bluetoothPrinter) {
        append("\n".getBytes());

        //print headers
        ArrayList<ModelShiftStatisticField> fields = shiftReport.getPaymentAndTips();
        for (int row = 0; row < fields.size(); row++) {
            String value = "     " + fields.get(row).getHeader() + ":";
            // Example: header "Cash" gives "     Cash:" (10 characters) plus 20 spaces; a label of
            // 30 or more characters is cut to 29.
            if (value.length() < 30) {
                char[] chars = new char[30 - value.length()];
                Arrays.fill(chars, ' ');
                String spacersString = new String(chars);
                value += spacersString;

            } else {
                value = value.substring(0, 29);
            }
            append(value.getBytes());
            String valueData = "     " + fields.get(row).getValueAsString();
            // The indented value is padded on the right to 18 characters, or cut to 17.
            if (valueData.length() < 18) {
                char[] chars = new char[18 - valueData.length()];
                Arrays.fill(chars, ' ');
                String spacersString = new String(chars);
                valueData += spacersString;

            } else {
                valueData = valueData.substring(0, 17);
            }
            append(valueData.getBytes());
        }

        append("\n".getBytes());
        return true;
    }

    /**
     * Prints the collections heading, then the given string unchanged, with no padding and no
     * trailing newline.
     */
    public static boolean printSupplementalCollections(String supplCollectionsString) {
        appendMultiple(("\n" + MainScreenActivity.getResString(R.string.collections) + "\n").getBytes(), 2, 2);
        append(("------------------------------------------------\n").getBytes());
        append(supplCollectionsString.getBytes());
        return true;
    }

    /**
     * Prints the services table: the name left-aligned in 18 columns, then count and revenue each
     * right-aligned in 15, for 48 in all. A TOTAL line follows that shows only the report's total
     * revenue, under the revenue column.
     */
    public static boolean printServices(ModelShiftReport shiftReport, BluetoothPrinter bluetoothPrinter) {

        ArrayList<ModelShiftService> services = shiftReport.getServices();

        appendMultiple(("\n" + MainScreenActivity.getResString(R.string.services) + "\n").getBytes(), 2, 2);
        append(("------------------------------------------------\n").getBytes());

        //add headers print headers
        String[] labels = new String[3];

        // 18 blank columns sit over the name column, then come the count and revenue titles with
        // their leading spaces.
        labels[0] = "                  ";
        labels[1] = ("      " + MainScreenActivity.getResString(R.string.no_of_cars));
        labels[2] = ("        " + MainScreenActivity.getResString(R.string.revenue));

        append(labels[0].getBytes());
        append(labels[1].getBytes());
        append(labels[2].getBytes());
        append("\n".getBytes());


        //print the data
        for (int row = 0; row < services.size(); row++) {
            ModelShiftService service = services.get(row);
            //strip apostrophes from the name
            String serviceName = services.get(row).getName().replaceAll("'", "");
            if (serviceName.length() < 18) {
                char[] chars = new char[18 - serviceName.length()];
                Arrays.fill(chars, ' ');
                String spacersString = new String(chars);
                serviceName += spacersString;

            } else {
                // Names of 18 or more characters are cut to 17, one column short of the 18-column
                // cell.
                serviceName = serviceName.substring(0, 17);
            }
            append(serviceName.getBytes());

            String count = Integer.toString(service.getCount());
            // Example: a count of 12 becomes 13 spaces followed by "12".
            if (count.length() < 15) {
                char[] chars = new char[15 - count.length()];
                Arrays.fill(chars, ' ');
                String spacersString = new String(chars);
                count = spacersString + count;

            } else {
                count = count.substring(0, 14);
            }
            append(count.getBytes());

            String revenue = service.getRevenueAsString();
            if (revenue.length() < 15) {
                char[] chars = new char[15 - revenue.length()];
                Arrays.fill(chars, ' ');
                String spacersString = new String(chars);
                revenue = spacersString + revenue;

            } else {
                revenue = revenue.substring(0, 14);
            }
            append(revenue.getBytes());
            append("\n".getBytes());
        }

        //print Total
        append("                  ==============================\n".getBytes());
        // This prefix takes 33 characters, the name and count columns together, so the total that
        // follows lands in the revenue column.
        append("                  TOTAL:         ".getBytes());

        String revenue = shiftReport.getTotalRevenueAsString();
        if (revenue.length() < 15) {
            char[] chars = new char[15 - revenue.length()];
            Arrays.fill(chars, ' ');
            String spacersString = new String(chars);
            revenue = spacersString + revenue;
        } else {
            revenue = revenue.substring(0, 14);
        }
        append(revenue.getBytes());
        append("\n".getBytes());

        return true;
    }

    /**
     * Uses the same layout as printServices for getValidations, but the count cell is 16 wide and
     * the revenue cell 14 (18 + 16 + 14 = 48). The count title has no leading spaces.
     */
    public static boolean printOldValidations(ModelShiftReport shiftReport, BluetoothPrinter bluetoothPrinter) {
        ArrayList<ModelShiftValidation> validation = shiftReport.getValidations();

        appendMultiple(("\n" + MainScreenActivity.getResString(R.string.validation) + "\n").getBytes(), 2, 2);
        append(("------------------------------------------------\n").getBytes());

        //add headers print headers
        String[] labels = new String[3];
        labels[0] ="                  ";
        labels[1] =MainScreenActivity.getResString(R.string.no_of_validations);
        labels[2] = ("       " + MainScreenActivity.getResString(R.string.revenue));
        append(labels[0].getBytes());
        append(labels[1].getBytes());
        append(labels[2].getBytes());
        append("\n".getBytes());
        //print the data
        for (int row = 0; row < validation.size(); row++) {

            ModelShiftValidation mValidation = validation.get(row);
            String validationName = validation.get(row).getName().replaceAll("'", "");
            if (validationName.length() < 18) {
                char[] chars = new char[18 - validationName.length()];
                Arrays.fill(chars, ' ');
                String spacersString = new String(chars);
                validationName += spacersString;

            } else {
                validationName = validationName.substring(0, 17);
            }
            append(validationName.getBytes());

            String count = Integer.toString(mValidation.getCount());
            // Counts under 16 characters are right-aligned in 16 columns; longer ones are cut to
            // 15.
            if (count.length() < 16) {
                char[] chars = new char[16 - count.length()];
                Arrays.fill(chars, ' ');
                String spacersString = new String(chars);
                count = spacersString + count;
            } else {
                count = count.substring(0, 15);
            }
            append(count.getBytes());

            String revenue = mValidation.getRevenueAsString();
            // Revenue is right-aligned in 14 columns, or cut to 13.
            if (revenue.length() < 14) {
                char[] chars = new char[14 - revenue.length()];
                Arrays.fill(chars, ' ');
                String spacersString = new String(chars);
                revenue = spacersString + revenue;

            } else {
                revenue = revenue.substring(0, 13);
            }
            append(revenue.getBytes());
            append("\n".getBytes());
        }

        //print Total
        append("                  ==============================\n".getBytes());
        append("                  TOTAL:         ".getBytes());
        // The total shows the validation total revenue, right-aligned in 15 columns after the
        // 33-character prefix.
        String revenue = shiftReport.getValidationTotalRevenueAsString();
        if (revenue.length() < 15) {
            char[] chars = new char[15 - revenue.length()];
            Arrays.fill(chars, ' ');
            String spacersString = new String(chars);
            revenue = spacersString + revenue;
        } else {
            revenue = revenue.substring(0, 14);
        }
        append(revenue.getBytes());
        append("\n".getBytes());

        return true;
    }

    /**
     * Prints validations from getValidations2 with a validation count, an e-validation count and a
     * combined revenue. Each column ends at a fixed position: the count at 24, the e-count at 35
     * and the revenue at 48, matching where the header titles end.
     */
    public static boolean printNewValidations(ModelShiftReport shiftReport, BluetoothPrinter bluetoothPrinter) {

        ArrayList<ModelShiftValidation> validations = shiftReport.getValidations2();

        appendMultiple(("\n" + MainScreenActivity.getResString(R.string.validation) + "\n").getBytes(), 2, 2);
        append(("------------------------------------------------\n").getBytes());

        //add headers print headers
        String[] labels = new String[4];
        // 20 spaces plus "#VAL" end at column 24, where counts are right-aligned. "      #eVAL" is
        // 11 wide and ends at column 35.
        labels[0] = "                    ";
        labels[1] = ("#VAL");
        labels[2] = "      #eVAL";
        labels[3] = ("      " + MainScreenActivity.getResString(R.string.revenue));

        append(labels[0].getBytes());
        append(labels[1].getBytes());

        append(labels[2].getBytes());
        append(labels[3].getBytes());

        append("\n".getBytes());
        //print the data
        for (int row = 0; row < validations.size(); row++) {
            // nameLength holds how many columns the name takes on the line where the count is
            // printed, so the count padding can reach column 24.
            int nameLength;
            ModelShiftValidation mValidation = validations.get(row);
            //strip apostrophes from the name
            String validationName = validations.get(row).getName().replaceAll("'", "");
            // Short names are padded to 18, so nameLength becomes 18.
            if (validationName.length() < 18) {
                char[] chars = new char[18 - validationName.length()];
                Arrays.fill(chars, ' ');
                String spacersString = new String(chars);
                validationName += spacersString;
                nameLength = validationName.length();
            } else {
                // A long name that contains " / " prints the text before it on one line and the
                // text after it on the next, each cut to 17; only the first two parts are used.
                // nameLength is the second part's length because the counts follow it on that
                // line.
                if (validationName.contains(" / ")) {
                    //split the name over two lines
                    String[] nameParts = validationName.split(" / ");
                    if (nameParts[0].length() >= 17) {
                        nameParts[0] = nameParts[0].substring(0, 17);
                    }
                    if (nameParts[1].length() >= 17) {
                        nameParts[1] = nameParts[1].substring(0, 17);
                    }
                    validationName = nameParts[0] + "\n" + nameParts[1];
                    nameLength = nameParts[1].length();
                } else {
                    validationName = validationName.substring(0, 17);
                    nameLength = validationName.length();
                }
            }
            append(validationName.getBytes());
            String count = Integer.toString(mValidation.getCount());
            if (count.length() < 7) {
                final int VALIDATION_COUNT_PLACE = 24;
                // Spaces = 24 - nameLength - digits. Example: a padded name (18) and count "5"
                // give 5 spaces; a split name whose second part is "Garage" (6) gives 17. Either
                // way the count ends at column 24.
                char[] chars = new char[VALIDATION_COUNT_PLACE - nameLength - count.length()];
                Arrays.fill(chars, ' ');
                String spacersString = new String(chars);
                count = spacersString + count;
            } else {
                // Counts of 7 or more digits are cut to their first 6 characters with no padding.
                final int VALIDATION_COUNT_PLACE = 6;
                count = count.substring(0, VALIDATION_COUNT_PLACE);
            }
            append(count.getBytes());

                String eCount = Integer.toString(mValidation.getECount());
                // The e-count is right-aligned in 11 columns, ending at column 35 under "#eVAL".
                if (eCount.length() < 11) {
                    final int VALIDATION_COUNT_PLACE = 11;
                    char[] chars = new char[VALIDATION_COUNT_PLACE - eCount.length()];
                    Arrays.fill(chars, ' ');
                    String spacersString = new String(chars);
                    eCount = spacersString + eCount;
                } else {
                    final int VALIDATION_COUNT_PLACE = 10;
                    eCount = eCount.substring(0, VALIDATION_COUNT_PLACE);
                }
                append(eCount.getBytes());

            String revenue = mValidation.getRevenueAndERevenueAsString();
            // Revenue is right-aligned in 13 columns, ending at column 48, or cut to 12.
            if (revenue.length() < 13) {
                char[] chars = new char[13 - revenue.length()];
                Arrays.fill(chars, ' ');
                String spacersString = new String(chars);
                revenue = spacersString + revenue;
            } else {
                revenue = revenue.substring(0, 12);
            }
            append(revenue.getBytes());
            append("\n".getBytes());
        }

        //print Total
        append("                  ==============================\n".getBytes());
        append("                  TOTAL:         ".getBytes());
        // The total line shows the validation sum, in the same layout as the other totals.
        String revenue = shiftReport.getValidationSumAsString();
        if (revenue.length() < 15) {
            char[] chars = new char[15 - revenue.length()];
            Arrays.fill(chars, ' ');
            String spacersString = new String(chars);
            revenue = spacersString + revenue;
        } else {
            revenue = revenue.substring(0, 14);
        }
        append(revenue.getBytes());
        append("\n".getBytes());
        return true;
    }

    /**
     * Prints the last section: deposit slip number, notes and bulk transfer as label/value lines,
     * then cuts the paper and ends the document. It must be called last; afterwards the builder is
     * null, and any further section needs startDocument again.
     */
    public static boolean printOtherShiftInformation(ModelShiftReport shiftReport, BluetoothPrinter bluetoothPrinter, Activity activity) {

        String[] children = new String[3];
        String[] labels = new String[3];
        children[0] = MainScreenActivity.getResString(R.string.deposit_slip_number);
        children[1] = (MainScreenActivity.getResString(R.string.shift_notes) + ":");
        children[2] = (MainScreenActivity.getResString(R.string.bulk_transfer_label));

        labels[0] = shiftReport.getShiftInfo().getDepositNumber();
        labels[1] = shiftReport.getShiftInfo().getNotes();
        labels[2] = "";
        // The bulk transfer value is filled only when the report has transfers and a non-empty
        // display string; otherwise it stays empty and prints as n/a.
        if (shiftReport.getBulkTransfer().size() > 0) {
            if (!TextUtils.isEmpty(shiftReport.getBulkTransferToDisplay())) {
                labels[2] = Printer.getBulkTransferToPrint(shiftReport.getBulkTransferToDisplay());
            }
        }

        appendMultiple(("\n" + MainScreenActivity.getResString(R.string.other_information) + "\n").getBytes(), 2, 2);
        append(("------------------------------------------------\n").getBytes());
        //calculate max label length
        int length = 0;
        for (int row = 0; row < children.length; row++) {
            if (length < children[row].length()) {
                length = children[row].length();
            }
        }

        for (int row = 0; row < children.length; row++) {
            //MAIN DATA
            String printDataString;
            printDataString = children[row] + " :   ";
            append(printDataString.getBytes());
            printDataString = "";
            // Null or empty values print "n/a", and each item is followed by a blank line.
            if (labels[row] != null && labels[row].length() != 0) {
                printDataString = labels[row] + "\n\n";
            } else {
                printDataString = "n/a \n\n";
            }
            append(printDataString.getBytes());
        }
        // The cut command is added straight to the builder, so the remaining bytes are sent here
        // with the same offset logic that append uses.
        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
        byte[] printBytes = new byte[builder.getCommands().length - firstCommandLength];
        System.arraycopy(builder.getCommands(), firstCommandLength, printBytes, 0, printBytes.length);
        bluetoothPrinter.printByteData(printBytes);
        // Clears the builder; the commands it returns are not used here.
        endDocumentAndGetCommands();
        return true;
    }

    /**
     * Prints an employee table of name, role, clock in and clock out, sorted by name, with one row
     * per activity record. After the last record of each name it prints that employee's rounded
     * worked time, and at the end it prints the shift total of those rounded times. Durations use
     * UTC timestamps, while displayed times use the local time format.
     */
    public static boolean printEmployeeActivity(ModelShiftReport shiftReport, BluetoothPrinter printer, Activity activity) {
        DateFormat df = DateUtils.getTimeFormat(activity);
        long sumedTotal = 0;

        //sort employees by name
        ArrayList<ModelEmployeeActivity> list = shiftReport.getEmployeeActivityList();

        // Sorting by name groups each employee's records together, which the blank repeated names
        // and the subtotals below rely on. Rows are read through getEmployeeActivityList() while
        // the loop bound comes from list, so both must give the sorted order.
        Collections.sort(list, new Comparator<ModelEmployeeActivity>() {
            @Override
            public int compare(ModelEmployeeActivity employeeActivity, ModelEmployeeActivity t1) {
                return employeeActivity.getName().compareTo(t1.getName());
            }
        });
        appendMultiple(("\n" + MainScreenActivity.getResString(R.string.employees) + "\n").getBytes(), 2, 2);
        append(("------------------------------------------------\n").getBytes());

        //add headers print headers
        String[] labels = new String[4];

        // Header widths of 18, 10, 10 and 10 match the data columns, 48 in total.
        labels[0] = "                  ";
        labels[1] = ("      ROLE");
        labels[2] = "    CLK IN";
        labels[3] = "   CLK OUT";

        append(labels[0].getBytes());
        append(labels[1].getBytes());

        append(labels[2].getBytes());
        append(labels[3].getBytes());

        append("\n".getBytes());

        String values = "";
        long employeeTime = 0;
        int row = 0;
        while (row < list.size()) {
            // Each pass prints one column of the current row, in the order name, role, clock in,
            // clock out.
            for (int page = 0; page < 4; page++) {

                if (page == 0) {
                    // A name equal to the previous row's prints as blanks, so each employee's name
                    // appears only on the first record.
                    if (row != 0 && shiftReport.getEmployeeActivityList().get(row).getName().equals(shiftReport.getEmployeeActivityList().get(row - 1).getName())) {
                        values = "";
                    } else {
                        values = shiftReport.getEmployeeActivityList().get(row).getName();
                    }
                    if (values.length() < 18) {
                        char[] chars = new char[18 - values.length()];
                        Arrays.fill(chars, ' ');
                        String spacersString = new String(chars);
                        values += spacersString;

                    } else {
                        values = values.substring(0, 17);
                    }
                    append(values.getBytes());
                } else if (page == 1) {
                    String role = shiftReport.getEmployeeActivityList().get(row).getRoleName();
                    // Roles under 10 characters are right-aligned in 10 columns; longer ones are
                    // cut to 9.
                    if (role.length() < 10) {
                        char[] chars = new char[10 - shiftReport.getEmployeeActivityList().get(row).getRoleName().length()];
                        Arrays.fill(chars, ' ');
                        String spacersString = new String(chars);
                        values = spacersString + shiftReport.getEmployeeActivityList().get(row).getRoleName();

                    } else {
                        values = role.substring(0, 9);
                    }
                    append(values.getBytes());
                } else if (page == 2) {
                    // A clock-in of 0 or less prints "-----" right-aligned in the 10-column cell.
                    if (shiftReport.getEmployeeActivityList().get(row).getClockIn() > 0) {
                        values = df.format(new Date(shiftReport.getEmployeeActivityList().get(row).getClockIn()));
                        if (values.length() < 10) {
                            char[] chars = new char[10 - values.length()];
                            Arrays.fill(chars, ' ');
                            String spacersString = new String(chars);
                            values = spacersString + values;
                        } else {
                            values = values.substring(0, 9);
                        }
                    } else {
                        values = "     -----";
                    }
                    append(values.getBytes());
                } else if (page == 3) {

                    if (shiftReport.getEmployeeActivityList().get(row).getClockOut() > 0) {
                        values = df.format(new Date(shiftReport.getEmployeeActivityList().get(row).getClockOut()));
                        if (values.length() < 10) {
                            char[] chars = new char[10 - values.length()];
                            Arrays.fill(chars, ' ');
                            String spacersString = new String(chars);
                            values = spacersString + values;
                        } else {
                            values = values.substring(0, 9);
                        }
                    } else {
                        //print clocked in
                        values = "     -----";
                    }
                    append(values.getBytes());
                }
            }
            append("\n".getBytes());
            long fixedClockIn;
            long fixedClockOut;

            //calculate employee total
            //calculate ClockIn duration
            if (shiftReport.getEmployeeActivityList().get(row).getClockOutUTC() > 0 && shiftReport.getEmployeeActivityList().get(row).getClockInUTC() > 0) {
                employeeTime += shiftReport.getEmployeeActivityList().get(row).getClockOutUTC() - shiftReport.getEmployeeActivityList().get(row).getClockInUTC();
                //if the clock in time is positive and clock out time is negative an active employee record is found
            } else if (shiftReport.getEmployeeActivityList().get(row).getClockOutUTC() <= 0 && shiftReport.getEmployeeActivityList().get(row).getClockInUTC() > 0) {
                if (shiftReport.getShiftInfo().getEndTimeUTC() > 0) {
                    //shift has ended calculate using the shift end time and the currently ClockIn time
                    employeeTime += shiftReport.getShiftInfo().getEndTimeUTC() - shiftReport.getEmployeeActivityList().get(row).getClockInUTC();
                }else{
                    employeeTime += DateUtils.getCurrentServerTimeMillis() - shiftReport.getEmployeeActivityList().get(row).getClockInUTC();
                }
            } else if (shiftReport.getEmployeeActivityList().get(row).getClockOutUTC() > 0 && shiftReport.getEmployeeActivityList().get(row).getClockInUTC() <= 0) {
                fixedClockOut = shiftReport.getEmployeeActivityList().get(row).getClockOutUTC();
                fixedClockIn = shiftReport.getShiftInfo().getStartTimeUTC();
                employeeTime += fixedClockOut - fixedClockIn;
            } else {
                if (shiftReport.getShiftInfo().getEndTimeUTC() > 0) {
                    fixedClockOut = shiftReport.getShiftInfo().getEndTimeUTC();
                    fixedClockIn = shiftReport.getShiftInfo().getStartTimeUTC();
                }
                else {
                    fixedClockOut = DateUtils.getCurrentServerTimeMillis();
                    fixedClockIn =  shiftReport.getShiftInfo().getStartTimeUTC();
                }
                //user was clocked in from start of shift and stayed in this state until the end
                employeeTime += fixedClockOut - fixedClockIn;
            }

            //check if it's the last record or the next employee name is not the same as the current one
            if (row + 1 == list.size() || !shiftReport.getEmployeeActivityList().get(row).getName().equals(shiftReport.getEmployeeActivityList().get(row + 1).getName())) {
                //print employee total
                append("                  ------------------------------\n".getBytes());
                // Reached after the last record of a name. The accumulated time is rounded with
                // Printer.roundTime(..., true), formatted and added to the running total, which is
                // then rounded again with false. Example: records from 09:00 to 11:00 and from
                // 13:00 to 14:30 under one name add up to 3.5 hours, printed once after the second
                // record.
                long roundedTime = Printer.roundTime(employeeTime, true);
                String employeeTotalTime = k2m.koli.printer.Utils.formatDate(roundedTime);
                // Padding of 48 minus the text length puts the subtotal at the right edge.
                char[] chars = new char[48 - employeeTotalTime.length()];
                Arrays.fill(chars, ' ');
                String spacersString = new String(chars);
                employeeTotalTime = spacersString + employeeTotalTime;
                append((employeeTotalTime + "\n").getBytes());
                sumedTotal += roundedTime;
                //round the summed total
                sumedTotal = Printer.roundTime(sumedTotal, false);
                // Resetting makes the next employee's records start from zero.
                employeeTime = 0;
            }
            row += 1;
        }

        append("                  ==============================\n".getBytes());
        //get sumedTotal after the total employees total has been added
        String shiftTotalTime = (MainScreenActivity.getResString(R.string.shift_total) + " " + k2m.koli.printer.Utils.formatDate(sumedTotal));
        // The shift total label and the formatted sum are right-aligned to 48 columns, like the
        // subtotals.
        char[] chars = new char[48 - shiftTotalTime.length()];
        Arrays.fill(chars, ' ');
        String spacersString = new String(chars);
        shiftTotalTime = spacersString + shiftTotalTime;
        append((shiftTotalTime + "\n").getBytes());
        append("\n".getBytes());
        return true;
    }

    /**
     * Older statistics layout: a title, then every entry of getStatistics() as header, colon and
     * value, aligned the same way as printStatisticsSubCategory.
     */
    public static boolean printOldStatistics(ModelShiftReport shiftReport, BluetoothPrinter bluetoothPrinter) {
        appendMultiple(("\n" + MainScreenActivity.getResString(R.string.statistics) + "\n").getBytes(), 2, 2);
        append(("------------------------------------------------\n").getBytes());

        //calculate max char length for spacing
        int length = 0;
        for (int row = 0; row < shiftReport.getStatistics().size(); row++) {
            if (length < shiftReport.getStatistics().get(row).getHeader().length()) {
                length = shiftReport.getStatistics().get(row).getHeader().length();
            }
        }
        // Adding one leaves at least one space after the colon of the longest header.
        length += 1;

        for (int row = 0; row < shiftReport.getStatistics().size(); row++) {
            //MAIN DATA
            String spacersString;
            String printDataString;
            char[] chars = new char[length - shiftReport.getStatistics().get(row).getHeader().length()];
            Arrays.fill(chars, ' ');
            spacersString = new String(chars);

            printDataString = shiftReport.getStatistics().get(row).getHeader() + ":" + spacersString;
            append(printDataString.getBytes());
            printDataString = "";
            printDataString = shiftReport.getStatistics().get(row).getValueAsString() + "\n";
            append(printDataString.getBytes());
        }
        return true;
    }

    /**
     * Prints a collections table by payment type: payment names as right-aligned 12-column
     * headers, four per line (48 columns), then each employee's name with a total per payment in
     * the same cells, then TOTAL with each payment's overall total.
     */
    public static boolean printShiftEmployeePayments(ModelShiftReport shiftReport, BluetoothPrinter bluetoothPrinter) {

        ArrayList<ModelShiftEmployee> employees = shiftReport.getEmployeePayment().getEmployees();
        ArrayList<ModelPayment> headers = shiftReport.getEmployeePayment().getPayments();

        appendMultiple(("\n" + MainScreenActivity.getResString(R.string.collections) + "\n").getBytes(), 2, 2);
        append(("------------------------------------------------\n").getBytes());

        String data;
        //print headers
        for (int row = 0; row < headers.size(); row++) {
            // Names under 12 characters after trimming are right-aligned in 12 columns; longer
            // ones are trimmed and cut to 10.
            if (headers.get(row).getName().trim().length() < 12) {
                char[] chars = new char[12 - headers.get(row).getName().length()];
                Arrays.fill(chars, ' ');
                String spacersString = new String(chars);
                data = spacersString + headers.get(row).getName();

            } else {
                data = headers.get(row).getName().trim().substring(0, 10);
            }
            append(data.getBytes());
            // A newline follows every fourth cell and the last cell, so five payment types take
            // one line of four and one line of one.
            if (row % 4 == 3 || row == headers.size() - 1) {
                append("\n".getBytes());
            }
        }
        int length = employees.size();
        // The loop runs one pass past the last employee, and that pass prints the totals, so an
        // empty employee list still prints the TOTAL block.
        for (int row = 0; row <= length; row++) {
            if (row < length) {
                append((employees.get(row).getName() + "\n").getBytes());
                for (int col = 0; col < headers.size(); col++) {
                    // The employee payment at index col prints under header col, so each
                    // employee's payments must follow the header order and have at least as many
                    // entries.
                    data = employees.get(row).getPayments().get(col).getTotalAsString();
                    if (data.length() < 12) {
                        char[] chars = new char[12 - employees.get(row).getPayments().get(col).getTotalAsString().length()];
                        Arrays.fill(chars, ' ');
                        String spacersString = new String(chars);
                        data = spacersString + employees.get(row).getPayments().get(col).getTotalAsString();
                    } else {
                        data = data.substring(0, 10);
                    }
                    append(data.getBytes());
                    if (col % 4 == 3 || col == headers.size() - 1) {
                        append("\n".getBytes());
                    }
                }
            } else {
                append("        ========================================\n".getBytes());
                append("TOTAL\n".getBytes());
                for (int col = 0; col < headers.size(); col++) {
                    // Each column's total comes from its payment header entry.
                    data = headers.get(col).getTotalAsString();
                    if (data.length() < 12) {
                        char[] chars = new char[12 - headers.get(col).getTotalAsString().length()];
                        Arrays.fill(chars, ' ');
                        String spacersString = new String(chars);
                        data = spacersString + headers.get(col).getTotalAsString();
                    } else {
                        data = data.substring(0, 10);
                    }
                    append(data.getBytes());
                    if (col % 4 == 3 || col == headers.size() - 1) {
                        append("\n".getBytes());
                    }
                }
                append("\n".getBytes());
            }
        }
        return true;
    }
}

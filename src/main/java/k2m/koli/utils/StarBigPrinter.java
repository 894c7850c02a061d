/*
 * Formats a shift report as fixed-width text and sends it, one section per method, to a Bluetooth
 * receipt printer. Each section method prints its title in enlarged, smoothed text, switches back
 * to normal size, draws a 48-dash rule, and then lays out rows by padding or truncating cells to
 * fixed widths that add up to 48 characters. The methods keep no state of their own; they only
 * share the BluetoothPrinter passed in, and each one that enlarges text or turns on smoothing
 * turns both off again before it returns, so the next section starts in normal text. The caller
 * chooses which sections to print and in what order. printOtherShiftInformation ends by calling
 * endOfDocument, which feeds and cuts the paper, so it has to come last.
 */
package k2m.koli.utils;

import android.app.Activity;
import android.text.TextUtils;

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
 * Has no instance state. All of its work happens in static methods that write straight to the
 * printer they are given.
 */
public class StarBigPrinter {

    /**
     * Line width used by printShiftLargeLabelsInfo while double-width text is on. It is half of
     * the 48 characters that the normal-size dash rules span.
     */
    public static final int MAX_LARGE_CHARS = 24;

    /**
     * Prints one label/value pair in large text. If "label value" fits in 24 characters, it goes
     * on one line. Otherwise the label gets its own line and the value is right-aligned on the
     * next. For example, an 11-character label with a 16-character value totals 28, so the value
     * is printed after 8 spaces. In that branch no newline follows the value, and a value of 24
     * characters or more gets no padding at all.
     */
    public static void printShiftLargeLabelsInfo(String labelText, String valueText, BluetoothPrinter bluetoothPrinter) {
        // The length check includes the separating space and any leading spaces the caller put
        // into the label.
        if ((labelText + " " + valueText).length() > MAX_LARGE_CHARS) {
            bluetoothPrinter.printText(labelText + "\n");
            StringBuilder spaces = new StringBuilder();
            // Appends 24 minus the value length in spaces. If the value is already 24 characters
            // or longer, the loop body never runs.
            for (int i = valueText.length(); i < MAX_LARGE_CHARS; i++) {
                spaces.append(" ");
            }
            spaces.append(valueText);
            bluetoothPrinter.printText(spaces.toString());
        } else {
            bluetoothPrinter.printText(labelText + " " + valueText + "\n");
        }
    }

    /**
     * Prints the large-text header block: an optional supplemental line, the start and end times,
     * who closed the shift, the location and, when it applies, the area. Dates and times use the
     * formats DateUtils returns for the given activity.
     */
    public static boolean printShiftInfo(ModelShiftReport shiftReport, BluetoothPrinter bluetoothPrinter, Activity activity) {

        ModelShiftInfo shiftInfo = shiftReport.getShiftInfo();
        DateFormat dateFormat = DateUtils.getDateFormat(activity);
        DateFormat timeFormat = DateUtils.getTimeFormat(activity);

        // Formats the same millisecond timestamp twice, once as a date and once as a time, and
        // joins the two with a space.
        String startTime = dateFormat.format(new Date(shiftInfo.getStartTime())) + " " + timeFormat.format(new Date(shiftInfo.getStartTime()));

        // A shift whose end time is zero or negative gets an empty end value. The end label then
        // prints alone, because "label " passes the 24-character check.
        String endTime = "";
        if (shiftInfo.getEndTime()  >  0) {
            endTime = dateFormat.format(new Date(shiftInfo.getEndTime())) + " " + timeFormat.format(new Date(shiftInfo.getEndTime()));
        }

        // Looks up the area by the company's current area id and reads its name straight away. The
        // name is checked for null and emptiness further down.
        String area = ModelArea.Companion.getAreaById(CompanyData.getAreaId()).getName();

        // Smoothing and double width/height stay on for every line of the header block until the
        // resets at the end.
        bluetoothPrinter.toggleTextSmoothing((byte) 1);
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 1, (byte) 1);
        // shift type 2 is a supplemental shift
        if (shiftInfo.getDictShiftType() == 2) {
            // Passes an empty value so that only the supplemental label is printed.
            printShiftLargeLabelsInfo(MainScreenActivity.getResString(R.string.shift_supplemental), "", bluetoothPrinter);
        }
        printShiftLargeLabelsInfo(MainScreenActivity.getResString(R.string.shift_start), startTime, bluetoothPrinter);
        // The leading spaces indent the label and count towards its 24-character limit.
        printShiftLargeLabelsInfo("  " + MainScreenActivity.getResString(R.string.shift_end), endTime, bluetoothPrinter);
        // The "closed by" line appears only when the employee id resolves to an employee. The
        // lookup is made again to read the name.
        if (ModelEmployee.getEmpById(shiftInfo.getEndShiftEmployeeId()) != null) {
            printShiftLargeLabelsInfo("  " + MainScreenActivity.getResString(R.string.closed_by), ModelEmployee.getEmpById(shiftInfo.getEndShiftEmployeeId()).name, bluetoothPrinter);
        }
        // The location value is the company name from CompanyData, not a field of the report.
        printShiftLargeLabelsInfo("   " + MainScreenActivity.getResString(R.string.location), CompanyData.getName(), bluetoothPrinter);

        // The area line is printed only when the area has a non-empty name and the company has
        // more than two areas. Otherwise a bare newline is printed in its place.
        if (area != null && area.length() > 0 && CompanyData.getAreaList().size() > 2) {
            printShiftLargeLabelsInfo("       " + MainScreenActivity.getResString(R.string.area_label), area, bluetoothPrinter);
        } else {
            bluetoothPrinter.printText("\n");
        }
        // Adds a blank line and then returns the printer to normal size and no smoothing, so the
        // following sections print small.
        bluetoothPrinter.printText("\n");
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 0, (byte) 0);
        bluetoothPrinter.toggleTextSmoothing((byte) 0);

        return true;
    }

    /**
     * Prints the statistics section in this order: revenue, vehicles (vehicle stats plus check-in
     * counters), ticket breakdown, parking statistics and additional services. All except vehicles
     * go through printStatisticsSubCategory. The vehicles block is laid out here because it adds
     * extra rows to the report's list.
     */
    public static boolean printNewShiftStatistics (ModelShiftReport shiftReport, BluetoothPrinter bluetoothPrinter, Activity activity) {
        bluetoothPrinter.toggleTextSmoothing((byte) 1);
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 1, (byte) 1);
        // The title is printed enlarged with a newline before it. Both toggles are cleared before
        // the dash rule.
        bluetoothPrinter.printText("\n" + MainScreenActivity.getResString(R.string.statistics) + "\n");
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 0, (byte) 0);
        bluetoothPrinter.toggleTextSmoothing((byte) 0);
        bluetoothPrinter.printText("------------------------------------------------\n");

        printStatisticsSubCategory(shiftReport.getRevenueStats(), MainScreenActivity.getResString(R.string.revenue), true, bluetoothPrinter);

        // Copies the vehicle stats into a new list, so the check-in rows added below do not change
        // the list held by the report.
        List<ModelShiftStatisticField> vehiclesCountSection = new ArrayList<>(shiftReport.getVehicleStats());

        // Wraps the first check-in counter as a STRING-typed statistic field. It can then be
        // printed through getHeader and getValueAsString like the other rows.
        ModelShiftStatisticField firstCheckInField = new ModelShiftStatisticField();
        firstCheckInField.setValueType(ModelShiftStatisticField.ValueType.STRING);
        // The counter's field name becomes the row header, and its field value becomes the printed
        // value.
        firstCheckInField.setHeader(shiftReport.getCounters().getFirstCheckIn().getFieldName());
        firstCheckInField.setValueString(shiftReport.getCounters().getFirstCheckIn().getFieldValue());
        vehiclesCountSection.add(firstCheckInField);

        ModelShiftStatisticField lastCheckInField = new ModelShiftStatisticField();
        lastCheckInField.setValueType(ModelShiftStatisticField.ValueType.STRING);
        lastCheckInField.setHeader(shiftReport.getCounters().getLastCheckIn().getFieldName());
        lastCheckInField.setValueString(shiftReport.getCounters().getLastCheckIn().getFieldValue());
        vehiclesCountSection.add(lastCheckInField);

        // The tenant pair is added only when the first tenant check-in has a value. The last
        // tenant check-in is added together with it and is not checked on its own.
        if (shiftReport.getCounters().getFirstCheckInTenant().getFieldValue() != null) {
            ModelShiftStatisticField firstCheckInTenantField = new ModelShiftStatisticField();
            firstCheckInTenantField.setValueType(ModelShiftStatisticField.ValueType.STRING);
            firstCheckInTenantField.setHeader(shiftReport.getCounters().getFirstCheckInTenant().getFieldName());
            firstCheckInTenantField.setValueString(shiftReport.getCounters().getFirstCheckInTenant().getFieldValue());
            vehiclesCountSection.add(firstCheckInTenantField);

            ModelShiftStatisticField lastCheckInTenantField = new ModelShiftStatisticField();
            lastCheckInTenantField.setValueType(ModelShiftStatisticField.ValueType.STRING);
            lastCheckInTenantField.setHeader(shiftReport.getCounters().getLastCheckInTenant().getFieldName());
            lastCheckInTenantField.setValueString(shiftReport.getCounters().getLastCheckInTenant().getFieldValue());
            vehiclesCountSection.add(lastCheckInTenantField);
        }

        // The hotel pair follows the same rule: both rows are added only when the first hotel
        // check-in value is non-null.
        if (shiftReport.getCounters().getFirstCheckInHotel().getFieldValue() != null) {
            ModelShiftStatisticField firstCheckInHotelField = new ModelShiftStatisticField();
            firstCheckInHotelField.setValueType(ModelShiftStatisticField.ValueType.STRING);
            firstCheckInHotelField.setHeader(shiftReport.getCounters().getFirstCheckInHotel().getFieldName());
            firstCheckInHotelField.setValueString(shiftReport.getCounters().getFirstCheckInHotel().getFieldValue());
            vehiclesCountSection.add(firstCheckInHotelField);

            ModelShiftStatisticField lastCheckInHotelField = new ModelShiftStatisticField();
            lastCheckInHotelField.setValueType(ModelShiftStatisticField.ValueType.STRING);
            lastCheckInHotelField.setHeader(shiftReport.getCounters().getLastCheckInHotel().getFieldName());
            lastCheckInHotelField.setValueString(shiftReport.getCounters().getLastCheckInHotel().getFieldValue());
            vehiclesCountSection.add(lastCheckInHotelField);
        }

        // Mode (0, 1) prints the sub-title in double height only, unlike the (1, 1) used for
        // section titles.
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 0, (byte) 1);
        bluetoothPrinter.printText(MainScreenActivity.getResString(R.string.vehicles) + "\n");
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 0, (byte) 0);

        // get the longest header title
        int maxLength = 0;
        // Finds the longest header so that every value can start in the same column.
        for (int i = 0; i < vehiclesCountSection.size(); i++) {
            if(maxLength < vehiclesCountSection.get(i).getHeader().length()){
                maxLength = vehiclesCountSection.get(i).getHeader().length();
            }
        }


        // Each header is followed by ":" and then titleLength minus its own length in spaces. For
        // example, with headers of 7 and 13 characters, titleLength is 14. The first header gets 7
        // spaces and the second gets 1, so both prefixes are 15 characters wide and both values
        // start in column 16.
        int titleLength = maxLength + 1;

        for (int i = 0; i < vehiclesCountSection.size(); i++) {
            int headerLength = vehiclesCountSection.get(i).getHeader().length();
            char[] space = new char[titleLength - headerLength];
            Arrays.fill(space, ' ');

            String column  = vehiclesCountSection.get(i).getHeader() + ":" + new String(space);
            bluetoothPrinter.printText(column);
            // The value text comes from getValueAsString, which covers both the report's own
            // fields and the STRING rows added above.
            bluetoothPrinter.printText(vehiclesCountSection.get(i).getValueAsString() + "\n");
        }

        // Any exception thrown while printing the ticket breakdown is caught and its stack trace
        // printed. Parking and service statistics still print afterwards, even if the breakdown
        // stopped partway through.
        try {
            // print Ticket Breakdown section
            printStatisticsSubCategory(shiftReport.getTicketBreakDown(), MainScreenActivity.getResString(R.string.ticket_breakdown), false, bluetoothPrinter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // print Parking Statistics section
        printStatisticsSubCategory(shiftReport.getParkingStatistics(), MainScreenActivity.getResString(R.string.parking_statistics), true, bluetoothPrinter);

        // print Services Statistics
        printStatisticsSubCategory(shiftReport.getAdditionalServicesStatistics(), MainScreenActivity.getResString(R.string.additional_services_statistics_for_print), true, bluetoothPrinter);
        return true;
    }

    /**
     * Prints a double-height sub-title followed by one row per field. With printHeaders true, each
     * row is the padded "header:" and then the value. With printHeaders false, only the values are
     * printed, one per line. An empty list prints just the title.
     */
    public static boolean printStatisticsSubCategory(List<ModelShiftStatisticField> subCategoryFields, String subCategoryTitle, boolean printHeaders, BluetoothPrinter bluetoothPrinter) {
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 0, (byte) 1);
        bluetoothPrinter.printText(subCategoryTitle + "\n");
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 0, (byte) 0);

        //get the longest field title
        int maxLength = 0;
        // Uses the same alignment rule as the vehicles block: width is the longest header plus
        // one, so every value starts two columns after the longest header.
        for (int i = 0; i < subCategoryFields.size(); i++) {
            if(maxLength < subCategoryFields.get(i).getHeader().length()){
                maxLength = subCategoryFields.get(i).getHeader().length();
            }
        }

        // pad all field titles equally with spaces
        int titleLength = maxLength + 1;
        for (int i = 0; i < subCategoryFields.size(); i++) {
            int headerLength = subCategoryFields.get(i).getHeader().length();

            String column;
            // The header and its padding are printed only in this branch. The padding is still
            // computed from maxLength, so the headers stay aligned.
            if (printHeaders) {
                char[] space = new char[titleLength - headerLength];
                Arrays.fill(space, ' ');
                column  = subCategoryFields.get(i).getHeader() + ":" + new String(space);

                if (subCategoryFields.get(i).getHeader().equalsIgnoreCase(MainScreenActivity.getResString(R.string.cash_deposit))
                        || subCategoryFields.get(i).getHeader().equalsIgnoreCase(MainScreenActivity.getResString(R.string.cc_deposit))) {
                }
                bluetoothPrinter.printText(column);
            }

            // Every field's value is printed on its own line ending, whether or not its header was
            // printed.
            column = subCategoryFields.get(i).getValueAsString() + "\n";
            bluetoothPrinter.printText(column);
        }
        return true;
    }

    /**
     * Prints the collections table. It has six columns of 16 characters, three per printed line,
     * so every record spans two 48-character lines: cars in, cars out and cash on the first line,
     * then cash tips, non-cash tips and validations on the second. Each employee's name line is
     * followed by that employee's two value lines. A rule and the totals come last.
     */
    public static boolean printNewCollectionsSplit(ModelShiftReport shiftReport, BluetoothPrinter bluetoothPrinter, Activity activity) {
        bluetoothPrinter.toggleTextSmoothing((byte) 1);
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 1, (byte) 1);
        bluetoothPrinter.printText("\n" + MainScreenActivity.getResString(R.string.collections) + "\n");
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 0, (byte) 0);
        bluetoothPrinter.toggleTextSmoothing((byte) 0);
        bluetoothPrinter.printText("------------------------------------------------\n");

        // The order of the six headers must match the order in which the value lists below are
        // filled, because cells are matched only by position.
        List<String> headersList = new ArrayList<>();
        headersList.add(MainScreenActivity.getResString(R.string.new_shift_label_cars_in));
        headersList.add(MainScreenActivity.getResString(R.string.new_shift_label_cars_out));
        headersList.add(MainScreenActivity.getResString(R.string.new_shift_label_cash));
        headersList.add(MainScreenActivity.getResString(R.string.new_shift_label_cash_tips));
        headersList.add(MainScreenActivity.getResString(R.string.new_shift_label_non_cash_tips));
        headersList.add(MainScreenActivity.getResString(R.string.new_shift_label_val));

        String headerCellContent;
        for (int i = 0; i < headersList.size(); i++) {
            // A header whose trimmed length is under 16 is right-aligned by left padding, with the
            // pad worked out from its untrimmed length. Longer headers are trimmed and cut to
            // their first 14 characters. For example, "Cash" becomes 12 spaces followed by "Cash".
            if ((headersList.get(i).trim()).length() < 16) {
                char[] space = new char[16 - headersList.get(i).length()];
                Arrays.fill(space, ' ');
                headerCellContent = new String(space) + headersList.get(i);
            } else {
                headerCellContent = (headersList.get(i).trim()).substring(0, 14);
            }
            bluetoothPrinter.printText(headerCellContent);
            // Ends the line after the third and sixth cells (i % 3 == 2). It also ends the line
            // after the last cell if the count is not a multiple of three.
            if (i % 3 == 2 || i == headersList.size() - 1) {
                bluetoothPrinter.printText("\n");
            }
        }

        // When the employee split list is null, only the headers, the rule and the totals are
        // printed.
        if (shiftReport.getCollectionsSplit().getCollectionsEmployeeSplit() != null){
            // Each employee prints a name line and then the six values in the header order.
            for (ModelShiftCollectionsEmployeeSplit shiftCollectionsEmployeeSplit : shiftReport.getCollectionsSplit().getCollectionsEmployeeSplit()) {

                bluetoothPrinter.printText(shiftCollectionsEmployeeSplit.getEmployeeName() + "\n");

                List<String> valuesList = new ArrayList<>();
                valuesList.add(String.valueOf(shiftCollectionsEmployeeSplit.getCarsIn()));
                valuesList.add(String.valueOf(shiftCollectionsEmployeeSplit.getCarsOut()));
                // Money amounts are formatted with PriceUtils.priceToDisplay. The counts are plain
                // integers turned into strings.
                valuesList.add(PriceUtils.INSTANCE.priceToDisplay(shiftCollectionsEmployeeSplit.getCash()));
                valuesList.add(PriceUtils.INSTANCE.priceToDisplay(shiftCollectionsEmployeeSplit.getCashTip()));
                valuesList.add(PriceUtils.INSTANCE.priceToDisplay(shiftCollectionsEmployeeSplit.getNonCashTip()));
                valuesList.add(String.valueOf(shiftCollectionsEmployeeSplit.getValidations()));


                for (int i = 0; i < valuesList.size(); i++) {
                    // Values are measured without trimming. Anything 16 characters or longer is
                    // cut to its first 14 characters.
                    if (valuesList.get(i).length() < 16) {
                        char[] space = new char[16 - valuesList.get(i).length()];
                        Arrays.fill(space, ' ');
                        headerCellContent = new String(space) + valuesList.get(i);
                    } else {
                        headerCellContent = valuesList.get(i).substring(0, 14);
                    }
                    bluetoothPrinter.printText(headerCellContent);
                    if (i % 3 == 2 || i == valuesList.size() - 1) {
                        bluetoothPrinter.printText("\n");
                    }
                }
            }
        }

        bluetoothPrinter.printText("        ========================================\n");
        // The TOTAL label gets a line of its own, in the same way as an employee name.
        bluetoothPrinter.printText("TOTAL\n");

        List<String> valuesList = new ArrayList<>();
        // The totals come from the collections split and use the same six-column order and the
        // same formatters as the employee rows.
        valuesList.add(String.valueOf(shiftReport.getCollectionsSplit().getTotalCarsIn()));
        valuesList.add(String.valueOf(shiftReport.getCollectionsSplit().getTotalCarsOut()));
        valuesList.add(PriceUtils.INSTANCE.priceToDisplay(shiftReport.getCollectionsSplit().getTotalCash()));
        valuesList.add(PriceUtils.INSTANCE.priceToDisplay(shiftReport.getCollectionsSplit().getTotalCashTip()));
        valuesList.add(PriceUtils.INSTANCE.priceToDisplay(shiftReport.getCollectionsSplit().getTotalNonCashTip()));
        valuesList.add(String.valueOf(shiftReport.getCollectionsSplit().getTotalValidations()));


        // Uses the same 16-character right-aligned cells and three-per-line breaks as the employee
        // rows.
        for (int i = 0; i < valuesList.size(); i++) {
            if (valuesList.get(i).length() < 16) {
                char[] space = new char[16 - valuesList.get(i).length()];
                Arrays.fill(space, ' ');
                headerCellContent = new String(space) + valuesList.get(i);
            } else {
                headerCellContent = valuesList.get(i).substring(0, 14);
            }
            bluetoothPrinter.printText(headerCellContent);
            if (i % 3 == 2 || i == valuesList.size() - 1) {
                bluetoothPrinter.printText("\n");
            }
        }
        bluetoothPrinter.printText("\n");
        return true;
    }

    /**
     * Prints each payment/tip entry as a left-aligned 30-character label cell followed by an
     * 18-character value cell. Together they make 48 characters, a full line, which is why no
     * newline is printed between entries. A single newline is printed before the list and another
     * after it.
     */
    public static boolean printPaymentsAndTips(ModelShiftReport shiftReport, BluetoothPrinter bluetoothPrinter) {

        bluetoothPrinter.printText("\n");

        ArrayList<ModelShiftStatisticField> paymentAndTipsList = shiftReport.getPaymentAndTips();
        for (int i = 0; i < paymentAndTipsList.size(); i++) {
            // A five-space indent and a trailing colon are part of the label cell. For example,
            // "Cash" becomes "     Cash:", 10 characters, and is padded with 20 spaces to reach
            // 30.
            String cell = "     " + paymentAndTipsList.get(i).getHeader() + ":";

            // A label cell of 30 characters or more is cut to 29.
            if (cell.length() < 30) {
                char[] space = new char[30 - cell.length()];
                Arrays.fill(space, ' ');
                cell += new String(space);
            } else {
                cell = cell.substring(0, 29);
            }
            bluetoothPrinter.printText(cell);

            String cell2 = "     " + paymentAndTipsList.get(i).getValueAsString();
            // The value cell also starts with five spaces. It is padded on the right to 18
            // characters, or cut to 17 if it is 18 or longer.
            if (cell2.length() < 18) {
                char[] space = new char[18 - cell2.length()];
                Arrays.fill(space, ' ');
                cell2 += new String(space);
            } else {
                cell2 = cell2.substring(0, 17);
            }
            bluetoothPrinter.printText(cell2);
        }
        bluetoothPrinter.printText("\n");
        return true;
    }

    /**
     * Prints the collections title and rule, then the caller's already formatted text exactly as
     * given, with no newline added after it.
     */
    public static boolean printSupplementalCollections(String shiftCollections, BluetoothPrinter bluetoothPrinter) {
        bluetoothPrinter.toggleTextSmoothing((byte) 1);
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 1, (byte) 1);
        bluetoothPrinter.printText("\n" + MainScreenActivity.getResString(R.string.collections) + "\n");
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 0, (byte) 0);
        bluetoothPrinter.toggleTextSmoothing((byte) 0);
        bluetoothPrinter.printText("------------------------------------------------\n");

        bluetoothPrinter.printText(shiftCollections);
        return true;
    }

    /**
     * Prints a services table with three columns: a left-aligned 18-character name, then the count
     * and the revenue, each right-aligned in 15 characters. A rule and the right-aligned total
     * revenue come last.
     */
    public static boolean printServices(ModelShiftReport shiftReport, BluetoothPrinter bluetoothPrinter) {

        ArrayList<ModelShiftService> serviceList = shiftReport.getServices();

        bluetoothPrinter.toggleTextSmoothing((byte) 1);
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 1, (byte) 1);
        bluetoothPrinter.printText("\n" + MainScreenActivity.getResString(R.string.services) + "\n");
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 0, (byte) 0);
        bluetoothPrinter.toggleTextSmoothing((byte) 0);
        bluetoothPrinter.printText("------------------------------------------------\n");
        // todo : hardcoded
        String[] columns = {"                  ", "      " + MainScreenActivity.getResString(R.string.no_of_cars), "        " + MainScreenActivity.getResString(R.string.revenue) };

        bluetoothPrinter.printText(columns[0]);
        bluetoothPrinter.printText(columns[1]);
        bluetoothPrinter.printText(columns[2]);
        bluetoothPrinter.printText("\n");

        for (int i = 0; i < serviceList.size(); i++) {

            ModelShiftService service  = serviceList.get(i);

            // Apostrophes are removed from the service name before its length is measured and
            // padded.
            String cell = serviceList.get(i).getName().replaceAll("'", "");
            String cellContent;
            // Names shorter than 18 characters are padded on the right. Longer names are cut to
            // their first 17 characters.
            if (cell.length() < 18) {
                char[] space = new char[18 - cell.length()];
                Arrays.fill(space, ' ');
                cell += new String(space);
            } else {
                cell = cell.substring(0, 17);
            }
            bluetoothPrinter.printText(cell);

            String countString = Integer.toString(service.getCount());
            // The count string is right-aligned in 15 characters. Counts of 15 digits or more
            // would be cut to 14.
            if (countString.length() < 15) {
                char[] space = new char[15 - countString.length()];
                Arrays.fill(space, ' ');
                cellContent = new String(space) + countString;
            } else {
                cellContent = countString.substring(0, 14);
            }
            bluetoothPrinter.printText(cellContent);

            // The revenue text comes already formatted from the service. It is only aligned here,
            // not formatted.
            String revenueString =  service.getRevenueAsString();
            if (revenueString.length() < 15) {
                char[] space = new char[15 - revenueString.length()];
                Arrays.fill(space, ' ');
                cellContent = new String(space) + revenueString;
            } else {
                cellContent = revenueString.substring(0, 14);
            }

            bluetoothPrinter.printText(cellContent);
            bluetoothPrinter.printText("\n");
        }
        bluetoothPrinter.printText("                  ==============================\n");
        // todo : hardcoded
        bluetoothPrinter.printText("                  TOTAL:         ");
        // The total is the report's overall revenue string, not a sum calculated from the rows
        // printed above.
        String revenueString =  shiftReport.getTotalRevenueAsString();
        String cell;
        if (revenueString.length() < 15) {
            char[] space = new char[15 - revenueString.length()];
            Arrays.fill(space, ' ');
            cell = new String(space) + revenueString;
        } else {
            cell = revenueString.substring(0, 14);
        }
        bluetoothPrinter.printText(cell);
        bluetoothPrinter.printText("\n");
        return true;
    }

    /**
     * Prints the validations list in the same row layout as printServices, but with column widths
     * of 18, 16 and 14, which add up to 48. The total comes from the report's validation total.
     */
    public static boolean printOldValidations(ModelShiftReport shiftReport, BluetoothPrinter bluetoothPrinter) {

        ArrayList<ModelShiftValidation> validationList = shiftReport.getValidations();

        bluetoothPrinter.toggleTextSmoothing((byte) 1);
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 1, (byte) 1);
        bluetoothPrinter.printText("\n" + MainScreenActivity.getResString(R.string.validation) + "\n");
        bluetoothPrinter.toggleTextSmoothing((byte) 0);
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 0, (byte) 0);
        bluetoothPrinter.printText("------------------------------------------------\n");
        // todo : hardcoded
        String[] columns = {"                  ", MainScreenActivity.getResString(R.string.no_of_validations), "       " + MainScreenActivity.getResString(R.string.revenue) };

        bluetoothPrinter.printText(columns[0]);
        bluetoothPrinter.printText(columns[1]);
        bluetoothPrinter.printText(columns[2]);
        bluetoothPrinter.printText("\n");


        for (int i = 0; i < validationList.size(); i++) {

            ModelShiftValidation validation = validationList.get(i);

            // Apostrophes are removed from the name, then the name is padded to 18 characters or
            // cut to 17.
            String cell = validationList.get(i).getName().replaceAll("'", "");
            String cellContent;
            if (cell.length() < 18) {
                char[] space = new char[18 - cell.length()];
                Arrays.fill(space, ' ');
                cell += new String(space);
            } else {
                cell = cell.substring(0, 17);
            }
            bluetoothPrinter.printText(cell);

            String countString = Integer.toString(validation.getCount());
            // The count is right-aligned in 16 characters and the revenue in 14, so a complete row
            // is 48 characters wide.
            if (countString.length() < 16) {
                char[] space = new char[16 - countString.length()];
                Arrays.fill(space, ' ');
                cellContent = new String(space) + countString;
            } else {
                cellContent = countString.substring(0, 15);
            }
            bluetoothPrinter.printText(cellContent);

            String revenueString =  validation.getRevenueAsString();
            if (revenueString.length() < 14) {
                char[] space = new char[14 - revenueString.length()];
                Arrays.fill(space, ' ');
                cellContent = new String(space) + revenueString;
            } else {
                cellContent = revenueString.substring(0, 13);
            }

            bluetoothPrinter.printText(cellContent);
            bluetoothPrinter.printText("\n");
        }
        bluetoothPrinter.printText("                  ==============================\n");
        // todo : hardcoded
        bluetoothPrinter.printText("                  TOTAL:         ");
        // The total is right-aligned in 15 characters after the TOTAL prefix, one character wider
        // than the revenue cells above it.
        String revenueString =  shiftReport.getValidationTotalRevenueAsString();
        String cell;
        if (revenueString.length() < 15) {
            char[] space = new char[15 - revenueString.length()];
            Arrays.fill(space, ' ');
            cell = new String(space) + revenueString;
        } else {
            cell = revenueString.substring(0, 14);
        }
        bluetoothPrinter.printText(cell);
        bluetoothPrinter.printText("\n");
        return true;
    }

    /**
     * Prints the validations list from getValidations2 in four columns: name, #VAL count, #eVAL
     * count and combined revenue. The count's padding depends on how much of the line the name
     * used, so the count always ends at column 24 of the line where the name ends.
     */
    public static boolean printNewValidations(ModelShiftReport shiftReport, BluetoothPrinter bluetoothPrinter) {

        ArrayList<ModelShiftValidation> validationList2 = shiftReport.getValidations2();

        bluetoothPrinter.toggleTextSmoothing((byte) 1);
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 1, (byte) 1);
        bluetoothPrinter.printText("\n" + MainScreenActivity.getResString(R.string.validation) + "\n");
        bluetoothPrinter.toggleTextSmoothing((byte) 0);
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 0, (byte) 0);
        bluetoothPrinter.printText("------------------------------------------------\n");

        // The column headers are fixed text apart from the revenue header, which comes from the
        // string resources.
        String[] columns = {"                    ", "#VAL", "      #eVAL", "      " + MainScreenActivity.getResString(R.string.revenue) };

        bluetoothPrinter.printText(columns[0]);
        bluetoothPrinter.printText(columns[1]);
        bluetoothPrinter.printText(columns[2]);
        bluetoothPrinter.printText(columns[3]);
        bluetoothPrinter.printText("\n");


        for (int i = 0; i < validationList2.size(); i++) {

            ModelShiftValidation validation = validationList2.get(i);

            String cell = validationList2.get(i).getName().replaceAll("'", "");
            String cellContent;
            // stringLength records how many characters are already on the current line before the
            // count is printed.
            int stringLength = 0;

            // Names shorter than 18 characters are padded to 18, so the count column starts right
            // after them.
            if (cell.length() < 18) {
                char[] space = new char[18 - cell.length()];
                Arrays.fill(space, ' ');
                cell += new String(space);
                stringLength = cell.length();
            }
            else if (cell.contains(" / ")) // check if it is grouped airport validation and has to be printed over 2 lines
            {
                // A name of 18 characters or more that contains " / " is split into two printed
                // lines. Only the first two parts are used, and each part is cut to 17 characters
                // when it is 17 or longer.
                String[] cellParts = cell.split(" / ");
                if (cellParts[0].length() >= 17) {
                    cellParts[0] = cellParts[0].substring(0, 17);
                }
                if (cellParts[1].length() >= 17) {
                    cellParts[1] = cellParts[1].substring(0, 17);
                }

                cell = cellParts[0] + "\n" + cellParts[1];
                // Only the second part is on the line the count will share, so the padding is
                // measured from its length.
                stringLength = cellParts[1].length();
            }
            else {
                // Other long names are cut to their first 17 characters on a single line.
                cell = cell.substring(0, 17);
                stringLength = cell.length();
            }
            bluetoothPrinter.printText(cell);

            String countString = Integer.toString(validation.getCount());
            // todo : hardcoded
            if (countString.length() < 7) {
                // The pad is 24 minus the name width minus the count width. For example, with an
                // 18-character name and the count "3", the pad is 5. With a second-line part of 10
                // characters and the count "12", the pad is 12, so the row reaches column 24
                // again.
                char[] space = new char[24 - stringLength - countString.length()];
                Arrays.fill(space, ' ');
                cellContent = new String(space) + countString;
            } else {
                // Counts of seven or more digits are cut to six and printed with no padding.
                cellContent = countString.substring(0, 6);
            }
            bluetoothPrinter.printText(cellContent);

            String eCountString = Integer.toString(validation.getECount());
            // The e-count is right-aligned in 11 characters, so with a count ending at column 24
            // it ends at column 35.
            if (eCountString.length() < 11) {
                char[] space = new char[11 - eCountString.length()];
                Arrays.fill(space, ' ');
                cellContent = new String(space) + eCountString;
            } else {
                cellContent = eCountString.substring(0, 10);
            }
            bluetoothPrinter.printText(cellContent);

            String revenueString_RevenueString =  validation.getRevenueAndERevenueAsString();
            // The combined revenue string is right-aligned in 13 characters and ends at column 48.
            // Strings of 13 characters or more are cut to 12.
            if (revenueString_RevenueString.length() < 13) {
                char[] space = new char[13 - revenueString_RevenueString.length()];
                Arrays.fill(space, ' ');
                cellContent = new String(space) + revenueString_RevenueString;
            } else {
                cellContent = revenueString_RevenueString.substring(0, 12);
            }

            bluetoothPrinter.printText(cellContent);
            bluetoothPrinter.printText("\n");
        }
        bluetoothPrinter.printText("                  ==============================\n");
        // todo : hardcoded
        bluetoothPrinter.printText("                  TOTAL:         ");
        // The total is the report's validation sum string, right-aligned in 15 characters after
        // the fixed TOTAL prefix.
        String revenueString =  shiftReport.getValidationSumAsString();
        String cell;
        if (revenueString.length() < 15) {
            char[] space = new char[15 - revenueString.length()];
            Arrays.fill(space, ' ');
            cell = new String(space) + revenueString;
        } else {
            cell = revenueString.substring(0, 14);
        }
        bluetoothPrinter.printText(cell);
        bluetoothPrinter.printText("\n");
        return true;
    }

    /**
     * Prints three label/value pairs (deposit slip number, shift notes and bulk transfer), each
     * followed by a blank line. It then finishes the document, feeding and cutting the paper.
     */
    public static boolean printOtherShiftInformation(ModelShiftReport shiftReport,  BluetoothPrinter bluetoothPrinter, Activity activity) {

        // The headers and contents arrays are matched by index, so both must keep the same order
        // and length.
        String[] headers = {MainScreenActivity.getResString(R.string.deposit_slip_number), MainScreenActivity.getResString(R.string.shift_notes) + ":", MainScreenActivity.getResString(R.string.bulk_transfer_label)};
        // The bulk transfer text is used only when the report has at least one bulk transfer and
        // its display string is non-empty. It is converted by Printer.getBulkTransferToPrint.
        // Otherwise it is an empty string, which prints as n/a.
        String[] contents = {shiftReport.getShiftInfo().getDepositNumber(), shiftReport.getShiftInfo().getNotes(), (shiftReport.getBulkTransfer().size() > 0 && !TextUtils.isEmpty(shiftReport.getBulkTransferToDisplay())) ? Printer.getBulkTransferToPrint(shiftReport.getBulkTransferToDisplay()) : ""};

        bluetoothPrinter.toggleTextSmoothing((byte) 1);
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 1, (byte) 1);
        bluetoothPrinter.printText("\n" + MainScreenActivity.getResString(R.string.other_information) + "\n");
        bluetoothPrinter.toggleTextSmoothing((byte) 0);
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 0, (byte) 0);
        bluetoothPrinter.printText("------------------------------------------------\n");

        int maxLength = 0;
        for (int i = 0; i < headers.length; i++) {
            if (maxLength < headers[i].length()) {
                maxLength = headers[i].length();
            }
        }


        for (int i = 0; i < headers.length; i++) {
            // Each label is followed by " :" and three spaces. The labels are not padded, so the
            // values do not share a column.
            bluetoothPrinter.printText(headers[i] + " :" + "   ");
            // A null or empty value prints "n/a". Every pair ends with two newlines, leaving a
            // blank line between entries.
            bluetoothPrinter.printText((contents[i] == null || contents[i].length() == 0) ? "n/a \n\n" : contents[i] + "\n\n");
        }

        // Cuts the paper, so anything printed after this method lands on a new receipt.
        endOfDocument(bluetoothPrinter);
        return true;
    }

    /**
     * Prints one row per activity entry under the columns name, role, clock-in and clock-out.
     * After the last row of each employee it prints that employee's rounded time worked, and at
     * the end it prints the shift total.
     */
    public static boolean printEmployeeActivity(ModelShiftReport shiftReport, BluetoothPrinter bluetoothPrinter, Activity activity) {
        DateFormat timeFormat = DateUtils.getTimeFormat(activity);
        ArrayList<ModelEmployeeActivity> employeeActivityList = shiftReport.getEmployeeActivityList();
        String cellContent;
        // Sorts the activity list by name so that each employee's rows are next to each other. The
        // repeated-name blanking and the per-employee subtotal both depend on this ordering.
        Collections.sort(employeeActivityList, new Comparator<ModelEmployeeActivity>() {
            @Override
            public int compare(ModelEmployeeActivity modelEmployeeActivity, ModelEmployeeActivity t1) {
                return modelEmployeeActivity.getName().compareTo(t1.getName());
            }
        });
        bluetoothPrinter.toggleTextSmoothing((byte) 1);
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 1, (byte) 1);
        bluetoothPrinter.printText("\n" + MainScreenActivity.getResString(R.string.employees) + "\n");
        bluetoothPrinter.toggleTextSmoothing((byte) 0);
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 0, (byte) 0);

        bluetoothPrinter.printText("------------------------------------------------\n");

        // The column widths 18, 10, 10 and 10 add up to 48, and each cell in the rows below is
        // sized to the same width as its header.
        String[] columns = {"                  ", "      ROLE", "    CLK IN", "   CLK OUT"};

        bluetoothPrinter.printText(columns[0]);
        bluetoothPrinter.printText(columns[1]);
        bluetoothPrinter.printText(columns[2]);
        bluetoothPrinter.printText(columns[3]);
        bluetoothPrinter.printText("\n");
        long employeeTimeWorked = 0;
        long totalTimeWorked = 0;
        // print employee rows
        for (int i = 0; i < employeeActivityList.size(); i++) {
            String clockString = "";
            for (int j = 0; j < columns.length; j++) {
                switch (j) {
                    case 0:
                        String employeeName;
                        // When a row has the same name as the row before it, the name cell is left
                        // blank, so each name is printed only once per group.
                        if (i != 0 && employeeActivityList.get(i).getName().equals(employeeActivityList.get(i - 1).getName())) {
                            employeeName = "";
                        } else {
                            employeeName = employeeActivityList.get(i).getName();
                        }

                        // Names are left-aligned in 18 characters. Longer names are cut to their
                        // first 17 characters.
                        if (employeeName.length() < 18) {
                            char[] space = new char[18 - employeeName.length()];
                            Arrays.fill(space, ' ');
                            cellContent = employeeName + new String(space);
                        } else {
                            cellContent = employeeName.substring(0, 17);
                        }
                        bluetoothPrinter.printText(cellContent);
                        break;
                    case 1:
                        String roleName = employeeActivityList.get(i).getRoleName();
                        // Roles are right-aligned in 10 characters. Longer roles are cut to their
                        // first 9 characters.
                        if (roleName.length() < 10) {
                            char[] space = new char[10 - employeeActivityList.get(i).getRoleName().length()];
                            Arrays.fill(space, ' ');
                            cellContent = new String(space) + employeeActivityList.get(i).getRoleName();
                        } else {
                            cellContent = roleName.substring(0, 9);
                        }
                        bluetoothPrinter.printText(cellContent);
                        break;
                    case 2:
                        // A clock-in time of zero or less prints the 10-character "-----"
                        // placeholder. Otherwise the time is formatted with the activity's time
                        // format and right-aligned in 10 characters.
                        if (employeeActivityList.get(i).getClockIn() > 0) {
                            clockString = timeFormat.format(new Date(employeeActivityList.get(i).getClockIn()));
                            if (clockString.length() < 10) {
                                char[] space = new char[10 - clockString.length()];
                                Arrays.fill(space, ' ');
                                clockString = new String(space) + clockString;
                            } else {
                                clockString = clockString.substring(0, 9);
                            }
                        } else {
                            clockString = "     -----";
                        }
                        bluetoothPrinter.printText(clockString);
                        break;
                    case 3:
                        // Clock-out uses the same rule: a time of zero or less shows the
                        // placeholder, and a positive time is right-aligned in 10 characters.
                        if (employeeActivityList.get(i).getClockOut() > 0) {
                            clockString = timeFormat.format(new Date(employeeActivityList.get(i).getClockOut()));
                            if (clockString.length() < 10) {
                                char[] space = new char[10 - clockString.length()];
                                Arrays.fill(space, ' ');
                                clockString = new String(space) + clockString;
                            } else {
                                clockString = clockString.substring(0, 9);
                            }
                        } else {
                            clockString = "     -----";
                        }
                        bluetoothPrinter.printText(clockString);
                        break;
                }
            }
            //new line
            bluetoothPrinter.printText("\n");
            // Adds this row's worked time in UTC milliseconds. A row with both times counts out
            // minus in. A row missing its clock-out runs until the shift end, or until the current
            // server time if the shift is still open. A row missing its clock-in starts at the
            // shift start. A row missing both counts the whole shift. For example, a clock-in at
            // 09:00 with no clock-out, in a shift ending at 17:00, adds 8 hours.
            if (employeeActivityList.get(i).getClockOutUTC() > 0 && employeeActivityList.get(i).getClockInUTC() > 0) {
                employeeTimeWorked = employeeTimeWorked + (employeeActivityList.get(i).getClockOutUTC() - employeeActivityList.get(i).getClockInUTC());
            } else if (employeeActivityList.get(i).getClockOutUTC() <= 0 && employeeActivityList.get(i).getClockInUTC() > 0) {
                if (shiftReport.getShiftInfo().getEndTimeUTC() > 0) {
                    employeeTimeWorked = employeeTimeWorked + (shiftReport.getShiftInfo().getEndTimeUTC() - employeeActivityList.get(i).getClockInUTC());
                } else {
                    employeeTimeWorked = employeeTimeWorked + (DateUtils.getCurrentServerTimeMillis() - employeeActivityList.get(i).getClockInUTC());
                }
            } else if (employeeActivityList.get(i).getClockOutUTC() > 0 && employeeActivityList.get(i).getClockInUTC() <= 0) {
                employeeTimeWorked = employeeTimeWorked + (employeeActivityList.get(i).getClockOutUTC() - shiftReport.getShiftInfo().getStartTimeUTC());
            } else {
                if (shiftReport.getShiftInfo().getEndTimeUTC() > 0) {
                    employeeTimeWorked = employeeTimeWorked + (shiftReport.getShiftInfo().getEndTimeUTC() - shiftReport.getShiftInfo().getStartTimeUTC());
                } else {
                    employeeTimeWorked = employeeTimeWorked + (DateUtils.getCurrentServerTimeMillis() - shiftReport.getShiftInfo().getStartTimeUTC());
                }
            }
            // The subtotal is printed after the last row overall or before a change of name. The i
            // + 1 == size test is evaluated first, which stops get(i + 1) from reading past the
            // end. This comparison re-reads shiftReport.getEmployeeActivityList(), so it follows
            // the sorted order only if that getter returns the same list that was sorted above.
            if ((i + 1 == employeeActivityList.size()) || !shiftReport.getEmployeeActivityList().get(i).getName().equals(shiftReport.getEmployeeActivityList().get(i + 1).getName())) {
                /* employee time worked */
                // todo : hardcoded
                bluetoothPrinter.printText("                  ------------------------------\n");
                // The employee's time is rounded with Printer.roundTime, using flag true, before
                // it is printed. The running total is rounded again, with flag false, each time a
                // subtotal is added to it.
                employeeTimeWorked = Printer.roundTime(employeeTimeWorked, true);
                String employeeTimeWorkedString = k2m.koli.printer.Utils.formatDate(employeeTimeWorked);
                // The formatted duration is right-aligned to the full 48-character line.
                char[] space = new char[48 - employeeTimeWorkedString.length()];
                Arrays.fill(space, ' ');
                employeeTimeWorkedString = new String(space) + employeeTimeWorkedString;
                bluetoothPrinter.printText(employeeTimeWorkedString + "\n");
                totalTimeWorked = Printer.roundTime(totalTimeWorked + employeeTimeWorked, false);
                // Resets the accumulator so that the next employee's rows start from zero.
                employeeTimeWorked = 0;
            }
        }
        /* total shift time worked */
        bluetoothPrinter.printText("                  ==============================\n");
        // The shift total label and its formatted duration are right-aligned together to 48
        // characters. An empty list prints a total formed from zero.
        String totalTimeWorkedString = MainScreenActivity.getResString(R.string.shift_total) + " " + k2m.koli.printer.Utils.formatDate(totalTimeWorked);
        char[] space = new char[48 - totalTimeWorkedString.length()];
        Arrays.fill(space, ' ');
        totalTimeWorkedString = new String(space) + totalTimeWorkedString;
        bluetoothPrinter.printText(totalTimeWorkedString + "\n");
        bluetoothPrinter.printText("\n");
        return true;
    }

    /**
     * Prints the report's getStatistics fields as aligned "header:" and value rows. It uses the
     * same padding rule as the vehicles block: width is the longest header plus one.
     */
    public static boolean printOldStatistics(ModelShiftReport shiftReport, BluetoothPrinter bluetoothPrinter) {
        bluetoothPrinter.toggleTextSmoothing((byte) 1);
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 1, (byte) 1);
        bluetoothPrinter.printText("\n" + MainScreenActivity.getResString(R.string.statistics) + "\n");
        bluetoothPrinter.toggleTextSmoothing((byte) 0);
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 0, (byte) 0);
        bluetoothPrinter.printText("------------------------------------------------\n");

        // first column title
        int maxLength = 0;
        for (int i = 0; i < shiftReport.getStatistics().size(); i++) {
            if(maxLength < shiftReport.getStatistics().get(i).getHeader().length()){
                maxLength = shiftReport.getStatistics().get(i).getHeader().length();
            }
        }
        int titleLength = maxLength + 1;
        for (int i = 0; i < shiftReport.getStatistics().size(); i++) {
            int headerLength = shiftReport.getStatistics().get(i).getHeader().length();
            // The padding gives every header prefix the same width, so all values start one column
            // after the longest header's colon and space.
            char[] space = new char[titleLength - headerLength];
            Arrays.fill(space, ' ');
            bluetoothPrinter.printText(shiftReport.getStatistics().get(i).getHeader() + ":" + new String(space));
            bluetoothPrinter.printText(shiftReport.getStatistics().get(i).getValueAsString() + "\n");
        }
        return true;
    }

    /**
     * Prints the collections table with one column per payment type, using 12-character
     * right-aligned cells, four per line. First comes a row of payment names, then each employee's
     * name followed by that employee's totals per payment, and finally a TOTAL block with the
     * totals for each payment type.
     */
    public static boolean printShiftEmployeePayments(ModelShiftReport shiftReport, BluetoothPrinter bluetoothPrinter) {
        ArrayList<ModelShiftEmployee> employees = shiftReport.getEmployeePayment().getEmployees();
        ArrayList<ModelPayment> payments = shiftReport.getEmployeePayment().getPayments();

        bluetoothPrinter.toggleTextSmoothing((byte) 1);
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 1, (byte) 1);
        bluetoothPrinter.printText("\n" + MainScreenActivity.getResString(R.string.collections) + "\n");
        bluetoothPrinter.toggleTextSmoothing((byte) 0);
        bluetoothPrinter.toggleMultiplyWideHigh((byte) 0, (byte) 0);
        bluetoothPrinter.printText("------------------------------------------------\n");

        // print titles
        for (int i = 0; i < payments.size(); i++) {


            // A name that is under 12 characters after trimming is right-aligned using its
            // untrimmed text. Longer names are cut to their first 10 characters.
            String cellContent = payments.get(i).getName().trim();
            if (cellContent.length() < 12) {
                char[] space = new char[12 - payments.get(i).getName().length()];
                Arrays.fill(space, ' ');
                cellContent = new String(space) + payments.get(i).getName();
            } else {
                cellContent = cellContent.substring(0, 10);
            }
            bluetoothPrinter.printText(cellContent);

            // Ends the line after every fourth cell and after the last cell.
            if (i % 4 == 3 || i == payments.size() - 1) {
                bluetoothPrinter.printText("\n");
            }


        }
        // Runs one step past the last employee. The extra step, i == employees.size(), prints the
        // rule and the TOTAL row instead of another employee.
        for (int i = 0; i <= employees.size(); i++) {
            if ( i < employees.size() ) {
                bluetoothPrinter.printText(employees.get(i).getName() + "\n");

                for (int j = 0; j < payments.size(); j++) {
                    // Reads the employee's payments by the same index as the payment-type list, so
                    // each employee's list needs at least as many entries as there are payment
                    // types, in the same order.
                    String cellContent = employees.get(i).getPayments().get(j).getTotalAsString();
                    if (cellContent.length() < 12) {
                        char[] space = new char[12 - employees.get(i).getPayments().get(j).getTotalAsString().length()];
                        Arrays.fill(space, ' ');
                        cellContent = new String(space) + employees.get(i).getPayments().get(j).getTotalAsString();
                    } else {
                        // Values of 12 characters or more are cut to their first 10 characters,
                        // the same as the titles.
                        cellContent = cellContent.substring(0, 10);
                    }
                    bluetoothPrinter.printText(cellContent);
                    if (j % 4 == 3 || j == payments.size() - 1) {
                        bluetoothPrinter.printText("\n");
                    }
                }
            } else {
                // This branch runs exactly once, after all the employees. With no employees at
                // all, it still prints the titles and the totals.
                bluetoothPrinter.printText("        ========================================\n");
                bluetoothPrinter.printText("TOTAL\n");

                for (int j = 0; j < payments.size(); j++) {
                    // The totals for each payment type come from the payment objects themselves,
                    // not from adding up the employee rows.
                    String cellContent = payments.get(j).getTotalAsString();
                    if (cellContent.length() < 12) {
                        char[] space = new char[12 - payments.get(j).getTotalAsString().length()];
                        Arrays.fill(space, ' ');
                        cellContent = new String(space) + payments.get(j).getTotalAsString();
                    } else {
                        cellContent = cellContent.substring(0, 10);
                    }
                    bluetoothPrinter.printText(cellContent);
                    if (j % 4 == 3 || j == payments.size() - 1) {
                        bluetoothPrinter.printText("\n");
                    }
                }
                bluetoothPrinter.printText("\n");
            }
        }
        return true;
    }

    /**
     * Finishes a receipt: it feeds four blank lines and then calls cutPaper with mode byte 2.
     */
    public static boolean endOfDocument(BluetoothPrinter bluetoothPrinter) {
        bluetoothPrinter.printText("\n\n\n\n");
        bluetoothPrinter.cutPaper((byte) 2);
        return true;
    }
}

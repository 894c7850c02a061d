package k2m.koli;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import com.printer.bluetooth.android.PrintGraphics;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import k2m.koli.model.FieldBase;
import k2m.koli.model.FieldInt;
import k2m.koli.model.FieldString;
import k2m.koli.model.ModelArea;
import k2m.koli.model.ModelCounters;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelShiftInfo;
import k2m.koli.model.ModelShiftReport;
import k2m.koli.model.ShiftReport.ModelShiftCollectionsEmployeeSplit;
import k2m.koli.printer.BluetoothPrinter;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.StarBigPrinter;
import k2m.koli.utils.StarSmallPrinter;

public class Printer {
    public BluetoothPrinter bluetoothPrinter;
    /**
     * Static, so every Printer shares one Activity; it supplies the date formats, preferences and
     * the Star helpers' context.
     */
    private static Activity activity;

    /**
     * Prints the shift header: start, end, who closed the shift, location and area. It returns
     * false only when the model-1 image fails to print; every other path returns true.
     */
    private boolean printShiftInfo(ModelShiftReport shiftReport) {
        ModelShiftInfo shiftInfo = shiftReport.getShiftInfo();
        final DateFormat dateFormat = DateUtils.getDateFormat(activity);
        final DateFormat dateFormatTime = DateUtils.getTimeFormat(activity);
        String startTimeString = dateFormat.format(new Date(shiftInfo.getStartTime())) + " " + dateFormatTime.format(new Date(shiftInfo.getStartTime()));
        // An end time of 0 or less leaves the end field blank, for a shift with no end recorded.
        String endTimeString = shiftInfo.getEndTime() > 0 ? dateFormat.format(new Date(shiftInfo.getEndTime())) + " " + dateFormatTime.format(new Date(shiftInfo.getEndTime())) : "";
        ModelArea area = ModelArea.Companion.getAreaById(CompanyData.getAreaId());
        String areaNameStr = area.getName();
        Log.v("Printer", "area :" + areaNameStr);
        int printerType = SharedPreferencesUtils.readLastPrinterType(activity);
        // types below 2 print directly; 2 and 3 are handled by the Star printer helpers
        if (printerType < 2) {
            // Model 1 renders the header as an image; model 2 sends plain text lines; any other
            // model prints nothing here.
            if (bluetoothPrinter.getModel() == 1) {
                PrintGraphics pg = new PrintGraphics();
                pg.initPaint();
                pg.initCanvas(600);
                pg.setTextSize(34);
                pg.drawText(15, 50, MainScreenActivity.getResString(R.string.shift_start) + " " + startTimeString); //start shift datetime
                pg.drawText(31, 100, MainScreenActivity.getResString(R.string.shift_end) + " " + endTimeString); //end shift
                // With no closing employee there is no "closed by" line, so the location moves up
                // to y=150 and the lines below shift up by 50.
                if (ModelEmployee.getEmpById(shiftInfo.getEndShiftEmployeeId()) == null) {
                    // The area line is printed only when the area name is non-empty and the
                    // company has more than two areas.
                    if (areaNameStr != null && areaNameStr.length() > 0 && CompanyData.getAreaList().size() > 2) {
                        pg.drawText(31, 150, MainScreenActivity.getResString(R.string.location) + " " + CompanyData.getName()); //name
                        pg.drawText(90, 200, MainScreenActivity.getResString(R.string.area_label) + " " + areaNameStr); //area
                        pg.drawLine(0, 220, 4, 170);
                    } else {
                        pg.drawText(31, 150, MainScreenActivity.getResString(R.string.location) + " " + CompanyData.getName()); //name
                        pg.drawLine(0, 170, 4, 120);
                    }
                } else {
                    pg.drawText(15, 150, MainScreenActivity.getResString(R.string.closed_by) + " " + ModelEmployee.getEmpById(shiftInfo.getEndShiftEmployeeId()).name); //emp name
                    pg.drawText(31, 200, MainScreenActivity.getResString(R.string.location) + " " + CompanyData.getName()); //name
                    if (areaNameStr != null && areaNameStr.length() > 0 && CompanyData.getAreaList().size() > 2) {
                        pg.drawText(90, 250, MainScreenActivity.getResString(R.string.area_label) + " " + areaNameStr); //area
                        pg.drawLine(0, 280, 4, 230);
                    } else {
                        pg.drawLine(0, 220, 4, 170);
                    }
                }
                if (bluetoothPrinter.printImage((pg.getCanvasImage()))!=0) return false;
            } else if (bluetoothPrinter.getModel() == 2) {
                bluetoothPrinter.setPrinter(2, 185);
                if (shiftInfo.getDictShiftType() == 2) {
                    bluetoothPrinter.printText(MainScreenActivity.getResString(R.string.shift_supplemental)+"\n");
                }
                bluetoothPrinter.printText(MainScreenActivity.getResString(R.string.shift_start) + " " + startTimeString + "\n");  //start shift datetime
                bluetoothPrinter.printText("  " + MainScreenActivity.getResString(R.string.shift_end) + " " + endTimeString + "\n");  //end shift
                if (ModelEmployee.getEmpById(shiftInfo.getEndShiftEmployeeId()) != null) {
                    bluetoothPrinter.printText("  " + MainScreenActivity.getResString(R.string.closed_by) + " " + ModelEmployee.getEmpById(shiftInfo.getEndShiftEmployeeId()).name + "\n"); //emp name
                }
                bluetoothPrinter.printText("   " + MainScreenActivity.getResString(R.string.location) + " " + CompanyData.getName() + "\n");  //name
                if (areaNameStr != null && areaNameStr.length() > 0 && CompanyData.getAreaList().size() > 2) {
                    bluetoothPrinter.printText("       " + MainScreenActivity.getResString(R.string.area_label) + " " + areaNameStr + "\n"); //area
                } else {
                    // Keeps an empty line in place of the area line.
                    bluetoothPrinter.printText("\n");
                }
                bluetoothPrinter.printText("\n");
            }
        } else {
            // Stored types above 3 match neither helper: nothing is printed, yet the method still
            // returns true.
            if (printerType == 2) {
                StarBigPrinter.printShiftInfo(shiftReport, bluetoothPrinter, activity);
            } else if (printerType == 3) {
                StarSmallPrinter.printShiftInfo(shiftReport, bluetoothPrinter, activity);
            }
        }

        return true;
    }

    /**
     * The counter list must keep its order: indexes 0–7 are cast to FieldInt, index 8 to
     * FieldString, and index 9 prints maxCars with its time. A different field type at one of
     * these positions throws ClassCastException.
     */
    @Deprecated
    private boolean printShiftCounters(ModelShiftReport shiftReport) {
        ModelCounters counters = shiftReport.getCounters();
        PrintGraphics line_st = new PrintGraphics();
        DateFormat dateFormatTime = DateUtils.getTimeFormat(activity);
        line_st.initPaint();
        line_st.initCanvas(600);
        line_st.setTextSize(30);
        line_st.drawText(20, 70, MainScreenActivity.getResString(R.string.statistics));
        line_st.drawRectangle(20, 74, 600, 76);
        // If the heading image fails, the method stops before drawing the body.
        if (bluetoothPrinter.printImage((line_st.getCanvasImage()))!=0) return false;

        int y_text = 0;
        PrintGraphics pg = new PrintGraphics();
        pg.initPaint();
        pg.initCanvas(600);
        ArrayList<FieldBase> list = counters.getList();
        pg.setTextSize(20);

        // The last list entry is never drawn. Entries past index 9 are only logged.
        for (int i = 0; i < list.size() - 1; i++) {
            switch (i) {
                case 0:
                    // Rows are 40 apart starting at 40; index 3 is drawn at y=160. Each case has
                    // its own x for the name, while values always start at x=350.
                    y_text = 40 * i + 40;
                    pg.drawText(210, y_text, list.get(i).getFieldName() + ":");
                    pg.drawText(350, y_text, " " + String.valueOf(((FieldInt) list.get(i)).getFieldValue()));
                    break;
                case 1:
                    y_text = 40 * i + 40;
                    pg.drawText(180, y_text, list.get(i).getFieldName() + ":");
                    pg.drawText(350, y_text, " " + String.valueOf(((FieldInt) list.get(i)).getFieldValue()));
                    break;
                case 2:
                    y_text = 40 * i + 40;
                    pg.drawText(153, y_text, list.get(i).getFieldName() + ":");
                    pg.drawText(350, y_text, " " + String.valueOf(((FieldInt) list.get(i)).getFieldValue()));
                    break;
                case 3:
                    y_text = 40 * i + 40;
                    pg.drawText(134, y_text, list.get(i).getFieldName() + ":");
                    pg.drawText(350, y_text, " " + String.valueOf(((FieldInt) list.get(i)).getFieldValue()));
                    break;
                case 4:
                    y_text = 40 * i + 40;
                    pg.drawText(156, y_text, list.get(i).getFieldName() + ":");
                    pg.drawText(350, y_text, " " + String.valueOf(((FieldInt) list.get(i)).getFieldValue()));
                    break;
                case 5:
                    y_text = 40 * i + 40;
                    pg.drawText(184, y_text, list.get(i).getFieldName() + ":");
                    pg.drawText(350, y_text, " " + String.valueOf(((FieldInt) list.get(i)).getFieldValue()));
                    break;
                case 6:
                    y_text = 40 * i + 40;
                    pg.drawText(195, y_text, list.get(i).getFieldName() + ":");
                    pg.drawText(350, y_text, " " + String.valueOf(((FieldInt) list.get(i)).getFieldValue()));
                    break;
                case 7:
                    y_text = 40 * i + 40;
                    pg.drawText(136, y_text, list.get(i).getFieldName() + ":");
                    pg.drawText(350, y_text, " " + String.valueOf(((FieldInt) list.get(i)).getFieldValue()));
                    break;
                case 8:
                    y_text = 40 * i + 40;
                    pg.drawText(125, y_text, list.get(i).getFieldName() + ":");
                    pg.drawText(350, y_text, " " + ((FieldString) list.get(i)).getFieldValue());
                    break;
                case 9:
                    y_text = 40 * i + 40;
                    pg.drawText(190, y_text, list.get(i).getFieldName() + ":");
                    if (counters.getMaxCarsTime().getFieldValue() != null) {
                        pg.drawText(350, y_text, "(" + counters.getMaxCars().getFieldValue() + ") " + dateFormatTime.format(counters.getMaxCarsTime().getFieldValue()));
                    } else {
                        pg.drawText(350, y_text, "(" + counters.getMaxCars().getFieldValue() + ")");
                    }
                    break;
            }
            Log.v("Printer", list.get(i).getFieldName() + ":");
            if (i == list.size() - 2)
                pg.drawLine(0, 40 * i + 40, 0, 40 * i + 39);
        }

        // Returns true only when the printer reports 0 for the body image.
        return bluetoothPrinter.printImage((pg.getCanvasImage()))==0;
    }

    /**
     * Prints per-employee collection splits and their totals. Types 0 and 1 draw or print
     * directly; types 2 and 3 go to the Star helpers. Only a failed model-1 image makes it return
     * false.
     */
    private boolean printNewCollectionsSplit(ModelShiftReport shiftReport) {
        int printerType = SharedPreferencesUtils.readLastPrinterType(activity);
        if (printerType < 2) {
            if (bluetoothPrinter.getModel() == 1) {
                final int width = 180;
                PrintGraphics title = new PrintGraphics();
                title.initPaint();
                title.initCanvas(600);
                title.setTextSize(30);
                title.drawText(20, 55, MainScreenActivity.getResString(R.string.collections));
                title.drawRectangle(20, 59, 600, 61);
                title.drawLine(0, 70, 1, 70);
                // If the title image fails, nothing else is sent.
                if (bluetoothPrinter.printImage((title.getCanvasImage()))!=0) return false;
                PrintGraphics pg = new PrintGraphics();
                pg.initPaint();
                pg.initCanvas(600);
                pg.setTextSize(20);

                int x_text = 0;
                int y_text = 0;
                List<String> list = new ArrayList<String>();

                list.add(MainScreenActivity.getResString(R.string.new_shift_label_cars_in));
                list.add(MainScreenActivity.getResString(R.string.new_shift_label_cars_out));
                list.add(MainScreenActivity.getResString(R.string.new_shift_label_cash));
                list.add(MainScreenActivity.getResString(R.string.new_shift_label_cash_tips));
                list.add(MainScreenActivity.getResString(R.string.new_shift_label_non_cash_tips));
                list.add(MainScreenActivity.getResString(R.string.new_shift_label_val));
                for (int i = 0; i < list.size(); i++) {
                    // Cells are laid out three per row, 180 wide from x=30: index 4 lands at
                    // x=210, y=70. After the six labels, y_text is 70, which the employee blocks
                    // below build on.
                    x_text = (i % 3) * width + 30;
                    y_text = (i / 3) * 40 + 30;
                    pg.drawText(x_text, y_text, list.get(i));
                }
                if (shiftReport.getCollectionsSplit().getCollectionsEmployeeSplit() != null) {
                    for (int i = 0; i < shiftReport.getCollectionsSplit().getCollectionsEmployeeSplit().size(); i++) {
                        ModelShiftCollectionsEmployeeSplit employeeSplit = shiftReport.getCollectionsSplit().getCollectionsEmployeeSplit().get(i);
                        // Each employee block sits below the previous y_text: the name is 35
                        // lower, the first value row 30 below the name, and the second row 40
                        // below that. For the first employee, y_text 70 gives the name at 105 and
                        // rows at 135 and 175, so the next block starts from 175.
                        int y_name = y_text + 35;
                        pg.drawText(0, y_name, employeeSplit.getEmployeeName());
                        List<String> list2 = new ArrayList<String>();
                        list2.add(String.valueOf(employeeSplit.getCarsIn()));
                        list2.add(String.valueOf(employeeSplit.getCarsOut()));
                        list2.add(PriceUtils.INSTANCE.priceToDisplay(employeeSplit.getCash()));
                        list2.add(PriceUtils.INSTANCE.priceToDisplay(employeeSplit.getCashTip()));
                        list2.add(PriceUtils.INSTANCE.priceToDisplay(employeeSplit.getNonCashTip()));
                        list2.add(String.valueOf(employeeSplit.getValidations()));
                        // b limits the y_text update to the first item of the second row (j == 3),
                        // so later items on that row don't move the base again.
                        boolean b = true;
                        for (int j = 0; j < list2.size(); j++) {
                            x_text = (j % 3) * width + 30;
                            int y_sub_text = (j / 3) * 40;
                            pg.drawText(x_text, y_name + 30 + y_sub_text, list2.get(j));
                            // remember the y of the second row as the base for the next block
                            if (y_sub_text > 0 && b) {
                                y_text = y_name + 30 + y_sub_text;
                                b = false;
                            }
                        }

                    }
                }
                // The TOTAL label goes 35 below the last printed row; its values follow 30 and 70
                // below it in the same three-column grid. If the employee list is null, this still
                // runs, starting from the label rows.
                y_text += 35;
                pg.drawText(0, y_text, MainScreenActivity.getResString(R.string.total_caps));
                List<String> listTotal = new ArrayList<String>();
                listTotal.add(String.valueOf(shiftReport.getCollectionsSplit().getTotalCarsIn()));
                listTotal.add(String.valueOf(shiftReport.getCollectionsSplit().getTotalCarsOut()));
                listTotal.add(PriceUtils.INSTANCE.priceToDisplay(shiftReport.getCollectionsSplit().getTotalCash()));
                listTotal.add(PriceUtils.INSTANCE.priceToDisplay(shiftReport.getCollectionsSplit().getTotalCashTip()));
                listTotal.add(PriceUtils.INSTANCE.priceToDisplay(shiftReport.getCollectionsSplit().getTotalNonCashTip()));
                listTotal.add(String.valueOf(shiftReport.getCollectionsSplit().getTotalValidations()));
                for (int i = 0; i < listTotal.size(); i++) {
                    x_text = (i % 3) * width + 30;
                    int y_sub_text = (i / 3) * 40;
                    pg.drawText(x_text, y_text + 30 + y_sub_text, listTotal.get(i));
                }

                if (bluetoothPrinter.printImage((pg.getCanvasImage()))!=0) return false;
            } else {
                // Every model other than 1 takes this text layout, while printShiftInfo prints
                // nothing for models other than 1 and 2.
                bluetoothPrinter.setPrinter(2, 185);
                bluetoothPrinter.printText("\n" + MainScreenActivity.getResString(R.string.collections) + "\n");
                bluetoothPrinter.setPrinter(2, 8);
                String pattern = "------------------------------------------------\n";
                bluetoothPrinter.printText(pattern);

                List<String> list = new ArrayList<String>();

                list.add(MainScreenActivity.getResString(R.string.new_shift_label_cars_in));
                list.add(MainScreenActivity.getResString(R.string.new_shift_label_cars_out));
                list.add(MainScreenActivity.getResString(R.string.new_shift_label_cash));
                list.add(MainScreenActivity.getResString(R.string.new_shift_label_cash_tips));
                list.add(MainScreenActivity.getResString(R.string.new_shift_label_non_cash_tips));
                list.add(MainScreenActivity.getResString(R.string.new_shift_label_val));
                for (int i = 0; i < list.size(); i++) {
                    String strItem = "";
                    // Labels are right-aligned in 16-character cells, so three per line fill the
                    // 48-dash rule above; "Cash" gets 12 leading spaces. The length test uses the
                    // trimmed label, but the padding uses the untrimmed one. Labels of 16 or more
                    // characters are cut to 14.
                    if (list.get(i).trim().length() < 16) {
                        char[] whiteSpace = new char[16 - list.get(i).length()];
                        Arrays.fill(whiteSpace, ' ');
                        strItem = String.valueOf(whiteSpace) + list.get(i);
                    } else {
                        strItem = list.get(i).trim().substring(0, 14);
                    }
                    bluetoothPrinter.printText(strItem);
                    // A newline follows every third cell and also the last cell, so a short final
                    // row still ends its line.
                    if ((i % 3 == 2)||(i == list.size()-1)) {
                        bluetoothPrinter.printText("\n");
                    }
                }
                if (shiftReport.getCollectionsSplit().getCollectionsEmployeeSplit() != null) {
                    for (ModelShiftCollectionsEmployeeSplit employeeSplit : shiftReport.getCollectionsSplit().getCollectionsEmployeeSplit()) {
                        bluetoothPrinter.setPrinter(2, 8);
                        bluetoothPrinter.printText(employeeSplit.getEmployeeName() + "\n");
                        bluetoothPrinter.setPrinter(2, 0);

                        List<String> list2 = new ArrayList<String>();
                        list2.add(String.valueOf(employeeSplit.getCarsIn()));
                        list2.add(String.valueOf(employeeSplit.getCarsOut()));
                        list2.add(PriceUtils.INSTANCE.priceToDisplay(employeeSplit.getCash()));
                        list2.add(PriceUtils.INSTANCE.priceToDisplay(employeeSplit.getCashTip()));
                        list2.add(PriceUtils.INSTANCE.priceToDisplay(employeeSplit.getNonCashTip()));
                        list2.add(String.valueOf(employeeSplit.getValidations()));
                        for (int j = 0; j < list2.size(); j++) {
                            String strItem = "";
                            // Values are padded to 16 characters the same way as the labels, so
                            // they line up under them. Values of 16 or more characters are cut to
                            // 14.
                            if (list2.get(j).length() < 16) {
                                char[] whiteSpace = new char[16 - list2.get(j).length()];
                                Arrays.fill(whiteSpace, ' ');
                                strItem = String.valueOf(whiteSpace) + list2.get(j);
                            } else {
                                strItem = list2.get(j).substring(0, 14);
                            }
                            bluetoothPrinter.printText(strItem);
                            if ((j % 3 == 2)||(j == list2.size()-1)) {
                                bluetoothPrinter.printText("\n");
                            }
                        }

                    }
                }

                bluetoothPrinter.setPrinter(2, 136);
                bluetoothPrinter.printText("        ========================================\n");
                bluetoothPrinter.printText("TOTAL\n");
                bluetoothPrinter.setPrinter(2, 8);
                List<String> listTotal = new ArrayList<String>();
                listTotal.add(String.valueOf(shiftReport.getCollectionsSplit().getTotalCarsIn()));
                listTotal.add(String.valueOf(shiftReport.getCollectionsSplit().getTotalCarsOut()));
                listTotal.add(PriceUtils.INSTANCE.priceToDisplay(shiftReport.getCollectionsSplit().getTotalCash()));
                listTotal.add(PriceUtils.INSTANCE.priceToDisplay(shiftReport.getCollectionsSplit().getTotalCashTip()));
                listTotal.add(PriceUtils.INSTANCE.priceToDisplay(shiftReport.getCollectionsSplit().getTotalNonCashTip()));
                listTotal.add(String.valueOf(shiftReport.getCollectionsSplit().getTotalValidations()));
                for (int i = 0; i < listTotal.size(); i++) {
                    String strItem = "";
                    if (listTotal.get(i).length() < 16) {
                        char[] whiteSpace = new char[16 - listTotal.get(i).length()];
                        Arrays.fill(whiteSpace, ' ');
                        strItem = String.valueOf(whiteSpace) + listTotal.get(i);
                    } else {
                        strItem = listTotal.get(i).substring(0, 14);
                    }
                    bluetoothPrinter.printText(strItem);
                    if ((i % 3 == 2)||(i == listTotal.size()-1)) {
                        bluetoothPrinter.printText("\n");
                    }
                }
                bluetoothPrinter.printText("\n");
            }
        } else {
            if (printerType == 2) {
                StarBigPrinter.printNewCollectionsSplit(shiftReport, bluetoothPrinter, activity);
            } else if (printerType == 3) {
                StarSmallPrinter.printNewCollectionsSplit(shiftReport, bluetoothPrinter, activity);
            }
        }
        return true;
    }

    /**
     * Builds a fixed-width text table of the supplemental shift's collections in 12-character
     * cells, with columns and row values taken from the same column map. Row and footer values are
     * looked up by column key, so they stay under their headings whatever order the map iterates
     * in.
     */
    private String getSupplementalCollectionsForPrinters(ModelShiftReport shiftReport) {
        StringBuilder st_print = new StringBuilder();
        int counter = 0;
        for (Map.Entry<String, String> x : shiftReport.getSupplementalShift().getCollections().getColumns().entrySet()) {
            // The indent counts as a slot in counter, so every fourth slot is padding and three
            // columns follow each indent.
            if (counter % 4 == 0) {
                st_print.append("            ");
                if (counter != 0) {
                    st_print.append("\n");
                }
                counter += 1;
            }
            st_print.append(getValueWithWhiteSpaces(x.getValue(), 12));
            counter += 1;
        }
        st_print.append("\n");
        for (Map.Entry<ModelEmployee, HashMap<String, String>> x : shiftReport.getSupplementalShift().getCollections().getRows().entrySet()) {
            st_print.append(getValueWithWhiteSpaces(x.getKey().name, 12));
            counter = 0;
            for (Map.Entry<String, String> xx : shiftReport.getSupplementalShift().getCollections().getColumns().entrySet()) {
                // Each employee's values wrap after every third column, after the 12-character
                // name cell.
                if (counter != 0 && counter % 3 == 0) {
                    st_print.append("\n");
                }
                String customValue = x.getValue().get(xx.getKey());
                // Missing values and values that aren't plain digits print as 0. isDigitsOnly
                // rejects a minus sign or a decimal point, so negative or decimal amounts also
                // become 0.
                if (TextUtils.isEmpty(customValue) || !TextUtils.isDigitsOnly(customValue)) {
                    customValue = "0";
                }
                st_print.append(getValueWithWhiteSpaces(PriceUtils.INSTANCE.priceToDisplay(Integer.parseInt(customValue)), 12));
                counter += 1;
            }
        }
        st_print.append("        ========================================\n");
        counter = 0;
        for (Map.Entry<String, String> x : shiftReport.getSupplementalShift().getCollections().getColumns().entrySet()) {
            // The first footer cell holds the TOTAL label instead of an indent; later rows wrap
            // and indent every fourth slot, as in the header.
            if (counter == 0) {
                st_print.append(getValueWithWhiteSpaces(MainScreenActivity.getResString(R.string.total_caps), 12));
            } else if (counter % 4 == 0) {
                st_print.append("\n");
                st_print.append("            ");
                counter += 1;
            }
            String currentValue = shiftReport.getSupplementalShift().getCollections().getFooters().get(x.getKey());
            if (TextUtils.isEmpty(currentValue) || !TextUtils.isDigitsOnly(currentValue)) {
                currentValue = "0";
            }
            st_print.append(getValueWithWhiteSpaces(PriceUtils.INSTANCE.priceToDisplay(Integer.parseInt(currentValue)), 12));
            counter += 1;
        }
        return st_print.toString();
    }

    /**
     * Returns exactly maxLength characters: shorter values are padded with trailing spaces and
     * longer ones are cut. With a width of 12, "Cash" gets 8 trailing spaces, and a 15-character
     * value keeps its first 12. value must not be null.
     */
    private String getValueWithWhiteSpaces(String value, int maxLength) {
        StringBuilder stringBuilder = new StringBuilder();
        if (value.length() > maxLength) {
            stringBuilder.append(value.substring(0, maxLength));
        } else {
            stringBuilder.append(value);
            for (int i = value.length(); i < maxLength; i++) {
                stringBuilder.append(" ");
            }
        }
        return stringBuilder.toString();
    }
}

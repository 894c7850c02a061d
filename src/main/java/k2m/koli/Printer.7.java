package k2m.koli;

import android.app.Activity;
import com.printer.bluetooth.android.PrintGraphics;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import k2m.koli.model.ModelShiftReport;
import k2m.koli.model.ShiftReport.ModelShiftService;
import k2m.koli.model.ShiftReport.ModelShiftStatisticField;
import k2m.koli.model.ShiftReport.ModelShiftValidation;
import k2m.koli.printer.BluetoothPrinter;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.StarBigPrinter;
import k2m.koli.utils.StarSmallPrinter;

/**
 * Lays out shift-report sections for the printer type stored in shared preferences. Below 2, the
 * BluetoothPrinter is used: model 1 gets 600-pixel-wide images and model 2 gets 48-character text
 * rows. Types 2 and 3 are handled by StarBigPrinter and StarSmallPrinter.
 */
public class Printer {

    /**
     * This is static, so it is shared by every instance. Every section passes it to
     * readLastPrinterType, so it has to hold an Activity before any print method runs.
     */
    private static Activity activity;
    /**
     * This is used by both model branches and passed on to the Star printer helpers.
     */
    public BluetoothPrinter bluetoothPrinter;

    // Returns rounding (up / down) of a time provided (min precision) zeroing the seconds
    public static long roundTime(final long time, final boolean tRoundUp) {
        final long seconds = time / 1000 % 60;
        long minutes = time / (1000 * 60) % 60;
        final Date curDate = new Date(time);
        // The minute is computed from the epoch value, which matches the UTC minute field. A
        // calendar in a zone with a non-whole-hour offset would hold a different minute.
        final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        now.setTime(curDate);
        if(tRoundUp && seconds > 0) {
            minutes += 1;
        }
        final int sec = 0;
        now.set(Calendar.SECOND, sec);
        // When rounding up from minute 59 this sets MINUTE to 60, and the default lenient Calendar
        // carries it into the next hour. For time 90000 ms, seconds is 30 and minutes is 1, which
        // gives 120000 when rounding up and 60000 when rounding down.
        now.set(Calendar.MINUTE, (int) minutes);
        return now.getTimeInMillis();
    }

    private boolean printSupplementalCollections(final ModelShiftReport model) {
        String suppColls = getSupplementalCollectionsForPrinters(model);
        int printerType = SharedPreferencesUtils.readLastPrinterType(activity);
        // Check printer type
        if(printerType < 2) {
            if(bluetoothPrinter.getModel() == 2) {
                // Only the title is sent between the 185 and 8 settings; everything after it uses
                // 8.
                bluetoothPrinter.setPrinter(2, 185);
                bluetoothPrinter.printText("\n"+MainScreenActivity.getResString(R.string.collections)+"\n");
                bluetoothPrinter.setPrinter(2, 8);
                // The dashed rule is 48 characters long, the row width the text layouts pad to.
                bluetoothPrinter.printText("------------------------------------------------\n");
                // print values
                bluetoothPrinter.printText(suppColls);
                bluetoothPrinter.printText("\n");
            }
        } else {
            if(printerType == 2) {
                // The big Star printer is given bluetoothPrinter, while the small one receives
                // only the text.
                StarBigPrinter.printSupplementalCollections(suppColls, bluetoothPrinter);
            } else if(printerType == 3) {
                StarSmallPrinter.printSupplementalCollections(suppColls);
            }
        }
        return true;
    }

    private boolean printServices(final ModelShiftReport model) {
        // An empty list prints nothing and still counts as success.
        if(model.getServices().size() == 0) {
            return true;
        }
        int printerType = SharedPreferencesUtils.readLastPrinterType(activity);
        // Check printer type
        if(printerType < 2) {
            ArrayList<ModelShiftService> services = model.getServices();
            if(bluetoothPrinter.getModel() == 1) {
                // print title as image
                PrintGraphics pg = new PrintGraphics();
                pg.initPaint();
                pg.initCanvas(600);
                pg.setTextSize(30);
                pg.drawText(20, 55, MainScreenActivity.getResString(R.string.services));
                pg.drawRectangle(20, 59, 600, 61);
                // A non-zero result from printImage ends the method with false and skips the rest
                // of the section. This is the only way these methods return false.
                if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0) {
                    return false;
                }
                // column headers
                pg = new PrintGraphics();
                pg.initPaint();
                pg.initCanvas(600);
                pg.setTextSize(20);
                pg.setFakeBoldText(true);
                pg.drawText(200, 30, MainScreenActivity.getResString(R.string.no_of_cars));
                pg.drawText(400, 30, MainScreenActivity.getResString(R.string.revenue));
                pg.setFakeBoldText(false);
                // line starts at 0 and is raised before each row, so the first row lands at y 60,
                // below the headers at y 30. With three services the rows fall at 60, 100 and 140,
                // the rule at 150 and TOTAL at 180.
                int line = 0;
                for(ModelShiftService ser : services) {
                    line++;
                    pg.drawText(0, 20+line*40, ser.getName());
                    pg.drawText(200, 20+line*40, Integer.toString(ser.getCount()));
                    pg.drawText(400, 20+line*40, ser.getRevenueAsString());
                }
                pg.drawRectangle(200, 30+line*40, 600, 31+line*40);
                line++;
                pg.drawText(200, 20+line*40, "TOTAL:");
                pg.drawText(400, 20+line*40, model.getTotalRevenueAsString());
                if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0) {
                    return false;
                }
            } else if(bluetoothPrinter.getModel() == 2) {
                bluetoothPrinter.setPrinter(2, 185);
                bluetoothPrinter.printText("\n"+MainScreenActivity.getResString(R.string.services)+"\n");
                bluetoothPrinter.setPrinter(2, 8);
                bluetoothPrinter.printText("------------------------------------------------\n");
                // The column widths 18 + 15 + 15 add up to the 48-character row used by the dashed
                // rule and the TOTAL line. Names of 18 or more characters are cut to their first
                // 17.
                String[] headers = {"                  ",
                        "      "+MainScreenActivity.getResString(R.string.no_of_cars),
                        "        "+MainScreenActivity.getResString(R.string.revenue)};
                // column headers
                bluetoothPrinter.printText(headers[0]);
                bluetoothPrinter.printText(headers[1]);
                bluetoothPrinter.printText(headers[2]);
                bluetoothPrinter.printText("\n");
                // print table
                for(int i = 0; i < services.size(); i++) {
                    ModelShiftService ms = services.get(i);
                    String serviceName = services.get(i).getName().replaceAll("'", "");
                    String serviceNameForPrinter = null;
                    if(serviceName.length() < 18) {
                        int howMuchToReach18 = 18 - serviceName.length();
                        char[] c = new char[howMuchToReach18];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        serviceNameForPrinter = serviceName + toAppend;
                    } else {
                        serviceNameForPrinter = serviceName.substring(0, 17);
                    }
                    bluetoothPrinter.printText(serviceNameForPrinter);
                    String count = Integer.toString(ms.getCount());
                    String countForPrinter = null;
                    // Count and revenue are right-aligned in their cells; a count of "7" gets 14
                    // leading spaces.
                    if(count.length() < 15) {
                        int howMuchToReach15 = 15 - count.length();
                        char[] c = new char[howMuchToReach15];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        countForPrinter = toAppend + count;
                    } else {
                        countForPrinter = count.substring(0, 14);
                    }
                    bluetoothPrinter.printText(countForPrinter);
                    String revenue = ms.getRevenueAsString();
                    String revenueForPrinter = null;
                    if(revenue.length() < 15) {
                        int howMuchToReach15 = 15 - revenue.length();
                        char[] c = new char[howMuchToReach15];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        revenueForPrinter = toAppend + revenue;
                    } else {
                        revenueForPrinter = revenue.substring(0, 14);
                    }
                    bluetoothPrinter.printText(revenueForPrinter);
                    bluetoothPrinter.printText("\n");
                }
                // add underline before total
                bluetoothPrinter.printText("                  ==============================\n");
                // append "TOTAL:"
                bluetoothPrinter.printText("                  TOTAL:         ");
                // append value
                String sumOfRevenue = model.getTotalRevenueAsString();
                // 18 spaces, "TOTAL:" and 9 spaces take 33 characters, which leaves the
                // 15-character value cell to finish the 48-character row. The "=" rule above is
                // likewise 18 spaces plus 30 signs.
                String sumOfRevenueForPrinter = null;
                if(sumOfRevenue.length() < 15) {
                    int howMuchToReach15 = 15 - sumOfRevenue.length();
                    char[] c = new char[howMuchToReach15];
                    Arrays.fill(c, ' ');
                    String toAppend = new String(c);
                    sumOfRevenueForPrinter = toAppend + sumOfRevenue;
                } else {
                    sumOfRevenueForPrinter = sumOfRevenue.substring(0, 14);
                }
                bluetoothPrinter.printText(sumOfRevenueForPrinter);
                bluetoothPrinter.printText("\n");
            }
        } else {
            if(printerType == 2) {
                StarBigPrinter.printServices(model, bluetoothPrinter);
            } else if(printerType == 3) {
                StarSmallPrinter.printServices(model, bluetoothPrinter);
            }
        }
        return true;
    }

    private boolean printPaymentsAndTips(final ModelShiftReport model) {
        if(model.getPaymentAndTips().size() == 0) {
            return true;
        }
        ArrayList<ModelShiftStatisticField> payments = model.getPaymentAndTips();
        int printerType = SharedPreferencesUtils.readLastPrinterType(activity);
        // Check printer type
        if(printerType < 2) {
            if(bluetoothPrinter.getModel() == 1) {
                // print rows as image
                PrintGraphics pg = new PrintGraphics();
                pg.initPaint();
                pg.initCanvas(600);
                pg.setTextSize(20);
                for(int i = 0; i < payments.size(); i++) {
                    pg.drawText(100, 40+i*40, payments.get(i).getHeader() + ":");
                    pg.drawText(350, 40+i*40, " " + payments.get(i).getValueAsString());
                }
                if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0) {
                    return false;
                }
            } else if(bluetoothPrinter.getModel() == 2) {
                bluetoothPrinter.setPrinter(2, 8);
                bluetoothPrinter.printText("\n");
                for(int i = 0; i < payments.size(); i++) {
                    // header
                    bluetoothPrinter.setPrinter(2, 8);
                    String payHeaderName = "     " + payments.get(i).getHeader() +":";
                    String payHeaderNameForPrinter = null;
                    // The header cell (30) plus the value cell (18) make 48 characters, so each
                    // entry fills one row. No newline is sent between entries; a single one
                    // follows the loop.
                    if(payHeaderName.length() < 30) {
                        int howMuchToReach30 = 30 - payHeaderName.length();
                        char[] c = new char[howMuchToReach30];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        payHeaderNameForPrinter = payHeaderName + toAppend;
                    } else {
                        payHeaderNameForPrinter = payHeaderName.substring(0, 29);
                    }
                    bluetoothPrinter.printText(payHeaderNameForPrinter);
                    // value
                    bluetoothPrinter.setPrinter(2, 8);
                    String payHeaderValue = "     " + payments.get(i).getValueAsString();
                    String payHeaderValueForPrinter = null;
                    if(payHeaderValue.length() < 18) {
                        int howMuchToReach18 = 18 - payHeaderValue.length();
                        char[] c = new char[howMuchToReach18];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        payHeaderValueForPrinter = payHeaderValue + toAppend;
                    } else {
                        payHeaderValueForPrinter = payHeaderValue.substring(0, 17);
                    }
                    bluetoothPrinter.printText(payHeaderValueForPrinter);
                }
                bluetoothPrinter.printText("\n");
            }
        } else {
            if(printerType == 2) {
                StarBigPrinter.printPaymentsAndTips(model, bluetoothPrinter);
            } else if(printerType == 3) {
                StarSmallPrinter.printPaymentsAndTips(model, bluetoothPrinter);
            }
        }
        return true;
    }

    private boolean printValiation(final ModelShiftReport model) {
        if(model.getValidations().size() == 0) {
            return true;
        }
        int printerType = SharedPreferencesUtils.readLastPrinterType(activity);
        // Check printer type
        if(printerType < 2) {
            ArrayList<ModelShiftValidation> validations = model.getValidations();
            if(bluetoothPrinter.getModel() == 1) {
                // print title as image
                PrintGraphics pg = new PrintGraphics();
                pg.initPaint();
                pg.initCanvas(600);
                pg.setTextSize(30);
                pg.drawText(20, 55, MainScreenActivity.getResString(R.string.validation));
                pg.drawRectangle(20, 59, 600, 61);
                if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0) {
                    return false;
                }
                // column headers
                pg = new PrintGraphics();
                pg.initPaint();
                pg.initCanvas(600);
                pg.setTextSize(20);
                // make bold
                pg.setFakeBoldText(true);
                pg.drawText(200, 30, MainScreenActivity.getResString(R.string.no_of_validations));
                pg.drawText(400, 30, MainScreenActivity.getResString(R.string.revenue));
                pg.setFakeBoldText(false);
                int line = 0;
                for(ModelShiftValidation ms : validations) {
                    line++;
                    pg.drawText(0, 20+line*40, ms.getName());
                    pg.drawText(200, 20+line*40, Integer.toString(ms.getCount()));
                    pg.drawText(400, 20+line*40, ms.getRevenueAsString());
                }
                pg.drawRectangle(200, 30+line*40, 600, 31+line*40);
                line++;
                pg.drawText(200, 20+line*40, "TOTAL:");
                pg.drawText(400, 20+line*40, model.getValidationTotalRevenueAsString());
                if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0) {
                    return false;
                }
            } else if(bluetoothPrinter.getModel() == 2) {
                bluetoothPrinter.setPrinter(2, 185);
                bluetoothPrinter.printText("\n"+MainScreenActivity.getResString(R.string.validation)+"\n");
                bluetoothPrinter.setPrinter(2, 8);
                bluetoothPrinter.printText("------------------------------------------------\n");
                // The validation columns are 18 + 16 + 14 = 48 characters wide. The total uses
                // getValidationTotalRevenueAsString().
                String[] headers = {"                  ",
                        MainScreenActivity.getResString(R.string.no_of_validations),
                        "       "+MainScreenActivity.getResString(R.string.revenue)};
                // column headers
                bluetoothPrinter.printText(headers[0]);
                bluetoothPrinter.printText(headers[1]);
                bluetoothPrinter.printText(headers[2]);
                bluetoothPrinter.printText("\n");
                // print table
                for(int i = 0; i < validations.size(); i++) {
                    ModelShiftValidation ms = validations.get(i);
                    String serviceName = validations.get(i).getName().replaceAll("'", "");
                    String serviceNameForPrinter = null;
                    if(serviceName.length() < 18) {
                        int howMuchToReach18 = 18 - serviceName.length();
                        char[] c = new char[howMuchToReach18];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        serviceNameForPrinter = serviceName + toAppend;
                    } else {
                        serviceNameForPrinter = serviceName.substring(0, 17);
                    }
                    bluetoothPrinter.printText(serviceNameForPrinter);
                    String count = Integer.toString(ms.getCount());
                    String countForPrinter = null;
                    if(count.length() < 16) {
                        int howMuchToReach16 = 16 - count.length();
                        char[] c = new char[howMuchToReach16];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        countForPrinter = toAppend + count;
                    } else {
                        countForPrinter = count.substring(0, 15);
                    }
                    bluetoothPrinter.printText(countForPrinter);
                    String revenue = ms.getRevenueAsString();
                    String revenueForPrinter = null;
                    if(revenue.length() < 14) {
                        int howMuchToReach14 = 14 - revenue.length();
                        char[] c = new char[howMuchToReach14];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        revenueForPrinter = toAppend + revenue;
                    } else {
                        revenueForPrinter = revenue.substring(0, 13);
                    }
                    bluetoothPrinter.printText(revenueForPrinter);
                    bluetoothPrinter.printText("\n");
                }
                // add underline before total
                bluetoothPrinter.printText("                  ==============================\n");
                // append "TOTAL:"
                bluetoothPrinter.printText("                  TOTAL:         ");
                // append value
                String sumOfRevenue = model.getValidationTotalRevenueAsString();
                String sumOfRevenueForPrinter = null;
                if(sumOfRevenue.length() < 15) {
                    int howMuchToReach15 = 15 - sumOfRevenue.length();
                    char[] c = new char[howMuchToReach15];
                    Arrays.fill(c, ' ');
                    String toAppend = new String(c);
                    sumOfRevenueForPrinter = toAppend + sumOfRevenue;
                } else {
                    sumOfRevenueForPrinter = sumOfRevenue.substring(0, 14);
                }
                bluetoothPrinter.printText(sumOfRevenueForPrinter);
                bluetoothPrinter.printText("\n");
            }
        } else {
            if(printerType == 2) {
                // The Star printers use printOldValidations here and printNewValidations in
                // printValiation2.
                StarBigPrinter.printOldValidations(model, bluetoothPrinter);
            } else if(printerType == 3) {
                StarSmallPrinter.printOldValidations(model, bluetoothPrinter);
            }
        }
        return true;
    }

    private boolean printValiation2(final ModelShiftReport model) {
        // The section is skipped when getValidations() is empty, while the rows below come from
        // getValidations2().
        if(model.getValidations().size() == 0) {
            return true;
        }
        ArrayList<ModelShiftValidation> validations = model.getValidations2();
        int printerType = SharedPreferencesUtils.readLastPrinterType(activity);
        // Check printer type
        if(printerType < 2) {
            if(bluetoothPrinter.getModel() == 1) {
                // print title as image
                PrintGraphics pg = new PrintGraphics();
                pg.initPaint();
                pg.initCanvas(600);
                pg.setTextSize(30);
                pg.drawText(20, 55, MainScreenActivity.getResString(R.string.validation));
                pg.drawRectangle(20, 59, 600, 61);
                if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0) {
                    return false;
                }
                // column headers
                pg = new PrintGraphics();
                pg.initPaint();
                pg.initCanvas(600);
                pg.setTextSize(20);
                // make bold
                pg.setFakeBoldText(true);
                // The #VAL, #eVAL and revenue columns start at x 200, 300 and 400 on the 600-wide
                // canvas.
                pg.drawText(200, 30, "#VAL");
                pg.drawText(300, 30, "#eVAL");
                pg.drawText(400, 30, MainScreenActivity.getResString(R.string.revenue));
                pg.setFakeBoldText(false);
                int line = 0;
                for(ModelShiftValidation ms : validations) {
                    String val = ms.getName();
                    String[] valArray = {ms.getName()};
                    // long names are split on " / " into two rows
                    if(val.length() > 18) {
                        if(val.contains(" / ")) {
                            // Only the first two parts are drawn. Each part is cut to 17
                            // characters when it is longer than 18.
                            valArray = val.split(" / ");
                            if(valArray[0].length() > 18) {
                                valArray[0] = valArray[0].substring(0, 17);
                            }
                            if(valArray[1].length() > 18) {
                                valArray[1] = valArray[1].substring(0, 17);
                            }
                        } else {
                            valArray[0] = valArray[0].substring(0, 17);
                        }
                    }
                    line++;
                    pg.drawText(0, 20+line*40, valArray[0]);
                    // The second part goes one row lower, while the counts and revenue stay on the
                    // first row.
                    if(valArray.length > 1) {
                        pg.drawText(0, 20+(line+1)*40, valArray[1]);
                    }
                    pg.drawText(200, 20+line*40, Integer.toString(ms.getCount()));
                    pg.drawText(300, 20+line*40, Integer.toString(ms.getECount()));
                    pg.drawText(400, 20+line*40, ms.getRevenueAndERevenueAsString());
                    // A name split over two rows takes an extra line, so the next entry and the
                    // rule below start after it.
                    if(valArray.length > 1) {
                        line++;
                    }
                }
                pg.drawRectangle(200, 30+(line)*40, 600, 31+(line)*40);
                line++;
                pg.drawText(200, 20+line*40, "TOTAL:");
                pg.drawText(400, 20+line*40, model.getValidationSumAsString());
                if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0) {
                    return false;
                }
            } else if(bluetoothPrinter.getModel() == 2) {
                bluetoothPrinter.setPrinter(2, 185);
                bluetoothPrinter.printText("\n"+MainScreenActivity.getResString(R.string.validation)+"\n");
                bluetoothPrinter.setPrinter(2, 8);
                bluetoothPrinter.printText("------------------------------------------------\n");
                String[] headers = {"                    ",
                        "#VAL",
                        "      #eVAL",
                        "      "+MainScreenActivity.getResString(R.string.revenue)};
                // column headers
                bluetoothPrinter.printText(headers[0]);
                bluetoothPrinter.printText(headers[1]);
                bluetoothPrinter.printText(headers[2]);
                bluetoothPrinter.printText(headers[3]);
                bluetoothPrinter.printText("\n");
                // print table
                for(int i = 0; i < validations.size(); i++) {
                    ModelShiftValidation ms = validations.get(i);
                    String serviceName = ms.getName().replaceAll("'", "");
                    String serviceNameForPrinter = null;
                    int nameLength = 0;
                    if(serviceName.length() < 18) {
                        int howMuchToReach18 = 18 - serviceName.length();
                        char[] c = new char[howMuchToReach18];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        serviceNameForPrinter = serviceName + toAppend;
                        nameLength = serviceNameForPrinter.length();
                    } else {
                        if(serviceName.contains(" / ")) {
                            String[] serviceNameArray = serviceName.split(" / ");
                            if(serviceNameArray[0].length() >= 17) {
                                serviceNameArray[0] = serviceNameArray[0].substring(0, 17);
                            }
                            if(serviceNameArray[1].length() >= 17) {
                                serviceNameArray[1] = serviceNameArray[1].substring(0, 17);
                            }
                            serviceNameForPrinter = serviceNameArray[0] + "\n" + serviceNameArray[1];
                            // After the line break only the second part is on the current row, so
                            // its length, not the whole name's, sets the padding before the #VAL
                            // column.
                            nameLength = serviceNameArray[1].length();
                        } else {
                            serviceNameForPrinter = serviceName.substring(0, 17);
                            nameLength = serviceNameForPrinter.length();
                        }
                    }
                    bluetoothPrinter.printText(serviceNameForPrinter);
                    String VAL = Integer.toString(ms.getCount());
                    String VALForPrinter = null;
                    // The name cell and the #VAL cell together fill 24 characters, matching the 20
                    // spaces plus "#VAL" of the header. The name cell is at most 18 long and VAL
                    // is under 7 digits here, so the pad count is never negative. For "Car wash"
                    // padded to 18 and a count of 12, 24 - 18 - 2 = 4 spaces.
                    int startingMargin = 24;
                    if(VAL.length() < 7) {
                        int howMuchToReach7 = startingMargin - nameLength - VAL.length();
                        char[] c = new char[howMuchToReach7];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        VALForPrinter = toAppend + VAL;
                    } else {
                        VALForPrinter = VAL.substring(0, 6);
                    }
                    bluetoothPrinter.printText(VALForPrinter);
                    String eVAL = Integer.toString(ms.getECount());
                    String eVALForPrinter = null;
                    if(eVAL.length() < 11) {
                        int howMuchToReach11 = 11 - eVAL.length();
                        char[] c = new char[howMuchToReach11];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        eVALForPrinter = toAppend + eVAL;
                    } else {
                        eVALForPrinter = eVAL.substring(0, 10);
                    }
                    bluetoothPrinter.printText(eVALForPrinter);
                    String totalRevenue = ms.getRevenueAndERevenueAsString();
                    String totalRevenueForPrinter = null;
                    if(totalRevenue.length() < 13) {
                        int howMuchToReach13 = 13 - totalRevenue.length();
                        char[] c = new char[howMuchToReach13];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        totalRevenueForPrinter = toAppend + totalRevenue;
                    } else {
                        totalRevenueForPrinter = totalRevenue.substring(0, 12);
                    }
                    bluetoothPrinter.printText(totalRevenueForPrinter);
                    bluetoothPrinter.printText("\n");
                }
                // add underline before total
                bluetoothPrinter.printText("                  ==============================\n");
                // append "TOTAL:"
                bluetoothPrinter.printText("                  TOTAL:         ");
                // append value
                String sumOfRevenue = model.getValidationSumAsString();
                String sumOfRevenueForPrinter = null;
                if(sumOfRevenue.length() < 15) {
                    int howMuchToReach15 = 15 - sumOfRevenue.length();
                    char[] c = new char[howMuchToReach15];
                    Arrays.fill(c, ' ');
                    String toAppend = new String(c);
                    sumOfRevenueForPrinter = toAppend + sumOfRevenue;
                } else {
                    sumOfRevenueForPrinter = sumOfRevenue.substring(0, 14);
                }
                bluetoothPrinter.printText(sumOfRevenueForPrinter);
                bluetoothPrinter.printText("\n");
            }
        } else {
            if(printerType == 2) {
                StarBigPrinter.printNewValidations(model, bluetoothPrinter);
            } else if(printerType == 3) {
                StarSmallPrinter.printNewValidations(model, bluetoothPrinter);
            }
        }
        return true;
    }

    // Right-aligns each line of the bulk transfer to a 48-character row
    public static String getBulkTransferToPrint(String rawBulkTransfer) {
        // split drops trailing empty lines. An empty input still yields one empty line, which is
        // printed as 48 spaces.
        String[] rawBulkTransferLines = rawBulkTransfer.split("\n");
        StringBuilder stringBuilder = new StringBuilder();
        // The result always begins with a blank line.
        stringBuilder.append("\n");
        for(int i = 0; i < rawBulkTransferLines.length; i++) {
            // calculate spaces to reach 48 chars per row
            int size = 48-rawBulkTransferLines[i].length();
            if(size > 0) {
                for(int k = 0; k < size; k++) {
                    stringBuilder.append(" ");
                }
            }
            stringBuilder.append(rawBulkTransferLines[i]);
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }
}

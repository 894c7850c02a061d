package k2m.koli;

import android.app.Activity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.PricingCalculations;

public class Printer {

    private static Activity activity;
    static String formatDate = "yyyy-MM-dd";
    /**
     * Default 12-hour pattern; the time placeholders switch to "HH:mm" when the device uses a
     * 24-hour clock.
     */
    static String formatTime = "hh:mm a";
    public ModelPaymentTransaction transaction;

    private long dateIn = -1;

    /**
     * Each constant pairs a placeholder token, given by getReplace(), with the text that replaces
     * it. destination is the template text holding the token; the list-style constants use the
     * part before its first '#' to indent their continuation lines.
     */
    public enum REPLACEMENT {

        REP_TICKET_NO {
            @Override
            public String replace(String destination, CarData car) {
                String t = "";
                try {
                    t = car.getTicketNo();
                } catch (NullPointerException e) {
                }
                return t;
            }

            @Override
            public String getReplace() {
                return "#TICKETNO#";
            }
        },
        REP_DATE_IN {
            @Override
            public String replace(String destination, CarData car) {
                return DateUtils.getSimpleDateFormat(formatDate).format(new Date(car.dateIn));
            }

            @Override
            public String getReplace() {
                return "#DATEIN#";
            }
        },
        REP_TIME_IN {
            @Override
            public String replace(String destination, CarData car) {
                String pattern = formatTime;
                try {
                    // If activity is null or the lookup throws, the 12-hour pattern is kept.
                    if (android.text.format.DateFormat.is24HourFormat(activity.getApplicationContext()))
                        pattern = "HH:mm";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return DateUtils.getSimpleDateFormat(pattern).format(new Date(car.dateIn));
            }

            @Override
            public String getReplace() {
                return "#TIMEIN#";
            }
        },
        REP_DATE_OUT {
            @Override
            public String replace(String destination, CarData car) {
                long dateOut = car.dateOut;
                // A dateOut of zero or less prints the current location time instead.
                if (car.dateOut <= 0) {
                    dateOut = DateUtils.getCurrentLocationTimeMillis();
                }
                return DateUtils.getSimpleDateFormat(formatDate).format(new Date(dateOut));
            }

            @Override
            public String getReplace() {
                return "#DATEOUT#";
            }
        },
        REP_TIME_OUT {
            @Override
            public String replace(String destination, CarData car) {
                long dateOut = car.dateOut;
                // A dateOut of zero or less prints the current location time instead.
                if (car.dateOut <= 0) {
                    dateOut = DateUtils.getCurrentLocationTimeMillis();
                }
                String pattern = formatTime;
                try {
                    if (android.text.format.DateFormat.is24HourFormat(activity.getApplicationContext()))
                        pattern = "HH:mm";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return DateUtils.getSimpleDateFormat(pattern).format(new Date(dateOut));
            }

            @Override
            public String getReplace() {
                return "#TIMEOUT#";
            }
        },
        REP_DATE_CURRENT {
            @Override
            public String replace(String destination, CarData car) {
                return DateUtils.getCurrentLocationTime(formatDate);
            }

            @Override
            public String getReplace() {
                return "#CURRENTDATE#";
            }
        },
        REP_TIME_CURRENT {
            @Override
            public String replace(String destination, CarData car) {
                String pattern = formatTime;
                try {
                    if (android.text.format.DateFormat.is24HourFormat(activity.getApplicationContext()))
                        pattern = "HH:mm";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return DateUtils.getCurrentLocationTime(pattern);
            }

            @Override
            public String getReplace() {
                return "#CURRENTTIME#";
            }
        },
        REP_LOCATION_NAME {
            @Override
            public String replace(String destination, CarData car) {
                try {
                    CompanyData.getName();
                } catch (NullPointerException e) {
                }
                return "";
            }

            @Override
            public String getReplace() {
                return "#LOCATION#";
            }
        },
        REP_AREA {
            @Override
            public String replace(String destination, CarData car) {
                String area = "";
                try {
                    area = CompanyData.getAreaName();
                } catch (NullPointerException e) {
                }
                return area;
            }

            @Override
            public String getReplace() {
                return "#AREA#";
            }
        },
        REP_ADDITIONAL_FIELDS {
            @Override
            public String replace(String destination, CarData car) {
                String txt = "";
                // The text before the first '#' in the template line is turned into the same
                // number of spaces. Later lines are indented by it so they align under the first.
                // Example: "Fields: #ADDFIELDS#" gives 8 spaces.
                String formattingPadding = destination.split("#")[0];
                // new char[n] holds n NUL characters; replacing '\0' with ' ' yields n spaces.
                formattingPadding = new String(new char[formattingPadding.length()]).replace('\0', ' ');
                boolean isNewFormat = false;
                String[] addLabels;
                int maxLenLeft = 0;

                try {
                    // Only the first entry is checked for '_'. If it has one, every entry is read
                    // as the new format: split on '_', with the field id at index 1 and the value
                    // at index 2.
                    if (car.carAdditionalFields != null && car.carAdditionalFields.length > 0 && car.carAdditionalFields[0].contains("_")) {
                        isNewFormat = true;
                    }
                } catch (NullPointerException e) {
                    return "";
                }
                try {
                    addLabels = new String[CompanyData.getCarFields().size()];
                    for (int a = 0; a < addLabels.length; a++) {
                        addLabels[a] = addLabels[a] + "\n";
                        if (car.carAdditionalFields.length > a && car.carAdditionalFields[a].length() > 0) {
                            if (isNewFormat) {
                                String[] tempCAF = car.carAdditionalFields[a].split("_");
                                // New-format entries with fewer than three '_' parts, or whose id
                                // matches no company field, print nothing.
                                if (tempCAF.length > 2) {
                                    ModelCarField carFieldObject = CompanyData.getCarFieldById(Long.parseLong(tempCAF[1]));
                                    if (carFieldObject != null)
                                        addLabels[a] = carFieldObject.getFieldName() + ": " + tempCAF[2];
                                    else
                                        addLabels[a] = "";
                                } else {
                                    addLabels[a] = "";
                                }
                            } else {
                                // In the old format the value at position a belongs to the company
                                // car field at the same position, so both lists must stay in the
                                // same order.
                                addLabels[a] = CompanyData.getCarFields().get(a).getFieldName() + ": " + car.carAdditionalFields[a];
                            }
                            // maxLenLeft is the longest label text before the colon. Shorter
                            // labels are left-padded by the difference so all colons line up.
                            // Example: "Make" and "Color" give max 5, and "Make" gets one leading
                            // space.
                            if (maxLenLeft < addLabels[a].split(":")[0].length()) {
                                maxLenLeft = addLabels[a].split(":")[0].length();
                            }
                        } else
                            addLabels[a] = "";
                        // Every non-empty label except the last ends in a newline, so the joined
                        // text has no trailing line break.
                        if (a != addLabels.length - 1) {
                            if (addLabels[a].length() > 0)
                                addLabels[a] = addLabels[a] + "\n";
                        }
                    }
                } catch (NullPointerException ex1) {
                    return "";
                }
                try {
                    for (int i = 0; i < addLabels.length; i++) {
                        if (addLabels[i].length() > 0) {
                            if (i != 0) {
                                // Padding is only added once something visible has been written,
                                // so the first printed label sits right after the template prefix.
                                if (txt.trim().length() != 0)
                                    txt = txt + formattingPadding;
                            }
                            int delta = maxLenLeft - (addLabels[i]).split(":")[0].replaceAll("\\s+", " ").length();
                            String formattingSpacing = new String(new char[delta]).replace('\0', ' ');
                            txt = txt + formattingSpacing + addLabels[i];
                        }
                    }
                } catch (NullPointerException ex1) {

                }
                return txt;
            }

            @Override
            public String getReplace() {
                return "#ADDFIELDS#";
            }
        },
        REP_ADDITIONAL_SERVICES {
            @Override
            public String replace(String destination, CarData car) {
                String formattingPadding = destination.split("#")[0];
                formattingPadding = new String(new char[formattingPadding.length()]).replace('\0', ' ');
                String txt = "";
                String[] addLabels;
                String ExcessiveServicesString = null;

                int maxLenRight = 0;
                int maxLenLeft = 0;
                try {
                    addLabels = new String[CompanyData.getAdditionalServiceList().size()];
                    for (int a = 0; a < addLabels.length; a++) {
                        try {
                            // Service entries are matched to the company service list by position
                            // a. An index past the car's list lands in the catch below.
                            ModelAdditionalService service = CompanyData.getAdditionalServiceById(car.additionalServices.get(a).getServiceId());
                            //additionalService of this car is existed
                            if (maxLenRight < PriceUtils.INSTANCE.priceToDisplay(car.additionalServices.get(a).getPrice()).length()) {
                                maxLenRight = PriceUtils.INSTANCE.priceToDisplay(car.additionalServices.get(a).getPrice()).length();
                            }

                            if (service != null && service.isRecuring() == 1) {
                                // A recurring service is charged for one more than staysForDays()
                                // days. Example: price 500 and staysForDays() of 2 prints 1500.
                                if (maxLenRight < PriceUtils.INSTANCE.priceToDisplay(service.getPrice() * (car.staysForDays() + 1)).length()) {
                                    maxLenRight = PriceUtils.INSTANCE.priceToDisplay(service.getPrice() * (car.staysForDays() + 1)).length();
                                }
                            }
                        } catch (Exception e) {
                            //AdditionalService of this car is not existed; using bumpTheLinePrice
                            if (CompanyData.isBumpTheLine()) {
                                if (maxLenRight < PriceUtils.INSTANCE.priceToDisplay(CompanyData.getBumpTheLinePrice()).length()) {
                                    maxLenRight = PriceUtils.INSTANCE.priceToDisplay(CompanyData.getBumpTheLinePrice()).length();
                                }
                            }
                        }
                    }
                    // The excessive-limit amount takes part in the width pass so its price
                    // right-aligns with the service prices.
                    if (CompanyData.isExcessiveLimitEnabled() && car.getWcbExceedCountAll() > 0) {
                        int excessiveWCBNetAmount = PricingCalculations.getExcessiveWCBNetAmount(car,car.getPricing());
                        if (maxLenRight < PriceUtils.INSTANCE.priceToDisplay(excessiveWCBNetAmount).length()) {
                            maxLenRight = PriceUtils.INSTANCE.priceToDisplay(excessiveWCBNetAmount).length();
                        }
                    }


                    for (int a = 0; a < addLabels.length; a++) {
                        String priceTxt = "";
                        String serviceStatusString = "";
                        try {
                            ModelAdditionalService service = CompanyData.getAdditionalServiceById(car.additionalServices.get(a).getServiceId());
                            serviceStatusString = car.additionalServices.get(a).getStatusAsString();

                            if (service != null && service.isRecuring() == 1) {
                                //recurring charges
                                priceTxt = PriceUtils.INSTANCE.priceToDisplay(service.getPrice() * (car.staysForDays() + 1)).replaceAll("\\s+", " ");
                            } else {
                                //not recurring charge
                                if (car.additionalServices.get(a).getPrice() >= 0) {
                                    priceTxt = PriceUtils.INSTANCE.priceToDisplay(car.additionalServices.get(a).getPrice()).replaceAll("\\s+", " ");
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Services whose status is "NOT ORDERED" get an empty label and are left
                        // out of the output.
                        if(!serviceStatusString.equals("NOT ORDERED")) {
                            // Prices are left-padded to maxLenRight so they right-align in one
                            // column.
                            int delta = (int) (maxLenRight - priceTxt.length());
                            String formattingSpacing = new String(new char[delta]).replace('\0', ' ');
                            // The name comes from the company list and the price from the car's
                            // list at the same index, so the two lists must share the same order.
                            addLabels[a] = CompanyData.getAdditionalServiceList().get(a).getServiceName() + ": " + formattingSpacing + priceTxt;
                            if (maxLenLeft < addLabels[a].split(":")[0].length()) {
                                maxLenLeft = addLabels[a].split(":")[0].length();
                            }
                        }else{
                            addLabels[a] = "";
                        }
                        if (a != addLabels.length - 1) {
                            if (addLabels[a].length() > 0)
                                addLabels[a] = addLabels[a] + "\n";
                        }
                    }

                    // The excessive-limit line is built separately and printed after all services.
                    // The newline added to the last label starts it on its own line.
                    if (CompanyData.isExcessiveLimitEnabled() && car.getWcbExceedCountAll() > 0) {
                        int delta = (int) (addLabels.length - 1);
                        addLabels[delta] = addLabels[delta] + "\n";
                        int excessiveWCBNetAmount = PricingCalculations.getExcessiveWCBNetAmount(car,car.getPricing());
                        String priceTxt = PriceUtils.INSTANCE.priceToDisplay(excessiveWCBNetAmount).replaceAll("\\s+", " ");
                        int delta2 = (int) (maxLenRight - priceTxt.length());
                        String formattingSpacing = new String(new char[delta2]).replace('\0', ' ');
                        ExcessiveServicesString = MainScreenActivity.getResString(R.string.excessive_wcb_print_label) + ": " + formattingSpacing + priceTxt;
                        if (maxLenLeft < ExcessiveServicesString.split(":")[0].length())
                            maxLenLeft = ExcessiveServicesString.split(":")[0].length();
                    }
                } catch (NullPointerException e) {
                    return "";
                }

                try {
                    for (int i = 0; i < addLabels.length; i++) {
                        if (addLabels[i].length() > 0) {
                            if (i != 0) {
                                // Unlike the fields list, padding is added before every visible
                                // label past index 0, even when earlier labels were empty.
                                txt = txt + formattingPadding;
                            }
                            int delta = (int) (maxLenLeft - (addLabels[i]).split(":")[0].replaceAll("\\s+", " ").length());
                            String formattingSpacing = new String(new char[delta]).replace('\0', ' ');
                            txt = txt + formattingSpacing + addLabels[i];
                        }
                    }

                    if (CompanyData.isExcessiveLimitEnabled() && car.getWcbExceedCountAll() > 0) {
                        int delta = (int) (maxLenLeft - (ExcessiveServicesString).split(":")[0].replaceAll("\\s+", " ").length());
                        String formattingSpacing = new String(new char[delta]).replace('\0', ' ');
                        txt = txt + formattingPadding + formattingSpacing + ExcessiveServicesString;
                    }
                } catch (NullPointerException e) {
                }

                return txt;
            }

            @Override
            public String getReplace() {
                return "#ADDSERVICES#";
            }
        },
        REP_SPOT {
            @Override
            public String replace(String destination, CarData car) {
                String spot = "";
                try {
                    spot = car.getSpot();
                } catch (NullPointerException e) {
                }
                return spot;
            }

            @Override
            public String getReplace() {
                return "#SPOT#";
            }
        },
        REP_CURR_BALANCE {
            @Override
            public String replace(String destination, CarData car) {
                String bal = "";
                try {
                    bal = PriceUtils.INSTANCE.priceToDisplay(car.getAmountLeft());
                } catch (NullPointerException e) {
                }
                return bal;
            }

            @Override
            public String getReplace() {
                return "#BALANCE#";
            }
        },
        REP_TANDC_LINK {
            @Override
            public String replace(String destination, CarData car) {
                String txt = "";
                try {
                    txt = CompanyData.getPrinterTicketToSText();
                } catch (NullPointerException e) {
                }
                return txt;
            }

            @Override
            public String getReplace() {
                return "#TANDCLINK#";
            }
        },
        REP_TOTAL_PAYMENT {
            @Override
            public String replace(String destination, CarData car) {
                int amountTotal = 0;
                try {
                    // A null payment list is caught and prints a total of zero. This total counts
                    // every payment's amount, convenience fee and tip, whatever the receipt flag.
                    for (ModelPaymentTransaction pt : car.getPaymentList()) {
                        amountTotal += pt.getAmount();
                        amountTotal += pt.getConvenienceFee();
                        amountTotal += pt.getServerTip();
                    }
                } catch (NullPointerException e) {
                    //do nothing
                }
                return PriceUtils.INSTANCE.priceToDisplay(amountTotal);
            }

            @Override
            public String getReplace() {
                return "#TOTALPAYMENT#";
            }
        },
        REP_PAYMENTS {
            @Override
            public String replace(String destination, CarData car) {
                String formattingPadding = destination.split("#")[0];
                formattingPadding = new String(new char[formattingPadding.length()]).replace('\0', ' ');
                StringBuilder txtB = new StringBuilder();
                try {
                    //calculating max length
                    ArrayList<ModelPaymentTransaction> paymentsListPrint = new ArrayList<ModelPaymentTransaction>();
                    int amountTotal = 0;
                    int maxLenRight = 0;
                    int tipTotal = 0;

                    for (int i = 0; i < car.getPaymentList().size(); i++) {
                        ModelPayment modelPayment = CompanyData.getPaymentById(car.getPaymentList().get(i).getPaymentDefId());

                        // Only payments whose definition exists, is flagged for the receipt and
                        // has a nonzero amount become printed rows. Only these add to the
                        // convenience fee total, and only when the customer pays the fee.
                        if (modelPayment != null && modelPayment.isReceipt() == 1 && car.getPaymentList().get(i).amount != 0) {
                            //here we prepare data - only payments which should be displayed on the receipt
                            //convenience fees calculation
                            if (modelPayment.isConveniencePaidByCustomer()) {
                                amountTotal += car.getPaymentList().get(i).getConvenienceFee();
                            }
                            // Only positive tips count toward the Tip line.
                            if (car.getPaymentList().get(i).getServerTip() > 0) {
                                tipTotal += car.getPaymentList().get(i).getServerTip();
                            }
                            paymentsListPrint.add(car.getPaymentList().get(i));

                            if (maxLenRight < PriceUtils.INSTANCE.priceToDisplay(car.getPaymentList().get(i).amount).replaceAll("\\s+", " ").length()) {
                                maxLenRight = PriceUtils.INSTANCE.priceToDisplay(car.getPaymentList().get(i).amount).replaceAll("\\s+", " ").length();
                            }
                        } else {
                            // A receipt payment with a zero amount prints no row but still adds
                            // its positive tip to the Tip line. Payments not on the receipt add
                            // nothing.
                            if (modelPayment != null && modelPayment.isReceipt() == 1 && car.getPaymentList().get(i).getServerTip() > 0) {
                                tipTotal += car.getPaymentList().get(i).getServerTip();
                            }
                        }
                    }
                    if (amountTotal > 0) {
                        if (maxLenRight < PriceUtils.INSTANCE.priceToDisplay(amountTotal).replaceAll("\\s+", " ").length()) {
                            maxLenRight = PriceUtils.INSTANCE.priceToDisplay(amountTotal).replaceAll("\\s+", " ").length();
                        }
                    }
                    if (tipTotal > 0) {
                        if (maxLenRight < PriceUtils.INSTANCE.priceToDisplay(tipTotal).replaceAll("\\s+", " ").length()) {
                            maxLenRight = PriceUtils.INSTANCE.priceToDisplay(tipTotal).replaceAll("\\s+", " ").length();
                        }
                    }

                    // Receipt lines are laid out for a fixed 32-column width.
                    int maxLenLeft = 32;

                    //define date format
                    String datePattern;
                    // The system date format decides day-first or month-first. When 'd' comes
                    // before 'M', or there is no 'd', or the setting is null, "dd MMM" is used.
                    // Example: "dd/MM/yyyy" gives "dd MMM" and "MM/dd/yyyy" gives "MMM dd".
                    String dateFormat = android.provider.Settings.System.getString(activity.getContentResolver(), android.provider.Settings.System.DATE_FORMAT);

                    if (dateFormat == null || dateFormat.indexOf("d") < dateFormat.indexOf("M"))
                        datePattern = "dd MMM";
                    else datePattern = "MMM dd";

                    //create actual content:
                    boolean addtr = false;
                    // Char 10 is '\n'. If the template prefix is longer than 10 characters and
                    // doesn't end in a newline, the list starts on a fresh line with no indent
                    // (addtr stays false). An empty prefix also means no indent. Any other prefix
                    // sets addtr, so rows get the padding plus one space.
                    if (destination.split("#")[0].length() > 10 && destination.split("#")[0].charAt(destination.split("#")[0].length() - 1) != 10) {
                        txtB.append("\n");
                    } else if (destination.split("#")[0].length() == 0)
                        addtr = false;
                    else
                        addtr = true;

                    String finalDate = "";
                    String priceTxt;
                    String singleSpace = new String(new char[1]).replace('\0', ' ');
                    String paymentTypeName;
                    String formattedDate;
                    String formattedTime;

                    // space before the amount
                    int add_delta = 1;

                    // Columns left for the convenience fee label on a 32-column line. The
                    // calculation takes off the indent when addtr is set, 3 more on a 12-hour
                    // clock, the fee's width, and 1 separating space. Example: 4-column indent,
                    // 12-hour clock, "$1.50" gives 32-4-3-5-1 = 19.
                    int convenienceLen = 32 - (addtr ? formattingPadding.length() : 0) - (android.text.format.DateFormat.is24HourFormat(activity) ? 0 : 3) - PriceUtils.INSTANCE.priceToDisplay(amountTotal).replaceAll("\\s+", " ").length() - 1;
                    int tipLen = 32 - (addtr ? formattingPadding.length() : 0) - (android.text.format.DateFormat.is24HourFormat(activity) ? 0 : 3) - PriceUtils.INSTANCE.priceToDisplay(tipTotal).replaceAll("\\s+", " ").length() - 1;

                    //Loop for payment transactions
                    for (int j = 0; j < paymentsListPrint.size(); j++) {

                        // Width left for date, type name and price on this row. Subtracting the
                        // gap and the price width below gives the exact width the type name is cut
                        // or padded to. Example: no indent, 24-hour clock, "10.00" gives 32-1-5 =
                        // 26 characters.
                        int maxLongStringLength = maxLenLeft - (addtr ? formattingPadding.length() : 0) - (android.text.format.DateFormat.is24HourFormat(activity) ? 0 : 3);

                        priceTxt = PriceUtils.INSTANCE.priceToDisplay(paymentsListPrint.get(j).amount).replaceAll("\\s+", " ");
                        int delta = maxLongStringLength - add_delta - priceTxt.length();

                        // Only rows after the first get the padding; the first row follows the
                        // template prefix directly.
                        String res = j == 0 ? "" : formattingPadding;

                        Date date = paymentsListPrint.get(j).getDate();
                        formattedDate = DateUtils.getSimpleDateFormat(datePattern).format(date);
                        formattedTime = DateUtils.getTimeFormat(activity).format(date);
                        finalDate = formattedDate + " " + formattedTime + " ";

                        int spacingLen = maxLenRight - (finalDate.replaceAll("\\s+", " ")).length();
                        paymentTypeName = paymentsListPrint.get(j).paymentTypeName;
                        int chars_num = delta;

                        // The type name is forced to exactly chars_num characters, so each row's
                        // price starts at the same column.
                        if (paymentTypeName.length() > chars_num) {
                            paymentTypeName = paymentTypeName.substring(0, chars_num);
                        } else if (paymentTypeName.length() < chars_num) {
                            StringBuilder sb = new StringBuilder(paymentTypeName);
                            for (int i = paymentTypeName.length(); i < chars_num; i++) {
                                sb.append(" ");
                            }
                            paymentTypeName = sb.toString();
                        }

                        if (addtr) {
                            txtB.append(res);
                            txtB.append(singleSpace);
                        }
                        txtB.append(finalDate);
                        txtB.append(" ");
                        txtB.append(paymentTypeName);
                        txtB.append(" ");
                        txtB.append(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(paymentsListPrint.get(j).amount)).replaceAll("\\s+", " "));

                        // Rows are joined by newlines with none after the last. The fee and tip
                        // lines below each add their own leading newline.
                        if (j != paymentsListPrint.size() - 1) {
                            txtB.append("\n");
                        }
                    }
                    int km;
                    if (amountTotal > 0) {
                        txtB.append("\n");
                        if (addtr) {
                            txtB.append(formattingPadding);
                            txtB.append(new String(new char[1]).replace('\0', ' '));
                        }
                        // Indenting by the date-and-time width puts the fee label under the
                        // payment type column. finalDate comes from the last printed payment; with
                        // none printed it is empty and there is no indent.
                        for (int h = 0; h < finalDate.length(); h++) {
                            txtB.append(" ");
                        }
                        String convenienceFeeText = CompanyData.getConvenienceFeeText();
                        txtB.append(" ");
                        txtB.append(convenienceFeeText);// print Convenience fee text from company settings
                        // If the fee text is at least convenienceLen long, no padding is added and
                        // the price follows after one space.
                        int delta = convenienceLen - convenienceFeeText.length();
                        for (km = 0; km < delta; km++) {
                            txtB.append(" ");
                        }
                        txtB.append(" ");
                        txtB.append(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(amountTotal)).replaceAll("\\s+", " "));
                    }
                    if (tipTotal > 0) {
                        txtB.append("\n");
                        if (addtr) {
                            txtB.append(formattingPadding);
                            txtB.append(new String(new char[1]).replace('\0', ' '));
                        }
                        for (int l = 0; l < finalDate.length(); l++) {
                            txtB.append(" ");
                        }
                        int delta = tipLen - "Tip".length();
                        txtB.append(" ");
                        txtB.append("Tip");
                        for (km = 0; km < delta; km++) {
                            txtB.append(" ");
                        }
                        txtB.append(" ");
                        txtB.append(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(tipTotal)).replaceAll("\\s+", " "));
                    }


                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
                String s = txtB.toString();
                int l = s.length();
                return s;
            }

            @Override
            public String getReplace() {
                return "#PAYMENTS#";
            }
        },
        REP_AMOUNT {
            @Override
            public String replace(String destination, CarData car) {
                int am = 0;
                try {
                    for (ModelPaymentTransaction pt : car.getPaymentList()) {

                        // && binds tighter than ||, so a payment is skipped when its definition is
                        // paid in full or when it carries any coupon, even with no definition. For
                        // the rest, the amount and tip always count and the convenience fee counts
                        // only when the customer pays it.
                        if (pt.getPaymentDefinition() != null && pt.getPaymentDefinition().getPaidInFull() == 1 || pt.getCoupon() != null)
                            continue;
                        am += pt.getAmount();
                        if (pt.getPaymentDefinition() != null && pt.getPaymentDefinition().isConveniencePaidByCustomer())
                            am += pt.getConvenienceFee();
                        //server tip calculation
                        am += pt.getServerTip();
                    }
                } catch (NullPointerException e) {
                    //do nothing
                }
                return PriceUtils.INSTANCE.priceToDisplay(am);
            }

            @Override
            public String getReplace() {
                return "#AMOUNT#";
            }
        },
        PARKINGFEE {
            @Override
            public String replace(String destination, CarData car) {
                String pf = "";
                try {
                    pf = PriceUtils.INSTANCE.priceToDisplay(car.getAmountTotal());
                } catch (NullPointerException e) {
                }
                return pf;
            }

            @Override
            public String getReplace() {
                return "#PARKINGFEE#";
            }
        },
        LONG_TEXT {
            @Override
            public String replace(String destination, CarData car) {
                String[] longPhrases = {"Siedze wieczorem ogarniety moja cisza Oni nie slysza a ja tak jak w transie Te proste dzwieki mnie kolysza nade mna chmury wisza Wszystko jest takie latwe i paradoksalne",
                "Zachodni wiatr spienione goni fale, Wysoko gdzies zawisnal mewy krzyk, Gasnacy dzien zachodem sie rozpalil, Stoimy tak, bez slowa, ja i ty.",
                "A gdybys mogl dzisiaj zamienic sie w spadochron Moglabym poleciec gdziekolwiek razem z toba A gdybys mogl dzisiaj zamienic si\u0119 w falochron Moglabym byc statkiem portem i brzegiem"};

                List<String> list = Arrays.asList(longPhrases);
                // A new random phrase is picked on every call, so two fills of the same template
                // can differ.
                int index = new Random().nextInt(list.size());

                return list.get(index);
            }

            @Override
            public String getReplace() {
                return "#LONG_TEXT#";
            }
        };
    }

}

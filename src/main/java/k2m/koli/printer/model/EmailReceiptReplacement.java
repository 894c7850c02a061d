/*
 * Renders the sections of a fixed-width text receipt from a CarData. Each EMAIL_REPLACEMENT
 * constant pairs a placeholder token such as #TIPTEXT# with a getWholeLine implementation that
 * turns a label and the CarData into one or more lines of text. getReplacementByValue maps a token
 * back to its constant. Most renderers call getWhiteSpaces to pad between label and value, so
 * values end on the right edge of a 47-column layout. The payment sections each walk
 * carData.getPaymentList() on their own and split the transactions by whether they carry a coupon
 * and by their payment-definition flags; the date and time sections share the formatDate and
 * formatTime patterns.
 */
package k2m.koli.printer.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.model.ModelTax;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.PricingCalculations;

/**
 * Holds the EMAIL_REPLACEMENT enum and the two date/time patterns its constants share; it has no
 * instance members.
 */
public class EmailReceiptReplacement {
    /**
     * Constants are found by exact token text, so each token string must be unique; otherwise
     * getReplacementByValue only ever returns the first constant declared with it.
     */
    public enum EMAIL_REPLACEMENT {

        AREA("#AREATEXT#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                // Shared shape for single-value lines: label, colon, padding, value. The padding
                // depends only on the lengths of label and value, so values of different widths
                // still end in the same column.
                return left + ":" + getWhiteSpaces(left, CompanyData.getAreaName()) + CompanyData.getAreaName();
            }
        },

        CLIENT_PHONE("#CLIENTPHONETEXT#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                return left + ":" + getWhiteSpaces(left, carData.getObscuredCellPhone()) + carData.getObscuredCellPhone();
            }
        },

        TICKET_NO("#TICKETNOTEXT#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                return left + ":" + getWhiteSpaces(left, carData.getTicketToDisplay()) + carData.getTicketToDisplay();
            }
        },

        PAYMENTS("#PAYMENTS#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                StringBuilder builder = new StringBuilder();
                // Writes one line per qualifying transaction and nothing else: the label passed in
                // is not printed, and the result is an empty string when no transaction qualifies.
                for (ModelPaymentTransaction tran : carData.getPaymentList()) {

                    // Coupon transactions are listed by VALIDATION_TEXT instead.
                    if (tran.getCoupon() != null) {
                        continue;
                    }

                    ModelPayment payment = tran.getPaymentDefinition();
                    // Only definitions with a nonzero paid-in-full flag are listed here.
                    // TOTAL_PAID_TEXT leaves out those whose flag is 1, so with the flag at 0 or 1
                    // the two sections split the non-coupon payments between them.
                    if (payment == null || payment.getPaidInFull() == 0) {
                        continue;
                    }

                    builder.append(payment.getName());
                    builder.append(":");
                    // The parentheses are part of the value string, so they count toward the
                    // padding width.
                    String val = "(" + PriceUtils.INSTANCE.priceToDisplay(tran.getAmount()) + ")";
                    builder.append(getWhiteSpaces(payment.getName(), val));
                    builder.append(val);
                    builder.append("\n");

                }

                return builder.toString();
            }
        },

        VALIDATION_TEXT("#VALIDATIONTEXT#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                StringBuilder builder = new StringBuilder();
                boolean giftCard = false;
                builder.append(left);
                builder.append("\n");
                // The label is written first as a heading line, and then one line per coupon
                // transaction follows, named by the coupon's partner.
                for (ModelPaymentTransaction tran : carData.getPaymentList()) {
                    if (tran.getCoupon() == null) {
                        continue;
                    }
                    giftCard = true;
                    builder.append(tran.getCoupon().getPartnerName());
                    builder.append(":");
                    String val = "(" + PriceUtils.INSTANCE.priceToDisplay(tran.getAmount());
                    val += ")";
                    builder.append(getWhiteSpaces(TextUtils.isEmpty(tran.getCoupon().getPartnerName()) ? CompanyData.getName() : tran.getCoupon().getPartnerName(), val));
                    builder.append(val);
                    builder.append("\n");
                }

                // When no transaction carries a coupon, the already-built heading is dropped and
                // the whole section comes out empty.
                return giftCard ? builder.toString() : "";
            }
        },

        LOGO("#LOGO#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                // Contributes no text; the label passed in is discarded.
                return "";
            }
        },

        TOP_SECTION("#TOPSECTION#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                // TOP_SECTION and the other pass-through constants below return their label text
                // as it is, with no padding and no CarData lookup.
                return left;
            }
        },

        PAYMENT_RECEIPT("#PAYMENTRECEIPT#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                return left;
            }
        },

        VALET_SERVICES("#VALETSERVICES#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                return left;
            }
        },

        DATE_TEXT("#DATETEXT#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                long dateOut = carData.dateOut;

                // A dateOut of zero or less is treated as not set, so the line shows the current
                // location time instead.
                if (carData.dateOut <= 0) {
                    dateOut = DateUtils.getCurrentLocationTimeMillis();
                }

                // formatDate gives a year-month-day string with a four-digit year and zero-padded
                // month and day.
                String formattedDate = DateUtils.getSimpleDateFormat(formatDate).format(new Date(dateOut));
                return left + ":" + getWhiteSpaces(left, formattedDate) + formattedDate;
            }
        },

        TIME_TEXT("#TIMETEXT#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                long dateOut = carData.dateOut;

                // Same fallback as DATE_TEXT, so both lines show the current time for a car
                // without a dateOut. Each section reads the clock in its own call.
                if (carData.dateOut <= 0) {
                    dateOut = DateUtils.getCurrentLocationTimeMillis();
                }

                // formatTime is a 12-hour clock with an AM/PM marker.
                String formattedTime = DateUtils.getSimpleDateFormat(formatTime).format(new Date(dateOut));
                return left + ":" + getWhiteSpaces(left, formattedTime) + formattedTime;
            }
        },

        PARKING_FEES_TEXT("#PARKINGFEESTEXT#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                // Shows the net parking amount that PricingCalculations derives from the gross
                // parking total and the pricing used for payments, not the gross total itself.
                String val = PriceUtils.INSTANCE.priceToDisplay(PricingCalculations.getNetAmountForParking(carData.getAllAmountParking(),
                        carData, carData.getPricingForPayments()));
                return left + ":" + getWhiteSpaces(left, val) + val;
            }
        },

        TIP_TEXT("#TIPTEXT#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                String val = PriceUtils.INSTANCE.priceToDisplay(carData.getAllTip());
                return left + ":" + getWhiteSpaces(left, val) + val;
            }
        },

        CONVENIENCE_FEE_TEXT("#CONVENIENCEFEETEXT#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                String val = PriceUtils.INSTANCE.priceToDisplay(carData.getAllConvenienceFee());
                return left + ":" + getWhiteSpaces(left, val) + val;
            }
        },

        ADDITIONAL_SERVICES_TEXT("#ADDITIONALSERVICESTEXT#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                StringBuilder builder = new StringBuilder();
                // Unlike VALIDATION_TEXT, this heading is always printed, even when there are no
                // ordered services.
                builder.append(left);
                builder.append("\n");
                for (ModelAdditionalService service : carData.getOrderedAdditionalServices()) {
                    // The company's own definition of the service decides which price rule
                    // applies. When the lookup fails, the service falls through to its plain net
                    // amount.
                    ModelAdditionalService origService = CompanyData.getAdditionalServiceById(service.getServiceId());
                    builder.append(service.getServiceName());
                    builder.append(":");
                    String val;
                    if (origService != null && origService.isRecuring() == 1) {
                        // Recurring services are charged once per day stayed plus one. For
                        // example, a net amount of 500 with staysForDays() returning 2 prints 500
                        // × 3 = 1500, in the units that priceToDisplay takes.
                        val = PriceUtils.INSTANCE.priceToDisplay(service.getNetAmount(carData) * (carData.staysForDays() + 1));
                    } else if (origService != null && origService.getTypeId() == 1L) {
                        // service type 1 is priced by the company's bump-the-line price
                        val = PriceUtils.INSTANCE.priceToDisplay(CompanyData.getBumpTheLinePrice());
                    } else {
                        // Services that are neither recurring nor type 1 use their single net
                        // amount.
                        val = PriceUtils.INSTANCE.priceToDisplay(service.getNetAmount(carData));
                    }
                    builder.append(getWhiteSpaces(service.getServiceName(), val));
                    builder.append(val);
                    builder.append("\n");
                }
                // An extra line is added only when the company has the excessive limit switched on
                // and the car has at least one exceed count. Its label comes from the app's string
                // resources.
                if (CompanyData.isExcessiveLimitEnabled() && carData.getWcbExceedCountAll() > 0) {
                    builder.append(MainScreenActivity.getResString(R.string.excessive_wcb_print_label));
                    builder.append(":");
                    String val = PriceUtils.INSTANCE.priceToDisplay(PricingCalculations.getExcessiveWCBNetAmount(carData,
                            carData.getPricing()));
                    builder.append(getWhiteSpaces(MainScreenActivity.getResString(R.string.excessive_wcb_print_label), val));
                    builder.append(val);
                    builder.append("\n");
                }

                return builder.toString();
            }
        },

        SALES_TAXES("#TAXTEXT#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                // Collects tax amounts per tax across every transaction. For example, tax id 3
                // with 40 on one transaction and 25 on another gives a single line of 65, provided
                // both lookups return equal ModelTax keys.
                Map<ModelTax, Integer> taxes = new HashMap<>();
                for (ModelPaymentTransaction tran : carData.getPaymentList()) {
                    if (tran.getTaxes() == null || tran.getTaxes().size() == 0) {
                        continue;
                    }
                    for (Map.Entry<Long, Integer> tax : tran.getTaxes().entrySet()) {
                        ModelTax modelTax = CompanyData.getTaxById(tax.getKey());
                        // Tax ids that CompanyData does not know are skipped silently.
                        if (modelTax == null) {
                            continue;
                        }
                        if (!taxes.containsKey(modelTax)) {
                            taxes.put(modelTax, tax.getValue());
                        } else {
                            taxes.put(modelTax, taxes.get(modelTax) + tax.getValue());
                        }
                    }
                }
                // With no tax amounts, the heading is dropped as well and the section is empty.
                if (taxes.size() == 0) {
                    return "";
                }
                StringBuilder builder = new StringBuilder();
                builder.append(left);
                builder.append("\n");
                // HashMap iteration order is not defined, so the tax lines can appear in any
                // order.
                for (Map.Entry<ModelTax, Integer> tax : taxes.entrySet()) {
                    StringBuilder taxText = new StringBuilder();

                    taxText.append(tax.getKey().getName());
                    // The rate prints with three decimals, for example " (8.875%)". String.format
                    // uses the default locale, so the decimal separator follows the device
                    // settings.
                    taxText.append(String.format(" (%.3f", tax.getKey().getTaxPercentValue()));
                    taxText.append("%)");
                    builder.append(taxText.toString());
                    String val = PriceUtils.INSTANCE.priceToDisplay(tax.getValue());
                    // Tax lines carry no colon, so they come out one column narrower than the
                    // label:value lines.
                    builder.append(getWhiteSpaces(taxText.toString(), val));
                    builder.append(val);
                    builder.append("\n");
                }
                return builder.toString();
            }
        },

        TOTAL_PAID_TEXT("#TOTALPAIDTEXT#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                // Sums, for every non-coupon transaction whose definition is not flagged
                // paid-in-full 1, the amount plus its server tip, plus the convenience fee when
                // the definition says the customer pays it. Transactions without a definition
                // count their amount and tip only.
                int paidTotal = 0;
                try {
                    for (ModelPaymentTransaction tran : carData.getPaymentList()) {
                        if ((tran.getPaymentDefinition() != null && tran.getPaymentDefinition().getPaidInFull() == 1)
                                || tran.getCoupon() != null) {
                            continue;
                        }
                        paidTotal += tran.getAmount();
                        if (tran.getPaymentDefinition() != null) {
                            boolean paidByCustomer = tran.getPaymentDefinition().isConveniencePaidByCustomer();
                            if (paidByCustomer) {
                                paidTotal += tran.getConvenienceFee();
                            }
                        }
                        paidTotal += tran.getServerTip();
                    }
                }
                catch (NullPointerException e) { }

                StringBuilder builder = new StringBuilder();
                // The loop runs for i = 0 through 47, giving a rule of 48 underscores. A
                // label:value line from getWhiteSpaces is also 48 characters wide once its colon
                // is counted.
                for (int i = 0; i <= 47; i++) {
                    builder.append("_");
                }
                builder.append("\n");
                builder.append(left);
                builder.append(":");
                String val = PriceUtils.INSTANCE.priceToDisplay(paidTotal);
                builder.append(getWhiteSpaces(left, val));
                builder.append(val);
                // Unlike most sections, this result ends without a trailing newline.
                return builder.toString();
            }
        },

        CC_PREFIX("#CCPREFIX#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                // Card transactions are those with a card number. "Cash-like" ones have no coupon
                // and a definition that is not swipe-enabled, not paid in full and cash-enabled.
                // One transaction can land in both lists.
                ArrayList<ModelPaymentTransaction> ccIds = new ArrayList<>();
                ArrayList<ModelPaymentTransaction> cash = new ArrayList<>();
                for (ModelPaymentTransaction tran : carData.getPaymentList()) {
                    if (!TextUtils.isEmpty(tran.getCreditCardNumber())) {
                        ccIds.add(tran);
                    }
                    ModelPayment payment = tran.getPaymentDefinition();
                    if (tran.getCoupon() == null && payment != null && !payment.isSwipeEnable() && payment.getPaidInFull() == 0 && payment.getCashEnabled() == 1) {
                        cash.add(tran);
                    }
                }
                // The section is empty when neither list has entries, so no label is printed.
                if (ccIds.size() == 0 && cash.size() == 0) {
                    return "";
                }


                StringBuilder builder = new StringBuilder();
                builder.append(left);
                builder.append(" ");

                // typeIds only records which payment type names have already been written, so each
                // name appears once, in first-seen order.
                HashMap<String, Integer> typeIds = new HashMap<>();
                for (ModelPaymentTransaction tran : cash) {
                    if (!typeIds.containsKey(tran.paymentTypeName)) {
                        typeIds.put(tran.paymentTypeName, 1);
                        builder.append(tran.paymentTypeName);
                        // The separator check compares by identity against the last cash
                        // transaction, not the last distinct name.
                        if (tran != cash.get(cash.size() - 1)) {
                            builder.append(", ");
                        }
                    }
                }

                // Each card prints as an optional card type, two asterisks and the stored card
                // number, then a swipe or self-pay resource label chosen by the definition's swipe
                // flag. No label is added when the definition is missing.
                for (ModelPaymentTransaction tran : ccIds) {
                    if (!TextUtils.isEmpty(tran.getCreditCardType())) {
                        builder.append(tran.getCreditCardType());
                        builder.append(" ");
                    }
                    builder.append("**");
                    builder.append(tran.getCreditCardNumber());
                    ModelPayment payment = tran.getPaymentDefinition();
                    if (payment != null && payment.isSwipeEnable()) {
                        builder.append(" ");
                        builder.append(MainScreenActivity.getResString(R.string.credit_card_swipe));
                    } else if (payment != null) {
                        builder.append(" ");
                        builder.append(MainScreenActivity.getResString(R.string.credit_card_self_pay));
                    }
                    // Cards are joined by "; ", with nothing after the last one.
                    if (ccIds.size() > 1 && tran != ccIds.get(ccIds.size() - 1)) {
                        builder.append("; ");
                    }
                }

                return builder.toString();
            }
        },

        CC_TRANSACTION_ID("#CCTRANSACTIONID#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                ArrayList<ModelPaymentTransaction> ccAuthCodes = new ArrayList<>();
                for (ModelPaymentTransaction tran : carData.getPaymentList()) {
                    if (!TextUtils.isEmpty(tran.getCreditCardAuthCode())) {
                        ccAuthCodes.add(tran);
                    }
                }
                if (ccAuthCodes.size() == 0) {
                    return "";
                }
                StringBuilder builder = new StringBuilder();
                // The label is repeated before every auth code. For example, label L with codes A1
                // and B2 gives "L A1; L B2".
                for (ModelPaymentTransaction tran : ccAuthCodes) {
                    builder.append(left);
                    builder.append(" ");
                    builder.append(tran.getCreditCardAuthCode());
                    if (ccAuthCodes.size() > 1 && tran != ccAuthCodes.get(ccAuthCodes.size() - 1)) {
                        builder.append("; ");
                    }
                }

                return builder.toString();
            }
        },

        CC_NOTE("#CCNOTE#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                return left;
            }
        },

        NOTE_SECTION("#NOTESSECTION#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                return left;
            }
        },

        BOTTOM_SECTION("#BOTTOMSECTION#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                return left;
            }
        },

        URL("#URL#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                return left;
            }
        },

        PHONE("#PHONE#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                return left;
            }
        },

        PARK_TIME_TEXT("#PARKTIMETEXT#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                String val = carData.getDateInString();
                return left + ":" + getWhiteSpaces(left, val) + val;
            }
        },

        DATE_IN_TEXT("#DATEINTEXT#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                // dateIn is used without the fallback that DATE_TEXT applies to dateOut, so a zero
                // dateIn formats as the epoch.
                String formattedDate = DateUtils.getSimpleDateFormat(formatDate).format(new Date(carData.dateIn));
                return left + ":" + getWhiteSpaces(left, formattedDate) + formattedDate;
            }
        },

        TIME_IN_TEXT("#TIMEINTEXT#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                String formattedTime = DateUtils.getSimpleDateFormat(formatTime).format(new Date(carData.dateIn));
                return left + ":" + getWhiteSpaces(left, formattedTime) + formattedTime;
            }
        },

        PLATE("#PLATE#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                StringBuilder builder = new StringBuilder();
                builder.append(left);
                builder.append(":");
                // The label and colon are always written. The padding and plate are added only
                // when the plate is non-empty.
                if (!TextUtils.isEmpty(carData.getPlate())) {
                    builder.append(getWhiteSpaces(left, carData.getPlate()));
                    builder.append(carData.getPlate());
                }
                return builder.toString(); 
            }
        },

        TICKET_ID("#TICKETIDTEXT#") {
            @Override
            public String getWholeLine(String left, CarData carData) {
                // The id is zero-padded to six digits after its prefix: prefix "A" with id 42
                // gives "A000042". This line uses a single space instead of alignment padding.
                String ticketToDisplay = carData.getTicketIDPrefix() + String.format("%06d", carData.getTicketID());
                return left + ": " + ticketToDisplay;
            }
        },
        ;

        /**
         * The placeholder token this constant answers to.
         */
        private String value;

        EMAIL_REPLACEMENT(String val) {
            this.value = val;
        }

        /**
         * val is the label text for the line. Each constant decides whether to print it as a
         * heading, as the left side of a padded line, or not at all.
         */
        public abstract String getWholeLine(String val, CarData carData);

        /**
         * Linear scan with a case-sensitive equals. Returns null for any token with no constant,
         * so callers must handle null.
         */
        public static EMAIL_REPLACEMENT getReplacementByValue(String value) {
            for (EMAIL_REPLACEMENT replacement : EMAIL_REPLACEMENT.values()) {
                if (replacement.value.equals(value)) return replacement;
            }
            return null;
        }

        /**
         * Returns the gap that puts val's last character in column 47 after left. The colon that
         * callers insert sits outside this count.
         */
        private static String getWhiteSpaces(String left, String val) {

            // Example: left "Tip" (3 characters) and val "5.00" (4 characters) give 47 - 3 - 4 =
            // 40 spaces.
            int whiteSpaces = 47 - left.length() - val.length();
            if (whiteSpaces > 0) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < whiteSpaces; i++) {
                    builder.append(" ");
                }
                return builder.toString();
            }

            // too long for one line: value goes right-aligned on the next line
            whiteSpaces = 47 - val.length();
            StringBuilder builder = new StringBuilder();
            // Example: a 40-character left and a 10-character val give -3, so this branch writes a
            // space and a newline, then 37 spaces, which right-aligns val on the next line. A val
            // longer than 47 characters gets no leading spaces.
            builder.append(" \n");
            for (int i = 0; i < whiteSpaces; i++) {
                builder.append(" ");
            }
            return builder.toString();
        }
    }

    /**
     * SimpleDateFormat patterns shared by the date and time sections through
     * DateUtils.getSimpleDateFormat.
     */
    static final String formatDate = "yyyy-MM-dd";
    static final String formatTime = "hh:mm a";
}

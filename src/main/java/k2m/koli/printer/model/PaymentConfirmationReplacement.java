/*
 * Maps each payment-confirmation placeholder token, returned by getReplacement, to the text that
 * replace builds from a CarData and a single ModelPaymentTransaction. Unlike EMAIL_REPLACEMENT,
 * there is no label or padding: each constant yields only the bare value. The date and time
 * constants use default-locale DateFormat instances fixed to UTC. The transaction ones fall back
 * to the current location time when the transaction has no date.
 */
package k2m.koli.printer.model;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import k2m.koli.CarData;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.PriceUtils;

public enum PaymentConfirmationReplacement {
    TICKET_ID {
        @Override
        public String replace(CarData carData, ModelPaymentTransaction tran) {
            // Six-digit zero padding after the prefix, matching the email receipt: prefix "A" with
            // id 42 gives "A000042".
            return carData.getTicketIDPrefix() + String.format("%06d", carData.getTicketID());
        }

        @Override
        public String getReplacement() {
            return "#TICKETID#";
        }
    },
    TICKET_NO {
        @Override
        public String replace(CarData carData, ModelPaymentTransaction t) {
            return carData.getTicketToDisplay();
        }

        @Override
        public String getReplacement() {
            return "#TICKETNO#";
        }
    },
    DATE_IN{
        @Override
        public String replace(CarData carData, ModelPaymentTransaction t) {
            // A new DateFormat is created on every call, so no formatter state is shared between
            // calls.
            DateFormat dtf = DateFormat.getDateInstance();
            // With the zone fixed to UTC, the text shows the UTC calendar date of dateIn whatever
            // the device's own time zone is.
            dtf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dtf.format(new Date(carData.dateIn));
        }

        @Override
        public String getReplacement() {
            return "#DATEIN#";
        }
    },
    TIME_IN {
        @Override
        public String replace(CarData carData, ModelPaymentTransaction t) {
            DateFormat dtf = DateFormat.getTimeInstance();
            dtf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dtf.format(new Date(carData.dateIn));
        }

        @Override
        public String getReplacement() {
            return "#TIMEIN#";
        }
    },
    TRANSACTION_DATE {
        @Override
        public String replace(CarData carData, ModelPaymentTransaction t) {
            DateFormat dtf = DateFormat.getDateInstance();
            dtf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = t.getDate();
            // A transaction without a date is shown with the current location time.
            if (date == null) {
                date = new Date(DateUtils.getCurrentLocationTimeMillis());
            }
            return dtf.format(date);
        }

        @Override
        public String getReplacement() {
            return "#TRANSACTIONDATE#";
        }
    },
    TRANSACTION_TIME {
        @Override
        public String replace(CarData carData, ModelPaymentTransaction t) {
            DateFormat dtf = DateFormat.getTimeInstance();
            dtf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = t.getDate();
            if (date == null) {
                date = new Date(DateUtils.getCurrentLocationTimeMillis());
            }
            return dtf.format(date);
        }

        @Override
        public String getReplacement() {
            return "#TRANSACTIONTIME#";
        }
    },
    PAYMENT_TYPE {
        @Override
        public String replace(CarData carData, ModelPaymentTransaction t) {
            return t.paymentTypeName;
        }

        @Override
        public String getReplacement() {
            return "#PAYMENTTYPE#";
        }
    },
    AMOUNT {
        @Override
        public String replace(CarData carData, ModelPaymentTransaction t) {
            return PriceUtils.INSTANCE.priceToDisplay(t.amount);
        }

        @Override
        public String getReplacement() {
            return "#AMOUNT#";
        }
    },
    ;

    /**
     * TICKET_ID, TICKET_NO, DATE_IN and TIME_IN read only carData; the other four constants read
     * only the transaction.
     */
    public abstract String replace(CarData carData, ModelPaymentTransaction t);

    /**
     * The token text to be swapped for the value from replace.
     */
    public abstract String getReplacement();
}

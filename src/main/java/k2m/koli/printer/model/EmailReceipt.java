/*
 * Builds the ordered list of ModelLineToPrint entries that make up a payment receipt for one
 * CarData, one entry per rendered line. Both public builders walk the same fixed sequence: header,
 * ticket and time details, fees, payments, credit-card lines and footer, with blank entries as
 * spacers. Each text comes from rendering a replacement key against the caller's map and the car
 * data. The first builder uses EmailReceiptReplacement.EMAIL_REPLACEMENT keys through the replace
 * helper at the end; the second uses ReceiptReplacement keys, which render themselves and can also
 * supply section titles. Nothing is shared between calls, and each call returns a new list whose
 * order is the print order.
 */
package k2m.koli.printer.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.model.ModelLineToPrint;
import k2m.koli.model.enums.ArrivalOrderViewItemType;

/**
 * Holds only static methods and no fields, so callers never need an instance and concurrent calls
 * share no state here.
 */
public class EmailReceipt {
    /**
     * Renders every line through replace(...) with EMAIL_REPLACEMENT keys. Optional lines are
     * added only when a company setting, a car data value or a non-empty rendered string calls for
     * them. carData must be non-null because its getters are called directly. A null replaceMap
     * does not throw here, since replace returns "" and each such line becomes empty. With no
     * plate item and every optional section absent or empty, the result has 28 entries: 17 up to
     * parking fees, then blanks, total paid, note, bottom, URL and phone.
     */
    public static List<ModelLineToPrint> getEmailReceipt(CarData carData, HashMap<EmailReceiptReplacement.EMAIL_REPLACEMENT, String> replaceMap) {
        List<ModelLineToPrint> modelLineToPrintList = new ArrayList<>();
        // One variable is reused for every line, so each block must create a new ModelLineToPrint
        // before setting fields; reusing the old object would change an entry already in the list.
        ModelLineToPrint tempModel;
        
        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        // The top section is rendered even when its map value is missing, because getWholeLine
        // receives whatever the map returns for the key.
        tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.TOP_SECTION, replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        // Unlike the other spacers, this entry holds a newline character rather than an empty
        // string.
        tempModel.setValue("\n");
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        // Alignment 2 is used only for the receipt title, the valet services line and the ticket
        // id; every other entry uses alignment 1.
        tempModel.setAligment(2);
        // This title and the valet services line below differ only in the third font flag.
        tempModel.setFontType(true, false, true);
        tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.PAYMENT_RECEIPT, replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue("");
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(2);
        tempModel.setFontType(true, false, false);
        tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.VALET_SERVICES, replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue("");
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(2);
        tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.TICKET_ID, replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue("");
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.AREA, replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.CLIENT_PHONE, replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.TICKET_NO, replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        // The plate line depends on the company's arrival order layout, not on whether this car
        // has a plate value, so a configured plate item always yields a line even if it renders
        // empty.
        if (CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.PLATE) != null) {
            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.PLATE, replaceMap, carData));
            modelLineToPrintList.add(tempModel);
        }

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.DATE_IN_TEXT, replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.TIME_IN_TEXT, replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.DATE_TEXT, replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.TIME_TEXT, replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.PARK_TIME_TEXT, replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.PARKING_FEES_TEXT, replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        // Any of three reasons opens the section: at least one ordered extra service, the
        // bump-the-line service, or the excessive-limit feature enabled with a positive exceed
        // count. The null check comes first so size() is never called on a null list.
        if ((carData.getOrderedAdditionalServices() != null && carData.getOrderedAdditionalServices().size() > 0) || carData.isBumpTheLineService() || (CompanyData.isExcessiveLimitEnabled() && carData.getWcbExceedCountAll() > 0)) {
            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue("");
            modelLineToPrintList.add(tempModel);

            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.ADDITIONAL_SERVICES_TEXT, replaceMap, carData));
            modelLineToPrintList.add(tempModel);
        }

        // Rendered once and kept, because the result decides both whether the validation block
        // appears and whether the payments block needs its own spacer.
        String validationString = replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.VALIDATION_TEXT, replaceMap, carData);
        if (!TextUtils.isEmpty(validationString)) {
            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue("");
            modelLineToPrintList.add(tempModel);

            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(validationString);
            modelLineToPrintList.add(tempModel);
        }

        // Payments are gated on the car's payment list, not on the rendered text, so a non-empty
        // list adds the line even if it renders empty.
        if (carData.getPaymentList() != null && carData.getPaymentList().size() > 0) {

            // A spacer is added only when no validation block was printed, so payments follow
            // validation text directly without a gap.
            if (TextUtils.isEmpty(validationString)) {
                tempModel = new ModelLineToPrint(1, 2);
                tempModel.setAligment(1);
                tempModel.setValue("");
                modelLineToPrintList.add(tempModel);
            }

            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.PAYMENTS, replaceMap, carData));
            modelLineToPrintList.add(tempModel);
        }

        // In this builder taxes follow payments with no spacer; an empty rendering drops the line
        // entirely.
        String taxes = replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.SALES_TAXES, replaceMap, carData);
        if (!TextUtils.isEmpty(taxes)) {
            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(taxes);
            modelLineToPrintList.add(tempModel);
        }

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue("");
        modelLineToPrintList.add(tempModel);

        // Tip and convenience fee lines appear only for strictly positive totals, so zero or
        // negative amounts print nothing between the two spacers.
        if (carData.getAllTip() > 0) {
            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.TIP_TEXT, replaceMap, carData));
            modelLineToPrintList.add(tempModel);
        }

        if (carData.getAllConvenienceFee() > 0) {
            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.CONVENIENCE_FEE_TEXT, replaceMap, carData));
            modelLineToPrintList.add(tempModel);
        }

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue("");
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.TOTAL_PAID_TEXT, replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        // Rendering first and testing for emptiness lets the key itself decide whether the card
        // prefix line exists; a cash ticket whose rendering is empty adds nothing.
        String creditCardTitle = replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.CC_PREFIX, replaceMap, carData);
        if (!TextUtils.isEmpty(creditCardTitle)) {
            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(creditCardTitle);
            modelLineToPrintList.add(tempModel);
        }

        String creditCardTransactionId = replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.CC_TRANSACTION_ID, replaceMap, carData);
        if (!TextUtils.isEmpty(creditCardTransactionId)) {
            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(creditCardTransactionId);
            modelLineToPrintList.add(tempModel);
        }

        // The card note is tied to the transaction id rather than to its own text. It appears only
        // alongside a transaction id, and it is added even if CC_NOTE renders empty.
        if (!TextUtils.isEmpty(creditCardTransactionId)) {
            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.CC_NOTE, replaceMap, carData));
            modelLineToPrintList.add(tempModel);
        }

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue("");
        modelLineToPrintList.add(tempModel);

        // Two spacers follow the note section, one more than the second builder uses.
        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.NOTE_SECTION, replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue("");
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue("");
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.BOTTOM_SECTION, replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue("");
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        // The URL and phone footer lines are unconditional and always close the list.
        tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.URL, replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(replace(EmailReceiptReplacement.EMAIL_REPLACEMENT.PHONE, replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        return modelLineToPrintList;
    }

    /**
     * Produces the same receipt layout as getEmailReceipt, but from ReceiptReplacement keys that
     * render via their own replace(map, carData). Key differences: a spacer before parking fees;
     * title lines for validation and payments from replaceTitle; payments gated on rendered text,
     * not the payment list; spacers before taxes and before tip or fee; an included-taxes line
     * after the card note; a single spacer between note and bottom. With no plate and all optional
     * sections empty, the result has 27 entries.
     */
    public static List<ModelLineToPrint> getEmailReceiptForNewTaxesAlgorithm(CarData carData, HashMap<ReceiptReplacement, String> replaceMap) {
        List<ModelLineToPrint> modelLineToPrintList = new ArrayList<>();
        ModelLineToPrint tempModel;

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(ReceiptReplacement.TOP_SECTION.replace(replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue("\n");
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(2);
        tempModel.setFontType(true, false, true);
        tempModel.setValue(ReceiptReplacement.PAYMENT_RECEIPT.replace(replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue("");
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(2);
        tempModel.setFontType(true, false, false);
        tempModel.setValue(ReceiptReplacement.VALET_SERVICES.replace(replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue("");
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(2);
        tempModel.setValue(ReceiptReplacement.TICKET_ID.replace(replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue("");
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(ReceiptReplacement.AREA.replace(replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(ReceiptReplacement.CLIENT_PHONE.replace(replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(ReceiptReplacement.TICKET_NO.replace(replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        // As in the first builder, company configuration of the plate item decides this line, not
        // the car's own data.
        if (CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.PLATE) != null) {
            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(ReceiptReplacement.PLATE.replace(replaceMap, carData));
            modelLineToPrintList.add(tempModel);
        }

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(ReceiptReplacement.DATE_IN_TEXT.replace(replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(ReceiptReplacement.TIME_IN_TEXT.replace(replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(ReceiptReplacement.DATE_TEXT.replace(replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(ReceiptReplacement.TIME_TEXT.replace(replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(ReceiptReplacement.PARK_TIME_TEXT.replace(replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        // This spacer separates the time lines from parking fees and has no counterpart in the
        // first builder.
        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue("");
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(ReceiptReplacement.PARKING_FEES_TEXT.replace(replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        // Same three-way condition as in the first builder, so both layouts agree on when the
        // extra-services section appears.
        if ((carData.getOrderedAdditionalServices() != null && carData.getOrderedAdditionalServices().size() > 0) || carData.isBumpTheLineService() || (CompanyData.isExcessiveLimitEnabled() && carData.getWcbExceedCountAll() > 0)) {
            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue("");
            modelLineToPrintList.add(tempModel);

            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(ReceiptReplacement.ADDITIONAL_SERVICES_TEXT.replace(replaceMap, carData));
            modelLineToPrintList.add(tempModel);
        }

        // The rendered body decides whether the block appears; its title line is added only when
        // that body is non-empty.
        String validationString = ReceiptReplacement.VALIDATION_TEXT.replace(replaceMap, carData);
        if (!TextUtils.isEmpty(validationString)) {
            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue("");
            modelLineToPrintList.add(tempModel);

            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            // replaceTitle takes only the map, so the title text comes from the replacement entry
            // alone and not from car data.
            tempModel.setValue(ReceiptReplacement.VALIDATION_TEXT.replaceTitle(replaceMap));
            modelLineToPrintList.add(tempModel);

            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(validationString);
            modelLineToPrintList.add(tempModel);
        }

        // The decision rests on the rendered text, so a car with payments whose rendering is empty
        // prints neither spacer nor title.
        String paymentsString = ReceiptReplacement.PAYMENTS.replace(replaceMap, carData);
        if (!TextUtils.isEmpty(paymentsString)) {
            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue("");
            modelLineToPrintList.add(tempModel);

            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(ReceiptReplacement.PAYMENTS.replaceTitle(replaceMap));
            modelLineToPrintList.add(tempModel);

            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(paymentsString);
            modelLineToPrintList.add(tempModel);
        }

        // Unlike the first builder, non-empty taxes get their own leading spacer, so they stand
        // apart from payments.
        String taxes = ReceiptReplacement.SALES_TAXES.replace(replaceMap, carData);
        if (!TextUtils.isEmpty(taxes)) {
            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue("");
            modelLineToPrintList.add(tempModel);

            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(taxes);
            modelLineToPrintList.add(tempModel);
        }

        // Records whether the tip block already added its leading spacer, so the fee block does
        // not add a second one. With tip and fee both positive the entries are spacer, tip, fee;
        // with tip zero and fee positive they are spacer, fee.
        boolean isTipAdded = false;
        if (carData.getAllTip() > 0) {
            isTipAdded = true;
            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue("");
            modelLineToPrintList.add(tempModel);

            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(ReceiptReplacement.TIP_TEXT.replace(replaceMap, carData));
            modelLineToPrintList.add(tempModel);
        }

        if (carData.getAllConvenienceFee() > 0) {
            // the tip block already added the separating blank line
            if (!isTipAdded) {
                tempModel = new ModelLineToPrint(1, 2);
                tempModel.setAligment(1);
                tempModel.setValue("");
                modelLineToPrintList.add(tempModel);
            }
            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(ReceiptReplacement.CONVENIENCE_FEE_TEXT.replace(replaceMap, carData));
            modelLineToPrintList.add(tempModel);
        }

        // Always added, so the total paid line is separated from whatever came before, even when
        // no tip or fee printed.
        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue("");
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(ReceiptReplacement.TOTAL_PAID_TEXT.replace(replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        // Prefix, transaction id and note follow the same rules as in the first builder: each
        // rendered string must be non-empty, and the note depends on the transaction id.
        String creditCardTitle = ReceiptReplacement.CC_PREFIX.replace(replaceMap, carData);
        if (!TextUtils.isEmpty(creditCardTitle)) {
            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(creditCardTitle);
            modelLineToPrintList.add(tempModel);
        }

        String creditCardTransactionId = ReceiptReplacement.CC_TRANSACTION_ID.replace(replaceMap, carData);
        if (!TextUtils.isEmpty(creditCardTransactionId)) {
            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(creditCardTransactionId);
            modelLineToPrintList.add(tempModel);
        }

        if (!TextUtils.isEmpty(creditCardTransactionId)) {
            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(ReceiptReplacement.CC_NOTE.replace(replaceMap, carData));
            modelLineToPrintList.add(tempModel);
        }

        // Included taxes print after the card lines and only when their rendering is non-empty;
        // the first builder has no such line.
        String includedTaxesString = ReceiptReplacement.INCLUDED_TAXES.replace(replaceMap, carData);
        if (!TextUtils.isEmpty(includedTaxesString)) {
            tempModel = new ModelLineToPrint(1, 2);
            tempModel.setAligment(1);
            tempModel.setValue(includedTaxesString);
            modelLineToPrintList.add(tempModel);
        }

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue("");
        modelLineToPrintList.add(tempModel);

        // Only one spacer follows the note section here, so this layout is one line shorter in
        // that area than the first builder's.
        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(ReceiptReplacement.NOTE_SECTION.replace(replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue("");
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(ReceiptReplacement.BOTTOM_SECTION.replace(replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue("");
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(ReceiptReplacement.URL.replace(replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        tempModel = new ModelLineToPrint(1, 2);
        tempModel.setAligment(1);
        tempModel.setValue(ReceiptReplacement.PHONE.replace(replaceMap, carData));
        modelLineToPrintList.add(tempModel);

        return modelLineToPrintList;
    }

    /**
     * Turns one EMAIL_REPLACEMENT key into the text of a line. A null key or null map returns ""
     * instead of throwing, and the callers' emptiness checks then drop optional lines. Otherwise
     * the key's getWholeLine gets the map's value for that key, which is null when the key is
     * absent, plus the car data.
     */
    public static String replace(EmailReceiptReplacement.EMAIL_REPLACEMENT email_replacement, HashMap<EmailReceiptReplacement.EMAIL_REPLACEMENT, String> replaceMap, CarData carData) {
        if (email_replacement == null || replaceMap == null) {
            return "";
        }

        return email_replacement.getWholeLine(replaceMap.get(email_replacement), carData);
    }
}

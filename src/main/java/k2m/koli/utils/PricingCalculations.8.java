package k2m.koli.utils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import k2m.koli.CarData;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelCoupon;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentTransaction;

public class PricingCalculations {

    // Pricing rows keep the amount left in column 3 and the additional service id in column 4;
    // tax rows point to their pricing row in column 0 and keep the tax amount in column 3.
    private static void recalculateChargesAfterTransaction(ModelPaymentTransaction trx, long[][] changePrice, long[][] taxes) {
        int i;
        int index;
        long taxAmount;

        // Payments of these definition types spread their amount over every row that still has
        // something left, last row first, and rebuild the taxes with the true flag. Every other
        // transaction goes through the coupon and payment type branches below.
        if (trx.getPaymentDefinition() != null && (trx.getPaymentDefinition().getPaymentType() == 12
                || trx.getPaymentDefinition().getPaymentType() == 13
                || trx.getPaymentDefinition().getPaymentType() == 14
                || trx.getPaymentDefinition().getPaymentType() == 16)) {

            long rowAmountNet;
            long rowAmountGross;
            int amount = trx.getAmount();

            //adjust amounts and taxes
            for (index = (int) changePrice.length - 1; index >= 0; index--) {
                if (changePrice[index][3] == 0) {
                    continue;
                }

                rowAmountNet = changePrice[index][2];
                rowAmountGross = changePrice[index][3];
                taxAmount = 0;
                for (i = 0; i < taxes.length; i++) {
                    if (index == taxes[i][0]) {
                        taxAmount += taxes[i][3];
                    }
                }

                // Where column 0 is 1 the tax is also held in the net column, so it is taken off
                // here and added back once the taxes are rebuilt.
                if (changePrice[index][0] == 1) {
                    rowAmountNet = rowAmountNet - taxAmount;
                }

                rowAmountGross = rowAmountGross - taxAmount;


                if (amount <= rowAmountGross) {
                    rowAmountGross = rowAmountGross - amount;
                    amount = 0;
                } else {
                    amount = (int) (amount - rowAmountGross);
                    rowAmountGross = 0;
                }

                // Column 3 is written back without its tax before the taxes are rebuilt. Example:
                // gross 120, tax 20, amount 30 stores 70.
                changePrice[index][3] = rowAmountGross;
                CarData.recalculateTaxesForTable(index, changePrice, taxes, true);

                if (changePrice[index][0] == 1) {
                    taxAmount = 0;

                    for (i = 0; i < taxes.length; i++) {
                        if (index == taxes[i][0]) {
                            taxAmount += taxes[i][3];
                        }
                    }
                    changePrice[index][2] = rowAmountNet + taxAmount;
                }
            }
        } else {
            // This changes the coupon object itself, not only this calculation.
            if (trx.getCoupon() != null && trx.getCoupon().getType() == ModelCoupon.COUPON_TYPE.CHANGE_PRICE_LIST) {
                trx.getCoupon().setDictPaymentAmountDiff(ModelPayment.FullPaymentType.ONLY_PARKING);
            }

            // A coupon bound to one additional service pays only the last row whose column 4 holds
            // that service id, and the method returns here even when no row matches, so the
            // payment type branches below never see it.
            if (trx.getCoupon() != null && trx.getCoupon().getAddServiceId() > 0) {
                for (index = (int) changePrice.length - 1; index >= 0; index--) {
                    if (trx.getCoupon().getAddServiceId() != changePrice[index][4]) {
                        continue;
                    }
                    taxAmount = 0;
                    if (changePrice[index][0] == 0) {
                        for (i = 0; i < taxes.length; i++) {
                            if (index == taxes[i][0]) {
                                taxAmount += taxes[i][3];
                            }
                        }
                    }
                    // The row's tax goes with the paid amount, and the result is clamped at zero.
                    changePrice[index][3] = changePrice[index][3] - (trx.getAmount() + taxAmount);
                    if (changePrice[index][3] < 0) {
                        changePrice[index][3] = 0;
                    }
                    CarData.recalculateTaxesForTable(index, changePrice, taxes, false);

                    break;
                }
                return;
            }


            // Column 1 marks additional service rows: this branch pays only those, ONLY_PARKING
            // only rows where it is 0, and ALL every row, each from the last row back.
            if (trx.isTransactionOfType(trx, ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)) {
                int amount = trx.getAmount();
                for (index = (int) changePrice.length - 1; index >= 0; index--) {
                    if (changePrice[index][1] == 0) {
                        continue;
                    }
                    taxAmount = 0;
                    if (changePrice[index][0] == 0) {
                        for (i = 0; i < taxes.length; i++) {
                            if (index == taxes[i][0]) {
                                taxAmount += taxes[i][3];
                            }
                        }
                    }

                    // Rows with column 0 equal to 0 hold their tax inside column 3, so the payment
                    // is compared with the untaxed part. Example with 120 left and 20 tax: paying
                    // 50 leaves 120 - 70 = 50 and ends the loop; paying 130 zeroes the row and
                    // carries 30 to the earlier row.
                    if (amount > changePrice[index][3] - taxAmount) {
                        amount = (int) (amount - (changePrice[index][3] - taxAmount));
                        changePrice[index][3] = 0;
                    } else {
                        changePrice[index][3] = changePrice[index][3] - (amount + taxAmount);
                        amount = 0;
                    }
                    CarData.recalculateTaxesForTable(index, changePrice, taxes, false);
                    if (amount == 0) {
                        break;
                    }
                }
            } else if (trx.isTransactionOfType(trx, ModelPayment.FullPaymentType.ONLY_PARKING)) {
                int amount = trx.getAmount();
                for (index = (int) changePrice.length - 1; index >= 0; index--) {
                    if (changePrice[index][1] != 0) {
                        continue;
                    }
                    taxAmount = 0;
                    if (changePrice[index][0] == 0) {
                        for (i = 0; i < taxes.length; i++) {
                            if (index == taxes[i][0]) {
                                taxAmount += taxes[i][3];
                            }
                        }
                    }
                    if (amount > changePrice[index][3] - taxAmount) {
                        amount = (int) (amount - (changePrice[index][3] - taxAmount));
                        changePrice[index][3] = 0;
                    } else {
                        changePrice[index][3] = changePrice[index][3] - (amount + taxAmount);
                        amount = 0;
                    }
                    CarData.recalculateTaxesForTable(index, changePrice, taxes, false);
                    if (amount == 0) {
                        break;
                    }
                }
            } else if (trx.isTransactionOfType(trx, ModelPayment.FullPaymentType.ALL)) {
                int amount = trx.getAmount();
                for (index = (int) changePrice.length - 1; index >= 0; index--) {
                    taxAmount = 0;
                    if (changePrice[index][0] == 0) {
                        for (i = 0; i < taxes.length; i++) {
                            if (index == taxes[i][0]) {
                                taxAmount += taxes[i][3];
                            }
                        }
                    }
                    if (amount > changePrice[index][3] - taxAmount) {
                        amount = (int) (amount - (changePrice[index][3] - taxAmount));
                        changePrice[index][3] = 0;
                    } else {
                        changePrice[index][3] = changePrice[index][3] - (amount + taxAmount);
                        amount = 0;
                    }
                    CarData.recalculateTaxesForTable(index, changePrice, taxes, false);
                    if (amount == 0) {
                        break;
                    }
                }
            }
        }

    }

    public static int getAmountLeftGross(long[][] changePrice) {
        int amount = 0;

        // Compound += narrows to int on every step, so totals beyond int range wrap.
        for (int i = 0; i < changePrice.length; i++) {
            amount += changePrice[i][3];
        }
        return amount;
    }

    public static int getAmountLeftNet(long[][] changePrice, long[][] taxes) {
        int amount = 0;
        long taxAmount;

        // Only rows with column 0 equal to 0 carry tax inside column 3. Example: a row of 120 with
        // 20 tax and a column 0 = 1 row of 50 give 100 + 50 = 150.
        for (int i = 0; i < changePrice.length; i++) {
            taxAmount = 0;
            if (changePrice[i][0] == 0) {
                for (int j = 0; j < taxes.length; j++) {
                    if (i == taxes[j][0]) {
                        taxAmount += taxes[j][3];
                    }
                }
            }
            amount += changePrice[i][3] - taxAmount;
        }
        return amount;
    }

    /**
     * Applies time, partial and price list coupons, then splits the remaining amounts over the full payments.
     */
    public static void calculateValidations(CarData carData, long additionalTime, long manualTariffPrice) {
        long dateFrom;
        long dateTo;

        if (additionalTime == 0) {
            dateFrom = carData.dateInUtcTimestamp;
        }
        if (manualTariffPrice == 0) {
            dateTo = carData.dateOutUtcTimestamp;
        }
        List<ModelPaymentTransaction> payments = carData.getPaymentList();

        int amountParking = carData.getAllAmountParking();
        int amountAddServices = carData.getAllAmountServices();
        int amountAll = amountParking + amountAddServices;

        int paymentCountAll = 0;
        int paymentCountParking = 0;
        int paymentCountAddServices = 0;

        boolean removeAddServicesFromFullPayments = false;

        List<ModelPaymentTransaction> timeCoupons = new ArrayList<>();
        List<ModelPaymentTransaction> partialCoupons = new ArrayList<>();
        List<ModelPaymentTransaction> fullPayments = new ArrayList<>();
        List<ModelPaymentTransaction> changePriceCoupons = new ArrayList<>();

        // The checks run in this order, so a coupon with discount time is a time coupon even when
        // it also has a pricing id or is paid in full.
        for (ModelPaymentTransaction trx : payments) {
            if (trx.getCoupon() != null && trx.getCoupon().getDiscountTime() > 0) {
                timeCoupons.add(trx);
                continue;
            }

            if (trx.getCoupon() != null && trx.getCoupon().getPricingId() > 0) {
                changePriceCoupons.add(trx);
                continue;
            }

            if (trx.getCoupon() != null && trx.getCoupon().isPaidInFull() == 0 && trx.getCoupon().getDiscountTime() <= 0 && trx.getCoupon().getType() != ModelCoupon.COUPON_TYPE.CHANGE_PRICE_LIST) {
                partialCoupons.add(trx);
                continue;
            }

            //transaction paid in full, either by a coupon or by a payment definition
            if (trx.getCoupon() != null && trx.getCoupon().isPaidInFull() == 1) {
                //coupon, for full payment
                fullPayments.add(trx);
                // A full payment without a split type stays in the list and gets an amount of 0
                // below.
                if (trx.getCoupon().getDictPaymentAmountDiff() == null) {
                    continue;
                }
                switch (trx.getCoupon().getDictPaymentAmountDiff()) {
                    case ALL:
                        paymentCountAll++;
                        break;
                    case ONLY_PARKING:
                        paymentCountParking++;
                        break;
                    case ONLY_ADD_SERVICES:
                        paymentCountAddServices++;
                        // Any payment for additional services alone makes money payments stop
                        // counting toward the amount already paid.
                        removeAddServicesFromFullPayments = true;
                        break;
                }
            } else if (trx.getCoupon() == null && trx.getPaymentDefinition() != null && trx.getPaymentDefinition().getPaidInFull() == 1) {
                //payment definition for full payment
                fullPayments.add(trx);
                if (trx.getPaymentDefinition().getFullPaymentType() == null) {
                    continue;
                }
                switch (trx.getPaymentDefinition().getFullPaymentType()) {
                    // PROMPT takes its split type from the transaction, not from the definition.
                    case PROMPT:
                        if (trx.getPaymentAmountDiff() == null) {
                            break;
                        }
                        switch (trx.getPaymentAmountDiff()) {
                            case ALL:
                                paymentCountAll++;
                                break;
                            case ONLY_PARKING:
                                paymentCountParking++;
                                break;
                            case ONLY_ADD_SERVICES:
                                paymentCountAddServices++;
                                removeAddServicesFromFullPayments = true;
                                break;
                        }//PROMPT
                        break;
                    case ALL:
                        paymentCountAll++;
                        break;
                    case ONLY_PARKING:
                        paymentCountParking++;
                        break;
                    case ONLY_ADD_SERVICES:
                        paymentCountAddServices++;
                        removeAddServicesFromFullPayments = true;
                        break;
                }
            }
        }

        // Time coupons are worked out on carDataTemp; carData itself is not passed to them.
        CarData carDataTemp = carData.copy();
        for (ModelPaymentTransaction trxTime : timeCoupons) {
            calculateTimeCoupon(carDataTemp, trxTime);
        }

        if (partialCoupons.size() > 0) {
            // Sorting fixes the order in which partial coupons see the amounts: each gets the
            // parking and service amounts left by the one before. The results stay in the temp
            // variables, so amountParking and amountAddServices are not changed by them.
            Collections.sort(partialCoupons, PARTIAL_COUPON_PAYMENT_COMPARATOR);
            int tempAmountParking = amountParking;
            int tempAmountAddServices = amountAddServices;
            for (ModelPaymentTransaction trx : partialCoupons) {
                int[] amounts = calculatePartialDiscount(trx, tempAmountParking, tempAmountAddServices);
                tempAmountParking = amounts[0];
                tempAmountAddServices = amounts[1];
            }
        }

        for (ModelPaymentTransaction trxTariff : changePriceCoupons) {
            // Unlike time coupons, these run on carData itself.
            calculateChangePriceCoupon(carData, trxTariff);

        }

        if (fullPayments.size() > 0) {
            // Raising zero counts to 1 keeps the divisions below from dividing by zero.
            if (paymentCountAll == 0) {
                paymentCountAll = 1;
            }
            if (paymentCountParking == 0) {
                paymentCountParking = 1;
            }
            if (paymentCountAddServices == 0) {
                paymentCountAddServices = 1;
            }
            int amountTemp = 0;
            for (ModelPaymentTransaction trxTemp : payments) {
                // && binds tighter than ||: a transaction counts here if it has a definition not
                // paid in full and no coupon, or if it has a coupon not paid in full.
                if (trxTemp.getPaymentDefinition() != null && trxTemp.getPaymentDefinition().getPaidInFull() == 0 && trxTemp.getCoupon() == null || trxTemp.getCoupon() != null && trxTemp.getCoupon().isPaidInFull() == 0) {
                    if (removeAddServicesFromFullPayments && trxTemp.getPaymentDefinition() != null && trxTemp.getPaymentDefinition().isMoneyPayment()) {
                        continue;
                    }
                    amountTemp += trxTemp.getAmount();
                }
            }
            // amountAll is lowered only while it stays positive; otherwise it is left whole.
            if (amountAll > amountTemp) {
                amountAll -= amountTemp;

            }
            // Amounts already paid come off additional services first, then parking. Example: 70
            // paid, services 50, parking 200 gives services 0 and parking 180.
            if (amountTemp > amountAddServices) {
                amountParking -= (amountTemp - amountAddServices);
                amountAddServices = 0;
            } else {
                amountAddServices = amountAddServices - amountTemp;
            }

            for (ModelPaymentTransaction trxFull : fullPayments) {
                int amount = 0;
                if (trxFull.getCoupon() != null) {
                    if (trxFull.getCoupon().getDictPaymentAmountDiff() != null) {
                        switch (trxFull.getCoupon().getDictPaymentAmountDiff()) {
                            case ALL:
                                // Integer division drops the remainder: 100 over 3 payments gives
                                // 33 each.
                                amount = (int) (amountAll / paymentCountAll);
                                break;
                            case ONLY_PARKING:
                                amount = (int) (amountParking / paymentCountParking);
                                break;
                            case ONLY_ADD_SERVICES:
                                // With a service id the amount is the price of the first matching
                                // service whose status is not 0, or 0 when none matches; the
                                // counts are not used.
                                if (trxFull.getCoupon().getAddServiceId() <= 0) {
                                    amount = (int) (amountAddServices / paymentCountAddServices);
                                    break;
                                }
                                for (ModelAdditionalService service : carData.getAdditionalServices()) {
                                    if (service.getServiceId() == trxFull.getCoupon().getAddServiceId() && service.getStatus() != 0) {
                                        amount = service.getPrice();
                                        break;
                                    }
                                }
                                break;
                        }
                    }
                } else {
                    // The payment definition is not null here, since full payments without a
                    // coupon were only added when they had one.
                    if (trxFull.getPaymentDefinition().getFullPaymentType() != null) {
                        switch (trxFull.getPaymentDefinition().getFullPaymentType()) {
                            case PROMPT:
                                if (trxFull.getPaymentAmountDiff() == null) {
                                    break;
                                }
                                switch (trxFull.getPaymentAmountDiff()) {
                                    case ALL:
                                        amount = (int) (amountAll / paymentCountAll);
                                        break;
                                    case ONLY_PARKING:
                                        amount = (int) (amountParking / paymentCountParking);
                                        break;
                                    case ONLY_ADD_SERVICES:
                                        amount = (int) (amountAddServices / paymentCountAddServices);
                                        break;
                                }
                                break;
                            case ALL:
                                amount = (int) (amountAll / paymentCountAll);
                                break;
                            case ONLY_PARKING:
                                amount = (int) (amountParking / paymentCountParking);
                                break;
                            case ONLY_ADD_SERVICES:
                                amount = (int) (amountAddServices / paymentCountAddServices);
                                break;
                        }
                    }
                }
                // Every full payment is overwritten, with 0 when no split type applied.
                trxFull.setAmount(amount);
            }
        }
    }
}

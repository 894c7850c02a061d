package k2m.koli.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.ModelTax;

public class PricingCalculations {

    public static int calculateStepPricingEndOfDay(long dateIn, long dateOut, ModelPrice modelPrice, CarData carData, boolean ifDiscountTime) {
        if (ifDiscountTime) {
            dateIn += carData.getDiscountTime();
        }
        dateOut = getDateOutForPeriodParking(carData, dateOut);
        // Whole minutes, truncated. The discount shift above shortens the stay before it is
        // measured.
        long parkingTime = (int) ((double)(dateOut - dateIn) / (double)(1000 * 60));
        Calendar c = GregorianCalendar.getInstance(DateUtils.getCurrentLocationTimeZone());
        c.setTimeInMillis(dateIn);

        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(c.getTimeZone());
        // The day start is joined to the current server date in the location time zone. Only its
        // hour and minute are used below.
        String date = f.format(new Date(DateUtils.getCurrentServerTimeMillis())) + " " + modelPrice.getDayStartsTime();

        long dateNewTime;
        try {
            SimpleDateFormat f2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            f2.setTimeZone(c.getTimeZone());
            dateNewTime = f2.parse(date).getTime();
        } catch (Exception e) {
            e.printStackTrace();
            // An unparsable day start prices the stay at 0, leaving out even the one-time and
            // overnight charges.
            return 0;
        }
        Calendar c0 = GregorianCalendar.getInstance(c.getTimeZone());
        c0.setTimeInMillis(dateNewTime);

        int minutes;
        // Minutes from the entry clock time to the next day start, wrapping past midnight. Entry
        // 22:30 with day start 06:00 gives 1440 - (16*60 + 30) = 450.
        if (c0.get(Calendar.HOUR_OF_DAY) - c.get(Calendar.HOUR_OF_DAY) < 0) {
            minutes = (24*60 - ((c.get(Calendar.HOUR_OF_DAY) - c0.get(Calendar.HOUR_OF_DAY))*60 + (c.get(Calendar.MINUTE) - c0.get(Calendar.MINUTE))));
        } else {
            minutes = ((c0.get(Calendar.HOUR_OF_DAY) - c.get(Calendar.HOUR_OF_DAY))*60 + (c0.get(Calendar.MINUTE) - c.get(Calendar.MINUTE)));
        }
        // An entry in the same hour but after the start minute gives a negative value. Entry 06:30
        // with start 06:00 gives -30, corrected to 1410, so the boundary becomes the next day's
        // start. Entry exactly at the start gives 0.
        if (minutes < 0) {
            minutes += 24 * 60;
        }

        int result = 0;
        int max = 0;
        // A stay that reaches the first day start is split into three parts: the time up to the
        // boundary, whole 24-hour days after it, and the remainder. With minutes 450 and a stay of
        // 3000, the 450 is priced by step, one full day (2550 / 1440 floored) at the last step's
        // value, and 2550 % 1440 = 1110 by step. Shorter stays are priced by a single step lookup
        // below.
        if (parkingTime >= minutes) {
            // Steps are searched from the end, so they are expected in ascending minTime order.
            // The match is the largest minTime not above the value, and no match prices that part
            // at 0.
            for (int i = modelPrice.getPriceSteps().size() - 1; i >= 0; i--) {
                if (modelPrice.getPriceSteps().get(i).getMinTime() <= minutes) {
                    result = modelPrice.getPriceSteps().get(i).getValue();
                    break;
                }
            }

            if (parkingTime >= 24*60) {
                // Each full day is charged at the last step's value, so the step list must not be
                // empty once the stay reaches 24 hours.
                max = modelPrice.getPriceSteps().get(modelPrice.getPriceSteps().size() - 1).getValue() * (int)((parkingTime - minutes) / (double)(24*60));
            }
            parkingTime = (parkingTime - minutes) % (24*60);
        }

        int stepValue = 0;
        for (int i = modelPrice.getPriceSteps().size() - 1; i >= 0; i--) {
            if (modelPrice.getPriceSteps().get(i).getMinTime() <= parkingTime) {
                stepValue = modelPrice.getPriceSteps().get(i).getValue();
                break;
            }
        }
        return stepValue + result + max + modelPrice.getOneTimeCharge() + carData.getAllAmountOvernightCharges(true, modelPrice);
    }

    public static int getNewGrossTotalWithTransactions(int grossAmount, int netAmount, CarData data, ModelPrice pricing) {
        // A negative amount marks the side to derive. Gross -1 means gross is built from net, and
        // net -1 means net is split out of gross. Both negative yields 0.
        if (grossAmount < 0 && netAmount < 0) {
            return 0;
        }
        double sunTaxValue = 0L;
        int taxTotal = 0;
        for (Long taxId : pricing.getTaxIds()) {
            if (taxId == null) {
                continue;
            }
            ModelTax tax = CompanyData.getTaxById(taxId);
            if (tax == null) {
                continue;
            }
            sunTaxValue += tax.getTaxValue();
        }
        // Equals getTaxSum for the parking taxes.
        double newSumTaxValue = sunTaxValue + 1;
        if (grossAmount < 0) {
            grossAmount = netAmount;
            for (Long taxId : pricing.getTaxIds()) {
                if (taxId == null) {
                    continue;
                }
                ModelTax tax = CompanyData.getTaxById(taxId);
                if (tax == null) {
                    continue;
                }
                // Rates are fractions of the net: net 1000 at 0.23 adds 230.
                grossAmount += (int)Math.round(netAmount * tax.getTaxValue());
            }
        } else if (netAmount < 0) {
            netAmount = grossAmount;
            for (Long taxId : pricing.getTaxIds()) {
                if (taxId == null) {
                    continue;
                }
                ModelTax tax = CompanyData.getTaxById(taxId);
                if (tax == null) {
                    continue;
                }
                // Each tax takes its share of gross / (1 + sum of rates). Gross 1230 with one rate
                // 0.23 gives 1230 / 1.23 * 0.23 = 230, leaving net 1000. Each share is rounded on
                // its own, so with several taxes, net plus taxes can differ from gross by a unit
                // per tax.
                netAmount -= (int)Math.round(grossAmount / newSumTaxValue * tax.getTaxValue());
            }
        }
        ArrayList<ModelPaymentTransaction> transactions = new ArrayList<>();
        boolean isNeedPaidAll = false;
        int amount = 0;
        if (data != null) {
            // Transactions without a payment definition, and money payments, play no part in the
            // tax.
            for (ModelPaymentTransaction transaction : data.getPaymentList()) {
                if (transaction.getPaymentDefinition() == null ||
                        transaction.getPaymentDefinition().isMoneyPayment()) {
                    continue;
                }
                transactions.add(transaction);
                // A full-payment definition or coupon not restricted to additional services waives
                // the parking tax entirely. Other non-money payments add to the covered amount.
                if (transaction.getPaymentDefinition().getPaidInFull() == 1 &&
                        transaction.getPaymentDefinition().getFullPaymentType() != ModelPayment.FullPaymentType.ONLY_ADD_SERVICES &&
                        transaction.getPaymentAmountDiff() != ModelPayment.FullPaymentType.ONLY_ADD_SERVICES ||
                        (transaction.getCoupon() != null && transaction.getCoupon().isPaidInFull() == 1 &&
                                transaction.getCoupon().getDictPaymentAmountDiff() != ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)) {
                    isNeedPaidAll = true;
                } else if (transaction.getPaymentDefinition().getCashEnabled() == 1) {
                    amount += transaction.getAmount();
                } else if (transaction.getCoupon() != null && transaction.getCoupon().isPaidInFull() == 0 &&
                        transaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) {
                    amount += transaction.getCoupon().getDiscountValue();
                } else if (transaction.getCoupon() == null && transaction.getPaymentDefinition().getCashEnabled() == 0 && transaction.getAmount() > 0) {
                    amount += transaction.getAmount();
                }
            }
        }
        // With no non-money payment, the full gross applies. A full payment returns net, dropping
        // the tax.
        if (transactions.size() == 0) {
            return grossAmount;
        } else if (isNeedPaidAll) {
            return netAmount;
        }
        // Tax is charged only on the part of net not covered. Net 1000 with 400 covered at 0.23
        // gives 1000 + round(600 * 0.23) = 1138. Coverage above net returns net with no tax.
        amount = netAmount - amount;
        if (amount < 0) {
            return netAmount;
        }
        for (Long taxId : pricing.getTaxIds()) {
            if (taxId == null) {
                continue;
            }
            ModelTax tax = CompanyData.getTaxById(taxId);
            if (tax == null) {
                continue;
            }
            taxTotal += (int)Math.round(amount * tax.getTaxValue());
        }
        return netAmount + taxTotal;
    }

    public static int getGrossAmountForParking(int amount, CarData data, ModelPrice pricing) {
        if (pricing == null) {
            return amount;
        }
        if (pricing.getTaxIds() == null || pricing.getTaxIds().size() == 0) {
            return amount;
        }
        //todo refactor method getNewGrossTotalWithTransactions
        if (pricing.getTaxType() == 1) {
            return data == null || data.getPaymentList() == null || data.getPaymentList().size() == 0 ? amount :
                    getNewGrossTotalWithTransactions(amount, -1, data, pricing);
        }
        return getNewGrossTotalWithTransactions(-1, amount, data, pricing);
    }

    public static int getNetAmountForParking(int amount, CarData data, ModelPrice pricing) {
        if (pricing == null) {
            return amount;
        }
        if (pricing.getTaxIds() == null || pricing.getTaxIds().size() == 0) {
            return amount;
        }
        // Tax type 0 means the amount is already net. Otherwise the taxes are split out as in
        // getNewGrossTotalWithTransactions.
        if (pricing.getTaxType() == 0) {
            return amount;
        } else {
            int taxTotal = 0;
            double sumTaxValue = getTaxSum(pricing.getTaxIds());
            for (Long taxId : pricing.getTaxIds()) {
                if (taxId == null) {
                    continue;
                }
                ModelTax tax1 = CompanyData.getTaxById(taxId);
                if (tax1 == null) {
                    continue;
                }
                taxTotal += (int)Math.round(amount / sumTaxValue * tax1.getTaxValue());
            }
            return amount - taxTotal;
        }
    }

    public static int getNetAmountLeft(CarData data, ModelPrice modelPrice) {
        return data.getNetAmountLeft();
    }

    public static int getNetAmountLeft(CarData data) {
        return getNetAmountLeft(data, data.getPricing());
    }

    public static int getNetAdditionalServicesAmount(CarData carData) {
        int amount = 0;
        for (ModelAdditionalService service : carData.getAdditionalServices()) {
            // Services with status 0 are left out of every total.
            if (service.getStatus() == 0) {
                continue;
            }
            amount += service.getNetAmount(carData);
        }
        amount += getExcessiveWCBNetAmount(carData, carData.getPricing());
        return amount;
    }

    public static int getTaxAmountLeftServices(CarData carData) {
        boolean isServicesTax = false;
        for (ModelAdditionalService service : carData.getAdditionalServices()) {
            if (service.getStatus() == 0) {
                continue;
            }
            if (service.getTaxIds().size() > 0) {
                isServicesTax = true;
                break;
            }
        }
        // There is nothing to tax unless an active service carries tax ids or an excessive WCB
        // charge applies.
        if (isServicesTax || CompanyData.isExcessiveLimitEnabled() && carData.getWcbExceedCountAll() > 0) {
            ArrayList<ModelPaymentTransaction> transactions = new ArrayList<>();
            boolean isNeedPaidAll = false;
            int amount = 0;
            for (ModelPaymentTransaction transaction : carData.getPaymentList()) {
                if (transaction.getPaymentDefinition() == null || transaction.getPaymentDefinition().isMoneyPayment()) {
                    continue;
                }
                transactions.add(transaction);
                // Unlike the parking check, only a full payment or coupon tied to additional
                // services counts as paid in full here.
                if (transaction.getPaymentDefinition().getPaidInFull() == 1 && (transaction.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES ||
                        transaction.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) ||
                        transaction.getCoupon() != null && transaction.getCoupon().isPaidInFull() == 1 &&
                                transaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) {
                    isNeedPaidAll = true;
                } else if (transaction.getPaymentDefinition().getCashEnabled() == 1) {
                    amount += transaction.getAmount();
                } else if (transaction.getCoupon() != null && transaction.getCoupon().isPaidInFull() == 0 &&
                        transaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) {
                    amount += transaction.getCoupon().getDiscountValue();
                } else if (transaction.getCoupon() == null && transaction.getPaymentDefinition().getCashEnabled() == 0 && transaction.getAmount() > 0) {
                    amount += transaction.getAmount();
                }
            }
            if (transactions.size() == 0) {
                int gross = 0;
                for (ModelAdditionalService service : carData.getAdditionalServices()) {
                    if (service.getStatus() == 0) {
                        continue;
                    }
                    gross += service.getGrossAmount(carData);
                }
                gross += getExcessiveWCBGrossAmount(carData, carData.getPricing());
                // With no non-money payments, the services gross is reduced by
                // getAmountLeftServices. A negative remainder means no tax is left.
                gross = gross - carData.getAmountLeftServices();
                if (gross < 0) {
                    return 0;
                }
                int taxSum = 0;
                for (ModelAdditionalService service : carData.getAdditionalServices()) {
                    if (service.getStatus() == 0) {
                        continue;
                    }
                    if (gross <= 0) {
                        taxSum += service.getTaxAmount(carData);
                    } else {
                        if (gross - service.getGrossAmount(carData) >= 0){
                            gross -= service.getGrossAmount(carData);
                        } else {
                            // For a service the remainder cannot fully cover, the tax contained in
                            // the remainder is split out as in getTaxSum and deducted from that
                            // service's full tax.
                            double sunTaxValue = getTaxSum(service.getTaxIds());
                            int sum = 0;
                            for (Long taxId : service.getTaxIds()) {
                                if (taxId == null) {
                                    continue;
                                }
                                ModelTax tax1 = CompanyData.getTaxById(taxId);
                                if (tax1 == null) {
                                    continue;
                                }
                                sum += (int)Math.round(gross / sunTaxValue * tax1.getTaxValue());
                            }
                            taxSum += service.getTaxAmount(carData) - sum;
                        }
                    }
                }
                if (CompanyData.isExcessiveLimitEnabled() && carData.getWcbExceedCountAll() > 0) {
                    if (gross <= 0) {
                        taxSum += getExcessiveWCBTaxAmount(carData, carData.getPricing());
                    } else {
                        if (gross - getExcessiveWCBGrossAmount(carData, carData.getPricing()) >= 0){
                            gross -= getExcessiveWCBGrossAmount(carData, carData.getPricing());
                        } else {
                            double sumTax = getTaxSum(carData.getPricing().getTaxIds());
                            int sum = 0;
                            for (Long taxId : carData.getPricing().getTaxIds()) {
                                if (taxId == null) {
                                    continue;
                                }
                                ModelTax tax = CompanyData.getTaxById(taxId);
                                if (tax == null) {
                                    continue;
                                }
                                sum += (int)Math.round(gross / sumTax * tax.getTaxValue());
                            }
                            taxSum += getExcessiveWCBTaxAmount(carData, carData.getPricing()) - sum;
                        }
                    }
                }
                return taxSum;
            } else if (isNeedPaidAll) {
                return 0;
            }
            int tax = 0;
            for (ModelAdditionalService service : carData.getAdditionalServices()) {
                if (service.getStatus() == 0) {
                    continue;
                }
                // The covered amount is used against each active service's net in list order. A
                // fully covered service adds no tax. The service where coverage runs out adds tax
                // on its uncovered net: net 500 with 300 covered at 0.23 adds round(200 * 0.23) =
                // 46. The loop ends once coverage is used up.
                if (amount > 0) {
                    int am = service.getNetAmount(carData);
                    if (amount >= am) {
                        amount -= am;
                    } else {
                        amount = am - amount;
                        int t = 0;
                        for (Long taxId : service.getTaxIds()) {
                            if (taxId == null) {
                                continue;
                            }
                            ModelTax tax1 = CompanyData.getTaxById(taxId);
                            if (tax1 == null) {
                                continue;
                            }
                            t += (int)Math.round(amount * tax1.getTaxValue());
                        }
                        tax += t;
                        amount = 0;
                    }
                } else {
                    break;
                }
            }
            return tax;
        }
        return 0;
    }

    public static int getGrossAdditionalServicesAmount(CarData carData) {
        boolean isServicesTax = false;
        for (ModelAdditionalService service : carData.getAdditionalServices()) {
            if (service.getStatus() == 0) {
                continue;
            }
            if (service.getTaxIds().size() > 0) {
                isServicesTax = true;
                break;
            }
        }
        // Without any taxed active service, gross equals the stored services total.
        if (!isServicesTax) {
            return carData.getAllAmountServices();
        }
        ArrayList<ModelPaymentTransaction> transactions = new ArrayList<>();
        boolean isNeedPaidAll = false;
        int amount = 0;
        for (ModelPaymentTransaction transaction : carData.getPaymentList()) {
            if (transaction.getPaymentDefinition() == null || transaction.getPaymentDefinition().isMoneyPayment()) {
                continue;
            }
            transactions.add(transaction);
            if (transaction.getPaymentDefinition().getPaidInFull() == 1 && (transaction.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES ||
                    transaction.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) ||
                    transaction.getCoupon() != null && transaction.getCoupon().isPaidInFull() == 1 &&
                            transaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) {
                isNeedPaidAll = true;
            } else if (transaction.getPaymentDefinition().getCashEnabled() == 1) {
                amount += transaction.getAmount();
            } else if (transaction.getCoupon() != null && transaction.getCoupon().isPaidInFull() == 0 &&
                    transaction.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) {
                amount += transaction.getCoupon().getDiscountValue();
            } else if (transaction.getCoupon() == null && transaction.getPaymentDefinition().getCashEnabled() == 0 && transaction.getAmount() > 0) {
                // coupons bound to a single service are applied per service below
                amount += transaction.getAmount();
            }
        }
        // With no non-money payments, this is the full gross of active services and the excessive
        // WCB charge. After a full payment it is the same total at net.
        if (transactions.size() == 0) {
            int gross = 0;
            for (ModelAdditionalService service : carData.getAdditionalServices()) {
                if (service.getStatus() == 0) {
                    continue;
                }
                gross += service.getGrossAmount(carData);
            }
            gross += getExcessiveWCBGrossAmount(carData, carData.getPricing());
            return gross;
        } else if (isNeedPaidAll) {
            int gross = 0;
            for (ModelAdditionalService service : carData.getAdditionalServices()) {
                if (service.getStatus() == 0) {
                    continue;
                }
                gross += service.getNetAmount(carData);
            }
            gross += getExcessiveWCBNetAmount(carData, carData.getPricing());
            return gross;
        }
        int gross = 0;
        for (ModelAdditionalService service : carData.getAdditionalServices()) {
            if (service.getStatus() == 0) {
                continue;
            }
            int am = service.getNetAmount(carData);
            boolean isBreak = false;
            int am1 = 0;
            for (ModelPaymentTransaction transaction : transactions) {
                if (transaction.getCoupon() != null) {
                    // Coupons bound to this service add their discount to the pool only while this
                    // service is priced. The discount is taken back afterwards, never leaving the
                    // pool below 0.
                    if (transaction.getCoupon().getAddServiceId() == service.getServiceId()) {
                        isBreak = true;
                        am1 += transaction.getCoupon().getDiscountValue();
                    }
                }
            }
            if (isBreak) {
                amount += am1;
            }
            if (amount > 0 || isBreak) {
                // A covered service counts at net. A partly covered one counts at net plus tax on
                // its uncovered part, which empties the pool.
                if (amount >= am) {
                    amount -= am;
                    gross += am;
                } else {
                    amount = am - amount;
                    int t = 0;
                    for (Long taxId : service.getTaxIds()) {
                        if (taxId == null) {
                            continue;
                        }
                        ModelTax tax = CompanyData.getTaxById(taxId);
                        if (tax == null) {
                            continue;
                        }
                        t += (int)Math.round(amount * tax.getTaxValue());
                    }
                    amount = 0;
                    gross += am + t;
                }
                if (isBreak) {
                    amount -= am1;
                    if (amount < 0) {
                        amount = 0;
                    }
                }
            } else {
                gross += service.getGrossAmount(carData);
                break;
            }
        }
        if (CompanyData.isExcessiveLimitEnabled() && carData.getWcbExceedCountAll() > 0) {
            // The excessive WCB charge follows the same rule using the parking taxes. With an
            // empty pool it adds its full gross, and if the pool covers it, its net. Otherwise it
            // adds net plus tax on the uncovered part.
            if (amount <= 0) {
                gross += getExcessiveWCBGrossAmount(carData, carData.getPricing());
            } else {
                int am = getExcessiveWCBNetAmount(carData, carData.getPricing());
                if (amount >= am) {
                    gross += am;
                } else {
                    amount = am - amount;
                    for (Long taxId : carData.getPricing().getTaxIds()) {
                        if (taxId == null) {
                            continue;
                        }
                        ModelTax tax = CompanyData.getTaxById(taxId);
                        if (tax == null) {
                            continue;
                        }
                        gross += (int)Math.round(amount * tax.getTaxValue());
                    }
                    gross += am;
                }
            }
        }
        return gross;
    }

    /**
     * Returns 1 plus the sum of valid tax rates, the divisor that turns a gross into its net base.
     * Rates 0.05 and 0.08 give 1.13, so gross 1130 splits into 1000, 50 and 80. With no valid
     * taxes it returns 1.
     */
    public static double getTaxSum(ArrayList<Long> taxIds) {
        double sunTaxValue = 0L;
        for (Long taxId : taxIds) {
            if (taxId == null) {
                continue;
            }
            ModelTax tax = CompanyData.getTaxById(taxId);
            if (tax == null) {
                continue;
            }
            sunTaxValue += tax.getTaxValue();
        }
        return sunTaxValue + 1;
    }

    public static void calculateParkingTaxForAmountForPayment(ModelPaymentParameter modelPaymentParameter, int sumForPayment, CarData carData) {
        if (modelPaymentParameter.getTaxes() == null) {
            modelPaymentParameter.setTaxes(new HashMap<>());
        }
        // sumForPayment is treated as gross. Each parking tax's share is added to any amount
        // already stored for that tax id, so repeated calls accumulate.
        double sumForTax = sumForPayment / getTaxSum(carData.getPricing().getTaxIds());
        for (Long taxId : carData.getPricing().getTaxIds()) {
            ModelTax tax = CompanyData.getTaxById(taxId);
            if (tax == null) {
                continue;
            }
            int amountTax = (int)Math.round(sumForTax * tax.getTaxValue());
            if (modelPaymentParameter.getTaxes().containsKey(tax.getId()))
                amountTax += modelPaymentParameter.getTaxes().get(tax.getId());
            modelPaymentParameter.getTaxes().put(tax.getId(), amountTax);
        }
    }

}

package k2m.koli.utils;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelCoupon;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.ModelTax;

/**
 * All amounts are ints, and a tax's getTaxValue is a fraction that is multiplied into an amount.
 * Tax ids that are null or unknown to CompanyData are skipped. Each tax is rounded on its own, so
 * with several rates the total can differ from rounding the sum by one per tax.
 */
public class PricingCalculations {

    /**
     * Jeżeli nie ma zdefiniowanych jakichkolwiek podatków, zwraca sumę kwot za parking i usługi dodatkowe.
     */
    public static int calculateGrossTotal(CarData carData) {
        // Payments decide which parts are taxed. Parts covered by payments or discounts are
        // counted without tax, and only the unpaid remainder gets tax added.
        int ret = 0;
        boolean calculateGross = true;

        ModelPrice price = carData.getPricingForPayments();
        // The taxed path is used when the pricing has tax ids or when any active service (status
        // not 0) has tax ids.
        if (price == null || price.getTaxIds() == null || price.getTaxIds().size() == 0) {
            calculateGross = false;
        }

        if (!calculateGross) {
            for (ModelAdditionalService service : carData.getAdditionalServices()) {
                if (service.getStatus() == 0)
                    continue;
                if (service.getTaxIds() != null && service.getTaxIds().size() > 0) {
                    calculateGross = true;
                    break;
                }
            }
        }

        if (!calculateGross) {
            // With no taxes anywhere, payments are not considered and the result is a plain sum.
            ret += carData.getAllAmountParking();
            ret += carData.getAllAmountServices();
            return ret;
        } else {

            double taxValueAll = 0.0;
            int gross = 0;
            int net = 0;

            if (price != null) {
                for (Long tax : price.getTaxIds()) {
                    if (tax == null)
                        continue;
                    ModelTax t = CompanyData.getTaxById(tax);
                    if (t == null)
                        continue;
                    taxValueAll += t.getTaxValue();
                }

                // taxValueAll becomes 1 plus the sum of all known rates. It is the divisor that
                // splits a tax-inclusive amount, so rates 0.23 and 0.05 give 1.28.
                taxValueAll += 1.0;

                // Both branches leave `gross` holding the parking amount without tax and `net` the
                // amount with tax, and the rest of the method adds tax on top of `gross`. Tax type
                // 0 treats the stored amount as excluding tax: 1000 at a rate of 0.23 gives net
                // 1000 + 230 = 1230.
                if (price.getTaxType() == 0) {
                    gross = carData.getAllAmountParking();
                    net = gross;
                    for (Long tax : price.getTaxIds()) {
                        if (tax == null)
                            continue;
                        ModelTax t = CompanyData.getTaxById(tax);
                        if (t == null)
                            continue;
                        net += (int) Math.round(gross * t.getTaxValue());
                    }
                } else {
                    // Any other tax type treats the stored amount as already including tax, so
                    // each share is taken out by dividing by 1 plus the sum of rates: 1230 / 1.23
                    // * 0.23 = 230, which leaves gross at 1000.
                    net = carData.getAllAmountParking();
                    gross = net;
                    for (Long tax : price.getTaxIds()) {
                        if (tax == null)
                            continue;
                        ModelTax t = CompanyData.getTaxById(tax);
                        if (t == null)
                            continue;
                        gross -= (int) Math.round((double) net / taxValueAll * t.getTaxValue());
                    }
                }
            }

            Log.v("TAXES", "gross " + net + "; net " + gross);

            int temp;
            int toCalculate;

            List<ModelPaymentTransaction> paymentsAll = new ArrayList<ModelPaymentTransaction>();
            List<ModelPaymentTransaction> paymentsNonCash = new ArrayList<ModelPaymentTransaction>();

            boolean isFullPaymentParking = false;

            int validationDiscountAddServices = 0;

            // Only non-money transactions are sorted here, and the first matching branch wins, so
            // branch order decides where a transaction lands. Full payments of services raise the
            // flag. Cash-enabled payments, plain non-coupon payments and partial ALL coupons add
            // to validationDiscountAddServices. Full ALL payments raise the flag but stay out of
            // paymentsAll.
            for (ModelPaymentTransaction t : carData.getPaymentList()) {
                if (t.getPaymentDefinition() == null || t.getPaymentDefinition().isMoneyPayment())
                    continue;
                paymentsNonCash.add(t);

                if (t.getPaymentDefinition().getPaidInFull() == 1 && (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES || t.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)) {
                    paymentsAll.add(t);
                    isFullPaymentParking = true;
                    continue;
                } else if (t.getCoupon() != null && t.getCoupon().isPaidInFull() == 1 && t.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) {
                    paymentsAll.add(t);
                    isFullPaymentParking = true;
                    continue;
                } else if (t.getPaymentDefinition().getCashEnabled() == 1) {
                    paymentsAll.add(t);
                    validationDiscountAddServices += t.getAmount();
                    continue;
                } else if (t.getCoupon() != null && t.getCoupon().isPaidInFull() == 0 && t.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) {
                    paymentsAll.add(t);
                    validationDiscountAddServices += t.getCoupon().getDiscountValue();
                    continue;
                } else if ((t.getPaymentDefinition().getPaidInFull() == 1 && (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ALL || t.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL)) || (t.getCoupon() != null && t.getCoupon().isPaidInFull() == 1 && t.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL)) {
                    isFullPaymentParking = true;
                    continue;
                } else if (t.getCoupon() != null && t.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES && t.getCoupon().isPaidInFull() == 0) {
                    // Partial ONLY_ADD_SERVICES coupons join paymentsAll without feeding the pool.
                    // Their value is applied to one service at a time through getAddServiceId.
                    paymentsAll.add(t);
                    continue;
                } else if (t.getCoupon() == null && t.getPaymentDefinition().getCashEnabled() == 0 && t.getAmount() > 0) {
                    paymentsAll.add(t);
                    validationDiscountAddServices += t.getAmount();
                    continue;
                }
            }

            // With only money payments, every active service counts at gross, parking counts at
            // `net` (the taxed amount), and the excess charge counts at gross.
            if (paymentsNonCash.size() == 0) { //NIE MA NIC POZA GOTOWKA
                for (ModelAdditionalService service : carData.getAdditionalServices()) {
                    if (service.getStatus() == 0)
                        continue;

                    ret += service.getGrossAmount(carData);
                }

                ret += net;
                ret += getExcessiveWCBGrossAmount(carData, carData.getPricingForPayments());
                return ret;
            }

            toCalculate = 0;
            // With the flag set, services and the excess charge are counted without tax. If their
            // net total comes to zero, the distribution below runs instead.
            if (isFullPaymentParking) {
                for (ModelAdditionalService service : carData.getAdditionalServices()) {
                    if (service.getStatus() == 0) {
                        continue;
                    }

                    toCalculate += (service.getNetAmount(carData));
                }

                toCalculate += getExcessiveWCBNetAmount(carData, carData.getPricingForPayments());
            }

            if (toCalculate != 0) {
                ret += toCalculate;
            } else {
                for (ModelAdditionalService service : carData.getAdditionalServices()) {
                    if (service.getStatus() == 0)
                        continue;
                    int curr = service.getNetAmount(carData);
                    temp = 0;

                    boolean foundTransaction = false;
                    boolean foundTransactionWDiscountPerAddService = false;

                    for (ModelPaymentTransaction pt : paymentsAll) {
                        if (pt.getCoupon() != null) {
                            if (pt.getCoupon().getAddServiceId() == service.getServiceId()) {
                                foundTransaction = true;
                                foundTransactionWDiscountPerAddService = true;
                                temp += pt.getCoupon().getDiscountValue();
                            }
                        }

                    }

                    // A coupon bound to this service adds to the pool only while this service is
                    // settled.
                    if (foundTransactionWDiscountPerAddService)
                        validationDiscountAddServices += temp;

                    // If the pool is empty and this service has no coupon, the service is added at
                    // gross and the loop stops. Later services are not visited.
                    if (validationDiscountAddServices <= 0 && !foundTransaction) {
                        ret += service.getGrossAmount(carData);
                        break;
                    } //NIE MA JUZ DO ROZDYSPONOWANIA KWOTY I NIE ZNALEZIONO PAYMENTU > ZAKONCZYC

                    // When the pool covers the whole net amount, no tax is added for this service.
                    if (validationDiscountAddServices >= curr) {
                        ret += (curr);
                        validationDiscountAddServices -= curr;
                    } else {
                        // Tax falls only on the uncovered part. A net amount of 1000 with a pool
                        // of 400 at rate 0.23 gives left 600 and tax 138, so 1138 is added.
                        int left = curr - validationDiscountAddServices;
                        validationDiscountAddServices = 0;

                        int half = 0;
                        for (Long tax : service.getTaxIds()) {
                            if (tax == null)
                                continue;
                            ModelTax t = CompanyData.getTaxById(tax);
                            if (t == null)
                                continue;
                            half += (int) Math.round((left) * t.getTaxValue());
                        }

                        ret += (curr + half);
                    }

                    if (foundTransactionWDiscountPerAddService) {
                        // The coupon value is taken back so it does not carry over to the next
                        // service. It is clamped at zero because the pool may already have dropped
                        // below it.
                        validationDiscountAddServices -= temp;
                        if (validationDiscountAddServices < 0)
                            validationDiscountAddServices = 0;
                    }

                }

                // The excess charge follows the service rule: no tax where the pool covers it, and
                // tax only on the rest.
                if (CompanyData.isExcessiveLimitEnabled() && carData.getWcbExceedCountAll() > 0) {
                    if (validationDiscountAddServices <= 0) {
                        ret += getExcessiveWCBGrossAmount(carData, price);
                    } else {
                        int toCalculateEx = getExcessiveWCBNetAmount(carData, price);

                        if (validationDiscountAddServices < toCalculateEx) {
                            int left = toCalculateEx - validationDiscountAddServices;
                            validationDiscountAddServices = 0;
                            for (Long tax : price.getTaxIds()) {
                                if (tax == null)
                                    continue;
                                ModelTax t = CompanyData.getTaxById(tax);
                                if (t == null)
                                    continue;
                                ret += (int) Math.round(left * t.getTaxValue());
                            }

                            ret += toCalculateEx;
                        } else {
                            validationDiscountAddServices -= toCalculateEx;
                            ret += toCalculateEx;
                        }
                    }
                }
            }

            // If the leftover pool covers the whole untaxed parking amount, parking is added
            // without tax.
            if (validationDiscountAddServices > 0 && (gross - validationDiscountAddServices) <= 0) {
                ret += gross;
            } else {
                // The flag is reused here to mean that parking is fully paid. Transactions already
                // in paymentsAll are skipped so none is counted twice.
                isFullPaymentParking = false;
                for (ModelPaymentTransaction t : paymentsNonCash) {

                    if (paymentsAll.contains(t))
                        continue;

                    if ((t.getPaymentDefinition().getPaidInFull() == 1 && (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ALL || (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && t.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL))) || (t.getPaymentDefinition().getPaidInFull() == 1 && (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_PARKING || (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && t.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING)))) {
                        isFullPaymentParking = true;
                    }

                    ModelCoupon coupon = t.getCoupon();
                    if (coupon != null) {
                        if ((coupon.isPaidInFull() == 1 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) || (coupon.isPaidInFull() == 1 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING)) {
                            isFullPaymentParking = true;
                            continue;
                        } else if (coupon.isPaidInFull() == 0 && coupon.getAddServiceId() == 0 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING) {
                            // Partial parking-only coupons that are not tied to a service add
                            // their value to the pool.
                            validationDiscountAddServices += coupon.getDiscountValue();
                        }
                    }
                }

                if (isFullPaymentParking)
                {
                    ret += gross;
                } else if (validationDiscountAddServices > 0 && (gross - validationDiscountAddServices) <= 0) {
                    ret += gross;
                } else {
                    // Tax falls only on the unpaid part of parking. Gross 1000 with a pool of 300
                    // at rate 0.23 adds 161 + 1000 = 1161.
                    toCalculate = (gross - validationDiscountAddServices);
                    for (Long tax : price.getTaxIds()) {
                        if (tax == null)
                            continue;
                        ModelTax t = CompanyData.getTaxById(tax);
                        if (t == null)
                            continue;
                        ret += (int) Math.round((toCalculate) * t.getTaxValue());
                    }

                    ret += gross;
                }
            }

        }

        return ret;
    }

    /**
     * Zwraca kwote za pozostaly czas do zaplaty bez taxow
     */
    public static int getLeftParkingWOTaxes(CarData carData) {
        // The result is the parking amount still unpaid, before taxes.
        boolean isFullPaymentServices = false;
        // A transaction without a payment definition ends the scan with 0, even after earlier
        // transactions were checked. A full payment of ALL or ONLY_PARKING, by definition or by
        // coupon, also returns 0 at once.
        for (ModelPaymentTransaction t : carData.getPaymentList()) {
            if (t.getPaymentDefinition() == null)
                return 0;

            if (t.getPaymentDefinition().getPaidInFull() == 1 && (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ALL || (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && t.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL))) {
                return 0;
            } else if (t.getPaymentDefinition().getPaidInFull() == 1 && (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_PARKING || (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && t.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING))) {
                return 0;
            } else if (t.getPaymentDefinition().getPaidInFull() == 1 && (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES || (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && t.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES))) {
                isFullPaymentServices = true;
            }

            ModelCoupon coupon = t.getCoupon();
            if (coupon != null) {
                if (coupon.isPaidInFull() == 1 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) {
                    return 0;
                } else if (coupon.isPaidInFull() == 1 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING) {
                    return 0;
                } else if (coupon.isPaidInFull() == 1 && coupon.getAddServiceId() == 0 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) {
                    isFullPaymentServices = true;
                }
            }
        }

        int toCalculate;

        if (isFullPaymentServices) {
            // A parkingTotal below zero counts as unset, so the amount is taken from
            // getAllAmountParkingForPayments.
            toCalculate = !(carData.parkingTotal < 0) ? carData.parkingTotal : carData.getAllAmountParkingForPayments();

            toCalculate -= carData.getAllAmountTransactionNotFullPayment(true);

        } else {
            // Payments beyond the services' gross amount spill over to parking. With services at
            // 500, payments of 800 and no service discount, diff is -300, so parking at 2000 drops
            // to 1700.
            int diff = (getGrossAdditionalServicesAmount(carData) - carData.getAllAmountTransactionNotFullPayment(true) - carData.getAllAmountOfValidationDiscount(ModelPayment.FullPaymentType.ONLY_ADD_SERVICES));

            if (diff < 0) {
                toCalculate = !(carData.parkingTotal < 0) ? carData.parkingTotal : carData.getAllAmountParkingForPayments();
                toCalculate -= Math.abs(diff);
            } else
                toCalculate = !(carData.parkingTotal < 0) ? carData.parkingTotal : carData.getAllAmountParkingForPayments();
        }

        // No clamping is done here, so the result may be negative.
        toCalculate -= carData.getAllAmountOfValidationDiscount(ModelPayment.FullPaymentType.ONLY_PARKING);
        return toCalculate;
    }

    /**
     * Zwraca taxy za zaplate parkingu
     * Liczone zgodnie z zapłatami
     */
    public static int getParkingTaxLeftValue(CarData carData, ModelPrice price) {
        // The result is 0 unless the price exists and has tax ids.
        int ret = 0;

        if (price != null && price.getTaxIds() != null && price.getTaxIds().size() != 0) {
            boolean calculateTaxes = true;

            if (price.getTaxIds() == null || price.getTaxIds().size() == 0) {
                calculateTaxes = false;
            }

            if (!calculateTaxes) {
                for (ModelAdditionalService service : carData.getAdditionalServices()) {
                    if (service.getStatus() == 0)
                        continue;
                    if (service.getTaxIds() != null && service.getTaxIds().size() > 0) {
                        calculateTaxes = true;
                        break;
                    }
                }
            }

            if (!calculateTaxes)
                return 0;

            if (price != null) {
                double taxValueAll = 0.0;

                for (Long tax : price.getTaxIds()) {
                    if (tax == null)
                        continue;
                    ModelTax t = CompanyData.getTaxById(tax);
                    if (t == null)
                        continue;
                    taxValueAll += t.getTaxValue();
                }

                taxValueAll += 1.0;


                // Both branches take the tax share out of a tax-inclusive balance, one portion per
                // tax. A balance of 1230 at a single rate of 0.23 gives 1230 / 1.23 * 0.23 = 230.
                if (price.getTaxType() == 0) {
                    //NETTO
                    //WYCIAGNAC OD TOTALA SKLADOWKE VAT, by przeliczyc kwote bez vat-a
                    //wziac to co zostalo juz do zaplaty minus taxy ale 'podbitego' do kwoty netto

                    int toCalculate = getLeftParkingWOTaxes(carData);
                    toCalculate += (getParkingTaxValue(carData, price));
                    // The clamp makes a parking balance that went below zero produce no tax.
                    if (toCalculate < 0)
                        toCalculate = 0;

                    for (Long tax : price.getTaxIds()) {
                        if (tax == null)
                            continue;
                        ModelTax t = CompanyData.getTaxById(tax);
                        if (t == null)
                            continue;
                        ret += (int) Math.round(toCalculate / taxValueAll * t.getTaxValue());

                    }

                } else {
                    //BRUTTO
                    //to co zostalo
                    int toCalculate = carData.getAmountLeftParking();
                    // The remaining parking amount is clamped the same way before its tax share is
                    // taken.
                    if (toCalculate < 0)
                        toCalculate = 0;
                    for (Long tax : price.getTaxIds()) {
                        if (tax == null)
                            continue;
                        ModelTax t = CompanyData.getTaxById(tax);
                        if (t == null)
                            continue;
                        ret += (int) Math.round(toCalculate / taxValueAll * t.getTaxValue());
                    }
                }

                return ret;

            } else {
                List<ModelPaymentTransaction> paymentsAll = new ArrayList<ModelPaymentTransaction>();
                List<ModelPaymentTransaction> paymentsNonCash = new ArrayList<ModelPaymentTransaction>();

                boolean isFullPaymentTIFull = false;

                boolean isFullPaymentParking = false;

                int validationDiscountTIFull = 0;

                for (ModelPaymentTransaction t : carData.getPaymentList()) {
                    if (t.getPaymentDefinition() == null || t.getPaymentDefinition().isMoneyPayment())
                        continue;
                    paymentsNonCash.add(t);

                    if (t.getPaymentDefinition().getPaidInFull() == 1 && (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES || t.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)) {
                        paymentsAll.add(t);
                        isFullPaymentTIFull = true;
                        continue;
                    } else if (t.getCoupon() != null && t.getCoupon().isPaidInFull() == 1 && t.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) {
                        paymentsAll.add(t);
                        isFullPaymentTIFull = true;
                        continue;
                    } else if (t.getPaymentDefinition().getCashEnabled() == 1) {
                        paymentsAll.add(t);
                        validationDiscountTIFull += t.getAmount();
                        continue;
                    } else if (t.getCoupon() != null && t.getCoupon().isPaidInFull() == 0 && t.getCoupon().getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) {
                        paymentsAll.add(t);
                        validationDiscountTIFull += t.getCoupon().getDiscountValue();
                        continue;
                    } else if (t.getCoupon() == null && t.getPaymentDefinition().getCashEnabled() == 0 && t.getAmount() > 0) {
                        paymentsAll.add(t);
                        validationDiscountTIFull += t.getAmount();
                        continue;
                    }
                }

                if (paymentsNonCash.size() == 0) { //NIE MA NIC POZA GOTOWKA
                    return 0;
                }

                int toCalculateServices = 0;
                if (isFullPaymentTIFull)
                    for (ModelAdditionalService service : carData.getAdditionalServices()) {
                        if (service.getStatus() == 0)
                            continue;
                        toCalculateServices += service.getNetAmount(carData);
                    }

                if (toCalculateServices == 0) {

                    for (ModelAdditionalService service : carData.getAdditionalServices()) {
                        if (service.getStatus() == 0)
                            continue;
                        if (validationDiscountTIFull <= 0)
                            break;

                        int curr = service.getNetAmount(carData);
                        if (validationDiscountTIFull >= curr) {
                            validationDiscountTIFull -= curr;
                        } else {
                            validationDiscountTIFull = 0;
                            break;

                        }
                    }
                }

                if (validationDiscountTIFull > 0 && (0 - validationDiscountTIFull) <= 0) {
                    return 0;
                } else {
                    for (ModelPaymentTransaction t : paymentsNonCash) {
                        if (paymentsAll.contains(t))
                            continue;

                        if ((t.getPaymentDefinition().getPaidInFull() == 1 && (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ALL || (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && t.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL))) || (t.getPaymentDefinition().getPaidInFull() == 1 && (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_PARKING || (t.getPaymentDefinition().getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && t.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING)))) {
                            isFullPaymentParking = true;
                        }

                        ModelCoupon coupon = t.getCoupon();
                        if (coupon != null) {
                            if ((coupon.isPaidInFull() == 1 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) || (coupon.isPaidInFull() == 1 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING)) {
                                isFullPaymentParking = true;
                                continue;
                            } else if (coupon.isPaidInFull() == 0 && coupon.getAddServiceId() == 0 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING) {
                                validationDiscountTIFull += coupon.getDiscountValue();
                            }
                        }
                    }

                    if (isFullPaymentParking)
                    {
                        return 0;
                    } else if (validationDiscountTIFull > 0 && (0 - validationDiscountTIFull) <= 0) {
                        return 0;
                    } else {
                        ret = 0;

                        int toCalculate = (0 - validationDiscountTIFull);
                        for (Long tax : price.getTaxIds()) {
                            if (tax == null)
                                continue;
                            ModelTax t = CompanyData.getTaxById(tax);
                            if (t == null)
                                continue;
                            ret += (int) Math.round((toCalculate) * t.getTaxValue());
                        }
                    }
                }
            }
        }

        return ret;
    }

}

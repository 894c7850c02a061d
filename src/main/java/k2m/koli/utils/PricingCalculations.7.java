package k2m.koli.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import k2m.koli.CarData;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelCoupon;
import k2m.koli.model.ModelPayment.FullPaymentType;
import k2m.koli.model.ModelPaymentTransaction;

public class PricingCalculations {

    public static void calculateValidationsWithNewTaxes(CarData carData) {
        List<ModelPaymentTransaction> paymentList = carData.getPaymentList();
        // The parking and service pools are drawn down by each step in turn: service coupons, time
        // coupons, partial coupons, tariff coupons, other validations, then the even split. Moving
        // a step changes what the later steps can take.
        int amountParkingWithVat = carData.getAllAmountParking();
        int amountAddServicesWithVat = carData.getAllAmountServices();
        List<ModelPaymentTransaction> allValidtions = new ArrayList();
        List<ModelPaymentTransaction> validationsWithWorkingTimeCoupons = new ArrayList();
        List<ModelPaymentTransaction> validationsWithChangeTariffCoupons = new ArrayList();
        List<ModelPaymentTransaction> validationsKindOfCoupons = new ArrayList();
        List<ModelPaymentTransaction> validationsMoney = new ArrayList();
        List<ModelPaymentTransaction> otherValidations = new ArrayList();
        int allValidationsCount = 0;
        int addServicesForAllCount = 0;
        int addServicesForParkingCount = 0;
        int validationMoneyAmount = 0;
        // Buckets are checked in this order: a coupon with discount time wins over one with a
        // pricing id, and both win over the partial and paid-in-full checks. A coupon whose
        // isPaidInFull is neither 0 nor 1 falls through to the money or other lists. So does a
        // CHANGE_PRICE_LIST coupon with isPaidInFull 0.
        for (ModelPaymentTransaction validation : paymentList) {
            //если это купоны на время работы
            if (validation.getCoupon() != null && validation.getCoupon().getDiscountTime() > 0){
                validationsWithWorkingTimeCoupons.add(validation);
            }
            // если это купоны на смену тарифного плана
            else
            if (validation.getCoupon() != null && validation.getCoupon().getPricingId() > 0){
                validationsWithChangeTariffCoupons.add(validation);
            }
            // купоны с частичным списанием
            else if (validation.getCoupon() != null && validation.getCoupon().isPaidInFull() == 0 && validation.getCoupon().getDiscountTime() <= 0 && validation.getCoupon().getType() != ModelCoupon.COUPON_TYPE.CHANGE_PRICE_LIST) {
                validationsKindOfCoupons.add(validation);
            } else {
                // валидации, где указана процедура списания для всех типов платежей
                if (validation.getCoupon() != null && validation.getCoupon().isPaidInFull() == 1) {
                    allValidtions.add(validation);
                    if (validation.getCoupon().getDictPaymentAmountDiff() != null) {
                        // addServicesForParkingCount counts ONLY_PARKING and
                        // addServicesForAllCount counts ONLY_ADD_SERVICES. Step 8 divides the
                        // pools by these counts.
                        switch (validation.getCoupon().getDictPaymentAmountDiff()) {
                            case ALL:
                                allValidationsCount++;
                                break;
                            case ONLY_PARKING:
                                addServicesForParkingCount++;
                                break;
                            case ONLY_ADD_SERVICES:
                                addServicesForAllCount++;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // валидации, где все списывается полностью
                else
                if (validation.getCoupon() == null && validation.getPaymentDefinition() != null && validation.getPaymentDefinition().getPaidInFull() == 1) {
                    allValidtions.add(validation);
                    if (validation.getPaymentDefinition().getFullPaymentType() != null) {
                        switch (validation.getPaymentDefinition().getFullPaymentType()) {
                            case ALL:
                                allValidationsCount++;
                                break;
                            case ONLY_PARKING:
                                addServicesForParkingCount++;
                                break;
                            case ONLY_ADD_SERVICES:
                                addServicesForAllCount++;
                                break;
                            case PROMPT:
                                // For PROMPT the split comes from the transaction's own
                                // paymentAmountDiff. If that is null, the transaction stays in
                                // allValidtions without being counted.
                                if (validation.getPaymentAmountDiff() != null) {
                                    switch (validation.getPaymentAmountDiff()) {
                                        case ALL:
                                            allValidationsCount++;
                                            break;
                                        case ONLY_PARKING:
                                            addServicesForParkingCount++;
                                            break;
                                        case ONLY_ADD_SERVICES:
                                            addServicesForAllCount++;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // остальные валидации
                else {
                    // валидации с автоматическим списанием суммы денег
                    if (validation.getPaymentDefinition() != null && validation.getPaymentDefinition().isMoneyPayment()) {
                        // Money amounts are only summed here; these transactions are handled after
                        // the charge table is built.
                        validationMoneyAmount += validation.getAmount();
                        validationsMoney.add(validation);
                    } else {
                        otherValidations.add(validation);
                    }
                }
            }
        }
        List<ModelPaymentTransaction> addServicesWebList = new ArrayList();
        // Each ONLY_ADD_SERVICES coupon naming a service id is priced at the first service with
        // that id. A service with status 0 gives 0. So does an id already used by an earlier
        // coupon, so one service is never covered twice.
        if (addServicesForAllCount > 0) {
            List<Long> addServicesProcessed = new ArrayList();
            for (ModelPaymentTransaction allValidation : allValidtions) {
                if (allValidation.getCoupon() != null
                        && allValidation.getCoupon().getDictPaymentAmountDiff() != null
                        && allValidation.getCoupon().getDictPaymentAmountDiff() == FullPaymentType.ONLY_ADD_SERVICES
                        && allValidation.getCoupon().getAddServiceId() > 0) {
                    // берем первую услугу с указанным в купоне идентификатором
                    for (ModelAdditionalService addService : carData.getAdditionalServices()) {
                        if (addService.getServiceId() == allValidation.getCoupon().getAddServiceId()) {
                            if (addService.getStatus() == 0 || addServicesProcessed.contains(Long.valueOf(allValidation.getCoupon().getAddServiceId()))) {
                                allValidation.setAmount(0);
                            } else {
                                addServicesProcessed.add(Long.valueOf(allValidation.getCoupon().getAddServiceId()));
                                allValidation.setAmount(addService.getPrice());
                            }
                            // The counter drops for every matched coupon. From here on it counts
                            // only the ONLY_ADD_SERVICES validations that still share the service
                            // pool in step 8.
                            addServicesForAllCount--;
                            addServicesWebList.add(allValidation);
                            break;
                        }
                    }
                }
                if (addServicesForAllCount <= 0) {
                    break;
                }
            }
            if(addServicesWebList.isEmpty() == false) {
                // Matched coupons are taken out so that step 8 does not price them again.
                allValidtions.removeAll(addServicesWebList);
            }
        }

        // Service coupons take from the service pool in list order and are capped at what is left.
        // Example: a pool of 300 and two coupons of 200 give 200 and 100, leaving the pool at 0.
        for (ModelPaymentTransaction addServicesWebTransaction : addServicesWebList) {
            if(amountAddServicesWithVat < addServicesWebTransaction.amount) {
                addServicesWebTransaction.amount = amountAddServicesWithVat;
            }
            amountAddServicesWithVat -= addServicesWebTransaction.amount;
        }

        // 4. Корректировка для таймкупонов
        if (!validationsWithWorkingTimeCoupons.isEmpty()) {
            // Time coupons are calculated on carDataTmp with discount time 0, and the same
            // instance is used for all of them. Each result is capped at the parking pool.
            final CarData carDataTmp = carData.copy();
            carDataTmp.setDiscountTime(0);
            for (ModelPaymentTransaction couponWithRule2 : validationsWithWorkingTimeCoupons) {
                calculateTimeCoupon(carDataTmp, couponWithRule2);
                if(amountParkingWithVat < couponWithRule2.amount) {
                    couponWithRule2.amount = amountParkingWithVat;
                }
                amountParkingWithVat -= couponWithRule2.amount;

            }
        }
        // paidParking is false only when ONLY_ADD_SERVICES validations still wait for the service
        // pool and there are no ONLY_PARKING ones. Steps 5 and 7 read it.
        boolean paidParking;
        if (addServicesForAllCount > 0 && addServicesForParkingCount == 0) {
            paidParking = false;
        } else {
            paidParking = true;
        }

        // 5. Корректировка в зависимости от типа частичного списания
        if (!validationsKindOfCoupons.isEmpty()){
            // The sort order decides which partial coupon draws from the pools first.
            Collections.sort(validationsKindOfCoupons,PARTIAL_COUPON_PAYMENT_COMPARATOR);
            Map<Long, Integer> servicePricesAll = new HashMap();
            for (ModelAdditionalService aService : carData.getAdditionalServices()) {
                // Only services with a status other than 0 are priced. A repeated service id keeps
                // the last price.
                if (aService.getStatus() != 0){
                    servicePricesAll.put( aService.getServiceId(), aService.getPrice());
                }
            }

            for (final ModelPaymentTransaction coupon: validationsKindOfCoupons) {
                // для доп. услуг сверяется только первая валидация из списка доп. услуг
                if(coupon.getCoupon().getDictPaymentAmountDiff() == FullPaymentType.ONLY_ADD_SERVICES && !addServicesWebList.isEmpty()) {
                    // Only the first entry of addServicesWebList is compared. A matching service
                    // id gives 0 because that service is already covered; otherwise the amount and
                    // pools stay as they are.
                    final ModelPaymentTransaction transaction = addServicesWebList.get(0);
                    if(coupon.getCoupon().getAddServiceId() == transaction.getCoupon().getAddServiceId()) {
                        coupon.setAmount(0);
                    }
                } else {
                    int res[] = calculatePartialDiscount(servicePricesAll, coupon, amountParkingWithVat, amountAddServicesWithVat, paidParking);
                    // res[0] and res[1] are the parking and service pools left after this coupon.
                    amountParkingWithVat = res[0];
                    amountAddServicesWithVat = res[1];
                }
            }
        }

        // 6. Корректировка суммы для смены тарифа
        for (ModelPaymentTransaction couponWithRule2 : validationsWithChangeTariffCoupons) {
            calculateChangePriceCoupon(carData, couponWithRule2);
            if(amountParkingWithVat < couponWithRule2.amount) {
                couponWithRule2.amount = amountParkingWithVat;
            }
            amountParkingWithVat -= couponWithRule2.amount;
        }

        //7. Остальные валидации списываем из оставшихся сумм услуг и парковки
        for (final ModelPaymentTransaction validationCard : otherValidations) {
            // With paidParking the service pool is used first and the parking pool covers the
            // rest; otherwise it is the other way round. Example: services 100, parking 500 and
            // amount 300 leave services 0 and parking 300. An amount of 700 is cut to 600 and both
            // pools drop to 0.
            if(paidParking){
                if(amountAddServicesWithVat >= validationCard.amount) {
                    amountAddServicesWithVat -= validationCard.amount;
                } else {
                    if(amountParkingWithVat >= (validationCard.amount - amountAddServicesWithVat)){
                        amountParkingWithVat -= (validationCard.amount - amountAddServicesWithVat);
                    } else {
                        validationCard.amount = amountParkingWithVat + amountAddServicesWithVat;
                        amountParkingWithVat = 0;
                    }
                    amountAddServicesWithVat = 0;
                }
            } else {
                if(amountParkingWithVat >= validationCard.amount) {
                    amountParkingWithVat -= validationCard.amount;
                } else {
                    if(amountAddServicesWithVat >= (validationCard.amount - amountParkingWithVat)){
                        amountAddServicesWithVat -= (validationCard.amount - amountParkingWithVat);
                    } else {
                        validationCard.amount = amountParkingWithVat + amountAddServicesWithVat;
                        amountAddServicesWithVat = 0;
                    }
                    amountParkingWithVat = 0;
                }
            }
        }

        //8. Общий пул для всех типов платежей распределим по найденным с вариантом "По списанию всех платежей"
        if (allValidationsCount > 0 || addServicesForParkingCount > 0 || addServicesForAllCount > 0) {
            int addServicesForOtherPayments;
            int amountForAllValidations;
            // If any ONLY_PARKING validation exists, the parking pool goes only to those. If
            // ONLY_ADD_SERVICES ones remain, the service pool goes only to them. ALL validations
            // share what is not reserved.
            if (addServicesForParkingCount > 0){
                addServicesForOtherPayments = 0;
            } else {
                addServicesForOtherPayments = 0 + amountParkingWithVat;
            }
            if (addServicesForAllCount > 0){
                amountForAllValidations = addServicesForOtherPayments;
            } else {
                amountForAllValidations = addServicesForOtherPayments + amountAddServicesWithVat;
            }
            for (final ModelPaymentTransaction allValidation : allValidtions) {
                if (allValidation.getCoupon() != null) {
                    if (allValidation.getCoupon().getDictPaymentAmountDiff() != null) {
                        switch (allValidation.getCoupon().getDictPaymentAmountDiff()) {
                            case ALL:
                                // Each share is rounded on its own, so the sum can differ from the
                                // pool: 1000 over 3 gives 333 each, 999 in total.
                                allValidation.setAmount(Math.round((float) amountForAllValidations / (float) allValidationsCount));
                                break;
                            case ONLY_PARKING:
                                allValidation.setAmount(Math.round((float) amountParkingWithVat / (float) addServicesForParkingCount));
                                break;
                            case ONLY_ADD_SERVICES:
                                // Service-bound coupons still here found no matching service
                                // above, so they get 0.
                                if (allValidation.getCoupon().getAddServiceId() > 0){
                                    allValidation.setAmount(0);
                                } else {
                                    allValidation.setAmount(Math.round((float) amountAddServicesWithVat / (float) addServicesForAllCount));
                                }
                                break;
                            default:
                                allValidation.setAmount(0);
                                break;
                        }
                    } else {
                        allValidation.setAmount(0);
                    }
                } else if (allValidation.getPaymentDefinition().getFullPaymentType() != null) {
                    switch (allValidation.getPaymentDefinition().getFullPaymentType()) {
                        case ALL:
                            allValidation.setAmount(Math.round((float) amountForAllValidations / (float) allValidationsCount));
                            break;
                        case ONLY_PARKING:
                            allValidation.setAmount(Math.round((float) amountParkingWithVat / (float) addServicesForParkingCount));
                            break;
                        case ONLY_ADD_SERVICES:
                            allValidation.setAmount(Math.round((float) amountAddServicesWithVat / (float) addServicesForAllCount));
                            break;
                        case PROMPT:
                            switch (allValidation.getPaymentAmountDiff()) {
                                case ALL:
                                    allValidation.setAmount(Math.round((float) amountForAllValidations / (float) allValidationsCount));
                                    break;
                                case ONLY_PARKING:
                                    allValidation.setAmount(Math.round((float) amountParkingWithVat / (float) addServicesForParkingCount));
                                    break;
                                case ONLY_ADD_SERVICES:
                                    allValidation.setAmount(Math.round((float) amountAddServicesWithVat / (float) addServicesForAllCount));
                                    break;
                                default:
                                    allValidation.setAmount(0);
                                    break;
                            }
                            break;
                        default:
                            allValidation.setAmount(0);
                            break;
                    }
                } else {
                    allValidation.setAmount(0);
                }
            }
        }

        // The charge table is built from the amounts set above, so this call must follow all the
        // earlier steps.
        carData.calculateChargeTable();

            if (validationMoneyAmount > 0) {
                // The trial runs on separate arrays, with 5 columns for charges and 4 for taxes.
                // They are refilled from carData before each replay.
                long[][] chargeForTaxCalcs = new long[carData.getChargeCalculations().length][5];
                long[][] taxCalcs = new long[carData.getTaxesCalculations().length][4];
                Utils.copyArray(carData.getChargeCalculations(), chargeForTaxCalcs);
                Utils.copyArray(carData.getTaxesCalculations(), taxCalcs);

                // All lists except validationsMoney are gathered here. addServicesWebList is added
                // back because it was removed from allValidtions above.
                List<ModelPaymentTransaction> validationsClone1 = new ArrayList();
                validationsClone1.addAll(allValidtions);
                validationsClone1.addAll(addServicesWebList);
                validationsClone1.addAll(validationsKindOfCoupons);
                validationsClone1.addAll(validationsWithWorkingTimeCoupons);
                validationsClone1.addAll(validationsWithChangeTariffCoupons);
                validationsClone1.addAll(otherValidations);

                List<ModelPaymentTransaction> validationsClone1Calculate = new ArrayList();
                List<ModelPaymentTransaction> validationsClone1NoCalculate = new ArrayList();
                for (ModelPaymentTransaction validationClone : validationsClone1) {
                    // Transactions with these payment types go in a separate list. In the replay
                    // below they are applied after all the others.
                    if (validationClone.getPaymentDefinition() != null && (validationClone.getPaymentDefinition().getPaymentType() == 12 || validationClone.getPaymentDefinition().getPaymentType() == 13 || validationClone.getPaymentDefinition().getPaymentType() == 14 || validationClone.getPaymentDefinition().getPaymentType() == 16)) {
                        validationsClone1NoCalculate.add(validationClone);
                    } else {
                        // This changes the coupon object itself, so CHANGE_PRICE_LIST coupons stay
                        // marked ONLY_PARKING after this method returns.
                        if (validationClone.getCoupon() != null && validationClone.getCoupon().getType() == ModelCoupon.COUPON_TYPE.CHANGE_PRICE_LIST) {
                            validationClone.getCoupon().setDictPaymentAmountDiff(FullPaymentType.ONLY_PARKING);
                        }
                        validationsClone1Calculate.add(validationClone);
                    }
                }

                carData.recalculateNotMoneyPaymentsForTable(chargeForTaxCalcs, taxCalcs, validationsClone1Calculate, validationsClone1NoCalculate);

                //если денежных валидаций больше, чем остается после остальных валидаций, урезаем валидацию, на которой остаток стал меньше суммы денежных
                if (validationMoneyAmount > getAmountLeftGross(chargeForTaxCalcs)) {
                    Utils.copyArray(carData.getChargeCalculations(), chargeForTaxCalcs);
                    Utils.copyArray(carData.getTaxesCalculations(), taxCalcs);
                    int totalAmount = getAmountLeftGross(chargeForTaxCalcs);
                    ModelPaymentTransaction transaction3 = null;
                    // The calculate list is sorted in place, so the order also holds for any later
                    // use of the list.
                    Collections.sort(validationsClone1Calculate, ModelPaymentTransaction.VALIDATION_COMPARATOR);
                    final List<ModelPaymentTransaction> validations2 = new ArrayList();
                    validations2.addAll(validationsClone1Calculate);
                    validations2.addAll(validationsClone1NoCalculate);
                    // The check runs before each step, so transaction3 is the last transaction
                    // applied while the gross left was still at least the money amount. If the
                    // untouched table already holds less than the money amount, nothing is applied
                    // and transaction3 stays null.
                    for (final ModelPaymentTransaction transaction4 : validations2) {
                        if(validationMoneyAmount > totalAmount){
                            break;
                        }
                        recalculateChargesAfterTransaction(transaction4, chargeForTaxCalcs, taxCalcs);
                        totalAmount = getAmountLeftGross(chargeForTaxCalcs);
                        transaction3 = transaction4;
                    }
                    if(transaction3 == null){
                        // No validation fits ahead of the money validations, so every replayed
                        // validation gets amount 0.
                        for (final ModelPaymentTransaction transaction4 : validations2) {
                            transaction4.setAmount(0);
                        }
                    } else {
                        int resndex = validations2.indexOf(transaction3);
                        //следующие валидации пометим нулями
                        if (resndex != -1) {
                            int secondRNameindex = resndex + 1;
                            if (secondRNameindex < validations2.size()) {
                                for (int index = secondRNameindex; index < validations2.size(); index++) {
                                    ModelPaymentTransaction validation = (ModelPaymentTransaction) validations2.get(index);
                                    validation.setAmount(0);
                                }
                            }
                            //далее убираем ту карту, которая не все суммы перекрыла
                            validations2.remove(resndex);
                        }
                        // The tables are refilled and the remaining validations are replayed
                        // without transaction3. The money is then applied on top of them, and what
                        // is left afterwards becomes transaction3's amount.
                        Utils.copyArray(carData.getChargeCalculations(), chargeForTaxCalcs);
                        Utils.copyArray(carData.getTaxesCalculations(), taxCalcs);
                        //пересчитаем все прошлые валидации
                        for (final ModelPaymentTransaction transaction4 : validations2) {
                            recalculateChargesAfterTransaction(transaction4, chargeForTaxCalcs, taxCalcs);
                        }

                        // A coupon tied to one service takes the money from other services' rows
                        // first, where column 4 differs from its service id. Only then does it
                        // take from one row of its own service, so the coupon keeps as much of its
                        // service as possible.
                        if (transaction3.getCoupon() != null && transaction3.getCoupon().getDictPaymentAmountDiff() == FullPaymentType.ONLY_ADD_SERVICES && transaction3.getCoupon().getAddServiceId() > 0) {
                            long couponAddServiceId = transaction3.getCoupon().getAddServiceId();
                            for (int index = 0; index < chargeForTaxCalcs.length; index++) {
                                if (validationMoneyAmount <= 0) {
                                    break;
                                }
                                if (chargeForTaxCalcs[index][4] != couponAddServiceId && chargeForTaxCalcs[index][3] > 0) {
                                    if (((long) validationMoneyAmount) >= chargeForTaxCalcs[index][3]) {
                                        // The cast back to int cannot overflow. Here the money
                                        // amount is at least the row value, so the result lies
                                        // between 0 and the old money amount.
                                        validationMoneyAmount = (int) (((long) validationMoneyAmount) - chargeForTaxCalcs[index][3]);
                                        chargeForTaxCalcs[index][3] = 0;
                                        if (chargeForTaxCalcs[index][0] == 0) {
                                            CarData.recalculateTaxesForTable(index, chargeForTaxCalcs, taxCalcs, false);
                                        }
                                    } else {
                                        if (chargeForTaxCalcs[index][0] == 0) {
                                            List<Double> coefs = new ArrayList();
                                            double amountDiv = 1;
                                            long taxesTotal = 0;
                                            for (int taxI = 0; taxI < taxCalcs.length; taxI++) {
                                                if (taxCalcs[taxI][0] == index) {
                                                    // Column 2 of a tax row is divided by 100000, so
                                                    // 20000 becomes 0.2. amountDiv starts at 1, so it
                                                    // ends as 1 plus the sum of the row's rates.
                                                    double taxRate = ((double) taxCalcs[taxI][2]) / 100000;
                                                    coefs.add(Double.valueOf(taxRate));
                                                    amountDiv += taxRate;
                                                    taxesTotal += taxCalcs[taxI][3];
                                                }
                                            }
                                            double sumInTax = 0;
                                            for (Double coef: coefs) {
                                                sumInTax += Math.round(((double) validationMoneyAmount) * coef / amountDiv);
                                            }
                                            // This splits the leftover money by the row's rates.
                                            // Example: money 120 and one rate of 0.2 give
                                            // amountDiv 1.2 and sumInTax round(120*0.2/1.2) = 20.
                                            // So 100 comes off column 3, then taxesTotal is also
                                            // subtracted before the taxes are recalculated.
                                            chargeForTaxCalcs[index][3] = (chargeForTaxCalcs[index][3] - (((long) ((double) validationMoneyAmount)) - ((long) sumInTax))) - taxesTotal;
                                            CarData.recalculateTaxesForTable(index, chargeForTaxCalcs, taxCalcs, false);
                                        } else {
                                            chargeForTaxCalcs[index][3] = chargeForTaxCalcs[index][3] - ((long) validationMoneyAmount);
                                        }
                                        validationMoneyAmount = 0;
                                    }
                                }
                            }
                            if (validationMoneyAmount > 0){
                                for (int index = 0; index < chargeForTaxCalcs.length; index++) {
                                    if (validationMoneyAmount <= 0) {
                                        break;
                                    }
                                    if (chargeForTaxCalcs[index][4] == couponAddServiceId && chargeForTaxCalcs[index][3] > 0) {
                                        if (((long) validationMoneyAmount) >= chargeForTaxCalcs[index][3]) {
                                            validationMoneyAmount = (int) (((long) validationMoneyAmount) - chargeForTaxCalcs[index][3]);
                                            chargeForTaxCalcs[index][3] = 0;
                                            if (chargeForTaxCalcs[index][0] == 0) {
                                                CarData.recalculateTaxesForTable(index, chargeForTaxCalcs, taxCalcs, false);
                                            }
                                        } else {
                                            if (chargeForTaxCalcs[index][0] == 0) {
                                                List<Double> coefs = new ArrayList();
                                                double amountDiv = 1;
                                                long taxesTotal = 0;
                                                for (int taxI = 0; taxI < taxCalcs.length; taxI++) {
                                                    if (taxCalcs[taxI][0] == index) {
                                                        double taxRate = ((double) taxCalcs[taxI][2]) / 100000;
                                                        coefs.add(Double.valueOf(taxRate));
                                                        amountDiv += taxRate;
                                                        taxesTotal += taxCalcs[taxI][3];
                                                    }
                                                }
                                                double sumInTax = 0;
                                                for (Double coef: coefs) {
                                                    sumInTax += Math.round(((double) validationMoneyAmount) * coef / amountDiv);
                                                }
                                                chargeForTaxCalcs[index][3] = (chargeForTaxCalcs[index][3] - (((long) ((double) validationMoneyAmount)) - ((long) sumInTax))) - taxesTotal;
                                                CarData.recalculateTaxesForTable(index, chargeForTaxCalcs, taxCalcs, false);
                                            } else {
                                                chargeForTaxCalcs[index][3] = chargeForTaxCalcs[index][3] - ((long) validationMoneyAmount);
                                            }
                                            validationMoneyAmount = 0;
                                        }
                                        // Only the first row of the coupon's own service that
                                        // still has an amount is touched. Money left after it is
                                        // not applied anywhere.
                                        break;
                                    }
                                }
                            }
                        } else if (transaction3.getCoupon() != null && transaction3.getCoupon().getDiscountTime() > 0
                                || transaction3.getCoupon() != null && transaction3.getCoupon().getPricingId() > 0
                                || transaction3.getCoupon() != null && transaction3.getCoupon().getDictPaymentAmountDiff() == FullPaymentType.ONLY_PARKING
                                || transaction3.getPaymentDefinition().getFullPaymentType() != null && (transaction3.getPaymentDefinition().getFullPaymentType() == FullPaymentType.ONLY_PARKING
                                || transaction3.getPaymentDefinition().getFullPaymentType() == FullPaymentType.PROMPT && transaction3.getPaymentAmountDiff() == FullPaymentType.ONLY_PARKING)) {
                            // сначала строки с признаком в колонке 1, затем остальные
                            for (int index = 0; index < chargeForTaxCalcs.length; index++) {
                                if (validationMoneyAmount <= 0) {
                                    break;
                                }
                                // This path is taken for time, tariff and parking-only
                                // transactions. Rows with column 1 above 0 are drained before the
                                // rest.
                                if (chargeForTaxCalcs[index][1] > 0 && chargeForTaxCalcs[index][3] > 0) {
                                    if (((long) validationMoneyAmount) >= chargeForTaxCalcs[index][3]) {
                                        validationMoneyAmount = (int) (((long) validationMoneyAmount) - chargeForTaxCalcs[index][3]);
                                        chargeForTaxCalcs[index][3] = 0;
                                        if (chargeForTaxCalcs[index][0] == 0) {
                                            CarData.recalculateTaxesForTable(index, chargeForTaxCalcs, taxCalcs, false);
                                        }
                                    } else {
                                        if (chargeForTaxCalcs[index][0] == 0) {
                                            List<Double> coefs = new ArrayList();
                                            double amountDiv = 1;
                                            long taxesTotal = 0;
                                            for (int taxI = 0; taxI < taxCalcs.length; taxI++) {
                                                if (taxCalcs[taxI][0] == index) {
                                                    double taxRate = ((double) taxCalcs[taxI][2]) / 100000;
                                                    coefs.add(Double.valueOf(taxRate));
                                                    amountDiv += taxRate;
                                                    taxesTotal += taxCalcs[taxI][3];
                                                }
                                            }
                                            double sumInTax = 0;
                                            for (Double coef: coefs) {
                                                sumInTax += Math.round(((double) validationMoneyAmount) * coef / amountDiv);
                                            }
                                            chargeForTaxCalcs[index][3] = (chargeForTaxCalcs[index][3] - (((long) ((double) validationMoneyAmount)) - ((long) sumInTax))) - taxesTotal;
                                            CarData.recalculateTaxesForTable(index, chargeForTaxCalcs, taxCalcs, false);
                                        } else {
                                            chargeForTaxCalcs[index][3] = chargeForTaxCalcs[index][3] - ((long) validationMoneyAmount);
                                        }
                                        validationMoneyAmount = 0;
                                    }
                                }
                            }
                            for (int index = 0; index < chargeForTaxCalcs.length; index++) {
                                if (validationMoneyAmount <= 0) {
                                    break;
                                }
                                if (chargeForTaxCalcs[index][1] == 0 && chargeForTaxCalcs[index][3] > 0) {
                                    if (((long) validationMoneyAmount) >= chargeForTaxCalcs[index][3]) {
                                        validationMoneyAmount = (int) (((long) validationMoneyAmount) - chargeForTaxCalcs[index][3]);
                                        chargeForTaxCalcs[index][3] = 0;
                                        if (chargeForTaxCalcs[index][0] == 0) {
                                            CarData.recalculateTaxesForTable(index, chargeForTaxCalcs, taxCalcs, false);
                                        }
                                    } else {
                                        if (chargeForTaxCalcs[index][0] == 0) {
                                            List<Double> coefs = new ArrayList();
                                            double amountDiv = 1;
                                            long taxesTotal = 0;
                                            for (int taxI = 0; taxI < taxCalcs.length; taxI++) {
                                                if (taxCalcs[taxI][0] == index) {
                                                    double taxRate = ((double) taxCalcs[taxI][2]) / 100000;
                                                    coefs.add(Double.valueOf(taxRate));
                                                    amountDiv += taxRate;
                                                    taxesTotal += taxCalcs[taxI][3];
                                                }
                                            }
                                            double sumInTax = 0;
                                            for (Double coef: coefs) {
                                                sumInTax += Math.round(((double) validationMoneyAmount) * coef / amountDiv);
                                            }
                                            chargeForTaxCalcs[index][3] = (chargeForTaxCalcs[index][3] - (((long) ((double) validationMoneyAmount)) - ((long) sumInTax))) - taxesTotal;
                                            CarData.recalculateTaxesForTable(index, chargeForTaxCalcs, taxCalcs, false);
                                        } else {
                                            chargeForTaxCalcs[index][3] = chargeForTaxCalcs[index][3] - ((long) validationMoneyAmount);
                                        }
                                        validationMoneyAmount = 0;
                                    }
                                }
                            }
                        } else {
                            // For any other kind of transaction3, the money takes rows in table
                            // order.
                            for (int index = 0; index < chargeForTaxCalcs.length; index++) {
                                if (validationMoneyAmount <= 0) {
                                    break;
                                }
                                if (chargeForTaxCalcs[index][3] > 0) {
                                    if (((long) validationMoneyAmount) >= chargeForTaxCalcs[index][3]) {
                                        validationMoneyAmount = (int) (((long) validationMoneyAmount) - chargeForTaxCalcs[index][3]);
                                        chargeForTaxCalcs[index][3] = 0;
                                        if (chargeForTaxCalcs[index][0] == 0) {
                                            CarData.recalculateTaxesForTable(index, chargeForTaxCalcs, taxCalcs, false);
                                        }
                                    } else {
                                        if (chargeForTaxCalcs[index][0] == 0) {
                                            List<Double> coefs = new ArrayList();
                                            double amountDiv = 1;
                                            long taxesTotal = 0;
                                            for (int taxI = 0; taxI < taxCalcs.length; taxI++) {
                                                if (taxCalcs[taxI][0] == index) {
                                                    double taxRate = ((double) taxCalcs[taxI][2]) / 100000;
                                                    coefs.add(Double.valueOf(taxRate));
                                                    amountDiv += taxRate;
                                                    taxesTotal += taxCalcs[taxI][3];
                                                }
                                            }
                                            double sumInTax = 0;
                                            for (Double coef: coefs) {
                                                sumInTax += Math.round(((double) validationMoneyAmount) * coef / amountDiv);
                                            }
                                            chargeForTaxCalcs[index][3] = (chargeForTaxCalcs[index][3] - (((long) ((double) validationMoneyAmount)) - ((long) sumInTax))) - taxesTotal;
                                            CarData.recalculateTaxesForTable(index, chargeForTaxCalcs, taxCalcs, false);
                                        } else {
                                            chargeForTaxCalcs[index][3] = chargeForTaxCalcs[index][3] - ((long) validationMoneyAmount);
                                        }
                                        validationMoneyAmount = 0;
                                    }
                                }
                            }
                        }

                        // transaction3 gets the net amount still left after the other validations
                        // and the money.
                        int totalAmountNew = getAmountLeftNet(chargeForTaxCalcs, taxCalcs);
                        transaction3.setAmount(totalAmountNew);
                    }
                }
            }

        // Paid-in-full transactions with a money-payment definition have their amounts set again
        // here from the table after all validations. This replaces the even split from step 8.
        List<ModelPaymentTransaction> validations3 = new ArrayList();
        for (ModelPaymentTransaction validation: allValidtions) {
            if (validation.getPaymentDefinition() != null && validation.getPaymentDefinition().isMoneyPayment()) {
                validations3.add(validation);
            }
        }

        if (!validations3.isEmpty()) {
            long[][] chargeForTaxCalcs = new long[carData.getChargeCalculations().length][5];
            long[][] taxCalcs = new long[carData.getTaxesCalculations().length][4];
            carData.getChargesAfterValidations(chargeForTaxCalcs, taxCalcs);
            Collections.sort(validations3, ModelPaymentTransaction.VALIDATION_COMPARATOR);
            int paymentsAmount = 0;
            // validationMoneyAmount may already have been used up by the trimming above, so the
            // money total is summed again from the transactions.
            for (ModelPaymentTransaction moneyValidation : validationsMoney) {
                paymentsAmount += moneyValidation.amount;
            }
            // Example: a gross left of 1000 with money payments of 300 gives restAmount 700. A
            // validation that lowers the gross left by 500 gets 500, leaving 200. The next one,
            // which would lower it by 400, is capped at 200, and any later ones get 0.
            int restAmount = getAmountLeftGross(chargeForTaxCalcs) - paymentsAmount;
            int totalAmount = getAmountLeftGross(chargeForTaxCalcs);
            for (ModelPaymentTransaction validation : validations3) {
                if (restAmount <= 0) {
                    validation.setAmount(0);
                    continue;
                }
                recalculateChargesAfterTransaction(validation, chargeForTaxCalcs, taxCalcs);
                int totalAmountNew = getAmountLeftGross(chargeForTaxCalcs);
                validation.setAmount(totalAmount - totalAmountNew);
                if (restAmount < validation.getAmount()) {
                    validation.setAmount(restAmount);
                    restAmount = 0;
                } else {
                    restAmount -= validation.getAmount();
                }
                totalAmount = totalAmountNew;
            }
        }
    }
}

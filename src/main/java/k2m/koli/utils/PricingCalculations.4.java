package k2m.koli.utils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelCoupon;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.ModelTax;

public class PricingCalculations {

    /**
     * Rozdziela kwotę na podatki z listy i dopisuje je do podatków płatności
     */
    public static void calculateAdditionalServiceTaxForAmountForPayment(ModelPaymentParameter set,int amount,ArrayList<Long> taxIds){
        // A null or empty tax list records nothing.
        if(taxIds==null||taxIds.size()==0)
            return;
        if(set.getTaxes()==null){
            set.setTaxes(new HashMap<>());
        }
        // Each tax receives taxValue * amount / getTaxSum(taxIds), so the amount is split in
        // proportion to the tax rates. Each share is rounded on its own, so the recorded shares
        // can differ from the exact split by rounding.
        double ratio = amount/getTaxSum(taxIds);
        for(Long tId : taxIds){
            ModelTax tax = CompanyData.getTaxById(tId);
            if(tax==null) continue;
            int value = (int)Math.round(tax.getTaxValue()*ratio);
            // Shares are added to any value already stored for the tax id, so repeated calls for
            // one payment accumulate per tax.
            if(set.getTaxes().containsKey(tax.getId())){
                value += (Integer) set.getTaxes().get(tax.getId());
            }
            set.getTaxes().put(tax.getId(),value);
        }
    }

    /**
     * Oblicza pełny koszt sesji parkingowej, uwzględnia wszystkie opłaty, zniżki oraz parametry
     * @param cost - parking bez uwzględnienia usług dodatkowych
     */
    public static int calculateGrossParking(int cost,final CarData carData, ModelPrice actualPricing){
        // A null pricing or null car data gives 0, not the cost passed in.
        if(actualPricing==null)
            return 0;
        if(carData==null)
            return 0;
        boolean withTax = false;

        if(actualPricing!=null&&actualPricing.getTaxIds()!=null&&actualPricing.getTaxIds().size()>0)
            withTax = true;
        // Without tax ids on the pricing or on any active service, the cost is returned unchanged.
        // Services with status 0 are skipped everywhere in this class.
        if(!withTax){
            for(final ModelAdditionalService as :carData.getAdditionalServices()){
                if(as.getStatus()==0){
                    continue;
                }
                if(as.getTaxIds()!=null&&as.getTaxIds().size()>0){
                    withTax = true;
                    break;
                }
            }
        }
        if(!withTax)
            return cost;

        int allPrice = 0;

        if(actualPricing!=null) {
            int taxPrice = 0;
            double taxSum = 0;
            for (Long tId : actualPricing.getTaxIds()) {
                if (tId == null) continue;
                ModelTax tax = CompanyData.getTaxById(tId);
                if (tax == null) continue;
                taxSum += tax.getTaxValue();
            }
            // Adding 1 makes taxSum the gross-to-net divisor. For gross 123 and one tax of 0.23,
            // taxSum is 1.23, and 123 / 1.23 * 0.23 = 23 is taken off, leaving a net cost of 100.
            taxSum += 1;

            // Type 0 treats the parking amount as net, and tax is added at the end. Otherwise the
            // amount is gross and its net part is worked out here. In both cases the cost argument
            // is replaced by the car's parking amount.
            if (actualPricing.getTaxType() == 0) {
                cost = carData.getAllAmountParking();
                for (Long tId : actualPricing.getTaxIds()) {
                    if (tId == null) continue;
                    ModelTax tax = CompanyData.getTaxById(tId);
                    if (tax == null) continue;
                    taxPrice += Math.round(cost * tax.getTaxValue());
                }
            } else {
                // the parking amount is gross here, so the net part is taken out of it
                int grossCost = carData.getAllAmountParking();
                cost = grossCost;
                for (Long tId : actualPricing.getTaxIds()) {
                    if (tId == null) continue;
                    ModelTax tax = CompanyData.getTaxById(tId);
                    if (tax == null) continue;
                    cost -= (int) Math.round((grossCost / taxSum) * tax.getTaxValue());
                }
            }
        }
        List<ModelPaymentTransaction> couponOk = new ArrayList<ModelPaymentTransaction>();
        List<ModelPaymentTransaction> addCard = new ArrayList<ModelPaymentTransaction>();
        boolean obTrueTrans = false;
        int obTrue = 0;
        int obTrueCoupon = 0;
        // Classifies the non-money transactions that have a payment definition. addCard gets all
        // of them. couponOk marks those already accounted for here. obTrue sums amounts and
        // discounts that lower the taxable base. obTrueTrans flags a full payment.
        for(ModelPaymentTransaction trans:carData.getPaymentList()){
            if(trans.getPaymentDefinition()!=null){
                if(trans.getPaymentDefinition().isMoneyPayment()){
                    continue;
                }
            } else{
                continue;
            }
            addCard.add(trans);
            if(trans.getPaymentDefinition().getPaidInFull()==1&&(trans.getPaymentDefinition().getFullPaymentType()== ModelPayment.FullPaymentType.ONLY_ADD_SERVICES||trans.getPaymentAmountDiff()== ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)){
                couponOk.add(trans);
                obTrueTrans =true;
                continue;
            }
            if(trans.getCoupon()!=null&&trans.getCoupon().isPaidInFull()==1&&trans.getCoupon().getDictPaymentAmountDiff()== ModelPayment.FullPaymentType.ONLY_ADD_SERVICES){
                couponOk.add(trans);
                obTrueTrans =true;
                continue;
            }
            if(trans.getPaymentDefinition().getCashEnabled()==1){
                couponOk.add(trans);
                obTrue+=trans.getAmount();
                continue;
            }
            if(trans.getCoupon()!=null&&trans.getCoupon().isPaidInFull()==0&&trans.getCoupon().getDictPaymentAmountDiff()== ModelPayment.FullPaymentType.ALL){
                couponOk.add(trans);
                obTrue+=trans.getCoupon().getDiscountValue();
                continue;
            } else{
                // A full payment of ALL sets the flag but stays out of couponOk. It is therefore
                // seen again in the loop below, where it sets obTrueCoupon and the cost is
                // returned without tax.
                if((trans.getPaymentDefinition().getPaidInFull()==1&&(trans.getPaymentDefinition().getFullPaymentType()== ModelPayment.FullPaymentType.ALL||trans.getPaymentAmountDiff()== ModelPayment.FullPaymentType.ALL))
                    ||(trans.getCoupon()!=null&&trans.getCoupon().isPaidInFull()==1&&trans.getCoupon().getDictPaymentAmountDiff()== ModelPayment.FullPaymentType.ALL)
                    ){
                    obTrueTrans =true;
                    continue;
                }
            }
            // A partial coupon tied to one service is only marked here. Its discount is counted
            // per service in the loop below.
            if(trans.getCoupon()!=null&&trans.getCoupon().isPaidInFull()==0&&trans.getCoupon().getDictPaymentAmountDiff()== ModelPayment.FullPaymentType.ONLY_ADD_SERVICES&&trans.getCoupon().getAddServiceId()!=0){
                couponOk.add(trans);
                continue;
            }
            if(trans.getCoupon()==null&&trans.getPaymentDefinition().getCashEnabled()==0){
                if(trans.getAmount()>0){
                    couponOk.add(trans);
                    obTrue+=trans.getAmount();
                    continue;
                }
            }

        }
        int pozT = 0;
        if(addCard.size()==0){
            int addServTax= 0;
            for(ModelAdditionalService as : carData.getAdditionalServices()){
                if(as.getStatus()==0){
                    continue;
                }
                addServTax += as.getGrossAmount(carData);
            }
            pozT = addServTax+getExcessiveWCBGrossAmount(carData,carData.getPricing());
        }

        if(obTrueTrans) {
            int addServTax=0;
            for(ModelAdditionalService as : carData.getAdditionalServices()){
                if(as.getStatus()==0){
                    continue;
                }
                addServTax += as.getNetAmount(carData);
            }
            pozT=addServTax+getExcessiveWCBNetAmount(carData,carData.getPricing());
        }

        // pozT stays 0 only when no branch above produced an amount. In that case obTrue is used
        // up service by service against each service's net amount, in list order.
        if(pozT==0){
            for(final ModelAdditionalService as :carData.getAdditionalServices()){
                if(as.getStatus()==0){
                    continue;
                }
                int taxPrice = 0;
                int allPricePrice = as.getNetAmount(carData);
                boolean addCouponPayment =false;
                int cValue = 0;
                for(ModelPaymentTransaction trans:addCard){
                    // Coupons bound to this service add to obTrue for this service only. The same
                    // value is taken back out after the service is handled.
                    if(trans.getCoupon()!=null&&trans.getCoupon().getAddServiceId()==as.getServiceId()){
                        cValue+=trans.getCoupon().getDiscountValue();
                        addCouponPayment = true;
                    }
                }

                if(addCouponPayment){
                    obTrue+=cValue;
                }
                // Once nothing is left to offset and no coupon applies, the remaining services are
                // not walked.
                if(obTrue<=0&&!addCouponPayment) {
                    taxPrice = as.getGrossAmount(carData);
                    break;
                }
                if(obTrue>=allPricePrice){
                    if(addCouponPayment){
                        allPricePrice -= cValue;
                    }
                    obTrue -= allPricePrice;
                } else{
                    allPricePrice -= obTrue;
                    for(Long tId : as.getTaxIds()){
                        if(tId==null) continue;
                        ModelTax tax = CompanyData.getTaxById(tId);
                        if(tax==null) continue;
                        taxPrice+=Math.round(allPricePrice*tax.getTaxValue());
                    }
                    obTrue = 0;
                }
                if(addCouponPayment){
                    obTrue-=cValue;
                    if(obTrue<0){
                        obTrue = 0;
                    }
                }
            }
            // Excess-limit periods also use up obTrue, against their net amount, after the
            // services.
            if(CompanyData.isExcessiveLimitEnabled()&&carData.getWcbExceedCountAll()>0){
                if(obTrue<=0)
                    getExcessiveWCBGrossAmount(carData,carData.getPricing());
                else
                {
                    int allPricePrice = getExcessiveWCBNetAmount(carData,carData.getPricing());
                    if(obTrue>=allPricePrice){
                        obTrue -= allPricePrice;
                    } else{
                        int taxPrice = 0;
                        allPricePrice -= obTrue;
                        if(actualPricing!=null) {
                            if (actualPricing.getTaxIds() != null) {
                                for (Long tId : actualPricing.getTaxIds()) {
                                    if (tId == null) continue;
                                    ModelTax tax = CompanyData.getTaxById(tId);
                                    if (tax == null) continue;
                                    taxPrice += Math.round(allPricePrice * tax.getTaxValue());
                                }
                            }
                        }

                        obTrue = 0;
                    }
                }
            }
        }
        // When offsets cover the whole parking cost, the cost is returned without adding tax.
        if(obTrue>0&&(cost-obTrue)<=0)
          return cost;

        for(ModelPaymentTransaction trans:addCard){
           if(!couponOk.contains(trans)) {
               // A full payment of ALL or ONLY_PARKING, set directly or through PROMPT with a
               // matching amount diff, means parking is covered in full.
               if(trans.getPaymentDefinition().getPaidInFull()==1&&(trans.getPaymentDefinition().getFullPaymentType()== ModelPayment.FullPaymentType.ALL||(trans.getPaymentDefinition().getFullPaymentType()== ModelPayment.FullPaymentType.PROMPT&&(trans.getPaymentAmountDiff()== ModelPayment.FullPaymentType.ALL)))
                        ||trans.getPaymentDefinition().getPaidInFull()==1&&(trans.getPaymentDefinition().getFullPaymentType()== ModelPayment.FullPaymentType.ONLY_PARKING||(trans.getPaymentDefinition().getFullPaymentType()== ModelPayment.FullPaymentType.PROMPT&&(trans.getPaymentAmountDiff()== ModelPayment.FullPaymentType.ONLY_PARKING)))){
                    obTrueCoupon = 1;
               }
               ModelCoupon coupon = trans.getCoupon();
               if(coupon==null)
                   continue;
               if(coupon.isPaidInFull()==1&&coupon.getDictPaymentAmountDiff()== ModelPayment.FullPaymentType.ALL||coupon.isPaidInFull()==1&&coupon.getDictPaymentAmountDiff()== ModelPayment.FullPaymentType.ONLY_PARKING){
                obTrueCoupon = 1;
                    continue;
               } else if(coupon.isPaidInFull()==0&&(coupon.getAddServiceId()==0&&coupon.getDictPaymentAmountDiff()== ModelPayment.FullPaymentType.ONLY_PARKING)){
                   obTrue += coupon.getDiscountValue();
               }
           }
        }
        if(obTrueCoupon==1) return cost;
        if(obTrue>0&&(cost-obTrue)<=0)
            return cost;
        // Tax is charged only on the part of the cost not offset by payments and discounts. For
        // cost 100, offsets 40 and one tax of 0.23, round(60 * 0.23) = 14 is added and 114 is
        // returned.
        int taxBase=cost-obTrue;
        for(Long tId:actualPricing.getTaxIds()){
            if(tId==null) continue;
            ModelTax tax=CompanyData.getTaxById(tId);
            if(tax==null) continue;
            allPrice+=(int)Math.round(taxBase*tax.getTaxValue());
        }
        cost+=allPrice;
        return cost;

    }


    /**
     * Zwraca koszt okresów przekraczających limit (gross amount)
     */
    public static int getExcessiveWCBGrossAmount(CarData ad,ModelPrice cd){
        if(!CompanyData.isExcessiveLimitEnabled())
            return 0;

        // When either argument is null, one period's amount is returned, as if the exceed count
        // were 1.
        if(ad==null||cd==null){
            if(cd==null)
                return CompanyData.getExcessiveAmount();
            if(cd.getTaxIds()==null||cd.getTaxIds().size()==0){
                return CompanyData.getExcessiveAmount()*1;
            }
            if(cd.getTaxType()==0){
                int allPrice = CompanyData.getExcessiveAmount();
                int r = allPrice;
                for(Long id : cd.getTaxIds()){
                    if(id==null)continue;
                    ModelTax mt = CompanyData.getTaxById(id);
                    if(mt==null) continue;
                    r+=Math.round(allPrice*mt.getTaxValue());
                }
                return r*1;
            } else{
                return CompanyData.getExcessiveAmount()*1;
            }
        }
        if(ad.getWcbExceedCountAll()<=0)
            return 0;
        if(cd.getTaxIds()==null||cd.getTaxIds().size()==0){
            return ad.getWcbExceedCountAll()*CompanyData.getExcessiveAmount();
        }
        // Type 0 means the configured amount is net, so each period's tax is added before
        // multiplying. For amount 100, tax 0.23 and 3 periods: 123 * 3 = 369.
        if(cd.getTaxType()==0){
            int allPrice = CompanyData.getExcessiveAmount();
            int r = allPrice;
            for(Long id : cd.getTaxIds()){
                if(id==null)continue;
                ModelTax mt = CompanyData.getTaxById(id);
                if(mt==null) continue;
                r+=Math.round(allPrice*mt.getTaxValue());
            }
            return ad.getWcbExceedCountAll()*r;
        } else{
            return ad.getWcbExceedCountAll()* CompanyData.getExcessiveAmount();
        }
    }
    /**
     * Zwraca koszt okresów przekraczających limit (net amount)
     */
    public static int getExcessiveWCBNetAmount(CarData ad,ModelPrice cd){
        if(!CompanyData.isExcessiveLimitEnabled())
            return 0;

        if(ad==null||cd==null){
            return CompanyData.getExcessiveAmount();
        }
        if(ad.getWcbExceedCountAll()<=0)
            return 0;
        if(cd.getTaxIds()==null||cd.getTaxIds().size()==0){
            return ad.getWcbExceedCountAll()*CompanyData.getExcessiveAmount();
        }
        // With type 0 the configured amount is already net. Otherwise it is gross and the tax part
        // is removed using getTaxSum.
        if(cd.getTaxType()==0){
            return ad.getWcbExceedCountAll()*CompanyData.getExcessiveAmount();
        } else{
            int allPrice = CompanyData.getExcessiveAmount();
            int r = allPrice;
            double tax = getTaxSum(cd.getTaxIds());
            for(Long id : cd.getTaxIds()){
                if(id==null)continue;
                ModelTax mt = CompanyData.getTaxById(id);
                if(mt==null) continue;
                r-=(int)Math.round((allPrice/tax)*mt.getTaxValue());
            }
            return ad.getWcbExceedCountAll()*r;
        }
    }
    /**
     * podatek
     */
    public static int getExcessiveWCBTaxAmount(CarData ad,ModelPrice cd){
        // For type 0 pricing this equals the exceed count times the per-period tax.
        return getExcessiveWCBGrossAmount(ad,cd)-getExcessiveWCBNetAmount(ad,cd);
    }
    /**
     * Count times the configured amount, with no tax adjustment in either direction.
     */
    public static int getExcessiveWCBAmount(CarData ad,ModelPrice cd){
        if(!CompanyData.isExcessiveLimitEnabled())
            return 0;

        if(ad==null||cd==null){
            return CompanyData.getExcessiveAmount();
        }
        if(ad.getWcbExceedCountAll()<=0)
            return 0;

        return ad.getWcbExceedCountAll()*CompanyData.getExcessiveAmount();
    }
    public static void calculateAmountAndTaxesForPayment(ModelPaymentParameter set,int amount,CarData carData){
        // A payment found in the list is taken out for the calculation. Every return path has to
        // put it back.
        boolean oneRemove = false;
        if(carData.getPaymentList().contains(set)){
            carData.getPaymentList().remove(set);
            oneRemove =true;
        }
        int left = carData.getAmountLeftServices();
        // With nothing left owed for services, the whole amount is booked against parking taxes,
        // if the pricing has any.
        if(left==0) {
            if(carData.getPricing()!=null&&carData.getPricing().getTaxIds()!=null&&carData.getPricing().getTaxIds().size()>0){
                calculateParkingTaxForAmountForPayment(set,amount,carData);
            }
        }
        else{
            // Walks the services from last to first, subtracting the gross of each fully paid one.
            // The first service that left does not exceed is the one partly unpaid, and the amount
            // pays its remainder first.
            int i=carData.getAdditionalServices().size()-1;
            int startA=i;
            for(;i>=0;i--){
                if (carData.getAdditionalServices().get(i).getStatus()==0){
                    continue;
                }
                if(((left-carData.getAdditionalServices().get(i).getGrossAmount(carData))>0)){
                    left-=carData.getAdditionalServices().get(i).getGrossAmount(carData);
                } else{
                    if(amount>=left){
                        calculateAdditionalServiceTaxForAmountForPayment(set,left,carData.getAdditionalServices().get(i).getTaxIds());
                        amount -= left;}
                    else{
                        calculateAdditionalServiceTaxForAmountForPayment(set,amount,carData.getAdditionalServices().get(i).getTaxIds());
                        amount = 0;
                    }
                    break;
                }
            }
            // no service took the remaining amount, so none is handled by the loop below
            if(i<0){
                i=startA;
            }
            if(amount == 0){
                if(oneRemove)carData.getPaymentList().add(set);
                return;
            }
            boolean checkExcessive = false;
            if(CompanyData.isExcessiveLimitEnabled()&&carData.getWcbExceedCountAll()>0){
                // When the remainder fits within the excess-limit gross amount, the excess periods
                // are the partly unpaid item and are paid next using the pricing's taxes.
                if((left-getExcessiveWCBGrossAmount(carData,carData.getPricing()))<=0){
                    if(amount>=left){
                        calculateAdditionalServiceTaxForAmountForPayment(set, left,carData.getPricing().getTaxIds());
                        amount -= left;
                        checkExcessive =true;
                    }
                    else{
                        calculateAdditionalServiceTaxForAmountForPayment(set,amount,carData.getPricing().getTaxIds());
                        amount = 0;
                        checkExcessive =true;
                    }
                }
            }
            if(amount == 0){
                if(oneRemove)carData.getPaymentList().add(set); return;
            }

            // Services after the partly paid one are paid at full gross, in list order, until the
            // amount runs out.
            for(int z=i+1;z<carData.getAdditionalServices().size();z++){
                if(carData.getAdditionalServices().get(z).getStatus()==0) continue;
                int gr = carData.getAdditionalServices().get(z).getGrossAmount(carData);
                if(amount>=gr){
                    calculateAdditionalServiceTaxForAmountForPayment(set,gr,carData.getAdditionalServices().get(z).getTaxIds());
                    amount -= gr;}
                else{
                    calculateAdditionalServiceTaxForAmountForPayment(set,amount,carData.getAdditionalServices().get(z).getTaxIds());
                    amount = 0;
                }
            }

            if(amount == 0){
                if(oneRemove)carData.getPaymentList().add(set);return;
            }

            // Excess periods are paid here only if they were not already handled above.
            if(CompanyData.isExcessiveLimitEnabled()&&carData.getWcbExceedCountAll()>0&&(!checkExcessive)){
                int gr = getExcessiveWCBGrossAmount(carData,carData.getPricing());
                if(amount>=gr){
                    calculateAdditionalServiceTaxForAmountForPayment(set,gr,carData.getPricing().getTaxIds());
                    amount -= gr;}
                else{
                    calculateAdditionalServiceTaxForAmountForPayment(set,amount,carData.getPricing().getTaxIds());
                    amount = 0;
                }
            }
            if(amount == 0){
                if(oneRemove)carData.getPaymentList().add(set);return;
            }
            // Whatever remains after services and excess periods is booked against the parking
            // taxes.
            if(carData.getPricing()!=null&&carData.getPricing().getTaxIds()!=null&&carData.getPricing().getTaxIds().size()>0){
                calculateParkingTaxForAmountForPayment(set,amount,carData);
            }

        }
        if(oneRemove)carData.getPaymentList().add(set);
    }
}

/*
 * Holds one payment method's settings as an Android Parcelable model, including its coupons, tip
 * presets, convenience-fee rules and pre-authorization factor. The Parcel constructor reads fields
 * in exactly the order writeToParcel writes them, so the two must change together.
 * getConvenienceFee and getPreAuthValue turn a total into an extra amount, and the fee may read a
 * lookup table from CompanyData. generatePartnersList groups listCoupons into listCouponsPartners.
 * The static finders search CompanyData.getPaymentsAll() and return the shared instances they
 * find.
 */
package k2m.koli.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.utils.Config;
import k2m.koli.utils.PriceUtils;

/**
 * Most flags are ints, not booleans; getTotalAsString, for one, treats currencyEnabled as on only
 * when it equals 1.
 */
public class ModelPayment implements Parcelable {

    /**
     * Starts empty so that the Parcel constructor can append to it and getAddFields never returns
     * null on a new instance.
     */
    private ArrayList<ModelCarField> addFields = new ArrayList<>();
    /**
     * total is an int amount that getTotalAsString either formats as a price or prints as it is.
     */
    private int tipEnabled, currencyEnabled, cashEnabled, paidInFull, isRequireEmployee, isReceipt,
            paymentType, iconId, validation, total;
    private long id, accountPaymentDefId;
    private String name;
    private ArrayList<ModelCoupon> listCoupons = new ArrayList<>();
    private ArrayList<ModelCouponPartner> listCouponsPartners = new ArrayList<>();
    /**
     * Holds null when the parcelled code matches no constant, because getPaymentVisibilityByCode
     * returns null for unknown codes.
     */
    private PaymentVisibility paymentVisibility;
    /**
     * Travels through a Parcel as its constant name, with an empty string standing for null.
     */
    private FullPaymentType fullPaymentType;
    private boolean isActive;
    /**
     * Kept as an int and parcelled unchanged; no method in this class reads its value.
     */
    private int showWhenBalanceIsZero;
    private boolean isSwipeEnable;

    /**
     * Each constant supplies its own code from 1 to 4, and that code, not the ordinal, is what the
     * Parcel carries.
     */
    public enum PaymentVisibility {
        ON_ARRIVAL {
            @Override
            public int getCode() {
                return 1;
            }
        },
        AFTER_ARRIVAL {
            @Override
            public int getCode() {
                return 2;
            }
        },
        ALWAYS {
            @Override
            public int getCode() {
                return 3;
            }
        },
        NEVER {
            @Override
            public int getCode() {
                return 4;
            }
        };

        public abstract int getCode();

        /**
         * Scans the constants in order and returns the first whose code matches; for example, 3
         * gives ALWAYS, while 0 or 5 gives null.
         */
        public static PaymentVisibility getPaymentVisibilityByCode(int code) {
            for (PaymentVisibility v : values()) {
                if (v.getCode() == code) return v;
            }
            return null;
        }
    }

    /**
     * Has codes from 1 to 4 like PaymentVisibility, but the Parcel stores these constants by name,
     * so getTypeByCode is not used during unparcelling.
     */
    public enum FullPaymentType {
        ALL {
            @Override
            public int getCode() {
                return 1;
            }
        },
        ONLY_PARKING {
            @Override
            public int getCode() {
                return 2;
            }
        },
        ONLY_ADD_SERVICES {
            @Override
            public int getCode() {
                return 3;
            }
        },
        PROMPT {
            @Override
            public int getCode() {
                return 4;
            }
        };

        public abstract int getCode();

        /**
         * Linear search over values(); a code outside 1 to 4 returns null.
         */
        public static FullPaymentType getTypeByCode(int code) {
            for (FullPaymentType v : values()) {
                if (v.getCode() == code) return v;
            }
            return null;
        }
    }

    /**
     * Android's required factory; it hands every incoming Parcel to the Parcel constructor.
     */
    public static final Parcelable.Creator<ModelPayment> CREATOR =
            new Parcelable.Creator<ModelPayment>() {
                public ModelPayment createFromParcel(Parcel in) {
                    return new ModelPayment(in);
                }

                public ModelPayment[] newArray(int size) {
                    return new ModelPayment[size];
                }
            };

    public ModelPayment() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, one read per write, so adding,
     * removing or reordering a field on only one side shifts every later value.
     */
    public ModelPayment(Parcel in) {
        // A null array leaves the list empty; otherwise the helper appends each element to the
        // list the field initializer created.
        readParcelableArray(in.readParcelableArray(ModelCarField.class.getClassLoader()),
                addFields);

        cashEnabled = in.readInt();
        currencyEnabled = in.readInt();
        iconId = in.readInt();
        id = in.readLong();
        isRequireEmployee = in.readInt();
        isReceipt = in.readInt();
        readParcelableArray(in.readParcelableArray(ModelCoupon.class.getClassLoader()),
                listCoupons);
        name = in.readString();
        paidInFull = in.readInt();
        validation = in.readInt();

        // An unknown code leaves paymentVisibility null, and a later writeToParcel calls getCode
        // on it, so any instance being parcelled needs a visibility set.
        paymentVisibility = PaymentVisibility.getPaymentVisibilityByCode(in.readInt());
        paymentType = in.readInt();
        tipEnabled = in.readInt();
        total = in.readInt();
        accountPaymentDefId = in.readLong();

        // The writer puts an empty string here when fullPaymentType is null, so an empty string
        // maps back to null; a name no constant has makes valueOf throw IllegalArgumentException.
        String pat = in.readString();
        if (!TextUtils.isEmpty(pat))
            fullPaymentType = FullPaymentType.valueOf(pat);

        // Any stored value other than 1 reads as false, which matches the writer's 1 or 0.
        if (in.readInt() == 1) {
            isSwipeEnable = true;
        } else {
            isSwipeEnable = false;
        }

        // Maps 0, 1 and 2 back to OFF, PERCENT and FIXED, the same codes the writer uses; an
        // unknown code falls back to OFF.
        switch (in.readInt()){
            case 0 : this.suggestedTipType = SUGGESTED_TIP_TYPE.OFF; break;
            case 1 : this.suggestedTipType = SUGGESTED_TIP_TYPE.PERCENT; break;
            case 2 : this.suggestedTipType = SUGGESTED_TIP_TYPE.FIXED; break;
            default :  this.suggestedTipType = SUGGESTED_TIP_TYPE.OFF; break;
        }

        // Always three slots, which matches the three writeValue calls; each slot may come back as
        // a null Integer.
        if(suggestedTips == null) suggestedTips = new Integer[3];
        suggestedTips[0] = (Integer)in.readValue(Integer.class.getClassLoader());
        suggestedTips[1] = (Integer)in.readValue(Integer.class.getClassLoader());
        suggestedTips[2] = (Integer)in.readValue(Integer.class.getClassLoader());

        // Every read after this point belongs to the part of the layout that follows the tip
        // settings, and it still has to match the writer step for step.
        this.defaultSuggestedTip = in.readInt();
        this.conveniencePaidByCustomer = in.readInt() == 1;
        // Codes 0 to 4 map to the fee types, and any other code gives null, so getConvenienceFee
        // then adds no type-based fee.
        this.convenienceType = CONVENIENCE_FEE_TYPE.getConvenienceFeeTypeByCode(in.readInt());
        this.conveniencePercentage = in.readInt();
        this.percentageConvenienceNotLess = in.readInt();
        this.flatFeeConvenience = in.readInt();
        this.roundUpConvenienceValue = in.readInt();
        this.lookupTableFixedFeeConvenience = in.readInt();
        // The partners array comes after the convenience fields, matching its place in
        // writeToParcel.
        readParcelableArray(in.readParcelableArray(ModelCouponPartner.class.getClassLoader()),
                listCouponsPartners);
        this.signatureDisabled = in.readInt() == 1;
        this.allowPreAuthTransactions = in.readInt() == 1;
        this.preAuthTransactionFactor = in.readInt();
        this.moneyPayment = in.readInt() == 1;
        this.convenienceFeeLookupTableId = in.readLong();
        this.isActive = in.readInt() == 1;
        this.showWhenBalanceIsZero = in.readInt();
    }


    /**
     * writeToParcel and the Parcel constructor pair these constants with the codes 0, 1 and 2 by
     * hand, so a new constant needs a case in both places.
     */
    public enum SUGGESTED_TIP_TYPE {
        OFF, PERCENT, FIXED
    }

    /**
     * A new instance built without a Parcel leaves this null, and writeToParcel switches on it, so
     * it has to be set before the instance is parcelled.
     */
    private SUGGESTED_TIP_TYPE suggestedTipType;
    /**
     * A fixed length of three is assumed, since writeToParcel reads indexes 0 to 2 directly.
     */
    private Integer[] suggestedTips;
    private int defaultSuggestedTip;
    private boolean conveniencePaidByCustomer;
    private CONVENIENCE_FEE_TYPE convenienceType;
    /**
     * Measured in hundredths of a percent, because getConvenienceFee divides it by 10000.0; for
     * example, 350 means 3.5 percent.
     */
    private int conveniencePercentage;
    /**
     * Acts as a minimum for the PERCENT fee type only; FLAT_PERCENT does not apply it.
     */
    private int percentageConvenienceNotLess;
    private int flatFeeConvenience;
    /**
     * When above zero, the fee is rounded up to the next multiple of this value; zero or a
     * negative value turns rounding off.
     */
    private int roundUpConvenienceValue;
    /**
     * Added on top of the step amount that the LOOKUP_TABLE fee type picks.
     */
    private int lookupTableFixedFeeConvenience;
    private boolean signatureDisabled;
    private boolean allowPreAuthTransactions;
    /**
     * A percentage of the total, which getPreAuthValue divides by 100.0; for example, 115 asks for
     * 115 percent of the total.
     */
    private int preAuthTransactionFactor;
    private boolean moneyPayment = false;
    /**
     * An id passed to CompanyData.getConvenienceFeeLookupById, and used only by the LOOKUP_TABLE
     * fee type.
     */
    private long convenienceFeeLookupTableId;

    public boolean isConveniencePaidByCustomer() {
        return conveniencePaidByCustomer;
    }

    public void setConveniencePaidByCustomer(boolean conveniencePaidByCustomer) {
        this.conveniencePaidByCustomer = conveniencePaidByCustomer;
    }

    public CONVENIENCE_FEE_TYPE getConvenienceType() {
        return convenienceType;
    }

    public void setConvenienceType(CONVENIENCE_FEE_TYPE convenienceType) {
        this.convenienceType = convenienceType;
    }

    public int getConveniencePercentage() {
        return conveniencePercentage;
    }

    public void setConveniencePercentage(int conveniencePercentage) {
        this.conveniencePercentage = conveniencePercentage;
    }

    public int getPercentageConvenienceNotLess() {
        return percentageConvenienceNotLess;
    }

    public void setPercentageConvenienceNotLess(int percentageConvenienceNotLess) {
        this.percentageConvenienceNotLess = percentageConvenienceNotLess;
    }

    public int getFlatFeeConvenience() {
        return flatFeeConvenience;
    }

    public void setFlatFeeConvenience(int flatFeeConvenience) {
        this.flatFeeConvenience = flatFeeConvenience;
    }

    public int getRoundUpConvenienceValue() {
        return roundUpConvenienceValue;
    }

    public void setRoundUpConvenienceValue(int roundUpConvenienceValue) {
        this.roundUpConvenienceValue = roundUpConvenienceValue;
    }

    public int getLookupTableFixedFeeConvenience() {
        return lookupTableFixedFeeConvenience;
    }

    public void setLookupTableFixedFeeConvenience(int lookupTableFixedFeeConvenience) {
        this.lookupTableFixedFeeConvenience = lookupTableFixedFeeConvenience;
    }

    public int getDefaultSuggestedTip() {
        return defaultSuggestedTip;
    }

    public void setDefaultSuggestedTip(int defaultSuggestedTip) {
        this.defaultSuggestedTip = defaultSuggestedTip;
    }

    public SUGGESTED_TIP_TYPE getSuggestedTipType() {
        return suggestedTipType;
    }

    public void setSuggestedTipType(SUGGESTED_TIP_TYPE suggestedTipType) {
        this.suggestedTipType = suggestedTipType;
    }

    /**
     * Creates the three-slot array on first use, so callers can write into its indexes without a
     * null check; the returned array is the live field, not a copy.
     */
    public Integer[] getSuggestedTips() {
        if(suggestedTips == null) {
            suggestedTips = new Integer[3];
        }
        return suggestedTips;
    }

    public void setSuggestedTips(Integer[] suggestedTips) {
        this.suggestedTips = suggestedTips;
    }

    public boolean isSignatureDisabled() {
        return signatureDisabled;
    }

    public void setSignatureDisabled(boolean signatureDisabled) {
        this.signatureDisabled = signatureDisabled;
    }

    public boolean isAllowPreAuthTransactions() {
        return allowPreAuthTransactions;
    }

    public void setAllowPreAuthTransactions(boolean allowPreAuthTransactions) {
        this.allowPreAuthTransactions = allowPreAuthTransactions;
    }

    public int getPreAuthTransactionFactor() {
        return preAuthTransactionFactor;
    }

    public void setPreAuthTransactionFactor(int preAuthTransactionFactor) {
        this.preAuthTransactionFactor = preAuthTransactionFactor;
    }

    public long getConvenienceFeeLookupTableId() {
        return convenienceFeeLookupTableId;
    }

    public void setConvenienceFeeLookupTableId(long convenienceFeeLookupTableId) {
        this.convenienceFeeLookupTableId = convenienceFeeLookupTableId;
    }

    public boolean isMoneyPayment() {
        return moneyPayment;
    }

    public void setMoneyPayment(boolean moneyPayment) {
        this.moneyPayment = moneyPayment;
    }

    /**
     * The parcel codes 0 to 4 follow the declaration order here, and getConvenienceFeeTypeByCode
     * and writeToParcel have to agree with each other on that mapping.
     */
    public enum CONVENIENCE_FEE_TYPE {
        NO_FEE, PERCENT, FLAT, FLAT_PERCENT, LOOKUP_TABLE;

        /**
         * Any code outside 0 to 4 returns null.
         */
        public static CONVENIENCE_FEE_TYPE getConvenienceFeeTypeByCode(int code) {
            switch (code){
                case 0 : return CONVENIENCE_FEE_TYPE.NO_FEE;
                case 1: return CONVENIENCE_FEE_TYPE.PERCENT;
                case 2 : return CONVENIENCE_FEE_TYPE.FLAT;
                case 3 : return CONVENIENCE_FEE_TYPE.FLAT_PERCENT;
                case 4 : return CONVENIENCE_FEE_TYPE.LOOKUP_TABLE;
            }
            return null;
        }
    }

    /**
     * Returns 0 unless the customer pays the fee; otherwise it computes a base amount by type and
     * then optionally rounds it up. Example: total 2500, PERCENT 350, minimum 100, round-up 25
     * gives 87 (from 87.5), then 100 from the minimum, and 100 stays unchanged by rounding.
     */
    public int getConvenienceFee(int total){
        int fee = 0;
        // A null convenienceType matches no branch, so the fee stays 0, and rounding 0 also gives
        // 0.
        if(isConveniencePaidByCustomer()){
            if(getConvenienceType() == CONVENIENCE_FEE_TYPE.NO_FEE){
                return 0;
            }else if(getConvenienceType() == CONVENIENCE_FEE_TYPE.PERCENT){
                // The cast truncates toward zero, so fractions of a unit are dropped before the
                // minimum and rounding steps.
                fee = (int) (total * (getConveniencePercentage()/10000.0));
                // The minimum applies only to the PERCENT type, so a computed 87 becomes 100 when
                // the minimum is 100.
                if(fee < getPercentageConvenienceNotLess()){
                    fee = getPercentageConvenienceNotLess();
                }
            }else if(getConvenienceType() == CONVENIENCE_FEE_TYPE.FLAT){
                fee = getFlatFeeConvenience();
            }else if(getConvenienceType() == CONVENIENCE_FEE_TYPE.FLAT_PERCENT){
                // Percent part plus flat part. Example: total 2500, percentage 350 and flat 50
                // give 87 + 50 = 137, which a round-up of 25 then turns into 150.
                fee = (int) (total * (getConveniencePercentage()/10000.0)) + getFlatFeeConvenience();
            }else if(getConvenienceType() == CONVENIENCE_FEE_TYPE.LOOKUP_TABLE){
                // Looks up the shared table by id; when it is missing, the method returns 0 at
                // once and skips both the fixed fee and rounding.
                ModelConvenienceFeeLookup lookup = CompanyData.getConvenienceFeeLookupById(convenienceFeeLookupTableId);

                if(lookup == null)
                    return 0;

                // Walks the steps from last to first and stops at the first step whose minValue is
                // at most the total. With steps ordered by rising minValue, this picks the highest
                // threshold the total reaches. If no step matches, the step amount stays 0.
                for(int i = lookup.getSteps().size()-1; i >= 0 ; i--){
                    if(lookup.getSteps().get(i).getMinValue() <= total) {
                        fee = lookup.getSteps().get(i).getAmount();
                        break;
                    }
                }

                // The fixed part is added even when no step matched, so a total below every
                // threshold still costs lookupTableFixedFeeConvenience.
                fee += lookupTableFixedFeeConvenience;
            }

            // Runs for every fee type that reaches this point, including FLAT and LOOKUP_TABLE.
            if(roundUpConvenienceValue > 0) {
                fee = roundUpConvenienceFee(fee, roundUpConvenienceValue);
            }
        }
        return fee;
    }

    // rounds the fee up to the next multiple of roundUpValue
    private int roundUpConvenienceFee(int fee, int roundUpValue){
        int newFee = fee;

        int rem =  fee % roundUpValue;

        // Only a positive remainder triggers rounding: 137 with a step of 25 leaves 12, giving 137
        // - 12 + 25 = 150. Exact multiples and negative fees, whose remainder is not positive,
        // stay as they are.
        if(rem > 0){
            newFee = fee - rem + roundUpValue;
        }


        return newFee;
    }

    /**
     * Builds newline-separated name and value pairs for the convenience settings; the lookup table
     * id and the pre-authorization settings are not included.
     */
    public String getConvenienceToString(){
        String res = "";

        res += "isConveniencePaidByCustomer: " + isConveniencePaidByCustomer() + "\n";
        res += "convenienceType: " + getConvenienceType() + "\n";
        res += "conveniencePercentage: " + getConveniencePercentage() + "\n";
        res += "flatFeeConvenience: " + getFlatFeeConvenience() + "\n";
        res += "percentageConvenienceNotLess: " + getPercentageConvenienceNotLess() + "\n";
        res += "roundUpConvenienceValue: " + getRoundUpConvenienceValue() + "\n";
        res += "lookupTableFixedFeeConvenience: " + getLookupTableFixedFeeConvenience();

        return res;
    }


    /**
     * Scales the total by the factor and rounds up with Math.ceil. For example, total 999 with
     * factor 115 gives 1148.85, which becomes 1149.
     */
    public int getPreAuthValue(int total){
        return (int)Math.ceil(total * (getPreAuthTransactionFactor()/100.0));
    }

    /**
     * Appends to outList instead of replacing it, and the cast is unchecked, so an element of the
     * wrong type fails only when it is later used as T.
     */
    private <T> void readParcelableArray(Parcelable[] array, List<T> outList) {
        if (array != null) {
            T t;
            for (int i = 0; i < array.length; i++) {
                t = (T) array[i];
                outList.add(t);
            }
        }
    }

    public ArrayList<ModelCarField> getAddFields() {
        return addFields;
    }

    public void setAddFields(ArrayList<ModelCarField> addFields) {
        this.addFields = addFields;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Formats through PriceUtils only when currencyEnabled is exactly 1; any other value prints
     * the raw integer.
     */
    public String getTotalAsString() {
        if (currencyEnabled == 1) return PriceUtils.INSTANCE.priceToDisplay(total);
        else return Integer.toString(total);
    }

    public int getTipEnabled() {
        return tipEnabled;
    }

    public void setTipEnabled(int tipEnabled) {
        this.tipEnabled = tipEnabled;
    }

    public int getCurrencyEnabled() {
        return currencyEnabled;
    }

    public void setCurrencyEnabled(int currencyEnabled) {
        this.currencyEnabled = currencyEnabled;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public int getCashEnabled() {
        return cashEnabled;
    }

    public void setCashEnabled(int cashEnabled) {
        this.cashEnabled = cashEnabled;
    }

    public int getPaidInFull() {
        return paidInFull;
    }

    public void setPaidInFull(int paidInFull) {
        this.paidInFull = paidInFull;
    }

    public int getRequireEmployee() {
        return isRequireEmployee;
    }

    public void setRequireEmployee(int requireEmployee) {
        this.isRequireEmployee = requireEmployee;
    }

    public int isReceipt() {
        return isReceipt;
    }

    public void setIsReceipt(int isReceipt) {
        this.isReceipt = isReceipt;
    }

    public int getValidation() {
        return validation;
    }

    public void setValidation(int validation) {
        this.validation = validation;
    }

    public int getShowWhenBalanceIsZero() {
        return showWhenBalanceIsZero;
    }

    public void setShowWhenBalanceIsZero(int showWhenBalanceIsZero) {
        this.showWhenBalanceIsZero = showWhenBalanceIsZero;
    }

    /**
     * Resolves iconId to a drawable resource for the current theme; ids 0 and 1 share the cash
     * icon, and ids outside 0 to 6 give -1, which is not a valid resource id.
     */
    public int getIcon() {
        switch (getIconId()) {
            case 0:
                return (Config.getTheme() == R.style.Theme_Dark) ? R.drawable.payment_icon_1 : R.drawable.light_icon_payment_cash;
            case 1:
                return (Config.getTheme() == R.style.Theme_Dark) ? R.drawable.payment_icon_1 : R.drawable.light_icon_payment_cash;
            case 2:
                return (Config.getTheme() == R.style.Theme_Dark) ? R.drawable.payment_icon_2 : R.drawable.light_icon_payment_card;
            case 3:
                return (Config.getTheme() == R.style.Theme_Dark) ? R.drawable.payment_icon_3 : R.drawable.light_icon_payment_validation;
            case 4:
                return (Config.getTheme() == R.style.Theme_Dark) ? R.drawable.payment_icon_4 : R.drawable.light_icon_payment_comp;
            case 5:
                return (Config.getTheme() == R.style.Theme_Dark) ? R.drawable.payment_icon_5 : R.drawable.light_icon_payment_gift;
            case 6:
                return (Config.getTheme() == R.style.Theme_Dark) ? R.drawable.payment_icon_6 : R.drawable.light_icon_payment_star;
        }
        return -1;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public PaymentVisibility getPaymentVisibility() {
        return paymentVisibility;
    }

    public void setPaymentVisibility(PaymentVisibility paymentVisibility) {
        this.paymentVisibility = paymentVisibility;
    }

    public ArrayList<ModelCoupon> getListCoupons() {
        return listCoupons;
    }

    public void setListCoupons(ArrayList<ModelCoupon> listCoupons) {
        this.listCoupons = listCoupons;
    }

    public void addListCoupons(ModelCoupon coupon) {
        listCoupons.add(coupon);
    }

    public ArrayList<ModelCouponPartner> getListCouponsPartners() {
        return listCouponsPartners;
    }

    /**
     * Groups listCoupons into listCouponsPartners by partner id. The first coupon for a partner
     * creates that partner, with a blank coupon at index 0 followed by the real coupon. Existing
     * partners are not cleared, so each call appends the coupons to partners already in the list.
     */
    public void generatePartnersList() {
        ModelCouponPartner partner;
        for (ModelCoupon coupon : listCoupons) {
            partner = findPartnerById(coupon.getPartnerId());
            if (partner != null) {
                partner.getCoupons().add(coupon);
            } else {
                partner = new ModelCouponPartner();
                partner.setId(coupon.getPartnerId());
                // Falls back to the company name when the coupon carries no partner name.
                partner.setName(
                        (coupon.getPartnerName() != null) ? coupon.getPartnerName() : CompanyData.getName());
                partner.getCoupons().add(ModelCoupon.Companion.getBlankCoupon());
                partner.getCoupons().add(coupon);
                listCouponsPartners.add(partner);
            }
        }
        // Logs the payment id together with the resulting partner list.
        Log.v("Partners", (getId() + " partners " + listCouponsPartners));
    }

    /**
     * Linear search that returns the first partner with a matching id, or null when there is none.
     */
    public ModelCouponPartner findPartnerById(long partnerId) {
        ModelCouponPartner partner = null;
        for (ModelCouponPartner p : listCouponsPartners) {
            if (p.getId() == partnerId) {
                partner = p;
                break;
            }
        }
        return partner;
    }

    public FullPaymentType getFullPaymentType() {
        return fullPaymentType;
    }

    public void setFullPaymentType(FullPaymentType fullPaymentType) {
        this.fullPaymentType = fullPaymentType;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public long getAccountPaymentDefId() {
        return accountPaymentDefId;
    }

    public void setAccountPaymentDefId(long accountPaymentDefId) {
        this.accountPaymentDefId = accountPaymentDefId;
    }

    public boolean isSwipeEnable() {
        return isSwipeEnable;
    }

    public void setSwipeEnable(boolean swipeEnable) {
        isSwipeEnable = swipeEnable;
    }

    /**
     * Copies every field by hand, so a newly added field needs a line here too. The lists are new
     * ArrayList objects that hold the same element objects, so coupons and partners stay shared
     * between the copies.
     */
    public ModelPayment copy() {
        ModelPayment newModel = new ModelPayment();
        newModel.id = this.id;
        newModel.name = this.name;
        newModel.addFields = new ArrayList<>(this.addFields);
        newModel.fullPaymentType = this.fullPaymentType;
        newModel.total = this.total;
        newModel.tipEnabled = this.tipEnabled;
        newModel.currencyEnabled = this.currencyEnabled;
        newModel.cashEnabled = this.cashEnabled;
        newModel.paidInFull = this.paidInFull;
        newModel.validation = this.validation;
        newModel.paymentType = this.paymentType;
        newModel.isRequireEmployee = this.isRequireEmployee;
        newModel.isReceipt = this.isReceipt;
        newModel.iconId = this.iconId;
        newModel.listCoupons = new ArrayList<>(this.listCoupons);
        newModel.listCouponsPartners = new ArrayList<>(this.listCouponsPartners);
        newModel.paymentVisibility = this.paymentVisibility;
        newModel.isActive = this.isActive;
        newModel.accountPaymentDefId = this.accountPaymentDefId;
        newModel.showWhenBalanceIsZero = this.showWhenBalanceIsZero;
        newModel.isSwipeEnable = this.isSwipeEnable;
        newModel.allowPreAuthTransactions = this.allowPreAuthTransactions;
        newModel.suggestedTipType = this.suggestedTipType;
        // The array reference is shared, so writing a slot through getSuggestedTips on either copy
        // changes both.
        newModel.suggestedTips = this.suggestedTips;
        newModel.defaultSuggestedTip = this.defaultSuggestedTip;
        newModel.signatureDisabled = this.signatureDisabled;
        newModel.conveniencePaidByCustomer = this.conveniencePaidByCustomer;
        newModel.convenienceType = this.convenienceType;
        newModel.conveniencePercentage = this.conveniencePercentage;
        newModel.percentageConvenienceNotLess = this.percentageConvenienceNotLess;
        newModel.flatFeeConvenience = this.flatFeeConvenience;
        newModel.roundUpConvenienceValue = this.roundUpConvenienceValue;
        newModel.lookupTableFixedFeeConvenience = this.lookupTableFixedFeeConvenience;
        newModel.preAuthTransactionFactor = this.preAuthTransactionFactor;
        newModel.moneyPayment = this.moneyPayment;
        newModel.convenienceFeeLookupTableId = this.convenienceFeeLookupTableId;

        return newModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order of the Parcel constructor. paymentVisibility,
     * suggestedTipType, suggestedTips and convenienceType are each dereferenced or switched on, so
     * all four must be non-null before this runs.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags argument 0 is passed to each element's own writeToParcel.
        dest.writeParcelableArray(addFields.toArray(new Parcelable[addFields.size()]), 0);

        dest.writeInt(cashEnabled);
        dest.writeInt(currencyEnabled);
        dest.writeInt(iconId);
        dest.writeLong(id);
        dest.writeInt(isRequireEmployee);
        dest.writeInt(isReceipt);
        dest.writeParcelableArray(listCoupons.toArray(new Parcelable[listCoupons.size()]), 0);
        dest.writeString(name);
        dest.writeInt(paidInFull);
        dest.writeInt(validation);

        // The visibility goes out as its numeric code, which getPaymentVisibilityByCode turns back
        // into a constant.
        dest.writeInt(paymentVisibility.getCode());
        dest.writeInt(paymentType);
        dest.writeInt(tipEnabled);
        dest.writeInt(total);
        dest.writeLong(accountPaymentDefId);
        // fullPaymentType goes out by name, with an empty string standing for null, which the
        // reader's isEmpty check turns back into null.
        if (fullPaymentType != null) {
            dest.writeString(fullPaymentType.name());
        } else {
            dest.writeString("");
        }

        if(isSwipeEnable) {
            dest.writeInt(1);
        }else {
            dest.writeInt(0);
        }

        switch (this.suggestedTipType){
            case OFF : dest.writeInt(0); break;
            case PERCENT : dest.writeInt(1); break;
            case FIXED : dest.writeInt(2); break;
            default :  dest.writeInt(0); break;
        }

        // writeValue tags each element with its type, so null tips survive the round trip as null.
        dest.writeValue(this.suggestedTips[0]);
        dest.writeValue(this.suggestedTips[1]);
        dest.writeValue(this.suggestedTips[2]);

        dest.writeInt(this.defaultSuggestedTip);
        dest.writeInt(this.conveniencePaidByCustomer ? 1 : 0);

        // The codes 0 to 4 must stay in line with getConvenienceFeeTypeByCode.
        switch (this.convenienceType){
            case NO_FEE : dest.writeInt(0); break;
            case PERCENT : dest.writeInt(1); break;
            case FLAT : dest.writeInt(2); break;
            case FLAT_PERCENT : dest.writeInt(3); break;
            case LOOKUP_TABLE : dest.writeInt(4); break;
            default :  dest.writeInt(0); break;
        }

        dest.writeInt(this.conveniencePercentage);
        dest.writeInt(this.percentageConvenienceNotLess);
        dest.writeInt(this.flatFeeConvenience);
        dest.writeInt(this.roundUpConvenienceValue);
        dest.writeInt(this.lookupTableFixedFeeConvenience);

        // Written after the convenience fields, so it must be read at this same point.
        dest.writeParcelableArray(listCouponsPartners.toArray(new Parcelable[listCouponsPartners.size()]), 0);

        dest.writeInt(this.signatureDisabled ? 1 : 0);
        dest.writeInt(this.allowPreAuthTransactions ? 1 : 0);
        dest.writeInt(this.preAuthTransactionFactor);
        dest.writeInt(this.moneyPayment ? 1 : 0);
        dest.writeLong(this.convenienceFeeLookupTableId);
        dest.writeInt(this.isActive ? 1 : 0);
        dest.writeInt(this.showWhenBalanceIsZero);
    }

    /**
     * Returns the first payment in CompanyData's list with this type, or null; the result is the
     * shared instance, so calling copy first keeps changes from reaching the list.
     */
    public static ModelPayment getPaymentByType(int paymentType) {
        for (ModelPayment p : CompanyData.getPaymentsAll()) {
            if (p.getPaymentType() == paymentType) return p;
        }
        return null;
    }

    /**
     * Same first-match search as getPaymentByType, keyed on id.
     */
    public static ModelPayment getPaymentById(long id) {
        for (ModelPayment p : CompanyData.getPaymentsAll()) {
            if (p.getId() == id) return p;
        }
        return null;
    }

    /**
     * Same first-match search, keyed on accountPaymentDefId; this field is an id distinct from the
     * one getPaymentById matches.
     */
    public static ModelPayment getPaymentByAccountDefId(long id) {
        for (ModelPayment p : CompanyData.getPaymentsAll()) {
            if (p.getAccountPaymentDefId() == id) return p;
        }
        return null;
    }
}

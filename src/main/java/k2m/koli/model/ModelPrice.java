/*
 * Holds one price-list configuration and looks up configured lists by id in the shared list from
 * CompanyData.getPriceList(). The overnight charge window is stored in a local form and a UTC
 * form, and each getter returns the stored form or converts the other one through DateUtils, so
 * setting either side is enough. isValidNow turns the validFrom and validTo strings into
 * minute-resolution text and compares them with the current location time. Pricing data is kept in
 * several separate lists: flat PriceStep entries, per-day ModelStepPricingNew items and period
 * pricing items.
 */
package k2m.koli.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import k2m.koli.CompanyData;
import k2m.koli.model.enums.PricingColor;
import k2m.koli.utils.DateUtils;

public class ModelPrice {
    /**
     * Matched by findNameById and getPriceListById when searching the shared price list.
     */
    public long id;
    public String name;
    public boolean active;
    private String dayStartsTime;
    private int taxType;

    private boolean enableOvernightCharges;
    private int overnightChargesAmount;

    /**
     * Local and UTC forms of the overnight window; either can be null, and the paired getters fall
     * back to converting the other form, so only one of each pair needs to be set.
     */
    private Date overnightChargesFrom = null;
    private Date overnightChargesFromUTC = null;
    private Date overnightChargesTo = null;
    private Date overnightChargesToUTC = null;

    private int constantPrice;
    private PricingColor pricingColor;

    private int isOvernightPricing;

    /**
     * A list holding exactly one step is what isFlatFee reports as a flat fee.
     */
    private ArrayList<PriceStep> priceSteps = new ArrayList<>();
    @Deprecated
    private ArrayList<ModelPeriodPricingItem> periodPricingItems = new ArrayList<>();
    private ArrayList<PeriodPricing2> periodPricing2Items = new ArrayList<>();

    private ArrayList<ModelStepPricingNew> newPricingItems = new ArrayList<>();
    private int pricingType = 1;

    private boolean isFreeParkingEnabled = false;
    private int freeParking = 0;

    private int lockPricing;
    private boolean isForLandlord = false;
    /**
     * Two separate exclusion lists; getNotAllowedPaymentsIds(boolean) chooses between them.
     */
    private List<Long> notAllowedPaymentsIds = new ArrayList<>();
    private List<Long> notAllowedNonBillToRoomPaymentsIds = new ArrayList<>();
    private int oneTimeCharge = 0;

    private boolean mandatoryPrepay = false;

    private String validFrom;
    private String validTo;

    /**
     * setTaxIds can store null, but getTaxIds replaces a null with a new empty list before
     * returning it.
     */
    private ArrayList<Long> taxIds = new ArrayList<>();

    /**
     * Scans the shared list linearly and returns the name of the first entry whose id matches, or
     * null when the list is null or nothing matches; CompanyData.getPriceList() is called again at
     * each step.
     */
    public static String findNameById(long id){
        if(CompanyData.getPriceList() == null) return null;

        for (int i = 0; i < CompanyData.getPriceList().size(); i++) {
            if (CompanyData.getPriceList().get(i).id == id) {
                return CompanyData.getPriceList().get(i).name;
            }
        }
        return null;
    }

    /**
     * Same scan as findNameById but returns the entry itself; if ids repeat, the earliest entry
     * wins.
     */
    public static ModelPrice getPriceListById(long id){
        if(CompanyData.getPriceList() == null) return null;

         for (int i = 0; i < CompanyData.getPriceList().size(); i++) {
            if (CompanyData.getPriceList().get(i).id == id) {
                return CompanyData.getPriceList().get(i);
            }
        }
        return null;
    }

    public String getDayStartsTime() {
        return dayStartsTime;
    }

    public void setDayStartsTime(String dayStartsTime) {
        this.dayStartsTime = dayStartsTime;
    }

    public int getOneTimeCharge() {
        return oneTimeCharge;
    }

    public void setOneTimeCharge(int oneTimeCharge) {
        this.oneTimeCharge = oneTimeCharge;
    }

    public int getPricingType() {
        return pricingType;
    }

    public void setPricingType(int pricingType) {
        this.pricingType = pricingType;
    }

    @Deprecated
    public ArrayList<ModelPeriodPricingItem> getPeriodPricingItems() {
        return periodPricingItems;
    }

    @Deprecated
    public void setPeriodPricingItems(ArrayList<ModelPeriodPricingItem> periodPricingItems) {
        this.periodPricingItems = periodPricingItems;
    }

    public ArrayList<PeriodPricing2> getPeriodPricing2Items() {
        return periodPricing2Items;
    }

    public void setPeriodPricing2Items(ArrayList<PeriodPricing2> periodPricing2Items) {
        this.periodPricing2Items = periodPricing2Items;
    }

    public boolean isForLandlord() {
        return isForLandlord;
    }

    public void setForLandlord(boolean forLandlord) {
        isForLandlord = forLandlord;
    }

    public ArrayList<PriceStep> getPriceSteps() {
        return priceSteps;
    }

    public void setPriceSteps(ArrayList<PriceStep> priceSteps) {
        this.priceSteps = priceSteps;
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

    public ArrayList<ModelStepPricingNew> getNewPricingItems() {
        return newPricingItems;
    }

    public void setNewPricingItems(ArrayList<ModelStepPricingNew> newPricingItems) {
        this.newPricingItems = newPricingItems;
    }

    public boolean isMandatoryPrepay() {
        return mandatoryPrepay;
    }

    public void setMandatoryPrepay(boolean mandatoryPrepay) {
        this.mandatoryPrepay = mandatoryPrepay;
    }

    /**
     * True only for a non-null list with exactly one step; an empty list, or one with two or more
     * steps, is not a flat fee.
     */
    public boolean isFlatFee(){
        return priceSteps != null && priceSteps.size() == 1;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEnableOvernightCharges() {
        return enableOvernightCharges;
    }

    public void setEnableOvernightCharges(boolean enableOvernightCharges) {
        this.enableOvernightCharges = enableOvernightCharges;
    }

    public int getOvernightChargesAmount() {
        return overnightChargesAmount;
    }

    public void setOvernightChargesAmount(int overnightChargesAmount) {
        this.overnightChargesAmount = overnightChargesAmount;
    }

    /**
     * Returns the stored local date if there is one, otherwise a new Date converted from the UTC
     * value with DateUtils.toLocationTimeMillis, and null when neither is set.
     */
    public Date getOvernightChargesFrom() {
        if(overnightChargesFrom != null) {
            return overnightChargesFrom;
        } else if(overnightChargesFromUTC != null) {
            return new Date(DateUtils.toLocationTimeMillis(overnightChargesFromUTC.getTime()));
        }
        return null;
    }

    public void setOvernightChargesFrom(Date overnightChargesFrom) {
        this.overnightChargesFrom = overnightChargesFrom;
    }

    /**
     * Reverse of getOvernightChargesFrom: returns the stored UTC value first, otherwise converts
     * the local date with DateUtils.toServerTimeMillis.
     */
    public Date getOvernightChargesFromUTC() {
        if(overnightChargesFromUTC != null) {
            return overnightChargesFromUTC;
        } else if(overnightChargesFrom != null) {
            return new Date(DateUtils.toServerTimeMillis(overnightChargesFrom.getTime()));
        }
        return null;
    }

    public void setOvernightChargesFromUTC(Date overnightChargesFromUTC) {
        this.overnightChargesFromUTC = overnightChargesFromUTC;
    }

    /**
     * Same fallback as getOvernightChargesFrom, applied to the end of the window.
     */
    public Date getOvernightChargesTo() {
        if(overnightChargesTo != null) {
            return overnightChargesTo;
        } else if(overnightChargesToUTC != null) {
            return new Date(DateUtils.toLocationTimeMillis(overnightChargesToUTC.getTime()));
        }
        return null;
    }

    public void setOvernightChargesTo(Date overnightChargesTo) {
        this.overnightChargesTo = overnightChargesTo;
    }

    /**
     * Same fallback as getOvernightChargesFromUTC, applied to the end of the window.
     */
    public Date getOvernightChargesToUTC() {
        if(overnightChargesToUTC != null) {
            return overnightChargesToUTC;
        } else if(overnightChargesTo != null) {
            return new Date(DateUtils.toServerTimeMillis(overnightChargesTo.getTime()));
        }
        return null;
    }

    public void setOvernightChargesToUTC(Date overnightChargesToUTC) {
        this.overnightChargesToUTC = overnightChargesToUTC;
    }

    public boolean getIsFreeParkingEnabled(){
        return isFreeParkingEnabled;
    }

    public void setIsFreeParkingEnabled(boolean isFreeParkingEnabled){
        this.isFreeParkingEnabled = isFreeParkingEnabled;
    }

    public int getFreeParking(){
        return freeParking;
    }

    public void setFreeParking(int freeParking){
        this.freeParking = freeParking;
    }

    public PricingColor getPricingColor() {
        return pricingColor;
    }

    public void setPricingColor(PricingColor pricingColor) {
        this.pricingColor = pricingColor;
    }

    public int getConstantPrice() {
        return constantPrice;
    }

    public void setConstantPrice(int constantPrice) {
        this.constantPrice = constantPrice;
    }

    public int getIsOvernightPricing() {
        return isOvernightPricing;
    }

    public void setIsOvernightPricing(int isOvernightPricing) {
        this.isOvernightPricing = isOvernightPricing;
    }

    public int getLockPricing() {
        return lockPricing;
    }

    public void setLockPricing(int lockPricing) {
        this.lockPricing = lockPricing;
    }

    /**
     * true selects the non-bill-to-room list and false the general one; the field itself is
     * returned, so changes to it affect this price list.
     */
    public List<Long> getNotAllowedPaymentsIds(boolean nonBillToRoom) {
        return nonBillToRoom ? notAllowedNonBillToRoomPaymentsIds : notAllowedPaymentsIds;
    }

    public List<Long> getNotAllowedPaymentsIdsList() {
        return notAllowedPaymentsIds;
    }

    public void setNotAllowedPaymentsIds(List<Long> notAllowedPaymentsIds) {
        this.notAllowedPaymentsIds = notAllowedPaymentsIds;
    }

    public List<Long> getNotAllowedNonBillToRoomPaymentsIds() {
        return notAllowedNonBillToRoomPaymentsIds;
    }

    public void setNotAllowedNonBillToRoomPaymentsIds(List<Long> notAllowedNonBillToRoomPaymentsIds) {
        this.notAllowedNonBillToRoomPaymentsIds = notAllowedNonBillToRoomPaymentsIds;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    /**
     * Both bounds must hold; a null, empty or unparsable bound leaves that side open, so a price
     * list with neither bound is always valid.
     */
    public boolean isValidNow(){
        return checkValidTo() && checkValidFrom();
    }

    public ArrayList<Long> getTaxIds() {
        if(taxIds == null) taxIds = new ArrayList<>();
        return taxIds;
    }

    public void setTaxIds(ArrayList<Long> taxIds) {
        this.taxIds = taxIds;
    }

    public int getTaxType() {
        return taxType;
    }

    public void setTaxType(final int taxType) {
        this.taxType = taxType;
    }

    /**
     * Parses validTo as yyyy-MM-dd'T'HH:mm:ss, reformats it as yyyy-MM-dd HH:mm, and compares it
     * as text with the current location time in the same pattern. Seconds are dropped, so the
     * whole final minute still counts: a validTo ending at 14:30:59 becomes 14:30, and a current
     * time of 14:30 passes while 14:31 fails.
     */
    private boolean checkValidTo(){
        if(validTo == null || validTo.length() == 0){
            return true;
        }else{
            SimpleDateFormat formatFrom = DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            SimpleDateFormat formatTo = DateUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm");
            // Stays empty when parsing throws; the exception is only printed, and the empty value
            // is then read as a missing bound.
            String validToStr = "";
            try {
                Date date = formatFrom.parse(validTo);
                validToStr = formatTo.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // an unparsable date does not restrict validity
            if(validToStr.length() == 0) return true;
            else{
                String currentDateStr = formatTo.format(new Date(DateUtils.getCurrentLocationTimeMillis()));
                // Both strings have fixed-width, zero-padded fields, so text order matches time
                // order; a result of 0 means the same minute, which still counts as valid.
                int compare = currentDateStr.compareToIgnoreCase(validToStr);
                return compare <= 0;
            }
        }
    }

    /**
     * Mirror of checkValidTo for the start bound: it passes when the current minute equals or
     * comes after validFrom's minute, so a validFrom of 09:15:40 already holds at 09:15.
     */
    private boolean checkValidFrom(){
        if(validFrom == null || validFrom.length() == 0){
            return true;
        }else{
            SimpleDateFormat formatFrom = DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            SimpleDateFormat formatTo = DateUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm");
            String validFromStr = "";
            try {
                Date date = formatFrom.parse(validFrom);
                validFromStr = formatTo.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A failed parse leaves the string empty, so the start bound is ignored, just as
            // checkValidTo ignores an unparsable end bound.
            if(validFromStr.length() == 0) return true;
            else{
                String currentDateStr = formatTo.format(new Date(DateUtils.getCurrentLocationTimeMillis()));
                int compare = currentDateStr.compareToIgnoreCase(validFromStr);
                return compare >= 0;
            }
        }
    }

    /**
     * Builds a PriceStep from its two values without adding it to any list; callers must put it
     * into priceSteps themselves.
     */
    public static PriceStep getPriceStep(int minTime, int value){
        PriceStep priceStep = new PriceStep();
        priceStep.setMinTime(minTime);
        priceStep.setValue(value);
        return priceStep;
    }

    /**
     * Returns the first item whose day of week equals the argument, or null if none does. The
     * value is matched as stored, with no range check. A newPricingItems set to null makes the
     * loop throw a NullPointerException.
     */
    public ModelStepPricingNew getPriceStepsForDayOfWeek(int dayOfWeek){
        for(ModelStepPricingNew day : newPricingItems){
            if(day.getDayOfWeek() == dayOfWeek) return day;
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * A single step of a price list that pairs a minimum time with a value; its fields are
     * package-visible and are also set through the setters or through ModelPrice.getPriceStep.
     */
    public static class PriceStep {
        int minTime;
        int value;

        public int getMinTime() {
            return minTime;
        }

        public void setMinTime(int minTime) {
            this.minTime = minTime;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }
}

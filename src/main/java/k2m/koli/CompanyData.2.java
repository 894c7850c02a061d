package k2m.koli;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import k2m.koli.model.AccessRights;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.ModelArea;
import k2m.koli.model.ModelHonkConfig;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.model.enums.PricingColor;
import k2m.koli.task.GetPaymentForCars;
import k2m.koli.task.LoginData;
import k2m.koli.utils.ButtonConfiguration;
import k2m.koli.utils.CarDetailsField;
import k2m.koli.utils.CarDetailsFieldConfiguration;
import k2m.koli.utils.LockerBoxConfiguration;
import k2m.koli.utils.MarkAsPaidAction;
import k2m.koli.utils.RequestCarAction;

/*
 * Holds the company's settings and their static accessors.
 */
public class CompanyData implements GetPaymentForCars.GetCarPaymentCallback, Serializable {
    public enum LOCATION_TYPE {
        STANDARD(0),
        HOTEL(1),
        AIRPORT(2);

        private int intValue;

        LOCATION_TYPE(int intValue) {
            this.intValue = intValue;
        }

        /**
         * Lookup goes by the int id, not by ordinal, so reordering constants is harmless but ids
         * must stay unique; with a duplicate, the earlier constant wins. An id with no matching
         * constant is treated as STANDARD rather than failing.
         */
        public static LOCATION_TYPE getLocationTypeById(int locationTypeId) {
            for (LOCATION_TYPE type : LOCATION_TYPE.values()) {
                if (type.intValue == locationTypeId) {
                    return type;
                }
            }

            return STANDARD;
        }
    }

    public enum AFTER_MARK_AS_PAID_ACTION {
        NOTHING,
        STOP_TIMER,
        GRACE_PERIOD
    }

    /**
     * Decides which devices a honk notification is sent to.
     * Unknown values fall back to ONLY_KEY_CONTROLLER.
     */
    public enum HONK_NOTIFICATION_TYPE {
        ONLY_KEY_CONTROLLER(0),
        ALL_DEVICES(1),
        SPOT_STARTS_WITH(2),
        DIFFERENT_IN_AREAS(3);

        private int value;

        HONK_NOTIFICATION_TYPE(int value) {
            this.value = value;
        }

        /**
         * Matches on value, not ordinal. Values must stay unique, since the first constant with a
         * matching value wins.
         */
        public static HONK_NOTIFICATION_TYPE getHonkTypeByValue(int value) {
            for (HONK_NOTIFICATION_TYPE honkType : HONK_NOTIFICATION_TYPE.values()) {
                if (honkType.value == value) {
                    return honkType;
                }
            }

            return ONLY_KEY_CONTROLLER;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Orders areas by name with String.compareTo, which is case-sensitive: "garage", "Zone B" and
     * "Atrium" sort as "Atrium", "Zone B", "garage", because capitals come before lowercase
     * letters. A null name throws. Being static, it is never part of the serialized state.
     */
    private static final transient Comparator<ModelArea> area_comparator = new Comparator<ModelArea>() {
        @Override
        public int compare(ModelArea lhs, ModelArea rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }
    };

    public static String getConvenienceFeeText() {
        return getInstance().convenienceFeeText;
    }

    public static void setConvenienceFeeText(String convenienceFeeText) {
        getInstance().convenienceFeeText = convenienceFeeText;
    }

    public static String getWelcomeMsg() {
        return getInstance().welcomeMsg;
    }

    public static void setWelcomeMsg(String welcomeMsg) {
        getInstance().welcomeMsg = welcomeMsg;
    }

    public static String getWelcomeMsgRequestDisabled() {
        return getInstance().welcomeMsgRequestDisabled;
    }

    public static void setWelcomeMsgRequestDisabled(String welcomeMsgRequestDisabled) {
        getInstance().welcomeMsgRequestDisabled = welcomeMsgRequestDisabled;
    }

    public static String getLinkForValetList() {
        return getInstance().linkForValetList;
    }

    public static void setLinkForValetList(String linkForValetList) {
        getInstance().linkForValetList = linkForValetList;
    }

    public static AFTER_MARK_AS_PAID_ACTION getAfterMarkAsPaidAction() {
        return getInstance().afterMarkAsPaidAction;
    }

    public static void setAfterMarkAsPaidAction(AFTER_MARK_AS_PAID_ACTION action) {
        getInstance().afterMarkAsPaidAction = action;
    }

    public static boolean isApplyAfterPayActionToRequest() {
        return getInstance().applyAfterPayActionToRequest;
    }

    public static void setApplyAfterPayActionToRequest(boolean applyAfterPayActionToRequest) {
        getInstance().applyAfterPayActionToRequest = applyAfterPayActionToRequest;
    }

    public static boolean isPaymentRequiredForWCB() {
        return getInstance().paymentRequiredForWCB;
    }

    public static void setPaymentRequiredForWCB(boolean paymentRequiredForWCB) {
        getInstance().paymentRequiredForWCB = paymentRequiredForWCB;
    }

    public static boolean isAfterLogin() {
        return getInstance().isAfterLogin;
    }

    public static void setAfterLogin(boolean afterLogin) {
        getInstance().isAfterLogin = afterLogin;
    }

    /**
     * Stores the list by reference, so later changes to the caller's list show up here. The color
     * flag is not recomputed.
     */
    public static void setPriceLists(ArrayList<ModelPrice> lists) {
        getInstance().priceLists = lists;
    }

    /**
     * Returns the stored list itself, not a copy, so changes a caller makes are seen by every
     * other reader.
     */
    public static ArrayList<ModelPrice> getPriceList() {
        return getInstance().priceLists;
    }

    public static void setAreaWithOpenShiftIdsList(ArrayList<Long> value) {
        getInstance().areaWithOpenShiftIdsList = value;
    }

    /**
     * Builds a new list of areas that have an open shift, leaving out the current area,
     * key-control areas and self-park areas, sorted by name. The open-shift id list must be set
     * first, because a null list throws here. For areas 1 (current, open), 2 (open) and 3 (open,
     * key control), only area 2 is returned.
     */
    public static ArrayList<ModelArea> getOpenShiftAreaListWithoutActive() {
        ArrayList<ModelArea> openShiftAreaListWithoutActive = new ArrayList<>();

        for (ModelArea area : getAreaList()) {
            if (area.getId() != getAreaId() && getInstance().areaWithOpenShiftIdsList.contains(area.getId())
                    && !area.isKeyControl() && !area.isSelfPark()) {
                openShiftAreaListWithoutActive.add(area);
            }
        }

        // Sorting the fresh list leaves the stored area list in its original order.
        Collections.sort(openShiftAreaListWithoutActive, area_comparator);
        return openShiftAreaListWithoutActive;
    }

    /**
     * Returns the first price with this id, or null when none matches. The price list must be set,
     * since iterating a null list throws.
     */
    public static ModelPrice getPricingById(long pricingId) {
        for (ModelPrice price : getPriceList()) {
            if (price.getId() == pricingId) {
                return price;
            }
        }

        return null;
    }

    /**
     * Only a flag of exactly 1 counts as overnight; any other value is treated as not overnight.
     * Returns a new list each call.
     */
    public static List<ModelPrice> getOvernightPricings() {
        List<ModelPrice> ovPricings = new ArrayList<>();
        for (ModelPrice price : CompanyData.getPriceList()) {
            if (price.getIsOvernightPricing() == 1) {
                ovPricings.add(price);
            }
        }
        return ovPricings;
    }

    /**
     * Unlike the other price lookups, this one tolerates a null price list and answers false. It
     * stops at the first price with the given id, so a later duplicate id with a different flag is
     * never seen. An unknown id also gives false.
     */
    public static boolean isPricingOvernightPricing(long pricingId) {
        if (CompanyData.getPriceList() == null) {
            return false;
        }
        for (ModelPrice price : CompanyData.getPriceList()) {
            if (price.getId() == pricingId && price.getIsOvernightPricing() == 1) {
                return true;
            } else if (price.getId() == pricingId) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the first price with the given color, or null. Passing null returns the first price
     * that has no color at all.
     */
    public static ModelPrice getPricingByColor(PricingColor color) {
        for (ModelPrice price : getPriceList()) {
            if (price.getPricingColor() == color) {
                return price;
            }
        }

        return null;
    }

    /**
     * Rescans the price list on every call and is true as soon as one price has any color. An
     * empty list gives false and a null list throws.
     */
    public static boolean calculateAnyPricingOfColor() {
        for (ModelPrice price : getPriceList()) {
            if (price.getPricingColor() != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * This cached flag is not derived from the price list. setPriceLists leaves it unchanged, and
     * it only changes through setAnyPricingOfColor, so it can disagree with
     * calculateAnyPricingOfColor.
     */
    public static boolean isAnyPricingOfColor() {
        return getInstance().anyPricingOfColor;
    }

    public static void setAnyPricingOfColor(boolean anyPricingOfColor) {
        getInstance().anyPricingOfColor = anyPricingOfColor;
    }

    public static String getCurrentAppUrl() {
        return getInstance().currentAppUrl;
    }

    public static void setCurrentAppUrl(String currentAppUrl) {
        getInstance().currentAppUrl = currentAppUrl;
    }

    public static String getCurrentAppCheckSum() {
        return getInstance().currentAppCheckSum;
    }

    public static void setCurrentAppCheckSum(String currentAppCheckSum) {
        getInstance().currentAppCheckSum = currentAppCheckSum;
    }

    public static int getIsDedicatedSpotEnabled() {
        return getInstance().isDedicatedSpotEnabled;
    }

    public static void setIsDedicatedSpotEnabled(int isDedicatedSpotEnabled) {
        getInstance().isDedicatedSpotEnabled = isDedicatedSpotEnabled;
    }

    public static boolean getIsReservationEnabled() {
        return getInstance().isReservationEnabled;
    }

    public static void setIsReservationEnabled(boolean isReservationEnabled) {
        getInstance().isReservationEnabled = isReservationEnabled;
    }

    public static boolean isSpeedCheckEnabled() {
        return getInstance().isSpeedCheckEnabled;
    }

    public static void setSpeedCheckEnabled(boolean speedCheckEnabled) {
        getInstance().isSpeedCheckEnabled = speedCheckEnabled;
    }

    public static int getSpeedCheckDamagePhotoLimit() {
        return getInstance().speedCheckDamagePhotoLimit;
    }

    public static void setSpeedCheckDamagePhotoLimit(int speedCheckDamagePhotoLimit) {
        getInstance().speedCheckDamagePhotoLimit = speedCheckDamagePhotoLimit;
    }

    public static boolean isLoggerEnabled() {
        return getInstance().isLoggerEnabled;
    }

    public static void setLoggerEnabled(boolean loggerEnabled) {
        getInstance().isLoggerEnabled = loggerEnabled;
    }

    public static boolean isEmailShiftReport() {
        return getInstance().emailShiftReport;
    }

    public static void setEmailShiftReport(boolean emailShiftReport) {
        getInstance().emailShiftReport = emailShiftReport;
    }

    public static boolean isShowAllEmployees() {
        return getInstance().showAllEmployees;
    }

    public static void setShowAllEmployees(boolean showAllEmployees) {
        getInstance().showAllEmployees = showAllEmployees;
    }

    public static void setDeviceId(String deviceId) {
        getInstance().deviceId = deviceId;
    }

    public static String getDeviceId() {
        return getInstance().deviceId;
    }

    public static void setBumpTheLine(boolean bumpTheLine) {
        getInstance().enableBumpTheLine = bumpTheLine;
    }

    public static boolean isBumpTheLine() {
        return getInstance().enableBumpTheLine;
    }

    public static void setEnableValetToOrderXpress(boolean value) {
        getInstance().enableValetToOrderXpress = value;
    }

    public static boolean isEnableValetToOrderXpress() {
        return getInstance().enableValetToOrderXpress;
    }

    public static void setBumpTheLinePrice(int bumpTheLinePrice) {
        getInstance().bumpTheLinePrice = bumpTheLinePrice;
    }

    public static int getBumpTheLinePrice() {
        return getInstance().bumpTheLinePrice;
    }

    public static void setMaxBumpTheLineCount(int maxBumpTheLineCount) {
        getInstance().maxBumpTheLineCount = maxBumpTheLineCount;
    }

    public static int getMaxBumpTheLineCount() {
        return getInstance().maxBumpTheLineCount;
    }

    /**
     * Car statuses are on when either lost keys or the bellman module is enabled.
     */
    public static boolean isCarStatusesEnable() {
        return CompanyData.isLostKeys() || CompanyData.isBellmanModuleEnabled();
    }

    public static boolean isHideMarkAsPaidButton() {
        return getInstance().hideMarkAsPaidButton;
    }

    public static void setHideMarkAsPaidButton(boolean hideMarkAsPaidButton) {
        getInstance().hideMarkAsPaidButton = hideMarkAsPaidButton;
    }

    public static RequestCarAction getRequestCarAction() {
        return getInstance().requestCarAction;
    }

    public static void setRequestCarAction(RequestCarAction requestCarAction) {
        getInstance().requestCarAction = requestCarAction;
    }

    public static boolean isPromptForPaymentAfterRequest() {
        return getInstance().promptForPaymentAfterRequest;
    }

    public static void setPromptForPaymentAfterRequest(boolean promptForPaymentAfterRequest) {
        getInstance().promptForPaymentAfterRequest = promptForPaymentAfterRequest;
    }

    public static MarkAsPaidAction getMarkAsPaidAction() {
        return getInstance().markAsPaidAction;
    }

    public static void setMarkAsPaidAction(MarkAsPaidAction markAsPaidAction) {
        getInstance().markAsPaidAction = markAsPaidAction;
    }

    public static RequestCarAction getRequestCarAfterPaymentAction() {
        return getInstance().requestCarAfterPaymentAction;
    }

    public static void setRequestCarAfterPaymentAction(RequestCarAction requestCarAfterPaymentAction) {
        getInstance().requestCarAfterPaymentAction = requestCarAfterPaymentAction;
    }

    public static ButtonConfiguration getTicketInfoButtonConfig() {
        return getInstance().ticketInfoButtonConfig;
    }

    public static void setTicketInfoButtonConfig(ButtonConfiguration ticketInfoButtonConfig) {
        getInstance().ticketInfoButtonConfig = ticketInfoButtonConfig;
    }

    public static LockerBoxConfiguration getLockerBoxConfiguration() {
        return getInstance().lockerBoxConfiguration;
    }

    public static void setLockerBoxConfiguration(LockerBoxConfiguration lockerBoxConfiguration) {
        getInstance().lockerBoxConfiguration = lockerBoxConfiguration;
    }

    public static AccessRights getAccessRights() {
        return getInstance().accessRights;
    }

    public static void setAccessRights(AccessRights accessRights) {
        getInstance().accessRights = accessRights;
    }

    public static LOCATION_TYPE getLocationType() {
        return getInstance().locationType;
    }

    public static void setLocationType(LOCATION_TYPE locationType) {
        getInstance().locationType = locationType;
    }

    public static int getCarFieldCount() {
        return getInstance().carFieldCount;
    }

    public static void setCarFieldCount(int carFieldCount) {
        getInstance().carFieldCount = carFieldCount;
    }

    public static long getCheckoutPricingId() {
        return getInstance().checkoutPricingId;
    }

    public static void setCheckoutPricingId(long checkoutPricingId) {
        getInstance().checkoutPricingId = checkoutPricingId;
    }

    public static boolean isAutomaticCheckout() {
        return getInstance().automaticCheckout;
    }

    public static void setAutomaticCheckout(boolean automaticCheckout) {
        getInstance().automaticCheckout = automaticCheckout;
    }

    public static boolean isCheckoutDateRequired() {
        return getInstance().checkoutDateRequired;
    }

    public static void setCheckoutDateRequired(boolean checkoutDateRequired) {
        getInstance().checkoutDateRequired = checkoutDateRequired;
    }

    public static long getDefaultCheckoutTimeUTC() {
        return getInstance().defaultCheckoutTimeUTC;
    }

    public static void setDefaultCheckoutTimeUTC(long value) {
        getInstance().defaultCheckoutTimeUTC = value;
    }

    public static boolean isEnableRoomNumberField() {
        return getInstance().enableRoomNumberField;
    }

    public static void setEnableRoomNumberField(boolean enableRoomNumberField) {
        getInstance().enableRoomNumberField = enableRoomNumberField;
    }

    public static ArrayList<ArrivalOrderItem> getArrivalFieldsOrder() {
        return getInstance().arrivalFieldsOrder;
    }

    public static long getOvernightReportVALPricingDefId() {
        return getInstance().overnightReportVALPricingDefId;
    }

    public static void setOvernightReportVALPricingDefId(long overnightReportVALPricingDefId) {
        getInstance().overnightReportVALPricingDefId = overnightReportVALPricingDefId;
    }

    public static long getOvernightReportLocalTime() {
        return getInstance().overnightReportLocalTime;
    }

    public static void setOvernightReportLocalTime(long overnightReportLocalTime) {
        getInstance().overnightReportLocalTime = overnightReportLocalTime;
    }

    public static boolean isEnableSpotOnArrival() {
        return getInstance().enableSpotOnArrival;
    }

    public static void setEnableSpotOnArrival(boolean enableSpotOnArrival) {
        getInstance().enableSpotOnArrival = enableSpotOnArrival;
    }

    public static void setArrivalFieldsOrder(ArrayList<ArrivalOrderItem> arrivalFieldsOrder) {
        getInstance().arrivalFieldsOrder = arrivalFieldsOrder;
    }

    /**
     * Items without a type are skipped. The first item of the requested type wins, and null is
     * returned when none matches. The arrival field order must be set before this is called.
     */
    public static ArrivalOrderItem getArrivalOrderItemByType(ArrivalOrderViewItemType type) {
        for (ArrivalOrderItem item : getArrivalFieldsOrder()) {
            if (item.getTypeId() != null && item.getTypeId() == type) {
                return item;
            }
        }

        return null;
    }

    public static CarDetailsFieldConfiguration getCarDetailsFieldConfiguration() {
        return getInstance().carDetailsFieldConfiguration;
    }

    public static void setCarDetailsFieldConfiguration(CarDetailsFieldConfiguration value) {
        getInstance().carDetailsFieldConfiguration = value;
    }

    public static HashMap<Long, LoginData.TaxConnectionModel> getPricingTaxConnection() {
        return getInstance().pricingTaxConnection;
    }

    public static void setPricingTaxConnection(HashMap<Long, LoginData.TaxConnectionModel> pricingTaxConnection) {
        getInstance().pricingTaxConnection = pricingTaxConnection;
    }

    public static int getTenantTicketIdEnabled() {
        return getInstance().tenantTicketIdEnabled;
    }

    public static void setTenantTicketIdEnabled(int tenantTicketIdEnabled) {
        getInstance().tenantTicketIdEnabled = tenantTicketIdEnabled;
    }

    public static boolean isCustomerArrivalScreenEnabled() {
        return getInstance().customerArrivalScreenEnabled;
    }

    public static void setCustomerArrivalScreenEnabled(boolean customerArrivalScreenEnabled) {
        getInstance().customerArrivalScreenEnabled = customerArrivalScreenEnabled;
    }

    public static boolean isCustomerArrivalSignatureEnabled() {
        return getInstance().customerArrivalSignatureEnabled;
    }

    public static void setCustomerArrivalSignatureEnabled(boolean customerArrivalSignatureEnabled) {
        getInstance().customerArrivalSignatureEnabled = customerArrivalSignatureEnabled;
    }

    public static boolean isCustomerArrivalPhotoEnabled() {
        return getInstance().customerArrivalPhotoEnabled;
    }

    public static void setCustomerArrivalPhotoEnabled(boolean customerArrivalPhotoEnabled) {
        getInstance().customerArrivalPhotoEnabled = customerArrivalPhotoEnabled;
    }

    /**
     * The field list for the given car comes from the car details configuration, which must be
     * set. Null entries in that list are skipped, and an empty list gives false.
     */
    public static boolean carDetailsConfigurationContainsFieldByTypeId(int fieldTypeId, CarData carDataToCheck) {
        List<CarDetailsField> fields = CompanyData.getCarDetailsFieldConfiguration().getConfigForCar(carDataToCheck);
        for (CarDetailsField field : fields) {
            if (field != null && field.getField() == fieldTypeId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a new list of the landlord prices. A null stored list throws.
     */
    public static ArrayList<ModelPrice> getPriceListForLandlord() {
        ArrayList<ModelPrice> tmpPriceList = new ArrayList<>();
        for (ModelPrice price : getInstance().priceLists) {
            if (price.isForLandlord()) {
                tmpPriceList.add(price);
            }
        }

        return tmpPriceList;
    }

    /**
     * Returns a new list. The stored price list is read directly and must not be null.
     */
    public static ArrayList<ModelPrice> getActivePriceList() {
        ArrayList<ModelPrice> tmpPriceList = new ArrayList<>();
        for (ModelPrice price : getInstance().priceLists) {
            // isValidNow is evaluated on every call, so the same stored list can give a different
            // result later.
            if (price.isActive() && price.isValidNow()) {
                tmpPriceList.add(price);
            }
        }

        return tmpPriceList;
    }

    public static ArrayList<String> getLostTezCards() {
        return getInstance().lostTezCards;
    }

    public static void setLostTezCards(ArrayList<String> models) {
        getInstance().lostTezCards = models;
    }

    public static boolean isTezCardRequired() {
        return getInstance().isTezCardRequired;
    }

    public static void setTezCardRequired(boolean tezCardRequired) {
        getInstance().isTezCardRequired = tezCardRequired;
    }
    public static boolean isTezCardOnly() {
        return getInstance().tezCardOnly;
    }

    public static void setTezCardOnly(boolean tezCardOnly) {
        getInstance().tezCardOnly = tezCardOnly;
    }

    public static boolean isTEZTicketBarcodeReaderEnabled() {
        return getInstance().isTEZTicketBarcodeReaderEnabled;
    }

    public static void setTEZTicketBarcodeReaderEnabled(boolean TEZTicketBarcodeReaderEnabled) {
        getInstance().isTEZTicketBarcodeReaderEnabled = TEZTicketBarcodeReaderEnabled;
    }

    public static boolean isPromptCashierForCustomerHere() {
        return getInstance().promptCashierForCustomerHere;
    }

    public static void setPromptCashierForCustomerHere(boolean promptCashierForCustomerHere) {
        getInstance().promptCashierForCustomerHere = promptCashierForCustomerHere;
    }

    public static boolean isDisableTextOnRecheck() {
        return getInstance().disableTextOnRecheck;
    }

    public static void setDisableTextOnRecheck(boolean disableTextOnRecheck) {
        getInstance().disableTextOnRecheck = disableTextOnRecheck;
    }

    public static boolean isExcessiveLimitEnabled() {
        return getInstance().excessiveLimitEnabled;
    }

    public static void setExcessiveLimitEnabled(boolean excessiveLimitEnabled) {
        getInstance().excessiveLimitEnabled = excessiveLimitEnabled;
    }

    public static int getExcessiveLimitDaily() {
        return getInstance().excessiveLimitDaily;
    }

    public static void setExcessiveLimitDaily(int excessiveLimitDaily) {
        getInstance().excessiveLimitDaily = excessiveLimitDaily;
    }

    public static int getExcessiveAmount() {
        return getInstance().excessiveAmount;
    }

    public static void setExcessiveAmount(int excessiveAmount) {
        getInstance().excessiveAmount = excessiveAmount;
    }

    public static String getExcessiveMessage() {
        return getInstance().excessiveMessage;
    }

    public static void setExcessiveMessage(String excessiveMessage) {
        getInstance().excessiveMessage = excessiveMessage;
    }

    public static int getStartDayHour() {
        return getInstance().startDayHour;
    }

    public static void setStartDayHour(int startDayHour) {
        getInstance().startDayHour = startDayHour;
    }

    public static HONK_NOTIFICATION_TYPE getHonkNotificationType() {
        return getInstance().honkNotificationType;
    }

    public static void setHonkNotificationType(HONK_NOTIFICATION_TYPE honkNotificationType) {
        getInstance().honkNotificationType = honkNotificationType;
    }

    public static String getHonkIfSpotStartsWith() {
        return getInstance().honkIfSpotStartsWith;
    }

    public static void setHonkIfSpotStartsWith(String honkIfSpotStartsWith) {
        getInstance().honkIfSpotStartsWith = honkIfSpotStartsWith;
    }

    public static List<ModelHonkConfig> getKeyControllerAreasHonkConfig() {
        return getInstance().keyControllerAreasHonkConfig;
    }

    /**
     * These two are package-private, unlike the fields below, so other classes in k2m.koli can
     * reach the lists without going through the static accessors.
     */
    ArrayList<ModelPrice> priceLists;
    ArrayList<Long> areaWithOpenShiftIdsList;
    private boolean isLostKeys;
    private boolean isBellmanModuleEnabled;
    private ArrayList<String> lostTezCards;
    private boolean isSpeedCheckEnabled;
    private boolean isLoggerEnabled;
    private ArrayList<ArrivalOrderItem> arrivalFieldsOrder;
    private boolean isTezCardRequired;
    private boolean isTEZTicketBarcodeReaderEnabled;
    private HashMap<Long, LoginData.TaxConnectionModel> pricingTaxConnection;
    private boolean isAfterLogin;
}

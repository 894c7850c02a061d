package k2m.koli;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import k2m.koli.model.AccessRights;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.ModelCompany;
import k2m.koli.model.ModelCoupon;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelHonkConfig;
import k2m.koli.model.ModelLineToPrint;
import k2m.koli.model.ModelMessage;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.ModelSpecialEventInfo;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.printer.model.ReceiptReplacement;
import k2m.koli.task.GetPaymentForCars;
import k2m.koli.utils.ButtonConfiguration;
import k2m.koli.utils.CarDetailsFieldConfiguration;
import k2m.koli.utils.LockerBoxConfiguration;
import k2m.koli.utils.MarkAsPaidAction;
import k2m.koli.utils.RequestCarAction;

/**
 * Because the class is Serializable, every non-transient field type must also be serializable, or
 * writing an instance fails with NotSerializableException.
 */
public class CompanyData implements GetPaymentForCars.GetCarPaymentCallback, Serializable {

    /**
     * Defaults to "US". When no locale is received, this name is what findLocale is given.
     */
    public String AndroidCultureName = "US";

    public long reHonkInterval;
    public boolean enableEditCarRequestConfig;

    /**
     * Replaced as a whole by update type 1, never merged. Code holding the old list keeps the old
     * contents after an update.
     */
    public ArrayList<CarData> cars;

    private long areaId;
    private boolean paymentRequiredForWCB;
    private int networkTimeout;
    private boolean
            tezCardOnly,
            isTEZTicketBarcodeReaderEnabled;

    private String carReadyMsg;
    private String welcomeMsg;
    private String welcomeMsgRequestDisabled;
    private String printerLogo;
    private ArrayList<ModelLineToPrint> ticketLines,
            receiptLines;
    private HashMap<ReceiptReplacement, String> receiptReplacement;

    private boolean enableFirstPaidBeforeCheckout, allowEmployeeToCollectMoney, enableYellowBox, enableYellowBoxFreeformText;
    private int currencyStringFormatId;
    private String currencySymbol;
    private String printerTicketText;
    private String printerTicketToSText;
    private boolean enableSelfPayment, displayCompButton;
    private boolean enableGateTransponders;
    private String reparkWarningMsg;
    private int maxBumpTheLineCount;
    private int bumpTheLinePrice;
    ArrayList<ModelCarField> carFields;
    ArrayList<ModelPrice> priceLists;
    ArrayList<Long> areaWithOpenShiftIdsList;
    ArrayList<ModelCompany> companies;
    ArrayList<ModelEmployee> employees;
    ArrayList<ModelAdditionalService> additionalServices;

    private Locale locale;
    /**
     * This flag is boxed, unlike the other flags, so it can hold null, and it is passed on
     * unchanged in a full update.
     */
    private Boolean isSharedMode;
    private ArrayList<ModelMessage> messages;
    private ArrayList<ModelPayment> paymentsAll;
    private ArrayList<ModelCoupon> companyCoupons;
    private ModelSpecialEventInfo modelSpecialEvent;
    /**
     * These counters and the option are public and are overwritten on every full update, so local
     * changes made to them last only until the next update type 0.
     */
    public int carRequestOption,
            offCarRequestCount,
            onCarRequestCount;
    public boolean currentEnableCarRequest;
    private boolean enableCarRequest;
    private boolean askForCheckInDriver;

    private boolean isParkToPay;

    private boolean rehonk;
    private boolean honk;
    private boolean vibration;

    private AccessRights accessRights;

    private boolean allowSearchByPlate, plateRequired, enableCarPlate;

    private MarkAsPaidAction markAsPaidAction;

    private long checkoutPricingId;
    private long defaultCheckoutTimeUTC;
    private long overnightReportVALPricingDefId;
    private boolean
            checkoutDateRequired,
            automaticCheckout,
            enableRoomNumberField;

    private long overnightReportLocalTime;
    private boolean customerArrivalScreenEnabled;
    private boolean customerArrivalSignatureEnabled;
    private boolean customerArrivalPhotoEnabled;
    private ArrayList<ArrivalOrderItem> arrivalFieldsOrder;

    private LOCATION_TYPE locationType;

    private ButtonConfiguration ticketInfoButtonConfig;
    private LockerBoxConfiguration lockerBoxConfiguration;
    private CarDetailsFieldConfiguration carDetailsFieldConfiguration;
    private RequestCarAction requestCarAction, requestCarAfterPaymentAction;

    private boolean promptForPaymentAfterRequest;

    private boolean
            enableBumpTheLine,
            enableValetToOrderXpress;


    private boolean isLostKeys;
    private boolean isBellmanModuleEnabled;
    private boolean valetWithBellmanRoleEnabled;

    private int gracePeriod;
    private boolean enableManualCC;
    private boolean checkDamageEnable;
    private boolean checkoutDamageEnable;
    private boolean isShowWillComeBack;
    private boolean EnablePinRequestOnReprintin;
    private boolean enableCheckoutForCashier;
    private boolean isHomeLocation;
    private boolean isBusinessLocation;
    private boolean emailShiftReport;
    private boolean showAllEmployees;
    private boolean promptCashierForCustomerHere;
    private HONK_NOTIFICATION_TYPE honkNotificationType;
    private String honkIfSpotStartsWith;
    private ArrayList<ModelHonkConfig> keyControllerAreasHonkConfig;
    private boolean enabledShiftReport;
    private String linkForValetList;
    private AFTER_MARK_AS_PAID_ACTION afterMarkAsPaidAction;
    private boolean applyAfterPayActionToRequest;

    private boolean enableSpotOnArrival;
    private boolean disableTextOnRecheck;
    private boolean isTezCardRequired;
    private boolean checkInDriverRequired;
    private boolean checkInDriverOnArrival;
    private boolean checkInDriverOnRepark;
    private boolean checkInDriverOnRecheck;
    private boolean excessiveLimitEnabled;
    private int excessiveLimitDaily;
    private int excessiveAmount;
    private String excessiveMessage;
    private int startDayHour;
    private boolean operaEnabled;
    private long lostKeysNotifyTime;

    private boolean defaultPricingConfig;
    private boolean hideMarkAsPaidButton;

    // Copies the received data into the singleton when it belongs to the current area:
    // update type 0 copies the whole configuration, update type 1 only the car list.
    public static void updateCompanyData(int updateType, CompanyData data) {
        // A null update is ignored, and the current configuration stays as it is.
        if (data == null) return;
        // Data for any area other than the one the singleton currently holds is dropped entirely,
        // car list included, so a late reply for a previous area cannot overwrite the current one.
        if (getInstance().areaId != data.areaId) return;

        // A full update passes each received value straight to its setter. Only the locale and the
        // coupons below get special handling. The car list is not touched here; it arrives through
        // update type 1.
        if (updateType == 0) {
            setParkToPay(data.isParkToPay);
            setIsSharedMode(data.isSharedMode);
            setEnableFirstPaidBeforeCheckout(data.enableFirstPaidBeforeCheckout);
            setAllowEmployeeToCollectMoney(data.allowEmployeeToCollectMoney);
            setCurrencyStringFormatId(data.currencyStringFormatId);
            setCurrencySymbol(data.currencySymbol);
            setEnableSelfPayment(data.enableSelfPayment);
            setNetworkTimeout(data.networkTimeout);
            setDisplayCompButton(data.displayCompButton);
            setEnableYellowBox(data.enableYellowBox);
            setEnableYellowBoxFreeformText(data.enableYellowBoxFreeformText);
            setAndroidCultureName(data.AndroidCultureName);

            // An explicit locale wins. Without one, the locale is derived from the culture name so
            // that formatting never runs on a missing locale.
            Locale dataLocale = data.locale;
            if (dataLocale != null)
                setLocale(dataLocale);
            else
                setLocale(findLocale(data.AndroidCultureName));

            setEnableGateTransponders(data.enableGateTransponders);
            setPaymentRequiredForWCB(data.paymentRequiredForWCB);
            setConvenienceFeeText(data.convenienceFeeText);
            setPrinterTicketText(data.printerTicketText);
            setPrinterTicketToSText(data.printerTicketToSText);
            setPrinterLogo(data.printerLogo);
            setTickeLines(data.ticketLines);
            setReceiptLines(data.receiptLines);
            setEmailReceipt(data.emailReceipt);
            setReceiptReplacement(data.receiptReplacement);
            setDisableTextOnRecheck(data.disableTextOnRecheck);
            setExcessiveLimitEnabled(data.excessiveLimitEnabled);
            setExcessiveLimitDaily(data.excessiveLimitDaily);
            setExcessiveAmount(data.excessiveAmount);
            setExcessiveMessage(data.excessiveMessage);
            setStartDayHour(data.startDayHour);
            setEnableSpotOnArrival(data.enableSpotOnArrival);
            setDefaultPricingConfig(data.defaultPricingConfig);
            setLostKeys(data.isLostKeys);
            setBellmanModuleEnabled(data.isBellmanModuleEnabled);
            setValetWithBellmanRoleEnabled(data.valetWithBellmanRoleEnabled);
            setTezCardOnly(data.tezCardOnly);
            setTEZTicketBarcodeReaderEnabled(data.isTEZTicketBarcodeReaderEnabled);
            setLostKeysNotifyTime(data.lostKeysNotifyTime);
            setEnableCheckoutForCashier(data.enableCheckoutForCashier);
            setAfterMarkAsPaidAction(data.afterMarkAsPaidAction);
            setApplyAfterPayActionToRequest(data.applyAfterPayActionToRequest);
            setGracePeriod(data.gracePeriod);
            setShowAllEmployees(data.showAllEmployees);
            setReparkWarningMsg(data.reparkWarningMsg);
            setCarReadyMsg(data.carReadyMsg);
            setWelcomeMsg(data.welcomeMsg);
            setWelcomeMsgRequestDisabled(data.welcomeMsgRequestDisabled);
            setLinkForValetList(data.linkForValetList);
            setTezCardRequired(data.isTezCardRequired);
            setPromptCashierForCustomerHere(data.promptCashierForCustomerHere);
            setCheckDamageEnable(data.checkDamageEnable);
            setCheckoutDamageEnable(data.checkoutDamageEnable);
            setOperaEnabled(data.operaEnabled);
            setAutoPayEnabled(data.autoPayEnabled);
            setTenantTicketIdEnabled(data.tenantTicketIdEnabled);
            setEmailShiftReport(data.emailShiftReport);
            setHomeLocation(data.isHomeLocation);
            setBusinessLocation(data.isBusinessLocation);
            setEnableManualCC(data.enableManualCC);
            setBumpTheLine(data.enableBumpTheLine);
            setEnableValetToOrderXpress(data.enableValetToOrderXpress);
            setBumpTheLinePrice(data.bumpTheLinePrice);
            setMaxBumpTheLineCount(data.maxBumpTheLineCount);
            setLocationType(data.locationType);
            setCheckoutDateRequired(data.checkoutDateRequired);
            setAutomaticCheckout(data.automaticCheckout);
            setDefaultCheckoutTimeUTC(data.defaultCheckoutTimeUTC);
            setCheckoutPricingId(data.checkoutPricingId);
            setEnableRoomNumberField(data.enableRoomNumberField);
            setOvernightReportVALPricingDefId(data.overnightReportVALPricingDefId);
            setOvernightReportLocalTime(data.overnightReportLocalTime);
            setCustomerArrivalScreenEnabled(data.customerArrivalScreenEnabled);
            setCustomerArrivalSignatureEnabled(data.customerArrivalSignatureEnabled);
            setCustomerArrivalPhotoEnabled(data.customerArrivalPhotoEnabled);
            setCheckInDriverRequired(data.checkInDriverRequired);
            setCheckInDriverOnArrival(data.checkInDriverOnArrival);
            setCheckInDriverOnRepark(data.checkInDriverOnRepark);
            setCheckInDriverOnRecheck(data.checkInDriverOnRecheck);
            setAreaWithOpenShiftIdsList(data.areaWithOpenShiftIdsList);
            setKeyTagTapActionsForRoles(data.keyTagTapActionsForRoles);
            setPriceLists(data.priceLists);
            setEmployees(data.employees);
            setIsKeyControllerLoggedInKCArea();
            setAdditionalServiceList(data.additionalServices);
            setCompanies(data.companies);
            setCarFields(data.carFields);

            // Coupons are handed to addCoupon one at a time instead of replacing a list. A null
            // coupon list leaves whatever coupons are already held as they are.
            ArrayList<ModelCoupon> coupons = data.companyCoupons;
            if (coupons != null) {
                for (ModelCoupon coupon : coupons)
                    addCoupon(coupon);
            }

            setHonkNotificationType(data.honkNotificationType);
            setHonkIfSpotStartsWith(data.honkIfSpotStartsWith);
            setKeyControllerAreasHonkConfig(data.keyControllerAreasHonkConfig);
            setTaxes(data.taxes);
            setSpecialEventInfo(data.modelSpecialEvent);
            setArrivalFieldsOrder(data.arrivalFieldsOrder);
            // These lookups run after setArrivalFieldsOrder so they see the order just received.
            // Moving them above it would pick items from the previous order.
            setCarMakeArrivalItem(getArrivalOrderItemByType(ArrivalOrderViewItemType.MAKE));
            setCarColorArrivalItem(getArrivalOrderItemByType(ArrivalOrderViewItemType.COLOR));
            setPricingTaxConnection(data.pricingTaxConnection);
            setTicketInfoButtonConfig(data.ticketInfoButtonConfig);
            setCarDetailsFieldConfiguration(data.carDetailsFieldConfiguration);
            setLockerBoxConfiguration(data.lockerBoxConfiguration);
            setAccessRights(data.accessRights);
            setHonk(data.honk);
            setRehonk(data.rehonk);
            setVibration(data.vibration);
            setReHonkInterval(data.reHonkInterval);
            setEnableCarRequest(data.enableCarRequest);
            setCurrentEnableCarRequest(data.currentEnableCarRequest);
            setCarRequestOption(data.carRequestOption);
            setOffCarRequestCount(data.offCarRequestCount);
            setOnCarRequestCount(data.onCarRequestCount);
            setPaymentsAll(data.paymentsAll);
            setMessages(data.messages);
            setEnabledShiftReport(data.enabledShiftReport);
            setAskForCheckInDriver(data.askForCheckInDriver);
            setEnablePinRequestOnReprintin(data.EnablePinRequestOnReprintin);
            setEnableEditCarRequestConfig(data.enableEditCarRequestConfig);
            setEnableCarPlate(data.enableCarPlate);
            setPlateRequired(data.plateRequired);
            setAllowSearchByPlate(data.allowSearchByPlate);
            setShowWillComeBack(data.isShowWillComeBack);
            setRequestCarAction(data.requestCarAction);
            setRequestCarAfterPaymentAction(data.requestCarAfterPaymentAction);
            setPromptForPaymentAfterRequest(data.promptForPaymentAfterRequest);
            setMarkAsPaidAction(data.markAsPaidAction);
            setHideMarkAsPaidButton(data.hideMarkAsPaidButton);
        } else if (updateType == 1) {
            // Assigns the list reference rather than copying it, so the singleton and the received
            // object share one list afterwards. Any update type other than 0 or 1 changes nothing.
            getInstance().cars = data.cars;
        }
    }

    /**
     * The numbers passed to the constructor are the ids that getLocationTypeById matches against.
     * They are not the ordinals, so reordering the constants does not change the mapping.
     */
    public enum LOCATION_TYPE {
        STANDARD(0),
        HOTEL(1),
        AIRPORT(2);

        private int intValue;

        LOCATION_TYPE(int i) {
            this.intValue = i;
        }

        /**
         * A linear search over the three constants. An id with no match, for example 5, falls back
         * to STANDARD rather than returning null, so callers never receive null.
         */
        public static LOCATION_TYPE getLocationTypeById(int id) {
            for (LOCATION_TYPE type : values()) {
                if (type.intValue == id) return type;
            }

            return STANDARD;
        }
    }

    public enum AFTER_MARK_AS_PAID_ACTION {
        NOTHING,
        STOP_TIMER,
        GRACE_PERIOD
    }

    public enum HONK_NOTIFICATION_TYPE {
        ONLY_KEY_CONTROLLER(0), ALL_DEVICES(1), SPOT_STARTS_WITH(2), DIFFERENT_IN_AREAS(3);


        private int value;

        HONK_NOTIFICATION_TYPE(int value) {
            this.value = value;
        }

        /**
         * The switch does not read the value field, so the numbers here must be kept in step with
         * the constants by hand, and a new constant needs its own case. 0 and any unknown number,
         * for example -1 or 4, give ONLY_KEY_CONTROLLER.
         */
        public static HONK_NOTIFICATION_TYPE getHonkTypeByValue(int value) {
            switch (value) {
                case 1:
                    return ALL_DEVICES;
                case 2:
                    return SPOT_STARTS_WITH;
                case 3:
                    return DIFFERENT_IN_AREAS;
                default:
                    return ONLY_KEY_CONTROLLER;
            }
        }

        public int getValue() {
            return value;
        }
    }
}

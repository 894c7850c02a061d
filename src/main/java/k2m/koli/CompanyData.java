/*
 * Holds the configuration, staff, areas, pricing and cars of the logged-in location in one
 * process-wide instance reached through static accessors; most go through getInstance(), which
 * creates an empty instance on first use, while some read _instance directly and need one to
 * exist. Server data enters through updateCompanyData, updateCarList, updateQueuedCarList,
 * updateEmployees and setOfflineData. updateCars picks one of four rebuild methods that filter
 * cars (plus queued cars in PGA areas) with carMetCriteria into carsRequestedArray and sort it
 * with the TICKET_SORT comparator. Pending payment lookups go out in batches of up to 50 through
 * GetPaymentForCars, whose callbacks here chain the next batch.
 */
package k2m.koli;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import k2m.koli.model.AccessRights;
import k2m.koli.model.AirportSettings;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.CreditCardSettings;
import k2m.koli.model.FieldInt;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelArea;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.ModelCarsStatistic;
import k2m.koli.model.ModelCompany;
import k2m.koli.model.ModelConvenienceFeeLookup;
import k2m.koli.model.ModelCoupon;
import k2m.koli.model.ModelDictionary;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelHonkConfig;
import k2m.koli.model.ModelLineToPrint;
import k2m.koli.model.ModelMessage;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.ModelSpecialEventInfo;
import k2m.koli.model.ModelTax;
import k2m.koli.model.enums.KeyTagTapAction;
import k2m.koli.printer.model.EmailReceiptReplacement;
import k2m.koli.printer.model.ReceiptReplacement;
import k2m.koli.server_crash.ServerCrashHelper;
import k2m.koli.server_crash.ServerCrashMessage;
import k2m.koli.task.GetPaymentForCars;
import k2m.koli.task.LoginData;
import k2m.koli.utils.ButtonConfiguration;
import k2m.koli.utils.CarDetailsFieldConfiguration;
import k2m.koli.utils.CarRegistrationHelper;
import k2m.koli.utils.ConfigDatabaseHelper;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.LockerBoxConfiguration;
import k2m.koli.utils.MarkAsPaidAction;
import k2m.koli.utils.RequestCarAction;
import k2m.koli.utils.SearchType;
import java.util.Collections;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.model.enums.PricingColor;
import k2m.koli.utils.CarDetailsField;
import android.content.Context;
import android.text.TextUtils;
import k2m.koli.model.CustomList;
import k2m.koli.model.enums.DictionaryType;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.utils.DateUtils;
import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.model.ModelBaggage;
import k2m.koli.utils.Config;
import k2m.koli.model.enums.MissingInfoType;
import k2m.koli.model.ModelPaymentTransaction;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

/**
 * Implements GetCarPaymentCallback so that the singleton itself receives the results of the
 * payment batches it launches, and Serializable so an instance can be written out; on
 * deserialization Java runs neither this class's constructors nor its field initializers, so
 * transient fields such as carRegistrationHelperMap, serverCrashHelper and the search state come
 * back as null, zero or false.
 */
public class CompanyData implements GetPaymentForCars.GetCarPaymentCallback, Serializable {
    public static long deviceUTCDateDiff = 0L;
    public static long deviceLocationDateDiff = 0L;

    /**
     * Maps the integer honk setting received from the server to a constant; the int held by each
     * constant is the code that getHonkTypeByValue compares against.
     */
    public static enum HONK_NOTIFICATION_TYPE {
        ONLY_KEY_CONTROLLER(0),
        ALL_DEVICES(1),
        SPOT_STARTS_WITH(2),
        DIFFERENT_IN_AREAS(3);

        private HONK_NOTIFICATION_TYPE(int val) {
            this.value = val;
        }

        private int value;

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over the four constants; a code that matches none, for example 7, falls back
         * to ONLY_KEY_CONTROLLER, so this method does not return null.
         */
        public static HONK_NOTIFICATION_TYPE getHonkTypeByValue(int value) {
            for (HONK_NOTIFICATION_TYPE honkType: HONK_NOTIFICATION_TYPE.values()) {
                if (honkType.getValue() == value) {
                    return honkType;
                }
            }
            return ONLY_KEY_CONTROLLER;
        }
    }

    /**
     * Location kinds keyed by the integer id the server sends; the private id is read by
     * getLocationTypeById.
     */
    public static enum LOCATION_TYPE {
        STANDARD(0), HOTEL(1), AIRPORT(2);

        private LOCATION_TYPE(int intValue) {
            this.intValue = intValue;
        }

        private int intValue;

        /**
         * Unknown ids, such as 5, resolve to STANDARD, so the result is not null.
         */
        public static LOCATION_TYPE getLocationTypeById(int id) {
            for (LOCATION_TYPE type : values()) {
                if (type.intValue == id) {
                    return type;
                }
            }
            return STANDARD;
        }
    }

    /**
     * Choice stored by setAfterMarkAsPaidAction and copied from server data in updateCompanyData;
     * the field holding it starts as null until a value is assigned.
     */
    public static enum AFTER_MARK_AS_PAID_ACTION {
        NOTHING, STOP_TIMER, GRACE_PERIOD;
    }

    /**
     * Equals the 999999 that the TICKET_NO comparator substitutes for ticket number -11 when
     * ordering.
     */
    private static final int MAX_TICKET_NO = 999999;
    /**
     * Selects which car attributes carMetCriteria compares against the search string; it is
     * transient and starts null, so it has to be set before a non-empty search string is applied,
     * because a switch on a null enum throws NullPointerException.
     */
    private transient SearchType searchType;
    public int onCarRequestCount, offCarRequestCount;
    /**
     * Orders employees by name with String.compareTo, which is case-sensitive: "Zoe" sorts before
     * "adam" because uppercase letters have lower character codes; a null name on either side
     * throws.
     */
    private static final transient Comparator<ModelEmployee> emp_comparator = new Comparator<ModelEmployee>() {
        @Override
        public int compare(ModelEmployee c1, ModelEmployee c2) {
            return c1.name.compareTo(c2.name);
        }
    };
    /**
     * Same ordering for areas by getName; the area list accessors use it to return results in name
     * order.
     */
    private static final transient Comparator<ModelArea> area_comparator
            = new Comparator<ModelArea>() {

        @Override
        public int compare(ModelArea o1, ModelArea o2) {
            return o1.getName().compareTo(o2.getName());
        }
    };
    private static final transient String TAG = CompanyData.class.getSimpleName();
    public transient CompanyData oldInstance;
    public boolean currentEnableCarRequest;
    /**
     * Maximum number of cars per GetPaymentForCars request; with 120 cars waiting, the first
     * request carries the first 50 entries of the sorted queue.
     */
    static transient int numberOfTicketsToSendAtOneTime = 50;
    private transient DatabaseHelper databaseInstance;
    private transient ConfigDatabaseHelper configDatabaseHelper;
    private transient Printer printer;
    /**
     * Queue of cars whose payment data still has to be fetched; addToUpdatePayments appends with
     * de-duplication by id, updateCarList and onGetCarPaymentSuccess sort it and send its head,
     * and removeTicketFromUpdatePayments takes entries out.
     */
    public ArrayList<CarData> updatePayments;
    /**
     * Filtered, sorted list the car screen is built from; the rebuild methods assign a fresh
     * ArrayList each time, so a reference taken earlier keeps the old contents.
     */
    public ArrayList<CarData> carsRequestedArray;
    public String deviceId;
    public String AndroidCultureName = "US";
    /**
     * True between onGetCarPaymentPreExecute and the success or failure callback; updateCarList
     * starts a new batch only while it is false, so it does not begin a second chain while one is
     * running.
     */
    static transient boolean updatePaymentsInProgress = false;
    public boolean anyPricingOfColor;
    /**
     * The singleton behind the static accessors; setInstance, setCompanyData and logout replace
     * it, and clear() drops it so the next getInstance() builds an empty one.
     */
    public static transient CompanyData _instance;
    /**
     * Spin flag: sorting code loops while it is true, sets it, sorts, then clears it; it is a
     * plain static boolean shared by every sort of carsRequestedArray and updatePayments in this
     * class.
     */
    public static transient boolean semafor;
    private transient int carFieldCount;
    private transient int androidTicketSortingType;
    public int carRequestOption;
    private transient String currentAppCheckSum;
    private transient String currentAppUrl;
    private transient String newestAppVersion;
    public boolean enableEditCarRequestConfig = false;
    public long reHonkInterval = 0;
    /**
     * Master list of car records for the current area; created lazily by getStartCarList and
     * getAllCars, replaced by setStartCarList and by updateCompanyData with update type 1, and
     * changed in place by updateCarList, addNewCar and updateCar.
     */
    public ArrayList<CarData> cars = null;
    /**
     * Cars held in the queue list; updateQueuedCarList merges server data into it, and the PGA
     * rebuild methods fold its exit-status entries into the display list and drop its other
     * entries.
     */
    public ArrayList<CarData> queuedCars = null;
    /**
     * company name
     */
    String name = "";
    /**
     * company id
     */
    long id = 0;
    /**
     * location GUID
     */
    private String locGUID = "";
    /**
     * user pin
     */
    private String pin = "";
    /**
     * employee id
     */
    private String employeeId = "";
    /**
     * employee token
     */
    String employeeToken = "";
    /**
     * last update
     */
    transient String timestamp = "0";

    /**
     * array of car fields (info)
     */
    ArrayList<ModelCarField> carFields = null;
    /**
     * Kept in ascending getFieldValue order by setFieldOrder; getFieldOrder(true) re-sorts it
     * descending in place.
     */
    ArrayList<FieldInt> fieldOrder;
    /**
     * array of available prices
     */
    ArrayList<ModelPrice> priceLists = null;
    /**
     * areas ID with open shifts
     */
    ArrayList<Long> areaWithOpenShiftIdsList = new ArrayList<Long>();
    /**
     * array of subcompanies
     */
    ArrayList<ModelCompany> companies = null;
    /**
     * array of all employees
     */
    ArrayList<ModelEmployee> employees = null;
    /**
     * array of all additional services
     */
    ArrayList<ModelAdditionalService> additionalServices = null;
    /**
     * location timezone offset
     */
    transient long offsetTimeZone = 0;
    /**
     * Culture for number/date printing
     */
    private Locale locale = Locale.US;
    /**
     * indication of login by offline info
     */
    private boolean isOfflineLogin = false;

    private AccessRights accessRights;
    private ModelCarsStatistic carsStatistic;

    private LOCATION_TYPE locationType;

    private String printerLogo;
    private String printerTicketText;
    private String printerTicketToSText;

    private String linkForValetList;

    private transient ServerCrashMessage currentServerCrashMessage;

    private transient boolean forcedOffline;

    private ModelSpecialEventInfo modelSpecialEvent;

    private ArrayList<ModelMessage> messages = new ArrayList<>();
    private ArrayList<ModelPayment> paymentsAll = new ArrayList<>();

    private ArrayList<ModelCoupon> companyCoupons = new ArrayList<>();
    private String welcomeMsg;
    private String welcomeMsgRequestDisabled;
    private boolean operaEnabled;
    private AirportSettings airportSettings;
    /**
     * Timeout in seconds as received; getNetworkTimeout turns 0 into a 15000 ms default and
     * multiplies other values by 1000.
     */
    private int networkTimeout = 0;
    // currency string format algorithm
    private int currencyStringFormatId = 0;

    // Length of employee pin
    private int pinLength = 6;
    /**
     * Boxed, so null can arrive from server or deserialized data; getCashierAvailable reports null
     * as false.
     */
    private Boolean cashierAvailable = false;

    private boolean allowSearchByPlate;

    private String carReadyMsg;
    private String reparkWarningMsg;

    private ButtonConfiguration ticketInfoButtonConfig;

    private Boolean isSharedMode = false;
    private boolean ShowMarkAsPaid = false;
    private boolean isLostKeys = false;

    private boolean isBellmanModuleEnabled = false;
    private boolean valetWithBellmanRoleEnabled = false;

    /**
     * Milliseconds: 5 * 60000 = 300000, five minutes, until updateCompanyData copies the server
     * value.
     */
    private int gracePeriod = 5 * 60000;

    private boolean enableManualCC = false;
    private ArrayList<String> lostTezCards = new ArrayList<>();

    private boolean checkDamageEnable = false;
    private boolean checkoutDamageEnable = false;
    private boolean SpecialEvent = false, isShowWillComeBack = true;
    private transient String searchString = "";
    private transient String searchAdditionalField = "";
    private transient byte searchService = 0;
    private transient boolean searchOnlyPaid = false;
    private boolean isAreaKeyController = false;
    private boolean isAreaUnderKeyController = false;
    /**
     * -1 until setAreaKCData runs; after that it holds the controlling area's id, or 0 when no key
     * controller area covers the current area.
     */
    private long keyControllerAreaId = -1;
    private boolean isKeyControllerLoggedInKCArea = false;
    private boolean EnablePinRequestOnReprintin = false;
    private ArrayList<ModelArea> areaList = new ArrayList<>();

    /**
     * Cached count of cars in status "32"; -1 marks the cache as stale so getWillComeBackCount
     * recounts.
     */
    private int willComeBackCount = -1;

    private boolean enableCheckoutForCashier = false;
    private boolean enableRoomNumberField;
    private boolean enableYellowBox;
    private boolean disableTextOnRecheck;
    private boolean enableCarRequest;

    private transient boolean doNotLogout = false;
    private transient boolean logout = false;

    /**
     * Int flag; the TICKET_NO comparator switches to VTicket ordering when it equals 1.
     */
    private int isVTicketEnabled = 0;
    private boolean honk;
    private boolean rehonk;
    private boolean vibration;

    /**
     * Int flag starting at 1, overwritten from server or offline data.
     */
    private int isDedicatedSpotEnabled = 1;

    private boolean isReservationEnabled = false;
    private boolean isSpeedCheckEnabled = false;
    private boolean isLoggerEnabled = false;
    private boolean checkoutDateRequired;
    private long defaultCheckoutTimeUTC;
    private int speedCheckDamagePhotoLimit = 2;
    private String lastTermsAndConditionsDate = "";

    private boolean isSwiperNeeded = false;
    private boolean isHomeLocation = false;
    private boolean isBusinessLocation = false;

    private boolean emailShiftReport = false;
    private boolean showAllEmployees = false;
    private boolean enabledShiftReport;
    private int startDayHour;
    private long overnightReportLocalTime;
    private long overnightReportVALPricingDefId;

    private boolean enableBumpTheLine = false;
    private boolean enableSpotOnArrival;
    private boolean enableValetToOrderXpress;
    private boolean enableYellowBoxFreeformText;

    private boolean promptForPaymentAfterRequest = true;

    private ArrayList<ArrivalOrderItem> arrivalFieldsOrder = new ArrayList<>();
    private ArrivalOrderItem carMakeArrivalItem;
    private ArrivalOrderItem carColorArrivalItem;
    private ArrayList<ModelLineToPrint> ticketLines;
    private ArrayList<ModelLineToPrint> receiptLines;
    private boolean tezTicketInUse = false;
    private boolean enableCarPlate;
    private boolean isTezCardRequired = false;
    private boolean tezCardOnly = false;
    private boolean isTEZTicketBarcodeReaderEnabled = false;
    private boolean promptCashierForCustomerHere = false;
    private boolean enableSelfPayment;

    private boolean askForCheckInDriver;
    private boolean checkInDriverOnArrival;
    private boolean checkInDriverOnRecheck;
    private boolean checkInDriverOnRepark;
    private boolean checkInDriverRequired;
    private boolean automaticCheckout;
    private boolean defaultPricingConfig;

    private transient boolean isNewHotelMessage = false;

    private HONK_NOTIFICATION_TYPE honkNotificationType = HONK_NOTIFICATION_TYPE.ONLY_KEY_CONTROLLER;

    private String honkIfSpotStartsWith = "";

    private ArrayList<ModelHonkConfig> keyControllerAreasHonkConfig;

    private int employeeRoleId;

    /**
     * Helpers keyed by a key id string, used by the put, get and remove methods below; being
     * transient and initialized in its declaration, it is null after deserialization.
     */
    private transient  HashMap<String, CarRegistrationHelper> carRegistrationHelperMap = new HashMap<>();

    /**
     * Taken from ServerCrashHelper.getInstance() when the object is constructed, so a new
     * CompanyData, including the one logout builds, refers to whatever that call returned at the
     * time.
     */
    private transient ServerCrashHelper serverCrashHelper = ServerCrashHelper.getInstance();

    /**
     * Text substitutions for e-mailed receipts keyed by EMAIL_REPLACEMENT constants;
     * setEmailReceipt replaces the whole map.
     */
    private HashMap<EmailReceiptReplacement.EMAIL_REPLACEMENT, String> emailReceipt = new HashMap<>();
    private HashMap<ReceiptReplacement, String> receiptReplacement = new HashMap<>();

    private transient boolean hasPendingBags = false;
    private long areaId;

    private ArrayList<ModelTax> taxes = new ArrayList<>();
    /**
     * Map from a Long pricing key to its tax connection; setPricingTaxConnection replaces it
     * rather than merging.
     */
    private HashMap<Long, LoginData.TaxConnectionModel> pricingTaxConnection = new HashMap<>();

    private boolean enableFirstPaidBeforeCheckout;
    private boolean applyAfterPayActionToRequest;
    private MarkAsPaidAction markAsPaidAction;
    private RequestCarAction requestCarAction;
    private RequestCarAction requestCarAfterPaymentAction;

    /**
     * Tap actions per role, keyed by an Integer role id.
     */
    private HashMap<Integer, List<KeyTagTapAction>> keyTagTapActionsForRoles = new HashMap<>();
    private int excessiveAmount;
    private int excessiveLimitDaily;
    private boolean excessiveLimitEnabled;
    private String excessiveMessage;
    private int tenantTicketIdEnabled = 0;
    private boolean autoPayEnabled = false;
    private boolean displayCompButton;
    private LockerBoxConfiguration lockerBoxConfiguration;
    private boolean enableGateTransponders;
    private ArrayList<ModelConvenienceFeeLookup> convenienceFeeLookups = new ArrayList<>();
    private String convenienceFeeText = "";

    private long lostKeysNotifyTime;
    private boolean isParkToPay;
    private CarDetailsFieldConfiguration carDetailsFieldConfiguration;
    private AFTER_MARK_AS_PAID_ACTION afterMarkAsPaidAction;
    private int maxBumpTheLineCount;
    private int bumpTheLinePrice;
    private boolean hideMarkAsPaidButton;
    private long checkoutPricingId;
    private String lastVipCarModification;

    private CreditCardSettings creditCardSettings;
    private boolean paymentRequiredForWCB;

    private ArrayList<ModelDictionary> dictionaries = new ArrayList<>();
    private String currencySymbol;
    private boolean isHandsFreeShoppingEnabled;

    /**
     * Byte code copied from offline or server data and read through the static getChargeAlgorithm.
     */
    private byte chargeAlgorithm = 0;

    private boolean customerArrivalPhotoEnabled;
    private boolean customerArrivalSignatureEnabled;
    private boolean customerArrivalScreenEnabled;

    private boolean isAfterLogin = false;

    private boolean allowEmployeeToCollectMoney;

    private boolean plateRequired;

    /**
     * Ticket ordering used by getTicketsSort; starts as TICKET_NO and changes through
     * setTicketsSort.
     */
    private TICKET_SORT sort = TICKET_SORT.TICKET_NO;


    /**
     * global set of company info
     */
    public CompanyData() {
        // Resets the identity fields to empty values; every other field keeps its declared
        // initializer, for example pinLength 6, gracePeriod 300000 and locale Locale.US.
        name = "";
        id = 0;
        locGUID = "";
        pin = "";
    }

    /**
     * Builds an instance that carries only the company id, name and location GUID; logout uses it
     * to keep identity while dropping all other state.
     */
    public CompanyData(long id, String name, String locGUID) {
        this.name = name;
        this.id = id;
        this.locGUID = locGUID;
    }

    /**
     * Same effect as setInstance: replaces the singleton without copying anything from the old
     * one.
     */
    public static void setCompanyData(CompanyData data) {
        _instance = data;
    }

    /**
     * Drops the singleton; the next accessor that goes through getInstance() creates a fresh
     * default instance, while accessors that read _instance directly throw until one exists.
     */
    public static void clear() {
        if (_instance != null) {
            _instance = null;
        }
    }

    /**
     * Lazy creation without synchronization; since it does not return null, callers such as
     * getCashierAvailable can use the result directly.
     */
    public static CompanyData getInstance() {
        if (_instance == null) {
            _instance = new CompanyData();
        }
        return _instance;
    }

    public static void setInstance(CompanyData data) {
        _instance = data;
    }

    /**
     * Lets callers test for an existing singleton without getInstance() creating one as a side
     * effect.
     */
    public static boolean checkInstance() {
        return _instance != null;
    }

    public static byte getChargeAlgorithm() {
        return getInstance().chargeAlgorithm;
    }

    public static void setChargeAlgorithm(byte chargeAlgorithm) {
        getInstance().chargeAlgorithm = chargeAlgorithm;
    }




    public static long getId() {
        return getInstance().id;
    }

    public static void setId(long id) {
        getInstance().id = id;
    }

    public static String getName() {
        return getInstance().name;
    }

    public static void setName(String name) {
        getInstance().name = name;
    }

    public static void setlocGUID(String locGUID) {
        getInstance().locGUID = locGUID;
    }

    public static String getlocGUID() {
        return getInstance().locGUID;
    }

    public static String getPin() {
        return getInstance().pin;
    }

    public static void setPin(String pin) {
        getInstance().pin = pin;
    }

    public static boolean isOfflineLogin() {
        return getInstance().isOfflineLogin;
    }

    public static void setOfflineLogin(boolean isOfflineLogin) {
        getInstance().isOfflineLogin = isOfflineLogin;
    }

    public static boolean isNewHotelMessage() {
        return getInstance().isNewHotelMessage;
    }

    public static void setNewHotelMessage(boolean isNewHotelMessage) {
        getInstance().isNewHotelMessage = isNewHotelMessage;
    }

    public static boolean isLostKeys() {
        return getInstance().isLostKeys;
    }

    public static void setLostKeys(boolean isLostKeys) {
        getInstance().isLostKeys = isLostKeys;
    }

    public static boolean isBellmanModuleEnabled() {
        return getInstance().isBellmanModuleEnabled;
    }

    public static void setBellmanModuleEnabled(boolean isBellmanModuleEnabled) {
        getInstance().isBellmanModuleEnabled = isBellmanModuleEnabled;
    }

    public static boolean isValetWithBellmanRoleEnabled() {
        return getInstance().valetWithBellmanRoleEnabled;
    }

    public static void setValetWithBellmanRoleEnabled(boolean valetWithBellmanRoleEnabled) {
        getInstance().valetWithBellmanRoleEnabled = valetWithBellmanRoleEnabled;
    }

    /**
     * Stores the caller's list object itself, so later in-place changes by updateCarList or
     * addNewCar are visible through the caller's reference too.
     */
    public static void setStartCarList(ArrayList<CarData> list)
    {
        getInstance().cars = list;
    }

    /**
     * Creates and stores an empty list on first access, so callers get a non-null list they can
     * add to.
     */
    public static ArrayList<CarData> getStartCarList()
    {
        if (getInstance().cars == null)
            getInstance().cars = new ArrayList<>();

        return getInstance().cars;
    }

    public static int getGracePeriod() {
        return getInstance().gracePeriod;
    }

    public static void setGracePeriod(int gracePeriod) {
        getInstance().gracePeriod = gracePeriod;
    }

    public static boolean isEnableCheckoutForCashier() {
        return getInstance().enableCheckoutForCashier;
    }

    public static void setEnableCheckoutForCashier(boolean enableCheckoutForCashier) {
        getInstance().enableCheckoutForCashier = enableCheckoutForCashier;
    }

    public static String getReparkWarningMsg() {
        return getInstance().reparkWarningMsg;
    }

    public static void setReparkWarningMsg(String reparkWarningMsg) {
        getInstance().reparkWarningMsg = reparkWarningMsg;
    }

    public static String getCarReadyMsg() {
        return getInstance().carReadyMsg;
    }

    public static void setCarReadyMsg(String carReadyMsg) {
        getInstance().carReadyMsg = carReadyMsg;
    }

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

    public static void setPriceLists(ArrayList<ModelPrice> lists) {
        getInstance().priceLists = lists;
    }

    public static ArrayList<ModelPrice> getPriceList() {
        return getInstance().priceLists;
    }

    /**
     * Replaces the list of area ids with open shifts; getOpenShiftAreaListWithoutActive checks
     * membership in it.
     */
    public static void setAreaWithOpenShiftIdsList(ArrayList<Long> value) {
        getInstance().areaWithOpenShiftIdsList = value;
    }

    /**
     * Builds a new list of areas other than the current one that appear in
     * areaWithOpenShiftIdsList and are neither key-control nor self-park areas; getAreaList()
     * sorts the stored area list in place first, and the result is sorted by name again.
     */
    public static ArrayList<ModelArea> getOpenShiftAreaListWithoutActive() {
        ArrayList<ModelArea> openShiftAreaListWithoutActive = new ArrayList<>();

        for (ModelArea area : getAreaList()) {
            if (area.getId() != getAreaId() && getInstance().areaWithOpenShiftIdsList.contains(area.getId())
                    && !area.isKeyControl() && !area.isSelfPark()) {
                openShiftAreaListWithoutActive.add(area);
            }
        }

        Collections.sort(openShiftAreaListWithoutActive, area_comparator);
        return openShiftAreaListWithoutActive;
    }

    /**
     * First price list with the given id, or null; getPriceList() returns the stored field as is,
     * so priceLists must have been set before calling.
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
     * Collects price lists whose getIsOvernightPricing() returns 1, in stored order; priceLists
     * must be non-null.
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
     * Unlike the other price lookups it tolerates a missing list; the first entry with the id
     * decides the answer, so with duplicate ids the later entries are not consulted.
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
     * First price list whose colour is the given constant, or null when none has it.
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
     * Computes whether any price list has a colour but does not store it; the result has to be
     * passed to setAnyPricingOfColor to affect isAnyPricingOfColor.
     */
    public static boolean calculateAnyPricingOfColor() {
        for (ModelPrice price : getPriceList()) {
            if (price.getPricingColor() != null) {
                return true;
            }
        }

        return false;
    }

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
     * True when either the lost-keys feature or the bellman module is on.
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
     * First arrival item whose type is the given constant; items with a null type are skipped, and
     * null is returned when none matches.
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
     * Asks the stored CarDetailsFieldConfiguration for the fields that apply to this car and
     * reports whether one has the given field id; the configuration must be set, and null entries
     * in the returned list are skipped.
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
     * New list of the price lists for which isForLandlord() is true; it reads priceLists directly,
     * so the field must be non-null.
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
     * New list of price lists that are active and valid at the moment of the call, so the result
     * can change over time with the same stored data.
     */
    public static ArrayList<ModelPrice> getActivePriceList() {
        ArrayList<ModelPrice> tmpPriceList = new ArrayList<>();
        for (ModelPrice price : getInstance().priceLists) {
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
    public static void setKeyControllerAreasHonkConfig(ArrayList<ModelHonkConfig> keyControllerAreasHonkConfig) {CompanyData.getInstance().keyControllerAreasHonkConfig = keyControllerAreasHonkConfig;}
    public static boolean isOperaEnabled() { return CompanyData.getInstance().operaEnabled;  }
    public static void setOperaEnabled(boolean operaEnabled) { CompanyData.getInstance().operaEnabled = operaEnabled; }
    public static boolean isForcedOffline() {
        return getInstance().forcedOffline;
    }

    public static void setForcedOffline(boolean forcedOffline) {
        getInstance().forcedOffline = forcedOffline;
    }

    public static boolean isEnableGateTransponders() {
        return getInstance().enableGateTransponders;
    }

    public static void setEnableGateTransponders(boolean enableGateTransponders) {
        getInstance().enableGateTransponders = enableGateTransponders;
    }

    public static HashMap<EmailReceiptReplacement.EMAIL_REPLACEMENT, String> getEmailReceipt() {
        return getInstance().emailReceipt;
    }

    public static void setEmailReceipt(HashMap<EmailReceiptReplacement.EMAIL_REPLACEMENT, String> emailReceipt) {
        getInstance().emailReceipt = emailReceipt;
    }

    public static HashMap<ReceiptReplacement, String> getReceiptReplacement() {
        return getInstance().receiptReplacement;
    }

    public static void setReceiptReplacement(HashMap<ReceiptReplacement, String> receiptReplacement) {
        getInstance().receiptReplacement = receiptReplacement;
    }

    public static CreditCardSettings getCreditCardSettings() {
        return getInstance().creditCardSettings;
    }

    public static void setCreditCardSettings(CreditCardSettings creditCardSettings) {
        getInstance().creditCardSettings = creditCardSettings;
    }

    public static AirportSettings getAirportSettings() {
        return getInstance().airportSettings;
    }

    public static void setAirportSettings(AirportSettings airportSettings) {
        getInstance().airportSettings = airportSettings;
    }

    public static HashMap<Integer, List<KeyTagTapAction>> getKeyTagTapActionsForRoles() {
        return getInstance().keyTagTapActionsForRoles;
    }

    public static void setKeyTagTapActionsForRoles(HashMap<Integer, List<KeyTagTapAction>> keyTagTapActionsForRoles) {
        getInstance().keyTagTapActionsForRoles = keyTagTapActionsForRoles;
    }


    public static boolean isCheckInDriverRequired() {
        return getInstance().checkInDriverRequired;
    }

    public static void setCheckInDriverRequired(boolean checkInDriverRequired) {
        getInstance().checkInDriverRequired = checkInDriverRequired;
    }

    public static boolean isCheckInDriverOnArrival() {
        return getInstance().checkInDriverOnArrival;
    }

    public static void setCheckInDriverOnArrival(boolean checkInDriverOnArrival) {
        getInstance().checkInDriverOnArrival = checkInDriverOnArrival;
    }

    public static boolean isCheckInDriverOnRepark() {
        return getInstance().checkInDriverOnRepark;
    }

    public static void setCheckInDriverOnRepark(boolean checkInDriverOnRepark) {
        getInstance().checkInDriverOnRepark = checkInDriverOnRepark;
    }

    public static boolean isCheckInDriverOnRecheck() {
        return getInstance().checkInDriverOnRecheck;
    }

    public static void setCheckInDriverOnRecheck(boolean checkInDriverOnRecheck) {
        getInstance().checkInDriverOnRecheck = checkInDriverOnRecheck;
    }

    public static boolean isAutoPayEnabled() {
        return getInstance().autoPayEnabled;
    }

    public static void setAutoPayEnabled(boolean autoPayEnabled) {
        getInstance().autoPayEnabled = autoPayEnabled;
    }

    public static ArrayList<ModelConvenienceFeeLookup> getConvenienceFeeLookups() {
        return getInstance().convenienceFeeLookups;
    }

    public static void setConvenienceFeeLookups(ArrayList<ModelConvenienceFeeLookup> convenienceFeeLookups) {
        getInstance().convenienceFeeLookups = convenienceFeeLookups;
    }

    public static ArrayList<ModelDictionary> getDictionaries() {
        return getInstance().dictionaries;
    }

    /**
     * Linear search by dictionary type; null when the list is missing or no entry has the type.
     */
    public static ModelDictionary getDictionaryByType(DictionaryType type) {
        if (getInstance().dictionaries == null) {
            return null;
        }

        for (ModelDictionary dictionary : getInstance().dictionaries) {
            if (dictionary.getType() == type) {
                return dictionary;
            }
        }
        return null;
    }

    /**
     * Null becomes an empty list so that the dictionary lookups can iterate without a null check.
     */
    public static void setDictionaries(ArrayList<ModelDictionary> dictionaries) {
        if (dictionaries != null) {
            getInstance().dictionaries = dictionaries;
        } else {
            getInstance().dictionaries = new ArrayList<>();
        }
    }

    /**
     * First honk configuration for the area id, or null; a missing configuration list also gives
     * null.
     */
    public static ModelHonkConfig getHonkConfigForAreaId(long areaId) {
        if (getKeyControllerAreasHonkConfig() == null) {
            return null;
        }
        for (ModelHonkConfig honkConfig : getKeyControllerAreasHonkConfig()) {
            if (honkConfig.getAreaId() == areaId) {
                return honkConfig;
            }
        }
        return null;
    }

    public static ArrayList<ModelTax> getTaxes() {
        return getInstance().taxes;
    }

    public static void setTaxes(ArrayList<ModelTax> taxes) {
        getInstance().taxes = taxes;
    }

    public static ArrayList<ModelCompany> getCompanies() {
        return getInstance().companies;
    }

    /**
     * Sorts the caller's list in place by company name before storing it, so the caller sees the
     * new order; a null list throws from Collections.sort.
     */
    public static void setCompanies(ArrayList<ModelCompany> companies) {
        Collections.sort(companies, new Comparator<ModelCompany>() {
            @Override
            public int compare(ModelCompany o1, ModelCompany o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        getInstance().companies = companies;
    }

    public static ArrayList<ModelEmployee> getEmployees() {
        return getInstance().employees;
    }

    public static ArrivalOrderItem getCarMakeArrivalItem() { return getInstance().carMakeArrivalItem; }

    public static void setCarMakeArrivalItem(ArrivalOrderItem carMakeArrivalItem) {
        getInstance().carMakeArrivalItem = carMakeArrivalItem;
    }

    public static ArrivalOrderItem getCarColorArrivalItem() {
        return getInstance().carColorArrivalItem;
    }

    public static void setCarColorArrivalItem(ArrivalOrderItem carColorArrivalItem) {
        getInstance().carColorArrivalItem = carColorArrivalItem;
    }

    public static void setEmployees(ArrayList<ModelEmployee> employees) {
        getInstance().employees = employees;
    }

    /**
     * New list, sorted by name, of employees whose isLoggedIn value equals "1"; null entries are
     * skipped and an absent employee list yields an empty result.
     */
    public static ArrayList<ModelEmployee> getActiveEmployees() {
        ArrayList<ModelEmployee> activeEmployees = new ArrayList<ModelEmployee>();

        if(getInstance().employees != null)
        {
            for(int i = 0; i < getInstance().employees.size(); i++)
            {
                // A null isLoggedIn throws here; the value must equal "1" exactly, so " 1" or
                // "true" does not count.
                if(getInstance().employees.get(i) != null && getInstance().employees.get(i).isLoggedIn.equals("1"))
                {
                    activeEmployees.add(getInstance().employees.get(i));
                }
            }
        }

        Collections.sort(activeEmployees, emp_comparator);

        return activeEmployees;

    }

    /**
     * Keeps the first employee of each id in input order, for example ids [5, 7, 5] give [5, 7];
     * the check is a scan of the result built so far.
     */
    public static ArrayList<ModelEmployee> getEmployeesWODuplicates(List<ModelEmployee> employees) {
        ArrayList<ModelEmployee> result = new ArrayList<>();
        for (ModelEmployee employee: employees) {
            if (!CompanyData.listContainsEmployee(employee, result)) {
                result.add(employee);
            }
        }

        return result;
    }
    /**
     * First tax with the id, or null; the stored tax list must not be null.
     */
    public static ModelTax getTaxById(long id) {
        for (ModelTax tax : getTaxes()) {
            if (tax.getId() == id) {
                return tax;
            }
        }
        return null;
    }
    /**
     * Like getActiveEmployees but also drops employees whose role_id is in the excluded list; the
     * result is a new list sorted by name.
     */
    public static ArrayList<ModelEmployee> getActiveEmployeesWORoles(List<Integer> excludedRolesId) {
        ArrayList<ModelEmployee> activeEmployees = new ArrayList<ModelEmployee>();
        if(getInstance().employees != null)
        {
            for(int i = 0; i < getInstance().employees.size(); i++)
            {
                if(getInstance().employees.get(i) != null && getInstance().employees.get(i).isLoggedIn.equals("1")
                        && !excludedRolesId.contains(getInstance().employees.get(i).role_id))
                {
                    activeEmployees.add(getInstance().employees.get(i));
                }
            }
        }

        Collections.sort(activeEmployees, emp_comparator);

        return activeEmployees;

    }
    /**
     * Matches on id only, so two records with the same id but different names count as the same
     * employee.
     */
    private static boolean listContainsEmployee(ModelEmployee employee, List<ModelEmployee> employees) {
        for (ModelEmployee emp : employees) {
            if (emp.id == employee.id) {
                return true;
            }
        }

        return false;
    }
    /**
     * Pins are compared ignoring case and employees without a pin are skipped; with no match the
     * current employee id is returned, so a result does not prove the pin exists.
     */
    public static String getEmployeeIdByPin(String Pin){
        for (ModelEmployee emp: CompanyData.getEmployees()
                ) {
            if (!TextUtils.isEmpty(emp.pin))
                if (emp.pin.equalsIgnoreCase(Pin))
                    return Long.toString(emp.id);
        }
        return CompanyData.getEmployeeId();
    }
    /**
     * With no pin match it falls back to the logged-in employee: the stored employee id is parsed
     * with Long.parseLong, which throws for an empty or non-numeric id, and getEmployeeById then
     * searches only logged-in employees, so the result can still be null.
     */
    public static ModelEmployee getEmployeeByPin(String Pin){
        for (ModelEmployee emp: CompanyData.getEmployees()
        ) {
            if (!TextUtils.isEmpty(emp.pin))
                if (emp.pin.equalsIgnoreCase(Pin))
                    return emp;
        }
        return CompanyData.getEmployeeById(Long.parseLong(CompanyData.getEmployeeId()));
    }
    /**
     * Employees logged into some area (loggedAreaId not -1) of this location (loggedLocationId
     * equal to the company id), sorted by name in a new list.
     */
    public static ArrayList<ModelEmployee> getAllLoggedEmployees() {
        ArrayList<ModelEmployee> keyControlledEmployees = new ArrayList<ModelEmployee>();

        if(getInstance().employees != null)
        {
            for(int i = 0; i < getInstance().employees.size(); i++)
            {
                if(getInstance().employees.get(i) != null &&
                        getInstance().employees.get(i).loggedAreaId != -1 &&
                        getInstance().employees.get(i).loggedLocationId == CompanyData.getId())
                {
                    keyControlledEmployees.add(getInstance().employees.get(i));
                }
            }
        }

        Collections.sort(keyControlledEmployees, emp_comparator);

        return keyControlledEmployees;
    }
    /**
     * Same as getAllLoggedEmployees with employees of the excluded role ids left out.
     */
    public static ArrayList<ModelEmployee> getAllLoggedEmployeesWORoles(List<Integer> excludedRolesId) {
        ArrayList<ModelEmployee> keyControlledEmployees = new ArrayList<ModelEmployee>();

        if(getInstance().employees != null)
        {
            for(int i = 0; i < getInstance().employees.size(); i++)
            {
                if(getInstance().employees.get(i) != null &&
                        getInstance().employees.get(i).loggedAreaId != -1 &&
                        getInstance().employees.get(i).loggedLocationId == CompanyData.getId() &&
                        !excludedRolesId.contains(getInstance().employees.get(i).role_id))
                {
                    keyControlledEmployees.add(getInstance().employees.get(i));
                }
            }
        }

        Collections.sort(keyControlledEmployees, emp_comparator);

        return keyControlledEmployees;
    }

    /**
     * A search counts as active when there is search text, a non-zero service filter byte, or the
     * paid-only switch.
     */
    public static boolean isSearch() {
        return CompanyData.getSearchString().length() > 0 ||
                CompanyData.getSearchService() != 0 ||
                CompanyData.isSearchOnlyPaid();
    }

    /**
     * Counts cars in status "2" that the current role may see: a bellman counts only cars with
     * checked-in baggage; other roles count all of them when valet-with-bellman is on, and
     * otherwise only non-virtual cars. Returns 0 when no car list exists.
     */
    public static int getParkedCarsCount() {
        if (getInstance().cars == null) {
            return 0;
        }

        int parkedCarsCnt = 0;
        for (CarData car : getInstance().cars) {
            if((car.getvALDictCarStatusId().equals("2"))
                    && ((getEmployeeRoleId() == EmployeeRole.BELLMAN.getId() && car.getCheckedInBaggageAsList().size() > 0)
                    || (getEmployeeRoleId() != EmployeeRole.BELLMAN.getId() && isValetWithBellmanRoleEnabled())
                    || (getEmployeeRoleId() != EmployeeRole.BELLMAN.getId() && !car.isVirtualCar()))) {
                parkedCarsCnt++;
            }
        }

        return parkedCarsCnt;
    }

    /**
     * Collects employees logged into the current area or into an area the current area
     * key-controls; the current area id must resolve to an area in the list, and the result is a
     * new name-sorted list.
     */
    public static ArrayList<ModelEmployee> getActiveKeyControlledEmployees() {
        ArrayList<ModelEmployee> keyControlledEmployees = new ArrayList<ModelEmployee>();

        if(getInstance().employees != null)
        {
            ModelArea userLocation = CompanyData.getAreaById(CompanyData.getAreaId());

            for(int i = 0; i < getInstance().employees.size(); i++)
            {
                if (userLocation.getKeyControlledAreas().contains(getInstance().employees.get(i).loggedAreaId) ||
                        getInstance().employees.get(i).loggedAreaId == CompanyData.getAreaId()) {
                    keyControlledEmployees.add(getInstance().employees.get(i));
                }
            }
        }

        Collections.sort(keyControlledEmployees, emp_comparator);

        return keyControlledEmployees;
    }

    /**
     * Employees logged into the given area, provided that area is one the current area
     * key-controls; for an area outside that set the result is empty.
     */
    public static ArrayList<ModelEmployee> getActiveKeyControlledEmployees(long areaId) {
        ArrayList<ModelEmployee> keyControlledEmployees = new ArrayList<ModelEmployee>();

        if(getInstance().employees != null)
        {
            ModelArea userLocation = CompanyData.getAreaById(CompanyData.getAreaId());

            for(int i = 0; i < getInstance().employees.size(); i++)
            {
                if (getInstance().employees.get(i) != null &&
                        getInstance().employees.get(i).loggedAreaId == areaId &&
                        userLocation.getKeyControlledAreas().contains(getInstance().employees.get(i).loggedAreaId)) {
                    keyControlledEmployees.add(getInstance().employees.get(i));
                }
            }
        }

        Collections.sort(keyControlledEmployees, emp_comparator);

        return keyControlledEmployees;
    }

    /**
     * Builds dropdown items for bellmen: role ids 4 and 3 are excluded, plus 0, 1, 2 and 5 unless
     * valet-with-bellman is on; the source is the active list unless show-all is set or the
     * current area is a key controller, in which case all logged-in employees of the location are
     * used. Duplicates by id are removed and each item carries the employee id, order 0 and name.
     */
    public static ArrayList<CustomList> getActiveEmployeesForBellmanAsCustomList() {
        ArrayList<CustomList> result = new ArrayList<>();
        ArrayList<Integer> excludedIds = new ArrayList<>();
        excludedIds.add(4);
        excludedIds.add(3);
        if (!isValetWithBellmanRoleEnabled()) {
            excludedIds.add(0);
            excludedIds.add(1);
            excludedIds.add(2);
            excludedIds.add(5);
        }
        ArrayList<ModelEmployee> empList = null;
        if (!isShowAllEmployees() && !CompanyData.isAreaKeyControlled()) {
            empList = getActiveEmployeesWORoles(excludedIds);
        } else {
            empList = getAllLoggedEmployeesWORoles(excludedIds);
        }
        empList = getEmployeesWODuplicates(empList);
        for (ModelEmployee employee : empList) {
            CustomList bellman = new CustomList();
            bellman.setLocalizedDictItemId(employee.id);
            bellman.setOrderNumber(0);
            bellman.setValue(employee.name);
            result.add(bellman);
        }
        return result;
    }

    /**
     * Same construction as the bellman list, with only role ids 4 and 3 excluded.
     */
    public static ArrayList<CustomList> getActiveEmployeesAsCustomList() {
        ArrayList<CustomList> result = new ArrayList<>();
        ArrayList<Integer> excludedIds = new ArrayList<>();
        excludedIds.add(4);
        excludedIds.add(3);
        ArrayList<ModelEmployee> empList = null;
        if (!isShowAllEmployees() && !CompanyData.isAreaKeyControlled()) {
            empList = getActiveEmployeesWORoles(excludedIds);
        } else {
            empList = getAllLoggedEmployeesWORoles(excludedIds);
        }
        empList = getEmployeesWODuplicates(empList);
        for (ModelEmployee employee : empList) {
            CustomList item = new CustomList();
            item.setLocalizedDictItemId(employee.id);
            item.setOrderNumber(0);
            item.setValue(employee.name);
            result.add(item);
        }
        return result;
    }

    /**
     * Creates and stores an empty list on first access so lookups can iterate.
     */
    public static ArrayList<ModelAdditionalService> getAdditionalServiceList() {
        if (getInstance().additionalServices == null) {
            getInstance().additionalServices = new ArrayList<>();
        }

        return getInstance().additionalServices;
    }

    public static void setAdditionalServiceList(ArrayList<ModelAdditionalService> additionalServiceList) {
        getInstance().additionalServices = additionalServiceList;
    }

    /**
     * First additional service with the service id, or null.
     */
    public static ModelAdditionalService getAdditionalServiceById(long serviceId) {
        for (ModelAdditionalService additionalService : getAdditionalServiceList()) {
            if (additionalService.getServiceId() == serviceId) {
                return additionalService;
            }
        }
        return null;
    }

    public static String getEmployeeId() {
        return getInstance().employeeId;
    }

    public static void setEmployeeId(String employeeId) {
        getInstance().employeeId = employeeId;
    }

    public static String getEmployeeToken() {
        return getInstance().employeeToken;
    }

    public static void setEmployeeToken(String employeeToken) {
        getInstance().employeeToken = employeeToken;
    }

    public static String getLastVipCarModification() {
        return getInstance().lastVipCarModification;
    }

    public static void setLastVipCarModification(String lastVipCarModification) {
        getInstance().lastVipCarModification = lastVipCarModification;
    }

    public static String getLastTermsAndConditionsDate() {
        return getInstance().lastTermsAndConditionsDate;
    }

    public static void setLastTermsAndConditionsDate(String lastTermsAndConditionsDate) {
        getInstance().lastTermsAndConditionsDate = lastTermsAndConditionsDate;
    }

    public static int getIsVTicketEnabled() {
        return getInstance().isVTicketEnabled;
    }

    public static void setIsVTicketEnabled(int isVTicketEnabled) {
        getInstance().isVTicketEnabled = isVTicketEnabled;
    }

    public static boolean isSwiperNeeded() {
        return getInstance().isSwiperNeeded;
    }

    public static void setSwiperNeeded(boolean isSwiperNeeded) {
        getInstance().isSwiperNeeded = isSwiperNeeded;
    }

    public static long getLostKeysNotifyTime() {
        return getInstance().lostKeysNotifyTime;
    }

    public static void setLostKeysNotifyTime(long lostKeysNotifyTime) {
        getInstance().lostKeysNotifyTime = lostKeysNotifyTime;
    }

    /**
     * Returns the number of cars, not the list, and creates an empty list as a side effect when
     * none exists.
     */
    public static int getAllCars() {
        if (getInstance().cars == null) {
            getInstance().cars = new ArrayList<>();
        }

        return getInstance().cars.size();
    }

    /**
     * Counts over carsRequestedArray, the last rebuilt display list, so the figure reflects the
     * filters and search active at that rebuild.
     */
    public static int getCarsOnBoard() {
        if (getInstance().carsRequestedArray == null) {
            return 0;
        }

        int carsOnBoardCnt = 0;
        for (int i = 0; i < getInstance().carsRequestedArray.size(); i++) {
            CarData car = getInstance().carsRequestedArray.get(i);
            // Skips status "1" and "32", tickets made only of zeros or empty (replaceAll("0", "")
            // leaves "" for "000"), and virtual cars with no baggage.
            if ((car.getvALDictCarStatusId().equals("1") ||
                    car.getvALDictCarStatusId().equals("32")) ||
                    car.getTicketNo().replaceAll("0", "").length() <= 0 ||
                    (car.isVirtualCar() && car.getBaggage().isEmpty())) {
                continue;
            }

            // Same role rule as getParkedCarsCount: bellmen count cars with checked-in baggage,
            // other roles count the remaining cars when valet-with-bellman is on and only
            // non-virtual ones otherwise.
            if ((getEmployeeRoleId() == EmployeeRole.BELLMAN.getId() && car.getCheckedInBaggageAsList().size() > 0)
                    || (getEmployeeRoleId() != EmployeeRole.BELLMAN.getId() && isValetWithBellmanRoleEnabled())
                    || (getEmployeeRoleId() != EmployeeRole.BELLMAN.getId() && !car.isVirtualCar())) {
                carsOnBoardCnt++;
            }
        }
        return carsOnBoardCnt;
    }

    /**
     * Returns 0 when no display list has been built yet, then counts over the full cars list
     * rather than the display list.
     */
    public static int getPGACarsOnBoard() {
        if (getInstance().carsRequestedArray == null) {
            return 0;
        }

        int carsOnBoardCnt = 0;
        if (getInstance().cars != null) {
            for (int i = 0; i < getInstance().cars.size(); i++) {
                CarData car = getInstance().cars.get(i);
                // A car counts when at least one of the status, zero-ticket, non-virtual or
                // has-baggage tests holds and the role rule passes; for instance a non-virtual car
                // in status "2" with ticket "105" seen by a non-bellman role counts, because
                // !isVirtualCar() satisfies the first group.
                if ((car.getvALDictCarStatusId().equals("1") ||
                        car.getvALDictCarStatusId().equals("32") ||
                        car.getvALDictCarStatusId().equals("64") ||
                        car.getTicketNo().replaceAll("0", "").length() <= 0 ||
                        !car.isVirtualCar() || !car.getBaggage().isEmpty())
                        && ((getEmployeeRoleId() == EmployeeRole.BELLMAN.getId() && car.getCheckedInBaggageAsList().size() > 0)
                        || (getEmployeeRoleId() != EmployeeRole.BELLMAN.getId() && isValetWithBellmanRoleEnabled())
                        || (getEmployeeRoleId() != EmployeeRole.BELLMAN.getId() && !car.isVirtualCar()))) {
                    carsOnBoardCnt++;
                }
            }
        }
        return carsOnBoardCnt;
    }

    /**
     * Counts entries of the display list that are in status "16" and have isPaid equal to 0.
     */
    public static int getRequestedCars() {
        if (getInstance().carsRequestedArray == null) {
            return 0;
        }

        int carsOnBoardCnt = 0;
        for (int i = 0, size = getInstance().carsRequestedArray.size(); i < size; i++) {
            if (getInstance().carsRequestedArray.get(i).getvALDictCarStatusId().equals("16")
                    && getInstance().carsRequestedArray.get(i).isPaid == 0) {
                carsOnBoardCnt++;
            }
        }
        return carsOnBoardCnt;
    }

    /**
     * Counts cars in the master list with isPaid 0, regardless of status.
     */
    public static int getAllCarsNotPaid() {
        if (getInstance().cars == null) {
            return 0;
        }

        int carsOnBoardCnt = 0;
        for (CarData car : getInstance().cars) {
            if (car.isPaid == 0) {
                carsOnBoardCnt++;
            }
        }
        return carsOnBoardCnt;
    }

    /**
     * New list of cars not in status "1", "64" or "32" whose ticket number is not made only of
     * zeros.
     */
    public static ArrayList<CarData> getCarsForArrivalReport() {
        ArrayList<CarData> rez = new ArrayList();
        if (getInstance().cars != null) {
            for (CarData car : getInstance().cars) {
                if (!car.getvALDictCarStatusId().equals("1") &&
                        !car.getvALDictCarStatusId().equals("64") &&
                        !car.getvALDictCarStatusId().equals("32") &&
                        (car.getTicketNo().replaceAll("0", "").length() > 0)) {
                    rez.add(car);
                }
            }
        }
        return rez;
    }

    /**
     * Applies getCarsForArrivalReport's filter and adds a request-time test.
     */
    public static ArrayList<CarData> getRequestedCarsForArrivalReport(Context ctx) {
        ArrayList<CarData> rez = new ArrayList();
        if (getInstance().cars != null) {
            for (CarData car : getInstance().cars) {
                if (!car.getvALDictCarStatusId().equals("1") &&
                        !car.getvALDictCarStatusId().equals("64") &&
                        !car.getvALDictCarStatusId().equals("32") &&
                        (car.getTicketNo().replaceAll("0", "").length() > 0)) {
                    // Keeps cars with a request time set that lies at most 3 * 60 * 60 * 1000 =
                    // 10,800,000 ms after the current server time; past requests give a negative
                    // difference and pass, so a request made an hour ago and one due in two hours
                    // qualify, one due in four hours does not.
                    if (car.getRequestDateUtcTimestamp() > 0 && car.getRequestDateUtcTimestamp() - DateUtils.getCurrentServerTimeMillis() <= 3 * 60 * 60 * 1000) {
                        rez.add(car);
                    }
                }
            }
        }
        return rez;
    }
	/**
	 * True when some car not in status "1" has a phone number that is neither empty, the literal
	 * "PAPER" nor the localized paper text, and has no TEZ card code.
	 */
	public static boolean isTherePhoneTicket() {
		if (getInstance().cars == null)
			return false;

		for (CarData carData : getInstance().cars) {
			if (carData.getCellPhoneNo().length() > 0
					&& !carData.getCellPhoneNo().equals("PAPER")
					&& !carData.getCellPhoneNo().equals(
							MainScreenActivity
									.getResString(R.string.paper_upper_case))
					&& TextUtils.isEmpty(carData.getTezCardAlphaCode())
					&& !carData.getvALDictCarStatusId().equals("1")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * When no fields are stored it returns a new empty list that is not kept, so additions to it
	 * are lost.
	 */
	public static ArrayList<ModelCarField> getCarFields() {
		if (getInstance().carFields == null) {
			return new ArrayList();
		}
		return getInstance().carFields;
	}

	/**
	 * First car field whose localized dictionary id equals the argument, or null.
	 */
	public static ModelCarField getCarFieldByDictId(long vALDictLocalizedStringId) {
		if (getInstance().carFields == null) {
			return null;
		}

		for (ModelCarField it : getInstance().carFields) {
			if (it.getLocalizedDictId() == vALDictLocalizedStringId) {
				return it;
			}
		}
		return null;
	}

	/**
	 * Compares the field's Long additional-field id via longValue(), so a field with a null id
	 * throws.
	 */
	public static ModelCarField getCarFieldById(long id) {
		if (getInstance().carFields == null) {
			return null;
		}

		for (ModelCarField it : getInstance().carFields) {
			if (it.getAddFieldsId().longValue() == id) {
				return it;
			}
		}
		return null;
	}

	/**
	 * Field names are compared ignoring case; the first match wins.
	 */
	public static ModelCarField getCarFieldByName(String name) {
		if (getInstance().carFields == null) {
			return null;
		}
		for (ModelCarField it : getInstance().carFields) {
			if (it.getFieldName().equalsIgnoreCase(name)) {
				return it;
			}
		}
		return null;
	}

	/**
	 * Items without an additional-field id are skipped; null when none matches.
	 */
	public static ArrivalOrderItem getArrivalOrderItemByAdditionalFieldId(long id) {
		for (ArrivalOrderItem it : getArrivalFieldsOrder()) {
			if ((it.getAdditionalFieldId() != null)
					&& (it.getAdditionalFieldId().longValue() == id)) {
				return it;
			}
		}
		return null;
	}

	public static void setCarFields(ArrayList<ModelCarField> carFields) {
		getInstance().carFields = carFields;
	}

	/**
	 * Stores the DatabaseHelper for the context; the field is transient, so it is not part of a
	 * serialized instance.
	 */
	public static void setDatabaseInstance(Context context) {
		getInstance().databaseInstance = DatabaseHelper.getInstance(context);
	}

	public static DatabaseHelper getDatabaseInstance() {
		return getInstance().databaseInstance;
	}

	/**
	 * Creates the helper on the first call and returns the stored one afterwards, ignoring later
	 * contexts.
	 */
	public static DatabaseHelper getDatabaseInstance(Context context) {
		if (getDatabaseInstance() == null) {
			setDatabaseInstance(context);
		}
		return getInstance().databaseInstance;
	}

	public static ConfigDatabaseHelper getConfigDatabaseHelper() {
		return getInstance().configDatabaseHelper;
	}

	/**
	 * Stores the config database helper; getConfigDatabaseHelper returns null until this has run.
	 */
	public static void setConfigDatabaseHelper(Context context) {
		getInstance().configDatabaseHelper = ConfigDatabaseHelper
				.getInstance(context);
	}

	/**
	 * Chooses how carsRequestedArray is rebuilt from the current role, the user's show-all
	 * preferences, the search string and whether the current area is a PGA area; the current area
	 * id must resolve to an area in the list, or isPGA() is called on null.
	 */
	public static void updateCars(Context context) {
		final boolean showAllCars = ((getEmployeeRoleId() == EmployeeRole.BELLMAN
				.getId())
				&& (SharedPreferencesUtils.readShowAllBags(context) == 1))
				|| ((getEmployeeRoleId() != EmployeeRole.BELLMAN.getId()) && (SharedPreferencesUtils
						.readShowAllCars(context) == 1));

		// Non-PGA areas rebuild from cars alone; PGA areas, in the else branch, also merge the
		// queued cars.
		if (!getAreaById(getAreaId()).isPGA()) {
			if (!showAllCars) {
				final boolean showAllCarsStaying15MinsOnly;
				// Search text bypasses the time and spot filters, so every car matching the search
				// is shown.
				if (getSearchString().equals("")) {
					final int showAllCarsForPref;
					if (getEmployeeRoleId() != EmployeeRole.BELLMAN.getId()) {
						showAllCarsForPref = SharedPreferencesUtils
								.readShowAllCars(context);
					} else {
						showAllCarsForPref = SharedPreferencesUtils
								.readShowAllBags(context);
					}

					// Preference value 0 selects the 15-minute rule and 2 the spot-prefix rule; 1
					// does not reach here because it sets showAllCars, and any other value enables
					// neither rule, so the rebuilt list comes out empty.
					showAllCarsStaying15MinsOnly = showAllCarsForPref == 0;

					boolean showAllCarsStayingWithPrefixName = false;
					if (showAllCarsForPref == 2) {
						showAllCarsStayingWithPrefixName = true;
					}
					final String spotUserPrefix = SharedPreferencesUtils
							.readSpotStartsWithFilter(context);

					updateCarsRequestArray15mins(showAllCarsStaying15MinsOnly,
							showAllCarsStayingWithPrefixName, spotUserPrefix);
				} else {
					updateCarsRequestArray();
				}
			} else {
				updateCarsRequestArray();
			}
		} else {
			// Same decision for PGA areas, using the queue-aware rebuild methods.
			if (!showAllCars) {
				final boolean showAllCarsStaying15MinsOnly;
				if (getSearchString().equals("")) {
					final int showAllCarsForPref;
					if (getEmployeeRoleId() != EmployeeRole.BELLMAN.getId()) {
						showAllCarsForPref = SharedPreferencesUtils
								.readShowAllCars(context);
					} else {
						showAllCarsForPref = SharedPreferencesUtils
								.readShowAllBags(context);
					}

					showAllCarsStaying15MinsOnly = showAllCarsForPref == 0;

					boolean showAllCarsStayingWithPrefixName = false;
					if (showAllCarsForPref == 2) {
						showAllCarsStayingWithPrefixName = true;
					}
					final String spotUserPrefix = SharedPreferencesUtils
							.readSpotStartsWithFilter(context);

					updateCarQueuedAndStayingFor15MinsRequestArray(
							showAllCarsStaying15MinsOnly,
							showAllCarsStayingWithPrefixName, spotUserPrefix);
				} else {
					updateCarQueuedAndRequestArray();
				}
			} else {
				updateCarQueuedAndRequestArray();
			}
		}
	}

	/**
	 * Rebuilds the display list, first in full and then according to the user's filters, and wraps
	 * the result in a CarAdapter; any exception is logged and null is returned, so callers must
	 * handle a null adapter.
	 */
	public static ArrayAdapter<CarData> getCarsAdapter2(Context context,
			LayoutInflater inflater) {
		ArrayAdapter tmpAdapter;
		try {
			updateCarsRequestArray();
			updateCars(context);
			// The adapter receives the list object current at this moment; later rebuilds assign a
			// new list to carsRequestedArray.
			tmpAdapter = new CarAdapter(context, R.layout.caritem,
					getInstance().carsRequestedArray, inflater);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			tmpAdapter = null;
		}
		return tmpAdapter;
	}

	/**
	 * Rebuilds carsRequestedArray with the preference filters: with the 15-minute rule on,
	 * matching requested, ticket-state-1 or baggage-requested cars form a first group, the rest
	 * must pass the 15-minute or the spot-prefix rule, and the combined list is then sorted.
	 */
	public static void updateCarsRequestArray15mins(
			boolean showAllCarsStaying15MinsOnly,
			boolean showAllCarsStayingWithPrefixName, String spotUserPrefix) {
		getInstance().carsRequestedArray = new ArrayList();
		ArrayList inStatus2 = new ArrayList();

		ArrayList cars = getInstance().cars;
		if (cars == null) {
			cars = new ArrayList();
		}

		for (int i = 0; i < cars.size(); i++) {
			CarData car = (CarData) cars.get(i);
			// The wanted service bits come from the search filter, with bit 0x8 added when only
			// paid cars are wanted; the car's bits are its servicesByte plus 0x8 when nothing is
			// left to pay.
			byte requestedServicesFlag = getSearchService();
			if (isSearchOnlyPaid()) {
				requestedServicesFlag = (byte) (requestedServicesFlag | 0x8);
			}

			byte statusServicesFlag = car.servicesByte;
			if (car.getAmountLeft() == 0) {
				statusServicesFlag = (byte) (statusServicesFlag | 0x8);
			}
			// A car needs every requested bit: a filter of 0x02 with paid-only gives 0x0A, and a
			// car with servicesByte 0x02 and an amount left of 5 has 0x02, so 0x02 & 0x0A = 0x02
			// differs from 0x0A and the car is skipped.
			if (carMetCriteria(car)
					&& ((statusServicesFlag & requestedServicesFlag) == requestedServicesFlag)) {
				// In 15-minute mode these cars are listed regardless of how long they have stayed.
				if ((showAllCarsStaying15MinsOnly)
						&& ((car.getvALDictCarStatusId().equals("16"))
								|| (car.ticketState == 1)
								|| ((car.isBaggageRequested())
										&& (!car.getvALDictCarStatusId().equals(
												"1")) && (!car
										.getvALDictCarStatusId().equals("32"))))) {
					getInstance().carsRequestedArray.add(car);
				} else {
					// Outside that group, cars in status "1" and "32" are not shown.
					if ((car.getvALDictCarStatusId().equals("1"))
							|| (car.getvALDictCarStatusId().equals("32"))) {
						continue;
					}

					// Both differences are milliseconds of server time; 900000 ms is 15 minutes.
					long date = DateUtils.getCurrentServerTimeMillis()
							- car.dateInUtcTimestamp;
					long last15min = DateUtils.getCurrentServerTimeMillis()
							- car.getLastActionTime();
					if (showAllCarsStaying15MinsOnly) {
						// A car in status "2" is hidden only when it arrived and was last touched
						// more than 15 minutes ago: arrived 20 minutes ago with an action 10
						// minutes ago it stays, arrived 20 and touched 16 minutes ago it is
						// dropped. Cars in other statuses are kept.
						if (car.getvALDictCarStatusId().equals("2")) {
							if ((date > 900000L) && (last15min > 900000L))
								continue;
							inStatus2.add(car);
						} else if (!car.getvALDictCarStatusId().equals("2")) {
							inStatus2.add(car);
						}
					} else if (showAllCarsStayingWithPrefixName) {
						// The prefix match ignores case, so spot "b12" matches prefix "B1"; cars
						// without a spot are left out.
						if ((car.getSpot() != null)
								&& (car.getSpot()
										.toUpperCase()
										.startsWith(spotUserPrefix
												.toUpperCase())))
							inStatus2.add(car);
					}
				}
			}
		}
		// Collections.sort is stable, so this grouping only decides the order of cars the
		// comparator rates equal.
		getInstance().carsRequestedArray.addAll(inStatus2);

		// Waits until no other sort holds the flag, then holds it for the duration of this sort.
		while (semafor) {
			;
		}
		semafor = true;
		Log.v("CompanyDataTest", "start updateCarsRequestArray");
		Collections.sort(getInstance().carsRequestedArray, getTicketsSort());
		Log.v("CompanyDataTest", "end updateCarsRequestArray");
		semafor = false;
	}

	/**
	 * Rebuilds carsRequestedArray without the preference filters: matching cars in status "16"
	 * form the first group, other matching cars except status "1" and "32" follow, and the list is
	 * then sorted with the current ticket comparator.
	 */
	public static void updateCarsRequestArray() {
		getInstance().carsRequestedArray = new ArrayList();
		ArrayList inStatus2 = new ArrayList();

		ArrayList cars = getInstance().cars;
		Log.v("id_test", "updateCarsRequestArray cars " + cars);

		if (cars == null) {
			cars = new ArrayList();
		}

		for (int i = 0; i < cars.size(); i++) {
			CarData car = (CarData) cars.get(i);
			byte requestedServicesFlag = getSearchService();
			if (isSearchOnlyPaid()) {
				requestedServicesFlag = (byte) (requestedServicesFlag | 0x8);
			}

			byte statusServicesFlag = car.servicesByte;
			if (car.getAmountLeft() == 0) {
				statusServicesFlag = (byte) (statusServicesFlag | 0x8);
			}

			if (carMetCriteria(car)
					&& (statusServicesFlag & requestedServicesFlag) == requestedServicesFlag)
				if (car.getvALDictCarStatusId().equals("16")) {
					getInstance().carsRequestedArray.add(car);
				} else if ((!car.getvALDictCarStatusId().equals("1"))
						&& (!car.getvALDictCarStatusId().equals("32")))
					inStatus2.add(car);
		}
		getInstance().carsRequestedArray.addAll(inStatus2);
		while (semafor) {
			;
		}
		semafor = true;
		Log.v("CompanyDataTest", "start updateCarsRequestArray");
		Collections.sort(getInstance().carsRequestedArray, getTicketsSort());
		Log.v("CompanyDataTest", "end updateCarsRequestArray");
		Log.v("id_test", "updateCarsRequestArray carsRequestedArray " + getInstance().carsRequestedArray);
		semafor = false;
	}

	/**
	 * PGA variant of updateCarsRequestArray: before filtering it reconciles queuedCars with the
	 * car list, showing queued exit entries that no active car has taken over and deleting other
	 * queued entries from the queue.
	 */
	public static void updateCarQueuedAndRequestArray() {
		getInstance().carsRequestedArray = new ArrayList();
		ArrayList inStatus2 = new ArrayList();

		// Works on a copy, so queued entries added for display do not enter the stored cars list;
		// a null car list throws here.
		ArrayList cars = new ArrayList(getInstance().cars);

		if (getInstance().queuedCars == null)
			getInstance().queuedCars = new ArrayList();
		ArrayList carToAdd = new ArrayList();
		ArrayList carToRemove = new ArrayList();
		for (CarData carQueued : getInstance().queuedCars) {
			// Ends up true only for queued entries in status "1" or "64".
			boolean isExitCar = true;
			if (!carQueued.getvALDictCarStatusId().equals("1")
					&& !carQueued.getvALDictCarStatusId().equals("64")) {
				isExitCar = false;
			}
			// These lookups search the car list: getCarById skips status "1", getCarByTicket skips
			// "1" and "64" and compares ticket numbers numerically, so a non-numeric ticket number
			// throws.
			CarData corespondingCar = getCarById(carQueued.getId());
			CarData corespondingCarByTicketNo = getCarByTicket(carQueued
					.getTicketNo());
			CarData corespondingCarByQueueId = getCarByQueueId(carQueued.getId());

			Log.v("test_queue",
					"byQueueId " + String.valueOf(corespondingCarByQueueId));
			Log.v("test_queue", "byTicketNo "
					+ String.valueOf(corespondingCarByTicketNo));
			// queued entries whose matching car is already in status 64 are left untouched
			if ((corespondingCar == null)
					|| (!corespondingCar.getvALDictCarStatusId().equals("64"))) {

				if ((corespondingCarByQueueId == null)
						|| (!corespondingCarByQueueId.getvALDictCarStatusId()
								.equals("64"))) {
					// Example: a queued entry in status "64" with ticket "105", whose id and
					// ticket no active car has, is shown; a queued entry in status "16" is removed
					// from queuedCars.
					if (isExitCar && (corespondingCarByTicketNo == null)) {
						carToAdd.add(carQueued);
					} else {
						carToRemove.add(carQueued);
					}
				}
			}

		}
		// Of the entries added here, those in status "1" are dropped again by the status test in
		// the loop below, while status "64" entries can be shown.
		cars.addAll(carToAdd);
		// removeAll compares with equals, so every queue element equal to a collected entry is
		// removed.
		getInstance().queuedCars.removeAll(carToRemove);

		for (int i = 0; i < cars.size(); i++) {
			CarData car = (CarData) cars.get(i);
			byte requestedServicesFlag = getSearchService();
			if (isSearchOnlyPaid()) {
				requestedServicesFlag = (byte) (requestedServicesFlag | 0x8);
			}

			byte statusServicesFlag = car.servicesByte;
			if (car.getAmountLeft() == 0) {
				statusServicesFlag = (byte) (statusServicesFlag | 0x8);
			}

			if (carMetCriteria(car)
					&& (statusServicesFlag & requestedServicesFlag) == requestedServicesFlag)
				if (car.getvALDictCarStatusId().equals("16")) {
					getInstance().carsRequestedArray.add(car);
				} else if ((!car.getvALDictCarStatusId().equals("1"))
						&& (!car.getvALDictCarStatusId().equals("32")))
					inStatus2.add(car);
		}
		getInstance().carsRequestedArray.addAll(inStatus2);
	
		while (semafor) {
			;
		}
		semafor = true;
		Log.v("CompanyDataTest", "start updateCarsRequestArray");
		Collections.sort(getInstance().carsRequestedArray, getTicketsSort());
		Log.v("CompanyDataTest", "end updateCarsRequestArray");
		semafor = false;
	}

	/**
	 * PGA counterpart of updateCarsRequestArray15mins: the same queue reconciliation as
	 * updateCarQueuedAndRequestArray, followed by the 15-minute and spot-prefix filtering.
	 */
	public static void updateCarQueuedAndStayingFor15MinsRequestArray(
			boolean showAllCarsStaying15MinsOnly,
			boolean showAllCarsStayingWithPrefixName, String spotUserPrefix) {
		getInstance().carsRequestedArray = new ArrayList();
		ArrayList inStatus2 = new ArrayList();

		ArrayList cars = new ArrayList(getInstance().cars);

		if (getInstance().queuedCars == null)
			getInstance().queuedCars = new ArrayList();
		ArrayList carToAdd = new ArrayList();
		ArrayList carToRemove = new ArrayList();
		for (CarData carQueued : getInstance().queuedCars) {
			// Written the other way round from the full variant but with the same outcome: true
			// only for status "1" or "64".
			boolean isExitCar = false;
			if ((carQueued.getvALDictCarStatusId().equals("1"))
					|| (carQueued.getvALDictCarStatusId().equals("64"))) {
				isExitCar = true;
			}
			CarData corespondingCar = getCarById(carQueued.getId());
			CarData corespondingCarByTicketNo = getCarByTicket(carQueued
					.getTicketNo());
			CarData corespondingCarByQueueId = getCarByQueueId(carQueued.getId());
			// queued entries whose matching car is already in status 64 are left untouched
			if ((corespondingCar == null)
					|| (!corespondingCar.getvALDictCarStatusId().equals("64"))) {

				if ((corespondingCarByQueueId == null)
						|| (!corespondingCarByQueueId.getvALDictCarStatusId()
								.equals("64"))) {
					if (isExitCar && (corespondingCarByTicketNo == null)) {
						carToAdd.add(carQueued);
					} else {
						carToRemove.add(carQueued);
					}
				}
			}

		}
		cars.addAll(carToAdd);
		getInstance().queuedCars.removeAll(carToRemove);

		for (int i = 0; i < cars.size(); i++) {
			CarData car = (CarData) cars.get(i);
			byte requestedServicesFlag = getSearchService();
			if (isSearchOnlyPaid()) {
				requestedServicesFlag = (byte) (requestedServicesFlag | 0x8);
			}

			byte statusServicesFlag = car.servicesByte;
			if (car.getAmountLeft() == 0) {
				statusServicesFlag = (byte) (statusServicesFlag | 0x8);
			}

			if (carMetCriteria(car)
					&& (statusServicesFlag & requestedServicesFlag) == requestedServicesFlag) {
				if ((showAllCarsStaying15MinsOnly)
						&& ((car.getvALDictCarStatusId().equals("16"))
								|| (car.ticketState == 1)
								|| ((car.isBaggageRequested())
										&& (!car.getvALDictCarStatusId().equals(
												"1")) && (!car
										.getvALDictCarStatusId().equals("32"))))) {
					getInstance().carsRequestedArray.add(car);
				} else {
					if ((car.getvALDictCarStatusId().equals("1"))
							|| (car.getvALDictCarStatusId().equals("32"))) {
						continue;
					}

					long date = DateUtils.getCurrentServerTimeMillis()
							- car.dateInUtcTimestamp;
					long last15min = DateUtils.getCurrentServerTimeMillis()
							- car.getLastActionTime();
					if (showAllCarsStaying15MinsOnly) {
						if (car.getvALDictCarStatusId().equals("2")) {
							if ((date > 900000L) && (last15min > 900000L))
								continue;
							inStatus2.add(car);
						} else if (!car.getvALDictCarStatusId().equals("2")) {
							inStatus2.add(car);
						}
					} else if (showAllCarsStayingWithPrefixName) {
						if ((car.getSpot() != null)
								&& (car.getSpot()
										.toUpperCase()
										.startsWith(spotUserPrefix
												.toUpperCase())))
							inStatus2.add(car);
					}
				}
			}
		}
		getInstance().carsRequestedArray.addAll(inStatus2);

		while (semafor) {
			;
		}
		semafor = true;
		Log.v("CompanyDataTest", "start updateCarsRequestArray");
		Collections.sort(getInstance().carsRequestedArray, getTicketsSort());
		Log.v("CompanyDataTest", "end updateCarsRequestArray");
		semafor = false;
	}

	/**
	 * Re-sorts the current display list in place with the current comparator under the spin flag.
	 */
	public static void sortCarsRequestedArray() {
		while (semafor) {
			;
		}
		semafor = true;
		Collections.sort(getInstance().carsRequestedArray, getTicketsSort());
		semafor = false;
	}

	/**
	 * Two car records count as equal for display when ticket number, status, ready state and
	 * VTicket agree; VTickets agree when both are null or both are equal strings. No other field
	 * is compared.
	 */
	public static boolean compareCarDatas(CarData a, CarData b) {
		if (!a.getTicketNo().equals(b.getTicketNo())) {
			return false;
		}

		if (!a.getvALDictCarStatusId().equals(b.getvALDictCarStatusId())) {
			return false;
		}

		if (a.isReady() != b.isReady()) {
			return false;
		}

		if (((a.getVTicket() != null) && (b.getVTicket() == null))
				|| ((a.getVTicket() == null) && (b.getVTicket() != null))) {
			return false;
		}

		if ((a.getVTicket() != null) && (b.getVTicket() != null)
				&& (!a.getVTicket().equals(b.getVTicket()))) {
			return false;
		}
		return true;
	}

	/**
	 * Merges server queue data into queuedCars by id: a matched entry whose source differs (or was
	 * null) takes the new source and is marked edited and synced, and new ids are appended; a null
	 * input leaves the queue unchanged, though a missing queue becomes an empty one.
	 */
	public static void updateQueuedCarList(ArrayList<CarData> newCars)
			throws Exception {
		ArrayList oldCars = getInstance().queuedCars;
		if (oldCars == null)
			oldCars = new ArrayList();
		if (newCars != null)
			for (int i = 0; i < newCars.size(); i++) {
				boolean need2Add = true;
				boolean isReturned = false;
				for (int j = 0; j < oldCars.size(); j++) {
					// Ids are compared with equals, so a queued entry with a null id throws.
					if (((CarData) oldCars.get(j)).getId().equals(newCars.get(i).getId())) {
						if ((((CarData) oldCars.get(j)).source == null)
								|| (!((CarData) oldCars.get(j)).source
										.equals(((CarData) newCars.get(i)).source))) {
							Log.v("CompanyData1", "updating");
							((CarData) oldCars.get(j)).source = ((CarData) newCars.get(i)).source;
							((CarData) oldCars.get(j)).edited = true;
							((CarData) oldCars.get(j)).setSynced(true);
							// A server status "1" overrides the local status.
							if ((((CarData) newCars.get(i)).getvALDictCarStatusId()
									.equals("1"))
									&& (!((CarData) oldCars.get(j))
											.getvALDictCarStatusId().equals("1"))) {
								// need to update status
								((CarData) oldCars.get(j))
										.setvALDictCarStatusId("1");
							}

							// statusInt 3 or status "1" from the server marks the entry as
							// returned.
							if ((((CarData) newCars.get(i)).getStatusInt() == 3)
									|| (((CarData) newCars.get(i))
											.getvALDictCarStatusId().equals("1"))) {
								isReturned = true;
							}

						}
						Log.v("CompanyData1", "oldCars.get(i) after "
								+ ((CarData) oldCars.get(j)).source);
						need2Add = false;
					}
					// changeToReturned looks the id up in the cars list, not in queuedCars, so it
					// changes the matching active car, if there is one.
					if (isReturned) {
						changeToReturned((CarData) oldCars.get(j));
						isReturned = false;
					}
				}
				if (need2Add)
					oldCars.add(newCars.get(i));
			}

		// Stores the merged list, which also installs a new empty list when there was none before.
		getInstance().queuedCars = oldCars;
	}

	/**
	 * Merges a server car list into cars in two passes, notifies the main screen about new
	 * requests and messages, and then starts a payment batch when payments are pending and no
	 * batch is running; activity must be a MainScreenActivity or the cast throws.
	 */
	public static void updateCarList(ArrayList<CarData> newCars,
			Activity activity) throws Exception {
		ArrayList oldCars = getInstance().cars;
		if (oldCars == null)
			oldCars = new ArrayList();
		if (newCars != null) {
			int i = 0;
			while (i < oldCars.size()) {
				boolean isReturned = false;
				for (int j = 0; j < newCars.size(); j++) {
					// Old and new records match by id or by a shared non-zero previous car id; a
					// matched record takes the new source and is flagged edited and synced unless
					// its source already equals the new one.
					if ((((CarData) oldCars.get(i)).getId().equals(((CarData) newCars.get(j)).getId())) || ((((CarData) oldCars.get(i)).getPreviousCarId() != 0L) && (((CarData) oldCars.get(i)).getPreviousCarId() == ((CarData) newCars.get(j))
							.getPreviousCarId())))
						if ((((CarData) oldCars.get(i)).source != null)
								&& (((CarData) oldCars.get(i)).source
										.equals(((CarData) newCars.get(j)).source))) {
						} else {
							((CarData) oldCars.get(i)).source = ((CarData) newCars.get(j)).source;
							((CarData) oldCars.get(i)).edited = true;
							((CarData) oldCars.get(i)).setSynced(true);

							if (((CarData) newCars.get(j)).getStatusInt() == 3) {
								isReturned = true;
							}
						}
				}
				// When the source changed and the new statusInt is 3, changeToReturned moves the
				// old record to status "1".
				if (isReturned)
					changeToReturned((CarData) oldCars.get(i));
				i++;
				continue;

			}
		}
		// Cars to announce: newly seen cars in status "16", known cars moving into "16" from a
		// status other than "16" or "8", and cars with a message; a car can be listed twice when
		// more than one reason holds.
		ArrayList carToNotifyNewOrMessage = new ArrayList();
		if (newCars != null) {
			Log.v(TAG, "Need2Request new list size:" + newCars.size());
			for (int i = 0; i < newCars.size(); i++) {
				CarData car = (CarData) newCars.get(i);
				// Lookup order is id (skipping cars already in status "1"), then guid, then
				// previous car id when that is non-zero.
				CarData carItem = getCarById(car.getId());
				if (carItem == null) {
					carItem = getCarByGuid(car.getGuid());
				}
				if ((carItem == null) && (car.getPreviousCarId() != 0L)) {
					carItem = getCarByPrevCarId(String.valueOf(car
							.getPreviousCarId()));
				}

				// Unknown cars are appended to oldCars, which is the stored list when one existed.
				if (carItem == null) {
					oldCars.add(car);
					if (car.getvALDictCarStatusId().equals("16")) {
						carToNotifyNewOrMessage.add(car);
					}
				} else {
					// For records matched in the first pass the sources were already made equal
					// there, so the move into "16" alone decides for them.
					if ((!carItem.getvALDictCarStatusId().equals("16"))
							&& (!carItem.getvALDictCarStatusId().equals("8"))
							&& (carItem.source.equals(car.source))
							&& (car.getvALDictCarStatusId().equals("16")))
						carToNotifyNewOrMessage.add(car);
					carItem.updateData(car);
				}
				// Message flags are announced whether the car is new or known.
				if (car.isHasMessage()) {
					carToNotifyNewOrMessage.add(car);
				}
			}
		}

		((MainScreenActivity) activity)
				.showNewRequestCarInfo(carToNotifyNewOrMessage);

		// Batches are cut from the head of the sorted queue; with 73 pending the request carries
		// entries 0 to 49, and nothing is removed from updatePayments here.
		if ((getUpdatePayments().size() > 0) && (!updatePaymentsInProgress)) {
			while (semafor) {
				;
			}
			semafor = true;
			Log.v("CompanyDataTest", "start updateCarList");
			Collections.sort(getInstance().updatePayments, getTicketsSort());
			Log.v("CompanyDataTest", "end updateCarList");
			semafor = false;
			// The first argument is the singleton, which implements GetCarPaymentCallback.
			GetPaymentForCars getPays = new GetPaymentForCars(
					_instance,
					null,
					new ArrayList(getUpdatePayments().subList(
							0,
							getUpdatePayments().size() <= numberOfTicketsToSendAtOneTime ? getUpdatePayments()
									.size() : numberOfTicketsToSendAtOneTime)));
			getPays.execute(new Void[0]);
		}
	}

	/**
	 * Sets tezTicketInUse to true as soon as one car not in status "1" has a non-empty TEZ card
	 * code, and to false when none does; it reads _instance.cars directly, so both the instance
	 * and its car list must exist.
	 */
	public static void checkIfTezTicketInUse() {
		boolean isTezTicketInUse=false;
		int vRequestCount = _instance.cars.size();

		for (int i = 0; i < vRequestCount; i++) {

			CarData car = (CarData) getInstance().cars.get(i);

			if (car != null) {

				if (car.getTezCardAlphaCode() != null
						&& car.getTezCardAlphaCode().length() > 0) {

					if (!car.getvALDictCarStatusId().equals("1")) {
						isTezTicketInUse = true;
						setTezTicketInUse(isTezTicketInUse);
						return;
					}

				}

			}

		}

		isTezTicketInUse = false;
		setTezTicketInUse(isTezTicketInUse);

	}

	/**
	 * Moves the active car with the same id to status "1"; getCarById skips cars already in status
	 * "1", so a second call for the same id changes nothing.
	 */
	public static void changeToReturned(CarData carToReturned) throws Exception {
		CarData car = getCarById(carToReturned.getId());
		if (car != null) {
			if (car.getId().equals(carToReturned.getId())) {
				car.setvALDictCarStatusId("1");

				// When the returned car is the one open in TicketInfoFragment and the main screen
				// has its car info fragment, the selection is cleared so the screen stops showing
				// a returned car.
				if ((TicketInfoFragment.getCarData() != null)
						&& (car.getId().equals(TicketInfoFragment.getCarData()
								.getId()))) {
					if ((MainScreenActivity._instance != null)
							&& (MainScreenActivity._instance.carInfoFragment != null)) {
						MainScreenActivity._instance.carInfoFragment
								.noCarSelected();
						TicketInfoFragment.setCarData(null);
						MainScreenActivity.selectedCar = null;
					}
				}
			}
		}
	}

	/**
	 * Milliseconds, as converted by setOffsetTimeZone.
	 */
	public static long getOffsetTimeZone() {
		return getInstance().offsetTimeZone;
	}

	/**
	 * Takes minutes as text and stores milliseconds: "-300" becomes -300 * 60 * 1000 =
	 * -18,000,000; null or non-numeric text leaves the previous value in place.
	 */
	public static void setOffsetTimeZone(String offsetTimeZone) {
		if (offsetTimeZone != null) {
			try {
				long offset = Long.parseLong(offsetTimeZone) * 60L * 1000L;

				getInstance().offsetTimeZone = offset;
			} catch (Exception localException) {
			}
		}
	}

	/**
	 * Appends to the stored list without creating it, so the car list must already exist.
	 */
	public static void addNewCar(CarData car) {
		getInstance().cars.add(car);
	}

    /**
     * Replaces each element with the same id by the new record; set is not a structural
     * modification of an ArrayList, so the enhanced for loop continues. The car list must exist.
     */
    public static void updateCar(CarData newCarData)
	{
		for (CarData carData : getInstance().cars)
		{
			if (carData.getId().equals(newCarData.getId()))
			{
				int index = getInstance().cars.indexOf(carData);
				getInstance().cars.set(index, newCarData);
			}
		}
	}

    /**
     * Same replacement for the queued list, which must already exist.
     */
    public static void updateQueueCar(CarData newCarData)
	{
		for (CarData carData : getInstance().queuedCars)
		{
			if (carData.getId().equals(newCarData.getId()))
			{
				int index = getInstance().queuedCars.indexOf(carData);
				getInstance().queuedCars.set(index, newCarData);
			}
		}
	}

	/**
	 * Clears in place, so any other reference to the same list also sees it empty.
	 */
	public static void clearCarList()
	{
		if (getInstance().cars != null)
			getInstance().cars.clear();
	}

    /**
     * Keeps only id, name and location GUID; every other field, including cars, employees, area
     * id, areas and feature flags, returns to its default. Nothing happens when no instance
     * exists.
     */
    public static void logout()
	{
		if (_instance != null)
			_instance = new CompanyData(_instance.id, _instance.name, _instance.locGUID);
	}

	/**
	 * getInstance() is not null, so the result is the stored Boolean, with null reported as false.
	 */
	public static Boolean getCashierAvailable()
	{
		if (getInstance() != null && getInstance().cashierAvailable != null)
			return getInstance().cashierAvailable;
		else
			return false;
	}

	public static void setCashierAvailable(Boolean cashierAvailable)
	{
		getInstance().cashierAvailable = cashierAvailable;
	}

	public static String getSearchString()
	{
		return getInstance().searchString;
	}

	public static void setSearchString(String searchString)
	{
		getInstance().searchString = searchString;
	}

	public static SearchType getSearchType()
	{
		return getInstance().searchType;
	}

	public static void setSearchType(SearchType searchType)
	{
		getInstance().searchType = searchType;
	}

	public static String getSearchAdditionalField()
	{
		return getInstance().searchAdditionalField;
	}

	public static void setSearchAdditionalField(String searchAdditionalField)
	{
		getInstance().searchAdditionalField = searchAdditionalField;
	}

	public static byte getSearchService()
	{
		return getInstance().searchService;
	}

	public static void setSearchService(byte searchService)
	{
		getInstance().searchService = searchService;
	}

	public static Printer getPrinter()
	{
		return getInstance().printer;
	}

	public static void setPrinter(Printer printer)
	{
		getInstance().printer = printer;
	}

	public static String getPrinterTicketText()
	{
		return getInstance().printerTicketText;
	}

	public static void setPrinterTicketText(String printerTicketText)
	{
		getInstance().printerTicketText = printerTicketText;
	}

	public static String getPrinterTicketToSText()
	{
		return getInstance().printerTicketToSText;
	}

	public static void setPrinterTicketToSText(String printerTicketToSText)
	{
		getInstance().printerTicketToSText = printerTicketToSText;
	}

	public static String getPrinterLogo()
	{
		return getInstance().printerLogo;
	}

	public static void setPrinterLogo(String printerLogo)
	{
		getInstance().printerLogo = printerLogo;
	}

	public static Boolean getIsSharedMode()
	{
		return getInstance().isSharedMode;
	}

	public static void setIsSharedMode(Boolean IsSharedMode)
	{
		getInstance().isSharedMode = IsSharedMode;
	}

	/**
	 * The mark-as-paid option counts as shown only when it is enabled and the location is
	 * park-to-pay.
	 */
	public static boolean isShowMarkAsPaid()
	{
		return getInstance().ShowMarkAsPaid && getInstance().isParkToPay;
	}

	public static void setShowMarkAsPaid(boolean showMarkAsPaid)
	{
		getInstance().ShowMarkAsPaid = showMarkAsPaid;
	}

	public static boolean isParkToPay()
	{
		return getInstance().isParkToPay;
	}

	public static void setParkToPay(boolean isParkToPay)
	{
		getInstance().isParkToPay = isParkToPay;
	}

	public static boolean isEnableFirstPaidBeforeCheckout()
	{
		return getInstance().enableFirstPaidBeforeCheckout;
	}

	public static void setEnableFirstPaidBeforeCheckout(boolean enableFirstPaidBeforeCheckout)
	{
		getInstance().enableFirstPaidBeforeCheckout = enableFirstPaidBeforeCheckout;
	}

	public static boolean isAllowEmployeeToCollectMoney()
	{
		return getInstance().allowEmployeeToCollectMoney;
	}

	public static void setAllowEmployeeToCollectMoney(boolean allowEmployeeToCollectMoney)
	{
		getInstance().allowEmployeeToCollectMoney = allowEmployeeToCollectMoney;
	}

	public static boolean isEnableSelfPayment()
	{
		return getInstance().enableSelfPayment;
	}

	public static void setEnableSelfPayment(boolean enableSelfPayment)
	{
		getInstance().enableSelfPayment = enableSelfPayment;
	}

	public static boolean isHonk()
	{
		return getInstance().honk;
	}

	public static void setHonk(boolean honk)
	{
		getInstance().honk = honk;
	}

	public static boolean isRehonk()
	{
		return getInstance().rehonk;
	}

	public static void setRehonk(boolean rehonk)
	{
		getInstance().rehonk = rehonk;
	}

	public static boolean isVibration()
	{
		return getInstance().vibration;
	}

	public static void setVibration(boolean vibration)
	{
		getInstance().vibration = vibration;
	}

	public static boolean isEnableCarRequest()
	{
		return getInstance().enableCarRequest;
	}

	public static void setEnableCarRequest(boolean enableCarRequest)
	{
		getInstance().enableCarRequest = enableCarRequest;
	}

	public static boolean isEnableEditCarRequestConfig()
	{
		return getInstance().enableEditCarRequestConfig;
	}

	public static void setEnableEditCarRequestConfig(boolean enableEditCarRequestConfig)
	{
		getInstance().enableEditCarRequestConfig = enableEditCarRequestConfig;
	}

	public static boolean isCurrentEnableCarRequest()
	{
		return getInstance().currentEnableCarRequest;
	}

	public static void setCurrentEnableCarRequest(boolean currentEnableCarRequest)
	{
		getInstance().currentEnableCarRequest = currentEnableCarRequest;
	}

	public static int getCarRequestOption()
	{
		return getInstance().carRequestOption;
	}

	public static void setCarRequestOption(int carRequestOption)
	{
		getInstance().carRequestOption = carRequestOption;
	}

	public static int getOnCarRequestCount()
	{
		return getInstance().onCarRequestCount;
	}

	public static void setOnCarRequestCount(int onCarRequestCount)
	{
		getInstance().onCarRequestCount = onCarRequestCount;
	}

	public static int getOffCarRequestCount()
	{
		return getInstance().offCarRequestCount;
	}

	public static void setOffCarRequestCount(int offCarRequestCount)
	{
		getInstance().offCarRequestCount = offCarRequestCount;
	}

	public static long getReHonkInterval()
	{
		return getInstance().reHonkInterval;
	}

	public static void setReHonkInterval(long reHonkInterval)
	{
		getInstance().reHonkInterval = reHonkInterval;
	}

	public static boolean isDisplayCompButton()
	{
		return getInstance().displayCompButton;
	}

	public static void setDisplayCompButton(boolean displayCompButton)
	{
		Log.v(TAG, "setDisplayCompButton: " + displayCompButton);
		getInstance().displayCompButton = displayCompButton;
	}

	/**
	 * Converts the stored seconds to milliseconds, with 15000 ms used for 0: 30 gives 30000, 0
	 * gives 15000.
	 */
	public static int getNetworkTimeout()
	{
		if (getInstance().networkTimeout == 0)
			return 15000;
		else
			return getInstance().networkTimeout * 1000;
	}

	public static void setNetworkTimeout(int networkTimeout)
	{
		getInstance().networkTimeout = networkTimeout;
	}

	public static String getTimestamp()
	{
		return getInstance().timestamp;
	}

	public static void setTimestamp(String timestamp)
	{
		getInstance().timestamp = timestamp;
	}

	public static boolean isEnabledShiftReport()
	{
		return getInstance().enabledShiftReport;
	}

	public static void setEnabledShiftReport(boolean enabledShiftReport)
	{
		getInstance().enabledShiftReport = enabledShiftReport;
	}

	/**
	 * Reads _instance directly, so an instance must exist; the same holds for the other accessors
	 * below that use _instance instead of getInstance().
	 */
	public static String getAndroidCultureName()
	{
		return _instance.AndroidCultureName;
	}

	public static void setAndroidCultureName(String androidCultureName)
	{
		_instance.AndroidCultureName = androidCultureName;
	}

	public static boolean isEnableManualCC()
	{
		return _instance.enableManualCC;
	}

	public static void setEnableManualCC(boolean enableManualCC)
	{
		_instance.enableManualCC = enableManualCC;
	}

	public static boolean isHomeLocation()
	{
		return getInstance().isHomeLocation;
	}

	public static void setHomeLocation(boolean homeLocation)
	{
		getInstance().isHomeLocation = homeLocation;
	}

	public static boolean isBusinessLocation()
	{
		return getInstance().isBusinessLocation;
	}

	public static void setBusinessLocation(boolean businessLocation)
	{
		getInstance().isBusinessLocation = businessLocation;
	}

	/**
	 * Returns en_US without creating an instance when none exists.
	 */
	public static Locale getLocale()
	{
		if (_instance != null)
			return _instance.locale;
		return new Locale("en", "US");
	}

	/**
	 * Requires an existing instance and a non-null locale, since it logs locale.getLanguage().
	 */
	public static void setLocale(Locale locale)
	{
		_instance.locale = locale;
		Log.v(TAG, "locale:" + locale.getLanguage());
	}

	/**
	 * Counts bump-the-line cars not in status "1"; the car list must exist.
	 */
	public static int getBumpTheLineCarCount()
	{
		int count = 0;
		for (CarData carData : getInstance().cars)
			if (!carData.getvALDictCarStatusId().equals("1") && carData.isBumpTheLineService())
				count++;
		return count;
	}

	// Not met while an employee is logged into the key controller area of this area.
	public static boolean isKeyControllerHonkCriteriaMet()
	{
		// Returns true when the current area is itself a key controller, when it is not under a
		// key controller, or when the controlling area id is 0; with a controlling area set, it
		// returns false as soon as one employee is logged into that area.
		if (isAreaKeyControlled())
		{
			return true;
		}
		boolean setKCFlag = isAreaUnderKeyController();
		boolean setCAFlag = true;

		long areaKCId = getKeyControllerAreaId();

		if (!setKCFlag)
		{
			return true;
		} else
		{
			if (areaKCId != 0)
			{
				ArrayList<ModelEmployee> employeeList;
				// Copies the employee list while holding that list's monitor and iterates the
				// copy; the employee list must not be null, because synchronizing on null throws.
				synchronized (getEmployees())
				{
					employeeList = new ArrayList<>(getEmployees());
				}
				for (ModelEmployee employee : employeeList)
				{
					if (employee.loggedAreaId == areaKCId)
					{
						setCAFlag = false;
						break;
					}
				}
			} else
			{
				return true;
			}
		}

		return setCAFlag;
	}

	/**
	 * Same decision as isKeyControllerHonkCriteriaMet, with the side effect of setting
	 * Config.CAR_STATUSES_INDEX to 0 when an employee is found in the controlling area; the DATE
	 * comparator calls this while sorting.
	 */
	public static boolean isKeyControllerHonkCriteriaMet2()
	{
		if (isAreaKeyControlled())
		{
			return true;
		}
		boolean setKCFlag = isAreaUnderKeyController();
		boolean setCAFlag = true;

		long areaKCId = getKeyControllerAreaId();

		if (!setKCFlag)
		{
			return true;
		} else
		{
			if (areaKCId != 0)
			{
				ArrayList<ModelEmployee> employeeList;
				synchronized (getEmployees())
				{
					employeeList = new ArrayList<>(getEmployees());
				}
				for (ModelEmployee employee : employeeList)
				{
					if (employee.loggedAreaId == areaKCId)
					{
						setCAFlag = false;
						Config.CAR_STATUSES_INDEX = 0;
						break;
					}
				}
			} else
			{
				return true;
			}
		}

		return setCAFlag;
	}

	/**
	 * Finds the first key-control area whose controlled-area list contains the current area id and
	 * stores the flag and that area's id; when none does, false and 0 are stored. Example:
	 * key-control area 9 controlling areas 5 and 7, with current area 7, stores true and 9.
	 */
	public static void setAreaKCData()
	{
		boolean setKCFlag = false;
		long areaKCId = 0;

		for (ModelArea area : getInstance().areaList)
		{
			if (area.isKeyControl())
			{
				for (Long kcId : area.getKeyControlledAreas())
				{
					if (kcId == getAreaId())
					{
						setKCFlag = true;
						areaKCId = area.getId();
						break;
					} else
					{
						// Resets on non-matching entries or non-key-control areas happen only
						// before a match; after a match both loops end, so the match is what gets
						// stored.
						setKCFlag = false;
						areaKCId = 0;
					}
				}
				if (setKCFlag)
					break;
			} else
			{
				setKCFlag = false;
				areaKCId = 0;
			}
		}

		setAreaUnderKeyController(setKCFlag);
		setKeyControllerAreaId(areaKCId);

	}

	/**
	 * True for a new message at a hotel location, for pending bags, or when some car not in status
	 * "1" or "32" has a request, a message, a key notification or an unassigned baggage request
	 * that the current role handles.
	 */
	public static boolean need2request()
	{
		if (getLocationType() == LOCATION_TYPE.HOTEL && isNewHotelMessage())
			return true;

		if (hasPendingBags())
		{
			return true;
		}

		if (getInstance().cars != null)
		{
			int size = getInstance().cars.size();
			for (int i = 0; i < size; i++)
			{
				if (!getInstance().cars.get(i).getvALDictCarStatusId().equals("1")
						&& !getInstance().cars.get(i).getvALDictCarStatusId().equals("32"))
				{
					if (getInstance().cars.get(i).notifyAboutRequested())
					{
						return true;
					} else if (getInstance().cars.get(i).isHasMessage())
					{
						// A bellman ignores messages on cars without checked-in baggage, and the
						// loop moves on to the next car without testing the remaining conditions
						// for this one.
						if (getEmployeeRoleId() == EmployeeRole.BELLMAN.getId() && getInstance().cars.get(i).getCheckedInBaggageAsList().size() == 0)
							continue;
						return true;
					} else if (getInstance().cars.get(i).notifyAboutKeyInCalculate(true))
					{
						return true;
					} else
					{
						// Baggage requests count only with the bellman module on, for a bellman or
						// with valet-with-bellman enabled, and when no employee is assigned (id 0
						// or less).
						if (isBellmanModuleEnabled()
								&& (getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()
								|| isValetWithBellmanRoleEnabled())
								&& getInstance().cars.get(i).isBaggageRequested()
								&& getInstance().cars.get(i).getAssignedBaggageEmployeeId() <= 0)
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public static boolean isThereRequestedTicket()
	{
		if (getInstance().cars != null)
		{
			int size = getInstance().cars.size();
			for (int i = 0; i < size; i++)
			{

				// && binds tighter than ||, so this reads as (status "16", unassigned and no
				// cashier available) or (a message on a car not in status "32" or "1").
				if (getInstance().cars.get(i).getvALDictCarStatusId().equals("16")
						&& !getInstance().cars.get(i).isAssigned() && !CompanyData.getCashierAvailable()
						|| (getInstance().cars.get(i).isHasMessage()
						&& !getInstance().cars.get(i).getvALDictCarStatusId().equals("32")
						&& !getInstance().cars.get(i).getvALDictCarStatusId().equals("1")))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Ticket numbers are compared as integers, so "00105" matches "105"; empty numbers on either
	 * side are skipped, a non-numeric one throws NumberFormatException, and cars in status "1" or
	 * "64" are passed over in favour of a later match.
	 */
	public static CarData getCarByTicket(String ticket)
	{
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				if (carData.getTicketNo().length() <= 0 || ticket.length() <= 0 || Integer.parseInt(carData.getTicketNo()) != Integer.parseInt(ticket))
				{
					continue;
				}
				if (!carData.getvALDictCarStatusId().equals("1") && !carData.getvALDictCarStatusId().equals("64"))
				{
					return carData;
				} else
				{
					continue;
				}
			}
		}
		return null;

	}

	/**
	 * Exact, case-sensitive tag match on visible baggage of cars not in status "1"; the first hit
	 * is returned.
	 */
	public static ModelBaggage getBaggageByTag(String tag)
	{
		if (getInstance().cars != null)
		{
			for (CarData carData : getInstance().cars)
			{
				if (!carData.getvALDictCarStatusId().equals("1"))
				{
					for (ModelBaggage baggage : carData.getBaggageAsList())
					{
						if (baggage.getTag().equals(tag) && baggage.isVisible())
							return baggage;
					}
				}
			}
		}
		return null;
	}


	/**
	 * Same search as getBaggageByTag, returning the owning car instead of the baggage.
	 */
	public static CarData getCarByBaggageTag(String tag)
	{
		if (getInstance().cars != null)
		{
			for (CarData carData : getInstance().cars)
			{
				if (!carData.getvALDictCarStatusId().equals("1"))
				{
					for (ModelBaggage baggage : carData.getBaggageAsList())
					{
						if (baggage.getTag().equals(tag) && baggage.isVisible())
							return carData;
					}
				}
			}
		}
		return null;
	}

	/**
	 * A card number of 0 does not match, so 0 cannot be used to find cars without a card.
	 */
	public static CarData getCarByVipCardNumber(long vipCardNumber)
	{
		if (getInstance().cars != null)
		{
			for (CarData carData : getInstance().cars)
			{
				if (!carData.getvALDictCarStatusId().equals("1") && carData.getVipCardNumber() != 0 && carData.getVipCardNumber() == vipCardNumber)
					return carData;
			}
		}
		return null;
	}

	/**
	 * Among cars not in status "1" whose phone number equals the argument exactly, returns the one
	 * with the earliest arrival time.
	 */
	public static CarData getCarByPhoneNo(String phoneNo)
	{

		ArrayList<CarData> filteredCars = new ArrayList<CarData>();
		if (getInstance().cars != null)
		{
			for (CarData carData : getInstance().cars)
			{
				if (!carData.getvALDictCarStatusId().equals("1") && carData.cellPhoneNo.equals(phoneNo))
					filteredCars.add(carData);
			}
		}

		if (filteredCars.isEmpty())
			return null;
		Collections.sort(filteredCars, new Comparator<CarData>()
		{
			@Override
			public int compare(CarData lhs, CarData rhs)
			{
				return Long.valueOf(lhs.dateInUtcTimestamp).compareTo(rhs.dateInUtcTimestamp);
			}
		});
		return filteredCars.get(0);

	}

	/**
	 * Exact, case-sensitive VTicket match; null or empty input returns null, and cars in status
	 * "1" or "64" are skipped.
	 */
	public static CarData getCarByVTicket(String vticket)
	{
		if (vticket == null || vticket.length() == 0) return null;
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				if (carData.getVTicket() == null || carData.getVTicket().length() <= 0 || vticket.length() <= 0 || !carData.getVTicket().equals(vticket))
					continue;
				if (!carData.getvALDictCarStatusId().equals("1") && !carData.getvALDictCarStatusId().equals("64"))
				{
					return carData;
				} else
				{
					continue;
				}
			}
		}
		return null;

	}

	/**
	 * Same rules as getCarByVTicket, applied to the TEZ card code.
	 */
	public static CarData getCarByTezCard(String tezCardCode)
	{
		if (tezCardCode == null || tezCardCode.length() == 0) return null;
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				if (carData.getTezCardAlphaCode() == null || carData.getTezCardAlphaCode().length() <= 0 || tezCardCode.length() <= 0 || !carData.getTezCardAlphaCode().equals(tezCardCode))
					continue;
				if (!carData.getvALDictCarStatusId().equals("1") && !carData.getvALDictCarStatusId().equals("64"))
				{
					return carData;
				} else
				{
					continue;
				}
			}
		}
		return null;

	}

	/**
	 * Numeric ticket match as in getCarByTicket, but only status "1" is skipped (status "64" is
	 * accepted), and the queued list is searched when the car list has no hit.
	 */
	public static CarData getCarByTicketAllCarsAndQueue(String ticket)
	{
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				if (carData.getTicketNo().length() <= 0 || ticket.length() <= 0 || Integer.parseInt(carData.getTicketNo()) != Integer.parseInt(ticket))
					continue;
				if (!carData.getvALDictCarStatusId().equals("1"))
				{
					return carData;
				} else
				{
					continue;
				}
			}
		}

		if (getInstance().queuedCars != null)
		{
			for (int i = 0; i < getInstance().queuedCars.size(); i++)
			{
				CarData carData = getInstance().queuedCars.get(i);
				if (carData.getTicketNo().length() <= 0 || ticket.length() <= 0 || Integer.parseInt(carData.getTicketNo()) != Integer.parseInt(ticket))
					continue;
				if (!carData.getvALDictCarStatusId().equals("1"))
				{
					return carData;
				} else
				{
					continue;
				}
			}
		}

		return null;

	}

	/**
	 * Numeric ticket match over the queued list only, skipping status "1".
	 */
	public static CarData getQueuedCarByTicket(String ticket)
	{
		if (getInstance().queuedCars != null)
		{
			for (int i = 0; i < getInstance().queuedCars.size(); i++)
			{
				CarData carData = getInstance().queuedCars.get(i);
				if (carData.getTicketNo().length() <= 0 || ticket.length() <= 0 || Integer.parseInt(carData.getTicketNo()) != Integer.parseInt(ticket))
					continue;
				if (!carData.getvALDictCarStatusId().equals("1"))
				{
					return carData;
				} else
				{
					continue;
				}
			}
		}
		return null;

	}

	/**
	 * Plain string equality of ticket numbers in any status, so "0105" does not match "105" here.
	 */
	public static CarData getCarByTicketAllCars(String ticket)
	{
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				if (carData.getTicketNo().equals(ticket))
					return carData;
			}
		}
		return null;
	}

	/**
	 * First car with the NFC tag that is not in status "1" or "32".
	 */
	public static CarData getCarByNfcTag(long nfcTag)
	{
		if (getInstance().cars != null)
		{
			for (CarData carData : getInstance().cars)
			{
				if (carData.getNfcTag() == nfcTag)
				{
					if (!carData.getvALDictCarStatusId().equals("1") && !carData.getvALDictCarStatusId().equals("32"))
					{
						return carData;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Distinct logged area ids of cars not in status "1", excluding the given area, in first-seen
	 * order.
	 */
	public static ArrayList<Long> getAreasOfParkedCars(long currentAreaId)
	{
		ArrayList<Long> areaIds = new ArrayList<Long>();
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				if (!carData.getvALDictCarStatusId().equals("1"))
				{
					if (!areaIds.contains(carData.getLoggedAreaId()))
					{
						if (currentAreaId != carData.getLoggedAreaId())
						{
							areaIds.add(carData.getLoggedAreaId());
						}
					}
				}
			}
		}
		return areaIds;
	}

	/**
	 * Skips cars in status "1" and keeps searching, so a later record with the same id in another
	 * status is returned.
	 */
	public static CarData getCarById(String Id)
	{
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				if (carData.getId().equals(Id))
				{
					if (!carData.getvALDictCarStatusId().equals("1"))
					{
						return carData;
					} else
					{
						continue;
					}
				}

			}
		}
		return null;
	}

	/**
	 * Compares each car's queueId with the argument, so a car with a null queueId throws; status
	 * "1" and "64" are skipped.
	 */
	public static CarData getCarByQueueId(String queueId)
	{
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				if (carData.queueId.equals(queueId))
				{
					if (!carData.getvALDictCarStatusId().equals("1") && !carData.getvALDictCarStatusId().equals("64"))
					{
						return carData;
					} else
					{
						continue;
					}
				}

			}
		}
		return null;
	}

	/**
	 * Any status is accepted; this method and getCarByGuid perform the same search.
	 */
	public static CarData getCarByGUID(long guid)
	{
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				if (carData.getGuid() == guid)
				{
					return carData;
				}
			}
		}
		return null;
	}

	public static CarData getCarByGuid(long guid)
	{
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				if (carData.getGuid() == guid)
				{
					return carData;
				}
			}
		}
		return null;
	}

	/**
	 * First car with the id, in any status.
	 */
	public static CarData getCarByIdAllCars(String Id)
	{
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				if (carData.getId().equals(Id))
					return carData;
			}
		}
		return null;
	}

	/**
	 * Parses the argument on each comparison, so a non-numeric value throws; "0" would match cars
	 * whose previous car id is 0, and updateCarList calls it only for non-zero ids.
	 */
	public static CarData getCarByPrevCarId(String prevCarId)
	{
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				if (carData.getPreviousCarId() == Long.parseLong(prevCarId))
					return carData;
			}
		}
		return null;
	}

	/**
	 * First queued entry with the id, in any status.
	 */
	public static CarData getQueuedCarById(String Id)
	{
		if (getInstance().queuedCars != null)
		{
			for (int i = 0; i < getInstance().queuedCars.size(); i++)
			{
				CarData carData = getInstance().queuedCars.get(i);
				if (carData.getId().equals(Id))
					return carData;
			}
		}
		return null;
	}

	/**
	 * These logout flags are transient and read from _instance directly.
	 */
	public static boolean isDoNotLogout()
	{
		return _instance.doNotLogout;
	}

	public static void setDoNotLogout(boolean doNotLogout)
	{
		_instance.doNotLogout = doNotLogout;
	}

	public static boolean isLogout()
	{
		return _instance.logout;
	}

	public static void setLogout(boolean logout)
	{
		_instance.logout = logout;
	}

	public static ArrayList<ModelPayment> getPaymentsAll()
	{
		return _instance.paymentsAll;
	}

    /**
     * New list of the payment types flagged active.
     */
    public static ArrayList<ModelPayment> getPaymentsActive() {
        ArrayList<ModelPayment> result = new ArrayList<>();
        for (ModelPayment payment : getPaymentsAll()) {
            if (payment.isActive())
                result.add(payment);
        }
        return result;
    }

    public static void setPaymentsAll(ArrayList<ModelPayment> paymentsAll) {
        _instance.paymentsAll = paymentsAll;
    }

    public static ModelPayment getPaymentById(long id) {
        for (ModelPayment payment : getPaymentsAll()) {
            if (payment.getId() == id) return payment;
        }
        return null;
    }

    /**
     * Exact name match; the first payment type with the name wins.
     */
    public static ModelPayment getPaymentByName(String name) {
        for (ModelPayment payment : getPaymentsAll()) {
            if (payment.getName().equals(name)) return payment;
        }
        return null;
    }

    /**
     * The first payment type with the name decides; isReceipt() is numeric and any non-zero value
     * counts as true.
     */
    public static boolean isPaymentReceipt(String name) {
        for (ModelPayment payment : getPaymentsAll()) {
            if (payment.getName().equals(name)) {
                return payment.isReceipt() != 0;
            }
        }
        return false;
    }

    public static boolean isPaymentReceipt(long id) {
        for (ModelPayment payment : getPaymentsAll()) {
            if (payment.getId() == id) {
                return payment.isReceipt() != 0;
            }
        }
        return false;
    }

    private static ArrayList<ModelCoupon> getCoupons() {
        return _instance.companyCoupons;
    }

    public static void setCoupons(ArrayList<ModelCoupon> coupons) {
        _instance.companyCoupons = coupons;
    }

    /**
     * Inserts a coupon with a new id, or updates the stored one in place and returns that stored
     * object, so callers should keep the returned reference.
     */
    public static ModelCoupon addCoupon(ModelCoupon coup) {
        ModelCoupon couponFound = getCouponById(coup.getId());
        if (couponFound == null) {
            _instance.companyCoupons.add(coup);
            Log.v("COUPON", "addCoupon " + coup.getParkFromMinute());
            return coup;
        } else {
            couponFound.updateCoupon(coup);
            Log.v("COUPON", "update " + couponFound.getParkFromMinute());
            return couponFound;
        }
    }

    /**
     * Same upsert as addCoupon, except that existing coupons are updated through updateCouponLess.
     */
    public static ModelCoupon addCouponWOPricingUpdate(ModelCoupon coup) {
        ModelCoupon couponFound = getCouponById(coup.getId());
        if (couponFound == null) {
            _instance.companyCoupons.add(coup);
            Log.v("COUPON", "addCoupon " + coup.getParkFromMinute());
            return coup;
        } else {
            couponFound.updateCouponLess(coup);
            Log.v("COUPON", "update " + couponFound.getParkFromMinute());
            return couponFound;
        }
    }

    /**
     * Linear search of the stored coupons by id.
     */
    public static ModelCoupon getCouponById(long couponId) {
        ArrayList<ModelCoupon> coupons = getCoupons();
        for (ModelCoupon coup : coupons) {
            if (coup.getId() == couponId) return coup;
        }
        return null;
    }

    public static ArrayList<ModelMessage> getMessages() {
        return _instance.messages;
    }

    public static void setMessages(ArrayList<ModelMessage> messages) {
        _instance.messages = messages;
    }


    /**
     * Derived from the CHECKIN_DRIVER arrival item being present and enabled, not from the
     * askForCheckInDriver field that the setter below writes.
     */
    public static boolean isAskForCheckInDriver() {
        ArrivalOrderItem checkInDriver = getArrivalOrderItemByType(ArrivalOrderViewItemType.CHECKIN_DRIVER);
        if (checkInDriver != null && checkInDriver.isEnabled())
            return true;
        return false;
    }

    public static void setAskForCheckInDriver(boolean askForCheckInDriver) {
        _instance.askForCheckInDriver = askForCheckInDriver;
    }

    public static boolean isEnableYellowBox() {
        return _instance.enableYellowBox;
    }

    public static void setEnableYellowBox(boolean enable) {
        _instance.enableYellowBox = enable;
    }

    public static boolean isEnableYellowBoxFreeformText() {
        return _instance.enableYellowBoxFreeformText;
    }

    public static void setEnableYellowBoxFreeformText(boolean enable) {
        _instance.enableYellowBoxFreeformText = enable;
    }

    public static boolean isEnablePinRequestOnReprintin() {
        return _instance.EnablePinRequestOnReprintin;
    }

    public static void setEnablePinRequestOnReprintin(boolean flag) {
        _instance.EnablePinRequestOnReprintin = flag;
    }

    /**
     * Read from _instance directly; 0 until an area is set, and it is the value updateCompanyData
     * compares to accept incoming data.
     */
    public static long getAreaId() {
        return _instance.areaId;
    }

    public static void setAreaId(long areaId) {
        _instance.areaId = areaId;
    }

    public static void setAreaKeyController(boolean isAreaKeyController) {
        _instance.isAreaKeyController = isAreaKeyController;
    }

    public static boolean isAreaKeyControlled() {
        return _instance.isAreaKeyController;
    }

    public static void setAreaUnderKeyController(boolean isAreaUnderKeyController) {
        _instance.isAreaUnderKeyController = isAreaUnderKeyController;
    }

    public static boolean isAreaUnderKeyController() {
        return _instance.isAreaUnderKeyController;
    }

    public static boolean isKeyControllerLoggedInKCArea() {
        return _instance.isKeyControllerLoggedInKCArea;
    }

    public static void setIsKeyControllerLoggedInKCArea(boolean isKeyControllerLoggedInKCArea) {
        _instance.isKeyControllerLoggedInKCArea = isKeyControllerLoggedInKCArea;
    }

    /**
     * These three go through getInstance() and log with CarRegistrationHelper.TAG; after
     * deserialization the map is null, in which case put and get throw while remove catches and
     * prints the exception.
     */
    public static void putCarRegistrationHelper(String keyId, CarRegistrationHelper helper) {
        Log.v(CarRegistrationHelper.TAG, "adding Helper " + keyId);
        getInstance().carRegistrationHelperMap.put(keyId, helper);
    }

    public static CarRegistrationHelper getCarRegistrationHelper(String keyId) {
        Log.v(CarRegistrationHelper.TAG, "getting Helper " + keyId);
        return getInstance().carRegistrationHelperMap.get(keyId);
    }

    public static void removeCarRegistrationHelper(String keyId) {
        Log.v(CarRegistrationHelper.TAG, "removing Helper " + keyId);
        try {
            getInstance().carRegistrationHelperMap.remove(keyId);
        } catch (Exception e)        {
            e.printStackTrace();
        }
    }

    public static ServerCrashHelper getServerCrashHelper() {
        return getInstance().serverCrashHelper;
    }

    public static void setServerCrashHelper(ServerCrashHelper serverCrashHelper) {
        getInstance().serverCrashHelper = serverCrashHelper;
    }

    public static ServerCrashMessage getCurrentServerCrashMessage() {
        return getInstance().currentServerCrashMessage;
    }

    public static void setCurrentServerCrashMessage(ServerCrashMessage currentServerCrashMessage) {
        getInstance().currentServerCrashMessage = currentServerCrashMessage;
    }

    /**
     * Sets the flag to true when some employee is logged into the key controller area and does not
     * clear it otherwise, so a negative result leaves the earlier value. The employee list must
     * not be null.
     */
    public static void setIsKeyControllerLoggedInKCArea() {
        for (ModelEmployee employee : getEmployees()) {
            if (employee.loggedAreaId == getKeyControllerAreaId()) {
                setIsKeyControllerLoggedInKCArea(true);
            }
        }
    }

    public static long getKeyControllerAreaId() {
        return _instance.keyControllerAreaId;
    }

    public static void setKeyControllerAreaId(long keyControllerAreaId) {
        _instance.keyControllerAreaId = keyControllerAreaId;
    }

    public static void setTezTicketInUse(boolean tezTicketInUse) {
        _instance.tezTicketInUse = tezTicketInUse;
    }

    public static boolean isTezTicketInUse() {
        return _instance.tezTicketInUse;
    }

    /**
     * Name of the area matching the current area id, or "" when the id is not in the list.
     */
    public static String getAreaName() {
        ArrayList<ModelArea> areas = _instance.areaList;
        for (ModelArea area : areas) {
            if (area.getId() == _instance.areaId)
                return area.getName();
        }
        return "";
    }

    /**
     * Sorts the stored list by name in place on each call and returns the stored list itself, so
     * changes by the caller alter the shared state.
     */
    public static ArrayList<ModelArea> getAreaList() {
        Collections.sort(getInstance().areaList, area_comparator);
        return _instance.areaList;
    }

    /**
     * New name-sorted list of areas whose key-control flag equals the argument.
     */
    public static ArrayList<ModelArea> getAreaListKeyController(boolean isKeyController) {
        ArrayList<ModelArea> result = new ArrayList<ModelArea>();
        ArrayList<ModelArea> areas = _instance.areaList;
        for (ModelArea area : areas) {
            if (area.isKeyControl() == isKeyController)
                result.add(area);
        }
        Collections.sort(result, area_comparator);
        return result;
    }

    /**
     * Stores the caller's list and sorts it in place; a null list throws from Collections.sort.
     */
    public static void setAreaList(ArrayList<ModelArea> areaList) {
        _instance.areaList = areaList;
        Collections.sort(getInstance().areaList, area_comparator);
    }

    /**
     * Linear search in stored order; null when the id is unknown.
     */
    public static ModelArea getAreaById(long areaId) {
        ArrayList<ModelArea> areas = _instance.areaList;
        for (ModelArea area : areas) {
            if (area.getId() == areaId) {
               return area;
            }
        }
        return null;
    }

    /**
     * New list of areas other than the current one that are neither key-control nor self-park
     * areas, sorted by name.
     */
    public static ArrayList<ModelArea> getAreaListWithoutActive() {
        ArrayList<ModelArea> result = new ArrayList<ModelArea>();
        ArrayList<ModelArea> areas = getAreaList();
        for (ModelArea area : areas) {
            if ((area.getId() != getAreaId()) && !area.isKeyControl() && !area.isSelfPark())
                result.add(area);
        }
        Collections.sort(result, area_comparator);
        return result;
    }

    /**
     * Compares against Locale.toString(), which has the form "en_US"; the default culture value
     * "US" matches no locale, since a country-only locale prints as "_US", so it resolves to
     * Locale.US like any other unmatched text.
     */
    public static Locale findLocale(String language) {
        Locale res = null;
        for (Locale loc : Locale.getAvailableLocales())
            if (loc.toString().equals(language)) {
                res = loc;
                break;
            }
        if (res == null)
            res = Locale.US;
        return res;
    }

    public static int getEmployeeRoleId() {
        return _instance.employeeRoleId;
    }

    public static void setEmployeeRoleId(int employeeRoleId) {
        _instance.employeeRoleId = employeeRoleId;
    }

    public static boolean isShowWillComeBack() {
        return _instance.isShowWillComeBack;
    }

    public static void setShowWillComeBack(boolean isShowWillComeBack) {
        _instance.isShowWillComeBack = isShowWillComeBack;
    }

    public static int getAndroidTicketSortingType() {
        return _instance.androidTicketSortingType;
    }

    public static void setAndroidTicketSortingType(int androidTicketSortingType) {
        getInstance().androidTicketSortingType = androidTicketSortingType;
    }

    public static boolean isEnableCarPlate() {
        return _instance.enableCarPlate;
    }
    public static void setEnableCarPlate(boolean isEnableCarPlate) {
        _instance.enableCarPlate = isEnableCarPlate;
    }

    public static boolean isPlateRequired() {
        return _instance.plateRequired;
    }

    public static void setPlateRequired(boolean isPlateRequired) {
        _instance.plateRequired = isPlateRequired;
    }

    public static boolean isAllowSearchByPlate() {
        return _instance.allowSearchByPlate;
    }
    public static void setAllowSearchByPlate(boolean isAllowSearchByPlate) {
        _instance.allowSearchByPlate = isAllowSearchByPlate;
    }

    public static boolean isHandsFreeShoppingEnabled(){
        return _instance.isHandsFreeShoppingEnabled;
    }

    public static void setHandsFreeShoppingEnabled(boolean isHandsFreeShoppingEnabled){
        _instance.isHandsFreeShoppingEnabled = isHandsFreeShoppingEnabled;
    }

    /**
     * Returns the stored list in whatever order the last sort left it.
     */
    public static ArrayList<FieldInt> getFieldOrder() {
        return _instance.fieldOrder;
    }

    /**
     * Sorts the stored list in place, descending by field value when reversed is true: values 3,
     * 1, 2 become 3, 2, 1, otherwise 1, 2, 3; the new order persists for later callers.
     */
    public static ArrayList<FieldInt> getFieldOrder(final boolean reversed) {
        if (_instance.fieldOrder != null) {
            final Comparator<FieldInt> PRICE_ORDER =
                    new Comparator<FieldInt>() {
                        public int compare(FieldInt p1, FieldInt p2) {
                            if (reversed)
                                return p2.getFieldValue().intValue() - p1.getFieldValue().intValue();
                            else
                                return p1.getFieldValue().intValue() - p2.getFieldValue().intValue();
                        }
                    };
            Collections.sort(_instance.fieldOrder, PRICE_ORDER);
        }
        return _instance.fieldOrder;
    }

    /**
     * Sorts the incoming list ascending in place before storing it; null is stored as is.
     */
    public static void setFieldOrder(ArrayList<FieldInt> fieldOrder) {

        if (fieldOrder != null ) {
            final Comparator<FieldInt> PRICE_ORDER =
                    new Comparator<FieldInt>() {
                        public int compare(FieldInt p1, FieldInt p2) {
                            return p1.getFieldValue().intValue() - p2.getFieldValue().intValue();
                        }
                    };
            Collections.sort(fieldOrder, PRICE_ORDER);
        }
        _instance.fieldOrder = fieldOrder;
    }

    public static ArrayList<ModelLineToPrint> getTicketLines() {
        return _instance.ticketLines;
    }

    /**
     * Spelled setTickeLines; stores the caller's list reference.
     */
    public static void setTickeLines(ArrayList<ModelLineToPrint> ticketLines) {
        _instance.ticketLines = ticketLines;
    }

    public static ArrayList<ModelLineToPrint> getReceiptLines() {
        return _instance.receiptLines;
    }

    public static void setReceiptLines(ArrayList<ModelLineToPrint> receiptLines) {
        _instance.receiptLines = receiptLines;
    }

    /**
     * Creates and stores an empty statistic on first access.
     */
    public static ModelCarsStatistic getCarsStatistic() {
        if (getInstance().carsStatistic == null) {
            getInstance().carsStatistic = new ModelCarsStatistic();
        }
        return getInstance().carsStatistic;
    }

    public static void setCarsStatistic(ModelCarsStatistic statistic) {
        getInstance().carsStatistic = statistic;
    }

    /**
     * Creates and stores an empty queue on first access, so batch code can take its size without a
     * null check.
     */
    public static ArrayList<CarData> getUpdatePayments() {
        if (getInstance().updatePayments == null) {
            getInstance().updatePayments = new ArrayList<>();
        }
        return getInstance().updatePayments;
    }

    public static void setUpdatePayments(ArrayList<CarData> updatePayments) {
        _instance.updatePayments = updatePayments;
    }

    public static void addToUpdatePayments(CarData car) {

        if (getInstance().updatePayments == null) {
            getInstance().updatePayments = new ArrayList<>();
        }

        if (car.getIdAsInt() < 0) { // skip cars without a valid id
            return;
        }

        // Duplicate ids are ignored, so queuing the same car twice leaves one entry.
        for (CarData carData : _instance.updatePayments) {
            if (carData.getId().equals(car.getId())) {
                return;
            }
        }
        _instance.updatePayments.add(car);
    }

    /**
     * remove(Object) takes out the first element equal to the ticket by equals.
     */
    public static void removeTicketFromUpdatePayments(CarData ticket) {
        if (getInstance().updatePayments == null) {
            getInstance().updatePayments = new ArrayList<>();
        }
        if (getInstance().updatePayments.size() > 0) {
            getInstance().updatePayments.remove(ticket);
        }
    }

    public static boolean isSearchOnlyPaid() {
        return getInstance().searchOnlyPaid;
    }

    public static void setSearchOnlyPaid(boolean searchOnlyPaid) {
        getInstance().searchOnlyPaid = searchOnlyPaid;
    }


    /**
     * With an active overnight price list, only cars whose own pricing is overnight are checked;
     * without one, every car is checked. A car is collected once when any requested field (room
     * number or last name) is null or empty. The price list must not be null.
     */
    public static ArrayList<CarData> getCarsWithMissingInfoFoHotelCars(List<MissingInfoType> infoTypes){

        ArrayList<CarData> cars = new ArrayList<>();

        // Stops at the first active price list flagged overnight.
        boolean getIsOvernightPricing = false;
        ArrayList<ModelPrice> priceList = getPriceList();
        for (ModelPrice priceRow : priceList) {
            if (priceRow.isActive()) {
                if (priceRow.getIsOvernightPricing() == 1) {
                    getIsOvernightPricing = true;
                    break;
                }
            }

        }

        if (getInstance().cars != null) {
            for (int i = 0; i < getInstance().cars.size(); i++) {
                final CarData car = getInstance().cars.get(i);
                // with active overnight pricing only cars priced that way are checked
                boolean exist = true;
                if (getIsOvernightPricing){
                    if ((car.getPricing() != null && car.getPricing().getIsOvernightPricing() == 1)){
                        exist = true;
                    } else {
                        exist = false;
                    }
                }
                if (exist) {
                    // Types other than ROOM_NUMBER and LAST_NAME have no case here and are
                    // ignored.
                    for (MissingInfoType type: infoTypes){
                        switch (type){
                            case ROOM_NUMBER:
                                if (!cars.contains(car)) {
                                    if ((car.getRoomNumber() == null || car.getRoomNumber().length() == 0)) {
                                        cars.add(car);
                                    }
                                }
                                break;
                            case LAST_NAME:
                                if (!cars.contains(car)) {
                                    if (car.getCustomerName() == null || car.getCustomerName().length() == 0) {
                                        cars.add(car);
                                    }
                                }
                                break;
                        }
                    }
                }
            }

        }
        return cars;
    }


    /**
     * Checks every car in the list, whatever its status, for any of the requested empty fields
     * (plate, room number, last name, spot) and collects each car at most once.
     */
    public static ArrayList<CarData> getCarsWithMissingInfo(List<MissingInfoType> infoTypes){

        ArrayList<CarData> cars = new ArrayList<>();

        if (getInstance().cars != null) {
            for (int i = 0; i < getInstance().cars.size(); i++) {
                final CarData car = getInstance().cars.get(i);
                for (MissingInfoType type: infoTypes){
                    switch (type){
                        case CAR_PLATE:
                            if (!cars.contains(car)) {
                                if ((car.getPlate() == null || car.getPlate().length() == 0)) {
                                    cars.add(car);
                                }
                            }
                            break;
                        case ROOM_NUMBER:
                            if (!cars.contains(car)) {
                                if ((car.getRoomNumber() == null || car.getRoomNumber().length() == 0)) {
                                    cars.add(car);
                                }
                            }
                            break;
                        case LAST_NAME:
                            if (!cars.contains(car)) {
                                if (car.getCustomerName() == null || car.getCustomerName().length() == 0) {
                                    cars.add(car);
                                }
                            }
                            break;
                        case SPOT:
                            if (!cars.contains(car)) {
                                if (car.getSpot() == null || car.getSpot().length() == 0) {
                                    cars.add(car);
                                }
                            }
                            break;
                    }
                }
            }
        }
        return cars;
    }

    // cached count, recomputed after it has been reset to a negative value
    static int getWillComeBackCount() {
        if (getInstance().cars == null) {
            return 0;
        }

        // Counts cars in status "32"; the count is not refreshed until resetWillComeBackCount
        // marks it stale after car statuses change.
        if (getInstance().willComeBackCount < 0) {
            int count = 0;
            for (CarData car: getInstance().cars) {
                if (car.getvALDictCarStatusId().equals("32")) {
                    count++;
                }
            }
            getInstance().willComeBackCount = count;
        }
        return getInstance().willComeBackCount;
    }

    /**
     * Marks the cache stale so the next getWillComeBackCount recounts.
     */
    public static void resetWillComeBackCount() {
        getInstance().willComeBackCount = -1;
    }

    public static boolean isSpecialEvent() {
        return getInstance().SpecialEvent;
    }
    public static void setSpecialEvent(boolean value) {
        getInstance().SpecialEvent = value;
    }

    public static ModelSpecialEventInfo getSpecialEventInfo() {
        return getInstance().modelSpecialEvent;
    }
    public static void setSpecialEventInfo(ModelSpecialEventInfo specialEventInfo) {
        getInstance().modelSpecialEvent = specialEventInfo;
    }

    public static int getCurrencyStringFormatId() {
        return getInstance().currencyStringFormatId;
    }

    public static void setCurrencyStringFormatId(int currencyStringFormatId) {
        getInstance().currencyStringFormatId = currencyStringFormatId;
    }

    /**
     * Returns "" instead of null.
     */
    public static String getCurrencySymbol() {
        return (getInstance().currencySymbol != null ? getInstance().currencySymbol  : "" );
    }
    public static void setCurrencySymbol(String currencySymbol) {
        getInstance().currencySymbol = currencySymbol;
    }

    public static int getPinLength() {
        return getInstance().pinLength;
    }

    public static void setPinLength(int pinLength) {
        getInstance().pinLength = pinLength;
    }

    public static boolean isDefaultPricingConfig() {
        return getInstance().defaultPricingConfig;
    }

    public static void setDefaultPricingConfig(boolean defaultPricingConfig) {
        getInstance().defaultPricingConfig = defaultPricingConfig;
    }

    public static boolean isCheckDamageEnable() {
        return getInstance().checkDamageEnable;
    }

    public static void setCheckDamageEnable(boolean checkDamageEnable) {
        getInstance().checkDamageEnable = checkDamageEnable;
    }

    public static boolean isCheckoutDamageEnable() {
        return getInstance().checkoutDamageEnable;
    }
    public static void setCheckoutDamageEnable(boolean checkoutDamageEnable) {
        getInstance().checkoutDamageEnable = checkoutDamageEnable;
    }


    /**
     * First car field whose localized dictionary id is 1, or null; getCarFields() does not return
     * null, so the loop runs even with no fields stored.
     */
    public static ModelCarField getMakeAdditionalField(){
        ArrayList<ModelCarField> carFields = getCarFields();
        for (ModelCarField field: carFields) {
            if (field.getLocalizedDictId() == 1) {
                return field;
            }
        }
        return null;
    }

    /**
     * Same lookup for localized dictionary id 2.
     */
    public static ModelCarField getColorAdditionalField(){
        ArrayList<ModelCarField> carFields = getCarFields();
        for (ModelCarField field: carFields) {
            if (field.getLocalizedDictId() == 2) {
                return field;
            }
        }
        return null;
    }


    /**
     * Fields whose type is exactly "Date", "Time" or "DateTime" (case-sensitive), sorted by
     * ascending order number in a new list.
     */
    public static ArrayList<ModelCarField> getDateAndTimeAdditionalFields(){
        final ArrayList<ModelCarField> result = new ArrayList<>();
        ArrayList<ModelCarField> carFields = getCarFields();
        for (ModelCarField field: carFields) {
            if (field.getFieldType().equals("Date") || field.getFieldType().equals("Time") || field.getFieldType().equals("DateTime")) {
                result.add(field);
            }
        }
        Collections.sort(result, new Comparator<ModelCarField>() {
            @Override
            public int compare(ModelCarField field1, ModelCarField field2) {
                if (field1.getOrderNumber() > field2.getOrderNumber())
                    return 1;
                if (field1.getOrderNumber() < field2.getOrderNumber())
                    return -1;
                return 0;
            }
        });
        return result;
    }


    /**
     * Marks a payment batch as running so that updateCarList does not start another.
     */
    @Override
    public void onGetCarPaymentPreExecute() {
        updatePaymentsInProgress = true;
    }

    /**
     * Clears the running flag and, while cars remain queued, sorts the queue and sends the next
     * batch of up to 50; entries are not removed here, so the queue shrinks only through
     * removeTicketFromUpdatePayments.
     */
    @Override
	public void onGetCarPaymentSuccess(
			ArrayList<ModelPaymentTransaction>[] result) {
		updatePaymentsInProgress = false;

		
	
		// The chain continues while the queue is non-empty, since each success with entries left
		// starts a new request.
		if (getUpdatePayments().size() > 0) {
			// busy-wait until no other thread is working on the pending payments
			while (semafor)
				;
			semafor = true;
			Log.v("CompanyDataTest", "start onGetCarPaymentSuccess");

			Collections.sort(getInstance().updatePayments,
					CompanyData.getTicketsSort());
			Log.v("CompanyDataTest", "end onGetCarPaymentSuccess");
			semafor = false;
			// Copies the head into a new list so the request does not hold a view of the live
			// queue.
			ArrayList<CarData> listPayments = new ArrayList<CarData>(
					getUpdatePayments().subList(
							0,
							(getUpdatePayments().size() <= numberOfTicketsToSendAtOneTime ? 
									getUpdatePayments().size()
									: numberOfTicketsToSendAtOneTime)));

			GetPaymentForCars getPaymentForCars = new GetPaymentForCars(
					_instance, null, listPayments);
			getPaymentForCars.execute();
		}
	}

	/**
	 * Clears the running flag without starting a new request, so the remaining queue waits until
	 * updateCarList next finds pending payments.
	 */
	@Override
	public void onGetCarPaymentFailure(Exception exception) {
		updatePaymentsInProgress = false;
		if (getUpdatePayments().size() > 0) {
			ArrayList<CarData> listPayments = new ArrayList<CarData>(
					getUpdatePayments().subList(
							0,
							(getUpdatePayments().size() <= numberOfTicketsToSendAtOneTime ? 
									getUpdatePayments().size()
									: numberOfTicketsToSendAtOneTime)));
		}
	}
    /**
     * Searches the logged-in employees of the location when show-all is on and the employees with
     * isLoggedIn "1" otherwise, so an employee who is not logged in is not found and null is
     * returned.
     */
    public static ModelEmployee getEmployeeById(long id)
    {
        if (isShowAllEmployees())
        {
            for(ModelEmployee e : getAllLoggedEmployees())
            {
                if (e.id == id)
                {
                    return e;
                }
            }
        }else {
            for(ModelEmployee e : getActiveEmployees())
            {
                if (e.id == id)
                {
                    return e;
                }
            }
        }
        return null;
    }

	public static String getNewestAppVersion()
	{
		return getInstance().newestAppVersion;
	}

	public static void setNewestAppVersion(String newestAppVersion)
	{
		getInstance().newestAppVersion = newestAppVersion;
	}

    public static void setHasPendingBags(boolean hasPendingBags)
    {
        getInstance().hasPendingBags = hasPendingBags;
    }

    public static boolean hasPendingBags()
    {
        return getInstance().hasPendingBags;
    }

	/**
	 * TemporaryCompanyData is an inner class, so creating one needs this enclosing instance; only
	 * id, name and GUID are filled here.
	 */
	public TemporaryCompanyData getTemporaryCompanyData(long id, String name, String GUID)
	{
		TemporaryCompanyData returnData = new TemporaryCompanyData();

		returnData.setId(id);
		returnData.setName(name);
		returnData.setGUID(GUID);

		return returnData;
	}

	/**
	 * Stores the sort type; the display list is not re-sorted here.
	 */
	public static void setTicketsSort(TICKET_SORT sort)
	{
		getInstance().sort = sort;
	}

	/**
	 * Maps 1 to DATE and any other value, such as 0 or 5, to TICKET_NO.
	 */
	public static void setTicketsSort(int sort)
	{
		setTicketsSort(TICKET_SORT.getTicketSort(sort));
	}

	/**
	 * Returns the comparator object held by the current constant, shared by all callers.
	 */
	public static Comparator<CarData> getTicketsSort()
	{
		return getInstance().sort.getComparator();
	}

	public static TICKET_SORT getTicketsSortType()
	{
		return getInstance().sort;
	}

	/**
	 * Null entries are skipped; null when no lookup has the id or the list is missing.
	 */
	public static ModelConvenienceFeeLookup getConvenienceFeeLookupById(long id)
    {
        if (getConvenienceFeeLookups() == null) return null;
        for(ModelConvenienceFeeLookup c : getConvenienceFeeLookups())
        {
            if (c != null && c.getId() == id)
            {
                return c;
            }
        }
        return null;
    }
	/**
	 * Copies the offline login snapshot into the singleton; the snapshot's area list must not be
	 * null (setAreaList sorts it), and its employee list must not be null when employees are
	 * already stored.
	 */
	public static void setOfflineData(TemporaryCompanyData returnData)
	{
		setId(returnData.id);
		setName(returnData.name);
		setlocGUID(returnData.GUID);
		setAreaList(returnData.areaArray);
		updateEmployees(returnData.employees);
		setSpecialEvent(returnData.isSpecialEvent);
		setPinLength(returnData.pinLength);
		setLastVipCarModification(returnData.lastVipCarModification);
		setIsVTicketEnabled(returnData.isVTicketEnabled);
		setNewestAppVersion(returnData.newestAppVersion);
		setCurrentAppUrl(returnData.getCurrentVersionUrl());
		setCurrentAppCheckSum(returnData.getCurrentVersionCheckSum());
		setIsDedicatedSpotEnabled(returnData.isDedicatedSpotEnabled);
		setIsReservationEnabled(returnData.isReservationEnabled);
		setSpeedCheckEnabled(returnData.isSpeedCheckEnabled);
		setSpeedCheckDamagePhotoLimit(returnData.speedCheckDamagePhotoLimit);
		setLoggerEnabled(returnData.isLoggerEnabled);
		setCreditCardSettings(returnData.creditCardSettings);
		setLastTermsAndConditionsDate(returnData.lastTermsAndConditions);
		setConvenienceFeeLookups(returnData.convenienceFeeLookups);
		setDictionaries(returnData.dictionaries);
		setAirportSettings(returnData.airportSettings);
		setChargeAlgorithm(returnData.chargeAlgorithm);
	}

	/**
	 * Returns false only when the current area is not a key controller and some key-control area
	 * lists it as controlled; otherwise true. For example, current area 7 listed by key-control
	 * area 9 gives false, and an area listed by none gives true.
	 */
	public static boolean isAreaControlledByKeycontroller()
	{
		if(CompanyData.isAreaKeyControlled()){
			return true;
		}

		for(ModelArea area : CompanyData.getAreaList())
		{
			if(area.isKeyControl()){
				for(long i : area.getKeyControlledAreas()){
					if(i == CompanyData.getAreaId()){
						return false;
					}
				}
			}
		}
		return true;
	}

    /**
     * Merges employees matched by pin (exact, case-sensitive): matched stored records take the new
     * roles, a copy of the bellman area ids, and the new id when theirs is 0; other fields of
     * stored records stay as they were.
     */
    public static void updateEmployees(ArrayList<ModelEmployee> newEmployees)
    {
        if (getEmployees() != null)
        {
	        // With equal sizes nothing is added or removed, even when the two lists hold different
	        // pins.
	        if(getEmployees().size() == newEmployees.size())
	        {
	            //most of times when updateing
	            for(ModelEmployee e : getEmployees())
	            {
	                for(ModelEmployee f : newEmployees)
	                {
	                    if(f.pin.equals(e.pin))
	                    {
	                        e.setModelEmployeeRoles(f.getModelEmployeeRoles());
                            e.bellmanAreaIds = new ArrayList<Long>(f.bellmanAreaIds);
							if(e.id == 0 && f.id != 0)
							{
								e.id = f.id;
							}
	                    }
	                }
	            }
	        }else{
	            //when empoyess were deleted or added.
	            if(getEmployees().size() > newEmployees.size())
	            {
	                // Stored employees whose pin no longer appears are collected and removed after
	                // the scan.
	                ArrayList<ModelEmployee> toRemoveOfEmployeelist = new ArrayList<ModelEmployee>();
	                for(ModelEmployee e : getEmployees())
	                {
	                    boolean pinWasUsed = false;
	                    for(ModelEmployee f : newEmployees)
	                    {
	                        if(f.pin.equals(e.pin))
	                        {
	                            e.setModelEmployeeRoles(f.getModelEmployeeRoles());
                                e.bellmanAreaIds = new ArrayList<Long>(f.bellmanAreaIds);
								if(e.id == 0 && f.id != 0)
								{
									e.id = f.id;
								}
	                            pinWasUsed = true;
	                        }
	                    }
	                    if(pinWasUsed == false)
	                    {
	                        toRemoveOfEmployeelist.add(e);
	                    }
	                }
	                getEmployees().removeAll(toRemoveOfEmployeelist);
	            }else {
	                // New pins are appended; stored employees missing from the new list stay,
	                // because this branch only adds.
	                ArrayList<ModelEmployee> toAddToEmploylist = new ArrayList<ModelEmployee>();
	                for(ModelEmployee f : newEmployees)
	                {
	                    boolean pinWasUsed = false;
	                    for(ModelEmployee e : getEmployees())
	                    {
	                        if(f.pin.equals(e.pin))
	                        {
	                            e.setModelEmployeeRoles(f.getModelEmployeeRoles());
                                e.bellmanAreaIds = new ArrayList<Long>(f.bellmanAreaIds);
								if(e.id == 0 && f.id != 0)
								{
									e.id = f.id;
								}
	                            pinWasUsed = true;
	                        }
	                    }
	                    if(pinWasUsed == false)
	                    {
	                        toAddToEmploylist.add(f);
	                    }
	                }
	                getEmployees().addAll(toAddToEmploylist);
	            }
	        }
        }else{
            setEmployees(newEmployees);
        }
    }

    /**
     * Opposite direction to updateEmployees: incoming records take roles and bellman area ids from
     * stored records with the same pin, and in each branch the incoming list then replaces the
     * stored one, so employees with new pins keep the roles they arrived with.
     */
    public static void updateEmployeesWORoles(ArrayList<ModelEmployee> currentEmployess)
    {
        if (getEmployees()!= null)
        {
            if(getEmployees().size() == currentEmployess.size())
            {
                for(ModelEmployee f : currentEmployess)
                {
                    for(ModelEmployee e : getEmployees())
                    {
                        if(e.pin.equals(f.pin))
                        {
                            f.setModelEmployeeRoles(e.getModelEmployeeRoles());
                            f.bellmanAreaIds = new ArrayList<Long>(e.bellmanAreaIds);

                        }
                    }
                }
                setEmployees(currentEmployess);
            }else if(getEmployees().size() > currentEmployess.size()){
                ArrayList<ModelEmployee> employeesWRoles = new ArrayList<ModelEmployee>();
                for(ModelEmployee f : currentEmployess)
                {
                    boolean wasUsed = false;
                    for(ModelEmployee e : getEmployees())
                    {
                        if(e.pin.equals(f.pin))
                        {
                            f.setModelEmployeeRoles(e.getModelEmployeeRoles());
                            f.bellmanAreaIds = new ArrayList<Long>(e.bellmanAreaIds);
                            wasUsed = true;
                        }
                    }
                    if(wasUsed == false)
                    {
                        employeesWRoles.add(f);
                    }
                }
                setEmployees(currentEmployess);
            }else{
                ArrayList<ModelEmployee> toAdd = new ArrayList<ModelEmployee>();
                for(ModelEmployee f : currentEmployess)
                {
                    boolean pinWasUsed = false;
                    for(ModelEmployee e : getEmployees())
                    {
                        if(f.pin.equals(e.pin))
                        {
                            f.setModelEmployeeRoles(e.getModelEmployeeRoles());
                            f.bellmanAreaIds = new ArrayList<Long>(e.bellmanAreaIds);
                            pinWasUsed = true;
                        }
                    }
                    if(pinWasUsed == false)
                    {
                        toAdd.add(f);
                    }
                }
                setEmployees(currentEmployess);
            }
        }else{
            setEmployees(currentEmployess);
        }
    }

    @Override
	public String toString() {
		return "[id=" + id + ", guid=" + locGUID + ", name=" + name + "]";
	}

	/**
	 * Decides whether a car belongs in the display list: visibility rules for virtual cars and the
	 * bellman module come first, then the search string, matched according to the current search
	 * type.
	 */
	public static boolean carMetCriteria(CarData carData) {

		// Virtual cars without baggage are not shown.
		if(carData.isVirtualCar()){
			if(carData.getBaggage().isEmpty()){
				return false;
			}
		}

        // With the bellman module on, bellmen see only cars with checked-in baggage.
        if(isBellmanModuleEnabled())
        {
            if(getEmployeeRoleId() == EmployeeRole.BELLMAN.getId())
            {
                if(carData.getCheckedInBaggageAsList().isEmpty())
                {
                    return false;
                }
            }
            if(!isValetWithBellmanRoleEnabled())
            {
                //without valet with bellman role, employees other than bellmen don't see virtual cars
                if(getEmployeeRoleId() != EmployeeRole.BELLMAN.getId() && carData.isVirtualCar())
                {
                    return false;
                }
            }
        }

		// No search text means each car that passed the rules above is shown.
		if (getSearchString().equals(""))
			return true;

		// getSearchType() must not be null here.
		switch (getSearchType()) {
		case PHONE_TICKET:
			// Ticket and phone matches are case-sensitive substring tests: "12" matches tickets
			// "1234" and "5120"; a phone number of "PAPER" is skipped, while VTicket and TEZ codes
			// are compared ignoring case.
			if (carData.getTicketNo().contains(getSearchString())) {
				return true;
			} else if (!carData.getCellPhoneNo().equals("PAPER")) {
				if (carData.getCellPhoneNo().contains(getSearchString())) {
					return true;
				}
			}
			if (carData.getVTicket() != null && carData.getVTicket().toUpperCase().contains(getSearchString().toUpperCase())) {
                return true;
            }
			if (carData.getTezCardAlphaCode() != null && carData.getTezCardAlphaCode().toUpperCase().contains(getSearchString().toUpperCase())) {
				return true;
			}
			break;
		// Matches only on VTicket and TEZ card code, both ignoring case.
		case VTICKET_TEZCARD:
			if (carData.getVTicket() != null && carData.getVTicket().toUpperCase().contains(getSearchString().toUpperCase())) {
				return true;
			}
			if (carData.getTezCardAlphaCode() != null && carData.getTezCardAlphaCode().toUpperCase().contains(getSearchString().toUpperCase())) {
				return true;
			}
			break;
		// Matches driver and customer first and last names, ignoring case.
		case NAME:
			if (carData.getName() != null && carData.getName().toUpperCase().contains(getSearchString().toUpperCase())) {
                return true;
            }
			if (carData.getFirstName() != null && carData.getFirstName().toUpperCase().contains(getSearchString().toUpperCase())) {
                return true;
            }
            if (carData.getCustomerName() != null && carData.getCustomerName().toUpperCase().contains(getSearchString().toUpperCase())) {
                return true;
            }
            if (carData.getCustomerFirstName() != null && carData.getCustomerFirstName().toUpperCase().contains(getSearchString().toUpperCase())) {
                return true;
            }
			break;
		case PLATE:
			if (carData.getPlate() != null && carData.getPlate().toUpperCase().contains(getSearchString().toUpperCase())) {
				return true;
			}
			break;

		case ROOM_NUMBER:
			if (carData.getRoomNumber() != null && carData.getRoomNumber().toUpperCase().contains(getSearchString().toUpperCase())) {
				return true;
			}
			break;
		// Case-sensitive substring match on each baggage tag.
		case BAGGAGE_TAG:
			String tag = getSearchString();
			if(carData.getBaggageAsList() != null && carData.getBaggageAsList().size()> 0){
				for(ModelBaggage baggage : carData.getBaggageAsList()){
					if(baggage.getTag().contains(tag)){
						return true;
					}
				}
			}
			break;
		// Search text must be digits only; a substring of the card number matches, so "34" matches
		// card 123456.
		case VIP_CARD_NUMBER:
			String cardNumber = getSearchString();
			if (!cardNumber.isEmpty() && TextUtils.isDigitsOnly(cardNumber)) {
				if (carData.getVipCardNumber() != 0 && String.valueOf(carData.getVipCardNumber()).contains(cardNumber)) {
					return true;
				}
			}
			break;
		// Builds a map from additional-field id to value out of the car's entries and then tests
		// the value of the field named by searchAdditionalField.
		case ADDITIONAL_FIELD:
			int i = 0;
			if(!getSearchAdditionalField().equals("")){

				HashMap<Long, String> tempAdditionalFieldMap = new HashMap<Long, String>();

				// entries are either "<x>_<fieldId>_<value>" or plain values in car field order
				for(String field : carData.carAdditionalFields)
				{
					if(field.contains("_"))
					{
						// split drops trailing empty strings: "a_12_" gives two parts with two
						// underscores and maps 12 to "", "a_12" also maps 12 to "", "a_12_Blue"
						// maps 12 to "Blue", and "a_12_Blue_X" keeps only "Blue". The middle part
						// must be numeric or parseLong throws.
						String[] fields = field.split("_");
						if(fields.length == 2 && StringUtils.countMatches(field, "_") == 2)
						{
							tempAdditionalFieldMap.put(Long.parseLong(fields[1]), "");
						}else if(fields.length > 2)
						{
							tempAdditionalFieldMap.put(Long.parseLong(fields[1]), fields[2]);
						}else{
							tempAdditionalFieldMap.put(Long.parseLong(fields[1]), "");
						}
					}else {
						// Entries without an underscore are assigned to car fields by position i,
						// which counts every entry including the underscore ones; positions past
						// the field list are skipped.
						if(i < getCarFields().size())
						{
							tempAdditionalFieldMap.put(getCarFields().get(i).getAddFieldsId(), field);
						}
					}
					i++;
				}
				ModelCarField cf = getCarFieldByName(getSearchAdditionalField());
				if(cf != null && tempAdditionalFieldMap.containsKey(cf.getAddFieldsId())){
					// Both sides go through WordUtils.capitalizeFully before the substring test:
					// stored "blue car" becomes "Blue Car" and contains search "car" as "Car", but
					// search "ar" becomes "Ar" and is not found.
					if(WordUtils.capitalizeFully(tempAdditionalFieldMap.get(cf.getAddFieldsId())).contains(WordUtils.capitalizeFully(getSearchString()))){
						return true;
					}
				}
			}
			break;
		default:
			break;
		}
		return false;
	}

    // Copies the received data into the singleton when it belongs to the current area:
    // update type 0 copies the whole configuration, update type 1 only the car list.
    public static void updateCompanyData(int updateType, CompanyData data) {
        if (data == null) return;
        // Data for another area is dropped; two ids of 0 count as a match.
        if (getInstance().areaId != data.areaId) return;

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

            // When the data carries no locale, findLocale maps the culture name, so the default
            // "US" ends up as Locale.US.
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
            // Replaces the employee list wholesale rather than merging through updateEmployees.
            setEmployees(data.employees);
            // Runs after setEmployees because it scans the new employee list; it can only switch
            // the flag on.
            setIsKeyControllerLoggedInKCArea();
            setAdditionalServiceList(data.additionalServices);
            // Sorts the incoming company list in place and throws when it is null.
            setCompanies(data.companies);
            setCarFields(data.carFields);

            // Coupons are merged through addCoupon, so coupons absent from the new data remain
            // stored.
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
            // Derived from the arrival order just stored, so these two calls must follow
            // setArrivalFieldsOrder.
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
            // Replaces only the car list reference; the display list stays as it was until a
            // rebuild method runs. Other update types do nothing.
            getInstance().cars = data.cars;
        }
    }

	/**
	 * Each constant builds its comparator once as an instance field and hands it out through
	 * getComparator; asInt is the stored code and asString the localized label.
	 */
	public enum TICKET_SORT {
		TICKET_NO {
			// Orders cars for the ticket-number view by, in turn: bump-the-line requests, state 6
			// before 5, key notifications, ticket state (state 0 by request time), and within a
			// state by VTicket, baggage tag or ticket number.
			final Comparator<CarData> comparator = new Comparator<CarData>() {

				@Override
				public int compare(CarData lhs, CarData rhs) {

					// Ticket states are copied so they can be normalized for this comparison
					// without changing the cars.
					int lhsInt = lhs.ticketState;
					int rhsInt = rhs.ticketState;

					// Ticket number -11 is sorted as the highest number
					int lhsTicketNo = Integer.parseInt(rhs.getTicketNo());
					// lhsTicketNo is parsed from rhs and rhsTicketNo from lhs; both ticket numbers
					// must be numeric or parseInt throws.
					if (lhsTicketNo == -11) {
						lhsTicketNo = 999999;
					}

					int rhsTicketNo = Integer.parseInt(lhs.getTicketNo());
					if (rhsTicketNo == -11) {
						rhsTicketNo = 999999;
					}
					// Without a cashier, state 4 is ranked as 3.
					if (!getCashierAvailable()) {
						if (rhsInt == 4) {
							rhsInt = 3;
						}
						if (lhsInt == 4) {
							lhsInt = 3;
						}
					}
					// With TURN_RED_GREEN as either request action, states 3 and 4 rank as state
					// 0.
					if (CompanyData.getRequestCarAfterPaymentAction() == RequestCarAction.TURN_RED_GREEN || CompanyData.getRequestCarAction() == RequestCarAction.TURN_RED_GREEN) {
						if (rhsInt == 4 || rhsInt == 3) {
							rhsInt = 0;
						}
						if (lhsInt == 4 || lhsInt == 3) {
							lhsInt = 0;
						}
					}

					// Bump-the-line cars in car status 16 go ahead of the others
					if (isBumpTheLine() && lhs.isBumpTheLineService() && lhs.getvALDictCarStatusId().equals("16")
							&& !rhs.isBumpTheLineService()) {
						return -1;
					}
					// Mirror of the previous test; when both cars are bump-the-line requests
					// neither test applies and the later rules decide.
					if (isBumpTheLine() && !lhs.isBumpTheLineService() && rhs.isBumpTheLineService() && rhs.getvALDictCarStatusId().equals("16")) {
						return 1;
					}
					// Two state-6 cars sort by ascending ticket number, and a state-5 car goes
					// after a state-6 car.
					if (lhsInt == 6 && rhsInt == 6) {
						return Integer.parseInt(lhs.getTicketNo()) - Integer.parseInt(rhs.getTicketNo());
					} else if (lhsInt == 5 && rhsInt == 6) {
						return 1;
					} else if (rhsInt == 5 && lhsInt == 6) {
						return -1;
					} else if (lhs.notifyAboutKeyInCalculate(true) && !rhs.notifyAboutKeyInCalculate(true)) {
						// A car with a key notification goes after a state-0 partner and ahead of
						// any other partner.
						if (rhsInt == 0) {
							return 1;
						} else {
							return -1;
						}
					} else if (!lhs.notifyAboutKeyInCalculate(true) && rhs.notifyAboutKeyInCalculate(true)) {
						if (lhsInt == 0) {
							return -1;
						} else {
							return 1;
						}
					} else {

						// Two state-0 cars sort by request time, earliest first.
						if (lhsInt == 0 && lhsInt == rhsInt) {

							return Long.valueOf(lhs.dateRequestUtcTimestamp).compareTo(rhs.dateRequestUtcTimestamp);

						} else if (lhsInt != rhsInt) {

							// Different states sort by ascending state value: states 2 and 5 give
							// 2 - 5 = -3, so the state-2 car comes first.
							return (lhsInt - rhsInt);

						} else {

							// VTickets are ordered by their leading number, and equal numbers by
							// the rest of the text: "12A" and "12b" compare "A" with "b" ignoring
							// case, so "12A" comes first, and "9Z" comes before "12A".
							if (getIsVTicketEnabled() == 1) {
								String lhsTicket = lhs.getVTicket();
								String rhsTicket = rhs.getVTicket();

								if (lhsTicket != null && rhsTicket != null && lhsTicket.length() > 0 && rhsTicket.length() > 0) {
									try {
										// A VTicket that starts with a non-digit gives an empty
										// first part, parseInt throws, and the catch falls back to
										// a case-insensitive comparison of the whole strings.
										int lhsTicketInt = Integer.parseInt(lhsTicket.split("[^\\d]")[0]);
										int rhsTicketInt = Integer.parseInt(rhsTicket.split("[^\\d]")[0]);
										if (lhsTicketInt == rhsTicketInt) {

											String[] lhsStrArr = lhsTicket.split("" + lhsTicketInt);
											if (lhsStrArr.length > 1) {
												lhsTicket = lhsStrArr[1];
											} else {
												lhsTicket = "";
											}

											String[] rhsStrArr = rhsTicket.split("" + lhsTicketInt);
											if (rhsStrArr.length > 1) {
												rhsTicket = rhsStrArr[1];
											} else {
												rhsTicket = "";
											}

											return lhsTicket.compareToIgnoreCase(rhsTicket);

										} else {
											return lhsTicketInt - rhsTicketInt;
										}
									} catch (Exception e) {
										e.printStackTrace();
										return lhsTicket.compareToIgnoreCase(rhsTicket);
									}

								} else if (lhsTicket == null && rhsTicket == null) {

									// Both cars use ticket -11 and have no VTicket: the numbers
									// after "BT" in their baggage tags decide, so "BT7" and "BT12"
									// give 7 - 12 = -5; without numeric tags the result is 0. When
									// only one ticket is -11, the final ticket comparison decides.
									if (lhsTicketNo == 999999 && lhsTicketNo == rhsTicketNo) {
										String lhsbagageTag = lhs.getBaggageTagAsTicketNo().replace("BT", "");
										String rhsbagageTag = rhs.getBaggageTagAsTicketNo().replace("BT", "");
										if (rhsbagageTag.isEmpty() == false && TextUtils.isDigitsOnly(rhsbagageTag) && lhsbagageTag.isEmpty() == false
												&& TextUtils.isDigitsOnly(lhsbagageTag)) {
											return Integer.parseInt(lhsbagageTag) - Integer.parseInt(rhsbagageTag);
										} else {
											return lhsTicketNo - rhsTicketNo;
										}
									}
								} else if (lhsTicket != null && lhsTicket.length() > 0) {
									// Only lhs has a VTicket: its leading number is compared with
									// rhs's ticket number (held in lhsTicketNo); equal numbers put
									// lhs after, and "30X" against ticket 12 gives 30 - 12 = 18,
									// lhs after. Without a leading number the result is minus
									// rhs's ticket number.
									String[] lhsTicketArr = lhsTicket.split("[^\\d]");
									if (lhsTicketArr.length > 0 && !lhsTicketArr[0].equals("")) {
										int lhsTicketInt = Integer.parseInt(lhsTicketArr[0]);
										if (lhsTicketInt == lhsTicketNo) {
											return 1;
										} else {
											return lhsTicketInt - lhsTicketNo;
										}
									} else {
										return 0 - lhsTicketNo;
									}
								} else if (rhsTicket != null && rhsTicket.length() > 0) {
									// Mirror case with only rhs holding a VTicket: lhs ticket 12
									// against "30X" gives 12 - 30 = -18, lhs first; equal numbers
									// put lhs first, and without a leading number the result is
									// lhs's ticket number.
									String[] rhsTicketArr = rhsTicket.split("[^\\d]");
									if (rhsTicketArr.length > 0 && !rhsTicketArr[0].equals("")) {
										int rhsTicketInt = Integer.parseInt(rhsTicketArr[0]);
										if (rhsTicketNo == rhsTicketInt) {
											return -1;
										} else {
											return rhsTicketNo - rhsTicketInt;
										}
									} else {
										return rhsTicketNo + 0;
									}

								} else if (lhsTicketNo == 999999 && lhsTicketNo == rhsTicketNo) {
									// Reached when VTickets are on but neither pair case above
									// applies, such as one null and one empty VTicket; two -11
									// tickets are then ordered by baggage tag as above.
									String lhsbagageTag = lhs.getBaggageTagAsTicketNo().replace("BT", "");
									String rhsbagageTag = rhs.getBaggageTagAsTicketNo().replace("BT", "");
									if (rhsbagageTag.isEmpty() == false && TextUtils.isDigitsOnly(rhsbagageTag) && lhsbagageTag.isEmpty() == false && TextUtils.isDigitsOnly(lhsbagageTag)) {
										return Integer.parseInt(lhsbagageTag) - Integer.parseInt(rhsbagageTag);
									} else {
										return lhsTicketNo - rhsTicketNo;
									}
								}

							} else if (lhsTicketNo == 999999 && lhsTicketNo == rhsTicketNo) {
								// With VTickets off, two -11 tickets are ordered by baggage tag
								// number in the same way.
								String lhsbagageTag = lhs.getBaggageTagAsTicketNo().replace("BT", "");
								String rhsbagageTag = rhs.getBaggageTagAsTicketNo().replace("BT", "");
								if (rhsbagageTag.isEmpty() == false && TextUtils.isDigitsOnly(rhsbagageTag) && lhsbagageTag.isEmpty() == false && TextUtils.isDigitsOnly(lhsbagageTag)) {
									return Integer.parseInt(lhsbagageTag) - Integer.parseInt(rhsbagageTag);
								} else {
									return lhsTicketNo - rhsTicketNo;
								}
							}
							// Given the crossed parsing, this is lhs's number minus rhs's: tickets
							// 12 and 40 give -28, so ascending order, and a -11 ticket counts as
							// 999999 and sorts last.
							return rhsTicketNo - lhsTicketNo;
						}
					}
				}

			};

			@Override
			Comparator<CarData> getComparator() {
				return comparator;
			}

			@Override
			public int asInt() {
				return 0;
			}

			@Override
			public String asString() {
				return MainScreenActivity.getResString(R.string.ticket_number);
			}
		},
		/**
		 * Orders cars for the arrival-time view: bump-the-line requests first, state 6 by arrival
		 * time before state 5, cars with a notified missing key, then by state, with state 0 by
		 * request time and other equal states by arrival time.
		 */
		DATE {
			final Comparator<CarData> comparator = new Comparator<CarData>() {

				@Override
				public int compare(CarData lhs, CarData rhs) {
					int lhsInt = lhs.ticketState;
					int rhsInt = rhs.ticketState;
					// Same state normalization as TICKET_NO: without a cashier 4 ranks as 3, and
					// TURN_RED_GREEN ranks 3 and 4 as 0.
					if (!getCashierAvailable()) {
						if (rhsInt == 4) {
							rhsInt = 3;
						}
						if (lhsInt == 4) {
							lhsInt = 3;
						}
					}
					if (CompanyData.getRequestCarAfterPaymentAction() == RequestCarAction.TURN_RED_GREEN || CompanyData.getRequestCarAction() == RequestCarAction.TURN_RED_GREEN) {
						if (rhsInt == 4 || rhsInt == 3) {
							rhsInt = 0;
						}
						if (lhsInt == 4 || lhsInt == 3) {
							lhsInt = 0;
						}
					}
					if (isBumpTheLine() && lhs.isBumpTheLineService() && lhs.getvALDictCarStatusId().equals("16")
							&& !rhs.isBumpTheLineService()) {
						return -1;
					}
					if (isBumpTheLine() && !lhs.isBumpTheLineService() && rhs.isBumpTheLineService() && rhs.getvALDictCarStatusId().equals("16")) {
						return 1;
					}

					// Two state-6 cars sort by arrival time, earliest first; a state-5 car goes
					// after a state-6 car.
					if (lhsInt == 6 && rhsInt == 6) {
						return Long.valueOf(lhs.dateInUtcTimestamp).compareTo(rhs.dateInUtcTimestamp);
					} else if (lhsInt == 5 && rhsInt == 6) {
						return 1;
					} else if (rhsInt == 5 && lhsInt == 6) {
						return -1;
					} else if (isKeyControllerHonkCriteriaMet2() && isLostKeys() && lhs.getStatuses().contains(CarData.CAR_STATUSES.KEYS_NOT_IN) && lhs.notifyKeyNotIn()
							&& (!rhs.getStatuses().contains(CarData.CAR_STATUSES.KEYS_NOT_IN) || !rhs.notifyKeyNotIn())) {
						// The missing-key rule applies only when lost keys is on and
						// isKeyControllerHonkCriteriaMet2 holds, and that call can set
						// Config.CAR_STATUSES_INDEX to 0 during sorting; a car with a notified
						// missing key goes after a state-0 partner and before any other.
						if (rhsInt == 0) {
							return 1;
						} else {
							return -1;
						}
					} else if (isKeyControllerHonkCriteriaMet2() && isLostKeys() && (!lhs.getStatuses().contains(CarData.CAR_STATUSES.KEYS_NOT_IN) || !lhs.notifyKeyNotIn())
							&& rhs.getStatuses().contains(CarData.CAR_STATUSES.KEYS_NOT_IN) && rhs.notifyKeyNotIn()) {
						if (lhsInt == 0) {
							return -1;
						} else {
							return 1;
						}
					} else {

						if (lhsInt == 0 && lhsInt == rhsInt) {
							return Long.valueOf(lhs.dateRequestUtcTimestamp).compareTo(rhs.dateRequestUtcTimestamp);

						} else if (lhsInt != rhsInt) {
							return (lhsInt - rhsInt);
						} else {
							// Equal non-zero states sort by arrival time, earliest first.
							return Long.valueOf(lhs.dateInUtcTimestamp).compareTo(rhs.dateInUtcTimestamp);
						}
					}
				}

			};

			@Override
			Comparator<CarData> getComparator() {
				return comparator;
			}

			@Override
			public int asInt() {
				return 1;
			}

			@Override
			public String asString() {
				return MainScreenActivity.getResString(R.string.arrival_time);
			}
		};

		/**
		 * Package-private, so code outside this package reaches the comparator through
		 * getTicketsSort.
		 */
		abstract Comparator<CarData> getComparator();

		public abstract int asInt();

		public abstract String asString();

		/**
		 * Linear search by asInt, with TICKET_NO for unknown codes.
		 */
		public static TICKET_SORT getTicketSort(int val) {
			for (TICKET_SORT ticketSort : TICKET_SORT.values()) {
				if (ticketSort.asInt() == val) {
					return ticketSort;
				}
			}
			return TICKET_NO;
		}

	}

	/**
	 * Snapshot of company data for offline login, built through getTemporaryCompanyData and
	 * applied by setOfflineData; as a non-static inner class, each instance keeps a reference to
	 * the CompanyData that created it.
	 */
	public class TemporaryCompanyData {

		public int speedCheckDamagePhotoLimit;
		public boolean isSpeedCheckEnabled;
		private long overnightReportVALPricingDefId;
		private CarDetailsFieldConfiguration carDetailsFieldConfiguration;
		public boolean showWillComeBack;
		public int ticketSortingType;
		public boolean isSpecialEvent;
		private boolean enableValetToOrderBumpTheLine;
		public int maxBumpTheLineCount;
		private long checkoutPricingId;
		private boolean automaticCheckout;
		private long defaultCheckoutTimeUTC;
		private AirportSettings airportSettings;
		public boolean isLoggerEnabled;
		public boolean enableEmailShiftReport;
		public int isDedicatedSpotEnabled;
		public boolean isHomeLocation;
		public String GUID;
		private AccessRights accessRights;
		public ArrayList<ModelDictionary> dictionaries = new ArrayList<ModelDictionary>();
		private ButtonConfiguration ticketInfoButtonConfig;
		private LockerBoxConfiguration lockerBoxConfiguration;

		public byte chargeAlgorithm = 0;
		public String lastTermsAndConditions = "";
		public LOCATION_TYPE locationType;

		private ArrayList<ArrivalOrderItem> arrivalOrderItems;

		public String currentVersionUrl;
		public String newestAppVersion;
		public ArrayList<ModelEmployee> employees;
		public String lastVipCarModification;
		public int pinLength;
		public String name;
		public long id;
		public boolean isReservationEnabled;

		public int isVTicketEnabled;

		public boolean isBusinessLocation;

		private boolean enableBumpTheLine;
		private int bumpTheLinePrice;
		public boolean isLostKeys;
		public ArrayList<ModelArea> areaArray;
		public String currentVersionCheckSum;
		public boolean enablePinRequestOnReprinting;
		private CreditCardSettings creditCardSettings;
		public boolean enableRoomNumberField;
		public boolean enableManulaCC;
		public ArrayList<ModelConvenienceFeeLookup> convenienceFeeLookups;
		public boolean isLoggerEnabled() {
			return isLoggerEnabled;
		}

		public void setLoggerEnabled(boolean isLoggerEnabled) {
			this.isLoggerEnabled = isLoggerEnabled;
		}

		public void setNewestAppVersion(String newestAppVersion) {
			this.newestAppVersion = newestAppVersion;
		}

		public String getCurrentVersionUrl() {
			return currentVersionUrl;
		}

		public void setCurrentVersionUrl(String currentVersionUrl) {
			this.currentVersionUrl = currentVersionUrl;
		}

		public CarDetailsFieldConfiguration getCarDetailsFieldConfiguration() {
			return carDetailsFieldConfiguration;
		}

		public void setCarDetailsFieldConfiguration(CarDetailsFieldConfiguration carDetailsFieldConfiguration) {
			this.carDetailsFieldConfiguration = carDetailsFieldConfiguration;
		}

		public void setId(long val) {
			id = val;
		}

		public void setName(String val) {
			name = val;
		}

		public void setGUID(String val) {
			GUID = val;
		}

		public void setAreaList(ArrayList<ModelArea> areaArray) {
			this.areaArray = areaArray;
		}

		public void setEmployees(ArrayList<ModelEmployee> employees) {
			this.employees = employees;
		}

		public void setEnablePinRequestOnReprintin(boolean enablePinRequestOnReprinting) {
			this.enablePinRequestOnReprinting = enablePinRequestOnReprinting;
		}

		public void setCreditCardSettings(CreditCardSettings creditCardSettings) {
			this.creditCardSettings = creditCardSettings;
		}

		public void setShowWillComeBack(boolean showWillComeBack) {
			this.showWillComeBack = showWillComeBack;
		}

		public void setAndroidTicketSortingType(int ticketSortingType) {
			this.ticketSortingType = ticketSortingType;
		}

		public void setSpecialEvent(boolean isSpecialEvent) {
			this.isSpecialEvent = isSpecialEvent;
		}

		public void setPinLength(int val) {
			pinLength = val;
		}

		public void setLastVipCarModification(String val) {
			lastVipCarModification = val;
		}

		public void setIsVTicketEnabled(int val) {
			isVTicketEnabled = val;
		}

		public void setBusinessLocation(boolean isBusinessLoc) {
			this.isBusinessLocation = isBusinessLoc;
		}

		public void setHomeLocation(boolean val) {
			this.isHomeLocation = val;
		}

		public String getCurrentVersionCheckSum() {
			return currentVersionCheckSum;
		}

		public void setCurrentVersionCheckSum(String currentVersionCheckSum) {
			this.currentVersionCheckSum = currentVersionCheckSum;
		}

		public int getIsDedicatedSpotEnabled() {
			return isDedicatedSpotEnabled;
		}

		public void setIsDedicatedSpotEnabled(int isDedicatedSpotEnabled) {
			this.isDedicatedSpotEnabled = isDedicatedSpotEnabled;
		}

		public boolean getIsReservationEnabled() {
			return isReservationEnabled;
		}

		public void setIsReservationEnabled(boolean val) {
			isReservationEnabled = val;
		}

		public boolean isSpeedCheckEnabled() {
			return isSpeedCheckEnabled;
		}

		public void setSpeedCheckEnabled(boolean isSpeedCheckEnabled) {
			this.isSpeedCheckEnabled = isSpeedCheckEnabled;
		}

		public int getSpeedCheckDamagePhotoLimit() {
			return speedCheckDamagePhotoLimit;
		}

		public void setSpeedCheckDamagePhotoLimit(int speedCheckDamagePhotoLimit) {
			this.speedCheckDamagePhotoLimit = speedCheckDamagePhotoLimit;
		}

		public void setLostKeys(boolean val) {
			isLostKeys = val;

		}

		public boolean isEnableEmailShiftReport() {
			return enableEmailShiftReport;
		}

		public void setEnableEmailShiftReport(boolean enableEmailShiftReport) {
			this.enableEmailShiftReport = enableEmailShiftReport;
		}

		public boolean isEnableBumpTheLine() {
			return enableBumpTheLine;
		}

		public void setEnableBumpTheLine(boolean value) {
			enableBumpTheLine = value;
		}

		public boolean isEnableValetToOrderBumpTheLine() {
			return enableValetToOrderBumpTheLine;
		}

		public void setEnableValetToOrderBumpTheLine(boolean enableValetToOrderBumpTheLine) {
			this.enableValetToOrderBumpTheLine = enableValetToOrderBumpTheLine;
		}

		public int getBumpTheLinePrice() {
			return bumpTheLinePrice;
		}

		public void setBumpTheLinePrice(int value) {
			bumpTheLinePrice = value;
		}

		public ButtonConfiguration getTicketInfoButtonConfig() {
			return ticketInfoButtonConfig;
		}

		public void setTicketInfoButtonConfig(ButtonConfiguration value) {
			ticketInfoButtonConfig = value;
		}

		public LockerBoxConfiguration getLockerBoxConfiguration() {
			return lockerBoxConfiguration;
		}

		public void setLockerBoxConfiguration(LockerBoxConfiguration value) {
			lockerBoxConfiguration = value;
		}

		public AccessRights getAccessRights() {
			return accessRights;
		}

		public void setAccessRights(AccessRights accessRights) {
			this.accessRights = accessRights;
		}

		public long getCheckoutPricingId() {
			return checkoutPricingId;
		}

		public void setCheckoutPricingId(long checkoutPricingId) {
			this.checkoutPricingId = checkoutPricingId;
		}

		public boolean isAutomaticCheckout() {
			return automaticCheckout;
		}

		public void setAutomaticCheckout(boolean automaticCheckout) {
			this.automaticCheckout = automaticCheckout;
		}

		public long getDefaultCheckoutTimeUTC() {
			return defaultCheckoutTimeUTC;
		}

		public void setDefaultCheckoutTimeUTC(long defaultCheckoutTimeUTC) {
			this.defaultCheckoutTimeUTC = defaultCheckoutTimeUTC;
		}

		public ArrayList<ArrivalOrderItem> getArrivalOrderItems() {
			return arrivalOrderItems;
		}

		public void setArrivalOrderItems(ArrayList<ArrivalOrderItem> arrivalOrderItems) {
			this.arrivalOrderItems = arrivalOrderItems;
		}

		public long getOvernightReportVALPricingDefId() {
			return overnightReportVALPricingDefId;
		}

		public void setOvernightReportVALPricingDefId(long pricingDefId) {
			overnightReportVALPricingDefId = pricingDefId;
		}

		public ArrayList<ModelDictionary> getDictionaries() {
			return dictionaries;
		}

		/**
		 * Null is ignored and the previous list, initially empty, is kept.
		 */
		public void setDictionaries(ArrayList<ModelDictionary> dictionaries) {
			if (dictionaries != null) {
				this.dictionaries = dictionaries;
			}
		}

		public AirportSettings getAirportSettings() {
			return airportSettings;
		}

		public void setAirportSettings(AirportSettings airportSettings) {
			this.airportSettings = airportSettings;
		}

	}

}

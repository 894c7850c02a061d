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

/**
 * Process-wide holder of the logged-in company and location state. Every static accessor reads or
 * writes whatever instance is current in _instance. The class is Serializable, so transient fields
 * are not saved. After deserialization they hold Java defaults (null, 0 or false), not the values
 * from their initializers. For example, carRegistrationHelperMap and serverCrashHelper come back
 * as null, and timestamp comes back as null rather than "0".
 */
public class CompanyData implements GetPaymentForCars.GetCarPaymentCallback, Serializable {
    /**
     * Static, so it is not part of the serialized state and is shared by every instance. It
     * survives setInstance and clear().
     */
    public static long deviceUTCDateDiff = 0L;
    public static long deviceLocationDateDiff = 0L;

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

        public static HONK_NOTIFICATION_TYPE getHonkTypeByValue(int value) {
            for (HONK_NOTIFICATION_TYPE honkType: HONK_NOTIFICATION_TYPE.values()) {
                if (honkType.getValue() == value) {
                    return honkType;
                }
            }
            // Any value not matched by a constant, such as a value stored by a later
            // configuration, falls back to ONLY_KEY_CONTROLLER instead of failing.
            return ONLY_KEY_CONTROLLER;
        }
    }

    public static enum LOCATION_TYPE {
        STANDARD(0), HOTEL(1), AIRPORT(2);

        private LOCATION_TYPE(int intValue) {
            this.intValue = intValue;
        }

        private int intValue;

        public static LOCATION_TYPE getLocationTypeById(int id) {
            for (LOCATION_TYPE type : values()) {
                if (type.intValue == id) {
                    return type;
                }
            }
            // Unknown ids fall back to STANDARD, so the lookup never returns null.
            return STANDARD;
        }
    }

    public static enum AFTER_MARK_AS_PAID_ACTION {
        NOTHING, STOP_TIMER, GRACE_PERIOD;
    }

    /**
     * 999999 is the largest six-digit number.
     */
    private static final int MAX_TICKET_NO = 999999;
    private transient SearchType searchType;
    public int onCarRequestCount, offCarRequestCount;
    /**
     * Orders by String.compareTo, which is case-sensitive, so "Zed" sorts before "adam". A null
     * name on the left-hand object throws NullPointerException.
     */
    private static final transient Comparator<ModelEmployee> emp_comparator = new Comparator<ModelEmployee>() {
        @Override
        public int compare(ModelEmployee c1, ModelEmployee c2) {
            return c1.name.compareTo(c2.name);
        }
    };
    /**
     * Same ordering rules as emp_comparator, applied to getName(). Sorting is case-sensitive, and
     * a null name on the left-hand object throws.
     */
    private static final transient Comparator<ModelArea> area_comparator
            = new Comparator<ModelArea>() {

        @Override
        public int compare(ModelArea o1, ModelArea o2) {
            return o1.getName().compareTo(o2.getName());
        }
    };
    private static final transient String TAG = CompanyData.class.getSimpleName();
    /**
     * Transient, so a deserialized instance always has null here.
     */
    public transient CompanyData oldInstance;
    public boolean currentEnableCarRequest;
    /**
     * Static, so it is shared across instances and never serialized. The transient modifier has no
     * effect on a static field.
     */
    static transient int numberOfTicketsToSendAtOneTime = 50;
    private transient DatabaseHelper databaseInstance;
    private transient ConfigDatabaseHelper configDatabaseHelper;
    private transient Printer printer;
    public ArrayList<CarData> updatePayments;
    public ArrayList<CarData> carsRequestedArray;
    public String deviceId;
    public String AndroidCultureName = "US";
    static transient boolean updatePaymentsInProgress = false;
    public boolean anyPricingOfColor;
    /**
     * Static fields are never serialized. Restoring a CompanyData does not make it current until
     * setCompanyData or setInstance is called.
     */
    public static transient CompanyData _instance;
    public static transient boolean semafor;
    private transient int carFieldCount;
    private transient int androidTicketSortingType;
    public int carRequestOption;
    private transient String currentAppCheckSum;
    private transient String currentAppUrl;
    private transient String newestAppVersion;
    public boolean enableEditCarRequestConfig = false;
    public long reHonkInterval = 0;
    public ArrayList<CarData> cars = null;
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

    /**
     * Initialized empty for constructed instances. It may still be null if restored from a
     * serialized form that lacks the field.
     */
    private ArrayList<ModelMessage> messages = new ArrayList<>();
    private ArrayList<ModelPayment> paymentsAll = new ArrayList<>();

    private ArrayList<ModelCoupon> companyCoupons = new ArrayList<>();
    private String welcomeMsg;
    private String welcomeMsgRequestDisabled;
    private boolean operaEnabled;
    private AirportSettings airportSettings;
    private int networkTimeout = 0;
    // currency string format algorithm
    private int currencyStringFormatId = 0;

    // Length of employee pin
    private int pinLength = 6;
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
     * 5 * 60000 = 300000. With 60000 as one minute in milliseconds, the default is five minutes.
     */
    private int gracePeriod = 5 * 60000;

    private boolean enableManualCC = false;
    private ArrayList<String> lostTezCards = new ArrayList<>();

    private boolean checkDamageEnable = false;
    private boolean checkoutDamageEnable = false;
    private boolean SpecialEvent = false, isShowWillComeBack = true;
    /**
     * Search state is transient. A restored instance has null here instead of "".
     */
    private transient String searchString = "";
    private transient String searchAdditionalField = "";
    private transient byte searchService = 0;
    private transient boolean searchOnlyPaid = false;
    private boolean isAreaKeyController = false;
    private boolean isAreaUnderKeyController = false;
    private long keyControllerAreaId = -1;
    private boolean isKeyControllerLoggedInKCArea = false;
    private boolean EnablePinRequestOnReprintin = false;
    private ArrayList<ModelArea> areaList = new ArrayList<>();

    private int willComeBackCount = -1;

    private boolean enableCheckoutForCashier = false;
    private boolean enableRoomNumberField;
    private boolean enableYellowBox;
    private boolean disableTextOnRecheck;
    private boolean enableCarRequest;

    private transient boolean doNotLogout = false;
    private transient boolean logout = false;

    private int isVTicketEnabled = 0;
    private boolean honk;
    private boolean rehonk;
    private boolean vibration;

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

    /**
     * Defaults to the same constant that getHonkTypeByValue returns for unknown values.
     */
    private HONK_NOTIFICATION_TYPE honkNotificationType = HONK_NOTIFICATION_TYPE.ONLY_KEY_CONTROLLER;

    private String honkIfSpotStartsWith = "";

    private ArrayList<ModelHonkConfig> keyControllerAreasHonkConfig;

    private int employeeRoleId;

    /**
     * Transient, so after deserialization this map is null, not empty.
     */
    private transient  HashMap<String, CarRegistrationHelper> carRegistrationHelperMap = new HashMap<>();

    /**
     * Captured when an instance is constructed. A deserialized instance has null here instead.
     */
    private transient ServerCrashHelper serverCrashHelper = ServerCrashHelper.getInstance();

    private HashMap<EmailReceiptReplacement.EMAIL_REPLACEMENT, String> emailReceipt = new HashMap<>();
    private HashMap<ReceiptReplacement, String> receiptReplacement = new HashMap<>();

    private transient boolean hasPendingBags = false;
    private long areaId;

    private ArrayList<ModelTax> taxes = new ArrayList<>();
    private HashMap<Long, LoginData.TaxConnectionModel> pricingTaxConnection = new HashMap<>();

    private boolean enableFirstPaidBeforeCheckout;
    private boolean applyAfterPayActionToRequest;
    private MarkAsPaidAction markAsPaidAction;
    private RequestCarAction requestCarAction;
    private RequestCarAction requestCarAfterPaymentAction;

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

    private byte chargeAlgorithm = 0;

    private boolean customerArrivalPhotoEnabled;
    private boolean customerArrivalSignatureEnabled;
    private boolean customerArrivalScreenEnabled;

    private boolean isAfterLogin = false;

    private boolean allowEmployeeToCollectMoney;

    private boolean plateRequired;

    private TICKET_SORT sort = TICKET_SORT.TICKET_NO;


    /**
     * global set of company info
     */
    public CompanyData() {
        // Repeats the field initializers. A default instance has empty strings for name, locGUID
        // and pin, and id 0.
        name = "";
        id = 0;
        locGUID = "";
        pin = "";
    }

    /**
     * pin and the other fields keep their initializer defaults, so pin starts as "".
     */
    public CompanyData(long id, String name, String locGUID) {
        this.name = name;
        this.id = id;
        this.locGUID = locGUID;
    }

    public static void setCompanyData(CompanyData data) {
        _instance = data;
    }

    /**
     * After this, the next getInstance() builds a fresh default instance, so the previous
     * company's values are dropped rather than kept.
     */
    public static void clear() {
        if (_instance != null) {
            _instance = null;
        }
    }

    /**
     * Never returns null. If no instance is set, or clear() has run, this stores and returns a new
     * empty one. A static setter called before setCompanyData therefore writes into a throwaway
     * instance, and a later setCompanyData or setInstance discards that value.
     */
    public static CompanyData getInstance() {
        if (_instance == null) {
            _instance = new CompanyData();
        }
        return _instance;
    }

    /**
     * Does exactly what setCompanyData does. Both replace the singleton by reference.
     */
    public static void setInstance(CompanyData data) {
        _instance = data;
    }

    /**
     * Tests for an instance without creating one. Use it instead of getInstance() when "nothing
     * loaded yet" must stay distinguishable.
     */
    public static boolean checkInstance() {
        return _instance != null;
    }

    /**
     * This getter and the others below delegate to getInstance(). Calling any of them when no
     * instance exists creates an empty one as a side effect.
     */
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
     * Stores the caller's list by reference. Later changes the caller makes to that list are
     * visible through getStartCarList().
     */
    public static void setStartCarList(ArrayList<CarData> list)
    {
        getInstance().cars = list;
    }

    public static ArrayList<CarData> getStartCarList()
    {
        // Creates and stores an empty list on first use, so callers never get null. The returned
        // list is the stored one, and changes to it change the singleton's cars.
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

}

package k2m.koli;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.FieldInt;
import k2m.koli.model.ModelArea;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.ModelCarsStatistic;
import k2m.koli.model.ModelCoupon;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelLineToPrint;
import k2m.koli.model.ModelMessage;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.ModelSpecialEventInfo;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.model.enums.MissingInfoType;
import k2m.koli.server_crash.ServerCrashHelper;
import k2m.koli.server_crash.ServerCrashMessage;
import k2m.koli.task.GetPaymentForCars;
import k2m.koli.utils.CarRegistrationHelper;

/**
 * All state lives in the single _instance. Many static accessors dereference _instance directly,
 * so it must be set before any of them is called.
 */
public class CompanyData implements GetPaymentForCars.GetCarPaymentCallback,Serializable {

    /**
     * Static fields are not part of the serialized instance, so this flag is not carried over when
     * the object is serialized.
     */
    static transient boolean updatePaymentsInProgress = false;

    /**
     * Areas are ordered by natural String order of their names, which is case-sensitive: "Zone"
     * sorts before "area".
     */
    private static final transient Comparator<ModelArea> area_comparator
            = new Comparator<ModelArea>() {
        @Override
        public int compare(final ModelArea x, final ModelArea y) {
            return x.getName().compareTo(y.getName());
        }
    };

    private boolean isAreaUnderKeyController;
    private boolean isKeyControllerLoggedInKCArea;

    private ArrayList<ModelPayment> paymentsAll;
    private ArrayList<ModelCoupon> companyCoupons;
    private ArrayList<ModelMessage> messages;
    private ArrayList<ModelLineToPrint> ticketLines;
    private ArrayList<ModelLineToPrint> receiptLines;
    private ArrayList<ModelArea> areaList;
    private Locale locale;
    private boolean isShowWillComeBack;
    private boolean isHandsFreeShoppingEnabled;
    ArrayList<FieldInt> fieldOrder;
    public ArrayList<CarData> cars;
    public ArrayList<CarData> updatePayments;
    public static transient CompanyData _instance;

    /**
     * This returns a new list, so adding to it does not change the stored payments.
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

    /**
     * This returns null when no payment has the id.
     */
    public static ModelPayment getPaymentById(long id) {
        for (ModelPayment payment : getPaymentsAll()) {
            if (payment.getId() == id) return payment;
        }
        return null;
    }

    /**
     * This uses the first exact, case-sensitive name match and returns null when nothing matches.
     */
    public static ModelPayment getPaymentByName(String name) {
        for (ModelPayment payment : getPaymentsAll()) {
            if (payment.getName().equals(name)) return payment;
        }
        return null;
    }

    /**
     * The first payment with this name decides the answer. A non-zero receipt value means true,
     * and an unknown name gives false.
     */
    public static boolean isPaymentReceipt(String name) {
        for (ModelPayment payment : getPaymentsAll()) {
            if (payment.getName().equals(name)) {
                return payment.isReceipt() != 0;
            }
        }
        return false;
    }

    /**
     * The first payment with this id decides the answer. A non-zero receipt value means true, and
     * an unknown id gives false.
     */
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
     * Coupons are deduplicated by id. An existing coupon keeps its object identity and is updated
     * in place with updateCoupon. Callers should use the returned instance, because it is the one
     * held in the list.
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
     * This matches addCoupon, except that an existing coupon is refreshed through updateCouponLess
     * instead of updateCoupon.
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
     * The answer comes only from the CHECKIN_DRIVER arrival order item. It is false when that item
     * is missing or disabled, and the field written by setAskForCheckInDriver is not read here.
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

    public static void putCarRegistrationHelper(String keyId, CarRegistrationHelper helper) {
        Log.v(CarRegistrationHelper.TAG, "adding Helper " + keyId);
        getInstance().carRegistrationHelperMap.put(keyId, helper);
    }

    public static CarRegistrationHelper getCarRegistrationHelper(String keyId) {
        Log.v(CarRegistrationHelper.TAG, "getting Helper " + keyId);
        return getInstance().carRegistrationHelperMap.get(keyId);
    }

    /**
     * Failures from the map removal are printed and swallowed, so callers never see them.
     */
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
     * This only ever sets the flag to true, when some employee's logged area equals the key
     * controller area. If no employee matches, an earlier true value is left unchanged.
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
     * This returns "" rather than null when no area matches the current area id.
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
     * This sorts the shared area list in place by name on every call, then returns that same list
     * rather than a copy.
     */
    public static ArrayList<ModelArea> getAreaList() {
        Collections.sort(getInstance().areaList, area_comparator);
        return _instance.areaList;
    }

    /**
     * The result is a new list that holds only areas whose key-control flag equals the argument,
     * sorted by name. The stored list keeps its order.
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
     * The caller's list is kept and sorted in place, so the caller sees the new order too.
     */
    public static void setAreaList(ArrayList<ModelArea> areaList) {
        _instance.areaList = areaList;
        Collections.sort(getInstance().areaList, area_comparator);
    }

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
     * This excludes the current area, key-controlled areas and self-park areas. The result is a
     * new list sorted by name.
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
     * The match is exact against Locale.toString(), for example "en_US" or "de". Anything else,
     * including null, falls back to Locale.US.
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

    public static ArrayList<FieldInt> getFieldOrder() {
        return _instance.fieldOrder;
    }

    /**
     * This sorts the shared stored list in place, so the chosen order persists. A later
     * getFieldOrder() returns it reversed if reversed was true. A null list is returned as null.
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
     * The list is sorted ascending by field value before it is stored, so the stored order is
     * ascending until getFieldOrder(true) re-sorts it. Null is stored as is.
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
     * The statistic is created lazily, so this never returns null.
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
     * The list is created lazily, so this never returns null.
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

    /**
     * The list is created lazily before the id check, so even a skipped car leaves a non-null
     * list. Cars are deduplicated by getId().equals, so a second object with the same id is not
     * added.
     */
    public static void addToUpdatePayments(CarData car) {

        if (getInstance().updatePayments == null) {
            getInstance().updatePayments = new ArrayList<>();
        }

        if (car.getIdAsInt() < 0) { // skip cars without a valid id
            return;
        }

        for (CarData carData : _instance.updatePayments) {
            if (carData.getId().equals(car.getId())) {
                return;
            }
        }
        _instance.updatePayments.add(car);
    }

    /**
     * The car is removed by equals, and only the first match is removed. The list is created if
     * missing, so it is never null afterwards.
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
     * Only the ROOM_NUMBER and LAST_NAME types are checked here; any other type in infoTypes adds
     * nothing. If any active price row uses overnight pricing, cars without overnight pricing are
     * skipped entirely. The result keeps the order of the cars list.
     */
    public static ArrayList<CarData> getCarsWithMissingInfoFoHotelCars(List<MissingInfoType> infoTypes){

        ArrayList<CarData> cars = new ArrayList<>();

        // This becomes true as soon as one active price row has the overnight flag set to 1.
        // Inactive rows never switch the filter on, even if they are overnight.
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
                    for (MissingInfoType type: infoTypes){
                        switch (type){
                            case ROOM_NUMBER:
                                // The contains check adds each car at most once, even when it
                                // lacks both a room number and a last name.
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
     * A car is listed once if any requested field is null or empty. For example, a car missing
     * both plate and spot appears once, at its position in the cars list. An empty infoTypes list
     * gives an empty result.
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
        // With no cars loaded, this returns 0 and leaves the cached value untouched. A stale
        // marker therefore survives until cars exist.
        if (getInstance().cars == null) {
            return 0;
        }

        // A negative value means the cache is stale. The count is recomputed only then, so callers
        // must call resetWillComeBackCount after changing car statuses, or they will read the old
        // count.
        if (getInstance().willComeBackCount < 0) {
            int count = 0;
            for (CarData car: getInstance().cars) {
                // Status ids are compared as strings, so only the exact text "32" counts.
                if (car.getvALDictCarStatusId().equals("32")) {
                    count++;
                }
            }
            getInstance().willComeBackCount = count;
        }
        return getInstance().willComeBackCount;
    }

    /**
     * -1 marks the cached count stale and forces a recount on the next getWillComeBackCount call.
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
     * This never returns null; an unset symbol reads as "".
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
     * This returns the first car field whose localized dict id is 1, or null if none has it.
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
     * This returns the first car field whose localized dict id is 2, or null if none has it.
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
     * The field type must be exactly "Date", "Time" or "DateTime". Collections.sort is stable, so
     * fields with equal order numbers keep their getCarFields order.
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
     * This marks a payment fetch as running, through the static flag shared by all callers.
     */
    @Override
    public void onGetCarPaymentPreExecute() {
        updatePaymentsInProgress = true;
    }
}

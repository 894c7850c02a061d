package k2m.koli;
import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import k2m.koli.model.AirportSettings;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.CreditCardSettings;
import k2m.koli.model.CustomList;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelArea;
import k2m.koli.model.ModelCompany;
import k2m.koli.model.ModelConvenienceFeeLookup;
import k2m.koli.model.ModelDictionary;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelHonkConfig;
import k2m.koli.model.ModelTax;
import k2m.koli.model.enums.DictionaryType;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.model.enums.KeyTagTapAction;
import k2m.koli.printer.model.EmailReceiptReplacement;
import k2m.koli.printer.model.ReceiptReplacement;
import k2m.koli.task.GetPaymentForCars;
import k2m.koli.utils.DateUtils;

/**
 * Holds company-wide session state in a single instance reached through static accessors. Getters
 * hand out the stored collections themselves, so changes made by callers show up for everyone.
 */
public class CompanyData implements GetPaymentForCars.GetCarPaymentCallback, Serializable {
    private ArrayList<ModelHonkConfig> keyControllerAreasHonkConfig;
    public static void setKeyControllerAreasHonkConfig(ArrayList<ModelHonkConfig> keyControllerAreasHonkConfig) {CompanyData.getInstance().keyControllerAreasHonkConfig = keyControllerAreasHonkConfig;}
    public static boolean isOperaEnabled() { return CompanyData.getInstance().operaEnabled;  }
    public static void setOperaEnabled(boolean operaEnabled) { CompanyData.getInstance().operaEnabled = operaEnabled; }
    private boolean isSwiperNeeded;
    ArrayList<ModelCompany> companies;
    public ArrayList<CarData> cars, carsRequestedArray;
    ArrayList<ModelEmployee> employees;
    ArrayList<ModelAdditionalService> additionalServices;
    private HashMap<EmailReceiptReplacement.EMAIL_REPLACEMENT, String> emailReceipt;
    private HashMap<ReceiptReplacement, String> receiptReplacement;
    private ArrayList<ModelTax> taxes;
    private HashMap<Integer, List<KeyTagTapAction>> keyTagTapActionsForRoles;
    private ArrayList<ModelConvenienceFeeLookup> convenienceFeeLookups;
    private ArrayList<ModelDictionary> dictionaries;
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

    public static ModelDictionary getDictionaryByType(DictionaryType type) {
        if (getInstance().dictionaries == null) {
            return null;
        }

        // Returns the first dictionary of the given type, or null when none matches or none are
        // loaded.
        for (ModelDictionary dictionary : getInstance().dictionaries) {
            if (dictionary.getType() == type) {
                return dictionary;
            }
        }
        return null;
    }

    public static void setDictionaries(ArrayList<ModelDictionary> dictionaries) {
        // A null argument is stored as an empty list, so getDictionaries never returns null after
        // this setter has run.
        if (dictionaries != null) {
            getInstance().dictionaries = dictionaries;
        } else {
            getInstance().dictionaries = new ArrayList<>();
        }
    }

    public static ModelHonkConfig getHonkConfigForAreaId(long areaId) {
        if (getKeyControllerAreasHonkConfig() == null) {
            return null;
        }
        // Returns the first config whose area id matches, or null when there is none or no configs
        // are loaded.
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

    public static void setCompanies(ArrayList<ModelCompany> companies) {
        // Sorts the caller's list in place by name before storing it. The stored field and the
        // caller's list are the same object.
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

    public static ArrayList<ModelEmployee> getActiveEmployees() {
        ArrayList<ModelEmployee> activeEmployees = new ArrayList<ModelEmployee>();

        if(getInstance().employees != null)
        {
            for(int i = 0; i < getInstance().employees.size(); i++)
            {
                // Only the exact string "1" counts as logged in. Null entries are skipped, but a
                // null isLoggedIn would throw.
                if(getInstance().employees.get(i) != null && getInstance().employees.get(i).isLoggedIn.equals("1"))
                {
                    activeEmployees.add(getInstance().employees.get(i));
                }
            }
        }

        Collections.sort(activeEmployees, emp_comparator);

        return activeEmployees;

    }

    public static ArrayList<ModelEmployee> getEmployeesWODuplicates(List<ModelEmployee> employees) {
        ArrayList<ModelEmployee> result = new ArrayList<>();
        // Keeps the first occurrence of each employee id, preserving input order. Each check scans
        // the result so far, so the cost grows quadratically with list size.
        for (ModelEmployee employee: employees) {
            if (!CompanyData.listContainsEmployee(employee, result)) {
                result.add(employee);
            }
        }

        return result;
    }
    public static ModelTax getTaxById(long id) {
        // Taxes must have been set before this is called. Iterating a null list throws.
        for (ModelTax tax : getTaxes()) {
            if (tax.getId() == id) {
                return tax;
            }
        }
        return null;
    }
    public static ArrayList<ModelEmployee> getActiveEmployeesWORoles(List<Integer> excludedRolesId) {
        ArrayList<ModelEmployee> activeEmployees = new ArrayList<ModelEmployee>();
        if(getInstance().employees != null)
        {
            for(int i = 0; i < getInstance().employees.size(); i++)
            {
                // Same as getActiveEmployees, but employees whose role id is in the excluded list
                // are dropped. The excluded-role list must not be null.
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
    private static boolean listContainsEmployee(ModelEmployee employee, List<ModelEmployee> employees) {
        for (ModelEmployee emp : employees) {
            if (emp.id == employee.id) {
                return true;
            }
        }

        return false;
    }
    public static String getEmployeeIdByPin(String Pin){
        for (ModelEmployee emp: CompanyData.getEmployees()
                ) {
            // Pins are compared case-insensitively, and employees with an empty pin are never
            // matched. When nothing matches, the current employee id is returned instead of null.
            if (!TextUtils.isEmpty(emp.pin))
                if (emp.pin.equalsIgnoreCase(Pin))
                    return Long.toString(emp.id);
        }
        return CompanyData.getEmployeeId();
    }
    public static ModelEmployee getEmployeeByPin(String Pin){
        for (ModelEmployee emp: CompanyData.getEmployees()
        ) {
            if (!TextUtils.isEmpty(emp.pin))
                if (emp.pin.equalsIgnoreCase(Pin))
                    return emp;
        }
        // When no pin matches, this falls back to the current employee. That employee id must be
        // numeric text, because Long.parseLong throws on null or non-numeric input.
        return CompanyData.getEmployeeById(Long.parseLong(CompanyData.getEmployeeId()));
    }
    public static ArrayList<ModelEmployee> getAllLoggedEmployees() {
        ArrayList<ModelEmployee> keyControlledEmployees = new ArrayList<ModelEmployee>();

        if(getInstance().employees != null)
        {
            for(int i = 0; i < getInstance().employees.size(); i++)
            {
                // An area id of -1 is excluded, and the employee's logged location must equal this
                // company's id.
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
    public static ArrayList<ModelEmployee> getAllLoggedEmployeesWORoles(List<Integer> excludedRolesId) {
        ArrayList<ModelEmployee> keyControlledEmployees = new ArrayList<ModelEmployee>();

        if(getInstance().employees != null)
        {
            for(int i = 0; i < getInstance().employees.size(); i++)
            {
                // Same filter as getAllLoggedEmployees, plus the role exclusion. The excluded-role
                // list must not be null.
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

    public static boolean isSearch() {
        // A search is active if any of three filters is set: non-empty search text, a non-zero
        // service, or paid-only. The search string must not be null.
        return CompanyData.getSearchString().length() > 0 ||
                CompanyData.getSearchService() != 0 ||
                CompanyData.isSearchOnlyPaid();
    }

    public static int getParkedCarsCount() {
        if (getInstance().cars == null) {
            return 0;
        }

        int parkedCarsCnt = 0;
        for (CarData car : getInstance().cars) {
            // Counts cars with status "2" under the same role test as getCarsOnBoard. A bellman
            // counts only cars with checked-in baggage. Others count all such cars when
            // valet-with-bellman is enabled, and otherwise only non-virtual ones.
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
     * Orders by name with String.compareTo, which is case-sensitive, so uppercase names sort
     * before lowercase ones.
     */
    private static final transient Comparator<ModelEmployee> emp_comparator = new Comparator<ModelEmployee>() {
        @Override
        public int compare(ModelEmployee lhs, ModelEmployee rhs) {
            return lhs.name.compareTo(rhs.name);
        }
    };

    public static ArrayList<ModelEmployee> getActiveKeyControlledEmployees() {
        ArrayList<ModelEmployee> keyControlledEmployees = new ArrayList<ModelEmployee>();

        if(getInstance().employees != null)
        {
            ModelArea userLocation = CompanyData.getAreaById(CompanyData.getAreaId());

            for(int i = 0; i < getInstance().employees.size(); i++)
            {
                // Includes employees logged into any area that the current area key-controls, or
                // into the current area itself. Entries are not null-checked here, unlike the
                // other filters.
                if (userLocation.getKeyControlledAreas().contains(getInstance().employees.get(i).loggedAreaId) ||
                        getInstance().employees.get(i).loggedAreaId == CompanyData.getAreaId()) {
                    keyControlledEmployees.add(getInstance().employees.get(i));
                }
            }
        }

        Collections.sort(keyControlledEmployees, emp_comparator);

        return keyControlledEmployees;
    }

    public static ArrayList<ModelEmployee> getActiveKeyControlledEmployees(long areaId) {
        ArrayList<ModelEmployee> keyControlledEmployees = new ArrayList<ModelEmployee>();

        if(getInstance().employees != null)
        {
            ModelArea userLocation = CompanyData.getAreaById(CompanyData.getAreaId());

            for(int i = 0; i < getInstance().employees.size(); i++)
            {
                // Matches only employees in the given area, and only when the current area lists
                // that area as key-controlled. Passing the current area's own id therefore returns
                // nothing unless the area lists itself.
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

    public static ArrayList<CustomList> getActiveEmployeesForBellmanAsCustomList() {
        ArrayList<CustomList> result = new ArrayList<>();
        ArrayList<Integer> excludedIds = new ArrayList<>();
        // Role ids 4 and 3 are always left out of the list. When valet-with-bellman is disabled,
        // 0, 1, 2 and 5 are left out as well.
        excludedIds.add(4);
        excludedIds.add(3);
        if (!isValetWithBellmanRoleEnabled()) {
            excludedIds.add(0);
            excludedIds.add(1);
            excludedIds.add(2);
            excludedIds.add(5);
        }
        ArrayList<ModelEmployee> empList = null;
        // Lists employees flagged logged-in ("1") unless show-all is on or the area is
        // key-controlled. In those cases it lists employees logged into an area of this location.
        if (!isShowAllEmployees() && !CompanyData.isAreaKeyControlled()) {
            empList = getActiveEmployeesWORoles(excludedIds);
        } else {
            empList = getAllLoggedEmployeesWORoles(excludedIds);
        }
        // Duplicates are removed after sorting, so the first entry per id is kept and the name
        // order is preserved. Every item gets order number 0, so the display order comes from the
        // list order alone.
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

    public static ArrayList<ModelAdditionalService> getAdditionalServiceList() {
        // Creates the list on first access, so this getter never returns null.
        // getAdditionalServiceById relies on that.
        if (getInstance().additionalServices == null) {
            getInstance().additionalServices = new ArrayList<>();
        }

        return getInstance().additionalServices;
    }

    public static void setAdditionalServiceList(ArrayList<ModelAdditionalService> additionalServiceList) {
        getInstance().additionalServices = additionalServiceList;
    }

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

    public static int getAllCars() {
        // A null car list is replaced with an empty one. The count is then 0, and later readers of
        // cars see a non-null list.
        if (getInstance().cars == null) {
            getInstance().cars = new ArrayList<>();
        }

        return getInstance().cars.size();
    }

    public static int getCarsOnBoard() {
        if (getInstance().carsRequestedArray == null) {
            return 0;
        }

        int carsOnBoardCnt = 0;
        for (int i = 0; i < getInstance().carsRequestedArray.size(); i++) {
            CarData car = getInstance().carsRequestedArray.get(i);
            // Skips cars with status "1" or "32", tickets that are empty or all zeros (for example
            // "000" becomes "" once zeros are removed), and virtual cars that carry no baggage.
            if ((car.getvALDictCarStatusId().equals("1") ||
                    car.getvALDictCarStatusId().equals("32")) ||
                    car.getTicketNo().replaceAll("0", "").length() <= 0 ||
                    (car.isVirtualCar() && car.getBaggage().isEmpty())) {
                continue;
            }

            // A bellman counts only cars with checked-in baggage. Other roles count every
            // remaining car when valet-with-bellman is enabled, and otherwise only non-virtual
            // cars.
            if ((getEmployeeRoleId() == EmployeeRole.BELLMAN.getId() && car.getCheckedInBaggageAsList().size() > 0)
                    || (getEmployeeRoleId() != EmployeeRole.BELLMAN.getId() && isValetWithBellmanRoleEnabled())
                    || (getEmployeeRoleId() != EmployeeRole.BELLMAN.getId() && !car.isVirtualCar())) {
                carsOnBoardCnt++;
            }
        }
        return carsOnBoardCnt;
    }

    public static int getPGACarsOnBoard() {
        if (getInstance().carsRequestedArray == null) {
            return 0;
        }

        int carsOnBoardCnt = 0;
        if (getInstance().cars != null) {
            for (int i = 0; i < getInstance().cars.size(); i++) {
                CarData car = getInstance().cars.get(i);
                // This condition counts cars from the full cars list, not the requested list, even
                // though the early return above checks the requested list. A car passes the first
                // group if any one of the terms holds. It must then also pass the same role test
                // used for parked and on-board counts.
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

    public static int getRequestedCars() {
        if (getInstance().carsRequestedArray == null) {
            return 0;
        }

        int carsOnBoardCnt = 0;
        for (int i = 0, size = getInstance().carsRequestedArray.size(); i < size; i++) {
            // Counts requested cars with status "16" that are unpaid (isPaid == 0).
            if (getInstance().carsRequestedArray.get(i).getvALDictCarStatusId().equals("16")
                    && getInstance().carsRequestedArray.get(i).isPaid == 0) {
                carsOnBoardCnt++;
            }
        }
        return carsOnBoardCnt;
    }

    public static int getAllCarsNotPaid() {
        if (getInstance().cars == null) {
            return 0;
        }

        int carsOnBoardCnt = 0;
        for (CarData car : getInstance().cars) {
            // Only isPaid == 0 counts as unpaid. Any other value is treated as paid.
            if (car.isPaid == 0) {
                carsOnBoardCnt++;
            }
        }
        return carsOnBoardCnt;
    }

    public static ArrayList<CarData> getCarsForArrivalReport() {
        ArrayList<CarData> rez = new ArrayList();
        if (getInstance().cars != null) {
            for (CarData car : getInstance().cars) {
                // The arrival report leaves out statuses "1", "64" and "32", and tickets that are
                // empty or all zeros.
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

    public static ArrayList<CarData> getRequestedCarsForArrivalReport(Context ctx) {
        ArrayList<CarData> rez = new ArrayList();
        if (getInstance().cars != null) {
            for (CarData car : getInstance().cars) {
                if (!car.getvALDictCarStatusId().equals("1") &&
                        !car.getvALDictCarStatusId().equals("64") &&
                        !car.getvALDictCarStatusId().equals("32") &&
                        (car.getTicketNo().replaceAll("0", "").length() > 0)) {
                    // Keeps cars whose request time is set and lies at most three hours (3 * 60 *
                    // 60 * 1000 = 10,800,000 ms) ahead of the current server time. The difference
                    // is negative for requests already in the past, so every past request also
                    // passes.
                    if (car.getRequestDateUtcTimestamp() > 0 && car.getRequestDateUtcTimestamp() - DateUtils.getCurrentServerTimeMillis() <= 3 * 60 * 60 * 1000) {
                        rez.add(car);
                    }
                }
            }
        }
        return rez;
    }
}

/*
 * Parses one semicolon-separated header line from the web service into a status code, date strings
 * and a set of flags, each field read by its fixed position. The constructor does all the work and
 * also has side effects: it stores the time-zone offset in CompanyData, may clear the
 * do-not-logout setting, and persists the server-versus-device time difference through
 * TimePreferencesManager. Callers then only read the getters; setResyncCarList is the only way to
 * change a parsed value afterwards.
 */
package k2m.koli;

import android.text.TextUtils;
import android.util.Log;

import k2m.koli.manager.TimePreferencesManager;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;

public class CarListHeader {

    // status values returned by the web service
    public final static String STATUS_NoData = "0";
    public final static String STATUS_NewDataExist = "1";
    public final static String STATUS_SupervisorLogOut = "2";
    public final static String STATUS_PinNotFound = "3";
    public final static String STATUS_LocationNotFound = "4";
    public final static String STATUS_ServiceExpired = "5";
    public final static String STATUS_AreaNotFound = "6";
    public final static String STATUS_OtherError = "7";
    /**
     * Used for any header whose first field is not all digits, so callers can treat malformed
     * input like an error reply.
     */
    public final static String STATUS_Error = "99";

    /**
     * String.split treats this as a regular expression and drops trailing empty fields, so a
     * header ending in ";;" yields fewer elements and the trailing flags keep their defaults.
     */
    private static final String separator = ";";

    private static final String TAG = CarListHeader.class.getSimpleName();

    /**
     * Always set by the constructor, either to the first header field or to one of the STATUS_
     * codes.
     */
    private String status;
    private String date;
    private String timeZoneOffset;
    private String goal;
    private String serverUtcDate;
    /**
     * Each flag becomes true only when its field is exactly "1"; any other non-empty value gives
     * false, and a missing or empty field leaves the default.
     */
    private boolean refreshEmployeeList = false;
    private boolean resyncCarList = false;
    private boolean updateStatistics = false;
    private boolean refreshConfiguration = false;
    private boolean refreshVTicketData = false;
    private boolean updateTezCardsLost = false;
    private boolean getServerMessages = false;
    private boolean getLocationConfig = false;
    private int newHotelMessage = 0;
    private boolean refreshTezTicketInventory = false;
    /**
     * Stays "" when the header has fewer than 17 fields, and becomes "-1" when field 16 is present
     * but empty, so the two cases can be told apart.
     */
    private String shiftOpenDateUTC = "";
    private boolean refreshReservationList = false;
    private boolean refreshPendingBagsList = false;

    public CarListHeader(String header) {

        String[] allElements = header.split(separator);
        // Short headers carry only a status: "3" gives status "3" (PinNotFound), while "1;x" gives
        // NoData because two to four fields are not a usable record.
        if (allElements.length < 5) {
            if (allElements.length == 0 || !TextUtils.isDigitsOnly(allElements[0]) || TextUtils.isEmpty(allElements[0])) {
                status = STATUS_Error;
                return;
            }

            if (allElements.length == 1) {
                status = allElements[0];
                return;
            }

            status = STATUS_NoData;
            return;
        }

        // A full record with a non-numeric status gets the same value as STATUS_Error.
        if (!TextUtils.isDigitsOnly(allElements[0])) {
            status = "99";
            return;
        }

        status = allElements[0];
        Log.v(TAG, "status = " + status);
        date = allElements[1];
        timeZoneOffset = allElements[2];
        // The offset is stored before the time block below, which reads it back through
        // getOffsetTimeZone to derive deviceLocationDateDiff.
        CompanyData.setOffsetTimeZone(timeZoneOffset);

        goal = allElements[3];
        // A timestamp that parses to zero or less is replaced by "0". An empty field leaves
        // serverUtcDate null, and the format check below then skips the time calculations.
        if (allElements[4].length() > 0) {
            if (DateUtils.getNoZoneTimestamp(allElements[4], true) > 0) {
                serverUtcDate = allElements[4];
            } else {
                serverUtcDate = "0";
            }
        }

        if (allElements.length >= 6 && allElements[5].length() > 0) {
            refreshEmployeeList = allElements[5].equals("1");
        }

        if (allElements.length >= 7 && allElements[6].length() > 0) {
            resyncCarList = allElements[6].equals("1");
        }

        if (allElements.length >= 8 && allElements[7].length() > 0) {
            updateStatistics = allElements[7].equals("1");
            Log.v(TAG, "GetCarStatistic updateStatistics: " + updateStatistics);
        }

        if (allElements.length >= 9 && allElements[8].length() > 0) {
            refreshConfiguration = allElements[8].equals("1");
        }

        if (allElements.length >= 10 && allElements[9].length() > 0) {
            refreshVTicketData = allElements[9].equals("1");
        }

        if (allElements.length >= 11 && allElements[10].length() > 0) {
            updateTezCardsLost = allElements[10].equals("1");
        }

        if (allElements.length >= 13 && allElements[12].length() > 0) {
            getServerMessages = allElements[12].equals("1");
        }

        if (allElements.length >= 14 && allElements[13].length() > 0) {
            getLocationConfig = allElements[13].equals("1");
        }

        // Only digit strings are parsed, so a value such as "-2" or "x" gives 0.
        if (allElements.length >= 15 && allElements[14].length() > 0) {
            if (TextUtils.isDigitsOnly(allElements[14])) {
                newHotelMessage = Integer.parseInt(allElements[14]);
            } else {
                newHotelMessage = 0;
            }
        }

        if (allElements.length >= 16 && allElements[15].length() > 0) {
            refreshTezTicketInventory = allElements[15].equals("1");
        }

        if (allElements.length >= 17 && allElements[16] != null) {
            if (TextUtils.isEmpty(allElements[16])) {
                shiftOpenDateUTC = "-1";
            } else {
                shiftOpenDateUTC = allElements[16];
            }
        }

        if (allElements.length >= 18 && allElements[17].length() > 0) {
            refreshReservationList = allElements[17].equals("1");
        }

        if (allElements.length >= 19 && allElements[18].length() > 0) {
            refreshPendingBagsList = allElements[18].equals("1");
        }

        // A requested employee-list refresh clears the do-not-logout setting unless the shift-open
        // field was sent empty ("-1"). With 16 or fewer fields the value stays "", so the setting
        // is still cleared.
        if (refreshEmployeeList && !shiftOpenDateUTC.equals("-1")) {
            CompanyData.setDoNotLogout(false);
        }

        // Exceptions here are caught and printed, so a bad server date never aborts construction,
        // and the fields parsed above keep their values.
        try {
            if (serverUtcDate == null || !DateUtils.isFormatValid(serverUtcDate)) {
                Log.v(TAG, "serverUtcDate has incorrect format:" + serverUtcDate);
                return;
            }

            long now = System.currentTimeMillis();
            Log.v(TAG, "now:" + now);
            long serverDate = DateUtils.getNoZoneTimestamp(serverUtcDate, false);
            Log.v(TAG, "server timestamp:" + serverDate);
            long serverDate2 = DateUtils.getNoZoneTimestamp(serverUtcDate, true);
            Log.v(TAG, "server timestamp2:" + serverDate2);

            // compute difference between location date and device UTC date
            CompanyData.deviceUTCDateDiff = serverDate2 - serverDate;
            Log.v(TAG, "deviceUTCDateDiff:" + CompanyData.deviceUTCDateDiff);
            // Subtracting the location offset turns the UTC difference into a difference against
            // location time.
            CompanyData.deviceLocationDateDiff = CompanyData.deviceUTCDateDiff - CompanyData
                    .getOffsetTimeZone();
            Log.v(TAG, "deviceLocationDateDiff:" + CompanyData.deviceLocationDateDiff);

            // Positive when the server clock is ahead of the device. For example, a server time of
            // 10:00:02 against a device time of 10:00:00 gives 2000 ms, which is then persisted
            // through TimePreferencesManager.
            long differenceServerDeviceTime = serverDate2 - now;
            Log.v(TAG, "millisecondsDifference:" + differenceServerDeviceTime);
            new TimePreferencesManager(MainScreenActivity._instance)
                    .updateServerTimeDifference(differenceServerDeviceTime);
            Log.v(TAG, "SERVER_TIME_DIFFERENCE:" + Config.SERVER_TIME_DIFFERENCE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    public String getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public String getGoal() {
        return goal;
    }

    public String getServerUtcDate() {
        return serverUtcDate;
    }

    public boolean isRefreshEmployeeList() {
        return refreshEmployeeList;
    }

    public boolean isResyncCarList() {
        return resyncCarList;
    }

    /**
     * This is the only setter; it lets a caller override the parsed resync flag.
     */
    public void setResyncCarList(boolean value) {
        resyncCarList = value;
    }

    public boolean isUpdateStatistics() {
        return updateStatistics;
    }

    public boolean isRefreshConfiguration() {
        return refreshConfiguration;
    }

    public boolean isRefreshVTicketData() {
        return refreshVTicketData;
    }

    public boolean isUpdateTezCardsLost() {
        return updateTezCardsLost;
    }

    public boolean isGetServerMessages() {
        return getServerMessages;
    }

    public boolean isGetLocationConfig() {
        return getLocationConfig;
    }

    public int getNewHotelMessage() {
        return newHotelMessage;
    }

    public boolean isRefreshTezTicketInventory() {
        return refreshTezTicketInventory;
    }

    public String getShiftOpenDateUTC() {
        return shiftOpenDateUTC;
    }

    public boolean isRefreshReservationList() {
        return refreshReservationList;
    }

    public boolean isRefreshPendingBagsList() {
        return refreshPendingBagsList;
    }
}

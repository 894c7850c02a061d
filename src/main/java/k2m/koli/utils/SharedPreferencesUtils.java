/*
 * Keeps the app's device-local settings in one private SharedPreferences file, with a typed read
 * and write pair for each setting. Every accessor goes through getSharedPreferences, which opens
 * the file once and caches it in a static field, so the Context passed on the first call decides
 * the instance that all later calls share. Reads return a fixed default when the key is absent.
 * Writes use commit, which stores the change synchronously before returning. clear wipes every key
 * at once, after which each read falls back to its default.
 */
package k2m.koli.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

import k2m.koli.CompanyData;
import k2m.koli.R;

public final class SharedPreferencesUtils {

    public static final String AC_BT = "AC BT";
    public static final String AC_Jack = "AC Jack";
    public static final String BTMAG = "BT MAG";
    public static final String SHUTTLE = "SHUTTLE";
    public static final String UNI_PAY_III = "UNI_PAY_III";

    /**
     * Lazily filled cache of the preferences file; null until the first accessor call, then reused
     * for as long as the class stays loaded.
     */
    private static SharedPreferences sharedPreferences;
    /**
     * Name of the preferences file on disk; changing it points every accessor at a new, empty
     * file, so all saved settings would read back as their defaults.
     */
    public static final String SHARED_PREFERENCES_NAME = "SMSValet";

    /**
     * The string values of these keys, not the constant names, are what gets stored; altering a
     * value makes data saved earlier unreachable, e.g. KEY_LAST_PRINTER_MAC is persisted as
     * "KEY_LASTPRINTER_MAC" and KEY_SOUND_EFFECTS_ENABLED as "sound_effects_enabled".
     */
    public static final String KEY_HOST_PIN = "KEY_HOST_PIN";
    public static final String KEY_LAST_PRINTER_MAC = "KEY_LASTPRINTER_MAC";
    public static final String KEY_LAST_PRINTER_TYPE = "KEY_LAST_PRINTER_TYPE";
    public static final String KEY_TICKETS_SORT_TYPE = "KEY_TICKETS_SORT_TYPE";
    public static final String KEY_PRINT_RECEIPT_AFTER_CHECKOUT = "KEY_PRINT_RECEIPT_AFTER_CHECKOUT";
    public static final String KEY_THEME = "KEY_THEME";
    public static final String KEY_SOUND_EFFECTS_ENABLED = "sound_effects_enabled";
    public static final String KEY_TRANSFER_TICKET_MESSAGE = "KEY_TRANSFER_MESSAGE";
    public static final String KEY_COMPANY_AREA = "KEY_COMPANY_AREA";
    /**
     * Private, so flash mode can only be reached through readFlashMode and writeFlashMode.
     */
    private static final String KEY_FLASH_MODE = "KEY_FLASH_MODE";
    public static final String KEY_COMPANY_GUID = "KEY_COMPANY_GUID";
    public static final String KEY_COMPANY_NAME = "KEY_COMPANY_NAME";
    public static final String KEY_VTICKET_TIMESTAMP = "KEY_VTICKET_TIMESTAMP";
    public static final String KEY_PRINTER_STATUS = "KEY_PRINTER_STATUS";
    /**
     * The int show-all-cars setting is stored under "KEY_SHOW_ALL_CARS_NEW", while the boolean
     * form under KEY_SHOW_ALL_CARS_OLD keeps "KEY_SHOW_ALL_CARS"; typed SharedPreferences getters
     * throw ClassCastException when a key holds another type, so the two must not share a string.
     */
    public static final String KEY_SHOW_ALL_CARS = "KEY_SHOW_ALL_CARS_NEW";
    public static final String KEY_LAST_HOTEL_CHAT_MESSAGE_DATE_UTC = "KEY_LAST_HOTEL_CHAT_MESSAGE_DATE_UTC";
    public static final String KEY_SHOW_ALL_CARS_OLD = "KEY_SHOW_ALL_CARS";
    public static final String KEY_SHOW_ALL_BAGS = "KEY_SHOW_ALL_BAGS";
    public static final String KEY_SPOT_FILTER = "KEY_SPOT_FILTER";
    public static final String KEY_NEW_APK_FILE_NAME = "KEY_NEW_APK_FILE_NAME";
    public static final String KEY_VERSION_CODE_BEFORE_UPDATE = "KEY_VERSION_CODE_BEFORE_UPDATE";
    public static final String KEY_VERSION_CHECK_SUM = "KEY_VERSION_CHECK_SUM";
    public static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";
    public static final String KEY_SWIPER_TYPE_ENABLED = "KEY_SWIPER_TYPE_ENABLED";
    public static final String KEY_SWIPER_STATUS = "KEY_SWIPER_STATUS";
    public static final String KEY_AUTOLOGIN_PIN = "KEY_AUTOLOGIN_PIN";
    public static final String KEY_AUTOLOGIN_TIMESTAMP_MINUTES = "KEY_AUTOLOGIN_TIMESTAMP_MINUTES";
    public static final String KEY_LAST_TERMS_AND_CONDITIONS_MODIFICATION_DATE = "KEY_LAST_TERMS_AND_CONDITIONS_MODIFICATION_DATE";
    public static final String KEY_TERMS_AND_CONDITIONS_FILE_PATH = "KEY_TERMS_AND_CONDITIONS_FILE_PATH";
    public static final String KEY_LAST_ONLINE_TIME = "KEY_LAST_ONLINE_TIME";
    public static final String KEY_HOST_SERVER = "KEY_HOST_SERVER";
    public static final String KEY_LAST_BT_SWIPER_MAC = "KEY_LAST_BT_SWIPER_MAC";
    public static final String KEY_CULTURE_NAME = "KEY_CULTURE_NAME";

    public static String readHostPin(Context context) {
        // With nothing stored, this falls back to the second element of the first row of
        // Config.HOST_PINS, so a fresh install gets that pin without any write.
        return getSharedPreferences(context).getString(KEY_HOST_PIN, Config.HOST_PINS[0][1]);
    }

    public static void writeHostPin(Context context, String hostPin) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_HOST_PIN, hostPin);
        // commit writes synchronously and blocks the calling thread until the file is updated;
        // each write method below and clear follow the same edit, put, commit pattern.
        editor.commit();
    }

    public static String readLastPrinterMac(Context context) {
        return getSharedPreferences(context).getString(KEY_LAST_PRINTER_MAC, "");
    }

    public static void writeLastPrinterMac(Context context, String lastPrinterMac) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_LAST_PRINTER_MAC, lastPrinterMac);
        editor.commit();
    }

    // Returned integer is from TICKET_SORT.asInt()
    public static int readTicketsSortType(Context context){
        // A missing key yields TICKET_NO's int code, so sorting by ticket number is what a fresh
        // install gets.
        return getSharedPreferences(context).getInt(KEY_TICKETS_SORT_TYPE, CompanyData.TICKET_SORT.TICKET_NO.asInt());
    }

    public static void writeTicketsSortType(Context context, CompanyData.TICKET_SORT ticketSortType){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // Only the enum's int code is stored, so changing asInt values for existing constants
        // would remap choices already saved.
        editor.putInt(KEY_TICKETS_SORT_TYPE, ticketSortType.asInt());
        editor.commit();
    }

    public static boolean readPrintReceiptAfterCheckout(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_PRINT_RECEIPT_AFTER_CHECKOUT, false);
    }

    public static void writePrintReceiptAfterCheckout(Context context, boolean printReceiptAfterCheckOut) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(KEY_PRINT_RECEIPT_AFTER_CHECKOUT, printReceiptAfterCheckOut);
        editor.commit();
    }

    public static String readTheme(Context context) {
        // The default is the first entry of the theme_values resource array, looked up on every
        // call because Java evaluates the argument even when a theme is stored; reordering that
        // array changes the theme for users who never picked one.
        return getSharedPreferences(context).getString(KEY_THEME, context.getResources().getStringArray(R.array.theme_values)[0]);
    }

    public static void writeTheme(Context context, String theme) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_THEME, theme);
        editor.commit();
    }

    public static int readSoundEffectsEnabled(Context context) {
        // Kept as an int rather than a boolean; an absent key reads as 0.
        return getSharedPreferences(context).getInt(KEY_SOUND_EFFECTS_ENABLED, 0);
    }

    public static void writeSoundEffectsEnabled(Context context, int soundsEnabled) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_SOUND_EFFECTS_ENABLED, soundsEnabled);
        editor.commit();
    }

    public static String readTransferTicketMessage(Context context) {
        return getSharedPreferences(context).getString(KEY_TRANSFER_TICKET_MESSAGE, "");
    }

    public static void writeTransferTicketMessage(Context context, String transferTickeMessage) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_TRANSFER_TICKET_MESSAGE, transferTickeMessage);
        editor.commit();
    }

    public static String readCompanyArea(Context context) {
        return getSharedPreferences(context).getString(KEY_COMPANY_AREA, "");
    }

    public static void writeCompanyArea(Context context, String companyArea) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_COMPANY_AREA, companyArea);
        editor.commit();
    }

    public static String readFlashMode(Context context) {
        // Defaults to Camera.Parameters.FLASH_MODE_AUTO; the value is kept as a plain string and
        // nothing here checks it against the Camera flash mode constants.
        return getSharedPreferences(context).getString(KEY_FLASH_MODE, Camera.Parameters.FLASH_MODE_AUTO);
    }

    public static void writeFlashMode(Context context, String flashMode) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_FLASH_MODE, flashMode);
        editor.commit();
    }

    public static String readCompanyGUID(Context context) {
        return getSharedPreferences(context).getString(KEY_COMPANY_GUID, "");
    }

    public static void writeCompanyGUID(Context context, String companyGUID) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_COMPANY_GUID, companyGUID);
        editor.commit();
    }

    public static String readCompanyName(Context context) {
        return getSharedPreferences(context).getString(KEY_COMPANY_NAME, "");
    }

    public static void writeCompanyName(Context context, String companyName) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_COMPANY_NAME, companyName);
        editor.commit();
    }

    public static String readVTicketTimestamp(Context context) {
        return getSharedPreferences(context).getString(KEY_VTICKET_TIMESTAMP, "");
    }

    public static void writeVTicketTimestamp(Context context, String timestamp) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_VTICKET_TIMESTAMP, timestamp);
        editor.commit();
    }

    /**
     * Yields the int stored under KEY_PRINTER_STATUS, or 0 when the key is absent.
     */
    public static int readPrinterEnabled(Context context) {
        SharedPreferences sprefs = getSharedPreferences(context);
        if (CompanyData.getPrinterTicketText() != null)
            return sprefs.getInt(KEY_PRINTER_STATUS, 0);
        return sprefs.getInt(KEY_PRINTER_STATUS, 0);
    }


    public static void writeShowAllCars(Context context, int showAllCars) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_SHOW_ALL_CARS, showAllCars);
        editor.commit();
    }

    public static int readShowAllCars(Context context) {
        // Defaults to 1, as readShowAllBags does, unlike most int settings here, which default to
        // 0.
        return getSharedPreferences(context).getInt(KEY_SHOW_ALL_CARS, 1);
    }

    public static void writeShowAllBags(Context context, int showAllBags) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_SHOW_ALL_BAGS, showAllBags);
        editor.commit();
    }

    public static int readShowAllBags(Context context) {
        return getSharedPreferences(context).getInt(KEY_SHOW_ALL_BAGS, 1);
    }

    public static void writeSpotStartsWithFilter(Context context, String startsWithFilter) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_SPOT_FILTER, startsWithFilter);
        editor.commit();
    }

    public static String readSpotStartsWithFilter(Context context) {
        return getSharedPreferences(context).getString(KEY_SPOT_FILTER, "");
    }

    public static void writeNewApkFileName(Context context, String newApkFileName) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_NEW_APK_FILE_NAME, newApkFileName);
        editor.commit();
    }

    public static String readNewApkFileName(Context context) {
        return getSharedPreferences(context).getString(KEY_NEW_APK_FILE_NAME, "");
    }

    public static void writeVersionCodeBeforeUpdate(Context context, int versionCodeBeforeUpdate) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_VERSION_CODE_BEFORE_UPDATE, versionCodeBeforeUpdate);
        editor.commit();
    }

    public static int readVersionCodeBeforeUpdate(Context context) {
        // A result of 0 cannot be told apart from a stored 0 when the key is absent.
        return getSharedPreferences(context).getInt(KEY_VERSION_CODE_BEFORE_UPDATE, 0);
    }

    public static void writeVersionCheckSum(Context context, String versionCheckSum) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_VERSION_CHECK_SUM, versionCheckSum);
        editor.commit();
    }

    public static String readVersionCheckSum(Context context) {
        return getSharedPreferences(context).getString(KEY_VERSION_CHECK_SUM, "");
    }

    public static void writeDeviceId(Context context, String deviceId) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_DEVICE_ID, deviceId);
        editor.commit();
    }

    public static String readDeviceId(Context context) {
        // Empty string when no device id has been written; that cannot be told apart from an empty
        // id that was stored.
        return getSharedPreferences(context).getString(KEY_DEVICE_ID, "");
    }

    public static String readSwiperTypeEnabled(Context context) {
        // Unlike most string readers here, this defaults to null, so callers must null-check the
        // result.
        return getSharedPreferences(context).getString(KEY_SWIPER_TYPE_ENABLED, null);
    }

    public static void writeSwiperTypeEnabled(Context context, String swiperTypeEnabled) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_SWIPER_TYPE_ENABLED, swiperTypeEnabled);
        editor.commit();
    }

    public static int readSwiperStatus(Context context) {
        return getSharedPreferences(context).getInt(KEY_SWIPER_STATUS, 0);
    }

    public static void writeSwiperStatus(Context context, int swiperStatus) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_SWIPER_STATUS, swiperStatus);
        editor.commit();
    }

    public static boolean readOldShowAllCars(Context context) {
        // Returns false both when the key is absent and when false was stored; hasOldShowAllCars
        // tells those two cases apart.
        return getSharedPreferences(context).getBoolean(KEY_SHOW_ALL_CARS_OLD, false);
    }

    public static void writeOldShowAllCars(Context context, boolean showAllCars) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(KEY_SHOW_ALL_CARS_OLD, showAllCars);
        editor.commit();
    }

    public static void clearOldShowAllCars(Context context){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // remove deletes only this key, so hasOldShowAllCars returns false afterwards while the
        // int setting under KEY_SHOW_ALL_CARS stays untouched.
        editor.remove(KEY_SHOW_ALL_CARS_OLD);
        editor.commit();
    }

    public static boolean hasOldShowAllCars(Context context){
        // contains checks only presence, so e.g. it returns true after writeOldShowAllCars(ctx,
        // false).
        return getSharedPreferences(context).contains(KEY_SHOW_ALL_CARS_OLD);
    }

    public static String readAutologinPin(Context context) {
       // Null default, so a missing autologin pin shows up as null rather than an empty string.
       return getSharedPreferences(context).getString(KEY_AUTOLOGIN_PIN, null);
    }

    public static void writeAutologinPin(Context context, String autologinPin) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_AUTOLOGIN_PIN, autologinPin);
        editor.commit();
    }

    public static long readAutologinTimestampMinutes(Context context) {
        // Long default 0; the key must be written with putLong, since getLong throws
        // ClassCastException if an int was stored under it.
        return getSharedPreferences(context).getLong(KEY_AUTOLOGIN_TIMESTAMP_MINUTES, 0);
    }

    public static void writeAutologinTimestampMinutes(Context context, long timestampMinutes) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putLong(KEY_AUTOLOGIN_TIMESTAMP_MINUTES, timestampMinutes);
        editor.commit();
    }

    public static String readLastHotelChatMessageDateUtc(Context context) {
        return getSharedPreferences(context).getString(KEY_LAST_HOTEL_CHAT_MESSAGE_DATE_UTC, "");
    }

    public static void writeLastHotelChatMessageDateUtc(Context context, String lastHotelChatMessageDateUtc) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_LAST_HOTEL_CHAT_MESSAGE_DATE_UTC, lastHotelChatMessageDateUtc);
        editor.commit();
    }
    public static int readLastPrinterType(Context context) {
        // The printer type is stored as an int code; an absent key reads as 0.
        return getSharedPreferences(context).getInt(KEY_LAST_PRINTER_TYPE, 0);
    }

    public static void writeLastPrinterType(Context context, int lastPrinterType) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_LAST_PRINTER_TYPE, lastPrinterType);
        editor.commit();
    }

    public static int readLastHostServer(Context context) {
        // Stored as an int, not as a host string; an absent key reads as 0.
        return getSharedPreferences(context).getInt(KEY_HOST_SERVER, 0);
    }

    public static void writeLastHostServer(Context context, int lastHostServer) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_HOST_SERVER, lastHostServer);
        editor.commit();
    }

    public static long readLastOnlineTimestamp(Context context) {
        // Long default 0, so a device that has never recorded an online time reads 0 here.
        return getSharedPreferences(context).getLong(KEY_LAST_ONLINE_TIME, 0);
    }

    public static void writeLastOnlineTimestamp(Context context, long timestamp) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putLong(KEY_LAST_ONLINE_TIME, timestamp);
        editor.commit();
    }

    public static String readLastBtSwiperMac(Context context) {
        return getSharedPreferences(context).getString(KEY_LAST_BT_SWIPER_MAC, "");
    }

    public static void writeLastBtSwipeMac(Context context, String btSwiperMac) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_LAST_BT_SWIPER_MAC, btSwiperMac);
        editor.commit();
    }

    public static String readLastTermsAndConditionsDate(Context context) {
        return getSharedPreferences(context).getString(KEY_LAST_TERMS_AND_CONDITIONS_MODIFICATION_DATE, "");
    }

    public static void writeLastTermsAndConditionsDate(Context context, String termsAndConditionsModificationDate) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_LAST_TERMS_AND_CONDITIONS_MODIFICATION_DATE, termsAndConditionsModificationDate);
        editor.commit();
    }

    public static String readTermsAndConditionsFilePath(Context context) {
        return getSharedPreferences(context).getString(KEY_TERMS_AND_CONDITIONS_FILE_PATH, "");
    }

    public static void writeTermsAndConditionsFilePath(Context context, String termsAndConditionsFilePath) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_TERMS_AND_CONDITIONS_FILE_PATH, termsAndConditionsFilePath);
        editor.commit();
    }

    public static String readCultureName(Context context) {
        // The default comes from LocaleHelper.INSTANCE.getLocale(), which is evaluated on every
        // call even when a culture name is stored.
        return getSharedPreferences(context).getString(KEY_CULTURE_NAME, LocaleHelper.INSTANCE.getLocale());
    }

    public static void writeCultureName(Context context, String companyGUID) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_CULTURE_NAME, companyGUID);
        editor.commit();
    }


    /**
     * Only the first call's Context is used; later calls return the cached instance and ignore
     * their argument, so a null context throws NullPointerException only while the cache is still
     * empty.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        // check on cache first
        if (sharedPreferences != null)
            return sharedPreferences;

        // MODE_PRIVATE keeps the file readable and writable only by this app.
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    /**
     * Removes every key in the file, including device id, company GUID, host pin and the old
     * show-all-cars flag, so each read afterwards returns its default; the cached instance stays
     * usable because clear empties it rather than replacing it.
     */
    public static void clear(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.clear();
        editor.commit();
    }

}

/*
 * Copies the host URL and company, area and employee identifiers into Crashlytics custom keys, so
 * that later crash reports carry them.
 */
package k2m.koli.utils

import com.google.firebase.crashlytics.FirebaseCrashlytics

import k2m.koli.CompanyData

object CrashUtils {
    private const val HOST_URL_KEY = "HOST_URL"
    private const val COMPANY_GUID_KEY = "COMPANY_GUID"
    private const val COMPANY_NAME_KEY = "COMPANY_NAME_KEY"
    private const val AREA_ID_KEY = "AREA_ID_KEY"
    private const val AREA_NAME_KEY = "AREA_NAME_KEY"
    private const val EMPLOYEE_ID_KEY = "EMPLOYEE_ID_KEY"

    /**
     * The values are read when this is called, and a later call overwrites each key. Call it again
     * after any of these values change.
     */
    fun saveCrashData() {
        with(FirebaseCrashlytics.getInstance()) {
            setCustomKey(HOST_URL_KEY, Config.getHost_Url())
            setCustomKey(COMPANY_GUID_KEY, CompanyData.getlocGUID())
            setCustomKey(COMPANY_NAME_KEY, CompanyData.getName())
            setCustomKey(AREA_ID_KEY, CompanyData.getAreaId())
            setCustomKey(AREA_NAME_KEY, CompanyData.getAreaName())
            setCustomKey(EMPLOYEE_ID_KEY, CompanyData.getEmployeeId())
        }
    }
}

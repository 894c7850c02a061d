/*
 * Collects employee login and logout records and turns them into one SOAP request for the
 * SaveEmployeeLogin method. The constructor copies the given list, sorts it by the element type's
 * natural order and logs each entry. getSoapObject then adds the location, password, device and
 * pin properties. It nests one SaveEmployeeLoginParam child per record, in that sorted order. Each
 * record's absolute action time is sent as the whole seconds elapsed up to the current server
 * time.
 */
package k2m.koli.model

import android.content.Context
import android.util.Log
import k2m.koli.CompanyData
import k2m.koli.utils.DateUtils
import k2m.koli.utils.SharedPreferencesUtils
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import kotlin.math.floor

class ModelEmployeeLoginHistory(list: List<ModelEmployeeLogin>) : ModelOfflineInteface {

    private val loginHistory: MutableList<ModelEmployeeLogin> = mutableListOf()

    init {
        loginHistory.addAll(list)
        // Requires ModelEmployeeLogin to be Comparable, and this order decides the order of
        // children in the SOAP request.
        loginHistory.sort()

        for (model in loginHistory) {
            Log.v(
                "Offline_text",
                "mel ${(if (model.actionType == 1) "LOGIN" else "LOGOUT")} ${model.employeeId} ${model.actionTime}"
            )
        }
        Log.v("Offline_text", "********************")
    }

    override fun getSoapObject(offlineRequest: ModelOfflineRequest, context: Context): SoapObject {
        val request = SoapObject("http://tempuri.org/", METHOD_NAME)
        request.addProperty("locationGuid", CompanyData.getlocGUID())
        request.addProperty(
            "passwd",
            "SERVICE_PASSWORD_PLACEHOLDER"
        )
        request.addProperty("deviceId", SharedPreferencesUtils.readDeviceId(context))
        request.addProperty("pin", CompanyData.getPin())
        val information = PropertyInfo()
        information.name = "employeeLoginHistory"
        val employeeLoginHistory = SoapObject("http://tempuri.org/", "employeeLoginHistory")
        for (model in loginHistory) {
            val pi = PropertyInfo()
            pi.name = "SaveEmployeeLoginParam"
            val request2 = SoapObject("http://tempuri.org/", "SaveEmployeeLoginParam")
            request2.addProperty("EmployeeId", model.employeeId)
            request2.addProperty("AreaId", model.areaId)
            // Example: a server time of 1,000,500 ms and an action time of 998,000 ms differ by
            // 2,500 ms, so 2.5 s floors to 2.
            var diff: Int = floor(
                ((DateUtils.getCurrentServerTimeMillis() - model.actionTime).toFloat() / 1000.0f).toDouble()
            )
                .toInt()
            // Action times below 10000 are sent with a difference of zero instead of the computed
            // one.
            if (model.actionTime < 10000) {
                diff = 0
            }
            request2.addProperty("DiffSecondsFromAction", diff)
            request2.addProperty("RoleId", model.roleId)
            request2.addProperty("ActionType", model.actionType)
            request2.addProperty("IsCashier", model.isCashier)

            pi.setValue(request2)
            employeeLoginHistory.addProperty(pi)
        }
        information.setValue(employeeLoginHistory)
        request.addProperty(information)
        return request
    }

    companion object {
        const val METHOD_NAME = "SaveEmployeeLogin"
        const val SOAP_ACTION = "http://tempuri.org/SaveEmployeeLogin"
    }
}

/*
 * Sends diagnostic entries through the Logger builder, each tagged with the location GUID, device
 * id and pin from CompanyData. Every method first checks those three values. If any of them is
 * blank, it returns without logging. The methods cover photo upload failures, the offline photo
 * queue, network requests and responses, and detected time changes. Only the photo failure entry
 * is logged as WARN; the others are TRACE.
 */
package k2m.koli.utils

import android.content.Context

import com.selvario.Logger
import com.selvario.domain.db.MessageType

import k2m.koli.CompanyData

object LogUtils {
    fun logPaymentPhotoError(paymentId: Long, error: Any?, context: Context) {
        val locationGuid = CompanyData.getlocGUID()
        if (locationGuid.isBlank()) return
        val deviceId = CompanyData.getDeviceId()
        if (deviceId.isBlank()) return
        val pin = CompanyData.getPin()
        if (pin.isBlank()) return
        // On Any?, toString() returns "null" for a null error, so the message is still built.
        val errorMessage = error.toString()
        val errorMessagePart = "Error sending photo for payment $paymentId; error = $errorMessage"
        Logger.Builder(context)
            .addIdentification("locationGuid", CompanyData.getlocGUID())
            .addIdentification("deviceId", CompanyData.getDeviceId())
            .addIdentification("pin", CompanyData.getPin())
            .addValue("message", errorMessagePart)
            .setMessageType(MessageType.WARN)
            .log()
    }

    /**
     * photosInDatabase is written as given and is not checked against the sizes of the lists.
     */
    fun logOfflinePhotoQueue(photosInDatabase: Int, photosEachType: Map<Int?, List<Long?>>, context: Context) {
        val locationGuid = CompanyData.getlocGUID()
        if (locationGuid.isBlank()) return
        val deviceId = CompanyData.getDeviceId()
        if (deviceId.isBlank()) return
        val pin = CompanyData.getPin()
        if (pin.isBlank()) return

        val message = StringBuilder()
        message.append("Offline photos in database: $photosInDatabase;")
        message.append(" Photo types: ")
        // keys are photo type codes; unknown codes are skipped
        photosEachType.forEach { (key, value) ->
            when(key)  {
                0 -> message.append("PAYMENT: $value; ")
                1 -> message.append("ARRIVAL_SIGNATURE: $value; ")
                2 -> message.append("CUSTOMER: $value; ")
                3 -> message.append("BAGGAGE: $value; ")
            }
        }
        // The closing ";" follows the last entry's own "; ". For example, 2 photos and {0: [5, 7]}
        // give "Offline photos in database: 2; Photo types: PAYMENT: [5, 7]; ;".
        message.append(";")

        Logger.Builder(context)
            .addIdentification("locationGuid", CompanyData.getlocGUID())
            .addIdentification("deviceId", CompanyData.getDeviceId())
            .addIdentification("pin", CompanyData.getPin())
            .addValue("message", message.toString())
            .setMessageType(MessageType.TRACE)
            .log()
    }

    /**
     * Caller parameters are added first, then the request. The response is added only when it is
     * non-null, and a null request is logged as "null".
     */
    fun logNetwork(context: Context, request: Any?, response: Any? = null, parameters: HashMap<String, String> = hashMapOf()) {
        val locationGuid = CompanyData.getlocGUID()
        if (locationGuid.isBlank()) return
        val deviceId = CompanyData.getDeviceId()
        if (deviceId.isBlank()) return
        val pin = CompanyData.getPin()
        if (pin.isBlank()) return

        val log = Logger.Builder(context)
            .addIdentification("locationGuid", CompanyData.getlocGUID())
            .addIdentification("deviceId", CompanyData.getDeviceId())
            .addIdentification("pin", CompanyData.getPin())
        parameters.forEach { (key, value) ->
            log.addValue(key, value)
        }
        log.addValue("request", request.toString())
        if (response != null) log.addValue("response", response.toString())
        log.setMessageType(MessageType.TRACE)
        log.log()
    }

    /**
     * Delegates with no response and an empty parameter map.
     */
    fun logNetwork(context: Context, request: Any?) {
        logNetwork(context, request, null, hashMapOf())
    }

    /**
     * Delegates with an empty parameter map.
     */
    fun logNetwork(context: Context, request: Any?, response: Any?) {
        logNetwork(context, request, response, hashMapOf())
    }

    /**
     * The entry always holds the fixed "time change detected" event, followed by any caller
     * parameters.
     */
    fun logTimeChangeEvent(context: Context, parameters: HashMap<String, String> = hashMapOf()) {
        val locationGuid = CompanyData.getlocGUID()
        if (locationGuid.isBlank()) return
        val deviceId = CompanyData.getDeviceId()
        if (deviceId.isBlank()) return
        val pin = CompanyData.getPin()
        if (pin.isBlank()) return

        val log = Logger.Builder(context)
            .addIdentification("locationGuid", CompanyData.getlocGUID())
            .addIdentification("deviceId", CompanyData.getDeviceId())
            .addIdentification("pin", CompanyData.getPin())
            .addValue("event", "time change detected")
        parameters.forEach { (key, value) ->
            log.addValue(key, value)
        }
        log.setMessageType(MessageType.TRACE)
            .log()
    }
}

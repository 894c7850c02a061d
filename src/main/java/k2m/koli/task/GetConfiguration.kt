/*
 * Downloads device configuration from a SOAP web service on a background thread, stores it in
 * CompanyData and tells a callback whether the call succeeded. onPreExecute notifies the callback.
 * doInBackground sends the request, copies the car-request counts, honk settings and per-area honk
 * rules into CompanyData, then turns the reply into an Int code. onPostExecute treats 0 as success
 * and anything else as a server error. The three count fields hold the parsed values until they
 * are written to CompanyData.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log

import java.io.IOException
import java.util.ArrayList

import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.model.ModelHonkConfig
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class GetConfiguration(
    private val callback: GetConfigurationCallback
) : AsyncTask<Void, Void, Int>() {
    /**
     * Read once in init, so a WSDL change after construction does not reach this task.
     */
    private val URL: String
    var carRequestOption: Int
    var onCarRequestCount: Int
    var offCarRequestCount: Int

    override fun onPreExecute() {
        callback.onGetConfigurationPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void): Int {
        return try {
            //request
            val request = SoapObject(NAMESPACE, METHOD_NAME)
            request.addProperty("passwd", "<central-office-password>")
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("areaId", CompanyData.getAreaId())

            //Create envelope
            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11).apply {
                dotNet = true
            }
            envelope.setOutputSoapObject(request)

            val htse = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            htse.debug = true

            //Make the call
            htse.call(SOAP_ACTION, envelope)
            Log.v(TAG(), "response:" + htse.responseDump)

            //Get data
            val resultSoap = envelope.response as SoapObject
            val status: String? = resultSoap.getPropertyAsString("Status")
            val addData = resultSoap.getProperty("AddData") as SoapObject
            // CompanyData is updated before Status is checked, so settings are stored even when
            // the call then reports an error. The flag is true only when the value parses to
            // exactly 1: "1" gives true, while "0" or non-numeric text gives false.
            val currentEnableCarRequest: String? =
                addData.getPropertyAsString("CurrentEnableCarRequest")
            CompanyData.setCurrentEnableCarRequest(currentEnableCarRequest?.toIntOrNull() == 1)
            // A bad DictCarRequestOption is caught here and leaves carRequestOption at its init
            // value of 0. The other parse failures below escape to the outer handlers.
            if (addData.hasProperty("DictCarRequestOption")) {
                try {
                    carRequestOption =
                        Integer.parseInt(addData.getPropertySafelyAsString("DictCarRequestOption"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (addData.hasProperty("OffCarRequestCount")) {
                // A present but null element falls back to 7. An absent element leaves the 0 from
                // init, which is still written below. Non-numeric text throws
                // NumberFormatException, and the task returns RESPONSE_SERVER_ERROR.
                offCarRequestCount =
                    if (addData.getProperty("OffCarRequestCount") == null) 7 else Integer.parseInt(
                        addData.getPropertySafelyAsString("OffCarRequestCount")
                    )
            }
            if (addData.hasProperty("OnCarRequestCount")) {
                // Same rule as OffCarRequestCount, with 3 as the null fallback.
                onCarRequestCount =
                    if (addData.getProperty("OnCarRequestCount") == null) 3 else Integer.parseInt(
                        addData.getPropertySafelyAsString("OnCarRequestCount")
                    )
            }
            if (addData.hasProperty("EnableEditCarRequestConfig")) {
                CompanyData.setEnableEditCarRequestConfig(
                    Integer.parseInt(addData.getPropertySafelyAsString("EnableEditCarRequestConfig")) == 1
                )
            }
            // Written unconditionally, so values missing from the reply store 0 in CompanyData.
            CompanyData.setCarRequestOption(carRequestOption)
            CompanyData.setOffCarRequestCount(offCarRequestCount)
            CompanyData.setOnCarRequestCount(onCarRequestCount)
            // Without DictHonkNotificationType the type resets to ONLY_KEY_CONTROLLER.
            // HonkStartWith and EnableEditCarRequestConfig, by contrast, are set only when
            // present.
            if (addData.hasProperty("DictHonkNotificationType")) {
                CompanyData.setHonkNotificationType(
                    CompanyData.HONK_NOTIFICATION_TYPE.getHonkTypeByValue(
                        Integer.parseInt(addData.getPropertyAsString("DictHonkNotificationType"))
                    )
                )
            } else {
                CompanyData.setHonkNotificationType(CompanyData.HONK_NOTIFICATION_TYPE.ONLY_KEY_CONTROLLER)
            }
            if (addData.hasProperty("HonkStartWith")) {
                CompanyData.setHonkIfSpotStartsWith(addData.getPropertyAsString("HonkStartWith"))
            }
            // The area list is replaced only when the element exists and is non-null. An element
            // with no children stores an empty list.
            if (addData.hasProperty("AreasHonkingConfiguration") && addData.getProperty("AreasHonkingConfiguration") != null) {
                val areas = addData.getProperty("AreasHonkingConfiguration") as SoapObject
                val modelHonkConfigs = ArrayList<ModelHonkConfig>()
                if (areas.getPropertyCount() != 0) {
                    for (i in 0 until areas.getPropertyCount()) {
                        // Children that are not SoapObject are skipped. A non-numeric VALAreaId or
                        // DictHonkNotificationType throws and ends the whole task, after the
                        // earlier settings were already saved.
                        val city = areas.getProperty(i) as? SoapObject
                        if (city != null) {
                            val modelHonkConfig = ModelHonkConfig()
                            modelHonkConfig.areaId = (
                                java.lang.Long.parseLong(
                                    city.getPropertyAsString("VALAreaId")
                                )
                            )
                            // A missing HonkStartWith gives an empty prefix for that area.
                            if (city.hasProperty("HonkStartWith")) modelHonkConfig.honkSpotStartsWith = (
                                city.getPropertyAsString("HonkStartWith")
                            ) else modelHonkConfig.honkSpotStartsWith = ("")
                            modelHonkConfig.type = (
                                CompanyData.HONK_NOTIFICATION_TYPE.getHonkTypeByValue(
                                    Integer.parseInt(city.getPropertyAsString("DictHonkNotificationType"))
                                )
                            )
                            modelHonkConfigs.add(modelHonkConfig)
                        }
                    }
                }
                CompanyData.setKeyControllerAreasHonkConfig(modelHonkConfigs)
            }
            var code: Int
            // Status OK with a StatusCode that maps to SUCCESS returns RESPONSE_SUCCESS (0).
            // Status OK with StatusCode 5 returns 5. A missing or non-numeric StatusCode returns
            // -1. Other server codes are returned raw.
            if (status == "OK") {
                code = if (ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")?.toIntOrNull()
                        ?: -1) == ModelError.SUCCESS
                ) RESPONSE_SUCCESS else addData.getPropertyAsString("StatusCode")?.toIntOrNull()
                    ?: -1
            } else {
                code = addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
            }
            code
        } catch (e: IOException) {
            e.printStackTrace()
            RESPONSE_SERVER_ERROR
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            RESPONSE_SERVER_ERROR
        } catch (e: RuntimeException) {
            e.printStackTrace()
            RESPONSE_SERVER_ERROR
        } catch (e: Exception) {
            e.printStackTrace()
            RESPONSE_SERVER_ERROR
        }
    }

    /**
     * Only the number is compared, so any result of 0 counts as success. Every other value,
     * including -1 and 1, goes to the error handler.
     */
    override fun onPostExecute(result: Int) {
        if (result == RESPONSE_SUCCESS) {
            callback.onGetConfigurationSuccess()
        } else {
            callback.onGetConfigurationServerError(result)
        }
        super.onPostExecute(result)
    }

    interface GetConfigurationCallback {
        fun onGetConfigurationPreExecute()
        fun onGetConfigurationServerError(errorCode: Int)
        fun onGetConfigurationSuccess()
    }

    companion object {
        private const val NAMESPACE = "http://tempuri.org/"
        private const val METHOD_NAME = "GetConfiguration"
        private const val SOAP_ACTION = NAMESPACE + METHOD_NAME
        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_SERVER_ERROR = 1
    }

    /**
     * Runs at construction on the caller's thread, so it renames that thread, not the AsyncTask
     * worker. It also gives the three count fields their starting value of 0.
     */
    init {
        val tName = Thread.currentThread()
        tName.name = "GetConfiguration"
        URL = Config.getWsdl()
        carRequestOption = 0
        offCarRequestCount = 0
        onCarRequestCount = 0
    }
}

/*
 * Sends nine area message texts to the server in a single SOAP call and reports success or a
 * numeric error to a callback. The endpoint is fixed in init, and onPreExecute notifies the
 * callback. doInBackground checks the array size, maps each index to a named message element,
 * calls the service and reduces the reply to an int code. onPostExecute routes that code to the
 * success or error callback. Area, employee, pin and device identity all come from CompanyData at
 * the moment the request is built.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

/**
 * Asynchronous task saving the area messages on the server
 * @param callback
 * Task callback
 * @param messagesToSend
 * messages to send, exactly 9 are expected
 */
class SaveAreaMessages(
    private val callback: SaveAreaMessagesCallback,
    internal var messagesToSend: Array<String>
) : AsyncTask<Void?, Void?, Int>() {
    /**
     * URL address
     */
    private val URL: String

    /**
     * Result code of success
     */
    private var RESPONSE_SUCCESS = 0

    /**
     * Error code in case of server error
     */
    private val RESPONSE_SERVER_ERROR = 1

    /**
     * The callback is notified on the UI thread before doInBackground starts.
     */
    override fun onPreExecute() {
        callback.onSaveAreaMessagesPreExecute()
        super.onPreExecute()
    }

    /**
     * perform server connection
     * @param params
     * Void, not used
     * @return Result code
     * 0 - Success
     * 1 - Server error
     * otherwise the status code returned by the server, -1 if missing or on wrong messages count
     */
    override fun doInBackground(vararg params: Void?): Int {
        // The size check runs before any network work; for example an array of 8 texts returns -1
        // at once, and the callback receives -1 as the error code.
        if (messagesToSend.size != 9) return -1
        var responseCode = -1
        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
            request.addProperty(
                "locationGuid",
                CompanyData.getlocGUID()
            )
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("areaId", CompanyData.getAreaId())
            request.addProperty("employeeId", CompanyData.getEmployeeId())
            val ampInfo = PropertyInfo()
            ampInfo.setName("areaMessages")
            // The wrapper has no namespace or type name. Its child order is fixed by index, from 0
            // WelcomeMsg through 8 SurveyInvitationMsg, so callers must fill the array in exactly
            // that order.
            val ampSoapObject = SoapObject()
            var propertyInfo: PropertyInfo
            //WelcomeMsg
            propertyInfo = PropertyInfo()
            propertyInfo.setName("WelcomeMsg")
            propertyInfo.setValue(messagesToSend[0])
            ampSoapObject.addProperty(propertyInfo)
            //CarResponseFreeMsg
            propertyInfo = PropertyInfo()
            propertyInfo.setName("CarResponseFreeMsg")
            propertyInfo.setValue(messagesToSend[1])
            ampSoapObject.addProperty(propertyInfo)
            //CarResponseAmountMsg
            propertyInfo = PropertyInfo()
            propertyInfo.setName("CarResponseAmountMsg")
            propertyInfo.setValue(messagesToSend[2])
            ampSoapObject.addProperty(propertyInfo)
            //ReparkWarningMsg
            propertyInfo = PropertyInfo()
            propertyInfo.setName("ReparkWarningMsg")
            propertyInfo.setValue(messagesToSend[3])
            ampSoapObject.addProperty(propertyInfo)
            //ReparkMessage
            propertyInfo = PropertyInfo()
            propertyInfo.setName("ReparkMessage")
            propertyInfo.setValue(messagesToSend[4])
            ampSoapObject.addProperty(propertyInfo)
            //UnrecognizedCommand
            propertyInfo = PropertyInfo()
            propertyInfo.setName("UnrecognizedCommand")
            propertyInfo.setValue(messagesToSend[5])
            ampSoapObject.addProperty(propertyInfo)
            //AdvertisementMsg
            propertyInfo = PropertyInfo()
            propertyInfo.setName("AdvertisementMsg")
            propertyInfo.setValue(messagesToSend[6])
            ampSoapObject.addProperty(propertyInfo)
            //SurveyMsg
            propertyInfo = PropertyInfo()
            propertyInfo.setName("SurveyMsg")
            propertyInfo.setValue(messagesToSend[7])
            ampSoapObject.addProperty(propertyInfo)
            //SurveyInvitationMsg
            propertyInfo = PropertyInfo()
            propertyInfo.setName("SurveyInvitationMsg")
            propertyInfo.setValue(messagesToSend[8])
            ampSoapObject.addProperty(propertyInfo)
            ampInfo.setValue(ampSoapObject)
            request.addProperty(ampInfo)
            // Only the method name is logged here, not the message texts.
            Log.v("SaveAreaMessages", "request:$METHOD_NAME")
            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)
            // implicitTypes makes ksoap2 leave out the xsi:type attributes on the serialized
            // values.
            envelope.implicitTypes = true
            val httpTransport = ForcedOfflineHttpTLSTransportSE(
                URL, CompanyData.getNetworkTimeout()
            )
            // Without debug, ksoap2 leaves requestDump and responseDump empty, and the response log
            // line below would show nothing.
            httpTransport.debug = true
            httpTransport.call(SOAP_ACTION, envelope)
            Log.v(TAG(), "request:$SOAP_ACTION")
            Log.v(TAG(), "response:" + httpTransport.responseDump)
            val res = envelope.getResponse() as SoapObject
            val status = res.getPropertyAsString("Status")
            // A hard cast: if AddData is not an object, ClassCastException is thrown and the
            // RuntimeException catch below returns 1.
            val addData = res.getProperty("AddData") as SoapObject
            if (status == "OK") {
                // A missing or non-numeric StatusCode gives -1. A code that ModelError maps to
                // SUCCESS becomes 0, and any other code is returned as sent; for example Status OK
                // with a non-success StatusCode 3 returns 3.
                responseCode = addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1
                if (ModelError.getErrorByCode(responseCode) == ModelError.SUCCESS) {
                    responseCode = RESPONSE_SUCCESS
                } else {
                    responseCode = addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1
                }
            } else {
                responseCode = addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1
            }
        } catch (e: IOException) {
            e.printStackTrace()
            responseCode = RESPONSE_SERVER_ERROR
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            responseCode = RESPONSE_SERVER_ERROR
        } catch (e: RuntimeException) {
            // RuntimeException and the broader Exception are handled the same way as IO and parse
            // errors, so all failures return 1.
            e.printStackTrace()
            responseCode = RESPONSE_SERVER_ERROR
        } catch (e: Exception) {
            e.printStackTrace()
            responseCode = RESPONSE_SERVER_ERROR
        }
        return responseCode
    }

    /**
     * Only 0 counts as success. The error callback gets the raw code, so 1 means a local or
     * transport failure, and -1 a wrong array size or an unreadable status code.
     */
    override fun onPostExecute(result: Int) {
        if (result == RESPONSE_SUCCESS) callback.onSaveAreaMessagesSuccess() else callback.onSaveAreaMessagesServerError(
            result
        )
        super.onPostExecute(result)
    }

    /**
     * Save area messages task callback
     */
    interface SaveAreaMessagesCallback {
        /**
         * Called right before task start
         */
        fun onSaveAreaMessagesPreExecute()

        /**
         * Called on server connected successfully
         */
        fun onSaveAreaMessagesSuccess()

        /**
         * Called on server error
         * @param errorCode
         * Server response code
         */
        fun onSaveAreaMessagesServerError(errorCode: Int)
    }

    companion object {
        private const val METHOD_NAME = "SaveAreaMessages"
        private const val SOAP_ACTION = "http://tempuri.org/SaveAreaMessages"
    }

    /**
     * URL is read once here, so a later change to the WSDL setting does not reach a task already
     * built. init runs on the thread that constructs the task, so the rename applies to that
     * caller's thread, not to the worker thread that runs doInBackground.
     */
    init {
        URL = Config.getWsdl()
        Thread.currentThread().name = "SaveAreaMessages"
    }
}

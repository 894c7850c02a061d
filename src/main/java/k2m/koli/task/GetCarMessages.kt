/*
 * Fetches the messages for one car from a SOAP web service on a background thread and hands them
 * to a callback on the UI thread. onPreExecute notifies the callback. doInBackground sends the
 * request, fills listMessages from the reply and reduces every outcome to a ModelError.
 * onPostExecute then delivers either the list or that error.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log

import java.io.IOException
import java.util.ArrayList

import k2m.koli.CompanyData
import k2m.koli.model.ModelCarMessage
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.DateUtils
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class GetCarMessages(
    private var callback: GetCarMessagesCallback?,
    private val carId: String?
) : AsyncTask<Void, Void, ModelError>() {

    /**
     * Filled only in doInBackground and passed as-is to onGetCarMessagesSuccess. It is never
     * cleared, which fits AsyncTask running each instance once.
     */
    private var listMessages = ArrayList<ModelCarMessage>()
    /**
     * MessageDate must match this pattern, which has no zone part. A date in another shape throws
     * ParseException, and the task then reports CONNECTION_ERROR.
     */
    private val dateFormat = DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")

    /**
     * Replaces the receiver that later hooks call, because callback is read only when each hook
     * fires.
     */
    fun updateCallback(callback: GetCarMessagesCallback) {
        this.callback = callback
    }

    override fun onPreExecute() {
        callback?.onGetCarMessagesPreExecute()
        super.onPreExecute()
    }


    override fun doInBackground(vararg params: Void): ModelError {
        return try {
            //request
            val request = SoapObject(NAMESPACE, METHOD_NAME)
            // These values are read from CompanyData when doInBackground runs, not when the task
            // is built.
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "<central-office-password>")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("carId", carId)
            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11).apply {
                dotNet = true
            }
            envelope.setOutputSoapObject(request)



            val htse =
                ForcedOfflineHttpTLSTransportSE(
                    Config.getWsdl(),
                    CompanyData.getNetworkTimeout()
                ).apply {
                    debug = true
                }
            htse.call(SOAP_ACTION, envelope)
            Log.v(TAG(), "response:" + htse.responseDump)
            // If the reply body or AddData is not a SoapObject, the cast fails and the task
            // returns CONNECTION_ERROR.
            val resultSoap = envelope.response as SoapObject
            val status = resultSoap.getPropertyAsString("Status")
            val addData = resultSoap.getProperty("AddData") as SoapObject

            // Messages are read only when Status is OK and StatusCode maps to SUCCESS. A missing
            // or non-numeric StatusCode is mapped as -1.
            if (status == "OK") {
                if (
                    ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")?.toIntOrNull()?:-1) == ModelError.SUCCESS) {
                    val messages = addData.getPropertySafely("Messages") as SoapObject

                    for (i in 0 until messages.getPropertyCount()) {
                        val message = messages.getProperty(i) as SoapObject
                        val modelCarMessage = ModelCarMessage()
                        // A Message that reads anyType{} gets the dismissed text but is never
                        // added to listMessages, so such entries do not reach the callback.
                        if (message.getPropertySafelyAsString("Message") == "anyType{}") {
                            modelCarMessage.message = ("Dismissed message")
                        } else {
                            modelCarMessage.message = (message.getPropertySafelyAsString("Message"))
                            modelCarMessage.employee = (message.getPropertySafelyAsString("Employee"))
                            modelCarMessage.messageType = (
                                ModelCarMessage.MessageType.getMessageTypeByCode(
                                    (message.getPropertySafelyAsString("MessageType")?.toIntOrNull()?:-1)
                                )
                            )
                            modelCarMessage.date = (
                                dateFormat.parse(
                                    message.getPropertyAsString(
                                        "MessageDate"
                                    )
                                )
                            )
                            listMessages.add(modelCarMessage)
                        }
                    }
                    return ModelError.SUCCESS
                }
            }
            // Reached when Status is not OK or the code is not SUCCESS. The server's StatusCode is
            // mapped straight to a ModelError, with -1 used for a missing or non-numeric code.
            return  ModelError.getErrorByCode((addData.getPropertyAsString("StatusCode")?.toIntOrNull()?:-1))
        } catch (e: IOException) {
            e.printStackTrace()
            return ModelError.CONNECTION_ERROR
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            return ModelError.CONNECTION_ERROR
        } catch (e: RuntimeException) {
            e.printStackTrace()
            return ModelError.CONNECTION_ERROR
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            return ModelError.CONNECTION_ERROR
        } catch (e: Exception) {
            e.printStackTrace()
            return ModelError.CONNECTION_ERROR
        }
    }

    override fun onPostExecute(result: ModelError) {
        if (result == ModelError.SUCCESS) {
            try {
                callback?.onGetCarMessagesSuccess(listMessages)
            } catch (e : NullPointerException) {
                callback?.onGetCarMessagesError(result)
            }
        } else {
            callback?.onGetCarMessagesError(result)
        }
        super.onPostExecute(result)
    }
    /**
     * All three methods are called on the UI thread, from onPreExecute and onPostExecute.
     */
    interface GetCarMessagesCallback {
        fun onGetCarMessagesPreExecute()
        fun onGetCarMessagesSuccess(listMessages: ArrayList<ModelCarMessage>)
        fun onGetCarMessagesError(error: ModelError?)
    }
    companion object {
        private const val METHOD_NAME = "GetCarMessages"

        private const val NAMESPACE = "http://tempuri.org/"
        private const val SOAP_ACTION = NAMESPACE + METHOD_NAME
    }
}

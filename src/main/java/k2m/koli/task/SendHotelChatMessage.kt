/*
 * Posts one hotel chat message to the SOAP service on a background thread and hands the outcome to
 * a callback on the main thread. doInBackground builds the request from CompanyData values and the
 * message text, turns Status and AddData.StatusCode into a ModelError, and on success fills
 * addedMessage from the reply. onPostExecute then reads addedMessage, keeps the newest message
 * date in shared preferences, and calls the success or error method. Each instance can run only
 * once, as with any AsyncTask.
 */
package k2m.koli.task

import android.content.Context
import android.os.AsyncTask
import android.util.Log

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.model.ModelHotelChatMessage
import k2m.koli.utils.Config
import k2m.koli.utils.DateUtils
import k2m.koli.utils.TAG
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.SharedPreferencesUtils

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class SendHotelChatMessage(private val message: String, private val callback: SendHotelChatMessageCallback?, private val context: Context) : AsyncTask<Void, Void, ModelError>() {
    private var RESPONSE_SUCCESS = 0
    /**
     * The service address is read from Config once, when the task is constructed.
     */
    private val URL = Config.getWsdl()
    private val RESPONSE_SERVER_ERROR: Int = 1
    /**
     * Written by doInBackground only on success and read by onPostExecute; AsyncTask makes the
     * background write visible on the main thread.
     */
    private var addedMessage: ModelHotelChatMessage? = null
    /**
     * One pattern both parses MessageDate from the reply and formats the stored last-message date,
     * so both strings share the same fixed-width layout.
     */
    internal var dateFormat: SimpleDateFormat

    companion object {
        private const val SOAP_ACTION = "http://tempuri.org/SendHotelChatMessage"
        private const val METHOD_NAME = "SendHotelChatMessage"
    }

    init {
        dateFormat = DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
    }

    /**
     * Returns SUCCESS only when Status is OK and StatusCode maps to SUCCESS, otherwise the mapped
     * error, and CONNECTION_ERROR when any exception is thrown.
     */
    override fun doInBackground(vararg params: Void?): ModelError {
        try {

            val soapObject = SoapObject("http://tempuri.org/", METHOD_NAME)

            soapObject.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
            soapObject.addProperty("locationGuid", CompanyData.getlocGUID())
            soapObject.addProperty("deviceId", CompanyData.getDeviceId())
            soapObject.addProperty("pin", CompanyData.getPin())
            soapObject.addProperty("message", message)
            soapObject.addProperty("areaId", CompanyData.getAreaId())

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            // Marks the envelope as aimed at a .NET service, which changes how ksoap2 writes
            // element namespaces.
            envelope.dotNet = true
            envelope.setOutputSoapObject(soapObject)
            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            // debug keeps the raw reply so responseDump can be logged below.
            androidHttpTransport.debug = true

            try {
                androidHttpTransport.call(SOAP_ACTION, envelope)
                Log.v(TAG(this), "response:" + androidHttpTransport.responseDump)
                val soapResponse = envelope.response as SoapObject
                val status = soapResponse.getPropertyAsString("Status")
                // AddData is read before Status is checked because its StatusCode decides the
                // error on both branches.
                val addData = soapResponse.getProperty("AddData") as SoapObject
                return if (status == "OK") {
                    val result = addData.getPropertyAsString("StatusCode")
                    // A non-numeric StatusCode becomes -1, so "12" gives 12 but "abc" gives -1,
                    // which then goes through getErrorByCode like any other code.
                    if (ModelError.getErrorByCode(result.toIntOrNull() ?: -1) == ModelError.SUCCESS) {
                        addedMessage = ModelHotelChatMessage()
                        addedMessage?.apply {
                            // A MessageId that is not a whole number is stored as -1.
                            this.id = (addData.getPropertyAsString("MessageId").toLongOrNull() ?: -1)
                        }
                        addedMessage?.apply {
                            this.message = (this@SendHotelChatMessage.message)
                        }
                        addedMessage?.apply {
                            this.type = (ModelHotelChatMessage.HOTEL_CHAT_MESSAGE_TYPE.VALET)
                        }
                        addedMessage?.apply {
                            // If MessageDate does not match dateFormat, parse throws, the inner
                            // catch logs it, and the task ends with CONNECTION_ERROR although the
                            // server reported success.
                            this.dateCreated = (
                                    dateFormat.parse(addData.getPropertyAsString("MessageDate"))
                            )
                        }
                        ModelError.SUCCESS
                    } else {
                        ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)
                    }
                } else {
                    ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode").toIntOrNull() ?: -1)
                }
            } catch (e: IOException) {
                // Exceptions from the call or from reading the reply are only logged here; control
                // falls through to the final return.
                e.printStackTrace()
            } catch (e: XmlPullParserException) {
                e.printStackTrace()
            } catch (e: RuntimeException) {
                e.printStackTrace()
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } catch (e: IOException) {
            // The outer handlers cover building the request and the transport, before any call is
            // made.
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

        // Reached only after an inner handler caught an exception.
        return ModelError.CONNECTION_ERROR
    }

    /**
     * Runs on the main thread; the stored date is updated before the success callback runs.
     */
    override fun onPostExecute(result: ModelError) {
        if (result == ModelError.SUCCESS) {
            addedMessage?.dateCreated?.let { dateCreated ->
                val currentDate = SharedPreferencesUtils.readLastHotelChatMessageDateUtc(context)
                // The parsed date goes through DateUtils.toServerTimeMillis and is reformatted
                // with dateFormat before it is compared or stored.
                val newDate = dateFormat.format(Date(DateUtils.toServerTimeMillis(dateCreated.time)))

                // Remember only the newest message date
                if (currentDate.isEmpty()) {
                    SharedPreferencesUtils.writeLastHotelChatMessageDateUtc(context, newDate)
                } else if (currentDate.isNotEmpty()) {

                    // Plain string comparison follows time order because every field in the
                    // pattern is zero-padded and fixed-width, largest unit first, so a later time
                    // compares greater.
                    val dateComparison = currentDate.compareTo(newDate)

                    // Only a strictly later date replaces the stored one; an equal or earlier date
                    // leaves it as is.
                    if (dateComparison < 0) {
                        SharedPreferencesUtils.writeLastHotelChatMessageDateUtc(context, newDate)
                    }
                }
            }

            callback?.onSendHotelChatMessageSuccess(addedMessage)
        } else {
            callback?.onSendHotelChatMessageError(result)
        }

        super.onPostExecute(result)
    }

    /**
     * Implemented by the caller; exactly one of the two methods is called, on the main thread,
     * once the request finishes.
     */
    interface SendHotelChatMessageCallback {
        fun onSendHotelChatMessageSuccess(message: ModelHotelChatMessage?)

        fun onSendHotelChatMessageError(error: ModelError?)
    }

}

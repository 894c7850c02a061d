/*
 * Fetches pending server actions through the GetAndroidActions SOAP call on a background thread
 * and turns each entry of AndroidActionList into a ModelServerMessage. The request carries the
 * companion TIMESTAMP. Every successful response that includes Timestamp replaces that value, so
 * the next request from any instance sends it. doInBackground fills the messages field, and
 * onPostExecute passes it to the callback on the UI thread, but only on SUCCESS; failures reach no
 * callback. Malformed numbers, failed decoding and transport exceptions all end in
 * ModelError.CONNECTION_ERROR.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log

import java.io.IOException
import java.net.URLDecoder
import java.util.ArrayList

import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.model.ModelServerMessage
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class GetServerMessages(private val callback: GetServerMessagesCallback?) :
    AsyncTask<Void, Void, ModelError>() {

    /**
     * Null until a successful response is parsed. After success it is a list, empty when the
     * server sent no usable actions.
     */
    private var messages: ArrayList<ModelServerMessage>? = null

    override fun doInBackground(vararg params: Void?): ModelError? {

        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "PASSWORD_PLACEHOLDER")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            // areaId is sent as a Long, converted from whatever numeric type getAreaId returns.
            request.addProperty("areaId", CompanyData.getAreaId().toLong())
            // Null on the first request of the process, until some successful response has
            // supplied a Timestamp.
            request.addProperty("timestamp", TIMESTAMP)
            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)

            envelope.implicitTypes = true
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(
                Config.getWsdl(),
                CompanyData.getNetworkTimeout()
            )
            androidHttpTransport.debug = true
            androidHttpTransport.call(SOAP_ACTION, envelope)
            Log.v(TAG(), "response:" + androidHttpTransport.responseDump)

            val soapResult = envelope.response as SoapObject

            val statusResult = soapResult.getPropertyAsString("Status")
            val addData = soapResult.getProperty("AddData") as SoapObject
            if ((statusResult == "OK")) {
                val statusCode = addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                if (ModelError.getErrorByCode(statusCode) == ModelError.SUCCESS) {
                    // Created before the list is parsed, so a success without actions hands the
                    // callback an empty list rather than null.
                    messages = ArrayList()


                    if (addData.hasProperty("Timestamp")) {
                        // The timestamp is advanced before the actions are parsed. If parsing
                        // later throws, TIMESTAMP has still moved on while the task returns
                        // CONNECTION_ERROR.
                        TIMESTAMP = addData.getPropertyAsString("Timestamp")
                    }
                    // The safe cast turns a value that is not a SoapObject into null, which skips
                    // parsing and leaves the list empty.
                    val androidActionList = addData.getProperty("AndroidActionList") as? SoapObject
                    if (androidActionList != null) {
                        if (androidActionList.propertyCount > 0) {
                            for (i in 0 until androidActionList.propertyCount) {
                                // Children that are not SoapObjects are skipped without counting
                                // as errors, so the list can be shorter than propertyCount.
                                val androidAction = androidActionList.getProperty(i) as? SoapObject
                                if (androidAction != null) {
                                    // A fresh object for each action. Any field that is missing,
                                    // empty or non-numeric keeps ModelServerMessage's default.
                                    val serverMessage = ModelServerMessage()
                                    if (androidAction.hasProperty("DictAndroidActionType")
                                        && androidAction.getProperty("DictAndroidActionType") != null
                                    ) {
                                        val messTypeString =
                                            androidAction.getPropertyAsString("DictAndroidActionType")
                                        // Numeric fields are set only when the text is non-empty
                                        // and all digits; otherwise the ModelServerMessage keeps
                                        // its default.
                                        if (messTypeString.isNotEmpty() && TextUtils.isDigitsOnly(messTypeString)) {
                                            // The parsed int is handed to getMessageTypeByValue,
                                            // whose result is stored as is.
                                            val type = ModelServerMessage.MESSAGE_TYPE.getMessageTypeByValue(
                                                Integer.parseInt(
                                                    messTypeString
                                                )
                                            )
                                            serverMessage.messageType = (type)
                                        }
                                    }
                                    if (androidAction.hasProperty("ActionStatus")
                                        && androidAction.getProperty("ActionStatus") != null
                                    ) {
                                        val statusString = androidAction.getPropertyAsString("ActionStatus")
                                        if (statusString.isNotEmpty() && TextUtils.isDigitsOnly(statusString)) {
                                            val status = Integer.parseInt(statusString)
                                            serverMessage.status = (status)
                                        }
                                    }
                                    if (androidAction.hasProperty("ObjectId")
                                        && androidAction.getProperty("ObjectId") != null
                                    ) {
                                        val objectidString = androidAction.getPropertyAsString("ObjectId")
                                        if (objectidString.isNotEmpty() && TextUtils.isDigitsOnly(objectidString)) {
                                            // Parsed as Long. A value beyond Long range throws
                                            // NumberFormatException and fails the whole call.
                                            val objectId = java.lang.Long.parseLong(objectidString)
                                            // For example, "42" becomes 42L, while "-42" or "4a"
                                            // fail isDigitsOnly and leave objectId unset.
                                            serverMessage.objectId = (objectId)
                                        }
                                    }
                                    if (androidAction.hasProperty("DictAndroidActionObjectType")
                                        && androidAction.getProperty("DictAndroidActionObjectType") != null
                                    ) {
                                        val objectTypeString = androidAction
                                            .getPropertyAsString("DictAndroidActionObjectType")
                                        if (objectTypeString.isNotEmpty() && TextUtils.isDigitsOnly(objectTypeString)) {
                                            // Mapped the same way as the message type, but through
                                            // ANDROID_ACTION_OBJECT_TYPE.
                                            val objectType = ModelServerMessage.ANDROID_ACTION_OBJECT_TYPE
                                                .getAndroidObjectTypeByValue(
                                                    Integer.parseInt(
                                                        objectTypeString
                                                    )
                                                )
                                            serverMessage.objectType = (objectType)
                                        }
                                    }
                                    if (androidAction.hasProperty("Header")
                                        && androidAction.getProperty("Header") != null
                                    ) {
                                        val headerTemp = androidAction.getPropertyAsString("Header")
                                        if (headerTemp.isNotEmpty()) {
                                            // Header alone is URL-decoded, so "Hello+World%21"
                                            // becomes "Hello World!". A malformed escape such as
                                            // "%zz" throws IllegalArgumentException, which fails
                                            // the whole call with CONNECTION_ERROR.
                                            val header = URLDecoder.decode(headerTemp, "UTF-8")
                                            serverMessage.header = (header)
                                        }
                                    }
                                    if (androidAction.hasProperty("Body")
                                        && androidAction.getProperty("Body") != null
                                    ) {
                                        val bodyTemp = androidAction.getPropertyAsString("Body")
                                        if (bodyTemp.isNotEmpty()) {
                                            // Body is stored exactly as received, with no URL
                                            // decoding, unlike Header.
                                            val body = bodyTemp
                                            serverMessage.body = (body)
                                        }
                                    }
                                    if (androidAction.hasProperty("ActionGuid")
                                        && androidAction.getProperty("ActionGuid") != null
                                    ) {
                                        val guidString = androidAction.getPropertyAsString("ActionGuid")
                                        // Only an all-digit ActionGuid is stored. Text containing
                                        // letters or hyphens leaves actionGuid at its default.
                                        if (guidString.isNotEmpty() && TextUtils.isDigitsOnly(guidString)) {
                                            val actionGuid = java.lang.Long.parseLong(guidString)
                                            serverMessage.actionGuid = (actionGuid)
                                        }
                                    }

                                    // The safe call never skips here, because messages was
                                    // assigned a new list above.
                                    messages?.add(serverMessage)
                                }
                            }
                        }
                    }
                    return ModelError.SUCCESS
                } else {
                    val errorCode = addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                    return ModelError.getErrorByCode(errorCode)
                }
            } else {
                val errorCode = addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                return ModelError.getErrorByCode(errorCode)
            }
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

    /**
     * Runs on the UI thread and calls back only on SUCCESS; an error result is passed on to super
     * and reaches no caller.
     */
    override fun onPostExecute(result: ModelError) {
        if (result === ModelError.SUCCESS) {
            // A NullPointerException thrown inside the callback is printed here instead of
            // propagating on the UI thread.
            try {
                callback?.onGetServerMessagesSuccess(messages)
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
        super.onPostExecute(result)
    }

    interface GetServerMessagesCallback {
        /**
         * Receives the list built by the most recent doInBackground of this instance.
         */
        fun onGetServerMessagesSuccess(serverMessages: ArrayList<ModelServerMessage>?)
    }

    companion object {

        private const val METHOD_NAME = "GetAndroidActions"
        private const val SOAP_ACTION = "http://tempuri.org/$METHOD_NAME"
        /**
         * Shared by all instances and public, so any code can read or replace the value the next
         * request sends. Setting it back to null makes the next request send the same value as the
         * first one.
         */
        var TIMESTAMP: String? = null
    }
}

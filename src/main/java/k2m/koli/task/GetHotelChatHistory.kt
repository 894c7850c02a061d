/*
 * Fetches hotel chat messages from a SOAP web service on a background thread and passes them to a
 * callback on the main thread. doInBackground builds the request from CompanyData values, turns
 * each returned message into a ModelHotelChatMessage in chatMessages and sorts them by creation
 * time. onPostExecute then saves the newest message time in shared preferences and reports either
 * the list or a ModelError. The message list and the date format are fields shared by both phases,
 * which AsyncTask runs one after the other. Passing a positive messageId adds it to the request as
 * oldestMessageId.
 */
package k2m.koli.task

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.model.ModelHotelChatMessage
import k2m.koli.utils.Config
import k2m.koli.utils.DateUtils
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.SharedPreferencesUtils
import k2m.koli.utils.TAG
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date

class GetHotelChatHistory : AsyncTask<Void, Void, ModelError> {

    private var callback: GetHotelChatHistoryCallback? = null

    /**
     * Used to parse server timestamps in the background and to format the saved time on the main
     * thread; AsyncTask runs these phases in turn, so the format is never used by both threads at
     * once.
     */
    private val dateFormat: SimpleDateFormat = DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
    /**
     * Sorts ascending by dateCreated, so the last element is the newest; a message without a date
     * counts as smaller than the one it is compared with.
     */
    private val COMPARATOR_SORT_DATE: Comparator<ModelHotelChatMessage> = Comparator { message, message1 -> message.dateCreated?.compareTo(message1?.dateCreated) ?: -1 }

    /**
     * Filled in doInBackground and read in onPostExecute; an AsyncTask instance can run only once,
     * so no messages carry over from an earlier run.
     */
    private val chatMessages = ArrayList<ModelHotelChatMessage>()

    /**
     * Zero, the default from the two-argument constructor, means no oldestMessageId is sent.
     */
    private var messageId: Long = 0
    private var context: Context

    constructor(callback: GetHotelChatHistoryCallback, context: Context) : super() {
        this.callback = callback
        this.context = context
    }

    constructor(callback: GetHotelChatHistoryCallback, context: Context, messageId: Long) : this(callback, context) {
        this.messageId = messageId
    }

    override fun onPreExecute() {
        if (callback != null) callback!!.onGetHotelChatHistoryPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): ModelError {
        try {
            val request = SoapObject(NAMESPACE, METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", PASSWD)
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("areaId", CompanyData.getAreaId())
            // Only a positive id is sent; otherwise the request has no oldestMessageId field.
            if (messageId > 0) request.addProperty("oldestMessageId", messageId)

            val envelope = SoapSerializationEnvelope(SoapSerializationEnvelope.VER11)
            // Makes ksoap2 serialize the envelope in the form a .NET service expects.
            envelope.dotNet = true
            envelope.outputSoapObject = request

            val httpTransportSE = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), CompanyData.getNetworkTimeout())
            // Debug mode keeps responseDump filled so the next line can log the raw reply.
            httpTransportSE.debug = true
            httpTransportSE.call(SOAP_ACTION, envelope)
            Log.v(TAG(), "response:" + httpTransportSE.responseDump)

            //ziskani responsu
            val resultSOAP = envelope.response as SoapObject
            val status = resultSOAP.getPropertyAsString("Status")
            val data = resultSOAP.getProperty("AddData") as SoapObject

            if ("OK" == status) {
                val errorCode = data.getPropertyAsString("StatusCode")
                // A missing or non-numeric StatusCode becomes -1, so getErrorByCode still gets a
                // number.
                val code = errorCode?.toIntOrNull() ?: -1
                if (ModelError.getErrorByCode(code) == ModelError.SUCCESS) {
                    // A success reply without a Messages element still returns SUCCESS, with an
                    // empty list.
                    if (data.hasProperty("Messages") && data.getProperty("Messages") != null) {
                        val soapMessages = data.getProperty("Messages") as SoapObject
                        if (soapMessages.propertyCount > 0) {

                            //projede vsechny zpravy a vlozi je do seznamu
                            for (i in 0..(soapMessages.propertyCount - 1)) {
                                // Entries that are not SoapObject are skipped instead of failing
                                // the cast.
                                val soapMessage = soapMessages.getProperty(i) as? SoapObject
                                if (soapMessage != null) {
                                    val message = ModelHotelChatMessage()
                                    // A non-numeric Id throws NumberFormatException, which the
                                    // RuntimeException handler turns into CONNECTION_ERROR for the
                                    // whole batch.
                                    message.id = soapMessage.getPropertyAsString("Id").toLong()
                                    message.message = soapMessage.getPropertyAsString("Message")
                                    if (soapMessage.getPropertyAsString("IsValetMessage") == "true") {
                                        message.type = ModelHotelChatMessage.HOTEL_CHAT_MESSAGE_TYPE.VALET
                                    } else {
                                        message.type = ModelHotelChatMessage.HOTEL_CHAT_MESSAGE_TYPE.HOTEL
                                    }

                                    // pads the fractional seconds with zeros so they match the "SSS" pattern
                                    var sdateCreated: String? = soapMessage.getPropertyAsString("MessageDate")
                                    if (sdateCreated != null && sdateCreated.contains(".")) {
                                        // Counts the digits after the dot. ".5" has 1, and the
                                        // range 1..2 appends two zeros to give ".500". ".1234567"
                                        // has 7 and is cut to ".123", and 7..2 is empty. ".123"
                                        // needs nothing, because 3..2 is empty.
                                        val amountOfSameItems = sdateCreated.split('.').dropLastWhile { it.isEmpty() }.toTypedArray()[1].length
                                        // more than three fractional digits are cut to milliseconds
                                        if (amountOfSameItems > 3) sdateCreated = sdateCreated.substring(0, sdateCreated.indexOf('.') + 4)
                                        (amountOfSameItems..2).forEach { i -> sdateCreated += "0" }
                                    } else if (sdateCreated != null) {
                                        // A timestamp without a fraction gets ".000" so it still
                                        // matches the SSS pattern.
                                        sdateCreated += ".000"
                                    }

                                    // A ParseException here is caught by the final Exception
                                    // handler and reported as CONNECTION_ERROR.
                                    message.dateCreated = dateFormat.parse(sdateCreated)

                                    chatMessages.add(message)
                                }
                            }

                            // Sorting happens once, after every message in the reply has been
                            // added.
                            Collections.sort(chatMessages, COMPARATOR_SORT_DATE)

                            Log.v(TAG(), chatMessages.toString())
                        }
                    }
                    return ModelError.SUCCESS
                } else {
                    // Status is OK but the service code is not success, so that code is mapped to
                    // its ModelError.
                    val errorCodeS = data.getPropertyAsString("StatusCode")
                    val code = errorCodeS?.toIntOrNull() ?: -1
                    return ModelError.getErrorByCode(code)
                }
            } else {
                // A status other than OK still reads StatusCode from AddData; a missing AddData
                // makes the cast fail and ends as CONNECTION_ERROR.
                val errorCodeS = data.getPropertyAsString("StatusCode")
                val code = errorCodeS?.toIntOrNull() ?: -1
                return ModelError.getErrorByCode(code)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // Every caught failure, including bad casts and parse errors, is reported as
            // CONNECTION_ERROR.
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

    override fun onPostExecute(errorCode: ModelError) {
        if (errorCode == ModelError.SUCCESS) {
            //ulozeni provedeni tasku do shared preferences
            if (chatMessages.size > 0) {
                // After the sort the last element is the newest message.
                val lastMessage = chatMessages[chatMessages.size - 1]
                var lastMessageDate = SharedPreferencesUtils.readLastHotelChatMessageDateUtc(context)
                // A message without a date is passed to toServerTimeMillis as 0 milliseconds.
                var tmpMessageDate = dateFormat.format(Date(DateUtils.toServerTimeMillis(lastMessage.dateCreated?.time ?: 0)))

                if (lastMessageDate.isNotEmpty()) {
                    // Both strings are compared as text. When both use this fixed-width pattern,
                    // text order matches time order, so only a newer time replaces the saved one.
                    if (lastMessageDate.compareTo(tmpMessageDate) < 0) {
                        SharedPreferencesUtils.writeLastHotelChatMessageDateUtc(context, tmpMessageDate)
                    }
                } else {
                    // Nothing is saved yet, so the first time is written without a comparison.
                    SharedPreferencesUtils.writeLastHotelChatMessageDateUtc(context, tmpMessageDate)
                }
            }

            //notifikace successu
            if (callback != null) callback!!.onGetHotelChatHistorySuccess(chatMessages)
        } else {
            //notifikace chyby
            if (callback != null) callback!!.onGetHotelChatHistoryError(errorCode)
        }


        super.onPostExecute(errorCode)
    }

    /**
     * The task calls onGetHotelChatHistoryPreExecute before the request and then exactly one of
     * the other two methods, all on the main thread.
     */
    interface GetHotelChatHistoryCallback {
        fun onGetHotelChatHistoryPreExecute()
        fun onGetHotelChatHistorySuccess(chatMessages: List<ModelHotelChatMessage>)
        fun onGetHotelChatHistoryError(error: ModelError)
    }

    companion object {
        private const val NAMESPACE = "http://tempuri.org/"
        private const val PASSWD = "<PASSWORD>"
        private const val METHOD_NAME = "GetHotelChatHistory"
        /**
         * Used as the SOAP action in the call, formed from the namespace followed by the method
         * name.
         */
        private const val SOAP_ACTION = NAMESPACE + METHOD_NAME
    }
}

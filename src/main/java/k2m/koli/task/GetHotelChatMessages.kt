/*
 * Fetches hotel chat messages newer than a given time from a SOAP service on a background thread
 * and hands them, sorted oldest first, to a GetHotelChatHistory callback. doInBackground builds
 * the request from CompanyData values, parses each returned message into chatMessages and maps the
 * outcome to a ModelError. onPostExecute then runs on the main thread, saves the newest message
 * time in shared preferences when it is later than the stored one, and calls the success or error
 * callback. chatMessages is written only in the background step and read only afterwards, which is
 * the order AsyncTask runs them in.
 */
package k2m.koli.task

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.model.ModelHotelChatMessage
import k2m.koli.utils.Config
import k2m.koli.utils.DateUtils
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.SharedPreferencesUtils
import k2m.koli.utils.TAG
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class GetHotelChatMessages(
    private val callback: GetHotelChatHistory.GetHotelChatHistoryCallback?,
    private val lastMessageDate: Date,
    private val context: Context
) : AsyncTask<Void, Void, ModelError>() {

    /**
     * One pattern serves the request's dateTime, the parsing of each MessageDate and the string
     * saved in preferences, so all three share a format. SimpleDateFormat is not thread-safe; it
     * is used on the worker thread and later on the main thread, never at the same time.
     */
    private val dateFormat: SimpleDateFormat = DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
    /**
     * Sorts by ascending dateCreated so that the newest message ends up last, which onPostExecute
     * relies on; when the left message has no dateCreated it is placed first.
     */
    private val COMPARATOR_SORT_DATE = Comparator<ModelHotelChatMessage> { p1, p2 ->
        if (p1.dateCreated != null) {
            return@Comparator p1.dateCreated!!.compareTo(p2.dateCreated)
        }
        -1
    }
    private val chatMessages: ArrayList<ModelHotelChatMessage> = arrayListOf()

    override fun onPreExecute() {
        callback?.onGetHotelChatHistoryPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): ModelError {
        // Starts as CONNECTION_ERROR so that any exception caught below gives this result,
        // including a failure while parsing a single message.
        var returnError = ModelError.CONNECTION_ERROR
        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "<SERVICE_PASSWORD>")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("areaId", CompanyData.getAreaId().toLong())
            // The cutoff is sent in the same millisecond pattern that replies are parsed with.
            request.addProperty("dateTime", dateFormat.format(Date(lastMessageDate.time)))

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            // add request
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val dataTransport = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), CompanyData.getNetworkTimeout())
            // With debug on, ksoap2 keeps the raw reply in responseDump, which the log line below
            // prints.
            dataTransport.debug = true

            dataTransport.call(SOAP_ACTION, envelope)

            Log.v(TAG(), "response:" + dataTransport.responseDump)

            // A reply that is not a SoapObject, or that has no AddData, throws a cast exception
            // here, and the catch blocks turn it into CONNECTION_ERROR.
            val result: SoapObject = envelope.response as SoapObject
            val status = result.getPropertyAsString("Status")
            val addData = result.getProperty("AddData") as SoapObject
            returnError = if (status == "OK") {
                // A missing or non-numeric StatusCode becomes -1 before the lookup.
                val statusCode = addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                if (ModelError.getErrorByCode(statusCode) == ModelError.SUCCESS) {
                    // GET MESSAGES
                    if (addData.hasProperty("Messages") && addData.getProperty("Messages") != null) {
                        val messages = addData.getProperty("Messages") as? SoapObject
                        val messagesCount = if (messages != null) messages.propertyCount else 0
                        if (messagesCount > 0) {

                            for (i in 0 until (messages?.propertyCount ?: 0)) {
                                val soapObject = messages?.getProperty(i) as? SoapObject
                                if (soapObject != null) {
                                    val modelHotelChatMessage = ModelHotelChatMessage()
                                    modelHotelChatMessage.id = soapObject.getPropertyAsString("Id").toLong()
                                    modelHotelChatMessage.message = soapObject.getPropertyAsString("Message")
                                    // Only the exact text "true" marks a valet message; any other
                                    // value is treated as HOTEL.
                                    if (soapObject.getPropertyAsString("IsValetMessage") == "true") {
                                        modelHotelChatMessage.type = ModelHotelChatMessage.HOTEL_CHAT_MESSAGE_TYPE.VALET
                                    } else {
                                        modelHotelChatMessage.type = ModelHotelChatMessage.HOTEL_CHAT_MESSAGE_TYPE.HOTEL

                                    }
                                    var datetime = soapObject.getPropertyAsString("MessageDate")

                                    // pad the fractional seconds to three digits so the format can parse them
                                    if(datetime != null && datetime.contains(".")) {
                                        var tmpArray = datetime.split('.').dropLastWhile { it.isEmpty() }.toTypedArray()
                                        // more than three fractional digits are cut to milliseconds
                                        if (tmpArray[1].length > 3) datetime = datetime.substring(0, datetime.indexOf('.') + 4)
                                        // The digit count is taken from the split made before
                                        // truncation. For ".5" (one digit) the range 1..2 appends
                                        // two zeros, giving ".500". For ".123" or a cut ".1234"
                                        // the range starts at 3 or 4 and is empty.
                                        for(i in tmpArray[1].length..2){
                                            datetime+="0"
                                        }
                                    } else if (datetime != null) {
                                        datetime += ".000"
                                    }

                                    // Text without a "." gets a zero fraction appended. If it does
                                    // not match the pattern, the ParseException is caught below as
                                    // CONNECTION_ERROR.
                                    modelHotelChatMessage.dateCreated = dateFormat.parse(datetime)
                                    chatMessages.add(modelHotelChatMessage)
                                }
                            }


                            // A new task starts with an empty list, so this single sort orders
                            // everything it received.
                            Collections.sort(chatMessages, COMPARATOR_SORT_DATE)
                        }
                    }
                    // SUCCESS becomes the value that is assigned to returnError, while the two
                    // error branches return from doInBackground directly.
                    ModelError.SUCCESS
                } else {
                    val statusCode1 = addData.getPropertyAsString("StatusCode")?.toIntOrNull()?: -1
                    return ModelError.getErrorByCode(statusCode1)
                }
            } else {
                return ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")?.toIntOrNull()?: -1)
            }
        } catch (e: IOException) {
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

        return returnError
    }

    override fun onPostExecute(result: ModelError) {
        if (result == ModelError.SUCCESS) {
            if (chatMessages.size > 0) {
                // After the sort, the last entry is the newest message.
                val lastModelMessage = chatMessages[chatMessages.size - 1]
                // This local shadows the constructor's lastMessageDate and holds the stored
                // string, not the queried cutoff.
                val lastMessageDate = SharedPreferencesUtils.readLastHotelChatMessageDateUtc(context)
                // A missing dateCreated is treated as 0 epoch milliseconds before conversion.
                var str = dateFormat.format(Date(DateUtils.toServerTimeMillis(lastModelMessage.dateCreated?.time?: 0)))
                if (lastMessageDate.isNotEmpty()) {
                    // The stored value only moves forward, so an older batch never rewinds it.
                    // With equal-length strings, "…T10:00:05.000" is greater than "…T10:00:00.000"
                    // at the first differing digit.
                    val dateCompare = lastMessageDate.compareTo(str)
                    // dates in this format compare chronologically as strings
                    if (dateCompare < 0) {
                        SharedPreferencesUtils.writeLastHotelChatMessageDateUtc(context, str)
                    }
                } else {
                    SharedPreferencesUtils.writeLastHotelChatMessageDateUtc(context, str)
                }
            }

            // The success callback is made even when the list is empty.
            callback?.onGetHotelChatHistorySuccess(chatMessages)
        } else {
            callback?.onGetHotelChatHistoryError(result)
        }
        super.onPostExecute(result)
    }

    companion object {
        private const val SOAP_ACTION = "http://tempuri.org/GetHotelChatMessages"
        private const val METHOD_NAME = "GetHotelChatMessages"
    }
}

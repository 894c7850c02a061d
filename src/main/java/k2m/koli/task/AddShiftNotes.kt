/*
 * Sends shift notes to the AddShiftNotes SOAP method and, when that does not return success,
 * stores them locally for a later retry. onPreExecute notifies the callback, and doInBackground
 * returns 0 or an error code. onPostExecute then runs on the main thread: it reports success, or
 * it saves the note plus an offline request of type SHIFT_NOTE and reports the code. The callback
 * must be an Activity, because the device id is read through a cast.
 */
package k2m.koli.task

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.util.Log

import java.io.IOException

import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.model.ModelOfflineRequest
import k2m.koli.model.ModelShiftNotesDB
import k2m.koli.utils.Config
import k2m.koli.utils.DatabaseHelper
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.SharedPreferencesUtils
import k2m.koli.utils.TAG

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class AddShiftNotes(private val callback: AddShiftNotesCallback, private val message: String) : AsyncTask<Void, Void, Int>() {

    init {
        // init runs in the constructor, so it renames the thread that creates the task, not the
        // AsyncTask worker.
        Thread.currentThread().name = this::class.java.simpleName
    }

    companion object {
        private const val METHOD_NAME = "AddShiftNotes"
        private const val SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME
        /**
         * Read once when the companion is initialised, so later changes to Config.getWsdl() are
         * not picked up by this class.
         */
        private val URL = Config.getWsdl()

        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_SERVER_ERROR = 1
    }

    override fun onPreExecute() {
        callback.onAddShiftNotesPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): Int {
        try {

            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("passwd", "YOUR_WEBSERVICES_PASSWORD")
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            // If the callback is not an Activity, the cast throws, the catch returns 1, and the
            // note is stored offline.
            request.addProperty("deviceId", SharedPreferencesUtils.readDeviceId(callback as Activity))
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("areaId", CompanyData.getAreaId().toLong())
            request.addProperty("notes", message)

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val transportSE = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            transportSE.debug = true
            transportSE.call(SOAP_ACTION, envelope)

            Log.v(TAG(this), "response:" + transportSE.responseDump)

            val response = envelope.response as SoapObject

            val status = response.getPropertyAsString("Status")
            val addDataResponse = response.getProperty("AddData") as SoapObject

            return if (status == "OK") {
                // A missing or non-numeric StatusCode becomes -1. Example: "12" does not map to
                // SUCCESS, so 12 is returned, while "abc" gives -1.
                val statusCode = addDataResponse.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                if (ModelError.getErrorByCode(statusCode) === ModelError.SUCCESS)
                    RESPONSE_SUCCESS
                else
                    addDataResponse.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
            } else
                addDataResponse.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1

        } catch (ioException: IOException) {
            ioException.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (xmlPullParser: XmlPullParserException) {
            xmlPullParser.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (runtimeException: RuntimeException) {
            runtimeException.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (exception: Exception) {
            exception.printStackTrace()
            return RESPONSE_SERVER_ERROR
        }
    }

    override fun onPostExecute(result: Int) {
        // Any non-zero result, including codes sent back by the server, takes the offline path.
        if (result == RESPONSE_SUCCESS)
            callback.onAddShiftNotesSuccess()
        else {
            val model = ModelShiftNotesDB.createModelShiftNotesDB(message, true)
            // A single shift-notes row is kept: it is saved when none exists and updated
            // otherwise. Whatever that call returns becomes the offline request's requestId.
            val result_ = if (!DatabaseHelper.getInstance(callback.getContext()).haveAnyShiftNotes())
                DatabaseHelper.getInstance(callback.getContext()).saveShiftNotes(model)
            else
                DatabaseHelper.getInstance(callback.getContext()).updateShiftNotes(model)
            Log.v(TAG(this), "result_ = $result_")
            Log.v(TAG(this), "SAVED " + DatabaseHelper.getInstance(callback.getContext()).getShiftNotesById(result_))

            val offlineRequest = ModelOfflineRequest()
            offlineRequest.requestType = ModelOfflineRequest.RequestType.SHIFT_NOTE
            offlineRequest.requestId = result_
            // The same single-entry rule applies to offline requests: an existing shift-note
            // request is updated, otherwise a new one is saved.
            if (DatabaseHelper.getInstance(callback.getContext()).offlineRequestForShiftNotes != null)
                DatabaseHelper.getInstance(callback.getContext()).updateShiftNoteOfflineRequest(offlineRequest)
            else
                DatabaseHelper.getInstance(callback.getContext()).saveOfflineRequest(offlineRequest)
            Log.v(TAG(this), "saved to database")
            // The callback is told only after both records are written, and it receives the
            // original code.
            callback.onAddShiftNotesServerError(result)
        }
        super.onPostExecute(result)
    }

    /**
     * getContext supplies the Context for the database calls made in onPostExecute.
     */
    interface AddShiftNotesCallback {
        fun onAddShiftNotesSuccess()
        fun onAddShiftNotesPreExecute()
        fun onAddShiftNotesServerError(errorCode: Int)
        fun getContext(): Context
    }
}

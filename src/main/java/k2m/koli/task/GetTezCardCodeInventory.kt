/*
 * Downloads the card code inventory for this device from the SOAP service on a worker thread and
 * collects each entry into an in-memory list. On success it clears the stored cards in the local
 * database and saves that list. doInBackground fills tezCardInventory and returns a ModelError.
 * onPostExecute reads the list on the main thread only after a SUCCESS result. Failures go to the
 * optional callback, and success triggers no callback.
 */
package k2m.koli.task

import android.content.Context
import android.os.AsyncTask
import android.util.Log

import java.io.IOException
import java.util.ArrayList

import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.model.ModelTEZTicketInventory
import k2m.koli.utils.Config
import k2m.koli.utils.DatabaseHelper
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG

import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class GetTezCardCodeInventory(private val context: Context, private val callback: GetTezCardCodeInventoryCallback?) : AsyncTask<Void, Void, ModelError>() {

    companion object {
        private const val METHOD_NAME = "GetTezCardCodeInventory"
        private const val SOAP_ACTION = "http://tempuri.org/GetTezCardCodeInventory"
    }

    /**
     * Written only in doInBackground and read only in onPostExecute. AsyncTask runs the two in
     * that order, so no locking is used.
     */
    private val tezCardInventory: ArrayList<ModelTEZTicketInventory> = ArrayList()

    override fun doInBackground(vararg params: Void?): ModelError {
        try {

            val request = SoapObject("http://tempuri.org/", METHOD_NAME)
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("areaId", CompanyData.getAreaId())

            val envelope = SoapSerializationEnvelope(SoapSerializationEnvelope.VER11)
            // implicitTypes leaves xsi:type attributes off the outgoing parameters.
            envelope.implicitTypes = true
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val URL = Config.getWsdl()
            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout())
            // debug makes the transport keep responseDump, which is logged below.
            androidHttpTransport.debug = true
            androidHttpTransport.call(SOAP_ACTION, envelope)
            // The request dump holds the password and PIN, so only the method name is logged
            Log.v(TAG(this), "request:" + METHOD_NAME)
            Log.v(TAG(this), "response:" + androidHttpTransport.responseDump)
            val soapResponse = envelope.response as SoapObject
            val globalStatus = soapResponse.getPropertyAsString("Status")
            val addData = soapResponse.getProperty("AddData") as SoapObject
            if (globalStatus == "OK") {
                if (ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1) == ModelError.SUCCESS) {
                    // A null, non-object or empty TezCardCodeList still returns SUCCESS with an
                    // empty list. onPostExecute then deletes all stored cards and saves nothing.
                    if (addData.getProperty("TezCardCodeList") != null) {
                        val tezCardCodeListObject = addData.getProperty("TezCardCodeList")
                        val tezCardCodeList = tezCardCodeListObject as? SoapObject
                        if (tezCardCodeList != null) {
                            if (tezCardCodeList.propertyCount > 0) {
                                for (i in 0 until tezCardCodeList.propertyCount) {
                                    val tezCardCode = tezCardCodeList.getProperty(i) as SoapObject
                                    val modelTezTicket = ModelTEZTicketInventory()

                                    // TezCardCode is read without the null check the two ids below
                                    // get.
                                    modelTezTicket.tezTicket = tezCardCode.getPropertyAsString("TezCardCode")

                                    if (tezCardCode.getProperty("LastAreaId") != null) {
                                        // A non-numeric id is printed and skipped, leaving the
                                        // model's default areaId. The entry itself is still added.
                                        try {
                                            modelTezTicket.areaId = tezCardCode.getPropertyAsString("LastAreaId").toLong()
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                    if (tezCardCode.getProperty("CurrentCarId") != null) {
                                        try {
                                            modelTezTicket.carId = tezCardCode.getPropertyAsString("CurrentCarId").toLong()
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }

                                    tezCardInventory.add(modelTezTicket)
                                }
                            }
                        }
                    }
                    return ModelError.SUCCESS
                } else {
                    // The server's StatusCode, or -1 when it is missing or non-numeric, is mapped
                    // through ModelError.getErrorByCode.
                    val statusCode = addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                    return ModelError.getErrorByCode(statusCode)
                }
            } else {

                val statusCode = addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                return ModelError.getErrorByCode(statusCode)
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
     * The delete and save run on the main thread, and the logged time covers both calls. On
     * success no callback is made.
     */
    override fun onPostExecute(result: ModelError) {
        if (result == ModelError.SUCCESS) {
            Log.v(TAG(this), "tezTicket count = " + tezCardInventory.size)
            val startTime = System.currentTimeMillis()
            DatabaseHelper.getInstance(context).deleteAllTezCards()
            DatabaseHelper.getInstance(context).saveTEZTicketInventory(tezCardInventory)
            val endTime = System.currentTimeMillis()
            Log.v(TAG(this), "time " + (endTime - startTime) + "ms")
        } else {
            callback?.onGetTezCardCodeInventoryError()
        }
        super.onPostExecute(result)
    }

    /**
     * Only failure is reported through this interface.
     */
    interface GetTezCardCodeInventoryCallback {

        fun onGetTezCardCodeInventoryError()

    }
}

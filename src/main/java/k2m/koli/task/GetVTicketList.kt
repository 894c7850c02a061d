/*
 * Downloads the tenant list from the SOAP service and replaces the vTicket records stored in the
 * local database with it. The context is used to fall back on SharedPreferences when CompanyData
 * has no location GUID or device ID, and to reach DatabaseHelper. doInBackground turns each tenant
 * element that has at least one usable field into a ModelVTicket in vTicketList. Every failure
 * becomes RESPONSE_SERVER_ERROR: a non-OK status, an error code, a missing TenantList or any
 * exception. On success, onPostExecute runs on the main thread. It clears and rewrites the table,
 * then stores the last modification timestamp.
 */
package k2m.koli.task

import android.content.Context
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import java.io.IOException
import java.util.ArrayList
import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.model.ModelVTicket
import k2m.koli.utils.Config
import k2m.koli.utils.DatabaseHelper
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.SharedPreferencesUtils
import k2m.koli.utils.TAG
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class GetVTicketList(private val context: Context) : AsyncTask<Void, Void, Int>() {

    private val URL = Config.getWsdl()
    private val vTicketList = ArrayList<ModelVTicket>()

    override fun doInBackground(vararg voids: Void): Int {
        try {
            val request = SoapObject(NAMESPACE, METHOD_NAME)
            // TextUtils.isEmpty treats both null and "" as empty, so either case falls back to the
            // value saved in SharedPreferences; the device ID below follows the same rule.
            val locationGuid = if (TextUtils.isEmpty(CompanyData.getlocGUID())) {
                SharedPreferencesUtils.readCompanyGUID(context)
            } else {
                CompanyData.getlocGUID()
            }
            val deviceId = if (TextUtils.isEmpty(CompanyData.getDeviceId())) {
                SharedPreferencesUtils.readDeviceId(context)
            } else {
                CompanyData.getDeviceId()
            }
            request.addProperty("locationGuid", locationGuid)
            request.addProperty("passwd", PASS)
            request.addProperty("deviceId", deviceId)

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            // Adds 60 * 1000 = 60000 to the configured timeout, so a configured 30000 becomes
            // 90000 for this call only.
            val httpTransport = ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout() + 60 * 1000)
            httpTransport.debug = true
            httpTransport.call(SOAP_ACTION, envelope)

            val response = envelope.response as SoapObject
            val status = response.getPropertyAsString("Status")

            val addData = response.getProperty("AddData") as SoapObject

            Log.v(TAG(), "request: ${request.name}")
            Log.v(TAG(), "response: ${httpTransport.responseDump}")
            if (status == "OK") {
                // A missing or non-numeric StatusCode becomes -1 before the lookup, so this line
                // cannot throw on bad text.
                val errorCode = ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1)
                if (errorCode == ModelError.SUCCESS) {
                    // A successful reply with no TenantList element counts as a failure, so the
                    // stored tickets are left untouched.
                    if (addData.hasProperty("TenantList")) {
                        val cardsList = addData.getProperty("TenantList") as SoapObject
                        val count = cardsList.propertyCount
                        for (i in 0 until count) {
                            val vTicket = cardsList.getProperty(i) as SoapObject
                            // Stays null until some field passes its check, so a tenant with none
                            // of the four fields adds no entry.
                            var modelVTicket: ModelVTicket? = null
                            // A field is taken only if it exists and is not the text anyType{},
                            // which ksoap2 produces for an empty element; skipped fields keep
                            // ModelVTicket's own initial values.
                            if (vTicket.hasProperty("NFCTag") && vTicket.getPropertySafelyAsString("NFCTag") != "anyType{}") {
                                modelVTicket = ModelVTicket()
                                modelVTicket.NFCTag = (vTicket.getPropertySafelyAsString("NFCTag"))
                            }
                            if (vTicket.hasProperty("VTag") && vTicket.getPropertySafelyAsString("VTag") != "anyType{}") {
                                if (modelVTicket == null) {
                                    modelVTicket = ModelVTicket()
                                }
                                modelVTicket.VTicket = (vTicket.getPropertySafelyAsString("VTag"))
                            }
                            if (vTicket.hasProperty("DedicatedSpot") && vTicket.getPropertySafelyAsString("DedicatedSpot") != "anyType{}") {
                                if (modelVTicket == null) {
                                    modelVTicket = ModelVTicket()
                                }
                                modelVTicket.DedicatedSpot = (vTicket.getPropertySafelyAsString("DedicatedSpot"))
                            }
                            if (vTicket.hasProperty("UnitNumber") && vTicket.getPropertySafelyAsString("UnitNumber") != "anyType{}") {
                                if (modelVTicket == null) {
                                    modelVTicket = ModelVTicket()
                                }
                                modelVTicket.roomNumber = (vTicket.getPrimitivePropertyAsString("UnitNumber"))
                            }

                            if (modelVTicket != null) {
                                vTicketList.add(modelVTicket)
                                Log.v(TAG(), "vTicket NFCTag = " + modelVTicket.NFCTag + "; vTicket = " + modelVTicket.VTicket + "; Spot = " + modelVTicket.DedicatedSpot
                                        + "; Room = " + modelVTicket.roomNumber)
                            }
                        }
                        return RESPONSE_SUCCESS
                    } else {
                        return RESPONSE_SERVER_ERROR
                    }
                } else {
                    return RESPONSE_SERVER_ERROR
                }
            } else {
                return RESPONSE_SERVER_ERROR
            }

        } catch (e: IOException) {
            e.printStackTrace()
            Log.v(TAG(), "IOException RESPONSE_SERVER_ERROR")
            return RESPONSE_SERVER_ERROR

        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            Log.v(TAG(), "XmlPullParserException RESPONSE_SERVER_ERROR")
            return RESPONSE_SERVER_ERROR

        } catch (e: RuntimeException) {
            e.printStackTrace()
            Log.v(TAG(), "RuntimeException RESPONSE_SERVER_ERROR")
            return RESPONSE_SERVER_ERROR

        } catch (e: Exception) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        }

    }

    override fun onPostExecute(result: Int) {
        if (result == RESPONSE_SUCCESS) {

            Log.v(TAG(), "vTicket count = " + vTicketList.size)
            val startTime: Long
            val endTime: Long
            startTime = System.currentTimeMillis()
            // Deleting first makes the table hold exactly this reply's tickets; a successful but
            // empty TenantList therefore leaves it empty. Both calls run on the main thread, and
            // their time is logged.
            DatabaseHelper.getInstance(context).deleteAllVTickets()
            DatabaseHelper.getInstance(context).saveVTicketData2(vTicketList)
            endTime = System.currentTimeMillis()
            Log.v(TAG(), "time " + (endTime - startTime) + "ms")
            // The timestamp is written only when CompanyData holds a non-empty value, which is
            // what the !! on the next line relies on.
            if (!TextUtils.isEmpty(CompanyData.getLastVipCarModification()))
                SharedPreferencesUtils.writeVTicketTimestamp(context, CompanyData.getLastVipCarModification()!!)
        }
        super.onPostExecute(result)
    }

    companion object {
        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_SERVER_ERROR = 1

        private const val METHOD_NAME = "GetTenantList"
        private const val SOAP_ACTION = "http://tempuri.org/GetTenantList"
        private const val NAMESPACE = "http://tempuri.org/"
        private const val PASS = "SERVICE_PASSWORD_PLACEHOLDER"
    }
}

/*
 * Asks the server, in one SOAP call, to remove a list of cars from the queue, and produces an
 * integer status on the background thread. Each car's id is parsed to a long and packed into a
 * nested carQueueIds object, and the call uses the configured network timeout. A StatusCode that
 * maps to SUCCESS becomes 0, one that maps to TICKET_EXISTS becomes 1, and any other code is
 * returned as sent. Any caught exception yields 3, and the task takes no callback.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import k2m.koli.CarData
import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class DeleteCarsFromQueue(private val carsToRemove: ArrayList<CarData>): AsyncTask<Void, Void, Int>() {

    companion object {
        private const val METHOD_NAME = "DeleteCarsFromQueue"
        const val SOAP_ACTION = "http://tempuri.org/$METHOD_NAME"

        /**
         * These are local codes returned by doInBackground. 0 and 1 replace mapped server codes,
         * and 3 stands for any caught exception.
         */
        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_TICKET_EXIST = 1
        private const val RESPONSE_OFFLINE_TICKET = 4
        private const val RESPONSE_SERVER_TIMEOUT = 3
    }

    override fun doInBackground(vararg params: Void?): Int {

        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)


            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD")

            request.addProperty("areaId", CompanyData.getAreaId())
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())


            // A nested object whose children all use the element name "long", one child per car.
            val carQueueIds = SoapObject("http://tempuri.org/", "carQueueIds")

            for (carData in carsToRemove) {
                // An id that does not parse as a long is sent as 0 rather than skipped, so the
                // child count equals carsToRemove.size. For example, ids "12" and "x" send 12 and
                // 0.
                carQueueIds.addProperty("long", carData.id.toLongOrNull() ?: 0)
            }


            request.addSoapObject(carQueueIds)


            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)
            // implicitTypes keeps ksoap2 from writing xsi:type attributes on the serialized
            // elements.
            envelope.implicitTypes = true


            // Unlike CloseShift, this call uses the configured timeout with nothing added.
            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), CompanyData.getNetworkTimeout())
            androidHttpTransport.debug = true

            // Invoke web service
            androidHttpTransport.call(SOAP_ACTION, envelope)
            // Get the response
            val response = envelope.response as SoapObject
            Log.v(TAG(this), "response: " + androidHttpTransport.responseDump.toString())
            val stat = response.getPropertyAsString("Status")
            Log.v("VDB", "carreg: $stat")
            val addData = response.getProperty("AddData")
            if (stat == "OK") {
                // parseInt throws on a missing or non-numeric StatusCode, and a non-object AddData
                // throws ClassCastException. In both cases the generic catch returns 3.
                var statusCode = Integer.parseInt((addData as SoapObject).getPropertyAsString("StatusCode"))
                // Only SUCCESS and TICKET_EXISTS are remapped. Any other code is returned exactly
                // as the server sent it.
                if (ModelError.getErrorByCode(statusCode) == ModelError.SUCCESS) {
                    statusCode = RESPONSE_SUCCESS
                } else if (ModelError.getErrorByCode(statusCode) == ModelError.TICKET_EXISTS) {
                    statusCode = RESPONSE_TICKET_EXIST
                }
                return statusCode
            } else {
                // When Status is not "OK", the raw StatusCode is returned without mapping.
                val statusCode = Integer.parseInt((addData as SoapObject).getPropertyAsString("StatusCode"))
                return statusCode
            }

        } catch (e: IOException) {
            // Network, parse and all other exceptions return RESPONSE_SERVER_TIMEOUT (3).
            e.printStackTrace()
            return RESPONSE_SERVER_TIMEOUT
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            return RESPONSE_SERVER_TIMEOUT
        } catch (e: Exception) {
            e.printStackTrace()
            return RESPONSE_SERVER_TIMEOUT
        }

    }

    override fun onPostExecute(result: Int?) {
        result ?: return
    }
}

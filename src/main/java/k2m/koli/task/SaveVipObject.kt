/*
 * Sends one NFC-tagged car and its VIP list to a SOAP service on a background thread, and reports
 * the result through a callback. doInBackground builds a request with location, device and PIN
 * credentials. The request also holds a "car" object with its dictionary values and a "vips" list
 * that puts the current VIPs first, then deletion markers for each entry in vipsToDelete. The
 * reply's StatusCode is mapped to a ModelError, and any thrown failure becomes CONNECTION_ERROR.
 * onPreExecute and onPostExecute call the listener on the UI thread before and after the request,
 * and updateCallback changes which listener those hooks reach.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log

import java.io.IOException
import java.util.ArrayList

import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.DateUtils
import k2m.koli.utils.TAG
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

import pl.selvario.model.ModelNfcCar
import pl.selvario.model.ModelVip

/**
 * nfcCar supplies both the car fields and the VIPs to keep, while vipsToDelete holds VIPs that are
 * sent only as IsDeleted markers. The callback may be null, and then every hook skips it.
 */
class SaveVipObject(
    private var callback: SaveVipObjectCallback?,
    private val nfcCar: ModelNfcCar,
    private val vipsToDelete: ArrayList<ModelVip>
) : AsyncTask<Void, Void, ModelError>() {

    /**
     * Replaces the listener for hooks that have not run yet. A hook that has already fired is not
     * repeated for the new listener.
     */
    fun updateCallback(callback: SaveVipObjectCallback) {
        this.callback = callback
    }

    interface SaveVipObjectCallback {
        fun onSaveVipObjectPreExecute()
        fun onSaveVipObjectSuccess()
        fun onSaveVipObjectError(error: ModelError)
    }

    override fun onPreExecute() {
        callback?.onSaveVipObjectPreExecute()
        super.onPreExecute()
    }

    /**
     * Builds the whole request in memory, makes one blocking call, and turns the reply or any
     * failure into a single ModelError for onPostExecute.
     */
    override fun doInBackground(vararg params: Void): ModelError {

        try {
            // Request
            val request = SoapObject(NAMESPACE, METHOD_NAME)

            // Properties
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty(
                "passwd",
                "YOUR_SERVICE_PASSWORD"
            )
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())

            val modelNfcCar = SoapObject()
            modelNfcCar.addProperty("Id", nfcCar.id)
            modelNfcCar.addProperty("NFCTag", nfcCar.nfcTag)
            modelNfcCar.addProperty("Plate", nfcCar.plate)
            // LastContact is always sent empty by this task, whatever nfcCar holds.
            modelNfcCar.addProperty("LastContact", null)


            var header = PropertyInfo()
            header.name = "Values"

            var arrayList = SoapObject(NAMESPACE, "Values")
            for (vipCarValue in nfcCar.vipCarValues) {
                // Values whose LocalizedDictItemId is 0 are left out, so a car that has only such
                // values sends an empty Values element.
                if(vipCarValue.localizedDictItemId != 0L) {
                    val payloadHeader = PropertyInfo()
                    payloadHeader.name = "VipCarValue"

                    val payload = SoapObject(NAMESPACE, "VipCarValue")
                    payload.addProperty("LocalizedDictId", vipCarValue.localizedDictId)
                    payload.addProperty("LocalizedDictItemId", vipCarValue.localizedDictItemId)
                    payloadHeader.value = payload

                    arrayList.addProperty(payloadHeader)
                }
            }
            header.value = arrayList
            modelNfcCar.addProperty(header)
            // Elements
            val element = PropertyInfo()
            element.name = "car"
            element.value = modelNfcCar
            request.addProperty(element)


            // Offset added to the server time so that each VIP gets a distinct AndroidGuid
            var vipId = 100
            // ModelVip elements
            header = PropertyInfo()
            header.name = "vips"

            arrayList = SoapObject(NAMESPACE, "vips")
            for (vip in nfcCar.vips) {
                val payloadHeader = PropertyInfo()
                payloadHeader.name = "Vip"

                val payload = SoapObject(NAMESPACE, "Vip")
                // A VipId of 0 is sent as a null VipId instead of the number 0.
                if(vip.vipId == 0L) {
                    payload.addProperty("VipId", null)
                } else {
                    payload.addProperty("VipId", vip.vipId)
                }
                // The offset grows by 100 per entry across both loops. With two kept VIPs and one
                // deletion, the entries get server time plus 100, 200 and 300.
                payload.addProperty(
                    "AndroidGuid",
                    DateUtils.getCurrentServerTimeMillis() + vipId
                )
                payload.addProperty("Phone", vip.phone)
                payload.addProperty("Name", vip.name)
                payload.addProperty("FirstName", vip.firstName)
                payload.addProperty("IsDeleted", 0)
                payloadHeader.value = payload

                vipId += 100;

                arrayList.addProperty(payloadHeader)
            }
            // Deletion entries carry only VipId, AndroidGuid and IsDeleted = 1, with no name or
            // phone. They are added to the same vips element after the kept VIPs.
            for (entry in vipsToDelete) {
                val payloadHeader = PropertyInfo()
                payloadHeader.name = "Vip"
                val payload = SoapObject(NAMESPACE, "Vip")
                payload.addProperty("VipId", entry.vipId)
                payload.addProperty(
                    "AndroidGuid",
                    DateUtils.getCurrentServerTimeMillis() + vipId
                )
                payload.addProperty("IsDeleted", 1)
                payloadHeader.value = payload
                vipId += 100;
                arrayList.addProperty(payloadHeader)
            }

            header.value = arrayList
            request.addProperty(header)

            // Envelope
            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.implicitTypes = true // <-- no type attributes are written for complex objects
            envelope.dotNet = true // <-- because we are using a web service from a .NET server
            envelope.setOutputSoapObject(request)

            //  Transport
            val transport = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), CompanyData.getNetworkTimeout())

            transport.debug = true
            transport.call(SOAP_ACTION, envelope)
            Log.v(TAG(this@SaveVipObject), "response: " + transport.responseDump)

            // If the response or AddData is not a SoapObject, the cast throws ClassCastException,
            // a RuntimeException, which is reported below as CONNECTION_ERROR.
            val bodyIn = envelope.response as SoapObject

            val status = bodyIn.getPropertyAsString("Status")
            val addData = bodyIn.getProperty("AddData") as SoapObject

            // Both branches return the ModelError mapped from StatusCode, so Status on its own
            // never decides the result. A missing or non-numeric StatusCode is mapped as -1.
            if (status == "OK") {
                // We can move forward
                return if (ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")
                        ?.toIntOrNull() ?: -1) === ModelError.SUCCESS
                ) {
                    ModelError.SUCCESS
                } else {
                    ModelError.getErrorByCode(
                        addData.getPropertyAsString("StatusCode")?.toIntOrNull()
                            ?: -1
                    )
                }
            } else {
                return ModelError.getErrorByCode(
                    addData.getPropertyAsString("StatusCode")
                        ?.toIntOrNull()
                        ?: -1
                )
            }
        } catch (e: IOException) {
            // Every failure, from network and XML errors to OutOfMemoryError, is returned as
            // CONNECTION_ERROR instead of being thrown, so onPostExecute always runs with a value.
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
     * Only the SUCCESS instance, compared by identity, reaches the success handler. Any other
     * ModelError goes to the error handler unchanged.
     */
    override fun onPostExecute(result: ModelError) {
        if (result === ModelError.SUCCESS) {
            // If the success handler throws NullPointerException, the error handler is called
            // instead, with SUCCESS as its argument.
            try {
                callback?.onSaveVipObjectSuccess()
            } catch (e: NullPointerException) {
                callback?.onSaveVipObjectError(result)
            }

        } else {
            callback?.onSaveVipObjectError(result)
        }
        super.onPostExecute(result)
    }

    companion object {

        private const val NAMESPACE = "http://tempuri.org/"
        private const val METHOD_NAME = "SaveVipObject"
        /**
         * The SOAP action is the namespace followed directly by the method name.
         */
        private const val SOAP_ACTION = NAMESPACE + METHOD_NAME
    }
}

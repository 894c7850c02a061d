/*
 * Builds one SaveTenant SOAP request on a background thread and reports the outcome to a
 * SaveVipObjectCallback on the main thread. doInBackground reads identity data from CompanyData
 * and adds the NFC car with its dictionary values, the car's VIPs and the VIPs being removed, the
 * tenant record and the print options. It posts the request through
 * ForcedOfflineHttpTLSTransportSE and turns the response's StatusCode into a ModelError. The
 * callback can be replaced through updateCallback while the task runs, so the result goes to
 * whichever callback is set when onPostExecute fires. Any thrown error becomes CONNECTION_ERROR
 * instead of propagating.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log

import java.io.IOException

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
import pl.selvario.model.ModelTenant
import pl.selvario.model.ModelVip

/**
 * The two print flags are sent as 1 or 0. callback is nullable, and when it is null the
 * pre-execute notice and the result are both dropped.
 */
class SaveTenant(
        private var callback: SaveVipObject.SaveVipObjectCallback?,
        private val nfcCar: ModelNfcCar,
        private val vipsToDelete: ArrayList<ModelVip>,
        private val tenant: ModelTenant,
        private val printXpressSticker: Boolean,
        private val printKeyChain: Boolean
) : AsyncTask<Void, Void, ModelError>() {

    companion object {
        private const val SOAP_ACTION = "http://tempuri.org/SaveTenant"
        private const val METHOD_NAME = "SaveTenant"
    }

    /**
     * Only affects calls made after it, so a task already past onPreExecute delivers its result to
     * the new callback and nothing to the old one.
     */
    fun updateCallback(callback: SaveVipObject.SaveVipObjectCallback) {
        this.callback = callback
    }

    override fun onPreExecute() {
        callback?.onSaveVipObjectPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg p0: Void?): ModelError {
        try {
            // The credential fields are read from CompanyData when the task runs, not when it is
            // constructed.
            val request = SoapObject("http://tempuri.org/", METHOD_NAME).apply {
                addProperty("locationGuid", CompanyData.getlocGUID())
                addProperty("passwd", "PASSWD_PLACEHOLDER")
                addProperty("deviceId", CompanyData.getDeviceId())
                addProperty("pin", CompanyData.getPin())
            }

            // The car element has no namespace or name of its own; it gets the name "car" only
            // when it is wrapped in a PropertyInfo below. LastContact is always added with a null
            // value.
            val car = SoapObject().apply {
                addProperty("Id", nfcCar.id)
                addProperty("NFCTag", nfcCar.nfcTag)
                addProperty("Plate", nfcCar.plate)
                addProperty("LastContact", null)
            }

            PropertyInfo().let { pi ->
                pi.name = "Values"
                SoapObject("http://tempuri.org/", "Values").let { values ->
                    nfcCar.vipCarValues.forEach {
                        // A value whose localizedDictItemId is 0 is left out. If every value is 0,
                        // the Values element is still attached, but it is empty.
                        if (it.localizedDictItemId != 0L) {
                            PropertyInfo().let { vipCarValue ->
                                vipCarValue.name = "VipCarValue"
                                SoapObject("http://tempuri.org/", "VipCarValue").let { vipCarValueObject ->
                                    vipCarValueObject.addProperty("LocalizedDictId", it.localizedDictId)
                                    vipCarValueObject.addProperty("LocalizedDictItemId", it.localizedDictItemId)
                                    vipCarValue.value = vipCarValueObject
                                    values.addProperty(vipCarValue)
                                }
                            }
                        }
                    }
                    pi.value = values
                }
                car.addProperty(pi)
            }

            request.addProperty(PropertyInfo().let {
                it.name = "car"
                it.value = car
                it
            })

            // The vips element first holds every VIP currently on the car and then every entry of
            // vipsToDelete. All of them use the element name Vip, and only IsDeleted (0 or 1)
            // tells them apart.
            request.addProperty(PropertyInfo().let { vips ->
                vips.name = "vips"

                SoapObject("http://tempuri.org/", "vips").let { vipsValues ->
                    nfcCar.vips.forEach {

                        SoapObject("http://tempuri.org/", "Vip").apply {
                            // A vipId of 0 is sent as null instead of 0.
                            if (it.vipId == 0L) {
                                addProperty("VipId", null)
                            } else {
                                addProperty("VipId", it.vipId)
                            }
                            // Each Vip calls DateUtils separately, so AndroidGuid values within
                            // one request can differ, or they can repeat within the same
                            // millisecond.
                            addProperty("AndroidGuid", DateUtils.getCurrentServerTimeMillis())
                            addProperty("Phone", it.phone)
                            addProperty("Name", it.name)
                            addProperty("FirstName", it.firstName)
                            addProperty("IsDeleted", 0)
                        }.let {
                            PropertyInfo().let { info ->
                                info.name = "Vip"
                                info.value = it
                                vipsValues.addProperty(info)
                            }
                        }
                    }

                    // Removed VIPs carry only the id, AndroidGuid and IsDeleted=1. Their vipId is
                    // sent unchanged, even when it is 0.
                    vipsToDelete.forEach {
                        SoapObject("http://tempuri.org/", "Vip").apply {
                            addProperty("VipId", it.vipId)
                            addProperty("AndroidGuid", DateUtils.getCurrentServerTimeMillis())
                            addProperty("IsDeleted", 1)
                        }.let {
                            PropertyInfo().let { info ->
                                info.name = "Vip"
                                info.value = it
                                vipsValues.addProperty(info)
                            }
                        }
                    }
                    vips.value = vipsValues
                }
                vips
            })

            SoapObject().apply {
                addProperty("AreaId", CompanyData.getAreaId())
                // A make or color id of 0 is sent as null. For example, colorId 0 gives
                // ColorItemId=null, while colorId 7 gives 7.
                addProperty("MakeItemId", if (tenant.makeId == 0) null else tenant.makeId)
                addProperty("ColorItemId", if (tenant.colorId == 0) null else tenant.colorId)
                addProperty("Plate", tenant.plate)
                // DedicatedSpot is added only when the CompanyData flag equals 1; with any other
                // value the element is omitted.
                if (CompanyData.getIsDedicatedSpotEnabled() == 1) {
                    addProperty("DedicatedSpot", tenant.dedicatedSpot)
                }
                // Drivers are mapped by list position to the First to Fourth fields. A list of two
                // drivers fills only First and Second, entries past index 3 are ignored, and a
                // null list adds no driver fields.
                tenant.drivers?.let {
                    it.getOrNull(0)?.let {
                        addProperty("FirstDriverPhoneNo", it.phoneToSend)
                        addProperty("FirstDriverOriginalPhoneNo", it.phone)
                        addProperty("FirstDriverFirstName", it.firstName)
                        addProperty("FirstDriverLastName", it.lastName)
                    }
                    it.getOrNull(1)?.let {
                        addProperty("SecondDriverPhoneNo", it.phoneToSend)
                        addProperty("SecondDriverOriginalPhoneNo", it.phone)
                        addProperty("SecondDriverFirstName", it.firstName)
                        addProperty("SecondDriverLastName", it.lastName)
                    }
                    it.getOrNull(2)?.let {
                        addProperty("ThirdDriverPhoneNo", it.phoneToSend)
                        addProperty("ThirdDriverOriginalPhoneNo", it.phone)
                        addProperty("ThirdDriverFirstName", it.firstName)
                        addProperty("ThirdDriverLastName", it.lastName)
                    }
                    it.getOrNull(3)?.let {
                        addProperty("FourthDriverPhoneNo", it.phoneToSend)
                        addProperty("FourthDriverOriginalPhoneNo", it.phone)
                        addProperty("FourthDriverFirstName", it.firstName)
                        addProperty("FourthDriverLastName", it.lastName)
                    }
                }
                addProperty("Company", tenant.company)
                addProperty("UnitNumber", tenant.unitNumber)
                addProperty("LandlinePhone", tenant.landlinePhone)
                addProperty("parkingRate", tenant.parkingRate)
                // validTo is omitted when it is null rather than added with a null value.
                tenant.validTo?.let {
                    addProperty("validTo", it)
                }
                addProperty("pricingId", tenant.pricingId)
                addProperty("vTagNumber", tenant.vTicket)
                addProperty("CustomField", tenant.customField)
                addProperty("TransponderId", tenant.transponderId)
            }.let {
                PropertyInfo().let { tenantParam ->
                    tenantParam.name = "tenant"
                    tenantParam.value = it
                    request.addProperty(tenantParam)
                }
            }

            // ActionGuid uses the same server-time source as the Vip AndroidGuid values, but it
            // comes from a separate call.
            SoapObject().apply {
                addProperty("PrintKeyChain", if (printKeyChain) 1 else 0)
                addProperty("PrintXPressSticker", if (printXpressSticker) 1 else 0)
                addProperty("ActionGuid", DateUtils.getCurrentServerTimeMillis())
            }.let {
                PropertyInfo().let { tenantParam ->
                    tenantParam.name = "tenantPrintInfo"
                    tenantParam.value = it
                    request.addProperty(tenantParam)
                }
            }

            // With implicitTypes set, kSOAP2 does not write type attributes for complex objects.
            // The dotNet flag makes it use the namespace layout expected by .NET services.
            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11).apply {
                implicitTypes = true
                dotNet = true
                setOutputSoapObject(request)
            }

            // debug is switched on so that responseDump is filled for the log line below.
            val httpTransportSE = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), CompanyData.getNetworkTimeout()).apply {
                debug = true
            }

            httpTransportSE.call(SOAP_ACTION, envelope)

            Log.v(TAG(this), "response: " + httpTransportSE.responseDump)

            // The response must be a SoapObject that has Status and AddData. If it has any other
            // shape, the cast or lookup throws, and the catch blocks below turn that into
            // CONNECTION_ERROR.
            val response = envelope.response as SoapObject
            val status = response.getPropertyAsString("Status")
            val addData = response.getProperty("AddData") as SoapObject

            // The result depends on StatusCode in both branches. A null or non-numeric code
            // becomes -1, so "abc" maps to getErrorByCode(-1). A Status other than OK returns
            // whatever that code maps to.
            return if (status == "OK") {
                if (ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1) == ModelError.SUCCESS) {
                    ModelError.SUCCESS
                } else {
                    ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1)
                }
            } else {
                ModelError.getErrorByCode(addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1)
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
     * A NullPointerException thrown by the success callback is turned into an error callback that
     * carries SUCCESS as its value.
     */
    override fun onPostExecute(result: ModelError) {
        if (result == ModelError.SUCCESS) {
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
}

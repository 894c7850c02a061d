/*
 * Looks up the car bound to a scanned NFC tag through a SOAP call on a background thread and
 * builds a ModelNfcCar from the reply, with its messages, dictionary values, assigned VIPs,
 * current damages and historic damages. onPreExecute notifies the callback first, and
 * doInBackground then sends the request and fills the nfcCar and messages fields. onPostExecute
 * reads those fields once the work is done. doInBackground returns 0 only after the whole reply
 * has been parsed; any other result is a service status code or RESPONSE_SERVER_ERROR, and
 * onPostExecute sends it to the error callback.
 */
package k2m.koli.task

import android.graphics.Point
import android.os.AsyncTask
import android.util.Log

import java.io.IOException
import java.text.SimpleDateFormat

import k2m.koli.CompanyData
import k2m.koli.NfcServer.VipMessage
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.DamageUtils
import k2m.koli.utils.DateUtils
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.TAG

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

import pl.selvario.model.ModelCarDamage
import pl.selvario.model.ModelNfcCar
import pl.selvario.model.ModelVip
import pl.selvario.model.ModelVipCarValue
import pl.selvario.model.PhotoData

/**
 * nfcTag is sent in the request and handed back on error, so the caller can tell which scan
 * failed.
 */
class GetVipCar(private val callback: GetVipCarCallback, private val nfcTag: Long) : AsyncTask<Void, Void, Int>() {

    private val URL: String
    /**
     * Set only when the service reports OK and the status code maps to ModelError.SUCCESS; the
     * callback receives it only when doInBackground returns 0.
     */
    private var nfcCar: ModelNfcCar? = null
    private val dateFormat: SimpleDateFormat
    /**
     * Filled in doInBackground and passed to onGetVipCarSuccess; it stays empty when the car has
     * no MessageList.
     */
    private val messages: ArrayList<VipMessage>
    private var id: Long = 0

    init {
        URL = Config.getWsdl()
        dateFormat = DateUtils.getSimpleDateFormat("MM/d/yyyy hh:mm:ss a")
        messages = ArrayList()
        Thread.currentThread().name = METHOD_NAME
    }

    override fun onPreExecute() {
        callback.onGetVipCarPreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): Int {
        try {
            // The request carries the service credential, the location, device, pin and area
            // values from CompanyData, and the scanned tag.
            val request = SoapObject(NAMESPACE, METHOD_NAME)
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("deviceId", CompanyData.getDeviceId())
            request.addProperty("pin", CompanyData.getPin())
            request.addProperty("nfcTag", nfcTag)
            request.addProperty("areaId", CompanyData.getAreaId())

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            // Tells ksoap2 to serialize the request in the form expected by a .NET SOAP service.
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)

            val timeout = CompanyData.getNetworkTimeout()

            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(URL, timeout)
            androidHttpTransport.debug = true

            val obj: Any?
            var soapObject: SoapObject
            // Blocks this worker thread. A network failure throws IOException and malformed XML
            // throws XmlPullParserException; both end in RESPONSE_SERVER_ERROR.
            androidHttpTransport.call(SOAP_ACTION, envelope)
            obj = envelope.response
            // If the response is not a SoapObject, the cast throws ClassCastException, a
            // RuntimeException, which also yields RESPONSE_SERVER_ERROR.
            soapObject = obj as SoapObject

            val statusS = soapObject.getPropertyAsString("Status")

            // AddData is read before the status check because both branches need its StatusCode.
            val addData = soapObject.getProperty("AddData") as SoapObject

            Log.v(TAG(this), "response: ${androidHttpTransport.responseDump}")

            // There are two levels of status. "OK" in Status means the call itself went through,
            // and AddData.StatusCode holds the business result.
            if (statusS == "OK") {//status OK
                // A missing or non-numeric StatusCode becomes -1 before it is mapped to a
                // ModelError.
                val status = addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                val error = ModelError.getErrorByCode(status)
                if (error == ModelError.SUCCESS) {
                    // Any code other than success is returned as is from the else branch, and the
                    // car is not parsed.
                    val car = addData.getProperty("Car") as SoapObject

                    if (car.hasProperty("MessageList")) {
                        val vipMessages = car.getProperty("MessageList") as SoapObject
                        val vipMessagesCount = vipMessages.propertyCount
                        var vipMessageTmp: SoapObject
                        var s: VipMessage

                        for (i in 0 until vipMessagesCount) {
                            vipMessageTmp = vipMessages.getProperty(i) as SoapObject
                            s = VipMessage()
                            // A missing or non-numeric message Id becomes -1; the text is stored
                            // as received.
                            s.id = vipMessageTmp.getPropertySafelyAsString("Id")?.toLongOrNull() ?: -1
                            s.message = vipMessageTmp.getPropertySafelyAsString("Message")
                            messages.add(s)
                        }
                    }

                    nfcCar = ModelNfcCar()
                    nfcCar?.nfcTag = nfcTag
                    nfcCar?.plate = car.getPropertyAsString("Plate")
                    nfcCar?.id = car.getPropertyAsString("Id")?.toLongOrNull() ?: -1
                    // An empty element comes through as the text "anyType{}", so it is replaced by
                    // null and callers see no plate.
                    if (nfcCar?.plate == "anyType{}") {
                        nfcCar?.plate = null
                    }

                    val assignedPricingId = car.getPropertySafelyAsString("AssignedPricingId")
                    // Assigned only when the value is present and not the empty-element text; a
                    // non-numeric value becomes -1, otherwise the ModelNfcCar default stays.
                    if (assignedPricingId != null && assignedPricingId.isNotEmpty() && assignedPricingId != "anyType{}") {
                        try {
                            nfcCar?.assignedPricingId = assignedPricingId.toLongOrNull() ?: -1
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                    }

                    val lastContact = car.getPropertySafelyAsString("LastContact")
                    if (lastContact != null && lastContact.isNotEmpty() && lastContact != "anyType{}") {
                        // A value that does not match the pattern throws ParseException, which
                        // reaches the outer catch and fails the whole lookup with
                        // RESPONSE_SERVER_ERROR.
                        nfcCar?.lastContact = DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(lastContact)
                    } else {
                        nfcCar?.lastContact = null
                    }

                    var values: SoapObject
                    val carValues = ArrayList<ModelVipCarValue>()
                    var carValue: ModelVipCarValue
                    // Each child of Values carries a dictionary id and an item id; a missing or
                    // non-numeric id becomes 0 here, not -1.
                    val nCarValues = car.getProperty("Values") as SoapObject
                    val cVCount = nCarValues.propertyCount
                    for (i in 0 until cVCount) {
                        carValue = ModelVipCarValue()
                        values = nCarValues.getProperty(i) as SoapObject
                        carValue.localizedDictId = values.getPropertySafelyAsString("LocalizedDictId")?.toLongOrNull()
                                ?: 0
                        carValue.localizedDictItemId = values.getPropertySafelyAsString("LocalizedDictItemId")?.toLongOrNull()
                                ?: 0
                        carValues.add(carValue)
                    }
                    nfcCar?.vipCarValues = carValues

                    var tVip: SoapObject
                    var vip: ModelVip
                    val vips = ArrayList<ModelVip>()
                    val aVips = car.getProperty("AssignedVips") as SoapObject
                    val vCount = aVips.propertyCount
                    for (i in 0 until vCount) {
                        vip = ModelVip()
                        tVip = aVips.getProperty(i) as SoapObject
                        // VIP ids also default to 0 when missing or non-numeric.
                        vip.vipId = tVip.getPropertySafelyAsString("VipId")?.toLongOrNull() ?: 0
                        vip.androidGuid = tVip.getPropertySafelyAsString("AndroidGuid")?.toLongOrNull() ?: 0
                        vip.phone = tVip.getPropertySafelyAsString("Phone")
                        vip.name = tVip.getPropertySafelyAsString("Name")
                        if (tVip.hasProperty("FirstName")) {
                            // FirstName is read only when the element exists, and a null value
                            // becomes an empty string.
                            vip.firstName = tVip.getPropertySafelyAsString("FirstName") ?: ""
                        }
                        if (vip.name == "anyType{}") {
                            vip.name = ""
                        }
                        if (vip.firstName == "anyType{}") {
                            vip.firstName = ""
                        }
                        // When no first name came but the name has a space, the name is split. The
                        // last word becomes the name and the others, joined by single spaces,
                        // become the first name. For example, "A B C" gives firstName "A B" and
                        // name "C", and "A B" gives "A" and "B".
                        if (vip.firstName.isNullOrEmpty() && vip.name != null && vip.name!!.contains(" ")) {
                            val name = vip.name!!.split(" ".toRegex()).toTypedArray()
                            if (name.size >= 1) {
                                vip.name = name[name.size - 1]
                                val lastIndex = name.size
                                val builder = StringBuilder()
                                val last = lastIndex - 1
                                for (i2 in 0 until last) {
                                    builder.append(name[i2])
                                    // Skips the space after the last word of the first name, so no
                                    // trailing space is left.
                                    if (i2 != lastIndex - 2) {
                                        builder.append(" ")
                                    }
                                }
                                vip.firstName = builder.toString()
                            }
                        }
                        vips.add(vip)
                    }
                    nfcCar?.vips = vips

                    var cdSO: SoapObject?
                    var cd: ModelCarDamage
                    val carDamages = ArrayList<ModelCarDamage>()
                    // CarDamageDesc sits on AddData, not on Car.
                    val carDamagesSO = addData.getProperty("CarDamageDesc") as SoapObject
                    val dCount = carDamagesSO.propertyCount
                    for (i in 0 until dCount) {
                        cd = ModelCarDamage()
                        cdSO = carDamagesSO.getProperty(i) as SoapObject

                        cd.id = cdSO.getPropertySafelyAsString("Id")?.toLongOrNull() ?: -1
                        cd.damageType = ModelCarDamage.DamageType.getTypeByCode(
                                cdSO.getPropertySafelyAsString("CarDamageType")?.toIntOrNull() ?: -1)
                        // Importance uses getPropertyAsString instead of the safe variant; a
                        // missing or non-numeric value becomes -1.
                        cd.setDamageImportant(cdSO.getPropertyAsString("CarDamageImportant")?.toIntOrNull() ?: -1)
                        cd.damageDescription = cdSO.getPrimitivePropertyAsString("CarDamageDescription")
                        // damageDescriptionId is taken from the same Id element as cd.id.
                        cd.damageDescriptionId = cdSO.getPropertySafelyAsString("Id")?.toLongOrNull() ?: -1
                        if (cdSO.getPropertySafelyAsString("CreateDate").isNotEmpty()
                                && cdSO.getPropertySafelyAsString("CreateDate") != "anyType{}") {
                            // The date is parsed only when the text is present and is not the
                            // empty-element text; a ParseException fails the whole lookup.
                            cd.createDate = dateFormat.parse(cdSO.getPropertySafelyAsString("CreateDate"))
                        }

                        if (cdSO.getPropertySafelyAsString("DeleteDate").isNotEmpty()
                                && cdSO.getPropertySafelyAsString("DeleteDate") != "anyType{}") {
                            cd.deleteDate = dateFormat.parse(cdSO.getPropertySafelyAsString("DeleteDate"))
                        }

                        // Only current damages are flagged as VIP; historic damages below are not.
                        cd.setIsVip(1)

                        // Integer.parseInt throws NumberFormatException on a missing or
                        // non-numeric coordinate. It is caught as a RuntimeException, so one bad
                        // damage turns the whole result into RESPONSE_SERVER_ERROR.
                        val coordX = Integer.parseInt(cdSO.getPropertySafelyAsString("CoordX"))
                        val coordY = Integer.parseInt(cdSO.getPropertySafelyAsString("CoordY"))

                        cd.carPlace = Point(coordX, coordY)

                        val photos = ArrayList<PhotoData>()
                        // PhotoList is required for current damages. Each child is a photo id
                        // string, and the photo is tied to its damage through cd.id.
                        val photoSO = cdSO.getProperty("PhotoList") as SoapObject
                        val phCount = photoSO.propertyCount
                        for (j in 0 until phCount) {
                            val p = PhotoData()
                            val idS = photoSO.getPropertyAsString(j)
                            p.id = idS?.toLongOrNull() ?: -1
                            p.modelCarDamageId = cd.id
                            photos.add(p)
                        }
                        cd.photos = photos

                        carDamages.add(cd)
                    }
                    nfcCar?.damages = DamageUtils.merge(carDamages)

                    //historic damages
                    val historicCarDamages = ArrayList<ModelCarDamage>()
                    // Historic entries are parsed the same way as current ones, except for the VIP
                    // flag and the optional photo list.
                    val historicCarDamagesSO = addData.getProperty("CarDamageHistory") as SoapObject
                    val dhCount = historicCarDamagesSO.propertyCount
                    for (i in 0 until dhCount) {
                        cd = ModelCarDamage()
                        cdSO = historicCarDamagesSO.getProperty(i) as SoapObject
                        cd.id = cdSO.getPropertySafelyAsString("Id")?.toLongOrNull() ?: -1
                        cd.damageType = ModelCarDamage.DamageType.getTypeByCode(
                                cdSO.getPropertySafelyAsString("CarDamageType")?.toIntOrNull() ?: -1)
                        cd.setDamageImportant(cdSO.getPropertyAsString("CarDamageImportant")?.toIntOrNull() ?: -1)
                        cd.damageDescription = cdSO.getPrimitivePropertyAsString("CarDamageDescription")
                        cd.damageDescriptionId = cdSO.getPropertySafelyAsString("Id")?.toLongOrNull() ?: -1
                        if (cdSO.getPropertySafelyAsString("CreateDate").isNotEmpty()
                                && cdSO.getPropertySafelyAsString("CreateDate") != "anyType{}") {
                            cd.createDate = dateFormat.parse(cdSO.getPropertySafelyAsString("CreateDate"))
                        }

                        if (cdSO.getPropertySafelyAsString("DeleteDate").isNotEmpty()
                                && cdSO.getPropertySafelyAsString("DeleteDate") != "anyType{}") {
                            cd.deleteDate = dateFormat.parse(cdSO.getPropertySafelyAsString("DeleteDate"))
                        }

                        val coordX = Integer.parseInt(cdSO.getPropertySafelyAsString("CoordX"))
                        val coordY = Integer.parseInt(cdSO.getPropertySafelyAsString("CoordY"))

                        cd.carPlace = Point(coordX, coordY)

                        // A historic damage may lack PhotoList, in which case cd.photos keeps
                        // whatever ModelCarDamage starts with.
                        if (cdSO.hasProperty("PhotoList")) {
                            val photos = ArrayList<PhotoData>()
                            val photoSO = cdSO.getProperty("PhotoList") as SoapObject
                            val phCount = photoSO.propertyCount
                            for (j in 0 until phCount) {
                                val p = PhotoData()
                                val idS = photoSO.getPropertyAsString(j)
                                p.id = idS?.toLongOrNull() ?: -1
                                p.modelCarDamageId = cd.id
                                photos.add(p)
                            }
                            cd.photos = photos
                        }

                        historicCarDamages.add(cd)
                    }
                    nfcCar?.damagesHistoric = historicCarDamages

                    // Equals RESPONSE_SUCCESS, the only value onPostExecute treats as success.
                    return 0//ok
                } else {
                    return status
                }
            } else {
                // When Status is not "OK", AddData's StatusCode is returned, or -1 when it is
                // missing or non-numeric.
                return addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
            }
        } catch (e: IOException) {
            // Every caught exception type maps to RESPONSE_SERVER_ERROR after its stack trace is
            // printed. The specific catches come first, and Exception catches anything else.
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: RuntimeException) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: Exception) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        }

    }

    /**
     * Runs on the UI thread after doInBackground. nfcCar and messages are only read here, after
     * the background work has finished writing them.
     */
    override fun onPostExecute(response: Int) {
        if (response == RESPONSE_SUCCESS)
            callback.onGetVipCarSuccess(nfcCar, messages)
        else
            callback.onGetVipCarServerError(response, nfcTag)
        super.onPostExecute(response)
    }

    /**
     * onGetVipCarPreExecute is called before the request, then exactly one of the success or error
     * methods is called per run.
     */
    interface GetVipCarCallback {
        /**
         * On success nfcCar has been set; messages may be empty.
         */
        fun onGetVipCarSuccess(nfcCar: ModelNfcCar?, messages: ArrayList<VipMessage>)
        /**
         * responseCode is either a service status code, -1 or RESPONSE_SERVER_ERROR.
         */
        fun onGetVipCarServerError(responseCode: Int, nfcTag: Long)
        fun onGetVipCarPreExecute()
    }

    companion object {
        private const val NAMESPACE = "http://tempuri.org/"
        private const val METHOD_NAME = "GetVipCar"
        /**
         * The SOAP action is the namespace followed by the method name.
         */
        private const val SOAP_ACTION = NAMESPACE + METHOD_NAME

        private const val RESPONSE_SUCCESS = 0
        /**
         * The service's own status codes are passed back as they are, so this value is one of
         * several error results the callback may receive.
         */
        private const val RESPONSE_SERVER_ERROR = 1
    }
}

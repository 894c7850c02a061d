/*
 * Fetches the damage records of one car from a SOAP web service on a background thread and hands
 * the parsed results to a callback on the main thread. The AsyncTask lifecycle sets the order:
 * onPreExecute notifies the caller, doInBackground sends the request and fills the instance lists,
 * then returns a status code, and onPostExecute routes that code to the success or error callback.
 * The lists are written only in doInBackground and read only in onPostExecute, so one instance
 * serves one run. Current damages keep only the photos that trimPhotos lets through, while history
 * damages get their photos matched against a separate photo history list.
 */
package k2m.koli.task

import android.graphics.Point
import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import java.util.Calendar
import java.util.Date
import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.model.ModelPhotoHistory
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
import pl.selvario.model.PhotoData

/**
 * carId is sent in the request and copied into every parsed damage and photo link; when callback
 * is null the task still runs, but its results go nowhere.
 */
class GetCarDamage(
    private val carId: Long,
    private val callback: GetCarDamageCallback?
) : AsyncTask<Void, Void, Int>() {

    companion object {
        /**
         * Results of doInBackground share one Int with server StatusCode values passed through on
         * failure; onPostExecute treats only RESPONSE_SUCCESS as success.
         */
        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_SERVER_ERROR = 1
        private const val METHOD_NAME = "GetCarDamageDesc"
        private const val SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME
    }

    /**
     * Expects month, unpadded day, four-digit year and a 12-hour time with an AM/PM marker; one
     * instance parses every timestamp in doInBackground.
     */
    private val dateFormat = DateUtils.getSimpleDateFormat("MM/d/yyyy hh:mm:ss a")
    /**
     * Current damages, merged by DamageUtils.merge before delivery, while listHistories below is
     * delivered as parsed.
     */
    private val listDamages = ArrayList<ModelCarDamage>()
    private val listHistories = ArrayList<ModelCarDamage>()
    private val listPhotos = ArrayList<ModelPhotoHistory>()

    override fun onPreExecute() {
        // Runs on the main thread before doInBackground starts.
        callback?.onGetCarDamagePreExecute()
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void): Int {

        try {
            // Property names must match the service's parameter names; values come from
            // CompanyData except carId.
            val loadCarDamage = SoapObject("http://tempuri.org/", METHOD_NAME).apply {
                addProperty("locationGuid", CompanyData.getlocGUID())
                addProperty("passwd", "PASSWORD_PLACEHOLDER")
                addProperty("deviceId", CompanyData.getDeviceId())
                addProperty("pin", CompanyData.getPin())
                addProperty("carId", carId)
            }

            val soapEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11).apply {
                // dotNet makes ksoap2 encode the request in the form a .NET SOAP service expects.
                dotNet = true
                setOutputSoapObject(loadCarDamage)
            }

            val androidHttpTransport = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), CompanyData.getNetworkTimeout()).apply {
                debug = true
            }
            // Blocks until the response arrives or the configured timeout ends; network failures
            // surface as IOException, caught below.
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope)
            Log.v(TAG(), "request: $METHOD_NAME carId: $carId")
            Log.v(TAG(), "response received for $METHOD_NAME")

            // The reply has a top-level Status and an AddData object with its own StatusCode; both
            // must report success before any parsing.
            val response: SoapObject = soapEnvelope.response as SoapObject
            val rStatus: String? = response.getPropertyAsString("Status")
            val responseAddData = response.getProperty("AddData") as SoapObject

            if (rStatus == "OK") {

                // A missing or non-numeric StatusCode becomes -1 before the ModelError lookup.
                if (ModelError.getErrorByCode(responseAddData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1) == ModelError.SUCCESS) {
                    Log.v(TAG(), "Status " + responseAddData.getPropertyAsString("Status") + " StatusCode: " + responseAddData.getPropertyAsString("StatusCode"))
                    val list = responseAddData.getProperty("CarDamageDesc") as SoapObject
                    for (idx1 in 0 until list.propertyCount) {
                        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so this
                        // return only stops parsing early.
                        if (isCancelled) {
                            return RESPONSE_SERVER_ERROR
                        }
                        val damage = ModelCarDamage()
                        val soap = list.getProperty(idx1) as SoapObject

                        damage.carId = carId
                        // A missing or non-numeric Id becomes -1, and the same value is stored as
                        // damageDescriptionId.
                        damage.id = soap.getPropertySafelyAsString("Id")?.toLongOrNull() ?: -1
                        damage.damageType = ModelCarDamage.DamageType.getTypeByCode(soap.getPropertySafelyAsString("CarDamageType")?.toIntOrNull() ?: -1)
                        damage.damageImportant = soap.getPropertyAsString("CarDamageImportant")?.toIntOrNull() ?: -1
                        damage.damageDescription = soap.getPrimitivePropertyAsString("CarDamageDescription")
                        damage.damageDescriptionId = soap.getPropertySafelyAsString("Id")?.toLongOrNull() ?: -1

                        // ksoap2 renders an empty element as "anyType{}", so a date is parsed only
                        // when the text is non-empty and not that marker; otherwise the field is
                        // left as it was.
                        if (soap.getPropertySafelyAsString("CreateDate").length > 0 && soap.getPropertySafelyAsString("CreateDate") != "anyType{}") {
                            damage.createDate = dateFormat.parse(soap.getPropertySafelyAsString("CreateDate"))
                        }

                        if (soap.getPropertySafelyAsString("DeleteDate").length > 0 && soap.getPropertySafelyAsString("DeleteDate") != "anyType{}") {
                            damage.deleteDate = dateFormat.parse(soap.getPropertySafelyAsString("DeleteDate"))
                        }

                        // Missing or non-numeric coordinates default to 0, so such a damage sits
                        // at Point(0, 0).
                        val coordx: Int = soap.getPropertySafelyAsString("CoordX")?.toIntOrNull() ?: 0
                        val coordy: Int = soap.getPropertySafelyAsString("CoordY")?.toIntOrNull() ?: 0
                        damage.carPlace = Point(coordx, coordy)

                        // Each child of PhotoList is read as a photo id; photosUrls keeps its
                        // text, so id 15 gives "15" and an unparsable id gives "-1".
                        val list2 = ArrayList<PhotoData>()
                        val photosUrls = ArrayList<String>()
                        val photoList = soap.getProperty("PhotoList") as SoapObject

                        for (j in 0 until photoList.propertyCount) {
                            val p = PhotoData()
                            p.id = photoList.getPropertyAsString(j)?.toLongOrNull() ?: -1
                            p.modelCarDamageId = damage.id
                            list2.add(p)
                            photosUrls.add(p.id.toString())
                        }

                        // remove not account photos
                        damage.photos = trimPhotos(list2, damage.createDate)
                        // photoUrls keeps every id even when trimPhotos returns fewer photos, so
                        // it can be longer than photos.
                        damage.photoUrls = photosUrls
                        listDamages.add(damage)
                    }

                    // History damages are parsed like current ones, but PhotoList is optional and
                    // photos are not trimmed.
                    val list5 = responseAddData.getProperty("CarDamageHistory") as SoapObject
                    for (idx in 0 until list5.propertyCount) {
                        if (isCancelled) {
                            return RESPONSE_SERVER_ERROR
                        }

                        val damage = ModelCarDamage()
                        val carHistoryNode = list5.getProperty(idx) as SoapObject
                        damage.carId = carId
                        damage.id = carHistoryNode.getPropertySafelyAsString("Id")?.toLongOrNull() ?: -1
                        damage.damageType = ModelCarDamage.DamageType.getTypeByCode(carHistoryNode.getPropertySafelyAsString("CarDamageType")?.toIntOrNull() ?: -1)
                        damage.damageImportant = carHistoryNode.getPropertyAsString("CarDamageImportant")?.toIntOrNull() ?: -1
                        damage.damageDescription = carHistoryNode.getPrimitivePropertyAsString("CarDamageDescription")
                        damage.damageDescriptionId = carHistoryNode.getPropertySafelyAsString("Id")?.toLongOrNull() ?: -1

                        if (carHistoryNode.getPropertySafelyAsString("CreateDate").length > 0 && carHistoryNode.getPropertySafelyAsString("CreateDate") != "anyType{}") {
                            damage.createDate = dateFormat.parse(carHistoryNode.getPropertySafelyAsString("CreateDate"))
                            Log.v(TAG(), "crete date:" + damage.createDate)
                        }
                        if (carHistoryNode.getPropertySafelyAsString("DeleteDate").length > 0 && carHistoryNode.getPropertySafelyAsString("DeleteDate") != "anyType{}") {
                            damage.deleteDate = dateFormat.parse(carHistoryNode.getPropertySafelyAsString("DeleteDate"))
                        }

                        val coordx: Int = carHistoryNode.getPropertySafelyAsString("CoordX")?.toIntOrNull() ?: 0
                        val coordy: Int = carHistoryNode.getPropertySafelyAsString("CoordY")?.toIntOrNull() ?: 0
                        damage.carPlace = Point(coordx, coordy)

                        // Without a PhotoList the damage's photos are not set here, and the photo
                        // history step below reads whatever photos it has.
                        if (carHistoryNode.hasProperty("PhotoList")) {
                            val list7 = ArrayList<PhotoData>()
                            val photoList = carHistoryNode.getProperty("PhotoList") as SoapObject

                            for (j in 0 until photoList.propertyCount) {
                                val p = PhotoData()
                                p.id = photoList.getPropertyAsString(j)?.toLongOrNull() ?: -1
                                p.modelCarDamageId = damage.id
                                list7.add(p)
                            }
                            damage.photos = list7
                        }
                        listHistories.add(damage)
                    }

                    // For each photo of each history damage the whole PhotoHistoryList is scanned
                    // by Id; every matching node becomes one entry. With photo ids 4 and 9 and a
                    // list holding 9 and 12, photosHistoric gets one entry, for 9.
                    val list6 = responseAddData.getProperty("PhotoHistoryList") as SoapObject
                    for (carDamage in listHistories) {
                        val photosHistory = ArrayList<PhotoData>()
                        for (photo in carDamage.photos) {
                            for (j in 0 until list6.propertyCount) {
                                val nodeObject = list6.getProperty(j) as SoapObject
                                if (nodeObject.getPropertySafelyAsString("Id")?.toLongOrNull() == photo.id) {
                                    val data = PhotoData()
                                    data.id = nodeObject.getPropertySafelyAsString("Id")?.toLongOrNull() ?: -1
                                    data.modelCarDamageId = carDamage.id
                                    // CreateDate is parsed with no empty check, so empty or
                                    // malformed text throws and the whole task returns
                                    // RESPONSE_SERVER_ERROR.
                                    data.createDate = dateFormat.parse(nodeObject.getPropertySafelyAsString("CreateDate"))
                                    if (nodeObject.getPropertySafelyAsString("DeletedTime").length > 0 && nodeObject.getPropertySafelyAsString("DeletedTime") != "anyType{}") {
                                        data.deletedTime = dateFormat.parse(nodeObject.getPropertySafelyAsString("DeletedTime"))
                                    }
                                    photosHistory.add(data)
                                }
                            }
                        }

                        carDamage.photosHistoric = photosHistory
                    }
                    return RESPONSE_SUCCESS
                } else {
                    Log.v(TAG(), "Status " + responseAddData.getPropertyAsString("Status") + " StatusCode: " + responseAddData.getPropertyAsString("StatusCode"))
                    // The server's own code becomes the task result, or -1 when it cannot be read.
                    return responseAddData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                }

            } else  {
                Log.v(TAG(), "Status " + responseAddData.getPropertyAsString("Status") + " StatusCode: " + responseAddData.getPropertyAsString("StatusCode"))
                // Same as above for a top-level Status other than "OK".
                return responseAddData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
            }

        } catch(i: IOException) {
            i.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch(i: XmlPullParserException) {
            i.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch(e: Exception){
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        }
    }

    /**
     * Keeps at most the first two photos, and only while the damage is no more than seven days
     * old. A damage created three days ago with five photos keeps the first two; one created ten
     * days ago keeps none.
     */
    private fun trimPhotos(photos: ArrayList<PhotoData>, damageCreateDate: Date): MutableList<PhotoData> {

        // maximum number of photos for a single damage
        val maxPhotoCount = 2

        // 7 days window
        val periodDays = 7
        val daysWindow = Calendar.getInstance()
        val today = Calendar.getInstance()

        // get date 7 days from creation
        daysWindow.time = damageCreateDate
        // Moves the window end seven days past creation; adding to Calendar rolls over months and
        // years.
        daysWindow.add(Calendar.DATE, periodDays)

        // return empty list if
        // more than 7 days from damageCreateDate
        if (daysWindow.time.compareTo(today.time) < 0) {
            return ArrayList<PhotoData>()
        }

        // return max 2 photos
        return photos.take(maxPhotoCount).toMutableList()
    }

    /**
     * Runs on the main thread after doInBackground unless the task was cancelled.
     */
    override fun onPostExecute(result: Int) {
        if (result == RESPONSE_SUCCESS) {
            callback?.onGetCarDamageSuccess(DamageUtils.merge(listDamages), listHistories, listPhotos)
        } else {
            callback?.onGetCarDamageServerError(result)
        }
        super.onPostExecute(result)
    }

    /**
     * Called on the main thread: pre-execute first, then either the error method or the success
     * method. The error code is RESPONSE_SERVER_ERROR, -1, or a server StatusCode.
     */
    interface GetCarDamageCallback {
        fun onGetCarDamagePreExecute()

        fun onGetCarDamageServerError(errorCode: Int)

        fun onGetCarDamageSuccess(
            listCarDamages: ArrayList<ModelCarDamage>,
            listHistories: ArrayList<ModelCarDamage>,
            listPhotos: ArrayList<ModelPhotoHistory>
        )
    }
}

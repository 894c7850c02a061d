/*
 * Records that an employee marked a car ready, both as a row in car_ready and as a queued offline
 * request. saveOffline updates the cached car, broadcasts the change, and stores this row plus a
 * CAR_READY request that points to it. getSoapObject later turns that pair into the CarReady SOAP
 * call. guid holds the creation moment in server time, which lets the call report how long ago the
 * action happened.
 */
package k2m.koli.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import k2m.koli.CompanyData
import k2m.koli.broadcast.CarDataUpdateReceiver
import k2m.koli.utils.DatabaseHelper
import k2m.koli.utils.DateUtils
import k2m.koli.utils.SharedPreferencesUtils
import org.ksoap2.serialization.SoapObject

@DatabaseTable(tableName="car_ready")
class ModelCarReady : Parcelable, ModelOfflineInteface {
    @DatabaseField(generatedId= true)
    var dbId:Int = 0
    /**
     * Not a database column, so the car id survives only on the offline request.
     */
    var carId:Long = 0
    @DatabaseField
    var empPin:String? = null
    @DatabaseField
    var guid:Long = 0

    constructor() {
        empPin = CompanyData.getPin()
        guid = DateUtils.getCurrentServerTimeMillis()
    }
    /**
     * A restored object takes empPin from the parcel but gets a fresh guid; dbId is read only to
     * advance the parcel position, so it stays 0.
     */
    constructor(p:Parcel) {
        empPin = CompanyData.getPin()
        guid = DateUtils.getCurrentServerTimeMillis()
        empPin = p.readString()
        p.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(empPin)
        parcel.writeInt(dbId)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun getSoapObject(offlineRequest: ModelOfflineRequest, context: Context): SoapObject {
        var soap = SoapObject("http://tempuri.org/", METHOD_NAME)
        soap.addProperty("locationGuid", CompanyData.getlocGUID())
        soap.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
        soap.addProperty("deviceId", SharedPreferencesUtils.readDeviceId(context))
        soap.addProperty("pin", empPin)
        // The car id comes from the queued request, not from this object's carId.
        soap.addProperty("carId", offlineRequest.carId)
        // seconds elapsed since the action was recorded
        soap.addProperty("diffSecondsFromAction", (DateUtils.getCurrentServerTimeMillis() - guid) / 1000)
        return soap
    }

    fun saveOffline(context: Context) {
        val car = CompanyData.getCarByIdAllCars(carId.toString())
        if (car != null) {
            car.isReady = true
            CompanyData.updateCar(car)
            CarDataUpdateReceiver.sendCarDataUpdatedBroadcast(context, car.id)
        }
        var request = ModelOfflineRequest()
        request.carId = carId
        if (car != null) {
            request.carGuid = car.guid
        }
        request.requestType = ModelOfflineRequest.RequestType.CAR_READY
        // saveCarReady must run first, because the id it returns links the request to this row
        // before the request is stored.
        request.requestId = DatabaseHelper.getInstance(context).saveCarReady(this)
        DatabaseHelper.getInstance(context).saveOfflineRequest(request)
    }
    companion object {
        val METHOD_NAME = "CarReady"

        val SOAP_ACTION: String = "http://tempuri.org/" + METHOD_NAME

        @JvmField
        val CREATOR: Parcelable.Creator<ModelCarReady> = object : Parcelable.Creator<ModelCarReady> {
            override fun createFromParcel(parcel: Parcel): ModelCarReady {
                return ModelCarReady(parcel)
            }

            override fun newArray(size: Int): Array<ModelCarReady?> {
                return arrayOfNulls(size)
            }
        }
    }
}

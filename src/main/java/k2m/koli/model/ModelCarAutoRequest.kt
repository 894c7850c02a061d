/*
 * Auto-request record that crosses Android component boundaries as a Parcel; the parcel
 * constructor reads the fields in exactly the order writeToParcel writes them.
 */
package k2m.koli.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

class ModelCarAutoRequest() : Parcelable {
    var carId: Long = 0
    var ticketNo: String? = null
    var description: String? = null
    var requestDate: Date? = null
    private var vTicket: String? = null

    constructor(parcel: Parcel) : this() {
        carId = parcel.readLong()
        ticketNo = parcel.readString()
        description = parcel.readString()
        // The date travels as epoch millis, so the restored requestDate is always a real Date and
        // never null.
        requestDate = Date(parcel.readLong())
        vTicket = parcel.readString()
    }

    fun getvTicket(): String? {
        return vTicket
    }

    fun setvTicket(vTicket: String) {
        this.vTicket = vTicket
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(carId)
        parcel.writeString(ticketNo)
        parcel.writeString(description)
        // requestDate must be set before parceling, because its millis are written
        // unconditionally.
        parcel.writeLong(requestDate!!.time)
        parcel.writeString(vTicket)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ModelCarAutoRequest> {
        override fun createFromParcel(parcel: Parcel): ModelCarAutoRequest {
            return ModelCarAutoRequest(parcel)
        }

        override fun newArray(size: Int): Array<ModelCarAutoRequest?> {
            return arrayOfNulls(size)
        }
    }
}

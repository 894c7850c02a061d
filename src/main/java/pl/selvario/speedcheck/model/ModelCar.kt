/*
 * Car record that Gson fills from plate-search data and that Android components pass between them
 * as a Parcelable. The parcel holds values only, with no names, so writeToParcel and CREATOR must
 * keep the same field order.
 */
package pl.selvario.speedcheck.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ModelCar(
    @SerializedName("Plate")
    var plate: String?,
    @SerializedName("MakeId")
    var makeId: Long?,
    @SerializedName("ColorId")
    var colorId: Long?,
    @SerializedName("Phones")
    var phones: List<ModelCarPhone>? = ArrayList()
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(plate)
        // A nullable number gets a 1 or 0 presence flag before its value, so makeId null and
        // colorId 7 write 0, 1, 7.
        if(makeId != null) {writeInt(1); writeLong(makeId!!)} else writeInt(0)
        if(colorId != null) {writeInt(1); writeLong(colorId!!)} else writeInt(0)
        // Phones are written inline, not as nested parcelables, so their layout follows
        // ModelCarPhone's own field order.
        if(phones != null) {writeInt(1); writeInt(phones!!.size); phones!!.forEach { it.writeToParcel(dest, 0) }} else writeInt(0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ModelCar> {
            override fun createFromParcel(parcel: Parcel) = with(parcel) {
                ModelCar(
                    plate = readString(),
                    makeId = if(readInt() != 0) readLong() else null,
                    colorId = if(readInt() != 0) readLong() else null,
                    phones = if(readInt() != 0) List(readInt()) { ModelCarPhone.CREATOR.createFromParcel(parcel) } else null
                )
            }
            override fun newArray(size: Int) = arrayOfNulls<ModelCar>(size)
        }
    }
}

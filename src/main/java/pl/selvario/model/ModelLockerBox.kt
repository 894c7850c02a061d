/*
 * Gson-mapped link between a locker, a box and an optional car that can be passed between Android
 * components as a Parcelable.
 */
package pl.selvario.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ModelLockerBox(
    @SerializedName("LockerId")
    var lockerId: Long,
    @SerializedName("LockerBoxId")
    var boxId: Long,
    @SerializedName("VALCarId")
    var carId: Long?) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(lockerId)
        dest.writeLong(boxId)
        // writeLong takes a primitive, so an int flag (1 present, 0 absent) comes before the car
        // id, and createFromParcel reads this flag first.
        if (carId != null) {
            dest.writeInt(1)
            dest.writeLong(carId!!)
        } else {
            dest.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<ModelLockerBox> {
        override fun createFromParcel(parcel: Parcel): ModelLockerBox {
            // Arguments are evaluated in order, which matches the write order of lockerId, boxId,
            // flag and carId.
            return ModelLockerBox(
                parcel.readLong(),
                parcel.readLong(),
                if (parcel.readInt() != 0) parcel.readLong() else null
            )
        }

        override fun newArray(size: Int): Array<ModelLockerBox?> {
            return arrayOfNulls(size)
        }
    }
}

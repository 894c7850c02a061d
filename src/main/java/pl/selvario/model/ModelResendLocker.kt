/*
 * Carries a car id and a ticket id between Android components as a Parcelable. writeToParcel and
 * createFromParcel must keep the same order, long first and then string, or the fields are read
 * back wrong.
 */
package pl.selvario.model

import android.os.Parcel
import android.os.Parcelable

data class ModelResendLocker(
    var carId: Long,
    var ticketId: String
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(carId)
        parcel.writeString(ticketId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ModelResendLocker> {
        override fun createFromParcel(parcel: Parcel): ModelResendLocker {
            return ModelResendLocker(
                parcel.readLong(),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ModelResendLocker?> {
            return arrayOfNulls<ModelResendLocker?>(size)
        }

    }

}

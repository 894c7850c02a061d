/*
 * A VIP car identified by its id and an NFC tag number, parceled as two longs in the order id,
 * then nfcTag.
 */
package pl.selvario.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ModelVipCar(
        @SerializedName("Id") val id: Long,
        @SerializedName("NfcTag") val nfcTag: Long) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeLong(id)
            writeLong(nfcTag)
        }
    }

    companion object CREATOR : Parcelable.Creator<ModelVipCar> {
        override fun createFromParcel(parcel: Parcel): ModelVipCar {
            // Kotlin evaluates arguments left to right, so the first readLong fills id and the
            // second fills nfcTag, matching writeToParcel.
            return ModelVipCar(parcel.readLong(), parcel.readLong())
        }

        override fun newArray(size: Int): Array<ModelVipCar?> {
            return arrayOfNulls(size)
        }
    }
}

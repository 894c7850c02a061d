/*
 * Holds one car's id, plate and make and color identifiers, mapped by Gson and parceled so it can
 * travel inside ModelPhone. Each nullable Long is written behind a 1/0 presence marker.
 * createFromParcel reads the same sequence back in the same order.
 */
package pl.selvario.speedcheck.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ModelPhoneCar(
        @SerializedName("Id") var id: String,
        @SerializedName("Plate") var plate: String?,
        @SerializedName("MakeId") var makeId: Long?,
        @SerializedName("ColorId") var colorId: Long?
): Parcelable {

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(id)
                parcel.writeString(plate)
                // Parcel has no nullable long, so a 1 marker precedes the value and a lone 0
                // stands for null; makeId 7 writes 1 then 7.
                if (makeId != null)
                {
                    parcel.writeInt(1)
                    parcel.writeLong(makeId!!)
                }else{
                    parcel.writeInt(0)
                }
                if (colorId != null)
                {
                    parcel.writeInt(1)
                    parcel.writeLong(colorId!!)
                }else{
                    parcel.writeInt(0)
                }

        }

        override fun describeContents(): Int {
                return 0
        }

        companion object CREATOR : Parcelable.Creator<ModelPhoneCar> {
                override fun createFromParcel(parcel: Parcel): ModelPhoneCar {
                        return ModelPhoneCar(
                                parcel.readString()!!,
                                parcel.readString(),
                                if (parcel.readInt() != 0) parcel.readLong()  else null,
                                if (parcel.readInt() != 0) parcel.readLong() else null
                                )
                }

                override fun newArray(size: Int): Array<ModelPhoneCar?> {
                        return arrayOfNulls(size)
                }
        }
}

/*
 * Describes a person with contact details and a list of cars, mapped by Gson from capitalized JSON
 * keys and passed between Android components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel must handle fields in exactly the same order. The car list is nested by
 * handing each element to ModelPhoneCar's own parcel methods.
 */
package pl.selvario.speedcheck.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ModelPhone (
        @SerializedName("FirstName") var firstName: String?,
        @SerializedName("LastName") var lastName: String?,
        @SerializedName("CountryCode") var countryCode: String?,
        @SerializedName("Phone") var phone: String?,
        @SerializedName("Email")  var email: String?,

        @SerializedName("Cars") var cars: MutableList<ModelPhoneCar>? = mutableListOf()
) : Parcelable {

    /**
     * Data class copy is shallow, so the clone shares the same cars list instance with the
     * original.
     */
    fun clone(): ModelPhone {
        return copy()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(countryCode)
        parcel.writeString(phone)
        parcel.writeString(email)
        // A 1/0 marker keeps a null list apart from an empty one; two cars write 1, 2, then each
        // car in turn.
        if (cars != null) {
            parcel.writeInt(1)
            parcel.writeInt(cars!!.size)
            cars!!.forEach {
                it.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }


    companion object CREATOR : Parcelable.Creator<ModelPhone> {
        override fun createFromParcel(parcel: Parcel): ModelPhone {
            return ModelPhone(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    // a zero marker means the list was null when written
                    if (parcel.readInt() != 0) {
                        arrayListOf<ModelPhoneCar>().apply {
                            // Loops count times; a count of 0 runs no iterations and yields an
                            // empty list rather than null.
                            for (x in parcel.readInt() downTo 1)
                                this.add(ModelPhoneCar.createFromParcel(parcel))
                        }
                    } else null
            )
        }

        override fun newArray(size: Int): Array<ModelPhone?> {
            return arrayOfNulls(size)
        }
    }
}

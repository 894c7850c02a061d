/*
 * Contact record attached to a car, which Gson reads and which is parceled inline inside
 * ModelCar's parcel data. Only six strings are written, in a fixed order that createFromParcel
 * reads back.
 */
package pl.selvario.speedcheck.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ModelCarPhone(
    @SerializedName("Id")
    var id: String,
    @SerializedName("FirstName")
    var firstName: String?,
    @SerializedName("LastName")
    var lastName: String?,
    @SerializedName("CountryCode")
    var countryCode: String?,
    @SerializedName("Phone")
    var phone: String?,
    @SerializedName("Email")
    var email: String?
) : Parcelable {
    override fun describeContents() = 0

    /**
     * flags is ignored, so the output is the same whether the phone is written alone or inside a
     * ModelCar.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(firstName)
        writeString(lastName)
        writeString(countryCode)
        writeString(phone)
        writeString(email)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ModelCarPhone> {
            override fun createFromParcel(parcel: Parcel) = with(parcel) {
                ModelCarPhone(
                    id = readString()!!,
                    firstName = readString(),
                    lastName = readString(),
                    countryCode = readString(),
                    phone = readString(),
                    email = readString()
                )
            }
            override fun newArray(size: Int) = arrayOfNulls<ModelCarPhone>(size)
        }
    }
}

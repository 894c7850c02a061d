/*
 * Holds a driver's phone, names and id, which Gson maps from PhoneNo, FirstName, LastName and Id,
 * along with the unmapped fields selectedCountry, phoneToSend, useLastName and isPhoneCorrect. It
 * travels between Android components as a Parcelable. writeToParcel writes the fields in a fixed
 * order, and the Parcel constructor, reached through CREATOR, reads them back in that order. copy
 * returns an independent instance holding the same values.
 */
package pl.selvario.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class ModelDriver() : Parcelable {

    @SerializedName("PhoneNo")
    var phone: String? = null

    @SerializedName("FirstName")
    var firstName: String? = null

    @SerializedName("LastName")
    var lastName: String? = null

    var selectedCountry: Int = 0

    var phoneToSend: String? = null

    var useLastName: Boolean = false

    var isPhoneCorrect: Boolean = false

    @SerializedName("Id")
    var id: Long? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(phone)
        dest.writeString(firstName)
        dest.writeString(lastName)
        dest.writeInt(selectedCountry)
        dest.writeString(phoneToSend)
        dest.writeInt(if (useLastName) 1 else 0)
        dest.writeInt(if (isPhoneCorrect) 1 else 0)
        // A null id is written as 0, so after a parcel round trip it comes back as 0 rather than
        // null.
        dest.writeLong(id ?: 0L)
    }

    constructor (parcel: Parcel) : this() {
        phone = parcel.readString()
        firstName = parcel.readString()
        lastName = parcel.readString()
        selectedCountry = parcel.readInt()
        phoneToSend = parcel.readString()
        useLastName = parcel.readByte() != 0.toByte()
        isPhoneCorrect = parcel.readByte() != 0.toByte()
        id = parcel.readLong()
    }

    /**
     * Refills this existing instance from a parcel in writeToParcel's field order, reading each
     * boolean back from an int.
     */
    fun Driver(`in`: Parcel) {
        phone = `in`.readString()
        firstName = `in`.readString()
        lastName = `in`.readString()
        selectedCountry = `in`.readInt()
        phoneToSend = `in`.readString()
        useLastName = `in`.readInt() != 0
        isPhoneCorrect = `in`.readInt() != 0
        id = `in`.readLong()
    }

    fun Driver() {}

    /**
     * Builds a new instance field by field, so later assignments on the copy leave this instance
     * unchanged.
     */
    fun copy(): ModelDriver {
        val driver = ModelDriver()
        driver.phone = phone
        driver.firstName = firstName
        driver.lastName = lastName
        driver.selectedCountry = selectedCountry
        driver.phoneToSend = phoneToSend
        driver.useLastName = useLastName
        driver.isPhoneCorrect = isPhoneCorrect
        driver.id = id
        return driver
    }

    /**
     * Naming the companion CREATOR gives Android the static CREATOR field it looks up to rebuild
     * instances from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<ModelDriver> {
        override fun createFromParcel(parcel: Parcel): ModelDriver {
            return ModelDriver(parcel)
        }

        override fun newArray(size: Int): Array<ModelDriver?> {
            return arrayOfNulls(size)
        }
    }
}

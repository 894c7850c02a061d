/*
 * A mutable VIP person record, filled by Gson or from a parcel. The parcel order is vipId,
 * androidGuid, phone, name, firstName and then the delete flag, which differs from the declaration
 * order.
 */
package pl.selvario.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class ModelVip() : Parcelable {

    @SerializedName("VipId")
    var vipId: Long = 0

    @SerializedName("AndroidGuid")
    var androidGuid: Long = 0

    @SerializedName("Name")
    var name: String? = ""
        get() = field ?: ""

    @SerializedName("FirstName")
    var firstName: String? = ""
        get() = field ?: ""

    @SerializedName("Phone")
    var phone: String? = null

    private var isDelete: Boolean = false

    /**
     * Reads in writeToParcel's order, with phone before name.
     */
    constructor(source: Parcel) : this() {
        vipId = source.readLong()
        androidGuid = source.readLong()
        phone = source.readString()
        name = source.readString()
        firstName = source.readString()
        // The flag is stored as an int: 1 means true and any other value means false.
        isDelete = source.readInt() == 1
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(vipId)
        dest.writeLong(androidGuid)
        dest.writeString(phone)
        dest.writeString(name)
        dest.writeString(firstName)
        dest.writeInt(if (isDelete) 1 else 0)
    }

    /**
     * Copies every field, including the private isDelete. A plain class has no generated copy
     * function.
     */
    fun copy(): ModelVip {
        val vip = ModelVip()
        vip.vipId = vipId
        vip.androidGuid = androidGuid
        vip.phone = phone
        vip.name = name
        vip.firstName = firstName
        vip.isDelete = isDelete
        return vip
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ModelVip> {
        override fun createFromParcel(parcel: Parcel): ModelVip {
            return ModelVip(parcel)
        }

        override fun newArray(size: Int): Array<ModelVip?> {
            return arrayOfNulls(size)
        }
    }
}

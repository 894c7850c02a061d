/*
 * Carries a VIP card's id, its status and the owner's contact details, filled from JSON through
 * Gson's serialized names and passed between Android components as a Parcelable. Each nullable
 * non-string field is written as a presence flag, 1 or 0, followed by its value only when it is
 * present.
 */
package pl.selvario.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import pl.selvario.model.enums.VipCardStatus

data class ModelVipData(

    @SerializedName("VALVipId")
    var vipId: Long?,
    @SerializedName("DictCardStatus")
    var vipCardStatus: VipCardStatus? = VipCardStatus.NOT_FOUND,

    @SerializedName("PhoneNumber")
    var phoneNumber: String?,
    @SerializedName("FirstName")
    var firstName: String?,
    @SerializedName("LastName")
    var lastName: String?,
    @SerializedName("Email")
    var email: String?,
    @SerializedName("PartnerName")
    var partnerName: String?,
    @SerializedName("SendCoupons")
    var sendCoupons: Boolean? = false

) : Parcelable {

    /**
     * Arguments are read in the order writeToParcel writes them: id, status, five strings, coupon
     * flag. valueOf throws if the stored name is not a VipCardStatus constant.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) parcel.readLong() else null,
        if (parcel.readInt() != 0) VipCardStatus.valueOf(parcel.readString()!!) else null,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() != 0 else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (vipId != null) {
            parcel.writeInt(1)
            parcel.writeLong(vipId!!)
        } else
            parcel.writeInt(0)
        // The status is written as its enum constant name, which the Parcel constructor turns back
        // into the enum.
        if (vipCardStatus != null) {
            parcel.writeInt(1)
            parcel.writeString(vipCardStatus?.name)
        } else
            parcel.writeInt(0)
        // Strings need no flag, because writeString and readString carry null themselves.
        parcel.writeString(phoneNumber)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(email)
        parcel.writeString(partnerName)
        // For example, false writes 1 then 0, and null writes a single 0.
        if (sendCoupons != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (sendCoupons!!) 1 else 0)
        } else
            parcel.writeInt(0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ModelVipData> {
        override fun createFromParcel(parcel: Parcel): ModelVipData {
            return ModelVipData(parcel)
        }

        override fun newArray(size: Int): Array<ModelVipData?> {
            return arrayOfNulls(size)
        }
    }
}

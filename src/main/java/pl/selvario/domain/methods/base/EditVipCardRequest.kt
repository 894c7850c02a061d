/*
 * Request to edit a VIP card's owner details, carrying the device, location and PIN credentials
 * from AAuthorizedRequest; Gson maps each property to the JSON key in its SerializedName.
 */
package pl.selvario.domain.methods.base

import com.google.gson.annotations.SerializedName

data class EditVipCardRequest (
        @SerializedName("locationGuid")
        override val locationGuid: String,
        @SerializedName("deviceId")
        override val deviceId: String,
        @SerializedName("pin")
        override val pin: String,
        @SerializedName("VALVipCardNumber")
        val vipCardNumber: Long,
        @SerializedName("VALVipId")
        var vipId: Long,
        @SerializedName("PhoneNumber")
        var phoneNumber: String,
        @SerializedName("FirstName")
        var firstName: String,
        @SerializedName("LastName")
        var lastName: String,
        @SerializedName("Email")
        var email: String? = null,
        @SerializedName("SendCoupons")
        var sendCoupons: Boolean)
    : AAuthorizedRequest()

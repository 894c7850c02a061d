/*
 * Maps a pending tenant from JSON through Gson; every field is read-only, and only vTagNumber may
 * be null, defaulting to an empty string.
 */
package pl.selvario.model

import com.google.gson.annotations.SerializedName

data class ModelPendingTenant(
    @SerializedName("VTagNumber")
    val vTagNumber: String? = "",
    @SerializedName("LastName")
    val lastName: String,
    @SerializedName("PhoneNo")
    val phoneNumber: String,
    @SerializedName("UnitNumber")
    val unitNumber: String,
    @SerializedName("Plate")
    val plate: String,
    @SerializedName("VALVipRegisterId")
    val valVipRegisterId: Long
)

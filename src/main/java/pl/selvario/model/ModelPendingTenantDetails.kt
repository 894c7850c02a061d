/*
 * Holds a pending tenant's vehicle, company, area and pricing details for Gson, mapping
 * capitalised JSON keys to Kotlin properties through SerializedName. Because every parameter has a
 * default, Kotlin generates a no-argument constructor, so keys absent from the JSON keep these
 * defaults: empty strings, -1 for ids and rate, an empty driver array.
 */
package pl.selvario.model

import com.google.gson.annotations.SerializedName

data class ModelPendingTenantDetails(
    @SerializedName("Plate")
    var plate: String? = "",

    @SerializedName("Company")
    var company: String? = "",

    @SerializedName("UnitNumber")
    var unitNumber: String? = "",

    @SerializedName("LandlinePhone")
    var landlinePhone: String? = "",

    @SerializedName("CustomField")
    var customField: String? = "",


    @SerializedName("DedicatedSpot")
    var dedicatedSpot: String? = "",

    @SerializedName("TransponderId")
    var transponderId: String? = "",

    @SerializedName("MakeItemId")
    var makeId: Long? = -1L,

    @SerializedName("ColorItemId")
    var colorId: Long? = -1L,

    @SerializedName("AreaId")
    var areaId: Long? = -1L,

    @SerializedName("ParkingRate")
    var parkingRate: Int? = -1,

    @SerializedName("PricingId")
    var pricingId: Long? = -1L,

    @SerializedName("Drivers")
    var drivers: Array<ModelDriver>? = arrayOf(),

    @SerializedName("VALVipRegisterId")
    val valVipCarRegisterId: Long? = -1L,
)

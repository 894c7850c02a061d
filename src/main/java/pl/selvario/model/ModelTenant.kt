/*
 * Holds a tenant's vehicle, contact and billing record, filled by Gson from the JSON keys in the
 * SerializedName annotations and passed between Android components as a Parcelable. writeToParcel
 * writes every property in one fixed sequence, and CREATOR.createFromParcel reads them back in
 * exactly that sequence, so the two lists must always change together. validTo and vTicket have no
 * annotation, so Gson matches them by their Kotlin names.
 */
package pl.selvario.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ModelTenant(
        @SerializedName("Plate") var plate: String? = null,
        @SerializedName("Drivers") var drivers: Array<ModelDriver>? = null,
        @SerializedName("Company") var company: String? = null,
        @SerializedName("UnitNumber") var unitNumber: String? = null,
        @SerializedName("ParkingRate") var parkingRate: Int = 0,
        @SerializedName("LandlinePhone") var landlinePhone: String? = null,
        var validTo: String? = null,
        @SerializedName("PricingId") var pricingId: Long = 0,
        var vTicket: String? = null,
        @SerializedName("MakeItemId") var makeId: Int = 0,
        @SerializedName("ColorItemId") var colorId: Int = 0,
        @SerializedName("DedicatedSpot") var dedicatedSpot: String? = null,
        @SerializedName("CustomField") var customField: String? = null,
        @SerializedName("TransponderId") var transponderId: String? = null,
        @SerializedName("AreaId") var areaId: Long = 0,
        @SerializedName("VALVipCarVIPLocationId") var valVipCarVipLocationId: Long = 0
) : Parcelable {
    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(plate)
            // Presence flag first, then the size and the drivers themselves
            if (drivers != null) {
                writeInt(1)
                writeInt(drivers!!.size)
                drivers!!.forEach { writeParcelable(it, flags) }
            } else {
                writeInt(0)
            }
            writeString(company)
            writeString(unitNumber)
            writeInt(parkingRate)
            writeString(landlinePhone)
            writeString(validTo)
            writeLong(pricingId)
            writeString(vTicket)
            writeInt(makeId)
            writeInt(colorId)
            writeString(dedicatedSpot)
            writeString(customField)
            writeString(transponderId)
            writeLong(areaId)
            writeLong(valVipCarVipLocationId)
        }
    }

    /**
     * Android looks up a Parcelable's static CREATOR field by that exact name, which is why the
     * companion object is named CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<ModelTenant> {
        override fun createFromParcel(parcel: Parcel): ModelTenant {
            val plate = parcel.readString()
            val drivers = if (parcel.readInt() != 0) {
                // The size is read before the elements. Each driver is read with this class's
                // loader, and a driver that reads back as null throws through the `!!`.
                Array(parcel.readInt(), { parcel.readParcelable<ModelDriver>(ModelTenant::class.java.classLoader)!! })
            } else {
                null
            }
            val company = parcel.readString()
            val unitNumber = parcel.readString()
            val parkingRate = parcel.readInt()
            val landlinePhone = parcel.readString()
            val validTo = parcel.readString()
            val pricingId = parcel.readLong()
            val vTicket = parcel.readString()
            val makeId = parcel.readInt()
            val colorId = parcel.readInt()
            val dedicatedSpot = parcel.readString()
            val customField = parcel.readString()
            val transponderId = parcel.readString()
            val areaId = parcel.readLong()
            val valVipCarVipLocationId = parcel.readLong()
            // Arguments are positional, so reordering the constructor properties would silently
            // swap same-typed values such as the many Strings.
            return ModelTenant(plate, drivers, company, unitNumber, parkingRate, landlinePhone, validTo, pricingId, vTicket, makeId, colorId, dedicatedSpot, customField, transponderId, areaId, valVipCarVipLocationId)
        }

        override fun newArray(size: Int): Array<ModelTenant?> {
            return arrayOfNulls(size)
        }
    }
}

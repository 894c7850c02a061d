/*
 * Holds one pending-bags record that Gson fills from the JSON keys named in SerializedName,
 * OrmLite stores as a row in the pendingBags table, and Android carries between components as a
 * Parcelable. dbId is the row key that OrmLite generates on insert and is kept apart from the JSON
 * id. areaId has no JSON name, so it is only set locally.
 */
package pl.selvario.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "pendingBags")
data class ModelPendingBags(
        @SerializedName("Id")
        @DatabaseField
        var id: String = "",

        @DatabaseField(generatedId = true)
        var dbId: Long = -1L,

        @SerializedName("StoreName")
        @DatabaseField
        var storeName: String? = null,

        @SerializedName("ClientLastName")
        @DatabaseField
        var clientLastName: String? = null,

        @SerializedName("ClientFirstName")
        @DatabaseField
        var clientFirstName: String? = null,

        @SerializedName("PhoneNumber")
        @DatabaseField
        var clientPhoneNumber: String = "",

        @SerializedName("BagsCount")
        @DatabaseField
        var bagsCount: Int = 0,

        @SerializedName("CreateDateUtc")
        @DatabaseField
        var creationDate: String? = null,

        @DatabaseField
        var areaId: Long = -1L
) : Parcelable {

    /**
     * Writes the fields in constructor order, because createFromParcel reads them back by
     * position; any new field needs a matching write and read at the same place in both methods.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeLong(dbId)
        parcel.writeString(storeName)
        parcel.writeString(clientLastName)
        parcel.writeString(clientFirstName)
        parcel.writeString(clientPhoneNumber)
        parcel.writeInt(bagsCount)
        parcel.writeString(creationDate)
        parcel.writeLong(areaId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ModelPendingBags> {
        override fun createFromParcel(parcel: Parcel): ModelPendingBags {
            // id and clientPhoneNumber were written from non-null Strings, so the !! reads hold
            // for parcels made by writeToParcel.
            return ModelPendingBags(
                    parcel.readString()!!,
                    parcel.readLong(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<ModelPendingBags?> {
            return arrayOfNulls(size)
        }
    }
}

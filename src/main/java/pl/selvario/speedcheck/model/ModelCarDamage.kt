/*
 * Damage entry with a position, dates and photos, which Gson reads and components pass between
 * them as a Parcelable. photos has no SerializedName, so Gson maps it by its field name, while
 * Images fills photoUrls; the parcel writes both lists.
 */
package pl.selvario.speedcheck.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class ModelCarDamage(
    @SerializedName("Id")
    var id: String? = "",
    @SerializedName("Description")
    var description: String? = "",
    @SerializedName("CoordX")
    var x: Int? = 0,
    @SerializedName("CoordY")
    var y: Int? = 0,
    @SerializedName("CreatedDate")
    var createdDate: String? = "",
    @SerializedName("CreatedDateUtc")
    var createdDateUtc: String? = "",
    @SerializedName("Images")
    var photoUrls: List<String>? = ArrayList(),
    var photos: MutableList<ModelCarPhoto>? = ArrayList()
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(description)
        // x and y use the same 1/0 presence flag as ModelCar's ids, so a null coordinate takes one
        // int.
        if(x != null) {writeInt(1); writeInt(x!!)} else writeInt(0)
        if(y != null) {writeInt(1); writeInt(y!!)} else writeInt(0)
        writeString(createdDate)
        writeString(createdDateUtc)
        // writeStringList adds its own length prefix, and createStringArrayList reads it back from
        // the same slot.
        writeStringList(photoUrls)
        // The photo count comes before each photo's inline fields, and ModelCarPhoto.CREATOR reads
        // them back in the same order.
        if(photos != null) {writeInt(1); writeInt(photos!!.size); photos!!.forEach { it.writeToParcel(dest, 0) }} else writeInt(0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ModelCarDamage> {
            override fun createFromParcel(parcel: Parcel) = with(parcel) {
                // Reads must follow writeToParcel's order exactly, because a shift misaligns every
                // later field.
                ModelCarDamage(
                    id = readString(),
                    description = readString(),
                    x = if(readInt() != 0) readInt() else null,
                    y = if(readInt() != 0) readInt() else null,
                    createdDate = readString(),
                    createdDateUtc = readString(),
                    photoUrls = createStringArrayList(),
                    photos = if(readInt() != 0) MutableList(readInt()) { ModelCarPhoto.CREATOR.createFromParcel(parcel) } else null
                )
            }
            override fun newArray(size: Int) = arrayOfNulls<ModelCarDamage>(size)
        }
    }
}

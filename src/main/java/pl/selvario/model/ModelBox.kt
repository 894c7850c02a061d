/*
 * Box identified by id and name that can be passed between Android components as a Parcelable,
 * with two comparators for ordering lists by name.
 */
package pl.selvario.model

import android.os.Parcel
import android.os.Parcelable

data class ModelBox(
        var boxId: Long,
        var name: String = ""
) : Parcelable {
    constructor(boxId: Long) : this(boxId, "")

    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(boxId)
        parcel.writeString(name)
    }

    companion object {
        // Sorts by the number contained in the name, then by the name ignoring case
        val SORT_NAME_ORDINAL = compareBy<ModelBox> { it.name.replace("[^0-9]+".toRegex(), "").toBigIntegerOrNull() }.thenBy(String.CASE_INSENSITIVE_ORDER, { it.name })
        val SORT_NAME_ALPHABETICAL = compareBy<ModelBox, String>(String.CASE_INSENSITIVE_ORDER, { it.name })
        @JvmField
        val CREATOR: Parcelable.Creator<ModelBox> = object : Parcelable.Creator<ModelBox> {
            // Reads in the order writeToParcel writes: boxId, then name. The name is always
            // written non-null, which the !! relies on.
            override fun createFromParcel(parcel: Parcel) = ModelBox(parcel.readLong(), parcel.readString()!!)
            override fun newArray(size: Int): Array<ModelBox?> = arrayOfNulls(size)
        }
    }
}

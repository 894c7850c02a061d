/*
 * A list item that can be passed as a Parcelable and whose text form is its value alone.
 */
package k2m.koli.model

import android.os.Parcel
import android.os.Parcelable

class CustomList : Parcelable {

    companion object CREATOR : Parcelable.Creator<CustomList> {
        override fun createFromParcel(parcel: Parcel): CustomList {
            return CustomList(parcel)
        }

        override fun newArray(size: Int): Array<CustomList?> {
            return arrayOfNulls(size)
        }
    }

    var isDefault: Boolean = false
    var value: String = ""
    var orderNumber: Int = 0
    /**
     * -1 marks that no dictionary item or dictionary is linked; the parcel carries both ids.
     */
    var localizedDictItemId: Long = -1
    var localizedDictId: Long = -1
    var additionalValue: String? = null

    constructor()

    /**
     * Field order must mirror writeToParcel: value, orderNumber, item id, additionalValue, then
     * dictionary id. A null value read back becomes an empty string, so value stays non-null.
     */
    constructor(`in`: Parcel) {
        value = `in`.readString() ?: ""
        orderNumber = `in`.readInt()
        localizedDictItemId = `in`.readLong()
        additionalValue = `in`.readString()
        localizedDictId = `in`.readLong()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(value)
        parcel.writeInt(orderNumber)
        parcel.writeLong(localizedDictItemId)
        parcel.writeString(additionalValue)
        parcel.writeLong(localizedDictId)
    }

    override fun toString(): String {
        return value
    }

    override fun describeContents(): Int {
        return 0
    }
}

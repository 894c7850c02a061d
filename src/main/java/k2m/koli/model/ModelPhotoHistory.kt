/*
 * Carries a photo history entry with an id and two dates across Android components as a
 * Parcelable. Both dates are written as epoch milliseconds in a fixed order.
 */
package k2m.koli.model

import android.os.Parcel
import android.os.Parcelable

import java.util.Date

class ModelPhotoHistory() : Parcelable {
    var id: Long = 0
    var createDate: Date? = null
    var deletedTime: Date? = null


    constructor(p: Parcel) : this() {
        id = p.readLong()
        // Both dates are always rebuilt as Date objects, because writeToParcel never writes a
        // null.
        createDate = Date(p.readLong())
        deletedTime = Date(p.readLong())
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        // Parcelling fails with a NullPointerException unless both createDate and deletedTime are
        // set.
        val create = this.createDate?.time ?: throw NullPointerException()
        dest.writeLong(create)
        val delTime = this.deletedTime?.time ?: throw NullPointerException()
        dest.writeLong(delTime)
    }


    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable lookup
     * expects.
     */
    companion object CREATOR : Parcelable.Creator<ModelPhotoHistory> {
        override fun createFromParcel(source: Parcel): ModelPhotoHistory {
            return ModelPhotoHistory(source)
        }

        override fun newArray(size: Int): Array<ModelPhotoHistory?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Local photo record with a file path, a creation date and a download URL, parceled inline inside
 * ModelCarDamage.
 */
package pl.selvario.speedcheck.model

import android.os.Parcel
import android.os.Parcelable

import java.util.Date

data class ModelCarPhoto(
    var filePath: String,
    var creationDate: Date,
    var downloadUrl: String
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(filePath)
        // The Date goes through Java serialization and is cast back on read, so it must stay in
        // the second slot.
        writeSerializable(creationDate)
        writeString(downloadUrl)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ModelCarPhoto> {
            override fun createFromParcel(parcel: Parcel) = with(parcel) {
                // Both strings come from non-null fields, so the !! reads hold for parcels
                // produced by writeToParcel.
                ModelCarPhoto(readString()!!, readSerializable() as Date, readString()!!)
            }
            override fun newArray(size: Int) = arrayOfNulls<ModelCarPhoto>(size)
        }
    }
}

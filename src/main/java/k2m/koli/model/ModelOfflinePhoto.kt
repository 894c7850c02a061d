/*
 * Defines a photo waiting to be sent while offline, stored as an ORMLite row and passed between
 * Android components as a Parcelable. The parcel constructor and writeToParcel must read and write
 * fields in exactly the same order, with each nullable date sent as its epoch milliseconds and 0
 * standing for null. canSend decides whether the photo may go now by comparing its last send time
 * and wait time with the server clock. waitTime and lastSendTime are not written to the parcel, so
 * an unparceled copy has both at 0.
 */
package k2m.koli.model

import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField

import java.util.Date

import k2m.koli.utils.DateUtils

class ModelOfflinePhoto() : Parcelable {
    companion object {
        const val _30SECS = 30000L

        const val PHOTO_TYPE_PAYMENT = 0
        const val PHOTO_TYPE_SIGNATURE = 1
        const val PHOTO_TYPE_CUSTOMER = 2
        const val PHOTO_TYPE_BAGGAGE = 3

        @JvmField
        val CREATOR: Parcelable.Creator<ModelOfflinePhoto> = object : Parcelable.Creator<ModelOfflinePhoto> {
            override fun createFromParcel(source: Parcel): ModelOfflinePhoto {
                return ModelOfflinePhoto(source)
            }

            override fun newArray(size: Int): Array<ModelOfflinePhoto?> {
                return arrayOfNulls(size)
            }
        }
    }

    @DatabaseField(generatedId = true)
    var dbId: Int = 0

    @DatabaseField
    var filePath: String? = null

    @DatabaseField
    var id: Long = 0

    @DatabaseField
    var modelObjectId: Long = 0

    /**
     * Stored as a long of epoch milliseconds, while createDate and deletedTime use ORMLite's
     * default date type.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    var creationDate: Date? = null

    @DatabaseField
    var createDate: Date? = null

    @DatabaseField
    var deletedTime: Date? = null

    @DatabaseField
    var androidGuid: Long = 0

    @DatabaseField
    var photoType: Int = 0

    @DatabaseField
    var carId: String? = null

    @DatabaseField
    var waitTime: Long = 0

    @DatabaseField
    var lastSendTime: Long = 0


    /**
     * Reads in the same order that writeToParcel writes; any change to one must be mirrored in the
     * other.
     */
    constructor(p: Parcel) : this() {
        dbId = p.readInt()
        filePath = p.readString()
        id = p.readLong()
        modelObjectId = p.readLong()
        val time = p.readLong()
        if (time == 0L) {
            creationDate = null
        } else {
            creationDate = Date(time)
        }
        val createTime = p.readLong()
        if (createTime == 0L) {
            createDate = null
        } else {
            createDate = Date(createTime)
        }
        val delTime = p.readLong()
        if (delTime == 0L) {
            deletedTime = null
        } else {
            deletedTime = Date(delTime)
        }
        androidGuid = p.readLong()
        photoType = p.readInt()
        carId = p.readString()
    }


    /**
     * Can I send this photo now (check saved wait time and last send time)
     */
    fun canSend(): Boolean {
        // Example: lastSendTime 1000, waitTime 30000 and server time 20000 give 31000 > 20000, so
        // it logs 11000 ms remaining and returns false.
        return if ((lastSendTime + waitTime) > DateUtils.getCurrentServerTimeMillis()) {
            Log.v("offline", "Need to wait with photo remaining:" + (lastSendTime + waitTime - DateUtils.getCurrentServerTimeMillis()))
            false
        } else if (modelObjectId > 0) {
            true
        } else {
            false
        }
    }


    /**
     * Parcelable methods
     */

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(dbId)
        dest.writeString(filePath)
        dest.writeLong(id)
        dest.writeLong(modelObjectId)
        // A null date is written as 0, which the parcel constructor turns back into null.
        if (creationDate == null) {
            dest.writeLong(0)
        } else {
            dest.writeLong(creationDate!!.time)
        }
        if (createDate == null) {
            dest.writeLong(0)
        } else {
            dest.writeLong(createDate!!.time)
        }
        if (deletedTime == null) {
            dest.writeLong(0)
        } else {
            dest.writeLong(deletedTime!!.time)
        }
        dest.writeLong(androidGuid)
        dest.writeInt(photoType)
        dest.writeString(carId)
    }
}

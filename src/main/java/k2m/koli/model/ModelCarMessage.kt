/*
 * Message record holding the text, employee name, type and date, passed between components as a
 * Parcel whose read order mirrors its write order. The type crosses as its integer code and is
 * mapped back through the enum's own lookup.
 */
package k2m.koli.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

class ModelCarMessage() : Parcelable {
    var message: String? = null
    var employee: String? = null
    var messageType: MessageType? = null
    var date: Date? = null

    constructor(parcel: Parcel) : this() {
        message = parcel.readString()
        employee = parcel.readString()
        // An unrecognized code yields a null messageType rather than an error.
        messageType = MessageType.getMessageTypeByCode(parcel.readInt())
        date = Date(parcel.readLong())
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(message)
        parcel.writeString(employee)
        // Both messageType and date must be set before parceling.
        parcel.writeInt(messageType!!.code)
        parcel.writeLong(date!!.time)
    }

    override fun describeContents(): Int {
        return 0
    }


    enum class MessageType {
        CUSTOMER {
            override val code: Int
                get() = 0
        },
        EMPLOYEE {
            override val code: Int
                get() = 1
        };

        abstract val code: Int

        companion object {
            /**
             * Linear search over the constants: 0 gives CUSTOMER, 1 gives EMPLOYEE and any other
             * code gives null.
             */
            fun getMessageTypeByCode(code: Int): MessageType? {
                for (messageType in MessageType.values()) {
                    if (messageType.code == code) {
                        return messageType
                    }
                }
                return null
            }
        }
    }

    companion object {
        val dismissed_message = "Dismissed message"

        @JvmField
        val CREATOR: Parcelable.Creator<ModelCarMessage> = object : Parcelable.Creator<ModelCarMessage> {
            override fun createFromParcel(parcel: Parcel): ModelCarMessage {
                return ModelCarMessage(parcel)
            }

            override fun newArray(size: Int): Array<ModelCarMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}

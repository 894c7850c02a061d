/*
 * Holds one reservation both as an ORMLite row and as a Parcelable, so it can be passed between
 * Android components. Every property except isSelected is a DatabaseField, and the database
 * generates dbId. isSelected travels in parcels but is never stored in the table.
 */
package k2m.koli.model

import android.os.Parcel
import android.os.Parcelable
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import k2m.koli.model.enums.ReservationType

/**
 * A pre-booked arrival from GetLocationReservationList, kept in table reservations. dbId is the
 * ORMLite key, id the server's reservation id.
 */
@DatabaseTable(tableName = "reservations")
class ModelReservation() : Parcelable {

    /**
     * ORMLite assigns the key on insert, so a new object keeps 0 until it is created in the table.
     */
    @DatabaseField(generatedId = true)
    var dbId: Int = 0

    @DatabaseField
    var id: String? = null

    /**
     * New objects start as UNKNOWN, but a parcel written with a null type gives null here.
     */
    @DatabaseField
    var reservationType: ReservationType? = ReservationType.UNKNOWN

    @DatabaseField
    var reservationNumber: String? = null

    /** As the server sends it, yyyy-MM-dd'T'HH:mm:ss. */
    @DatabaseField
    var reservationDateTime: String? = null

    @DatabaseField
    var firstName: String? = null

    @DatabaseField
    var lastName: String? = null

    @DatabaseField
    var email: String? = null

    @DatabaseField
    var phoneNo: String? = null

    @DatabaseField
    var customerPhoneNo: String? = null

    /** customerPhoneNo with digits only, for searching. */
    @DatabaseField
    var customerPhoneNoEscaped: String? = null

    @DatabaseField
    var plate: String? = null

    @DatabaseField
    var make: String? = null

    @DatabaseField
    var model: String? = null

    @DatabaseField
    var color: String? = null

    @DatabaseField
    var airline: String? = null

    @DatabaseField
    var flightNumberPrefix: String? = null

    @DatabaseField
    var flightNumber: String? = null

    /** Flight date, yyyy-MM-dd. */
    @DatabaseField
    var returnDate: String? = null

    /** Flight time, HH:mm:ss. */
    @DatabaseField
    var returnTime: String? = null

    @DatabaseField
    var checkingBag: Boolean? = null

    @DatabaseField
    var hotelCheckoutDateTime: String? = null

    /** Chosen in the reservation list; not stored. */
    var isSelected: Boolean = false

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reading one field out of
     * step would shift every field after it.
     */
    constructor(parcel: Parcel) : this() {
        dbId = parcel.readInt()
        id = parcel.readString()
        // The enum travels as its name, and valueOf throws IllegalArgumentException for a name
        // that is not a ReservationType constant.
        reservationType = parcel.readString()?.let { ReservationType.valueOf(it) }
        reservationNumber = parcel.readString()
        reservationDateTime = parcel.readString()
        firstName = parcel.readString()
        lastName = parcel.readString()
        email = parcel.readString()
        phoneNo = parcel.readString()
        customerPhoneNo = parcel.readString()
        customerPhoneNoEscaped = parcel.readString()
        plate = parcel.readString()
        make = parcel.readString()
        model = parcel.readString()
        color = parcel.readString()
        airline = parcel.readString()
        flightNumberPrefix = parcel.readString()
        flightNumber = parcel.readString()
        returnDate = parcel.readString()
        returnTime = parcel.readString()
        // readValue, paired with writeValue, keeps null apart from false, which a plain int would
        // lose.
        checkingBag = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
        hotelCheckoutDateTime = parcel.readString()
        // Any non-zero value is true, matching the 1 or 0 written last in writeToParcel.
        isSelected = parcel.readInt() != 0
    }

    /**
     * Field order here is the parcel format; the Parcel constructor reads it back in the same
     * order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(dbId)
        parcel.writeString(id)
        parcel.writeString(reservationType?.name)
        parcel.writeString(reservationNumber)
        parcel.writeString(reservationDateTime)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(email)
        parcel.writeString(phoneNo)
        parcel.writeString(customerPhoneNo)
        parcel.writeString(customerPhoneNoEscaped)
        parcel.writeString(plate)
        parcel.writeString(make)
        parcel.writeString(model)
        parcel.writeString(color)
        parcel.writeString(airline)
        parcel.writeString(flightNumberPrefix)
        parcel.writeString(flightNumber)
        parcel.writeString(returnDate)
        parcel.writeString(returnTime)
        parcel.writeValue(checkingBag)
        parcel.writeString(hotelCheckoutDateTime)
        parcel.writeInt(if (isSelected) 1 else 0)
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the companion becomes the static CREATOR field that Android looks up to
     * rebuild parcels of this class.
     */
    companion object CREATOR : Parcelable.Creator<ModelReservation> {
        override fun createFromParcel(parcel: Parcel): ModelReservation {
            return ModelReservation(parcel)
        }

        /**
         * Every slot starts as null.
         */
        override fun newArray(size: Int): Array<ModelReservation?> {
            return arrayOfNulls(size)
        }
    }
}

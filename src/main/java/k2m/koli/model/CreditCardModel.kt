/*
 * Carries entered card details between Android components as a Parcelable: writeToParcel flattens
 * the seven fields, and CREATOR rebuilds an object through the protected Parcel constructor.
 */
package k2m.koli.model

import android.os.Parcel
import android.os.Parcelable

class CreditCardModel : Parcelable {
    companion object CREATOR : Parcelable.Creator<CreditCardModel> {
        override fun createFromParcel(parcel: Parcel): CreditCardModel {
            return CreditCardModel(parcel)
        }

        override fun newArray(size: Int): Array<CreditCardModel?> {
            return arrayOfNulls(size)
        }
    }

    var cardNumber: String? = null
    var expiryMonth: Int = 0
    var expiryYear: Int = 0
    var cvvCode: String? = null
    var zipCode: String? = null
    var firstName: String? = null
    var lastName: String? = null

    constructor()

    /**
     * Reads in exactly the order that writeToParcel writes: number, month, year, CVV, ZIP, first
     * name, last name. Adding or reordering a field means changing both methods the same way.
     */
    protected constructor(`in`: Parcel) {
        cardNumber = `in`.readString()
        expiryMonth = `in`.readInt()
        expiryYear = `in`.readInt()
        cvvCode = `in`.readString()
        zipCode = `in`.readString()
        firstName = `in`.readString()
        lastName = `in`.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(cardNumber)
        dest.writeInt(expiryMonth)
        dest.writeInt(expiryYear)
        dest.writeString(cvvCode)
        dest.writeString(zipCode)
        dest.writeString(firstName)
        dest.writeString(lastName)
    }

    override fun describeContents(): Int {
        return 0
    }
}

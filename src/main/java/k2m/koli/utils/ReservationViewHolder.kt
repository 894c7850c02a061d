/*
 * Fills one reservation row of a RecyclerView list from a ModelReservation. prepareReservationView
 * writes the formatted date and time, a name built from the last and first name, a phone number
 * and a type-dependent extra field into the row's TextViews. It then sets the row background and,
 * under the dark theme, the text colors from the reservation's isSelected flag. Date strings are
 * parsed as yyyy-MM-dd'T'HH:mm:ss and reformatted with the device's date and time patterns. Every
 * text field is written on each call, so a recycled holder shows no values from an earlier
 * reservation.
 */
package k2m.koli.utils

import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Locale

import k2m.koli.R
import k2m.koli.model.ModelReservation
import k2m.koli.model.enums.ReservationType

/**
 * ViewHolder for reservation row
 */
class ReservationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val reservationTime = itemView.findViewById<TextView>(R.id.reservation_time)
    private val reservationName = itemView.findViewById<TextView>(R.id.reservation_name)
    private val reservationPhoneNo = itemView.findViewById<TextView>(R.id.reservation_phone_no)
    private val reservationAdditionalInfo =
        itemView.findViewById<TextView>(R.id.reservation_additional_info)
    /**
     * Public so the adapter can hide it on the last row.
     */
    val divider: View = itemView.findViewById<View>(R.id.divider)

    /**
     * Both colors are resolved once per holder. On the dark theme, white is used for unselected
     * rows and light_button_large for selected rows.
     */
    private val textDefaultColor = getColorFromResource(itemView.context, R.color.white)
    private val textDarkColor = getColorFromResource(itemView.context, R.color.light_button_large)
    private var reservation: ModelReservation? = null

    /**
     * Setting data to UI elements
     */
    fun prepareReservationView(reservation: ModelReservation) {
        this.reservation = reservation
        // Reservation date time
        this.reservationTime.text = getFormattedDateTime(reservation.reservationDateTime)

        // Full name (last name + first name)
        var fullName = ""
        // Example: lastName "Novak" and firstName "Ana" give "Novak Ana". If only one part is
        // non-blank, that part appears alone with no space. If both are null or blank, the name is
        // an empty string.
        reservation.lastName?.let { lastName ->
            if (lastName.isNotBlank()) {
                fullName += reservation.lastName
            }
        }

        reservation.firstName?.let { firstName ->
            if (firstName.isNotBlank()) {
                // The space is added only after a last name, so the name never starts with a
                // space.
                if (fullName.isNotEmpty()) {
                    fullName += " "
                }
                fullName += reservation.firstName
            }
        }
        this.reservationName.text = fullName

        // Phone No. - falls back to the customer's phone no. if the reservation has none
        val phoneNo = reservation.phoneNo.let {
            // Only a non-blank reservation phone goes through the formatter. Otherwise
            // customerPhoneNo is shown unformatted, and if it is null the TextView shows empty
            // text.
            if (it != null && it.isNotBlank()) {
                getFormattedPhoneNo(it)
            } else {
                reservation.customerPhoneNo
            }
        }
        this.reservationPhoneNo.text = phoneNo

        // Additional Info (car plate | hotel check out date and time)
        this.reservationAdditionalInfo.text = ""
        // The field was cleared just before this, so a null or blank source leaves it empty. Hotel
        // rows show the formatted checkout time, while airport and every other type show the plate
        // in upper case.
        when (reservation.reservationType) {
            ReservationType.HOTEL -> {
                reservation.hotelCheckoutDateTime?.let { hotelCheckoutDateTime ->
                    if (hotelCheckoutDateTime.isNotBlank()) {
                        this.reservationAdditionalInfo.text =
                            getFormattedDateTime(hotelCheckoutDateTime)
                    }
                }
            }
            ReservationType.AIRPORT -> {
                reservation.plate?.let { plate ->
                    if (plate.isNotBlank()) {
                        this.reservationAdditionalInfo.text = reservation.plate?.toUpperCase(Locale.getDefault())
                    }
                }
            }
            else -> {
                reservation.plate?.let { plate ->
                    if (plate.isNotBlank()) {
                        this.reservationAdditionalInfo.text = reservation.plate?.toUpperCase(Locale.getDefault())
                    }
                }
            }
        }

        // Mark selected reservation
        if (reservation.isSelected) {
            // Selected rows get a solid light_yellow background. Unselected rows get the theme's
            // selectableItemBackground, resolved from the attribute, which restores the normal
            // touch feedback on recycled rows.
            itemView.setBackgroundResource(R.color.light_yellow)
        } else {
            val value = TypedValue()
            itemView.context.theme.resolveAttribute(
                android.R.attr.selectableItemBackground,
                value, true
            )
            itemView.setBackgroundResource(value.resourceId)
        }

        // Change text color
        if (Config.getTheme() == R.style.Theme_Dark) {
            // Colors change only on the dark theme; on any other theme the layout's own text
            // colors stay as they are.
            if (reservation.isSelected) {
                this.reservationTime.setTextColor(this.textDarkColor)
                this.reservationName.setTextColor(this.textDarkColor)
                this.reservationPhoneNo.setTextColor(this.textDarkColor)
                this.reservationAdditionalInfo.setTextColor(this.textDarkColor)
            } else {
                this.reservationTime.setTextColor(this.textDefaultColor)
                this.reservationName.setTextColor(this.textDefaultColor)
                this.reservationPhoneNo.setTextColor(this.textDefaultColor)
                this.reservationAdditionalInfo.setTextColor(this.textDefaultColor)
            }
        }
    }

    /**
     * Date time formatter
     */
    private fun getFormattedDateTime(dateTime: String?): String {
        // Starts empty, so any exception thrown while parsing or formatting makes the method
        // return whatever was built so far, usually an empty string, instead of failing the bind.
        var formattedDateTime = ""
        try {
            val reservationDateTime =
                DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(dateTime)
            // The device's date and time formats are cast to SimpleDateFormat to read their
            // localized patterns. Each pattern is rebuilt through DateUtils, so the result is the
            // date, a space, then the time.
            formattedDateTime +=
                (DateUtils.getDateFormat(itemView.context) as SimpleDateFormat).toLocalizedPattern()
                    .let { DateUtils.getSimpleDateFormat(it).format(reservationDateTime) }
            formattedDateTime +=
                " " + (DateUtils.getTimeFormat(itemView.context) as SimpleDateFormat).toLocalizedPattern()
                    .let { DateUtils.getSimpleDateFormat(it).format(reservationDateTime) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return formattedDateTime
    }

    /**
     * Phone no. formatter
     */
    private fun getFormattedPhoneNo(phoneNo: String?): String {
        return if (!phoneNo.isNullOrBlank()) {
            // Null or blank input returns an empty string; any other input returns the
            // obscuredPhone of a PhoneFormatterNew built with 2.
            val phoneFormatterNew = PhoneFormatterNew(2, phoneNo)
            phoneFormatterNew.obscuredPhone
        } else {
            ""
        }
    }
}

/*
 * Binds one row of a phone list. An item with id "-2" shows a bold, larger "none above" label with
 * an extra top margin. Any other item shows a masked phone followed by the first and last name. A
 * number with a country code is masked through PhoneFormatterNew's obscuredPhone; without one,
 * only the last four characters are shown, behind asterisks.
 */
package k2m.koli.utils

import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import k2m.koli.CompanyData
import k2m.koli.R
import java.util.Observer

class PhoneViewHolder (view: View): RecyclerView.ViewHolder(view) {
    /**
     * One formatter belongs to each holder and is reused for every row it binds.
     */
    val phoneFormatter = PhoneFormatterNew(1, CompanyData.getAndroidCultureName())
    private val defaultMargin = view.context.getDimensInPixels(R.dimen.standard_4_dip)
    private val extraMargin = view.context.getDimensInPixels(R.dimen.standard_24_dip)
    var observer: Observer? = null

    fun prepareView(item: PhonesAdapter.Item) {
        val layoutParams = itemView.layoutParams as RecyclerView.LayoutParams
        if (item.id == "-2") {
            val textView = itemView.findViewById<TextView>(R.id.phone)
            textView.setText(R.string.none_above)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
            textView.setTypeface(null, Typeface.BOLD)
            layoutParams.setMargins(defaultMargin, extraMargin, defaultMargin, defaultMargin)
        } else {
            // Example: with no country code, phone "5551234" gives "***1234", and phone "123"
            // gives "***123". A blank phone gives an empty string.
            var txtPhone =
                if (item.countryCode?.isNotBlank() == true &&
                    item.phone?.isNotBlank() ==true) "${getPhone(
                        item.countryCode ?:
                        "", item.phone ?: "")}"
                else if ((item.phone?.isNotBlank() == true && (item.phone?.length ?: 0) > 3)) "***${item.phone!!.substring(item.phone!!.length-4, item.phone!!.length)}"
                else if ((item.phone?.isNotBlank() == true)) "***${item.phone ?: ""}"
                else ""
            // Names are appended after a space each, e.g. "***1234 Ann Lee". A blank phone
            // therefore leaves a leading space.
            txtPhone = if (item.firstName?.isNotBlank() == true) "$txtPhone ${item.firstName}" else txtPhone
            txtPhone = if (item.lastName?.isNotBlank() == true) "$txtPhone ${item.lastName}" else txtPhone
            val textView = itemView.findViewById<TextView>(R.id.phone)
            textView.text = txtPhone
            // Size, typeface and margins are set in both branches because a recycled view may last
            // have shown the other kind of item.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            textView.setTypeface(null, Typeface.NORMAL)
            layoutParams.setMargins(defaultMargin, defaultMargin, defaultMargin, defaultMargin)
        }
        // The params are reassigned so that the changed margins take effect.
        itemView.layoutParams = layoutParams
        itemView.isSelected = item.isSelected
    }

    private fun getPhone(countryCode: String, phone: String): String {
        // clrPhoneNo is called on the shared formatter before loading this row's number, which is
        // passed as country code, dot, number.
        phoneFormatter.clrPhoneNo()
        phoneFormatter.setPhoneWithCountryCode("$countryCode.$phone")
        val obscuredPhone = phoneFormatter.obscuredPhone
        return obscuredPhone
    }
}

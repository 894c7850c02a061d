/*
 * Fills one row's plate button with a label chosen in order: the OTHER_ID entry gets the "other"
 * string, an entry with a null or blank plate gets the plate label lowercased inside angle
 * brackets (for example "<plate>"), and any other entry shows its plate text unchanged.
 */
package k2m.koli.utils

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import k2m.koli.R
import pl.selvario.speedcheck.model.ModelPhoneCar

class PlatesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun prepareView(plate: ModelPhoneCar) {
        if (plate.id == PlatesAdapter.OTHER_ID) {
            itemView.findViewById<Button>(R.id.plate).setText(R.string.other)
        } else {
            itemView.findViewById<Button>(R.id.plate).text = if (plate.plate.isNullOrBlank()) {
                "<" + itemView.context.getString(R.string.plate).lowercase(Locale.getDefault()) + ">"
            } else {
                plate.plate
            }
        }
    }
}

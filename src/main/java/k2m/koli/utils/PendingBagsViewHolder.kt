/*
 * Fills one row view with a pending-bags record: the store name, the client's last name, the bag
 * count as text and a relative creation time.
 */
package k2m.koli.utils

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import k2m.koli.CarData
import k2m.koli.R

import pl.selvario.model.ModelPendingBags

class PendingBagsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

	fun prepareView(pendingBags: ModelPendingBags) {
		itemView.findViewById<TextView>(R.id.store_name).text = pendingBags.storeName
		itemView.findViewById<TextView>(R.id.client_name).text = pendingBags.clientLastName
		itemView.findViewById<TextView>(R.id.bags_count).text = pendingBags.bagsCount.toString()
		// creationDate is turned into a Long through two DateUtils calls, and
		// CarData.dateStaysFor_Ago formats that Long for display.
		val creationDate: Long = DateUtils.getServerTimePassedForMillis(DateUtils.getNoZoneTimestamp(pendingBags.creationDate, true))
		itemView.findViewById<TextView>(R.id.creation_time).text =  CarData.dateStaysFor_Ago(creationDate, true)
	}
}

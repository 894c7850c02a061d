/*
 * Event payload holding one baggage list, compared by value.
 */
package k2m.koli.utils.events

import java.util.ArrayList

import k2m.koli.model.ModelBaggage

data class AddBaggagesToInventoryEvent(
        val baggageList: ArrayList<ModelBaggage>
)

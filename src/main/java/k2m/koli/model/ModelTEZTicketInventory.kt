/*
 * ORMLite record linking a required ticket string to an optional area id and car id, keyed by a
 * generated id.
 */
package k2m.koli.model

import com.j256.ormlite.field.DatabaseField

class ModelTEZTicketInventory {
    @DatabaseField(generatedId = true)
    private var dbId = 0
    @DatabaseField(canBeNull = false)
    var tezTicket: String? = null
    @DatabaseField(canBeNull = true)
    var areaId: Long? = null
    @DatabaseField(canBeNull = true)
    var carId: Long? = null
}

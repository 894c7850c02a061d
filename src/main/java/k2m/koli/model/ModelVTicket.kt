/*
 * ORMLite row in table vtickettable with a generated id. toString joins the four text fields with
 * semicolons and prints null fields as null.
 */
package k2m.koli.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "vtickettable")
class ModelVTicket {
    @DatabaseField(generatedId = true)
    var dbId = 0

    @DatabaseField
    var NFCTag: String? = null

    @DatabaseField
    var VTicket: String? = null

    @DatabaseField
    var DedicatedSpot: String? = null

    @DatabaseField
    var roomNumber: String? = null
    override fun toString(): String {
        return "$NFCTag; $VTicket; $DedicatedSpot; $roomNumber"
    }
}

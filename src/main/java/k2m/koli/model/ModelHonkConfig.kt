/*
 * Data holder for a honk notification type, a spot-name string and an area id.
 */
package k2m.koli.model

import k2m.koli.CompanyData

data class ModelHonkConfig(
    var type: CompanyData.HONK_NOTIFICATION_TYPE? = null,
    var honkSpotStartsWith: String? = null,
    var areaId: Long = 0
)

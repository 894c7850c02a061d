/*
 * Plain area record, with static lookups that scan the shared CompanyData area list by id and
 * return either the index or the area itself.
 */
package k2m.koli.model

import android.util.Log
import k2m.koli.CompanyData

class ModelArea
{
    var id: Long = 0
    var name: String = ""
    var isKeyControl: Boolean = false
    var isPGA: Boolean = false
    var isSelfPark:Boolean = false

    // Lazily creates an empty list on first read, so reads never see null, even after null is
    // assigned.
    var keyControlledAreas: ArrayList<Long>? = null
        get() {
            if (field == null) field = ArrayList()
            return field
        }

    override fun toString(): String {
        return name
    }
    companion object {
        /**
         * Returns the first matching index, or -1 when no area has this id; each scanned id is
         * logged.
         */
        fun getPositionById(id:Long):Int {
            val n = CompanyData.getAreaList().count()
            for(i in 0 until n) {
                Log.v("ModelArea", "getarea:${(CompanyData.getAreaList()[i]).id}")
                if((CompanyData.getAreaList()[i]).id == id) return i
            }
            return -1
        }
        fun  getAreaById(id:Long):ModelArea? {
            for(area in CompanyData.getAreaList()) {
                if(area.id == id) return area
            }
            return null
        }
    }

}

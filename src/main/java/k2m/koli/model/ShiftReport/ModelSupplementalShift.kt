/*
 * Groups the row, footer and column maps of a supplemental shift table under one collections
 * holder.
 */
package k2m.koli.model.ShiftReport

import java.util.HashMap

import k2m.koli.model.ModelEmployee

class ModelSupplementalShift {
    var collections: Collections

    init {
        collections = Collections()
    }

    inner class Collections {
        /**
         * Each row is keyed by employee, so lookups depend on ModelEmployee's equals and hashCode.
         * All three maps stay null until assigned.
         */
        var rows: HashMap<ModelEmployee, HashMap<String, String>>? = null
        var footers: HashMap<String, String>? = null
        var columns: HashMap<String, String>? = null

    }


}

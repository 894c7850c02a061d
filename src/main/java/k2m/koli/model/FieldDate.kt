/*
 * A Date-typed FieldBase whose field name is set once at construction.
 */
package k2m.koli.model

import java.util.Date

class FieldDate(fieldName: String) : FieldBase<Date>() {
    init {
        super.setFieldName(fieldName)
    }
}

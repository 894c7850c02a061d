/*
 * A String-typed FieldBase whose field name is set once at construction.
 */
package k2m.koli.model

class FieldString(fieldName: String): FieldBase<String>() {
    init {
        super.setFieldName(fieldName)
    }
}

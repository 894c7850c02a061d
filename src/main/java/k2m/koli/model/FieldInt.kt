/*
 * An Int-typed FieldBase whose field name is set once at construction.
 */
package k2m.koli.model

class FieldInt(fieldName: String) : FieldBase<Int>() {
    init {
        super.setFieldName(fieldName)
    }
}

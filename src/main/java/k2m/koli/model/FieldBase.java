package k2m.koli.model;

import java.io.Serializable;

/**
 * A named value (FieldInt, FieldString, FieldDate): shift report counters and the arrival field
 * order.
 */
public abstract class FieldBase<T> implements Serializable {

    private String fieldName;
    private T fieldValue;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public T getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(T fieldValue) {
        this.fieldValue = fieldValue;
    }
}

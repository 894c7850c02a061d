/*
 * Holds one dictionary entry (a database id, an item id, a display value and an optional
 * additional value) that ORMLite persists in the dictionaryItem table and that Android can pass
 * between components as a Parcelable. The Parcel constructor and writeToParcel must handle the
 * fields in the same order, with a presence byte in front of each nullable Long. Two shared
 * comparators sort lists of entries by their additional value, either as numbers or text, or as
 * parsed colors.
 */
package k2m.koli.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

@DatabaseTable(tableName = "dictionaryItem")
public class ModelDictionaryItem implements Parcelable {

    /**
     * ORMLite assigns this on insert, so it stays null on an entry that has never been saved.
     */
    @DatabaseField(generatedId = true)
    private Long dbId;
    @DatabaseField
    private Long itemId;
    @DatabaseField
    private String value;
    @DatabaseField
    private String additionalValue;

    public ModelDictionaryItem() {

    }

    /**
     * Each Long is preceded by a flag byte (0 means null), mirroring writeToParcel; reading out of
     * that order would misalign every later field.
     */
    protected ModelDictionaryItem(Parcel in) {
        if (in.readByte() == 0) {
            dbId = null;
        } else {
            dbId = in.readLong();
        }
        if (in.readByte() == 0) {
            itemId = null;
        } else {
            itemId = in.readLong();
        }
        value = in.readString();
        additionalValue = in.readString();
    }

    public static final Creator<ModelDictionaryItem> CREATOR = new Creator<ModelDictionaryItem>() {
        @Override
        public ModelDictionaryItem createFromParcel(Parcel in) {
            return new ModelDictionaryItem(in);
        }

        @Override
        public ModelDictionaryItem[] newArray(int size) {
            return new ModelDictionaryItem[size];
        }
    };

    /**
     * Returns 0 while dbId is null; larger ids are narrowed to int, keeping only the low 32 bits.
     */
    public int getDbIdAsInt() {
        int i = 0;
        if (dbId != null) {
            i = dbId.intValue();
        }
        return i;
    }

    public Long getItemId() {
        return itemId;
    }

    /**
     * Takes a primitive that is boxed on assignment, so this setter can never reset itemId to
     * null.
     */
    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getAdditionalValue() {
        return additionalValue;
    }

    public void setAdditionalValue(String additionalValue) {
        // The literal "anyType{}" is ignored and the previous value is kept; the argument must be
        // non-null because equals is called on it.
        if (!additionalValue.equals("anyType{}")) {
            this.additionalValue = additionalValue;
        }
    }

    /**
     * Copies every field including dbId, so the copy points at the same database row as the
     * original.
     */
    public ModelDictionaryItem copy() {
        ModelDictionaryItem item = new ModelDictionaryItem();
        item.dbId = dbId;
        item.itemId = itemId;
        item.value = value;
        item.additionalValue = additionalValue;
        return item;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Compares numerically only when both additional values are non-empty and all digits, e.g. "2"
     * vs "10" gives -8 so "2" sorts first; otherwise null or empty becomes "" and the strings
     * compare case-insensitively, e.g. "10" vs "abc".
     */
    public static final Comparator<ModelDictionaryItem> DEFAULT_DICTIONARY_ITEM_COMPARATOR = new Comparator<ModelDictionaryItem>() {
        @Override
        public int compare(ModelDictionaryItem lhs, ModelDictionaryItem rhs) {
            if (!TextUtils.isEmpty(lhs.additionalValue) && !TextUtils.isEmpty(rhs.additionalValue) && TextUtils.isDigitsOnly(lhs.additionalValue) && TextUtils.isDigitsOnly(rhs.additionalValue)) {
                return Integer.parseInt(lhs.additionalValue) - Integer.parseInt(rhs.additionalValue);
            } else {
                String aValue = TextUtils.isEmpty(lhs.additionalValue) ? "" : lhs.additionalValue;
                String bValue = TextUtils.isEmpty(rhs.additionalValue) ? "" : rhs.additionalValue;
                return aValue.compareToIgnoreCase(bValue);
            }
        }
    };

    /**
     * Empty values count as color 0; the result is rhs minus lhs, so higher signed ARGB ints sort
     * first, and a string that Color.parseColor rejects throws.
     */
    public static final Comparator<ModelDictionaryItem> COLOR_DICTIONARY_ITEM_COMPARATOR = new Comparator<ModelDictionaryItem>() {
        @Override
        public int compare(ModelDictionaryItem lhs, ModelDictionaryItem rhs) {
            int lhsColor = TextUtils.isEmpty(lhs.additionalValue) ? 0 : Color.parseColor(lhs.additionalValue);
            int rhsColor = TextUtils.isEmpty(rhs.additionalValue) ? 0 : Color.parseColor(rhs.additionalValue);
            return rhsColor - lhsColor;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes a 0 flag for null or a 1 flag followed by the long, which is the layout the
        // Parcel constructor expects.
        if (dbId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(dbId);
        }
        if (itemId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(itemId);
        }
        dest.writeString(value);
        dest.writeString(additionalValue);
    }

    /**
     * This overloads rather than overrides Object.equals, so it is used only when the argument's
     * static type is ModelDictionaryItem. Two items match when both item ids are null or equal;
     * dbId and the values are ignored.
     */
    public boolean equals(ModelDictionaryItem item) {
        if (item == null) return false;
        if ((this.getItemId() == null) && (item.getItemId() != null)) return false;
        if ((this.getItemId() != null) && (item.getItemId() == null)) return false;
        return this.getItemId() == null || this.getItemId().equals(item.getItemId());
    }
}

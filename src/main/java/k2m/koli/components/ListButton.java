/*
 * Button that carries a selected text value, a dictionary id, a selected dictionary item id and a
 * CustomList list for callers to store and read back. Only setSelectedValue puts the value on
 * screen.
 */
package k2m.koli.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.ArrayList;

import k2m.koli.model.CustomList;

public class ListButton extends Button {

    /**
     * Set by the constructors without changing the button's text; setSelectedValue updates both.
     */
    private String selectedValue;

    ArrayList<CustomList> customLists;
    private long selectedDictionaryItemId;
    private long dictionaryId;

    public ListButton(Context context, String selected, ArrayList<CustomList> listValues) {
        super(context);
        selectedValue = selected;
    }

    public ListButton(Context context, AttributeSet attrs, String selected, ArrayList<CustomList> listValues) {
        super(context, attrs);
        selectedValue = selected;
    }

    public ListButton(Context context, AttributeSet attrs, int defStyleAttr, String selected, ArrayList<CustomList> listValues) {
        super(context, attrs, defStyleAttr);
        selectedValue = selected;

    }

    public String getSelectedValue() {
        return selectedValue;
    }

    /**
     * Keeps the stored value and the displayed text in step; the constructors set only the stored
     * one.
     */
    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
        setText(selectedValue);
    }

    public ArrayList<CustomList> getCustomLists() {
        return customLists;
    }

    public void setCustomLists(ArrayList<CustomList> customLists) {
        this.customLists = customLists;
    }

    public long getSelectedDictionaryItemId() {
        return selectedDictionaryItemId;
    }

    public void setSelectedDictionaryItemId(long selectedDictionaryItemId) {
        this.selectedDictionaryItemId = selectedDictionaryItemId;
    }

    public long getDictionaryId() {
        return dictionaryId;
    }

    public void setDictionaryId(long dictionaryId) {
        this.dictionaryId = dictionaryId;
    }
}

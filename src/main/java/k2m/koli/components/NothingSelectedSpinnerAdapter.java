package k2m.koli.components;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * Wraps an ArrayAdapter and puts a placeholder row at position 0. Every wrapped position is
 * shifted by EXTRA, so wrapped index 0 is shown at position 1.
 */
public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter {

    protected ArrayAdapter adapter;
    protected Context context;
    protected int nothingSelectedLayout;
    protected int nothingSelectedDropdownLayout;
    protected LayoutInflater layoutInflater;

    protected static final int EXTRA = 1;

    public NothingSelectedSpinnerAdapter(SpinnerAdapter spinnerAdapter, int nothingSelectedLayout, Context context) {
        // A dropdown layout of -1 means the dropdown shows an empty View in place of the
        // placeholder.
        this(spinnerAdapter, nothingSelectedLayout, -1, context);
    }

    public NothingSelectedSpinnerAdapter(
            SpinnerAdapter spinnerAdapter,
            int nothingSelectedLayout, int nothingSelectedDropdownLayout, Context context) {
        // The wrapped adapter must be an ArrayAdapter. Any other SpinnerAdapter throws
        // ClassCastException here.
        adapter = (ArrayAdapter)spinnerAdapter;
        this.context = context;
        this.nothingSelectedLayout = nothingSelectedLayout;
        this.nothingSelectedDropdownLayout = nothingSelectedDropdownLayout;
        layoutInflater    = LayoutInflater.from(context);
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        // This provides the View for the Selected Item in the Spinner, not the dropdown (unless
        // dropdownView is not set).
        if (position == 0) {
            return getNothingSelectedView(parent);
        }
        // convertView is not passed on, so wrapped rows are always inflated fresh and never reuse
        // a placeholder view.
        return adapter.getView(position - EXTRA, null, parent);
    }

    /**
     * Return here the view that should be shown when no item is selected in the spinner.
     * This itself is a small template method.
     */
    protected View getNothingSelectedView(ViewGroup parent) {
        View view = layoutInflater.inflate(nothingSelectedLayout, parent, false);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // Only provide the dropdown area if the user wanted it.
            return (nothingSelectedDropdownLayout == -1)
                    ? new View(context)
                    : getNothingSelectedDropdownView(parent);

        }

        // Could re-use the convertView if possible, use setTag...
        return adapter.getDropDownView(position - EXTRA, null, parent);
    }

    /**
     * Override this method to handle the dropdown view separately.
     */
    protected View getNothingSelectedDropdownView(ViewGroup parent) {
        View view = layoutInflater.inflate(nothingSelectedDropdownLayout, parent, false);
        return view;
    }

    public int getCount() {
        int count = adapter.getCount();
        // An empty wrapped adapter gives 0 rows, so no placeholder is shown either. Three items
        // give 4 rows.
        return count == 0 ? 0 : count + EXTRA;
    }

    public Object getItem(int position) {
        // The placeholder row has no item and returns null.
        return position == 0 ? null : adapter.getItem(position - EXTRA);
    }

    public int getItemViewType(int position) {
        // Just return 0 if your list items (and this itself) will have only one viewType
        return position == 0 ? EXTRA : adapter.getItemViewType(position - 1);
    }

    public long getItemId(int position) {
        return adapter.getItemId(position - EXTRA);
    }

    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    public void registerDataSetObserver(DataSetObserver arg0) {
        adapter.registerDataSetObserver(arg0);
    }

    public void unregisterDataSetObserver(DataSetObserver arg0) {
        adapter.unregisterDataSetObserver(arg0);
    }

    public int getPosition(Object item)
    {
        // Returns the wrapped index without the offset. An item at index 2 sits at spinner
        // position 3.
        return adapter.getPosition(item);
    }

    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled per row.
        return false;
    }

    public boolean isEnabled(int arg0) {
        // The placeholder row is disabled, so it cannot be picked from the dropdown.
        return arg0 != 0;
    }

    public int getViewTypeCount() {
        return 1;
    }

}

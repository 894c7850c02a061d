/*
 * Shows a searchable grid of a field's custom values and reports either the tapped value or a
 * close to a callback. onCreateView fills the grid with every value. Each change to the search
 * text refills the same list with the values whose text starts with the search, ignoring case, and
 * refreshes the adapter. The field is kept in a static, so a recreated instance built with the
 * no-arg constructor still uses the last one passed in; the callback is per instance and must be
 * set again with updateCallback. setList also shows or hides the empty-state view, so llEmpty must
 * be bound before it is first called.
 */
package k2m.koli.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.model.CustomList;
import k2m.koli.model.ModelCarField;
import k2m.koli.utils.ListAdapter;
import k2m.koli.utils.Utils;

public class ListDialog extends DialogFragment {

    /**
     * Shared by all instances: each constructor call replaces the field for every ListDialog.
     */
    static ModelCarField field;

    private View view;

    ImageView btClose;
    LinearLayout llEmpty;
    EditText etSearch;
    GridView gvItems;
    private ListAdapter adapter;

    String search = "";
    private ArrayList<CustomList> list;

    /**
     * position indexes the current filtered list, not the field's full list. The keyboard is
     * hidden and the dialog dismissed before the value is reported.
     */
    AdapterView.OnItemClickListener gvItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            dismiss();
            callback.setValue(list.get(position).getValue());
        }
    };

    /**
     * Hides the keyboard and dismisses in the same order as an item tap, but reports a close
     * instead of a value.
     */
    View.OnClickListener btCloseClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            dismiss();
            callback.onListDialogClose();
        }
    };

    public void updateCallback(ListDialogCallback callback) {
        this.callback = callback;
    }

    ListDialogCallback callback;
    public interface ListDialogCallback{
        void setValue(String value);
        void onListDialogClose();
    }

    public ListDialog() {
    }

    /**
     * Writes the static field, which also changes the field seen by any ListDialog that is already
     * showing.
     */
    public ListDialog(ModelCarField field, ListDialogCallback callback) {

        ListDialog.field = field;
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.list_dialog, container, false);

        gvItems = (GridView)view.findViewById(R.id.gvItems);

        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        Utils.setHeader(view.findViewById(R.id.header), 0, field.getFieldName());
        btClose = (ImageView)view.findViewById(R.id.btClose);
        llEmpty = (LinearLayout)view.findViewById(R.id.llEmpty);
        btClose.setOnClickListener(btCloseClickListener);
        list = new ArrayList<>();
        // A null filter takes every value. llEmpty was bound just above, which setList needs.
        list.addAll(setList(null));
        gvItems = (GridView)view.findViewById(R.id.gvItems);
        // The last argument is true only when the field name ends with the driver string.
        adapter = new ListAdapter(getActivity(), list, field.getFieldName().endsWith(getString(R.string.driver)));
        gvItems.setAdapter(adapter);
        // Phones use the layout's column count; other devices get three columns.
        if (!MainScreenActivity.smartphone)
            gvItems.setNumColumns(3);
        gvItems.setOnItemClickListener(gvItemClickListener);
        etSearch = (EditText)view.findViewById(R.id.search);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing "ab" keeps "Abc" and "ABD" but drops "xab". An empty search
                // shows everything again, because setList treats it like null.
                search = s.toString();
                list.clear();
                list.addAll(setList(search));
                adapter.notifyDataSetChanged();
                gvItems.invalidateViews();
            }
        });

        return view;
    }

    @Override
    public void onResume() {

        // Focus is cleared and the keyboard hidden in a posted task, which runs after the current
        // work on the UI thread. When the fragment is no longer attached, the main screen instance
        // supplies the input service instead.
        super.onResume();

        // clear the edit text focus
        etSearch.clearFocus();

        etSearch.post(new Runnable() {

            // Keep the keyboard closed until the user decides to write
            public void run() {

                if (getActivity() != null) {

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

                } else {
                    if (MainScreenActivity._instance != null) {
                        InputMethodManager imm = (InputMethodManager) MainScreenActivity._instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                    }
                }
            }
        });
    }

    /**
     * Returns a new list and never changes the field's values. As a side effect it shows the empty
     * view when nothing matches, including when the field has no values.
     */
    ArrayList<CustomList> setList(String filter) {

        ArrayList<CustomList> resultList = new ArrayList<>();

        for (CustomList v:field.getCustomList()) {

            if (filter == null || filter.length() == 0) {
                resultList.add(v);
            }
            else if (v.getValue().toLowerCase().startsWith(filter.toLowerCase())) {
                resultList.add(v);
            }
        }
        if (resultList.size() == 0){
            llEmpty.setVisibility(View.VISIBLE);
        } else {
            llEmpty.setVisibility(View.GONE);
        }
        return resultList;
    }
}

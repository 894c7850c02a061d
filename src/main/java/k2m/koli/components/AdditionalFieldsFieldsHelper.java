/*
 * Builds Android input views for configurable car fields and moves their values to and from string
 * maps. Each call to showAdditionalFieldNew creates one editor for an arrival-order item, chosen
 * by the field type: text box, switch, list button, lookup box, radio group, or date or time
 * button. It registers that editor in additionalFields under the item's additional field id. The
 * methods that read, write, check, enable or show values all walk that map, so they only see views
 * already built. Values travel as strings keyed by field id; date and time picker results return
 * through onDateSet and onTimeSet, which use static fields holding the last clicked button.
 */
package k2m.koli.components;

import android.content.Context;
import android.content.res.Configuration;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import k2m.koli.CarData;
import k2m.koli.CarInventoryActivity;
import k2m.koli.CompanyData;
import k2m.koli.CustomerArrivalScreenActivity;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.DatePickerDialog;
import k2m.koli.dialog.ListDialog;
import k2m.koli.dialog.NewArrivalDialogFragment;
import k2m.koli.dialog.TimePickerDialog;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.ModelAdditionalFieldValue;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.utils.AdditionalFieldsHintAdapter;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.Utils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

import pl.selvario.model.ModelVipCarValue;

/**
 * Acts as the listener for both picker dialogs it opens, so a picked date or time is written back
 * by this class rather than by the screen that owns it.
 */
public class AdditionalFieldsFieldsHelper implements TimePickerDialog.TimePickerListener, DatePickerDialog.DatePickerListener {

    /**
     * Static, so the field is shared by every instance. Whichever date button was clicked last, in
     * any helper, receives the next onDateSet result; timeButtonClicked works the same way for
     * onTimeSet.
     */
    private static Button dateButtonClicked;
    private static Button timeButtonClicked;
    Context context;
    /**
     * Maps an additional field id to the single view that edits it. A second view built for the
     * same id replaces the first, and only the replacement is read, filled or checked afterwards.
     */
    HashMap<Long, View> additionalFields = new HashMap<>();
    FragmentManager fragmentManager;

    /**
     * Created in the constructor and given vertical layout; setEnabled recurses through its
     * children along with the registered views.
     */
    private LinearLayout llFieldsContainer;

    private LinearLayout llParent;

    /**
     * A value of 0 turns on default list selections and makes required lists of three items or
     * fewer render as a list button instead of radio buttons.
     */
    private int type;

    /**
     * When either keyboard view is null, text and numeric fields get a platform input type so the
     * system keyboard can be used.
     */
    private View keyboardQwerty;
    private View keyboardNumeric;

    /**
     * Focus listeners supplied by the caller and attached to numeric, alphanumeric and lookup
     * fields as they are built.
     */
    private View.OnFocusChangeListener numbericField;
    View.OnFocusChangeListener alphanumericField;
    private View.OnFocusChangeListener alphanumericLookUpAndNarrowField;
    private ListDialog.ListDialogCallback listDialogCallback;

    /**
     * Extra input filter appended to every text field's filter chain; lookup fields run it before
     * upper-casing.
     */
    InputFilter filter;

    /**
     * Only stores its arguments and builds the internal container; no field views exist until
     * showAdditionalFieldNew is called for each item.
     */
    public AdditionalFieldsFieldsHelper(Context context, FragmentManager fragmentManager, LinearLayout llParent,
                                        ListDialog.ListDialogCallback listDialogCallback,
                                        View keyboardQwerty, View keyboardNumeric,
                                        View.OnFocusChangeListener numbericField,
                                        View.OnFocusChangeListener alphanumericField,
                                        InputFilter filter,
                                        View.OnFocusChangeListener alphanumericLookUpAndNarrowField) {

        this.context = context;
        this.fragmentManager = fragmentManager;
        this.llParent = llParent;
        this.listDialogCallback = listDialogCallback;
        llFieldsContainer = new LinearLayout(context);
        llFieldsContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        llFieldsContainer.setOrientation(LinearLayout.VERTICAL);


        this.keyboardNumeric = keyboardNumeric;
        this.keyboardQwerty = keyboardQwerty;
        this.numbericField = numbericField;
        this.alphanumericField = alphanumericField;
        this.alphanumericLookUpAndNarrowField = alphanumericLookUpAndNarrowField;
        this.filter = filter;

    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Moves focus to the text field whose tag equals the stored focus tag. Only tags of 300 or
     * more are considered, because text fields are tagged 300 plus their item order; an item with
     * order 4 is found under tag 304. The first matching view wins.
     */
    public void setFocus() {
        if (NewArrivalDialogFragment.focusTag != null && NewArrivalDialogFragment.focusTag instanceof Integer && (int)NewArrivalDialogFragment.focusTag >= 300) {
            for (Map.Entry<Long, View> hm : additionalFields.entrySet()){
                // Only alphanumeric and numeric boxes carry integer tags; list buttons, lookup
                // boxes and date buttons hold other tag types and are skipped here.
                if (hm.getValue().getTag() != null && hm.getValue().getTag() instanceof Integer && (int)NewArrivalDialogFragment.focusTag == (int)hm.getValue().getTag()){
                    NewArrivalDialogFragment.focusEditText = hm.getValue();
                    NewArrivalDialogFragment.focusEditText.requestFocus();
                    break;
                }
            }
        }
    }

    /**
     * Returns true only when the field's registered view is an EditText, which also covers the
     * lookup box because AutoCompleteTextView extends EditText. Switches, buttons and radio groups
     * return false without taking focus.
     */
    public boolean setFocus(ModelCarField field) {
        if (additionalFields != null) {
            View view = additionalFields.get(field.getAddFieldsId());
            if (view != null && view instanceof EditText) {
                NewArrivalDialogFragment.focusEditText = view;
                NewArrivalDialogFragment.focusEditText.requestFocus();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Gives a full-width container 3 dp margins above and below on tablets and no margin on
     * smartphones.
     */
    public LinearLayout.LayoutParams getLayoutParamsForContainer(Context context) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = 0;
        if (!MainScreenActivity.smartphone) {
            margin = Utils.convertDpToPixel(3, context);
        }
        layoutParams.setMargins(0, margin, 0, margin);

        return layoutParams;
    }

    /**
     * Builds one field row for the item. With a non-null parent the row is a weighted cell added
     * to that parent, and the label is hidden except for date and time, with the field name shown
     * as a hint instead. With a null parent the row is appended to llParent and keeps a visible
     * fixed-width label. Every editor built here is registered in additionalFields.
     */
    public void showAdditionalFieldNew(final ArrivalOrderItem item, LinearLayout parent) {
        // Items without an additional field id get only an invisible, unregistered placeholder.
        // INVISIBLE keeps the cell's space, so neighbouring cells in the parent keep their widths;
        // with no parent nothing is added at all.
        if (item.getAdditionalFieldId() == null) {
            if (parent != null) {
                // invisible placeholder that keeps the row in the layout
                LinearLayout llContainer = new LinearLayout(context);
                LinearLayout.LayoutParams llpContainer = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                llpContainer.setMargins(0, 0, 0, 0);
                llpContainer.weight = 1;

                llContainer.setLayoutParams(llpContainer);
                llContainer.setGravity(Gravity.CENTER_VERTICAL);
                llContainer.setOrientation(LinearLayout.HORIZONTAL);

                NoSelectionEditText editText = new NoSelectionEditText(context);
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                layoutParams.gravity = Gravity.CENTER;
                editText.setLayoutParams(layoutParams);
                editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                editText.setVisibility(View.INVISIBLE);
                llContainer.addView(editText);
                parent.addView(llContainer);
            }
            return;
        }
        ModelCarField carField = item.getCarField();

        // Same placeholder when the item has an id but no car field, so rows stay aligned and no
        // value is ever reported for it.
        if (carField == null) {
            if (parent != null) {
                // invisible placeholder that keeps the row in the layout
                LinearLayout llContainer = new LinearLayout(context);
                LinearLayout.LayoutParams llpContainer = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                llpContainer.setMargins(0, 0, 0, 0);
                llpContainer.weight = 1;

                llContainer.setLayoutParams(llpContainer);
                llContainer.setGravity(Gravity.CENTER_VERTICAL);
                llContainer.setOrientation(LinearLayout.HORIZONTAL);

                NoSelectionEditText editText = new NoSelectionEditText(context);
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                layoutParams.gravity = Gravity.CENTER;
                editText.setLayoutParams(layoutParams);
                editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                editText.setVisibility(View.INVISIBLE);
                llContainer.addView(editText);
                parent.addView(llContainer);
            }
            return;
        }

        int padding = 0;

        LinearLayout llContainer = new LinearLayout(context);

        // Weight 1 with MATCH_PARENT lets each field share its parent row equally with its
        // siblings; tablets also get 3 dp vertical margins.
        if (parent != null) {
            LinearLayout.LayoutParams llpContainer = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            padding = 0;
            if (!MainScreenActivity.smartphone)
                padding = Utils.convertDpToPixel(3, context);
            llpContainer.setMargins(0, padding, 0, padding);
            llpContainer.weight = 1;

            llContainer.setLayoutParams(llpContainer);
            llContainer.setGravity(Gravity.CENTER_VERTICAL);
        }
        llContainer.setOrientation(LinearLayout.HORIZONTAL);

        // Sizes in dp, turned into pixels through getPixels: label width on smartphones, and
        // switch width and height.
        int mobileFieldLabelTextWidth = 80;
        int mobileFieldLabelTypeHeight = 38;
        int mobileFieldLabelTypeWidth = 108;

        int mobileFieldTextSize = 16;

        if (!MainScreenActivity.smartphone) {
            mobileFieldTextSize = 17;
        }

        TextView fieldLabel = new TextView(context);
        fieldLabel.setText(carField.getFieldName() + ":");
        fieldLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mobileFieldTextSize);
        // The label is 145 dp wide by default and 80 dp on smartphones. Inside a parent row it
        // wraps its text, takes weight 1 and may span several lines.
        LinearLayout.LayoutParams paramsLabel = new LinearLayout.LayoutParams(getPixels(145),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsLabel.gravity = Gravity.CENTER;

        if (MainScreenActivity.smartphone) {
            paramsLabel.width = getPixels(mobileFieldLabelTextWidth);
        }

        // The trailing colon added to the label matters later: checkAdditionalFields reads this
        // label as child 0 of the row and strips its last character to get the field name.
        if (parent != null) {
            paramsLabel.width = (ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsLabel.weight = 1;
            fieldLabel.setSingleLine(false);
        }

        fieldLabel.setLayoutParams(paramsLabel);
        fieldLabel.setGravity(Gravity.RIGHT);
        llContainer.addView(fieldLabel);

        // The label stays in the row with its text even when GONE, so the later label lookup still
        // works.
        if (parent != null) {
            if (!carField.getFieldType().equals("Date") && !carField.getFieldType().equals("Time"))
                fieldLabel.setVisibility(View.GONE);
        }

        int fieldValueHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Inside a parent row the editor fills the row's height; on its own it wraps its content.
        if (parent != null) {
            fieldValueHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // This one params object is shared by the text, numeric and list editors below, so margins
        // set on it later change every view that already holds it.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fieldValueHeight, 1f);
        layoutParams.gravity = Gravity.CENTER;

        if (carField.getFieldType().equals("Alphanumeric")) {
            final NoSelectionEditText editText = new NoSelectionEditText(context);
            // Input type is set only when a keyboard view is missing; with both keyboard views
            // present the type is left at the view's default.
            if (keyboardNumeric == null || keyboardQwerty == null) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            editText.setOnFocusChangeListener(alphanumericField);

            if (parent != null) {
                editText.setHint(carField.getFieldName());
            }

            // Filters run in order: letters are upper-cased, then length is capped by the field's
            // configured length, then the supplied filter runs. A length of "10" allows ten
            // characters; a length that is not a decimal integer makes Integer.parseInt throw and
            // the row is not built.
            editText.setFilters(new InputFilter[]{
                    new InputFilter.AllCaps(),
                    new InputFilter.LengthFilter(Integer.parseInt(carField.getFieldLenght())), filter});

            // Standalone rows get 3 dp margins, with no bottom margin on smartphones.
            if (parent == null) {
                padding = getPixels(3);
                layoutParams.setMargins(padding, padding, padding, MainScreenActivity.smartphone ? 0 : padding);
            }
            editText.setLayoutParams(layoutParams);

            // Tag 300 plus the item order is what setFocus() matches against the stored focus tag.
            editText.setTag(300 + item.getOrder());
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            llContainer.addView(editText);
            // When area-key control is on, text fields are shown but cannot be edited.
            if (CompanyData.isAreaKeyControlled()) {
                editText.setEnabled(false);
            }

            // Registered under the item's additional field id, the key every read and write of
            // values uses.
            additionalFields.put(item.getAdditionalFieldId(), editText);
        } else if (carField.getFieldType().equals("Numeric")) {
            final NoSelectionEditText editText = new NoSelectionEditText(context);
            if (keyboardNumeric == null || keyboardQwerty == null) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            editText.setOnFocusChangeListener(numbericField);

            if (parent != null) {
                editText.setHint(carField.getFieldName());
            }

            editText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(Integer.parseInt(carField.getFieldLenght())), filter});
            if (parent == null) {
                padding = getPixels(3);
                layoutParams.setMargins(padding, padding, padding, MainScreenActivity.smartphone ? 0 : padding);
            }

            editText.setLayoutParams(layoutParams);

            editText.setTag(300 + item.getOrder());
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            llContainer.addView(editText);
            if (CompanyData.isAreaKeyControlled()) {
                editText.setEnabled(false);
            }

            additionalFields.put(item.getAdditionalFieldId(), editText);
        } else if (carField.getFieldType().equals("OnOff")) {
            // Both branches of each choice are equal, so the switch is 108 by 38 dp on every
            // device.
            int fieldWidth = !MainScreenActivity.smartphone ? mobileFieldLabelTypeWidth : mobileFieldLabelTypeWidth;
            int fieldHeight = !MainScreenActivity.smartphone ? mobileFieldLabelTypeHeight : mobileFieldLabelTypeHeight;

            LinearLayout.LayoutParams lpControlLabel = new LinearLayout.LayoutParams(getPixels(fieldWidth), getPixels(fieldHeight));

            // In a parent row the switch keeps that fixed width only on tablets in portrait;
            // otherwise its width wraps its content.
            if (parent != null) {
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                        && !MainScreenActivity.smartphone) {
                    lpControlLabel = new LinearLayout.LayoutParams(getPixels(fieldWidth), getPixels(fieldHeight));
                } else {
                    lpControlLabel = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getPixels(fieldHeight));
                }
            }

            lpControlLabel.setMargins(getPixels(5), 0, 0, 0);

            SeekBarAsSwitch sbas = new SeekBarAsSwitch(context);
            sbas.setFocusable(true);
            // Only the end of a drag matters: updateSwitch turns the bar position into the switch
            // state, and the other callbacks do nothing.
            sbas.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // translate 0-100 progress bar position to switch position
                    ((SeekBarAsSwitch) seekBar).updateSwitch();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // we don't really need it
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }
            });

            sbas.setLayoutParams(lpControlLabel);
            if (CompanyData.isAreaKeyControlled()) {
                sbas.setEnabled(false);
            }
            llContainer.addView(sbas);
            // getAdditionalFieldsValues reports this switch as "1" or "0" through isChecked.
            additionalFields.put(item.getAdditionalFieldId(), sbas);
        } else if (carField.getFieldType().equals("CustomList")) {
            // Because && binds tighter than ||, a list goes down this branch when it has more than
            // three entries, or when it has three or fewer and is required while type is 0. A
            // required two-entry list therefore gets a list button when type is 0 and radio
            // buttons otherwise.
            if (carField.getCustomList().size() > 3 || carField.getCustomList().size() <= 3 && carField.isRequired() && type == 0) {
                // With type 0 the loop stops at the first default entry, so index points at it and
                // the spinner's list holds only the entries up to it. If there is no default, or
                // type is not 0, index stays -1 and the spinner gets every entry.
                int index = -1;
                ArrayList<String> customList = new ArrayList<>();
                for (int i = 0; i < carField.getCustomList().size(); i++) {
                    customList.add(carField.getCustomList().get(i).getValue());
                    if (carField.getCustomList().get(i).isDefault() && type == 0) {
                        index = i;
                        break;
                    }
                }

                // The spinner is hidden right after being built. It is put in the row only when
                // there is no parent, and it is never registered in additionalFields.
                Spinner spinner = new Spinner(context);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        context, android.R.layout.simple_spinner_item, customList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                if (index != -1) {
                    spinner.setSelection(index);
                }

                spinner.setLayoutParams(layoutParams);
                if (CompanyData.isAreaKeyControlled()) {
                    if (item.getTypeId() != ArrivalOrderViewItemType.MAKE && item.getTypeId() != ArrivalOrderViewItemType.COLOR) {
                        spinner.setEnabled(false);
                    }
                }
                // These margins are set on the shared params object after the spinner received it,
                // so they apply to the spinner and to the list button that uses the same object.
                if (parent == null) {
                    llContainer.addView(spinner);
                }
                spinner.setVisibility(View.GONE);
                padding = getPixels(3);
                layoutParams.setMargins(padding, padding, padding, padding);

                // Plain lists get a button that opens a list dialog; lookup-and-narrow lists get a
                // typed box with suggestions instead.
                if (!carField.isLookUpAndNarrow()) {
                    // The button is tagged with the whole item, so whoever handles the dialog
                    // result can tell which arrival item it belongs to.
                    final ListButton listButton = new ListButton(context, null, R.attr.Button_Custom, null, carField.getCustomList());

                    if (parent != null) {
                        layoutParams.setMargins(0, 0, 0, 0);
                    }

                    listButton.setLayoutParams(layoutParams);
                    listButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    listButton.setTag(item);

                    // Initial text, in priority order: make and colour show "-- name --".
                    // Otherwise a required list with no default under type 0 shows the select-one
                    // string, and an optional list shows the none string. A found default index
                    // then replaces whatever was chosen. getAdditionalFieldsValues and
                    // checkAdditionalFields compare against these same placeholder strings.
                    if ((item.getTypeId() == ArrivalOrderViewItemType.MAKE) || (item.getTypeId() == ArrivalOrderViewItemType.COLOR)) {
                        listButton.setSelectedValue("-- " + item.getNameFromEnum(context) + " --");
                    } else if (carField.isRequired() && index == -1 && type == 0) {
                        listButton.setSelectedValue(context.getString(R.string.select_one));
                    } else if (!carField.isRequired()) {
                        listButton.setSelectedValue(context.getString(R.string.none));
                    }

                    if (index != -1)
                        listButton.setSelectedValue(carField.getCustomList().get(index).getValue());

                    // A click stores this button in a static field, so the list dialog callback
                    // knows which button to update. The dialog is then handed to the first
                    // activity instance that exists, checked in the order shown, falling back to
                    // the main screen.
                    listButton.setOnClickListener(view -> {
                        NewArrivalDialogFragment.activeCustomList = listButton;
                        ListDialog dlg = new ListDialog(carField, listDialogCallback);
                        if (CarInventoryActivity._instance != null) {
                            CarInventoryActivity._instance.handleDialog(dlg, true);
                        } else if (CustomerArrivalScreenActivity._instance != null) {
                            CustomerArrivalScreenActivity._instance.handleDialog(dlg, true);
                        } else if (k2m.koli.BagInventoryActivity.Companion.get_instance() != null) {
                            k2m.koli.BagInventoryActivity.Companion.get_instance().handleDialog(dlg, true);
                        } else {
                            MainScreenActivity._instance.handleDialog(dlg, true);
                        }
                    });
                    // Under area-key control, make and colour stay selectable while every other
                    // list button is disabled.
                    if (CompanyData.isAreaKeyControlled()) {
                        if (item.getTypeId() != ArrivalOrderViewItemType.MAKE && item.getTypeId() != ArrivalOrderViewItemType.COLOR) {
                            listButton.setEnabled(false);
                        }
                    }

                    llContainer.addView(listButton);
                    additionalFields.put(item.getAdditionalFieldId(), listButton);

                } else {
                    // The lookup box keeps the chosen dictionary item in its tag and exposes the
                    // field id; checkAdditionalFields uses that id to find the field's allowed
                    // values.
                    final NoSelectionAutoCompleteEditText autoCompleteTextView = new NoSelectionAutoCompleteEditText(context);

                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams1.setMargins(padding, padding, padding, MainScreenActivity.smartphone ? 0 : padding);

                    if (parent != null) {
                        layoutParams1.gravity = Gravity.CENTER;
                        autoCompleteTextView.setHint(carField.getFieldName());
                        layoutParams1.setMargins(0, 0, 0, 0);
                    }
                    autoCompleteTextView.setLayoutParams(layoutParams1);
                    autoCompleteTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    autoCompleteTextView.setOnFocusChangeListener(alphanumericLookUpAndNarrowField);
                    autoCompleteTextView.setAdditionalFieldId(carField.getAddFieldsId());
                    // The supplied filter runs first and AllCaps second, so that filter sees the
                    // text before it is upper-cased.
                    autoCompleteTextView.setFilters(new InputFilter[]{
                            filter,
                            new InputFilter.AllCaps()});

                    autoCompleteTextView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

                    AdditionalFieldsHintAdapter adapter1 = new AdditionalFieldsHintAdapter(context, R.layout.additional_field_hint_item, carField.getCustomList());
                    autoCompleteTextView.setAdapter(adapter1);
                    // Suggestions from the hint adapter appear once two characters have been
                    // typed.
                    autoCompleteTextView.setThreshold(2);

                    // A default entry from the loop above fills both the text and the tag, as if
                    // it had been picked from the suggestions.
                    if (index != -1) {
                        autoCompleteTextView.setText(carField.getCustomList().get(index).getValue());
                        autoCompleteTextView.setTag(carField.getCustomList().get(index));
                    }

                    // Picking a suggestion replaces the tag with the adapter's item at that
                    // position, so the tag follows the last pick. Typed text alone does not change
                    // it.
                    autoCompleteTextView.setOnItemClickListener((adapterView, view, i, l) -> autoCompleteTextView.setTag(adapter1.getItem(i)));
                    if (CompanyData.isAreaKeyControlled()) {
                        autoCompleteTextView.setEnabled(false);
                    }

                    llContainer.addView(autoCompleteTextView);

                    additionalFields.put(item.getAdditionalFieldId(), autoCompleteTextView);

                }
            } else if (carField.getFieldType().equals("CustomList") && carField.getCustomList().size() <= 3) {

                // An empty list under this branch builds no editor and registers nothing, leaving
                // the row with only its label.
                if (carField.getCustomList().size() <= 3 && carField.getCustomList().size() != 0) {

                    // Each radio button is tagged with its dictionary item id, which setVipData
                    // matches, and shows the item text, which the value getters and setters match.
                    RadioButton btnArray[] = new RadioButton[carField.getCustomList().size()];
                    RadioGroup grp = new RadioGroup(context);
                    grp.setOrientation(RadioGroup.VERTICAL);
                    for (int i = 0; i < btnArray.length; i++) {
                        btnArray[i] = new RadioButton(context);
                        btnArray[i].setTag(carField.getCustomList().get(i).getLocalizedDictItemId());
                        btnArray[i].setText(carField.getCustomList().get(i).getValue());
                        btnArray[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                        btnArray[i].setPadding(getPixels(15), 0, 0, 0);
                        btnArray[i].setOnClickListener(v -> {
                        });
                        // The check comes after addView because RadioGroup gives a child without
                        // an id a generated id when it is added; before that, getId would return
                        // no usable id. If several entries are marked default, the last one stays
                        // checked.
                        grp.addView(btnArray[i]);

                        if (carField.getCustomList().get(i).isDefault() && type == 0) {
                            grp.check(btnArray[i].getId());
                        }
                    }
                    // Disabling the group alone does not disable its buttons, so setViewEnabled
                    // disables each child too.
                    if (CompanyData.isAreaKeyControlled()) {
                        grp.setEnabled(false);
                        setViewEnabled(grp, false);
                    }
                    llContainer.addView(grp);
                    additionalFields.put(item.getAdditionalFieldId(), grp);
                }
            }
        } else if (carField.getFieldType().equals("Date")) {
            // Date button: its tag "Date" is how the value getter tells it apart from a time
            // button. A new button has no text, so it always starts with the select-one string.
            final Button button = new Button(context, null, R.attr.Button_Custom);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (parent != null) {
                layoutParams1.weight = 1;
            }
            padding = getPixels(3);
            layoutParams1.setMargins(padding, padding, padding, !MainScreenActivity.smartphone ? padding : 0);
            button.setLayoutParams(layoutParams1);
            button.setTag("Date");
            if (button.getText().length() == 0)
                button.setText(MainScreenActivity.getResString(R.string.select_one));
            button.setMinimumWidth(Utils.convertDpToPixel(100, context));
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            // A click records this button for onDateSet and seeds the picker with the date parsed
            // from the button's text. While the text is still the select-one string, parsing
            // fails, the error is only printed, and the picker opens at its own default date.
            button.setOnClickListener(view -> {
                dateButtonClicked = button;
                DatePickerDialog dialog = new DatePickerDialog(this);
                Date date = null;
                try {
                    // The parsed date is read back through a UTC calendar, so the year, month and
                    // day passed to the picker are the UTC ones.
                    date = DateUtils.getDateFormat(context).parse(button.getText().toString());
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                    cal.setTime(date);
                    dialog.setDateToShow(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.show(fragmentManager, DatePickerDialog.TAG);
            });
            llContainer.addView(button);

            additionalFields.put(item.getAdditionalFieldId(), button);
        } else if (carField.getFieldType().equals("Time")) {
            // Time button, built like the date button but tagged "Time"; it feeds onTimeSet
            // through timeButtonClicked.
            final Button button = new Button(context, null, R.attr.Button_Custom);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (parent != null) {
                layoutParams1.weight = 1;
            }
            padding = getPixels(3);
            layoutParams1.setMargins(padding, padding, padding, !MainScreenActivity.smartphone ? padding : 0);
            button.setLayoutParams(layoutParams1);
            button.setTag("Time");
            if (button.getText().length() == 0)
                button.setText(MainScreenActivity.getResString(R.string.select_one));
            button.setMinimumWidth(Utils.convertDpToPixel(100, context));
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            button.setOnClickListener(view -> {
                timeButtonClicked = button;
                TimePickerDialog dialog = new TimePickerDialog(this);
                Date time = null;
                try {
                    // Seeds the picker with the hour and minute parsed from the button's text;
                    // unparsable text leaves the picker at its own default time.
                    time = DateUtils.getTimeFormat(context).parse(button.getText().toString());
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                    cal.setTime(time);
                    dialog.setTimeToDisplay(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.show(fragmentManager, TimePickerDialog.TAG);
            });
            llContainer.addView(button);

            additionalFields.put(item.getAdditionalFieldId(), button);
        }

        // Standalone rows always go into llParent, and parent rows go into the given parent.
        if (parent != null)
            parent.addView(llContainer);
        else
            llParent.addView(llContainer);
    }

    /**
     * Reads the current value of every registered view into a new map under the same id. The order
     * of the instanceof checks matters: lookup boxes are EditTexts and are read as plain text.
     * ListButton and SeekBarAsSwitch are tested before the last branch, which treats any remaining
     * Button as a date or time picker by its tag.
     */
    public HashMap<Long, String> getAdditionalFieldsValues() {

        HashMap<Long, String> values = new HashMap<>();
        for (Map.Entry<Long, View> entry : additionalFields.entrySet()) {

            String value = null;
            if (entry.getValue() instanceof EditText) {
                value = ((EditText) entry.getValue()).getText().toString();
            } else if (entry.getValue() instanceof ListButton) {
                // The none and select-one placeholders count as no choice and are reported as an
                // empty string.
                if (((ListButton) entry.getValue()).getSelectedValue().equals(context.getString(R.string.none))
                        || ((ListButton) entry.getValue()).getSelectedValue().equals(context.getString(R.string.select_one))) {
                    value = "";
                } else {
                    ModelCarField carField = CompanyData.getCarFieldById(entry.getKey());
                    // Only for fields whose localized dictionary id is 1 or 2, the "-- name --"
                    // placeholder also counts as empty. For field name Color, the text "-- Color
                    // --" becomes "".
                    if (carField != null && (carField.getLocalizedDictId() == 1 || carField.getLocalizedDictId() == 2)) {
                        String name = carField.getFieldName();
                        if (((ListButton) entry.getValue()).getSelectedValue().equals("-- " + name + " --")) {
                            value = "";
                        } else {
                            value = ((ListButton) entry.getValue()).getSelectedValue();
                        }
                    } else
                        value = ((ListButton) entry.getValue()).getSelectedValue();
                }
            } else if (entry.getValue() instanceof RadioGroup) {
                String val = "";
                RadioGroup radioGroup = ((RadioGroup) entry.getValue());
                // With nothing checked there is no matching child, the button stays null and the
                // value is "".
                RadioButton radioButton = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                if (radioButton != null)
                    val = radioButton.getText().toString();
                value = val;
            } else if (entry.getValue() instanceof SeekBarAsSwitch) {
                // The switch state is reported as "1" when on and "0" when off.
                value = ((SeekBarAsSwitch) entry.getValue()).isChecked() ? "1" : "0";
            } else if (entry.getValue() instanceof Button) {
                // Date and time buttons are encoded as a three-character marker, "^D^" for date
                // and "^T^" for time, followed by epoch milliseconds of the parsed text.
                // setAdditionalFieldValues decodes the same form.
                SimpleDateFormat df = null;
                String type = "";
                Button button = (Button) entry.getValue();
                try {
                    if (button.getTag().equals("Date")) {
                        df = (SimpleDateFormat) DateUtils.getDateFormat(context);
                        type = "^D^";
                    } else {
                        df = (SimpleDateFormat) DateUtils.getTimeFormat(context);
                        type = "^T^";
                    }
                    Date date = df.parse(button.getText().toString());
                    value = type + date.getTime();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Text that does not parse, such as the select-one placeholder, is reported as
                    // an empty string.
                    value = "";
                }
            }
            values.put(entry.getKey(), value);
        }
        return values;
    }

    /**
     * Writes each value into the view registered under its id, and ignores ids with no view. Views
     * whose ids are absent from the map keep their current state.
     */
    public void setAdditionalFieldValues(HashMap<Long, String> values) {
        for (Map.Entry<Long, String> entry : values.entrySet()) {
            final View view = additionalFields.get(entry.getKey());
            if (view == null)
                continue;
            if (view instanceof EditText) {
                ((EditText) view).setText(entry.getValue());
            } else if (view instanceof ListButton) {
                // Null or empty values leave a list button's current text unchanged.
                if (entry.getValue() != null && entry.getValue().length() > 0)
                    ((ListButton) view).setSelectedValue(entry.getValue());
            } else if (view instanceof RadioGroup) {
                RadioGroup radGroup = ((RadioGroup) view);
                // Checks the first radio button whose text equals the value; when none matches,
                // the previous selection stays.
                for (int y = 0; y < radGroup.getChildCount(); y++) {
                    RadioButton radBtn = (RadioButton) radGroup.getChildAt(y);
                    if (radBtn.getText().toString().equals(entry.getValue())) {
                        radBtn.setChecked(true);
                        break;
                    }
                }
            } else if (view instanceof SeekBarAsSwitch) {
                ((SeekBarAsSwitch) view).setChecked(entry.getValue().equals("1"));
            } else if (view instanceof Button) {
                Button button = (Button) view;
                // Values need more than three characters, the marker plus digits. For example,
                // "^T^3600000" splits into "^T^" and 3600000 and is shown with the time pattern,
                // while anything other than "^D^" uses the time pattern. Shorter or null values
                // reset the button to select-one, and digits that fail Long.parseLong throw.
                if (entry.getValue() != null && entry.getValue().length() > 3) {
                    String type = entry.getValue().substring(0, 3);
                    long dateAsLong = Long.parseLong(entry.getValue().substring(3));
                    SimpleDateFormat sdf = (SimpleDateFormat) (type.equals("^D^") ? DateUtils.getDateFormat(context) : DateUtils.getTimeFormat(context));
                    // The locale's pattern is rebuilt through DateUtils.getSimpleDateFormat before
                    // formatting, the same way onDateSet and onTimeSet format picker results.
                    sdf = DateUtils.getSimpleDateFormat(sdf.toLocalizedPattern());
                    Date date = new Date(dateAsLong);
                    button.setText(sdf.format(date));

                } else {
                    button.setText(MainScreenActivity.getResString(R.string.select_one));
                }
            }
        }
    }

    /**
     * Turns the current values into one encoded string per registered field. The array length
     * equals the number of registered views, and its order follows HashMap iteration, not the
     * layout.
     */
    public String[] getAdditionalFieldsToSend(CarData carData) {
        String[] x;

        HashMap<Long, String> values = getAdditionalFieldsValues();

        x = new String[values.size()];

        int i = 0;
        for (Map.Entry<Long, String> entry : values.entrySet()) {
            // Each value is combined with the arrival item's additional field id and the car
            // field's order number before ModelAdditionalFieldValue.Companion.getStringValue
            // formats it.
            ArrivalOrderItem arrivalOrderItem = CompanyData.getArrivalOrderItemByAdditionalFieldId(entry.getKey());
            ModelCarField carField = CompanyData.getCarFieldById(entry.getKey());
            x[i] = ModelAdditionalFieldValue.Companion.getStringValue(null,
                    arrivalOrderItem.getAdditionalFieldId(),
                    entry.getValue(),
                    carField.getOrderNumber());
            i++;
        }
        return x;
    }

    /**
     * Parses search-result strings into an id-to-value map and applies it with
     * setAdditionalFieldValues. Nothing happens when no car fields are configured.
     */
    public void fillCarData(String[] additionalValuesFromSearch) {
        HashMap<Long, String> addFieldValues = new HashMap<>();
        if (CompanyData.getCarFields().size() == 0)
            return;
        int index = 0;
        for (String sAdditionalValue : additionalValuesFromSearch) {
            // Entries containing "_" carry their own id in the second part. "A_12_RED" stores RED
            // under 12. "A_12_" splits to two parts because trailing empties are dropped, and with
            // exactly two underscores it stores "" under 12. "A_12" also stores "".
            if (sAdditionalValue.contains("_")) {
                String tmpExtraValue[] = sAdditionalValue.split("_");
                if (tmpExtraValue.length == 2 && StringUtils.countMatches(sAdditionalValue, "_") == 2) {
                    addFieldValues.put(Long.parseLong(tmpExtraValue[1]), "");
                } else if (tmpExtraValue.length > 2) {
                    addFieldValues.put(Long.parseLong(tmpExtraValue[1]), tmpExtraValue[2]);
                } else {
                    addFieldValues.put(Long.parseLong(tmpExtraValue[1]), "");
                }
            } else {
                // Entries without "_" are matched by position to the configured car fields;
                // positions past the end of that list are dropped.
                if (index < CompanyData.getCarFields().size())
                    addFieldValues.put(CompanyData.getCarFields().get(index).getAddFieldsId(), sAdditionalValue);
            }
            // The position counts every entry, underscore ones included. For ["X", "A_7_B", "Y"],
            // X goes to car field 0 and Y to car field 2.
            index++;
        }
        setAdditionalFieldValues(addFieldValues);
    }

    /**
     * For each VIP value, every car field with the same dictionary id is updated. Lists shown as a
     * list button or lookup field get the item's text. Radio-button lists get the matching button
     * checked.
     */
    public void setVipData(ArrayList<ModelVipCarValue> vipCarValues) {
        // Every VIP value is compared with every configured car field, so a field sharing a
        // dictionary with several VIP values ends with the last one applied.
        for (ModelVipCarValue vipCarValue : vipCarValues) {
            for (int i = 0; i < CompanyData.getCarFields().size(); i++) {
                ModelCarField field = CompanyData.getCarFields().get(i);
                if (field != null) {
                    View view = additionalFields.get(field.getAddFieldsId());
                    if (view == null)
                        continue;
                    // List buttons and lookup boxes take the item's text. A list button shows "--
                    // Select --" when the item id is not found, and any other non-radio view is
                    // cast to AutoCompleteTextView.
                    if (field.getFieldType().equals("CustomList") && (field.getLocalizedDictId() == vipCarValue.getLocalizedDictId()) && (field.getCustomList().size() > 3 || !(view instanceof RadioGroup))) {
                        if (view instanceof ListButton) {
                            ((ListButton) view).setSelectedValue(field.getLocalizedDictItemValueById(vipCarValue.getLocalizedDictItemId()) == null ? "-- Select --" : field.getLocalizedDictItemValueById(vipCarValue.getLocalizedDictItemId()));
                        } else {
                            ((AutoCompleteTextView) view).setText(field.getLocalizedDictItemValueById(vipCarValue.getLocalizedDictItemId()));
                        }

                    } else if (field.getFieldType().equals("CustomList") && field.getLocalizedDictId() == vipCarValue.getLocalizedDictId() &&
                            field.getCustomList().size() <= 3 && field.getCustomList().size() <= 3 && CompanyData.getCarFields().get(i).getCustomList().size() != 0) {
                        RadioGroup radGroup = ((RadioGroup) view);
                        for (int y = 0; y < radGroup.getChildCount(); y++) {
                            RadioButton radBtn = (RadioButton) radGroup.getChildAt(y);

                            // The radio button tagged with the VIP item id is checked and all the
                            // others are explicitly unchecked.
                            if (radBtn.getTag().equals(vipCarValue.getLocalizedDictItemId())) {
                                radBtn.setChecked(true);
                            } else {
                                radBtn.setChecked(false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Enables or disables every registered view whose car field shares a dictionary id with any of
     * the VIP values, whatever the field type.
     */
    public void setVipDataEnabled(ArrayList<ModelVipCarValue> vipCarValues, boolean isEnabled) {
        for (ModelVipCarValue vipCarValue : vipCarValues) {
            for (int i = 0; i < CompanyData.getCarFields().size(); i++) {
                ModelCarField field = CompanyData.getCarFields().get(i);
                if (field != null) {
                    View view = additionalFields.get(field.getAddFieldsId());
                    if (view == null)
                        continue;
                    if (field.getLocalizedDictId() == vipCarValue.getLocalizedDictId()) {
                        view.setEnabled(isEnabled);
                    }
                }
            }
        }
    }

    /**
     * Checks list buttons, spinners and lookup boxes, and stops at the first failure by showing a
     * required-field dialog and returning false. Iteration follows HashMap order, so the field
     * reported is not necessarily the first one on screen. Lookup boxes may have their text
     * rewritten or cleared while being checked.
     */
    public boolean checkAdditionalFields(FragmentManager fragmentManager) {

        for (Map.Entry<Long, View> entry : additionalFields.entrySet()) {
            if (entry.getValue() instanceof Spinner) {
                Spinner spinner = (Spinner) entry.getValue();
                TextView tv = (TextView) spinner.getSelectedView();
                ModelCarField carField = CompanyData.getCarFieldById(entry.getKey());
                // The field name comes from the row's first child, the label, minus its trailing
                // colon: a label of "Color:" gives "Color", and the placeholder compared is "--
                // Color --".
                String additionalFieldName = ((TextView) ((ViewGroup) spinner.getParent()).getChildAt(0)).getText().toString();
                String additionalFieldNameDots = additionalFieldName.substring(0, additionalFieldName.length() - 1);
                CharSequence value = tv.getText();
                if (value != null) {
                    String additionalFieldName1 = "-- " + additionalFieldNameDots + " --";
                    // Any list still showing select-one fails, while "-- name --" fails only for
                    // required fields. Disabled controls are never reported.
                    if (value.toString().equals(MainScreenActivity._instance.getString(R.string.select_one)) || (value.toString().equals(additionalFieldName1) && carField != null && carField.isRequired())) {
                        if (spinner.isEnabled()) {
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.addToBackStack(null);
                            CustomDialogFragment newFragment = new CustomDialogFragment(5, context.getString(R.string.required_field), String.format(context.getString(R.string.provide_value), additionalFieldNameDots), null);
                            newFragment.setRetainInstance(true);
                            newFragment.show(ft, "checkAdditionalFields");
                            return false;
                        }
                    }
                }
            } else if (entry.getValue() instanceof ListButton) {
                // Errors while reading a list button's row are printed and skipped, so that field
                // passes.
                try {
                    String value;
                    ListButton listButton = (ListButton) entry.getValue();
                    String additionalFieldName = ((TextView) ((ViewGroup) listButton.getParent()).getChildAt(0)).getText().toString();
                    String additionalFieldNameDots = additionalFieldName.substring(0, additionalFieldName.length() - 1);
                    ModelCarField carField = CompanyData.getCarFieldById(entry.getKey());
                    value = listButton.getSelectedValue();
                    if (value != null) {
                        String additionalFieldName1 = "-- " + additionalFieldNameDots + " --";
                        if (value.equals(MainScreenActivity._instance.getString(R.string.select_one)) || (value.equals(additionalFieldName1) && carField != null && carField.isRequired())) {
                            if (listButton.isEnabled()) {
                                FragmentTransaction ft = fragmentManager.beginTransaction();
                                ft.addToBackStack(null);
                                CustomDialogFragment newFragment = new CustomDialogFragment(5, context.getString(R.string.required_field), String.format(context.getString(R.string.provide_value), additionalFieldNameDots), null);
                                newFragment.setRetainInstance(true);
                                newFragment.show(ft, "checkAdditionalFields");
                                return false;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (entry.getValue() instanceof AutoCompleteTextView) {
                final AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) entry.getValue();
                String value = autoCompleteTextView.getText().toString();
                // Lookup boxes with id -1 are not checked.
                if (((NoSelectionAutoCompleteEditText) autoCompleteTextView).getAdditionalFieldId() != -1) {
                    ModelCarField carField = CompanyData.getCarFieldById(((NoSelectionAutoCompleteEditText) autoCompleteTextView).getAdditionalFieldId());
                    ArrivalOrderItem item = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.AIRLINE);
                    // When the box belongs to the airline item, the typed text is only
                    // reformatted, so "NEW YORK" becomes "New York" and is not checked against the
                    // list.
                    if (item != null && carField != null && carField.getAddFieldsId().equals(item.getAdditionalFieldId())) {
                        autoCompleteTextView.setText(WordUtils.capitalizeFully(value));
                    } else {
                        if (carField != null && carField.getStringCustomList() != null) {
                            // Text found exactly in the field's allowed values is kept. Text that
                            // Utils.containsCaseInsensitive accepts is rewritten with
                            // capitalizeFully, so "RED" becomes "Red". Anything else is cleared,
                            // and for a required field the dialog is shown.
                            if (!carField.getStringCustomList().contains(value)) {
                                if (Utils.containsCaseInsensitive(value, carField.getStringCustomList())) {
                                    autoCompleteTextView.setText(WordUtils.capitalizeFully(value));
                                } else {
                                    autoCompleteTextView.setText("");
                                    if (carField.isRequired()) {
                                        FragmentTransaction ft = fragmentManager.beginTransaction();
                                        ft.addToBackStack(null);
                                        CustomDialogFragment newFragment = new CustomDialogFragment(5, context.getString(R.string.required_field), String.format(context.getString(R.string.provide_value), carField.getFieldName()), null);
                                        newFragment.setRetainInstance(true);
                                        newFragment.show(ft, "checkAdditionalFields");
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // True means no checked field failed.
        return true;
    }

    /**
     * Writes the picked date onto the last clicked date button; with no button recorded the result
     * is dropped.
     */
    @Override
    public void onDateSet(int year, int month, int day) {
        if (dateButtonClicked == null)
            return;
        // Falls back to the main screen's instance when this helper has no context.
        SimpleDateFormat sdf = (SimpleDateFormat) DateUtils.getDateFormat(context != null ? context : MainScreenActivity._instance);
        sdf = DateUtils.getSimpleDateFormat(sdf.toLocalizedPattern());

        // The calendar starts at the current instant in UTC, and only year, month and day are
        // replaced. The time of day is whatever it was when the picker closed. The month follows
        // Calendar's zero-based numbering.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);
        dateButtonClicked.setText(sdf.format(cal.getTime()));
    }

    /**
     * Same pattern as onDateSet for the last clicked time button; the date part stays at today's
     * date in UTC.
     */
    @Override
    public void onTimeSet(int hour, int minute) {
        if (timeButtonClicked == null)
            return;
        SimpleDateFormat sdf = (SimpleDateFormat) DateUtils.getTimeFormat(context != null ? context : MainScreenActivity._instance);
        sdf = DateUtils.getSimpleDateFormat(sdf.toLocalizedPattern());

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);

        timeButtonClicked.setText(sdf.format(cal.getTime()));
    }

    /**
     * Enables or disables the internal container and every registered view. Radio groups also have
     * each button switched, because the group's own flag does not reach its children.
     */
    public void setEnabled(boolean isEnabled) {
        setViewEnabled(llFieldsContainer, isEnabled);
        for (HashMap.Entry<Long, View> entry : additionalFields.entrySet()) {
            if (entry.getValue() == null)
                continue;
            entry.getValue().setEnabled(isEnabled);
            if (entry.getValue() instanceof RadioGroup)
                setViewEnabled((RadioGroup) entry.getValue(), isEnabled);
        }
    }

    /**
     * Sorts the list in place by ascending order number; fields with equal numbers keep their
     * relative order because Collections.sort is stable.
     */
    private void sortToView(ArrayList<ModelCarField> modelCarFields) {
        Collections.sort(modelCarFields, (field1, field2) -> Integer.compare(field1.getOrderNumber(), field2.getOrderNumber()));
    }

    /**
     * Converts dp to pixels with this helper's context; every fixed size in the rows goes through
     * it.
     */
    public int getPixels(int dp) {
        return Utils.convertDpToPixel(dp, context);
    }

    /**
     * Recursively switches every descendant. A view whose id is R.id.check_phNo is left untouched,
     * and so are all of its children.
     */
    private void setViewEnabled(ViewGroup viewGroup, boolean isEnabled) {
        for (int index = 0; index < viewGroup.getChildCount(); ++index) {
            View view = viewGroup.getChildAt(index);
            if (view != null && view.getId() != R.id.check_phNo) {
                view.setEnabled(isEnabled);
                if (view instanceof ViewGroup) {
                    setViewEnabled((ViewGroup) view, isEnabled);
                }
            }
        }
    }

    /**
     * Hides or shows each field by its parent row, so the label disappears with the editor. Only a
     * view without a parent is toggled directly.
     */
    public void setAdditionalFieldsVisible(boolean isVisible) {
        if (additionalFields == null) return;
        for (HashMap.Entry<Long, View> entry : additionalFields.entrySet()) {
            if (entry == null || entry.getValue() == null) continue;
            if (entry.getValue().getParent() == null) {
                entry.getValue().setVisibility(isVisible ? View.VISIBLE : View.GONE);
            } else {
                ((View) entry.getValue().getParent()).setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Copies paired values into text boxes and into lists of more than three entries whose
     * additional field id matches. Switches, date and time buttons, and lists of three or fewer
     * are not touched. When several pairs share an id, the last one wins.
     */
    public void updateAdditionalFieldsValues(List<Pair<ArrivalOrderItem, String>> items) {

        for (int i = 0; i < CompanyData.getCarFields().size(); i++) {
            ModelCarField field = CompanyData.getCarFields().get(i);
            if (field != null) {
                View view = additionalFields.get(field.getAddFieldsId());
                if (view == null)
                    continue;
                for (Pair<ArrivalOrderItem, String> pair : items) {
                    if (pair.first != null && pair.second != null) {
                        if (field.getFieldType().equals("CustomList") && field.getAddFieldsId().equals(pair.first.getAdditionalFieldId()) && field.getCustomList().size() > 3) {
                            if (view instanceof ListButton) {
                                ((ListButton) view).setSelectedValue(pair.second);
                            } else if (view instanceof AutoCompleteTextView) {
                                ((AutoCompleteTextView) view).setText(pair.second);
                            }
                        } else if (field.getFieldType().equals("Alphanumeric") && field.getAddFieldsId().equals(pair.first.getAdditionalFieldId())) {
                            if (view instanceof EditText) {
                                ((EditText) view).setText(pair.second);
                            }
                        } else if (field.getFieldType().equals("Numeric") && field.getAddFieldsId().equals(pair.first.getAdditionalFieldId())) {
                            if (view instanceof EditText) {
                                ((EditText) view).setText(pair.second);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Locks fields whose edit window has passed and unlocks the rest. Fields with no arrival item
     * are skipped.
     */
    public void setDisableFieldsAfterArrival(long minutes) {
        for (Map.Entry<Long, View> entry : additionalFields.entrySet()) {
            ArrivalOrderItem item = CompanyData.getArrivalOrderItemByAdditionalFieldId(entry.getKey());
            if (item == null)
                continue;
            View view = entry.getValue();
            // The argument is compared with the allowed minutes times 60 times 1000, the same
            // scale as milliseconds. With an allowance of 5, the limit is 300000, and 300001 locks
            // the field. An allowance of 0 always locks it, and a null allowance always unlocks
            // it.
            if (item.getAllowEditMinutes() != null && (item.getAllowEditMinutes() == 0 || minutes > item.getAllowEditMinutes() * 60 * 1000)) {
                if (view instanceof RadioGroup) {
                    setViewEnabled((RadioGroup) view, false);
                } else
                    view.setEnabled(false);
            } else {
                view.setEnabled(true);
                if (view instanceof RadioGroup)
                    setViewEnabled((RadioGroup) view, true);
            }
        }
    }

}

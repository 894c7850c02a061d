/*
 * Builds the airport section of an arrival-order form: an airline auto-complete field, a
 * flight-number field that a tail-number field replaces for private planes, a checking-bag switch,
 * and return date and time buttons. Each view is built only when CompanyData has an arrival-order
 * item of that type. The two generate methods add rows to llParent and keep the views in fields,
 * and the getters and setters later read and fill those views, returning empty or null when a view
 * was never built. Text watchers link the fields: a flight-number prefix selects the matching
 * airline, picking an airline rewrites that prefix, and the private-plane entry swaps the flight
 * number for the tail number.
 */
package k2m.koli.components;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.dialog.DatePickerDialog;
import k2m.koli.dialog.TimePickerDialog;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.ModelDictionaryItem;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.model.enums.DictionaryType;
import k2m.koli.utils.AirlineHintAdapter;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.Utils;

public class AirportFieldsHelper extends BaseFieldsHelper implements TimePickerDialog.TimePickerListener,
        DatePickerDialog.DatePickerListener {

    public final static String TAG = AirportFieldsHelper.class.getSimpleName();
    /**
     * Limit applied through InputFilter.LengthFilter to both the flight and tail number fields, so
     * input beyond 20 characters is dropped before the text watchers see it.
     */
    private final static int FLIGHT_OR_TAIL_NUMBER_MAX_LENGTH = 20;
    private NoSelectionAutoCompleteEditText etAirline;
    private NoSelectionEditText etFlightNumber;
    private NoSelectionEditText etTailNumber;
    private SeekBarAsSwitch swCheckingBag;
    private Button btReturnDate;
    private Button btReturnTime;
    /**
     * Set as "yyyy-MM-dd" by onDateSet, or as given by setReturnDateFieldValue; it is null until
     * then, and the getter turns null into an empty string.
     */
    private String returnDate;
    /**
     * Set as "HH:mm:ss" by onTimeSet, or as given by setReturnTimeFieldValue; null reads back as
     * an empty string.
     */
    private String returnTime;
    /**
     * Airlines offered by the auto-complete adapter, rebuilt on each call to
     * initializeAirlineNoSelectionAutoCompleteEditText; changeAirlineSelection and
     * isAirlineAvailable also search this list.
     */
    private ArrayList<ModelDictionaryItem> availableAirlines = new ArrayList<>();
    private LinearLayout llParent;
    private Context context;

    public AirportFieldsHelper(Context context, LinearLayout llParent) {
        this.context = context;
        this.llParent = llParent;
    }

    /**
     * Adds one horizontal container to llParent: the airline field on its own weighted sub-layout,
     * then a row with the flight number, the hidden tail number and the checking-bag switch. The
     * container is added even when none of these items exist.
     */
    public void generateAirlineFlightNumberCheckingBagLine(final AdditionalFieldsFieldsHelper additionalFieldsHelper) {

        LinearLayout containerLL = initializeEmptyLinearLayoutContainer();
        ArrivalOrderItem arrivalOrderItem;

        // Airline ModelCarField: Auto Hint type
        arrivalOrderItem = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.AIRLINE);
        // The airline view needs all three values: the additional-field id is the key in
        // additionalFieldsHelper.additionalFields, and the car field supplies the hint and the
        // view's own additional-field id.
        if (arrivalOrderItem != null && arrivalOrderItem.getAdditionalFieldId() != null &&
                arrivalOrderItem.getCarField() != null) {

            LinearLayout airlineLL = new LinearLayout(context);
            airlineLL.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
            airlineLL.setOrientation(LinearLayout.HORIZONTAL);

            this.etAirline = this.initializeAirlineNoSelectionAutoCompleteEditText(
                    arrivalOrderItem.getCarField(), airlineLL,
                    additionalFieldsHelper.filter, additionalFieldsHelper.alphanumericField);
            containerLL.addView(airlineLL);
            additionalFieldsHelper.additionalFields.put(arrivalOrderItem.getAdditionalFieldId(), etAirline);
        }

        final LinearLayout prefix_FlightNumber = new LinearLayout(context);
        prefix_FlightNumber.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 1));
        prefix_FlightNumber.setOrientation(LinearLayout.HORIZONTAL);

        // FlightNumber ModelCarField: Text type
        arrivalOrderItem = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.FLIGHT_NUMBER);
        // Flight and tail number are created together from the FLIGHT_NUMBER item, so either both
        // exist or neither does. The tail field starts GONE, and only enablePrivatePlane or
        // setTailNumberFieldValue shows it.
        if (arrivalOrderItem != null) {

            this.etFlightNumber = this.initializeEditTextAsGeneric(prefix_FlightNumber,
                    FLIGHT_OR_TAIL_NUMBER_MAX_LENGTH, additionalFieldsHelper.filter,
                    additionalFieldsHelper.alphanumericField);
            etFlightNumber.setHint(arrivalOrderItem.getNameFromEnum(context));
            etFlightNumber.setInputType(InputType.TYPE_CLASS_TEXT);
            etFlightNumber.addTextChangedListener(etFlightNumberTextWatcher);
            etFlightNumber.setVisibility(View.VISIBLE);

            this.etTailNumber = this.initializeEditTextAsGeneric(prefix_FlightNumber,
                    FLIGHT_OR_TAIL_NUMBER_MAX_LENGTH, additionalFieldsHelper.filter,
                    additionalFieldsHelper.alphanumericField);
            etTailNumber.setHint(R.string.airport_tail_number);
            etTailNumber.setInputType(InputType.TYPE_CLASS_TEXT);
            etTailNumber.addTextChangedListener(etTailNumberTextWatcher);
            etTailNumber.setVisibility(View.GONE);
        }

        // Checking Bag ModelCarField: SeekBar type
        arrivalOrderItem = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.CHECKING_BAG);
        if (arrivalOrderItem != null) {
            this.swCheckingBag = initialiseCheckboxAsGeneric(prefix_FlightNumber);
        }

        // The row is attached only when at least one of the flight, tail or checking-bag views was
        // added to it.
        if (prefix_FlightNumber.getChildCount() > 0) {
            containerLL.addView(prefix_FlightNumber);
        }

        llParent.addView(containerLL);
    }

    /**
     * Finds the airline whose additional value equals the flight-number prefix, ignoring case, and
     * puts it into the airline field as both tag and text. With no match, the field is cleared
     * only when its current tag is an item with a non-empty additional value; a null tag or one
     * without such a value is left as typed. Example: prefix "ba" selects the item with additional
     * value "BA". The setText here also fires the airline field's own watcher, which calls
     * enablePrivatePlane.
     */
    private void changeAirlineSelection(String value) {
        if (this.etAirline == null) {
            return;
        }
        ModelDictionaryItem modelDictionaryItem;
        boolean result = false;
        for (Iterator<ModelDictionaryItem> iterator = availableAirlines.iterator(); iterator.hasNext();) {
            modelDictionaryItem = iterator.next();
            if (modelDictionaryItem.getAdditionalValue() != null && modelDictionaryItem.getAdditionalValue().toLowerCase().equals(value.toLowerCase())) {
                this.etAirline.setTag(modelDictionaryItem);
                this.etAirline.setText(modelDictionaryItem.getValue());
                result = true;
                break;
            }
        }
        if (!result && this.etAirline.getTag() != null && this.etAirline.getTag() instanceof ModelDictionaryItem &&
                ((ModelDictionaryItem)this.etAirline.getTag()).getAdditionalValue() != null && !((ModelDictionaryItem)this.etAirline.getTag()).getAdditionalValue().isEmpty()) {
            this.etAirline.setTag(null);
            this.etAirline.setText("");
        }
    }

    /**
     * Swaps between the flight-number and tail-number inputs and clears the one being hidden, so
     * its old value is not read back later. Each block acts only when the state really changes.
     * For example, enable=true while the tail field is already visible does nothing, and so does
     * enable=false while the flight field is visible.
     */
    private void enablePrivatePlane(boolean enable) {
        if (etTailNumber == null || etFlightNumber == null) {
            return;
        }

        if (etTailNumber.getVisibility() == View.GONE)
            if (enable) {
                Editable etText = etFlightNumber.getText();
                // Clearing fires etFlightNumberTextWatcher with an empty string, which passes the
                // pattern and leaves the field empty.
                etText.clear();

                etFlightNumber.setVisibility(View.GONE);
                etTailNumber.setVisibility(View.VISIBLE);
        }

        if (etFlightNumber.getVisibility() == View.GONE)
            if (!enable) {
                Editable etText = etTailNumber.getText();
                etText.clear();

                etTailNumber.setVisibility(View.GONE);
                etFlightNumber.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps flight numbers in the form of two letters or digits, a space, then up to six digits.
     * beforeTextChanged saves the previous text without spaces, so an edit that breaks the pattern
     * can be reverted to it.
     */
    private TextWatcher etFlightNumberTextWatcher = new TextWatcher() {

        String text = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            text = s.toString().replace(" ", "");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The listener is detached while the text is rewritten, because setText would
            // otherwise call afterTextChanged again and recurse.
            etFlightNumber.removeTextChangedListener(etFlightNumberTextWatcher);

            String value = s.toString().replace(" ", "");
            Pattern pattern = getPattern();
            Matcher matcher = pattern.matcher(value);
            // Rejected input falls back to the text from before this edit. For example, adding "X"
            // to "BA1" gives "BA1X", which fits neither alternative, so the field goes back to
            // "BA1".
            if (!matcher.matches()) {
                value = text;
            }

            // Inserts one space after the two-character prefix and uses the prefix to pick the
            // airline: "BA1234" becomes "BA 1234", while "BA" stays "BA" with no trailing space.
            // This runs on every edit once two characters exist, and shorter values are written
            // back unchanged.
            if (value.length() >= 2 ) {
                String prefix = value.substring(0, 2);
                String number = value.substring(2);
                boolean notEmpty = !number.isEmpty();
                value =  prefix + (notEmpty ? (" " + number) : "");
                changeAirlineSelection(prefix);
            }

            etFlightNumber.setText(value);
            // The cursor is moved to the end because setText resets it, and the watcher is
            // reattached only after the rewrite is finished.
            etFlightNumber.setSelection(etFlightNumber.getText().length());
            etFlightNumber.addTextChangedListener(etFlightNumberTextWatcher);
        }

        // Because matches() needs the whole value to fit one alternative, the value is either zero
        // to two letters or digits, or two letters or digits followed by zero to six digits.
        private Pattern getPattern() {
            String regex_2l_6d = "^[a-zA-Z0-9]{0,2}|[a-zA-Z0-9]{2}[0-9]{0,6}$";
            return Pattern.compile(regex_2l_6d);
        }
    };

    /**
     * Formats tail numbers by putting a space after the first character when that character is a
     * letter. Edits that break the pattern are reverted, using the same detach, rewrite and
     * reattach order as the flight-number watcher.
     */
    private TextWatcher etTailNumberTextWatcher = new TextWatcher() {

        String text = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            text = s.toString().replace(" ", "");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            etTailNumber.removeTextChangedListener(etTailNumberTextWatcher);

            String value = s.toString().replace(" ", "");
            Pattern pattern = getPattern();
            Matcher matcher = pattern.matcher(value);
            if (!matcher.matches()) {
                value = text;
            }

            if (value.length() >= 1) {
                // Only values that start with a letter get the space. "N123AB" becomes "N 123AB",
                // while "123AB", which only the second alternative accepts, is kept without a
                // space.
                if (value.matches("^[a-zA-Z]{1}[a-zA-Z0-9]{0,19}[a-zA-Z]{0,2}$")) {
                    String prefix = value.substring(0, 1);
                    String number = value.substring(1);
                    boolean notEmpty = !number.isEmpty();
                    value = prefix + (notEmpty ? (" " + number) : "");
                }
            }

            etTailNumber.setText(value);
            etTailNumber.setSelection(etTailNumber.getText().length());
            etTailNumber.addTextChangedListener(etTailNumberTextWatcher);
        }

        private Pattern getPattern() {
            // The first alternative needs a leading letter, and the second lets the value start
            // with a digit. Both may end with up to two letters, and the length filter still caps
            // the whole value at 20 characters.
            String regex_1l_19ld_2l = "^[a-zA-Z]{1}[a-zA-Z0-9]{0,19}[a-zA-Z]{0,2}|[a-zA-Z0-9]{0,19}[a-zA-Z]{0,2}$";
            return Pattern.compile(regex_1l_19ld_2l);
        }
    };

    /**
     * Adds a row to llParent with a labelled return-date button and a labelled return-time button,
     * each built only when CompanyData has the matching item; the row is added even if both are
     * missing. The dialogs these buttons open report back through onDateSet and onTimeSet on this
     * helper.
     */
    public void generateReturnDateTimeLine(final AdditionalFieldsFieldsHelper additionalFieldsHelper) {

        LinearLayout containerLL = initializeEmptyLinearLayoutContainer();
        ArrivalOrderItem arrivalOrderItem;

        arrivalOrderItem = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.RETURN_DATE);
        if (arrivalOrderItem != null) {
            this.btReturnDate = initialiseDateButtonAsGeneric(arrivalOrderItem
                    .getNameFromEnum(context), containerLL, additionalFieldsHelper);
        }

        arrivalOrderItem = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.RETURN_TIME);
        if (arrivalOrderItem != null) {
            this.btReturnTime = initialiseTimeButtonAsGeneric(arrivalOrderItem
                    .getNameFromEnum(context), containerLL, additionalFieldsHelper);
        }

        llParent.addView(containerLL);
    }

    /**
     * Row shared by both generate methods: horizontal, full width, wrap-content height, weight 1
     * and no margins.
     */
    private LinearLayout initializeEmptyLinearLayoutContainer() {
        LinearLayout container = new LinearLayout(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(0, 0, 0, 0);
        container.setLayoutParams(params);
        container.setOrientation(LinearLayout.HORIZONTAL);
        return container;
    }

    private NoSelectionAutoCompleteEditText initializeAirlineNoSelectionAutoCompleteEditText(
            ModelCarField fieldsItem, LinearLayout fieldLayout, InputFilter filter, View.OnFocusChangeListener onFocusChangeListener) {

        // The list is cleared first, so a repeated call rebuilds it instead of adding duplicates.
        availableAirlines.clear();
        ArrayList<Long> availableAirlineIds = new ArrayList<>(CompanyData.getAirportSettings().getAvailableAirlines());
        ArrayList<ModelDictionaryItem> modelDictionaryItems = CompanyData.getDictionaryByType(DictionaryType.AIRLINE).getItems();
        for (ModelDictionaryItem modelDictionaryItem: modelDictionaryItems) {
            // Each matched id is removed, so a second dictionary item with the same id is not
            // added again. The loop stops as soon as every configured id has been found.
            if (availableAirlineIds.contains(modelDictionaryItem.getItemId())) {
                availableAirlines.add(modelDictionaryItem);
                availableAirlineIds.remove(modelDictionaryItem.getItemId());
            }
            if (availableAirlineIds.isEmpty()) {
                break;
            }
        }

        // Sorting happens before the private-plane entry is inserted, so that entry stays at index
        // 0 whatever its name.
        Collections.sort(availableAirlines, (o1, o2) -> o1.getValue().compareTo(o2.getValue()));

        // The added entry has id -1 and the literal value "Private Plane". The watcher and
        // item-click listener below recognise it by comparing that text ignoring case.
        if (CompanyData.getAirportSettings().isPrivatePlanesEnabled()){
            ModelDictionaryItem privatePlane = new ModelDictionaryItem();
            privatePlane.setItemId(-1L);
            privatePlane.setValue("Private Plane");
            availableAirlines.add(0, privatePlane);
        }

        final NoSelectionAutoCompleteEditText autoCompleteEditText = new NoSelectionAutoCompleteEditText(context);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        int margin = Utils.convertDpToPixel(3, context);
        boolean isSmartphone = MainScreenActivity.smartphone;
        // Default margins are 3dp with no bottom margin on smartphones. When a parent layout is
        // given, the margins are reset to zero and the hint comes from the field name.
        params.setMargins(margin, margin, margin, isSmartphone ? 0 : margin);
        if (fieldLayout != null) {
            params.gravity = Gravity.CENTER;
            autoCompleteEditText.setHint(fieldsItem.getFieldName());
            params.setMargins(0, 0, 0, 0);
        }
        autoCompleteEditText.setLayoutParams(params);
        autoCompleteEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        autoCompleteEditText.setOnFocusChangeListener(onFocusChangeListener);
        autoCompleteEditText.setAdditionalFieldId(fieldsItem.getAddFieldsId());

        // AllCaps runs after the shared filter, and the caps input type also asks the keyboard for
        // capitals.
        autoCompleteEditText.setFilters(new InputFilter[]{filter, new InputFilter.AllCaps()});

        autoCompleteEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        ArrayAdapter<ModelDictionaryItem> adapter = new AirlineHintAdapter(context,
                R.layout.view_airline_hint_item, availableAirlines);
        autoCompleteEditText.setAdapter(adapter);

        autoCompleteEditText.setThreshold(0);
        // Re-checks private-plane mode on every edit. Typing "private plane" by hand switches to
        // the tail number just as picking it does, and editing it away switches back. It reads
        // etAirline, which is assigned when this method returns.
        autoCompleteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                boolean isPrivatePlane = etAirline.getText().toString().compareToIgnoreCase("Private Plane") == 0;
                enablePrivatePlane(isPrivatePlane);
            }
        });
        // On a pick, the item becomes the field's tag, which changeAirlineSelection later checks.
        // The mode is updated before the flight number is touched, so isFlightNumberEnabled
        // already reflects the new mode.
        autoCompleteEditText.setOnItemClickListener((adapterView, view, pos, l) -> {
            ModelDictionaryItem item = adapter.getItem(pos);
            autoCompleteEditText.setTag(item);

            boolean isPrivatePlane = item.getValue().compareToIgnoreCase("Private Plane") == 0;
            enablePrivatePlane(isPrivatePlane);

            // Replaces the first two characters of the flight number with the airline's code. With
            // code "LH" and current text "BA 123", the stripped "BA123" is longer than 2 and
            // becomes "LH 123"; "BA" or an empty field becomes just "LH". The setText fires the
            // flight watcher, which reformats the text and calls changeAirlineSelection with the
            // new prefix.
            if (isFlightNumberEnabled() &&
                    item.getAdditionalValue() != null && !item.getAdditionalValue().isEmpty()) {
                String flightNumber = etFlightNumber.getText().toString().replace(" ", "");
                flightNumber = flightNumber.length() > 2 ? item.getAdditionalValue() + " " + flightNumber.substring(2) : item.getAdditionalValue();
                etFlightNumber.setText(flightNumber);
            }

            // Focus moves to whichever number field is now visible.
            if (isFlightNumberEnabled()) {
                setNextFocus(etFlightNumber);
            }
            else if (isTailNumberEnabled()) {
                setNextFocus(etTailNumber);
            }
        });
        // When CompanyData.isAreaKeyControlled() is true, the field is created disabled, like the
        // other inputs built here.
        if (CompanyData.isAreaKeyControlled()) {
            autoCompleteEditText.setEnabled(false);
        }
        if (fieldLayout != null) {
            fieldLayout.addView(autoCompleteEditText);
        }
        return autoCompleteEditText;
    }

    /**
     * Focus is requested at once. On smartphones the keyboard request is posted to the view's
     * queue so it runs after the focus change, and it is skipped when there is no context or input
     * service.
     */
    private void setNextFocus(final View nextView) {
        nextView.requestFocus();
        if (MainScreenActivity.smartphone) {
            nextView.post(() -> {
                if (context == null) {
                    return;
                }
                Object inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE);

                if (inputManager != null) {
                    InputMethodManager methodManager = (InputMethodManager) inputManager;
                    methodManager.showSoftInput(nextView, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    /**
     * Creates a full-size text field with weight 1, applies the caps filter, the length limit and
     * the caller's filter in that order, adds it to the given layout and returns it. The field is
     * disabled when the area-key check is true.
     */
    private NoSelectionEditText initializeEditTextAsGeneric(LinearLayout fieldLayout, int maxLength, InputFilter filter, View.OnFocusChangeListener onFocusChangeListener) {

        final NoSelectionEditText editText = new NoSelectionEditText(context);

        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setOnFocusChangeListener(onFocusChangeListener);

        editText.setFilters(new InputFilter[]{new InputFilter.AllCaps(),
                new InputFilter.LengthFilter(maxLength), filter});

        TableRow.LayoutParams newLayoutParams = new TableRow.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        newLayoutParams.gravity = Gravity.CENTER;
        newLayoutParams.setMargins(0, 0, 0, 0);
        editText.setLayoutParams(newLayoutParams);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        fieldLayout.addView(editText);
        if (CompanyData.isAreaKeyControlled()) {
            editText.setEnabled(false);
        }
        return editText;
    }

    /**
     * Creates a right-aligned label with a colon appended. Its width is 145dp on tablets and 80dp
     * on smartphones, but when a layout is given it becomes wrap-content, weight 1 and multi-line,
     * and it is added to that layout.
     */
    private TextView generateLabel(String text, LinearLayout fieldLayout) {

        boolean isSmartphone = MainScreenActivity.smartphone;
        int labelTextSize = isSmartphone ? 16 : 17;

        final TextView label = new TextView(context);
        label.setText(text + ":");
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize);
        final LayoutParams params = new LayoutParams(Utils.convertDpToPixel(145, context), LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        if (isSmartphone) {
            params.width = Utils.convertDpToPixel(80, context);
        }
        if (fieldLayout != null) {
            params.width = LayoutParams.WRAP_CONTENT;
            params.weight = 1;
            label.setSingleLine(false);
        }
        params.setMargins(0, 0, Utils.convertDpToPixel(3, context), 0);
        label.setLayoutParams(params);
        label.setGravity(Gravity.RIGHT);
        if (fieldLayout != null) {
            fieldLayout.addView(label);
        }
        return label;
    }

    /**
     * Adds a label and a date button to the row. The button shows the select-one text until a date
     * is set, and clicking it opens a DatePickerDialog that reports through onDateSet.
     */
    private Button initialiseDateButtonAsGeneric(String text, LinearLayout containerLL,
                                                    final AdditionalFieldsFieldsHelper additionalFieldsHelper) {

        generateLabel(text, containerLL);

        final Button date = new Button(context, null, R.attr.Button_Custom);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        params.setMargins(0, 0, 0, 0);
        date.setLayoutParams(params);
        date.setTag("Date");

        if (date.getText().length() == 0) {
            date.setText(MainScreenActivity.getResString(R.string.select_one));
        }

        date.setMinimumWidth(Utils.convertDpToPixel(100, context));
        date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        date.setOnClickListener(v -> {
            DatePickerDialog dialog = new DatePickerDialog(AirportFieldsHelper.this);
            // The dialog is preset from the button text when that text parses with the app's date
            // format. If parsing fails, the exception is only printed and the dialog is shown
            // without setDateToShow being called.
            try {
                Date collectionDate = DateUtils.getDateFormat(context).parse(date.getText().toString());
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.setTime(collectionDate);
                dialog.setDateToShow(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            dialog.show(additionalFieldsHelper.fragmentManager, DatePickerDialog.TAG);
        });
        containerLL.addView(date);
        return date;
    }

    /**
     * Builds the time button the same way as the date button: the dialog is preset with the hour
     * and minute parsed from the button text, and it reports back through onTimeSet.
     */
    private Button initialiseTimeButtonAsGeneric(String text, LinearLayout containerLL,
                                                 final AdditionalFieldsFieldsHelper additionalFieldsHelper) {

        generateLabel(text, containerLL);

        final Button time = new Button(context, null, R.attr.Button_Custom);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        params.weight = 1;
        params.setMargins(0, 0, 0, 0);
        time.setLayoutParams(params);
        time.setTag("Time");

        if (time.getText().length() == 0) {
            time.setText(MainScreenActivity.getResString(R.string.select_one));
        }

        time.setMinimumWidth(Utils.convertDpToPixel(100, context));
        time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        time.setOnClickListener(v -> {
            TimePickerDialog dialog = new TimePickerDialog(AirportFieldsHelper.this);
            try {
                Date collectionDate = DateUtils.getTimeFormat(context).parse(time.getText().toString());
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.setTime(collectionDate);
                dialog.setTimeToDisplay(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            dialog.show(additionalFieldsHelper.fragmentManager, TimePickerDialog.TAG);
        });
        containerLL.addView(time);
        return time;
    }

    /**
     * Builds the checking-bag switch, 38dp high with a 5dp left margin. Its width is a fixed 108dp
     * only on tablets in portrait and wrap-content otherwise. Only the end of a drag is handled,
     * which calls updateSwitch on the switch.
     */
    private SeekBarAsSwitch initialiseCheckboxAsGeneric(LinearLayout containerLL) {

        // Fixed width only on tablets in portrait orientation
        LayoutParams checkboxParams;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && !MainScreenActivity.smartphone) {
            checkboxParams = new LayoutParams(Utils.convertDpToPixel(108, context),
                    Utils.convertDpToPixel(38, context));
        } else {
            checkboxParams = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.convertDpToPixel(38, context));
        }
        checkboxParams.setMargins(Utils.convertDpToPixel(5, context), 0, 0, 0);
        SeekBarAsSwitch checkbox = new SeekBarAsSwitch(context);
        checkbox.setFocusable(true);
        checkbox.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ((SeekBarAsSwitch) seekBar).updateSwitch();
            }
        });
        checkbox.setLayoutParams(checkboxParams);
        if (CompanyData.isAreaKeyControlled()) {
            checkbox.setEnabled(false);
        }
        containerLL.addView(checkbox);
        return checkbox;
    }

    /**
     * Shows the picked date on the return-date button in the app's localized date pattern and
     * stores it in returnDate as "yyyy-MM-dd". Nothing happens if no date button was built. The
     * month goes straight into Calendar.MONTH, so it is zero-based, matching what the click
     * handler passes to setDateToShow.
     */
    @Override
    public void onDateSet(int year, int month, int day) {

        if (this.btReturnDate != null) {
            SimpleDateFormat defaultDateFormat =
                    DateUtils.getSimpleDateFormat(
                            ((SimpleDateFormat)
                                    DateUtils.getDateFormat(context != null ? context :
                                            MainScreenActivity._instance)
                            ).toLocalizedPattern());
            // The calendar starts at the current instant in UTC, and only year, month and day are
            // replaced, so the time of day is left as it was; the stored "yyyy-MM-dd" string does
            // not include it.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            this.btReturnDate.setText(defaultDateFormat.format(calendar.getTime()));
            this.returnDate = DateUtils.getSimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        }
    }

    /**
     * Shows the picked time in the app's localized time pattern and stores it in returnTime as
     * "HH:mm:ss" with seconds set to 0. Nothing happens if no time button was built.
     */
    @Override
    public void onTimeSet(int hour, int minute) {
        if (this.btReturnTime != null) {
            SimpleDateFormat defaultTimeFormat =
                    DateUtils.getSimpleDateFormat(
                            ((SimpleDateFormat)
                                    DateUtils.getTimeFormat(context != null ? context :
                                            MainScreenActivity._instance)
                            ).toLocalizedPattern());
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            this.btReturnTime.setText(defaultTimeFormat.format(calendar.getTime()));
            this.returnTime = DateUtils.getSimpleDateFormat("HH:mm:ss").format(calendar.getTime());
        }
    }

    /**
     * A number field counts as enabled only when it exists and is visible. The getters return an
     * empty string otherwise, so only the visible one of the flight and tail numbers is reported.
     */
    public boolean isFlightNumberEnabled() {
        return this.etFlightNumber != null && this.etFlightNumber.getVisibility() == View.VISIBLE;
    }

    public String getFlightNumberFieldValue() {
        return isFlightNumberEnabled() ? this.etFlightNumber.getText().toString() : "";
    }

    /**
     * Loading a flight number shows the flight field and hides the tail field, while null changes
     * nothing. The text passes through the flight watcher, so it is reformatted and may select an
     * airline. etTailNumber exists whenever etFlightNumber does, because both are built together.
     */
    public void setFlightNumberFieldValue(String value) {
        if (this.etFlightNumber != null && value != null) {
            this.etFlightNumber.setText(value);
            this.etFlightNumber.setVisibility(View.VISIBLE);
            this.etTailNumber.setVisibility(View.GONE);
        }
    }

    public boolean isTailNumberEnabled() {
        return this.etTailNumber != null && this.etTailNumber.getVisibility() == View.VISIBLE;
    }

    public String getTailNumberFieldValue() {
        return isTailNumberEnabled() ? this.etTailNumber.getText().toString() : "";
    }

    /**
     * Shows the tail field and hides the flight field, the reverse of setFlightNumberFieldValue;
     * the tail watcher reformats the loaded text.
     */
    public void setTailNumberFieldValue(String value) {
        if (this.etTailNumber != null && value != null) {
            this.etTailNumber.setText(value);
            this.etTailNumber.setVisibility(View.VISIBLE);
            this.etFlightNumber.setVisibility(View.GONE);
        }
    }

    /**
     * True whenever the button was built, whether or not a date has been chosen.
     */
    public boolean isReturnDateEnabled() {
        return this.btReturnDate != null;
    }

    public String getReturnDateFieldValue() {
        return returnDate == null ? "" : returnDate;
    }

    /**
     * Stores the value as given, even null. When a button exists, it shows the value in the
     * localized date pattern. A value that is not "yyyy-MM-dd" makes the button show the
     * placeholder and is logged at debug level, while returnDate keeps the raw value.
     */
    public void setReturnDateFieldValue(String value) {

        this.returnDate = value;

        if (this.btReturnDate != null && value != null) {
            try {
                SimpleDateFormat dateFormat = DateUtils.getSimpleDateFormat("yyyy-MM-dd");
                Date date = dateFormat.parse(value);
                SimpleDateFormat defaultDateFormat =
                        DateUtils.getSimpleDateFormat(
                                ((SimpleDateFormat)
                                        DateUtils.getDateFormat(context != null ? context :
                                                MainScreenActivity._instance)
                                ).toLocalizedPattern());
                this.btReturnDate.setText(defaultDateFormat.format(date));
            } catch (Exception e) {
                this.btReturnDate.setText(MainScreenActivity.getResString(R.string.select_one));
                Log.d(TAG, Log.getStackTraceString(e));
            }
        }
    }

    public boolean isReturnTimeEnabled() {
        return this.btReturnTime != null;
    }

    public String getReturnTimeFieldValue() {
        return returnTime == null ? "" : returnTime;
    }

    /**
     * Parses the value with "HH:mm" and shows it in the localized time pattern. As in the date
     * setter, returnTime keeps the raw value, and a parse failure shows the placeholder and is
     * logged at debug level.
     */
    public void setReturnTimeFieldValue(String value) {

        this.returnTime = value;

        if (this.btReturnTime != null && value != null) {
            try {
                SimpleDateFormat dateFormat = DateUtils.getSimpleDateFormat("HH:mm");
                Date time = dateFormat.parse(value);
                SimpleDateFormat defaultTimeFormat =
                        DateUtils.getSimpleDateFormat(
                                ((SimpleDateFormat)
                                        DateUtils.getTimeFormat(context != null ? context :
                                                MainScreenActivity._instance)
                                ).toLocalizedPattern());
                this.btReturnTime.setText(defaultTimeFormat.format(time));
            } catch (Exception e) {
                this.btReturnTime.setText(MainScreenActivity.getResString(R.string.select_one));
                Log.d(TAG, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Returns null rather than false when no switch was built, so callers can tell a missing field
     * from an unchecked one.
     */
    public Boolean getCheckingBagFieldValue() {
        return this.swCheckingBag != null ? this.swCheckingBag.isChecked() : null;
    }

    /**
     * A null value leaves the switch unchanged.
     */
    public void setCheckingBagFieldValue(Boolean value) {
        if (this.swCheckingBag != null && value != null) {
            this.swCheckingBag.setChecked(value);
        }
    }

    /**
     * Returns the same list object this helper fills and built the adapter with, not a copy.
     */
    public ArrayList<ModelDictionaryItem> getAvailableAirlines() {
        return availableAirlines;
    }

    /**
     * Matches display values ignoring case, including the private-plane entry when it was added;
     * it returns false before the airline field is built, since the list is empty then.
     */
    public boolean isAirlineAvailable(String name) {
        for (ModelDictionaryItem item : availableAirlines) {
            if (item.getValue().compareToIgnoreCase(name) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes the arrival time, each arrival-order item and its views to compareArrivalTime. The
     * flight and tail fields share the FLIGHT_NUMBER item, and views that were never built are
     * passed as null.
     */
    public void setDisableFieldsAfterArrival(long arrivalDateTime) {
        compareArrivalTime(arrivalDateTime,
                CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.FLIGHT_NUMBER),
                etFlightNumber, etTailNumber);
        compareArrivalTime(arrivalDateTime,
                CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.CHECKING_BAG),
                swCheckingBag);
        compareArrivalTime(arrivalDateTime,
                CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.RETURN_DATE),
                btReturnDate);
        compareArrivalTime(arrivalDateTime,
                CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.RETURN_TIME),
                btReturnTime);
    }
}

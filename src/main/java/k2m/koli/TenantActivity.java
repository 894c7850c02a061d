/*
 * Runs a form for a new tenant that gathers the plate, suite, company, landline, dedicated spot,
 * up to four drivers and dictionary-backed car fields. When the form passes validateForm, it asks
 * through KeyChainActionDialogFragment whether to program a sticker or key chain and then saves
 * the tenant. Tag writes happen only when the NFC base class reports a scanned tag.
 * readRawNdefMessages, readEmptyNdefMessage and readNonNdefMessage then decide whether to write
 * the car record, write a key chain record, or load an existing sticker into the form. Finished
 * writes, the save callback and the virtual tag fetch each raise countTaskSucess, and
 * checkIsUpdateSuccess closes the flow at set counts. The on-screen keyboards type into the static
 * focusEditText, and selectedCountries keeps one country index for the landline plus one per
 * driver row.
 */
package k2m.koli;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import k2m.koli.components.ComponentSingleDriver;
import k2m.koli.components.ListButton;
import k2m.koli.components.NoSelectionAutoCompleteEditText;
import k2m.koli.components.NothingSelectedSpinnerAdapter;
import k2m.koli.dialog.CountryCodeDialogFragment;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.DatePickerDialog;
import k2m.koli.dialog.DialogUpdateSticker;
import k2m.koli.dialog.KeyChainActionDialogFragment;
import k2m.koli.dialog.ListDialog;
import k2m.koli.model.CustomList;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelKeyChain;
import k2m.koli.model.ModelPrice;
import k2m.koli.nfc.NfcReaderWriterActivity;
import k2m.koli.task.GetVirtualNFCTag;
import k2m.koli.task.SaveTenant;
import k2m.koli.task.SaveVipObject;
import k2m.koli.utils.AdditionalFieldsHintAdapter;
import k2m.koli.utils.Config;
import k2m.koli.utils.CountryCode;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.PhoneFormatterNew;
import k2m.koli.utils.UserInteraction;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

import org.apache.commons.lang3.text.WordUtils;

import pl.selvario.model.ModelDriver;
import pl.selvario.model.ModelNfcCar;
import pl.selvario.model.ModelTenant;
import pl.selvario.model.ModelVip;
import pl.selvario.model.ModelVipCarValue;

/**
 * One activity acts as the NFC reader/writer, the host of the country, date and key chain dialogs,
 * the target of both on-screen keyboards, and the receiver of the save and virtual-tag task
 * callbacks, so all form state lives in the fields below.
 */
public class TenantActivity extends NfcReaderWriterActivity implements CountryCodeDialogFragment.CountryCodeCallback, SaveVipObject.SaveVipObjectCallback, KeyboardQwerty.KeyboardQwertyCallback, KeyboardNumpad.KeyboardNumpadCallback, DatePickerDialog.DatePickerListener, KeyChainActionDialogFragment.OnKeyChainActionListener, GetVirtualNFCTag.GetVirtualNFCTagCallback {

    private static final String TAG = TenantActivity.class.getSimpleName();
    /**
     * Set true in onResume and false in onPause, so other code can tell whether this form is in
     * the foreground.
     */
    public static boolean active = false;
    public static String firstDriversLastName = "";
    /**
     * Extra key under which showCheckInTenantDialog returns nfcCarAll with RESULT_OK when the user
     * agrees to check the tenant in.
     */
    public static final String KEY_INTENT_NFC_CAR = "KEY_INTENT_NFC_CAR";
    private static final String TAG_DIALOG_CHECK_IN_TENANT = "TAG_DIALOG_CHECK_IN_TENANT";
    private static final String TAG_DIALOG_UPDATE_STICKER = "TAG_DIALOG_UPDATE_STICKER";
    /**
     * Each of these Bundle keys matches one field that onSaveInstanceState writes and onCreate
     * reads back. Renaming a key on one side only would silently lose that field on rotation.
     */
    private static final String KEY_EXTRA_NFC_CAR_ALL = "KEY_EXTRA_NFC_CAR_ALL";
    private static final String KEY_EXTRA_FORCE_WRITE = "KEY_EXTRA_FORCE_WRITE";
    private static final String KEY_EXTRA_SELECTED_COUNTRY = "KEY_EXTRA_SELECTED_COUNTRY";
    private static final String KEY_EXTRA_SELECTED_ET = "KEY_EXTRA_SELECTED_ET";
    private static final String KEY_EXTRA_DRIVERS = "KEY_EXTRA_DRIVERS";
    private static final String KEY_EXTRA_COUNTTASK = "KEY_EXTRA_COUNTTASK";
    private static final String KEY_EXTRA_CAR_FIELDS = "KEY_EXTRA_CAR_FIELDS";
    private static final String KEY_EXTRA_PRICING_ID = "KEY_EXTRA_PRICING_ID";
    /**
     * Public because the launching intent uses it as well: onCreate reads the short-term flag from
     * the intent on a fresh start and from the Bundle after a restore.
     */
    public static final String KEY_EXTRA_SHORT_TERM = "KEY_EXTRA_SHORT_TERM";
    private static final String KEY_EXTRA_PROGRAM_XPRESS = "KEY_EXTRA_PROGRAM_XPRESS";
    private static final String KEY_EXTRA_PRINT_XPRESS = "KEY_EXTRA_PRINT_XPRESS";
    private static final String KEY_EXTRA_PROGRAM_KEY_CHAIN = "KEY_EXTRA_PROGRAM_KEY_CHAIN";
    private static final String KEY_EXTRA_PRINT_KEY_CHAIN = "KEY_EXTRA_PRINT_KEY_CHAIN";
    private static final String KEY_EXTRA_VIRTUAL_NFC_TAG = "KEY_EXTRA_VIRTUAL_NFC_TAG";
    private static final String KEY_EXTRA_MOVE_OUT_DATE = "KEY_EXTRA_MOVE_OUT_DATE";
    /**
     * Static, so the view that last took focus stays reachable from the keyboard callbacks, and
     * onCreate can re-focus it after the activity is recreated.
     */
    private static View focusEditText;
    private static GetVirtualNFCTag getVirtualNFCTag;
    private CustomDialogFragment dialogCheckInTenant;
    private DialogUpdateSticker dialogUpdateSticker;
    /**
     * Progress dialog shown while GetVirtualNFCTag runs. It is dismissed in
     * onGetVirtualNFCTagSuccess on the key chain path, otherwise by checkIsUpdateSuccess or by the
     * error callback.
     */
    private CustomDialogFragment progressDialog;
    private static KeyboardNumpad keyboardNumpad;

    /**
     * Holds the chosen price id, with -1 meaning nothing chosen. With a single price it is set as
     * soon as setViews builds the spinner.
     */
    private long selectedPricing = -1;
    /**
     * The car record built from the form for writing and for the result intent. It stays null
     * until a write or a virtual tag creates it, and onSaveInstanceState refreshes it only when it
     * is non-null.
     */
    private ModelNfcCar nfcCarAll;
    /**
     * The car or tag number decoded from the most recently scanned tag, or null if no scan
     * produced one. getNfcCar takes the tag number from it, and the write flow compares against
     * it.
     */
    private ModelNfcCar nfcCarTag;
    private LinearLayout llCompanyHolder;
    private ArrayList<ModelCarField> carAdditionalFieldsSort;
    /**
     * These four flags are the user's answer in KeyChainActionDialogFragment, delivered to
     * onKeyChainAction. checkIsUpdateSuccess clears programXpressSticker once the sticker is done
     * so the flow moves on to the key chain.
     */
    private boolean programXpressSticker;
    private boolean printXpressSticker;
    private boolean programKeyChain;
    private boolean printKeyChain;
    private EditText etPlate, etTransponderId, etPhone, etCompany, etSuite, etDedicatedSpot, etCustomField;
    private ImageView check_phNo;
    private LinearLayout llTransponderId;
    private LinearLayout llPhoneHolder;
    private LinearLayout llDedicatedSpot;
    private LinearLayout llPricingHolder;
    private LinearLayout llMoveOutDate;
    private Button btCountry;
    private Button btMoveOutDate;
    private Spinner pricingSpinner;
    private LinearLayout llDriversHolder;
    private Button done;
    private Button btAddDriver;
    private Button btRemoveDriver;
    private View keyboardQwerty = null;
    private View keyboardNumeric = null;
    /**
     * Four driver slots, one per possible row. getDrivers refills them from the rows, and
     * addDriver reads them to prefill rows it recreates.
     */
    private ModelDriver[] drivers;
    private LinearLayout llAdditionalFields;
    /**
     * Counts finished steps of the current save: an NFC write success, the save callback, or a
     * virtual tag. It is reset when Done is pressed and when the flow finishes.
     */
    private int countTaskSucess = 0;
    /**
     * Index 0 holds the landline's country index. Each later entry belongs to one driver row, so
     * the size is always rows plus one, and setDrivers rebuilds exactly size minus one rows.
     */
    private ArrayList<Integer> selectedCountries = new ArrayList<>();
    /**
     * One entry per dictionary-backed car field, holding the chosen item id. validateForm names
     * the first field whose item id is 0 as missing.
     */
    private ArrayList<ModelVipCarValue> carFields = new ArrayList<>();
    /**
     * Set after the user has been asked to confirm which sticker number to write, so the next scan
     * writes without asking again. It is also set before switching from sticker to key chain.
     */
    private boolean forceWrite = false;
    /**
     * Set by onKeyListener for a backspace key, and by keyboardNumpadDeleteChar around a rewrite
     * of the phone field. It lets textWatcher tell a deletion from an insertion.
     */
    private boolean isButtonDelete = false;
    private boolean shortTerm = false;
    /**
     * The tag number returned by GetVirtualNFCTag, or -1 before one arrives. getNfcCar and
     * getKeyChain fall back to it when no physical tag was scanned.
     */
    private long virtualNfcTag = -1;

    /**
     * Its tag holds the EditText whose number the selected country applies to.
     * onCountryCodeSuccess rewrites that field.
     */
    private Button activeCountryButton;
    private EditText activeEditText;

    /**
     * Formatter for the landline field. It is created in onResume and replaced in
     * onCountryCodeSuccess, and textWatcher feeds every edit through it.
     */
    private PhoneFormatterNew phoneFormatter;

    /**
     * Writes each byte as a signed decimal followed by a comma, for logging. For example {1, -2}
     * gives "1,-2,", and an empty array gives "".
     */
    public static String bytesToString(byte[] payload) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : payload) {
            stringBuilder.append((int) b).append(",");
        }
        return stringBuilder.toString();
    }

    /**
     * Characters that input into the plate, transponder, spot, company, suite and custom fields
     * may not insert.
     */
    private String blockCharacterSet = "_,;~#^|$%&*!";
    /**
     * Drops an insertion only when the whole inserted text occurs inside blockCharacterSet. Typing
     * "#" returns "", which removes it, but pasting "A#" is not contained in the set and passes.
     * Returning null keeps the source unchanged.
     */
    private InputFilter filter = new InputFilter() {

        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            if (source != null && blockCharacterSet.contains(("" + source))) {
                return "";
            }
            return null;
        }
    };

    /**
     * Focus handler for phone fields. On phones it hides the system soft keyboard and leaves input
     * to the on-screen keypad. It then makes sure both keyboard views are found and wired, and
     * shows the numeric one in place of the QWERTY one.
     */
    OnFocusChangeListener numbericField = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (MainScreenActivity.smartphone) {
                if (hasFocus) {
                    focusEditText = v;
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusEditText.getWindowToken(), 0);
                }
            }
            Log.v("ArrivalDialog", "focused et tag: " + v.getTag() + " hasFocus:" + hasFocus);

            // The keyboards are looked up and bound here as well as in setViews, in case focus
            // arrives before setViews has found them. Each KeyboardQwerty and KeyboardNumpad
            // reports its key presses back to this activity.
            if (keyboardQwerty == null || keyboardNumeric == null) {
                keyboardNumeric = findViewById(R.id.keyboardNumeric);
                keyboardQwerty = findViewById(R.id.keyboardQwerty);
                if (keyboardQwerty != null) {
                    new KeyboardQwerty(keyboardQwerty, TenantActivity.this);
                }
                if (keyboardNumeric != null) {
                    keyboardNumpad = new KeyboardNumpad(keyboardNumeric, TenantActivity.this, 2);
                }


            }
            if (keyboardQwerty != null && keyboardNumeric != null) {
                focusEditText = v;
                keyboardQwerty.setVisibility(View.GONE);
                keyboardNumeric.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Focus handler for plain text fields. It shows the QWERTY keyboard, but unlike the numeric
     * handler it moves focusEditText only when the view gains focus, not when it loses it.
     */
    OnFocusChangeListener alphanumericField = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (MainScreenActivity.smartphone) {
                if (hasFocus) {
                    focusEditText = v;
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusEditText.getWindowToken(), 0);
                }
            }
            Log.v("ArrivalDialog", "focused et tag: " + v.getTag() + " hasFocus:" + hasFocus);

            if (keyboardQwerty == null || keyboardNumeric == null) {
                keyboardNumeric = findViewById(R.id.keyboardNumeric);
                keyboardQwerty = findViewById(R.id.keyboardQwerty);
                if (keyboardQwerty != null) {
                    new KeyboardQwerty(keyboardQwerty, TenantActivity.this);
                }
                if (keyboardNumeric != null) {
                    keyboardNumpad = new KeyboardNumpad(keyboardNumeric, TenantActivity.this, 2);
                }
            }
            if (keyboardQwerty != null && keyboardNumeric != null) {
                keyboardNumeric.setVisibility(View.GONE);
                keyboardQwerty.setVisibility(View.VISIBLE);
                if (hasFocus)
                    focusEditText = v;
            }
        }
    };

    /**
     * Focus handler for look-up additional fields. It switches keyboards like alphanumericField,
     * and when focus leaves it snaps the typed text to the field's value list.
     */
    OnFocusChangeListener alphanumericLookUpAndNarrowField = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (MainScreenActivity.smartphone) {
                if (hasFocus) {
                    focusEditText = v;
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusEditText.getWindowToken(), 0);
                }
            }
            Log.v("ArrivalDialog", "focused et tag: " + v.getTag() + " hasFocus:" + hasFocus);

            if (keyboardQwerty == null || keyboardNumeric == null) {
                keyboardNumeric = findViewById(R.id.keyboardNumeric);
                keyboardQwerty = findViewById(R.id.keyboardQwerty);
                if (keyboardQwerty != null) {
                    new KeyboardQwerty(keyboardQwerty, TenantActivity.this);
                }
                if (keyboardNumeric != null) {
                    keyboardNumpad = new KeyboardNumpad(keyboardNumeric, TenantActivity.this, 2);
                }
            }
            if (keyboardQwerty != null && keyboardNumeric != null) {
                keyboardNumeric.setVisibility(View.GONE);
                keyboardQwerty.setVisibility(View.VISIBLE);
                if (hasFocus) {
                    focusEditText = v;
                }
            }
            // On focus loss, an exact list value is kept and a case-insensitive match is rewritten
            // by WordUtils.capitalizeFully, so "red car" becomes "Red Car". Anything else is
            // cleared. Only the text changes here; the tag that getNfcCar reads is set by the item
            // listeners.
            if (!hasFocus) {
                String textFromUser = ((NoSelectionAutoCompleteEditText) v).getText().toString();
                NoSelectionAutoCompleteEditText et = (NoSelectionAutoCompleteEditText) v;
                if (et.getAdditionalFieldId() != -1) {
                    ModelCarField carField = CompanyData.getCarFieldById(et.getAdditionalFieldId());
                    if (carField != null && carField.getStringCustomList() != null) {
                        if (!carField.getStringCustomList().contains(textFromUser)) {
                            if (Utils.containsCaseInsensitive(textFromUser, carField.getStringCustomList())) {
                                ((NoSelectionAutoCompleteEditText) v).setText(WordUtils.capitalizeFully(textFromUser));
                            } else {
                                ((NoSelectionAutoCompleteEditText) v).setText("");
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Kept only through the saved-state Bundle; nothing else in this class reads it.
     */
    private int selectedEditText = -1;


    /**
     * Records before each key event whether it was a backspace, so textWatcher, which runs after
     * the edit, knows to remove digits from phoneFormatter. It returns false so the key still
     * reaches the EditText, and each key press resets the UserInteraction timer.
     */
    private OnKeyListener onKeyListener = new OnKeyListener() {

        @Override
        public boolean onKey(View arg0, int arg1, KeyEvent event) {
            UserInteraction.Companion.reset(null, null);
            if (arg1 == KeyEvent.KEYCODE_DEL) {
                //this is for backspace
                isButtonDelete = true;
            } else {
                isButtonDelete = false;
            }
            return false;
        }
    };

    /**
     * Keeps the landline in step with phoneFormatter. Every edit is replayed into the formatter
     * and the field is overwritten with the formatter's output, so the field always shows the
     * formatter's view of the number.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().length() != 0) {
                if (etPhone.getText().length() > 0) {
                    // The character just typed is taken at the new text's last index. For example,
                    // with "12" becoming "125", digit is '5', count is 1, so the paste loop adds
                    // nothing and addChar('5') gives the new formatted text.
                    char digit = s.toString().charAt(etPhone.getText().length() - 1);
                    // The watcher is detached while setText runs so the rewrite does not trigger
                    // itself again. It is re-attached after the cursor is placed.
                    etPhone.removeTextChangedListener(this);

                    if (isButtonDelete) {
                        // A deleted range takes one character off the end for each character in it.
                        for (int i = 1; i < before; i++)
                            phoneFormatter.delChar();
                        etPhone.setText(phoneFormatter.delChar());
                    } else {
                        // A paste adds each of its characters before the last one.
                        for (int i = start; i < start + count - 1; i++)
                            phoneFormatter.addChar(s.charAt(i));
                        String output = phoneFormatter.addChar(digit);
                        etPhone.setText(output);
                    }

                    // The check icon is enabled only for a number the formatter validates.
                    // validateForm rejects a visible, non-empty landline whose icon is disabled.
                    check_phNo.setEnabled(phoneFormatter.validateNumber());

                    // Formatting can change the length, so the cursor is moved back to the end of
                    // the rewritten text.
                    etPhone.setSelection(etPhone.getText().length());
                    etPhone.addTextChangedListener(this);
                }
                check_phNo.setVisibility(View.VISIBLE);
            } else {
                // Clearing the field also clears the formatter, so a later entry starts from an
                // empty number instead of the old digits.
                phoneFormatter.clrPhoneNo();
                check_phNo.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Collects a value for each additional-field row whose second child, cast to ListButton, has a
     * selection other than -1. It walks the container, inner row, and input nesting that
     * setAdditionalFields builds. getKeyChain uses it when no nfcCarAll exists.
     */
    private ArrayList<ModelVipCarValue> getCarFields() {
        ArrayList<ModelVipCarValue> list = new ArrayList<>();
        for (int i = 0; i < llAdditionalFields.getChildCount(); i++) {
            for (int k = 0; k < ((LinearLayout) llAdditionalFields.getChildAt(i)).getChildCount(); k++) {
                ListButton listButton = (ListButton) ((LinearLayout) ((LinearLayout) llAdditionalFields.getChildAt(i)).getChildAt(k)).getChildAt(1);
                if (listButton.getSelectedDictionaryItemId() != -1) {
                    ModelVipCarValue car = new ModelVipCarValue();
                    car.setLocalizedDictId(listButton.getDictionaryId());
                    car.setLocalizedDictItemId(listButton.getSelectedDictionaryItemId());
                    Log.v(TAG, "onSavedInstance listButton.getSelectedDictionaryItemId() " + listButton.getSelectedDictionaryItemId());
                    list.add(car);
                }
            }
        }
        return list;
    }

    /**
     * Saves everything needed to rebuild the form. Driver rows are read into drivers so addDriver
     * can prefill them after restore, and nfcCarAll is rebuilt from the current form only if a
     * record already existed.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (nfcCarAll != null) {
            nfcCarAll = getNfcCar(false);
        }
        drivers = getDrivers();

        outState.putParcelable(KEY_EXTRA_NFC_CAR_ALL, nfcCarAll);
        outState.putBoolean(KEY_EXTRA_FORCE_WRITE, forceWrite);
        outState.putIntegerArrayList(KEY_EXTRA_SELECTED_COUNTRY, selectedCountries);
        outState.putInt(KEY_EXTRA_SELECTED_ET, selectedEditText);
        outState.putParcelableArray(KEY_EXTRA_DRIVERS, drivers);
        outState.putInt(KEY_EXTRA_COUNTTASK, countTaskSucess);
        outState.putParcelableArrayList(KEY_EXTRA_CAR_FIELDS, carFields);
        outState.putLong(KEY_EXTRA_PRICING_ID, selectedPricing);
        outState.putBoolean(KEY_EXTRA_SHORT_TERM, shortTerm);
        outState.putBoolean(KEY_EXTRA_PROGRAM_XPRESS, programXpressSticker);
        outState.putBoolean(KEY_EXTRA_PRINT_XPRESS, printXpressSticker);
        outState.putBoolean(KEY_EXTRA_PROGRAM_KEY_CHAIN, programKeyChain);
        outState.putBoolean(KEY_EXTRA_PRINT_KEY_CHAIN, printKeyChain);
        outState.putLong(KEY_EXTRA_VIRTUAL_NFC_TAG, virtualNfcTag);
        // The move-out date is saved as the text shown on the button, and setViews puts it back
        // unchanged. It therefore stays in the locale date format that getTenant parses.
        outState.putString(KEY_EXTRA_MOVE_OUT_DATE, btMoveOutDate.getText().toString());
        super.onSaveInstanceState(outState);
    }

    /**
     * Finds and wires every form view after setContentView. It hides sections the company settings
     * turn off, builds the additional-field rows and the pricing spinner, binds the keyboards, and
     * attaches the button handlers. moveOutDate is the restored button text, or null.
     */
    private void setViews(String moveOutDate) {

        TextView tvHeaderMessage = findViewById(R.id.tvHeaderMessage);
        tvHeaderMessage.setVisibility(shortTerm ? View.GONE : View.VISIBLE);

        ImageView bCancel = findViewById(R.id.bCancel);
        bCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel ends the activity with RESULT_CANCELED and an empty intent, the same
                // result the short-term and "no" paths give.
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        });

        llTransponderId = findViewById(R.id.transponder_holder);
        llTransponderId.setVisibility(CompanyData.isEnableGateTransponders() ? View.VISIBLE : View.GONE);

        llAdditionalFields = findViewById(R.id.llAdditionalFields);
        // Old rows are removed first so that setAdditionalFields, which appends rows, does not
        // duplicate them when the views are built again.
        llAdditionalFields.removeAllViews();

        llCompanyHolder = findViewById(R.id.company_holder);
        llCompanyHolder.setVisibility(CompanyData.isBusinessLocation() ? View.VISIBLE : View.GONE);

        llPhoneHolder = findViewById(R.id.llPhoneHolder);
        llPhoneHolder.setVisibility(CompanyData.isHomeLocation() ? View.VISIBLE : View.GONE);

        carAdditionalFieldsSort = CompanyData.getCarFields();

        check_phNo = findViewById(R.id.check_phNo);

        llDedicatedSpot = findViewById(R.id.dspot_holder);
        llDedicatedSpot.setVisibility(CompanyData.getIsDedicatedSpotEnabled() == 1 ? View.VISIBLE : View.GONE);

        llMoveOutDate = findViewById(R.id.moveout_date_field_holder);
        llMoveOutDate.setVisibility(shortTerm ? View.VISIBLE : View.GONE);

        setAdditionalFields();

        pricingSpinner = findViewById(R.id.pricingSpinner);
        llPricingHolder = findViewById(R.id.pricing_holder);
        // The pricing row stays hidden, so validateForm's pricing check, which applies only to a
        // visible row, never fires. The spinner is still filled and its choice still reaches
        // getTenant.
        llPricingHolder.setVisibility(View.GONE);

        keyboardNumeric = findViewById(R.id.keyboardNumeric);
        keyboardQwerty = findViewById(R.id.keyboardQwerty);
        if (keyboardQwerty != null) {
            new KeyboardQwerty(keyboardQwerty, this);
        }
        if (keyboardNumeric != null) {

            keyboardNumpad = new KeyboardNumpad(keyboardNumeric, this, 2);

        }

        final ArrayList<ModelPrice> priceList = CompanyData.getPriceListForLandlord();

        ArrayAdapter<?> adapter = new ArrayAdapter<>(this,
                R.layout.spinner_item, android.R.id.text1, priceList);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // With one price, the spinner uses the plain adapter and that price is chosen at once.
        // With several, NothingSelectedSpinnerAdapter puts a placeholder at position 0, so list
        // index equals position minus one.
        if (priceList.size() == 1) {
            pricingSpinner.setAdapter(adapter);
            selectedPricing = priceList.get(0).id;
        } else {
            NothingSelectedSpinnerAdapter nothingSelectedSpinnerAdapter = new NothingSelectedSpinnerAdapter(adapter, R.layout.spinner_no_item_selected, this);
            pricingSpinner.setAdapter(nothingSelectedSpinnerAdapter);

            // Restores a saved choice by finding its list index and selecting one past it because
            // of the placeholder. For example, price ids [7, 9] with selectedPricing 9 give index
            // 1 and setSelection(2). An id no longer in the list leaves the placeholder selected.
            if (selectedPricing != -1) {
                int position = 0;
                while (position < priceList.size() && selectedPricing != priceList.get(position).id) {
                    position++;
                }

                if (position < priceList.size()) {
                    pricingSpinner.setSelection(position + 1);
                }
            }
        }

        pricingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The same position offset applies on selection: the placeholder maps back to -1,
                // and position p maps to priceList[p - 1].
                if (priceList.size() == 1) {
                    selectedPricing = priceList.get(position).id;
                } else {
                    if (position == 0) {
                        selectedPricing = -1;
                    } else {
                        selectedPricing = priceList.get(position - 1).id;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        done = findViewById(R.id.savePaperButton);
        done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press starts a new count of finished tasks. A null from validateForm means
                // the form is complete, and the user's choice then comes back through
                // onKeyChainAction.
                countTaskSucess = 0;
                String missingParameter = validateForm();
                if (missingParameter == null) {
                    new KeyChainActionDialogFragment(TenantActivity.this, true, shortTerm).show(getSupportFragmentManager(), KeyChainActionDialogFragment.TAG);
                } else {

                    // Otherwise the alert names the first missing field, inserted into the
                    // provide_value text, and nothing is saved.
                    CustomDialogFragment dialog = new CustomDialogFragment(5, getString(R.string.required_field),
                            String.format(getString(R.string.provide_value), missingParameter), null);
                    dialog.show(getSupportFragmentManager(), "AlertPaper");
                    return;
                }
            }
        });

        etTransponderId = findViewById(R.id.etTransponder);
        // Transponder input is upper-cased, capped at 30 characters, and passed through the
        // blocked-character filter. The fields below follow the same pattern with caps of 15, 20,
        // 50, 50 and 20.
        etTransponderId.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(30), filter});
        etTransponderId.setOnFocusChangeListener(null);
        etTransponderId.setOnFocusChangeListener(alphanumericField);

        etPlate = findViewById(R.id.etPlate);
        etPlate.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(15), filter});
        etPlate.setOnFocusChangeListener(null);
        etPlate.setOnFocusChangeListener(alphanumericField);

        etDedicatedSpot = findViewById(R.id.etDedicatedSpot);
        etDedicatedSpot.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(20), filter});
        etDedicatedSpot.setOnFocusChangeListener(null);
        etDedicatedSpot.setOnFocusChangeListener(alphanumericField);

        etCompany = findViewById(R.id.etCompany);
        etCompany.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(50), filter});
        etCompany.setOnFocusChangeListener(null);
        etCompany.setOnFocusChangeListener(alphanumericField);

        etSuite = findViewById(R.id.etSuite);
        etSuite.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(50), filter});
        etSuite.setOnFocusChangeListener(null);
        etSuite.setOnFocusChangeListener(alphanumericField);

        etPhone = findViewById(R.id.etPhone);
        etPhone.setOnFocusChangeListener(null);
        etPhone.setOnFocusChangeListener(numbericField);
        // The "Phone" tag is what keyboardNumpadDeleteChar checks to route a delete through
        // textWatcher and phoneFormatter instead of trimming the text directly.
        etPhone.setTag("Phone");

        etCustomField = findViewById(R.id.etCustomField);
        etCustomField.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(20), filter});
        etCustomField.setOnFocusChangeListener(null);
        etCustomField.setOnFocusChangeListener(alphanumericField);

        llDriversHolder = findViewById(R.id.llDriversHolder);
        btMoveOutDate = findViewById(R.id.etMoveOutDate);
        // A restored date replaces the button's text only when it is non-empty, so an unset date
        // keeps the layout's own text.
        if ((moveOutDate != null) && (moveOutDate.length() > 0)) {
            btMoveOutDate.setText(moveOutDate);
        }

        btMoveOutDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(TenantActivity.this);
                try {
                    // The current button text is parsed with the device's localized date pattern
                    // to preset the picker. If parsing fails, for example on the layout's initial
                    // text, the exception is caught and the picker opens without a preset date.
                    SimpleDateFormat sdf = DateUtils.getSimpleDateFormat(((SimpleDateFormat) DateUtils.getDateFormat(TenantActivity.this)).toLocalizedPattern());
                    Date dt = sdf.parse(btMoveOutDate.getText().toString());
                    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    c.setTime(dt);
                    datePickerDialog.setDateToShow(
                            c.get(Calendar.YEAR),
                            c.get(Calendar.MONTH),
                            c.get(Calendar.DAY_OF_MONTH)
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }

                datePickerDialog.show(getSupportFragmentManager(), DatePickerDialog.TAG);
            }
        });

        // The watcher is attached in onResume only after phoneFormatter exists, because the
        // watcher calls the formatter on every edit.
        etPhone.removeTextChangedListener(textWatcher);
        etPhone.setOnKeyListener(onKeyListener);

        btCountry = findViewById(R.id.btCountry);
        // The country button carries the field it formats, so onCountryCodeSuccess can find which
        // EditText to rewrite.
        btCountry.setTag(etPhone);
        btCountry.setOnClickListener(countryButtonOnClickListener);
        btCountry.setOnFocusChangeListener(countryButtonOnFocusChangeListener);
        activeCountryButton = btCountry;

        btAddDriver = findViewById(R.id.add_driver);
        btAddDriver.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                addDriver(true);
            }
        });

        btRemoveDriver = findViewById(R.id.remove_driver);
        btRemoveDriver.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                removeDriver(true);
            }
        });

    }

    /**
     * Applies the theme and layout, restores the saved form or starts a fresh one, and then builds
     * the views. The restore has to finish before setViews, because setViews reads shortTerm,
     * selectedPricing, carFields and the move-out date.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(Config.getThemeDialog());
        setContentView(R.layout.tenant);

        if (Config.getTheme() == R.style.Theme_Dark) {
            Utils.textViewGradient((TextView) findViewById(R.id.tvHeader));
        }

        String moveOutDate = null;
        if (savedInstanceState != null) {
            nfcCarAll = savedInstanceState.getParcelable(KEY_EXTRA_NFC_CAR_ALL);
            dialogUpdateSticker = (DialogUpdateSticker) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_UPDATE_STICKER);
            dialogCheckInTenant = (CustomDialogFragment) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_CHECK_IN_TENANT);
            forceWrite = savedInstanceState.getBoolean(KEY_EXTRA_FORCE_WRITE);
            selectedCountries = savedInstanceState.getIntegerArrayList(KEY_EXTRA_SELECTED_COUNTRY);
            selectedEditText = savedInstanceState.getInt(KEY_EXTRA_SELECTED_ET);
            Parcelable[] savedDrivers = savedInstanceState.getParcelableArray(KEY_EXTRA_DRIVERS);
            // getParcelableArray returns Parcelable[], so the array is copied into a ModelDriver[]
            // of the same length, which addDriver and getDrivers expect.
            drivers = Arrays.copyOf(savedDrivers, savedDrivers.length, ModelDriver[].class);
            countTaskSucess = savedInstanceState.getInt(KEY_EXTRA_COUNTTASK);
            carFields = savedInstanceState.getParcelableArrayList(KEY_EXTRA_CAR_FIELDS);
            selectedPricing = savedInstanceState.getLong(KEY_EXTRA_PRICING_ID);
            shortTerm = savedInstanceState.getBoolean(KEY_EXTRA_SHORT_TERM);
            programXpressSticker = savedInstanceState.getBoolean(KEY_EXTRA_PROGRAM_XPRESS);
            printXpressSticker = savedInstanceState.getBoolean(KEY_EXTRA_PRINT_XPRESS);
            programKeyChain = savedInstanceState.getBoolean(KEY_EXTRA_PROGRAM_KEY_CHAIN);
            printKeyChain = savedInstanceState.getBoolean(KEY_EXTRA_PRINT_KEY_CHAIN);
            virtualNfcTag = savedInstanceState.getLong(KEY_EXTRA_VIRTUAL_NFC_TAG);
            moveOutDate = savedInstanceState.getString(KEY_EXTRA_MOVE_OUT_DATE);
        } else {

            // A fresh form starts with two -1 entries: one for the landline and one for the first
            // driver row. setDrivers in onResume therefore builds exactly one driver row.
            selectedCountries.clear();
            selectedCountries.add(-1);
            selectedCountries.add(-1);
            drivers = new ModelDriver[4];
            // The short-term flag arrives in the launching intent. On home locations it picks the
            // renter or owner header text.
            shortTerm = getIntent().getBooleanExtra(KEY_EXTRA_SHORT_TERM, false);
            if (CompanyData.isHomeLocation()) {
                ((TextView) findViewById(R.id.tvHeader)).setText(getString(shortTerm ? R.string.new_renter_tenant : R.string.new_owner_tenant));
            }

        }
        setDetecting(true);

        setViews(moveOutDate);


        // Clearing and then requesting focus on the remembered field fires its focus listener
        // again, which brings back the matching on-screen keyboard.
        if (focusEditText != null) {
            focusEditText.clearFocus();
            focusEditText.requestFocus();

        }
    }


    /**
     * Rebuilds state that depends on live views and on the formatter. It reattaches a surviving
     * key chain dialog, rebuilds the driver rows, creates phoneFormatter and the landline watcher,
     * and sets the add/remove button visibility.
     */
    @Override
    public void onResume() {
        active = true;

        final ArrayList<String> countryCodes = new ArrayList<>();
        countryCodes.addAll(PhoneFormatterNew.getPhoneCodes());

        if (llDriversHolder.getChildCount() == 0) {
            btRemoveDriver.setVisibility(View.GONE);
        }

        // A KeyChainActionDialogFragment that survived recreation still points at the old
        // activity, so its callback is pointed at this one.
        if (getSupportFragmentManager() != null && getSupportFragmentManager().findFragmentByTag(KeyChainActionDialogFragment.TAG) != null) {
            ((KeyChainActionDialogFragment) getSupportFragmentManager().findFragmentByTag(KeyChainActionDialogFragment.TAG)).updateCallback(this);
        }

        setDrivers();

        etPhone.removeTextChangedListener(textWatcher);

        // A stored country index is looked up in the phone-code list, and the text before the
        // first space is passed to the formatter. Without one, the company culture name is used
        // and its index in the same list is stored. indexOf gives -1 if the name is absent, which
        // leaves the entry unset.
        if (selectedCountries.get(0) != -1) {
            phoneFormatter =
                    new PhoneFormatterNew(1, countryCodes.get(selectedCountries.get(0)).split(" ")[0]);
        } else {
            phoneFormatter =
                    new PhoneFormatterNew(1, CompanyData.getAndroidCultureName());
            int selection = countryCodes.indexOf(CompanyData.getAndroidCultureName());
            selectedCountries.set(0, selection);
        }

        btCountry.setText(
                CountryCode.getCountryCodes().get(phoneFormatter.currentCountry)
                        .toString());

        etPhone.addTextChangedListener(textWatcher);
        // Text already in the field, for example after a restore, is fed to the new formatter so
        // the check icon reflects its validity.
        if (etPhone.getText() != null && etPhone.getText().length() > 0) {
            phoneFormatter.setPhone(etPhone.getText().toString());
            check_phNo.setEnabled(phoneFormatter.validateNumber());
            check_phNo.setVisibility(View.VISIBLE);
        }

        if (llDriversHolder.getChildCount() == 4) {
            btAddDriver.setVisibility(View.GONE);
            btRemoveDriver.setVisibility(View.VISIBLE);
        } else if (llDriversHolder.getChildCount() == 1) {
            btRemoveDriver.setVisibility(View.GONE);
            btAddDriver.setVisibility(View.VISIBLE);
        }

        super.onResume();
    }

    /**
     * Clears every row and then adds one per driver entry in selectedCountries. For example, a
     * size of 3 gives two rows, each prefilled from drivers by addDriver.
     */
    public void setDrivers() {
        llDriversHolder.removeAllViews();

        if (llDriversHolder.getChildCount() < selectedCountries.size() - 1) {
            int i = selectedCountries.size() - 1 - llDriversHolder.getChildCount();
            while (i != 0) {
                addDriver(false);
                i = i - 1;
            }
        }
    }

    /**
     * Appends driver row number counter, counting from 1. A country entry is appended only when
     * the list holds just the landline and existing rows. When setDrivers rebuilds rows the entry
     * already exists, so the list does not grow twice.
     */
    public void addDriver(boolean scrollToBottom) {
        int counter = llDriversHolder.getChildCount() + 1;
        if (selectedCountries.size() == counter) {
            selectedCountries.add(-1);
        }
        ComponentSingleDriver singleDriver = new ComponentSingleDriver(TenantActivity.this);
        singleDriver.setNumber(counter);
        // A slot saved earlier refills the row. Rows after the first also receive the first
        // driver's last name, used together with the row's use-last-name setting.
        if (drivers[counter - 1] != null) {

            if ((counter - 1 != 0) && drivers[0] != null) {
                singleDriver.setFirstDriversLastName(drivers[0].getLastName());
            }

            singleDriver.setDriver(drivers[counter - 1]);
            singleDriver.setUseLastName(drivers[counter - 1].getUseLastName());
        }
        singleDriver.getEtPhone().setOnFocusChangeListener(numbericField);
        singleDriver.getEtFirstName().setOnFocusChangeListener(alphanumericField);
        singleDriver.getEtLastName().setOnFocusChangeListener(alphanumericField);
        singleDriver.setFirstLastNameLimit(50);
        llDriversHolder.addView(singleDriver);

        if (scrollToBottom) {
            // The scroll is posted so it runs after the new row has been laid out and the bottom
            // includes it.
            ScrollView mScrollView = findViewById(com.selvario.R.id.scrollView);
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.smoothScrollTo(0, mScrollView.getBottom());
                }
            });
        }

        if (llDriversHolder.getChildCount() > 0) {
            btRemoveDriver.setVisibility(View.VISIBLE);
        } else {
            btRemoveDriver.setVisibility(View.GONE);
        }

        // Hiding Add at the fourth row keeps the row count within the four slots of drivers.
        if (counter == 4) {
            btAddDriver.setVisibility(View.GONE);
        } else {
            btAddDriver.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the last row and its country entry, keeping selectedCountries at rows plus one.
     * Remove stays visible only while more than one row remains, so the button cannot remove the
     * first driver.
     */
    public void removeDriver(boolean scrollToBottom) {
        llDriversHolder.removeViewAt(llDriversHolder.getChildCount() - 1);

        if (llDriversHolder.getChildCount() > 1) {
            btRemoveDriver.setVisibility(View.VISIBLE);
        } else {
            btRemoveDriver.setVisibility(View.GONE);
        }

        if (llDriversHolder.getChildCount() == 4) {
            btAddDriver.setVisibility(View.GONE);
        } else {
            btAddDriver.setVisibility(View.VISIBLE);
        }

        selectedCountries.remove(selectedCountries.size() - 1);

        if (scrollToBottom) {
            ScrollView mScrollView = findViewById(com.selvario.R.id.scrollView);
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Returns a new four-slot array with one driver per row in order. Slots past the row count
     * stay null, and validateForm treats a null slot as an absent driver.
     */
    public ModelDriver[] getDrivers() {
        ModelDriver[] drivers = new ModelDriver[4];
        for (int k = 0; k < llDriversHolder.getChildCount(); k++) {
            drivers[k] = ((ComponentSingleDriver) llDriversHolder.getChildAt(k)).getDriver();
        }
        return drivers;
    }

    /**
     * Builds one row per car field whose dictionary id is 1 or 2; getTenant maps these to make id
     * and color id. Each row is a container holding an inner layout of label and input.
     * getCarFields, getNfcCar, getTenant and loadXpressStickerData all find the input at child
     * index 1 of that inner layout.
     */
    private void setAdditionalFields() {

        LinearLayout.LayoutParams paramsTv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        // Counts the fields that get a row, those with dictionary 1 or 2. carFields is only
        // reused when its size matches this count, as it does after a restore.
        int carFieldsRealSize = 0;
        for (ModelCarField carField : CompanyData.getCarFields()) {
            if (carField.getLocalizedDictId() == 1 || carField.getLocalizedDictId() == 2) {
                carFieldsRealSize++;
            }
        }
        for (ModelCarField carField : CompanyData.getCarFields()) {
            if ((carField.getLocalizedDictId() == 1 || carField.getLocalizedDictId() == 2) && carField != null) {
                LinearLayout linearLayout = new LinearLayout(TenantActivity.this);
                int orientation = getResources().getConfiguration().orientation;
                // Phones, and tablets in landscape, get a centered horizontal label-and-input row.
                // Tablets in portrait keep the layout's default orientation and a wider label of
                // 145 dp instead of 100 dp.
                if (MainScreenActivity.smartphone || !MainScreenActivity.smartphone && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    linearLayout.setGravity(Gravity.CENTER);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                }
                int dpValue5 = Utils.convertDpToPixel(5f, TenantActivity.this);

                paramsTv.setMargins(0, 0, dpValue5, dpValue5);
                linearLayout.setLayoutParams(paramsLL);

                TextView tvName = new TextView(TenantActivity.this);
                tvName.setText(carField.getFieldName() + ":");
                tvName.setLayoutParams(paramsTv);

                if (!MainScreenActivity.smartphone && orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    tvName.setWidth(Utils.convertDpToPixel(145f, TenantActivity.this));
                } else {
                    tvName.setWidth(Utils.convertDpToPixel(100f, TenantActivity.this));
                }

                tvName.setGravity(Gravity.RIGHT);
                tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

                // Fields that are not look-up fields get a ListButton that opens a ListDialog.
                // Look-up fields get an autocomplete text box in the else branch.
                if (!carField.isLookUpAndNarrow()) {
                    final ListButton listButton = new ListButton(TenantActivity.this, null, R.attr.Button_Custom, null, carField.getCustomList());
                    LinearLayout.LayoutParams paramsListButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    int dpValue3 = Utils.convertDpToPixel(3f, TenantActivity.this);
                    paramsListButton.setMargins(dpValue3, dpValue3, dpValue3, dpValue3);
                    listButton.setLayoutParams(paramsListButton);
                    listButton.setDictionaryId(carField.getLocalizedDictId());

                    ModelVipCarValue carValue = null;
                    // When carFields already has one entry per row, as after a restore, the entry
                    // with the same dictionary id is reused. Otherwise a new entry is appended, so
                    // on a first build with two fields carFields grows from 0 to 2.
                    if (carFields.size() == carFieldsRealSize) {
                        for (ModelVipCarValue cValue : carFields) {
                            if (cValue.getLocalizedDictId() == carField.getLocalizedDictId()) {
                                carValue = cValue;
                                break;
                            }
                        }

                    } else {
                        carValue = new ModelVipCarValue();
                        carValue.setLocalizedDictId(carField.getLocalizedDictId());
                        carFields.add(carValue);
                        Log.v(TAG, "ADDING CAR FIELD; CarFIeldsRealSize " + carFieldsRealSize + "; carFields.size()" + carFields.size());
                    }

                    // A restored item id above 0 shows its label and selection. Anything else
                    // shows the select-one prompt.
                    if (carValue != null && carValue.getLocalizedDictItemId() > 0) {
                        listButton.setSelectedValue(carField.getLocalizedDictItemValueById(carValue.getLocalizedDictItemId()));
                        listButton.setSelectedDictionaryItemId(carValue.getLocalizedDictItemId());
                        Log.v(TAG, "carValue.getLocalizedDictItemId() " + carValue.getLocalizedDictItemId());
                    } else {
                        listButton.setSelectedValue(getString(R.string.select_one));
                    }
                    final ModelCarField carFieldFinal = carField;
                    listButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            ListDialog listDialog = new ListDialog(carFieldFinal, new ListDialog.ListDialogCallback() {
                                @Override
                                public void setValue(String value) {
                                    ((ListButton) v).setSelectedValue(value);
                                    // A list pick updates both the button's item id, which
                                    // getNfcCar and getTenant read, and the matching carFields
                                    // entry, which validateForm checks.
                                    listButton.setSelectedDictionaryItemId(carFieldFinal.getLocalizedDictItemIdByValue(value));
                                    for (ModelVipCarValue cValue : carFields) {
                                        if (cValue.getLocalizedDictId() == carFieldFinal.getLocalizedDictId()) {
                                            cValue.setLocalizedDictItemId(carFieldFinal.getLocalizedDictItemIdByValue(value));
                                            Log.v(TAG, "cValue.getLocalizedDictItemId() " + cValue.getLocalizedDictItemId());
                                            break;
                                        }
                                    }
                                    Log.v(TAG, "carField.getLocalizedDictItemIdByValue(value) " + carFieldFinal.getLocalizedDictItemIdByValue(value));
                                }

                                @Override
                                public void onListDialogClose() {

                                }
                            });

                            listDialog.show(getSupportFragmentManager(), "ListDialog");
                        }
                    });


                    linearLayout.addView(tvName);
                    linearLayout.addView(listButton);
                } else {
                    final ModelCarField carFieldFinal = carField;


                    ModelVipCarValue carValue = null;
                    if (carFields.size() == carFieldsRealSize) {
                        for (ModelVipCarValue cValue : carFields) {
                            if (cValue.getLocalizedDictId() == carFieldFinal.getLocalizedDictId()) {
                                carValue = cValue;
                                break;
                            }
                        }
                    } else {
                        carValue = new ModelVipCarValue();
                        carValue.setLocalizedDictId(carFieldFinal.getLocalizedDictId());
                        carFields.add(carValue);
                        Log.v(TAG, "ADDING CAR FIELD; CarFIeldsRealSize " + carFieldsRealSize + "; carFields.size()" + carFields.size());
                    }
                    // The look-up input records its additional-field id so the focus-loss handler
                    // can find its value list. It shares carFields bookkeeping with the ListButton
                    // branch.
                    final NoSelectionAutoCompleteEditText etCustomField = new NoSelectionAutoCompleteEditText(TenantActivity.this);
                    LinearLayout.LayoutParams paramsetCustomField = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    paramsetCustomField.setMargins(0, 0, 0, Utils.convertDpToPixel(3f, this));
                    etCustomField.setLayoutParams(paramsetCustomField);
                    etCustomField.setOnFocusChangeListener(alphanumericLookUpAndNarrowField);
                    etCustomField.setAdditionalFieldId(carFieldFinal.getAddFieldsId());
                    final AdditionalFieldsHintAdapter adapter = new AdditionalFieldsHintAdapter(TenantActivity.this, R.layout.additional_field_hint_item, carFieldFinal.getCustomList());

                    etCustomField.setAdapter(adapter);
                    // Suggestions appear once two characters are typed.
                    etCustomField.setThreshold(2);
                    // A restored item id is found in the field's value list. Its text is shown,
                    // and the CustomList item is stored as the tag, which is what getNfcCar and
                    // getTenant read for this kind of row.
                    if (carValue != null && carValue.getLocalizedDictItemId() != -1) {
                        final ModelVipCarValue carValueFinal = carValue;

                        CustomList list = carFieldFinal.getCustomList().stream()
                                .filter(cl -> cl.getLocalizedDictItemId() == carValueFinal.getLocalizedDictItemId())
                                .findFirst()
                                .orElse(null);
                        if (list != null) {
                            etCustomField.setText(list.getValue());
                            etCustomField.setTag(list);
                        }
                    }
                    // A highlighted suggestion only replaces the tag, while a clicked suggestion
                    // also writes its item id into carFields so validateForm sees the field as
                    // filled.
                    etCustomField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            Log.v(TAG, "onItemSelected " + adapter.getItem(position));
                            etCustomField.setTag(adapter.getItem(position));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    etCustomField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Log.v(TAG, "onItemClick " + adapter.getItem(position));
                            etCustomField.setTag(adapter.getItem(position));
                            for (ModelVipCarValue cValue : carFields) {
                                if (cValue.getLocalizedDictId() == carFieldFinal.getLocalizedDictId()) {
                                    cValue.setLocalizedDictItemId(carFieldFinal.getLocalizedDictItemIdByValue(adapter.getItem(position).getValue()));
                                    Log.v(TAG, "cValue.getLocalizedDictItemId() " + cValue.getLocalizedDictItemId());
                                    break;
                                }
                            }
                        }
                    });
                    linearLayout.addView(tvName);
                    linearLayout.addView(etCustomField);
                }
                LinearLayout llContainer = new LinearLayout(TenantActivity.this);
                llContainer.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                // setMargins takes raw pixels, so these margins of 5 are not scaled like the
                // dp-based margins above.
                llParam.setMargins(5, 5, 5, 0);
                llContainer.setLayoutParams(llParam);


                llAdditionalFields.addView(llContainer);

                llContainer.addView(linearLayout);
            }

        }

    }

    @Override
    protected void onPause() {
        active = false;

        super.onPause();

    }

    /**
     * Builds a key chain record. The payload is a length byte, the language bytes "en", then the
     * key chain's encoded bytes: 40 encoded bytes give a 43-byte payload. The record is
     * TNF_WELL_KNOWN with no type, and its one-byte id is the index of the last entry in
     * Config.vipKey.
     */
    private NdefMessage writeNfcKeyChain(ModelKeyChain nfcCar) throws Exception {
        Log.v("BeforeCompress", "writeNFCCar : " + nfcCar.toString());

        byte[] magicBytes = nfcCar.toEncodedBytes();

        String mimeType = "en";
        byte[] mimeBytes = mimeType.getBytes("UTF-8");

        ByteBuffer bb = ByteBuffer.allocate(1); // 1 byte for the key id
        bb = bb.put((byte) (Config.vipKey.length - 1));
        byte[] id = bb.array(); // parameter id is defined as byte[], so use ByteBuffer to convert the keyID to byte[]

        // The three leading bytes, length plus "en", are what readRawNdefMessages skips with
        // copyOfRange(record, 3, …) before decoding a TNF_UNKNOWN record.
        byte[] payload = new byte[1 + mimeBytes.length + magicBytes.length];
        payload[0] = (byte) mimeBytes.length; // Status byte.
        System.arraycopy(mimeBytes, 0, payload, 1, mimeBytes.length);
        System.arraycopy(magicBytes, 0, payload, 1 + mimeBytes.length, magicBytes.length);
        Log.v(TAG, "payload size write:" + payload.length);

        NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, null, id, payload);
        Log.v(TAG, "payload size write:" + Arrays.toString(record.getPayload()));

        NdefMessage msg = new NdefMessage(new NdefRecord[]{
                record
        });

        return msg;
    }

    /**
     * Takes the key chain data from nfcCarAll and its first vip when a record exists, otherwise
     * from the live form, the first driver row and virtualNfcTag. The custom field and the empty
     * vTicket come from the same place in both cases.
     */
    private ModelKeyChain getKeyChain() {
        ModelKeyChain nfcCar = new ModelKeyChain();
        if (nfcCarAll != null) {
            nfcCar.setNfcTag(nfcCarAll.getNfcTag());
            nfcCar.setPlate(nfcCarAll.getPlate());
            nfcCar.setVipCarValues(nfcCarAll.getVipCarValues());

            nfcCar.setName(nfcCarAll.getVips().get(0).getName());
            nfcCar.setFirstName(nfcCarAll.getVips().get(0).getFirstName());
            nfcCar.setPhone(nfcCarAll.getVips().get(0).getPhone());

            nfcCar.setCustom(etCustomField.getText().toString());

            nfcCar.setvTicket("");
        } else {
            nfcCar.setNfcTag(virtualNfcTag);
            nfcCar.setPlate(etPlate.getText().toString());
            nfcCar.setVipCarValues(getCarFields());

            ModelDriver[] drivers = getDrivers();
            nfcCar.setName(drivers[0].getLastName());
            nfcCar.setFirstName(drivers[0].getFirstName());
            nfcCar.setPhone(drivers[0].getPhoneToSend());

            nfcCar.setCustom(etCustomField.getText().toString());

            nfcCar.setvTicket("");
        }

        return nfcCar;
    }

    /**
     * Builds the sticker record with the same length-byte plus "en" layout as writeNfcKeyChain,
     * but as TNF_UNKNOWN. The car is encoded with the last key in Config.vipKey, and that key's
     * index goes into the record id so a reader can choose the same key.
     */
    private NdefMessage writeNfc(ModelNfcCar nfcCar) throws Exception {
        Log.v("BeforeCompress", "writeNFCCar : " + nfcCar.toString());

        byte[] inputBeforeCompress = nfcCar.toString().getBytes();

        for (int i = 0; i < inputBeforeCompress.length; i++) {
            Log.v("BeforeCompress", inputBeforeCompress[i] + "");
        }

        byte[] magicBytes = nfcCar.toEncodedBytes(Config.vipKey[Config.vipKey.length - 1]);

        String mimeType = "en";
        byte[] mimeBytes = mimeType.getBytes("UTF-8");

        ByteBuffer bb = ByteBuffer.allocate(1); // 1 byte for the key id
        bb = bb.put((byte) (Config.vipKey.length - 1));
        byte[] id = bb.array(); // parameter id is defined as byte[], so use ByteBuffer to convert the keyID to byte[]

        byte[] payload = new byte[1 + mimeBytes.length + magicBytes.length];
        payload[0] = (byte) mimeBytes.length; // Status byte.
        Log.v("Before Compress", "langBytes = " + bytesToString(mimeBytes));
        Log.v("Before Compress", "textBytes = " + bytesToString(magicBytes));
        System.arraycopy(mimeBytes, 0, payload, 1, mimeBytes.length);
        System.arraycopy(magicBytes, 0, payload, 1 + mimeBytes.length, magicBytes.length);
        Log.v("Before Compress", "payload = " + bytesToString(payload));

        Log.v(TAG, "payload size write:" + payload.length);

        NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, null, id, payload);
        Log.v(TAG, "payload size write:" + Arrays.toString(record.getPayload()));

        NdefMessage msg = new NdefMessage(new NdefRecord[]{
                record
        });

        return msg;
    }

    /**
     * Assembles a car from the form: plate, one vip per driver row, and one car value per
     * additional-field row that has a choice. A ListButton row counts when its item id is not -1,
     * and a look-up row counts when its tag holds a CustomList.
     */
    private ModelNfcCar getNfcCar(boolean isPrint) {
        ModelNfcCar nfcCar = new ModelNfcCar();

        nfcCar.setPlate(etPlate.getText().toString());

        // If nothing has been scanned, nfcCarTag is null and the call throws. The catch then uses
        // virtualNfcTag, which is -1 until a virtual tag arrives.
        try {
            nfcCar.setNfcTag(nfcCarTag.getNfcTag());
        } catch (Exception ignored) {
            ignored.printStackTrace();
            nfcCar.setNfcTag(virtualNfcTag);
        }

        ArrayList<ModelVip> vips = new ArrayList<>();
        ModelVip vip = new ModelVip();

        // Refreshes drivers from the rows so the loop and getTenant, which reads this field, both
        // see the current entries.
        drivers = getDrivers();

        for (int i = 0; i < llDriversHolder.getChildCount(); i++) {
            llDriversHolder.getChildAt(i);
            vip = new ModelVip();
            vip.setName(drivers[i].getLastName());
            vip.setFirstName(drivers[i].getFirstName());


            vip.setPhone(drivers[i].getPhoneToSend());

            vips.add(vip);
        }

        nfcCar.setVips(vips);

        ArrayList<ModelVipCarValue> carFields = new ArrayList<>();
        ModelVipCarValue car;
        for (int i = 0; i < llAdditionalFields.getChildCount(); i++) {
            for (int k = 0; k < ((LinearLayout) llAdditionalFields.getChildAt(i)).getChildCount(); k++) {
                if ((((LinearLayout) ((LinearLayout) llAdditionalFields.getChildAt(i)).getChildAt(k)).getChildAt(1)) instanceof ListButton) {
                    ListButton listButton = (ListButton) ((LinearLayout) ((LinearLayout) llAdditionalFields.getChildAt(i)).getChildAt(k)).getChildAt(1);
                    if (listButton.getSelectedDictionaryItemId() != -1) {
                        car = new ModelVipCarValue();
                        car.setLocalizedDictId(listButton.getDictionaryId());
                        car.setLocalizedDictItemId(listButton.getSelectedDictionaryItemId());
                        carFields.add(car);
                    }
                } else {
                    NoSelectionAutoCompleteEditText seditText = (NoSelectionAutoCompleteEditText) ((LinearLayout) ((LinearLayout) llAdditionalFields.getChildAt(i)).getChildAt(k)).getChildAt(1);

                    if (seditText.getTag() != null) {
                        car = new ModelVipCarValue();
                        CustomList cl = (CustomList) seditText.getTag();
                        car.setLocalizedDictId(cl.getLocalizedDictId());
                        car.setLocalizedDictItemId(cl.getLocalizedDictItemId());
                        Log.v(TAG, "selectedItem " + car.getLocalizedDictItemId() + "; " + car.getLocalizedDictId());
                        carFields.add(car);
                    }
                    Log.v(TAG, "seditText " + seditText);
                }
            }
        }

        nfcCar.setVipCarValues(carFields);

        return nfcCar;
    }

    /**
     * Writes the sticker and starts the save without waiting for the write. Both completions call
     * checkIsUpdateSuccess, which is why a sticker run finishes at a count of 2. If encoding
     * throws, the save is never started and the dialog shows the error.
     */
    private void writeSticker() {
        nfcCarAll = getNfcCar(true);
        try {

            dialogUpdateSticker.setMessage(getString(R.string.sticker_update_progress));
            dialogUpdateSticker.showProgressDialog();
            write(writeNfc(nfcCarAll), getIntent());
            saveTenant(getTenant(), nfcCarAll);

        } catch (Exception e) {
            e.printStackTrace();
            dialogUpdateSticker.setMessage(getString(R.string.error_sticker_update));

        }
    }

    /**
     * Writes only the key chain record; no save starts here. Its success arrives through
     * writeNdefSuccess.
     */
    private void writeKeyChain() {
        ModelKeyChain nfcCar = getKeyChain();
        try {
            dialogUpdateSticker.setMessage(getString(R.string.keychain_programming));
            dialogUpdateSticker.showProgressDialog();
            write(writeNfcKeyChain(nfcCar), getIntent());
        } catch (Exception e) {
            e.printStackTrace();
            dialogUpdateSticker.setMessage(getString(R.string.error_keychain_update));

        }
    }

    /**
     * Maps the form into a ModelTenant. It relies on drivers having been refreshed by getNfcCar or
     * validateForm, since it reads that field rather than the rows.
     */
    private ModelTenant getTenant() {

        ModelTenant tenants = new ModelTenant();
        tenants.setDrivers(drivers);

        tenants.setPlate(etPlate.getText().toString());
        tenants.setCompany(etCompany.getText().toString());
        tenants.setUnitNumber(etSuite.getText().toString());
        tenants.setLandlinePhone(etPhone.getText().toString());
        tenants.setCustomField(etCustomField.getText().toString());
        tenants.setTransponderId(etTransponderId.getText().toString());
        // For short-term tenants the displayed move-out date is parsed in the locale pattern and
        // rewritten in the "yyyy-MM-dd'T'hh:mm:ss" layout. If it does not parse, validTo stays
        // null, just as for long-term tenants.
        if (shortTerm) {
            try {

                SimpleDateFormat sdf = DateUtils.getSimpleDateFormat(((SimpleDateFormat) DateUtils.getDateFormat(this)).toLocalizedPattern());
                SimpleDateFormat isoSdf = DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss");

                tenants.setValidTo(isoSdf.format(sdf.parse(btMoveOutDate.getText().toString())));
            } catch (ParseException e) {
                e.printStackTrace();
                tenants.setValidTo(null);
            }
        } else {
            tenants.setValidTo(null);
        }
        tenants.setParkingRate(0);
        tenants.setPricingId(selectedPricing);
        tenants.setVTicket("");


        tenants.setDedicatedSpot(etDedicatedSpot.getText().toString());


        // Dictionary 1 fills the make id and dictionary 2 the color id. It reads ListButton rows
        // by their item id and look-up rows by the CustomList in their tag.
        for (int i = 0; i < llAdditionalFields.getChildCount(); i++) {
            for (int k = 0; k < ((LinearLayout) llAdditionalFields.getChildAt(i)).getChildCount(); k++) {
                if ((((LinearLayout) ((LinearLayout) llAdditionalFields.getChildAt(i)).getChildAt(k)).getChildAt(1)) instanceof ListButton) {
                    ListButton listButton = (ListButton) ((LinearLayout) ((LinearLayout) llAdditionalFields.getChildAt(i)).getChildAt(k)).getChildAt(1);
                    if (listButton.getSelectedDictionaryItemId() != -1) {
                        ModelCarField carField = CompanyData.getCarFieldByDictId(listButton.getDictionaryId());

                        if (carField.getLocalizedDictId() == 1) {
                            tenants.setMakeId((int) listButton.getSelectedDictionaryItemId());
                        } else if (carField.getLocalizedDictId() == 2) {
                            tenants.setColorId((int) listButton.getSelectedDictionaryItemId());
                        }
                    }
                } else {
                    NoSelectionAutoCompleteEditText seditText = (NoSelectionAutoCompleteEditText) ((LinearLayout) ((LinearLayout) llAdditionalFields.getChildAt(i)).getChildAt(k)).getChildAt(1);
                    if (seditText.getTag() != null) {
                        CustomList cl = (CustomList) seditText.getTag();
                        ModelCarField carField = CompanyData.getCarFieldByDictId(cl.getLocalizedDictId());

                        if (carField.getLocalizedDictId() == 1) {
                            tenants.setMakeId((int) cl.getLocalizedDictItemId());
                        } else if (carField.getLocalizedDictId() == 2) {
                            tenants.setColorId((int) cl.getLocalizedDictItemId());
                        }
                    }
                }
            }
        }

        return tenants;
    }

    private void saveTenant(ModelTenant tenant, ModelNfcCar nfcCar) {
        // The task receives this activity as its owner, along with both print flags. Its
        // completion is expected through onSaveVipObjectSuccess or onSaveVipObjectError.
        new SaveTenant(this, nfcCar, new ArrayList<>(), tenant, printXpressSticker, printKeyChain).execute();
    }


    /**
     * Fills the form from a scanned sticker's car: field choices and carFields, plate, and up to
     * four drivers. Driver phones are parsed with their country codes.
     */
    private void loadXpressStickerData(ModelNfcCar nfcCar) {


        for (int i = 0; i < llAdditionalFields.getChildCount(); i++) {
            for (int k = 0; k < ((LinearLayout) llAdditionalFields.getChildAt(i)).getChildCount(); k++) {
                if ((((LinearLayout) ((LinearLayout) llAdditionalFields.getChildAt(i)).getChildAt(k)).getChildAt(1)) instanceof ListButton) {
                    ListButton listButton = (ListButton) ((LinearLayout) ((LinearLayout) llAdditionalFields.getChildAt(i)).getChildAt(k)).getChildAt(1);
                    ModelVipCarValue carValue = nfcCar.findVipCarValueByDictionaryId(listButton.getDictionaryId());
                    ModelCarField carField = CompanyData.getCarFieldByDictId(listButton.getDictionaryId());
                    if (carValue != null && carValue.getLocalizedDictItemId() > 0 && carField != null) {
                        listButton.setSelectedValue(carField.getLocalizedDictItemValueById(carValue.getLocalizedDictItemId()));
                        listButton.setSelectedDictionaryItemId(carValue.getLocalizedDictItemId());
                        for (ModelVipCarValue cValue : carFields) {
                            if (cValue.getLocalizedDictId() == carField.getLocalizedDictId()) {
                                cValue.setLocalizedDictItemId(carValue.getLocalizedDictItemId());
                                break;
                            }
                        }
                    }
                } else {
                    NoSelectionAutoCompleteEditText seditText = (NoSelectionAutoCompleteEditText) ((LinearLayout) ((LinearLayout) llAdditionalFields.getChildAt(i)).getChildAt(k)).getChildAt(1);
                    ModelCarField carField = CompanyData.getCarFieldById(seditText.getAdditionalFieldId());
                    if (carField != null) {
                        ModelVipCarValue carValue = nfcCar.findVipCarValueByDictionaryId(carField.getLocalizedDictId());
                        if (carValue != null && carValue.getLocalizedDictItemId() > 0) {
                            seditText.setText(carField.getLocalizedDictItemValueById(carValue.getLocalizedDictItemId()));
                            for (CustomList list : carField.getCustomList()) {
                                if (list.getLocalizedDictItemId() == carValue.getLocalizedDictItemId()) {
                                    seditText.setTag(list);
                                    break;
                                }
                            }
                            for (ModelVipCarValue cValue : carFields) {
                                if (cValue.getLocalizedDictId() == carField.getLocalizedDictId()) {
                                    cValue.setLocalizedDictItemId(carValue.getLocalizedDictItemId());
                                    break;
                                }
                            }
                        }
                    }

                }
            }
        }


        etPlate.setText(nfcCar.getPlate());
        etTransponderId.requestFocus();

        // Rows are added or removed first so selectedCountries reaches drivers plus one.
        // setDrivers at the end then rebuilds that many rows from the new drivers array. A sticker
        // with 2 vips on a 1-row form adds one row, so setDrivers builds 2.
        int countDrivers = nfcCar.getVips().size();
        if (countDrivers >= 4) {
            countDrivers = 4;
        }
        if (countDrivers > llDriversHolder.getChildCount()) {
            int driversDifference = countDrivers - llDriversHolder.getChildCount();
            for (int i = 0; i < driversDifference; i++) {
                addDriver(false);
            }
        } else if (countDrivers < llDriversHolder.getChildCount()) {
            int driversDifference = llDriversHolder.getChildCount() - countDrivers;
            for (int i = 0; i < driversDifference; i++) {
                removeDriver(false);
            }
        }

        ModelVip nfcVip;

        drivers = new ModelDriver[4];
        ModelDriver driver;

        PhoneFormatterNew phoneFormatter = new PhoneFormatterNew(1, CompanyData.getAndroidCultureName());
        for (int i = 0; i < countDrivers; i++) {
            nfcVip = nfcCar.getVips().get(i);
            driver = new ModelDriver();

            driver.setFirstName(nfcVip.getFirstName());
            driver.setLastName(nfcVip.getName());

            // The one formatter is reused for every driver, so it is cleared before each number.
            // Otherwise digits from the previous driver would carry over.
            phoneFormatter.clrPhoneNo();
            phoneFormatter.setPhoneWithCountryCode(nfcVip.getPhone());
            driver.setPhone(phoneFormatter.getPhone());
            driver.setSelectedCountry(phoneFormatter.currentCountry);
            driver.setPhoneCorrect(phoneFormatter.validateNumber());

            driver.setPhoneToSend(phoneFormatter.getPhoneToSend());
            driver.setUseLastName(false);
            drivers[i] = driver;
        }

        setDrivers();
    }


    /**
     * Handles a scanned tag that holds NDEF data. It reads only the first record and gets a tag
     * number from a text record or a decoded car from a TNF_UNKNOWN record. It then programs the
     * tag when an update dialog is open, or otherwise loads the sticker into the form.
     */
    @Override
    protected void readRawNdefMessages(NdefMessage[] msgs) {

        for (
                NdefMessage msg : msgs) {
            Log.v(TAG, "read message = " + msg.toString());
        }

        if (msgs == null || msgs.length <= 0 || msgs[0] == null || msgs[0].getRecords().length <= 0 || msgs[0].getRecords()[0] == null) {
            return;
        }

        NdefRecord firstRecord = msgs[0].getRecords()[0];
        byte[] record = firstRecord.getPayload();
        Log.v(TAG, "read payload bytes = " + pl.selvario.model.common.Utils.bytesToString(record));
        Log.v(TAG, "read payload unsigned bytes = " + pl.selvario.model.common.Utils.bytesToUnsignedString(record));
        Log.v(TAG, "read payload hex = " + pl.selvario.model.common.Utils.bytesToHex(record));


        int keyID;

        // The first id byte names the key index that writeNfc stored. An empty or unreadable id
        // falls back to the last key.
        try {

            ByteBuffer bb = ByteBuffer.wrap(firstRecord.getId());
            keyID = (int) bb.get();
            Log.v(TAG, "KeyId:" + keyID);

        } catch (Exception e) {

            e.printStackTrace();
            keyID = Config.vipKey.length - 1;
        }

        String nfcRecord = "0";
        Long tmpNfcTag = new Long(0);

        Log.v(TAG, "Record get tnf:" + firstRecord.getTnf());
        Log.v(TAG, "Record get type:" + firstRecord.getType());

        // Records other than well-known, unknown or empty are rejected with a toast and nothing
        // else happens.
        if (firstRecord.getTnf() != NdefRecord.TNF_WELL_KNOWN && firstRecord.getTnf() != NdefRecord.TNF_UNKNOWN && firstRecord.getTnf() != NdefRecord.TNF_EMPTY) {

            ValetToast.Companion.makeText(this, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show();

            return;
        } else if (firstRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(firstRecord.getType(), NdefRecord.RTD_TEXT)) {

            String textEncoding = ((record[0] & 0200) == 0) ? "UTF-8" : "UTF-16"; // Get the Text Encoding
            int languageCodeLength = record[0] & 0077; // Get the Language Code, e.g. "en"
            try {
                nfcRecord = new String(record, languageCodeLength + 1,
                        record.length - languageCodeLength - 1, textEncoding);
                // Only a 12-character text that starts with "TEZ" but not "TEZKC" is treated as a
                // tag number; the rest after "TEZ" is parsed as a long. For example,
                // "TEZ123456789" gives 123456789. Anything else leaves tmpNfcTag at 0.
                if (nfcRecord.length() == 12 && nfcRecord.startsWith("TEZ") && !nfcRecord.startsWith("TEZKC")) {
                    tmpNfcTag = Long.parseLong(nfcRecord.replace("TEZ", ""));
                    nfcCarTag = new ModelNfcCar(tmpNfcTag);
                }
                Log.v(TAG, "1. nfcRecord: " + nfcRecord + " tmpNfcTag: " + tmpNfcTag);
            } catch (UnsupportedEncodingException | NumberFormatException e) {
                e.printStackTrace();
            }

        } else if (firstRecord.getTnf() == NdefRecord.TNF_UNKNOWN) {
            try {
                // The first three payload bytes, the length byte and "en", are skipped and the
                // rest is decoded with the key named by the id. A decode failure is caught and
                // leaves nfcCarTag as it was.
                nfcCarTag = ModelNfcCar.parseEncodedBytes(Arrays.copyOfRange(record, 3, record.length), Config.vipKey[keyID]);
                tmpNfcTag = nfcCarTag.getNfcTag();
                Log.v(TAG, "nfctag: " + nfcCarTag.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else if (dialogUpdateSticker != null) {
            // Programming a sticker takes two scans when a tag number is known. The first scan
            // asks the user to confirm the sticker number and sets forceWrite, and the next scan
            // writes.
            if (forceWrite && programXpressSticker) {
                writeSticker();

            } else if (programXpressSticker && nfcCarTag != null) {
                dialogUpdateSticker.setMessage(
                        getString(R.string.make_sure_sticker_number) + (nfcCarTag != null ? nfcCarTag.getNfcTag() : "null") + ".\n" + getString(R.string.then_place_tablet));
                forceWrite = true;
            } else if (programXpressSticker && nfcCarTag == null) {
                ValetToast.Companion.makeText(this, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show();
            } else if (forceWrite && programKeyChain) {
                writeKeyChain();
            } else if (programKeyChain) {
                writeKeyChain();
            }

            return;
        }
        Log.v(TAG, "2. nfcRecord: " + nfcRecord + " tmpNfcTag: " + tmpNfcTag);
        // Tag numbers of 100000000 or more take this path.
        if (tmpNfcTag >= 100000000L) {
            if (dialogUpdateSticker != null) {
                // With an update dialog open, a matching tag in sticker mode is written at once.
                // In key chain mode a sticker is rejected, and otherwise the user is asked to
                // confirm the number. With no dialog open, the sticker's data fills the form for
                // long-term tenants only.
                if (tmpNfcTag == nfcCarTag.getNfcTag() && programXpressSticker) {
                    writeSticker();
                } else {
                    if (programKeyChain) {
                        ValetToast.Companion.makeText(this, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show();
                    } else {
                        dialogUpdateSticker.setMessage(
                                getString(R.string.make_sure_sticker_number) + (nfcCarTag != null ? nfcCarTag.getNfcTag() : "null") + ".\n" + getString(R.string.then_place_tablet));
                    }
                }
            } else if (nfcCarTag != null) {
                if (!shortTerm) {
                    loadXpressStickerData(nfcCarTag);
                }
            }
        } else {
            // A smaller or missing tag number either runs the same programming steps as the
            // empty-record case or, with no dialog open, reports a read error.
            if (dialogUpdateSticker != null) {
                if (forceWrite && programXpressSticker) {
                    writeSticker();

                } else if (programXpressSticker && nfcCarTag != null) {
                    dialogUpdateSticker.setMessage(
                            getString(R.string.make_sure_sticker_number) + (nfcCarTag != null ? nfcCarTag.getNfcTag() : "null") + ".\n" + getString(R.string.then_place_tablet));
                    forceWrite = true;
                } else if (programXpressSticker && nfcCarTag == null) {
                    ValetToast.Companion.makeText(this, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show();
                } else if (forceWrite && programKeyChain) {
                    writeKeyChain();
                } else if (programKeyChain) {
                    writeKeyChain();
                }
            } else {
                ValetToast.Companion.makeText(this, getString(R.string.error_read_vip_sticker), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * An empty tag is written only when forceWrite is set and a key chain, not a sticker, is being
     * programmed. That happens after a sticker succeeds, because checkIsUpdateSuccess sets
     * forceWrite. A direct key chain run with forceWrite still false just shows the empty-sticker
     * toast.
     */
    @Override
    protected void readEmptyNdefMessage() {

        Log.v(TAG, "readEmptyNdefMessage");
        if (dialogUpdateSticker != null) {
            if (forceWrite && !programXpressSticker && programKeyChain) {
                writeKeyChain();
            } else {
                ValetToast.Companion.makeText(this, getString(R.string.vip_sticker_empty), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A tag without NDEF data shows a toast and then runs the same programming steps as an empty
     * record. With no dialog open it only reports a read error.
     */
    @Override
    protected void readNonNdefMessage() {
        Log.v(TAG, "readNonNdefMessage");
        if (dialogUpdateSticker != null) {
            ValetToast.Companion.makeText(this, getString(R.string.read_sticker), Toast.LENGTH_SHORT).show();

            if (forceWrite && programXpressSticker) {
                writeSticker();

            } else if (programXpressSticker && nfcCarTag != null) {
                dialogUpdateSticker.setMessage(
                        getString(R.string.make_sure_sticker_number) + (nfcCarTag != null ? nfcCarTag.getNfcTag() : "null") + ".\n" + getString(R.string.then_place_tablet));
                forceWrite = true;
            } else if (programXpressSticker && nfcCarTag == null) {
                ValetToast.Companion.makeText(this, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show();
            } else if (forceWrite && programKeyChain) {
                writeKeyChain();
            } else if (programKeyChain) {
                writeKeyChain();
            }
        } else {
            ValetToast.Companion.makeText(this, getString(R.string.error_read_vip_sticker), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Write failures only show a toast. countTaskSucess does not advance, so the dialog stays open
     * until another scan writes successfully.
     */
    @Override
    protected void writeNdefFailed(Exception e) {
        ValetToast.Companion.makeText(this, getString(R.string.error_sticker_update), Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void writeNdefNotWritable() {
        ValetToast.Companion.makeText(this, getString(R.string.sticker_not_writable), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void writeNdefTooSmall(int requiredSize, int maxSize) {
        ValetToast.Companion.makeText(this, getString(R.string.not_enough_space_sticker), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void writeNdefCannotWriteTech() {
        ValetToast.Companion.makeText(this, getString(R.string.cant_write_sticker), Toast.LENGTH_SHORT).show();
    }

    /**
     * A successful NFC write counts as one finished task.
     */
    @Override
    protected void writeNdefSuccess() {
        checkIsUpdateSuccess();
    }

    @Override
    protected NdefMessage createNdefMessage() {
        return null;
    }

    @Override
    protected void onNfcStateChange(boolean enabled) {

    }

    @Override
    protected void onNfcFeatureNotFound() {

    }

    @Override
    protected void onNfcStateDisabled() {

    }

    @Override
    protected void onNfcStateEnabled() {

    }

    /**
     * Applies the chosen country to the field stored in activeCountryButton's tag and records the
     * index as the landline's country.
     */
    @Override
    public void onCountryCodeSuccess(int selectedCountryIndex) {

        activeEditText = (EditText) activeCountryButton.getTag();

        phoneFormatter =
                new PhoneFormatterNew(1, "", selectedCountryIndex);
        String codeTemp = ((CountryCode) CountryCode.getCountryCodes().get(phoneFormatter.currentCountry)).country_code;

        selectedCountries.set(0, selectedCountryIndex);

        // For a country code beginning with '1', the remaining digits are typed into the number
        // and the formatter switches to US. For example, "1242" feeds '2', '4', '2', and the US
        // formatter then holds a number starting with 242.
        if (codeTemp.charAt(0) == '1') {//if code is one use just us only
            String h = codeTemp.substring(1);
            for (int i = 0; i < h.length(); i++) {
                activeEditText.setText(phoneFormatter.addChar(h.charAt(i)));
            }
            String temp = phoneFormatter.getPhone();
            phoneFormatter =
                    new PhoneFormatterNew(
                            1, "", CountryCode.getCodePosition("US"));
            phoneFormatter.setPhone(temp);
            activeCountryButton.setText(CountryCode.getCountryCodes().get(phoneFormatter.currentCountry).toString());
        } else {

            // Codes "77" and "76" feed their second digit into the number and switch to the RU
            // formatter, so "77" leaves a number starting with 7.
            if (codeTemp.charAt(0) == '7' && codeTemp.length() > 1 && (codeTemp.charAt(1) == '7' || codeTemp.charAt(1) == '6')) {
                activeEditText.setText(phoneFormatter.addChar(codeTemp.charAt(1)));
                String temp = phoneFormatter.getPhone();

                phoneFormatter =
                        new PhoneFormatterNew(1, "", CountryCode.getCodePosition("RU"));

                phoneFormatter.setPhone(temp);
                activeCountryButton.setText(CountryCode.getCountryCodes().get(phoneFormatter.currentCountry).toString());

            } else {
                activeCountryButton.setText(
                        CountryCode.getCountryCodes().get(phoneFormatter.currentCountry)
                                .toString());
            }


        }


        // The field is rewritten with the final formatter's number. Focusing it shows the keypad
        // through numbericField.
        activeEditText.setText(phoneFormatter.getPhoneNumber());
        activeEditText.requestFocus();
    }

    @Override
    public void onCountryCodeClose() {

    }

    @Override
    public void onCountryCodeFailure() {

    }

    @Override
    public void onSaveVipObjectPreExecute() {

    }

    @Override
    public void onSaveVipObjectSuccess() {
        checkIsUpdateSuccess();
    }

    @Override
    public void onSaveVipObjectError(ModelError error) {
        if (dialogUpdateSticker != null) {
            dialogUpdateSticker.setMessage(getString(R.string.save_on_server_error));

        }
    }


    /**
     * Advances the save flow by count. A sticker run finishes at exactly 2, one write plus one
     * save. It then either shows the check-in step or switches to key chain programming. A key
     * chain finishes at 2 or more for long-term tenants and at 3 or more for short-term ones,
     * counting the virtual tag, the save and the key chain write.
     */
    private void checkIsUpdateSuccess() {
        countTaskSucess++;
        if (programXpressSticker && countTaskSucess == 2) {
            dialogUpdateSticker.dismissAllowingStateLoss();
            ValetToast.Companion.makeText(this, getString(R.string.sticker_update_success), Toast.LENGTH_SHORT).show();

            if (!programKeyChain) {
                showCheckInTenantDialog();
            } else {
                // Switching to the key chain sets forceWrite, so readEmptyNdefMessage will write
                // to a blank key chain. Clearing programXpressSticker stops the next scan from
                // being treated as a sticker.
                forceWrite = true;
                programXpressSticker = false;
                dialogUpdateSticker = new DialogUpdateSticker(getString(R.string.program_key_chain), getString(R.string.hold_tablet_to_keychain_program), getDrawableForAction(2));
                dialogUpdateSticker.show(getSupportFragmentManager(), TAG_DIALOG_UPDATE_STICKER);
            }
        } else if (programKeyChain && ((!shortTerm && countTaskSucess >= 2) || (shortTerm && countTaskSucess >= 3))) {
            dialogUpdateSticker.dismissAllowingStateLoss();
            ValetToast.Companion.makeText(this, getString(R.string.keychain_updated_successfully), Toast.LENGTH_SHORT).show();
            showCheckInTenantDialog();
        } else if (!programKeyChain && !programXpressSticker && countTaskSucess >= 2) {
            if (dialogUpdateSticker != null) {
                dialogUpdateSticker.dismissAllowingStateLoss();
            }
            if (progressDialog != null) {
                progressDialog.dismissAllowingStateLoss();
            }
            ValetToast.Companion.makeText(this, getString(R.string.tenant_added), Toast.LENGTH_SHORT).show();
            showCheckInTenantDialog();
        }
    }

    /**
     * Short-term tenants finish straight away with RESULT_CANCELED. Others get a non-cancelable
     * yes/no dialog. Yes returns nfcCarAll under KEY_INTENT_NFC_CAR with RESULT_OK, and no or
     * close returns RESULT_CANCELED. Every exit resets the count and forceWrite.
     */
    private void showCheckInTenantDialog() {
        if (shortTerm) {
            countTaskSucess = 0;
            forceWrite = false;
            setResult(RESULT_CANCELED, new Intent());
            finish();
        } else {
            dialogCheckInTenant = new CustomDialogFragment(3,
                    getString(R.string.check_in_tenant_title), getString(R.string.check_in_tenant_content),
                    getString(R.string.yes), getString(R.string.no),
                    new CustomDialogFragment.CustomDialogFragmentCallback() {
                        @Override
                        public void onYesClicked() {
                            countTaskSucess = 0;
                            forceWrite = false;
                            Intent intent = new Intent();
                            intent.putExtra(KEY_INTENT_NFC_CAR, nfcCarAll);
                            setResult(RESULT_OK, intent);
                            finish();
                        }

                        @Override
                        public void onNoClicked() {
                            countTaskSucess = 0;
                            forceWrite = false;
                            setResult(RESULT_CANCELED, new Intent());
                            finish();
                        }

                        @Override
                        public void onClose() {
                            countTaskSucess = 0;
                            forceWrite = false;
                            setResult(RESULT_CANCELED, new Intent());
                            finish();
                        }

                        @Override
                        public void on3rdClicked() {

                        }
                    }, 0);
            dialogCheckInTenant.setCancelable(false);
            dialogCheckInTenant.show(getSupportFragmentManager(), TAG_DIALOG_CHECK_IN_TENANT);
        }
    }

    /**
     * Returns the display name of the first missing or invalid field, or null when the form can be
     * saved. Checks run in this order: car fields, plate, pricing, suite, landline, move-out date,
     * then drivers.
     */
    public String validateForm() {

        for (ModelVipCarValue car : carFields) {

            Log.v(TAG, "validation " + CompanyData.getCarFieldByDictId(car.getLocalizedDictId()).getFieldName() + " value " + car.getLocalizedDictItemId());
            if (car.getLocalizedDictItemId() == 0) {
                return CompanyData.getCarFieldByDictId(car.getLocalizedDictId()).getFieldName();
            }
        }

        if (etPlate.getText() == null || etPlate.getText().length() == 0) {
            return getString(R.string.car_plate_field);
        } else if (llPricingHolder.getVisibility() == View.VISIBLE && selectedPricing == -1) {
            return getString(R.string.pricing_field);
        } else if (etSuite.getText() == null || etSuite.getText().length() == 0) {
            return getString(R.string.suite_field);
        } else if (llPhoneHolder.getVisibility() == View.VISIBLE && etPhone.getText() != null && etPhone.getText().length() > 0
                && check_phNo.getVisibility() == View.VISIBLE && !check_phNo.isEnabled()) {
            return getString(R.string.landline_field);
        } else if (llMoveOutDate.getVisibility() == View.VISIBLE
                && (btMoveOutDate.getText() == null || btMoveOutDate.getText().length() == 0)) {
            return getString(R.string.move_out_date_validation);
        }

        this.drivers = getDrivers();

        // The first driver is required and needs a valid phone, a first name and a last name.
        if (drivers[0] == null) {
            return getString(R.string.drivers_phone_field);
        } else if (!drivers[0].isPhoneCorrect()) {
            return getString(R.string.drivers_phone_field);
        } else if (drivers[0].getFirstName() == null || drivers[0].getFirstName().length() == 0) {
            return getString(R.string.drivers_first_name_field);
        } else if (drivers[0].getLastName() == null || drivers[0].getLastName().length() == 0) {
            return getString(R.string.drivers_last_name_field);
        }

        String singular = "";

        // Drivers 2 to 4 are optional, but a row holding any of phone, first name or last name
        // must hold all three, and its phone must be valid. For example, a second driver with only
        // the first name "Ann" returns the second-ordinal text followed by the phone field name.
        for (int k = 1; k < drivers.length; k++) {
            switch (k) {
                case 1:
                    singular = getString(R.string.second);
                    break;
                case 2:
                    singular = getString(R.string.third);
                    break;
                case 3:
                    singular = getString(R.string.fourth);
                    break;
            }

            if (drivers[k] != null) {

                if (drivers[k].getPhone() != null && drivers[k].getPhone().length() > 0 && !drivers[k].isPhoneCorrect()) {
                    return singular + " " + getString(R.string.drivers_phone_field);
                } else if (((drivers[k].getPhone() == null || drivers[k].getPhone().length() == 0)
                        && ((drivers[k].getLastName() != null && drivers[k].getLastName().length() > 0)
                        || (drivers[k].getFirstName() != null && drivers[k].getFirstName().length() > 0)))) {
                    return singular + " " + getString(R.string.drivers_phone_field);
                } else if ((drivers[k].getFirstName() == null || drivers[k].getFirstName().length() == 0)
                        && ((drivers[k].getPhone() != null && drivers[k].getPhone().length() > 0)
                        || (drivers[k].getLastName() != null && drivers[k].getLastName().length() > 0))) {
                    return singular + " " + getString(R.string.drivers_first_name_field);
                } else if ((drivers[k].getLastName() == null || drivers[k].getLastName().length() == 0)
                        && ((drivers[k].getPhone() != null && drivers[k].getPhone().length() > 0)
                        || (drivers[k].getFirstName() != null && drivers[k].getFirstName().length() > 0))

                ) {
                    return singular + " " + getString(R.string.drivers_last_name_field);
                }
            }
        }
        return null;
    }

    /**
     * Opens the country picker on the back stack and remembers which button opened it, so
     * onCountryCodeSuccess formats the matching field.
     */
    private OnClickListener countryButtonOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.addToBackStack(null);

            DialogFragment newFragment = CountryCodeDialogFragment.newInstance(TenantActivity.this);
            newFragment.show(ft, "CountryCodeDialogFragment");

            activeCountryButton = ((Button) v);
        }
    };

    /**
     * The picker also opens when the button gains focus. This path leaves activeCountryButton
     * unchanged.
     */
    private OnFocusChangeListener countryButtonOnFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.addToBackStack(null);

                DialogFragment newFragment = CountryCodeDialogFragment.newInstance(TenantActivity.this);
                newFragment.show(ft, "CountryCodeDialogFragment");
            }
        }
    };

    /**
     * Appends the pressed key to the focused field unless that field is disabled.
     */
    @Override
    public void keyboardNumpadAddChar(String button) {
        if (focusEditText != null) {
            if (!focusEditText.isEnabled()) {
                return;
            }
        }
        ((EditText) focusEditText).setText(((EditText) focusEditText).getText().toString() + button);
    }

    /**
     * Deletes from the focused field in the way its own watcher expects. Driver fields get their
     * component's isButtonDelete set around the change. The landline sets this activity's
     * isButtonDelete and rewrites the same text, so textWatcher takes its delete path and removes
     * a digit from phoneFormatter. Other fields lose their last character.
     */
    @Override
    public void keyboardNumpadDeleteChar() {


        if (focusEditText != null) {
            if (!focusEditText.isEnabled()) {
                return;
            }
        }
        EditText focusedEditText = (EditText) focusEditText;
        if (focusedEditText.getTag() instanceof ComponentSingleDriver) {

            ComponentSingleDriver componentSingleDriver = (ComponentSingleDriver) focusedEditText.getTag();
            componentSingleDriver.isButtonDelete = true;
            String chunk = focusedEditText.getText().toString();
            if (chunk.length() > 1) {
                chunk = chunk.substring(chunk.length() - 1, chunk.length());
                focusedEditText.setText(chunk);
            } else {
                focusedEditText.setText("");
            }
            componentSingleDriver.isButtonDelete = false;
        } else {

            if (focusedEditText.getTag().equals("Phone")) {
                isButtonDelete = true;
                focusedEditText.setText(focusedEditText.getText());
                isButtonDelete = false;
            } else {
                // On an empty field, substring(0, -1) throws StringIndexOutOfBoundsException,
                // which is swallowed, so delete on empty does nothing.
                try {
                    focusedEditText.setText(focusedEditText.getText().toString().substring(0, focusedEditText.getText().toString().length() - 1));
                } catch (StringIndexOutOfBoundsException e) {
                }
            }
        }
    }

    @Override
    public void keyboardNumpadDeleteCharLongPress() {
    }

    /**
     * The keypad's OK key clears the focused field unless it is disabled.
     */
    @Override
    public void keyboardNumpadOK() {

        if (focusEditText != null) {
            if (!focusEditText.isEnabled()) {
                return;
            }
        }

        ((EditText) focusEditText).setText("");
    }

    /**
     * Appends the QWERTY key to the focused field. The filters on that field, such as upper-casing
     * and the length cap, still apply to the new text.
     */
    @Override
    public void keyboardQwertyAddChar(String button) {

        if (focusEditText != null) {
            if (!focusEditText.isEnabled()) {
                return;
            }
        }
        ((EditText) focusEditText).setText(((EditText) focusEditText).getText().toString() + button);
    }

    /**
     * Removes the last character of the focused field. As with the numeric keypad, an empty field
     * throws inside the try and is left unchanged.
     */
    @Override
    public void keyboardQwertDeleteChar() {


        if (focusEditText != null) {
            if (!focusEditText.isEnabled()) {
                return;
            }
        }


        EditText etFocused = ((EditText) focusEditText);

        try {
            etFocused.setText(etFocused.getText().toString().substring(0, etFocused.getText().toString().length() - 1));
        } catch (StringIndexOutOfBoundsException e) {
        }
    }

    /**
     * Builds a UTC calendar on the picked day, where the month is zero-based as in Calendar, and
     * shows it in the locale pattern. getTenant later parses that same text back.
     */
    @Override
    public void onDateSet(int y, int m, int d) {

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(Calendar.YEAR, y);
        c.set(Calendar.MONTH, m);
        c.set(Calendar.DAY_OF_MONTH, d);

        SimpleDateFormat sdf = DateUtils.getSimpleDateFormat(((SimpleDateFormat) DateUtils.getDateFormat(this)).toLocalizedPattern());

        btMoveOutDate.setText(sdf.format(c.getTime()));
    }

    /**
     * Stores the user's choices and starts the first step. A sticker is programmed first if
     * chosen. Otherwise a short-term tenant fetches a virtual tag, and otherwise a key chain
     * dialog opens. A long-term tenant with neither choice starts nothing here.
     */
    @Override
    public void onKeyChainAction(boolean programXpressSticker, boolean printXpressSticker, boolean programKeyChain, boolean printKeyChain, String keychainId) {
        this.programXpressSticker = programXpressSticker;
        this.printXpressSticker = printXpressSticker;
        this.programKeyChain = programKeyChain;
        this.printKeyChain = printKeyChain;

        if (this.programXpressSticker) {
            dialogUpdateSticker = new DialogUpdateSticker(getString(R.string.program_vip_sticker), getString(R.string.hold_tablet_to_xpress_program), getDrawableForAction(1));
            dialogUpdateSticker.show(getSupportFragmentManager(), TAG_DIALOG_UPDATE_STICKER);
        } else if (shortTerm) {
            getVirtualNFCTag = new GetVirtualNFCTag(this);
            getVirtualNFCTag.execute();

        } else if (this.programKeyChain) {
            dialogUpdateSticker = new DialogUpdateSticker(getString(R.string.program_key_chain), getString(R.string.hold_tablet_to_keychain_program), getDrawableForAction(2));
            dialogUpdateSticker.show(getSupportFragmentManager(), TAG_DIALOG_UPDATE_STICKER);
        }
    }

    /**
     * Shows a waiting dialog while the virtual tag is fetched.
     */
    @Override
    public void onGetVirtualNFCTagPreExecute() {
        progressDialog = new CustomDialogFragment(4, getString(R.string.header_tenant), getString(R.string.please_wait));
        progressDialog.show(getSupportFragmentManager(), "CustomDialogFragment");
    }

    /**
     * The virtual tag counts as one task and becomes the car's tag number before the tenant is
     * saved. With a key chain to program, the key chain dialog is opened here as well, so the
     * later write reaches the count of 3 in checkIsUpdateSuccess.
     */
    @Override
    public void onGetVirtualNFCTagSuccess(long virtualNfcTag) {
        countTaskSucess++;
        this.virtualNfcTag = virtualNfcTag;
        if (programKeyChain) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            dialogUpdateSticker = new DialogUpdateSticker(getString(R.string.program_key_chain), getString(R.string.hold_tablet_to_keychain_program), getDrawableForAction(2));
            dialogUpdateSticker.show(getSupportFragmentManager(), TAG_DIALOG_UPDATE_STICKER);

            nfcCarAll = getNfcCar(false);
            nfcCarAll.setNfcTag(virtualNfcTag);
            saveTenant(getTenant(), nfcCarAll);


        } else {
            nfcCarAll = getNfcCar(false);
            nfcCarAll.setNfcTag(virtualNfcTag);

            saveTenant(getTenant(), nfcCarAll);
        }
    }

    /**
     * A null error is treated as a connection error before its code is shown in a dialog.
     */
    @Override
    public void onGetVirtualNFCTagError(ModelError error) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (error == null) {
            error = ModelError.CONNECTION_ERROR;
        }
        CustomDialogFragment dialog = new CustomDialogFragment(1, error.getCode());
        dialog.show(getSupportFragmentManager(), "CustomDialogFragment");
    }

    /**
     * Returns the hint image for the update dialog: 1 for the sticker and 2 for the key chain,
     * each in a phone or tablet variant. Any other action returns -1.
     */
    public int getDrawableForAction(int action) {

        if (action == 1) {
            return MainScreenActivity.smartphone ? R.drawable.xpress_tel : R.drawable.xpress_tablet;
        } else if (action == 2) {
            return MainScreenActivity.smartphone ? R.drawable.keychain_tel : R.drawable.keychain_tablet;
        }
        return -1;
    }


}

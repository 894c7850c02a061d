/*
 * Collects a valet customer's arrival details (a phone number or a TEZ ticket, plus an optional
 * photo and signature) in a language the customer picks, then passes them to the shared
 * NewArrivalDialogFragment held by MainScreenActivity. Tag and ticket values come from the
 * launching intent, from NFC text records read through the NfcReaderWriterActivity base, or from
 * typed input. Whether a TEZ ticket is set decides which entry row is shown and which check
 * applies. Form state is kept in fields that are saved and restored across recreation. The
 * device's default language is put back before the arrival dialog opens and before the screen
 * closes.
 */
package k2m.koli;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import k2m.koli.camera.ValetCameraActivity;
import k2m.koli.components.NoSelectionEditText;
import k2m.koli.dialog.CountryCodeDialogFragment;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.NewArrivalDialogFragment;
import k2m.koli.model.ModelTEZTicketInventory;
import k2m.koli.nfc.NfcReaderWriterActivity;
import k2m.koli.utils.Config;
import k2m.koli.utils.CountryCode;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.ImageUtils;
import k2m.koli.utils.LocaleHelper;
import k2m.koli.utils.PauseHandler;
import k2m.koli.utils.PhoneFormatterNew;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

import org.apache.commons.lang3.math.NumberUtils;

public class CustomerArrivalScreenActivity extends NfcReaderWriterActivity implements CountryCodeDialogFragment.CountryCodeCallback{

    /**
     * Bundle keys for instance state; the public ones double as intent extra names read in
     * onCreate and set by getCustomerArrivalScreenIntent.
     */
    private static final String KEY_CHOSEN_LANGUAGE = "KEY_CHOSEN_LANGUAGE";
    private static final String KEY_SIGNATURE = "KEY_SIGNATURE";
    public static final String SIGNED_KEY = "SIGNED_KEY";
    public static final String KEY_TAG_KEY = "KEY_TAG_KEY";
    public static final String TEZ_TICKET_KEY = "TEZ_TICKET_KEY";
    private static final String KEY_COUNTRY = "KEY_COUNTRY";
    public static final String PHONE_KEY = "PHONE_KEY";
    private static final String KEY_PHOTO = "KEY_PHOTO";
    private static final String KEY_DEFAULT_LANGUAGE = "KEY_DEFAULT_LANGUAGE";
    /**
     * Index of the country picked in the country code dialog, or -1 when none was picked; onCreate
     * uses it to rebuild the phone formatter after recreation.
     */
    private int selectedCountry = -1;
    private SignaturePad signaturePad;
    /**
     * Becomes true when the pad reports a finished signature and false when Clear is pressed;
     * isFormValid requires it only when the signature feature is enabled.
     */
    private boolean signed = false;
    /**
     * Static flag that is true between onResume and onPause, so other code can tell whether this
     * screen is in the foreground.
     */
    public static boolean active = false;
    private String keyTag;
    private String tezTicket;
    private NoSelectionEditText etTezTicket;
    private TextView tvPhoneMessage;
    private TextView tvCountryCode;
    /**
     * Shared static handler that is paused and resumed with this activity; handleDialog routes
     * dialog show and hide messages through it.
     */
    public static PauseHandler pauseHandler = new PauseHandler();
    private TextView tvTakePhoto;
    /**
     * Fixed pixel size of the saved signature image, applied whatever size the pad has on screen.
     */
    public final static int SIGNATURE_WIDTH = 570;
    public final static int SIGNATURE_HEIGHT = 300;
    /**
     * Width-to-height ratio used only when the on-screen pad has to shrink; for example, 950 px of
     * width gives a height of floor(950 / 4.75) = 200 px.
     */
    public final static double SIGNATURE_RATIO = 4.75;
    private String photoFilePath;
    private String signatureFilePath;
    private LinearLayout llPhone;
    private LinearLayout llTezTicket;
    private ImageView ivTakePhoto;
    /**
     * Set once the arrival dialog has been shown from here, so later NFC reads are also pushed
     * into that dialog and not only stored in this screen.
     */
    private boolean arrivalOpened = false;
    private LinearLayout llTermsAndConditions;
    private TextView tvTermsAndConditions;
    private Spinner sLanguages;
    /**
     * Static handle to the live screen; it is set in onCreate and cleared by both close methods
     * and by onDestroy.
     */
    public static CustomerArrivalScreenActivity _instance = null;
    /**
     * Spinner position of the customer's language, kept in the 0..4 order that getChosenLanguage
     * maps to language codes.
     */
    private int chosenLanguage = 0;
    private String defaultLanguage;
    /**
     * Context whose resources match the chosen language; validation messages, toasts and the terms
     * title read their strings from it.
     */
    private Context localeContext;
    private Button btCountry, btClear;
    private EditText etPhone;
    private ImageView ivCheckPhoneNumber;
    private PhoneFormatterNew phoneFormatter;
    private LinearLayout llPhotoHolder;
    private LinearLayout llSignature;

    /**
     * Opens the country code dialog in the customer's language, after hiding the keyboard so it
     * does not cover the dialog; the result comes back through onCountryCodeSuccess.
     */
    private View.OnClickListener countryButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.hideKeyboard(etPhone, CustomerArrivalScreenActivity.this);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Create and show the dialog.
            ft.addToBackStack(null);

            CountryCodeDialogFragment.newInstance(CustomerArrivalScreenActivity.this, getChosenLanguage())
                    .show(ft, "country_code");
        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both static and locale references are set before any view work, so later calls to
        // setFormLanguage and setFormVisibility already have a context to read strings from.
        _instance = this;
        localeContext = this;
        setTheme(Config.getTheme());
        setContentView(R.layout.activity_customer_arrival_screen);
        setDetecting(true);
        Utils.setHeader(findViewById(R.id.header), 0, localeContext.getString(R.string.customer_arrival_screen_title));

        if(savedInstanceState == null) {
            // Takes the language part of the current locale, for example "es_ES" gives "es" and
            // selects spinner position 1; any code not in the list falls back to position 0
            // (English).
            defaultLanguage = LocaleHelper.INSTANCE.getLocale().split("_")[0];
            if (defaultLanguage == null) {
                chosenLanguage = 0;
            } else if (defaultLanguage.equals("es")) {
                chosenLanguage = 1;
            } else if (defaultLanguage.equals("ar")) {
                chosenLanguage = 2;
            } else if (defaultLanguage.equals("el")) {
                chosenLanguage = 3;
            } else if (defaultLanguage.equals("pl")) {
                chosenLanguage = 4;
            } else {
                chosenLanguage = 0;
            }
        }

        btCountry = (Button)findViewById(R.id.btCountry);
        btClear = (Button) findViewById(R.id.btClear);
        etPhone = (EditText) findViewById(R.id.phoneNoEditText);
        ivCheckPhoneNumber = (ImageView) findViewById(R.id.check_phNo);
        llPhone = (LinearLayout) findViewById(R.id.country_holder);
        llTezTicket = (LinearLayout) findViewById(R.id.alpha_code_holder);
        llSignature = (LinearLayout) findViewById(R.id.llSignature);
        llPhotoHolder = (LinearLayout) findViewById(R.id.llPhotoHolder);
        ivTakePhoto = (ImageView) findViewById(R.id.ivTakePhoto);
        llTermsAndConditions = (LinearLayout) findViewById(R.id.llTermsAndConditions);
        tvTermsAndConditions = (TextView) findViewById(R.id.tvTermsAndConditions);
        etTezTicket = (NoSelectionEditText)findViewById(R.id.alphaCodeNoEditText);
        tvPhoneMessage = (TextView)findViewById(R.id.tvPhoneMessage);
        tvCountryCode = (TextView)findViewById(R.id.tvCountryCode);
        tvTakePhoto = (TextView)findViewById(R.id.tvTakePhoto);
        signaturePad = (SignaturePad)findViewById(R.id.signature_pad);
        sLanguages = (Spinner)findViewById(R.id.sLanguage);
        // Only onSigned changes state; starting a stroke or clearing through the pad leaves the
        // signed flag as it is.
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {
                signed = true;
            }

            @Override
            public void onClear() {

            }
        });
        findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(v);
            }
        });


        // Spinner positions come from the language array resource and are used directly as
        // chosenLanguage, so the array must follow the same order as getChosenLanguage.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.customer_arrival_language_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_page_car_item);
        sLanguages.setAdapter(adapter);
        sLanguages.setSelection(chosenLanguage);

        // Each selection switches the app locale to the picked language and relabels every text on
        // the form from the returned localized context.
        sLanguages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                chosenLanguage = i;
                setFormLanguage(setWindowLanguage(getChosenLanguage()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        btClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signed = false;
                signaturePad.clear();
            }
        });

        // Opens the camera screen without a timestamp overlay; the photo path comes back in
        // onActivityResult under request code 46.
        ivTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(etPhone, CustomerArrivalScreenActivity.this);
                Intent i = new Intent(CustomerArrivalScreenActivity.this, ValetCameraActivity.class);
                i.putExtra("PARAMETER_INTENT_SHOW_TIMESTAMP", false);
                i.putExtra("PARAMETER_INTENT_CAMERA_TYPE", 1);
                startActivityForResult(i, 46);
            }
        });

        if (savedInstanceState != null) {
            selectedCountry = savedInstanceState.getInt(KEY_COUNTRY);
        }

        // A saved country index is turned into a formatter through the first space-separated token
        // of that phone code entry; without one, the company's culture name decides the starting
        // country.
        List<String> tmp = new ArrayList<>(PhoneFormatterNew.getPhoneCodes());
        if (selectedCountry != -1) {
            phoneFormatter = new PhoneFormatterNew(1, ((String) tmp.get(selectedCountry)).split("\\ ")[0]);
        }
        else {
            phoneFormatter = new PhoneFormatterNew(1, CompanyData.getAndroidCultureName());
        }

        btCountry.setText(CountryCode.getCountryCodes().get(phoneFormatter.currentCountry).toString());
        btCountry.setOnClickListener(countryButtonOnClickListener);

        etPhone.addTextChangedListener(phoneWatcher);

        if(savedInstanceState == null) {
            keyTag = getIntent().getStringExtra(KEY_TAG_KEY);
            // Drops a single leading zero from the key tag, so "0123" becomes "123"; processKeyTag
            // applies the same rule to tags read over NFC.
            if(!TextUtils.isEmpty(keyTag) && keyTag.startsWith("0")) {
                keyTag = keyTag.substring(1);
            }
            tezTicket = getIntent().getStringExtra(TEZ_TICKET_KEY);

            ivCheckPhoneNumber.setEnabled(phoneFormatter.validateNumber());


            // The keyboard is forced open only when no TEZ ticket came in, because only then is
            // the phone field shown.
            if (TextUtils.isEmpty(tezTicket)) {
                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
        else {
            // The signature bitmap is saved only when the signature feature is on, so it is
            // restored under the same condition.
            if (CompanyData.isCustomerArrivalSignatureEnabled()) {
                signaturePad.setSignatureBitmap((Bitmap)savedInstanceState.getParcelable(KEY_SIGNATURE));
            }
            signed = savedInstanceState.getBoolean(SIGNED_KEY);
            keyTag = savedInstanceState.getString(KEY_TAG_KEY);
            tezTicket = savedInstanceState.getString(TEZ_TICKET_KEY);
            photoFilePath = savedInstanceState.getString(KEY_PHOTO);
            chosenLanguage = savedInstanceState.getInt(KEY_CHOSEN_LANGUAGE);
            defaultLanguage = savedInstanceState.getString(KEY_DEFAULT_LANGUAGE);
        }

        // configureForm hides sections the company has turned off, and setFormVisibility then
        // chooses between the phone and TEZ ticket rows from the restored or intent values.
        configureForm();

        setFormVisibility();

        Button btOk = (Button) findViewById(R.id.btOk);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The OK button is disabled for one second so a double tap cannot run validation
                // and open the arrival dialog twice.
                v.setEnabled(false);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (v != null) {
                            v.setEnabled(true);
                        }
                    }
                }, 1000);

                // isFormValid returns the first failing message, or null when the form is
                // complete; the message is shown in a dialog and nothing is handed over.
                String ret = isFormValid();
                if (!TextUtils.isEmpty(ret)) {
                    CustomDialogFragment dialog = new CustomDialogFragment(2, localeContext.getString(R.string.required_field), ret);
                    dialog.show(getSupportFragmentManager(), "CustomDialogFragment");
                    return;
                }

                // The arrival dialog is a static held by MainScreenActivity; if it is null, a
                // valid form leads to no action.
                if(MainScreenActivity.newArrivalDialogFragment != null) {

                    // The default locale is restored before the values are handed over, so the
                    // arrival dialog appears in the default language and not the customer's.
                    setWindowLanguage(defaultLanguage);
                    MainScreenActivity.newArrivalDialogFragment.setTezCard(tezTicket);
                    MainScreenActivity.newArrivalDialogFragment.setKeyTag(keyTag);
                    MainScreenActivity.newArrivalDialogFragment.setCustomerPhone(phoneFormatter.getPhoneToSend());
                    if(CompanyData.isCustomerArrivalSignatureEnabled()) {
                        // The signature is written to a file only when the feature is on;
                        // otherwise signatureFilePath stays as it was and that value is passed on.
                        saveSignatureToFile();
                    }
                    MainScreenActivity.newArrivalDialogFragment.setSignatureFilePath(signatureFilePath);
                    MainScreenActivity.newArrivalDialogFragment.setPhotoFilePath(photoFilePath);
                    arrivalOpened = true;
                    MainScreenActivity.newArrivalDialogFragment.show(getSupportFragmentManager(), NewArrivalDialogFragment.TAG);
                }
            }
        });
        // The pad is sized after the layout is set up, and a photo restored from saved state is
        // shown again since the image view does not keep it.
        calculateSignatureViewSize();
        if(!TextUtils.isEmpty(photoFilePath)) {
            showPicture(photoFilePath);
        }
    }

    @Override
    public void onResume() {
        active = true;
        pauseHandler.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        active = false;
        pauseHandler.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        _instance = null;
        super.onDestroy();
    }

    @Override
    public void onCountryCodeClose() {}

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        // Saves the signature bitmap and every form value that onCreate reads back when
        // savedInstanceState is not null.
        if (CompanyData.isCustomerArrivalSignatureEnabled())
            outstate.putParcelable(KEY_SIGNATURE, signaturePad.getSignatureBitmap());
        outstate.putBoolean(SIGNED_KEY, signed);
        outstate.putString(KEY_TAG_KEY, keyTag);
        outstate.putString(TEZ_TICKET_KEY, tezTicket);
        outstate.putInt(KEY_COUNTRY, selectedCountry);
        outstate.putString(KEY_PHOTO, photoFilePath);
        outstate.putInt(KEY_CHOSEN_LANGUAGE, chosenLanguage);
        outstate.putString(KEY_DEFAULT_LANGUAGE, defaultLanguage);
        super.onSaveInstanceState(outstate);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful camera result with data updates the photo; a cancelled capture keeps
        // any earlier photo path.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 46:
                    if(data != null) {
                        photoFilePath = data.getStringExtra("RESULT_INTENT_FILEPATH");
                        showPicture(photoFilePath);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Rebuilds the formatter for the picked country, then maps shared dialling prefixes onto one
     * entry: any code starting with "1" uses the "US" entry, and codes starting with "77" or "76"
     * use the "RU" entry, carrying over the digits already entered. selectedCountry still keeps
     * the index that was picked.
     */
    @Override
    public void onCountryCodeSuccess(int selectedCountry) {
        this.selectedCountry = selectedCountry;
        phoneFormatter = new PhoneFormatterNew(1, "", selectedCountry);
        String countryCode = CountryCode.getCountryCodes().get(phoneFormatter.currentCountry).country_code;
        if(countryCode.charAt(0) == '1') {
            String phoneNo = phoneFormatter.getPhone();
            phoneFormatter = new PhoneFormatterNew(1, "", CountryCode.getCodePosition("US"));
            phoneFormatter.setPhone(phoneNo);
            btCountry.setText((CountryCode.getCountryCodes().get(phoneFormatter.currentCountry).toString()));
        }
        else if(countryCode.charAt(0) == '7' && countryCode.length() > 1 && (countryCode.charAt(1) == '7' || countryCode.charAt(1) == '6')) {
            String phoneNo = phoneFormatter.getPhone();
            phoneFormatter = new PhoneFormatterNew(1, "", CountryCode.getCodePosition("RU"));
            phoneFormatter.setPhone(phoneNo);
            btCountry.setText((CountryCode.getCountryCodes().get(phoneFormatter.currentCountry).toString()));
        }
        else {
            btCountry.setText(CountryCode.getCountryCodes().get(phoneFormatter.currentCountry).toString());
        }
        // Writing the number back starts phoneWatcher, which reformats it for the new country and
        // updates the validity icon.
        etPhone.setText(phoneFormatter.getPhoneNumber());

        etPhone.requestFocus();
    }

    @Override
    public void onCountryCodeFailure() {

    }

    @Override
    protected NdefMessage createNdefMessage() {
        return null;
    }

    @Override
    protected void writeNdefSuccess() {

    }

    @Override
    protected void writeNdefCannotWriteTech() {

    }

    @Override
    protected void writeNdefFailed(Exception e) {

    }

    @Override
    protected void writeNdefNotWritable() {

    }

    @Override
    protected void writeNdefTooSmall(int size, int required) {

    }

    @Override
    protected void readRawNdefMessages(NdefMessage[] messages) {
        if(messages.length > 0 && messages[0] != null && messages[0].getRecords().length > 0 && messages[0].getRecords()[0] != null) {
            NdefRecord record = messages[0].getRecords()[0];


            byte[] payload = record.getPayload();
            byte[] idField = record.getId();
            try {
                ByteBuffer wrapped = ByteBuffer.wrap(idField);
                wrapped.get();
            } catch(Exception e) {
                e.printStackTrace();
                int length = Config.vipKey.length;
            }
            if(record.getTnf() == NdefRecord.TNF_WELL_KNOWN ||
                    record.getTnf() == NdefRecord.TNF_UNKNOWN ||
                    record.getTnf() == NdefRecord.TNF_EMPTY) {
                if(record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                    /*
                     * bit_7 defines encoding
                     * bit_6 reserved for future use, must be 0
                     * bit_5..0 length of IANA language code
                     */
                    String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
                    // For example, a status byte of 0x02 means UTF-8 with a two-letter language
                    // code, so the text starts at payload index 3.
                    int languageCodeLength = payload[0] & 0077;

                    try {
                        /*
                         * Get the Text
                         */
                        String text = new String(payload, languageCodeLength + 1,
                                payload.length - languageCodeLength - 1, textEncoding);

                        // replace removes every occurrence of the prefix, not only the leading
                        // one. Parsing to an integer removes leading zeros, so "TEZKT007" becomes
                        // "7", and non-numeric text throws a NumberFormatException that the catch
                        // below swallows.
                        if(text.startsWith("TEZKT")) {
                            text = text.replace("TEZKT", "");
                            Integer keyTagInt = Integer.parseInt(text);

                            String code = String.valueOf(keyTagInt);
                            CarData car = CompanyData.getCarByTicket(code);
                            // A tag counts as free when no car uses it or the car's status id is
                            // "1"; any other status shows the tag-in-use toast and leaves the form
                            // unchanged.
                            if(car == null || car.getvALDictCarStatusId().equals("1")) {
                                processKeyTag(code);
                            }
                            else {
                                ValetToast.Companion.makeText(this, localeContext.getString(R.string.customer_arrival_tag_in_use), 1).show();
                            }

                        }
                        else if(text.startsWith("TEZKC")) {
                            text = text.replace("TEZKC", "");
                            // Values longer than five characters, or empty after the prefix is
                            // removed, are ignored without any message.
                            if(text.length() > 5 || text.length() <= 0) {
                                return;
                            }
                            boolean isNumber = NumberUtils.isNumber(text);
                            if(!isNumber) {
                                processTezTicket(text);
                                return;
                            }
                            processKeyTag(text);
                        } else if(text.startsWith("TEZTICKET")) {
                            text = text.replace("TEZTICKET", "");
                            boolean isNumber = NumberUtils.isNumber(text);
                            if(!isNumber) {
                                processTezTicket(text);
                                return;
                            }
                            processKeyTag(text);
                        }

                    } catch (UnsupportedEncodingException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Checks whether a TEZ card is already bound to an active car. A card whose inventory row
     * points to a car id above zero closes this screen and hands that car over to
     * MainScreenActivity for transfer. Any other card becomes the form's ticket and switches the
     * form to the TEZ ticket layout.
     */
    private void processTezTicket(String text) {
        CarData car = CompanyData.getCarByTezCard(text);
        if(car == null || car.getvALDictCarStatusId().equals("1")) {
            ModelTEZTicketInventory ticket = DatabaseHelper.getInstance(this).getTEZTicketData(text);
            if(ticket != null && ticket.getCarId() != null && ticket.getCarId() > 0) {
                k2m.koli.model.ModelArea area = CompanyData.getAreaById(ticket.getAreaId());
                close(null);
                // The static MainScreenActivity instance is expected to exist here, since close
                // has already finished this screen.
                MainScreenActivity._instance.onTransferTezTicketCar(area, String.valueOf(ticket.getCarId()), text);
            }
            else {
                tezTicket = text;
                setFormVisibility();
                // The open arrival dialog also receives the card, so a scan after OK still reaches
                // the arrival being created.
                if(MainScreenActivity.newArrivalDialogFragment != null && arrivalOpened) {
                    MainScreenActivity.newArrivalDialogFragment.fillTezCard(text);
                }
            }
        }
        else {
            ValetToast.Companion.makeText(this, localeContext.getString(R.string.customer_arrival_tag_in_use), 1).show();
        }
    }

    /**
     * Removes one leading zero, then stores the tag only when it is free by the same status "1"
     * rule used in readRawNdefMessages, and refreshes the header to show it.
     */
    private void processKeyTag(String code) {
        if(code.startsWith("0")) {
            code = code.substring(1, code.length());
        }
        CarData car = CompanyData.getCarByTicket(code);
        if(car == null || car.getvALDictCarStatusId().equals("1")) {
            keyTag = code;
            setFormVisibility();
            if(MainScreenActivity.newArrivalDialogFragment != null && arrivalOpened) {
                MainScreenActivity.newArrivalDialogFragment.fillNfcTicket(code);
            }
        }
        else {
            ValetToast.Companion.makeText(this, localeContext.getString(R.string.customer_arrival_tag_in_use), 1).show();
        }
    }

    @Override
    protected void onNfcStateChange(boolean enabled) {

    }

    @Override
    protected void onNfcStateEnabled() {

    }

    @Override
    protected void onNfcStateDisabled() {

    }

    @Override
    protected void onNfcFeatureNotFound() {

    }

    @Override
    protected void readEmptyNdefMessage() {

    }

    @Override
    protected void readNonNdefMessage() {

    }

    /**
     * Returns the context localized by LocaleHelper for the given language code; setFormLanguage
     * falls back to the activity when this is null.
     */
    private Context setWindowLanguage(String language) {
        return LocaleHelper.INSTANCE.updateLocale(this, language);

    }

    /**
     * Re-reads every visible label from the localized context and stores that context, so later
     * messages and toasts use the same language. The header shows the ticket on a second line when
     * a key tag is set.
     */
    private void setFormLanguage(Context context) {
        if(context == null) {
            context = this;
        }
        localeContext = context;
        tvPhoneMessage.setText(context.getString(R.string.customer_arrival_screen_message));
        tvCountryCode.setText(context.getString(R.string.customer_arrival_country_code_message));
        ((TextView) findViewById(R.id.tvTezTicketLabel)).setText(context.getString(R.string.tez_ticket_label));
        tvTermsAndConditions.setText(context.getString(R.string.customer_arrival_screen_terms));
        ((TextView) findViewById(R.id.tvPhotoMessage)).setText(context.getString(R.string.customer_arrival_screen_photo_hint));
        tvTakePhoto.setText(context.getString(R.string.customer_arrival_screen_touch_here));
        ((TextView) findViewById(R.id.tvSignatureMessage)).setText(context.getString(R.string.customer_arrival_screen_signature_hint));
        ((TextView)findViewById(R.id.tvLanguage)).setText(context.getString(R.string.customer_arrival_language));

        if (!TextUtils.isEmpty(keyTag)) {
            String keyTagTxt = context.getString(R.string.ticket) + " " + keyTag;
            TextView tv = (TextView) findViewById(R.id.titleTextView);
            tv.setSingleLine(false);
            Utils.setHeader(findViewById(R.id.header),0,context.getString(R.string.customer_arrival_screen_title) + "\n" + keyTagTxt);
        }
        else {
            Utils.setHeader(findViewById(R.id.header), 0, context.getString(R.string.customer_arrival_screen_title));
        }
        btClear.setText(context.getString(R.string.customer_tip_signature_clear));
    }

    /**
     * Converts the spinner position to a language code; positions outside 0..4 give "en".
     */
    private String getChosenLanguage() {
        switch (chosenLanguage) {
            case 0: return "en";
            case 1: return "es";
            case 2: return "ar";
            case 3: return "el";
            case 4: return "pl";
        }
        return "en";
    }

    /**
     * Hides the "touch here" hint and loads the file into the photo view with a center crop; an
     * empty path does nothing.
     */
    private void showPicture(String photoFilePath) {
        if(TextUtils.isEmpty(photoFilePath)) {
            return;
        }
        tvTakePhoto.setVisibility(View.INVISIBLE);
        ImageUtils.INSTANCE.loadImageToImageViewCenterCrop("file://" + photoFilePath, ivTakePhoto);
    }

    /**
     * Uses a 380x80 dp pad when there is room. The available width is the screen width minus twice
     * the dialog's left padding and twice a 15 dp margin, and when that is smaller the pad takes
     * that width with a height from SIGNATURE_RATIO.
     */
    public void calculateSignatureViewSize() {
        int signatureWidth = Utils.convertDpToPixel(380, this);
        int signatureHeight = Utils.convertDpToPixel(80, this);

        int sideMargins = Utils.convertDpToPixel(15f, this);
        int signatureHolderMarginLeft = Utils.convertDpToPixel(getResources().getDimension(R.dimen.dialog_padding_left), this);
        int newSpace = Utils.getScreenWidthInPixels(this) - (signatureHolderMarginLeft * 2) - (sideMargins * 2);
        if(newSpace < signatureWidth) {
            int resizeWidth = newSpace;
            int resizeHeight = (int)Math.floor(resizeWidth / SIGNATURE_RATIO);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(resizeWidth, resizeHeight);
            signaturePad.setLayoutParams(params);
        }
        else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(signatureWidth, signatureHeight);
            signaturePad.setLayoutParams(params);
        }
    }

    /**
     * Scales the drawn signature to 570x300 without filtering, stores it through Utils.storeImage
     * and keeps the file path that is handed to the arrival dialog.
     */
    private void saveSignatureToFile() {
        Bitmap signatureBitmap = signaturePad.getSignatureBitmap();
        signatureBitmap = Bitmap.createScaledBitmap(signatureBitmap, SIGNATURE_WIDTH, SIGNATURE_HEIGHT, false);
        File signatureFile = Utils.storeImage(signatureBitmap, getApplicationContext());
        signatureFilePath = signatureFile.getPath();
    }

    /**
     * Unlike close(View), this finishes without restoring the default language or hiding the
     * keyboard.
     */
    public void close() {
        _instance = null;
        finish();
    }

    /**
     * Hides the photo and signature sections when the company turns them off, and hides the terms
     * link when no terms date is stored. Otherwise the link is underlined and opens the stored
     * terms file in WebViewActivity with a localized title.
     */
    private void configureForm() {
         //configure photo section visibility
        if(!CompanyData.isCustomerArrivalPhotoEnabled()) {
            llPhotoHolder.setVisibility(View.GONE);
        }

         //configure signature visibility
        if(!CompanyData.isCustomerArrivalSignatureEnabled()) {
            llSignature.setVisibility(View.GONE);
        }

        // configure T&C section visibility and actions
        if(TextUtils.isEmpty(CompanyData.getLastTermsAndConditionsDate())) {
            llTermsAndConditions.setVisibility(View.GONE);
        }
        else {
            tvTermsAndConditions.setPaintFlags(tvTermsAndConditions.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            llTermsAndConditions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.hideKeyboard(etPhone, CustomerArrivalScreenActivity.this);
                    Intent intent = new Intent(CustomerArrivalScreenActivity.this, WebViewActivity.class);
                    intent.putExtra("KEY_CONTENT_TYPE", 1);
                    intent.putExtra("KEY_CONTENT_PATH", SharedPreferencesUtils.readTermsAndConditionsFilePath(CustomerArrivalScreenActivity.this));
                    intent.putExtra("KEY_TITLE", localeContext.getString(R.string.customer_arrival_screen_terms));
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Binds the shared pauseHandler to this screen and sends it a show or hide message for the
     * dialog after 100 ms.
     */
    public void handleDialog(DialogFragment dialogFragment, boolean show) {
        pauseHandler.setActivity(this);
        if (show) {
            pauseHandler.sendMessageDelayed(pauseHandler.createShowDialogMessage(dialogFragment), 100);
        } else {
            pauseHandler.sendMessageDelayed(pauseHandler.createHideDialogMessage(dialogFragment), 100);
        }
    }

    /**
     * Checks run in order: the phone only when its row is visible (no TEZ ticket), the ticket text
     * only when its row is visible, then the signature only when that feature is enabled. The
     * first failure's message is returned.
     */
    private String isFormValid() {
        if (llPhone.getVisibility() == View.VISIBLE && !phoneFormatter.validateNumber()) {
            return localeContext.getString(R.string.enter_valid_phone);
        }
        if(llTezTicket.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(etTezTicket.getText().toString())) {
                return localeContext.getString(R.string.enter_valid_phone);
            }
        }
        if (CompanyData.isCustomerArrivalSignatureEnabled() && !signed) {
            return localeContext.getString(R.string.customer_arrival_signature_required);
        }
        return null;
    }

    /**
     * Switches between the two entry modes. With no TEZ ticket the phone row and its hints are
     * shown and the ticket text is cleared. With a ticket the phone row is hidden, the phone text
     * is cleared and the keyboard is closed, so only one of the two values is ever filled.
     */
    private void setFormVisibility() {
        if (!TextUtils.isEmpty(keyTag)) {
            String keyTagTxt = localeContext.getString(R.string.ticket) + " " + keyTag;
            TextView tv = (TextView) findViewById(R.id.titleTextView);
            tv.setSingleLine(false);
            Utils.setHeader(findViewById(R.id.header),0,localeContext.getString(R.string.customer_arrival_screen_title) + "\n" + keyTagTxt);
        }

        if (TextUtils.isEmpty(tezTicket)) {
            tvCountryCode.setVisibility(View.VISIBLE);
            tvPhoneMessage.setVisibility(View.VISIBLE);
            llTezTicket.setVisibility(View.GONE);
            llPhone.setVisibility(View.VISIBLE);
            etTezTicket.setText("");
        }
        else {
            tvCountryCode.setVisibility(View.GONE);
            tvPhoneMessage.setVisibility(View.GONE);
            llTezTicket.setVisibility(View.VISIBLE);
            llPhone.setVisibility(View.GONE);
            etTezTicket.setText(tezTicket);
            etPhone.setText("");
            Utils.hideKeyboard(etPhone, this);
        }
    }

    public void close(View v) {

        // Restores the device's default language before finishing so screens opened next are not
        // left in the customer's language.
        setWindowLanguage(defaultLanguage);
        Utils.hideKeyboard(etPhone, this);
        _instance = null;
        finish();
    }

    /**
     * Keeps the field and the formatter in step: typed text is fed to the formatter along with its
     * previous value, and when the formatted length differs the result is written back. Text
     * containing "*" is written back in its obscured form.
     */
    TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!s.toString().equals(phoneFormatter.getPhone())) {
                String phone = phoneFormatter.getPhone();
                phoneFormatter.clrPhoneNo();
                phoneFormatter.setPhone(s.toString(), phone);
                if (s.length() != phoneFormatter.getPhone().length()) {
                    // The listener is removed while writing back; otherwise setText would call
                    // onTextChanged again from inside itself.
                    etPhone.removeTextChangedListener(this);
                    if (s.toString().contains("*")) {
                        etPhone.setText(phoneFormatter.getObscuredPhone());
                    } else {
                        etPhone.setText(phoneFormatter.getPhone());
                    }
                    etPhone.addTextChangedListener(this);
                }
            }
            final boolean bNumberIsValid = phoneFormatter.validateNumber();
            ivCheckPhoneNumber.setEnabled(bNumberIsValid);
            ivCheckPhoneNumber.setVisibility(View.VISIBLE);
            checkPhoneLength();
            // Keeps the cursor at the end after any rewrite, because formatting can add or remove
            // characters in front of it.
            etPhone.setSelection(etPhone.length());
        }

        @Override
        public void afterTextChanged(Editable editable) {
            checkPhoneLength();
        }
    };

    /**
     * Closes the keyboard once the entered text is exactly as long as the formatter's pattern, for
     * example 14 characters for a 14-character pattern; empty text or a null pattern leaves it
     * open.
     */
    private void checkPhoneLength() {
        Editable editable = etPhone.getText();
        if (editable != null && editable.length() != 0) {
            String pattern = phoneFormatter.getPattern();
            if (pattern != null && editable.toString().length() == pattern.length()) {
                Utils.hideKeyboard(etPhone, this);
            }
        }
    }

    /**
     * Builds the launch intent with the key tag and TEZ ticket extras that onCreate reads on a
     * fresh start; either may be null or empty.
     */
    public static Intent getCustomerArrivalScreenIntent(Context context,String keyTag, String tezTicket) {
        Intent intent = new Intent(context,CustomerArrivalScreenActivity.class);
        intent.putExtra(KEY_TAG_KEY,keyTag);
        intent.putExtra(TEZ_TICKET_KEY, tezTicket);
        return intent;
    }


}

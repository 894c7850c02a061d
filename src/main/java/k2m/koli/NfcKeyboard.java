/*
 * Runs a dialog-style screen that identifies a VIP sticker by reading its NFC tag or by typing its
 * nine-digit number (or, when enabled, a phone number) on an on-screen numpad, and can write
 * encoded car data to the tag. The launch intent picks one of five modes: read mode returns the
 * sticker number and any decoded car, while write and update modes encode the car with the sticker
 * number and write it. NFC callbacks from the base class drive the flow and share tmpNfcTag,
 * forceWrite and the sticker field. Each outcome goes back through setResult before finish.
 */
package k2m.koli;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import k2m.koli.dialog.CountryCodeDialogFragment;
import k2m.koli.nfc.NfcReaderWriterActivity;
import k2m.koli.utils.Config;
import k2m.koli.utils.CountryCode;
import k2m.koli.utils.PhoneFormatterNew;
import k2m.koli.utils.UserInteraction;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

import org.ndeftools.Message;
import org.ndeftools.wellknown.TextRecord;

import pl.selvario.model.ModelNfcCar;

public class NfcKeyboard extends NfcReaderWriterActivity implements
		KeyboardNumpad.KeyboardNumpadCallback, CountryCodeDialogFragment.CountryCodeCallback{

	public static final String TAG = NfcKeyboard.class.getSimpleName();
	/**
	 * Set in onResume and cleared in onPause, so other code can check whether this screen is in
	 * the foreground.
	 */
	public static boolean active = false;

	/*
	 * ********************* Intent KEYS *********************
	 */
	public static String KEY_EXTRA_STICKER = "KEY_EXTRA_STICKER";
	public static String KEY_EXTRA_PHONE = "KEY_EXTRA_PHONE";
	public static String KEY_EXTRA_MODE_NFC = "KEY_EXTRA_MODE_NFC";
	public static String KEY_EXTRA_STICKER_NFC = "KEY_EXTRA_STICKER_NFC";
	public static final String KEY_EXTRA_CAR_NFC = "KEY_EXTRA_CAR_NFC";
	public static final String KEY_EXTRA_EMPTY_STICKER = "KEY_EXTRA_EMPTY_STICKER";
	public static final String KEY_EXTRA_WITH_PHONE = "KEY_EXTRA_WITH_PHONE";
	public static final String KEY_EXTRA_FORCE_WRITE = "KEY_EXTRA_FORCE_WRITE";
	public static final String KEY_EXTRA_TEXT_INFO = "KEY_EXTRA_TEXT_INFO";

	/**
	 * Read mode only returns what the tag holds. Write modes need a car extra and may take the
	 * sticker number from the keypad. Update modes also get the expected sticker number as an
	 * extra and compare it with the tag before writing.
	 */
	public static final int MODE_READ_NFC = 1;
	public static final int MODE_WRITE_NFC = 2;
	public static final int MODE_UPDATE_NFC = 3;
	public static final int MODE_UPDATE_SEND_NFC = 4;
	public static final int MODE_WRITE_SEND_NFC = 5;
	/*
	 * ********************* VARIABLE DECLARATION *********************
	 */

	private TextView tvInfo, etSticker, tvHeader;
	private Button btOK;
	protected Message message;

	private EditText etPhone;
	private RadioGroup rg;
	private RadioButton radioXpress, radioPhone;
	private ImageView btClose;
	private Button btCountry;
	private PhoneFormatterNew phoneFormatter;
	private int mode;
	private ModelNfcCar nfcCar;
	private RelativeLayout progressBar;
	
	/**
	 * Reset alongside the sticker field and saved across recreation.
	 */
	private String pinString = "";
	/**
	 * Set after the user is first warned about a number mismatch or an empty or non-NDEF tag. It
	 * lets the next tag tap in the empty and non-NDEF handlers, and in update mode with an
	 * unreadable tag, go ahead with the write.
	 */
	private boolean forceWrite = false;
	/**
	 * Sticker number from the last tag read or last message built; reset to 0 at the start of each
	 * read, and any value below 100000000 counts as no valid number.
	 */
	private Long tmpNfcTag = new Long(0l);
	private boolean isWithPhone = false;
	private boolean isSticker = true;

	/**
	 * Index into the phone code list chosen in the country dialog; -1 means none chosen yet.
	 */
	private int selectedCountry = -1;

	/**
	 * ******************* onCreate() ********************
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(Config.getThemeDialog());
		setContentView(R.layout.nfc_keyboard);
		setDetecting(true);

		// Mode defaults to read when the launcher passes no mode extra.
		mode = getIntent().getIntExtra(KEY_EXTRA_MODE_NFC, MODE_READ_NFC);
		Log.v(TAG, "mode:" + mode);

		rg = (RadioGroup) findViewById(R.id.radioGroup);
		etSticker = (EditText) findViewById(R.id.phoneNoTextView);
		tvInfo = (TextView) findViewById(R.id.tvInfo);
		btOK = (Button) findViewById(R.id.button_ok);
		btClose = (ImageView) findViewById(R.id.close_keyboard);
		btCountry = (Button) findViewById(R.id.buttonCountry);
		etPhone = (EditText) findViewById(R.id.phoneNoEditText);
		
		isWithPhone = getIntent().getBooleanExtra(KEY_EXTRA_WITH_PHONE, false);
		// Phone mode shows the sticker/phone radio group; otherwise only the sticker field is
		// offered.
		if(isWithPhone){
			prepareRadioGroup();
		} else {
			rg.setVisibility(View.GONE);
			prepareStickerEdit();
		}
		
		progressBar = (RelativeLayout) findViewById(R.id.progressBar);
		
		tvHeader = (TextView) findViewById(R.id.tvHeader);
		
		
		if (Config.getTheme() == R.style.Theme_Dark) {
			Utils.textViewGradient(tvHeader);
		}

		// OK stays disabled until keyboardNumpadAddChar sees a complete entry.
		btOK.setEnabled(false);
		btOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// Sticker mode returns the typed number as a long, and parsing works because OK is
				// enabled only at nine characters; phone mode returns the formatter's number to
				// send.
				if(isSticker){
					intent.putExtra(KEY_EXTRA_STICKER,
							Long.parseLong(etSticker.getText().toString()));
					setResult(RESULT_OK, intent);
					finish();
				} else {
					intent.putExtra(KEY_EXTRA_PHONE, phoneFormatter.getPhoneToSend());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

		
		tvHeader.setText(R.string.header_nfc_read);

		// Read mode keeps the read header and waits for a tag with the numpad active.
		if(mode != MODE_WRITE_NFC && mode != MODE_WRITE_SEND_NFC){
			// Update modes expect a tag right away, so the numpad and OK are hidden, progress is
			// shown, and the sticker field is filled from the extra and locked for the later
			// comparison.
			if(mode == MODE_UPDATE_NFC || mode == MODE_UPDATE_SEND_NFC) {
				nfcCar = getIntent().getParcelableExtra(KEY_EXTRA_CAR_NFC);
				tvHeader.setText(getString(R.string.update_vip_sticker_));
				if(mode			== MODE_UPDATE_NFC){
					tvInfo.setText(getString(R.string.place_tablet_near_sticker));
				} else if(mode == MODE_UPDATE_SEND_NFC){
					tvInfo.setText(getString(R.string.sticker_needs_update));
				}
				findViewById(R.id.keyboardNumeric).setVisibility(View.GONE);
				btOK.setVisibility(View.GONE);
				
				showProgressDialog();
				
				etSticker.setText(getIntent().getStringExtra(KEY_EXTRA_STICKER_NFC));
				etSticker.setEnabled(false);
			}
			
		} else {
			// Write modes dereference the car extra here, so launching them without
			// KEY_EXTRA_CAR_NFC fails in onCreate.
			nfcCar = getIntent().getParcelableExtra(KEY_EXTRA_CAR_NFC);
			Log.v(TAG, "plate:"
					+ nfcCar.getPlate());
			Log.v(TAG, "values:"
					+ nfcCar.getVipCarValues().size());
			Log.v(TAG, "vips:"
					+ nfcCar.getVips().size());
		}
		
		// The empty-sticker flag overrides the header and info text chosen above for any mode.
		if(getIntent().getBooleanExtra(KEY_EXTRA_EMPTY_STICKER, false) == true){
			tvHeader.setText(getString(R.string.vip_sticker));
			tvInfo.setText(getString(R.string.sticker_no_data));
		}
		
		// Restoring after the intent setup means the saved mode, car, text and forceWrite win over
		// the intent extras on recreation.
		if (savedInstanceState != null) {
			pinString = savedInstanceState.getString("pinString");
			etSticker.setText(savedInstanceState.getString("pinEdittext"));
			forceWrite = savedInstanceState.getBoolean(KEY_EXTRA_FORCE_WRITE);
			tvInfo.setText(savedInstanceState.getString(KEY_EXTRA_TEXT_INFO));
			mode = savedInstanceState.getInt(KEY_EXTRA_MODE_NFC);
			nfcCar = savedInstanceState.getParcelable(KEY_EXTRA_CAR_NFC);
		}

		// The numpad is given this activity as its KeyboardNumpadCallback, so key presses arrive
		// in the keyboardNumpad methods below.
		@SuppressWarnings("unused")
		KeyboardNumpad keyboardNumpad = new KeyboardNumpad(
				findViewById(R.id.keyboardNumeric), this, 2);

		btClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// Appending an empty string leaves the text unchanged but re-runs the OK-button check
		// against restored input.
		keyboardNumpadAddChar("");
	}

	/**
	 * Switches input to the sticker number, clearing both fields and pinString so no stale digits
	 * carry over.
	 */
	private void prepareStickerEdit() {
		isSticker = true;
		etPhone.setText("");
		btCountry.setVisibility(View.GONE);
		etPhone.setVisibility(View.GONE);
		etSticker.setVisibility(View.VISIBLE);
		// Posting the change queues the masking on the view's UI thread after the current setup,
		// so typed digits show as password dots.
		etSticker.post(() -> etSticker.setTransformationMethod(PasswordTransformationMethod.getInstance()));
		etSticker.setText("");
		pinString = "";
		etSticker.requestFocus();
	}
	
	/**
	 * Switches input to the phone number and shows the country button; the phone text is kept, but
	 * the sticker text is cleared.
	 */
	private void preparePhoneEdit(){
		isSticker = false;
		etSticker.setVisibility(View.GONE);
		etSticker.setText("");
		btCountry.setVisibility(View.VISIBLE);
		etPhone.setVisibility(View.VISIBLE);
		etPhone.requestFocus();
	}
	
	private void prepareRadioGroup(){
		rg.setVisibility(View.VISIBLE);
		findViewById(R.id.tvHeader).setVisibility(View.GONE);
		radioXpress = (RadioButton) findViewById(R.id.radioSticker);
		radioPhone = (RadioButton) findViewById(R.id.radioPhone);
		Utils.setTvGradient(radioXpress);
		Utils.setTvGradient(radioPhone);
		// The listener is attached before the default sticker option is checked, so that first
		// check already runs prepareStickerEdit.
		rg.setOnCheckedChangeListener((group, checkedId) -> {
            if(checkedId == R.id.radioSticker){
                prepareStickerEdit();
            } else if (checkedId == R.id.radioPhone) {
                preparePhoneEdit();
            }
        });
		// With no country chosen, the formatter starts from the device culture name instead of a
		// list entry.
		ArrayList<String> codeList = new ArrayList<>(PhoneFormatterNew.getPhoneCodes());
		if (selectedCountry != -1) {
			phoneFormatter = new PhoneFormatterNew(1, codeList.get(selectedCountry).split(" ")[0]);
		} else {
			phoneFormatter = new PhoneFormatterNew(1,
					CompanyData.getAndroidCultureName());
		}
		/// default selected
		radioXpress.setChecked(true);
		// Both fields get TYPE_NULL so text comes from the numpad, not from system key input.
		etSticker.setInputType(InputType.TYPE_NULL);
		btCountry.setText(CountryCode.getCountryCodes().get(
				phoneFormatter.currentCountry).toString());
		btCountry.setOnClickListener(countryButtonOnClickListener);

		etPhone.addTextChangedListener(phoneWatcher);
		etPhone.setInputType(InputType.TYPE_NULL);
	}
	
	@Override
	public void onCountryCodeSuccess(int selectedCountry){
		this.selectedCountry = selectedCountry;
		// A fresh formatter is built for the chosen country, then swapped below when codes must be
		// grouped.
		phoneFormatter = new PhoneFormatterNew(1, "", selectedCountry);
		final String country_code = ((CountryCode) CountryCode.getCountryCodes()
				.get(phoneFormatter.currentCountry)).country_code;
		// Any code starting with 1 is shown as the US entry, and codes starting 77 or 76 as the RU
		// entry, carrying the typed phone into the replacement formatter.
		if (country_code.charAt(0) == '1') {
			String phone = phoneFormatter.getPhone();
			phoneFormatter = new PhoneFormatterNew(1, "",
					CountryCode.getCodePosition("US"));
			phoneFormatter.setPhone(phone);
			btCountry.setText(CountryCode.getCountryCodes()
					.get(phoneFormatter.currentCountry).toString());
		} else if (country_code.charAt(0) == '7'
				&& country_code.length() > 1
				&& (country_code.charAt(1) == '7' || country_code
				.charAt(1) == '6')) {
			String phone = phoneFormatter.getPhone();
			phoneFormatter = new PhoneFormatterNew(1, "",
					CountryCode.getCodePosition("RU"));
			phoneFormatter.setPhone(phone);
			btCountry.setText(CountryCode.getCountryCodes()
					.get(phoneFormatter.currentCountry).toString());
		} else {
			btCountry.setText(CountryCode.getCountryCodes()
					.get(phoneFormatter.currentCountry).toString());
		}
		// The field is refilled from the formatter, so the text watcher sees text already in its
		// format.
		etPhone.setText(phoneFormatter.getPhoneNumber());
		etPhone.requestFocus();
	}

	@Override
	public void onCountryCodeFailure(){
	}
	
	@Override
	public void onCountryCodeClose(){
		
	}
	
	/**
	 * Hides the soft keyboard and opens the country dialog on the back stack; the choice returns
	 * through onCountryCodeSuccess.
	 */
	private View.OnClickListener countryButtonOnClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			Utils.hideKeyboard(etPhone, NfcKeyboard.this);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.addToBackStack(null);
			CountryCodeDialogFragment dialogFragment = CountryCodeDialogFragment
					.newInstance(NfcKeyboard.this);
			dialogFragment.show(ft, "CountryCodeDialogFragment");
		}
	};

	/**
	 * Keeps the phone field in the formatter's layout as numpad input changes it.
	 */
	TextWatcher phoneWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			// reformat only when the text differs from the formatted number
			if (!s.toString().equals(phoneFormatter.getPhone())) {
				// The previous formatted phone is passed with the new text so the formatter can
				// work out the edit.
				String phone = phoneFormatter.getPhone();
				phoneFormatter.clrPhoneNo();
				phoneFormatter.setPhone(s.toString(), phone);
				if (s.length() != phoneFormatter.getPhone().length()) {
					// The watcher removes itself while it rewrites the field; otherwise setText
					// would call onTextChanged again and recurse.
					etPhone.removeTextChangedListener(this);
					// Text with an asterisk is masked, so the obscured form is shown instead of
					// the plain number.
					if (s.toString().contains("*")) {
						etPhone.setText(phoneFormatter.getObscuredPhone());
					} else {
						etPhone.setText(phoneFormatter.getPhone());
					}
					etPhone.addTextChangedListener(this);
				}
			}
			// The cursor is moved to the end after every change because input only ever appends or
			// deletes at the end.
			etPhone.setSelection(etPhone.length());
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * ********************* ACTIVITY LIFECYCLE *********************
	 */

	@Override
	protected void onResume() {
		active = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		active = false;
		super.onPause();
	}

	/**
	 * Keys match those read in onCreate; the mode and car are saved so a recreated screen keeps
	 * its write context.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("pinString", pinString);
		savedInstanceState.putString("pinEdittext", etSticker.getText()
				.toString());
		savedInstanceState.putBoolean(KEY_EXTRA_FORCE_WRITE, forceWrite);
		savedInstanceState.putString(KEY_EXTRA_TEXT_INFO, tvInfo.getText()
				.toString());
		savedInstanceState.putInt(KEY_EXTRA_MODE_NFC, mode);
		savedInstanceState.putParcelable(KEY_EXTRA_CAR_NFC, nfcCar);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * ********************* KEYBOARD HANDLERS *********************
	 */

	@Override
	public void keyboardNumpadAddChar(String character) {
		// Each numpad press appends to whichever field is active, then re-checks whether OK can be
		// enabled.
		if(isSticker){
			String pin = etSticker.getText().toString() + character;
			etSticker.setText(pin);
			// OK is enabled only while the sticker number has exactly 9 digits.
			btOK.setEnabled(pin.length() == 9);
		} else {
			String tel = etPhone.getText().toString() + character;
			etPhone.setText(tel);
			// In phone mode this only enables OK; disabling happens in the delete handler.
			if (phoneFormatter.validateNumber()) {
				btOK.setEnabled(true);
			}
		}
	}

	@Override
	public void keyboardNumpadDeleteChar() {
		// Deletes one trailing character, then re-runs the add check with an empty string to
		// refresh OK.
		if(isSticker){
			String pin = etSticker.getText().toString();
			if (pin.length() > 0) {
				etSticker.setText(pin.substring(0, pin.length() - 1));
				if (pinString.length() > 0) {
					pinString = pinString.substring(0, pin.length() - 1);
				}

			}

			// Fewer than nine characters left, such as eight after deleting from nine, disables
			// OK.
			if (etSticker.length() != 9) {
				btOK.setEnabled(false);
			}
			keyboardNumpadAddChar("");
		} else {
			String tel = etPhone.getText().toString();
			if (tel.length() > 0) {
				etPhone.setText(tel.substring(0, tel.length() - 1));
			}
			// If the shorter phone no longer validates, OK is disabled.
			if (!phoneFormatter.validateNumber()) {
				btOK.setEnabled(false);
			}
			keyboardNumpadAddChar("");
		}
	}

	@Override
	public void keyboardNumpadOK() {
		// The numpad's own OK key clears the active field instead of submitting; only the button
		// wired in onCreate returns a result.
		if(isSticker){
			etSticker.setText("");
			pinString = "";
		} else {
			etPhone.setText("");
		}
		btOK.setEnabled(false);
		keyboardNumpadAddChar("");
	}

	@Override
	public void keyboardNumpadDeleteCharLongPress() {
		
	}

	/**
	 * ******************* onDestroy() ********************
	 */
	@Override
	public void onDestroy() {
		// On smartphones the window handed to UserInteraction is cleared so it is not held after
		// this screen ends.
		if(MainScreenActivity.smartphone){
			UserInteraction.Companion.setWindow(null);
		}
		super.onDestroy();
	}
	
	/**
	 * Decodes the first record of the first message to get a sticker number and, for encoded
	 * records, a car, then acts per mode. Every path that stays on screen hides the progress
	 * overlay, and success paths finish.
	 */
	@Override
	protected void readRawNdefMessages(NdefMessage[] msgs) {
		showProgressDialog();

		// Without a first message holding a first record, the tag counts as an incorrect sticker.
		if (msgs.length > 0 && msgs[0] != null && msgs[0].getRecords().length > 0
				&& msgs[0].getRecords()[0] != null) {
			NdefRecord record = msgs[0].getRecords()[0];
			byte[] payload = record.getPayload();
			int keyId;
			try {
				// The first byte of the record ID picks the key; if reading it throws, as for the
				// empty ID createNfcMessage writes, the last key is used, the same one used for
				// encoding.
				keyId = ByteBuffer.wrap(record.getId()).get();
				Log.v(TAG, "KeyId:" + keyId);
			} catch (Exception e) {
				e.printStackTrace();
				keyId = Config.vipKey.length - 1;
			}
			ModelNfcCar car = null;
			tmpNfcTag = 0l;
			if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
				/*
				 * Text record status byte:
				 * bit_7 defines encoding bit_6 reserved for future use, must be 0
				 * bit_5..0 length of IANA language code
				 */
				String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8"
						: "UTF-16";
				// The low six status bits give the language-code length, so with status byte 2 and
				// "en" the text starts at index 3.
				int languageCodeLength = payload[0] & 0x3f;
				try {
					String text = new String(payload,
							languageCodeLength + 1, payload.length
							- languageCodeLength - 1, textEncoding);
					// Only a 12-character text starting with TEZ counts, for example
					// "TEZ123456789" giving 123456789; a non-numeric rest is caught and leaves
					// tmpNfcTag at 0.
					if (text.length() == 12
							&& text.startsWith("TEZ")) {
						tmpNfcTag = Long.parseLong(text.replace("TEZ", ""));
					}
				} catch (UnsupportedEncodingException | NumberFormatException e) {
					e.printStackTrace();
				}
			} else if (record.getTnf() == NdefRecord.TNF_UNKNOWN) {
				// Skips three bytes, the status byte plus the two-byte language code that
				// createNfcMessage writes before the encoded car.
				try {
					car = ModelNfcCar.parseEncodedBytes(Arrays
									.copyOfRange(payload, 3, payload.length),
							Config.vipKey[keyId]);
					tmpNfcTag = car.getNfcTag();
					Log.v(TAG, "nfctag:"
							+ car.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			switch (mode) {
				case MODE_READ_NFC:

					// 100000000 is the smallest nine-digit number, so 0 or any shorter number
					// means no valid sticker.
					if (tmpNfcTag < 100000000) {
						((TextView) findViewById(R.id.tvInfo))
								.setText(getString(R.string.sticker_unreadable));
						hideProgressDialog();
						return;
					}

					Intent intent = new Intent();
					intent.putExtra(KEY_EXTRA_STICKER, tmpNfcTag);
					if(car != null){
						intent.putExtra(KEY_EXTRA_CAR_NFC, car);
					}
					setResult(RESULT_OK, intent);
					finish();
					break;

				case MODE_WRITE_NFC:
				case MODE_WRITE_SEND_NFC:
				case MODE_UPDATE_NFC:
				case MODE_UPDATE_SEND_NFC:
					// In write modes an unreadable tag falls back to the typed sticker number when
					// one was entered.
					if ((mode == MODE_WRITE_NFC || mode == MODE_WRITE_SEND_NFC) && tmpNfcTag < 100000000 && etSticker.getText().toString().length() > 0) {
						tmpNfcTag = Long.parseLong(etSticker.getText().toString());
					}
					if (tmpNfcTag < 100000000) {
						if(mode == MODE_WRITE_NFC || mode == MODE_WRITE_SEND_NFC){
							((TextView) findViewById(R.id.tvInfo)).setText(getString(R.string.cant_read_sticker_enter));
							hideProgressDialog();
						}	else {
							// In update modes a mismatch between the typed number and the unread
							// tag value warns once and sets forceWrite; on the next tap the typed
							// number is written.
							if(Long.parseLong(etSticker.getText().toString()) != tmpNfcTag && !forceWrite){
								forceWrite = true;
								tvInfo.setText(getString(R.string.make_sure_sticker_number_));
								hideProgressDialog();
								return;
							}
							
							try {
								write(createNfcMessage(Long.parseLong(etSticker.getText().toString())), getIntent());
							} catch (Exception e) {
								((TextView) findViewById(R.id.tvInfo)).setText(getString(R.string.error_writing_sticker_try_again));
								hideProgressDialog();
							}
						}
						return;
					}

					Log.v(TAG, "Mode:" + mode + "," + tmpNfcTag);
					// With a readable tag, update modes write only when the tag number equals the
					// expected one; otherwise they warn and stop, whatever forceWrite holds.
					if(mode == 3 || mode == 4){
						if(Long.parseLong(etSticker.getText().toString()) != tmpNfcTag){
							forceWrite = true;
							tvInfo.setText(getString(R.string.make_sure_sticker_number_));
							hideProgressDialog();
							return;
						}
					}
					try {
						write(createNfcMessage(tmpNfcTag), getIntent());
					} catch (Exception e) {
						((TextView) findViewById(R.id.tvInfo)).setText(getString(R.string.error_writing_sticker_try_again));
						hideProgressDialog();
					}
					break;
			}
		} else {
			tvInfo.setText(getString(R.string.incorrect_sticker));
			hideProgressDialog();
		}
	}
	
	/**
	 * An empty tag is reported in read mode; in other modes a nine-digit typed number is written
	 * only on the second tap, after the first tap sets forceWrite and warns.
	 */
	@Override
	protected void readEmptyNdefMessage() {
		if(mode == MODE_READ_NFC){
			tvInfo.setText(getString(R.string.vip_sticker_empty));
		} else {
			Long stickerNumber = 0l;
			if(etSticker.getText().toString().length() > 0){
				stickerNumber = Long.parseLong(etSticker.getText().toString());
			}

			// Empty or short input gives 0 or a number below the nine-digit minimum, so the user
			// is asked to enter the number.
			if (stickerNumber < 100000000) {
				Toast.makeText(this, getString(R.string.cant_read_sticker_enter),
						Toast.LENGTH_SHORT).show();
			} else {
				if(forceWrite){
					try {
						write(createNfcMessage(stickerNumber), getIntent());
					} catch (Exception e) {
						((TextView) findViewById(R.id.tvInfo)).setText(getString(R.string.error_writing_sticker_try_again));
					}
				} else {
					forceWrite = true;
					tvInfo.setText(getString(R.string.make_sure_sticker_number_));
				}
			}
		}
	}

	@Override
	protected void readNonNdefMessage() {
		if(mode == MODE_READ_NFC){
			tvInfo.setText(getString(R.string.error_reading_sticker_try_again));
		} else {
			Long stickerNumber = 0l;
			if(etSticker.getText().toString().length() > 0){
				stickerNumber = Long.parseLong(etSticker.getText().toString());
			}
			if (stickerNumber < 100000000) {
				Toast.makeText(this, getString(R.string.cant_read_sticker_enter),
						Toast.LENGTH_SHORT).show();
			} else {
				if(forceWrite){
					try {
						write(createNfcMessage(stickerNumber), getIntent());
					} catch (Exception e) {
						((TextView) findViewById(R.id.tvInfo)).setText(getString(R.string.error_writing_sticker_try_again));
					}
				} else {
					forceWrite = true;
					tvInfo.setText(getString(R.string.make_sure_sticker_number_));
				}
			}
			
		}
	}

	@Override
	protected NdefMessage createNdefMessage() {
		Message message = new Message();
		TextRecord record = new TextRecord();
		record.setEncoding(Charset.forName("UTF-8"));
		record.setLocale(Locale.ENGLISH);
		// The typed number, when present, replaces the car's tag number before the car is written
		// as a plain English text record.
		if(etSticker.getText().toString().length() != 0){
			nfcCar.setNfcTag(Long.parseLong(etSticker.getText().toString()));
		}
		record.setText(nfcCar.toString());
		message.add(record);
		return message.getNdefMessage();
	}

	private NdefMessage createNfcMessage(Long tez) throws Exception {
		// tmpNfcTag is updated here so writeNdefSuccess can return the number actually written.
		nfcCar.setNfcTag(tez);
		tmpNfcTag = tez;
		// The last key is always used for writing, so reads of these records fall back to that key
		// through their empty ID.
		byte[] encryptedBytes = nfcCar.toEncodedBytes(Config.vipKey[Config.vipKey.length - 1]);
		
		String lang = "en";
		byte[] textBytes = lang.getBytes("UTF-8");
		int langLength = textBytes.length;
		int textLength = encryptedBytes.length;

		// The layout is one status byte, two bytes of "en", then the encoded car; with a 40-byte
		// encoding the payload is 43 bytes. The status byte stores only the length 2, leaving bit
		// 7 clear for UTF-8.
		byte[] payload = new byte[1 + langLength + textLength];

		// set status byte (see NDEF spec for actual bits)
		payload[0] = (byte) langLength;

		// copy language string
		System.arraycopy(textBytes, 0, payload, 1, langLength);

		// copy encoded car data
		System.arraycopy(encryptedBytes, 0, payload, 1 + langLength,
				textLength);

		Log.v(TAG, "payload size write:" + payload.length);
		// An unknown-TNF record with no type and an empty ID is what readRawNdefMessages decodes
		// through its TNF_UNKNOWN branch.
		NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, null,
				new byte[0], payload);

		Log.v(TAG, "payload size write:" + Arrays.toString(record.getPayload()));

		NdefMessage msg = new NdefMessage(new NdefRecord[] { record });
		return msg;
	}

	@Override
	protected void onNfcStateChange(boolean enabled) {
	}

	@Override
	protected void onNfcFeatureNotFound() {

	}

	@Override
	protected void onNfcStateEnabled() {

	}

	@Override
	protected void onNfcStateDisabled() {

	}

	@Override
	protected void writeNdefFailed(Exception e) {
		// Each write failure shows its own message and hides progress while keeping the screen
		// open, so the user can tap the tag again.
		tvInfo.setText(getString(R.string.error_writing_sticker_try_again));
		hideProgressDialog();
	}

	@Override
	public void writeNdefNotWritable() {
		tvInfo.setText(getString(R.string.sticker_not_writable));
		hideProgressDialog();
	}

	@Override
	public void writeNdefTooSmall(int required, int capacity) {
		tvInfo.setText(getString(R.string.not_enough_space_sticker));
		hideProgressDialog();
	}

	@Override
	public void writeNdefCannotWriteTech() {
		tvInfo.setText(getString(R.string.unsupported_sticker));
		hideProgressDialog();
	}

	@Override
	protected void writeNdefSuccess() {
		// Only a completed write returns a result from the write and update modes.
		ValetToast.Companion.makeText(this, getString(R.string.sticker_update_success), Toast.LENGTH_SHORT).show();
		Intent intent = new Intent();
		// Returns the sticker number last encoded for writing.
		intent.putExtra(KEY_EXTRA_STICKER, tmpNfcTag);
		setResult(RESULT_OK, intent);
		hideProgressDialog();
		finish();
	}

	/**
	 * The progress overlay is a layout in this screen, not a separate dialog, so showing and
	 * hiding it only toggles visibility.
	 */
	public void showProgressDialog() {
		progressBar.setVisibility(View.VISIBLE);
		Log.v(TAG, "showProgressDialog");
	}

	public void hideProgressDialog() {
		progressBar.setVisibility(View.GONE);
		Log.v(TAG, "hideProgressDialog");
	}

}

/*
 * Builds the rows of an arrival-entry form in code, appends them to the parent LinearLayout given
 * to the constructor, and keeps a reference to each created view so callers can later fill, read,
 * enable, hide or focus it. Each generate method creates one row and adds it to llParent, so rows
 * appear in call order, and accessors for a row work only after that row exists; some return
 * defaults or do nothing when it is missing, while others dereference the view directly. Phone
 * entry runs through one shared phoneFormatter, which the country button, the text watcher, the
 * getters and validation all read. A valid number swaps the check-in icon, shows the new-VIP
 * checkbox and notifies PhoneValidCallback. enableVirtualCarMode toggles a flag that hides
 * car-specific rows, defers check-in button visibility and switches the driver picker to the
 * bellman list.
 */
package k2m.koli.components;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import k2m.koli.BagInventoryActivity;
import k2m.koli.CarData;
import k2m.koli.CarInventoryActivity;
import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.dialog.ListDialog;
import k2m.koli.dialog.NewArrivalDialogFragment;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.CustomList;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.utils.Config;
import k2m.koli.utils.CountryCode;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.ExtensionsKt;
import k2m.koli.utils.PhoneFormatterNew;
import k2m.koli.utils.Utils;

/**
 * Используется для генерирования полей и задания поведения общих полей
 */
@SuppressWarnings("deprecation")
public class UniversalFieldsHelper extends ArrivalFieldsHelper {
	public static final int BUTTON_TEXT_SIZE = 15;
	public static final int CHECK_IN_BUTTON_WIDTH_DP = 58;
	/**
	 * Maximum character count given to initializeEditTextAsGeneric for the last name, and reused
	 * for the first name, spot and car plate fields.
	 */
	public static final int LAST_NAME_FIELD_LENGTH = 20;
	private static final int CHECK_IN_BUTTON_PADDING_DP = 5;
	private static final int CHECK_IN_BUTTON_PADDING_LEFT_DP = 2;
	private static final int CHECK_IN_BUTTON_MARGIN_DP = 3;
	private static final int CHECK_IN_BUTTON_TABLET_TEXT_SIZE_DP = 20;
	private static final int CHECK_IN_BUTTON_PHONE_TEXT_SIZE_DP = 14;
	private static final String CHECK_IN_BUTTON_TEXT_COLOR = "#2f2f2f";
	/**
	 * Minimum plate text length at which the search icon appears; shorter text removes the icon,
	 * which also turns off the touch-to-search area because the touch handler needs a right
	 * drawable.
	 */
	private static final int PLATE_SEARCH_MIN_LENGTH = 3;
	static final int EDIT_TEXT_SIZE = 16;
	static final int PHONE_LABEL_TEXT_SIZE = 16;
	static final int TABLET_LABEL_TEXT_SIZE = 17;
	/**
	 * Passed to initializeEditTextAsGeneric for the ticket field, and used again as the
	 * LengthFilter cap in setIsVTicket when the ticket is not a VTicket.
	 */
	private static final int TICKET_FIELD_LENGTH = 4;
	private static final int COUNTRY_BUTTON_MARGIN_DP = 1;
	private static final int COUNTRY_BUTTON_TABLET_WIDTH_DP = 100;
	private static final int COUNTRY_BUTTON_LANDSCAPE_WIDTH_DP = 70;
	private static final int COUNTRY_BUTTON_PHONE_WIDTH_DP = 80;
	private static final int BAGGAGE_BUTTON_WIDTH_DP = 64;

	private NoSelectionEditText etTicket;
	private NoSelectionEditText etTezCode;
	private NoSelectionEditText etLastName;
	private NoSelectionEditText etFirstName;
	private NoSelectionEditText etSpot;
	private NoSelectionEditText etCarPlate;
	private Button btSave;
	private CheckInButton checkInButton;
	private LinearLayout llTezCode;
	private LinearLayout llPhone;
	private PhoneFormatterNew phoneFormatter;
	private Button btCountry;
	private Button btScanTezTicket;
	private NoSelectionEditText etPhone;
	private LinearLayout llPaper;
	private CheckBox cbPaper;
	private LinearLayout llXPRESSStickerContainer;
	private CheckBox cbMakeXPRESSSticker;
	private Button btXPRESSSticker;
	private CheckBox cbDisableRoomBilling;
	private ImageView ivPhoneCheck;
	private ListButton lbCheckInDriver;
	private LinearLayout llDamages;
	private Spinner sPricing;
	private PhoneValidCallback callback;
	private PlateSearchCallback plateSearchCallback;
	/**
	 * Set only by setIsVTicket; true means the ticket field was filled from outside, stripped of
	 * its length cap and disabled.
	 */
	private boolean isVTicket;
	/**
	 * Symbol filter kept from generateTicketField so setIsVTicket and clearTicketLengthFilter can
	 * rebuild the filter array. setFilters replaces the whole array, so this filter has to be
	 * included each time or symbol checking would be lost. It stays null until generateTicketField
	 * runs.
	 */
	private InputFilter ticketAdditionalFilter;
	private LinearLayout llCarInfo;
	private Context context;
	private LinearLayout llParent;
	/**
	 * Written by setNewVip as the last requested state, and forced to false while an NFC tag is
	 * shown; getNewVipChecked reads the checkbox rather than this flag.
	 */
	private boolean isNewVip;
	private TextView tvDamagesCount;
	private ImageView carPlateLoader;
	private Button btReservation;
	private TextView tvNfcTag;
	private TextView tvBaggage;
	private View vAddNewBaggage;
	private ListDialog.ListDialogCallback checkInDriverListCallback;
	private ImageView ivDamagesCountProgress;
	/**
	 * Copy of CompanyData's active price list, made in generatePricingField or lazily in
	 * setPricingValue; setPricingValue searches and appends to this copy to compute spinner
	 * positions.
	 */
	private ArrayList<ModelPrice> priceList;
	private View vDamages;
	/**
	 * Visibility the check-in button gets when virtual car mode ends. setCheckInVisibility updates
	 * it while the mode is on, and enableVirtualCarMode saves it when the mode starts.
	 */
	private int checkInButtonLastVisibility;
	/**
	 * Read at click time by onCheckInDriverClickListener and by setCheckInVisibility, so changing
	 * it through enableVirtualCarMode affects later clicks without rebinding anything.
	 */
	private boolean isVirtualCarModeEnabled = false;
	/**
	 * Values kept for the plate, first name and last name even when their fields were never
	 * generated, so the getters still return what the setters last received.
	 */
	private String carPlate;
	private String firstName;
	private String lastName;
	private View vShowBaggageState;
	/**
	 * Only stores the context, parent and callbacks; no views exist until the generate methods
	 * run. The check-in visibility defaults to VISIBLE, so leaving virtual mode before ever
	 * entering it shows the button.
	 */
	public UniversalFieldsHelper(Context context,
								 LinearLayout llParent,
								 PhoneValidCallback callback,
								 PlateSearchCallback plateSearchCallback) {
		checkInButtonLastVisibility = View.VISIBLE;
		this.context = context;
		this.llParent = llParent;
		this.callback = callback;
		this.plateSearchCallback = plateSearchCallback;
	}

	/**
	 * Generate fields for entering ticket value
	 *
	 * @param ticketType                reservation button is not added when it is 1
	 * @param allowedSymbolsFilter      filter for allowed symbols
	 * @param ticketFocusChangeListener
	 * @param btReservationListener
	 * @param saveListener
	 * @param checkInListener
	 */
	public void generateTicketField(int ticketType,
									InputFilter allowedSymbolsFilter,
									OnFocusChangeListener ticketFocusChangeListener,
									OnClickListener btReservationListener,
									OnClickListener saveListener,
									OnClickListener checkInListener,
									TextWatcher smsTextWatcher) {
		// Builds the ticket row in this order: the ticket field always; the reservation button
		// when reservation is enabled for the company and ticketType is not 1; the check-in
		// button; and on smartphones the save button. Views are added in that order, which is
		// their order in the row.
		LinearLayout llTicketFieldLine = initializeRowContainer(context);
		etTicket = initializeEditTextAsGeneric(context, allowedSymbolsFilter, ticketFocusChangeListener,
				TICKET_FIELD_LENGTH, InputType.TYPE_CLASS_NUMBER);
		etTicket.setHint(R.string.ticket_no_label);
		etTicket.setId(R.id.ticketEditText);
		// Tag 1 is the key setFocus uses to find this field again from
		// NewArrivalDialogFragment.focusTag; the other fields use tags 2 to 7 the same way.
		etTicket.setTag(Integer.valueOf(1));
		etTicket.setTextSize(TypedValue.COMPLEX_UNIT_DIP, EDIT_TEXT_SIZE);
		llTicketFieldLine.addView(etTicket);

		if (CompanyData.getIsReservationEnabled() && ticketType != 1) {
			initializeBtReservation(btReservationListener);
			llTicketFieldLine.addView(btReservation);
		}

		initializeCheckInButton(checkInListener);
		llTicketFieldLine.addView(checkInButton);
		if (MainScreenActivity.smartphone) {
			initializeBtSave(saveListener);
			llTicketFieldLine.addView(btSave);
			// On smartphones only, the caller's SMS text watcher observes ticket edits; on tablets
			// it is never attached and btSave stays null.
			etTicket.addTextChangedListener(smsTextWatcher);
		}

		llParent.addView(llTicketFieldLine);
		// Stored last, so the filter is available to setIsVTicket and clearTicketLengthFilter only
		// after the row is built.
		ticketAdditionalFilter = allowedSymbolsFilter;
	}

	/**
	 * Ignored on tablets, where generateTicketField never creates the save button.
	 */
	public void setBtSaveEnabled(boolean enabled) {
		if(btSave != null) {
			btSave.setEnabled(enabled);
		}
	}

	public NoSelectionEditText getEtTicket() {
		return etTicket;
	}

	/**
	 * Smartphones get a fixed 58 dp button with no margins, a printer icon above empty text and a
	 * 2 dp left padding. Tablets get a wrap-content button with 3 dp side margins and the send
	 * text. The printer icon is later swapped for the SMS icon when the phone number validates.
	 */
	private void initializeCheckInButton(OnClickListener checkInListener) {
		checkInButton = new CheckInButton(context);
		int margin = Utils.convertDpToPixel(CHECK_IN_BUTTON_MARGIN_DP, context);
		int width = MainScreenActivity.smartphone ? Utils.convertDpToPixel(CHECK_IN_BUTTON_WIDTH_DP, context)
				: LinearLayout.LayoutParams.WRAP_CONTENT;

		LinearLayout.LayoutParams checkInParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
		if (MainScreenActivity.smartphone) {
			checkInParams.setMargins(0, 0, 0, 0);
		} else {
			checkInParams.setMargins(margin, 0, margin, 0);
		}
		checkInParams.gravity = Gravity.CENTER;
		checkInButton.setLayoutParams(checkInParams);
		checkInButton.setBackgroundResource(R.drawable.button_check_in);
		if (MainScreenActivity.smartphone) {
			checkInButton.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(
					R.drawable.white_printer_checkin), null, null);
			checkInButton.setPadding(Utils.convertDpToPixel(CHECK_IN_BUTTON_PADDING_LEFT_DP, context), 0, 0, 0);
			checkInButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, CHECK_IN_BUTTON_PHONE_TEXT_SIZE_DP);
		} else {
			checkInButton.setText(R.string.send_text);
			checkInButton.setTextColor(Color.parseColor(CHECK_IN_BUTTON_TEXT_COLOR));
			int padding = Utils.convertDpToPixel(CHECK_IN_BUTTON_PADDING_DP, context);
			checkInButton.setPadding(padding, 0, padding, 0);
			checkInButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, CHECK_IN_BUTTON_TABLET_TEXT_SIZE_DP);
		}
		checkInButton.setOnClickListener(checkInListener);
	}

	public void setCheckInButtonRegistrating(boolean value) {
		checkInButton.setRegistrating(value);
	}

	public void setCheckInButtonFastCheckIn(boolean value) {
		checkInButton.setFastCheckIn(value);
	}

	public void setCheckInButtonEnabled(boolean value) {
		checkInButton.setEnabled(value);
	}

	public CheckInButton getCheckInButton() {
		return checkInButton;
	}

	/**
	 * While virtual car mode is on, the button stays hidden and the requested visibility is only
	 * remembered; enableVirtualCarMode(false) applies it. When the mode is off,
	 * generateTicketField must have run.
	 */
	public void setCheckInVisibility(int visibility) {
		if (!isVirtualCarModeEnabled) {
			checkInButton.setVisibility(visibility);
		}else{
			checkInButtonLastVisibility = visibility;
		}
	}

	public boolean isFastCheckIn() {
		return checkInButton.getFastCheckIn();
	}

	/**
	 * Uses the same 58 dp width as the smartphone check-in button. No icon is set here;
	 * setSaveButtonMode assigns it.
	 */
	private void initializeBtSave(OnClickListener saveClickListener) {
		btSave = new Button(context, null, R.attr.Button_ArrivalSmall);
		LayoutParams btSaveParams = new LinearLayout.LayoutParams(Utils.convertDpToPixel(CHECK_IN_BUTTON_WIDTH_DP, context),
				ViewGroup.LayoutParams.MATCH_PARENT);
		btSave.setLayoutParams(btSaveParams);
		btSave.setOnClickListener(saveClickListener);
	}

	/**
	 * Chooses the save icon by theme in normal mode and the bag icon in virtual car mode. Does
	 * nothing on tablets, where btSave is never built.
	 */
	private void setSaveButtonMode(boolean isVirtualCarModeEnabled) {
		if (btSave == null)
			return;

		if (!isVirtualCarModeEnabled) {
			if(Config.getTheme()==R.style.Theme_Dark)
				btSave.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.checkin_white, 0, 0);
			else
				btSave.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.checkin_black, 0, 0);

		} else {
			btSave.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bag_checkin, 0, 0);
		}
	}

	private void initializeBtReservation(OnClickListener btReservationClickListener) {
		btReservation = new Button(context, null, R.attr.Button_Reservation);
		LayoutParams btReservationParams = new LinearLayout.LayoutParams(Utils.convertDpToPixel(CHECK_IN_BUTTON_WIDTH_DP, context),
				ViewGroup.LayoutParams.MATCH_PARENT);
		btReservation.setLayoutParams(btReservationParams);
		btReservation.setOnClickListener(btReservationClickListener);
	}

	/**
	 * False when the reservation button was never created, which happens when reservation is
	 * disabled or the ticket type was 1.
	 */
	public boolean isBtReservationEnabled() {
		return btReservation != null && btReservation.isEnabled();
	}

	/**
	 * Throws if the reservation button was never created; isBtReservationEnabled returns false in
	 * that case.
	 */
	public void setReservationChosen() {
		btReservation.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_reservation_selected, 0, 0);
	}

	/**
	 * Restores the unselected icon for the current theme; like setReservationChosen, it needs the
	 * button to exist.
	 */
	public void setReservationCleared() {
		final int res = (Config.getTheme() == R.style.Theme_Dark)
			? R.drawable.ic_reservation_dark
			: R.drawable.ic_reservation_light;
		btReservation.setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0);
	}

	public void setTicketFieldValue(String value) {
		etTicket.setText(value);
	}

	public String getTicketFieldValue() {
		return etTicket.getText().toString();
	}

	public boolean isVTicket() {
		return isVTicket;
	}

	/**
	 * Don't allow user to enter Ticket value if it's VTicket
	 *
	 * @param isVTicket
	 * @param vticketValue
	 */
	public void setIsVTicket(boolean isVTicket, String vticketValue) {
		// Must run after generateTicketField, since it replaces etTicket's filters and text.
		this.isVTicket = isVTicket;
		if (this.isVTicket) {
			// if ticket is VTicket - don't allow user to enter ticket value
			etTicket.setFilters(new InputFilter[]{ticketAdditionalFilter});
			setFieldEnabled(false);
		} else {
			etTicket.setFilters(new InputFilter[]{ticketAdditionalFilter,
					new InputFilter.LengthFilter(TICKET_FIELD_LENGTH)});
		}

		// Set after the filters, so the new filters apply to this text. Example: a non-VTicket
		// value "12345" is cut to "1234" by the length filter.
		etTicket.setText(vticketValue);
	}

	/**
	 * Drops the length cap and keeps the symbol filter, the same array setIsVTicket uses for
	 * VTickets, but does not disable the field.
	 */
	public void clearTicketLengthFilter() {
		etTicket.setFilters(new InputFilter[]{ticketAdditionalFilter});
	}

	/**
	 * Set ticket field enabled or disabled
	 *
	 * @param isEnable
	 */
	private void setFieldEnabled(boolean isEnable) {
		etTicket.setEnabled(isEnable);
	}

	/**
	 * Generate non-focusable clickable field for Tez Code that behaves
	 * similar to a button
	 *
	 * @param allowedSymbolsFilter filter that defines allowed symbols
	 * @param onTezFocusListener
	 * @param onTezClickListener   listener called when Tez code field is
	 *                             clicked
	 */
	public void generateTezCodeField(InputFilter allowedSymbolsFilter,
									 OnFocusChangeListener onTezFocusListener, OnClickListener onTezClickListener) {
		// Builds the same row without the scan button: passing null skips generateScanButton.
		generateTezCodeFieldWithScanBtn(allowedSymbolsFilter, onTezFocusListener, onTezClickListener, null);
	}

	public void generateTezCodeFieldWithScanBtn(InputFilter allowedSymbolsFilter,
												OnFocusChangeListener onTezFocusListener,
												OnClickListener onTezClickListener,
												OnClickListener scanTezClickListener) {
		llTezCode = initializeRowContainer(context);

		etTezCode = initializeEditTextAsGeneric(context, allowedSymbolsFilter, onTezFocusListener,
				99, InputType.TYPE_CLASS_TEXT);
		etTezCode.setId(R.id.alphaCodeNoEditText);
		etTezCode.setHint(R.string.arrival_tez_card_hint);
		etTezCode.setEnabled(true);
		// Not focusable but clickable, so taps reach onTezClickListener instead of opening a
		// keyboard, and the field acts like a button that shows the code in bold red.
		etTezCode.setFocusable(false);
		etTezCode.setClickable(true);
		etTezCode.setTextColor(Color.RED);
		etTezCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, EDIT_TEXT_SIZE);
		etTezCode.setTypeface(null, Typeface.BOLD);
		// Tag 2 maps this field in setFocus.
		etTezCode.setTag(Integer.valueOf(2));
		etTezCode.setOnClickListener(onTezClickListener);
		llTezCode.addView(etTezCode);
		// When a scan listener is given, the scan button is appended after the code field in the
		// same row.
		if(scanTezClickListener != null)
			generateScanButton(llTezCode, scanTezClickListener);
		llParent.addView(llTezCode);
	}

	public void setTezCodeVisibility(int visibility) {
		if(llTezCode != null)
			llTezCode.setVisibility(visibility);
	}

	public int getTezCodeVisibility() {
		return llTezCode.getVisibility();
	}

	/**
	 * Hiding also clears the click listener; showing the button again leaves it with no click
	 * listener.
	 */
	public void setScanButtonVisibility(boolean visible) {
		if(btScanTezTicket != null) {
			btScanTezTicket.setVisibility(visible ? View.VISIBLE : View.GONE);
			if (!visible){
				btScanTezTicket.setOnClickListener(null);
			}
		}
	}

	/**
	 * Returns an empty string when the Tez row was never generated.
	 */
	public String getTezCodeValue() {
		return etTezCode != null ? etTezCode.getText().toString() : "";
	}

	/**
	 * Ignores null values and a missing field, so an earlier value stays in place.
	 */
	public void setTezCodeValue(String value) {
		if(etTezCode == null || value == null) return;
		etTezCode.setText(value);
	}

	public void generatePhoneField(InputFilter allowedSymbolsFilter, OnFocusChangeListener onPhoneFocusListener, OnClickListener onPhoneClickListener) {
		generatePhoneFieldWithScanBtn(allowedSymbolsFilter, onPhoneFocusListener, onPhoneClickListener, null);
	}

	public void generatePhoneFieldWithScanBtn(InputFilter allowedSymbolsFilter,
											  OnFocusChangeListener onPhoneFocusListener,
											  OnClickListener onPhoneClickListener,
											  OnClickListener scanClickListener) {
		// The formatter is created before the country button because initializeBtCountry reads
		// phoneFormatter.currentCountry for its first label; reversing the order would dereference
		// a null formatter.
		phoneFormatter = new PhoneFormatterNew(1, CompanyData.getAndroidCultureName());

		llPhone = initializeRowContainer(context);

		// country button to select country code
		initializeBtCountry(onPhoneClickListener);
		llPhone.addView(btCountry);

		etPhone = initializeEditTextAsGeneric(context, allowedSymbolsFilter, onPhoneFocusListener,
				99, InputType.TYPE_CLASS_PHONE);
		etPhone.setHint(R.string.phone_label);
		etPhone.setId(R.id.phoneNoEditText);
		etPhone.setHint(R.string.paper_upper_case);
		// Tag 3 maps the phone field in setFocus.
		etPhone.setTag(Integer.valueOf(3));
		etPhone.setTextSize(TypedValue.COMPLEX_UNIT_DIP, EDIT_TEXT_SIZE);
		etPhone.setClickable(true);
		llPhone.addView(etPhone);

		// The check icon starts hidden; the text watcher and setPhoneValue show it and set its
		// enabled state from the validity of the number.
		ivPhoneCheck = new ImageView(context);

		LayoutParams checkParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		checkParams.gravity = Gravity.CENTER_VERTICAL;

		ivPhoneCheck.setLayoutParams(checkParams);
		ivPhoneCheck.setScaleType(ScaleType.CENTER_INSIDE);

		Drawable d = context.getResources().getDrawable(R.drawable.check);
		ivPhoneCheck.setImageDrawable(d);
		ivPhoneCheck.setVisibility(View.GONE);

		llPhone.addView(ivPhoneCheck);
		// The phone row can carry the same kind of scan button as the Tez row. Both share
		// btScanTezTicket, so the scan setters reach only the row generated last.
		if(scanClickListener != null)
			generateScanButton(llPhone, scanClickListener);
		llParent.addView(llPhone);
	}

	public void setPhoneContainerVisibility(int visibility) {
		if(llPhone != null)
			llPhone.setVisibility(visibility);
	}

	public NoSelectionEditText getEtPhone() {
		return etPhone;
	}

	/**
	 * Rebuilds the formatter for the chosen list index and relabels the country button. Requires
	 * the phone row to exist, since both etPhone and btCountry are written.
	 */
	public void setCountryCode(int index) {
		phoneFormatter = new PhoneFormatterNew(1, "", index);
		CountryCode code = CountryCode.getCountryCodes().get(phoneFormatter.currentCountry);
		String countryCode = code.country_code;

		// codes starting with 1 are switched to US, the rest of the code goes to the number
		if (countryCode.charAt(0) == '1') {
			// Codes starting with 1 are folded into the US entry: the leading 1 is dropped and the
			// remaining digits become the start of the number. Example: "1264" leaves "264", each
			// digit is fed to addChar, then a US formatter is created and given that partial
			// number through setPhone.
			countryCode = countryCode.substring(1);
			// add the rest of the code to editText and make formatter
			// check the number

			for (int j = 0; j < countryCode.length(); j++)
				etPhone.setText(phoneFormatter.addChar(countryCode.charAt(j)));

			String oldValue = phoneFormatter.getPhone();
			int pos = CountryCode.getCodePosition("US");
			phoneFormatter = new PhoneFormatterNew(1, "", pos);
			phoneFormatter.setPhone(oldValue);

			code = CountryCode.getCountryCodes().get(phoneFormatter.currentCountry);
			btCountry.setText(code.toString());
		}
		else if (countryCode.charAt(0) == '7' && countryCode.length() > 1 && (countryCode.charAt(1) == '7' || countryCode.charAt(1) == '6')) {
			// Codes starting with 77 or 76 are folded into the RU entry, and only the second digit
			// is carried into the number. Example: "77" feeds a single '7' before the formatter is
			// recreated for RU.
			etPhone.setText(phoneFormatter.addChar(countryCode.charAt(1)));

			String oldValue = phoneFormatter.getPhone();
			int pos = CountryCode.getCodePosition("RU");
			phoneFormatter = new PhoneFormatterNew(1, "", pos);
			phoneFormatter.setPhone(oldValue);

			code = CountryCode.getCountryCodes().get(phoneFormatter.currentCountry);
			btCountry.setText(code.toString());
		}
		else {
			btCountry.setText(code.toString());
		}
		// Every branch ends by showing the formatter's number, so a plain code leaves the field
		// showing whatever number the fresh formatter holds.
		etPhone.setText(phoneFormatter.getPhoneNumber());
	}

	/**
	 * Initializes country button for changing country phone codes for phone
	 * field
	 *
	 * @param onCountryClickListener
	 */
	private void initializeBtCountry(OnClickListener onCountryClickListener) {
		// Built with the EditText style attribute but made non-focusable below, so it reacts only
		// to clicks through onCountryClickListener.
		btCountry = new Button(context, null, R.attr.EditText);

		int orientation = context.getResources().getConfiguration().orientation;
		// Width is 80 dp on smartphones, 100 dp on tablets in portrait and 70 dp on tablets in
		// landscape. Orientation is read once here, so rotation changes the width only when the
		// row is rebuilt.
		int width = MainScreenActivity.smartphone ? Utils.convertDpToPixel(COUNTRY_BUTTON_PHONE_WIDTH_DP, context)
				: orientation == Configuration.ORIENTATION_PORTRAIT ?
				Utils.convertDpToPixel(COUNTRY_BUTTON_TABLET_WIDTH_DP, context) :
				Utils.convertDpToPixel(COUNTRY_BUTTON_LANDSCAPE_WIDTH_DP, context);

		LayoutParams countryButtonParams = new LinearLayout.LayoutParams(width,
				ViewGroup.LayoutParams.MATCH_PARENT);
		final int margin = MainScreenActivity.smartphone ? 0 :
				Utils.convertDpToPixel(COUNTRY_BUTTON_MARGIN_DP, context);
		countryButtonParams.setMargins(0, 0, margin, 0);

		btCountry.setLayoutParams(countryButtonParams);
		btCountry.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BUTTON_TEXT_SIZE);
		btCountry.setFocusable(false);

		int gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		if (MainScreenActivity.smartphone) {
			btCountry.setPadding(0, 0, 0, 0);
			gravity = Gravity.CENTER;
		}

		btCountry.setGravity(gravity);

		// The first label comes from the formatter created just before this call in
		// generatePhoneFieldWithScanBtn.
		CountryCode code = CountryCode.getCountryCodes().get(phoneFormatter.currentCountry);
		btCountry.setText(code.toString());

		btCountry.setOnClickListener(onCountryClickListener);
	}

	/**
	 * Gets phone string. It returns "PAPER" if the phone field is missing or
	 * empty
	 *
	 * @return value to send or "PAPER"
	 */
	public String getPhoneString() {
		// Returns "PAPER" when the phone row was never generated or its text is empty, and
		// otherwise the formatter's send form. The checks run left to right, so getText() is never
		// called on a null field.
		String phone = "";

		// check if editText is ok, if not - NullPointerException may occur
		// if editText is empty, isn't it paper? could be
		if (etPhone == null || etPhone.getText() == null || etPhone.getText().length() == 0) {
			phone = "PAPER";
		} else {
			phone = phoneFormatter.getPhoneToSend();
		}

		return phone;
	}

	/**
	 * Unlike getPhoneString, returns the formatter's display number with no "PAPER" substitution,
	 * and an empty string only when no formatter exists.
	 */
	public String getOnlyPhoneString() {
		return phoneFormatter != null ? phoneFormatter.getPhoneNumber() : "";
	}

	/**
	 * Set phone value and update corresponding view(es)
	 *
	 * @param phone value
	 */
	public void setPhoneValue(String phone, boolean isObscure) {
		// Does nothing when the phone row was never generated, so the formatter, country button
		// and field are all present past this check.
		if (llPhone == null)
			return;

		// A non-empty value is parsed together with its country code, which can change the
		// selected country and so the button label.
		if(phone != null && phone.length() > 0) {
			phoneFormatter.clrPhoneNo();
			phoneFormatter.setPhoneWithCountryCode(phone);

			CountryCode code = CountryCode.getCountryCodes().get(phoneFormatter.currentCountry);
			btCountry.setText(code.toString());

			// When obscured, the field shows the formatter's obscured number; the phone watcher
			// later keeps such text obscured because it checks for "*".
			if (!isObscure)
				etPhone.setText(phoneFormatter.getPhoneNumber());
			else
				etPhone.setText(phoneFormatter.getObscuredPhone());

			if (etPhone.getText().length() == 0) {
				ivPhoneCheck.setVisibility(View.GONE);
			}

			// check the number
			boolean isPhoneValid = phoneFormatter.validateNumber();
			// The icon's enabled state carries the validity, and the icon is shown. On smartphones
			// the check-in icon becomes SMS for a valid number and the printer otherwise, the same
			// rule the text watcher applies.
			ivPhoneCheck.setEnabled(isPhoneValid);
			ivPhoneCheck.setVisibility(View.VISIBLE);

			// change icon on send button depending on whether the number is valid
			if (MainScreenActivity.smartphone) {
				if (isPhoneValid && checkInButton != null) {
					checkInButton.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(
							R.drawable.sms), null, null);
				} else if (!isPhoneValid && checkInButton != null) {
					checkInButton.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(
							R.drawable.white_printer_checkin), null, null);
				}
			}
		} else {
			// clear the phone field
			phoneFormatter.clrPhoneNo();
			// Null or empty input clears the formatter, resets the country label to the
			// formatter's current country, empties the field and hides the check icon.
			CountryCode code = CountryCode.getCountryCodes().get(phoneFormatter.currentCountry);
			btCountry.setText(code.toString());

			etPhone.setText("");

			ivPhoneCheck.setVisibility(View.GONE);
		}
	}

	/**
	 * Prepends "+", the formatter's current country code and a dot, then delegates to
	 * setPhoneValue. Example: with code "49" and value "1701234", setPhoneValue receives
	 * "+49.1701234". An empty code passes the value unchanged, and an empty value clears the field
	 * as setPhoneValue does.
	 */
	public void setPhoneWithoutCountryCode(String value, boolean isObscure) {
		if (llPhone == null)
			return;

		if (phoneFormatter != null && !value.isEmpty()) {
			String countryCode = phoneFormatter.getCountryCode();
			if (!countryCode.isEmpty()) {
				String codeAndValue = "+" + countryCode + "." + value;
				setPhoneValue(codeAndValue, isObscure);
			} else {
				setPhoneValue(value, isObscure);
			}
		} else {
			// clear the phone field
			phoneFormatter.clrPhoneNo();
			CountryCode code = CountryCode.getCountryCodes().get(phoneFormatter.currentCountry);
			btCountry.setText(code.toString());

			etPhone.setText("");

			ivPhoneCheck.setVisibility(View.GONE);
		}
	}

	/**
	 * Empty string when the phone row was never generated.
	 */
	public String getCountryCode() {
		return phoneFormatter != null ? phoneFormatter.getCountryCode() : "";
	}

	/**
	 * Remove phone text change observer
	 */
	public void removePhoneTextObserver() {
		// phoneSmartphoneWatcher is not attached by generatePhoneFieldWithScanBtn, so formatting
		// and validation while typing happen only between addPhoneTextObserver and
		// removePhoneTextObserver. Detaching lets text be set without the watcher reformatting or
		// validating it.
		if (etPhone == null)
			return;

		etPhone.removeTextChangedListener(phoneSmartphoneWatcher);
	}

	/**
	 * Add phone text change observer
	 */
	public void addPhoneTextObserver() {
		if (etPhone == null)
			return;

		etPhone.addTextChangedListener(phoneSmartphoneWatcher);
	}

	/**
	 * Also toggles btScanTezTicket, which may belong to the Tez row if that row was generated
	 * after the phone row. Requires btCountry, which exists whenever etPhone does.
	 */
	public void setPhoneFieldsEnabled(boolean isEnable) {
		if (etPhone == null)
			return;

		etPhone.setEnabled(isEnable);
		btCountry.setEnabled(isEnable);
		if (btScanTezTicket != null) {
			btScanTezTicket.setEnabled(isEnable);
		}
	}

	/**
	 * Counts digits in phone number
	 *
	 * @param phoneNo
	 * @return
	 */
	private int getPhoneLength(String phoneNo) {
		// Strips every non-digit before counting. Example: "+1 (555) 12" becomes "155512", length
		// 6.
		phoneNo = phoneNo.replaceAll("\\D+", "");
		return phoneNo.length();
	}

	/**
	 * Checks the entered phone number, an empty field counts as valid
	 * @return
	 */
	public boolean isPhoneValid() {
		// A missing phone row counts as valid.
		if(etPhone == null)
			return true; // doesn't matter it's disabled, return true

		// if there is some info in the editText and it's not cleared - check the
		// number
		if(etPhone.getText().length() > 0) {
			return phoneFormatter.validateNumber();
		} else {
			// Reached only when the text is empty, so this branch always returns true.
			return etPhone.getText().length() == 0; // if it's cleared - it has
			// no errors, if there is no digits
			// in editText, then we can believe
			// that it's ok
		}
	}

	/**
	 * False when no phone row was generated; otherwise delegates to the formatter.
	 */
	public boolean hasItalianLeadingZero() {
		if (phoneFormatter == null) {
			return false;
		}
		return phoneFormatter.hasItalianLeadingZero();
	}

	/**
	 * Initializes paper label and checkbox
	 *
	 * @param checkedChangeListener
	 */
	public void generatePaperField(OnCheckedChangeListener checkedChangeListener) {
		// Builds a label and checkbox row. The checkbox gets weight 1 through TableRow layout
		// params, which a LinearLayout accepts because they extend LinearLayout.LayoutParams.
		llPaper = initializeRowContainer(context);
		llPaper.addView(getGenericLabelWithString(context, context.getString(R.string.paper)));

		cbPaper = new CheckBox(context);
		cbPaper.setOnCheckedChangeListener(checkedChangeListener);
		TableRow.LayoutParams llPaperParams = new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT, 1);
		cbPaper.setLayoutParams(llPaperParams);

		llPaper.addView(cbPaper);
		llParent.addView(llPaper);
	}

	public void setPaperVisibility(int visibility) {
		if (llPaper == null)
			return;

		llPaper.setVisibility(visibility);
	}

	public void setPaperChecked(boolean isChecked) {
		if (cbPaper == null)
			return;

		cbPaper.setChecked(isChecked);
	}

	/**
	 * Unlike the other paper methods, this has no null check, so generatePaperField must have run.
	 */
	public boolean getPaperValue() {
		return cbPaper.isChecked();
	}

	public void setPaperEnabled(boolean isEnabled) {
		if (cbPaper == null)
			return;
		cbPaper.setEnabled(isEnabled);
	}

	/**
	 * Generate fields for entering last and first name
	 *
	 * @param allowedSymbolsFilter filter for allowed symbols
	 * @param onFocusChangeListener
	 */
	public void generateLastAndFirstName(InputFilter allowedSymbolsFilter, OnFocusChangeListener onFocusChangeListener) {
		// Each name field is added only when its arrival order item exists and is enabled. The
		// shared row is appended even when both are skipped, which leaves an empty row.
		LinearLayout llLastAndFirstFieldLine = initializeRowContainer(context);

		ArrivalOrderItem lastNameItem = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.LAST_NAME);
		if (lastNameItem != null && lastNameItem.isEnabled()) {
			generateLastNameField(allowedSymbolsFilter, onFocusChangeListener, llLastAndFirstFieldLine);
		}

		ArrivalOrderItem firstNameItem = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.FIRST_NAME);
		if (firstNameItem != null && firstNameItem.isEnabled()) {
			generateFirstNameField(allowedSymbolsFilter, onFocusChangeListener, llLastAndFirstFieldLine);
		}

		llParent.addView(llLastAndFirstFieldLine);
	}
	/**
	 * Generate field for entering last name
	 *
	 * @param allowedSymbolsFilter  filter for allowed symbols
	 * @param onFocusChangeListener
	 * @param llContainer           container the created field is added to
	 */
	private void generateLastNameField(InputFilter allowedSymbolsFilter, OnFocusChangeListener onFocusChangeListener,
			LinearLayout llContainer) {
		// Each name field sits in its own weight-1 container, so last and first name share the row
		// by equal weight when both are present.
		LinearLayout fieldContainer = initializeRowContainer(context);
		LayoutParams fieldContainerParams = getLayoutParamsForContainer(context);
		fieldContainerParams.weight = 1;
		fieldContainer.setLayoutParams(fieldContainerParams);

		etLastName = initializeEditTextAsGeneric(context, allowedSymbolsFilter, onFocusChangeListener,
				LAST_NAME_FIELD_LENGTH, InputType.TYPE_CLASS_TEXT);
		etLastName.setHint(R.string.last_name_label);
		etLastName.setId(R.id.lastNameEditText);
		// Tag 4 maps the last name in setFocus, and the first name below uses tag 5.
		etLastName.setTag(Integer.valueOf(4));
		etLastName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, EDIT_TEXT_SIZE);

		fieldContainer.addView(etLastName);

		llContainer.addView(fieldContainer);
	}

	/**
	 * Also stores the value, so getLastNameFieldValue can return it when the field was never
	 * generated.
	 */
	public void setLastNameFieldValue(String value) {
		if (etLastName != null) {
			etLastName.setText(value);
		}
		lastName = value;
	}

	/**
	 * Reads the field when it exists, and otherwise the value last passed to
	 * setLastNameFieldValue, which is null if none was passed.
	 */
	public String getLastNameFieldValue() {
		return etLastName != null ? etLastName.getText().toString(): lastName;
	}

	public void setLastNameLabel(String label) {
		if(etLastName != null) {
			LinearLayout llLastName = (LinearLayout)etLastName.getParent();
			TextView label2 = (TextView)llLastName.getChildAt(0);
			label2.setHint(label);
		}
	}

	/**
	 * True exactly when generateLastAndFirstName created the field, which requires the last-name
	 * arrival item to be enabled.
	 */
	public boolean isLastNameEnabled() {
		return etLastName != null;
	}

	public NoSelectionEditText getEtLastName() {
		return etLastName;
	}

	public void setLastNameVisible(boolean isVisible) {
		if(etLastName != null) {
			etLastName.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	public void setLastNameEnabled(boolean isEnable) {
		if(etLastName == null)
			return;
		etLastName.setEnabled(isEnable);
	}

	/**
	 * Generate field for entering first name
	 *
	 * @param allowedSymbolsFilter  filter for allowed symbols
	 * @param onFocusChangeListener
	 * @param llContainer           container the created field is added to
	 */
	public void generateFirstNameField(InputFilter allowedSymbolsFilter, OnFocusChangeListener onFocusChangeListener, LinearLayout llContainer) {
		LinearLayout fieldContainer = initializeRowContainer(context);
		LayoutParams fieldContainerParams = getLayoutParamsForContainer(context);
		fieldContainerParams.weight = 1;
		fieldContainer.setLayoutParams(fieldContainerParams);

		etFirstName = initializeEditTextAsGeneric(context, allowedSymbolsFilter, onFocusChangeListener,
				LAST_NAME_FIELD_LENGTH, InputType.TYPE_CLASS_TEXT);
		etFirstName.setHint(R.string.first_name_label);
		etFirstName.setId(R.id.firstNameEditText);
		etFirstName.setTag(Integer.valueOf(5));
		etFirstName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, EDIT_TEXT_SIZE);

		fieldContainer.addView(etFirstName);

		llContainer.addView(fieldContainer);
	}

	/**
	 * Same storage rule as the last name: the value is kept for getFirstNameFieldValue when no
	 * field exists.
	 */
	public void setFirstNameFieldValue(String value) {
		if (etFirstName != null) {
			etFirstName.setText(value);
		}
		firstName = value;
	}

	public String getFirstNameFieldValue() {
		return etFirstName != null ? etFirstName.getText().toString() : firstName;
	}

	public boolean isFirstNameEnabled() {
		return etFirstName != null;
	}

	public NoSelectionEditText getEtFirstName() {
		return etFirstName;
	}

	public void setFirstNameVisible(boolean isVisible) {
		if(etFirstName != null)
			etFirstName.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	public void setFirstNameEnabled(boolean isEnable) {
		if(etFirstName == null)
			return;
		etFirstName.setEnabled(isEnable);
	}

	/**
	 * Generate line with Damages button and XPRESS sticker field
	 * @param xpressClickListener
	 * @param damageClickListener
	 */
	public void generateDamagesAndXPRESS(OnClickListener xpressClickListener,
										  OnClickListener damageClickListener) {
		// Damages are added first and then the XPRESS sticker container, so both share one
		// left-aligned row.
		LinearLayout llDamagesFieldLine = initializeRowContainer(context);
		llDamagesFieldLine.setGravity(Gravity.LEFT);

		generateDamagesField(damageClickListener, llDamagesFieldLine);
		generateXPRESSStickerField(xpressClickListener, llDamagesFieldLine);

		llParent.addView(llDamagesFieldLine);
	}

	/**
	 * Generates main components of XPRESSSticker(X-Pass) system.
	 *
	 * @param xpressClickListener
	 * @param llDamagesFieldLine
	 */
	private void generateXPRESSStickerField(OnClickListener xpressClickListener,
											 LinearLayout llDamagesFieldLine) {
		// Holds, in order, the manual-entry button, the new-VIP checkbox and the NFC tag text;
		// setNewVip and setNfcTag switch which of them are shown.
		llXPRESSStickerContainer = initializeRowContainer(context);

		final LayoutParams llXPRESSStickerContParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		llXPRESSStickerContainer.setLayoutParams(llXPRESSStickerContParams);

		// Weight 1 is set on the params object the generic initializer already attached, so the
		// button fills the container's free width.
		btXPRESSSticker = initializeButtonAsGeneric(context, -1);
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) btXPRESSSticker.getLayoutParams();
		p.weight = 1.0f;
		btXPRESSSticker.setText(context.getString(R.string.manually_enter_sticker));
		btXPRESSSticker.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BUTTON_TEXT_SIZE);
		btXPRESSSticker.setOnClickListener(xpressClickListener);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the XML's own layout params are dropped; the params set
		// below replace them.
		cbMakeXPRESSSticker = (CheckBox) inflater.inflate(R.layout.check_box_right, null);
		if (Config.getTheme() == R.style.Theme_Dark)
			cbMakeXPRESSSticker.setTextColor(Color.WHITE);
		else
			cbMakeXPRESSSticker.setTextColor(Color.BLACK);
		int textSizeLarge = MainScreenActivity.smartphone ? PHONE_LABEL_TEXT_SIZE : TABLET_LABEL_TEXT_SIZE;
		cbMakeXPRESSSticker.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeLarge);
		cbMakeXPRESSSticker.setText(R.string.new_vip);
		cbMakeXPRESSSticker.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		LayoutParams cbMakeXPRESSSParams = new TableRow.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, 1);
		cbMakeXPRESSSParams.gravity = Gravity.RIGHT;
		cbMakeXPRESSSticker.setLayoutParams(cbMakeXPRESSSParams);

		llXPRESSStickerContainer.addView(btXPRESSSticker);
		llXPRESSStickerContainer.addView(cbMakeXPRESSSticker);

		// The checkbox starts hidden; setNewVip reveals it once the phone validates.
		cbMakeXPRESSSticker.setVisibility(View.GONE);

		// this textview shows nfc new vip tag if it is read
		LayoutParams p2 = new TableRow.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 1);
		p2.gravity = Gravity.CENTER;

		tvNfcTag = new TextView(context);
		tvNfcTag.setLayoutParams(p2);
		tvNfcTag.setGravity(Gravity.CENTER);
		tvNfcTag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeLarge);
		tvNfcTag.setVisibility(View.GONE);

		llXPRESSStickerContainer.addView(tvNfcTag);

		// The whole container is hidden when the company has no XPRESS sticker order item;
		// changeXPRESSStickerFieldVisibility applies the same rule later.
		if (CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.XPRESS_STICKER) == null) {
			llXPRESSStickerContainer.setVisibility(View.GONE);
		}

		llDamagesFieldLine.addView(llXPRESSStickerContainer);
	}

	/**
	 * Shows the container only when the XPRESS item is configured and setVisibility is true; does
	 * nothing when the row was never built.
	 */
	private void changeXPRESSStickerFieldVisibility(boolean setVisibility) {
		if (llXPRESSStickerContainer == null)
			return;

		ArrivalOrderItem xpressItem = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.XPRESS_STICKER);

		if (xpressItem == null || !setVisibility) {
			llXPRESSStickerContainer.setVisibility(View.GONE);
		} else {
			llXPRESSStickerContainer.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * A shown NFC tag takes precedence: the checkbox and the manual button both stay hidden and
	 * isNewVip is forced to false, whatever the argument.
	 */
	private void setNewVip(boolean isNewVip) {
		if (tvNfcTag.getVisibility() == View.VISIBLE) {
			// if tag is read then hide checkbox and manual entering button
			cbMakeXPRESSSticker.setVisibility(View.GONE);
			btXPRESSSticker.setVisibility(View.GONE);
			this.isNewVip = false;
		} else {
			// With no tag shown, a valid phone shows the checkbox in place of the manual button;
			// an invalid phone unchecks and hides the checkbox and shows the button again.
			this.isNewVip = isNewVip;
			if (isNewVip) {
				btXPRESSSticker.setVisibility(View.GONE);
				cbMakeXPRESSSticker.setVisibility(View.VISIBLE);
			} else {
				cbMakeXPRESSSticker.setChecked(false);
				btXPRESSSticker.setVisibility(View.VISIBLE);
				cbMakeXPRESSSticker.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Formats the tag number into the name_with_nfc string, hides both manual controls and forces
	 * the container visible, overriding a hidden state set by changeXPRESSStickerFieldVisibility.
	 * Once the tag is shown, setNewVip keeps the manual controls hidden.
	 */
	public void setNfcTag(long tag) {
		final Object[] args = new Object[1];
		args[0] = tag;
		tvNfcTag.setText(String.format(context.getString(R.string.name_with_nfc), args));
		cbMakeXPRESSSticker.setVisibility(View.GONE);
		btXPRESSSticker.setVisibility(View.GONE);
		tvNfcTag.setVisibility(View.VISIBLE);
		((View) btXPRESSSticker.getParent()).setVisibility(View.VISIBLE);
	}

	/**
	 * Requires the XPRESS row; reads the checkbox state directly, not isNewVip.
	 */
	public boolean getNewVipChecked() {
		return cbMakeXPRESSSticker.isChecked();
	}

	public void setNewVipChecked(boolean tf) {
		cbMakeXPRESSSticker.setChecked(tf);
	}

	public void setBtXPRESSStickerOnClickListener(OnClickListener listner) {
		btXPRESSSticker.setOnClickListener(listner);
	}

	/**
	 * Changes the visibility of the whole XPRESS container, the button's parent, not only the
	 * button.
	 */
	public void setBtXPRESSStickerVisibility(int visibility) {
		View v = (View) btXPRESSSticker.getParent();
		v.setVisibility(visibility);
	}

	/**
	 * Returns visibility of the container that holds XPRESS sticker views
	 *
	 * @return
	 */
	public int getXPRESSVisibility() {
		View v = (View) btXPRESSSticker.getParent();
		return v.getVisibility();
	}

	/**
	 * Generate field for entering spot
	 *
	 * @param allowedSymbolsFilter  filter for allowed symbols
	 * @param onFocusChangeListener
	 * @param llContainer           container the created field is added to
	 */
	private void generateSpotField(InputFilter allowedSymbolsFilter, OnFocusChangeListener onFocusChangeListener, LinearLayout llContainer) {
		// Like the name fields, the spot field gets its own weight-1 container; setSpotVisibility
		// hides that container rather than the field.
		LinearLayout fieldContainer = initializeRowContainer(context);
		LayoutParams fieldContainerParams = getLayoutParamsForContainer(context);
		fieldContainerParams.weight = 1;
		fieldContainer.setLayoutParams(fieldContainerParams);

		etSpot = initializeEditTextAsGeneric(context, allowedSymbolsFilter, onFocusChangeListener,
				LAST_NAME_FIELD_LENGTH, InputType.TYPE_CLASS_TEXT);
		etSpot.setHint(R.string.spot_label);
		etSpot.setId(R.id.spotEditText);
		// Tag 6 maps the spot field in setFocus.
		etSpot.setTag(Integer.valueOf(6));
		etSpot.setTextSize(TypedValue.COMPLEX_UNIT_DIP, EDIT_TEXT_SIZE);
		// Every edit passes through etSpotTextWatcher, which strips spaces.
		etSpot.addTextChangedListener(etSpotTextWatcher);
		fieldContainer.addView(etSpot);

		llContainer.addView(fieldContainer);

	}

	public void setSpotValue(String value) {
		etSpot.setText(value);
	}

	public String getSpotValue() {
		return etSpot.getText().toString();
	}

	/**
	 * Hides the spot's container; isSpotVisible reads the field itself, whose own visibility this
	 * call does not change.
	 */
	public void setSpotVisibility(int visibility) {
		((View)etSpot.getParent()).setVisibility(visibility);
	}

	public boolean isSpotVisible(){
		return etSpot.getVisibility() == View.VISIBLE;
	}

	/**
	 * Returns Spot field
	 * @return
	 */
	public NoSelectionEditText getEtSpot(){
		return etSpot;
	}
	/**
	 * Allows to enable/disable Spot field
	 *
	 */
	public void setSpotEnabled(boolean isEnable){
		if(etSpot == null)
			return;
		etSpot.setEnabled(isEnable);
	}

	/**
	 * Generates button for choosing "checked in" driver, clicking it opens
	 * the list of active employees
	 *
	 */
	private void generateCheckInDriverField(ArrayList<CustomList> driverList, ListDialog.ListDialogCallback callback, LinearLayout llContainer) {
		// The container stays in the layout but starts hidden when the company does not ask for a
		// check-in driver; on tablets it gets 3 dp top and bottom margins.
		LinearLayout fieldContainer = initializeRowContainer(context);

		int margin = 0;
		if(!MainScreenActivity.smartphone) {
			margin = Utils.convertDpToPixel(3, context);
		}
		if(!CompanyData.isAskForCheckInDriver()) {
			fieldContainer.setVisibility(View.GONE);
		}
		LayoutParams fieldContainerParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		fieldContainerParams.setMargins(0, margin, 0, margin);

		fieldContainerParams.weight = 1;
		fieldContainer.setLayoutParams(fieldContainerParams);

		TableRow.LayoutParams frameDamagesParams = new TableRow.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 1);
		frameDamagesParams.gravity = Gravity.CENTER;

		frameDamagesParams.setMargins(Utils.convertDpToPixel(3, context),
				Utils.convertDpToPixel(3, context),
				Utils.convertDpToPixel(3, context),
				Utils.convertDpToPixel(3, context));
		frameDamagesParams.setMargins(0,0,0,0);
		lbCheckInDriver = new ListButton(context, null, R.attr.Button_Custom, null, driverList);
		lbCheckInDriver.setLayoutParams(frameDamagesParams);
		lbCheckInDriver.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BUTTON_TEXT_SIZE);
		// The placeholder label depends on the mode at build time; enableVirtualCarMode later
		// swaps it only while it still equals the other placeholder.
		if(isVirtualCarModeEnabled)
			lbCheckInDriver.setSelectedValue(context.getString(R.string.select_bellman));
		else
			lbCheckInDriver.setSelectedValue(context.getString(R.string.select_driver));
		// Stored so onCheckInDriverClickListener can pass the caller's callback to each ListDialog
		// it opens.
		checkInDriverListCallback = callback;
		lbCheckInDriver.setOnClickListener(onCheckInDriverClickListener);
		fieldContainer.addView(lbCheckInDriver);

		llContainer.addView(fieldContainer);
	}

	/**
	 * Empty when the driver field was never built; otherwise the button's selected value, which
	 * may still be the placeholder text.
	 */
	public String getCheckInDriverFieldValue() {
		String fieldValue = "";
		if (lbCheckInDriver != null) {
			fieldValue = lbCheckInDriver.getSelectedValue();
		}
		return fieldValue;
	}

	/**
	 * Null resets the button to the driver placeholder.
	 */
	public void setCheckInDriverFieldValue(String value) {
		if(lbCheckInDriver == null)
			return;
		if(value == null)
			lbCheckInDriver.setSelectedValue(context.getString(R.string.select_driver));
		else
			lbCheckInDriver.setSelectedValue(value);
	}


	/**
	 * Hides the driver's container; requires generateSpotAndDriver to have run.
	 */
	public void setCheckInDriverFieldVisibility(int visibility) {
		ViewGroup parent = ((ViewGroup)lbCheckInDriver.getParent());
		parent.setVisibility(visibility);
	}


	/**
	 * used in arrival registration and editing
	 * @param originalSpot
	 */
	public void setupCheckInDriverBlockingOnSpotChange(String originalSpot){
		//if spot is the same to original - keep Check in driver button disabled
		lbCheckInDriver.setEnabled(!etSpot.getText().toString().equals(originalSpot));

		//and enable/disable button on text change event of spot
		etSpot.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {

						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void afterTextChanged(Editable s) {
							// Re-evaluated after every spot edit. Example: with originalSpot
							// "A12", typing "A13" enables the driver button and changing back to
							// "A12" disables it. Each call of this method adds another watcher.
							lbCheckInDriver.setEnabled(!etSpot.getText().toString().equals(originalSpot));
						}
					});
	}

	/**
	 * Requires the driver button and throws without it.
	 */
	public boolean isCheckInDriverEnabled() {
		return lbCheckInDriver.isEnabled();
	}

	/**
	 * Initializes layout that holds button to damages with textview for count and loader
	 * @param haveDamageClickListener
	 * @param llContainer
	 */
	public void generateDamagesField(OnClickListener haveDamageClickListener, LinearLayout llContainer) {
		// Builds a label, the inflated damage button and a fixed-width frame that right-aligns the
		// button; the label is created but hidden on every device.
		LinearLayout fieldContainer = initializeRowContainer(context);

		TextView label = getGenericLabelWithString(context, "");
		fieldContainer.addView(label);
		fieldContainer.setGravity(Gravity.LEFT);

		if (MainScreenActivity.smartphone) {
			label.setVisibility(View.GONE);
		} else {
			label.setVisibility(View.GONE);
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated layout must contain buttonDamages2, text1 and loader, because the count,
		// background and progress methods use these views without null checks.
		vDamages = inflater.inflate(R.layout.damage_button_layout, null);
		vDamages.setClickable(true);
		vDamages.setOnClickListener(haveDamageClickListener);

		llDamages = vDamages.findViewById(R.id.buttonDamages2);
		tvDamagesCount = vDamages.findViewById(android.R.id.text1);
		ivDamagesCountProgress = vDamages.findViewById(R.id.loader);
		tvDamagesCount.setText("");
		// Smartphones use 14 dp for the count text, the tablet label size 17 minus 3.
		if(MainScreenActivity.smartphone)
			tvDamagesCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TABLET_LABEL_TEXT_SIZE - 3);

		LinearLayout frame = new LinearLayout(context);
		int orientation = context.getResources().getConfiguration().orientation;
		// The frame is 80 dp wide on smartphones and 100 dp on tablets in either orientation.
		int width = MainScreenActivity.smartphone ? Utils.convertDpToPixel(COUNTRY_BUTTON_PHONE_WIDTH_DP, context)
				: orientation == Configuration.ORIENTATION_PORTRAIT ?
				Utils.convertDpToPixel(COUNTRY_BUTTON_TABLET_WIDTH_DP, context) :
				Utils.convertDpToPixel(COUNTRY_BUTTON_TABLET_WIDTH_DP, context); // same in both cases

		ViewGroup.LayoutParams frameParams = new ViewGroup.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		frame.setLayoutParams(frameParams);
		frame.setGravity(Gravity.RIGHT);
		frame.addView(vDamages);

		llContainer.addView(frame);
	}

	/**
	 * The background depends on the light theme; any other theme gets the blank yellow drawable.
	 */
	public void setDamagesBackgroundYellow() {
		if(Config.getTheme() == R.style.Theme_Light)
			llDamages.setBackgroundResource(R.drawable.light_button_custom_yellow);
		else
			llDamages.setBackgroundResource(R.drawable.btn_blank_yellow);
	}

	/**
	 * Runs only when the loader is hidden, so repeated calls neither restart the animation nor
	 * clear the text again.
	 */
	public void showDamagesCountProgress(){
		if(ivDamagesCountProgress.getVisibility() == View.GONE){
			tvDamagesCount.setText("");
			tvDamagesCount.setVisibility(View.GONE);
			ivDamagesCountProgress.setVisibility(View.VISIBLE);
			startAnimation(ivDamagesCountProgress);
		}
	}

	/**
	 * Always shows the count text again and stops the loader animation.
	 */
	private void hideDamagesCountProgress(){
		tvDamagesCount.setVisibility(View.VISIBLE);
		ivDamagesCountProgress.setVisibility(View.GONE);
		stopAnimation(ivDamagesCountProgress);
	}

	/**
	 * Shows damages count, or empty text if count is 0 and fullnessOrPaperSet is false
	 * @param damagesCount
	 */
	public void setDamagesCount(int damagesCount, boolean fullnessOrPaperSet){
		// Hiding the progress first means a count always replaces a running loader.
		hideDamagesCountProgress();

		// Example: count 0 with neither fullness nor paper set gives empty text; count 0 with
		// either set gives ":0"; count 3 gives ":3".
		if(!fullnessOrPaperSet && damagesCount == 0){
			tvDamagesCount.setText("");
		}else {
			tvDamagesCount.setText(":" + String.valueOf(damagesCount));
		}
	}

	/**
	 * Returns damages button view
	 * @return
	 */
	public View getBtDamages(){
		return vDamages;
	}

	/**
	 * Generates price spinner for choosing pricing scheme
	 *
	 * @param priceList price list to fill spinner with
	 */
	public void generatePricingAndDiscountField(ArrayList<ModelPrice> priceList,
												 AdditionalFieldsFieldsHelper additionalField,
												 PricingSelectedCallback callback) {
		// The spinner is added first and then the optional disable-room-billing checkbox in a
		// weight-1 container. The spinner is hidden with GONE when the price list has one entry or
		// none.
		LinearLayout llPricingAndDiscountFieldLine = initializeRowContainer(context);
		llPricingAndDiscountFieldLine.setGravity(Gravity.CENTER);

		// generate pricing
		generatePricingField(priceList, callback);
		llPricingAndDiscountFieldLine.addView(sPricing);

		// generate disable room billing checkbox
		if (CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.DISABLE_ROOM_BILLING) != null) {
		    LinearLayout fieldContainer = initializeRowContainer(context);
			LayoutParams fieldContainerParams = getLayoutParamsForContainer(context);
			fieldContainerParams.weight = 1;
			fieldContainer.setLayoutParams(fieldContainerParams);
		    generateDisableRoomBilling(fieldContainer);
			llPricingAndDiscountFieldLine.addView(fieldContainer);
	    }

		// Replaces the INVISIBLE set inside generatePricingField, so a spinner with one price
		// takes no space in this row.
		if (priceList.size() <= 1) {
			sPricing.setVisibility(View.GONE);
		}

		llParent.addView(llPricingAndDiscountFieldLine);
	}

	/**
	 * The checkbox is inflated, coloured for the theme and given weight 1 with right gravity
	 * inside the container passed in.
	 */
	private void generateDisableRoomBilling(LinearLayout llPricingFieldLine) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		cbDisableRoomBilling = (CheckBox) inflater.inflate(R.layout.check_box_right, null);

		if (Config.getTheme() == R.style.Theme_Dark)
			cbDisableRoomBilling.setTextColor(Color.WHITE);
		else
			cbDisableRoomBilling.setTextColor(Color.BLACK);

		int textSizeLarge = MainScreenActivity.smartphone ? PHONE_LABEL_TEXT_SIZE : TABLET_LABEL_TEXT_SIZE;
		cbDisableRoomBilling.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeLarge);
		cbDisableRoomBilling.setText(R.string.bill_to_room_disable_room_billing);
		cbDisableRoomBilling.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		TableRow.LayoutParams cbMakeXPRESSSParams = new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 1);
		cbMakeXPRESSSParams.gravity = Gravity.RIGHT;
		cbDisableRoomBilling.setLayoutParams(cbMakeXPRESSSParams);
		llPricingFieldLine.addView(cbDisableRoomBilling);
	}

	/**
	 * False both when the checkbox was never built and when it is hidden.
	 */
	public boolean isDisableBillToRoomVisible() {
		if (cbDisableRoomBilling == null)
			return false;
		return cbDisableRoomBilling.getVisibility() == View.VISIBLE;
	}

	/**
	 * Hides with INVISIBLE, so the checkbox keeps its space in the row.
	 */
	public void setDisableBillToRoomVisibility(boolean setVisibility) {
		if (cbDisableRoomBilling == null)
			return;

		cbDisableRoomBilling.setVisibility(setVisibility ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * A hidden checkbox reports false even if it was checked.
	 */
	public boolean isDisableBillToRoom() {
	    if (cbDisableRoomBilling == null)
	    	return false;

	    if (cbDisableRoomBilling.getVisibility() != View.VISIBLE)
	    	return false;

	    return cbDisableRoomBilling.isChecked();
	}

	/**
	 * Greys the text when disabled and restores the theme colour when enabled.
	 */
	private void setDisableBillToRoomEnable(boolean enable) {
	    if (cbDisableRoomBilling == null)
	    	return;

	    cbDisableRoomBilling.setEnabled(enable);
	    if (enable) {
			if (Config.getTheme() == R.style.Theme_Dark) {
				cbDisableRoomBilling.setTextColor(Color.WHITE);
			}
	        else {
				cbDisableRoomBilling.setTextColor(Color.BLACK);
	        }
	    } else {
	        cbDisableRoomBilling.setTextColor(Color.GRAY);
	    }
	}

	public void setDisableBillToRoom(boolean isBillToRoom) {
	    if (cbDisableRoomBilling == null)
	    	return;

	    cbDisableRoomBilling.setChecked(isBillToRoom);
	}

	/**
	 * Enables the disable-room-billing checkbox only until the first overnight report after
	 * arrival has passed. Returns without changing anything when data or the checkbox is missing
	 * or the report time is 0.
	 */
	public void calculateDisableBillToRoomEnable(CarData data) {
	    if (data == null)
	    	return;

	    if (cbDisableRoomBilling == null)
	    	return;

	    if (CompanyData.getOvernightReportLocalTime() == 0) {
	    	return;
	    }

	    long in = data.dateIn;
	    long now = DateUtils.getCurrentLocationTimeMillis();
	    long report = CompanyData.getOvernightReportLocalTime();

	    Log.v("OvernightReport", "initial report "+report);

	    // Both calendars use UTC, so the report's time of day moves onto the arrival's calendar
	    // date without time-zone shifts.
	    Calendar cIn = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    cIn.setTimeInMillis(in);

	    Calendar cReport = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    cReport.setTimeInMillis(report);

	    // Keeps the report's time of day and copies year, month and day from the arrival.
	    cReport.set(Calendar.YEAR, cIn.get(Calendar.YEAR));
	    cReport.set(Calendar.MONTH, cIn.get(Calendar.MONTH));
	    cReport.set(Calendar.DAY_OF_MONTH, cIn.get(Calendar.DAY_OF_MONTH));

	    report = cReport.getTimeInMillis();
	    // Example: an arrival at 22:00 and a report time of 03:00 give a report at 03:00 the same
	    // day, before arrival, so the negative branch moves it 86400000 ms (24 hours) forward to
	    // 03:00 the next day.
	    long diff = report - in;
	    Log.v("OvernightReport", "in " + in + "; now " + now + "; report " + report);

	    if (diff < 0) {
	        // The checkbox stays enabled while now is before that next-day report, and is disabled
	        // once the report has passed.
	        report = report + 86400000L;
	        Log.v("OvernightReport", "new report " + report);
	        if (report - now < 0) {
				setDisableBillToRoomEnable(false);
	        }
	        else {
				setDisableBillToRoomEnable(true);
	        }
	    } else {
	        // Here the arrival came before the report time on the same day, so the checkbox is
	        // enabled until the report and disabled after it. Example: arrival 01:00, report 03:00
	        // and now 02:00 give a positive diff, so it is enabled.
	        diff = report - now;
	        if (diff < 0) {
				setDisableBillToRoomEnable(false);
	        }
	        else {
				setDisableBillToRoomEnable(true);
	        }
	    }
	}

	/**
	 * Initializes plate, make and color fields line
	 * @param allowedSymbolsFilter
	 * @param onPlateFocusListener
	 * @param additionalFieldsHelper
	 */
	public void generateCarInfoLine(InputFilter allowedSymbolsFilter,
									 OnFocusChangeListener onPlateFocusListener,
									 AdditionalFieldsFieldsHelper additionalFieldsHelper) {
		// The plate field is added only when its order item is enabled; make and color go into a
		// nested weight-1 row that the additional fields helper fills.
		llCarInfo = initializeRowContainer(context);
		// generate plate field
		ArrivalOrderItem plateItem = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.PLATE);
		if (plateItem != null && plateItem.isEnabled()) {
			generateCarPlateField(allowedSymbolsFilter, onPlateFocusListener, llCarInfo);
		}

		// generate make and color additional fields
		LinearLayout llMarkColor = initializeRowContainer(context);
		LinearLayout.LayoutParams llMarkColorParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		llMarkColorParams.setMargins(0, 0, 0, 0);
		llMarkColorParams.weight = 1;
		llMarkColor.setLayoutParams(llMarkColorParams);

		ArrivalOrderItem markItem = CompanyData.getCarMakeArrivalItem();
		if (markItem != null && markItem.getAdditionalFieldId() != null
				&& markItem.isEnabled()) {
			additionalFieldsHelper.showAdditionalFieldNew(markItem, llMarkColor);
		}

		ArrivalOrderItem colorItem = CompanyData.getCarColorArrivalItem();
		if (colorItem != null && colorItem.getAdditionalFieldId() != null
				&& colorItem.isEnabled()) {
			additionalFieldsHelper.showAdditionalFieldNew(colorItem, llMarkColor);
		}

		// The make/color row is attached only if the helper added at least one view, so a company
		// with neither configured gets the plate alone.
		if (llMarkColor.getChildCount() > 0) {
			llCarInfo.addView(llMarkColor);
		}

		llParent.addView(llCarInfo);
	}

	public void generateSpotAndDriver(InputFilter allowedSymbolsFilter,
									  OnFocusChangeListener onSpotFocusListener,
									  ArrayList<CustomList> driverList,
									  ListDialog.ListDialogCallback callback) {
		LinearLayout llSpot = initializeRowContainer(context);
		// A row of fixed 40 dp height holding the spot field and the check-in driver picker side
		// by side.
		LinearLayout.LayoutParams linearLayoutParamsParams =
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.convertDpToPixel(40, context));
		linearLayoutParamsParams.weight = 1;
		llSpot.setLayoutParams(linearLayoutParamsParams);

		// generate spot field and check in driver field
		generateSpotField(allowedSymbolsFilter, onSpotFocusListener, llSpot);
		generateCheckInDriverField(driverList, callback, llSpot);
		llParent.addView(llSpot);
	}

	/**
	 * Used to generate car plate field with its search loader
	 *
	 * @param allowedSymbolsFilter filter for allowed symbols
	 * @param onFocusChangeListener
	 * @param llContainer          container the created field is added to
	 */
	private void generateCarPlateField(InputFilter allowedSymbolsFilter, OnFocusChangeListener onFocusChangeListener, LinearLayout llContainer) {
		// Also builds a hidden 24 dp loader after the plate field. The loader's drawable must be
		// an AnimationDrawable, because startAnimation and stopAnimation cast it.
		LinearLayout fieldContainer = initializeRowContainer(context);
		LayoutParams fieldContainerParams = getLayoutParamsForContainer(context);
		fieldContainerParams.weight = 1;
		fieldContainer.setLayoutParams(fieldContainerParams);

		etCarPlate = initializeEditTextAsGeneric(context, allowedSymbolsFilter, onFocusChangeListener,
				LAST_NAME_FIELD_LENGTH, InputType.TYPE_CLASS_TEXT);

		LayoutParams plateParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, 1);
		plateParams.gravity = Gravity.CENTER;
		int loaderMargin = Utils.convertDpToPixel(3, context);
		plateParams.setMargins(0, 0, 0, 0);

		etCarPlate.setLayoutParams(plateParams);
		etCarPlate.setHint(R.string.car_plate1);
		etCarPlate.setId(R.id.etCarPlate);
		// Tag 7 maps the plate field in setFocus.
		etCarPlate.setTag(Integer.valueOf(7));
		etCarPlate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, EDIT_TEXT_SIZE);

		// The search icon and its touch handling exist only when speed check is enabled for the
		// company.
		if(CompanyData.isSpeedCheckEnabled())
			setupSearchByPlateButton(etCarPlate);

		fieldContainer.addView(etCarPlate);

		carPlateLoader = new ImageView(context);
		int loaderSize = Utils.convertDpToPixel(24, context);
		LayoutParams params = new LayoutParams(loaderSize, loaderSize);
		params.setMargins(loaderMargin, 0, loaderMargin, 0);
		carPlateLoader.setLayoutParams(params);
		carPlateLoader.setImageResource(R.drawable.spin);
		carPlateLoader.setVisibility(View.GONE);
		fieldContainer.addView(carPlateLoader);

		llContainer.addView(fieldContainer);
	}

	private void setupSearchByPlateButton(final NoSelectionEditText et) {
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit first calls onPlateSearchStop, before the icon is updated.
				plateSearchCallback.onPlateSearchStop();
				// Example: "AB" clears the icon, while "ABC" shows the 24 dp search icon tinted
				// black on the right.
				if (s==null || s.length()>=PLATE_SEARCH_MIN_LENGTH) {
					Drawable d = ExtensionsKt.getDrawableFromResource(context, R.drawable.ico_search);
					int size = Utils.convertDpToPixel(24, context);
					d.setBounds(new Rect(0, 0, size, size));
					ExtensionsKt.paintDrawable(d, R.color.black);
					et.setCompoundDrawables(null, null, d, null);
				} else {
					et.setCompoundDrawables(null, null, null, null);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// touching the search icon on the right starts plate search
		et.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Drawable d = et.getCompoundDrawables()[2];
				if (d != null) {
					// A touch counts when it lands within the icon's width plus a 24 dp allowance
					// from the right edge. Example: if the field is 400 px wide and the icon and
					// the allowance are 48 px each, lifting the finger at x 304 or more starts the
					// loader and the search with the current text.
					if (event.getX() >= et.getWidth() - d.getBounds().width() - Utils.convertDpToPixel(24, context)) {
						startAnimation(carPlateLoader);
						plateSearchCallback.onPlateSearchStart(et.getText().toString());
					}
				}
			}
			// Returns false so the field still handles the touch normally, placing the cursor and
			// opening the keyboard.
			return false;
		});
	}

	/**
	 * Hides and stops the loader started by the icon tap.
	 */
	public void notifyPlateSearchFinished() {
		stopAnimation(carPlateLoader);
	}

	/**
	 * Shows the view before starting it; the cast fails for an image whose drawable is not an
	 * AnimationDrawable.
	 */
	private void startAnimation(ImageView iv) {
		iv.setVisibility(View.VISIBLE);
		AnimationDrawable d = (AnimationDrawable) iv.getDrawable();
		d.start();
	}

	private void stopAnimation(ImageView iv) {
		iv.setVisibility(View.GONE);
		AnimationDrawable d = (AnimationDrawable) iv.getDrawable();
		d.stop();
	}

	/**
	 * Stores the value for getCarPlateValue in case no plate field was generated.
	 */
	public void setCarPlateValue(String value) {
		carPlate = value;
		if (etCarPlate != null)
			etCarPlate.setText(value);
	}

	public String getCarPlateValue() {
		if (etCarPlate != null)
			return etCarPlate.getText().toString();

		return carPlate;
	}

	public NoSelectionEditText getEtCarPlate() {
		return etCarPlate;
	}

	/**
	 * Allows to enable/disable Car plate field
	 *
	 */
	public void setCarPlateEnabled(boolean isEnable){
		if(etCarPlate == null)
			return;
		etCarPlate.setEnabled(isEnable);
	}

	/**
	 * Used to generated pricing Spinner with given values
	 *
	 * @param priceList price list to fill spinner with
	 */
	private void generatePricingField(ArrayList<ModelPrice> priceList, final PricingSelectedCallback callback) {
		// The field copy comes from CompanyData's active list, while the adapter below displays
		// the priceList argument; setPricingValue computes its positions from the copy.
		this.priceList = new ArrayList<ModelPrice>(CompanyData.getActivePriceList());

		sPricing = new Spinner(context, null, R.attr.Button_Custom);

		LinearLayout.LayoutParams sPricingParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		int margin = 0;

		sPricingParams.setMargins(0, margin, 0, margin);
		sPricingParams.weight = 1;
		sPricing.setLayoutParams(sPricingParams);

		int padding = 0;
		int gravity = Gravity.CENTER;
		sPricing.setPadding(padding, padding, padding, padding);
		sPricing.setGravity(gravity);
		sPricing.setClickable(true);

		// The adapter shows each ModelPrice through the text1 view of the spinner_item layout,
		// using its toString.
		ArrayAdapter<ModelPrice> dataAdapter = new ArrayAdapter<>(context, R
				.layout.spinner_item, android.R.id.text1, priceList);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// With a non-default pricing config and any count other than one, the adapter is wrapped
		// in NothingSelectedSpinnerAdapter. setPricingValue applies the same test to add one to
		// positions, so both conditions must change together.
		if (!CompanyData.isDefaultPricingConfig() && priceList.size() != 1) {
			NothingSelectedSpinnerAdapter adapter = new NothingSelectedSpinnerAdapter(
					dataAdapter, R.layout.spinner_no_item_selected, context);
			sPricing.setAdapter(adapter);
		} else {
			sPricing.setAdapter(dataAdapter);
		}


	    // Fires on each selection change, including the first one the spinner makes after
	    // setAdapter, and passes the selected item rather than the position.
	    AdapterView.OnItemSelectedListener onItemSelectionListener = new AdapterView.OnItemSelectedListener() {
	      public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
	          if (callback != null) {
	              callback.onPricingSelectedCallback(getPricingSelectedPosition());
	          }
	      }

	      public void onNothingSelected(AdapterView<?> arg0) {}
	    };

	    sPricing.setOnItemSelectedListener(onItemSelectionListener);
		// A list of one price or none hides the spinner with INVISIBLE here; the callers in this
		// class then switch it to GONE.
		if (priceList.size() <= 1)
			sPricing.setVisibility(View.INVISIBLE);
		else
			sPricing.setVisibility(View.VISIBLE);

	}

	public void setPricingEnabled(boolean isEnable) {
		if (sPricing != null)
			sPricing.setEnabled(isEnable);
	}

	/**
	 * Returns the selected item itself cast to ModelPrice, or null when no spinner was built.
	 */
	public ModelPrice getPricingSelectedPosition() {
		if (sPricing != null){
			Object item = sPricing.getSelectedItem();
			return (ModelPrice)item;
		}else{
			return null;
		}
	}

	public Spinner getPricingSpinner() {
		return sPricing;
	}

	/**
	 * Selects the given price, appending it to the list and rebuilding the adapter when it is not
	 * already there; null selects position 0.
	 */
	public void setPricingValue(ModelPrice price) {
		if (sPricing == null) return;

		if (priceList == null)
			priceList = new ArrayList<>(CompanyData.getActivePriceList());

		if (price != null) {
			if (priceList.contains(price)) {
				int index = priceList.indexOf(price);
				// The offset matches the wrapper added in generatePricingField. Example: with the
				// wrapper, a price at list index 2 is selected at spinner position 3.
				if (!CompanyData.isDefaultPricingConfig() && priceList.size() != 1) {
					index++;
				}
				sPricing.setSelection(index);
			}
			else {
				// Example: three prices plus a new one give size 4; with the wrapper the new item
				// sits at position 4, and without it at position 3.
				priceList.add(price);
				ArrayAdapter<ModelPrice> dataAdapter = new ArrayAdapter<>(context, R
						.layout.spinner_item, android.R.id.text1, priceList);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				if (!CompanyData.isDefaultPricingConfig() && priceList.size() != 1) {
					NothingSelectedSpinnerAdapter adapter = new NothingSelectedSpinnerAdapter(
							dataAdapter, R.layout.spinner_no_item_selected, context);
					sPricing.setAdapter(adapter);
					sPricing.setSelection(priceList.size());
				} else {
					sPricing.setAdapter(dataAdapter);
					sPricing.setSelection(priceList.size() - 1);
				}
			}
		}
		else
			sPricing.setSelection(0);



		// Visibility is recomputed from the list size after any append.
		if (priceList.size() <= 1)
			sPricing.setVisibility(View.GONE);
		else
			sPricing.setVisibility(View.VISIBLE);
	}

	/**
	 * Hands the last name, first name, spot and plate fields, each with its arrival order item and
	 * the arrival time, to compareArrivalTime; fields that were never generated are passed as
	 * null.
	 */
	public void setDisableFieldsAfterArrival(long dateArrival){
		compareArrivalTime(dateArrival, CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.LAST_NAME), etLastName);
		compareArrivalTime(dateArrival, CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.FIRST_NAME), etFirstName);
		compareArrivalTime(dateArrival, CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.SPOT), etSpot);
		compareArrivalTime(dateArrival, CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.PLATE), etCarPlate);
	}

	/**
	 * Used to generate scan button for scanning Alpha numeric, phone numbers or ticket codes
	 * @param llTezCode
	 */
	private void generateScanButton(LinearLayout llTezCode, OnClickListener scanTezCode) {
		// Width is 58 dp on smartphones and 87 dp (58 × 1.5) on tablets, truncated to int before
		// conversion.
		int btWidth = (int)(CHECK_IN_BUTTON_WIDTH_DP * (MainScreenActivity.smartphone? 1.0f : 1.5f));
		LayoutParams checkInParams = new LinearLayout.LayoutParams(Utils.convertDpToPixel(btWidth,context), LayoutParams.MATCH_PARENT);
		btScanTezTicket = new Button(context, null, R.attr.Button_DoormanScan);
		btScanTezTicket.setLayoutParams(checkInParams);
		OnClickListener scanListener = scanTezCode;
		btScanTezTicket.setOnClickListener(scanListener);
		llTezCode.addView(btScanTezTicket);
	}


	/**
	 * Enable or disable all the fields on dialog
	 *
	 * @param enable
	 */
	public void enableAllFields(boolean enable, boolean except_damages) {
		// Toggles only the input fields; the check-in, save, reservation, driver,
		// disable-room-billing and Tez code views are left as they are.
		if (etTicket != null)
			etTicket.setEnabled(enable);

		if (etPhone != null)
			etPhone.setEnabled(enable);

		if (cbPaper != null)
			cbPaper.setEnabled(enable);

		if (etLastName != null)
			etLastName.setEnabled(enable);

		if (etFirstName != null)
			etFirstName.setEnabled(enable);

		if (etCarPlate != null)
			etCarPlate.setEnabled(enable);

		if (btXPRESSSticker != null) {
			btXPRESSSticker.setEnabled(enable);
		}

		if (cbMakeXPRESSSticker != null) {
			cbMakeXPRESSSticker.setEnabled(enable);
		}

		if (sPricing != null) {
			sPricing.setEnabled(enable);
		}

		if (btCountry != null) {
			btCountry.setEnabled(enable);
		}

		if (etSpot != null) {
			etSpot.setEnabled(enable);
		}

		// When except_damages is true, the damage button keeps its current enabled state.
		if (!except_damages) {
			if (llDamages != null)
				llDamages.setEnabled(enable);
		}

		if (btScanTezTicket != null) {
			btScanTezTicket.setEnabled(enable);
		}
	}

	/**
	 * Set focus to chosen(saved) editText
	 */
	public void setFocus() {
		// Only Integer tags below 100 are handled; values 1 to 7 match the tags set on the fields.
		if (NewArrivalDialogFragment.focusTag != null
				&& NewArrivalDialogFragment.focusTag instanceof Integer
				&& (Integer) NewArrivalDialogFragment.focusTag < 100) {
			// values match the tags set on the fields
			switch ((Integer) NewArrivalDialogFragment.focusTag) {
			case 2:
				NewArrivalDialogFragment.focusEditText = etTezCode;
				break;
			case 4:
				NewArrivalDialogFragment.focusEditText = etLastName;
				break;
			case 5:
				NewArrivalDialogFragment.focusEditText = etFirstName;
				break;
			case 3:
				NewArrivalDialogFragment.focusEditText = etPhone;
				break;
			case 1:
				NewArrivalDialogFragment.focusEditText = etTicket;
				break;
			case 7:
				NewArrivalDialogFragment.focusEditText = etCarPlate;
				break;
			case 6:
				NewArrivalDialogFragment.focusEditText = etSpot;
				break;
			default:
				break;
			}

			// A tag that matches no case leaves focusEditText at its previous value, and a tag for
			// a field that was never generated sets it to null; the catch absorbs the exception
			// that requestFocus then throws.
			try {
				NewArrivalDialogFragment.focusEditText.requestFocus();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	public void generateBaggageField(OnClickListener showStateListener, OnClickListener addNewBaggageListener) {
		// The text takes the remaining width by weight, followed by the add-new and show-state
		// buttons at 64 dp each.
		LinearLayout container = initializeRowContainer(context);
		container.setGravity(Gravity.CENTER);

		int textSizeLarge = MainScreenActivity.smartphone ? PHONE_LABEL_TEXT_SIZE : TABLET_LABEL_TEXT_SIZE;

		tvBaggage = new TextView(context);
		tvBaggage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeLarge);
		LayoutParams textviewParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		textviewParams.gravity = Gravity.CENTER;
		textviewParams.weight = 1;
		tvBaggage.setPadding(0, Utils.convertDpToPixel(6, context), 0, Utils.convertDpToPixel(6, context));
		tvBaggage.setLayoutParams(textviewParams);
		tvBaggage.setGravity(Gravity.CENTER);

		container.addView(tvBaggage);

		vAddNewBaggage = LayoutInflater.from(context).inflate(R.layout.view_button_new_baggage, null);

		LayoutParams btAddNewBaggageParams = new LayoutParams
				(Utils.convertDpToPixel(BAGGAGE_BUTTON_WIDTH_DP, context), ViewGroup.LayoutParams.WRAP_CONTENT);
		vAddNewBaggage.setLayoutParams(btAddNewBaggageParams);
		vAddNewBaggage.setOnClickListener(addNewBaggageListener);

		container.addView(vAddNewBaggage);

		vShowBaggageState = LayoutInflater.from(context).inflate(R.layout.view_button_baggage, null);

		LayoutParams btShowBaggageStateParams = new LayoutParams
				(Utils.convertDpToPixel(BAGGAGE_BUTTON_WIDTH_DP, context), ViewGroup.LayoutParams.WRAP_CONTENT);
		vShowBaggageState.setLayoutParams(btShowBaggageStateParams);
		vShowBaggageState.setOnClickListener(showStateListener);

		container.addView(vShowBaggageState);
		llParent.addView(container);
	}

	/**
	 * Does nothing when the baggage row was never built. Example: tags A (visible), B (hidden) and
	 * C (visible) give "A, C", and a list with no visible items shows the baggage_empty string.
	 */
	public void setBaggageList(ArrayList<ModelBaggage> baggageList) {
		if (tvBaggage == null) return;

		StringBuilder sb = new StringBuilder();

		for (ModelBaggage baggage : baggageList) {
			if (baggage.isVisible()) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(baggage.getTag());
			}
		}

		if (sb.length() == 0) {
			sb.append(context.getString(R.string.baggage_empty));
		}

		tvBaggage.setText(sb);
	}

	/**
	 * Shows or hides the whole baggage row, which is the text's parent.
	 */
	public void setBaggageFieldVisibility(boolean value) {
		if (tvBaggage == null) return;

		View parent = (View) tvBaggage.getParent();
		parent.setVisibility(value ? View.VISIBLE : View.GONE);
	}

	/**
	 * onPhoneValid runs after each phone edit that leaves a valid number; onPhonePreValid runs
	 * when the digit count reaches the threshold computed in the phone watcher while the text
	 * grows.
	 */
	public interface PhoneValidCallback {
		void onPhoneValid();

		void onPhonePreValid();
	}

	/**
	 * onPlateSearchStart receives the plate text when the search icon is tapped; onPlateSearchStop
	 * runs on every plate edit.
	 */
	public interface PlateSearchCallback {
		void onPlateSearchStart(String plate);

		void onPlateSearchStop();
	}

	// removes spaces from the spot value
	private TextWatcher etSpotTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Detaches itself before setText, since the rewrite would otherwise call this watcher
			// again; it then moves the cursor to the end and reattaches. Example: "A 12" becomes
			// "A12".
			etSpot.removeTextChangedListener(etSpotTextWatcher);
			String newValue = s.toString().replace(" ", "");
			etSpot.setText(newValue);
			etSpot.setSelection(etSpot.getText().length());
			etSpot.addTextChangedListener(etSpotTextWatcher);
		}
	};

	/**
	 * Receives the selected ModelPrice each time the pricing spinner's selection changes.
	 */
	public interface PricingSelectedCallback {
		void onPricingSelectedCallback(ModelPrice modelPrice);
	}

	/**
	 * This text watcher formats the phone and detects when valid phone entered
	 */
	private TextWatcher phoneSmartphoneWatcher = new TextWatcher() {
		// Text length captured in beforeTextChanged, so afterTextChanged can tell a growing edit
		// from a deletion.
		private int textLength;

		@Override
		public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
			// format text
			if (!text.toString().equals(phoneFormatter.getPhone())) {
				// Text equal to the formatter's phone is skipped; other text is re-parsed from a
				// cleared formatter, with the previous phone passed along as context.
				String oldText = phoneFormatter.getPhone();
				phoneFormatter.clrPhoneNo();

				phoneFormatter.setPhone(text.toString(), oldText);

				// insert the right text
				if (text.length() != phoneFormatter.getPhone().length()) {
					// The result is written back only when its length differs, with the watcher
					// detached so setText does not recurse; text containing "*" is written back in
					// obscured form.
					etPhone.removeTextChangedListener(this);
					if (text.toString().contains("*"))
						etPhone.setText(phoneFormatter.getObscuredPhone());
					else
						etPhone.setText(phoneFormatter.getPhone());

					etPhone.addTextChangedListener(this);
				}
			}

			// now check the number
			boolean checkPhoneNo = phoneFormatter.validateNumber();
			// Validation runs on every edit, including edits that needed no reformatting.
			ivPhoneCheck.setEnabled(checkPhoneNo);
			ivPhoneCheck.setVisibility(View.VISIBLE);

			if (MainScreenActivity.smartphone) {
				if (checkPhoneNo && checkInButton != null) {
					checkInButton.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(
							R.drawable.sms), null, null);
				} else if (!checkPhoneNo && checkInButton != null) {
					checkInButton.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(
							R.drawable.white_printer_checkin), null, null);
				}
			}

			// A valid number shows the new-VIP checkbox and calls onPhoneValid, while an invalid
			// one resets the checkbox and brings back the manual XPRESS button. setNewVip needs
			// the XPRESS row to exist.
			if(checkPhoneNo) { // if valid phone number entered - making vip is allowed by default
				setNewVip(true);
				if (callback != null) {
					callback.onPhoneValid();
				}
			} else {
				setNewVip(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			textLength = text.length();
		}

		@Override
		public void afterTextChanged(Editable s) {
			// notify shortly before the number reaches its minimum possible length
			if (callback != null) {
				// The threshold is the formatter's minimum length minus 2 when that minimum is
				// above 2, the minimum itself when it is 0 to 2, and 7 when it is negative.
				int minLength = phoneFormatter.getPhoneNumberPossibleMinLength();
				if (minLength < 0) {
					minLength = 7; // default when the minimum is unknown
				}else{
					if(minLength > 2){
						minLength -= 2;
					}
				}
				int phoneLengthWithoutDelimiters = getPhoneLength(phoneFormatter.getPhone());
				// Example: a minimum of 10 gives a threshold of 8; typing the eighth digit fires
				// onPhonePreValid, but deleting back to eight digits does not, because the text
				// shrank.
				if (phoneLengthWithoutDelimiters == minLength) {
					if (textLength < s.length()) { // check that digits are added, not removed or backspaced
						callback.onPhonePreValid();
					}
				}
			}
		}
	};

	/**
	 * Switches fields between virtual car mode and normal mode
	 * @param isVirtualCarModeEnabled - whether virtual car mode is on
	 */
	public void enableVirtualCarMode(boolean isVirtualCarModeEnabled) {
		// Must run after generateTicketField because etTicket is used without a null check; the
		// other views are changed only if they exist.
		this.isVirtualCarModeEnabled = isVirtualCarModeEnabled;

		// change save button behaviour
        setSaveButtonMode(isVirtualCarModeEnabled);

		// remove ticket field input opportunity when we are in virtual car modes
		if (isVirtualCarModeEnabled) {
			// Entering the mode clears the ticket, makes it unfocusable and invisible, and
			// disables it.
			etTicket.getText().clear();
			etTicket.setFocusable(false);
			etTicket.setFocusableInTouchMode(false);
			etTicket.setVisibility(View.INVISIBLE);
			setFieldEnabled(false);

			// some other items
			if (vDamages !=null) vDamages.setVisibility(View.GONE);
			changeXPRESSStickerFieldVisibility(false);
			if (sPricing !=null) sPricing.setVisibility(View.GONE);
			if (llCarInfo !=null) llCarInfo.setVisibility(View.GONE);
			if (checkInButton !=null) {
				// The current visibility is saved before hiding so that leaving the mode can
				// restore it; setCheckInVisibility updates this saved value in the meantime.
				checkInButtonLastVisibility = checkInButton.getVisibility();
				checkInButton.setVisibility(View.GONE);
			}

			// also change logic of driver to bellman
			if (lbCheckInDriver !=null) {
				// The placeholder is swapped only while no driver was chosen, so a real selection
				// survives mode changes in both directions.
				if (lbCheckInDriver.getSelectedValue().equals(context.getString(R.string.select_driver))) {
					lbCheckInDriver.setSelectedValue(context.getString(R.string.select_bellman));
				}

				// The listener reassigned here is the same object; it reads
				// isVirtualCarModeEnabled on each click to choose the list.
				lbCheckInDriver.setOnClickListener(onCheckInDriverClickListener);
			}

		} else {
			setFieldEnabled(true);
			etTicket.setVisibility(View.VISIBLE);
			etTicket.setFocusable(true);
			etTicket.setFocusableInTouchMode(true);

			// some other items
			if (vDamages !=null) vDamages.setVisibility(View.VISIBLE);
			changeXPRESSStickerFieldVisibility(true);
			// A non-null sPricing means generatePricingField has run and filled priceList, which
			// this size check reads.
			if (sPricing !=null) sPricing.setVisibility(priceList.size() > 1? View.VISIBLE : View.GONE);
			if (llCarInfo !=null) llCarInfo.setVisibility(View.VISIBLE);
			// Restores the visibility saved on entry or set through setCheckInVisibility while the
			// mode was on.
			if (checkInButton!=null) checkInButton.setVisibility(checkInButtonLastVisibility);

			// also change logic of driver to driver from bellman
			if (lbCheckInDriver !=null) {
				if (lbCheckInDriver.getSelectedValue().equals(context.getString(R.string.select_bellman))) {
					lbCheckInDriver.setSelectedValue(context.getString(R.string.select_driver));
				}

				lbCheckInDriver.setOnClickListener(onCheckInDriverClickListener);
			}
		}
	}

	/**
	 * Handle clicks on fields which must open list of active drivers
	 */
	public View.OnClickListener onCheckInDriverClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The clicked button is published through NewArrivalDialogFragment.activeCustomList
			// before the dialog opens.
			NewArrivalDialogFragment.activeCustomList = lbCheckInDriver;

			// The dialog item carries the header and employee list for the current mode: bellmen
			// in virtual car mode, and all active employees otherwise.
			ModelCarField item = new ModelCarField();

			if (isVirtualCarModeEnabled) {
				item.setFieldName(context.getString(R.string.header_assign_bellman_for_checkin));
				item.setCustomList(CompanyData.getActiveEmployeesForBellmanAsCustomList());
			} else {
				item.setFieldName(context.getString(R.string.header_assign_employee_for_checkin));
				item.setCustomList(CompanyData.getActiveEmployeesAsCustomList());
			}

			ListDialog listDialog = new ListDialog(item, checkInDriverListCallback);
			try {
				// Showing needs the context to be a FragmentActivity. If the cast or show fails,
				// the dialog goes to the first existing activity instance, checked in the order
				// car inventory, bag inventory, main screen.
				listDialog.show(((FragmentActivity) context).getSupportFragmentManager(), ListDialog.class.getSimpleName());
			} catch (Exception e) {
				e.printStackTrace();

				// fall back to the currently active activity to show the list dialog
				if (CarInventoryActivity._instance != null) {
					CarInventoryActivity._instance.handleDialog(listDialog, true);
				} else if (BagInventoryActivity.Companion.get_instance() != null) {
					BagInventoryActivity.Companion.get_instance().handleDialog(listDialog, true);
				} else {
					MainScreenActivity._instance.handleDialog(listDialog, true);
				}
			}
		}
	};
}

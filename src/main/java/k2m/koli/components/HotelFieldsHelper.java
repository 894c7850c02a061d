/*
 * Builds and manages hotel-specific input rows inside a LinearLayout. The rows are a checkout
 * date/time button pair, room number and guest name fields, a verify-room button with a status
 * icon, and a ticket number field beside a scan button. Each generate method creates its views,
 * keeps them in fields and appends a row, either to the layout given to the constructor or to one
 * passed in. The room, guest name, ticket and verify-room accessors do nothing or return null
 * while their view is missing, but most checkout accessors expect the buttons to exist. Checkout
 * text is parsed back with the context's localized date and time patterns joined by a literal T.
 */
package k2m.koli.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputFilter.AllCaps;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.DatePickerDialog;
import k2m.koli.dialog.DatePickerDialog.DatePickerListener;
import k2m.koli.dialog.TimePickerDialog;
import k2m.koli.dialog.TimePickerDialog.TimePickerListener;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.Utils;

public class HotelFieldsHelper extends BaseFieldsHelper {

	public static final String TAG = HotelFieldsHelper.class.getSimpleName();
	/**
	 * Maximum length in characters for the generic edit text. It applies to the room number field;
	 * the ticket field allows this plus two, giving 10.
	 */
	public static final int ROOM_NUMBER_FIELD_LENGTH = 8;

	/* Auto checkout date and time picker			 */
	private Button btAutoCheckoutDate, btAutoCheckoutTime;
	/* Hotel room core extra fields			       */
	private NoSelectionEditText etRoomNumber;
	/* Hotel room verification	button		       */
	private Button btVerifyRoom;
	/* Hotel room guest name field		       */
	private NoSelectionEditText etRoomGuestName;
	/**
	 * Verification state shown by the icon on the verify button: -2 not tested, -1 waiting, 0 not
	 * OK, 1 OK. It starts at -2, so no icon shows until setVerifyRoomState is called with another
	 * value.
	 */
	private int verifyRoomState = -2;
	/* General fields for labels view align			 */
	private final int TABLET_LABEL_WIDTH_DP = 145, PHONE_LABEL_WIDTH_DP = 80, BUTTON_MARGIN_DP = 3, BUTTON_MIN_WIDTH_DP = 100;

	/* Hotel ticket core extra fields	*/
	private NoSelectionEditText etHotelTicketNumber;
	private Context context;
	/**
	 * Layout that most generated rows are appended to. generateHotelTicketNumber is the exception,
	 * since it appends to a layout passed by the caller.
	 */
	private LinearLayout llParent;
	private Button btScanDoorman;
	/**
	 * Row holding the checkout buttons and the room fields, kept so hideCheckoutAndRoomNumber can
	 * show or hide it. It stays null until generateCheckOutDateAndRoomNumber has run.
	 */
	private View checkoutRoomParent;

	public HotelFieldsHelper(Context _context, LinearLayout llParent) {
		this.context = _context;
		this.llParent = llParent;
	}

	// #############################################################################
	//				     		2. FIELD EXISTENCE AND VALIDATION
	// #############################################################################

	/**
	 * Validates the hotel fields (currently the auto checkout date and time)
	 * @return {@link CustomDialogFragment} error box or null
	 */
	public CustomDialogFragment validateHotelFields(){
		// Only the auto checkout check is applied here. A null result means the hotel fields pass;
		// otherwise the returned dialog is shown to the user.
		return validateAutoCheckout();
		
	}

	// #############################################################################
	//				       			      3. FIELDS GENERATION
	// #############################################################################

	/**
	 * Generate the 'Checkout date' field and the 'Room number' field and the 'Room guest name' field
	 * @param inputFilter input filter for the text fields
	 * @param onFocusChangeListener focus listener for the text fields
	 */
	public void generateCheckOutDateAndRoomNumber(InputFilter inputFilter, OnFocusChangeListener onFocusChangeListener){

		// This local row shadows the llParent field. The checkout part (weight 2) and the room
		// block (weight 1) sit side by side in it, and the row itself is appended to the field at
		// the end.
		LinearLayout llParent = new LinearLayout(context);
		llParent.setOrientation(LinearLayout.HORIZONTAL);		

		// Check out / Stay during date time picker
		if(CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.CHECKOUT_DATE) != null)
			generateAutoCheckoutField(llParent);

		// Hotel room number field
		if(CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.ROOM_NUMBER) != null) {
			// Room number (weight 3) and guest name (weight 2) share this block. Both are built
			// only when a ROOM_NUMBER order item is configured.
			LinearLayout ll = new LinearLayout(context);
			ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));

			generateRoomNumberField(inputFilter, onFocusChangeListener, ll);
			generateRoomGuestNameField(inputFilter, onFocusChangeListener, ll);
			llParent.addView(ll);
		}
		// The row is stored even when neither item is configured and it stays empty, so
		// hideCheckoutAndRoomNumber always has a view to toggle after this call.
		checkoutRoomParent = llParent;
		this.llParent.addView(llParent);
	}
	
	// Verify room for hotel
	public void generateVerifyRoom(View.OnClickListener validateCouponCodeOnClickListener) {

		// Without a configured room number item no verify row is built and btVerifyRoom stays
		// null, so setVerifyRoomVisibility and setVerifyRoomState then return at once.
		if(CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.ROOM_NUMBER) == null)
			return;
		// Right-aligned row holding an invisible spacer and the verify button.
		LinearLayout llParent = new LinearLayout(context);
		llParent.setOrientation(LinearLayout.HORIZONTAL);
		llParent.setGravity(Gravity.RIGHT);

		// Verify room button
		btVerifyRoom = initializeButtonAsGeneric(btVerifyRoom);	
		btVerifyRoom.setText(context.getString(R.string.verify_room));

		// Small spaces edit text before the button
		NoSelectionEditText none = new NoSelectionEditText(context);
		none.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 2f));
		// INVISIBLE rather than GONE, so the spacer still takes its weighted share of width and
		// pushes the button to the right.
		none.setVisibility(View.INVISIBLE);

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,					
				LayoutParams.MATCH_PARENT, 
				3f);		
		btVerifyRoom.setLayoutParams(buttonParams);
		btVerifyRoom.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

		// The click action is supplied by the caller. This class only reports the outcome through
		// setVerifyRoomState.
		btVerifyRoom.setOnClickListener(validateCouponCodeOnClickListener);
		llParent.addView(none);
		llParent.addView(btVerifyRoom);

		// Add the verify button layout to the parent layout.
		this.llParent.addView(llParent);	
	}	

	/**
	 * Shows or hides the whole verify row, since the button's parent is the row built in
	 * generateVerifyRoom. Nothing happens if the button was never built or was not yet added to a
	 * row.
	 */
	public void setVerifyRoomVisibility(boolean isVisible) {
		if(btVerifyRoom == null)
			return;
		if(btVerifyRoom.getParent()== null)
			return;
		((View)btVerifyRoom.getParent()).setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}	

	/**
	 * Sets a drawable image on the right of the verify room button according to
	 * <br>
	 * @param verifyState -2 NOT TESTED (initial, no image)
	 * @param verifyState -1 WAIT
	 * @param verifyState  0 NOK
	 * @param verifyState  1 OK
	 */
	public void setVerifyRoomState(int verifyState) {		
		// Without a verify button the state is not recorded either, so getVerifyRoomState keeps
		// returning its previous value.
		if(btVerifyRoom == null)
			return;
		this.verifyRoomState = verifyState;
		Drawable drawable = null;
		// Verify room OK/WAIT/NOK
		if(verifyRoomState!=-2){
			switch(verifyState){
			case -1:
				drawable = context.getResources().getDrawable(R.drawable.wait_3);
				break;
			case 0:
				drawable = context.getResources().getDrawable(R.drawable.nook);
				break;
			case 1:
				drawable = context.getResources().getDrawable(R.drawable.ok);
				break;
			}
		}
		btVerifyRoom.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
	}

	public int getVerifyRoomState(){
		return this.verifyRoomState;
	}

	/* AUTO CHECKOUT */

	/**
	 * Validates checkout date and time
	 * @return true for a valid settings, false otherwise
	 */
	public Boolean isAutoCheckoutValid(){ 	
		// Requires generateAutoCheckoutField to have run, because the two checkout buttons are
		// read without null checks.
		DateFormat df = DateUtils.getDateFormat(context);
		DateFormat tf = DateUtils.getTimeFormat(context);
		// The time text is read even though the time button is hidden (GONE), so it must still
		// hold a value that matches the time pattern.
		String theDate = this.btAutoCheckoutDate.getText() + "T" + this.btAutoCheckoutTime.getText();		
		// The quoted 'T' is a literal, matching the T inserted between the two texts. With date
		// pattern dd/MM/yyyy and time pattern HH:mm, the combined pattern is dd/MM/yyyy'T'HH:mm.
		String localizedFormat = ((SimpleDateFormat)df).toLocalizedPattern() + "'T'" + ((SimpleDateFormat)tf).toLocalizedPattern();
		SimpleDateFormat localeFormatter = DateUtils.getSimpleDateFormat();
		localeFormatter.applyPattern(localizedFormat);

		Date checkinDate=null;
		try {
			checkinDate = localeFormatter.parse(theDate);
			checkinDate.setTime(checkinDate.getTime());
			Date checkoutDate = checkinDate;
			// "Now" is the current time at the location as given by DateUtils, not the device
			// clock as such.
			Date today = new Date(DateUtils.getCurrentLocationTimeMillis());

			// Only a checkout strictly earlier than now is rejected; a checkout equal to now
			// passes.
			if(checkoutDate.before(today))
				return false;

		} catch (ParseException e) {			
			e.printStackTrace();
		} 
		return true;
	}

	/**
	 * Validates checkout date and time and returns error dialog depends on the validation value
	 * @return error dialog fragment or null on valid time & date
	 */
	public CustomDialogFragment validateAutoCheckout(){ 
		// Wraps isAutoCheckoutValid into a dialog with code 5 and the invalid-checkout title and
		// message.
		if(!isAutoCheckoutValid())
			return new CustomDialogFragment(5, 
					context.getString(R.string.invalid_checkout_date), 
					context.getString(R.string.invalid_checkout_date_info));
		return null;
	}
	
	/**
	 * Same parse and comparison as isAutoCheckoutValid, except that any exception also returns the
	 * error dialog. A date text that does not match the date pattern is therefore reported as
	 * invalid here.
	 */
	public CustomDialogFragment validateRequiredCheckoutDate(){
		DateFormat df = DateUtils.getDateFormat(context);
		DateFormat tf = DateUtils.getTimeFormat(context);
		String theDate = this.btAutoCheckoutDate.getText() + "T" + this.btAutoCheckoutTime.getText();		
		String localizedFormat = ((SimpleDateFormat)df).toLocalizedPattern() + "'T'" + ((SimpleDateFormat)tf).toLocalizedPattern();
		SimpleDateFormat localeFormatter = DateUtils.getSimpleDateFormat();
		localeFormatter.applyPattern(localizedFormat);

		Date checkinDate=null;
		try {
			checkinDate = localeFormatter.parse(theDate);
			checkinDate.setTime(checkinDate.getTime());
			Date checkoutDate = checkinDate;
			Date today = new Date(DateUtils.getCurrentLocationTimeMillis());

			// For example, a checkout one minute before the current location time yields the
			// dialog, while one minute after returns null.
			if(checkoutDate.before(today))
				return new CustomDialogFragment(5, 
						context.getString(R.string.invalid_checkout_date), 
						context.getString(R.string.invalid_checkout_date_info));

		} catch (Exception e) {			
			e.printStackTrace();
			return new CustomDialogFragment(5, 
					context.getString(R.string.invalid_checkout_date), 
					context.getString(R.string.invalid_checkout_date_info));
		} 
		return null;	
	}

	/**
	 * Generate a button pair [Date][Time] of checkout date and time inside ll
	 * @param ll layout
	 */
	public void generateAutoCheckoutField(LinearLayout ll){

		// Weight 2 gives the checkout part twice the share of the room block (weight 1) in the
		// shared row built by generateCheckOutDateAndRoomNumber.
		LinearLayout llCheck = new LinearLayout(context);
		llCheck.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 2f));
		llCheck.setOrientation(LinearLayout.HORIZONTAL);
		
		/* Checkout date button	*/
		this.btAutoCheckoutDate =  initializeButtonAsGeneric(btAutoCheckoutDate);
		this.btAutoCheckoutDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

		/* Checkout time button	*/
		this.btAutoCheckoutTime =  initializeButtonAsGeneric(btAutoCheckoutTime);
		this.btAutoCheckoutTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		// Only the date button is shown. The time button still carries the checkout time that
		// validation and getAutoCheckoutValueUTC read.
		this.btAutoCheckoutTime.setVisibility(View.GONE);

		// Add buttons
		llCheck.addView(this.btAutoCheckoutDate);
		llCheck.addView(this.btAutoCheckoutTime);
		ll.addView(llCheck);
	}
	
	
	/**
	 * Generate a labeled button pair [Date][Time] of checkout date and time inside the parent layout
	 * @param title label text
	 */
	public void generateAutoCheckoutField(String title){

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		
		ll.addView(getGenericLabelWithString(title));

		/* Checkout date button	*/
		this.btAutoCheckoutDate =  initializeButtonAsGeneric(btAutoCheckoutDate);
		this.btAutoCheckoutDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

		/* Checkout time button	*/
		this.btAutoCheckoutTime =  initializeButtonAsGeneric(btAutoCheckoutTime);
		this.btAutoCheckoutTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		this.btAutoCheckoutTime.setVisibility(View.GONE);

		// Add buttons
		ll.addView(this.btAutoCheckoutDate);
		ll.addView(this.btAutoCheckoutTime);
		this.llParent.addView(ll);
	}

	/**
	 * Format and set the checkout date/time according to the user date and time formats
	 * @param timeMillis checkout time in milliseconds
	 */
	public void setAutoCheckoutDateAndTime(long timeMillis) {

		// Both buttons are filled from the same instant, formatted with the context's date and
		// time formats so the texts parse back with the localized patterns.
		java.text.DateFormat dateFormat = DateUtils.getDateFormat(context);
		java.text.DateFormat timeFormat = DateUtils.getTimeFormat(context);
		Date checkInTime = new Date(timeMillis);
		btAutoCheckoutDate.setText(dateFormat.format(checkInTime));
		btAutoCheckoutTime.setText(timeFormat.format(checkInTime));
	}
	/**
	 * Texts are set as given and must match the localized patterns for validation and
	 * getAutoCheckoutValueUTC to parse them.
	 */
	public void setAutoCheckoutFieldValue(String checkoutDate, String checkoutTime){
		this.btAutoCheckoutDate.setText(checkoutDate);
		this.btAutoCheckoutTime.setText(checkoutTime);
	}

	public void setAutoCheckoutDateValue(int year,int month,int day){

		java.util.Calendar cal = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.set(java.util.Calendar.YEAR, year);
		cal.set(java.util.Calendar.MONTH, month);
		cal.set(java.util.Calendar.DAY_OF_MONTH, day);
		java.text.DateFormat df = DateUtils.getDateFormat(context);
		// The formatter uses the same localized date pattern as the parsing code, so the written
		// text can be parsed back.
		SimpleDateFormat formatter = DateUtils.getSimpleDateFormat(((SimpleDateFormat)df).toLocalizedPattern());
		this.btAutoCheckoutDate.setText(formatter.format(cal.getTime()));

	}

	public void setAutoCheckoutTimeValue(int hour,int minute){

		java.text.DateFormat df = DateUtils.getTimeFormat(context);
		SimpleDateFormat formatter = DateUtils.getSimpleDateFormat(((SimpleDateFormat)df).toLocalizedPattern());
		// Only hour of day and minute are set. The output shows whatever the localized time
		// pattern includes.
		java.util.Calendar cal = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.set(java.util.Calendar.HOUR_OF_DAY,hour);
		cal.set(java.util.Calendar.MINUTE, minute);
		this.btAutoCheckoutTime.setText(formatter.format(cal.getTime()));

	}	

	/**
	 * Initial behavior of date-time<br>
	 * SDate (the date field button) default is search:'-- Checkout Date --'<br>
	 * STime (the time field button) default is CompanyData.getDefaultCheckoutTimeUTC() or 12PM<br>
	 */
	public void setDefaultCheckoutDateTime(){

		// The time format is put in the current location's time zone before formatting, so a UTC
		// instant is shown as local clock time.
		java.text.DateFormat tf = DateUtils.getTimeFormat(context);
		tf.setTimeZone(DateUtils.getCurrentLocationTimeZone());
		// a default checkout time is configured
		if(CompanyData.getDefaultCheckoutTimeUTC() > 0){
			this.btAutoCheckoutTime.setText(tf.format(new Date(CompanyData.getDefaultCheckoutTimeUTC())));		
		}
		// otherwise use 12pm of the current server day
		else{
			// Noon (12:00:00) of the server's current day in the location's time zone.
			Calendar calendar = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());	
			calendar.setTimeInMillis(DateUtils.getCurrentServerTimeMillis());		
			calendar.set(java.util.Calendar.HOUR_OF_DAY, 12); 
			calendar.set(java.util.Calendar.MINUTE, 0);
			calendar.set(java.util.Calendar.SECOND, 0);			
			this.btAutoCheckoutTime.setText(tf.format(calendar.getTime()));
		}
		String searchCheckoutDate = context.getString(R.string.search_checkout_date);
		// Placeholder text framed by dashes. It is only a valid date if it parses with the date
		// pattern, so validateRequiredCheckoutDate flags it as invalid when it does not.
		this.btAutoCheckoutDate.setText("-- " + searchCheckoutDate + " --");
	}	

	public String getAutoCheckoutDateValue(){
		return this.btAutoCheckoutDate.getText().toString();
	}

	public String getAutoCheckoutTimeValue(){
		return this.btAutoCheckoutTime.getText().toString();
	}

	/**
	 * Parses the joined date and time with the localized pattern, moves the instant through
	 * DateUtils.toServerTimeMillis, and formats it as yyyy-MM-dd'T'HH:mm:ss. It returns null when
	 * parsing or conversion throws.
	 */
	public String getAutoCheckoutValueUTC() {
		String checkInText = btAutoCheckoutDate.getText() + "T" + btAutoCheckoutTime.getText();		
		SimpleDateFormat formatterLocale = DateUtils.getSimpleDateFormat(); 
		SimpleDateFormat formatUTC = DateUtils.getSimpleDateFormat();
		DateFormat df = DateUtils.getDateFormat(context);
		DateFormat tf = DateUtils.getTimeFormat(context);
		String localizedFormat = ((SimpleDateFormat)df).toLocalizedPattern() + "'T'" + ((SimpleDateFormat)tf).toLocalizedPattern();
		formatterLocale.applyPattern(localizedFormat);
		formatUTC.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
		Date checkinDate;
		try {
			checkinDate = formatterLocale.parse(checkInText);
			// The shift to server time is applied to the milliseconds before formatting. The
			// output pattern carries no zone marker, so the receiver must know the string is in
			// server time.
			checkinDate.setTime(DateUtils.toServerTimeMillis(checkinDate.getTime()));
			return formatUTC.format(checkinDate);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}

	/**
	 * Each button is checked separately, so this may run before the checkout field is generated.
	 */
	public void setCheckoutDateTimeEnabled(boolean isEnabled){
		if(this.btAutoCheckoutDate!=null)
			this.btAutoCheckoutDate.setEnabled(isEnabled);
		if(this.btAutoCheckoutTime!=null)
			this.btAutoCheckoutTime.setEnabled(isEnabled);
	}	

	/**
	 * True once either generateAutoCheckoutField overload has run.
	 */
	public boolean isCheckOutDate() {
		return (btAutoCheckoutDate != null);
	}

	/**
	 * Both buttons must exist before this call. Each click opens a picker preset from the button's
	 * current text, and the chosen values come back through the given listeners.
	 */
	public void setBtAutoCheckoutDateTimeOnClickListeners(final TimePickerListener tpl, final DatePickerListener dpl, final FragmentManager fragmentManager){

		// Checkout Time Picker Dialog
		this.btAutoCheckoutTime.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {

				final TimePickerDialog timePickerDialog = new TimePickerDialog(tpl);
				// display the current set time into the picker
				Date date;
				try {
					java.text.DateFormat df = DateUtils.getTimeFormat(context);
					// If the text does not parse, the exception is printed and the picker opens
					// without a preset time.
					date = (df.parse(btAutoCheckoutTime.getText().toString()));
					Calendar cal = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					cal.setTime(date);					
					timePickerDialog.setTimeToDisplay(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
				} catch (Exception e) {				
					e.printStackTrace();
				}

				// The tag joins the dialog's tag with this class's name, so the dialog can be
				// found in the fragment manager under that combined key.
				timePickerDialog.show(fragmentManager, TimePickerDialog.TAG + TAG);
			}
		});

		// Checkout Date Picker Dialog
		this.btAutoCheckoutDate.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				final DatePickerDialog datePickerDialog = new DatePickerDialog(dpl);
				// display the current set date into the picker
				Date date;
				try {
					java.text.DateFormat df = DateUtils.getDateFormat(context);
					// A placeholder such as the one from setDefaultCheckoutDateTime fails here,
					// and the picker then opens on its own default date.
					date = (df.parse(btAutoCheckoutDate.getText().toString()));
					Calendar cal = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					cal.setTime(date);					
				// Year, zero-based month and day are passed in the same form that
				// setAutoCheckoutDateValue expects back.
				datePickerDialog.setDateToShow(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				} catch (Exception e) {				
					e.printStackTrace();
				}


				datePickerDialog.show(fragmentManager, DatePickerDialog.TAG + TAG);

			}
		});	
	}	



	/* ROOM NUMBER							*/
	public void generateRoomNumberField(String title,InputFilter inputFilter, OnFocusChangeListener onFocusChangeListener){

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);

		ll.addView(getGenericLabelWithString(title));		

		this.etRoomNumber = initializeEditTextAsGeneric(etRoomNumber, inputFilter, onFocusChangeListener);
		etRoomNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

		ll.addView(etRoomNumber);
		this.llParent.addView(ll);
	}
	
	public NoSelectionEditText getEtRoomNumber() {
		return this.etRoomNumber;
	}

	/**
	 * Unlike the public overload, this one switches phones to text input, overriding the numeric
	 * type set in initializeEditTextAsGeneric, and shows a hint instead of a label.
	 */
	private void generateRoomNumberField(InputFilter inputFilter, OnFocusChangeListener onFocusChangeListener, LinearLayout ll) {
		LinearLayout ll2 = new LinearLayout(context);
		ll2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 3f));
		ll2.setOrientation(LinearLayout.HORIZONTAL);

		this.etRoomNumber = initializeEditTextAsGeneric(etRoomNumber, inputFilter, onFocusChangeListener);
		if(MainScreenActivity.smartphone)
			etRoomNumber.setInputType(InputType.TYPE_CLASS_TEXT);
		etRoomNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		etRoomNumber.setHint(R.string.search_room_number);
		ll2.addView(etRoomNumber);
		ll.addView(ll2);
	}

	/**
	 * True once either room number generator has run.
	 */
	public boolean isRoomNumber() {
		return this.etRoomNumber != null;
	}

	public void setRoomNumberValue(String roomNumber){
		if(etRoomNumber!= null)
			etRoomNumber.setText(roomNumber);
	}

	public void setRoomNumberEnabled(boolean isEnabled){
		if(etRoomNumber!= null)
			etRoomNumber.setEnabled(isEnabled);
	}
	public String getRoomNumberValue(){

		// Returns null rather than an empty string when the field was never built, letting callers
		// tell "no field" from "empty field".
		return	etRoomNumber == null ? null : etRoomNumber.getText().toString();
	}
	
	/* ROOM GUEST NAME							*/
	private void generateRoomGuestNameField(InputFilter inputFilter, OnFocusChangeListener onFocusChangeListener, LinearLayout ll) {
		LinearLayout ll2 = new LinearLayout(context);
		ll2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 2f));
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		this.etRoomGuestName = initializeEditTextAsGeneric(etRoomGuestName, inputFilter, onFocusChangeListener);
		// This replaces the filter array from initializeEditTextAsGeneric, so the guest name
		// allows 20 characters instead of 8, still passes through the caller's filter and is
		// upper-cased.
		this.etRoomGuestName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20), inputFilter, new AllCaps()});		
		// Overrides the numeric input type set on phones, because names need letters.
		if(MainScreenActivity.smartphone)
			etRoomGuestName.setInputType(InputType.TYPE_CLASS_TEXT);
		etRoomGuestName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		etRoomGuestName.setHint(R.string.search_room_guest_name);
		ll2.addView(etRoomGuestName);		
		ll.addView(ll2);
	}
	
	public void requestFocusRoomGuestNameField() {
		if(this.etRoomGuestName==null){
			return;			
		}
		etRoomGuestName.requestFocus();		
	}

	public boolean isRoomGuestName() {		
		return this.etRoomGuestName != null;
	}

	public String getRoomGuestName(){

		return	etRoomGuestName == null ? null : etRoomGuestName.getText().toString();
	}
	
	public void setRoomGuestNameValue(String roomGuestName) {
		if(this.etRoomGuestName==null){
			return;			
		}
		etRoomGuestName.setText(roomGuestName);
	}

	public void setRoomGuestNameEnabled(boolean isEnabled){
		if(this.etRoomGuestName==null){
			return;			
		}
		etRoomGuestName.setEnabled(isEnabled);
	}
	public EditText getEtRoomGuestName(){
		return this.etRoomGuestName;
	}
	
	// #############################################################################
	//					 			  4. UTILITIES
	// #############################################################################

	/**
	 * 
	 * @param labelText label text, shown followed by a colon
	 * @return GenericTextViewLabel
	 */
	private TextView getGenericLabelWithString(String labelText) {
		// Label font is 16dp on phones and 17dp on tablets.
		int fontSize = MainScreenActivity.smartphone ? 16 : 17;
		TextView tv = new TextView(context);
		tv.setText(labelText + ":");
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		// Labels get a fixed width so labeled rows line up; the text aligns right, against the
		// field that follows.
		tv.setLayoutParams(new LinearLayout.LayoutParams(
				Utils.convertDpToPixel(TABLET_LABEL_WIDTH_DP, context), 
				LayoutParams.WRAP_CONTENT));
		tv.setGravity(Gravity.RIGHT);
		((LinearLayout.LayoutParams)tv.getLayoutParams()).gravity = Gravity.CENTER;

		// Phones narrow the label from 145dp to 80dp after the params are created.
		if(MainScreenActivity.smartphone)
			tv.getLayoutParams().width = Utils.convertDpToPixel(PHONE_LABEL_WIDTH_DP, context);		
		return tv;
	}

	/**
	 * 
	 * @return Button modified to fit generic utility
	 */
	private Button initializeButtonAsGeneric(Button bt) {	
		// The button is built from MainScreenActivity._instance with the Button_Custom style
		// attribute, so that activity instance must exist when this runs.
		bt = new Button(MainScreenActivity._instance, null, R.attr.Button_Custom);

		// Weight 1 in a horizontal row shares width equally with siblings of the same weight, as
		// the date and time buttons do.
		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f);
		int margin = Utils.convertDpToPixel(BUTTON_MARGIN_DP, context);		
		// Margins are 3dp on each side on tablets and none on phones.
		params.setMargins(
				MainScreenActivity.smartphone ? 0 : margin, 
						MainScreenActivity.smartphone ? 0 : margin, 
								MainScreenActivity.smartphone ? 0 : margin, 
										MainScreenActivity.smartphone ? 0 : margin);
		bt.setLayoutParams(params);

		bt.setMinimumWidth(Utils.convertDpToPixel(BUTTON_MIN_WIDTH_DP, MainScreenActivity._instance));
		return bt;
	}
	
	/**
	 * 
	 * @param et EditText to initialize
	 * @param inputFilter input filter for the field
	 * @param onFocusChangeListener
	 * @return EditText that fits generic utility
	 */
	private NoSelectionEditText initializeEditTextAsGeneric(NoSelectionEditText et, 
			InputFilter inputFilter, OnFocusChangeListener onFocusChangeListener){
		et = new NoSelectionEditText(context);		
		if(MainScreenActivity.smartphone)
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
		TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f);
		params.gravity = Gravity.CENTER;
		int margin = Utils.convertDpToPixel(BUTTON_MARGIN_DP, context);		
		// setFilters replaces the whole array. This is why later calls that set their own filters
		// must include inputFilter again.
		et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(ROOM_NUMBER_FIELD_LENGTH), inputFilter, new AllCaps()});
		params.setMargins(
				MainScreenActivity.smartphone ? 0 : margin, 
						MainScreenActivity.smartphone ? 0 : margin, 
								MainScreenActivity.smartphone ? 0 : margin, 
										MainScreenActivity.smartphone ? 0 : margin);

		et.setLayoutParams(params);
		et.setOnFocusChangeListener(onFocusChangeListener);
		return et;
	}
	
	/**
	 * A true flag hides both the checkout/room row and the verify row; false shows both. It does
	 * nothing before generateCheckOutDateAndRoomNumber has run.
	 */
	public void hideCheckoutAndRoomNumber(boolean flag) {
		if(this.checkoutRoomParent==null)
			return;
		checkoutRoomParent.setVisibility(flag?View.GONE:View.VISIBLE);
		if(btVerifyRoom==null)
			return;
		// Visibility is read before the change so a real switch can be detected.
		int visibility = ((View)btVerifyRoom.getParent()).getVisibility();
		((View)btVerifyRoom.getParent()).setVisibility(!flag?View.VISIBLE:View.GONE);
		// reset the verification state when the verify row visibility changed
		if(visibility!=((View)btVerifyRoom.getParent()).getVisibility())
			setVerifyRoomState(-2);
	}
	
	// #############################################################################
	// 						5. hotel TICKET NUMBER FIELD
	// #############################################################################
	/**
	 * Initializes the hotel ticket number field with a scan button next to it<br> 
	 * @param inputFilter : input filter for the field
	 * @param aOFocusChangeListener : from EditText's, the listener that is invoked when the hotelTicket number NoSelectionEditText's focus changes. 
	 * @param llParent : the parent layout that the field(s) will insert to.<br>
	 * @param scannerPressed : click listener of the scan button
	 */
	public void generateHotelTicketNumber(InputFilter inputFilter, OnFocusChangeListener aOFocusChangeListener, LinearLayout llParent, View.OnClickListener scannerPressed){
		// Outer row: the ticket field (weight 1) takes the remaining width and the fixed-width
		// scan button sits to its right.
		LinearLayout llTicket = new LinearLayout(context);
		llTicket.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		ll.setOrientation(LinearLayout.HORIZONTAL);
		
		this.etHotelTicketNumber = initializeEditTextAsGeneric(etHotelTicketNumber, inputFilter, aOFocusChangeListener);
		

		((LinearLayout.LayoutParams)this.etHotelTicketNumber.getLayoutParams())
			.setMargins(0, 0, 0, 0);
		if(MainScreenActivity.smartphone)
			etHotelTicketNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Replaces the generic filters with a limit of ROOM_NUMBER_FIELD_LENGTH + 2, which is 10
		// characters, keeping the caller's filter and upper-casing.
		etHotelTicketNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(ROOM_NUMBER_FIELD_LENGTH+2), inputFilter, new AllCaps()});
		etHotelTicketNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		etHotelTicketNumber.setHint(R.string.search_hotel_ticket_number);

		ll.addView(etHotelTicketNumber);
		llTicket.addView(ll);
		// Button scan
		generateScanButton(llTicket, scannerPressed);

		llParent.addView(llTicket);
	}
	
	/**
	 * Generates a doorman scan button
	 * @param llParent : the parent layout that the field(s) will insert to.<br>
	 */
	private void generateScanButton(LinearLayout llParent, View.OnClickListener scannerPressed){
		// Width is 58dp on phones and 58 × 1.5 = 87dp on tablets, with full row height.
		LayoutParams llp = new LinearLayout.LayoutParams(Utils.convertDpToPixel(58 * (MainScreenActivity.smartphone ? 1 : 1.5f), context), 
				LinearLayout.LayoutParams.MATCH_PARENT);
		btScanDoorman = new Button(context, null, R.attr.Button_DoormanScan);
		btScanDoorman.setLayoutParams(llp);
		btScanDoorman.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		btScanDoorman.setOnClickListener(scannerPressed);
		llParent.addView(btScanDoorman);
	}

	/**
	 * Setting the hotel ticket number  
	 * @param ticketNumber : the ticket number
	 */
	public void setHotelTicketNumber(String ticketNumber) {
		// A null number is ignored, as is a missing field or one that is not VISIBLE. An INVISIBLE
		// or GONE field keeps its text.
		if(ticketNumber!=null)
			if(this.etHotelTicketNumber!=null && etHotelTicketNumber.getVisibility() == View.VISIBLE)
				this.etHotelTicketNumber.setText(ticketNumber);
	}
	
	/**
	 * Returns the current hotel ticket number
	 */
	public String getHotelTicketNumber() {
		// Both INVISIBLE and GONE count as not visible here, so the method returns null in either
		// case.
		return this.etHotelTicketNumber!=null && etHotelTicketNumber.getVisibility() == View.VISIBLE ?
				this.etHotelTicketNumber.getText().toString() : null;
	}
	
	/**
	 * Requests focus for the hotel ticket number when the field exists and is visible
	 */
	public void setHotelTicketFocus() {
		if(this.etHotelTicketNumber!=null && etHotelTicketNumber.getVisibility() == View.VISIBLE)
			this.etHotelTicketNumber.requestFocus();
	}
	
	// #############################################################################
	// 						*. FIELDS BEHAVIOR
	// #############################################################################
	public void setDisableFieldsAfterArrival(long arrivalTime) {	
		compareArrivalTime(arrivalTime, CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.ROOM_NUMBER), etRoomNumber, etRoomGuestName);
		compareArrivalTime(arrivalTime, CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.CHECKOUT_DATE), btAutoCheckoutDate, btAutoCheckoutTime);
		compareArrivalTime(arrivalTime, CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.HOTEL_TICKET_NUMBER), etHotelTicketNumber);
	}
}

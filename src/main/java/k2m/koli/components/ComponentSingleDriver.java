/*
 * Form row for one driver: it inflates a layout with a country button, phone, first and last name
 * fields and a use-last-name checkbox, and keeps a PhoneFormatterNew in step with the phone field.
 * The component is its own TextWatcher on the phone field and its own country-code dialog
 * callback, so each keystroke and each country pick goes through the formatter, which builds the
 * shown text and decides whether the check icon is enabled. setDriver loads a ModelDriver into the
 * fields and getDriver reads them back. The first driver's last name is shared with the other rows
 * through the static TenantActivity.firstDriversLastName.
 */
package k2m.koli.components;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.TenantActivity;
import k2m.koli.dialog.CountryCodeDialogFragment;
import k2m.koli.utils.CountryCode;
import k2m.koli.utils.PhoneFormatterNew;

import pl.selvario.model.ModelDriver;

public class ComponentSingleDriver extends LinearLayout implements CountryCodeDialogFragment.CountryCodeCallback, TextWatcher
{

    private static final String TAG = ComponentSingleDriver.class.getSimpleName();

    private int number;
	private ModelDriver driver;
	
	private View view;
	private ImageView check_phNo;
	private Button btCountry; 
	private EditText etPhone, etFirstName, etLastName;
	private CheckBox cbUseLastName;
	private PhoneFormatterNew phoneFormatter;
    /**
     * Set in beforeTextChanged and read in onTextChanged to tell a deletion from an insertion.
     */
    public boolean isButtonDelete;

	private String firstDriversLastName;

	/**
	 * The filter below rejects input whose whole inserted text appears as-is in this set: typing
	 * "#" or pasting "$%" gives an empty replacement, while returning null keeps the input
	 * unchanged.
	 */
	private String blockCharacterSet = "_,;~#^|$%&*!";
	private InputFilter filter = new InputFilter() {
	    @Override
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        if (source != null && blockCharacterSet.contains(("" + source))) {
	            return "";
	        }
	        return null;
	    }
	};

	
	public ComponentSingleDriver(Context context)
	{
		super(context);
		inflateLayout(context);
	}
	
	public ComponentSingleDriver(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		inflateLayout(context);
	}
	
	public ComponentSingleDriver(Context context, AttributeSet attrs, int defStyle)
	{
        super(context, attrs, defStyle);
        inflateLayout(context);
	}
	
	public EditText getEtPhone() {
		return etPhone;
	}
	
	public EditText getEtFirstName() {
		return etFirstName;
	}

	public EditText getEtLastName() {
		return etLastName;
	}

	public int getNumber()
	{
		return this.number;
	}
	
	/**
	 * Drivers after the first get labels formatted with their number. The first driver gets plain
	 * labels, publishes its last name to TenantActivity.firstDriversLastName on each edit, and
	 * hides the checkbox, which copies that same name.
	 */
	public void setNumber(int number)
	{
		this.number=number;
		if(number>1)
		{
			((TextView)view.findViewById(R.id.tvDriverPhone)).setText(String.format(getResources().getString(R.string.driver_number_phone), number));
			((TextView)view.findViewById(R.id.tvDriverFName)).setText(String.format(getResources().getString(R.string.driver_number_fname),number));
			((TextView)view.findViewById(R.id.tvDriverLName)).setText(String.format(getResources().getString(R.string.driver_number_lname),number));
		}
		else
		{
			((TextView)view.findViewById(R.id.tvDriverPhone)).setText(getResources().getString(R.string.driver_phone));
			((TextView)view.findViewById(R.id.tvDriverFName)).setText(getResources().getString(R.string.driver_fname));
			((TextView)view.findViewById(R.id.tvDriverLName)).setText(getResources().getString(R.string.driver_lname));
			etLastName.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					TenantActivity.firstDriversLastName = s.toString();
				}
			});
			cbUseLastName.setOnCheckedChangeListener(null);
			cbUseLastName.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The model is created lazily, then overwritten from the current views on each call, so the
	 * returned object reflects the form at that moment and is the same instance on later calls.
	 */
	public ModelDriver getDriver() {
		if(driver==null)
			driver=new ModelDriver();
		driver.setPhone(etPhone.getText().toString());
		driver.setFirstName(etFirstName.getText().toString());
		driver.setLastName(etLastName.getText().toString());
		driver.setSelectedCountry(phoneFormatter.currentCountry);
		driver.setPhoneToSend(phoneFormatter.getPhoneToSend());
		driver.setUseLastName(cbUseLastName.isChecked());
		// A phone counts as correct only when the check icon is shown and enabled, which
		// onTextChanged and setDriver set from validateNumber; an emptied field hides the icon and
		// so reports false.
		driver.setPhoneCorrect(check_phNo.getVisibility() == View.VISIBLE && check_phNo.isEnabled());
		return driver;
	}

	public void setUseLastName(boolean checked) {
		cbUseLastName.setChecked(checked);
	}

	public String getFirstDriversLastName() {
		return firstDriversLastName;
	}

	public void setFirstDriversLastName(String firstDriversLastName) {
		this.firstDriversLastName = firstDriversLastName;
	}

	public void setDriver(ModelDriver driver)
	{
		this.driver = driver;
		
		// A fresh formatter is seeded with the driver's country and digits so that it matches the
		// text set below.
		phoneFormatter = new PhoneFormatterNew(1, CompanyData.getAndroidCultureName());
		phoneFormatter.currentCountry = driver.getSelectedCountry();
		phoneFormatter.setPhone(driver.getPhone());

		btCountry.setText(CountryCode.getCountryCodes().get(phoneFormatter.currentCountry).toString());
		// The watcher is detached while setting the text; otherwise onTextChanged would feed the
		// loaded number into the formatter a second time.
		etPhone.removeTextChangedListener(this);
        etPhone.setText(driver.getPhone());
        etPhone.addTextChangedListener(this);
        // The check icon appears only for a non-empty phone; a null or empty phone leaves the
        // icon's visibility as it was.
        if(driver.getPhone()!=null &&  driver.getPhone().length()>0)
        {
        	check_phNo.setEnabled(phoneFormatter.validateNumber());
	        check_phNo.setVisibility(VISIBLE);
        }
        etFirstName.setText(driver.getFirstName());
		etLastName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.v(TAG, "text changed " + s.toString());
			}
		});
		etLastName.setText(driver.getLastName());
		Log.v(TAG, "setting lastname " + driver.getLastName() + " ; number " + number + "etLastName " + etLastName);
		// The listener is cleared before setChecked so that restoring a checked state does not
		// overwrite the last name just loaded with the first driver's name.
		cbUseLastName.setOnCheckedChangeListener(null);
		cbUseLastName.setChecked(driver.getUseLastName());
		// Checking copies the first driver's last name, or an empty string if none has been
		// recorded; unchecking clears the field.
		cbUseLastName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					etLastName.setText(TenantActivity.firstDriversLastName != null ? TenantActivity.firstDriversLastName : "");
				} else {
					etLastName.setText("");
				}
			}
		});
	}
	
	/**
	 * Parses a number that includes its country code, so the country button is set from the number
	 * itself; the check icon is shown whenever the formatter gives a non-null number.
	 */
	public void setDriverPhoneWithCode(String phone)
	{

		phoneFormatter = new PhoneFormatterNew(1, CompanyData.getAndroidCultureName());
		phoneFormatter.setPhoneWithCountryCode(phone);

		btCountry.setText(CountryCode.getCountryCodes().get(phoneFormatter.currentCountry).toString());
		etPhone.removeTextChangedListener(this);
        etPhone.setText(phoneFormatter.getPhoneNumber());
        etPhone.addTextChangedListener(this);
        if(phoneFormatter.getPhoneNumber()!=null)
        {
        	check_phNo.setEnabled(phoneFormatter.validateNumber());
	        check_phNo.setVisibility(VISIBLE);
        }
	}
	
	public void disableFields() {
		btCountry.setEnabled(false);
		etPhone.setEnabled(false);
		etFirstName.setEnabled(false);
		etLastName.setEnabled(false);
		cbUseLastName.setEnabled(false);
	}

	/**
	 * The casts need the layout's fields to be NoSelectionEditText instances.
	 */
	public void enableSoftKeyboard(boolean enableSoftKeyboard) {
		if(etFirstName != null && etLastName != null) {
			if (enableSoftKeyboard) {
				((NoSelectionEditText) etFirstName).setAllowSoftKeyboard(true);
				((NoSelectionEditText) etLastName).setAllowSoftKeyboard(true);
				((NoSelectionEditText) etPhone).setAllowSoftKeyboard(true);
			} else {
				((NoSelectionEditText) etFirstName).setAllowSoftKeyboard(false);
				((NoSelectionEditText) etLastName).setAllowSoftKeyboard(false);
				((NoSelectionEditText) etPhone).setAllowSoftKeyboard(false);
			}
		}
	}

	/**
	 * Replaces the filters set in inflateLayout, so after this call the name fields keep only the
	 * length limit, without caps or character blocking.
	 */
	public void setFirstLastNameLimit(int limit) {
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(limit);
		etFirstName.setFilters(filterArray);
		etLastName.setFilters(filterArray);
	}

	private void inflateLayout(final Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this LinearLayout, so the layout's views become its children.
		view = inflater.inflate(R.layout.tenant_driver, this);

		btCountry = (Button) view.findViewById(R.id.Drivercountry);
		etPhone = (EditText) view.findViewById(R.id.etDriverPhone);
		etFirstName = (EditText) view.findViewById(R.id.etDriverFName);
		etFirstName.setFilters(new InputFilter[] {new InputFilter.AllCaps(), filter });
		etLastName = (EditText) view.findViewById(R.id.etDriverLName);
		etLastName.setFilters(new InputFilter[] {new InputFilter.AllCaps(), filter });
		check_phNo = (ImageView)view.findViewById(R.id.check_phNo);
		cbUseLastName = view.findViewById(R.id.cb_last_name);
		cbUseLastName.setOnCheckedChangeListener(null);
		cbUseLastName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					etLastName.setText(TenantActivity.firstDriversLastName != null ? TenantActivity.firstDriversLastName : "");
				} else {
					etLastName.setText("");
				}
			}
		});
		if(number == 1) {
			cbUseLastName.setOnCheckedChangeListener(null);
			cbUseLastName.setVisibility(GONE);
		}

		btCountry.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View v) {
				// The context must be a FragmentActivity; the back-stack entry lets Back close the
				// dialog.
				FragmentTransaction ft = ((FragmentActivity)context).getSupportFragmentManager().beginTransaction();
				ft.addToBackStack(null);
				// This component receives the chosen code through onCountryCodeSuccess.
				CountryCodeDialogFragment dialog = CountryCodeDialogFragment.newInstance(ComponentSingleDriver.this);
				dialog.show(ft, "CountryCodeDialogFragment");
			}
		});
		phoneFormatter = new PhoneFormatterNew(1, CompanyData.getAndroidCultureName());
		btCountry.setText(CountryCode.getCountryCodes().get(phoneFormatter.currentCountry).toString());
		etPhone.addTextChangedListener(ComponentSingleDriver.this);

		// Tagging the phone field with its component lets code that holds only the EditText reach
		// this row.
		etPhone.setTag(this);

		((TextView)view.findViewById(R.id.tvDriverPhone)).setText(String.format(getResources().getString(R.string.driver_number_phone), number));
		((TextView)view.findViewById(R.id.tvDriverFName)).setText(String.format(getResources().getString(R.string.driver_number_fname),number));
        ((TextView)view.findViewById(R.id.tvDriverLName)).setText(String.format(getResources().getString(R.string.driver_number_lname),number));
	}

	@Override
	public void onCountryCodeClose()
	{
	}

	@Override
	public void onCountryCodeFailure()
	{
	}

	@Override
	public void onCountryCodeSuccess(int countryCode)
	{
		
		// A new formatter for the chosen code replaces the old one, and the button label is taken
		// from it.
		phoneFormatter = new PhoneFormatterNew(1, "", countryCode);
		btCountry.setText(CountryCode.getCountryCodes().get(phoneFormatter.currentCountry).toString());
		etPhone.setText(phoneFormatter.getPhoneNumber());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// Backspace over one character gives count 1 and after 0, so true; typing one character
		// gives count 0 and after 1, so false.
		this.isButtonDelete = after < count;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		if (s.toString().length() != 0)
		{
	
			// c is the last character of the field's text; when typing at the end, that is the
			// newly typed character.
			char c = s.toString().charAt(etPhone.getText().length()>0 ? etPhone.getText().length() - 1 : 0);
			
			// Detached so that the setText calls below do not re-enter this method.
			etPhone.removeTextChangedListener(this);
			if (this.isButtonDelete)
			{
				// A deleted range takes one character off the end for each character in it.
				for (int i = 1; i < before; i++)
					phoneFormatter.delChar();
				// Example: selecting three characters and deleting gives before 3, so the loop
				// drops two and this call drops the third and returns the new formatted text.
				etPhone.setText(phoneFormatter.delChar());
			}
			else
			{
				// A paste adds each of its characters before the last one.
				for (int i = start; i < start + count - 1; i++)
					phoneFormatter.addChar(s.charAt(i));
				String phone = phoneFormatter.addChar(c);
				etPhone.setText(phone);
			}
			Log.v(TAG, "new phone:" + phoneFormatter.getPhone());
			

			check_phNo.setEnabled(phoneFormatter.validateNumber());
	
			// The formatted text can differ in length from what was typed, so the cursor is moved
			// to its end.
			etPhone.setSelection(etPhone.getText().length());

			etPhone.addTextChangedListener(this);
			check_phNo.setVisibility(VISIBLE);
		} 
		else
		{
			// An empty field resets the formatter and hides the icon, so getDriver then reports
			// the phone as not correct.
			phoneFormatter.clrPhoneNo();
			check_phNo.setVisibility(GONE);
		}
		
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}

}

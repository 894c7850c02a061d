/*
 * Shows a dialog-style screen that records a car's parking spot, the employee checking it in, or
 * both, and queues the change to be sent later. The caller sets the static carData and callback
 * fields, then starts the screen with UpdateCarSpotAndDriverIntent, whose two flags decide whether
 * the spot field and the driver picker are shown. Each confirm path runs validateForm and then
 * updateCarSpotAndDriver. That method stores a ModelSaveCarFields record plus an offline request
 * pointing at it, notifies the callback, finishes the screen and clears both static fields. If
 * carData is not set before launch, the screen closes at once without saving.
 */
package k2m.koli;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelOfflineRequest;
import k2m.koli.model.ModelSaveCarFields;
import k2m.koli.utils.Config;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.Utils;

public class UpdateCarSpotAndDriverActivity extends MainFragmentActivity
{
	/**
	 * Bundle key for driverId, so a chosen driver survives recreation.
	 */
	public static final String DRIVER_ID = "DRIVER_ID";

	private EditText etSpot;
	private boolean askForCheckInDriver, askForSpot;
	private LinearLayout llSpot, llDriver, llDriverList;
	private TextView tvDriverName;
	/**
	 * Zero means no driver chosen yet; validateForm requires a value above zero whenever the
	 * driver is asked for.
	 */
	private long driverId;
	/**
	 * The grid button currently drawn as selected, so it can be deselected when another driver is
	 * tapped while the spot field is shown.
	 */
	private Button previousEmployeeClicked;
	
	/**
	 * Static and shared by every instance: the caller must set it before starting the screen, and
	 * it is cleared after a save or when onCreate finds it null.
	 */
	public static CarData carData;
	public static UpdateCarSpotActivityCallback callback;
	
	private String blockCharacterSet = "_,;~#^|$%&*!";
    private InputFilter filter = new InputFilter() {
	    @Override
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        // The whole inserted chunk is tested as one substring of the set, so a single typed
	        // '#' is dropped (empty result), while returning null keeps the input unchanged.
	        if (source != null && blockCharacterSet.contains("" + source)) {
	            return "";
	        }
	        return null;
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTheme(Config.getThemeDialog());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_update_car_spot);
		
		// Restored before the driver list is built, so the saved driver's button is preselected
		// and the name is shown.
		if(savedInstanceState != null)
		{
			driverId = savedInstanceState.getLong(DRIVER_ID);
		}
		
		// Portrait is locked on phones, except when the device runs API level 26.
		if(MainScreenActivity.smartphone && Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		
		if(Config.getTheme() == R.style.Theme_Dark)
		{
			TextView tvUpdateSpot = (TextView)findViewById(R.id.tvUpdateSpot);
			Utils.textViewGradient(tvUpdateSpot);
		}
		
		// The OK icon runs the same validate-then-save path as btnUpdate and as a driver tap.
		findViewById(R.id.ivOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(validateForm())
				{
					updateCarSpotAndDriver();
				}
			}
		});
		
		askForCheckInDriver = UpdateCarSpotAndDriverIntent.isAskForCheckInDriver(getIntent());
		askForSpot = UpdateCarSpotAndDriverIntent.isAskForSpot(getIntent());
		llSpot = (LinearLayout)findViewById(R.id.llSpot);
		llDriver = (LinearLayout)findViewById(R.id.llDriver);
		llDriverList = (LinearLayout)findViewById(R.id.llDriverList);
		tvDriverName = (TextView)findViewById(R.id.tvDriverName);
		
		// Only true after a restore; the name is looked up again from CompanyData.
		if(driverId > 0)
		{
			tvDriverName.setText(CompanyData.getEmployeeById(driverId).name);
		}
		
		if(askForSpot == false)
		{
			llSpot.setVisibility(View.GONE);
		}
		
		if(askForCheckInDriver == false)
		{
			llDriver.setVisibility(View.GONE);
		}
		
		etSpot = (EditText)findViewById(R.id.etSpot);
		// Filters run in order: input is capped at 20 characters, blocked characters are dropped,
		// then the text is upper-cased.
		etSpot.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(20), filter, new InputFilter.AllCaps()
		});
		
		// Without car data there is nothing to save, so the screen closes and the static callback
		// is dropped so it does not linger for a later launch.
		if(carData == null)
		{
			Utils.hideKeyboard(etSpot,this);
			finish();
			callback = null;
			return;
		}
		
		// Prefills the existing spot and puts the cursor at its end.
		if(!TextUtils.isEmpty(carData.getSpot()))
		{
			etSpot.setText(carData.getSpot());
			etSpot.setSelection(etSpot.getText().length());
		}
		
		if(askForSpot == true)
		{
			// The layout may not contain this button, so the listener is attached only when it
			// exists.
			Button btnUpdate = (Button)findViewById(R.id.btnUpdate);
			if(btnUpdate != null)
			{
				btnUpdate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(validateForm())
						{
							UpdateCarSpotAndDriverActivity.this.updateCarSpotAndDriver();
						}
					}
				});
			}
		}
		
		if(askForCheckInDriver == true)
		{
			showDriverList();
		}
		
		Utils.setHeader(findViewById(R.id.header), 0, carData.getTicketToDisplay());
		
		// When only a driver is asked for, the soft keyboard is kept hidden.
		if(askForSpot == false)
		{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putLong(DRIVER_ID, driverId);
		
		super.onSaveInstanceState(outState);
	}
	
	private void showDriverList()
	{
		// Either every logged employee or only active ones, with duplicates removed, are offered.
		boolean showAllEmployees = CompanyData.isShowAllEmployees() || CompanyData.isAreaKeyControlled();
		List<ModelEmployee> employeeModels = CompanyData.getEmployeesWODuplicates(showAllEmployees == true ? 
				CompanyData.getAllLoggedEmployees(): CompanyData.getActiveEmployees());
		List<ModelEmployee> employeeModelsToRemove = new ArrayList<ModelEmployee>();
		
		// With no list, the driver section is hidden and the driver requirement is turned off, so
		// validateForm will not demand a driver that cannot be picked.
		if(employeeModels == null)
		{
			askForCheckInDriver = false;
			llDriver.setVisibility(View.GONE);
			return;
		}
		
		// employees with roles 3 and 4 are not offered as drivers
		for(ModelEmployee employeeModel: employeeModels)
		{
			if(employeeModel.role_id == 3
					|| employeeModel.role_id == 4)
			{
				employeeModelsToRemove.add(employeeModel);
			}
		}
		
		employeeModels.removeAll(employeeModelsToRemove);
		
		// If filtering leaves nobody, the section is dropped the same way as for a null list.
		if(employeeModels.size() == 0)
		{
			askForCheckInDriver = false;
			llDriver.setVisibility(View.GONE);
			return;
		}
		
		// A single candidate is chosen automatically and the grid is hidden, so no tap is needed.
		if(employeeModels.size() == 1)
		{
			llDriverList.setVisibility(View.GONE);
			driverId = employeeModels.get(0).id;
			tvDriverName.setText(employeeModels.get(0).name);
			return;
		}
		
		int numberOfColumns = 3;
		if(MainScreenActivity.smartphone)
		{
			numberOfColumns = 2;
		}
		
		LinearLayout llRow = new LinearLayout(this);
		llRow.setOrientation(LinearLayout.HORIZONTAL);
		// One params object is shared by every button; weight 1 gives each button in a row an
		// equal width.
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		buttonLayoutParams.setMargins(10, 10, 10, 10);
		
		for(int i=0; i<employeeModels.size(); i++)
		{
			final ModelEmployee employee = employeeModels.get(i);
			
			// A fresh row starts each time i reaches a multiple of the column count, e.g. at i =
			// 3, 6, 9 with 3 columns.
			if(i != 0 && i%numberOfColumns == 0)
			{
				llRow = new LinearLayout(this);
				llRow.setOrientation(LinearLayout.HORIZONTAL);
			}
			
			Button button = new Button(this, null, R.attr.Button_Custom);
			button.setLayoutParams(buttonLayoutParams);
			// The tag must box to Long, because the click listener casts it back with (Long).
			button.setTag(employee.id);
			button.setText(employee.name);
			llRow.addView(button);
			
			if(driverId == employee.id)
			{
				button.setSelected(true);
				previousEmployeeClicked = button;
			}
			
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					long id = (Long)v.getTag();
					
					// Tapping the driver who is already chosen does nothing.
					if(id == driverId)
					{
						return;
					}
					
					driverId = id;
					tvDriverName.setText(employee.name);
					
					if(askForSpot == false) //Call update only if spot is NOT in place since user will click OK button
					{
						if(validateForm())
						{
							updateCarSpotAndDriver();
						}
					}
					else
					{
						// Moves the highlight from the previous button to this one.
						v.setSelected(true);
						if(previousEmployeeClicked != null)
						{
							previousEmployeeClicked.setSelected(false);
						}
						previousEmployeeClicked = (Button)v;
					}
				}
			});
			
			if(i == employeeModels.size()-1)
			{
				// Pads the last row with invisible buttons so its real buttons keep the same width
				// as full rows. For example, 5 employees in 3 columns give last i = 4, so j runs
				// from 1 to 1 and adds one placeholder.
				for(int j=i%numberOfColumns; j<numberOfColumns-1; j++)
				{
					Button buttonTemp = new Button(this, null, R.attr.Button_Custom);
					buttonTemp.setLayoutParams(buttonLayoutParams);
					buttonTemp.setVisibility(View.INVISIBLE);
					llRow.addView(buttonTemp);
				}
			}
			
			// A row is attached once it is full (i = 2, 5, ... for 3 columns) or after the last
			// employee.
			if((i != 0 && i%numberOfColumns == numberOfColumns-1) || i == employeeModels.size()-1)
			{
				llDriverList.addView(llRow);
			}
		}
	}
	
	private boolean validateForm()
	{
		boolean valid = true;
		
		String driverMsg;
		
		// The driver is checked first, and each failure returns at once, so at most one dialog is
		// shown.
		if(!(driverId > 0) && askForCheckInDriver)
        {
        	CustomDialogFragment cdf;
        	
            valid=false;
            driverMsg = String.format(getString(R.string.provide_value), 
            		getString(R.string.header_assign_employee_for_checkin));
            cdf=new CustomDialogFragment(2, getString(R.string.required_field),driverMsg, null);
            cdf.show(getSupportFragmentManager(), "CustomDialogFragment");
            return valid;
        }
		
		String spot=etSpot.getText().toString().trim();
		String msg;
		
		if(TextUtils.isEmpty(spot) && askForSpot)
		{             
			CustomDialogFragment cdf;
			
            valid=false;
            msg = String.format(getString(R.string.provide_value),getString(R.string.spot_label));
            cdf=new CustomDialogFragment(2, getString(R.string.required_field),msg, null);
            cdf.show(getSupportFragmentManager(), "CustomDialogFragment");
            return valid;
        }
       
		return valid;
	}
	
	private void updateCarSpotAndDriver()
	{
		// A second tap can arrive after the first save has finished the screen and cleared carData.
		if(carData == null)
		{
			return;
		}
		// The key-tag action is marked done on the shared car object before anything is stored.
		carData.setKeyTagActionDone(true);
		// Only the asked-for values are added as fields; keyTagTapped is added every time.
		ModelSaveCarFields scf = new ModelSaveCarFields(carData.getId());
		
		if(askForSpot)
		{
			carData.setSpot(etSpot.getText().toString().trim());
			scf.addField("spot", carData.getSpot());
		}
		
		scf.addField("keyTagTapped", "1");
		if (askForCheckInDriver) {
			scf.addField("employeeId", String.valueOf(this.driverId));
		}
		
		// The stored field set must be saved first, because getDbId is read after this call and
		// the offline request points at that record through it.
		DatabaseHelper.getInstance(UpdateCarSpotAndDriverActivity.this).saveModelSaveCarFields(scf);
		int saveCarFieldsId = scf.getDbId();
		
		ModelOfflineRequest or = new ModelOfflineRequest();
		or.setRequestId(saveCarFieldsId);
		// The car id string is parsed as a long, so it has to be numeric.
		or.setCarId(Long.parseLong(carData.getId()));
		or.setCarGuid(carData.getGuid());
		or.setRequestType(ModelOfflineRequest.RequestType.SAVE_CAR_FIELDS);
		DatabaseHelper.getInstance(this).saveOfflineRequest(or);
		
		if(callback != null)
		{
			// The callback receives the raw field text, untrimmed, even when the spot was not
			// asked for. In that case the text is whatever was prefilled.
			callback.onCarSpotUpdated(carData, etSpot.getText().toString());
		}
		
		Utils.hideKeyboard(etSpot,this);
		setResult(RESULT_OK);
		finish();
		
		// The statics are cleared after finishing, so a repeated tap returns early and the next
		// launch needs fresh data.
		carData = null;
		callback = null;
	}
	
	public static class UpdateCarSpotAndDriverIntent extends Intent
	{
		/**
		 * If an extra is missing, its flag reads as false and that section is hidden.
		 */
		public static final String KEY_ASK_FOR_CHECKIN_DRIVER = "KEY_ASK_FOR_CHECKIN_DRIVER";
		public static final String KEY_ASK_FOR_SPOT = "KEY_ASK_FOR_SPOT";
		
		public UpdateCarSpotAndDriverIntent(Context packageContext,
				boolean askForCheckInDriver, boolean askForSpot) {
			super(packageContext, UpdateCarSpotAndDriverActivity.class);

			this.putExtra(KEY_ASK_FOR_CHECKIN_DRIVER, askForCheckInDriver);
			this.putExtra(KEY_ASK_FOR_SPOT, askForSpot);
		}
		
		public static boolean isAskForCheckInDriver(Intent intent)
		{
			return intent.getBooleanExtra(KEY_ASK_FOR_CHECKIN_DRIVER, false);
		}
		
		public static boolean isAskForSpot(Intent intent)
		{
			return intent.getBooleanExtra(KEY_ASK_FOR_SPOT, false);
		}
	}
	
	public interface UpdateCarSpotActivityCallback
	{
		public abstract void onCarSpotUpdated(CarData carData, String newSpot);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is returned as unhandled without reaching super.onKeyDown; every other key gets the
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK)
	    {
	        return false;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}

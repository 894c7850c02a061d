/*
 * Runs the end-of-shift screen, shown as a dialog: it closes the shift and can first clock out all
 * active employees, email the report and print it. Pressing the end button may first ask for an
 * email address, then either starts ClockOutAllLoggedEmployee, whose success starts CloseShift, or
 * starts CloseShift directly. After a successful close, if printing is on, GetShiftReport fetches
 * the report, a printer is connected and the report is printed; each print failure opens a
 * retry/cancel dialog, and retry fetches the report again. On creation, GetShiftReport also loads
 * the shift's existing notes into the notes field, unless notes came back from saved state. The
 * task objects live in static fields, so a recreated activity re-registers itself as their
 * callback in onCreate.
 */
package k2m.koli;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import k2m.koli.components.SeekBarAsSwitch;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.ShiftEmailDialogFragment;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelShiftNotesDB;
import k2m.koli.model.ModelShiftReport;
import k2m.koli.task.ClockOutAllLoggedEmployee;
import k2m.koli.task.CloseShift;
import k2m.koli.task.GetShiftReport;
import k2m.koli.utils.Config;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;
import k2m.koli.utils.events.LogoutEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as the callback for each async step: the email dialog, clock-out, shift close, report fetch
 * and printing all report back to methods of this class.
 */
public class EndingShiftReportActivity extends MainFragmentActivity implements ShiftEmailDialogFragment.EmailDialogListener, ClockOutAllLoggedEmployee.ClockOutAllLoggedEmployeeCallback, CloseShift.CloseShiftCallback, Printer.PrintReportCallback, GetShiftReport.ShiftReportCallback {

	private final static String TAG = "EndingShiftReportActivity";

	/**
	 * Comes from the "pin" intent extra, or from CompanyData.getPin() when there are no extras or
	 * that extra is null; it is passed to every CloseShift.
	 */
	private String pin;
	/**
	 * Read from the "shiftId" extra with default 0, so it stays 0 when the intent has no extras or
	 * lacks that key.
	 */
	private long shiftId;

	private SeekBarAsSwitch sbasClockOutEmployees;
	private SeekBarAsSwitch sbasPrintShiftReport;

	private SeekBarAsSwitch sbasEmailShiftReport;

	private EditText etDepositSlipNumber;

	/**
	 * Also works as a flag: onCreate fetches the shift report only while this is null, so notes
	 * restored from saved state skip the reload.
	 */
	private String notes;
	/**
	 * Filled from the employee record or from the email dialog and passed to CloseShift; it stays
	 * null when neither supplied one.
	 */
	private String email;
	private EditText etNotes;

	/**
	 * Bundle keys for notes and email, written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_SIS_SHIFT_NOTES = "KEY_SIS_SHIFT_NOTES";
	private static final String KEY_SIS_EMAIL = "KEY_SIS_EMAIL";

	private BluetoothAdapter bluetoothAdapter;

	/**
	 * Retry/cancel dialog for print failures, always shown under the tag "ShiftDialogPrintFailed"
	 * so onCreate can find it again after recreation.
	 */
	private CustomDialogFragment dialogPrintFailed;

	private ModelShiftReport shiftReport;

	/**
	 * Static so they outlive a recreated activity; onCreate points their callbacks at the new
	 * instance.
	 */
	private static ClockOutAllLoggedEmployee clockOutAllLoggedEmployee;
	private static CloseShift closeShift;
	private static GetShiftReport getShiftReport;

    ShiftEmailDialogFragment dialogFragment;

	/**
	 * Retry refetches the report for printing, cancel and close finish the screen. By the time
	 * this dialog shows, CloseShift has already succeeded, so every finishing path reports
	 * RESULT_OK.
	 */
	private final CustomDialogFragment.CustomDialogFragmentCallback dialogPrintFailedCallback = new CustomDialogFragment.CustomDialogFragmentCallback(){
		@Override
		public void onYesClicked() {
			Utils.showProgressDialog(EndingShiftReportActivity.this, getString(R.string.printing), getString(R.string.printing_shift_report));
			Log.v("printingDialog", "dialogPrintFailedCallback printingDialog.show");

			// Passing true routes the result to onShiftReportToPrintSuccess, which tries the
			// printer again.
			getShiftReport = new GetShiftReport(EndingShiftReportActivity.this, shiftId, true);
			getShiftReport.execute();

            // The dialog was shown with addToBackStack(null), so the back stack entry is popped
            // before the fragment is removed.
            getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().beginTransaction().remove(dialogPrintFailed).commit();
		}

		@Override
		public void onNoClicked() {
			Utils.hideProgressDialog(EndingShiftReportActivity.this);
			Log.v("printingDialog", "onNoClicked printingDialog.dismiss");

            getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().beginTransaction().remove(dialogPrintFailed).commit();

			// No print follows, so the Bluetooth connection is closed before leaving.
			if(CompanyData.getPrinter()!=null && CompanyData.getPrinter().bluetoothPrinter != null) {
				CompanyData.getPrinter().bluetoothPrinter.closeConnection();
			}
			setResult(Activity.RESULT_OK);
			finish();
		}

		@Override
		public void onClose() {
			// Same as cancel, but without popping the back stack or removing the dialog.
			Utils.hideProgressDialog(EndingShiftReportActivity.this);
			Log.v("printingDialog", "onXClicked printingDialog.dismiss");

			if(CompanyData.getPrinter()!=null && CompanyData.getPrinter().bluetoothPrinter != null) {
                CompanyData.getPrinter().bluetoothPrinter.closeConnection();
            }
			setResult(RESULT_OK);
			finish();
		}

		@Override
		public void on3rdClicked() {
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme has to be set before super.onCreate so the window is built with the dialog
		// theme.
		setTheme(Config.getThemeDialog());

		super.onCreate(savedInstanceState);

		// A window feature must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_end_shift_report);

		if(this.getIntent().getExtras()==null) {
			pin = CompanyData.getPin();
		} else {
			if(getIntent().getStringExtra("pin")==null) {
				pin = CompanyData.getPin();
			} else {
				pin = getIntent().getStringExtra("pin");
			}
			shiftId = getIntent().getLongExtra("shiftId", 0);
		}

		Utils.setHeader(findViewById(R.id.llHeader), 0, getString(R.string.ending_shift));

		// After recreation, the fragment manager restores the email dialog by its tag; this new
		// activity is set as its listener so a submitted address still arrives in
		// onEmailDialogPassed.
		if(savedInstanceState != null) {
			notes = savedInstanceState.getString(KEY_SIS_SHIFT_NOTES);
			email = savedInstanceState.getString(KEY_SIS_EMAIL);

			dialogFragment = (ShiftEmailDialogFragment) getSupportFragmentManager().findFragmentByTag(ShiftEmailDialogFragment.TAG);
			if(dialogFragment != null) {
				dialogFragment.setCallback(this);
			}
		}

		sbasClockOutEmployees = (SeekBarAsSwitch) findViewById(R.id.sbasClockOut);
		// Clock-out starts switched on, so by default the end button goes through
		// ClockOutAllLoggedEmployee first.
		sbasClockOutEmployees.setChecked(true);
		sbasClockOutEmployees.updateSwitch();
		sbasClockOutEmployees.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Each switch calls updateSwitch when the user lets go of it, as it does once
				// after its initial setChecked.
				sbasClockOutEmployees.updateSwitch();
			}

		});

		sbasPrintShiftReport = (SeekBarAsSwitch) findViewById(R.id.sbasPrintReport);

		sbasPrintShiftReport.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				sbasPrintShiftReport.updateSwitch();
			}

		});

		sbasEmailShiftReport = (SeekBarAsSwitch) findViewById(R.id.sbasEmailReport);
        // Long.parseLong throws NumberFormatException if the stored employee id is null or not
        // numeric, so a numeric id is required here and in the end button handler.
        ModelEmployee employee = CompanyData.getEmployeeById(Long.parseLong(CompanyData.getEmployeeId()));
        // Emailing is on by default only when the current employee has a non-empty email address.
        if (employee != null && employee.email != null && employee.email.length() > 0) {
            sbasEmailShiftReport.setChecked(true);
        } else {
            sbasEmailShiftReport.setChecked(false);
        }
        sbasEmailShiftReport.updateSwitch();

		sbasEmailShiftReport.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				sbasEmailShiftReport.updateSwitch();
			}

		});

		// When the company does not email shift reports, the switch is hidden; the end button also
		// checks isEmailShiftReport, so a hidden switch's state is ignored.
		if(!CompanyData.isEmailShiftReport()) {
			sbasEmailShiftReport.setVisibility(View.GONE);
			findViewById(R.id.tvEmailShiftReport).setVisibility(View.GONE);
		}

		TextView tvClockOut = (TextView) findViewById(R.id.tvClockOut);
		// Chooses the singular string only for exactly one active employee: 1 gives
		// clock_out_no_employee, while 0 or 3 give clock_out_no_employees. The count is filled
		// into the chosen string.
		tvClockOut.setText(CompanyData.getActiveEmployees().size()==1 ? String.format(getString(R.string.clock_out_no_employee), CompanyData.getActiveEmployees().size()) : String.format(getString(R.string.clock_out_no_employees), CompanyData.getActiveEmployees().size()));
		TextView tvPrintReport = (TextView) findViewById(R.id.tvPrintReport);

		etDepositSlipNumber = (EditText) findViewById(R.id.etDepositSlipNumber);
		etNotes = (EditText) findViewById(R.id.etNotes);

		ImageView ivClose = (ImageView) findViewById(R.id.btEndShiftClose);
		ivClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishes without setResult, so the caller gets Activity's default
				// RESULT_CANCELED.
				finish();
			}

		});

		Button btnEnd = (Button) findViewById(R.id.btEndShiftNow);
		btnEnd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                if (CompanyData.isEmailShiftReport() && sbasEmailShiftReport.isChecked()) {
                    ModelEmployee employee = CompanyData.getEmployeeById(Long.parseLong(CompanyData.getEmployeeId()));
                    // With emailing on but no stored address, the dialog is shown and the handler
                    // returns; onEmailDialogPassed later carries on with the same branch below.
                    if (employee == null || employee.email == null || employee.email.length() == 0) {
                        dialogFragment = new ShiftEmailDialogFragment();
                        dialogFragment.setCallback(EndingShiftReportActivity.this);
                        dialogFragment.show(getSupportFragmentManager(), ShiftEmailDialogFragment.TAG);
                        return;
                    } else {
                        email = employee.email;
                    }
                }

                if(sbasClockOutEmployees.isChecked()) {
					CompanyData.setDoNotLogout(true);
					clockOutAllLoggedEmployee = new ClockOutAllLoggedEmployee(EndingShiftReportActivity.this);
					// Its success callback starts CloseShift, so the shift is closed only after
					// everyone has been clocked out.
					clockOutAllLoggedEmployee.execute();
				} else {
					closeShift = new CloseShift(pin, EndingShiftReportActivity.this, shiftId, true, etNotes.getText().toString(), etDepositSlipNumber.getText().toString(), email, null);
					closeShift.execute();
				}
			}

		});

		// getDefaultAdapter returns null on devices without Bluetooth, which the null check below
		// covers.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// The print switch is shown only when Bluetooth is on and the stored printer-enabled value
		// equals 1.
		if (bluetoothAdapter!=null&&bluetoothAdapter.isEnabled() &&
				(SharedPreferencesUtils.readPrinterEnabled(this)==1)) {
			sbasPrintShiftReport.setVisibility(View.VISIBLE);
			tvPrintReport.setVisibility(View.VISIBLE);
		} else {
			sbasPrintShiftReport.setVisibility(View.GONE);
			tvPrintReport.setVisibility(View.GONE);
		}

		// Reattaches the retry/cancel callback to a print-failure dialog that survived recreation.
		dialogPrintFailed = (CustomDialogFragment) getSupportFragmentManager().findFragmentByTag("ShiftDialogPrintFailed");

		if(dialogPrintFailed!=null) {
			dialogPrintFailed.updateCallback(dialogPrintFailedCallback);
		}

		// A task that is still running reports to whichever activity last registered, so each one
		// is pointed at this instance.
		if(closeShift!=null) {
			closeShift.updateCallback(EndingShiftReportActivity.this);
		}

		if(clockOutAllLoggedEmployee!=null) {
			clockOutAllLoggedEmployee.updateCallback(EndingShiftReportActivity.this);
		}

		if(getShiftReport!=null) {
			getShiftReport.updateCallback(EndingShiftReportActivity.this);
		}

		if(CompanyData.getPrinter()!=null) {
			CompanyData.getPrinter().updateCallback(EndingShiftReportActivity.this);
		}

		if(MainScreenActivity.smartphone) {
			setViewsForSmartphone();
		}

		// A false print flag sends the result to onShiftReportSuccess, or to
		// onShiftReportServerError when the server fails.
		if(notes == null) {
			getShiftReport = new GetShiftReport(EndingShiftReportActivity.this, shiftId, false);
			getShiftReport.execute();
		}
	}

	/**
	 * On smartphones, removes the print row's margins and gives the deposit-slip and notes rows a
	 * top margin of 10; setMargins takes pixels.
	 */
	private void setViewsForSmartphone() {
		LinearLayout llClickPrint = (LinearLayout)findViewById(R.id.llClickPrint);
		LinearLayout.LayoutParams llClickPrintParams = (LinearLayout.LayoutParams)llClickPrint.getLayoutParams();
		llClickPrintParams.setMargins(0,0,0,0);
		llClickPrint.setLayoutParams(llClickPrintParams);

		LinearLayout llDepositSlipNumber = (LinearLayout)findViewById(R.id.llDepositSlipNumber);
		LinearLayout.LayoutParams llDepositSlipNumberParams = (LinearLayout.LayoutParams)llDepositSlipNumber.getLayoutParams();
		llDepositSlipNumberParams.setMargins(0,10,0,0);
		llDepositSlipNumber.setLayoutParams(llDepositSlipNumberParams);

		LinearLayout llNotes = (LinearLayout)findViewById(R.id.llNotes);
		LinearLayout.LayoutParams llNotesParams = (LinearLayout.LayoutParams)llNotes.getLayoutParams();
		llNotesParams.setMargins(0,10,0,0);
		llNotes.setLayoutParams(llNotesParams);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keeping notes stops onCreate from fetching the report again; keeping email holds on to
		// an address already entered.
		outState.putString(KEY_SIS_SHIFT_NOTES, notes);
		outState.putString(KEY_SIS_EMAIL, email);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPrintPreExecute(ModelShiftReport shiftReport) {

	}

	@Override
	public void onClockOutAllLoggedEmployeePreExecute() {
		Utils.showProgressDialog(this, getString(R.string.end_shift), getString(R.string.please_wait));
	}

	@Override
	public void onClockOutAllLoggedEmployeeCancelled() {
		Utils.hideProgressDialog(this);
		ValetToast.Companion.makeText(this, getString(R.string.clocking_out_failure), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClockOutAllLoggedEmployeeSuccess() {
		// Uses the notes and deposit slip text as they are when clock-out finishes, not when the
		// button was pressed.
		closeShift = new CloseShift(pin, this, shiftId, false, etNotes.getText().toString(), etDepositSlipNumber.getText().toString(), email, null);
		closeShift.execute();
	}

	@Override
	public void onClockOutAllLoggedEmployeeFailure(Exception e) {
		Utils.hideProgressDialog(this);
		ValetToast.Companion.makeText(this, getString(R.string.clocking_out_failure), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCloseShiftPreExecute() {
		// On the clock-out path, onClockOutAllLoggedEmployeePreExecute has already shown the
		// progress dialog, so it is shown here only for a direct close.
		if(!sbasClockOutEmployees.isChecked()) {
			Utils.showProgressDialog(this, getString(R.string.end_shift), getString(R.string.please_wait));
		}
	}

	@Override
	public void onCloseShiftCancelled() {
		Utils.hideProgressDialog(this);
	}

	@Override
	public void onCloseShiftSuccess(long closedShiftId) {
		// The progress dialog stays up while the closed shift's report is fetched with the print
		// flag, and onShiftReportToPrintSuccess continues from there.
		if(sbasPrintShiftReport.isChecked()) {
			Log.v(TAG, "closed shift " + closedShiftId +" ; now printing");

			getShiftReport = new GetShiftReport(this, closedShiftId, true);
			getShiftReport.execute();

		} else {
			// Without printing, the shared printer is closed and cleared only when everyone was
			// clocked out.
			if(CompanyData.getPrinter()!=null && sbasClockOutEmployees.isChecked()) {
				CompanyData.getPrinter().closeConnection();
				CompanyData.setPrinter(null);
			}
			Utils.hideProgressDialog(this);

			setResult(RESULT_OK);
			finish();
			Log.v(TAG, "closed shift " + closedShiftId);
		}
	}

	@Override
	public void onCloseShiftFailure(Exception e, int errorCode) {
		// The screen stays open after a failed close, so the user can press end again.
		ValetToast.Companion.makeText(this, ModelError.getTextByCode(this, errorCode), Toast.LENGTH_SHORT).show();
		Utils.hideProgressDialog(this);
	}

	@Override
	public void onPrintFailure(String message, ModelShiftReport shiftReport) {
        // Create an instance of the dialog fragment and show it
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack(null);
        // Added to the back stack, which is why the dialog callbacks pop it before removing it.
        dialogPrintFailed = new CustomDialogFragment(3, getString(R.string.printing_report_failed), message, getString(R.string.retry), getString(R.string.cancel), dialogPrintFailedCallback, R.drawable.header_ico_refresh);
        dialogPrintFailed.show(ft, "ShiftDialogPrintFailed");

		Utils.hideProgressDialog(this);
	}

	@Override
	public void onPrintSuccess() {
		Utils.hideProgressDialog(this);
		Log.v(TAG, "Print success");

		// The printer and switch state are read now because the thread below keeps running after
		// finish.
		final Printer printer = CompanyData.getPrinter();
		final boolean clockOut = sbasClockOutEmployees.isChecked();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// For a Bluetooth printer whose getModel() is 2, the thread waits 2000 ms before
				// closing the connection; other models close at once.
				if(printer!=null && printer.bluetoothPrinter != null && printer.bluetoothPrinter.getModel() == 2) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(printer!=null && printer.bluetoothPrinter != null) {
                    printer.bluetoothPrinter.closeConnection();
                }
				// With everyone clocked out, the printer connection is closed after the wait.
				if(printer!=null && clockOut) {
					printer.closeConnection();
				}
			}

		}).start();

		// Clearing the shared printer and posting LogoutEvent happen right away on the main
		// thread; the thread above keeps its own reference to the printer.
		if(printer!=null && clockOut) {
			CompanyData.setPrinter(null);

			EventBus.getDefault().post(new LogoutEvent());
		}

		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onShiftReportPreExecute() {
		Utils.showProgressDialog(this, getString(R.string.end_shift), getString(R.string.please_wait));
	}

	@Override
	public void onShiftReportSuccess(ModelShiftReport shiftReport) {
		Utils.hideProgressDialog(this);
		// A non-null notes value also means a later recreation will not fetch the report again.
		notes = shiftReport.getShiftInfo().getNotes();
		etNotes.setText(notes);

	}

	@Override
	public void onShiftReportToPrintSuccess(final ModelShiftReport shiftReport) {
		this.shiftReport = shiftReport;

		// When MainScreenActivity has no instance, neither connection call runs and the check
		// below decides alone.
		if (MainScreenActivity._instance != null) {
			// When a cashier is available or the area is key-controlled, connecting is
			// asynchronous and printing starts only in onPrinterConnected; this path returns here
			// and shows no failure dialog.
			if ((CompanyData.getCashierAvailable() != null && CompanyData.getCashierAvailable()) || CompanyData.isAreaKeyControlled()) {
				MainScreenActivity._instance.connectToAnyPrinter(this, new Printer.PrinterConnectionCallback() {
					@Override
					public void onPrinterConnected() {
						CompanyData.getPrinter().printReportTask(EndingShiftReportActivity.this, EndingShiftReportActivity.this, shiftReport);
					}

					@Override
					public void onPrinterNotConnected() {
					}
				});
				return;
			}
			// Otherwise connectPrinter is called, and the printer state is checked right after it.
			MainScreenActivity._instance.connectPrinter();
		}

		// Prints only when a printer and its Bluetooth printer exist and getPrinterState(1, ...)
		// returns true; otherwise it shows the retry/cancel dialog with a connection-problem
		// message.
		if(CompanyData.getPrinter()!=null && CompanyData.getPrinter().bluetoothPrinter != null && CompanyData.getPrinter().getPrinterState(1, "onShiftReportToPrintSuccess"))
        {
            CompanyData.getPrinter().printReportTask(this, this, shiftReport);
        } else {
            // Create an instance of the dialog fragment and show it
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.addToBackStack(null);
            dialogPrintFailed = new CustomDialogFragment(3, getString(R.string.printing_report_failed), getString(R.string.printer_connection_problem), getString(R.string.retry), getString(R.string.cancel), dialogPrintFailedCallback, R.drawable.header_ico_refresh);
            dialogPrintFailed.show(ft, "ShiftDialogPrintFailed");

            Utils.hideProgressDialog(this);
        }
    }

	@Override
	public void onShiftReportToPrintError(int errorCode, long dbId) {
        // Create an instance of the dialog fragment and show it
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack(null);
        // The dialog text comes from the error code, and retry fetches the report again.
        dialogPrintFailed = new CustomDialogFragment(3, getString(R.string.printing_report_failed), ModelError.getTextByCode(this, errorCode), getString(R.string.retry), getString(R.string.cancel), dialogPrintFailedCallback, R.drawable.header_ico_refresh);
        dialogPrintFailed.show(ft, "ShiftDialogPrintFailed");

		Utils.hideProgressDialog(this);
	}

	@Override
	public void onShiftReportServerError(int errorCode) {
		// log
		DatabaseHelper db = DatabaseHelper.getInstance(this);
		int maxId = db.getShiftNoteWithGreatestId();
		ModelShiftNotesDB model = db.getShiftNotesById(maxId);
		if(model!=null) {
			Log.v(TAG, "note in database: " + model.getOfflineNotes() + "; db_id: " +model.getDbId());
		} else {
			Log.v(TAG, "note in database: " + null);
		}

		// check if notes not empty
		if(model!=null) {
			// notes takes the stored value even when that is null or empty, but the field is
			// filled only when it is non-empty; a null value lets onCreate fetch again after
			// recreation.
			notes = model.getOfflineNotes();
			if(notes!=null&&notes.length()>0) {
				etNotes.setText(notes);
			}
		}

		Utils.hideProgressDialog(this);
	}

	@Override
    public void onEmailDialogPassed(String e){
		email = e;

		if(sbasClockOutEmployees.isChecked()) {
			CompanyData.setDoNotLogout(true);

			clockOutAllLoggedEmployee = new ClockOutAllLoggedEmployee(EndingShiftReportActivity.this);
			clockOutAllLoggedEmployee.execute();
		} else {
			closeShift = new CloseShift(pin, EndingShiftReportActivity.this, shiftId, true, etNotes.getText().toString(), etDepositSlipNumber.getText().toString(), email, null);
			closeShift.execute();
		}
    }
}

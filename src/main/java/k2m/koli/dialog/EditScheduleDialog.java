package k2m.koli.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.broadcast.SpecialEventInfoReceiver;
import k2m.koli.components.NothingSelectedSpinnerAdapter;
import k2m.koli.model.DateStartEnd;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelScheduledEmployee;
import k2m.koli.task.SaveScheduledEmployeesInArea;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

/**
 * Dialog for adding or editing one time slot of a scheduled employee. Its state lives in static
 * fields, so the no-argument constructor used when the system re-creates the fragment still sees
 * what the other constructor set. A second construction overwrites that state.
 */
public class EditScheduleDialog extends DialogFragment implements
		SaveScheduledEmployeesInArea.SaveScheduledEmployeesInAreaCallback {
	public static final String TAG = "EditScheduleDialog";
	public LinearLayout view;
	static ArrayList<ModelEmployee> employees;

	/**
	 * Bit flags combined into type. A null employee gives ADD_NEW | EMPLOYEE, which also shows the
	 * employee picker. Otherwise type is ADD_NEW or EDIT alone.
	 */
	static final int ADD_NEW = 0x01;
	static final int EDIT = 0x02;
	static final int EMPLOYEE = 0x04;
	static int type, datePos;
	static ArrayList<DateStartEnd> dateStartEnds;
	static ModelScheduledEmployee scheduledEmployee;

	static Date dateStart, dateEnd;
	DatePicker startDate;
	TimePicker startTime;
	TimePicker endTime;
	Button save;
	Button delete;

	TextView emp_name;

	Spinner employee;
	CheckBox role;

	private ImageView btClose;

	public EditScheduleDialog() {

	}

	/**
	 * A datePos of -1 means a new slot is appended and edited. A null aEmployees falls back to
	 * CompanyData.getEmployees().
	 */
	public EditScheduleDialog(ModelScheduledEmployee scheduledEmployeee,
			int datePos, ArrayList<ModelEmployee> aEmployees) {
		employees = (aEmployees == null ? CompanyData.getEmployees()
				: aEmployees);

		// With no employee given, a new record with id -1 is built, and the employee is chosen in
		// the spinner.
		if (scheduledEmployeee == null) {
			ModelScheduledEmployee scheduledEmployee = new ModelScheduledEmployee();
			scheduledEmployee.setSpecialEventEmployeeId(-1);
			scheduledEmployee.setDeleted(false);
			EditScheduleDialog.scheduledEmployee = scheduledEmployee;
			type = ADD_NEW | EMPLOYEE;
		} else {
			EditScheduleDialog.scheduledEmployee = scheduledEmployeee.copy();
			// An existing employee with datePos -1 gets a new slot and keeps its fixed name.
			type = (datePos == -1 ? ADD_NEW : EDIT);
		}
		// Only the exact value EDIT logs "EDIT", so ADD_NEW | EMPLOYEE logs "ADD NEW".
		Log.v(TAG, "EditScheduleDialog type: "
				+ (type == EDIT ? "EDIT" : "ADD NEW"));
		if (datePos == -1) {
			DateStartEnd dateStartEnd = new DateStartEnd();
			long currentLocationTimeMillis = DateUtils
					.getCurrentLocationTimeMillis();
			dateStartEnd.setStartDate(new Date(currentLocationTimeMillis));
			// Default end is 30 hours after start: 1000 * 60 * 60 * 30 = 108,000,000 ms, which
			// still fits in an int.
			dateStartEnd.setEndDate(new Date(currentLocationTimeMillis
					+ (1000 * 60 * 60 * 30)));
			dateStartEnd.setSpecialEventEmployeeTimeId(-1);

			EditScheduleDialog.scheduledEmployee.getDateStartEnds().add(
					dateStartEnd);
			// datePos becomes the index of the slot just appended.
			datePos = EditScheduleDialog.scheduledEmployee.getDateStartEnds()
					.indexOf(dateStartEnd);
		}

		// This is the employee's own list, so changes made through dateStartEnds are part of what
		// gets saved.
		dateStartEnds = EditScheduleDialog.scheduledEmployee
				.getDateStartEnds();
		EditScheduleDialog.datePos = datePos;
		// Times an earlier dialog kept at its state save are not this slot's.
		dateStart = null;
		dateEnd = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = (LinearLayout) inflater.inflate(R.layout.edit_schedule_dialog,
				container, false);

		if (getDialog() != null) {
			// remove title bar
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		startDate = (DatePicker) view.findViewById(R.id.dateStart);

		startTime = (TimePicker) view.findViewById(R.id.timeStart);
		endTime = (TimePicker) view.findViewById(R.id.timeEnd);

		save = (Button) view.findViewById(R.id.save);

		emp_name = (TextView) view.findViewById(R.id.emp_name);
		Utils.textViewGradient(emp_name);
		emp_name.setText(ModelEmployee.findNameById(scheduledEmployee
				.getEmployeeId()));

		employee = (Spinner) view.findViewById(R.id.employee);

		ArrayAdapter<ModelEmployee> adpter = new ArrayAdapter<ModelEmployee>(
				getActivity(), R.layout.none_selected_spinner_item,
				android.R.id.text1, employees);

		// The wrapper puts a placeholder at position 0, so every real employee sits one position
		// after its index in employees.
		employee.setAdapter(new NothingSelectedSpinnerAdapter(adpter,
				R.layout.nothing_selected_spinner_layout, getActivity()));

		employee.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// position 0 is the "nothing selected" placeholder
				save.setEnabled(position != 0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing.
			}

		});
		role = (CheckBox) view.findViewById(R.id.role);
		// With the EMPLOYEE flag the spinner and role box replace the fixed name.
		if ((type & EMPLOYEE) > 0) {
			employee.setVisibility(View.VISIBLE);
			role.setVisibility(View.VISIBLE);
			if (Config.getTheme() == R.style.Theme_Light) {
				role.setTextColor(Color.BLACK);
			} else {
				role.setTextColor(Color.WHITE);
			}
			emp_name.setVisibility(View.GONE);
		} else {
			employee.setVisibility(View.GONE);
			role.setVisibility(View.GONE);
			emp_name.setVisibility(View.VISIBLE);
		}
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The end time takes its day from the start date picker, or the next day when it
				// is before the start time (a slot that runs past midnight).
				dateStartEnds.get(datePos).setStartDate(
						getDateFromDatePicker(startDate, startTime));
				Date end = getDateFromDatePicker(startDate, endTime);
				if (end.before(dateStartEnds.get(datePos).getStartDate())) {
					end = new Date(end.getTime() + 1000 * 60 * 60 * 24);
				}
				dateStartEnds.get(datePos).setEndDate(end);
				if ((type & EMPLOYEE) > 0) {
					// Subtract one for the placeholder: spinner position 3 is employees.get(2).
					scheduledEmployee.setEmployeeId(employees.get(
							employee.getSelectedItemPosition() - 1).id);
					scheduledEmployee.setEmployeeRole(role.isChecked() ? 2 : 5);
				}
				// The whole employee record is saved with all its slots. The success callback
				// closes the dialog.
				new SaveScheduledEmployeesInArea(EditScheduleDialog.this,
						scheduledEmployee).execute();

			}
		});

		startTime.setIs24HourView(android.text.format.DateFormat
				.is24HourFormat(getActivity()));
		endTime.setIs24HourView(android.text.format.DateFormat
				.is24HourFormat(getActivity()));

		delete = (Button) view.findViewById(R.id.delete);
		// Delete is offered only for an existing slot, meaning EDIT is set without ADD_NEW.
		if ((type & (ADD_NEW | EDIT)) == EDIT) {
			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The slot stays in the list and is only flagged deleted before the save.
					dateStartEnds.get(datePos).setDeleted(true);
					new SaveScheduledEmployeesInArea(EditScheduleDialog.this,
							scheduledEmployee).execute();
				}

			});
		} else {
			delete.setVisibility(View.GONE);
		}

		Utils.setHeader(view.findViewById(R.id.header), 0,
				getString(R.string.edit_schedule));
		btClose = (ImageView) view.findViewById(R.id.closeButton);
		btClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing saves nothing and removes the dialog from the back stack.
				getFragmentManager().popBackStack();
				getFragmentManager().beginTransaction().remove(
						EditScheduleDialog.this).commit();

			}
		});

		Date dateTmpStart;
		Date dateTmpEnd;
		// A fresh start reads the slot, or uses now if datePos is past the list end. A restore
		// reads the bundle and uses now for any missing value.
		if (savedInstanceState == null) {
			if (datePos < dateStartEnds.size()) {
				dateTmpStart = dateStartEnds.get(datePos).getStartDate();
			} else {
				dateTmpStart = new Date(
						DateUtils.getCurrentLocationTimeMillis());
			}
			if (datePos < dateStartEnds.size()) {
				dateTmpEnd = dateStartEnds.get(datePos).getEndDate();
			} else {
				dateTmpEnd = new Date(DateUtils.getCurrentLocationTimeMillis());
			}

		} else {
			dateTmpStart = (Date) savedInstanceState.getSerializable("dateStart");
			dateTmpEnd = (Date) savedInstanceState.getSerializable("dateEnd");
			if (dateTmpStart == null) {
				dateTmpStart = new Date(DateUtils.getCurrentLocationTimeMillis());
			}
			if (dateTmpEnd == null) {
				dateTmpEnd = new Date(DateUtils.getCurrentLocationTimeMillis());
			}
		}
		showSelectedSchedule(dateTmpStart, dateTmpEnd);
		return view;
	}

	/**
	 * Fields are read in UTC to match getDateFromDatePicker, so a stored 14:30 UTC shows as 14:30
	 * whatever the device zone.
	 */
	private void showSelectedSchedule(Date dateTmpStart, Date dateTmpEnd) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTime(dateTmpStart);
		Calendar cEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cEnd.setTime(dateTmpEnd);

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);

		int yearE = cEnd.get(Calendar.YEAR);
		int monthE = cEnd.get(Calendar.MONTH);
		int dayE = cEnd.get(Calendar.DAY_OF_MONTH);

		int hourE = cEnd.get(Calendar.HOUR_OF_DAY);
		int minE = cEnd.get(Calendar.MINUTE);
		startDate.updateDate(year, month, day);

		// set current time into timepicker
		startTime.setCurrentHour(hour + 1);
		// Setting a different value first means the final call always changes the picker value
		// instead of repeating it.
		startTime.setCurrentHour(hour);
		startTime.setCurrentMinute(min + 1);
		startTime.setCurrentMinute(min);

		endTime.setCurrentHour(hourE + 1);
		endTime.setCurrentHour(hourE);
		endTime.setCurrentMinute(minE + 1);
		endTime.setCurrentMinute(minE);

	}

	/**
	 * Builds the date in UTC from the pickers. Seconds and milliseconds are not reset by set(), so
	 * they keep the current time's values.
	 */
	public static Date getDateFromDatePicker(DatePicker datePicker,
			TimePicker timePicker) {
		int day = datePicker.getDayOfMonth();
		int month = datePicker.getMonth();
		int year = datePicker.getYear();
		int hour = timePicker.getCurrentHour();
		int min = timePicker.getCurrentMinute();

		// month is zero-based, so January logs as 0.
		Log.v(TAG, "getDateFromDatePicker  year:" + year + " month:" + month
				+ " day" + day + " " + hour + ":" + min);

		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.set(year, month, day, hour, min);
		return c.getTime();
	}

	@Override
	public void onResume() {
		super.onResume();

		// These statics are set only in onSaveInstanceState and cleared when a dialog is built for
		// a slot, so this runs only after this dialog's state save.
		if (dateStart != null && dateEnd != null) {
			showSelectedSchedule(dateStart, dateEnd);
			showSelectedSchedule(dateStart, dateEnd);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept both in statics for onResume and in the bundle for onCreateView.
		dateStart = getDateFromDatePicker(startDate, startTime);
		dateEnd = getDateFromDatePicker(startDate, endTime);

		outState.putSerializable("dateStart",dateStart);
		outState.putSerializable("dateEnd", dateEnd);
	} 

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveScheduledEmployeesInAreaPreExecute() {
		Utils.showProgressDialog(getActivity(), getString(R.string.saving),
				getString(R.string.please_wait));
	}

	@Override
	public void onSaveScheduledEmployeesInAreaSuccess() {
		// A dialog closed or re-created (rotation) while the save was under way is no longer
		// added: only the progress dialog is left to close.
		if (!isAdded()) {
			Utils.hideProgressDialog(getActivity());
			return;
		}
		// Notifies listeners such as the event information dialog and On duty to reload before
		// this dialog closes: sent ahead of the fragment changes below, so On duty, which the
		// back-stack pop closes on a phone, still hears it. Once the activity has saved its state
		// (the app went to the background) the pop is left out, as it would throw, and On duty
		// stays open.
		SpecialEventInfoReceiver
				.sendSpecialEventInfoUpdate(getActivity());
		Utils.hideProgressDialog(getActivity());
		if (!getFragmentManager().isStateSaved()) {
			getFragmentManager().popBackStack();
		}
		getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		Log.v(TAG, "onSaveScheduledEmployeesInArea Success ");
	}

	@Override
	public void onSaveScheduledEmployeesInAreaServerError(int statusCode) {
		Utils.hideProgressDialog(getActivity());
		// A dialog closed or re-created (rotation) while the save was under way is no longer added.
		if (!isAdded()) {
			return;
		}
		// A server error keeps the dialog open with the edit and says so, so the user can save
		// again. A delete that failed is undone, so a later Save keeps the slot.
		dateStartEnds.get(datePos).setDeleted(false);
		ValetToast.Companion.makeText(getActivity(), getString(R.string.error),
				Toast.LENGTH_SHORT).show();

		Log.v(TAG, "onSaveScheduledEmployeesInAreaServer Error ");

	}
}

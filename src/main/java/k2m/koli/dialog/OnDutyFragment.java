/*
 * Shows the on-duty dialog as a table in one of two forms: a three-column list of employees with
 * role and logged area, or a special-event schedule with dates, times and status or delete icons.
 * The static type picks the form used for schedule redraws. The edit button runs a PIN check in
 * another activity; onActivityResult keeps the PIN and onResume then switches to EDIT. Fetch tasks
 * report through callbacks that send broadcasts, and the two receivers, live from onCreate to
 * onDestroy, redraw the table. Each print method rebuilds everything below the header row on every
 * call.
 */
package k2m.koli.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.util.ArrayList;

import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.broadcast.EmployeeUpdateReceiver;
import k2m.koli.broadcast.SpecialEventInfoReceiver;
import k2m.koli.model.DateStartEnd;
import k2m.koli.model.ModelArea;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelEmployeeRole;
import k2m.koli.model.ModelScheduledEmployee;
import k2m.koli.task.GetEmployees;
import k2m.koli.task.GetSpecialEventInfo;
import k2m.koli.task.SaveScheduledEmployeesInArea;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.Utils;

public class OnDutyFragment extends DialogFragment implements GetEmployees.GetEmployeesCallback, GetSpecialEventInfo.GetSpecialEventInfoCallback {

	public static final String TAG = "OnDutyFragment";
	/**
	 * Values for type: PREVIEW is read-only, EDIT adds click handlers, delete icons and add rows.
	 */
	static final int PREVIEW = 1, EDIT = 2;

	public LinearLayout view;
	private ScrollView empCont;
	private TableLayout empList;
	private RelativeLayout loading;
	/**
	 * Handoff from a delete icon's click to the confirmation callback; it is static, so all
	 * instances share it.
	 */
	static ModelScheduledEmployee scheduledEmployeeToDialog;

    private ImageView btClose;
    Button edit;
	Spinner employee;
	LinearLayout lledit;

	/**
	 * Static, so it outlives a recreated fragment; onCreateView resets it only on a fresh open.
	 */
	static int type;
	/**
	 * Set only from a non-empty PIN result; onResume reads it to enter edit mode.
	 */
	String pin = null;

	public static OnDutyFragment newInstance() {
		OnDutyFragment dialog = new OnDutyFragment();
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registered before any view exists; the receiver's own flag makes a second register call
		// do nothing.
		empListReceiver.register(getActivity());
        specialEventInfoReceiver.register(getActivity());

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = (LinearLayout) inflater.inflate(R.layout.on_duty_dialog, container, false);

		if (getDialog() != null)
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		CompanyData.isSpecialEvent();
		Utils.setHeader(view.findViewById(R.id.header), 0, getString(R.string.header_on_duty));

		empCont = (ScrollView) view.findViewById(R.id.empList);
		empList = (TableLayout) view.findViewById(R.id.employees);
		loading = (RelativeLayout) view.findViewById(R.id.loading);

        // A fresh open resets the mode and fetches employees; a restored fragment keeps the static
        // type and draws from cached data at once.
        if (savedInstanceState == null) {
			type = PREVIEW;
			CompanyData.isSpecialEvent();

			new GetEmployees(this, CompanyData.getPin()).execute();
			ArrayList<ModelEmployee> employeesToCheck = CompanyData.isShowAllEmployees() ?
					CompanyData.getAllLoggedEmployees():
					CompanyData.isAreaKeyControlled() ?
			                CompanyData.getActiveKeyControlledEmployees() :
							CompanyData.getActiveEmployees();

			// With nothing cached the spinner stays up until the fetch's update broadcast reaches
			// empListReceiver and it redraws.
			if (employeesToCheck.size() == 0) {
				loading.setVisibility(View.VISIBLE);
				empCont.setVisibility(View.GONE);
			} else {
				CompanyData.isSpecialEvent();
				printEmployees();
			}
		} else {
			CompanyData.isSpecialEvent();
			printEmployees();
		}

		CompanyData.isSpecialEvent();
        btClose = (ImageView) view.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Pops the back stack and also removes this fragment, so the dialog closes whether
                // or not it was added to the back stack.
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(OnDutyFragment.this).commit();
            }
        });

		// A special event's schedule is edited from here, after a supervisor's PIN.
		edit = (Button) view.findViewById(R.id.edit);
		edit.setOnClickListener(new OnDutyEditClickListener(this));
		// The edit button is shown only while a special event is active.
		edit.setVisibility(CompanyData.isSpecialEvent() ? View.VISIBLE : View.GONE);

		lledit = (LinearLayout) view.findViewById(R.id.editll);

		lledit.setVisibility(View.GONE);

		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 47 with RESULT_OK is handled; other results leave pin as the edit listener
		// left it.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// PIN entered to switch into edit mode
			case 47:
				final String pinFromIntent = data.getStringExtra("INTENT_EXTRA_PIN_STRING");
				if (!TextUtils.isEmpty(pinFromIntent)) {
					pin = pinFromIntent;
				}
				Log.v("ValidatePin", "VALIDATE_PIN_ACTIVITY_REQUEST_CODE pin:" + pin);
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs after onActivityResult when the PIN activity closes. pin stays set afterwards, so
		// any later resume redraws the schedule in EDIT again.
		if (!TextUtils.isEmpty(pin)) {
			type = EDIT;
			edit.setText(getString(R.string.done));
			printScheduled();
		}
		
		lledit.setVisibility(View.GONE);

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing is stored; type survives as a static field, while a new instance starts with pin
		// null.
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		empListReceiver.unregister(getActivity());
		specialEventInfoReceiver.unregister(getActivity());

		super.onDestroy();
	}	
	
	/**
	 * Builds the three-column table (name, role, logged area), adding a separator row and then an
	 * employee row for each employee in the chosen list, and finally hides the spinner.
	 */
	public void printEmployees() {
		LinearLayout.LayoutParams rowLyParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		
		// Separators span all three columns and are 2 px high; the first one under the header is 4
		// px.
		TableRow.LayoutParams tableRowLyParam = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
				2);
		TableRow.LayoutParams tableRowLyParamFirst = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
				4);
		tableRowLyParamFirst.span = 3;
		tableRowLyParamFirst.setMargins(0, 10, 0, 10);
		tableRowLyParamFirst.weight = 1;
		
		tableRowLyParam.span = 3;
		tableRowLyParam.setMargins(0, 10, 0, 10);
		tableRowLyParam.weight = 1;
		
		
		// keep only the header row
		while (empList.getChildCount() >= 2) {
			// Index 0 is the header, so removing index 1 repeatedly clears the rest; with 9
			// children this runs 8 times.
			empList.removeViewAt(1);
		}

		
		TableRow.LayoutParams header_name_params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT);
		TableRow.LayoutParams header_role_params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT);
		// One params object shared by the header and every area cell, and by role cells on
		// tablets.
		header_role_params.setMargins(25, 0, 15, 0);
		header_role_params.weight = 1.0f;
		// Same three-way choice as in onCreateView: all logged employees, key-controlled active
		// ones, or active ones.
		ArrayList<ModelEmployee> employeesList = CompanyData.isShowAllEmployees()?
				CompanyData.getAllLoggedEmployees():
				CompanyData.isAreaKeyControlled() ?
								CompanyData.getActiveKeyControlledEmployees() :
								CompanyData.getActiveEmployees();
		
		// Names and areas are capped at a third of the screen; for a screen width of 1080 that is
		// 360, or 345 for names on phones.
		int maxCellWidth = Config.screenWidth / 3;
		int textSize = 19;
		if (MainScreenActivity.smartphone) {
			textSize = 16;
		}

		// Measured one size larger than the drawn text, which leaves some slack in the fixed role
		// width.
		int maxRoleWidth = getMaxRoleWidth(employeesList, textSize + 1, header_role_params);
		
		TextView roleHeader = (TextView) view.findViewById(R.id.role);
		// On phones the role column gets a fixed width equal to the widest measured role, so the
		// column lines up across rows.
		if (MainScreenActivity.smartphone) {
			TableRow.LayoutParams roleHeaderParams = new TableRow.LayoutParams(maxRoleWidth,	
					LayoutParams.WRAP_CONTENT);
			
			roleHeaderParams.setMargins(15, 0, 15, 0);
			
			roleHeader.setMinWidth(maxRoleWidth);
			roleHeader.setLayoutParams(roleHeaderParams);
		}
		
		TextView name_header = (TextView) view.findViewById(R.id.emp_name);
		name_header.setLayoutParams(header_name_params);
		name_header.setMaxWidth(maxCellWidth - (MainScreenActivity.smartphone ? 15 : 0));
		
		for (int i = 0; i < employeesList.size(); i++) {
			// Falls back to the main screen's instance when the fragment is not attached.
			TableRow separatorRow = new TableRow(getActivity() != null ?getActivity() :MainScreenActivity._instance);
			separatorRow.setLayoutParams(rowLyParam);
			
			View separator = new View(getActivity() != null ?getActivity() :MainScreenActivity._instance);
			separator.setBackgroundColor(0xffBABABA);
			
			if (i == 0) {
				separator.setLayoutParams(tableRowLyParamFirst);
			} else {				
				separator.setLayoutParams(tableRowLyParam);
			}
			separator.setPadding(0, 20, 0, 20);
			separatorRow.addView(separator);
			
			TableRow empRow = new TableRow(getActivity() != null ?getActivity() :MainScreenActivity._instance);
			empRow.setLayoutParams(rowLyParam);
			
			
			TextView empNameFirst = new TextView(getActivity() != null ?getActivity() :MainScreenActivity._instance);
			empNameFirst.setText(employeesList.get(i).name);
			empNameFirst.setSingleLine(false);
			empNameFirst.setMaxWidth(maxCellWidth - (MainScreenActivity.smartphone ? 15 : 0));
			
			empNameFirst.setTextSize(textSize);
			empNameFirst.setLayoutParams(header_name_params);
			
			empRow.addView(empNameFirst);
			
			TextView role = new TextView(getActivity() != null ?getActivity() :MainScreenActivity._instance);
			role.setText(employeesList.get(i).role_name);
			
			role.setTextSize(textSize);
			
			 if (MainScreenActivity.smartphone) {
			 	TableRow.LayoutParams roleParams = new TableRow.LayoutParams(maxRoleWidth, LayoutParams.WRAP_CONTENT);
				 roleParams.setMargins(15, 0, 15, 0);
				 role.setMinWidth(maxRoleWidth);
				 role.setLayoutParams(roleParams);
			 } else {
				 role.setLayoutParams(header_role_params);
			 }


			empRow.addView(role);
			
			TextView area = new TextView(getActivity() != null ?getActivity() :MainScreenActivity._instance);
			
			// Shows "-" when the employee's logged area id matches no known area.
			ModelArea modelArea = CompanyData.getAreaById(employeesList.get(i).loggedAreaId);
			
			area.setText(modelArea != null ? modelArea.getName() : "-");
			area.setTextSize(textSize);
			
			area.setMaxWidth(maxCellWidth);
			
			if (MainScreenActivity.smartphone) {
				// This changes the shared params object, so on phones the header and every area
				// cell get 15 px side margins; role cells there use their own params.
				header_role_params.setMargins(15, 0, 15, 0);
			}
			
			area.setLayoutParams(header_role_params);
			empRow.addView(area);
			
			// Separator goes in before its employee row, giving header, separator, employee,
			// separator, employee and so on.
			empList.addView(separatorRow, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
			empList.addView(empRow, new TableLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		}


		loading.setVisibility(View.GONE);
		empCont.setVisibility(View.VISIBLE);
	}

	/**
	 * Measures each role name with the paint of a throwaway TextView at the given size and returns
	 * the widest text bounds in pixels, or 0 for an empty list.
	 */
	public int getMaxRoleWidth(ArrayList<ModelEmployee> employeesList, int textSize, LayoutParams rowParams) {

		TextView role = new TextView(getActivity() != null ?getActivity() :MainScreenActivity._instance);
		role.setTextSize(textSize);
		role.setLayoutParams(rowParams);

		int maxCellWidth = 0;
		for (ModelEmployee employee : employeesList ) {
			String roleText = employee.role_name;
			Rect bounds = new Rect();
			Paint textPaint = role.getPaint();
			// getTextBounds gives the width of the drawn glyphs in pixels, not the advance width
			// of the text.
			textPaint.getTextBounds(roleText, 0, roleText.length(), bounds);
			int width = bounds.width();

			if (width > maxCellWidth) {
				maxCellWidth = width;
			}
		}

		return maxCellWidth;

	}
	
	/**
	 * Builds the six-column schedule table (name, role, date, start time, end time, icon). It is
	 * followed by rows for active employees without a schedule and, in EDIT, a button for adding
	 * an employee.
	 */
	public void printScheduled() {
		DateFormat df = DateUtils.getDateFormat(getActivity());
		DateFormat tf = DateUtils.getTimeFormat(getActivity());
		int textSize = 19;
		if (MainScreenActivity.smartphone) {
			textSize = 16;
		}

		LinearLayout.LayoutParams empRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		empRowParams.gravity = Gravity.CENTER_VERTICAL;

		TableRow.LayoutParams rowLyParamFirst = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
				4);
		// Separators span all six columns, 4 px under the header and 2 px elsewhere.
		rowLyParamFirst.span = 6;
		rowLyParamFirst.setMargins(0, 10, 0, 10);

		
		TableRow.LayoutParams rowLyParam = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
			2);

		rowLyParam.span = 6;

		rowLyParam.setMargins(0, 10, 0, 10);
        TableRow.LayoutParams separatorLyParam = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                4);
        // Span 3 fills the date and both time columns, so an unscheduled row's status icon lines
        // up with the icon column.
        separatorLyParam.span = 3;

		TableRow.LayoutParams role_params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		
		// keep only the header row
		while (empList.getChildCount() >= 2) {
			empList.removeViewAt(1);
		}
		
		TableRow.LayoutParams header_name_params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		TableRow.LayoutParams header_role_params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		
		header_role_params.setMargins(5, 0, 0, 5);
		
		// This local list of scheduled employees hides the field; this.empList below refers to the
		// table.
		ArrayList<ModelScheduledEmployee> empList = CompanyData.getSpecialEventInfo().getScheduledEmployees();
		// Two copies: active employees feed the unscheduled rows, and all employees feed the
		// add-employee dialog. Each loses whoever is already scheduled.
		ArrayList<ModelEmployee> empListMinusScheduled = new ArrayList<ModelEmployee>();
		ArrayList<ModelEmployee> empListMinusScheduledEvent = new ArrayList<ModelEmployee>();
		empListMinusScheduled.addAll(CompanyData.getActiveEmployees());
		empListMinusScheduledEvent.addAll(CompanyData.getEmployees());
		
		for (int i = 0; i < empList.size(); i++) {
			
			ModelEmployee emp = ModelEmployee.getEmpById(empList.get(i).getEmployeeId());
			
			// Removal matches with equals, so a scheduled employee is dropped only if the found
			// object equals the list entry.
			empListMinusScheduled.remove(emp);
			empListMinusScheduledEvent.remove(emp);
			
			ModelEmployeeRole role = ModelEmployeeRole.Companion.getRoleById(empList.get(i).getEmployeeRole());
			
			ArrayList<DateStartEnd> schedules = empList.get(i).getDateStartEnds();
			
			TableRow empRow = new TableRow(getActivity());
			empRow.setLayoutParams(empRowParams);

			View separator = new View(getActivity());
			separator.setBackgroundColor(0xffBABABA);

			if (i == 0) {
				separator.setLayoutParams(rowLyParamFirst);
			} else {
				separator.setLayoutParams(rowLyParam);
			}

			empRow.addView(separator);
			this.empList.addView(empRow, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

			empRow = new TableRow(getActivity());
			empRow.setLayoutParams(empRowParams);
			
			// On phones the name goes straight into the table as its own row, so the first
			// schedule row begins with the role.
			if (MainScreenActivity.smartphone) {

				TextView empNameFirst = new TextView(getActivity());

				// Falls back to the employee id when no employee matches it.
				empNameFirst.setText(emp == null? "" + empList.get(i).getEmployeeId():emp.name);
				empNameFirst.setTextSize(textSize);
				empNameFirst.setLayoutParams(header_name_params);
	        	this.empList.addView(empNameFirst);

			} else {
				TextView empNameFirst = new TextView(getActivity());
				
				
				empNameFirst.setText(emp == null? "" + empList.get(i).getEmployeeId():emp.name);
				empNameFirst.setTextSize(textSize);

				empNameFirst.setLayoutParams(header_name_params);
			
				// On tablets the name cell is at least 250 dp wide, converted to pixels for the
				// current display.
				empNameFirst.setMinWidth(Utils.convertDpToPixel(250, getActivity() == null ?MainScreenActivity._instance :getActivity()));
				empRow.addView(empNameFirst);
			}
			
			TextView roleView = new TextView(getActivity());
			// Falls back to the role id when no role matches it.
			roleView.setText(role == null ? "" + empList.get(i).getEmployeeRole():role.getName());
			roleView.setTextSize(textSize);

			roleView.setLayoutParams(header_role_params);
			
			empRow.addView(roleView);

			// one row per schedule, plus a trailing row for adding a new one
			for (int j = 0; j <= schedules.size(); j++) {

				// Later rows start with an empty cell spanning name and role on tablets, or role
				// only on phones, so dates stay in their column.
				if(j != 0){
					empRow = new TableRow(getActivity());
					empRow.setLayoutParams(empRowParams);

					TableRow.LayoutParams paramms = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
					4);
					if(!MainScreenActivity.smartphone) {
						paramms.span = 2;
					}

					View empty = new View(getActivity());
					empty.setLayoutParams(paramms);

					empRow.addView(empty);
				}

				// With 2 schedules, j runs 0, 1, 2: two schedule rows and a trailing row. With
				// none, the only row holds the name, role and trailing cell together.
				if(j < schedules.size()){

		        	String startDate = df.format(schedules.get(j).getStartDate());
		        	String endDate = df.format(schedules.get(j).getEndDate());

					String startTime = tf.format(schedules.get(j).getStartDate());
					String endTime =  tf.format(schedules.get(j).getEndDate());
		        	TextView dateSchedule = new TextView(getActivity());
		        	dateSchedule.setText(startDate);
		        	dateSchedule.setTextSize(textSize);
					dateSchedule.setLayoutParams(header_role_params);
					dateSchedule.setPadding(10,0,10,0);

		        	empRow.addView(dateSchedule);

					TextView startTimeView = new TextView(getActivity());
					startTimeView.setText(startTime);
					startTimeView.setTextSize(textSize);
					startTimeView.setLayoutParams(header_role_params);
					startTimeView.setPadding(10,0,10,0);
					startTimeView.setGravity(Gravity.RIGHT);
					empRow.addView(startTimeView);

					TextView endTimeView = new TextView(getActivity());
					endTimeView.setText(endTime);
					endTimeView.setTextSize(textSize);
					endTimeView.setLayoutParams(header_role_params);
					endTimeView.setPadding(10,0,10,0);
					endTimeView.setGravity(Gravity.RIGHT);

					empRow.addView(endTimeView);

		        } else if(type == EDIT) {
					TextView add_schedule = new TextView(getActivity());
					add_schedule.setText(MainScreenActivity.getResString(R.string.add_new_schedule));
					add_schedule.setTextSize(textSize);
					TableRow.LayoutParams rowParams2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
							TableRow.LayoutParams.WRAP_CONTENT);
					rowParams2.span = 3;
					rowParams2.setMargins(10, 0, 0, 0);
					add_schedule.setLayoutParams(rowParams2);
					empRow.addView(add_schedule);
				}

				ModelScheduledEmployee employeeForDialog = empList.get(i);
				int position = -1;
				// Position -1 marks the trailing row, passed to the dialog as no existing
				// schedule.
				if (j < schedules.size()) {
					position = j;
				}
				final int finalPosition = position;
				// Rows are clickable only in EDIT; each click opens the schedule dialog for this
				// employee at this position.
				if (type == EDIT) {
					empRow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Log.v(TAG, "EditScheduleDialog  pos = " + finalPosition);

							EditScheduleDialog editScheduleDialog = new EditScheduleDialog(employeeForDialog, finalPosition, null);
							editScheduleDialog.show(getFragmentManager(), "editSchedule");
						}
					});
				}

				// The first row of each employee gets the delete icon in EDIT or the login status
				// icon in PREVIEW.
				if (j== 0 && type == EDIT){
					ImageView iv = new ImageView(getActivity());
					iv.setImageResource(android.R.drawable.ic_menu_delete);
					CustomDialogFragment are_you_sure_dialog = new CustomDialogFragment(
							3,
							getString(R.string.remove_schedule),
							getString(R.string.are_you_sure),
							getString(R.string.yes),
							getString(R.string.no),
							are_you_sure,
							-1);

					iv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The dialog's shared callback can't see which employee was tapped, so
							// the tapped one goes into the static field first.
							scheduledEmployeeToDialog  = employeeForDialog;
							are_you_sure_dialog.show(getFragmentManager(), "are_you_sure");
						}
					});

					iv.setLayoutParams(role_params);
					iv.setPadding(10,0,10,0);

					empRow.addView(iv);

				} else if(type == PREVIEW && j == 0) {
					ModelEmployee modelEmployee = ModelEmployee.findEmpById(empList.get(i).getEmployeeId());

					ImageView iv = new ImageView(getActivity());
					iv.setImageResource(R.drawable.status_ico);
					// The status icon is enabled only while the employee is logged in.
					iv.setEnabled(modelEmployee.isLoggedIn());

					iv.setLayoutParams(role_params);
					iv.setPadding(10,0,10,0);
					empRow.addView(iv);
				}

				this.empList.addView(empRow, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT));
			}
		}
		
		// active employees without a schedule
		for (int i = 0; i < empListMinusScheduled.size(); i++) {
			// These rows are drawn in yellow with a shadow, and each gets the name of the role
			// with id 5.
			ModelEmployee emp = empListMinusScheduled.get(i);
			
			TableRow empRow = new TableRow(getActivity());
			empRow.setLayoutParams(empRowParams);

			View separator = new View(getActivity());
			separator.setBackgroundColor(0xffBABABA);

			separator.setLayoutParams(rowLyParam);
			empRow.addView(separator);
			this.empList.addView(empRow, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

			empRow = new TableRow(getActivity());
			empRow.setLayoutParams(empRowParams);
			
			TextView empNameFirst = new TextView(getActivity());
			
			
			empNameFirst.setText(emp.name);
			empNameFirst.setTextColor(Color.YELLOW);
			empNameFirst.setShadowLayer(1.5f, 0.5f, 0.5f, 0xff666666);
			empNameFirst.setTextSize(textSize);
			
			empNameFirst.setLayoutParams(header_name_params);
			empRow.addView(empNameFirst);
			
			TextView role = new TextView(getActivity());
			role.setText(ModelEmployeeRole.Companion.getRoleById(5).getName());
			
			role.setTextColor(Color.YELLOW);
			role.setShadowLayer(1.5f, 0.5f, 0.5f, 0xff666666);
			
			role.setTextSize(textSize);
			
			role.setLayoutParams(header_role_params);
			empRow.addView(role);

			// In PREVIEW a blank span-3 cell pushes the status icon into the icon column.
			if(type == PREVIEW) {
				View v = new View(getActivity());
				v.setLayoutParams(separatorLyParam);
				empRow.addView(v);

					ImageView iv = new ImageView(getActivity());
					iv.setImageResource(R.drawable.status_ico);
					iv.setEnabled(emp.isLoggedIn());

					iv.setLayoutParams(role_params);
					empRow.addView(iv);

			}

			this.empList.addView(empRow, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		}

		// A final reference, because the anonymous click listener below captures it.
		final ArrayList<ModelEmployee> finalEmpList = empListMinusScheduledEvent;
		
		// EDIT adds a separator row and a button row at the end for adding an employee.
		if(type == EDIT){
			TableRow separatorRow = new TableRow(getActivity());
			separatorRow.setLayoutParams(rowLyParamFirst);

			View separator = new View(getActivity());
			separator.setBackgroundColor(0xffBABABA);

			separator.setLayoutParams(rowLyParam);
			separatorRow.addView(separator);

			TableRow empRow = new TableRow(getActivity());
			empRow.setLayoutParams(empRowParams);

			Button addEmpToScheduledBt = new Button(getActivity(), null, R.attr.valet_button);

			addEmpToScheduledBt.setText(MainScreenActivity.getResString(R.string.add_new_employee));
			addEmpToScheduledBt.setTextSize(textSize);
			
			TableRow.LayoutParams rowParams2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			
			rowParams2.span = 2;
			
			addEmpToScheduledBt.setLayoutParams(rowParams2);
			
			// The button is disabled when every employee is already scheduled.
			if (finalEmpList.size() == 0) {
				addEmpToScheduledBt.setEnabled(false);
			} else {
				addEmpToScheduledBt.setEnabled(true);
			}
			
			addEmpToScheduledBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opened with no employee, no position and the list of employees who have no
					// schedule.
					EditScheduleDialog sheduleDialog = new EditScheduleDialog(null, -1, finalEmpList);
					sheduleDialog.show(getFragmentManager(), "editSchedule");
				}
			});
			empRow.addView(addEmpToScheduledBt);
			this.empList.addView(separatorRow, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
			this.empList.addView(empRow, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		}
		

		// Both print methods end with the table shown and the spinner hidden.
		loading.setVisibility(View.GONE);
		empCont.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Confirmation callback shared by every delete icon; only yes does anything.
	 */
	final CustomDialogFragment.CustomDialogFragmentCallback are_you_sure = new CustomDialogFragment.CustomDialogFragmentCallback() {
		
		@Override
		public void onYesClicked() {
			// The null check stops a repeated yes, after the field has been cleared, from saving
			// again.
			if (scheduledEmployeeToDialog != null) {
				// The employee is marked deleted and then saved, which removes its schedule from
				// the special event.
				scheduledEmployeeToDialog.setDeleted(true);
				
				new SaveScheduledEmployeesInArea(
						new SaveScheduledEmployeesInArea.SaveScheduledEmployeesInAreaCallback() {

							@Override
							public void onSaveScheduledEmployeesInAreaPreExecute() {
								
							}

							@Override
							public void onSaveScheduledEmployeesInAreaSuccess() {
								// After a successful save the event info is fetched again, and its
								// success callback redraws the schedule.
								new GetSpecialEventInfo(OnDutyFragment.this).execute();
							}

							@Override
							public void onSaveScheduledEmployeesInAreaServerError(int errorCode) {
								
							}
						}, scheduledEmployeeToDialog).execute();
				
				// The save task got its reference when it was built, so clearing the shared field
				// here does not affect it.
				scheduledEmployeeToDialog = null;
				
			}
		}

		@Override
		public void on3rdClicked() {
			
		}

		@Override
		public void onNoClicked() {

		}

		@Override
		public void onClose() {

		}
	};
	
	/**
	 * Listens for employee list updates sent by onGetEmployeesSuccess or elsewhere and redraws the
	 * table for the current mode.
	 */
	private EmployeeUpdateReceiver empListReceiver = new EmployeeUpdateReceiver() {
		
		// Tracks registration so that register and unregister calls that don't match up do
		// nothing.
		boolean registered = false;
		
		@Override
		public void onEmployeeListUpdatePreExecute() {
		}
		
		@Override
		public void onEmployeeListUpdateSuccess() {
			// Redraws the table of the current mode on every employee list update (one comes
			// when the main screen is back from the PIN check that opens the schedule editor).
			if (MainScreenActivity._instance != null) {
				MainScreenActivity._instance.startHonkIfNotRunningForRequested();
			}

			CompanyData.isSpecialEvent();
			// Redraws in edit mode as the schedule and otherwise as the employee list.
			if (type == EDIT) {
				printScheduled();
			} else {
				printEmployees();
			}
		}
		
		@Override
		public void register(Context _context) {
			if (!registered) {
				registered = true;
				super.register(_context);
			}
		}
		
		@Override
		public void unregister(Context _context) {
			if (registered) {
				registered = false;
				super.unregister(_context);
			}
		}
	};

    /**
     * On an event info update, fetches fresh event info only while a special event is active; the
     * success callback redraws the schedule.
     */
    SpecialEventInfoReceiver specialEventInfoReceiver = new SpecialEventInfoReceiver() {
        @Override
        public void onSpecialEventInfoUpdate() {
            if (CompanyData.isSpecialEvent()) {
                new GetSpecialEventInfo(OnDutyFragment.this).execute();
            }
            Log.v(TAG, "onSpecialEventInfoUpdate end ");
        }
    };

	@Override
	public void onGetEmployeesPreExecute() {
		// Callbacks of the employee fetch started in onCreateView turn into broadcasts, which
		// reach empListReceiver for the redraw.
		EmployeeUpdateReceiver.sendEmployeeListStartUpdateBroadcast(getActivity());
	}

	@Override
	public void onGetEmployeesSuccess() {
		EmployeeUpdateReceiver.sendEmployeeListUpdatedBroadcast(getActivity());
	}

	@Override
	public void onGetEmployeesServerError() {

	}

	@Override
	public void onGetEmployeesInvalidGUID() {

	}

	@Override
	public void onGetSpecialEventInfoPreExecute() {

	}

	@Override
	public void onGetSpecialEventInfoSuccess() {
		// The fetch can finish after the fragment has been detached; printScheduled needs an
		// activity to build its views.
		if (getActivity() != null) {
			printScheduled();
		}
	}

	@Override
	public void onGetSpecialEventInfoServerError(int errorCode) {

	}
}

/*
 * Shows a dialog with one button per active employee, skipping those with role_id 3, so that an
 * employee can be assigned to a check-in. Tapping a button pops and removes the fragment, then
 * passes the employee id as a string, with the stored CarRegistration callback, to the listener's
 * onArrival. Both callbacks live in static fields, set by the two-argument constructor or by
 * updateCallback. The empty constructor leaves these fields untouched, so a fragment the framework
 * recreates uses the last values set.
 */
package k2m.koli.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.model.ModelEmployee;
import k2m.koli.task.CarRegistration;
import k2m.koli.utils.Utils;

public class AssignEmployeeForCheckInFragment extends DialogFragment {
	
	public static final String TAG = AssignEmployeeForCheckInFragment.class.getSimpleName();

	/**
	 * Shared by every instance of this class; the listener must be set before any employee button
	 * is tapped.
	 */
	static CarRegistration.CarRegistrationCallback callbackForArrival;
	static AssignEmployeeForCheckInListener callback;
	
	public interface AssignEmployeeForCheckInListener {
		void onArrival(CarRegistration.CarRegistrationCallback callbackForUpdate, String employeeId);
	}
	
	public AssignEmployeeForCheckInFragment() {
		
	}
	
	/**
	 * A null argument leaves the current value in place, so either callback can be replaced alone;
	 * the constructor, by contrast, overwrites both even with null.
	 */
	public static void updateCallback(CarRegistration.CarRegistrationCallback callbackForArrival, AssignEmployeeForCheckInListener callback){		
		if(callbackForArrival != null){
			AssignEmployeeForCheckInFragment.callbackForArrival = callbackForArrival;
		}
		
		if(callback != null){
			AssignEmployeeForCheckInFragment.callback = callback;
		}
	}
	
	public AssignEmployeeForCheckInFragment(CarRegistration.CarRegistrationCallback callbackForArrival, AssignEmployeeForCheckInListener callback){
		AssignEmployeeForCheckInFragment.callbackForArrival = callbackForArrival;
		AssignEmployeeForCheckInFragment.callback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.assign_employee_dialog, container, false);

		// getDialog() returns null when the fragment is embedded rather than shown as a dialog,
		// and the title request is skipped in that case.
		if (getDialog() != null) 
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout employeeBtnsLayout = (LinearLayout)view.findViewById(R.id.employees);

		Utils.setHeader(view.findViewById(R.id.header), 0, getString(R.string.header_assign_employee_for_checkin));

		final Button sendButton = (Button)view.findViewById(R.id.sendButton);
		// The layout's send button is not used by this dialog, so it is hidden.
		sendButton.setVisibility(View.GONE);

		// The active-employee list is read again on each step and again when a button is clicked,
		// using the captured index j. A click therefore uses whichever employee sits at that index
		// at tap time.
		for (int i=0; i<CompanyData.getActiveEmployees().size(); i++) {

			if (((ModelEmployee) CompanyData.getActiveEmployees().get(i)).role_id != 3) { // cashier
				
				// Each button uses the Button_Custom style attribute and 17sp text, fills the
				// width, and has a 10-pixel top margin.
				Button button = new Button(getActivity(), null, R.attr.Button_Custom);
				button.setTextSize(17);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 10, 0, 0);
				button.setLayoutParams(lp);
				button.setText(((ModelEmployee) CompanyData.getActiveEmployees().get(i)).name);
				
				final int j = i;
				
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {		
						String employeeId = String.valueOf(((ModelEmployee) CompanyData.getActiveEmployees().get(j)).id);					
						// The back stack is popped and the removal committed before onArrival runs
						// with the employee id and the stored arrival callback.
						AssignEmployeeForCheckInFragment.this.getFragmentManager().popBackStack();
						AssignEmployeeForCheckInFragment.this.getFragmentManager().beginTransaction().remove(AssignEmployeeForCheckInFragment.this).commit();
						callback.onArrival(callbackForArrival, employeeId);
					}
				});

				employeeBtnsLayout.addView(button);
			}
		}
		
		ImageView closeButton = (ImageView)view.findViewById(R.id.clooseButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closing only pops and removes the fragment; no listener is notified.
				AssignEmployeeForCheckInFragment.this.getFragmentManager().popBackStack();
				AssignEmployeeForCheckInFragment.this.getFragmentManager().beginTransaction().remove(AssignEmployeeForCheckInFragment.this).commit();
			}
		});
		
		return view;
	}
}

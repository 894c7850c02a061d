/*
 * Handles taps on the on-duty dialog's edit button. In preview mode it starts a PIN check for a
 * logged-in supervisor, and the fragment reads the result back under request code 47. In edit mode
 * it returns the fragment to preview and redraws the schedule.
 */
package k2m.koli.dialog;

import android.content.Intent;
import android.view.View;

import k2m.koli.R;
import k2m.koli.ValidatePINActivity;

class OnDutyEditClickListener implements View.OnClickListener {

	final OnDutyFragment fragment;
	
	OnDutyEditClickListener(OnDutyFragment _fragment) {
		fragment = _fragment;
	}
	
	@Override
	public void onClick(View v) {
		if (OnDutyFragment.type == OnDutyFragment.PREVIEW) {
			// Clearing first means a cancelled or empty PIN check leaves pin null, so onResume
			// does not switch to edit mode on an older PIN.
			fragment.pin = null;
			Intent validatePinActivityIntent = new Intent(fragment.getActivity(), ValidatePINActivity.class);
			validatePinActivityIntent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
			validatePinActivityIntent.putExtra("INTENT_EXTRA_CHECK_IS_USER_SUPERVISOR", true);
			
			fragment.startActivityForResult(validatePinActivityIntent, 47);
		} else {

			OnDutyFragment.type = OnDutyFragment.PREVIEW;
			fragment.edit.setText(fragment.getString(R.string.edit));
			fragment.printScheduled();
		}
	}

}

package k2m.koli.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.TimeZone;

import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;

/**
 * Dialog that displays a {@link DatePicker} in a {@link DialogFragment}
 */
public class DatePickerDialog extends DialogFragment {

	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onCreateView.
	 */
	public static final String KEY_YEAR = "KEY_YEAR";
	public static final String KEY_MONTH = "KEY_MONTH";
	public static final String KEY_DAY = "KEY_DAY";
	public static final String KEY_DISMISS = "KEY_DISMISS";

	public static final String TAG = DatePickerDialog.class.getSimpleName();
	/**
	 * Callback used to return the chosen date.
	 */
	public interface DatePickerListener {
		/**
		 * Called when the date has been decided.
		 * @param year Chosen year.
		 * @param month Chosen month (January=0, February=1, ...)
		 * @param day Chosen day of the month (first day=1, second=2, ...)
		 */
		void onDateSet(int year, int month, int day);
	};

	/**
	 * Constructor without params.
	 */
	public DatePickerDialog() {}

	/**
	 * Constructor.
	 * @param callback Callback used to return the chosen date.
	 */
	public DatePickerDialog(DatePickerListener callback) {
		this.callback = callback;
	}

	/**
	 * Constructor.
	 * @param callback Callback used to return the chosen date.
	 * @param year Year to show at start.
	 * @param month Month to show at start (January=0, February=1, ...)
	 * @param day Day of the month to show at start (first day=1, second=2, ...)
	 */
	public DatePickerDialog(DatePickerListener callback, int year, int month,
			int day) {
		this.callback = callback;
		this.year = year;
		this.month = month;
		this.day = day;
	}

	DatePickerListener callback;

	/**
	 * -1 marks a field as unset; if any of the three is -1, the picker opens on the current date
	 * instead.
	 */
	int year = -1;
	int month = -1;
	int day = -1;
	View view;
	DatePicker datePicker;
	boolean dismiss;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.date_picker_dialog, container, false);

		if (Config.getTheme() == R.style.Theme_Light)
			view.setBackgroundColor(view.getContext().getResources().getColor(R.color.gray));

		// getDialog() is null when the fragment is not shown as a dialog. The title feature must
		// be requested before any content is set.
		if (getDialog() != null)
			getDialog().requestWindowFeature (Window.FEATURE_NO_TITLE);

		datePicker = (DatePicker) view.findViewById(R.id.datePicker);

		Button btOk = (Button) view.findViewById(R.id.btOk);
		Button btCancel = (Button) view.findViewById(R.id.btCancel);

		btOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing focus makes the picker commit a value still being typed into one of its
				// fields before it is read.
				datePicker.clearFocus();

				if (callback != null)
					callback.onDateSet(datePicker.getYear(), datePicker.getMonth(),
						datePicker.getDayOfMonth());

				dismiss();
			}
		});

		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Any failure here is printed and ignored. The calendar view is shown only when
		// MainScreenActivity.smartphone is false.
		try {
			datePicker.setCalendarViewShown(!MainScreenActivity.smartphone);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Restored values replace those given by the constructor or setDateToShow.
		if (savedInstanceState != null) {
			year = savedInstanceState.getInt(KEY_YEAR);
			month = savedInstanceState.getInt(KEY_MONTH);
			day = savedInstanceState.getInt(KEY_DAY);
			dismiss = savedInstanceState.getBoolean(KEY_DISMISS);
		}

		if (year == -1 || month == -1 || day == -1) {
			// Calendar months are 0-based like DatePicker's, so the fields pass through unchanged.
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			c.setTimeInMillis(DateUtils.getCurrentLocationTimeMillis());
			datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		} else
			datePicker.updateDate(year, month, day);

		return view;
	}

	/**
	 * Sets the date to show in the picker.
	 */
	public void setDateToShow(int year, int month, int day) {
		// Takes effect only at the next onCreateView; a picker already on screen is not updated.
		this.year = year;
		this.month = month;
		this.day = day;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only restored state sets this, so a dialog recreated from saved state closes itself
		// instead of reappearing.
		if (dismiss)
			dismiss();
	}

	public void setCallback(DatePickerListener callback) {
		this.callback = callback;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Reads the picker, so onCreateView must have run first.
		outState.putInt(KEY_YEAR, datePicker.getYear());
		outState.putInt(KEY_MONTH, datePicker.getMonth());
		outState.putInt(KEY_DAY, datePicker.getDayOfMonth());
		// Always true, so every recreated instance dismisses itself in onResume.
		outState.putBoolean(KEY_DISMISS, true);

		super.onSaveInstanceState(outState);
	}

}

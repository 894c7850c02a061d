/*
 * Lets the user pick a date and time no later than now, then runs the CloseShift task with that
 * moment and the PIN passed in the arguments. The date and time buttons open picker dialogs
 * pre-filled from DateUtils.getCurrentLocationTimeMillis(). The pickers' callbacks store the
 * choice as "yyyy-MM-dd" and "HH:mm:ss" strings and show it on the buttons in locale format. Done
 * joins the two strings into one timestamp and validates it, and the task callbacks drive a
 * progress dialog. After a successful CloseShift, a Login with the same PIN follows, and every
 * login outcome hides the progress and dismisses this dialog.
 */
package k2m.koli.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.model.ModelError;
import k2m.koli.task.CloseShift;
import k2m.koli.task.Login;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

public class PickDateAndTimeDialogFragment extends DialogFragment implements DatePickerDialog.DatePickerListener,
        TimePickerDialog.TimePickerListener, CloseShift.CloseShiftCallback {

    public static final String TAG = PickDateAndTimeDialogFragment.class.getSimpleName();

    private View view;

    private Button btDate, btTime, btDone;

    /**
     * Read from the "INTENT_EXTRA_PIN_STRING" argument; it stays null when no arguments were
     * supplied, and it is passed to both CloseShift and Login.
     */
    private String pin;

    /**
     * Set by onDateSet as yyyy-MM-dd and by onTimeSet as HH:mm:ss; each stays null until its
     * picker returns.
     */
    private String date;
    private String time;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Retained so pin, date and time survive a rotation while the pickers are open.
        setRetainInstance(true);

        view = inflater.inflate(R.layout.pick_date_and_time_dialog, container, false);

        if(getArguments()!=null) {
            pin = getArguments().getString("INTENT_EXTRA_PIN_STRING");
        }

        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        btDate = view.findViewById(R.id.btDate);
        btTime = view.findViewById(R.id.btTime);

        Utils.setHeader(view.findViewById(R.id.header), 0, getString(R.string.new_shift_pick_date));

        btDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(PickDateAndTimeDialogFragment.this);

                // Fields are read in UTC, so the picker shows the value of
                // getCurrentLocationTimeMillis() without applying the device time zone.
                Calendar currentCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                currentCalendar.setTimeInMillis(DateUtils.getCurrentLocationTimeMillis());

                datePickerDialog.setDateToShow(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show(getFragmentManager(), DatePickerDialog.TAG);
            }
        });

        btTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(PickDateAndTimeDialogFragment.this);

                Calendar currentCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                currentCalendar.setTimeInMillis(DateUtils.getCurrentLocationTimeMillis());

                timePickerDialog.setTimeToDisplay(currentCalendar.get(Calendar.HOUR_OF_DAY), currentCalendar.get(Calendar.MINUTE));

                timePickerDialog.show(getFragmentManager(), DatePickerDialog.TAG);
            }
        });

        view.findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btDone = view.findViewById(R.id.btDone);
        btDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    // The timestamp passed last has the form date + "T" + time; for example, a
                    // picked 9:05 ends in "T09:05:00".
                    new CloseShift(pin, PickDateAndTimeDialogFragment.this, 0L, true, "", "", "", date + "T" + time ).execute();
                } else {
                    // On a validation failure the dialog stays open and shows the message, and no
                    // task runs.
                    view.findViewById(R.id.tvValidation).setVisibility(View.VISIBLE);
                }
            }
        });

        return view;
    }

    public boolean validateInput() {

        // While a button still shows its placeholder label, no choice has been made for it, so the
        // field it would fill may still be null.
        if(btDate.getText().equals(getString(R.string.new_shift_date)) || btTime.getText().equals(getString(R.string.new_shift_time))) {
            return false;
        }

        String dateStart = date + "T" + time;

        SimpleDateFormat format = DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        Date d;
        try {
            d = format.parse(dateStart);

            Calendar currentCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            currentCalendar.setTimeInMillis(DateUtils.getCurrentLocationTimeMillis());

            // Seconds and milliseconds of now are zeroed because picked times always have 0
            // seconds. With now at 14:37:45, choosing 14:37 is not after 14:37:00 and passes,
            // while 14:38 fails as a future time.
            currentCalendar.set(Calendar.SECOND, 0);
            currentCalendar.set(Calendar.MILLISECOND, 0);

            if(d.after(currentCalendar.getTime())) {
                return false;
            }

        } catch (Exception e) {
            // Any parse failure, such as a null part giving "nullT…", counts as invalid input.
            e.printStackTrace();
            return false;
        }

        return true;

    }




    @Override
    public void onTimeSet(int hour, int minute) {
        // Starts from the current day in UTC and overwrites only hour, minute and second; the day
        // is irrelevant because only HH:mm:ss is kept.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        DateFormat formatter = DateUtils.getTimeFormat(getActivity());
        // The button shows the locale time format, while the time field keeps a fixed HH:mm:ss
        // string for the timestamp.
        btTime.setText(formatter.format(calendar.getTime()));
        time = DateUtils.getSimpleDateFormat("HH:mm:ss").format(calendar.getTime());
    }

    @Override
    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
        // Only year, month and day are set. The month is zero-based as in Calendar, matching what
        // setDateToShow received, so monthOfYear 0 is formatted as 01.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        DateFormat formatter = DateUtils.getDateFormat(getActivity());
        btDate.setText(formatter.format(calendar.getTime()));
        date = DateUtils.getSimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    @Override
    public void onCloseShiftPreExecute() {
        Utils.showProgressDialog(getActivity(), getString(R.string.new_shift_open_shift), getString(R.string.please_wait));
    }

    @Override
    public void onCloseShiftSuccess(long result) {
        // The Login call uses the employee role id from CompanyData. Success, invalid PIN and
        // server error are all handled the same way: hide the progress and dismiss.
        new Login(pin, CompanyData.getEmployeeRoleId(), new Login.LoginCallback() {
            @Override
            public void onLoginSuccess() {
                Utils.hideProgressDialog(getActivity());
                dismiss();
            }

            @Override
            public void onLoginInvalidPin() {
                Utils.hideProgressDialog(getActivity());
                dismiss();
            }

            @Override
            public void onLoginServerError(int errorCode) {
                Utils.hideProgressDialog(getActivity());
                dismiss();
            }

            @Override
            public void onLoginPreExecute() {

            }
        }).execute();
    }

    @Override
    public void onCloseShiftFailure(Exception e, int errorCode) {
        // On failure the dialog stays open so the user can pick again; ModelError maps the error
        // code to text.
        ValetToast.Companion.makeText(getActivity(), ModelError.getTextByCode(getActivity(), errorCode), Toast.LENGTH_SHORT).show();
        Utils.hideProgressDialog(getActivity());
    }

    @Override
    public void onCloseShiftCancelled() {

    }
}

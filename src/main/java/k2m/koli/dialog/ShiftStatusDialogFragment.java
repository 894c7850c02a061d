/*
 * Shows one shift's report in a dialog. It loads the recent shifts, picks the one whose id matches
 * the current report id, shows its start and end times, then fetches its full report and builds
 * the body at runtime inside llShiftDetail from tables and linear layouts. The shift list, the
 * report and the running tasks are kept in static fields, so a re-created dialog can redraw
 * without loading again, and onAttach points the tasks and the printer at the new instance.
 * Buttons let the user pick another shift, end the running shift through a chain of activity
 * results (PIN check, locker box, ending report), or print a closed shift, with a retry dialog
 * when printing fails. Most ways out clear the do-not-logout flag and fire a pending forced logout
 * through the owner's callback.
 */
package k2m.koli.dialog;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import k2m.koli.CompanyData;
import k2m.koli.EndingShiftReportActivity;
import k2m.koli.LockerBoxActivity;
import k2m.koli.MainScreenActivity;
import k2m.koli.Printer;
import k2m.koli.R;
import k2m.koli.TicketsFragment;
import k2m.koli.ValidatePINActivity;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelEmployeeActivity;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelShiftInfo;
import k2m.koli.model.ModelShiftReport;
import k2m.koli.model.ShiftReport.ModelShiftCollectionsEmployeeSplit;
import k2m.koli.model.ShiftReport.ModelShiftEmployee;
import k2m.koli.model.ShiftReport.ModelShiftService;
import k2m.koli.model.ShiftReport.ModelShiftStatisticField;
import k2m.koli.model.ShiftReport.ModelShiftValidation;
import k2m.koli.task.GetLastShiftWithCurrentReport;
import k2m.koli.task.GetShiftReport;
import k2m.koli.task.GetSpecialEventInfo;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.Utils;

/**
 * Gets results from four sources: the last-shift task, the report task, the shift picker and the
 * printer. Each is handed this object as its listener, and because the tasks and the printer can
 * outlive a re-created dialog, onAttach hands them the newest instance.
 */
public class ShiftStatusDialogFragment extends DialogFragment implements GetLastShiftWithCurrentReport.LastShiftCallback, GetShiftReport.ShiftReportCallback, ChangeShiftFragment.ChangeShiftCallback, Printer.PrintReportCallback {
    private static final String TAG = "ShiftStatusDialogFrag";
    /**
     * Shift list from the last successful load, kept static so a re-created dialog replays it in
     * onCreateView instead of loading again. It is set only once a shift with a valid id is
     * chosen, and it is the list the shift picker receives.
     */
    public static ArrayList<ModelShiftInfo> lastShifts;
    /**
     * Most recent instance, set by the callback constructor and in onCreate and cleared in
     * onDestroy, so getInstance gives null once the dialog is gone until another one is created.
     */
    private static ShiftStatusDialogFragment _instance;
    private static String pin;
    /**
     * Id of the shift whose report the print question's Yes fetches for printing; at 0 that
     * handler starts no fetch and only removes the question.
     */
    private static int closedShiftID;
    /**
     * Report currently drawn, static so onCreateView can redraw it at once after re-creation. The
     * section builders read this field rather than their argument, the Print button prints it, and
     * the end-shift paths take the shift id from it, so those paths need a report to have arrived
     * first.
     */
    public static ModelShiftReport shiftReport;
    /**
     * Static owner whose callback field receives onForceLogout when a logout is pending as the
     * dialog closes. Only the one-argument constructor sets it, and that constructor must have run
     * before any close path reads it.
     */
    private static TicketsFragment callback;
    /**
     * Id of the shift on screen, updated on every report and every change of shift. The
     * print-failed Retry refetches this id, and a re-created dialog passes it with the cached list
     * to onLastShiftSuccess so the same shift is picked again.
     */
    private static long lastReportId;
    /**
     * When true, a successful print also closes this dialog; onPrintSuccess resets it after
     * closing.
     */
    private static boolean closing_shift;
    /**
     * Report fetch kept static so onAttach can point a running fetch at a new instance and the
     * Change button can cancel it; each new fetch replaces the reference.
     */
    private static GetShiftReport getShiftReport;
    /**
     * Shift-list load kept static so a load started by an earlier instance reports to the current
     * one once onAttach updates it.
     */
    private static GetLastShiftWithCurrentReport getLastShiftWithCurrentReport;
    /**
     * Root layout inflated in onCreateView; the shift-change paths look up the supplemental marker
     * in it.
     */
    public LinearLayout view;
    /**
     * Start text of the first shift shown by this instance; it is filled once and kept when the
     * shown shift changes.
     */
    private String printStart1 = null;
    /**
     * PIN from the PIN check, held while the locker box step runs so the ending report can still
     * get it, and cleared once the ending report is started.
     */
    private String extraPin = null;
    /**
     * Null on a device without Bluetooth, which onShiftReportSuccess checks before asking whether
     * Bluetooth is enabled.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Shared layout params for section titles, with 20 px above and 15 px below. This and the
     * three below are rebuilt by showDefaultShiftReport and showSupplementalShiftReport before any
     * section is drawn, so no builder may run while they are still null.
     */
    private TableRow.LayoutParams header;
    /**
     * Weight-1 params for value cells, also used for the blank cells that pad a short landscape
     * row.
     */
    private TableRow.LayoutParams value_cell;
    /**
     * Weight-1 params for label cells and for every text made by the create helpers.
     */
    private TableRow.LayoutParams info_cell;
    /**
     * Full-width params given to each table row.
     */
    private TableRow.LayoutParams row_param;
    private TextView shift_start;
    private TextView shift_end;
    private CustomDialogFragment dialogPrint;
    private CustomDialogFragment dialogPrintFailed;
    private LinearLayout llShiftDetail;
    private LinearLayout llLoading;
    private TextView errorTextView;
    private Button change;
    private Button end_shift;
    private Button print;
    /**
     * Time format for clock-in and clock-out times and the old maximum-cars time, refreshed on
     * each report.
     */
    private DateFormat tf;
    /**
     * Orientation at the last report; in landscape the statistic tables put two label-value pairs
     * on each row instead of one.
     */
    private boolean landscape;
    /**
     * Column headings of the old collections table; their count sets how many cells each of its
     * rows gets.
     */
    private String[] collectionsDesc;
    /**
     * Used by the fragment manager when it re-creates the dialog; state then comes from the static
     * fields, the owner callback included, rather than from arguments.
     */
    public ShiftStatusDialogFragment() {
    }

    /**
     * Stores the owner in the static field shared by all instances, so a later instance made by
     * the no-argument constructor still reaches it.
     */
    public ShiftStatusDialogFragment(TicketsFragment callback) {
        ShiftStatusDialogFragment.callback = callback;
        _instance = this;
    }

    /**
     * Returns the last registered instance, which need not be this one, or null after onDestroy.
     */
    @Override
    public ShiftStatusDialogFragment getInstance() {
        return _instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, getInstance returns null until another instance registers itself.
        _instance = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Headings come from the main activity's resources while that activity exists, otherwise
        // from this fragment's own activity.
        if(MainScreenActivity._instance != null) {
            collectionsDesc = MainScreenActivity._instance.getResources().getStringArray(R.array.shift_report_collections);
        } else {
            collectionsDesc = getActivity().getResources().getStringArray(R.array.shift_report_collections);
        }

        _instance = this;
        // getDefaultAdapter gives null on hardware without Bluetooth; the print checks below test
        // for that.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // onAttach runs before onCreate, so this new question dialog replaces whatever onAttach
        // found under its tag; on smartphones the Yes handler removes the dialog held in this
        // field.
        dialogPrint = new CustomDialogFragment(3,
                getString(R.string.header_shift_report), getString(R.string.print_shift_report_question),
                getString(R.string.yes),getString(R.string.no), dialogPrintCallback,R.drawable.header_ico_refresh);

        // Fetched only on first creation, not when restored from saved state; the callbacks are
        // empty, so nothing in this dialog reacts to the outcome.
        if (savedInstanceState == null && CompanyData.isSpecialEvent()) {
            new GetSpecialEventInfo(new GetSpecialEventInfo.GetSpecialEventInfoCallback() {
                @Override
                public void onGetSpecialEventInfoPreExecute() {
                }

                @Override
                public void onGetSpecialEventInfoSuccess() {
                }

                @Override
                public void onGetSpecialEventInfoServerError(int error) {
                }
            }).execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        view = (LinearLayout)inflator.inflate(R.layout.shift_status_dialog, container, false);
        Utils.setHeader(view.findViewById(R.id.header), 0, getString(R.string.header_shift_report));

        // getDialog is null when the fragment is embedded in a container rather than shown as a
        // dialog, so the title bar is only removed in the dialog case.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        llShiftDetail = (LinearLayout) view.findViewById(R.id.llShiftDetail);
        llLoading = (LinearLayout) view.findViewById(R.id.llLoading);
        end_shift = (Button) view.findViewById(R.id.end_shift);
        change = (Button) view.findViewById(R.id.change);
        print = (Button) view.findViewById(R.id.print_shift);

        // Hidden up front when a cashier is available or printing is disabled;
        // onShiftReportSuccess decides the button again once a report arrives.
        if(CompanyData.getCashierAvailable() || SharedPreferencesUtils.readPrinterEnabled(getActivity()) == 0)
            print.setVisibility(View.GONE);

        shift_start = (TextView) view.findViewById(R.id.shift_start);
        shift_end = (TextView) view.findViewById(R.id.shift_end);
        errorTextView = (TextView) view.findViewById(R.id.error);

        ImageView icon_close = (ImageView) view.findViewById(R.id.icon_close);
        // Close icon: clears the do-not-logout flag, pops the back stack and removes this
        // fragment, then fires a pending forced logout. The other close paths in this class end
        // with the same sequence.
        icon_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompanyData.setDoNotLogout(false);
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(ShiftStatusDialogFragment.this).commit();
                if (CompanyData.isLogout() && callback.callback!=null) {
                    callback.callback.onForceLogout();
                }
            }
        });

        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled for one second so a fast second tap cannot open a second picker; the
                // Handler created on the click's thread re-enables it.
                change.setEnabled(false);

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        change.setEnabled(true);
                    }
                }, 1000);

                // The picker gets the cached list and reports back through onChangeShiftSuccess or
                // onChangeShiftFailure.
                DialogFragment newFragment = new ChangeShiftFragment(lastShifts, ShiftStatusDialogFragment.this);
                // When the car info pane is in the activity layout the picker shows as its own
                // dialog; otherwise it is added into the main container on the back stack, so Back
                // returns here.
                if (getActivity().getSupportFragmentManager().findFragmentById(R.id.car_info_fragment) != null) {

                    newFragment.show(getActivity().getSupportFragmentManager(), "change_shift");

                } else {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.fragment_container, newFragment, "change_shift");
                    transaction.addToBackStack(null);
                    transaction.commit();
                }


                // Cancels a report fetch still running, so a late result for the old shift cannot
                // draw over the shift picked next.
                if (getShiftReport != null)
                    getShiftReport.cancel(true);

            }
        });
        // End shift goes through openDialogEndShift, whose steps are continued in
        // onActivityResult.
        end_shift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialogEndShift();
            }
        });
        view.findViewById(R.id.end_shift_at).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As More's page and transfer: this screen closes, then the PIN check, whose result
                // (78) MainScreenActivity takes on to the date and time the shift closes at.
                CompanyData.setDoNotLogout(false);
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(ShiftStatusDialogFragment.this).commit();
                Intent intent = new Intent(MainScreenActivity._instance, ValidatePINActivity.class);
                intent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
                MainScreenActivity._instance.startActivityForResult(intent, 78);
            }
        });
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // && binds tighter than ||, so this reads: cashier known and true, or area key
                // controlled. On that path printing starts only from the connection callback,
                // whose not-connected handler is empty; the check further down still runs.
                if(CompanyData.getCashierAvailable() != null && CompanyData.getCashierAvailable() || CompanyData.isAreaKeyControlled()) {
                    MainScreenActivity._instance.connectToAnyPrinter(MainScreenActivity._instance, new Printer.PrinterConnectionCallback() {
                        @Override
                        public void onPrinterConnected() {
                            CompanyData.getPrinter().printReportTask(getActivity(), ShiftStatusDialogFragment.this, shiftReport);
                        }

                        @Override
                        public void onPrinterNotConnected() {

                        }
                    });

                } else {
                    // Other path: connect through the main activity, then print straight away if a
                    // printer object exists.
                    MainScreenActivity._instance.connectPrinter();
                    if (CompanyData.getPrinter() != null)
                        CompanyData.getPrinter().printReportTask(getActivity(), ShiftStatusDialogFragment.this, shiftReport);
                }

                // Runs after either path: with no printer, no Bluetooth printer or a failed state
                // check, the progress is hidden and a retry dialog goes on the back stack under
                // the tag that onAttach looks up.
                if (CompanyData.getPrinter() == null || CompanyData.getPrinter().bluetoothPrinter == null || !CompanyData.getPrinter().getPrinterState(1, "pressed print button")) {
                    Utils.hideProgressDialog(getActivity());

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.addToBackStack(null);
                    dialogPrintFailed = new CustomDialogFragment(3,
                            getString(R.string.printing_report_failed), getString(R.string.printer_connection_problem),
                            getString(R.string.retry), getString(R.string.cancel), dialogPrintFailedCallback,R.drawable.header_ico_refresh);
                    dialogPrintFailed.show(transaction, "ShiftDialogPrintFailed");
                }
            }
        });

        // A cached list skips the load and is replayed with the cached id, so a re-created dialog
        // shows the same shift; otherwise the task's results come back to the onLastShift
        // callbacks.
        if (lastShifts == null) {
            getLastShiftWithCurrentReport = new GetLastShiftWithCurrentReport(this);
            getLastShiftWithCurrentReport.execute();
        } else {
            onLastShiftSuccess(lastShifts, lastReportId);
        }

        // A cached report is drawn at once; when the replay above started a new fetch, its result
        // redraws the body when it arrives.
        if (shiftReport != null) {
            onShiftReportSuccess(shiftReport);
        }

        return view;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  GET LAST SHIFT INFO CALLBACK
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onLastShiftPreExecute() {
        // Shows the spinner while the shift list loads.
        llLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLastShiftSuccess(ArrayList<ModelShiftInfo> shifts, long lastCurrentReportId) {
        Log.v(TAG,"onLastShiftSuccess id = " + lastCurrentReportId);
        // Returns when detached, since the views and getString need an activity.
        if (getActivity() == null)
            return;

        llLoading.setVisibility(View.GONE);
        errorTextView.setVisibility(View.GONE);
        // Change appears only when there is more than one shift to choose from; this method does
        // not hide it again.
        if(shifts.size() > 1) {
            change.setVisibility(View.VISIBLE);
        }
        //find out which shift has to be shown
        int positionInShifts = 0;
        if(shifts != null && shifts.size() > 0) {
            // Keeps the index of the last shift whose id matches: with ids 10, 12 and 15 and a
            // current id of 12 it picks index 1, and with 99 nothing matches and index 0 is shown.
            for(int i = 0; i < shifts.size(); i++) {
                if (shifts.get(i).getId() == lastCurrentReportId) {
                    positionInShifts = i;
                }
            }
        }

        // A selected id of 0 or less, or a chosen shift with no valid id, shows the error text
        // instead of a shift; only a valid id reaches the report fetch.
        if (lastCurrentReportId <= 0 || (shifts!= null && shifts.size() > 0 && (shifts.get(positionInShifts) == null || shifts.get(positionInShifts).getId() <= 0))) {
            llShiftDetail.setVisibility(View.VISIBLE);
            errorTextView.setVisibility(View.VISIBLE);
        } else {
            // Cached only after a valid shift is found, so a failed load is tried again by the
            // next instance.
            lastShifts = shifts;
            if (shifts != null && shifts.size() >= 1) {
                DateFormat df = DateUtils.getDateFormat(getActivity());
                DateFormat tf = DateUtils.getTimeFormat(getActivity());
                if(printStart1 == null) {
                    printStart1 = df.format(new Date(shifts.get(positionInShifts).getStartTime())) + " " + tf.format(new Date(shifts.get(positionInShifts).getStartTime()));
                }
                // Start shown as date, a space, then time, in the formats DateUtils returns for
                // this activity.
                String startTime = df.format(new Date(shifts.get(positionInShifts).getStartTime())) + " "
                        + tf.format(new Date(shifts.get(positionInShifts).getStartTime()));
                // An end time of 0 or less marks a running shift, which is shown with the current
                // label instead of a time.
                String endTime = getString(R.string.current);
                if (shifts.get(positionInShifts).getEndTime() > 0)
                    endTime = df.format(new Date(shifts.get(positionInShifts).getEndTime())) + " " +
                            tf.format(new Date(shifts.get(positionInShifts).getEndTime()));

                // Sizes are in dp, so these texts do not follow the user's font scale.
                shift_start.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                shift_start.setText(startTime);
                shift_end.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                shift_end.setText(endTime);
                // Type 2 turns the supplemental marker on; this method does not turn it off,
                // onChangeShiftSuccess does.
                if(shifts.get(positionInShifts).getDictShiftType() == 2)
                    view.findViewById(R.id.tvSupplemental).setVisibility(View.VISIBLE);
                // Fetches the chosen shift's full report; its results arrive in the onShiftReport
                // callbacks.
                getShiftReport = new GetShiftReport(this, shifts.get(positionInShifts).getId());
                getShiftReport.execute();
            }
        }
    }

    @Override
    public void onLastShiftServerError(int errorCode) {
        llLoading.setVisibility(View.GONE);
        llShiftDetail.setVisibility(View.VISIBLE);
        errorTextView.setVisibility(View.VISIBLE);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  END SHIFT
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void openDialogEndShift() {
        // Picks the first step of ending the shift. Shared mode without a cashier asks for a PIN
        // first (result 47); otherwise, with the locker box on and cars requested, the locker box
        // runs first (result 90); otherwise the ending report starts at once (result 64). Results
        // 47 and 90 both lead on to the ending report in onActivityResult.
        if (CompanyData.getIsSharedMode() && (!CompanyData.getCashierAvailable())) {
            Intent intent = new Intent(getActivity(), ValidatePINActivity.class);
            intent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
            startActivityForResult(intent, 47);

        } else if(CompanyData.getLockerBoxConfiguration().isEnabled() && CompanyData.getInstance().carsRequestedArray != null && !CompanyData.getInstance().carsRequestedArray.isEmpty()) {
            startActivityForResult(new Intent(MainScreenActivity._instance, LockerBoxActivity.class), 90);

        } else {
            // Reads the shift id from shiftReport, so a report must have arrived;
            // onShiftReportSuccess stores it before making End shift visible.
            Intent intent = new Intent(getActivity(), EndingShiftReportActivity.class);
            intent.putExtra("shiftId", shiftReport.getShiftInfo().getId());
            startActivityForResult(intent, 64);
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  GET SHIFT INFO CALLBACK
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onShiftReportPreExecute() {
        // Clears the previous body and shows the spinner in its place while the report loads.
        llShiftDetail.removeAllViews();
        llLoading.setVisibility(View.VISIBLE);
        llShiftDetail.setVisibility(View.GONE);
    }

    @Override
    public void onShiftReportSuccess(ModelShiftReport report) {
        Log.v(TAG,"ShiftStatusDialogFragment onShiftReportSuccess");
        // Returns when detached; the report passed in is then dropped without being stored.
        if (getActivity() == null) {
            return;
        }

        // Read again on each report, so the tables are laid out for the orientation at drawing
        // time.
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Kept statically for redraws and printing; its shift id becomes lastReportId for the
        // print-failed Retry.
        shiftReport = report;
        lastReportId = shiftReport.getShiftInfo().getId();
        tf = DateUtils.getTimeFormat(getActivity());

        // A closed shift (end time above 0) cannot be ended, and can be printed only with
        // Bluetooth on, printer ticket text present, no cashier and printing enabled (value 1). A
        // running shift can be ended only while there are active employees, and is not printed.
        if (report.getShiftInfo().getEndTime() > 0) {
            end_shift.setVisibility(View.GONE);
            if( bluetoothAdapter != null && bluetoothAdapter.isEnabled() && CompanyData.getPrinterTicketText() != null && !CompanyData.getCashierAvailable() &&
                    SharedPreferencesUtils.readPrinterEnabled(getActivity()) == 1)
                print.setVisibility(View.VISIBLE);
            else
                print.setVisibility(View.GONE);
        } else {
            if(CompanyData.getActiveEmployees().size() == 0)
                end_shift.setVisibility(View.GONE);
            else
                end_shift.setVisibility(View.VISIBLE);
            print.setVisibility(View.GONE);
        }

        llLoading.setVisibility(View.GONE);
        errorTextView.setVisibility(View.GONE);

        // Type 0 gets the default body and type 2 the supplemental one; any other type draws no
        // body.
        if(report.getShiftInfo().getDictShiftType() == 0) {
            showDefaultShiftReport(report);
        } else if(report.getShiftInfo().getDictShiftType() == 2) {
            showSupplementalShiftReport(report);
        }

        // Applied last, so disabled printing hides Print whatever the checks above chose.
        if (SharedPreferencesUtils.readPrinterEnabled(getActivity()) == 0)
            print.setVisibility(View.GONE);
    }

    /**
     * Connects through the main activity when it exists, then prints this report if the printer
     * reports ready; otherwise the progress is hidden and the retry dialog is shown.
     */
    @Override
    public void onShiftReportToPrintSuccess(ModelShiftReport report) {

        if(MainScreenActivity._instance != null)
            MainScreenActivity._instance.connectPrinter();

        if (CompanyData.getPrinter() != null && CompanyData.getPrinter().bluetoothPrinter != null && CompanyData.getPrinter().getPrinterState(1, "onShiftReportToPrintSuccess")) {
            CompanyData.getPrinter().printReportTask(getActivity(), this, report);
        } else {
            Utils.hideProgressDialog(getActivity());

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            dialogPrintFailed = new CustomDialogFragment(3,
                    getString(R.string.printing_report_failed), getString(R.string.printer_connection_problem),
                    getString(R.string.retry), getString(R.string.cancel), dialogPrintFailedCallback,R.drawable.header_ico_refresh);
            dialogPrintFailed.show(transaction, "ShiftDialogPrintFailed");
        }
    }

    @Override
    public void onShiftReportToPrintError(int errorCode, long reportId) {
        // Tries three ways to report the failure: this fragment's manager; then the main
        // activity's manager with the activity's strings, since getString on a detached fragment
        // throws; and with neither, a new print fetch when the report id is not 0.
        Utils.hideProgressDialog(getActivity());

        if(getFragmentManager() != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            dialogPrintFailed = new CustomDialogFragment(3,
                    getString(R.string.printing_report_failed), ModelError.getTextByCode(getActivity(), errorCode),
                    getString(R.string.retry), getString(R.string.cancel), dialogPrintFailedCallback, R.drawable.header_ico_refresh);
            dialogPrintFailed.show(transaction, "ShiftDialogPrintFailed");
        } else if(MainScreenActivity._instance.getSupportFragmentManager() != null) {
            FragmentTransaction transaction = MainScreenActivity._instance.getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            dialogPrintFailed = new CustomDialogFragment(3,
                    MainScreenActivity._instance.getString(R.string.printing_report_failed), ModelError.getTextByCode(MainScreenActivity._instance, errorCode),
                    MainScreenActivity._instance.getString(R.string.retry), MainScreenActivity._instance.getString(R.string.cancel), dialogPrintFailedCallback, R.drawable.header_ico_refresh);
            dialogPrintFailed.show(transaction, "ShiftDialogPrintFailed");
        } else
        {
            Log.v("PrintError","onShiftReportToPrintError");
            if (reportId != 0) {
                getShiftReport = new GetShiftReport(this, reportId, true);
                getShiftReport.execute();
            }
        }
    }

    @Override
    public void onShiftReportServerError(int errorCode) {
        llLoading.setVisibility(View.GONE);
        llShiftDetail.setVisibility(View.VISIBLE);
        errorTextView.setVisibility(View.VISIBLE);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  CHANGE SHIFT INFO CALLBACK
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onChangeShiftSuccess(ModelShiftInfo shiftInfo) {

        // Stored first, so Retry after a failed print targets the newly picked shift even before
        // its report arrives.
        lastReportId = shiftInfo.getId();

        DateFormat df = DateUtils.getDateFormat(getActivity());
        DateFormat tf = DateUtils.getTimeFormat(getActivity());
        String startTime = df.format(new Date(shiftInfo.getStartTime())) + " " + tf.format(new Date(shiftInfo.getStartTime()));
        String endTime = getString(R.string.current);
        // A closed shift hides End shift, and Print is hidden here only when printing is disabled,
        // otherwise left as it was until onShiftReportSuccess decides for the new report. A
        // running shift hides Print.
        if (shiftInfo.getEndTime() > 0) {

            if (SharedPreferencesUtils.readPrinterEnabled(getActivity()) == 0)
                print.setVisibility(View.GONE);

            endTime = df.format(new Date(shiftInfo.getEndTime())) + " " + tf.format(new Date(shiftInfo.getEndTime()));
            end_shift.setVisibility(View.GONE);
        } else {
            print.setVisibility(View.GONE);
        }

        shift_start.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        shift_start.setText(startTime);
        shift_end.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        shift_end.setText(endTime);
        // Unlike the first load, this path also hides the marker for shifts not of type 2.
        if(shiftInfo.getDictShiftType() == 2)
            view.findViewById(R.id.tvSupplemental).setVisibility(View.VISIBLE);
        else
            view.findViewById(R.id.tvSupplemental).setVisibility(View.GONE);

        // An id of 0 starts no fetch, leaving the previous body under the new times.
        if (shiftInfo.getId() != 0) {
            getShiftReport = new GetShiftReport(this, shiftInfo.getId());
            getShiftReport.execute();
        }
    }

    /**
     * A failed pick changes nothing; the shift on screen stays.
     */
    @Override
    public void onChangeShiftFailure() {

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  PRINT
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPrintPreExecute(ModelShiftReport report) {
        // Shows the blocking progress for the print; the print outcome callbacks below take it
        // down.
        Utils.showProgressDialog(getActivity(), getString(R.string.printing),
                getString(R.string.printing_shift_report));
    }

    @Override
    public void onPrintFailure(String message, ModelShiftReport report) {
        // Progress is hidden both before and after the retry dialog is shown; the dialog carries
        // the printer's own failure message.
        Utils.hideProgressDialog(getActivity());
        Log.v("printingDialog", "onPrintFailure printingDialog.dismiss");
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        dialogPrintFailed = new CustomDialogFragment(3,
                getString(R.string.printing_report_failed), message,
                getString(R.string.retry), getString(R.string.cancel), dialogPrintFailedCallback,R.drawable.header_ico_refresh);
        dialogPrintFailed.show(transaction, "ShiftDialogPrintFailed");
        Utils.hideProgressDialog(getActivity());
    }

    @Override
    public void onPrintSuccess() {
        Utils.hideProgressDialog(getActivity());
        Log.v("printingDialog", "onPrintFailure printingDialog.dismiss");

        Utils.hideProgressDialog(getActivity());

        // The Bluetooth link is closed on a background thread, so the two-second wait for printer
        // model 2 does not block the UI; other models close at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (CompanyData.getPrinter() != null && CompanyData.getPrinter().bluetoothPrinter != null && CompanyData.getPrinter().bluetoothPrinter.getModel() == 2) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (CompanyData.getPrinter() != null && CompanyData.getPrinter().bluetoothPrinter != null) {
                    CompanyData.getPrinter().bluetoothPrinter.closeConnection();
                }
            }
        }).start();

        CompanyData.setDoNotLogout(false);
        // When the print was started while closing the shift, the dialog closes too; any exception
        // from the fragment manager is swallowed so the flag is still reset.
        if (closing_shift) {
            try{
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(this).commit();
            } catch (Exception e){
            }
            closing_shift = false;
        }

        // A pending logout fires after every successful print, whether or not the dialog closed.
        if (CompanyData.isLogout() && callback.callback!=null) {
            callback.callback.onForceLogout();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (CompanyData.getPrinter() != null) {
            CompanyData.getPrinter().updateCallback(this);
        }

        if (getShiftReport != null)
            getShiftReport.updateCallback(this);

        if (getLastShiftWithCurrentReport != null)
            getLastShiftWithCurrentReport.updateCallback(this);

        dialogPrint = (CustomDialogFragment) getFragmentManager().findFragmentByTag("ShiftdialogPrint");
        if (dialogPrint != null)
            dialogPrint.updateCallback(dialogPrintCallback);

        dialogPrintFailed = (CustomDialogFragment) getFragmentManager().findFragmentByTag("ShiftDialogPrintFailed");
        if (dialogPrintFailed != null)
            dialogPrintFailed.updateCallback(dialogPrintFailedCallback);
    }

    /**
     * Handlers for the print question: Yes starts a print fetch and removes the question, No and
     * the close button end this dialog.
     */
    private final CustomDialogFragment.CustomDialogFragmentCallback dialogPrintCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {

            // Progress goes up before the fetch; the print outcome callbacks take it down.
            Utils.showProgressDialog(getActivity(), getString(R.string.printing), getString(R.string.printing_shift_report));
            Log.v("printingDialog","dialogPrintCallback printingDialog.show");

            if (closedShiftID != 0) {
                getShiftReport = new GetShiftReport(ShiftStatusDialogFragment.this, closedShiftID, true);
                getShiftReport.execute();
            }

            Fragment fragment;
            // On smartphones the question is found through the field, elsewhere by tag; when
            // neither finds it, nothing is popped or removed.
            if(MainScreenActivity.smartphone)
                fragment = dialogPrint;
            else
                fragment = getFragmentManager().findFragmentByTag("ShiftdialogPrint");

            if(fragment != null) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }

        @Override
        public void onNoClicked() {
            // No removes the question first, then closes this dialog the same way as the close
            // icon.
            Fragment fragment = getFragmentManager().findFragmentByTag("ShiftdialogPrint");
            if(fragment != null){
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(fragment).commit();
            }
            CompanyData.setDoNotLogout(false);
            getFragmentManager().popBackStack();
            getFragmentManager().beginTransaction().remove(ShiftStatusDialogFragment.this).commit();
            if (CompanyData.isLogout() && callback.callback!=null) {
                callback.callback.onForceLogout();
            }
        }

        @Override
        public void onClose() {
            // Closing the question closes this dialog as well, with the usual pending-logout
            // check.
            CompanyData.setDoNotLogout(false);
            getFragmentManager().popBackStack();
            getFragmentManager().beginTransaction().remove(ShiftStatusDialogFragment.this).commit();
            if (CompanyData.isLogout() && callback.callback!=null) {
                callback.callback.onForceLogout();
            }
        }

        @Override
        public void on3rdClicked() {

        }
    };

    /**
     * Handlers for the print-failed dialog: Retry refetches the shown shift's report for printing,
     * while Cancel and close give up, drop the Bluetooth link and close this dialog.
     */
    private final CustomDialogFragment.CustomDialogFragmentCallback dialogPrintFailedCallback = new CustomDialogFragment.CustomDialogFragmentCallback() {
        @Override
        public void onYesClicked() {
            Utils.showProgressDialog(getActivity(), getString(R.string.printing), getString(R.string.printing_shift_report));
            Log.v("printingDialog","dialogPrintFailedCallback printingDialog.show");

            if (lastReportId != 0) {
                getShiftReport = new GetShiftReport(ShiftStatusDialogFragment.this, lastReportId, true);
                getShiftReport.execute();
            }

            // The failed dialog was shown with addToBackStack, so its entry is popped as it is
            // removed.
            getFragmentManager().popBackStack();
            getFragmentManager().beginTransaction().remove(dialogPrintFailed).commit();
        }

        @Override
        public void onNoClicked() {
            CompanyData.setDoNotLogout(false);
            Utils.hideProgressDialog(getActivity());
            Log.v("printingDialog","onNoClicked printingDialog.dismiss");
            // Two pops: the first for the failed dialog's back stack entry, the second for this
            // dialog's, matching the two removals.
            getFragmentManager().popBackStack();
            getFragmentManager().beginTransaction().remove(dialogPrintFailed).commit();

            if (CompanyData.getPrinter() != null && CompanyData.getPrinter().bluetoothPrinter != null) {
                CompanyData.getPrinter().bluetoothPrinter.closeConnection();
            }
            getFragmentManager().popBackStack();
            getFragmentManager().beginTransaction().remove(ShiftStatusDialogFragment.this).commit();
            if (CompanyData.isLogout() && callback.callback!=null) {
                callback.callback.onForceLogout();
            }
        }

        @Override
        public void onClose() {
            // Close hides the progress and drops the Bluetooth link before closing this dialog
            // with the usual logout check.
            Utils.hideProgressDialog(getActivity());
            Log.v("printingDialog","onXClicked printingDialog.dismiss");
            CompanyData.setDoNotLogout(false);

            if (CompanyData.getPrinter() != null && CompanyData.getPrinter().bluetoothPrinter != null) {
                CompanyData.getPrinter().bluetoothPrinter.closeConnection();
            }
            getFragmentManager().popBackStack();

            getFragmentManager().beginTransaction().remove(ShiftStatusDialogFragment.this).commit();


            if (CompanyData.isLogout() && callback.callback!=null) {
                callback.callback.onForceLogout();
            }
        }

        @Override
        public void on3rdClicked() {

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 47) {

            if (resultCode == Activity.RESULT_OK) {
                // Held in the field when the locker box runs next; the 90 branch hands it on.
                extraPin = data.getStringExtra("INTENT_EXTRA_PIN_STRING");

                if(CompanyData.getLockerBoxConfiguration().isEnabled() && CompanyData.getInstance().carsRequestedArray != null && !CompanyData.getInstance().carsRequestedArray.isEmpty()) {
                    startActivityForResult(new Intent(MainScreenActivity._instance, LockerBoxActivity.class), 90);

                } else {
                    Intent intent = new Intent(getActivity(), EndingShiftReportActivity.class);
                    intent.putExtra("pin", extraPin);
                    intent.putExtra("shiftId", shiftReport.getShiftInfo().getId());
                    startActivityForResult(intent, 64);
                    extraPin = null;
                }
            }
        } else if (requestCode == 90) {

            // Runs for any result code of the locker box, so leaving it without OK still opens the
            // ending report.
            Intent intent = new Intent(getActivity(), EndingShiftReportActivity.class);
            if(extraPin != null) {
                intent.putExtra("pin", extraPin);
            }
            intent.putExtra("shiftId", shiftReport.getShiftInfo().getId());
            startActivityForResult(intent, 64);
            // Cleared so a later attempt without a PIN check does not send this PIN again.
            extraPin = null;

        }else if (requestCode == 64) {
            if (resultCode == Activity.RESULT_OK) {
                CompanyData.setDoNotLogout(false);
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(this).commit();
                if (CompanyData.isLogout() && callback.callback != null) {
                    callback.callback.onForceLogout();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Divider image stretched to full width with 10 dp of padding under it; convertDpToPixel turns
     * the dp into pixels for this screen.
     */
    private ImageView createHr() {
        ImageView hr = new ImageView(getActivity());
        hr.setImageResource(R.drawable.hr2);
        hr.setScaleType(ImageView.ScaleType.FIT_XY);
        hr.setPadding(0, 0, 0, Utils.convertDpToPixel(10, getActivity()));

        return hr;
    }

    /**
     * Bold 22 dp section title with a gradient from Utils.textViewGradient; it uses the shared
     * header params, so those must be built first.
     */
    private TextView createHeader(String header_title) {
        TextView header_tv = new TextView(getActivity());
        header_tv.setText(header_title);
        header_tv.setLayoutParams(header);
        header_tv.setPadding(1, 10, 1, 1);
        header_tv.setTypeface(Typeface.DEFAULT_BOLD);
        header_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        Utils.textViewGradient(header_tv);
        return header_tv;
    }

    /**
     * Older fixed statistics block, used when the report has neither revenue stats nor a
     * statistics list: ten counters drawn as label-value pairs, two pairs per row in landscape and
     * one in portrait.
     */
    @Deprecated
    private void showStatisticOld() {
        TableLayout statistic = new TableLayout(getActivity());
        statistic.addView(createHeader(getString(R.string.statistics)));
        statistic.addView(createHr());
        TableRow row = null;
        for (int i = 0; i < 10; i++) {

            TextView field_tv = new TextView(getActivity());
            TextView value_tv = new TextView(getActivity());
            // A new row starts in portrait, on each even index, or for the first item; in
            // landscape an odd index adds its pair to the row begun at the index before, and the
            // row is added after that second pair. With ten items every landscape row gets two
            // pairs.
            if(!landscape || i%2 == 0 || row == null) {
                row = new TableRow(getActivity());
                row.setLayoutParams(row_param);
            }
            value_tv.setPadding(5, 1, 15, 1);
            value_tv.setLayoutParams(value_cell);
            value_tv.setText("");
            field_tv.setGravity(Gravity.RIGHT);
            field_tv.setTypeface(Typeface.DEFAULT_BOLD);

            if (landscape) {
                field_tv.setPadding(15, 2, 2, 2);
            } else {
                field_tv.setPadding(2, 2, 2, 2);
            }
            // Smartphones use 12-unit text; setTextSize with a bare float sets scaled pixels.
            if (MainScreenActivity.smartphone) {
                value_tv.setTextSize(12.0f);
                field_tv.setTextSize(12.0f);
            }

            field_tv.setLayoutParams(info_cell);

            switch (i) {
                case 0:
                    value_tv.setText("" + String.valueOf(shiftReport.getCounters().getStartingCars().getFieldValue()));
                    field_tv.setText(shiftReport.getCounters().getStartingCars().getFieldName() + ":");
                    break;
                case 1:
                    value_tv.setText("" + String.valueOf(shiftReport.getCounters().getCarsCheckedIn().getFieldValue()));
                    field_tv.setText(shiftReport.getCounters().getCarsCheckedIn().getFieldName() + ":");
                    break;
                case 2:
                    value_tv.setText("" + String.valueOf(shiftReport.getCounters().getCarsTransferedIn().getFieldValue()));
                    field_tv.setText(shiftReport.getCounters().getCarsTransferedIn().getFieldName() + ":");
                    break;
                case 3:
                    value_tv.setText("" + String.valueOf(shiftReport.getCounters().getCarsTransferedOut().getFieldValue()));
                    field_tv.setText(shiftReport.getCounters().getCarsTransferedOut().getFieldName() + ":");
                    break;
                case 4:
                    value_tv.setText("" + String.valueOf(shiftReport.getCounters().getCarsCheckedOut().getFieldValue()));
                    field_tv.setText(shiftReport.getCounters().getCarsCheckedOut().getFieldName() + ":");
                    break;
                case 5:
                    value_tv.setText("" + String.valueOf(shiftReport.getCounters().getRemainingCars().getFieldValue()));
                    field_tv.setText(shiftReport.getCounters().getRemainingCars().getFieldName() + ":");
                    break;
                case 6:
                    value_tv.setText("" + String.valueOf(shiftReport.getCounters().getDamagedCars().getFieldValue()));
                    field_tv.setText(shiftReport.getCounters().getDamagedCars().getFieldName() + ":");
                    break;
                case 7:
                    value_tv.setText("" + String.valueOf(shiftReport.getCounters().getWillComeBackCars().getFieldValue()));
                    field_tv.setText(shiftReport.getCounters().getWillComeBackCars().getFieldName() + ":");
                    break;
                case 8:
                    // The average delivery time is cast to String, so this counter must hold a
                    // String or null.
                    value_tv.setText("" + (String) shiftReport.getCounters().getAvgDeliveryTime().getFieldValue());
                    field_tv.setText(shiftReport.getCounters().getAvgDeliveryTime().getFieldName() + ":");
                    break;
                case 9:
                    // Maximum cars in brackets, then the time it was reached when known: 14 cars
                    // with a time gives "(14) " plus the formatted time, without a time just
                    // "(14)".
                    if(shiftReport.getCounters().getMaxCarsTime().getFieldValue() != null)
                        value_tv.setText("(" + String.valueOf(shiftReport.getCounters().getMaxCars().getFieldValue()) + ") " + tf.format(shiftReport.getCounters().getMaxCarsTime().getFieldValue()));
                    else
                        value_tv.setText("(" + String.valueOf(shiftReport.getCounters().getMaxCars().getFieldValue()) + ")");
                    field_tv.setText(shiftReport.getCounters().getMaxCars().getFieldName() + ":");
                    break;
            }

            row.addView(field_tv);
            row.addView(value_tv);

            if(!landscape || i%2 == 1) {
                statistic.addView(row);
            }
        }

        llShiftDetail.addView(statistic);
    }

    /**
     * Statistics from the report's list, paired like the old block. In landscape with an odd count
     * the last row holds one pair and is padded with two blank cells so its columns line up: with
     * 5 items, rows 0-1 and 2-3 are added on odd indexes and item 4's row is padded and added at
     * the end.
     */
    private void showStatistic() {
        TableLayout statistic = new TableLayout(getActivity());
        statistic.addView(createHeader(getString(R.string.statistics)));
        statistic.addView(createHr());
        TableRow row = null;
        for (int i = 0; i < shiftReport.getStatistics().size(); i++) {
            TextView field_tv = new TextView(getActivity());
            TextView value_tv = new TextView(getActivity());
            if(!landscape || i%2 == 0 || row == null) {
                row = new TableRow(getActivity());
                row.setLayoutParams(row_param);
            }
            value_tv.setPadding(5, 1, 15, 1);
            value_tv.setLayoutParams(value_cell);
            value_tv.setText("");
            field_tv.setGravity(Gravity.RIGHT);
            field_tv.setTypeface(Typeface.DEFAULT_BOLD);

            if (landscape)
                field_tv.setPadding(15, 2, 2, 2);
            else
                field_tv.setPadding(2, 2, 2, 2);

            if (MainScreenActivity.smartphone) {
                value_tv.setTextSize(12.0f);
                field_tv.setTextSize(12.0f);
            }

            field_tv.setLayoutParams(info_cell);

            value_tv.setText(""+shiftReport.getStatistics().get(i).getValueAsString());
            field_tv.setText(shiftReport.getStatistics().get(i).getHeader()+":");

            row.addView(field_tv);
            row.addView(value_tv);

            if(!landscape || i%2 == 1) {
                statistic.addView(row);
            }

            // Reached only by the last item of an odd-length list in landscape, whose row was not
            // added above because its index is even.
            if(landscape && (shiftReport.getStatistics().size()-1) == i && shiftReport.getStatistics().size()%2 == 1){
                TextView field_tv1 = new TextView(getActivity());
                field_tv1.setLayoutParams(value_cell);
                field_tv1.setText("");

                row.addView(field_tv1);

                TextView value_tv1 = new TextView(getActivity());
                value_tv1.setLayoutParams(value_cell);
                value_tv1.setText("");

                row.addView(value_tv1);
                statistic.addView(row);
            }
        }

        llShiftDetail.addView(statistic);
    }

    /**
     * Payment and tip lines in the same pairing layout, under 10 dp of top padding and with no
     * title; an empty list adds nothing.
     */
    private void showPaymentsAndTips() {
        if(shiftReport.getPaymentAndTips().size() == 0) {
            return;
        }

        TableLayout paymentsAndTips = new TableLayout(getActivity());
        paymentsAndTips.setPadding(0, Utils.convertDpToPixel(10, getActivity()), 0, 0);
        TableRow row = null;
        for (int i = 0; i < shiftReport.getPaymentAndTips().size(); i++) {
            TextView field_tv = new TextView(getActivity());
            TextView value_tv = new TextView(getActivity());
            if(!landscape || i%2 == 0 || row == null) {
                row = new TableRow(getActivity());
                row.setLayoutParams(row_param);
            }
            value_tv.setPadding(5, 1, 15, 1);
            value_tv.setLayoutParams(value_cell);
            value_tv.setText("");
            field_tv.setGravity(Gravity.RIGHT);
            field_tv.setTypeface(Typeface.DEFAULT_BOLD);

            if (landscape)
                field_tv.setPadding(15, 2, 2, 2);
            else
                field_tv.setPadding(2, 2, 2, 2);

            if (MainScreenActivity.smartphone) {
                value_tv.setTextSize(12.0f);
                field_tv.setTextSize(12.0f);
            }

            field_tv.setLayoutParams(info_cell);

            value_tv.setText(""+shiftReport.getPaymentAndTips().get(i).getValueAsString());
            field_tv.setText(shiftReport.getPaymentAndTips().get(i).getHeader()+":");

            row.addView(field_tv);
            row.addView(value_tv);

            if(!landscape || i%2 == 1) {
                paymentsAndTips.addView(row);
            }

            if(landscape && (shiftReport.getPaymentAndTips().size()-1) == i && shiftReport.getPaymentAndTips().size()%2 == 1){
                TextView field_tv1 = new TextView(getActivity());
                field_tv1.setLayoutParams(value_cell);
                field_tv1.setText("");

                row.addView(field_tv1);

                TextView value_tv1 = new TextView(getActivity());
                value_tv1.setLayoutParams(value_cell);
                value_tv1.setText("");

                row.addView(value_tv1);
                paymentsAndTips.addView(row);
            }
        }

        llShiftDetail.addView(paymentsAndTips);
    }

    /**
     * Bold centred 17 dp cell, 12 sp with tighter padding on smartphones; used for blank corners
     * and the employee column titles.
     */
    private TextView createContentHeaderBig(String text) {
        final TextView titleContent = new TextView(getActivity());

        titleContent.setPadding(5, 1, 5, 1);
        titleContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        titleContent.setText(text);
        titleContent.setTypeface(Typeface.DEFAULT_BOLD);
        titleContent.setLayoutParams(info_cell);
        titleContent.setGravity(Gravity.CENTER_HORIZONTAL);
        if (MainScreenActivity.smartphone) {
            titleContent.setTextSize(12.0f);
            titleContent.setPadding(3, 1, 3, 1);
        }

        return titleContent;
    }

    /**
     * Bold centred cell in the default size, with the same smartphone size and padding as the
     * other cell helpers.
     */
    private TextView createContentHeader(String text) {
        TextView titleContent = new TextView(getActivity());

        titleContent.setText(text);
        titleContent.setPadding(5, 1, 5, 1);
        titleContent.setTypeface(Typeface.DEFAULT_BOLD);
        titleContent.setLayoutParams(info_cell);
        titleContent.setGravity(Gravity.CENTER_HORIZONTAL);
        if (MainScreenActivity.smartphone) {
            titleContent.setTextSize(12.0f);
            titleContent.setPadding(3, 1, 3, 1);
        }

        return titleContent;
    }

    /**
     * Like createContentHeader, but on smartphones each " / " becomes a line break, so "A / B"
     * shows as A over B in a narrow column.
     */
    private TextView createContentHeader2(String text) {
        TextView titleContent = new TextView(getActivity());

        titleContent.setText(text);
        titleContent.setPadding(5, 1, 5, 1);
        titleContent.setTypeface(Typeface.DEFAULT_BOLD);
        titleContent.setLayoutParams(info_cell);
        titleContent.setGravity(Gravity.CENTER_HORIZONTAL);
        if (MainScreenActivity.smartphone) {
            titleContent.setTextSize(12.0f);
            titleContent.setPadding(3, 1, 3, 1);
        }
        if (MainScreenActivity.smartphone && text.contains(" / ")) {
            titleContent.setText(text.replace(" / ", "\n"));
            titleContent.invalidate();
        }

        return titleContent;
    }

    /**
     * Left-aligned bold subtitle at 18 dp (14 dp on smartphones) with the same slash splitting on
     * smartphones and a gradient from Utils.textViewGradient; addStatisticPart puts one above each
     * part.
     */
    private TextView createContentYellowHeader(String text) {
        TextView titleContent = new TextView(getActivity());

        titleContent.setText(text);
        titleContent.setPadding(5, 1, 5, 1);
        titleContent.setTypeface(Typeface.DEFAULT_BOLD);
        titleContent.setLayoutParams(info_cell);
        titleContent.setGravity(Gravity.LEFT);
        titleContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        if (MainScreenActivity.smartphone) {
            titleContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            titleContent.setPadding(3, 1, 3, 1);
        }
        if (MainScreenActivity.smartphone && text.contains(" / ")) {
            titleContent.setText(text.replace(" / ", "\n"));
            titleContent.invalidate();
        }

        Utils.textViewGradient(titleContent);
        
        return titleContent;
    }

    /**
     * Plain centred value cell, not bold.
     */
    private TextView createContent(String text) {
        TextView titleContent = new TextView(getActivity());

        titleContent.setText(text);
        titleContent.setPadding(5, 1, 5, 1);
        titleContent.setLayoutParams(info_cell);
        titleContent.setGravity(Gravity.CENTER_HORIZONTAL);
        if (MainScreenActivity.smartphone) {
            titleContent.setTextSize(12.0f);
            titleContent.setPadding(3, 1, 3, 1);
        }

        return titleContent;
    }


    @Deprecated
    private void showCollectionsOld() {
        TableLayout collections = new TableLayout(getActivity());

        // 1 px high with weight 1, so each divider cell takes an equal share of the row.
        TableRow.LayoutParams hr_params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        hr_params.weight = 1;

        collections.addView(createHeader(getString(R.string.collections)));
        collections.addView(createHr());

        TableRow row = new TableRow(getActivity());
        row.setLayoutParams(row_param);

        for (String aCollectionsDesc : collectionsDesc) {
            TextView value = new TextView(getActivity());
            value.setText(aCollectionsDesc);
            value.setPadding(5, 1, 5, 1);
            value.setTypeface(Typeface.DEFAULT_BOLD);
            value.setLayoutParams(info_cell);
            value.setGravity(Gravity.CENTER_HORIZONTAL);
            if (MainScreenActivity.smartphone) {
                value.setTextSize(12.0f);
                value.setPadding(2, 1, 2, 1);
            }

            row.addView(value);
        }

        collections.addView(row);

        String delimiter = "#";
        for (int i = 0; i < shiftReport.getShiftPayments().employeePaymentList.size(); i++) {
            row = new TableRow(getActivity());
            row.setLayoutParams(row_param);
            String shiftPaymentCurr = "";
            for (int j = 0; j < collectionsDesc.length; j++) {
                TextView value = new TextView(getActivity());
                value.setPadding(5, 1, 5, 1);
                value.setGravity(Gravity.CENTER_HORIZONTAL);
                value.setLayoutParams(value_cell);
                if (MainScreenActivity.smartphone) {
                    value.setTextSize(12.0f);
                    value.setPadding(3, 1, 3, 1);
                }

                // Columns 0 to 6 are the name, then cashAmount, creditCardAmount, tip, compAmount,
                // validateAmount and giftCardAmount; headings beyond seven get empty cells, and
                // fewer headings leave the later amounts out.
                switch (j) {
                    case 0:
                        // The name cell is right-aligned and bold, at 9 sp on smartphones.
                        value.setPadding(2, 2, 2, 2);
                        value.setTypeface(Typeface.DEFAULT_BOLD);
                        value.setText(shiftReport.getShiftPayments().employeePaymentList.get(i).employeeName);
                        value.setGravity(Gravity.RIGHT);
                        if (MainScreenActivity.smartphone) {
                            value.setTextSize(9.0f);
                        }
                        shiftPaymentCurr += shiftReport.getShiftPayments().employeePaymentList.get(i).employeeName;
                        break;
                    case 1:
                        value.setText(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(shiftReport.getShiftPayments().employeePaymentList.get(i).cashAmount)));
                        shiftPaymentCurr += (delimiter + PriceUtils.INSTANCE.priceToDisplay(shiftReport.getShiftPayments().employeePaymentList.get(i).cashAmount));
                        break;
                    case 2:
                        value.setText(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(shiftReport.getShiftPayments().employeePaymentList.get(i).creditCardAmount)));
                        shiftPaymentCurr += (delimiter + PriceUtils.INSTANCE.priceToDisplay(shiftReport.getShiftPayments().employeePaymentList.get(i).creditCardAmount));
                        break;
                    case 3:
                        value.setText(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(shiftReport.getShiftPayments().employeePaymentList.get(i).tip)));
                        shiftPaymentCurr += (delimiter + PriceUtils.INSTANCE.priceToDisplay(shiftReport.getShiftPayments().employeePaymentList.get(i).cashAmount));
                        break;
                    case 4:
                        value.setText(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(shiftReport.getShiftPayments().employeePaymentList.get(i).compAmount)));
                        shiftPaymentCurr += (delimiter + PriceUtils.INSTANCE.priceToDisplay(shiftReport.getShiftPayments().employeePaymentList.get(i).tip));
                        break;
                    case 5:
                        value.setText(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(shiftReport.getShiftPayments().employeePaymentList.get(i).validateAmount)));
                        shiftPaymentCurr += (delimiter + PriceUtils.INSTANCE.priceToDisplay(shiftReport.getShiftPayments().employeePaymentList.get(i).validateAmount));
                        break;
                    case 6:
                        value.setText(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(shiftReport.getShiftPayments().employeePaymentList.get(i).giftCardAmount)));
                        shiftPaymentCurr += (delimiter + PriceUtils.INSTANCE.priceToDisplay(shiftReport.getShiftPayments().employeePaymentList.get(i).giftCardAmount));
                        break;
                }

                row.addView(value);
            }

            collections.addView(row);
        }
        // Empty row with 10 px of top padding as a gap before the totals.
        row = new TableRow(getActivity());
        row.setLayoutParams(row_param);
        row.setPadding(0, 10, 0, 0);
        collections.addView(row);

        row = new TableRow(getActivity());
        row.setLayoutParams(row_param);

        // Divider row: the first cell has no colour, so the line runs under the amount columns
        // only.
        for (int i = 0; i < collectionsDesc.length; i++) {

            TextView value = new TextView(getActivity());
            value.setPadding(0, 1, 0, 0);
            value.setLayoutParams(hr_params);
            if (i != 0)
                value.setBackgroundColor(0xFF868686);

            row.addView(value);
        }
        collections.addView(row);

        row = new TableRow(getActivity());
        row.setLayoutParams(row_param);

        String shiftPaymentSum = "";
        for (int i = 0; i < collectionsDesc.length; i++) {
            TextView value = new TextView(getActivity());

            value.setPadding(5, 1, 5, 1);
            value.setGravity(Gravity.CENTER_HORIZONTAL);
            value.setTypeface(Typeface.DEFAULT_BOLD);
            value.setLayoutParams(value_cell);
            if (MainScreenActivity.smartphone) {
                value.setTextSize(12.0f);
                value.setPadding(3, 1, 3, 1);
            }

            // Same column order as the employee rows, with TOTAL in the name column and the shift
            // payment totals after it.
            switch (i) {
                case 0:
                    value.setPadding(2, 2, 2, 2);
                    value.setText(getString(R.string.total_caps));
                    value.setGravity(Gravity.RIGHT);
                    shiftPaymentSum += getString(R.string.total_caps);
                    break;
                case 1:
                    value.setText(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(shiftReport.getShiftPayments().totalCash)));
                    shiftPaymentSum += (delimiter + PriceUtils.INSTANCE.priceToDisplay(shiftReport.getShiftPayments().totalCash));
                    break;
                case 2:
                    value.setText(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(shiftReport.getShiftPayments().totalCreditCard)));
                    shiftPaymentSum += (delimiter + PriceUtils.INSTANCE.priceToDisplay(shiftReport.getShiftPayments().totalCash));
                    break;
                case 3:
                    value.setText(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(shiftReport.getShiftPayments().totalTip)));
                    shiftPaymentSum += (delimiter + PriceUtils.INSTANCE.priceToDisplay(shiftReport.getShiftPayments().totalCreditCard));
                    break;
                case 4:
                    value.setText(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(shiftReport.getShiftPayments().totalComp)));
                    shiftPaymentSum += (delimiter + PriceUtils.INSTANCE.priceToDisplay(shiftReport.getShiftPayments().totalComp));
                    break;
                case 5:
                    value.setText(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(shiftReport.getShiftPayments().totalValidate)));
                    shiftPaymentSum += (delimiter + PriceUtils.INSTANCE.priceToDisplay(shiftReport.getShiftPayments().totalValidate));
                    break;
                case 6:
                    value.setText(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(shiftReport.getShiftPayments().totalGiftCard)));
                    shiftPaymentSum += (delimiter + PriceUtils.INSTANCE.priceToDisplay(shiftReport.getShiftPayments().totalGiftCard));
                    break;
            }
            row.addView(value);
        }
        collections.addView(row);


        llShiftDetail.addView(collections);
    }

    /**
     * Collections per employee, one column per payment type in the report. Columns wrap onto rows
     * of at most 4 on smartphones or 5 elsewhere; headings, each employee's amounts and the totals
     * are wrapped the same way so their columns line up.
     */
    private void showCollections() {
        int maxItemOnRowCount;
        if(MainScreenActivity.smartphone)
            maxItemOnRowCount = 4;
        else
            maxItemOnRowCount = 5;

        LinearLayout collections = new LinearLayout(getActivity());
        collections.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams hr_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        hr_params.weight = 1;

        collections.addView(createHeader(getString(R.string.collections)));
        collections.addView(createHr());

        LinearLayout row = new LinearLayout(getActivity());

        // The blank corner cell above the names goes in only when all columns fit on one row; when
        // they wrap, this row stays empty and is still added below.
        if(shiftReport.getEmployeePayment().getPayments().size() <= maxItemOnRowCount) {
            row.setLayoutParams(row_param);
            row.addView(createContentHeaderBig(""));
        }

        LinearLayout.LayoutParams paymentsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paymentsLayoutParams.weight = 1;

        if (shiftReport.getEmployeePayment().getPayments().size() > maxItemOnRowCount) {
            int rowNumber;
            // Rows needed is the column count divided by the maximum, rounded up: 10 payments at 5
            // a row gives 2, and 7 gives 1 plus 1, also 2.
            if(shiftReport.getEmployeePayment().getPayments().size() % maxItemOnRowCount == 0) {
                rowNumber = shiftReport.getEmployeePayment().getPayments().size() / maxItemOnRowCount;
            } else
                rowNumber = ((int) (shiftReport.getEmployeePayment().getPayments().size() / maxItemOnRowCount)) + 1;

            LinearLayout [] rows = new LinearLayout[rowNumber];


            for (int i = 0; i < rows.length; i++) {
                rows[i] = new LinearLayout(getActivity());
                rows[i].setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rows[i].setLayoutParams(rowLayoutParam);

            }

            for (int i = 0; i < shiftReport.getEmployeePayment().getPayments().size(); i++) {
                TextView value = createContentHeader(shiftReport.getEmployeePayment().getPayments().get(i).getName());
                // Item i goes to row i / max: at 5 a row, items 0-4 fill row 0 and items 5-6 go to
                // row 1.
                rows[i/maxItemOnRowCount].addView(value);

            }


            // Pads the last row with empty cells up to the maximum so its cells are as wide as the
            // full rows'; with 7 items at 5 a row, 3 blanks go in.
            int blank_space =  maxItemOnRowCount- rows[rows.length-1].getChildCount();

            Log.v(TAG, "blank_space " + blank_space);
            while(blank_space > 0) {
                TextView value = createContent("");
                rows[rows.length-1].addView(value);
                blank_space--;
            }


            for (int i = 0; i < rows.length; i++) {
                // Even rows get the transparent colour as background.
                if(i % 2 == 0) {
                    rows[i].setBackgroundColor(getResources().getColor(R.color.transparent));
                }

                collections.addView(rows[i]);
            }

        } else {

            for (ModelPayment modelPayment : shiftReport.getEmployeePayment().getPayments()) {
                TextView value = createContentHeader(modelPayment.getName());
                row.addView(value);
            }

        }

        collections.addView(row);


        // Each employee gets a name row with an 8 px top margin; the amounts go into wrapped rows
        // below it or, when all fit, onto the name row itself.
        for (ModelShiftEmployee employee : shiftReport.getEmployeePayment().getEmployees()) {
            row = new LinearLayout(getActivity());
            TableRow.LayoutParams param = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            param.setMargins(0, 8, 0, 0);
            row.setLayoutParams(param);

            TextView name = createContentHeader(employee.getName());
            name.setGravity(Gravity.LEFT);
            row.addView(name);
            collections.addView(row);

            if (shiftReport.getEmployeePayment().getPayments().size() > maxItemOnRowCount) {
                int rowNumber;
                if(shiftReport.getEmployeePayment().getPayments().size() % maxItemOnRowCount == 0) {
                    rowNumber = shiftReport.getEmployeePayment().getPayments().size() / maxItemOnRowCount;
                } else
                    rowNumber = ((int) (shiftReport.getEmployeePayment().getPayments().size() / maxItemOnRowCount)) + 1;

                LinearLayout [] rows = new LinearLayout[rowNumber];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = new LinearLayout(getActivity());
                    rows[i].setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rowLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rows[i].setLayoutParams(rowLayoutParam);

                }

                // Amounts are read from the employee's list by the report's column index, so each
                // employee's list must have at least one entry per column, in the same order.
                for (int i = 0; i < shiftReport.getEmployeePayment().getPayments().size(); i++) {
                    TextView item = createContent(employee.getPayments().get(i).getTotalAsString());
                    item.setGravity(Gravity.CENTER);
                    item.setLayoutParams(paymentsLayoutParams);
                    rows[i/maxItemOnRowCount].addView(item);

                }


                int blank_space =  maxItemOnRowCount- rows[rows.length-1].getChildCount();

                Log.v(TAG, "blank_space " + blank_space);
                while(blank_space > 0) {
                    TextView value = createContent("");
                    rows[rows.length-1].addView(value);
                    blank_space--;
                }


                for (int i = 0; i < rows.length; i++) {
                    if(i % 2 == 0) {
                        rows[i].setBackgroundColor(getResources().getColor(R.color.transparent));
                    }
                    collections.addView(rows[i]);
                }

            } else {
                for (ModelPayment modelPayment : employee.getPayments()) {
                    TextView value = createContent(modelPayment.getTotalAsString());
                    row.addView(value);
                }
            }


        }

        row = new LinearLayout(getActivity());
        row.setLayoutParams(row_param);

        // Divider with one cell more than there are payment columns, covering the name column too;
        // every cell is coloured.
        for (int i = 0; i < shiftReport.getEmployeePayment().getPayments().size()+1; i++) {

            TextView value = new TextView(getActivity());
            value.setPadding(0, 1, 0, 0);
            value.setLayoutParams(hr_params);
            value.setBackgroundColor(0xFF868686);

            row.addView(value);
        }
        collections.addView(row);
        row = new LinearLayout(getActivity());
        row.setLayoutParams(row_param);


        // TOTAL label row, followed by the totals wrapped like the headings or, when they fit, on
        // that same row.
        TextView name = createContentHeader(getString(R.string.total_caps));
        name.setGravity(Gravity.LEFT);
        row.addView(name);
        collections.addView(row);

        if (shiftReport.getEmployeePayment().getPayments().size() > maxItemOnRowCount) {
            int rowNumber;
            if(shiftReport.getEmployeePayment().getPayments().size() % maxItemOnRowCount == 0) {
                rowNumber = shiftReport.getEmployeePayment().getPayments().size() / maxItemOnRowCount;
            } else
                rowNumber = ((int) (shiftReport.getEmployeePayment().getPayments().size() / maxItemOnRowCount)) + 1;

            LinearLayout [] rows = new LinearLayout[rowNumber];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new LinearLayout(getActivity());
                rows[i].setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rows[i].setLayoutParams(rowLayoutParam);

            }

            for (int i = 0; i < shiftReport.getEmployeePayment().getPayments().size(); i++) {
                TextView value = createContentHeader(shiftReport.getEmployeePayment().getPayments().get(i).getTotalAsString());
                value.setLayoutParams(paymentsLayoutParams);
                rows[i/maxItemOnRowCount].addView(value);

            }


            int blank_space =  maxItemOnRowCount- rows[rows.length-1].getChildCount();

            Log.v(TAG, "blank_space " + blank_space);
            while(blank_space > 0) {
                TextView value = createContent("");
                rows[rows.length-1].addView(value);
                blank_space--;
            }


            for (int i = 0; i < rows.length; i++) {
                if(i % 2 == 0) {
                    rows[i].setBackgroundColor(getResources().getColor(R.color.transparent));
                }

                collections.addView(rows[i]);
            }

        } else {

            for (ModelPayment modelPayment : shiftReport.getEmployeePayment().getPayments()) {
                TextView value = createContentHeader(modelPayment.getTotalAsString());
                row.addView(value);
            }

        }

        llShiftDetail.addView(collections);
    }

    /**
     * Services table with name, car count and revenue columns, a divider under the last two
     * columns and a total row; an empty list adds nothing.
     */
    private void showServices() {
        if(shiftReport.getServices().size() == 0) {
            return;
        }

        TableLayout services = new TableLayout(getActivity());

        services.addView(createHeader(getString(R.string.services)));
        services.addView(createHr());

        TableRow row = new TableRow(getActivity());
        row.setLayoutParams(row_param);
        row.addView(createContentHeader(""));
        row.addView(createContentHeader(getString(R.string.no_of_cars)));
        row.addView(createContentHeader(getString(R.string.revenue)));

        services.addView(row);

        for (ModelShiftService service : shiftReport.getServices()) {
            row = new TableRow(getActivity());
            row.setLayoutParams(row_param);
            row.addView(createContentHeader(service.getName()));
            row.addView(createContent(Integer.toString(service.getCount())));
            row.addView(createContent(service.getRevenueAsString()));
            services.addView(row);
        }

        row = new TableRow(getActivity());
        row.setLayoutParams(row_param);

        TableRow.LayoutParams hr_params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        hr_params.weight = 1;

        for(int i=0; i<3; i++){

            TextView value = new TextView(getActivity());
            value.setPadding(0, 1, 0, 0);
            value.setLayoutParams(hr_params);
            if (i != 0)
                value.setBackgroundColor(0xFF868686);

            row.addView(value);
        }
        services.addView(row);

        row = new TableRow(getActivity());
        row.setLayoutParams(row_param);
        row.addView(createContentHeader(""));
        row.addView(createContentHeader(getString(R.string.total_upper)));
        row.addView(createContentHeader(shiftReport.getTotalRevenueAsString()));
        services.addView(row);

        llShiftDetail.addView(services);
    }

    /**
     * Same shape as the services table, for the report's validations and their revenue total.
     */
    private void showValidation() {
        if(shiftReport.getValidations().size() == 0) {
            return;
        }

        TableLayout validations = new TableLayout(getActivity());

        validations.addView(createHeader(getString(R.string.validation)));
        validations.addView(createHr());

        TableRow row = new TableRow(getActivity());
        row.setLayoutParams(row_param);
        row.addView(createContentHeader(""));
        row.addView(createContentHeader(getString(R.string.no_of_validations)));
        row.addView(createContentHeader(getString(R.string.revenue)));

        validations.addView(row);

        for (ModelShiftValidation validation : shiftReport.getValidations()) {
            row = new TableRow(getActivity());
            row.setLayoutParams(row_param);
            row.addView(createContentHeader(validation.getName()));
            row.addView(createContent(Integer.toString(validation.getCount())));
            row.addView(createContent(validation.getRevenueAsString()));
            validations.addView(row);
        }

        row = new TableRow(getActivity());
        row.setLayoutParams(row_param);

        TableRow.LayoutParams hr_params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        hr_params.weight = 1;

        for(int i=0; i<3; i++){

            TextView value = new TextView(getActivity());
            value.setPadding(0, 1, 0, 0);
            value.setLayoutParams(hr_params);
            if (i != 0)
                value.setBackgroundColor(0xFF868686);

            row.addView(value);
        }
        validations.addView(row);

        row = new TableRow(getActivity());
        row.setLayoutParams(row_param);
        row.addView(createContentHeader(""));
        row.addView(createContentHeader(getString(R.string.total_upper)));
        row.addView(createContentHeader(shiftReport.getValidationTotalRevenueAsString()));
        validations.addView(row);

        llShiftDetail.addView(validations);
    }


    /**
     * Second-style validations with name, count, e-count and combined revenue columns. Skipped
     * when the list is empty or the report does not use it; entries with both counts at 0 get no
     * row, and the total sits in the fourth column.
     */
    public void showValidation2() {

        if(shiftReport.getValidations2().size() == 0 || shiftReport.isUseValidation2() == false)
            return;

        TableLayout validations = new TableLayout(getActivity());

        validations.addView(createHeader(getString(R.string.validation)));
        validations.addView(createHr());

        TableRow row = new TableRow(getActivity());
        row.setLayoutParams(row_param);
        row.addView(createContentHeader(""));
        row.addView(createContentHeader(getString(R.string.no_val)));
        row.addView(createContentHeader(getString(R.string.no_eval)));
        row.addView(createContentHeader(getString(R.string.revenue)));

        validations.addView(row);

        for (ModelShiftValidation validation : shiftReport.getValidations2()) {
            if(validation.getCount() == 0 && validation.getECount() == 0)
                continue;
            row = new TableRow(getActivity());
            row.setLayoutParams(row_param);
            // Names go through createContentHeader2, so on smartphones " / " splits a name onto
            // two lines.
            row.addView(createContentHeader2(validation.getName()));
            row.addView(createContent(Integer.toString(validation.getCount())));
            row.addView(createContent(Integer.toString(validation.getECount())));
            row.addView(createContent(validation.getRevenueAndERevenueAsString()));
            validations.addView(row);
        }

        row = new TableRow(getActivity());
        row.setLayoutParams(row_param);

        TableRow.LayoutParams hr_params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        hr_params.weight = 1;

        for(int i=0; i<4; i++){

            TextView value = new TextView(getActivity());
            value.setPadding(0, 1, 0, 0);
            value.setLayoutParams(hr_params);
            if (i != 0)
                value.setBackgroundColor(0xFF868686);

            row.addView(value);
        }
        validations.addView(row);

        row = new TableRow(getActivity());
        row.setLayoutParams(row_param);
        row.addView(createContentHeader(""));
        row.addView(createContentHeader(""));
        row.addView(createContentHeader(getString(R.string.total_upper)));
        row.addView(createContentHeader(shiftReport.getValidationSumAsString()));
        validations.addView(row);

        llShiftDetail.addView(validations);
    }


    /**
     * Employee clock table: one row per activity entry grouped by name, a worked-time subtotal
     * after each name and a shift total at the end. The list is sorted in place, so the report
     * held in shiftReport stays sorted afterwards; the sort runs before the empty check.
     */
    private void showEmployees() {
        TableRow row;
        TableLayout employees = new TableLayout(getActivity());
        Collections.sort(shiftReport.getEmployeeActivityList(), new Comparator<ModelEmployeeActivity>() {
            @Override
            public int compare(ModelEmployeeActivity o1, ModelEmployeeActivity o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        int count = shiftReport.getEmployeeActivityList().size();
        if(count == 0) return;

        employees.addView(createHeader(getString(R.string.employees)));
        employees.addView(createHr());

        row = new TableRow(getActivity());
        row.setLayoutParams(row_param);
        row.addView(createContentHeaderBig(""));
        row.addView(createContentHeaderBig(getString(R.string.role)));
        row.addView(createContentHeaderBig(getString(R.string.clk_in)));
        row.addView(createContentHeaderBig(getString(R.string.clk_out)));

        employees.addView(row);

        long employeeTimeInMillis = 0, shiftTimeInMillis = 0;

        for (int i = 0; i < count; i++) {
            row = new TableRow(getActivity());
            row.setLayoutParams(row_param);
            // The name shows only on the first row of each run of equal names, which the sort
            // makes adjacent.
            if( i==0 || !shiftReport.getEmployeeActivityList().get(i).getName().equals(shiftReport.getEmployeeActivityList().get(i-1).getName()))
                row.addView(createContentHeader(shiftReport.getEmployeeActivityList().get(i).getName()));
            else
                row.addView(createContentHeader(""));

            row.addView(createContent(shiftReport.getEmployeeActivityList().get(i).getRoleName()));

            // A clock time of 0 or less shows dashes instead of a time.
            if(shiftReport.getEmployeeActivityList().get(i).getClockIn()>0)
                row.addView(createContent(""+tf.format(new Date(shiftReport.getEmployeeActivityList().get(i).getClockIn()))));
            else
                row.addView(createContent("----"));

            if(shiftReport.getEmployeeActivityList().get(i).getClockOut()>0)
                row.addView(createContent(""+tf.format(new Date(shiftReport.getEmployeeActivityList().get(i).getClockOut()))));
            else
                row.addView(createContent("----"));

            employees.addView(row);

            ///////////sum///////////////////////////////////////////
            long addTimeInMillis;

            // Worked time uses the UTC times. With both set it is out minus in, so 09:00 to 11:30
            // adds 2 h 30 min.
            if(shiftReport.getEmployeeActivityList().get(i).getClockOutUTC() > 0 && shiftReport.getEmployeeActivityList().get(i).getClockInUTC() > 0) {
                addTimeInMillis = shiftReport.getEmployeeActivityList().get(i).getClockOutUTC() - shiftReport.getEmployeeActivityList().get(i).getClockInUTC();
                employeeTimeInMillis = employeeTimeInMillis + addTimeInMillis;

            } else if(shiftReport.getEmployeeActivityList().get(i).getClockOutUTC() <=0 && shiftReport.getEmployeeActivityList().get(i).getClockInUTC() > 0) {

                // Clocked in but not out: counts up to the shift end when the shift is closed,
                // otherwise up to the current server time.
                if(shiftReport.getShiftInfo().getEndTimeUTC() > 0)
                    addTimeInMillis = shiftReport.getShiftInfo().getEndTimeUTC() - shiftReport.getEmployeeActivityList().get(i).getClockInUTC();
                else
                    addTimeInMillis = DateUtils.getCurrentServerTimeMillis() - shiftReport.getEmployeeActivityList().get(i).getClockInUTC();

                employeeTimeInMillis = employeeTimeInMillis + addTimeInMillis;

            } else if(shiftReport.getEmployeeActivityList().get(i).getClockOutUTC() > 0 && shiftReport.getEmployeeActivityList().get(i).getClockInUTC() <= 0) {
                // Clocked out with no clock-in: counts from the shift start.
                addTimeInMillis = shiftReport.getEmployeeActivityList().get(i).getClockOutUTC() - shiftReport.getShiftInfo().getStartTimeUTC();

                employeeTimeInMillis = employeeTimeInMillis + addTimeInMillis;

            } else {
                // Neither time set: the whole shift, to its end or to the current server time.
                if(shiftReport.getShiftInfo().getEndTimeUTC() > 0)
                    addTimeInMillis = shiftReport.getShiftInfo().getEndTimeUTC() - shiftReport.getShiftInfo().getStartTimeUTC();
                else
                    addTimeInMillis = DateUtils.getCurrentServerTimeMillis() - shiftReport.getShiftInfo().getStartTimeUTC();

                employeeTimeInMillis = employeeTimeInMillis + addTimeInMillis;
            }

            //last entry in the list, or this worker differs from the next worker on the list
            if( (i+1)==count || !shiftReport.getEmployeeActivityList().get(i).getName().equals(shiftReport.getEmployeeActivityList().get(i+1).getName())) {

                // Closing rows for a name: a divider under the last three columns, then the
                // subtotal in the last column.
                row = new TableRow(getActivity());
                row.setLayoutParams(row_param);
                TableRow.LayoutParams hr_params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 1);
                hr_params.setMargins(0, 3, 0, 3);
                hr_params.weight = 1;
                for(int j=0; j<4; j++){

                    TextView value = new TextView(getActivity());
                    value.setPadding(0, 1, 0, 0);
                    value.setLayoutParams(hr_params);
                    if (j != 0)
                        value.setBackgroundColor(0xFF868686);

                    row.addView(value);
                }
                employees.addView(row);

                row = new TableRow(getActivity());
                row.setLayoutParams(row_param);
                row.addView(createContent(""));
                row.addView(createContent(""));
                row.addView(createContent(""));

                // The subtotal is rounded up to whole minutes before it is shown and added to the
                // shift total.
                employeeTimeInMillis = roundTime(employeeTimeInMillis, true);

                row.addView(createContent(k2m.koli.printer.Utils.formatDateWithoutDays(employeeTimeInMillis)));

                employees.addView(row);

                // Each subtotal has no seconds left, so rounding down here only clears seconds;
                // the subtotal then restarts at 0 for the next name.
                shiftTimeInMillis = roundTime(shiftTimeInMillis + employeeTimeInMillis, false);
                employeeTimeInMillis = 0;
            }
        }

        row = new TableRow(getActivity());
        row.setLayoutParams(row_param);
        // Shift total label and value in one right-aligned cell.
        TextView value = createContentHeader(getString(R.string.shift_total) + k2m.koli.printer.Utils.formatDateWithoutDays(shiftTimeInMillis));
        value.setGravity(Gravity.RIGHT);
        row.addView(value);
        employees.addView(row);
        llShiftDetail.addView(employees);
    }

    // Drops the seconds of a duration; with roundUp any leftover seconds add one minute
    private long roundTime(long timeInMillis, boolean roundUp) {
        // A UTC calendar treats the duration as a time since the epoch, so hours are kept while
        // seconds and minutes are replaced. 2 h 30 min 20 s (9,020,000 ms) has 20 seconds, so
        // rounding up sets the minute to 31 and seconds to 0, giving 9,060,000 ms. At 59 min 30 s
        // the minute becomes 60, which the lenient calendar rolls into the next hour.
        long seconds = timeInMillis / 1000L % 60L;
        long minutes = timeInMillis / 60000L % 60L;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(new Date(timeInMillis));
        long roundedMinutes = roundUp && seconds > 0 ? minutes + 1 : minutes;
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, (int) roundedMinutes);
        return calendar.getTimeInMillis();
    }

    /**
     * Three rows: deposit slip number, shift notes and bulk transfers. The first two show the n/a
     * string when null or empty; the third is filled only when there are bulk transfers, otherwise
     * its row is added with empty texts.
     */
    private void showOtherInformation() {

        TableLayout other_information = new TableLayout(getActivity());

        TableRow.LayoutParams hr_params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        hr_params.weight = 1;

        other_information.addView(createHeader(getString(R.string.other_information)));
        other_information.addView(createHr());

        for (int i = 0; i < 3; i++) {
            TextView field_tv = new TextView(getActivity());
            TextView value_tv = new TextView(getActivity());

            TableRow row = new TableRow(getActivity());
            row.setLayoutParams(row_param);

            value_tv.setPadding(5, 1, 15, 1);
            TableRow.LayoutParams param = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            param.weight = 9;
            value_tv.setLayoutParams(param);
            value_tv.setGravity(Gravity.LEFT);
            value_tv.setSingleLine(false);
            // Values are capped at half the screen width so long notes wrap instead of pushing the
            // label aside; label and value share the row by weights 1 and 9.
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            value_tv.setMaxWidth(size.x / 2);



            value_tv.setText("");
            field_tv.setGravity(Gravity.LEFT);
            field_tv.setTypeface(Typeface.DEFAULT_BOLD);
            field_tv.setSingleLine();
            if (landscape)
                field_tv.setPadding(15, 2, 2, 2);
            else
                field_tv.setPadding(2, 2, 2, 2);

            if (MainScreenActivity.smartphone) {
                value_tv.setTextSize(12.0f);
                field_tv.setTextSize(12.0f);
            }

            TableRow.LayoutParams param2 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            param2.weight = 1;
            field_tv.setLayoutParams(param2);
            switch (i) {
                case 0:
                    value_tv.setText("" + (((shiftReport.getShiftInfo().getDepositNumber() != null) && (shiftReport.getShiftInfo().getDepositNumber().length() != 0)) ? (""+shiftReport.getShiftInfo().getDepositNumber()) : getString(R.string.na)));
                    field_tv.setText(getString(R.string.deposit_slip_number));
                    break;
                case 1:
                    value_tv.setText("" + ((shiftReport.getShiftInfo().getNotes() != null) && (shiftReport.getShiftInfo().getNotes().length() != 0) ?
                            (""+shiftReport.getShiftInfo().getNotes()) : getString(R.string.na)));
                    field_tv.setText(getString(R.string.shift_notes_label));
                    break;
                case 2:
                    if (shiftReport.getBulkTransfer().size() != 0) {
                        value_tv.setText(shiftReport.getBulkTransferToDisplay());
                        field_tv.setText(getString(R.string.bulk_transfer_label));
                    }
                    break;
            }

            row.addView(field_tv);
            row.addView(value_tv);

            other_information.addView(row);
        }

        llShiftDetail.addView(other_information);
    }

    /**
     * Collections split with six fixed columns: cars in, cars out, cash, cash tips, non-cash tips
     * and validations. On smartphones each block splits into two rows of three and the heading row
     * variable stays empty but is still added; elsewhere each block is one row, with a blank
     * corner cell before the headings.
     */
    public void printNewCollectionsSplit() {
        int maxItemOnRowCount;
        if(MainScreenActivity.smartphone)
            maxItemOnRowCount = 4;
        else
            maxItemOnRowCount = 5;

        LinearLayout collections = new LinearLayout(getActivity());
        collections.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams hr_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        hr_params.weight = 1;

        collections.addView(createHeader(getString(R.string.collections)));
        collections.addView(createHr());

        LinearLayout row = new LinearLayout(getActivity());

        LinearLayout.LayoutParams paymentsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paymentsLayoutParams.weight = 1;

        if(MainScreenActivity.smartphone) {

            LinearLayout [] rows = new LinearLayout[2];

            for (int i = 0; i < rows.length; i++) {
                rows[i] = new LinearLayout(getActivity());
                rows[i].setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rows[i].setLayoutParams(rowLayoutParam);
            }

            TextView value = createContentHeader(getString(R.string.new_shift_label_cars_in));
            rows[0].addView(value);

            value = createContentHeader(getString(R.string.new_shift_label_cars_out));
            rows[0].addView(value);

            value = createContentHeader(getString(R.string.new_shift_label_cash));
            rows[0].addView(value);

            value = createContentHeader(getString(R.string.new_shift_label_cash_tips));
            rows[1].addView(value);

            value = createContentHeader(getString(R.string.new_shift_label_non_cash_tips));
            rows[1].addView(value);

            value = createContentHeader(getString(R.string.new_shift_label_val));
            rows[1].addView(value);

            for (int i = 0; i < rows.length; i++) {
                if(i % 2 == 0) {
                    rows[i].setBackgroundColor(getResources().getColor(R.color.transparent));
                }

                collections.addView(rows[i]);
            }

        } else {

            row.addView(createContentHeader(""));
            row.addView(createContentHeader(getString(R.string.new_shift_label_cars_in)));
            row.addView(createContentHeader(getString(R.string.new_shift_label_cars_out)));
            row.addView(createContentHeader(getString(R.string.new_shift_label_cash)));
            row.addView(createContentHeader(getString(R.string.new_shift_label_cash_tips)));
            row.addView(createContentHeader(getString(R.string.new_shift_label_non_cash_tips)));
            row.addView(createContentHeader(getString(R.string.new_shift_label_val)));
        }

        collections.addView(row);

        // With no employee list, only the divider and the totals are drawn.
        if(shiftReport.getCollectionsSplit().getCollectionsEmployeeSplit() != null) {
            for (ModelShiftCollectionsEmployeeSplit employee : shiftReport.getCollectionsSplit().getCollectionsEmployeeSplit()) {
                row = new LinearLayout(getActivity());
                TableRow.LayoutParams param = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                param.setMargins(0, 8, 0, 0);
                row.setLayoutParams(param);

                TextView name = createContentHeader(employee.getEmployeeName());
                name.setGravity(Gravity.LEFT);
                row.addView(name);
                collections.addView(row);

                // On smartphones the six values go three per row under the name; elsewhere they
                // follow the name on its own row, in line with the headings after the blank
                // corner.
                if (MainScreenActivity.smartphone) {

                    LinearLayout [] rows = new LinearLayout[2];
                    for (int i = 0; i < rows.length; i++) {
                        rows[i] = new LinearLayout(getActivity());
                        rows[i].setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams rowLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        rows[i].setLayoutParams(rowLayoutParam);
                    }

                    TextView item = createContent(String.valueOf(employee.getCarsIn()));
                    rows[0].addView(item);

                    item = createContent(String.valueOf(employee.getCarsOut()));
                    rows[0].addView(item);

                    item = createContent(PriceUtils.INSTANCE.priceToDisplay(employee.getCash()));
                    rows[0].addView(item);

                    item = createContent(PriceUtils.INSTANCE.priceToDisplay(employee.getCashTip()));
                    rows[1].addView(item);

                    item = createContent(PriceUtils.INSTANCE.priceToDisplay(employee.getNonCashTip()));
                    rows[1].addView(item);

                    item = createContent(String.valueOf(employee.getValidations()));
                    rows[1].addView(item);

                    for (int i = 0; i < rows.length; i++) {
                        if (i % 2 == 0) {
                            rows[i].setBackgroundColor(getResources().getColor(R.color.transparent));
                        }
                        collections.addView(rows[i]);
                    }
                } else {

                    TextView item = createContent(String.valueOf(employee.getCarsIn()));
                    row.addView(item);

                    item = createContent(String.valueOf(employee.getCarsOut()));
                    row.addView(item);

                    item = createContent(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(employee.getCash())));
                    row.addView(item);

                    item = createContent(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(employee.getCashTip())));
                    row.addView(item);

                    item = createContent(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(employee.getNonCashTip())));
                    row.addView(item);

                    item = createContent(String.valueOf(employee.getValidations()));
                    row.addView(item);
                }
            }
        }

        row = new LinearLayout(getActivity());
        row.setLayoutParams(row_param);

        // One coloured cell, so the divider spans the full width.
        for (int i = 0; i <  1; i++) {

            TextView value = new TextView(getActivity());
            value.setPadding(0, 1, 0, 0);
            value.setLayoutParams(hr_params);
            value.setBackgroundColor(0xFF868686);

            row.addView(value);
        }
        collections.addView(row);
        row = new LinearLayout(getActivity());
        row.setLayoutParams(row_param);


        TextView name = createContentHeader(getString(R.string.total_caps));
        name.setGravity(Gravity.LEFT);
        row.addView(name);
        collections.addView(row);

        // Totals follow the same split as the headings.
        if (MainScreenActivity.smartphone) {

            LinearLayout [] rows = new LinearLayout[2];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new LinearLayout(getActivity());
                rows[i].setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rows[i].setLayoutParams(rowLayoutParam);
            }

            TextView value = createContent(String.valueOf(shiftReport.getCollectionsSplit().getTotalCarsIn()));
            rows[0].addView(value);

            value = createContent(String.valueOf(shiftReport.getCollectionsSplit().getTotalCarsOut()));
            rows[0].addView(value);

            value = createContent(PriceUtils.INSTANCE.priceToDisplay(shiftReport.getCollectionsSplit().getTotalCash()));
            rows[0].addView(value);

            value = createContent(PriceUtils.INSTANCE.priceToDisplay(shiftReport.getCollectionsSplit().getTotalCashTip()));
            rows[1].addView(value);

            value = createContent(PriceUtils.INSTANCE.priceToDisplay(shiftReport.getCollectionsSplit().getTotalNonCashTip()));
            rows[1].addView(value);

            value = createContent(String.valueOf(shiftReport.getCollectionsSplit().getTotalValidations()));
            rows[1].addView(value);

            for (int i = 0; i < rows.length; i++) {
                if(i % 2 == 0) {
                    rows[i].setBackgroundColor(getResources().getColor(R.color.transparent));
                }
                collections.addView(rows[i]);
            }
        } else {

            TextView value = createContent(String.valueOf(shiftReport.getCollectionsSplit().getTotalCarsIn()));
            row.addView(value);

            value = createContent(String.valueOf(shiftReport.getCollectionsSplit().getTotalCarsOut()));
            row.addView(value);

            value = createContent(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(shiftReport.getCollectionsSplit().getTotalCash())));
            row.addView(value);

            value = createContent(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(shiftReport.getCollectionsSplit().getTotalCashTip())));
            row.addView(value);

            value = createContent(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(shiftReport.getCollectionsSplit().getTotalNonCashTip())));
            row.addView(value);

            value = createContent(String.valueOf(shiftReport.getCollectionsSplit().getTotalValidations()));
            row.addView(value);

        }

        llShiftDetail.addView(collections);
    }

    /**
     * New statistics block in one table: revenue and vehicle parts, then first and last check-in
     * times, then the ticket breakdown, parking and additional service parts.
     */
    public void printNewShiftReport() {
        TableLayout statistic = new TableLayout(getActivity());
        statistic.addView(createHeader(getString(R.string.statistics)));
        statistic.addView(createHr());

        addStatisticPart(shiftReport.getRevenueStats(), statistic, getString(R.string.revenue), true);
        addStatisticPart(shiftReport.getVehicleStats(), statistic, getString(R.string.vehicles), true);

        // Check-in items: 2 for the overall first and last, 4 when one of the hotel and tenant
        // first check-ins is set, 6 when both are. Indexes 2 and 3 show tenant times when tenant
        // is set, else hotel; 4 and 5 show hotel and are reached only with both set. Hotel only
        // gives first, last, hotel first, hotel last.
        int itemCount = 2;
        if(shiftReport.getCounters().getFirstCheckInHotel().getFieldValue() != null && shiftReport.getCounters().getFirstCheckInTenant().getFieldValue() != null)
            itemCount = 6;
        else if(shiftReport.getCounters().getFirstCheckInHotel().getFieldValue() != null || shiftReport.getCounters().getFirstCheckInTenant().getFieldValue() != null)
            itemCount = 4;

        TableRow row = null;

        for (int i = 0; i < itemCount; i++) {
            TextView field_tv = new TextView(getActivity());
            TextView value_tv = new TextView(getActivity());

            if(!landscape || i%2 == 0 || row == null) {
                row = new TableRow(getActivity());
                row.setLayoutParams(row_param);
            }
            value_tv.setPadding(5, 1, 15, 1);
            value_tv.setLayoutParams(value_cell);
            value_tv.setText("");
            field_tv.setGravity(Gravity.RIGHT);
            field_tv.setTypeface(Typeface.DEFAULT_BOLD);

            if (landscape)
                field_tv.setPadding(15, 2, 2, 2);
            else
                field_tv.setPadding(2, 2, 2, 2);

            if (MainScreenActivity.smartphone) {
                value_tv.setTextSize(12.0f);
                field_tv.setTextSize(12.0f);
            }

            field_tv.setLayoutParams(info_cell);

            if(i == 0) {
                // Values are cast to String, so these counters must hold Strings; a null one shows
                // as "null" through the concatenation.
                value_tv.setText(""+(String)shiftReport.getCounters().getFirstCheckIn().getFieldValue());
                field_tv.setText(getString(R.string.shift_first_check_in)+":");
            } else if (i == 1) {
                value_tv.setText(""+(String)shiftReport.getCounters().getLastCheckIn().getFieldValue());
                field_tv.setText(getString(R.string.shift_last_check_in)+":");
            } else if (i == 2) {
                if(shiftReport.getCounters().getFirstCheckInTenant().getFieldValue() != null) {
                    value_tv.setText(""+(String)shiftReport.getCounters().getFirstCheckInTenant().getFieldValue());
                    field_tv.setText(getString(R.string.shift_first_check_in_tenant)+":");
                } else {
                    value_tv.setText(""+(String)shiftReport.getCounters().getFirstCheckInHotel().getFieldValue());
                    field_tv.setText(getString(R.string.shift_first_check_in_hotel)+":");
                }
            } else if (i == 3) {
                if(shiftReport.getCounters().getFirstCheckInTenant().getFieldValue() != null) {
                    value_tv.setText(""+(String)shiftReport.getCounters().getLastCheckInTenant().getFieldValue());
                    field_tv.setText(getString(R.string.shift_last_check_in_tenant)+":");
                } else {
                    value_tv.setText(""+(String)shiftReport.getCounters().getLastCheckInHotel().getFieldValue());
                    field_tv.setText(getString(R.string.shift_last_check_in_hotel)+":");
                }
            } else if (i == 4) {
                value_tv.setText(""+(String)shiftReport.getCounters().getFirstCheckInHotel().getFieldValue());
                field_tv.setText(getString(R.string.shift_first_check_in_hotel)+":");
            } else {
                value_tv.setText(""+(String)shiftReport.getCounters().getLastCheckInHotel().getFieldValue());
                field_tv.setText(getString(R.string.shift_last_check_in_hotel)+":");
            }

            row.addView(field_tv);
            row.addView(value_tv);

            // In landscape the row is added once its second pair is in, on odd i.
            if(!landscape || i%2 == 1) {
                statistic.addView(row);
            }

            if(landscape && itemCount == (i+1) && itemCount%2 == 1){
                TextView field_tv2 = new TextView(getActivity());
                field_tv2.setLayoutParams(value_cell);
                field_tv2.setText("");

                row.addView(field_tv2);

                TextView value_tv2 = new TextView(getActivity());
                value_tv2.setLayoutParams(value_cell);
                value_tv2.setText("");

                row.addView(value_tv2);
                statistic.addView(row);
            }
        }

        // An empty breakdown gets one text field saying there is no data. It is added to the
        // report's own list, so redrawing the same report finds the list non-empty and adds no
        // second one.
        if(shiftReport.getTicketBreakDown().size() == 0) {
            ModelShiftStatisticField field = new ModelShiftStatisticField();
            field.setValueString(getString(R.string.new_shift_no_data_to_display));
            field.setValueType(ModelShiftStatisticField.ValueType.STRING);
            shiftReport.getTicketBreakDown().add(field);
        }

        // The breakdown passes false, so it shows centred values without labels.
        addStatisticPart(shiftReport.getTicketBreakDown(), statistic, getString(R.string.ticket_breakdown), false);
        addStatisticPart(shiftReport.getParkingStatistics(), statistic, getString(R.string.parking_statistics), true);
        addStatisticPart(shiftReport.getAdditionalServicesStatistics(), statistic, getString(R.string.additional_services_statistics), true);

        llShiftDetail.addView(statistic);
    }

    /**
     * Adds a subtitle, then the fields in the shared pairing layout. With allowSides false the
     * label cell is left out and each value is centred, so a landscape row holds two values
     * instead of two pairs. An empty list leaves only the subtitle.
     */
    public void addStatisticPart(List<ModelShiftStatisticField> stats, TableLayout statistic, String header, boolean allowSides) {
        statistic.addView(createContentYellowHeader(header));
        TableRow row = null;
        for (int i = 0; i < stats.size(); i++) {
            TextView field_tv = new TextView(getActivity());
            TextView value_tv = new TextView(getActivity());

            if(!landscape || i%2 == 0 || row == null) {
                row = new TableRow(getActivity());
                row.setLayoutParams(row_param);
            }
            value_tv.setPadding(5, 1, 15, 1);
            if(!allowSides)
                value_tv.setGravity(Gravity.CENTER_HORIZONTAL);
            value_tv.setLayoutParams(value_cell);
            value_tv.setText("");
            field_tv.setGravity(Gravity.RIGHT);
            field_tv.setTypeface(Typeface.DEFAULT_BOLD);

            if (landscape)
                field_tv.setPadding(15, 2, 2, 2);
            else
                field_tv.setPadding(2, 2, 2, 2);

            if (MainScreenActivity.smartphone) {
                value_tv.setTextSize(12.0f);
                field_tv.setTextSize(12.0f);
            }

            field_tv.setLayoutParams(info_cell);

            value_tv.setText(""+stats.get(i).getValueAsString());
            field_tv.setText(stats.get(i).getHeader()+":");

            if(allowSides)
                row.addView(field_tv);

            row.addView(value_tv);

            if(!landscape || i%2 == 1) {
                statistic.addView(row);
            }

            // Same odd-count padding as showStatistic: in landscape the last lone item gets two
            // blank cells and its row is added here.
            if(landscape && (stats.size()-1) == i && stats.size()%2 == 1){
                TextView field_tv2 = new TextView(getActivity());
                field_tv2.setLayoutParams(value_cell);
                field_tv2.setText("");

                row.addView(field_tv2);

                TextView value_tv2 = new TextView(getActivity());
                value_tv2.setLayoutParams(value_cell);
                value_tv2.setText("");

                row.addView(value_tv2);
                statistic.addView(row);
            }
        }
    }

    /**
     * Supplemental collections: columns come from a map of key to heading, rows from a map of
     * employee to key-to-amount, and totals from a map of key to footer. Every loop walks the same
     * columns map, so headings, amounts and footers line up in that map's order. Wrapping follows
     * showCollections.
     */
    private void printSupplementalCollections(ModelShiftReport report) {
        int maxItemOnRowCount;
        if(MainScreenActivity.smartphone)
            maxItemOnRowCount = 4;
        else
            maxItemOnRowCount = 5;

        LinearLayout collections = new LinearLayout(getActivity());
        collections.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams hr_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        hr_params.weight = 1;

        collections.addView(createHeader(getString(R.string.collections)));
        collections.addView(createHr());

        LinearLayout row = new LinearLayout(getActivity());

        if(report.getSupplementalShift().getCollections().getColumns().size() <= maxItemOnRowCount) {
            row.setLayoutParams(row_param);
            row.addView(createContentHeaderBig(""));
        }

        LinearLayout.LayoutParams paymentsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paymentsLayoutParams.weight = 1;

        if (report.getSupplementalShift().getCollections().getColumns().size() > maxItemOnRowCount) {
            int rowNumber;
            if(report.getSupplementalShift().getCollections().getColumns().size() % maxItemOnRowCount == 0) {
                rowNumber = report.getSupplementalShift().getCollections().getColumns().size() / maxItemOnRowCount;
            } else
                rowNumber = ((int) (report.getSupplementalShift().getCollections().getColumns().size() / maxItemOnRowCount)) + 1;

            LinearLayout [] rows = new LinearLayout[rowNumber];


            for (int i = 0; i < rows.length; i++) {
                rows[i] = new LinearLayout(getActivity());
                rows[i].setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rows[i].setLayoutParams(rowLayoutParam);

            }

            int count = 0;
            // A counter stands in for the index, since map entries carry none; count / max picks
            // the row.
            for(Map.Entry<String, String> entry : report.getSupplementalShift().getCollections().getColumns().entrySet()) {
                TextView value = createContentHeader(entry.getValue());
                rows[count/maxItemOnRowCount].addView(value);

                count++;
            }


            int blank_space =  maxItemOnRowCount- rows[rows.length-1].getChildCount();

            Log.v(TAG, "blank_space " + blank_space);
            while(blank_space > 0) {
                TextView value = createContent("");
                rows[rows.length-1].addView(value);
                blank_space--;
            }


            for (int i = 0; i < rows.length; i++) {
                if(i % 2 == 0) {
                    rows[i].setBackgroundColor(getResources().getColor(R.color.transparent));
                }

                collections.addView(rows[i]);
            }

        } else {

            for(Map.Entry<String, String> entry : report.getSupplementalShift().getCollections().getColumns().entrySet()) {
                TextView value = createContentHeader(entry.getValue());
                row.addView(value);
            }
        }

        collections.addView(row);


        for (Map.Entry<ModelEmployee, HashMap<String, String>> entry : report.getSupplementalShift().getCollections().getRows().entrySet()) {
            ModelEmployee employee = entry.getKey();
            row = new LinearLayout(getActivity());
            TableRow.LayoutParams param = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            param.setMargins(0, 8, 0, 0);
            row.setLayoutParams(param);

            TextView name = createContentHeader(employee.name);
            name.setGravity(Gravity.LEFT);
            row.addView(name);
            collections.addView(row);

            if (report.getSupplementalShift().getCollections().getColumns().size() > maxItemOnRowCount) {
                int rowNumber;
                if(report.getSupplementalShift().getCollections().getColumns().size() % maxItemOnRowCount == 0) {
                    rowNumber = report.getSupplementalShift().getCollections().getColumns().size() / maxItemOnRowCount;
                } else
                    rowNumber = ((int) (report.getSupplementalShift().getCollections().getColumns().size() / maxItemOnRowCount)) + 1;

                LinearLayout [] rows = new LinearLayout[rowNumber];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = new LinearLayout(getActivity());
                    rows[i].setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rowLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rows[i].setLayoutParams(rowLayoutParam);

                }

                int count = 0;
                for(Map.Entry<String, String> modelPayment : report.getSupplementalShift().getCollections().getColumns().entrySet()) {
                    // Amounts are looked up by column key; a missing, empty or non-digit value
                    // becomes 0. So "1250" reaches priceToDisplay as 1250, while "-5" or "12.5"
                    // shows as 0 because of the minus sign or the dot.
                    String modelPaymentValue = entry.getValue().get(modelPayment.getKey());
                    if(TextUtils.isEmpty(modelPaymentValue) || !TextUtils.isDigitsOnly(modelPaymentValue))
                        modelPaymentValue = "0";

                    TextView item = createContent(PriceUtils.INSTANCE.priceToDisplay(Integer.parseInt(modelPaymentValue)));
                    item.setGravity(Gravity.CENTER);
                    item.setLayoutParams(paymentsLayoutParams);
                    rows[count/maxItemOnRowCount].addView(item);

                    count++;
                }


                int blank_space =  maxItemOnRowCount- rows[rows.length-1].getChildCount();

                Log.v(TAG, "blank_space " + blank_space);
                while(blank_space > 0) {
                    TextView value = createContent("");
                    rows[rows.length-1].addView(value);
                    blank_space--;
                }


                for (int i = 0; i < rows.length; i++) {
                    if(i % 2 == 0) {
                        rows[i].setBackgroundColor(getResources().getColor(R.color.transparent));
                    }
                    collections.addView(rows[i]);
                }

            } else {
                for(Map.Entry<String, String> modelPayment : report.getSupplementalShift().getCollections().getColumns().entrySet()) {
                    String modelPaymentValue = entry.getValue().get(modelPayment.getKey());
                    if(TextUtils.isEmpty(modelPaymentValue) || !TextUtils.isDigitsOnly(modelPaymentValue))
                        modelPaymentValue = "0";

                    TextView value = createContent(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(Integer.parseInt(modelPaymentValue))));
                    row.addView(value);
                }
            }


        }

        row = new LinearLayout(getActivity());
        row.setLayoutParams(row_param);

        // Divider one cell wider than the column count, covering the name column.
        for (int i = 0; i < report.getSupplementalShift().getCollections().getColumns().size()+1; i++) {

            TextView value = new TextView(getActivity());
            value.setPadding(0, 1, 0, 0);
            value.setLayoutParams(hr_params);
            value.setBackgroundColor(0xFF868686);

            row.addView(value);
        }
        collections.addView(row);
        row = new LinearLayout(getActivity());
        row.setLayoutParams(row_param);


        TextView name = createContentHeader(getString(R.string.total_caps));
        name.setGravity(Gravity.LEFT);
        row.addView(name);
        collections.addView(row);

        if (report.getSupplementalShift().getCollections().getColumns().size() > maxItemOnRowCount) {
            int rowNumber;
            if(report.getSupplementalShift().getCollections().getColumns().size() % maxItemOnRowCount == 0) {
                rowNumber = report.getSupplementalShift().getCollections().getColumns().size() / maxItemOnRowCount;
            } else
                rowNumber = ((int) (report.getSupplementalShift().getCollections().getColumns().size() / maxItemOnRowCount)) + 1;

            LinearLayout [] rows = new LinearLayout[rowNumber];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new LinearLayout(getActivity());
                rows[i].setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rows[i].setLayoutParams(rowLayoutParam);

            }

            int count = 0;
            for(Map.Entry<String, String> entry : report.getSupplementalShift().getCollections().getColumns().entrySet()) {
                // Footers get the same digits-only check; a missing footer shows 0.
                String footer = (String) report.getSupplementalShift().getCollections().getFooters().get(entry.getKey());
                if(TextUtils.isEmpty(footer) || !TextUtils.isDigitsOnly(footer))
                    footer = "0";

                TextView value = createContentHeader(PriceUtils.INSTANCE.priceToDisplay(Integer.parseInt(footer)));
                value.setLayoutParams(paymentsLayoutParams);
                rows[count /maxItemOnRowCount].addView(value);

                count++;
            }


            int blank_space =  maxItemOnRowCount- rows[rows.length-1].getChildCount();

            Log.v(TAG, "blank_space " + blank_space);
            while(blank_space > 0) {
                TextView value = createContent("");
                rows[rows.length-1].addView(value);
                blank_space--;
            }


            for (int i = 0; i < rows.length; i++) {
                if(i % 2 == 0) {
                    rows[i].setBackgroundColor(getResources().getColor(R.color.transparent));
                }

                collections.addView(rows[i]);
            }

        } else {

            for(Map.Entry<String, String> entry : report.getSupplementalShift().getCollections().getColumns().entrySet()) {
                String footer = (String) report.getSupplementalShift().getCollections().getFooters().get(entry.getKey());
                if(TextUtils.isEmpty(footer) || !TextUtils.isDigitsOnly(footer))
                    footer = "0";

                TextView value = createContentHeader(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(Integer.parseInt(footer))));
                row.addView(value);
            }

        }

        llShiftDetail.addView(collections);
    }

    /**
     * Supplemental body: collections, services and second-style validations. The layout params
     * must be rebuilt before any builder runs, since every helper uses them; services and
     * validations read shiftReport, which onShiftReportSuccess has already set to this report.
     */
    private void showSupplementalShiftReport(ModelShiftReport report) {
        if(llShiftDetail == null || report == null) {
            return;
        }

        llShiftDetail.removeAllViews();
        llShiftDetail.setVisibility(View.VISIBLE);

        TableRow.LayoutParams hr_params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        hr_params.weight = 1;

        // Titles get 20 px above and 15 px below; label and value cells share the width by weight
        // 1.
        header = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        header.setMargins(1, 20, 1, 15);
        row_param = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        info_cell = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        info_cell.weight = 1;
        value_cell = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        value_cell.weight = 1;

        printSupplementalCollections(report);
        showServices();

        showValidation2();
    }

    /**
     * Default body, in this order: statistics, collections, services, validations, employees,
     * other information. Non-empty revenue stats pick the new statistics block, else an empty
     * statistics list picks the old fixed counters, else the generic list. Collections prefer the
     * split, then per-employee payments, then the old table.
     */
    private void showDefaultShiftReport(ModelShiftReport report) {
        if(llShiftDetail == null || report == null) {
            return;
        }

        llShiftDetail.removeAllViews();
        llShiftDetail.setVisibility(View.VISIBLE);

        TableRow.LayoutParams hr_params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        hr_params.weight = 1;

        header = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        header.setMargins(1, 20, 1, 15);
        row_param = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        info_cell = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        info_cell.weight = 1;
        value_cell = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        value_cell.weight = 1;

        if(!report.getRevenueStats().isEmpty()) {
            printNewShiftReport();
        } else {
            if(report.getStatistics().isEmpty()) {
                showStatisticOld();
            } else {
                showStatistic();
            }
        }

        if(report.getCollectionsSplit() == null) {
            if(report.getEmployeePayment() == null) {
                showCollectionsOld();
            } else {
                showCollections();
            }
        } else {
            printNewCollectionsSplit();
        }

        showServices();

        // The report's flag picks second-style validations over the first style; showValidation2
        // checks the flag again itself.
        if(report.isUseValidation2()) {
            showValidation2();
        } else {
            showValidation();
        }

        // Drawn for every default report; showEmployees adds nothing when there are no entries.
        showEmployees();

        showOtherInformation();
    }
}

/*
 * Builds a sortable, expandable list of the cars whose hot-car status is HOT_CAR, lets staff
 * verify each car's room and guest, and shows and changes the auto-pay lock. onCreate snapshots
 * the cars, wires the buttons and restores saved state. onResume fetches the auto-pay status, and
 * the task callbacks store lockUntilDate, lockDate and employeeName before setAutoPayStatusInfo
 * redraws the suppress and post-now controls from them. Locking and posting now first go through a
 * PIN screen, and onActivityResult uses the tag kept in clickedButtonTag to pick the task, run
 * with the employee id that PIN maps to. Room verification runs one of two background tasks,
 * chosen by whether the integration is enabled, and reports progress through a per-car status map
 * handed in by the adapter.
 */
package k2m.koli;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import k2m.koli.components.VerifyRoomTextView;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.EmailDialogFragment;
import k2m.koli.model.BillToRoomOperaClient;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelSaveCarFields;
import k2m.koli.task.CheckIntegrationGuest;
import k2m.koli.task.GetAutoPayStatus;
import k2m.koli.task.PostNowAutoPay;
import k2m.koli.task.SaveCarFields;
import k2m.koli.task.SuppressAutoPay;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.OvernightReportExpandableAdapter;
import k2m.koli.utils.Utils;

/**
 * Serves as the callback for the auto-pay status, suppress and post-now tasks and for the
 * adapter's verify clicks, so their results reach the UI through the methods below.
 */
public class OvernightReportActivity extends MainFragmentActivity implements GetAutoPayStatus.GetAutoPayStatusCallback, SuppressAutoPay.SuppressAutoPayCallback, OvernightReportExpandableAdapter.OvernightReportExpandableAdapterCallback, PostNowAutoPay.PostNowAutoPayCallback {

    /**
     * Filtered snapshot that getHotCars fills just before the list is passed to adapter.setData in
     * onCreate.
     */
    private List<CarData> hotCars = new ArrayList<>();

    private OvernightReportExpandableAdapter adapter;
    private ExpandableListView lvHotCars;

    private Button btSortTicket, btSortGuestName, btSortRoomNumber, btSortAmount, btEmail, btSuppress, btPostNow;
    private TextView tvSuppressInfo, tvPostNowInfo;
    /**
     * Hash code of the sort constant last applied; sort compares it with a column's ascending
     * constant to decide whether a tap flips that column to descending.
     */
    private int activeSortHash;
    private ExpandableListView.OnGroupExpandListener onGroupExpandListener;
    /**
     * Group currently expanded, or -1 when none; the expand listener and sort use it to collapse
     * the open group.
     */
    private int previousExpandedIndex = -1;

    /**
     * Tag of the button that opened the PIN screen, saved across recreation so onActivityResult
     * can still tell Suppress from Post Now.
     */
    private String clickedButtonTag;

    private SaveCarFields saveCarFields;
    private CheckIntegrationGuest checkIntegrationGuest;
    private GetAutoPayStatus getAutoPayStatus;

    /**
     * True once a status fetch has succeeded; while false, onResume starts a fetch or re-attaches
     * to a running one, and an error leaves it false so the next resume retries.
     */
    private boolean checkedAutoPayStatus = false;
    /**
     * Values from the last status response; an empty lockUntilDate means no lock, and the suppress
     * info text is built from employeeName and lockDate.
     */
    private String lockUntilDate, lockDate, employeeName;
    /**
     * Whether the lock is in force; setAutoPayStatusInfo recomputes it, and the suppress click
     * uses it to choose between asking for a PIN and lifting the lock directly.
     */
    private boolean isSuppressed = false;

    /**
     * Bundle keys for the fields written in onSaveInstanceState and read back in onCreate.
     */
    public static final String KEY_SIS_CHECKED_AUTO_PAY_STATUS = "KEY_SIS_CHECKED_AUTO_PAY_STATUS";
    public static final String KEY_SIS_LOCK_UNTIL_DATE = "KEY_SIS_LOCK_UNTIL_DATE";
    public static final String KEY_SIS_LOCK_DATE = "KEY_SIS_LOCK_DATE";
    public static final String KEY_SIS_EMPLOYEE_NAME = "KEY_SIS_EMPLOYEE_NAME";
    public static final String KEY_SIS_IS_SUPPRESSED = "KEY_SIS_IS_SUPPRESSED";
    public static final String KEY_SIS_CLICKED_BUTTON = "KEY_SIS_CLICKED_BUTTON";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView inflates the layout, and the no-title
        // feature must also be requested before content is set or the window rejects it.
        setTheme(Config.getTheme());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_overnight_report);
        // Locks phones to portrait, except when the SDK level is exactly O, where no orientation
        // is requested.
        if (MainScreenActivity.smartphone && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (Config.getTheme() == R.style.Theme_Dark) {
            TextView tvTitle = (TextView) findViewById(R.id.tvReportTitle);
            Utils.textViewGradient(tvTitle);
        }

        // getHotCars runs before the adapter is built, so the adapter starts with the filtered
        // list.
        lvHotCars = (ExpandableListView) findViewById(R.id.lvSearch);
        getHotCars();

        adapter = new OvernightReportExpandableAdapter(this);
        adapter.setData(hotCars);
        lvHotCars.setAdapter(adapter);

        // On a restore the fetched status and the pending button tag come back from the Bundle, so
        // a status already loaded is not fetched again in onResume.
        if (savedInstanceState != null) {
            checkedAutoPayStatus = savedInstanceState.getBoolean(KEY_SIS_CHECKED_AUTO_PAY_STATUS);
            lockUntilDate = savedInstanceState.getString(KEY_SIS_LOCK_UNTIL_DATE);
            lockDate = savedInstanceState.getString(KEY_SIS_LOCK_DATE);
            employeeName = savedInstanceState.getString(KEY_SIS_EMPLOYEE_NAME);
            isSuppressed = savedInstanceState.getBoolean(KEY_SIS_IS_SUPPRESSED);
            clickedButtonTag = savedInstanceState.getString(KEY_SIS_CLICKED_BUTTON);
        } else if (savedInstanceState == null) {
            // On a fresh start the adapter's static focus fields and its changed-positions record
            // are reset, since static values outlive an earlier instance of this screen; on a
            // restore they are left as they were.
            OvernightReportExpandableAdapter.focusedPosition = -1;
            OvernightReportExpandableAdapter.focusedType = null;
            adapter.clearPositionsChanged();
        }

        btSortTicket = (Button) findViewById(R.id.btSortTicket);
        btSortGuestName = (Button) findViewById(R.id.btSortGuestName);
        btSortRoomNumber = (Button) findViewById(R.id.btSortRoom);
        btSortAmount = (Button) findViewById(R.id.btSortAmount);
        btEmail = (Button) findViewById(R.id.btEmail);
        btSuppress = (Button) findViewById(R.id.btSuppress);
        btPostNow = (Button) findViewById(R.id.btPostNow);
        tvSuppressInfo = (TextView) findViewById(R.id.tvSuppressInfo);
        tvPostNowInfo = (TextView) findViewById(R.id.tvPostNowInfo);
        // Redraws only from restored values; otherwise the controls stay as laid out until the
        // fetch started in onResume returns.
        if (checkedAutoPayStatus) {
            setAutoPayStatusInfo();
        }

        // Keeps at most one group open: expanding group 3 while group 1 is open collapses 1 and
        // records 3, while re-expanding the recorded group collapses nothing.
        onGroupExpandListener = new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (groupPosition != previousExpandedIndex) {
                    lvHotCars.collapseGroup(previousExpandedIndex);
                }

                previousExpandedIndex = groupPosition;
            }
        };
        lvHotCars.setOnGroupExpandListener(onGroupExpandListener);

        // Seeding the hash with the descending ticket constant makes sort(btSortTicket) take its
        // ascending branch, so the list opens sorted by ticket ascending; this needs
        // btSortTicket's tag to be "TICKET".
        activeSortHash = OvernightReportExpandableAdapter.SORT_TICKET_NO_DES.hashCode();
        sort(btSortTicket);

        btSuppress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the lock on needs a PIN, whose owner's id is used; turning it off skips
                // the PIN, uses the logged-in employee's id and passes false as the new state.
                if (!isSuppressed) {
                    clickedButtonTag = (String) v.getTag();
                    Intent intent = new Intent(OvernightReportActivity.this, ValidatePINActivity.class);
                    intent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
                    // 47 is the request code onActivityResult matches for the PIN result; Suppress
                    // and Post Now share it and are told apart by clickedButtonTag.
                    startActivityForResult(intent, 47);
                } else {
                    new SuppressAutoPay(Long.parseLong(CompanyData.getEmployeeId()), !isSuppressed, OvernightReportActivity.this).execute();
                }
            }
        });

        btPostNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Post Now always goes through the PIN screen, whatever the lock state; the button
                // is disabled while a lock holds.
                clickedButtonTag = (String) v.getTag();
                Intent intent = new Intent(OvernightReportActivity.this, ValidatePINActivity.class);
                intent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
                startActivityForResult(intent, 47);
            }
        });

        btEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmailDialogFragment emailDialogFragment = new EmailDialogFragment();
                emailDialogFragment.show(getSupportFragmentManager(), EmailDialogFragment.TAG);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the fetched status and the pending button tag so a recreation while the PIN screen
        // is open, or after a fetch, keeps them.
        savedInstanceState.putBoolean(KEY_SIS_CHECKED_AUTO_PAY_STATUS, checkedAutoPayStatus);
        savedInstanceState.putString(KEY_SIS_LOCK_UNTIL_DATE, lockUntilDate);
        savedInstanceState.putString(KEY_SIS_LOCK_DATE, lockDate);
        savedInstanceState.putString(KEY_SIS_EMPLOYEE_NAME, employeeName);
        savedInstanceState.putBoolean(KEY_SIS_IS_SUPPRESSED, isSuppressed);
        savedInstanceState.putString(KEY_SIS_CLICKED_BUTTON, clickedButtonTag);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped once the status is known. If this instance's fetch is still pending or running,
        // only its callback is pointed at this activity; otherwise a new fetch starts, which also
        // covers a finished fetch that ended in an error.
        if (!checkedAutoPayStatus) {
            if (getAutoPayStatus != null && (getAutoPayStatus.getStatus() == AsyncTask.Status.PENDING || getAutoPayStatus.getStatus() == AsyncTask.Status.RUNNING)) {
                getAutoPayStatus.setCallback(this);
            } else {
                getAutoPayStatus = new GetAutoPayStatus(OvernightReportActivity.this);
                getAutoPayStatus.execute();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request 47 acts here; any other result is simply passed to
        // super.
        if (resultCode == RESULT_OK && requestCode == 47) {
            // The PIN is mapped to an employee id below, and Long.parseLong throws
            // NumberFormatException if that id is null or not numeric.
            String pin = data.getStringExtra("INTENT_EXTRA_PIN_STRING");
            if (TextUtils.isEmpty(pin)) {
            }
            // With no stored tag there is no pending action, so the result goes to super and the
            // method returns, keeping super to one call on each path.
            if (TextUtils.isEmpty(clickedButtonTag)) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            // Suppress asks for the opposite of isSuppressed and Post Now posts, each with the PIN
            // owner's id; results come back through this activity's callbacks.
            if (clickedButtonTag.equals(btSuppress.getTag())) {
                String id = CompanyData.getEmployeeIdByPin(pin);
                new SuppressAutoPay(Long.parseLong(id), !isSuppressed, OvernightReportActivity.this).execute();
            } else if (clickedButtonTag.equals(btPostNow.getTag())) {
                String id = CompanyData.getEmployeeIdByPin(pin);
                PostNowAutoPay.PostNowAutoPayCallback callback = OvernightReportActivity.this;
                new PostNowAutoPay(Long.parseLong(id), callback).execute();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setAutoPayStatusInfo() {
        // A null or empty lockUntilDate means no lock: the info text is cleared, the post-now note
        // hidden, Post Now enabled and Suppress given the theme's normal background.
        if (TextUtils.isEmpty(lockUntilDate)) {
            tvSuppressInfo.setText("");
            tvPostNowInfo.setVisibility(View.INVISIBLE);
            if (Config.getTheme() == R.style.Theme_Light) {
                btSuppress.setBackgroundResource(R.drawable.light_button_custom);
            } else {
                btSuppress.setBackgroundResource(R.drawable.blank_btn);
            }
            btPostNow.setEnabled(true);
            isSuppressed = false;
        } else {
            // The formatter is pinned to UTC, so the shown lock time does not depend on the
            // device's default time zone.
            final DateFormat dateFormat1 = DateFormat.getDateTimeInstance();
            dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
            long millisLockUntilDateNoTimeZone = DateUtils.getNoZoneTimestamp(lockUntilDate, true);
            final long currentTimeMillis = DateUtils.getCurrentLocationTimeMillis();
            // The lock holds only while now is strictly before lockUntilDate: if lockUntilDate
            // parses to 1000 ms, a current time of 999 ms shows the lock, but 1000 ms counts as
            // expired.
            if (currentTimeMillis < millisLockUntilDateNoTimeZone) {
                isSuppressed = true;
                long millisLockDateNoTimeZone = DateUtils.getNoZoneTimestamp(lockDate, true);
                // A missing employee name falls back to the unknown-employee string before it is
                // combined with the formatted lockDate.
                String empName = !TextUtils.isEmpty(employeeName) ? employeeName : getString(R.string.overnight_report_unknown);
                tvSuppressInfo.setText(String.format(getString(R.string.overnight_report_suppress_info), empName, dateFormat1.format(new Date(millisLockDateNoTimeZone))));
                tvPostNowInfo.setVisibility(View.VISIBLE);
                // While locked Post Now is disabled and Suppress turns red, and the next Suppress
                // tap lifts the lock without a PIN.
                btPostNow.setEnabled(false);
                btSuppress.setBackgroundResource(R.drawable.btn_blank_red);
            } else {
                tvSuppressInfo.setText("");
                tvPostNowInfo.setVisibility(View.INVISIBLE);
                if (Config.getTheme() == R.style.Theme_Light) {
                    btSuppress.setBackgroundResource(R.drawable.light_button_custom);
                } else {
                    btSuppress.setBackgroundResource(R.drawable.blank_btn);
                }
                btPostNow.setEnabled(true);
                isSuppressed = false;
            }
        }

    }

    private void getHotCars() {
        // Rebuilds hotCars from a new list copied from the shared car collection, so the loop does
        // not walk the shared list itself.
        hotCars.clear();
        List<CarData> cars = new ArrayList<>(CompanyData.getInstance().cars);

        for (CarData c : cars) {
            // Cars with status id "1" or "64" are skipped, and the status id must be non-null or
            // equals throws; of the rest, only those whose isHotCar() is HOT_CAR are added, each
            // as its copy().
            if (!c.getvALDictCarStatusId().equals("1")
                    && !c.getvALDictCarStatusId().equals("64")) {
                if (c.isHotCar() == CarData.HOT_CAR_STATUS.HOT_CAR)
                    hotCars.add(c.copy());
            }
        }
    }

    /**
     * Takes a View so it can serve as a layout click handler; the keyboard is hidden through the
     * focused view's window token if any view has focus, and the adapter's changed-car data is
     * cleared before finishing.
     */
    public void close(View v) {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        adapter.clearCarsChangedData();
        finish();
    }

    /**
     * The clicked button's tag picks the column; the open group is collapsed and all four labels
     * reset first, so afterwards only the active column shows a direction label.
     */
    public void sort(View view) {
        lvHotCars.collapseGroup(previousExpandedIndex);
        btSortTicket.setText(getString(R.string.sort_ticket));
        btSortGuestName.setText(getString(R.string.sort_guest_name));
        btSortRoomNumber.setText(getString(R.string.sort_room_number));
        btSortAmount.setText(getString(R.string.sort_amount));
        // The tag must be non-null; a tag matching no column only resets the labels and redraws.
        String tag = ((Button) view).getTag().toString();
        if (tag.equals("TICKET")) {
            // A column whose ascending order is active flips to descending; any other state sorts
            // it ascending. Example: ticket ascending, tap ticket gives ticket descending, then
            // tap room number gives room ascending.
            if (activeSortHash == OvernightReportExpandableAdapter.SORT_TICKET_NO_ASC.hashCode()) {
                adapter.sort(OvernightReportExpandableAdapter.SORT_TICKET_NO_DES);
                activeSortHash = OvernightReportExpandableAdapter.SORT_TICKET_NO_DES.hashCode();
                btSortTicket.setText(getString(R.string.sort_ticket_des));
            } else {
                adapter.sort(OvernightReportExpandableAdapter.SORT_TICKET_NO_ASC);
                activeSortHash = OvernightReportExpandableAdapter.SORT_TICKET_NO_ASC.hashCode();
                btSortTicket.setText(getString(R.string.sort_ticket_asc));
            }
        } else if (tag.equals("GUEST_NAME")) {
            if (activeSortHash == OvernightReportExpandableAdapter.SORT_GUEST_NAME_ASC.hashCode()) {
                adapter.sort(OvernightReportExpandableAdapter.SORT_GUEST_NAME_DES);
                activeSortHash = OvernightReportExpandableAdapter.SORT_GUEST_NAME_DES.hashCode();
                btSortGuestName.setText(getString(R.string.sort_guest_name_des));
            } else {
                adapter.sort(OvernightReportExpandableAdapter.SORT_GUEST_NAME_ASC);
                activeSortHash = OvernightReportExpandableAdapter.SORT_GUEST_NAME_ASC.hashCode();
                btSortGuestName.setText(getString(R.string.sort_guest_name_asc));
            }
        } else if (tag.equals("ROOM_NUMBER")) {
            if (activeSortHash == OvernightReportExpandableAdapter.SORT_ROOM_NUMBER_ASC.hashCode()) {
                adapter.sort(OvernightReportExpandableAdapter.SORT_ROOM_NUMBER_DES);
                activeSortHash = OvernightReportExpandableAdapter.SORT_ROOM_NUMBER_DES.hashCode();
                btSortRoomNumber.setText(getString(R.string.sort_room_number_des));
            } else {
                adapter.sort(OvernightReportExpandableAdapter.SORT_ROOM_NUMBER_ASC);
                activeSortHash = OvernightReportExpandableAdapter.SORT_ROOM_NUMBER_ASC.hashCode();
                btSortRoomNumber.setText(getString(R.string.sort_room_number_asc));
            }
        } else if (tag.equals("AMOUNT")) {
            if (activeSortHash == OvernightReportExpandableAdapter.SORT_AMOUNT_ASC.hashCode()) {
                adapter.sort(OvernightReportExpandableAdapter.SORT_AMOUNT_DES);
                activeSortHash = OvernightReportExpandableAdapter.SORT_AMOUNT_DES.hashCode();
                btSortAmount.setText(getString(R.string.sort_amount_des));
            } else {
                adapter.sort(OvernightReportExpandableAdapter.SORT_AMOUNT_ASC);
                activeSortHash = OvernightReportExpandableAdapter.SORT_AMOUNT_ASC.hashCode();
                btSortAmount.setText(getString(R.string.sort_amount_asc));
            }
        }

        // Rebuilds the visible rows so they show the new order.
        lvHotCars.invalidateViews();
    }

    @Override
    public void onGetAutoPayStatusPreExecute() {
        Utils.showProgressDialog(this, getString(R.string.loading), getString(R.string.please_wait));
    }

    @Override
    public void onGetAutoPayStatusSuccess(String lockUntilDate, String lockDate, String employeeName) {
        Utils.hideProgressDialog(this);
        // Marks the status as checked so onResume stops fetching, then stores the three values and
        // redraws.
        checkedAutoPayStatus = true;
        this.lockUntilDate = lockUntilDate;
        this.lockDate = lockDate;
        this.employeeName = employeeName;
        setAutoPayStatusInfo();
    }

    @Override
    public void onGetAutoPayStatusError(ModelError error) {
        // Redraws from the values already stored; checkedAutoPayStatus stays false, so the fetch
        // runs again on the next onResume.
        Utils.hideProgressDialog(this);
        setAutoPayStatusInfo();
    }

    @Override
    public void onSuppressAutoPayPreExecute() {
        Utils.showProgressDialog(this, getString(R.string.loading), getString(R.string.please_wait));
    }

    @Override
    public void onSuppressAutoPaySuccess() {
        Utils.hideProgressDialog(this);
        // When the lock was on, this call lifted it, so the fields are cleared and the controls
        // redrawn without another fetch. When it was off, a new fetch supplies the lock dates and
        // employee name, and setAutoPayStatusInfo then recomputes isSuppressed from them.
        if (isSuppressed) {
            isSuppressed = false;
            employeeName = "";
            lockUntilDate = "";
            lockDate = "";
            setAutoPayStatusInfo();
        } else {
            isSuppressed = true;
            getAutoPayStatus = new GetAutoPayStatus(OvernightReportActivity.this);
            getAutoPayStatus.execute();
        }
    }

    @Override
    public void onSuppressAutoPayError(ModelError error) {
        Utils.hideProgressDialog(this);
        // A null error closes the progress dialog without any message.
        if (error != null) {
            CustomDialogFragment customDialogFragment = new CustomDialogFragment(1, error.getCode());
            customDialogFragment.show(getSupportFragmentManager(), "NOT_FOUND");
        }
    }

    /**
     * Runs one verification of each kind at a time: a request starts only if none exists or the
     * last one finished, so taps while one runs are ignored.
     */
    @Override
    public void onCarVerifyClick(final CarData carData, final HashMap<String, VerifyRoomTextView.VERIFY_ROOM_STATUS> verifyRoomStatusHashMap) {
        // With the integration off, the car's guest name and room number are saved to it through
        // SaveCarFields; with it on, they are checked through CheckIntegrationGuest.
        if (!CompanyData.isOperaEnabled()) {
            if (saveCarFields == null || saveCarFields.getStatus() == AsyncTask.Status.FINISHED) {
                HashMap<String, String> params = new HashMap<>();
                params.put("hotelGuestName", carData.getHotelGuestName());
                params.put("roomNumber", carData.getRoomNumber());
                ModelSaveCarFields modelSaveCarFields = new ModelSaveCarFields(carData.getId(), params);

                saveCarFields = new SaveCarFields(modelSaveCarFields, this, new SaveCarFields.SaveCarFieldsCallback() {

                    @Override
                    public void onSaveCarFieldsPreExecute() {
                        // Each callback sets the car's entry in the status map and invalidates the
                        // data set so the row redraws: WAITING while running, VERIFIED plus
                        // acceptCar on success, NOT_VERIFIED on failure.
                        verifyRoomStatusHashMap.put(carData.getId(), VerifyRoomTextView.VERIFY_ROOM_STATUS.WAITING);
                        adapter.notifyDataSetInvalidated();
                    }

                    @Override
                    public void onSaveCarFieldsSuccess() {
                        verifyRoomStatusHashMap.put(carData.getId(), VerifyRoomTextView.VERIFY_ROOM_STATUS.VERIFIED);
                        adapter.acceptCar(carData);
                        adapter.notifyDataSetInvalidated();
                    }

                    @Override
                    public void onSaveCarFieldsError(ModelError error) {
                        verifyRoomStatusHashMap.put(carData.getId(), VerifyRoomTextView.VERIFY_ROOM_STATUS.NOT_VERIFIED);
                        // On failure the entered guest name and room number are blanked on the
                        // car, so the row no longer shows the rejected values.
                        carData.setHotelGuestName("");
                        carData.setRoomNumber("");
                        adapter.notifyDataSetInvalidated();
                        if (error != null) {
                            CustomDialogFragment customDialogFragment = new CustomDialogFragment(1, error.getCode());
                            customDialogFragment.show(getSupportFragmentManager(), "NOT_FOUND");
                        }
                    }
                });
                saveCarFields.execute();
            }
        } else {
            // The check is given the room number, guest name, current server time and car id, and
            // is started only under the same one-at-a-time rule as the save above.
            if (checkIntegrationGuest == null || checkIntegrationGuest.getStatus() == AsyncTask.Status.FINISHED) {
                checkIntegrationGuest = new CheckIntegrationGuest(new CheckIntegrationGuest.CheckIntegrationGuestCallback() {

                    @Override
                    public void onCheckIntegrationGuestPreExecute() {
                        verifyRoomStatusHashMap.put(carData.getId(), VerifyRoomTextView.VERIFY_ROOM_STATUS.WAITING);
                        adapter.notifyDataSetInvalidated();
                    }

                    // This failure always shows the guest-not-found dialog, whatever the cause.
                    @Override
                    public void onCheckIntegrationGuestErrorWait() {
                        verifyRoomStatusHashMap.put(carData.getId(), VerifyRoomTextView.VERIFY_ROOM_STATUS.NOT_VERIFIED);
                        carData.setHotelGuestName("");
                        carData.setRoomNumber("");
                        adapter.notifyDataSetInvalidated();
                        CustomDialogFragment customDialogFragment = new CustomDialogFragment(1, ModelError.OPERA_GUEST_NOT_FOUND.getCode());
                        customDialogFragment.show(getSupportFragmentManager(), "NOT_FOUND");
                    }

                    @Override
                    public void onCheckIntegrationGuestError(ModelError error) {
                        verifyRoomStatusHashMap.put(carData.getId(), VerifyRoomTextView.VERIFY_ROOM_STATUS.NOT_VERIFIED);
                        carData.setHotelGuestName("");
                        carData.setRoomNumber("");
                        adapter.notifyDataSetInvalidated();
                        if (error != null) {
                            CustomDialogFragment customDialogFragment = new CustomDialogFragment(1, error.getCode());
                            customDialogFragment.show(getSupportFragmentManager(), "NOT_FOUND");
                        }

                    }

                    @Override
                    public void onCheckIntegrationGuestSuccess(BillToRoomOperaClient billToRoomOperaClient) {
                        verifyRoomStatusHashMap.put(carData.getId(), VerifyRoomTextView.VERIFY_ROOM_STATUS.VERIFIED);
                        adapter.acceptCar(carData);
                        adapter.notifyDataSetInvalidated();
                    }
                }, carData.getRoomNumber(), carData.getHotelGuestName(), DateUtils.getCurrentServerTimeMillis(), carData.getId(), true);
                checkIntegrationGuest.execute();
            }
        }
    }

    @Override
    public void onPostNowAutoPayPreExecute() {
        Utils.showProgressDialog(this, getString(R.string.loading), getString(R.string.please_wait));
    }

    @Override
    public void onPostNowAutoPaySuccess() {
        // Success only closes the progress dialog; the auto-pay status is not fetched again.
        Utils.hideProgressDialog(this);
    }

    @Override
    public void onPostNowAutoPayError(ModelError error) {
        Utils.hideProgressDialog(this);
        // As with the other errors, a null error closes the progress dialog silently.
        if (error != null) {
            CustomDialogFragment customDialogFragment = new CustomDialogFragment(1, error.getCode());
            customDialogFragment.show(getSupportFragmentManager(), "NOT_FOUND");
        }
    }
}

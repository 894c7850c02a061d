/*
 * Shows the current car tickets in a grid and keeps them in step with the server while the
 * fragment is alive. After onResume, one timer starts a GetCarList task every 5 seconds. Its
 * callbacks merge the result into the shared CompanyData lists, rebuild or patch the adapter and
 * switch the app between online and offline mode. A second timer sends queued offline requests and
 * photos every 6 seconds. Broadcast receivers, an EventBus subscription and a database observer
 * feed employee changes, hotel chat notices, statistics and pending bags into the same views. The
 * timers and several flags are static, so a new instance cancels the old schedules before starting
 * its own, and onPause, onDestroy and stopUpdateCarList stop them again.
 */
package k2m.koli;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import k2m.koli.broadcast.EmployeeUpdateReceiver;
import k2m.koli.broadcast.GetCarListReceiver;
import k2m.koli.broadcast.HotelChatNewMessageReceiver;
import k2m.koli.broadcast.MessageReceiver;
import k2m.koli.broadcast.StatisticsReceiver;
import k2m.koli.broadcast.ToggleModeReceiver;
import k2m.koli.dialog.ClockFragment;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.MoreFragment;
import k2m.koli.dialog.TransferTicketsFragment;
import k2m.koli.model.BillToRoomOperaClient;
import k2m.koli.model.ModelArea;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelHotelChatMessage;
import k2m.koli.model.ModelOfflinePhoto;
import k2m.koli.model.ModelOfflineRequest;
import k2m.koli.model.ModelPaymentStatistics;
import k2m.koli.model.ModelReservation;
import k2m.koli.model.ModelServerMessage;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.server_crash.ServerCrashBusEvent;
import k2m.koli.task.CarRegistration;
import k2m.koli.task.CarRepark;
import k2m.koli.task.GetCarList;
import k2m.koli.task.GetConfiguration;
import k2m.koli.task.GetEmployees;
import k2m.koli.task.GetHotelChatHistory;
import k2m.koli.task.GetHotelChatMessages;
import k2m.koli.task.GetLocationConfig;
import k2m.koli.task.GetLocationReservationList;
import k2m.koli.task.GetServerMessages;
import k2m.koli.task.GetTezCardCodeInventory;
import k2m.koli.task.GetTezCardLost;
import k2m.koli.task.GetVTicketList;
import k2m.koli.task.OfflineRequest;
import k2m.koli.task.SendSMS;
import k2m.koli.task.TransferTickets;
import k2m.koli.task.putcarphoto.OfflinePhotoTask;
import k2m.koli.task.putcarphoto.PutCarBaggagePhoto;
import k2m.koli.task.putcarphoto.PutCarCheckInFileSignature;
import k2m.koli.task.putcarphoto.PutCarClientPhoto;
import k2m.koli.task.putcarphoto.PutCarPaymentPhoto;
import k2m.koli.utils.Config;
import k2m.koli.utils.ConfigDatabaseHelper;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.NewAPINetModule;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.selvario.domain.common.ServerErrorException;
import pl.selvario.domain.methods.PendingBagsQueueRequest;
import pl.selvario.domain.methods.PendingBagsQueueResponse;
import pl.selvario.domain.methods.base.BaseResponse;
import pl.selvario.domain.methods.base.ErrorDetails;
import pl.selvario.model.ModelPendingBags;

import static k2m.koli.MainScreenActivity.smartphone;

/**
 * Callback target for the background tasks it starts and for the search, transfer and More
 * dialogs. The hosting activity must implement TicketsFragmentListener; onAttach enforces this by
 * throwing ClassCastException.
 */
public class TicketsFragment extends Fragment implements GetEmployees.GetEmployeesCallback, GetCarList.GetCarListCallback, CarRepark.CarReparkCallback, SearchFragment.SearchCallback, SendSMS.SendSMSCallback, TransferTickets.TransferTicketsCallback, TransferTicketsFragment.TransferCallback, GetServerMessages.GetServerMessagesCallback, GetLocationConfig.GetLocationConfigCallback, GetTezCardCodeInventory.GetTezCardCodeInventoryCallback, GetLocationReservationList.ReservationListCallback {

    public static final String TAG = "TicketsFragment";
    /**
     * Set to true by onGetCarListError and back to false by a successful or empty download. Being
     * public and static, it reflects the last download outcome for the whole process rather than
     * for one instance.
     */
    public static boolean offline = false;
    /**
     * Zero means the 3-second refresh loop is not running. onResume starts the loop only while
     * this is zero and then sets it; onCreate and onPause reset it to zero.
     */
    static long mStartTime = 0;
    public GridView carsGridView;
    /**
     * The task started by the polling timer. A new one starts only when this is null or FINISHED,
     * so the timer keeps at most one of its own downloads running. onAttach re-points a surviving
     * task's callback at the current instance.
     */
    public GetCarList taskGetCarList;
    /**
     * Offline requests of the batch currently being sent. Static and shared by every instance; it
     * is cleared only when every task in it has finished.
     */
    private static ArrayList<OfflineRequest> tasks = new ArrayList<>();
    /**
     * Polls the car list. Static, so a re-created fragment cancels the old schedule in onResume
     * before creating a new one.
     */
    private static Timer timer;
    /**
     * Drives the offline request and offline photo queues.
     */
    private static Timer timerOfflineRequest;
    /**
     * One-shot timer that zeroes every car's WCB count at the start of the next business day.
     */
    private static Timer timerExcessiveWCB;
    private OfflineRequest taskOfflineRequest;
    private Button buttonAddCar;
    private View searchBtn;
    private ImageButton pendingBagsBtn;
    /**
     * Found by id in onActivityCreated. It receives the hotel-message flag when this layout has no
     * contact button.
     */
    public StatisticFragment statisticFragment;
    private LinearLayout paymentsStats;
    private SlidingDrawer slidingDrawer;
    private LayoutInflater layoutInflater;
    private ArrayAdapter<CarData> carsGridViewAdapter;
    private RelativeLayout emptyCarsGridView;
    private Button moreButton;
    /**
     * The host activity. Assigned in onAttach and used for navigation, dialogs and update notices.
     */
    public TicketsFragmentListener callback;
    public View view;
    private ImageButton contactHotelButton;
    private ImageView drawableCircle;

    /**
     * Main-thread handler that re-enables the search button after its one-second lock.
     */
    final Handler handler = new Handler();
    /**
     * Upload tasks for offline photos. Slots are reused by index, and a new pass starts only when
     * every task already here has finished.
     */
    private ArrayList<OfflinePhotoTask> photoTasks = new ArrayList<>();

    /**
     * Collects every Rx subscription made by the pending-bags methods. Disposed in onDestroy so
     * that results stop being delivered to a destroyed fragment.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Shows a dialog offering to open the airplane mode settings, together with the notification
     * sound. It is removed from offlinePopupHandler on destroy and on logout.
     */
    private Runnable offlinePopupRunnable = new Runnable() {

        @Override
        public void run() {

            // The static activity reference is used for the dialog and settings screen; nothing
            // happens when it is gone.
            if (MainScreenActivity._instance != null) {
                final CustomDialogFragment frag = new CustomDialogFragment(3, MainScreenActivity.getResString(R.string.offline_mode), MainScreenActivity.getResString(R.string.offline_mode_airplane_message), MainScreenActivity.getResString(R.string.yes), MainScreenActivity.getResString(R.string.no), new CustomDialogFragment.CustomDialogFragmentCallback() {
                    @Override
                    public void onYesClicked() {
                        Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                        MainScreenActivity._instance.startActivity(intent);
                    }

                    @Override
                    public void onNoClicked() {

                    }

                    @Override
                    public void on3rdClicked() {

                    }

                    @Override
                    public void onClose() {

                    }
                }, 0);
                // The dialog is shown only after the sound has started. If getting or playing the
                // sound throws, the dialog is skipped and the scheduled flag is cleared, the same
                // as on destroy and logout.
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(MainScreenActivity._instance.getApplicationContext(), notification);
                    r.play();
                    MainScreenActivity._instance.handleDialog(frag, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    scheduledPopup = false;
                }
            }

        }
    };
    /**
     * Marks that offlinePopupRunnable is pending; it is cleared whenever the runnable is removed.
     */
    private static boolean scheduledPopup = false;
    private static Handler offlinePopupHandler = new Handler();
    /**
     * Saves the company data. It is replaced on every attach so that only one save task is
     * scheduled on the shared saveConfigTimer.
     */
    private static TimerTask saveConfigRunnable;
    private Handler mHandler = new Handler();
    /**
     * Redraws the grid cells and advances the shared CAR_STATUSES_INDEX every 3 seconds, and makes
     * sure the honk is running. The redraw happens only when lost keys or the bellman module is
     * enabled; otherwise the loop just reschedules itself.
     */
    private Runnable refreshViewR = new Runnable() {
        public void run() {
            Thread.currentThread().setName("refreshView");
            long start = mStartTime;
            long mills = SystemClock.uptimeMillis() - start;

            if (carsGridView != null && (CompanyData.isLostKeys() || CompanyData.isBellmanModuleEnabled())) {
                // The index wraps before it is incremented, so 1001 becomes 0 and then 1. After
                // the first wrap it cycles through 1 to 1001.
                if (Config.CAR_STATUSES_INDEX > 1000) Config.CAR_STATUSES_INDEX = 0;

                carsGridView.invalidateViews();
                Config.CAR_STATUSES_INDEX++;
                try {
                    MainScreenActivity._instance.startHonkIfNotRunning();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            //do something periodically
            mHandler.postAtTime(this, start + mills + 3000);
        }
    };
    /**
     * When true, the next onResume opens the arrival screen and clears the flag.
     */
    private boolean offlineDialogClosed = false;
    private long offlineRequestId = 0;
    /**
     * Reacts to employee list broadcasts. The registered flag means repeated register calls from
     * onAttach add only one registration, and unregister in onDestroy does nothing without an
     * earlier register.
     */
    private EmployeeUpdateReceiver empListReceiver = new EmployeeUpdateReceiver() {

        boolean registered = false;

        @Override
        public void onEmployeeListUpdatePreExecute() {

        }

        @Override
        public void onEmployeeListUpdateSuccess() {

            // Prefers the static activity instance and falls back to the attached activity when it
            // is a MainScreenActivity.
            if (MainScreenActivity._instance != null)
                MainScreenActivity._instance.startHonkIfNotRunningForRequested();
            else if (getActivity() != null && getActivity() instanceof MainScreenActivity) {
                ((MainScreenActivity) getActivity()).startHonkIfNotRunningForRequested();
            }

            //Jezeli wszyscy wylogowani to idzie login
            if (CompanyData.getActiveEmployees().size() == 0) {
                Log.v("Logout", "ticketFragment activeEmployees 0");
                onGetCarListLogout();
                CompanyData.setDoNotLogout(false);
            } else if (CompanyData.getActiveEmployees().size() == 1) {
                // With exactly one active employee, the session pin and employee id follow that
                // employee. An empty pin or an id of 0 or less is not copied, so the previous
                // value stays. Two or more active employees change nothing.
                ModelEmployee empl = CompanyData.getActiveEmployees().get(0);
                if (!TextUtils.isEmpty(empl.pin)) {
                    CompanyData.setPin(empl.pin);
                }
                if (empl.id > 0) {
                    CompanyData.setEmployeeId(Long.toString(empl.id));
                }
            }
        }

        @Override
        public void register(Context context) {
            if (!registered) {
                registered = true;
                super.register(context);
            }
        }

        @Override
        public void unregister(Context context) {
            if (registered) {
                registered = false;
                super.unregister(context);
            }
        }

    };
    /**
     * Rebuilds the payment statistics strip on each statistics broadcast. Registered in onResume
     * and unregistered in onPause; a NullPointerException from the rebuild is only logged.
     */
    private StatisticsReceiver statisticsReceiver = new StatisticsReceiver() {

        @Override
        public void updateStatistics() {
            try {
                refreshPaymentsStatictics();
            } catch (NullPointerException e) {
                Log.e("StatisticsReceiver", "Refresh payment statistics problem");
            }
        }

    };
    /**
     * java.util.Observer on DatabaseHelper.pendingBagsObservable. Observable notifies on the
     * caller's thread, so the reload is posted to the UI thread. It is attached in onResume and
     * detached in onPause.
     */
    private Observer pendingBagsObserver = new Observer() {

        @Override
        public void update(Observable o, Object arg) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getPendingBagsList();
                }
            });
        }
    };
    /**
     * Shows or hides the new-hotel-message marker: on the fragment's own button when the layout
     * has one, otherwise through the statistic fragment. The flag is also stored in CompanyData so
     * that onCreateView can restore the button's state.
     */
    private HotelChatNewMessageReceiver hotelChatNewMessageReceiver = new HotelChatNewMessageReceiver() {

        @Override
        public void onNewHotelMessage() {
            CompanyData.setNewHotelMessage(true);
            MainScreenActivity._instance.startHonk();
            if (contactHotelButton != null) {
                contactHotelButton.setVisibility(View.VISIBLE);
            } else {
                statisticFragment.setNewHotelMessage(true);
            }
        }

        @Override
        public void onResetNewMessage() {
            CompanyData.setNewHotelMessage(false);
            if (contactHotelButton != null) {
                contactHotelButton.setVisibility(View.GONE);
            } else {
                statisticFragment.setNewHotelMessage(false);
            }
        }
    };
    /**
     * Static timer for the periodic company data save. onAttach cancels and re-creates it;
     * onDestroy cancels it.
     */
    private  static Timer saveConfigTimer = new Timer();

    /**
     * Before attach, getActivity() returns null. The cast therefore yields a null callback and the
     * catch does not run; onAttach assigns the real listener.
     */
    public TicketsFragment() {
        try {
            // Make sure that container activity implement the callback interface
            callback = (TicketsFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnTicketSelectedListener");
        }
    }

    public TicketsFragmentListener getCallback() {
        return callback;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        empListReceiver.register(getActivity());
        hotelChatNewMessageReceiver.register(getActivity());

        // Dialogs found by tag, a running GetCarList task and ClockFragment are given this
        // instance as their callback, so their results reach the fragment that is attached now.
        MoreFragment mf = (MoreFragment) getActivity().getSupportFragmentManager().findFragmentByTag("more");
        if (mf != null) {
            mf.updateCallback(this);
        }
        TransferTicketsFragment tt = (TransferTicketsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("transferFragment");
        Log.v("TicketsFragment", "transferFragment " + tt);

        if (tt != null) {
            tt.updateCallback(this);
        }

        if (taskGetCarList != null) {
            taskGetCarList.updateCallback(this);
        }

        ClockFragment.updateCallback(this);

        try {
            // Make sure that container activity implement the callback interface
            callback = (TicketsFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement TicketsFragmentListener, HideSearchFragmentCallback");
        }
        // The old timer and task are cancelled before new ones are created: a cancelled Timer
        // cannot be scheduled again, and the static timer may still run a task from an earlier
        // attach.
        if (saveConfigTimer != null) {
            saveConfigTimer.cancel();
            saveConfigTimer = null;

        }
        if (saveConfigRunnable != null) {
            saveConfigRunnable.cancel();
            saveConfigRunnable = null;

        }
        saveConfigRunnable = new TimerTask() {
            @Override
            public void run() {
                ConfigDatabaseHelper.getInstance(MainScreenActivity._instance).saveCompanyData();
            }
        };

            saveConfigTimer = new Timer();
                // The first save runs 30 seconds after attach and then every 120 seconds at a
                // fixed rate, on the Timer's own background thread.
                saveConfigTimer.scheduleAtFixedRate(saveConfigRunnable, 30000, 120000);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resets the refresh loop marker so that onResume starts refreshViewR for this instance.
        mStartTime = 0;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("onActivityResult", "requestCode: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After a restore, the adapter is rebuilt at once from the shared lists for the newly
        // inflated grid. On a fresh start it stays null until the first car list arrives.
        if (savedInstanceState == null) {
            carsGridViewAdapter = null;
        } else {
            try {
                carsGridViewAdapter = null;
                setDataCarsList();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        buttonAddCar.setOnClickListener(v -> ((MainScreenActivity) getActivity()).openArrival());

        // The button shows the baggage label only when the bellman module is on and the employee
        // has the bellman role; otherwise it shows the arrival label.
        buttonAddCar.setText(CompanyData.isBellmanModuleEnabled() && CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId() ? R.string.baggage_bag : R.string.header_arrival);
        searchBtn.setOnClickListener(v -> {
            Config.fromTezCardScan = false;
            long mills = System.currentTimeMillis();
            Log.v("search", "start");
            MainScreenActivity._instance.toggleSearch();
            searchBtn.setEnabled(false);
            // The button is disabled for one second so that a quick second tap cannot toggle the
            // search straight back.
            handler.postDelayed(() -> searchBtn.setEnabled(true), 1000);
            long end = System.currentTimeMillis();
            Log.v("search", "end " + ((double) (end - mills) / 1000.0));
        });

        if (pendingBagsBtn != null) {
            // The request goes through the activity, so the activity's onActivityResult receives
            // code 87, not this fragment's.
            pendingBagsBtn.setOnClickListener(v -> getActivity().startActivityForResult(new Intent(getActivity(), PendingBagsActivity.class), 87));
        }

        moreButton.setOnClickListener(v -> callback.onMore(TicketsFragment.this));

        statisticFragment = new StatisticFragment();
        // The lookup replaces the instance created on the line above. It is null when the activity
        // has no fragment with this id.
        statisticFragment = (StatisticFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.statistic_fragment);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_tickets,
                container,
                false);

        // Layout variants differ, so optional views such as this header and the hotel chat button
        // are null-checked before use.
        if (view.findViewById(R.id.headerWelcomeTo) != null) {
            Utils.textViewGradient((TextView) view.findViewById(R.id.headerWelcomeTo));
        }


        moreButton = (Button) view.findViewById(R.id.moreButton);
        drawableCircle = (ImageView) view.findViewById(R.id.drawableCircle);


        buttonAddCar = (Button) view.findViewById(R.id.buttonAddCar);

        contactHotelButton = (ImageButton) view.findViewById(R.id.contactHotelButton);

        // The hotel chat button is wired only for hotel locations. Its visibility is restored from
        // the stored new-message flag.
        if (contactHotelButton != null) {
            if (CompanyData.getLocationType() == CompanyData.LOCATION_TYPE.HOTEL) {
                contactHotelButton.setVisibility(CompanyData.isNewHotelMessage() ? View.VISIBLE : View.GONE);
                contactHotelButton.setOnClickListener(v -> startActivity(new Intent(MainScreenActivity._instance, HotelChatActivity.class)));
            }
        }

        // Hands-free shopping with the bellman module, for a bellman or for a valet allowed the
        // bellman role, uses the small search button plus the pending bags button and loads the
        // pending bags state. Otherwise the full-size search button is used and both small buttons
        // are hidden.
        if (CompanyData.isHandsFreeShoppingEnabled()
                && CompanyData.isBellmanModuleEnabled()
                && (CompanyData.isValetWithBellmanRoleEnabled() || CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId())
                ) {
            searchBtn = view.findViewById(R.id.searchBtnSmall);
            pendingBagsBtn = (ImageButton) view.findViewById(R.id.pendingBagsBtnSmall);
            searchBtn.setVisibility(View.VISIBLE);
            pendingBagsBtn.setVisibility(View.VISIBLE);
            view.findViewById(R.id.searchBtn).setVisibility(View.GONE);
            getPendingBagsList();
        } else {
            searchBtn = view.findViewById(R.id.searchBtn);
            view.findViewById(R.id.searchBtnSmall).setVisibility(View.GONE);
            view.findViewById(R.id.pendingBagsBtnSmall).setVisibility(View.GONE);
        }

        carsGridView = (GridView) view.findViewById(R.id.carGridView);
        carsGridView.setSelector(android.R.color.transparent);
        emptyCarsGridView = (RelativeLayout) view.findViewById(android.R.id.empty);
        carsGridView.setEmptyView(emptyCarsGridView);
        paymentsStats = (LinearLayout) view.findViewById(R.id.paymentsStats);

        slidingDrawer = (SlidingDrawer) view.findViewById(R.id.slidingDrawer1);
        // On phones, the drawer content takes the dark or white background that matches the theme.
        if (MainScreenActivity.smartphone) {
            Resources res = getResources();


            int kolor;
            if (Config.THEME == R.style.Theme_Dark)
                kolor = res.getColor(R.color.szary_tlo);
            else
                kolor = res.getColor(R.color.white);

            View t = slidingDrawer.findViewById(R.id.content);
            if (t != null)
                t.setBackgroundColor(kolor);
        }

        // Builds the statistics strip now that paymentsStats and slidingDrawer are bound.
        refreshPaymentsStatictics();

        layoutInflater = (LayoutInflater) getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // New arrivals cannot be added from this screen when a cashier is available or the area is
        // key controlled.
        if (CompanyData.getCashierAvailable() || CompanyData.isAreaKeyControlled()) {
            buttonAddCar.setVisibility(View.GONE);
        }

        // In both themes the hover background is used while any search filter is active (text,
        // service or only-paid); only the idle background differs between the themes.
        if (Config.getTheme() == R.style.Theme_Dark) {
            if (CompanyData.getSearchString().length() > 0 || CompanyData.getSearchService() != 0 || CompanyData.isSearchOnlyPaid()) {
                searchBtn.setBackgroundResource(R.drawable.button_menu_hover);
            } else {
                searchBtn.setBackgroundResource(R.drawable.button_m);
            }
        } else {
            if (CompanyData.getSearchString().length() > 0 || CompanyData.getSearchService() != 0 || CompanyData.isSearchOnlyPaid()) {
                searchBtn.setBackgroundResource(R.drawable.button_menu_hover);
            } else {
                searchBtn.setBackgroundResource(R.drawable.light_button_small);
            }
        }


        TextView headerText = (TextView) emptyCarsGridView.findViewById(R.id.textView);
        ProgressBar progressBar = (ProgressBar) emptyCarsGridView.findViewById(R.id.progressBar);


        // Empty-view text on restore: search text with a loaded list means no match. A loaded list
        // shows either no cars or the parked count. No list yet keeps the loading spinner. A fresh
        // start always shows the spinner.
        if (savedInstanceState != null) {
            if (CompanyData.getSearchString().length() > 0 && CompanyData.getInstance().cars != null) {
                headerText.setText(getString(R.string.find_no_car));
            } else {
                if (CompanyData.getInstance().cars != null) {
                    int cars = CompanyData.getParkedCarsCount();
                    boolean all = false;
                    if (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
                        all = SharedPreferencesUtils.readShowAllBags(getActivity()) == 1;
                    } else {
                        all = SharedPreferencesUtils.readShowAllCars(getActivity()) == 1;
                    }
                    // Example: 4 parked cars with the show-all setting off give the cars_parked
                    // text formatted with 4. With show-all on, or with 0 parked, the text is
                    // no_car.
                    if (all || cars <= 0) {
                        progressBar.setVisibility(View.GONE);
                        headerText.setText(getString(R.string.no_car));
                    } else {
                        progressBar.setVisibility(View.GONE);
                        headerText.setText(String.format(getString(R.string.cars_parked), cars));
                    }
                } else {
                    Log.v("TicketsFragment", "progressBar.setVisibility(View.VISIBLE);1");
                    progressBar.setVisibility(View.VISIBLE);
                    headerText.setText(getString(R.string.loading_car_list));
                }
            }
        } else {
            Log.v("TicketsFragment", "progressBar.setVisibility(View.VISIBLE);2");
            progressBar.setVisibility(View.VISIBLE);
            headerText.setText(getString(R.string.loading_car_list));
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Server crash events reach this fragment only between onStart and onStop, where the
        // matching unregister happens.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reserves room at the bottom for an overlay of the given height. Nothing happens until the
     * view, the grid and the adapter all exist.
     */
    public void setBottomMargin(int margin) {
        if (view != null && carsGridViewAdapter != null && carsGridView != null && MainScreenActivity.smartphone == false) {
            // Tablet: 15 dp on both sides, 5 dp at the top and margin plus 15 dp at the bottom;
            // the selected tile is then scrolled back into view.
            int left = Utils.convertDpToPixel(15f, getActivity());
            int top = Utils.convertDpToPixel(5f, getActivity());
            int right = left;
            int bottom = margin + left;
            view.setPadding(left, top, right, bottom);
            Log.v("setBottomMargin", "margin: " + bottom + " view " + view.getPaddingBottom());

            scrollToSelection();
        } else if (view != null && carsGridViewAdapter != null && carsGridView != null && MainScreenActivity.smartphone == true) {

            // Phone: the grid's own bottom margin shrinks by the overlay height but never below 0.
            // For example, a 60 px dimension and a 20 px margin leave 40 px, while a 70 px margin
            // leaves 0. The content area gets the margin as bottom padding.
            int bottom = getResources().getDimensionPixelSize(R.dimen.tickets_margin_bottom);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) carsGridView.getLayoutParams();
            params.bottomMargin = margin < bottom ? bottom - margin : 0;
            carsGridView.setLayoutParams(params);

            view.findViewById(R.id.rlContent).setPadding(0, 0, 0, margin);
            view.invalidate();

        }
    }

    public void scrollToSelection() {

        // getPosition returns -1 when the selected car is not in the adapter. getItem(-1) then
        // throws into the empty catch, so nothing scrolls; the same happens when the grid has no
        // children yet.
        int position = carsGridViewAdapter.getPosition(TicketInfoFragment.carData);
        try {
            final String scrollBlock = carsGridViewAdapter.getItem(position).getTicketNo();
            int first = carsGridView.getFirstVisiblePosition();
            int last = carsGridView.getLastVisiblePosition();
            // The column count comes from the first visible child. A 900 px grid with 300 px tiles
            // gives 3 columns; a zero tile width or a zero result falls back to 1.
            int itemWidth = carsGridView.getChildAt(0).getMeasuredWidth();
            int columns = 1;
            if (itemWidth > 0) {
                columns = carsGridView.getWidth() / itemWidth;
            }
            columns = columns == 0 ? 1 : columns;
            // For position 7 and 3 columns this is ceil(7/3) = 3. A result of 0 is raised to 1, so
            // the later divisions by rows never divide by zero.
            int rows = (int) Math.ceil(position / (double) columns);
            rows = (int) Math.ceil(rows) == 0 ? 1 : (int) Math.ceil(rows);
            int startScrolling = ((position - last) / rows) * carsGridView.getChildAt(0).getHeight();

            Log.v("setBottomMargin", "position " + position + " startScrolling " + startScrolling + "; row " + rows + "; first " + first);

            // There is no scroll for the first tile, or when the selected ticket number equals
            // Config.scrollBlock.
            if (position > 0 && !Config.scrollBlock.equals(scrollBlock)) {


                final int row1 = rows;
                final int columns1 = columns;
                // Runs later on the UI thread, using the first and last visible positions captured
                // before posting.
                carsGridView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (position <= first || position >= last) { //nie scrolluj jeśli widać kafelek
                            int oldY = carsGridView.getScrollY();
                            int row = (int) oldY / carsGridView.getChildAt(0).getHeight();
                            int oldOff = oldY - row * carsGridView.getChildAt(0).getHeight();

                            Log.v("setBottomMargin", "oldY " + oldY + "; row " + row + "; oldOff " + oldOff + "; height " + carsGridView.getChildAt(0).getHeight());
                            row = (position - last) / row1;
                            int height = carsGridView.getChildAt(0).getHeight();
                            row = row / height;
                            int off = (position - last) / row1 - row * carsGridView.getChildAt(0).getHeight();

                            Log.v("setBottomMargin", "off " + off + "; row " + row + "; position " + position + "; lastVisible " + last + "; row1 " + row1);

                            int columns = columns1;

                            // setSelection brings the tile into view, and scrollBy then shifts by
                            // the difference between the computed in-row offset and the previous
                            // one.
                            carsGridView.setSelection(position);
                            carsGridView.scrollBy(0, off - oldOff);
                        }
                    }
                });
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onResume() {
        // Paired with the unregister in onPause, so statistics broadcasts are handled only while
        // resumed.
        statisticsReceiver.register(getActivity());

        if (offlineDialogClosed) {
            ((MainScreenActivity) getActivity()).openArrival();
            offlineDialogClosed = false;
        }

        // Excessive-limit mode: the WCB counts reset once, at the next business-day start, which
        // is computed in the location time zone from the server clock.
        if (CompanyData.isExcessiveLimitEnabled()) {
            if (timerExcessiveWCB != null) {
                timerExcessiveWCB.cancel();
                timerExcessiveWCB = null;
            }

            timerExcessiveWCB = new Timer();

            Calendar c = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
            c.setTimeInMillis(DateUtils.getCurrentServerTimeMillis());

            // The day is advanced before the hour is set. For example, at 22:40 with a start hour
            // of 6 the reset fires at 06:00 the next morning.
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, CompanyData.getStartDayHour());
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            Date d = new Date(c.getTimeInMillis());

            TimerTask t = new TimerTask() {
                @Override
                public void run() {
                    for (CarData car : CompanyData.getInstance().cars) {
                        car.setWcbCount(0);
                    }
                }
            };

            timerExcessiveWCB.schedule(t, d);
            Log.v(TAG, "excessiveWCB scheduled " + d);
        }

        // refreshViewR starts only once per resume cycle and only when car statuses are enabled.
        // Removing pending callbacks first keeps a single copy queued.
        if (mStartTime == 0L) {
            mStartTime = System.currentTimeMillis();
            mHandler.removeCallbacks(refreshViewR);
            if (CompanyData.isCarStatusesEnable())
                mHandler.post(refreshViewR);
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Polls immediately and then every 5 seconds on the Timer's thread. The database instance
        // is created first if it is still missing.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (CompanyData.getDatabaseInstance() == null) {
                    CompanyData.setDatabaseInstance(getContext());
                }
                // A new download starts only after the previous timer-started one has finished, so
                // a slow response is not duplicated.
                if (taskGetCarList == null || taskGetCarList.getStatus() == AsyncTask.Status.FINISHED) {
                    taskGetCarList = new GetCarList(TicketsFragment.this);
                    taskGetCarList.execute();
                }


            }
        }, 0, 5000);

        if (timerOfflineRequest != null) {
            timerOfflineRequest.cancel();
            timerOfflineRequest = null;
        }
        // Drains the offline queues immediately and then every 6 seconds: first stored requests,
        // then stored photos.
        timerOfflineRequest = new Timer();
        timerOfflineRequest.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (tasks == null) {
                    tasks = new ArrayList<OfflineRequest>();
                }
                // allFinished becomes false when any non-null task has not FINISHED. For an empty
                // batch allSuccess stays null, so the batch size is kept. Otherwise it is false if
                // any finished task failed and true when none did.
                boolean allFinished = true;
                Boolean allSuccess = null;
                if (tasks.size() == 0) {
                    allFinished = true;
                } else {
                    for (OfflineRequest r : tasks) {
                        if (r == null || r.getStatus() == AsyncTask.Status.FINISHED) {
                            continue;
                        }
                        allFinished = false;
                        break;
                    }
                    for (OfflineRequest r : tasks) {
                        if (r != null && r.getStatus() == AsyncTask.Status.FINISHED) {
                            if (!r.isSuccess())
                                allSuccess = false;
                        } else
                            continue;

                    }
                    if (allSuccess == null) {
                        allSuccess = true;
                    }
                }
                if (allFinished) {

                    // grow the batch size after a fully successful batch, shrink it after a failure
                    if (allSuccess != null && allSuccess.booleanValue()) {
                        // Example: on success 8 becomes 16 and 100 becomes 128, the cap. On
                        // failure 8 becomes 4 and 1 stays 1.
                        Config.MAX_REQUEST_SEND_COUNT = Config.MAX_REQUEST_SEND_COUNT * 2 <= 128 ? Config.MAX_REQUEST_SEND_COUNT * 2 : 128;
                    } else if (allSuccess != null) {
                        Config.MAX_REQUEST_SEND_COUNT = Config.MAX_REQUEST_SEND_COUNT / 2 < 1 ? 1 : Config.MAX_REQUEST_SEND_COUNT / 2;
                    }

                    tasks.clear();
                    // Loads up to MAX_REQUEST_SEND_COUNT stored requests ordered by wait time and
                    // starts one OfflineRequest for each. The next tick then waits until this
                    // whole batch has finished.
                    List<ModelOfflineRequest> morList = DatabaseHelper.getInstance(getActivity()).getTopOfflineRequestsOrderByWaitTime(Config.MAX_REQUEST_SEND_COUNT, DatabaseHelper.getInstance(getActivity()), getActivity());

                    Log.v("OFFLINE_TEST", "morList size " + (morList != null ? morList.size() : "null"));
                    Log.v("OFFLINE_TEST", "TOP X, X = " + Config.MAX_REQUEST_SEND_COUNT);
                    if (morList != null && morList.size() > 0) {

                        int index = 0;
                        for (ModelOfflineRequest requestInQueue : morList) {
                            Log.v("OFFLINE_TEST", "sending " + requestInQueue.getDbId() + " carId " + requestInQueue.getCarId());
                            if (index >= tasks.size()) {
                                tasks.add(null);
                            }
                            tasks.set(index, new OfflineRequest(getActivity(), requestInQueue));
                            tasks.get(index).execute();


                            index++;
                        }

                    } else {
                        // An empty queue resets the tracked request id to 0.
                        offlineRequestId = 0;
                    }
                }

                // Photos follow the same rule: a new pass starts only when every photo task from
                // the earlier pass has finished.
                allFinished = true;
                if (photoTasks.size() == 0) {
                    allFinished = true;
                } else {
                    for (AsyncTask r : photoTasks) {
                        if (r == null || r.getStatus() == AsyncTask.Status.FINISHED) {
                            continue;
                        }
                        allFinished = false;
                        break;
                    }
                }

                if (allFinished) {
                    int index = 0;
                    List<ModelOfflinePhoto> offlinePhotoList = DatabaseHelper.getInstance(getActivity()).getAllOfflinePhotos();

                    Log.v("OFFLINE_TEST", "offline photos size " + (offlinePhotoList != null ? offlinePhotoList.size() : "null"));
                    if (offlinePhotoList != null) {
                        for (ModelOfflinePhoto photo : offlinePhotoList) {
                            // Only photos whose canSend() is true are sent. Type 0 starts a
                            // payment photo upload, 1 a check-in signature, 2 a client photo and 3
                            // a baggage photo.
                            if (photo.canSend()) {
                                Log.v("OFFLINE_TEST", "sending photo " + photo.getDbId() + " file " + photo.getFilePath() + ": objectId " + photo.getModelObjectId() + "; photoType " + photo.getPhotoType());
                                if (index >= photoTasks.size()) {
                                    photoTasks.add(null);
                                }
                                if (photo.getPhotoType() == 0) {
                                    photoTasks.set(index, new PutCarPaymentPhoto(photo, getActivity().getApplicationContext()));
                                } else if (photo.getPhotoType() == 1) {
                                    photoTasks.set(index, new PutCarCheckInFileSignature(photo, null));
                                } else if (photo.getPhotoType() == 2) {
                                    photoTasks.set(index, new PutCarClientPhoto(photo, null));
                                } else if (photo.getPhotoType() == 3) {
                                    photoTasks.set(index, new PutCarBaggagePhoto(photo));
                                }
                                photoTasks.get(index).execute();


                                index++;
                            }
                        }
                    }

                }
            }
        }, 0, 6000);

        // Pending bag changes in the database reach the UI only between onResume and onPause.
        DatabaseHelper.pendingBagsObservable.addObserver(pendingBagsObserver);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Undoes onAttach and onResume: receivers, the car list task, every static timer, the
        // offline popup and the Rx subscriptions. The statistics receiver is left to onPause.
        empListReceiver.unregister(getActivity());
        hotelChatNewMessageReceiver.unregister(getActivity());
        if (taskGetCarList != null) {
            taskGetCarList.cancel(true);
            taskGetCarList = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerOfflineRequest != null) {
            timerOfflineRequest.cancel();
            timerOfflineRequest = null;
        }

        if (offlinePopupHandler != null) {
            offlinePopupHandler.removeCallbacks(offlinePopupRunnable);
            scheduledPopup = false;
        }

        if (timerExcessiveWCB != null) {
            timerExcessiveWCB.cancel();
            timerExcessiveWCB = null;
        }

        if (saveConfigTimer != null) {
            saveConfigTimer.cancel();
            saveConfigTimer = null;

        }

        //unsubscribe
        disposables.dispose();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops the 3-second refresh and resets mStartTime so that the next onResume restarts it.
        // The polling and offline timers keep running until stopUpdateCarList or onDestroy.
        statisticsReceiver.unregister(getActivity());
        mHandler.removeCallbacks(refreshViewR);
        mStartTime = 0L;
        DatabaseHelper.pendingBagsObservable.deleteObserver(pendingBagsObserver);
        super.onPause();
    }

    /**
     * Cancels the car list task and both polling timers but leaves the WCB reset and config save
     * timers. A later onResume re-creates the polling timers.
     */
    public void stopUpdateCarList() {
        if (taskGetCarList != null) {
            taskGetCarList.cancel(true);
            taskGetCarList = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerOfflineRequest != null) {
            timerOfflineRequest.cancel();
            timerOfflineRequest = null;
        }
    }

    /**
     * Creates the adapter on first use and otherwise patches it through updateAdapter(boolean),
     * then refreshes the details pane and the click handler. Until onCreateView has set
     * layoutInflater, the adapter is left untouched.
     */
    private void setDataCarsList(boolean isBeforeGetCarList) throws Exception {
        Log.v("TicketsFragment", "setDataCarList update " + isBeforeGetCarList);
        if (layoutInflater != null) {
            if (carsGridViewAdapter == null) {
                Log.v("notyfi", "adapter == null");
                // getCarsAdapter2 builds the adapter over the shared car lists. The empty view is
                // attached again so that the grid shows it whenever the adapter is empty.
                carsGridViewAdapter = CompanyData.getCarsAdapter2(getActivity().getApplicationContext(), layoutInflater);
                carsGridView.setAdapter(carsGridViewAdapter);
                carsGridView.setEmptyView(emptyCarsGridView);
                carsGridView.invalidateViews();
                carsGridViewAdapter.notifyDataSetChanged();
            } else {
                Log.v("notyfi", "update adapter");
                updateAdapter(isBeforeGetCarList);
            }
        }

        // If the car shown in the details pane is no longer in the list, the pane is cleared.
        if (TicketInfoFragment.carData != null && CompanyData.getCarById(TicketInfoFragment.carData.getId()) == null && MainScreenActivity._instance != null && MainScreenActivity._instance.carInfoFragment != null) {
            MainScreenActivity._instance.carInfoFragment.noCarSelected();
        }

        // The handler indexes carsRequestedArray by grid position, so the adapter must list cars
        // in that array's order.
        AdapterView.OnItemClickListener ticketPressed = (parent, view, position, id) -> {
            long mills = System.currentTimeMillis();
            carsGridView.invalidateViews();

            Log.v("wydajn", "ticketPressed ");

            CarData carData = CompanyData.getInstance().carsRequestedArray.get(position);
            carData.setLastActionTime(DateUtils.getCurrentServerTimeMillis());
            Log.v("blue ticket", "ticketPressed2");
            callback.onTicketPressed(carData,false);

            // On phones, an open drawer closes once a car is selected. On tablets, either the
            // search window or the search panel closes, depending on whether a search is active.
            if (MainScreenActivity.selectedCar != null && MainScreenActivity.smartphone && slidingDrawer != null && slidingDrawer.isOpened()) {
                openOrHideDrawer();
            } else if (MainScreenActivity.smartphone == false && CompanyData.isSearch()) {
                MainScreenActivity._instance.closeSearchWindow();
            } else if (MainScreenActivity.smartphone == false && !CompanyData.isSearch()) {
                MainScreenActivity._instance.closeSearch(false);
            }
            long mills2 = System.currentTimeMillis();
            Log.v("wydajn", "ticketPressed end  " + ((double) (mills2 - mills) / 1000.0));
        };
        carsGridView.setOnItemClickListener(ticketPressed);

        // With requested cars waiting and no car selected, the grid scrolls back to the top.
        if (CompanyData.getRequestedCars() > 0 && MainScreenActivity.selectedCar == null) {
            carsGridView.scrollTo(0, 0);
        }
    }

    /**
     * Same as the boolean version, except that an existing adapter is always fully reloaded
     * through updateAdapter(), which refreshes CompanyData's car lists first. Used after a restore
     * and by search.
     */
    protected void setDataCarsList() throws Exception {
        Log.v("TicketsFragment", "setDataCarList");
        if (layoutInflater != null) {
            if (carsGridViewAdapter == null) {
                Log.v("notyfi", "adapter == null");
                carsGridViewAdapter = CompanyData.getCarsAdapter2(getActivity().getApplicationContext(), layoutInflater);
                carsGridView.setAdapter(carsGridViewAdapter);
                carsGridView.setEmptyView(emptyCarsGridView);
                carsGridView.invalidateViews();
                carsGridViewAdapter.notifyDataSetChanged();
            } else {
                Log.v("notyfi", "update adapter");
                updateAdapter();

            }
        }

        if (TicketInfoFragment.carData != null && CompanyData.getCarById(TicketInfoFragment.carData.getId()) == null && MainScreenActivity._instance != null && MainScreenActivity._instance.carInfoFragment != null) {
            MainScreenActivity._instance.carInfoFragment.noCarSelected();
        }

        AdapterView.OnItemClickListener ticketPressed = (parent, view, position, id) -> {
            long mills = System.currentTimeMillis();
            carsGridView.invalidateViews();

            Log.v("wydajn", "ticketPressed ");

            CarData carData = CompanyData.getInstance().carsRequestedArray.get(position);
            carData.setLastActionTime(DateUtils.getCurrentServerTimeMillis());
            Log.v("blue ticket", "ticketPressed2");
            callback.onTicketPressed(carData,false);

            if (MainScreenActivity.selectedCar != null && MainScreenActivity.smartphone && slidingDrawer != null && slidingDrawer.isOpened()) {
                openOrHideDrawer();
            } else if (MainScreenActivity.smartphone == false && CompanyData.isSearch()) {
                MainScreenActivity._instance.closeSearchWindow();
            } else if (MainScreenActivity.smartphone == false && !CompanyData.isSearch()) {
                MainScreenActivity._instance.closeSearch(false);
            }
            long mills2 = System.currentTimeMillis();
            Log.v("wydajn", "ticketPressed end  " + ((double) (mills2 - mills) / 1000.0));
        };
        carsGridView.setOnItemClickListener(ticketPressed);

        if (CompanyData.getRequestedCars() > 0 && MainScreenActivity.selectedCar == null) {
            carsGridView.scrollTo(0, 0);
        }
    }

    /**
     * With about2Load true, CompanyData's lists are refreshed and the adapter is refilled, storing
     * each car's minute counter. With false, only cars whose minute counter changed are moved and
     * automatic hotel checkout runs, with one re-sort when anything changed.
     */
    public void updateAdapter(boolean about2Load) {
        long mills = DateUtils.getCurrentServerTimeMillis();

        if (about2Load) { //aktualizacja listy aut do najnowszej jaka jest w pamieci i zastapienie nowa
            CompanyData.updateCars(getActivity());
        }

        // Here the details pane is cleared only if its car is in neither the main list nor the
        // queued list.
        if (TicketInfoFragment.carData != null && CompanyData.getCarById(TicketInfoFragment.carData.getId()) == null && CompanyData.getQueuedCarById(TicketInfoFragment.carData.getId()) == null && MainScreenActivity._instance != null && MainScreenActivity._instance.carInfoFragment != null) {
            MainScreenActivity._instance.carInfoFragment.noCarSelected();
        }

        if (about2Load) {
            if (carsGridViewAdapter != null) {
                carsGridViewAdapter.clear();
                // lastMinutes is recorded at load so that the light update below can detect a
                // change in staysForMinutes.
                for (CarData car : CompanyData.getInstance().carsRequestedArray) {
                    car.updateTicketState();
                    carsGridViewAdapter.add(car);
                    car.lastMinutes = car.staysForMinutes();
                }
                carsGridViewAdapter.notifyDataSetChanged();

            } else {

                // Same adapter and click setup as setDataCarsList, for the case where no adapter
                // exists yet.
                carsGridViewAdapter = CompanyData.getCarsAdapter2(getActivity().getApplicationContext(), layoutInflater);
                carsGridView.setAdapter(carsGridViewAdapter);
                carsGridView.setEmptyView(emptyCarsGridView);
                carsGridView.invalidateViews();
                carsGridViewAdapter.notifyDataSetChanged();

                AdapterView.OnItemClickListener ticketPressed = (parent, view, position, id) -> {
                    long mills1 = DateUtils.getCurrentServerTimeMillis();
                    carsGridView.invalidateViews();

                    Log.v("wydajn", "ticketPressed ");

                    CarData carData = CompanyData.getInstance().carsRequestedArray.get(position);
                    carData.setLastActionTime(DateUtils.getCurrentServerTimeMillis());
                    Log.v("blue ticket", "ticketPressed2");
                    callback.onTicketPressed(carData,false);

                    if (MainScreenActivity.selectedCar != null && MainScreenActivity.smartphone && slidingDrawer != null && slidingDrawer.isOpened()) {
                        openOrHideDrawer();
                    } else if (MainScreenActivity.smartphone == false && CompanyData.isSearch()) {
                        MainScreenActivity._instance.closeSearchWindow();
                    } else if (MainScreenActivity.smartphone == false && !CompanyData.isSearch()) {
                        MainScreenActivity._instance.closeSearch(false);
                    }
                    long mills2 = DateUtils.getCurrentServerTimeMillis();
                    Log.v("wydajn", "ticketPressed end  " + ((double) (mills2 - mills1) / 1000.0));
                };
                carsGridView.setOnItemClickListener(ticketPressed);
            }
        } else {

            if (carsGridViewAdapter != null) {
                int c = 0;
                boolean somethingChange = false;

                for (int i = 0, m = CompanyData.getInstance().carsRequestedArray.size(); i < m; i++) {
                    try {
                        CarData data = CompanyData.getInstance().carsRequestedArray.get(i);
                        // Example: a car recorded at 14 minutes that now reports 15 is removed and
                        // reinserted at its own index so its tile is rebound, and the list is
                        // flagged for a re-sort.
                        if (data.lastMinutes != data.staysForMinutes()) {
                            Log.v("notyfi", ("changed " + data.lastMinutes + ": " + data.staysForMinutes()));
                            somethingChange = true;
                            data.lastMinutes = data.staysForMinutes();
                            carsGridViewAdapter.remove(data);
                            carsGridViewAdapter.insert(data, c);
                            somethingChange = true;

                        }
                        // Automatic checkout at hotel locations: a car with status "2" whose
                        // checkout timestamp is set and already past gets status "1". It leaves
                        // the requested list, and its after-checkout counterpart is added to the
                        // car list and, if absent, to the requested list.
                        if (CompanyData.getLocationType() == CompanyData.LOCATION_TYPE.HOTEL && CompanyData.isAutomaticCheckout()) {
                            if (data.getvALDictCarStatusId().equals("2") && data.hotelCheckoutTimeUtcTimestamp > 0 && data.hotelCheckoutTimeUtcTimestamp < DateUtils.getCurrentServerTimeMillis()) {
                                data.setvALDictCarStatusId("1");
                                CompanyData.getInstance().carsRequestedArray.remove(data);
                                CarData carToRoom = data.getHotelCarAfterAutoCheckout();
                                CompanyData.getInstance().cars.add(carToRoom);
                                if (!CompanyData.getInstance().carsRequestedArray.contains(carToRoom)) {
                                    CompanyData.getInstance().carsRequestedArray.add(carToRoom);
                                }
                                somethingChange = true;
                            }
                        }
                    } catch (Exception ex) {
                        // An error on one car is logged, and the loop goes on with the next index.
                        ex.printStackTrace();
                    }
                    c++;
                }
                if (somethingChange) {
                    // Sorting happens once after the loop rather than once per changed car.
                    CompanyData.sortCarsRequestedArray();
                    carsGridViewAdapter.notifyDataSetChanged();
                }
            }
        }

        if (about2Load) {
            carsGridView.invalidateViews();
            // When CompanyData.need2request() holds and no car is selected, the grid is moved to
            // the first tile after the current layout pass.
            if (CompanyData.need2request() && MainScreenActivity.selectedCar == null) {
                carsGridView.post(() -> {
                    carsGridView.setSelection(0);
                    Log.v("SCROLL", "scroll to 0");
                });
            }
        }

        long mills2 = DateUtils.getCurrentServerTimeMillis();
        Log.v("wydajn4", "end  " + ((double) (mills2 - mills) / 1000.0));
    }

    /**
     * Full reload: refreshes CompanyData's car lists, clears the details pane if its car vanished,
     * and refills the adapter from carsRequestedArray without touching lastMinutes.
     */
    private void updateAdapter() {
        CompanyData.updateCars(getActivity());

        if (TicketInfoFragment.carData != null && CompanyData.getCarById(TicketInfoFragment.carData.getId()) == null && MainScreenActivity._instance != null && MainScreenActivity._instance.carInfoFragment != null) {
            MainScreenActivity._instance.carInfoFragment.noCarSelected();
        }

        if (carsGridViewAdapter != null) {

            carsGridViewAdapter.clear();
            for (CarData car : CompanyData.getInstance().carsRequestedArray) {
                carsGridViewAdapter.add(car);

            }
            carsGridViewAdapter.notifyDataSetChanged();
        }
        DateUtils.getCurrentServerTimeMillis();
    }

    /**
     * Reloads the list. When nothing is shown, it replaces the spinner with the no-match, no-car
     * or parked-count text, using the same rules as the car list callbacks.
     */
    public void updateTickets() {
        updateAdapter();
        carsGridView.invalidateViews();
        if (carsGridViewAdapter != null && carsGridViewAdapter.getCount() == 0) {
            TextView headerText = (TextView) emptyCarsGridView.findViewById(R.id.textView);
            ProgressBar progressBar = (ProgressBar) emptyCarsGridView.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);
            if (CompanyData.getSearchString().length() > 0 || CompanyData.getSearchService() != 0) {
                headerText.setText(getString(R.string.find_no_car));
            } else {
                int cars = CompanyData.getParkedCarsCount();
                boolean all = false;
                if (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
                    all = SharedPreferencesUtils.readShowAllBags(getActivity()) == 1;
                } else {
                    all = SharedPreferencesUtils.readShowAllCars(getActivity()) == 1;
                }
                if (all || cars <= 0) {

                    headerText.setText(getString(R.string.no_car));
                } else {

                    headerText.setText(String.format(getString(R.string.cars_parked), cars));
                }
            }
        }
    }

    /**
     * Reloads the list and closes the progress dialog opened through Utils.showProgressDialog.
     */
    public void updateTicketsAndCloseWaitDialog() {
        updateAdapter();
        carsGridView.invalidateViews();
        Utils.hideProgressDialog(getActivity());
    }

    /**
     * Runs for each successful download, including the repark and resync ones. It clears the
     * server crash state, switches back to online mode, merges the result into CompanyData,
     * rebinds the grid and sets the empty-view text. Last, it stores the header's time zone offset
     * and server date as the new timestamp.
     */
    @Override
    public void onGetCarListSuccess(GetCarList.GetCarListResponse result) {
        SharedPreferencesUtils.writeLastOnlineTimestamp(getActivity(), DateUtils.getCurrentServerTimeMillis());


        CompanyData.setCurrentServerCrashMessage(null);
        hideServerCrashMessage();

        // After five or more failed downloads, the stored offline requests have their wait times
        // reset once the server answers again. onGetCarListError keeps the count at 5 or more
        // after its wrap.
        if (Config.carListErrorCount >= 5) {
            Config.carListErrorCount = 0;
            DatabaseHelper.getInstance(getActivity()).resetRequestsWaitTime();
        }

        GetCarListReceiver.sendCarListDownloadedBroadcast(getActivity());
        boolean forceReset = false;
        // The first download after login discards the start list and forces a full adapter rebuild
        // below, even when the result is empty.
        if (CompanyData.isAfterLogin()) {
            CompanyData.setStartCarList(null);
            forceReset = true;
            CompanyData.setAfterLogin(false);
        }
        CompanyData.setOfflineLogin(false);

        boolean refreshStatistics = result.carListHeader.isUpdateStatistics();
        boolean refreshConfiguration = result.carListHeader.isRefreshConfiguration();

        // The header can ask for fresh configuration. Once it arrives, the statistic fragment's
        // request display and the honk are updated.
        if (refreshConfiguration) {
            new GetConfiguration(new GetConfiguration.GetConfigurationCallback() {
                @Override
                public void onGetConfigurationServerError(int errorCode) {

                }

                @Override
                public void onGetConfigurationPreExecute() {

                }

                @Override
                public void onGetConfigurationSuccess() {
                    if (MainScreenActivity._instance != null && MainScreenActivity._instance.getStatisticFragment() != null)
                        MainScreenActivity._instance.getStatisticFragment().setCarRequest();
                    ((MainScreenActivity) MainScreenActivity._instance).startHonkIfNotRunningForRequested();
                }
            }).execute();
        }

        ToggleModeReceiver.sendModeToggledBroadcast(getActivity(), false);
        offline = false;
        callback.wakeUp();
        // Each car with ticketState 1 triggers a new-message broadcast carrying its id.
        for (CarData car : result.carList) {
            if (car.ticketState == 1) {
                MessageReceiver.newMessageReveived(getActivity(), car.getId());
            }
        }
        if (result != null) {

            // On the first load in this process, the result becomes the start list and the queued
            // list, the honk starts and statistics are requested.
            if (CompanyData.getInstance().cars == null) {
                CompanyData.getInstance().queuedCars = result.queueCarList;
                ArrayList<CarData> tmp = new ArrayList<>();
                tmp.addAll(result.carList);
                CompanyData.setStartCarList(tmp);
                ((MainScreenActivity) getActivity()).startHonk();
                updateStatistics();
            }
            // Resync: the timestamp is set to "0" and a separate GetCarList(this, true) is started
            // outside taskGetCarList, so the timer's idle check does not cover it.
            if (result.carListHeader.isResyncCarList()) {

                CompanyData.setTimestamp("0");
                new GetCarList(this,true).execute();
                result.carListHeader.setResyncCarList(false);
                if(MainScreenActivity._instance!=null && MainScreenActivity._instance.statisticFragment != null){
                    MainScreenActivity._instance.statisticFragment.updateStatistics();
                }
            }

            // Errors while merging are logged so that the UI refresh below still runs.
            try {
                CompanyData.updateQueuedCarList(result.queueCarList);
                CompanyData.updateCarList(result.carList, getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (CompanyData.getInstance().carsRequestedArray != null)
            Log.v("notyfi", "adapter " + CompanyData.getInstance().carsRequestedArray.size());
        else
            Log.v("notyfi", "adapter null");

        // Any cars or queued cars, or a forced reset, reload the adapter; an empty result only
        // runs the light update.
        if (result != null && ((result.carList != null && result.carList.size() > 0) || (result.queueCarList != null && result.queueCarList.size() > 0))) {
            try {
                setDataCarsList(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (forceReset) {
            try {

                setDataCarsList(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            updateAdapter(false);
        }
        callback.onTicketsUpdate();

        TextView headerText = (TextView) emptyCarsGridView.findViewById(R.id.textView);
        ProgressBar progressBar = (ProgressBar) emptyCarsGridView.findViewById(R.id.progressBar);
        try {
            // Empty grid over a loaded list: the spinner is hidden and the no-match, no-car or
            // parked-count text is shown. In every other case the loading text and spinner are
            // set, and they show only while the grid is empty.
            if (carsGridViewAdapter != null && carsGridViewAdapter.getCount() == 0 && CompanyData.getInstance().cars != null) {
                progressBar.setVisibility(View.GONE);
                if (CompanyData.getSearchString().length() > 0 || CompanyData.getSearchService() != 0) {
                    headerText.setText(getString(R.string.find_no_car));
                } else {
                    int cars = CompanyData.getParkedCarsCount();
                    boolean all = false;
                    if (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
                        all = SharedPreferencesUtils.readShowAllBags(getActivity()) == 1;
                    } else {
                        all = SharedPreferencesUtils.readShowAllCars(getActivity()) == 1;
                    }
                    if (all || cars <= 0) {

                        headerText.setText(getString(R.string.no_car));
                    } else {

                        headerText.setText(String.format(getString(R.string.cars_parked), cars));
                    }
                }
            } else {
                Log.v("TicketsFragment", "progressBar.setVisibility(View.VISIBLE);3");
                progressBar.setVisibility(View.VISIBLE);
                headerText.setText(getString(R.string.loading_car_list));
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }
        carsGridView.setEmptyView(emptyCarsGridView);
        // Checked before the timestamp is overwritten with the header's server date below.
        if (CompanyData.getTimestamp() != null && CompanyData.getTimestamp().equals("0")) {
            DatabaseHelper.getInstance(getActivity()).offlineRequestOnStart();
        }

        Log.v("GetCarList", "GetCarList success " + CompanyData.getAllCars() + " timestamp:" + CompanyData.getTimestamp() + " shiftOpenDate " + result.carListHeader.getShiftOpenDateUTC());
        if (result != null) {
            CompanyData.setOffsetTimeZone(result.carListHeader.getTimeZoneOffset());
            CompanyData.setTimestamp(result.carListHeader.getServerUtcDate());
        }

        // Refreshes circle image
        if (!CompanyData.getRequestedCarsForArrivalReport(getContext()).isEmpty()) {
            setDrawableCircleVisibility(true);
        } else {
            setDrawableCircleVisibility(false);
        }
    }

    @Override
    public void onGetCarListEmpty() {

        // Same online-mode handling as a successful download, but the shared car and queued lists
        // are replaced with empty ones and the adapter is not rebound here. The empty-view text
        // follows the usual rules.
        CompanyData.setCurrentServerCrashMessage(null);
        hideServerCrashMessage();

        if (Config.carListErrorCount >= 5) {
            Config.carListErrorCount = 0;
            DatabaseHelper.getInstance(getActivity()).resetRequestsWaitTime();
        }

        GetCarListReceiver.sendEmptyCarListDownloadedBroadcast(getActivity());
        CompanyData.setOfflineLogin(false);
        ToggleModeReceiver.sendModeToggledBroadcast(getActivity(), false);
        offline = false;
        callback.wakeUp();
        TextView headerText = (TextView) emptyCarsGridView.findViewById(R.id.textView);
        ProgressBar progressBar = (ProgressBar) emptyCarsGridView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        try {
            if (CompanyData.getSearchString().length() > 0 || CompanyData.getSearchService() != 0) {
                headerText.setText(getString(R.string.find_no_car));
            } else {
                int cars = CompanyData.getParkedCarsCount();
                boolean all = false;
                if (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
                    all = SharedPreferencesUtils.readShowAllBags(getActivity()) == 1;
                } else {
                    all = SharedPreferencesUtils.readShowAllCars(getActivity()) == 1;
                }
                if (all || cars <= 0) {

                    headerText.setText(getString(R.string.no_car));
                } else {

                    headerText.setText(String.format(getString(R.string.cars_parked), cars));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        carsGridView.setEmptyView(emptyCarsGridView);
        try {
            CompanyData.updateCarList(new ArrayList<CarData>(), getActivity());
            CompanyData.updateQueuedCarList(new ArrayList<CarData>());
        } catch (Exception e) {
            e.printStackTrace();
        }
        callback.onTicketsUpdate();
        Log.v("GetCarList", "GetCarList success car list empty");
    }

    @Override
    public void onGetCarListError() {
        CompanyData.getServerCrashHelper().start();
        // Above 3000 the counter wraps to 5 and is then incremented to 6. It therefore stays at or
        // above the threshold of 5, so the next success resets request wait times.
        if (Config.carListErrorCount > 3000)
            Config.carListErrorCount = 5;
        Config.carListErrorCount++;

        // With a printer in status 100, the error is counted but offline mode is not entered and
        // the UI is left as it is.
        if (CompanyData.getPrinter() != null && CompanyData.getPrinter().status == 100) {
            return;
        }

        Log.v("LOIGN", "getCarListError offline " + CompanyData.isOfflineLogin());

        ToggleModeReceiver.sendModeToggledBroadcast(getActivity(), true);

        TextView headerText = (TextView) emptyCarsGridView.findViewById(R.id.textView);
        ProgressBar progressBar = (ProgressBar) emptyCarsGridView.findViewById(R.id.progressBar);

        // Right after login with no list loaded yet, company data is restored from the first
        // stored record.
        if (CompanyData.isAfterLogin() && CompanyData.getInstance().cars == null) {

            CompanyData.updateCompanyData(1, ConfigDatabaseHelper.getInstance(getActivity()).getFirstCompanyData(getActivity()));

        }
        try {
            // Three outcomes. An empty grid over a loaded list shows the usual text. No adapter
            // yet, or an offline login, with a loaded list rebuilds from memory, fully if it is
            // right after login. Otherwise offline login is flagged and the loading spinner stays.
            if (carsGridViewAdapter != null && carsGridViewAdapter.getCount() == 0 && CompanyData.getInstance().cars != null) {
                progressBar.setVisibility(View.GONE);

                if (CompanyData.getSearchString().length() > 0 || CompanyData.getSearchService() != 0) {
                    headerText.setText(getString(R.string.find_no_car));
                } else {
                    int cars = CompanyData.getParkedCarsCount();
                    boolean all = false;
                    if (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
                        all = SharedPreferencesUtils.readShowAllBags(getActivity()) == 1;
                    } else {
                        all = SharedPreferencesUtils.readShowAllCars(getActivity()) == 1;
                    }
                    if (all || cars <= 0) {

                        headerText.setText(getString(R.string.no_car));
                    } else {

                        headerText.setText(String.format(getString(R.string.cars_parked), cars));
                    }
                }
            } else if ((carsGridViewAdapter == null || CompanyData.isOfflineLogin()) && CompanyData.getInstance().cars != null) {

                boolean forceReset = false;
                try {
                    if (CompanyData.isAfterLogin()) {
                        CompanyData.setAfterLogin(false);
                        forceReset = true;
                    }

                    updateAdapter(forceReset);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                callback.onTicketsUpdate();

                progressBar.setVisibility(View.GONE);
            } else {
                Log.v("TicketsFragment", "progressBar.setVisibility(View.VISIBLE);4");
                CompanyData.setOfflineLogin(true);
                progressBar.setVisibility(View.VISIBLE);
                headerText.setText(getString(R.string.loading_car_list));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        offline = true;
        carsGridView.setEmptyView(emptyCarsGridView);
        Log.v("GetCarList", "GetCarList success car list error");
        Log.v("GetCarList", "GetCarList onGetCarListError");
        // If nothing has ever loaded, an empty list is created and the adapter is built from it,
        // so the grid exists while offline.
        if (carsGridViewAdapter == null && CompanyData.getInstance().cars == null) {
            CompanyData.getInstance().cars = new ArrayList<>();
            updateAdapter(true);
        }
    }

    @Override
    public void onGetCarListLogout() {
        // Cancels any pending offline popup and closes a visible offline dialog. Logout is then
        // forced unless a printer with a Bluetooth printer is present and getPrinterState(1) and
        // getPrinterState(3) are not both true.
        offlinePopupHandler.removeCallbacks(offlinePopupRunnable);
        scheduledPopup = false;
        CustomDialogFragment frag = MainScreenActivity.getOpenedOfflineDialogs(MainScreenActivity._instance);
        if (frag != null && frag.isVisible()) {
            MainScreenActivity._instance.handleDialog(frag, false);
        }
        boolean printerWaiting = CompanyData.getPrinter() == null;
        if (!printerWaiting && CompanyData.getPrinter() != null && CompanyData.getPrinter().bluetoothPrinter == null) printerWaiting = true;
        if (!printerWaiting &&  (CompanyData.getPrinter() != null && CompanyData.getPrinter().bluetoothPrinter != null  && (CompanyData.getPrinter().getPrinterState(1,"onGetCarListLogout") && CompanyData.getPrinter().getPrinterState(3,"onGetCarListLogout")))) printerWaiting = true;

        if (printerWaiting) {
            Log.v("Logout", "carListLogout");
            callback.onForceLogout();
        }
        Log.v("GetCarList", "GetCarList onGetCarListLogout");
    }

    @Override
    public int offlineReqestsForCarId(String carId) {
        // Number of queued offline requests stored for the car.
        return DatabaseHelper.getInstance(getActivity()).offlineReqestsForCarId(carId);
    }

    @Override
    public void updateEmpList() {
        // Starts an employee list download with the current pin. Its start and success are
        // rebroadcast through EmployeeUpdateReceiver, which reaches empListReceiver.
        new GetEmployees(this,CompanyData.getPin()).execute();
    }

    @Override
    public void updateStatistics() {
        callback.updateStatistics();
    }

    @Override
    public void updateVTicketData() {
        new GetVTicketList(getActivity()).execute();
    }

    @Override
    public void updateLostTezCardsList() {
        new GetTezCardLost().execute();
    }

    @Override
    public void updateServerMessagesList() {
        new GetServerMessages(this).execute();
    }

    @Override
    public void updateLocationConfig() {
        new GetLocationConfig(this).execute();
    }

    @Override
    public void newHotelChatMessage(boolean scheduledCheck) {
        // A scheduled check with a stored last-message date asks the server for messages since
        // then; any other call sends the new-message broadcast straight away.
        if (scheduledCheck && SharedPreferencesUtils.readLastHotelChatMessageDateUtc(getActivity()).length() != 0) {
            checkNewMessages();
        } else {
            HotelChatNewMessageReceiver.sendHotelChatNewMessageBroadcast(getActivity());
        }
    }

    @Override
    public void hideHotelChatMessage() {
        // The reset broadcast is sent only while a new message is flagged.
        if (CompanyData.isNewHotelMessage()) {
            HotelChatNewMessageReceiver.sendHotelChatResetNewMessageBroadcast(getActivity());
        }
    }

    @Override
    public void refreshTezTicketInventory() {
        new GetTezCardCodeInventory(getActivity(), this).execute();
    }

    @Override
    public void refreshReservationList() {
        new GetLocationReservationList(this).execute();
    }

    @Override
    public void refreshPendingBagsList() {
        reloadPendingBagsList();
    }

    /**
     * Parses the stored UTC date, converts it to location time and fetches the messages since
     * then. Any returned message raises the new-message broadcast, and so does a failure while
     * parsing or starting the task.
     */
    public void checkNewMessages() {
        try {
            Date lastMessageDate = DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(SharedPreferencesUtils.readLastHotelChatMessageDateUtc(getActivity()));
            new GetHotelChatMessages(new GetHotelChatHistory.GetHotelChatHistoryCallback() {
                @Override
                public void onGetHotelChatHistorySuccess(List<ModelHotelChatMessage> newMessages) {
                    if (newMessages != null && newMessages.size() > 0) {
                        HotelChatNewMessageReceiver.sendHotelChatNewMessageBroadcast(getActivity());
                    }
                }

                @Override
                public void onGetHotelChatHistoryError(ModelError error) {

                }

                @Override
                public void onGetHotelChatHistoryPreExecute() {

                }
            }, new Date(DateUtils.toLocationTimeMillis(lastMessageDate.getTime())), getActivity()).execute();
        } catch (Exception e) {
            e.printStackTrace();
            HotelChatNewMessageReceiver.sendHotelChatNewMessageBroadcast(getActivity());
        }
    }

    /**
     * Reapplies the current filter by reloading the list, then updates the search button highlight
     * and the empty view. The view shows no match while a filter is set, no car when the total
     * count is 0, loading while the list is still null, and otherwise the parked-count rules.
     */
    public void search(boolean active) throws IllegalStateException {
        Log.v("TicketsFragment", "search: " + CompanyData.getSearchString() + "services: " + CompanyData.getSearchService());
        try {
            setDataCarsList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Config.getTheme() == R.style.Theme_Dark) {
            if (CompanyData.getSearchString().length() > 0 || CompanyData.getSearchService() != 0 || CompanyData.isSearchOnlyPaid()) {
                searchBtn.setBackgroundResource(R.drawable.button_menu_hover);
            } else {
                searchBtn.setBackgroundResource(R.drawable.button_m);
            }
        } else {
            if (CompanyData.getSearchString().length() > 0 || CompanyData.getSearchService() != 0 || CompanyData.isSearchOnlyPaid()) {
                searchBtn.setBackgroundResource(R.drawable.button_menu_hover);
            } else {
                searchBtn.setBackgroundResource(R.drawable.light_button_small);
            }
        }
        TextView headerText = (TextView) emptyCarsGridView.findViewById(R.id.textView);
        ProgressBar progressBar = (ProgressBar) emptyCarsGridView.findViewById(R.id.progressBar);
        if (CompanyData.getSearchString().length() > 0 || CompanyData.getSearchService() != 0) {
            headerText.setText(getString(R.string.find_no_car));
            progressBar.setVisibility(View.GONE);
        } else {
            if (CompanyData.getAllCars() == 0) {
                progressBar.setVisibility(View.GONE);
                headerText.setText(getString(R.string.no_car));
            } else {
                if (CompanyData.getInstance().cars == null) {
                    Log.v("TicketsFragment", "progressBar.setVisibility(View.VISIBLE);5 +" + CompanyData.getAllCars());
                    progressBar.setVisibility(View.VISIBLE);
                    headerText.setText(getString(R.string.loading_car_list));
                } else {
                    int cars = CompanyData.getParkedCarsCount();
                    boolean all = false;
                    if (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
                        all = SharedPreferencesUtils.readShowAllBags(getActivity()) == 1;
                    } else {
                        all = SharedPreferencesUtils.readShowAllCars(getActivity()) == 1;
                    }
                    if (all || cars <= 0) {
                        progressBar.setVisibility(View.GONE);
                        headerText.setText(getString(R.string.no_car));
                    } else {
                        progressBar.setVisibility(View.GONE);
                        headerText.setText(String.format(getString(R.string.cars_parked), cars));
                    }
                }
            }
        }
    }

    @Override
    public void onTicketNotFound(long carId) {

    }

    @Override
    public void onCarReparkPreExecute() {
        // Redraws the tiles when a repark starts.
        carsGridView.invalidateViews();
    }

    @Override
    public void onCarReparkServerError(long carId, int errorCode) {

    }

    @Override
    public void onCarReparkSuccess(long carId) {
        // Fetches the list once through an anonymous callback that forwards each method to this
        // fragment, then clears the selected car data. The task is not stored in taskGetCarList,
        // so it can run alongside the polling download.
        new GetCarList(new GetCarList.GetCarListCallback() {

            @Override
            public void onGetCarListSuccess(GetCarList.GetCarListResponse result) {
                TicketsFragment.this.onGetCarListSuccess(result);
            }

            @Override
            public void onGetCarListEmpty() {
                TicketsFragment.this.onGetCarListEmpty();
            }

            @Override
            public void onGetCarListError() {
                TicketsFragment.this.onGetCarListError();
            }

            @Override
            public void onGetCarListLogout() {
                TicketsFragment.this.onGetCarListLogout();
            }

            @Override
            public int offlineReqestsForCarId(String carId) {
                return DatabaseHelper.getInstance(getActivity()).offlineReqestsForCarId(carId);
            }

            @Override
            public void updateEmpList() {
                TicketsFragment.this.updateEmpList();
            }

            @Override
            public void updateVTicketData() {
                TicketsFragment.this.updateVTicketData();
            }

            @Override
            public void updateStatistics() {
                callback.updateStatistics();
            }

            @Override
            public void updateLostTezCardsList() {
                TicketsFragment.this.updateLostTezCardsList();
            }

            @Override
            public void updateServerMessagesList() {
                new GetServerMessages(TicketsFragment.this).execute();
            }

            @Override
            public void updateLocationConfig() {
                TicketsFragment.this.updateLocationConfig();
            }

            @Override
            public void newHotelChatMessage(boolean scheduledCheck) {
                if (scheduledCheck && SharedPreferencesUtils.readLastHotelChatMessageDateUtc(getActivity()).length() != 0) {
                    checkNewMessages();
                } else {
                    HotelChatNewMessageReceiver.sendHotelChatNewMessageBroadcast(getActivity());
                }
            }

            @Override
            public void hideHotelChatMessage() {
                if (CompanyData.isNewHotelMessage()) {
                    HotelChatNewMessageReceiver.sendHotelChatResetNewMessageBroadcast(getActivity());
                }
            }

            @Override
            public void refreshTezTicketInventory() {
                new GetTezCardCodeInventory(getActivity(), TicketsFragment.this).execute();
            }

            @Override
            public void refreshReservationList() {
                new GetLocationReservationList(TicketsFragment.this).execute();
            }

            @Override
            public void refreshPendingBagsList() {
                reloadPendingBagsList();
            }
        }).execute();
        TicketInfoFragment.setCarData(null);
    }

    private void getPendingBagsList() {
        // Reads the stored pending bags for the current area on Rx's single thread and updates the
        // button on the main thread. A read error counts as no pending bags.
        Single.create(new SingleOnSubscribe<List<ModelPendingBags>>() {
            @Override
            public void subscribe(SingleEmitter<List<ModelPendingBags>> e) throws Exception {
                e.onSuccess(DatabaseHelper.getInstance(getActivity()).getPendingBags(CompanyData.getAreaId()));
            }
        }).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<List<ModelPendingBags>>() {
            @Override
            public void onSuccess(List<ModelPendingBags> pendingBagsList) {
                updatePendingBagsResult(pendingBagsList.isEmpty());
            }

            @Override
            public void onError(Throwable e) {
                updatePendingBagsResult(true);
                Log.d(TAG, Log.getStackTraceString(e));
            }

            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }
        });
    }

    private void reloadPendingBagsList() {
        // Downloads the area's pending bags queue, stores it and updates the button. A null or
        // unsuccessful response becomes a ServerErrorException carrying the server's error, or a
        // connection error when there is no response. Errors are only logged and leave the button
        // as it was.
        NewAPINetModule.Companion.getRestApi().getPendingBagsQueue(new PendingBagsQueueRequest(CompanyData.getlocGUID(), CompanyData.getDeviceId(), CompanyData.getPin(), CompanyData.getAreaId())).observeOn(Schedulers.single()).flatMap(new Function<BaseResponse<PendingBagsQueueResponse>, ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> apply(BaseResponse<PendingBagsQueueResponse> result) throws Exception {
                if (result != null && result.getWasSuccessful()) {
                    // A successful response without data is stored as an empty list.
                    return updatePendingBagsInDatabase(result.getData() != null ? result.getData().getPendingBags() : new ArrayList<ModelPendingBags>()).toObservable();
                } else {
                    throw new ServerErrorException(result != null ? result.getError() : new ErrorDetails(ModelError.CONNECTION_ERROR.getCode(), new ArrayList<>()));
                }
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(Boolean empty) {
                updatePendingBagsResult(empty);
            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof ServerErrorException) {
                    ServerErrorException exception = (ServerErrorException) e;
                    // Error details without a code are logged as a connection error.
                    int errorCode = exception.getErrorDetails() != null ? exception.getErrorDetails().getErrorCode() : ModelError.CONNECTION_ERROR.getCode();
                    Log.d(TAG, ModelError.getErrorByCode(errorCode).getText(getActivity()));
                } else {
                    Log.d(TAG, Log.getStackTraceString(e));
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private Single<Boolean> updatePendingBagsInDatabase(final List<ModelPendingBags> pendingBags) {
        // Replaces the stored pending bags of the current area and emits whether the list is
        // empty. A failed update emits an error instead, which reaches onError in
        // reloadPendingBagsList.
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> e) throws Exception {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity());
                if (dbHelper.updatePendingBags(CompanyData.getAreaId(), pendingBags)) {
                    e.onSuccess(pendingBags.isEmpty());
                } else {
                    e.onError(new Throwable());
                }
            }
        });
    }

    private void updatePendingBagsResult(boolean empty) {
        // Without the pending bags button, the shared flag is set to false whatever the result.
        if (pendingBagsBtn == null) {
            CompanyData.setHasPendingBags(false);
        } else {
            CompanyData.setHasPendingBags(!empty);
            updatePendingBagsButtonColor(empty);
        }
    }

    private void updatePendingBagsButtonColor(boolean empty) {
        if (Config.getTheme() == R.style.Theme_Dark) {
            // Yellow while bags are pending; otherwise the theme's normal small-button background.
            int bg = empty ? R.drawable.button_m : R.drawable.btn_blank_yellow;
            pendingBagsBtn.setBackgroundResource(bg);
        } else {
            int bg = empty ? R.drawable.light_button_small : R.drawable.btn_blank_yellow;
            pendingBagsBtn.setBackgroundResource(bg);
        }
    }

    public void refreshPaymentsStatictics() {
        // Rebuilds the statistics strip as rows of equal-width label-value cells, three per row on
        // tablets and two on phones. The first row starts with the paper ratio and, on phones with
        // the will-come-back display enabled, the WCB count.
        if (paymentsStats == null) return;
        paymentsStats.removeAllViews();
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, Utils.convertDpToPixel(1f, getActivity()), 0, Utils.convertDpToPixel(1f, getActivity()));
        params.weight = 1f;
        params.gravity = Gravity.LEFT;


        LayoutParams paramsPayStats = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        paramsPayStats.weight = 1f;
        paramsPayStats.setMargins(Utils.convertDpToPixel(2f, getActivity()), 0, Utils.convertDpToPixel(4f, getActivity()), 0);
        paramsPayStats.gravity = Gravity.LEFT;

        LinearLayout horizontalLL = new LinearLayout(getActivity());
        horizontalLL.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLL.setLayoutParams(params);
        paymentsStats.addView(horizontalLL);

        ArrayList<ModelPaymentStatistics> stats = CompanyData.getCarsStatistic().getPaymentStatistics();
        Log.v("TicketsFragment", "refreshPaymentsStatictics size:" + stats.size());
        // At most 8 payment statistics are shown on tablets and 4 on phones. && binds tighter than
        // ||, so the 4-item limit applies only on phones.
        if (stats.size() > 8 || smartphone && stats.size() > 4) {
            stats = new ArrayList(stats.subList(0, smartphone ? 4 : 8));
        }

        if (smartphone) {
            int height = Utils.convertDpToPixel(25f, getActivity());
            int line = 0;
            // Phone drawer height is 25 dp per line plus another 25 dp: 0 lines for no statistics,
            // 1 for one or two, 2 for more. For example, three statistics give 75 dp.
            if (stats.size() == 0) line = 0;
            else if (stats.size() == 1 || stats.size() == 2) line = 1;
            else line = 2;
            if (slidingDrawer != null)
                slidingDrawer.getLayoutParams().height = height * line + Utils.convertDpToPixel(25f, getActivity());
            paymentsStats.setMinimumHeight(height * line);

        }
        // The paper ratio cell is added on both device types.
        if (smartphone == false || smartphone == true) {

            TextView paperRatioHeader = new TextView(getActivity());
            paperRatioHeader.setEllipsize(TruncateAt.END);
            paperRatioHeader.setSingleLine(true);

            TextView paperRatioValue = new TextView(getActivity());
            paperRatioValue.setTypeface(null, Typeface.BOLD);
            paperRatioValue.setSingleLine(true);

            paperRatioHeader.setText(getResources().getString(R.string.paperratio) + " ");
            paperRatioValue.setText(CompanyData.getCarsStatistic().getPaperRation());

            LinearLayout tmp = new LinearLayout(getActivity());
            tmp.setOrientation(LinearLayout.HORIZONTAL);
            tmp.setLayoutParams(paramsPayStats);
            LinearLayout.LayoutParams headerLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
            tmp.addView(paperRatioHeader, headerLayout);
            LinearLayout.LayoutParams valueLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
            tmp.addView(paperRatioValue, valueLayout);

            horizontalLL.addView(tmp);
        }
        if (smartphone && CompanyData.isShowWillComeBack()) {
            TextView wcbHeader = new TextView(getActivity());
            wcbHeader.setEllipsize(TruncateAt.END);
            wcbHeader.setSingleLine(true);

            TextView wcbValue = new TextView(getActivity());
            wcbValue.setTypeface(null, Typeface.BOLD);
            wcbValue.setSingleLine(true);

            wcbHeader.setText(getResources().getString(R.string.statistic_wcb) + " ");
            wcbValue.setText(Integer.toString(CompanyData.getWillComeBackCount()));

            LinearLayout tmp = new LinearLayout(getActivity());
            tmp.setOrientation(LinearLayout.HORIZONTAL);
            tmp.setLayoutParams(paramsPayStats);
            LinearLayout.LayoutParams headerLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
            tmp.addView(wcbHeader, headerLayout);
            LinearLayout.LayoutParams valueLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
            tmp.addView(wcbValue, valueLayout);

            horizontalLL.addView(tmp);
        }
        for (ModelPaymentStatistics sm : stats) {

            TextView lblTextView = new TextView(getActivity());
            lblTextView.setEllipsize(TruncateAt.END);
            lblTextView.setSingleLine(true);

            TextView valueTextView = new TextView(getActivity());
            valueTextView.setTypeface(null, Typeface.BOLD);
            valueTextView.setSingleLine(true);

            lblTextView.setText(sm.getHeader() + ": ");
            // Currency values are shown through the same string getter as string values.
            switch (sm.getDictValueType()) {
                case StringValue:
                    valueTextView.setText(sm.getValueString());
                    break;
                case IntValue:
                    valueTextView.setText(sm.getValueInt() + "");
                    break;
                case CurrencyValue:
                    valueTextView.setText(sm.getValueString());
                    break;
            }

            LinearLayout tmp = new LinearLayout(getActivity());
            tmp.setOrientation(LinearLayout.HORIZONTAL);
            tmp.setLayoutParams(paramsPayStats);
            LinearLayout.LayoutParams lblTextViewLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
            tmp.addView(lblTextView, lblTextViewLayout);
            LinearLayout.LayoutParams valueTextViewLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
            tmp.addView(valueTextView, valueTextViewLayout);
            // A new row starts when the current one holds 3 cells on tablets or 2 on phones. For
            // example, on a tablet the paper ratio and two statistics fill the first row, and the
            // third statistic opens the second row.
            if (horizontalLL.getChildCount() >= (smartphone ? 2 : 3)) {
                horizontalLL = new LinearLayout(getActivity());
                horizontalLL.setLayoutParams(params);
                paymentsStats.addView(horizontalLL);
            }
            horizontalLL.addView(tmp);

        }
        // Empty cells pad the last row to full width, so its weighted cells keep the same width as
        // the cells above.
        while ((smartphone == false && horizontalLL.getChildCount() < 3) || (smartphone && horizontalLL.getChildCount() < 2)) {
            LinearLayout tmp = new LinearLayout(getActivity());
            tmp.setOrientation(LinearLayout.HORIZONTAL);
            tmp.setLayoutParams(paramsPayStats);
            horizontalLL.addView(tmp);
        }
    }

    public void redrawList() {
        // Needs the adapter, which exists only after the first setDataCarsList or updateAdapter
        // call.
        carsGridViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSearch(String query, byte service) {

    }

    @Override
    public void onSendSMSPreExecute() {

    }

    @Override
    public void onSendSMSSuccess() {

    }

    @Override
    public void onSendSMSServerError(int errorCode) {
        callback.createDialog(errorCode);
    }

    public void openOrHideDrawer() {
        // Toggles the drawer; slidingDrawer must already be bound by onCreateView.
        if (slidingDrawer.isOpened()) {
            slidingDrawer.close();
        } else {
            slidingDrawer.open();
        }
    }

    public void hideDrawer() {
        // Closes the drawer only on phones, with a car selected and the drawer open.
        if (MainScreenActivity.selectedCar != null && MainScreenActivity.smartphone && slidingDrawer != null && slidingDrawer.isOpened()) {
            openOrHideDrawer();
        }
    }

    @Override
    public void onTransferTicketsPreExecute(String ticketId) {
        // A null ticketId means all tickets are being transferred, otherwise a single ticket. If
        // the fragment's activity or strings are not available, the static activity instance is
        // used instead.
        if (ticketId != null) {
            try {
                Utils.showProgressDialog(getActivity(), getString(R.string.transfer_ticket), getString(R.string.please_wait));
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showProgressDialog(MainScreenActivity._instance, MainScreenActivity.getResString(R.string.transfer_ticket), MainScreenActivity.getResString(R.string.please_wait));
            }
        }
        if (ticketId == null) {
            try {
                Utils.showProgressDialog(getActivity(), getString(R.string.xfer_tickets), getString(R.string.please_wait));
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showProgressDialog(MainScreenActivity._instance, MainScreenActivity.getResString(R.string.xfer_tickets), MainScreenActivity.getResString(R.string.please_wait));
            }
        }
    }

    @Override
    public void onTransferTicketsSuccess(String ticketId, long areaId) {
        // Closes the progress dialog and updates the local lists. The transferred cars leave this
        // device unless the current area is key controlled and the target area is one of its
        // key-controlled areas. A single transfer also triggers a list refresh; afterwards no car
        // is selected.
        if (getActivity() != null) {
            Utils.hideProgressDialog(getActivity());
        } else {
            Utils.hideProgressDialog(MainScreenActivity._instance);
        }
        if (ticketId == null) {
            try {
                ValetToast.Companion.makeText(getActivity(), getString(R.string.all_cars_transfered), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
                ValetToast.Companion.makeText(MainScreenActivity._instance, MainScreenActivity.getResString(R.string.all_cars_transfered), Toast.LENGTH_SHORT).show();
            }
            ModelArea area = CompanyData.getAreaById(CompanyData.getAreaId());
            if (!area.isKeyControl() || !area.getKeyControlledAreas().contains(areaId)) {
                try {
                    CompanyData.getInstance().cars = new ArrayList<>();
                    CompanyData.getInstance().carsRequestedArray = new ArrayList<>();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                ModelArea area = CompanyData.getAreaById(CompanyData.getAreaId());
                CarData car = CompanyData.getCarById(ticketId);
                if (!area.isKeyControl() || !area.getKeyControlledAreas().contains(areaId)) {
                    CompanyData.getInstance().cars.remove(car);
                    CompanyData.getInstance().carsRequestedArray.remove(car);
                }
                // The refresh starts only when the polling task is idle, as in the timer.
                if (taskGetCarList == null || taskGetCarList.getStatus() == AsyncTask.Status.FINISHED) {
                    taskGetCarList = new GetCarList(this);
                    taskGetCarList.execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (MainScreenActivity._instance != null && MainScreenActivity._instance.carInfoFragment != null) {
            MainScreenActivity._instance.carInfoFragment.noCarSelected();
            TicketInfoFragment.setCarData(null);
        }
        MainScreenActivity.selectedCar = null;

        if (carsGridView != null) {
            carsGridView.setEmptyView(emptyCarsGridView);
            carsGridView.invalidateViews();
        }
        if (MainScreenActivity._instance != null && MainScreenActivity._instance.statisticFragment != null)
            MainScreenActivity._instance.statisticFragment.updateStatistics();
    }

    @Override
    public void onTransferTicket(ModelArea area, String car, String ticket, String employeeId) {
        callback.onTransferTicket(area, car, ticket, employeeId);
    }

    @Override
    public void onTransferTicketsFailure(int errorCode) {
        // Closes the progress dialog and lets the host show the error; an exception while showing
        // it is only logged.
        if (getActivity() != null)
            Utils.hideProgressDialog(getActivity());
        else
            Utils.hideProgressDialog(MainScreenActivity._instance);
        try {

            callback.createDialog(errorCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGetEmployeesPreExecute() {
        // Employee task progress is rebroadcast so that every registered EmployeeUpdateReceiver,
        // including empListReceiver, reacts to it.
        EmployeeUpdateReceiver.sendEmployeeListStartUpdateBroadcast(getActivity());
    }

    @Override
    public void onGetEmployeesInvalidGUID() {

    }

    @Override
    public void onGetEmployeesServerError() {

    }

    @Override
    public void onGetEmployeesSuccess() {
        EmployeeUpdateReceiver.sendEmployeeListUpdatedBroadcast(getActivity());
    }

    @Override
    public void onGetLocationConfigError(Integer error) {

    }

    @Override
    public void onGetLocationConfigSuccess() {

    }

    @Override
    public void onGetTezCardCodeInventoryError() {

    }

    @Override
    public void onGetServerMessagesSuccess(ArrayList<ModelServerMessage> serverMessages) {
        // Iterates over a copy because messages are removed from the original list inside the
        // loop. Only messages whose action GUID is not stored yet remain, and each of them is
        // stored as read.
        for (ModelServerMessage message : new ArrayList<>(serverMessages)) {
            ModelServerMessage tmp = DatabaseHelper.getInstance(getActivity()).getModelServerMessageByGuid(message.getActionGuid());
            if (tmp != null) {
                serverMessages.remove(message);
            } else {
                DatabaseHelper.getInstance(getActivity()).saveReadServerMessage(message);
            }
        }
        if (serverMessages != null && serverMessages.size() > 0) {
            // Only the first new message is acted on: a dialog, a toast with the label print
            // status, or a bill-to-room event posted on EventBus.
            ModelServerMessage serverMessage = serverMessages.get(0);
            switch (serverMessage.getMessageType()) {
                case ShowMessage:
                    CustomDialogFragment alertDialogFragment = new CustomDialogFragment(2, serverMessage.getHeader(), serverMessage.getBody());
                    MainScreenActivity._instance.handleDialog(alertDialogFragment, true);
                    break;
                case PrintLabelOnNFCProgrammer:
                    String text;
                    ModelServerMessage.PRINT_LABEL_ON_NFC_PROGRAMMER_STATUS status = ModelServerMessage.PRINT_LABEL_ON_NFC_PROGRAMMER_STATUS.Companion.getStatusByValue(serverMessage.getStatus());
                    if (status != null) {
                        switch (status) {
                            case PRINTED:
                                text = getString(R.string.TF_PRINTED);
                                break;
                            case CREATED:
                                text = getString(R.string.TF_CREATED);
                                break;
                            case ERROR:
                                text = getString(R.string.TF_ERROR);
                                break;
                            default:
                                text = getString(R.string.TF_DEFAULT);
                        }
                    } else {
                        text = getString(R.string.TF_DEFAULT);
                    }
                    ValetToast.Companion.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                    break;
                case OperaBillToRoom:
                    if (serverMessage.getStatus() == 1) {
                        if (TextUtils.isEmpty(serverMessage.getBody())) {
                            EventBus.getDefault().post(new BillToRoomOperaClient());
                        } else {
                            // A status 1 body holds fields split by ';'. For example, "A;B;C"
                            // builds the event from A, B and the action GUID and sets C as the
                            // customer last name. Fewer than two fields or an empty body post an
                            // empty event, and so does any other status.
                            String[] split = serverMessage.getBody().split(";");
                            if (split.length < 2) {
                                EventBus.getDefault().post(new BillToRoomOperaClient());
                            } else {
                                BillToRoomOperaClient operaClient = new BillToRoomOperaClient(split[0], split[1], serverMessage.getActionGuid());
                                if (split.length > 2) operaClient.setCustomerLastName(split[2]);
                                EventBus.getDefault().post(operaClient);
                            }
                        }
                    } else {
                        EventBus.getDefault().post(new BillToRoomOperaClient());
                    }
                    break;
            }
        }
    }

    @Override
    public void onReservationListSuccess(final ArrayList<ModelReservation> reservations) {
        // The reservations are written on a new thread, so the database update does not run on the
        // calling thread.
        new Thread() {
            public void run() {
                DatabaseHelper.getInstance(getActivity()).updateReservations(reservations);
            }
        }.start();
        Log.d(TAG, reservations.toString());
    }

    @Override
    public void onReservationListFailure(Integer errorCode) {
        Log.d(TAG, "Fetching reservations failed with error: " + errorCode);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerCrashEvent(ServerCrashBusEvent event) {
        if(event != null){
            if(event.isShowMessage()){
                showServerCrashMessage();
            }else{
                hideServerCrashMessage();
            }
        }
    }

    private void showServerCrashMessage(){
        if(MainScreenActivity._instance != null && MainScreenActivity._instance.statisticFragment != null){
            MainScreenActivity._instance.statisticFragment.setServerCrashMessage();
        }
    }

    private void hideServerCrashMessage(){
        if(MainScreenActivity._instance != null && MainScreenActivity._instance.statisticFragment != null){
            MainScreenActivity._instance.statisticFragment.setServerCrashMessage();
        }
    }

    /**
     * Operations the host activity provides. The fragment calls onTicketPressed on tile taps,
     * onTicketsUpdate after each list change, wakeUp when the server answers, onForceLogout on
     * logout and createDialog for task errors.
     */
    public interface TicketsFragmentListener {

        void onForceLogout();

        void wakeUp();

        void onOpenClockPopup(TicketsFragment ticketsFragment);

        void onOpenOnDutyPopup();

        void onShiftStatus(TicketsFragment ticketsFragment);

        void onPageCar(String number, SendSMS.SendSMSCallback callback, String idTicket);

        void onRepark(CarRepark.CarReparkCallback callback);

        void onTicketEdit(CarRegistration.CarRegistrationCallback callback, CarData carData);

        void onTicketSelected(CarData carData);

        void updateStatistics();

        void onShiftNotes(TicketsFragment ticketsFragment);

        void closeWindow();

        void onTicketPressed(CarData carData, boolean dlge);

        void onMore(TicketsFragment ticketsFragment);

        void onTransferTicket(final ModelArea area, final String ticketId, final String employeeIds, final String baggage);

        void onOpenTransferPopup(TransferTicketsFragment.TransferCallback callback, String ticketId, String receivedDate);

        void createDialog(int errorCode);

        void onTicketsUpdate();
    }

    public void setDrawableCircleVisibility(boolean status) {
        // Called after each successful download with whether requested cars exist for the arrival
        // report. Does nothing when the layout has no circle view.
        if (drawableCircle != null) {
            if (status) {
                drawableCircle.setVisibility(View.VISIBLE);
            } else {
                drawableCircle.setVisibility(View.GONE);
            }
        }
    }
}

package k2m.koli;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import androidx.fragment.app.FragmentTransaction;

import com.androidquery.AQuery;
import com.selvario.Logger;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import k2m.koli.dialog.AssignEmployeeForCheckInFragment;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.DimDialogFragment;
import k2m.koli.dialog.KeyChainActionDialogFragment;
import k2m.koli.nfc.NfcReaderWriterActivity;
import k2m.koli.service.OfflinePhotoQueueSchedulingManager;
import k2m.koli.task.AssignBaggageEmployee;
import k2m.koli.task.AssignEmployeeToCar;
import k2m.koli.task.CarReady;
import k2m.koli.task.CarRegistration;
import k2m.koli.task.DismissCarMessage;
import k2m.koli.task.GetEmployeeStatsFromCheckin;
import k2m.koli.task.GetTezCardLost;
import k2m.koli.task.MarkCarAsWillComeback;
import k2m.koli.utils.Config;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.UserInteraction;
import k2m.koli.utils.Utils;
import k2m.koli.utils.cardswiper.CardSwiper;
import pl.selvario.model.ModelPendingBags;

public class MainScreenActivity extends NfcReaderWriterActivity implements
        TicketsFragment.TicketsFragmentListener, TicketInfoFragment.TicketInfoListener, StatisticFragment.StatisticFragmentListener,
        AssignEmployeeToCar.AssignEmployeeToCarCallback, Printer.PrinterCallback, Printer.PrintCallback,
        MarkCarAsWillComeback.MarkCarAsWillComeBackCallback,
        AssignEmployeeForCheckInFragment.AssignEmployeeForCheckInListener, CarReady.CarReadyCallback, CarRegistration.CarRegistrationCallback, DismissCarMessage.DismissCarMessagesCallback, GetEmployeeStatsFromCheckin.GetEmployeeStatsFromCheckinCallback, KeyChainActionDialogFragment.OnKeyChainActionListener, AssignBaggageEmployee.AssignBaggageEmployeeCallback {

    private static final String TAG = MainScreenActivity.class.getSimpleName();

    public static MainScreenActivity _instance = null;

    public static boolean smartphone = false;

    public boolean isDimActive = false;
    public static DimDialogFragment dimDialog;

    private LinearLayout assignedtomeInfo;
    public TicketInfoFragment carInfoFragment;
    CustomDialogFragment logoutDialog;
    private BroadcastReceiver mReceiverBluetooth;
    private MediaPlayer mp;
    private Uri notification;
    private LinearLayout requestedInfo;
    private SearchFragment searchFragment;
    public StatisticFragment statisticFragment;
    public TicketsFragment ticketsFragment;
    private Vibrator v;

    /**
     * The handler is built while the activity is constructed on the main thread, so handleMessage
     * runs on the main thread and may touch views.
     */
    public Handler printerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // A status frame's first byte is read only when msg.obj is a non-empty byte array.
            // Otherwise currentStatus stays -1 and the status cases below log nothing. A byte of
            // 0xFF also reads as -1 in Java, so it is skipped the same way.
            byte[] readBuf = (msg.obj instanceof byte[]) ? (byte[]) msg.obj
                    : null;
            byte currentStatus = (readBuf != null && readBuf.length >= 1) ? readBuf[0]
                    : -1;

            switch (msg.what) {
                case 201:
                    // Realtime status
                    {

                        if (currentStatus != -1) {
                            // signal strength
                            if ((currentStatus & 4) != 0x00) {
                                Log.v("PrinterState", "Handler_Realtime_PrinterStatus " +
                                        "Printer signal is high");
                            } else {
                                Log.v("PrinterState", "Handler_Realtime_PrinterStatus " +
                                        "Printer signal is low");
                            }

                            if ((currentStatus & 8) != 0x00) {
                                Log.v("PrinterState", "Handler_Realtime_PrinterStatus " +
                                        "Printer is offline");
                            } else {
                                Log.v("PrinterState", "Handler_Realtime_PrinterStatus " +
                                        "Printer is online");
                            }

                        }
                    }
                    break;
                case 202:
                    // Off-line status
                    {

                        if (currentStatus != -1) {
                            // top cover state
                            if ((currentStatus & 4) != 0x00) {
                                if (CompanyData.getPrinter() != null) {
                                    // While the top cover bit (0x04) is set, the printer's
                                    // isPrinting flag is forced true. It drops back to false once
                                    // the cover bit clears or the connection closes (103).
                                    CompanyData.getPrinter().isPrinting = true;
                                }
                                Log.v("PrinterState", "Handler_Realtime_OfflineStatus " +
                                        "Opened the top cover");

                            } else {
                                if (CompanyData.getPrinter() != null) {
                                    CompanyData.getPrinter().isPrinting = false;
                                }
                                Log.v("PrinterState", "Handler_Realtime_OfflineStatus " +
                                        "Closed the top cover");

                            }

                            // feed button state
                            if ((currentStatus & 8) != 0x00) {
                                Log.v("PrinterState", "Handler_Realtime_OfflineStatus " +
                                        "holding down the feed button");
                            } else {
                                Log.v("PrinterState", "Handler_Realtime_OfflineStatus " +
                                        "Not holding down the feed button");

                                // The paper and error bits are only examined while the feed bit
                                // (0x08) is clear. When the feed button is held, those two bits
                                // are not logged.
                                if ((currentStatus & 0x20) != 0x00) {
                                    Log.v("PrinterState", "Handler_Realtime_OfflineStatus " +
                                            "out of paper");
                                } else {
                                    Log.v("PrinterState",
                                            "Handler_Realtime_OfflineStatus " +
                                                    "not out of paper");
                                }

                                if ((currentStatus & 0x40) != 0x00) {
                                    Log.v("PrinterState", "Handler_Realtime_OfflineStatus " +
                                            "error state");

                                } else {

                                    Log.v("PrinterState", "Handler_Realtime_OfflineStatus " +
                                            "no error state");

                                }
                            }

                        }
                    }
                    break;
                case 203:
                    // Error status
                    {
                        if (currentStatus != -1) {
                            if ((currentStatus & 4) != 0x00) {
                                Log.v("PrinterState", "Handler_Realtime_TransmitErrorStatus " +
                                        "undefined error");

                            }

                            // cutter error
                            if ((currentStatus & 8) != 0x00) {
                                Log.v("PrinterState", "Handler_Realtime_TransmitErrorStatus " +
                                        "cutter error");

                            }

                            // unrecoverable error
                            if ((currentStatus & 0x20) != 0x00) {
                                Log.v("PrinterState", "Handler_Realtime_TransmitErrorStatus " +
                                        "have unrecoverable error");

                            }

                            // auto-recoverable error
                            if ((currentStatus & 0x40) != 0x00) {
                                Log.v("PrinterState", "Handler_Realtime_TransmitErrorStatus " +
                                        "have auto recoverable error");

                            }

                        }
                    }
                    break;
                case 204:
                    // Paper roll status
                    {

                        if (currentStatus != -1) {
                            // paper near end
                            if ((currentStatus & 0xc) != 0x00) {
                                Log.v("PrinterState", "Handler_Realtime_PaperRollStatus " +
                                        "the paper is going out");
                            }

                            // no paper
                            if ((currentStatus & 0x60) != 0x00) {
                                Log.v("PrinterState", "Handler_Realtime_PaperRollStatus " +
                                        "lack of paper sensor: noun paper");
                            }
                        }
                    }
                    break;
                // Codes 100 to 103 are connection states. Each one is stored unchanged in the
                // printer's status field, so status 101 means connected.
                case 100:
                    // The statistic UI sits on the activity in the tablet layout and inside
                    // ticketsFragment on phones. Every printer indicator update checks both, in
                    // that order.
                    if (statisticFragment != null)
                        statisticFragment.printerConnecting.setVisibility(View.VISIBLE);
                    else if (ticketsFragment != null && ticketsFragment.statisticFragment != null)
                        ticketsFragment.statisticFragment.printerConnecting.setVisibility(View.VISIBLE);
                    Log.v("BluetoothPrinter", "Main BluetoothPrinter.Handler_Connect_Connecting device " + Printer.lastPrinterMac);
                    if (CompanyData.getPrinter() != null)
                        CompanyData.getPrinter().status = 100;
                    break;
                // Connected, failed and closed (101 to 103) dismiss the connecting progress
                // dialog. Connecting (100) leaves it up.
                case 101:
                    Utils.hideProgressDialog(MainScreenActivity.this, MainScreenActivity.this.getString(R.string.markaspaid_connecting));
                    Log.v("BluetoothPrinter", "Main BluetoothPrinter.Handler_Connect_Success");
                    if (CompanyData.getPrinter() != null)
                        CompanyData.getPrinter().status = 101;
                    if (statisticFragment != null) {
                        statisticFragment.printerImageView.setSelected(true);
                        statisticFragment.printerConnecting.setVisibility(View.GONE);
                        statisticFragment.setPrinterName(-1);
                    } else if (ticketsFragment != null && ticketsFragment.statisticFragment != null) {
                        ticketsFragment.statisticFragment.printerImageView.setSelected(true);
                        ticketsFragment.statisticFragment.printerConnecting.setVisibility(View.GONE);
                        ticketsFragment.statisticFragment.setPrinterName(-1);
                    }
                    break;
                case 102:
                    Log.v("BluetoothPrinter", "Main BluetoothPrinter.Handler_Connect_Failed");
                    Utils.hideProgressDialog(MainScreenActivity.this, MainScreenActivity.this.getString(R.string.markaspaid_connecting));
                    if (CompanyData.getPrinter() != null)
                        CompanyData.getPrinter().status = 102;
                    if (statisticFragment != null) {
                        statisticFragment.printerImageView.setSelected(false);
                        statisticFragment.printerConnecting.setVisibility(View.GONE);
                        statisticFragment.setPrinterName(-1);
                    } else if (ticketsFragment != null && ticketsFragment.statisticFragment != null) {
                        ticketsFragment.statisticFragment.printerImageView.setSelected(false);
                        ticketsFragment.statisticFragment.printerConnecting.setVisibility(View.GONE);
                        ticketsFragment.statisticFragment.setPrinterName(-1);
                    }
                    break;
                case 103:
                    Utils.hideProgressDialog(MainScreenActivity.this, MainScreenActivity.this.getString(R.string.markaspaid_connecting));
                    Log.v("BluetoothPrinter", "Main BluetoothPrinter.Handler_Connect_Closed");
                    if (CompanyData.getPrinter() != null) {
                        // A closed connection also clears isPrinting, so a cover-open state cannot
                        // stay stuck after the link drops.
                        CompanyData.getPrinter().isPrinting = false;
                        CompanyData.getPrinter().status = 103;
                    }
                    if (statisticFragment != null) {
                        statisticFragment.printerImageView.setSelected(false);
                        statisticFragment.printerConnecting.setVisibility(View.GONE);
                        statisticFragment.setPrinterName(-1);
                    } else if (ticketsFragment != null && ticketsFragment.statisticFragment != null) {
                        ticketsFragment.statisticFragment.printerImageView.setSelected(false);
                        ticketsFragment.statisticFragment.printerConnecting.setVisibility(View.GONE);
                        ticketsFragment.statisticFragment.setPrinterName(-1);
                    }
                    break;
                default:
                    break;
            }
        }

    };
    private boolean printing = false;
    private String printingTicket = null;
    private Handler handler = new Handler();
    /**
     * A single thread means scheduled tasks run one at a time, in order.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * The task can run on the executor thread, so the UI work is posted to the main thread.
     * Clearing runRunnableHideSearchOnResume stops a pending hide from running again on resume.
     */
    private Runnable runnableHideSearch = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopHideSearch();
                    toggleSearch();
                    changeLandscapeSearchTicketsRatio(false);
                    runRunnableHideSearchOnResume = false;
                }
            });

        }
    };
    private boolean runRunnableHideSearchOnResume = false;
    private String pin = null;
    private ModelPendingBags chosenPendingBags = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Logger.INSTANCE.start();

        OfflinePhotoQueueSchedulingManager.Companion.start(this);

        // NfcAdapter.getDefaultAdapter returns null on devices without NFC.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (!CompanyData.checkInstance())
            finish(); // no company data, restart the program

        // theme
        isDimActive = true;
        // The theme has to be applied before super.onCreate and setContentView. Views inflated
        // earlier would keep the previous theme.
        setTheme(Config.THEME);

        // The static instance is published before the layout exists. Code reaching it this early
        // can find fragments still null.
        _instance = this;

        super.onCreate(savedInstanceState);
        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.main);
        ((SMSValetApplication) getApplicationContext())
                .setMainActivity(this);


        notification = Uri.parse("android.resource://" + getPackageName()
                + "/2131492865");

        // honk
        v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        mp = new MediaPlayer();

        // fetch lost tezcard tickets, only on the first start
        if (savedInstanceState == null) {

            GetTezCardLost getTezcardLostTask = new GetTezCardLost();
            getTezcardLostTask.execute();

            startHonk();
        }

        // The layout decides the mode: only the phone layout has fragment_container. The static
        // smartphone flag is shared by every reader.
        if (findViewById(R.id.fragment_container) != null) {
            smartphone = true;

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            if (savedInstanceState != null) {
                // Restore value of members from saved state
                ticketsFragment = new TicketsFragment();
                ticketsFragment = (TicketsFragment) getSupportFragmentManager().findFragmentByTag("TicketsFragment");
                // When the phone layout is recreated, onCreate returns here. The Bluetooth
                // receiver, the printer setup and the dialog callback rebinding below never run in
                // that case.
                return;
            } else {
                // Create a new Fragment to be placed in the activity layout
                ticketsFragment = new TicketsFragment();

                // In case this activity was started with special instructions from an
                // Intent, pass the Intent's extras to the fragment as arguments
                ticketsFragment.setArguments(getIntent().getExtras());

                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, ticketsFragment, "TicketsFragment").commit();
            }

            statisticFragment = new StatisticFragment();
            statisticFragment = (StatisticFragment) getSupportFragmentManager().findFragmentById(R.id.statistic_fragment);

        } else
            smartphone = false;

        if (!smartphone) {
            ticketsFragment = new TicketsFragment();
            ticketsFragment = (TicketsFragment) getSupportFragmentManager().findFragmentById(R.id.tickets_fragment);

            statisticFragment = new StatisticFragment();
            statisticFragment = (StatisticFragment) getSupportFragmentManager().findFragmentById(R.id.statistic_fragment);

            searchFragment = new SearchFragment();
            searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);

            // The "search" boolean saved in the bundle picks which tablet pane returns hidden. Car
            // info is hidden when search was on, otherwise the search pane is hidden.
            if (savedInstanceState != null) {
                boolean searchOn = savedInstanceState.getBoolean("search");
                if (searchOn) {
                    carInfoFragment = (TicketInfoFragment) this.getSupportFragmentManager()
                            .findFragmentById(R.id.car_info_fragment);

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                    ft.hide(carInfoFragment);
                    ft.commit();

                    if (searchFragment.isOpen())
                        openSearch();
                } else {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.hide(searchFragment);
                    ft.commit();
                }
            } else {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.hide(searchFragment);
                ft.commit();
            }

        }

        // This uses the static dimDialog, which is shared across activity instances.
        UserInteraction.Companion.reset(getWindow(), dimDialog);

        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        mReceiverBluetooth = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v("mReceiverBluetooth", intent.getAction());
                // An ACL disconnect drops the card swiper and gives the printer the same status as
                // a closed connection (103).
                if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    CardSwiper.disconnect();
                    if (CompanyData.getPrinter() != null)
                        CompanyData.getPrinter().status = 103;
                    if (statisticFragment != null)
                        statisticFragment.printerImageView.setSelected(false);
                    else if (ticketsFragment != null && ticketsFragment.statisticFragment != null)
                        ticketsFragment.statisticFragment.printerImageView.setSelected(false);
                }

                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                        .getDefaultAdapter();
                // On every received broadcast, the printer icon is shown only if Bluetooth is on
                // and the saved printer setting is non-zero. Otherwise it is deselected and
                // hidden.
                if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON &&
                        SharedPreferencesUtils.readPrinterEnabled(MainScreenActivity.this) != 0) {
                    if (statisticFragment != null)
                        statisticFragment.printerImageView.setVisibility(View.VISIBLE);
                    else if (ticketsFragment != null && ticketsFragment.statisticFragment != null)
                        ticketsFragment.statisticFragment.printerImageView.setVisibility(View.VISIBLE);
                } else {
                    if (statisticFragment != null)
                        statisticFragment.printerImageView.setSelected(false);
                    else if (ticketsFragment != null && ticketsFragment.statisticFragment != null)
                        ticketsFragment.statisticFragment.printerImageView.setSelected(false);
                    if (statisticFragment != null)
                        statisticFragment.printerImageView.setVisibility(View.GONE);
                    else if (ticketsFragment != null && ticketsFragment.statisticFragment != null)
                        ticketsFragment.statisticFragment.printerImageView.setVisibility(View.GONE);
                }
            }
        };

        /*
         * watch the bluetooth state so the printer indicator goes off when bluetooth is turned off
         */
        if (CompanyData.getPrinterTicketText() != null && !CompanyData.getCashierAvailable()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            try {
                // Unregistering first prevents a second registration of the same receiver. The
                // exception thrown when it was not registered is caught and only printed.
                unregisterReceiver(mReceiverBluetooth);
            }catch (Exception e){
                e.printStackTrace();
            }
            try {
                registerReceiver(mReceiverBluetooth, intentFilter);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // printer setup
        if (savedInstanceState == null && CompanyData.getPrinterTicketText() != null && mBluetoothAdapter != null) {

            AQuery aquery = new AQuery(this);
            // The company logo is fetched only when a logo is configured and AQuery has no cached
            // copy of it.
            if (CompanyData.getPrinterLogo() != null && aquery.getCachedImage(CompanyData.getPrinterLogo()) == null)
                Utils.getCompanyLogo(MainScreenActivity.this);

            CompanyData.setPrinter(new Printer());
        }


        //INFO ABOUT CARS REQUESTED AND REQUESTED SINCE FRAMES
        requestedInfo = (LinearLayout) findViewById(R.id.requestedinfo);
        assignedtomeInfo = (LinearLayout) findViewById(R.id.assigntomeinfo);
        // These info strips can be absent from the layout, hence the null checks. Cashier mode
        // removes both strips. Shared mode keeps the assigned-to-me space with INVISIBLE so the
        // row does not shift.
        if (CompanyData.getCashierAvailable()) {
            if (requestedInfo != null)
                requestedInfo.setVisibility(View.GONE);
            if (assignedtomeInfo != null)
                assignedtomeInfo.setVisibility(View.GONE);
        } else if (CompanyData.getIsSharedMode()) {
            if (assignedtomeInfo != null)
                assignedtomeInfo.setVisibility(View.INVISIBLE);
        }

        // The FragmentManager re-creates dialogs after recreation, and they still hold callbacks
        // from the destroyed activity. Each one is looked up by the tag it was shown with and
        // rebound here, so a changed tag silently leaves its dialog unbound.
        CustomDialogFragment transfer_dialog = (CustomDialogFragment) getSupportFragmentManager().findFragmentByTag("transfer_dialog");
        if (transfer_dialog != null) {
            transfer_dialog.updateCallback(transfer_dialogCallback);
        }

        CustomDialogFragment dialogWillComeBack = (CustomDialogFragment) getSupportFragmentManager().findFragmentByTag("dialogWillComeBack");
        if (dialogWillComeBack != null)
            dialogWillComeBack.updateCallback(willComeBackCallback);

        CustomDialogFragment dialogMarkAsReady = (CustomDialogFragment) getSupportFragmentManager().findFragmentByTag("dialogMarkAsReady");
        if (dialogMarkAsReady != null)
            dialogMarkAsReady.updateCallback(markAsReadyCallback);

        AssignEmployeeForCheckInFragment assignEmployeeForCheckInFragment = (AssignEmployeeForCheckInFragment) getSupportFragmentManager().findFragmentByTag(AssignEmployeeForCheckInFragment.TAG);
        // The assign dialog's callback is static, so it is updated on the class, with null as its
        // first argument, whenever an instance exists.
        if (assignEmployeeForCheckInFragment != null)
            AssignEmployeeForCheckInFragment.updateCallback(null, this);

        CustomDialogFragment dialogPrint = (CustomDialogFragment) getSupportFragmentManager().findFragmentByTag("dialogPrint");
        if (dialogPrint != null) {
            dialogPrint.updateCallback(printingFailedCallback);
        }

        CustomDialogFragment dialogReceiptPrint = (CustomDialogFragment) getSupportFragmentManager().findFragmentByTag("dialogReceiptPrint");
        if (dialogReceiptPrint != null) {
            dialogReceiptPrint.updateCallback(printingReceiptFailedCallback);
        }

        CustomDialogFragment dialogPrinterError = (CustomDialogFragment) getSupportFragmentManager().findFragmentByTag("printerError");
        if (dialogPrinterError != null) {
            dialogPrinterError.updateCallback(printerErrorCallback);
        }

        logoutDialog = (CustomDialogFragment) getSupportFragmentManager().findFragmentByTag("logoutDialog");
        if (logoutDialog != null) {
            logoutDialog.updateCallback(logoutDialogCallback);
        }

        // The FragmentManager's search fragment replaces the reference taken earlier, when there
        // is one.
        SearchFragment search = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        if (search != null) {
            Log.v(TAG, "Update search callback");
            searchFragment = search;
        }

        // carInfoFragment is only assigned above on the tablet restore path with search on.
        // Otherwise it is still null here and nothing is rebound.
        if (carInfoFragment != null)
            carInfoFragment.updateCallback(this);

    }

}

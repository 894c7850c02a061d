/*
 * Builds a "More" menu dialog whose buttons open other screens, popups and dialogs, and hides or
 * disables each button according to location type, company settings and employee role read from
 * CompanyData. Every click handler first pops the back stack and removes this fragment, then
 * starts the chosen activity or calls into MainScreenActivity._instance, passing along the tickets
 * fragment held here. A broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * re-evaluates whether the transfer button is enabled whenever a car list download finishes. In
 * hotel mode without area key control, a background GetAutoPayStatus call can mark the overnight
 * report button in red, and that flag is kept across recreation through the saved instance state.
 */
package k2m.koli.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import k2m.koli.ArrivalReportActivity;
import k2m.koli.BulkPaymentSearchActivity;
import k2m.koli.CarData;
import k2m.koli.CarRequestsActivity;
import k2m.koli.CompanyData;
import k2m.koli.HotelChatActivity;
import k2m.koli.MainScreenActivity;
import k2m.koli.OvernightReportActivity;
import k2m.koli.R;
import k2m.koli.SearchByDateActivity;
import k2m.koli.TicketsFragment;
import k2m.koli.ValetPreferences;
import k2m.koli.ValidatePINActivity;
import k2m.koli.VipActivity;
import k2m.koli.broadcast.GetCarListReceiver;
import k2m.koli.components.MindReaderButton;
import k2m.koli.model.ModelError;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.task.GetAutoPayStatus;
import k2m.koli.task.SendSMS;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.Utils;

/**
 * Display 'More' fragment
 *
 * @see DialogFragment
 */
public class MoreFragment extends DialogFragment {
    /**
     * Bundle key under which autoPaySuppressed is saved in onSaveInstanceState and read back in
     * onCreateView.
     */
    public static final String KEY_SIS_AUTO_PAY_SUPPRESSED = "KEY_SIS_AUTO_PAY_SUPPRESSED";

    public View view;
    private Button eventMessagesButton;
    private Button eventInfoButton;
    private Button utilitiesButton;
    private Button bulkPaymentButton;
    private Button transferButton;
    private ImageView btClose;
    private Button pageButton;
    private Button searchByDateButton;
    private Button preferencesButton;
    private Button clockButton;
    private Button shiftNotesButton, shiftStatusButton;
    private Button overnightReportButton;
    private Button arrivalReportButton;
    private Button onDutyButton;
    private Button vipButton;
    private Button contactHotelButton;
    /**
     * Becomes true only when the server reports a suppression end time later than the current
     * location time; it is never reset to false once set.
     */
    private boolean autoPaySuppressed = false;
    private TicketsFragment ticketFragment;
    /**
     * Static, so it is shared by every instance and keeps the last value given by any constructor
     * or updateCallback call; the no-argument constructor leaves it as it was.
     */
    private static SendSMS.SendSMSCallback callbackSMS;
    private TextView tvVersion;
    private Button tenantButton;
    private MindReaderButton mindReaderButton;
    private TextView tvRequestedCars;

    public MoreFragment() {
    }

    /**
     * Stores the same fragment both as the SMS callback used by the page action and as the ticket
     * fragment passed to the transfer, clock and shift popups.
     */
    public MoreFragment(TicketsFragment fragment) {
        callbackSMS = fragment;
        ticketFragment = fragment;
    }

    /**
     * A null argument is ignored, so the previous fragment stays in place; otherwise both fields
     * are replaced.
     */
    public void updateCallback(TicketsFragment fragment){
        if(fragment!=null){
            ticketFragment = fragment;
            callbackSMS = ticketFragment;
        }
    }

    /**
     * Keeps the transfer button's enabled state in step with the car and area lists each time a
     * download completes; the registered flag makes repeated register or unregister calls no-ops.
     */
    private GetCarListReceiver receiver = new GetCarListReceiver() {
        private boolean registered = false;

        @Override
        public void onCarListDownloaded() {
            // Transfer needs at least one car and at least two areas, so 5 cars in 1 area, or 0
            // cars in 3 areas, leave it disabled.
            if (CompanyData.getAllCars() == 0 || CompanyData.getAreaList().size() < 2) {
                transferButton.setEnabled(false);
            } else {
                transferButton.setEnabled(true);
            }
        }

        @Override
        public void onCarListEmpty() {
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


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any active search on the main screen is closed before the menu is shown.
        if (MainScreenActivity._instance != null) {
            if (CompanyData.isSearch()) MainScreenActivity._instance.closeSearch();
        }

        // Registered here and released in onDestroy, so updates can arrive while the dialog is up;
        // they touch transferButton, which is only assigned in onCreateView.
        receiver.register(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.more_dialog, container, false);
        if (getDialog() != null) getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The caption gets a gradient only under the dark theme.
        if (Config.getTheme() == R.style.Theme_Dark) {
            Utils.textViewGradient((TextView) view.findViewById(R.id.tvMoreCaption));
        }

        // Restored before the button setup below, which relies on this value when the fragment is
        // recreated.
        if (savedInstanceState != null) {
            autoPaySuppressed = savedInstanceState.getBoolean(KEY_SIS_AUTO_PAY_SUPPRESSED);
        }

        tvVersion = view.findViewById(R.id.tvVersion);
        tvVersion.setText(Utils.getVersion(getActivity()));
        pageButton = (Button) view.findViewById(R.id.pageButton);
        vipButton = (Button) view.findViewById(R.id.vipButton);
        tenantButton = view.findViewById(R.id.tenantButton);
        mindReaderButton = view.findViewById(R.id.mindReaderButton);
        utilitiesButton = (Button) view.findViewById(R.id.utilitiesButton);
        bulkPaymentButton = (Button) view.findViewById(R.id.bulkPaymentButton);
        searchByDateButton = (Button) view.findViewById(R.id.checkoutDateSearchButton);
        contactHotelButton = (Button) view.findViewById(R.id.contactHotelButton);
        overnightReportButton = (Button) view.findViewById(R.id.overnightReportButton);
        arrivalReportButton = (Button) view.findViewById(R.id.arrivalReportButton);

        // Overnight report and contact hotel are hotel-only; arrival report below is airport-only.
        if (CompanyData.getLocationType() != CompanyData.LOCATION_TYPE.HOTEL) {
            overnightReportButton.setVisibility(View.GONE);
            contactHotelButton.setVisibility(View.GONE);
        }

        if (CompanyData.getLocationType() != CompanyData.LOCATION_TYPE.AIRPORT) {
            arrivalReportButton.setVisibility(View.GONE);
        }

        // On a fresh start the status is fetched from the server; on recreation the saved flag is
        // reused instead of querying again.
        if (savedInstanceState == null) {
            //check auto pay suppressed status in hotel mode
            if ((CompanyData.getLocationType() == CompanyData.LOCATION_TYPE.HOTEL) && !CompanyData.isAreaKeyControlled()) {
                new GetAutoPayStatus(new GetAutoPayStatus.GetAutoPayStatusCallback() {
                    @Override
                    public void onGetAutoPayStatusPreExecute() {
                    }

                    @Override
                    public void onGetAutoPayStatusSuccess(String suppressedUntil, String oids, String doNotValidate) {
                        // The result may come back after the fragment has been detached, when its
                        // views and resources should no longer be touched.
                        if (!isAdded()) return;
                        if (TextUtils.isEmpty(suppressedUntil)) return;

                        // The server time string is parsed into a timestamp and compared with the
                        // current location time; if the suppression end is still ahead, the button
                        // is marked, and if it has already passed, nothing changes.
                        long suppressDate = DateUtils.getNoZoneTimestamp(suppressedUntil, true);
                        if (DateUtils.getCurrentLocationTimeMillis() < suppressDate) {
                            autoPaySuppressed = true;
                            setAutoPaySuppressedButtonUI();
                        }
                    }

                    @Override
                    public void onGetAutoPayStatusError(ModelError modelError) {
                    }
                }).execute();
            }
        } else {
            // Uses the same hotel and key-control conditions as the fetch above, so the red
            // marking reappears only where it could have been set.
            if (autoPaySuppressed
                    && CompanyData.getLocationType() == CompanyData.LOCATION_TYPE.HOTEL
                    && !CompanyData.isAreaKeyControlled()) {
                setAutoPaySuppressedButtonUI();
            }
        }

        if (CompanyData.isTezCardOnly()) {
            pageButton.setVisibility(View.GONE);
        }

        transferButton = (Button) view.findViewById(R.id.transferButton);

        // Same rule as the receiver, applied at once so the button starts in the right state
        // before any download finishes.
        if (CompanyData.getAllCars() == 0 || CompanyData.getAreaList().size() < 2) {
            transferButton.setEnabled(false);
        }

        clockButton = (Button) view.findViewById(R.id.clockButton);
        onDutyButton = (Button) view.findViewById(R.id.onDutyButton);
        shiftStatusButton = (Button) view.findViewById(R.id.shiftStatusButton);
        shiftNotesButton = (Button) view.findViewById(R.id.shiftNotesButton);
        preferencesButton = (Button) view.findViewById(R.id.preferencesButton);

        if (!CompanyData.isEnabledShiftReport()) shiftStatusButton.setVisibility(View.GONE);
        // The clock button survives only in shared mode with no cashier available; either check
        // alone hides it.
        if (!CompanyData.getIsSharedMode()) clockButton.setVisibility(View.GONE);
        if (CompanyData.getCashierAvailable()) clockButton.setVisibility(View.GONE);
        btClose = (ImageView) view.findViewById(R.id.ivClose);

        // Every handler follows the same order: pop the back stack, remove this fragment, then
        // open the destination.
        bulkPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(MoreFragment.this).commit();
                startActivity(new Intent(MainScreenActivity._instance, BulkPaymentSearchActivity.class));
            }
        });
        // Hidden regardless of company settings, right after its listener is attached.
        bulkPaymentButton.setVisibility(View.GONE);
        pageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(MoreFragment.this).commit();
                // In shared mode a PIN check runs first, started from the main activity so that
                // its result is delivered there under request code 74; otherwise paging starts
                // directly with the stored PIN and the static SMS callback.
                if (CompanyData.getIsSharedMode()) {
                    Intent intent = new Intent(MainScreenActivity._instance, ValidatePINActivity.class);
                    intent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
                    MainScreenActivity._instance.startActivityForResult(intent, 74);
                } else {
                    MainScreenActivity._instance.onPageCar(null, callbackSMS, CompanyData.getPin());
                }
            }
        });
        contactHotelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(MoreFragment.this).commit();
                startActivity(new Intent(MainScreenActivity._instance, HotelChatActivity.class));
            }
        });
        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(MoreFragment.this).commit();
                // Same PIN gate as paging but with request code 76; without shared mode the
                // transfer popup opens for the current employee id.
                if (CompanyData.getIsSharedMode()) {
                    Intent intent = new Intent(MainScreenActivity._instance, ValidatePINActivity.class);
                    intent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
                    MainScreenActivity._instance.startActivityForResult(intent, 76);
                } else {
                    MainScreenActivity._instance.onOpenTransferPopup(ticketFragment, null, CompanyData.getEmployeeId());
                }
            }
        });
        clockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(MoreFragment.this).commit();
                MainScreenActivity._instance.onOpenClockPopup(ticketFragment);
            }
        });
        onDutyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(MoreFragment.this).commit();
                MainScreenActivity._instance.onOpenOnDutyPopup();
            }
        });
        overnightReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(MoreFragment.this).commit();
                startActivity(new Intent(getActivity(), OvernightReportActivity.class));
            }
        });
        arrivalReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(MoreFragment.this).commit();
                startActivity(new Intent(getActivity(), ArrivalReportActivity.class));
            }
        });
        shiftStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(MoreFragment.this).commit();
                MainScreenActivity._instance.onShiftStatus(ticketFragment);
            }
        });
        shiftNotesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(MoreFragment.this).commit();
                MainScreenActivity._instance.onShiftNotes(ticketFragment);
            }
        });
        vipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(MoreFragment.this).commit();
                startActivity(new Intent(MainScreenActivity._instance, VipActivity.class));
            }
        });
        // Tenants are offered only at business or home locations, subject to the key-control and
        // role rules further down.
        if (!CompanyData.isBusinessLocation() && !CompanyData.isHomeLocation()) {
            tenantButton.setVisibility(View.GONE);
        } else {
            tenantButton.setVisibility(View.VISIBLE);
        }
        tenantButton.setOnClickListener(v -> {
            getFragmentManager().popBackStack();
            getFragmentManager().beginTransaction().remove(this).commit();
            new TenantsDialogFragment().show(getFragmentManager(), TenantsDialogFragment.Companion.getTAG());
        });
        mindReaderButton.setOnClickListener(v -> {
            getFragmentManager().popBackStack();
            getFragmentManager().beginTransaction().remove(this).commit();
            startActivity(new Intent(MainScreenActivity._instance, CarRequestsActivity.class));
        });
        searchByDateButton.setOnClickListener(v -> {
            getFragmentManager().popBackStack();
            getFragmentManager().beginTransaction().remove(this).commit();
            startActivity(new Intent(MainScreenActivity._instance, SearchByDateActivity.class));
        });

        // Search by date is shown only when a checkout date item is configured in the arrival
        // order.
        if (CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.CHECKOUT_DATE) == null) {
            searchByDateButton.setVisibility(View.GONE);
        }

        utilitiesButton.setOnClickListener(v -> {
            getFragmentManager().popBackStack();
            getFragmentManager().beginTransaction().remove(this).commit();
            new UtilitiesDialogFragment().show(getFragmentManager(), UtilitiesDialogFragment.TAG);
        });
        preferencesButton.setOnClickListener(v -> {
            getFragmentManager().popBackStack();
            getFragmentManager().beginTransaction().remove(this).commit();
            startActivity(new Intent(MainScreenActivity._instance, ValetPreferences.class));
        });

        eventMessagesButton = (Button) view.findViewById(R.id.eventMessagesButton);
        eventInfoButton = (Button) view.findViewById(R.id.eventInfoButton);

        if (CompanyData.isSpecialEvent()) {
            eventMessagesButton.setVisibility(View.VISIBLE);
            eventInfoButton.setVisibility(View.VISIBLE);
            // The event dialog is shown only if the main activity currently holds the car info
            // fragment, but this menu closes itself either way.
            eventMessagesButton.setOnClickListener(v -> {
                EventMessagesDialog eMessages = new EventMessagesDialog();
                if (MainScreenActivity._instance.getSupportFragmentManager().findFragmentById(R.id.car_info_fragment) != null) {
                    eMessages.show(MainScreenActivity._instance.getSupportFragmentManager(), "EventMessagesDialog");
                }
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(this).commit();
            });
            eventInfoButton.setOnClickListener(v -> {
                EventInformationDialog eInfo = new EventInformationDialog();
                if (MainScreenActivity._instance.getSupportFragmentManager().findFragmentById(R.id.car_info_fragment) != null) {
                    eInfo.show(MainScreenActivity._instance.getSupportFragmentManager(), "EventInformationDialog");
                }
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(this).commit();
            });
        } else {
            eventMessagesButton.setVisibility(View.GONE);
            eventInfoButton.setVisibility(View.GONE);
        }

        btClose.setOnClickListener(v -> {
            getFragmentManager().popBackStack();
            getFragmentManager().beginTransaction().remove(this).commit();
        });

        // These later checks override the visibility set above, so with area key control the
        // tenant and VIP buttons stay hidden even at business or home locations.
        if (CompanyData.isAreaKeyControlled()) {
            overnightReportButton.setVisibility(View.GONE);
            shiftNotesButton.setVisibility(View.GONE);
            shiftStatusButton.setVisibility(View.GONE);
            vipButton.setVisibility(View.GONE);
            tenantButton.setVisibility(View.GONE);
        }
        // Not part of the key-control block, so the mind reader button can still show with area
        // key control at a home or business location.
        if (CompanyData.isHomeLocation() || CompanyData.isBusinessLocation()) {
            mindReaderButton.setVisibility(View.VISIBLE);
        } else {
            mindReaderButton.setVisibility(View.GONE);
        }
        // Only exactly one area hides transfer; with zero areas it stays visible but disabled by
        // the earlier check.
        if (CompanyData.getAreaList().size() == 1) {
            transferButton.setVisibility(View.GONE);
        } else {
            transferButton.setVisibility(View.VISIBLE);
        }
        // Runs last, so for the bellman role these buttons are hidden whatever the earlier rules
        // decided.
        if (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
            if (transferButton != null) transferButton.setVisibility(View.GONE);
            if (onDutyButton != null) onDutyButton.setVisibility(View.GONE);
            if (vipButton != null) vipButton.setVisibility(View.GONE);
            if (tenantButton != null) tenantButton.setVisibility(View.GONE);
            if (mindReaderButton != null) mindReaderButton.setVisibility(View.GONE);
            if (searchByDateButton != null) searchByDateButton.setVisibility(View.GONE);
        }

        tvRequestedCars = (TextView) view.findViewById(R.id.tvRequestedCars);
        // The number of requested cars is shown as a badge, for example a list of 3 shows "3"; an
        // empty list hides the badge and passes false to setExist.
        ArrayList<CarData> requestedCarsForArrivalReport = CompanyData.getRequestedCarsForArrivalReport(getContext());
        if (requestedCarsForArrivalReport.isEmpty()) {
            tvRequestedCars.setVisibility(View.GONE);
            mindReaderButton.setExist(false);
        } else {
            tvRequestedCars.setText(String.valueOf(requestedCarsForArrivalReport.size()));
            tvRequestedCars.setVisibility(View.VISIBLE);
            mindReaderButton.setExist(true);
        }

        return view;
    }


    /**
     * Needs overnightReportButton to be assigned already, so it is only safe to call after
     * onCreateView. The red close icon is drawn at 70% of its intrinsic size, so a 40 by 40 pixel
     * drawable is shown at 28 by 28.
     */
    public void setAutoPaySuppressedButtonUI() {
        overnightReportButton.setTextColor(0xffff0000);
        Utils.convertDpToPixel(10, getActivity());
        Drawable closeImage = getResources().getDrawable(R.drawable.light_button_close_red);
        closeImage.setBounds(0, 0, (int) (closeImage.getIntrinsicWidth() * 0.7), (int) (closeImage.getIntrinsicHeight() * 0.7));
        overnightReportButton.setCompoundDrawables(closeImage, null, null, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the flag so that a recreated dialog can restore the red marking without a new
        // server call.
        outState.putBoolean(KEY_SIS_AUTO_PAY_SUPPRESSED, autoPaySuppressed);
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate; the guard flag in the receiver makes a second call
        // harmless.
        receiver.unregister(getActivity());
        super.onDestroy();
    }


}

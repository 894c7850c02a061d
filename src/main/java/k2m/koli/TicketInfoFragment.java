/*
 * Shows one car's details and action buttons on the main screen and routes each button to the
 * hosting listener, a background task or another screen. The selected car lives in a static field
 * that openCarData, noCarSelected, setCarData and the car-list receiver change. Each change is
 * followed by showCar, which rebuilds the rows and the button bar from scratch. Rows and buttons
 * come from the location's configuration for the car, with built-in lists as a fallback. A click
 * reads the car again when pressed. Screen results come back through onActivityResult and task
 * results through the callback methods, which redraw, notify the listener or show an error dialog.
 */
package k2m.koli;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Date;
import java.util.List;

import k2m.koli.broadcast.GetCarListReceiver;
import k2m.koli.dialog.CheckoutDamageDialogFragment;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.printer.model.ReceiptPrintingObject;
import k2m.koli.printer.model.ReceiptsPrintingQueue;
import k2m.koli.task.CallCarEvent;
import k2m.koli.task.CarReparkWarning;
import k2m.koli.task.CarRequest;
import k2m.koli.task.CarReturn;
import k2m.koli.task.MarkedCarAsPaidWithPayment;
import k2m.koli.task.SendSMS;
import k2m.koli.utils.ButtonConfiguration;
import k2m.koli.utils.ButtonConfigurationItem;
import k2m.koli.utils.CarDetailsField;
import k2m.koli.utils.CarDetailsFieldConfiguration;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.RequestCodes;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

/**
 * Details panel of the selected car on the main screen: the fields the location configured for
 * the car's state (APPCarDetailsOrderList) and the action buttons (APPButtonOrderList). Each button
 * hands the action to the TicketInfoListener, MainScreenActivity, passing this panel as the task
 * callback where the listener method takes one.
 * <p>
 * On a tablet the panel sits in the layout (car_info_fragment) and stays; on a phone it is added
 * over the ticket list with a back stack entry, and closing it pops that entry.
 */
public class TicketInfoFragment extends Fragment implements CarRequest.CarRequestCallback, CarReturn.CarReturnCallback,
        MarkedCarAsPaidWithPayment.MarkedCarAsPaidWithPaymentCallback, CarReparkWarning.CarReparkWarningCallback,
        SendSMS.SendSMSCallback, CallCarEvent.CallCarEventCallback {

    /**
     * Log tag, used when a runner-ticket reprint event fails.
     */
    public static final String TAG = TicketInfoFragment.class.getSimpleName();

    /**
     * The car shown in the panel. Static so that screens opened from the panel
     * (VerifyRoomActivity) can hand the car back, and so that a recreated panel shows it again.
     */
    public static CarData carData;

    // Button codes of ButtonConfigurationItem.field that this panel offers.
    private static final int BUTTON_CHECKOUT = 2;
    private static final int BUTTON_WCB = 3;
    private static final int BUTTON_EDIT = 4;
    private static final int BUTTON_CAR_READY = 5;
    private static final int BUTTON_TEXT_CAR = 6;
    private static final int BUTTON_REPARK_WARNING = 7;
    private static final int BUTTON_TRANSFER_TICKET = 9;
    private static final int BUTTON_MARK_AS_PAID = 10;
    private static final int BUTTON_REQUEST_CAR = 11;
    private static final int BUTTON_ASSIGN_DRIVER = 12;
    private static final int BUTTON_PRINT_TICKET = 13;
    private static final int BUTTON_REPRINT_RUNNER_TICKET = 14;
    private static final int BUTTON_PRINT_RECEIPT = 15;
    private static final int BUTTON_PROGRAM_KEY_CHAIN = 16;
    private static final int BUTTON_CUSTOMER_HERE = 19;
    /** No code of the location's list: offered to every car with bags checked in. */
    private static final int BUTTON_CHECKOUT_BAGS = -1;

    /**
     * Shown when the location sent no configuration for the car's state.
     */
    private static final int[] DEFAULT_FIELDS = {1, 7, 13, 4, 3, 8, 5, 9, 10, 11};
    /**
     * Fallback bar when the car's status id is "2". The order of this array is the order of the
     * buttons in the bar.
     */
    private static final int[] DEFAULT_BUTTONS_PARKED = {BUTTON_REQUEST_CAR, BUTTON_MARK_AS_PAID, BUTTON_EDIT,
            BUTTON_PRINT_TICKET, BUTTON_PRINT_RECEIPT, BUTTON_PROGRAM_KEY_CHAIN, BUTTON_CHECKOUT};
    /**
     * Fallback bar when the car's status id is "16".
     */
    private static final int[] DEFAULT_BUTTONS_REQUESTED = {BUTTON_ASSIGN_DRIVER, BUTTON_CAR_READY, BUTTON_WCB,
            BUTTON_REPARK_WARNING, BUTTON_MARK_AS_PAID, BUTTON_CHECKOUT, BUTTON_REPRINT_RUNNER_TICKET, BUTTON_PRINT_RECEIPT,
            BUTTON_EDIT};
    /**
     * Fallback bar for any other status id, including a null one, because showCar calls equals on
     * the string constants.
     */
    private static final int[] DEFAULT_BUTTONS_OTHER = {BUTTON_REQUEST_CAR, BUTTON_MARK_AS_PAID, BUTTON_EDIT, BUTTON_CHECKOUT};

    /**
     * Set by onAttach or updateCallback and null until then. While it is null, onButton and
     * onActivityResult do nothing.
     */
    private TicketInfoListener listener;

    /**
     * These views are assigned in onCreateView and are null before it. showCar and the car-list
     * receiver check for that.
     */
    private View llNoCar;
    private View llCarData;
    private TextView tvHeader;
    private LinearLayout llDetails;
    private HorizontalScrollView hsvButtons;
    private LinearLayout llButtons;

    /**
     * No-argument constructor used when the framework recreates the fragment. The car then comes
     * from the static field.
     */
    public TicketInfoFragment() {
    }

    /**
     * Writes the shared static field, so the car also changes for any other instance of the panel.
     */
    public TicketInfoFragment(CarData car) {
        carData = car;
    }

    public static CarData getCarData() {
        return carData;
    }

    /**
     * Changes the car without redrawing; the new car appears at the next showCar.
     */
    public static void setCarData(CarData car) {
        carData = car;
    }

    /**
     * A null callback is ignored, so this method never clears a listener that is already set.
     */
    public void updateCallback(TicketInfoListener callback) {
        if (callback != null) {
            listener = callback;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface keeps whatever listener updateCallback
        // gave.
        if (context instanceof TicketInfoListener) {
            listener = (TicketInfoListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ticket_info, container, false);
        llNoCar = view.findViewById(R.id.llNoCarSelected);
        llCarData = view.findViewById(R.id.llCarData);
        tvHeader = view.findViewById(R.id.tvTicketInfoHeader);
        llDetails = view.findViewById(R.id.llTicketInfoDetails);
        hsvButtons = view.findViewById(R.id.hsvTicketInfoButtons);
        llButtons = view.findViewById(R.id.llTicketInfoButtons);
        // The close button shows only on phones, where the panel covers the ticket list.
        view.findViewById(R.id.btTicketInfoClose).setVisibility(MainScreenActivity.smartphone ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btTicketInfoClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the selection, and on a phone this also pops the panel off the back
                // stack.
                noCarSelected();
            }
        });
        // Draws the current static car, so a recreated panel shows the same car again.
        showCar();
        return view;
    }

    /**
     * While the panel is shown, each downloaded car list redraws it with the list's current record
     * of the car (status, times, amounts), keeping the buttons where they were scrolled to.
     */
    private final GetCarListReceiver carListReceiver = new GetCarListReceiver() {
        @Override
        public void onCarListDownloaded() {
            // Nothing to refresh when no car is selected or the view was never created.
            if (carData == null || hsvButtons == null) {
                return;
            }
            // If the downloaded list no longer holds the car, the record already shown stays on
            // screen.
            CarData car = CompanyData.getCarById(carData.getId());
            if (car != null) {
                carData = car;
            }
            // showCar scrolls the bar to the left at its end, so the offset is saved first and
            // restored after. A bar scrolled to x=240 stays at 240.
            int scrollX = hsvButtons.getScrollX();
            showCar();
            hsvButtons.scrollTo(scrollX, 0);
        }

        // An empty list leaves the panel as it is.
        @Override
        public void onCarListEmpty() {
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so list downloads redraw the panel only while it
        // is resumed.
        carListReceiver.register(requireContext());
    }

    @Override
    public void onPause() {
        carListReceiver.unregister(requireContext());
        super.onPause();
    }

    /**
     * Shows the car, or the empty panel for null.
     */
    public void openCarData(CarData car) {
        // The field is assigned before the null check, so passing null also clears the stored car.
        carData = car;
        if (car == null) {
            noCarSelected();
            return;
        }
        showCar();
    }

    /**
     * Clears the selection. On a phone the panel is closed as well.
     */
    public void noCarSelected() {
        // Both static selections are cleared so the main screen and the panel agree. The redraw
        // comes before the close, so on a tablet the empty state shows.
        carData = null;
        MainScreenActivity.selectedCar = null;
        showCar();
        closeIfSmartphone();
    }

    /**
     * On a phone, pops the back stack entry that put the panel over the ticket list.
     */
    public void closeIfSmartphone() {
        // Tablets never pop the panel. A panel that is not added or is already being removed has
        // nothing left to pop.
        if (!MainScreenActivity.smartphone || !isAdded() || isRemoving()) {
            return;
        }
        FragmentManager fm = getParentFragmentManager();
        // popBackStack after the state is saved would throw IllegalStateException. The count check
        // makes sure there is an entry to pop.
        if (!fm.isStateSaved() && fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
    }

    public void scrollButtonScrollToLeft() {
        if (hsvButtons != null) {
            hsvButtons.scrollTo(0, 0);
        }
    }

    private void showCar() {
        // Before onCreateView, or once detached, there is nothing to draw. onCreateView calls
        // showCar again when the view exists.
        if (llDetails == null || !isAdded()) {
            return;
        }
        // Old rows and buttons are removed first, so repeated calls never duplicate them.
        llDetails.removeAllViews();
        llButtons.removeAllViews();
        if (carData == null) {
            llNoCar.setVisibility(View.VISIBLE);
            llCarData.setVisibility(View.GONE);
            return;
        }
        llNoCar.setVisibility(View.GONE);
        llCarData.setVisibility(View.VISIBLE);
        tvHeader.setText(getString(R.string.car_info_ticket, carData.getTicketToDisplay()));
        // The status row always comes first when a car is shown, whatever the configuration says.
        addRow(getString(R.string.ticket_info_status, carData.getStatusString(MainScreenActivity._instance)));

        CarDetailsFieldConfiguration fieldConfiguration = CompanyData.getCarDetailsFieldConfiguration();
        // With no configuration, or none for this car, the default fields are used. An empty
        // configured list leaves only the status row.
        List<CarDetailsField> fields = fieldConfiguration != null ? fieldConfiguration.getConfigForCar(carData) : null;
        if (fields != null) {
            for (CarDetailsField field : fields) {
                addField(field.getField());
            }
        } else {
            for (int field : DEFAULT_FIELDS) {
                addField(field);
            }
        }

        ButtonConfiguration buttonConfiguration = CompanyData.getTicketInfoButtonConfig();
        // Same fallback for buttons. An empty configured list gives no configured buttons,
        // although the bags button can still be added below.
        List<ButtonConfigurationItem> buttons = buttonConfiguration != null ? buttonConfiguration.getConfigForCar(carData) : null;
        if (buttons != null) {
            for (ButtonConfigurationItem item : buttons) {
                addButton(item.getField());
            }
        } else {
            int[] defaults = "2".equals(carData.getvALDictCarStatusId()) ? DEFAULT_BUTTONS_PARKED
                    : "16".equals(carData.getvALDictCarStatusId()) ? DEFAULT_BUTTONS_REQUESTED : DEFAULT_BUTTONS_OTHER;
            for (int button : defaults) {
                addButton(button);
            }
        }
        // The bags button is appended after the configured or default buttons, so it is always
        // last in the bar.
        if (!carData.getCheckedInBaggageAsList().isEmpty()) {
            addButton(BUTTON_CHECKOUT_BAGS);
        }
        // A newly drawn car starts with its bar scrolled fully left.
        scrollButtonScrollToLeft();
    }

    /**
     * Adds the row of one CarDetailsField code; codes without a value for this car add nothing.
     */
    private void addField(int field) {
        // Local copy of the static car for the whole switch.
        CarData car = carData;
        switch (field) {
            case 2:
                // The driver row appears only when the car has an employee id.
                addRow(R.string.car_info_driver, car.employeeId != null ? ModelEmployee.findNameById(car.employeeId) : null);
                break;
            case 3:
                // Phone and card code are two separate rows; each is skipped on its own when its
                // value is empty.
                addRow(R.string.ticket_info_phone, car.getObscuredCellPhone());
                addRow(R.string.ticket_info_card_code, car.getTezCardAlphaCode());
                break;
            case 4:
                addRow(R.string.ticket_info_name, car.getNameForTicketInfo());
                break;
            case 5:
                // Converts minutes to milliseconds, for example 90 minutes gives 5,400,000 ms. The
                // long literal keeps the multiplication in long arithmetic.
                addRow(R.string.ticket_info_park_time, DateUtils.timeToDisplay(car.staysForMinutes() * 60000L, true));
                break;
            case 6:
                addRow(R.string.ticket_info_requested, car.getRequestedTimeString());
                break;
            case 7:
                addRow(R.string.car_info_spot, car.getSpot());
                break;
            case 8:
                // An arrival time of zero or less means none is set, so no row is added.
                if (car.dateIn > 0) {
                    Date arrived = new Date(car.dateIn);
                    addRow(R.string.ticket_info_arrived, DateUtils.getDateFormat(requireContext()).format(arrived)
                            + " " + DateUtils.getTimeFormat(requireContext()).format(arrived));
                }
                break;
            case 9:
                addRow(R.string.ticket_info_amount, PriceUtils.INSTANCE.priceToDisplay(car.getAmountLeft()));
                break;
            case 10:
                addRow(R.string.ticket_info_pricing, car.getPricing() != null ? car.getPricing().getName() : null);
                break;
            case 11:
                addRow(R.string.ticket_info_assigned_to, employeeName(car.assignedVALEmployeeId));
                break;
            case 12:
                addRow(R.string.ticket_info_custom_field, car.getCustomField());
                break;
            case 13:
                addRow(R.string.car_info_plate, car.getPlate());
                break;
            case 14:
                // A null or empty bag list counts as 0. Zero bags gives null and no row; 2 bags
                // shows "2".
                int bags = car.getBaggageAsList() != null ? car.getBaggageAsList().size() : 0;
                addRow(R.string.ticket_info_bags, bags > 0 ? String.valueOf(bags) : null);
                break;
            case 15:
                addRow(R.string.car_info_return_date, car.getReturnDate());
                addRow(R.string.car_info_return_time, car.getReturnTime());
                break;
            case 16:
                addRow(R.string.car_info_flight_number, car.getFlightNumber());
                addRow(R.string.car_info_tail_number, car.getTailNumber());
                break;
            case 17:
                addRow(R.string.car_info_gate, car.getGate());
                break;
            case 19:
                addRow(R.string.car_info_stand, car.getStand());
                break;
            case 20:
                // Only an explicit TRUE adds the row; false or null adds nothing.
                addRow(R.string.car_info_checking_bag, Boolean.TRUE.equals(car.getCheckingBag()) ? getString(R.string.yes) : null);
                break;
            case 101:
                if (car.hotelCheckoutTime > 0) {
                    Date checkout = new Date(car.hotelCheckoutTime);
                    addRow(R.string.ticket_info_checkout_time, DateUtils.getDateFormat(requireContext()).format(checkout)
                            + " " + DateUtils.getTimeFormat(requireContext()).format(checkout));
                }
                break;
            case 102:
                addRow(R.string.ticket_info_room, car.getRoomNumber());
                break;
            case 103:
                addRow(R.string.ticket_info_hotel_message, car.getHotelRequestNotes());
                break;
            case 104:
                addRow(R.string.ticket_info_hotel_ticket, car.getHotelTicketNumber());
                break;
            case 105:
                // String.valueOf turns the id into text for employeeName. A null id becomes
                // "null", which fails to parse and adds no row.
                addRow(R.string.ticket_info_bellman, employeeName(String.valueOf(car.getAssignedBaggageEmployeeId())));
                break;
            default:
                // 1 (the ticket) is the header; the other codes have no value on the device.
                break;
        }
    }

    /**
     * Parses the id and returns null for text that does not parse (null included) or for an id of
     * 0 or less, so addRow skips it. "42" gives the name found for 42; "0" gives null.
     */
    private static String employeeName(String employeeId) {
        try {
            long id = Long.parseLong(employeeId);
            return id > 0 ? ModelEmployee.findNameById(id) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void addRow(int formatRes, String value) {
        // TextUtils.isEmpty treats both null and "" as empty, so a missing value never produces a
        // row with a blank value.
        if (!TextUtils.isEmpty(value)) {
            addRow(getString(formatRes, value));
        }
    }

    private void addRow(String text) {
        // The row is inflated against llDetails for its layout params but not attached, so addView
        // attaches it exactly once.
        TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.ticket_info_row, llDetails, false);
        row.setText(text);
        llDetails.addView(row);
    }

    /**
     * Adds the button of one ButtonConfigurationItem code when it applies to this car; codes the
     * panel has no action for are skipped.
     */
    private void addButton(final int code) {
        // Local copy of the static car while deciding whether the button applies.
        final CarData car = carData;
        int label;
        switch (code) {
            case BUTTON_CHECKOUT:
                // Checkout is hidden when a cashier is available, unless the location also allows
                // checkout for the cashier.
                if (Boolean.TRUE.equals(CompanyData.getCashierAvailable()) && !CompanyData.isEnableCheckoutForCashier()) return;
                label = R.string.checkout;
                break;
            case BUTTON_WCB:
                label = R.string.will_come_back;
                break;
            case BUTTON_EDIT:
                label = R.string.edit;
                break;
            case BUTTON_CAR_READY:
                label = R.string.car_ready;
                break;
            case BUTTON_REPARK_WARNING:
                label = R.string.header_repark_warning;
                break;
            case BUTTON_TEXT_CAR:
                label = R.string.page_car;
                break;
            case BUTTON_TRANSFER_TICKET:
                label = R.string.transfer_ticket;
                break;
            case BUTTON_CUSTOMER_HERE:
                // Customer-here is not offered for a car already marked as important.
                if (car.isMarkedAsImportant()) return;
                label = R.string.assign_driver_mark_as_exclamation;
                break;
            case BUTTON_MARK_AS_PAID:
                // Hidden when mark-as-paid is off. It is also hidden when the hide flag is on and
                // nothing is left to pay outside pre-auth: with the flag on, an amount of 0 shows
                // no button.
                if (!CompanyData.isShowMarkAsPaid() || (CompanyData.isHideMarkAsPaidButton() && car.getAmountLeftWithoutPreAuth() <= 0)) return;
                label = R.string.header_payment;
                break;
            case BUTTON_REQUEST_CAR:
                label = R.string.ticket_info_request_car;
                break;
            case BUTTON_ASSIGN_DRIVER:
                label = R.string.header_assign_employee;
                break;
            case BUTTON_PRINT_TICKET:
                label = R.string.ticket_info_print_ticket;
                break;
            case BUTTON_REPRINT_RUNNER_TICKET:
                label = R.string.ticket_info_reprint_runner_ticket;
                break;
            case BUTTON_PRINT_RECEIPT:
                // Drawn only when the car has payments, because the click prints the last one.
                if (car.getPaymentList() == null || car.getPaymentList().isEmpty()) return;
                label = R.string.ticket_info_print_receipt;
                break;
            case BUTTON_PROGRAM_KEY_CHAIN:
                label = R.string.program_key_chain;
                break;
            case BUTTON_CHECKOUT_BAGS:
                label = R.string.checkout_bags;
                break;
            default:
                // Codes the panel has no action for add no button.
                return;
        }
        Button button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.ticket_info_button, llButtons, false);
        button.setText(label);
        // The button keeps its code as the view tag, and the click handler also captures it.
        button.setTag(code);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click goes through onButton, which reads the car again at click time.
                onButton(code);
            }
        });
        llButtons.addView(button);
    }

    private void onButton(int code) {
        // The car may have changed since the bar was drawn. With no car or no listener, the click
        // does nothing.
        final CarData car = carData;
        if (car == null || listener == null) {
            return;
        }
        // Each press first calls stopHideSearch on the listener, even for codes that take no
        // action.
        listener.stopHideSearch();
        switch (code) {
            case BUTTON_CHECKOUT:
                // This panel is passed as the CarReturnCallback, so the checkout outcome arrives
                // in onCarReturnSuccess or onCarReturnServerError.
                listener.onCheckoutDamage(car, this);
                break;
            case BUTTON_WCB:
                onWillComeBack(car);
                break;
            case BUTTON_EDIT:
                listener.editTicket(car);
                break;
            case BUTTON_CAR_READY:
                listener.onMarkAsReady(car);
                break;
            case BUTTON_REPARK_WARNING:
                // This panel receives the repark warning result, and server errors show as a
                // dialog.
                listener.onReparkWarning(car.getId(), this);
                break;
            case BUTTON_TEXT_CAR:
                // Started from the fragment, so the result is delivered to this fragment's
                // onActivityResult.
                startActivityForResult(new TextCarActvity.TextCarActivityIntent(getActivity(), car.getId()),
                        RequestCodes.TEXT_CAR_ACTIVITY_REQUEST_CODE);
                break;
            case BUTTON_TRANSFER_TICKET:
                // As the More menu's transfer, for this car: in shared mode the PIN screen first (76).
                if (CompanyData.getIsSharedMode()) {
                    Intent pinIntent = new Intent(getActivity(), ValidatePINActivity.class);
                    pinIntent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
                    pinIntent.putExtra("CAR_ID", car.getId());
                    // Started from the main activity, so that activity receives the PIN result,
                    // not this panel.
                    MainScreenActivity._instance.startActivityForResult(pinIntent, 76);
                } else {
                    MainScreenActivity._instance.onOpenTransferPopup(MainScreenActivity._instance.ticketsFragment, car.getId(),
                            CompanyData.getEmployeeId());
                }
                break;
            case BUTTON_CUSTOMER_HERE:
                // Clears the not-here flag, then sends customer-here. The redraw then shows the
                // car's updated state.
                car.setCustomerCheckedNotHere(false);
                car.sendCustomerHere(requireContext(), true);
                showCar();
                break;
            case BUTTON_MARK_AS_PAID:
                // Passes this panel as the payment callback and 0 as the checkout argument.
                listener.onMarkAsPaid(car.getId(), this, 0);
                break;
            case BUTTON_REQUEST_CAR:
                // The request runs as a task with this panel as its callback. Progress opens in
                // onCarRequestPreExecute and closes on success or error.
                new CarRequest(car.getId(), this).execute();
                break;
            case BUTTON_ASSIGN_DRIVER:
                // Opens driver assignment for this car with remoteView and onlyNewTickets both
                // false.
                listener.onAssignedCarRequest(car.getId(), false, false);
                break;
            case BUTTON_PRINT_TICKET:
                // Prints the car's ticket with showProgress set to true.
                listener.onPrintTicket(car, car.getTicketNo(), true);
                break;
            case BUTTON_REPRINT_RUNNER_TICKET:
                // When a PIN is required on reprint, the reprint waits for the PIN screen and
                // continues in onActivityResult with the PIN it returns. Otherwise the stored PIN
                // is used at once.
                if (CompanyData.isEnablePinRequestOnReprintin()) {
                    Intent intent = new Intent(getActivity(), ValidatePINActivity.class);
                    intent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
                    startActivityForResult(intent, RequestCodes.VALIDATE_PIN_ACTIVITY_REQUEST_CODE);
                } else {
                    reprintRunnerTicket(car, CompanyData.getPin());
                }
                break;
            case BUTTON_PRINT_RECEIPT:
                // A receipt already queued for the car prints first; otherwise the one of its
                // latest payment.
                ReceiptsPrintingQueue queue = ReceiptsPrintingQueue.getInstance();
                if (!queue.hasReceiptForCarId(car.getId(), true)) {
                    List<ModelPaymentTransaction> payments = car.getPaymentList();
                    // Takes the last payment of the list. addButton only draws this button when
                    // the list is non-empty.
                    queue.add(new ReceiptPrintingObject(car, payments.get(payments.size() - 1)));
                    queue.hasReceiptForCarId(car.getId(), true);
                }
                // The listener then prints for this car.
                listener.onPrintReceipt(car.getId(), car);
                break;
            case BUTTON_PROGRAM_KEY_CHAIN:
                listener.onProgramKeychain(car.getId());
                break;
            case BUTTON_CHECKOUT_BAGS:
                // A successful bag checkout continues to the car checkout in onActivityResult.
                startActivityForResult(CheckoutBaggageActivity.getIntent(getActivity(), car),
                        RequestCodes.CHECKOUT_BAGGAGE_ACTIVITY_REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    /**
     * A hot car whose location requires payment for will-come-back pays first
     * (HotCarWCBPaymentActivity); a hotel guest not yet matched in Opera verifies the room first
     * (VerifyRoomActivity). Both continue to the will-come-back dialog when they return OK.
     */
    private void onWillComeBack(CarData car) {
        // The payment check comes first, so a hot car that must pay goes to payment even when
        // Opera is enabled and the guest is unmatched.
        if (CompanyData.isPaymentRequiredForWCB() && car.isHotCar() == CarData.HOT_CAR_STATUS.HOT_CAR) {
            startActivityForResult(new HotCarWCBPaymentActivity.HotCarWCBPaymentIntent(getActivity(), car),
                    RequestCodes.HOT_CAR_WCB_PAYMENT_REQUEST_CODE);
        } else if (CompanyData.isOperaEnabled() && car.isHotCar() == CarData.HOT_CAR_STATUS.HOT_CAR
                && TextUtils.isEmpty(car.getHotelGuestName())) {
            startActivityForResult(new VerifyRoomActivity.VerifyRoomIntent(getActivity(), car),
                    RequestCodes.VERIFY_ROOM_ACTIVITY_REQUEST_CODE);
        } else {
            // With neither condition met, the car goes straight to will-come-back.
            listener.onMarkAsWillComeBack(car);
        }
    }

    private void reprintRunnerTicket(CarData car, String pin) {
        // The reprint event and the print both start at once. The print does not wait for the
        // event, and event errors are only logged.
        new CallCarEvent(car.getId(), pin, CallCarEvent.EVENT_TYPE_REPRINT, this).execute();
        listener.onReprintRunnerTicket(car);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled screens, a cleared selection or a missing listener end here. The result is
        // applied to the car selected when it returns.
        if (resultCode != Activity.RESULT_OK || carData == null || listener == null) {
            return;
        }
        if (requestCode == RequestCodes.HOT_CAR_WCB_PAYMENT_REQUEST_CODE
                || requestCode == RequestCodes.VERIFY_ROOM_ACTIVITY_REQUEST_CODE) {
            listener.onMarkAsWillComeBack(carData);
        } else if (requestCode == RequestCodes.VALIDATE_PIN_ACTIVITY_REQUEST_CODE && data != null) {
            // The PIN entered on the PIN screen is passed on to the reprint. A null intent skips
            // the reprint.
            reprintRunnerTicket(carData, data.getStringExtra("INTENT_EXTRA_PIN_STRING"));
        } else if (requestCode == RequestCodes.CHECKOUT_BAGGAGE_ACTIVITY_REQUEST_CODE) {
            // The car goes out with its bags: the checkout as the panel's Checkout button starts it.
            listener.onCheckoutDamage(carData, this);
        }
    }

    private void showError(int errorCode) {
        // The dialog needs the parent fragment manager, which exists only while the fragment is
        // added.
        if (isAdded()) {
            new CustomDialogFragment(1, errorCode).show(getParentFragmentManager(), "CustomDialogFragment");
        }
    }

    private void hideProgress() {
        // No activity means there is no progress dialog left to hide.
        if (getActivity() != null) {
            Utils.hideProgressDialog(getActivity());
        }
    }

    // ////////////////////////////////////////////////////////////////
    // CarRequest.CarRequestCallback
    // ////////////////////////////////////////////////////////////////

    @Override
    public void onCarRequestPreExecute() {
        // The progress title is the button's own label.
        if (getActivity() != null) {
            Utils.showProgressDialog(getActivity(), getString(R.string.ticket_info_request_car), getString(R.string.please_wait));
        }
    }

    @Override
    public void onCarRequestSuccess() {
        // Closes the progress opened in onCarRequestPreExecute before anything else runs.
        hideProgress();
        if (listener != null) {
            listener.onCashierCarRequest();
        }
        // The main screen goes on as after any request: customer-here prompt, then the location's
        // request action (runner assignment or payment prompt).
        CarData car = carData != null ? CompanyData.getCarById(carData.getId()) : null;
        if (car != null && MainScreenActivity._instance != null) {
            MainScreenActivity._instance.showCustomerHere(car, true);
        }
        showCar();
    }

    @Override
    public void onCarRequestServerError(int errorCode) {
        // Closes the progress, then shows the server's error code in a dialog.
        hideProgress();
        showError(errorCode);
    }

    // ////////////////////////////////////////////////////////////////
    // CarReturn.CarReturnCallback (handed to the checkout screen)
    // ////////////////////////////////////////////////////////////////

    @Override
    public void onCarReturnPreExecute(String carId) {
    }

    @Override
    public void onCarReturnSuccess(String carId) {
        // Reports the completed checkout to the listener; the panel itself is not redrawn here.
        if (listener != null) {
            listener.onCarCheckout();
        }
    }

    @Override
    public void onCarReturnServerError(String carId, int errorCode) {
        // Checkout errors show as a dialog while the panel is added.
        showError(errorCode);
    }

    // ////////////////////////////////////////////////////////////////
    // MarkedCarAsPaidWithPayment.MarkedCarAsPaidWithPaymentCallback
    // ////////////////////////////////////////////////////////////////

    @Override
    public void onMarkedCarAsPaidWithPaymentPreExecute() {
    }

    @Override
    public void onMarkedCarAsPaidWithPaymentSuccess(String carId, long paymentId) {
        // Reports the payment, then redraws so amounts and payment-dependent buttons match the
        // car.
        if (listener != null) {
            listener.onMarkedCarAsPaid();
        }
        showCar();
    }

    @Override
    public void onMarkedCarAsPaidWithPaymentFailure(Exception e) {
        // Shows a general transaction-failed dialog; the exception itself is not used.
        if (isAdded()) {
            new CustomDialogFragment(1, getString(R.string.error), getString(R.string.transaction_failed))
                    .show(getParentFragmentManager(), "CustomDialogFragment");
        }
    }

    // ////////////////////////////////////////////////////////////////
    // CarReparkWarning.CarReparkWarningCallback
    // ////////////////////////////////////////////////////////////////

    @Override
    public void onCarReparkWarningPreExecute() {
    }

    @Override
    public void onCarReparkWarningSuccess() {
    }

    @Override
    public void onCarReparkWarningServerError(int errorCode) {
        // Repark warning errors show as a dialog.
        showError(errorCode);
    }

    // ////////////////////////////////////////////////////////////////
    // SendSMS.SendSMSCallback (page car)
    // ////////////////////////////////////////////////////////////////

    @Override
    public void onSendSMSPreExecute() {
    }

    @Override
    public void onSendSMSServerError(int errorCode) {
        // SMS errors show as a dialog.
        showError(errorCode);
    }

    @Override
    public void onSendSMSSuccess() {
    }

    // ////////////////////////////////////////////////////////////////
    // CallCarEvent.CallCarEventCallback (runner ticket reprint)
    // ////////////////////////////////////////////////////////////////

    @Override
    public void onCallCarEventSuccess(String carId) {
    }

    @Override
    public void onCallCarEventPreExecute() {
    }

    @Override
    public void onCallCarEventError(String carId, int errorCode) {
        // Reprint event errors are only logged, never shown to the user.
        Log.v(TAG, "CallCarEvent error " + errorCode + " car " + carId);
    }

    @Override
    public void onTicketNotFound(String carId) {
        // A toast is shown only while a context is available.
        if (getContext() != null) {
            ValetToast.Companion.makeText(getContext(), getString(R.string.ticket_not_found), 0).show();
        }
    }

    /**
     * Implemented by MainScreenActivity: the actions of the panel's buttons.
     */
    public interface TicketInfoListener {
        void onCarCheckout();

        void onMarkedCarAsPaid();

        void onCashierCarRequest();

        void startHideSearch(long timeRun);

        void stopHideSearch();

        /**
         * Returns a dialog, which this panel ignores; it only passes itself as the return
         * callback.
         */
        CheckoutDamageDialogFragment onCheckoutDamage(CarData carData, CarReturn.CarReturnCallback callback);

        /**
         * The panel calls this with 0 as checkout.
         */
        void onMarkAsPaid(String carId, MarkedCarAsPaidWithPayment.MarkedCarAsPaidWithPaymentCallback callback, int checkout);

        void onPrintTicket(CarData carData, String ticketNo, boolean showProgress);

        void editTicket(CarData carData);

        /**
         * The panel calls this with both flags false.
         */
        void onAssignedCarRequest(String carId, boolean remoteView, boolean onlyNewTickets);

        void onReparkWarning(String carId, CarReparkWarning.CarReparkWarningCallback callback);

        void onPrintReceipt(String carId);

        void onPrintReceipt(String carId, CarData carData);

        void onMarkAsWillComeBack(CarData car);

        void onMarkAsReady(CarData car);

        Context getContext();

        void onProgramKeychain(String tagToProgram);

        void onReprintRunnerTicket(CarData carToPrint);
    }
}

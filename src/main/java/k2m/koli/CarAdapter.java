/*
 * Binds the shared list of requested cars to list rows. The count and the items come from the
 * CompanyData singleton rather than from the list given to the constructor, and getView reuses a
 * CarAdapterView holder stored in each row's tag. For each car, getView first refreshes its ticket
 * state. It then sets the ticket text, the indicator icons, the status time, the background
 * drawable, the additional-service badges and the payment underline from the car's fields,
 * company-wide settings and the current theme. The row of MainScreenActivity.selectedCar gets a
 * selected background, and its holder is published to MainScreenActivity.carView.
 */
package k2m.koli;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import k2m.koli.components.OutlineTextView;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.RequestType;
import k2m.koli.utils.Config;

public class CarAdapter extends ArrayAdapter<CarData> {
    private static final String TAG = CarAdapter.class.getSimpleName();
    /**
     * Inflater supplied by the caller; used only to create new rows in getView.
     */
    LayoutInflater layoutInflater;
    boolean debug = false;

    /**
     * The objects list is handed to ArrayAdapter, but getCount and getItem read
     * CompanyData.carsRequestedArray instead, so that shared array decides what is shown.
     */
    public CarAdapter(Context context, int resource,
                      List<CarData> objects, LayoutInflater inflater) {
        super(context, resource, objects);
        this.layoutInflater = inflater;
    }

    @Override
    public int getCount() {
        // A null shared array is treated as an empty list, so the ListView shows no rows instead
        // of failing.
        return CompanyData.getInstance().carsRequestedArray == null ? 0 :
                CompanyData.getInstance().carsRequestedArray.size();
    }

    @Override
    public CarData getItem(int position) {
        // Returns null rather than throwing when the array is null or holds no more than position
        // entries, for example if it shrank after getCount was read. getView hides the row in that
        // case.
        return (CompanyData.getInstance().carsRequestedArray != null
                && CompanyData.getInstance().carsRequestedArray.size() > position) ?
                CompanyData.getInstance().carsRequestedArray.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CarData row_pos = getItem(position);

        // New rows are inflated once and get a CarAdapterView in their tag, and recycled rows
        // reuse that holder. Any property not set again below carries over from the car the row
        // showed before.
        CarAdapterView view;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.caritem, null);
            view = new CarAdapterView(convertView);
            convertView.setTag(view);
        } else {
            view = (CarAdapterView) convertView.getTag();
        }

        if (row_pos != null) {
            // The hot status is read before updateTicketState runs, while every ticketState check
            // below sees the refreshed value.
            CarData.HOT_CAR_STATUS isHotCar = row_pos.isHotCar();

            row_pos.updateTicketState();
            // Made visible again because a recycled row may have been hidden by the null-item
            // branch at the end of this method.
            view.view.setVisibility(View.VISIBLE);

            // v-ticket
            if(row_pos.isVirtualCar() && !row_pos.getBaggageAsList().isEmpty()){
                // Ticket text priority: a virtual car with at least one bag shows its baggage tag.
                // Otherwise a non-empty v-ticket is shown, but only while the company flag equals
                // 1. In every other case the plain ticket number is shown.
                view.setTextAndAdjustTextSize(row_pos.getBaggageTagAsTicketNo());
            } else {
                if(CompanyData.getIsVTicketEnabled() == 1 && row_pos.getVTicket() != null && row_pos.getVTicket().length() > 0){
                    view.setTextAndAdjustTextSize(row_pos.getVTicket());
                } else {
                    view.setTextAndAdjustTextSize(row_pos.getTicketNo());
                }
            }

            // tip
            view.showTip(row_pos.hasTipPaidByCreditCard());

            // baggage
            if (CompanyData.isBellmanModuleEnabled()) {
                // The baggage icon appears if at least one bag reports isVisible. The loop keeps
                // going after a match, so every bag is checked.
                boolean hasVisibleBaggage = false;
                for (ModelBaggage baggage : row_pos.getBaggageAsList()) {
                    if (baggage.isVisible()) {
                        hasVisibleBaggage = true;
                    }
                }
                view.showBaggage(hasVisibleBaggage);
            } else {
                // With the bellman module off, the baggage icon stays hidden whatever bags the car
                // has.
                view.showBaggage(false);
            }

            TextView statusTextView = view.getStatusTextView();

            // Empty or null notes hide the hotel message. Its color is still reset to red so a
            // recycled row starts from the default. With notes present, state 3 uses white text
            // and every other state uses red.
            if (TextUtils.isEmpty(row_pos.getHotelRequestNotes())) {
                view.showHotelMessage(false);
                view.changeHotelMessageColor(Color.RED);
            } else {
                // hotel requests
                view.showHotelMessage(true);
                if (row_pos.ticketState == 3) {
                    view.changeHotelMessageColor(Color.WHITE);
                } else {
                    view.changeHotelMessageColor(Color.RED);
                }

            }
            // Because && binds tighter than ||, the date is shown in two cases: the requested-time
            // string is non-null and empty, or the status id is "1" and the state is 5. A null
            // requested time with any other status falls to the else branch and sets null text.
            if (row_pos.getRequestedTimeString() != null && row_pos.getRequestedTimeString().length() == 0
                    || row_pos.getvALDictCarStatusId().equals("1") &&
                    row_pos.ticketState == 5) {// Put date if empty
                statusTextView.setVisibility(View.VISIBLE);
                statusTextView.setText(row_pos.getDateInString());
                // In the light theme the date uses the light text color, except in state 2, which
                // keeps white. The dark theme always uses white.
                if(Config.getTheme() == R.style.Theme_Light && row_pos.ticketState != 2){
                    statusTextView.setTextColor(getContext().getResources().getColor(R.color.light_text));
                } else {
                    statusTextView.setTextColor(getContext().getResources().getColor(R.color.white));
                }
            } else {
                statusTextView.setVisibility(View.VISIBLE);
                statusTextView.setText(row_pos.getRequestedTimeString());
                statusTextView.setTextColor(getContext().getResources().getColor(R.color.white));
            }
            // Runs after both branches above, so state 6 always ends with red status text whatever
            // color they chose.
            if (row_pos.ticketState == 6) {
                statusTextView.setTextColor(Color.RED);
            }
            // The ready and exclamation flags are shown only for status id "16". For any other
            // status both are hidden regardless of the car's own flags.
            if (row_pos.getvALDictCarStatusId().equals("16") ) {
                view.showReady(row_pos.isReady());
            } else {
                view.showReady(false);
            }
            if (row_pos.getvALDictCarStatusId().equals("16") ) {
                view.showExclamation(row_pos.isMarkedAsImportant());
            } else {
                view.showExclamation(false);
            }

            // The star is shown only for a positive NFC tag value; zero or a negative value hides
            // it.
            if( row_pos.getNfcTag() > 0) {
                view.showStar(true);
            } else {
                view.showStar(false);
            }

            // The auto-requested icon needs both status id "16" and RequestType.AUTO_REQUEST.
            if (row_pos.getvALDictCarStatusId().equals("16") &&
                    row_pos.getRequestType() == RequestType.AUTO_REQUEST) {
                view.showAutoRequested(true);
            } else {
                view.showAutoRequested(false);
            }

            if (row_pos.getStatuses() != null && row_pos.getStatuses().size() > 0) {
                // The single global Config.CAR_STATUSES_INDEX is taken modulo each car's status
                // count, so changing it cycles every row through its own statuses. For example,
                // index 5 with two statuses picks element 1. Only KEYS_NOT_IN, when
                // notifyAboutKeyInCalculate(true) also returns true, and BAGGAGE_REQUESTED produce
                // an icon. showIcon then hides the ticket text in favour of that icon.
                int pos = Config.CAR_STATUSES_INDEX % row_pos.getStatuses().size();
                if (row_pos.getStatuses().get(pos) != null) {
                    if (row_pos.getStatuses().get(pos) == CarData.CAR_STATUSES.KEYS_NOT_IN &&
                            row_pos.notifyAboutKeyInCalculate(true)) {
                        view.showIcon(true, ((CarData.CAR_STATUSES) row_pos.getStatuses().get(pos)).getIconId());
                    } else if (row_pos.getStatuses().get(pos) == CarData.CAR_STATUSES.BAGGAGE_REQUESTED) {
                        view.showIcon(true, ((CarData.CAR_STATUSES) row_pos.getStatuses().get(pos)).getIconId());
                    } else {
                        view.showIcon(false, 0);
                    }
                } else {
                    view.showIcon(false, 0);
                }
            } else {
                view.showIcon(false, 0);
            }

            int ticketTextColor;
            // Any HOT_CAR gets red ticket text whatever its state. Other cars get black in the
            // light theme for states 5 and 6, and white everywhere else.
            if ((isHotCar == CarData.HOT_CAR_STATUS.HOT_CAR && row_pos.ticketState == 3)
                    || isHotCar == CarData.HOT_CAR_STATUS.HOT_CAR) {
                ticketTextColor = Color.RED;
            } else {
                if (Config.getTheme() == R.style.Theme_Light &&
                        (row_pos.ticketState == 5 || row_pos.ticketState == 6))
                    ticketTextColor = Color.BLACK;
                else
                    ticketTextColor = Color.WHITE;
            }

            // The outline is drawn only for a hot car in state 3, and the false branch clears it
            // on recycled rows. The cast requires ticketIdTextView in caritem to be an
            // OutlineTextView, or a ClassCastException is thrown.
            if(isHotCar == CarData.HOT_CAR_STATUS.HOT_CAR && row_pos.ticketState == 3) {
                ((OutlineTextView)view.getTicketTextView()).setOutlineState(true);
            } else {
                ((OutlineTextView)view.getTicketTextView()).setOutlineState(false);
            }

            view.getTicketTextView().setTextColor(ticketTextColor);

            // Selection is matched by id, not by reference, so a newly loaded CarData for the same
            // car stays selected. The background is then picked by theme and ticketState, and
            // unlisted states fall back to the gray or parked1 drawable.
            if (MainScreenActivity.selectedCar != null &&
                    MainScreenActivity.selectedCar.getId().equals(getItem(position).getId())) {
                if (Config.getTheme() == R.style.Theme_Dark) {
                    switch (row_pos.ticketState) {
                        case 0:
                            // State 0 switches to a half variant when the car is leaving the hotel
                            // today.
                            if(!row_pos.isHotelCarLeavingToday()) {
                                view.setSelectedMark(R.drawable.caritem_bg_blue_selected);
                            } else {
                                view.setSelectedMark(R.drawable.caritem_bg_half_blue_selected);
                            }
                            break;
                        case 3:
                            view.setSelectedMark(R.drawable.caritem_bg_red_selected);
                            break;
                        case 5:
                            view.setSelectedMark(R.drawable.caritem_bg_gray_selected);
                            break;
                        case 6:
                            view.setSelectedMark(R.drawable.caritem_bg_gray_selected);
                            break;
                        case 4:
                            view.setSelectedMark(R.drawable.caritem_bg_green_selected);
                            break;
                        case 2:
                            view.setSelectedMark(R.drawable.caritem_bg_violet_selected);
                            break;
                        case 1:
                            view.setSelectedMark(R.drawable.caritem_bg_yellow_selected);
                            break;
                        default:
                            view.setSelectedMark(R.drawable.caritem_bg_gray_selected);
                            break;
                    }
                } else {
                    // The light theme mirrors the dark mapping, except that state 2 uses a violet
                    // border drawable instead of a light_ticket one.
                    switch (row_pos.ticketState) {
                        case 0:
                            if(!row_pos.isHotelCarLeavingToday()) {
                                view.setSelectedMark(R.drawable.light_ticket_requested_selected);
                            } else {
                                view.setSelectedMark(R.drawable.light_ticket_half_requested_selected);
                            }
                            break;
                        case 3:
                            view.setSelectedMark(R.drawable.light_ticket_unpaid_selected);
                            break;
                        case 5:
                            view.setSelectedMark(R.drawable.light_ticket_parked1_selected);
                            break;
                        case 6:
                            view.setSelectedMark(R.drawable.light_ticket_parked1_selected);
                            break;
                        case 4:
                            view.setSelectedMark(R.drawable.light_ticket_paid_selected);
                            break;
                        case 2:
                            view.setSelectedMark(R.drawable.violet_bg_border);
                            break;
                        case 1:
                            view.setSelectedMark(R.drawable.light_ticket_yellow_selected);
                            break;
                        default:
                            view.setSelectedMark(R.drawable.light_ticket_parked1_selected);
                            break;
                    }
                }
                // Publishes this row's holder as the selected row's view. Because holders are
                // recycled with their rows, the reference follows the row view, not the car.
                MainScreenActivity.carView = view;
            } else {
                if (Config.getTheme() == R.style.Theme_Dark) {
                    switch (row_pos.ticketState) {
                        case 0:
                            // Unlike the selected backgrounds, unselected state-0 rows also switch
                            // to a violet-bordered variant when baggage is requested. Each variant
                            // still has a half form for cars leaving today.
                            if (!row_pos.isBaggageRequested()) {
                                if(!row_pos.isHotelCarLeavingToday()) {
                                    view.setSelectedMark(R.drawable.caritem_bg_blue);
                                } else {
                                    view.setSelectedMark(R.drawable.caritem_bg_half_blue);
                                }
                            } else {
                                if(!row_pos.isHotelCarLeavingToday()) {
                                    view.setSelectedMark(R.drawable.bg_blue_violetborder_default);
                                } else {
                                    view.setSelectedMark(R.drawable.bg_half_blue_violetborder_default);
                                }
                            }
                            break;
                        case 3:
                            view.setSelectedMark(R.drawable.caritem_bg_red);
                            break;
                        case 5:
                            view.setSelectedMark(R.drawable.caritem_bg_gray);
                            break;
                        case 6:
                            view.setSelectedMark(R.drawable.caritem_bg_gray);
                            break;
                        case 4:
                            view.setSelectedMark(R.drawable.caritem_bg_green);
                            break;
                        case 2:
                            view.setSelectedMark(R.drawable.caritem_bg_violet);
                            break;
                        case 1:
                            view.setSelectedMark(R.drawable.caritem_bg_yellow);
                            break;
                        default:
                            view.setSelectedMark(R.drawable.caritem_bg_gray);
                            break;
                    }
                } else {
                    switch (row_pos.ticketState) {
                        case 0:
                            if (!row_pos.isBaggageRequested()) {
                                if(!row_pos.isHotelCarLeavingToday()) {
                                    view.setSelectedMark(R.drawable.light_ticket_requested);
                                } else {
                                    view.setSelectedMark(R.drawable.light_ticket_half_requested);
                                }
                            } else {
                                if(!row_pos.isHotelCarLeavingToday()) {
                                    view.setSelectedMark(R.drawable.blue_violetborder);
                                } else {
                                    view.setSelectedMark(R.drawable.blue_half_violetborder);
                                }
                            }
                            break;
                        case 3:
                            view.setSelectedMark(R.drawable.light_ticket_unpaid);
                            break;
                        case 5:
                            view.setSelectedMark(R.drawable.light_ticket_parked1);
                            break;
                        case 6:
                            view.setSelectedMark(R.drawable.light_ticket_parked1);
                            break;
                        case 4:
                            view.setSelectedMark(R.drawable.light_ticket_paid);
                            break;
                        case 2:
                            view.setSelectedMark(R.drawable.violet_bg);
                            break;
                        case 1:
                            view.setSelectedMark(R.drawable.light_ticket_yellow);
                            break;
                        default:
                            view.setSelectedMark(R.drawable.light_ticket_parked1);
                            break;
                    }
                }
            }

            TextView serviceA;
            TextView serviceB;
            TextView serviceC;


            // Badge labels come from the company-wide service list. With a null list the whole
            // block is skipped and the badge views keep their earlier state.
            if (CompanyData.getAdditionalServiceList() != null) {
                int serviceCount = CompanyData.getAdditionalServiceList().size();
                LinearLayout wheel;
                // additional services
                wheel = (LinearLayout) convertView.findViewById(R.id.add_services);
                // State 6 hides the whole badge strip instead of filling it.
                if (row_pos.ticketState != 6) {
                    wheel.setVisibility(View.VISIBLE);
                    serviceA = (TextView) convertView.findViewById(R.id.serviceA);
                    serviceB = (TextView) convertView.findViewById(R.id.serviceB);
                    serviceC = (TextView) convertView.findViewById(R.id.serviceC);

                    // Company services map to slots as follows. One service uses A only, with B
                    // and C hidden. Two services use A and C, with B hidden. Three use A, B and C.
                    // Zero hides all three and sets the strip's layout width to 0.
                    if (serviceCount == 0) {
                        serviceA.setVisibility(View.INVISIBLE);
                        serviceB.setVisibility(View.INVISIBLE);
                        serviceC.setVisibility(View.INVISIBLE);
                    }

                    if (serviceCount > 0) {
                        serviceA.setText(((ModelAdditionalService) CompanyData.getAdditionalServiceList().
                                get(0)).getServiceBadge());
                    } else {
                        wheel.getLayoutParams().width = 0;
                    }

                    if (serviceCount == 3) {
                        serviceB.setText(((ModelAdditionalService) CompanyData.getAdditionalServiceList().
                                get(1)).getServiceBadge());
                    } else {
                        serviceB.setVisibility(View.INVISIBLE);
                    }

                    if (serviceCount == 2) {
                        serviceC.setText(((ModelAdditionalService) CompanyData.getAdditionalServiceList().
                                get(1)).getServiceBadge());
                    } else if (serviceCount == 3) {
                        serviceC.setText(((ModelAdditionalService) CompanyData.getAdditionalServiceList().
                                get(2)).getServiceBadge());
                    } else {
                        serviceC.setVisibility(View.INVISIBLE);
                    }

                    // The car's own services are matched to badges by position, so entry i of
                    // row_pos.additionalServices colours the badge of company service i, after the
                    // two-service remap below.
                    int addServicesSize = row_pos.additionalServices.size();
                    for (int serviceNum = 0; serviceNum < addServicesSize; serviceNum++) {
                        int ticketNum;
                        // with two services the second one is shown in the third slot
                        if (serviceCount == 2 && serviceNum == 1) {
                            ticketNum = 2;
                        } else {
                            ticketNum = serviceNum;
                        }

                        // Status 0 sets color 0, which is fully transparent in Android's ARGB
                        // color ints and so hides the badge text. Statuses 1 and 2 set two
                        // different opaque colors. Any other status, or a slot index above 2,
                        // changes nothing and leaves the previous color in place.
                        switch (row_pos.additionalServices.get(serviceNum).getStatus()) {
                            case 0:
                                switch (ticketNum) {
                                    case 0:
                                        serviceA.setTextColor(0);
                                        break;
                                    case 1:
                                        serviceB.setTextColor(0);
                                        break;
                                    case 2:
                                        serviceC.setTextColor(0);
                                        break;
                                }
                                break;
                            case 1:
                                switch (ticketNum) {
                                    case 0:
                                        serviceA.setTextColor(0xFFBB0000);
                                        break;
                                    case 1:
                                        serviceB.setTextColor(0xFFBB0000);
                                        break;
                                    case 2:
                                        serviceC.setTextColor(0xFFBB0000);
                                        break;
                                }
                                break;
                            case 2:
                                switch (ticketNum) {
                                    case 0:
                                        serviceA.setTextColor(0xFF00BB00);
                                        break;
                                    case 1:
                                        serviceB.setTextColor(0xFF00BB00);
                                        break;
                                    case 2:
                                        serviceC.setTextColor(0xFF00BB00);
                                        break;
                                }
                                break;
                        }
                    }
                } else {
                    wheel.setVisibility(View.INVISIBLE);
                }
            }

            // The tick marks cars assigned to the logged-in employee. A null assignee, or shared
            // mode, hides it.
            if (row_pos.assignedVALEmployeeId != null && row_pos.assignedVALEmployeeId.equals(CompanyData.getEmployeeId()) && !CompanyData.getIsSharedMode()) {
                view.showTick(true);
            } else {
                view.showTick(false);
            }

            // State 2 uses the dark-theme icon variants even in the light theme, consistent with
            // its white status text there. The same rule applies to the baggage icon below.
            if (Config.getTheme() != R.style.Theme_Dark &&
                    row_pos.ticketState != 2) {
                ((ImageView) convertView.findViewById(R.id.offline))
                        .setImageResource(R.drawable.light_icon_offline);
            } else {
                ((ImageView) convertView.findViewById(R.id.offline))
                        .setImageResource(R.drawable.dark_icon_offline);
            }
            if (Config.getTheme() != R.style.Theme_Dark &&
                    row_pos.ticketState != 2) {
                ((ImageView) convertView.findViewById(R.id.ivBaggage))
                        .setImageResource(R.drawable.bag_black_big);
            } else {
                ((ImageView) convertView.findViewById(R.id.ivBaggage))
                        .setImageResource(R.drawable.bag_white_big);
            }

            if (Config.getTheme() == R.style.Theme_Dark) {
                ((ImageView) convertView.findViewById(R.id.ivAutoRequested))
                        .setImageResource(R.drawable.ic_auto_requested_dark);
            } else {
                ((ImageView) convertView.findViewById(R.id.ivAutoRequested))
                        .setImageResource(R.drawable.ic_auto_requested_light);
            }

            // A negative id or an unsynced record shows the offline icon; otherwise the icon is
            // removed from the layout.
            if (row_pos.getIdAsInt() < 0 || !row_pos.isSynced()) {

                convertView.findViewById(R.id.offline).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.offline).setVisibility(View.GONE);
            }

            // With park-to-pay on and a state other than 6, the underline shows in these cases: a
            // NORMAL car that owes nothing (amount left of 0 or less), or a NON_HOT_CAR unless
            // auto-pay is off and money is still owed. Every other case hides it. For example, a
            // NON_HOT_CAR with 500 left and auto-pay off is hidden, but becomes visible once
            // auto-pay is enabled.
            if (CompanyData.isParkToPay() && row_pos.ticketState != 6) {
                int payForParkingTotal = row_pos.getAmountLeft();
                if (Config.getTheme() == R.style.Theme_Dark) {
                    convertView.findViewById(R.id.underline).setBackgroundColor(Color.WHITE);
                } else {
                    convertView.findViewById(R.id.underline).setBackgroundColor(Color.BLACK);
                }
                if (isHotCar == CarData.HOT_CAR_STATUS.NORMAL &&
                        payForParkingTotal <= 0) {
                    convertView.findViewById(R.id.underline).setVisibility(View.VISIBLE);
                } else if (isHotCar == CarData.HOT_CAR_STATUS.NON_HOT_CAR) {
                    if (!CompanyData.isAutoPayEnabled() && payForParkingTotal > 0)
                        convertView.findViewById(R.id.underline).setVisibility(View.INVISIBLE);
                    else
                        convertView.findViewById(R.id.underline).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.underline).setVisibility(View.INVISIBLE);
                }
            } else {
                // Outside park-to-pay, only state 6 touches the underline. Other states keep the
                // visibility and color the recycled row already had.
                if (row_pos.ticketState == 6) {
                    convertView.findViewById(R.id.underline).setVisibility(View.INVISIBLE);
                }
            }

        } else {
            // A null item hides the row but still returns the view, because getView must hand the
            // ListView a non-null View.
            view.view.setVisibility(View.GONE);
        }

        return convertView;
    }

}

/*
 * Feeds an expandable list of overnight cars: each group row shows one CarData's ticket, guest
 * name, room number, amount and a verify button, and its single child row shows that same car's
 * details. Guest name and room number can be typed into per-row EditTexts, and text watchers write
 * the text straight into the car and record which fields changed in the static positionsChanged
 * map. getCarsToSend reads that map to find edited cars, and clearCarsChangedData uses it to roll
 * edits back. A static verify-status map keyed by car id survives setData calls, is reset to
 * NOT_VERIFIED on edits, and is handed to the callback when the verify button is pressed.
 * positionsChanged starts out null, so clearPositionsChanged must have run, after setData, before
 * rows with a name or room are bound; static focusedPosition and focusedType let recycled rows
 * drop focus meant for another row.
 */
package k2m.koli.utils;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.components.VerifyRoomTextView;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.enums.MissingInfoType;

import org.apache.commons.lang3.StringUtils;

public class OvernightReportExpandableAdapter extends BaseExpandableListAdapter {


    /**
     * Group position of the edit field the user last lifted a finger from; -1 until any touch.
     * Shared by every instance and read by the delayed focus checks in getGroupView.
     */
    public static int focusedPosition = -1;
    /**
     * Which of the two edit fields, LAST_NAME or ROOM_NUMBER, was last touched; paired with
     * focusedPosition, so both must match a row for that row to keep focus.
     */
    public static MissingInfoType focusedType;

    /**
     * Verify-button status per car id. Being static, it outlives adapter instances and setData
     * calls, so a status set earlier is shown again after the list is reloaded.
     */
    private static HashMap<String, VerifyRoomTextView.VERIFY_ROOM_STATUS> verifyRoomStatusHashMap = new HashMap<>();
    /**
     * Car id to the list of fields edited in this session. Starts null and is only created by
     * clearPositionsChanged; an empty list means the car is tracked but unchanged, while a missing
     * entry, after acceptCar, means it is no longer tracked.
     */
    private static Map<String, ArrayList<MissingInfoType>> positionsChanged;


    /**
     * Ascending ticket order. When virtual tickets are enabled, the leading digits of each car's
     * virtual ticket are compared first, then the rest of the text; cars without one fall back to
     * their numeric ticket number.
     */
    public static Comparator<CarData> SORT_TICKET_NO_ASC = new Comparator<CarData>() {
        public int compare(CarData o1, CarData o2) {


            if (CompanyData.getIsVTicketEnabled() == 1) {


                String vTicket = o1.getVTicket();
                String vTicket2 = o2.getVTicket();
                // Both cars have a virtual ticket. Example: "9A" vs "12B" compares 9 with 12 and
                // returns -3; "12A" vs "12a" has equal numbers, so the suffixes "A" and "a" are
                // compared ignoring case and return 0.
                if (vTicket != null && vTicket2 != null && vTicket.length() > 0 && vTicket2.length() > 0) {
                    try {
                        // Splitting on any non-digit keeps the leading run of digits as element 0.
                        // A ticket that starts with a letter yields an empty first element and
                        // parseInt throws, which lands in the catch below.
                        int ticketNo1 = Integer.parseInt(vTicket.split("[^\\d]")[0]);
                        int ticketNo2 = Integer.parseInt(vTicket2.split("[^\\d]")[0]);
                        if (ticketNo1 != ticketNo2)
                            return ticketNo1 - ticketNo2;
                        else {
                            int ticketNo = ticketNo1;
                            // Splitting on the number's own text leaves the suffix as element 1,
                            // e.g. "12A" split on "12" gives "" and "A"; a ticket that is only the
                            // number yields one element, so its suffix becomes empty.
                            String[] splitTicket = vTicket.split("" + ticketNo);
                            if (splitTicket.length > 1)
                                vTicket = splitTicket[1];
                            else vTicket = "";
                            String[] splitTicket2 = vTicket2.split("" + ticketNo);
                            if (splitTicket2.length > 1)
                                vTicket2 = splitTicket2[1];
                            else vTicket2 = "";

                            return vTicket.compareToIgnoreCase(vTicket2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any parse failure compares the whole virtual ticket strings, ignoring
                        // case.
                        return vTicket.compareToIgnoreCase(vTicket2);
                    }

                } else if (vTicket == null && vTicket2 == null) {

                    // Neither car has a virtual ticket, so plain ticket numbers are compared; both
                    // must parse as integers.
                    return Integer.parseInt(o1.getTicketNo()) - Integer.parseInt(o2.getTicketNo());


                } else {
                    // Only one side has virtual ticket text. Its leading number is compared with
                    // the other car's plain ticket number, and on a tie the virtual ticket sorts
                    // after, e.g. "15X" against plain 15 returns 1.
                    if (vTicket != null && vTicket.length() > 0) {
                        String[] splitTicket = vTicket.split("[^\\d]");
                        // An empty first element means the ticket has no leading digits, so it is
                        // treated as number 0 against the other car's ticket number.
                        if (!splitTicket[0].equals(""))
                            if (Integer.parseInt(splitTicket[0]) == Integer.parseInt(o2.getTicketNo())) {
                                return 1;
                            } else {


                                return Integer.parseInt(splitTicket[0]) - Integer.parseInt(o2.getTicketNo());
                            }
                        else return 0 - Integer.parseInt(o2.getTicketNo());

                    } else {
                        // Mirror case with the virtual ticket on o2; a tie returns -1 so the plain
                        // ticket still comes first, matching the 1 returned above.
                        if (vTicket2 != null && vTicket2.length() > 0) {
                            String[] splitTicket2 = vTicket2.split("[^\\d]");
                            if (!splitTicket2[0].equals(""))
                                if (Integer.parseInt(o1.getTicketNo()) == Integer.parseInt(splitTicket2[0])) {
                                    return -1;
                                } else {

                                    return Integer.parseInt(o1.getTicketNo()) - Integer.parseInt(splitTicket2[0]);
                                }
                            else {
                                return Integer.parseInt(o1.getTicketNo()) - 0;
                            }

                        }
                    }
                }


                // Reached when neither side has virtual ticket text, e.g. both are empty strings
                // rather than null.
                return Integer.parseInt(o1.getTicketNo()) - Integer.parseInt(o2.getTicketNo());
            } else {
                // Virtual tickets disabled: plain numeric ticket order.
                return Integer.parseInt(o1.getTicketNo()) - Integer.parseInt(o2.getTicketNo());
            }
        }


    };



    /**
     * Descending ticket order: the same steps as SORT_TICKET_NO_ASC with o1 and o2 exchanged, so
     * each result equals the ascending comparator called with its arguments swapped.
     */
    public static Comparator<CarData> SORT_TICKET_NO_DES = new Comparator<CarData>() {
        public int compare(CarData o1, CarData o2) {

            if (CompanyData.getIsVTicketEnabled() == 1) {


                String vTicket2 = o2.getVTicket();
                String vTicket = o1.getVTicket();
                if (vTicket != null && vTicket2 != null && vTicket.length() > 0 && vTicket2.length() > 0) {
                    try {
                        int ticketNo1 = Integer.parseInt(vTicket2.split("[^\\d]")[0]);
                        int ticketNo2 = Integer.parseInt(vTicket.split("[^\\d]")[0]);
                        if (ticketNo1 != ticketNo2)
                            return ticketNo1 - ticketNo2;
                        else {
                            int ticketNo = ticketNo1;
                            String[] splitTicket2 = vTicket2.split("" + ticketNo);
                            if (splitTicket2.length > 1)
                                vTicket2 = splitTicket2[1];
                            else vTicket2 = "";
                            String[] splitTicket = vTicket.split("" + ticketNo);
                            if (splitTicket.length > 1)
                                vTicket = splitTicket[1];
                            else vTicket = "";

                            return vTicket2.compareToIgnoreCase(vTicket);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return vTicket2.compareToIgnoreCase(vTicket);
                    }

                } else if (vTicket == null && vTicket2 == null) {

                    return Integer.parseInt(o2.getTicketNo()) - Integer.parseInt(o1.getTicketNo());


                } else {
                    if (vTicket2 != null && vTicket2.length() > 0) {
                        String[] splitTicket2 = vTicket2.split("[^\\d]");
                        if (!splitTicket2[0].equals(""))
                            if (Integer.parseInt(splitTicket2[0]) == Integer.parseInt(o1.getTicketNo())) {
                                return 1;
                            } else {


                                return Integer.parseInt(splitTicket2[0]) - Integer.parseInt(o1.getTicketNo());
                            }
                        else return 0 - Integer.parseInt(o1.getTicketNo());

                    } else {
                        if (vTicket != null && vTicket.length() > 0) {
                            String[] splitTicket = vTicket.split("[^\\d]");
                            if (!splitTicket[0].equals(""))
                                if (Integer.parseInt(o2.getTicketNo()) == Integer.parseInt(splitTicket[0])) {
                                    return -1;
                                } else {

                                    return Integer.parseInt(o2.getTicketNo()) - Integer.parseInt(splitTicket[0]);
                                }
                            else {
                                return Integer.parseInt(o2.getTicketNo()) - 0;
                            }

                        }
                    }
                }

                return Integer.parseInt(o2.getTicketNo()) - Integer.parseInt(o1.getTicketNo());
            } else {
                return Integer.parseInt(o2.getTicketNo()) - Integer.parseInt(o1.getTicketNo());
            }
        }
    };


    /**
     * Guest-name comparators treat a null name as empty, so cars without a name sort first
     * ascending and last descending.
     */
    public static Comparator<CarData> SORT_GUEST_NAME_ASC = new Comparator<CarData>() {
        public int compare(CarData o1, CarData o2) {
            String guestName1 = o1.getHotelGuestName();
            String guestName2 = o2.getHotelGuestName();
            return (guestName1 == null ? "" : guestName1).compareToIgnoreCase(guestName2 == null ? "" : guestName2);
        }
    };

    public static Comparator<CarData> SORT_GUEST_NAME_DES = new Comparator<CarData>() {
        public int compare(CarData o1, CarData o2) {
            String guestName1 = o1.getHotelGuestName();
            String guestName2 = o2.getHotelGuestName();
            return (guestName2 == null ? "" : guestName2).compareToIgnoreCase(guestName1 == null ? "" : guestName1);
        }
    };


    /**
     * Room numbers compare as text ignoring case, not as numbers: "105" sorts before "99". Null
     * counts as empty.
     */
    public static Comparator<CarData> SORT_ROOM_NUMBER_ASC = new Comparator<CarData>() {
        public int compare(CarData o1, CarData o2) {
            String roomNumer1 = o1.getRoomNumber();
            String roomNumer2 = o2.getRoomNumber();
            return (roomNumer1 == null ? "" : roomNumer1).compareToIgnoreCase(roomNumer2 == null ? "" : roomNumer2);
        }
    };

    public static Comparator<CarData> SORT_ROOM_NUMBER_DES = new Comparator<CarData>() {
        public int compare(CarData o1, CarData o2) {
            String roomNumer1 = o1.getRoomNumber();
            String roomNumer2 = o2.getRoomNumber();
            return (roomNumer2 == null ? "" : roomNumer2).compareToIgnoreCase(roomNumer1 == null ? "" : roomNumer1);
        }
    };

    /**
     * Orders by getAmountLeft, the same amount shown in the group row; the descending version
     * swaps the operands.
     */
    public static Comparator<CarData> SORT_AMOUNT_ASC = new Comparator<CarData>() {
        public int compare(CarData o1, CarData o2) {
            return o1.getAmountLeft() - o2.getAmountLeft();
        }
    };

    public static Comparator<CarData> SORT_AMOUNT_DES = new Comparator<CarData>() {
        public int compare(CarData o1, CarData o2) {
            return o2.getAmountLeft() - o1.getAmountLeft();
        }
    };

    /**
     * Receives verify-button clicks; when null, clicks do nothing.
     */
    private OvernightReportExpandableAdapterCallback callback;

    /**
     * Characters the input filter rejects from the guest-name and room-number fields.
     */
    private String blockCharacterSet = "_,;~#^|$%&*!+()/':?!@";

    private Handler handler = new Handler();

    /**
     * Drops an inserted chunk when its whole text appears inside blockCharacterSet, so typing "#"
     * is refused while "A" is kept; returning null keeps the input unchanged.
     */
    private InputFilter filter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            if (source != null && blockCharacterSet.contains("" + source)) {
                return "";
            }
            return null;
        }
    };

    /**
     * Formats the check-in, check-out and WCB lines of the child row.
     */
    private final SimpleDateFormat dateFormatter = DateUtils.getSimpleDateFormat("MM/dd/yyyy HH:mmaa");

    /**
     * Cars shown as groups; a group position is an index into this list, which sort reorders in
     * place.
     */
    private List<CarData> hotCars = new ArrayList<>();

    public OvernightReportExpandableAdapter(OvernightReportExpandableAdapterCallback callback) {
        this.callback = callback;
    }


    /**
     * Keeps the caller's list by reference and registers a DEFAULT verify status only for ids not
     * already in the static map, so earlier statuses are kept.
     */
    public void setData(List<CarData> hotCars) {
        this.hotCars = hotCars;

        for(CarData car :hotCars){
            if(!verifyRoomStatusHashMap.containsKey(car.getId())){
                verifyRoomStatusHashMap.put(car.getId(), VerifyRoomTextView.VERIFY_ROOM_STATUS.DEFAULT);
            }
        }
    }


    @Override
    public int getGroupCount() {
        return hotCars.size();

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each car has exactly one child row, its detail view, and getChild returns the same
        // CarData as getGroup.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return hotCars.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return hotCars.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, so hasStableIds reports false; after sort the same id can belong to a
        // different car.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Binds one car's header row. Views are recycled, so listeners are attached once at inflation
     * and only their position and type fields are refreshed on every bind.
     */
    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View view, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final CarData carData = (CarData) getGroup(groupPosition);
        final GroupViewHolder viewHolder;

        if (view == null) {
            view = inflater.inflate(R.layout.hot_car_item_for_report, parent, false);
            viewHolder = new GroupViewHolder();
            viewHolder.ivArrow = (ImageView) view.findViewById(R.id.ivArrow);
            viewHolder.tvTicketNo = (TextView) view.findViewById(R.id.tvTicketNo);
            viewHolder.tvRoom = (TextView) view.findViewById(R.id.tvRoomNumber);
            viewHolder.tvGuestName = (TextView) view.findViewById(R.id.tvGuestName);
            viewHolder.tvAmount = (TextView) view.findViewById(R.id.tvAmount);
            viewHolder.btVerify = (VerifyRoomTextView) view.findViewById(R.id.btVerify);
            viewHolder.etRoomNumber = (EditText) view.findViewById(R.id.etRoomNumber);
            viewHolder.etGuestName = (EditText) view.findViewById(R.id.etGuestName);
            viewHolder.roomNumberOnTouchListener = new EditTextOnTouchListener();
            viewHolder.etRoomNumber.setOnTouchListener(viewHolder.roomNumberOnTouchListener);
            viewHolder.guestNameOnTouchListener = new EditTextOnTouchListener();
            viewHolder.etGuestName.setOnTouchListener(viewHolder.guestNameOnTouchListener);
            // Guest names are uppercased, capped at 20 characters and stripped of blocked
            // characters; room numbers get the same treatment with an 8-character cap.
            viewHolder.etGuestName.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(20), filter});
            viewHolder.etRoomNumber.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(8), filter});
            viewHolder.lastNameWatcher = new LastNameWatcher();
            viewHolder.etGuestName.addTextChangedListener(viewHolder.lastNameWatcher);
            viewHolder.roomNumberWatcher = new RoomNumberWatcher();
            viewHolder.etRoomNumber.addTextChangedListener(viewHolder.roomNumberWatcher);
            view.setTag(viewHolder);

        } else {
            viewHolder = (GroupViewHolder) view.getTag();
        }


         // Fields that do not hold focus are made unfocusable so they do not take focus while rows
         // are redrawn; EditTextOnTouchListener makes a field focusable again when it is touched.
         if(!viewHolder.etRoomNumber.hasFocus())
            viewHolder.etRoomNumber.setFocusable(false);
        if(!viewHolder.etGuestName.hasFocus())
            viewHolder.etGuestName.setFocusable(false);

        if (isExpanded) {
            viewHolder.ivArrow.setImageDrawable(view.getContext().getResources().getDrawable(android.R.drawable.arrow_up_float));
        }
        else
            viewHolder.ivArrow.setImageDrawable(view.getContext().getResources().getDrawable(android.R.drawable.arrow_down_float));

        // Points the recycled listeners and watchers at this row's car; without this, typing would
        // update the car the view showed before.
        viewHolder.guestNameOnTouchListener.position = groupPosition;
        viewHolder.guestNameOnTouchListener.type = MissingInfoType.LAST_NAME;
        viewHolder.roomNumberOnTouchListener.position = groupPosition;
        viewHolder.roomNumberOnTouchListener.type = MissingInfoType.ROOM_NUMBER;
        viewHolder.lastNameWatcher.position = groupPosition;
        viewHolder.roomNumberWatcher.position = groupPosition;

        final GroupViewHolder holder = viewHolder;
        // Touching anywhere else in the row drops focusability from both fields and hides the
        // keyboard; returning false leaves the event for the list's own click and expand handling.
        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                holder.etGuestName.setFocusable(false);
                holder.etRoomNumber.setFocusable(false);
                Utils.hideKeyboard(holder.etGuestName,holder.etGuestName.getContext());
                return false;
            }
        });

        // Red marks a hotel guest name that differs from the customer name; otherwise the room
        // field's default text color is reused.
        if(!TextUtils.isEmpty(carData.getHotelGuestName()) &&
                !carData.getHotelGuestName().equals(carData.getCustomerName())){
            viewHolder.etGuestName.setTextColor(Color.RED);
        }else {
            viewHolder.etGuestName.setTextColor(viewHolder.etRoomNumber.getTextColors().getDefaultColor());
        }

        viewHolder.tvTicketNo.setText(carData.getTicketToDisplay());
        viewHolder.tvAmount.setText(PriceUtils.INSTANCE.priceToDisplay(carData.getAmountLeft()));
        // Button text depends on CompanyData.isOperaEnabled; its status comes from the shared map,
        // and the callback gets that same map object.
        viewHolder.btVerify.setText(CompanyData.isOperaEnabled() ?
                view.getContext().getString(R.string.overnight_report_verify_and_save) :
                view.getContext().getString(R.string.overnight_report_save_room));
        viewHolder.btVerify.setStatus(verifyRoomStatusHashMap.get(carData.getId()));
        viewHolder.btVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                    callback.onCarVerifyClick(carData, verifyRoomStatusHashMap);

            }
        });

        // These set text with the watchers switched off, so filling the fields is not recorded as
        // an edit.
        viewHolder.setGuestName(carData);
        viewHolder.setRoomNumber(carData);

        final EditText lastName = viewHolder.etGuestName;
        // When the field gains focus, a check runs 200 ms later: it keeps focus only if the last
        // touched field is this row's last-name field, otherwise it clears focus, so a recycled
        // view cannot keep focus meant for another row.
        viewHolder.etGuestName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (focusedPosition == groupPosition && focusedType == MissingInfoType.LAST_NAME) {
                                focusedPosition = groupPosition;
                                focusedType = MissingInfoType.LAST_NAME;
                                lastName.requestFocus();
                            } else {

                                lastName.clearFocus();
                            }


                        }
                    },200);
                }
            }
        });

        final EditText roomNumber = viewHolder.etRoomNumber;
        // Same delayed check as above, for the room-number field.
        viewHolder.etRoomNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (focusedPosition == groupPosition && focusedType == MissingInfoType.ROOM_NUMBER) {
                                focusedPosition = groupPosition;
                                focusedType = MissingInfoType.ROOM_NUMBER;
                                roomNumber.requestFocus();
                            } else {

                                roomNumber.clearFocus();
                            }


                        }
                    },200);
                }
            }
        });


        return view;
    }

    /**
     * Binds the detail row for the car at groupPosition, rewriting every line on each bind because
     * views are recycled.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final CarData child = (CarData) getChild(groupPosition, childPosition);
        ChildViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.hot_car_item_info_for_report, null);
            viewHolder = new ChildViewHolder();
            viewHolder.tvCustomerName = (TextView) view.findViewById(R.id.tvCustomerName);
            viewHolder.tvGuestName = (TextView) view.findViewById(R.id.tvGuestName);
            viewHolder.tvCheckIn = (TextView) view.findViewById(R.id.tvCheckIn);
            viewHolder.tvCheckout = (TextView) view.findViewById(R.id.tvCheckOut);
            viewHolder.tvMakeColor = (TextView) view.findViewById(R.id.tvMakeColor);
            viewHolder.tvWCB = (TextView) view.findViewById(R.id.tvWCB);
            viewHolder.tvPlate = (TextView) view.findViewById(R.id.tvPlate);
            viewHolder.tvParkingAmount = (TextView) view.findViewById(R.id.tvParkingAmount);
            viewHolder.tvAdditionalServicesAmount = (TextView) view.findViewById(R.id.tvAdditionalServicesAmount);
            viewHolder.tvAmount = (TextView) view.findViewById(R.id.tvAmount);
            view.setTag(viewHolder);

        } else {
            viewHolder = (ChildViewHolder) view.getTag();
        }

        viewHolder.setCustomerName(child, view.getContext().getString(R.string.overnight_report_customer_name));
        viewHolder.setGuestName(child, view.getContext().getString(R.string.overnight_report_guest_name));

        // Check-in is always shown, built from dateIn as milliseconds.
        viewHolder.tvCheckIn.setText(String.format(view.getContext().getString(R.string.overnight_report_check_in), dateFormatter.format(new Date(child.dateIn))));
        // A checkout time of zero or less shows "-" in the check-out line.
        if (child.hotelCheckoutTime > 0)
            viewHolder.tvCheckout.setText(String.format(view.getContext().getString(R.string.overnight_report_check_out), dateFormatter.format(new Date(child.hotelCheckoutTime))));
        else
            viewHolder.tvCheckout.setText(String.format(view.getContext().getString(R.string.overnight_report_check_out), "-"));

        // The WCB line is shown only for status id "32" with a positive dateOut; otherwise it is
        // hidden and cleared so a recycled view does not show another car's value.
        if (child.getvALDictCarStatusId().equals("32") && child.dateOut > 0) {
            viewHolder.tvWCB.setVisibility(View.VISIBLE);
            viewHolder.tvWCB.setText(String.format(view.getContext().getString(R.string.overnight_report_wcb), dateFormatter.format(new Date(child.dateOut))));
        } else {
            viewHolder.tvWCB.setVisibility(View.GONE);
            viewHolder.tvWCB.setText("");
        }


        viewHolder.tvParkingAmount.setText(String.format(view.getContext().getString(R.string.overnight_report_parking), PriceUtils.INSTANCE.priceToDisplay(child.getAmountLeftParking())));
        // The additional-services line is hidden when the company has no additional service list
        // or the list is empty.
        if (CompanyData.getAdditionalServiceList() == null || CompanyData.getAdditionalServiceList().size() == 0)
            viewHolder.tvAdditionalServicesAmount.setVisibility(View.GONE);
        else {
            viewHolder.tvAdditionalServicesAmount.setVisibility(View.VISIBLE);
            viewHolder.tvAdditionalServicesAmount.setText(String.format(view.getContext().getString(R.string.overnight_report_additional_services), PriceUtils.INSTANCE.priceToDisplay(child.getAmountLeftServices())));
        }
        viewHolder.tvPlate.setText(child.getPlate());
        viewHolder.setMakeColor(child);
        viewHolder.tvAmount.setText(String.format(view.getContext().getString(R.string.overnight_report_amount), PriceUtils.INSTANCE.priceToDisplay(child.getAmountLeft())));

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Collects, in positionsChanged key order, the cars with at least one edited field. Requires
     * clearPositionsChanged to have run; cars removed by acceptCar are not included.
     */
    public ArrayList<CarData> getCarsToSend() {

        ArrayList<CarData> allCarsChanged = new ArrayList<>();
      Set<String>  keys = positionsChanged.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            ArrayList<MissingInfoType> vars = positionsChanged.get(key);
            CarData carData = null;
            if(vars != null && vars.size() > 0){

                    carData = getCarFromListById(key);
               allCarsChanged.add(carData);
            }

        }

        return allCarsChanged;

    }

    /**
     * Reverts each edited field of each tracked car to the value from CompanyData.getCarByGuid, or
     * to null when that lookup finds no car; e.g. a car whose list holds only ROOM_NUMBER gets its
     * room number back while its guest name stays as typed. Only the car objects change;
     * positionsChanged keeps its entries.
     */
    public void clearCarsChangedData(){
        Set<String>  keys = positionsChanged.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            ArrayList<MissingInfoType> vars = positionsChanged.get(key);
            CarData carData = null;
            if(vars != null && vars.size() > 0){

                carData = getCarFromListById(key);

            }
                if(vars.contains(MissingInfoType.LAST_NAME) && carData != null){
                    CarData originalCarData = CompanyData.getCarByGuid(carData.getGuid());
                    if(originalCarData == null) {
                        carData.setHotelGuestName(null);
                    } else {
                        carData.setHotelGuestName(originalCarData.getHotelGuestName());
                    }
                }

                if(vars.contains(MissingInfoType.ROOM_NUMBER) && carData != null){
                    CarData originalCarData = CompanyData.getCarByGuid(carData.getGuid());
                    if(originalCarData == null) {
                        carData.setRoomNumber(null);
                    } else {
                        carData.setRoomNumber(originalCarData.getRoomNumber());
                    }
                 }
        }


    }

    /**
     * Linear search of the current list by id; returns null when no car matches.
     */
    public CarData getCarFromListById(String id) {

        for (CarData car : hotCars) {
            if (car.getId().equals(id))
                return car;
        }


        return null;
    }

    /**
     * Replaces the change map with a TreeMap holding an empty list for each car currently in the
     * list, so getCarsToSend then returns cars in id order. Run it after setData, since binding a
     * row with a guest name or room number reads this map.
     */
    public void clearPositionsChanged() {
        positionsChanged = new TreeMap<>();
        for (int i = 0; i < getGroupCount(); i++) {
            CarData car = (CarData) getGroup(i);
            positionsChanged.put(car.getId(), new ArrayList<MissingInfoType>());
        }
    }

    /**
     * Stops tracking a car: getCarsToSend skips it, and its guest name and room number are shown
     * shortened again on the next bind.
     */
    public void acceptCar(CarData car) {
        positionsChanged.remove(car.getId());
    }

    /**
     * Sorts the shared list in place without notifying the list view; positions held by the
     * watchers are refreshed on the next bind.
     */
    public void sort(Comparator<CarData> comp) {
        Collections.sort(hotCars, comp);
    }


    /**
     * Implemented by the owner of the list to handle the verify button; it receives the car and
     * the shared status map.
     */
    public interface OvernightReportExpandableAdapterCallback {
        void onCarVerifyClick(CarData car, HashMap<String, VerifyRoomTextView.VERIFY_ROOM_STATUS> verifyRoomStatusHashMap);
    }

    /**
     * Holds one header row's views plus its own touch listeners and watchers, which are created
     * once per inflated view and rebound on every bind.
     */
    private class GroupViewHolder {
        private EditTextOnTouchListener guestNameOnTouchListener;
        private EditTextOnTouchListener roomNumberOnTouchListener;
        ImageView ivArrow;
        TextView tvTicketNo;
        TextView tvRoom;
        TextView tvGuestName;
        TextView tvAmount;
        EditText etRoomNumber;
        EditText etGuestName;
        VerifyRoomTextView btVerify;
        LastNameWatcher lastNameWatcher;
        RoomNumberWatcher roomNumberWatcher;

        /**
         * Three cases: no name shows an empty field; a name edited in this session shows in full
         * in the edit field; any other name shows in the text view as its first three characters
         * plus "***", e.g. "SMITH" becomes "SMI***" while "LEE" stays "LEE".
         */
        private void setGuestName(CarData car) {
            // The watcher is off while text is set, so these setText calls do not write back into
            // the car or mark it changed.
            lastNameWatcher.active = false;
            if (TextUtils.isEmpty(car.getHotelGuestName())) {
                etGuestName.setText("");
                etGuestName.setVisibility(View.VISIBLE);
                tvGuestName.setText("");
            } else {
                ArrayList<MissingInfoType> vars = positionsChanged.get(car.getId());
                if (vars != null && vars.contains(MissingInfoType.LAST_NAME)) {
                    etGuestName.setText(car.getHotelGuestName());
                    etGuestName.setVisibility(View.VISIBLE);
                    tvGuestName.setText("");

                } else {
                    etGuestName.setText("");
                    StringBuilder builder = new StringBuilder();
                    if(car.getHotelGuestName().length() <= 3) {
                        builder.append(car.getHotelGuestName());
                    } else {
                        builder.append(car.getHotelGuestName().substring(0,3));
                        builder.append("***");
                    }
                    tvGuestName.setText(builder.toString());
                }
            }
            lastNameWatcher.active = true;
        }

        /**
         * Same three cases as setGuestName, applied to the room number, e.g. "1204" shows as
         * "120***".
         */
        private void setRoomNumber(CarData car) {
            roomNumberWatcher.active = false;
            if (TextUtils.isEmpty(car.getRoomNumber())) {
                etRoomNumber.setText("");
                etRoomNumber.setVisibility(View.VISIBLE);
                tvRoom.setText("");
            } else {
                ArrayList<MissingInfoType> vars = positionsChanged.get(car.getId());
                if (vars != null && vars.contains(MissingInfoType.ROOM_NUMBER)) {
                    etRoomNumber.setText(car.getRoomNumber());
                    etRoomNumber.setVisibility(View.VISIBLE);
                    tvRoom.setText("");
                } else {
                    etRoomNumber.setText("");
                    StringBuilder builder = new StringBuilder();
                    if(car.getRoomNumber().length() <= 3) {
                        builder.append(car.getRoomNumber());
                    } else {
                        builder.append(car.getRoomNumber().substring(0,3));
                        builder.append("***");
                    }
                    tvRoom.setText(builder.toString());
                }
            }
            roomNumberWatcher.active = true;
        }

    }

    /**
     * Makes the touched field focusable in touch mode and, on finger up, records this row and
     * field as the last touched one, which the delayed focus checks in getGroupView compare
     * against. Returns false so the EditText still handles the touch.
     */
    class EditTextOnTouchListener implements View.OnTouchListener {
        private int position;
        private MissingInfoType type;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.setFocusableInTouchMode(true);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                focusedPosition = position;
                focusedType = type;
            }
            return false;
        }

    }

    /**
     * Writes typed guest-name text into the car at position and keeps LAST_NAME in its change list
     * while the field is non-empty.
     */
    class LastNameWatcher implements TextWatcher {

        private int position;
        private boolean active;

        public void setPosition(int position) {
            this.position = position;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if(active) {
                ((CarData) getGroup(position)).setHotelGuestName(editable.toString());
                ArrayList<MissingInfoType> vars = positionsChanged.get(((CarData) getGroup(position)).getId());
                if (vars == null)
                    vars = new ArrayList<>();
                // Typing into an empty field adds LAST_NAME once; clearing the field removes it,
                // so a car whose edits are all cleared is no longer returned by getCarsToSend.
                if (editable.length() > 0 && !vars.contains(MissingInfoType.LAST_NAME))
                    vars.add(MissingInfoType.LAST_NAME);
                else if (editable.length() == 0 && vars.contains(MissingInfoType.LAST_NAME))
                    vars.remove(MissingInfoType.LAST_NAME);

                // Any edit to a verified car sets it back to NOT_VERIFIED and redraws the list so
                // the button shows the new status. Example: typing "A" on a verified car sets the
                // name to "A", lists LAST_NAME and marks the car NOT_VERIFIED.
                if (verifyRoomStatusHashMap.get(((CarData) getGroup(position)).getId()) == VerifyRoomTextView.VERIFY_ROOM_STATUS.VERIFIED) {
                    verifyRoomStatusHashMap.put(((CarData) getGroup(position)).getId(), VerifyRoomTextView.VERIFY_ROOM_STATUS.NOT_VERIFIED);
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Room-number counterpart of LastNameWatcher, tracking ROOM_NUMBER by the same rules.
     */
    class RoomNumberWatcher implements TextWatcher {

        private int position;
        private boolean active;

        public void setPosition(int position) {
            this.position = position;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if(active) {
                ((CarData) getGroup(position)).setRoomNumber(editable.toString());
                ArrayList<MissingInfoType> vars = positionsChanged.get(((CarData) getGroup(position)).getId());
                if (vars == null)
                    vars = new ArrayList<>();
                if (editable.length() > 0 && !vars.contains(MissingInfoType.ROOM_NUMBER))
                    vars.add(MissingInfoType.ROOM_NUMBER);
                else if (editable.length() == 0 && vars.contains(MissingInfoType.ROOM_NUMBER))
                    vars.remove(MissingInfoType.ROOM_NUMBER);

                if (verifyRoomStatusHashMap.get(((CarData) getGroup(position)).getId()) == VerifyRoomTextView.VERIFY_ROOM_STATUS.VERIFIED) {
                    verifyRoomStatusHashMap.put(((CarData) getGroup(position)).getId(), VerifyRoomTextView.VERIFY_ROOM_STATUS.NOT_VERIFIED);
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Holds the detail row's text views for reuse between binds.
     */
    private class ChildViewHolder {
        private TextView tvCustomerName;
        private TextView tvGuestName;
        private TextView tvCheckIn;
        private TextView tvCheckout;
        private TextView tvMakeColor;
        private TextView tvWCB;
        private TextView tvParkingAmount;
        private TextView tvAdditionalServicesAmount;
        private TextView tvPlate;
        private TextView tvAmount;

        /**
         * Joins customer name and first name with ", ", e.g. "DOE" and "JOHN" give "DOE, JOHN";
         * either one alone is used as is, and neither gives "-". The result fills the format
         * string nameType.
         */
        private void setCustomerName(CarData car, String nameType) {
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(car.getCustomerName()))
                builder.append(car.getCustomerName());
            if (!TextUtils.isEmpty(car.getCustomerFirstName())) {
                if (builder.length() > 0)
                    builder.append(", ");
                builder.append(car.getCustomerFirstName());
            }
            if (builder.length() == 0)
                builder.append("-");
            tvCustomerName.setText(String.format(nameType, builder.toString()));
        }

        /**
         * Shows the full hotel guest name in the detail row, or "-" when it is empty.
         */
        private void setGuestName(CarData car, String nameType) {
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(car.getHotelGuestName()))
                builder.append(car.getHotelGuestName());
            if (builder.length() == 0)
                builder.append("-");
            tvGuestName.setText(String.format(nameType, builder.toString()));
        }

        /**
         * Builds the make and color text from the car's additional field values. Each entry is
         * mapped to a field id, then the ids of the company's make and color arrival items pick
         * the two values.
         */
        private void setMakeColor(CarData car) {
            StringBuilder builder = new StringBuilder();

            HashMap<Long, String> extraFields = new HashMap<>();
            if (car.carAdditionalFields != null) {
                int counter = 0;

                // Entries with "_" carry their field id in the second segment, which must parse as
                // a long: "a_7_RED" maps 7 to "RED", while "a_7_" and "a_7" map 7 to "". Entries
                // without "_" take the id of the company car field at the entry's own index,
                // counting every entry.
                for (String extraField : car.carAdditionalFields) {
                    if (extraField.contains("_")) {
                        String[] splitExtraField = extraField.split("_");
                        if (splitExtraField.length == 2 && StringUtils.countMatches(extraField, "_") == 2) {
                            extraFields.put(Long.parseLong(splitExtraField[1]), "");
                        } else if (splitExtraField.length > 2) {
                            extraFields.put(Long.parseLong(splitExtraField[1]), splitExtraField[2]);
                        } else {
                            extraFields.put(Long.parseLong(splitExtraField[1]), "");
                        }
                    } else {
                        // Positional entries beyond the number of company car fields are ignored.
                        if (counter < CompanyData.getCarFields().size()) {
                            ModelCarField carModelField = CompanyData.getCarFields().get(counter);
                            extraFields.put(carModelField.getAddFieldsId(), extraField);
                        }
                    }
                    counter++;
                }
            }
            // The make is followed by a space, so make "FORD" and color "BLUE" show "FORD BLUE"; a
            // missing value is simply left out.
            if (CompanyData.getCarMakeArrivalItem() != null) {
                String carMake = extraFields.get(CompanyData.getCarMakeArrivalItem().getAdditionalFieldId());
                if (!TextUtils.isEmpty(carMake))
                    builder.append(carMake).append(" ");
            }

            if (CompanyData.getCarColorArrivalItem() != null) {
                String carMake = extraFields.get(CompanyData.getCarColorArrivalItem().getAdditionalFieldId());
                if (!TextUtils.isEmpty(carMake))
                    builder.append(carMake);
            }
            tvMakeColor.setText(builder.toString());
        }

    }

    /**
     * Makes its EditText unfocusable after any text change.
     */
    private class FocusTextWatcher implements TextWatcher {
        private EditText editText;

        public FocusTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Both flags are cleared, so the field cannot take focus again until one is set back,
            // as EditTextOnTouchListener does for touch mode.
            editText.setFocusableInTouchMode(false);
            editText.setFocusable(false);
        }
    }

}

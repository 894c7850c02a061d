/*
 * Shows cars grouped under date headers in an expandable list, where each group is one header
 * string and its children are that header's cars from a map keyed by the same string. Every group
 * gets an extra first child that acts as a column-label row, so child positions are shifted by one
 * when reading the car list. Header rows and car rows are coloured by comparing their date with
 * the current location date, and a button on each row either sends text through the callback or,
 * for past dates, opens a new-checkout-date flow. The adapter never shows dialogs itself: it hands
 * cars and a date listener to the callback and updates the car's checkout fields once a date is
 * chosen.
 */
package k2m.koli.utils;

import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.dialog.DatePickerDialog;

public class SearchByDateExpandableAdapter extends BaseExpandableListAdapter {
    /**
     * Headers are parsed with displayFormat and re-printed with this pattern, because
     * year-month-day text sorts in calendar order while month/day/year text does not, for example
     * December of one year would sort after January of the next.
     */
    SimpleDateFormat sortFormat = DateUtils.getSimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat displayFormat = DateUtils.getSimpleDateFormat("MM/dd/yyyy");
    /**
     * Each header must have a key in carsMap, or the count and view methods will get null for it.
     */
    private List<String> dateHeaders = new ArrayList<>();
    private Map<String, List<CarData>> carsMap = new HashMap<>();
    /**
     * May be null; every click handler checks it before calling.
     */
    private SearchByDateAdapterCallback callback;

    public SearchByDateExpandableAdapter(SearchByDateAdapterCallback callback) {
        this.callback = callback;
    }

    /**
     * Keeps the given list and map objects as they are; the caller still has to notify the list
     * that the data changed.
     */
    public void setData(List<String> dateHeaders, Map<String, List<CarData>> carsMap) {
        this.dateHeaders = dateHeaders;
        this.carsMap = carsMap;
    }

    @Override
    public int getGroupCount() {
        return dateHeaders.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Three cars under a header give four children: position 0 is the label row and positions
        // 1 to 3 map to list indexes 0 to 2.
        return carsMap.get(dateHeaders.get(groupPosition)).size() + 1; //Plus header
    }

    @Override
    public Object getGroup(int groupPosition) {
        return dateHeaders.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null for the label row, so callers must check position 0 before using the
        // result.
        return childPosition == 0 ? null : carsMap.get(dateHeaders.get(groupPosition)).get(childPosition - 1); //Minus header
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        final String headerTitle = (String) getGroup(groupPosition);
        GroupViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_by_date_header_item, null);
            holder = new GroupViewHolder();
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.tvCarsCount = (TextView) convertView.findViewById(R.id.tvCarsCount);
            holder.btTextCars = (TextView) convertView.findViewById(R.id.btPageCar);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        holder.tvDate.setText(headerTitle);
        // The count shows the number of cars only; the extra label child is not included.
        holder.tvCarsCount.setText(String.valueOf(carsMap.get(headerTitle).size()));

        // The today header is a localized label, not a date, so it cannot go through the date
        // parsing below and is handled first.
        if (headerTitle.equals(parent.getContext().getString(R.string.search_by_date_today_label))) {

            holder.tvDate.setTextColor(Config.getTheme() == R.style.Theme_Dark ? Color.WHITE : Color.BLACK);
            holder.tvCarsCount.setTextColor(Config.getTheme() == R.style.Theme_Dark ? Color.WHITE : Color.BLACK);

            //Check if we have someone to text
            boolean haveSmsCars = false;
            for (CarData car : carsMap.get(headerTitle)) {
                // A car counts as textable when its phone number has more than five characters and
                // its id is non-empty and parses to a non-negative number.
                if (car.getCellPhoneNo().length() > 5 && car.getId().length() > 0 && Long.parseLong(car.getId()) >= 0) {
                    haveSmsCars = true;
                    break;
                }
            }
            if (haveSmsCars) {
                holder.btTextCars.setVisibility(View.VISIBLE);
            } else {
                holder.btTextCars.setVisibility(View.INVISIBLE);
            }
        } else {
            try {
                // Headers earlier than today, by their year-month-day text, turn red; today and
                // later keep the theme colour.
                if (sortFormat.format(displayFormat.parse(headerTitle)).compareToIgnoreCase(sortFormat.format(new Date(DateUtils.getCurrentLocationTimeMillis()))) < 0) {
                    holder.tvDate.setTextColor(Color.RED);
                    holder.tvCarsCount.setTextColor(Color.RED);
                } else {
                    holder.tvDate.setTextColor(Config.getTheme() == R.style.Theme_Dark ? Color.WHITE : Color.BLACK);
                    holder.tvCarsCount.setTextColor(Config.getTheme() == R.style.Theme_Dark ? Color.WHITE : Color.BLACK);
                }
            } catch (Exception e) {
                e.printStackTrace();
                holder.tvDate.setTextColor(Config.getTheme() == R.style.Theme_Dark ? Color.WHITE : Color.BLACK);
                holder.tvCarsCount.setTextColor(Config.getTheme() == R.style.Theme_Dark ? Color.WHITE : Color.BLACK);
            }
            holder.btTextCars.setVisibility(View.INVISIBLE);
        }

        holder.btTextCars.setClickable(true);
        // Set on every bind because recycled views keep their old listener, which would otherwise
        // send the cars of whichever header the view showed before.
        holder.btTextCars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onTextGroupClick(carsMap.get(headerTitle));
                }
            }
        });


        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final CarData carData = (CarData) getChild(groupPosition, childPosition);
        final ChildViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_by_date_item, null);
            holder = new ChildViewHolder();
            holder.tvTicketNo = (TextView) convertView.findViewById(R.id.tvTicketNo);
            holder.tvLastName = (TextView) convertView.findViewById(R.id.tvLastName);
            holder.tvRoomNumber = (TextView) convertView.findViewById(R.id.tvRoomNumber);
            holder.btTextCar = (Button) convertView.findViewById(R.id.btPageCar);
            // Saves the layout's original button text so a recycled row that showed the
            // new-checkout label can be switched back to it.
            holder.btTextCar.setTag(holder.btTextCar.getText());
            holder.vSeparator = convertView.findViewById(R.id.vSeparator);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // The label row reuses the car row layout, showing column titles and a hidden button.
        if (childPosition == 0) {
            holder.tvTicketNo.setText(parent.getContext().getString(R.string.search_by_date_ticket_label));
            holder.tvLastName.setText(parent.getContext().getString(R.string.search_by_date_last_name_label));
            holder.tvRoomNumber.setText(parent.getContext().getString(R.string.search_by_date_room_label));
            holder.btTextCar.setVisibility(View.INVISIBLE);
            holder.btTextCar.setTextColor(Config.getTheme() == R.style.Theme_Dark ? Color.WHITE : Color.BLACK);
            holder.btTextCar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        } else {

            holder.tvTicketNo.setText(carData.getTicketNo());
            holder.tvLastName.setText(carData.getCustomerName() == null ? "" : carData.getCustomerName());
            holder.tvRoomNumber.setText(carData.getRoomNumber() != null ? carData.getRoomNumber() : "");
            try {
                // The group's date decides the button: past dates show the red new-checkout label,
                // while today or later show the saved text and only if the car is textable.
                if (sortFormat.format(displayFormat.parse(dateHeaders.get(groupPosition)))
                        .compareToIgnoreCase(sortFormat.format(new Date(
                                DateUtils.getCurrentLocationTimeMillis()))) < 0) {
                    holder.btTextCar.setVisibility(View.VISIBLE);
                    holder.btTextCar.setText(convertView.getContext().getString(R.string.search_by_date_new_checkout));
                    holder.btTextCar.setTextColor(Color.RED);

                    if (MainScreenActivity.smartphone) {
                        // Smaller text on smartphones, presumably so the longer label fits; other
                        // past-date cases use 15sp.
                        holder.btTextCar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    } else {
                        holder.btTextCar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    }
                }
                else
                {
                    holder.btTextCar.setText((CharSequence) holder.btTextCar.getTag());
                    holder.btTextCar.setTextColor(Config.getTheme() == R.style.Theme_Dark ? Color.WHITE : Color.BLACK);
                    if (carData.getCellPhoneNo().length() > 5 && carData.getId().length() != 0 && Long.parseLong(carData.getId()) >= 0) {
                        holder.btTextCar.setVisibility(View.VISIBLE);
                    } else {
                        holder.btTextCar.setVisibility(View.INVISIBLE);
                    }
                    holder.btTextCar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (carData.getCellPhoneNo().length() > 5 && carData.getId().length() != 0 && Long.parseLong(carData.getId()) >= 0) {
                    holder.btTextCar.setVisibility(View.VISIBLE);
                } else {
                    holder.btTextCar.setVisibility(View.INVISIBLE);
                }
                holder.btTextCar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                holder.btTextCar.setTextColor(Config.getTheme() == R.style.Theme_Dark ? Color.WHITE : Color.BLACK);
            }
        }

        // A separator is drawn under the label row and under the last car, so each group is framed
        // top and bottom.
        if (isLastChild || childPosition == 0) {
            holder.vSeparator.setVisibility(View.VISIBLE);
        } else {
            holder.vSeparator.setVisibility(View.GONE);
        }

        // On the label row carData is null, but the button there is INVISIBLE and so gets no taps.
        holder.btTextCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // The button's current text selects the action, so it must match the string
                    // set at bind time for past-date rows.
                    if (((Button) v).getText().equals(v.getContext().getString(R.string.search_by_date_new_checkout))) {
                        DatePickerDialog.DatePickerListener datePickerListener = new DatePickerDialog.DatePickerListener() {
                            @Override
                            public void onDateSet(int year, int month, int day) {
                                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                // Only the hour and minute of the company default checkout time,
                                // read in UTC, are used.
                                c.setTimeInMillis(CompanyData.getDefaultCheckoutTimeUTC());

                                // Starts from server time in UTC, then replaces year, month and
                                // day with the picked ones; month goes straight into
                                // Calendar.MONTH, which counts from 0.
                                Calendar NewCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                NewCal.setTimeInMillis(DateUtils.getCurrentServerTimeMillis());
                                NewCal.set(Calendar.YEAR, year);
                                NewCal.set(Calendar.MONTH, month);
                                NewCal.set(Calendar.DAY_OF_MONTH, day);

                                // With a default checkout of 11:30 UTC, the result is the picked
                                // day at 11:30:00.000 UTC.
                                NewCal.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
                                NewCal.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
                                NewCal.set(Calendar.SECOND, 0);
                                NewCal.set(Calendar.MILLISECOND, 0);

                                // The same moment is stored twice: converted to location time, and
                                // as the raw UTC timestamp.
                                carData.hotelCheckoutTime = DateUtils.toLocationTimeMillis(NewCal.getTimeInMillis());
                                carData.hotelCheckoutTimeUtcTimestamp = NewCal.getTimeInMillis();

                                SimpleDateFormat dateFormat = DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                Date d = new Date(carData.hotelCheckoutTimeUtcTimestamp);
                                Log.v(SearchByDateExpandableAdapter.class.getSimpleName(), "new date to send " + dateFormat.format(d));
                                // The send value is formatted from the UTC timestamp with the
                                // shared DateUtils formatter, without a zone suffix.
                                carData.setAutoCheckoutSendValue(dateFormat.format(d));

                                if (callback != null) {
                                    // The car is changed in place before this call, so the
                                    // receiver sees the new checkout fields on the same object.
                                    callback.onNewCheckoutDatePicked(carData);
                                }

                            }
                        };
                        // The callback decides how to ask for a date and must call the listener's
                        // onDateSet to finish the change.
                        callback.onSetNewCheckoutDateClick(carData, datePickerListener);
                    } else {
                        callback.onTextCarClick(carData);
                    }
                }
            }
        });


        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Cached row views stored in the row's tag so a recycled header does not repeat findViewById.
     */
    private class GroupViewHolder {
        TextView tvDate;
        TextView tvCarsCount;
        TextView btTextCars;
    }

    private class ChildViewHolder {
        TextView tvTicketNo;
        TextView tvLastName;
        TextView tvRoomNumber;
        Button btTextCar;
        View vSeparator;
    }

    /**
     * Callbacks through which the host handles texting and checkout-date changes; the adapter only
     * passes cars and listeners.
     */
    public interface SearchByDateAdapterCallback {
        void onTextCarClick(CarData car);

        void onTextGroupClick(List<CarData> cars);

        void onSetNewCheckoutDateClick(CarData car, DatePickerDialog.DatePickerListener datePickerListener);

        void onNewCheckoutDatePicked(CarData car);
    }
}

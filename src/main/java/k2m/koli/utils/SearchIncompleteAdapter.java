/*
 * Displays cars that lack a customer last name or room number and lets the user type the missing
 * values directly into the list rows. getView binds each row to text views plus one EditText per
 * field, and the EditText is shown when the car's value is empty or was already edited here. Text
 * watchers write typed text into the CarData and record the edited field in the static
 * positionsChanged map, keyed by car id. getCarsToSend reads that map to collect edited cars, and
 * clearCarsChangedData nulls the edited fields again. clearPositionsChanged must run before the
 * first getView, because the map starts null and every shown car's id must have an entry.
 */
package k2m.koli.utils;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import k2m.koli.CarData;
import k2m.koli.R;
import k2m.koli.model.enums.MissingInfoType;

public class SearchIncompleteAdapter extends BaseAdapter{

    /**
     * Row position of the last EditText the user touched; -1 until one is touched. Static, so it
     * is shared by every adapter instance, like focusedType.
     */
    public static int focusedPosition = -1;
    public static MissingInfoType focusedType;

    //SORT
    public static Comparator<CarData> SORT_TICKET_NO_ASC = new Comparator<CarData>() {
        @Override
        public int compare(CarData o1, CarData o2) {
            // Parses both ticket numbers as ints, so a non-numeric ticketNo throws
            // NumberFormatException; for 12 and 5 the result is 7, so 12 sorts after 5.
            return Integer.parseInt(o1.ticketNo) - Integer.parseInt(o2.ticketNo);
        }
    };
    public static Comparator<CarData> SORT_TICKET_NO_DES = new Comparator<CarData>() {
        @Override
        public int compare(CarData o1, CarData o2) {
            // Operands are swapped relative to SORT_TICKET_NO_ASC, which reverses the order.
            return Integer.parseInt(o2.ticketNo) - Integer.parseInt(o1.ticketNo);
        }
    };
    public static Comparator<CarData> SORT_LAST_NAME_ASC = new Comparator<CarData>() {
        @Override
        public int compare(CarData o1, CarData o2) {
            String s1 = o1.getCustomerName();
            String s2 = o2.getCustomerName();
            // A null name is compared as an empty string, so cars without a name sort first in
            // ascending order; the comparison ignores case, so "adams" precedes "Baker".
            if(s1 == null)s1 = "";
            if(s2 == null)s2 = "";
            return s1.compareToIgnoreCase(s2);
        }
    };
    public static Comparator<CarData> SORT_LAST_NAME_DES = new Comparator<CarData>() {
        @Override
        public int compare(CarData o1, CarData o2) {
            String s1 = o1.getCustomerName();
            String s2 = o2.getCustomerName();
            if(s1 == null)s1 = "";
            if(s2 == null)s2 = "";
            // Arguments are swapped for descending order, which puts null and empty names last.
            return s2.compareToIgnoreCase(s1);
        }
    };
    public static Comparator<CarData> SORT_ROOM_NUMBER_ASC = new Comparator<CarData>() {
        @Override
        public int compare(CarData o1, CarData o2) {
            String s1 = o1.getRoomNumber();
            String s2 = o2.getRoomNumber();
            if(s1 == null)s1 = "";
            if(s2 == null)s2 = "";
            // Room numbers are compared as text, not numbers, so "12" sorts before "9".
            return s1.compareToIgnoreCase(s2);
        }
    };
    public static Comparator<CarData> SORT_ROOM_NUMBER_DES = new Comparator<CarData>() {
        @Override
        public int compare(CarData o1, CarData o2) {
            String s1 = o1.getRoomNumber();
            String s2 = o2.getRoomNumber();
            if(s1 == null)s1 = "";
            if(s2 == null)s2 = "";
            return s2.compareToIgnoreCase(s1);
        }
    };


    private final Context context;
    private ArrayList<CarData> carList;
    private ArrayList<MissingInfoType> infoType;
    /**
     * Maps each car id to the fields the user has entered in this list; a TreeMap, so iteration
     * follows string order of the ids rather than list order.
     */
    private static Map<String, ArrayList<MissingInfoType>> positionsChanged;

    private String blockCharacterSet = "_,;~#^|$%&*!";
    private InputFilter filter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // Rejects an insertion only when the whole inserted text occurs as a run inside
            // blockCharacterSet, such as a single typed '#'; returning null keeps the input as
            // typed.
            if (source != null && blockCharacterSet.contains(("" + source))) {
                return "";
            }
            return null;
        }
    };
    /**
     * Created on the thread that builds the adapter; it runs the delayed focus checks posted from
     * getView.
     */
    private Handler handler = new Handler();

    /**
     * Keeps the caller's lists as given, so sort reorders the caller's car list and typed values
     * are written into the caller's CarData objects.
     */
    public SearchIncompleteAdapter(Context context, ArrayList<CarData> cars, ArrayList<MissingInfoType> missingInfo)
    {
        carList = cars;
        infoType = missingInfo;
        this.context = context;
    }

    /**
     * Starts a fresh map with an empty change list for every car currently in the list, discarding
     * all recorded edits.
     */
    public void clearPositionsChanged() {
        positionsChanged = new TreeMap<String, ArrayList<MissingInfoType>>();
        for (int i = 0; i < getCount() ; i++) {
            positionsChanged.put(getItem(i).getId(), new ArrayList<MissingInfoType>());
        }
    }

    @Override
    public int getCount() {
        return carList.size();
    }

    @Override
    public CarData getItem(int position) {
        return carList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The car id must parse as a long, or this throws NumberFormatException.
        return Long.parseLong(carList.get(position).getId());
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        LayoutInflater inflater =  LayoutInflater.from(this.context);
        if (convertView == null) {
            // Only a freshly inflated row gets filters, watchers and touch listeners; recycled
            // rows reuse them through the ViewHolder.
            convertView = inflater.inflate(R.layout.search_incomplete_item, null);

            holder = new ViewHolder();
            holder.ticketNo = (TextView)convertView.findViewById(R.id.tvTicketNo);
            holder.lastName = (TextView)convertView.findViewById(R.id.tvLastName);
            holder.roomNumber = (TextView)convertView.findViewById(R.id.tvRoomNumber);
            holder.etLastName = (EditText)convertView.findViewById(R.id.etLastName);
            holder.etRoomNumber = (EditText)convertView.findViewById(R.id.etRoomNumber);
            holder.rlLastName = (RelativeLayout)convertView.findViewById(R.id.rlLastName);
            holder.rlRoomNumber = (RelativeLayout)convertView.findViewById(R.id.rlRoomNumber);

            // Input is upper-cased, cut to 20 characters and then checked against the blocked
            // characters; room numbers get the same chain with a limit of 8.
            InputFilter[] lastNameFilters = new InputFilter[3];
            lastNameFilters[0] = new InputFilter.AllCaps();
            lastNameFilters[1] = new InputFilter.LengthFilter(20);
            lastNameFilters[2] = filter;

            InputFilter[] roomNumberFilters = new InputFilter[3];
            roomNumberFilters[0] = new InputFilter.AllCaps();
            roomNumberFilters[1] = new InputFilter.LengthFilter(8);
            roomNumberFilters[2] = filter;

            holder.etLastName.setFilters(lastNameFilters);
            holder.etRoomNumber.setFilters(roomNumberFilters);

            holder.lastNameWatcher = new LastNameWatcher();
            holder.etLastName.addTextChangedListener(holder.lastNameWatcher);

            holder.roomNumberWatcher = new RoomNumberWatcher();
            holder.etRoomNumber.addTextChangedListener(holder.roomNumberWatcher);

            holder.roomNumberOnTouchListener = new EditTextOnTouchListener();
            holder.etRoomNumber.setOnTouchListener(holder.roomNumberOnTouchListener);

            holder.lastNameOnTouchListener = new EditTextOnTouchListener();
            holder.etLastName.setOnTouchListener(holder.lastNameOnTouchListener);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Recycled rows carry listeners from an earlier position, so each bind points them at the
        // current one.
        holder.lastNameOnTouchListener.position = position;
        holder.lastNameOnTouchListener.type = MissingInfoType.LAST_NAME;

        holder.roomNumberOnTouchListener.position = position;
        holder.roomNumberOnTouchListener.type = MissingInfoType.ROOM_NUMBER;

				/* Set data */
        if (getItem(position).getVTicket()!= null && getItem(position).getVTicket().length() != 0)
            holder.ticketNo.setText(getItem(position).getVTicket());
        else
            holder.ticketNo.setText(getItem(position).getTicketNo());

        // Needs an entry for this car's id, which clearPositionsChanged provides; a car added
        // afterwards has none.
        ArrayList<MissingInfoType> valuesChanged = positionsChanged.get(getItem(position).getId());

        if(getItem(position).getCustomerName() != null)
            holder.lastName.setText(getItem(position).getCustomerName());
        else
            holder.lastName.setText("");

        // Turns the watcher off so the setText calls below do not write into the car or mark the
        // field as edited.
        holder.lastNameWatcher.setActive(false);

        // An empty name shows a blank editor; a name already typed here is shown in the editor
        // again so the edit survives recycling; a name that came with the data hides the editor.
        if(getItem(position).getCustomerName() == null
                || getItem(position).getCustomerName().length() == 0) {
            holder.etLastName.setVisibility(View.VISIBLE);
            holder.etLastName.setText("");
        }
        else {
            if (valuesChanged.contains(MissingInfoType.LAST_NAME)) {
                holder.etLastName.setVisibility(View.VISIBLE);
                holder.etLastName.setText(getItem(position).getCustomerName());
            }
            else {
                holder.etLastName.setVisibility(View.GONE);
                holder.etLastName.setText("");
            }
        }

        // Re-enabled only after the text is set, so from here on only user typing reaches the car.
        holder.lastNameWatcher.setActive(true);
        holder.lastNameWatcher.setPosition(position);

        if(getItem(position).getRoomNumber() != null)
            holder.roomNumber.setText(getItem(position).getRoomNumber());
        else
            holder.roomNumber.setText("");

        // Same as for the last name: setText below must not be taken as user input.
        holder.roomNumberWatcher.setActive(false);

        // Same three cases as for the last name: empty shows a blank editor, an edited value is
        // shown again, a value that came with the data hides the editor.
        if(getItem(position).getRoomNumber() == null
                || getItem(position).getRoomNumber().length() == 0) {
            holder.etRoomNumber.setVisibility(View.VISIBLE);
            holder.etRoomNumber.setText("");
        }
        else {
            if (valuesChanged.contains(MissingInfoType.ROOM_NUMBER)) {
                holder.etRoomNumber.setVisibility(View.VISIBLE);
                holder.etRoomNumber.setText(getItem(position).getRoomNumber());
            }
            else {
                holder.etRoomNumber.setVisibility(View.GONE);
                holder.etRoomNumber.setText("");
            }
        }

        holder.roomNumberWatcher.setActive(true);
        holder.roomNumberWatcher.setPosition(position);

        // infoType decides whether each field's column appears at all, independent of the per-row
        // editor visibility set above.
        if(infoType.contains(MissingInfoType.LAST_NAME)) {
            holder.rlLastName.setVisibility(View.VISIBLE);
        }
        else {
            holder.rlLastName.setVisibility(View.GONE);
        }

        if(infoType.contains(MissingInfoType.ROOM_NUMBER)) {
            holder.rlRoomNumber.setVisibility(View.VISIBLE);
        }
        else {
            holder.rlRoomNumber.setVisibility(View.GONE);
        }

        // Places the caret after any restored text.
        holder.etLastName.setSelection(holder.etLastName.getText().length());
        holder.etRoomNumber.setSelection(holder.etRoomNumber.getText().length());

        final EditText lastName = holder.etLastName;
        final EditText roomNumber = holder.etRoomNumber;

        // Replaced on every bind so the listener captures this row's current position and
        // EditText.
        holder.etLastName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if(!hasFocus)
                    return;

                // Keep focus only on the field the user actually touched; recycled rows drop it
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // After 200 ms, focus stays only if this row and field match the last
                        // touch; for example, after touching the last name in row 3 a recycled row
                        // bound to position 5 that gains focus has it cleared.
                        if((position == focusedPosition) && (focusedType == MissingInfoType.LAST_NAME)) {
                            focusedPosition = position;
                            focusedType = MissingInfoType.LAST_NAME;
                            lastName.requestFocus();
                        }
                        else {
                            lastName.clearFocus();
                        }
                    }
                }, 200);

            }
        });

        holder.etRoomNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if(!hasFocus)
                    return;

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if((position == focusedPosition) && (focusedType == MissingInfoType.ROOM_NUMBER)) {
                            focusedPosition = position;
                            focusedType = MissingInfoType.ROOM_NUMBER;
                            roomNumber.requestFocus();
                        }
                        else {
                            roomNumber.clearFocus();
                        }
                    }
                }, 200);

            }
        });



        return convertView;
    }

    class ViewHolder {
        TextView ticketNo, lastName, roomNumber;
        EditText etLastName, etRoomNumber;
        RelativeLayout rlLastName, rlRoomNumber;

        LastNameWatcher lastNameWatcher;
        RoomNumberWatcher roomNumberWatcher;
        EditTextOnTouchListener lastNameOnTouchListener;
        EditTextOnTouchListener roomNumberOnTouchListener;
    }

    /**
     * Records which row and field the finger was lifted on, for the delayed focus checks in
     * getView.
     */
    class EditTextOnTouchListener implements View.OnTouchListener {

        private int position;
        private MissingInfoType type;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                focusedPosition = position;
                focusedType = type;
            }

            // Returning false leaves the touch to the EditText, so it still takes focus and moves
            // the caret.
            return false;
        }
    }

    /**
     * Copies typed last names into the car at the watcher's current position and keeps that car's
     * change list in step.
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
        public void afterTextChanged(Editable s) {
            if (active) {
                // Every change is written into the car at once, so clearing the text leaves an
                // empty name and unmarks the field; for example, typing "SMITH" adds LAST_NAME
                // once and deleting all of it removes it.
                getItem(position).setCustomerName(s.toString());
                ArrayList<MissingInfoType> valuesChanged = positionsChanged.get(getItem(position).getId());
                if(s.length() > 0 && !valuesChanged.contains(MissingInfoType.LAST_NAME)) {
                    valuesChanged.add(MissingInfoType.LAST_NAME);
                }
                else if(s.length() == 0 && valuesChanged.contains(MissingInfoType.LAST_NAME)) {
                    valuesChanged.remove(MissingInfoType.LAST_NAME);
                }
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }
    }

    /**
     * Same as LastNameWatcher, for the room number field.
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
        public void afterTextChanged(Editable s) {
            if(active) {
                // Writes the typed room number into the car, adds ROOM_NUMBER when non-empty and
                // removes it when the text is cleared.
                getItem(position).setRoomNumber(s.toString());
                ArrayList<MissingInfoType> valuesChanged = positionsChanged.get(getItem(position).getId());
                if(s.length() > 0 && !valuesChanged.contains(MissingInfoType.ROOM_NUMBER)) {
                    valuesChanged.add(MissingInfoType.ROOM_NUMBER);
                }
                else if(s.length() == 0 && valuesChanged.contains(MissingInfoType.ROOM_NUMBER)) {
                    valuesChanged.remove(MissingInfoType.ROOM_NUMBER);
                }
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }
    }

    /**
     * Reorders carList in place; because edits are keyed by car id, not position, the recorded
     * changes remain attached to the right cars.
     */
    public void sort(Comparator<CarData> compare)
    {
        Collections.sort(carList, compare);
    }

    /**
     * Returns, in id order, each car with at least one edited field.
     */
    public ArrayList<CarData> getCarsToSend() {
        ArrayList<CarData> cars = new ArrayList<>();
        String key;


        for(Iterator<String> it = positionsChanged.keySet().iterator(); it.hasNext();) {
            key = it.next();
            ArrayList<MissingInfoType> valuesChanged = positionsChanged.get(key);
            if(valuesChanged != null && valuesChanged.size() > 0) {
                // If a marked id is no longer in carList, getCarFromListById returns null and that
                // null is added.
                cars.add(getCarFromListById(key));
            }
        }

        return cars;
    }

    /**
     * Linear search by id; returns the first matching car, or null when none matches.
     */
    public CarData getCarFromListById(String id) {
       CarData car = null;

        for(Iterator<CarData> it = carList.iterator(); it.hasNext();) {
            car = it.next();
            if(car.getId().equals(id)) {
                break;
            }
            else car = null;
        }
       return car;
    }

    /**
     * Sets each edited field back to null on its car but keeps the map entries, so getCarsToSend
     * still reports those cars until clearPositionsChanged runs.
     */
    public void clearCarsChangedData() {
        String key;
        CarData car;
        ArrayList<MissingInfoType> valuesChanged;

        for(Iterator<String> it = positionsChanged.keySet().iterator(); it.hasNext();) {
            key = it.next();
            valuesChanged = positionsChanged.get(key);
            // Skips the list search for cars with nothing edited.
            car = valuesChanged.size() > 0 ? getCarFromListById(key) : null;

            if(valuesChanged.contains(MissingInfoType.LAST_NAME) && car != null) {
                car.setCustomerName(null);
            }

            if(valuesChanged.contains(MissingInfoType.ROOM_NUMBER) && car != null) {
                car.setRoomNumber(null);
            }
        }

    }



}

/*
 * Backs a list of cars whose plate or spot is missing, showing for each row a ticket number, the
 * known values and edit boxes for the missing ones, with row-wide sections shown or hidden by the
 * requested info types. Two text watchers per row write typed text straight into the car object
 * and record, per car id, which fields the user filled in the shared positionsChanged map. getView
 * reads that map to decide whether a prefilled value is still editable, so clearPositionsChanged
 * must run before the list is drawn. Touch listeners record the last touched row and field, and
 * delayed focus checks keep focus only there. getCarsToSend and clearCarsChangedData later read
 * the same map to collect or roll back the edits.
 */
package k2m.koli.utils;

import static k2m.koli.model.enums.MissingInfoType.CAR_PLATE;
import static k2m.koli.model.enums.MissingInfoType.SPOT;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import k2m.koli.CarData;
import k2m.koli.R;
import k2m.koli.model.enums.MissingInfoType;

public class SearchNoSpotAdapter extends BaseAdapter {

	private final Context context;
	private ArrayList<CarData> carList;
	/**
	 * Car id to the fields the user has typed for that car; static, so every adapter instance
	 * shares it, and clearPositionsChanged replaces it.
	 */
	private static Map<String, ArrayList<MissingInfoType>> positionsChanged;
	/**
	 * Which field sections (plate, spot) are shown on every row.
	 */
	private ArrayList<MissingInfoType> infoType;

	/**
	 * Row and field of the last touched edit box; -1 until any box is touched.
	 */
	public static int focusedPosition = -1;
	public static MissingInfoType focusedType;

	/**
	 * Characters the input filter rejects.
	 */
	private String blockCharacterSet = "_,;~#^|$%&*!";
	private InputFilter filter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Blocks an insertion only when the whole inserted text is a substring of the set:
			// typing "$" inserts nothing and so does "%&", but pasting "ab$" passes unchanged;
			// returning null keeps the source as typed.
			if (source != null
					&& blockCharacterSet.contains(("" + source)))
				return "";
			return null;
		}
	};

	/**
	 * Bound to the thread that builds the adapter, so the delayed focus checks run on that thread.
	 */
	private Handler handler = new Handler();

	public SearchNoSpotAdapter(Context context, ArrayList<CarData> cars,
			ArrayList<MissingInfoType> infoType) {
		carList = cars;
		this.infoType = infoType;
		this.context = context;
	}

	/**
	 * Gives every current car an empty change list, keyed by id; cars added to carList afterwards
	 * have no entry until this runs again.
	 */
	public void clearPositionsChanged() {
		positionsChanged = new TreeMap<String, ArrayList<MissingInfoType>>();
		for (int i = 0; i < getCount(); i++) {
			positionsChanged.put(getItem(i).getId(),
					new ArrayList<MissingInfoType>());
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
		// Car ids must parse as a long, or this throws NumberFormatException.
		return Long.parseLong(carList.get(position).getId());
	}

	/**
	 * Per-row views and listeners, kept in the row's tag so a recycled row reuses them instead of
	 * looking them up again.
	 */
	class ViewHolder {
		TextView ticketNo;
		TextView carPlate;
		TextView spot;
		EditText etCarPlate;
		EditText etSpot;
		RelativeLayout rlCarPlate;
		RelativeLayout rlSpot;

		CarPlateWatcher carPlateWatcher;
		SpotWatcher spotWatcher;
		EditTextOnTouchListener carPlateOnTouchListener;
		EditTextOnTouchListener spotOnTouchListener;
	}

	/**
	 * Copies plate edits into the car at its current position and tracks CAR_PLATE in that car's
	 * change list.
	 */
	class CarPlateWatcher implements TextWatcher {

		private int position;
		private boolean active;

		public void setPosition(int position) {
			this.position = position;
		}

		public void setActive(boolean value) {
			active = value;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void afterTextChanged(Editable s) {
			// Inactive while getView sets the text itself, so filling a recycled row neither
			// overwrites the car nor marks it as changed.
			if (active) {
				getItem(position).setPlate(s.toString());
				ArrayList<MissingInfoType> list = positionsChanged
						.get(getItem(position).getId());
				// Non-empty text adds CAR_PLATE once; clearing the box removes it, so a car whose
				// edits are all erased no longer counts as changed.
				if (s.length() > 0 && !list.contains(CAR_PLATE)) {
					list.add(CAR_PLATE);
				} else if (s.length() == 0 && list.contains(CAR_PLATE)) {
					list.remove(CAR_PLATE);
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
	};

	/**
	 * Same as CarPlateWatcher, for the spot field and SPOT.
	 */
	class SpotWatcher implements TextWatcher {

		private int position;
		private boolean active;

		public void setPosition(int position) {
			this.position = position;
		}

		public void setActive(boolean value) {
			active = value;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void afterTextChanged(Editable s) {
			if (active) {
				getItem(position).setSpot(s.toString());
				ArrayList<MissingInfoType> list = positionsChanged
						.get(getItem(position).getId());
				if (s.length() > 0 && !list.contains(SPOT)) {
					list.add(SPOT);
				} else if (s.length() == 0 && list.contains(SPOT)) {
					list.remove(SPOT);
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
	 * Records which row and field the user tapped; the values are reset on every bind because rows
	 * are recycled.
	 */
	class EditTextOnTouchListener implements OnTouchListener {

		private int position;
		private MissingInfoType type;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				focusedPosition = position;
				focusedType = type;
				break;
			}
			// Returning false leaves the touch to the EditText, so it still takes focus and places
			// the cursor.
			return false;
		}

	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.search_incomplete_item, null);
			holder = new ViewHolder();
			holder.ticketNo = (TextView) view.findViewById(R.id.tvTicketNo);
			holder.carPlate = (TextView) view.findViewById(R.id.tvLastName);
			holder.spot = (TextView) view.findViewById(R.id.tvRoomNumber);
			holder.etCarPlate = (EditText) view.findViewById(R.id.etLastName);
			holder.etSpot = (EditText) view.findViewById(R.id.etRoomNumber);
			holder.rlCarPlate = (RelativeLayout) view
					.findViewById(R.id.rlLastName);
			holder.rlSpot = (RelativeLayout) view
					.findViewById(R.id.rlRoomNumber);
			
			holder.etCarPlate.setFilters(new InputFilter[] {
					new InputFilter.AllCaps(), new InputFilter.LengthFilter(20),
					filter });
			holder.etSpot.setFilters(new InputFilter[] {
					new InputFilter.AllCaps(), new InputFilter.LengthFilter(20),
					filter });
			holder.carPlateWatcher = new CarPlateWatcher();
			holder.etCarPlate.addTextChangedListener(holder.carPlateWatcher);
			holder.spotWatcher = new SpotWatcher();
			holder.etSpot.addTextChangedListener(holder.spotWatcher);
			holder.spotOnTouchListener = new EditTextOnTouchListener();
			holder.etSpot.setOnTouchListener(holder.spotOnTouchListener);
			holder.carPlateOnTouchListener = new EditTextOnTouchListener();
			holder.etCarPlate
					.setOnTouchListener(holder.carPlateOnTouchListener);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Refresh the listeners' row because this view may have shown a different row before.
		holder.carPlateOnTouchListener.position = position;
		holder.carPlateOnTouchListener.type = MissingInfoType.CAR_PLATE;
		holder.spotOnTouchListener.position = position;
		holder.spotOnTouchListener.type = MissingInfoType.SPOT;
		
		// Prefers the VTicket; an empty or null VTicket falls back to the ticket number.
		if (getItem(position).getVTicket() == null
				|| getItem(position).getVTicket().length() == 0) {
			holder.ticketNo.setText(getItem(position).getTicketNo());
		}
		else {
			holder.ticketNo.setText(getItem(position).getVTicket());
		}
		// Null if clearPositionsChanged has not run for this car, and the contains calls below
		// then throw.
		ArrayList<MissingInfoType> list = positionsChanged.get(getItem(position)
				.getId());

		if (getItem(position).getPlate() != null) {
			holder.carPlate.setText(getItem(position).getPlate());
		} else {
			holder.carPlate.setText("");
		}

		holder.carPlateWatcher.setActive(false);
		// The edit box shows when the value is empty, or when the user typed it (so they can keep
		// editing); a value that came filled in hides the box. After the user types "AB", the
		// plate is "AB" and the list holds CAR_PLATE, so the box stays visible with "AB" on the
		// next bind.
		if (getItem(position).getPlate() == null
				|| getItem(position).getPlate().length() == 0) {
			holder.etCarPlate.setVisibility(View.VISIBLE);
			holder.etCarPlate.setText("");
		} else {
			if (list.contains(CAR_PLATE)) {
				holder.etCarPlate.setVisibility(View.VISIBLE);
				holder.etCarPlate.setText(getItem(position).getPlate());
			} else {
				holder.etCarPlate.setVisibility(View.GONE);
				holder.etCarPlate.setText("");
			}
		}
		holder.carPlateWatcher.setActive(true);
		// The position is set after reactivation; no text change happens between the two calls.
		holder.carPlateWatcher.setPosition(position);

		if (getItem(position).getSpot() != null) {
			holder.spot.setText(getItem(position).getSpot());
		} else {
			holder.spot.setText("");
		}
		
		holder.spotWatcher.setActive(false);
		if (getItem(position).getSpot() == null
				|| getItem(position).getSpot().length() == 0) {
			holder.etSpot.setVisibility(View.VISIBLE);
			holder.etSpot.setText("");
		} else {
			if (list.contains(SPOT)) {
				holder.etSpot.setVisibility(View.VISIBLE);
				holder.etSpot.setText(getItem(position).getSpot());
			} else {
				holder.etSpot.setVisibility(View.GONE);
				holder.etSpot.setText("");
			}
		}
		holder.spotWatcher.setActive(true);
		holder.spotWatcher.setPosition(position);
		
		// Whole sections follow the requested info types, so a section stays hidden even when its
		// value is empty.
		if (infoType.contains(CAR_PLATE)) {
			holder.rlCarPlate.setVisibility(View.VISIBLE);
		} else {
			holder.rlCarPlate.setVisibility(View.GONE);
		}

		if (infoType.contains(SPOT)) {
			holder.rlSpot.setVisibility(View.VISIBLE);
		} else {
			holder.rlSpot.setVisibility(View.GONE);
		}
		
		// Puts the cursor at the end of whatever text was bound.
		holder.etCarPlate.setSelection(holder.etCarPlate.getText().length());
		holder.etSpot.setSelection(holder.etSpot.getText().length());

		final EditText carPlate = holder.etCarPlate;
		holder.etCarPlate.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// After 200 ms, keeps focus only if this row and field are the last ones
					// touched; any other edit box that gains focus clears it again.
					Runnable doTask = new Runnable() {

						@Override
						public void run() {
							if (focusedPosition == position
									&& focusedType == CAR_PLATE) {
								focusedPosition = position;
								focusedType = CAR_PLATE;
								carPlate.requestFocus();
							} else {
								carPlate.clearFocus();
							}
						}
					};
					handler.postDelayed(doTask, 200);
				}
			}
		});

		final EditText spot = holder.etSpot;
		holder.etSpot.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Runnable doTask = new Runnable() {

						@Override
						public void run() {
							if (focusedPosition == position
									&& focusedType == SPOT) {
								focusedPosition = position;
								focusedType = SPOT;
								spot.requestFocus();
							} else {
								spot.clearFocus();
							}
						}
					};
					handler.postDelayed(doTask, 200);
				}
			}
		});

		return view;
	}

	/**
	 * Sorts carList in place, so positions held by watchers and listeners point to other cars
	 * until the rows are bound again.
	 */
	public void sort(Comparator<CarData> comparator) {
		Collections.sort(carList, comparator);
	}

	public static Comparator<CarData> SORT_TICKET_NO_ASC = new Comparator<CarData>() {
		@Override
		public int compare(CarData car1, CarData car2) {
			// Ticket numbers must parse as int or this throws NumberFormatException.
			return Integer.parseInt(car1.getTicketNo())
					- Integer.parseInt(car2.getTicketNo());
		}
	};

	public static Comparator<CarData> SORT_TICKET_NO_DES = new Comparator<CarData>() {
		@Override
		public int compare(CarData car1, CarData car2) {
			return Integer.parseInt(car2.getTicketNo())
					- Integer.parseInt(car1.getTicketNo());
		}
	};

	public static Comparator<CarData> SORT_CAR_PLATE_ASC = new Comparator<CarData>() {
		@Override
		public int compare(CarData car1, CarData car2) {
			String plate1 = car1.getPlate();
			String plate2 = car2.getPlate();
			// Null plates count as "", so they sort first in ascending order and last in
			// descending order.
			plate1 = plate1 == null ? "" : plate1;
			plate2 = plate2 == null ? "" : plate2;
			return plate1.compareToIgnoreCase(plate2);
		}
	};

	public static Comparator<CarData> SORT_CAR_PLATE_DES = new Comparator<CarData>() {
		@Override
		public int compare(CarData car1, CarData car2) {
			String plate1 = car1.getPlate();
			String plate2 = car2.getPlate();
			plate1 = plate1 == null ? "" : plate1;
			plate2 = plate2 == null ? "" : plate2;
			return plate2.compareToIgnoreCase(plate1);
		}
	};

	public static Comparator<CarData> SORT_SPOT_ASC = new Comparator<CarData>() {
		@Override
		public int compare(CarData car1, CarData car2) {
			String spot1 = car1.getSpot();
			String spot2 = car2.getSpot();
			spot1 = spot1 == null ? "" : spot1;
			spot2 = spot2 == null ? "" : spot2;
			return spot1.compareToIgnoreCase(spot2);
		}
	};

	public static Comparator<CarData> SORT_SPOT_DES = new Comparator<CarData>() {
		@Override
		public int compare(CarData car1, CarData car2) {
			String spot1 = car1.getSpot();
			String spot2 = car2.getSpot();
			spot1 = spot1 == null ? "" : spot1;
			spot2 = spot2 == null ? "" : spot2;
			return spot2.compareToIgnoreCase(spot1);
		}
	};

	/**
	 * Collects every car with at least one typed field, in the TreeMap's string order of ids, so
	 * "10" comes before "9".
	 */
	public ArrayList<CarData> getCarsToSend() {
		ArrayList<CarData> carsChanged = new ArrayList<CarData>();
		for (String key : positionsChanged.keySet()) {
			ArrayList<MissingInfoType> types = positionsChanged.get(key);
			if (types != null && types.size() > 0) {
				carsChanged.add(getCarFromListById(key));
			}
		}
		return carsChanged;
	}

	/**
	 * Sets each typed field back to null on its car; the change lists themselves stay filled until
	 * clearPositionsChanged runs.
	 */
	public void clearCarsChangedData() {
		for (String key : positionsChanged.keySet()) {
			ArrayList<MissingInfoType> types = positionsChanged.get(key);
			CarData car = types.size() > 0 ? getCarFromListById(key) : null;
			if (types.contains(CAR_PLATE) && car != null) {
				car.setPlate(null);
			}
			if (types.contains(SPOT) && car != null) {
				car.setSpot(null);
			}
		}
	}

	/**
	 * Linear search by id; returns null when no car matches. Each car id must be non-null because
	 * equals is called on it.
	 */
	public CarData getCarFromListById(String carId) {
		for (CarData car : carList) {
			if (car.getId().equals(carId)) {
				return car;
			}
		}
		return null;
	}

}

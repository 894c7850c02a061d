/*
 * Lists cars grouped under their hotel checkout date in an expandable list, and lets the user page
 * cars by text or pick a new checkout date. getCarsAndDates rebuilds dateHeaders and carsMap from
 * a sorted copy of the company's cars, and the adapter reads both. Each date change rebuilds the
 * groups and adds the car to the static carsToSend. Closing or pressing back saves those cars
 * locally and queues an offline update request, then discards the list.
 */
package k2m.koli;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import k2m.koli.dialog.DatePickerDialog;
import k2m.koli.dialog.PageCarFragment;
import k2m.koli.model.ModelOfflineRequest;
import k2m.koli.model.ModelSaveNonFunctionalCarFields;
import k2m.koli.utils.Config;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.SearchByDateExpandableAdapter;
import k2m.koli.utils.Utils;

public class SearchByDateActivity extends MainFragmentActivity implements SearchByDateExpandableAdapter.SearchByDateAdapterCallback {

	public static final String TAG = SearchByDateActivity.class.getSimpleName();

	private SimpleDateFormat simpleDateFormat = DateUtils.getSimpleDateFormat("MM/dd/yyyy");

	private ExpandableListView lvSearch;

	private SearchByDateExpandableAdapter adapter;

	private List<String> dateHeaders = new ArrayList<String>();
	private HashMap<String, List<CarData>> carsMap = new HashMap<>();

	/**
	 * Static so it outlives a recreated activity; onCreate creates it when null, and close sets it
	 * back to null after saving.
	 */
	private static List<CarData> carsToSend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(Config.getTheme());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_by_date);
		// for smartphones set portrait mode
		if(MainScreenActivity.smartphone) {
			// On API level 26 the orientation is left unlocked, even on smartphones.
			if (Build.VERSION.SDK_INT != 26) {
				setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		if (Config.getTheme() == R.style.Theme_Dark) {
			TextView title = (TextView) findViewById(R.id.tvNonFunctionalFieldsOptions);
			Utils.textViewGradient(title);
		}

		lvSearch = (ExpandableListView) findViewById(R.id.lvSearch);

		getCarsAndDates();

		adapter = new SearchByDateExpandableAdapter(this);
		adapter.setData(dateHeaders, carsMap);
		lvSearch.setAdapter(adapter);
		if (carsToSend == null) {
			carsToSend = new ArrayList<>();
		}
	}

	public void getCarsAndDates() {
		carsMap.clear();
		dateHeaders.clear();

		String today = simpleDateFormat.format(new Date(DateUtils.getCurrentLocationTimeMillis()));

		// Sorting a copy leaves CompanyData's own list order untouched. Headers are added in
		// first-seen sorted order, and each group keeps cars in room order.
		final List<CarData> carDataList = new ArrayList<>(CompanyData.getInstance().cars);
		Collections.sort(carDataList, carsComparator);

		for (CarData data : carDataList) {
			// Cars with status id 1 or 64, and cars without a positive checkout time, are left
			// out.
			if(!data.getvALDictCarStatusId().equals("1") && !data.getvALDictCarStatusId().equals("64")){
				if (data.hotelCheckoutTime <= 0) {
					continue;
				}
				String dateLabel = simpleDateFormat.format(new Date(data.hotelCheckoutTime));

				if (today.equals(dateLabel)) {
					dateLabel = getString(R.string.search_by_date_today_label);
				}

				if (dateHeaders.contains(dateLabel)) {
					List<CarData> dateCars = carsMap.get(dateLabel);
					dateCars.add(data);
				} else {
					dateHeaders.add(dateLabel);
					List<CarData> dateCars = new ArrayList<>();
					dateCars.add(data);
					carsMap.put(dateLabel, dateCars);
				}
			}
		}

	}

	private static final Comparator<CarData> carsComparator = new Comparator<CarData>() {

		SimpleDateFormat sdf = DateUtils.getSimpleDateFormat("yyyy-MM-dd");

		@Override
		public int compare(CarData car1, CarData car2) {
			// Cars on the same yyyy-MM-dd day are ordered by room, and cars on other days by
			// timestamp. Rooms compare their leading digits as numbers, then the rest
			// case-insensitively: "9B" precedes "12A" because 9 < 12, and "12a" precedes "12B". A
			// room like "A1" has an empty leading part, so parseInt throws and plain text order is
			// used.
			if (sdf.format(new Date(car1.hotelCheckoutTimeUtcTimestamp)).
					equals(sdf.format(new Date(car2.hotelCheckoutTimeUtcTimestamp)))) {
				String room1 = car1.getRoomNumber() == null ? "" : car1.getRoomNumber();
				String room2 = car2.getRoomNumber() == null ? "" : car2.getRoomNumber();
					if (room1.length() > 0 && room2.length() > 0) {
						try {
							int value1 = Integer.parseInt(room1.split("[^\\d]")[0]);
							int value2 = Integer.parseInt(room2.split("[^\\d]")[0]);
							if (value1 != value2) return value1 - value2;
							else {
								String[] arr1 = room1.split("" + value1);
								room1 = arr1.length > 1 ? arr1[1] : "";
								String[] arr2 = room2.split("" + value1);
								room2 = arr2.length > 1 ? arr2[1] : "";
								return room1.compareToIgnoreCase(room2);
							}
						} catch (Exception e) {
							e.printStackTrace();
							return room1.compareToIgnoreCase(room2);
						}
					} else return room1.compareToIgnoreCase(room2);
			} else {
				if (car1.hotelCheckoutTimeUtcTimestamp > car2.hotelCheckoutTimeUtcTimestamp) {
					return 1;
				} else {
					return -1;
				}
			}
		}
	};

	/**
	 * Saves before clearing the static list, so pending changes are written before they are
	 * discarded.
	 */
	public void close(View view) {
		send();
		carsToSend = null;
		View v = this.getCurrentFocus();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		this.finish();
	}

	@Override
	public void onBackPressed() {
		close(null);
	}

	public void send() {
		if (carsToSend != null && carsToSend.size() != 0) {
			// requestId ends as the first non-negative id from the per-car saves; with ids 15, 16
			// and 17 it is 15. The per-car rows are always saved, but no new offline request is
			// added when one for non-functional updates already exists.
			int requestId = -1;
			for (CarData car : carsToSend) {
				ModelSaveNonFunctionalCarFields modelSaveNonFunctionalCarFields = new ModelSaveNonFunctionalCarFields(
						car);
				int id = DatabaseHelper.getInstance(SearchByDateActivity.this)
						.saveNunFunctionalFieldsForCar(modelSaveNonFunctionalCarFields);
				if (requestId < 0) {
					requestId = id;
				}
			}

			if (!DatabaseHelper.getInstance(this).existsModelOfflieRequestForCarNonFunctionalUpdate()) {
				// save offline request
				ModelOfflineRequest offlineRequest = new ModelOfflineRequest();
				offlineRequest.setRequestId(requestId);
				offlineRequest.setRequestType(ModelOfflineRequest.RequestType.CAR_UPDATE_NONFUNCTIONAL_FIELDS);
				DatabaseHelper.getInstance(this).saveOfflineRequest(offlineRequest);
			}

		}
	}

	@Override
	public void onTextGroupClick(List<CarData> carsToSend) {
		List<String> carsIds = new ArrayList<>();
		for(CarData data : carsToSend){
			// Pages only cars whose phone number is longer than five characters and whose id is
			// non-empty and non-negative.
			if (data.getCellPhoneNo().length()>5){
				if(data.getId().length()>0  && Long.parseLong(data.getId())>=0) {
					carsIds.add(data.getId());
				}
			}
		}
		PageCarFragment pageCarFragment = new PageCarFragment(MainScreenActivity._instance.carInfoFragment,
				carsIds);
		pageCarFragment.show(getSupportFragmentManager(), PageCarFragment.class.getSimpleName());
	}

	@Override
	public void onTextCarClick(CarData car) {
		List<String> carsIds = new ArrayList<>();
		carsIds.add(car.getId());
		PageCarFragment pageCarFragment = new PageCarFragment(MainScreenActivity._instance.carInfoFragment,
				carsIds);
		pageCarFragment.show(getSupportFragmentManager(), PageCarFragment.class.getSimpleName());
	}

	@Override
	public void onSetNewCheckoutDateClick(CarData car, DatePickerDialog.DatePickerListener listener) {
		DatePickerDialog newFragment = new DatePickerDialog(listener);

		// Seeds the picker in UTC from hotelCheckoutTime, falling back to the current location
		// time if that throws. Calendar.MONTH is zero-based and is passed on unchanged.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		try {
			c.setTimeInMillis(car.hotelCheckoutTime);
		} catch (Exception e) {

			c.setTimeInMillis(DateUtils.getCurrentLocationTimeMillis());

			e.printStackTrace();
		}

		newFragment.setDateToShow(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

		newFragment.show(getSupportFragmentManager(), DatePickerDialog.TAG + TAG);
	}

	@Override
	public void onNewCheckoutDatePicked(CarData car) {
		// rebuild the grouped list and remember the car for saving
		getCarsAndDates();
		adapter.setData(dateHeaders, carsMap);
		adapter.notifyDataSetChanged();
		lvSearch.invalidate();

		// Stops the same car being listed twice when its date is changed again.
		if (!carsToSend.contains(car)) {
			carsToSend.add(car);
		}
	}
}

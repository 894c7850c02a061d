/*
 * Filters the cars held in CompanyData by a typed phrase and shows the matches in a checkable list
 * for bulk payment, highlighting where each car matched. setApplySearch rebuilds the list, tagging
 * each car with the first field that contains the phrase, and stores the phrase in a static field
 * that the row rendering reads. getView binds each row through a ViewHolder, whose checkbox writes
 * the selection back into the row model and notifies OnCarSelectedCallback. getSelectedCount and
 * getTotalPayment add up over the selected rows, and sort reorders the rows with one of the static
 * comparators.
 */
package k2m.koli.utils;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.R;

import org.apache.commons.lang3.StringUtils;

public class BulkPaymentSearchAdapter extends BaseAdapter {

	/**
	 * Compares full customer names case-insensitively; a null name counts as empty, so in
	 * ascending order it comes first.
	 */
	public static Comparator<CarDataSearchModel> SORT_LAST_NAME_ASC = new Comparator<CarDataSearchModel>() {
		@Override
		public int compare(CarDataSearchModel carData1,
				CarDataSearchModel carData2) {
			String firstName = carData1.carData.getCustomerName() != null ? carData1.carData.getCustomerName() : "";
			String lastName = carData2.carData.getCustomerName() != null ? carData2.carData.getCustomerName() : "";
			return firstName.compareToIgnoreCase(lastName);
		}
	};

	/*
	 * SORT BY LAST NAME DES
	 */
	public static Comparator<CarDataSearchModel> SORT_LAST_NAME_DES = new Comparator<CarDataSearchModel>() {
		@Override
		public int compare(CarDataSearchModel carData1,
				CarDataSearchModel carData2) {
			String firstName = carData1.carData.getCustomerName() != null ? carData1.carData.getCustomerName() : "";
			String lastName = carData2.carData.getCustomerName() != null ? carData2.carData.getCustomerName() : "";
			return lastName.compareToIgnoreCase(firstName);
		}
	};

	/*
	 * SORT BY ROOM NUMBER ASC
	 */
	public static Comparator<CarDataSearchModel> SORT_ROOM_NUMBER_ASC = new Comparator<CarDataSearchModel>() {
		@Override
		public int compare(CarDataSearchModel carData1,
				CarDataSearchModel carData2) {
			String firstCarModel = carData1.carData.getRoomNumber() != null ? carData1.carData.getRoomNumber() : "";
			String secondCarModel = carData2.carData.getRoomNumber() != null ? carData2.carData.getRoomNumber() : "";
			return firstCarModel.compareToIgnoreCase(secondCarModel);
		}
	};

	/*
	 * SORT BY ROOM NUMBER DES
	 */
	public static Comparator<CarDataSearchModel> SORT_ROOM_NUMBER_DES = new Comparator<CarDataSearchModel>() {
		@Override
		public int compare(CarDataSearchModel carData1,
				CarDataSearchModel carData2) {
			String firstCarModel = carData1.carData.getRoomNumber() != null ? carData1.carData.getRoomNumber() : "";
			String secondCarModel = carData2.carData.getRoomNumber() != null ? carData2.carData.getRoomNumber() : "";
			return secondCarModel.compareToIgnoreCase(firstCarModel);
		}
	};
	
	private OnCarSelectedCallback callback;
	
	private Context context;
	
	/**
	 * Static, so it is shared by every adapter instance and read by the enum's rendering methods;
	 * the constructor resets it to empty.
	 */
	private static String phrase = "";
	
	/**
	 * Each constant renders the summary line for one kind of match; LAST_NAME and ROOM_NUMBER
	 * return empty text because ViewHolder highlights those fields in their own columns instead.
	 */
	private enum SEARCH_RESULT_TYPE {
	     TICKET {
			@Override
			public Spanned getResultText(Context context, CarData carData) {
				String searchString = String.format(context.getString(R.string.bulk_payment_search_ticket), getFormattedString(phrase, carData.getTicketNo()));
				return Html.fromHtml(searchString);
			}
		}, CAR_PLATE {
			@Override
			public Spanned getResultText(Context context, CarData carData) {
				String searchString = String.format(context.getString(R.string.bulk_payment_search_plate), getFormattedString(phrase, carData.getPlate()));
				return Html.fromHtml(searchString);
			}
		}, LAST_NAME {
			@Override
			public Spanned getResultText(Context context, CarData carData) {
				return Html.fromHtml("");
			}
		}, FIRST_NAME {
			@Override
			public Spanned getResultText(Context context, CarData carData) {
				String searchString = String.format(context.getString(R.string.bulk_payment_search_first_name), getFormattedString(phrase, carData.getCustomerFirstName()));
				return Html.fromHtml(searchString);
			}
		}, ROOM_NUMBER {
			@Override
			public Spanned getResultText(Context context, CarData carData) {
				return Html.fromHtml("");
			}
		}, PHONE {
			@Override
			public Spanned getResultText(Context context, CarData carData) {
				// Highlights inside the number returned by getObscuredCellPhoneForBulkPayment for
				// the phrase, so the marked text is that form rather than the raw number.
				String searchString = String.format(context.getString(R.string.bulk_payment_search_phone), getFormattedString(phrase, carData.getObscuredCellPhoneForBulkPayment(phrase)));
				return Html.fromHtml(searchString);
			}
		}, PRICING {
			@Override
			public Spanned getResultText(Context context, CarData carData) {
				// Reached only for cars tagged PRICING, which setApplySearch does only when
				// getPricing is non-null.
				String searchString = String.format(context.getString(R.string.bulk_payment_search_pricing), getFormattedString(phrase, carData.getPricing().getName()));
				return Html.fromHtml(searchString);
			}
		};

		public abstract Spanned getResultText(Context context, CarData carData);
		
		// Wraps every occurrence of the phrase in red bold HTML markup
		private static String getFormattedString(String phrase, String text) {
			// Both strings are uppercased, so matching ignores case and the returned text is
			// uppercase; text must be non-null.
			text = text.toUpperCase();
			phrase = phrase.toUpperCase();
		    StringBuilder temp = new StringBuilder();
		    int countMatches = StringUtils.countMatches(text, phrase);
		    // A limit of -1 keeps trailing empty parts, so n matches give n+1 parts and a tag
		    // follows every part but the last; e.g. text "ABCAB" with phrase "AB" splits into "",
		    // "C", "" with 2 matches and yields tag AB, C, tag AB. With an empty phrase
		    // countMatches is 0, so no tags are added and the parts rejoin to the uppercased text.
		    String [] split = text.split(Pattern.quote(phrase), -1);
		    int index;
		    for (index = 0; index < split.length; index++){
		        temp.append(split[index]);
		        if (countMatches > index) {
		            temp.append("<b><font color=\"#FF0000\">");
		            temp.append(phrase);
		            temp.append("</font></b>");
		        }
		    }
		    // If split returns no parts, all matches are then wrapped together in a single
		    // highlight tag.
		    if (split.length == 0 && countMatches > 0) {
		    	for (index = 0; index < countMatches; index++) {
		    		if (index == 0) {
		    			temp.append("<b><font color=\"#FF0000\">");
		    		}
		    		temp.append(phrase);
		    		if (index == countMatches - 1) {
		    			temp.append("</font></b>");
		    		}
		    	}
		    }
		    return temp.toString();
		}
	}
	
	public void setCallback(OnCarSelectedCallback callback) {
		this.callback = callback;
	}
	
	public interface OnCarSelectedCallback {
		  public void onCarSelected(boolean selected);
	}
	
	private List<CarDataSearchModel> carList;
	
	
	/**
	 * Clears the shared static phrase; the list stays empty until setApplySearch fills it.
	 */
	public BulkPaymentSearchAdapter(Context context, OnCarSelectedCallback callback) {
		phrase = "";
		carList = new ArrayList<CarDataSearchModel>();
		this.context = context;
		this.callback = callback;
	}

	@Override
	public int getCount() {
		return carList.size();
	}

	public int getSelectedCount() {
		int i = 0;
		for (CarDataSearchModel car : carList) {
			if (car.selected) {
				i++;
			}
		}
		return i;
	}
	
	/**
	 * Adds getAmountLeft over the selected rows only, e.g. selected rows with 500 and 250 left
	 * give 750.
	 */
	public int getTotalPayment() {
		int i = 0;
		for (CarDataSearchModel car : carList) {
			if (car.selected) {
				i += car.carData.getAmountLeft();
			}
		}
		return i;
	}
	
	/**
	 * Changes only the row models and redraws; onCarSelected does not fire, because binding
	 * detaches each checkbox listener before calling setChecked.
	 */
	public void setAllSelected(boolean selected) {
		for (CarDataSearchModel car : carList) {
			car.selected = selected;
		}
		notifyDataSetChanged();
	}
	
	@Override
	public Object getItem(int position) {
		return carList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Parses the car's id string, so a non-numeric id throws NumberFormatException.
		return Long.parseLong(carList.get(position).carData.getId());
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);

		final ViewHolder viewHolder;
		if (view == null) {
			view = inflater.inflate(R.layout.bulk_payment_search_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvLastName = (TextView) view
					.findViewById(R.id.tvLastName);
			viewHolder.tvRoom = (TextView) view
					.findViewById(R.id.tvRoomNumber);
			viewHolder.tvResult = (TextView) view
					.findViewById(R.id.tvResult);
			viewHolder.cbSelected = (CheckBox) view
					.findViewById(R.id.cbSelected);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		viewHolder.setValues(carList.get(position), carList.get(position).selected, carList.get(position).searchResultType);
		return view;
	}

	/**
	 * Each car is tagged with the first field that contains the phrase, tested in this order:
	 * ticket, customer name, room, phone, first name, pricing name, plate. A car matching several
	 * fields appears once, e.g. phrase "12" found in both ticket and room gives one TICKET row.
	 */
	public void setApplySearch(String phrase) {
		phrase = phrase.toUpperCase();
		this.phrase = phrase;
		List<CarDataSearchModel> filtered = new ArrayList<CarDataSearchModel>();
		if (CompanyData.getInstance().cars != null) {
			for (int i = 0; i < CompanyData.getInstance().cars.size(); i++) {
				CarData car = CompanyData.getInstance().cars.get(i);
				// The ticket number and cell phone are used without null checks, so they must be
				// non-null for every car.
				if (car.getTicketNo().toUpperCase().contains(phrase)) {
					filtered.add(new CarDataSearchModel(car, false, SEARCH_RESULT_TYPE.TICKET));
				} else if (car.getCustomerName() != null && car.getCustomerName().toUpperCase().contains(phrase)) {
					filtered.add(new CarDataSearchModel(car, false, SEARCH_RESULT_TYPE.LAST_NAME));
				} else if (car.getRoomNumber() != null && car.getRoomNumber().toUpperCase().contains(phrase)) {
					filtered.add(new CarDataSearchModel(car, false, SEARCH_RESULT_TYPE.ROOM_NUMBER));
				} else if (!car.getCellPhoneNo().equalsIgnoreCase("PAPER") && car.getCellPhoneNo().contains(phrase)) {
					filtered.add(new CarDataSearchModel(car, false, SEARCH_RESULT_TYPE.PHONE));
				} else if (car.getCustomerFirstName() != null && car.getCustomerFirstName().toUpperCase().contains(phrase)) {
					filtered.add(new CarDataSearchModel(car, false, SEARCH_RESULT_TYPE.FIRST_NAME));
				} else if (car.getPricing() != null && car.getPricing().getName().toUpperCase().contains(phrase)) {
					filtered.add(new CarDataSearchModel(car, false, SEARCH_RESULT_TYPE.PRICING));
				} else if (car.getPlate() != null && car.getPlate().toUpperCase().contains(phrase)) {
					filtered.add(new CarDataSearchModel(car, false, SEARCH_RESULT_TYPE.CAR_PLATE));
				}
			}
		}
		// Replacing the list drops earlier selections, since every new row starts unselected.
		carList = filtered;
		notifyDataSetChanged();

	}

	public void sort(Comparator<CarDataSearchModel> comparator) {
		Collections.sort(carList, comparator);
	}


	private class ViewHolder {
		TextView tvLastName;
		TextView tvRoom;
		TextView tvResult;
		CheckBox cbSelected;
		private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

		public void setValues(final CarDataSearchModel model, boolean selected, SEARCH_RESULT_TYPE type) {
			if (type == SEARCH_RESULT_TYPE.LAST_NAME) {
				// The name and room columns get highlighted HTML only when that field was the
				// match; otherwise they show plain text.
				tvLastName.setText(Html.fromHtml(SEARCH_RESULT_TYPE.getFormattedString(phrase, model.carData.getCustomerName())));
			} else {
				tvLastName.setText(model.carData.getCustomerName());
			}
			if (type == SEARCH_RESULT_TYPE.ROOM_NUMBER) {
				tvRoom.setText(Html.fromHtml(SEARCH_RESULT_TYPE.getFormattedString(phrase, model.carData.getRoomNumber())));
			} else {
				tvRoom.setText(model.carData.getRoomNumber());
			}
			// The old listener is detached before setChecked, so binding a recycled row does not
			// fire the previous row's listener, which would overwrite that model's selection and
			// call onCarSelected.
			cbSelected.setOnCheckedChangeListener(null);
			cbSelected.setChecked(selected);
			onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					model.selected = isChecked;
					if (BulkPaymentSearchAdapter.this.callback != null) {
						BulkPaymentSearchAdapter.this.callback.onCarSelected(model.selected);
					}
				}
			};
			cbSelected.setOnCheckedChangeListener(onCheckedChangeListener);
			
			tvResult.setText(type.getResultText(context, model.carData));
		}
	}
	
	/**
	 * Pairs a car with its checkbox state and the field it matched; keeping selected here rather
	 * than in the view lets it survive view recycling.
	 */
	private class CarDataSearchModel {
		CarData carData;
		boolean selected;
		SEARCH_RESULT_TYPE searchResultType;
		public CarDataSearchModel(CarData carData, boolean selected, SEARCH_RESULT_TYPE searchResultType) {
			super();
			this.carData = carData;
			this.selected = selected;
			this.searchResultType = searchResultType;
		}
	}

}

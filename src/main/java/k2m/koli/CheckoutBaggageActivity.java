/*
 * Shows a dialog-styled screen that lists a car's checked-in bags as checkboxes in a two-column
 * grid and either returns RESULT_OK for a car-and-bags checkout or marks the chosen bags as
 * removed and queues the car for sending. onCreate looks the car up in CompanyData by the id from
 * getIntent, works on a copy, sorts its bags and restores or seeds the selection before
 * prepareView builds the checkboxes. Selections are matched by strings from getBaggageCheckboxTag,
 * both across instance-state saves and in checkoutBags. checkoutBags writes the edited copy back
 * through CompanyData.updateCar and a CarRegistrationHelper.
 */
package k2m.koli;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelCarReturn;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.utils.CarRegistrationHelper;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.LayoutGridAdapter;
import k2m.koli.utils.Utils;

/**
 * Activity class used to display UI for baggage checkout action
 */
public class CheckoutBaggageActivity extends MainFragmentActivity {

	public static final String TAG = CheckoutBaggageActivity.class.getSimpleName();
	private static final String KEY_CAR_ID = "KeyCarId$CheckoutBaggageActivity";
	private static final String KEY_SELECTED_CHECKBOXES = "KeySelectedCheckboxes$CheckoutBaggageActivity";

	private ImageView btClose;
	private RadioGroup rgCheckout;
	private RadioButton rbCheckoutCarAndBags;
	private RadioButton rbCheckoutBags;
	private RecyclerView rvCheckoutBags;
	private Button btSave;

	/**
	 * Tags to pre-check when the checkboxes are built; read only in prepareView, while later
	 * changes live in the checkboxes themselves.
	 */
	private ArrayList<String> selectedCheckBoxes = new ArrayList<>();
	private ArrayList<CheckBox> checkBoxes = new ArrayList<>();
	private String carId = "";
	/**
	 * A copy of the stored car, so edits stay local until checkoutBags saves them.
	 */
	private CarData carData = null;
	private ArrayList<ModelBaggage> baggageList = new ArrayList<>();

	public static Intent getIntent(Context context, CarData car) {
		Intent intent = new Intent(context, CheckoutBaggageActivity.class);

		if (car != null) {
			// Only the id travels in the intent; the car is looked up again in onCreate.
			intent.putExtra(KEY_CAR_ID, car.getId());
		}

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Config.getThemeDialog());
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_checkout_baggage);
		// Phones are locked to portrait, except on API level 26 where no orientation is requested.
		if (MainScreenActivity.smartphone && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		TextView title = findViewById(R.id.tvHeaderTitle);
		title.setText(R.string.checkout);

		if (Config.getTheme() == R.style.Theme_Dark) {
			Utils.textViewGradient(title);
		}

		btClose = findViewById(R.id.btClose);

		//views for baggage checkout
		rgCheckout = findViewById(R.id.rgCheckout);
		rbCheckoutCarAndBags = findViewById(R.id.rbCheckoutCarAndBags);
		rbCheckoutBags = findViewById(R.id.rbCheckoutBags);
		rvCheckoutBags = findViewById(R.id.rvCheckoutBags);
		btSave = findViewById(R.id.btSave);

		//get car ID from intent and fetch car info from CompanyData object
		if (getIntent().hasExtra(KEY_CAR_ID)) {
			carId = getIntent().getStringExtra(KEY_CAR_ID);
			carData = CompanyData.getCarById(carId);
			if (carData != null) {
				// Copy first, so that edits made here do not alter the car held by CompanyData
				// before saving.
				carData = carData.copy();
				baggageList = carData.getCheckedInBaggageAsList();

				// Lexicographic string order, so a bag tagged "a10" sorts before one tagged "a2".
				Collections.sort(baggageList, new Comparator<ModelBaggage>() {
					@Override
					public int compare(ModelBaggage baggageA, ModelBaggage baggageB) {
						return baggageA.getTag().compareTo(baggageB.getTag());
					}
				});
			} else {
				// An unknown car id cancels the screen and returns before any view is prepared.
				setResultAndFinish(false);
				return;
			}
		}

		// onSaveInstanceState stores the key only for a non-empty selection, so a cleared
		// selection comes back as the default below.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SELECTED_CHECKBOXES)) {
			selectedCheckBoxes = savedInstanceState.getStringArrayList(KEY_SELECTED_CHECKBOXES);
		} else {
			selectedCheckBoxes = new ArrayList<>();
			// By default every bag of the car is pre-selected; tags of bags that get no checkbox
			// simply never match.
			for (ModelBaggage baggage : carData.getBaggageAsList()) {
				selectedCheckBoxes.add(getBaggageCheckboxTag(baggage));
			}
		}

		prepareView();
	}

	//save selected checkboxes
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Reads the live checkboxes rather than selectedCheckBoxes, so toggles made by the user
		// survive recreation.
		ArrayList<String> selectedTags = new ArrayList<>();
		for (CheckBox checkBox : checkBoxes) {
			if (checkBox.isChecked()) {
				selectedTags.add(checkBox.getTag().toString());
			}
		}

		if (!selectedTags.isEmpty()) {
			savedInstanceState.putStringArrayList(KEY_SELECTED_CHECKBOXES, selectedTags);
		}

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Initializes object fields and prepares view
	 */
	private void prepareView() {
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResultAndFinish(false);
			}
		});

		btSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With the car-and-bags option on a non-virtual car for a non-bellman, the screen
				// returns RESULT_OK without touching bags; otherwise bags alone are checked out
				// and the screen closes with RESULT_CANCELED.
				if (!rbCheckoutBags.isChecked() && !carData.isVirtualCar() &&
						CompanyData.getEmployeeRoleId() != EmployeeRole.BELLMAN.getId()) {
					setResultAndFinish(true);
				} else if (validateCheckout()) {
					checkoutBags();
					setResultAndFinish(false);
				}
			}
		});

		for (ModelBaggage baggage : baggageList) {
			CheckBox checkBox = new CheckBox(this);

			// The tag links each checkbox back to its bag in onSaveInstanceState and checkoutBags.
			String cbTag = getBaggageCheckboxTag(baggage);
			checkBox.setTag(cbTag);
			checkBox.setText(String.format(getString(R.string.checkout_bag), baggage.getTag().toUpperCase()));
			checkBox.setChecked(selectedCheckBoxes.contains(cbTag));

			checkBoxes.add(checkBox);
		}

		LayoutGridAdapter adapter = new LayoutGridAdapter((List) checkBoxes);
		rvCheckoutBags.setAdapter(adapter);
		rvCheckoutBags.setLayoutManager(new GridLayoutManager(this, 2));
		// Virtual cars and bellmen get no choice and can tick bags at once; otherwise car-and-bags
		// is the default and the checkboxes stay disabled until the bags-only option is picked.
		if (carData.isVirtualCar() || CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
			rgCheckout.setVisibility(View.GONE);
			adapter.setAllViewsEnabled(true);
		} else {
			rgCheckout.setVisibility(View.VISIBLE);
			rbCheckoutCarAndBags.setChecked(true);
			// Fires when car-and-bags gains or loses its checked state, enabling the checkboxes
			// exactly when it is unchecked.
			rbCheckoutCarAndBags.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					for (CheckBox checkBox : checkBoxes) {
						checkBox.setEnabled(!b);
					}
				}
			});
			adapter.setAllViewsEnabled(false);
		}

	}

	/**
	 * Validates the checkout action and displays message if something is wrong with user input
	 * @return true if at least one bag is checked
	 */
	private boolean validateCheckout() {
		boolean isCheckoutValid = false;

		//check if user checked at least one checkbox
		for (CheckBox checkBox : checkBoxes) {
			if (checkBox.isChecked()) {
				isCheckoutValid = true;
			}
		}

		//display message if user didn't check any checkbox
		if (!isCheckoutValid) {
			CustomDialogFragment customDialogFragment = new CustomDialogFragment(
					5,
					getString(R.string.action_required),
					getString(R.string.checkout_no_bags_checked)
			);
			customDialogFragment.show(getSupportFragmentManager(), "CustomDialogFragment");
		}

		return isCheckoutValid;
	}

	/**
	 * Checks out selected baggage
	 */
	private void checkoutBags() {
		// Works on all of the car's bags, not only the checked-in list the checkboxes were built
		// from.
		ArrayList<ModelBaggage> bags = carData.getBaggageAsList();
		Boolean hasBagWithRequestDate = false;

		//mark selected baggage as removed
		for (CheckBox checkBox : checkBoxes) {
			if (checkBox.isChecked()) {
				for (ModelBaggage baggage : bags) {
					// A bag matches when its generated tag equals the checkbox tag, for example
					// "12_A7".
					if (checkBox.getTag().toString().equals(getBaggageCheckboxTag(baggage))) {
						baggage.setRemoved(true);
						baggage.updateLastActionTime();
						// If any removed bag had a request date, the request date is cleared on
						// every bag of the car below.
						if (!TextUtils.isEmpty(baggage.getRequestDate()) && !hasBagWithRequestDate) {
							hasBagWithRequestDate = true;
						}
					}
				}
			}
		}

		//reset request date for all bags
		if (hasBagWithRequestDate) {
			for (ModelBaggage baggage : bags) {
				baggage.setRequestDate("");
				baggage.updateLastActionTime();
			}
		}

		if (!bags.isEmpty()) {
			// Bags identical to the stored car's version (same tag, same removed flag, no change)
			// are marked SYNCED_SENT, so the next loop leaves them as they are.
			CarData savedCarData = CompanyData.getCarByGuid(carData.getGuid());
			if (savedCarData != null) {
				for (ModelBaggage baggageToCheck : bags) {
					if (baggageToCheck.getSyncStatus() != ModelBaggage.SyncStatus.SYNCED_SENT) {
						for (ModelBaggage savedBaggage : savedCarData.getBaggageAsList()) {
							if (baggageToCheck.getTag().equals(savedBaggage.getTag()) &&
									baggageToCheck.isRemoved() == savedBaggage.isRemoved() &&
									!baggageToCheck.isBaggageChanged(savedBaggage)) {
								baggageToCheck.setSyncStatus(ModelBaggage.SyncStatus.SYNCED_SENT);
							}
						}
					}
				}
			}

			for (ModelBaggage baggage : bags) {
				// Moves each bag's status one step: SYNCED_SENT stays, SYNCED becomes SYNCED_SENT
				// and any other status becomes SYNCED.
				switch (baggage.getSyncStatus()) {
					case SYNCED_SENT:
						break;
					case SYNCED:
						baggage.setSyncStatus(ModelBaggage.SyncStatus.SYNCED_SENT);
						break;
					default:
						baggage.setSyncStatus(ModelBaggage.SyncStatus.SYNCED);
						break;
				}
			}

			carData.setBaggage(bags);
			if (carData.isBaggageRequested()) {
				boolean requestDatePresent = false;
				for (ModelBaggage baggage : bags) {
					if (baggage.isVisible() && baggage.getRequestDate() != null && !baggage.getRequestDate().isEmpty()) {
						requestDatePresent = true;
					}
				}

				// When no visible bag still carries a request date, the baggage request is
				// dropped: no assigned employee, flag and status cleared, ticket state refreshed.
				if (!requestDatePresent) {
					carData.setAssignedBaggageEmployeeId(-1);
					carData.setBaggageRequested(requestDatePresent);
					carData.removeStatus(CarData.CAR_STATUSES.BAGGAGE_REQUESTED);
					carData.updateTicketState();
				}
			}
		}

		//reset pricing for virtual cars
		if (carData.isVirtualCar()) {
			carData.setPricingId(-1);
		}

		// The stored car is replaced by the edited copy before it is saved offline and handed on
		// for sending.
		CompanyData.updateCar(carData);
		carData.setOfflineCarData();

		// A helper is looked up by the current server time in milliseconds; if none is found, a
		// new one registers this car, otherwise the car is added to the existing one.
		CarRegistrationHelper carRegistrationHelper = CompanyData.getCarRegistrationHelper(String.valueOf(DateUtils.getCurrentServerTimeMillis()));
		if (carRegistrationHelper == null) {
			carRegistrationHelper = new CarRegistrationHelper(
					carData,
					this,
					new ArrayList<>(),
					carData,
					CompanyData.getPin(),
					1);
			carRegistrationHelper.registerCar();
		} else {
			carRegistrationHelper.addCarToSend(carData);
		}

		// A virtual car left with no checked-in bags also gets an offline car return with amount
		// 0; parseLong throws if the car id is not numeric.
		if (carData.getCheckedInBaggageAsList().isEmpty() && carData.isVirtualCar()) {
			ModelCarReturn carReturn = new ModelCarReturn();
			CompanyData.updateCar(carData);
			carReturn.setCarId(Long.parseLong(carData.getId()));
			carReturn.setAndroidCarAmount(0);
			carReturn.saveOffline(this);
		}

		// Clears the selected car on the main screen; any exception from noCarSelected is caught
		// and printed so the checkout still completes.
		TicketInfoFragment.setCarData(null);
		MainScreenActivity.selectedCar = null;
		try {
			MainScreenActivity._instance.carInfoFragment.noCarSelected();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Generates tag used for checkboxes with baggage
	 * @param baggage baggage the checkbox represents
	 * @return tag made of the baggage id and baggage tag
	 */
	private String getBaggageCheckboxTag(ModelBaggage baggage) {
		// Falls back to the database id when the bag has no id, so a bag with dbId 5 and tag "B3"
		// gives "5_B3".
		String id = baggage.getId() != null ? baggage.getId() + "" : baggage.getDbId() + "";
		return id + "_" + baggage.getTag();
	}

	/**
	 * Sets result code and closes this activity
	 * @param changeOccurred true to return RESULT_OK, false to return RESULT_CANCELED
	 */
	private void setResultAndFinish(boolean changeOccurred) {
		Intent intent = new Intent();
		// Only the OK result carries an (empty) intent.
		if (changeOccurred) {
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}

		finish();
	}

}

/*
 * Drives a slide-out search panel: the user picks a search type from a spinner and types on a
 * numeric keypad or a QWERTY keyboard view. Each edit copies the text and type into CompanyData
 * and reschedules MainScreenActivity.executeSearch after a 500 ms pause. Filter buttons are built
 * in code: additional-service bit toggles, paid-only, checked-out and will-come-back server
 * searches, no-spot and incomplete records. They are built once for the numeric panel (portrait
 * column or landscape grid) and once for the alphanumeric panel, and paired copies keep each
 * other's selection in step. onCreateView must run before the other methods touch views, and open
 * and close flip a static flag and the drawer.
 */
package k2m.koli;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import k2m.koli.components.NoSelectionEditText;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.utils.Config;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.SEARCH_BUTTON;
import k2m.koli.utils.SearchBaseFragment;
import k2m.koli.utils.SearchType;
import k2m.koli.utils.Utils;

/**
 * Implements the QWERTY callback so key presses on that keyboard land in keyboardQwertyAddChar and
 * keyboardQwertDeleteChar, and the SearchBaseFragment methods so callers can open, close and query
 * the panel through isOpen, open and close.
 */
public class SearchFragment extends Fragment implements KeyboardQwerty.KeyboardQwertyCallback, SearchBaseFragment {

	private static final String TAG = SearchFragment.class.getSimpleName();

	public interface SearchCallback {
		void onSearch(String typedSearch, byte service);
	}

	/**
	 * Set by every constructor call, so it refers to the most recently created fragment and stays
	 * null until one exists; getInstance just returns it.
	 */
	static SearchFragment _instance;

	public static SearchFragment getInstance() {
		return _instance;
	}

	/**
	 * Debounce delay in milliseconds: each edit removes any pending searchRun before posting it
	 * again, so typing 1, 2 and 3 within half a second yields one search, run 500 ms after the
	 * last key.
	 */
	public final int SEARCH_DELAY = 500;
	/**
	 * services belongs to the numeric panel and servicesAlpha to the alphanumeric one; index i of
	 * both stands for the same additional service, and each service click updates both arrays
	 * together.
	 */
	private Button[] services, servicesAlpha;
	/**
	 * Bit mask of selected additional services: 0x01 for the first, 0x02 for the second, 0x04 for
	 * the third; loaded from CompanyData and written back to it on each toggle.
	 */
	private byte searchService;
	/**
	 * Static, so the text is shared by every instance and outlives the view; the digit keys cap it
	 * at 12 characters, while QWERTY input has no cap.
	 */
	private static String searchString = "";
	private WrappingSlidingDrawer slidingDrawer;
	private NoSelectionEditText searchEditText;
	private LinearLayout llservices, llSearchServerNumeric, llSearchButtons, llSearchServicesAlpha;
	private ImageButton btSearchServer;
	private Button btSearchNoSpot, btSearchNoSpotAlpha;
	private ImageButton btSearchServerAlpha;
	private ImageButton btSearchServerWCB;
	private Button btSearchIncomplete, btSearchIncompleteAlpha;
	private ImageButton btSearchServerWCBAlpha;
	private Button buttonSearchPaid, buttonSearchPaidAlpha;
	private Spinner sSearchType;

	/**
	 * Static panel state read by isOpen; set in open before the drawer opens and cleared in close
	 * after the text is reset.
	 */
	public static boolean open = false;
	public View view;

	private KeyboardQwerty _qwerty;
	private View keyboardQwerty;

	private Button btChangeKeyboard;

	private LinearLayout llNumeric;
	private LinearLayout llAlphanumeric;
	private LinearLayout llContainer, llContent;
	private LinearLayout llSearchServerAndPriceAlpha;

	/**
	 * Created with no arguments, so it is bound to the looper of the thread that builds the
	 * fragment and searchRun runs on that thread.
	 */
	private Handler searchHandler = new Handler();
	/**
	 * Debounced search body; it checks MainScreenActivity._instance because the delayed run can
	 * fire when no such instance exists.
	 */
	private Runnable searchRun = new Runnable() {
		public void run() {
			Log.v("wydajn2", "search run");
			if (MainScreenActivity._instance != null) {
				MainScreenActivity._instance.executeSearch();
			}
		}
	};
	/**
	 * Result data from the will-come-back server search under request code 54; while it is set,
	 * onResume drops any pending debounced search.
	 */
	private Intent serverSearchIntent;

	/**
	 * Spinner labels in display order; setSearchInputType maps the selected position back to a
	 * label and from there to a SearchType or a car field name.
	 */
	ArrayList<String> searchList;

	/**
	 * Records itself in _instance; newInstance goes through here too.
	 */
	public SearchFragment() {
		_instance = this;
	}

	public static SearchFragment newInstance() {
		SearchFragment fragment = new SearchFragment();
		return fragment;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void open() {
		// The flag is set first, so isOpen already reports true while openSearch rebuilds the
		// spinner.
		open = true;
		openSearch();
	}

	@Override
	public void close() {
		// Resets text and button selections; any exception, for instance from views not yet
		// created, is swallowed so the flag and the drawer are still closed.
		try {
			setSearch(null);
		} catch (Exception e) {

		}
		open = false;
		closeSearch();
	}

	public void updateCallback(MainScreenActivity activity) {
	}

	/**
	 * Restores the digit keypad, deselects every service and paid button and zeroes the local
	 * service mask, then puts initText into the field, or empty text when initText is null.
	 * setSearchInputType(1) runs before the null check, so btChangeKeyboard and the panels must
	 * already exist.
	 */
	public void setSearch(String initText) {

		setSearchInputType(1);
		// search text
		if (searchEditText != null) {
			// search service
			if (services != null)
				for (Button b : services)
					b.setSelected(false);
			if (servicesAlpha != null)
				for (Button b : servicesAlpha)
					b.setSelected(false);
			// Only this field is zeroed; initServicesNumeric and initServicesAlpha reload the mask
			// from CompanyData whenever the buttons are rebuilt.
			searchService = 0;

			if (buttonSearchPaid != null)
				buttonSearchPaid.setSelected(false);
			if (buttonSearchPaidAlpha != null)
				buttonSearchPaidAlpha.setSelected(false);

			if (initText != null) {
				searchEditText.setText(initText);
				// Keeps the static copy in step with the field, since the digit keys build on
				// searchString rather than reading the field.
				searchString = initText;
			} else {
				Log.v(TAG, "SearchFragment clear");
				searchEditText.setText("");
				searchString = "";
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the panel, wires the keypads, builds the filter buttons for the current
		// orientation, fills the spinner and finally picks the keypad that matches the selected
		// search type.
		view = inflater.inflate(R.layout.search_fragment, container, false);
		llContent = (LinearLayout) view.findViewById(R.id.content);
		llContainer = (LinearLayout) view.findViewById(R.id.container);

		llSearchServerAndPriceAlpha = (LinearLayout) view.findViewById(R.id.llSearchServerAndPrice);
		llSearchServicesAlpha = (LinearLayout) view.findViewById(R.id.llSearchServices);

		llAlphanumeric = (LinearLayout) view.findViewById(R.id.llAlphanumeric);
		llNumeric = (LinearLayout) view.findViewById(R.id.llNumeric);

		llSearchButtons = (LinearLayout) view.findViewById(R.id.llSearchButtons);

		btChangeKeyboard = (Button) view.findViewById(R.id.btChangeKeyboard);

		btChangeKeyboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The numeric panel's visibility tells the current mode: 2 switches to the QWERTY
				// panel and 1 back to digits.
				if (llNumeric.getVisibility() == View.VISIBLE) {
					setSearchInputType(2);
				} else {
					setSearchInputType(1);
				}

			}
		});

		keyboardQwerty = view.findViewById(R.id.keyboardQwerty);
		// Key presses on this view come back through keyboardQwertyAddChar and
		// keyboardQwertDeleteChar.
		_qwerty = new KeyboardQwerty(keyboardQwerty, this);

		// The dark theme gets a gradient title and grey backgrounds; every other theme gets white
		// backgrounds.
		if (Config.getTheme() == R.style.Theme_Dark) {
			Utils.textViewGradient((TextView) view.findViewById(R.id.title));
			llContainer.setBackgroundColor(getResources().getColor(R.color.szary_tlo));

			if (llContent != null)
				llContent.setBackgroundColor(getResources().getColor(R.color.szary_tlo));
		} else {
			llContainer.setBackgroundColor(Color.WHITE);
			if (llContent != null)
				llContent.setBackgroundColor(Color.WHITE);
		}

		slidingDrawer = (WrappingSlidingDrawer) view.findViewById(R.id.slidingDrawer);
		searchEditText = (NoSelectionEditText) view.findViewById(R.id.search_et);
		ImageView close = (ImageView) view.findViewById(R.id.close);
		llservices = (LinearLayout) view.findViewById(R.id.services);
		llSearchServerNumeric = (LinearLayout) view.findViewById(R.id.llSearchServerNumeric);

		// Digit keys: each key's content description is the character it appends, which lets all
		// ten share one listener.
		Button[] buttons = new Button[] {
		(Button) view.findViewById(R.id.button0), (Button) view.findViewById(R.id.button1),
				(Button) view.findViewById(R.id.button2), (Button) view.findViewById(R.id.button3),
				(Button) view.findViewById(R.id.button4), (Button) view.findViewById(R.id.button5),
				(Button) view.findViewById(R.id.button6), (Button) view.findViewById(R.id.button7),
				(Button) view.findViewById(R.id.button8), (Button) view.findViewById(R.id.button9) };
		// Builds the filter buttons before the area-key check below, which hides the server-search
		// buttons this call creates.
		initSearchButtons(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

		// Goes through MainScreenActivity when one exists so the activity handles closing;
		// otherwise the fragment closes itself.
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainScreenActivity._instance != null)
					MainScreenActivity._instance.closeSearch();
				else
					SearchFragment.this.close();
			}
		});

		View.OnClickListener listenerGenerator = new View.OnClickListener() {
			public void onClick(View v) {
				// Taps beyond 12 characters are ignored. Example: searchString "12" and key "3"
				// give "123"; the text is then read back from the field so searchString holds
				// whatever the field ends up showing.
				if (searchString.length() < 12) {
					searchString = searchString + v.getContentDescription().toString();
					searchEditText.setText(searchString);
					searchString = searchEditText.getText().toString();
					// Publishes text and type for the search; for ADDITIONAL_FIELD the spinner
					// label is stored too, since those entries are car field names.
					CompanyData.setSearchString(searchString);
					CompanyData.setSearchType(SearchType.getSearchTypeByText(
							(String) sSearchType.getSelectedItem(),getActivity()));
					if (CompanyData.getSearchType().equals(SearchType.ADDITIONAL_FIELD)) {
						CompanyData.setSearchAdditionalField((String) sSearchType.getSelectedItem());
					}
					// Cancel, then repost: only the last edit within SEARCH_DELAY triggers a
					// search.
					searchHandler.removeCallbacks(searchRun);
					searchHandler.postDelayed(searchRun, SEARCH_DELAY);
				}
			}
		};

		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setOnClickListener(listenerGenerator);
		}

		((Button) view.findViewById(R.id.buttonClear)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Backspace: for "123" pos is 2 and the result is "12"; on empty text pos is -1,
				// clamped to 0, so substring(0, 0) leaves "".
				int pos = searchString.length() - 1;
				searchString = searchString.substring(0, pos < 0 ? 0 : pos);
				searchEditText.setText(searchString);
				searchString = searchEditText.getText().toString();
				CompanyData.setSearchString(searchString);
				CompanyData.setSearchType(SearchType.getSearchTypeByText(
						(String) sSearchType.getSelectedItem(),getActivity()));
				if (CompanyData.getSearchType().equals(SearchType.ADDITIONAL_FIELD)) {
					CompanyData.setSearchAdditionalField((String) sSearchType.getSelectedItem());
				}
				searchHandler.removeCallbacks(searchRun);
				searchHandler.postDelayed(searchRun, SEARCH_DELAY);
			}
		});

		((Button) view.findViewById(R.id.buttonClr)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clear-all calls executeSearch right away instead of going through the debounce.
				searchString = "";
				searchEditText.setText(searchString);
				searchString = searchEditText.getText().toString();
				CompanyData.setSearchString(searchString);
				CompanyData.setSearchType(SearchType.getSearchTypeByText(
						(String) sSearchType.getSelectedItem(),getActivity()));
				if (CompanyData.getSearchType().equals(SearchType.ADDITIONAL_FIELD)) {
					CompanyData.setSearchAdditionalField((String) sSearchType.getSelectedItem());
				}
				if (MainScreenActivity._instance != null)
					MainScreenActivity._instance.executeSearch();
			}
		});

		// When area keys are controlled, the server-search buttons are hidden with INVISIBLE,
		// which keeps their cells in the grid; the null checks cover kinds not enabled in
		// SEARCH_BUTTON.
		if (CompanyData.isAreaKeyControlled()) {
			if (btSearchServer != null) {
				btSearchServer.setVisibility(View.INVISIBLE);
			}
			if (btSearchServerAlpha != null) {
				btSearchServerAlpha.setVisibility(View.INVISIBLE);
			}
			if (btSearchServerWCB != null) {
				btSearchServerWCB.setVisibility(View.INVISIBLE);
			}
			if (btSearchServerWCBAlpha != null) {
				btSearchServerWCBAlpha.setVisibility(View.INVISIBLE);
			}
		}

		sSearchType = (Spinner) view.findViewById(R.id.sSearchType);

		// A fresh list, filled from CompanyData by prepareSearchTypes before the adapter is built
		// on it.
		searchList = new ArrayList<String>();

		prepareSearchTypes();
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(view.getContext(), R.layout.search_spinner_item,
				android.R.id.text1, searchList);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sSearchType.setAdapter(dataAdapter);
		// Changing the search type reschedules a search and switches the keypad to that type's
		// input kind.
		sSearchType.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				searchHandler.removeCallbacks(searchRun);
				searchHandler.postDelayed(searchRun, SEARCH_DELAY);
				setSearchInputType();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// The initial keypad follows the spinner's first selection.
		setSearchInputType();

		return view;
	}

	/**
	 * Maps the selected label to a SearchType. Numeric shows the digit keypad and Alphanumeric
	 * shows the QWERTY panel with its alpha filter buttons. ADDITIONAL_FIELD looks up the car
	 * field of that name and uses its field type. Any other case leaves the layout unchanged. A
	 * selection is required: an empty spinner reports position -1, which get rejects.
	 */
	public void setSearchInputType() {

		String selectedItemText = searchList.get(sSearchType.getSelectedItemPosition());
		SearchType search = SearchType.getSearchTypeByText(selectedItemText,getActivity());
		// Each branch also tells MainScreenActivity which landscape ratio to use: false for the
		// digit keypad, true for the QWERTY panel.
		if (search != null && search.getInputType() != null && search.getInputType().equals("Numeric")) {

			btChangeKeyboard.setText(getString(R.string.search_abc));
			llSearchServicesAlpha.setVisibility(View.GONE);
			llSearchServerAndPriceAlpha.setVisibility(View.GONE);
			llAlphanumeric.setVisibility(View.GONE);
			llNumeric.setVisibility(View.VISIBLE);
			if (MainScreenActivity._instance != null) {
				MainScreenActivity._instance.changeLandscapeSearchTicketsRatio(false);
			}

		} else if (search != null && search.getInputType() != null && search.getInputType().equals("Alphanumeric")) {

			btChangeKeyboard.setText(getString(R.string.search_123));
			llSearchServicesAlpha.setVisibility(View.VISIBLE);
			llSearchServerAndPriceAlpha.setVisibility(View.VISIBLE);
			llAlphanumeric.setVisibility(View.VISIBLE);
			llNumeric.setVisibility(View.GONE);
			if (MainScreenActivity._instance != null) {
				MainScreenActivity._instance.changeLandscapeSearchTicketsRatio(true);
			}

		} else if (search != null && search.equals(SearchType.ADDITIONAL_FIELD)) {

			// The first car field whose name equals the label wins; CustomList fields are treated
			// like Alphanumeric and get the QWERTY panel.
			ModelCarField searchedField = null;

			for (ModelCarField c : CompanyData.getCarFields()) {
				if (c.getFieldName().equals(selectedItemText)) {
					searchedField = c;
					break;
				}
			}
			if (searchedField != null
					&& (searchedField.getFieldType().equals("Alphanumeric") || searchedField.getFieldType().equals(
							"CustomList"))) {
				btChangeKeyboard.setText(getString(R.string.search_123));
				llSearchServicesAlpha.setVisibility(View.VISIBLE);
				llSearchServerAndPriceAlpha.setVisibility(View.VISIBLE);
				llAlphanumeric.setVisibility(View.VISIBLE);
				llNumeric.setVisibility(View.GONE);
				if (MainScreenActivity._instance != null) {
					MainScreenActivity._instance.changeLandscapeSearchTicketsRatio(true);
				}

			} else if (searchedField != null && searchedField.getFieldType().equals("Numeric")) {

				btChangeKeyboard.setText(getString(R.string.search_abc));
				llSearchServicesAlpha.setVisibility(View.GONE);
				llSearchServerAndPriceAlpha.setVisibility(View.GONE);
				llAlphanumeric.setVisibility(View.GONE);
				llNumeric.setVisibility(View.VISIBLE);
				if (MainScreenActivity._instance != null) {
					MainScreenActivity._instance.changeLandscapeSearchTicketsRatio(false);
				}

			}

		}

	}

	/**
	 * 1 forces the digit keypad and 2 the QWERTY panel; any other value changes nothing. Unlike
	 * the no-argument overload, it ignores the selected search type.
	 */
	public void setSearchInputType(int type) {

		if (type == 2) {

			btChangeKeyboard.setText(getString(R.string.search_123));
			llNumeric.setVisibility(View.GONE);
			llSearchServicesAlpha.setVisibility(View.VISIBLE);
			llSearchServerAndPriceAlpha.setVisibility(View.VISIBLE);
			llAlphanumeric.setVisibility(View.VISIBLE);
			if (MainScreenActivity._instance != null) {
				MainScreenActivity._instance.changeLandscapeSearchTicketsRatio(true);
			}

		} else if (type == 1) {

			btChangeKeyboard.setText(getString(R.string.search_abc));
			llNumeric.setVisibility(View.VISIBLE);
			llSearchServicesAlpha.setVisibility(View.GONE);
			llSearchServerAndPriceAlpha.setVisibility(View.GONE);
			llAlphanumeric.setVisibility(View.GONE);
			if (MainScreenActivity._instance != null) {
				MainScreenActivity._instance.changeLandscapeSearchTicketsRatio(false);
			}

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { // If we return from server search
		Log.v("SearchFragment", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
		// 54 is the request code the will-come-back buttons pass to startActivityForResult; the
		// data is kept even when null.
		if (requestCode == 54) {
			this.serverSearchIntent = data;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Once a server-search result has arrived, any debounced search still pending is cancelled
		// so it does not run on return.
		if (this.serverSearchIntent != null) {
			searchHandler.removeCallbacks(searchRun);
		}
	}

	/**
	 * Fills searchList by walking SearchType in declaration order. Each type is handled by the
	 * first branch it matches, so a type that fails an earlier test falls through to the later
	 * ones. ADDITIONAL_FIELD expands into one entry per searchable Numeric, Alphanumeric or
	 * CustomList car field, and only for non-bellman roles.
	 */
	private void prepareSearchTypes() {

		boolean bellmanModuleEnabled = CompanyData.isBellmanModuleEnabled();
		boolean valetWithBellmanRoleEnabled = CompanyData.isValetWithBellmanRoleEnabled();
		Boolean allowSearchByPlate = CompanyData.isAllowSearchByPlate();

		for (SearchType st : SearchType.values()) {
			if (st == SearchType.ADDITIONAL_FIELD) {
				if (CompanyData.getEmployeeRoleId() != EmployeeRole.BELLMAN.getId()) {
					for (ModelCarField stfa : CompanyData.getCarFields()) {
						if (stfa.isSearchable()
								&& (stfa.getFieldType().equals("Numeric")
										|| stfa.getFieldType().equals("Alphanumeric") || stfa.getFieldType().equals(
										"CustomList"))) {
							searchList.add(stfa.getFieldName());
						}
					}
				}
			} else if (st == SearchType.ROOM_NUMBER
					&& (CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.ROOM_NUMBER) != null)) {
				// ROOM_NUMBER is listed whenever the arrival order has a room-number item,
				// whatever the role, because this test comes before the bellman exclusion below.
				searchList.add(st.getText(view.getContext()));
			}else if (st== SearchType.PLATE && !allowSearchByPlate){
				continue;
			} else if (st == SearchType.BAGGAGE_TAG
					&& (bellmanModuleEnabled && (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId() || valetWithBellmanRoleEnabled == true))) {
				// BAGGAGE_TAG needs the bellman module plus either the bellman role or the
				// valet-with-bellman setting.
				searchList.add(st.getText(view.getContext()));
			} else if (st == SearchType.ROOM_NUMBER && CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
				continue;
			} else if (st == SearchType.VTICKET_TEZCARD && CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
				continue;
			} else if (st != SearchType.ROOM_NUMBER && st != SearchType.VTICKET_TEZCARD
					&& (CompanyData.getEmployeeRoleId() != EmployeeRole.BELLMAN.getId())
							|| st == SearchType.NAME
							|| st == SearchType.PHONE_TICKET) {
				// Because && binds tighter than ||, the condition reads (not ROOM_NUMBER, not
				// VTICKET_TEZCARD and not a bellman) or NAME or PHONE_TICKET, so bellmen get only
				// NAME and PHONE_TICKET from this branch.
				searchList.add(st.getText(view.getContext()));
			}
		}

	}

	/**
	 * Rebuilds the spinner list on every open, so the list reflects CompanyData's role and field
	 * settings at that moment. Rebuild errors are printed and ignored, and then the keypad is
	 * matched to the selection. Without a created view, only the focus step can run.
	 */
	private void openSearch() {
		if (slidingDrawer != null) {
			slidingDrawer.open();
			try {

				searchList = new ArrayList<String>();
				prepareSearchTypes();
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(view.getContext(),
						R.layout.search_spinner_item, android.R.id.text1, searchList);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sSearchType.setAdapter(dataAdapter);

			} catch (Exception e) {
				e.printStackTrace();
			}
			setSearchInputType();
		}
		// Focuses the field so the entered text shows in the search box.
		if (searchEditText != null) {
			searchEditText.requestFocus();
		}
	}

	private void closeSearch() {
		if (slidingDrawer != null) {
			slidingDrawer.close();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void keyboardQwertyAddChar(String s) {
		searchEditText.getText().append(s);
		searchString = searchEditText.getText().toString();
		CompanyData.setSearchString(searchString);
		CompanyData.setSearchType(SearchType.getSearchTypeByText(
				(String) sSearchType.getSelectedItem(),getActivity()));
		if (CompanyData.getSearchType().equals(SearchType.ADDITIONAL_FIELD)) {
			CompanyData.setSearchAdditionalField((String) sSearchType.getSelectedItem());
		}
		searchHandler.removeCallbacks(searchRun);
		searchHandler.postDelayed(searchRun, SEARCH_DELAY);

	}

	@Override
	public void keyboardQwertDeleteChar() {
		Editable editable = searchEditText.getText();

		if (editable != null) {
			String editableStr = editable.toString();
			if (editableStr.length() > 0) {
				searchEditText.setText(editableStr.substring(0, editableStr.length() - 1));
			}
		}

		searchString = searchEditText.getText().toString();
		CompanyData.setSearchString(searchString);
		CompanyData.setSearchType(SearchType.getSearchTypeByText(
				(String) sSearchType.getSelectedItem(),getActivity()));
		if (CompanyData.getSearchType().equals(SearchType.ADDITIONAL_FIELD)) {
			CompanyData.setSearchAdditionalField((String) sSearchType.getSelectedItem());
		}
		searchHandler.removeCallbacks(searchRun);
		searchHandler.postDelayed(searchRun, SEARCH_DELAY);

	}

	/**
	 * Orientation chooses between the portrait numeric columns and the landscape grid; both end by
	 * building the alphanumeric buttons.
	 */
	private void initSearchButtons(boolean isPortrait) {
		if (isPortrait) {
			initSearchButtonsForPortrait();
		} else {
			initSearchButtonsForLandscape();
		}
	}

	/**
	 * Collects the enabled SEARCH_BUTTON values in enum order. buttons is consumed as each kind is
	 * placed, while the untouched copy buttonsL goes to initSearchButtonsAlpha. Server-search,
	 * paid and incomplete buttons form one vertical column in llSearchServerNumeric, and services
	 * plus no-spot form another in llservices; each column is padded to four cells.
	 */
	private void initSearchButtonsForPortrait() {
		List<SEARCH_BUTTON> buttons = new ArrayList<SEARCH_BUTTON>();
		for (SEARCH_BUTTON button : SEARCH_BUTTON.values()) {
			if (button.isEnabled()) {
				buttons.add(button);
			}
		}

		List<SEARCH_BUTTON> buttonsL = new ArrayList<SEARCH_BUTTON>(buttons);

		// Fixed 80 by 60 dp cells for the portrait numeric columns.
		int pixelsHigh = Utils.convertDpToPixel(60, getActivity());
		int pixelsWigth = Utils.convertDpToPixel(80, getActivity());

		LayoutParams paramsServerSearch = new LayoutParams(pixelsWigth, pixelsHigh);
		LayoutParams paramsLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// Buttons and Layouts for numeric keyboard
		if (llSearchServerNumeric != null) {
			llSearchServerNumeric.removeAllViews();
			LinearLayout ll1 = new LinearLayout(getActivity());
			ll1.setLayoutParams(paramsLayout);
			ll1.setOrientation(LinearLayout.VERTICAL);
			llSearchServerNumeric.addView(ll1);
			int index = 0;
			// Placement order in this column is fixed: checked out, will come back, paid, then no
			// room/name, whatever the enum order.
			if (buttons.contains(SEARCH_BUTTON.CHECKED_OUT)) {
				buttons.remove(SEARCH_BUTTON.CHECKED_OUT);
				btSearchServer = new ImageButton(getActivity(), null, R.attr.Button_SearchReturned);
				btSearchServer.setLayoutParams(paramsServerSearch);
				btSearchServer.setScaleType(ScaleType.CENTER_INSIDE);
				int padding = Utils.convertDpToPixel(5, getActivity());
				btSearchServer.setPadding(padding, padding, padding, padding);
				btSearchServer.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Every filter button cancels the pending debounced search before leaving
						// or searching, so a stale text search does not run afterwards.
						searchHandler.removeCallbacks(searchRun);

						// Mode 1 starts the server search with the current text and no result,
						// unlike mode 2 below.
						Intent intent = new SearchServerActivity.SearchServerActivityIntent(getActivity(), searchEditText.getText().toString(), 1);
						startActivity(intent);

					}
				});

				index++;

				ll1.addView(btSearchServer);
			}
			if (buttons.contains(SEARCH_BUTTON.WCB)) {
				buttons.remove(SEARCH_BUTTON.WCB);
				btSearchServerWCB = new ImageButton(getActivity(), null, R.attr.Button_SearchWillComeBack);
				btSearchServerWCB.setLayoutParams(paramsServerSearch);
				btSearchServerWCB.setScaleType(ScaleType.CENTER_INSIDE);
				int padding = Utils.convertDpToPixel(5, getActivity());
				btSearchServerWCB.setPadding(padding, padding, padding, padding);
				btSearchServerWCB.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						searchHandler.removeCallbacks(searchRun);

						Intent intent = new SearchServerActivity.SearchServerActivityIntent(getActivity(), searchEditText.getText().toString(), 2);
						// Mode 2 expects a result under request code 54, handled in
						// onActivityResult.
						startActivityForResult(intent, 54);

					}
				});

				index++;

				ll1.addView(btSearchServerWCB);
			}
			if (buttons.contains(SEARCH_BUTTON.PAID)) {
				buttons.remove(SEARCH_BUTTON.PAID);
				buttonSearchPaid = new Button(getActivity(), null,R.attr.Button_Service);
				buttonSearchPaid.setLayoutParams(paramsServerSearch);
				// The label is a zero price in display format.
				buttonSearchPaid.setText(PriceUtils.INSTANCE.priceToDisplayNoFractions(0));
				buttonSearchPaid.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
				buttonSearchPaid.setTypeface(buttonSearchPaid.getTypeface(), Typeface.BOLD);
				OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						searchHandler.removeCallbacks(searchRun);

						// Flips CompanyData's paid-only flag, mirrors it on both paid buttons and
						// searches at once without the debounce. The alpha copy is built by
						// initSearchButtonsAlpha from the same enabled list at the end of this
						// method, before any click can arrive.
						boolean doSearchOnlyOpen = !CompanyData.isSearchOnlyPaid();
						if (doSearchOnlyOpen) {
							buttonSearchPaid.setSelected(true);
							buttonSearchPaidAlpha.setSelected(true);
						} else {
							buttonSearchPaid.setSelected(false);
							buttonSearchPaidAlpha.setSelected(false);
						}
						CompanyData.setSearchOnlyPaid(doSearchOnlyOpen);
						if (MainScreenActivity._instance != null)
							MainScreenActivity._instance.executeSearch();
					}
				};
				buttonSearchPaid.setOnClickListener(listener);
				// The initial selection follows the stored paid-only flag.
				if (CompanyData.isSearchOnlyPaid()) {
					buttonSearchPaid.setSelected(true);
				} else {
					buttonSearchPaid.setSelected(false);
				}

				index++;

				ll1.addView(buttonSearchPaid);
			}

			// No ROOM/NAME button
			if (buttons.contains(SEARCH_BUTTON.NO_ROOM_NAME)) {
				buttons.remove(SEARCH_BUTTON.NO_ROOM_NAME);
				btSearchIncomplete = new Button(getActivity(), null,R.attr.Button_Custom);
				btSearchIncomplete.setLayoutParams(paramsServerSearch);
				btSearchIncomplete.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

				ArrivalOrderItem aoiLname = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.LAST_NAME);
				ArrivalOrderItem aoiRoom = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.ROOM_NUMBER);

				if (aoiLname != null && aoiRoom != null) {
					btSearchIncomplete.setText(getString(R.string.search_incomplete_no_room_no_name));
				} else if (aoiLname != null) {
					btSearchIncomplete.setText(getString(R.string.search_incomplete_no_name));
				} else {
					btSearchIncomplete.setText(getString(R.string.search_incomplete_no_room));
				}

				btSearchIncomplete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						searchHandler.removeCallbacks(searchRun);
						Intent intent = new Intent(getActivity(), SearchIncompleteActivity.class);
						startActivity(intent);
					}
				});

				index++;
				ll1.addView(btSearchIncomplete);
			}

			// Pads the column to four cells with blank views: index 1 gives 4 - 1 = 3 blanks,
			// index 0 gives four, and with four buttons nothing is added.
			if (index < 4) {
				int last = 4 - index % 4;
				for (int i = 0; i < last; i++) {
					View v = new View(getActivity());
					v.setLayoutParams(paramsServerSearch);
					ll1.addView(v);
				}
			}
		}

		// Service and no-spot buttons for numeric keyboard

		LayoutParams paramsServices = new LayoutParams(pixelsWigth, pixelsHigh);
		// i is shared. After the service loop it equals the service count, no-spot adds one, and
		// the padding uses the total. Example: two services plus no-spot give i = 3 and one blank
		// cell; without services i starts at 0.
		int i = 0;
		if (llservices != null) {
			llservices.removeAllViews();
			LinearLayout ll2 = new LinearLayout(getActivity());
			ll2.setLayoutParams(paramsLayout);
			ll2.setOrientation(LinearLayout.VERTICAL);
			llservices.addView(ll2);

			if (buttons.contains(SEARCH_BUTTON.ADDITIONAL_SERVICE)) {
				buttons.remove(SEARCH_BUTTON.ADDITIONAL_SERVICE);
				int size = CompanyData.getAdditionalServiceList().size();
				// One button per additional service; initServicesNumeric labels the first three
				// and wires their toggles.
				services = new Button[size];
				for (i = 0; i < size; i++) {
					services[i] = new Button(getActivity(), null,R.attr.Button_Service);
					services[i].setLayoutParams(paramsServices);
					services[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
					services[i].setTypeface(services[i].getTypeface(), Typeface.BOLD);
					ll2.addView(services[i]);
				}
				initServicesNumeric(size);
			}

			if (buttons.contains(SEARCH_BUTTON.NO_SPOT)) {
				buttons.remove(SEARCH_BUTTON.NO_SPOT);
				btSearchNoSpot = new Button(getActivity(), null,R.attr.Button_Custom);
				btSearchNoSpot.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				btSearchNoSpot.setLayoutParams(paramsServerSearch);
				btSearchNoSpot.setText(getString(R.string.search_no_spot));

				btSearchNoSpot.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						searchHandler.removeCallbacks(searchRun);
						Intent intent = new Intent(getActivity(), SearchNoSpotActivity.class);
						startActivity(intent);
					}
				});

				i++;
				ll2.addView(btSearchNoSpot);
			}

			if (i < 4) {
				int last = 4 - i % 4;
				for (i = 0; i < last; i++) {
					View v = new View(getActivity());
					v.setLayoutParams(paramsServices);
					ll2.addView(v);
				}
			}
		}

		initSearchButtonsAlpha(buttonsL);

	}

	/**
	 * Landscape grid in llSearchButtons with rows of three equal cells. numberOfRows counts loop
	 * passes: the enabled kinds plus the extra services, divided by three and rounded up. A new
	 * row starts whenever the counter is a multiple of three at the top of a pass. Example: two
	 * services, checked out, will come back and paid give ceil(5 / 3) = 2 passes. Row one holds
	 * both services and checked out; row two holds will come back, paid and one invisible filler.
	 */
	private void initSearchButtonsForLandscape() {
		llSearchButtons.removeAllViews();
		List<SEARCH_BUTTON> buttons = new ArrayList<SEARCH_BUTTON>();
		for (SEARCH_BUTTON button : SEARCH_BUTTON.values()) {
			if (button.isEnabled()) {
				buttons.add(button);
			}
		}

		List<SEARCH_BUTTON> buttonsL = new ArrayList<SEARCH_BUTTON>(buttons);

		LayoutParams paramsLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		int sizeHight = Utils.convertDpToPixel(50, getActivity());
		// Zero width with weight 1 gives each cell a third of the row's weightSum of 3.
		LayoutParams params = new LayoutParams(0, sizeHight, 1);
		int paramsMargin = Utils.convertDpToPixel(2, getActivity());
		params.setMargins(paramsMargin, paramsMargin, paramsMargin, paramsMargin);
		params.gravity = Gravity.TOP;

		int numberOfRows = buttons.size();

		if (buttons.contains(SEARCH_BUTTON.ADDITIONAL_SERVICE)) {
			if (CompanyData.getAdditionalServiceList().size() > 1)
				numberOfRows += CompanyData.getAdditionalServiceList().size() - 1;
		}

		numberOfRows = (int) Math.ceil(numberOfRows / 3d);
		int counter = 0;
		LinearLayout ll1 = null;

		for (int i = 0; i < numberOfRows; i++) {
			if (counter % 3 == 0) {
				ll1 = new LinearLayout(getActivity());
				ll1.setLayoutParams(paramsLayout);
				ll1.setWeightSum(3);
				ll1.setOrientation(LinearLayout.HORIZONTAL);
				llSearchButtons.addView(ll1);
			}

			// Services
			if (buttons.contains(SEARCH_BUTTON.ADDITIONAL_SERVICE)) {
				buttons.remove(SEARCH_BUTTON.ADDITIONAL_SERVICE);
				int size = CompanyData.getAdditionalServiceList().size();
				services = new Button[size];
				for (int j = 0; j < size; j++) {
					services[j] = new Button(getActivity(), null,R.attr.Button_Service);
					services[j].setLayoutParams(params);
					services[j].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
					services[j].setTypeface(services[j].getTypeface(), Typeface.BOLD);
					counter++;
					ll1.addView(services[j]);
				}
				// Services are labelled and wired by initServicesNumeric in landscape too, so
				// service toggles behave the same in both layouts.
				initServicesNumeric(size);
				// After each placement, a full row ends the pass so that the next pass opens a new
				// row.
				if (counter % 3 == 0)
					continue;
			}

			// Checked Out
			if (buttons.contains(SEARCH_BUTTON.CHECKED_OUT)) {
				buttons.remove(SEARCH_BUTTON.CHECKED_OUT);
				btSearchServer = new ImageButton(getActivity(), null, R.attr.Button_SearchReturned);
				btSearchServer.setLayoutParams(params);

				btSearchServer.setScaleType(ScaleType.CENTER_INSIDE);
				int padding = Utils.convertDpToPixel(5, getActivity());
				btSearchServer.setPadding(padding, padding, padding, padding);
				btSearchServer.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						searchHandler.removeCallbacks(searchRun);

						Intent intent = new SearchServerActivity.SearchServerActivityIntent(getActivity(), searchEditText.getText().toString(), 1);
						startActivity(intent);
					}
				});

				counter++;
				ll1.addView(btSearchServer);

				if (counter % 3 == 0)
					continue;
			}

			// No Room/Name button
			if (buttons.contains(SEARCH_BUTTON.NO_ROOM_NAME)) {
				buttons.remove(SEARCH_BUTTON.NO_ROOM_NAME);
				btSearchIncomplete = new Button(getActivity(), null,R.attr.Button_Custom);
				// Text buttons stretch to the row's height instead of the fixed 50 dp.
				LayoutParams params2 = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
				params2.setMargins(paramsMargin, paramsMargin, paramsMargin, paramsMargin);
				btSearchIncomplete.setLayoutParams(params2);
				btSearchIncomplete.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

				ArrivalOrderItem aoiLname = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.LAST_NAME);
				ArrivalOrderItem aoiRoom = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.ROOM_NUMBER);

				if (aoiLname != null && aoiRoom != null) {
					btSearchIncomplete.setText(getString(R.string.search_incomplete_no_room_no_name));
				} else if (aoiLname != null) {
					btSearchIncomplete.setText(getString(R.string.search_incomplete_no_name));
				} else {
					btSearchIncomplete.setText(getString(R.string.search_incomplete_no_room));
				}

				btSearchIncomplete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						searchHandler.removeCallbacks(searchRun);
						Intent intent = new Intent(getActivity(), SearchIncompleteActivity.class);
						startActivity(intent);
					}
				});

				counter++;
				ll1.addView(btSearchIncomplete);
				if (counter % 3 == 0)
					continue;
			}

			// Will Come Back
			if (buttons.contains(SEARCH_BUTTON.WCB)) {
				buttons.remove(SEARCH_BUTTON.WCB);
				btSearchServerWCB = new ImageButton(getActivity(), null, R.attr.Button_SearchWillComeBack);
				btSearchServerWCB.setLayoutParams(params);
				btSearchServerWCB.setScaleType(ScaleType.CENTER_INSIDE);
				int padding = Utils.convertDpToPixel(5, getActivity());
				btSearchServerWCB.setPadding(padding, padding, padding, padding);
				btSearchServerWCB.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						searchHandler.removeCallbacks(searchRun);

						Intent intent = new SearchServerActivity.SearchServerActivityIntent(getActivity(), searchEditText.getText().toString(), 2);
						startActivityForResult(intent, 54);

					}
				});

				counter++;
				ll1.addView(btSearchServerWCB);

				if (counter % 3 == 0)
					continue;
			}

			// No spot
			if (buttons.contains(SEARCH_BUTTON.NO_SPOT)) {
				buttons.remove(SEARCH_BUTTON.NO_SPOT);
				btSearchNoSpot = new Button(getActivity(), null,R.attr.Button_Custom);
				btSearchNoSpot.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				LayoutParams params2 = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
				params2.setMargins(paramsMargin, paramsMargin, paramsMargin, paramsMargin);
				btSearchNoSpot.setLayoutParams(params2);
				btSearchNoSpot.setText(getString(R.string.search_no_spot));

				btSearchNoSpot.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						searchHandler.removeCallbacks(searchRun);
						Intent intent = new Intent(getActivity(), SearchNoSpotActivity.class);
						startActivity(intent);
					}
				});

				counter++;
				ll1.addView(btSearchNoSpot);

				if (counter % 3 == 0)
					continue;
			}

			// Paid filter
			if (buttons.contains(SEARCH_BUTTON.PAID)) {
				buttons.remove(SEARCH_BUTTON.PAID);
				buttonSearchPaid = new Button(getActivity(), null,R.attr.Button_Service);
				buttonSearchPaid.setLayoutParams(params);
				buttonSearchPaid.setText(PriceUtils.INSTANCE.priceToDisplayNoFractions(0));
				buttonSearchPaid.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
				buttonSearchPaid.setTypeface(buttonSearchPaid.getTypeface(), Typeface.BOLD);
				OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						searchHandler.removeCallbacks(searchRun);

						boolean doSearchOnlyOpen = !CompanyData.isSearchOnlyPaid();
						if (doSearchOnlyOpen) {
							buttonSearchPaid.setSelected(true);
							buttonSearchPaidAlpha.setSelected(true);
						} else {
							buttonSearchPaid.setSelected(false);
							buttonSearchPaidAlpha.setSelected(false);
						}
						CompanyData.setSearchOnlyPaid(doSearchOnlyOpen);
						if (MainScreenActivity._instance != null)
							MainScreenActivity._instance.executeSearch();
					}
				};
				buttonSearchPaid.setOnClickListener(listener);
				if (CompanyData.isSearchOnlyPaid()) {
					buttonSearchPaid.setSelected(true);
				} else {
					buttonSearchPaid.setSelected(false);
				}

				counter++;
				ll1.addView(buttonSearchPaid);

				if (counter % 3 == 0)
					continue;
			}

			// On the last pass, a partial row is filled with invisible TextViews so its cells keep
			// a third of the width each; counter 5 gives 3 - 2 = 1 filler.
			if ((i == numberOfRows - 1) && (counter % 3 != 0)) { // Last run: Replenish row with empty Views if
																	// necessary or exit
				int last = 3 - counter % 3;
				if (last < 3)
					for (int j = 0; j < last; j++) {
						View v = new TextView(getActivity());
						v.setVisibility(View.INVISIBLE);
						v.setLayoutParams(params);
						ll1.addView(v);
					}
				break;
			}
		}

		initSearchButtonsAlpha(buttonsL);
	}

	/**
	 * Builds the alphanumeric panel's buttons in pairs: services and no-spot go into
	 * llSearchServicesAlpha, then checked out, will come back, paid and no room/name go into
	 * llSearchServerAndPriceAlpha. Cells are 50 dp square in landscape and 88 by 65 dp in
	 * portrait. numberOfRows (the enabled kinds plus extra services, halved and rounded up) bounds
	 * the passes of both loops. Both loops consume one copy, buttonsL, so the caller's list is
	 * untouched.
	 */
	private void initSearchButtonsAlpha(List<SEARCH_BUTTON> buttons) {
		int pixelsHigh = 0;
		int pixelsWigth = 0;
		int orientation = getResources().getConfiguration().orientation;
		if (orientation != Configuration.ORIENTATION_PORTRAIT) {
			pixelsHigh = Utils.convertDpToPixel(50, getActivity());
			pixelsWigth = pixelsHigh;
		} else {
			pixelsHigh = Utils.convertDpToPixel(65, getActivity());
			pixelsWigth = Utils.convertDpToPixel(88, getActivity());
		}

		int numberOfRows = buttons.size();

		if (buttons.contains(SEARCH_BUTTON.ADDITIONAL_SERVICE)) {
			if (CompanyData.getAdditionalServiceList().size() > 1)
				numberOfRows += CompanyData.getAdditionalServiceList().size() - 1;
		}

		numberOfRows = (int) Math.ceil(numberOfRows / 2.0);
		int counter = 0;
		LinearLayout ll1 = null;

		LayoutParams paramsServices = new LayoutParams(pixelsWigth, pixelsHigh);

		LayoutParams paramsLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		llSearchServicesAlpha.removeAllViews();
		List<SEARCH_BUTTON> buttonsL = new ArrayList<SEARCH_BUTTON>();
		buttonsL.addAll(buttons);

		for (int i = 0; i < numberOfRows; i++) {
			if (counter % 2 == 0) {
				ll1 = new LinearLayout(getActivity());
				ll1.setLayoutParams(paramsLayout);
				ll1.setOrientation(LinearLayout.HORIZONTAL);
				llSearchServicesAlpha.addView(ll1);
			}

			// services
			if (buttonsL.contains(SEARCH_BUTTON.ADDITIONAL_SERVICE)) {
				buttonsL.remove(SEARCH_BUTTON.ADDITIONAL_SERVICE);
				int size = CompanyData.getAdditionalServiceList().size();
				servicesAlpha = new Button[size];
				for (int j = 0; j < size; j++) {
					servicesAlpha[j] = new Button(getActivity(), null,R.attr.Button_Service);
					servicesAlpha[j].setLayoutParams(paramsServices);
					servicesAlpha[j].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
					servicesAlpha[j].setTypeface(servicesAlpha[j].getTypeface(), Typeface.BOLD);
					counter++;
					ll1.addView(servicesAlpha[j]);
					// With more than two services a new row starts after the second, so three
					// services plus no-spot give rows [1, 2] and [3, no spot].
					if (j == 1 && size > 2) {
						ll1 = new LinearLayout(getActivity());
						ll1.setLayoutParams(paramsLayout);
						ll1.setOrientation(LinearLayout.HORIZONTAL);
						llSearchServicesAlpha.addView(ll1);
					}
				}
				initServicesAlpha(size);
				if (counter % 2 == 0)
					continue;
			}

			// no spot
			if (buttonsL.contains(SEARCH_BUTTON.NO_SPOT)) {
				buttonsL.remove(SEARCH_BUTTON.NO_SPOT);
				btSearchNoSpotAlpha = new Button(getActivity(), null,R.attr.Button_Custom);
				btSearchNoSpotAlpha.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				LayoutParams params = new LayoutParams(pixelsWigth, LayoutParams.MATCH_PARENT, 1);
				btSearchNoSpotAlpha.setLayoutParams(params);
				btSearchNoSpotAlpha.setText(getString(R.string.search_no_spot));

				btSearchNoSpotAlpha.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						searchHandler.removeCallbacks(searchRun);
						Intent intent = new Intent(getActivity(), SearchNoSpotActivity.class);
						startActivity(intent);
					}
				});

				counter++;
				ll1.addView(btSearchNoSpotAlpha);
				if (counter % 2 == 0)
					continue;
			}
			// Last pass: an odd count gets one blank view so the pair row is complete.
			if ((i == numberOfRows - 1) && (counter % 2 != 0)) { // Last run: Replenish row with empty Views if
																	// necessary or exit
				int last = 2 - counter % 2;
				if (last < 2)
					for (int j = 0; j < last; j++) {
						View v = new View(getActivity());
						v.setLayoutParams(paramsServices);
						ll1.addView(v);
					}
				break;
			}

		}
		llSearchServerAndPriceAlpha.removeAllViews();
		int counter2 = 0;
		// The second grid reuses numberOfRows and the same buttonsL, from which the first loop has
		// already removed services and no-spot.
		for (int i = 0; i < numberOfRows; i++) {
			if (counter2 % 2 == 0) {
				ll1 = new LinearLayout(getActivity());
				ll1.setLayoutParams(paramsLayout);
				ll1.setOrientation(LinearLayout.HORIZONTAL);
				llSearchServerAndPriceAlpha.addView(ll1);
			}

			// checked out
			if (buttonsL.contains(SEARCH_BUTTON.CHECKED_OUT)) {
				buttonsL.remove(SEARCH_BUTTON.CHECKED_OUT);
				btSearchServerAlpha = new ImageButton(getActivity(), null, R.attr.Button_SearchReturned);
				btSearchServerAlpha.setLayoutParams(paramsServices);
				btSearchServerAlpha.setScaleType(ScaleType.CENTER_INSIDE);
				int padding = Utils.convertDpToPixel(5, getActivity());
				btSearchServerAlpha.setPadding(padding, padding, padding, padding);
				btSearchServerAlpha.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						searchHandler.removeCallbacks(searchRun);

						Intent intent = new SearchServerActivity.SearchServerActivityIntent(getActivity(), searchEditText.getText().toString(), 1);
						startActivity(intent);

					}
				});
				counter2++;
				ll1.addView(btSearchServerAlpha);
				if (counter2 % 2 == 0)
					continue;
			}
			// will come back
			if (buttonsL.contains(SEARCH_BUTTON.WCB)) {
				buttonsL.remove(SEARCH_BUTTON.WCB);
				btSearchServerWCBAlpha = new ImageButton(getActivity(), null, R.attr.Button_SearchWillComeBack);
				btSearchServerWCBAlpha.setLayoutParams(paramsServices);
				btSearchServerWCBAlpha.setScaleType(ScaleType.CENTER_INSIDE);
				int padding = Utils.convertDpToPixel(5, getActivity());
				btSearchServerWCBAlpha.setPadding(padding, padding, padding, padding);
				btSearchServerWCBAlpha.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						searchHandler.removeCallbacks(searchRun);

						Intent intent = new SearchServerActivity.SearchServerActivityIntent(getActivity(), searchEditText.getText().toString(), 2);
						startActivityForResult(intent, 54);

					}
				});
				counter2++;
				ll1.addView(btSearchServerWCBAlpha);
				if (counter2 % 2 == 0)
					continue;
			}
			// paid filter
			if (buttonsL.contains(SEARCH_BUTTON.PAID)) {
				buttonsL.remove(SEARCH_BUTTON.PAID);
				buttonSearchPaidAlpha = new Button(getActivity(), null, R.attr.Button_Service);
				buttonSearchPaidAlpha.setLayoutParams(paramsServices);
				buttonSearchPaidAlpha.setText(PriceUtils.INSTANCE.priceToDisplayNoFractions(0));
				buttonSearchPaidAlpha.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
				buttonSearchPaidAlpha.setTypeface(buttonSearchPaidAlpha.getTypeface(), Typeface.BOLD);
				OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						searchHandler.removeCallbacks(searchRun);

						// The same paid-only toggle as the numeric buttons, flipping both copies
						// and searching immediately.
						boolean doSearchOnlyOpen = !CompanyData.isSearchOnlyPaid();
						if (doSearchOnlyOpen) {
							buttonSearchPaid.setSelected(true);
							buttonSearchPaidAlpha.setSelected(true);
						} else {
							buttonSearchPaid.setSelected(false);
							buttonSearchPaidAlpha.setSelected(false);
						}
						CompanyData.setSearchOnlyPaid(doSearchOnlyOpen);
						if (MainScreenActivity._instance != null)
							MainScreenActivity._instance.executeSearch();
					}
				};
				buttonSearchPaidAlpha.setOnClickListener(listener);
				if (CompanyData.isSearchOnlyPaid()) {
					buttonSearchPaidAlpha.setSelected(true);
				} else {
					buttonSearchPaidAlpha.setSelected(false);
				}

				counter2++;
				ll1.addView(buttonSearchPaidAlpha);
				if (counter2 % 2 == 0)
					continue;
			}

			// no room/name
			if (buttonsL.contains(SEARCH_BUTTON.NO_ROOM_NAME)) {
				buttonsL.remove(SEARCH_BUTTON.NO_ROOM_NAME);
				btSearchIncompleteAlpha = new Button(getActivity(), null, R.attr.Button_Custom);
				LayoutParams params = new LayoutParams(pixelsWigth, LayoutParams.MATCH_PARENT, 1);
				btSearchIncompleteAlpha.setLayoutParams(params);
				btSearchIncompleteAlpha.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

				ArrivalOrderItem aoiLname = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.LAST_NAME);
				ArrivalOrderItem aoiRoom = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.ROOM_NUMBER);

				if (aoiLname != null && aoiRoom != null) {
					btSearchIncompleteAlpha.setText(getString(R.string.search_incomplete_no_room_no_name));
				} else if (aoiLname != null) {
					btSearchIncompleteAlpha.setText(getString(R.string.search_incomplete_no_name));
				} else {
					btSearchIncompleteAlpha.setText(getString(R.string.search_incomplete_no_room));
				}

				btSearchIncompleteAlpha.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						searchHandler.removeCallbacks(searchRun);
						Intent intent = new Intent(getActivity(), SearchIncompleteActivity.class);
						startActivity(intent);
					}
				});
				counter2++;
				ll1.addView(btSearchIncompleteAlpha);
				if (counter2 % 2 == 0)
					continue;
			}

			if ((i == numberOfRows - 1) && (counter2 % 2 != 0)) { // Last run: Replenish row with empty Views if
																	// necessary or exit
				int last = 2 - counter2 % 2;
				if (last < 2)
					for (int j = 0; j < last; j++) {
						View v = new View(getActivity());
						v.setLayoutParams(paramsServices);
						ll1.addView(v);
					}
				break;
			}
		}
	}

	/**
	 * Labels up to the first three alpha service buttons with service badges and wires toggles for
	 * them. MASK has three bits, so any further buttons stay unlabelled and without a listener.
	 * Initial selection comes from CompanyData's mask.
	 */
	private void initServicesAlpha(int size) {
		if (size > 0)
			servicesAlpha[0].setText(((ModelAdditionalService) CompanyData.getAdditionalServiceList().get(0)).getServiceBadge());
		if (size > 1)
			servicesAlpha[1].setText(((ModelAdditionalService) CompanyData.getAdditionalServiceList().get(1)).getServiceBadge());
		if (size > 2)
			servicesAlpha[2].setText(((ModelAdditionalService) CompanyData.getAdditionalServiceList().get(2)).getServiceBadge());
		// Reloaded from CompanyData, replacing any local value such as the zero set by setSearch.
		searchService = CompanyData.getSearchService();
		final byte[] MASK = new byte[] { 0x01, 0x02, 0x04 };
		for (int i = 0; i < size && i < MASK.length; i++) {
			if ((searchService & MASK[i]) == MASK[i]) {
				servicesAlpha[i].setSelected(true);
			} else {
				servicesAlpha[i].setSelected(false);
			}

			final int buttonNumber = i;
			OnClickListener serviceListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					searchHandler.removeCallbacks(searchRun);

					// XOR flips this service's bit: with mask 0x05, tapping the second button
					// gives 0x07 and tapping it again gives 0x05. Both arrays are updated at the
					// same index, so services and servicesAlpha must each hold that index. The
					// mask is then stored and the search runs at once.
					searchService ^= MASK[buttonNumber];
					if ((searchService & MASK[buttonNumber]) == MASK[buttonNumber]) {
						services[buttonNumber].setSelected(true);
						servicesAlpha[buttonNumber].setSelected(true);
					} else {
						services[buttonNumber].setSelected(false);
						servicesAlpha[buttonNumber].setSelected(false);
					}

					CompanyData.setSearchService(searchService);
					if (MainScreenActivity._instance != null)
						MainScreenActivity._instance.executeSearch();
				}
			};
			servicesAlpha[i].setOnClickListener(serviceListener);
		}
	}

	/**
	 * Numeric-panel twin of initServicesAlpha: the same badges, mask loading and toggle logic,
	 * wired to the services array instead.
	 */
	private void initServicesNumeric(int size) {
		if (size > 0)
			services[0].setText(((ModelAdditionalService) CompanyData.getAdditionalServiceList().get(0)).getServiceBadge());
		if (size > 1)
			services[1].setText(((ModelAdditionalService) CompanyData.getAdditionalServiceList().get(1)).getServiceBadge());
		if (size > 2)
			services[2].setText(((ModelAdditionalService) CompanyData.getAdditionalServiceList().get(2)).getServiceBadge());
		searchService = CompanyData.getSearchService();
		final byte[] MASK = new byte[] { 0x01, 0x02, 0x04 };
		for (int i = 0; i < size && i < MASK.length; i++) {
			if ((searchService & MASK[i]) == MASK[i]) {
				services[i].setSelected(true);
			} else {
				services[i].setSelected(false);
			}

			final int buttonNumber = i;
			OnClickListener serviceListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					searchHandler.removeCallbacks(searchRun);

					// The toggle also updates servicesAlpha, which initSearchButtonsAlpha builds
					// right after the numeric buttons, so both panels show the same selection.
					searchService ^= MASK[buttonNumber];
					if ((searchService & MASK[buttonNumber]) == MASK[buttonNumber]) {
						services[buttonNumber].setSelected(true);
						servicesAlpha[buttonNumber].setSelected(true);
					} else {
						services[buttonNumber].setSelected(false);
						servicesAlpha[buttonNumber].setSelected(false);
					}

					CompanyData.setSearchService(searchService);
					if (MainScreenActivity._instance != null)
						MainScreenActivity._instance.executeSearch();
				}
			};
			services[i].setOnClickListener(serviceListener);
		}
	}

}

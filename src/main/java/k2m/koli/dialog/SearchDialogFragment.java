/*
 * Shows the search panel as a dialog and records the user's choices in the static CompanyData
 * state. The panel has a spinner of search types built from CompanyData settings, an upper-case
 * text field fed by a digit keypad or the system keyboard, and a grid of extra search buttons
 * built at runtime. Choices are written into CompanyData as they are made: search type, additional
 * field name, search string, service bit flags and the paid-only flag. The OK button then calls
 * MainScreenActivity._instance.executeSearch, or closeSearch when nothing was entered.
 * onCreateView must run before the other helpers, because they read the inflated view and the
 * widgets it assigns. The open flag and close() serve the SearchBaseFragment contract that the
 * host uses to track and remove the dialog.
 */
package k2m.koli.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.SearchFragment;
import k2m.koli.SearchIncompleteActivity;
import k2m.koli.SearchNoSpotActivity;
import k2m.koli.SearchServerActivity;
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

public class SearchDialogFragment extends DialogFragment implements SearchBaseFragment {
    public final static String TAG = SearchDialogFragment.class.getSimpleName();
    /**
     * Root of the inflated layout, set in onCreateView. prepareSearchTypes, onResume and
     * hideKeyboard all read it, so none of them may run before onCreateView.
     */
    private View view;
    private Button btSearchIncomplete;
    public ImageView btClose;
    private Button btSearchNoSpot;
    /**
     * Display texts of the spinner entries, in the same order as its adapter, so
     * setSearchInputType can index it by the spinner's selected position. prepareSearchTypes only
     * appends, so each caller creates a fresh list first.
     */
    private ArrayList<String> searchList;
    private Spinner sSearchType;
    private EditText searchEditText;
    private TextView tvScanMessage;
    private Button btChangeKeyboard;
    private LinearLayout llNumericKeyboard, llSearchButtons;

    private ImageButton searchServer;
    private ImageButton searchServerWCB;
    /**
     * Set by onActivityResult for request code 54. When it is non-null, onResume closes the
     * search.
     */
    Intent serverSearchIntent = null;
    /**
     * Copy of the field text used by the keypad handlers. After each setText they read it back
     * from the field, so what they keep is the text as the AllCaps filter left it.
     */
    private String searchString = "";
    private Button[] services;
    /**
     * Bit set of the selected additional services: 0x01 for the first service, 0x02 for the second
     * and 0x04 for the third. It is loaded from CompanyData and written back to it on each toggle.
     */
    private byte searchService;
    private Button buttonSearchPaid;

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public SearchDialogFragment() {
    }

    public SearchDialogFragment(SearchFragment.SearchCallback searchCallback) {
    }

    public static SearchDialogFragment newInstance(SearchFragment.SearchCallback searchCallback) {
        SearchDialogFragment searchDialogFragment = new SearchDialogFragment(searchCallback);
        return searchDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title is removed and the theme comes from Config, so the dialog matches the rest of
        // the app. setStyle only takes effect if it is called before the dialog is created, which
        // is later than onCreate.
        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = Config.getTheme();
        setStyle(style, theme);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Divisor for the dialog width in landscape. The resource screen_type "720" gives a
        // quarter of the display width; any other value, or a failed lookup, keeps a third. For
        // example, a 1280 px wide display with "720" gives a 320 px wide panel.
        int screenSize = 3;
        try {
            String type = this.getResources().getString(R.string.screen_type);
            if (type.equals("720")) {
                screenSize = 4;
            } else {
                screenSize = 3;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        view = inflater.inflate(R.layout.search_dialog, container, false);
        llNumericKeyboard = (LinearLayout) view.findViewById(R.id.llNumericKeyboard);
        llSearchButtons = (LinearLayout) view.findViewById(R.id.llSearchButtons);
        LinearLayout container123 = (LinearLayout) view.findViewById(R.id.container);
        // Only the dark theme gives the reward label a gradient, applied through Utils.
        if (Config.getTheme() == R.style.Theme_Dark) {
            TextView tv = (TextView) view.findViewById(R.id.tvBuyGetReward);
            Utils.textViewGradient(tv);
        }
        tvScanMessage = (TextView) view.findViewById(R.id.tvScanMessage);
        btChangeKeyboard = (Button) view.findViewById(R.id.btChangeKeyboard);
        btChangeKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between the digit keypad and the system keyboard based only on whether the
                // keypad is visible now, not on the selected search type.
                if (llNumericKeyboard.getVisibility() == View.VISIBLE) {
                    setSearchInputType(2);
                } else {
                    setSearchInputType(1);
                }
            }
        });
        sSearchType = (Spinner) view.findViewById(R.id.sSearchType);
        searchList = new ArrayList<String>();
        // prepareSearchTypes takes its Context from view, so it has to follow the inflate above.
        prepareSearchTypes();

        ArrayAdapter<String> a = new ArrayAdapter<String>(view.getContext(), R.layout.search_spinner_item, android.R.id.text1, searchList);
        a.setDropDownViewResource(R.layout.spinner_search_type_item);
        sSearchType.setAdapter(a);

        sSearchType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The scan message is shown by default on each selection and hidden again only for
                // BAGGAGE_TAG and VIP_CARD_NUMBER.
                if (tvScanMessage != null) {
                    tvScanMessage.setVisibility(View.VISIBLE);
                }
                setSearchInputType();
                // The selected text is mapped back to a SearchType and stored. For
                // ADDITIONAL_FIELD the entry text is the car field name, so that text is also
                // stored as the field to search.
                CompanyData.setSearchType(SearchType.getSearchTypeByText((String) sSearchType.getSelectedItem(), getActivity()));

                if (CompanyData.getSearchType().equals(SearchType.ADDITIONAL_FIELD)) {
                    CompanyData.setSearchAdditionalField((String) sSearchType.getSelectedItem());
                } else if (CompanyData.getSearchType() == SearchType.BAGGAGE_TAG || CompanyData.getSearchType() == SearchType.VIP_CARD_NUMBER) {
                    if (tvScanMessage != null) {
                        tvScanMessage.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Applies the keyboard mode for the spinner's initial selection.
        setSearchInputType();

        ViewGroup.LayoutParams lp = container123.getLayoutParams();

        // In landscape the dialog is pinned to the top-right corner, 62 dp down. Both the window
        // and the content container are made display height minus 66 dp tall, and the container is
        // display width divided by screenSize wide. For example, an 800 px tall screen at density
        // 2 gives y = 124 px and height = 800 - 132 = 668 px. Portrait keeps the default placement
        // and only changes the animation.
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            Window window = getDialog().getWindow();
            view.setPadding(2, 2, 2, 2);

            WindowManager.LayoutParams layoutParams = window.getAttributes();

            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                window.setWindowAnimations(R.style.dialog_animation_left_right);
                layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
                layoutParams.y = getPixels(62);
                layoutParams.height = display.getHeight() - getPixels(66);
                lp.height = display.getHeight() - getPixels(66);
                lp.width = display.getWidth() / screenSize;
            } else {
                window.setWindowAnimations(R.style.dialog_animation_up_down);
            }
            // Removing the dim keeps the screen behind the panel undimmed. A touch outside the
            // panel cancels it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            container123.setLayoutParams(lp);
            window.setAttributes(layoutParams);
            setCancelable(true);
        }
        searchEditText = (EditText) view.findViewById(R.id.searchEditText);
        // With TYPE_NULL, a tap on the field does not bring up a keyboard by itself. Input comes
        // from the digit keypad or from showKeyboard, and the AllCaps filter upper-cases whatever
        // is entered or set.
        searchEditText.setInputType(InputType.TYPE_NULL);
        searchEditText.setFilters(new InputFilter[]{
                new InputFilter.AllCaps()
        });
        // A tap on the field re-applies the keyboard mode for the selected search type.
        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchInputType();
            }
        });

        btClose = (ImageView) view.findViewById(R.id.btClose);

        // Ten digit buttons. Each one appends its own contentDescription, so the character typed
        // comes from the layout, not from the button's index.
        Button[] numberButtons = new Button[10];
        numberButtons[0] = (Button) view.findViewById(R.id.button0);
        numberButtons[1] = (Button) view.findViewById(R.id.button1);
        numberButtons[2] = (Button) view.findViewById(R.id.button2);
        numberButtons[3] = (Button) view.findViewById(R.id.button3);
        numberButtons[4] = (Button) view.findViewById(R.id.button4);
        numberButtons[5] = (Button) view.findViewById(R.id.button5);
        numberButtons[6] = (Button) view.findViewById(R.id.button6);
        numberButtons[7] = (Button) view.findViewById(R.id.button7);
        numberButtons[8] = (Button) view.findViewById(R.id.button8);
        numberButtons[9] = (Button) view.findViewById(R.id.button9);

        // Builds the extra button grid. It needs llSearchButtons from above, and it must run
        // before the area-key check at the end, which hides buttons this call creates.
        initSearchButtons();

        View.OnClickListener numberButtonsFunction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("buttonsFunction", "searchString.length():" + searchString.length());
                // The keypad stops at 12 characters, so a thirteenth press is ignored. This check
                // does not limit text typed on the system keyboard.
                if (searchString.length() < 12) {
                    searchString += v.getContentDescription().toString();
                    searchEditText.setText(searchString);
                    searchString = searchEditText.getText().toString();
                }
            }
        };
        // Hides the soft keyboard from the dialog's window, then leaves it to the main activity to
        // close the search. The other search buttons reuse this handler through performClick.
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getView();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                MainScreenActivity._instance.closeSearch();
            }
        });

        for (int i = 0; i < numberButtons.length; i++)
            numberButtons[i].setOnClickListener(numberButtonsFunction);
        ((Button) view.findViewById(R.id.buttonClear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backspace. On an empty string the length is clamped to 0, so substring(0, 0)
                // returns "" instead of throwing.
                int len = searchString.length() - 1;
                if (len < 0)
                    len = 0;
                searchString = searchString.substring(0, len);
                searchEditText.setText(searchString);
                searchString = searchEditText.getText().toString();
            }
        });
        ((Button) view.findViewById(R.id.buttonClr)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the field and also the search string stored in CompanyData, whereas
                // backspace changes only the field.
                searchString = "";
                searchEditText.setText(searchString);
                searchString = searchEditText.getText().toString();
                CompanyData.setSearchString(searchString);
            }
        });
        ((Button) view.findViewById(R.id.buttonOK)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field rather than searchString, so text typed on the system keyboard
                // is included.
                searchString = searchEditText.getText().toString();
                CompanyData.setSearchString(searchString);

                // A search runs when there is text, any service bit set, or the paid-only filter
                // on; otherwise OK just closes. For example, an empty field with searchService
                // 0x02 still searches.
                if ((searchString != null && searchString.length() > 0) || searchService != 0 || CompanyData.isSearchOnlyPaid()) {
                    // The type is resolved again at OK time, so the stored type always matches the
                    // spinner's current entry.
                    CompanyData.setSearchType(SearchType.getSearchTypeByText((String) sSearchType.getSelectedItem(), getActivity()));

                    if (CompanyData.getSearchType().equals(SearchType.ADDITIONAL_FIELD)) {
                        CompanyData.setSearchAdditionalField((String) sSearchType.getSelectedItem());
                    }
                    MainScreenActivity._instance.executeSearch();
                } else {
                    MainScreenActivity._instance.closeSearch();
                }
            }
        });
        // With area key control, the server search buttons are made invisible but keep their grid
        // slots. The null checks are needed because initSearchButtons creates these buttons only
        // when they are enabled.
        if (CompanyData.isAreaKeyControlled()) {
            if (searchServer != null)
                searchServer.setVisibility(View.INVISIBLE);
            if (searchServerWCB != null)
                searchServerWCB.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.v("SearchFragment", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        // result of the "will come back" server search
        if (requestCode == 54) {
            // The returned data is stored, and onResume, which runs after the result arrives,
            // closes the search when it finds it set.
            serverSearchIntent = data;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Walks the SearchType values in declaration order and appends display texts to searchList.
     * ADDITIONAL_FIELD expands into the searchable car fields of type Numeric, Alphanumeric or
     * CustomList, except for the bellman role. ROOM_NUMBER is added only when the arrival order
     * has a room number item, and PLATE is dropped unless allowed. BAGGAGE_TAG is added through
     * its own branch for a bellman or valet-with-bellman user when the bellman module is on.
     * Otherwise it falls through to the last branch like PLATE does, and that branch adds any type
     * except ROOM_NUMBER and VTICKET_TEZCARD, limited to NAME and PHONE_TICKET for a bellman.
     */
    private void prepareSearchTypes() {
        for (SearchType type : SearchType.values()) {
            if (type == SearchType.ADDITIONAL_FIELD) {
                if (CompanyData.getEmployeeRoleId() != EmployeeRole.BELLMAN.getId()) {
                    for (ModelCarField carField : CompanyData.getCarFields()) {
                        if (carField.isSearchable()) {
                            if (carField.getFieldType().equals("Numeric") || carField.getFieldType().equals("Alphanumeric") || carField.getFieldType().equals("CustomList")) {
                                searchList.add(carField.getFieldName());
                            }
                        }
                    }
                }
            } else if (type == SearchType.ROOM_NUMBER && CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.ROOM_NUMBER) != null) {
                searchList.add(type.getText(view.getContext()));
            } else if (type == SearchType.PLATE && !CompanyData.isAllowSearchByPlate()) {
                continue;
            } else if (type == SearchType.BAGGAGE_TAG && CompanyData.isBellmanModuleEnabled() && (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId() || CompanyData.isValetWithBellmanRoleEnabled())) {
                searchList.add(type.getText(view.getContext()));
            } else if (type != SearchType.ROOM_NUMBER
                    && type != SearchType.VTICKET_TEZCARD
                    && (CompanyData.getEmployeeRoleId() != EmployeeRole.BELLMAN.getId() || type == SearchType.NAME || type == SearchType.PHONE_TICKET)) {
                searchList.add(type.getText(view.getContext()));
            }
        }
    }

    private void initSearchButtons() {
        // Clearing first means a rebuild does not stack a second grid on the first.
        llSearchButtons.removeAllViews();
        List<SEARCH_BUTTON> buttons = new ArrayList<SEARCH_BUTTON>();
        for (SEARCH_BUTTON button : SEARCH_BUTTON.values()) {
            if (button.isEnabled()) {
                buttons.add(button);
            }
        }
        // Rows share the height equally by weight. Buttons are 60 dp tall, share the row width
        // equally and have 2 dp margins.
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        int height = Utils.convertDpToPixel(60.0f, getActivity());
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(0, height, 1.0f);
        int margin = Utils.convertDpToPixel(2.0f, getActivity());
        buttonLayoutParams.setMargins(margin, margin, margin, margin);
        buttonLayoutParams.gravity = Gravity.TOP;
        // The single ADDITIONAL_SERVICE entry becomes one button per service, so n services with n
        // > 1 add n - 1 slots. For example, ADDITIONAL_SERVICE, CHECKED_OUT, WCB and PAID with
        // three services give 4 + 2 = 6 slots and rows = ceil(6 / 3) = 2.
        int servicesCount = buttons.contains(SEARCH_BUTTON.ADDITIONAL_SERVICE) && CompanyData.getAdditionalServiceList().size() > 1 ? CompanyData.getAdditionalServiceList().size() - 1 : 0;
        int rows = (int) Math.ceil(((double) (buttons.size() + servicesCount)) / 3);
        LinearLayout row = null;
        int buttonsCount = 0;
        for (int i = 0; i < rows; ++i) {
            // Each pass places the remaining buttons in a fixed order and removes each one once
            // placed. A pass ends with continue as soon as a row fills, and the next pass opens a
            // new row whenever the count is a multiple of 3. With the example above, pass 0 places
            // the three services; pass 1 opens a row and places CHECKED_OUT, WCB and PAID.
            if (buttonsCount % 3 == 0) {
                row = new LinearLayout(getActivity());
                row.setLayoutParams(rowLayoutParams);
                row.setOrientation(LinearLayout.HORIZONTAL);
                llSearchButtons.addView(row);
            }

            if (buttons.contains(SEARCH_BUTTON.ADDITIONAL_SERVICE)) {
                buttons.remove(SEARCH_BUTTON.ADDITIONAL_SERVICE);
                // bit flags of the selected services in searchService
                final byte MASK[] = new byte[]{0x01, 0x02, 0x04};
                int services = CompanyData.getAdditionalServiceList().size();
                this.services = new Button[services];
                // Every service button goes into the current row.
                for (int service = 0; service < services; ++service) {
                    this.services[service] = new Button(getActivity(), null, R.attr.Button_Service);
                    this.services[service].setLayoutParams(buttonLayoutParams);
                    this.services[service].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                    this.services[service].setTypeface(this.services[service].getTypeface(), Typeface.BOLD);
                    ++buttonsCount;
                    row.addView(this.services[service]);
                }
                // Badge text is set for up to the first three services.
                if (services > 0) {
                    this.services[0].setText(((ModelAdditionalService) CompanyData.getAdditionalServiceList().get(0)).getServiceBadge());
                }
                if (services > 1) {
                    this.services[1].setText(((ModelAdditionalService) CompanyData.getAdditionalServiceList().get(1)).getServiceBadge());
                }
                if (services > 2) {
                    this.services[2].setText(((ModelAdditionalService) CompanyData.getAdditionalServiceList().get(2)).getServiceBadge());
                }
                this.searchService = CompanyData.getSearchService();
                // Selection state is restored from the saved bits. Only the first three services,
                // one per MASK entry, get a selection state and a click listener.
                for (int service = 0; service < services && service < MASK.length; ++service) {
                    if ((this.searchService & MASK[service]) == MASK[service]) {
                        this.services[service].setSelected(true);
                    } else {
                        this.services[service].setSelected(false);
                    }
                    final int finalService = service;
                    this.services[service].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // XOR flips this service's bit, the button's selected state then
                            // mirrors that bit, and the new set is saved straight to CompanyData.
                            // For example, 0x05 becomes 0x07 when the second service is tapped.
                            searchService ^= MASK[finalService];
                            if ((searchService & MASK[finalService]) == MASK[finalService]) {
                                SearchDialogFragment.this.services[finalService].setSelected(true);
                            } else {
                                SearchDialogFragment.this.services[finalService].setSelected(false);
                            }
                            CompanyData.setSearchService(searchService);
                        }
                    });
                }
                if (buttonsCount % 3 == 0) {
                    continue;
                }
            }

            if (buttons.contains(SEARCH_BUTTON.CHECKED_OUT)) {
                buttons.remove(SEARCH_BUTTON.CHECKED_OUT);
                // Closes the search, then opens the server search activity with the current field
                // text and mode value 1.
                searchServer = new ImageButton(getActivity(), null, R.attr.Button_SearchReturned);
                searchServer.setLayoutParams(buttonLayoutParams);
                searchServer.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                int padding = Utils.convertDpToPixel(5.0f, getActivity());
                searchServer.setPadding(padding, padding, padding, padding);
                searchServer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        btClose.performClick();
                        SearchServerActivity.SearchServerActivityIntent intent = new SearchServerActivity.SearchServerActivityIntent(getActivity(), searchEditText.getText().toString(), 1);
                        startActivity(intent);
                    }
                });
                ++buttonsCount;
                row.addView(searchServer);
                if (buttonsCount % 3 == 0) {
                    continue;
                }
            }

            if (buttons.contains(SEARCH_BUTTON.NO_ROOM_NAME)) {
                buttons.remove(SEARCH_BUTTON.NO_ROOM_NAME);
                btSearchIncomplete = new Button(getActivity(), null, R.attr.Button_Custom);
                // Text buttons fill the row height instead of using the fixed 60 dp.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                layoutParams.setMargins(margin, margin, margin, margin);
                btSearchIncomplete.setLayoutParams(layoutParams);
                ArrivalOrderItem name = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.LAST_NAME);
                ArrivalOrderItem room = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.ROOM_NUMBER);
                // The label depends on which arrival order items exist: both last name and room
                // gives the no-room-no-name text, last name alone gives no-name, and anything else
                // gives no-room.
                if (name != null && room != null) {
                    btSearchIncomplete.setText(getString(R.string.search_incomplete_no_room_no_name));
                } else if (name != null) {
                    btSearchIncomplete.setText(getString(R.string.search_incomplete_no_name));
                } else {
                    btSearchIncomplete.setText(getString(R.string.search_incomplete_no_room));
                }
                btSearchIncomplete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        btClose.performClick();
                        Intent i = new Intent(getActivity(), SearchIncompleteActivity.class);
                        startActivity(i);
                    }
                });
                ++buttonsCount;
                row.addView(btSearchIncomplete);
                if (buttonsCount % 3 == 0) {
                    continue;
                }
            }

            if (buttons.contains(SEARCH_BUTTON.WCB)) {
                buttons.remove(SEARCH_BUTTON.WCB);
                searchServerWCB = new ImageButton(getActivity(), null, R.attr.Button_SearchWillComeBack);
                searchServerWCB.setLayoutParams(buttonLayoutParams);
                searchServerWCB.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                int padding = Utils.convertDpToPixel(5.0f, getActivity());
                searchServerWCB.setPadding(padding, padding, padding, padding);
                searchServerWCB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        btClose.performClick();
                        SearchServerActivity.SearchServerActivityIntent intent = new SearchServerActivity.SearchServerActivityIntent(getActivity(), searchEditText.getText().toString(), 2);
                        // Mode value 2, started for a result with request code 54, which
                        // onActivityResult matches.
                        startActivityForResult(intent, 54);
                    }
                });
                ++buttonsCount;
                row.addView(searchServerWCB);
                if (buttonsCount % 3 == 0) {
                    continue;
                }
            }

            if (buttons.contains(SEARCH_BUTTON.NO_SPOT)) {
                buttons.remove(SEARCH_BUTTON.NO_SPOT);
                btSearchNoSpot = new Button(getActivity(), null, R.attr.Button_Custom);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                layoutParams.setMargins(margin, margin, margin, margin);
                btSearchNoSpot.setLayoutParams(layoutParams);
                btSearchNoSpot.setText(getString(R.string.search_no_spot));
                btSearchNoSpot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        btClose.performClick();
                        Intent i = new Intent(getActivity(), SearchNoSpotActivity.class);
                        startActivity(i);
                    }
                });
                ++buttonsCount;
                row.addView(btSearchNoSpot);
                if (buttonsCount % 3 == 0) {
                    continue;
                }
            }

            if (buttons.contains(SEARCH_BUTTON.PAID)) {
                buttons.remove(SEARCH_BUTTON.PAID);
                buttonSearchPaid = new Button(getActivity(), null, R.attr.Button_Service);
                buttonSearchPaid.setLayoutParams(buttonLayoutParams);
                // The label is a price of 0 formatted without fractions by PriceUtils.
                buttonSearchPaid.setText(PriceUtils.INSTANCE.priceToDisplayNoFractions(0));
                buttonSearchPaid.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                buttonSearchPaid.setTypeface(buttonSearchPaid.getTypeface(), Typeface.BOLD);
                buttonSearchPaid.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the flag stored in CompanyData and mirrors the new value in the
                        // button's selected state.
                        boolean selected = !CompanyData.isSearchOnlyPaid();
                        if (selected) {
                            buttonSearchPaid.setSelected(true);
                        } else {
                            buttonSearchPaid.setSelected(false);
                        }
                        CompanyData.setSearchOnlyPaid(selected);
                    }
                });
                // The initial selected state comes from CompanyData, so it carries over to the
                // next time the dialog opens.
                if (CompanyData.isSearchOnlyPaid()) {
                    buttonSearchPaid.setSelected(true);
                } else {
                    buttonSearchPaid.setSelected(false);
                }
                ++buttonsCount;
                row.addView(buttonSearchPaid);
                if (buttonsCount % 3 == 0) {
                    continue;
                }
            }

            // fill the last row with empty views
            if (i == rows - 1 && (buttonsCount % 3) != 0) {
                // Pads the last row with 3 - count % 3 blank views sharing the same layout params,
                // so every real button keeps a third of the row width. For example, 7 buttons
                // leave two blanks.
                for (int j = 0; j < (3 - (buttonsCount % 3)); ++j) {
                    View empty = new View(getActivity());
                    empty.setLayoutParams(buttonLayoutParams);
                    row.addView(empty);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored result from the server search means that search came back, so the search is
        // closed.
        if (serverSearchIntent != null) {
            MainScreenActivity._instance.closeSearch();
        }
        try {
            // The spinner entries are rebuilt on every resume, so they follow any change in the
            // CompanyData settings. Exceptions are only printed.
            searchList = new ArrayList<String>();
            prepareSearchTypes();

            ArrayAdapter<String> a = new ArrayAdapter<String>(view.getContext(), R.layout.search_spinner_item, android.R.id.text1, searchList);
            a.setDropDownViewResource(R.layout.spinner_search_type_item);
            sSearchType.setAdapter(a);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts dp to pixels using the display density; for example, 62 dp at density 2.0 gives 124
     * px.
     */
    private int getPixels(int dipValue) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setSearchInputType() {
        // Picks the keypad or the system keyboard for the selected entry, reading the entry from
        // searchList at the spinner's position. A SearchType input type of Numeric shows the
        // keypad and Alphanumeric shows the keyboard. For ADDITIONAL_FIELD, the car field whose
        // name equals the entry text decides instead, with CustomList treated as alphanumeric. Any
        // other case leaves the current mode unchanged, and the button label names the mode it
        // switches to.
        String selectedSearchType = searchList.get(sSearchType.getSelectedItemPosition());
        SearchType searchType = SearchType.getSearchTypeByText(selectedSearchType, getActivity());
        if (searchType != null && searchType.getInputType() != null && searchType.getInputType().equals("Numeric")) {
            btChangeKeyboard.setText(getString(R.string.search_abc));
            llNumericKeyboard.setVisibility(View.VISIBLE);
            hideKeyboard();
        } else if (searchType != null && searchType.getInputType() != null && searchType.getInputType().equals("Alphanumeric")) {
            btChangeKeyboard.setText(getString(R.string.search_123));
            llNumericKeyboard.setVisibility(View.GONE);
            showKeyboard();
        } else if (searchType != null && searchType.equals(SearchType.ADDITIONAL_FIELD)) {
            ModelCarField carField = null;
            for (ModelCarField f : CompanyData.getCarFields()) {
                if (f.getFieldName().equals(selectedSearchType)) {
                    carField = f;
                    break;
                }
            }
            if (carField != null && (carField.getFieldType().equals("Alphanumeric") || carField.getFieldType().equals("CustomList"))) {
                btChangeKeyboard.setText(getString(R.string.search_123));
                llNumericKeyboard.setVisibility(View.GONE);
                showKeyboard();
            } else if (carField != null && carField.getFieldType().equals("Numeric")) {
                btChangeKeyboard.setText(getString(R.string.search_abc));
                llNumericKeyboard.setVisibility(View.VISIBLE);
                hideKeyboard();
            }
        }
    }

    // 2: alphanumeric keyboard, 1: numeric keypad
    public void setSearchInputType(int type) {
        // Any value other than 1 or 2 changes nothing.
        if (type == 2) {
            btChangeKeyboard.setText(getString(R.string.search_123));
            llNumericKeyboard.setVisibility(View.GONE);
            showKeyboard();
        } else if (type == 1) {
            btChangeKeyboard.setText(getString(R.string.search_abc));
            llNumericKeyboard.setVisibility(View.VISIBLE);
            hideKeyboard();
        }
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks this as a request the user did not explicitly make.
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the root view's window token, so the keyboard is hidden for the dialog's whole
        // window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Reflects only calls to open() and close(), not whether the dialog is actually showing.
     */
    boolean open = false;

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void open() {
        open = true;
    }

    @Override
    public void close() {
        open = false;
        // Any exception from hideKeyboard is swallowed, so the back stack pop and the removal
        // below still run.
        try {
            hideKeyboard();
        } catch (Exception e) {
        }
        getFragmentManager().popBackStack();
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}

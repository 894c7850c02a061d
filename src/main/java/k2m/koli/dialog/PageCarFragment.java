/*
 * Runs a dialog for writing and sending text messages to the guest of one car, to a fixed list of
 * cars, or to a category of guests picked from a spinner. For a single car it also shows the
 * conversation, loaded by GetCarMessages and reloaded whenever MessageReceiver reports a message
 * for that same car. Stored-message buttons fill the edit box, and a welcome-message button fills
 * in placeholders through REPLACEMENT_MESSAGE. Send starts SendSMS or SendSMSForCars, first asking
 * ValidatePINActivity for a PIN when the shared-mode rules require one. The target car or list,
 * the PIN and the outer callback are held in static fields that the constructors set and that the
 * listeners, lifecycle methods and forwarded SendSMS callbacks read.
 */
package k2m.koli.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.ExpandableHeightListView;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.ValidatePINActivity;
import k2m.koli.broadcast.MessageReceiver;
import k2m.koli.model.ModelCarMessage;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelMessage;
import k2m.koli.task.DismissCarMessage;
import k2m.koli.task.GetCarMessages;
import k2m.koli.task.SendSMS;
import k2m.koli.task.SendSMSForCars;
import k2m.koli.utils.CarMessageAdapter;
import k2m.koli.utils.Config;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

public class PageCarFragment extends DialogFragment implements SendSMS.SendSMSCallback, GetCarMessages.GetCarMessagesCallback, CarMessageAdapter.CarMessageAdapterCallback, DismissCarMessage.DismissCarMessagesCallback {

    private static final String TAG = PageCarFragment.class.getSimpleName();
    /**
     * Spinner labels, read from MainScreenActivity._instance when each instance is built, so that
     * activity must already exist. Index i here matches methodTypeValue[i], and the spinner
     * position selects from both.
     */
    final String[] methodTypeName = {
            MainScreenActivity._instance.getString(R.string.currently_parked),
            MainScreenActivity._instance.getString(R.string.currently_requested),
            MainScreenActivity._instance.getString(R.string.currently_paid),
            MainScreenActivity._instance.getString(R.string.recently_returned)
    };
    private static final String KEY_EXTRA_LIST_MESSAGES = "KEY_EXTRA_LIST_MESSAGES";
    private static final String KEY_FIELD_ENABLED = "KEY_FIELD_ENABLED";
    /**
     * Default cap on message length; messageMaxLength starts here and drops back toward it as text
     * is deleted.
     */
    private static final int MESSAGE_MAX_LENGTH = 300;
    /**
     * Matched in onActivityResult to resume a group send after the PIN screen returns.
     */
    private static final int VALIDATE_PIN_ACTIVITY_REQUEST_CODE = 47;
    TextView loading;
    ProgressBar progressBar;
    private TextView lengthTextView;
    private LinearLayout sms_cont;
    private Spinner spinner;

    /**
     * Method codes passed to SendSMS for a category send, in the same order as methodTypeName.
     */
    final String[] methodTypeValue = {
            "CurrentlyParked",
            "CurrentlyRequested",
            "CurrentlyPaid",
            "RecentryReturned24"};

    private LinearLayout messagesGridView;
    private Button buttonSend;
    private EditText messageEditText;
    private ExpandableHeightListView lvMessages;
    /**
     * Conversation from the last load or from saved state; onSaveInstanceState stores it so a
     * recreated dialog can skip the network load.
     */
    private ArrayList<ModelCarMessage> listMessages;
    private GetCarMessages taskGetCarMessages;
    public View view;
    private CarMessageAdapter messageAdapter;
    private ImageView btClose;
    /**
     * carId, carList, pin and callback are static, so they are shared by every instance. Each
     * parameterised constructor overwrites all four, and the no-argument constructor leaves them
     * unchanged.
     */
    private static String carId;
    private static List<String> carList;
    private static String pin;
    /**
     * Current cap applied by updateMessageFilter; it goes above 300 only when a longer stored text
     * is loaded.
     */
    private int messageMaxLength = MESSAGE_MAX_LENGTH;
    private static SendSMS.SendSMSCallback callback;

    /**
     * Reloads the conversation only when the broadcast car id equals this dialog's carId; a null
     * on either side is ignored. It is registered in onCreate and unregistered in onDestroy.
     */
    MessageReceiver messageReceiver = new MessageReceiver() {
        @Override
        public void onReceiveMessage(String carId) {
            if (PageCarFragment.carId != null && carId != null && PageCarFragment.carId.equals(carId)) {
                taskGetCarMessages = new GetCarMessages(PageCarFragment.this, carId);
                taskGetCarMessages.execute();
            }
        }
    };
    /**
     * Keeps the "length/limit" counter and the Send button in step with the edit box on every
     * change.
     */
    private TextWatcher lengthWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // If a stored message raised the limit above 300, the limit follows the text down as it
        // shrinks, but never below 300. For example, with a limit of 420, deleting one character leaves 419 and sets
        // the limit to 419. Once the limit is 300 or below, typing no longer changes it.
        @Override
        public void afterTextChanged(Editable s) {
            int currentLength = messageEditText.getText().toString().length();
            if (messageMaxLength > MESSAGE_MAX_LENGTH && currentLength < messageMaxLength) {
                updateMessageFilter(Math.max(currentLength, MESSAGE_MAX_LENGTH));
            }
            lengthTextView.setText(currentLength + "/" + messageMaxLength);

            // An empty box disables Send, so clearing the text blocks sending until something is
            // typed again.
            if (currentLength > 0) {
                buttonSend.setEnabled(true);
            } else {
                buttonSend.setEnabled(false);
            }

        }
    };


    /**
     * Targets one car with no preset PIN; carList and pin are cleared.
     */
    public PageCarFragment(SendSMS.SendSMSCallback callback,
                           String carId) {

        PageCarFragment.callback = callback;
        PageCarFragment.carId = carId;
        PageCarFragment.carList = null;
        pin = null;
    }

    /**
     * Targets one car with a preset PIN, which is passed on to SendSMS.
     */
    public PageCarFragment(SendSMS.SendSMSCallback callback,
                           String carId, String pin) {

        PageCarFragment.callback = callback;
        PageCarFragment.carId = carId;
        PageCarFragment.carList = null;
        PageCarFragment.pin = pin;
    }

    /**
     * Targets a list of cars; carId becomes null, so Send takes the PIN-check branch and then
     * SendSMSForCars.
     */
    public PageCarFragment(SendSMS.SendSMSCallback callback,
                           List<String> carList) {

        PageCarFragment.callback = callback;
        PageCarFragment.carList = carList;
        PageCarFragment.carId = null;
        pin = null;
    }

    /**
     * Same result as the two-argument constructor.
     */
    public static PageCarFragment newInstance(SendSMS.SendSMSCallback callback,
                                              String carId) {

        return new PageCarFragment(callback, carId);
    }

    /**
     * Used when the system recreates the fragment; it keeps whatever target the static fields
     * already hold.
     */
    public PageCarFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the car-message receiver against the host activity.
        messageReceiver.register(getActivity());
        // Points an existing load task at this instance so that its result arrives here.
        if (taskGetCarMessages != null) {
            taskGetCarMessages.updateCallback(this);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.sms_dialog, container, false);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

            // On the back key's release it reruns an active search, then returns false so the
            // dialog still handles back normally.
            getDialog().setOnKeyListener((dialog, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (MainScreenActivity._instance != null && CompanyData.isSearch()) {
                        MainScreenActivity._instance.executeSearch();
                    }
                }

                return false;
            });
        }

        // Header choice: on a smartphone with a car id, a found car gives the short header plus
        // its ticket and a missing car gives the guests header. Otherwise a null id gives the
        // guests header, a found car gives the guest header, and an id with no matching car leaves
        // the header empty.
        String headerPage = "";
        if (MainScreenActivity.smartphone && PageCarFragment.carId != null) {
            CarData car = CompanyData.getCarById(PageCarFragment.carId);
            if (car != null) {
                headerPage = getString(R.string.header_page_car_short) + "    " + car.getTicketToDisplay();
            } else {
                headerPage = getString(R.string.header_page_guests);
            }

        } else {
            if (PageCarFragment.carId == null)
                headerPage = getString(R.string.header_page_guests);
            else if (CompanyData.getCarById(PageCarFragment.carId) != null)
                headerPage = getString(R.string.header_page_guest);
        }
        Utils.setHeader(view.findViewById(R.id.header), 0, headerPage);

        // Tablet layouts show the ticket in a separate label, because their header omits it.
        if (PageCarFragment.carId != null && !MainScreenActivity.smartphone) {
            CarData car = CompanyData.getCarById(PageCarFragment.carId);
            if (car != null) {
                TextView tvTicketNo = view.findViewById(R.id.tvTicketNo);
                tvTicketNo.setVisibility(View.VISIBLE);
                tvTicketNo.setText(MainScreenActivity._instance.getString(R.string.ticketis) + ": " + car.getTicketToDisplay());
                Utils.textViewGradient(tvTicketNo);
            }
        }

        sms_cont = view.findViewById(R.id.container);

        progressBar = view.findViewById(R.id.progressBar);
        loading = view.findViewById(R.id.loading);
        lengthTextView = view.findViewById(R.id.lengthTextView);
        messageEditText = view.findViewById(R.id.messageEditText);
        // The cap is set before the watcher is attached, so the counter reads "0/300" from the
        // start.
        updateMessageFilter(MESSAGE_MAX_LENGTH);
        messageEditText.addTextChangedListener(lengthWatcher);
        // The keyboard's Send action does not send the text. It dismisses the car message when
        // ticketState is 1, hides the keyboard on a smartphone, closes the dialog and closes an
        // active search.
        messageEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                if (CompanyData.getCarById(PageCarFragment.carId) != null && CompanyData.getCarById(PageCarFragment.carId).ticketState == 1) {
                    onDismissMessage();
                }
                if (MainScreenActivity.smartphone && getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
                }

                // The back stack is popped and the fragment is also removed directly, so it is
                // gone whichever way it was added.
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(this).commit();
                if (MainScreenActivity._instance != null && CompanyData.isSearch()) {
                    MainScreenActivity._instance.closeSearch();
                }
                return true;
            }
            return false;
        });

        lvMessages = view.findViewById(R.id.lvMessages);
        lvMessages.setEmptyView(view.findViewById(android.R.id.empty));
        if (MainScreenActivity.smartphone) {
            lvMessages.setExpanded(true);
        }
        // The stored-message section is hidden only when there are no stored messages and the
        // recheck-welcome option is off; a smartphone also hides the conversation list.
        if (CompanyData.getMessages().size() == 0 && !CompanyData.isDisableTextOnRecheck()) {
            view.findViewById(R.id.stored_messages).setVisibility(View.GONE);

            if (MainScreenActivity.smartphone) {
                lvMessages.setVisibility(View.GONE);
            }
        } else {
            messagesGridView = view.findViewById(R.id.messagesGridView);

            Log.v(TAG, "message: size:" + CompanyData.getMessages().size());
            int countButton = CompanyData.getMessages().size();
            // one extra button for resending the welcome message
            if (CompanyData.isDisableTextOnRecheck() && PageCarFragment.carId != null) {
                // With that option on but no single car, no extra button is added; with zero
                // stored messages the section then shows no buttons.
                countButton++;
            }

            // Example: 3 stored messages, the option on and a car id set give 4 buttons, where
            // indexes 0–2 hold the stored titles and index 3 resends the welcome message.
            for (int i = 0; i < countButton; i++) {
                Button btn = new Button(getActivity(), null, R.attr.Button_StoredMessage);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                params.setMargins(0, 2, 0, 2);
                btn.setLayoutParams(params);
                if (i < CompanyData.getMessages().size()) {
                    btn.setText(((ModelMessage) CompanyData.getMessages().get(i)).getTitle());
                } else {
                    btn.setText(getString(R.string.page_car_resend_welcome_message));
                }
                if (Config.getTheme() == R.style.Theme_Dark) {
                    // -1 is the ARGB int 0xFFFFFFFF, opaque white, used for text on the dark
                    // theme.
                    btn.setTextColor(-1);
                }

                // Captures the loop index for the click lambda.
                final int position = i;

                // Fills the edit box with the chosen text. The welcome text uses the
                // request-enabled or request-disabled template, based on
                // isCurrentEnableCarRequest, with placeholders filled for the current car.
                btn.setOnClickListener(v -> {
                    String messageText;
                    if (position < CompanyData.getMessages().size()) {
                        messageText = ((ModelMessage) CompanyData.getMessages().get(position)).getMessage();
                    } else {
                        if (CompanyData.isCurrentEnableCarRequest()) {
                            messageText = composeWelcomeMessage(CompanyData.getWelcomeMsg());
                        } else {
                            messageText = composeWelcomeMessage(CompanyData.getWelcomeMsgRequestDisabled());
                        }
                    }

                    // Welcome text locks the field so it is sent as built; stored text is editable
                    // only when free-form text is enabled.
                    if (position >= CompanyData.getMessages().size()) {
                        messageEditText.setEnabled(false);
                    } else {
                        messageEditText.setEnabled(CompanyData.isEnableYellowBoxFreeformText());
                    }

                    messageEditText.clearComposingText();

                    messageText = messageText == null ? "" : messageText;
                    // The cap is raised before setText so the LengthFilter does not cut the text.
                    // Example: a 420-character message sets the cap to 420, while a 120-character
                    // one keeps 300. A null message is treated as empty.
                    updateMessageFilter(Math.max(messageText.length(), MESSAGE_MAX_LENGTH));
                    messageEditText.setText(messageText);
                    // Places the cursor after the inserted text.
                    messageEditText.setSelection(messageText.length());


                });

                // This value is only logged. It uses isEnableCarRequest and the raw template
                // without placeholders, so it can differ from the text the button inserts.
                String message = "";
                if (i < CompanyData.getMessages().size()) {
                    message = ((ModelMessage) CompanyData.getMessages().get(i)).getMessage();
                } else {
                    if (CompanyData.isEnableCarRequest())
                        message = CompanyData.getWelcomeMsg();
                    else
                        message = CompanyData.getWelcomeMsgRequestDisabled();
                }
                Log.v(TAG, "message:" + message);

                messagesGridView.addView(btn);
            }
        }
        Utils.textViewGradient((TextView) view.findViewById(R.id.storedTextView));
        Utils.textViewGradient((TextView) view.findViewById(R.id.enterTextView));


        spinner = view.findViewById(R.id.spinner);
        // Создаем адаптер для spinner
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, methodTypeName);
        // Указываем формат отображения списка
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_page_car_item);

        // Применяем адаптер к spinner
        spinner.setAdapter(spinnerAdapter);

        // A single-car dialog hides the category spinner and shows the conversation panel only
        // when the yellow box is enabled.
        if (PageCarFragment.carId != null) {
            spinner.setVisibility(View.GONE);

            if (!CompanyData.isEnableYellowBox()) {
                ((RelativeLayout) lvMessages.getParent()).setVisibility(View.GONE);
            } else {
                ((RelativeLayout) lvMessages.getParent()).setVisibility(View.VISIBLE);
            }
        } else {
            // With a car list the recipients are fixed, so the spinner is hidden; without one the
            // spinner stays for choosing a category. The conversation panel is hidden in both
            // cases.
            if (carList != null && carList.size() > 0) {
                spinner.setVisibility(View.GONE);
            }
            ((RelativeLayout) lvMessages.getParent()).setVisibility(View.GONE);
        }

        if (savedInstanceState != null) {
            // Restores the category saved under "method" in onSaveInstanceState.
            spinner.setSelection(savedInstanceState.getInt("method"));
        }

        buttonSend = view.findViewById(R.id.sendButton);
        // Disabled until the watcher sees text.
        buttonSend.setEnabled(false);
        btClose = view.findViewById(R.id.btControls);
        // Closing with ticketState 1 dismisses the car message and closes an active search; in
        // every other case an active search is rerun. The keyboard is hidden on a smartphone
        // before the dialog is removed.
        btClose.setOnClickListener(v -> {
            if (CompanyData.getCarById(PageCarFragment.carId) != null && CompanyData.getCarById(PageCarFragment.carId).ticketState == 1) {
                onDismissMessage();
                if (MainScreenActivity._instance != null && CompanyData.isSearch()) {
                    MainScreenActivity._instance.closeSearch();
                }
            } else {
                if (MainScreenActivity._instance != null && CompanyData.isSearch()) {
                    MainScreenActivity._instance.executeSearch();
                }
            }

            if (MainScreenActivity.smartphone && getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
            }
            getFragmentManager().popBackStack();
            getFragmentManager().beginTransaction().remove(this).commit();
        });


        // With no single car, shared mode with more than one active employee and no PIN opens the
        // PIN screen, and sending resumes in onActivityResult. Otherwise a car list goes to
        // SendSMSForCars, or SendSMS gets a null car and the spinner's method code.
        buttonSend.setOnClickListener(v -> {
            if (carId == null) {
                final ArrayList<ModelEmployee> activeEmployee = CompanyData.getActiveEmployees();
                if (CompanyData.getIsSharedMode() && activeEmployee.size() > 1 && TextUtils.isEmpty(pin)) {
                    Intent validatePinIntent = new Intent(getActivity(), ValidatePINActivity.class);
                    validatePinIntent.putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
                    startActivityForResult(validatePinIntent, VALIDATE_PIN_ACTIVITY_REQUEST_CODE);
                } else {
                    if (carList != null && carList.size() > 0) {
                        new SendSMSForCars(callback, carList, messageEditText.getText().toString(), pin).execute();
                        getFragmentManager().popBackStack();
                        getFragmentManager().beginTransaction().remove(this).commit();
                    } else {
                        new SendSMS(callback, null, messageEditText.getText().toString(),
                                methodTypeValue[spinner.getSelectedItemPosition()], pin).execute();
                        getFragmentManager().popBackStack();
                        getFragmentManager().beginTransaction().remove(this).commit();
                    }
                }
            } else {
                // A single-car reply is sent as "ResponseToClient". carId must parse as a decimal
                // long, because Long.valueOf throws NumberFormatException otherwise.
                new SendSMS(callback, Long.valueOf(carId), messageEditText.getText().toString(), "ResponseToClient", pin)
                        .execute();
                buttonSend.setEnabled(false);
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(this).commit();
            }

            // Runs on every path, including the one that has just opened the PIN screen.
            if (MainScreenActivity._instance != null && CompanyData.isSearch()) {
                MainScreenActivity._instance.closeSearch();
            }
        });
        // A restored bundle supplies the saved conversation, so the load below is skipped.
        if (savedInstanceState != null) {
            listMessages = savedInstanceState.getParcelableArrayList(KEY_EXTRA_LIST_MESSAGES);
        }
        // Loads from the server only when no task exists and no saved list exists; a saved list is
        // shown directly through the success callback.
        if (taskGetCarMessages == null && listMessages == null) {
            taskGetCarMessages = new GetCarMessages(this, carId);
            taskGetCarMessages.execute();
        } else {
            if (listMessages != null) {
                onGetCarMessagesSuccess(listMessages);
            }
        }

        // A new dialog follows the free-form setting; a restored one reuses its saved enabled
        // state. Because this runs after the restored list is shown, the saved state wins over the
        // customer-message check.
        if (savedInstanceState == null) {
            messageEditText.setEnabled(CompanyData.isEnableYellowBoxFreeformText());
        } else {
            messageEditText.setEnabled(savedInstanceState.getBoolean(KEY_FIELD_ENABLED));
        }

        return view;
    }

    /**
     * Replaces every input filter with a single LengthFilter at the new cap and refreshes the
     * counter. A LengthFilter checks only new edits and leaves text already in the box unchanged.
     */
    private void updateMessageFilter(int shouldLimitMessageMaxLength) {
        messageMaxLength = shouldLimitMessageMaxLength;

        messageEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(messageMaxLength)});
        int currentLength = messageEditText.getText().toString().length();
        lengthTextView.setText(currentLength + "/" + messageMaxLength);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK sends. A non-empty returned PIN replaces the stored one; an empty one
        // lets the send go ahead with the previous pin, which may be null. On cancel nothing is
        // sent and the dialog stays open.
        switch (requestCode) {
            case VALIDATE_PIN_ACTIVITY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    String pinString = data.getStringExtra("INTENT_EXTRA_PIN_STRING");
                    if (!TextUtils.isEmpty(pinString)) {
                        pin = pinString;
                    }
                    Log.v("ValidatePin", "VALIDATE_PIN_ACTIVITY_REQUEST_CODE pin:" + pin);
                    if (carList != null && carList.size() > 0) {
                        new SendSMSForCars(callback, carList, messageEditText.getText().toString(), pin).execute();
                        getFragmentManager().popBackStack();
                        getFragmentManager().beginTransaction().remove(this).commit();
                    } else {
                        new SendSMS(callback, null, messageEditText.getText().toString(),
                                methodTypeValue[spinner.getSelectedItemPosition()], pin).execute();
                        getFragmentManager().popBackStack();
                        getFragmentManager().beginTransaction().remove(this).commit();
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        // Puts back the spinner that onSaveInstanceState detached, as the second-to-last child.
        // Example: with 4 children it goes in at index 3.
        if (spinner != null && spinner.getParent() == null) {
            sms_cont.addView(spinner, sms_cont.getChildCount() - 1);
        }

        // Clears focus and hides the keyboard in a posted runnable, which runs once the view has a
        // window token. Any exception, such as a null activity, is only printed.
        messageEditText.clearFocus();
        messageEditText.post(() -> {
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        super.onResume();
    }

    public interface SearchCallback {
        void onSearch(String text);
    }

    /**
     * Expects listMessages to be set, as it is in onGetCarMessagesSuccess just before this is
     * called.
     */
    public boolean anyMessagesFromCustomer() {
        for (final ModelCarMessage message : listMessages) {
            if (message.getMessageType() == ModelCarMessage.MessageType.CUSTOMER) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onGetCarMessagesPreExecute() {

    }

    @Override
    public void onGetCarMessagesSuccess(ArrayList<ModelCarMessage> carMessagesList) {
        // Stores the list so it can be saved with instance state and checked for customer
        // messages.
        listMessages = carMessagesList;

        // A customer message enables the field even when free-form text is disabled; it never
        // disables it here.
        if (anyMessagesFromCustomer()) {
            messageEditText.setEnabled(true);
        }

        // The last argument tells the adapter whether the car's ticketState is 1.
        messageAdapter = new CarMessageAdapter(
                getActivity(), carMessagesList,
                this, CompanyData.getCarById(carId) != null && CompanyData.getCarById(carId).ticketState == 1
        );
        lvMessages.setAdapter(messageAdapter);
        // Scrolls to the newest message, the last item.
        lvMessages.setSelection(carMessagesList.size() - 1);
        if (MainScreenActivity.smartphone && carMessagesList.size() > 0) {
            lvMessages.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
        // Replaces the loading text with the no-messages text once loading has finished.
        loading.setText(getString(R.string.no_messages));
        // Shows the panel when messages exist or the yellow box is enabled, which can reveal it
        // even in a group dialog if messages came back.
        if (carMessagesList.size() > 0 || CompanyData.isEnableYellowBox()) {
            ((RelativeLayout) lvMessages.getParent()).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onGetCarMessagesError(ModelError modelError) {

    }

    @Override
    public void onDismissMessage() {
        // Passes MainScreenActivity._instance, not this fragment, as the first argument.
        new DismissCarMessage(MainScreenActivity._instance, carId).execute();
    }

    @Override
    public void onDismissCarMessagesPreExecute() {
        // Blocks the screen with a progress dialog while a dismissal is in flight.
        Utils.showProgressDialog(getActivity(), getString(R.string.dismissing_message),
                getString(R.string.please_wait));
    }

    @Override
    public void onDismissCarMessagesSuccess(ArrayList<ModelCarMessage> carMessagesList) {
        // Hides the progress dialog; the returned list is not used here.
        Utils.hideProgressDialog(getActivity());
    }

    @Override
    public void onDismissCarMessagesError(ModelError modelError) {
        // Hides the progress dialog and reports the failure only as a short error toast.
        Utils.hideProgressDialog(getActivity());
        ValetToast.Companion.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the spinner position, the conversation and the field's enabled state; onCreateView
        // and onResume read them back.
        outState.putInt("method", spinner.getSelectedItemPosition());
        outState.putParcelableArrayList(KEY_EXTRA_LIST_MESSAGES, listMessages);
        if (sms_cont != null) {
            // The spinner is detached here and reattached in onResume.
            sms_cont.removeView(spinner);
        }
        outState.putBoolean(KEY_FIELD_ENABLED, messageEditText.isEnabled());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {

        // Matches the registration in onCreate.
        messageReceiver.unregister(getActivity());

        super.onDestroy();
    }

    @Override
    public void onSendSMSPreExecute() {
        // Forwarded unchanged to the caller's callback.
        callback.onSendSMSPreExecute();
    }

    @Override
    public void onSendSMSSuccess() {
        // Success is forwarded only for group sends; a single-car send reloads its own
        // conversation instead.
        if (carId == null) {
            callback.onSendSMSSuccess();
        }

        taskGetCarMessages = new GetCarMessages(this, carId);
        taskGetCarMessages.execute();

        // Clearing the text makes the watcher disable Send, so the next line must come after this
        // one to enable it again.
        messageEditText.setText("");
        buttonSend.setEnabled(true);
    }

    @Override
    public void onSendSMSServerError(int errorCode) {
        // Re-enables Send so the user can retry, then forwards the code.
        buttonSend.setEnabled(true);
        callback.onSendSMSServerError(errorCode);
    }

    /**
     * Returns the template unchanged when the car is not found; otherwise applies each placeholder
     * in enum order. Example: "Ticket #TICKETNO##CR#" for ticket 123 becomes "Ticket 123" followed
     * by a newline. replaceAll treats '$' and '\' in an inserted value as replacement syntax
     * rather than plain text.
     */
    private String composeWelcomeMessage(String welcomeMessage) {
        CarData carData = CompanyData.getCarById(carId);
        if (carData == null) {
            return welcomeMessage;
        }

        for (REPLACEMENT_MESSAGE replacementMessage : REPLACEMENT_MESSAGE.values()) {
            welcomeMessage = replacementMessage.replace(carData, welcomeMessage);
        }

        return welcomeMessage;
    }

    /**
     * Each constant pairs a placeholder token with the value that replaces it for a given car.
     */
    private enum REPLACEMENT_MESSAGE {
        TICKET_NO {
            @Override
            public String replace(final CarData carData, final String message) {
                final String ticketNo = carData.getTicketNo();
                return message.replaceAll(getReplacement(), ticketNo);
            }

            @Override
            public String getReplacement() {
                return "#TICKETNO#";
            }
        },
        VALET_LINK {
            @Override
            public String replace(final CarData carData, final String message) {
                // Builds the link from the valet-list base, then "c/" or "ac/" depending on
                // whether car requests are currently enabled, then the car's GUID and a trailing
                // space.
                final String valetLink =
                        CompanyData.getLinkForValetList()
                                + (CompanyData.isCurrentEnableCarRequest() ? "c/" : "ac/")
                                + carData.getValetLinkGuid() + ' ';
                return message.replaceAll(getReplacement(), valetLink);
            }

            @Override
            public String getReplacement() {
                return "#VALETLINK#";
            }
        },
        AMOUNT {
            @Override
            public String replace(final CarData carData, final String message) {
                // Inserts the car's total amount formatted by PriceUtils.
                final String amount = PriceUtils.INSTANCE.priceToDisplay(carData.getAmountTotal());
                return message.replaceAll(getReplacement(), amount);
            }

            @Override
            public String getReplacement() {
                return "#AMOUNT#";
            }
        },
        NEW_LINE {
            @Override
            public String replace(final CarData carData, final String message) {
                // Turns each #CR# token into a line break.
                return message.replaceAll(getReplacement(), "\n");
            }

            @Override
            public String getReplacement() {
                return "#CR#";
            }
        };

        public abstract String replace(final CarData carData, final String message);

        public abstract String getReplacement();
    }
}

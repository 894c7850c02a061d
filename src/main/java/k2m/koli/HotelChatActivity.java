/*
 * Runs the hotel chat screen. It loads the message history into a list, pulls older pages on
 * swipe-to-refresh, fetches newer messages when a new-message broadcast arrives, and sends typed
 * text. Background tasks report to the callback interfaces this activity implements; older pages
 * report to an anonymous callback instead. Each successful load or send marks the chat as read up
 * to the current hotel UTC time. The broadcast receiver is registered in onCreate and unregistered
 * in onDestroy, which also clears the company's new-message flag.
 */
package k2m.koli;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import k2m.koli.broadcast.HotelChatNewMessageReceiver;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelHotelChatMessage;
import k2m.koli.task.GetHotelChatHistory;
import k2m.koli.task.GetHotelChatMessages;
import k2m.koli.task.MarkHotelChatAsRead;
import k2m.koli.task.SendHotelChatMessage;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.HotelChatAdapter;
import k2m.koli.utils.OnOneClickListener;
import k2m.koli.utils.Utils;

public class HotelChatActivity extends MainFragmentActivity implements
        GetHotelChatHistory.GetHotelChatHistoryCallback,
        SendHotelChatMessage.SendHotelChatMessageCallback {

    private final static String TAG = HotelChatActivity.class.getSimpleName();

    private ListView lvMessages;
    private EditText etMessage;
    private ImageButton btSendMessage;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Replaced by a fresh adapter on the first history load, so code reads it from this field each
     * time instead of holding a reference.
     */
    private HotelChatAdapter hotelChatAdapter;

    /*
     * We need to register it because we could be on chat activity while new
     * message is coming
     */
    private HotelChatNewMessageReceiver hotelChatNewMessageReceiver = new HotelChatNewMessageReceiver() {

        @Override
        public void onNewHotelMessage() {
            // Clears the flag and broadcasts a reset so other screens drop their new-message
            // indicator, since the message is shown here.
            CompanyData.setNewHotelMessage(false);

            HotelChatNewMessageReceiver.sendHotelChatResetNewMessageBroadcast(HotelChatActivity.this);

            Log.v(TAG, "new Message");
            getNewerMessages();
        }

        @Override
        public void onResetNewMessage() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy; without that call the activity would keep receiving
        // broadcasts after it is gone.
        hotelChatNewMessageReceiver.register(this);

        setTheme(Config.getTheme());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_hotel_chat);

        if (MainScreenActivity.smartphone) {
            // Phones are locked to portrait, except on Android 8.0 (API 26), where the orientation
            // is left unrequested.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        if (Config.getTheme() == R.style.Theme_Dark) {
            TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
            Utils.textViewGradient(txtHeader);
       }

        lvMessages = (ListView) findViewById(R.id.lvMessages);
        etMessage = (EditText) findViewById(R.id.messageEditText);
        btSendMessage = (ImageButton) findViewById(R.id.btSend);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeToRefreshLayout);
        swipeRefreshLayout.setColorScheme(R.color.connecting, R.color.connecting, R.color.connecting, R.color.connecting);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getOlderMessages();
            }
        });
        etMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's Send action sends; returning false for other actions leaves
                // them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    handled = true;
                }
                return handled;
            }
        });

        // Starts empty so getCount is 0 until the first history arrives, which is the signal
        // onGetHotelChatHistorySuccess uses to swap in the loaded list.
        hotelChatAdapter = new HotelChatAdapter(this, new ArrayList<ModelHotelChatMessage>());
        lvMessages.setAdapter(hotelChatAdapter);

        btSendMessage.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                sendMessage();
            }
        });

        new GetHotelChatHistory(this, this).execute();
    }

    public void getOlderMessages() {

        // Passes the id of the oldest shown message, or 0 when the list is empty. Returned
        // messages are inserted at index 0 from the last one back, so their order is kept at the
        // top. For example, [A, B, C] inserts C, then B, then A, giving A, B, C followed by the
        // old messages.
        new GetHotelChatHistory(new GetHotelChatHistory.GetHotelChatHistoryCallback() {

            @Override
            public void onGetHotelChatHistoryPreExecute() {

            }

            @Override
            public void onGetHotelChatHistorySuccess(List<ModelHotelChatMessage> messages) {
                swipeRefreshLayout.setRefreshing(false);

                if (messages != null && messages.size() > 0) {
                    ModelHotelChatMessage first = hotelChatAdapter.getFirst();

                    for (int i = messages.size() - 1; i >= 0; i--) {
                        if (!hotelChatAdapter.containsMessage(messages.get(i))) {
                            hotelChatAdapter.addMessage(messages.get(i), 0);
                        }
                    }

                    hotelChatAdapter.notifyDataSetChanged();

                    // Scrolls to the message that was on top before the insert, so the reader
                    // keeps their place.
                    int firstMessagePosition = hotelChatAdapter.indexOf(first);

                    lvMessages.smoothScrollToPosition(firstMessagePosition);
                }
            }

            @Override
            public void onGetHotelChatHistoryError(ModelError modelError) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, this, hotelChatAdapter.getCount() == 0 ? 0 : hotelChatAdapter.getFirst().getId()).execute();
    }

    public void close(View v) {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        this.finish();
    }

    public void sendMessage() {
        if (etMessage.getText().length() > 0) {
            new SendHotelChatMessage(etMessage.getText().toString(), this, this).execute();
        }
    }

    /**
     * With nothing shown it loads the history again; otherwise it asks for messages after the
     * newest one's creation time, passing a new Date so the task gets its own instance.
     */
    public void getNewerMessages() {
        if (hotelChatAdapter.getCount() == 0) {
            new GetHotelChatHistory(this, this).execute();
        } else {
            new GetHotelChatMessages(this, new Date(hotelChatAdapter.getLast().getDateCreated().getTime()), this).execute();
        }
    }

    @Override
    public void onGetHotelChatHistorySuccess(List<ModelHotelChatMessage> messages) {
        CompanyData.setNewHotelMessage(false);

        // The first load uses the returned list directly. Later loads append only messages not
        // already present, at the end of the list.
        if (hotelChatAdapter.getCount() == 0) {
            hotelChatAdapter = new HotelChatAdapter(this, messages);
            lvMessages.setAdapter(hotelChatAdapter);
        } else {
            for (ModelHotelChatMessage modelHotelChatMessage : messages) {
                if (!hotelChatAdapter.containsMessage(modelHotelChatMessage)) {
                    hotelChatAdapter.addMessage(modelHotelChatMessage);
                }
            }

            hotelChatAdapter.notifyDataSetChanged();
        }

        // Marks the chat read up to now after every history load.
        new MarkHotelChatAsRead(DateUtils.getHotelFormattedDateUtc()).execute();
    }

    @Override
    public void onGetHotelChatHistoryError(ModelError modelError) {
    }

    @Override
    public void onGetHotelChatHistoryPreExecute() {

    }

    @Override
    public void onSendHotelChatMessageSuccess(ModelHotelChatMessage message) {
        // The input is cleared only on success, so the typed text stays for a retry after an
        // error.
        etMessage.setText("");
        hotelChatAdapter.addMessage(message);
        hotelChatAdapter.notifyDataSetChanged();

        new MarkHotelChatAsRead(DateUtils.getHotelFormattedDateUtc()).execute();
    }

    @Override
    public void onSendHotelChatMessageError(ModelError modelError) {
        // Shows the server error code in a dialog; the message is not added to the list.
        new CustomDialogFragment(1, modelError.getCode()).show(getSupportFragmentManager(), "CustomDialogFragment");

    }

    @Override
    public void onDestroy() {
        // The flag is cleared, the receiver removed, and a reset broadcast sent before
        // super.onDestroy, so other screens do not show a message that was already seen here.
        CompanyData.setNewHotelMessage(false);

        hotelChatNewMessageReceiver.unregister(this);

        HotelChatNewMessageReceiver.sendHotelChatResetNewMessageBroadcast(this);

        super.onDestroy();
    }
}

/*
 * Shows the message thread for one car in a dialog-styled screen, and lets the user reply by SMS
 * or dismiss the car's messages. The car id comes from the launching intent through the nested
 * intent class, and the message list is fetched by a GetCarMessages task unless it was restored
 * from saved state. Every task reports back through the callback methods here. A load error closes
 * the screen. Sending and dismissing each show a progress dialog before they start, close the
 * screen on success, and leave it open with an error toast on failure.
 */
package k2m.koli.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import k2m.koli.CompanyData;
import k2m.koli.MainFragmentActivity;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.model.ModelCarMessage;
import k2m.koli.model.ModelError;
import k2m.koli.task.DismissCarMessage;
import k2m.koli.task.GetCarMessages;
import k2m.koli.task.SendSMS;
import k2m.koli.utils.CarMessageAdapter;
import k2m.koli.utils.Config;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

public class ShowMessageFragment  extends MainFragmentActivity implements GetCarMessages.GetCarMessagesCallback, CarMessageAdapter.CarMessageAdapterCallback, DismissCarMessage.DismissCarMessagesCallback, SendSMS.SendSMSCallback {

    private static final String TAG = ShowMessageFragment.class.getSimpleName();

    public static final String KEY_EXTRA_CAR_ID = "KEY_EXTRA_CAR_ID";
    private static final String KEY_EXTRA_LIST_MESSAGES = "KEY_EXTRA_LIST_MESSAGES";

    /**
     * Holds the loaded messages. It stays null until the first load succeeds, and it is saved
     * across recreation.
     */
    private ArrayList<ModelCarMessage> listMessages;
    private ListView lvMessages;
    public static DimDialogFragment dimDialog;

    private String carId;

    private GetCarMessages taskGetCarMessages;


    private EditText etMessage;
    private Button btSend;

    private LinearLayout llLoading;

    private RelativeLayout rlMessages;

    private CarMessageAdapter messageAdapter;

    /**
     * Keeps Send enabled only while the reply field is non-empty. It reads btSend when the text
     * changes, and by then onCreate has assigned it.
     */
    private TextWatcher messageTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() == 0)
                btSend.setEnabled(false);
            else
                btSend.setEnabled(true);

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog theme and the no-title feature must both be applied before setContentView
        // inflates the layout; a window feature requested after that throws.
        setTheme(Config.getThemeDialog());
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Locks portrait only on smartphones, and leaves orientation free on Android 8.0 (API 26).
        if (MainScreenActivity.smartphone && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.show_message);

        if (Config.getTheme() == R.style.Theme_Dark) {
            TextView tvTitle = findViewById(R.id.tvSpotFilterTitle);
            Utils.textViewGradient(tvTitle);
        }

        Utils.setHeader(findViewById(R.id.header), 0, getString(R.string.header_messages));
        // A restored list lets the screen skip the network fetch after a rotation.
        if (savedInstanceState != null) {
            listMessages = savedInstanceState.getParcelableArrayList(KEY_EXTRA_LIST_MESSAGES);
        }

        lvMessages = findViewById(R.id.lvMessages);
        rlMessages = findViewById(R.id.rlMessages);
        llLoading = findViewById(R.id.llLoading);

        etMessage = findViewById(R.id.etMessage);
        etMessage.addTextChangedListener(messageTextWatcher);
        btSend = findViewById(R.id.btSend);
        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // carId is read when the button is clicked, so its assignment later in onCreate is
                // in place by then. The text is sent as typed.
                new SendSMS(ShowMessageFragment.this, Long.parseLong(carId), etMessage.getText().toString(), "ResponseToClient").execute();
            }
        });

        carId = ShowMessageFragmentIntent.getCarId(getIntent());

        // In a fresh instance taskGetCarMessages is always null, so this check comes down to
        // whether a list was restored. With no list the fetch runs and llLoading stays up until
        // the success callback.
        if (taskGetCarMessages == null && listMessages == null) {
            taskGetCarMessages = new GetCarMessages(this, carId);
            taskGetCarMessages.execute();
        } else {
            // A restored list is rendered directly through the same success path.
            if (listMessages != null) {
                onGetCarMessagesSuccess(listMessages);
            }
        }

        ImageView ivAvatar = findViewById(R.id.ivAvatar);
        ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void setResultAndFinish(String dismissedCarId) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(KEY_EXTRA_CAR_ID, carId);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onGetCarMessagesPreExecute() {

    }

    @Override
    public void onGetCarMessagesSuccess(ArrayList<ModelCarMessage> listMessages) {
        this.listMessages = listMessages;

        // The last argument is true only when CompanyData knows the car and its ticketState is 1.
        // The activity is passed as the adapter callback, so a dismiss in the list arrives at
        // onDismissMessage.
        messageAdapter = new CarMessageAdapter(this, listMessages, this, CompanyData.getCarById(carId) != null && CompanyData.getCarById(carId).ticketState == 1);
        lvMessages.setAdapter(messageAdapter);

        llLoading.setVisibility(View.GONE);
        rlMessages.setVisibility(View.VISIBLE);

        // Scrolls to the newest entry. For example, 5 messages select position 4.
        lvMessages.setSelection(listMessages.size()-1);
    }

    @Override
    public void onGetCarMessagesError(ModelError error) {
        // A failed load closes the screen rather than showing an empty thread.
        ValetToast.Companion.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onDismissMessage() {
        // Dismisses by car id, not by a single message. The outcome arrives in the three dismiss
        // callbacks below.
        new DismissCarMessage(this, carId).execute();
    }

    @Override
    public void onDismissCarMessagesPreExecute() {
        Utils.showProgressDialog(this, getString(R.string.dismissing_message), getString(R.string.please_wait));
    }

    @Override
    public void onDismissCarMessagesSuccess(ArrayList<ModelCarMessage> list) {
        Utils.hideProgressDialog(this);
        finish();
    }

    @Override
    public void onDismissCarMessagesError(ModelError error) {
        Utils.hideProgressDialog(this);
        ValetToast.Companion.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSendSMSPreExecute() {
        Utils.showProgressDialog(this, getString(R.string.sending_message), getString(R.string.please_wait));
    }

    @Override
    public void onSendSMSSuccess() {
        Utils.hideProgressDialog(this);
        finish();

    }

    @Override
    public void onSendSMSServerError(int errorCode) {
        Utils.hideProgressDialog(this);
        ValetToast.Companion.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Intent that opens this screen with the car id under KEY_EXTRA_CAR_ID. getCarId reads that
     * extra from any intent and returns null when it is absent.
     */
    public static class ShowMessageFragmentIntent extends Intent {

        public ShowMessageFragmentIntent(Context packageContext, String carId) {
            super(packageContext, ShowMessageFragment.class);

            putExtra(KEY_EXTRA_CAR_ID, carId);
        }

        public static String getCarId(Intent intent) {
            return intent.getStringExtra(KEY_EXTRA_CAR_ID);
        }
    }

    /**
     * The View parameter matches the signature Android needs for click handlers named in layout
     * XML.
     */
    public void Exit(View view) {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves null if the load has not finished yet, so after recreation listMessages is null
        // and the fetch runs again.
        outState.putParcelableArrayList(KEY_EXTRA_LIST_MESSAGES, listMessages);
    }

}

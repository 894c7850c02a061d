/*
 * Shows a dialog-style screen for writing a text message of up to 300 characters. It sends the
 * message to one car when the intent carries a car id, or to a group chosen by a status category
 * in a spinner. Stored company messages become buttons that fill in the text box. The car's
 * message history is fetched with GetCarMessages and listed through a CarMessageAdapter, whose
 * dismiss callback starts DismissCarMessage. The spinner is detached when state is saved and put
 * back in onResume.
 */
package k2m.koli;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import k2m.koli.model.ModelCarMessage;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelMessage;
import k2m.koli.task.DismissCarMessage;
import k2m.koli.task.GetCarMessages;
import k2m.koli.task.SendSMS;
import k2m.koli.utils.CarMessageAdapter;
import k2m.koli.utils.MessageAdapter;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

public class TextCarActvity extends MainFragmentActivity implements
		SendSMS.SendSMSCallback, GetCarMessages.GetCarMessagesCallback,
		CarMessageAdapter.CarMessageAdapterCallback,
		DismissCarMessage.DismissCarMessagesCallback {

	private static final String TAG = TextCarActvity.class.getSimpleName();
	private LinearLayout messagesGridView;
    private Button buttonSend;
    private EditText messageEditText;
    private LinearLayout sms_cont;
    private GetCarMessages taskGetCarMessages;
    private CarMessageAdapter messageAdapter;
    private TextView lengthTextView;
    private Spinner spinner;
    /**
     * Each instance reads this field from its own intent in onCreate, and null means a group
     * send.
     */
    private String carId;
    /**
     * The same limit drives the input's LengthFilter and the counter's denominator.
     */
    private final int messageMaxLength = 300;
    private ImageView btClose;
    private ArrayList<ModelCarMessage> listMessages;
    private ListView lvMessages;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Read before the views are set up, because the spinner's visibility and the send path
		// both depend on it.
		carId = TextCarActivityIntent.getCarId(this.getIntent());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sms_dialog);
        sms_cont = (LinearLayout) findViewById(R.id.container);

        final View header = findViewById(R.id.header);
		Utils.setHeader(header, 0, getString(R.string.page_car));

		messageEditText = (EditText) findViewById(R.id.messageEditText);
		messageEditText
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						messageMaxLength) });
		messageEditText.addTextChangedListener(lengthWatcher);

		lvMessages = (ListView) findViewById(R.id.lvMessages);
        // Without stored messages the whole stored-messages section is hidden and no buttons are
        // made.
        if (CompanyData.getMessages().size() != 0) {

		messagesGridView = (LinearLayout) findViewById(R.id.messagesGridView);

		new MessageAdapter(this);
		Log.v(TAG, "message: size:" + CompanyData.getMessages().size());
		for (int i = 0; i < CompanyData.getMessages().size(); i++) {
			Button button = new Button(this);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 2, 0, 2);
			button.setLayoutParams(params);

			button.setText(CompanyData.getMessages().get(i).getMessage());
			button.setBackgroundResource(R.drawable.gridview_transfer);
			button.setTextColor(getResources().getColor(R.color.car_info));
			// The listener looks the message up by this index when clicked, so it gets whatever
			// message sits at that position at click time.
			final int position = i;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String msg = CompanyData.getMessages().get(position)
							.getMessage();
					// Clearing the composing text first stops an IME span from carrying over, and
					// setSelection puts the cursor after the inserted text.
					messageEditText.clearComposingText();
					messageEditText.setText(msg);
					messageEditText.setSelection(msg.length());
				}
			});
			Log.v(TAG,
					"message:"
							+ CompanyData.getMessages().get(i).getMessage());
			messagesGridView.addView(button);

		}
     } else {
    	 findViewById(R.id.stored_messages).setVisibility(View.GONE);
     }     

		Utils.textViewGradient((TextView) findViewById(R.id.storedTextView));
		Utils.textViewGradient((TextView) findViewById(R.id.enterTextView));

		lengthTextView = (TextView) findViewById(R.id.lengthTextView);
		spinner = (Spinner) findViewById(R.id.spinner);
		// Spinner positions match methodTypeValue indices, and the send handler uses that match to
		// turn the chosen label into the value sent.
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, methodTypeName);
		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);
		// A single-car send always uses "ResponseToClient", so no category is offered.
		if (carId != null) {
			spinner.setVisibility(View.GONE);
		}

		if (savedInstanceState != null) {
			// Restores the position that onSaveInstanceState stored under "method".
			spinner.setSelection(savedInstanceState.getInt("method"));
		}

		buttonSend = (Button) findViewById(R.id.sendButton);
		// Stays disabled until lengthWatcher sees non-empty text.
		buttonSend.setEnabled(false);

		btClose = (ImageView) findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden before closing only when MainScreenActivity.smartphone is
				// set.
				if (MainScreenActivity.smartphone) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							messageEditText.getWindowToken(), 0);
				}
				finish();
			}
		});

		buttonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Group send: the car is null and the method is the value at the spinner's
				// position, so position 1 sends "CurrentlyRequested".
				if (carId == null) {
					String message = messageEditText.getText().toString();
					String method = methodTypeValue[spinner
							.getSelectedItemPosition()];
					SendSMS taskSendSMS = new SendSMS(TextCarActvity.this,
							null, message, method);
					taskSendSMS.execute();
				} else {
					SendSMS taskSendSMS = new SendSMS(TextCarActvity.this,
							Long.valueOf(carId), messageEditText.getText()
									.toString(), "ResponseToClient");
					taskSendSMS.execute();
				}
				// The screen closes right after the task starts; the SendSMS callbacks do nothing,
				// so no result is shown here.
				finish();
			}
		});

		// Posted so the call runs once the view has a window token.
		messageEditText.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
			}
		});

		// On a new instance both fields are null, so the history is fetched; the other branch
		// hands an already-loaded list straight to the success handler.
		if (taskGetCarMessages == null && listMessages == null) {
			taskGetCarMessages = new GetCarMessages(this, carId);
			taskGetCarMessages.execute();
		} else {
			if (listMessages != null) {
				onGetCarMessagesSuccess(listMessages);
			}
		}
	}

    /**
     * Pairs the constructor with getCarId, so the extra key is used in one place only; a null
     * carId selects a group send.
     */
    public static class TextCarActivityIntent extends Intent {
		private static final String KEY_EXTRA_CAR_ID = "KEY_EXTRA_CAR_ID";

		public TextCarActivityIntent(Context context, String carId) {
			super(context, TextCarActvity.class);
			putExtra(KEY_EXTRA_CAR_ID, carId);
		}

		public static String getCarId(Intent data) {
			return data.getStringExtra(KEY_EXTRA_CAR_ID);
		}
	}

	/**
	 * Labels shown in the spinner; each must stay at the same index as its entry in
	 * methodTypeValue.
	 */
	String[] methodTypeName = new String[] { "Currently Parked",
			"Currently Requested", "Currently Paid", "Recently Returned" };

	/**
	 * Values sent to SendSMS; adding a category means adding to both arrays at the same index.
	 */
	String[] methodTypeValue = new String[] { "CurrentlyParked",
			"CurrentlyRequested", "CurrentlyPaid", "RecentryReturned24" };

	private TextWatcher lengthWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Shows text like "12/300", using the same length that decides whether sending is
			// allowed.
			lengthTextView.setText(messageEditText.getText().toString().length()
					+ "/" + messageMaxLength);
			// the user's changed his text
			if (messageEditText.getText().toString().length() > 0) {
				buttonSend.setEnabled(true);
			} else {
				buttonSend.setEnabled(false);
			}
		}

	};

	@Override
	public void onSendSMSPreExecute() {
		// nothing
	}

	@Override
	public void onSendSMSSuccess() {
		// nothing
	}

	@Override
	public void onSendSMSServerError(int responceCode) {
		// nothing
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The position is stored before the spinner is detached.
		outState.putInt("method", spinner.getSelectedItemPosition());
		// detach the spinner while saving state; onResume puts it back
		if (sms_cont != null) {
			// Removing the spinner leaves its parent null, which is exactly what onResume checks
			// before adding it back.
			sms_cont.removeView(spinner);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (spinner != null && spinner.getParent() == null) {
			// Put back just before the container's last child.
			sms_cont.addView(spinner, sms_cont.getChildCount() - 1);
		}
		messageEditText.clearFocus();
		messageEditText.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
			}
		});
	}

	@Override
	public void onGetCarMessagesSuccess(ArrayList<ModelCarMessage> list) {
		// Cached so the reuse branch in onCreate can rebuild the list without fetching again.
		listMessages = list;
		messageAdapter = new CarMessageAdapter(
				TextCarActvity.this,
				list,
				this,
				((CompanyData.getCarById(carId) != null) && (CompanyData
						.getCarById(carId).ticketState == 1)));
		lvMessages.setAdapter(messageAdapter);
		// Selects the last entry; an empty list gives -1.
		lvMessages.setSelection(list.size() - 1);
	}

	@Override
	public void onGetCarMessagesPreExecute() {
		// nothing
	}

	@Override
	public void onGetCarMessagesError(ModelError me) {
		// nothing
	}

	@Override
	public void onDismissMessage() {
		// Called by the adapter; dismisses messages for this screen's carId.
		DismissCarMessage task = new DismissCarMessage(TextCarActvity.this,
				carId);
		task.execute();
	}

	@Override
	public void onDismissCarMessagesPreExecute() {
		Utils.showProgressDialog(TextCarActvity.this,
				"Dismissing message", "Please Wait");
	}

	@Override
	public void onDismissCarMessagesSuccess(ArrayList<ModelCarMessage> list) {
		Utils.hideProgressDialog(TextCarActvity.this);
		// The returned list is not used; the screen just closes.
		finish();
	}

	@Override
	public void onDismissCarMessagesError(ModelError me) {
		Utils.hideProgressDialog(TextCarActvity.this);
		// The screen stays open, so the user can try dismissing again.
		ValetToast.Companion.makeText(TextCarActvity.this, "Error", Toast.LENGTH_SHORT)
				.show();
	}
}

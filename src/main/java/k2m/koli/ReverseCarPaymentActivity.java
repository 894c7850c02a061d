/*
 * Dialog-styled screen for reversing one of a car's payments. Each reversible payment becomes a
 * button, enabled only while the message field has text and the payment id is non-zero. A click
 * sends ReverseCarPaymentTransaction with that message, the numeric car id and the pin from the
 * launching intent. Behaviour depends on carData. If the car is found in CompanyData, payments
 * come from it, a CarDataUpdateReceiver keeps the list fresh and the screen closes right after
 * sending. If not, GetCarPayment fetches the payments, the reversal shows a progress dialog, an
 * error dialog on failure, and the screen closes on success. The message and the payment list
 * survive recreation through the saved state.
 */
package k2m.koli;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import k2m.koli.broadcast.CarDataUpdateReceiver;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.task.GetCarPayment;
import k2m.koli.task.ReverseCarPaymentTransaction;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.Utils;

public class ReverseCarPaymentActivity extends MainFragmentActivity implements ReverseCarPaymentTransaction.ReverseCarPaymentTransactionCallback, GetCarPayment.GetCarPaymentCallback {

    private String TAG = ReverseCarPaymentActivity.class.getSimpleName();

    private LinearLayout llContent;
    private LinearLayout llTransaction;
    private LinearLayout llLoading;
    private LinearLayout llError;
    private EditText etMessage;

    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    private static final String KEY_TRANSACTIONS = "KEY_TRANSACTIONS";

    private CarData carData;
    private String carId;
    private ArrayList<ModelPaymentTransaction> carPaymentList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTheme(Config.getThemeDialog());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reverse_transaction);
        if (MainScreenActivity.smartphone && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (Config.getTheme() == R.style.Theme_Dark)
            Utils.textViewGradient((TextView) findViewById(R.id.tvTitle).findViewById(R.id.header_title));


        // The id stays a string here but is parsed with Long.parseLong on click, so it must be
        // numeric.
        carId = ReverseCarPaymentActivityIntent.getCarId(getIntent());

        llError = (LinearLayout) findViewById(R.id.llError);
        llContent = (LinearLayout) findViewById(R.id.llContent);
        llTransaction = (LinearLayout) findViewById(R.id.llTransaction);
        llLoading = (LinearLayout) findViewById(R.id.llLoading);

        etMessage = (EditText) findViewById(R.id.etMessage);
        etMessage.addTextChangedListener(watcherMessage);

        // Whether this is null selects the mode. Most callbacks below act only when carData is
        // null.
        carData = CompanyData.getCarById(carId);

        if (carData != null) {
            carPaymentList = carData.getPaymentTransactionCanReverse();
            generateTransactionList();
            // Buttons start disabled because the message field is still empty.
            enableTransactionButtons(false);
            // Registration is guarded by a flag, so the unconditional unregister in onDestroy does
            // nothing when this branch never ran.
            carDataUpdateReceiver.register(this);
        } else if (savedInstanceState == null) {
            // Fetches only on a fresh start. A recreated activity restores its saved list below
            // instead.
            new GetCarPayment(carId, this, "111111", new CarData()).execute();
        }

        // The saved list is used only in fetch mode, and a new fetch starts only when no list was
        // saved, for example because the first fetch had not finished yet.
        if (savedInstanceState != null) {
            if (carData == null) {
                carPaymentList = savedInstanceState.getParcelableArrayList(KEY_TRANSACTIONS);
                if (carPaymentList == null)
                    new GetCarPayment(carId, this, "111111", new CarData()).execute();
                else
                    generateTransactionList();
            }
            // setText fires watcherMessage, which re-enables the buttons built above when the
            // restored message is non-empty. That is why the list is generated first.
            etMessage.setText(savedInstanceState.getString(KEY_MESSAGE));
        }
    }

    @Override
    protected void onDestroy() {
        carDataUpdateReceiver.unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_MESSAGE, etMessage.getText().toString());
        // May store null while a fetch is pending. On restore that null triggers a new fetch.
        outState.putParcelableArrayList(KEY_TRANSACTIONS, carPaymentList);
    }

    private CarDataUpdateReceiver carDataUpdateReceiver = new CarDataUpdateReceiver() {

        // Tracks registration so that register and unregister are each done at most once in a row.
        boolean registered = false;

        @Override
        public void onCarDataUpdatePreExecute(String intentCarId) {
            Log.v(TAG, "onCarDataUpdatePreExecute");
        }

        @Override
        public void onCarDataUpdateSuccess(String intentCarId) {
            Log.v(TAG, "onCarDataUpdateSuccess");
            // Broadcasts for other cars are ignored.
            if (carId.equals(intentCarId)) {
                CarData carData = CompanyData.getCarByIdAllCars(intentCarId);
                if (carData != null && carData.getPaymentList() != null) {
                    // Takes the car's reversible payments and closes the screen when the car has
                    // no payments.
                    carPaymentList = carData.getPaymentTransactionCanReverse();

                    // Closes only when the car has no payments at all. If payments exist but none
                    // can be reversed, an empty list stays on screen.
                    if (carData.getPaymentList().size() == 0) {
                        finish();
                    } else {
                        generateTransactionList();
                        // Rebuilt buttons come out enabled per the rule above, matching the
                        // message that is already typed.
                        enableTransactionButtons(etMessage.getText().length() != 0);
                    }
                }
            }
        }

        public void register(Context context) {
            if(!registered) {
                registered = true;
                super.register(context);
            }
        }
        public void unregister(Context context) {
            if(registered) {
                registered = false;
                super.unregister(context);
            }
        }
    };

    /**
     * Children are added in carPaymentList order, and enableTransactionButtons relies on that
     * order to match child i with payment i.
     */
    private void generateTransactionList() {

        llLoading.setVisibility(View.GONE);
        llError.setVisibility(View.GONE);
        llTransaction.setVisibility(View.VISIBLE);

        llTransaction.removeAllViews();

        for (ModelPaymentTransaction transaction : carPaymentList) {
            llTransaction.addView(generateTransactionButton(transaction));
        }

        llTransaction.invalidate();
    }

    TextWatcher watcherMessage = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {

            if (etMessage.getText().length() == 0)
                enableTransactionButtons(false);
            else
                enableTransactionButtons(true);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    private void enableTransactionButtons(Boolean status) {

        // Assumes the child count equals carPaymentList's size, which holds because
        // generateTransactionList builds one button per payment.
        int count = llTransaction.getChildCount();

        for (int i = 0; i < count; i++) {

            if (status) {  // transactions without an id stay disabled

                if (carPaymentList.get(i).getId() != 0)
                    llTransaction.getChildAt(i).setEnabled(true);

            } else {
                // Disabling applies to every button, whatever its id.
                llTransaction.getChildAt(i).setEnabled(false);
            }
        }
    }

    private Button generateTransactionButton(final ModelPaymentTransaction transaction) {

        LinearLayout.LayoutParams buttonLParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 5 dp into pixels for the top and right margins.
        int margin = Utils.convertDpToPixel(5, this);
        buttonLParams.setMargins(0, margin, margin, 0);

        Button btTransaction = new Button(this, null, R.attr.Button_Custom);
        btTransaction.setLayoutParams(buttonLParams);

        // The label reads as formatted amount, payment type name, then date and time in
        // parentheses, with both taken from the same transaction date.
        btTransaction.setText(PriceUtils.INSTANCE.priceToDisplay(transaction.amount) + " " + transaction.paymentTypeName + " (" + DateUtils.getDateFormat(this).format(transaction.getDate()) + " " + DateUtils.getTimeFormat(this).format(transaction.getDate()) + ")");

        btTransaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Writes the message and car id into the shared transaction object just before
                // sending, so a later click overwrites them.
                transaction.setMessage(etMessage.getText().toString());
                transaction.setCarId(Long.parseLong(carId));

                ReverseCarPaymentTransaction.ReverseCarPaymentTransactionCallback callback = ReverseCarPaymentActivity.this;

                new ReverseCarPaymentTransaction(transaction, ReverseCarPaymentActivityIntent.getPin(getIntent()), callback).execute();

                // In car-data mode the screen closes without waiting for the result. The reversal
                // callbacks then skip all UI work because carData is non-null.
                if (carData != null) {
                    finish();
                }
            }
        });

        if (transaction.getId() == 0)
            btTransaction.setEnabled(false);

        return btTransaction;
    }

    public void exit(View view) {
        finish();
    }

    @Override
    public void onReverseCarPaymentTransactionPreExecute() {
        // The progress dialog is shown only in fetch mode, where the screen stays open until the
        // result arrives.
        if (carData == null)
            Utils.showProgressDialog(this, getString(R.string.please_wait2), getString(R.string.loading));
    }

    @Override
    public void onReverseCarPaymentTransactionSuccess(long idTransaction) {
        if (carData == null) {
            Utils.hideProgressDialog(this);
            finish();
        }
    }

    @Override
    public void onReverseCarPaymentTransactionFailure(final ModelError error) {
        // Failure is shown in a dialog only in fetch mode. The screen stays open so the user can
        // retry.
        if (carData == null) {
            Utils.hideProgressDialog(this);
            if (getSupportFragmentManager() != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                DialogFragment f = new CustomDialogFragment(5, getString(R.string.error), error.getText(this));
                f.show(ft, "CustomDialogFragment");
            }
        }
    }

    @Override
    public void onGetCarPaymentPreExecute() {
        if (carData == null) {
            llContent.setVisibility(View.GONE);
            llLoading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps only payments marked isCanReverse. Unlike the other fetch callbacks, this one does not
     * check carData.
     */
    @Override
    public void onGetCarPaymentSuccess(ArrayList<ModelPaymentTransaction> list, String carId) {
        llLoading.setVisibility(View.GONE);
        llContent.setVisibility(View.VISIBLE);

        ArrayList<ModelPaymentTransaction> canReverse = new ArrayList<>();
        for (ModelPaymentTransaction payment : list) {
            if (payment.isCanReverse()) {
                canReverse.add(payment);
            }
        }
        carPaymentList = canReverse;

        // Tests the unfiltered list, so three payments with none reversible still show an empty,
        // visible transaction area.
        if (list.size() == 0) {
            llContent.setVisibility(View.GONE);
        } else {
            generateTransactionList();
            // New buttons start disabled even if a message was already typed, until the text
            // changes again.
            enableTransactionButtons(false);
        }
    }

    @Override
    public void onGetCarPaymentFailure(Exception e) {
        // In fetch mode the loading view gives way to the error view. The screen offers no
        // automatic retry.
        if (carData == null) {
            llLoading.setVisibility(View.GONE);
            llError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Launch intent carrying the car id and pin. The static getters read those extras from any
     * Intent, including the one the activity was started with.
     */
    public static class ReverseCarPaymentActivityIntent extends Intent {
        private final static String KEY_CAR_ID = "KEY_CAR_ID";
        private final static String KEY_PIN = "KEY_PIN";

        public ReverseCarPaymentActivityIntent(Context context, String carId, String pin) {
            super(context, ReverseCarPaymentActivity.class);

            putExtra(KEY_CAR_ID, carId);
            putExtra(KEY_PIN, pin);
        }

        public static String getCarId(Intent intent) {
            return intent.getStringExtra(KEY_CAR_ID);
        }

        public static String getPin(Intent intent) {
            return intent.getStringExtra(KEY_PIN);
        }
    }
}

/*
 * Offers to email or print the receipt for one car. The car is held in a static field set by the
 * two-argument constructor, so every instance shares it; it is cleared after printing, closing or
 * a successful send. An email entry is checked against a pattern before the SendCarReceipt task
 * runs with this fragment as its callback, and those callbacks drive a progress dialog on
 * MainScreenActivity._instance. The print button is shown only when Bluetooth is on and printing
 * is enabled in preferences, and printing is handed to the PrintOrSendReceiptListener.
 */
package k2m.koli.dialog;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import k2m.koli.CarData;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.task.SendCarReceipt;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.Utils;

public class PrintOrSendReceiptDialogFragment extends DialogFragment implements SendCarReceipt.SendCarReceiptCallback {

    public static final String TAG = PrintOrSendReceiptDialogFragment.class.getSimpleName();

    private View view;

    private Button btPrint;

    private EditText etEmail;
    private TextView tvInvalidEmail;

    /**
     * Instance field, so it is null after the framework recreates the fragment through the
     * no-argument constructor, until setCallback supplies it again.
     */
    private PrintOrSendReceiptListener callback;

    /**
     * Static so it outlives recreation of the fragment; a second dialog created with another car
     * replaces it for every instance.
     */
    private static CarData carData;

    BluetoothAdapter bluetoothAdapter;

    public interface PrintOrSendReceiptListener {
        public void print(CarData car);
    }

    public PrintOrSendReceiptDialogFragment(PrintOrSendReceiptListener callback, CarData car) {
        this.callback = callback;
        carData = car;
    }

    public PrintOrSendReceiptDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.print_send_receipt_dialog, container, false);

        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        Utils.setHeader(view.findViewById(R.id.header), 0, getString(R.string.receipt));

        ImageView btClose = (ImageView) view.findViewById(R.id.btClose);
        btPrint = (Button) view.findViewById(R.id.btPrint);
        Button btEmail = (Button) view.findViewById(R.id.btEmail);

        etEmail = (EditText) view.findViewById(R.id.etEmail);
        tvInvalidEmail = (TextView) view.findViewById(R.id.tvInvalidEmail);

        // Prefilled only on first creation, so restored text in the field is not overwritten.
        if (savedInstanceState == null)
            etEmail.setText(carData.getEmail());

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        setBtPrintVisibility();

        btEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (validateEmail()) {

                    tvInvalidEmail.setVisibility(View.GONE);
                    if (carData == null) {
                        dismiss();
                        return;
                    }
                    // The entered email is written into the shared car object before sending, so
                    // the object keeps it even if the send fails.
                    carData.setEmail(etEmail.getText().toString());
                    new SendCarReceipt(PrintOrSendReceiptDialogFragment.this, carData).execute();
                } else {
                    tvInvalidEmail.setVisibility(View.VISIBLE);
                }
            }
        });

        btPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback, the click does nothing and the dialog stays open.
                if (callback != null) {
                    callback.print(carData);

                    // Clear the static car data
                    carData = null;

                    dismiss();
                }
            }
        });

        if (btClose != null) {
            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clear the static car data
                    carData = null;

                    dismiss();
                }
            });
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setBtPrintVisibility() {
        // The print button is visible only when all three conditions hold: an adapter exists, it
        // is in STATE_ON, and the printer preference reads 1. Any other preference value hides it.
        if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON && SharedPreferencesUtils.readPrinterEnabled(getActivity()) == 1) {
            btPrint.setVisibility(View.VISIBLE);
        } else {
            btPrint.setVisibility(View.GONE);
        }
    }

    public void setCallback(PrintOrSendReceiptListener callback) {
        this.callback = callback;
    }

    /**
     * Validates the email entered into the edittext
     *
     * @return True if the email is valid
     */
    private boolean validateEmail() {

        // Empty text fails early. Otherwise the whole text must be dot-separated word parts, an @,
        // dot-separated domain labels and a final letters-only suffix of two or more characters.
        // Text with no dotted suffix after the @, or with two dots in a row, fails.
        if (etEmail.getText() == null || etEmail.getText().length() <= 0) {
            return false;
        } else {
            return etEmail.getText().toString().matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
        }
    }

    @Override
    public void onSendCarReceiptPreExecute() {
        Utils.showProgressDialog(MainScreenActivity._instance, MainScreenActivity.getResString(R.string.receipt), MainScreenActivity.getResString(R.string.please_wait));
    }

    @Override
    public void onSendCarReceiptSuccess() {
        Utils.hideProgressDialog(MainScreenActivity._instance, MainScreenActivity.getResString(R.string.receipt));

        // Clear the static car data
        carData = null;

        dismiss();
    }

    @Override
    public void onSendCarReceiptError(int errorCode) {
        Utils.hideProgressDialog(MainScreenActivity._instance, MainScreenActivity.getResString(R.string.receipt));

        // On error the receipt dialog stays open with carData kept, so the user can correct the
        // email and resend.
        new CustomDialogFragment(1, errorCode).show(getFragmentManager(), "CustomDialogFragment");
    }

}

/*
 * Confirms the reversal of a payment transaction by showing its payment name, date and amount and
 * requiring a typed message before Send is enabled. Send copies the message onto the transaction,
 * hands the transaction to the callback and dismisses the dialog. The transaction, date and amount
 * come from the constructor and are written to the saved-state bundle in onSaveInstanceState.
 * onCreateView reads them back from that bundle when the fragment is recreated. The callback is
 * not part of the saved state, so updateCallback is the way to supply it again.
 */
package k2m.koli.dialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import k2m.koli.R;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.utils.Utils;

public class ReversePaymentDialog extends DialogFragment {
	/**
	 * Bundle keys shared by onSaveInstanceState and the restore step in onCreateView.
	 */
	private static final String KEY_SIS_TRANSACTION = "KEY_SIS_TRANSACTION";
	private static final String KEY_SIS_DATE = "KEY_SIS_DATE";
	private static final String KEY_SIS_AMOUNT = "KEY_SIS_AMOUNT";

	/**
	 * Called from the Send button with the same transaction object, after its message has been set
	 * from the text field.
	 */
	public interface ReversePaymentDialogCallback {
		void onReversePaymentSuccess(ModelPaymentTransaction paymentTransaction);
	}

	private EditText etMessage;
	LinearLayout llTransaction , ll_payment , ll_date , ll_amount;
	TextView tv_payment , tv_date ,  tv_amount;
	Button buttonSend;
	ImageView btClose;
	String date, amount;
	ModelPaymentTransaction transaction;
	ReversePaymentDialogCallback callback;
    private View view;


    /**
     * Replaces the callback used by Send; the saved bundle does not hold it.
     */
    public void updateCallback(ReversePaymentDialogCallback callback) {
        this.callback = callback;
    }

    /**
     * Leaves every field null; when the fragment is recreated, onCreateView takes transaction,
     * date and amount from the saved bundle.
     */
    public ReversePaymentDialog() {
    }

    /**
     * Example: definition getPaidInFull() is 0 and the coupon is non-null with isPaidInFull() 1,
     * so the placeholder is stored; with no coupon and definition 0, the given amount is kept.
     */
    public ReversePaymentDialog(ModelPaymentTransaction transaction, String date, String amount, ReversePaymentDialogCallback callback) {
        this.date = date;
        // Paid-in-full payments show no amount
        this.amount = ((transaction.getPaymentDefinition().getPaidInFull() == 1)
                || (transaction.getCoupon() != null && transaction.getCoupon().isPaidInFull() == 1)) ? "  ----  " : amount;
        this.transaction = transaction;
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment adds the returned view itself.
        view = inflater.inflate(R.layout.reverse_transaction, container, false);
        // getDialog() is null when the fragment is embedded rather than shown as a dialog; the
        // no-title feature has to be requested before the content view is installed.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        Utils.setHeader(view.findViewById(R.id.tvTitle), 0, getString(R.string.reverse_transaction));
        llTransaction = (LinearLayout) view.findViewById(R.id.llTransaction);
        ll_payment = (LinearLayout) view.findViewById(R.id.llpayment);
        ll_date = (LinearLayout) view.findViewById(R.id.lldate);
        ll_amount = (LinearLayout) view.findViewById(R.id.llamount);
        ll_payment.setVisibility(View.VISIBLE);
        ll_date.setVisibility(View.VISIBLE);
        ll_amount.setVisibility(View.VISIBLE);
        tv_payment = (TextView) view.findViewById(R.id.payment);
        tv_date = (TextView)view.findViewById(R.id.date);
        tv_amount = (TextView)view.findViewById(R.id.amount);

        // Restored values replace the constructor values, and this runs before the three texts are
        // filled in.
        if (savedInstanceState != null) {
            transaction = savedInstanceState.getParcelable(KEY_SIS_TRANSACTION);
            date = savedInstanceState.getString(KEY_SIS_DATE);
            amount = savedInstanceState.getString(KEY_SIS_AMOUNT);
        }

        tv_payment.setText(transaction.getPaymentDefinition().getName());
        tv_date.setText(date);
        tv_amount.setText(amount);

        etMessage = view.findViewById(R.id.etMessage);
        // The watcher reads buttonSend only when the text changes, by which time the lookup a few
        // lines below has run.
        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                buttonSend.setEnabled(charSequence.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        buttonSend = view.findViewById(R.id.done);
        // Sets the starting state from the current text, so an empty field starts with Send
        // disabled.
        buttonSend.setEnabled(etMessage.getText().length() > 0);
        buttonSend.setVisibility(View.VISIBLE);
        btClose = view.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes this fragment only: the callers show it without a back-stack entry, so
                // an earlier entry of the caller is left alone.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(ReversePaymentDialog.this).commit();
            }
        });
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message is set before the callback runs so the receiver sees it on the
                // transaction.
                transaction.setMessage(etMessage.getText().toString());
                callback.onReversePaymentSuccess(transaction);
                // Unlike dismiss(), this does not throw if the host state has already been saved.
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the transaction as a Parcelable together with the two display strings.
        outState.putString(KEY_SIS_AMOUNT, amount);
        outState.putString(KEY_SIS_DATE, date);
        outState.putParcelable(KEY_SIS_TRANSACTION, transaction);
    }

}

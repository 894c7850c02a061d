/*
 * Shows a dialog where the user picks an open shift area to transfer tickets to, either all of
 * them or one car's ticket, with an optional notify message. A constructor stores carId and empId
 * in static fields and keeps the callback. onCreateView builds the header, fills the grid from
 * CompanyData.getOpenShiftAreaListWithoutActive() and wires the message box, the notify checkbox
 * and the preset message buttons. Clicking an area saves the typed text to shared preferences,
 * removes the dialog and passes the area, message, carId and empId to the callback. While notify
 * is checked and the message is empty, the grid stays disabled so no area can be picked.
 */
package k2m.koli.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.model.ModelArea;
import k2m.koli.model.ModelMessage;
import k2m.koli.utils.CompanyAdapter;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.Utils;

public class TransferTicketsFragment extends DialogFragment {

    /**
     * Receives the chosen area and the message, which is empty unless notify was checked. carId is
     * null for a bulk transfer, and empId is "-1" when the two-argument constructor was used.
     */
    public interface TransferCallback {
        public void onTransferTicket(ModelArea comp, String messageF, String carId, String empId);
    }

    public LinearLayout view;
    private GridView gridViewCompany;
    private TextView tvEmpty;
    private CheckBox cbNotify;
    private TextView tvNotify;
    private ScrollView svMessages;
    private LinearLayout messagesGridView;
    /**
     * These static fields are shared by every instance, so a new dialog starts with the values the
     * previous one left behind.
     */
    public static ModelArea comp;
    public static String message = "";
    public static long fromArea;
    public static String carId;
    public static String empId;
    private EditText etMessage;
    private LinearLayout cont;
    private LinearLayout llMessage, llNotify;
    private TextView lengthTextView, selectCompany;
    private TransferCallback callback;
    private static final String TAG = TransferTicketsFragment.class.getSimpleName();
    private ImageView btClose;

    /**
     * Uses the two-argument constructor, so empId is reset to "-1".
     */
    public static TransferTicketsFragment newInstance(TransferCallback callback, String carId) {
        return new TransferTicketsFragment(callback, carId);
    }

    /**
     * Leaves callback null and keeps carId and empId from whichever instance set them last;
     * updateCallback is the only other way to set the callback.
     */
    public TransferTicketsFragment() {
    }

    public TransferTicketsFragment(TransferCallback callback, String carId) {
        TransferTicketsFragment.carId = carId;
        this.callback = callback;
        empId = "-1";
    }

    public TransferTicketsFragment(TransferCallback callback1, String carId, String empId) {
        TransferTicketsFragment.carId = carId;
        this.callback = callback1;
        TransferTicketsFragment.empId = empId;
    }

    /**
     * A null argument is ignored, so an existing callback is never cleared here.
     */
    public void updateCallback(TransferCallback callback){
        if (callback != null) {
            this.callback = callback;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (LinearLayout) inflater.inflate(R.layout.transfer_dialog, container, false);
        // Reset on every view creation.
        fromArea = 0;
        if (getDialog() != null) {
            getDialog().requestWindowFeature(STYLE_NO_TITLE);
        }

        Utils.textViewGradient((TextView) view.findViewById(R.id.tvNotify3));

        // A null carId means a bulk transfer: a generic header and, further down, notify behaviour
        // based on phone tickets instead of one car.
        if (carId == null) {
            Utils.setHeader(view.findViewById(R.id.header), 0, getString(R.string.header_transfer_tickets));
        } else {
            CarData carData = CompanyData.getCarById(carId);
            // When getTicketNo() equals "-10", the header shows getVTicket() instead of the ticket
            // number.
            Utils.setHeader(view.findViewById(R.id.header), 0, getString(R.string.header_transfer_ticket) + "    " + (carData.getTicketNo().equals("-10")?carData.getVTicket():carData.getTicketNo()));
        }

        llMessage = (LinearLayout) view.findViewById(R.id.llMessage);
        llNotify = (LinearLayout) view.findViewById(R.id.llNotify);
        messagesGridView = (LinearLayout) view.findViewById(R.id.messagesGridView);
        svMessages = (ScrollView) view.findViewById(com.selvario.R.id.scrollView);
        cont = (LinearLayout) view.findViewById(R.id.container);

        cbNotify = (CheckBox) view.findViewById(R.id.cbNotify);
        tvNotify = (TextView) view.findViewById(R.id.tvNotify);
        if (carId != null) {
            tvNotify.setText(getString(R.string.notify_car_owner));
        }
        tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
        gridViewCompany = (GridView) view.findViewById(R.id.gridViewCompany);
        // Final so the click listener can index the same list the adapter shows.
        final ArrayList<ModelArea> openAreas = CompanyData.getOpenShiftAreaListWithoutActive();
        Log.v(TAG, "Area size:" + openAreas.size());
        if (openAreas.isEmpty()) {
            gridViewCompany.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            CompanyAdapter adapter = new CompanyAdapter(getActivity(), openAreas);
            gridViewCompany.setAdapter(adapter);
            gridViewCompany.setSelector(android.R.color.transparent);
            gridViewCompany.invalidateViews();
            gridViewCompany.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
        }

        AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // position indexes the list the adapter was built from.
                ModelArea comp = openAreas.get(position);

                // The typed text is saved even when notify is off, so the next dialog restores it
                // at the setText further down.
                SharedPreferencesUtils.writeTransferTicketMessage(getActivity(), etMessage.getText().toString());
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(TransferTicketsFragment.this).commit();

                // This local shadows the static field and stays empty unless notify is checked, so
                // unchecking discards any typed text from the callback.
                String message = "";
                if (cbNotify.isChecked()) {
                    message = etMessage.getText().toString();
                }
                TransferTicketsFragment.comp = comp;
                TransferTicketsFragment.message = message;
                callback.onTransferTicket(comp, message, carId, empId);
            }
        };
        gridViewCompany.setOnItemClickListener(mMessageClickedHandler);

        // At this point the checkbox still has its layout default; the setChecked calls further
        // down fire the change listener only when they actually flip the state, and that listener
        // then reapplies visibility.
        if (cbNotify.isChecked()) {
            llMessage.setVisibility(View.VISIBLE);
            svMessages.setVisibility(View.VISIBLE);
        } else {
            llMessage.setVisibility(View.GONE);
            svMessages.setVisibility(View.GONE);
        }
        etMessage = (EditText) view.findViewById(R.id.etMessage);
        lengthTextView = (TextView) view.findViewById(R.id.lengthTextView);

        // The watcher is attached after this setText, so restoring text does not update the length
        // counter until the first edit.
        etMessage.setText(SharedPreferencesUtils.readTransferTicketMessage(getActivity()));

        etMessage.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The counter only displays the count, for example 12 characters gives "12/300";
                // it does not limit input.
                lengthTextView.setText(etMessage.getText().toString().length() + "/300");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Notify with an empty message would send a blank notification, so area selection
                // is blocked until text exists.
                if (cbNotify.isChecked() && etMessage.getText().length() == 0) {
                    gridViewCompany.setEnabled(false);
                    gridViewCompany.invalidateViews();
                } else {
                    gridViewCompany.setEnabled(true);
                    gridViewCompany.invalidateViews();
                }
            }
        });

        selectCompany = (TextView) view.findViewById(R.id.selectCompany);
        Utils.textViewGradient(selectCompany);


        // Applies the same rule once to the restored text, because the watcher has not fired yet.
        if (cbNotify.isChecked() && etMessage.getText().length() == 0) {
            gridViewCompany.setEnabled(false);
            gridViewCompany.invalidateViews();
        } else {
            gridViewCompany.setEnabled(true);
            gridViewCompany.invalidateViews();
        }

        cbNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    llMessage.setVisibility(View.VISIBLE);
                    svMessages.setVisibility(View.VISIBLE);
                    if (CompanyData.isEnableYellowBoxFreeformText()) {
                        llMessage.requestFocus();
                    }
                } else {
                    svMessages.setVisibility(View.GONE);
                    llMessage.setVisibility(View.GONE);
                    // Unchecking hides the soft keyboard, since the message box it served is now
                    // gone.
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
                    ((View) svMessages.getParent()).invalidate();
                }

                if (isChecked && etMessage.getText().length() == 0) {
                    gridViewCompany.setEnabled(false);
                    gridViewCompany.invalidateViews();
                } else {
                    gridViewCompany.setEnabled(true);
                    gridViewCompany.invalidateViews();
                }
                view.invalidate();
            }
        });

        // There are three cases: bulk transfer with phone tickets present turns notify on; a
        // single car turns it on or off depending on that car; bulk transfer without phone tickets
        // turns it off and locks it.
        if (carId == null && CompanyData.isTherePhoneTicket()) {
            cbNotify.setChecked(true);
            cbNotify.setEnabled(true);
            tvNotify.setEnabled(true);
        } else if (carId != null) {
            CarData c = CompanyData.getCarById(carId);
            // Notify is locked off when the car's phone number is the localized paper string or
            // literal "PAPER", or when the car has a non-empty TezCard alpha code.
            if (c.getCellPhoneNo().equals(getString(R.string.paper_upper_case))
                    || c.getCellPhoneNo().equals("PAPER")
                    || !TextUtils.isEmpty(c.getTezCardAlphaCode()))
            {
                cbNotify.setChecked(false);
                cbNotify.setEnabled(false);
                tvNotify.setEnabled(false);
            } else {
                cbNotify.setChecked(true);
                cbNotify.setEnabled(true);
                tvNotify.setEnabled(true);
            }
        } else {
            cbNotify.setChecked(false);
            cbNotify.setEnabled(false);
            tvNotify.setEnabled(false);
        }
        btClose = (ImageView) view.findViewById(R.id.btClose);
        // Called after etMessage and messagesGridView are assigned, because the buttons it builds
        // write into etMessage.
        showStoredMessages();

        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
                // Closing clears the static message and never invokes the callback.
                message = "";
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(TransferTicketsFragment.this).commit();
            }
        });

        // When freeform text is disabled, the box is read-only for typing, but preset buttons can
        // still fill it through setText.
        etMessage.setEnabled(CompanyData.isEnableYellowBoxFreeformText());

        try {
            // Any exception from switching to a software layer is swallowed, and the view is
            // returned either way.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
        }

        return view;
    }

    /**
     * Adds one full-width button per CompanyData message, labelled with its title; clicking one
     * copies that message's body into the editor. With no messages, the scroll view holding them
     * is hidden.
     */
    public void showStoredMessages() {
        if (CompanyData.getMessages().size() != 0) {
            Log.v(TAG, "message: size:" + CompanyData.getMessages().size());
            for (int i = 0; i < CompanyData.getMessages().size(); i++) {
                Button bt = new Button(getActivity());

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 2, 0, 2);
                bt.setLayoutParams(params);
                bt.setText(CompanyData.getMessages().get(i).getTitle());
                bt.setBackgroundResource(R.drawable.gridview_transfer);
                bt.setTextColor(getResources().getColor(R.color.car_info));

                final int position = i;
                bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Looks the message up by position at click time, so it reflects
                        // CompanyData.getMessages() as it is then.
                        String message = CompanyData.getMessages().get(position).getMessage();
                        // Drops any in-progress IME composition before replacing the text.
                        etMessage.clearComposingText();
                        etMessage.setText(message);
                        try {
                            // Puts the cursor at the end of the inserted text; a failure here is
                            // ignored.
                            etMessage.setSelection(message.length());
                        } catch (Exception e) {
                        }
                    }
                });

                Log.v(TAG, "message:" + CompanyData.getMessages().get(i).getMessage());
                messagesGridView.addView(bt);
            }
        } else {
            svMessages.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Hides the soft keyboard tied to the message box before the fragment goes away.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
        super.onDestroy();
    }
}

/*
 * Asks for confirmation before sending a repark warning for one car through the CarReparkWarning
 * task. The car id and callback live in static fields set by the two-argument constructor, so all
 * instances share them and they are not saved in the instance state. The header shows the car's
 * ticket number when the car is found, and both Send and close remove this fragment through the
 * fragment manager.
 */
package k2m.koli.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.task.CarReparkWarning;
import k2m.koli.task.SendSMS;
import k2m.koli.utils.Utils;

public class ReparkWarningDialogFragment extends DialogFragment {

    private View view;

    private ImageView btClose;
    private Button buttonSend;

    /**
     * Static, so a new instance built with another car replaces the id for any instance still
     * shown.
     */
    private static String carId;

    private static CarReparkWarning.CarReparkWarningCallback callback;

    public ReparkWarningDialogFragment()
    {
    }

    public ReparkWarningDialogFragment(String carId, CarReparkWarning.CarReparkWarningCallback callback)
    {
        this.carId = carId;
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static PageCarFragment newInstance(SendSMS.SendSMSCallback callback, String carId) {
        return new PageCarFragment(callback, carId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.repark_warning_dialog, container, false);

        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        CarData car = CompanyData.getCarById(carId);

        if(carId != null && car != null ) {
            // When getTicketNo() returns "-10", the header shows getVTicket() instead; if the car
            // is not found, only the title is shown.
            Utils.setHeader(view.findViewById(R.id.header), 0, getString(R.string.header_repark_warning) + "    " + (car.getTicketNo().equals("-10") ? car.getVTicket() : car.getTicketNo()));
        } else {
            Utils.setHeader(view.findViewById(R.id.header), 0, getString(R.string.header_repark_warning));
        }

        TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        // The warning text comes from CompanyData rather than from a string resource.
        tvMessage.setText(CompanyData.getReparkWarningMsg());

        buttonSend = (Button) view.findViewById(R.id.sendButton);

        btClose = (ImageView)view.findViewById(R.id.btClose);

        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(ReparkWarningDialogFragment.this).commit();
            }
        });

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The task starts before the fragment is removed, and its result goes to the
                // static callback rather than to this dialog.
                new CarReparkWarning(carId, callback).execute();
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(ReparkWarningDialogFragment.this).commit();
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

}

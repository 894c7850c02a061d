/*
 * Lets the user pick one of up to four recent shifts from fixed buttons in a dialog with no title
 * bar. The shift list and result callback are held in static fields set by the two-argument
 * constructor, so a recreated instance reuses them. onCreateView labels each button with the
 * shift's start and end, plus either the closing employee's name or a supplemental marker, and
 * hides unused buttons. Clicking a button removes the dialog and passes the chosen shift to the
 * receiver returned by callback.getInstance().
 */
package k2m.koli.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import k2m.koli.R;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelShiftInfo;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.Utils;

public class ChangeShiftFragment
        extends DialogFragment
{

    /**
     * These static fields keep their values across recreation, because the no-arg constructor
     * leaves them as set. If lastShifts is null when the view is created, no shifts are shown.
     */
    private static ChangeShiftCallback callback;
    public static ArrayList<ModelShiftInfo> lastShifts;
    private Button[] shifts;
    public View view;
    private ImageView btClose;
    private LinearLayout cont;

    public ChangeShiftFragment()
    {
        // Empty
    }

    public ChangeShiftFragment(ArrayList<ModelShiftInfo> lastShifts, ChangeShiftCallback cll)
    {
        ChangeShiftFragment.lastShifts = lastShifts;
        ChangeShiftFragment.callback = cll;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        view = inflater.inflate(R.layout.change_shift_dialog, container, false);

        if (getDialog() != null)
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        cont = view.findViewById(R.id.container);
        Utils.setHeader(view.findViewById(R.id.header), 0, getString(R.string.header_change_shift));

        SimpleDateFormat dateFormat = DateUtils.getSimpleDateFormat("MM/dd");
        DateFormat timeFormat = DateUtils.getTimeFormat(getActivity());

        // There are exactly four button slots, so shifts after the fourth entry in lastShifts are
        // never shown.
        shifts = new Button[4];

        for (int i = 0; i < 4; i++)
        {
            switch (i)
            {
                case 0:
                    shifts[i] = view.findViewById(R.id.shift0);
                    break;
                case 1:
                    shifts[i] = view.findViewById(R.id.shift1);
                    break;
                case 2:
                    shifts[i] = view.findViewById(R.id.shift2);
                    break;
                case 3:
                    shifts[i] = view.findViewById(R.id.shift3);
                    break;
            }

            // Slot i shows lastShifts[i]. With a null or shorter list, the remaining slots go to
            // the hidden branch.
            if (lastShifts != null && i < lastShifts.size())
            {
                ModelShiftInfo shift = lastShifts.get(i);
                Log.v("ChangeShiftFragment", "shiftid = " + shift.getId());
                ModelEmployee.findNameById(shift.getEndShiftEmployeeId());

                String start = "";
                // A zero or negative time leaves that part empty, so a shift with no end time
                // shows only its start.
                if (shift.getStartTime() > 0)
                    start = dateFormat.format(new Date(shift.getStartTime())) + " " + timeFormat.format(new Date(shift.getStartTime()));
                String end = "";
                if (shift.getEndTime() > 0)
                    end = " - " + dateFormat.format(new Date(shift.getEndTime())) + " " + timeFormat.format(new Date(shift.getEndTime()));

                // Type 0 appends the closing employee's name when it is known, and type 2 adds the
                // supplemental label in red. Any other type keeps the layout's text but still gets
                // a click listener.
                if (shift.getDictShiftType() == 0)
                {
                    shifts[i].setText(start + end + ((shift.getEndShiftEmployeeName() != null) ? "\n" + shift.getEndShiftEmployeeName() : ""));
                }
                else if (shift.getDictShiftType() == 2)
                {
                    shifts[i].setText(start + end + "\n" + getString(R.string.shift_supplemental));
                    shifts[i].setTextColor(Color.RED);
                }

                shifts[i].setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View clickedView)
                    {
                        // Disabling the button first stops a second tap from reporting twice while
                        // the removal is pending. The dialog is removed before the callback runs,
                        // and callback must already have been set through the two-argument
                        // constructor.
                        clickedView.setEnabled(false);
                        getFragmentManager().popBackStack();
                        getFragmentManager().beginTransaction().remove(ChangeShiftFragment.this).commit();
                        if (callback.getInstance() != null)
                            callback.getInstance().onChangeShiftSuccess(shift);
                    }
                });
            }
            else
            {
                // INVISIBLE keeps the empty slot's space, so the remaining buttons stay in their
                // places.
                shifts[i].setVisibility(View.INVISIBLE);
            }
        }

        btClose = view.findViewById(R.id.btnClose);
        btClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View clickedView)
            {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(ChangeShiftFragment.this).commit();
            }
        });

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * getInstance lets the holder hand back its current receiver; when it returns null, the
     * selection is dropped without notice.
     */
    public interface ChangeShiftCallback
    {
        ChangeShiftCallback getInstance();

        void onChangeShiftSuccess(ModelShiftInfo selectedShift);

        void onChangeShiftFailure();
    }
}

/*
 * Shows an on-screen digit keypad for a car and, on Enter, runs the CarRepark task for that car.
 * Digit buttons append to ticketString up to four characters, Clear removes the last one, and
 * Enter requires at least one character before starting the task and removing this fragment. carId
 * is saved in the instance state and restored in onCreate, while the callback is a static field
 * shared by all instances.
 */
package k2m.koli.dialog;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import k2m.koli.R;
import k2m.koli.task.CarRepark;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

public class ReparkDialogFragment extends DialogFragment {

    public static final String KEY_SIS_CAR_ID = "KEY_SIS_CAR_ID";

    private EditText ticketEditText;
    private ImageView btClose;
    /**
     * Holds the ten digit keys; the index matches the view id suffix, and the click loop assumes
     * all ten exist in the layout.
     */
    private Button[] button = new Button[10];
    private Button buttonClear;
    private Button buttonEnter;
    private String ticketString = "";
    private View.OnClickListener buttonsFunction;
    private View.OnClickListener buttonClearFunction;
    private View.OnClickListener buttonEnterFunction;

    private long carId;

    /**
     * Static, so a fragment the framework recreates through the no-argument constructor still has
     * the callback last given to the two-argument constructor.
     */
    private static CarRepark.CarReparkCallback callback;

    public ReparkDialogFragment() {
    }

    public ReparkDialogFragment(CarRepark.CarReparkCallback callback, long carId) {
        this.carId = carId;
        this.callback = callback;
    }

    public static ReparkDialogFragment newInstance(CarRepark.CarReparkCallback callback, long carId) {
        ReparkDialogFragment reparkDialog = new ReparkDialogFragment(callback, carId);
        return reparkDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored only when state exists; a fresh fragment keeps the value from the
            // constructor.
            carId = savedInstanceState.getLong(KEY_SIS_CAR_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reparkdialog, container, false);

        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        Utils.setHeader(view.findViewById(R.id.header), R.drawable.header_ico_refresh, getString(R.string.header_recheck));

        ticketEditText = (EditText) view.findViewById(R.id.ticketEditText);
        // TYPE_NULL stops the soft keyboard from editing the field, so text comes only from the
        // keypad listeners.
        ticketEditText.setInputType(InputType.TYPE_NULL);
        btClose = (ImageView)view.findViewById(R.id.btClose);

        this.button[0] = (Button) view.findViewById(R.id.button0);
        this.button[1] = (Button) view.findViewById(R.id.button1);
        this.button[2] = (Button) view.findViewById(R.id.button2);
        this.button[3] = (Button) view.findViewById(R.id.button3);
        this.button[4] = (Button) view.findViewById(R.id.button4);
        this.button[5] = (Button) view.findViewById(R.id.button5);
        this.button[6] = (Button) view.findViewById(R.id.button6);
        this.button[7] = (Button) view.findViewById(R.id.button7);
        this.button[8] = (Button) view.findViewById(R.id.button8);
        this.button[9] = (Button) view.findViewById(R.id.button9);

        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the back stack and also removes this fragment explicitly; Enter closes the
                // same way.
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(ReparkDialogFragment.this).commit();
            }
        });

        buttonsFunction = new View.OnClickListener() {
            public void onClick(View v) {

                if (ticketString.length() < 4) {
                    // Each key's content description is the character it appends. With "123"
                    // shown, pressing 4 gives "1234", and further presses are ignored.
                    ticketString += ((Button) v).getContentDescription().toString();
                    ticketEditText.setText(ticketString);
                }
            }
        };

        for (int i = 0; i < button.length; i++) {
            this.button[i].setOnClickListener(buttonsFunction);
        }

        this.buttonClear = (Button) view.findViewById(R.id.buttonClear);
        buttonClearFunction = new View.OnClickListener() {
            public void onClick(View v) {
                // Clamping to 0 makes Clear on an empty string a no-op, because substring(0, 0)
                // returns "" instead of throwing.
                int i = ticketString.length() - 1;

                if (i < 0) {
                    i = 0;
                }

                ticketString = ticketString.substring(0, i);
                ticketEditText.setText(ticketString);
            }
        };

        buttonClear.setOnClickListener(buttonClearFunction);

        this.buttonEnter = (Button) view.findViewById(R.id.buttonOK);
        buttonEnterFunction = new View.OnClickListener() {
            public void onClick(View v) {
                // Re-reads the field so the check uses what is displayed. Only emptiness is
                // checked, and the task receives carId, not the entered digits.
                ticketString = ticketEditText.getText().toString();
                if (ticketString.length() < 1) {
                    ValetToast.Companion.makeText(getActivity(), getActivity().getResources().getText(R.string.ticekttooshort).toString(), Toast.LENGTH_SHORT).show();
                } else {
                    ticketEditText.setText("");
                    new CarRepark(carId, callback).execute();
                    getFragmentManager().popBackStack();
                    getFragmentManager().beginTransaction().remove(ReparkDialogFragment.this).commit();
                }
            }
        };

        buttonEnter.setOnClickListener(buttonEnterFunction);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so carId survives recreation, which goes through the no-argument constructor and
        // would otherwise leave it 0.
        outState.putLong(KEY_SIS_CAR_ID, carId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

/*
 * PIN pad dialog for clocking employees in and out. Digits from KeyboardNumpad are kept in
 * pinString, while the visible field shows one asterisk per digit. Both buttons are enabled only
 * at the exact company PIN length. Clock in runs a Login task, either directly for an employee
 * with one role (or any employee during a special event) or after ChooseRoleFragment returns a
 * role id. That pending login is started in onResume. The callback and the running tasks are
 * static, so a fragment recreated during a task can take over its callbacks in onAttach.
 */
package k2m.koli.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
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

import k2m.koli.CompanyData;
import k2m.koli.KeyboardNumpad;
import k2m.koli.R;
import k2m.koli.TicketsFragment;
import k2m.koli.broadcast.EmployeeUpdateReceiver;
import k2m.koli.model.ModelEmployee;
import k2m.koli.task.Login;
import k2m.koli.task.Logout;
import k2m.koli.utils.Config;
import k2m.koli.utils.Utils;

/**
 * Pre zadanie kodu pre TicketsFragment
 **/
public class ClockFragment extends DialogFragment implements TextWatcher, KeyboardNumpad.KeyboardNumpadCallback,
        Login.LoginCallback, Logout.LogoutCallback {
    private static final String TAG = "ClockFragment";
    /**
     * Static, so it stays set across instances created through the no-argument constructor. Its
     * own callback field is used to show server error dialogs.
     */
    private static TicketsFragment callback;

    private TextView pinEditText;
    /**
     * Holds the real digits. pinEditText only ever holds asterisks, so the two must be cleared
     * together.
     */
    private String pinString = "";
    /**
     * -1 means no role is waiting; any other value makes onResume start a login for pinString.
     */
    private int roleId = -1;

    public LinearLayout view;

    private ImageView btClose;
    private Button clockInBtn;
    private Button clockOutBtn;

    /**
     * Static so the task outlives a recreated fragment; onAttach points the task at the new
     * instance, and each result handler clears the field.
     */
    private static Login login;
    private static Logout logout;

    /**
     * Used when the framework recreates the fragment; the static callback keeps its previous
     * value.
     */
    public ClockFragment() {

    }

    public ClockFragment(TicketsFragment fragment) {
        callback = fragment;
    }

    public static ClockFragment newInstance(TicketsFragment fragment) {
        ClockFragment fragmentClock = new ClockFragment(fragment);
        return fragmentClock;
    }

    public static void updateCallback(TicketsFragment fragment){
        callback = fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (LinearLayout) inflater.inflate(R.layout.clock_dialog, container, false);

        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        if (Config.getTheme() == R.style.Theme_Dark) {
            Utils.textViewGradient((TextView) view.findViewById(R.id.header));
        }

        pinEditText = (EditText) view.findViewById(R.id.pinEditText);
        /**
         * Hide Input when password is typed
         */
        pinEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pinEditText.setText("");
        pinString = "";

        // Restores both the digits and the asterisks, so the two strings stay the same length
        // after recreation.
        if (savedInstanceState != null) {
            pinString = savedInstanceState.getString("pinString");
            pinEditText.setText(savedInstanceState.getString("pinEdittext"));
        }

        // TYPE_NULL keeps the soft keyboard from opening, so input comes only through the numpad
        // callbacks.
        pinEditText.setInputType(InputType.TYPE_NULL);
        pinEditText.addTextChangedListener(this);
        pinEditText.setInputType(InputType.TYPE_NULL);

        clockInBtn = (Button) view.findViewById(R.id.sendButton);
        clockOutBtn = (Button) view.findViewById(R.id.clockOut);

        // Buttons start disabled; afterTextChanged enables them once the asterisk count equals the
        // PIN length.
        clockInBtn.setEnabled(false);
        clockOutBtn.setEnabled(false);

        new KeyboardNumpad(view.findViewById(R.id.keyboardNumeric), this, 2);

        btClose = (ImageView) view.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes by popping the back stack and removing this fragment without committing
                // immediately.
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(ClockFragment.this).commit();
            }
        });

        /** Clock In */
        clockInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An unknown PIN or an employee with no roles goes to the error dialog.
                ModelEmployee employee = ModelEmployee.findEmpByPin(pinString);

                if (employee != null && employee.getModelEmployeeRoles().size() != 0) {
                    // More than one role outside a special event needs a choice. For example,
                    // roles [A, B] open ChooseRoleFragment, while [A], or any list during a
                    // special event, logs in with the first role at once.
                    if (employee.getModelEmployeeRoles().size() != 1 && !CompanyData.isSpecialEvent()) {
                        ChooseRoleFragment.ChooseRoleFragmentIntent intent = new ChooseRoleFragment.ChooseRoleFragmentIntent(getActivity(), pinString);
                        // Started from the fragment, so the result returns to this fragment's
                        // onActivityResult with request code 56.
                        startActivityForResult(intent, 56);
                    } else {
                        roleId = employee.getModelEmployeeRoles().get(0).getId();

                        // The task is built with the PIN and role before both are reset below.
                        login = new Login(pinString, roleId, ClockFragment.this);
                        login.execute();

                        /** Reinit of roleId and pinEditText */
                        roleId = -1;
                        pinEditText.setText("");
                        pinString = "";
                    }
                } else {
                    /** Show dialog if pin isn't correct */
                    createinCorectPinCustomDialog(5);
                    pinEditText.setText("");
                    pinString = "";
                }
            }
        });

        /** Clock Out */
        clockOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No local employee lookup is done for clock out; an unknown PIN is reported
                // through onLogoutInvalidPin.
                logout = new Logout(pinString,ClockFragment.this);
                logout.execute();
                pinEditText.setText("");
                pinString = "";
            }
        });

        return view;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // With a PIN length of 4, "***" keeps both buttons disabled and "****" enables them. Any
        // other length disables them again.
        if (editable.toString().length() == CompanyData.getPinLength()) {
            clockInBtn.setEnabled(true);
            clockOutBtn.setEnabled(true);
        } else {
            clockInBtn.setEnabled(false);
            clockOutBtn.setEnabled(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("pinString", pinString);
        outState.putString("pinEdittext", pinEditText.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void keyboardNumpadAddChar(String numberAsChar) {
        // Ignores further digits once the PIN is full, so pinString never exceeds the PIN length.
        if (pinString.length() >= CompanyData.getPinLength()) {
            return;
        }
        final String pin = pinEditText.getText().toString();
        // Appends an asterisk to the field, which fires afterTextChanged, and appends the real
        // digit to pinString.
        pinEditText.setText(pin + "*");
        pinString += numberAsChar;
    }

    @Override
    public void keyboardNumpadDeleteChar() {
        String pinText = pinEditText.getText().toString();
        // Removes the last asterisk and trims pinString to the field's new length.
        if (pinText.length() > 0) {
            pinEditText.setText(pinText.substring(0, pinText.length() - 1));
            if (pinString.length() > 0)
                pinString = pinString.substring(0, pinText.length() - 1);
        }
    }

    @Override
    public void keyboardNumpadDeleteCharLongPress() {

    }

    @Override
    public void keyboardNumpadOK() {
        pinEditText.setText("");
        pinString = "";
    }

    @Override
    public void onLogoutPreExecute() {
        Utils.showProgressDialog(getActivity(), getString(R.string.logging_out), getString(R.string.please_wait));
    }

    @Override
    public void onLogoutSuccess() {
        // Removes the dialog after a successful clock out. Errors from the fragment manager are
        // ignored, so the progress dialog is still hidden and the employee list broadcast still
        // sent.
        try {
            getFragmentManager().popBackStack();
            getFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception e) {
        }
        Utils.hideProgressDialog(getActivity());
        EmployeeUpdateReceiver.sendEmployeeListUpdatedBroadcast(getActivity());
        Log.v(TAG, "ClockFragment Clock OUT SUCCESS ");
        logout = null;
    }

    @Override
    public void onLogoutInvalidPin() {
        getFragmentManager().beginTransaction().addToBackStack(null);
        Utils.hideProgressDialog(getActivity());
        createinCorectPinCustomDialog(5);
        Log.v(TAG, "ClockFragment Clock OUT FAILED INVALID_PIN");
        logout = null;
    }

    @Override
    public void onLogoutFailure(int errorCode) {
        Utils.hideProgressDialog(getActivity());
        // Server errors are shown through the static callback's own callback, not by this dialog.
        callback.callback.createDialog(errorCode);
        Log.v(TAG, "ClockFragment Clock OUT FAILED ");
        logout = null;

    }

    @Override
    public void onLoginPreExecute() {
        Utils.showProgressDialog(getActivity(), getString(R.string.logging_in), getString(R.string.please_wait));
    }

    @Override
    public void onLoginSuccess() {
        // Same teardown as a successful clock out: remove the dialog, hide the progress dialog,
        // then broadcast that the employee list changed.
        try {
            getFragmentManager().popBackStack();
            getFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception e) {
        }

        Utils.hideProgressDialog(getActivity());
        EmployeeUpdateReceiver.sendEmployeeListUpdatedBroadcast(getActivity());
        login = null;
        Log.v(TAG, "ClockFragment Clock IN SUCCESS");
    }

    @Override
    public void onLoginInvalidPin() {
        getFragmentManager().beginTransaction().addToBackStack(null);
        Utils.hideProgressDialog(getActivity());
        // Clock in reports an invalid PIN with dialog type 2; clock out uses 5.
        createinCorectPinCustomDialog(2);
        Log.v(TAG, "ClockFragment Clock IN FAILED INVALID_PIN");
        login = null;
    }

    @Override
    public void onLoginServerError(int errorCode) {
        callback.callback.createDialog(errorCode);
        Utils.hideProgressDialog(getActivity());
        Log.v(TAG, "ClockFragment Clock IN FAILED SERVER_ERROR");
        login = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the shared incorrect PIN dialog. dialogType is passed through to CustomDialogFragment
     * unchanged, and retaining the instance keeps it across configuration changes.
     */
    private void createinCorectPinCustomDialog(int dialogType) {
        CustomDialogFragment fragment = new CustomDialogFragment(dialogType,
                getString(R.string.info), getString(R.string.incorrectpin), null);
        fragment.setRetainInstance(true);
        fragment.show(getFragmentManager().beginTransaction(), "dialog");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if(login != null){
            login.updateCallback(this);
        }
        if(logout != null){
            logout.updateCallback(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "ActivityResult");
        getActivity();
        // Only request code 56 is handled. ChooseRoleFragment reports cancel as RESULT_OK with
        // role id -1, and that is treated here as clearing the PIN.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 56:
                    roleId = data.getIntExtra(ChooseRoleFragment.KEY_EXTRA_ROLE_ID, -1);

                    // A chosen role is only stored here. The login starts in onResume, which runs
                    // after onActivityResult.
                    if (roleId != -1) {
                        /** prihlasi sa v onResume() callbacku */
                    } else {
                        /** Cancel pressed on Choose Role Activity Fragment */
                        pinEditText.setText("");
                        pinString = "";
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        // Starts the login deferred from the role choice, then resets the role id and both PIN
        // strings. Resetting the role id keeps a later resume from logging in again.
        if (roleId != -1) {
            login = new Login(pinString, roleId, this);
            login.execute();

            /** Reinit of roleId and pinEditText */
            roleId = -1;
            pinEditText.setText("");
            pinString = "";
        }
        super.onResume();
    }
}

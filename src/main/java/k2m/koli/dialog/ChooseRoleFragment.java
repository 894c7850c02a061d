/*
 * Dialog-themed activity that lists the roles of the employee whose PIN arrives in the starting
 * intent. It closes as soon as one role is tapped, returning the role id under KEY_EXTRA_ROLE_ID.
 * ChooseRoleFragmentIntent builds the starting intent and reads the PIN back. The close button
 * also returns RESULT_OK, but with role id -1, so callers must check the id rather than the result
 * code to detect a cancel.
 */
package k2m.koli.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

import k2m.koli.CompanyData;
import k2m.koli.MainFragmentActivity;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelEmployeeRole;
import k2m.koli.utils.Config;
import k2m.koli.utils.RoleRadioButtonAdapter;
import k2m.koli.utils.Utils;

public class ChooseRoleFragment extends MainFragmentActivity implements RoleRadioButtonAdapter.RoleAdapterCallback {
    public static final String KEY_EXTRA_ROLE_ID = "KEY_EXTRA_ROLE_ID";
    public static final String TAG = ChooseRoleFragment.class.getSimpleName();
    private GridView gridViewRole;
    private RoleRadioButtonAdapter roleAdapter;
    private ArrayList<ModelEmployeeRole> roles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The dialog theme is applied before super.onCreate so that the window is created with it.
        setTheme(Config.getThemeDialog());
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.role_dialog);

        // Phones are locked to portrait, except on Android 8.0
        if (!getResources().getBoolean(R.bool.isTablet)) {
            // Records in a static field of MainScreenActivity that the device is not a tablet,
            // which is visible to other screens of the app.
            MainScreenActivity.smartphone = true;
            // On API level 26 (Android 8.0) the orientation request is skipped, so the dialog
            // follows the device rotation there.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // The PIN is looked up again from the intent, so the list reflects the employee's roles at
        // the moment this activity opens.
        roles = ModelEmployee.findEmpByPin(ChooseRoleFragmentIntent.getPin(getIntent())).getModelEmployeeRoles();

        // Diagnostic logging only; it reads the first company employee and repeats the PIN lookup.
        Log.v(TAG, "NameChoose" + CompanyData.getEmployees().get(0).name + " Roles size" + CompanyData.getEmployees().get(0).getModelEmployeeRoles().size());
        Log.v(TAG, "Roles size:" + roles.size() + "Pin:" + ChooseRoleFragmentIntent.getPin(getIntent())+" Employee:"+ ModelEmployee.findEmpByPin(ChooseRoleFragmentIntent.getPin(getIntent())).name);

        generateEmployeeRoles();

        ImageView bt = (ImageView) findViewById(R.id.btClose);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        Utils.setHeader(findViewById(R.id.header), 0, getResources().getString(R.string.select_role));
    }

    private void generateEmployeeRoles() {
        gridViewRole = (GridView) findViewById(R.id.gridViewRole);
        // This activity is passed as the adapter's callback, so a tap on a role comes back through
        // onSelectRoleCallback.
        roleAdapter = new RoleRadioButtonAdapter(this, roles, this);
        gridViewRole.setAdapter(roleAdapter);
        // A transparent selector hides the grid's own highlight; the adapter's selected role shows
        // the choice instead.
        gridViewRole.setSelector(android.R.color.transparent);
        gridViewRole.invalidateViews();
    }

    private void setResultAndFinish(int roleId) {
        final Intent data = new Intent();
        data.putExtra(KEY_EXTRA_ROLE_ID, roleId);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Reports a cancel as RESULT_OK with role id -1, the value ClockFragment treats as no role
     * chosen.
     */
    private void close() {
        final Intent data = new Intent();
        data.putExtra(KEY_EXTRA_ROLE_ID, -1);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onSelectRoleCallback(ModelEmployeeRole role) {
        roleAdapter.setSelectedRole(role);
        gridViewRole.invalidateViews();
        setResultAndFinish(role.getId());
    }

    /**
     * An Intent subclass that targets ChooseRoleFragment and carries the PIN under a private key.
     * Using it to start the activity and to read the PIN keeps the key private to this class.
     */
    public static class ChooseRoleFragmentIntent extends Intent {
        private static final String KEY_EXTRA_PIN = "KEY_EXTRA_PIN";

        public ChooseRoleFragmentIntent(final Context context, final String pin) {
            super(context, ChooseRoleFragment.class);
            putExtra(KEY_EXTRA_PIN, pin);
        }

        /**
         * Returns null if the intent was not built by ChooseRoleFragmentIntent.
         */
        public static String getPin(final Intent intent) {
            return intent.getStringExtra(KEY_EXTRA_PIN);
        }
    }


}

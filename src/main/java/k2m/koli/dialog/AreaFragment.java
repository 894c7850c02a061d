/*
 * Runs as a dialog-themed activity where an employee, found by the PIN in the launch intent, picks
 * a role and an area, and then returns both ids with RESULT_OK. onCreate loads the employee's
 * roles, builds the role and area grids, and pre-selects any choice that has only one option. Each
 * tap on either grid stores the id and calls setResultAndFinish. That method rebuilds the area
 * grid when the role and area do not fit together (key-controlled areas for role 4, the employee's
 * bellmanAreaIds for role 8), and it finishes only once both ids are set. selectedRoleId,
 * selectedAreaId and pin are saved across recreation.
 */
package k2m.koli.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.model.ModelArea;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelEmployeeLogin;
import k2m.koli.model.ModelEmployeeRole;
import k2m.koli.utils.AreaRadioButtonAdapter;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.RoleRadioButtonAdapter;
import k2m.koli.utils.Utils;

public class AreaFragment extends FragmentActivity implements AreaRadioButtonAdapter.AreaAdapterCallback, RoleRadioButtonAdapter.RoleAdapterCallback {

	public static final String TAG = AreaFragment.class.getSimpleName();

	/**
	 * Result extra keys. The area id is stored as a long and the role id as an int, so callers
	 * must read each with the matching getter.
	 */
	public static final String KEY_EXTRA_AREA_ID = "KEY_EXTRA_AREA_ID";
    public static final String KEY_EXTRA_ROLE_ID = "KEY_EXTRA_ROLE_ID";

	/**
	 * -1 means nothing is chosen for either id; every check in setResultAndFinish compares against
	 * it.
	 */
	private long selectedAreaId = -1;
    private int selectedRoleId = -1;

    /**
     * Holds the full role list of the PIN's employee; generateEmployeeRoles(boolean) replaces it
     * with a filtered copy.
     */
    private ArrayList<ModelEmployeeRole> roles;

    /**
     * Holds the area options bound to the area grid. Each generateAreaButtons variant reassigns
     * it, and onCreate reads its size to auto-select a lone area.
     */
    ArrayList<ModelArea> areaList;

	private RoleRadioButtonAdapter roleAdapter;
	private AreaRadioButtonAdapter areaAdapter;

    private GridView gridViewRole;
	private GridView gridViewCompany;

    private String pin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme and the no-title flag are applied before setContentView, because
		// requestWindowFeature must be called before content is added.
		setTheme(Config.getThemeDialog());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.area_dialog);
		// On non-tablet layouts this sets the shared MainScreenActivity.smartphone flag and locks
		// the screen to portrait. The orientation request is skipped when the API level equals
		// Build.VERSION_CODES.O.
		if (!getResources().getBoolean(R.bool.isTablet)) {
		 
			MainScreenActivity.smartphone = true;

		 if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

		}

		// A fresh launch takes the PIN from the intent; a recreated activity takes the copy saved
		// in onSaveInstanceState under the same key.
		if (savedInstanceState == null) {
			pin = AreaFragmentIntent.getPin(getIntent());
        }

		else {
			pin = savedInstanceState.getString("KEY_EXTRA_PIN");
        }

		gridViewCompany = (GridView) findViewById(R.id.gridViewCompany);
        gridViewRole = (GridView) findViewById(R.id.gridViewRole);

		roles = ModelEmployee.findEmpByPin(AreaFragmentIntent.getPin(getIntent())).getModelEmployeeRoles();
		// Only whether a PIN is present is logged, never the PIN itself.
		Log.v(TAG, "pin "+(pin != null ? "****" : "null"));
		Log.v(TAG, "roles "+roles);
        generateEmployeeRoles();
        generateAreaButtons();
		
		// set initial values
		if (areaList.size() == 1) {
			// A lone area or a lone role is selected without a tap. For example, with one area of
			// id 12, selectedAreaId becomes 12 while that grid stays hidden, because
			// generateAreaButtons shows the grid only for more than one area.
			selectedAreaId = areaList.get(0).getId();
		}

        // In special-event mode the first role is taken even when there are several, which matches
        // generateEmployeeRoles hiding the role grid in that mode.
        if (roles.size() == 1|| CompanyData.isSpecialEvent()) {
            selectedRoleId = roles.get(0).getId();
        }

		// Restored ids override the defaults above. The adapters are then told which items to
		// highlight: the role is matched by id in the current list, and the area is found through
		// CompanyData. An adapter that was never built, because its grid was hidden, is skipped.
		if (savedInstanceState != null) {
		    selectedRoleId = savedInstanceState.getInt("selectedRoleId");
            selectedAreaId = savedInstanceState.getLong("selectedAreaId");

            if (selectedRoleId != -1 && roleAdapter!=null){
                for (ModelEmployeeRole role: roles) {
                    if (role.getId()==selectedRoleId) {
                        roleAdapter.setSelectedRole(role);
                        break;
                    }
                }
            }

            if (selectedAreaId != -1 && areaAdapter!=null) {
                ModelArea mArea = CompanyData.getAreaById(selectedAreaId);

                if (mArea!=null) {
                    areaAdapter.setSelectedArea(mArea);
                }
            }
        }

		
		// Both headers carry a close button. Each one finishes without setting a result, so the
		// caller receives RESULT_CANCELED.
		ImageView closeButton = (ImageView)findViewById(R.id.header).findViewById(R.id.clooseButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});

		ImageView closeButton2 = (ImageView)findViewById(R.id.headerRoles).findViewById(R.id.clooseButton);
		closeButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});

		// The area header shows the event wording or the area wording, depending on
		// CompanyData.isSpecialEvent().
		if(CompanyData.isSpecialEvent()){
			Utils.setHeader(findViewById(R.id.header), 0, getResources().getString(R.string.select_event));
		} else {
            Utils.setHeader(findViewById(R.id.header), 0, getResources().getString(R.string.select_area));
        }
	}

	/**
	 * Builds the launch intent for this activity. getPin reads the PIN back with the same key,
	 * which onSaveInstanceState also writes as a literal string.
	 */
	public static class AreaFragmentIntent extends Intent {
        private static final String KEY_EXTRA_PIN = "KEY_EXTRA_PIN";

        public AreaFragmentIntent(Context packageContext, String pin) {
			super(packageContext, AreaFragment.class);
			putExtra(KEY_EXTRA_PIN, pin);
		}

		public static String getPin(Intent intent) {
			return intent.getStringExtra(KEY_EXTRA_PIN);
		}
	}

    /**
     * Chooses the first area list from the roles. A sole role 4 gets the key-controlled areas. A
     * sole role 8 gets the areas listed in the employee's bellmanAreaIds, with ids that
     * CompanyData cannot resolve dropped. Any other case gets the non-key-controlled list.
     */
    private void generateAreaButtons() {
        if(roles.size() == 1 && roles.get(0).getId() == 4) {
		    areaList = CompanyData.getAreaListKeyController(true);
        }

		else if(roles.size() == 1 && roles.get(0).getId() == 8) {
		    ModelEmployee employee = CompanyData.getEmployeeByPin(pin);

			if (employee!=null && employee.bellmanAreaIds.size()>0) {
			    ArrayList<ModelArea> areasList = new ArrayList<>();

			for (Long areaId: employee.bellmanAreaIds) {
                ModelArea mArea = CompanyData.getAreaById(areaId);

					if (mArea!=null) {
						areasList.add(mArea);
                    }
                }

				areaList = areasList;
			} else {
                areaList = new ArrayList<>();
            }
		} else {
            areaList = CompanyData.getAreaListKeyController(false);
        }

		// The grid is shown only when there is more than one area. Otherwise it is hidden, and
		// either the empty view is shown (special event) or the area header is hidden.
		if (areaList.size() > 1) {
			areaAdapter = new AreaRadioButtonAdapter(AreaFragment.this, areaList, AreaFragment.this);
			gridViewCompany.setAdapter(areaAdapter);
			gridViewCompany.setSelector(android.R.color.transparent);
			gridViewCompany.invalidateViews();
		} else {
		    gridViewCompany.setVisibility(Button.GONE);

            if(CompanyData.isSpecialEvent()) {
                View emptyButton = findViewById(R.id.empty);
                emptyButton.setVisibility(Button.VISIBLE);
            } else {
                View headerArea = findViewById(R.id.header);
                headerArea.setVisibility(Button.GONE);
            }
        }
    }

	/**
	 * Rebuilds the area grid after a role is chosen. Unlike the no-argument version, this one
	 * binds even a single area. When the chosen list is empty, it falls back to the list with the
	 * opposite key-control flag.
	 */
	private void generateAreaButtons(boolean isKeyControl) {
		if (!isKeyControl && selectedRoleId == 8) {
            ModelEmployee employee = CompanyData.getEmployeeByPin(pin);

			if (employee!=null && employee.bellmanAreaIds.size()>0) {
			    ArrayList<ModelArea> areasList = new ArrayList<>();

			for (Long areaId : employee.bellmanAreaIds) {
                ModelArea mArea = CompanyData.getAreaById(areaId);

					if (mArea!=null) {
						areasList.add(mArea);
                    }
                }
				areaList = areasList;
			} else {
                areaList = new ArrayList<>();
            }
		} else {
            areaList = CompanyData.getAreaListKeyController(isKeyControl);
        }

        if(areaList.size() > 0) {
            areaAdapter = new AreaRadioButtonAdapter(AreaFragment.this, areaList, AreaFragment.this);
            gridViewCompany.setAdapter(areaAdapter);
            gridViewCompany.setSelector(android.R.color.transparent);
            gridViewCompany.invalidateViews();
        } else {
            areaList = CompanyData.getAreaListKeyController(!isKeyControl);
            areaAdapter = new AreaRadioButtonAdapter(AreaFragment.this, areaList, AreaFragment.this);
            gridViewCompany.setAdapter(areaAdapter);
            gridViewCompany.setSelector(android.R.color.transparent);
            gridViewCompany.invalidateViews();
        }
    }

    /**
     * Hides the role header and grid when there is at most one role or in special-event mode;
     * otherwise it binds every role. While the role header is visible, the area header's close
     * button is hidden, so only one close button shows.
     */
    private void generateEmployeeRoles() {
        if (roles.size() <= 1 || CompanyData.isSpecialEvent()) {
            View headerArea = findViewById(R.id.headerRoles);
            headerArea.setVisibility(Button.GONE);
            gridViewRole.setVisibility(Button.GONE);
		}
        else {
            if (findViewById(R.id.headerRoles).getVisibility() == View.VISIBLE) {
				findViewById(R.id.header).findViewById(R.id.clooseButton).setVisibility(View.GONE);
            }
            Utils.setHeader(findViewById(R.id.headerRoles), 0, getResources().getString(R.string.select_role));
            roleAdapter = new RoleRadioButtonAdapter(AreaFragment.this, roles, AreaFragment.this);
            gridViewRole.setAdapter(roleAdapter);
            gridViewRole.setSelector(android.R.color.transparent);
            gridViewRole.invalidateViews();
        }
    }

	/**
	 * Keeps either the first role with id 4 or every role except 4. Outside special-event mode,
	 * with at least one match, it rebinds the role grid and hides the role header's close button
	 * if the area header is visible. Otherwise it selects the first remaining role and runs
	 * setResultAndFinish at once.
	 */
	private void generateEmployeeRoles(boolean isKeyControl) {
		ArrayList<ModelEmployeeRole> rolesTemp = new ArrayList<>();

		if (isKeyControl) {
            for(ModelEmployeeRole role: roles){
                if (role.getId()==4) {
                    rolesTemp.add(role);
                    break;
                }
            }
		}
        else {
            for(ModelEmployeeRole role: roles) {
                if(role.getId()!=4) {
                    rolesTemp.add(role);
                }
            }
        }

		roles = rolesTemp;

		if (roles.size() > 0 && !CompanyData.isSpecialEvent()) {
            if (findViewById(R.id.header).getVisibility() == View.VISIBLE) {
				findViewById(R.id.headerRoles).findViewById(R.id.clooseButton).setVisibility(View.GONE);
			}
            Utils.setHeader(findViewById(R.id.headerRoles), 0, getResources().getString(R.string.select_role));
            roleAdapter = new RoleRadioButtonAdapter(AreaFragment.this, roles, AreaFragment.this);
            gridViewRole.setAdapter(roleAdapter);
            gridViewRole.setSelector(android.R.color.transparent);
            gridViewRole.invalidateViews();
        } else {
            selectedRoleId = roles.get(0).getId();
            setResultAndFinish();
        }
    }

    /**
     * Saves both selections and the PIN under the keys that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("selectedRoleId", selectedRoleId);
        outState.putLong("selectedAreaId", selectedAreaId);
        outState.putString("KEY_EXTRA_PIN", pin);
        super.onSaveInstanceState(outState);
    }

	/**
	 * Runs after each tap. First, a role with no area rebuilds the area grid on the key-control
	 * side for that role. Next, an area that conflicts with the role is cleared and the grid
	 * rebuilt. Then role 4 is resolved against the key-controlled list. The result is returned
	 * only when both ids remain set.
	 */
	private void setResultAndFinish() {
		Log.v(TAG, "selected role "+selectedRoleId+"; selected area "+selectedAreaId);

        // Role 4 is the only role offered key-controlled areas; every other role is offered the
        // rest.
        if (selectedRoleId != -1 && selectedRoleId != 4 && selectedAreaId == -1) {
            generateAreaButtons(false);
        } else if (selectedRoleId != -1 && selectedRoleId == 4 && selectedAreaId == -1) {
            generateAreaButtons(true);
        }

        if (selectedRoleId != -1) {
            // For example, if role 4 is picked while area 7, which is not key-controlled, is
            // selected, area 7 is cleared and the key-controlled list is shown, so the dialog
            // waits for another area tap.
            if (selectedRoleId == 4 && selectedAreaId != -1 && !CompanyData.getAreaById(selectedAreaId).isKeyControl()) {
                selectedAreaId = -1;
                generateAreaButtons(true);
            } else if (selectedRoleId != -1 && selectedRoleId != 4 && selectedAreaId != -1 && CompanyData.getAreaById(selectedAreaId).isKeyControl()) {
                selectedAreaId = -1;
                generateAreaButtons(false);
            } else if (selectedRoleId == 8 && !CompanyData.getEmployeeByPin(pin).bellmanAreaIds.contains(selectedAreaId)) {
                selectedAreaId = -1;
                generateAreaButtons(false);
            }
        }

        ArrayList<ModelArea> areasKeyControlOn = CompanyData.getAreaListKeyController(true);
        ArrayList<ModelArea> areasKeyControlOff = CompanyData.getAreaListKeyController(false);

        // With role 4 and exactly one non-key-controlled area, a lone key-controlled area is
        // picked automatically. If there are several key-controlled areas, the selection is
        // cleared and those areas are shown for a choice.
        if (selectedRoleId == 4 && areasKeyControlOff.size() == 1 && areasKeyControlOn.size() == 1) {
            selectedAreaId = areasKeyControlOn.get(0).getId();
        } else if (selectedRoleId == 4 && areasKeyControlOff.size() == 1 && areasKeyControlOn.size() > 1) {
            selectedAreaId = -1;
            generateAreaButtons(true);
        }

        // Both ids are required; with only one set, the activity stays open for the other tap.
        if (selectedAreaId != -1 && selectedRoleId != -1) {
			// In offline-login mode, for an employee whose id is not 0, a login record is saved
			// locally before the result is returned. It holds action type 1, the time from
			// DateUtils.getCurrentServerTimeMillis(), the area, the role and a cashier flag set
			// for role 3.
			if (CompanyData.isOfflineLogin() && ModelEmployee.findEmpByPin(AreaFragmentIntent.getPin(getIntent())).id != 0) {
                ModelEmployeeLogin empLogin = new ModelEmployeeLogin();

				empLogin.setActionTime(DateUtils.getCurrentServerTimeMillis());
                empLogin.setActionType(1); //login action
                empLogin.setAreaId(selectedAreaId);
                empLogin.setRoleId(selectedRoleId);
                empLogin.setEmployeeId(ModelEmployee.findEmpByPin(AreaFragmentIntent.getPin(getIntent())).id);
                empLogin.setCashier((selectedRoleId == 3));

				empLogin.saveOffline(this);
            }

			Intent dialogIntent = new Intent();
			dialogIntent.putExtra(KEY_EXTRA_AREA_ID, selectedAreaId);
            dialogIntent.putExtra(KEY_EXTRA_ROLE_ID, selectedRoleId);

			setResult(RESULT_OK, dialogIntent);

			// Selections and adapter highlights are reset before finishing, so nothing stays
			// marked as selected.
			selectedAreaId = -1;
            selectedRoleId = -1;

			if(areaAdapter != null){
				areaAdapter.setSelectedArea(null);
            }
			if(roleAdapter != null){
				roleAdapter.setSelectedRole(null);
            }

			finish();
        }
    }

	/**
	 * Clears both selections and finishes without calling setResult.
	 */
	private void close() {
		selectedAreaId = -1;
        selectedRoleId = -1;
		Intent dialogIntentBack = new Intent();
		finish();
	}

	@Override
	public void onSelectAreaCallback(ModelArea area) {
		areaAdapter.setSelectedArea(area);
		gridViewCompany.invalidateViews();

        selectedAreaId = area.getId();
		setResultAndFinish();
	}

	@Override
	public void onSelectRoleCallback(ModelEmployeeRole role) {
		roleAdapter.setSelectedRole(role);
		gridViewRole.invalidateViews();

        selectedRoleId = role.getId();
		setResultAndFinish();
	}
}

/*
 * Shows a utilities menu in which each button closes the dialog and then opens one activity,
 * building the Intent from MainScreenActivity._instance rather than from the fragment's own
 * activity. Which buttons show depends on CompanyData. The VIP parker code button needs a home or
 * business location; bellmen see bag inventory in place of key tags, VIP code and car inventory;
 * locker box needs its configuration enabled. All visibility is decided once in onCreateView.
 */
package k2m.koli.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import k2m.koli.BagInventoryActivity;
import k2m.koli.CarInventoryActivity;
import k2m.koli.CompanyData;
import k2m.koli.GenerateVIPParkerCodeActivity;
import k2m.koli.LockerBoxActivity;
import k2m.koli.MainScreenActivity;
import k2m.koli.ProgramKeyTagActivity;
import k2m.koli.R;
import k2m.koli.TEZTicketInventoryActivity;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.utils.OnOneClickListener;
import k2m.koli.utils.Utils;

public class UtilitiesDialogFragment extends DialogFragment {

    public static final String TAG = UtilitiesDialogFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Keeps the fragment instance across configuration changes instead of recreating it.
        setRetainInstance(true);
        view = inflater.inflate(R.layout.utilities_dialog, container, false);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(STYLE_NO_TITLE);
        }

        Utils.setHeader(view.findViewById(R.id.header), 0,
                getString(R.string.header_utilities));

        view.findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the back stack and also removes this fragment explicitly; every button here
                // repeats this pair before acting.
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(UtilitiesDialogFragment.this).commit();
            }
        });

        view.findViewById(R.id.btProgramKeyTags).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(UtilitiesDialogFragment.this).commit();
                // The new activity starts after the removal is committed; commit is asynchronous,
                // so the dialog may still be on screen briefly.
                startActivity(new Intent(MainScreenActivity._instance, ProgramKeyTagActivity.class));
            }
        });

        view.findViewById(R.id.btGenerateVIPParkerCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(UtilitiesDialogFragment.this).commit();
                startActivity(new Intent(MainScreenActivity._instance, GenerateVIPParkerCodeActivity.class));
            }
        });

        // The TEZ and car inventory buttons use OnOneClickListener and implement onOneClick, while
        // the other buttons use a plain OnClickListener.
        view.findViewById(R.id.btTEZTicketInventory).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(UtilitiesDialogFragment.this).commit();
                startActivity(new Intent(MainScreenActivity._instance, TEZTicketInventoryActivity.class));
            }
        });

        view.findViewById(R.id.btCarInventory).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(UtilitiesDialogFragment.this).commit();
                startActivity(new Intent(MainScreenActivity._instance, CarInventoryActivity.class));
            }
        });

        view.findViewById(R.id.btBagInventory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(UtilitiesDialogFragment.this).commit();
                startActivity(new Intent(MainScreenActivity._instance, BagInventoryActivity.class));
            }
        });

        view.findViewById(R.id.btLockerBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(UtilitiesDialogFragment.this).commit();
                Intent intent = new Intent(MainScreenActivity._instance, LockerBoxActivity.class);
                // Sets the KeyAllowResend extra to true for LockerBoxActivity; no other button
                // passes extras.
                intent.putExtra("KeyAllowResend$LockerBoxActivity", true);
                startActivity(intent);
            }
        });



        //Parker_code
        if (!(CompanyData.isHomeLocation() || CompanyData.isBusinessLocation())){ // get hide if it's neither home nor business location
            view.findViewById(R.id.btGenerateVIPParkerCode).setVisibility(View.GONE);
        }


        // This runs after the location check, so for a bellman the VIP code button is hidden
        // whatever the location type.
        if (CompanyData.getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()) {
            view.findViewById(R.id.btProgramKeyTags).setVisibility(View.GONE);
            view.findViewById(R.id.btGenerateVIPParkerCode).setVisibility(View.GONE);
            view.findViewById(R.id.btCarInventory).setVisibility(View.GONE);
            view.findViewById(R.id.btBagInventory).setVisibility(View.VISIBLE);
        } else {
            // Every role except bellman gets the other buttons but no bag inventory.
            view.findViewById(R.id.btBagInventory).setVisibility(View.GONE);
        }
        //Locker_box
        if (!CompanyData.getLockerBoxConfiguration().isEnabled()) {
            // Applies to all roles, after the role-based choices above.
            view.findViewById(R.id.btLockerBox).setVisibility(View.GONE);
        }
        return view;
    }
}

/*
 * Offers a menu of tenant actions in a dialog with no title, showing each button only when
 * CompanyData access rights allow it. Each button first takes this dialog off the fragment
 * manager's back stack and removes it. It then starts an activity through
 * MainScreenActivity._instance with request code 93, or, when adding a tenant at a home location,
 * shows ChooseTenantTermDialogFragment instead. The tenant list button is wired for every user.
 */
package k2m.koli.dialog

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import k2m.koli.CompanyData
import k2m.koli.MainScreenActivity
import k2m.koli.R
import k2m.koli.TenantActivity
import k2m.koli.TenantPendingActivity
import k2m.koli.TenantSearchActivity
import k2m.koli.utils.Utils

class TenantsDialogFragment : DialogFragment() {

    companion object {
        val TAG: String = TenantsDialogFragment::class.java.simpleName

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_tenants, container, false)
    }

    /**
     * Wiring happens here, on the layout inflated in onCreateView, so the views can be looked up.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Utils.setHeader(view.findViewById<TextView>(R.id.tvHeader), 0, getString(R.string.tenant_header))
        view.findViewById<ImageView>(R.id.btClose).setOnClickListener { dismiss() }

        // Without this right the button is hidden and gets no listener.
        if (CompanyData.getAccessRights().isPendingTenantsEnabled) {
            view.findViewById<Button>(R.id.btPendingTenants).setOnClickListener {
                // If fragmentManager is null, the dialog is not removed, but the activity below is
                // still started.
                fragmentManager?.run {
                    popBackStack()
                    beginTransaction().remove(this@TenantsDialogFragment).commit()
                }
                val intent = Intent(MainScreenActivity._instance, TenantPendingActivity::class.java)
                // All three activity launches in this dialog use request code 93.
                MainScreenActivity._instance.startActivityForResult(intent, 93)
            }
            view.findViewById<Button>(R.id.btPendingTenants).visibility = View.VISIBLE
        } else
            view.findViewById<Button>(R.id.btPendingTenants).visibility = View.GONE

        // The add button needs both the term tenants right and the sticker right; if either is
        // missing, it is hidden.
        if (CompanyData.getAccessRights().isTermTenantsEnabled && CompanyData.getAccessRights().isXpressStickerEnabled) {
            view.findViewById<Button>(R.id.btAddTenant).setOnClickListener {
                fragmentManager?.run {
                    popBackStack()
                    beginTransaction().remove(this@TenantsDialogFragment).commit()
                    // Unlike the other buttons, the follow-up runs inside fragmentManager?.run, so
                    // a null manager means nothing opens. A location that is neither home nor
                    // business only closes the dialog.
                    if (CompanyData.isHomeLocation()) {
                        val tenantTermDialog = ChooseTenantTermDialogFragment()
                        tenantTermDialog.show(this@run, ChooseTenantTermDialogFragment.TAG)
                    } else if (CompanyData.isBusinessLocation()) {
                        val intent = Intent(MainScreenActivity._instance, TenantActivity::class.java)
                        MainScreenActivity._instance.startActivityForResult(intent, 93)
                    }
                }

            }
            view.findViewById<Button>(R.id.btAddTenant).visibility = View.VISIBLE
        } else
            view.findViewById<Button>(R.id.btAddTenant).visibility = View.GONE
        // No access check applies to this button.
        view.findViewById<Button>(R.id.btTenantList).setOnClickListener {
            fragmentManager?.run {
                popBackStack()
                beginTransaction().remove(this@TenantsDialogFragment).commit()
            }
            val intent = Intent(MainScreenActivity._instance, TenantSearchActivity::class.java)
            MainScreenActivity._instance.startActivityForResult(intent, 93)
        }

        super.onViewCreated(view, savedInstanceState)
    }

}

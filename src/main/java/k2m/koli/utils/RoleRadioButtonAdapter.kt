/*
 * Supplies radio-button rows for a list of employee roles to a list widget, checking the row whose
 * role equals selectedRole. Clicking an unchecked row reports that role through
 * RoleAdapterCallback. The caller sets selectedRole and refreshes the list, so the check moves
 * only when it does. During offline login, rows are enabled or disabled according to whether areas
 * are key-controlled.
 */
package k2m.koli.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RadioButton

import java.util.ArrayList

import k2m.koli.CompanyData
import k2m.koli.R
import k2m.koli.model.ModelEmployeeRole

class RoleRadioButtonAdapter(
        private val context: Context,
        private val roles: ArrayList<ModelEmployeeRole>,
        private val callback: RoleAdapterCallback
) : BaseAdapter() {

    var selectedRole: ModelEmployeeRole? = null

    override fun getCount(): Int {
        return roles.size
    }

    override fun getItem(i: Int): ModelEmployeeRole {
        return roles[i]
    }

    override fun getItemId(i: Int): Long {
        return roles[i].id.toLong()
    }

    override fun getView(i: Int, view: View?, viewgroup: ViewGroup): View {
        val viewHolder: ViewHolder
        val inflater = LayoutInflater.from(context)
        val contentView: View

        // A new view is inflated with the layout for the current theme, and its RadioButton is
        // cached in the tag. A recycled view reuses the cached holder.
        if (view == null) {
            contentView = if (Config.getTheme() == R.style.Theme_Dark) {
                inflater.inflate(R.layout.area_item, null)
            } else {
                inflater.inflate(R.layout.light_area_item, null)
            }
            viewHolder = ViewHolder()
            viewHolder.rbRole = contentView.findViewById<View>(R.id.rbArea) as RadioButton
            contentView.tag = viewHolder
        } else {
            viewHolder = view.tag as ViewHolder
            contentView = view
        }

        // Compared with ==, so equals of ModelEmployeeRole decides which row is checked.
        viewHolder.rbRole!!.isChecked = selectedRole == getItem(i)
        viewHolder.rbRole!!.text = getItem(i).name
        // The listener is set again on each bind, so a recycled button reports the role at its
        // current position.
        viewHolder.rbRole!!.setOnClickListener {
            if (getItem(i) != selectedRole) {
                callback.onSelectRoleCallback(getItem(i))
            }
        }

        // Re-enabled first, because a recycled button may have been disabled for another role.
        viewHolder.rbRole!!.isEnabled = true

        // During offline login with key-controlled areas, only the role with id 4 stays enabled;
        // without key control, every role except id 4 stays enabled. When not in offline login,
        // all roles are enabled.
        if (CompanyData.isOfflineLogin()) {
            if (CompanyData.isAreaKeyControlled()) {
                if (getItem(i).id != 4) {
                    viewHolder.rbRole!!.isEnabled = false
                }
            } else {
                if (getItem(i).id == 4) {
                    viewHolder.rbRole!!.isEnabled = false
                }
            }
        }

        return contentView
    }

    class ViewHolder {
        var rbRole: RadioButton? = null
    }

    interface RoleAdapterCallback {
        fun onSelectRoleCallback(role: ModelEmployeeRole)
    }
}

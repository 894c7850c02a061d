/*
 * Shows or hides the new-arrival dialog fragment already added to a fragment manager, found by its
 * tag. Both methods log an error and change nothing when the manager is null or no fragment has
 * that tag.
 */
package k2m.koli.utils

import android.util.Log
import androidx.fragment.app.FragmentManager
import k2m.koli.dialog.NewArrivalDialogFragment

object FragmentUtils {


    fun showArrivalDialogFragment(fragmentManager: FragmentManager?){
        fragmentManager?.let {
            val fragment = fragmentManager.findFragmentByTag(NewArrivalDialogFragment.TAG)
            fragment?.let {
                // commitAllowingStateLoss lets this commit even after the host has saved its
                // state, but the visibility change can then be lost on restore.
                fragmentManager.beginTransaction().show(fragment).commitAllowingStateLoss()
            }?: Log.e(TAG(), "showArrivalDialogFragment: cannot find fragment with TAG: ${NewArrivalDialogFragment.TAG}")
        }?:Log.e(TAG(), "showArrivalDialogFragment: fragmentManager == null!")
    }

    fun hideArrivalDialogFragment(fragmentManager: FragmentManager?){
        fragmentManager?.let {
            val fragment = fragmentManager.findFragmentByTag(NewArrivalDialogFragment.TAG)
            fragment?.let {
                fragmentManager.beginTransaction().hide(fragment).commitAllowingStateLoss()
            }?: Log.e(TAG(), "hideArrivalDialogFragment: cannot find fragment with TAG: ${NewArrivalDialogFragment.TAG}")
        }?:Log.e(TAG(), "hideArrivalDialogFragment: fragmentManager == null!")
    }

}

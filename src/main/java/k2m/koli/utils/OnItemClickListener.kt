/*
 * Callback for a selected item; contravariant, so supertype listeners fit.
 */
package k2m.koli.utils

interface OnItemClickListener<in T> {

    fun notifyItemClicked(selectedItem: T)

}

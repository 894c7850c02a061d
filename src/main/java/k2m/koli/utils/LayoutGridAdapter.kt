/*
 * Shows a fixed list of already-built views in a RecyclerView, one per row, each wrapped in a
 * container inflated from view_custom_layout_container. On bind, LayoutViewHolder moves the given
 * view into that container. The same list also backs setAllViewsEnabled, which walks every view
 * tree to enable or disable it.
 */
package k2m.koli.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import k2m.koli.R

public class LayoutGridAdapter(private val layoutItems: List<View>) : RecyclerView.Adapter<LayoutViewHolder>() {
    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LayoutViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.view_custom_layout_container, parent, false)
        return LayoutViewHolder(view)
    }

    /**
     * Binding reparents the prebuilt view rather than creating one, so each view sits in at most
     * one holder at a time.
     */
    public override fun onBindViewHolder(holder: LayoutViewHolder, position: Int) {
        holder.prepareView(layoutItems[position])
    }

    public override fun getItemCount(): Int {
        return layoutItems.size
    }

    fun setAllViewsEnabled(isEnabled: Boolean) {
        for (v: View in layoutItems)
            this.setViewEnabled(v, isEnabled)
    }

    /**
     * A ViewGroup is enabled itself and then each child recursively; any other view, or null, is
     * handled in the else branch.
     */
    private fun setViewEnabled(view: View?, isEnabled: Boolean) {
        if (view is ViewGroup) {
            view.setEnabled(isEnabled)
            var l: Int = 0
            // With zero children max is -1, so the check below skips the loop; with three children
            // l runs 0, 1, 2 and breaks at 2.
            val max: Int = view.getChildCount() - 1
            if (l <= max) {
                while (true) {
                    val innerView: View = view.getChildAt(l)
                    this.setViewEnabled(innerView, isEnabled)
                    if (l == max) {
                        break
                    }

                    ++l
                }
            }

        } else {
            view?.setEnabled(isEnabled)
        }

    }


}

/*
 * Holds a FrameLayout container and moves a supplied view into it, first detaching that view from
 * any previous FrameLayout parent, since a view can have only one parent.
 */
package k2m.koli.utils

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

public class LayoutViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun prepareView(view: View) {
        if (view.getParent() is FrameLayout) {
            (view.getParent() as? FrameLayout)?.removeAllViews()
        }

        // itemView is cast directly, so the inflated container must be a FrameLayout.
        val container = itemView as FrameLayout
        container.removeAllViews()
        container.addView(view)
    }
}

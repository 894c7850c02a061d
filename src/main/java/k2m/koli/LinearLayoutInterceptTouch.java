/*
 * A LinearLayout that resets the shared UserInteraction state on each touch it is offered for
 * interception. It then leaves the intercept decision to the default LinearLayout behaviour.
 */
package k2m.koli;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import k2m.koli.utils.UserInteraction;

public class LinearLayoutInterceptTouch extends LinearLayout {

    public LinearLayoutInterceptTouch(Context context) {
        super(context);
    }

    public LinearLayoutInterceptTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Passes no window or dialog, unlike the activity's reset calls, which pass both.
        UserInteraction.Companion.reset(null, null);
        Rect rect = new Rect();
        this.getWindowVisibleDisplayFrame(rect);
        if (rect.contains((int)ev.getX(), (int)ev.getY())) {
        }

        // Returns the default result, so this layout's children still receive touches as usual.
        return super.onInterceptTouchEvent(ev);
    }
}

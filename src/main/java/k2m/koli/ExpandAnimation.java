package k2m.koli;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a view in or out under its row by animating its bottom margin: expanding goes from the
 * current (negative) margin to 0, collapsing from the current margin to minus the view's height,
 * after which the view is gone.
 */
public class ExpandAnimation extends Animation {

    private final View view;
    private final ViewGroup.MarginLayoutParams params;
    private final int marginStart;
    private final int marginEnd;
    private final boolean collapse;
    private boolean finished;

    /**
     * @param view     the view to slide; its layout params must carry margins
     * @param duration length in milliseconds
     * @param expanded true when the view is shown now, so it collapses; false expands it
     */
    public ExpandAnimation(View view, int duration, boolean expanded) {
        setDuration(duration);
        this.view = view;
        this.params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        this.collapse = expanded;
        this.marginStart = params.bottomMargin;
        this.marginEnd = expanded ? -view.getHeight() : 0;
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            params.bottomMargin = marginStart + (int) ((marginEnd - marginStart) * interpolatedTime);
            view.requestLayout();
        } else if (!finished) {
            params.bottomMargin = marginEnd;
            view.requestLayout();
            if (collapse)
                view.setVisibility(View.GONE);
            finished = true;
        }
    }
}

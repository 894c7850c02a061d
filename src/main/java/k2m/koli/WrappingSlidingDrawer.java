/*
 * Lets a SlidingDrawer size itself to its handle plus its content along the sliding axis. The
 * constructor reads orientation and topOffset once from the layout attributes. onMeasure measures
 * the handle first, gives the content the room the handle and offset leave, then adds all three
 * for the size in the sliding direction. Across that axis it takes the larger child, unless the
 * parent gives an exact size.
 */
package k2m.koli;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * A SlidingDrawer that can be wrap_content in its sliding direction: it measures as its handle
 * plus its content, instead of requiring an exact size.
 */
@SuppressWarnings("deprecation")
public class WrappingSlidingDrawer extends SlidingDrawer {

    private final boolean vertical;
    private final int topOffset;

    public WrappingSlidingDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WrappingSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // attrs is read directly, so the view must be inflated with layout attributes; with no
        // orientation set, it counts as vertical.
        int orientation = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", ORIENTATION_VERTICAL);
        vertical = orientation == ORIENTATION_VERTICAL;
        android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.topOffset});
        topOffset = a.getDimensionPixelSize(0, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        View handle = getHandle();
        View content = getContent();
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);

        if (vertical) {
            // For example, AT_MOST 800 with a 60 px handle and a topOffset of 20 leaves 720 for
            // the content; the value is clamped at 0 when the handle and offset take more than the
            // parent offers.
            int height = heightSize - handle.getMeasuredHeight() - topOffset;
            content.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(height, 0), heightMode));
            // Uses the content's measured height, so a 300 px content makes the drawer 60 + 20 +
            // 300 = 380 high.
            heightSize = handle.getMeasuredHeight() + topOffset + content.getMeasuredHeight();
            widthSize = Math.max(handle.getMeasuredWidth(), content.getMeasuredWidth());
            if (widthMode == MeasureSpec.EXACTLY)
                widthSize = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            int width = widthSize - handle.getMeasuredWidth() - topOffset;
            content.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), widthMode), heightMeasureSpec);
            widthSize = handle.getMeasuredWidth() + topOffset + content.getMeasuredWidth();
            heightSize = Math.max(handle.getMeasuredHeight(), content.getMeasuredHeight());
            if (heightMode == MeasureSpec.EXACTLY)
                heightSize = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(widthSize, heightSize);
    }
}

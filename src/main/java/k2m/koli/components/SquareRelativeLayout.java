package k2m.koli.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/***
 * A RelativeLayout that is made square, using the smaller of its measured
 * width and height for both dimensions. It can be used like any
 * RelativeLayout in an xml layout file and can contain other UI components.
 */
public class SquareRelativeLayout extends RelativeLayout
{

    public SquareRelativeLayout(Context context)
    {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // super must run first to get measured sizes. Children keep their measurement for the
        // unsquared size; only this view's own dimension is overwritten.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // When width and height are equal, the else branch uses the height, which is the same
        // value.
        if (getMeasuredWidth() < getMeasuredHeight())
        {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
        else
        {
            setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
        }
    }

}

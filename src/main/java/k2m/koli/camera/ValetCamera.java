/*
 * A SurfaceView whose callback constructor registers the caller's SurfaceHolder.Callback on its
 * holder, so the caller is told when the drawing surface is created, changed or destroyed; the
 * other constructors only pass through to SurfaceView.
 */
package k2m.koli.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ValetCamera extends SurfaceView {
    public ValetCamera(Context context) {
        super(context);
    }

    public ValetCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValetCamera(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ValetCamera(Context context, SurfaceHolder.Callback callback) {
        super(context);
        SurfaceHolder surfaceHolder = getHolder();
        surfaceHolder.addCallback(callback);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
}

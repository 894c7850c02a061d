/*
 * Placeholder drawable that weakly links an ImageView to the AsyncBitmapLoader decoding its image,
 * so the adapter can find that task and compare it.
 */
package k2m.koli.camera;

import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class AsyncDrawable extends BitmapDrawable {
    private WeakReference<AsyncBitmapLoader> asyncReference;

    public AsyncDrawable(AsyncBitmapLoader asyncBitmapLoader) {
        asyncReference = new WeakReference<>(asyncBitmapLoader);
    }

    public AsyncBitmapLoader getAsyncBitmapLoader() {
        if (asyncReference != null) {
            return asyncReference.get();
        }
        return null;
    }
}

/*
 * Decodes an image file off the main thread at a reduced sample size and shows it in an ImageView.
 * The view is held weakly, so a pending task does not keep it alive. When the task finishes, the
 * bitmap is set only if the view's AsyncDrawable still points at this task. That check stops a
 * recycled row from showing another row's image.
 */
package k2m.koli.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import k2m.koli.utils.Utils;

public class AsyncBitmapLoader extends AsyncTask<Void, Void, Bitmap> {

    private String filePath;
    private WeakReference<ImageView> imageReference;
    private int reqWidth, reqHeight;

    public AsyncBitmapLoader(String filePath, ImageView imageView, int reqWidth, int reqHeight) {
        this.filePath = filePath;
        imageReference = new WeakReference<>(imageView);
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size, so inSampleSize can be chosen before any
        // pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = Utils.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task's bitmap is dropped, so it is not shown.
        if (isCancelled()) {
            bitmap = null;
        }

        if (imageReference != null && bitmap != null) {
            final ImageView imageView = imageReference.get();
            final AsyncBitmapLoader asyncBitmapLoader = ValetCameraCursorAdapter.getBitmapWorkerTask(imageView);
            if (this == asyncBitmapLoader && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
        super.onPostExecute(bitmap);
    }
}

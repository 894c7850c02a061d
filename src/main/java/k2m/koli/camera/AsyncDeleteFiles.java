/*
 * Deletes a list of files in the background. Each path is reduced to its file name and removed
 * through Context.deleteFile, which acts on the app's private files directory. The Context is held
 * weakly; if it has been collected, the remaining files are skipped.
 */
package k2m.koli.camera;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class AsyncDeleteFiles extends AsyncTask<Void, Void, Void> {

    private final static String TAG = AsyncDeleteFiles.class.getSimpleName();

    private List<String> filePaths;
    private WeakReference<Context> contextRef;

    public AsyncDeleteFiles(List<String> filePaths, Context context) {
        this.filePaths = filePaths;
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (int i = 0; i < filePaths.size(); i++) {
            // Cancellation is checked before each file, so cancel stops the loop between
            // deletions.
            if (isCancelled()) {
                break;
            }
            String filePath = filePaths.get(i);
            deleteFile(filePath);
        }
        return null;
    }

    private void deleteFile(String filePath) {
        if (contextRef == null) {
            return;
        }
        Context ctx = contextRef.get();
        if (ctx != null) {
            File savedImageFile = new File(filePath);
            // Only the name is kept: for "/a/b/img.jpg", deleteFile gets "img.jpg" in the private
            // files directory, whatever directory the path named.
            String fileName = savedImageFile.getName();
            ctx.deleteFile(fileName);
            Log.i(TAG, "deleteFile: deleted file " + fileName);
        }
    }
}

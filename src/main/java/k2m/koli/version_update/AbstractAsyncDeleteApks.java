package k2m.koli.version_update;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Base class for AsyncTask that deletes apk files.
 * </p>
 * 
 * 
 */
public abstract class AbstractAsyncDeleteApks<Params, Progress, Result>
		extends AsyncTask<Params, Progress, Result> {

	private static final String TAG = AbstractAsyncDeleteApks.class
			.getSimpleName();

	/**
	 * Suffix of files that will be deleted.
	 */
	private static final String SUFFIX = ".apk";

	protected WeakReference<Context> contextRef;

	public AbstractAsyncDeleteApks(Context context) {
		this.contextRef = new WeakReference<>(context.getApplicationContext());
	}

	/**
	 * Deletes all apk files from the application's private files.
	 * 
	 */
	protected void deleteApks(Context context) {
		String[] files = context.fileList();
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; ++i) {
				String file = files[i];
				Log.v(TAG, "file " + file);
				if (StringUtils.endsWithIgnoreCase(file, SUFFIX)) {
					if (context.deleteFile(file)) {
						Log.i(TAG, "deleted file: " + file);
					} else {
						Log.w(TAG, "couldn't delete file: " + file + "!");
					}
				}

			}
		}
	}

	/**
	 * 
	 * Deletes all apk files from the application's private files.
	 * 
	 * @param except
	 *            a file that should NOT be deleted (if exists).
	 *
	 */
	protected void deleteApks(Context context, String except) {
		String[] files = context.fileList();
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; ++i) {
				String file = files[i];
				Log.v(TAG, "file " + file);
				if (!file.equals(except)
						&& StringUtils.endsWithIgnoreCase(file, SUFFIX)) {
					if (context.deleteFile(file)) {
						Log.i(TAG, "deleted file: " + file);
					} else {
						Log.w(TAG, "couldn't delete file: " + file + "!");
					}
				}

			}
		}
	}

	/**
	 * Returns whether the task is running.
	 * 
	 */
	public boolean isRunning() {
		return this.getStatus() != Status.FINISHED;
	}

}

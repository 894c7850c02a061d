package k2m.koli.version_update;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;

import k2m.koli.utils.Config;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.Utils;

/**
 * Asynchronous task getting the newest application version from the server.
 * 
 */
public class AsyncGetNewestAppVersion extends
		AbstractAsyncDeleteApks<Void, Integer, ReturnValue<String>> {

	/**
	 * Callback which carries actions for various phases and scenarios of the
	 * {@link AsyncGetNewestAppVersion} working.
	 * 
	 */
	public interface GetNewestAppVersionCallback {
		/**
		 * Carries actions which are to be done before the AsyncTask runs.
		 */
		void onGetNewestAppVersionPreExecute();

		/**
		 * Executed when the AsyncTask's status is set to CANCELED.
		 */
		void onGetNewestAppVersionCancelled();

		/**
		 * Executed when downloading newest version finished with error.
		 * 
		 * @param exception
		 *            exception that caused the error
		 */
		void onGetNewestAppVersionError(Exception exception);

		/**
		 * Executed when downloading newest version finished successfully.
		 * 
		 * @param result
		 *            filename of the downloaded version
		 */
		void onGetNewestAppVersionSuccess(String result);

		/**
		 * Executed when download progress changes.
		 * 
		 * @param progress
		 *            download progress in percent
		 */
		void onAsyncGetNewestAppVersionProgressUpdate(int progress);
	}

	private GetNewestAppVersionCallback callback;

	/**
	 *
	 * @param callback
	 */
	public void setCallback(GetNewestAppVersionCallback callback) {
		this.callback = callback;
	}

	private String lastVersionFile;

	/**
	 *
	 * @param context
	 *            application context
	 */
	public AsyncGetNewestAppVersion(Context context,
                                    GetNewestAppVersionCallback callback) {
		super(context);
		this.lastVersionFile = SharedPreferencesUtils
				.readNewApkFileName(context);
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (callback != null) {
			callback.onGetNewestAppVersionPreExecute();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (callback != null) {
			callback.onGetNewestAppVersionCancelled();
		}
	}

	@Override
	protected ReturnValue<String> doInBackground(Void... params) {
		ReturnValue<String> result = new ReturnValue<>();
		Context context = contextRef.get();
		if (context != null) {
			try {
				deleteApks(context, lastVersionFile);
				String filename = new VersionClient(Config.APK_SERVER_URL)
						.downloadNewestVersion(context, "",
								1, new ClientCallback() {
									@Override
									public void onProgressUpdate(int progress) {
										AsyncGetNewestAppVersion.this
												.publishProgress(progress);
									}
								});
				result.setResult(filename);
			} catch (Exception e) {
				result.setException(e);
			}
		} else {
			result.setException(new IllegalStateException("context == null!"));
		}
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (callback != null && progress.length > 0 && progress[0] != null) {
			callback.onAsyncGetNewestAppVersionProgressUpdate(progress[0]);
		}
	}

	@Override
	protected void onPostExecute(ReturnValue<String> result) {
		// The check and the stored file name do not depend on a screen listening: a download that
		// ends before the PIN screen sets its callback is offered when that screen opens.
		{
			if (result == null) {
				if (callback != null) callback.onGetNewestAppVersionCancelled();
			} else {
				if (result.isSuccessful()) {
					try {
						String prefsVersionCheckSum = SharedPreferencesUtils
								.readVersionCheckSum(contextRef.get());
						String fileName = result.getResult();
						String path = Utils.getFilePathByFileName(
								contextRef.get(), fileName);
						String fileCheckSum = Utils.md5(new FileInputStream(
								path));
						Log.v("MD5", "file md5:" + fileCheckSum);
						if(!fileCheckSum.equals(prefsVersionCheckSum)) {
							if (callback != null) callback.onGetNewestAppVersionError(result.getException());
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (callback != null) callback.onGetNewestAppVersionError(result.getException());
						return;
					}
					Context context = contextRef.get();
					if(context!=null)
						SharedPreferencesUtils.writeNewApkFileName(
							context, result.getResult());
					if (callback != null) callback.onGetNewestAppVersionSuccess(result.getResult());
				} else {
					if (callback != null) callback.onGetNewestAppVersionError(result.getException());
				}
			}
		}
	}
}

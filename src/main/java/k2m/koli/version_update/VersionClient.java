package k2m.koli.version_update;

import android.content.Context;
import android.os.Build;

/**
 * Downloads the newest application APK from the version server into the app's private files.
 */
public class VersionClient {

	/**
	 * Limit for the whole download in milliseconds.
	 */
	private static final int TIMEOUT = 600000;

	private final String serverUrl;

	public VersionClient(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
	 * Fetches the APK and returns the name of the file it was saved to (in
	 * {@link Context#getFileStreamPath(String)}).
	 *
	 * @throws NetworkConnectionException
	 *             if the file could not be fetched or saved
	 */
	public String downloadNewestVersion(Context context, String deviceIdentifier,
			int versionCode, ClientCallback clientCallback)
			throws NetworkConnectionException {
		AbstractMethod method = new GetNewestVersionMethod(serverUrl,
				deviceIdentifier, versionCode);
		AbstractHttpConnection connection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
				? new GingerbreadConnection() : new FroyoConnection();
		// From N on the installer reads the file through the FileProvider; before that it has to
		// be readable by the package installer itself.
		AbstractHttpConnection.FileMode mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? AbstractHttpConnection.FileMode.PRIVATE : AbstractHttpConnection.FileMode.PUBLIC;
		// A new name each time, so the APK of an earlier download is never overwritten.
		String filename = "app_" + System.currentTimeMillis() + ".apk";
		return connection.getAndSave(context, mode, method, filename, TIMEOUT,
				clientCallback);
	}
}

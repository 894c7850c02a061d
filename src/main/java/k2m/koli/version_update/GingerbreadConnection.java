/*
 * Downloads the resource at the method's URL over HttpURLConnection and stores it as a private app
 * file under the given name, reporting progress through copyStream. On Lollipop and older it tries
 * to install a TLS 1.2 socket factory first. A TimeoutThread built from the connection and timeout
 * runs during the transfer and is interrupted when the transfer ends or fails.
 */
package k2m.koli.version_update;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import k2m.koli.utils.Config;
import k2m.koli.utils.TLS12SocketFactory;

import org.apache.commons.io.IOUtils;

/**
 * Allows making HTTPS connection and getting data on Gingerbread+ devices.
 *
 * <p/>
 * 
 */
public class GingerbreadConnection extends AbstractHttpConnection {

	@Override
	public String getAndSave(Context context, FileMode mode,
			AbstractMethod method, String filename, int timeout,
			ClientCallback clientCallback) throws NetworkConnectionException {
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		Thread timeoutThread = null;
		try {
			connection = (HttpURLConnection) new URL(method.getMethodUrl())
					.openConnection();

			// The cast assumes an HTTPS URL. For a plain HTTP URL the ClassCastException is caught
			// here and the default socket factory stays in place.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
				try {
					((HttpsURLConnection) connection)
							.setSSLSocketFactory(new TLS12SocketFactory());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			connection.setDoInput(true);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Connection", "keep-alive");
			connection.setRequestProperty("User-Agent", Config.HTTP_AGENT);
			// setConnectTimeout covers only establishing the connection. The separate thread
			// receives the same value.
			connection.setConnectTimeout(timeout);
			timeoutThread = new Thread(new TimeoutThread(connection, timeout));
			timeoutThread.start();
			in = connection.getInputStream();
			Log.v("GingerbreadConnection", "inputStream");
			out = context.openFileOutput(filename, mode.getContextMode());
			// getContentLength returns -1 when the server sends no length. In that case copyStream
			// reports only 0 and then 100 percent.
			copyStream(in, out, connection.getContentLength(), clientCallback);
		} catch (Exception e) {
			Log.v("GingerbreadConnection", "exception!");
			e.printStackTrace();
			// Every failure, including an error opening the output file, reaches the caller
			// wrapped in NetworkConnectionException.
			throw new NetworkConnectionException(e);
		} finally {
			// The interrupt runs on success and on failure, so the timeout thread is signalled
			// once the transfer is over.
			if (timeoutThread != null)
				timeoutThread.interrupt();
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
		return filename;
	}
}

package k2m.koli.version_update;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Allows making HTTPS connection and getting data on pre-Gingerbread devices.
 *
 * <p/>
 * 
 */
@SuppressWarnings("deprecation")
public class FroyoConnection extends AbstractHttpConnection {

	@Override
	public String getAndSave(Context context, FileMode mode,
			AbstractMethod method, String filename, int timeout,
			ClientCallback clientCallback) throws NetworkConnectionException {
		InputStream in = null;
		OutputStream out = null;
		try {
			HttpGet httpGet = new HttpGet(method.getMethodUrl());
			httpGet.setHeader("Connection", "keep-alive");
			HttpResponse response = getNewHttpClient(timeout).execute(httpGet);
			HttpEntity entity = response.getEntity();

            // when file does not exist, server sends exception in text format
            // so in this case exception will be raised
            if (entity.getContentType() != null
                    && StringUtils.containsIgnoreCase(entity.getContentType().getValue(), "text"))
                throw new NetworkConnectionException(
                        "plik " + filename + " nie istnieje!");

			in = entity.getContent();
			out = context.openFileOutput(filename, mode.getContextMode());
			copyStream(in, out, (int) entity.getContentLength(), clientCallback);
		} catch (Exception e) {
			throw new NetworkConnectionException(e);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
		return filename;
	}

	/**
	 * Returns a new instance of HttpClient with default parameters.
	 * 
	 * @param timeout
	 *            a connection timeout in milliseconds
	 * @return a new instance of HttpClient with default parameters
	 */
	private HttpClient getNewHttpClient(Integer timeout) 
	{
		int connectionTimeout;
		if (timeout != null)
			connectionTimeout = timeout;
		else
			connectionTimeout = 600000;
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, connectionTimeout);
		return new DefaultHttpClient(params);
	}

}

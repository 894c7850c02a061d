package k2m.koli.version_update;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class responsible for downloading data from HTTP server which fulfills the
 * given URL.
 * 
 * <p/>
 * 
 */
abstract class AbstractHttpConnection {

	/**
	 * Size of the buffer used to read InputStream.
	 * 
	 */
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Connects to an given HTTP URL and saves data it gets to a file of given
	 * name. Returns a full path to the saved file.
	 * 
	 * @param context
	 *            application context
	 * @param fileMode
	 *            number describing a mode of a private file
	 * @param method
	 *            an object of class that extends a AbstractMethod
	 * @param filename
	 *            a name of a file that the data will be saved to
	 * @param timeout
	 *            a time in milliseconds for the connection to time out
	 * @param clientCallback
	 * @return a name of a file that data were saved to
	 * @throws NetworkConnectionException
	 *             if impossible to get data from server, to create correct
	 *             HTTPS connection or write data to a file with a given name
	 */
	abstract String getAndSave(Context context, FileMode fileMode,
			AbstractMethod method, String filename, int timeout,
			ClientCallback clientCallback) throws NetworkConnectionException;

	/**
	 * A description of modes for the private file creation.
	 * 
	 * <p/>
	 * 
	 */
	public enum FileMode {

		PRIVATE() {
			@Override
			public int getContextMode() {
				return Context.MODE_PRIVATE;
			}
		},
		PUBLIC() {
			@Override
			public int getContextMode() {
				// WORLD_READABLE mode is deprecated
				return Context.MODE_WORLD_READABLE;
			}
		};

		/**
		 * Returns a number describing a mode of the file.
		 * 
		 * @return number describing a mode of the file.
		 */
		public abstract int getContextMode();
	}

	/**
	 * Copies content of the source input stream to the output stream. The input
	 * stream is read by the buffer of size <source>BUFFER_SIZE</source>.
	 * 
	 * @param input
	 *            source of the data
	 * @param output
	 *            where the data will be written
	 * @param approximateStreamLength
	 *            expected length of the stream, used for progress updates
	 * @param clientCallback
	 * @return number of bytes copied
	 * @throws IOException
	 *             if any error occurs during copying data
	 */
	long copyStream(InputStream input, OutputStream output,
			int approximateStreamLength, ClientCallback clientCallback)
			throws IOException {
		long bytesCopied = 0;

		byte[] buffer = new byte[BUFFER_SIZE];
		int bytesRead = -1;
		if (clientCallback!=null)
			clientCallback.onProgressUpdate(0);
		while ((bytesRead = input.read(buffer)) != -1) {
			bytesCopied += bytesRead;
			output.write(buffer, 0, bytesRead);
			if (approximateStreamLength > 0 && clientCallback!=null) {
				clientCallback.onProgressUpdate((int) ((100 * bytesCopied) / approximateStreamLength));
			}
		}
		if (clientCallback!=null && bytesCopied != 0)
			clientCallback.onProgressUpdate(100);
		return bytesCopied;
	}
}

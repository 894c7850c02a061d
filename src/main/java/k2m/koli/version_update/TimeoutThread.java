package k2m.koli.version_update;

import java.net.HttpURLConnection;

/**
 * Disconnects a connection that is still running after the timeout; interrupting the thread
 * (when the transfer has ended) cancels that.
 */
public class TimeoutThread implements Runnable {

	private final HttpURLConnection connection;
	private final int timeout;

	public TimeoutThread(HttpURLConnection connection, int timeout) {
		this.connection = connection;
		this.timeout = timeout;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
			return;
		}
		connection.disconnect();
	}
}

package k2m.koli.version_update;

/**
 * Exception which will be thrown if any problem occurs during the connection
 * with an HTTP(S) server.
 * 
 * <p/>
 * 
 */
@SuppressWarnings("serial")
public class NetworkConnectionException extends Exception {

	public NetworkConnectionException(String detailMessage) {
		super(detailMessage);
	}

	public NetworkConnectionException(Exception ex) {
		super(ex);
	}

}

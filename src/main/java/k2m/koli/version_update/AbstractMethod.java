package k2m.koli.version_update;

/**
 * A request to the version server: the URL it is sent to, built on the server's base URL.
 */
public abstract class AbstractMethod {

	private final String serverUrlBase;

	public AbstractMethod(String serverUrlBase) {
		this.serverUrlBase = serverUrlBase;
	}

	/**
	 * Returns the URL this method fetches; the base implementation is the server URL itself.
	 */
	public String getMethodUrl() {
		return serverUrlBase;
	}
}

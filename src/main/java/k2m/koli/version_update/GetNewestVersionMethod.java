package k2m.koli.version_update;

/**
 * Class responsible for representing request to get newest application version
 * from the version check server.
 * 
 * <p/>
 * 
 */
public class GetNewestVersionMethod extends AbstractMethod {

	private final int versionCode;

	private final String deviceIdentifier;

	/**
	 * Sets base application URL - part of the final application URL.
	 * 
	 * @param deviceIdentifier
	 *            identifier of the device the request comes from
	 * @param serverUrlBase
	 *            the beginning of the base application URL
	 * @param versionCode
	 *            code of a version that user currently has
	 */
	public GetNewestVersionMethod(String serverUrlBase,
			String deviceIdentifier, int versionCode) {
		super(serverUrlBase);
		this.versionCode = versionCode;
		this.deviceIdentifier = deviceIdentifier;
	}

	@Override
	public String getMethodUrl() {
		return new StringBuilder(super.getMethodUrl()).toString();
	}

}

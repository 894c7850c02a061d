package k2m.koli.version_update;

public interface ClientCallback {

	/**
	 * Executed when download progress changes
	 * @param percent percent of downloaded file
     */
	void onProgressUpdate(int percent);

}

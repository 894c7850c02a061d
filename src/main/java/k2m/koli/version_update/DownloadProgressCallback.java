package k2m.koli.version_update;

/**
 * Download progress callback interface.
 *
 */
public interface DownloadProgressCallback {
    /**
     * Progress callback.
     * Called when any data from the stream arrived.
     *
     * @param downloaded downloaded data counter
     */
    void onProgress(int downloaded);
}

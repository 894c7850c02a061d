/*
 * Callbacks for a downloaded car list and for an empty one.
 */
package k2m.koli.broadcast;

public interface GetCarListCallback {

    void onCarListDownloaded();

    void onCarListEmpty();
}

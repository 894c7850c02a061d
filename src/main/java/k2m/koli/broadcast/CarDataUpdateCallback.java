/*
 * Callbacks fired when a car's data update starts and when it succeeds.
 */
package k2m.koli.broadcast;

public interface CarDataUpdateCallback {

    void onCarDataUpdatePreExecute(String tag);

    void onCarDataUpdateSuccess(String tag);
}

/*
 * Callback told whether offline mode is now on (true) or off (false).
 */
package k2m.koli.broadcast;

public interface ToggleModeCallback {
    void onModeChanged(boolean isOffline);
}

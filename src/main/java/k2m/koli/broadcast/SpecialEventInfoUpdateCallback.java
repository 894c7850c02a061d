/*
 * Callback run on a registered SpecialEventInfoReceiver when special event info changes.
 */
package k2m.koli.broadcast;

public interface SpecialEventInfoUpdateCallback {
    void onSpecialEventInfoUpdate();
}

/*
 * Callback that a StatisticsReceiver subclass implements to refresh its statistics.
 */
package k2m.koli.broadcast;

public interface StatisticsReceiverCallback {
    void updateStatistics();
}

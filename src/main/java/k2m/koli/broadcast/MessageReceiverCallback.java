/*
 * One-method callback that receives the car id carried by each message broadcast.
 */
package k2m.koli.broadcast;

public interface MessageReceiverCallback {
    void onReceiveMessage(String carId);
}

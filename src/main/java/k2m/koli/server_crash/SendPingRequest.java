/*
 * Background task type that carries a ping-result callback for ServerCrashHelper's ping loop, with
 * one method for a successful ping and one for a failed one.
 */
package k2m.koli.server_crash;

import android.os.AsyncTask;

public class SendPingRequest extends AsyncTask<Void, Void, Void> {

    private SendPingRequestCallback callback;

    public SendPingRequest(SendPingRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // No ping is sent and no callback is invoked.
        return null;
    }

    public interface SendPingRequestCallback {
        void onSendPingRequestSuccess();
        void onSendPingRequestError();
    }
}

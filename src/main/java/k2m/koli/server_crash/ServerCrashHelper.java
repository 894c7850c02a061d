/*
 * Coordinates the check for an active server message through one shared instance and reports the
 * outcome to the app as an EventBus ServerCrashBusEvent. start resets any earlier run, clears the
 * stopped flag and launches GetServerMessage; its callback stores the message in CompanyData and
 * posts true only when a message came back. A ping loop, driven by SendPingRequest callbacks and a
 * Handler, counts ten attempts and fetches the message only if enough of them succeed. Each
 * callback checks the stopped flag first, so results arriving after stop are dropped.
 */
package k2m.koli.server_crash;

import android.os.AsyncTask;
import android.os.Handler;

import k2m.koli.CompanyData;

import org.greenrobot.eventbus.EventBus;

public class ServerCrashHelper {

    private static ServerCrashHelper _instance = null;

    public static final int PING_DELAY = 1000;
    public static final double PING_SUCCESS_RATIO = 0.8;

    private int pingCount = 0;
    private int pingSuccessCount = 0;
    private boolean stopped = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * the delayed pings run on that thread.
     */
    private Handler pingHandler = new Handler();
    private SendPingRequest.SendPingRequestCallback sendPingRequestCallback = new SendPingRequest.SendPingRequestCallback() {

        @Override
        public void onSendPingRequestSuccess() {
            if(stopped) return;

            pingSuccessCount++;
            // Ten attempts form the window: with PING_SUCCESS_RATIO 0.8, 8 successes out of 10
            // give 0.8 and fetch the message, while 7 give 0.7 and the loop ends with no further
            // request.
            if(pingCount == 10) {
                double ratio = (double)pingSuccessCount / (double)pingCount;
                if(ratio >= PING_SUCCESS_RATIO) {
                    getServerMessage();
                }
            } else {
                ping();
            }
        }

        @Override
        public void onSendPingRequestError() {
            if(stopped) return;

            // A failed ping adds to pingCount through ping but not to pingSuccessCount, so each
            // failure lowers the ratio.
            if(pingCount == 10) {
                double ratio = (double)pingSuccessCount / (double)pingCount;
                if(ratio >= PING_SUCCESS_RATIO) {
                    getServerMessage();
                }
            } else {
                ping();
            }
        }
    };
    private GetServerMessage.GetServerMessageCallback getServerMessageCallback = new GetServerMessage.GetServerMessageCallback() {
        @Override
        public void onGetServerMessageSuccess(ServerCrashMessage serverCrashMessage) {
            if(stopped) return;

            CompanyData.setCurrentServerCrashMessage(serverCrashMessage);
            EventBus.getDefault().post(new ServerCrashBusEvent(serverCrashMessage != null));
        }

        @Override
        public void onGetServerMessageError() {
            if(stopped) return;

            EventBus.getDefault().post(new ServerCrashBusEvent(false));
        }
    };

    private SendPingRequest currentPingRequest = null;

    public static ServerCrashHelper getInstance() {
        if(_instance == null) {
            _instance = new ServerCrashHelper();
        }
        return _instance;
    }

    private void ping() {
        // pingCount counts attempts when they are scheduled, so it already reads 10 when the tenth
        // result arrives.
        pingCount++;
        pingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendPing();
            }
        }, PING_DELAY);
    }

    private void sendPing() {
        currentPingRequest = new SendPingRequest(sendPingRequestCallback);
        currentPingRequest.execute();
    }

    private void getServerMessage() {
        new GetServerMessage(getServerMessageCallback).execute();
    }

    /**
     * Any leftover count or request means an earlier run was not stopped, so stop resets it before
     * start begins again.
     */
    private void checkAndClean() {
        if(pingCount > 0 || pingSuccessCount > 0 || currentPingRequest != null) {
            stop();
        }
    }

    public static void start() {
        getInstance().checkAndClean();
        getInstance().stopped = false;
        getInstance().getServerMessage();
    }

    public static void stop() {
        getInstance().stopped = true;
        // cancel(true) may interrupt a ping still running; the counters are then zeroed so the
        // next run starts its ten-attempt window from nothing.
        if(getInstance().currentPingRequest != null && getInstance().currentPingRequest.getStatus() != AsyncTask.Status.FINISHED) {
            getInstance().currentPingRequest.cancel(true);
        }
        getInstance().currentPingRequest = null;
        getInstance().pingCount = 0;
        getInstance().pingSuccessCount = 0;
    }
}

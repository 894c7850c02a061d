package k2m.koli.server_crash;

/**
 * EventBus event telling the screens to show (true) or hide (false) the server-outage notice.
 */
public class ServerCrashBusEvent {

    private final boolean showMessage;

    public ServerCrashBusEvent(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public boolean isShowMessage() {
        return showMessage;
    }
}

package k2m.koli.server_crash;

import com.google.gson.annotations.SerializedName;

/**
 * The server-outage notice of GetActiveMessage ("Message" in its reply).
 */
public class ServerCrashMessage {

    @SerializedName("Title")
    private String title;

    @SerializedName("Message")
    private String message;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}

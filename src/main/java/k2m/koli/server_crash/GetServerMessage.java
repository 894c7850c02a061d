/*
 * Fetches the active server message from the crash-status service and hands it to a caller on the
 * main thread. doInBackground posts a small JSON body over HTTP, parses a 200 reply into a
 * GetServerMessageResponse kept in a field, and turns the outcome into a ModelError code.
 * onPostExecute then reads that field, stores or clears the message in CompanyData, and calls one
 * of the two GetServerMessageCallback methods. The field is written on the worker thread and read
 * afterwards on the main thread, in the order AsyncTask guarantees.
 */
package k2m.koli.server_crash;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;

import k2m.koli.CompanyData;
import k2m.koli.utils.Config;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

public class GetServerMessage extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = "GetActiveMessage";
    private static final String METHOD_NAME = "GetActiveMessage";

    /**
     * Parsed body of the last 200 reply; it stays null when the status was not 200 or the body
     * parsed to nothing, and onPostExecute treats null as failure.
     */
    private GetServerMessageResponse response;

    private GetServerMessageCallback callback;

    /**
     * Gson target for the reply; the three JSON keys are mapped through SerializedName, and a
     * missing StatusCode leaves statusCode at 0, which is not ModelError.SUCCESS.
     */
    public class GetServerMessageResponse {

        @SerializedName("Status")
        public String status;

        @SerializedName("StatusCode")
        public int statusCode;

        @SerializedName("Message")
        public ServerCrashMessage serverCrashMessage;

        public int getStatusCode() {
            return statusCode;
        }

        public String getStatus() {
            return status;
        }

        public ServerCrashMessage getServerCrashMessage() {
            return serverCrashMessage;
        }
    }

    public GetServerMessage(GetServerMessageCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        String url = Config.SERVER_CRASH_HOST + METHOD_NAME;
        Log.v(TAG, "url " + url);
        try {
            HttpPost request = new HttpPost(url);

            // The request body is a two-key JSON object holding the password and ProjectType 0.
            HashMap<String, Object> callInfo = new HashMap<>();
            callInfo.put("Passwd", "YOUR_SERVER_CRASH_PASSWORD");
            callInfo.put("ProjectType", 0);

            request.setHeader("Content-Type", "application/json; charset=utf-8");

            // The TypeToken gives Gson the full map type, so each value is written by its runtime
            // type and 0 goes out as a JSON number.
            Type type = new TypeToken<HashMap<String, Object>>() {}.getType();
            request.setEntity(new StringEntity(new Gson().toJson(callInfo, type)));

            HttpResponse response;
            // The schemes are registered in the SocketFactory form GetCarList uses: the default
            // registry's form fails where the platform's SSLSocketFactory precedes the bundled client.
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            response = new DefaultHttpClient(new ThreadSafeClientConnManager(new BasicHttpParams(), registry), new BasicHttpParams()).execute(request);
            // The whole body is buffered before the status is checked, so it is logged even for a
            // non-200 reply; toString decodes it with the platform default charset.
            ByteArrayOutputStream outstream2 = new ByteArrayOutputStream();
            response.getEntity().writeTo(outstream2);
            outstream2.close();
            String result = outstream2.toString();
            Log.v(TAG, "response " + result);

            // Result codes: a server StatusCode of 2000 gives SUCCESS, any other parsed code such
            // as 2001 is returned as it is, and a null parse (empty body) or a non-200 status
            // gives CONNECTION_ERROR.
            if (response.getStatusLine().getStatusCode() == 200) {
                this.response = new Gson().fromJson(result, GetServerMessageResponse.class);
                if (this.response != null && this.response.getStatusCode() == ModelError.SUCCESS) {
                    return ModelError.SUCCESS;
                } else if (this.response != null) {
                    return this.response.getStatusCode();
                } else {
                    return ModelError.CONNECTION_ERROR;
                }
            } else {
                return ModelError.CONNECTION_ERROR;
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return ModelError.CONNECTION_ERROR;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return ModelError.CONNECTION_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            return ModelError.CONNECTION_ERROR;
        } catch (Exception e) {
            e.printStackTrace();
            return ModelError.CONNECTION_ERROR;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the main thread. Any result but SUCCESS, including a server code like 2001,
        // reaches onGetServerMessageError without the code, and the stored message is cleared so
        // no earlier one stays in CompanyData.
        if (result != null && result.intValue() == ModelError.SUCCESS && this.response != null) {
            CompanyData.setCurrentServerCrashMessage(this.response.getServerCrashMessage());
            callback.onGetServerMessageSuccess(CompanyData.getCurrentServerCrashMessage());
        } else {
            CompanyData.setCurrentServerCrashMessage(null);
            callback.onGetServerMessageError();
        }
        super.onPostExecute(result);
    }

    public interface GetServerMessageCallback {
        void onGetServerMessageSuccess(ServerCrashMessage serverCrashMessage);
        void onGetServerMessageError();
    }

}

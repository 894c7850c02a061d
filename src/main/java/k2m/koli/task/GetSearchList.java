/*
 * Runs a car search against the server off the main thread and hands the parsed cars back through
 * a listener. onPreExecute notifies the listener. doInBackground builds a GET URL from the search
 * text, the search type and the session values in CompanyData, fetches the body with a client from
 * getClient, and parses it into currentList. onPostExecute then reports either success with that
 * list or an error. The body is a set of '#'-separated records: the first is a ';'-separated
 * header that must pass validation, and the rest become CarData.
 */
package k2m.koli.task;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.utils.Config;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * doInBackground returns only RESPONSE_SUCCESS or RESPONSE_SERVER_ERROR, and onPostExecute maps
 * these to the two listener outcomes.
 */
public class GetSearchList extends AsyncTask<Void, Void, Integer> {

	private static final String TAG = GetSearchList.class.getSimpleName();

    /**
     * Splits the body into records; the first record is the header and each later record is handed
     * to CarData.
     */
    private final static String separator = "#";
    private static final int SEARCH_TYPE_CHECKOUTED = 1;
    private static final int SEARCH_TYPE_WCB = 2;
    
    private final static Integer RESPONSE_SUCCESS = 0;
    private final static Integer RESPONSE_SERVER_ERROR = 1;
    private static final Integer RESPONSE_LOGOUT = 2;
    private static final Integer RESPONSE_NO_CARS_AVAILABLE = 3;

    public interface GetSearchListCallback {
        public void onGetSearchListPreExecute();
        public void onGetSearchListSuccess(final ArrayList<CarData> val);
        public void onGetSearchListError();
    }

    // Local data
    private final String search;

    /**
     * Filled on the worker thread in doInBackground and read in onPostExecute; this same list
     * object is what the listener receives.
     */
    private ArrayList<CarData> currentList = new ArrayList<CarData>();

    /**
     * Not final, so updateCallback can replace it; it is read only in onPreExecute and
     * onPostExecute, which AsyncTask runs on the main thread.
     */
    private GetSearchListCallback callback;
    private int search_type;

    /**
     * @param searchType either 1 (checked-out cars) or 2 (will-come-back cars); any other value falls back to 1
     */
    public GetSearchList(GetSearchListCallback callback, final String search, int searchType) {
        this.callback = callback;
        this.search = search;
        if(searchType >= SEARCH_TYPE_CHECKOUTED && searchType <= SEARCH_TYPE_WCB)
            this.search_type = searchType;
        else
            this.search_type = SEARCH_TYPE_CHECKOUTED;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.callback.onGetSearchListPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Stays empty when the response has no entity; an empty body then fails the header check
        // below and is reported as an error.
        String data = "";
        // The search is percent-encoded; the other values are appended unencoded and only their
        // spaces are escaped when the request is built below.
        final String request = Config
                .getCarListSearch3()
                + "locguid="
                + CompanyData.getlocGUID()
                + "&pin="
                + CompanyData.getPin()
                + "&token="
                + CompanyData
                .getEmployeeToken()
                + "&areaId="
                + Long.toString(CompanyData.getAreaId())
                + "&date=0&search="
                + Uri.encode(search) + "&searchtype=" + search_type
                + "&deviceId=" + CompanyData.getDeviceId();

        // Logs only the base URL, the search and the type; the pin, token and device id in the
        // full request stay out of the log.
        Log.v(TAG, "request: " + Config.getCarListSearch3() + " search=" + search + " searchtype=" + search_type);
        try {
            final HttpGet get = new HttpGet(request.replace(" ", "%20"));
            final HttpResponse httpResponse;
            // A new client is built for every request. Any failure while building the client,
            // executing the request or reading the body, including the unchecked exception from
            // stream2String, is caught below and becomes RESPONSE_SERVER_ERROR.
            final HttpClient client = getClient();

            httpResponse = client.execute(get);
            final HttpEntity entity = httpResponse.getEntity();

            if (entity != null) {
                final InputStream instream = entity.getContent();
                data = stream2String(instream);
                instream.close();
            } else {
                Log.v(TAG, "entity null");
            }

        } catch (final Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            return RESPONSE_SERVER_ERROR;
        }

        final String newData = data;
        // String.split returns at least one element, so carArray[0] exists even for an empty body:
        // "" splits into {""}.
        final String[] carArray = newData.split(separator);

        if (carArray.length > 0) {

            // Example: a body of "5;a;b;c;d#car1#car2" gives the header {"5","a","b","c","d"} and
            // two car records.
            final String[] firstObject = carArray[0].split(";");

            // A header with fewer than five fields is rejected in every branch below; an empty
            // body gives the header {""}, of length 1, and returns RESPONSE_SERVER_ERROR.
            if (firstObject.length < 5) {

                // "0" or no cars available
                if (firstObject.length == 0 || !(TextUtils.isDigitsOnly(firstObject[0]) && !TextUtils.isEmpty(firstObject[0]))) {

                    return RESPONSE_SERVER_ERROR;

                } else if (firstObject.length == 1) {
                    return RESPONSE_SERVER_ERROR;
                } else {
                    return RESPONSE_SERVER_ERROR;
                }
            } else if (firstObject.length >= 1) {

                // With five or more fields, the first field must be digits only, so a header
                // starting with "x" fails while one starting with "0" or "12" passes.
                if (!TextUtils.isDigitsOnly(firstObject[0])) {

                    return RESPONSE_SERVER_ERROR;

                }
            }
        }
        Log.v(TAG, "newData: " + newData);
        // Records from index 1 on are cars, so a body holding only a valid header yields success
        // with an empty list.
        if (carArray.length > 1) {
            for (int i = 1; i < carArray.length; i++) {

                final CarData temp = new CarData(carArray[i]);

                // Records whose getId() is "0" are skipped and never reach the listener.
                if (!temp.getId().equals("0")) {

                    currentList.add(temp);

                }
            }
        }
        return RESPONSE_SUCCESS;
    }

    /**
     * Sets HTTP/1.1 with UTF-8 content, takes both the connect and read timeouts from
     * CompanyData.getNetworkTimeout(), and turns off the Expect: 100-continue handshake.
     */
    private HttpClient getClient() {
        HttpParams params = new BasicHttpParams();

        // Set the timeout in milliseconds until a connection is
        // established.
        // The default value is zero, that means the timeout is not used.
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");

        HttpConnectionParams.setConnectionTimeout(params,
                CompanyData.getNetworkTimeout());
        HttpConnectionParams.setSoTimeout(params,
                CompanyData.getNetworkTimeout());
        params.setBooleanParameter("http.protocol.expect-continue", false);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        // On API 21 and below, it first tries a client limited to TLSv1.2 with the same timeouts
        // and a UTF-8 charset. If building that client throws, the stack trace is printed and
        // control falls through to the default client below.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                final SSLContext sslcontext = SSLContexts.custom()
                        .useTLS()
                        .build();

                RequestConfig requestConfig = RequestConfig.custom()
                        .setSocketTimeout(CompanyData.getNetworkTimeout())
                        .setConnectTimeout(CompanyData.getNetworkTimeout())
                        .build();
                ConnectionConfig connectionConfig = ConnectionConfig.custom()
                        .setCharset(Charset.forName("utf-8")).build();
                final SSLConnectionSocketFactory factory =
                        new SSLConnectionSocketFactory(sslcontext, new String[]{"TLSv1.2"}, null, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                return HttpClients.custom()
                        .setSSLSocketFactory(factory)
                        .setDefaultRequestConfig(requestConfig)
                        .setDefaultConnectionConfig(connectionConfig)
                        .build();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This is the fallback, and the only path above API 21. It registers the platform SSL
        // factory for https on port 443 beside plain http on port 80, behind one thread-safe
        // connection manager.
        final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        registry.register(new Scheme("https", sslSocketFactory, 443));
        
        final ThreadSafeClientConnManager tsm = new ThreadSafeClientConnManager(params,registry);
        final DefaultHttpClient http = new DefaultHttpClient(tsm, params);

        return http;
    }

    @Override
    protected void onPostExecute(Integer result) {  	
    	
    	 // Only RESPONSE_SUCCESS delivers the list; every other code goes to onGetSearchListError,
    	 // which carries no detail about the cause.
    	 if (result.equals(RESPONSE_SUCCESS)) {
    		 
    		 this.callback.onGetSearchListSuccess(currentList);
        } else {
        	
        	 this.callback.onGetSearchListError();
        }
        
        super.onPostExecute(result);
    }

    /**
     * Reads the whole body with the platform default charset and drops line breaks, so lines are
     * joined directly. A read error is rethrown as an unchecked exception.
     */
    private String stream2String(InputStream instream) {
        // 8096 is the reader's buffer size in chars.
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                instream), 8096);
        StringBuilder builder = new StringBuilder();
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            try {
                // The stream is closed here whether or not reading failed; doInBackground calls
                // close on it again afterwards.
                instream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }
    
    /**
     * Replaces the listener that onPostExecute will call; a null argument is ignored, so the
     * current listener stays.
     */
    public void updateCallback(GetSearchListCallback callback){
		
		if(callback != null)
			this.callback = callback;
	}
}

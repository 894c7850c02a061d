/*
 * Fetches the car list from the server with an HTTP GET on a background thread and hands the
 * result to a GetCarListCallback. doInBackground builds the query from CompanyData values, picks
 * one of three endpoints and splits the '#'-separated body. The first token becomes a
 * CarListHeader: its flags trigger refresh callbacks and its status chooses the result code. The
 * remaining tokens are cars, sorted into a main list and a queue list kept in fields.
 * onPostExecute reads the integer code and those fields, overwrites CompanyData's car lists on a
 * resync, and calls one of the success, logout or error callbacks.
 */
package k2m.koli.task;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import k2m.koli.CarData;
import k2m.koli.CarListHeader;
import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.model.ModelBaggage;
import k2m.koli.utils.Config;
import k2m.koli.utils.DatabaseHelper;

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
 * The Integer result codes below carry the outcome from doInBackground to onPostExecute, together
 * with the list fields.
 */
public class GetCarList extends AsyncTask<Void, Void, Integer> {
	
		private static final String TAG = GetCarList.class.getSimpleName();
		private static final String METHOD_NAME = "GetCarList";
		private static final String separator = "#";

		/**
		 * onPostExecute compares results with equals against these constants, so every value
		 * doInBackground returns must be one of them.
		 */
		private static final Integer RESPONSE_SUCCESS = 0;
		private static final Integer RESPONSE_SERVER_ERROR = 1;
		private static final Integer RESPONSE_LOGOUT = 2;
		private static final Integer RESPONSE_NO_CARS_AVAILABLE = 3;
		private static final Integer RESPONSE_RESYNC_CAR_LIST = 4;
		
		private GetCarListCallback callback;
		private CarListHeader carListHeader = null;
		/**
		 * Shared by all instances. Each constructor appends the current value to the calling
		 * thread's name and then increments it, so the first task names its creator thread
		 * "GetCarList 0".
		 */
		private static int count = 0;
		/**
		 * When true, the request ignores the stored timestamp and sends date=null, and
		 * onPostExecute replaces CompanyData's car lists with the fetched ones.
		 */
		private boolean resync = false;
		
		/**
		 * Set by doInBackground and read by onPostExecute. A logout status sets it to null; other
		 * early returns leave the initial empty list.
		 */
		private ArrayList<CarData> currentList = new ArrayList<CarData>();
		private ArrayList<CarData> currentQueueList = new ArrayList<CarData>();

		public GetCarList(GetCarListCallback callback) {
			this.callback = callback;
			Thread.currentThread().setName("GetCarList " + count);
			count++;
		}
		
		
		public GetCarList(GetCarListCallback callback, boolean resync) {
			this.callback = callback;

			Thread.currentThread().setName("GetCarList " + count);
			count++;
			this.resync = resync;
		};

		/**
		 * Lets a caller swap the receiver while the task runs; a null argument keeps the current
		 * callback.
		 */
		public void updateCallback(GetCarListCallback cb) {
			if (cb != null)
				this.callback = cb;
		}
		
		@Override
		protected Integer doInBackground(Void... arg0) {
		    
			String dateS = "";

			dateS = CompanyData.getTimestamp();
			// A resync, or a null, empty or "0" timestamp, is sent as the literal text "null". The
			// same text is checked later to let cars with pending offline requests through.
			if (resync || dateS == null || dateS.equals("0") || dateS.length() == 0){
			    dateS = "null";
			}


	    	// Key-controlled areas take priority over PGA areas; if getAreaById returns null, the
	    	// common endpoint stays.
	    	String url = Config.getCarListCommon5();

            if (CompanyData.isAreaKeyControlled()){
                url = Config.getCarListKeyController();
            }else if (CompanyData.getAreaById(CompanyData.getAreaId()) != null)
            {
                if (CompanyData.getAreaById(CompanyData.getAreaId()).isPGA())
                {
                    url = Config.getCarListPGA();
                }
            }



			// The Config base URL is joined directly to "locguid=" with no separator added. Only
			// spaces are escaped below, as %20.
			String getURL = url + "locguid="+CompanyData.getlocGUID() + "&pin=" + CompanyData.getPin() + 
											"&token=" + CompanyData.getEmployeeToken() + "&areaId=" + Long.toString(CompanyData.getAreaId())
											+ "&date=" + dateS + "&deviceId=" + CompanyData.getDeviceId() ;
			Log.v(METHOD_NAME, url);
			HttpGet httpget = new HttpGet(getURL.replace(" ", "%20"));
			
			String res = "";
			try {

				// A new client is built for each request, with the timeouts from
				// CompanyData.getNetworkTimeout().
				HttpResponse response = getClient().execute(httpget);
				
				HttpEntity entity = response.getEntity();

				// Only a 200 response with a body is read. Any other status with a body is logged,
				// clears forced-offline mode and returns RESPONSE_SERVER_ERROR.
				if (entity != null && response.getStatusLine().getStatusCode() == 200) {
				    //ziskava sa stream z odpovede co je v "entity"  
					InputStream instream = entity.getContent();
					//sa streamom prechadza do funkcii streamovateTextom co vrati surovi text
					res = stream2String(instream);
					instream.close();
				} else {
				    Log.v(METHOD_NAME, "entity "+entity);
					// With a null entity nothing is returned here, so res stays empty and parsing
					// continues with an empty header token.
					if(entity!=null) try {
						InputStream instream = entity.getContent();
						String resF = stream2String(instream);
						instream.close();
						Log.v(METHOD_NAME, "res = "+resF);
						CompanyData.setForcedOffline(false);
						return RESPONSE_SERVER_ERROR;
					} catch (Exception e) {
						e.printStackTrace();
						CompanyData.setForcedOffline(false);
						return RESPONSE_SERVER_ERROR;
					}
					
				}

			} catch (Exception e) {
				// Any network or read failure ends here as a server error, including the
				// RuntimeException thrown by stream2String.
				Log.e(TAG, e.getMessage(), e);
				CompanyData.setForcedOffline(false);
				return RESPONSE_SERVER_ERROR;
			}

			Log.v(METHOD_NAME, "header: " + res);
			
			// split drops trailing empty tokens. An empty res gives one empty token and still
			// builds a header, while a body made only of "#" characters gives zero tokens and
			// reaches the final server-error branch.
			String[] cars = res.split(separator);

		
			if (cars.length > 0) {
				carListHeader = new CarListHeader(cars[0]);
				
				// Header flags fire their callbacks on this background thread before the status
				// check, so they run even when the status later leads to logout or error.
				if (carListHeader.isRefreshEmployeeList()){
					callback.updateEmpList();
				}
				
				if (carListHeader.isUpdateStatistics()){
					callback.updateStatistics();
				}
				
				if (carListHeader.isRefreshVTicketData()){
					callback.updateVTicketData();
				}

				if (carListHeader.isUpdateTezCardsLost()){
					callback.updateLostTezCardsList();
				}

				if (carListHeader.isGetServerMessages()){
					callback.updateServerMessagesList();
				}

				if (carListHeader.isGetLocationConfig()){
					callback.updateLocationConfig();
				}

				// A value of 1 shows the hotel chat message and 3 hides it, both only at hotel
				// locations; any other value does nothing.
				if (carListHeader.getNewHotelMessage() == 1 && CompanyData.getLocationType() == CompanyData.LOCATION_TYPE.HOTEL){
					callback.newHotelChatMessage(true);
				}else if (carListHeader.getNewHotelMessage() == 3 && CompanyData.getLocationType() == CompanyData.LOCATION_TYPE.HOTEL ){
					callback.hideHotelChatMessage();
				}


				if (carListHeader.isRefreshTezTicketInventory()){
					callback.refreshTezTicketInventory();
				}

				if (carListHeader.isRefreshReservationList()){
					callback.refreshReservationList();
				}

				if (carListHeader.isRefreshPendingBagsList()){
					callback.refreshPendingBagsList();
				}

				// The status decides the result before any car is parsed. "2" and "5" null the
				// list and log out, and "7" turns forced-offline mode on. "99" returns an error
				// and leaves forced-offline as it was. Anything other than "1" means no cars, so
				// only "1" reaches the parsing below.
				if (carListHeader.getStatus().equals("2")) {

				    currentList = null;
				    CompanyData.setForcedOffline(false);
					return RESPONSE_LOGOUT;
					
				} else if (carListHeader.getStatus().equals("5")){
                    currentList = null;
                    CompanyData.setForcedOffline(false);
                    return RESPONSE_LOGOUT;
                } else if (carListHeader.getStatus().equals("7")) {
					CompanyData.setForcedOffline(true);
					return RESPONSE_SERVER_ERROR;
				} else if (carListHeader.getStatus().equals("99")) {
					return RESPONSE_SERVER_ERROR;
				} else if (!carListHeader.getStatus().equals("1")) {
				    CompanyData.setForcedOffline(false);
					return RESPONSE_NO_CARS_AVAILABLE;
				}

                CompanyData.setForcedOffline(false);

				// These new lists are assigned to the fields only after the loop.
				ArrayList<CarData> listNew = new ArrayList<>();
                ArrayList<CarData> queuenew = new ArrayList<>();
				if (cars.length > 1) {
					for (int i = 1; i < cars.length; i++) {
						Log.v(TAG, "car = " + cars[i]);
						CarData car = new CarData(cars[i]);

						Log.v("missing", "newCar " + car);

						CarData localData = null;
						// Cars with status "64" are matched against the local queue; all others
						// are matched against all local cars.
						if (car.getvALDictCarStatusId().equals("64")){
							localData = CompanyData.getQueuedCarById(car.getId());
						}else{
							localData = CompanyData.getCarByIdAllCars(car.getId());
						}

						// For hotels with automatic checkout, a car not found by id may be matched
						// through its previous car id. The local database row is then given the
						// server id.
						if (localData == null && CompanyData.getLocationType() == CompanyData.LOCATION_TYPE.HOTEL && CompanyData.isAutomaticCheckout() && car.getPreviousCarId() != 0) {
							localData = CompanyData.getCarByPrevCarId(String.valueOf(car.getPreviousCarId()));
							if (localData != null) {

								if (MainScreenActivity._instance != null) {

									DatabaseHelper.getInstance(MainScreenActivity._instance).setNewCarId(Long.parseLong(localData.getId()), Long.parseLong(car.getId()));
								}
							}
						}

						// Each baggage item's photos are found by its Android GUID and linked to
						// the server baggage id and car id.
						if (car.getBaggageAsList() != null){
							for (ModelBaggage baggage : car.getBaggageAsList()){
								DatabaseHelper.getInstance(MainScreenActivity._instance).findAndUpdateBaggagePhotos(baggage.getAndroidGuid(), baggage.getId(), car.getId());
							}
						}

						// If the id match failed or found a different id, the GUID lookup replaces
						// localData, possibly with null. This also discards a match made through
						// the previous car id.
						if (localData == null || !localData.getId().equals(car.getId())) {
							localData = CompanyData.getCarByGUID(car.getGuid());
						}
						
						// With a local match, the server id is written to local rows both by local
						// id and by local GUID. Without one, it is written only by the server
						// car's GUID.
						if (localData != null)
						{
							CompanyData.getDatabaseInstance().setNewCarIdWORegistration(Long.parseLong(localData.getId()), Long.parseLong(car.getId()));
							CompanyData.getDatabaseInstance().setNewCarIdWORegistrationForGuid(localData.getGuid(), Long.parseLong(car.getId()));
						}

						else{
							CompanyData.getDatabaseInstance().setNewCarIdWORegistrationForGuid(car.getGuid(), Long.parseLong(car.getId()));
						}

                        Log.v("missing", "localData " + localData);

						// This count, taken via a ticket-number match, is replaced below for every
						// car whose id is not "0". It therefore only feeds this log line.
						CarData carForOfflineIMG = CompanyData.getCarByTicketAllCars(car.getTicketNo());

						int offRequests = 0;
						if (carForOfflineIMG !=null){
							offRequests = callback.offlineReqestsForCarId(carForOfflineIMG.getId());
							Log.v(METHOD_NAME, "Offline requests for " + carForOfflineIMG.getTicketNo() +"(" + carForOfflineIMG.getId() +"): "
									+ offRequests);
						}

						// Cars with id "0" are skipped entirely.
						if (!car.getId().equals("0")) {

								offRequests = callback.offlineReqestsForCarId(car.getId());

							// Cars are accepted in three cases. First, no pending offline requests
							// and no local copy in status "1". Second, pending requests while the
							// local copy is missing, not in status "1", or has no previous car id.
							// Third, pending requests during a full fetch (date "null"). Otherwise
							// the car is held back until offline requests are sent, and only its
							// payment update is queued.
							if (offRequests==0 && (localData == null || !localData.getvALDictCarStatusId().equals("1"))){

								// Status "64", or status "1" with a positive queueStatus, goes to
								// the queue list unless CompanyData already holds that id as a
								// queued car. Every other car goes to the main list.
								if (car.getvALDictCarStatusId().equals("64") || (car.getvALDictCarStatusId().equals("1") && car.queueStatus > 0)){
									if (CompanyData.getCarByQueueId(car.getId()) == null) {
										Log.v("returned lub queued", "adding car: " + car);
										queuenew.add(car);
									}
								}else{

									listNew.add(car);
								}

								if (car.updatePayment){

									CompanyData.addToUpdatePayments(car);
								}

								Log.v(METHOD_NAME, "received car " + i + ": [" + car.toString() + "]");
								
							}else if(offRequests!=0 && (localData == null || !localData.getvALDictCarStatusId().equals("1") || localData.getPreviousCarId() <= 0)){

								if (car.getvALDictCarStatusId().equals("64") || (car.getvALDictCarStatusId().equals("1") && car.queueStatus > 0)){
									if (CompanyData.getCarByQueueId(car.getId()) == null) {
										Log.v("returned lub queued", "adding car: " + car);
										queuenew.add(car);
									}
								}else{

									listNew.add(car);
								}
								if (car.updatePayment){

									CompanyData.addToUpdatePayments(car);
								}
								Log.v(METHOD_NAME, "received car " + i + ": [" + car.toString() + "]");
								
							}else if(offRequests!=0 && (dateS.equals("null"))){

								// In the full-fetch case only status "64" is queued, with no
								// duplicate check, and no payment update is queued.
								if (car.getvALDictCarStatusId().equals("64")){
									queuenew.add(car);
								}else{
									listNew.add(car);
								}

							}else{
								Log.v(METHOD_NAME, "received car " + i + ": [" + car.toString() + "]" +" Don't update this ticket before sendning all of offline requests = "  + offRequests);
								if (car.updatePayment){

									CompanyData.addToUpdatePayments(car);
								}
							}



						}
						
					}

					// Runs once after the loop, only when at least one car token followed the
					// header.
					CompanyData.resetWillComeBackCount();
				}

				currentList = listNew;
				currentQueueList = queuenew;

				// An empty body is still reported as an error here, after the fields have been
				// assigned.
				if (res.length() == 0) {
					
					return RESPONSE_SERVER_ERROR;
				} else {
					
					return RESPONSE_SUCCESS;
				}

			}else{
				return RESPONSE_SERVER_ERROR;
			}

		}

		/**
		 * Builds a fresh client on each call. On API level 21 and below it first tries a client
		 * limited to TLSv1.2. If that setup throws, it falls back to DefaultHttpClient with http
		 * on port 80 and https on port 443. Both paths use the network timeout for connect and
		 * read.
		 */
		public HttpClient getClient() {
			// sets up parameters
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "utf-8");

			HttpConnectionParams.setConnectionTimeout(params,
					CompanyData.getNetworkTimeout());
			HttpConnectionParams.setSoTimeout(params,
					CompanyData.getNetworkTimeout());

			// Disables Expect: 100-continue, so requests are sent without waiting for an interim
			// reply.
			params.setBooleanParameter("http.protocol.expect-continue", false);

			// registers schemes for both http and https
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));

			if (Build.VERSION.SDK_INT <= 21) {
				try {
					SSLContext sslcontext = SSLContexts.custom()
							.useTLS()
							.build();
					RequestConfig requestConfig = RequestConfig
							.custom()
							.setSocketTimeout(CompanyData.getNetworkTimeout())
							.setConnectTimeout(CompanyData.getNetworkTimeout())
							.build();
					ConnectionConfig connectionConfig = ConnectionConfig.custom()
							.setCharset(Charset.forName("utf-8")).build();
					SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
							sslcontext, new String[]{"TLSv1.2"},
							null,
							SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

					return HttpClients.custom().setSSLSocketFactory(sslsf)
							.setDefaultRequestConfig(requestConfig)
							.setDefaultConnectionConfig(connectionConfig)
							.build();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			SSLSocketFactory sslSocketFactory = SSLSocketFactory
					.getSocketFactory();
			sslSocketFactory
					.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			registry.register(new Scheme("https", sslSocketFactory, 443));

			ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(
					params, registry);
			return new DefaultHttpClient(ccm, params);
		}


		/**
		 * Runs on the main thread. Success and no-cars share the success callback. On no-cars, the
		 * lists are whatever was set before the status check, normally the initial empty lists.
		 */
		protected void onPostExecute(Integer res) {

			if (
					res.equals(RESPONSE_SUCCESS) || res.equals(RESPONSE_NO_CARS_AVAILABLE)
					) {

				if (res.equals(RESPONSE_NO_CARS_AVAILABLE)) {
					Log.v(TAG, "Reponse: NO CARS AVAILABLE /cars size:" + CompanyData.getAllCars());
				}

				GetCarListResponse response = new GetCarListResponse();
				
				response.carList = currentList;
				response.carListHeader = carListHeader;
				response.queueCarList = currentQueueList;

				if (resync) {

					// On resync, a null list becomes an empty one in cars and queuedCars, but
					// carsRequestedArray takes currentList as it is.
					CompanyData.getInstance().cars = currentList == null ? new ArrayList<CarData>():currentList;
					CompanyData.getInstance().carsRequestedArray = currentList;
					CompanyData.getInstance().queuedCars = currentQueueList == null ? new ArrayList<CarData>():currentQueueList;
					Log.v(TAG, "currentList size resync " + currentList.size());
				}

					callback.onGetCarListSuccess(response);

				resync = false;

			} else if (res.equals(RESPONSE_LOGOUT)) {

				callback.onGetCarListLogout();
				resync = false;
			} else {
				callback.onGetCarListError();
				resync = false;
			}

			// resync is cleared on every branch, so the flag affects at most one post-execute
			// pass.
			resync = false;

			super.onPostExecute(res);
		};

		// After get the stream instance we can easy read data from it
		/**
		 * @param is metoda cakava na instance streamu, ktory bol prijaty zo servera.
		 * @return surovi nalomenivani text
		 */
		private String stream2String(InputStream is) {
			// The platform default charset is used. readLine drops line breaks, so "a\nb" comes
			// back as "ab". An IOException mid-read is rethrown as an unchecked exception.
			BufferedReader br = new BufferedReader(
					new InputStreamReader(is), 8096);			
			StringBuilder sb = new StringBuilder();
			String line = null;
			try {
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			} finally {
				try {
					// The caller closes the same stream again after this method returns.
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return sb.toString();
		}


		/**
		 * Holder passed to onGetCarListSuccess; as an inner class, each instance is tied to a
		 * GetCarList.
		 */
		public class GetCarListResponse {
			
			public CarListHeader carListHeader;
			public ArrayList<CarData> carList;
			public ArrayList<CarData> queueCarList;
		}

		/**
		 * The update, refresh and offlineReqestsForCarId methods are called from doInBackground,
		 * off the main thread. The onGetCarList methods are called from onPostExecute on the main
		 * thread.
		 */
		public interface GetCarListCallback {

			public void onGetCarListError();

			public void onGetCarListSuccess(GetCarListResponse callbackObject);

			public void onGetCarListEmpty();

			public void onGetCarListLogout();
			
			public void updateEmpList();

			public void updateVTicketData();
			
			public void updateStatistics();
			
			public int offlineReqestsForCarId(String carId);

			public void updateLostTezCardsList();

			public void updateServerMessagesList();

			public void updateLocationConfig();

			public void newHotelChatMessage(boolean alreadyChecked);

			public void hideHotelChatMessage();

			public void refreshTezTicketInventory();

			public void refreshPendingBagsList();

			public void refreshReservationList();

		}

	public static class GetCarListException extends Exception {
		public GetCarListException() {
			super("get car list exception");
		}
	}


	}

/*
 * Fetches the company list for the current location through a SOAP call and stores it in
 * CompanyData. doInBackground sends the location GUID, a service password and the PIN. It checks
 * the envelope's Status and the StatusCode inside AddData, and keeps the raw CompanyList
 * SoapObject in a field. onPostExecute, on the main thread, turns that field into ModelCompany
 * objects and reports success, an invalid GUID or a server error to the callback.
 */
package k2m.koli.task;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import k2m.koli.CompanyData;
import k2m.koli.model.ModelCompany;
import k2m.koli.model.ModelError;
import k2m.koli.utils.Config;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

@Deprecated
public class GetCompanyList extends AsyncTask<Void, Void, Integer> {

    private final String URL = Config.getWsdl();
    private static final String METHOD_NAME = "GetCompanyList";
    private static final String SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME;
    /**
     * Non-success StatusCodes are returned unchanged and share this number space. A StatusCode of
     * 2 is therefore reported as an invalid GUID, and 1 as a server error.
     */
    private final Integer RESPONSE_INVALID_GUID = 2;
    private final Integer RESPONSE_SUCCESS = 0;
    private final Integer RESPONSE_SERVER_ERROR = 1;
    private GetCompanyListCallback callback;
    private String pin;
    private SoapObject soapFieldsList;

    public interface GetCompanyListCallback {
        public void onGetCompanyListPreExecute();

        public void onGetCompanyListSuccess();

        public void onGetCompanyListServerError(int errorCode);

        public void onGetCompanyListInvalidGUID();
    }

    public GetCompanyList(GetCompanyListCallback callback, String pin) {

        this.pin = pin;
        this.callback = callback;
        // Renames the thread that constructs the task, not the background worker.
        Thread.currentThread().setName("GetCompanyList");
    }

    @Override
    protected void onPreExecute() {
        // Called on the main thread before the request starts.
        callback.onGetCompanyListPreExecute();
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... arg0) {
        try {
            SoapObject soapRequest = new SoapObject("http://tempuri.org/",
                    METHOD_NAME);

            soapRequest.addProperty("locationGuid", CompanyData.getlocGUID());
            soapRequest.addProperty("passwd",
                    "SERVICE_PASSWORD_PLACEHOLDER");
            soapRequest.addProperty("pin", pin);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            // dotNet switches ksoap2 to the serialization style expected by .NET services.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapRequest);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
                    CompanyData.getNetworkTimeout());

            // With debug on, ksoap2 keeps responseDump, which the log line below reads.
            androidHttpTransport.debug = true;
            androidHttpTransport.call(SOAP_ACTION, envelope);
            SoapObject respBody = (SoapObject) envelope
                    .getResponse();

            // AddData is read twice, as companyListResp and as respDetail; both refer to the same
            // property.
            SoapObject companyListResp = (SoapObject) respBody
                    .getProperty("AddData");
            Log.v(METHOD_NAME, "response: " + androidHttpTransport.responseDump.toString());
            String respStatus = respBody.getPropertyAsString("Status");

            SoapObject respDetail = (SoapObject) respBody
                    .getProperty("AddData");

            // A Status other than "OK" and a non-success StatusCode both return the parsed
            // StatusCode. A non-numeric StatusCode throws NumberFormatException, which is caught
            // below as a server error.
            if (respStatus.equals("OK")) {

                if (ModelError.getErrorByCode(Integer.parseInt(respDetail
                        .getPropertyAsString("StatusCode"))) == ModelError.SUCCESS) {
                    // The raw list is kept for onPostExecute; parsing into models happens on the
                    // main thread.
                    soapFieldsList = (SoapObject) companyListResp
                            .getProperty("CompanyList");
                    Log.v(METHOD_NAME, "Status "
                                    + respDetail.getPropertyAsString("Status")
                                    + " StatusCode: "
                                    + respDetail.getPropertyAsString("StatusCode")
                    );
                    return RESPONSE_SUCCESS;
                } else {
                    Log.v(METHOD_NAME, "Status "
                                    + respDetail.getPropertyAsString("Status")
                                    + " StatusCode: "
                                    + respDetail.getPropertyAsString("StatusCode")
                    );
                    return Integer.parseInt(respDetail
                            .getPropertyAsString("StatusCode"));
                }
            } else {
                Log.v(METHOD_NAME, "Status "
                                + respDetail.getPropertyAsString("Status")
                                + " StatusCode: "
                                + respDetail.getPropertyAsString("StatusCode")
                );
                return Integer.parseInt(respDetail
                        .getPropertyAsString("StatusCode"));
            }

        } catch (IOException e) {
            e.printStackTrace();
            return RESPONSE_SERVER_ERROR;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return RESPONSE_SERVER_ERROR;
        } catch (Exception e) {
            // Also covers a ClassCastException from an unexpected response shape.
            e.printStackTrace();
            return RESPONSE_SERVER_ERROR;
        }

    }

    @Override
    protected void onPostExecute(Integer res) {

        if (res == RESPONSE_SUCCESS) {
            try {
                ArrayList<ModelCompany> companyList = new ArrayList<ModelCompany>();
                // Each child of CompanyList must be a SoapObject with a numeric Id and a Name. One
                // bad entry throws, drops the whole list and calls onGetCompanyListServerError
                // with code 0.
                for (int i = 0; i < soapFieldsList.getPropertyCount(); i++) {
                    SoapObject soapFieldData = (SoapObject) soapFieldsList
                            .getProperty(i);
                    ModelCompany company = new ModelCompany();

                    company.setId(Long.parseLong(soapFieldData
                            .getPropertyAsString("Id")));
                    company.setName(soapFieldData.getPropertyAsString("Name"));
                    Log.v(METHOD_NAME, "company: " + company.getName() + " id:" + company.getId());
                    companyList.add(company);
                }
                // Companies are stored before the success callback, so the callback can read them
                // from CompanyData.
                CompanyData.setCompanies(companyList);
                Log.v(METHOD_NAME, "company list size: "
                        + companyList.size());
                callback.onGetCompanyListSuccess();
            } catch (RuntimeException e) {
                e.printStackTrace();
                callback.onGetCompanyListServerError(res);
            }

        } else if (res == RESPONSE_INVALID_GUID) {
            callback.onGetCompanyListInvalidGUID();
        } else {
            callback.onGetCompanyListServerError(res);
        }
        super.onPostExecute(res);
    }

}

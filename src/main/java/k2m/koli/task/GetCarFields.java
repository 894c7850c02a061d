/*
 * Loads the location's additional car field definitions from a SOAP endpoint on a background
 * thread and stores them as ModelCarField entries in CompanyData. onPreExecute notifies the
 * callback on the UI thread. doInBackground sends the request with the location GUID and the pin
 * from CompanyData and keeps the raw FieldsList in soapFieldsList. onPostExecute then converts
 * that list, including the values of CustomList fields, before calling the success callback.
 * Results are 0 for success, 1 for failures and otherwise a status code from the reply, with 2
 * routed to the invalid-GUID callback.
 */
package k2m.koli.task;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import k2m.koli.CompanyData;
import k2m.koli.model.CustomList;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.ModelError;
import k2m.koli.utils.Config;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

@Deprecated
public class GetCarFields extends AsyncTask<Void, Void, Integer> {

    private final String URL = Config.getWsdl();
    private static final String SOAP_ACTION             = "http://tempuri.org/GetAddFields";
    private static final String METHOD_NAME             = "GetAddFields";

    private final Integer RESPONSE_SUCCESS              = 0;
    private final Integer RESPONSE_SERVER_ERROR			= 1;
    private final Integer RESPONSE_INVALID_GUID 		= 2;

    /**
     * Written only when doInBackground returns success and read by onPostExecute afterwards; null
     * on every other path.
     */
    private SoapObject soapFieldsList;

    private GetCarFieldsCallback callback;

    public interface GetCarFieldsCallback {
        void onGetCarFieldsPreExecute();
        void onGetCarFieldsSuccess();
        void onGetCarFieldsServerError(int errorCode);
        void onGetCarFieldsInvalidGUID();
    }

    /**
     * Only the callback is kept; the request takes its pin from CompanyData when the task runs.
     */
    public GetCarFields(String pass, GetCarFieldsCallback callback){
        this.callback = callback;
        Thread.currentThread().setName(METHOD_NAME);
    }


    @Override
    protected void onPreExecute() {
        callback.onGetCarFieldsPreExecute();
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            SoapObject request = new SoapObject("http://tempuri.org/", METHOD_NAME);
            request.addProperty("locationGuid", CompanyData.getlocGUID());
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD");
            request.addProperty("pin", CompanyData.getPin());

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);

            // The timeout comes from CompanyData; the call blocks this background thread until the
            // reply arrives or fails.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, CompanyData.getNetworkTimeout());
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            androidHttpTransport.debug = true;
            SoapObject response = (SoapObject) soapEnvelope.getResponse();
            Log.v(METHOD_NAME, "request: "+androidHttpTransport.requestDump);
            Log.v(METHOD_NAME, "response: "+androidHttpTransport.responseDump);
            SoapObject addData               = (SoapObject) response.getProperty("AddData");
            // The top-level Status must be "OK" for the field list to be read. Otherwise the
            // StatusCode inside AddData is returned, except that 0 is reported as a server error.
            String ResponseStatus = response.getPropertyAsString("Status");
            SoapObject statusResponse = (SoapObject) response.getProperty("AddData");

            if(ResponseStatus.equals("OK")) {
                // A StatusCode that ModelError maps to either SUCCESS or OTHER_ERROR still yields
                // the field list, so both count as success here; any other code is returned as the
                // result.
                if (ModelError.getErrorByCode(Integer.parseInt(statusResponse.getPropertyAsString("StatusCode"))) == ModelError.SUCCESS ||
                    ModelError.getErrorByCode(Integer.parseInt(statusResponse.getPropertyAsString("StatusCode"))) == ModelError.OTHER_ERROR){
                    soapFieldsList = (SoapObject) addData.getProperty("FieldsList");
                    statusResponse.getPropertyAsString("Status");
                    statusResponse.getPropertyAsString("StatusCode");
                    return RESPONSE_SUCCESS;
                }else{
                    statusResponse.getPropertyAsString("Status");
                    statusResponse.getPropertyAsString("StatusCode");
                    return Integer.parseInt(statusResponse.getPropertyAsString("StatusCode"));
                }
            }
            statusResponse.getPropertyAsString("Status");
            statusResponse.getPropertyAsString("StatusCode");
            int statusCode = Integer.parseInt(statusResponse.getPropertyAsString("StatusCode"));
            // A non-OK reply with StatusCode 2 therefore stays 2 and ends in
            // onGetCarFieldsInvalidGUID.
            return statusCode == RESPONSE_SUCCESS ? RESPONSE_SERVER_ERROR : statusCode;

        } catch (IOException ex) {
            ex.printStackTrace();
            return RESPONSE_SERVER_ERROR;
        }catch (XmlPullParserException ex) {
            ex.printStackTrace();
            return RESPONSE_SERVER_ERROR;
        }catch (Exception ex) {
            ex.printStackTrace();
            return RESPONSE_SERVER_ERROR;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // equals compares the Integer results by value.
        if(result.equals(RESPONSE_SUCCESS)){
            Log.v(METHOD_NAME, "Response success. "+soapFieldsList.toString());
            try {
                ArrayList<ModelCarField> fieldsList = new ArrayList<>();

                for (int i = 0; i < soapFieldsList.getPropertyCount(); i++) {
                    SoapObject fieldList = (SoapObject) soapFieldsList.getProperty(i);
                    fieldList.getAttributeAsString("FieldName");
                    ModelCarField modelCarField = new ModelCarField();
                    // Each field comes from the attributes of one FieldsList entry; a missing or
                    // non-numeric AddFieldsId or OrderNumber throws and discards the whole list.
                    modelCarField.setAddFieldsId(Long.parseLong(fieldList.getAttributeAsString("AddFieldsId")));
                    modelCarField.setFieldName(fieldList.getAttributeAsString("FieldName"));
                    modelCarField.setFieldLenght(fieldList.getAttributeAsString("FieldLength"));
                    modelCarField.setOrderNumber(Integer.parseInt(fieldList.getAttributeAsString("OrderNumber")));
                    // orderToSend is the index in the server list, counted before any skip, so a
                    // skipped entry leaves a gap: with entries 0, 1 and 2 and entry 1 skipped, the
                    // kept fields carry 0 and 2.
                    modelCarField.setOrderToSend(i);
                    modelCarField.setFieldType(fieldList.getAttributeAsString("AdditionalFieldsType"));

                    // Only CustomList fields read their AddFieldCustomValuesList child; each value
                    // keeps its Value and numeric OrderNumber, in server order.
                    if(modelCarField.getFieldType().equals("CustomList")){
                        SoapObject customList = (SoapObject) fieldList.getProperty("AddFieldCustomValuesList");
                        for (int j=0; j<customList.getPropertyCount(); j++){
                            CustomList item = new CustomList();
                            SoapObject val = (SoapObject) customList.getProperty(j);
                            item.setValue(val.getAttributeAsString("Value"));
                            item.setOrderNumber(Integer.parseInt(val.getAttributeAsString("OrderNumber")));
                            modelCarField.getCustomList().add(item);
                        }
                    }
                    // A custom list field without any values is skipped
                    if(modelCarField.getFieldType().equals("CustomList") && (modelCarField.getCustomList().size() == 0)){
                        Log.v(METHOD_NAME, "Error CustomList "+modelCarField.getFieldName()+" with 0 items");
                    }
                    else {
                        fieldsList.add(modelCarField);
                    }
                }
                // The CompanyData field list is replaced only after every entry has parsed; a
                // RuntimeException leaves it as it was and reports a server error with result 0.
                CompanyData.setCarFields(fieldsList);
                callback.onGetCarFieldsSuccess();
            }
            catch(RuntimeException ex){
                ex.printStackTrace();
                callback.onGetCarFieldsServerError(result);
            }
        }
        else if(result.equals(RESPONSE_INVALID_GUID)) {
            callback.onGetCarFieldsInvalidGUID();
        }
        else {
            // Result 1 and any other server status reach the server-error callback with the code
            // unchanged.
            callback.onGetCarFieldsServerError(result);
        }
        super.onPostExecute(result);
    }
}

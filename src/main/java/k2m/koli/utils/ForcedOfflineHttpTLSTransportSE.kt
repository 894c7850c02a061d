/*
 * A TLS SOAP transport that skips every call while the company data reports forced-offline mode,
 * and otherwise behaves like its parent.
 */
package k2m.koli.utils

import java.io.IOException
import k2m.koli.CompanyData
import org.ksoap2.SoapEnvelope
import org.ksoap2.transport.ServiceConnection
import org.xmlpull.v1.XmlPullParserException

class ForcedOfflineHttpTLSTransportSE : HttpTLSTransportSE {

    constructor(url: String, timeout: Int) : super(url, timeout)

    @Throws(IOException::class)
    override fun getServiceConnection(): ServiceConnection {
        return super.getServiceConnection()
    }

    @Throws(IOException::class, XmlPullParserException::class)
    override fun call(
        soapAction: String, envelope: SoapEnvelope) {
        // When forced offline nothing is sent and no exception is raised, so the envelope gets no
        // response from this call.
        if(!CompanyData.isForcedOffline()) {
            super.call(soapAction, envelope)
        }
}
}

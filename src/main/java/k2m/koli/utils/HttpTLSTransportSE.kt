/*
 * Extends the ksoap2 HTTP transport so that each request opens an HTTPS connection asking for
 * keep-alive. On API level 21 and below it also installs a TLS12SocketFactory.
 */
package k2m.koli.utils

import android.os.Build
import java.io.IOException
import javax.net.ssl.SSLSocketFactory
import org.ksoap2.transport.HttpTransportSE
import org.ksoap2.transport.HttpsServiceConnectionSEIgnoringConnectionClose
import org.ksoap2.transport.ServiceConnection

open class HttpTLSTransportSE
constructor(url : String, timeout : Int) : HttpTransportSE(url, timeout) {
    @Throws(IOException::class)
    override fun getServiceConnection() : ServiceConnection {
        val conn = HttpsServiceConnectionSEIgnoringConnectionClose(host,
                port, path, timeout)
        conn.setRequestProperty("Connection","keep-alive")

        // Any failure while creating or setting the factory is printed, and the connection is
        // still returned with its default socket factory.
        try {
            if (Build.VERSION.SDK_INT <= 21)
            {
                val sslSocketFactory : TLS12SocketFactory = TLS12SocketFactory()
                conn.setSSLSocketFactory(sslSocketFactory as SSLSocketFactory)

            }

        }
        catch (e : Exception) {
            e.printStackTrace()
        }

        return conn
    }
}

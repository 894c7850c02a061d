/*
 * Lets offline models build their own SOAP request for sending.
 */
package k2m.koli.model

import android.content.Context
import org.ksoap2.serialization.SoapObject

interface ModelOfflineInteface {
    fun getSoapObject(offlineRequest: ModelOfflineRequest, context: Context): SoapObject
}

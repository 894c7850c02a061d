/*
 * Abstract AsyncTask base whose background result is a ReturnValue of PutCarPhotoResultCode.
 */
package k2m.koli.task.putcarphoto

import android.os.AsyncTask
import k2m.koli.task.ReturnValue

abstract class OfflinePhotoTask : AsyncTask<Void, Void, ReturnValue<PutCarPhotoResultCode>>()

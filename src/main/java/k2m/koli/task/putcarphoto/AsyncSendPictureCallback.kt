/*
 * Receives an AsyncSendPicture upload's start, result code, exception or cancellation.
 */
package k2m.koli.task.putcarphoto

interface AsyncSendPictureCallback {
    fun onAsyncSendPictureCallbackCancelled(): Unit
    fun onAsyncSendPictureSuccess(result: PutCarPhotoResultCode):Unit
    fun onAsyncSendPictureError(e: Exception):Unit
    fun onAsyncSendPicturePreExecute():Unit

}

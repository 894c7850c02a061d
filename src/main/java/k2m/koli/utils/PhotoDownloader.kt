/*
 * Downloads a batch of image URLs through Retrofit, saves each body to a file and collects the
 * saved files as ModelCarPhoto entries, then hands the whole list to one registered PhotoCallback.
 * Every call stays in damagesImagesCallsInProgress until its response, failure or disk write ends,
 * and removeDamagesCallInProgress reports once that map empties. If no callback accepted the
 * result, damagesPhotosResponsePassed stays false and setPhotosCallback delivers it later. A
 * shared instance comes from getInstance, and destroyInstance detaches the callback before
 * cancelling work and deleting saved files.
 */
package k2m.koli.utils

import android.content.Context
import android.util.Log
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Date
import k2m.koli.MainScreenActivity
import k2m.koli.camera.AsyncDeleteFiles
import okhttp3.ResponseBody
import pl.selvario.speedcheck.common.NetModule
import pl.selvario.speedcheck.model.ModelCarPhoto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PhotoDownloader {

    private var damagesPhotosCallback: PhotoCallback? = null

    internal var saveImagesDisposables: CompositeDisposable = CompositeDisposable()

    /**
     * Pending calls from all batches, mapped to the handler that records their saved file; this
     * map becoming empty is what triggers a report.
     */
    private val damagesImagesCallsInProgress = mutableMapOf<Call<ResponseBody>, (String) -> Unit>()

    /**
     * True once onPhotosLoaded has returned true for the current results; false means they still
     * wait for a callback.
     */
    private var damagesPhotosResponsePassed = true

    /**
     * downloadDamagesPhotos appends and never clears this, so later reports include photos from
     * earlier batches.
     */
    internal var currentPhotos = mutableListOf<ModelCarPhoto>()

    fun setPhotosCallback(
        callback: PhotoCallback
    ) {
        damagesPhotosCallback = callback
        // Delivers results that finished while no callback accepted them, but only once no call is
        // still pending.
        if (!damagesPhotosResponsePassed && damagesImagesCallsInProgress.isEmpty()) {
            damagesPhotosResponsePassed = damagesPhotosCallback?.onPhotosLoaded(currentPhotos) == true
        }
    }

    fun downloadDamagesPhotos(urls: List<String>) {
        damagesPhotosResponsePassed = false
        val timeStamps = mutableListOf<Long>()
        // Holds only this batch's calls, so calls still pending from an earlier batch are not
        // enqueued a second time.
        val batchCalls = mutableMapOf<Call<ResponseBody>, (String) -> Unit>()
        urls.forEach { imageUrl ->
            val downloadService = NetModule.getRestApiForFileDownload()
            val call: Call<ResponseBody> = downloadService.downloadFile(imageUrl)
            val success: (String) -> Unit = { localPath ->
                val damagePhoto = ModelCarPhoto(localPath, Date(DateUtils.getCurrentServerTimeMillis()), imageUrl)
                currentPhotos.add(damagePhoto)
            }
            damagesImagesCallsInProgress[call] = success
            batchCalls[call] = success
        }
        // Empty only when urls is empty and no earlier call is pending; then the current photos
        // are reported at once.
        if (damagesImagesCallsInProgress.isEmpty()) {
            damagesPhotosResponsePassed = damagesPhotosCallback?.onPhotosLoaded(currentPhotos) == true
        } else {
            for (entry: MutableMap.MutableEntry<Call<ResponseBody>, (String) -> Unit> in batchCalls) {
                val call = entry.key
                val saveImageHandler = entry.value
                // Each image gets a distinct timestamp, used when writing it to disk
                var imageTimeStamp = DateUtils.getCurrentLocationTimeMillis()
                // Example: if the clock reads 1000 for three calls, they get 1000, 1001 and 1002.
                // Uniqueness holds only within this batch.
                while (timeStamps.contains(imageTimeStamp)) {
                    imageTimeStamp++
                }
                timeStamps.add(imageTimeStamp)
                val callback: Callback<ResponseBody> = object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful) {
                            // The write runs on the io scheduler, while the handler and the
                            // removal run on the main thread.
                            val disposable = Single.create(SingleOnSubscribe<String> { subscriber ->
                                try {
                                    subscriber.onSuccess(Utils.writeResponseBodyToDisk(MainScreenActivity._instance as Context, response.body(), imageTimeStamp))
                                } catch (e: Exception) {
                                    subscriber.onError(e)
                                }
                            })
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(Consumer { s ->
                                        saveImageHandler(s)
                                        // Runs after saveImageHandler, so the report triggered by
                                        // the last removal includes this photo.
                                        removeDamagesCallInProgress(call)
                                        Log.d(SpeedCheckManager.TAG, "Image downloaded: $s")
                                    },
                                            Consumer { throwable ->
                                                removeDamagesCallInProgress(call)
                                                Log.d(SpeedCheckManager.TAG, "Image downloading failed " + Log.getStackTraceString(throwable))
                                            })
                            saveImagesDisposables.add(disposable)
                        } else {
                            removeDamagesCallInProgress(call)
                            Log.d(SpeedCheckManager.TAG, "Image downloading failed")
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        removeDamagesCallInProgress(call)
                        Log.d(SpeedCheckManager.TAG, "Image downloading failed: " + Log.getStackTraceString(t))
                    }
                }
                call.enqueue(callback)
            }

        }
    }

    internal fun removeDamagesCallInProgress(call: Call<ResponseBody>) {
        // Removal and the emptiness check happen under one lock on the SpeedCheckManager class.
        synchronized(SpeedCheckManager::class) {
            damagesImagesCallsInProgress.remove(call)
            if (damagesImagesCallsInProgress.isEmpty()) {
                damagesPhotosResponsePassed = damagesPhotosCallback?.onPhotosLoaded(currentPhotos) == true
            }
        }
    }

    private fun cancelDownloadingDamagesPhotos() {
        // A disposed CompositeDisposable disposes anything added later, so a fresh one replaces it
        // for later downloads.
        saveImagesDisposables.dispose()
        saveImagesDisposables = CompositeDisposable()
        for (entry in damagesImagesCallsInProgress.entries) {
            entry.key.cancel()
        }
        damagesImagesCallsInProgress.clear()
        val imagesToRemove = mutableListOf<String>()
        imagesToRemove.addAll(currentPhotos.map { photo ->
            photo.filePath
        })
        if (imagesToRemove.isNotEmpty()) {
            // Deletes the files of every collected photo, including ones already reported.
            AsyncDeleteFiles(imagesToRemove, MainScreenActivity._instance as Context).execute()
            Log.d(SpeedCheckManager.TAG, "Removing images")
        }
    }

    fun detachAllCallbacks() {
        damagesPhotosCallback = null
    }

    private fun disposeAll() {
        cancelDownloadingDamagesPhotos()
    }

    interface PhotoCallback {
        fun onPhotosLoaded(damagePhotos: List<ModelCarPhoto>): Boolean
    }

    companion object {

        val TAG: String = PhotoDownloader::class.java.simpleName

        @Volatile
        private var instance: PhotoDownloader? = null

        /**
         * Double-checked locking on the volatile field creates one instance lazily.
         */
        fun getInstance(): PhotoDownloader {
            if (instance == null) {
                synchronized(PhotoDownloader::class) {
                    if (instance == null) {
                        instance = PhotoDownloader()
                    }
                }
            }
            return instance!!
        }

        fun destroyInstance() {
            // If no instance exists, getInstance creates one here only for it to be torn down.
            val downloader = getInstance()
            // Detaching first means the removals that follow cancelled calls, reported through
            // onFailure, find no callback to notify.
            downloader.detachAllCallbacks()
            downloader.disposeAll()
            instance = null
        }
    }

}

/*
 * Singleton that runs three lookups against the remote API: search by phone, search by plate, and
 * damages for a speed check id. Each lookup caches its request key and its success or error, and
 * results reach the registered callbacks on the Android main thread. A per-lookup "passed" flag
 * stays false until a callback returns true, so a callback attached later gets the cached outcome
 * replayed. After damages load, up to two photos per recent damage are downloaded, written to disk
 * on the io scheduler and tracked in a map, and the photos callback fires when that map empties. A
 * new damages request or disposal cancels those downloads and deletes the files already saved.
 */
package k2m.koli.utils

import android.content.Context
import android.util.Log

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Calendar
import java.util.Date
import java.util.Locale

import k2m.koli.CompanyData
import k2m.koli.MainScreenActivity
import k2m.koli.camera.AsyncDeleteFiles

import okhttp3.ResponseBody

import pl.selvario.speedcheck.common.NetModule
import pl.selvario.speedcheck.exception.ParametersRequiredException
import pl.selvario.speedcheck.exception.UnsuccessfulResponseException
import pl.selvario.speedcheck.methods.GetDamagesRequest
import pl.selvario.speedcheck.methods.GetDamagesResponse
import pl.selvario.speedcheck.methods.SearchByPhoneRequest
import pl.selvario.speedcheck.methods.SearchByPhoneResponse
import pl.selvario.speedcheck.methods.SearchByPlateRequest
import pl.selvario.speedcheck.methods.SearchByPlateResponse
import pl.selvario.speedcheck.model.ModelCarDamage
import pl.selvario.speedcheck.model.ModelCarPhoto
import pl.selvario.speedcheck.model.ModelPhone

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SpeedCheckManager {

    /**
     * Returning true marks the result as delivered; returning false leaves it pending, so it is
     * pushed again when a callback is next set.
     */
    interface SearchCallback<T> {
        fun onSearchSuccess(data: T) : Boolean
        fun onSearchFailed(error: Throwable) : Boolean
    }

    /**
     * isDownloadingImages is true when photo downloads for these damages are started or not yet
     * finished.
     */
    interface DamagesCallback {
        fun onDamagesLoaded(speedCheckId: String, carDamages: List<ModelCarDamage>?, isDownloadingImages: Boolean) : Boolean
        fun onDamagesLoadingFailed(error: Throwable) : Boolean
    }

    /**
     * Called once no photo download remains; returning true keeps it from being fired again by
     * setDamagesPhotosCallback.
     */
    interface DamagesPhotosCallback {
        fun onDamagesPhotosLoaded(): Boolean
    }

    companion object {

        val TAG: String = SpeedCheckManager::class.java.simpleName

        /**
         * Volatile so the unlocked null check in getInstance sees an instance published by another
         * thread.
         */
        @Volatile
        private var instance: SpeedCheckManager? = null

        /**
         * Double-checked locking: the lock is taken only while the instance is null, and the
         * second check inside it stops two threads from each creating one.
         */
        fun getInstance(): SpeedCheckManager {
            if (instance == null) {
                synchronized(SpeedCheckManager::class) {
                    if (instance == null) {
                        instance = SpeedCheckManager()
                    }
                }
            }
            return instance!!
        }

        /**
         * Clears callbacks, disposes the three subscriptions, cancels photo calls and deletes
         * saved photo files, then drops the singleton so the next getInstance builds a new one.
         */
        fun destroyInstance() {
            getInstance().run {
                detachAllCallbacks()
                disposeAll()
            }
            instance = null
        }
    }

    /**
     * A null callback means results are only cached until one is attached.
     */
    private var searchByPhoneCallback : SearchCallback<SearchByPhoneResponse>? = null
    private var searchByPlateCallback : SearchCallback<SearchByPlateResponse>? = null
    private var damagesCallback : DamagesCallback? = null
    private var damagesPhotosCallback : DamagesPhotosCallback? = null

    private var searchByPhoneDisposable : Disposable? = null
    private var searchByPlateDisposable : Disposable? = null
    private var damagesDisposable : Disposable? = null

    /**
     * Per-lookup cache of request key, success and failure; a full reload sets both results to
     * null, and a completion then fills exactly one of them.
     */
    private var searchByPhoneRequestData : String? = null
    private var searchByPhoneSuccessData : SearchByPhoneResponse? = null
    private var searchByPhoneFailedData : Throwable? = null

    /**
     * Latest searchByPhone arguments; a running subscription reads them through this to see
     * whether a newer call changed them meanwhile.
     */
    @Volatile
    private var phone : String = ""
    @Volatile
    private var passResult : Boolean = false

    private var searchByPlateRequestData : String? = null
    private var searchByPlateSuccessData : SearchByPlateResponse? = null
    private var searchByPlateFailedData : Throwable? = null

    private var damagesRequestData : String? = null
    private var damagesSuccessData : GetDamagesResponse? = null
    private var damagesFailedData : Throwable? = null

    /**
     * True when nothing is waiting to be delivered; starting true means a callback attached before
     * any request gets no replay.
     */
    private var searchByPhoneResponsePassed = true
    private var searchByPlateResponsePassed = true
    private var damagesResponsePassed = true
    /**
     * Holds the disk-write subscriptions; cancelDownloadingDamagesPhotos replaces it after
     * dispose, because a disposed composite would dispose anything added later.
     */
    internal var saveImagesDisposables = CompositeDisposable()
    /**
     * Maps each download call to the function that records the saved file on its damage; an empty
     * map means no photo download is pending.
     */
    private var damagesImagesCallsInProgress : MutableMap<Call<ResponseBody>, (String) -> Unit> = mutableMapOf()
    private var damagesPhotosResponsePassed = true

    /**
     * The cached result is replayed only if it is undelivered and the caller asks for it; phone
     * then filters the cached list.
     */
    fun setSearchByPhoneCallback(callback: SearchCallback<SearchByPhoneResponse>, phone: String, passResult: Boolean) {

        searchByPhoneCallback = callback

        if (searchByPhoneResponsePassed.not() && passResult) {
            forcePushSearchByPhoneResult(phone)
        }
    }

    fun setSearchByPlateCallback(callback: SearchCallback<SearchByPlateResponse>) {

        searchByPlateCallback = callback

        if (searchByPlateResponsePassed.not()) {
            forcePushSearchByPlateResult()
        }
    }

    fun setDamagesCallback(callback: DamagesCallback) {

        damagesCallback = callback

        if (damagesResponsePassed.not()) {
            forcePushDamagesResult()
        }
    }

    /**
     * Fires the photos callback at once when an earlier completion was not accepted and no
     * download is left.
     */
    fun setDamagesPhotosCallback(callback: DamagesPhotosCallback) {

        damagesPhotosCallback = callback

        if (damagesPhotosResponsePassed.not() && damagesImagesCallsInProgress.isEmpty()) {
            damagesPhotosResponsePassed = damagesPhotosCallback?.onDamagesPhotosLoaded() ?: false
        }
    }

    /**
     * Only drops references: running requests keep caching results, which are replayed when
     * callbacks are set again.
     */
    fun detachAllCallbacks() {
        searchByPlateCallback = null
        searchByPhoneCallback = null
        damagesCallback = null
        damagesPhotosCallback = null
    }

    private fun disposeAll() {

        searchByPhoneDisposable?.dispose()

        searchByPlateDisposable?.dispose()

        damagesDisposable?.dispose()

        cancelDownloadingDamagesPhotos()
    }

    /**
     * JvmOverloads lets Java call this without an argument, meaning true; false makes the next
     * setSearchByPhoneCallback with passResult replay the cache.
     */
    @JvmOverloads
    fun setSearchByPhoneResultPassed(resultPassed: Boolean = true) {
        searchByPhoneResponsePassed = resultPassed
    }

    /**
     * Keeps only the cached phones that format to lastPhone, e.g. countryCode "48" and phone "600"
     * give "+48.600"; with no cached success the list is empty.
     */
    private fun forcePushSearchByPhoneResult(lastPhone: String) {

        val phones = searchByPhoneSuccessData?.phones?.let {
            mutableListOf<ModelPhone>().apply {
                for (phone in it) {
                    if (String.format(Locale.getDefault(), "+%s.%s", phone.countryCode, phone.phone) == lastPhone) {
                        add(phone)
                    }
                }
            }
        } ?: mutableListOf()

        val mergedData = SearchByPhoneResponse(phones)

        if (searchByPhoneSuccessData != null && searchByPhoneCallback?.onSearchSuccess(mergedData) == true) {
            searchByPhoneResponsePassed = true
        }

        if (searchByPhoneFailedData != null && searchByPhoneCallback?.onSearchFailed(searchByPhoneFailedData!!) == true) {
            searchByPhoneResponsePassed = true
        }
    }

    private fun forcePushSearchByPlateResult() {

        if (searchByPlateSuccessData != null && searchByPlateCallback?.onSearchSuccess(searchByPlateSuccessData!!) == true) {
            searchByPlateResponsePassed = true
        }

        if (searchByPlateFailedData != null && searchByPlateCallback?.onSearchFailed(searchByPlateFailedData!!) == true) {
            searchByPlateResponsePassed = true
        }
    }

    private fun forcePushDamagesResult() {

        // The id sent is the cached request key; damages are reported as still downloading images
        // while the photos flag is false.
        if (damagesSuccessData != null && damagesCallback?.onDamagesLoaded(damagesRequestData ?: "", damagesSuccessData?.carDamages
                ?: mutableListOf(), !damagesPhotosResponsePassed) == true) {
            damagesResponsePassed = true
        }

        if (damagesFailedData != null && damagesCallback?.onDamagesLoadingFailed(damagesFailedData!!) == true) {
            damagesResponsePassed = true
        }
    }

    /**
     * Takes one of three paths: replay from the cache, leave an identical running request alone,
     * or reload from the network.
     */
    fun searchByPhone(phone: String, passResult: Boolean) {

        this.phone = phone
        this.passResult = passResult
        searchByPhoneResponsePassed = false


        // Replays when the new phone contains the cached key: with "+48.60" cached, "+48.600"
        // matches, and forcePush then keeps only entries equal to "+48.600".
        if (searchByPhoneRequestData?.let { phone.contains(it) } == true && searchByPhoneSuccessData != null && searchByPlateFailedData == null && passResult) {

            Log.d(TAG, "Only publishing data from last result")

            forcePushSearchByPhoneResult(phone)

        } else if(searchByPhoneDisposable?.isDisposed?.not() == true && passResult && searchByPhoneRequestData == phone){

            // The same phone is already in flight with passResult set, so its subscriber will
            // deliver.
            Log.d(TAG, "not disposed!")

        } else {

            Log.d(TAG, "Full data reloading")
            // The previous subscription is disposed so that a late result cannot overwrite the
            // cache of this request.
            searchByPhoneDisposable?.dispose()
            searchByPhoneRequestData = phone
            searchByPhoneSuccessData = null
            searchByPhoneFailedData = null

            // Expects "+code.number": "+48.600" yields countryCode "48" and phone "600", while
            // input with no dot fails with ParametersRequiredException and no request.
            val phoneArr = phone.split(".")

            if (phoneArr.size > 1) {

                // The guid is sent with its dashes removed, and a missing pin is sent as an empty
                // string.
                searchByPhoneDisposable = NetModule.getRestApi().searchByPhone(SearchByPhoneRequest(guid = CompanyData.getlocGUID().replace("-", ""),
                        pin = CompanyData.getPin() ?: "", countryCode = phoneArr[0].replace("+", ""), phone = phoneArr[1]))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({

                            // A response whose wasSuccessful is null or false throws
                            // UnsuccessfulResponseException instead of filling the cache.
                            if (it.wasSuccessful == true) {
                                // A null payload becomes an empty response, so the success cache
                                // is non-null.
                                searchByPhoneSuccessData = it.data ?: SearchByPhoneResponse()

                                // The full list is delivered only if both the launching call and
                                // the latest call set passResult; if only the latest did, the
                                // cache is filtered by the latest phone.
                                if (this.passResult && passResult && searchByPhoneSuccessData != null && searchByPhoneCallback?.onSearchSuccess(searchByPhoneSuccessData!!) == true) {
                                    searchByPhoneResponsePassed = true
                                } else if(this.passResult && passResult.not()){
                                    forcePushSearchByPhoneResult(this.phone)
                                }

                            } else {
                                throw UnsuccessfulResponseException(it)
                            }
                        }, {
                            // The error is cached always but delivered only when the launching
                            // call asked for results.
                            searchByPhoneFailedData = it

                            if (passResult && searchByPhoneFailedData != null && searchByPhoneCallback?.onSearchFailed(searchByPhoneFailedData!!) == true) {
                                searchByPhoneResponsePassed = true
                            }
                        })
            } else {

                searchByPhoneFailedData = ParametersRequiredException()

                if (searchByPhoneFailedData != null && searchByPhoneCallback?.onSearchFailed(searchByPhoneFailedData!!) == true) {
                    searchByPhoneResponsePassed = true
                }
            }
        }
    }

    fun searchByPlate(plate: String) {

        searchByPlateResponsePassed = false

        // The same plate replays the cache unless an error was cached, which forces a retry; while
        // the earlier request is still running, nothing is replayed and its subscriber delivers
        // later.
        if (plate == searchByPlateRequestData && searchByPlateFailedData == null) {

            Log.d(TAG, "Only publishing data from last result")

            forcePushSearchByPlateResult()

        } else {

            Log.d(TAG, "Full data reloading")
            searchByPlateDisposable?.dispose()
            searchByPlateRequestData = plate
            searchByPlateSuccessData = null
            searchByPlateFailedData = null

            // A blank plate fails with ParametersRequiredException and makes no network call.
            if (plate.isNotBlank()) {

                searchByPlateDisposable = NetModule.getRestApi().searchByPlate(SearchByPlateRequest(guid = CompanyData.getlocGUID().replace("-", ""), pin = CompanyData.getPin() ?: "", plate = plate))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({

                            if (it.wasSuccessful == true) {
                                searchByPlateSuccessData = it.data ?: SearchByPlateResponse()

                                if (searchByPlateSuccessData != null && searchByPlateCallback?.onSearchSuccess(searchByPlateSuccessData!!) == true) {
                                    searchByPlateResponsePassed = true
                                }

                            } else {
                                throw UnsuccessfulResponseException(it)
                            }
                        }, {
                            searchByPlateFailedData = it

                            if (searchByPlateFailedData != null && searchByPlateCallback?.onSearchFailed(searchByPlateFailedData!!) == true) {
                                searchByPlateResponsePassed = true
                            }
                        })
            } else {

                searchByPlateFailedData = ParametersRequiredException()
                
                if (searchByPlateFailedData != null && searchByPlateCallback?.onSearchFailed(searchByPlateFailedData!!) == true) {
                    searchByPlateResponsePassed = true
                }
            }
        }
    }

    /**
     * Disposes the request only; the cache and the passed flag keep their values.
     */
    fun stopSearchByPlate() {

        searchByPlateDisposable?.dispose()
    }

    /**
     * Works like searchByPlate, and a reload also cancels photo downloads and deletes the files of
     * the previous damages.
     */
    fun getDamages(speedCheckId: String) {

        damagesResponsePassed = false

        if (speedCheckId == damagesRequestData && damagesFailedData == null ) {

            Log.d(TAG, "Only publishing data from last result")

            forcePushDamagesResult()

        } else {

            Log.d(TAG, "Full data reloading")

            damagesDisposable?.dispose()
            // Must run before damagesSuccessData is cleared, since it reads photo paths from the
            // cached damages to delete them.
            cancelDownloadingDamagesPhotos()

            damagesRequestData = speedCheckId
            damagesSuccessData = null
            damagesFailedData = null

            if (speedCheckId.isNotBlank()) {

                damagesDisposable = NetModule.getRestApi().getDamages(GetDamagesRequest(guid = CompanyData.getlocGUID().replace("-", ""), pin = CompanyData.getPin() ?: "", speedCheckId = speedCheckId))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({

                            if (it.wasSuccessful == true) {
                                damagesSuccessData = it.data ?: GetDamagesResponse()

                                // isDownloadingImages is true because downloadDamagesPhotos is
                                // called right after.
                                if (damagesCallback?.onDamagesLoaded(damagesRequestData ?: "", damagesSuccessData?.carDamages
                                                ?: mutableListOf(), true) == true) {
                                    damagesResponsePassed = true
                                }

                                // Photo downloads start whether or not the callback accepted the
                                // damages.
                                downloadDamagesPhotos()

                            } else {
                                throw UnsuccessfulResponseException(it)
                            }
                        }, {
                            damagesFailedData = it

                            if (damagesFailedData != null && damagesCallback?.onDamagesLoadingFailed(damagesFailedData!!) == true) {
                                damagesResponsePassed = true
                            }
                        })
            } else {

                damagesFailedData = ParametersRequiredException()

                if (damagesFailedData != null && damagesCallback?.onDamagesLoadingFailed(damagesFailedData!!) == true) {
                    damagesResponsePassed = true
                }
            }
        }
    }

    /**
     * True while the damages result is undelivered or the photos callback has not yet returned
     * true.
     */
    fun isDownloadingDamagesInProgress() = damagesResponsePassed.not() || damagesPhotosResponsePassed.not()

    /**
     * Returns at most the first two URLs of a damage created within the last 7 days; older or
     * undated damages give an empty list, and a null photoUrls gives null.
     */
    private fun trimPhotos(it: ModelCarDamage): MutableList<String>? {

        if (it.createdDate != null) {

            val formatter = DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
            val calendar = Calendar.getInstance()
            val now = Calendar.getInstance()


            // If parsing returns null, now is used instead; now plus 7 days lies in the future, so
            // the photos are kept.
            calendar.time = formatter.parse(it.createdDate) ?: now.time
            calendar.apply { add(Calendar.DAY_OF_MONTH, 7) }

            // photos of damages older than a week are skipped
            if (calendar.time.compareTo(now.time) < 0) {
                return mutableListOf()
            } else {
                return it.photoUrls?.take(2)?.toMutableList()
            }

        } else {
            return mutableListOf()
        }
    }

    private fun downloadDamagesPhotos() {

        damagesPhotosResponsePassed = false

        val filterTimestamps = mutableListOf<Long>()

        damagesSuccessData?.carDamages?.forEach { damage ->

            damage.photos = mutableListOf()

            // Each damage's photo list is reset first, so only the downloads of this run fill it.
            trimPhotos(damage)?.forEach { url ->

                val callFunc: (String) -> Unit = {
                    damage.photos?.add(ModelCarPhoto(it, Date(DateUtils.getCurrentServerTimeMillis()), url))
                }

                // Calls are only created here and enqueued after the map is full, so no completion
                // can empty it while entries are still being added.
                damagesImagesCallsInProgress[NetModule.getRestApiForFileDownload().downloadFile(url)] = callFunc
            }
        }

        // With no URLs to fetch, the photos callback fires at once, because no completion would
        // ever trigger it. The photos count as passed while it runs, so a Save it repeats goes on.
        if (damagesImagesCallsInProgress.isEmpty()) {
            damagesPhotosResponsePassed = true
            damagesPhotosResponsePassed = damagesPhotosCallback?.onDamagesPhotosLoaded() ?: false
        } else {
            // Each call is enqueued with its own timestamp and its recording function.
            damagesImagesCallsInProgress.forEach { (call, callbackFunction) ->

                var imageTimeStamp = DateUtils.getCurrentLocationTimeMillis()

                // every image gets a distinct timestamp
                while (filterTimestamps.contains(imageTimeStamp)) {
                    // Three images taken in the same millisecond t get t, t+1 and t+2.
                    imageTimeStamp += 1
                }
                filterTimestamps.add(imageTimeStamp)

                // Retrofit runs these callbacks on its callback executor, not on the calling
                // thread.
                call.enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                        if (response.isSuccessful) {

                            // The file is written on the io scheduler and the result is handled on
                            // the main thread.
                            saveImagesDisposables.add(Single.create<String> { subscriber ->
                                try {
                                    // The saved path is passed to callbackFunction, which adds a
                                    // ModelCarPhoto holding that path to the damage.
                                    subscriber.onSuccess(Utils.writeResponseBodyToDisk(MainScreenActivity._instance as Context, response.body(), imageTimeStamp))
                                } catch (e: Exception) {
                                    subscriber.onError(e)
                                }
                            }
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({
                                        callbackFunction.invoke(it)
                                        // The photo is recorded before the removal, so a photos
                                        // callback fired by the last removal sees it.
                                        removeDamagesCallInProgress(call)

                                        Log.d(TAG, "Image downloaded: " + it)
                                    }, {
                                        // Failed saves still remove the call so that the map can
                                        // empty and the photos callback can fire.
                                        removeDamagesCallInProgress(call)

                                        Log.d(TAG, "Image downloading failed " + Log.getStackTraceString(it))
                                    }))
                        } else {
                            removeDamagesCallInProgress(call)

                            Log.d(TAG, "Image downloading failed")
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        removeDamagesCallInProgress(call)

                        Log.d(TAG, "Image downloading failed: " + Log.getStackTraceString(t))
                    }
                })
            }
        }
    }

    /**
     * Synchronized on the class lock also taken by getInstance. The last removal sets the flag and
     * fires the callback, whose return value decides whether it is replayed later.
     */
    internal fun removeDamagesCallInProgress(call: Call<ResponseBody>) {
        synchronized(SpeedCheckManager::class) {
            damagesImagesCallsInProgress.remove(call)

            if (damagesImagesCallsInProgress.isEmpty()) {
                damagesPhotosResponsePassed = true
                damagesPhotosResponsePassed = damagesPhotosCallback?.onDamagesPhotosLoaded() ?: false
            }
        }
    }

    /**
     * Disposes pending disk writes, cancels the calls, empties the map, then deletes the files
     * already recorded on the cached damages.
     */
    private fun cancelDownloadingDamagesPhotos() {

        saveImagesDisposables.dispose()
        // A new composite is created because the disposed one would dispose anything added later.
        saveImagesDisposables = CompositeDisposable()

        damagesImagesCallsInProgress.forEach {(call, _) ->
            call.cancel()
        }

        // The map is cleared here, so canceled calls do not stay tracked as pending.
        damagesImagesCallsInProgress.clear()

        val paths = mutableListOf<String>()

        damagesSuccessData?.carDamages?.forEach { damage ->
            damage.photos?.forEach {
                paths.add(it.filePath)
            }
        }

        if (paths.isNotEmpty()) {
            // Deletion runs asynchronously, using MainScreenActivity._instance as the Context.
            AsyncDeleteFiles(paths, MainScreenActivity._instance as Context).execute()

            Log.d(TAG, "Removing images")
        }
    }

    /**
     * With the cached damages dropped, a later cancelDownloadingDamagesPhotos finds no photo paths
     * and deletes no files.
     */
    fun cancelAutoRemovingOfDamagesPhotos() {
        damagesSuccessData = null
    }
}

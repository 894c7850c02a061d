package pl.selvario.speedcheck.common

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The SpeedCheck clients, made on first use: getRestApi for the lookups (run on OkHttp's
 * threads), getRestApiForFileDownload for photo downloads, which get a longer read timeout.
 */
object NetModule {

    private val lookupApi: IRestApi by lazy { create(30) }

    private val fileDownloadApi: IRestApi by lazy { create(120) }

    fun getRestApi(): IRestApi = lookupApi

    fun getRestApiForFileDownload(): IRestApi = fileDownloadApi

    private fun create(readTimeoutSeconds: Long): IRestApi {
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
            .build()
        return Retrofit.Builder()
            .baseUrl(Config.SERVER_API_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
            .build()
            .create(IRestApi::class.java)
    }
}

package pl.selvario.domain.common

import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import pl.selvario.domain.IRestApi

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit client of the "new API" on Config.SERVER_API_URL as it is when this
 * module is created. Calls run on OkHttp's threads, every request carries the SecretKey header,
 * and dates use Config.SERVER_DATE_FORMAT.
 */
class NetModule {

    val restApi: IRestApi

    init {
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder()
                    .header(IRestApi.SECRET_KEY, Config.SECURITY_KEY)
                    .build())
            }
            .build()
        val gson = GsonBuilder().setDateFormat(Config.SERVER_DATE_FORMAT).create()
        restApi = Retrofit.Builder()
            .baseUrl(Config.SERVER_API_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
            .build()
            .create(IRestApi::class.java)
    }
}

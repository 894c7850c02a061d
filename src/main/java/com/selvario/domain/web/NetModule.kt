package com.selvario.domain.web

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit client of the logger on Config.SERVER_API_URL as it is when this module is created.
 * Its calls are made synchronously (execute) by the sending service's worker thread.
 */
class NetModule {

    private val restApi: IRestApi

    init {
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder()
                    .header("SecretKey", Config.SECURITY_KEY)
                    .build())
            }
            .build()
        restApi = Retrofit.Builder()
            .baseUrl(Config.SERVER_API_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(IRestApi::class.java)
    }

    fun getRestApi(): IRestApi = restApi
}

/*
 * Retrofit interface that posts a request model map to LogAPKMessages and returns a BaseResponse
 * call.
 */
package com.selvario.domain.web

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface IRestApi {
    @POST("LogAPKMessages")
    fun logAPKErrors(@Body model: Map<String, @JvmSuppressWildcards Any?>): Call<BaseResponse>
}

/*
 * Declares the SpeedCheck endpoints for Retrofit, which turns each annotated method into an HTTP
 * call. Each of the four lookups POSTs its request object as the body and emits the decoded
 * BasicResponse through an RxJava Observable. downloadFile is the only GET, and it takes its whole
 * address from the caller.
 */
package pl.selvario.speedcheck.common

import io.reactivex.Observable

import okhttp3.ResponseBody

import pl.selvario.speedcheck.methods.GetAdditionalDataRequest
import pl.selvario.speedcheck.methods.GetAdditionalDataResponse
import pl.selvario.speedcheck.methods.GetDamagesRequest
import pl.selvario.speedcheck.methods.GetDamagesResponse
import pl.selvario.speedcheck.methods.SearchByPhoneRequest
import pl.selvario.speedcheck.methods.SearchByPhoneResponse
import pl.selvario.speedcheck.methods.SearchByPlateRequest
import pl.selvario.speedcheck.methods.SearchByPlateResponse
import pl.selvario.speedcheck.methods.base.BasicResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * SpeedCheck service: every lookup is a POST of the request object, answered with a
 * BasicResponse; downloadFile fetches an image by its absolute URL.
 */
interface IRestApi {

    /**
     * These are const values because annotation arguments must be compile-time constants. With no
     * leading slash, each path is appended to the base URL's path.
     */
    companion object {
        const val SEARCH_BY_PHONE = "v1/SpeedCheck/SearchByPhone"
        const val SEARCH_BY_PLATE = "v1/SpeedCheck/SearchByPlate"
        const val GET_DAMAGES = "v1/SpeedCheck/GetDamages"
        const val GET_ADDITIONAL_DATA = "v1/SpeedCheck/GetAdditionalData"
    }

    @POST(SEARCH_BY_PHONE)
    fun searchByPhone(@Body request: SearchByPhoneRequest): Observable<BasicResponse<SearchByPhoneResponse>>

    @POST(SEARCH_BY_PLATE)
    fun searchByPlate(@Body request: SearchByPlateRequest): Observable<BasicResponse<SearchByPlateResponse>>

    @POST(GET_DAMAGES)
    fun getDamages(@Body request: GetDamagesRequest): Observable<BasicResponse<GetDamagesResponse>>

    @POST(GET_ADDITIONAL_DATA)
    fun getAdditionalData(@Body request: GetAdditionalDataRequest): Observable<BasicResponse<GetAdditionalDataResponse>>

    @Streaming
    @GET
    fun downloadFile(@Url url: String): Call<ResponseBody>
}

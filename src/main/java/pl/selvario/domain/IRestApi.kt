/*
 * Describes a mobile backend as a Retrofit interface: each method sends one request object as the
 * body of a POST to a relative path and gets the reply wrapped in BaseResponse. Paths resolve
 * against the base URL of the Retrofit instance that builds this interface. The Observable return
 * types need an RxJava 2 call adapter registered on that instance. Nothing is sent until an
 * Observable is subscribed, and each subscription sends a fresh request.
 */
package pl.selvario.domain

import io.reactivex.Observable

import kotlin.Unit

import pl.selvario.domain.methods.ActivateVipCardRequest
import pl.selvario.domain.methods.CheckoutBagsRequest
import pl.selvario.domain.methods.GetLockerBoxStateRequest
import pl.selvario.domain.methods.GetLockerBoxStateResponse
import pl.selvario.domain.methods.GetPendingTenantRequest
import pl.selvario.domain.methods.GetPendingTenantResponse
import pl.selvario.domain.methods.GetPendingTenantsRequest
import pl.selvario.domain.methods.GetPendingTenantsResponse
import pl.selvario.domain.methods.GetTenantsRequest
import pl.selvario.domain.methods.GetTenantsResponse
import pl.selvario.domain.methods.GetVipCarsByPhoneRequest
import pl.selvario.domain.methods.GetVipCarsByPhoneResponse
import pl.selvario.domain.methods.GetVipDataRequest
import pl.selvario.domain.methods.PendingBagsQueueRequest
import pl.selvario.domain.methods.PendingBagsQueueResponse
import pl.selvario.domain.methods.RegisterPendingTenantRequest
import pl.selvario.domain.methods.ResendLockerBoxMessageRequest
import pl.selvario.domain.methods.UpdateLockerBoxStateRequest
import pl.selvario.domain.methods.base.BaseResponse
import pl.selvario.domain.methods.base.EditVipCardRequest
import pl.selvario.model.ModelVipData

import retrofit2.http.Body
import retrofit2.http.POST

interface IRestApi {

    companion object {

        const val SECRET_KEY = "SecretKey"

        /**
         * These paths have no leading slash, so Retrofit appends them to the base URL's path
         * instead of replacing that path.
         */
        const val GET_VIP_DATA = "v1/Mobile/GetVipData"
        const val POST_CHECKOUT_BAGS = "v1/Mobile/CheckoutBags"
        const val EDIT_VIP_CARD = "v1/Mobile/EditVipCard"
        const val ACTIVATE_VIP_CARD = "v1/Mobile/ActivateVipCard"

        const val GET_LOCKER_BOX_STATE = "v1/Mobile/GetLockerBoxState"
        const val UPDATE_LOCKER_BOX_STATE = "v1/Mobile/UpdateLockerBoxState"
        const val RESEND_LOCKER_BOX_MESSAGE = "v1/Mobile/ReSendLockerBoxMessage"

        const val PENDING_BAGS_QUEUE = "v1/Mobile/PendingBagsQueue"

        const val GET_TENANTS = "v1/Mobile/GetTenants"
        const val GET_PENDING_TENANT = "v1/Mobile/GetPendingTenant"
        const val GET_PENDING_TENANTS = "v1/Mobile/GetPendingTenants"
        const val REGISTER_PENDING_TENANT = "v1/Mobile/RegisterPendingTenant"

        const val GET_VIP_CARS_BY_PHONE = "v1/Mobile/GetVipCarsByPhone"

    }

    /**
     * The converter registered on the Retrofit instance serializes the request into the body, and
     * the VIP data comes back as the BaseResponse payload.
     */
    @POST(GET_VIP_DATA)
    fun getVipData(
            @Body getVipDataRequest: GetVipDataRequest
    ): Observable<BaseResponse<ModelVipData>>


    /**
     * Unit as the payload type means the reply carries no data, so callers receive only the
     * BaseResponse wrapper.
     */
    @POST(POST_CHECKOUT_BAGS)
    fun checkoutBags(
            @Body baggageRequest: CheckoutBagsRequest
    ): Observable<BaseResponse<Unit>>


    @POST(EDIT_VIP_CARD)
    fun editVipCard(
            @Body vipCardEditRequest: EditVipCardRequest
    ): Observable<BaseResponse<Unit>>


    @POST(ACTIVATE_VIP_CARD)
    fun activateVipCard(
            @Body activateVipCardRequest: ActivateVipCardRequest
    ): Observable<BaseResponse<Unit>>


    /**
     * The locker state is read and written through separate endpoints, and the read returns a
     * GetLockerBoxStateResponse payload.
     */
    @POST(GET_LOCKER_BOX_STATE)
    fun getLockerBoxState(
            @Body getLockerBoxStateRequest: GetLockerBoxStateRequest
    ): Observable<BaseResponse<GetLockerBoxStateResponse>>


    @POST(UPDATE_LOCKER_BOX_STATE)
    fun updateLockerBoxState(
            @Body updateLockerBoxStateRequest: UpdateLockerBoxStateRequest
    ): Observable<BaseResponse<Unit>>


    @POST(RESEND_LOCKER_BOX_MESSAGE)
    fun resendLockerBoxMessage(
            @Body resendLockerBoxMessageRequest: ResendLockerBoxMessageRequest
    ): Observable<BaseResponse<Unit>>


    /**
     * Despite the get prefix, this is a POST like every other call here, so its arguments travel
     * in the body.
     */
    @POST(PENDING_BAGS_QUEUE)
    fun getPendingBagsQueue(
            @Body pendingBagsQueueRequest: PendingBagsQueueRequest
    ): Observable<BaseResponse<PendingBagsQueueResponse>>


    /**
     * Registration returns no payload, so callers must fetch the tenant again through the
     * pending-tenant calls to see the result.
     */
    @POST(REGISTER_PENDING_TENANT)
    fun registerPendingTenant(
            @Body registerPendingTenantRequest: RegisterPendingTenantRequest
    ): Observable<BaseResponse<Unit>>


    @POST(GET_TENANTS)
    fun getTenants(
            @Body getTenantsRequest: GetTenantsRequest
    ): Observable<BaseResponse<GetTenantsResponse>>


    @POST(GET_PENDING_TENANT)
    fun getPendingTenant(
            @Body getPendingTenantRequest: GetPendingTenantRequest
    ): Observable<BaseResponse<GetPendingTenantResponse>>


    @POST(GET_PENDING_TENANTS)
    fun getPendingTenants(
            @Body getPendingTenantsRequest: GetPendingTenantsRequest
    ): Observable<BaseResponse<GetPendingTenantsResponse>>


    @POST(GET_VIP_CARS_BY_PHONE)
    fun getVipCarsByPhone(
            @Body getVipCarsByPhoneRequest: GetVipCarsByPhoneRequest
    ): Observable<BaseResponse<GetVipCarsByPhoneResponse>>

}

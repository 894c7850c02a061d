/*
 * Request body for a tenant search, made of the three AAuthorizedRequest overrides plus a search
 * mode and a query.
 */
package pl.selvario.domain.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.domain.methods.base.AAuthorizedRequest
import pl.selvario.model.enums.TenantSearchType

/**
 * Inherited keys are lowercase but SearchMode and SearchQuery are capitalized, and query is sent
 * as SearchQuery, so only the annotations set wire names.
 */
data class GetTenantsRequest(
    @SerializedName("locationGuid")
    override val locationGuid : String,

    @SerializedName("deviceId")
    override val deviceId : String,

    @SerializedName("pin")
    override val pin : String,

    @SerializedName("SearchMode")
    val searchMode : TenantSearchType,

    @SerializedName("SearchQuery")
    val query : String

): AAuthorizedRequest()

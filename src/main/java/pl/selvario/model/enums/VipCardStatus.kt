package pl.selvario.model.enums

import com.google.gson.annotations.SerializedName

/**
 * State of a VIP card (GetVipData "DictCardStatus"); the REST API sends the dictionary value.
 */
enum class VipCardStatus {
    @SerializedName("0") NOT_FOUND,
    @SerializedName("1") ACTIVATED,
    @SerializedName("2") REGISTERED,
    @SerializedName("3") PENDING,
    @SerializedName("4") BLOCKED,
    @SerializedName("5") DELETED
}

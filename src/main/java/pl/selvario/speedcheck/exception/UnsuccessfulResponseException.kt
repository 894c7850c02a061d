package pl.selvario.speedcheck.exception

import pl.selvario.speedcheck.methods.base.AResponse
import pl.selvario.speedcheck.model.enums.ErrorCode

/**
 * Exception carrying an unsuccessful response; the error code of the
 * response's error is exposed as [responseCode].
 */
class UnsuccessfulResponseException(private val response: AResponse? = null) : RuntimeException() {

    /**
     * Null when no response was passed or the response carries no error.
     */
    val responseCode: ErrorCode?
        get() = response?.error?.errorCode
}

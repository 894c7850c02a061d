/*
 * Common shape of responses: a success flag plus optional error details.
 */
package pl.selvario.domain.methods.base

abstract class AResponse {
    abstract val wasSuccessful: Boolean
    abstract val error: ErrorDetails?
}

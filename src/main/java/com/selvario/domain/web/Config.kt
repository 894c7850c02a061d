/*
 * Holds the logger host addresses, the date pattern used for message timestamps and the current
 * API base URL. The URL starts at LOGGER_PROD_A_HOST and is replaced by Logger.setHost.
 */
package com.selvario.domain.web

object Config {
    const val LOGGER_PROD_A_HOST = "https://logger-a.example/api/v1/Logger/"
    const val LOGGER_PROD_B_HOST = "https://logger-b.example/api/v1/Logger/"
    const val LOGGER_TEST_HOST = "https://logger-test.example/api/v1/Logger/"
    const val SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"
    const val SECURITY_KEY = "SECURITY_KEY_PLACEHOLDER"

    var SERVER_API_URL: String = LOGGER_PROD_A_HOST
}

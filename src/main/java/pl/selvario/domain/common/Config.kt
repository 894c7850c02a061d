/*
 * Keeps shared client constants: a server timestamp pattern, a key and several base API addresses,
 * with the active address held in one mutable companion field.
 */
package pl.selvario.domain.common

class Config {

    companion object {

        const val SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"

        const val SECURITY_KEY = "SECURITY_KEY_PLACEHOLDER"

        private const val PRODUCTION_SERVER_A_API_URL = "https://api-a.service.example/api/"

        private const val PRODUCTION_SERVER_B_API_URL = "https://api-b.service.example/api/"

        private const val PRODUCTION_SERVER_C_API_URL = "https://api-c.service.example/api/"

        private const val PRODUCTION_SERVER_D_API_URL = "https://api-d.service.example/api/"

        private const val TEST_SERVER_API_URL = "https://test-api.service.example/api/"

        /**
         * Companion var shared by all instances; starts on server A.
         */
        var SERVER_API_URL = PRODUCTION_SERVER_A_API_URL
    }

    /**
     * Production selects by serverId, 0 to 3 for A to D; otherwise serverId is ignored and the
     * test address is used.
     */
    fun switchHost(production: Boolean, serverId: Int) {
        if (production) {
            SERVER_API_URL = when (serverId) {
                0 -> PRODUCTION_SERVER_A_API_URL
                1 -> PRODUCTION_SERVER_B_API_URL
                2 -> PRODUCTION_SERVER_C_API_URL
                3 -> PRODUCTION_SERVER_D_API_URL
                else -> ""
            }
        } else {
            SERVER_API_URL = TEST_SERVER_API_URL
        }
    }
}

package pl.selvario.speedcheck.common

object Config {

    /**
     * Identifies this app to SpeedCheck in every request (SystemID).
     */
    const val SYSTEM_ID = "SYSTEM_ID_PLACEHOLDER"

    const val SERVER_API_URL = "https://api-speedcheck.service.example/api/"
}

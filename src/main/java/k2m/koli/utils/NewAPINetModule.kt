/*
 * Holds one NetModule for the process and hands out its REST API through a static call.
 */
package k2m.koli.utils

import pl.selvario.domain.IRestApi
import pl.selvario.domain.common.NetModule

class NewAPINetModule private constructor() {

    private val netModule: NetModule = NetModule()

    companion object {
        private var _instance: NewAPINetModule? = null

        // Created on first access; later calls return the same instance.
        private val instance: NewAPINetModule
            get() {
                if (_instance == null)
                    _instance = NewAPINetModule()
                return _instance!!
            }

        fun getRestApi(): IRestApi
            = instance.netModule.restApi

    }
}

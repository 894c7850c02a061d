package k2m.koli.utils

import java.util.Observable

class SimpleObservable: Observable() {

    /**
     * Always reporting a change lets notifyObservers reach observers without calling setChanged()
     * first.
     */
    override fun hasChanged(): Boolean {
        return true
    }
}

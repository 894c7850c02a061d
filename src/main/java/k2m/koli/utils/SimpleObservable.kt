package k2m.koli.utils

import java.util.Observable

class SimpleObservable: Observable() {

    /**
     * Always reporting a change, and marking one before each notification, lets notifyObservers
     * reach observers without calling setChanged() first.
     */
    override fun hasChanged(): Boolean {
        return true
    }

    override fun notifyObservers(arg: Any?) {
        setChanged()
        super.notifyObservers(arg)
    }
}

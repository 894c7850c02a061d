/*
 * Holds four Int card settings, split by swipe and manual entry.
 */
package k2m.koli.model

class CreditCardSettings {
    var swipeRequireCVV: Int = 0
    var swipeRequireZipCode: Int = 0
    var manualRequireCVV: Int = 0
    var manualRequireZipCode: Int = 0
}

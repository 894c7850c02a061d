/*
 * Maps the string codes "1" to "8" to baggage kinds. Each kind supplies its own icon, choosing a
 * white or black drawable from the app's current theme.
 */
package k2m.koli.model.enums

import android.content.Context
import android.graphics.drawable.Drawable

import k2m.koli.R
import k2m.koli.utils.Config
import k2m.koli.utils.getDrawableFromResource

/**
 * value is a string code, not a number, so callers must compare "3" and not 3.
 */
enum class BaggageType(val value: String) {
    BOX("1") {
        override fun getImage(context: Context): Drawable {
            // Config.getTheme() is read on every call, so the icon follows the theme active at
            // that moment. Theme_Dark gives the white drawable, and any other theme gives the
            // black one.
            return getDrawableFromResource(context, if (Config.getTheme() == R.style.Theme_Dark) R.drawable.pudelko_white else R.drawable.pudelko_black)
        } },
    SUITCASE("2") {
        override fun getImage(context: Context): Drawable {
            return getDrawableFromResource(context, if (Config.getTheme() == R.style.Theme_Dark) R.drawable.walizka_white else R.drawable.walizka_black)
        } },
    BACKPACK("3") {
        override fun getImage(context: Context): Drawable {
            return getDrawableFromResource(context, if (Config.getTheme() == R.style.Theme_Dark) R.drawable.plecak_white else R.drawable.plecak_black)
        } },
    COAT("4") {
        override fun getImage(context: Context): Drawable {
            return getDrawableFromResource(context, if (Config.getTheme() == R.style.Theme_Dark) R.drawable.kurtka_white else R.drawable.kurtka_black)
        } },
    PURSE("5") {
        override fun getImage(context: Context): Drawable {
            return getDrawableFromResource(context, if (Config.getTheme() == R.style.Theme_Dark) R.drawable.torebka_white else R.drawable.torebka_black)
        } },
    BRIEFCASE("6") {
        override fun getImage(context: Context): Drawable {
            return getDrawableFromResource(context, if (Config.getTheme() == R.style.Theme_Dark) R.drawable.neseser_white else R.drawable.neseser_black)
        }},
    GIFT_BAG("7") {
        override fun getImage(context: Context): Drawable {
            return getDrawableFromResource(context, if (Config.getTheme() == R.style.Theme_Dark) R.drawable.papiertorba_white else R.drawable.papiertorba_black)
        } },
    OTHER("8") {
        override fun getImage(context: Context): Drawable {
            return getDrawableFromResource(context, if (Config.getTheme() == R.style.Theme_Dark) R.drawable.inne1_white else R.drawable.inne1_black)
        } };

    /**
     * Each constant overrides this method; getDrawableFromResource loads the chosen resource with
     * the given context.
     */
    abstract fun getImage(context: Context): Drawable

    companion object {
        /**
         * Never returns null. A null code, "8" and any unlisted code all fall through to OTHER;
         * for example "3" gives BACKPACK, while "9" or "" gives OTHER.
         */
        fun getByValue(value: String?): BaggageType {
            return when (value) {
                null -> OTHER
                BOX.value -> BOX
                SUITCASE.value -> SUITCASE
                BACKPACK.value -> BACKPACK
                COAT.value -> COAT
                PURSE.value -> PURSE
                BRIEFCASE.value -> BRIEFCASE
                GIFT_BAG.value -> GIFT_BAG
                else -> OTHER
            }
        }
    }
}

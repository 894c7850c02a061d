/*
 * Applies a chosen language to Android resources and reports the current default locale.
 * updateResources treats the string as a bare language and returns a context built from a copied
 * configuration. updateLocale also parses underscore-separated tags and updates the application
 * context's resources as well. Both set the JVM default locale first.
 */
package k2m.koli.utils

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

object LocaleHelper {

    /**
     * Yields the Locale.toString form, such as "en_US", which is the same underscore format that
     * updateLocale parses.
     */
    val locale: String
        get() = Locale.getDefault().toString()

    fun updateResources(context: Context, language: String): Context {

        val locale = Locale(language)

        Locale.setDefault(locale)

        val configuration = context.resources.configuration

        // Copying leaves the passed context's own configuration object unchanged, and only the new
        // context gets the locale.
        val localeConfig = Configuration(configuration)
        localeConfig.setLocale(locale)
        val appContext = context.createConfigurationContext(localeConfig)

        appContext.resources
                .updateConfiguration(localeConfig, null)

        return appContext
    }

    fun updateLocale(context: Context, languageCode: String): Context {

        val locale: Locale
        if (languageCode.contains("_")) {
            val split = languageCode.split("_".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()
            when (split.size) {
                1 -> locale = Locale(split[0])
                2 -> locale = Locale(split[0], split[1])
                3 -> locale = Locale(split[0], split[1], split[2])
                else -> locale = Locale(languageCode)
            }
        } else locale = Locale(languageCode)

        Locale.setDefault(locale)

        var context = context

        val appContext = context.applicationContext
        val res = appContext.resources
        // Starts from an empty configuration, so the locale is the only value set in what gets
        // applied.
        val config = Configuration()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setSystemLocale(config, locale)

            context = context.createConfigurationContext(config)
            context.resources.updateConfiguration(config, res.displayMetrics)

        } else {
            setSystemLocaleLegacy(config, locale)
        }

        res.updateConfiguration(config, res.displayMetrics)

        // On API 24 and newer this is the new configuration context; on older versions it is the
        // context that was passed in.
        return context
    }

    fun setSystemLocaleLegacy(config: Configuration, locale: Locale) {
        config.locale = locale
    }

    @TargetApi(Build.VERSION_CODES.N)
    fun setSystemLocale(config: Configuration, locale: Locale) {
        config.setLocale(locale)
    }
}

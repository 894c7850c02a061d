/*
 * Sets a context's resources to a requested language and returns the context in a new wrapper.
 * wrap reads the current configuration locale and builds a Locale from the language string. It
 * makes that Locale the JVM default, writes it into the configuration with the setter for the
 * running API level, and applies it with updateConfiguration.
 */
package k2m.koli.utils

import android.annotation.TargetApi
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

class LocaleContextWrapper : ContextWrapper {

    constructor(base: Context) : super(base)

    companion object {

        fun wrap(context: Context, language: String): ContextWrapper {

            val res = context.resources
            val configuration = res.configuration
            val sysLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) LocaleContextWrapper.getSystemLocale(configuration) else LocaleContextWrapper.getSystemLocaleLegacy(configuration)

            // The check compares only the language part of the current locale with the whole
            // string, so a tagged value such as "pt_BR" never equals "pt" and is always applied
            // again.
            if (language != "" && sysLocale.language != language) {
                val locale: Locale
                if (language.contains("_")) {
                    // Trailing empty pieces are dropped, so "en_" gives one piece and
                    // Locale("en"), and "de_CH_1996" gives language, country and variant. Four or
                    // more pieces fall back to the raw string.
                    val split = language.split("_".toRegex())
                            .dropLastWhile { it.isEmpty() }.toTypedArray()
                    when (split.size) {
                        1 -> locale = Locale(split[0])
                        2 -> locale = Locale(split[0], split[1])
                        3 -> locale = Locale(split[0], split[1], split[2])
                        else -> locale = Locale(language)
                    }
                } else locale = Locale(language)

                Locale.setDefault(locale)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    LocaleContextWrapper.setSystemLocale(configuration, locale)
                else
                    LocaleContextWrapper.setSystemLocaleLegacy(configuration, locale)

                // The configuration read above is changed in place and then applied with the
                // resources' current display metrics.
                context.resources.updateConfiguration(configuration, context.resources.displayMetrics)

            }

            return LocaleContextWrapper(context)
        }

        @TargetApi(Build.VERSION_CODES.N)
        fun getSystemLocale(config: Configuration): Locale {
            return config.locale
        }

        fun getSystemLocaleLegacy(config: Configuration): Locale {
            return config.locale
        }

        fun setSystemLocale(config: Configuration, locale: Locale) {
            config.setLocale(locale)
        }

        fun setSystemLocaleLegacy(config: Configuration, locale: Locale) {
            config.locale = locale
        }
    }
}

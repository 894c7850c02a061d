/*
 * Extension helpers for Android views and text: class-name log tags, short toasts, color and
 * drawable lookups, and date formatting and parsing with a default ISO-like pattern. They also
 * cover HTML text setup and drawable tinting. Each function marked with @JvmName is a top-level
 * wrapper that exposes an extension version under that name for Java callers.
 */
package k2m.koli.utils

import android.content.Context
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.util.Log
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Any.TAG(): String {
    // Uses the runtime class's simple name, so a subclass reports its own name.
    return this.javaClass.simpleName
}

@JvmName("tagOf")
fun <T : Any> TAG(obj: T): String = obj.TAG()


/**
 * Android toast
 */
fun Context.toast(stringResourceId: Int) {
    Toast.makeText(this, this.getString(stringResourceId), Toast.LENGTH_SHORT).show()
}

fun Context.toast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

@JvmName("toastIn")
fun toast(context: Context, message: CharSequence) = context.toast(message)

/**
 * Wrapper Android methods
 */
fun Context.getColorFromResource(colorResourceId: Int): Int {
    return ContextCompat.getColor(this, colorResourceId)
}

fun Context.getDrawableFromResource(drawableResourceId: Int): Drawable? {
    return ContextCompat.getDrawable(this, drawableResourceId)
}

@JvmName("colorFromResource")
fun getColorFromResource(context: Context, colorResourceId: Int): Int = context.getColorFromResource(colorResourceId)

@JvmName("drawableFromResource")
fun getDrawableFromResource(context: Context, drawableResourceId: Int): Drawable = context.getDrawableFromResource(drawableResourceId)!!

fun Context.getDimensInPixels(dimensResourceId: Int): Int {
    return this.resources.getDimensionPixelSize(dimensResourceId)
}

/**
 * Date Format
 */
fun Date.toString(format: String = "yyyy-MM-dd'T'HH:mm:ss"): String {
    // Locale.US keeps digits and month names independent of the device locale. A new formatter is
    // built on each call, so no formatter state is shared between threads.
    val simpleDateFormat = SimpleDateFormat(format, Locale.US)
    return simpleDateFormat.format(this)
}

fun String.toDate(format: String = "yyyy-MM-dd'T'HH:mm:ss"): Date? {
    return try {
        val simpleDateFormat = SimpleDateFormat(format, Locale.US)
        // A text that does not match the pattern makes parse throw. That failure is logged under
        // the tag "String" and turned into null.
        simpleDateFormat.parse(this)
    } catch (e: Exception) {
        Log.d(this.TAG(), Log.getStackTraceString(e))
        null
    }
}

fun String.reformatDate(fromFormat: String = "yyyy-MM-dd'T'HH:mm:ss", toFormat: String): String? {
    return try {
        // Returns null when the text cannot be parsed with fromFormat.
        this.toDate(fromFormat)?.toString(toFormat)
    } catch (e: Exception) {
        Log.d(this.TAG(), Log.getStackTraceString(e))
        null
    }
}


/**
 * Html text format to apply html tags in string without breaking character
 */
fun String.escapeSpecialCharacters(): String {
    // Doubles each % and turns each newline into <br/>, then trims; "50%\nok " becomes
    // "50%%<br/>ok".
    val outString = StringBuilder()
    for (character in this.toCharArray()) {
        when (character) {
            '%' -> outString.append("%%")
            '\n' -> outString.append("<br/>")
            else -> outString.append(character)
        }
    }
    return outString.toString().trim()
}

fun TextView.changeTextViewAppearance(styleResourceId: Int) {
    // From Android N the single-argument setTextAppearance is used; older versions use the
    // overload that takes a Context.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        this.setTextAppearance(styleResourceId)
    } else {
        this.setTextAppearance(this.context, styleResourceId)
    }
}

fun TextView.setTextColorFromResource(colorResourceId: Int, context: Context) {
    this.setTextColor(context.getColorFromResource(colorResourceId))
}

fun TextView.underlineApply() {
    // Bitwise or and and-not change only the underline bit and keep the other paint flags.
    this.paintFlags = this.paintFlags or Paint.UNDERLINE_TEXT_FLAG
}

fun TextView.underlineRemove() {
    this.paintFlags = this.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
}

fun TextView.insertHtml(htmlContent: String, escapeSpecialCharacters: Boolean = true) {
    var finalHtmlContent = htmlContent
    if (escapeSpecialCharacters) {
        // Replacing %% with % undoes the % doubling, so a lone % or a %% comes through as written.
        // The net effect is that newlines become <br/> and the text is trimmed.
        finalHtmlContent = finalHtmlContent.escapeSpecialCharacters().replace("%%", "%")
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // FROM_HTML_MODE_LEGACY is used from Android N; earlier versions fall back to the
        // one-argument fromHtml.
        this.text = Html.fromHtml(finalHtmlContent, Html.FROM_HTML_MODE_LEGACY)
    } else {
        this.text = Html.fromHtml(finalHtmlContent)
    }
}

fun Drawable.paintDrawable(color: Int?): Drawable {
    if (color == null) return this
    // mutate() gives this drawable its own state, so the color filter does not tint other
    // drawables loaded from the same resource.
    this.mutate()
    this.setColorFilter(color, PorterDuff.Mode.SRC_ATOP) //Apply color
    return this
}

fun Drawable.paintDrawable(colorResourceId: Int, context: Context?): Drawable {
    // A null context yields a null color, which returns the drawable unchanged.
    return this.paintDrawable(context?.getColorFromResource(colorResourceId))
}

/*
 * Reads image width and height without decoding pixels and caches the results in one map shared
 * across the process. Asset file names and drawable ids share that map, an id being stored under
 * its decimal string.
 */
package k2m.koli.utils

import android.content.Context
import android.graphics.BitmapFactory

import androidx.annotation.DrawableRes

import java.io.IOException
import java.util.HashMap

object BitmapUtils {
    private val DIMENSIONS = HashMap<String, IntArray>()

    @Throws(IOException::class)
    fun getBitmapDimensions(context: Context, fileName: String): IntArray {
        if (DIMENSIONS.containsKey(fileName))
            return DIMENSIONS[fileName]!!

        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true

        // With inJustDecodeBounds set, only outWidth and outHeight are filled; they are -1 if the
        // header cannot be decoded.
        BitmapFactory.decodeStream(context.assets.open(fileName), null, opts)

        val dimensions = intArrayOf(opts.outWidth, opts.outHeight)

        // The cached array itself is returned, so a caller that changes it changes the cached
        // value.
        DIMENSIONS[fileName] = dimensions

        return dimensions
    }

    fun getBitmapDimensions(context: Context, @DrawableRes drawableId: Int): IntArray {
        // An asset whose name equals this string would share the same cache entry.
        val fileName = drawableId.toString()

        if (DIMENSIONS.containsKey(fileName))
            return DIMENSIONS[fileName]!!

        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true

        BitmapFactory.decodeResource(context.resources, drawableId, opts)

        val dimensions = intArrayOf(opts.outWidth, opts.outHeight)

        DIMENSIONS[fileName] = dimensions

        return dimensions
    }
}

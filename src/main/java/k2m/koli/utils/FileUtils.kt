/*
 * Writes a bitmap as PNG bytes into a cache-directory file named after the given id and returns
 * that file. I/O failures are only printed, so the returned file may be missing or empty.
 */
package k2m.koli.utils

import android.content.Context
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object FileUtils {


    fun getFileFromBitmap( context: Context,  bitmapPhoto: Bitmap,  id: Long): File {
        // The same id always maps to the same cache file, so writing again for that id overwrites
        // the earlier content.
        val file = File(context.cacheDir, "" + id)
        try {
            file.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val bos = ByteArrayOutputStream()
        bitmapPhoto.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos)
        val bitmapData = bos.toByteArray()

        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(file)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        try {
            fos?.write(bitmapData)
            fos?.flush()
            fos?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }


        return file
    }

}

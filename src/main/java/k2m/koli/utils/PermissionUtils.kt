/*
 * Reports which permissions the app's manifest requests, and which of them are not yet granted.
 * getNotGrantedPermissions checks each name with isPermissionGranted. It uses either the array it
 * is given or, when that is null, the filtered manifest list from getPermissions.
 */
package k2m.koli.utils

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionUtils {

    fun isPermissionGranted(context: Context, permission:String): Boolean {
        val granted = ContextCompat.checkSelfPermission(context, permission)
        return granted == PackageManager.PERMISSION_GRANTED
    }

    fun getPermissions(context: Context): Array<String> {
        try {
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            // Entries naming install-package, foreground-service or install-referrer permissions
            // are dropped, matched case-insensitively as substrings, so they never show up as not
            // granted.
            return packageInfo.requestedPermissions
                .filter { !it.contains("android.permission.REQUEST_INSTALL_PACKAGES", true) }
                .filter { !it.contains("android.permission.FOREGROUND_SERVICE", true) }
                .filter { !it.contains("com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE", true) }
                .toTypedArray()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // This is reached only when the package lookup fails, giving an empty array.
        return arrayOf()
    }

    /**
     * Java callers also get a one-argument overload that uses the manifest list.
     */
    @JvmOverloads
    fun getNotGrantedPermissions(context: Context, permissions:Array<String>? = null): Array<String> {
        val list = mutableListOf<String>()
        val allPermissions = permissions ?: getPermissions(context)
        for (permission in allPermissions) {
            if (!isPermissionGranted(context, permission))
                list.add(permission)
        }
        return list.toTypedArray()
    }

}

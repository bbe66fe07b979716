package com.cyvelin.auth.utils

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

internal class PackageManagerUtils {
    /**
     * True when some installed app can open a web page, which the browser sign-in needs.
     */
    fun hasBrowserAppInstalled(packageManager: PackageManager): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        return packageManager.queryIntentActivities(intent, 0).isNotEmpty()
    }
}

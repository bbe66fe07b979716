package com.cyvelin.auth.extensions

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * The meta-data of the application's manifest, where the host app puts the SDK's settings.
 */
internal val Context.metadata: Bundle?
    get() = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData

package com.cyvelin.auth.tv.provider

import com.cyvelin.auth.InternalOpenPassApi

/**
 * Api contract between the calling relying party and the local login provider
 * Fetching the activity to reflect into
 */
@InternalOpenPassApi
object LoginProviderContract {
    /**
     * Resolved through the package manager and used as the login query URI host.
     */
    const val AUTHORITY = "com.cyvelin.auth.provider"

    // need these as queries return meta data
    const val TARGET_ACTIVITY_NAME_KEY = "activity"
    const val TARGET_PACKAGE_NAME_KEY = "package"

    // calling relying party params
    const val PARAM_CLIENT_ID = "client_id"

    const val PARAM_SDK_VERSION = "sdk_version"
}

/*
 * Locates a login provider app by resolving a fixed content authority and builds an explicit
 * sign-in Intent from what that provider returns. isAvailable only checks that the authority
 * resolves. isTrusted also compares the provider package's signature hashes with the list from
 * providerDetails. login queries the provider and turns the cursor extras into an Intent.
 */
package com.cyvelin.auth.tv.provider

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import androidx.annotation.VisibleForTesting
import com.cyvelin.auth.OpenPass
import com.cyvelin.auth.data.PackageDetails
import com.cyvelin.auth.tv.utils.PackageUtils

/**
 * LoginProvider just given the clients id so the relying party can be determined
 */
class LoginProvider(
    private val providerDetails: suspend () -> List<PackageDetails>,
    private val packageUtils: PackageUtils = PackageUtils(),
    @VisibleForTesting
    private val uriBuilder: (String) -> Uri = Uri::parse,
    @VisibleForTesting
    private val intentFactory: () -> Intent = ::Intent,
    @VisibleForTesting
    private val componentFactory: (String, String) -> ComponentName = ::ComponentName
) {

    fun isAvailable(context: Context): Boolean {
        return getProviderInfo(context) != null
    }

    /**
     * Checks that the local installed provider is a known signed package.
     */
    suspend fun isTrusted(context: Context): Boolean {
        val providerInfo = getProviderInfo(context)
        if (providerInfo == null) return false

        val signatureHashes = packageUtils.getPackageSignaturesHashes(
            context.packageManager,
            providerInfo.packageName
        )

        if (signatureHashes.isEmpty()) return false

        // A failure while loading the known package list counts as untrusted instead of
        // propagating.
        val trustedInfo = runCatching {
            providerDetails()
        }.getOrElse {
            return false
        }

        // Only the first entry named like the provider package is checked, and it is trusted when
        // at least one of its signatures equals an installed hash; for example, {a,b} against {b}
        // gives true.
        return trustedInfo.filter { info ->
            providerInfo.packageName == info.name
        }.map { info ->
            info.signatures intersect signatureHashes.toSet()
        }.firstOrNull()?.isNotEmpty() ?: false
    }

    fun login(
        context: Context,
        clientId: String
    ): Intent? {
        // The client id and SDK version go as query parameters so the provider can identify the
        // caller.
        val uri = uriBuilder("content://${LoginProviderContract.AUTHORITY}/login")
            .buildUpon()
            .appendQueryParameter(LoginProviderContract.PARAM_CLIENT_ID, clientId)
            .appendQueryParameter(LoginProviderContract.PARAM_SDK_VERSION, OpenPass.version)
            .build()
        val cursor = context.contentResolver.query(
            uri,
            null,
            null,
            null,
            null
        ) ?: return null

        // use closes the cursor on every path, including the early null returns below.
        return cursor.use {
            val gpmPackage = it.extras?.getString(LoginProviderContract.TARGET_PACKAGE_NAME_KEY) ?: return null

            val className = it.extras?.getString(LoginProviderContract.TARGET_ACTIVITY_NAME_KEY) ?: return null

            val providerInfo = getProviderInfo(context)

            // The reply is accepted only if it names the package that actually holds the
            // authority.
            if (providerInfo?.packageName != gpmPackage) {
                return null
            }

            intentFactory().apply {
                component = componentFactory(gpmPackage, className)
                // Passing all data from ContentProvider's bundle to the Intent extras
                putExtras(it.extras)
            }
        }
    }

    /**
     * Flags 0; returns null when no installed package declares the authority.
     */
    private fun getProviderInfo(context: Context): ProviderInfo? {
        return context.packageManager.resolveContentProvider(
            LoginProviderContract.AUTHORITY,
            0
        )
    }

}

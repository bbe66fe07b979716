/*
 * Reads an installed package's signing certificates and returns one hex digest per certificate,
 * SHA-256 by default. getPackageSignaturesHashes fetches the signatures through the PackageManager
 * call that suits the device's API level, then hashes each one separately, keeping their order.
 */
package com.cyvelin.auth.tv.utils

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.cyvelin.auth.InternalOpenPassApi
import java.security.MessageDigest

@InternalOpenPassApi
class PackageUtils {

  @OptIn(InternalOpenPassApi::class)
  fun getPackageSignaturesHashes(
    packageManager: PackageManager,
    packageName: String,
    @SuppressLint("InlinedApi") algorithm: String = DEFAULT_HASH_ALGORITHM,
  ): List<String> = getPackageSignatures(packageManager, packageName).map { signature ->
    toDigestHexString(signature, algorithm)
  }

  @Suppress("DEPRECATION")
  @SuppressLint("PackageManagerGetSignatures")
  @InternalOpenPassApi
  private fun getPackageSignatures(
    packageManager: PackageManager,
    packageName: String,
  ): Array<Signature> {
    // On API 28 and later, multiple signers give the current APK signers, while a single signer
    // gives its certificate history, so rotated keys are included. A missing signingInfo yields an
    // empty array.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val signingInfo = packageManager.getPackageInfo(
        packageName,
        PackageManager.GET_SIGNING_CERTIFICATES,
      ).signingInfo ?: return emptyArray()
      return if (signingInfo.hasMultipleSigners()) {
        signingInfo.apkContentsSigners
      } else {
        signingInfo.signingCertificateHistory
      }
    } else {
      return packageManager.getPackageInfo(
        packageName,
        PackageManager.GET_SIGNATURES,
      ).signatures ?: emptyArray()
    }
  }

  @InternalOpenPassApi
  private fun toDigestHexString(
    signature: Signature,
    algorithm: String,
  ): String {
    // An unsupported algorithm name makes getInstance throw NoSuchAlgorithmException.
    val md = MessageDigest.getInstance(algorithm)
    md.update(signature.toByteArray())
    return md.digest().toHexString()
  }

  @InternalOpenPassApi
  private companion object {
    @Deprecated("Used only for testing")
    const val DEFAULT_HASH_ALGORITHM = "SHA-256"
  }
}

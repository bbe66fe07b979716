package com.cyvelin.auth.data

/**
 * An Android package and the SHA-256 hashes of its signing certificates, as hex.
 */
public data class PackageDetails(
    val name: String,
    val signatures: List<String>,
)

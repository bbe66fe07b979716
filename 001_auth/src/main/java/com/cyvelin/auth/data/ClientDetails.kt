package com.cyvelin.auth.data

/**
 * The package and logo lists are non-null but may be empty, and both URIs are optional.
 */
public data class ClientDetails(
    val id: String,
    val name: String,
    val applicationUri: String?,
    val privacyPolicyUri: String?,
    val androidPackages: List<PackageDetails>,
    val logos: List<ClientLogo>,
)

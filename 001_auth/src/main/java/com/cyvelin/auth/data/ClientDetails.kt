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

/**
 * Finds the first logo of the given [type] in the list of [ClientLogo]s.
 */
public fun ClientDetails.logoForType(type: LogoType): ClientLogo? {
    // Returns null when nothing matches, including for an empty list, and the first entry wins on
    // duplicate types.
    return logos.find { it.type == type }
}

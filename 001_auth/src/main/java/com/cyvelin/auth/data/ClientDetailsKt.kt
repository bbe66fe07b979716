@file:JvmName("ClientDetailsKt")

package com.cyvelin.auth.data

/**
 * Finds the first logo of the given [type] in the list of [ClientLogo]s.
 */
public fun ClientDetails.logoForType(type: LogoType): ClientLogo? {
    // Returns null when nothing matches, including for an empty list, and the first entry wins on
    // duplicate types.
    return logos.find { it.type == type }
}

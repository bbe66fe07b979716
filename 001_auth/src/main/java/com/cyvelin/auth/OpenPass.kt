/*
 * Singleton exposing a constant version string through a getter that returns the same literal on
 * every read.
 */
package com.cyvelin.auth

public object OpenPass {
    public val version: String
        get() = "2.0.0"
}

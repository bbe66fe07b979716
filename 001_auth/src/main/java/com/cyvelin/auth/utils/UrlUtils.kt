package com.cyvelin.auth.utils

import android.net.Uri

internal class UrlUtils {
    /**
     * The authorize URL of the browser sign-in: an authorization code request with a PKCE S256
     * challenge, the state to check on the redirect, the optional login hint and the base headers.
     */
    fun prepareAuthenticationUrl(
        apiBaseUrl: String,
        clientId: String,
        redirectUri: String,
        codeChallenge: String,
        state: String,
        loginHint: String?,
        disableLoginHintEditing: Boolean?,
        baseHeaders: Map<String, String>,
    ): String = Uri.parse(apiBaseUrl + AUTHORIZE_PATH).buildUpon().apply {
        appendQueryParameter("response_type", "code")
        appendQueryParameter("client_id", clientId)
        appendQueryParameter("redirect_uri", redirectUri)
        appendQueryParameter("scope", "openid")
        appendQueryParameter("code_challenge", codeChallenge)
        appendQueryParameter("code_challenge_method", "S256")
        appendQueryParameter("state", state)
        loginHint?.let { appendQueryParameter("login_hint", it) }
        disableLoginHintEditing?.let { appendQueryParameter("disable_login_hint_editing", it.toString()) }
        baseHeaders.forEach { (name, value) -> appendQueryParameter(name, value) }
    }.build().toString()

    fun convertAuthorizeUrlToUri(authorizeUrl: String): Uri = Uri.parse(authorizeUrl)

    private companion object {
        const val AUTHORIZE_PATH = "/authorize"
    }
}

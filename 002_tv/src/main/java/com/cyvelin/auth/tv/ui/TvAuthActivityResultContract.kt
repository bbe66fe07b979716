/*
 * Launches the TV sign-in activity with a client id and maps its result code and extras to a
 * TvAuthActivityResult. Tokens come back as a JSON string and are parsed here, and an error
 * message is read only for the error code.
 */
package com.cyvelin.auth.tv.ui

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.cyvelin.auth.data.OpenPassTokens
import com.cyvelin.auth.tv.ui.TvAuthActivity.Companion.KEY_CLIENT_ID
import com.cyvelin.auth.tv.ui.TvAuthActivity.Companion.RESULT_ERROR_KEY
import com.cyvelin.auth.tv.ui.TvAuthActivity.Companion.RESULT_TOKENS_KEY
import org.json.JSONObject

public class TvAuthActivityResultContract : ActivityResultContract<String, TvAuthActivityResult>() {

    /**
     * When this is set, the intent is launched in place of one that targets TvAuthActivity; the
     * client id extra is still added to it.
     */
    public var intentOverride: Intent? = null

    override fun createIntent(context: Context, input: String): Intent {
        return createIntent(context).apply {
            putExtra(KEY_CLIENT_ID, input)
        }
    }

    private fun createIntent(context: Context) = intentOverride
        ?: Intent(context, TvAuthActivity::class.java)

    override fun parseResult(resultCode: Int, intent: Intent?): TvAuthActivityResult {
        // Tokens JSON that fails to parse becomes null instead of throwing, so RESULT_OK can still
        // yield success with null tokens.
        val tokens = intent?.extras?.getString(RESULT_TOKENS_KEY)?.let { tokensString ->
            runCatching {
                OpenPassTokens.fromJson(JSONObject(tokensString))
            }.getOrNull()
        }

        return when (resultCode) {
            TvAuthActivity.RESULT_OK -> TvAuthActivityResult(
                isSuccess = true,
                tokens = tokens
            )

            TvAuthActivity.RESULT_CANCELLED -> TvAuthActivityResult(
                isSuccess = false
            )

            // Only the error code reads the error extra; any unknown code falls through to a plain
            // failure.
            TvAuthActivity.RESULT_ERROR -> TvAuthActivityResult(
                isSuccess = false,
                error = intent?.getStringExtra(RESULT_ERROR_KEY)
            )

            else -> TvAuthActivityResult(
                isSuccess = false
            )
        }
    }
}

/*
 * Hosts the TV sign-in screen and turns its outcome into an activity result. The client id arrives
 * as an intent extra and goes, with the shared OpenPassManager, into the view model factory. The
 * Compose screen receives the view model and a completion callback. When the screen reports tokens
 * or an error, handleAuthComplete sets the result intent and closes the activity.
 * TvAuthActivityResultContract reads back the keys and codes in the companion.
 */
package com.cyvelin.auth.tv.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.remember
import androidx.tv.material3.MaterialTheme
import com.cyvelin.auth.InternalOpenPassApi
import com.cyvelin.auth.OpenPassManager
import com.cyvelin.auth.data.OpenPassTokens
import com.cyvelin.auth.tv.ui.themes.openPassColorScheme
import com.cyvelin.auth.tv.ui.themes.openPassTypography
import com.cyvelin.auth.tv.ui.views.TvAuthScreen

@InternalOpenPassApi
public open class TvAuthActivity : ComponentActivity() {

    /**
     * The view model is built lazily on first access, and the client id is null when the extra is
     * absent.
     */
    private val viewModel: TvAuthViewModel by viewModels {
        TvAuthViewModelFactory(
            clientId = intent.getStringExtra(KEY_CLIENT_ID),
            manager = OpenPassManager.getInstance()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            MaterialTheme(
                colorScheme = openPassColorScheme,
                typography = openPassTypography
            ) {
                // Keying on the activity reuses the same callback reference across recompositions.
                val onAuthComplete = remember(this@TvAuthActivity) {
                    this@TvAuthActivity::handleAuthComplete
                }
                TvAuthScreen(viewModel, onAuthComplete)
            }
        }
    }

    protected fun handleAuthComplete(tokens: OpenPassTokens?, error: String?) {
        setResult(tokens, error)
        finish()
    }

    private fun setResult(tokens: OpenPassTokens?, error: String?) {
        val intent = Intent()

        // An error takes priority over tokens: if both are given, the result is RESULT_ERROR and
        // only the error extra is set.
        if (error != null) {
            intent.putExtra(RESULT_ERROR_KEY, error)
            setResult(RESULT_ERROR, intent)
        } else {
            tokens?.let {
                intent.putExtra(RESULT_TOKENS_KEY, it.toJson().toString())
            }
            // With no error and no tokens, the result counts as cancelled and carries an empty
            // intent.
            setResult(if (tokens == null) RESULT_CANCELLED else RESULT_OK, intent)
        }
    }

    public companion object {
        public const val KEY_CLIENT_ID: String = "client_id"
        public const val RESULT_OK: Int = Activity.RESULT_OK
        public const val RESULT_CANCELLED: Int = Activity.RESULT_CANCELED
        /**
         * This is the first user-defined code, so it stays distinct from the standard OK and
         * cancelled codes.
         */
        public const val RESULT_ERROR: Int = Activity.RESULT_FIRST_USER

        public const val RESULT_TOKENS_KEY: String = "tokens"
        public const val RESULT_ERROR_KEY: String = "error"
    }
}

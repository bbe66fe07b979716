package com.cyvelin.auth.example

import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.cyvelin.auth.OpenPassManager
import com.cyvelin.auth.OpenPassUserChangedListener
import com.cyvelin.auth.data.OpenPassTokens
import com.cyvelin.auth.tv.flow.TvSignInFlowListener
import com.cyvelin.auth.tv.flow.newSignInFlow

/**
 * A TV app's screen that signs its user in with the SDK: it sets the manager up from its manifest,
 * makes the TV sign-in flow before it starts, and shows what the flow and the manager tell it.
 */
class ExampleTvActivity : ComponentActivity() {

    lateinit var status: TextView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this).also { setContentView(it) }

        val manager = OpenPassManager.initialize(this)
        manager.addUserChangedListener(object : OpenPassUserChangedListener {
            override fun onUserChanged(tokens: OpenPassTokens?) {
                val user = tokens?.idToken
                show("Signed in: subject ${user?.subjectIdentifier}, email ${user?.email}")
            }

            override fun onError(error: Throwable) = show("Sign-in failed: ${error.message}")
        })

        val clientId = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            .metaData.getString(CLIENT_ID_KEY)!!
        val flow = newSignInFlow(clientId, manager)
        flow.onTvSignInFlowChangedListener = object : TvSignInFlowListener {
            override fun onComplete() = show("Sign-in flow complete")

            override fun onError(error: Throwable) = show("Sign-in flow failed: ${error.message}")
        }
        flow.launchSignIn(this)
    }

    private fun show(line: String) = runOnUiThread { status.append(line + "\n") }

    private companion object {
        const val CLIENT_ID_KEY = "example_client_id"
    }
}

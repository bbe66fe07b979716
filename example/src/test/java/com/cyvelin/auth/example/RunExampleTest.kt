/*
 * Runs ExampleTvActivity and TvAuthActivity together under Robolectric, against a SignInServer on
 * the port that the app's manifest API URL names. The app's launch request is taken from its
 * shadow and replayed through ActivityScenario. The shown code is then approved over HTTP, and the
 * screen's result is handed back to the app by hand before the test waits on the app's status
 * text.
 */
package com.cyvelin.auth.example

import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cyvelin.auth.stub.SignInServer
import com.cyvelin.auth.tv.ui.TvAuthActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Runs the example as Android would, with the user's part played here: starts the stand-in
 * server where the app's manifest points, the app, and the sign-in screen that its flow asks for;
 * approves the shown code at the shown address as a browser would, hands the screen's result
 * back to the app, and prints what the screen and the app showed.
 */
@RunWith(RobolectricTestRunner::class)
class RunExampleTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Flattens every text line of every node that has text, in tree order.
     */
    private fun screenTexts(): List<String> = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    @Test
    fun signsInOnTheTv() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val apiUrl = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData.getString("op_api_url")!!
        // The relative path expects the working directory to be one level below the project root.
        val server = SignInServer(URI(apiUrl).port, File("..", SignInServer.DATA_FILE)).start()
        try {
            val app = Robolectric.buildActivity(ExampleTvActivity::class.java).setup().get()
            // setup() runs onCreate, which launches the sign-in flow. The wait ends once a
            // start-for-result request is queued, and peek leaves the request for the next line to
            // take.
            compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivityForResult() != null }
            val started = shadowOf(app).nextStartedActivityForResult
            val screen = ActivityScenario.launchActivityForResult<TvAuthActivity>(started.intent)

            val userCode = Regex("\\d{4}-\\d{4}")
            compose.waitUntil(10_000) { screenTexts().any { it.matches(userCode) } }
            val shown = screenTexts()
            println("The sign-in screen shows:\n  " + shown.joinToString("\n  "))
            val code = shown.first { it.matches(userCode) }
            // Takes the first run of non-space characters after "computer, go to", which is host,
            // port and path without a scheme. firstNotNullOf throws if no line matches.
            val address = shown.firstNotNullOf { Regex("computer, go to (\\S+)").find(it)?.groupValues?.get(1) }

            // The email parameter is what the final assertion looks for in the app's status text.
            val approval = URL("http://$address?user_code=$code&email=viewer@example.com").openConnection() as HttpURLConnection
            assertEquals(200, approval.responseCode)

            compose.waitUntil(10_000) {
                var finishing = true
                runCatching { screen.onActivity { finishing = it.isFinishing } }
                finishing
            }
            shadowOf(app).receiveResult(started.intent, screen.result.resultCode, screen.result.resultData)
            compose.waitUntil(10_000) {
                // Idles the main looper on each check so that the app's runOnUiThread updates get
                // to run.
                ShadowLooper.idleMainLooper()
                app.status.text.contains("flow complete")
            }
            println("The app shows:\n" + app.status.text)
            assertTrue(shown.contains("Log in to Example TV"))
            assertTrue(app.status.text.contains("email viewer@example.com"))
        } finally {
            server.stop()
        }
    }
}

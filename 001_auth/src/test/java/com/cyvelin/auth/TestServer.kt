package com.cyvelin.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cyvelin.auth.stub.SignInServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** For each test, starts the stand-in server on a free port and sets the manager up against it. */
class SignInServerRule : ExternalResource() {
    lateinit var server: SignInServer
        private set

    override fun before() {
        server = SignInServer(0, File("..", SignInServer.DATA_FILE)).start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .applicationInfo!!.metaData.putString("op_api_url", server.baseUrl)
        OpenPassManager.initialize(context)
    }

    override fun after() = server.stop()
}

/** A GET as a browser would send it, without following redirects: the status and Location. */
fun browse(url: String): Pair<Int, String?> {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = false
    return connection.responseCode to connection.getHeaderField("Location")
}

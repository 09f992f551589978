/*
 * Test helper: starts the backend stand-in of stubs/ on a free port and points the app's service
 * address (Prefs.baseUrl, the setting the "服务地址" dialog writes) at it before the activity
 * starts; optionally signs an account up through the app's own Api and stores its session.
 */
package com.drarilix.writer

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.drarilix.writer.stub.WriterBackendStub
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

class BackendRule(private val admins: Set<String> = emptySet(), private val signedIn: String? = null) : ExternalResource() {
    lateinit var backend: WriterBackendStub
    val app: WriterApp get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // AndroidViewModelFactory keeps the first Application it saw in a static; Robolectric makes
        // a new Application per test, so drop it, or the view model would join the last test's app.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        backend = WriterBackendStub(admins)
        app.container.prefs.baseUrl = backend.start()
        signedIn?.let { signUp(it) }
    }

    override fun after() = backend.stop()

    /** Registers an account through the app's Api and stores its session as a sign-in does. */
    fun signUp(username: String, password: String = "secret1") = runBlocking {
        val (token, user) = app.container.api.register(username, password, username)
        app.container.prefs.token = token
        app.container.prefs.user = user
    }
}

/** Waits (looper and network) until some node shows the text. */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** The activity's WriterViewModel, the same instance WriterConsoleApp's viewModel() returns. */
fun ComponentActivity.writerViewModel(): WriterViewModel = ViewModelProvider(this)[WriterViewModel::class.java]

/** Without Compose: runs the main looper (where the view model's coroutines resume) until the condition holds. */
fun awaitUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        Thread.sleep(10)
    }
}

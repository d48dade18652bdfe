/*
 * Base class for the UI tests. Each test gets a fresh CampusServer that is started before the test
 * and stopped after it, and Store is pointed at its URL before the app is launched. Tests then
 * drive MainActivity through helpers that match nodes by text. The waiting helpers idle the main
 * looper themselves so that posted work runs, and advance moves the looper clock so that timed
 * sessions can run.
 */
package com.pridevo.xdlite

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pridevo.xdlite.data.Store
import com.pridevo.xdlite.stubs.CampusServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Runs MainActivity against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
abstract class AppTest {
    /**
     * ActivityScenario launches the activity, and this rule only finds nodes and waits on them.
     */
    @get:Rule val rule = createEmptyComposeRule()
    val server = CampusServer()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Built lazily on first use, from the Application of the running test; tests read it after UI
     * actions to check what the app saved.
     */
    val store by lazy { Store(app) }

    @Before fun startServer() {
        // ViewModelProvider keeps the first test's Application in a static factory; a phone has only one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        server.start()
        // CampusServer binds port 0 by default, which picks a free port for each test, so the URL
        // must be set again before every launch.
        store.baseUrl = server.url
    }

    @After fun stopServer() = server.stop()

    fun launch(loggedIn: Boolean = true): ActivityScenario<MainActivity> {
        // A fresh token valid for one hour lets the app open past login; with loggedIn = false,
        // whatever token Store already holds is left as it is.
        if (loggedIn) store.token = server.issueToken()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    fun grantBluetooth() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    /**
     * Matches the single editable node whose text contains label and replaces its whole content;
     * onNode fails when no node or more than one node matches.
     */
    fun type(label: String, text: String) = rule.onNode(hasText(label, substring = true) and hasSetTextAction()).performTextReplacement(text)

    /**
     * Substring matching means "共 4 笔" also counts a node reading "共 4 笔 · 消费 ¥2.47"; a result of
     * zero means the text is absent.
     */
    fun count(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    /** Waits for [condition], running the main looper's due tasks too (waitUntil alone does not always). */
    fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Fails after until's 10 s timeout if the text never appears.
     */
    fun waitFor(text: String) = until { count(text) > 0 }

    /** Clicks the index-th clickable node whose text is [text]. */
    fun click(text: String, index: Int = 0) {
        val matcher = hasText(text) and hasClickAction()
        // Waits for at least index + 1 matches, so index 2 needs three clickable nodes with that
        // text.
        until { rule.onAllNodes(matcher).fetchSemanticsNodes().size > index }
        rule.onAllNodes(matcher)[index].performClick()
        // Lets recomposition finish, so the next step sees the screen as it is after the click.
        rule.waitForIdle()
    }

    /**
     * Moves the paused main looper's clock forward by whole seconds and runs every task due in
     * that span; valve sessions use this to run for simulated time.
     */
    fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}

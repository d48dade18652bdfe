/*
 * Starts MainActivity once against a running CampusServer and one advertising valve, prints the
 * text of every text node, and saves a PNG of the window. The server URL goes into Store and the
 * valve advertises before launch, so the first screen already loads from them. Native graphics
 * mode is what lets PixelCopy draw real pixels under Robolectric.
 */
package com.pridevo.xdlite

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pridevo.xdlite.data.Store
import com.pridevo.xdlite.stubs.CampusServer
import com.pridevo.xdlite.stubs.ValveStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The host's part (run with -Dtest=AppStart): starts the app on the stand-ins, prints its texts, writes target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    /**
     * An empty rule launches nothing: ActivityScenario starts the activity, and the rule only
     * waits on it and queries its nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val server = CampusServer().start()
        Store(ApplicationProvider.getApplicationContext()).baseUrl = server.url
        ValveStandIn("C4:7F:0E:C1:E6:01").advertise()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
        // Only nodes that carry a Text property are fetched, and a node with several text pieces
        // prints them on one line, joined by spaces.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { println(it.config[SemanticsProperties.Text].joinToString(" ")) }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the laid-out size of the decor view, which the Config qualifiers
            // above set.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // PixelCopy delivers its callback through a main-looper handler, so it runs only when
            // that looper is idled, as the next lines do.
            PixelCopy.request(activity.window, bitmap, {
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }, Handler(Looper.getMainLooper()))
            // Idling the main looper here runs the copy callback and writes the file before the
            // server is stopped.
            shadowOf(Looper.getMainLooper()).idle()
        }
        server.stop()
    }
}

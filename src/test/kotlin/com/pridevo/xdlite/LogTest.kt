/*
 * Drives the log tab after a failed request, through the errors-only filter, saving, copying,
 * sharing and clearing, and compares each output with LogBus.dump(). The server is stopped after
 * the home screen loads, so the terminals request fails and leaves an error line next to the
 * earlier info lines.
 */
package com.pridevo.xdlite

import android.content.ClipboardManager
import android.content.Intent
import com.pridevo.xdlite.log.LogBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class LogTest : AppTest() {
    @Test fun logTabFiltersExportsAndClears() {
        launch()
        waitFor("余额 ¥5.00")
        server.stop()
        click("设备") // loading the terminals fails
        click("日志")
        waitFor("刷新账户")
        waitFor("落盘：" + LogBus.filePath())
        click("仅错误")
        waitFor("terminals?near=false 失败")
        // The errors-only filter hides the successful account refresh.
        assertEquals(0, count("刷新账户"))

        click("保存")
        // The toast text carries the saved path after the "已保存到 " prefix, and the file must hold
        // exactly the dump.
        val saved = ShadowToast.getTextOfLatestToast().removePrefix("已保存到 ")
        assertEquals(LogBus.dump(), File(saved).readText())
        click("复制")
        assertEquals(LogBus.dump(), app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        click("分享")
        // Sharing starts a chooser that wraps an ACTION_SEND intent carrying the log text.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("刷新账户"))

        click("清空")
        assertTrue(LogBus.lines.value.isEmpty())
        // Clearing empties both the in-memory lines and the file on disk.
        assertEquals("", File(LogBus.filePath()).readText())
    }
}

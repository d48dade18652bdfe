/*
 * Checks paying the unpaid order offered by the one-tap pay dialog. A pay channel opens
 * CampusServer's cashier URL with an ACTION_VIEW intent. The one-tap buttons start the official
 * app when a launcher activity for it exists and show a toast when none does. The in-app Alipay
 * path ends unpaid.
 */
package com.pridevo.xdlite

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL

class PayTest : AppTest() {
    private fun openPayDialog() {
        click("账单")
        click("一键支付")
        // ¥0.85 is O1003, the unpaid shower order; O1004 at 0.12 is the other unpaid order.
        waitFor("选择支付方式 · ¥0.85")
    }

    @Test fun channelOpensCashierAndOrderShowsPaid() {
        val scenario = launch()
        openPayDialog()
        waitFor("微信支付")
        // The channel with a blank key is listed but disabled; CampusServer refuses a blank key as
        // well.
        rule.onNodeWithText("校园卡（维护中）").assertIsNotEnabled()
        click("微信支付")
        until { shadowOf(app).peekNextStartedActivity() != null }
        val cashier = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, cashier.action)
        assertTrue(cashier.dataString!!.contains("orderNo=O1003"))
        // Fetching the URL pays O1003 on CampusServer, as a browser visit would; after the
        // activity is resumed, only O1004 is left unpaid.
        URL(cashier.dataString).readText()
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor("有待支付订单 1 笔")
    }

    @Test fun oneTapOpensOfficialApp() {
        launch()
        openPayDialog()
        click("微信")
        // No launcher activity exists for the official package yet, so the button only shows a
        // toast.
        until { ShadowToast.getTextOfLatestToast() == "未安装官方「校钉」App" }
        val pkg = "com.pridevo.xiaoding"
        // Registering a launcher activity for that package makes the next one-tap start it.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })
        openPayDialog()
        click("钱包")
        waitFor("请在官方 App 中选择「钱包」完成支付")
        assertEquals(pkg, shadowOf(app).nextStartedActivity.component?.packageName)
    }

    @Test fun alipayEndsNotPaid() {
        launch()
        advance(5) // past Alipay's 3 s guard for repeated calls
        openPayDialog()
        click("一键本应用支付（金额核验）")
        waitFor("支付未完成：")
    }
}

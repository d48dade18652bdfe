/*
 * Exercises the device tab: the Bluetooth permission card, search and favourites, scanning for
 * advertising ValveStandIns, the custom amount field, and whole valve sessions that open, run for
 * simulated seconds, settle and report. Bluetooth is granted and the valves advertise before
 * launch. The tab counts as loaded once all three of CampusServer's terminals are listed.
 */
package com.pridevo.xdlite

import android.Manifest
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import com.pridevo.xdlite.log.LogBus
import com.pridevo.xdlite.stubs.ValveStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DeviceTest : AppTest() {
    private fun openDeviceTab(vararg valves: ValveStandIn) {
        grantBluetooth()
        valves.forEach { it.advertise() }
        launch()
        click("设备")
        waitFor("共 3 个终端")
    }

    /**
     * Without grantBluetooth the permission card shows, and it must ask for exactly scan and
     * connect.
     */
    @Test fun permissionCardAsksForBluetooth() {
        val scenario = launch()
        click("设备")
        click("授予权限")
        scenario.onActivity {
            val asked = shadowOf(it).lastRequestedPermission.requestedPermissions.toSet()
            assertEquals(setOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), asked)
        }
    }

    @Test fun terminalsSearchAndFavourites() {
        openDeviceTab()
        // Only g1's place, 5号楼-302, contains "302", so the search leaves one terminal listed.
        type("搜索设备", "302")
        waitFor("当前列出 1 个")
        type("搜索设备", "")
        // Stars the third clickable star; the final assertion shows that this one is g3.
        click("☆ 收藏", 2)
        rule.onAllNodesWithText("收藏", substring = true)[0].assertTextEquals("★ 已收藏") // favourites come first
        // A new launch checks that the favourite survives a fresh activity.
        launch()
        click("设备")
        waitFor("★ 已收藏")
        assertEquals(setOf("g3"), store.favorites)
    }

    @Test fun scanFindsAdvertisingValves() {
        openDeviceTab(ValveStandIn("C4:7F:0E:C1:E6:01"), ValveStandIn("C4:7F:0E:C1:E6:03"))
        click("扫描附近设备")
        // Two of the three terminals advertise, so two are nearby and two are listed; switching
        // the filter off lists all three and stores false.
        waitFor("附近 2 台蓝牙设备")
        waitFor("当前列出 2 个")
        click("只看附近")
        waitFor("当前列出 3 个")
        assertEquals(false, store.onlyNearby)
    }

    @Test fun customAmountTypedKeyByKey() {
        openDeviceTab()
        // The text is then typed one character at a time, "1", "." and "5", and the field must
        // still end as ¥1.50.
        type("自定义金额", "")
        "1.5".forEach { rule.onNode(hasText("自定义金额", substring = true) and hasSetTextAction()).performTextInput("$it") }
        waitFor("¥1.50")
    }

    private fun connectFirst() {
        click("选择")
        click("连接")
        // The first terminal is g1 at 5号楼-302, whose MAC ends in E6:01, the valve advertising in
        // these tests.
        waitFor("已连接：5号楼-302")
    }

    private fun useWater(chip: String, seconds: Long) {
        click(chip)
        click("开阀（会真的出水）")
        waitFor("用水进行中")
        // While water flows, LogBus holds a session; after settlement it is cleared again.
        assertNotNull(LogBus.session.value)
        advance(seconds)
        click("结束服务（结算并上报）")
    }

    @Test fun valveSessionPaidFromWalletThenDisconnect() {
        openDeviceTab(ValveStandIn("C4:7F:0E:C1:E6:01"))
        connectFirst()
        useWater("¥0.50", 10)
        waitFor("结算完成")
        // 10 s at 20 pulses a second gives 200 pulses, which at 0.001 yuan a pulse is ¥0.200,
        // under the ¥0.50 prepaid.
        waitFor("用量：200 脉冲 ≈ ¥0.200") // 20 pulses a second
        waitFor("已结算")
        // The log must show a cmd 0x02 frame received from the device.
        waitFor("cmd 0x02 · 设备→手机")
        assertNull(LogBus.session.value)
        click("知道了")
        click("断开")
        waitFor("蓝牙：未连接")
    }

    @Test fun valveSessionCappedUnpaidAndFailedReport() {
        // With an empty wallet, the report cannot be paid from the wallet and becomes an unpaid
        // order.
        server.money = 0.0
        openDeviceTab(ValveStandIn("C4:7F:0E:C1:E6:01"))
        connectFirst()
        useWater("¥0.03", 10)
        // ¥0.03 buys 30 pulses at 0.001 yuan each, so the valve stops at 30 even though 10 s would
        // give 200.
        waitFor("用量：30 脉冲 ≈ ¥0.030") // stops at the pre-paid pulses
        waitFor("待支付 ¥0.03")
        // Three unpaid orders: the seeded O1003 and O1004 plus this session's order.
        waitFor("待支付 3 笔")
        click("支付宝支付") // the result card's pay button reaches Alipay, which answers unpaid here
        waitFor("支付未完成：")
        // With the server down, the second session still runs and only its report fails.
        server.stop()
        useWater("¥0.05", 1)
        waitFor("上报未成功")
    }
}

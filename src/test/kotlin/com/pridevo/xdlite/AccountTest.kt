/*
 * Checks the home summary, the orders tab with its service chips and calibration, and the profile
 * tab against CampusServer's four seeded orders, starting each test from a logged-in launch.
 */
package com.pridevo.xdlite

import org.junit.Assert.assertEquals
import org.junit.Test

class AccountTest : AppTest() {
    @Test fun homeShowsBalanceSummaryAndRecentOrders() {
        launch()
        waitFor("小林")
        waitFor("余额 ¥5.00")
        // The seeded orders cost 1.20 + 0.30 + 0.85 + 0.12 = 2.47, so the total counts unpaid
        // orders as well as paid ones.
        waitFor("共 4 笔 · 消费 ¥2.47")
        waitFor("最近消费")
        waitFor("¥1.20 · 36.00 升") // shower: 1.20 yuan at 30 ml a pulse
        waitFor("¥0.30 · 2.10 升") // boiler: 0.30 yuan at 7 ml a pulse
    }

    @Test fun ordersChipsAndTotalsFollowCalibration() {
        launch()
        click("账单")
        waitFor("共 4 笔")
        waitFor("已支付")
        click("洗浴")
        waitFor("共 2 笔")
        // The shower chip keeps O1001 and O1003: 1.20 + 0.85 = 2.05 yuan, and at 30 L a yuan
        // (36.00 L for 1.20) that is 61.50 L.
        waitFor("¥2.05    61.50 升")
        click("我的")
        type("洗浴速率", "10")
        click("保存")
        waitFor("校准已保存")
        click("账单")
        click("洗浴")
        // At a rate of 10 the same 2.05 yuan reads 20.50 L, so the litres follow the saved rate
        // while the amount stays the same.
        waitFor("¥2.05    20.50 升")
        assertEquals(10.0, store.mlPerPulseShower, 0.0)
    }

    @Test fun profileKeepsRootKeyAndLogsOut() {
        launch()
        click("我的")
        waitFor(server.phone)
        type("ROOT 密钥", " k3y ")
        click("保存密钥")
        click("首页")
        click("我的")
        waitFor("k3y")
        click("退出登录")
        waitFor("密码登录")
        // Relaunching without a new token stays on the login form, so logging out cleared the
        // token but, as the last assertion shows, kept the key with its spaces trimmed.
        launch(loggedIn = false)
        rule.waitForIdle()
        assertEquals(0, count("首页"))
        assertEquals("k3y", store.suKey)
    }
}

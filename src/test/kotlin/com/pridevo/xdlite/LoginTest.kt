/*
 * Covers password login, token login that survives relaunch until its stored expiry passes, and a
 * stored token that the server refuses.
 */
package com.pridevo.xdlite

import org.junit.Assert.assertEquals
import org.junit.Test

class LoginTest : AppTest() {
    @Test fun passwordLogin() {
        launch(loggedIn = false)
        click("密码登录")
        waitFor("请输入手机号和密码")
        type("手机号", server.phone)
        type("密码", "wrong")
        click("密码登录")
        // A wrong password gets the server's 403 message, and the app stays off the home screen.
        waitFor("手机号或密码错误")
        assertEquals(0, count("首页"))
        type("密码", server.password)
        click("密码登录")
        waitFor("余额 ¥5.00")
        assertEquals(server.phone, store.phone)
    }

    @Test fun tokenLoginIsKeptUntilItExpires() {
        val scenario = launch(loggedIn = false)
        click("用 token 登录")
        waitFor("请粘贴 token")
        type("token", server.issueToken())
        click("用 token 登录")
        click("我的")
        // A pasted token carries no expiry, so the profile shows the expiry as unknown.
        waitFor("token 到期：未知")
        scenario.close()
        val again = launch(loggedIn = false)
        waitFor("余额")
        again.close()
        // Putting the stored expiry one second in the past makes the next launch report the login
        // as expired and show the login form.
        store.tokenExpireAt = System.currentTimeMillis() - 1000
        launch(loggedIn = false)
        waitFor("登录已过期")
        waitFor("密码登录")
    }

    @Test fun tokenRefusedByServerLogsOut() {
        // The server never issued this token and answers 401; the app shows the message and
        // empties the stored token.
        store.token = "unknown"
        launch(loggedIn = false)
        waitFor("登录失效：token 无效或已过期")
        assertEquals("", store.token)
    }
}

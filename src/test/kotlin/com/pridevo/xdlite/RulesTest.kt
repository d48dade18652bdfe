/*
 * Checks the rules below the UI: Billing's litres for each service, FrameCodec's round trip and
 * its rejection of damaged frames, and AuthApi and Repo against CampusServer, called directly
 * inside runBlocking.
 */
package com.pridevo.xdlite

import com.pridevo.xdlite.api.AuthApi
import com.pridevo.xdlite.api.Billing
import com.pridevo.xdlite.data.Repo
import com.pridevo.xdlite.protocol.FrameCodec
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AppTest() {
    @Test fun billingUsesEachServicesCalibration() {
        // factorFor takes the shower rate, 30, for the shower code and 7 for code "1": 1.5 × 30 =
        // 45 L and 0.5 × 7 = 3.5 L, and the ticket unit is the rate that was chosen.
        val shower = Billing.usage(1.5, Billing.factorFor(Billing.SHOWER_CODE, 7.0, 30.0))
        assertEquals(45.0, shower.liters, 1e-9)
        assertEquals(30.0, shower.ticketUnit, 1e-9)
        assertEquals(3.5, Billing.usage(0.5, Billing.factorFor("1", 7.0, 30.0)).liters, 1e-9)
    }

    @Test fun frameCodecRoundTripAndBadFrames() {
        // A payload with a negative byte and the from-device flag must come back unchanged.
        val bytes = FrameCodec.encode(FrameCodec.Frame(FrameCodec.OPEN, byteArrayOf(1, 2, -1), true))
        val back = FrameCodec.decode(bytes)!!
        assertEquals(FrameCodec.OPEN, back.cmd)
        assertArrayEquals(byteArrayOf(1, 2, -1), back.data)
        assertTrue(back.isFromDevice)
        // decode gives null rather than throwing, both when one byte is changed and when the last
        // byte is cut off.
        assertNull(FrameCodec.decode(bytes.copyOf().also { it[4]++ })) // checksum
        assertNull(FrameCodec.decode(bytes.copyOf(bytes.size - 1))) // length
    }

    @Test fun serverRefusalsReachTheApp() = runBlocking {
        // The server's 403 message arrives unchanged as the Result's exception message.
        val login = AuthApi { store.baseUrl }.login(server.phone, "nope")
        assertEquals("手机号或密码错误", login.exceptionOrNull()?.message)
        val repo = Repo(store)
        store.token = server.issueToken(validMs = -1)
        // A token issued already expired (validMs = -1) gets 401, which Repo turns into a
        // SecurityException.
        assertTrue(repo.wallet().exceptionOrNull() is SecurityException)
        store.token = server.issueToken()
        // O1001 is the first paid order, and the server's 409 refusal comes back as the failure
        // message.
        val paid = repo.orders().getOrThrow().first { !it.needsPay }
        assertEquals("订单已支付", repo.alipayOrderInfo(paid).exceptionOrNull()?.message)
    }

    @Test fun reportIsPricedAndPaidFromWalletWhenItCovers() = runBlocking {
        store.token = server.issueToken()
        val repo = Repo(store)
        server.money = 1.0
        // 400 pulses × 0.001 = 0.40 yuan; the 1.00 wallet covers it and drops to 0.60.
        val paid = repo.report("C4:7F:0E:C1:E6:01", 400).getOrThrow()
        assertEquals(0.4, paid.orderPrice, 1e-9)
        assertFalse(paid.needsPay)
        assertEquals(0.6, server.money, 1e-9)
        // 700 pulses cost 0.70, more than the 0.60 left, so the wallet is untouched and the order
        // stays unpaid under the boiler terminal's code "1".
        val unpaid = repo.report("C4:7F:0E:C1:E6:02", 700).getOrThrow()
        assertTrue(unpaid.needsPay)
        assertEquals("1", unpaid.bizTypeCode)
        assertEquals(0.6, server.money, 1e-9)
    }
}

/*
 * Runs one valve session over BleClient. open sends an OPEN frame with the prepaid pulse count and
 * remembers the terminal. close sends CLOSE, reads back the used pulses and reports them through
 * Repo. terminal is the only state, so open must succeed before close can, and LogBus.session
 * mirrors it.
 */
package com.pridevo.xdlite.session

import com.pridevo.xdlite.api.Billing
import com.pridevo.xdlite.api.Order
import com.pridevo.xdlite.api.Terminal
import com.pridevo.xdlite.ble.BleClient
import com.pridevo.xdlite.data.Repo
import com.pridevo.xdlite.log.LogBus
import com.pridevo.xdlite.protocol.FrameCodec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/** 一次用水：按预扣金额开阀，关阀后读回脉冲数（1 脉冲 = 0.001 元）并上报服务端。 */
class SessionController(private val ble: BleClient, private val repo: Repo) {
    data class CloseResult(val pulses: Int, val amountYuan: Double, val order: Order?, val reported: Boolean)

    private var terminal: Terminal? = null

    /** 成功时返回会话说明。 */
    suspend fun open(t: Terminal, amountYuan: Double): Result<String> = runCatching {
        require(amountYuan >= 0.03) { "预扣至少 ¥0.03" }
        check(ble.state.value is BleClient.State.Connected) { "设备未连接" }
        // ¥0.03 gives 30 pulses and ¥5 gives 5000; roundToInt absorbs floating-point error in the
        // division.
        val pulses = (amountYuan / Billing.YUAN_PER_PULSE).roundToInt()
        LogBus.log("STEP", "开阀 ${t.macWithColons()} 预扣 $pulses 脉冲")
        val reply = ble.request(FrameCodec.Frame(FrameCodec.OPEN, t.macBytes() + FrameCodec.int32(pulses), false))
        // Only a reply whose first data byte is 1 counts as opened, and an empty payload counts as
        // a refusal.
        check(reply?.data?.firstOrNull() == 1.toByte()) { if (reply == null) "设备无应答" else "设备拒绝开阀" }
        terminal = t
        LogBus.session.value = "${t.deviceCode.ifBlank { t.macAddr }}-" +
            SimpleDateFormat("HHmmss", Locale.US).format(Date())
        "${t.houseName.ifBlank { t.name }} · 预扣 ¥%.2f".format(amountYuan)
    }

    /** 关阀并上报；设备无应答时失败（会话仍算打开）。 */
    suspend fun close(): Result<CloseResult> = runCatching {
        val t = checkNotNull(terminal) { "没有进行中的会话" }
        LogBus.log("STEP", "关阀")
        val reply = ble.request(FrameCodec.Frame(FrameCodec.CLOSE, ByteArray(0), false))
        check(reply != null && reply.data.size >= 4) { "设备未返回用量" }
        val pulses = FrameCodec.readInt32(reply.data, 0)
        // terminal is cleared only after a usable reading, so a failed close can be retried.
        terminal = null
        LogBus.session.value = null
        LogBus.log("STEP", "上报 $pulses 脉冲")
        // A failed report does not fail close; it shows as order null and reported false. For
        // example, 1234 pulses give amountYuan 1.234.
        val order = repo.report(t.macAddr, pulses).getOrNull()
        CloseResult(pulses, pulses * Billing.YUAN_PER_PULSE, order, order != null)
    }
}

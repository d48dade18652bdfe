/*
 * Stand-in for the campus hot-water service's server, which can't be had here: a small JSON-over-HTTP
 * server (JDK's com.sun.net.httpserver) on 127.0.0.1 that holds its own account, wallet, orders,
 * terminals and pay channels and does the server's work. Used by the tests and by AppStart.
 */
package com.pridevo.xdlite.stubs

import com.pridevo.xdlite.api.Billing
import com.pridevo.xdlite.api.Order
import com.pridevo.xdlite.api.PayChannel
import com.pridevo.xdlite.api.Terminal
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.round

class CampusServer(port: Int = 0) {
    class Refused(val code: Int, message: String) : Exception(message)

    val phone = "13800000000"
    val password = "pass1234"
    private val homeArea = "西区"
    var money = 5.0
    /** token → 到期时间（毫秒）。 */
    val tokens = mutableMapOf<String, Long>()
    val orders = mutableListOf(
        order("O1001", 1.20, Billing.SHOWER_CODE, paid = true, day = 1),
        order("O1002", 0.30, "1", paid = true, day = 2),
        order("O1003", 0.85, Billing.SHOWER_CODE, paid = false, day = 3),
        order("O1004", 0.12, "1", paid = false, day = 4),
    )
    /** 终端与其服务类型；near=true 只列出本账号所在校区（[homeArea]）的终端。 */
    val terminals = listOf(
        Terminal("g1", "洗浴 01", "C4:7F:0E:C1:E6:01", "D01", "5号楼-302", homeArea) to Billing.SHOWER_CODE,
        Terminal("g2", "开水器 02", "C4:7F:0E:C1:E6:02", "D02", "5号楼-1F", homeArea) to "1",
        Terminal("g3", "洗浴 03", "C4:7F:0E:C1:E6:03", "D03", "北区-110", "北区") to Billing.SHOWER_CODE,
    )
    val channels = listOf(PayChannel("wx", "微信支付"), PayChannel("ali", "支付宝"), PayChannel("", "校园卡（维护中）"))

    private val json = Json { encodeDefaults = true }
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${http.address.port}/"

    init { http.createContext("/") { handle(it) } }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    fun issueToken(validMs: Long = 3_600_000L) = UUID.randomUUID().toString().also { tokens[it] = System.currentTimeMillis() + validMs }

    private fun now(day: Int? = null) = day?.let { "2026-12-%02d 08:30:00".format(it) }
        ?: SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    private fun order(no: String, price: Double, biz: String, paid: Boolean, day: Int? = null, payType: String = "") = Order(
        orderNo = no, orderStatus = if (paid) "已支付" else "待支付", orderStatusCode = if (paid) "2" else "1",
        needsPay = !paid, orderPrice = price, orderRealCountPrice = if (paid) price else null,
        bizType = if (biz == Billing.SHOWER_CODE) "热水-洗浴" else "热水-开水器", bizTypeCode = biz,
        productBody = if (biz == Billing.SHOWER_CODE) "洗浴用水" else "开水", payType = payType,
        orderDatetime = now(day), orderStartTime = now(day),
    )

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            200 to route(ex)
        } catch (e: Exception) {
            (if (e is Refused) e.code else 500) to JsonObject(mapOf("msg" to JsonPrimitive(e.message ?: e.toString())))
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JsonElement {
        val path = ex.requestURI.path.trim('/')
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val req = ex.requestBody.reader().readText().takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject }
        fun field(name: String) = req?.get(name)?.jsonPrimitive ?: throw Refused(400, "缺少参数 $name")
        if (path == "login") {
            if (field("phone").content != phone || field("password").content != password) throw Refused(403, "手机号或密码错误")
            val token = issueToken(7 * 24 * 3_600_000L)
            return JsonObject(mapOf("token" to JsonPrimitive(token), "expireAt" to JsonPrimitive(tokens[token])))
        }
        if (path == "cashier") return pay(query["orderNo"].orEmpty(), query["channel"].orEmpty())
        val expireAt = tokens[ex.requestHeaders.getFirst("token")]
        if (expireAt == null || expireAt <= System.currentTimeMillis()) throw Refused(401, "token 无效或已过期")
        return when (path) {
            "profile" -> JsonObject(mapOf("phone" to JsonPrimitive(phone), "alias" to JsonPrimitive("小林"), "uid" to JsonPrimitive(1001)))
            "wallet" -> JsonObject(mapOf("money" to JsonPrimitive(money)))
            "orders" -> json.encodeToJsonElement(orders.toList())
            "terminals" -> json.encodeToJsonElement(terminals.filter { query["near"] != "true" || it.first.areaName == homeArea }.map { it.first })
            "pay/channels" -> json.encodeToJsonElement(ListSerializer(PayChannel.serializer()), channels)
            "pay" -> {
                val no = unpaid(field("orderNo").content).orderNo
                val channel = channelOf(field("channel").content).key()
                JsonObject(mapOf("url" to JsonPrimitive("${url}cashier?orderNo=$no&channel=$channel")))
            }
            "alipay" -> {
                val o = unpaid(field("orderNo").content)
                JsonObject(mapOf("orderInfo" to JsonPrimitive("out_trade_no=${o.orderNo}&total_amount=%.2f&subject=%s".format(o.orderPrice, o.productBody))))
            }
            "report" -> report(field("mac").content, field("pulses").int)
            else -> throw Refused(404, "未知接口 $path")
        }
    }

    private fun unpaid(no: String) = orders.find { it.orderNo == no }?.also { if (!it.needsPay) throw Refused(409, "订单已支付") }
        ?: throw Refused(404, "订单不存在")

    private fun channelOf(key: String) = channels.find { it.key().isNotBlank() && it.key() == key } ?: throw Refused(400, "不支持的支付渠道")

    /** 收银台：访问即以该渠道付清订单。 */
    private fun pay(no: String, channel: String): JsonElement {
        val o = unpaid(no)
        val title = channelOf(channel).title()
        orders[orders.indexOf(o)] = o.copy(orderStatus = "已支付", orderStatusCode = "2", needsPay = false,
            orderRealCountPrice = o.orderPrice, payType = title)
        return JsonObject(mapOf("msg" to JsonPrimitive("已通过$title 支付 ${o.orderNo}")))
    }

    /** 按 0.001 元/脉冲计价；余额够则从钱包扣，否则生成待支付订单。 */
    private fun report(mac: String, pulses: Int): JsonElement {
        val t = terminals.find { it.first.macAddr.replace(":", "").equals(mac.replace(":", ""), true) } ?: throw Refused(404, "未知终端")
        if (pulses < 0) throw Refused(400, "脉冲数无效")
        val price = round(pulses * Billing.YUAN_PER_PULSE * 1000) / 1000
        val paid = money >= price
        if (paid) money = round((money - price) * 1000) / 1000
        val o = order("O%d".format(2001 + orders.size), price, t.second, paid, payType = if (paid) "钱包" else "")
        orders.add(0, o)
        return json.encodeToJsonElement(o)
    }
}

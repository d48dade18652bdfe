/*
 * Wraps the server endpoints through AuthApi.call, reading the base URL and token from Store on
 * every call, so a new login or a new base URL applies to the next call without rebuilding Repo.
 * fetch decodes the JSON reply with the serializer it is given. post sends string fields and
 * returns one string field of the reply.
 */
package com.pridevo.xdlite.data

import com.pridevo.xdlite.api.AuthApi
import com.pridevo.xdlite.api.Billing
import com.pridevo.xdlite.api.AuthApi.Companion.json
import com.pridevo.xdlite.api.Order
import com.pridevo.xdlite.api.PayChannel
import com.pridevo.xdlite.api.Terminal
import com.pridevo.xdlite.api.Wallet
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** 账户、订单、终端与支付的服务端接口（带上 store 里的 token）。 */
class Repo(private val store: Store) {
    @Serializable
    data class Profile(val phone: String = "", val alias: String = "", val uid: Int = 0)

    /** 消费汇总：笔数、实付合计、待支付笔数。 */
    data class Summary(val count: Int, val spent: Double, val unpaid: Int) {
        companion object {
            /**
             * Example: orders paying 1.2 and 0.8, one of them still needing payment, give count 2,
             * spent 2.0 and unpaid 1. spent uses the same Billing.paid rule as each order row.
             */
            fun of(orders: List<Order>) = Summary(
                orders.size,
                orders.sumOf { Billing.paid(it) },
                orders.count { it.needsPay },
            )
        }
    }

    private suspend fun <T> fetch(path: String, s: KSerializer<T>, body: JsonObject? = null): Result<T> =
        AuthApi.call(store.baseUrl, path, store.token, body).mapCatching { json.decodeFromJsonElement(s, it) }

    private suspend fun post(path: String, vararg fields: Pair<String, String>, key: String): Result<String> =
        AuthApi.call(store.baseUrl, path, store.token, JsonObject(fields.associate { (k, v) -> k to JsonPrimitive(v) }))
            .mapCatching { it.jsonObject[key]!!.jsonPrimitive.content }

    suspend fun profile() = fetch("profile", Profile.serializer())
    suspend fun wallet() = fetch("wallet", Wallet.serializer())
    suspend fun orders() = fetch("orders", ListSerializer(Order.serializer()))
    /**
     * The query string is part of path, and AuthApi.call appends it after the base with a single
     * slash.
     */
    suspend fun terminals(near: Boolean) = fetch("terminals?near=$near", ListSerializer(Terminal.serializer()))
    suspend fun payChannels() = fetch("pay/channels", ListSerializer(PayChannel.serializer()))

    /** 官方收银台地址。 */
    suspend fun cashierUrl(order: Order, channel: String) = post("pay", "orderNo" to order.orderNo, "channel" to channel, key = "url")

    /** 待支付订单的支付宝支付串。 */
    suspend fun alipayOrderInfo(order: Order) = post("alipay", "orderNo" to order.orderNo, key = "orderInfo")

    /** 上报一次用水的脉冲数，服务端据此生成订单。 */
    suspend fun report(mac: String, pulses: Int): Result<Order> =
        fetch("report", Order.serializer(), JsonObject(mapOf("mac" to JsonPrimitive(mac), "pulses" to JsonPrimitive(pulses))))
}

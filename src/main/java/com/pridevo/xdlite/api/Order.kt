/*
 * Holds the server's order, wallet and pay-channel payloads as serializable classes whose fields
 * all have defaults, so a JSON reply that lacks a field still decodes. PayChannel keeps its fields
 * private and exposes them only through key() and title().
 */
package com.pridevo.xdlite.api

import kotlinx.serialization.Serializable

/** 一笔热水订单（服务端字段）。 */
@Serializable
data class Order(
    val orderNo: String = "",
    val orderStatus: String = "",
    val orderStatusCode: String = "",
    val needsPay: Boolean = false,
    val orderPrice: Double = 0.0,
    val orderRealCountPrice: Double? = null,
    val bizType: String = "",
    val bizTypeCode: String = "",
    val productBody: String = "",
    val payType: String = "",
    val orderDatetime: String = "",
    val orderStartTime: String = "",
)

@Serializable
data class Wallet(val money: Double = 0.0)

@Serializable
data class PayChannel(private val code: String = "", private val name: String = "") {
    fun key() = code
    fun title() = name
}

/*
 * Describes one terminal as a serializable record whose defaults fill absent fields, and renders
 * its MAC address as colon-separated hex pairs or raw bytes.
 */
package com.pridevo.xdlite.api

import kotlinx.serialization.Serializable

@Serializable
data class Terminal(
    val guid: String = "",
    val name: String = "",
    val macAddr: String = "",
    val deviceCode: String = "",
    val houseName: String = "",
    val areaName: String = "",
    val buildName: String = "",
    val enterpriseNo: Int = 0,
    val measureModeCode: String = "17",
    val minChargeUnitCode: String = "6",
    val rateCode: String = "1",
    val rateOne: Int = 30,
    val rateTwo: Int = 30,
    val rateThree: Int = 30,
    val rateFour: Int = 30,
    val deductionMethodCode: String = "043001",
    val producer: String = "",
    val producerCode: String = "107001",
    val status: Int = 1,
    val offlineStatus: Int = 0
) {
    fun macWithColons(): String {
        // Removing colons first means "AABBCC" and "AA:BB:CC" both give "AA:BB:CC".
        val hex = macAddr.replace(":", "")
        return hex.chunked(2).joinToString(":")
    }
    
    fun macBytes(): ByteArray {
        val hex = macAddr.replace(":", "")
        // Pairs that aren't hex are dropped, so "0AFF" gives bytes 10 and -1, but "0AZZ" gives
        // only 10.
        return hex.chunked(2).mapNotNull { it.toIntOrNull(16)?.toByte() }.toByteArray()
    }
}

/*
 * Converts an order's paid amount into litres, choosing the millilitres-per-pulse factor by
 * service type.
 */
package com.pridevo.xdlite.api

/** 用量换算：设备 1 脉冲 = 0.001 元，即 1 元 = 1000 脉冲。 */
object Billing {
    /** 洗浴服务的 bizTypeCode；其余按开水器算。 */
    const val SHOWER_CODE = "2"
    const val YUAN_PER_PULSE = 0.001

    class Usage(val liters: Double, val ticketUnit: Double)

    /** 实付：orderRealCountPrice 为正时取它，否则取 orderPrice（与账单页同一规则）。 */
    fun paid(o: Order): Double = o.orderRealCountPrice?.takeIf { it > 0 } ?: o.orderPrice

    /** 该服务的每脉冲毫升数。 */
    fun factorFor(bizTypeCode: String, mlPerPulse: Double, mlPerPulseShower: Double): Double =
        if (bizTypeCode == SHOWER_CODE) mlPerPulseShower else mlPerPulse

    /** 实付 paid 元 → 升：paid / 0.001 脉冲 × factor 毫升；ticketUnit 为每元升数。 */
    fun usage(paid: Double, factor: Double): Usage {
        // With factor 7 ml per pulse, 7 / 1000 / 0.001 = 7 litres per yuan, so paying 2.5 yuan
        // gives 17.5 litres.
        val perYuan = factor / 1000.0 / YUAN_PER_PULSE
        return Usage(paid * perYuan, perYuan)
    }
}

/*
 * Builds and checks the byte frames exchanged with the valve, and provides big-endian int helpers
 * for the OPEN and CLOSE payloads.
 */
package com.pridevo.xdlite.protocol

/**
 * 阀门蓝牙帧：方向头（0xA5 手机→设备，0x5A 设备→手机）、cmd、载荷长度、载荷、校验和（前面各字节之和的低 8 位）。
 * OPEN 载荷 = 终端 MAC（6 字节）+ 预扣脉冲数（4 字节大端），设备回 1 = 已开阀、0 = 拒绝；
 * CLOSE 载荷为空，设备回本次脉冲数（4 字节大端）。
 */
object FrameCodec {
    const val OPEN = 0x01
    const val CLOSE = 0x02
    private const val TO_DEVICE = 0xA5
    private const val FROM_DEVICE = 0x5A

    class Frame(val cmd: Int, val data: ByteArray, val isFromDevice: Boolean)

    fun encode(f: Frame): ByteArray {
        val head = byteArrayOf((if (f.isFromDevice) FROM_DEVICE else TO_DEVICE).toByte(), f.cmd.toByte(), f.data.size.toByte())
        val body = head + f.data
        /**
         * Example: OPEN with a 10-byte payload encodes to A5 01 0A, then the payload, then one
         * checksum byte, for 14 bytes in all.
         */
        return body + checksum(body)
    }

    /** 头、长度或校验和不对时返回 null。 */
    fun decode(b: ByteArray): Frame? {
        // The declared length must match exactly: 3 header bytes, the payload, and 1 checksum
        // byte.
        if (b.size < 4 || b.size != 4 + (b[2].toInt() and 0xFF)) return null
        val dir = b[0].toInt() and 0xFF
        if (dir != TO_DEVICE && dir != FROM_DEVICE) return null
        if (checksum(b.copyOf(b.size - 1)) != b.last()) return null
        return Frame(b[1].toInt() and 0xFF, b.copyOfRange(3, b.size - 1), dir == FROM_DEVICE)
    }

    /**
     * Adds the bytes as unsigned values and keeps the low 8 bits, e.g. a sum of 0x1F3 gives 0xF3.
     */
    private fun checksum(b: ByteArray) = b.sumOf { it.toInt() and 0xFF }.toByte()

    fun int32(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())

    /**
     * Reads 4 bytes starting at at, most significant first, e.g. 00 00 01 F4 gives 500.
     */
    fun readInt32(b: ByteArray, at: Int) = (0 until 4).fold(0) { acc, i -> (acc shl 8) or (b[at + i].toInt() and 0xFF) }

    fun toHex(b: ByteArray): String = b.joinToString(" ") { "%02X".format(it) }
}

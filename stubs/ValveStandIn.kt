/*
 * Stand-in for a campus water valve, the Bluetooth LE device that the app drives. Robolectric has no
 * peripheral model, so this is glue on its Bluetooth shadows: it advertises, accepts the GATT link
 * (one service with a write and a notify characteristic), checks the open frame (its own MAC), counts
 * pulses from Robolectric's clock at a fixed flow while open, stops at the pre-paid pulses and answers
 * close with the count.
 */
package com.pridevo.xdlite.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.pridevo.xdlite.ble.BleClient
import com.pridevo.xdlite.protocol.FrameCodec
import org.robolectric.Shadows.shadowOf

/**
 * Connecting to this device runs accept, which gives the link its service and wraps the app's
 * callback so that each write is decoded by answer and any reply arrives later on the main looper
 * as a notification. State lives in openedAt and limit: an accepted open starts the count, a
 * second open before close gets 0, and close returns the count and resets.
 */
@Suppress("DEPRECATION")
class ValveStandIn(val mac: String, private val pulsesPerSecond: Int = 20) {
    private val adapter = ApplicationProvider.getApplicationContext<android.content.Context>()
        .getSystemService(BluetoothManager::class.java)!!.adapter.also { shadowOf(it).setEnabled(true) }
    private val device = adapter.getRemoteDevice(mac)
    private val main = Handler(Looper.getMainLooper())
    private val macBytes = mac.split(':').map { it.toInt(16).toByte() }.toByteArray()
    private var openedAt: Long? = null
    private var limit = 0

    init { shadowOf(device).setGattConnectionInterceptor { accept(it) } }

    /** Starts advertising: every later scan finds this valve. */
    fun advertise() {
        val ad = byteArrayOf(2, 1, 6, 3, 3, 0xE0.toByte(), 0xFF.toByte())
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(ad), -60, 0))
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val service = BluetoothGattService(BleClient.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val notify = BluetoothGattCharacteristic(BleClient.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(BleClient.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(BluetoothGattCharacteristic(BleClient.WRITE,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        service.addCharacteristic(notify)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        val app = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val reply = answer(c.value) ?: return
                main.post { notify.value = reply; app.onCharacteristicChanged(g, notify, reply) }
            }
        })
        main.post { shadow.notifyConnection(mac) }
    }

    /** Pulses counted so far: the flow since opening, capped at the pre-paid pulses. */
    private fun pulses() = openedAt?.let { minOf(limit.toLong(), (SystemClock.uptimeMillis() - it) * pulsesPerSecond / 1000).toInt() } ?: 0

    private fun answer(bytes: ByteArray): ByteArray? {
        val f = FrameCodec.decode(bytes)?.takeIf { !it.isFromDevice } ?: return null
        val data = when (f.cmd) {
            FrameCodec.OPEN -> {
                val ok = openedAt == null && f.data.size == 10 && f.data.copyOf(6).contentEquals(macBytes)
                if (ok) { limit = FrameCodec.readInt32(f.data, 6); openedAt = SystemClock.uptimeMillis() }
                byteArrayOf(if (ok) 1 else 0)
            }
            FrameCodec.CLOSE -> FrameCodec.int32(pulses()).also { openedAt = null }
            else -> return null
        }
        return FrameCodec.encode(FrameCodec.Frame(f.cmd, data, true))
    }
}

/*
 * Drives one BLE link to a valve. A scan reports nearby addresses, connect walks the GATT steps
 * until notifications are on, and request writes one encoded frame and waits for the next notified
 * frame. Progress goes to state and the newest frames go to frames, and both are also logged
 * through LogBus. The GATT callback sets writeChar and completes the pending answer, so request
 * can only succeed once services have been discovered.
 */
package com.pridevo.xdlite.ble

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.pridevo.xdlite.log.LogBus
import com.pridevo.xdlite.protocol.FrameCodec
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID

/** 阀门的 BLE 连接：扫描、连接（一个服务，写特征 + 通知特征）、收发 [FrameCodec] 帧。 */
@Suppress("DEPRECATION", "MissingPermission")
class BleClient(private val ctx: Context) {
    /**
     * Connecting and Connected hold the address in the platform's colon form. Failed holds the
     * error text, which setState logs at level E.
     */
    sealed class State {
        data object Idle : State()
        data object Scanning : State()
        data class Connecting(val mac: String) : State()
        data class Connected(val mac: String) : State()
        data class Failed(val message: String) : State()
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        val WRITE: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        val NOTIFY: UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb")
        /**
         * CCCD is the standard Client Characteristic Configuration descriptor, and writing
         * ENABLE_NOTIFICATION_VALUE to it turns on the valve's notifications.
         */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state
    private val _frames = MutableStateFlow<List<FrameCodec.Frame>>(emptyList())
    val frames: StateFlow<List<FrameCodec.Frame>> = _frames

    private val adapter get() = ctx.getSystemService(BluetoothManager::class.java)?.adapter
    private var gatt: BluetoothGatt? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    private var answer: CompletableDeferred<FrameCodec.Frame>? = null
    private var scanCallback: ScanCallback? = null

    fun hasPermissions(): Boolean {
        // On API 31 (S) and later, scanning and connecting each need their own runtime permission.
        // Earlier versions need fine location for BLE scans.
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        return perms.all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    private fun setState(s: State) {
        _state.value = s
        LogBus.log(if (s is State.Failed) "ERR" else "BLE", s.toString())
    }

    /** 开始扫描，每发现一台设备回调其 MAC（大写、无冒号）；返回 false 表示蓝牙不可用。 */
    fun startScan(onFound: (String) -> Unit): Boolean {
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
            ?: return false.also { setState(State.Failed("蓝牙未开启")) }
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) =
                onFound(result.device.address.replace(":", "").uppercase())
        }
        scanCallback = cb
        // A scan started while linked leaves the state at Connected, so the live link stays
        // visible.
        if (_state.value !is State.Connected) setState(State.Scanning)
        scanner.startScan(cb)
        return true
    }

    fun stopScan() {
        scanCallback?.let { adapter?.bluetoothLeScanner?.stopScan(it) }
        scanCallback = null
        if (_state.value == State.Scanning) setState(State.Idle)
    }

    /** mac 为带冒号的形式；链路可写、可通知后进入 Connected。 */
    fun connect(mac: String) {
        // Closing any previous link first and nulling gatt makes late callbacks from that link
        // fail the g == gatt check.
        disconnect()
        val a = adapter?.takeIf { it.isEnabled } ?: return setState(State.Failed("蓝牙未开启"))
        // getRemoteDevice throws on a malformed address, and runCatching turns that into Failed.
        // It needs the colon form, so the bare form from startScan would be rejected.
        val device = runCatching { a.getRemoteDevice(mac.uppercase()) }.getOrNull()
            ?: return setState(State.Failed("MAC 无效：$mac"))
        setState(State.Connecting(device.address))
        gatt = device.connectGatt(ctx, false, callback, BluetoothDevice.TRANSPORT_LE)
    }

    fun disconnect() {
        gatt?.let { it.disconnect(); it.close() }
        gatt = null
        writeChar = null
        if (_state.value !is State.Idle) setState(State.Idle)
    }

    /** 发一帧并等设备回同一 cmd 的帧；超时或未连接时 null。 */
    suspend fun request(frame: FrameCodec.Frame, timeoutMs: Long = 3000): FrameCodec.Frame? {
        val g = gatt ?: return null
        val c = writeChar ?: return null
        // The deferred is installed before the write, so a reply that arrives quickly is not
        // missed.
        val wait = CompletableDeferred<FrameCodec.Frame>().also { answer = it }
        addFrame(frame)
        c.value = FrameCodec.encode(frame)
        if (!g.writeCharacteristic(c)) return null.also { LogBus.log("ERR", "写入失败") }
        // The first notified frame completes the wait. A frame with a different cmd, or no frame
        // within timeoutMs (3 s by default), gives null and a WARN line.
        return withTimeoutOrNull(timeoutMs) { wait.await() }?.takeIf { it.cmd == frame.cmd }
            ?: null.also { LogBus.log("WARN", "设备未应答 cmd 0x%02x".format(frame.cmd)) }
    }

    private fun addFrame(f: FrameCodec.Frame) {
        // Only the newest 50 frames are kept, so appending the 51st drops the oldest.
        _frames.update { (it + f).takeLast(50) }
        LogBus.log(if (f.isFromDevice) "RX" else "TX", "cmd 0x%02x %s".format(f.cmd, FrameCodec.toHex(f.data)))
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) g.discoverServices()
            else if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                g.close()
                gatt = null
                setState(if (_state.value is State.Connecting) State.Failed("连接失败（$status）") else State.Idle)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val service = g.getService(SERVICE)
            val notify = service?.getCharacteristic(NOTIFY)
            val cccd = notify?.getDescriptor(CCCD)
            writeChar = service?.getCharacteristic(WRITE)
            // Setup goes on only if the service has both characteristics, notify has its CCCD, and
            // local notification routing is switched on.
            if (writeChar == null || cccd == null || !g.setCharacteristicNotification(notify, true)) {
                setState(State.Failed("不是受支持的水阀"))
                // When the resulting STATE_DISCONNECTED arrives, onConnectionStateChange closes
                // the client and, since the state is then Failed rather than Connecting, sets
                // Idle.
                return g.disconnect()
            }
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(cccd)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) setState(State.Connected(g.device.address))
            else setState(State.Failed("订阅通知失败（$status）"))
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // Empty notifications are ignored. Undecodable ones are logged in hex and do not
            // complete a pending request.
            val f = FrameCodec.decode(c.value ?: return)
                ?: return LogBus.log("WARN", "坏帧 " + FrameCodec.toHex(c.value))
            addFrame(f)
            answer?.complete(f)
        }
    }
}

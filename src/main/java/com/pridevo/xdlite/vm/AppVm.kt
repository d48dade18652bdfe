/*
 * Owns the app's objects and one UiState flow that the screens read, covering login and refresh,
 * payment, scanning and connecting, and valve sessions. Each action logs a step to LogBus, updates
 * UiState through set, and runs network or BLE work in viewModelScope, turning failures into a
 * message. Login state lives in Store, and keepToken rebuilds UiState from Store, which discards
 * any loaded orders, terminals or message.
 */
package com.pridevo.xdlite.vm

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pridevo.xdlite.api.AuthApi
import com.pridevo.xdlite.api.Order
import com.pridevo.xdlite.api.Terminal
import com.pridevo.xdlite.ble.BleClient
import com.pridevo.xdlite.data.Repo
import com.pridevo.xdlite.data.Store
import com.pridevo.xdlite.log.LogBus
import com.pridevo.xdlite.session.SessionController
import com.pridevo.xdlite.ui.openOfficialApp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppVm(app: Application) : AndroidViewModel(app) {
    /**
     * This block runs before the property initialisers below, so everything they log also reaches
     * the log file.
     */
    init { LogBus.init(app) }

    val store = Store(app)
    private val repo = Repo(store)
    private val auth = AuthApi { store.baseUrl }
    val ble = BleClient(app)
    private val session = SessionController(ble, repo)

    /**
     * fresh() reads store, so this line must stay below store's declaration.
     */
    private val _ui = MutableStateFlow(fresh())
    val ui: StateFlow<UiState> = _ui

    init {
        // Here loggedIn can be false while a token is present only when the stored expiry has
        // passed, so the stale token is wiped.
        if (store.token.isNotBlank() && !_ui.value.loggedIn) {
            store.token = ""
            toast("登录已过期，请重新登录")
        }
    }

    private fun fresh() = UiState(
        loggedIn = store.token.isNotBlank() && (store.tokenExpireAt ?: Long.MAX_VALUE) > System.currentTimeMillis(),
        phone = store.phone, tokenExpireAt = store.tokenExpireAt, onlyNearby = store.onlyNearby,
        favorites = store.favorites, mlPerPulse = store.mlPerPulse, mlPerPulseShower = store.mlPerPulseShower,
    )

    private fun set(f: UiState.() -> UiState) = _ui.update(f)

    fun toast(msg: String) = set { copy(message = msg) }

    fun clearMessage() = set { copy(message = null) }

    // ---- 账号 ----

    fun loginWithPassword(phone: String, password: String) {
        if (phone.isBlank() || password.isBlank()) return toast("请输入手机号和密码")
        LogBus.log("STEP", "密码登录 $phone")
        set { copy(loginBusy = true) }
        viewModelScope.launch {
            // The phone is trimmed before it is sent and saved; the password is sent exactly as
            // typed.
            auth.login(phone.trim(), password).onSuccess {
                store.phone = phone.trim()
                keepToken(it.token, it.expireAt)
            }.onFailure { toast("登录失败：${it.message}") }
            // This runs after either outcome, and after keepToken has rebuilt UiState, so the flag
            // is cleared on the new state.
            set { copy(loginBusy = false) }
        }
    }

    fun loginWithToken(token: String, expireAt: Long?) {
        if (token.isBlank()) return toast("请粘贴 token")
        if (expireAt != null && expireAt <= System.currentTimeMillis()) return toast("token 已过期")
        LogBus.log("STEP", "token 登录")
        keepToken(token.trim(), expireAt)
    }

    private fun keepToken(token: String, expireAt: Long?) {
        store.token = token
        store.tokenExpireAt = expireAt
        _ui.value = fresh()
    }

    fun logout(message: String? = null) {
        LogBus.log("STEP", "退出登录")
        ble.disconnect()
        keepToken("", null)
        // The toast must come after keepToken, because fresh() would otherwise drop the message.
        if (message != null) toast(message)
    }

    /** 资料、钱包、订单；token 被服务端拒绝时退出登录。 */
    fun refresh() {
        LogBus.log("STEP", "刷新账户")
        viewModelScope.launch {
            val profile = repo.profile()
            // Only a 401, which AuthApi.call raises as SecurityException, logs out; other profile
            // errors still let wallet and orders load.
            if (profile.exceptionOrNull() is SecurityException) return@launch logout("登录失效：${profile.exceptionOrNull()?.message}")
            profile.onSuccess { p -> set { copy(phone = p.phone, alias = p.alias, uid = p.uid) } }
            repo.wallet().onSuccess { w -> set { copy(wallet = w) } }
            repo.orders().onSuccess { o ->
                set { copy(orders = o, summary = Repo.Summary.of(o), pending = o.filter { it.needsPay }) }
            }.onFailure { toast("刷新失败：${it.message}") }
        }
    }

    fun saveSuKey(key: String) {
        store.suKey = key
        toast("密钥已保存")
    }

    fun saveMlPerPulse(v: Double) = saveMl(v) { store.mlPerPulse = v; set { copy(mlPerPulse = v) } }

    fun saveMlPerPulseShower(v: Double) = saveMl(v) { store.mlPerPulseShower = v; set { copy(mlPerPulseShower = v) } }

    private fun saveMl(v: Double, save: () -> Unit) {
        // Zero and negative values are refused with a message, and nothing is stored.
        if (v <= 0) return toast("请输入正数")
        save()
        toast("校准已保存")
    }

    // ---- 支付 ----

    fun loadPayChannels() {
        viewModelScope.launch {
            repo.payChannels().onSuccess { set { copy(payChannels = it) } }.onFailure { toast("获取支付方式失败：${it.message}") }
        }
    }

    /** 向服务端要该订单与渠道的官方收银台地址并打开；回到本应用后刷新可见结果。 */
    fun payOrder(order: Order, channel: String) {
        LogBus.log("STEP", "收银台支付 ${order.orderNo} 渠道 $channel")
        set { copy(paying = true) }
        viewModelScope.launch {
            repo.cashierUrl(order, channel).onSuccess {
                LogBus.log("PAY", "打开收银台 $it")
                // Starting an activity from the Application context needs FLAG_ACTIVITY_NEW_TASK.
                getApplication<Application>().startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(it)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.onFailure { toast("支付失败：${it.message}") }
            set { copy(paying = false) }
        }
    }

    fun payViaOfficialApp(label: String) {
        LogBus.log("STEP", "官方 App 支付：$label")
        toast("请在官方 App 中选择「$label」完成支付")
        openOfficialApp(getApplication())
    }

    /** 支付宝支付串；被拒绝时 null。 */
    suspend fun alipayOrderInfo(order: Order): String? {
        LogBus.log("STEP", "支付宝支付 ${order.orderNo}")
        set { copy(paying = true) }
        // paying is reset whether or not a string came back; the caller runs this in its own
        // coroutine.
        return repo.alipayOrderInfo(order).getOrNull().also { set { copy(paying = false) } }
    }

    fun onAlipayResult(resultStatus: String?, memo: String?) {
        LogBus.log(if (resultStatus == "9000") "PAY" else "WARN", "支付宝结果 $resultStatus $memo")
        // Only "9000" counts as success and triggers a refresh. Any other status, including null,
        // shows 支付未完成 with the memo when there is one.
        if (resultStatus == "9000") {
            toast("支付成功")
            refresh()
        } else toast("支付未完成" + if (memo.isNullOrBlank()) "" else "：$memo")
    }

    // ---- 设备 ----

    fun setOnlyNearby(on: Boolean) {
        store.onlyNearby = on
        set { copy(onlyNearby = on) }
    }

    fun scanNearby() {
        setOnlyNearby(true)
        scan()
    }

    /** 扫描 [SCAN_MS] 毫秒，发现的 MAC 进 nearbyMacs。 */
    fun scan() {
        LogBus.log("STEP", "扫描附近设备")
        set { copy(nearbyMacs = emptySet()) }
        // nearbyMacs is a set, so repeated results for one device add it only once. A false return
        // (Bluetooth off) ends here, without starting the timer.
        if (!ble.startScan { mac -> set { copy(nearbyMacs = nearbyMacs + mac) } }) return toast("请先打开蓝牙")
        set { copy(scanning = true) }
        viewModelScope.launch {
            // After SCAN_MS (4 s) the scan stops and scanning clears, whatever was found.
            delay(SCAN_MS)
            ble.stopScan()
            set { copy(scanning = false) }
            LogBus.log("BLE", "扫描结束，附近 ${_ui.value.nearbyMacs.size} 台")
        }
    }

    fun select(t: Terminal) = set { copy(selected = t) }

    /**
     * mac must be in colon form, as BleClient.connect requires.
     */
    fun connect(mac: String) = ble.connect(mac)

    fun disconnectBle() = ble.disconnect()

    fun loadTerminals(near: Boolean) {
        viewModelScope.launch {
            repo.terminals(near).onSuccess { set { copy(terminals = it, terminalsLoaded = true) } }
                .onFailure { toast("加载终端失败：${it.message}") }
        }
    }

    fun toggleFavorite(t: Terminal) {
        // Reads from store rather than UiState and toggles by guid: a present guid is removed, an
        // absent one is added.
        val favs = store.favorites.let { if (t.guid in it) it - t.guid else it + t.guid }
        store.favorites = favs
        set { copy(favorites = favs) }
    }

    fun openValve(t: Terminal, amountYuan: Double) {
        set { copy(busy = true) }
        viewModelScope.launch {
            // lastClose is cleared so a new session does not show the previous result.
            session.open(t, amountYuan).onSuccess { set { copy(sessionOpen = true, sessionLabel = it, lastClose = null) } }
                .onFailure { toast("开阀失败：${it.message}") }
            set { copy(busy = false) }
        }
    }

    fun closeValve() {
        // sessionOpen drops before the close is tried and is set back on failure, which matches
        // SessionController keeping its terminal when the device gives no reading.
        set { copy(busy = true, sessionOpen = false, reporting = true) }
        viewModelScope.launch {
            session.close().onSuccess {
                set { copy(lastClose = it) }
                // refresh reloads wallet and orders after the report.
                refresh()
            }.onFailure {
                toast("关阀失败：${it.message}")
                set { copy(sessionOpen = true) }
            }
            set { copy(busy = false, reporting = false) }
        }
    }

    fun dismissResult() = set { copy(lastClose = null) }

    companion object {
        const val SCAN_MS = 4000L
    }
}

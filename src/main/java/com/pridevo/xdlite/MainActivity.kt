package com.pridevo.xdlite

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alipay.sdk.app.PayTask
import com.pridevo.xdlite.api.Order
import com.pridevo.xdlite.log.LogBus
import com.pridevo.xdlite.ui.DeviceScreen
import com.pridevo.xdlite.ui.HomeScreen
import com.pridevo.xdlite.ui.LogScreen
import com.pridevo.xdlite.ui.LoginScreen
import com.pridevo.xdlite.ui.OrdersScreen
import com.pridevo.xdlite.ui.ProfileScreen
import com.pridevo.xdlite.vm.AppVm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { XdTheme { App() } }
    }
}

private data class Tab(val label: String, val icon: ImageVector)

@Composable
private fun App(vm: AppVm = viewModel()) {
    val ui by vm.ui.collectAsState()
    val bleState by vm.ble.state.collectAsState()
    val frames by vm.ble.frames.collectAsState()
    val logLines by LogBus.lines.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    /**
     * The safe cast yields null instead of throwing when the context is not an Activity.
     */
    val activity = LocalContext.current as? Activity
    var selectedTab by remember { mutableIntStateOf(0) }
    // 1 = 已授予蓝牙相关权限，0 = 未授予
    var permsGranted by remember { mutableIntStateOf(if (vm.ble.hasPermissions()) 1 else 0) }

    /**
     * The flag becomes 1 only when every entry in the result map is granted.
     */
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result -> permsGranted = if (result.values.all { it }) 1 else 0 }

    fun requestBlePerms() {
        // From API 31, BLE scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
        // Older versions need fine location for scans.
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        permLauncher.launch(perms)
    }

    /** 点订单 → 取支付宝支付串 → 用 PayTask.payV2 拉起支付宝支付。 */
    fun payOrder(order: Order) {
        // PayTask needs an Activity. When the composition's context is not one, only a toast is
        // shown and no coroutine starts.
        val act = activity ?: run { vm.toast("无法获取界面上下文"); return }
        scope.launch {
            vm.toast("正在唤起支付宝…")
            val paySource = vm.alipayOrderInfo(order)
            // A null or blank pay string stops here before Alipay is launched, so PayTask never
            // sees empty input.
            if (paySource.isNullOrBlank()) {
                vm.toast("没拿到支付参数（可能被渠道锁或没有待支付单）")
                return@launch
            }
            // payV2 blocks until the Alipay flow ends, so it runs on the IO dispatcher. Any
            // exception it throws becomes a null map, and onAlipayResult then receives two nulls.
            val map = withContext(Dispatchers.IO) {
                runCatching {
                    PayTask(act).payV2(paySource, true)
                }.getOrNull()
            }
            // "resultStatus" and "memo" are keys of the map that payV2 returns. A missing key or a
            // failed call passes null.
            vm.onAlipayResult(map?.get("resultStatus"), map?.get("memo"))
        }
    }

    /**
     * The order of this list must match the indices in the when below. Index 0 is Home and index 4
     * falls to the else branch.
     */
    val tabs = listOf(
        Tab("首页", Icons.Filled.Home),
        Tab("账单", Icons.Filled.List),
        Tab("设备", Icons.Filled.Bluetooth),
        Tab("日志", Icons.Filled.Description),
        Tab("我的", Icons.Filled.Person)
    )

    // 把提示显示成 Snackbar
    ui.message?.let { msg ->
        LaunchedEffect(msg) { snackbar.showSnackbar(msg); vm.clearMessage() }
    }
    // 登录后订单为空时刷新
    LaunchedEffect(ui.loggedIn) { if (ui.loggedIn && ui.orders.isEmpty()) vm.refresh() }
    // 从收银台等外部页面回来时刷新订单
    LifecycleResumeEffect(Unit) { if (vm.ui.value.orders.isNotEmpty()) vm.refresh(); onPauseOrDispose { } }

    /**
     * This early return means the Scaffold and tabs are never composed while logged out.
     */
    if (!ui.loggedIn) {
        Box(Modifier.fillMaxSize()) {
            LoginScreen(
                busy = ui.loginBusy,
                onTokenLogin = { tok, expire -> vm.loginWithToken(tok, expire) },
                onPasswordLogin = { p, pwd -> vm.loginWithPassword(p, pwd) },
                passwordBusy = ui.loginBusy
            )
            // The login screen gets its own snackbar host, so messages such as login errors still
            // show before login.
            SnackbarHost(snackbar)
        }
        return
    }

    /** 点订单：支付宝订单 → 直接拉起支付宝支付。 */
    fun onOrderClick(order: Order) = payOrder(order)

    Scaffold(
        bottomBar = {
            NavigationBar {
                // Tabs are selected by list index, which is the same number the when switches on.
                tabs.forEachIndexed { i, t ->
                    NavigationBarItem(
                        selected = selectedTab == i, onClick = { selectedTab = i },
                        icon = { Icon(t.icon, t.label) }, label = { Text(t.label) })
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            when (selectedTab) {
                // A missing wallet shows as 0.0.
                0 -> HomeScreen(ui.summary, ui.wallet?.money ?: 0.0, ui.alias, ui.orders,
                    ui.mlPerPulse, ui.mlPerPulseShower)
                // Tapping an Alipay order skips the channel picker and goes straight to payOrder.
                1 -> OrdersScreen(
                    orders = ui.orders, payChannels = ui.payChannels, busy = ui.paying,
                    onPayStart = { vm.loadPayChannels() }, onPay = { o, ch -> vm.payOrder(o, ch) },
                    onWallet = { label -> vm.payViaOfficialApp(label) }, onOrderPay = { onOrderClick(it) },
                    mlPerPulse = ui.mlPerPulse, mlPerPulseShower = ui.mlPerPulseShower
                )
                2 -> DeviceScreen(
                    state = bleState,
                    frames = frames,
                    terminals = ui.terminals,
                    permissionGranted = permsGranted == 1,
                    busy = ui.busy,
                    watering = ui.sessionOpen,
                    sessionLabel = ui.sessionLabel,
                    nearbyMacs = ui.nearbyMacs,
                    scanning = ui.scanning,
                    nearbyOnly = ui.onlyNearby,
                    onOnlyNearby = { vm.setOnlyNearby(it) },
                    onScanNearby = { if (permsGranted == 1) vm.scanNearby() else requestBlePerms() },
                    onSelect = { vm.select(it) },

                    selected = ui.selected,
                    onRequestPermission = { requestBlePerms() },
                    onScan = { if (permsGranted == 1) vm.scan() else requestBlePerms() },
                    onConnect = { vm.connect(it) },
                    onDisconnect = { vm.disconnectBle() },
                    onLoadTerminals = { vm.loadTerminals(it) },
                    favorites = ui.favorites,
                    onToggleFavorite = { vm.toggleFavorite(it) },
                    onOpen = { terminal, amount -> vm.openValve(terminal, amount) },
                    onClose = { vm.closeValve() },
                    result = ui.lastClose,
                    onDismissResult = { vm.dismissResult() },
                    settling = ui.reporting,
                    orders = ui.pending,
                    onOrderClick = { order -> onOrderClick(order) }
                )
                3 -> LogScreen(
                    lines = logLines,
                    filePath = LogBus.filePath(),
                    sessionId = LogBus.session.collectAsState().value,
                    onClear = { LogBus.clear() }
                )
                else -> ProfileScreen(
                    phone = ui.phone, alias = ui.alias, tokenExpiresAt = ui.tokenExpireAt,
                    onLogout = { vm.logout() },
                    initialRootKey = vm.store.suKey, onRootKeySave = { vm.saveSuKey(it) },
                    mlPerPulse = ui.mlPerPulse, onSaveMlPerPulse = { vm.saveMlPerPulse(it) },
                    mlPerPulseShower = ui.mlPerPulseShower,
                    onSaveMlPerPulseShower = { vm.saveMlPerPulseShower(it) }
                )
            }
        }
    }
}

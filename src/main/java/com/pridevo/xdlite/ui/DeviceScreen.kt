/*
 * Renders the one scrolling screen that drives a valve session over Bluetooth: a permission
 * prompt, a main card for picking a prepaid amount and opening or closing the valve, a settlement
 * result card, a pending-orders card, a terminal picker with search and nearby filtering, and a
 * tail of recent protocol frames. DeviceScreen keeps only local UI state (search text, amount and
 * typed amount) and hands every action back through callbacks. Connecting, scanning, loading,
 * paying and settling all happen in the caller, and their results come back as new parameters on
 * the next composition. isNear links the terminal list to scan results by normalized MAC,
 * statusText turns the Bluetooth state into a status line, and openOfficialApp launches another
 * installed app by package name.
 */
package com.pridevo.xdlite.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pridevo.xdlite.api.Order
import com.pridevo.xdlite.api.Terminal
import com.pridevo.xdlite.ble.BleClient
import com.pridevo.xdlite.protocol.FrameCodec
import com.pridevo.xdlite.session.SessionController

/**
 * watering, settling and busy choose what the main card shows, and watering is checked first, so
 * it wins when several are true. The parameters with defaults (favorites, result, orders and their
 * callbacks) can be left out; the matching cards then stay hidden or empty.
 */
@Composable
fun DeviceScreen(
    state: BleClient.State,
    frames: List<FrameCodec.Frame>,
    terminals: List<Terminal>,
    permissionGranted: Boolean,
    busy: Boolean,
    watering: Boolean,
    sessionLabel: String,
    nearbyMacs: Set<String>,
    scanning: Boolean,
    nearbyOnly: Boolean,
    onOnlyNearby: (Boolean) -> Unit,
    onScanNearby: () -> Unit,
    onSelect: (Terminal) -> Unit,
    selected: Terminal?,
    onRequestPermission: () -> Unit,
    onScan: () -> Unit,
    onConnect: (String) -> Unit,
    onDisconnect: () -> Unit,
    onLoadTerminals: (near: Boolean) -> Unit,
    favorites: Set<String> = emptySet(),
    onToggleFavorite: (Terminal) -> Unit = {},
    onFilterChange: (String) -> Unit = {},
    onOpen: (Terminal, Double) -> Unit,
    onClose: () -> Unit,
    /** 结算结果（展示用量与订单） */
    result: SessionController.CloseResult? = null,
    onDismissResult: () -> Unit = {},
    /** 结算进行中 */
    settling: Boolean = false,
    /** 待支付订单 */
    orders: List<Order> = emptyList(),
    onOrderClick: (Order) -> Unit = {},
) {
    val context = LocalContext.current
    // 本地搜索词（纯 UI 过滤）
    val query = remember { mutableStateOf("") }

    // ---- 预扣金额：本地输入 ----
    // 预设档位可点选，也可手动输入（0.01~50 元）；开阀至少 0.03
    val amount = remember { mutableStateOf(0.03f) }
    // null means nothing is being typed and the field formats amount instead; a chip tap sets it
    // back to null.
    val typedAmount = remember { mutableStateOf<String?>(null) }
    // Rounds the float amount to whole cents as a Double. For example, 0.03f times 100 rounds to
    // 3, giving 0.03, which is the value that feeds the label, the >= 0.03 check and onOpen.
    val price = Math.round(amount.value * 100) / 100.0
    // The query is read once here so that the remember key below changes whenever the search text
    // changes.
    val q = query.value
    // 默认：收藏、附近优先；输入任意文字再做模糊搜索；最多列出 30 条
    val filtered = remember(q, terminals, nearbyMacs, favorites, nearbyOnly) {
        // The list is recomputed only when one of the five keys changes; favorites and nearbyMacs
        // are keys because the sort uses them even when nothing is filtered.
        var list = terminals
        // A blank query skips text matching, so every terminal goes on to sorting; otherwise house
        // name, MAC or name must contain the query, ignoring case.
        if (q.isNotBlank()) {
            list = list.filter {
                it.houseName.contains(q, ignoreCase = true) ||
                    it.macAddr.contains(q, ignoreCase = true) ||
                    it.name.contains(q, ignoreCase = true)
            }
        }
        // The nearby filter applies only once a scan has found something: with an empty nearbyMacs
        // the chip can be on and every terminal is still listed. The sort below compares negated
        // booleans, and false sorts first, so favorites come first and nearby terminals come next.
        // A far favorite therefore precedes a near non-favorite. sortedWith is stable, so tied
        // terminals keep their incoming order before take(30) cuts the list.
        if (nearbyOnly && nearbyMacs.isNotEmpty()) {
            list = list.filter { isNear(nearbyMacs, it) }
        }
        // 排序：收藏优先，其次附近
        list.sortedWith(compareBy<Terminal> { !favorites.contains(it.guid) }.thenBy { !isNear(nearbyMacs, it) })
            .take(30)
    }

    // 首次进入自动拉一次终端列表（如果还没拉）
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit runs once when the screen enters composition, so this load
        // with near=false happens only if the list is empty at that moment; later loads come from
        // the button with near=true.
        if (terminals.isEmpty()) onLoadTerminals(false)
    }

    // 当前连接的设备（给人看的是名字不是 MAC）
    val connectedMac = (state as? BleClient.State.Connected)?.mac
    // connectedTerminal is null when nothing is connected or when no loaded terminal's colon-form
    // MAC matches, ignoring case. In that case the header falls back to the raw MAC. connectedMac
    // also decides whether a terminal row's button disconnects or connects.
    val connectedTerminal = terminals.find { connectedMac != null && connectedMac.equals(it.macWithColons(), ignoreCase = true) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The spacer item and the 10dp spacedBy gap give space above the first card.
        item(content = deviceItemSpacer)

        // The permission card is added only while permission is missing; the cards below render
        // either way.
        if (!permissionGranted) {
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text("需要蓝牙权限", style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(6.dp))
                        Button(onClick = onRequestPermission, content = grantPermissionButtonText)
                    }
                }
            }
        }

        // ★ 开阀（主操作）
        item {
            // The colour follows the same order as the header: watering, then a matched connected
            // terminal, otherwise surfaceVariant. A connection whose MAC matches no terminal gets
            // surfaceVariant.
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = when {
                        watering -> MaterialTheme.colorScheme.primaryContainer
                        connectedTerminal != null -> MaterialTheme.colorScheme.secondaryContainer
                        else -> MaterialTheme.colorScheme.surfaceVariant
                    },
                ),
            ) {
                Column(Modifier.padding(16.dp)) {
                    // For example, if watering is true while a terminal is connected, the header
                    // shows the watering text; a connection with no matching terminal shows "已连接："
                    // plus the MAC.
                    val header = when {
                        watering -> "用水进行中"
                        // A blank houseName falls back to the terminal name.
                        connectedTerminal != null -> "已连接：" + connectedTerminal.houseName.ifBlank { connectedTerminal.name }
                        connectedMac != null -> "已连接：" + connectedMac
                        else -> "开阀"
                    }
                    Text(header, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text(statusText(state), style = MaterialTheme.typography.bodySmall)
                    // The three bodies exclude each other: a close button while watering, else a
                    // progress row while settling, else the amount picker and open button.
                    if (watering) {
                        // 用水中：显示会话信息 + 结束（结算）按钮
                        Spacer(Modifier.height(4.dp))
                        Text(sessionLabel, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(12.dp))
                        // busy disables the button and swaps its label, so a tap while a request
                        // is running does nothing.
                        Button(
                            onClick = onClose,
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                if (busy) "处理中…"
                                else "结束服务（结算并上报）",
                            )
                        }
                    } else if (settling) {
                        // 结算中：显示进度
                        Spacer(Modifier.height(10.dp))
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            CircularProgressIndicator(modifier = Modifier.height(18.dp))
                            Spacer(Modifier.width(10.dp))
                            Text("结算中，等待服务端确认…", style = MaterialTheme.typography.bodySmall)
                        }
                    } else {
                        Spacer(Modifier.height(10.dp))
                        // 预扣金额
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("预扣", style = MaterialTheme.typography.bodySmall)
                            Spacer(Modifier.weight(1f))
                            // Shows the rounded price with two decimals, such as ¥0.03, not the
                            // raw float.
                            Text("¥%.2f".format(price), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        }
                        // 预设档位（可横向滚动）
                        Row(
                            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // A chip counts as selected within 0.001 of amount rather than by ==,
                            // because typed values pass through float cent rounding. Whole values
                            // are labelled without decimals: 1f shows "¥1" and 0.05f shows
                            // "¥0.05".
                            listOf(0.03f, 0.05f, 0.1f, 0.5f, 1f, 2f, 4f).forEach { v ->
                                FilterChip(
                                    selected = kotlin.math.abs(amount.value - v) < 0.001f,
                                    onClick = { amount.value = v; typedAmount.value = null },
                                    label = {
                                        Text(
                                            if (v == v.toInt().toFloat()) "¥${v.toInt()}"
                                            else "¥%.2f".format(v),
                                        )
                                    },
                                )
                            }
                        }
                        // 自定义金额输入（数字键盘）
                        Spacer(Modifier.height(8.dp))
                        // The field shows the typed text, so a number can be typed key by key
                        // ("1", "1.", "1.5"); a chip clears it and the field shows amount again.
                        OutlinedTextField(
                            value = typedAmount.value ?: if (amount.value == amount.value.toInt().toFloat())
                                amount.value.toInt().toString() else "%.2f".format(amount.value),
                            onValueChange = { s ->
                                // 只收数字和小数点，0.01~50 之间
                                val t = s.filter { it.isDigit() || it == '.' }
                                val v = t.toFloatOrNull()
                                if (t.isEmpty() || v != null && v <= 50f) typedAmount.value = t
                                if (v != null && v in 0.01f..50f) {
                                    // Keeps cents only: 1.234 becomes 123.4, which rounds to 123
                                    // and gives 1.23. Empty, unparseable (such as "1.2.3") or
                                    // out-of-range text leaves amount unchanged; the field keeps
                                    // empty or unfinished text ("", "0", "0.") and refuses the rest.
                                    amount.value = Math.round(v * 100) / 100f
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("自定义金额（元）") },
                            supportingText = { Text("0.01 ~ 50 元") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                        )
                        Spacer(Modifier.height(10.dp))
                        // 开阀按钮：未选设备或未连接时禁用
                        val canPay = selected != null && !busy && price >= 0.03 && state is BleClient.State.Connected
                        // selected is checked again inside the click, and the rounded price is
                        // passed rather than the raw float.
                        Button(
                            onClick = { selected?.let { onOpen(it, price) } },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = canPay,
                        ) {
                            // The label names the first blocking reason, in the order busy, no
                            // selection, not connected.
                            Text(
                                when {
                                    busy -> "处理中…"
                                    selected == null -> "先在下面选设备并连接"
                                    state !is BleClient.State.Connected -> "先连接设备"
                                    else -> "开阀（会真的出水）"
                                },
                            )
                        }
                    }
                }
            }
        }

        // ★ 结算结果：用量与订单详情
        if (result != null && !watering) {
            // The card is hidden while watering, so a previous result stays out of view during a
            // new session; it shows whenever the caller passes a non-null result outside watering.
            item {
                // reported picks both the colour and the header: unreported results use the error
                // container.
                Card(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = if (result.reported) {
                            MaterialTheme.colorScheme.secondaryContainer
                        } else {
                            MaterialTheme.colorScheme.errorContainer
                        },
                    ),
                ) {
                    Column(Modifier.padding(16.dp)) {
                        val header = if (result.reported) "结算完成" else "上报未成功"
                        Text(header, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        // The amount uses three decimals, so 0.1234 shows as ¥0.123.
                        Text(
                            "用量：${result.pulses} 脉冲 ≈ ¥%.3f".format(result.amountYuan),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        val order = result.order
                        // If there is an order, its status is shown with either the amount due or
                        // a settled note. With no order, the warning appears only when the result
                        // was not reported; a reported result with no order adds no line.
                        if (order != null) {
                            Text("订单：${order.orderNo}", style = MaterialTheme.typography.bodySmall)
                            Text(
                                "状态：${order.orderStatus}" +
                                    if (order.needsPay) " · 待支付 ¥%.2f".format(order.orderPrice) else " · 已结算",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        } else if (!result.reported) {
                            Text(
                                "上报失败 → 官方侧可能没有生成订单",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // A null order compares as not true, so the pay button needs an order
                            // that needsPay; smart cast then lets onOrderClick take order.
                            if (order?.needsPay == true) {
                                Button(
                                    onClick = { onOrderClick(order) },
                                    enabled = !busy,
                                    content = alipayButtonText,
                                )
                            }
                            // The dismiss button stays enabled even while busy.
                            OutlinedButton(onClick = onDismissResult, content = acknowledgeButtonText)
                        }
                    }
                }
            }
        }

        // ★ 待支付订单（最多列 3 笔）
        if (orders.isNotEmpty()) {
            item {
                Card(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                    ),
                ) {
                    Column(Modifier.padding(16.dp)) {
                        // The count and total cover every order, but only the first three are
                        // listed: five orders show "待支付 5 笔" with all five summed.
                        val total = orders.sumOf { it.orderPrice }
                        Text(
                            "待支付 ${orders.size} 笔 · 合计 ¥%.2f".format(total),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(8.dp))
                        orders.take(3).forEach { o ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    // A blank productBody falls back to bizType.
                                    Text(
                                        o.productBody.ifBlank { o.bizType },
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    Text(
                                        "¥%.2f · %s".format(o.orderPrice, formatOrderTime(o.orderStartTime)),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                // Each row's pay button is disabled while busy, like the one in
                                // the result card.
                                Button(
                                    onClick = { onOrderClick(o) },
                                    enabled = !busy,
                                    content = alipaySecondaryButtonText,
                                )
                            }
                            Spacer(Modifier.height(6.dp))
                        }
                    }
                }
            }
        }

        // 设备选择
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("选择设备", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.weight(1f))
                        // Asks for terminals with near=true, unlike the automatic first load; the
                        // label reads "加载" until the list has entries.
                        OutlinedButton(onClick = { onLoadTerminals(true) }) {
                            Text(if (terminals.isEmpty()) "加载" else "刷新")
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The button is disabled while a scan runs, and a spinner replaces its
                        // text.
                        Button(onClick = onScanNearby, enabled = !scanning) {
                            if (scanning) CircularProgressIndicator(Modifier.height(16.dp)) else Text("扫描附近设备")
                        }
                        // The chip passes the negation of the current flag; the flag itself lives
                        // in the caller.
                        FilterChip(
                            selected = nearbyOnly,
                            onClick = { onOnlyNearby(!nearbyOnly) },
                            label = { Text("只看附近") },
                        )
                    }
                    // This counts scanned MACs, not terminals that match them.
                    if (nearbyMacs.isNotEmpty()) {
                        Spacer(Modifier.height(4.dp))
                        Text("附近 ${nearbyMacs.size} 台蓝牙设备", style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = query.value,
                        onValueChange = { query.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("搜索设备") },
                        singleLine = true,
                    )
                    // 终端总数与当前列出数
                    if (terminals.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        // filtered is capped at 30, so 120 terminals with an empty query read "共
                        // 120 个终端，当前列出 30 个".
                        Text("共 ${terminals.size} 个终端，当前列出 ${filtered.size} 个", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        // ★ 设备列表
        items(filtered.size) { i ->
            // The connect button disconnects the terminal that is already connected.
            TerminalItemContent(filtered, i, selected, connectedMac, favorites, onToggleFavorite, nearbyMacs, onSelect) { t ->
                if (connectedMac.equals(t.macWithColons(), ignoreCase = true)) onDisconnect() else onConnect(t.macWithColons())
            }
        }

        // Only the last eight frames are shown, oldest of the eight first, after a header item.
        if (frames.isNotEmpty()) {
            item(content = bluetoothFramesHeader)
            val last = frames.takeLast(8)
            items(last.size) { i -> FrameItemContent(last, i) }
        }
        // A trailing spacer item gives room below the last entry.
        item(content = deviceBottomSpacer)
    }
}

/** 判断这个终端是否当前在附近（按 MAC 比对） */
internal fun isNear(nearbyMacs: Set<String>, t: Terminal): Boolean {
    // Normalizes the terminal MAC: "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF". nearbyMacs must
    // hold this uppercase form without colons, or nothing matches.
    val raw = t.macAddr.uppercase().replace(":", "")
    return nearbyMacs.contains(raw)
}

/**
 * 打开官方「校钉」App。
 */
fun openOfficialApp(ctx: Context) {
    // getLaunchIntentForPackage returns null when the package isn't installed or has no launchable
    // activity.
    val intent = ctx.packageManager.getLaunchIntentForPackage("com.pridevo.xiaoding")
    if (intent != null) {
        // NEW_TASK lets startActivity work when ctx is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A failing startActivity shows its message in a long toast and does not throw.
        runCatching { ctx.startActivity(intent) }
            .onFailure { Toast.makeText(ctx, "打开失败：${it.message}", Toast.LENGTH_LONG).show() }
    } else {
        Toast.makeText(ctx, "未安装官方「校钉」App", Toast.LENGTH_LONG).show()
    }
}

/**
 * This when has no else branch, so it compiles only while these branches cover every State; a new
 * State subtype needs a branch here.
 */
private fun statusText(s: BleClient.State): String = when (s) {
    BleClient.State.Idle -> "蓝牙：未连接"
    BleClient.State.Scanning -> "蓝牙：搜索中…"
    is BleClient.State.Connecting -> "蓝牙：连接中 ${s.mac}…"
    is BleClient.State.Connected -> "蓝牙：已连接 ${s.mac}"
    is BleClient.State.Failed -> "蓝牙：错误 ${s.message}"
}

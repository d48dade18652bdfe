/*
 * Draws an orders screen with Jetpack Compose: a banner for orders that still need payment, filter
 * chips built from business types, a summary card that follows the chosen filter, and one card per
 * order showing its price and a derived usage in litres. OrdersScreen keeps two pieces of local
 * state: the order picked for payment and the active filter label. Picking an order shows
 * PayChannelDialog, which reports the user's choice through callbacks and then closes by clearing
 * that selection. Except for the banner's official-app button, every action is handed back to the
 * caller's callbacks.
 */
package com.pridevo.xdlite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pridevo.xdlite.api.Billing
import com.pridevo.xdlite.api.Order
import com.pridevo.xdlite.api.PayChannel

/**
 * `busy` disables every pay button here and in the dialog. `mlPerPulse` and `mlPerPulseShower`
 * only feed `Billing.factorFor` in the litre figures.
 */
@Composable
fun OrdersScreen(
    orders: List<Order>, payChannels: List<PayChannel> = emptyList(), busy: Boolean = false,
    onPayStart: () -> Unit = {}, onPay: (Order, String) -> Unit = { _, _ -> },
    onWallet: (String) -> Unit = {}, onOrderPay: (Order) -> Unit = {},
    mlPerPulse: Double = 7.0, mlPerPulseShower: Double = 30.0
) {
    // A non-null value shows the dialog. A banner pay button sets it, and dismissing the dialog or
    // choosing a channel resets it to null.
    var selected by remember { mutableStateOf<Order?>(null) }
    val ctx = LocalContext.current
    // Keyed on `orders`, so the filter runs again only when a different list instance arrives.
    val unpaid = remember(orders) { orders.filter { it.needsPay } }
    // "全部" means no filtering and is always the first chip. This state is not keyed on `orders`,
    // so the chosen label outlives a list change.
    var filter by remember { mutableStateOf("全部") }
    val categories = remember(orders) {
        // The category is the text after the first '-', or the whole bizType when there is no dash
        // or nothing follows it. For example, "校区-热水" gives "热水" and "洗衣" stays "洗衣". Blank
        // results are dropped, and repeats keep their first position.
        listOf("全部") + orders.map { it.bizType.substringAfter('-', "").ifBlank { it.bizType } }
            .filter { it.isNotBlank() }.distinct()
    }
    val shown = if (filter == "全部") orders else orders.filter {
        (it.bizType.substringAfter('-', "").ifBlank { it.bizType }) == filter
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (unpaid.isNotEmpty()) {
            item {
                Card(Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                    Column(Modifier.padding(14.dp)) {
                        // The banner total sums `orderPrice` over all unpaid orders, not the
                        // real-count price. For example, 3.5 and 1.2 print "合计 ¥4.70".
                        Text(
                            String.format("有待支付订单 %d 笔 · 合计 ¥%.2f",
                                unpaid.size, unpaid.sumOf { it.orderPrice }),
                            style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        Text("本 App 不代收支付，请到官方「校钉」完成支付或核对。",
                            style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(8.dp))
                        // Only five rows are listed, while the count and total above still cover
                        // every unpaid order.
                        unpaid.take(5).forEach { o ->
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // `takeLast(8)` shows the last eight characters, or the whole
                                // number if it is shorter.
                                Text(String.format("%s · ¥%.2f · %s",
                                    o.orderNo.takeLast(8), o.orderPrice, o.orderStatus),
                                    Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                                // `selected` is set first, so the dialog appears on the same
                                // recomposition that `onPayStart` may trigger.
                                Button(onClick = { selected = o; onPayStart() }, enabled = !busy) { Text("一键支付") }
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        OutlinedButton(onClick = { openOfficialApp(ctx) }) { Text("在校钉中一键本应用支付") }
                    }
                }
            }
        }
        // 按业务类型筛选
        item {
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only four chips are drawn, and "全部" takes one of them, so at most three business
                // types can be chosen.
                categories.take(4).forEach { c ->
                    FilterChip(selected = filter == c, onClick = { filter = c }, label = { Text(c) })
                }
            }
        }
        // 汇总（随筛选联动）
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp)) {
                    Text("共 ${shown.size} 笔", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(4.dp))
                    // Each order counts `orderRealCountPrice` when it is above zero and falls back
                    // to `orderPrice` otherwise. For example, null or 0.0 with `orderPrice` 2.0
                    // adds 2.0.
                    val total = shown.sumOf { it.orderRealCountPrice?.takeIf { v -> v > 0 } ?: it.orderPrice }
                    val liters = shown.sumOf {
                        val p = it.orderRealCountPrice?.takeIf { v -> v > 0 } ?: it.orderPrice
                        // The litres use the same price rule as the total, with the factor chosen
                        // from the order's bizTypeCode.
                        Billing.usage(p, Billing.factorFor(it.bizTypeCode, mlPerPulse, mlPerPulseShower)).liters
                    }
                    Text(String.format("¥%.2f    %.2f 升", total, liters), fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium)
                }
            }
        }
        // Items have no key, so each card is identified by its position in `shown`.
        items(shown) { o ->
            val paid = o.orderRealCountPrice?.takeIf { it > 0 } ?: o.orderPrice
            val u = Billing.usage(paid, Billing.factorFor(o.bizTypeCode, mlPerPulse, mlPerPulseShower))
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(o.orderNo.takeLast(8), Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                        // The status text and colour scheme both come from `StatusPill`, using the
                        // status text and its code.
                        val (label, scheme) = StatusPill.statusLabelScheme(o.orderStatus, o.orderStatusCode)
                        StatusPill(label, scheme)
                    }
                    // A blank bizType reads as "消费". The date is cut to its first 16 characters,
                    // and " · payType" is added only when payType is non-blank.
                    Text(o.bizType.ifBlank { "消费" } + " · " + o.orderDatetime.take(16)
                        + if (o.payType.isNotBlank()) " · " + o.payType else "",
                        style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.padding(vertical = 3.dp))
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(String.format("¥%.2f", paid), fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(6.dp))
                        Text(String.format("%.2f 升", u.liters), style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary)
                    }
                    // This is the usage per yuan, with three decimals, from the same
                    // `Billing.usage` result.
                    Text(String.format("¥1:%.3f 升", u.ticketUnit),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        item { Text("因子=60×系数，用量 = 实付 ÷ 因子", style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
    // The dialog is drawn inside the Box after the list, so it sits over it. Choosing a channel
    // calls `onPay` with the captured order and then closes the dialog.
    selected?.let { o ->
        PayChannelDialog(o, payChannels, busy,
            onDismiss = { selected = null },
            onChannel = { key -> onPay(o, key); selected = null },
            onWallet = onWallet,
            onPayOrder = onOrderPay)
    }
    } // Box
}

/**
 * Shows a modal with one button per official pay channel, three shortcut buttons, and an order-pay
 * button. Every action calls back and then closes through `onDismiss`, except channel buttons,
 * whose caller closes it.
 */
@Composable
private fun PayChannelDialog(
    order: Order, payChannels: List<PayChannel>, busy: Boolean,
    onDismiss: () -> Unit, onChannel: (String) -> Unit,
    onWallet: (String) -> Unit = {}, onPayOrder: (Order) -> Unit = {},
    mlPerPulse: Double = 7.0, mlPerPulseShower: Double = 30.0
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(String.format("选择支付方式 · ¥%.2f", order.orderPrice)) },
        text = {
            Column {
                // With no channels yet, this text stands alone and no channel buttons are drawn.
                if (payChannels.isEmpty()) Text("正在获取官方支付方式…", style = MaterialTheme.typography.bodySmall)
                // A channel button works only when not busy and its key is non-blank. The key is
                // what `onChannel` receives.
                payChannels.forEach { ch ->
                    TextButton(onClick = { onChannel(ch.key()) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy && ch.key().isNotBlank()) { Text(ch.title()) }
                }
                Spacer(Modifier.height(10.dp))
                Text("一键支付（自动打开官方收银台）", fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // The label text itself is what `onWallet` receives, followed by dismissal.
                    listOf("微信", "支付宝", "钱包").forEach { s ->
                        OutlinedButton(onClick = { onWallet(s); onDismiss() }, enabled = !busy) { Text(s) }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // The whole order goes to `onPayOrder` before the dialog closes.
                Button(onClick = { onPayOrder(order); onDismiss() },
                    modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("一键本应用支付（金额核验）") }
                Spacer(Modifier.height(8.dp))
                Text("支付由学校官方收银台完成，本 App 负责把你送到收银台并带上订单。",
                    style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}

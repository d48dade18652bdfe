/*
 * Renders the home list only from values handed in by the caller, with no state of its own: a
 * header card with alias, balance and summary line, then up to ten recent orders. Litres are
 * derived here from each order's paid amount and the two calibration factors, through Billing.
 */
package com.pridevo.xdlite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pridevo.xdlite.api.Billing
import com.pridevo.xdlite.api.Order
import com.pridevo.xdlite.data.Repo

/** 首页：称呼与余额、消费汇总、最近订单（含升数）。 */
@Composable
fun HomeScreen(
    summary: Repo.Summary?,
    money: Double,
    alias: String,
    orders: List<Order>,
    mlPerPulse: Double,
    mlPerPulseShower: Double,
) {
    // Example: an order with bizTypeCode "2", paid 2.0 and a shower factor of 30 gives 2.0 × 30 =
    // 60 litres. Any other code uses mlPerPulse.
    fun liters(o: Order) = Billing.usage(Billing.paid(o), Billing.factorFor(o.bizTypeCode, mlPerPulse, mlPerPulseShower)).liters
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(content = homeTopSpacer)
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(alias.ifBlank { "同学" }, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text("余额 ¥%.2f".format(money), style = MaterialTheme.typography.headlineSmall,
                        color = MaterialTheme.colorScheme.primary)
                    // The summary line appears only when a summary is given, and its litres add up
                    // every order passed in, not just the ten listed.
                    if (summary != null) {
                        Text("共 %d 笔 · 消费 ¥%.2f · %.2f 升 · 待支付 %d 笔".format(
                            summary.count, summary.spent, orders.sumOf { liters(it) }, summary.unpaid),
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        item(content = recentSpendingHeader)
        // Only the first ten orders are shown, in the order the list arrives.
        items(orders.take(10)) { o ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(o.productBody.ifBlank { o.bizType }, style = MaterialTheme.typography.bodyMedium)
                        // formatOrderTime shortens standard timestamps to month, day, hour and
                        // minute, and leaves other text as it is.
                        Text(formatOrderTime(o.orderStartTime), style = MaterialTheme.typography.bodySmall)
                    }
                    Text("¥%.2f · %.2f 升".format(Billing.paid(o), liters(o)), fontWeight = FontWeight.SemiBold)
                }
            }
        }
        item(content = homeBottomSpacer)
    }
}

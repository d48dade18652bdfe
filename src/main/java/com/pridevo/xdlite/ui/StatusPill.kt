/*
 * Maps an order's status code to a label and a colour scheme, draws the label as a rounded tag,
 * and shortens order timestamps for display.
 */
package com.pridevo.xdlite.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 订单状态的文字与配色：已支付、待支付、其他。 */
object StatusPill {
    const val PAID = "2"
    const val UNPAID = "1"

    enum class Scheme { PAID, UNPAID, OTHER }

    /**
     * Only code picks the scheme; status just supplies the text, with a default when it is blank,
     * e.g. ("", "1") gives ("待支付", UNPAID).
     */
    fun statusLabelScheme(status: String, code: String): Pair<String, Scheme> = when (code) {
        PAID -> status.ifBlank { "已支付" } to Scheme.PAID
        UNPAID -> status.ifBlank { "待支付" } to Scheme.UNPAID
        else -> status.ifBlank { "未知" } to Scheme.OTHER
    }
}

@Composable
fun StatusPill(label: String, scheme: StatusPill.Scheme) {
    val c = MaterialTheme.colorScheme
    val (bg, fg) = when (scheme) {
        StatusPill.Scheme.PAID -> c.secondaryContainer to c.onSecondaryContainer
        StatusPill.Scheme.UNPAID -> c.errorContainer to c.onErrorContainer
        StatusPill.Scheme.OTHER -> c.surfaceVariant to c.onSurfaceVariant
    }
    Text(label, color = fg, style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.background(bg, RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 2.dp))
}

/** "2026-12-01 08:30:00" → "12-01 08:30"；其他格式原样返回。 */
fun formatOrderTime(time: String): String =
    if (Regex("""\d{4}-\d\d-\d\d \d\d:\d\d.*""").matches(time)) time.substring(5, 16) else time

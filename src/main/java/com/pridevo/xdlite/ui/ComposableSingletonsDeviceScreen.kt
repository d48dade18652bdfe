/*
 * Holds fixed Compose lambdas (field hints, labels, button contents, a list header and spacers) as
 * top-level values, so each is built once and callers can pass the same instance as slot content.
 * Receiver types show where each fits: RowScope for button content slots, LazyItemScope for
 * lazy-list items, and plain lambdas for placeholder or label slots.
 */
package com.pridevo.xdlite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val deviceFilterPlaceholder: @Composable () -> Unit = {
    Text("按名称 / MAC 过滤，例如 302 或 C47F0EC1E6")
}

internal val customAmountLabel: @Composable () -> Unit = {
    Text("自定义金额（0.01 ~ 50）")
}

/**
 * The RowScope receiver lets this be passed directly as a Material3 button's content.
 */
internal val grantPermissionButtonText: @Composable RowScope.() -> Unit = {
    Text("授予权限")
}

internal val nearbyOnlyLabel: @Composable () -> Unit = {
    Text("只显示附近")
}

internal val acknowledgeButtonText: @Composable RowScope.() -> Unit = {
    Text("知道了")
}

internal val alipayButtonText: @Composable RowScope.() -> Unit = {
    Text("支付宝支付")
}

internal val alipaySecondaryButtonText: @Composable RowScope.() -> Unit = {
    Text("支付宝支付")
}

/**
 * The small body style keeps this warning secondary: it states a device minimum charge of 0.03,
 * while the label above accepts amounts down to 0.01.
 */
internal val minimumChargeHint: @Composable () -> Unit = {
    Text(
        "设备最低计费 0.03 元；0.01~0.02 能开阀但不出水",
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The 6.dp spacer separates the header from the preceding item. The count of eight frames appears
 * only in this text; nothing here limits the list.
 */
internal val bluetoothFramesHeader: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(6.dp))
    Text(
        text = "蓝牙帧（最近 8 条）",
        style = MaterialTheme.typography.titleSmall,
    )
}

internal val deviceItemSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(6.dp))
}

/**
 * This spacer is 24.dp, larger than the 6.dp item spacer, to pad the end of the list.
 */
internal val deviceBottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
}

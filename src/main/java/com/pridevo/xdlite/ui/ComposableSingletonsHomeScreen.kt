/*
 * Holds fixed LazyItemScope lambdas for the home list: top and bottom spacers and a section
 * header. As top-level values, each is built once and can be passed as item content without
 * creating a new lambda.
 */
package com.pridevo.xdlite.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal val homeBottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
}

/**
 * The 4.dp spacer above the text separates this header from the item before it. SemiBold weight is
 * layered over the titleMedium style.
 */
internal val recentSpendingHeader: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(4.dp))
    Text(
        text = "最近消费",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
    )
}

internal val homeTopSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(8.dp))
}

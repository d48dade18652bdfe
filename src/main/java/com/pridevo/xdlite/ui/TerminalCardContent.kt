/*
 * Lays out one terminal card from the given terminal and the sets passed in by the caller. Every
 * action goes back through the callbacks, so the card keeps no state.
 */
package com.pridevo.xdlite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pridevo.xdlite.api.Terminal

/** 终端卡片：名称、楼栋与 MAC，附近标记，收藏，选择与连接/断开。 */
@Composable
internal fun TerminalCardContent(
    terminal: Terminal,
    favorites: Set<String>,
    onToggleFavorite: (Terminal) -> Unit,
    nearbyMacs: Set<String>,
    onSelect: (Terminal) -> Unit,
    onConnect: (Terminal) -> Unit,
    isConnected: Boolean,
) {
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title falls back to name when houseName is blank, and the line below always
            // shows name with the colon form of the MAC.
            Text(terminal.houseName.ifBlank { terminal.name }, Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            // The 附近 tag shows only when isNear(nearbyMacs, terminal) returns true.
            if (isNear(nearbyMacs, terminal)) {
                Text("附近", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            }
            TextButton(onClick = { onToggleFavorite(terminal) }) {
                // Favourites are keyed by guid, the same key that AppVm.toggleFavorite adds and
                // removes.
                Text(if (terminal.guid in favorites) "★ 已收藏" else "☆ 收藏")
            }
        }
        Text("${terminal.name} · ${terminal.macWithColons()}", style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { onSelect(terminal) }) { Text("选择") }
            // The label follows isConnected, but a click always calls onConnect, so the caller
            // decides whether to connect or disconnect.
            Button(onClick = { onConnect(terminal) }) { Text(if (isConnected) "断开" else "连接") }
        }
    }
}

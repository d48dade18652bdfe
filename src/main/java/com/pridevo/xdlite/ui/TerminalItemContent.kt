/*
 * Renders the terminal at index in items as a full-width card whose colour shows its state, and
 * passes the favourites, the nearby MAC set and the callbacks on to TerminalCardContent. Of the
 * two state flags, only isConnected is passed on, so the picked state shows only as colour.
 */
package com.pridevo.xdlite.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pridevo.xdlite.api.Terminal

@Composable
fun LazyItemScope.TerminalItemContent(
    items: List<Terminal>,
    index: Int,
    picked: Terminal?,
    connectedMac: String?,
    favorites: Set<String>,
    onToggleFavorite: (Terminal) -> Unit,
    nearbyMacs: Set<String>,
    onSelect: (Terminal) -> Unit,
    onConnect: (Terminal) -> Unit,
) {
    val terminal = items[index]
    val isPicked = picked?.guid == terminal.guid
    // Compares connectedMac with the colon form of the terminal MAC, ignoring case; a null
    // connectedMac gives false through the == true check.
    val isConnected = connectedMac?.equals(terminal.macWithColons(), ignoreCase = true) == true
    // Connected outranks picked, so a terminal that is both picked and connected gets
    // primaryContainer.
    val container = when {
        isConnected -> MaterialTheme.colorScheme.primaryContainer
        isPicked -> MaterialTheme.colorScheme.secondaryContainer
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = container),
    ) {
        TerminalCardContent(
            terminal = terminal,
            favorites = favorites,
            onToggleFavorite = onToggleFavorite,
            nearbyMacs = nearbyMacs,
            onSelect = onSelect,
            onConnect = onConnect,
            isConnected = isConnected,
        )
    }
}

/*
 * Renders the frame at index in items as a full-width card that holds FrameCardContent.
 */
package com.pridevo.xdlite.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pridevo.xdlite.protocol.FrameCodec

@Composable
fun LazyItemScope.FrameItemContent(items: List<FrameCodec.Frame>, index: Int) {
    // index must lie within items, or this lookup throws.
    val frame = items[index]
    Card(modifier = Modifier.fillMaxWidth()) {
        FrameCardContent(frame)
    }
}

/*
 * Draws one protocol frame as two text lines in its own column padded by 10 dp: a bold summary
 * header, then the payload bytes as monospace hex built by FrameCodec.toHex.
 */
package com.pridevo.xdlite.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridevo.xdlite.protocol.FrameCodec

@Composable
internal fun ColumnScope.FrameCardContent(frame: FrameCodec.Frame) {
    Column(Modifier.padding(10.dp)) {
        Text(
            "cmd 0x%02x · %s · %d 字节".format(
                frame.cmd,
                if (frame.isFromDevice) "设备→手机" else "手机→设备",
                frame.data.size,
            ),
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            FrameCodec.toHex(frame.data),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}

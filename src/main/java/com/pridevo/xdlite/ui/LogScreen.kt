/*
 * Renders a log viewer from the lines, file path, optional session id and clear callback passed in
 * by the caller. The chip selection filters the lines, and the list follows the newest entry. The
 * buttons call LogExporter and LogBus directly rather than working from the filtered list.
 */
package com.pridevo.xdlite.ui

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridevo.xdlite.log.LogBus
import com.pridevo.xdlite.log.LogExporter

/** 日志页：分享/保存/复制/清空；按级别筛选；默认指向最新。 */
@Composable
fun LogScreen(lines: List<LogBus.Line>, filePath: String, sessionId: String?, onClear: () -> Unit) {
    // The label string is also the filter key, so it must match both the chip labels and the when
    // branches. Any other value falls to the else branch and shows every line.
    var level by remember { mutableStateOf("全部") }
    val shown = remember(lines, level) {
        when (level) {
            "仅错误" -> lines.filter { it.level == 'E' }
            "关键" -> lines.filter { it.tag == "STEP" || it.level == 'W' || it.level == 'E' }
            else -> lines
        }
    }
    val listState = rememberLazyListState()
    val clipboard = LocalClipboardManager.current
    val ctx = LocalContext.current
    // Keyed on the filtered count, so it runs when lines arrive or a filter change alters the
    // size. The isNotEmpty guard prevents scrolling to index -1 after a clear.
    LaunchedEffect(shown.size) { if (shown.isNotEmpty()) listState.animateScrollToItem(shown.size - 1) }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        // 横向滚动的按钮行。
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Any exception from share is caught and shown as a long toast instead of escaping the
            // click handler.
            Button({ runCatching { LogExporter.share(ctx) }.onFailure { Toast.makeText(ctx, "分享失败：${it.message}", Toast.LENGTH_LONG).show() } }) { Text("分享") }
            OutlinedButton({
                // A null result is reported as a save failure, and otherwise the returned path is
                // shown.
                val p = LogExporter.saveToDownloads(ctx)
                Toast.makeText(ctx, if (p != null) "已保存到 $p" else "保存失败", Toast.LENGTH_LONG).show()
            }) { Text("保存") }
            // Copies the whole LogBus.dump() text, not the filtered lines on screen.
            OutlinedButton({ clipboard.setText(AnnotatedString(LogBus.dump())); Toast.makeText(ctx, "已复制到剪贴板", Toast.LENGTH_SHORT).show() }) { Text("复制") }
            OutlinedButton(onClear) { Text("清空") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("全部", "关键", "仅错误").forEach { l -> FilterChip(level == l, { level = l }, label = { Text(l) }) }
        }
        // The session prefix appears only when sessionId is non-null.
        Text((sessionId?.let { "当前会话 $it · " } ?: "") + "落盘：$filePath", style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(6.dp))
        LazyColumn(Modifier.fillMaxSize(), state = listState) {
            // Each row's color is picked by tag (ERR, STEP, WARN), not by the level character used
            // for filtering.
            items(shown) { l ->
                Text("${l.time} [${l.tag}] ${l.text}", fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                    color = when (l.tag) { "ERR" -> MaterialTheme.colorScheme.error; "STEP" -> MaterialTheme.colorScheme.primary; "WARN" -> MaterialTheme.colorScheme.tertiary; else -> MaterialTheme.colorScheme.onSurface })
            }
        }
    }
}

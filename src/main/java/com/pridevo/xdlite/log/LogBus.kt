/*
 * Collects log lines in a StateFlow that the UI reads. Once init has set the file, each line is
 * also appended to xdlite.log in the app's files directory; before init, lines are kept in memory
 * only.
 */
package com.pridevo.xdlite.log

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 应用日志：内存中的行（界面订阅）同时追加到 files/xdlite.log。 */
object LogBus {
    data class Line(val time: String, val tag: String, val text: String, val level: Char)

    private val _lines = MutableStateFlow<List<Line>>(emptyList())
    val lines: StateFlow<List<Line>> = _lines

    /** 当前打开的用水会话；null = 无。 */
    val session = MutableStateFlow<String?>(null)

    private var file: File? = null

    fun init(ctx: Context) {
        file = File(ctx.applicationContext.filesDir, "xdlite.log")
    }

    fun filePath(): String = file?.absolutePath ?: ""

    /** STEP 为流程步骤；WARN、ERR 分别记为 W、E 级，其余为 I。 */
    fun log(tag: String, text: String) {
        val level = when (tag) { "WARN" -> 'W'; "ERR" -> 'E'; else -> 'I' }
        val line = Line(SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date()), tag, text, level)
        _lines.update { it + line }
        // The lock keeps appends from different threads whole, and runCatching keeps a file error
        // from reaching the caller.
        synchronized(this) { runCatching { file?.appendText(format(line) + "\n") } }
    }

    /**
     * Produces lines such as "08:30:00.123 W [WARN] text".
     */
    private fun format(l: Line) = "${l.time} ${l.level} [${l.tag}] ${l.text}"

    fun dump(): String = _lines.value.joinToString("\n") { format(it) }

    fun clear() {
        _lines.value = emptyList()
        synchronized(this) { runCatching { file?.writeText("") } }
    }
}

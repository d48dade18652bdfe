/*
 * Exports the log text from LogBus.dump, either through a share chooser or as a timestamped file.
 */
package com.pridevo.xdlite.log

import android.content.Context
import android.content.Intent
import android.os.Environment
import java.io.File

/** 把日志分享出去，或存到本应用的 Downloads 目录。 */
object LogExporter {
    fun share(ctx: Context) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, LogBus.dump())
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
        ctx.startActivity(Intent.createChooser(send, "分享日志").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** 返回保存的路径；失败时 null。 */
    fun saveToDownloads(ctx: Context): String? = runCatching {
        // getExternalFilesDir may return null when shared storage is unavailable. The !! then
        // throws, and runCatching turns that into a null result.
        val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        File(dir, "xdlite-${System.currentTimeMillis()}.log").apply { writeText(LogBus.dump()) }.absolutePath
    }.getOrNull()
}

/*
 * Sends JSON requests over HttpURLConnection and turns each reply into a Result holding the parsed
 * JSON tree; login posts phone and password and decodes the reply into a token with an optional
 * expiry. call runs on the IO dispatcher, logs every failure through LogBus, and is shared with
 * Repo, which adds the stored token.
 */
package com.pridevo.xdlite.api

import com.pridevo.xdlite.log.LogBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** 账号登录；[call] 是 Repo 与这里共用的 JSON-over-HTTP 调用。 */
class AuthApi(private val baseUrl: () -> String) {
    /** 服务端要求图形验证码时的题面（目前服务端不下发）。 */
    class Captcha

    @Serializable
    data class Login(val token: String, val expireAt: Long? = null)

    suspend fun login(phone: String, password: String): Result<Login> =
        call(baseUrl(), "login", null, JsonObject(mapOf("phone" to JsonPrimitive(phone), "password" to JsonPrimitive(password))))
            .mapCatching { json.decodeFromJsonElement(Login.serializer(), it) }

    companion object {
        /**
         * ignoreUnknownKeys lets the serializers skip reply fields that the data classes do not
         * declare; Repo imports this same instance.
         */
        val json = Json { ignoreUnknownKeys = true }

        /** GET（body 为 null）或 POST；非 200 时以服务端的 msg 失败（401 为 SecurityException）。 */
        suspend fun call(base: String, path: String, token: String?, body: JsonObject? = null): Result<JsonElement> =
            withContext(Dispatchers.IO) {
                runCatching {
                    // Trimming trailing slashes from base means a base with or without a final "/"
                    // both give exactly one slash before path.
                    val conn = URL(base.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
                    conn.connectTimeout = 5000
                    conn.readTimeout = 10000
                    if (token != null) conn.setRequestProperty("token", token)
                    if (body != null) {
                        conn.requestMethod = "POST"
                        conn.doOutput = true
                        conn.setRequestProperty("Content-Type", "application/json")
                        conn.outputStream.use { it.write(body.toString().toByteArray()) }
                    }
                    val ok = conn.responseCode == 200
                    // On a non-200 status the body comes from errorStream, which may be null, and
                    // the text then becomes empty.
                    val text = (if (ok) conn.inputStream else conn.errorStream)?.use { it.reader().readText() }.orEmpty()
                    if (!ok) {
                        // msg is read only when the error body parses as a JSON object with that
                        // field; otherwise the text falls back to the status, e.g. "HTTP 500".
                        val msg = runCatching { json.parseToJsonElement(text).jsonObject["msg"]?.jsonPrimitive?.content }.getOrNull()
                        val text = msg ?: "HTTP ${conn.responseCode}"
                        // AppVm.refresh treats a SecurityException as a rejected token and logs
                        // out, so only 401 may map to it; every other status raises IOException.
                        throw if (conn.responseCode == 401) SecurityException(text) else IOException(text)
                    }
                    json.parseToJsonElement(text)
                }.onFailure { LogBus.log("ERR", "$path 失败：${it.message}") }
            }
    }
}

/*
 * Keeps settings in one private SharedPreferences file. Each property reads its key on every get
 * and writes through put on every set. put chooses the typed setter from the value's type and
 * removes the key when the value is null.
 */
package com.pridevo.xdlite.data

import android.content.Context
import com.pridevo.xdlite.R

/** 本机设置：token 与到期时间、手机号、root 密钥、两种计量校准、收藏、只看附近、服务端地址。 */
class Store(ctx: Context) {
    private val sp = ctx.getSharedPreferences("xdlite", Context.MODE_PRIVATE)
    private val defaultBaseUrl = ctx.getString(R.string.base_url)

    /**
     * The inner apply is Kotlin's scope function; the outer one is Editor.apply, which saves
     * asynchronously.
     */
    private fun put(key: String, value: Any?) = sp.edit().apply {
        when (value) {
            null -> remove(key)
            is Long -> putLong(key, value)
            is Boolean -> putBoolean(key, value)
            is Set<*> -> putStringSet(key, value.map { it.toString() }.toSet())
            else -> putString(key, value.toString())
        }
    }.apply()

    var token: String
        get() = sp.getString("token", "")!!
        set(v) = put("token", v)
    var tokenExpireAt: Long?
        get() = if (sp.contains("tokenExpireAt")) sp.getLong("tokenExpireAt", 0) else null
        set(v) = put("tokenExpireAt", v)
    var phone: String
        get() = sp.getString("phone", "")!!
        set(v) = put("phone", v)
    var suKey: String
        get() = sp.getString("suKey", "")!!
        set(v) = put("suKey", v)
    var mlPerPulse: Double
        get() = sp.getString("mlPerPulse", null)?.toDoubleOrNull() ?: 7.0
        set(v) = put("mlPerPulse", v)
    var mlPerPulseShower: Double
        get() = sp.getString("mlPerPulseShower", null)?.toDoubleOrNull() ?: 30.0
        set(v) = put("mlPerPulseShower", v)
    var favorites: Set<String>
        get() = sp.getStringSet("favorites", emptySet())!!.toSet()
        set(v) = put("favorites", v)
    var onlyNearby: Boolean
        get() = sp.getBoolean("onlyNearby", true)
        set(v) = put("onlyNearby", v)
    var baseUrl: String
        get() = sp.getString("baseUrl", null) ?: defaultBaseUrl
        set(v) = put("baseUrl", v)
}

/*
 * Shows two ways to sign in and passes the raw input to the caller's callbacks; the screen
 * remembers only its own field text. The token path also parses an optional expiry and blocks
 * submission while that text is present but unparsable. passwordBusy and busy disable the two
 * buttons separately.
 */
package com.pridevo.xdlite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale

/** 登录页：手机号 + 密码，或粘贴 token（到期时间可留空 = 未知）。 */
@Composable
fun LoginScreen(
    busy: Boolean,
    onTokenLogin: (String, Long?) -> Unit,
    onPasswordLogin: (String, String) -> Unit,
    passwordBusy: Boolean,
) {
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var token by remember { mutableStateOf("") }
    var expire by remember { mutableStateOf("") }
    // 与「我的」页显示的格式相同；填了却解析不了时不提交
    val expireAt = runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).apply { isLenient = false }.parse(expire.trim())!!.time }.getOrNull()
    // Only non-blank text that fails to parse is an error; blank means no expiry.
    val expireBad = expire.isNotBlank() && expireAt == null

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("登录", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The phone keyboard type only changes which keys are offered; no format check is done
        // here.
        OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("手机号") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("密码") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        // Inputs go out untrimmed. AppVm.loginWithPassword rejects blank values and trims the
        // phone.
        Button({ onPasswordLogin(phone, password) }, Modifier.fillMaxWidth(), enabled = !passwordBusy) {
            Text(if (passwordBusy) "登录中…" else "密码登录")
        }
        HorizontalDivider()
        OutlinedTextField(token, { token = it }, Modifier.fillMaxWidth(), label = { Text("token") }, singleLine = true)
        OutlinedTextField(expire, { expire = it }, Modifier.fillMaxWidth(), label = { Text("到期时间（yyyy-MM-dd HH:mm，可留空）") },
            singleLine = true, isError = expireBad,
            supportingText = { if (expireBad) Text("格式应为 2026-12-31 23:59") })
        // Passes the parsed milliseconds or null. AppVm.loginWithToken still rejects a blank token
        // or a time that has already passed.
        OutlinedButton({ onTokenLogin(token, expireAt) }, Modifier.fillMaxWidth(), enabled = !busy && !expireBad) { Text("用 token 登录") }
    }
}

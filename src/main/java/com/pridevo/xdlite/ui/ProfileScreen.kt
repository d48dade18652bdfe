/*
 * Renders a scrollable profile page with four cards: the user's alias and phone, per-service water
 * calibration, token expiry, and a root key field, followed by a logout button. Every value comes
 * in as a parameter, and every change leaves through a callback. The screen keeps only local text
 * drafts, which are seeded from the parameters and handed to the matching save callback when a
 * button is pressed. Typing and preset buttons change only the drafts, so nothing is persisted
 * until Save is tapped.
 */
package com.pridevo.xdlite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The defaults let callers omit calibration and root key handling: the drafts then start at 7.0,
 * 30.0 and an empty key, and the save callbacks do nothing.
 */
@Composable
fun ProfileScreen(
    phone: String,
    alias: String,
    tokenExpiresAt: Long?,
    onLogout: () -> Unit,
    initialRootKey: String = "",
    onRootKeySave: (String) -> Unit = {},
    mlPerPulse: Double = 7.0,
    onSaveMlPerPulse: (Double) -> Unit = {},
    mlPerPulseShower: Double = 30.0,
    onSaveMlPerPulseShower: (Double) -> Unit = {},
) {
    // Keying remember on the incoming value resets the draft whenever the caller passes a new
    // value, which drops any unsaved edits; otherwise the draft survives recomposition.
    var rootKey by remember(initialRootKey) { mutableStateOf(initialRootKey) }
    // The draft starts as the Double's toString, so 7.0 shows as "7.0" rather than "7".
    var boilerDraft by remember(mlPerPulse) { mutableStateOf(mlPerPulse.toString()) }
    var showerDraft by remember(mlPerPulseShower) { mutableStateOf(mlPerPulseShower.toString()) }
    // The value goes to Date(Long), so it is read as epoch milliseconds and formatted in the
    // device's default time zone; a null expiry shows the fallback text instead of a date.
    val expText = tokenExpiresAt?.let {
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(it))
    } ?: "未知"

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                // A blank or whitespace-only alias falls back to a generic label instead of an
                // empty title.
                Text(
                    alias.ifBlank { "同学" },
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                // The phone line appears only under a real alias that does not already contain the
                // number, so a blank alias shows no phone at all, and an alias such as "user
                // 138..." is not followed by a duplicate.
                if (alias.isNotBlank() && !alias.contains(phone)) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(phone, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("计量校准", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    "两类服务费率不同，分开换算（设备 1 脉冲 = 0.001 元）：\n" +
                        "· 洗浴：官方 33 厘/升 = 0.033 元/升 → 约 30ml/脉冲\n" +
                        "· 开水器：官方按 0.03 元/升 估，实测约 7ml/脉冲，可自行校准",
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(modifier = Modifier.height(10.dp))
                // The bathing rate: edits showerDraft and saves through onSaveMlPerPulseShower.
                OutlinedTextField(
                    value = showerDraft,
                    onValueChange = { showerDraft = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("洗浴速率（ml/脉冲，默认 30）") },
                    supportingText = {
                        val v = showerDraft.toDoubleOrNull() ?: 0.0
                        if (v <= 0) Text("请输入正数", color = MaterialTheme.colorScheme.error)
                        else Text(String.format("1 元 ≈ %.1f 升（官方 0.033 元/升 ≈ 30 升/元）", v))
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The preset button only rewrites the draft; the value is not saved until Save
                    // is pressed.
                    OutlinedButton(onClick = { showerDraft = "30.0" }) { Text("按官方 30") }
                    // Unparsable text is sent as 0.0, the same value the field marks as an error;
                    // this screen does not block the call.
                    Button(onClick = { onSaveMlPerPulseShower(showerDraft.toDoubleOrNull() ?: 0.0) }) {
                        Text("保存")
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))
                HorizontalDivider()
                Spacer(modifier = Modifier.height(12.dp))

                // The water-boiler rate: edits boilerDraft and saves through onSaveMlPerPulse.
                OutlinedTextField(
                    value = boilerDraft,
                    onValueChange = { boilerDraft = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("开水器（ml/脉冲，默认 7，可校准）") },
                    supportingText = {
                        val v = boilerDraft.toDoubleOrNull() ?: 0.0
                        if (v <= 0) Text("请输入正数", color = MaterialTheme.colorScheme.error)
                        else Text(String.format("0.03 元 ≈ %.2f 升 · 1 元 ≈ %.1f 升", 30.0 * v / 1000.0, v))
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each preset sets the draft to n.toString(), for example "10.0", while its
                    // label drops the decimals through "%.0f".
                    listOf(7.0, 10.0, 20.0).forEach { n ->
                        OutlinedButton(onClick = { boilerDraft = n.toString() }) { Text(String.format("%.0f", n)) }
                    }
                    // As with the bathing rate, text that does not parse is passed to the callback
                    // as 0.0.
                    Button(onClick = { onSaveMlPerPulse(boilerDraft.toDoubleOrNull() ?: 0.0) }) {
                        Text("保存")
                    }
                }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("会话", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.height(8.dp))
                HorizontalDivider()
                Spacer(modifier = Modifier.height(8.dp))
                Text("token 到期：$expText", style = MaterialTheme.typography.bodyMedium)
                Spacer(modifier = Modifier.height(6.dp))
                Text("token 等同账号密码，请勿分享。", style = MaterialTheme.typography.bodySmall)
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("高级：官方 App 兜底支付", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    "支付宝已可在本 App 内直接支付；微信若失败，可用「一键支付」驱动官方「校钉」完成（需要无障碍服务；若填了 root 密钥则用 root 方式）。",
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(modifier = Modifier.height(10.dp))
                OutlinedTextField(
                    value = rootKey,
                    onValueChange = { rootKey = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("ROOT 密钥（可留空）") },
                    singleLine = true,
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Only the trimmed key is saved; surrounding spaces stay in the local draft until
                // initialRootKey changes and resets it.
                OutlinedButton(onClick = { onRootKeySave(rootKey.trim()) }) { Text("保存密钥") }
            }
        }

        // The logout action is passed straight to the button, so the screen adds no confirmation
        // step and changes no state of its own.
        Button(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("退出登录") }

        Spacer(modifier = Modifier.height(8.dp))
        Text(
            "校钉 Lite · 非官方客户端\n只调用你自己账号的接口，不改计费、不伪造用量。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(modifier = Modifier.height(24.dp))
    }
}

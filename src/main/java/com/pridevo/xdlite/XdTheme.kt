package com.pridevo.xdlite

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** 应用主题：Material 3 浅色配色。 */
@Composable
fun XdTheme(content: @Composable () -> Unit) = MaterialTheme(colorScheme = lightColorScheme(), content = content)

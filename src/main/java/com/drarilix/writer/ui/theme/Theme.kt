/*
 * Defines the app's fixed green-and-paper palette and its text styles, then applies them through
 * MaterialTheme so composables inside WriterTheme read colors and type from MaterialTheme.
 * parseColor separately turns stored color strings into Compose colors.
 */
package com.drarilix.writer.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// ---- 品牌色板 ----
val Brand = Color(0xFF1F7A5C)
val BrandDeep = Color(0xFF12513C)
val BrandSoft = Color(0xFFE4F1EB)
val Paper = Color(0xFFF7F6F2)
val CardWhite = Color(0xFFFFFFFF)
val Ink = Color(0xFF1E2420)
val InkSoft = Color(0xFF78817A)
val Line = Color(0xFFE6E9E4)
val Gold = Color(0xFFB8860B)
val Danger = Color(0xFFB3261E)

/**
 * Default fallback for parseColor when a string is null, blank or unparseable.
 */
val CoverDefault = Color(0xFF2EB67D)

/**
 * Only this light scheme exists, and WriterTheme uses it unconditionally, whatever the system
 * dark-mode setting is.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = Brand,
    onPrimary = Color.White,
    primaryContainer = BrandSoft,
    onPrimaryContainer = Color(0xFF0B3327),
    secondary = Gold,
    onSecondary = Color.White,
    background = Paper,
    onBackground = Ink,
    surface = CardWhite,
    onSurface = Ink,
    surfaceVariant = Color(0xFFEDF2EE),
    onSurfaceVariant = InkSoft,
    error = Danger,
    outline = Line,
)

/**
 * Text styles not set here keep the Material 3 defaults. Only headlineMedium uses a serif font
 * family.
 */
private val AppTypography = Typography(
    headlineMedium = TextStyle(
        fontFamily = FontFamily.Serif,
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 32.sp,
    ),
    titleLarge = TextStyle(
        fontSize = 19.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 26.sp,
    ),
    titleMedium = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 22.sp,
    ),
    bodyLarge = TextStyle(
        fontSize = 16.sp,
        lineHeight = 26.sp,
    ),
    bodyMedium = TextStyle(
        fontSize = 14.sp,
        lineHeight = 22.sp,
    ),
    labelLarge = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
    ),
)

@Composable
fun WriterTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColors,
        typography = AppTypography,
        content = content,
    )
}

/** 将 "#RRGGBB" 等颜色字符串解析为 Compose 颜色，为空或解析失败则给默认色 */
fun parseColor(hex: String?, fallback: Color = CoverDefault): Color =
    if (hex.isNullOrBlank()) fallback else runCatching {
        // Android's parser accepts forms like "#RRGGBB" and "#AARRGGBB" and throws on anything
        // else, which runCatching turns into the fallback. The ARGB int keeps alpha, so "#1F7A5C"
        // becomes opaque 0xFF1F7A5C.
        Color(android.graphics.Color.parseColor(hex))
    }.getOrDefault(fallback)

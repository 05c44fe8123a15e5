/*
 * Defines brand and status colour tokens, fixed light and dark Material 3 colour schemes, and a
 * composable theme wrapper. The wrapper reads the system dark-mode setting and picks one scheme,
 * then hands it to MaterialTheme around the given content.
 */
package com.torvavia.erp.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

// Brand and status colour tokens.
val Brand = Color(0xFF2563EB)
val BrandContainer = Color(0xFFDCE7FB)
val Teal = Color(0xFF0D9488)
val Good = Color(0xFF16A34A)
val Warn = Color(0xFFF59E0B)
val Bad = Color(0xFFDC2626)

/**
 * Brand is the primary colour and Bad is the error colour here, so editing those tokens recolours
 * the light scheme. Roles not listed keep the lightColorScheme defaults.
 */
private val LightScheme = lightColorScheme(
  primary = Brand,
  onPrimary = Color.White,
  primaryContainer = BrandContainer,
  onPrimaryContainer = Color(0xFF0C2C66),
  secondary = Teal,
  onSecondary = Color.White,
  background = Color(0xFFF6F8FB),
  onBackground = Color(0xFF0F2440),
  surface = Color.White,
  onSurface = Color(0xFF0F2440),
  surfaceVariant = Color(0xFFEEF2F8),
  onSurfaceVariant = Color(0xFF5B6B80),
  error = Bad,
  outline = Color(0xFFCBD5E1),
  outlineVariant = Color(0xFFE6EBF2),
)

/**
 * Uses its own literal colours rather than the tokens, so token edits do not reach the dark
 * scheme.
 */
private val DarkScheme = darkColorScheme(
  primary = Color(0xFF7CA8F8),
  onPrimary = Color(0xFF06204A),
  primaryContainer = Color(0xFF1D4ED8),
  onPrimaryContainer = Color(0xFFEAF1FF),
  secondary = Color(0xFF5EEAD4),
  onSecondary = Color(0xFF04141F),
  background = Color(0xFF0E1726),
  onBackground = Color(0xFFE7EEF9),
  surface = Color(0xFF152339),
  onSurface = Color(0xFFE7EEF9),
  surfaceVariant = Color(0xFF1E3052),
  onSurfaceVariant = Color(0xFF9FB2CE),
  error = Color(0xFFFF6B6B),
  outline = Color(0xFF38507A),
  outlineVariant = Color(0xFF2A3F63),
)

@Composable
fun FiniteErpTheme(
  dynamicColor: Boolean = true,
  content: @Composable () -> Unit,
) {
  val dark = isSystemInDarkTheme()
  val ctx = LocalContext.current
  val scheme = when {
    // The dynamic branch is checked first. Below API 31 the fixed schemes are used even when
    // dynamicColor is true. For example, API 30 in dark mode gives DarkScheme.
    dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
      if (dark) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
    dark -> DarkScheme
    else -> LightScheme
  }
  MaterialTheme(colorScheme = scheme, content = content)
}

/*
 * Builds one light Material 3 colour scheme from the palette and applies it, together with the
 * shared typography, to any composable content wrapped in the app theme.
 */
package hk.edu.alrolio.adminplatform.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Primary, secondary and tertiary all use the same accent and container colours, so those roles
 * look identical; any role not named here keeps its lightColorScheme default.
 */
private val AppColorScheme = lightColorScheme(
    primary = TealAccent,
    onPrimary = Color.White,
    primaryContainer = OceanBlueLight,
    onPrimaryContainer = TextPrimary,
    secondary = TealAccent,
    onSecondary = Color.White,
    secondaryContainer = OceanBlueLight,
    onSecondaryContainer = TextPrimary,
    tertiary = TealAccent,
    tertiaryContainer = OceanBlueLight,
    onTertiaryContainer = TextPrimary,
    background = OceanBlue,
    onBackground = TextPrimary,
    surface = SurfaceDark,
    onSurface = TextPrimary,
    surfaceVariant = OceanBlueLight,
    onSurfaceVariant = TextSecondary,
    error = ErrorRed,
    onError = Color.White,
    outline = AppBorder,
    outlineVariant = AppBorder,
)

@Composable
fun TTCAppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = AppColorScheme,
        typography = typography,
        content = content,
    )
}

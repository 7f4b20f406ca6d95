/*
 * Declares the app's fixed palette as fully opaque ARGB colours, which the theme file maps onto
 * Material 3 colour roles.
 */
package hk.edu.alrolio.adminplatform.ui.theme

import androidx.compose.ui.graphics.Color

val OceanBlue = Color(0xFFF6F8FB)
val OceanBlueLight = Color(0xFFEEF2F8)
val TealAccent = Color(0xFF1A61D1)
val SkyAccent = Color(0xFF1859BC)
val SurfaceGlass = Color(0xFFFFFFFF)
/**
 * Supplies the colour scheme's surface role.
 */
val SurfaceDark = Color(0xFFFFFFFF)
val TextPrimary = Color(0xFF131B29)
val TextSecondary = Color(0xFF576378)
val AppBorder = Color(0xFFD1D9E6)
val SuccessGreen = Color(0xFF2EB67D)
val WarningOrange = Color(0xFFEEA44B)
val ErrorRed = Color(0xFFD85656)


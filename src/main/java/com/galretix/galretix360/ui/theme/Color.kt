/*
 * Holds the fixed ARGB brand colors that the light and dark Material color schemes in Theme.kt are
 * built from.
 */
package com.galretix.galretix360.ui.theme

import androidx.compose.ui.graphics.Color

val ArcPrimary = Color(0xFF1F4FFF)
val ArcPrimaryDark = Color(0xFF9DB3FF)
val ArcSecondary = Color(0xFF00A6B8)
val ArcTertiary = Color(0xFF7C3AED)
val ArcBackground = Color(0xFFF7F9FC)
val ArcSurface = Color(0xFFFFFFFF)
val ArcDarkBackground = Color(0xFF0B1020)
val ArcDarkSurface = Color(0xFF111827)

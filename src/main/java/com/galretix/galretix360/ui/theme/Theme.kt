/*
 * Wraps Compose content in a MaterialTheme whose colors are either drawn from the system wallpaper
 * on Android 12 and later or taken from one of two fixed schemes picked by dark mode. The
 * typography is always the Typography value from Type.kt.
 */
package com.galretix.galretix360.ui.theme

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

/**
 * Roles not named here, such as the on-colors for background and surface, keep the Material3 dark
 * defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = ArcPrimaryDark,
    primaryContainer = Color(0xFF13214F),
    onPrimaryContainer = Color(0xFFE8EDFF),
    secondary = ArcSecondary,
    tertiary = ArcTertiary,
    background = ArcDarkBackground,
    surface = ArcDarkSurface,
)

private val LightColorScheme = lightColorScheme(
    primary = ArcPrimary,
    primaryContainer = Color(0xFFE8EDFF),
    onPrimaryContainer = Color(0xFF101936),
    secondary = ArcSecondary,
    tertiary = ArcTertiary,
    background = ArcBackground,
    surface = ArcSurface,
)

/**
 * dynamicColor defaults to false, so callers get the fixed brand schemes unless they opt in.
 */
@Composable
fun RicohThetaControllerTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic color schemes need API 31 (S). On older devices this branch is skipped even when
        // dynamicColor is true, and the choice falls through to the fixed schemes.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}

package swiss.cybetower.connect.desktop.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * A Material3 green palette. The caller's `dark` flag decides the scheme.
 */
@Composable
fun ConnectTheme(dark: Boolean, textScale: Float = 1f, content: @Composable () -> Unit) {
    // Scale text via the Density font-scale. Multiplying the current font scale keeps a large
    // system setting intact too.
    val base = LocalDensity.current
    // Only fontScale changes, so sp text grows while dp sizes stay the same. For example, a system
    // scale of 1.25 times a textScale of 1.2 gives 1.5.
    CompositionLocalProvider(
        LocalDensity provides Density(
            base.density,
            base.fontScale * textScale,
        ),
    ) { MaterialTheme(colorScheme = if (dark) Dark else Light, content = content) }
}

/**
 * Greens: [Green] as `primary` in light mode, a light green tint for containers and surfaces,
 * and [GreenSoft] as `primary` in dark mode.
 */
private val Green = Color(0xFF4C794D)
private val GreenDark = Color(0xFF3A5C3B)      // darker mid-green base
/**
 * GreenDeep is the text colour on tinted areas in light mode and onPrimary in dark mode.
 */
private val GreenDeep = Color(0xFF24391F)
private val GreenTint = Color(0xFFEEF3EE)
private val GreenSoft = Color(0xFF9CC79B)      // light green lifted readable on dark
private val Fg = Color(0xFF1E2620)

/**
 * Roles not listed keep the lightColorScheme defaults. GreenTint backs primaryContainer,
 * surfaceContainer and surfaceVariant, so those areas look alike.
 */
private val Light = lightColorScheme(
    primary = Green,
    onPrimary = Color.White,
    primaryContainer = GreenTint,
    onPrimaryContainer = GreenDeep,
    secondary = GreenDark,
    tertiary = Color(0xFFB7791F),
    background = Color(0xFFF6F7F6),
    onBackground = Fg,
    surface = Color.White,
    surfaceContainer = GreenTint,
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFF1F4F1),
    surfaceContainerHigh = Color(0xFFE4ECE4),
    surfaceContainerHighest = Color(0xFFDCE6DC),
    onSurface = Fg,
    surfaceVariant = GreenTint,
    onSurfaceVariant = GreenDeep,
    outline = Color(0xFF9AA39A),
)

/**
 * onBackground, onSurface and onSurfaceVariant are left unset here, so they take the
 * darkColorScheme defaults rather than green tones.
 */
private val Dark = darkColorScheme(
    primary = GreenSoft,
    onPrimary = GreenDeep,
    primaryContainer = GreenDark,
    onPrimaryContainer = GreenTint,
    secondary = GreenSoft,
    tertiary = Color(0xFFF3D675),
    background = Color(0xFF16211A),
    surface = Color(0xFF1E2A21),
    surfaceContainer = Color(0xFF1E2A21),
    surfaceContainerLowest = Color(0xFF111A14),
    surfaceContainerLow = Color(0xFF1A241C),
    surfaceContainerHigh = Color(0xFF26342A),
    surfaceContainerHighest = Color(0xFF2E3F33),
    surfaceVariant = Color(0xFF2A3A2D),
    outline = Color(0xFF6F7E71),
)

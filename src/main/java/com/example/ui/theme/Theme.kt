/*
 * Turns the palette into a light and a dark Material 3 color scheme and a shared set of corner
 * shapes, and installs them through SpendlesTheme. A caller wraps its UI in SpendlesTheme, which
 * picks a scheme from the darkTheme flag. It passes that scheme, the shapes and typography to
 * MaterialTheme, and descendants read them from there. Both schemes are private, so SpendlesTheme
 * is the only route to them.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * A near-black primary on white makes filled controls dark. The container roles climb from white
 * (Lowest) through the canvas (Low) and soft gray to SoftGrayHigh (High).
 */
private val SpendlesLightColorScheme = lightColorScheme(
    primary = ObsidianInk,
    onPrimary = PureWhiteSurface,
    primaryContainer = SilverChipFill,
    onPrimaryContainer = ObsidianInk,
    secondary = CharcoalGraphite,
    onSecondary = PureWhiteSurface,
    secondaryContainer = SoftGraySurface,
    onSecondaryContainer = CharcoalGraphite,
    tertiary = MutedSlate,
    onTertiary = PureWhiteSurface,
    tertiaryContainer = SoftGrayHigh,
    onTertiaryContainer = ObsidianInk,
    error = CrimsonAlert,
    onError = PureWhiteSurface,
    errorContainer = SoftRoseContainer,
    onErrorContainer = DeepCrimsonText,
    background = AlabasterCanvas,
    onBackground = ObsidianInk,
    surface = PureWhiteSurface,
    onSurface = ObsidianInk,
    surfaceVariant = SoftGraySurface,
    onSurfaceVariant = MutedSlate,
    outline = SilverBorder,
    outlineVariant = SilverBorder,
    surfaceContainer = SoftGraySurface,
    surfaceContainerHigh = SoftGrayHigh,
    surfaceContainerLow = AlabasterCanvas,
    surfaceContainerLowest = PureWhiteSurface
)

/**
 * Mirrors the light scheme, except that secondary and tertiary share PaleSilverText. The container
 * roles run MidnightCanvas, ObsidianCardSurface, ObsidianCardHigh and DarkSilverBorder from Lowest
 * to High.
 */
private val SpendlesDarkColorScheme = darkColorScheme(
    primary = CrispSnowInk,
    onPrimary = MidnightCanvas,
    primaryContainer = CharcoalChipDark,
    onPrimaryContainer = CrispSnowInk,
    secondary = PaleSilverText,
    onSecondary = MidnightCanvas,
    secondaryContainer = ObsidianCardHigh,
    onSecondaryContainer = CrispSnowInk,
    tertiary = PaleSilverText,
    onTertiary = MidnightCanvas,
    tertiaryContainer = DarkSilverBorder,
    onTertiaryContainer = CrispSnowInk,
    error = SoftCoralDark,
    onError = MidnightCanvas,
    errorContainer = DarkCrimsonContainer,
    onErrorContainer = SoftCoralDark,
    background = MidnightCanvas,
    onBackground = CrispSnowInk,
    surface = ObsidianCardSurface,
    onSurface = CrispSnowInk,
    surfaceVariant = ObsidianCardHigh,
    onSurfaceVariant = PaleSilverText,
    outline = DarkSilverBorder,
    outlineVariant = DarkSilverBorder,
    surfaceContainer = ObsidianCardHigh,
    surfaceContainerHigh = DarkSilverBorder,
    surfaceContainerLow = ObsidianCardSurface,
    surfaceContainerLowest = MidnightCanvas
)

/**
 * Radii grow 8, 10, 12 and 16 dp from small to extraLarge; extraSmall keeps the Material default.
 */
val SpendlesShapes = Shapes(
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(10.dp),
    large = RoundedCornerShape(12.dp),
    extraLarge = RoundedCornerShape(16.dp)
)

@Composable
fun SpendlesTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // With the default argument the choice follows the system dark-mode setting and is made again
    // on each recomposition.
    val colorScheme = if (darkTheme) SpendlesDarkColorScheme else SpendlesLightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        shapes = SpendlesShapes,
        typography = typography,
        content = content
    )
}

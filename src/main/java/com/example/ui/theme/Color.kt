/*
 * Fixed palette of colors in three groups: a light set, a dark set and category accents; Theme.kt
 * maps the first two onto Material color roles.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val AlabasterCanvas = Color(0xFFFAFAFB)
val PureWhiteSurface = Color(0xFFFFFFFF)
val SoftGraySurface = Color(0xFFF3F4F6)
val SoftGrayHigh = Color(0xFFE5E7EB)
val SilverBorder = Color(0xFFD6DBE2)
val ObsidianInk = Color(0xFF141619)
val CharcoalGraphite = Color(0xFF374151)
val MutedSlate = Color(0xFF6B7280)
val SilverChipFill = Color(0xFFEBEEF2)
val CrimsonAlert = Color(0xFFC81E1E)
val SoftRoseContainer = Color(0xFFFEE2E2)
val DeepCrimsonText = Color(0xFF7F1D1D)

/**
 * Dark counterparts of the light set above, used only by the dark scheme.
 */
val MidnightCanvas = Color(0xFF0C0E11)
val ObsidianCardSurface = Color(0xFF14171C)
val ObsidianCardHigh = Color(0xFF1D2128)
val DarkSilverBorder = Color(0xFF2B303A)
/**
 * Same value as SoftGraySurface, which the light scheme uses as a container fill; here it serves
 * as the dark scheme's text and primary color.
 */
val CrispSnowInk = Color(0xFFF3F4F6)
val PaleSilverText = Color(0xFF9CA3AF)
val CharcoalChipDark = Color(0xFF232832)
val SoftCoralDark = Color(0xFFF87171)
val DarkCrimsonContainer = Color(0xFF451919)

// Category colors
val CategoryBillsBlue = Color(0xFF2563EB)
val CategoryFoodGreen = Color(0xFF16A34A)
val CategoryItemsOrange = Color(0xFFEA580C)
val CategoryLeisureMagenta = Color(0xFFD91B79)
val CategoryAccountLightTeal = Color(0xFF2CC5B8)
val CategoryPaymentPurple = Color(0xFF7C3AED)
val CategoryBankDarkTeal = Color(0xFF0F5E59)

package com.example.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Position fields are fractions of the available area; width and height are dp.
 */
private data class ConfettiParticle(
    val xFraction: Float,
    val startYFraction: Float,
    val speedFactor: Float,
    val driftAmplitude: Float,
    val driftFrequency: Float,
    val initialRotation: Float,
    val spinSpeed: Float,
    val widthDp: Float,
    val heightDp: Float,
    val color: Color,
    val isCircle: Boolean
)

package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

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

private val confettiColors = listOf(
    Color(0xFFE57373), Color(0xFFFFD54F), Color(0xFF81C784), Color(0xFF64B5F6), Color(0xFFBA68C8),
)

/** How long the confetti falls before the event is consumed. */
private const val CONFETTI_MILLIS = 2600

/**
 * Falling confetti over the whole window with the reached goal's title, shown while [event] is
 * non-null. After one fall it calls [onConsumed] once, which clears the event. It takes no
 * touches, so the screen under it stays usable.
 */
@Composable
fun ConfettiCelebrationOverlay(
    event: String?,
    onConsumed: () -> Unit,
    modifier: Modifier = Modifier,
) {
    if (event == null) return
    val latestOnConsumed by rememberUpdatedState(onConsumed)
    // Keyed on the event, so a second goal reached later gets fresh pieces and a fresh fall.
    val particles = remember(event) {
        List(70) {
            ConfettiParticle(
                xFraction = Random.nextFloat(),
                // Pieces start above the top edge at staggered heights, so they enter one by one.
                startYFraction = -Random.nextFloat() * 0.5f,
                speedFactor = 0.9f + Random.nextFloat() * 0.7f,
                driftAmplitude = 6f + Random.nextFloat() * 18f,
                driftFrequency = 1f + Random.nextFloat() * 2f,
                initialRotation = Random.nextFloat() * 360f,
                spinSpeed = 180f + Random.nextFloat() * 540f,
                widthDp = 5f + Random.nextFloat() * 5f,
                heightDp = 8f + Random.nextFloat() * 6f,
                color = confettiColors[Random.nextInt(confettiColors.size)],
                isCircle = Random.nextInt(4) == 0,
            )
        }
    }
    val progress = remember(event) { Animatable(0f) }
    LaunchedEffect(event) {
        progress.animateTo(1f, tween(durationMillis = CONFETTI_MILLIS, easing = LinearEasing))
        latestOnConsumed()
    }

    Box(modifier = modifier.fillMaxSize().testTag("goal_confetti_overlay")) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val t = progress.value
            particles.forEach { p ->
                val drift = sin(t * p.driftFrequency * 2f * PI.toFloat()) * p.driftAmplitude.dp.toPx()
                val center = Offset(
                    p.xFraction * size.width + drift,
                    (p.startYFraction + t * p.speedFactor * 1.5f) * size.height,
                )
                val w = p.widthDp.dp.toPx()
                val h = p.heightDp.dp.toPx()
                if (p.isCircle) {
                    drawCircle(p.color, radius = w / 2f, center = center)
                } else {
                    rotate(p.initialRotation + p.spinSpeed * t, pivot = center) {
                        drawRect(p.color, topLeft = Offset(center.x - w / 2f, center.y - h / 2f), size = Size(w, h))
                    }
                }
            }
        }
        // A plain background rather than a Surface: a Surface would swallow taps on its area.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.92f), MaterialTheme.shapes.large)
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Goal reached!", style = MaterialTheme.typography.titleMedium)
            Text(event, style = MaterialTheme.typography.headlineSmall)
        }
    }
}

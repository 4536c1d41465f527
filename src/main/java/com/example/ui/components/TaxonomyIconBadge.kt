package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A class or category icon on a round tint of its accent colour, the badge in front of taxonomy
 * rows. The icon is decorative; the text beside it names the class.
 */
@Composable
fun TaxonomyIconBadge(
    icon: ImageVector,
    accent: Color,
    size: Dp = 24.dp,
    iconSize: Dp = 14.dp,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.size(size).background(accent.copy(alpha = 0.16f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = accent, modifier = Modifier.size(iconSize))
    }
}

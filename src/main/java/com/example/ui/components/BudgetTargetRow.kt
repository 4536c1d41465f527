/*
 * Draws one budget target as a horizontal row: an icon badge from its category, a weighted column
 * with the class name over the category title, an optional watched bell, then right-aligned
 * amounts. The outgoing amount always appears, while the incoming one shows only when positive.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.domain.BudgetTarget
import com.example.domain.formatMoney
import com.example.ui.theme.tabularAmountStyle

@Composable
internal fun BudgetTargetRow(item: BudgetTarget) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TaxonomyIconBadge(item.category.icon, item.category.color, size = 24.dp, iconSize = 13.dp)
        Spacer(Modifier.width(10.dp))
        // Weight 1 lets this column take the width left after the badge and amounts, which pushes
        // the bell and amounts to the row's end.
        Column(Modifier.weight(1f)) {
            Text(item.className, style = MaterialTheme.typography.titleSmall)
            Text(
                item.category.title,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The bell and its trailing 8dp gap are added together, so unwatched rows keep no leftover
        // spacing.
        if (item.isWatched) {
            Icon(
                Icons.Outlined.NotificationsActive,
                contentDescription = "Watched",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(8.dp))
        }
        Column(horizontalAlignment = Alignment.End) {
            // Reuses the shared tabular amount style but at the labelLarge font size.
            Text(
                "Out ${formatMoney(item.budgetOut)}",
                style = tabularAmountStyle.copy(fontSize = MaterialTheme.typography.labelLarge.fontSize)
            )
            // Zero or negative incoming budgets are hidden: with budgetIn 0.0, only the Out line
            // shows.
            if (item.budgetIn > 0.0) {
                Text(
                    "In ${formatMoney(item.budgetIn)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/*
 * Lists the app's destinations, each with a route string, a display label and a pair of icons for
 * its selected and unselected states. An entry gives its icons either as ImageVector values or as
 * drawable resource ids and leaves the other pair null, so code that draws an entry has to check
 * both.
 */
package com.example

import androidx.annotation.DrawableRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Savings
import androidx.compose.material.icons.outlined.Timeline
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Every parameter after label defaults to null, so an entry names only the icon pair it uses.
 */
internal enum class SpendlesDest(
    val route: String,
    val label: String,
    val selectedIcon: ImageVector? = null,
    val unselectedIcon: ImageVector? = null,
    @DrawableRes val selectedDrawableRes: Int? = null,
    @DrawableRes val unselectedDrawableRes: Int? = null
) {
    DASHBOARD("dashboard", "Home", Icons.Filled.Dashboard, Icons.Outlined.Dashboard),
    BUDGETS("budgets", "Budgets", Icons.Filled.Savings, Icons.Outlined.Savings),
    INSIGHTS("insights", "Insights", Icons.Filled.AutoAwesome, Icons.Outlined.AutoAwesome),
    FORESIGHT("foresight", "Foresight", Icons.Filled.Timeline, Icons.Outlined.Timeline),
    /**
     * Only this entry uses drawable resources, so both of its ImageVector fields stay null.
     */
    GOALS("goals", "Goals", selectedDrawableRes = R.drawable.ic_two_euro_coin_filled, unselectedDrawableRes = R.drawable.ic_two_euro_coin_outlined)
}

/*
 * Defines the fixed set of ledger categories, each with a display title, a theme color, a Material
 * icon and a flag for whether it counts as an expense. Two softer colors are worked out from the
 * base color, for backgrounds and icons. A category can be looked up from free text by its title.
 */
package com.example.domain

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.ui.theme.CategoryAccountLightTeal
import com.example.ui.theme.CategoryBankDarkTeal
import com.example.ui.theme.CategoryBillsBlue
import com.example.ui.theme.CategoryFoodGreen
import com.example.ui.theme.CategoryItemsOrange
import com.example.ui.theme.CategoryLeisureMagenta
import com.example.ui.theme.CategoryPaymentPurple

/**
 * isExpenseCategory defaults to true; only ACCOUNT and PAYMENT set it to false.
 */
enum class LedgerCategory(
    val title: String,
    val color: Color,
    val icon: ImageVector,
    val isExpenseCategory: Boolean = true
) {
    ACCOUNT(
        title = "Account",
        color = CategoryAccountLightTeal,
        icon = Icons.Outlined.AccountBalanceWallet,
        isExpenseCategory = false
    ),
    BANK(
        title = "Bank",
        color = CategoryBankDarkTeal,
        icon = Icons.Outlined.AccountBalance,
        isExpenseCategory = true
    ),
    BILLS(
        title = "Bills",
        color = CategoryBillsBlue,
        icon = Icons.AutoMirrored.Outlined.ReceiptLong,
        isExpenseCategory = true
    ),
    FOOD(
        title = "Food",
        color = CategoryFoodGreen,
        icon = Icons.Outlined.Restaurant,
        isExpenseCategory = true
    ),
    ITEMS(
        title = "Items",
        color = CategoryItemsOrange,
        icon = Icons.Outlined.ShoppingBag,
        isExpenseCategory = true
    ),
    LEISURE(
        title = "Leisure",
        color = CategoryLeisureMagenta,
        icon = Icons.Outlined.Explore,
        isExpenseCategory = true
    ),
    PAYMENT(
        title = "Payment",
        color = CategoryPaymentPurple,
        icon = Icons.Outlined.Payments,
        isExpenseCategory = false
    );

    /**
     * Keeps the base color at 13% opacity for a faint tint, and builds it again on each read.
     */
    val softBackgroundColor: Color
        get() = color.copy(alpha = 0.13f)

    /**
     * Moves each channel 22% of the way toward white, so a channel at 0.5 becomes 0.5 + 0.22 × 0.5
     * = 0.61.
     */
    val softIconColor: Color
        get() = lerp(
            color,
            Color.White,
            0.22f
        )

    companion object {
        // Trims the input and ignores case, so " food " finds FOOD. Input that matches no title,
        // including an empty string, returns null.
        fun fromTitle(value: String): LedgerCategory? =
            entries.firstOrNull { it.title.equals(value.trim(), ignoreCase = true) }
    }
}

/*
 * Holds a fixed, in-memory catalogue of bank accounts and ledger classes, and turns raw cell text
 * into those entries. Each catalogue is a public list, and a private lowercase-keyed map is built
 * from it for exact lookups. Kotlin initializes object properties in declaration order, so each
 * list must stay declared above the map built from it. Account lookup tries an exact match first
 * and then looser text matches. Class lookup only accepts an exact name, ignoring case and
 * surrounding whitespace.
 */
package com.example.domain

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ShowChart
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.Celebration
import androidx.compose.material.icons.outlined.Checkroom
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.DirectionsTransit
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.FlightTakeoff
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.LocalActivity
import androidx.compose.material.icons.outlined.LocalAtm
import androidx.compose.material.icons.outlined.LocalBar
import androidx.compose.material.icons.outlined.LocalCafe
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Percent
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.Savings
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.Spa
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material.icons.outlined.WorkOutline

/**
 * Stateless singleton: every member is computed once, when the object is first accessed, and is
 * only read afterwards.
 */
object LedgerTaxonomy {

    /**
     * List order matters because the fallback in resolveAccount returns the first entry that
     * matches. Each bankClassifier should stay unique ignoring case, because associateBy keeps
     * only the last entry for a duplicate key.
     */
    val accounts: List<BankAccountSpec> = listOf(
        BankAccountSpec("2 A&S", "ING Shared", Institution.ING, AccountKind.CURRENT, "Shared"),
        BankAccountSpec("3 Sam", "ING Sam", Institution.ING, AccountKind.CURRENT, "Sam"),
        BankAccountSpec("4 BOI", "BOI", Institution.BOI, AccountKind.CURRENT, "Shared"),
        BankAccountSpec("5 BOICC", "Aer Credit Card", Institution.BOI, AccountKind.CREDIT_CARD, "Shared"),
        BankAccountSpec("6 INGCC", "ING Credit Card", Institution.ING, AccountKind.CREDIT_CARD, "Shared"),
        BankAccountSpec("1 Alex", "N26", Institution.N26, AccountKind.CURRENT, "Alex", true)
    )

    /**
     * Keyed by the lowercased classifier, so a lookup must lowercase its input the same way. For
     * example, "5 BOICC" is stored under "5 boicc".
     */
    private val accountByClassifier: Map<String, BankAccountSpec> =
        accounts.associateBy { it.bankClassifier.lowercase() }

    /**
     * Returns null when neither the exact lookup nor the fallback finds a match. An empty or blank
     * cell never matches: the map has no "" key, no display name is blank, and an empty string
     * contains no classifier.
     */
    fun resolveAccount(rawBankCell: String): BankAccountSpec? {
        // Trimming and lowercasing mirror how the map keys were built, so "  3 SAM " finds the
        // entry keyed "3 sam".
        val normalized = rawBankCell.trim().lowercase()
        // The fast path returns before the linear scan, so an exact classifier match always wins
        // over a display-name or substring match.
        accountByClassifier[normalized]?.let { return it }

        // Fall back to matching the display name or a cell that embeds the classifier.
        return accounts.firstOrNull { account ->
            account.displayName.equals(rawBankCell.trim(), ignoreCase = true) ||
                    rawBankCell.trim().contains(account.bankClassifier, ignoreCase = true)
        }
    }

    /**
     * Falls back to the raw cell exactly as given, untrimmed, when no account resolves. Only a
     * blank cell becomes "Unassigned": "   " yields "Unassigned", while "Foo " is returned as "Foo
     * ".
     */
    fun displayAccountName(rawBankCell: String): String {
        return resolveAccount(rawBankCell)?.displayName
            ?: rawBankCell.ifBlank { "Unassigned" }
    }

    /**
     * Each entry pairs a class name with a category, an icon, two Double values, a Boolean and a
     * map from year to amount. The list is re-sorted at construction by the category's title text
     * and then by class name, so declaration order does not matter. Both sort keys compare
     * strings, so the order follows the titles alphabetically, not the enum declaration order.
     */
    val classes: List<LedgerClassSpec> = listOf(
        LedgerClassSpec(
            "Credit Card", LedgerCategory.ACCOUNT, Icons.Outlined.CreditCard, 0.0, 0.0, false,
            mapOf(
                2019 to -996.46, 2020 to 1679.13, 2021 to -32.95, 2022 to -238.58, 2023 to -252.07,
                2024 to -161.49, 2025 to 516.34, 2026 to -3816.69, 2027 to 0.01
            )
        ),
        LedgerClassSpec(
            "Investment", LedgerCategory.ACCOUNT, Icons.AutoMirrored.Outlined.ShowChart, 0.0, 0.0, false,
            mapOf(
                2019 to 0.0, 2020 to 173.45, 2021 to 2150.0, 2022 to -2218.57, 2023 to 1250.0,
                2024 to 4.99, 2025 to -24.49, 2026 to 0.01, 2027 to 0.01
            )
        ),
        LedgerClassSpec(
            "Savings", LedgerCategory.ACCOUNT, Icons.Outlined.Savings, 0.0, 1000.0, true,
            mapOf(
                2019 to 900.16, 2020 to 3049.93, 2021 to -2099.53, 2022 to 999.44, 2023 to 1029.19,
                2024 to -1005.4, 2025 to 2132.07, 2026 to 8856.1, 2027 to 12000.0
            )
        ),
        LedgerClassSpec(
            "Transfer", LedgerCategory.ACCOUNT, Icons.Outlined.SwapHoriz, 0.0, 0.0, false,
            mapOf(
                2019 to 0.0, 2020 to 0.0, 2021 to 0.0, 2022 to 0.0, 2023 to -194.01,
                2024 to 1005.96, 2025 to 950.68, 2026 to 0.0, 2027 to 0.0
            )
        ),

        LedgerClassSpec(
            "Cash", LedgerCategory.BANK, Icons.Outlined.LocalAtm, 0.0, 0.0, false,
            mapOf(
                2019 to 971.95, 2020 to 40.0, 2021 to 120.0, 2022 to 387.0, 2023 to 192.95,
                2024 to 0.0, 2025 to 0.0, 2026 to 0.01, 2027 to 0.01
            )
        ),
        LedgerClassSpec(
            "Direct Debit", LedgerCategory.BANK, Icons.Outlined.Autorenew, 0.0, 0.0, false,
            mapOf(
                2019 to -1895.38, 2020 to 270.53, 2021 to -1370.04, 2022 to -411.0, 2023 to -500.0,
                2024 to 3.26, 2025 to -414.57, 2026 to -1230.64, 2027 to 0.01
            )
        ),
        LedgerClassSpec(
            "Fees", LedgerCategory.BANK, Icons.Outlined.Percent, 0.0, 6.0, true,
            mapOf(
                2019 to 105.09, 2020 to 124.45, 2021 to 73.11, 2022 to 162.26, 2023 to 196.26,
                2024 to 272.8, 2025 to 397.71, 2026 to 311.24, 2027 to 360.0
            )
        ),
        LedgerClassSpec(
            "Interest", LedgerCategory.BANK, Icons.Outlined.AccountBalance, 0.0, 0.0, false,
            mapOf(
                2019 to 69.82, 2020 to 40.8, 2021 to -0.17, 2022 to 1.55, 2023 to -33.15,
                2024 to -3.06, 2025 to -60.2, 2026 to 0.01, 2027 to 0.01
            )
        ),

        LedgerClassSpec(
            "Healthcare", LedgerCategory.BILLS, Icons.Outlined.MedicalServices, 0.0, 300.0, false,
            mapOf(
                2019 to 1137.93, 2020 to 1326.55, 2021 to 1551.62, 2022 to 1544.13, 2023 to 2325.59,
                2024 to 2155.95, 2025 to 4297.69, 2026 to 4734.11, 2027 to 2500.0
            )
        ),
        LedgerClassSpec(
            "Internet", LedgerCategory.BILLS, Icons.Outlined.Wifi, 0.0, 90.0, false,
            mapOf(
                2019 to 235.69, 2020 to 279.58, 2021 to 244.61, 2022 to 816.79, 2023 to 730.35,
                2024 to 624.9, 2025 to 1075.43, 2026 to 1399.07, 2027 to 1200.0
            )
        ),
        LedgerClassSpec(
            "Rent", LedgerCategory.BILLS, Icons.Outlined.Home, 0.0, 1600.0, false,
            mapOf(
                2019 to 12225.68, 2020 to 9733.0, 2021 to 16265.0, 2022 to 16520.75, 2023 to 17660.0,
                2024 to 17525.95, 2025 to 18197.32, 2026 to 18659.6, 2027 to 19200.0
            )
        ),
        LedgerClassSpec(
            "Utility", LedgerCategory.BILLS, Icons.Outlined.Bolt, 0.0, 0.0, true,
            mapOf(
                2019 to 0.0, 2020 to 328.8, 2021 to 1531.23, 2022 to 1235.88, 2023 to 2564.96,
                2024 to 1890.1, 2025 to 2250.13, 2026 to 2262.42, 2027 to 1200.0
            )
        ),

        LedgerClassSpec(
            "Alcohol", LedgerCategory.FOOD, Icons.Outlined.LocalBar, 0.0, 0.0, false,
            mapOf(
                2019 to 2490.37, 2020 to 1765.45, 2021 to 1996.88, 2022 to 4016.05, 2023 to 3654.8,
                2024 to 4149.8, 2025 to 2390.33, 2026 to 792.0, 2027 to 0.0
            )
        ),
        LedgerClassSpec(
            "Groceries", LedgerCategory.FOOD, Icons.Outlined.ShoppingCart, 0.0, 650.0, true,
            mapOf(
                2019 to 2754.1, 2020 to 3269.0, 2021 to 3835.55, 2022 to 4381.45, 2023 to 4997.62,
                2024 to 5449.55, 2025 to 8522.7, 2026 to 8339.37, 2027 to 8350.0
            )
        ),
        LedgerClassSpec(
            "Restaurant", LedgerCategory.FOOD, Icons.Outlined.Restaurant, 0.0, 100.0, true,
            mapOf(
                2019 to 2708.92, 2020 to 1281.35, 2021 to 1681.66, 2022 to 2920.95, 2023 to 1667.68,
                2024 to 3501.78, 2025 to 3020.67, 2026 to 7240.52, 2027 to 2300.0
            )
        ),
        LedgerClassSpec(
            "Snacks", LedgerCategory.FOOD, Icons.Outlined.LocalCafe, 0.0, 50.0, true,
            mapOf(
                2019 to 927.21, 2020 to 645.19, 2021 to 1235.31, 2022 to 1146.91, 2023 to 1107.01,
                2024 to 998.39, 2025 to 1700.48, 2026 to 1127.63, 2027 to 600.0
            )
        ),

        LedgerClassSpec(
            "Clothing", LedgerCategory.ITEMS, Icons.Outlined.Checkroom, 0.0, 100.0, false,
            mapOf(
                2019 to 1027.15, 2020 to 1140.0, 2021 to 767.24, 2022 to 1623.23, 2023 to 1375.45,
                2024 to 2059.66, 2025 to 8988.22, 2026 to 7341.82, 2027 to 2300.0
            )
        ),
        LedgerClassSpec(
            "Gifts", LedgerCategory.ITEMS, Icons.Outlined.CardGiftcard, 0.0, 0.0, false,
            mapOf(
                2019 to 641.89, 2020 to 2119.33, 2021 to 991.39, 2022 to 1615.01, 2023 to 4651.73,
                2024 to 4004.88, 2025 to 3127.25, 2026 to 1506.74, 2027 to 1050.0
            )
        ),
        LedgerClassSpec(
            "Product", LedgerCategory.ITEMS, Icons.Outlined.Inventory2, 0.0, 100.0, true,
            mapOf(
                2019 to 1720.02, 2020 to 4687.47, 2021 to 2151.11, 2022 to 2162.89, 2023 to 2836.67,
                2024 to 1852.44, 2025 to 4724.02, 2026 to 5767.58, 2027 to 2300.0
            )
        ),
        LedgerClassSpec(
            "Self Care", LedgerCategory.ITEMS, Icons.Outlined.Spa, 0.0, 150.0, false,
            mapOf(
                2019 to 388.69, 2020 to 524.49, 2021 to 1105.12, 2022 to 1145.91, 2023 to 1028.65,
                2024 to 1077.44, 2025 to 5464.05, 2026 to 2689.17, 2027 to 2350.0
            )
        ),

        LedgerClassSpec(
            "Activities", LedgerCategory.LEISURE, Icons.Outlined.LocalActivity, 0.0, 50.0, false,
            mapOf(
                2019 to 1128.39, 2020 to 532.02, 2021 to 272.3, 2022 to 1553.77, 2023 to 906.83,
                2024 to 952.27, 2025 to 2015.03, 2026 to 2435.47, 2027 to 600.0
            )
        ),
        LedgerClassSpec(
            "Media", LedgerCategory.LEISURE, Icons.Outlined.Movie, 0.0, 50.0, false,
            mapOf(
                2019 to 214.19, 2020 to 871.51, 2021 to 1119.26, 2022 to 876.05, 2023 to 644.7,
                2024 to 882.86, 2025 to 950.02, 2026 to 1170.57, 2027 to 600.0
            )
        ),
        LedgerClassSpec(
            "Transport", LedgerCategory.LEISURE, Icons.Outlined.DirectionsTransit, 0.0, 100.0, false,
            mapOf(
                2019 to 2187.54, 2020 to 2585.5, 2021 to 851.17, 2022 to 1904.36, 2023 to 1831.17,
                2024 to 1479.62, 2025 to 2826.37, 2026 to 3470.64, 2027 to 1200.0
            )
        ),
        LedgerClassSpec(
            "Travel", LedgerCategory.LEISURE, Icons.Outlined.FlightTakeoff, 0.0, 200.0, true,
            mapOf(
                2019 to 2498.19, 2020 to 1368.2, 2021 to 869.46, 2022 to 3976.85, 2023 to 3007.67,
                2024 to 5418.96, 2025 to 7215.13, 2026 to 7913.93, 2027 to 2400.0
            )
        ),

        LedgerClassSpec(
            "Sam", LedgerCategory.PAYMENT, Icons.Outlined.FavoriteBorder, 0.0, 0.0, false,
            mapOf(
                2019 to 1287.0, 2020 to 400.0, 2021 to 5500.0, 2022 to 10650.0, 2023 to 13281.51,
                2024 to 15145.43, 2025 to 2279.0, 2026 to -276.0, 2027 to -6000.0
            )
        ),
        LedgerClassSpec(
            "Salary", LedgerCategory.PAYMENT, Icons.Outlined.WorkOutline, 8700.0, 0.0, false,
            mapOf(
                2019 to -880.0, 2020 to 3102.29, 2021 to 31159.78, 2022 to 35852.32, 2023 to 30810.44,
                2024 to 38956.93, 2025 to 77933.11, 2026 to 87369.97, 2027 to 81600.0
            )
        ),
        LedgerClassSpec(
            "Wedding", LedgerCategory.PAYMENT, Icons.Outlined.Celebration, 0.0, 0.0, false,
            mapOf(
                2019 to 30323.64, 2020 to 33920.59, 2021 to 0.0, 2022 to 0.0, 2023 to 8504.46,
                2024 to 450.0, 2025 to -2177.8, 2026 to 0.0, 2027 to 0.0
            )
        )
    ).sortedWith(compareBy({ it.category.title }, { it.className }))

    /**
     * Names are lowercased for case-insensitive lookup. Two classes whose names differ only by
     * case would collide, and the later one in sorted order would replace the earlier.
     */
    private val classMap: Map<String, LedgerClassSpec> =
        classes.associateBy { it.className.lowercase() }

    /**
     * Exact match only, after trimming and lowercasing. Unlike resolveAccount there is no
     * substring or alternate-name fallback, so " groceries " resolves but "Groceries food" returns
     * null.
     */
    fun resolveClass(rawClass: String): LedgerClassSpec? {
        return classMap[rawClass.trim().lowercase()]
    }

    /**
     * Yields null for any class name that resolveClass cannot match, so callers must handle an
     * unknown class and not assume every row has a category.
     */
    fun categoryForClass(rawClass: String): LedgerCategory? = resolveClass(rawClass)?.category

    /**
     * Returns an empty list for a category with no classes, never null.
     */
    fun classesForCategory(category: LedgerCategory): List<LedgerClassSpec> {
        // The filter keeps the existing order, but sorting again by class name keeps the result
        // alphabetical even if the list's own sort changes. sortedBy on strings is case-sensitive,
        // so a name starting with a capital letter would sort before one starting with a lowercase
        // letter.
        return classes.filter { it.category == category }.sortedBy { it.className }
    }
}

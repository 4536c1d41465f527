package com.example.data

import com.example.domain.LedgerCategory
import com.example.domain.LedgerTaxonomy

/**
 * Builds fixed seed rows only. Nothing here touches a database, and each call returns new lists.
 */
object SandboxSeeder {
    fun defaultBudgets(): List<BudgetEntity> {
        // One budget row per taxonomy class, in taxonomy order, so a class added to LedgerTaxonomy
        // gets its default budget here with no other change.
        return LedgerTaxonomy.classes.map { spec ->
            BudgetEntity(
                className = spec.className,
                budgetIn = spec.defaultBudgetIn,
                budgetOut = spec.defaultBudgetOut,
                isWatched = spec.defaultWatched
            )
        }
    }

    fun sampleTransactions(): List<TransactionEntity> {
        // Rows are grouped by account, not by date, so anything needing chronological order must
        // sort them. November rows carry the account balance after the row, negative on the card
        // accounts. September and October rows pass null instead. A row with equal amountIn and
        // amountOut leaves the balance unchanged, e.g. the card settlement stays at 17546.64. Two
        // 6 INGCC rows share a date and amount and differ only in itemName.
        return listOf(
            // ====== MAIN HOUSEHOLD ACCOUNT (2 A&S) ======
            TransactionEntity(date = "2026-11-01", accountId = "2 A&S", className = "Salary", itemName = "Monthly Household Salary Deposit", amountIn = 8700.00, amountOut = 0.00, balance = 18420.50),
            TransactionEntity(date = "2026-11-02", accountId = "2 A&S", className = "Savings", itemName = "ING Oranje Spaarrekening Deposit", amountIn = 1000.00, amountOut = 1400.00, balance = 18020.50),
            TransactionEntity(date = "2026-11-04", accountId = "2 A&S", className = "Utility", itemName = "Vattenfall Electricity & Heating", amountIn = 0.00, amountOut = 73.00, balance = 17947.50),
            TransactionEntity(date = "2026-11-06", accountId = "2 A&S", className = "Groceries", itemName = "Albert Heijn Supermarket", amountIn = 0.00, amountOut = 142.80, balance = 17804.70),
            TransactionEntity(date = "2026-11-08", accountId = "2 A&S", className = "Fees", itemName = "ING OranjePakket Monthly Fee", amountIn = 0.00, amountOut = 6.50, balance = 17798.20),
            TransactionEntity(date = "2026-11-12", accountId = "2 A&S", className = "Groceries", itemName = "Lidl Weekly Groceries", amountIn = 0.00, amountOut = 118.46, balance = 17679.74),
            TransactionEntity(date = "2026-11-18", accountId = "2 A&S", className = "Groceries", itemName = "Jumbo Fresh Market", amountIn = 0.00, amountOut = 128.10, balance = 17546.64),
            TransactionEntity(date = "2026-11-24", accountId = "2 A&S", className = "Credit Card", itemName = "ING Credit Card Monthly Settlement", amountIn = 408.79, amountOut = 408.79, balance = 17546.64),

            // ====== SHARED SUB-ACCOUNTS (3 Sam, 4 BOI) ======
            TransactionEntity(date = "2026-11-03", accountId = "3 Sam", className = "Transfer", itemName = "Shared Pot Adjustment", amountIn = 13.52, amountOut = 13.52, balance = 3420.15),
            TransactionEntity(date = "2026-11-09", accountId = "3 Sam", className = "Self Care", itemName = "Rituals & Salon Appointment", amountIn = 0.00, amountOut = 60.99, balance = 3359.16),
            TransactionEntity(date = "2026-11-15", accountId = "3 Sam", className = "Snacks", itemName = "Starbucks & Bakery Stop", amountIn = 0.00, amountOut = 21.40, balance = 3337.76),
            TransactionEntity(date = "2026-11-22", accountId = "3 Sam", className = "Gifts", itemName = "Bloomon Anniversary Bouquet", amountIn = 0.00, amountOut = 33.57, balance = 3304.19),
            TransactionEntity(date = "2026-11-05", accountId = "4 BOI", className = "Media", itemName = "Spotify Duo & Pathe Cinema", amountIn = 0.00, amountOut = 31.04, balance = 4892.30),
            TransactionEntity(date = "2026-11-11", accountId = "4 BOI", className = "Transport", itemName = "Irish Rail & TFI Leap Top-up", amountIn = 0.00, amountOut = 50.57, balance = 4841.73),
            TransactionEntity(date = "2026-11-19", accountId = "4 BOI", className = "Product", itemName = "Coolblue Home Office Hub", amountIn = 0.00, amountOut = 81.67, balance = 4760.06),

            // ====== CREDIT CARDS (5 BOICC, 6 INGCC) ======
            TransactionEntity(date = "2026-11-07", accountId = "5 BOICC", className = "Travel", itemName = "Aer Lingus Seat & Priority Fee", amountIn = 0.00, amountOut = 62.00, balance = -312.40),
            TransactionEntity(date = "2026-11-14", accountId = "5 BOICC", className = "Restaurant", itemName = "Osteria Bistro Dinner", amountIn = 0.00, amountOut = 74.50, balance = -386.90),
            TransactionEntity(date = "2026-11-16", accountId = "6 INGCC", className = "Restaurant", itemName = "Bistro De Pijp", amountIn = 0.00, amountOut = 39.90, balance = -184.20),
            TransactionEntity(date = "2026-11-20", accountId = "6 INGCC", className = "Snacks", itemName = "Lot Sixty One Espresso", amountIn = 0.00, amountOut = 23.29, balance = -207.49),
            TransactionEntity(date = "2026-11-20", accountId = "6 INGCC", className = "Snacks", itemName = "Lot Sixty One Espresso Bar", amountIn = 0.00, amountOut = 23.29, balance = -230.78),
            TransactionEntity(date = "2026-11-26", accountId = "6 INGCC", className = "Activities", itemName = "Museum Booking Fee", amountIn = 0.00, amountOut = 0.01, balance = -230.79),

            // ====== LEDGER 1 — closed (zero balance) ======
            TransactionEntity(date = "2026-10-15", accountId = "1 Alex", className = "Transfer", itemName = "Closing Balance Sweep to ING Shared", amountIn = 0.00, amountOut = 420.00, balance = 0.0),

            // ====== PRIOR MONTH — October 2026 ======
            TransactionEntity(date = "2026-10-01", accountId = "2 A&S", className = "Salary", itemName = "October Household Salary Deposit", amountIn = 8700.00, amountOut = 0.00, balance = null),
            TransactionEntity(date = "2026-10-03", accountId = "2 A&S", className = "Rent", itemName = "Apartment Rent October", amountIn = 0.00, amountOut = 1600.00, balance = null),
            TransactionEntity(date = "2026-10-06", accountId = "2 A&S", className = "Groceries", itemName = "Albert Heijn Weekly", amountIn = 0.00, amountOut = 310.40, balance = null),
            TransactionEntity(date = "2026-10-12", accountId = "5 BOICC", className = "Restaurant", itemName = "Brasserie Van Dam", amountIn = 0.00, amountOut = 148.00, balance = null),
            TransactionEntity(date = "2026-10-19", accountId = "4 BOI", className = "Utility", itemName = "Vattenfall Monthly Energy", amountIn = 0.00, amountOut = 88.50, balance = null),
            TransactionEntity(date = "2026-10-25", accountId = "3 Sam", className = "Self Care", itemName = "Pharmacy & Skincare", amountIn = 0.00, amountOut = 72.00, balance = null),

            // ====== PRIOR MONTH — September 2026 ======
            TransactionEntity(date = "2026-09-01", accountId = "2 A&S", className = "Salary", itemName = "September Household Salary Deposit", amountIn = 8700.00, amountOut = 0.00, balance = null),
            TransactionEntity(date = "2026-09-03", accountId = "2 A&S", className = "Rent", itemName = "Apartment Rent September", amountIn = 0.00, amountOut = 1600.00, balance = null),
            TransactionEntity(date = "2026-09-09", accountId = "2 A&S", className = "Groceries", itemName = "Albert Heijn & Market", amountIn = 0.00, amountOut = 540.00, balance = null),
            TransactionEntity(date = "2026-09-14", accountId = "6 INGCC", className = "Restaurant", itemName = "Corner Ramen & Wine", amountIn = 0.00, amountOut = 112.60, balance = null),
            TransactionEntity(date = "2026-09-21", accountId = "4 BOI", className = "Utility", itemName = "Vattenfall Monthly Energy", amountIn = 0.00, amountOut = 84.00, balance = null)
        )
    }

    fun defaultPastMonthlyBudgets(): List<MonthlyBudgetEntity> {
        val entries = mutableListOf<MonthlyBudgetEntity>()
        // Months are "yyyy-MM" strings, the same form as dueMonth, so comparing them as text gives
        // calendar order.
        val months = listOf("2026-10", "2026-11")
        // Rows are in month-major order: every class for "2026-10", then every class for
        // "2026-11". With 12 classes this yields 24 rows, and the first 12 are October.
        months.forEach { month ->
            LedgerTaxonomy.classes.forEach { spec ->
                entries.add(
                    MonthlyBudgetEntity(
                        monthYear = month,
                        className = spec.className,
                        budgetAmount = if (spec.category == LedgerCategory.PAYMENT) {
                            // PAYMENT classes are budgeted on money coming in, so they take the
                            // inbound default.
                            spec.defaultBudgetIn
                        } else {
                            // Every other category is budgeted on money going out.
                            spec.defaultBudgetOut
                        },
                        isApplied = false
                    )
                )
            }
        }
        return entries
    }

    fun defaultForesightItems(): List<ForesightExpenseEntity> {
        // Both due months come after the months covered by the seeded transactions and monthly
        // budgets.
        return listOf(
            ForesightExpenseEntity(
                title = "Spring City Break Flights",
                className = "Travel",
                dueMonth = "2027-02",
                expectedAmount = 950.00,
                isIdDateBased = false
            ),
            ForesightExpenseEntity(
                title = "Annual Dental & Checkup",
                className = "Healthcare",
                dueMonth = "2027-03",
                expectedAmount = 420.00,
                isIdDateBased = false
            )
        )
    }

    /**
     * In these rows allocatedAmountEur never exceeds targetAmountEur. The first goal has 1000 left
     * (2400 − 1400), and the second is fully funded at 850. linkUrlRaw holds several links
     * separated by a newline. assignedLedger reuses accountId values from sampleTransactions.
     */
    fun defaultSavingsGoals(): List<SavingsGoalEntity> {
        return listOf(
            SavingsGoalEntity(
                title = "Amalfi Coast Escape",
                targetAmountEur = 2400.00,
                allocatedAmountEur = 1400.00,
                assignedLedger = "2 A&S",
                linkUrlRaw = "https://www.booking.com\nhttps://www.aerlingus.com",
                dueMonth = "2027-06",
                status = "Flights & cliffside stay"
            ),
            SavingsGoalEntity(
                title = "Home Espresso Upgrade",
                targetAmountEur = 850.00,
                allocatedAmountEur = 850.00,
                assignedLedger = "4 BOI",
                linkUrlRaw = "https://www.coolblue.nl",
                dueMonth = "2026-12",
                status = "Ready to purchase"
            )
        )
    }
}

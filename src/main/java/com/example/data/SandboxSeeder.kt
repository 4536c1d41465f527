/*
 * Builds fixed demo data in memory: category budgets, bank transactions, per-month budgets,
 * planned future expenses and savings goals. Both kinds of budget come from
 * LedgerTaxonomy.classes, with one entry per class spec. The transactions, expenses and goals are
 * hard-coded lists. Nothing is stored or shared between calls, so the functions can run in any
 * order and each call builds new entities.
 */
package com.example.data

import com.example.domain.LedgerCategory
import com.example.domain.LedgerTaxonomy

/**
 * A singleton with no fields, so calling a function twice gives two separate lists with equal
 * contents.
 */
object SandboxSeeder {
    /**
     * Maps each taxonomy spec to one BudgetEntity in taxonomy order, copying both its incoming and
     * outgoing default budgets and its watched flag. An empty taxonomy yields an empty list.
     */
    fun defaultBudgets(): List<BudgetEntity> {
        return LedgerTaxonomy.classes.map { spec ->
            BudgetEntity(
                className = spec.className,
                budgetIn = spec.defaultBudgetIn,
                budgetOut = spec.defaultBudgetOut,
                isWatched = spec.defaultWatched
            )
        }
    }

    /**
     * Each November balance equals the previous balance of the same account plus credit minus
     * debit. For example, 18420.50 + 1000.00 − 1400.00 gives 18020.50, and on the card account
     * −312.40 − 74.50 gives −386.90. Inserting a row into the middle of an account's November
     * sequence means recomputing every later balance of that account. The lone "1 Alex" row is
     * dated October yet carries a balance of 0.0.
     */
    fun sampleTransactions(): List<TransactionEntity> {
        // Rows are grouped by account, not by date, so anything needing chronological order must
        // sort them. November rows carry the account balance after the row, negative on the card
        // accounts. September and October rows pass null instead. A row with equal credit and
        // debit leaves the balance unchanged, e.g. the card settlement stays at 17546.64. Two
        // 6 INGCC rows share a date and amount and differ only in details.
        return listOf(
            // ====== MAIN HOUSEHOLD ACCOUNT (2 A&S) ======
            TransactionEntity(dateIso = "2026-11-01", bankClassifier = "2 A&S", className = "Salary", details = "Monthly Household Salary Deposit", credit = 8700.00, debit = 0.00, balance = 18420.50),
            TransactionEntity(dateIso = "2026-11-02", bankClassifier = "2 A&S", className = "Savings", details = "ING Oranje Spaarrekening Deposit", credit = 1000.00, debit = 1400.00, balance = 18020.50),
            TransactionEntity(dateIso = "2026-11-04", bankClassifier = "2 A&S", className = "Utility", details = "Vattenfall Electricity & Heating", credit = 0.00, debit = 73.00, balance = 17947.50),
            TransactionEntity(dateIso = "2026-11-06", bankClassifier = "2 A&S", className = "Groceries", details = "Albert Heijn Supermarket", credit = 0.00, debit = 142.80, balance = 17804.70),
            TransactionEntity(dateIso = "2026-11-08", bankClassifier = "2 A&S", className = "Fees", details = "ING OranjePakket Monthly Fee", credit = 0.00, debit = 6.50, balance = 17798.20),
            TransactionEntity(dateIso = "2026-11-12", bankClassifier = "2 A&S", className = "Groceries", details = "Lidl Weekly Groceries", credit = 0.00, debit = 118.46, balance = 17679.74),
            TransactionEntity(dateIso = "2026-11-18", bankClassifier = "2 A&S", className = "Groceries", details = "Jumbo Fresh Market", credit = 0.00, debit = 128.10, balance = 17546.64),
            TransactionEntity(dateIso = "2026-11-24", bankClassifier = "2 A&S", className = "Credit Card", details = "ING Credit Card Monthly Settlement", credit = 408.79, debit = 408.79, balance = 17546.64),

            // ====== SHARED SUB-ACCOUNTS (3 Sam, 4 BOI) ======
            TransactionEntity(dateIso = "2026-11-03", bankClassifier = "3 Sam", className = "Transfer", details = "Shared Pot Adjustment", credit = 13.52, debit = 13.52, balance = 3420.15),
            TransactionEntity(dateIso = "2026-11-09", bankClassifier = "3 Sam", className = "Self Care", details = "Rituals & Salon Appointment", credit = 0.00, debit = 60.99, balance = 3359.16),
            TransactionEntity(dateIso = "2026-11-15", bankClassifier = "3 Sam", className = "Snacks", details = "Starbucks & Bakery Stop", credit = 0.00, debit = 21.40, balance = 3337.76),
            TransactionEntity(dateIso = "2026-11-22", bankClassifier = "3 Sam", className = "Gifts", details = "Bloomon Anniversary Bouquet", credit = 0.00, debit = 33.57, balance = 3304.19),
            TransactionEntity(dateIso = "2026-11-05", bankClassifier = "4 BOI", className = "Media", details = "Spotify Duo & Pathe Cinema", credit = 0.00, debit = 31.04, balance = 4892.30),
            TransactionEntity(dateIso = "2026-11-11", bankClassifier = "4 BOI", className = "Transport", details = "Irish Rail & TFI Leap Top-up", credit = 0.00, debit = 50.57, balance = 4841.73),
            TransactionEntity(dateIso = "2026-11-19", bankClassifier = "4 BOI", className = "Product", details = "Coolblue Home Office Hub", credit = 0.00, debit = 81.67, balance = 4760.06),

            // ====== CREDIT CARDS (5 BOICC, 6 INGCC) ======
            TransactionEntity(dateIso = "2026-11-07", bankClassifier = "5 BOICC", className = "Travel", details = "Aer Lingus Seat & Priority Fee", credit = 0.00, debit = 62.00, balance = -312.40),
            TransactionEntity(dateIso = "2026-11-14", bankClassifier = "5 BOICC", className = "Restaurant", details = "Osteria Bistro Dinner", credit = 0.00, debit = 74.50, balance = -386.90),
            TransactionEntity(dateIso = "2026-11-16", bankClassifier = "6 INGCC", className = "Restaurant", details = "Bistro De Pijp", credit = 0.00, debit = 39.90, balance = -184.20),
            TransactionEntity(dateIso = "2026-11-20", bankClassifier = "6 INGCC", className = "Snacks", details = "Lot Sixty One Espresso", credit = 0.00, debit = 23.29, balance = -207.49),
            TransactionEntity(dateIso = "2026-11-20", bankClassifier = "6 INGCC", className = "Snacks", details = "Lot Sixty One Espresso Bar", credit = 0.00, debit = 23.29, balance = -230.78),
            TransactionEntity(dateIso = "2026-11-26", bankClassifier = "6 INGCC", className = "Activities", details = "Museum Booking Fee", credit = 0.00, debit = 0.01, balance = -230.79),

            // ====== LEDGER 1 — closed (zero balance) ======
            TransactionEntity(dateIso = "2026-10-15", bankClassifier = "1 Alex", className = "Transfer", details = "Closing Balance Sweep to ING Shared", credit = 0.00, debit = 420.00, balance = 0.0),

            // ====== PRIOR MONTH — October 2026 ======
            TransactionEntity(dateIso = "2026-10-01", bankClassifier = "2 A&S", className = "Salary", details = "October Household Salary Deposit", credit = 8700.00, debit = 0.00, balance = null),
            TransactionEntity(dateIso = "2026-10-03", bankClassifier = "2 A&S", className = "Rent", details = "Apartment Rent October", credit = 0.00, debit = 1600.00, balance = null),
            TransactionEntity(dateIso = "2026-10-06", bankClassifier = "2 A&S", className = "Groceries", details = "Albert Heijn Weekly", credit = 0.00, debit = 310.40, balance = null),
            TransactionEntity(dateIso = "2026-10-12", bankClassifier = "5 BOICC", className = "Restaurant", details = "Brasserie Van Dam", credit = 0.00, debit = 148.00, balance = null),
            TransactionEntity(dateIso = "2026-10-19", bankClassifier = "4 BOI", className = "Utility", details = "Vattenfall Monthly Energy", credit = 0.00, debit = 88.50, balance = null),
            TransactionEntity(dateIso = "2026-10-25", bankClassifier = "3 Sam", className = "Self Care", details = "Pharmacy & Skincare", credit = 0.00, debit = 72.00, balance = null),

            // ====== PRIOR MONTH — September 2026 ======
            TransactionEntity(dateIso = "2026-09-01", bankClassifier = "2 A&S", className = "Salary", details = "September Household Salary Deposit", credit = 8700.00, debit = 0.00, balance = null),
            TransactionEntity(dateIso = "2026-09-03", bankClassifier = "2 A&S", className = "Rent", details = "Apartment Rent September", credit = 0.00, debit = 1600.00, balance = null),
            TransactionEntity(dateIso = "2026-09-09", bankClassifier = "2 A&S", className = "Groceries", details = "Albert Heijn & Market", credit = 0.00, debit = 540.00, balance = null),
            TransactionEntity(dateIso = "2026-09-14", bankClassifier = "6 INGCC", className = "Restaurant", details = "Corner Ramen & Wine", credit = 0.00, debit = 112.60, balance = null),
            TransactionEntity(dateIso = "2026-09-21", bankClassifier = "4 BOI", className = "Utility", details = "Vattenfall Monthly Energy", credit = 0.00, debit = 84.00, balance = null)
        )
    }

    /**
     * Builds one row for each pair of month and taxonomy spec, so N specs give 2N rows. The first
     * N rows are for "2026-10", and each month's rows keep taxonomy order. All rows start with
     * isManualOverride false.
     */
    fun defaultPastMonthlyBudgets(): List<MonthlyBudgetEntity> {
        // A local accumulator that is filled by the nested loops and returned whole.
        val entries = mutableListOf<MonthlyBudgetEntity>()
        // Months are "yyyy-MM" strings, the same form as targetMonthYm, so comparing them as text
        // gives calendar order.
        val months = listOf("2026-10", "2026-11")
        // The month loop is the outer one, so every October row comes before every November row.
        months.forEach { month ->
            LedgerTaxonomy.classes.forEach { spec ->
                entries.add(
                    MonthlyBudgetEntity(
                        monthYm = month,
                        className = spec.className,
                        amountEur = if (spec.category == LedgerCategory.PAYMENT) {
                            // For PAYMENT classes the monthly amount is the incoming default
                            // budget.
                            spec.defaultBudgetIn
                        } else {
                            // Every other category takes its outgoing default budget, so each row
                            // has exactly one amount even though the spec holds two.
                            spec.defaultBudgetOut
                        },
                        isManualOverride = false
                    )
                )
            }
        }
        // Returned as a read-only List type, although the object underneath is the mutable list
        // built above.
        return entries
    }

    /**
     * Two one-off planned expenses, each flagged as not recurring monthly and tied to a single
     * "yyyy-MM" target month. Both months lie after every month in sampleTransactions.
     */
    fun defaultForesightItems(): List<ForesightExpenseEntity> {
        return listOf(
            ForesightExpenseEntity(
                title = "Spring City Break Flights",
                className = "Travel",
                targetMonthYm = "2027-02",
                amount = 950.00,
                isRecurringMonthly = false
            ),
            ForesightExpenseEntity(
                title = "Annual Dental & Checkup",
                className = "Healthcare",
                targetMonthYm = "2027-03",
                amount = 420.00,
                isRecurringMonthly = false
            )
        )
    }

    /**
     * In these rows allocatedAmountEur never exceeds targetAmountEur. The first goal has 1000 left
     * (2400 − 1400), and the second is fully funded at 850. productLinksJoined holds several links
     * separated by a newline. linkedAccountClassifier reuses bankClassifier values from
     * sampleTransactions.
     */
    fun defaultSavingsGoals(): List<SavingsGoalEntity> {
        // Target dates use the same "yyyy-MM" text form as the other month fields, so they compare
        // in calendar order as strings.
        return listOf(
            SavingsGoalEntity(
                title = "Amalfi Coast Escape",
                targetAmountEur = 2400.00,
                allocatedAmountEur = 1400.00,
                linkedAccountClassifier = "2 A&S",
                productLinksJoined = "https://www.booking.com\nhttps://www.aerlingus.com",
                targetDateYm = "2027-06",
                notes = "Flights & cliffside stay"
            ),
            SavingsGoalEntity(
                title = "Home Espresso Upgrade",
                targetAmountEur = 850.00,
                allocatedAmountEur = 850.00,
                linkedAccountClassifier = "4 BOI",
                productLinksJoined = "https://www.coolblue.nl",
                targetDateYm = "2026-12",
                notes = "Ready to purchase"
            )
        )
    }
}

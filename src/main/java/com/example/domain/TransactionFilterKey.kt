/*
 * Gives each transaction filter a full label and a shorter one; CATEGORY and CLASS use the same
 * text for both.
 */
package com.example.domain

enum class TransactionFilterKey(val label: String, val shortLabel: String) {
    BANK("Bank Account", "Bank"),
    CATEGORY("Category", "Category"),
    CLASS("Class", "Class"),
    CREDIT_DEBIT("Credit / Debit", "Flow"),
    AMOUNT("Amount Range", "Amount"),
    PERIOD("Date & Period", "Period"),
    DISCONTINUED("Show Closed N26", "Closed N26"),
}

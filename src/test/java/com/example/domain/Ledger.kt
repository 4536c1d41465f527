package com.example.domain

/** Ledger row with the fields the engines read; shared by the domain tests. */
internal fun tx(
    id: Long, date: String, bank: String, cls: String, details: String,
    credit: Double = 0.0, debit: Double = 0.0, balance: Double? = null
) = LedgerTransaction(
    id = id, dateIso = date, bankClassifier = bank, className = cls, details = details,
    credit = credit, debit = debit, balance = balance
)

package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.domain.LedgerTransaction

/**
 * The default `id` of 0 means "assign a new id" on insert.
 */
@Entity(tableName = "transactions")
data class TransactionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sheetRowIndex: Int? = null,
    val dateIso: String,
    val bankClassifier: String,
    val className: String,
    val details: String,
    val credit: Double,
    val debit: Double,
    val balance: Double?,
    val isLiveSheetRow: Boolean = false
) {
    /**
     * Copies every field one-to-one into the domain type.
     */
    fun toDomain(): LedgerTransaction = LedgerTransaction(
        id = id,
        sheetRowIndex = sheetRowIndex,
        dateIso = dateIso,
        bankClassifier = bankClassifier,
        className = className,
        details = details,
        credit = credit,
        debit = debit,
        balance = balance,
        isLiveSheetRow = isLiveSheetRow
    )
}

package com.example.data

import com.example.domain.LedgerTransaction
import com.example.domain.SheetColumnMapping

/**
 * Writes brand-new transaction rows to the Sheet.
 *
 * The current contents of the tab are read first; the gateway then builds the
 * value ranges for the new rows, which are sent in a single batch update.
 */
class WriteNewTransactionsFormulaSafe(
    private val newRows: List<LedgerTransaction>,
    private val gateway: GoogleSheetsGateway,
    private val accessToken: String,
    private val spreadsheetId: String,
    private val tabName: String,
    private val mapping: SheetColumnMapping
) {
    suspend operator fun invoke(): Result<Int> {
        // An empty list returns 0 before any network call, so nothing is read or written.
        if (newRows.isEmpty()) return Result.success(0)

        return try {
            // 1. Fetch the current contents of the tab
            val existingResp = gateway.api.getValues(
                "Bearer $accessToken", spreadsheetId, "'$tabName'!A:Z"
            )
            // Without a readable grid the gateway could not build the updates, so the write is
            // abandoned.
            if (!existingResp.isSuccessful || existingResp.body() == null) {
                return Result.failure(IllegalStateException("Could not inspect '$tabName' before writing."))
            }
            // The body can be present with null values, and that is treated as an empty grid.
            val grid = existingResp.body()?.values ?: emptyList()

            // 2. Build the value ranges to write
            val updates = gateway.buildFormulaSafeUpdates(
                existingValues = grid,
                tabName = tabName,
                mapping = mapping,
                newRows = newRows
            )

            // 3. Write everything in one batch call
            val req = BatchUpdateValuesRequest(data = updates)
            val response = gateway.api.batchUpdateValues(
                "Bearer $accessToken", spreadsheetId, req
            )

            if (response.isSuccessful) {
                // The count reported is the number of rows requested, not anything the server
                // returns.
                Result.success(newRows.size)
            } else {
                Result.failure(IllegalStateException("Sheet write error ${response.code()}: ${response.errorBody()?.string() ?: ""}"))
            }
        } catch (e: Exception) {
            // Network and parsing errors are returned as a failure rather than thrown.
            Result.failure(e)
        }
    }
}

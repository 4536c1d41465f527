package com.example.data

import com.example.domain.CsvParser
import com.example.domain.LedgerTransaction
import com.example.domain.SheetColumnMapping

suspend fun GoogleSheetsGateway.fetchTransactions(
    accessToken: String?,
    tabName: String,
    spreadsheetId: String,
    apiKey: String?,
    useConfirmedMappingOnly: Boolean,
    mapping: SheetColumnMapping,
): Result<List<LedgerTransaction>> = try {
    val auth = accessToken?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
    val apiKeyParam = if (auth == null) apiKey else null
    // The tab name is quoted so names with spaces work. Only columns A to Z are read, so mapped
    // columns beyond Z come back empty.
    val range = "'$tabName'!A:Z"
    val response = api.getValues(
        authorization = auth, 
        spreadsheetId = spreadsheetId, 
        range = range,
        key = apiKeyParam
    )
    if (!response.isSuccessful || response.body() == null) {
        return Result.failure(
            IllegalStateException("Failed reading '$tabName' (${response.code()}): ${response.errorBody()?.string().orEmpty()}"),
        )
    }

    val rows = response.body()!!.values.orEmpty()
    // A confirmed mapping trusts its 1-based header row, floored at row 1. Otherwise the stated
    // row is only a hint for detection.
    val detectedHeaderIdx = if (useConfirmedMappingOnly) {
        (mapping.headerRowNumber - 1).coerceAtLeast(0)
    } else {
        detectHeaderRowIndex(rows, mapping.headerRowNumber - 1)
    }
    val headerRow = rows.getOrNull(detectedHeaderIdx).orEmpty()
    val effectiveMapping = if (useConfirmedMappingOnly) {
        mapping
    } else {
        autoDetectColumnMappingIfMatched(
            headerRow = headerRow,
            mapping = mapping.copy(headerRowNumber = detectedHeaderIdx + 1),
        )
    }
    val dateIdx = colLetterToIndex(effectiveMapping.dateCol)
    val bankIdx = colLetterToIndex(effectiveMapping.bankCol)
    val classIdx = colLetterToIndex(effectiveMapping.classCol)
    val detailsIdx = colLetterToIndex(effectiveMapping.detailsCol)
    val creditIdx = colLetterToIndex(effectiveMapping.creditCol)
    val debitIdx = colLetterToIndex(effectiveMapping.debitCol)
    val balanceIdx = colLetterToIndex(effectiveMapping.balanceCol)

    val out = mutableListOf<LedgerTransaction>()
    // The 1-based header number, used as a 0-based index, is the first data row. For example,
    // header row 3 gives index 3, which is sheet row 4.
    for (rowIdx in effectiveMapping.headerRowNumber until rows.size) {
        val cols = rows[rowIdx]
        val bank = cols.getOrNull(bankIdx)?.trim().orEmpty()
        val cls = cols.getOrNull(classIdx)?.trim().orEmpty()
        val details = cols.getOrNull(detailsIdx)?.trim().orEmpty()
        val credit = CsvParser.parseAmount(cols.getOrNull(creditIdx)) ?: 0.0
        val debit = CsvParser.parseAmount(cols.getOrNull(debitIdx)) ?: 0.0
        // Rows with no bank, details or amount are skipped, even if they have a date, class or
        // balance.
        if (bank.isBlank() && details.isBlank() && credit == 0.0 && debit == 0.0) continue

        out += LedgerTransaction(
            sheetRowNumber = rowIdx + 1,
            date = CsvParser.normalizeDateIso(cols.getOrNull(dateIdx).orEmpty()),
            bank = bank,
            classification = cls,
            details = details,
            credit = credit,
            debit = debit,
            balance = CsvParser.parseAmount(cols.getOrNull(balanceIdx)),
            fromSheets = true,
        )
    }
    Result.success(out)
} catch (e: Exception) {
    Result.failure(e)
}

package com.example.data

import com.example.domain.SheetColumnMapping
import com.example.domain.SheetColumnMatchResult

suspend fun GoogleSheetsGateway.inspectTabColumnsAndAutoMatch(
    accessToken: String?,
    spreadsheetId: String,
    tabName: String,
    apiKey: String?,
    headerRowOverride: Int?,
    fallbackMapping: SheetColumnMapping,
): Result<SheetColumnMatchResult> = try {
    val auth = accessToken?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
    val apiKeyParam = if (auth == null) apiKey else null
    // Only the first 12 rows are fetched, so a header below row 12 cannot be found.
    val range = "'$tabName'!A1:Z12"
    val response = api.getValues(
        authorization = auth, 
        spreadsheetId = spreadsheetId, 
        range = range,
        key = apiKeyParam
    )
    if (!response.isSuccessful || response.body() == null) {
        return Result.failure(
            IllegalStateException("Could not read headers in '$tabName' (${response.code()})."),
        )
    }

    val rows = response.body()!!.values.orEmpty()
    val headerIdx = when {
        // The override is 1-based and clamped to the fetched rows. An override of 20 with 12 rows
        // gives index 11. Values below 1 fall back to detection.
        headerRowOverride != null && headerRowOverride >= 1 ->
            (headerRowOverride - 1).coerceIn(0, rows.lastIndex.coerceAtLeast(0))
        else ->
            detectHeaderRowIndex(rows, (fallbackMapping.headerRowNumber - 1).coerceAtLeast(0))
    }

    Result.success(buildColumnMatchResult(rows, headerIdx, fallbackMapping))
} catch (e: Exception) {
    Result.failure(e)
}

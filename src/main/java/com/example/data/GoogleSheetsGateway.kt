/*
 * Connects the app to the Google Sheets and Drive REST APIs through Retrofit. It reads spreadsheet
 * metadata, tab lists and cell values, turns ledger rows into LedgerTransaction objects and writes
 * new ones back. Network calls run on Dispatchers.IO and report HTTP errors and thrown exceptions
 * as a failed Result. Reads send a Bearer token when one is given and use the API key only when
 * the token is blank or absent. Column positions travel as SheetColumnMapping letters that
 * colLetterToIndex turns into zero-based indexes, while header detection and alias matching
 * propose mappings.
 */
package com.example.data

import com.example.domain.CsvParser
import com.example.domain.DriveSpreadsheetItem
import com.example.domain.LedgerTransaction
import com.example.domain.SheetColumnMapping
import com.example.domain.SheetColumnMatchResult
import com.example.domain.SheetHeaderColumn
import com.example.domain.SheetTabInfo
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The only state is the lazily built clients below, which are created on the first network call
 * and then reused by every method.
 */
class GoogleSheetsGateway {

    /**
     * Shared by both Retrofit instances. KotlinJsonAdapterFactory is added last, so any adapters
     * registered ahead of it take precedence over reflection.
     */
    private val moshi: Moshi by lazy {
        Moshi.Builder()
            .addLast(KotlinJsonAdapterFactory())
            .build()
    }

    /**
     * One client backs both APIs. BASIC logging records request lines and response codes but not
     * headers, so the Bearer token stays out of the log.
     */
    private val okHttpClient: OkHttpClient by lazy {
        val logger = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        OkHttpClient.Builder().addInterceptor(logger).build()
    }

    /**
     * A JVM system property can replace the base URL; without it the public Sheets endpoint is
     * used.
     */
    private val api: GoogleSheetsApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("spendles.sheets.baseUrl", "https://sheets.googleapis.com/"))
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(GoogleSheetsApiService::class.java)
    }

    /**
     * Uses the same client and converter as api, pointed at the Drive host for file listings and
     * the user profile.
     */
    private val driveApi: GoogleDriveApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("spendles.drive.baseUrl", "https://www.googleapis.com/"))
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(GoogleDriveApiService::class.java)
    }

    /**
     * Accepts either a full sheet URL or a bare ID. For ".../spreadsheets/d/abc12X/edit#gid=0" the
     * capture is "abc12X", and input without that path segment is returned trimmed as the ID
     * itself.
     */
    fun extractSpreadsheetId(rawInput: String): String {
        val trimmed = rawInput.trim()
        val idRegex = Regex("/spreadsheets/d/([a-zA-Z0-9-_]+)")
        val match = idRegex.find(trimmed)
        if (match != null) return match.groupValues.getOrNull(1) ?: trimmed
        return trimmed
    }

    suspend fun fetchMetadata(
        accessToken: String?,
        spreadsheetId: String,
        apiKey: String? = null
    ): Result<SpreadsheetMetadataResponse> = withContext(Dispatchers.IO) {
        try {
            // A blank token counts as none, so the API key is sent only when no Authorization
            // header will be.
            val auth = accessToken?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
            val apiKeyParam = if (auth == null) apiKey else null
            val response = api.getMetadata(
                authHeader = auth,
                spreadsheetId = spreadsheetId,
                apiKey = apiKeyParam
            )
            // A 2xx response with an empty body is still a failure; the error message carries the
            // HTTP code and any error body.
            if (response.isSuccessful && response.body() != null) Result.success(response.body()!!)
            else Result.failure(IllegalStateException("Sheets API ${response.code()}: ${response.errorBody()?.string().orEmpty()}"))
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * The Result holds (email, display name). A successful response with no body or no user yields
     * two empty strings rather than a failure.
     */
    suspend fun fetchDriveUser(accessToken: String): Result<Pair<String, String>> = withContext(Dispatchers.IO) {
        try {
            val resp = driveApi.getAbout("Bearer $accessToken")
            if (resp.isSuccessful) {
                val user = resp.body()?.user
                Result.success(Pair(user?.emailAddress.orEmpty(), user?.displayName.orEmpty()))
            } else {
                Result.failure(IllegalStateException("Drive profile lookup failed (${resp.code()})"))
            }
        } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun listDriveSpreadsheets(accessToken: String): Result<List<DriveSpreadsheetItem>> = withContext(Dispatchers.IO) {
        try {
            val resp = driveApi.listSpreadsheets("Bearer $accessToken")
            if (resp.isSuccessful && resp.body() != null) {
                // Entries with blank IDs are dropped and blank names get a placeholder.
                // modifiedTime is cut to its first ten characters, the yyyy-MM-dd part of an RFC
                // 3339 timestamp, and only the first owner's name is kept.
                val items = resp.body()!!.files.orEmpty().filter { it.id.isNotBlank() }.map {
                    DriveSpreadsheetItem(
                        id = it.id,
                        name = it.name.ifBlank { "Untitled Spreadsheet" },
                        modifiedTime = it.modifiedTime.orEmpty().take(10),
                        ownerName = it.owners?.firstOrNull()?.displayName.orEmpty()
                    )
                }
                Result.success(items)
            } else {
                val errorDetails = resp.errorBody()?.string().orEmpty()
                Result.failure(IllegalStateException("Drive API ${resp.code()}: $errorDetails"))
            }
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Reuses fetchMetadata and maps only its success. The result is the spreadsheet title ("Google
     * Sheet" when missing) and its tabs; tabs without properties or with blank titles are skipped,
     * and absent grid sizes become 0.
     */
    suspend fun fetchSpreadsheetTabs(
        accessToken: String?,
        spreadsheetId: String,
        apiKey: String? = null
    ): Result<Pair<String, List<SheetTabInfo>>> = fetchMetadata(accessToken, spreadsheetId, apiKey)
        .map { meta ->
            val title = meta.properties?.title ?: "Google Sheet"
            Pair(
                title,
                meta.sheets.orEmpty().mapNotNull { s ->
                    val p = s.properties ?: return@mapNotNull null
                    if (p.title.isBlank()) null else SheetTabInfo(p.sheetId, p.title, p.gridProperties?.rowCount ?: 0, p.gridProperties?.columnCount ?: 0)
                }
            )
        }

    suspend fun inspectTabColumnsAndAutoMatch(
        accessToken: String?,
        spreadsheetId: String,
        tabName: String,
        fallbackMapping: SheetColumnMapping,
        headerRowOverride: Int? = null,
        apiKey: String? = null
    ): Result<SheetColumnMatchResult> = withContext(Dispatchers.IO) {
        try {
            val auth = accessToken?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
            val apiKeyParam = if (auth == null) apiKey else null
            // Reads only A1:Z12. That covers the eight rows detectHeaderRowIndex searches plus a
            // sample row beneath the header.
            val range = "'$tabName'!A1:Z12"
            val response = api.getValues(
                authHeader = auth,
                spreadsheetId = spreadsheetId,
                range = range,
                apiKey = apiKeyParam
            )
            // A failed read is reported with the tab name and HTTP code only, without the error
            // body.
            if (!response.isSuccessful || response.body() == null) {
                return@withContext Result.failure(
                    IllegalStateException("Could not read headers in '$tabName' (${response.code()})."),
                )
            }

            val rows = response.body()!!.values.orEmpty()
            // A 1-based override wins and is clamped to the rows read: override 20 with 12 rows
            // gives index 11, and with no rows gives index 0. Otherwise the header is searched
            // for, starting from the fallback's row.
            val headerIdx = when {
                headerRowOverride != null && headerRowOverride >= 1 ->
                    (headerRowOverride - 1).coerceIn(0, rows.lastIndex.coerceAtLeast(0))
                else ->
                    detectHeaderRowIndex(rows, (fallbackMapping.headerRowNumber - 1).coerceAtLeast(0))
            }

            Result.success(buildColumnMatchResult(rows, headerIdx, fallbackMapping))
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * With useConfirmedMappingOnly, the given mapping is used as is. Otherwise the header row is
     * re-detected and the columns re-matched, with each unmatched field keeping the given
     * mapping's column.
     */
    suspend fun fetchTransactions(
        accessToken: String?,
        spreadsheetId: String,
        tabName: String,
        mapping: SheetColumnMapping,
        apiKey: String? = null,
        useConfirmedMappingOnly: Boolean = true
    ): Result<List<LedgerTransaction>> = withContext(Dispatchers.IO) {
        try {
            val auth = accessToken?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
            val apiKeyParam = if (auth == null) apiKey else null
            // The open-ended A:Z range returns every populated row, so columns past Z are never
            // read.
            val range = "'$tabName'!A:Z"
            val response = api.getValues(
                authHeader = auth,
                spreadsheetId = spreadsheetId,
                range = range,
                apiKey = apiKeyParam
            )
            if (!response.isSuccessful || response.body() == null) {
                return@withContext Result.failure(
                    IllegalStateException("Failed reading '$tabName' (${response.code()}): ${response.errorBody()?.string().orEmpty()}"),
                )
            }

            val rows = response.body()!!.values.orEmpty()
            val detectedHeaderIdx = if (useConfirmedMappingOnly) {
                (mapping.headerRowNumber - 1).coerceAtLeast(0)
            } else {
                // A headerRowNumber of 0 gives -1 here; detectHeaderRowIndex clamps it into range.
                detectHeaderRowIndex(rows, mapping.headerRowNumber - 1)
            }
            // A header index past the end gives an empty header row, for which auto-matching
            // returns the fallback mapping.
            val headerRow = rows.getOrNull(detectedHeaderIdx).orEmpty()
            val effectiveMapping = if (useConfirmedMappingOnly) {
                mapping
            } else {
                // The copy carries the detected header row, so the loop below starts under the
                // detected header rather than the configured one.
                autoDetectColumnMappingIfMatched(
                    headerRow = headerRow,
                    fallback = mapping.copy(headerRowNumber = detectedHeaderIdx + 1),
                )
            }
            // Letters are converted to 0-based indexes once. getOrNull below tolerates rows
            // shorter than a mapped column, since the Values API omits trailing empty cells.
            val dateIdx = colLetterToIndex(effectiveMapping.dateCol)
            val bankIdx = colLetterToIndex(effectiveMapping.bankCol)
            val classIdx = colLetterToIndex(effectiveMapping.classCol)
            val detailsIdx = colLetterToIndex(effectiveMapping.detailsCol)
            val creditIdx = colLetterToIndex(effectiveMapping.creditCol)
            val debitIdx = colLetterToIndex(effectiveMapping.debitCol)
            val balanceIdx = colLetterToIndex(effectiveMapping.balanceCol)

            val out = mutableListOf<LedgerTransaction>()
            // headerRowNumber is 1-based, so used as a 0-based index it points at the first row
            // below the header. For example, a header on row 3 gives rowIdx 3, which is sheet row
            // 4.
            for (rowIdx in effectiveMapping.headerRowNumber until rows.size) {
                val cols = rows[rowIdx]
                val bank = cols.getOrNull(bankIdx)?.trim().orEmpty()
                val cls = cols.getOrNull(classIdx)?.trim().orEmpty()
                val details = cols.getOrNull(detailsIdx)?.trim().orEmpty()
                val credit = CsvParser.parseAmount(cols.getOrNull(creditIdx)) ?: 0.0
                val debit = CsvParser.parseAmount(cols.getOrNull(debitIdx)) ?: 0.0
                // Rows with no bank, no details and no non-zero amount are skipped. Rows holding
                // only a date, class or balance therefore produce no transaction.
                if (bank.isBlank() && details.isBlank() && credit == 0.0 && debit == 0.0) continue

                // Converted back to a 1-based sheet row, which is the form deleteSheetRow takes as
                // rowNumber1Based.
                out += LedgerTransaction(
                    sheetRowIndex = rowIdx + 1,
                    dateIso = CsvParser.normalizeDateIso(cols.getOrNull(dateIdx).orEmpty()),
                    bankClassifier = bank,
                    className = cls,
                    details = details,
                    credit = credit,
                    debit = debit,
                    balance = CsvParser.parseAmount(cols.getOrNull(balanceIdx)),
                    isLiveSheetRow = true,
                )
            }
            Result.success(out)
        } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun writeNewTransactionsFormulaSafe(
        accessToken: String,
        spreadsheetId: String,
        tabName: String,
        mapping: SheetColumnMapping,
        newRows: List<LedgerTransaction>
    ): Result<Int> = withContext(Dispatchers.IO) {
        // An empty batch returns 0 without any network call.
        if (newRows.isEmpty()) return@withContext Result.success(0)

        try {
            // 1. Fetch the current contents of the tab
            val existingResp = api.getValues(
                "Bearer $accessToken", spreadsheetId, "'$tabName'!A:Z"
            )
            if (!existingResp.isSuccessful || existingResp.body() == null) {
                return@withContext Result.failure(IllegalStateException("Could not inspect '$tabName' before writing."))
            }
            // The grid is read fresh on each call, so the append position reflects rows written
            // since any earlier fetch.
            val grid = existingResp.body()?.values ?: emptyList()

            // 2. Build the value ranges to write
            val updates = buildFormulaSafeUpdates(
                grid = grid,
                tabName = tabName,
                mapping = mapping,
                newRows = newRows
            )

            // 3. Write everything in one batch call; only individual cells are written so formula
            // columns stay untouched
            val req = BatchUpdateValuesRequest(data = updates)
            val response = api.batchUpdateValues(
                "Bearer $accessToken", spreadsheetId, req
            )

            if (response.isSuccessful) {
                // The count is the number of transactions sent, not the number of cells written;
                // the response body is not inspected.
                Result.success(newRows.size)
            } else {
                Result.failure(IllegalStateException("Sheet write error ${response.code()}: ${response.errorBody()?.string() ?: ""}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Produces one single-cell update per non-empty field. New rows are placed one per row after
     * the last row that holds manual data.
     */
    internal fun buildFormulaSafeUpdates(
        grid: List<List<String>>,
        tabName: String,
        mapping: SheetColumnMapping,
        newRows: List<LedgerTransaction>
    ): List<ValueRangeRequest> {
        val colDate = colLetterToIndex(mapping.dateCol)
        val colBank = colLetterToIndex(mapping.bankCol)
        val colClass = colLetterToIndex(mapping.classCol)
        val colDetails = colLetterToIndex(mapping.detailsCol)
        val colCredit = colLetterToIndex(mapping.creditCol)
        val colDebit = colLetterToIndex(mapping.debitCol)
        val colBalance = colLetterToIndex(mapping.balanceCol)

        // Starting at the header row means an empty ledger puts the first new row directly below
        // the header. Example: header on row 1, data in rows 2 and 3, and row 5 holding only a
        // balance formula gives lastDataRowNumber 3, so two new rows go to rows 4 and 5.
        var lastDataRowNumber = mapping.headerRowNumber
        for (rowIdx in mapping.headerRowNumber until grid.size) {
            val rowCols = grid[rowIdx]
            val isDataRow = rowHasManualTransactionData(
                colBank, colClass, colDetails, colCredit, colDebit,
                rowCols
            )
            if (isDataRow) lastDataRowNumber = rowIdx + 1
        }

        val updates = mutableListOf<ValueRangeRequest>()

        newRows.forEachIndexed { index, tx ->
            val targetRowNumber = lastDataRowNumber + 1 + index
            val targetRowIdx = targetRowNumber - 1
            // Beyond the end of the grid the row counts as fully empty, so date and balance are
            // written there.
            val existingRowData = grid.getOrNull(targetRowIdx) ?: emptyList()

            val isEmpty = { idx: Int -> existingRowData.getOrNull(idx).isNullOrBlank() }

            // A date already present in the target row, such as a prefilled or formula date, is
            // left as it is.
            if (tx.dateIso.isNotBlank() && isEmpty(colDate)) {
                updates += ValueRangeRequest("'$tabName'!${mapping.dateCol}$targetRowNumber", values = listOf(listOf(tx.dateIso)))
            }
            // Bank, class and details overwrite whatever the cell holds, but blank values are
            // never sent, so existing text is not cleared.
            if (tx.bankClassifier.isNotBlank()) updates += ValueRangeRequest("'$tabName'!${mapping.bankCol}$targetRowNumber", values = listOf(listOf(tx.bankClassifier)))
            if (tx.className.isNotBlank()) updates += ValueRangeRequest("'$tabName'!${mapping.classCol}$targetRowNumber", values = listOf(listOf(tx.className)))
            if (tx.details.isNotBlank()) updates += ValueRangeRequest("'$tabName'!${mapping.detailsCol}$targetRowNumber", values = listOf(listOf(tx.details)))

            // Zero amounts are skipped, which leaves the opposite amount column untouched. Amounts
            // are sent as numbers, not text.
            if (tx.credit != 0.0) updates += ValueRangeRequest("'$tabName'!${mapping.creditCol}$targetRowNumber", values = listOf(listOf(tx.credit)))
            if (tx.debit != 0.0) updates += ValueRangeRequest("'$tabName'!${mapping.debitCol}$targetRowNumber", values = listOf(listOf(tx.debit)))
            // As with the date, a balance already in the row (a running-balance formula) is kept.
            if (tx.balance != null && isEmpty(colBalance)) updates += ValueRangeRequest("'$tabName'!${mapping.balanceCol}$targetRowNumber", values = listOf(listOf(tx.balance)))
        }

        return updates
    }

    /**
     * Date and balance are ignored, so rows prefilled with only those still count as free for
     * appending. Amounts count only when they parse to a non-zero number.
     */
    private fun rowHasManualTransactionData(
        colBank: Int, colClass: Int, colDetails: Int,
        colCredit: Int, colDebit: Int,
        cols: List<String>
    ): Boolean {
        val bankClassifier = cols.getOrNull(colBank).orEmpty()
        if (bankClassifier.isNotBlank()) return true
        val className = cols.getOrNull(colClass).orEmpty()
        if (className.isNotBlank()) return true
        val details = cols.getOrNull(colDetails).orEmpty()
        if (details.isNotBlank()) return true
        val creditVal = CsvParser.parseAmount(cols.getOrNull(colCredit)) ?: 0.0
        if (creditVal != 0.0) return true
        val debitVal = CsvParser.parseAmount(cols.getOrNull(colDebit)) ?: 0.0
        if (debitVal != 0.0) return true
        return false
    }

    /**
     * Finds the numeric sheetId by tab title (case-insensitive) through the metadata, then deletes
     * one row. The range is half-open, so row 5 becomes startIndex 4, endIndex 5.
     */
    suspend fun deleteSheetRow(
        accessToken: String,
        spreadsheetId: String,
        tabName: String,
        rowNumber1Based: Int
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Metadata is read with the same token, and a failure there is returned unchanged.
            val meta = fetchMetadata(accessToken, spreadsheetId).getOrElse { return@withContext Result.failure(it) }
            val sheetId = meta.sheets.orEmpty()
                .firstOrNull { it.properties?.title.equals(tabName, ignoreCase = true) }
                ?.properties?.sheetId
                ?: return@withContext Result.failure(IllegalStateException("Tab '$tabName' not found."))

            val batchRequest = SpreadsheetBatchUpdateRequest(
                requests = listOf(
                    SheetBatchRequestItem(
                        deleteDimension = DeleteDimensionRequest(
                            range = DimensionRange(
                                sheetId = sheetId,
                                dimension = "ROWS",
                                startIndex = rowNumber1Based - 1,
                                endIndex = rowNumber1Based
                            )
                        )
                    )
                )
            )

            val resp = api.batchUpdateSpreadsheet("Bearer $accessToken", spreadsheetId, batchRequest)
            if (resp.isSuccessful) {
                Result.success(Unit)
            } else {
                val errStr = resp.errorBody()?.string().orEmpty()
                Result.failure(IllegalStateException("Delete row failed (${resp.code()}): $errStr"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ─── Auto-detection helpers ──────────────────────────────────────────────────

    private fun detectHeaderRowIndex(rows: List<List<String>>, fallbackIndex: Int): Int {
        // Each of the first eight rows is scored by how many cells equal a keyword or contain a
        // keyword of four or more letters; for example, "Posting Date" counts through "date". A
        // row needs at least two hits, and because the comparison is strict the earlier row wins a
        // tie. With no qualifying row the clamped fallback is returned.
        if (rows.isEmpty()) return fallbackIndex.coerceAtLeast(0)
        var bestIndex = fallbackIndex.coerceIn(0, rows.lastIndex)
        var bestScore = -1
        val searchLimit = minOf(8, rows.size)
        val expectedKeywords = setOf(
            "date", "datum", "bank", "account", "class", "category",
            "transaction details", "details", "description", "credit", "debit", "balance"
        )
        for (rowIdx in 0 until searchLimit) {
            val rowCells = rows[rowIdx].map { it.trim().lowercase(Locale.ROOT) }
            val score = rowCells.count { cell -> expectedKeywords.any { kw -> cell == kw || (kw.length >= 4 && cell.contains(kw)) } }
            if (score > bestScore && score >= 2) {
                bestScore = score
                bestIndex = rowIdx
            }
        }
        return bestIndex
    }

    /**
     * A column is listed if either its header or the row under it is non-blank. Unnamed columns
     * get a "Column X" label. headerRowNumber is 1-based.
     */
    internal fun buildColumnMatchResult(
        rows: List<List<String>>,
        headerRowIdx: Int,
        fallback: SheetColumnMapping
    ): SheetColumnMatchResult {
        // Only the header row feeds column matching; the next row just supplies sample values for
        // display.
        val headerCols = rows.getOrNull(headerRowIdx).orEmpty()
        val sampleCols = rows.getOrNull(headerRowIdx + 1).orEmpty()
        // Width is the longer of the two rows, so a column with a value under an empty header
        // still appears.
        val colCount = maxOf(headerCols.size, sampleCols.size)
        val availableColumns = (0 until colCount).mapNotNull { idx ->
            val headerLabel = headerCols.getOrNull(idx).orEmpty().trim()
            val sampleValue = sampleCols.getOrNull(idx).orEmpty().trim()
            if (headerLabel.isBlank() && sampleValue.isBlank()) return@mapNotNull null
            val colLetter = indexToColLetter(idx)
            val resolvedLabel = headerLabel.ifBlank { "Column ${indexToColLetter(idx)}" }
            SheetHeaderColumn(colLetter, idx, resolvedLabel, sampleValue)
        }
        // Passing the 1-based header row makes the returned mapping record where the header was
        // found.
        val detectionResult = autoMatchColumnsWithConfidence(headerCols, fallback, headerRowIdx + 1)
        return SheetColumnMatchResult(
            mapping = detectionResult.first,
            matchedFields = detectionResult.second,
            headerRowNumber = headerRowIdx + 1,
            detectedColumns = availableColumns
        )
    }

    /**
     * Returns the mapping plus the keys of the fields found in the header. Unfound fields keep the
     * fallback's column, and an empty header returns the fallback with only the header row
     * replaced.
     */
    internal fun autoMatchColumnsWithConfidence(
        headerRow: List<String>,
        fallback: SheetColumnMapping,
        headerRowNumber: Int = fallback.headerRowNumber
    ): Pair<SheetColumnMapping, Set<String>> {
        if (headerRow.isEmpty()) return fallback.copy(headerRowNumber = headerRowNumber) to emptySet()
        // Lowercases, turns punctuation into spaces and collapses whitespace, so "Money-In"
        // becomes "money in" and "Date:" becomes "date".
        val normalized = headerRow.map { it.trim().lowercase(Locale.ROOT).replace(Regex("[^a-z0-9 ]"), " ").replace(Regex("\\s+"), " ").trim() }
        val matchedIndices = mutableSetOf<Int>()
        val matchedFields = mutableSetOf<String>()

        // Exact aliases are tried before partial ones, and each column can be claimed once.
        // indexOf and indexOfFirst find only the first match, so if that column is already claimed
        // the alias is dropped rather than searched further.
        fun pickCol(fieldKey: String, exactAliases: List<String>, partialAliases: List<String>): String? {
            for (alias in exactAliases) {
                val exactHit = normalized.indexOf(alias)
                if (exactHit >= 0 && exactHit !in matchedIndices) {
                    matchedIndices.add(exactHit)
                    matchedFields.add(fieldKey)
                    return indexToColLetter(exactHit)
                }
            }
            for (alias in partialAliases) {
                val partialHit = normalized.indexOfFirst { it.contains(alias) }
                if (partialHit >= 0 && partialHit !in matchedIndices) {
                    matchedIndices.add(partialHit)
                    matchedFields.add(fieldKey)
                    return indexToColLetter(partialHit)
                }
            }
            return null
        }

        // Call order sets priority, because claimed columns are excluded from later fields.
        // Example: headers Date, Bank, Details, Credit, Debit, Balance map to A through F.
        // Category and class stay at their fallbacks, and matchedFields holds the other six keys.
        val dateCol = pickCol("date", listOf("date", "datum", "transaction date"), listOf("date", "datum")) ?: fallback.dateCol
        // When no category column is found, the fallback is categoryFormulaCol.
        val categoryCol = pickCol("category", listOf("category", "cat"), listOf("category")) ?: fallback.categoryFormulaCol
        val bankCol = pickCol("bank", listOf("bank", "account", "bank classifier"), listOf("bank", "account")) ?: fallback.bankCol
        val classCol = pickCol("class", listOf("class", "sub category", "subcategory", "type"), listOf("class")) ?: fallback.classCol
        val detailsCol = pickCol("details", listOf("transaction details", "details", "description", "merchant", "memo"), listOf("details", "description", "merchant", "memo", "narrative")) ?: fallback.detailsCol
        // Short exact aliases such as "in" and "out" match only a whole normalized header, while
        // partial matching uses longer stems such as "withdraw".
        val creditCol = pickCol("credit", listOf("credit", "income", "in", "deposit", "money in"), listOf("credit", "deposit")) ?: fallback.creditCol
        val debitCol = pickCol("debit", listOf("debit", "expense", "out", "withdrawal", "money out"), listOf("debit", "withdraw")) ?: fallback.debitCol
        val balanceCol = pickCol("balance", listOf("balance", "running balance", "bal"), listOf("balance")) ?: fallback.balanceCol

        return SheetColumnMapping(dateCol, categoryCol, bankCol, classCol, detailsCol, creditCol, debitCol, balanceCol, headerRowNumber) to matchedFields
    }

    /**
     * Keeps the fallback's headerRowNumber and discards the matched-field set.
     */
    private fun autoDetectColumnMappingIfMatched(headerRow: List<String>, fallback: SheetColumnMapping): SheetColumnMapping =
        autoMatchColumnsWithConfidence(headerRow, fallback).first

    // ─── Column Letter Conversions ────────────────────────────────────────────────

    fun colLetterToIndex(col: String): Int {
        // Non-letters are stripped and the letters read as bijective base 26: "AB" gives 1*26+2 =
        // 28, minus 1 is index 27. An empty or letterless input maps to column A (0).
        val clean = col.trim().uppercase(Locale.ROOT).filter { it in 'A'..'Z' }
        if (clean.isEmpty()) return 0
        var idx = 0
        for (ch in clean) idx = idx * 26 + (ch - 'A' + 1)
        return idx - 1
    }

    /**
     * Inverse of colLetterToIndex. Index 27 gives n = 28, then rem 1 → B, then n = 1, rem 0 → A,
     * reversed to "AB". A negative index yields an empty string.
     */
    private fun indexToColLetter(index: Int): String {
        val sb = StringBuilder()
        var n = index + 1
        while (n > 0) {
            val rem = (n - 1) % 26
            sb.append(('A'.code + rem).toChar())
            n = (n - 1) / 26
        }
        return sb.reverse().toString()
    }
}

// Stand-in for Google Sheets API v4 (sheets.googleapis.com) and Google Drive API v3
// (www.googleapis.com): a small working server that serves exactly what GoogleSheetsApiService and
// GoogleDriveApiService call. It keeps the Drive files and spreadsheets of stubs/google/drive.json
// in memory (writes change only that memory) and checks the Bearer token of GoogleSignInStub.
// The app reaches it through spendles.sheets.baseUrl and spendles.drive.baseUrl (see StandIns).
package com.example.stubs

import java.io.File
import java.math.BigDecimal
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

class GoogleApisStub(dataFile: File = File(stubsDir, "google/drive.json")) : StubServer() {

    /** One tab: its cells as text, row by row (rows may be ragged), and its grid size. */
    class Sheet(val sheetId: Int, val title: String, val rows: MutableList<MutableList<String>>, var rowCount: Int, var columnCount: Int) {
        fun set(row: Int, col: Int, text: String) {
            while (rows.size <= row) rows += mutableListOf<String>()
            val cells = rows[row]
            while (cells.size <= col) cells += ""
            cells[col] = text
            rowCount = maxOf(rowCount, row + 1)
            columnCount = maxOf(columnCount, col + 1)
        }
    }

    class DriveFile(
        val id: String, val name: String, val mimeType: String, var modifiedTime: String, val owner: String,
        val trashed: Boolean, val linkShared: Boolean, val sheets: MutableList<Sheet>
    )

    private val data = readJsonFile(dataFile)
    private val user = data["user"].obj()
    val files: List<DriveFile> = data["files"].list().map { it.obj() }.map { f ->
        DriveFile(
            f["id"] as String, f["name"] as String, f["mimeType"] as String, f["modifiedTime"] as String,
            f["owner"] as String, f["trashed"] == true, f["linkShared"] == true,
            f["sheets"].list().map { it.obj() }.mapTo(mutableListOf()) { s ->
                val rows = s["rows"].list().mapTo(mutableListOf()) { r -> r.list().mapTo(mutableListOf()) { it as String } }
                // New tabs in Google Sheets have 1000 rows and 26 columns; data may make them larger.
                Sheet((s["sheetId"] as Double).toInt(), s["title"] as String, rows,
                    maxOf(1000, rows.size), maxOf(26, rows.maxOfOrNull { it.size } ?: 0))
            }
        )
    }

    /** Google accepts the app's API key (not a token) for reads of link-shared sheets. */
    private val apiKey: String = File("src/main/assets/firebase-applet-config.json").takeIf { it.isFile }
        ?.let { readJsonFile(it)["apiKey"] as? String }.orEmpty()

    fun spreadsheet(id: String): DriveFile? = files.firstOrNull { it.id == id && it.mimeType == SPREADSHEET }

    /**
     * Only Drive v3 files and about, and Sheets v4 spreadsheet get, values get, values:batchUpdate
     * and batchUpdate are served here; every other path answers 404, while the real services offer
     * many more methods.
     */
    override fun handle(request: Request): Reply = synchronized(this) {
        val p = request.path
        when {
            p.size >= 3 && p[0] == "drive" && p[1] == "v3" -> drive(request, p.drop(2))
            p.size >= 3 && p[0] == "v4" && p[1] == "spreadsheets" -> sheets(request, p.drop(2))
            else -> throw notFound()
        }
    }

    override fun errorReply(error: HttpError) =
        jsonReply(mapOf("error" to mapOf("code" to error.code, "message" to error.message, "status" to error.status)), error.code)

    /** True for the sign-in stand-in's token, false for a valid API key where [keyAllowed]; else 401 or 400. */
    private fun authenticate(request: Request, keyAllowed: Boolean): Boolean {
        val auth = request.header("Authorization")
        if (auth == null && keyAllowed && request.query["key"] != null) {
            if (apiKey.isEmpty() || request.query["key"] != apiKey) {
                throw HttpError(400, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT")
            }
            return false
        }
        if (auth == "Bearer ${GoogleSignInStub.ACCESS_TOKEN}") return true
        throw HttpError(
            401, if (auth == null) "Request is missing required authentication credential. Expected OAuth 2 access token."
            else "Request had invalid authentication credentials. Expected OAuth 2 access token.", "UNAUTHENTICATED"
        )
    }

    private fun notFound() = HttpError(404, "Requested entity was not found.", "NOT_FOUND")

    private fun badRequest(message: String) = HttpError(400, message, "INVALID_ARGUMENT")

    // ─── Sheets v4 ───────────────────────────────────────────────────────────────

    private fun sheets(request: Request, p: List<String>): Reply {
        val post = request.method == "POST"
        val byToken = authenticate(request, keyAllowed = !post)
        val file = spreadsheet(p[0].substringBefore(':')) ?: throw notFound()
        if (!byToken && !file.linkShared) throw HttpError(403, "The caller does not have permission", "PERMISSION_DENIED")
        return when {
            post && p.size == 1 && p[0].endsWith(":batchUpdate") -> batchUpdate(file, request)
            !post && p.size == 1 -> metadata(file)
            post && p.size == 2 && p[1] == "values:batchUpdate" -> valuesBatchUpdate(file, request)
            !post && p.size == 3 && p[1] == "values" -> valuesGet(file, p[2])
            else -> throw notFound()
        }
    }

    /**
     * Query parameters such as fields, ranges and includeGridData are ignored here, so the reply
     * always has this shape, whereas Sheets trims it to the requested fields.
     */
    private fun metadata(file: DriveFile) = jsonReply(
        mapOf(
            "spreadsheetId" to file.id,
            "properties" to mapOf("title" to file.name),
            "sheets" to file.sheets.mapIndexed { index, s ->
                mapOf(
                    "properties" to mapOf(
                        "sheetId" to s.sheetId, "title" to s.title, "index" to index, "sheetType" to "GRID",
                        "gridProperties" to mapOf("rowCount" to s.rowCount, "columnCount" to s.columnCount)
                    )
                )
            }
        )
    )

    /** An A1 range: its tab and 0-based first and last row and column; a null last is open-ended. */
    private class Range(val sheet: Sheet, val row0: Int, val col0: Int, val row1: Int?, val col1: Int?)

    private fun parseRange(file: DriveFile, a1: String): Range {
        val bad = badRequest("Unable to parse range: $a1")
        val quoted = Regex("^'((?:[^']|'')*)'(?:!(.*))?$").matchEntire(a1)
        val (tab, cells) = when {
            // Inside quotes a ' is written twice.
            quoted != null -> quoted.groupValues[1].replace("''", "'") to quoted.groupValues[2]
            '!' in a1 -> a1.substringBefore('!') to a1.substringAfter('!')
            file.sheets.any { it.title.equals(a1, ignoreCase = true) } -> a1 to ""
            else -> file.sheets.first().title to a1
        }
        val sheet = file.sheets.firstOrNull { it.title.equals(tab, ignoreCase = true) } ?: throw bad
        if (cells.isEmpty()) return Range(sheet, 0, 0, null, null)
        val refs = cells.split(':').map { Regex("^([A-Za-z]*)([0-9]*)$").matchEntire(it) ?: throw bad }
        if (refs.size > 2 || refs.any { it.value.isEmpty() }) throw bad
        fun col(m: MatchResult) = m.groupValues[1].uppercase().takeIf { it.isNotEmpty() }?.fold(0) { n, c -> n * 26 + (c - 'A' + 1) }?.minus(1)
        fun row(m: MatchResult) = m.groupValues[2].toIntOrNull()?.also { if (it < 1) throw bad }?.minus(1)
        return Range(sheet, row(refs.first()) ?: 0, col(refs.first()) ?: 0, row(refs.last()), col(refs.last()))
    }

    private fun a1(sheet: Sheet, row0: Int, col0: Int, row1: Int, col1: Int): String {
        fun letters(col: Int): String = if (col < 26) ('A' + col).toString() else letters(col / 26 - 1) + ('A' + col % 26)
        val tab = if (Regex("^[A-Za-z0-9_]+$").matches(sheet.title)) sheet.title else "'${sheet.title.replace("'", "''")}'"
        val start = "${letters(col0)}${row0 + 1}"
        return if (row0 == row1 && col0 == col1) "$tab!$start" else "$tab!$start:${letters(col1)}${row1 + 1}"
    }

    /**
     * Query parameters such as majorDimension and valueRenderOption are ignored here, unlike
     * Sheets, so a read always comes back row by row as the stored text.
     */
    private fun valuesGet(file: DriveFile, rangeText: String): Reply {
        val r = parseRange(file, rangeText)
        val row1 = minOf(r.row1 ?: Int.MAX_VALUE, r.sheet.rowCount - 1)
        val col1 = minOf(r.col1 ?: Int.MAX_VALUE, r.sheet.columnCount - 1)
        // Like Google, trailing empty cells and rows are left out, and cells go out as formatted text.
        val values = (r.row0..minOf(row1, r.sheet.rows.lastIndex)).map { i ->
            val cells = r.sheet.rows[i]
            (r.col0..minOf(col1, cells.lastIndex)).map { cells[it] }.dropLastWhile { it.isEmpty() }
        }.dropLastWhile { it.isEmpty() }
        return jsonReply(
            mapOf(
                "range" to a1(r.sheet, r.row0, r.col0, row1, col1), "majorDimension" to "ROWS",
                "values" to values.ifEmpty { null }
            )
        )
    }

    private fun valuesBatchUpdate(file: DriveFile, request: Request): Reply {
        val body = json.fromJson(request.body).obj()
        val option = body["valueInputOption"]
        // USER_ENTERED is treated like RAW here: the text is stored as given, so a formula is
        // neither parsed nor evaluated as Sheets would do.
        if (option != "USER_ENTERED" && option != "RAW") throw badRequest("Invalid valueInputOption: $option")
        // Every range is checked before any cell changes, so a bad request writes nothing.
        val writes = body["data"].list().map { it.obj() }.map { item ->
            val rangeText = item["range"] as? String ?: throw badRequest("Invalid data: range is required")
            if ((item["majorDimension"] ?: "ROWS") != "ROWS") throw badRequest("This stand-in writes majorDimension ROWS only")
            val r = parseRange(file, rangeText)
            val values = item["values"].list().map { it.list().map(::cellText) }
            values.forEachIndexed { i, row ->
                if ((r.row1 != null && r.row0 + i > r.row1) || (r.col1 != null && r.col0 + row.size - 1 > r.col1)) {
                    throw badRequest("Requested writing within range [$rangeText], but tried writing to row [${r.row0 + i + 1}]")
                }
            }
            r to values
        }
        val responses = writes.map { (r, values) ->
            values.forEachIndexed { i, row -> row.forEachIndexed { j, text -> r.sheet.set(r.row0 + i, r.col0 + j, text) } }
            val width = values.maxOfOrNull { it.size } ?: 0
            mapOf(
                "spreadsheetId" to file.id,
                "updatedRange" to a1(r.sheet, r.row0, r.col0, r.row0 + values.size - 1, r.col0 + width - 1),
                "updatedRows" to values.size, "updatedColumns" to width, "updatedCells" to values.sumOf { it.size }
            )
        }
        touch(file)
        return jsonReply(
            mapOf(
                "spreadsheetId" to file.id,
                "totalUpdatedRows" to responses.sumOf { it["updatedRows"] as Int },
                "totalUpdatedCells" to responses.sumOf { it["updatedCells"] as Int },
                "totalUpdatedSheets" to writes.map { it.first.sheet }.distinct().size,
                "responses" to responses
            )
        )
    }

    /** What a cell shows after the write: text as entered, numbers without a needless ".0". */
    private fun cellText(value: Any?): String = when (value) {
        null -> ""
        is Double -> BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
        is Boolean -> value.toString().uppercase()
        else -> value.toString()
    }

    private fun batchUpdate(file: DriveFile, request: Request): Reply {
        val requests = json.fromJson(request.body).obj()["requests"].list()
        for ((i, item) in requests.withIndex()) {
            // Sheets batchUpdate accepts many request kinds; this stub rejects every kind but
            // deleteDimension. It also applies each request as it goes, so an error in a later
            // request leaves the earlier ones applied, unlike Sheets, which applies nothing when
            // any request in the batch is invalid.
            val range = item.obj()["deleteDimension"]?.obj()?.get("range")?.obj()
                ?: throw badRequest("Invalid requests[$i]: this stand-in serves deleteDimension only")
            val sheetId = (range["sheetId"] as? Double)?.toInt() ?: 0
            val sheet = file.sheets.firstOrNull { it.sheetId == sheetId }
                ?: throw badRequest("Invalid requests[$i].deleteDimension: No grid with id: $sheetId")
            val rows = when (range["dimension"]) {
                "ROWS" -> true
                "COLUMNS" -> false
                else -> throw badRequest("Invalid requests[$i].deleteDimension: dimension must be ROWS or COLUMNS")
            }
            val size = if (rows) sheet.rowCount else sheet.columnCount
            val start = (range["startIndex"] as? Double)?.toInt() ?: 0
            val end = (range["endIndex"] as? Double)?.toInt() ?: size
            if (start < 0 || end <= start || end > size) throw badRequest("Invalid requests[$i].deleteDimension: range [$start, $end) is outside the grid")
            if (end - start == size) throw badRequest("Invalid requests[$i].deleteDimension: You can't delete all the rows or columns on the sheet.")
            if (rows) {
                repeat(end - start) { if (start < sheet.rows.size) sheet.rows.removeAt(start) }
                sheet.rowCount -= end - start
            } else {
                sheet.rows.forEach { cells -> repeat(end - start) { if (start < cells.size) cells.removeAt(start) } }
                sheet.columnCount -= end - start
            }
        }
        touch(file)
        return jsonReply(mapOf("spreadsheetId" to file.id, "replies" to requests.map { emptyMap<String, Any>() }))
    }

    private fun touch(file: DriveFile) {
        file.modifiedTime = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
    }

    // ─── Drive v3 ────────────────────────────────────────────────────────────────

    private fun drive(request: Request, p: List<String>): Reply {
        authenticate(request, keyAllowed = false)
        if (request.method != "GET" || p.size != 1) throw notFound()
        return when (p[0]) {
            "files" -> listFiles(request.query)
            "about" -> {
                // The fields value must be present but is otherwise ignored: the reply always
                // carries only user, whereas Drive returns the fields asked for.
                request.query["fields"] ?: throw badRequest("The 'fields' parameter is required for this operation.")
                jsonReply(mapOf("user" to user))
            }
            else -> throw notFound()
        }
    }

    private fun listFiles(query: Map<String, String>): Reply {
        val filters = parseDriveQuery(query["q"].orEmpty())
        var found = files.filter { f -> filters.all { it(f) } }
        // Sort by the last key first: sorting is stable, so earlier keys end up deciding.
        for (key in query["orderBy"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.reversed()) {
            // Only modifiedTime and name are accepted as sort keys; other keys Drive accepts, such
            // as createdTime, give 400 here.
            val byKey: Comparator<DriveFile> = when (key.removeSuffix(" desc").trim()) {
                "modifiedTime" -> compareBy { it.modifiedTime }
                "name" -> compareBy { it.name.lowercase() }
                else -> throw badRequest("Invalid Value: orderBy $key")
            }
            found = found.sortedWith(if (key.endsWith(" desc")) byKey.reversed() else byKey)
        }
        // Drive pages through results with a nextPageToken; here results past pageSize are dropped
        // and no token is returned. The fields parameter is also ignored, so each file always
        // carries id, name, mimeType, modifiedTime and owners.
        val pageSize = query["pageSize"]?.toIntOrNull() ?: 100
        return jsonReply(
            mapOf(
                "files" to found.take(pageSize).map {
                    mapOf("id" to it.id, "name" to it.name, "mimeType" to it.mimeType, "modifiedTime" to it.modifiedTime,
                        "owners" to listOf(mapOf("displayName" to it.owner)))
                }
            )
        )
    }

    /**
     * The part of Drive's query language the app can send: terms joined by "and", each one of
     * `name|mimeType = | != '…'`, `name|fullText contains '…'` or `trashed = true|false`.
     */
    private fun parseDriveQuery(q: String): List<(DriveFile) -> Boolean> {
        val bad = badRequest("Invalid Value: q")
        val term = Regex("""\s*(\w+)\s*(=|!=|contains)\s*('(?:[^'\\]|\\.)*'|true|false)\s*""")
        val joiner = Regex("""(?i)and\b""")
        val filters = mutableListOf<(DriveFile) -> Boolean>()
        var pos = 0
        while (q.isNotBlank()) {
            val m = term.find(q, pos)?.takeIf { it.range.first == pos } ?: throw bad
            val (field, op, raw) = m.destructured
            val text = if (raw.startsWith("'")) raw.substring(1, raw.length - 1).replace(Regex("""\\(.)"""), "$1") else null
            val filter: (DriveFile) -> Boolean = when {
                field == "name" && op == "contains" && text != null -> { f -> f.name.contains(text, ignoreCase = true) }
                field == "fullText" && op == "contains" && text != null -> { f ->
                    f.name.contains(text, ignoreCase = true) ||
                        f.sheets.any { s -> s.rows.any { r -> r.any { it.contains(text, ignoreCase = true) } } }
                }
                field == "name" && op != "contains" && text != null -> { f -> (f.name == text) == (op == "=") }
                field == "mimeType" && op != "contains" && text != null -> { f -> (f.mimeType == text) == (op == "=") }
                field == "trashed" && op != "contains" && text == null -> { f -> (f.trashed == raw.toBoolean()) == (op == "=") }
                else -> throw bad
            }
            filters += filter
            pos = m.range.last + 1
            if (pos >= q.length) break
            pos = (joiner.find(q, pos)?.takeIf { it.range.first == pos } ?: throw bad).range.last + 1
        }
        return filters
    }

    companion object {
        const val SPREADSHEET = "application/vnd.google-apps.spreadsheet"
    }
}

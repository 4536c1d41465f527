/*
 * Turns raw bank-statement CSV text into a list of ParsedCsvRow records plus a label for the
 * detected statement layout. parse normalizes line endings and picks the delimiter from the first
 * line. It splits each line with a quote-aware splitter, then locates columns by matching the
 * lowercased first row against lists of candidate names. Each data row is reduced to a date, a
 * narrative, a credit/debit pair, an optional balance, and a bank and class looked up through
 * LedgerTaxonomy. parse uses parseAmount and normalizeDateIso for the date and money values, and
 * callers can also use them directly, along with normalizeTokens.
 */
package com.example.domain

import java.text.Normalizer
import java.time.LocalDate
import kotlin.math.abs

object CsvParser {
    fun parse(rawCsv: String, defaultBankClassifier: String): ParsedCsvResult {
        // CRLF is replaced before lone CR, because the reverse order would turn each CRLF into two
        // newlines; blank lines are then dropped.
        val lines = rawCsv.replace("\r\n", "\n").replace("\r", "\n")
            .split('\n')
            .filter { it.isNotBlank() }

        if (lines.isEmpty()) {
            return ParsedCsvResult("Empty File", emptyList())
        }

        // Only the first line decides the delimiter, so it applies to every row even if later
        // lines use the other separator.
        val delimiter = detectDelimiter(lines.first())
        val split = lines.map { splitCsvLine(it, delimiter) }
        // Column lookup always uses the first row, even when hasHeader is false, so in files
        // without a header the indexes come from matching data values.
        val header = split.first().map { it.trim().lowercase() }

        // A header is assumed when any first-row cell contains one of these words as a substring,
        // e.g. "posting date" matches "date".
        val hasHeader = header.any { token ->
            listOf("date", "datum", "detail", "description", "omschrijving", "amount", "bedrag", "debit").any { token.contains(it) }
        }

        val rows = if (hasHeader) split.drop(1) else split
        val dialect = detectDialect(header)

        // All candidates are tried for an exact match before any substring match, in list order,
        // so earlier names win. Substring matching skips candidates shorter than four characters,
        // so "in" and "out" only match a whole header cell. excludeFor hides whole header cells
        // from both passes.
        fun findIndex(candidates: List<String>, excludeFor: Set<String> = emptySet()): Int? {
            for (c in candidates) {
                val exact = header.indexOfFirst { token -> !excludeFor.contains(token) && token == c }
                if (exact >= 0) return exact
            }
            for (c in candidates) {
                if (c.length < 4) continue
                val fuzzy = header.indexOfFirst { token -> !excludeFor.contains(token) && token.contains(c) }
                if (fuzzy >= 0) return fuzzy
            }
            return null
        }

        // Date falls back to column 0 when nothing matches, while the other indexes stay null.
        val dateIdx = findIndex(listOf("date", "datum", "posted date", "transaction date")) ?: 0
        val detailsIdx = findIndex(listOf("name / description", "naam / omschrijving", "transaction details", "details", "description", "payee", "merchant", "narrative"))
        val memoIdx = findIndex(listOf("notifications", "mededelingen", "memo", "reference"))
        val debitCreditModeIdx = findIndex(listOf("debit/credit", "af bij", "type"))
        val singleAmountIdx = findIndex(listOf("amount (eur)", "bedrag (eur)", "amount"))

        // The combined indicator column is excluded because "debit/credit" would otherwise match
        // "credit" or "debit" as a substring and be read as an amount column.
        val creditIdx = findIndex(listOf("credit", "money in", "paid in", "in"), setOf("debit/credit", "af bij"))
        val debitIdx = findIndex(listOf("debit", "money out", "paid out", "out"), setOf("debit/credit", "af bij"))
        val balanceIdx = findIndex(listOf("resulting balance", "saldo na mutatie", "balance"))
        val bankColIdx = findIndex(listOf("bank", "account"))
        val classIdx = findIndex(listOf("class", "category"))

        val parsedRows = rows.mapNotNull { row ->
            if (row.all { it.isBlank() }) return@mapNotNull null

            // A cell missing from a short row reads as empty, which non-strict normalizeDateIso
            // turns into its fallback value.
            val parsedDate = normalizeDateIso(row.getOrNull(dateIdx) ?: "")
            // Without a detail column, use the first cell that is neither an amount nor a date
            val detail = detailsIdx?.let { row.getOrNull(it) }
                ?: row.firstOrNull { token ->
                    token.length > 3 && parseAmount(token) == null && normalizeDateIso(token, true).isBlank()
                }.orEmpty()
            val memo = memoIdx?.let { row.getOrNull(it) }.orEmpty()
            // A memo that equals the detail ignoring case is dropped by the filter, and an exact
            // repeat is removed by distinct. E.g. detail "Shop" and memo "Ref 12" give "Shop · Ref
            // 12"; two blanks give "Bank Entry".
            val narrative = listOf(detail, memo).mapNotNull { item ->
                val trimmed = item.trim()
                if ((trimmed.isNotBlank() && !trimmed.equals(detail.trim(), ignoreCase = true)) ||
                    (trimmed == detail.trim() && trimmed.isNotBlank())
                ) trimmed else null
            }.distinct().joinToString(" · ").ifBlank { "Bank Entry" }

            val credit: Double
            val debit: Double

            // Separate credit or debit columns take precedence; only when both are absent do a
            // mode column or the sign decide the direction.
            if (creditIdx == null && debitIdx == null) {
                if (singleAmountIdx != null) {
                    val value = parseAmount(row.getOrNull(singleAmountIdx)) ?: 0.0
                    // The mode cell overrides the sign. E.g. amount "-12,50" with mode "bij"
                    // yields credit 12.5, and with no mode it yields debit 12.5.
                    val mode = debitCreditModeIdx?.let { row.getOrNull(it) }?.trim()?.lowercase().orEmpty()
                    if (mode == "af" || mode == "debit" || mode == "d") {
                        debit = abs(value)
                        credit = 0.0
                    } else if (mode == "bij" || mode == "credit" || mode == "c") {
                        credit = abs(value)
                        debit = 0.0
                    } else if (value < 0) {
                        debit = abs(value)
                        credit = 0.0
                    } else {
                        credit = abs(value)
                        debit = 0.0
                    }
                } else {
                    // With no amount column at all, the first cell that parseAmount accepts,
                    // scanning left to right, is taken as the signed amount.
                    val first = row.mapNotNull { parseAmount(it) }.firstOrNull() ?: 0.0
                    if (first < 0) {
                        debit = abs(first)
                        credit = 0.0
                    } else {
                        credit = abs(first)
                        debit = 0.0
                    }
                }
            } else {
                // getOrNull(-1) returns null, so a missing side becomes 0.0, and abs makes a
                // signed value count toward its own column's side.
                credit = abs(parseAmount(row.getOrNull(creditIdx ?: -1)) ?: 0.0)
                debit = abs(parseAmount(row.getOrNull(debitIdx ?: -1)) ?: 0.0)
            }

            // Rows with no money in either direction, including those whose amounts fail to parse,
            // are dropped.
            if (credit == 0.0 && debit == 0.0) return@mapNotNull null

            val saldoAfter = balanceIdx?.let { parseAmount(row.getOrNull(it)) }
            val rawBank = bankColIdx?.let { row.getOrNull(it)?.trim() }.orEmpty()
            // A blank or unresolved bank name falls back to the caller's defaultBankClassifier.
            val resolvedBank = LedgerTaxonomy.resolveAccount(rawBank)?.bankClassifier ?: defaultBankClassifier
            val className = classIdx?.let { row.getOrNull(it)?.trim() }.orEmpty()
            val mappedClass = LedgerTaxonomy.resolveClass(className)?.className

            ParsedCsvRow(parsedDate, narrative, credit, debit, saldoAfter, resolvedBank, mappedClass)
        }

        return ParsedCsvResult(dialect, parsedRows)
    }

    /**
     * Ties, including lines with neither character, choose comma.
     */
    private fun detectDelimiter(firstLine: String): Char {
        val semi = firstLine.count { it == ';' }
        val comma = firstLine.count { it == ',' }
        return if (semi > comma) ';' else ','
    }

    /**
     * The checks run in order, so a header matching several rules gets the first label.
     */
    private fun detectDialect(header: List<String>): String {
        if (header.any { it.contains("af bij") || it.contains("saldo na mutatie") || it.contains("debit/credit") }) {
            return "ING Bank Statement"
        }
        if (header.any { it.contains("money out") || (it.contains("debit") && it.contains("credit")) }) {
            return "Bank of Ireland / Card CSV"
        }
        if (header.any { it.contains("payee") || it.contains("amount (eur)") }) {
            return "N26 / SEPA Statement"
        }
        return "Standard CSV"
    }

    /**
     * Quotes switch quoting on and off and are not kept, and delimiters inside quotes stay
     * literal. E.g. a;"b;c";"say ""hi""" with ';' gives a, b;c and say "hi".
     */
    private fun splitCsvLine(line: String, delimiter: Char): List<String> {
        val out = mutableListOf<String>()
        val cell = StringBuilder()
        var inQuotes = false
        var i = 0

        while (i < line.length) {
            val ch = line[i]
            if (ch == '"') {
                // A doubled quote inside a quoted cell is an escaped quote
                if (inQuotes && i + 1 < line.length && line[i + 1] == '"') {
                    cell.append('"')
                    i++
                } else {
                    inQuotes = !inQuotes
                }
            } else if (ch == delimiter && !inQuotes) {
                out.add(cell.toString().trim())
                cell.clear()
            } else {
                cell.append(ch)
            }
            i++
        }

        // The last cell is always added, so a trailing delimiter yields an empty final cell and an
        // empty line yields one empty cell.
        out.add(cell.toString().trim())
        return out
    }

    fun parseAmount(raw: String?): Double? {
        if (raw.isNullOrBlank()) {
            return null
        }

        // Currency marks and both ordinary and non-breaking spaces are stripped first, so "€ 1
        // 234,56" becomes "1234,56".
        var normalized = raw.trim()
            .replace("€", "")
            .replace("EUR", "", ignoreCase = true)
            .replace("\u00A0", "")
            .replace(" ", "")

        if (normalized.isBlank() || normalized == "-") {
            return null
        }

        var negative = false
        // Parentheses mark a negative amount, and a minus sign inside them keeps it negative.
        if (normalized.startsWith("(") && normalized.endsWith(")")) {
            negative = true
            normalized = normalized.substring(1, normalized.length - 1)
        }

        if (normalized.startsWith("-")) {
            negative = true
            normalized = normalized.substring(1)
        } else if (normalized.startsWith("+")) {
            normalized = normalized.substring(1)
        }

        val lastComma = normalized.lastIndexOf(',')
        val lastDot = normalized.lastIndexOf('.')

        // When both separators appear, the later one is the decimal point: "1.234,56" and
        // "1,234.56" both give 1234.56. A lone comma is decimal only with one or two digits after
        // it: "12,5" gives 12.5 but "1,234" gives 1234.
        normalized = when {
            lastComma >= 0 && lastDot >= 0 -> {
                if (lastComma > lastDot) {
                    normalized.replace(".", "").replace(",", ".")
                } else {
                    normalized.replace(",", "")
                }
            }
            lastComma >= 0 -> {
                val decimals = normalized.length - lastComma - 1
                if (decimals in 1..2) {
                    normalized.replace(",", ".")
                } else {
                    normalized.replace(",", "")
                }
            }
            else -> normalized
        }

        // Anything still non-numeric, e.g. "1.2.3", returns null instead of throwing.
        val value = normalized.toDoubleOrNull() ?: return null
        return if (negative) -value else value
    }

    /**
     * Accepts ISO, compact eight-digit, day-first and year-first forms, all rewritten as
     * yyyy-mm-dd with zero padding; day and month values are not range-checked.
     */
    fun normalizeDateIso(raw: String, strict: Boolean = false): String {
        val value = raw.trim()

        if (Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(value)) {
            return value
        }
        if (Regex("^\\d{8}$").matches(value)) {
            return "${value.substring(0, 4)}-${value.substring(4, 6)}-${value.substring(6, 8)}"
        }

        // The first group is always taken as the day, so slash, dot and dash dates are read
        // day-first.
        val ddmmyyyy = Regex("^(\\d{1,2})[./-](\\d{1,2})[./-](\\d{4})$").matchEntire(value)
        if (ddmmyyyy != null) {
            val dd = ddmmyyyy.groupValues[1].padStart(2, '0')
            val mm = ddmmyyyy.groupValues[2].padStart(2, '0')
            val yyyy = ddmmyyyy.groupValues[3]
            return "$yyyy-$mm-$dd"
        }

        val ymd = Regex("^(\\d{4})[./](\\d{1,2})[./](\\d{1,2})$").matchEntire(value)
        if (ymd != null) {
            return "${ymd.groupValues[1]}-${ymd.groupValues[2].padStart(2, '0')}-${ymd.groupValues[3].padStart(2, '0')}"
        }

        // Strict mode returns empty for unrecognized input, which parse relies on to tell date
        // cells from detail text; the default mode returns today's date instead.
        return if (strict) "" else LocalDate.now().toString()
    }

    /**
     * Accents are stripped by NFD decomposition and removal of combining marks, text is split on
     * anything outside a-z and 0-9, and unique tokens of two or more characters are kept; e.g.
     * "Café Noir-2" gives {cafe, noir}.
     */
    fun normalizeTokens(text: String): Set<String> {
        return text
            .lowercase()
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .split(Regex("[^a-z0-9]+"))
            .filter { it.length >= 2 }
            .toSet()
    }
}

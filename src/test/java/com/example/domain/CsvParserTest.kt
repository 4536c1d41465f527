/*
 * Checks CsvParser.parse on one sample for each dialect it recognises, plus empty input and an
 * unreadable date. Each case asserts the dialect label and the parsed rows: ISO dates, amounts
 * split into credit and debit (both never negative), an optional balance, the account label passed
 * in unless a bank column names another, and a class only when a column names a known one.
 */
package com.example.domain

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class CsvParserTest {

    @Test
    fun ingStatementUsesSemicolonsModeColumnAndMemo() {
        val csv = """
            "Datum";"Naam / Omschrijving";"Rekening";"Tegenrekening";"Code";"Af Bij";"Bedrag (EUR)";"Mutatiesoort";"Mededelingen";"Saldo na mutatie"
            "20261103";"Albert Heijn 1422";"NL01INGB0001";"";"BA";"Af";"12,50";"Betaalautomaat";"Pasvolgnr 001";"1.234,56"
            "20261125";"Werkgever BV";"NL01INGB0001";"NL02";"OV";"Bij";"3.100,00";"Overschrijving";"Salaris november";"4.334,56"
        """.trimIndent()
        // Dates come as yyyyMMdd and amounts use comma decimals with dot thousands, so 1.234,56
        // reads as 1234.56; the Af/Bij column picks debit or credit, and the memo is joined to the
        // name with " · ".
        val result = CsvParser.parse(csv, "2 A&S")
        assertEquals("ING Bank Statement", result.dialectLabel)
        assertEquals(
            listOf(
                ParsedCsvRow("2026-11-03", "Albert Heijn 1422 · Pasvolgnr 001", 0.0, 12.5, 1234.56, "2 A&S", null),
                ParsedCsvRow("2026-11-25", "Werkgever BV · Salaris november", 3100.0, 0.0, 4334.56, "2 A&S", null)
            ),
            result.rows
        )
    }

    @Test
    fun bankOfIrelandMoneyInOutDropsTheUnreadableRow() {
        // CRLF endings; the third row's amount is unreadable, so the row is dropped.
        val csv = "Date,Details,Money Out,Money In,Balance\r\n" +
            "28/11/2026,\"TESCO STORES 3217, DUBLIN\",23.40,,1500.00\r\n" +
            "29/11/2026,SALARY ACME,,\"2,000.00\",3500.00\r\n" +
            "30/11/2026,CARD DECLINED,n/a,,3500.00\r\n"
        // A quoted field may hold commas, and the quoted "2,000.00" reads as 2000 with the comma
        // as thousands separator; dates are day-first with slashes.
        val result = CsvParser.parse(csv, "4 BOI")
        assertEquals("Bank of Ireland / Card CSV", result.dialectLabel)
        assertEquals(
            listOf(
                ParsedCsvRow("2026-11-28", "TESCO STORES 3217, DUBLIN", 0.0, 23.4, 1500.0, "4 BOI", null),
                ParsedCsvRow("2026-11-29", "SALARY ACME", 2000.0, 0.0, 3500.0, "4 BOI", null)
            ),
            result.rows
        )
    }

    @Test
    fun n26SignedAmountAndPaymentReference() {
        val csv = """
            "Date","Payee","Account number","Transaction type","Payment reference","Amount (EUR)","Amount (Foreign Currency)","Type Foreign Currency","Exchange Rate"
            "2026-11-20","Uber Eats","","MasterCard Payment","Dinner","-24.90","","",""
            "2026-11-21","Alex Example","DE89370400440532013000","Income","Rent share","450.00","","",""
        """.trimIndent()
        // A single signed amount: negative goes to debit as its absolute value, positive to
        // credit; with no balance column the balance is null.
        val result = CsvParser.parse(csv, "1 Alex")
        assertEquals("N26 / SEPA Statement", result.dialectLabel)
        assertEquals(
            listOf(
                ParsedCsvRow("2026-11-20", "Uber Eats · Dinner", 0.0, 24.9, null, "1 Alex", null),
                ParsedCsvRow("2026-11-21", "Alex Example · Rent share", 450.0, 0.0, null, "1 Alex", null)
            ),
            result.rows
        )
    }

    @Test
    fun standardCsvResolvesBankAndClassCellsAndEmptyFileIsLabelled() {
        val csv = "Date,Description,Amount,Bank,Class\n" +
            "2026-11-05,Coffee Corner,-3.20, 4 boi ,snacks\n" +
            "05.11.2026,Refund,+7.5,Cash box,Nonsense\n"
        // The bank cell " 4 boi " is trimmed and matched regardless of case, an unknown bank falls
        // back to the account passed in, "snacks" resolves to Snacks and an unknown class gives
        // null; dotted dates and a leading + also parse.
        val result = CsvParser.parse(csv, "2 A&S")
        assertEquals("Standard CSV", result.dialectLabel)
        assertEquals(
            listOf(
                ParsedCsvRow("2026-11-05", "Coffee Corner", 0.0, 3.2, null, "4 BOI", "Snacks"),
                ParsedCsvRow("2026-11-05", "Refund", 7.5, 0.0, null, "2 A&S", null)
            ),
            result.rows
        )
        // Whitespace and blank lines alone count as an empty file.
        assertEquals(ParsedCsvResult("Empty File", emptyList()), CsvParser.parse(" \r\n\r\n", "2 A&S"))
    }

    @Test
    fun unreadableDateFallsBackToToday() {
        // The manual-entry save and the sheet sync rely on this fallback too; it used to be a
        // fixed 2026-11-29 whatever the day.
        val csv = "Date,Details,Amount\n??/11/2026,Cash lodgement,50.00\n"
        assertEquals(LocalDate.now().toString(), CsvParser.parse(csv, "4 BOI").rows.single().dateIso)
        // Strict normalisation returns an empty string for an unreadable date instead of falling
        // back to today.
        assertEquals("", CsvParser.normalizeDateIso("soon", strict = true))
    }
}

package com.example.domain

import com.example.domain.ConfidenceLevel.HIGH
import com.example.domain.ConfidenceLevel.LOW
import com.example.domain.ConfidenceLevel.MEDIUM
import org.junit.Assert.assertEquals
import org.junit.Test

class OnDeviceClassifierTest {

    // As the triage load passes them: rules keyed by the lowercased merchant text the user
    // re-classified, and the current ledger as history.
    private val rules = mapOf("albert heijn 1422" to "Snacks")
    private val history = listOf(tx(1, "2026-10-01", "3 Sam", "Self Care", "Bloomon Bouquet", debit = 30.0))

    private fun classify(details: String, credit: Double = 0.0, debit: Double = 10.0, csvClass: String? = null) =
        OnDeviceClassifier.classify(details, credit, debit, csvClass, rules, history)

    @Test
    fun learnedRuleThenHistoryThenKeywordThenDirectionFallback() {
        assertEquals(
            TriageClassification("Snacks", HIGH, "Learned rule: \"albert heijn 1422\""),
            classify("ALBERT HEIJN 1422 AMSTERDAM")
        )
        // A CSV class column that resolves wins over the rule; one that does not is ignored.
        assertEquals(TriageClassification("Rent", HIGH, "Matched CSV class column"), classify("Albert Heijn 1422", csvClass = " rent "))
        assertEquals("Snacks", classify("Albert Heijn 1422", csvClass = "Nonsense").className)
        assertEquals(TriageClassification("Self Care", HIGH, "Matched historical ledger entry"), classify("bloomon bouquet"))
        assertEquals(TriageClassification("Groceries", MEDIUM, "Keyword match: \"albert heijn\""), classify("Albert Heijn 0815"))
        assertEquals(TriageClassification("Restaurant", MEDIUM, "Keyword match: \"uber eats\""), classify("UBER EATS ORDER"))
        // Dutch words that hold a shorter keyword of an earlier group: "rente" (rent), "spaarrekening" (spa).
        assertEquals("Interest", classify("Rente Oranje Pakket", credit = 3.1, debit = 0.0).className)
        assertEquals("Savings", classify("Naar Oranje Spaarrekening V123").className)
        assertEquals(TriageClassification("Transfer", LOW, "Unclassified credit inflow"), classify("Xyz Corp", credit = 5.0, debit = 0.0))
        assertEquals(TriageClassification("Product", LOW, "Needs manual class review"), classify("Xyz Corp"))
    }
}

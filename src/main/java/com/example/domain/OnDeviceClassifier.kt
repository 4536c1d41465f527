/*
 * Picks a ledger class name, a confidence level and a human-readable reason for one transaction.
 * It tries five stages in a fixed order: an explicit class hint resolved through LedgerTaxonomy,
 * the caller's learned substring rules, an exact match against historical ledger entries, the
 * built-in keyword groups, and a credit/debit fallback. The first stage that hits returns at once,
 * so earlier stages always override later ones. The object holds no mutable state; its only field
 * is the read-only keyword table.
 */
package com.example.domain

object OnDeviceClassifier {
    /**
     * Groups are tried in order and the first keyword found anywhere in the text wins, so "uber
     * eats" yields Restaurant before "uber" reaches Transport, and "rente" (interest) is tried before
     * "rent", "spaarrekening" (savings) before "spa". Keywords must be lowercase. A
     * trailing space, as in "bar ", requires a following space in the text.
     */
    private val keywordRules: List<Pair<List<String>, String>> = listOf(
        listOf("albert heijn", "jumbo", "lidl", "aldi", "dunnes", "tesco", "supervalu", "dirk", "ekoplaza", "marqt", "picnic", "marks & spencer") to "Groceries",
        listOf("restaurant", "bistro", "trattoria", "brasserie", "pizza", "sushi", "deliveroo", "thuisbezorgd", "uber eats", "just eat", "nandos", "wagamama") to "Restaurant",
        listOf("starbucks", "coffee", "espresso", "bakery", "bakker", "bagel", "pret", "cafe", "lunch", "kiosk") to "Snacks",
        listOf("heineken", "gall & gall", "wine", "brewery", "pub", "o'donoghues", "bar ", "cocktail") to "Alcohol",
        listOf("interest", "rente") to "Interest",
        listOf("rent", "huur", "landlord", "makelaar", "letting") to "Rent",
        listOf("vattenfall", "eneco", "essent", "electric ireland", "bord gais", "waternet", "gas", "electricity", "utility") to "Utility",
        listOf("ziggo", "kpn", "odido", "eir", "vodafone", "three", "virgin media", "broadband", "fiber") to "Internet",
        listOf("vhi", "laya", "zilveren kruis", "apotheek", "pharmacy", "boots", "etos", "dentist", "clinic", "hospital", "doctor", "gp ") to "Healthcare",
        listOf("zara", "h&m", "uniqlo", "cos ", "nike", "adidas", "penneys", "primark", "arnotts", "asos", "bijenkorf") to "Clothing",
        listOf("coolblue", "bol.com", "amazon", "ikea", "mediamarkt", "apple", "currys", "action", "hema") to "Product",
        listOf("sparen", "savings", "oranje spaarrekening", "deposit transfer") to "Savings",
        listOf("barber", "hair", "salon", "spa", "gym", "basic-fit", "flyefit", "rituals", "sephora", "massage") to "Self Care",
        listOf("gift", "florist", "bloomon", "present", "birthday", "wedding gift") to "Gifts",
        listOf("netflix", "spotify", "disney", "apple.com/bill", "youtube", "cinema", "pathe", "vue", "steam", "playstation", "audible") to "Media",
        listOf("ns ", "gvb", "ov-chipkaart", "tfi", "leap card", "irish rail", "luas", "uber", "bolt", "taxi", "parking", "shell", "circle k") to "Transport",
        listOf("ryanair", "aer lingus", "klm", "transavia", "booking.com", "airbnb", "hotel", "hostel", "eurostar", "expedia") to "Travel",
        listOf("museum", "ticketmaster", "concert", "zoo", "escape", "bowling", "padel", "tennis") to "Activities",
        listOf("bank fee", "monthly fee", "oranjepakket", "maintenance fee", "card fee", "fx fee", "koersopslag") to "Fees",
        listOf("atm ", "cash withdrawal", "geldmaat") to "Cash",
        listOf("direct debit", "incasso") to "Direct Debit",
        listOf("credit card settlement", "ics ", "aer card payment", "creditcard betaling") to "Credit Card",
        listOf("vanguard", "degiro", "etf", "trading 212", "investment") to "Investment",
        listOf("salary", "payroll", "salaris", "loon", "wages") to "Salary",
        listOf("alex") to "Alex",
        listOf("wedding") to "Wedding",
        listOf("transfer", "overboeking", "sepa") to "Transfer"
    )

    fun classify(
        details: String,
        credit: Double,
        debit: Double,
        explicitClass: String?,
        learnedRules: Map<String, String>,
        historicalTransactions: List<LedgerTransaction>
    ): TriageClassification {
        // A hint that LedgerTaxonomy cannot resolve is ignored rather than returned, so
        // classification falls through to the later stages.
        explicitClass?.let { hint ->
            val resolved = LedgerTaxonomy.resolveClass(hint)
            if (resolved != null) {
                return TriageClassification(resolved.className, ConfidenceLevel.HIGH, "Matched CSV class column")
            }
        }

        // Trimming means a trailing-space keyword such as "bar " cannot match when that word ends
        // the text.
        val normalizedDetails = details.lowercase().trim()
        // Rules are tried in the map's iteration order, and the first pattern contained in the
        // text wins. Blank patterns are skipped because every string contains the empty string, so
        // one blank key would otherwise capture everything. Each pattern is lowercased at match
        // time, and its class name is returned exactly as stored.
        learnedRules.entries.firstOrNull { (pattern, _) -> pattern.isNotBlank() && normalizedDetails.contains(pattern.lowercase()) }?.let { (pattern, className) ->
            return TriageClassification(
                className = className,
                confidence = ConfidenceLevel.HIGH,
                reason = "Learned rule: \"$pattern\""
            )
        }

        // This compares the raw details, not the trimmed text, so case is ignored but surrounding
        // whitespace must match exactly. Entries with a blank class are skipped, and the first
        // matching entry in list order wins.
        historicalTransactions.firstOrNull { it.details.equals(details, ignoreCase = true) && it.className.isNotBlank() }?.let { transaction ->
            return TriageClassification(
                className = transaction.className,
                confidence = ConfidenceLevel.HIGH,
                reason = "Matched historical ledger entry"
            )
        }

        // Group order beats keyword specificity: "Tesco Pharmacy" matches "tesco" in the first
        // group and yields Groceries, never Healthcare.
        for ((keywords, className) in keywordRules) {
            val match = keywords.firstOrNull { keyword -> normalizedDetails.contains(keyword) }
            if (match != null) {
                // The reason trims the keyword, so a match on "bar " is reported as "bar".
                return TriageClassification(
                    className = className,
                    confidence = ConfidenceLevel.MEDIUM,
                    reason = "Keyword match: \"${match.trim()}\""
                )
            }
        }

        // For example, credit 50.0 with debit 0.0 yields Transfer. Credit 0.0 with debit 12.5,
        // both zero, or both nonzero all yield Product.
        return if (credit > 0.0 && debit == 0.0) {
            TriageClassification("Transfer", ConfidenceLevel.LOW, "Unclassified credit inflow")
        } else {
            TriageClassification("Product", ConfidenceLevel.LOW, "Needs manual class review")
        }
    }
}

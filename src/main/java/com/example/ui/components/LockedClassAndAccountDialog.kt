/*
 * Shows a modal dialog with a sideways-scrolling row of account chips and a bounded, scrolling
 * list of classes, both read from LedgerTaxonomy. The picks live in local state seeded from the
 * initial values. Nothing goes out until Apply, which reports the current pair through onConfirm.
 * Cancel and an outside dismiss both call onDismiss, and the picks are dropped.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.domain.LedgerTaxonomy

/**
 * Picks a class and a bank account from the fixed taxonomy only ("locked": no free text), so every
 * row keeps a class and account the ledger knows. With showLearnRuleOption the user may also ask
 * for a rule that classifies similar rows; otherwise the third confirm value is always false.
 */
@Composable
fun LockedClassAndAccountDialog(
    initialClassName: String,
    initialBankClassifier: String,
    title: String,
    showLearnRuleOption: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (className: String, bankClassifier: String, learnRule: Boolean) -> Unit,
) {
    // These seeds are read only when the dialog enters composition, because remember has no key.
    // If initialClassName or initialBankClassifier change while the dialog stays open, the current
    // picks are not reset.
    var className by remember { mutableStateOf(initialClassName) }
    var bankClassifier by remember { mutableStateOf(initialBankClassifier) }
    // Starts unchecked on every opening. The row that sets it is only drawn when
    // showLearnRuleOption is true.
    var learnRule by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = MaterialTheme.typography.titleMedium) },
        text = {
            Column {
                Text("Account", style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(6.dp))
                // The chip row scrolls sideways, so every account stays reachable on a narrow
                // dialog instead of being clipped.
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A chip shows as selected only on an exact, case-sensitive match of
                    // bankClassifier. If the initial value matches no account, no chip is marked,
                    // but Apply still returns that initial value until a chip is tapped.
                    LedgerTaxonomy.accounts.forEach { account ->
                        FilterChip(
                            selected = bankClassifier == account.bankClassifier,
                            onClick = { bankClassifier = account.bankClassifier },
                            label = { Text("${account.displayName} (${account.bankClassifier})") },
                            modifier = Modifier.testTag("account_option_${account.bankClassifier}"),
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                Text("Class", style = MaterialTheme.typography.labelLarge)
                // Bounded height: the full class list scrolls inside the dialog.
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp)) {
                    // Rows are keyed by className, so two taxonomy classes with the same name
                    // would make LazyColumn fail with a duplicate key. Selection ignores case: an
                    // initial "groceries" marks a "Groceries" row. Tapping a row stores the
                    // taxonomy's own spelling.
                    items(LedgerTaxonomy.classes, key = { it.className }) { spec ->
                        val selected = spec.className.equals(className, ignoreCase = true)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { className = spec.className }
                                .testTag("class_option_${spec.className}")
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The badge takes the category's colour, so classes in one category
                            // share a tint and only the icon tells them apart.
                            TaxonomyIconBadge(spec.icon, spec.category.color, size = 24.dp, iconSize = 13.dp)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(spec.className, style = MaterialTheme.typography.bodyMedium)
                                Text(
                                    spec.category.title,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // The check icon is the only cue for the selected row. The row's
                            // background does not change.
                            if (selected) {
                                Icon(Icons.Outlined.Check, contentDescription = "Selected", modifier = Modifier.size(18.dp))
                            }
                        }
                    }
                }
                // Without this option the checkbox is never drawn, so learnRule stays false for
                // the life of the dialog.
                if (showLearnRuleOption) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = learnRule,
                            onCheckedChange = { learnRule = it },
                            modifier = Modifier.testTag("learn_rule_checkbox"),
                        )
                        Text("Use for similar rows", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(className, bankClassifier, showLearnRuleOption && learnRule) },
                modifier = Modifier.testTag("class_dialog_confirm"),
            ) { Text("Apply") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}

package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import com.example.ui.MAX_MANUAL_DRAFTS
import com.example.ui.ManualTransactionDraft
import com.example.ui.components.EditorialCard
import com.example.ui.components.LockedClassAndAccountDialog
import com.example.ui.components.TaxonomyIconBadge

@Composable
fun ManualAddTransactionsScreen(
    drafts: List<ManualTransactionDraft>,
    isLiveMode: Boolean,
    sheetTabName: String,
    isSaving: Boolean,
    onBack: () -> Unit,
    onAddDraft: () -> Unit,
    onRemoveDraft: (localId: String) -> Unit,
    onUpdateDraft: (localId: String, transform: (ManualTransactionDraft) -> ManualTransactionDraft) -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BackHandler(enabled = true, onBack = onBack)
    // The draft whose class and account are being picked.
    var pickingFor by remember { mutableStateOf<ManualTransactionDraft?>(null) }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(modifier = Modifier.widthIn(max = 840.dp).fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.weight(1f).testTag("manual_add_list"),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        IconButton(onClick = onBack, modifier = Modifier.size(48.dp).testTag("manual_add_back_button")) {
                            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
                        }
                        StitchTopBar(
                            title = "Add Transactions",
                            subtitle = if (isLiveMode) "Appends to sheet tab $sheetTabName" else "Saves to the sandbox ledger",
                        )
                    }
                }
                // Tags carry the row's position, which a test can know; local ids are generated.
                itemsIndexed(drafts, key = { _, draft -> draft.localId }) { index, draft ->
                    DraftCard(
                        index = index,
                        draft = draft,
                        canRemove = drafts.size > 1,
                        onRemove = { onRemoveDraft(draft.localId) },
                        onUpdate = { transform -> onUpdateDraft(draft.localId, transform) },
                        onPickClass = { pickingFor = draft },
                    )
                }
                item {
                    OutlinedButton(
                        onClick = onAddDraft,
                        enabled = drafts.size < MAX_MANUAL_DRAFTS,
                        modifier = Modifier.fillMaxWidth().testTag("manual_add_row"),
                    ) {
                        Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Add row (${drafts.size}/$MAX_MANUAL_DRAFTS)")
                    }
                }
            }

            // Sticky save footer; the screen closes only when the save calls back.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(0.75.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "${drafts.count { it.isValid }} of ${drafts.size} ready",
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.testTag("manual_add_ready_count"),
                    )
                    Button(
                        onClick = onSave,
                        enabled = !isSaving,
                        modifier = Modifier.height(46.dp).testTag("manual_add_save"),
                    ) {
                        if (isSaving) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                            Spacer(Modifier.width(8.dp))
                        }
                        Text(if (isLiveMode) "Save to Sheet" else "Save")
                    }
                }
            }
        }
    }

    pickingFor?.let { draft ->
        LockedClassAndAccountDialog(
            draft.className,
            draft.bankClassifier,
            "Class and account",
            false,
            onDismiss = { pickingFor = null },
            onConfirm = { className, bank, _ ->
                onUpdateDraft(draft.localId) { it.copy(className = className, bankClassifier = bank) }
                pickingFor = null
            },
        )
    }
}

@Composable
private fun DraftCard(
    index: Int,
    draft: ManualTransactionDraft,
    canRemove: Boolean,
    onRemove: () -> Unit,
    onUpdate: ((ManualTransactionDraft) -> ManualTransactionDraft) -> Unit,
    onPickClass: () -> Unit,
) {
    val spec = LedgerTaxonomy.resolveClass(draft.className)
    EditorialCard(modifier = Modifier.testTag("manual_draft_$index")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Row ${index + 1}", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            // The view model keeps at least one row.
            IconButton(onClick = onRemove, enabled = canRemove, modifier = Modifier.testTag("manual_draft_remove_$index")) {
                Icon(Icons.Outlined.Delete, contentDescription = "Remove row")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                draft.dateIso, { value -> onUpdate { it.copy(dateIso = value) } },
                label = { Text("Date") }, singleLine = true,
                modifier = Modifier.weight(1f).testTag("manual_draft_date_$index"),
            )
            TextButton(onClick = onPickClass, modifier = Modifier.weight(1f).testTag("manual_draft_class_$index")) {
                if (spec != null) {
                    TaxonomyIconBadge(spec.icon, spec.category.color, size = 18.dp, iconSize = 11.dp)
                    Spacer(Modifier.width(6.dp))
                }
                Text("${draft.className} · ${LedgerTaxonomy.displayAccountName(draft.bankClassifier)}", maxLines = 2)
            }
        }
        OutlinedTextField(
            draft.details, { value -> onUpdate { it.copy(details = value) } },
            label = { Text("Details") }, singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("manual_draft_details_$index"),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            EuroAmountField(draft.creditText, { value -> onUpdate { it.copy(creditText = value) } }, "Credit", "manual_draft_credit_$index", Modifier.weight(1f))
            EuroAmountField(draft.debitText, { value -> onUpdate { it.copy(debitText = value) } }, "Debit", "manual_draft_debit_$index", Modifier.weight(1f))
            EuroAmountField(draft.balanceText, { value -> onUpdate { it.copy(balanceText = value) } }, "Balance", "manual_draft_balance_$index", Modifier.weight(1f))
        }
    }
}
